import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

// A new cup, three group matches, the round of 16 to the final, champion.
public class CupTest {

	@Test
	public void winsTheCupFromTheGroupsToTheFinal() throws Exception {
		Game.start();
		Game.toMenu();
		Game.tap( Game.POUND, Game.NUM4, Game.NUM1, Game.NUM7 );
		Game.tap( Game.DOWN, Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE );
		assertEquals( 211, Game.screenId() );
		assertEquals( 0, GameCanvas.round );
		while ( GameCanvas.round < 7 ) {
			Game.tap( Game.FIRE );
			if ( Game.screenId() == 219 ) {
				Game.tap( Game.FIRE );
			}
			if ( Game.screenId() == 221 ) {
				// past the message check by the test's own call
				GameCanvas.resultReady = true;
				Game.frames( 1 );
			}
			assertEquals( 208, Game.screenId() );
			Game.tap( Game.FIRE, Game.FIRE );
			Game.winByDebugMenu();
			assertEquals( 210, Game.screenId() );
			Game.tap( Game.FIRE );
			Game.frames( 1 );
			if ( GameCanvas.round <= 3 ) {
				assertEquals( 214, Game.screenId() );
				Game.tap( Game.FIRE );
			}
			if ( GameCanvas.round == 3 ) {
				// first of its group: on to the round of 16
				Game.tap( Game.FIRE );
			}
			if ( GameCanvas.round < 7 && GameCanvas.round >= 3 ) {
				assertEquals( 212, Game.screenId() );
			}
		}
		assertEquals( 207, Game.screenId() );
		assertFalse( GameCanvas.eliminated );
	}
}
