/*
 * Test helper: runs the bundle from target/classes in an embedded Felix, hands out players from its
 * MediaPlugin service, and writes the short media files that the tests play through the real
 * mplayer.
 */
package com.zalnoren.mbs.impl.services.media.players.mplayer;

import com.zalnoren.mbs.services.media.MediaPlugin;
import com.zalnoren.mbs.services.media.Player;
import com.zalnoren.mbs.services.media.PlayerListener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class TestBundle {

	private static Felix felix;

	public static Bundle bundle;

	/**
	 * Starts Felix once per test JVM and installs and starts the bundle; com.zalnoren classes are
	 * delegated to the class path, so tests and bundle share them.
	 */
	public static synchronized BundleContext start() throws Exception {
		if (felix == null) {
			Hashtable cfg = new Hashtable();
			cfg.put("org.osgi.framework.storage", "target/felix-test");
			cfg.put("org.osgi.framework.storage.clean", "onFirstInit");
			cfg.put("org.osgi.framework.bootdelegation", "com.zalnoren.*");
			cfg.put("org.osgi.framework.bundle.parent", "app");
			felix = new Felix(cfg);
			felix.start();
			bundle = felix.getBundleContext().installBundle(
					"reference:" + new File("target/classes").toURI());
			bundle.start();
		}
		return felix.getBundleContext();
	}

	static PlayerImpl player(String locator, Vector events) throws Exception {
		BundleContext bc = start();
		MediaPlugin plugin = (MediaPlugin) bc.getService(bc.getServiceReference(MediaPlugin.class.getName()));
		PlayerImpl p = (PlayerImpl) plugin.newInstance();
		if (events != null) {
			p.addPlayerListener(new PlayerListener() {
				public void playerUpdate(Player pl, String topic, Object arg) {
					events.addElement(topic);
				}
			});
		}
		p.setSource(locator);
		return p;
	}

	static MPlayerSlaveImpl slave(PlayerImpl p) throws Exception {
		Field f = PlayerImpl.class.getDeclaredField("player");
		f.setAccessible(true);
		return (MPlayerSlaveImpl) f.get(p);
	}

	/**
	 * The mplayer processes whose command line names the file.
	 */
	static long mplayers(File f) {
		return ProcessHandle.allProcesses().filter(h -> h.info().commandLine().orElse("")
				.contains(f.getPath())).count();
	}

	static boolean waitFor(java.util.function.BooleanSupplier c, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; !c.getAsBoolean(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A silent 8 kHz mono WAV; with a title it carries a LIST/INFO INAM chunk.
	 */
	static File wav(int seconds, String title) throws Exception {
		File f = File.createTempFile("media", ".wav");
		f.deleteOnExit();
		byte[] pcm = new byte[seconds * 16000];
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm),
				new AudioFormat(8000, 16, 1, true, false), pcm.length / 2),
				AudioFileFormat.Type.WAVE, f);
		if (title != null) {
			byte[] t = (title + "\0").getBytes("US-ASCII");
			int n = t.length + (t.length & 1);
			RandomAccessFile raf = new RandomAccessFile(f, "rw");
			raf.seek(raf.length());
			raf.writeBytes("LIST");
			raf.writeInt(Integer.reverseBytes(12 + n));
			raf.writeBytes("INFOINAM");
			raf.writeInt(Integer.reverseBytes(t.length));
			raf.write(t);
			raf.setLength(raf.length() + n - t.length);
			raf.seek(4);
			raf.writeInt(Integer.reverseBytes((int) raf.length() - 8));
			raf.close();
		}
		return f;
	}

	/**
	 * A 64x48 YUV4MPEG2 video of 25 frames a second.
	 */
	static File video(int seconds) throws Exception {
		File f = File.createTempFile("media", ".y4m");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write("YUV4MPEG2 W64 H48 F25:1 Ip A1:1 C420jpeg\n".getBytes());
		byte[] frame = new byte[64 * 48 * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 128);
		for (int i = 0; i < seconds * 25; i++) {
			out.write("FRAME\n".getBytes());
			out.write(frame);
		}
		out.close();
		return f;
	}

	/**
	 * The root window of the X display, or null when there is no display.
	 */
	static Long rootWindow() throws Exception {
		if (System.getenv("DISPLAY") == null) {
			return null;
		}
		Process p = new ProcessBuilder("xwininfo", "-root").start();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String s; (s = r.readLine()) != null;) {
			int i = s.indexOf("Window id: ");
			if (i != -1) {
				return Long.decode(s.substring(i + 11).split(" ")[0]);
			}
		}
		return null;
	}
}
