/*
 * Factory service registered by MediaActivator for each plug-in definition of a bundle.
 */
package com.zalnoren.mbs.services.media;

public interface MediaPlugin {

	/**
	 * Creates a new object of the plug-in class, or null when that fails.
	 */
	Object newInstance();
}
