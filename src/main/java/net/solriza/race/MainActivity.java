/*
 * Launcher activity whose whole content is one LSWebView. It starts loading in onCreate and passes
 * resume and destroy on to the view.
 */
package net.solriza.race;

import android.app.Activity;
import android.os.Bundle;

import net.peldarix.core.view.webview.LSWebView;

public class MainActivity extends Activity
{
	private LSWebView m_webView;

	@Override
	protected void onCreate(Bundle a_savedInstanceState) {
		super.onCreate(a_savedInstanceState);
		m_webView = new LSWebView(this);
		setContentView(m_webView);
		m_webView.startLoading();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_webView.onResume();
	}

	@Override
	protected void onDestroy() {
		m_webView.onDestroy();
		super.onDestroy();
	}
}
