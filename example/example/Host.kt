package example

import android.app.Activity
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Looper
import android.speech.RecognitionService
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.HostPromise
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app's part: an activity, the React context over it, and the modules that
 * expo-module.config.json lists, loaded through the host stand-in.
 */
class Host {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val reactContext = ReactApplicationContext(activity.application).also { it.currentActivity = activity }
  val appContext = AppContext(reactContext)
  val modules = appContext.registerModules(File("expo-module.config.json"))

  /** A speech recognition service on the device, where isRecognitionAvailable finds it. */
  val speechService = ComponentName(activity.application, "example.SpeechService")

  fun installSpeechService() {
    shadowOf(activity.packageManager).apply {
      addServiceIfNotPresent(speechService)
      addIntentFilterForService(speechService, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }
  }
}

/**
 * Runs what the main looper holds now, as the app's main thread would.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Runs the main looper until the promise settles, as the app's main thread would meanwhile.
 */
fun HostPromise.await(): HostPromise {
  val deadline = System.currentTimeMillis() + 5_000
  while (!isSettled && System.currentTimeMillis() < deadline) {
    idle()
    Thread.sleep(1)
  }
  idle()
  return this
}
