/*
 * Told when a MonitoredProcess ends, or when it will not die on destroy.
 */
package com.zalnoren.util.process;

public interface MonitoredProcessCallback {

	void onClose(MonitoredProcess process);

	void onCloseHang(MonitoredProcess process);
}
