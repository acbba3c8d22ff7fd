package io.midavik.pod;

import static io.midavik.pod.bluetooth.command.GattUuids.CharacteristicId.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import io.midavik.pod.bluetooth.command.BleCommand;
import io.midavik.pod.bluetooth.command.CommandExecutor;
import io.midavik.pod.bluetooth.command.CommandRequest;
import io.midavik.pod.bluetooth.command.NotifyCommand;
import io.midavik.pod.bluetooth.command.WriteCommand;
import io.midavik.pod.bluetooth.value.ByteArrayValue;
import io.midavik.pod.bluetooth.value.ByteValue;
import io.midavik.pod.bluetooth.value.IntValue;
import io.midavik.pod.bluetooth.value.ShortValue;
import io.midavik.pod.bluetooth.value.StringValue;
import io.midavik.pod.host.PhoneHost;
import io.midavik.pod.host.pod.FakePod;
import io.midavik.pod.model.CurrentData;
import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Each Bluetooth job of the app, run from MidavikApplication as the screens call it, on the stand-in pod. */
public class PodJobsTest extends PodTestBase {
  private static final int UINT8 = BluetoothGattCharacteristic.FORMAT_UINT8;

  @Test
  public void reportsSupportAndTheAdapterTurningOff() {
    assertTrue(app.isBluetoothLeSupported());
    assertTrue(app.isConnected());
    BluetoothAdapter.getDefaultAdapter().disable();
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    PhoneHost.idle();
    assertEquals(Collections.singletonList(BluetoothAdapter.STATE_OFF), adapterStates);
    assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
  }

  @Test
  public void scanFindsDecodesUpdatesAndLosesThePod() {
    app.startScan();
    idle(1);
    Pod seen = found.get(0);
    assertEquals("Pod 1", seen.getTagName());
    assertEquals(MAC, seen.address);
    assertEquals(5.5f, seen.temperature, 0.001f);
    assertEquals(53f, seen.humidity, 0.001f);
    assertEquals(Pod.BatteryLevel.Battery_level_11b, seen.batteryLevel);
    assertEquals(Pod.PodState.ACTIVE, seen.podState);
    assertEquals(Pod.PodDesignator.TRK_1A2_R0, seen.podDesignator);
    pod.measure(6.1f, 52f);
    idle(2);
    assertEquals(6.1f, updated.get(updated.size() - 1).temperature, 0.001f);
    pod.outOfRange();
    idle(100);
    assertEquals(Collections.singletonList(seen), lost);
    assertEquals(1, found.size());
  }

  @Test
  public void connectsDiscoversServicesAndDisconnects() {
    Pod seen = connect();
    assertTrue(app.isPodReady(seen));
    assertEquals(1, connected);
    assertEquals(1, servicesDiscovered);
    app.disconnect();
    PhoneHost.idle();
    assertFalse(app.isPodReady(seen));
    assertEquals(1, disconnected);
  }

