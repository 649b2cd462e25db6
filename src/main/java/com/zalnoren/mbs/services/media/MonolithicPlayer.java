/*
 * A player that reads its source by itself and is its own SourceControl.
 */
package com.zalnoren.mbs.services.media;

import com.zalnoren.mbs.services.media.control.SourceControl;

public interface MonolithicPlayer extends Player, SourceControl {
}
