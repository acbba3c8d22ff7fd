/*
 * A read of one characteristic whose bytes are decoded into a BaseValue format. When built from a
 * WriteCommand, it is that write's verification read. It then targets the same address and
 * characteristic and picks a format from the write's data type, and isValueVerified compares the
 * decoded value with the written data.
 */
package io.midavik.pod.bluetooth.command;

import io.midavik.pod.bluetooth.value.BaseValue;
import io.midavik.pod.bluetooth.value.ByteArrayValue;
import io.midavik.pod.bluetooth.value.CompactIntValue;
import io.midavik.pod.bluetooth.value.IntValue;
import io.midavik.pod.bluetooth.value.StringValue;

public class ReadCommand
    extends BleCommand
{

    private BaseValue format;
    private WriteCommand writeCommand;

    public ReadCommand(WriteCommand writeCommand)
    {
        this(writeCommand.getMacAddress(), writeCommand.getCharacteristic(),
            createFormat(writeCommand));

        setWriteCommand(writeCommand);
    }

    private static BaseValue createFormat(WriteCommand writeCommand)
    {
        BaseValue format;

        // Integer data decodes as CompactIntValue when the write's verify flag is set and as
        // IntValue otherwise. String data decodes as StringValue, and any other type as raw bytes.
        if (writeCommand.getData() instanceof Integer)
        {
            format = writeCommand.verify ? new CompactIntValue() : new IntValue();
        }
        else if (writeCommand.getData() instanceof String)
        {
            format = new StringValue();
        }
        else
        {
            format = new ByteArrayValue();
        }

        return format;
    }

    public ReadCommand(String macAddress,
                       GattUuids.CharacteristicId characteristic,
                       BaseValue format)
    {
        // Fixed at three attempts.
        super(macAddress, characteristic, 3);

        this.format = format;
    }

    public void setWriteCommand(WriteCommand writeCommand)
    {
        this.writeCommand = writeCommand;
    }

    public BaseValue getFormat()
    {
        return format;
    }

    public boolean hasWriteCommand()
    {
        return getWriteCommand() != null;
    }

    public boolean isValueVerified()
    {
        // Uses the written object's equals, so the decoded value must match in both type and
        // value; an Integer 5 matches only another Integer 5.
        return hasWriteCommand() &&
            writeCommand.getData().equals(this.getFormat().getValue());
    }

    public WriteCommand getWriteCommand()
    {
        return writeCommand;
    }

    @Override
    public String toString()
    {
        return "Read{" +
            "mBaseValue=" + format +
            ", " + super.toString() +
            '}';
    }

}
