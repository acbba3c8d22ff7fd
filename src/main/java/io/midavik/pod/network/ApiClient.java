/*
 * Sends HTTP requests to the app's servers on background threads and hands each reply back on the
 * main thread. sendRequest checks connectivity first: offline, it answers from a cached file,
 * defers to an offline listener or shows a message, and can queue a retry. Online, it builds a
 * GET, POST or PUT with JSON or multipart body and headers, runs it on a new thread through one
 * HTTP client shared by all instances, and reads the body with readResponse. showProgress posts
 * show and hide steps to the main thread, and the shared running flag is checked between steps so
 * a stopped client reports onLoadingChanged(true) instead of a result.
 */
package io.midavik.pod.network;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.AppConfig;
import io.midavik.pod.MidavikApplication;
import io.midavik.pod.cookie.CookiePolicy;
import io.midavik.pod.cookie.MultipartBuilder;
import io.midavik.pod.cookie.FileBody;
import io.midavik.pod.cookie.StringBody;
import io.midavik.pod.util.DialogHelper;
import io.midavik.pod.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@SuppressLint("DefaultLocale")
public class ApiClient {

    public final static String TAG = ApiClient.class.getSimpleName();

    /**
     * Shared by every instance and created by the first constructor call. The no-argument Handler
     * binds to that thread's Looper, so the first client must be built on a thread that has one,
     * normally the main thread.
     */
    private static Handler mainHandler = null;
    /**
     * One client for all instances. Its thread-safe connection manager lets the worker threads of
     * several requests use it at once.
     */
    private static DefaultHttpClient httpClient = null;
    /**
     * Created on first use and shared by all clients. Each queued Runnable is a new object, so the
     * same request queued twice makes two entries.
     */
    private static Set<Runnable> pendingTasks = null;

    private Dialog progressDialog = null;
    private View progressView = null;

    /**
     * Read once in the constructor. A token saved to preferences later is not seen by this
     * instance.
     */
    private String authToken = null;
    /**
     * When true, fileManager must be set before sendRequest, which asks it for the cache file.
     */
    private boolean cacheResponse = false;
    private boolean retryWhenOnline = false;
    private FileUtils fileManager = null;

    /**
     * Basic authentication is added only when both of these are non-null.
     */
    private String username = null;
    private String password = null;

    private OfflineListener offlineHandler;
    private ResponseListener responseHandler;

    private Context context;
    private String userAgent;
    /**
     * Checked before sending, after building the request, during reading and after reading. When
     * false, the request stops and reports onLoadingChanged(true) instead of onComplete.
     */
    private AtomicBoolean running;

    public ApiClient(Context context) {
        if (mainHandler == null) {
            mainHandler = new Handler();
        }

        this.context = context;
        if (httpClient == null) {
            httpClient = createHttpClient();
        }

        this.running = new AtomicBoolean(true);

        // Missing key gives null, and then no Auth-Token header is sent.
        authToken = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("accessToken", null);

        // The hide step is posted, so it reads progressView and progressDialog when it runs, not
        // when it is queued.
        showProgress(false);
        userAgent = MidavikApplication.getUserAgent(context);
    }

