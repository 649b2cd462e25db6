/*
 * Place, size and full screen of the video display.
 */
package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.MediaException;

/**
 * Being a GUIControl, a video control also has initDisplayMode.
 */
public interface VideoControl extends GUIControl {

	byte[] getSnapshot(String format) throws MediaException;

	int getDisplayX();

	int getDisplayY();

	int getDisplayWidth();

	int getDisplayHeight();

	/**
	 * The size of the video itself; the display's size is set apart by setDisplaySize.
	 */
	int getSourceWidth();

	int getSourceHeight();

	void setDisplayLocation(int x, int y);

	/**
	 * The place and size of the display can differ from the source size.
	 */
	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayFullScreen(boolean fullscreen) throws MediaException;

	void setVisible(boolean visible);
}
