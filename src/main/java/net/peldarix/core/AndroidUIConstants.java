/*
 * Resolves the UrlHost string resource through the context held by ContextManager, so setContext
 * must already have run.
 */
package net.peldarix.core;

import net.peldarix.core.utils.ContextManager;

public class AndroidUIConstants {

	// Hote et port de l'application web
	public static String getUrlHost() {
		return ContextManager.getInstance().getContext().getString(R.string.UrlHost);
	}
}
