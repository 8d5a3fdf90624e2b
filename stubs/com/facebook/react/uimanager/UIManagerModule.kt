// Stand-in for React Native's UI manager of the old architecture: it resolves tags as Fabric does.
package com.facebook.react.uimanager

import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.fabric.FabricUIManager

class UIManagerModule(private val context: ReactApplicationContext) {
  fun resolveView(reactTag: Int): View? = (context.fabricUIManager as FabricUIManager).resolveView(reactTag)
}
