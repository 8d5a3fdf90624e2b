// Stand-in for React Native's Fabric UI manager: a React tag is the mounted view's id.
package com.facebook.react.fabric

import android.view.View
import com.facebook.react.bridge.ReactApplicationContext

class FabricUIManager(private val context: ReactApplicationContext) {
  fun resolveView(reactTag: Int): View? = context.currentActivity?.window?.decorView?.findViewById(reactTag)
}
