/*
 * Robolectric tests that drive UserHomeActivity's tabs from first tap to final state. Start writes
 * a configured pod and opens a cloud session, Stop downloads a pod's log and closes it, the cloud
 * tab shows a WebView, and settings saves the account. Each test sets characteristics on the base
 * class's pod and opens the screen with home(). It then taps views and dialog items, lets time
 * pass with idle or waits with until, and checks four things: pod characteristic values, the
 * records the base class's server keeps, the dialogs showing, and the default SharedPreferences.
 */
package io.midavik.pod.ui.bluetooth;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static io.midavik.pod.bluetooth.command.GattUuids.CharacteristicId.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.coldtrak.flashlink.ble.R;
import com.google.gson.JsonObject;

import io.midavik.pod.AppConfig;
import io.midavik.pod.host.PhoneHost;
import io.midavik.pod.host.ShadowUserOnlyBluetooth;
import io.midavik.pod.host.pod.FakePod;
import io.midavik.pod.model.Login;
import io.midavik.pod.model.Pod;
import io.midavik.pod.ui.LoginActivity;
import io.midavik.pod.ui.toolbar.HeaderBar;

import java.util.Calendar;

import me.dm7.barcodescanner.zbar.ui.ScannerActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** UserHomeActivity's tabs: Start and Stop a pod on the stand-in, the cloud page, the account settings. */
public class UserHomeJobsTest extends PodScreenTestBase {

