/*
 * Also given each line that a TerminalMonitoredProcess writes to its output and error streams.
 */
package com.zalnoren.util.process;

public interface TerminalMonitoredProcessCallback extends MonitoredProcessCallback {

	void onOutLine(String line, TerminalMonitoredProcess process);

	void onErrLine(String line, TerminalMonitoredProcess process);
}
