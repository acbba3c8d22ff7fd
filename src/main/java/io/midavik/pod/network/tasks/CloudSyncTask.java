/*
 * Turns PodInfo events into cloud session requests on one ApiClient, and calls the ApiResponse
 * callback once per reply. syncPods groups every event-2 entry into a single POST and hands the
 * rest to sync, which picks POST or PUT on the session path from the event type. Every reply goes
 * through parseReply, and on success a PodInfo is built from the reply's data object.
 */
package io.midavik.pod.network.tasks;

import android.content.Context;
import android.view.View;

import io.midavik.pod.model.PodInfo;
import io.midavik.pod.network.ApiClient;
import io.midavik.pod.network.ApiResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends pod events to the cloud: 2 (pods seen nearby, one request for the batch), 1 (pod
 * started), 3 (log uploaded and pod stopped) and 6 (log uploaded). The request id is the event
 * id. The result is the PodInfo the server stored on success, the server's error text otherwise.
 * The same task may be sent again after a failure.
 */
public class CloudSyncTask extends ApiResponse implements ApiClient.ResponseListener {
    public static final String NEARBY_PATH = "api/v0.6/sessions";
    public static final String SESSION_PATH = "api/v0.6/sessions/";

    private final Context context;
    private final ApiClient client;

    public CloudSyncTask(Context context) {
        this.context = context;
        client = new ApiClient(context);
        client.setResponseHandler(this);
    }

    public ApiClient getApiClient() {
        return client;
    }

    // A null view makes the requests silent.
    public void setProgressView(View view) {
        client.setProgressView(view);
        showLoading = view != null;
    }

    // Event 2 entries go out together in one request, every other entry on its own.
    public void syncPods(PodInfo[] infos) {
        // Example: events 2, 1, 2 send the event-1 request first, inside the loop, then one POST
        // to the sessions path holding both event-2 entries under "data". An empty array sends
        // nothing and brings no callback.
        JSONArray nearby = new JSONArray();
        for (PodInfo info : infos) {
            if (info.eventTypeId == 2) {
                nearby.put(info.toSessionJson());
            } else {
                sync(info);
            }
        }
        if (nearby.length() > 0) {
            JSONObject body = new JSONObject();
            try {
                body.put("data", nearby);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            send(NEARBY_PATH, 2, "POST", body);
        }
    }

    public void sync(PodInfo info) {
        if (info.eventTypeId == 2) {
            // Going through syncPods keeps a lone event-2 entry in the same wrapped "data" format;
            // syncPods never calls back here for event 2, so this does not loop.
            syncPods(new PodInfo[]{info});
        } else if (info.eventTypeId == 1) {
            send(SESSION_PATH + info.trackingId, 1, "POST", info.toStartJson());
        } else {
            // Every other event, such as 3 or 6, is a PUT whose request id is the event id itself.
            send(SESSION_PATH + info.trackingId, info.eventTypeId, "PUT", info.toStopJson());
        }
    }

    private void send(String path, int requestId, String method, JSONObject body) {
        showLoadingDialog(context, client);
        client.sendRequest(path, requestId, method, !showLoading, body.toString(), null, ApiClient.RequestType.SERVICE);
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
        if (callback != null) {
            // optJSONObject gives null when the reply has no "data" object, and that null goes to
            // the PodInfo constructor.
            callback.onResult(ok, ok ? new PodInfo(json.optJSONObject("data")) : errorMessage, statusCode);
        }
    }

    @Override
    public void onLoadingChanged(boolean canceled) {
        if (canceled && callback != null) {
            callback.onResult(false, null, 0);
        }
    }
}
