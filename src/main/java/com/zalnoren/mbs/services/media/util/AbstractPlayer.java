/*
 * Base of the players: it keeps the state, the locator and the listeners, checks the state in each
 * public lifecycle method and leaves the real work to the do... methods of the subclass. Events
 * are "playerStarted", "playerStopped" and "playerClosed".
 */
package com.zalnoren.mbs.services.media.util;

import com.zalnoren.mbs.services.media.Control;
import com.zalnoren.mbs.services.media.EventSender;
import com.zalnoren.mbs.services.media.LogPlugin;
import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.Player;
import com.zalnoren.mbs.services.media.PlayerListener;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.Vector;

import org.osgi.framework.BundleContext;

public abstract class AbstractPlayer implements Player, EventSender, LogPlugin {

	/**
	 * Set by the factory service that created the player; may stay null.
	 */
	public BundleContext bc;

	protected String locator;

	protected int state = UNREALIZED;

	private Log log;

	private final Vector listeners = new Vector(2);

	protected abstract void doRealize() throws MediaException;

	/**
	 * Returns true when the media already plays after the prefetch.
	 */
	protected abstract boolean doPrefetch() throws MediaException;

	protected abstract void doStart() throws MediaException;

	protected abstract void doStop() throws MediaException;

	protected abstract void doClose();

	protected abstract Control doGetControl(String type);

	protected abstract long doGetDuration();

	protected abstract long doGetMediaTime();

	protected abstract long doSetMediaTime(long now) throws MediaException;

	public void setLog(Log log) {
		this.log = log;
	}

	/**
	 * The log handed in by the factory, or one of its own when none was.
	 */
	protected Log log() {
		if (log == null) {
			log = new Log(bc);
		}
		return log;
	}

	public void addPlayerListener(PlayerListener listener) {
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public void setSource(String locator) throws IOException, MediaException {
		assertState(UNREALIZED, UNREALIZED);
		this.locator = locator;
	}

	public synchronized void realizeMedia() throws MediaException {
		assertState(UNREALIZED, STARTED);
		if (state == UNREALIZED) {
			if (locator == null) {
				throw new MediaException("No source set");
			}
			doRealize();
			state = REALIZED;
		}
	}

	public synchronized void prefetchMedia() throws MediaException {
		realizeMedia();
		if (state == REALIZED) {
			boolean started = doPrefetch();
			// the back end may have closed the player meanwhile
			if (state == REALIZED) {
				state = started ? STARTED : PREFETCHED;
				if (started) {
					sendEvent("playerStarted", null);
				}
			}
		}
	}

	public synchronized void startPlaying() throws MediaException {
		prefetchMedia();
		if (state == PREFETCHED) {
			doStart();
			if (state == PREFETCHED) {
				state = STARTED;
				sendEvent("playerStarted", null);
			}
		}
	}

	public synchronized void stopPlaying() throws MediaException {
		assertState(UNREALIZED, STARTED);
		if (state == STARTED) {
			doStop();
			if (state == STARTED) {
				state = PREFETCHED;
				sendEvent("playerStopped", null);
			}
		}
	}

	/**
	 * The state is closed before doClose runs, so an event of the back end during it does nothing
	 * more; the listeners are told even when doClose fails.
	 */
	public synchronized void closePlayer() {
		if (state != CLOSED) {
			state = CLOSED;
			try {
				doClose();
			} finally {
				sendEvent("playerClosed", null);
			}
		}
	}

	public long getDuration() {
		return state < REALIZED ? -1L : doGetDuration();
	}

	public long getMediaTime() {
		return state < PREFETCHED ? -1L : doGetMediaTime();
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		assertState(PREFETCHED, STARTED);
		return doSetMediaTime(now);
	}

	public int getPlayerState() {
		return state;
	}

	public Control getSourceControl(String type) {
		assertState(REALIZED, STARTED);
		return doGetControl(type);
	}

	public void sendEvent(String event, Object data) {
		Object[] tmp;
		synchronized (listeners) {
			tmp = new Object[listeners.size()];
			listeners.copyInto(tmp);
		}
		for (int i = 0; i < tmp.length; i++) {
			try {
				((PlayerListener) tmp[i]).playerUpdate(this, event, data);
			} catch (Throwable t) {
				log().error("Player listener failed on " + event, t);
			}
		}
	}

	private final void assertState(int min, int max) {
		if (state < min || state > max) {
			throw new IllegalStateException("Not allowed in player state " + state);
		}
	}
}
