import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Help and about scroll their texts and go back to the menu, or to the pause menu in a match.
public class HelpAboutTest {

	@Test
	public void helpAndAboutGoBackToWhereTheyWereOpened() throws Exception {
		Game.start();
		Game.toMenu();
		Game.tap( Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE );
		assertEquals( 215, Game.screenId() );
		Game.frames( 5 );
		Game.tap( Game.SOFT_RIGHT );
		assertEquals( 201, Game.screenId() );
		Game.tap( Game.DOWN, Game.FIRE );
		assertEquals( 205, Game.screenId() );
		Game.tap( Game.FIRE, Game.UP, Game.UP, Game.UP, Game.UP, Game.UP );
		Game.toFriendly();
		Game.tap( Game.SOFT_LEFT, Game.DOWN, Game.DOWN, Game.FIRE );
		assertEquals( 215, Game.screenId() );
		assertTrue( GameCanvas.resumeRequested );
		Game.tap( Game.FIRE );
		assertEquals( 217, Game.screenId() );
		Game.tap( Game.FIRE );
		assertEquals( 4, GameCanvas.screenState );
	}
}
