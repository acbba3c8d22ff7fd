/*
 * Drives the pod's screen as a user reaches it from the Nearby tab. The app connects to the base
 * class's FakePod, downloads its temperature and humidity logs, syncs them with the phone's
 * location to the test cloud, and shows status, live readings, graphs and settings. Most tests
 * start from syncedPodHome, which waits for the last-sync time and for the pod's STOP_LOGGING
 * write, and then act on the header, tabs or dialogs. Edge cases cover a pod not yet logging, a
 * stalled log download, an empty log, the restart-limit banner, the keep-alive countdown and a
 * failed share.
 */
package io.midavik.pod.ui.bluetooth;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static io.midavik.pod.bluetooth.command.GattUuids.CharacteristicId.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.coldtrak.flashlink.ble.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.midavik.pod.AppConfig;
import io.midavik.pod.bluetooth.command.CommandExecutor;
import io.midavik.pod.host.pod.FakePod;
import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;
import io.midavik.pod.model.User;
import io.midavik.pod.ui.FullGraphActivity;
import io.midavik.pod.ui.toolbar.ProgressHeader;
import io.midavik.pod.util.DateUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/** PodHomeActivity and its tabs, opened from the Nearby tab, and the full graph. */
public class PodHomeJobsTest extends PodScreenTestBase {

  @Test
  public void nearbyListsReportsAndOpensThePodWhichSyncsBothLogsAndWhereItIs() throws Exception {
    // Thresholds are stored in hundredths of a degree: 200 and 800 appear below as 2.0°C and
    // 8.0°C.
    pod.set(MINIMUM_TEMPERATURE_THRESHOLD__FOR_BOARD, 200).set(MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD, 800);
    // Both location providers are on; the network has a fix and GPS none yet.
    Location fix = new Location(LocationManager.NETWORK_PROVIDER);
    fix.setLatitude(52.5);
    fix.setLongitude(13.25);
    // The sync's latitude must match this network fix, since GPS has no fix.
    ShadowLocationManager locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    ActivityController<UserHomeActivity> home = home();
    idle(1);
    ListView list = home.get().findViewById(R.id.generic_lv);
    assertEquals(1, list.getAdapter().getCount());
    // Refresh empties the list at once, and after one second of looper time the scan lists the pod
    // again.
    tap(home.get().getUserHeader().refreshButton);
    assertEquals(0, list.getAdapter().getCount());
    idle(1);
    assertEquals(1, list.getAdapter().getCount());
    PodHomeActivity podHome = openPodHome(home).get();
    Pod seen = podOf(podHome);
    // The sync counts as done when the last-sync time is set and the pod's STOP_LOGGING reads 0.
    until(() -> User.getLastSync(podHome, seen) > 0 && pod.get(STOP_LOGGING) == 0);
    // getValues(true) holds the temperatures and getValues(false) the humidities, both in reading
    // order.
    assertEquals(Arrays.asList(4.5f, 5.25f, 5.5f), PodData.getInstance().getValues(true));
    assertEquals(Arrays.asList(55f, 54.5f, 53f), PodData.getInstance().getValues(false));
    JsonArray events = server.session(seen.trackingId).getAsJsonArray("events");
    // The session's first and last events are checked by type id; the last one carries the
    // location and each sensor's data, with sensor 1 being humidity.
    assertEquals(2, events.get(0).getAsJsonObject().get("eventTypeID").getAsInt());
    JsonObject sync = events.get(events.size() - 1).getAsJsonObject();
    assertEquals(6, sync.get("eventTypeID").getAsInt());
    assertEquals(52.5, sync.get("latitude").getAsDouble(), 0);
    assertEquals("[55,54.5,53]", sync.getAsJsonArray("sensors").get(1).getAsJsonObject().get("sensorData").toString());
    assertEquals("Pod 1", text(podHome, R.id.pod_name_tv));
    assertEquals(podHome.getString(R.string.POD_RH), text(podHome, R.id.pod_type_label_tv));
    assertEquals(MAC, text(podHome, R.id.pod_mac_address_tv));
    assertEquals(DateUtils.formatUtc(User.getLastSync(podHome, seen)), text(podHome, R.id.last_synced_datetime_tv));
    ViewGroup rows = podHome.findViewById(R.id.status_ll);
    assertEquals(1, rows.getChildCount());
    // The readings run from 4.5 to 5.5, inside 2.0 to 8.0, so the single status row reports that
    // the temperature stayed in range.
    assertTrue(text(rows.getChildAt(0), R.id.desc_tv).startsWith("Temperature remained between 2.0°C and 8.0°C"));
    // A new live measurement shows up after two seconds, formatted to two decimals.
    pod.measure(7.25f, 48.5f);
    idle(2);
    assertEquals("7.25°C", text(podHome, R.id.temperature_tv));
    assertEquals("48.50%RH", text(podHome, R.id.humidity_tv));
  }

