/*
 * A mutable request for a single write by CommandExecutor: the target address, a characteristic
 * id, and either an integer or a string payload.
 */
package io.midavik.pod.bluetooth.command;

import android.bluetooth.BluetoothGattCharacteristic;

public class CommandRequest {

    /**
     * -1 marks that there is no integer payload; runCommand then falls back to stringData.
     */
    public int intData;

    public String macAddress;
    public GattUuids.CharacteristicId characteristic;

    public String stringData;

    public int attempts = 0;

    private int formatType;
    public boolean reliableWrite;

    public CommandRequest(String macAddress, GattUuids.CharacteristicId vChar, int intData, String strData) {
        this.macAddress = macAddress;
        this.characteristic = vChar;
        this.intData = intData;
        this.stringData = strData;
        // Always FORMAT_UINT8 and never changed afterwards, so getFormatType returns this value.
        this.formatType = BluetoothGattCharacteristic.FORMAT_UINT8;
        this.reliableWrite = false;
    }

    public int getFormatType() {
        return this.formatType;
    }

    @Override
    public String toString() {
        return "Command{" +
                "macAddress='" + macAddress + '\'' +
                ", vCharacteristics=" + characteristic +
                ", dataInt=" + intData +
                ", dataStr='" + stringData + '\'' +
                ", formatType=" + formatType +
                ", reliableWrite=" + reliableWrite +
                '}';
    }
}
