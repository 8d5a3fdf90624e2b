// Stand-in for the Expo modules host: the base class of a module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder

abstract class Module {
  internal lateinit var holder: ModuleHolder

  val appContext: AppContext
    get() = holder.appContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    holder.emit(name, body)
  }
}
