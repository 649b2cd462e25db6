/*
 * A source of media data that a SourceControl may be given instead of a locator.
 */
package com.zalnoren.mbs.services.media.protocol;

public interface DataSource {
}
