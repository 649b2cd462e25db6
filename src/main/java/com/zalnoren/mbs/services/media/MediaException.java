/*
 * Thrown when a media operation cannot be done.
 */
package com.zalnoren.mbs.services.media;

public class MediaException extends Exception {

	public MediaException(String message) {
		super(message);
	}
}
