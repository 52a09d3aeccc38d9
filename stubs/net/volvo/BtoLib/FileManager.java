// Stand-in for BtoLib's FileManager: the library can't be had. Keeps the context it is given.
package net.volvo.BtoLib;

import android.content.Context;

public class FileManager {

	private static FileManager m_instance;
	private Context m_context;

	public static synchronized FileManager getInstance() {
		if (m_instance == null)
			m_instance = new FileManager();
		return m_instance;
	}

	public void setContext(Context a_context) {
		m_context = a_context;
	}
}
