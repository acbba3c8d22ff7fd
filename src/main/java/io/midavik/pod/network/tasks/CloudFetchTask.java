/*
 * Sends login and account-settings requests through its own ApiClient and reports each reply to
 * the ApiResponse callback. login posts the credentials as request 1, and saveSettings puts the
 * partial Login JSON as request 2. onComplete handles both the same way, building a Login from the
 * parsed JSON on success. A cancelled loading state reports a failure with no payload and status
 * 0.
 */
package io.midavik.pod.network.tasks;

import android.content.Context;
import android.view.View;

import io.midavik.pod.model.Login;
import io.midavik.pod.network.ApiClient;
import io.midavik.pod.network.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with user name and password and saves the account settings. The result is the Login on
 * success, the server's error text otherwise.
 */
public class CloudFetchTask extends ApiResponse implements ApiClient.ResponseListener {
    public static final String LOGIN_PATH = "api/v0.6/login";
    public static final String ACCOUNT_PATH = "api/v0.6/account";

    private final Context context;
    private final ApiClient client;

    public CloudFetchTask(Context context) {
        this.context = context;
        client = new ApiClient(context);
        // Registering this object is what routes onComplete and onLoadingChanged back here.
        client.setResponseHandler(this);
    }

    // A null view makes the requests silent.
    public void setProgressView(View view) {
        client.setProgressView(view);
        showLoading = view != null;
    }

    public void login(String username, String password) {
        JSONObject body = new JSONObject();
        try {
            body.put("username", username);
            body.put("password", password);
        } catch (JSONException e) {
            // A failed put is only printed; the request is still sent with whatever fields were
            // added.
            e.printStackTrace();
        }
        showLoadingDialog(context, client);
        client.sendRequest(LOGIN_PATH, 1, "POST", !showLoading, body.toString(), null, ApiClient.RequestType.SERVICE);
    }

    public void saveSettings(Login login) {
        showLoadingDialog(context, client);
        client.sendRequest(ACCOUNT_PATH, 2, "PUT", !showLoading, login.toJsonPartial().toString(), null, ApiClient.RequestType.SERVICE);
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
            // requestId is not checked, so a saveSettings reply also yields a Login.
            callback.onResult(ok, ok ? new Login(json) : errorMessage, statusCode);
        }
    }

    @Override
    public void onLoadingChanged(boolean canceled) {
        if (canceled && callback != null) {
            // Status 0 and a null payload tell a cancellation apart from a server error.
            callback.onResult(false, null, 0);
        }
    }
}
