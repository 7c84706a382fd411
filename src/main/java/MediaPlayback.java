/*
 * Wraps one Player and its VideoControl to play audio or video from a byte range, or to capture
 * camera video and take snapshots. Each operation resets step and raises it before each call, so
 * after a failure errorMessage and step together show which call failed. Capture runs through
 * startCapture, showVideo and grabSnapshot in that order, since the later two use the videoControl
 * that startCapture sets. stop and release close the player and drop the references.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Plays media (audio, picture, video) with the JSR135 API.
 */
public class MediaPlayback {
	private Player player;
	private VideoControl videoControl;
	private ByteArrayInputStream inputStream;
	
	private String errorMessage;
	private int step;

	public String getErrorDescription() {
		// Step is the last stage reached; for example, "(3) ..." from playMedia means realize
		// failed.
		return "(" + step + ") " + errorMessage;
	}

	public static String[] getSupportedContentTypes() {
		return Manager.getSupportedContentTypes(null);
	}
	
	public static void playTone(int note, int duration, int volume) {
		try {
			// Any failure is ignored, so the tone may simply not sound.
			Manager.playTone(note, duration, volume);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Plays back an audio or a video file. Returns false on
	 * failure.
	 */
	public boolean playMedia(byte[] data, int startAt, int length, String contentType) {
		step = 0;
		
		try {
			// The stream stays referenced in a field until stop or release clear it.
			inputStream = new ByteArrayInputStream(data, startAt, length);
			step = 1;
			player = Manager.createPlayer(inputStream, contentType);
			step = 2;
			// A loop count of 1 plays the media once.
			player.setLoopCount(1);
			step = 3;
			player.realize();
			step = 4;
			player.start();
			
			return true;
			
		} catch (MediaException e) {
			errorMessage = e.getMessage();
			
		} catch (IOException e) {
			errorMessage = e.getMessage();
			
		} catch (Throwable t) {
			errorMessage = t.toString();
		}

		return false;
	}
	
	/**
	 * Creates and realizes a player for video capture.
	 * @return False if the attempt failed.
	 */
	public boolean startCapture() {
		step = 0;
		
		try {
			// This locator opens the device camera as a video source.
			player = Manager.createPlayer("capture://video");
			step = 1;
			player.realize();
			step = 2;
			// If the player offers no VideoControl, this is null; showVideo then fails at its
			// first call and returns false.
			videoControl = (VideoControl) player.getControl("VideoControl");
			
			return true;
			
		} catch (MediaException e) {
			errorMessage = e.getMessage();
			
		} catch (Throwable t) {
			errorMessage = t.getMessage();
		}
		
		return false;
	}
	
	public boolean showVideo(Canvas canvas, int x, int y, int width, int height) {
		step = 0;
		
		try {
			// Direct video mode draws frames straight onto the given canvas, so the canvas must
			// already be the one on display.
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
			
			try {
				step = 1;
				videoControl.setDisplayLocation(x, y);
				step = 2;
				videoControl.setDisplaySize(width, height);

			} catch (MediaException e) {
				// If the position or size is refused, it falls back to full screen; if that also
				// fails, the message of the first exception is recorded but the method goes on and
				// can still return true.
				try {
					step = 3;
					videoControl.setDisplayFullScreen(true);
					
				} catch (MediaException e2) {
					errorMessage = e.getMessage();
				}
			}

			step = 4;
			videoControl.setVisible(true);
			step = 5;
			player.start();
			
			return true;
			
		} catch (MediaException e) {
			errorMessage = e.getMessage();
			
		} catch (Throwable t) {
			errorMessage = t.getMessage();
		}
		
		return false;
	}
	
	/**
	 * Takes the picture from the current video screen and closes the player.
	 * The picture is copied to the end of the supplied array if it fits.
	 * Returns the number of bytes copied.
	 */
	public int grabSnapshot(final byte[] into) {
		step = 0;
		int copied = 0;
		
		try {
			// A null encoding asks for the device's default snapshot image format.
			byte[] screen = videoControl.getSnapshot(null);

			step = 1;
			// The snapshot is copied only if it is strictly shorter than the array; for example,
			// 600 bytes into 1000 fill indexes 400 to 999 and return 600, while 1000 or more
			// return 0.
			if (screen.length < into.length) {
				copied = screen.length;
				System.arraycopy(screen, 0, into, into.length - copied, copied);
			}

			screen = null;
			step = 2;
			// The player is closed whether or not the picture fit, so another snapshot needs a new
			// startCapture and showVideo.
			player.close();
			player = null;
			videoControl = null;
			
		} catch (MediaException e) {
			errorMessage = e.getMessage();
		
		} catch (Exception e) {
			errorMessage = e.getMessage();
		}

		return copied;
	}
	
	/**
	 * Plays back a video. Returns false on failure.
	 */
	public boolean playVideo(byte[] data, int startAt, int length, String contentType,
			Canvas canvas, int x, int y, int width, int height) {
		step = 0;
		
		try {
			inputStream = new ByteArrayInputStream(data, startAt, length);
			step = 1;
			player = Manager.createPlayer(inputStream, contentType);
			step = 2;
			player.setLoopCount(1);
			step = 3;
			player.realize();
			step = 4;
			videoControl = (VideoControl) player.getControl("VideoControl");
			
			step = 5;
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
			
			try {
				step = 6;
				videoControl.setDisplayLocation(x, y);
				step = 7;
				videoControl.setDisplaySize(width, height);

			} catch (MediaException e) {
				// The same full-screen fallback as in showVideo, but here the fallback's own
				// message is kept.
				try {
					step = 8;
					videoControl.setDisplayFullScreen(true);
					
				} catch (MediaException e2) {
					
					errorMessage = e2.getMessage();
				}
			}

			step = 9;
			videoControl.setVisible(true);
			step = 10;
			player.start();
			
			return true;
			
		} catch (MediaException e) {
			errorMessage = e.getMessage();
			
		} catch (IOException e) {
			errorMessage = e.getMessage();
			
		} catch (Throwable t) {
			errorMessage = t.toString();
		}

		return false;
	}
	
	/**
	 * Unlike release, this keeps videoControl; if the player is already null, the resulting
	 * exception is caught and only its message is stored.
	 */
	public void stop() {
		try {
			player.stop();
			player.deallocate();
			player.close();
			player = null;
			inputStream = null;
			
		} catch (Exception e) {
			errorMessage = e.getMessage();
		}
	}
	
	public void release() {
		try {
			player.stop();
			player.deallocate();
			player.close();
			player = null;
			videoControl = null;
			inputStream = null;
			
		} catch (Exception e) {
			errorMessage = e.getMessage();
		}
	}
}
