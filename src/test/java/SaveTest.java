/*
 * Wins a cup's first match through the debug menu and returns to the menu. It then wipes the cup
 * in memory and changes other choices, so continuing must restore round, team, length, variant and
 * bracket from the save. A friendly win then raises matchesPlayed, which saveOrLoad(false, 2)
 * reads back after it is zeroed.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Cup progress is saved after a round and continued after a restart; matches played too.
public class SaveTest {

	@Test
	public void continuesTheSavedCupAndKeepsTheMatchesPlayed() throws Exception {
		Game.start();
		Game.toMenu();
		Game.tap( Game.POUND, Game.NUM4, Game.NUM1, Game.NUM7 );
		Game.tap( Game.DOWN, Game.FIRE, Game.FIRE, Game.FIRE, Game.DOWN, Game.FIRE, Game.FIRE );
		// Setting resultReady moves past screen 221 without the message check.
		GameCanvas.resultReady = true;
		Game.frames( 1 );
		Game.tap( Game.FIRE, Game.FIRE );
		Game.winByDebugMenu();
		Game.tap( Game.FIRE, Game.FIRE, Game.SOFT_RIGHT );
		assertEquals( 201, Game.screenId() );
		final byte[][][] bracket = GameCanvas.bracket;
		// a restart forgets the cup
		GameCanvas.bracket = new byte[ 8 ][ 8 ][ 4 ];
		// Values unlike the saved ones, so each assertion below proves a load.
		GameCanvas.playerTeam = 9;
		GameCanvas.matchLength = 4;
		GameCanvas.variant = 2;
		Game.tap( Game.FIRE );
		assertEquals( 203, Game.screenId() );
		Game.tap( Game.DOWN, Game.FIRE );
		assertEquals( 211, Game.screenId() );
		assertEquals( 1, GameCanvas.round );
		assertEquals( 1, GameCanvas.playerTeam );
		assertEquals( 1, GameCanvas.matchLength );
		assertEquals( 0, GameCanvas.variant );
		assertEquals( java.util.Arrays.deepToString( bracket ), java.util.Arrays.deepToString( GameCanvas.bracket ) );
		// a friendly's result counts and is kept
		Game.tap( Game.SOFT_RIGHT, Game.UP );
		Game.toFriendly();
		Game.winByDebugMenu();
		Game.tap( Game.FIRE );
		assertEquals( 2, GameCanvas.matchesPlayed );
		GameCanvas.matchesPlayed = 0;
		GameCanvas.saveOrLoad( false, 2 );
		assertEquals( 2, GameCanvas.matchesPlayed );
	}
}
