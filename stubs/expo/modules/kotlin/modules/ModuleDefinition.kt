// Stand-in for the Expo modules host: the DSL a module describes itself with.
package expo.modules.kotlin.modules

import android.view.View
import kotlin.reflect.KClass

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, AsyncFunctionComponent>,
  val onDestroy: (() -> Unit)?,
  val view: ViewDefinitionBuilder<*>?,
)

/**
 * A function JS can call; [paramTypes] are its parameters' classes, and one of the two bodies runs
 * it with the converted arguments.
 */
class AsyncFunctionComponent(
  val paramTypes: List<Class<*>>,
  val body: ((List<Any?>) -> Any?)? = null,
  val suspendingBody: (suspend (List<Any?>) -> Any?)? = null,
)

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).let {
    ModuleDefinitionData(it.name, it.functions, it.onDestroy, it.view)
  }

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  internal var name = ""
  @PublishedApi internal val functions = linkedMapOf<String, AsyncFunctionComponent>()
  internal var onDestroy: (() -> Unit)? = null
  internal var view: ViewDefinitionBuilder<*>? = null

  fun Name(name: String) {
    this.name = name
  }

  // Every event sendEvent sends reaches the listeners, so the names need not be kept.
  fun Events(vararg names: String) = Unit

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R) {
    functions[name] = AsyncFunctionComponent(emptyList(), { body() })
  }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) {
    functions[name] =
      AsyncFunctionComponent(listOf(P0::class.java, P1::class.java, P2::class.java), {
        body(it[0] as P0, it[1] as P1, it[2] as P2)
      })
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun <T : View> View(viewClass: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(block)
  }
}

/**
 * What `AsyncFunction(name)` gives, for a body given with `Coroutine`.
 */
class AsyncFunctionBuilder(@PublishedApi internal val module: ModuleDefinitionBuilder, @PublishedApi internal val name: String) {
  @Suppress("FunctionName")
  inline infix fun <reified R> Coroutine(crossinline body: suspend () -> R) {
    module.functions[name] = AsyncFunctionComponent(emptyList(), suspendingBody = { body() })
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<T : View>(val viewClass: KClass<T>) {
  val props = linkedMapOf<String, (View, Any?) -> Unit>()

  fun <P> Prop(name: String, body: (view: T, value: P) -> Unit) {
    props[name] = { view, value -> body(view as T, value as P) }
  }
}
