/*
 * Plain log of a bundle: errors and warnings go to standard error, info and debug messages to
 * standard output when printing on the console is on, debug messages only while debug is on.
 */
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;

public class Log {

	private boolean debug;

	private boolean console;

	/**
	 * The context may be null; this log does not use it.
	 */
	public Log(BundleContext bc) {
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean getDebug() {
		return debug;
	}

	public void setPrintOnConsole(boolean console) {
		this.console = console;
	}

	public void info(String msg) {
		if (console) {
			print(System.out, "INFO", msg, null);
		}
	}

	public void debug(String msg, Throwable t) {
		if (debug && console) {
			print(System.out, "DEBUG", msg, t);
		}
	}

	public void warning(String msg, Throwable t) {
		print(System.err, "WARNING", msg, t);
	}

	public void error(String msg, Throwable t) {
		print(System.err, "ERROR", msg, t);
	}

	public void close() {
		System.out.flush();
		System.err.flush();
	}

	private static void print(java.io.PrintStream out, String level, String msg, Throwable t) {
		out.println("[" + level + "] " + msg);
		if (t != null) {
			t.printStackTrace(out);
		}
	}
}
