/*
 * A lazily created shared executor that sends one CommandRequest as an integer or string write to
 * the connected device, and also keeps a five-minute countdown. execute stores the request, and
 * runCommand resolves the characteristic from the services given to setGattServices. It then
 * checks that the GATT is connected to the request's address and hands the write to BleService.
 * runCommand itself reports only failures, through the CommandListener. reset restarts the
 * countdown on timerHandler, which ticks once per second, warns once at 30 seconds and stops at
 * zero.
 */
package io.midavik.pod.bluetooth.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.bluetooth.BleService;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class CommandExecutor
{

    public interface CountdownListener
    {

        void onWarning();
        void onTick(int remainingSeconds);

    }

    public interface CommandListener
    {

        void onCommandResult(boolean success, CommandRequest command);

    }

    private static CommandExecutor instance = null;

    private static final String TAG = CommandExecutor.class.getSimpleName();

    private BleService bleService;

    private List<BluetoothGattService> gattServices;

    private CommandRequest command = null;
    private CommandListener listener = null;
    /**
     * handler runs on the main looper, while timerHandler is bound to the looper of the thread
     * that constructs the executor.
     */
    private Handler handler = new Handler(Looper.getMainLooper()), timerHandler;

    private HashMap<String, List<BluetoothGattService>> serviceMap = new HashMap<>();

    private CountdownListener countdownListener;

    private final int tickMillis = 1000;
    /**
     * Starts at 300000 ms (five minutes) and drops by tickMillis after each reported tick.
     */
    private int remainingMillis = 300000;
    /**
     * Makes onWarning fire only once per countdown; reset clears it.
     */
    private boolean warned = false;

    public CommandExecutor() {
        timerHandler = new Handler();
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static CommandExecutor getInstance() {
        if(instance == null) {
            instance = new CommandExecutor();
        }
        return instance;
    }

    /**
     * The characteristic lookup uses the most recent list passed to setGattServices, whichever
     * device it came from.
     */
    private void runCommand(CommandRequest req) {
        handler.removeCallbacksAndMessages(null);
        final BluetoothGattCharacteristic characteristic = findCharacteristic(req.characteristic);

        if (characteristic == null) {
            // The toast needs bleService as its context, so setBleService must have been called.
            Toast.makeText(bleService, R.string.Something_went_wrong, Toast.LENGTH_SHORT)
                .show();
            if(listener != null) {
                listener.onCommandResult(false, req);
            }
        } else if (bleService.getConnectedAddress() != null &&
            (bleService.getConnectedAddress().equals(req.macAddress) &&
                BluetoothGatt.STATE_CONNECTED == bleService.getConnectionState())) {
            // Reached only when the GATT is connected to req.macAddress. Otherwise nothing is
            // sent and failure is reported.
            if (bleService != null) {
                // An intData of -1 means there is no integer payload, so the string is written
                // instead. A request with neither is reported as failed.
                if (-1 != req.intData) {
                    bleService.writeIntValue(characteristic, req, req.intData);
                } else if (req.stringData != null) {
                    bleService.writeStringValue(characteristic, req, req.stringData);
                } else {
                    if (listener != null) {
                        listener.onCommandResult(false, req);
                    }
                }
            }
        } else if (listener != null) {
            listener.onCommandResult(false, req);
        }
    }

    /**
     * One step of the countdown. A runnable posted tickMillis later reports the whole seconds left
     * and then subtracts one tick. After a reset the listener sees 300, 299 and so on down to 1,
     * then 0 from the terminal branch, about five minutes in all. onWarning fires on the step
     * where remainingMillis reaches 30000, just before onTick(30).
     */
    private void tick() {
        // At zero the chain ends with no further runnable posted. The final onTick(0) goes out
        // only if a listener is set.
        if (this.remainingMillis <= 0) {
            if(this.countdownListener != null) {
                timerHandler.removeCallbacksAndMessages(null);
                this.countdownListener.onTick(0);
            }
            return;
        } else if(this.remainingMillis <= 30000 && !this.warned) {
            this.warned = true;
            if(this.countdownListener != null) {
                this.countdownListener.onWarning();
            }
        }

        this.timerHandler.postDelayed(new Runnable() {
            public void run() {

                if(countdownListener != null) {
                    countdownListener.onTick(remainingMillis / 1000);
                }

                remainingMillis -= tickMillis;
                tick();
            }
        }, tickMillis);
    }

    /**
     * Uses the same short-code expansion as BleIoManager, but over the single most recent service
     * list. It returns the first match in service order, or null.
     */
    public BluetoothGattCharacteristic findCharacteristic(GattUuids.CharacteristicId vChar) {
        if (this.gattServices != null && this.gattServices.size() > 0 && vChar != null) {
            final String shortCode = GattUuids.CharacteristicId.shortCode(vChar);
            if (shortCode != null && shortCode.length() >= 4) {
                final UUID uuid = UUID.fromString("0000" +
                    GattUuids.CharacteristicId.shortCode(vChar) +
                    "-0000-1000-8000-00805f9b34fb");
                for (final BluetoothGattService gattService : this.gattServices) {
                    final List<BluetoothGattCharacteristic> bluetoothGattCharacteristics =
                        gattService.getCharacteristics();
                    for (final BluetoothGattCharacteristic gattCharacteristic : bluetoothGattCharacteristics) {
                        if (gattCharacteristic.getUuid().equals(uuid)) {
                            return gattCharacteristic;
                        }
                    }
                }
            }
        }

        return null;
    }

    public void setBleService(BleService bleService) {
        this.bleService = bleService;
    }

    public void execute(CommandRequest command) {
        this.command = command;
        runCommand(this.command);
    }

    public void setCountdownListener(CountdownListener countdownListener) {
        this.countdownListener = countdownListener;
    }

    /**
     * Keeps the list as the current one used by findCharacteristic, and also stores it in
     * serviceMap under the connected address, so bleService must already be set.
     */
    public void setGattServices(List<BluetoothGattService> gattServices) {
        this.gattServices = gattServices;

        String macAddress = bleService.getConnectedAddress();
        serviceMap.put(macAddress, gattServices);

        Log.d(TAG, "setGattServices - macAddress=" + macAddress +
            ", serviceCount=" + (this.gattServices == null ?
            0 :
            this.gattServices.size()));
    }

    /**
     * Pending ticks are removed first, so a restart never leaves two tick chains running, which
     * would report each second twice.
     */
    public void reset(boolean withTick) {
        this.warned = false;
        this.remainingMillis = 300000;

        this.timerHandler.removeCallbacksAndMessages(null);
        if(withTick) {
            tick();
        }
    }

    /**
     * Reports only when both a service and a listener are set; otherwise the result is dropped.
     */
    public void notifyListener(boolean success, CommandRequest command) {
        if(bleService != null && listener != null) {
            listener.onCommandResult(success, command);
        }
    }

    public CommandRequest getCommand() {
        return this.command;
    }

    /**
     * Reports failure with a null request when the service, the stored request, its address or its
     * characteristic is missing. Nothing happens when all are present or no listener is set.
     */
    public void checkCommand() {
        if((bleService == null ||
            command == null ||
            command.macAddress == null ||
            command.characteristic == null) &&
            listener != null) {
            listener.onCommandResult(false, null);
        }
    }

    /**
     * Integer division; between resets remainingMillis is always a multiple of 1000.
     */
    public int getRemainingSeconds() {
        return remainingMillis / 1000;
    }

    @Override
    public String toString() {
        return "CommandExecutor{" +
                "mBleService=" + bleService +
                ", command=" + command +
                ", mCommandExecutorListener=" + listener +
                ", handler=" + handler +
                '}';
    }

}
