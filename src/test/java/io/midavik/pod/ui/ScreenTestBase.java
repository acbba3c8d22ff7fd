package io.midavik.pod.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The phone, the replacement cloud and a user's hands: start, tap, type, wait and follow the screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPodGatt.class)
public abstract class ScreenTestBase {
  static final String MAC = "C0:FF:EE:00:00:01";
  /** One server for the run: some screens keep the cloud address in constants from their first use. */
  static CloudServer server;

  @Before
  public void pointAtTheCloud() throws Exception {
    if (server == null) {
      server = CloudServer.start();
    }
    server.pointApp();
    server.addAccount("ana", "secret");
    PodData.getInstance().resetInstance();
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

  static Activity launch() throws Exception {
    return PhoneHost.launch().get();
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

  /** Shows the screen the given one started last, as the phone would. */
  @SuppressWarnings("unchecked")
  static <T extends Activity> T next(Activity from) throws Exception {
    Intent intent = shadowOf(from).getNextStartedActivity();
    Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    T shown = (T) Robolectric.buildActivity(screen, intent).setup().get();
    PhoneHost.idle();
    return shown;
  }

  static void tap(Activity screen, int id) {
    tap(screen.findViewById(id));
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
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    PhoneHost.idle();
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

  static Dialog dialog() {
    return ShadowDialog.getLatestDialog();
  }
}
