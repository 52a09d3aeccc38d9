/*
 * On process start, loads two native libraries, gives the application context to two singletons,
 * then starts a handler singleton.
 */
package net.solriza.race;

import android.app.Application;

import net.peldarix.core.utils.ContextManager;
import net.volvo.BtoLib.FileManager;
import net.volvo.BtoLib.connection.HandlerManager;

public class SolriZaApplication extends Application
{
	static {
        // The static block runs once when the class is loaded, before onCreate, so both native
        // libraries are loaded before any later call into them.
        System.loadLibrary("bto");
        System.loadLibrary("VORCommons");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		FileManager fm = FileManager.getInstance();
		fm.setContext(getApplicationContext());
		
		ContextManager cm = ContextManager.getInstance();
		cm.setContext(getApplicationContext());
		
		final HandlerManager hm = HandlerManager.getInstance();
		hm.start();
		
	}
}
