/*
 * Holds the common state of one queued GATT operation: device address, characteristic id, the UUID
 * resolved when the operation is sent, an outcome and an attempt count. BleIoManager sets the UUID
 * and outcome and counts attempts, while subclasses add the operation's payload.
 */
package io.midavik.pod.bluetooth.command;

import java.util.UUID;

public abstract class BleCommand
{

    private String macAddress;
    private GattUuids.CharacteristicId characteristic;
    /**
     * Set when the command is sent. It stays null before that, so matchesCharacteristic returns
     * false.
     */
    private UUID uuid;
    /**
     * A Boolean rather than a boolean, so it is null until an outcome is recorded.
     */
    private Boolean success;
    private int currentAttempts, maxAttempts;

    public BleCommand(
        String macAddress, GattUuids.CharacteristicId characteristic, int maxAttempts)
    {
        this.macAddress = macAddress;
        this.characteristic = characteristic;
        this.maxAttempts = maxAttempts;
        currentAttempts = 0;
    }


    public void incrementAttempts()
    {
        ++currentAttempts;
    }

    public void setSuccess(Boolean success)
    {
        this.success = success;
    }

    public void setUuid(UUID uuid)
    {
        this.uuid = uuid;
    }

    /**
     * Converts the id to a UUID through GattUuids and compares it with the UUID recorded at send
     * time.
     */
    public boolean matchesCharacteristic(
        GattUuids.CharacteristicId characteristicId)
    {
        if (uuid != null)
        {
            UUID compareUuid = GattUuids.CharacteristicId.toUuid(characteristicId);
            return compareUuid.equals(uuid);
        }
        return false;
    }

    /**
     * Strictly less than: with maxAttempts 3 this is true at 0, 1 and 2 attempts and false at 3.
     */
    public boolean canRetry()
    {
        return currentAttempts < maxAttempts;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public GattUuids.CharacteristicId getCharacteristic()
    {
        return characteristic;
    }

    public int getAttempts()
    {
        return currentAttempts;
    }

    public UUID getUuid()
    {
        return uuid;
    }

    public Boolean getSuccess()
    {
        return success;
    }

    public int getMaxAttempts()
    {
        return maxAttempts;
    }

    @Override
    public String toString()
    {
        return "BleIoCommand{" +
            "macAddress='" + macAddress + '\'' +
            ", vCharacteristics=" + characteristic +
            ", uuid=" + uuid +
            ", maxAttempts=" + maxAttempts +
            ", currentAttempts=" + currentAttempts +
            '}';
    }

}
