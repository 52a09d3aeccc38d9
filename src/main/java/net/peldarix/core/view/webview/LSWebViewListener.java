/*
 * Callbacks registered on LSWebView through addListener; the test records each one as a string.
 */
package net.peldarix.core.view.webview;

public interface LSWebViewListener {

	void webViewLoaded();

	void webViewRequestCustomURL(String a_url);

	void onTabBarHeightChanged(int a_tabBarHeight, int a_webpageHeight);
}
