/*
 * Marker for the controls that a player hands out by interface name.
 */
package com.zalnoren.mbs.services.media;

public interface Control {
}
