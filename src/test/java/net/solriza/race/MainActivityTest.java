/*
 * Runs MainActivity under Robolectric and checks, through shadow WebView state, what LSWebView
 * loads, which cache mode it picks and which events reach its listeners. The test class is itself
 * the LSWebViewListener and logs each event into m_events as a string. Network cases start a local
 * HTTPS server on port 8080, matching URL, that answers every request with one fixed status, so
 * that status decides whether the app sees itself as online or offline. serve() runs before
 * start(), so the status is already in place when loading begins.
 */
package net.solriza.race;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.peldarix.core.R;
import net.peldarix.core.utils.ContextManager;
import net.peldarix.core.view.webview.JavaScriptInterface;
import net.peldarix.core.view.webview.LSWebView;
import net.peldarix.core.view.webview.LSWebViewListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest implements LSWebViewListener {

	/**
	 * Expected first load. serve() binds the same port, 8080, so the app's request to this address
	 * reaches the local server.
	 */
	static final String URL = "https://localhost:8080/index.html?lang=en&android_version=19";

	ActivityController<MainActivity> m_controller;
	LSWebView m_lsWebView;
	WebView m_webView;
	WebViewClient m_client;
	/**
	 * Events in arrival order. Tests compare the whole list, so one extra or one missing callback
	 * fails them.
	 */
	List<String> m_events = new ArrayList<String>();
	HttpsServer m_server;

	/**
	 * webViewLoaded appends "loaded", a custom URL appends itself, and a height change appends
	 * "tab/page": 50 and 600 give "50/600".
	 */
	public void webViewLoaded() { m_events.add("loaded"); }
	public void webViewRequestCustomURL(String a_url) { m_events.add(a_url); }
	public void onTabBarHeightChanged(int a_tabBarHeight, int a_webpageHeight) { m_events.add(a_tabBarHeight + "/" + a_webpageHeight); }

	/** Stands in for the web app on UrlHost, answering a_status over TLS, with a certificate for localhost made once in target/. */
	void serve(int a_status) throws Exception {
		char[] password = "password".toCharArray();
		File store = new File("target/localhost.p12");
		// The key pair is generated only when target/localhost.p12 is missing, so later runs reuse
		// it; waitFor blocks until keytool exits.
		if (!store.exists())
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", store.getPath(),
					"-storepass", "password").inheritIO().start().waitFor();
		KeyStore keys = KeyStore.getInstance(store, password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(keys, password);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
		// The same store also serves as the trust store, so the self-signed localhost certificate
		// is accepted.
		trustManagers.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		// This sets the default for every HttpsURLConnection opened later in this JVM, so such
		// connections trust this server.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		m_server = HttpsServer.create(new InetSocketAddress(8080), 0);
		m_server.setHttpsConfigurator(new HttpsConfigurator(tls));
		m_server.createContext("/", a_exchange -> {
			// A length of -1 sends the status with no body, so every path returns only a_status.
			a_exchange.sendResponseHeaders(a_status, -1);
			a_exchange.close();
		});
		m_server.start();
	}

	@After
	public void stop() {
		// Tests that never call serve() leave m_server null. stop(0) closes the server at once,
		// which frees port 8080 for the next test.
		if (m_server != null)
			m_server.stop(0);
	}

	/** Starts the app from its launcher activity and waits for the web app's address to be loaded. */
	void start() throws Exception {
		// setup() drives create, start, resume and visible, so MainActivity.onCreate has already
		// begun loading by this point.
		m_controller = Robolectric.buildActivity(MainActivity.class).setup();
		ViewGroup content = m_controller.get().findViewById(android.R.id.content);
		// The LSWebView is the only child of the content frame because MainActivity passes it to
		// setContentView; its first child is the real WebView.
		m_lsWebView = (LSWebView) content.getChildAt(0);
		m_lsWebView.addListener(this);
		m_webView = (WebView) m_lsWebView.getChildAt(0);
		// Robolectric's WebView loads nothing, so tests keep the client and fire its page
		// callbacks by hand.
		m_client = shadowOf(m_webView).getWebViewClient();
		// Polls up to 500 times, sleeping 10 ms and running queued main-looper tasks each round,
		// for about 5 seconds in all, until URL is the last load. On timeout it returns without
		// failing and leaves the check to the test's assertions.
		for (int i = 0; i < 500 && !URL.equals(loaded()); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	static void idle() {
		// Runs every task already posted to the main looper, so posted work reaches the listeners
		// before the assertions run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String loaded() {
		// Only the latest loadUrl is kept, so a javascript: call hides the page load that came
		// before it.
		return shadowOf(m_webView).getLastLoadedUrl();
	}

	int cacheMode() {
		return m_webView.getSettings().getCacheMode();
	}

	@Test
	public void startShowsTheWebApp() throws Exception {
		start();
		assertTrue(RuntimeEnvironment.getApplication() instanceof SolriZaApplication);
		// The context in ContextManager must be the application object itself, not the activity.
		assertSame(RuntimeEnvironment.getApplication(), ContextManager.getInstance().getContext());
		assertEquals(URL, loaded());
	}

	@Test
	public void bridgeHandlesThePageMessages() throws Exception {
		start();
		// Fetches the object registered under the name "Android" and calls it directly, as the
		// page would.
		JavaScriptInterface js = (JavaScriptInterface) shadowOf(m_webView).getJavascriptInterface("Android");
		js.sendMessageToNative("nativelink://menu");
		js.sendMessageToNative("external:http://example.org/");
		js.sendMessageToNative("source:http://localhost:8080/rules.html?lang=_lang_");
		js.sendMessageToNative("log:page failed");
		idle();
		// Of the four messages only the nativelink one reaches listeners. The external one starts
		// a VIEW intent, the source one loads its URL with _lang_ replaced by en, and the log one
		// writes an error log.
		assertEquals(List.of("nativelink://menu"), m_events);
		Intent intent = shadowOf(m_controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.org/", intent.getDataString());
		assertEquals("http://localhost:8080/rules.html?lang=en", loaded());
		assertTrue(ShadowLog.getLogs().stream()
				.anyMatch(l -> l.type == Log.ERROR && l.msg.equals("page failed")));
	}

	@Test
	public void tabBarHeightReachesTheListeners() throws Exception {
		start();
		// Asking for the height only runs a page function; the numbers come back through
		// setTabBarHeight.
		m_lsWebView.getTabBarHeight();
		assertEquals("javascript:getTabbarHeight()", loaded());
		((JavaScriptInterface) shadowOf(m_webView).getJavascriptInterface("Android")).setTabBarHeight(50, 600);
		idle();
		assertEquals(List.of("50/600"), m_events);
	}

	@Test
	public void lifecycleReachesTheWebView() throws Exception {
		start();
		// Resuming again after setup makes MainActivity forward onResume, which reaches the page
		// as javascript:onResume().
		m_controller.pause().resume();
		assertEquals("javascript:onResume()", loaded());
		// Destroy has to reach the WebView itself through MainActivity.onDestroy.
		m_controller.pause().stop().destroy();
		assertTrue(shadowOf(m_webView).wasDestroyCalled());
	}

	@Test
	public void onlineTheCheckedPageReachesTheListeners() throws Exception {
		serve(200);
		start();
		// With the server answering 200 the page loads without cache. A WARNING console message
		// keeps it that way, unlike an ERROR (see errorsFallBackToTheCache).
		assertEquals(WebSettings.LOAD_NO_CACHE, cacheMode());
		shadowOf(m_webView).getWebChromeClient().onConsoleMessage(
				new ConsoleMessage("log", URL, 1, ConsoleMessage.MessageLevel.WARNING));
		assertEquals(WebSettings.LOAD_NO_CACHE, cacheMode());
		// A finished page triggers a check that calls isPageLoaded in the page; the page answers
		// through nativelink URLs.
		m_client.onPageFinished(m_webView, URL);
		assertEquals("javascript:isPageLoaded()", loaded());
		// Online, pageLoaded is let through (false), while jsLoadFinish is consumed (true) and
		// forwarded. No alert appears and no "loaded" event is reported.
		assertFalse(m_client.shouldOverrideUrlLoading(m_webView, "nativelink://pageLoaded"));
		assertTrue(m_client.shouldOverrideUrlLoading(m_webView, "nativelink://jsLoadFinish"));
		assertEquals(List.of("nativelink://jsLoadFinish"), m_events);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void offlineTheCacheIsShownBehindAnAlert() throws Exception {
		serve(503);
		start();
		// A 503 answer counts as offline, so the cached copy is loaded.
		assertEquals(WebSettings.LOAD_CACHE_ONLY, cacheMode());
		m_client.shouldOverrideUrlLoading(m_webView, "nativelink://pageLoaded");
		// Offline, pageLoaded shows the no-network alert and reports webViewLoaded at once.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m_controller.get().getString(R.string.NoNetworkTitle), shadowOf(dialog).getTitle().toString());
		assertEquals(m_controller.get().getString(R.string.NoNetworkPopup), shadowOf(dialog).getMessage().toString());
		assertEquals(List.of("loaded"), m_events);
		m_client.shouldOverrideUrlLoading(m_webView, "nativelink://jsLoadFinish");
		// While the alert is showing, jsLoadFinish is held back, not dropped.
		assertEquals(List.of("loaded"), m_events);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Clicking the positive button releases the held URL once the looper runs, and the
		// activity stays open.
		assertEquals(List.of("loaded", "nativelink://jsLoadFinish"), m_events);
		assertFalse(m_controller.get().isFinishing());
	}

	@Test
	public void errorsFallBackToTheCache() throws Exception {
		serve(200);
		start();
		m_webView.loadUrl("about:blank");
		// An unsupported-scheme error is ignored: the cache mode does not change and nothing
		// reloads.
		m_client.onReceivedError(m_webView, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "", URL);
		assertEquals(WebSettings.LOAD_NO_CACHE, cacheMode());
		assertEquals("about:blank", loaded());
		shadowOf(m_webView).getWebChromeClient().onConsoleMessage(
				new ConsoleMessage("error", URL, 1, ConsoleMessage.MessageLevel.ERROR));
		// A console ERROR for URL switches to the cache and reloads URL.
		assertEquals(WebSettings.LOAD_CACHE_ONLY, cacheMode());
		assertEquals(URL, loaded());

		// Online, then three more tries from the cache.
		start();
		// The second start() builds a fresh activity and rebinds the fields. Trace: errors at i =
		// 0 to 3 each reload URL from the cache, four reloads in all. The fifth error, at i = 4,
		// leaves about:blank, so the retries have run out.
		for (int i = 0; i < 5; i++) {
			m_webView.loadUrl("about:blank");
			m_client.onReceivedError(m_webView, WebViewClient.ERROR_CONNECT, "", URL);
			assertEquals(WebSettings.LOAD_CACHE_ONLY, cacheMode());
			assertEquals(i < 4 ? URL : "about:blank", loaded());
		}
	}
}
