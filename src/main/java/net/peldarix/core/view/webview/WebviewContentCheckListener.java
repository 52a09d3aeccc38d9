/*
 * Declares three callbacks: one taking a URL string, one a boolean flag, and one with no
 * arguments.
 */
package net.peldarix.core.view.webview;

public interface WebviewContentCheckListener {

	void loadAndCheckFinish(String a_urlCalledAfterFinish);

	void waitingOnQuitErrorDialog(boolean a_wait);

	void notifWebViewLoaded();
}
