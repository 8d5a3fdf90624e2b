// Stand-in for the Expo modules host: the app's context as its modules see it, and the registry that
// loads the modules an expo-module.config.json lists.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.modules.Module
import java.io.File
import org.json.JSONObject

class AppContext(val reactContext: Context?) {
  val currentActivity: Activity?
    get() = (reactContext as? ReactApplicationContext)?.currentActivity

  /**
   * Answers from the permissions the Android context holds, as the real service would once its
   * prompt was answered.
   */
  val permissions: Permissions? =
    reactContext?.let { context ->
      object : Permissions {
        override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
          responseListener.onResult(
            permissions.associateWith {
              val granted = context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
              PermissionsResponse(if (granted) PermissionsStatus.GRANTED else PermissionsStatus.DENIED)
            }
          )
        }
      }
    }

  private val modules = linkedMapOf<String, ModuleHolder>()

  /**
   * Creates each module class that the config's android modules list names and builds its
   * definition; returns the modules' names.
   */
  fun registerModules(config: File): List<String> {
    val classes = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
    return (0 until classes.length()).map { i ->
      val module = Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance() as Module
      ModuleHolder(this, module).also { modules[it.name] = it }.name
    }
  }

  fun module(name: String): ModuleHolder = modules.getValue(name)

  /**
   * Tears the app down: every module's OnDestroy runs.
   */
  fun destroy() {
    modules.values.forEach { it.destroy() }
  }
}