    // Returns 1 for Wi-Fi, 2 for mobile data and 0 when offline or unknown.
    public static int getNetworkType(Context context) {
        // Without a context there is no way to reach the connectivity service, so this counts as
        // offline.
        if (context == null)
            return 0;

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return 2;
            }
        }

        return 0;
    }

    // Reads the whole body line by line, reporting progress when the length is known. A failed
    // read is thrown on, so a cut-off body is never taken as the whole answer.
    private String readResponse(long totalSize, InputStream content) throws IOException {
        long progress = 0;
        String result = null;
        ResponseListener handler = null;
        int percentage = 0;
        int size = 0;

        if (null != content) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            StringBuilder response = new StringBuilder();
            String line = null;

            // A length of zero or less means unknown, so no listener is used and no progress is
            // reported.
            if (totalSize > 0) {
                handler = responseHandler;
            }

            try {
                if (handler != null) {
                    handler.onProgress(0);
                }

                // Progress counts characters without the newline, measured against a length in
                // bytes, so the last step before the final 100 may fall short of it.
                while ((line = reader.readLine()) != null) {
                    response.append(line + '\n');
                    progress += line.length();

                    // Returns the lines read so far, and the finally block still closes the
                    // stream.
                    if (!running.get()) {
                        result = response.toString();
                        return result;
                    }

                    if (handler != null) {
                        // With totalSize 2000 and 500 characters read, size is 500 * 100 / 2000 =
                        // 25. onProgress fires only when this whole percent changes.
                        size = (int) (progress * 100 / totalSize);
                        if (size != percentage) {
                            percentage = size;
                            handler.onProgress(percentage);
                        }
                    }
                }

                if (handler != null) {
                    handler.onProgress(100);
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                // Runs on success, on a stop and on a failed read, so the stream is always closed
                // here.
                try {
                    content.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A null stream returns null.
            result = response.toString();
        }

        return result;
    }

    /**
     * NO_WRAP keeps the encoded value on one line so it fits in a header. For username "a" and
     * password "b", "a:b" encodes to "YTpi" and the result is "Basic YTpi".
     */
    public static String basicAuth(String username, String password) {
        String credentials = username + ":" + password;
        return "Basic " + new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP));
    }

    private void addPendingTask(Runnable r) {
        if (pendingTasks == null) {
            pendingTasks = new HashSet<Runnable>();
        }

        pendingTasks.add(r);
    }

    private void showProgress(final boolean show) {
        // Posted because views and dialogs may only be changed on the main thread, while this is
        // called from worker threads too.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // progressView wins when both it and a dialog are set.
                    if (show) {
                        if (progressView != null) {
                            progressView.setVisibility(View.VISIBLE);
                        } else if (progressDialog != null) {
                            // Not cancelable, so the dialog stays until the request finishes and
                            // hides it.
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                    } else {
                        if (progressView != null) {
                            // INVISIBLE keeps the view's layout space, so the screen does not
                            // shift when it hides.
                            progressView.setVisibility(View.INVISIBLE);
                        } else if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    // A failure here, such as a dialog whose window has gone, is only logged, so
                    // it cannot stop the request.
                    e.printStackTrace();
                }
            }
        });
    }

    private DefaultHttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();

        // HTTP/1.1 with expect-continue lets the server refuse a request before a large body is
        // sent.
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, true);
        // Waits up to 45 s to connect and up to 50 s between reads of the reply.
        HttpConnectionParams.setConnectionTimeout(params, 45000);
        HttpConnectionParams.setSoTimeout(params, 50000);

        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // Plain http goes to port 80 and https to port 443.
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

        return new DefaultHttpClient(conMgr, params);
    }

    public void setProgressDialog(Dialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    public void setProgressView(View view) {
        this.progressView = view;
    }

    public void setResponseHandler(ResponseListener handler) {
        this.responseHandler = handler;
    }

    public void setOfflineHandler(OfflineListener handler) {
        this.offlineHandler = handler;
    }

    /**
     * Returns at once. The network work runs on a new thread, and the result arrives through
     * responseHandler.onComplete on the main thread.
     */
    public void sendRequest(final String path, final int requestId,
            final String method, final boolean silent, final String data,
            final ArrayList<BasicNameValuePair> params, final RequestType apiType) {

        if (!running.get()) {
            if (responseHandler != null) {
                responseHandler.onLoadingChanged(true);
            }

            return;
        }

        File cacheFile = null;
        if (cacheResponse) {
            // The name hashes path, id and body together. For path "/users", id 3 and null data,
            // the key is "/users3null".hashCode() + ".req", so only an identical request reads the
            // same file.
            cacheFile = fileManager.getFile((path + requestId + data).hashCode() + ".req");
        }

        // A type of 0 means no connected Wi-Fi or mobile network.
        if (getNetworkType(context) == 0) {
            if (cacheResponse) {
                // The cached reply is handed back as status 200 right away, with no background
                // thread.
                responseHandler.onComplete(requestId, 200, FileUtils.readFile(cacheFile));
            } else if (offlineHandler != null) {
                offlineHandler.onRequestDeferred(requestId, this);
            } else {
                DialogHelper.showMessage(context,
                        context.getString(R.string.No_internet_connection),
                        context.getString(R.string.Network_erro));

                if (responseHandler != null) {
                    responseHandler.onLoadingChanged(true);
                }
            }

            // Queued whether or not a cache, listener or message handled the failure above. The
            // Runnable repeats the same call with the same arguments.
            if (retryWhenOnline) {
                addPendingTask(new Runnable() {
                    @Override
                    public void run() {
                        sendRequest(path, requestId, method, silent, data, params, apiType);
                    }
                });
            }
        } else {
            RequestType type = apiType;
            if (type == null) {
                type = RequestType.SERVICE;
            }

            String url = null;
            // IMAGE has no case of its own and falls to the default, the same as SERVICE.
            switch (type) {
                case SERVICE:
                    url = AppConfig.apiUrl + path;
                    break;

                case UPLOAD:
                    url = AppConfig.reportApiUrl + path;
                    break;

                case EXTERNAL:
                    url = path;
                    break;

                default:
                    url = AppConfig.apiUrl + path;
                    break;
            }

            // A silent request posts a hide, so a shown indicator is removed and none appears.
            showProgress(!silent);
            final String finalUrl = url;
            final File finalCacheFile = cacheFile;

            Runnable job = new Runnable() {
                @Override
                public void run() {
                    int statusCode = 0;
                    String response = null;
                    HttpUriRequest request = null;
                    // Each request keeps its own error, so requests of one client running at once
                    // cannot reset or overwrite each other's.
                    String lastError = null;

                    try {
                        // Matched by substring in lower case and tried in the order get, post,
                        // put, so "GET" and "httpGet" both pick HttpGet.
                        if (method.toLowerCase().contains("get")) {
                            HttpGet httpRequest = new HttpGet(finalUrl);
                            request = httpRequest;

                            if (authToken != null) {
                                httpRequest.addHeader("Auth-Token", authToken);
                            }

                            httpRequest.addHeader("Accept", "application/json, api_version=1");
                            httpRequest.addHeader("Content-Type", "application/json; charset=utf-8");
                            httpRequest.addHeader("User-Agent", userAgent);
                        } else if (method.toLowerCase().contains("post")) {
                            HttpPost httpRequest = new HttpPost(finalUrl);
                            request = httpRequest;

                            // A multipart POST is sent without the Auth-Token header.
                            if (authToken != null && params == null) {
                                httpRequest.addHeader("Auth-Token", authToken);
                            }

                            // Every POST carries the device locale as a tag, such as "en-US".
                            httpRequest.addHeader("Accept-Language", Locale.getDefault().toLanguageTag());

                            if (params != null) {
                                // "qqfile" entries are uploaded as JPEG files, the rest as text parts.
                                MultipartBuilder mpe = new MultipartBuilder(CookiePolicy.BROWSER_COMPATIBLE);

                                for (int i = 0; i < params.size(); i++) {
                                    BasicNameValuePair param = params.get(i);

                                    if (param.getName().equalsIgnoreCase("qqfile")) {
                                        String filename = param.getValue();
                                        // Keeps the part after the last slash, so
                                        // "/sdcard/a/pic.jpg" gives "pic.jpg". With no slash,
                                        // lastIndexOf gives -1, and the whole string is kept.
                                        filename = filename.substring(filename.lastIndexOf("/") + 1, filename.length());

                                        FileBody body = new FileBody(new File(param.getValue()), "image/jpeg", filename);
                                        mpe.addPart(param.getName(), body);
                                    } else {
                                        mpe.addPart(param.getName(), new StringBody(param.getValue()));
                                    }
                                }

                                httpRequest.setEntity(mpe);
                            } else {
                                httpRequest.addHeader("Accept", "application/json, api_version=1");
                                httpRequest.addHeader("Content-Type", "application/json; charset=utf-8");
                                httpRequest.addHeader("User-Agent", userAgent);
                            }

                            // setEntity keeps only the last entity, so non-null data replaces a
                            // multipart body built above.
                            if (data != null) {
                                StringEntity entity = new StringEntity(data, "UTF-8");
                                httpRequest.setEntity(entity);
                            }
                        } else if (method.toLowerCase().contains("put")) {
                            HttpPut httpRequest = new HttpPut(finalUrl);
                            request = httpRequest;

                            if (authToken != null) {
                                httpRequest.addHeader("Auth-Token", authToken);
                            }

                            httpRequest.addHeader("Accept", "application/json, api_version=1");
                            httpRequest.addHeader("Content-Type", "application/json; charset=utf-8");
                            httpRequest.addHeader("User-Agent", userAgent);

                            if (data != null) {
                                StringEntity entity = new StringEntity(data, "UTF-8");
                                httpRequest.setEntity(entity);
                            }
                        }

                        // Checked again after building, so a client stopped meanwhile does not
                        // send.
                        if (!running.get()) {
                            if (responseHandler != null) {
                                responseHandler.onLoadingChanged(true);
                            }

                            showProgress(false);
                            return;
                        }

                        if (username != null && password != null) {
                            request.addHeader("Authorization", basicAuth(username, password));
                            // Set on the shared client, so these credentials stay there for later
                            // requests of every instance.
                            httpClient.getCredentialsProvider()
                                    .setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
                        }

                        HttpResponse httpResponse = httpClient.execute(request);
                        HttpEntity entity = httpResponse.getEntity();
                        statusCode = httpResponse.getStatusLine().getStatusCode();

                        // A content length of -1, meaning unknown, turns off progress reporting in
                        // readResponse.
                        response = readResponse(entity.getContentLength(), entity.getContent());

                        // An empty or failed reply never overwrites a cached one.
                        if (cacheResponse && !TextUtils.isEmpty(response)) {
                            FileUtils.writeFile(finalCacheFile, response.getBytes());
                        }

                        if (!running.get()) {
                            if (responseHandler != null) {
                                responseHandler.onLoadingChanged(true);
                            }

                            showProgress(false);
                            return;
                        }
                    } catch (UnknownHostException e) {
                        lastError = e.getLocalizedMessage();
                        e.printStackTrace();
                    } catch (ClientProtocolException e) {
                        lastError = e.getLocalizedMessage();
                        e.printStackTrace();
                    } catch (IOException e) {
                        lastError = e.getLocalizedMessage();
                        e.printStackTrace();
                    } catch (Exception e) {
                        lastError = e.getLocalizedMessage();
                        e.printStackTrace();
                    }

                    showProgress(false);

                    // Any error message replaces the body. statusCode stays 0 when the request
                    // failed before a status arrived, or keeps the real status when reading the
                    // body failed.
                    if (!TextUtils.isEmpty(lastError)) {
                        response = lastError;
                    }

                    final int finalStatus = statusCode;
                    final String finalResponse = response;

                    // Posted so the listener always runs on the main thread, even on error.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            responseHandler.onComplete(requestId, finalStatus, finalResponse);
                        }
                    });
                }
            };

            // One new thread per request, with no limit on how many run at once.
            Thread thread = new Thread(job);
            thread.start();
        }
    }

    /**
     * Chooses which base URL, if any, is put before the path in sendRequest.
     */
    public static enum RequestType {
        SERVICE, IMAGE, UPLOAD, EXTERNAL
    }

    public interface ResponseListener {
        public void onProgress(int progress);

        public void onComplete(int requestId, int statusCode, String content);

        /**
         * Called with true when a request ends without a reply: the client was stopped, or there
         * was no network and nothing else answered.
         */
        public void onLoadingChanged(boolean canceled);
    }

    public interface OfflineListener {
        /**
         * Gets the client itself, so the listener can send the request again later.
         */
        public void onRequestDeferred(int requestId, ApiClient apiClient);
    }
}
