/*
 * A control that shows the media on a display.
 */
package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.Control;

public interface GUIControl extends Control {

	Object initDisplayMode(int mode, Object arg);
}
