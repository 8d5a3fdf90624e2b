// Stand-in for the Expo modules host: declares that a view takes React Native's style props, which
// this host, having no renderer, leaves to the children's own layout.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.modules.ViewDefinitionBuilder

@Suppress("FunctionName", "UnusedReceiverParameter")
fun ViewDefinitionBuilder<*>.UseCSSProps() = Unit
