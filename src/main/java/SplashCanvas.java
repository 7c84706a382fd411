import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashCanvas extends Canvas implements Runnable {

	private int progressMax;
	private boolean firstPaint = true;
	private Image logo;
	private TMessengerMIDlet midlet;
	private int state;
	private int unusedCounter;
	private int unusedValue;
	private int unusedIndex;
	private final Random random = new Random();
	private boolean skipRequested = false;
	private int frameCount;
	private int progress; /* animation steps shown while the canvas is visible */
	private long startTime;
	private int canvasWidth;
	
	SplashCanvas(TMessengerMIDlet midlet, int state) {
		this.midlet = midlet;
		this.state = state;
		progress = 0;
		frameCount = 0;
		progressMax = 255;
		startTime = System.currentTimeMillis();
		
		// Loaded before the canvas can be shown, since the first paint draws it.
		try {
			logo = Image.createImage("/logo.png");
		} catch (Exception e) {}

		// The thread plays the start animation and then calls midlet.showScreen(state) for every
		// state.
		new Thread(this).start();
	}
	
	// Allow skipping on key pressed, but only on the start screen
	// once the midlet is no longer starting.
	public void keyPressed(int keyCode) {
		if (state == 0 & !midlet.starting) {
			skipRequested = true;
		}
	}
	
	protected void showNotify() {
		firstPaint = true;
	}

	public void paint(Graphics g) {
		int imageWidth;
		int stringWidth;
		int width = getWidth();
		this.canvasWidth = width;
		int height = getHeight();
		int tempRgb;
		midlet.setSize(width, height);
		
		switch (state) {
		case 0: // start
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			g.setFont(font);
			
			// Background and logo are drawn only on the first paint after the canvas is shown; later
			// paints redraw just the title and the progress bar over them.
			if (firstPaint) {
				g.setColor(0xFFD080);
				g.fillRect(0, 0, width, height);
				firstPaint = false;
				imageWidth = logo.getWidth();
				g.drawImage(logo, (width - imageWidth) >> 1, 
						(height - 12 - font.getHeight()) >> 1,
						Graphics.LEFT | Graphics.TOP);
			}
			
			String title = "RSS Reader " + midlet.getVersion();
			stringWidth = font.stringWidth(title);
			// The title colour comes from the clock's low bits, so it changes on each repaint. For
			// example, a clock value ending in 5 gives red 0x50, green 0xA0, blue 0x40.
			tempRgb = (int) (System.currentTimeMillis() & 0x00FFFFFF);
			g.setColor((tempRgb & 0xF) << 4, (tempRgb & 0x7) << 5, (tempRgb & 0x3) << 6);
			g.drawString(title, (width - stringWidth) >> 1, 8, Graphics.LEFT | Graphics.TOP);
			
			// The bar's track is cleared first, since a wrapped bar is shorter than the last one.
			g.setColor(0xFFD080);
			g.fillRect(0, height - 5, width, 4);
			if (midlet.starting) {
				g.setColor(0xFF0000);
			} else {
				g.setColor(0x00FF00);
			}
			// Progress wraps every 256 steps. For example, width 176 and progress 128 give a bar
			// 88 pixels wide.
			g.fillRect(0, height - 5, (width * (progress & 0xFF)) / 255, 4);
			
			break;
			
		case 1:
			// Milliseconds since the canvas was constructed.
			int elapsed = (int) (System.currentTimeMillis() - startTime);

			g.setColor(0x00FF00);
			g.fillRect(0, 0, width, 20);
			
			g.setColor(0);
			g.drawString(String.valueOf(elapsed), 3, 3, Graphics.LEFT | Graphics.TOP);
			break;

		default:
			break;
		}
	}

	public void run() {

		frameCount = 0;

		// wait(20) needs this monitor held.
		synchronized (this) {

			try {
				switch (state) {
					case 0: // start
						
						// The loop ends three ticks (about 60 ms) after midlet.starting turns
						// false, or on a skip; while starting stays true it keeps looping.
						while (frameCount < 100) {
							// Progress advances only while the canvas is shown.
							if (isShown()) {
								progress++;
								repaint();
							}
							wait(20);
							if (!midlet.starting) {
								frameCount++;
								if (frameCount > 2) {
									break;
								}
							}
							if (skipRequested) {
								break;
							}
						}

						break;

					default:
						break;
				} // switch state

				midlet.showScreen(state);

			} catch (InterruptedException exc) {
			}
		}
	}

}
