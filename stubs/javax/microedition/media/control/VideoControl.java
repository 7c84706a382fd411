// Stand-in for the JSR-135 VideoControl interface, which MicroEmulator 2.0.4 lacks. It declares
// only what MediaPlayback calls, so the suite compiles; on the host, getControl("VideoControl")
// gives no such control and MediaPlayback reports the failure as it does on a phone without video.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Extends Control directly, unlike JSR-135, where it extends GUIControl.
 */
public interface VideoControl extends Control {
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
