/*
 * Downloads a URL into a file on a background AsyncTask and reports progress through an optional
 * ProgressDialog and an optional DownloadListener. download() first checks the URL and the
 * network, then starts a DownloadTask that fetches with OkHttp, sends the stored access token and
 * streams the body into the file. The outer instance holds state that the task reads: listener,
 * hasError and cancelled. cancel() sets cancelled and drops the listener, which ends the copy loop
 * and silences later callbacks. setMessage and setListener need to be called before download,
 * because the dialog and onStart read those values when the download starts.
 */
package io.midavik.pod.download;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.MidavikApplication;
import io.midavik.pod.network.ApiClient;
import io.midavik.pod.util.DialogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class FileDownloader {
    private static final String LOG_TAG = FileDownloader.class.getSimpleName();
    private String message = "Downloading file. Please wait...";
    private DownloadListener listener;
    private boolean hasError = false;
    private boolean cancelled = false;
    private Activity activity;

    public FileDownloader(Activity activity) {
        this.activity = activity;
    }

    /**
     * Builds a determinate 0–100 dialog from the current message. Because it is not cancelable,
     * its Cancel button, which calls cancel(), is the user's only way to stop the download.
     */
    private ProgressDialog createProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
        progressDialog.setCancelable(false);

        return progressDialog;
    }

    /**
     * Used both by the Cancel button and by the task's error path. Clearing the listener means
     * onProgress and onComplete no longer fire after this call.
     */
    public void cancel() {
        cancelled = true;
        listener = null;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Does nothing for an empty URL or one that Patterns.WEB_URL rejects. A network type of 0
     * shows the no-connection message and starts no task. When background is true no dialog is
     * made, so the listener callbacks are the only feedback.
     */
    public void download(String url, File file, boolean background) {
        if (!TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches()) {
            if (ApiClient.getNetworkType(activity) == 0) {
                DialogHelper.showMessage(activity,
                        activity.getString(R.string.No_internet_connection),
                        activity.getString(R.string.Network_erro));
            } else {
                new DownloadTask(url, file, background ? null : createProgressDialog()).execute(url);
            }
        }
    }

    private class DownloadTask extends AsyncTask<String, Integer, Long> {
        private ProgressDialog dialog;
        private String url;
        private File file;

        public DownloadTask(String url, File file, ProgressDialog dialog) {
            this.url = url;
            this.file = file;
            this.dialog = dialog;
        }

        /**
         * Ignores the varargs and uses the url given to the constructor. The result is the number
         * of bytes counted before the loop ends or an exception is thrown.
         */
        protected Long doInBackground(String... url) {
            long total = 0;

            try {
                URL downloadUrl = new URL(this.url);

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                // If no token is stored, the header is sent with an empty value.
                final String accessToken = sp.getString("accessToken", "");

                // BASIC logs only the request and status lines, never the Auth-Token or the file.
                HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

                OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
                httpClient.addInterceptor(logging);
                httpClient.readTimeout(100, TimeUnit.SECONDS);
                httpClient.writeTimeout(100, TimeUnit.SECONDS);
                httpClient.connectTimeout(100, TimeUnit.SECONDS);

                final OkHttpClient client = httpClient.build();

                Request.Builder builder = new Request.Builder();
                builder.header("User-Agent", MidavikApplication.getUserAgent(activity));
                builder.header("Auth-Token", accessToken);
                builder.url(downloadUrl);

                Response response = client.newCall(builder.build()).execute();
                // An error answer is a failed download, not a file to hand on.
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                ResponseBody body = response.body();
                // When the length is unknown and below 1, the progress reported stays at 0.
                long length = body.contentLength();
                InputStream input = body.byteStream();
                OutputStream output = new FileOutputStream(file);

                byte data[] = new byte[1024];
                int count;
                // The read happens before the cancelled check, so a chunk read after cancellation
                // is neither written nor counted.
                while ((count = input.read(data)) != -1 && !cancelled)  {
                    total += count;

                    // Multiplies before dividing in long arithmetic. For example, with length 2048
                    // and total 1024, 100*1024/2048 gives 50, whereas dividing first would floor
                    // to 0.
                    publishProgress((int) (length > 0 ? 100 * total / length : 0));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception ex) {
                // Any failure, including a non-2xx status, sets hasError and calls cancel(). The
                // listener is then null, so onFinished shows the error dialog but never calls
                // onComplete.
                Log.e(LOG_TAG, "doInBackground, Error: " + ex.getMessage());
                hasError = true;
                FileDownloader.this.cancel();
            }

            return total;
        }

        protected void onPostExecute(Long result) {
            onFinished(result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (dialog != null) {
                dialog.show();
            }

            if (listener != null) {
                listener.onStart(url);
            }
        }

        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }

        /**
         * Runs on the UI thread through onPostExecute. onComplete fires only when no cancel or
         * error happened while the task ran.
         */
        protected void onFinished(Long total) {
            if (listener != null) {
                listener.onComplete(url, file, total);
            }

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (hasError) {
                DialogHelper.showMessage(activity,
                        activity.getString(R.string.No_internet_connection),
                        activity.getString(R.string.Network_erro));
            }
        }

        /**
         * Only the first published value is used, and pr stays 0 if it cannot be read.
         */
        protected void updateProgress(Integer... progress) {
            if (progress == null || progress.length <= 0) {
                return;
            }

            int pr = 0;
            try {
                pr = progress[0];
            } catch (Exception ex) {}

            if (dialog != null && dialog.isShowing()) {
                dialog.setProgress(pr);
            }

            if (listener != null) {
                listener.onProgress(this.url, pr);
            }
        }
    }

    /**
     * AsyncTask runs all three callbacks on the main thread. total is the byte count returned by
     * doInBackground.
     */
    public interface DownloadListener {
        void onStart(String url);
        void onProgress(String url, int percent);
        void onComplete(String url, File destination, long total);
    }
}