  /**
   * Walks the whole Start form, from the first refused confirm to the pod's activation, and checks
   * each picked value as it lands on the pod. For example, interval index 5 gives a LOG_PERIOD of
   * 300 s, and alert index 30 gives 1800 s.
   */
  @Test
  public void startTabFormPickAndConfirmWriteThePodAndStartItInTheCloud() throws Exception {
    // An unstarted pod has SHIPMENT_ACTIVE and ACTIVATION_TIME at 0; the end of the test sees
    // SHIPMENT_ACTIVE turn to 1.
    pod.set(SHIPMENT_ACTIVE, 0).set(ACTIVATION_TIME, 0).showButtonPressed(true);
    ActivityController<UserHomeActivity> home = home();
    // Before any tab is picked, the nearby-pods list sits under the "tab2" tag.
    assertTrue(fragment(home.get(), "tab2") instanceof io.midavik.pod.ui.bluetooth.connect.NearbyPodsFragment);
    tab(home.get(), 0);
    HeaderBar header = home.get().getUserHeader();
    tap(header.rightTv);
    // Confirming an empty form is refused with the incomplete-pod dialog.
    assertEquals(home.get().getString(R.string.Incomplete_pod_dialog_descr), alertText());
    tap(home.get().findViewById(R.id.pod_name_ll));
    // Item 0 of the name dialog is followed by typing a name; item 1 starts ScannerActivity for a
    // result.
    shadowOf(alert()).clickOnItem(0);
    ((EditText) home.get().findViewById(R.id.pod_name_et)).setText("Truck 6");
    tap(home.get().findViewById(R.id.pod_name_ll));
    shadowOf(alert()).clickOnItem(1);
    Intent scanner = shadowOf(home.get()).getNextStartedActivityForResult().intent;
    assertEquals(ScannerActivity.class.getName(), scanner.getComponent().getClassName());
    // The scan's "Truck 7\n" replaces the typed "Truck 6", and the final DEVICE_NAME of "Truck 7"
    // shows the trailing newline is dropped.
    shadowOf(home.get()).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Truck 7\n"));
    PhoneHost.idle();
    tap(home.get().findViewById(R.id.logging_interval_ll));
    pick(5, 0);
    tap(home.get().findViewById(R.id.adaptive_logging_switch));
    tap(home.get().findViewById(R.id.logging_delay_ll));
    shadowOf(alert()).clickOnItem(1);
    tap(home.get().findViewById(R.id.alert_after_ll));
    pick(30, 0);
    tap(home.get().findViewById(R.id.min_temp_ll));
    // Index 202 with tenth 0 reaches the pod as 200, and index 208 with tenth 5 as 850, shown as
    // "8.5 °C". So the pod holds °C x100, and the whole-degree index is offset by 200.
    pick(202, 0);
    tap(home.get().findViewById(R.id.max_temp_ll));
    pick(208, 5);
    tap(home.get().findViewById(R.id.min_humid_ll));
    pick(30, 0);
    tap(home.get().findViewById(R.id.max_humid_ll));
    // Humidity 70 reaches the pod as 7000, percent x100; the minimum of 30 is not checked.
    pick(70, 0);
    // A later interval and a delay chosen by date and time (item 3 opens the date picker) are set
    // here only to be refused at the next confirm.
    tap(home.get().findViewById(R.id.logging_interval_ll));
    pick(19, 1);
    tap(home.get().findViewById(R.id.logging_delay_ll));
    shadowOf(alert()).clickOnItem(3);
    Calendar tomorrow = Calendar.getInstance();
    tomorrow.add(Calendar.DAY_OF_MONTH, 1);
    DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
    // The date is moved to tomorrow before both pickers are accepted.
    date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
    tap(date.getButton(BUTTON_POSITIVE));
    tap(((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE));
    tap(header.rightTv);
    // With these values, confirm shows the Please_ensure_you_set message and the form stays. The
    // next steps go back to a 5-minute interval and delay item 1, so the pod values checked at the
    // end come from those.
    assertTrue(showing(home.get().getString(R.string.Please_ensure_you_set)));
    tap(home.get().findViewById(R.id.logging_interval_ll));
    pick(5, 0);
    tap(home.get().findViewById(R.id.logging_delay_ll));
    shadowOf(alert()).clickOnItem(1);
    assertEquals("8.5 °C", text(home.get(), R.id.max_temp_tv));
    tap(header.rightTv);
    // A second of idle lets the scan list the one pod in range.
    idle(1);
    ListView list = home.get().findViewById(R.id.generic_lv);
    assertEquals(1, list.getAdapter().getCount());
    // Back from the pod list returns to the first form step rather than leaving the screen.
    home.get().onBackPressed();
    assertEquals(View.VISIBLE, home.get().findViewById(R.id.step_1_sv).getVisibility());
    tap(header.rightTv);
    idle(1);
    // The pod is read from the adapter before the tap so that its session id can be derived later
    // from START_LOGGING_TIME.
    Pod chosen = ((NearbyPodsAdapter) list.getAdapter()).getPod(0);
    tapRow(list, 0);
    // The header button turns to Confirm once the chosen pod is ready.
    until(() -> home.get().getString(R.string.Confirm).equals(header.rightTv.getText().toString()));
    // Pod time is Unix seconds minus FakePod.POD_EPOCH. DELAY_LOGGING is checked against this plus
    // 1200 s within 5 s, so delay item 1 means 20 minutes after confirming.
    int now = (int) (System.currentTimeMillis() / 1000 - FakePod.POD_EPOCH);
    tap(header.rightTv);
    idle(1); // written once: a second on, the activation is read
    assertTrue(showing(home.get().getString(R.string.Your_Pod_has_been_activated)));
    // The cloud session is keyed by the chosen pod's generateSessionId of its START_LOGGING_TIME,
    // and the test waits for the server to record it.
    until(() -> server.session(chosen.generateSessionId((int) pod.get(START_LOGGING_TIME))) != null);
    assertTrue(showing(home.get().getString(R.string.Your_Pod_has_been_activated)));
    assertEquals("Truck 7", pod.text(DEVICE_NAME));
    assertEquals(300, pod.get(LOG_PERIOD));
    assertEquals(50, pod.get(TEMPERATURE_LOG_TRIGGER));
    assertEquals(1800, pod.get(GRACE_PERIOD_ALERT_AFTER));
    assertEquals(200, pod.get(MINIMUM_TEMPERATURE_THRESHOLD__FOR_BOARD));
    assertEquals(850, pod.get(MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD));
    assertEquals(7000, pod.get(MAXIMUM_HUMIDITY_THRESHOLD));
    assertEquals(now + 1200, pod.get(DELAY_LOGGING), 5.0);
    assertEquals(1, pod.get(SHIPMENT_ACTIVE));
    JsonObject started = server.session(chosen.generateSessionId((int) pod.get(START_LOGGING_TIME)));
    assertEquals("Truck 7", started.get("name").getAsString());
    assertEquals(1, started.getAsJsonArray("events").get(0).getAsJsonObject().get("eventTypeID").getAsInt());
  }

  /**
   * A pod without SI7021_CALIBRATION_DATA makes one read fail. After the tap on its row, no
   * ProgressDialog may be left showing among all dialogs shown so far.
   */
  @Test
  public void startTabPutsTheReadingDialogAwayWhenAReadOfThePodFails() throws Exception {
    pod.set(SHIPMENT_ACTIVE, 0).set(ACTIVATION_TIME, 0).showButtonPressed(true).lack(SI7021_CALIBRATION_DATA);
    ActivityController<UserHomeActivity> home = home();
    tab(home.get(), 0);
    tap(home.get().findViewById(R.id.pod_name_ll));
    shadowOf(alert()).clickOnItem(0);
    ((EditText) home.get().findViewById(R.id.pod_name_et)).setText("Truck 6");
    tap(home.get().findViewById(R.id.logging_interval_ll));
    pick(5, 0);
    tap(home.get().getUserHeader().rightTv);
    idle(1);
    tapRow((ListView) home.get().findViewById(R.id.generic_lv), 0);
    idle(1);
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
    }
  }

