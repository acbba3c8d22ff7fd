/*
 * Shows a web page in a WebView under a header bar. Callers launch it with the Intent from
 * newIntent, which carries a title resource and a URL. onCreate closes the screen on an empty URL
 * and picks the header layout by whether the URL ends with "#/register". It then enables
 * JavaScript, mirrors load progress on a bar, and closes the screen once any loaded resource URL
 * contains "login". Back steps through web history before leaving. onStart and onStop connect and
 * disconnect the Google API client built in onCreate, starting and ending an App Indexing view
 * action.
 */
package io.midavik.pod.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.ui.toolbar.HeaderBar;

public class BrowserActivity extends MidavikBaseActivity {

    /**
     * Assigned in onCreate; onBackPressed dereferences it.
     */
    private WebView webView;

    // Client used to report the page view action on start and stop
    private com.google.android.gms.common.api.GoogleApiClient apiClient;
    private String url;
    private ProgressBar progressBar;

    /**
     * The extra keys "titleResId" and "url" must match those read in onCreate.
     */
    public static Intent newIntent(Context context, int toolbarTitleRes, String url) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("titleResId", toolbarTitleRes);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    public void onBackPressed() {
        // Check if there is any history recorded in webView
        if(webView.canGoBack()){
            // Let it go through its history on back pressed
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // A missing title extra falls back to the app name.
        int titleResId = getIntent().getIntExtra("titleResId", R.string.app_name);
        url = getIntent().getStringExtra("url");
        if(TextUtils.isEmpty(url)) {
            Toast.makeText(this, "Invalid URL", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        HeaderBar headerBar = new HeaderBar(findViewById(R.id.header_rl));
        headerBar.refreshButton.setVisibility(View.GONE);
        // For the registration page the header gets a return-to-app label, takes the title in a
        // different argument slot, and has its right text made black and unclickable. In both
        // branches a click on the first button only finishes the activity.
        if(url.endsWith("#/register")) {
            headerBar.configure(R.string.return_to_app, 0, titleResId).setClickListeners(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            }, null);
            headerBar.rightTv.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.black));
            headerBar.rightTv.setClickable(false);
        } else {
            headerBar.configure(R.string.Back, titleResId, 0).setClickListeners(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            }, null);
        }

        progressBar = (ProgressBar) findViewById(R.id.loading_pb);

        webView = (WebView) findViewById(R.id.content_wv);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Progress of 0 or 100 hides the bar; INVISIBLE keeps its layout space, so the
                // page does not shift.
                if (progress > 0 && progress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // blocked stays false within this client, so every link is loaded in this same
            // WebView. Returning true keeps the system from handing the link to another app.
            private boolean blocked = false;

            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
                if (!blocked) view.loadUrl(url);
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // Any resource whose URL contains "login", including scripts or images, closes the
                // screen.
                if(!TextUtils.isEmpty(url) && url.contains("login")) {
                    finish();
                } else {
                    super.onLoadResource(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Errors only hide the progress bar; no message is shown and the WebView keeps
                // whatever it displays.
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The SSL error is neither proceeded nor cancelled here
            }
        });
        webView.loadUrl(url);

        // Built here and connected in onStart, so it must exist before onStart runs.
        apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this).addApi(com.google.android.gms.appindexing.AppIndex.API).build();

    }

    @Override
    public void onStart() {
        super.onStart();

        String deepLink = "http://host/path";

        String packageName = getApplicationContext().getPackageName();
        // The same web and app URIs are rebuilt in onStop, so the action ended there matches the
        // one started here.
        String deepLinkAppUri = "android-app://" + packageName + "/http/host/path";
        apiClient.connect();
        com.google.android.gms.appindexing.Action viewAction = com.google.android.gms.appindexing.Action.newAction("http://schema.org/ViewAction", "Browser Page", Uri.parse(deepLink), Uri.parse(deepLinkAppUri));
        com.google.android.gms.appindexing.AppIndex.AppIndexApi.start(apiClient, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        String deepLink = "http://host/path";

        String packageName = getApplicationContext().getPackageName();
        String deepLinkAppUri = "android-app://" + packageName + "/http/host/path";
        com.google.android.gms.appindexing.Action viewAction = com.google.android.gms.appindexing.Action.newAction("http://schema.org/ViewAction", "Browser Page", Uri.parse(deepLink), Uri.parse(deepLinkAppUri));
        com.google.android.gms.appindexing.AppIndex.AppIndexApi.end(apiClient, viewAction);
        // Disconnect comes after end, so the end call still has a connected client.
        apiClient.disconnect();
    }

}
