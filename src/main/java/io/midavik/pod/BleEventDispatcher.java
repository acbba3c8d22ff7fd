/*
 * Moves Bluetooth events from the service to registered listeners on the thread whose Looper this
 * Handler was created on. Each public post method wraps an event as a Message with a type code and
 * an optional payload, then queues it. Later, handleMessage reads the code, casts the payload back
 * to its type and calls the matching private dispatch method, which hands the event to every
 * listener in registration order. Posting can therefore happen from any thread, while the
 * callbacks run on one thread in the order the events were posted. The listener list is shared
 * state that addListener and removeListener change directly, not through the queue.
 */
package io.midavik.pod;

import android.os.Handler;
import android.os.Message;

import io.midavik.pod.bluetooth.BleEventListener;
import io.midavik.pod.bluetooth.command.CharacteristicData;
import io.midavik.pod.bluetooth.command.ConnectionError;
import io.midavik.pod.bluetooth.command.NotifyCommand;
import io.midavik.pod.bluetooth.command.ReadCommand;
import io.midavik.pod.bluetooth.command.WriteCommand;
import io.midavik.pod.model.Pod;
import io.midavik.pod.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class BleEventDispatcher extends Handler {
  private static final String TAG = BleEventDispatcher.class.getSimpleName();

  /**
   * These codes are used as Message.what. Each must be unique, because handleMessage chooses the
   * payload cast from the code, and a code with no case is only logged.
   */
  private static final int HANDLER_MESSAGE_ERROR = 0;
  private static final int HANDLER_MESSAGE_ADAPTER_STATE = 1;
  private static final int HANDLER_MESSAGE_GATT_SERVICES_DISCOVERED = 2;
  private static final int HANDLER_MESSAGE_CONNECTED = 3;
  private static final int HANDLER_MESSAGE_DISCONNECTED = 4;
  private static final int HANDLER_MESSAGE_POD_FOUND = 5;
  private static final int HANDLER_MESSAGE_POD_UPDATED = 6;
  private static final int HANDLER_MESSAGE_POD_LOST = 7;
  private static final int HANDLER_MESSAGE_READ = 8;
  private static final int HANDLER_MESSAGE_WRITE = 9;
  private static final int HANDLER_MESSAGE_NOTIFY = 10;
  /**
   * Carries CharacteristicData and reaches listeners as onCommandEvent.
   */
  private static final int HANDLER_MESSAGE_CHARACTERISTIC_CHANGED = 11;

  /**
   * A plain ArrayList, changed and read without locking, so add and remove should run on the
   * handler's thread. A listener that adds or removes listeners inside a callback can make the
   * for-each loops throw ConcurrentModificationException.
   */
  private List<BleEventListener> listeners;
  /**
   * The no-arg Handler constructor binds to the Looper of the calling thread, so the dispatcher
   * must be created on a thread that has one.
   */
  BleEventDispatcher() {
    listeners = new ArrayList<>();
  }

//region private Methods
  private void sendMessage(final int messageType, final Object value) {
    // obtainMessage takes a pooled Message with this handler as its target, and sendToTarget
    // queues it at the back, so handleMessage sees events in posting order.
    obtainMessage(messageType, value).sendToTarget();
  }

  /**
   * Used for events without a payload. msg.obj stays null, and handleMessage never reads it for
   * these codes.
   */
  private void sendSignal(final int messageType) {
    obtainMessage(messageType).sendToTarget();
  }

  /**
   * Every dispatch method has this shape: one call per registered listener, in the order the
   * listeners were added, all on the handler's thread.
   */
  private void dispatchCharacteristic(CharacteristicData characteristicData) {
    for (BleEventListener listener : listeners) {
      listener.onCommandEvent(characteristicData);
    }
  }

  private void dispatchError(ConnectionError error) {
    for (BleEventListener listener : listeners) {
      listener.onBluetoothError(error);
    }
  }

  private void dispatchNotify(NotifyCommand notifyCommand) {
    for (BleEventListener listener : listeners) {
      listener.onNotificationEvent(notifyCommand);
    }
  }

  private void dispatchRead(ReadCommand readCommand) {
    for (BleEventListener listener : listeners) {
      listener.onReadEvent(readCommand);
    }
  }

  private void dispatchWrite(WriteCommand writeCommand) {
    for (BleEventListener listener : listeners) {
      listener.onWriteRequest(writeCommand);
    }
  }

  private void dispatchAdapterState(int state) {
    for (BleEventListener listener : listeners) {
      listener.onAdapterStateChanged(state);
    }
  }

  private void dispatchConnected() {
    for (BleEventListener listener : listeners) {
      listener.onConnected();
    }
  }

  private void dispatchPodFound(Pod pod) {
    for (BleEventListener listener : listeners) {
      listener.onPodFound(pod);
    }
  }

  private void dispatchDisconnected() {
    for (BleEventListener listener : listeners) {
      listener.onDisconnected();
    }
  }

  private void dispatchPodUpdated(Pod pod) {
    for (BleEventListener listener : listeners) {
      listener.onPodUpdated(pod);
    }
  }

  private void dispatchServicesDiscovered() {
    for (BleEventListener listener : listeners) {
      listener.onServicesDiscovered();
    }
  }

  private void dispatchPodLost(Pod pod) {
    for (BleEventListener listener : listeners) {
      listener.onPodLost(pod);
    }
  }

//endregion

//region Public Methods
  public void postServicesDiscovered() {
    sendSignal(HANDLER_MESSAGE_GATT_SERVICES_DISCOVERED);
  }

  public void postAdapterState(int state) {
    // state is boxed into msg.obj and unboxed in handleMessage.
    sendMessage(HANDLER_MESSAGE_ADAPTER_STATE, state);
  }

  public void postCharacteristic(final CharacteristicData characteristicData) {
    sendMessage(HANDLER_MESSAGE_CHARACTERISTIC_CHANGED, characteristicData);
  }

  public void postError(final ConnectionError error) {
    sendMessage(HANDLER_MESSAGE_ERROR, error);
  }

  public void postNotify(final NotifyCommand notifyCommand) {
    sendMessage(HANDLER_MESSAGE_NOTIFY, notifyCommand);
  }

  public void postRead(final ReadCommand readCommand) {
    sendMessage(HANDLER_MESSAGE_READ, readCommand);
  }

  public void postWrite(final WriteCommand writeCommand) {
    sendMessage(HANDLER_MESSAGE_WRITE, writeCommand);
  }


//endregion

  void addListener(BleEventListener bleEventListener) {
    // Duplicates are not checked, so a listener added twice gets each event twice, and
    // removeListener drops only one entry per call.
    listeners.add(bleEventListener);
  }

  public void postPodFound(Pod pod) {
    sendMessage(HANDLER_MESSAGE_POD_FOUND, pod);
  }

  public void postConnected() {
    sendSignal(HANDLER_MESSAGE_CONNECTED);
  }

  void removeListener(BleEventListener bleEventListener) {
    listeners.remove(bleEventListener);
  }

  public void postPodUpdated(Pod pod) {
    sendMessage(HANDLER_MESSAGE_POD_UPDATED, pod);
  }

  public void postDisconnected() {
    sendSignal(HANDLER_MESSAGE_DISCONNECTED);
  }

  public void postPodLost(Pod pod) {
    sendMessage(HANDLER_MESSAGE_POD_LOST, pod);
  }

  //region Override Handler Methods
  @Override
  public void handleMessage(final Message msg) {
    // Each case casts msg.obj to the type its post method stored. A message with a matching code
    // but a different payload type would fail here with ClassCastException.
    switch (msg.what) {
      case HANDLER_MESSAGE_ADAPTER_STATE:
        dispatchAdapterState((int) msg.obj);
        break;
      case HANDLER_MESSAGE_ERROR:
        dispatchError((ConnectionError) msg.obj);
        break;
      case HANDLER_MESSAGE_DISCONNECTED:
        dispatchDisconnected();
        break;
      case HANDLER_MESSAGE_CONNECTED:
        dispatchConnected();
        break;
      case HANDLER_MESSAGE_POD_FOUND:
        dispatchPodFound((Pod) msg.obj);
        break;
      case HANDLER_MESSAGE_POD_UPDATED:
        dispatchPodUpdated((Pod)msg.obj);
        break;
      case HANDLER_MESSAGE_GATT_SERVICES_DISCOVERED:
        Logger.debug(TAG, "GATT_SERVICES_DISCOVERED notifying listeners");
        dispatchServicesDiscovered();
        break;
      case HANDLER_MESSAGE_POD_LOST:
        dispatchPodLost((Pod) msg.obj);
        break;
      case HANDLER_MESSAGE_READ:
        dispatchRead((ReadCommand) msg.obj);
        break;
      case HANDLER_MESSAGE_WRITE:
        dispatchWrite((WriteCommand) msg.obj);
        break;
      case HANDLER_MESSAGE_NOTIFY:
        dispatchNotify((NotifyCommand) msg.obj);
        break;
      case HANDLER_MESSAGE_CHARACTERISTIC_CHANGED:
        dispatchCharacteristic((CharacteristicData) msg.obj);
        break;
      default:
        // Unknown codes are logged and dropped, and no listener is called.
        Logger.e(TAG, "Unknown message type: " + msg.what);

    }
  }
  //endregion
}
