/*
 * Keys and values of the media's meta data.
 */
package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.Control;

public interface MetaDataControl extends Control {

	String[] getKeys();

	String getKeyValue(String key);
}
