/*
 * Runs a queue of BLE read, write and notify commands one at a time against a BleService, matching
 * each GATT callback to the current command by UUID. Callers use enqueueCommands and then
 * startExecution. executeNextCommand pops the head, and executeCommand resolves the characteristic
 * from the per-address service lists given to setGattServices, issues the operation and arms a
 * timeout on handler. A matching read, write or descriptor callback cancels that timeout and then
 * either posts a CommandResultRunnable or schedules a randomized retry; the runnable reports
 * through the BleEventDispatcher and advances the queue. Writes with verification enabled are
 * followed by a read of the same characteristic, which must return the written data before the
 * write is reported.
 */
package io.midavik.pod.bluetooth.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import io.midavik.pod.BleEventDispatcher;
import io.midavik.pod.bluetooth.BleService;
import io.midavik.pod.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class BleIoManager {
    private static final String TAG = BleIoManager.class.getSimpleName();
    private BleService bleService;
    private BleEventDispatcher bleEventDispatcher;
    /**
     * The command awaiting its GATT callback. Null means idle, which is what startExecution checks
     * before popping the queue.
     */
    private BleCommand currentCommand;
    /**
     * Pending commands in run order. Index 0 runs next, and verification reads are inserted there
     * so they run before anything already queued.
     */
    private List<BleCommand> commandQueue;
    /**
     * Discovered services keyed by device MAC address. The map is created on the first
     * setGattServices call, and findCharacteristic returns null until then.
     */
    private HashMap<String, List<BluetoothGattService>> gattServices;
    /**
     * Carries timeouts, retries and success results. It is bound to the looper of the thread that
     * constructs the manager, and its pending work is removed whenever a command is sent or
     * answered.
     */
    protected Handler handler = new Handler();
    /**
     * Failure results and characteristic-change notifications are delivered on the main thread
     * through this handler.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    protected Random random;

    /**
     * Both collaborators are required up front because every command path uses them.
     */
    public BleIoManager(BleService bleService, BleEventDispatcher appMessageHandler) {
        if (bleService == null || appMessageHandler == null) {
            throw new IllegalArgumentException("BleService or MidavikAppMessageHandler is null");
        }

        this.bleService = bleService;
        this.bleEventDispatcher = appMessageHandler;
        random = new Random();
        commandQueue = new ArrayList<>();
    }

    /**
     * Sends one command and arms its timeout. Reads and writes record the characteristic's own
     * UUID. Notify commands record the client configuration descriptor UUID instead, because their
     * completion arrives through onDescriptorWrite, which compares against it.
     */
    private void executeCommand(final BleCommand command) {
        if (command == null || bleService == null) {
            if (command == null) {
                Logger.e(TAG, "cannot execute command because it's null");
            } else {
                Logger.e(TAG, "cannot execute command because there is no BLEService available: " + command);
            }
        } else {
            Logger.debug(TAG, "Executing command: " + command);
            // Removes anything still pending on handler, so at most one timeout is armed at a
            // time.
            handler.removeCallbacksAndMessages(null);

            BluetoothGattCharacteristic characteristic =
                findCharacteristic(command.getMacAddress(), command.getCharacteristic());

            if (characteristic != null) {
                if (command instanceof ReadCommand) {
                    command.setUuid(characteristic.getUuid());
                    bleService.readCharacteristic(characteristic);
                } else if (command instanceof WriteCommand) {
                    command.setUuid(characteristic.getUuid());
                    bleService.writeCharacteristic(characteristic, (WriteCommand) command);
                } else if (command instanceof NotifyCommand) {
                    command.setUuid(UUID.fromString(GattUuids.clientConfigUuid));
                    bleService.setNotification(characteristic, ((NotifyCommand) command).isEnable());
                } else {
                    // An unknown subclass throws before any timeout is armed.
                    throw new RuntimeException("Unknown command class: " + command.getClass().getName());
                }


                // Time allowed before the command counts as unanswered: 1000 ms for reads and 1500
                // ms otherwise. On expiry, executeRetry counts an attempt and either resends or
                // fails.
                int maxDelay = 1500;
                if (command instanceof ReadCommand) {
                    maxDelay = 1000;
                }
                executeCommandDelayed(command, maxDelay);
            } else {
                // A missing characteristic fails at once with no retry. As when attempts run out,
                // the queue is dropped and the manager goes idle, so startExecution can run again.
                clearCommands();
                command.setSuccess(false);
                mainHandler.post(new CommandResultRunnable(command, false));
                Logger.e(TAG, "executeCommand characteristic: null, command: " + command);
            }
        }
    }

    /**
     * Every timeout and every retry goes through executeRetry, so each delayed resend costs one
     * attempt.
     */
    private void executeCommandDelayed(final BleCommand command, long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                executeRetry(command);
            }
        }, delay);
    }

    /**
     * Shared completion path for characteristic reads and writes. A callback that does not match
     * the current command's UUID is logged and ignored, so a stray or late callback cannot
     * complete or retry the wrong command.
     */
    private void onCharacteristicIo(boolean isSuccessful,
                                    BluetoothGattCharacteristic characteristic) {
        if (currentCommand == null ||
            characteristic == null ||
            !currentCommand.getUuid().equals(characteristic.getUuid())) {
            Logger.warn(TAG, "Characteristic I/O " +
                (isSuccessful ? "" : "un") + "successful, but either the " +
                "current command is null (" + (currentCommand == null) + ") or the " +
                "characteristic is null (" + (characteristic == null) + ") or the current command" +
                "UUID (" + (currentCommand == null ? "N/A" : currentCommand.getUuid()) +
                ") does not match the characteristic UUID (" +
                (characteristic == null ? "N/A" : characteristic.getUuid()) + ")");
            return;
        }

        Logger.debug(TAG, "Characteristic I/O " + (isSuccessful ? "" : "UN") +
            "successful: " + characteristic);
        Logger.debug(TAG, "Current command: " + currentCommand);

        // Cancels the timeout armed by executeCommand before the outcome is handled.
        handler.removeCallbacksAndMessages(null);
        if (isSuccessful) {
            currentCommand.setSuccess(true);

            if (currentCommand instanceof ReadCommand) {
                ReadCommand readCommand = (ReadCommand) currentCommand;
                // Decodes the raw bytes into the read's value format, so listeners and
                // verification see a typed value.
                readCommand.getFormat().setBytes(characteristic.getValue());

                // A read that carries a write is a verification read created by enqueueWrite.
                if (readCommand.hasWriteCommand()) {
                    if (readCommand.isValueVerified()) {
                        // On a match the write is reported, not the verification read. The true
                        // flag makes the runnable start the next command.
                        handler.post(new CommandResultRunnable(readCommand.getWriteCommand(), true));

                        Logger.info(TAG, "validateWrite data verified:\n" +
                            readCommand + ",\n" + readCommand.getWriteCommand());
                    } else {
                        Logger.info(TAG, "validateWrite data NOT verified:\n" +
                            readCommand + ",\n" + readCommand.getWriteCommand());

                        // A mismatch counts against the write's attempts, and the write becomes
                        // the current command again and is sent again while attempts remain.
                        currentCommand = readCommand.getWriteCommand();
                        executeRetry(currentCommand);
                    }
                } else {
                    handler.post(new CommandResultRunnable(currentCommand, true));
                }
            } else if (currentCommand instanceof WriteCommand) {
                WriteCommand writeCommand = (WriteCommand) currentCommand;
                if (writeCommand.isWriteVerificationEnabled()) {
                    // Holds the write back: a read of the same characteristic is queued at the
                    // front and started now. The write is reported only when that read confirms
                    // the value.
                    enqueueWrite(writeCommand);
                } else {
                    handler.post(new CommandResultRunnable(writeCommand, true));
                }
            }
        } else {
            // Picks a random retry delay from 150 up to the maximum. For writes, nextInt(500) +
            // 150 gives 150–649 ms; for reads, nextInt(250) + 150 gives 150–399 ms.
            int maxRetryDelay = 650;
            if (currentCommand instanceof ReadCommand) {
                maxRetryDelay = 400;
            }
            maxRetryDelay = random.nextInt(maxRetryDelay - 150) + 150;

            // The retry goes through executeRetry, which counts the attempt before resending.
            executeCommandDelayed(currentCommand, maxRetryDelay);
            Logger.warn(TAG, "executeCommand retryDelay=" + maxRetryDelay +
                ", " + currentCommand);
        }
    }

    /**
     * Counts an attempt, then resends if attempts remain. With maxAttempts 3, executeNextCommand
     * leaves attempts at 1, and the first retry raises it to 2 and resends. The second retry
     * raises it to 3, so canRetry is false and the command fails after two sends.
     */
    private void executeRetry(BleCommand command) {
        if (command != null) {
            command.incrementAttempts();

            if (command.canRetry()) {
                Logger.e(TAG, "executing Retry for command: " + command);
                executeCommand(command);
            } else {
                // Failure abandons every queued command and leaves the manager idle. The result
                // carries success false, so the runnable does not advance the queue.
                clearCommands();
                command.setSuccess(false);

                mainHandler.post(new CommandResultRunnable(command, false));

                Logger.e(TAG, "executeRetry failed because command is at " +
                    command.getAttempts() +
                    " and its max attempts is  " + command.getMaxAttempts() +
                    ". Command: " + command);
            }
        }
    }

    /**
     * The verification read takes its value format from the write's data type and runs at once,
     * ahead of everything else queued.
     */
    private void enqueueWrite(WriteCommand writeCommand) {
        ReadCommand readCommand = new ReadCommand(writeCommand);
        commandQueue.add(0, readCommand);

        executeNextCommand();
    }

    /**
     * Pops and sends the head of the queue, counting its first attempt here. An empty queue
     * cancels pending handler work and marks the manager idle.
     */
    private void executeNextCommand() {
        if (commandQueue.size() > 0) {
            currentCommand = commandQueue.remove(0);
            currentCommand.incrementAttempts();
            executeCommand(currentCommand);
        } else {
            handler.removeCallbacksAndMessages(null);
            currentCommand = null;
        }

        Logger.info(TAG, "executeNextCommand remaining commands=" + commandQueue.size());
    }

    /**
     * Resolves a characteristic id to the discovered characteristic on one device. The id's short
     * code is expanded with the Bluetooth base UUID, so "1234" becomes
     * 00001234-0000-1000-8000-00805f9b34fb. Services are scanned in order and the first matching
     * characteristic is returned; the result is null when anything is missing.
     */
    public BluetoothGattCharacteristic findCharacteristic(
        String macAddress, GattUuids.CharacteristicId vChar) {
        BluetoothGattCharacteristic foundCharacteristic = null;

        if (macAddress != null && vChar != null && this.gattServices != null) {
            List<BluetoothGattService> services = this.gattServices.get(macAddress);
            if (services != null) {
                String shortCode = GattUuids.CharacteristicId.shortCode(vChar);
                // Codes shorter than four characters are rejected instead of being built into a
                // UUID.
                if (shortCode != null && shortCode.length() >= 4) {
                    UUID codeUuid = UUID.fromString("0000" +
                        GattUuids.CharacteristicId.shortCode(vChar) +
                        "-0000-1000-8000-00805f9b34fb");

                    searchLoop:
                    for (BluetoothGattService gattService : services) {
                        for (BluetoothGattCharacteristic characteristic :
                            gattService.getCharacteristics()) {
                            if (characteristic.getUuid().equals(codeUuid)) {
                                foundCharacteristic = characteristic;
                                break searchLoop;
                            }
                        }
                    }
                }
            }
        }

        return foundCharacteristic;
    }

    /**
     * Starts the queue only when idle. While a command is in flight, the queue advances itself
     * after each success, so a second start is only logged.
     */
    public synchronized void startExecution() {
        if (currentCommand == null) {
            executeNextCommand();
        } else {
            Logger.warn(TAG, "startExecution called while a command is in progress: " +
                currentCommand);
        }
    }

    /**
     * Forwards notifications to the dispatcher on the main thread as a raw UUID and bytes. It does
     * not touch the current command, and the runnable's success flag stays false, so the queue is
     * not advanced.
     */
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic == null || characteristic.getValue() == null) {
            Logger.warn(TAG, "Characteristic changed, but either it's null ("
                + (characteristic == null) + ") or its value is null ("
                + (characteristic == null ? "N/A" : characteristic.getValue()) + ")");
            return;
        }

        Logger.debug(TAG, "Characteristic changed: " + characteristic);
        mainHandler.post(new CommandResultRunnable(characteristic.getUuid(),
            characteristic.getValue()));
    }

    /**
     * Sends a write straight to the service, bypassing the queue. No timeout, retry, verification
     * or result event is set up, and the current command is left as it is.
     */
    public void executeWrite(WriteCommand writeCommand) {
        if (writeCommand != null) {
            BluetoothGattCharacteristic characteristic = findCharacteristic(writeCommand.getMacAddress(), writeCommand.getCharacteristic());
            if (characteristic != null) {
                writeCommand.setUuid(characteristic.getUuid());
                bleService.writeCharacteristic(characteristic, writeCommand);
            } else {
                Logger.e(TAG, "executeCommand characteristic: null, write: " + writeCommand);
            }
        } else {
            Logger.e(TAG, "executeCommand sBLEService=" + bleService + ", write=null");
        }
    }

    /**
     * Stores the list under the address BleService reports as connected at call time, so it must
     * be called while that device is connected. A later call for the same address replaces the
     * list.
     */
    public void setGattServices(List<BluetoothGattService> gattServices) {
        if (this.gattServices == null) {
            this.gattServices = new HashMap<>();
        }

        String macAddress = bleService.getConnectedAddress();
        this.gattServices.put(macAddress, gattServices);

        Logger.info(TAG, "setGattServices - macAddress=" + macAddress +
            ", serviceCount=" + (gattServices == null ? 0 : gattServices.size()));
    }

    public void onCharacteristicRead(boolean isSuccessful, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        onCharacteristicIo(isSuccessful, characteristic);
    }

    /**
     * Completion path for notify commands, matched against the descriptor UUID set in
     * executeCommand. Success reports the command and advances the queue. Failure retries after
     * nextInt(500) + 150, that is 150–649 ms.
     */
    public void onDescriptorWrite(boolean isSuccessful, UUID descriptorUuid) {
        if (!(currentCommand instanceof NotifyCommand) ||
            currentCommand.getUuid() == null ||
            !currentCommand.getUuid().equals(descriptorUuid)) {
            Logger.warn(TAG, "Descriptor write " + (isSuccessful ? "" : "un") + "successful, but either the " +
                "current command is not a Notify (" + (!(currentCommand instanceof NotifyCommand)) + ") or it has no UUID (" +
                (currentCommand == null || currentCommand.getUuid() == null) + ") or the " +
                "UUID (" + (currentCommand == null ? "N/A" : currentCommand.getUuid()) + ") " +
                "does not match the descriptor UUID (" +
                descriptorUuid + ")");
            return;
        }

        Logger.debug(TAG, "Descriptor write " + (isSuccessful ? "" : "UN") +
            "successful: " + descriptorUuid);

        handler.removeCallbacksAndMessages(null);
        if (isSuccessful) {
            currentCommand.setSuccess(true);
            handler.post(new CommandResultRunnable(currentCommand, true));
        } else {
            int maxRetryDelay = random.nextInt(500) + 150;
            executeCommandDelayed(currentCommand, maxRetryDelay);

            Logger.warn(TAG, "descriptor write failed; executeCommand retryDelay=" + maxRetryDelay +
                "ms, " + currentCommand);
        }
    }

    /**
     * Appends the commands in argument order without starting anything, so startExecution must be
     * called afterwards. A null array is ignored.
     */
    public void enqueueCommands(BleCommand... commands) {
        if (commands != null) {
            Collections.addAll(commandQueue, commands);
        }
    }

    /**
     * Empties the queue and marks the manager idle, so startExecution can run again. It does not
     * remove callbacks already posted to either handler.
     */
    public void clearCommands() {
        Logger.warn(TAG, "cleared " + commandQueue.size() + " commands");

        commandQueue.clear();
        currentCommand = null;
    }

    public void onCharacteristicWrite(boolean isSuccessful, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        onCharacteristicIo(isSuccessful, characteristic);
    }

    @Override
    public String toString() {
        return "BleIoManager{" +
            "sBleService=" + bleService +
            ", sServiceHashMap=" + gattServices +
            ", random=" + random +
            ", mHandler=" + handler +
            '}';
    }

    /**
     * Delivers one result to the dispatcher. It is built either from a command and an outcome, or
     * from a changed characteristic's UUID and value; in the second case command is null and only
     * postCharacteristic is called. When success is true it then starts the next queued command,
     * which is how the queue advances.
     */
    private class CommandResultRunnable implements Runnable {

        private BleCommand command;
        private boolean success;
        private CharacteristicData data;

        CommandResultRunnable(BleCommand command, boolean success) {
            this.command = command;
            this.success = success;
        }

        CommandResultRunnable(UUID uuid, byte[] value) {
            data = new CharacteristicData(uuid, value);
        }

        @Override
        public void run() {
            if (command == null) {
                bleEventDispatcher.postCharacteristic(data);
            } else {
                if (command instanceof ReadCommand) {
                    bleEventDispatcher.postRead((ReadCommand) command);
                } else if (command instanceof WriteCommand) {
                    bleEventDispatcher.postWrite((WriteCommand) command);
                } else if (command instanceof NotifyCommand) {
                    bleEventDispatcher.postNotify((NotifyCommand) command);
                }
            }

            if (success) {
                executeNextCommand();
            }
        }

    }

}
