// Stand-in for Expo's CodedException: an error with a code that reaches JS.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

/** Thrown when the app context has no Android context. */
class e_2 : CodedException("ERR_NO_CONTEXT", "The app context is not available", null)
