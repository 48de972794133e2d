package tech.bridarix.app.data.remote

import kotlinx.coroutines.CompletableDeferred

/** Runs the connection, handing it [r] as its ready latch. */
internal suspend fun ensureConnectedRun(r: CompletableDeferred<Boolean>) = RemoteClient.runConnection(r)
