/*
 * A media player: it is realized, prefetched, started and stopped, and closed at the end. Times
 * are in hundredths of a second, -1 where unknown.
 */
package com.zalnoren.mbs.services.media;

public interface Player {

	int CLOSED = 0;

	int UNREALIZED = 100;

	int REALIZED = 200;

	int PREFETCHED = 300;

	int STARTED = 400;

	void addPlayerListener(PlayerListener listener);

	void realizeMedia() throws MediaException;

	void prefetchMedia() throws MediaException;

	void startPlaying() throws MediaException;

	void stopPlaying() throws MediaException;

	void closePlayer();

	long getDuration();

	long getMediaTime();

	long setMediaTime(long now) throws MediaException;

	int getPlayerState();

	/**
	 * Returns the control with the given interface name, or null.
	 */
	Control getSourceControl(String type);
}
