/*
 * Stand-in for the JSR-135 (Mobile Media API) interface javax.microedition.media.control.VideoControl,
 * which MicroEmulator 2.0.4 does not ship (its players never return one). Only the members the
 * application calls are declared. On a phone the platform supplies the real interface; keep this
 * class out of a phone jar.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {

	/** Display mode in which the video is drawn directly onto a Canvas passed as argument. */
	int USE_DIRECT_VIDEO = 1;

	void setVisible(boolean visible);

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	/** Captures the current frame, encoded as the image type named by the argument (null: default). */
	byte[] getSnapshot(String imageType) throws MediaException;
}
