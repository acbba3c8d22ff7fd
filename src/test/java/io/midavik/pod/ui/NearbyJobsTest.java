/*
 * Tests the Nearby tab for a logged-in user. It covers listing a pod and tapping it open when its
 * OWNER_ID allows, refreshing the list, and the ten-minute sync that reports sightings to the
 * cloud. It also covers the access-code dialog shown for a listed owner and the refusal for
 * another. tapPodOwnedBy sets up most tests; list() and row() read what the screen shows.
 */
package io.midavik.pod.ui;

import static io.midavik.pod.bluetooth.command.GattUuids.CharacteristicId.OWNER_ID;
import static io.midavik.pod.bluetooth.command.GattUuids.CharacteristicId.STOP_LOGGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.coldtrak.flashlink.ble.R;
import com.google.gson.JsonObject;

import io.midavik.pod.host.pod.FakePod;
import io.midavik.pod.model.Pod;
import io.midavik.pod.ui.HomeTabsUIStructure.NearbyPodsActivity;
import io.midavik.pod.ui.bluetooth.NearbyPodsAdapter;
import io.midavik.pod.ui.bluetooth.PodHomeActivity;

import java.nio.ByteBuffer;

import org.junit.Test;

public class NearbyJobsTest extends ScreenTestBase {
  private NearbyPodsActivity nearby;
  private FakePod pod;

  private ListView list() {
    return nearby.findViewById(R.id.generic_lv);
  }

  /**
   * Builds row 0 afresh from the adapter, with no view to reuse, and reads one child's text; only
   * the first row is reachable.
   */
  private String row(int id) {
    return ((TextView) list().getAdapter().getView(0, null, list()).findViewById(id)).getText().toString();
  }

  /** Logs in, puts a pod with the given OWNER_ID lists (app variants, then device types) in range, taps it. */
  private void tapPodOwnedBy(int... owners) throws Exception {
    nearby = loggedIn();
    // Twenty bytes hold ten shorts, written big-endian by ByteBuffer's default. For example, (3,
    // 0, 4, 8, 9, 10) gives 00 03 00 00 00 04 00 08 00 09 00 0A, followed by eight zero bytes.
    ByteBuffer ids = ByteBuffer.allocate(20);
    for (int id : owners) {
      ids.putShort((short) id);
    }
    pod = FakePod.inRange("Pod 1", MAC, FakePod.TEMP_HUMIDITY, new float[] {4.5f, 55f}, new float[] {5.5f, 53f})
        .set(OWNER_ID, ids.array());
    // Two seconds let the scan list the pod before the tap; one more lets the tap's connection and
    // checks finish.
    idle(2);
    tapRow(list(), 0);
    idle(1);
  }

  @Test
  public void listsPodsRefreshesReportsThemAndOpensAnAllowedOne() throws Exception {
    // No owners means all twenty bytes are zero, and the pod is expected to open.
    tapPodOwnedBy();
    Intent home = shadowOf(nearby).getNextStartedActivity();
    assertEquals(PodHomeActivity.class.getName(), home.getComponent().getClassName());
    assertEquals(MAC, ((Pod) home.getParcelableExtra("pod")).address);
    // After opening, the pod is expected to hold 1 in STOP_LOGGING.
    assertEquals(1, pod.get(STOP_LOGGING));
    assertEquals("Pod 1", row(R.id.title_tv));
    assertTrue(row(R.id.temperature_tv).contains("5.5"));
    assertTrue(row(R.id.humidity_tv).contains("53"));
    assertTrue(row(R.id.activity_tv).startsWith(nearby.getString(R.string.Active)));
    tap(nearby, R.id.refresh_button);
    // Refresh empties the list at once, and the next scan lists the pod again within two seconds.
    assertEquals(0, list().getCount());
    idle(2);
    assertEquals(1, list().getCount());
    String trackingId = ((Pod) home.getParcelableExtra("pod")).trackingId;
    // Six hundred seconds reach the ten-minute sync that sends the session to the server.
    idle(600);
    until(() -> server.session(trackingId) != null);
    assertEquals(2, server.session(trackingId).getAsJsonArray("events").get(0).getAsJsonObject().get("eventTypeID").getAsInt());
  }

