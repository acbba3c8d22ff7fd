/*
 * Carries a changed characteristic's UUID and raw bytes to the dispatcher.
 */
package io.midavik.pod.bluetooth.command;

import java.util.UUID;

public class CharacteristicData {

    public UUID uuid;

    public byte[] value;

    public CharacteristicData(UUID uuid, byte[] value) {
        this.uuid = uuid;
        this.value = value;
    }

}
