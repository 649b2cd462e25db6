/*
 * Answers metadata lookups for a running MPlayer by merging two dictionaries: the identification
 * properties and the meta info, both fetched from the player on first use and then cached in
 * fields. getKeyValue checks the identification properties first, so on a shared key their value
 * wins, and falls back to meta info; getKeys lists the identification keys followed by the meta
 * info keys.
 */
package com.zalnoren.mbs.impl.services.media.players.mplayer.control;

import com.zalnoren.mbs.impl.services.media.players.mplayer.MPlayer;
import com.zalnoren.mbs.services.media.control.MetaDataControl;

import java.util.Dictionary;
import java.util.Enumeration;

public class MPMetaDataControl implements MetaDataControl {

	
	/**
	 * Stays null when the player has no meta info, and is then fetched again on the next call.
	 */
	private Dictionary metadata;
	
	private Dictionary id;
	
	private MPlayer mplayer;
	
	public MPMetaDataControl(final MPlayer mplayer) {
		this.mplayer = mplayer;
	}
	
	public String getKeyValue(final String key) {
		if (id == null) {
			id = mplayer.getIdentification().getProperties();
		}
		
		if (metadata == null) {
			metadata = mplayer.getMetaInfo();
		}
		
		String value = (String) id.get(key);
		if (value == null && metadata != null) {
			value = (String) metadata.get(key);
		}
		
		if (value == null) {
			throw new IllegalArgumentException("The given key is null or invalid");
		}
		
		return value;
	}

	public String[] getKeys() {
		if (id == null) {
			id = mplayer.getIdentification().getProperties();
		}
		
		if (metadata == null) {
			metadata = mplayer.getMetaInfo();
		}
		
		// The array is sized for both dictionaries: 4 identification and 3 meta entries give 7
		// slots, filled in that order.
		int size = (metadata != null ? metadata.size() : 0)
				+ (id != null ? id.size() : 0);
		String[] keys = new String[size];
		
		int index = 0;
		for (Enumeration e = id.keys(); e.hasMoreElements();) {
			keys[index++] = (String) e.nextElement();
		}
		
		if (metadata != null) {
			for (Enumeration e = metadata.keys(); e.hasMoreElements();) {
				keys[index++] = (String) e.nextElement();
			}
		}
		
		return keys;
	}

}
