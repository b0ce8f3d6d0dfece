// Stand-in for Expo's Promise: the host hands one to an async function and reads its outcome.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CompletableFuture

class Promise {
  val result = CompletableFuture<Any?>()

  fun resolve(value: Any?) {
    result.complete(value)
  }

  fun reject(exception: CodedException) {
    result.completeExceptionally(exception)
  }
}
