package io.invertase.firebase.crashlytics

import android.app.Application
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.crashlytics.internal.common.CommonUtils
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The Crashlytics build id is a string resource that the app's build adds; this build has none.
 */
@Implements(CommonUtils::class)
class ShadowCommonUtils {
  companion object {
    @JvmStatic
    @Implementation
    fun getMappingFileId(context: Context): String = "00000000-build-id"
  }
}

/**
 * Initializes Firebase as the app would: its merged manifest would list the component registrars,
 * which a Maven build has no merged manifest for.
 */
fun initializeFirebase(app: Application): FirebaseApp {
  val registrar = "com.google.firebase.components.ComponentRegistrar"
  shadowOf(app.packageManager).addOrUpdateService(
    ServiceInfo().apply {
      packageName = app.packageName
      name = "com.google.firebase.components.ComponentDiscoveryService"
      applicationInfo = app.applicationInfo
      metaData = Bundle().apply {
        putString("com.google.firebase.components:com.google.firebase.crashlytics.CrashlyticsRegistrar", registrar)
        putString("com.google.firebase.components:com.google.firebase.installations.FirebaseInstallationsRegistrar", registrar)
      }
    }
  )
  FirebaseApp.clearInstancesForTest()
  return FirebaseApp.initializeApp(
    app,
    FirebaseOptions.Builder()
      .setApplicationId("1:1234567890:android:0123456789abcdef")
      .setApiKey("AIzaSyA0000000000000000000000000000000")
      .setProjectId("example-project")
      .build()
  )
}
