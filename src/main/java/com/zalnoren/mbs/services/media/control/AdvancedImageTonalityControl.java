/*
 * Brightness, contrast, gamma, hue and saturation of the picture; each setter returns the value
 * that is in effect afterwards.
 */
package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.Control;

public interface AdvancedImageTonalityControl extends Control {

	int setBrightness(int value);

	int getBrightness();

	int setContrast(int value);

	int getContrast();

	int setGamma(int value);

	int getGamma();

	int setHue(int value);

	int getHue();

	int setSaturation(int value);

	int getSaturation();
}
