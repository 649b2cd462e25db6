/*
 * MediaActivator and MediaPluginImpl in Felix: the bundle's own Media-Players header, and the
 * parsing rules on a bundle built here with other Media-* headers.
 */
package com.zalnoren.mbs.services.media.util.activator;

import static org.junit.Assert.*;

import com.zalnoren.mbs.impl.services.media.players.mplayer.PlayerImpl;
import com.zalnoren.mbs.impl.services.media.players.mplayer.TestBundle;
import com.zalnoren.mbs.services.media.MediaPlugin;
import com.zalnoren.mbs.services.media.util.AbstractPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Checks, with the bundle running under Felix, which MediaPlugin services the activator registers
 * and what they hold. The first test reads the player service made from the bundle's own header
 * and shows that stopping the bundle removes it. The second checks that each newInstance call
 * gives a fresh PlayerImpl with bundle context and log set. The third builds a bundle jar whose
 * manifest has only Media-* headers, installs it, and checks both the registered services and the
 * errors printed while parsing.
 */
public class MediaActivatorTest {

	/**
	 * Service interface name, used as the class argument of every lookup here.
	 */
	private static final String PLUGIN = MediaPlugin.class.getName();

	@Test
	public void startRegistersThePlayerAndStopUnregistersIt() throws Exception {
		BundleContext bc = TestBundle.start();
		ServiceReference[] refs = bc.getServiceReferences(PLUGIN, "(media.plugin.class=player)");
		assertEquals(1, refs.length);
		assertEquals(TestBundle.bundle, refs[0].getBundle());
		assertTrue(Arrays.asList((String[]) refs[0].getProperty("media.plugin.type")).contains("audio/x-wav"));
		assertEquals(Arrays.asList("file", "http"), Arrays.asList((String[]) refs[0].getProperty("media.plugin.protocol")));
		// Stopping the bundle must leave no MediaPlugin service; it is started again so the bundle
		// stays active.
		TestBundle.bundle.stop();
		assertNull(bc.getServiceReferences(PLUGIN, null));
		TestBundle.bundle.start();
	}

	@Test
	public void newInstanceMakesAPlayerWithContextAndLog() throws Exception {
		BundleContext bc = TestBundle.start();
		MediaPlugin plugin = (MediaPlugin) bc.getService(bc.getServiceReference(PLUGIN));
		Object a = plugin.newInstance();
		assertTrue(a instanceof PlayerImpl);
		assertNotSame(a, plugin.newInstance());
		assertSame(TestBundle.bundle.getBundleContext(), ((PlayerImpl) a).bc);
		// The log field is private in AbstractPlayer, so it is read by reflection.
		Field log = AbstractPlayer.class.getDeclaredField("log");
		log.setAccessible(true);
		assertNotNull(log.get(a));
	}

	@Test
	public void headerParsingRules() throws Exception {
		Manifest mf = new Manifest();
		mf.getMainAttributes().putValue("Manifest-Version", "1.0");
		mf.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		mf.getMainAttributes().putValue("Bundle-SymbolicName", "test.codecs");
		mf.getMainAttributes().putValue("Bundle-Activator", MediaActivator.class.getName());
		// Two comma-separated entries: the first has an unknown class, two types and a non-numeric
		// ranking; the second has a real class, a type with a trailing space, ranking 0x10 and a
		// second class field.
		mf.getMainAttributes().putValue("Media-Video-Codecs",
				"class=no.such.Codec; type=mp4v2; type=xy; ranking=zz, class=" + PlayerImpl.class.getName()
						+ "; type=h264 ; ranking=0x10; class=other.Clazz");
		mf.getMainAttributes().putValue("Media-Audio-Devices", "class=a.Device; type=alsa; protocol=hw");
		File jar = File.createTempFile("codecs", ".jar");
		jar.deleteOnExit();
		new JarOutputStream(new FileOutputStream(jar), mf).close();

		BundleContext bc = TestBundle.start();
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The activator prints parse errors on stderr, so stderr is captured while the bundle
		// starts and restored in the finally block.
		System.setErr(new PrintStream(buf, true));
		Bundle b = bc.installBundle(jar.toURI().toString());
		try {
			b.start();
		} finally {
			System.setErr(err);
		}
		assertTrue(buf.toString().contains("Invalid ranking attribute in ranking=zz"));
		assertTrue(buf.toString().contains("Duplicate 'class' field"));

		// Both entries are still registered despite their errors.
		assertEquals(2, bc.getServiceReferences(PLUGIN, "(media.plugin.class=vcodec)").length);
		ServiceReference[] refs = bc.getServiceReferences(PLUGIN, "(media.plugin.type=h264)");
		// Ranking 0x10 is read as hex, giving 16.
		assertEquals(Integer.valueOf(16), refs[0].getProperty("service.ranking"));
		assertTrue(((MediaPlugin) bc.getService(refs[0])).newInstance() instanceof PlayerImpl);
		// the codec type is cut to four characters
		refs = bc.getServiceReferences(PLUGIN, "(&(media.plugin.type=mp4v)(media.plugin.type=xy))");
		assertNull(refs[0].getProperty("service.ranking"));
		// The unknown class makes newInstance return null instead of failing.
		assertNull(((MediaPlugin) bc.getService(refs[0])).newInstance());

		refs = bc.getServiceReferences(PLUGIN, "(&(media.plugin.class=adevice)(media.plugin.type=alsa)(media.plugin.protocol=hw))");
		assertEquals(1, refs.length);
		// Uninstalling the bundle removes its codec services.
		b.uninstall();
		assertNull(bc.getServiceReferences(PLUGIN, "(media.plugin.class=vcodec)"));
	}
}
