// Stand-in for Expo's module kit: Expo's runtime can't run here. The host creates a module over
// an AppContext, calls its functions by name, receives its events and destroys it.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext
  var eventListener: ((String, Map<String, Any?>) -> Unit)? = null
  private val definitionData by lazy { definition() }

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) {
    require(name in definitionData.events) { "Event $name is not declared" }
    eventListener?.invoke(name, body)
  }

  /** Calls a function by name, as JS does. */
  fun call(name: String, vararg args: Any?): Any? =
    definitionData.functions.getValue(name)(args.toList())

  /** Calls an async function by name, handing it a promise. */
  fun callAsync(name: String, vararg args: Any?): Promise =
    Promise().also { definitionData.asyncFunctions.getValue(name)(args.toList(), it) }

  fun destroy() {
    definitionData.onDestroy?.invoke()
  }
}