  @Test
  public void nearbyReportsAListedPodAgainAtTheNextSync() throws Exception {
    // Pod 1 leaves range and Pod 5 takes its place, so row 0 is Pod 5.
    pod.outOfRange();
    FakePod.inRange("Pod 5", "C0:FF:EE:00:00:05", FakePod.TEMP_HUMIDITY, new float[] {4.5f, 55f});
    ActivityController<UserHomeActivity> home = home();
    idle(1);
    String trackingId = ((NearbyPodsAdapter) ((ListView) home.get().findViewById(R.id.generic_lv)).getAdapter()).getPod(0).trackingId;
    // 1200 seconds of looper time pass before the test waits for a second event in the cloud
    // session.
    idle(1200);
    until(() -> server.session(trackingId) != null && server.session(trackingId).getAsJsonArray("events").size() == 2);
  }

  @Test
  public void aPodNotStartedYetSyncsWhatItHoldsAtOnce() throws Exception {
    // Pod time counts seconds from FakePod.POD_EPOCH; the start is set one hour (3600 s) ahead of
    // now.
    int now = (int) (System.currentTimeMillis() / 1000 - FakePod.POD_EPOCH);
    pod.set(START_LOGGING_TIME, now + 3600);
    ActivityController<UserHomeActivity> home = home();
    idle(1);
    PodHomeActivity podHome = openPodHome(home).get();
    until(() -> User.getLastSync(podHome, podOf(podHome)) > 0);
    JsonArray events = server.session(podOf(podHome).trackingId).getAsJsonArray("events");
    JsonObject sync = events.get(events.size() - 1).getAsJsonObject();
    assertEquals(6, sync.get("eventTypeID").getAsInt());
    // The sync still goes out at once, marked with logCondition 1 and carrying no temperatures,
    // and the label reads Starting at.
    assertEquals(1, sync.get("logCondition").getAsInt());
    assertTrue(PodData.getInstance().getValues(true).isEmpty());
    assertEquals(podHome.getString(R.string.STARTING_AT), text(podHome, R.id.started_label_tv));
    assertFalse(podHome.getHeader().isInProgress());
  }

  @Test
  public void aDownloadThatStallsIsSyncedWithWhatCameFlaggedAsAnError() throws Exception {
    // HUMIDITY_LOG no longer answers, so its download stalls; the sync still happens with
    // logCondition 1 and the progress header stops.
    pod.mute(HUMIDITY_LOG);
    ActivityController<UserHomeActivity> home = home();
    idle(1);
    PodHomeActivity podHome = openPodHome(home).get();
    until(() -> User.getLastSync(podHome, podOf(podHome)) > 0);
    JsonArray events = server.session(podOf(podHome).trackingId).getAsJsonArray("events");
    assertEquals(1, events.get(events.size() - 1).getAsJsonObject().get("logCondition").getAsInt());
    assertFalse(podHome.getHeader().isInProgress());
  }

  @Test
  public void aLogThatWasEmptyWhenReadEndsItsDownloadAtTheFirstChunkAndSyncs() throws Exception {
    int now = (int) (System.currentTimeMillis() / 1000 - FakePod.POD_EPOCH);
    pod.outOfRange();
    // A pod with no readings that started logging ten minutes (600 s) ago replaces the default
    // one.
    pod = FakePod.inRange("Pod 1", MAC, FakePod.TEMP_HUMIDITY).set(START_LOGGING_TIME, now - 600);
    ActivityController<UserHomeActivity> home = home();
    idle(1);
    tapRow((ListView) home.get().findViewById(R.id.generic_lv), 0);
    // The reading is added after the row is tapped, while the app is reading the pod; the sync
    // then reports logCondition 0.
    pod.reading(now, 5f, 50f);
    PodHomeActivity podHome = follow(home, PodHomeActivity.class).get();
    until(() -> User.getLastSync(podHome, podOf(podHome)) > 0 && pod.get(STOP_LOGGING) == 0);
    JsonArray events = server.session(podOf(podHome).trackingId).getAsJsonArray("events");
    assertEquals(0, events.get(events.size() - 1).getAsJsonObject().get("logCondition").getAsInt());
    assertFalse(podHome.getHeader().isInProgress());
  }

