import static org.junit.Assert.assertNull;

import org.junit.Test;

// The last menu item asks, then stops the game thread and destroys the MIDlet.
public class ExitTest {

	@Test
	public void exitStopsTheGameAndDestroysTheMidlet() throws Exception {
		Game.start();
		Game.toMenu();
		Game.tap( Game.UP, Game.FIRE, Game.UP, Game.FIRE );
		for ( int i = 0; i < 100 && StarletFootball.gameCanvas != null; i++ ) {
			Thread.sleep( 20 );
		}
		assertNull( StarletFootball.gameCanvas );
	}
}
