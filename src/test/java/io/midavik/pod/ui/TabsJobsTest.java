/*
 * Checks the signed-in home tabs. The bottom bar opens each screen and disables that screen's own
 * item, and a phone without Bluetooth LE is warned on the Stop tab. The cloud tab loads its page
 * with the saved token, and the user settings screen shows, guards, saves and reverts account
 * edits against the test cloud. Account fields are set on server.account("ana") before loggedIn,
 * so the settings screen starts from them. Results are read back from both the cloud account and
 * local storage.
 */
package io.midavik.pod.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.AppConfig;
import io.midavik.pod.model.Login;
import io.midavik.pod.ui.HomeTabsUIStructure.NearbyPodsActivity;
import io.midavik.pod.ui.HomeTabsUIStructure.PodCloudActivity;
import io.midavik.pod.ui.HomeTabsUIStructure.StopPodActivity;
import io.midavik.pod.ui.HomeTabsUIStructure.UserSettingsActivity;
import io.midavik.pod.ui.HomeTabsUIStructure.NewStartFlowStructure.StartPodConfigureActivity;
import io.midavik.pod.util.TimeZoneCache;

import org.junit.Test;

public class TabsJobsTest extends ScreenTestBase {

  @Test
  public void eachBottomItemOpensItsScreen() throws Exception {
    Activity screen = loggedIn();
    // items and screens are matched by index; the last item returns to the Nearby screen the loop
    // started from.
    int[] items = {R.id.start_pod_tab, R.id.stop_pod_tab, R.id.pod_cloud_tab, R.id.settings_tab, R.id.nearby_pods_tab};
    Class<?>[] screens = {StartPodConfigureActivity.class, StopPodActivity.class, PodCloudActivity.class,
        UserSettingsActivity.class, NearbyPodsActivity.class};
    for (int i = 0; i < items.length; i++) {
      tap(screen.findViewById(R.id.bottom_navigation).findViewById(items[i]));
      screen = next(screen);
      assertEquals(screens[i], screen.getClass());
      // On each screen, the item that leads to that screen is disabled in its own bar.
      assertFalse(((android.support.design.widget.BottomNavigationView) screen.findViewById(R.id.bottom_navigation))
          .getMenu().findItem(items[i]).isEnabled());
    }
  }

