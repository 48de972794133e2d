/*
 * Defines a suspending function a that passes the caller's context to i0.c and then either returns
 * at once or suspends, depending on the intercepted continuation. Only a zx continuation can lead
 * to suspension; before each hand-off through dispatcher.C or eventLoop.H, its n is set to Unit
 * and its k to 1. When bk0.D rejects the dispatcher, the context gains an oa2 element, and that
 * element's j flag then chooses the path.
 */
package kotlinx.coroutines

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import unnamed.bk0
import unnamed.d02
import unnamed.oa2
import unnamed.zx

public object p0 {
  @JvmStatic
  public suspend fun a(): Unit =
    suspendCoroutineUninterceptedOrReturn { cont ->
      val ucont = cont.context
      i0.c(ucont)
      val intercepted = cont.intercepted()
      if (intercepted is zx<*>) {
        val dispatcher = intercepted.l
        if (bk0.D(dispatcher, ucont)) {
          intercepted.n = Unit
          intercepted.k = 1
          dispatcher.C(ucont, intercepted)
          // Returning COROUTINE_SUSPENDED means the caller does not continue now; whoever later
          // runs intercepted resumes it.
          return@suspendCoroutineUninterceptedOrReturn COROUTINE_SUSPENDED
        } else {
          val undispatchedCompletion = oa2(oa2.k)
          val marked = ucont + undispatchedCompletion
          intercepted.n = Unit
          intercepted.k = 1
          dispatcher.C(marked, intercepted)
          if (undispatchedCompletion.j) {
            val eventLoop = d02.a()
            val queue = eventLoop.m
            if (queue == null || queue.isEmpty()) {
              // An absent or empty queue returns Unit, so the caller goes on without suspending.
              return@suspendCoroutineUninterceptedOrReturn Unit
            } else if (eventLoop.k >= 4294967296L) {
              // The upper half of the use count is already set: hand the continuation to the event loop.
              intercepted.n = Unit
              intercepted.k = 1
              eventLoop.H(intercepted)
              return@suspendCoroutineUninterceptedOrReturn COROUTINE_SUSPENDED
            } else {
              // Run the continuation here, then keep polling the event loop until it reports no more work.
              eventLoop.I(true)
              // The finally makes G(true) follow I(true) even when run or the polling loop throws,
              // and any throw goes to intercepted.f instead of escaping.
              try {
                intercepted.run()
                while (eventLoop.K()) {}
              } catch (e: Throwable) {
                intercepted.f(e)
              } finally {
                eventLoop.G(true)
              }
              return@suspendCoroutineUninterceptedOrReturn Unit
            }
          } else {
            return@suspendCoroutineUninterceptedOrReturn COROUTINE_SUSPENDED
          }
        }
      } else {
        // A continuation that is not a zx is not dispatched here, and the call just returns.
        return@suspendCoroutineUninterceptedOrReturn Unit
      }
    }

}
