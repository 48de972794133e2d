/*
 * Suspending helpers: a never resumes, so it waits until cancelled. b returns at once for zero or
 * negative times and otherwise hands the continuation to c(context).n. For Long.MAX_VALUE it skips
 * that call and waits until cancelled.
 */
package kotlinx.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.suspendCancellableCoroutine
import unnamed.rw
import unnamed.sv

public object u {
  @JvmStatic
  public suspend fun a(): Nothing {
    suspendCancellableCoroutine<Nothing> { }
  }

  @JvmStatic
  public suspend fun b(timeMillis: Long): Unit {
    if (timeMillis <= 0) return
    suspendCancellableCoroutine<Unit> { cont ->
      if (timeMillis < Long.MAX_VALUE) {
        c(cont.context).n(timeMillis, cont)
      }
    }
  }

  /**
   * Falls back to sv.a when the context's interceptor is missing or is not an rw.
   */
  @JvmStatic
  public fun c(context: CoroutineContext): rw = (context.get(ContinuationInterceptor) as? rw) ?: sv.a
}