  @Test
  public void aPhoneWithoutBluetoothLeIsToldSoAndTheTabsStillChange() throws Exception {
    NearbyPodsActivity nearby = loggedIn();
    // The feature is switched off after login, so only the Stop tab sees it missing, and the
    // Nearby tab can still be reached afterwards.
    shadowOf(nearby.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
    Activity stop = next(tap(nearby, R.id.stop_pod_tab));
    assertEquals(stop.getString(R.string.Device_does_not_support_Bluetooth), alertText());
    assertTrue(next(tap(stop, R.id.nearby_pods_tab)) instanceof NearbyPodsActivity);
  }

  @Test
  public void podCloudLoadsTheCloudWithTheSavedToken() throws Exception {
    NearbyPodsActivity nearby = loggedIn();
    tap(nearby.findViewById(R.id.pod_cloud_tab));
    Activity cloud = next(nearby);
    // The loaded URL must be loginUrl with the token saved at login appended as authtoken.
    String token = PreferenceManager.getDefaultSharedPreferences(cloud).getString("accessToken", null);
    assertEquals(AppConfig.loginUrl + "?authtoken=" + token,
        shadowOf((WebView) cloud.findViewById(R.id.content_wv)).getLastLoadedUrl());
  }

  @Test
  public void userSettingsShowTheAccountSaveToTheCloudGuardEditsAndLogOut() throws Exception {
    // The account's zone is set before login, so the settings screen has a saved zone to show.
    server.account("ana").addProperty("timeZone", "Asia/Tokyo");
    NearbyPodsActivity nearby = loggedIn();
    tap(nearby.findViewById(R.id.settings_tab));
    Activity settings = next(nearby);
    // The zone list arrives asynchronously; waiting for the cache keeps the checks below from
    // racing it.
    until(() -> TimeZoneCache.getSavedTimezones(settings) != null);
    assertEquals("ana", text(settings, R.id.username_et));
    assertEquals("ana@localhost", text(settings, R.id.email_et));
    // right_tv is the save action, and it stays hidden until a setting changes.
    assertEquals(View.GONE, settings.findViewById(R.id.right_tv).getVisibility());
    Switch autoSync = settings.findViewById(R.id.auto_sync_switch);
    boolean autoSyncOn = autoSync.isChecked();
    tap(autoSync);
    assertEquals(View.VISIBLE, settings.findViewById(R.id.right_tv).getVisibility());
    // Leaving with an unsaved change raises a prompt instead of switching screens.
    tap(settings.findViewById(R.id.stop_pod_tab));
    assertEquals(settings.getString(R.string.If_you_leave_this_screen), alertText());
    assertNull(shadowOf(settings).getNextStartedActivity());
    // Confirming the prompt discards the change, so the switch returns to its first state.
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(autoSyncOn, autoSync.isChecked());
    // the first visit lists the phone's zones, though the cloud's list has arrived since
    Spinner zones = settings.findViewById(R.id.timezone_spinner);
    // The zone is picked by name, because the test does not know the order of the zone list.
    zones.setSelection(((ArrayAdapter<String>) zones.getAdapter()).getPosition("America/Halifax"));
    // email_switch turns on email alerts; after the save, both the cloud account and the local
    // Login must show it.
    tap(settings, R.id.email_switch);
    tap(settings, R.id.right_tv);
    String saved = settings.getString(R.string.Settings_Saved);
    assertEquals(saved, awaitAlert(saved));
    assertTrue(server.account("ana").get("alertToEmail").getAsBoolean());
    assertEquals("America/Halifax", server.account("ana").get("timeZone").getAsString());
    assertTrue(new Login(settings).alertToEmail);
    press(DialogInterface.BUTTON_POSITIVE);
    // With everything saved, leaving starts the Stop screen without a prompt.
    tap(settings.findViewById(R.id.stop_pod_tab));
    Activity stop = next(settings);
    assertTrue(stop instanceof StopPodActivity);
    Activity again = next(tap(stop, R.id.settings_tab));
    // A fresh visit opens with no pending change, so save is hidden again.
    assertEquals(View.GONE, again.findViewById(R.id.right_tv).getVisibility());
    // the cloud's zone list, which the first visit fetched
    assertEquals(again.getString(R.string.System_Default),
        ((Spinner) again.findViewById(R.id.timezone_spinner)).getItemAtPosition(0));
    tap(again, R.id.logout_btn);
    assertTrue(next(again) instanceof LoginActivity);
    // Logging out clears the stored Login, whose id then reads 0.
    assertEquals(0, new Login(again).id);
  }

  @Test
  public void settingsOpenUnchangedInAHalfHourZoneAndAnAutoSyncChangeCanBeTakenBack() throws Exception {
    // Asia/Kolkata sits on a half-hour offset, and the screen must still open with no change
    // pending.
    server.account("ana").addProperty("timeZone", "Asia/Kolkata");
    Activity settings = next(tap(loggedIn(), R.id.settings_tab));
    assertEquals(View.GONE, settings.findViewById(R.id.right_tv).getVisibility());
    Switch autoSync = settings.findViewById(R.id.auto_sync_switch);
    boolean before = autoSync.isChecked();
    tap(autoSync);
    // The test saves the toggle, dismisses the confirmation and then toggles back; returning to
    // the first value is itself a change from what was saved, so save shows again.
    tap(settings, R.id.right_tv);
    press(DialogInterface.BUTTON_POSITIVE);
    tap(autoSync);
    assertEquals(View.VISIBLE, settings.findViewById(R.id.right_tv).getVisibility());
    tap(settings, R.id.right_tv);
    // The default is the opposite of the expected value, so a missing preference fails the check.
    assertEquals(before, PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("autoSyncToggleKey", !before));
  }

  @Test
  public void aSavedPhoneNumberOfWrongLengthBlocksSaving() throws Exception {
    // Five digits is the wrong length, so changing any setting and saving reports the invalid
    // number.
    server.account("ana").addProperty("mobileNumber", "12345");
    NearbyPodsActivity nearby = loggedIn();
    tap(nearby.findViewById(R.id.settings_tab));
    Activity settings = next(nearby);
    tap(settings, R.id.email_switch);
    tap(settings, R.id.right_tv);
    assertEquals(settings.getString(R.string.Invalid_phone_number), alertText());
    // The save is blocked, so the cloud account keeps alertToEmail false.
    assertFalse(server.account("ana").get("alertToEmail").getAsBoolean());
  }
}
