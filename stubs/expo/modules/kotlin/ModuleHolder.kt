// Stand-in for the Expo modules host: one loaded module, its functions called by name with JS-like
// arguments, its events handed to listeners, and its view created with props set by name.
package expo.modules.kotlin

import android.content.Context
import android.view.View
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ModuleHolder(val appContext: AppContext, val module: Module) {
  private val listeners = CopyOnWriteArrayList<(String, Map<String, Any?>?) -> Unit>()

  // Coroutine functions run off the main thread, as Expo runs them.
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  init {
    module.holder = this
  }

  val definition = module.definition()
  val name: String get() = definition.name

  fun addListener(listener: (event: String, body: Map<String, Any?>?) -> Unit) {
    listeners.add(listener)
  }

  internal fun emit(event: String, body: Map<String, Any?>?) {
    listeners.forEach { it(event, body) }
  }

  /**
   * Calls an AsyncFunction: a map given for a Record parameter fills its @Field properties, a
   * trailing Promise parameter receives the promise, and otherwise the return value resolves it.
   */
  fun call(function: String, vararg args: Any?): HostPromise {
    val promise = HostPromise()
    val component = definition.functions.getValue(function)
    val takesPromise = component.paramTypes.lastOrNull() == Promise::class.java
    val values =
      component.paramTypes.mapIndexed { i, type ->
        when {
          type == Promise::class.java -> promise
          Record::class.java.isAssignableFrom(type) -> record(type, args.getOrNull(i) as? Map<*, *>)
          else -> args.getOrNull(i)
        }
      }
    val suspending = component.suspendingBody
    if (suspending != null) {
      scope.launch { settle(promise, takesPromise) { suspending(values) } }
    } else {
      settle(promise, takesPromise) { component.body!!(values) }
    }
    return promise
  }

  private inline fun settle(promise: Promise, takesPromise: Boolean, body: () -> Any?) {
    try {
      val result = body()
      if (!takesPromise) promise.resolve(result.takeUnless { it == Unit })
    } catch (e: CodedException) {
      promise.reject(e)
    } catch (e: Exception) {
      promise.reject(CodedException("ERR_UNEXPECTED", e.message, e))
    }
  }

  private fun record(type: Class<*>, map: Map<*, *>?): Any {
    val record = type.getDeclaredConstructor().newInstance()
    for (field in type.declaredFields) {
      if (!field.isAnnotationPresent(Field::class.java) || map?.containsKey(field.name) != true) continue
      field.isAccessible = true
      field.set(record, map[field.name])
    }
    return record
  }

  /**
   * Creates the module's view through its (Context, AppContext) constructor.
   */
  fun createView(context: Context): View =
    definition.view!!.viewClass.java
      .getDeclaredConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, appContext)

  fun setProp(view: View, prop: String, value: Any?) {
    definition.view!!.props.getValue(prop)(view, value)
  }

  internal fun destroy() {
    definition.onDestroy?.invoke()
    scope.cancel()
  }
}
