// Stand-in for the Expo modules host: the base of a module's native view. It lays out nothing;
// React Native places the children.
package expo.modules.kotlin.views

import android.content.Context
import android.view.ViewGroup
import expo.modules.kotlin.AppContext

abstract class ExpoView(context: Context, val appContext: AppContext) : ViewGroup(context)
