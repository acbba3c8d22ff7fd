package io.midavik.pod.ui.bluetooth.fragments;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.AppConfig;
import io.midavik.pod.bluetooth.BleEventListener;
import io.midavik.pod.bluetooth.command.CharacteristicData;
import io.midavik.pod.bluetooth.command.CommandExecutor;
import io.midavik.pod.bluetooth.command.CommandExecutor.CountdownListener;
import io.midavik.pod.bluetooth.command.CommandRequest;
import io.midavik.pod.bluetooth.command.ConnectionError;
import io.midavik.pod.bluetooth.command.NotifyCommand;
import io.midavik.pod.network.ApiResponse.Callback;
import io.midavik.pod.download.FileDownloader;
import io.midavik.pod.download.FileDownloader.DownloadListener;
import io.midavik.pod.network.tasks.CloudSyncTask;
import io.midavik.pod.util.DateUtils;
import io.midavik.pod.util.DialogHelper;
import io.midavik.pod.util.DialogHelper.ItemListener;
import io.midavik.pod.util.Logger;
import io.midavik.pod.util.ServerFeatures;
import io.midavik.pod.bluetooth.command.ReadCommand;
import io.midavik.pod.bluetooth.command.GattUuids;
import io.midavik.pod.bluetooth.command.WriteCommand;
import io.midavik.pod.model.Alert;
import io.midavik.pod.model.Pod;
import io.midavik.pod.model.Login;
import io.midavik.pod.model.PodData;
import io.midavik.pod.model.PodInfo;
import io.midavik.pod.model.User;
import io.midavik.pod.ui.bluetooth.PodHomeActivity;
import io.midavik.pod.ui.BaseMidavikFragment;
import io.midavik.pod.ui.toolbar.ProgressHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Abstract class which is responsible for bluetooth functions.
 */
public abstract class PodSyncFragment extends BaseMidavikFragment implements BleEventListener {

  protected static final String logTag = PodSyncFragment.class.getSimpleName();
  FileDownloader downloader;
  /**
   * Field for access to the current pod
   */
  protected Pod pod;
  /**
   * The user's settings store
   */
  protected Login podSettings;
  /**
   * The current parent activity
   */
  protected PodHomeActivity podActivity;
  /**
   * List of records that were executed
   */
  protected List<Alert> records = null;
  /**
   * The main header
   */
  protected ProgressHeader header;

  /**
   * Flag which tells if the view is currently paused. This is useful when async operations are
   * still being run while the user navigates away
   */
  protected boolean paused = false;
  private AlertDialog dialog;

  /**
   * Build the message shown while the connection is about to time out
   *
   * @return the formatted message
   */
  private String buildKeepConnectedMessage() {
    // The remaining seconds come from the shared executor, so each onTick call shows the current
    // value.
    return String.format(getString(R.string.Keep_Pod_connected_d),
        CommandExecutor.getInstance().getRemainingSeconds());
  }

  /**
   * Build the proper filename based on the Pod ID and the current time
   *
   * @param extension the file extension
   * @return file name
   */
  private String buildFileName(String extension) {
    // Gives "Pod_" + trackingId + "_" + tag name + "_" + the formatted current time + extension,
    // e.g. Pod_<id>_<tag>_<time>.pdf.
    String result;
    if ("VendorA".equalsIgnoreCase("VendorB")) {
      result = pod.trackingId + '_' + pod.getTagName() + '_' + DateUtils.fileNameFormat
          .format(new Date());
      result += extension;
    } else {
      result = "Pod_" + pod.trackingId + '_' + pod.getTagName() + '_' + DateUtils.fileNameFormat
          .format(new Date());
      result += extension;
    }
    return result;
  }

  /**
   * Reset the Pod and Tell the user
   */
  private void startShipment() {
    setLoading(true);
    super.getPodComponent().stopScan();
    WriteCommand write = new WriteCommand(pod.address,
        GattUuids.CharacteristicId.SHIPMENT_ACTIVE, Integer.valueOf(0),
        BluetoothGattCharacteristic.FORMAT_UINT8, true);
    // The result of this write arrives in onWriteRequest, matched by SHIPMENT_ACTIVE, not here.
    super.getPodComponent().enqueueCommands(write);
    super.getPodComponent().startSync();
    super.getPodComponent().startScan();
  }

