/*
 * Base for the pod screen tests. Before each test it points the app at the shared test cloud, adds
 * the account, resets static state, signs in through the login screen unless signsIn is
 * overridden, and puts a temperature/humidity FakePod with three readings in range. The static
 * helpers act as a user's hands and eyes. Taps, touches and dialog presses each run PhoneHost.idle
 * afterwards so queued work settles. idle and until advance the main looper, and follow moves from
 * a screen to the one it started, in the order a phone would.
 */
package io.midavik.pod.ui.bluetooth;

import static io.midavik.pod.bluetooth.command.GattUuids.CharacteristicId.STOP_LOGGING;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.host.PhoneHost;
import io.midavik.pod.host.cloud.CloudServer;
import io.midavik.pod.host.pod.FakePod;
import io.midavik.pod.host.pod.ShadowPodGatt;
import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;
import io.midavik.pod.model.User;
import io.midavik.pod.ui.BaseMidavikFragment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Signed in as "ana" on the replacement cloud, one temperature+humidity stand-in pod in range; a user's hands. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPodGatt.class)
public abstract class PodScreenTestBase {
  static final String MAC = "C0:FF:EE:00:00:01";
  /**
   * Shared by all tests and reused across them; setup adds the account each time.
   */
  static CloudServer server;
  /**
   * The pod in range for the current test; tests may replace it with another FakePod.
   */
  FakePod pod;

  @Before
  public void signInWithAPodInRange() throws Exception {
    server = CloudServer.shared();
    server.pointApp();
    server.addAccount("ana", "secret");
    // PodData is a singleton and the request counters are static, so values left by an earlier
    // test would leak into this one.
    PodData.getInstance().resetInstance();
    BaseMidavikFragment.rejectedRequestCount = 0;
    BaseMidavikFragment.failedRequestCount = 0;
    if (signsIn()) {
      Activity login = PhoneHost.launch().get();
      ((EditText) login.findViewById(R.id.username_et)).setText("ana");
      ((EditText) login.findViewById(R.id.password_et)).setText("secret");
      tap(login.findViewById(R.id.login_btn));
      // Login ends by starting the next screen; that intent is taken off the queue so later checks
      // of started activities do not see it.
      until(() -> shadowOf(login).peekNextStartedActivity() != null);
      shadowOf(login).getNextStartedActivity();
    }
    // The readings are temperature/humidity pairs: 4.5/55, 5.25/54.5 and 5.5/53.
    pod = FakePod.inRange("Pod 1", MAC, FakePod.TEMP_HUMIDITY,
        new float[] {4.5f, 55f}, new float[] {5.25f, 54.5f}, new float[] {5.5f, 53f});
  }

  @After
  public void pointBackAtTheCloud() {
    // Tests here reassign AppConfig addresses mid-run, so pointApp is called after each test as
    // well as before it.
    server.pointApp();
  }

  boolean signsIn() {
    return true;
  }

