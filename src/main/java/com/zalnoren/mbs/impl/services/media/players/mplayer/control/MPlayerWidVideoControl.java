/*
 * Holds the video display settings for an MPlayer that draws into a native window given by a
 * numeric handle. The display mode must be set once through initDisplayMode, which records the
 * handle. The location, size and visibility setters only store values in fields, while a
 * full-screen change is passed on to the player. The source dimensions come from the player's
 * identification when it is enabled and default to 320 by 200 otherwise.
 */
package com.zalnoren.mbs.impl.services.media.players.mplayer.control;

import com.zalnoren.mbs.impl.services.media.players.mplayer.MPlayer;
import com.zalnoren.mbs.impl.services.media.players.mplayer.MPlayerIdentification;
import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.control.VideoControl;

public class MPlayerWidVideoControl implements VideoControl {

	public static final int USE_NATIVE_ID = 3;
	
	private MPlayer mplayer;

	/**
	 * -1 means not yet set; initDisplayMode sets it once and refuses a second call.
	 */
	private int mode = -1;

	private boolean visible = false;

	private boolean fullscreen = false;

	private int x;

	private int y;

	private int width;

	private int height;

	private int sourceHeight;

	private int sourceWidth;

	/**
	 * Native window handle from initDisplayMode; 0 when unset or after dispose.
	 */
	private long handle = 0;

	public MPlayerWidVideoControl(MPlayer mplayer) {
		this.mplayer = mplayer;
		if (mplayer.getIdentifyEnabled()) {
	        final MPlayerIdentification id = mplayer.getIdentification();
	
	        setSourceWidth(id.getVideoWidth());
	        setSourceHeight(id.getVideoHeight());
		} else {
			setSourceWidth(320);
			setSourceHeight(200);
		}
	}
	
	/**
	 * Subclasses can override this hook; setDisplayFullScreen calls it only when the requested
	 * flag differs from the stored one.
	 */
	protected void doSetDisplayFullScreen(boolean _fullscreen) throws MediaException {
		mplayer.setFulscreen(_fullscreen);
	}
	
	public final synchronized Object initDisplayMode(final int _mode, final Object arg) {
        if (mode != -1) {
            throw new IllegalStateException("Display mode already initialized");
        }

        // Only mode values 1 and USE_NATIVE_ID are accepted, and the argument must be a Long
        // carrying the window handle; every other mode throws without changing state.
        switch (_mode) {
            case USE_NATIVE_ID:
            case 1: {
            	if (arg instanceof Long) {
	                this.handle = ((Long) arg).longValue();
	                this.mode = _mode;
	                break;
            	} else {
            		throw new IllegalArgumentException("Argument type is invalid : initDisplayMode(USE_NATIVE_ID, Long)");
            	}
            }
            default: {
                throw new IllegalArgumentException("Only initDisplayMode(USE_DIRECT_VIDEO) mode is supported!");
            }
        }
        // The mode has no display object to hand back, so a successful call returns null.
        return null;
    }

    public final long getHandle() {
        return handle;
    }

    public final void dispose() {
        handle = 0;
    }

    private final void checkDisplayMode() {
    }

    public final int getSourceHeight() {
        return sourceHeight;
    }

    public final int getSourceWidth() {
        return sourceWidth;
    }

    public final void setSourceHeight(final int sourceHeight) {
        this.sourceHeight = sourceHeight;
    }

    public final void setSourceWidth(final int sourceWidth) {
        this.sourceWidth = sourceWidth;
    }

    /**
     * Snapshots are never produced; every call throws MediaException.
     */
    public byte[] getSnapshot(final String format) throws MediaException {
    	throw new MediaException("Snapshot is not supported!");
    }

    public final int getDisplayX() {
        checkDisplayMode();
        return this.x;
    }

    public final int getDisplayY() {
        checkDisplayMode();
        return this.y;
    }

    public final int getDisplayWidth() {
        checkDisplayMode();
        return this.width;
    }

    public final int getDisplayHeight() {
        checkDisplayMode();
        return this.height;
    }

    public final void setDisplayLocation(int x, int y) {
        checkDisplayMode();
        if (this.x != x || this.y != y) {
            this.x = x;
            this.y = y;
        }
    }

    public final void setDisplaySize(final int width, final int height) throws MediaException {
        checkDisplayMode();
        // Both sides must be positive: 640 by 0 throws IllegalArgumentException and leaves the old
        // size in place.
        if (width > 0 && height > 0) {
            if (this.width != width || this.height != height) {
                this.width = width;
                this.height = height;
            }
        } else {
            throw new IllegalArgumentException("Non positive values");
        }
    }

    public final void setDisplayFullScreen(boolean _fullscreen) throws MediaException {
        checkDisplayMode();
        if (this.fullscreen != _fullscreen) {
            // A MediaException from the hook passes through unchanged; any other exception is
            // wrapped in one, keeping only its text.
            try {
                doSetDisplayFullScreen(_fullscreen);
                this.fullscreen = _fullscreen;
            } catch (MediaException e) {
                throw e;
            } catch (Exception e) {
                throw new MediaException(e.toString());
            }
        }
    }

    public final void setVisible(final boolean visible) {
        checkDisplayMode();
        if (this.visible != visible) {
            this.visible = visible;
        }
    }
}
