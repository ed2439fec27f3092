import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The left soft key or hiding the canvas pauses; resume, and quit the match with a question.
public class PauseTest {

	@Test
	public void pausesResumesAndQuitsTheMatch() throws Exception {
		Game.start();
		Game.toMenu();
		Game.toFriendly();
		Game.frames( 5 );
		Game.tap( Game.SOFT_LEFT );
		assertEquals( 217, Game.screenId() );
		Game.tap( Game.FIRE );
		assertEquals( 4, GameCanvas.screenState );
		StarletFootball.gameCanvas.hideNotify();
		Game.frames( 1 );
		assertEquals( 217, Game.screenId() );
		Game.tap( Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE );
		assertEquals( 216, Game.screenId() );
		Game.tap( Game.FIRE );
		assertEquals( 217, Game.screenId() );
		Game.tap( Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.UP, Game.FIRE );
		assertEquals( 201, Game.screenId() );
		assertEquals( 2, GameCanvas.screenState );
	}
}
