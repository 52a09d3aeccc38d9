package net.solriza.race;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import net.peldarix.core.utils.ContextManager;
import net.peldarix.core.view.webview.JavaScriptInterface;
import net.peldarix.core.view.webview.LSWebView;
import net.peldarix.core.view.webview.LSWebViewListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest implements LSWebViewListener {

	static final String URL = "http://localhost:8080/index.html?lang=en&android_version=19";

	ActivityController<MainActivity> m_controller;
	LSWebView m_lsWebView;
	WebView m_webView;
	List<String> m_events = new ArrayList<String>();

	public void webViewLoaded() { m_events.add("loaded"); }
	public void webViewRequestCustomURL(String a_url) { m_events.add(a_url); }
	public void onTabBarHeightChanged(int a_tabBarHeight, int a_webpageHeight) { m_events.add(a_tabBarHeight + "/" + a_webpageHeight); }

	/** Starts the app from its launcher activity and waits for the web app's address to be loaded. */
	@Before
	public void start() throws Exception {
		m_controller = Robolectric.buildActivity(MainActivity.class).setup();
		ViewGroup content = m_controller.get().findViewById(android.R.id.content);
		m_lsWebView = (LSWebView) content.getChildAt(0);
		m_lsWebView.addListener(this);
		m_webView = (WebView) m_lsWebView.getChildAt(0);
		for (int i = 0; i < 500 && !URL.equals(loaded()); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	String loaded() {
		return shadowOf(m_webView).getLastLoadedUrl();
	}

	@Test
	public void startShowsTheWebApp() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof SolriZaApplication);
		assertSame(RuntimeEnvironment.getApplication(), ContextManager.getInstance().getContext());
		assertEquals(URL, loaded());
	}

	@Test
	public void bridgeHandlesThePageMessages() {
		JavaScriptInterface js = (JavaScriptInterface) shadowOf(m_webView).getJavascriptInterface("Android");
		js.sendMessageToNative("nativelink://menu");
		js.sendMessageToNative("external:http://example.org/");
		js.sendMessageToNative("source:http://localhost:8080/rules.html?lang=_lang_");
		js.sendMessageToNative("log:page failed");
		idle();
		assertEquals(List.of("nativelink://menu"), m_events);
		Intent intent = shadowOf(m_controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.org/", intent.getDataString());
		assertEquals("http://localhost:8080/rules.html?lang=en", loaded());
		assertTrue(ShadowLog.getLogs().stream()
				.anyMatch(l -> l.type == Log.ERROR && l.msg.equals("page failed")));
	}

	@Test
	public void tabBarHeightReachesTheListeners() {
		m_lsWebView.getTabBarHeight();
		assertEquals("javascript:getTabbarHeight()", loaded());
		((JavaScriptInterface) shadowOf(m_webView).getJavascriptInterface("Android")).setTabBarHeight(50, 600);
		idle();
		assertEquals(List.of("50/600"), m_events);
	}

	@Test
	public void lifecycleReachesTheWebView() {
		m_controller.pause().resume();
		assertEquals("javascript:onResume()", loaded());
		m_controller.pause().stop().destroy();
		assertTrue(shadowOf(m_webView).wasDestroyCalled());
	}
}
