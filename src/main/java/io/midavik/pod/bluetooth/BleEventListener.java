/*
 * Callback contract for Bluetooth pod events. It covers outgoing write requests, adapter state
 * changes and errors, pods being found, updated or lost while scanning, and GATT data from
 * command, notification and read events. It also reports connection, disconnection and service
 * discovery.
 */
package io.midavik.pod.bluetooth;

import io.midavik.pod.bluetooth.command.CharacteristicData;
import io.midavik.pod.bluetooth.command.ConnectionError;
import io.midavik.pod.bluetooth.command.NotifyCommand;
import io.midavik.pod.bluetooth.command.ReadCommand;
import io.midavik.pod.bluetooth.command.WriteCommand;
import io.midavik.pod.model.Pod;

public interface BleEventListener {
	public void onWriteRequest(WriteCommand write);

	public void onAdapterStateChanged(int state);

	public void onBluetoothError(ConnectionError connectionError);

	public void onPodFound(Pod pod);

	public void onPodUpdated(Pod pod);

	public void onPodLost(Pod pod);

	public void onCommandEvent(CharacteristicData characteristicData);

	public void onNotificationEvent(NotifyCommand notifyCommand);

	public void onReadEvent(ReadCommand readCommand);

	public void onConnected();

	public void onDisconnected();

	void onServicesDiscovered();
}
