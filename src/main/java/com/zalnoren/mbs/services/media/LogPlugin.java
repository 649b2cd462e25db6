/*
 * Implemented by plug-ins that take the log of the bundle that exports them.
 */
package com.zalnoren.mbs.services.media;

import com.zalnoren.util.ref.Log;

public interface LogPlugin {

	void setLog(Log log);
}
