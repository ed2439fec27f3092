import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Own team, opponent, kits, length and rules, line-up, then the match starts.
public class FriendlyTest {

	@Test
	public void setsUpAFriendlyFromTeamsToLineUp() throws Exception {
		Game.start();
		Game.toMenu();
		GameCanvas.matchesPlayed = 1;
		Game.tap( Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE );
		assertEquals( 2, GameCanvas.playerTeam );
		// the opponent list starts at the top; the grades are those of the highlighted team
		Game.tap( Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE );
		assertEquals( 5, GameCanvas.opponentTeam );
		assertEquals( 208, Game.screenId() );
		Game.tap( Game.RIGHT, Game.DOWN, Game.FIRE );
		assertEquals( 202, Game.screenId() );
		assertEquals( "Italy", GameCanvas.teamNames[ 0 ] );
		Game.tap( Game.RIGHT, Game.DOWN, Game.RIGHT, Game.RIGHT, Game.FIRE );
		assertEquals( 2, GameCanvas.variant );
		assertEquals( 218, Game.screenId() );
		// Italy plays 5-3-2: five defenders, three midfielders, two forwards
		final int[] roles = new int[ 4 ];
		for ( int n = 0; n < 11; n++ ) {
			roles[ Match.homeTeam.players[ n ].role ]++;
		}
		assertEquals( "[1, 5, 3, 2]", java.util.Arrays.toString( roles ) );
		Game.tap( Game.FIRE );
		Game.frames( 2 );
		assertEquals( 4, GameCanvas.screenState );
		assertEquals( 1, GameCanvas.matchPhase );
		assertEquals( 2, GameCanvas.matchLength );
	}
}
