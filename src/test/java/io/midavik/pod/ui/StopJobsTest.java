/*
 * Drives the Stop tab against FakePod devices and the test cloud: log in, switch to the Stop
 * screen, pick a pod from its list and work through the stop form. openTheForm sets the fields
 * pod, stop and trackingId, so tests that use them must call it first. The tests check the form's
 * figures, what the pod has written to it, what the cloud session records and the share intents.
 * One test covers a path where the cloud keeps failing until the pod is killed locally, with the
 * sync completing afterwards.
 */
package io.midavik.pod.ui;

import static io.midavik.pod.bluetooth.command.GattUuids.CharacteristicId.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.AppConfig;
import io.midavik.pod.host.pod.FakePod;
import io.midavik.pod.ui.HomeTabsUIStructure.StopPodActivity;
import io.midavik.pod.ui.bluetooth.NearbyPodsAdapter;

import org.junit.Test;

public class StopJobsTest extends ScreenTestBase {
  private FakePod pod;
  private StopPodActivity stop;
  private String trackingId;

  /** Logs in, opens the Stop tab with an active pod of the given designator whose button is held, taps it and waits for the form. */
  private void openTheForm(int designator) throws Exception {
    // The three temperature/humidity pairs give the form known figures: three points, a highest
    // temperature of 5.5 and a lowest humidity of 53.
    pod = FakePod.inRange("Pod 1", MAC, designator,
        new float[] {4.5f, 55f}, new float[] {5.25f, 54.5f}, new float[] {5.5f, 53f}).showButtonPressed(true);
    Activity nearby = loggedIn();
    tap(nearby.findViewById(R.id.stop_pod_tab));
    stop = next(nearby);
    idle(2);
    ListView list = stop.findViewById(R.id.generic_lv);
    // Exactly one pod must be listed, so row 0 is the pod built above, and its trackingId is the
    // key for the cloud session checks later.
    assertEquals(1, list.getCount());
    trackingId = ((NearbyPodsAdapter) list.getAdapter()).getPod(0).trackingId;
    tapRow(list, 0);
    idle(2);
  }

  @Test
  public void downloadsTheLogsStopsThePodAndSharesItsReports() throws Exception {
    openTheForm(FakePod.TEMP_HUMIDITY);
    assertEquals(View.VISIBLE, stop.findViewById(R.id.step_1_sv).getVisibility());
    assertEquals("Pod 1", text(stop, R.id.pod_name_et));
    // Three readings went in, so the count is 3; the highest temperature and the lowest humidity
    // both come from the third reading, 5.5 and 53.
    assertEquals("3", text(stop, R.id.temp_count_tv));
    assertTrue(text(stop, R.id.temp_max_tv).startsWith("5.50"));
    assertEquals("53.0", text(stop, R.id.humid_min_tv));
    // STOP_LOGGING already reads 0 once the form is up, before any stop is confirmed.
    assertEquals(0, pod.get(STOP_LOGGING));
    // right_tv starts the stop and the positive dialog button confirms it; after that the app
    // syncs and the pod's SHIPMENT_ACTIVE drops to 0.
    tap(stop, R.id.right_tv);
    press(DialogInterface.BUTTON_POSITIVE);
    String stopped = stop.getString(R.string.Pod_has_synced_and_stopped);
    assertEquals(stopped, awaitAlert(stopped));
    assertEquals(0, pod.get(SHIPMENT_ACTIVE));
    assertTrue(server.session(trackingId).get("stopped").getAsBoolean());
    // All three readings reach the cloud under the first sensor.
    assertEquals(3, server.session(trackingId).getAsJsonArray("sensors").get(0).getAsJsonObject()
        .getAsJsonArray("sensorData").size());

    // Option 0 is the text message, which is checked by its body rather than by a MIME type, so
    // its entry stays null; options 1 and 2 are the PDF and CSV reports.
    String[] types = {null, "application/pdf", "text/csv"};
    for (int option = 0; option < 3; option++) {
      tap(stop, R.id.right_tv);
      shadowOf(alert()).clickOnItem(option);
      // Sharing can wait on a download, so the loop polls until an activity start is queued before
      // taking it.
      until(() -> shadowOf(stop).peekNextStartedActivity() != null);
      Intent chooser = shadowOf(stop).getNextStartedActivity();
      // The started intent is a chooser, and the share intent itself travels in its EXTRA_INTENT.
      Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      if (option == 0) {
        assertTrue(shared.getStringExtra("sms_body").endsWith(AppConfig.cloudUrl + "#/pods/" + trackingId));
      } else {
        assertEquals(types[option], shared.getType());
      }
    }
  }

