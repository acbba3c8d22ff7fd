/*
 * Hosts a WebView that opens the cloud login URL with the stored access token as a query parameter
 * and keeps every link the page follows inside the same WebView. A chrome client drives a progress
 * bar from page load progress, and the hosting activity can call canGoBack and goBack for back
 * navigation.
 */
package io.midavik.pod.ui;

import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.AppConfig;
import io.midavik.pod.ui.toolbar.HeaderBar;
import io.midavik.pod.ui.bluetooth.UserHomeActivity;

public class BrowserFragment extends BaseMidavikFragment {

    private WebView webView;
    private ProgressBar progressBar;
    private static final String BASE_URL = AppConfig.loginUrl;
    private HeaderBar toolbarController;

    /**
     * Valid only after onViewCreated has set webView.
     */
    public boolean canGoBack(){
        return webView.canGoBack();
    }

    public void goBack(){
        webView.goBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.browser_fragment, null);
    }

    @Override
    public void onStop() {
        // Disconnects the pod component every time the fragment stops, before the base class
        // handles onStop.
        super.getPodComponent().disconnect();
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header is configured only under UserHomeActivity; in any other host
        // toolbarController stays null.
        if (getActivity() instanceof UserHomeActivity) {
            toolbarController = ((UserHomeActivity) getActivity()).getUserHeader();
            toolbarController.configure(0, R.string.Pod_Cloud, 0);
        }
        progressBar = (ProgressBar) view.findViewById(R.id.loading_pb);
        webView = (WebView) view.findViewById(R.id.content_wv);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // With no HTTP cache and no app cache, each load fetches its content from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Both 0 and 100 hide the bar, so it shows only while a load is under way; for
                // example, progress 40 shows the bar at 40 and 100 hides it.
                if (progress > 0 && progress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            private boolean blocked = false;

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The handler is neither proceeded nor cancelled, so the page is not loaded
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView the app handled the URL; loading it here keeps
                // navigation in this WebView rather than an external browser.
                if (!blocked) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        // This token is written by LoginActivity after a successful login; if none is stored,
        // string concatenation puts the text "null" in the query.
        String tokenForWeb = sharedPref.getString("accessToken", null);
        webView.loadUrl(AppConfig.loginUrl + "?authtoken=" + tokenForWeb);
    }
}
