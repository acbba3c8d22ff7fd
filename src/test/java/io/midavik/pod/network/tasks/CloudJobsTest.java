package io.midavik.pod.network.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;

import io.midavik.pod.AppConfig;
import io.midavik.pod.download.FileDownloader;
import io.midavik.pod.host.cloud.CloudServer;
import io.midavik.pod.model.Login;
import io.midavik.pod.model.PodInfo;
import io.midavik.pod.model.Sensor;
import io.midavik.pod.model.User;
import io.midavik.pod.network.ApiResponse;
import io.midavik.pod.util.DateUtils;
import io.midavik.pod.util.ReadingJson;
import io.midavik.pod.util.ServerFeatures;
import io.midavik.pod.util.TimeZoneCache;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
  private CloudServer server;
  private Activity screen;

  @Before
  public void setUp() throws Exception {
    server = CloudServer.shared();
    server.addAccount("ana", "secret");
    screen = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /** Records one callback and waits for it, running the main looper as the phone would. */
  static class Result implements ApiResponse.Callback {
    boolean success;
    Object data;
    int status = -1;

    @Override
    public void onResult(boolean success, Object data, int status) {
      this.success = success;
      this.data = data;
      this.status = status;
    }

    Result await() throws InterruptedException {
      for (int i = 0; i < 1000 && status == -1; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
      }
      return this;
    }
  }

  private Login login(String password) throws InterruptedException {
    CloudFetchTask task = new CloudFetchTask(screen);
    Result result = new Result();
    task.setCallback(result);
    task.login("ana", password);
    result.await();
    return result.success ? (Login) result.data : null;
  }

  @Test
  public void loginAnswersTheAccount() throws Exception {
    Login login = login("secret");
    assertEquals("ana", login.username);
    assertTrue(login.id > 0 && !login.token.isEmpty());
  }

  @Test
  public void wrongPasswordGivesTheServersError() throws Exception {
    CloudFetchTask task = new CloudFetchTask(screen);
    Result result = new Result();
    task.setCallback(result);
    task.login("ana", "guess");
    result.await();
    assertFalse(result.success);
    assertEquals("Invalid username or password", result.data);
  }

  @Test
  public void settingsAreSaved() throws Exception {
    Login login = login("secret");
    PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("accessToken", login.token).apply();
    login.mobileNumber = "5551234567";
    login.firstName = "Zoë";
    login.timeZone = "Asia/Kolkata";
    login.timeZoneOffset = "5";
    CloudFetchTask task = new CloudFetchTask(screen);
    Result result = new Result();
    task.setCallback(result);
    task.saveSettings(login);
    assertTrue(result.await().success);
    assertEquals("5551234567", server.account("ana").get("mobileNumber").getAsString());
    assertEquals("Zoë", server.account("ana").get("firstName").getAsString());
    assertEquals("5", login("secret").timeZoneOffset);
  }

  @Test
  public void timeZonesAreCached() throws Exception {
    TimeZoneFetchTask task = new TimeZoneFetchTask(screen.getApplicationContext(), false);
    Result result = new Result();
    task.setCallback(result);
    task.fetch();
    assertTrue(result.await().success);
    String cached = TimeZoneCache.getSavedTimezones(screen);
    assertTrue(cached.contains("\"Europe/Berlin\""));
  }

  private PodInfo info(String id, int event, List<Float> readings, List<Long> times) {
    List<Sensor> sensors = new ArrayList<>();
    sensors.add(new Sensor(1, false, 21f, -10f, 40f, 0f, ReadingJson.toJsonArray(Arrays.asList(1, 2)),
        0f, 0f, 0f, ReadingJson.readingsToJson(readings)));
    long now = DateUtils.currentTimeSeconds();
    return new PodInfo(new User("ana", "secret"), id, event, now, now - 3600, 0, 0, "Pod " + id, null, 1, 0, 60,
        "00:11:22:33:44:55", Sensor.toJsonArray(sensors, event), ReadingJson.timestampsToJson(times), new JSONObject());
  }

  private Result sync(CloudSyncTask task, PodInfo... infos) throws InterruptedException {
    Result result = new Result();
    task.setCallback(result);
    task.syncPods(infos);
    return result.await();
  }

  @Test
  public void nearbyPodsGoOutAsOneBatch() throws Exception {
    CloudSyncTask task = new CloudSyncTask(screen);
    task.setProgressView(null);
    List<Float> none = new ArrayList<>();
    List<Long> noTimes = new ArrayList<>();
    assertTrue(sync(task, info("A1", 2, none, noTimes), info("B2", 2, none, noTimes)).success);
    assertEquals(1, server.session("A1").getAsJsonArray("events").size());
    assertEquals(1, server.session("B2").getAsJsonArray("events").size());
  }

  @Test
  public void startedPodIsRegistered() throws Exception {
    CloudSyncTask task = new CloudSyncTask(screen);
    task.setLoadingMessageId(android.R.string.ok);
    Result result = new Result();
    task.setCallback(result);
    task.sync(info("S1", 1, new ArrayList<Float>(), new ArrayList<Long>()));
    assertTrue(result.await().success);
    assertEquals("Pod S1", ((PodInfo) result.data).name);
    assertEquals("Pod S1", server.session("S1").get("name").getAsString());
  }

  @Test
  public void secondStopTimeIsRefusedAndTheResendWithoutOneIsTaken() throws Exception {
    CloudSyncTask task = new CloudSyncTask(screen);
    PodInfo upload = info("T3", 6, Arrays.asList(20.5f, 21f), Arrays.asList(1700000000L, 1700000600L));
    upload.setStopLoggingTime(1700000700L);
    assertTrue(sync(task, upload).success);
    PodInfo stop = info("T3", 3, Arrays.asList(20.5f, 21f, 22.25f), Arrays.asList(1700000000L, 1700000600L, 1700001200L));
    stop.setStopLoggingTime(1700001300L);
    Result refused = sync(task, stop);
    assertFalse(refused.success);
    assertTrue(((String) refused.data).startsWith("Stop time has already been set"));
    stop.setStopLoggingTime(0);
    assertTrue(sync(task, stop).success);
    JsonObject session = server.session("T3");
    assertEquals(1700000700L, session.get("stopLoggingTime").getAsLong());
    assertTrue(session.get("stopped").getAsBoolean());
  }

  @Test
  public void reportDownloadsAsCsvWithTheReadings() throws Exception {
    assertTrue(sync(new CloudSyncTask(screen),
        info("R9", 3, Arrays.asList(4.5f, 5.25f), Arrays.asList(1700000000L, 1700000600L))).success);
    String query = ServerFeatures.supportsTimeZone("Europe/Berlin") ? "?offset=" + DateUtils.getTimeZoneOffset() : "";
    File file = File.createTempFile("report", ".csv");
    final long[] total = {-1};
    FileDownloader downloader = new FileDownloader(screen);
    downloader.setListener(new FileDownloader.DownloadListener() {
      public void onStart(String url) {}
      public void onProgress(String url, int percent) {}
      public void onComplete(String url, File destination, long bytes) {
        total[0] = bytes;
      }
    });
    downloader.download(AppConfig.reportApiUrl + "package/logdownload/R9" + query, file, true);
    for (int i = 0; i < 1000 && total[0] < 0; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    List<String> lines = Files.readAllLines(file.toPath());
    assertEquals(3, lines.size());
    assertTrue(lines.get(1).endsWith(",4.5,") && lines.get(2).endsWith(",5.25,"));
  }
}