  @Test
  public void aListedPodHeardAgainAfterAnotherPodIsFoundIsReportedAtTheNextSync() throws Exception {
    nearby = loggedIn();
    pod = FakePod.inRange("Pod 3", "C0:FF:EE:00:00:03", FakePod.TEMP_HUMIDITY, new float[] {4.5f, 55f});
    idle(2);
    String trackingId = ((NearbyPodsAdapter) list().getAdapter()).getPod(0).trackingId;
    // 590 plus the 10 below makes 600 seconds, so the pod leaves range just before the first sync.
    idle(590);
    pod.outOfRange();
    idle(10); // the sync at ten minutes reports Pod 3 and empties the list of pods seen
    FakePod.inRange("Pod 4", "C0:FF:EE:00:00:04", FakePod.TEMP_HUMIDITY, new float[] {5f, 50f});
    idle(1);
    // Pod 3 is heard again after Pod 4 has been found, and the second sync is expected to add a
    // second event to the same session.
    pod.inRange();
    idle(600);
    until(() -> server.session(trackingId).getAsJsonArray("events").size() == 2);
    assertEquals(2, server.session(trackingId).getAsJsonArray("events").size());
  }

  @Test
  public void ownerCheckAsksAListedAppForACodeAndRefusesOtherApps() throws Exception {
    // The owner check is expected to offer the access-code dialog, and the request below to carry
    // ownerID 4, the third value.
    tapPodOwnedBy(3, 0, 4, 8, 9, 10);
    AccessCodeDialog codeDialog = (AccessCodeDialog) dialog();
    ((EditText) codeDialog.findViewById(R.id.access_code_input_ET)).setText("ZZZZZZZZ");
    tap(codeDialog.findViewById(R.id.enter_access_code_btn));
    assertEquals(nearby.getString(R.string.user_entered_invalid_acc_code), alertText());
    // Counted first, so the new request is found by index once it arrives.
    int requests = server.accessRequests().size();
    tap(codeDialog.findViewById(R.id.request_access_code_btn));
    press(DialogInterface.BUTTON_POSITIVE);
    until(() -> server.accessRequests().size() > requests);
    JsonObject request = server.accessRequests().get(requests);
    // The MAC is expected as the number its twelve hex digits spell, without colons.
    assertEquals(Long.parseLong(MAC.replace(":", ""), 16), request.get("macAddress").getAsLong());
    assertEquals("ana", request.get("username").getAsString());
    assertEquals(4, request.get("ownerID").getAsInt());

    String sent = nearby.getString(R.string.access_code_request_sent);
    until(() -> sent.equals(String.valueOf(shadowOf(alert()).getTitle())));
    // The server is shared across tests, so finally restores normal replies even when an assertion
    // fails.
    server.emptyAccessReplies = true;
    try {
      idle(2);
      tapRow(list(), 0);
      idle(1);
      tap(dialog().findViewById(R.id.request_access_code_btn));
      press(DialogInterface.BUTTON_POSITIVE);
      String notSent = nearby.getString(R.string.access_code_request_not_sent);
      until(() -> notSent.equals(String.valueOf(shadowOf(alert()).getTitle())));
      assertEquals(notSent, String.valueOf(shadowOf(alert()).getTitle()));
    } finally {
      server.emptyAccessReplies = false;
    }

    // Logs in afresh with an owner list the app is expected to refuse outright.
    tapPodOwnedBy(1, 2, 0, 0, 0, 0);
    assertEquals(nearby.getString(R.string.invalid_distributor_id), alertText());
  }
}
