/*
 * Boots the app on a simulated phone with one fake pod advertising in range, and registers the
 * test itself as the app's BLE listener, so every callback lands in a list a test can inspect.
 * Tests then call connect() to scan and connect the way a screen does, and run() to queue commands
 * and let the pod answer. Read, write and notify results go into one list in arrival order, and
 * lastResult() reads the newest. JUnit builds a fresh instance for each test, so the lists start
 * empty every time.
 */
package io.midavik.pod;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.midavik.pod.bluetooth.BleEventListener;
import io.midavik.pod.bluetooth.command.BleCommand;
import io.midavik.pod.bluetooth.command.CharacteristicData;
import io.midavik.pod.bluetooth.command.ConnectionError;
import io.midavik.pod.bluetooth.command.GattUuids.CharacteristicId;
import io.midavik.pod.bluetooth.command.NotifyCommand;
import io.midavik.pod.bluetooth.command.ReadCommand;
import io.midavik.pod.bluetooth.command.WriteCommand;
import io.midavik.pod.bluetooth.value.BaseValue;
import io.midavik.pod.host.PhoneHost;
import io.midavik.pod.host.pod.FakePod;
import io.midavik.pod.host.pod.ShadowPodGatt;
import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app booted on the phone host with one stand-in pod in range; as a screen, it listens to the app and records what it hears. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPodGatt.class)
public abstract class PodTestBase implements BleEventListener {
  /**
   * Same address as the fake pod put in range below, so commands built by read() and write() reach
   * that pod.
   */
  static final String MAC = "C0:FF:EE:00:00:01";

  MidavikApplication app;
  FakePod pod;
  final List<Pod> found = new ArrayList<>();
  final List<Pod> updated = new ArrayList<>();
  final List<Pod> lost = new ArrayList<>();
  final List<Integer> adapterStates = new ArrayList<>();
  final List<BleCommand> results = new ArrayList<>();

  @Before
  public void bootWithAPodInRange() {
    // Reset before booting, so the booted app starts from the reset singleton whatever an earlier
    // test left in it.
    PodData.getInstance().resetInstance();
    app = PhoneHost.boot();
    // Registered before any scan runs, so no callback from this test is missed.
    app.addListener(this);
    pod = FakePod.inRange("Pod 1", MAC, FakePod.TEMP_HUMIDITY,
        new float[] {4.5f, 55f}, new float[] {5.25f, 54.5f}, new float[] {5.5f, 53f});
  }

  /**
   * Advances the main looper's clock by the given seconds and runs every task that falls due in
   * that span.
   */
  static void idle(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /** As connectToPod: the pod the scan found, connected and its services discovered. */
  void connect() {
    // One second of scanning is what lets the pod's advertisement reach onPodFound; found.get(0)
    // below throws IndexOutOfBoundsException if nothing was found.
    app.startScan();
    idle(1);
    app.stopScan();
    app.disconnect();
    app.connectPod(found.get(0));
    PhoneHost.idle();
  }

  /** As the screens: queue, start, and let the pod answer. */
  void run(BleCommand... commands) {
    // All commands are queued before startSync, and PhoneHost.idle lets the pod's replies arrive
    // as callbacks into results.
    app.enqueueCommands(commands);
    app.startSync();
    PhoneHost.idle();
  }

  static ReadCommand read(CharacteristicId id, BaseValue format) {
    return new ReadCommand(MAC, id, format);
  }

  static WriteCommand write(CharacteristicId id, Object data, int formatType) {
    return new WriteCommand(MAC, id, data, formatType, true);
  }

  /**
   * Throws IndexOutOfBoundsException when no result has arrived yet.
   */
  BleCommand lastResult() {
    return results.get(results.size() - 1);
  }

  @Override
  public void onReadEvent(ReadCommand read) {
    results.add(read);
  }

  @Override
  public void onCommandEvent(CharacteristicData data) {
  }

  @Override
  public void onWriteRequest(WriteCommand write) {
    results.add(write);
  }

  @Override
  public void onNotificationEvent(NotifyCommand notify) {
    results.add(notify);
  }

  @Override
  public void onAdapterStateChanged(int state) {
    adapterStates.add(state);
  }

  @Override
  public void onBluetoothError(ConnectionError error) {
  }

  @Override
  public void onPodFound(Pod pod) {
    found.add(pod);
  }

  @Override
  public void onPodUpdated(Pod pod) {
    updated.add(pod);
  }

  @Override
  public void onPodLost(Pod pod) {
    lost.add(pod);
  }

  @Override
  public void onConnected() {
  }

  @Override
  public void onDisconnected() {
  }

  @Override
  public void onServicesDiscovered() {
  }
}
