/*
 * Hosts one WebView inside a LinearLayout, sets it up for DOM storage, caching and a JavaScript
 * bridge named "Android", and hands the actual page load to WebviewContentChecker. The checker
 * reports back through loadAndCheckFinish, waitingOnQuitErrorDialog and notifWebViewLoaded. The
 * page talks back through the JavaScriptInterface, which calls onReceiveMessageFromJS and
 * onTabBarHeightChanged. All these events are passed on to the registered LSWebViewListener
 * objects. A finish event that arrives while the no-network dialog is open is held in
 * m_urlOnLoadAndCheckFinish and delivered once the dialog is dismissed.
 */
package net.peldarix.core.view.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.Collection;
import java.util.HashSet;

import net.peldarix.core.AndroidUIConstants;
import net.peldarix.core.R;

/**
 * Classe permettant de charger l'interface web dans l'application
 *
 */
public class LSWebView extends LinearLayout implements WebviewContentCheckListener, JavaScriptInterfaceListener {

	private String m_url;
	private WebView m_webView;
	private Activity m_activity;
	/**
	 * Kept as a HashSet, so a listener added twice is notified once and the notification order is
	 * unspecified; adding or removing a listener from inside a callback would break the iteration
	 * in progress.
	 */
	private Collection<LSWebViewListener> m_listener;
	/**
	 * True while the checker's no-network dialog is on screen; finish notifications are held back
	 * while it is set.
	 */
	private Boolean m_waitingOnQuitErrorDialog;
	/**
	 * Last URL passed to loadAndCheckFinish, kept so it can be replayed when the dialog closes;
	 * null until the first finish.
	 */
	private String m_urlOnLoadAndCheckFinish;
	/**
	 * Created in initWebview, so it posts to the looper of the thread that constructs this view;
	 * JavaScript bridge callbacks are routed through it.
	 */
	private Handler m_handler;
	private JavaScriptInterface m_javascriptInterface;
	private WebviewContentChecker m_webviewContentChecker;

	public LSWebView(Activity a_activity) {
		super(a_activity);
		// The WebView must exist before initWebview runs, because that method configures it and
		// adds it as a child.
		m_webView = new WebView(a_activity);
		m_activity = a_activity;
		initWebview();
	}
	
    /***********************************************************************************************
     * Les interfaces
     **********************************************************************************************/
    public void notifWebViewLoaded() {
		for (LSWebViewListener listener : m_listener) {
			listener.webViewLoaded();
		}
    }

