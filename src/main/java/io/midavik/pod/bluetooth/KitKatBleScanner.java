/*
 * Runs a repeating Bluetooth LE scan on a Handler, keeping a table of pods keyed by device address
 * and reporting them as found, updated or lost through BleService.BleGattCallback. Each cycle
 * scans for 15000 ms (0x3A98), or falls back to classic discovery for 20000 ms (0x4e20) when the
 * LE scan fails to start, then stops and pauses 5000 ms (0x1388) before the next cycle. Every
 * sighting stamps the pod with the current cycle number, and at the end of each cycle pods unseen
 * for more than AppConfig.MAX_RETRIES cycles are removed and reported lost. The scanning flag
 * gates both scheduled runnables, so stopScanning halts the loop even if one is already queued.
 */
package io.midavik.pod.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import io.midavik.pod.AppConfig;
import io.midavik.pod.model.Pod;
import io.midavik.pod.util.Logger;
import io.midavik.pod.util.codec.HexEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class KitKatBleScanner implements BleScanner {
	private static final String TAG = KitKatBleScanner.class.getSimpleName();
	private BluetoothAdapter bluetoothAdapter;
	private Handler handler;
	private BleService.BleGattCallback bleCallback;

	private LeScanListener leScanCallback;

	private HashMap<String, ScanPod> pods;

	private int scanCycle = 0;

	private Runnable resumeRunnable, cycleRunnable;

	private boolean scanning;

	public KitKatBleScanner(BluetoothAdapter bluetoothAdapter, BleService.BleGattCallback callback) {
		super();
		this.bluetoothAdapter = bluetoothAdapter;
		this.bleCallback = callback;
		// A Handler built without arguments uses the Looper of the constructing thread, so all
		// scan steps and pod table changes run there.
		this.handler = new Handler();
		this.pods = new HashMap<String, ScanPod>();
		this.leScanCallback = new LeScanListener();
		this.resumeRunnable = new Runnable() {
			@Override
			public void run() {
				resumeScan();
			}
		};
		this.cycleRunnable = new Runnable() {
			@Override
			public void run() {
				endScanCycle();
			}
		};
	}

	private static class ScanPod extends Pod {
		/**
		 * Cycle number of the latest sighting; removeLostPods compares it with scanCycle.
		 */
		private int lastSeenCycle;

		// CONSTRUCTORS

		public ScanPod(String name, String address, int signalStrength, int scanCycle, byte[] scanRecord) {
			super(name, address, signalStrength);
			this.lastSeenCycle = scanCycle;
			parseScanRecord(scanRecord);
		}

		// GETTERS

		public int getLastSeenCycle() {
			return lastSeenCycle;
		}

		// SETTERS

		public void setLastSeenCycle(int scanCycle) {
			this.lastSeenCycle = scanCycle;
			Logger.info(TAG, "Scanned pod '" + getTagName() + "'; last seen in cycle #" + this.lastSeenCycle);
		}

		// PARCELABLE

		public static final Parcelable.Creator CREATOR = new PodCreator();

		/**
		 * Unparcelling through this creator yields a plain Pod, not a ScanPod, so lastSeenCycle is
		 * not carried.
		 */
		public static class PodCreator implements Parcelable.Creator {
			public Pod createPod(Parcel source) {
				return new Pod(source);
			}

			public Pod[] newPodArray(int size) {
				return new Pod[size];
			}

			@Override
			public Object createFromParcel(Parcel in) {
				return createPod(in);
			}

			@Override
			public Object[] newArray(int size) {
				return newPodArray(size);
			}
		}
	}

	private class LeScanListener implements BluetoothAdapter.LeScanCallback {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// Non-pod advertisements are dropped; pod sightings are posted to the handler so the
			// table is touched only on its thread.
			boolean isPod = Pod.isPodAdvertisement(scanRecord);
			Logger.info(TAG, "onLeScan getName=" + device.getName() + ", getAddress=" + device.getAddress() + ", rssi=" + rssi + ", isMidavikPod=" + isPod + ", scanRecord=" + HexEncoder.toHexString(scanRecord));
			if (isPod) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						onPodScanned(device, rssi, scanRecord);
					}
				});
			}
		}
	}

	private void onPodScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {
		final String address = device.getAddress();
		// isKnownPod also refreshes the pod's lastSeenCycle as a side effect.
		if (isKnownPod(address)) {
			Logger.info(TAG, "Scanned existing pod: " + address);
			ScanPod pod = pods.get(address);
			pod.setRssiAndScanRecord(rssi, scanRecord);
			bleCallback.reportPodUpdated(pod);
		} else {
			// A new pod starts with the current cycle as its last sighting.
			ScanPod pod = new ScanPod(device.getName(), address, rssi, scanCycle, scanRecord);
			Logger.info(TAG, "Found new pod: " + pod);
			pods.put(pod.address, pod);
			bleCallback.reportPodFound(pod);
		}
	}

	private boolean isKnownPod(String address) {
		boolean known = pods.containsKey(address);
		if (known)
			pods.get(address).setLastSeenCycle(scanCycle);
		return known;
	}

	private void resumeScan() {
		if (scanning) {
			Logger.info(TAG, "Resuming scan: cycle #" + scanCycle);
			boolean started = bluetoothAdapter.startLeScan(leScanCallback);
			if (started) {
				handler.postDelayed(cycleRunnable, 0x3A98);
			} else {
				bluetoothAdapter.startDiscovery();
				Logger.warn(TAG, "resumeScan: started discovery due to LE scan not starting");
				handler.postDelayed(cycleRunnable, 0x4e20);
			}
		}
	}

	private void endScanCycle() {
		if (scanning) {
			// The counter advances before the lost-pod check, so a pod seen in cycle 4 already has
			// a gap of 1 when cycle 5 begins.
			stopDiscovery();
			handler.postDelayed(resumeRunnable, 0x1388);
			scanCycle++;
			removeLostPods();
		}
	}

	private void stopDiscovery() {
		// Classic discovery runs only when the LE fallback was used, so whichever of the two is
		// active gets stopped.
		if (bluetoothAdapter.isDiscovering())
			bluetoothAdapter.cancelDiscovery();
		else
			bluetoothAdapter.stopLeScan(leScanCallback);
	}

	private void removeLostPods() {
		List<String> lostPods = new ArrayList<String>();
		Iterator<ScanPod> it = pods.values().iterator();
		while (it.hasNext()) {
			ScanPod pod = it.next();
			// drop pods that were not seen for more than the allowed number of scan cycles
			if (scanCycle - pod.getLastSeenCycle() > AppConfig.MAX_RETRIES) {
				lostPods.add(pod.address);
				Logger.info(TAG, "Lost pod '" + pod.getTagName() + "': current scan cycle is " + scanCycle + " while the pod was last seen in " + pod.getLastSeenCycle());
			}
		}
		// Addresses are collected first and removed afterwards, since removing from the map while
		// iterating its values would throw ConcurrentModificationException.
		for (String address : lostPods)
			bleCallback.reportPodLost(pods.remove(address));
	}

	@Override
	public void startScanning() {
		// Repeated calls while scanning do nothing, which keeps a second chain of runnables from
		// being scheduled.
		if (!scanning) {
			scanning = true;
			resumeScan();
		}
	}

	@Override
	public void stopScanning() {
		// Pending runnables are removed and the table is cleared without reporting those pods
		// lost, and the cycle count restarts at 0.
		scanning = false;
		handler.removeCallbacks(resumeRunnable);
		handler.removeCallbacks(cycleRunnable);
		stopDiscovery();
		pods.clear();
		scanCycle = 0;
	}
}
