import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Test helper: starts the MIDlet in MicroEmulator's headless mode in this class loader, hides
// its canvas so that the game thread stops painting, then paints frames and presses keys itself.
public class Game {

	static final int NUM0 = '0', NUM1 = '1', NUM2 = '2', NUM3 = '3', NUM4 = '4', NUM7 = '7', STAR = '*', POUND = '#';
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
		final java.lang.reflect.Field random = GameCanvas.class.getDeclaredField( "random" );
		random.setAccessible( true );
		random.set( null, new java.util.Random( 7 ) );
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

	// from the main menu: a friendly of team 0 against team 1 begun behind the message check
	static void toFriendly() {
		GameCanvas.matchesPlayed = 1;
		tap( FIRE, FIRE, FIRE, FIRE, FIRE, FIRE );
	}

	// One frame of keypad play for the home team: run at the ball, slide at a carrier, dribble
	// to the goal on the right and shoot.
	static void play() {
		final Player p = Player.selected;
		int key = 0;
		if ( p != null && Match.state == 0 ) {
			final Entity b = Entity.ball;
			final boolean own = Player.ballCarrier == p;
			final int tx = own ? 135168 : b.worldX, ty = own ? 0 : b.worldY;
			final int dx = tx - p.worldX, dy = ty - p.worldY;
			key = Math.abs( dy ) > Math.abs( dx ) / 2 && Math.abs( dy ) > 2000 ? ( dy > 0 ? DOWN : UP ) : dx > 0 ? RIGHT : LEFT;
			if ( own && p.worldX > 95000 ) {
				key = RIGHT;
				if ( Player.actionState != 1 || GameCanvas.powerLevel < 105 ) {
					press( FIRE );
				}
			} else if ( !own && Player.ballCarrier != null && Player.ballCarrier.team.index == 1
					&& Math.abs( dx ) + Math.abs( dy ) < 5000 && p.action != 4 ) {
				press( FIRE );
			}
		}
		press( key );
		frames( 1 );
		release( key );
		release( FIRE );
	}

	static int screenId() throws Exception {
		final java.lang.reflect.Field f = GameCanvas.class.getDeclaredField( "screenId" );
		f.setAccessible( true );
		return f.getInt( null );
	}

	// frames until the match is back in play
	static void toPlay() {
		for ( int i = 0; i < 200 && Match.state != 0; i++ ) {
			frames( 1 );
		}
	}

	// the debug menu: a home goal, then the end of the match (it must be enabled on the menu)
	static void winByDebugMenu() {
		toPlay();
		tap( STAR, NUM2 );
		toPlay();
		tap( STAR, NUM1 );
	}

	static int pixel( final int x, final int y ) {
		final int[] rgb = new int[ 1 ];
		screen.getRGB( rgb, 0, 1, x, y, 1, 1 );
		return rgb[ 0 ] & 0xFFFFFF;
	}
}
