package io.midavik.pod;

import static io.midavik.pod.bluetooth.command.GattUuids.CharacteristicId.*;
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
import io.midavik.pod.bluetooth.value.IntValue;
import io.midavik.pod.host.PhoneHost;
import io.midavik.pod.host.pod.FakePod;
import io.midavik.pod.host.pod.ShadowPodGatt;
import io.midavik.pod.model.CurrentData;
import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;
import io.midavik.pod.util.ByteArrayBuilder;
import io.midavik.pod.util.codec.BufferUtils;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app booted on the phone host with one stand-in pod in range; as a screen, it listens to the app and stores
 * what it hears into PodData and CurrentData the way the screens do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPodGatt.class)
public abstract class PodTestBase implements BleEventListener {
  static final String MAC = "C0:FF:EE:00:00:01";

  /** The read results PodConnectFragment and PodConnector store, by characteristic. */
  private static final Map<CharacteristicId, BiConsumer<PodData, byte[]>> STORE = new EnumMap<>(CharacteristicId.class);

  static {
    STORE.put(OWNER_ID, PodData::setOwnerIds);
    STORE.put(DEVICE_NAME, PodData::setDeviceName);
    STORE.put(OVERALL_RESET_COUNT, PodData::setOverallResetCount);
    STORE.put(SHIPMENT_RESET_COUNT, PodData::setShipmentResetCount);
    STORE.put(START_LOGGING_TIME, PodData::setStartLoggingTime);
    STORE.put(ACTIVATION_TIME, PodData::setActivationTime);
    STORE.put(BATTERY_LEVEL, PodData::setBatteryLevel);
    STORE.put(LOG_BYTE_COUNT, PodData::setLogByteCount);
    STORE.put(HUMIDITY_LOG_BYTE_COUNT, PodData::setHumidityLogByteCount);
    STORE.put(CURRENT_BOARD_TEMPERATURE, PodData::setCurrentBoardTemperature);
    STORE.put(HUMIDITY, PodData::setCurrentHumidity);
    STORE.put(TIME, PodData::setCurrentTime);
    STORE.put(TIME_SPENT_HOT_FOR_ON_BOARD_THERMISTOR, PodData::setTimeSpentHotTemp);
    STORE.put(TIME_SPENT_COLD_ONBOARD_THERMISTOR, PodData::setTimeSpentColdTemp);
    STORE.put(TIME_SPENT_OVER_RH_THRESHOLD, PodData::setTimeOverThresholdRh);
    STORE.put(TIME_SPENT_UNDER_RH_THRESHOLD, PodData::setTimeUnderThresholdRh);
    STORE.put(BUTTON_PRESS_ACTIVE, PodData::setButtonPressActive);
    STORE.put(LOG_PERIOD, PodData::setLoggingInterval);
    STORE.put(GRACE_PERIOD_ALERT_AFTER, PodData::setGracePeriod);
    STORE.put(MINIMUM_TEMPERATURE_THRESHOLD__FOR_BOARD, PodData::setMinimumTempThreshold);
    STORE.put(MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD, PodData::setMaximumTempThreshold);
    STORE.put(MINIMUM_HUMIDITY_THRESHOLD, PodData::setMinimumHumidThreshold);
    STORE.put(MAXIMUM_HUMIDITY_THRESHOLD, PodData::setMaximumHumidThreshold);
    STORE.put(SI7021_CALIBRATION_DATA, PodData::setCoefficients);
    STORE.put(HUMIDITY_LOG_TRIGGER, PodData::setHumidityLogTrigger);
    STORE.put(TEMPERATURE_LOG_TRIGGER, PodData::setTemperatureLogTrigger);
    STORE.put(FIRMWARE_REVISION_NO, (data, bytes) -> data.setFirmwareVersion(new String(bytes, StandardCharsets.UTF_8)));
    STORE.put(CALIBRATION_DATE, PodData::setCalibrationDate);
  }