  static void idle(int seconds) {
    // Advances the main looper's clock by whole seconds, running everything that falls due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /** Runs the phone, its clock with the wall clock, until the condition holds (the cloud answers on its threads). */
  static void until(BooleanSupplier condition) throws InterruptedException {
    // Polls every 10 ms of both looper time and wall time, since the cloud answers on its own
    // threads; after 2000 rounds, about 20 seconds, the test fails.
    for (int i = 0; !condition.getAsBoolean(); i++) {
      if (i == 2000) {
        throw new AssertionError("the phone never got there");
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(10);
    }
    // One last settle, so work triggered by the condition also runs.
    PhoneHost.idle();
  }

  /** The home screen, as FullGraphActivity opens it. */
  static ActivityController<UserHomeActivity> home() {
    // setup takes the activity through create, start and resume.
    ActivityController<UserHomeActivity> home = Robolectric.buildActivity(UserHomeActivity.class).setup();
    PhoneHost.idle();
    return home;
  }

  /** The screen the given one started last, shown as the phone would: it comes up before the first one stops. */
  static <T extends Activity> ActivityController<T> follow(ActivityController<? extends Activity> from, Class<T> screen) {
    Intent intent = shadowOf(from.get()).getNextStartedActivity();
    // Takes the latest started intent off the queue; anything other than the expected screen fails
    // the test.
    if (intent == null || !intent.getComponent().getClassName().equals(screen.getName())) {
      throw new AssertionError("started " + intent);
    }
    // The old screen pauses, the new one is created and resumed, and only then does the old one
    // stop.
    from.pause();
    ActivityController<T> shown = Robolectric.buildActivity(screen, intent).setup();
    from.stop();
    PhoneHost.idle();
    return shown;
  }

  /** Taps the first pod of the Nearby tab; the app connects, reads it and opens its screen. */
  static ActivityController<PodHomeActivity> openPodHome(ActivityController<UserHomeActivity> home) {
    tapRow((ListView) home.get().findViewById(R.id.generic_lv), 0);
    return follow(home, PodHomeActivity.class);
  }

  /** The Nearby tab opens the pod and its screen finishes the sync. */
  ActivityController<PodHomeActivity> syncedPodHome() throws InterruptedException {
    ActivityController<UserHomeActivity> home = home();
    idle(1);
    ActivityController<PodHomeActivity> podHome = openPodHome(home);
    // The sync counts as done once a last-sync time is stored for the pod and the pod's
    // STOP_LOGGING reads 0.
    until(() -> User.getLastSync(podHome.get(), podOf(podHome.get())) > 0 && pod.get(STOP_LOGGING) == 0);
    return podHome;
  }

  static Pod podOf(Activity screen) {
    // The Pod travels in the screen's start intent under the key pod.
    return screen.getIntent().getParcelableExtra("pod");
  }

  /** A finger tapping the view at x, y. */
  static void touch(View view, float x, float y) {
    // Down and up at the same point, 10 ms apart, make a tap rather than a drag.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    PhoneHost.idle();
  }

  /** The text of the file the screen offers to share once its download is done. */
  static String sharedFile(Activity screen) throws Exception {
    until(() -> shadowOf(screen).peekNextStartedActivity() != null);
    Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    Uri file = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
    // ISO-8859-1 maps every byte to one char, so binary files such as the PDF come through intact
    // for startsWith checks.
    return new String(Files.readAllBytes(Paths.get(file.getPath())), StandardCharsets.ISO_8859_1);
  }

  /** The link to the pod drops, as when it goes out of reach. */
  static void dropLink() {
    // Reports the pod's GATT connection as disconnected, with a success status.
    shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC))
        .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    PhoneHost.idle();
  }

  static void tap(View view) {
    view.performClick();
    PhoneHost.idle();
  }

  static void tapRow(ListView list, int position) {
    // The adapter builds the row with no recycled view, and the row's position doubles as its id.
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    PhoneHost.idle();
  }

  static void tab(FragmentActivity screen, int index) {
    ((android.widget.TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(index);
    PhoneHost.idle();
  }

  static Fragment fragment(FragmentActivity screen, String tag) {
    return screen.getSupportFragmentManager().findFragmentByTag(tag);
  }

  static String text(Activity screen, int id) {
    // Searches the whole window, so views inside fragments and tabs are found too.
    return text(screen.getWindow().getDecorView(), id);
  }

  static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  /** The two-spinner picker that is up: picks left and right and taps Done. */
  static void pick(int left, int right) {
    // Acts on the most recently shown dialog.
    Dialog picker = ShadowDialog.getLatestDialog();
    ((Spinner) picker.findViewById(R.id.left_spinner)).setSelection(left);
    ((Spinner) picker.findViewById(R.id.right_spinner)).setSelection(right);
    tap(picker.findViewById(R.id.done_btn));
  }

  /** Whether a dialog with this message is up. */
  static boolean showing(String message) {
    // Looks at every dialog shown, not only the latest, so a message under a newer dialog still
    // counts while it is up.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog.isShowing() && dialog instanceof AlertDialog
          && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
        return true;
      }
    }
    return false;
  }

  static AlertDialog alert() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static String alertText() {
    return shadowOf(alert()).getMessage().toString();
  }

  static void press(int button) {
    // Clicks the button on the latest alert, then lets the app settle.
    alert().getButton(button).performClick();
    PhoneHost.idle();
  }
}
