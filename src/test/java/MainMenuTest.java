import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Seven items scroll through a list of five; FIRE opens the selected one.
public class MainMenuTest {

	@Test
	public void scrollsSevenItemsAndOpensTheSelectedOne() throws Exception {
		Game.start();
		Game.toMenu();
		Game.tap( Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN );
		assertEquals( 5, GameCanvas.selected );
		assertEquals( 1, GameCanvas.pageStart );
		Game.tap( Game.DOWN, Game.DOWN );
		assertEquals( 0, GameCanvas.selected );
		assertEquals( 0, GameCanvas.pageStart );
		Game.tap( Game.UP, Game.UP );
		assertEquals( 5, GameCanvas.selected );
		Game.tap( Game.FIRE );
		assertEquals( 205, Game.screenId() );
	}
}