  /**
   * Returns true when the error limit is reached and the kill dialog has been shown. Callers then
   * skip their own retry or stop step.
   */
  private boolean checkTooManyErrors() {
    // syncFailureCount counts cloud sync failures since the last success (syncWithCloud increments
    // and resets it). With syncFailureCount 2 and failedRequestCount 1 the sum is 3, so the kill
    // dialog is shown.
    int errorCount = syncFailureCount + failedRequestCount;
    if (errorCount >= 3) {
      DialogHelper.buildTwoButtonDialog(getActivity(), R.string.Ok, R.string.Kill_Pod,
          getString(R.string.Extended_Server_Error_Title),
          getString(R.string.Extended_Server_Error_Message), null,
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              killPod();
            }
          });
      return true;
    } else {
      return false;
    }
  }

  /**
   * Records the last sync time and writes the shipment stop before the cloud sync runs.
   * killRequested tells onWriteRequest to report the pod as killed.
   */
  private void killPod() {
    killRequested = true;
    int data201Count = PodData.getInstance().removeInvalidReadings(pod);

    User.setLastSync(getActivity(), pod, Calendar.getInstance().getTimeInMillis());
    startShipment();

    if (data201Count > 0) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          DialogHelper
              .showMessage(getActivity(), getString(R.string.Some_of_the_Pod_reading),
                  getString(R.string.Error_Code_201), false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      syncWithCloud(true);
                    }
                  });
        }
      });
    } else {
      syncWithCloud(false);
    }
  }

  @Override
  public void onAdapterStateChanged(int state) {

  }

  @Override
  public void onCommandEvent(CharacteristicData event) {
    podActivity.onLogNotification(event);
  }

  @Override
  public void onBluetoothError(ConnectionError error) {

  }

  @Override
  public void onNotificationEvent(NotifyCommand notify) {

  }

  @Override
  public void onReadEvent(ReadCommand read) {

  }

  @Override
  public void onWriteRequest(WriteCommand write) {
    Logger.debug(logTag,
        "onCommandExecuted success=" + write.getSuccess() + ", " + write);

    // Only shipment writes change state here; every other write is just logged above.
    if (write.matchesCharacteristic(GattUuids.CharacteristicId.SHIPMENT_ACTIVE)) {
      if (write.getSuccess()) {
        podActivity.setLoggingStarted(true);

        // Once shipment is stopped, the executor countdown is reset and the link is closed. The
        // header is then marked inactive, and onDisconnected only shows its dropped-connection
        // dialog while the header is active.
        CommandExecutor.getInstance().reset(false);
        super.getPodComponent().disconnect();
        header.setActive(false);

        // killRequested is set only by killPod, so this picks the "killed" text over the normal success
        // text. It is cleared here so a later ordinary stop shows the success message.
        if (killRequested) {
          killRequested = false;
          DialogHelper.showMessage(getActivity(), getString(R.string.Pod_Killed_Message),
              getString(R.string.Pod_Killed_Title));
        } else {
          DialogHelper
              .showMessage(getActivity(), getString(R.string.Pod_has_synced_and_stopped),
                  getString(R.string.Success));
        }

      } else {
        podActivity.setLoggingStarted(false);
        DialogHelper
            .showMessage(getActivity(), getString(R.string.Unable_to_write_settings),
                getString(R.string.Error));
      }
    }
  }

  @Override
  public void onPodFound(Pod pod) {

  }

  /**
   * Standard implementation of a share intent using EXTRA_STREAM. You should implement your own
   * customizations as well
   *
   * @param file the physical reference
   */
  protected void shareFile(File file) {
    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    intent.putExtra(Intent.EXTRA_SUBJECT, "");
    intent.putExtra(Intent.EXTRA_TEXT, getText(R.string.Pod) + " " + pod.getTagName() + " Report");
    intent.setType(file.getName().endsWith(".csv") ? "text/csv" : "application/pdf");
    ArrayList<Uri> files = new ArrayList<Uri>();
    Uri uri = Uri.fromFile(file);
    files.add(uri);
    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
    startActivity(Intent.createChooser(intent, "Send File Using:"));
  }

  /**
   * Standard implementation of downloading a file by url and offering to share it
   *
   * @param url the url of the remote document
   */
  protected void downloadAndShare(final String url, final String fileName) {
    // downloader holds the latest download so onStop can cancel it.
    downloader = new FileDownloader(getActivity());

    downloader.setMessage(getString(R.string.Downloading));
    downloader.setListener(new DownloadListener() {
      @Override
      public void onStart(String url) {

      }

      @Override
      public void onProgress(String url, int progress) {

      }

      @Override
      public void onComplete(String url, File file, long bytesDownloaded) {
        if (fileName != null && fileName.endsWith(".csv")) {
          shareFile(file);
        } else {
          shareFile(file);
        }
      }
    });

    File destination = new File(Environment.getExternalStorageDirectory(), fileName);
    downloader.download(url, destination, false);
  }

  /**
   * Simple wrapper for sms or email based sharing. The available mail apps are offered as
   * additional targets
   *
   * @param message the message to share
   */
  protected void shareText(String message, boolean mailOnly) {

    // The SMS intent is the chooser's main target. Mail apps are added as extra initial targets.
    Intent intentSms = new Intent(Intent.ACTION_SENDTO,
        Uri.fromParts("smsto", "5550100123", null));
    intentSms.addCategory(Intent.CATEGORY_DEFAULT);
    intentSms.putExtra("sms_body", message);

    Intent intentMailto = new Intent(Intent.ACTION_SENDTO,
        Uri.fromParts("mailto", "reports@mail.example", null));
    PackageManager pm = getActivity().getPackageManager();
    List<ResolveInfo> matches = pm.queryIntentActivities(intentMailto, PackageManager.MATCH_DEFAULT_ONLY);
    List<Intent> targetedShareIntents = new ArrayList<>();
    // One intent per app that resolves mailto, each pinned to its package. If none resolve, only
    // SMS handlers are offered.
    for (ResolveInfo info : matches) {
      Intent targeted = new Intent(Intent.ACTION_SENDTO,
          Uri.fromParts("mailto", "", null));
      targeted.setPackage(info.activityInfo.packageName);
      targeted.putExtra(Intent.EXTRA_EMAIL, "2131165367 " + pod.getTagName());
      targeted.putExtra(Intent.EXTRA_SUBJECT, "");
      targeted.putExtra(Intent.EXTRA_TEXT, message);
      targetedShareIntents.add(targeted);
    }
    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
    chooserIntent.putExtra(Intent.EXTRA_INTENT, intentSms);
    chooserIntent.putExtra(Intent.EXTRA_TITLE, mailOnly ? "Send CSV using:" : "Send text using:");
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));
    startActivity(chooserIntent);
  }

  /**
   * Set the UI loading state
   *
   * @param loading if loading is active
   */
  public abstract void setLoading(boolean loading);

  /**
   * This method is called when the Pod's data has been synced into the Android device and is ready
   * to processed
   *
   * @param success is the data was loaded or not
   * @param fullSyncTime the original start time of the sync (used for metrics)
   */
  public void onPodSyncDone(boolean success, long fullSyncTime) {
    Logger.debug(logTag, "onPodSyncDone success=" + success + "fullSyncTime=" + fullSyncTime);
  }

  @Override
  public void onConnected() {

  }

  @Override
  public void onPodUpdated(Pod pod) {

  }

  /**
   * This method will use {@link CloudSyncTask} to synchronize the data with the cloud
   * storage. It also contains generic logic for handling errors.
   */
  protected void syncWithCloud(final boolean errorExists) {
    // One timestamp is used for both the sync record and the stored last-sync time, so the two
    // always match.
    final long now = Calendar.getInstance().getTimeInMillis();
    final PodInfo info = podActivity
        .buildSyncRecord(3, pod.trackingId, now, errorExists ? 1 : 0);
    // errorExists maps to 1 or 0 for both the record argument and the log condition.
    info.setLogCondition(errorExists ? 1 : 0);

    final CloudSyncTask syncTask = new CloudSyncTask(getActivity());
    syncTask.setLoadingMessageId(R.string.Syncing_with_Cloud);
    syncTask.setCallback(new Callback() {
      @Override
      public void onResult(boolean success, Object data, int statusCode) {
        if (success) {
          // A success clears the failure count used by checkTooManyErrors.
          syncFailureCount = 0;
          User.setLastSync(getActivity(), pod, now);
          startShipment();
        } else {
          syncFailureCount++;
          String message;
          // A String payload is shown as the server's own message; any other payload, or null,
          // falls back to the generic sync error.
          if (data != null && (data instanceof String)) {
            message = (String) data;
          } else {
            message = getString(R.string.Pod_has_synced_error);
          }

          // For this server reply the same record is sent again with its stop time cleared, with
          // no dialog. syncFailureCount has still been incremented for this failure.
          if (message.startsWith("Stop time has already been set")) {
            // the stop time is already set, so send the record again without it
            info.setStopLoggingTime(0);
            syncTask.sync(info);
          } else {
            // generic case, display the error message and allow a retry
            DialogHelper.buildTwoButtonDialog(getActivity(),
                R.string.Retry, getString(R.string.Error),
                message,
                new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    // Retry rebuilds the record with a new timestamp through syncWithCloud, unless
                    // the error limit has been reached.
                    if (!checkTooManyErrors()) {
                      syncWithCloud(errorExists);
                    }
                  }
                }, null);
          }
        }
      }
    });

    syncTask.sync(info);
  }

  @Override
  public void onDisconnected() {
    /*
     * This prevents us from executing the following called if the user actively disconnected
     * the device by cancelling the connection
     */
    if (header.isActive() && !paused) {
      super.getPodComponent().stopScan();
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          DialogHelper.showMessage(getActivity(), getString(R.string.Please_ensure_you_are),
              getString(R.string.Connection_Dropped), false,
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  closeSession();
                }
              });
        }
      });
    }
  }

  @Override
  public void onPodLost(Pod pod) {

  }

  @Override
  public void onServicesDiscovered() {

  }

  /**
   * The Pod can be made to buzz while connected. This can be helpful for users to determine how to
   * locate the device
   */
  protected void playBuzzer() {
    int state = 1;
    WriteCommand buzz = new WriteCommand(pod.address, GattUuids.CharacteristicId.FIND_ME, state,
        BluetoothGattCharacteristic.FORMAT_UINT8, false);
    Logger.debug(logTag, "playBuzzer write=" + buzz);
    super.getPodComponent().notifyStatus(buzz);
  }

  /**
   * This method is called when leaving the screen and terminated the bluetooth connection.
   */
  protected void closeSession() {
    // Set before disconnecting so that the onDisconnected call this disconnect can cause finds
    // paused set and skips the "Connection Dropped" dialog.
    paused = true;
    if (dialog != null && dialog.isShowing()) {
      dialog.cancel();
    }
    super.getPodComponent().disconnect();
    getActivity().finish();
  }

  /**
   * This is the core method for updating the UI with all the data that has been loaded
   */
  public abstract void refreshUi();

  /**
   * Stop logging with the device
   */
  protected void stopPod() {

    // Stopping is refused while podActivity reports it is active.
    if (podActivity.isActive()) {
      DialogHelper.showMessage(getActivity(), getString(R.string.Log_Download_Error),
          getString(R.string.Error));
    } else if (DateUtils.isInPast(pod.lastActiveTime)) {
      // check for too many errors before stopping the shipment
      if (!checkTooManyErrors()) {
        // A nonzero rejectedRequestCount offers the kill option instead of the stop confirmation
        // and is zeroed, so the next attempt gets the normal two-step confirmation.
        if (rejectedRequestCount > 0) {
          // reset the counter
          rejectedRequestCount = 0;
          DialogHelper.buildTwoButtonDialog(getActivity(), R.string.Ok, R.string.Kill_Pod,
              getString(R.string.Something_Went_Wrong_Title),
              getString(R.string.Something_Went_Wrong_Message), null,
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  killPod();
                }
              });
        } else {
          // A normal stop needs two confirmations before finalizeSync runs.
          DialogHelper.buildTwoButtonDialog(getActivity(), getString(R.string.Stop_Pod),
              getString(R.string.Are_you_sure_stop_Pod), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              DialogHelper.buildYesNoDialog(getActivity(), getString(R.string.Confirm),
                  getString(R.string.Are_you_sure_stop_Pod_2nd_confirm),
                  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      finalizeSync();
                    }
                  });
            }
          });
        }
      }
    } else {
      // this device has not started logging yet
      DialogHelper.buildTwoButtonDialog(getActivity(), R.string.Stop, R.string.Cancel,
          getString(R.string.Delayed_Started_Pod),
          getString(R.string.This_Pod_has_not_started),
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              finalizeSync();
            }
          }, null, true);
    }
  }

  protected void finalizeSync() {

    // Invalid readings are removed before syncing. errorExists is true only when at least one
    // reading was removed, and then only after the user dismisses the 201 message.
    int data201Count = PodData.getInstance().removeInvalidReadings(pod);

    if (data201Count > 0) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          DialogHelper
              .showMessage(getActivity(), getString(R.string.Some_of_the_Pod_reading),
                  getString(R.string.Error_Code_201), false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      syncWithCloud(true);
                    }
                  });
        }
      });
    } else {
      syncWithCloud(false);
    }
  }

  /**
   * Listens to the connection countdown and warns the user before the connection times out
   */
  public class ConnectionTimeoutListener implements CountdownListener {

    /**
     * Makes sure the dropped-connection dialog appears only once per countdown; each new warning
     * re-arms it.
     */
    boolean errorShown = false;

    @Override
    public void onWarning() {
      errorShown = false;
      // Kept in the field so onTick can refresh or cancel it and closeSession can cancel it.
      dialog = DialogHelper.buildTwoButtonDialog(getActivity(), R.string.Extend_Time, R.string.Ok,
          getString(R.string.Connection_Timeout), buildKeepConnectedMessage(),
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              CommandRequest send = new CommandRequest(pod.address,
                  GattUuids.CharacteristicId.TIMEOUT_RESET, 1, null);
              // Extend Time writes TIMEOUT_RESET to the pod and restarts the executor's countdown.
              CommandExecutor.getInstance().execute(send);
              CommandExecutor.getInstance().reset(true);
            }
          }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
              }
            }
          });
    }

    @Override
    public void onTick(int seconds) {
      // Zero or fewer seconds means the countdown has run out.
      if (seconds <= 0) {
        if (!errorShown) {
          errorShown = true;
          if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
          }
          DialogHelper.showMessage(getActivity(),
              getString(R.string.Please_ensure_you_are),
              getString(R.string.Connection_Dropped), false,
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  closeSession();
                }
              });
        }
      } else {
        if (dialog != null && dialog.isShowing()) {
          // Keeps the remaining-seconds text current while the warning is visible.
          dialog.setMessage(buildKeepConnectedMessage());
        }
      }
    }
  }

  protected void showSharingOptions() {
    if (podActivity.isActive()) {
      DialogHelper.showMessage(getActivity(), getString(R.string.Log_Download_Error),
          getString(R.string.Error));
    } else {

      ItemListener callback = new ItemListener() {
        @Override
        public void onItemSelected(int index, String value) {
          String url;

          // The offset is empty when the server lacks time zone support for the user's zone. In
          // that case the URL has no query string yet, which is why the vendor parameter below
          // picks "?" or "&".
          String offset = ServerFeatures.supportsTimeZone(podSettings.timeZone) ? ("?offset=" + DateUtils.getTimeZoneOffset()) : "";

          // Indexes follow the order of the items passed to showListDialog: 0 PDF, 1 CSV, 2
          // tracking link.
          switch (index) {
            case 0:
              if ("VendorA".equalsIgnoreCase("VendorB")) {
                if ("F".equalsIgnoreCase(podSettings.temperatureFormat)) {
                  url = AppConfig.reportPdfUrl + "?sessionID=" + pod.trackingId
                      + "&onePage=true&units=fahrenheit";
                  downloadAndShare(url, buildFileName(".pdf"));
                } else {
                  url = AppConfig.reportPdfUrl + "?sessionID=" + pod.trackingId
                      + "&onePage=true&units=celsius";
                  downloadAndShare(url, buildFileName(".pdf"));
                }
              } else if ("VendorB".equalsIgnoreCase("VendorB")) {

                // the vendor parameter starts the query when there is no offset
                url = AppConfig.reportApiUrl + "api/v0.6/pdf/" + pod.trackingId + offset
                    + (offset.isEmpty() ? "?" : "&") + "vendor=deltatrak";
                downloadAndShare(url, buildFileName(".pdf"));

              } else {
                url = AppConfig.reportApiUrl + "api/v0.6/pdf/" + pod.trackingId + offset;
                downloadAndShare(url, buildFileName(".pdf"));
              }
              break;
            case 1:
              url = AppConfig.reportApiUrl + "package/logdownload/" + pod.trackingId + offset;
              downloadAndShare(url, buildFileName(".csv"));
              break;
            case 2:
              // TODO need to extract this string
              String message = "Check out my Logger " + pod.getTagName()
                  + " with the following tracking link\n";
              message += AppConfig.cloudUrl + "#/pods/" + pod.trackingId;
              shareText(message, false);
              break;
          }
        }

        @Override
        public void onCancel() {
        }
      };

      if ("VendorA".equalsIgnoreCase("VendorB")) {
        DialogHelper.showListDialog(getActivity(), R.string.Select_Sharing_Option,
            callback, getString(R.string.Share_PDF),
            getString(R.string.Share_CSV));
      } else {
        DialogHelper.showListDialog(getActivity(), R.string.Select_Sharing_Option, callback,
            getString(R.string.Share_PDF), getString(R.string.Share_CSV),
            getString(R.string.Share_Tracking_Link));
      }
    }
  }

  /**
   * Simple getter method for obtaining the current set of records
   * @return the list of records
   */
  public List<Alert> getRecords() {
    return records;
  }

  /**
   * Mainly a convenience method for exiting the parent activity
   */
  public void exitSession() {
    closeSession();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // showSharingOptions reads the time zone and temperature format from these settings.
    podSettings = new Login(getActivity());
  }

  /**
   * Cleanup any listeners or other open handles
   */
  @Override
  public void onDetach() {
    // Leaving the host activity always drops the BLE connection.
    super.getPodComponent().disconnect();
    super.onDetach();
  }

  @Override
  public void onPause() {
    super.onPause();
    paused = true;
    // Listeners are detached while paused. onResume attaches a new ConnectionTimeoutListener, so
    // its errorShown flag starts fresh.
    CommandExecutor.getInstance().setCountdownListener(null);
    super.getPodComponent().removeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Cleared before listeners are re-added so connection events after resume are handled again.
    paused = false;
    super.getPodComponent().addListener(this);
    CommandExecutor.getInstance().setCountdownListener(new ConnectionTimeoutListener());
  }

  @Override
  public void onStop() {
    super.onStop();
    // downloader stays null until downloadAndShare has run.
    if (downloader != null) {
      downloader.cancel();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    paused = false;
    /**
     * Very important to hook into the parent container so we can communicate UI events back to the
     * parent activity
     */
    pod = getArguments().getParcelable("pod");
    if (getActivity() instanceof PodHomeActivity) {
      podActivity = (PodHomeActivity) getActivity();
      // Registers this fragment with the activity so it can send UI events here.
      podActivity.setSyncFragment(this);
      header = podActivity.getHeader();
    }
  }
}
