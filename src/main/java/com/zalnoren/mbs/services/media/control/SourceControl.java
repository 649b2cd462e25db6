/*
 * Changes the source of a player.
 */
package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.Control;
import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.protocol.DataSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * A MonolithicPlayer is its own SourceControl, so a player hands itself out as this control.
 */
public interface SourceControl extends Control {

	/**
	 * PlayerImpl throws MediaException for a null DataSource.
	 */
	void setSource(DataSource source) throws MediaException;

	void setSource(InputStream stream, String type) throws MediaException;

	/**
	 * AbstractPlayer accepts a locator only while UNREALIZED and throws IllegalStateException in
	 * any other state.
	 */
	void setSource(String locator) throws IOException, MediaException;
}