	/***********************************************************************************************
     * Initialisation de la WebView
     **********************************************************************************************/
	private void initWebview() {

		m_webviewContentChecker = new WebviewContentChecker();
        m_listener = new HashSet<LSWebViewListener>();
        m_waitingOnQuitErrorDialog = false;
        m_urlOnLoadAndCheckFinish = null;

		String pkg = getContext().getString(R.string.AppPackage);
		m_webView.getSettings().setDomStorageEnabled(true);
		m_webView.getSettings().setAppCacheEnabled(true);
		m_webView.getSettings().setDatabaseEnabled(true);
		// 1024 * 1024 * 8 = 8,388,608 bytes, an 8 MB application cache limit.
		m_webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
		// The cache and database paths are built from the AppPackage string resource, so that
		// resource must match the installed package for storage to land in the app's own data
		// directory.
		m_webView.getSettings().setAppCachePath("/data/data/" + pkg + "/cache/");
		m_webView.getSettings().setDatabasePath("/data/data/" + pkg + "/databases/");
		m_webView.getSettings().setAllowFileAccess(true);
		m_webView.getSettings().setPluginsEnabled(true);
		// This default lasts only until the checker's connectivity test applies LOAD_NO_CACHE or
		// LOAD_CACHE_ONLY.
		m_webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		m_webView.setHorizontalScrollBarEnabled(false);
		m_webView.setVerticalScrollBarEnabled(false);

		// Activation du javascript
		m_webView.getSettings().setJavaScriptEnabled(true);

		m_handler = new Handler();
		m_javascriptInterface = new JavaScriptInterface(m_activity);
		// Registering this view lets the interface call onReceiveMessageFromJS and
		// onTabBarHeightChanged here.
		m_javascriptInterface.addListener(this);
		// Ajout de javascript au WebView
		m_webView.addJavascriptInterface(m_javascriptInterface, "Android");

		// Fond entierement noir
		m_webView.setBackgroundColor(Color.BLACK);

		//	Ajout du webview a l'activity.
        addView(m_webView, new LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

	}

	/***********************************************************************************************
     * Fonctions
     **********************************************************************************************/
	//Fonction de chargement de la page HTML
	public void startLoading() {

		String webappUrl = getContext().getString(R.string.WebappUrl);

		String urlHost = AndroidUIConstants.getUrlHost();
		String languageCode = getContext().getString(R.string.LanguageCode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            m_url = "https://" + urlHost + webappUrl + languageCode + "&android_version=19";
            Log.w(getClass().getName(), m_url);
        } else {
            m_url = "https://" + urlHost + webappUrl + languageCode;
            Log.w(getClass().getName(), m_url);
        }

		// Loading is asynchronous: the checker first tests the URL off the UI thread, then loads
		// it and reports back through the listener methods below.
		m_webviewContentChecker.loadURLAndCheck(m_webView, m_url, m_activity, this);
	}

	@Override
	public void loadAndCheckFinish(String urlCalledAfterFinish) {
		// Stored even while the dialog is open, so waitingOnQuitErrorDialog(false) can deliver it
		// later.
		m_urlOnLoadAndCheckFinish = urlCalledAfterFinish;
		if(!m_waitingOnQuitErrorDialog)
            notifListener(urlCalledAfterFinish);
	}

	public void getTabBarHeight() {
        // Runs the page's getTabbarHeight function; nothing is returned here.
        m_webView.loadUrl("javascript:getTabbarHeight()");
    }
	
	/**
	 * When called from the checker, the URL passed on is the jsLoadFinish URL.
	 */
	public void notifListener(String urlCalledAfterFinish) {
		for (LSWebViewListener listener : m_listener) {
        	listener.webViewRequestCustomURL(urlCalledAfterFinish);
        }
	}

	public void addListener(LSWebViewListener a_listener) {m_listener.add(a_listener);}
	public void removeListener(LSWebViewListener a_listener) {
        m_listener.remove(a_listener);
    }
	/**
	 * Only later uses pick up the new activity: the JavaScriptInterface keeps the one from
	 * construction, and the checker receives m_activity when startLoading is called.
	 */
	public void setActivity(Activity a_activity) {
        m_activity = a_activity;
    }
	public void onResume() {
		m_webView.loadUrl("javascript:onResume()");
    }
	public void onDestroy() {
        // After this the WebView must not be used, so onResume or getTabBarHeight would then call
        // into a destroyed view.
        m_webView.destroy();
    }

    /***********************************************************************************************
     * Les Listener
     **********************************************************************************************/
	
	@Override
	public void waitingOnQuitErrorDialog(boolean wait) {
        // Replays the held URL only when the flag goes from true to false. For example, the dialog
        // opens (true), a finish arrives and is held, then OK is pressed (false), so listeners get
        // the URL once. The flag is updated after the check so that the previous state is the one
        // compared.
        if(m_urlOnLoadAndCheckFinish != null && !wait && m_waitingOnQuitErrorDialog)
            notifListener(m_urlOnLoadAndCheckFinish);
		m_waitingOnQuitErrorDialog = wait;
	}


    @Override
    public void onReceiveMessageFromJS(final String messageFromJS) {
        // Bridge calls don't arrive on the UI thread, so handling is posted to m_handler before it
        // touches views or starts activities.
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // Dans le cas "nativelink"
                if (messageFromJS.startsWith("nativelink:")) {
                    // The whole message, prefix included, is passed on.
                    for (LSWebViewListener listener : m_listener) {
                        listener.webViewRequestCustomURL(messageFromJS);
                    }
                }
                // Dans le cas "external" cela ouvre le navigateur par defaut
                if (messageFromJS.startsWith("external:")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(messageFromJS.substring(9)));
                    getContext().startActivity(browserIntent);
                }
                if (messageFromJS.startsWith("source:")) {
                    // Every "_lang_" is replaced before the 7-character "source:" prefix is cut
                    // off, and the rest is loaded into this WebView.
                    String message = messageFromJS.replace("_lang_", getContext().getString(R.string.LanguageCode));
                    m_webView.loadUrl(message.substring(7));
                }
                // Dans le cas "log" cela affiche un Log d'erreur
                if (messageFromJS.startsWith("log:")) {
                    // substring(4) drops the 4-character "log:" prefix.
                    Log.e(getClass().getName(), messageFromJS.substring(4));
                }
            }
        });
    }

    @Override
    public void onTabBarHeightChanged(final int tabBarHeight, final int webpageHeight) {
        // Posted for the same threading reason as the messages, so listeners get the heights on
        // the handler's thread.
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                for (LSWebViewListener listener : m_listener) {
                    listener.onTabBarHeightChanged(tabBarHeight, webpageHeight);
                }
            }
        });
    }

}
