package io.midavik.pod;

import io.midavik.pod.bluetooth.BleEventListener;
import io.midavik.pod.bluetooth.command.BleCommand;
import io.midavik.pod.bluetooth.command.WriteCommand;
import io.midavik.pod.model.Pod;

/**
 * Bluetooth operations the UI calls. MidavikApplication forwards them to BleService.
 */
public interface PodBluetoothController {
  void notifyStatus(WriteCommand writeCommand);

  void addListener(BleEventListener listener);

  void connectPod(Pod pod);

  void enqueueCommands(BleCommand... commands);

  void removeListener(BleEventListener listener);

  boolean isBluetoothLeSupported();

  boolean isPodReady(final Pod pod);

  /**
   * In MidavikApplication this means Bluetooth is enabled, not a pod link.
   */
  boolean isConnected();

  void startScan();

  void stopScan();

  void disconnect();

  void startSync();

  void stopSync();
}
