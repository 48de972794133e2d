package tech.bridarix.app.data.remote

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonObject

/** Awaits the reply to a command. */
internal suspend fun commandReply(wait: CompletableDeferred<JsonObject>): JsonObject = wait.await()