  /**
   * The first launch, without Bluetooth LE, must end at a dialog whose positive button finishes
   * the activity. The second launch, with it, lists nothing until Bluetooth turns on.
   */
  @Test
  @Config(shadows = ShadowUserOnlyBluetooth.class)
  public void nearbyTabClosesOnAPhoneWithoutBluetoothAndScansOnceTheUserTurnsBluetoothOn() throws Exception {
    ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    packages.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
    ActivityController<UserHomeActivity> home = home();
    assertEquals(home.get().getString(R.string.Device_does_not_support_Bluetooth), alertText());
    press(BUTTON_POSITIVE);
    assertTrue(home.get().isFinishing());
    // The finished controller is taken through the rest of its lifecycle before the second launch.
    home.pause().stop().destroy();

    packages.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    UserHomeActivity again = home().get();
    idle(1);
    ListView list = again.findViewById(R.id.generic_lv);
    // No pod is listed yet, because Bluetooth has not been reported on.
    assertEquals(0, list.getAdapter().getCount());
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
    // Both the shadow adapter's state and an ACTION_STATE_CHANGED broadcast carry STATE_ON; a
    // second later the one pod in range is listed.
    again.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    idle(1);
    assertEquals(1, list.getAdapter().getCount());
  }

  /**
   * Stop flow: open the pod and check the downloaded summary, fail the sync with no network, then
   * retry online. Finally the session is shared by SMS and as a PDF.
   */
  @Test
  public void stopTabDownloadsShowsTheFormAndStopsAfterARetry() throws Exception {
    pod.showButtonPressed(true);
    ActivityController<UserHomeActivity> home = home();
    tab(home.get(), 1);
    idle(1);
    ListView list = home.get().findViewById(R.id.generic_lv);
    // The tracking id is taken before the tap; it keys the server session and ends the shared
    // link.
    String id = ((NearbyPodsAdapter) list.getAdapter()).getPod(0).trackingId;
    tapRow(list, 0);
    // The form is ready once it shows and the pod's STOP_LOGGING reads 0.
    until(() -> home.get().findViewById(R.id.step_1_sv).isShown() && pod.get(STOP_LOGGING) == 0);
    assertEquals("Pod 1", text(home.get(), R.id.pod_name_et));
    // Summary of the pod's log: 3 temperature readings, a minimum of 4.50°C and a humidity maximum
    // of 55.0.
    assertEquals("3", text(home.get(), R.id.temp_count_tv));
    assertEquals("4.50°C", text(home.get(), R.id.temp_min_tv));
    assertEquals("55.0", text(home.get(), R.id.humid_max_tv));

    ShadowConnectivityManager network = shadowOf(home.get().getSystemService(ConnectivityManager.class));
    // The online NetworkInfo is kept so it can be put back for the retry.
    NetworkInfo online = home.get().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
    network.setActiveNetworkInfo(null);
    HeaderBar header = home.get().getUserHeader();
    tap(header.rightTv);
    // With no active network, the positive button leads to Pod_has_synced_error. The second press,
    // after the network is restored, stops the pod.
    press(BUTTON_POSITIVE);
    until(() -> showing(home.get().getString(R.string.Pod_has_synced_error)));
    network.setActiveNetworkInfo(online);
    press(BUTTON_POSITIVE);
    until(() -> pod.get(SHIPMENT_ACTIVE) == 0);
    assertTrue(showing(home.get().getString(R.string.Pod_has_synced_and_stopped)));
    assertTrue(server.session(id).get("stopped").getAsBoolean());

    tap(header.rightTv);
    shadowOf(alert()).clickOnItem(0);
    // Item 0 starts a chooser, and the SMS body inside its EXTRA_INTENT ends with the cloud link
    // for this pod.
    Intent sms = shadowOf(home.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(sms.getStringExtra("sms_body").endsWith(AppConfig.cloudUrl + "#/pods/" + id));
    tap(header.rightTv);
    shadowOf(alert()).clickOnItem(1);
    // Item 1 shares a file that starts with the PDF header.
    assertTrue(sharedFile(home.get()).startsWith("%PDF"));
    // Back closes the form but not the activity.
    home.get().onBackPressed();
    assertFalse(home.get().findViewById(R.id.step_1_sv).isShown());
    assertFalse(home.get().isFinishing());
  }

  /**
   * Each of two pods must show its own hot warning. MAC, with a maximum of 500 (5.0 °C at the x100
   * scale), shows status_hot_ll. The second pod reads 4.5 °C under a maximum of 800 and does not.
   */
  @Test
  public void stopTabShowsEachPodsOwnWarnings() throws Exception {
    String[] macs = {MAC, "C0:FF:EE:00:00:02"};
    pod.set(MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD, 500).showButtonPressed(true);
    FakePod.inRange("Pod 2", macs[1], FakePod.TEMP_HUMIDITY, new float[] {4.5f, 55f})
        .set(MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD, 800).showButtonPressed(true);
    ActivityController<UserHomeActivity> home = home();
    tab(home.get(), 1);
    for (String mac : macs) {
      idle(1);
      ListView list = home.get().findViewById(R.id.generic_lv);
      // List order is not fixed, so the row is picked by comparing row 0's address with the wanted
      // MAC.
      tapRow(list, mac.equals(((NearbyPodsAdapter) list.getAdapter()).getPod(0).address) ? 0 : 1);
      until(() -> home.get().findViewById(R.id.step_1_sv).isShown());
      assertEquals(mac.equals(MAC), home.get().findViewById(R.id.status_hot_ll).isShown());
      home.get().onBackPressed();
    }
  }

  /**
   * The cloud fails on every try, and the extended error dialog's negative button then kills the
   * pod.
   */
  @Test
  public void stopTabOffersToKillThePodWhenTheCloudKeepsFailing() throws Exception {
    pod.showButtonPressed(true);
    ActivityController<UserHomeActivity> home = home();
    tab(home.get(), 1);
    idle(1);
    tapRow((ListView) home.get().findViewById(R.id.generic_lv), 0);
    until(() -> home.get().findViewById(R.id.step_1_sv).isShown() && pod.get(STOP_LOGGING) == 0);
    // Port 1 on the loopback address makes every cloud call in the rest of this test fail.
    AppConfig.apiUrl = "http://127.0.0.1:1/";
    tap(home.get().getUserHeader().rightTv);
    press(BUTTON_POSITIVE);
    // Three Retry dialogs are answered: after the first press and the next two retries. The fourth
    // failure brings Extended_Server_Error_Message.
    for (int attempt = 0; attempt < 3; attempt++) {
      until(() -> alert().isShowing() && alert().getButton(BUTTON_POSITIVE).getText().equals(home.get().getString(R.string.Retry)));
      press(BUTTON_POSITIVE);
    }
    assertEquals(home.get().getString(R.string.Extended_Server_Error_Message), alertText());
    // The negative button kills the pod, which shows as SHIPMENT_ACTIVE dropping to 0.
    press(BUTTON_NEGATIVE);
    until(() -> pod.get(SHIPMENT_ACTIVE) == 0);
    assertTrue(showing(home.get().getString(R.string.Pod_Killed_Message)));
  }

  /**
   * The cloud tab loads the login URL with the stored access token. There, back goes through the
   * WebView history, while on tab 2 it finishes the activity.
   */
  @Test
  public void cloudTabShowsThePageWithTheTokenAndBackIsHandledPerTab() throws Exception {
    ActivityController<UserHomeActivity> home = home();
    tab(home.get(), 3);
    WebView web = home.get().findViewById(R.id.content_wv);
    String token = PreferenceManager.getDefaultSharedPreferences(home.get()).getString("accessToken", null);
    assertEquals(AppConfig.loginUrl + "?authtoken=" + token, shadowOf(web).getLastLoadedUrl());
    // History entries are pushed by hand so the WebView has a page to go back to.
    shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
    // A link to a pod page is passed through the WebView client as if the page had followed it.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url() + "#/pods/1");
    shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
    home.get().onBackPressed();
    // Back on this tab made one goBack call instead of finishing.
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(home.get().isFinishing());
    tab(home.get(), 2);
    home.get().onBackPressed();
    assertTrue(home.get().isFinishing());
  }

  /**
   * Changes to alerts, units, zone and auto-sync are saved while no phone is set. After the
   * account refresh brings a phone number, saving refuses it.
   */
  @Test
  public void settingsTabSavesAlertsUnitsZoneAndAutoSyncWithNoPhoneAndRefusesABadPhoneAfterTheRefresh() throws Exception {
    ActivityController<UserHomeActivity> home = home();
    tab(home.get(), 4);
    HeaderBar header = home.get().getUserHeader();
    assertEquals("ana@localhost", text(home.get(), R.id.email_et));
    assertEquals("", text(home.get(), R.id.mobile_et));
    // The mobile field is disabled and the save button hidden until something changes.
    assertFalse(home.get().findViewById(R.id.mobile_et).isEnabled());
    assertFalse(header.rightTv.isShown());
    tap(home.get().findViewById(R.id.email_switch));
    assertTrue(header.rightTv.isShown());
    // Once a change is pending, the click blocker shows as well.
    assertTrue(home.get().getClickBlocker().isShown());
    ((Spinner) home.get().findViewById(R.id.unit_spinner)).setSelection(1);
    Spinner zones = home.get().findViewById(R.id.timezone_spinner);
    zones.setSelection(((ArrayAdapter<String>) zones.getAdapter()).getPosition("Europe/Berlin"));
    tap(home.get().findViewById(R.id.auto_sync_switch));
    idle(1);
    tap(header.rightTv);
    until(() -> showing(home.get().getString(R.string.Settings_Saved)));
    assertTrue(server.account("ana").get("alertToEmail").getAsBoolean());
    assertEquals("F", server.account("ana").get("temperatureFormat").getAsString());
    assertEquals("Europe/Berlin", server.account("ana").get("timeZone").getAsString());
    assertFalse(header.rightTv.isShown());
    // Read with a default of true, so false means the switch was saved off; the later check uses a
    // default of false the same way.
    assertFalse(PreferenceManager.getDefaultSharedPreferences(home.get()).getBoolean("autoSyncToggleKey", true));
    tap(home.get().findViewById(R.id.auto_sync_switch));
    assertTrue(header.rightTv.isShown());
    tap(header.rightTv);
    assertTrue(PreferenceManager.getDefaultSharedPreferences(home.get()).getBoolean("autoSyncToggleKey", false));

    // The server account gains a phone and a new zone; two hours of idle let the app's refresh
    // pick up the phone.
    server.account("ana").addProperty("mobileNumber", "12345");
    server.account("ana").addProperty("timeZone", "Asia/Kolkata");
    idle(2 * 3600);
    until(() -> "12345".equals(new Login(home.get()).mobileNumber));
    // The screen is rebuilt so the form reads the refreshed login.
    home.pause().stop();
    UserHomeActivity again = home().get();
    tab(again, 4);
    assertEquals("12345", text(again, R.id.mobile_et));
    assertFalse(again.getUserHeader().rightTv.isShown());
    tap(again.findViewById(R.id.email_switch));
    tap(again.getUserHeader().rightTv);
    // Saving now shows Invalid_phone_number for "12345", and the server's alertToEmail keeps its
    // earlier true.
    assertTrue(showing(again.getString(R.string.Invalid_phone_number)));
    assertTrue(server.account("ana").get("alertToEmail").getAsBoolean());
  }

  /**
   * Without Bluetooth LE the not-supported message shows, and the screen can still be paused and
   * stopped without an answer.
   */
  @Test
  public void aPhoneWithoutBluetoothLeIsToldSoAndTheScreenCanBeLeft() {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
    ActivityController<UserHomeActivity> home = home();
    assertTrue(showing(home.get().getString(R.string.Device_does_not_support_Bluetooth)));
    home.pause().stop();
  }

  /**
   * Logout finishes the screen into LoginActivity. The guest's screen hides the tabs and answers a
   * row tap with the guest dialog, and back logs out.
   */
  @Test
  public void afterLogoutAGuestSeesTheGuestBarAndBackLogsOut() throws Exception {
    ActivityController<UserHomeActivity> home = home();
    tab(home.get(), 4);
    tap(home.get().findViewById(R.id.logout_btn));
    assertTrue(home.get().isFinishing());
    ActivityController<LoginActivity> login = follow(home, LoginActivity.class);
    tap(login.get().findViewById(R.id.guest_btn));
    shadowOf(login.get()).getNextStartedActivity();
    ActivityController<UserHomeActivity> guest = home();
    assertFalse(guest.get().findViewById(android.R.id.tabs).isShown());
    assertTrue(guest.get().findViewById(R.id.guest_tab).isShown());
    idle(1);
    tapRow((ListView) guest.get().findViewById(R.id.generic_lv), 0);
    assertEquals(guest.get().getString(R.string.Guest_dialog_descr), alertText());
    guest.get().onBackPressed();
    follow(guest, LoginActivity.class);
    // Read with a default of true, so false means isGuest was written false.
    assertFalse(PreferenceManager.getDefaultSharedPreferences(guest.get()).getBoolean("isGuest", true));
  }
}
