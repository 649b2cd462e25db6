/*
 * Factory service for a single plug-in definition: register publishes it under the MediaPlugin
 * interface name with the definition's properties. Each newInstance call reflectively creates a
 * fresh object of the named class and hands it the log and, for players, the bundle context.
 */
package com.zalnoren.mbs.services.media.util.activator;

import com.zalnoren.mbs.services.media.LogPlugin;
import com.zalnoren.mbs.services.media.MediaPlugin;
import com.zalnoren.mbs.services.media.util.AbstractPlayer;
import com.zalnoren.util.ref.Log;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Wrapping factory service instance, returned when queried for a particular
 * media plug-in.
 */
class MediaPluginImpl implements MediaPlugin {
	private static final String CLAZZ = MediaPlugin.class.getName();
	
	private final String className;
	private final Hashtable props;
	private final Log log;
	private final BundleContext bc;
		
	MediaPluginImpl(String className, Hashtable props, Log log, BundleContext bc) {
		this.className = className;
		this.props = props;
		this.log = log;
		this.bc = bc;
	}
	
	ServiceRegistration register() {
		ServiceRegistration reg = null;
		
		// Without a context nothing is registered and null comes back to the caller.
		if (bc != null) {
			reg = bc.registerService(CLAZZ, this, props);
		}
		
		return reg;
	}
	
	/**
	 * @see MediaPlugin#newInstance()
	 */
	public Object newInstance() {
		try {
			// Uses the class's public no-argument constructor; any failure here or in the setup
			// below is logged and gives null instead of an exception.
			Object obj = Class.forName(className).newInstance();
			
			// each plug-in instance should receive a reference to the log
			if (obj instanceof LogPlugin) {
				((LogPlugin) obj).setLog(log);
			}
			
			// in addition if the returned object is a Player, provide it with a BundleContext
			if (obj instanceof AbstractPlayer) {
				((AbstractPlayer) obj).bc = bc;
			}
			
			return obj;
		} catch (Throwable e) {
			log.error("Error instantiating media plugin: " + className, e);
		}
		
		return null;
	}
}
