/*
 * Shows a dialog that gates a device behind an access code: the user either types a code, which is
 * checked locally against the accessCode string given to the constructor, or asks the server to
 * issue one. A single view click listener routes the three buttons. A correct code calls
 * onCodeAccepted and dismisses the dialog, while Close or any later cancel reaches onCancelled
 * through the cancel listener set in onCreate. A code request first needs the user's agreement,
 * then runs RequestAccessCodeTask off the main thread, which posts the accessCode as a numeric MAC
 * address and, when done, cancels this dialog and shows the outcome in a new one.
 */
package io.midavik.pod.ui;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.coldtrak.flashlink.ble.R;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.midavik.pod.AppConfig;
import io.midavik.pod.MidavikApplication;
import io.midavik.pod.model.PodData;
import io.midavik.pod.util.PodPasswordGenerator;

import java.io.IOException;
import java.net.URL;

import org.json.JSONObject;

public class AccessCodeDialog extends AlertDialog {

    public Button enterCodeButton;

    public Button requestCodeButton;

    public Button closeButton;

    private EditText accessCodeInput;

    /**
     * Serves two roles: it is the value the typed code is verified against, and it is the
     * colon-separated hex string sent as the device MAC address in a code request.
     */
    private String accessCode;

    private Context context;

    public interface AccessCodeListener {
        void onCodeAccepted();

        void onCancelled();
    }

    /**
     * Called with onCodeAccepted after a correct code, or with onCancelled whenever the dialog is
     * cancelled, which dismiss does not do.
     */
    AccessCodeListener listener;

    public AccessCodeDialog(final String accessCode, Context context, AccessCodeListener listener) {
        super(context);
        this.listener = listener;
        this.accessCode = accessCode;
        this.context = context;
    }

