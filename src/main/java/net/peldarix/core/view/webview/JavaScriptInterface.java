/*
 * Bridge object the page calls into. Each bridge method passes its arguments unchanged to every
 * registered listener. Listeners are kept in a HashSet, so adding the same object twice registers
 * it only once, and the order in which listeners are called is not fixed. Android runs these
 * methods on a bridge thread rather than the UI thread, so a listener that touches views has to
 * post that work.
 */
package net.peldarix.core.view.webview;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import java.util.Collection;
import java.util.HashSet;

/**
 * Objet appele par la page web sous le nom "Android"
 *
 */
public class JavaScriptInterface {

	private Collection<JavaScriptInterfaceListener> m_listener = new HashSet<JavaScriptInterfaceListener>();

	public JavaScriptInterface(Activity a_activity) {
	}

	public void addListener(JavaScriptInterfaceListener a_listener) {
		m_listener.add(a_listener);
	}

	@JavascriptInterface
	public void sendMessageToNative(String a_message) {
		for (JavaScriptInterfaceListener listener : m_listener) {
			listener.onReceiveMessageFromJS(a_message);
		}
	}

	@JavascriptInterface
	public void setTabBarHeight(int a_tabBarHeight, int a_webpageHeight) {
		for (JavaScriptInterfaceListener listener : m_listener) {
			listener.onTabBarHeightChanged(a_tabBarHeight, a_webpageHeight);
		}
	}
}
