/*
 * Drives the app and a simulated pod from PodTestBase through Bluetooth edge cases, and checks the
 * results, values and scan lists each case leaves.
 */
package io.midavik.pod;

import static io.midavik.pod.bluetooth.command.GattUuids.CharacteristicId.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Intent;

import io.midavik.pod.bluetooth.BleService;
import io.midavik.pod.bluetooth.command.CommandExecutor;
import io.midavik.pod.bluetooth.command.CommandRequest;
import io.midavik.pod.bluetooth.value.IntValue;
import io.midavik.pod.bluetooth.value.StringValue;
import io.midavik.pod.host.PhoneHost;
import io.midavik.pod.model.Pod;

import java.util.Collections;

import org.junit.Test;

/** The rules the Bluetooth jobs rest on: the adapter turning off, refused writes, the keep-alive write's pod, read-back verification, missing characteristics, an unbound service, scan cycles. */
public class PodRulesTest extends PodTestBase {

  @Test
  public void reportsSupportAndTheAdapterTurningOff() {
    assertTrue(app.isBluetoothLeSupported());
    assertTrue(app.isConnected());
    BluetoothAdapter.getDefaultAdapter().disable();
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    PhoneHost.idle();
    assertEquals(Collections.singletonList(BluetoothAdapter.STATE_OFF), adapterStates);
    // The default adapter ends up enabled again after the STATE_OFF broadcast is handled, while
    // the listener still saw the single off state.
    assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
  }

  @Test
  public void aRefusedWriteIsReportedAsFailed() {
    connect();
    pod.refuse(STOP_LOGGING);
    run(write(STOP_LOGGING, 1, BluetoothGattCharacteristic.FORMAT_UINT8));
    idle(3);
    assertEquals(1, results.size());
    // One result arrives and it is a failure; the pod's value stays 0, so nothing was written.
    assertFalse(lastResult().getSuccess());
    assertEquals(0, pod.get(STOP_LOGGING));
  }

  @Test
  public void theKeepAliveWriteGoesOnlyToTheConnectedPod() {
    connect();
    // This address differs from MAC, the connected pod, so the write must not reach it and the
    // value stays 0.
    CommandExecutor.getInstance().execute(new CommandRequest("C0:FF:EE:00:00:02", TIMEOUT_RESET, 1, null));
    idle(2);
    assertEquals(0, pod.get(TIMEOUT_RESET));
    CommandExecutor.getInstance().execute(new CommandRequest(MAC, TIMEOUT_RESET, 1, null));
    idle(2);
    assertEquals(1, pod.get(TIMEOUT_RESET));
  }

  @Test
  public void aReadBackThatDiffersIsRetriedThenFailsAndDropsTheQueue() {
    connect();
    pod.keep(LOG_PERIOD);
    // The pod keeps its own LOG_PERIOD, so the read-back gives 600 instead of 300. Three attempts
    // end in one failed result, and the queued STOP_LOGGING write never runs: there is no second
    // result and its value stays 0.
    run(write(LOG_PERIOD, 300, 34).setVerify(true), write(STOP_LOGGING, 0, 17));
    assertEquals(1, results.size());
    assertFalse(lastResult().getSuccess());
    assertEquals(3, lastResult().getAttempts());
    assertEquals(600, pod.get(LOG_PERIOD));
    assertEquals(0, pod.get(STOP_LOGGING));
  }

  @Test
  public void aCharacteristicThePodLacksFailsWithoutRetryAndTheNextRunGoesAhead() {
    pod.lack(CALIBRATION_DATE);
    connect();
    run(read(FIRMWARE_REVISION_NO, new StringValue()), read(CALIBRATION_DATE, new IntValue()));
    idle(5);
    assertEquals(2, results.size());
    // The firmware read still succeeds, while the missing characteristic fails after a single
    // attempt.
    assertTrue(results.get(0).getSuccess());
    assertFalse(results.get(1).getSuccess());
    assertEquals(1, results.get(1).getAttempts());
    // A fresh run after the failure succeeds, so the failure did not leave the queue stuck.
    run(read(FIRMWARE_REVISION_NO, new StringValue()));
    assertEquals(3, results.size());
    assertTrue(lastResult().getSuccess());
  }

  @Test
  public void callsWhileTheServiceIsNotBoundDoNothing() {
    // Disconnecting the first bound connection leaves the app with no service, and every later
    // call must then do nothing.
    shadowOf(app).getBoundServiceConnections().get(0)
        .onServiceDisconnected(new ComponentName(app, BleService.class));
    app.startScan();
    idle(1);
    app.connectPod(new Pod("Pod 1", MAC, -60));
    run(read(FIRMWARE_REVISION_NO, new StringValue()));
    assertTrue(found.isEmpty() && results.isEmpty());
    assertFalse(app.isPodReady(new Pod("Pod 1", MAC, -60)));
  }

  @Test
  public void theScannerKeepsAPodThroughShortGapsAndLosesItAfterMoreThanMaxRetriesCycles() {
    app.startScan();
    idle(1);
    pod.outOfRange();
    idle(60); // three 20 s cycles end unseen: not more than MAX_RETRIES
    assertTrue(lost.isEmpty());
    int updates = updated.size();
    pod.inRange();
    idle(1);
    // found stays at 1: the returning pod shows up as more updates to the listed pod, not as a new
    // find.
    assertEquals(1, found.size());
    assertTrue(updated.size() > updates);
    pod.outOfRange();
    // With the 20 s cycle, 100 spans five unseen cycles, more than the three that left the pod
    // listed, so it is lost once.
    idle(100);
    assertEquals(1, lost.size());
    pod.inRange();
    idle(1);
    // Coming back after being lost counts as a second find.
    assertEquals(2, found.size());
  }
}