  MidavikApplication app;
  FakePod pod;
  final List<Pod> found = new ArrayList<>();
  final List<Pod> updated = new ArrayList<>();
  final List<Pod> lost = new ArrayList<>();
  final List<Integer> adapterStates = new ArrayList<>();
  final List<BleCommand> results = new ArrayList<>();
  int connected;
  int servicesDiscovered;
  int disconnected;
  private ByteArrayBuilder logBuffer;
  private int logBytesLeft;

  @Before
  public void bootWithAPodInRange() {
    PodData.getInstance().resetInstance();
    app = PhoneHost.boot();
    app.addListener(this);
    pod = FakePod.inRange("Pod 1", MAC, FakePod.TEMP_HUMIDITY,
        new float[] {4.5f, 55f}, new float[] {5.25f, 54.5f}, new float[] {5.5f, 53f});
  }

  static void idle(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /** As connectToPod: the pod the scan found, connected and its services discovered. */
  Pod connect() {
    app.startScan();
    idle(1);
    app.stopScan();
    app.disconnect();
    app.connectPod(found.get(0));
    PhoneHost.idle();
    return found.get(0);
  }

  /** As the screens: queue, start, and let the pod answer. */
  void run(BleCommand... commands) {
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

  /** The start flow's readPodTimes; returns what it read, as StartPodConfirmActivity decodes it. */
  int[] readPodTimes() {
    app.stopSync();
    run(read(ACTIVATION_TIME, new IntValue()), read(START_LOGGING_TIME, new IntValue()));
    int[] times = new int[2];
    for (int i = 0; i < 2; i++) {
      times[i] = BufferUtils.toByteBuffer(((ReadCommand) results.get(results.size() - 2 + i)).getFormat().getBytes(), 0, 4).getInt();
    }
    return times;
  }

  /** The sync's download: the log sizes, then the temperature log and the humidity log. */
  void download() {
    run(read(LOG_BYTE_COUNT, new IntValue()), read(HUMIDITY_LOG_BYTE_COUNT, new IntValue()));
    run(new NotifyCommand(MAC, TEMPERATURE_LOG, 1, true));
    run(new NotifyCommand(MAC, HUMIDITY_LOG, 1, true));
  }

  BleCommand lastResult() {
    return results.get(results.size() - 1);
  }

  @Override
  public void onDescriptorEvent(ReadCommand read) {
    results.add(read);
    for (Map.Entry<CharacteristicId, BiConsumer<PodData, byte[]>> store : STORE.entrySet()) {
      if (read.getSuccess() && read.matchesCharacteristic(store.getKey())) {
        store.getValue().accept(PodData.getInstance(), read.getFormat().getBytes());
      }
    }
  }

  /** Log chunks are gathered as PodHomeActivity does; live values go to CurrentData as PodStatusFragment does. */
  @Override
  public void onCommandEvent(CharacteristicData data) {
    boolean temperatureLog = data.uuid.equals(CharacteristicId.toUuid(TEMPERATURE_LOG));
    if (temperatureLog || data.uuid.equals(CharacteristicId.toUuid(HUMIDITY_LOG))) {
      if (logBuffer == null) {
        logBytesLeft = temperatureLog ? PodData.getInstance().getLogByteCount() : PodData.getInstance().getHumidityLogByteCount();
        logBuffer = new ByteArrayBuilder(logBytesLeft);
      }
      logBuffer.append(data.value);
      logBytesLeft -= data.value.length;
      if (logBytesLeft <= 0) {
        PodData.getInstance().setReadings(logBuffer.getReadings(temperatureLog), temperatureLog);
        logBuffer = null;
      }
    } else if (data.uuid.equals(CharacteristicId.toUuid(CURRENT_BOARD_TEMPERATURE))) {
      CurrentData.getInstance().setBoardTemperature(data.value);
      PodData.getInstance().setCurrentBoardTemperature(data.value);
    } else if (data.uuid.equals(CharacteristicId.toUuid(HUMIDITY))) {
      CurrentData.getInstance().setHumidity(data.value);
      PodData.getInstance().setCurrentHumidity(data.value);
    }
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
    connected++;
  }

  @Override
  public void onDisconnected() {
    disconnected++;
  }

  @Override
  public void onScanStopped() {
    servicesDiscovered++;
  }
}
