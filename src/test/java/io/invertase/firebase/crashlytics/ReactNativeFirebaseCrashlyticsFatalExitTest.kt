/*
 * Checks ReactNativeFirebaseCrashlyticsFatalExit, which records a fatal report, waits on a barrier
 * for Crashlytics' pending writes within a deadline and then calls its terminator. Most tests
 * build it with a fake sleeper and clock that share now, so every wait is measured in simulated
 * milliseconds and the terminator only counts calls. One test uses the real pieces from create()
 * with the terminator swapped. Another checks the reflective read helper used to reach Crashlytics
 * internals.
 */
package io.invertase.firebase.crashlytics

import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.concurrent.TimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCommonUtils::class])
class ReactNativeFirebaseCrashlyticsFatalExitTest {
  /**
   * The fake clock: the sleeper below adds what it sleeps here, so waits cost no real time, and
   * sleeps records each requested wait.
   */
  private var now = 0L
  private val sleeps = mutableListOf<Long>()
  private var terminations = 0

  /**
   * The arguments are the barrier, sleeper, clock, terminator and a 2000 ms timeout.
   */
  private fun fatalExit(barrier: ReactNativeFirebaseCrashlyticsFatalExit.Barrier) =
    ReactNativeFirebaseCrashlyticsFatalExit(
      barrier,
      { millis -> sleeps += millis; now += millis },
      { now },
      { terminations++ },
      2_000L,
    )

  @Test
  fun recordThenTerminateWaitsForCrashlyticsPendingWrites() {
    initializeFirebase(RuntimeEnvironment.getApplication())
    val core = ReactNativeFirebaseCrashlyticsInternal.read(FirebaseCrashlytics.getInstance(), "core")
    val workers = ReactNativeFirebaseCrashlyticsInternal.read(core, "crashlyticsWorkers")
    val diskWrite = ReactNativeFirebaseCrashlyticsInternal.read(workers, "diskWrite")
    var written = false
    // Queues a 300 ms write on Crashlytics' disk-write worker, which the barrier must wait out.
    diskWrite.javaClass.getMethod("submit", Runnable::class.java).invoke(diskWrite, Runnable { Thread.sleep(300); written = true })

    val real = ReactNativeFirebaseCrashlyticsFatalExit.create()
    var writtenAtTermination: Boolean? = null
    var records = 0
    // Real barrier, sleeper, clock and timeout, with a terminator that notes whether the write had
    // finished instead of ending the process.
    val fatalExit = ReactNativeFirebaseCrashlyticsFatalExit(real.barrier, real.sleeper, real.clock, { writtenAtTermination = written }, real.timeoutMs)
    var result: Boolean? = null
    val started = System.nanoTime()
    // The app's fatal path runs off the main thread, where the barrier may be awaited.
    Thread { result = fatalExit.recordThenTerminate { records++ } }.apply { start(); join() }

    assertEquals(true, result)
    assertEquals(1, records)
    assertEquals(true, writtenAtTermination)
    // The wait ended when the write did, before the timeout.
    assertTrue((System.nanoTime() - started) / 1_000_000 < ReactNativeFirebaseCrashlyticsFatalExit.TIMEOUT_MS)
  }

  @Test
  fun onlyTheFirstCallRecordsAndTerminatesAndAFailingRecordStillTerminates() {
    val fatalExit = fatalExit {}
    var records = 0
    // A throwing record still returns true and terminates; a second call is refused without
    // recording.
    assertTrue(fatalExit.recordThenTerminate { records++; throw IllegalStateException("record failed") })
    assertFalse(fatalExit.recordThenTerminate { records++ })
    assertEquals(1, records)
    assertEquals(1, terminations)
    // A barrier that returns at once leaves nothing to sleep.
    assertEquals(emptyList<Long>(), sleeps)
  }

  @Test
  fun aFailingOrTimedOutBarrierWaitsOnlyTheRestOfTheDeadline() {
    fatalExit { now += 500; throw IllegalStateException("barrier failed") }.recordThenTerminate {}
    // The barrier used 500 of the 2000 ms, so only 1500 remain to sleep.
    assertEquals(listOf(1_500L), sleeps)

    sleeps.clear()
    // This barrier uses the whole timeout, leaving no rest to sleep.
    fatalExit { timeout -> now += timeout; throw TimeoutException() }.recordThenTerminate {}
    assertEquals(emptyList<Long>(), sleeps)
    assertEquals(2, terminations)
  }

  @Test
  fun anInterruptedSleepDoesNotShortenTheWait() {
    var interrupted = false
    val fatalExit =
      ReactNativeFirebaseCrashlyticsFatalExit(
        { throw IllegalStateException() },
        { millis ->
          if (!interrupted) {
            interrupted = true
            now += 200
            // The first sleep is cut off 200 ms in; the next asks only for the 1800 still left,
            // ending at the 2000 ms deadline.
            throw InterruptedException()
          }
          sleeps += millis
          now += millis
        },
        { now },
        { terminations++ },
        2_000L,
      )
    fatalExit.recordThenTerminate {}
    assertEquals(listOf(1_800L), sleeps)
    assertEquals(2_000L, now)
  }

  /**
   * Private fields in a superclass, which read must find from a subclass instance.
   */
  private open class Base {
    @Suppress("unused") private val inherited: Any = "from the superclass"
    @Suppress("unused") private val empty: Any? = null
  }

  private class Derived : Base()

  @Test
  fun readWalksSuperclassesAndNamesAMissingOrNullField() {
    assertSame("from the superclass", ReactNativeFirebaseCrashlyticsInternal.read(Derived(), "inherited"))
    /**
     * A null field throws NullPointerException and a missing one NoSuchFieldException, each with
     * the field's name as its message.
     */
    assertEquals("empty", assertThrows(NullPointerException::class.java) { ReactNativeFirebaseCrashlyticsInternal.read(Derived(), "empty") }.message)
    assertEquals("absent", assertThrows(NoSuchFieldException::class.java) { ReactNativeFirebaseCrashlyticsInternal.read(Derived(), "absent") }.message)
  }
}
