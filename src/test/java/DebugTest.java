import static org.junit.Assert.assertEquals;

import org.junit.Test;

// # 4 1 7 on the main menu, then * in a match: 2 and 3 score, 1 ends the match.
public class DebugTest {

	@Test
	public void cheatCodeOpensTheDebugMenuInAMatch() throws Exception {
		Game.start();
		Game.toMenu();
		Game.tap( Game.POUND, Game.NUM4, Game.NUM1, Game.NUM7 );
		// "Cheat mode enabled" in white at the top left
		boolean white = false;
		for ( int x = 0; x < 60; x++ ) {
			for ( int y = 0; y < 12; y++ ) {
				white |= Game.pixel( x, y ) == 0xFFFFFF;
			}
		}
		org.junit.Assert.assertTrue( white );
		Game.toFriendly();
		Game.toPlay();
		Game.tap( Game.STAR, Game.NUM2 );
		assertEquals( 1, Match.homeTeam.score );
		assertEquals( 1, Match.state );
		Game.toPlay();
		Game.tap( Game.STAR, Game.NUM3 );
		assertEquals( 1, Match.awayTeam.score );
		Game.winByDebugMenu();
		assertEquals( 210, Game.screenId() );
	}
}
