/*
 * Base for typed server replies: a subclass implements parseResponse, usually through parseJson or
 * parseNestedJson, which fill the public success, errorCode and errorMessage fields from the JSON
 * body. parseReply joins that parse with the HTTP status and, on failure, updates static request
 * counters on BaseMidavikFragment. showLoadingDialog gives an ApiClient a progress dialog before
 * it sends, and Callback carries the result back.
 */
package io.midavik.pod.network;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.ui.BaseMidavikFragment;
import io.midavik.pod.util.DialogHelper;

import org.json.JSONObject;

public abstract class ApiResponse {
    /**
     * Static, so one value serves every response type.
     */
    private static String baseUrl;

    protected Callback callback;
    public boolean success;
    public int errorCode;
    public String errorMessage;
    protected JSONObject json;
    protected int loadingMessageId;
    protected boolean showLoading;

    /**
     * Starts in the failed state, so a reply that never parses still reports errorCode -1 and the
     * connect message.
     */
    public ApiResponse() {
        this.success = false;
        this.errorCode = -1;
        this.errorMessage = "Unable to Connect to Server";
        this.json = null;
        this.loadingMessageId = R.string.Loading;
        this.showLoading = true;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public void setCallback(Callback cb) {
        callback = cb;
    }

    public boolean isSuccess() {
        return success;
    }

    protected abstract boolean parseResponse(String response);

    // An "errorCode" of -1 (or none at all) means the request succeeded.
    public boolean parseJson(String root, String response) {
        // {"data":1} has no errorCode, so it returns true. {"errorCode":5,"error":"x"} sets
        // errorCode 5 and message "x" and returns false. Text that is not JSON throws, is caught,
        // and returns false.
        boolean success = true;

        if (!TextUtils.isEmpty(response)) {
            try {
                json = new JSONObject(response);
                if (null != json) {
                    this.errorCode = json.optInt("errorCode", -1);
                    if (-1 != this.errorCode) {
                        // The field takes the body's own "success" flag, while the method still
                        // returns false.
                        this.success = json.optBoolean("success", false);
                        this.errorMessage = json.optString("error", "Message not found");
                        success = false;
                    } else {
                        this.success = true;
                    }
                } else {
                    success = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
        } else {
            success = false;
        }

        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    // Counts answered requests apart from failed ones.
    protected void recordStatusCode(int statusCode) {
        switch (statusCode) {
            case 200:
            case 201:
            case 100:
            case 101:
                BaseMidavikFragment.rejectedRequestCount++;
                break;

            // 401 and 403 are counted like the success codes. Every other code goes to
            // failedRequestCount.
            case 401:
                BaseMidavikFragment.rejectedRequestCount++;
                break;
            case 403:
                BaseMidavikFragment.rejectedRequestCount++;
                break;

            default:
                BaseMidavikFragment.failedRequestCount++;
        }
    }

    // Same as parseJson, but reads the status from the object stored under root.
    public boolean parseNestedJson(String root, String response) {
        boolean success = true;

        if (!TextUtils.isEmpty(response)) {
            try {
                json = new JSONObject(response);
                // Replaces the whole object with the one under root. For {"user":{"errorCode":-1}}
                // and root "user" the result is true; a missing root leaves json null and returns
                // false.
                json = json.optJSONObject(root);
                if (null != json) {
                    this.errorCode = json.optInt("errorCode", -1);
                    if (-1 != this.errorCode) {
                        this.success = json.optBoolean("success", false);
                        this.errorMessage = json.optString("error", "Message not found");
                        success = false;
                    } else {
                        this.success = true;
                    }
                } else {
                    success = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
        } else {
            success = false;
        }

        return success;
    }

    public void setLoadingMessageId(int resId) {
        this.loadingMessageId = resId;
    }

    // On a screen the loading message shows in a dialog; a progress view set on the client wins.
    protected void showLoadingDialog(Context context, ApiClient client) {
        // Needs a screen: a plain Context, such as an application context, gets no dialog.
        if (showLoading && context instanceof Activity) {
            client.setProgressDialog(DialogHelper.createProgressDialog(context, context.getString(loadingMessageId)));
        }
    }

    // Takes a reply as a success when its body parses with no error code and its status is 2xx; counts the status of any other.
    protected boolean parseReply(int statusCode, String content) {
        // parseResponse always runs first, so fields are filled even when the status then fails. A
        // network error with status 0 adds to failedRequestCount, while a 200 whose body has an
        // errorCode adds to rejectedRequestCount.
        boolean success = parseResponse(content) && statusCode >= 200 && statusCode < 300;
        if (!success) {
            recordStatusCode(statusCode);
        }
        return success;
    }

    /**
     * resultCode is separate from success, so a caller can report a server code along with a
     * failure.
     */
    public interface Callback {
        void onResult(boolean success, Object result, int resultCode);
    }
}
