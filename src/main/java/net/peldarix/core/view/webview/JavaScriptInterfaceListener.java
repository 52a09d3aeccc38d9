/*
 * Callbacks to which JavaScriptInterface forwards page calls, with the arguments unchanged.
 */
package net.peldarix.core.view.webview;

public interface JavaScriptInterfaceListener {

	void onReceiveMessageFromJS(String a_messageFromJS);

	void onTabBarHeightChanged(int a_tabBarHeight, int a_webpageHeight);
}
