import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Test helper: starts the MIDlet in MicroEmulator's headless mode in this class loader, hides
// its canvas so that the game thread stops painting, then paints frames and presses keys itself.
public class Game {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static Graphics g;
	static Image screen;

	static void start() throws Exception {
		new Thread( () -> org.microemu.app.Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "StarletFootball" } ) ).start();
		for ( int i = 0; i < 300 && StarletFootball.gameCanvas == null; i++ ) {
			Thread.sleep( 50 );
		}
		for ( int i = 0; i < 300 && GameCanvas.screenState != 10; i++ ) {
			Thread.sleep( 50 );
		}
		StarletFootball.gameCanvas.hideNotify();
		Thread.sleep( 300 );
		screen = Image.createImage( 128, 128 );
		g = screen.getGraphics();
	}

	static void frames( final int n ) {
		for ( int i = 0; i < n; i++ ) {
			StarletFootball.gameCanvas.paint( g );
		}
	}

	static void press( final int key ) {
		StarletFootball.gameCanvas.keyPressed( key );
	}

	static void release( final int key ) {
		StarletFootball.gameCanvas.keyReleased( key );
	}

	static void tap( final int... keys ) {
		for ( final int key : keys ) {
			press( key );
			frames( 1 );
			release( key );
			frames( 1 );
		}
	}

	static void hold( final int key, final int n ) {
		press( key );
		frames( n );
		release( key );
		frames( 1 );
	}

	// from the sound question to the main menu, sound off
	static void toMenu() {
		tap( DOWN, FIRE, FIRE );
	}

	static int pixel( final int x, final int y ) {
		final int[] rgb = new int[ 1 ];
		screen.getRGB( rgb, 0, 1, x, y, 1, 1 );
		return rgb[ 0 ] & 0xFFFFFF;
	}
}