  @Test
  public void aOneTimePodsRestartBannerCountsDownAMinuteEachMinute() throws Exception {
    pod.outOfRange();
    // Designator 4 with a humidity of 0; the restart limits set here feed the banner's three
    // figures.
    pod = FakePod.inRange("Pod 1", MAC, 4, new float[] {4.5f, 0f}).set(POD_ONE_MAX_ACTIVE_MIN_TO_RESTART, 600)
        .set(POD_ONE_CUMULATIVE_LOGGING_TIME, 100).set(POD_ONE_MAX_NUMBER_OF_RESTARTS_ALLOWED, 3);
    PodHomeActivity podHome = syncedPodHome().get();
    String before = text(podHome, R.id.pod_status_banner);
    idle(60);
    // After sixty seconds only the last figure falls, from 18 to 17, while the first two stay at 3
    // and 8.
    assertEquals(String.format(podHome.getString(R.string.One90_stop_warning), 3, 8, 17), text(podHome, R.id.pod_status_banner));
    assertEquals(String.format(podHome.getString(R.string.One90_stop_warning), 3, 8, 18), before);
  }

  @Test
  public void statusTabBuzzesStopsTheShipmentAfterTwoConfirmsAndSharesWithoutLoggingTheToken() throws Exception {
    PodHomeActivity podHome = syncedPodHome().get();
    String id = podOf(podHome).trackingId;
    ProgressHeader header = podHome.getHeader();
    // leftExtraTv makes the pod receive a FIND_ME write of 1.
    tap(header.leftExtraTv);
    until(() -> pod.get(FIND_ME) == 1);
    tap(header.rightExtraTv);
    assertEquals(podHome.getString(R.string.Are_you_sure_stop_Pod), alertText());
    // The first confirm takes the positive button and the second takes the negative one; only
    // after both is SHIPMENT_ACTIVE written as 0.
    press(BUTTON_POSITIVE);
    assertEquals(podHome.getString(R.string.Are_you_sure_stop_Pod_2nd_confirm), alertText());
    press(BUTTON_NEGATIVE);
    until(() -> pod.get(SHIPMENT_ACTIVE) == 0);
    assertEquals(podHome.getString(R.string.Pod_has_synced_and_stopped), alertText());
    assertTrue(server.session(id).get("stopped").getAsBoolean());
    JsonArray events = server.session(id).getAsJsonArray("events");
    assertEquals(3, events.get(events.size() - 1).getAsJsonObject().get("eventTypeID").getAsInt());

    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // A handler on the logger named after OkHttpClient captures whatever the HTTP layer logs
    // during the PDF download.
    StreamHandler logged = new StreamHandler(log, new SimpleFormatter());
    Logger downloads = Logger.getLogger(OkHttpClient.class.getName());
    downloads.addHandler(logged);
    tap(header.rightTv);
    // The share options here run PDF, then CSV, then text message.
    shadowOf(alert()).clickOnItem(0);
    assertTrue(sharedFile(podHome).startsWith("%PDF"));
    logged.flush();
    downloads.removeHandler(logged);
    String token = PreferenceManager.getDefaultSharedPreferences(podHome).getString("accessToken", "");
    // The log must contain the GET but not the saved access token.
    assertTrue(log.toString().contains("GET") && !log.toString().contains(token));
    tap(header.rightTv);
    shadowOf(alert()).clickOnItem(1);
    // The CSV holds the second reading as ,5.25,54.5.
    assertTrue(sharedFile(podHome).contains(",5.25,54.5"));
    tap(header.rightTv);
    shadowOf(alert()).clickOnItem(2);
    Intent sms = shadowOf(podHome).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(sms.getStringExtra("sms_body").endsWith(AppConfig.cloudUrl + "#/pods/" + id));
    // A failing report address makes the PDF share end in the no-connection alert and start
    // nothing.
    AppConfig.reportApiUrl = server.url() + "down/";
    tap(header.rightTv);
    shadowOf(alert()).clickOnItem(0);
    until(() -> showing(podHome.getString(R.string.No_internet_connection)));
    assertNull(shadowOf(podHome).getNextStartedActivity());
  }

