package net.peldarix.core.view.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.peldarix.core.R;

public class WebviewContentChecker {

	private WebViewClientChecker m_webViewClient;
	private MyWebChromeClient m_webChromeClient;
	private WebviewContentCheckListener m_contentCheckListener;
	private Activity m_activity;
	/**
	 * Set once the pageLoaded URL has been seen for the current load; while it is false, every
	 * onPageFinished runs the check script again and contentNotFind may reload.
	 */
	private Boolean m_pageContentTested;

	private WebView m_webView;
	private String m_url;
	/**
	 * Holds one of the two modes below only after TestUrl finishes; before that, contentNotFind
	 * matches neither branch and does nothing.
	 */
	private int m_cacheMode;
	/**
	 * Never reset, so the cache retries are capped at three over the whole life of this checker,
	 * across all loads.
	 */
	private int m_attemptToLoadCache = 0;
	private int m_maxAttemptToLoadCache = 3;

	private String m_urlCalledOnPageLoaded = "nativelink://pageLoaded";
	private String m_jsFuncToCheckContent = "javascript:isPageLoaded()";
	private String m_urlCalledOnJsFinish = "nativelink://jsLoadFinish";
	private int m_webviewConnectedMode = WebSettings.LOAD_NO_CACHE;
	private int m_webviewDisconnectedMode = WebSettings.LOAD_CACHE_ONLY;

	public void loadURLAndCheck(WebView webview, String url, Activity activity,
								WebviewContentCheckListener webContentCheckListener) {

		m_webView = webview;
		m_activity = activity;
		m_url = url;
		m_contentCheckListener = webContentCheckListener;

        // Ajout de web chrome pour les "alert" javascript
		// et pour recuperer les erreurs javascript connus.
		m_webChromeClient = new MyWebChromeClient();
		// Replaces any clients set on the WebView earlier.
		m_webView.setWebChromeClient(m_webChromeClient);
		m_webViewClient = new WebViewClientChecker();
		m_webView.setWebViewClient(m_webViewClient);
		// Reset for each load so the check script runs again.
		m_pageContentTested = false;
		try {
			// AsyncTask.execute must be called from the UI thread; any exception it throws is
			// swallowed, and then no load happens.
			new TestUrl().execute(url);
		} catch (Exception e) {
		}
	}

	private void setCacheMode(int cacheMode) {
		m_cacheMode = cacheMode;
		m_webView.getSettings().setCacheMode(m_cacheMode);

	}

	private void contentNotFind() {
		// If no cache version loaded : attempt to load from cache
		if (m_cacheMode == m_webviewConnectedMode) {
			m_pageContentTested = false;
			setCacheMode(m_webviewDisconnectedMode);
			m_webView.loadUrl(m_url);
		} else if (m_cacheMode == m_webviewDisconnectedMode
				&& m_pageContentTested == false
				&& m_attemptToLoadCache < m_maxAttemptToLoadCache) {
			// Else if cache version loaded : try to load again
			// (several time
			// because webview sometimes rise an error on
			// first page visit)
			m_webView.loadUrl(m_url);
			m_attemptToLoadCache++;
		}

	}

	private void showNoNetworkAlert(final boolean quitApp, boolean notifWebviewLoaded) {
		// Marks the dialog as open first, so a jsLoadFinish arriving meanwhile is held by the
		// listener.
		m_contentCheckListener.waitingOnQuitErrorDialog(true);

		AlertDialog.Builder alertboxBuilder = new AlertDialog.Builder(
				m_activity);

		alertboxBuilder.setTitle(R.string.NoNetworkTitle);
		alertboxBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertboxBuilder.setMessage(m_activity.getResources().getText(
				R.string.NoNetworkPopup));

		alertboxBuilder.setPositiveButton(R.string.OkButton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int whichButton) {
						// Clearing the flag may replay a held finish before quitApp optionally
						// closes the activity.
						m_contentCheckListener.waitingOnQuitErrorDialog(false);
						if (quitApp)
							m_activity.finish();
					}
				});
		alertboxBuilder.create().show();
		// The loaded notification goes out right away, without waiting for the dialog to close.
		if (notifWebviewLoaded)
			m_contentCheckListener.notifWebViewLoaded();
	}

	/**
	 * Class derived from WebChromeClient to react to javascript console
	 * messages
	 */
	final class MyWebChromeClient extends WebChromeClient {
		/**
		 * Any console ERROR counts as failed content and triggers the same cache fallback as a
		 * load error.
		 */
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Try to load the web page with cache if there is js errors
			if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
				contentNotFind();
			return super.onConsoleMessage(consoleMessage);
		}
	}

	private class WebViewClientChecker extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {

			// Runs the check script only until pageLoaded has been seen, so later page finishes
			// don't start the check again.
			super.onPageFinished(view, url);
			// Called only first time when webview connected (normally)
			if (!m_pageContentTested) {
				// Wait loading js and application init
				m_webView.loadUrl(m_jsFuncToCheckContent);
			}
		}

		/**
		 * Unsupported-scheme errors, such as a custom-scheme URL that is left to the system, don't
		 * trigger the cache fallback.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			/* If error is ERROR_UNSUPPORTED_SCHEME, we don't check content */
			if (errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
				// Attempt to load from cache
				contentNotFind();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// pageLoaded counts only once per load; a repeat is ignored.
			if (url.equals(m_urlCalledOnPageLoaded) && !m_pageContentTested) {

				// Page loaded, but we have to check that the js content is
				// available
				m_pageContentTested = true;
				// Test if network or cache loaded
				if (m_cacheMode == m_webviewDisconnectedMode) {
					// Only a cache-only load shows the dialog; quitApp false keeps the app open,
					// and notifWebViewLoaded is called at once.
					m_activity.runOnUiThread(new Runnable() {
						public void run() {
							showNoNetworkAlert(false, true);
						}
					});

				}
			} else if (url.equals(m_urlCalledOnJsFinish)
					&& m_pageContentTested) {

				// OK, page and application content is loaded !
				m_contentCheckListener.loadAndCheckFinish(url);
				// jsLoadFinish is accepted only after pageLoaded; returning true stops the WebView
				// from navigating to it.
				return true; // we handle the url and no temptative of load is
				// made

			}

			// Every other URL, pageLoaded included, is loaded by the WebView itself.
			return false; // we don't handle the url instead used by system

		}
	}

	private class TestUrl extends AsyncTask<String, Void, Boolean> {

		private String m_url;

		@Override
		protected Boolean doInBackground(String... page_url) {

			HttpURLConnection cnct = null;
			try {
				// Stored so that onPostExecute loads the same URL that was tested.
				m_url = page_url[0];
				URL url = new URL(m_url);
				cnct = (HttpURLConnection) url.openConnection();
				// Only the status code is read; the response body is never fetched.
				cnct.setRequestMethod("GET");
				int httpReturnCode = cnct.getResponseCode();
				// For example, 200 or 204 gives true, while 304 or 404 gives false.
				return httpReturnCode >= 200 && httpReturnCode < 300;
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (ConnectException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				if (cnct != null)
					cnct.disconnect();
			}
			// Any exception, a refused connection included, ends here and sends the load into
			// cache-only mode.
			return false;
		}

		/**
		 * onPostExecute runs on the UI thread, which the WebView calls below require.
		 */
		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);

			if (!result) {
				setCacheMode(m_webviewDisconnectedMode);
				m_webView.loadUrl(m_url);
			} else {
				setCacheMode(m_webviewConnectedMode);
				m_webView.loadUrl(m_url);
			}
		}
	}
}
