/*
 * Builds a Task that, once it completes, has queued a no-op onto the Crashlytics disk-write
 * worker. It reaches private fields through reflection. pendingEventWritesBarrier follows
 * instance.core.crashlyticsWorkers, and barrierOn submits a callable to the common worker that
 * enqueues the no-op on diskWrite. A missing field or method, or a null field value, reaches the
 * caller as an exception.
 */
package io.invertase.firebase.crashlytics;

import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.Callable;

final class ReactNativeFirebaseCrashlyticsInternal {
  static final String CORE_FIELD = "core";
  static final String WORKERS_FIELD = "crashlyticsWorkers";
  static final String COMMON_FIELD = "common";
  static final String DISK_WRITE_FIELD = "diskWrite";
  static final String SUBMIT_METHOD = "submit";
  static final String SUBMIT_TASK_METHOD = "submitTask";

  private ReactNativeFirebaseCrashlyticsInternal() {}

  static Task<?> pendingEventWritesBarrier(FirebaseCrashlytics instance)
    throws ReflectiveOperationException {
    Object core = read(instance, CORE_FIELD);
    Object workers = read(core, WORKERS_FIELD);
    return barrierOn(workers);
  }

  static Task<?> barrierOn(Object crashlyticsWorkers) throws ReflectiveOperationException {
    Object common = read(crashlyticsWorkers, COMMON_FIELD);
    Object diskWrite = read(crashlyticsWorkers, DISK_WRITE_FIELD);
    // getMethod finds only public methods, inherited ones included, with these exact parameter
    // types.
    Method submit = diskWrite.getClass().getMethod(SUBMIT_METHOD, Runnable.class);
    Method submitTask = common.getClass().getMethod(SUBMIT_TASK_METHOD, Callable.class);
    Runnable noop = () -> {};
    // The no-op reaches diskWrite only when the common worker runs this callable. The callable's
    // result is whatever submit returns.
    Callable<Object> barrier = () -> submit.invoke(diskWrite, noop);
    return (Task<?>) submitTask.invoke(common, barrier);
  }

  static Object read(Object target, String fieldName)
    throws ReflectiveOperationException {
    // The search starts at the runtime class and moves up through each superclass, because
    // getDeclaredField skips inherited fields. The first class that declares the name wins. A null
    // value throws NullPointerException with the field name as its message.
    for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
      try {
        Field field = cls.getDeclaredField(fieldName);
        field.setAccessible(true);
        return Objects.requireNonNull(field.get(target), fieldName);
      } catch (NoSuchFieldException ignored) {
        // Walk up to declaring class.
      }
    }
    // This is reached when no class in the chain, up to Object, declares the name.
    throw new NoSuchFieldException(fieldName);
  }
}
