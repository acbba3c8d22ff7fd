/*
 * A command that turns notifications for a characteristic on or off. BleIoManager passes isEnable
 * to setNotification and completes the command through onDescriptorWrite.
 */
package io.midavik.pod.bluetooth.command;

public class NotifyCommand
    extends BleCommand
{

    private boolean enable;

    public NotifyCommand(String macAddress,
                         GattUuids.CharacteristicId characteristic,
                         int maxAttempts,
                         boolean enable)
    {
        super(macAddress, characteristic, maxAttempts);

        this.enable = enable;
    }

    public NotifyCommand(String macAddress,
                         GattUuids.CharacteristicId characteristic,
                         boolean enable)
    {
        // Defaults to three attempts.
        this(macAddress, characteristic, 3, enable);
    }

    public boolean isEnable()
    {
        return enable;
    }

    @Override
    public String toString()
    {
        return "Notify{" +
            "mEnable=" + enable +
            ", " + super.toString() +
            '}';
    }

}
