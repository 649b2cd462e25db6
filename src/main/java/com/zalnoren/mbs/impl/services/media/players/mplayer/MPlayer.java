/*
 * The calls that the controls make on a running MPlayer; MPlayerSlaveImpl implements them over
 * the slave-mode protocol. Setters with abs false change the value by the given amount.
 */
package com.zalnoren.mbs.impl.services.media.players.mplayer;

import java.util.Dictionary;

public interface MPlayer {

	boolean getIdentifyEnabled();

	MPlayerIdentification getIdentification();

	Dictionary getMetaInfo();

	/**
	 * Returns the text after '=' in MPlayer's answer to get_property.
	 */
	String getProperty(String property);

	boolean isRunning();

	void setFulscreen(boolean value);

	void setVolume(int value, boolean abs);

	void mute(int value);

	void setBrightness(int value, boolean abs);

	void setContrast(int value, boolean abs);

	void setGamma(int value, boolean abs);

	void setHue(int value, boolean abs);

	void setSaturation(int value, boolean abs);
}
