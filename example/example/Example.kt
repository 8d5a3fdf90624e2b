/*
 * Drives the SpeechRecognition, TextSelection and YidunCaptcha modules inside one Robolectric test
 * run, feeding each job the values passed with -D and printing what each call returns or emits.
 * One Host supplies the activity, the React and Expo contexts and the registered modules. Every
 * job awaits promises or idles the main looper, so main-thread work finishes before results are
 * read. The jobs run in a fixed order: destroy comes after the module jobs, and the Crashlytics
 * path comes last because it goes through recordThenTerminate.
 */
package example

import android.Manifest
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import com.netease.nis.captcha.Captcha
import io.invertase.firebase.crashlytics.ShadowCommonUtils
import io.invertase.firebase.crashlytics.crashlyticsExample
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * The start: loads the modules as an Expo app would and drives each job on input given with -D.
 * Run with `mvn -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCommonUtils::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Example {
  /**
   * Kotlin's !! makes a missing -D property fail here with a NullPointerException instead of
   * passing null into a module call.
   */
  private fun input(name: String) = System.getProperty(name)!!

  @Test
  fun run() {
    val host = Host()
    println("modules loaded: ${host.modules}")
    speech(host)
    textSelection(host)
    captcha(host)
    // Tears the modules down before the Crashlytics path, whose terminator ends the run.
    host.appContext.destroy()
    crashlyticsExample(host.activity.application, input("crash.message"))
  }

  private fun textSelection(host: Host) {
    val region = Region(host)
    // Null labels leave the menu on its default labels, so the press of "Select all" below finds
    // its item.
    region.module.setProp(region.view, "copyLabel", null)
    region.module.setProp(region.view, "selectAllLabel", null)
    val text = input("selection.text")
    val first = region.text(text, 0, 0)
    // An atom beside the 600-wide first text; it copies as its label rather than as text.
    region.place(View(host.activity), 610, 0, 60, 60, "text-selection:text:[atom]")
    // Marked to skip, so Select all leaves it out of the copy.
    region.text("skipped", 0, 200, nativeId = "text-selection:skip")
    region.text("The second Text", 0, 100)

    // The first character after the first space: for "hello world" indexOf gives 5 and the point
    // lands on offset 6, while text with no space gives -1 + 1, offset 0 in the first word.
    val secondWord = region.pointAt(first, text.indexOf(' ') + 1)
    region.longPress(secondWord)
    region.touch(MotionEvent.ACTION_UP, secondWord)
    println("TextSelection menu: ${region.menuLabels()}")
    println("long press selects: \"${region.copy()}\"")
    region.longPress(region.pointAt(first, 0))
    region.press("Select all")
    // Tabs and newlines are escaped, so the separators between texts in a row and between rows
    // show on one printed line.
    println("Select all then Copy: \"${region.copy().replace("\t", "\\t").replace("\n", "\\n")}\"")
    // y 900 lies below the 500-tall region, so this DOWN is outside it.
    region.touch(MotionEvent.ACTION_DOWN, floatArrayOf(350f, 900f))
    println("after a touch outside, the menu is ${if (region.menu == null) "gone and the selection cleared" else "still up"}")
  }

  private fun captcha(host: Host) {
    val module = host.appContext.module("YidunCaptcha")
    val captcha = Captcha.getInstance()
    val solved = module.call("verify", input("captcha.id"), input("captcha.language"))
    // Runs the module's main-thread setup so that the configuration read below is filled in.
    idle()
    println("YidunCaptcha set up with ${captcha.configuration.captchaId}, language ${captcha.configuration.languageType}")
    captcha.answer("token-for-${input("captcha.id")}")
    println("verify: ${solved.await()}")

    val closed = module.call("verify", input("captcha.id"), input("captcha.language"))
    idle()
    captcha.close(Captcha.CloseType.USER_CLOSE)
    println("verify, closed by the user: ${closed.await()}")
    // A whitespace-only id is rejected by the module itself, so this await settles without any
    // answer or close.
    println("verify with a blank id: ${module.call("verify", " ", null).await()}")
  }

  private fun speech(host: Host) {
    val speech = host.appContext.module("SpeechRecognition")
    speech.addListener { event, body -> println("  SpeechRecognition $event $body") }
    // Permission and an installed recognition service come first, because isAvailable and start
    // check for them.
    shadowOf(host.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    host.installSpeechService()
    println("SpeechRecognition.isAvailable: ${speech.call("isAvailable").await()}")

    val words = input("speech.text").split(" ")
    println("start({locale: ${input("speech.locale")}}): ${speech.call("start", mapOf("locale" to input("speech.locale"))).await()}")
    val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    println("  recognizer language: ${recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE)}")
    // A partial result with just the first word, then the full text as the final result.
    recognizer.triggerOnPartialResults(results(words.first()))
    recognizer.triggerOnResults(results(input("speech.text")))
    idle()

    // Empty options fall back to en-US, so the printed language differs from the one given with
    // -D.
    println("start({}): ${speech.call("start", mapOf<String, Any?>()).await()}")
    val second = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    println("  recognizer language: ${second.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE)}")
    // After stop the session waits in its stopping state, and the results triggered next still
    // arrive as a final transcript.
    println("stop(): ${speech.call("stop").await()}")
    second.triggerOnResults(results(input("speech.text")))
    idle()

    println("start({}): ${speech.call("start", mapOf<String, Any?>()).await()}")
    println("abort(): ${speech.call("abort").await()}")
  }

  /**
   * One candidate under RESULTS_RECOGNITION, the shape the recognizer callbacks carry.
   */
  private fun results(text: String) =
    Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
}
