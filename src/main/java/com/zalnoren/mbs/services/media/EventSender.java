/*
 * Receives the events of a player's back end, such as "playerClosed".
 */
package com.zalnoren.mbs.services.media;

public interface EventSender {

	void sendEvent(String event, Object data);
}
