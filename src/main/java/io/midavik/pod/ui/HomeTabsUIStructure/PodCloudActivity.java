/*
 * Shows the pod cloud web site as a bottom-navigation tab. It sets up a WebView with JavaScript,
 * DOM storage, zoom and no caching. It then loads the configured login URL with the stored access
 * token in the authtoken query parameter, and a progress bar follows page loading. Stopping the
 * activity disconnects the app component.
 */
package io.midavik.pod.ui.HomeTabsUIStructure;

import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.AppConfig;
import io.midavik.pod.ui.toolbar.HeaderBar;

public class PodCloudActivity extends HomeTabsActivity {

	private static final String POD_CLOUD_URL = AppConfig.loginUrl;
	private WebView webView;
	private ProgressBar progressBar;
	private HeaderBar header;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentLayoutRes(R.layout.pod_cloud_activity);
		setContentView(R.layout.tabbed_activity);

		super.onCreate(savedInstanceState);

		BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
		// Marks this tab checked and disabled in the bottom bar, so tapping it again does nothing.
		bottomNavigationView.getMenu().findItem(R.id.pod_cloud_tab).setChecked(true).setEnabled(false);

		header = new HeaderBar(this.findViewById(R.id.header_rl));
		header.configure(0, R.string.Pod_Cloud, 0);

		progressBar = findViewById(R.id.loading_pb);

		webView = findViewById(R.id.content_wv);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAppCacheEnabled(false);
		settings.setDomStorageEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar shows only for progress strictly between 0 and 100, so it stays hidden
				// at 0 and hides once the page completes.
				if (newProgress > 0 && newProgress < 100) {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);
				} else {
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			boolean blockNavigation = false;

			// Returning true keeps link navigation inside this WebView, which loads each URL
			// itself while blockNavigation is false.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!blockNavigation)
					view.loadUrl(url);
				return true;
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
				progressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {

			}
		});


		// Inject auth token when loading web page
		String accessToken = PreferenceManager.getDefaultSharedPreferences(this).getString("accessToken", null);
		// Java string concatenation turns a missing token into the text null in the query string.
		webView.loadUrl(POD_CLOUD_URL + "?authtoken=" + accessToken);
	}

	@Override
	public void onStop() {
		// Disconnects the app component before the base stop handling, each time this tab leaves
		// the screen.
		super.getAppComponent().disconnect();
		super.onStop();
	}
}
