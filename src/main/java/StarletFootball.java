/*
 * Entry point: startApp creates one GameCanvas, shows it and runs it on a new thread. The null
 * check stops a second canvas on resume, and destroyApp clears the display and the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class StarletFootball extends MIDlet {
	public static long serial = 1161981756646125696L;

	static StarletFootball instance;
	static GameCanvas gameCanvas;

	public StarletFootball() {
		instance = this;
		serial++;
	}

	public final void startApp() {
		if ( gameCanvas == null ) {
			gameCanvas = new GameCanvas();
			Display.getDisplay( this ).setCurrent( gameCanvas );
			new Thread( gameCanvas ).start();
		}
	}

	public final void pauseApp() {
		notifyPaused();
	}

	public final void destroyApp( boolean unconditional ) {
		Display.getDisplay( this ).setCurrent( null );
		notifyDestroyed();
		gameCanvas = null;
	}
}
