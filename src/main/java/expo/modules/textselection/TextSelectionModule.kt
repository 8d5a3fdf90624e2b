/*
 * Registers the TextSelection module and its view, passing each JS prop straight onto the view's
 * matching property.
 */
package expo.modules.textselection

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class TextSelectionModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("TextSelection")

    View(TextSelectionView::class) {
      UseCSSProps()

      // Passing false also clears any live selection through the view's setter.
      Prop("enabled") { view: TextSelectionView, enabled: Boolean ->
        view.regionEnabled = enabled
      }

      // A null label falls back to the default; the view rebuilds its menu only on a real change.
      Prop("copyLabel") { view: TextSelectionView, label: String? ->
        view.copyLabel = label ?: "Copy"
      }

      Prop("selectAllLabel") { view: TextSelectionView, label: String? ->
        view.selectAllLabel = label ?: "Select all"
      }
    }
  }
}
