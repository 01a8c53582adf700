// Test helper: answers a modal dialog that blocks the main thread in a nested loop, as a user would.
package wwk.read.it;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.robolectric.shadows.ShadowDialog;

/**
 * TEST-ONLY "user" for modal dialogs that block the main (= test) thread in a nested Looper.loop().
 *
 * <p>Create it on the test thread BEFORE the code that opens the dialog. A helper thread then posts
 * small probe runnables to the main looper (one at a time, every {@code POLL_MS}); they run inside the
 * app's nested loop. The first probe that sees a new showing dialog runs {@code action} on the main
 * thread. Failures are kept and rethrown by {@link #await()}; a failure of the action is also thrown
 * on the main thread as an Error, which ends the nested loop and is not swallowed by the app's
 * catch (RuntimeException). "No dialog shown in time" is only reported by await().
 */
public final class DialogUser {
  private static final long POLL_MS = 10;

  /**
   * Captured at construction on the test thread, so only a dialog shown after this point counts as
   * new.
   */
  private final Dialog before = ShadowDialog.getLatestDialog(); // read on the main thread
  private final Predicate<Dialog> ready;
  private final Consumer<Dialog> action;
  private final long timeoutMs;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final CountDownLatch done = new CountDownLatch(1);
  private volatile Throwable failure;
  private volatile Dialog answered;
  /**
   * The helper thread only posts probes and waits; every look at dialogs happens on the main
   * thread.
   */
  private final Thread thread;

  private DialogUser(long timeoutMs, Predicate<Dialog> ready, Consumer<Dialog> action) {
    this.timeoutMs = timeoutMs;
    this.ready = ready;
    this.action = action;
    thread = new Thread(this::run, "dialog-user");
    thread.setDaemon(true);
    thread.start();
  }

  /** Waits (helper thread, at most timeoutMs) for the next new dialog, then runs action on the main thread. */
  public static DialogUser answerNext(long timeoutMs, Consumer<Dialog> action) {
    return new DialogUser(timeoutMs, d -> true, action);
  }

  /** Like answerNext, but acts only once {@code ready} (tested on the main thread) holds for the dialog. */
  public static DialogUser answerWhen(long timeoutMs, Predicate<Dialog> ready, Consumer<Dialog> action) {
    return new DialogUser(timeoutMs, ready, action);
  }

  private void run() {
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
    try {
      // Each round posts one probe and waits for it, so at most one probe is queued at a time.
      while (done.getCount() > 0 && System.nanoTime() < deadline) {
        CountDownLatch probed = new CountDownLatch(1);
        main.post(() -> probe(probed));
        // wait until the main thread ran the probe (it only runs while the main looper is pumped)
        while (!probed.await(POLL_MS, TimeUnit.MILLISECONDS) && System.nanoTime() < deadline) {}
        // done drops to zero either when a probe answered or when fail was called; then the thread
        // stops.
        if (done.await(POLL_MS, TimeUnit.MILLISECONDS)) return;
      }
      if (done.getCount() > 0) fail(new AssertionError("no new dialog was shown within " + timeoutMs + " ms"));
    } catch (InterruptedException e) {
      fail(e);
    }
  }

  /** Runs on the main thread, inside the app's nested Looper.loop(). */
  private void probe(CountDownLatch probed) {
    try {
      // A probe that was queued before the answer can still run later, so it returns at once.
      if (done.getCount() == 0) return;
      Dialog d = ShadowDialog.getLatestDialog();
      // Skips when there is no dialog, when it is the one seen at construction, when it is not
      // showing yet, or when ready says not yet.
      if (d == null || d == before || !d.isShowing() || !ready.test(d)) return;
      answered = d;
      action.accept(d);
      done.countDown();
    } catch (Throwable t) {
      fail(t);
      // End the modal wait now, with an Error: it propagates out of the nested Looper.loop() and past
      // the app's catch (RuntimeException), so the test fails at once with the user's failure.
      throw t instanceof Error ? (Error) t : new AssertionError("dialog user failed: " + t, t);
    } finally {
      probed.countDown();
    }
  }

  private void fail(Throwable t) {
    // Only the first failure is kept; later ones, such as the timeout after an action failure, do
    // not replace it.
    if (failure == null) failure = t;
    done.countDown();
  }

  /** Call on the test thread after the blocking code returned: rethrows any failure of the user. */
  public Dialog await() throws InterruptedException {
    // If neither an answer nor a failure came within timeoutMs, this reports that the user never
    // finished.
    if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) throw new AssertionError("dialog user did not finish");
    // The helper is a daemon thread; the join waits at most a second so await cannot hang on it.
    thread.join(1000);
    if (failure != null) throw new AssertionError("dialog user failed: " + failure, failure);
    return answered;
  }

  // ---- helpers for actions (run on the main thread) ----

  public static List<EditText> editTexts(Dialog d) {
    List<EditText> out = new ArrayList<>();
    collect(d.getWindow().getDecorView(), out);
    return out;
  }

  private static void collect(View v, List<EditText> out) {
    if (v instanceof EditText) out.add((EditText) v);
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
    }
  }

  /** which = DialogInterface.BUTTON_POSITIVE / NEGATIVE / NEUTRAL. */
  public static void click(Dialog d, int which) {
    View b = ((AlertDialog) d).getButton(which);
    // A missing or hidden button fails through the probe, which stops the modal wait.
    if (b == null || !b.isShown()) throw new AssertionError("no visible button " + which);
    b.performClick();
  }
}
