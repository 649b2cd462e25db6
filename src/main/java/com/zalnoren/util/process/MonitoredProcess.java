/*
 * Runs an external program and watches it: one thread reads each of its output streams line by
 * line, and a monitor thread checks every `delay` ms whether it ended. Once it has ended and all
 * its output is read, the callback's onClose is called, once.
 */
package com.zalnoren.util.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public class MonitoredProcess {

	protected final Process process;

	protected final MonitoredProcessCallback callback;

	private boolean closed;

	public MonitoredProcess(String[] cmd, long delay, boolean runGC, MonitoredProcessCallback callback)
			throws IOException {
		this(cmd, null, null, delay, runGC, callback);
	}

	protected MonitoredProcess(String[] cmd, String[] envp, File dir, final long delay,
			final boolean runGC, MonitoredProcessCallback callback) throws IOException {
		this.callback = callback;
		process = Runtime.getRuntime().exec(cmd, envp, dir);
		final Thread out = reader(process.getInputStream(), false);
		final Thread err = reader(process.getErrorStream(), true);
		Thread monitor = new Thread("Monitor " + cmd[0]) {
			public void run() {
				try {
					while (process.isAlive()) {
						Thread.sleep(delay);
					}
					out.join();
					err.join();
				} catch (InterruptedException e) {
				}
				synchronized (MonitoredProcess.this) {
					closed = true;
					MonitoredProcess.this.notifyAll();
				}
				if (runGC) {
					System.gc();
				}
				if (MonitoredProcess.this.callback != null) {
					MonitoredProcess.this.callback.onClose(MonitoredProcess.this);
				}
			}
		};
		monitor.setDaemon(true);
		monitor.start();
	}

	/**
	 * Handles one line of output; lines are dropped here.
	 */
	protected void line(String line, boolean err) {
	}

	private Thread reader(final InputStream in, final boolean err) {
		Thread t = new Thread("Reader " + (err ? "err" : "out")) {
			public void run() {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(in));
					for (String s; (s = r.readLine()) != null;) {
						line(s, err);
					}
				} catch (IOException e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	/**
	 * Waits until the process has ended and its output is read.
	 */
	public synchronized void waitFor() throws InterruptedException {
		while (!closed) {
			wait();
		}
	}

	/**
	 * Waits as waitFor() does, but no longer than the given ms.
	 */
	public synchronized void waitFor(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		for (long left = ms; !closed && left > 0; left = end - System.currentTimeMillis()) {
			wait(left);
		}
	}

	public boolean isRunning() {
		return process.isAlive();
	}

	/**
	 * Ends the process and waits for it up to `wait` ms. When it is still alive the callback's
	 * onCloseHang is called and the wait repeated. Returns its exit code, or Integer.MIN_VALUE
	 * when it is still alive then.
	 */
	public int destroy(int wait) {
		process.destroy();
		for (int i = 0; i < 2; i++) {
			try {
				if (process.waitFor(wait, TimeUnit.MILLISECONDS)) {
					return process.exitValue();
				}
			} catch (InterruptedException e) {
			}
			if (i == 0 && callback != null) {
				callback.onCloseHang(this);
			}
		}
		return Integer.MIN_VALUE;
	}
}
