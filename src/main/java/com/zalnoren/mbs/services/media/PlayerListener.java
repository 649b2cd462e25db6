/*
 * Told of each event of the player it was added to.
 */
package com.zalnoren.mbs.services.media;

public interface PlayerListener {

	void playerUpdate(Player player, String event, Object data);
}
