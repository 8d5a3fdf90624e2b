package io.invertase.firebase.crashlytics

import android.app.Application
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * The app's fatal path: from a thread other than the main one, records an exception made from
 * [message], waits for Crashlytics' pending writes and ends the process through create()'s own
 * terminator.
 */
fun crashlyticsExample(app: Application, message: String) {
  initializeFirebase(app)
  var recordedAt = 0L
  Runtime.getRuntime().addShutdownHook(
    Thread { println("pending writes waited ${(System.nanoTime() - recordedAt) / 1_000_000} ms; the process ends") }
  )
  val fatal =
    Thread {
      ReactNativeFirebaseCrashlyticsFatalExit.create().recordThenTerminate {
        FirebaseCrashlytics.getInstance().recordException(RuntimeException(message))
        println("Crashlytics recorded: RuntimeException($message)")
        recordedAt = System.nanoTime()
      }
    }
  fatal.start()
  fatal.join()
}
