/*
 * Four constants naming reasons a connection attempt could not start.
 */
package io.midavik.pod.bluetooth.command;

public enum ConnectionError
{

    NULL_ADDRESS,
    BLUETOOTH_ADAPTER_UNINITIALIZED,
    DEVICE_NOT_FOUND,
    BLUETOOTH_CANNOT_BE_ENABLED

}