  @Test
  public void readsTheStartFlowAndTheFullSettingsIntoPodData() {
    pod.set(OWNER_ID, ByteBuffer.allocate(20).putShort((short) 1).putShort((short) 3).array());
    connect();
    // PodConnector.readSettings, the start flow's
    run(read(OVERALL_RESET_COUNT, new ShortValue()), read(SHIPMENT_RESET_COUNT, new ByteValue()),
        read(BATTERY_LEVEL, new ByteValue()), read(SI7021_CALIBRATION_DATA, new ByteArrayValue()),
        read(FIRMWARE_REVISION_NO, new StringValue()), read(OWNER_ID, new IntValue()),
        read(CALIBRATION_DATE, new IntValue()));
    PodData data = PodData.getInstance();
    assertEquals(7, results.size());
    assertEquals(200, data.getBatteryLevel());
    assertEquals(pod.get(CALIBRATION_DATE), data.getCalibrationDate());
    assertEquals(Arrays.asList(1, 3), data.getOwnerIdA());
    assertTrue(MidavikApplication.isAllowed(app));
    // PodConnectFragment.readFullSettings, then the reads it adds for firmware 1.4.1
    run(read(OWNER_ID, new ByteArrayValue()), read(DEVICE_NAME, new StringValue()),
        read(OVERALL_RESET_COUNT, new ShortValue()), read(SHIPMENT_RESET_COUNT, new ByteValue()),
        read(START_LOGGING_TIME, new IntValue()), read(BATTERY_LEVEL, new ByteArrayValue()),
        read(LOG_BYTE_COUNT, new IntValue()), read(HUMIDITY_LOG_BYTE_COUNT, new IntValue()),
        read(CURRENT_BOARD_TEMPERATURE, new ShortValue()), read(HUMIDITY, new ShortValue()),
        read(TIME, new IntValue()), read(TIME_SPENT_HOT_FOR_ON_BOARD_THERMISTOR, new IntValue()),
        read(TIME_SPENT_COLD_ONBOARD_THERMISTOR, new IntValue()), read(TIME_SPENT_OVER_RH_THRESHOLD, new IntValue()),
        read(TIME_SPENT_UNDER_RH_THRESHOLD, new IntValue()), read(LOG_PERIOD, new ShortValue()),
        read(GRACE_PERIOD_ALERT_AFTER, new IntValue()), read(MINIMUM_TEMPERATURE_THRESHOLD__FOR_BOARD, new ShortValue()),
        read(MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD, new ShortValue()), read(MINIMUM_HUMIDITY_THRESHOLD, new ShortValue()),
        read(MAXIMUM_HUMIDITY_THRESHOLD, new ShortValue()), read(SI7021_CALIBRATION_DATA, new ByteArrayValue()),
        read(HUMIDITY_LOG_TRIGGER, new ShortValue()), read(TEMPERATURE_LOG_TRIGGER, new ShortValue()),
        read(FIRMWARE_REVISION_NO, new StringValue()), read(CALIBRATION_DATE, new IntValue()));
    run(read(BUTTON_PRESS_ACTIVE, new ByteValue()), read(BUTTON_PRESS_ACTIVE, new ByteValue()),
        read(ACTIVATION_TIME, new IntValue()));
    assertEquals(36, results.size());
    for (BleCommand result : results) {
      assertTrue(result.getSuccess());
    }
    assertEquals("Pod 1", data.getDeviceName());
    assertEquals("1.4.1", data.getFirmwareVersion());
    assertEquals(18, data.getLogByteCount());
    assertEquals(6, data.getHumidityLogByteCount());
    assertEquals(5.5f, data.getCurrentBoardTemperature(), 0.001f);
    assertEquals(53f, data.getCurrentHumidity(), 0.001f);
    assertEquals(600, data.getLoggingInterval());
    assertEquals(FakePod.UNSET, data.getMaximumTempThreshold());
    assertEquals(pod.get(START_LOGGING_TIME), data.getStartLoggingTime());
    assertEquals(pod.get(ACTIVATION_TIME), data.getActivationTime());
  }

  @Test
  public void pausesAndResumesLoggingWithReadBackAndReportsARefusedWrite() {
    connect();
    run(write(STOP_LOGGING, 1, UINT8));
    assertEquals(1, pod.get(STOP_LOGGING));
    run(write(STOP_LOGGING, 0, UINT8));
    assertEquals(0, pod.get(STOP_LOGGING));
    assertEquals(2, results.size());
    assertTrue(results.get(0).getSuccess() && results.get(1).getSuccess());
    pod.refuse(STOP_LOGGING);
    run(write(STOP_LOGGING, 1, UINT8));
    idle(3);
    assertEquals(3, results.size());
    assertFalse(lastResult().getSuccess());
    assertEquals(0, pod.get(STOP_LOGGING));
  }

  @Test
  public void armsThePodAtOnceWithNewSettings() {
    connect();
    int baseline = readPodTimes()[0];
    int now = (int) (System.currentTimeMillis() / 1000 - FakePod.POD_EPOCH);
    // StartPodConfirmActivity.writeSettingsInPod, immediate path, for an A pod
    run(write(TIME, now, 20), write(DEVICE_NAME, "Truck 7", 0), write(DEVICE_NAME_SETTINGS, "Truck 7", 0),
        write(TEMPERATURE_LOG_TRIGGER, 50, 34), write(HUMIDITY_LOG_TRIGGER, 300, 34),
        write(SENSOR_POLL_PERIOD, 30, 34), write(ADVERTISING_INTERVAL, 4000, 18),
        new WriteCommand(MAC, DELAY_LOGGING, now + 600, 36, false), write(GRACE_PERIOD_ALERT_AFTER, 1800, 36),
        write(MINIMUM_TEMPERATURE_THRESHOLD__FOR_BOARD, -500, 34), write(MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD, 800, 34),
        write(MINIMUM_HUMIDITY_THRESHOLD, 3000, 34), write(MAXIMUM_HUMIDITY_THRESHOLD, 7000, 34),
        write(LOG_PERIOD, 300, 34).setVerify(true), write(SHIPMENT_ACTIVE, 1, 17), write(STOP_LOGGING, 0, 17));
    assertTrue(lastResult().matchesCharacteristic(STOP_LOGGING) && lastResult().getSuccess());
    idle(1);
    int[] times = readPodTimes();
    assertNotEquals(baseline, times[0]);
    assertEquals(now + 600, times[1]);
    assertEquals("Truck 7", pod.text(DEVICE_NAME));
    assertEquals(-500, pod.get(MINIMUM_TEMPERATURE_THRESHOLD__FOR_BOARD));
    assertEquals(300, pod.get(LOG_PERIOD));
  }

