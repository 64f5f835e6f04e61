/*
 * Stand-in for the JSR-135 (Mobile Media API) interface javax.microedition.media.control.GUIControl,
 * which MicroEmulator 2.0.4 does not ship. Only the members the application calls are declared.
 * On a phone the platform supplies the real interface; keep this class out of a phone jar.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

	/** Display mode in which initDisplayMode returns a GUI item (an lcdui Item on MIDP). */
	int USE_GUI_PRIMITIVE = 0;

	/** Sets up how the control is shown and returns the GUI object for the mode, if any. */
	Object initDisplayMode(int mode, Object arg);
}
