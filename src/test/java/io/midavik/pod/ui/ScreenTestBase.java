/*
 * Gives UI tests the phone, a shared replacement cloud and the actions of a user. Before each test
 * the app is pointed at the cloud, the ana/secret account is added, and PodData and the screen map
 * are reset; afterwards the address and the failure counter are restored. Each action idles the
 * phone so its results show at once. SHOWN maps each shown activity to its controller, so next()
 * and rotate() can move screens through their lifecycle in the order a phone does. until() polls
 * because the cloud answers on its own threads.
 */
package io.midavik.pod.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.host.PhoneHost;
import io.midavik.pod.host.cloud.CloudServer;
import io.midavik.pod.host.pod.ShadowPodGatt;
import io.midavik.pod.model.PodData;
import io.midavik.pod.ui.HomeTabsUIStructure.NearbyPodsActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The phone, the replacement cloud and a user's hands: start, tap, type, wait and follow the screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPodGatt.class)
public abstract class ScreenTestBase {
  /**
   * Same address as PodTestBase uses for its pod.
   */
  static final String MAC = "C0:FF:EE:00:00:01";
  /**
   * One server object, reused by every test through CloudServer.shared().
   */
  static CloudServer server;

  @Before
  public void pointAtTheCloud() throws Exception {
    server = CloudServer.shared();
    server.pointApp();
    server.addAccount("ana", "secret");
    PodData.getInstance().resetInstance();
    // SHOWN is static, so without clearing it would keep the previous test's activities and
    // controllers.
    SHOWN.clear();
  }

  /** The cloud's address and the app's server-error count as other tests expect them. */
  @After
  public void leaveTheCloudAsFound() {
    server.pointApp();
    // Other tests read this static counter, so each test leaves it at zero.
    BaseMidavikFragment.failedRequestCount = 0;
  }

  static void idle(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /** Runs the phone until the condition holds (the cloud answers on its own threads). */
  static void until(BooleanSupplier condition) throws InterruptedException {
    // At most 500 rounds of about 10 ms each, roughly five seconds; on timeout it returns without
    // failing and leaves the caller's assertion to report.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      PhoneHost.idle();
      Thread.sleep(10);
    }
    // A last idle runs the work queued by the answer that made the condition true.
    PhoneHost.idle();
  }

  /** The screens shown so far, to move through their lifecycle as the phone does. */
  private static final Map<Activity, ActivityController<? extends Activity>> SHOWN = new HashMap<>();

  static Activity launch() throws Exception {
    ActivityController<? extends Activity> launcher = PhoneHost.launch();
    // Registered so a later next() can pause and stop this screen.
    SHOWN.put(launcher.get(), launcher);
    return launcher.get();
  }

  /** The user at the program's start logs in as ana and lands on the Nearby tab. */
  static NearbyPodsActivity loggedIn() throws Exception {
    Activity login = launch();
    type(login, R.id.username_et, "ana");
    type(login, R.id.password_et, "secret");
    tap(login, R.id.login_btn);
    until(() -> shadowOf(login).peekNextStartedActivity() != null);
    return next(login);
  }

  /** Shows the screen the given one started last, as the phone would, sending the given one to the back. */
  @SuppressWarnings("unchecked")
  static <T extends Activity> T next(Activity from) throws Exception {
    // Robolectric's getNextStartedActivity removes the intent it returns, so the same start is
    // never followed twice; with no intent, the next line throws NullPointerException.
    Intent intent = shadowOf(from).getNextStartedActivity();
    Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // A screen not in SHOWN is not moved through its lifecycle, but the new screen still starts.
    ActivityController<? extends Activity> previous = SHOWN.remove(from);
    if (previous != null) {
      // The old screen pauses before the new one is set up and stops after, the order a phone
      // uses.
      previous.pause();
    }
    ActivityController<? extends Activity> shown = Robolectric.buildActivity(screen, intent).setup();
    SHOWN.put(shown.get(), shown);
    if (previous != null) {
      previous.stop();
      // Destroyed only when the old screen is finishing or the intent clears the task; otherwise
      // it stays stopped, though it is no longer in SHOWN.
      if (from.isFinishing() || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
        previous.destroy();
      }
    }
    PhoneHost.idle();
    return (T) shown.get();
  }

  /** The screen turned, as the phone recreates it with its saved state. */
  @SuppressWarnings("unchecked")
  static <T extends Activity> T rotate(T screen) {
    ActivityController<? extends Activity> shown = SHOWN.remove(screen);
    // recreate yields a new activity instance, so the entry is re-keyed and callers must use the
    // returned screen.
    shown.recreate();
    SHOWN.put(shown.get(), shown);
    PhoneHost.idle();
    return (T) shown.get();
  }

  static Activity tap(Activity screen, int id) {
    tap(screen.findViewById(id));
    return screen;
  }

  static void tap(View view) {
    view.performClick();
    PhoneHost.idle();
  }

  static void type(Activity screen, int id, String text) {
    ((EditText) screen.findViewById(id)).setText(text);
  }

  static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  static void tapRow(ListView list, int position) {
    // The row's position also serves as its id, and the row view is built fresh for the click.
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    PhoneHost.idle();
  }

  /** The message dialog in front (progress dialogs aside), or null. */
  static AlertDialog alert() {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    // Searched from the newest, so the frontmost message dialog wins; ProgressDialog is a subclass
    // of AlertDialog, hence its exclusion.
    for (int i = shown.size() - 1; i >= 0; i--) {
      Dialog d = shown.get(i);
      if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
        return (AlertDialog) d;
      }
    }
    return null;
  }

  static String alertText() {
    // Gives an empty string when no message dialog is showing.
    return alert() == null ? "" : shadowOf(alert()).getMessage().toString();
  }

  /** Waits for the message, as a user waits for the answer; the caller asserts it. */
  static String awaitAlert(String message) throws InterruptedException {
    // Returns the current text even when the wait timed out, so the caller's assertion shows what
    // appeared instead.
    until(() -> message.equals(alertText()));
    return alertText();
  }

  static void press(int button) {
    // Throws NullPointerException when no message dialog is showing.
    alert().getButton(button).performClick();
    PhoneHost.idle();
  }

  static Dialog dialog() {
    // The latest dialog of any kind, which may already be closed.
    return ShadowDialog.getLatestDialog();
  }
}
