/*
 * Android bound service that owns one GATT client connection to a pod at a time and bridges the
 * platform Bluetooth stack to the app's command queue and event dispatcher. Clients bind through
 * LocalBinder, call setListener to install the BleEventDispatcher and a fresh BleIoManager, then
 * connect to an address. Platform callbacks arrive in the inner BleGattCallback, which updates
 * connectionState, forwards read, write, descriptor and notification results to the BleIoManager,
 * and publishes connection, discovery, pod and error events to the dispatcher. The GATT handle,
 * connection state and connected address are shared between the public methods and that callback,
 * and the CommandExecutor singleton is handed this service and the discovered services. Scanning
 * is delegated to a BleScanner built in onCreate, and an adapter-state receiver switches Bluetooth
 * back on whenever it turns off.
 */
package io.midavik.pod.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import io.midavik.pod.BleEventDispatcher;
import io.midavik.pod.bluetooth.command.BleCommand;
import io.midavik.pod.bluetooth.command.BleIoManager;
import io.midavik.pod.bluetooth.command.CommandExecutor;
import io.midavik.pod.bluetooth.command.CommandRequest;
import io.midavik.pod.bluetooth.command.ConnectionError;
import io.midavik.pod.bluetooth.command.GattUuids;
import io.midavik.pod.bluetooth.command.WriteCommand;
import io.midavik.pod.model.Pod;
import io.midavik.pod.util.Logger;

import java.util.List;
import java.util.UUID;

public class BleService extends Service {
	private static final String TAG = BleService.class.getSimpleName();
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;

	private BluetoothGatt bluetoothGatt;
	/**
	 * Address from the last connect call; it is set as soon as the attempt starts and is not
	 * cleared on disconnect, so isConnectedTo also checks connectionState.
	 */
	private String connectedAddress;
	/**
	 * Only connect (CONNECTING) and onConnectionStateChange (CONNECTED, DISCONNECTED) change this;
	 * the write helpers refuse to write unless it is CONNECTED.
	 */
	private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

	private BleGattCallback gattCallback;
	/**
	 * Null until setListener runs; every method or callback that uses it needs setListener called
	 * first.
	 */
	private BleIoManager commandQueue;
	private BleEventDispatcher listener;
	/**
	 * Characteristic last passed to setNotification; it is read only for the onDescriptorWrite log
	 * line.
	 */
	private UUID notificationUuid;
	private AdapterStateReceiver stateReceiver;
	/**
	 * Result of the initBluetooth call made in onCreate; later re-initialisation through
	 * ensureBluetoothEnabled does not update it.
	 */
	private boolean initialized = false;
	private BleScanner scanner;

	private IBinder binder = new LocalBinder();

	/**
	 * Chooses the write type by comparing the whole property bitmask for equality, so only a
	 * characteristic whose properties are exactly one write flag gets the matching type. For
	 * example READ plus WRITE (0x02 | 0x08 = 0x0A) matches no case and falls to
	 * WRITE_TYPE_DEFAULT, as does a WRITE_NO_RESPONSE characteristic that also supports notify.
	 */
	private void applyWriteType(BluetoothGattCharacteristic characteristic) {
		Logger.debug(TAG, "setWriteType getUuid=" + characteristic.getUuid() + ", getProperties=" + characteristic.getProperties());
		switch (characteristic.getProperties()) {
		case BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE:
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			break;
		case BluetoothGattCharacteristic.PROPERTY_WRITE:
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			break;
		case BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE:
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
			break;
		default:
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			break;
		}
	}

