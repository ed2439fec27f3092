/*
 * Plays a friendly through the keypad: the selected player holds the ball at kick-off and runs
 * straight down. Holding FIRE charges a kick that releasing sends off, then Game.play drives the
 * home side until both teams have scored. Every check reads static state in Player, Entity and
 * Match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The keypad runs, charges the power bar, passes and shoots; both sides score by play.
public class MatchTest {

	@Test
	public void keypadPlayScoresAndTheComputerScoresToo() throws Exception {
		Game.start();
		Game.toMenu();
		Game.toFriendly();
		Game.toPlay();
		final Player kicker = Player.selected;
		assertSame( kicker, Player.ballCarrier );
		final int x = kicker.worldX;
		Game.press( Game.DOWN );
		Game.frames( 5 );
		// Five frames of DOWN move him over 4000 in y with x unchanged.
		assertTrue( kicker.worldY > 4000 && kicker.worldX == x );
		Game.press( Game.FIRE );
		Game.frames( 4 );
		assertEquals( 1, Player.actionState );
		// the power bar is drawn on the left
		assertEquals( 0xFF0000, Game.pixel( 4, 103 ) );
		Game.release( Game.FIRE );
		Game.release( Game.DOWN );
		Game.frames( 1 );
		assertNull( Player.ballCarrier );
		assertNotEquals( 0, Entity.ball.speedX | Entity.ball.speedY );
		// Capped at 5000 frames, so a failure ends the test instead of hanging it.
		for ( int i = 0; i < 5000 && ( Match.homeTeam.score == 0 || Match.awayTeam.score == 0 ); i++ ) {
			Game.play();
		}
		assertTrue( Match.homeTeam.score > 0 );
		assertTrue( Match.awayTeam.score > 0 );
	}
}