  @Test
  public void armsThePodForButtonPressAndItStartsWhenPressed() {
    pod.set(SHIPMENT_ACTIVE, 0).set(ACTIVATION_TIME, 0);
    connect();
    int now = (int) (System.currentTimeMillis() / 1000 - FakePod.POD_EPOCH);
    // StartPodConfirmActivity.writeSettingsInPod, button path, for an A pod
    run(write(TIME, now, 20), write(DEFAULT_LOWER_TEMPERATURE_THRESHOLD, 200, 34),
        write(DEFAULT_UPPER_TEMPERATURE_THRESHOLD, 800, 34), write(ADVERTISING_INTERVAL, 4000, 18),
        write(DEFAULT_LOWER_RH_TTHRESHOLD, 3000, 34), write(DEFAULT_UPPER_RH_THRESHOLD, 7000, 34),
        write(DEFAULT_DELAY_TIME, 3600, 36), write(DEFAULT_TEMPERATULE_LOG_TRIGGER, 50, 34),
        write(DEFAULT_RH_LOG_TRIGGER, 300, 34), write(DEFAULT_NAME, "Truck 8", 0),
        write(DEFAULT_LOG_PERIOD, 300, 34).setVerify(true), write(DEFAULT_POLLING_PERIOD, 30, 34),
        write(DEFAULT_GRACE_PERIOD, 1800, 36));
    assertTrue(lastResult().matchesCharacteristic(DEFAULT_GRACE_PERIOD) && lastResult().getSuccess());
    app.disconnect();
    pod.pressButton();
    app.startScan();
    idle(1);
    Pod started = found.get(found.size() - 1);
    assertEquals(Pod.PodState.ACTIVE, started.podState);
    assertEquals(now + 3600, started.lastActiveTime);
    assertEquals("Truck 8", started.getTagName());
    assertEquals(now, pod.get(ACTIVATION_TIME));
    assertEquals(800, pod.get(MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD));
  }

  @Test
  public void downloadsTheTemperatureAndHumidityLogs() {
    Pod seen = connect();
    download();
    PodData data = PodData.getInstance();
    assertEquals(0, data.removeInvalidReadings(seen));
    List<Long> times = new ArrayList<>();
    for (int i = 1; i <= 3; i++) {
      times.add(FakePod.POD_EPOCH + pod.get(START_LOGGING_TIME) + 600 * i);
    }
    assertEquals(times, data.getTimestamps(true));
    assertEquals(times, data.getTimestamps(false));
    assertEquals(Arrays.asList(4.5f, 5.25f, 5.5f), data.getValues(true));
    assertEquals(Arrays.asList(55f, 54.5f, 53f), data.getValues(false));
  }

  @Test
  public void streamsTheLiveTemperatureAndHumidity() {
    connect();
    run(new NotifyCommand(MAC, HUMIDITY, true), new NotifyCommand(MAC, CURRENT_BOARD_TEMPERATURE, true));
    idle(1);
    assertEquals(5.5f, CurrentData.getInstance().getBoardTemperature(), 0.001f);
    assertEquals(53f, CurrentData.getInstance().getHumidity(), 0.001f);
    pod.measure(7.25f, 48.5f);
    idle(1);
    assertEquals(7.25f, CurrentData.getInstance().getBoardTemperature(), 0.001f);
    assertEquals(48.5f, PodData.getInstance().getCurrentHumidity(), 0.001f);
  }

  @Test
  public void stopsTheShipment() {
    connect();
    run(write(SHIPMENT_ACTIVE, 0, UINT8));
    assertTrue(lastResult().matchesCharacteristic(SHIPMENT_ACTIVE) && lastResult().getSuccess());
    assertEquals(0, pod.get(SHIPMENT_ACTIVE));
  }

  @Test
  public void findMeWritesTheBuzzerWithoutAResult() {
    connect();
    app.notifyStatus(new WriteCommand(MAC, FIND_ME, 1, UINT8, false));
    PhoneHost.idle();
    assertEquals(1, pod.get(FIND_ME));
    assertTrue(results.isEmpty());
  }

  @Test
  public void warnsBeforeTheKeepAliveRunsOutAndResetsItWithTimeoutReset() {
    connect();
    List<Integer> warnedAt = new ArrayList<>();
    CommandExecutor.getInstance().setCommandManager(new CommandExecutor.CountdownListener() {
      @Override
      public void onWarning() {
        warnedAt.add(CommandExecutor.getInstance().getRemainingSeconds());
      }

      @Override
      public void onTick(int remainingSeconds) {
      }
    });
    idle(271);
    assertEquals(Collections.singletonList(30), warnedAt);
    CommandExecutor.getInstance().execute(new CommandRequest(MAC, TIMEOUT_RESET, 1, null));
    CommandExecutor.getInstance().reset(true);
    PhoneHost.idle();
    assertEquals(1, pod.get(TIMEOUT_RESET));
    assertEquals(300, CommandExecutor.getInstance().getRemainingSeconds());
    CommandExecutor.getInstance().setCommandManager(null);
  }
}
