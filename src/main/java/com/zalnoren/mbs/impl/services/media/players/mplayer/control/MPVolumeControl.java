/*
 * Exposes MPlayer volume and mute as a volume control; every method first requires the player to
 * be running and otherwise throws IllegalStateException.
 */
package com.zalnoren.mbs.impl.services.media.players.mplayer.control;

import com.zalnoren.mbs.impl.services.media.players.mplayer.MPlayer;
import com.zalnoren.mbs.services.media.control.VolumeControl;

public class MPVolumeControl implements VolumeControl {

	private MPlayer mplayer;

	public MPVolumeControl(final MPlayer mplayer) {
		this.mplayer = mplayer;
	}

	public int getLevel() {
		assertState();
		
		String value;
		try {
			value = mplayer.getProperty("volume");
		} catch (Throwable t) {
			// Any failure reading the property is read as level 0.
			value = "0";
		}

		int level = 0;
		try {
			level = (new Float(value)).intValue();
		} catch (Exception e) {
			// Fallback for text replies: for "Volume: 50 %" the number lies between "volume: " and
			// the character before '%', giving 50; without either marker the level is -1.
			int indexVolume = value.toLowerCase().indexOf("volume: ");
			String newValue = "-1";
			if (indexVolume == -1) {
				newValue = "-1";
			} else {
				int index = value.indexOf('%');
				if (index != -1) {
					newValue = value.substring(indexVolume + 8, index - 1).trim();
				} else {
					newValue = "-1";
				}
			}
			level = (new Float(newValue)).intValue();
		}
		return level;
	}

	public boolean isMuted() {
		assertState();
		
		try {
			String value = mplayer.getProperty("mute").toLowerCase();
			
			// Muted when the property reads "yes" or "1", ignoring case; a failed read counts as
			// not muted.
			return "yes".equals(value) || "1".equals(value);
		} catch (Throwable t) {
			return false;
		}
	}

	public int setLevel(int value) {
		assertState();
		
		mplayer.setVolume(value, true);
		
		// Reports the level read back from the player, not the requested value.
		return getLevel();
	}

	public void setMute(boolean flag) {
		assertState();
		
		mplayer.mute(flag ? 1 : 0);
	}
	
	private final void assertState() {
		if (!mplayer.isRunning()) { 
			throw new IllegalStateException();
		}
	}
}
