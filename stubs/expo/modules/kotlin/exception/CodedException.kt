// Stand-in for the Expo modules host: an error with a code, which a rejected promise carries to JS.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable? = null) :
  Exception(message, cause)
