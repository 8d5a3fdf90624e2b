/*
 * Bridges Android's speech recognizer to JavaScript as an Expo module that offers an availability
 * check plus start, stop and abort, and reports progress through transcript, state and error
 * events. A start call first awaits microphone permission, then builds a new recognizer on the
 * main thread whose listener turns partial and final results into transcript events. The string
 * currentState gates the calls: start is refused while listening or stopping, and stop or abort do
 * nothing otherwise. Each path that ends a session goes through teardown, which releases the
 * recognizer, and then publishes a new state.
 */
package expo.modules.speechrecognition

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class SpeechRecognitionModule : Module() {
  /**
   * Lets OnDestroy run teardown on the main looper, the same thread the other recognizer calls
   * use.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private var speechRecognizer: SpeechRecognizer? = null
  /**
   * Holds idle, listening, stopping, error or unavailable; only listening and stopping count as an
   * active session.
   */
  private var currentState = "idle"
  // Set on abort so that late recognizer callbacks are dropped.
  private var ignoreCallbacks = false

  override fun definition() = ModuleDefinition {
    Name("SpeechRecognition")

    Events("onTranscript", "onState", "onError")

    AsyncFunction("isAvailable") {
      val context = appContext.reactContext ?: return@AsyncFunction false
      SpeechRecognizer.isRecognitionAvailable(context)
    }

    // Permission is awaited before switching threads, so the recognizer is created and started
    // only once access is granted.
    AsyncFunction("start") Coroutine { options: StartOptions ->
      ensureMicrophonePermission()
      withContext(Dispatchers.Main) {
        startListening(options.locale)
      }
    }

    AsyncFunction("stop") Coroutine {
      withContext(Dispatchers.Main) {
        finishListening(abort = false)
      }
    }

    AsyncFunction("abort") Coroutine {
      withContext(Dispatchers.Main) {
        finishListening(abort = true)
      }
    }

    OnDestroy {
      // Teardown is posted rather than run inline so it reaches the recognizer on the main thread.
      mainHandler.post {
        teardown()
        setState("idle")
      }
    }
  }

  private suspend fun ensureMicrophonePermission() {
    val permissions =
      appContext.permissions
        ?: throw SpeechCodedException("unavailable", "Permissions module is unavailable.")

    // Suspends until the permission listener answers; on denial the error event and state change
    // go out before the promise is rejected, so JavaScript sees both.
    suspendCancellableCoroutine<Unit> { continuation ->
      permissions.askForPermissions(
        PermissionsResponseListener { results ->
          val status = results[Manifest.permission.RECORD_AUDIO]?.status
          if (status == PermissionsStatus.GRANTED) {
            continuation.resume(Unit)
          } else {
            setState("error")
            emitError("permissionDenied", "Microphone permission was denied.")
            continuation.resumeWithException(
              SpeechCodedException(
                "permissionDenied",
                "Microphone permission was denied."
              )
            )
          }
        },
        Manifest.permission.RECORD_AUDIO
      )
    }
  }

  private fun startListening(locale: String) {
    val context = appContext.reactContext
      ?: throw SpeechCodedException("unavailable", "React context is unavailable.")

    // A second start during a session is rejected with busy instead of replacing the running
    // recognizer.
    if (currentState == "listening" || currentState == "stopping") {
      throw SpeechCodedException("busy", "Speech recognition is already running.")
    }

    if (!SpeechRecognizer.isRecognitionAvailable(context)) {
      setState("unavailable")
      emitError("unavailable", "Speech recognition is unavailable.")
      throw SpeechCodedException("unavailable", "Speech recognition is unavailable.")
    }

    // Drops any recognizer still held, then clears the abort flag so the new listener's callbacks
    // are handled.
    teardown()
    ignoreCallbacks = false
    speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context).apply {
      setRecognitionListener(createListener())
    }

    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
      putExtra(
        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
      )
      putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
      putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
      // Only one hypothesis is requested, which matches firstResult reading just the first entry.
      putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
    }

    // State is set before starting so callbacks arriving afterwards see listening.
    setState("listening")
    speechRecognizer?.startListening(intent)
  }

  private fun finishListening(abort: Boolean) {
    if (currentState == "listening" || currentState == "stopping") {
      if (abort) {
        // The flag is raised before teardown so callbacks already queued for this recognizer are
        // dropped.
        ignoreCallbacks = true
        teardown()
        setState("idle")
      } else {
        // Stop only requests the end; the session finishes later in onResults or onError, which
        // return the state to idle.
        setState("stopping")
        speechRecognizer?.stopListening()
      }
    }
  }

  /**
   * Detaches the listener first so cancel and destroy trigger no callbacks; each call is skipped
   * when no recognizer is held.
   */
  private fun teardown() {
    speechRecognizer?.setRecognitionListener(null)
    speechRecognizer?.cancel()
    speechRecognizer?.destroy()
    speechRecognizer = null
  }

  private fun createListener(): RecognitionListener =
    object : RecognitionListener {
      override fun onReadyForSpeech(params: Bundle?) = Unit

      override fun onBeginningOfSpeech() = Unit

      override fun onRmsChanged(rmsdB: Float) = Unit

      override fun onBufferReceived(buffer: ByteArray?) = Unit

      override fun onEndOfSpeech() = Unit

      override fun onError(error: Int) {
        if (ignoreCallbacks) {
          return
        }

        val (kind, message) = mapRecognizerError(error)
        // A no-speech error after the user pressed stop counts as a normal end: the noResult event
        // is still sent, but the state returns to idle instead of error.
        if (currentState == "stopping" && kind == "noResult") {
          emitError(kind, message)
          teardown()
          setState("idle")
          return
        }

        emitError(kind, message)
        teardown()
        // Language errors leave the module unavailable; every other kind becomes error, and
        // neither blocks a later start.
        setState(if (kind == "unavailable") "unavailable" else "error")
      }

      override fun onResults(results: Bundle?) {
        if (ignoreCallbacks) {
          return
        }

        val text = firstResult(results)
        // An empty or blank final result is reported as noResult and ends in idle, not error.
        if (text.isNullOrBlank()) {
          emitError("noResult", "No speech was recognized.")
          teardown()
          setState("idle")
          return
        }

        sendEvent(
          "onTranscript",
          mapOf(
            "text" to text,
            "isFinal" to true
          )
        )
        teardown()
        setState("idle")
      }

      override fun onPartialResults(partialResults: Bundle?) {
        if (ignoreCallbacks) {
          return
        }

        val text = firstResult(partialResults)
        // Blank partial results are skipped without any event.
        if (text.isNullOrBlank()) {
          return
        }

        sendEvent(
          "onTranscript",
          mapOf(
            "text" to text,
            "isFinal" to false
          )
        )
      }

      override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

  /**
   * Yields null when the bundle or its result list is missing or the list is empty.
   */
  private fun firstResult(bundle: Bundle?): String? =
    bundle
      ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
      ?.firstOrNull()

  /**
   * Unmatched codes map to unknown with the raw code in the message, so distinct failures stay
   * distinguishable.
   */
  private fun mapRecognizerError(code: Int): Pair<String, String> =
    when (code) {
      SpeechRecognizer.ERROR_NO_MATCH,
      SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
        "noResult" to "No speech was recognized."
      SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
      SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
        "unavailable" to "Speech recognition is unavailable for this locale."
      SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
        "permissionDenied" to "Microphone permission was denied."
      SpeechRecognizer.ERROR_RECOGNIZER_BUSY ->
        "busy" to "Speech recognition is busy."
      else ->
        "unknown" to "Speech recognition failed ($code)."
    }

  /**
   * Emits onState on every call, even when the state does not change.
   */
  private fun setState(state: String) {
    currentState = state
    sendEvent(
      "onState",
      mapOf(
        "state" to state
      )
    )
  }

  private fun emitError(kind: String, message: String) {
    sendEvent(
      "onError",
      mapOf(
        "kind" to kind,
        "message" to message
      )
    )
  }
}
