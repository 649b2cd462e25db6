/*
 * A MonitoredProcess that is talked to like a terminal: commands are written to its input, and
 * each line of its output and error streams goes to the callback, except while lines are skipped.
 */
package com.zalnoren.util.process;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class TerminalMonitoredProcess extends MonitoredProcess {

	/**
	 * Lines read before this time are dropped.
	 */
	private volatile long skipUntil;

	public TerminalMonitoredProcess(String[] args, String[] envp, File dir, int readDelay,
			boolean runGC, TerminalMonitoredProcessCallback callback) throws IOException {
		super(args, envp, dir, readDelay, runGC, callback);
	}

	protected void line(String line, boolean err) {
		if (System.currentTimeMillis() < skipUntil) {
			return;
		}
		TerminalMonitoredProcessCallback cb = (TerminalMonitoredProcessCallback) callback;
		if (err) {
			cb.onErrLine(line, this);
		} else {
			cb.onOutLine(line, this);
		}
	}

	public void write(String text) throws IOException {
		write(text, -1L);
	}

	/**
	 * Writes the text and flushes it. The write blocks until it is done; callers pass -1 for the
	 * timeout, which means no limit, and no other limit is kept.
	 */
	public void write(String text, long timeout) throws IOException {
		OutputStream out = process.getOutputStream();
		out.write(text.getBytes());
		out.flush();
	}

	/**
	 * Drops the lines of the next ms milliseconds, and waits that long or until the process ends.
	 */
	public void skipLines(int ms) {
		skipUntil = System.currentTimeMillis() + ms;
		try {
			waitFor(ms);
		} catch (InterruptedException e) {
		}
	}
}
