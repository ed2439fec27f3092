/*
 * Practice from the third menu item: fixed teams, the away goalkeeper in mode 0 and every other
 * away player in mode 3. Keypad play runs until a home goal, with elapsedMs forced huge each
 * frame. Minutes stay 0 and the match stays in play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Teams 17 and 5; the own team against the away goalkeeper alone, with no clock.
public class PracticeTest {

	@Test
	public void playsAgainstTheGoalkeeperAloneWithNoClock() throws Exception {
		Game.start();
		Game.toMenu();
		Game.tap( Game.DOWN, Game.DOWN, Game.FIRE );
		Game.toPlay();
		assertEquals( 2, GameCanvas.playMode );
		assertEquals( "Cameroon", GameCanvas.teamNames[ 0 ] );
		assertEquals( "Spain", GameCanvas.teamNames[ 1 ] );
		assertEquals( 0, Match.awayTeam.goalkeeper.mode );
		for ( int n = 1; n < 11; n++ ) {
			assertEquals( 3, Match.awayTeam.players[ n ].mode );
		}
		for ( int i = 0; i < 3000 && Match.homeTeam.score == 0; i++ ) {
			GameCanvas.elapsedMs = 1 << 30;
			Game.play();
		}
		assertTrue( Match.homeTeam.score > 0 );
		assertEquals( 0, GameCanvas.minutes );
		assertEquals( 4, GameCanvas.screenState );
	}
}
