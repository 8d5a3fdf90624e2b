/*
 * Runs a recording action once, then waits for Crashlytics to finish pending event writes before
 * ending the process. Only the first caller gets past the compare-and-set flag, and later callers
 * return false without recording or terminating. The barrier, sleeper, clock and terminator are
 * injected, and create() wires them to the Crashlytics write barrier, Thread.sleep,
 * System.nanoTime and System.exit(0). If waiting on the barrier throws for any reason, the code
 * sleeps out the rest of the same deadline before terminating.
 */
package io.invertase.firebase.crashlytics;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class ReactNativeFirebaseCrashlyticsFatalExit {
  static final long TIMEOUT_MS = 2_000L;

  private final AtomicBoolean exiting = new AtomicBoolean(false);

  final Barrier barrier;
  final Sleeper sleeper;
  final Clock clock;
  final Runnable terminator;
  final long timeoutMs;

  ReactNativeFirebaseCrashlyticsFatalExit(
    Barrier barrier,
    Sleeper sleeper,
    Clock clock,
    Runnable terminator,
    long timeoutMs) {
    this.barrier = barrier;
    this.sleeper = sleeper;
    this.clock = clock;
    this.terminator = terminator;
    this.timeoutMs = timeoutMs;
  }

  static ReactNativeFirebaseCrashlyticsFatalExit create() {
    return new ReactNativeFirebaseCrashlyticsFatalExit(
      timeoutMs ->
        Tasks.await(
          ReactNativeFirebaseCrashlyticsInternal.pendingEventWritesBarrier(
            FirebaseCrashlytics.getInstance()),
          timeoutMs,
          TimeUnit.MILLISECONDS),
      Thread::sleep,
      () -> TimeUnit.NANOSECONDS.toMillis(System.nanoTime()),
      () -> System.exit(0),
      TIMEOUT_MS);
  }

  boolean recordThenTerminate(Runnable record) {
    // The flag is never reset, so this guard allows one terminate per instance.
    if (!exiting.compareAndSet(false, true)) {
      return false;
    }
    try {
      record.run();
    } catch (Throwable t) {
      t.printStackTrace();
    }
    // The deadline is taken after record returns, so slow recording does not shorten the wait. For
    // example, a time of 5000 with timeoutMs 2000 gives a deadline of 7000.
    long deadline = clock.nowMillis() + timeoutMs;
    try {
      barrier.await(timeoutMs);
    } catch (Throwable ignored) {
      // A barrier timeout usually arrives at or after the deadline, so this returns almost at
      // once. An early failure still waits out the remaining time.
      waitUntil(deadline);
    }
    terminator.run();
    return true;
  }

  private void waitUntil(long deadline) {
    while (true) {
      long remainingMs = deadline - clock.nowMillis();
      if (remainingMs <= 0) {
        return;
      }
      try {
        sleeper.sleep(remainingMs);
      } catch (InterruptedException ignored) {
        // Swallow and re-loop: only the deadline bounds the wait.
      }
    }
  }

  interface Barrier {
    void await(long timeoutMs) throws Exception;
  }

  interface Sleeper {
    void sleep(long millis) throws InterruptedException;
  }

  interface Clock {
    long nowMillis();
  }
}
