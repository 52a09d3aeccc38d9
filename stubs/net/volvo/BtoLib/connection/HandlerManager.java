// Stand-in for BtoLib's HandlerManager: the library can't be had. start() starts its
// connection handler thread once; the thread only runs a Looper for the library's handlers.
package net.volvo.BtoLib.connection;

import android.os.HandlerThread;

public class HandlerManager {

	private static HandlerManager m_instance;
	private HandlerThread m_thread;

	public static synchronized HandlerManager getInstance() {
		if (m_instance == null)
			m_instance = new HandlerManager();
		return m_instance;
	}

	public synchronized void start() {
		if (m_thread == null) {
			m_thread = new HandlerThread("BtoLib connection");
			m_thread.start();
		}
	}
}
