/*
 * Jobs of the player on audio, through the bundle's MediaPlugin service and the real mplayer.
 */
package com.zalnoren.mbs.impl.services.media.players.mplayer;

import static org.junit.Assert.*;

import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.Player;
import com.zalnoren.mbs.services.media.control.MetaDataControl;
import com.zalnoren.mbs.services.media.control.SourceControl;
import com.zalnoren.mbs.services.media.control.VolumeControl;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class PlayerImplTest {

	/**
	 * Event names in the order the listener that TestBundle.player adds receives them.
	 */
	private final Vector events = new Vector();

	private PlayerImpl p;

	/**
	 * Audio goes to mplayer's null output, so no sound device is needed; the options follow the
	 * locator, so each string must begin with a space.
	 */
	private PlayerImpl play(File f, String options) throws Exception {
		p = TestBundle.player("file://" + f + " -ao null" + options, events);
		p.startPlaying();
		return p;
	}

	@After
	public void close() {
		// Closes the player that a test left open, even after a failed assertion.
		if (p != null) {
			p.closePlayer();
		}
	}

	@Test
	public void realizeIdentifiesTheSourceAndHonoursTheLocatorForms() throws Exception {
		File f = TestBundle.wav(3, null);
		p = TestBundle.player("file://" + f + " -ao null", null);
		p.realizeMedia();
		assertEquals(Player.REALIZED, p.getPlayerState());
		// The 3 s file lasts 300, since Player times are in hundredths of a second.
		assertEquals(300, p.getDuration());
		MetaDataControl md = (MetaDataControl) p.getSourceControl(MetaDataControl.class.getName());
		// The wav helper writes 8 kHz mono, which identification reports as rate 8000 and one
		// channel.
		assertEquals("8000", md.getKeyValue("ID_AUDIO_RATE"));
		assertEquals("1", md.getKeyValue("ID_AUDIO_NCH"));
		assertTrue(TestBundle.slave(p).getIdentification().hasAudio());

		File text = File.createTempFile("media", ".txt");
		text.deleteOnExit();
		java.nio.file.Files.write(text.toPath(), "no media".getBytes());
		try {
			// A file that holds no media already fails at realize.
			TestBundle.player("file://" + text, null).realizeMedia();
			fail();
		} catch (MediaException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not supported"));
		}

		// noid:// skips identification: the length comes from the running mplayer
		p.closePlayer();
		p = TestBundle.player("noid://file://" + TestBundle.wav(10, null) + " -ao null -ss 2", null);
		p.realizeMedia();
		// Without identification the duration is -1 and no MetaDataControl is handed out.
		assertEquals(-1, p.getDuration());
		assertNull(p.getSourceControl(MetaDataControl.class.getName()));
		p.startPlaying();
		// Once it is playing, the 10 s file reports 1000.
		assertEquals(1000, p.getDuration());
		// the options after the space reach mplayer: -ss 2 starts two seconds in
		assertTrue(p.getMediaTime() >= 200);

		// ao:// plays with the alternative player
		System.setProperty(MPlayerSlaveImpl.MPLAYER_ALT_PATH, "/nonexistent/mplayer-ao");
		try {
			// The alternative player's path comes from this property; a path that does not exist
			// makes realize fail with a message naming it.
			TestBundle.player("ao://file://" + f, null).realizeMedia();
			fail();
		} catch (MediaException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("mplayer-ao"));
		} finally {
			System.clearProperty(MPlayerSlaveImpl.MPLAYER_ALT_PATH);
		}
	}

	@Test
	public void startStopAndCloseDriveMplayer() throws Exception {
		File f = TestBundle.wav(10, null);
		play(f, "");
		assertEquals(Player.STARTED, p.getPlayerState());
		// Exactly one mplayer process plays the file.
		assertEquals(1, TestBundle.mplayers(f));
		Thread.sleep(500);
		long paused = p.getMediaTime();
		p.stopPlaying();
		assertEquals(Player.PREFETCHED, p.getPlayerState());
		// Stopping pauses mplayer instead of ending it, so startPlaying resumes the same process.
		assertTrue(TestBundle.slave(p).isPaused());
		Thread.sleep(1500);
		p.startPlaying();
		assertFalse(TestBundle.slave(p).isPaused());
		// playback goes on from where it was paused
		long t = p.getMediaTime();
		// Within 100 hundredths of the paused time, even though 1.5 s passed while paused.
		assertTrue(paused + " " + t, t >= paused && t < paused + 100);
		p.closePlayer();
		assertEquals(Player.CLOSED, p.getPlayerState());
		// Each step sends exactly one event, in call order.
		assertEquals(Arrays.asList("playerStarted", "playerStopped", "playerStarted", "playerClosed"), events);
		// The process ends after closePlayer returns, so the count is polled for up to 3 s.
		assertTrue(TestBundle.waitFor(() -> TestBundle.mplayers(f) == 0, 3000));
	}

	@Test
	public void durationMediaTimeAndSeek() throws Exception {
		play(TestBundle.wav(10, null), "");
		assertEquals(1000, p.getDuration());
		Thread.sleep(1000);
		long t = p.getMediaTime();
		// After about 1 s the time lies between 0.5 s and 3 s, which leaves room for start-up
		// delay.
		assertTrue("" + t, t > 50 && t < 300);
		// 599 seeks to whole second 5
		t = p.setMediaTime(599);
		assertTrue("" + t, t >= 500 && t < 560);
	}

	@Test
	public void setSourceWhilePlayingLoadsIntoTheSameMplayer() throws Exception {
		File first = TestBundle.wav(10, null);
		play(first, "");
		// Seeking to 8 s first lets the reset to the new file's start show below.
		p.setMediaTime(800);
		SourceControl sc = (SourceControl) p.getSourceControl(SourceControl.class.getName());
		assertSame(p, sc);
		sc.setSource("file://" + TestBundle.wav(3, null));
		assertEquals(Player.STARTED, p.getPlayerState());
		// The new file loads into the running mplayer: the process started with the first file is
		// still the only one.
		assertEquals(1, TestBundle.mplayers(first));
		long t = p.getMediaTime();
		// Below 3 s, the length of the new file, so the 8 s position was not kept.
		assertTrue("" + t, t < 300);
		try {
			// Stream and DataSource sources are refused with MediaException.
			sc.setSource(null, "audio/x-wav");
			fail();
		} catch (MediaException e) {
		}
		try {
			sc.setSource((com.zalnoren.mbs.services.media.protocol.DataSource) null);
			fail();
		} catch (MediaException e) {
		}
	}

	@Test
	public void metaDataOfATaggedFile() throws Exception {
		// safe commands skip the late answer of the get_time_length sent at start
		System.setProperty("media.mplayer.safeCmd", "true");
		try {
			// The title is the LIST/INFO chunk that wav appends; this test plays it with -demuxer
			// lavf.
			play(TestBundle.wav(3, "Test Title"), " -demuxer lavf");
		} finally {
			System.clearProperty("media.mplayer.safeCmd");
		}
		MetaDataControl md = (MetaDataControl) p.getSourceControl(MetaDataControl.class.getName());
		assertEquals("Test Title", md.getKeyValue("title"));
		// ID_LENGTH is the identification's text in seconds, not hundredths.
		assertEquals("3.0", md.getKeyValue("ID_LENGTH"));
		java.util.List keys = Arrays.asList(md.getKeys());
		assertTrue(keys.toString(), keys.contains("title") && keys.contains("ID_AUDIO_CODEC"));
		try {
			// An unknown key throws IllegalArgumentException instead of returning null.
			md.getKeyValue("nothing");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void volumeLevelAndMute() throws Exception {
		play(TestBundle.wav(10, null), "");
		// plain commands take the next line as their answer: let the start-up answers pass
		Thread.sleep(1000);
		VolumeControl vc = (VolumeControl) p.getSourceControl(VolumeControl.class.getName());
		// setLevel returns the level it set, and getLevel reads the same value back.
		assertEquals(50, vc.setLevel(50));
		assertEquals(50, vc.getLevel());
		vc.setMute(true);
		assertTrue(vc.isMuted());
		vc.setMute(false);
		assertFalse(vc.isMuted());
		p.closePlayer();
		// After close the control's calls throw IllegalStateException; this is polled for up to 3
		// s.
		assertTrue(TestBundle.waitFor(() -> {
			try {
				vc.getLevel();
				return false;
			} catch (IllegalStateException e) {
				return true;
			}
		}, 3000));
	}

	@Test
	public void endOfFileClosesThePlayer() throws Exception {
		File f = TestBundle.wav(1, null);
		play(f, "");
		// The 1 s file ends by itself; mplayer's exit closes the player, and playerClosed follows.
		assertTrue(TestBundle.waitFor(() -> p.getPlayerState() == Player.CLOSED, 5000));
		assertTrue(TestBundle.waitFor(() -> events.contains("playerClosed"), 1000));
		assertEquals(0, TestBundle.mplayers(f));
	}

	@Test
	public void aHangingMplayerIsKilledByTheKillCommand() throws Exception {
		File f = TestBundle.wav(10, null);
		play(f, "");
		// Finds the pid of the mplayer whose command line names the file.
		long pid = ProcessHandle.allProcesses().filter(h -> h.info().commandLine().orElse("")
				.contains(f.getPath())).findFirst().get().pid();
		// SIGSTOP freezes mplayer so that it cannot react when the player is closed.
		Runtime.getRuntime().exec(new String[] {"kill", "-STOP", "" + pid}).waitFor();
		// closePlayer runs the command in this property on a hanging mplayer; here it sends
		// SIGKILL to the frozen pid.
		System.setProperty("media.mplayer.killcmd", "kill -KILL " + pid);
		try {
			p.closePlayer();
		} finally {
			System.clearProperty("media.mplayer.killcmd");
		}
		// Even a hanging mplayer ends with playerClosed sent.
		assertTrue(events.contains("playerClosed"));
		assertTrue(TestBundle.waitFor(() -> TestBundle.mplayers(f) == 0, 3000));
	}
}
