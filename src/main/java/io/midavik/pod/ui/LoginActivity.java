/*
 * Runs the login screen: it validates username and password, blocks touch and hands the
 * credentials to a CloudFetchTask. That task's callback either saves the login data and moves to
 * the nearby pods screen, or shows the server's error in red. Guest mode skips login by saving a
 * preference flag. When a saved Login with a positive id exists, onCreate fills in the saved
 * credentials and presses login itself. Sign up and account recovery open web pages in
 * BrowserActivity.
 */
package io.midavik.pod.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.coldtrak.flashlink.ble.R;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;
import io.midavik.pod.AppConfig;
import io.midavik.pod.model.Login;
import io.midavik.pod.model.LocalPod;
import io.midavik.pod.model.TemperatureFormat;
import io.midavik.pod.model.User;
import io.midavik.pod.network.ApiResponse;
import io.midavik.pod.network.tasks.CloudFetchTask;
import io.midavik.pod.ui.HomeTabsUIStructure.NearbyPodsActivity;
import io.midavik.pod.util.KeyboardUtil;
import io.midavik.pod.util.TimeZoneProvider;

public class LoginActivity extends MidavikBaseActivity implements
        View.OnClickListener {

    private EditText usernameInput;
    private EditText passwordInput;
    private TextView errorText;
    private TextView contactText;
    private RelativeLayout containerLayout;
    private Button loginButton;
    private Button signupButton;
    private Button guestButton;

    /**
     * Created in onCreate before the auto-login, which relies on it being set.
     */
    private CloudFetchTask loginController;

    public static Intent createIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    /**
     * A null TextView does nothing; if the package info lookup fails, the label falls back to
     * v1.0.0.
     */
    public static void showVersion(Activity ctx, TextView tv) {
        if (tv != null) {
            String version;
            try {
                version = ctx.getPackageManager().getPackageInfo(
                        ctx.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                version = "1.0.0";
            }
            tv.setText("v" + version);
        }
    }

    /**
     * A null message hides both the error and the contact text; any other message shows both in
     * the error color.
     */
    private void showError(String errorMessage) {
        if (errorMessage != null) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setTextColor(getResources().getColor(R.color.errorText));
            errorText.setText(errorMessage);
            contactText.setVisibility(View.VISIBLE);
            contactText.setTextColor(getResources().getColor(R.color.errorText));
        } else {
            errorText.setVisibility(View.INVISIBLE);
            contactText.setVisibility(View.INVISIBLE);
        }
    }

    private void saveAccessToken(String accessToken) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        // apply writes in the background; BrowserFragment and AccessCodeDialog read this key
        // later.
        editor.putString("accessToken", accessToken).apply();
    }

    private void saveGuestMode() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        // commit writes synchronously, so the flag is stored before the next screen starts.
        editor.putBoolean("isGuest", true).commit();
    }

    private void setupLoginController() {
        loginController = new CloudFetchTask(this);
        loginController.setProgressView(findViewById(R.id.loading_pb));
        loginController.setCallback(new LoginResultHandler());
    }

    /**
     * Captured by validateInput and read again by LoginResultHandler to save the credentials that
     * succeeded.
     */
    private String username;
    private String password;

    private boolean validateInput() {
        username = usernameInput.getText().toString();
        password = passwordInput.getText().toString();

        // Both fields being empty is checked first so that case gets its own message; for example,
        // username "a" with an empty password reaches the third branch and asks for the password.
        if (TextUtils.isEmpty(username) && TextUtils.isEmpty(password)) {
            showError(getString(R.string.Please_fill_out_all_fields));
        } else if (TextUtils.isEmpty(username)) {
            showError(getString(R.string.Please_fill_out_username));
        } else if (TextUtils.isEmpty(password)) {
            showError(getString(R.string.Please_fill_out_password));
        } else {
            showError(null);
            return true;
        }
        return false;
    }

    private void blockTouch() {
        // Blocks every touch on the window while the login call is in flight; both outcomes in
        // LoginResultHandler clear it again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void unblockTouch() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.container_rl:
                KeyboardUtil.hideKeyboard(passwordInput);
                break;
            case R.id.login_btn:
                if (validateInput()) {
                    blockTouch();
                    KeyboardUtil.hideKeyboard(passwordInput);
                    // Sends the fields that validateInput has just set.
                    loginController.login(username, password);
                }
                break;
            case R.id.guest_btn:
                // The guest path sets the flag, opens the nearby pods screen and asks the
                // application to finish all activities.
                saveGuestMode();
                startActivity(new Intent(this, NearbyPodsActivity.class));
                super.getMidavikApplication().finishAllActivities();
                break;
            case R.id.signup_btn:
                // All three web pages open under the Sign_Up title, and the route after the #
                // selects the page.
                startActivity(BrowserActivity.newIntent(this, R.string.Sign_Up, AppConfig.cloudUrl + "#/register"));
                break;
            case R.id.forget_username_tv:
                startActivity(BrowserActivity.newIntent(this, R.string.Sign_Up,
                        AppConfig.cloudUrl + "#/forgotusername"));
                break;
            case R.id.forgot_password_tv:
                startActivity(BrowserActivity.newIntent(this, R.string.Sign_Up,
                        AppConfig.cloudUrl + "#/forgotpassword"));
                break;
            default:
                break;
        }
    }

    /**
     * Receives the CloudFetchTask result, which is a Login on success and, on failure, an error
     * String or null.
     */
    private class LoginResultHandler implements ApiResponse.Callback {

        @Override
        public void onResult(boolean success, Object result, int tag) {
            // Touch is restored first, whatever the outcome.
            unblockTouch();
            if (success) {
                new User(username, password).save(LoginActivity.this);
                Login login = (Login) result;
                login.save(LoginActivity.this);
                TimeZoneProvider.setZone(login.timeZone, login.timeZoneOffset);
                new TemperatureFormat(login.temperatureFormat).save(LoginActivity.this);
                // A null or empty token leaves any previously saved token in place.
                if (login.token != null && !login.token.isEmpty()) {
                    saveAccessToken(login.token);
                }
                Intent intent = new Intent(LoginActivity.this, NearbyPodsActivity.class);
                startActivity(intent);
                LoginActivity.super.getMidavikApplication().finishAllActivities();
            } else {
                // A null failure result only restores touch; a message turns the login button, the
                // sign up button and the background red and relabels the login button.
                if (result != null) {
                    showError((String) result);
                    loginButton.setTextColor(getResources().getColor(R.color.red));
                    loginButton.setText(R.string.OK_I_fixed_it);
                    signupButton.setTextColor(getResources().getColor(R.color.red));
                    containerLayout.setBackgroundColor(getResources().getColor(R.color.red));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists from Lollipop on, and it takes effect only when
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.lt_blue));
        }
        // Crash reporting is initialised before the layout is set.
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        setContentView(R.layout.login_activity);
        containerLayout = (RelativeLayout) findViewById(R.id.container_rl);
        errorText = (TextView) findViewById(R.id.error_tv);
        contactText = (TextView) findViewById(R.id.contact_tv);
        usernameInput = (EditText) findViewById(R.id.username_et);
        passwordInput = (EditText) findViewById(R.id.password_et);
        loginButton = (Button) findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);
        signupButton = (Button) findViewById(R.id.signup_btn);
        signupButton.setOnClickListener(this);
        guestButton = (Button) findViewById(R.id.guest_btn);
        guestButton.setOnClickListener(this);
        findViewById(R.id.forget_username_tv).setOnClickListener(this);
        findViewById(R.id.forgot_password_tv).setOnClickListener(this);
        findViewById(R.id.container_rl).setOnClickListener(this);
        showVersion(this, (TextView) findViewById(R.id.version_tv));
        setupLoginController();
        // A stored Login with a positive id triggers auto-login: the saved credentials are filled
        // in and onClick runs the normal login path, including validation and touch blocking.
        if (new Login(this).id > 0) {
            User model = new User(this);
            usernameInput.setText(model.username);
            passwordInput.setText(model.password);
            onClick(loginButton);
        }
        // Runs on every creation, after any auto-login call has been started.
        LocalPod.clearSaved(this);
    }
}
