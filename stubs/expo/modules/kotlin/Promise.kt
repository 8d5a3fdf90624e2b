// Stand-in for the Expo modules host: the promise that an AsyncFunction settles.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)

  fun reject(exception: CodedException)
}

/**
 * The host's side of a call: what JS would receive once the function settles it.
 */
class HostPromise : Promise {
  @Volatile var isSettled = false
    private set
  @Volatile var value: Any? = null
    private set
  @Volatile var error: CodedException? = null
    private set

  override fun resolve(value: Any?) {
    this.value = value
    isSettled = true
  }

  override fun reject(exception: CodedException) {
    error = exception
    isSettled = true
  }

  override fun toString() =
    when {
      !isSettled -> "pending"
      error != null -> "rejected ${error?.code}: ${error?.message}"
      else -> "resolved $value"
    }
}
