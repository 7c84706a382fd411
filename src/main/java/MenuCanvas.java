/*
 * A Canvas that passes each key press, with its game action, and each repaint on to the midlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class MenuCanvas extends Canvas {
	public MenuCanvas(TMessengerMIDlet midlet) {
		this.midlet = midlet;
	}

	protected void keyPressed(int keyCode) {
		int actionCode = getGameAction(keyCode);
		midlet.handleKeyPressed(actionCode, keyCode);
	}
	
	protected void paint(Graphics g) {
		midlet.paint(g);
	}
	
	public void onIdle(int frames) {
	}

	private TMessengerMIDlet midlet;
}