    /**
     * A null positive button leaves only Close, which closes this message and keeps the code
     * dialog open for another try.
     */
    private void showDeniedDialog() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.access_denied)
                .setMessage(R.string.user_entered_invalid_acc_code)
                .setPositiveButton(null, null)
                .setNegativeButton(R.string.close, null)
                .create()
                .show();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.enter_access_code_btn:
                    // Any exception from verify is treated like a wrong code and shows the same
                    // denied message.
                    try {
                        boolean isCodeValid = PodPasswordGenerator.verify(accessCodeInput.getText().toString(), accessCode);
                        if (isCodeValid) {
                            // The listener runs before dismiss, and dismiss, unlike cancel, skips
                            // the cancel listener, so an accepted code never also reports
                            // onCancelled.
                            listener.onCodeAccepted();
                            dismiss();
                        } else {
                            showDeniedDialog();
                        }
                    } catch (Exception e) {
                        showDeniedDialog();
                    }
                    break;
                case R.id.request_access_code_btn:
                    showRequestConfirmDialog();
                    break;
                case R.id.close_dialog_btn:
                    // Uses cancel rather than dismiss, so the cancel listener set in onCreate
                    // tells the listener the user gave up.
                    cancel();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Nothing is sent unless the user agrees; Disagree only closes the confirmation.
     */
    private void showRequestConfirmDialog() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.access_code_confirm_req_title)
                .setMessage(R.string.access_code_req_confirmation_body)
                .setPositiveButton(R.string.agree, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // accessCode becomes params[0] of the task, where it is parsed as the MAC
                        // address.
                        new RequestAccessCodeTask(getContext(), AccessCodeDialog.this)
                                .execute(accessCode);
                    }
                })
                .setNegativeButton(R.string.disagree, null)
                .create()
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_access_code);
        enterCodeButton = (Button) findViewById(R.id.enter_access_code_btn);
        requestCodeButton = (Button) findViewById(R.id.request_access_code_btn);
        closeButton = (Button) findViewById(R.id.close_dialog_btn);
        accessCodeInput = (EditText) findViewById(R.id.access_code_input_ET);
        enterCodeButton.setOnClickListener(clickListener);
        requestCodeButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancelled();
            }
        });
        // AlertDialog windows can hold back the soft keyboard; clearing these two flags lets the
        // access code EditText take focus and bring it up.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Built once, when the class is loaded, from AppConfig.apiUrl.
     */
    private static final String REQUEST_ACCESS_URL = AppConfig.apiUrl + "api/v0.6/requestdeviceaccess";
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Static, so it has no implicit reference to the dialog; it holds the dialog explicitly to
     * cancel it on completion, and the context to read preferences and build the result dialog.
     */
    private static class RequestAccessCodeTask extends AsyncTask<String, Void, AccessResponse> {

        public RequestAccessCodeTask(Context context, AccessCodeDialog dialog) {
            this.context = context;
            this.dialog = dialog;
        }

        private Context context;
        private AccessCodeDialog dialog;

        protected AccessResponse sendAccessRequest(String... params) {
            AccessResponse response;
            try {
                JSONObject jsonParam = new JSONObject();
                JSONObject data = new JSONObject();
                // Example: "00:1A:00:00:00:FF" loses its colons to become "001A000000FF", which
                // parses in base 16 to 111669149951; non-hex text throws and ends in the failure
                // response.
                data.put("macAddress", Long.parseLong(params[0].replace(":", ""), 16));
                // Only the first owner id is sent; zero leaves ownerID out of the payload, and a
                // null entry throws when unboxed in the check below and ends in the failure
                // response.
                Integer ownerID = (Integer) PodData.getInstance().getOwnerIdB().get(0);
                if (ownerID != 0) {
                    data.put("ownerID", ownerID);
                }
                jsonParam.put("data", data);
                URL url = new URL(REQUEST_ACCESS_URL);
                // This is the same accessToken preference that LoginActivity saves after a
                // successful login.
                String accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("accessToken", "");
                // Request lines only, so the auth token header is not logged
                HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
                OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
                httpClient.addInterceptor(logging);
                OkHttpClient client = httpClient.build();
                Request.Builder builder = new Request.Builder();
                builder.header("User-Agent", MidavikApplication.getUserAgent(context));
                builder.header("Auth-Token", accessToken);
                builder.post(RequestBody.create(JSON_MEDIA_TYPE, jsonParam.toString()));
                builder.url(url);
                Request request = builder.build();
                Response responseBody = client.newCall(request).execute();
                Gson gson = new Gson();
                // Success comes only from the parsed body's success field; the HTTP status code is
                // not checked, and a body that is not JSON throws into the catch.
                response = gson.fromJson(responseBody.body().string(), AccessResponse.class);
                if (response == null) { // an empty body gives no answer
                    throw new IOException("Empty response");
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = new AccessResponse();
                response.setSuccess(false);
                response.setError("Couldn't send request. Please try again later.");
            }
            return response;
        }

        protected void showResult(AccessResponse response) {
            // Cancelling fires the dialog's cancel listener, so the caller gets onCancelled after
            // every request, whether it was sent or not.
            dialog.cancel();
            new AlertDialog.Builder(context)
                    .setTitle(response.isSuccess() ? context.getString(R.string.access_code_request_sent) : context.getString(R.string.access_code_request_not_sent))
                    .setMessage(response.isSuccess() ? context.getString(R.string.access_code_request_sent_message) : response.getError())
                    .setPositiveButton(null, null)
                    .setNegativeButton("Close", null)
                    .create()
                    .show();
        }

        @Override
        protected AccessResponse doInBackground(String... params) {
            // Runs on a background thread, as Android forbids network calls on the main thread.
            return sendAccessRequest(params);
        }

        @Override
        protected void onPostExecute(AccessResponse response) {
            // Runs on the main thread, where dialogs may be shown.
            showResult(response);
        }

    }

    /**
     * Gson fills the two fields by their JSON names; a body without a success field leaves it
     * false.
     */
    private static class AccessResponse {
        @Expose
        @SerializedName("success")
        private boolean success;
        @Expose
        @SerializedName("error")
        private String error;

        public void setError(String error) {
            this.error = error;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getError() {
            return error;
        }
    }
}
