// Host stand-in (test scope): runs an app's nested main-thread Looper.loop() (modal dialogs) as Android does.
package org.robolectric.shadows;

import android.os.Looper;
import android.os.MessageQueue;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;

/**
 * TEST-ONLY. Makes an app's nested {@code Looper.loop()} on the main thread (modal "block until the
 * user clicks" dialogs) behave as on a device under Robolectric's PAUSED looper mode.
 *
 * <p>Registered in robolectric.properties ({@code shadows=...}); replaces Robolectric's
 * ShadowPausedMessageQueue for MessageQueue and inherits all of it. It lives in package
 * {@code org.robolectric.shadows} only so that it can override the package-private hook
 * {@link #setUncaughtException(Throwable)} (same class loader: Robolectric's sandbox loads both).
 *
 * <p>In PAUSED mode Robolectric never loops the main looper itself (it drains it with idle()), so
 * the two overridden methods can only be reached on the main thread from an app's nested
 * {@code Looper.loop()}; everything else (idle(), background loopers, tests that never call
 * Looper.loop()) runs the inherited code unchanged.
 */
@Implements(value = MessageQueue.class, isInAndroidSdk = false, shadowPicker = ShadowNestedLoopMessageQueue.Picker.class)
public class ShadowNestedLoopMessageQueue extends ShadowPausedMessageQueue {

  /** Keeps @LooperMode(LEGACY) tests on Robolectric's legacy queue shadow. */
  public static class Picker extends LooperShadowPicker<ShadowMessageQueue> {
    /**
     * The first argument serves LEGACY looper mode, the second PAUSED mode.
     */
    public Picker() {
      super(ShadowLegacyMessageQueue.class, ShadowNestedLoopMessageQueue.class);
    }
  }

  /** Upper bound for one nested main-thread loop (real time), so a test can never hang. */
  private static volatile long timeoutMillis = Long.getLong("robolectric.nestedLoopTimeoutMs", 20_000L);

  /**
   * One shared daemon thread fires the real-time wake-ups for every queue instance and never keeps
   * the JVM alive.
   */
  private static final ScheduledExecutorService WAKER =
      Executors.newSingleThreadScheduledExecutor(
          r -> {
            Thread t = new Thread(r, "nested-loop-waker");
            t.setDaemon(true);
            return t;
          });

  /** System.nanoTime() when the current nested main loop started polling, 0 if none. */
  private long nestedLoopStart;

  /**
   * The field is static, so the new bound applies to every queue from its next poll on.
   */
  public static void setTimeout(Duration timeout) {
    timeoutMillis = timeout.toMillis();
  }

  /**
   * ShadowPausedLooper.loop() wraps the real Looper.loop(); on the main looper it catches any
   * Throwable, stores it here (poisoning the queue: every later post throws "Looper thread has died")
   * and then blocks in LooperControlService.crashed() until the next test resets the looper, i.e.
   * forever on the test thread. For a nested app loop on the main thread we instead rethrow, so the
   * exception propagates out of Looper.loop() exactly as on a device.
   */
  @Override
  void setUncaughtException(Throwable e) {
    if (e != null && isNestedMainLoop()) {
      nestedLoopStart = 0;
      // sneaky only gets around the compiler's checked-exception rule: the original throwable,
      // checked or not, leaves unwrapped with its stack trace.
      throw ShadowNestedLoopMessageQueue.<RuntimeException>sneaky(e);
    }
    super.setUncaughtException(e);
  }

  /**
   * Called by the real MessageQueue.next() inside a real Looper.loop(). For the main thread's nested
   * loop: (1) bounds the whole nested loop by {@link #timeoutMillis} (AssertionError out of
   * Looper.loop(), which a catch (RuntimeException) in the app does not swallow); (2) lets delayed
   * messages come due: the fake clock is advanced by the real time spent waiting (at most up to the
   * next message's due time), like a device whose clock runs while the user looks at the dialog.
   * Posts from any thread wake the wait through the inherited nativeWake().
   */
  @Implementation
  @Override
  protected void nativePollOnce(long ptr, int pollTimeoutMillis) {
    if (!isNestedMainLoop()) {
      super.nativePollOnce(ptr, pollTimeoutMillis);
      return;
    }
    long now = System.nanoTime();
    // The first poll seen while the start is 0 begins the measurement; later polls of the same
    // loop measure from it.
    if (nestedLoopStart == 0) {
      nestedLoopStart = now;
    }
    // Example: with a 20000 ms bound and 19500 ms already spent, leftMs is 500; at 20000 ms or
    // more the loop fails.
    long leftMs = timeoutMillis - TimeUnit.NANOSECONDS.toMillis(now - nestedLoopStart);
    if (leftMs <= 0) {
      nestedLoopStart = 0;
      throw new AssertionError(
          "Nested Looper.loop() on the main thread did not end within "
              + timeoutMillis
              + " ms (modal dialog never answered?)");
    }
    // A zero timeout means a message is already due, so no wake-up is armed and the clock stays
    // where it is.
    if (pollTimeoutMillis == 0) {
      super.nativePollOnce(ptr, 0); // returns immediately
      return;
    }
    // Negative means nothing is queued with a due time, so only the remaining budget bounds the
    // wait; with 500 ms left, both -1 and 2000 wait 500 ms.
    long waitMs = pollTimeoutMillis < 0 ? leftMs : Math.min(pollTimeoutMillis, leftMs);
    // the inherited wait only ends on nativeWake() or a fake-clock advance: arm a real-time wake-up
    ScheduledFuture<?> wake = WAKER.schedule(() -> nativeWake(ptr), waitMs, TimeUnit.MILLISECONDS);
    try {
      super.nativePollOnce(ptr, pollTimeoutMillis);
    } finally {
      // Cancelling keeps a late wake from ending a following poll early; false lets a wake that is
      // already running finish instead of interrupting it.
      wake.cancel(false);
    }
    // Only a positive timeout names a next due time, so an unbounded wait never moves the clock.
    if (pollTimeoutMillis > 0) {
      long waitedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - now);
      // Capped so the clock never passes the next message's due time: waiting 1300 ms on a 1000 ms
      // timeout advances 1000 ms, and waking after 300 ms advances 300 ms.
      long advance = Math.min(waitedMs, pollTimeoutMillis);
      if (advance > 0) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(advance));
      }
    }
  }

  /** Per-test reset (LooperControlService.reset -> here). */
  @Override
  public void reset() {
    // Clearing the start first gives the next test a full bound even if this one ended inside a
    // nested loop.
    nestedLoopStart = 0;
    super.reset();
  }

  private boolean isNestedMainLoop() {
    Looper main = Looper.getMainLooper();
    // All four must hold: the main thread is calling, PAUSED mode is on, and this instance is the
    // shadow of the main looper's queue, so every other queue keeps the inherited path.
    return main != null
        && main.isCurrentThread()
        && ShadowLooper.looperMode() == LooperMode.Mode.PAUSED
        && org.robolectric.shadow.api.Shadow.extract(main.getQueue()) == this;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> T sneaky(Throwable t) throws T {
    // T is erased, so the cast is not checked at run time, and t is rethrown exactly as it is.
    throw (T) t;
  }
}
