import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

// Halves end on the clock; a drawn friendly goes to extra time and a penalty shoot-out,
// which ends on the result screen with a winner and the jingle.
public class EndOfMatchTest {

	@Test
	public void drawGoesToExtraTimeThenPenaltiesThenTheResult() throws Exception {
		Game.start();
		Game.tap( Game.FIRE, Game.FIRE );
		Game.toFriendly();
		for ( int phase = 1; phase <= 4; phase++ ) {
			assertEquals( phase, GameCanvas.matchPhase );
			for ( int i = 0; i < 2000 && GameCanvas.matchPhase == phase; i++ ) {
				Match.homeTeam.score = Match.awayTeam.score = 0;
				GameCanvas.elapsedMs = 1 << 30;
				Game.frames( 1 );
			}
		}
		assertEquals( 99, GameCanvas.matchPhase );
		assertEquals( 8, Match.state );
		for ( int i = 0; i < 5000 && GameCanvas.screenState == 4; i++ ) {
			if ( Match.state == 8 && Match.step == 5 && Match.kickingTeam.controller == 0 ) {
				Game.hold( Game.FIRE, 5 );
			} else {
				Game.frames( 1 );
			}
		}
		assertEquals( 210, Game.screenId() );
		assertNotEquals( Match.homeTeam.score, Match.awayTeam.score );
		assertSame( GameCanvas.sounds[ Match.homeTeam.score > Match.awayTeam.score ? 5 : 4 ], GameCanvas.currentSound );
	}
}
