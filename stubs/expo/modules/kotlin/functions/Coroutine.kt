// Stand-in for the Expo modules host: an AsyncFunction whose body is a coroutine taking one argument
// (the one without arguments is AsyncFunctionBuilder's own member).
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder
import expo.modules.kotlin.modules.AsyncFunctionComponent

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified R, reified P0> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (P0) -> R) {
  module.functions[name] = AsyncFunctionComponent(listOf(P0::class.java), suspendingBody = { body(it[0] as P0) })
}
