/*
 * Fetches the time-zone list with a GET as request id 0, and on success stores the reply in
 * TimeZoneCache before calling back. Whether a loading dialog shows comes from the constructor,
 * not from a progress view.
 */
package io.midavik.pod.network.tasks;

import android.content.Context;

import io.midavik.pod.network.ApiClient;
import io.midavik.pod.network.ApiResponse;
import io.midavik.pod.util.TimeZoneCache;

/**
 * Fetches the server's time-zone list ({"data":[ids]}) into TimeZoneCache. Callers pass the
 * application context, so an offline request is dropped instead of showing a dialog.
 */
public class TimeZoneFetchTask extends ApiResponse implements ApiClient.ResponseListener {
    public static final String TIMEZONES_PATH = "api/v0.6/timezones";

    private final Context context;
    private final ApiClient client;

    public TimeZoneFetchTask(Context context, boolean showLoading) {
        this.context = context;
        this.showLoading = showLoading;
        client = new ApiClient(context);
        client.setResponseHandler(this);
        // An empty handler: a request ApiClient defers while offline is neither retried here nor
        // reported to the callback.
        client.setOfflineHandler(new ApiClient.OfflineListener() {
            @Override
            public void onRequestDeferred(int requestId, ApiClient apiClient) {
            }
        });
    }

    public void fetch() {
        showLoadingDialog(context, client);
        client.sendRequest(TIMEZONES_PATH, 0, "GET", !showLoading, null, null, ApiClient.RequestType.SERVICE);
    }

    @Override
    protected boolean parseResponse(String response) {
        return parseJson(null, response);
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onComplete(int requestId, int statusCode, String content) {
        boolean ok = parseReply(statusCode, content);
        if (ok) {
            // The whole reply text is saved, not only the data array, and the callback gets that
            // same text.
            TimeZoneCache.saveTimezones(context, content);
        }
        if (callback != null) {
            callback.onResult(ok, ok ? content : errorMessage, statusCode);
        }
    }

    /**
     * Cancellation is ignored, so a cancelled fetch never reaches the callback.
     */
    @Override
    public void onLoadingChanged(boolean canceled) {
    }
}
