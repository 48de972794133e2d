package tech.bridarix.app.data.remote

import kotlinx.coroutines.CompletableDeferred

/** Awaits the connection's ready latch. */
internal suspend fun ensureConnectedReady(r: CompletableDeferred<Boolean>): Boolean = r.await()