  @Test
  public void keepAliveWarningCountsDownExtendsAndClosesWhenTimeRunsOut() throws Exception {
    ActivityController<PodHomeActivity> podHome = syncedPodHome();
    // Idling until 29 seconds remain brings up the timeout warning.
    idle(CommandExecutor.getInstance().getRemainingSeconds() - 29);
    AlertDialog warning = alert();
    assertEquals(podHome.get().getString(R.string.Connection_Timeout), shadowOf(warning).getTitle().toString());
    String first = alertText();
    idle(5);
    assertTrue(warning.isShowing());
    // The message counts down, so its text changes after five seconds.
    assertFalse(first.equals(alertText()));
    // Extending the connection writes TIMEOUT_RESET as 1 and restarts the count at 300 seconds.
    press(BUTTON_POSITIVE);
    until(() -> pod.get(TIMEOUT_RESET) == 1);
    assertEquals(300, CommandExecutor.getInstance().getRemainingSeconds());
    // After 271 seconds, 29 remain and the warning returns; 31 more seconds run past zero, so the
    // warning closes and Connection_Dropped shows, and its button finishes the screen.
    idle(271);
    warning = alert();
    idle(31);
    assertFalse(warning.isShowing());
    assertEquals(podHome.get().getString(R.string.Connection_Dropped), shadowOf(alert()).getTitle().toString());
    press(BUTTON_POSITIVE);
    assertTrue(podHome.get().isFinishing());
  }

  @Test
  public void graphTabChartsBothLogsAndATapEnlargesWhereAValueShowsItsTime() throws Exception {
    // Humidity thresholds are in hundredths of a percent, so 3000 becomes a limit line at 30 on
    // the humidity axis.
    pod.set(MINIMUM_TEMPERATURE_THRESHOLD__FOR_BOARD, 200).set(MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD, 800)
        .set(MINIMUM_HUMIDITY_THRESHOLD, 3000).set(MAXIMUM_HUMIDITY_THRESHOLD, 7000);
    ActivityController<PodHomeActivity> podHome = syncedPodHome();
    tab(podHome.get(), 1);
    assertEquals("3 points", text(podHome.get(), R.id.temp_points_tv));
    assertEquals("3 points", text(podHome.get(), R.id.humid_points_tv));
    assertEquals("5.38°C", text(podHome.get(), R.id.avg_temp_tv));
    assertEquals("4.50°C", text(podHome.get(), R.id.min_temp_tv));
    assertEquals("55.00%", text(podHome.get(), R.id.max_humid_tv));
    LineChart temperature = podHome.get().findViewById(R.id.temp_graph_lc);
    LineChart humidity = podHome.get().findViewById(R.id.humid_graph_lc);
    // The temperature chart's first data set holds the three readings, and its left axis carries
    // the two temperature limits.
    assertEquals(3, ((LineData) ReflectionHelpers.getField(temperature, "data")).getDataSets().get(0).getYVals().size());
    assertEquals(2, temperature.getAxisLeft().getLimitLines().size());
    assertEquals(30f, humidity.getAxisLeft().getLimitLines().get(0).getLimit(), 0.01f);
    // A tap on the small chart starts FullGraphActivity.
    touch(temperature, 10, 10);

    ActivityController<FullGraphActivity> graph = follow(podHome, FullGraphActivity.class);
    LineChart chart = graph.get().findViewById(R.id.graph_lc);
    // A tap at the right edge, at mid-height, selects the last point; its timestamp is in seconds,
    // so it is multiplied by 1000 for the formatter.
    touch(chart, chart.getWidth() - 1, chart.getHeight() / 2f);
    long last = PodData.getInstance().getTimestamps(true).get(2);
    assertEquals(DateUtils.monthNameFormat.format(last * 1000) + "\nValue: 5.5°C", text(graph.get(), R.id.sel_val_tv));
    idle(CommandExecutor.getInstance().getRemainingSeconds() - 29);
    AlertDialog warning = alert();
    assertEquals(graph.get().getString(R.string.Connection_Timeout), shadowOf(warning).getTitle().toString());
    // Dropping the link closes the warning and starts UserHomeActivity with CLEAR_TOP.
    dropLink();
    assertFalse(warning.isShowing());
    Intent home = shadowOf(graph.get()).getNextStartedActivity();
    assertEquals(UserHomeActivity.class.getName(), home.getComponent().getClassName());
    assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
  }

  @Test
  public void settingsTabShowsThePodsSettingsReadOnly() throws Exception {
    ActivityController<PodHomeActivity> podHome = syncedPodHome();
    tab(podHome.get(), 2);
    assertEquals("Pod 1", text(podHome.get(), R.id.pod_name_et));
    assertFalse(podHome.get().findViewById(R.id.pod_name_et).isEnabled());
    assertEquals(MAC, text(podHome.get(), R.id.mac_address_tv));
    // The interval shows as PodData.formatDuration of 600 seconds; the fields are filled in but
    // cannot be edited.
    assertEquals(PodData.formatDuration(600, true), text(podHome.get(), R.id.logging_interval_tv));
    assertEquals("1.4.1", text(podHome.get(), R.id.firmware_rev_tv));
    assertEquals("-- °C", text(podHome.get(), R.id.min_temp_tv));
  }
}
