/*
 * Minimal contract to start and stop a Bluetooth LE scan.
 */
package io.midavik.pod.bluetooth;

public interface BleScanner {
	public void startScanning();
	public void stopScanning();
}
