/*
 * Checks the SpeechRecognition module against Robolectric's shadow recognizer, with each test
 * driving the recognizer callbacks by hand. Each test compares the full sequence of emitted
 * events. The listener added in setUp turns every event into a short string in events, so one
 * assertEquals checks order as well as content. setUp also grants RECORD_AUDIO and installs a
 * recognition service, so each test starts available and takes away only what it checks. start and
 * await pump the main looper so callbacks land before assertions.
 */
package expo.modules.speechrecognition

import android.Manifest
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import example.Host
import example.await
import example.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class SpeechRecognitionModuleTest {
  /**
   * JUnit builds a fresh instance per test, so each test gets its own Host, module and event list.
   */
  private val host = Host()
  private val module = host.appContext.module("SpeechRecognition")
  private val app = host.activity.application
  private val events = mutableListOf<String>()

  @Before
  fun setUp() {
    // body!! takes every event to carry a body; any event other than onState and onError is read
    // as a transcript.
    module.addListener { event, body ->
      events += when (event) {
        "onState" -> "state ${body!!["state"]}"
        "onError" -> "error ${body!!["kind"]}"
        else -> "transcript ${body!!["text"]} ${body["isFinal"]}"
      }
    }
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    host.installSpeechService()
  }

  /**
   * With de-DE by default, the intent's language differs from the en-US that the module uses when
   * no locale is given.
   */
  private fun start(options: Map<String, Any?> = mapOf("locale" to "de-DE")) = module.call("start", options).await()

  /**
   * Read on each use, so after a new start it names the newest recognizer.
   */
  private val recognizer get() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

  /**
   * Null gives an empty candidate list, a result with nothing recognized.
   */
  private fun results(text: String?) =
    Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, if (text == null) arrayListOf() else arrayListOf(text)) }

  @Test
  fun isAvailableAnswersWhetherASpeechServiceIsInstalled() {
    assertEquals(true, module.call("isAvailable").await().value)
    shadowOf(app.packageManager).removeService(host.speechService)
    assertEquals(false, module.call("isAvailable").await().value)
  }

  @Test
  fun startListensWithTheLocaleAndDeliversPartialThenFinalTranscripts() {
    assertEquals(null, start().error)
    // A second start while listening rejects busy and, as the event list shows, emits nothing.
    assertEquals("busy", start().error?.code)
    val intent = recognizer.lastRecognizerIntent
    assertEquals("de-DE", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL))
    assertEquals(true, intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false))
    assertEquals(1, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0))
    recognizer.triggerOnPartialResults(results("hel"))
    // A blank partial result yields no transcript event.
    recognizer.triggerOnPartialResults(results(" "))
    recognizer.triggerOnResults(results("hello"))
    idle()
    assertEquals(listOf("state listening", "transcript hel false", "transcript hello true", "state idle"), events)

    start(mapOf())
    assertEquals("en-US", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
  }

  @Test
  fun aBlankOrMissingFinalResultIsNoResultAndEndsIdle() {
    for (text in listOf("  ", null)) {
      events.clear()
      start()
      recognizer.triggerOnResults(results(text))
      idle()
      // Both a blank candidate and no candidate end as noResult and then idle.
      assertEquals(listOf("state listening", "error noResult", "state idle"), events)
    }
  }

  @Test
  fun stopEndsInIdleWithTheLastResultOrANoResult() {
    start()
    assertEquals(null, module.call("stop").await().error)
    recognizer.triggerOnResults(results("done"))
    idle()
    assertEquals(listOf("state listening", "state stopping", "transcript done true", "state idle"), events)

    events.clear()
    start()
    module.call("stop").await()
    // A timeout after stop reports noResult and ends idle, not in the error state.
    recognizer.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
    idle()
    assertEquals(listOf("state listening", "state stopping", "error noResult", "state idle"), events)
  }

  @Test
  fun abortEndsInIdleAtOnceAndDropsLaterCallbacks() {
    start()
    val aborted = recognizer
    // The listener as the recognizer holds it, for callbacks already on their way when abort runs.
    val state = ShadowSpeechRecognizer::class.java.getDeclaredMethod("getState").apply { isAccessible = true }.invoke(aborted)
    // getState and recognitionListener are the shadow's private names; getDeclaredMethod and
    // getDeclaredField throw if they are not there.
    val listener = state.javaClass.getDeclaredField("recognitionListener").apply { isAccessible = true }.get(state) as RecognitionListener
    module.call("abort").await()
    listener.onPartialResults(results("la"))
    listener.onResults(results("late"))
    listener.onError(SpeechRecognizer.ERROR_NETWORK)
    idle()
    // The three late callbacks add nothing after abort's idle.
    assertEquals(listOf("state listening", "state idle"), events)
    assertTrue(aborted.isDestroyed)
    // stop and abort outside a session change nothing.
    module.call("stop").await()
    module.call("abort").await()
    assertEquals(2, events.size)
  }

  @Test
  fun aRefusedMicrophoneRejectsPermissionDenied() {
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals("permissionDenied", start().error?.code)
    // A refused microphone emits the state before the error, the reverse of the order for
    // recognizer errors below.
    assertEquals(listOf("state error", "error permissionDenied"), events)
  }

  @Test
  fun noSpeechServiceRejectsUnavailable() {
    shadowOf(app.packageManager).removeService(host.speechService)
    assertEquals("unavailable", start().error?.code)
    assertEquals(listOf("state unavailable", "error unavailable"), events)
    // unavailable may start again once a service is there.
    host.installSpeechService()
    assertEquals(null, start().error)
  }

  @Test
  fun recognizerErrorsMapToKindsAndEndStates() {
    // Each recognizer code maps to an error kind and an end state: no match, permissions and busy
    // end in error, both language codes end in unavailable, and ERROR_NETWORK falls to unknown.
    val expected =
      mapOf(
        SpeechRecognizer.ERROR_NO_MATCH to listOf("error noResult", "state error"),
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED to listOf("error unavailable", "state unavailable"),
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE to listOf("error unavailable", "state unavailable"),
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS to listOf("error permissionDenied", "state error"),
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY to listOf("error busy", "state error"),
        SpeechRecognizer.ERROR_NETWORK to listOf("error unknown", "state error"),
      )
    for ((code, end) in expected) {
      // Each round starts again from the previous round's end state, so both error and unavailable
      // accept start; clearing after start keeps only the error path's events.
      start()
      events.clear()
      recognizer.triggerOnError(code)
      idle()
      assertEquals("code $code", end, events)
    }
  }

  @Test
  fun destroyTearsTheRecognizerDownAndEndsIdle() {
    start()
    val listening = recognizer
    host.appContext.destroy()
    idle()
    // Destroy releases the recognizer and emits idle, with no error event.
    assertTrue(listening.isDestroyed)
    assertEquals(listOf("state listening", "state idle"), events)
  }
}