  @Test
  public void eachPodsFormShowsOnlyItsOwnWarnings() throws Exception {
    String[] macs = {MAC, "C0:FF:EE:00:00:02"};
    // Pod 1's maximum threshold of 500 reads as 5.00°C, since the pod screen shows 200 and 800 as
    // 2.0°C and 8.0°C, so its 5.5 reading is over the limit; Pod 2's limit of 800 is above its 4.5
    // reading.
    FakePod.inRange("Pod 1", macs[0], FakePod.TEMP_HUMIDITY, new float[] {5.5f, 53f})
        .set(MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD, 500).showButtonPressed(true);
    FakePod.inRange("Pod 2", macs[1], FakePod.TEMP_HUMIDITY, new float[] {4.5f, 55f})
        .set(MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD, 800).showButtonPressed(true);
    Activity nearby = loggedIn();
    tap(nearby.findViewById(R.id.stop_pod_tab));
    stop = next(nearby);
    for (String mac : macs) {
      idle(2);
      ListView list = stop.findViewById(R.id.generic_lv);
      NearbyPodsAdapter pods = (NearbyPodsAdapter) list.getAdapter();
      // The list order is not fixed, so the row is chosen by comparing row 0's address with the
      // pod being visited.
      tapRow(list, mac.equals(pods.getPod(0).address) ? 0 : 1);
      idle(2);
      // Only Pod 1 shows the hot warning; because Pod 2 is visited second, this proves Pod 1's
      // warning does not carry over to another pod's form.
      assertEquals(mac.equals(MAC) ? View.VISIBLE : View.GONE, stop.findViewById(R.id.status_hot_ll).getVisibility());
      // Back returns to the list for the next pod.
      stop.onBackPressed();
    }
  }

  @Test
  public void afterRepeatedServerErrorsATemperatureOnlyPodCanBeKilledAndIsThenSynced() throws Exception {
    openTheForm(FakePod.TEMP_ONLY);
    String cloud = AppConfig.apiUrl;
    // Appending down/ to apiUrl makes the cloud calls fail with the Not found alerts below, while
    // the pod link keeps working.
    AppConfig.apiUrl = cloud + "down/";
    // The counter is static and survives across screens, so it is zeroed here; three confirmed Not
    // found alerts are then followed by the extended server error message.
    BaseMidavikFragment.failedRequestCount = 0;
    tap(stop, R.id.right_tv);
    press(DialogInterface.BUTTON_POSITIVE);
    for (int retry = 0; retry < 3; retry++) {
      assertEquals("Not found", awaitAlert("Not found"));
      press(DialogInterface.BUTTON_POSITIVE);
    }
    assertEquals(stop.getString(R.string.Extended_Server_Error_Message), alertText());
    // The cloud address is restored before the negative button is pressed, so the sync that
    // follows the local kill can reach it.
    AppConfig.apiUrl = cloud;
    synchronized (server) { // the cloud answers after the pod, as it does on a phone
      // Inside the block, the pod's shipment is already inactive and the killed message is
      // showing; the stopped alert is awaited only after the lock is released.
      press(DialogInterface.BUTTON_NEGATIVE);
      idle(1);
      assertEquals(0, pod.get(SHIPMENT_ACTIVE));
      assertEquals(stop.getString(R.string.Pod_Killed_Message), alertText());
    }
    String stopped = stop.getString(R.string.Pod_has_synced_and_stopped);
    assertEquals(stopped, awaitAlert(stopped));
    assertTrue(server.session(trackingId).get("stopped").getAsBoolean());
  }
}
