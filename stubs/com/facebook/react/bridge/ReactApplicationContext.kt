// Stand-in for React Native: the app's React context, through which the host reaches the current
// activity and the UI managers.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.fabric.FabricUIManager
import com.facebook.react.uimanager.UIManagerModule

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null

  val fabricUIManager: Any = FabricUIManager(this)

  fun <T> getNativeModule(moduleClass: Class<T>): T? =
    if (moduleClass == UIManagerModule::class.java) moduleClass.cast(UIManagerModule(this)) else null
}
