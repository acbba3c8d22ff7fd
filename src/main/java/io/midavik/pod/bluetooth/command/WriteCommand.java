/*
 * A write of an arbitrary data object to one characteristic, with a format type that is passed to
 * BleService along with the command. enableWriteVerification makes BleIoManager read the
 * characteristic back before reporting success. verify chooses the integer format of that read.
 */
package io.midavik.pod.bluetooth.command;

public class WriteCommand
    extends BleCommand
{

    private Object data;

    private int formatType;

    /**
     * Public, and also settable in a chain through setVerify. ReadCommand consults it only when
     * building a verification read for Integer data.
     */
    public boolean verify = false;

    private boolean enableWriteVerification;

    public WriteCommand(String macAddress,
                        GattUuids.CharacteristicId characteristic,
                        Object data,
                        int type,
                        boolean enableWriteVerification)
    {
        // Fixed at three attempts.
        super(macAddress, characteristic, 3);

        this.data = data;
        this.formatType = type;
        this.enableWriteVerification = enableWriteVerification;
    }

    public WriteCommand setVerify(boolean verify)
    {
        this.verify = verify;
        return this;
    }

    public Object getData()
    {
        return data;
    }

    public int getFormatType()
    {
        return formatType;
    }

    public boolean isWriteVerificationEnabled()
    {
        return enableWriteVerification;
    }

    @Override
    public String toString()
    {
        return "Write{" +
            "data=" + data +
            ", formatType=" + formatType +
            ", enableWriteVerification=" + enableWriteVerification +
            ", " + super.toString() +
            '}';
    }

}
