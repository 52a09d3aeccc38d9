/*
 * Keeps one process-wide Context in a lazily created singleton, so code that has no context of its
 * own can still reach resources. getContext returns null until setContext has run, and each
 * setContext replaces the earlier value.
 */
package net.peldarix.core.utils;

import android.content.Context;

/**
 * Garde le contexte de l'application pour les classes qui n'en ont pas
 *
 */
public class ContextManager {

	private static ContextManager m_instance;
	private Context m_context;

	public static synchronized ContextManager getInstance() {
		if (m_instance == null)
			m_instance = new ContextManager();
		return m_instance;
	}

	public void setContext(Context a_context) {
		m_context = a_context;
	}

	public Context getContext() {
		return m_context;
	}
}
