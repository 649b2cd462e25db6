/*
 * Volume level and mute of the player.
 */
package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.Control;

public interface VolumeControl extends Control {

	int getLevel();

	/**
	 * Returns the level that was set.
	 */
	int setLevel(int level);

	boolean isMuted();

	void setMute(boolean mute);
}
