package tech.bridarix.app.data.remote

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonElement

/** Awaits the result of an invoke, which may be null. */
internal suspend fun invokeResult(wait: CompletableDeferred<JsonElement?>): JsonElement? = wait.await()
