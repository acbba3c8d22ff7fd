package io.midavik.pod.ui.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.host.PhoneHost;
import io.midavik.pod.host.cloud.CloudServer;
import io.midavik.pod.host.pod.FakePod;
import io.midavik.pod.host.pod.ShadowPodGatt;
import io.midavik.pod.model.PodData;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Signed in as "ana" on the replacement cloud, one temperature+humidity stand-in pod in range; a user's hands. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPodGatt.class)
public abstract class PodScreenTestBase {
  static final String MAC = "C0:FF:EE:00:00:01";
  /** One server for the run: the app keeps cloud addresses in static fields. */
  static CloudServer server;
  FakePod pod;

  @Before
  public void signInWithAPodInRange() throws Exception {
    if (server == null) {
      server = CloudServer.start();
    }
    server.pointApp();
    server.addAccount("ana", "secret").addProperty("mobileNumber", "5551234567");
    PodData.getInstance().resetInstance();
    Activity login = PhoneHost.launch().get();
    ((EditText) login.findViewById(R.id.username_et)).setText("ana");
    ((EditText) login.findViewById(R.id.password_et)).setText("secret");
    tap(login.findViewById(R.id.login_btn));
    until(() -> shadowOf(login).peekNextStartedActivity() != null);
    pod = FakePod.inRange("Pod 1", MAC, FakePod.TEMP_HUMIDITY,
        new float[] {4.5f, 55f}, new float[] {5.25f, 54.5f}, new float[] {5.5f, 53f});
  }

  static void idle(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /** Runs the phone until the condition holds (the cloud answers on its own threads). */
  static void until(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      PhoneHost.idle();
      Thread.sleep(10);
    }
    PhoneHost.idle();
  }

  /** The home screen, as FullGraphActivity opens it. */
  static ActivityController<UserHomeActivity> home() {
    ActivityController<UserHomeActivity> home = Robolectric.buildActivity(UserHomeActivity.class).setup();
    PhoneHost.idle();
    return home;
  }

  /** The screen the given one started last, shown as the phone would: it comes up before the first one stops. */
  static <T extends Activity> ActivityController<T> follow(ActivityController<? extends Activity> from, Class<T> screen) {
    Intent intent = shadowOf(from.get()).getNextStartedActivity();
    if (intent == null || !intent.getComponent().getClassName().equals(screen.getName())) {
      throw new AssertionError("started " + intent);
    }
    from.pause();
    ActivityController<T> shown = Robolectric.buildActivity(screen, intent).setup();
    from.stop();
    PhoneHost.idle();
    return shown;
  }

  static void tap(View view) {
    view.performClick();
    PhoneHost.idle();
  }

  static void tapRow(ListView list, int position) {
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

  static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  static AlertDialog alert() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static String alertText() {
    return shadowOf(alert()).getMessage().toString();
  }

  static void press(int button) {
    alert().getButton(button).performClick();
    PhoneHost.idle();
  }
}