	/**
	 * Only starts the read; the value arrives later in BleGattCallback.onCharacteristicRead, which
	 * hands it to the command queue. A false return from the platform is logged but not reported
	 * to the queue.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if ((bluetoothAdapter != null) && (bluetoothGatt != null)) {
			boolean read = bluetoothGatt.readCharacteristic(characteristic);
			Logger.debug(TAG, "readCharacteristic characteristic=" + characteristic.getUuid() + ", read=" + read);
		} else {
			Logger.warn(TAG, "BluetoothAdapter not initialized or GattClosed");
		}
	}

	@SuppressWarnings("deprecation")
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic, WriteCommand write) {
		// If the adapter, GATT handle or payload is missing, the call only logs and reports
		// nothing to the queue.
		if ((bluetoothAdapter != null) && (bluetoothGatt != null) && (write.getData() != null)) {
			// The payload's runtime type picks the setValue overload: Integer uses the command's
			// format type at offset 0, String is stored as the string's bytes, and byte[] is
			// stored as given.
			if (write.getData() instanceof Integer) {
				Integer dataInteger = (int) write.getData();
				characteristic.setValue(dataInteger, write.getFormatType(), 0);
				Logger.info(TAG, "writeCharacteristic Integer data="+dataInteger);
			} else if (write.getData() instanceof String) {
				String dataString = (String)write.getData();
				characteristic.setValue(dataString);
				Logger.info(TAG, "writeCharacteristic String data="+dataString);
			} else if (write.getData() instanceof byte[]) {
				byte[] dataArr = (byte[])write.getData();
				characteristic.setValue(dataArr);
				Logger.info(TAG, "writeCharacteristic byte[] data="+dataArr);
			} else {
				// Any other payload type is reported to the queue as a failed write immediately,
				// since no write is issued and no platform callback will follow.
				commandQueue.onCharacteristicWrite(false, bluetoothGatt, characteristic);
				Logger.warn(TAG, "writeCharacteristic data="+write.getData() + " not recognized");
				return;
			}
			// The write type has to be on the characteristic before writeCharacteristic, which
			// sends it with that type.
			applyWriteType(characteristic);
			boolean written = bluetoothGatt.writeCharacteristic(characteristic);
			// A false return means the platform did not start the write, so no
			// onCharacteristicWrite callback arrives and the failure is reported here instead.
			if (!written) {
				commandQueue.onCharacteristicWrite(false, bluetoothGatt, characteristic);
			}
			Logger.debug(TAG, "executeWrite written=" + written + ", UUID=" + characteristic.getUuid() + ", value=" + characteristic.getValue().toString() + ", " + write);
		} else {
			Logger.warn(TAG, "writeCharacteristic FAILURE mBluetoothAdapter=" + bluetoothAdapter + ", mBluetoothGatt=" + bluetoothGatt + ", write=" + write);
		}
	}

	/**
	 * Enable / disable notifications for given characteristic.
	 * @param characteristic - the {@link BluetoothGattCharacteristic} whose notifications are changed
	 * @param enable - notifications are enabled if true
	 */
	public void setNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
		boolean written = false;
		if ((bluetoothAdapter != null) && (bluetoothGatt != null)) {
			notificationUuid = characteristic.getUuid();
			boolean notificationEnabled = bluetoothGatt.setCharacteristicNotification(characteristic, enable);
			// Notifications reach the app only once the remote client configuration descriptor is
			// written; setCharacteristicNotification alone only enables local delivery.
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.clientConfigUuid));
			if (null != descriptor) {
				descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				// The outcome arrives in BleGattCallback.onDescriptorWrite, which passes it to the
				// command queue; when the descriptor is missing nothing is written and no such
				// callback follows.
				written = bluetoothGatt.writeDescriptor(descriptor);
			} else {
				Logger.error(TAG, "localBluetoothGattDescriptor is null");
			}
			Logger.debug(TAG, "setCharacteristicNotification written=" + written + ", notificationEnabled=" + notificationEnabled + ", characteristic=" + characteristic.getUuid());
		} else {
			Logger.warn(TAG, "BluetoothAdapter not initialized, Gatt disconnected");
		}
	}

	/**
	 * Installs the dispatcher used by BleGattCallback and replaces the command queue with a new
	 * BleIoManager bound to it; after a second call, commands held by the earlier queue are no
	 * longer reachable through this service.
	 */
	public void setListener(BleEventDispatcher listener) {
		this.listener = listener;
		commandQueue = new BleIoManager(this, this.listener);
	}

	public void enqueueWrite(WriteCommand write) {
		commandQueue.executeWrite(write);
	}

	public void enqueueCommands(BleCommand... commands) {
		commandQueue.enqueueCommands(commands);
	}
	
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Writes only while connectionState is CONNECTED and a GATT handle exists; otherwise it
	 * returns false without touching the characteristic. Both branches issue the same write. A
	 * non-reliable request has its start result reported to CommandExecutor at once, while a
	 * reliable one gets no report here.
	 */
	public boolean writeIntValue(BluetoothGattCharacteristic characteristic, CommandRequest request, int value) {
		boolean written = false;
		if (!(connectionState != BluetoothProfile.STATE_CONNECTED || (bluetoothGatt == null))) {
			characteristic.setValue(value, request.getFormatType(), 0);
			applyWriteType(characteristic);
			if (request.reliableWrite) {
				written = bluetoothGatt.writeCharacteristic(characteristic);
			} else {
				written = bluetoothGatt.writeCharacteristic(characteristic);
				CommandExecutor.getInstance().notifyListener(written, request);
			}
			Logger.debug(TAG, "writeDataToCharacteristic written=" + written + ", " + request);
		}
		return written;
	}

	/**
	 * Same flow as writeIntValue, but the value is stored as the string's bytes.
	 */
	public boolean writeStringValue(BluetoothGattCharacteristic characteristic, CommandRequest request, String value) {
		boolean written = false;
		if (!(connectionState != BluetoothProfile.STATE_CONNECTED || (bluetoothGatt == null))) {
			characteristic.setValue(value);
			applyWriteType(characteristic);
			if (request.reliableWrite) {
				written = bluetoothGatt.writeCharacteristic(characteristic);
			} else {
				written = bluetoothGatt.writeCharacteristic(characteristic);
				CommandExecutor.getInstance().notifyListener(written, request);
			}
			Logger.debug(TAG, "written=" + written + ", " + request);
		}
		return written;
	}


	public boolean isConnectedTo(Pod pod) {
		// Needs a non-null pod, a CONNECTED state and an address match that ignores case, since
		// hex MAC digits may differ in case; a null connectedAddress makes equalsIgnoreCase return
		// false.
		boolean val = pod != null && getConnectionState() == BluetoothProfile.STATE_CONNECTED && pod.address.equalsIgnoreCase(getConnectedAddress());
		Logger.debug(TAG, "isConnected getConnectionState: " + getConnectionState() + " | getConnectedMacAddress: " + getConnectedAddress() + " | pod: " + pod);
		return val;
		
	}

	/**
	 * Fetches the BluetoothManager once, then re-reads the adapter on every call and asks a
	 * disabled adapter to turn on. enable() only starts the switch-on, so true means no step
	 * failed, not that the adapter is already on; the actual change arrives later as an adapter
	 * state broadcast.
	 */
	public boolean initBluetooth() {
		boolean success = true;
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Logger.error(TAG, "Unable to initializeBluetooth BluetoothManager.");
				return false;
			}
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Logger.error(TAG, "Unable to obtain a BluetoothAdapter.");
			success = false;
		}
		if (bluetoothAdapter != null) {
			if (!bluetoothAdapter.isEnabled()) {
				if (!bluetoothAdapter.enable()) {
					Logger.error(TAG, "Unable to enable BluetoothAdapter");
					success = false;
				}
			}
		}
		return success;
	}

	public void startScan() {
		scanner.startScanning();
	}

	public void stopScan() {
		scanner.stopScanning();
	}

	/**
	 * Returns true straight away when an adapter is present and enabled; otherwise it runs the
	 * full initBluetooth again.
	 */
	public boolean ensureBluetoothEnabled() {
		boolean success = true;
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			success = initBluetooth();
		}
		return success;
	}

	/**
	 * Only requests the disconnect. The GATT handle is closed later in onConnectionStateChange
	 * when DISCONNECTED arrives, so it stays non-null until then.
	 */
	public void disconnect() {
		if (ensureBluetoothEnabled()) {
			if (bluetoothGatt != null) {
				Logger.debug(TAG, "Disconnecting...");
				bluetoothGatt.disconnect();
			} else {
				Logger.info(TAG, "Nothing to disconnect: BluetoothGatt not connected");
			}
		} else {
			Logger.warn(TAG, "BluetoothAdapter cannot be initialized");
		}
	}

	/**
	 * Nulls the handle afterwards so every method that checks bluetoothGatt treats the connection
	 * as gone; an exception from close is printed and swallowed, so the field is still cleared.
	 */
	public void closeGatt() {
		if (bluetoothGatt != null) {
			try {
				bluetoothGatt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			bluetoothGatt = null;
			Logger.info(TAG, "closed, cleaned resources.");
		} else
			Logger.warn(TAG, "Already closed.");
	}

	public void startQueue() {
		commandQueue.startExecution();
	}

	public void stopQueue() {
		commandQueue.clearCommands();
	}

	/**
	 * Returns null while no GATT is open, for example after a disconnect has completed.
	 */
	public List<BluetoothGattService> getServices() {
		return (bluetoothGatt == null) ? null : bluetoothGatt.getServices();
	}

	public int getConnectionState() {
		return connectionState;
	}

	public String getConnectedAddress() {
		return connectedAddress;
	}

	/**
	 * Each validation failure is reported through gattCallback.reportError, which relies on the
	 * dispatcher installed by setListener.
	 */
	public void connect(String address) {
		if (address == null) {
			Logger.warn(TAG, "Unspecified address.");
			gattCallback.reportError(ConnectionError.NULL_ADDRESS);
			return;
		}
		if (bluetoothAdapter == null) {
			Logger.warn(TAG, "BluetoothAdapter not initialized");
			gattCallback.reportError(ConnectionError.BLUETOOTH_ADAPTER_UNINITIALIZED);
			return;
		}
		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Logger.warn(TAG, "Device not found.  Unable to connect.");
			gattCallback.reportError(ConnectionError.DEVICE_NOT_FOUND);
			return;
		}
		// Any previous GATT is closed first, so only one client handle is held at a time.
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
			Logger.warn(TAG, "BluetoothGatt closed.");
		}
		// autoConnect is false, so this is a direct connection attempt; its result arrives in
		// gattCallback.onConnectionStateChange.
		bluetoothGatt = device.connectGatt(this, false, gattCallback);
		Logger.debug(TAG, "Trying to create a new connection.");
		// Address and CONNECTING state are set before any callback, so getConnectedAddress already
		// reports the new target while isConnectedTo stays false until CONNECTED.
		connectedAddress = address;
		connectionState = BluetoothProfile.STATE_CONNECTING;
		// Gives the CommandExecutor singleton a reference to this service on every connect
		// attempt.
		CommandExecutor.getInstance().setBleService(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Lets in-process clients that bind to the service call its methods directly.
	 */
	public class LocalBinder extends Binder {
		public BleService getService() {
			return BleService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The callback must exist before the scanner is built, because the scanner reports pods
		// through it.
		gattCallback = new BleGattCallback();
		// initBluetooth runs before the scanner is created because the scanner keeps the adapter
		// reference passed here; if that is null, the scanner holds null.
		initialized = initBluetooth();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Logger.info(TAG, "Build version is " + Build.VERSION.SDK_INT + ": using KitKatBleScanner");
			scanner = new KitKatBleScanner(bluetoothAdapter, gattCallback);
		} else {
			Logger.info(TAG, "Build version is " + Build.VERSION.SDK_INT + ": using LollipopBleScanner");
			scanner = new KitKatBleScanner(bluetoothAdapter, gattCallback);
		}
		Logger.info(TAG, "Build version is " + Build.VERSION.SDK_INT + ": using " + scanner.getClass().getSimpleName());
		Logger.info(TAG, "onCreate, bluetoothInitialized=" + initialized);
		stateReceiver = new AdapterStateReceiver();
		// Adapter on/off transitions reach handleAdapterStateChange for the service's whole
		// lifetime; onDestroy unregisters the receiver.
		super.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	@Override
	public void onDestroy() {
		Logger.info(TAG, "disconnecting and closing adapter...");
		// Requests a disconnect and closes the GATT at once, since no later callback may come to
		// close it.
		disconnect();
		closeGatt();
		super.unregisterReceiver(stateReceiver);
		super.onDestroy();
	}

	/**
	 * {@link BluetoothGattCallback} implementation
	 */
	public class BleGattCallback extends BluetoothGattCallback {

		/**
		 * Called when the state of the {@link BluetoothAdapter} has changed.
		 */
		public void handleAdapterStateChange() {
			// Reads the current state from the adapter rather than from the broadcast's extras,
			// then publishes it.
			final int state = bluetoothAdapter.getState();
			Logger.info(TAG, "BluetoothAdapterStateReceiver.onReceive state=" + state);
			listener.postAdapterState(state);
			// When the adapter reaches OFF it is switched straight back on; only a refused
			// enable() is reported as an error.
			if (state == BluetoothAdapter.STATE_OFF) {
				if (!bluetoothAdapter.enable())
					reportError(ConnectionError.BLUETOOTH_CANNOT_BE_ENABLED);
			}
		}

		/**
		 * Forwards a Bluetooth error to the listener.
		 */
		public void reportError(ConnectionError error) {
			Logger.info(TAG, "onBluetoothError: " + error);
			listener.postError(error);
		}

		public void reportPodFound(Pod pod) {
			listener.postPodFound(pod);
		}

		public void reportPodUpdated(Pod pod) {
			listener.postPodUpdated(pod);
		}

		public void reportPodLost(Pod pod) {
			listener.postPodLost(pod);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Incoming notifications go to the command queue first and are logged afterwards.
			commandQueue.onCharacteristicChanged(gatt, characteristic);
			Logger.info(TAG, "onCharacteristicChanged gatt=" + gatt + ", characteristic=" + characteristic.getUuid());
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Logger.info(TAG, "onCharacteristicRead status=" + status + ", gatt=" + gatt + ", characteristic=" + characteristic.getUuid());
			// The platform status is reduced to a success flag for the queue; any status other
			// than GATT_SUCCESS counts as a failed read.
			commandQueue.onCharacteristicRead(status == BluetoothGatt.GATT_SUCCESS, gatt, characteristic);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Logger.info(TAG, "onCharacteristicWrite gatt=" + gatt + ", characteristic=" + characteristic.getUuid() + ", status=" + status);
			// For characteristics that GattUuids.isDefaultRhUuid accepts,
			// GATT_INVALID_ATTRIBUTE_LENGTH is treated as success. Every other non-success status
			// stays a failure.
			if (status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) {
				if (GattUuids.isDefaultRhUuid(characteristic.getUuid())) {
					Logger.warn(TAG, "onCharacteristicWrite Forced to assume success.");
					status = BluetoothGatt.GATT_SUCCESS;
				}
			}
			commandQueue.onCharacteristicWrite(status == BluetoothGatt.GATT_SUCCESS, gatt, characteristic);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Only newState drives this method; the status argument is not inspected.
			if (newState == BluetoothProfile.STATE_CONNECTING) {
				Logger.info(TAG, "onConnectionStateChange Connecting");
			} else if (newState == BluetoothProfile.STATE_CONNECTED) {
				Logger.info(TAG, "onConnectionStateChange Connected");
				// connectionState becomes CONNECTED before listeners are told and discovery
				// starts, so writes triggered from these steps pass the state check.
				connectionState = BluetoothProfile.STATE_CONNECTED;
				listener.postConnected();
				boolean started = gatt.discoverServices();
				Logger.info(TAG, "onConnectionStateChange serviceDiscoveryStarted=" + started);
				// A command the executor already holds is checked first, and the executor is reset
				// only after that.
				if (CommandExecutor.getInstance().getCommand() != null) {
					CommandExecutor.getInstance().checkCommand();
				}
				CommandExecutor.getInstance().reset(true);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
				Logger.info(TAG, "onConnectionStateChange Disconnecting");
			} else if(newState == BluetoothProfile.STATE_DISCONNECTED){
				Logger.info(TAG, "onConnectionStateChange Disconnected");
				// The handle is closed once the stack confirms the disconnect; connectedAddress is
				// left as it was.
				connectionState = BluetoothProfile.STATE_DISCONNECTED;
				listener.postDisconnected();
				closeGatt();
			} else {
				Logger.error(TAG, "onConnectionStateChange Unknown new state: " + newState);
				// Any value outside the four profile states throws.
				throw new RuntimeException("Unknown BluetoothProfile state " +	newState);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Logger.info(TAG, "onDescriptorWrite gatt=" + gatt + ", mNotificationUUID=" + notificationUuid + ", status=" + status);
			// Only a success flag and the descriptor's UUID reach the queue.
			commandQueue.onDescriptorWrite(status == BluetoothGatt.GATT_SUCCESS, descriptor.getUuid());
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// Only logged; nothing in this service requests RSSI.
			Logger.info(TAG, "onReadRemoteRssi gatt=" + gatt + ", rssi=" + rssi + ", status=" + status);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Services go to the dispatcher, CommandExecutor and the queue only on success; a
			// failed discovery is just logged and leaves both without services.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Logger.info(TAG, "onServicesDiscovered received successful status: " + status);
				listener.postServicesDiscovered();
				CommandExecutor.getInstance().setGattServices(getServices());
				commandQueue.setGattServices(getServices());
			} else
				Logger.warn(TAG, "onServicesDiscovered received UNsuccessful status: " + status);
		}
	}

	/**
	 * Registered only for ACTION_STATE_CHANGED, so the intent's content is not examined.
	 */
	private class AdapterStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			gattCallback.handleAdapterStateChange();
		}
	}

}
