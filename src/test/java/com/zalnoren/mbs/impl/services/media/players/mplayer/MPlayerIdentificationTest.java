/*
 * Rules of MPlayerIdentification's parsing of mplayer's -identify lines.
 */
package com.zalnoren.mbs.impl.services.media.players.mplayer;

import static org.junit.Assert.*;

import java.util.Dictionary;

import org.junit.Test;

public class MPlayerIdentificationTest {

	@Test
	public void parsesTheKnownIdLines() {
		MPlayerIdentification id = new MPlayerIdentification();
		// A new identification reports neither stream.
		assertFalse(id.hasAudio() || id.hasVideo());
		// Only the first '=' splits key from value, so a file name that holds '=' stays whole.
		assertTrue(id.processIdentification("ID_FILENAME=/tmp/a=b.avi"));
		assertTrue(id.processIdentification("ID_VIDEO_CODEC=ffh264"));
		assertTrue(id.processIdentification("ID_VIDEO_WIDTH=640"));
		// A repeated key is accepted, and the later value wins: the width read back below is 320.
		assertTrue(id.processIdentification("ID_VIDEO_WIDTH=320"));
		assertTrue(id.processIdentification("ID_LENGTH=12.50"));
		assertTrue(id.processIdentification("ID_AUDIO_NCH=2"));
		// Returns false for an ID key it does not know, for ID_EXIT with no '=', and for a line
		// without the ID_ prefix.
		assertFalse(id.processIdentification("ID_SEEKABLE=1"));
		assertFalse(id.processIdentification("ID_EXIT"));
		assertFalse(id.processIdentification("VIDEO: 640x480"));
		assertEquals("/tmp/a=b.avi", id.getFilename());
		assertEquals(320, id.getVideoWidth());
		assertEquals(12.5, id.getTimeLength(), 0);
		assertTrue(id.hasVideo());
		// The video keys make hasVideo true, but the channel count alone leaves hasAudio false.
		assertFalse(id.hasAudio());

		Dictionary props = id.getProperties();
		assertEquals("ffh264", props.get("ID_VIDEO_CODEC"));
		assertEquals("2", props.get("ID_AUDIO_NCH"));
		// A numeric key never set reads as "0", while a text key never set is absent.
		assertEquals("0", props.get("ID_AUDIO_RATE"));
		assertNull(props.get("ID_AUDIO_CODEC"));
		try {
			// A numeric key with a value that is no number throws NumberFormatException instead of
			// returning false.
			id.processIdentification("ID_VIDEO_HEIGHT=n/a");
			fail();
		} catch (NumberFormatException e) {
		}
	}
}
