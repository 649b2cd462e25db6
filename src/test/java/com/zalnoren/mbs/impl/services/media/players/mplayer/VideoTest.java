/*
 * Jobs of the player on video under an X display (Xvfb in CI), through the real mplayer.
 */
package com.zalnoren.mbs.impl.services.media.players.mplayer;

import static org.junit.Assert.*;

import com.zalnoren.mbs.impl.services.media.players.mplayer.control.MPlayerWidVideoControl;
import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.Player;
import com.zalnoren.mbs.services.media.control.AdvancedImageTonalityControl;
import com.zalnoren.mbs.services.media.control.VideoControl;

import java.io.File;
import java.util.Vector;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class VideoTest {

	private final Vector events = new Vector();

	private Long root;

	private PlayerImpl p;

	@Before
	public void display() throws Exception {
		root = TestBundle.rootWindow();
		Assume.assumeNotNull(root);
	}

	@After
	public void close() {
		if (p != null) {
			p.closePlayer();
		}
	}

	/**
	 * Realizes the video and shows its video control in the root window.
	 */
	private VideoControl show(File f, String options) throws Exception {
		p = TestBundle.player("file://" + f + " -ao null" + options, events);
		p.realizeMedia();
		VideoControl vc = (VideoControl) p.getSourceControl(VideoControl.class.getName());
		vc.initDisplayMode(1, root);
		return vc;
	}

	@Test
	public void videoControlDisplaysInTheGivenWindow() throws Exception {
		p = TestBundle.player("file://" + TestBundle.video(4) + " -ao null", null);
		p.realizeMedia();
		VideoControl vc = (VideoControl) p.getSourceControl(VideoControl.class.getName());
		assertEquals(64, vc.getSourceWidth());
		assertEquals(48, vc.getSourceHeight());
		try {
			p.prefetchMedia();
			fail();
		} catch (MediaException e) {
			// the control must be shown first
		}
		// a native window id is taken as mode 1 is
		vc.initDisplayMode(MPlayerWidVideoControl.USE_NATIVE_ID, root);
		p.prefetchMedia();
		p.closePlayer();
		vc = show(TestBundle.video(4), "");
		try {
			vc.initDisplayMode(1, root);
			fail();
		} catch (IllegalStateException e) {
		}
		vc.setDisplayLocation(10, 20);
		vc.setDisplaySize(320, 240);
		try {
			vc.setDisplaySize(320, 0);
			fail();
		} catch (IllegalArgumentException e) {
		}
		assertEquals(20, vc.getDisplayY());
		assertEquals(240, vc.getDisplayHeight());
		p.startPlaying();
		Thread.sleep(1000);
		vc.setDisplayFullScreen(true);
		assertTrue(TestBundle.slave(p).isFullscreen());
		vc.setDisplayFullScreen(false);
		assertFalse(TestBundle.slave(p).isFullscreen());
		try {
			vc.getSnapshot(null);
			fail();
		} catch (MediaException e) {
		}
		p.closePlayer();
		assertEquals(0, ((com.zalnoren.mbs.impl.services.media.players.mplayer.control.MPlayerWidVideoControl) vc).getHandle());
	}

	@Test
	public void imageTonalityIsSetAndReadBack() throws Exception {
		// the locator's options are split on spaces and commas
		show(TestBundle.video(4), " -vf eq2 -vf-add hue");
		p.startPlaying();
		Thread.sleep(1000);
		AdvancedImageTonalityControl tc = (AdvancedImageTonalityControl) p
				.getSourceControl(AdvancedImageTonalityControl.class.getName());
		assertEquals(20, tc.setBrightness(20));
		assertEquals(-30, tc.setContrast(-30));
		assertEquals(20, tc.setGamma(20), 1);
		assertEquals(40, tc.setHue(40));
		assertEquals(50, tc.setSaturation(50));
		assertEquals(20, tc.getBrightness());
	}

	@Test
	public void anX11ErrorEndsMplayerAndClosesThePlayer() throws Exception {
		// without a video control mplayer gets window 0, which the X server refuses
		File f = TestBundle.video(4);
		p = TestBundle.player("file://" + f + " -ao null", events);
		try {
			p.startPlaying();
		} catch (MediaException e) {
			// the error may come before playback starts
		}
		assertTrue(TestBundle.waitFor(() -> p.getPlayerState() == Player.CLOSED, 5000));
		assertTrue(TestBundle.waitFor(() -> events.contains("playerClosed"), 1000));
		assertEquals(0, TestBundle.mplayers(f));
	}
}
