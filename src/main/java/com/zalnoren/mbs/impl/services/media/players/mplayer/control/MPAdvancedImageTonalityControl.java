/*
 * Sets the picture's brightness, contrast, gamma, hue and saturation of an MPlayer to absolute
 * values and reads each back from the player's property of the same name.
 */
package com.zalnoren.mbs.impl.services.media.players.mplayer.control;

import com.zalnoren.mbs.impl.services.media.players.mplayer.MPlayer;
import com.zalnoren.mbs.services.media.control.AdvancedImageTonalityControl;

public class MPAdvancedImageTonalityControl implements AdvancedImageTonalityControl {

	private MPlayer mplayer;

	public MPAdvancedImageTonalityControl(final MPlayer mplayer) {
		this.mplayer = mplayer;
	}

	public int setBrightness(int value) {
		mplayer.setBrightness(value, true);
		return getBrightness();
	}

	public int getBrightness() {
		return get("brightness");
	}

	public int setContrast(int value) {
		mplayer.setContrast(value, true);
		return getContrast();
	}

	public int getContrast() {
		return get("contrast");
	}

	public int setGamma(int value) {
		mplayer.setGamma(value, true);
		return getGamma();
	}

	public int getGamma() {
		return get("gamma");
	}

	public int setHue(int value) {
		mplayer.setHue(value, true);
		return getHue();
	}

	public int getHue() {
		return get("hue");
	}

	public int setSaturation(int value) {
		mplayer.setSaturation(value, true);
		return getSaturation();
	}

	public int getSaturation() {
		return get("saturation");
	}

	private final int get(String property) {
		return (new Float(mplayer.getProperty(property))).intValue();
	}
}
