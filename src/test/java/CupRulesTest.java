/*
 * Tests the cup's rules and the match-end check by calling GameCanvas and Player directly instead
 * of playing matches. The game starts once for the class. Each test writes the static fields it
 * reads before acting, since all tests share that state. A screen's logic runs by forcing
 * screenState and screenId and then painting one frame or pressing one key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules under the cup and the match end: group ranking, the bracket, simulated results,
// ratings, extra time and the key masks.
public class CupRulesTest {

	/**
	 * Runs once, so state one test leaves behind is seen by the tests that follow.
	 */
	@BeforeClass
	public static void newCup() throws Exception {
		Game.start();
		Game.toMenu();
		Game.tap( Game.DOWN, Game.FIRE, Game.FIRE );
	}

	/**
	 * Writes a private static GameCanvas field by reflection; the null target works only because
	 * the field is static.
	 */
	static void set( final String name, final Object value ) throws Exception {
		final Field f = GameCanvas.class.getDeclaredField( name );
		f.setAccessible( true );
		f.set( null, value );
	}

	/**
	 * With screenState at 2 and the given screenId, the next frame or key is handled by that
	 * screen without navigating to it.
	 */
	static void show( final int screenId ) throws Exception {
		GameCanvas.screenState = 2;
		set( "screenId", screenId );
	}

	/**
	 * Takes twelve goal counts, home then away for each of the group's six matches, stored in
	 * slots 2 and 3 of each match.
	 */
	static void results( final int group, final int... goals ) {
		for ( int m = 0; m < 6; m++ ) {
			GameCanvas.bracket[ group ][ m ][ 2 ] = ( byte ) goals[ 2 * m ];
			GameCanvas.bracket[ group ][ m ][ 3 ] = ( byte ) goals[ 2 * m + 1 ];
		}
	}

	@Test
	public void groupsRankByPointsThenGoalDifferenceThenGoals() {
		GameCanvas.round = 3;
		final short[][] stats = new short[ 4 ][ 7 ];
		final int[] order = new int[ 4 ];
		// matches 0-1, 2-3, 0-2, 1-3, 0-3, 1-2
		results( 0, 1, 0, 0, 0, 0, 1, 2, 2, 3, 0, 0, 0 );
		GameCanvas.rankTeams( 0, stats, order );
		// Team 0 wins 1-0 and 3-0 and loses 0-1, for 6 points, and team 2 has 5. Teams 1 and 3
		// both have 2, and team 1's goal difference of -1 beats team 3's -3.
		assertArrayEquals( new int[] { 0, 2, 1, 3 }, order );
		assertEquals( 6, stats[ 0 ][ 0 ] );
		results( 1, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1 );
		GameCanvas.rankTeams( 1, stats, order );
		// All six matches are draws, so points and goal difference tie and goals scored decide:
		// team 1 has 3, team 0 2, team 2 1, team 3 0.
		assertArrayEquals( new int[] { 1, 0, 2, 3 }, order );
	}

	@Test
	public void knockOutWinnersGoThroughAndTheHomeSideWinsATie() throws Exception {
		for ( int i = 0; i < 8; i++ ) {
			// Match i is team 2i at home against 2i+1. Even matches end 1-1 and odd ones 2-1, so
			// the home side goes through either way; teams 0 and 2 then meet first.
			GameCanvas.bracket[ 0 ][ i ] = new byte[] { ( byte ) ( 2 * i ), ( byte ) ( 2 * i + 1 ), ( byte ) ( i % 2 + 1 ), 1 };
		}
		GameCanvas.gameMode = 1;
		GameCanvas.round = 3;
		GameCanvas.roundSize = 8;
		GameCanvas.playerTeam = 3;
		show( 220 );
		Game.frames( 1 );
		assertTrue( GameCanvas.eliminated );
		assertEquals( 207, Game.screenId() );
		assertArrayEquals( new byte[] { 0, 2 }, new byte[] { GameCanvas.bracket[ 1 ][ 0 ][ 0 ], GameCanvas.bracket[ 1 ][ 0 ][ 1 ] } );
		GameCanvas.round = 3;
		// Round goes back to 3 for a second pass; team 14 is home in match 7, which it wins 2-1.
		GameCanvas.playerTeam = 14;
		show( 220 );
		Game.frames( 1 );
		assertFalse( GameCanvas.eliminated );
		assertEquals( 212, Game.screenId() );
	}

	@Test
	public void otherMatchesAreSimulatedAndKnockOutsHaveNoDraws() throws Exception {
		GameCanvas.gameMode = 1;
		GameCanvas.round = 4;
		GameCanvas.roundSize = 4;
		GameCanvas.playerTeam = 20;
		GameCanvas.opponentTeam = 21;
		// Team 20 is the away side, so its 3-1 win is stored as 1-3 because the score follows the
		// teams.
		GameCanvas.bracket[ 1 ][ 0 ] = new byte[] { 21, 20, 0, 0 };
		GameCanvas.loadTeam( 0, 20, 0 );
		GameCanvas.loadTeam( 1, 21, 0 );
		Match.homeTeam.score = 3;
		Match.awayTeam.score = 1;
		show( 210 );
		Game.tap( Game.FIRE );
		assertArrayEquals( new byte[] { 21, 20, 1, 3 }, GameCanvas.bracket[ 1 ][ 0 ] );
		for ( int i = 1; i < 4; i++ ) {
			assertNotEquals( GameCanvas.bracket[ 1 ][ i ][ 2 ], GameCanvas.bracket[ 1 ][ i ][ 3 ] );
		}
		GameCanvas.round = 0;
		GameCanvas.playerTeam = 0;
		GameCanvas.opponentTeam = 1;
		show( 210 );
		Game.tap( Game.FIRE );
		assertEquals( 3, GameCanvas.bracket[ 0 ][ 0 ][ 2 ] );
		assertEquals( 1, GameCanvas.bracket[ 0 ][ 0 ][ 3 ] );
		for ( int g = 1; g < 8; g++ ) {
			assertTrue( GameCanvas.bracket[ g ][ 1 ][ 2 ] >= 0 && GameCanvas.bracket[ g ][ 1 ][ 3 ] <= 4 );
		}
	}

	@Test
	public void starsComeFromTheFourGrades() {
		assertEquals( 5, GameCanvas.starCount( 0, 0, 3, 3 ) );
		assertEquals( 4, GameCanvas.starCount( 0, 1, 3, 3 ) );
		assertEquals( 4, GameCanvas.starCount( 1, 1, 1, 3 ) );
		assertEquals( 3, GameCanvas.starCount( 1, 2, 2, 3 ) );
		assertEquals( 2, GameCanvas.starCount( 2, 2, 2, 3 ) );
		assertEquals( 1, GameCanvas.starCount( 3, 3, 3, 3 ) );
	}

	@Test
	public void onlyADrawThatMustBeDecidedGoesOn() throws Exception {
		Match.homeTeam.score = Match.awayTeam.score = 1;
		set( "extraTimeAllowed", false );
		set( "shootoutAllowed", true );
		GameCanvas.matchPhase = 1;
		assertFalse( GameCanvas.isMatchOver() );
		GameCanvas.matchPhase = 2;
		assertTrue( GameCanvas.isMatchOver() );
		// A level score at phase 4 is the only case here that does not end the match.
		GameCanvas.matchPhase = 4;
		assertFalse( GameCanvas.isMatchOver() );
		Match.awayTeam.score = 2;
		assertTrue( GameCanvas.isMatchOver() );
		GameCanvas.matchPhase = 99;
		Match.awayTeam.score = 1;
		assertTrue( GameCanvas.isMatchOver() );
	}

	@Test
	public void keysMapToTheirMasks() {
		// no screen acts on the keys meanwhile
		GameCanvas.screenState = 0;
		final int[][] keys = { { Game.UP, 1 }, { Game.NUM2, 1 }, { Game.NUM3, 2 }, { Game.RIGHT, 4 }, { '6', 4 }, { '9', 8 },
				{ Game.DOWN, 16 }, { '8', 16 }, { Game.NUM7, 32 }, { Game.LEFT, 64 }, { Game.NUM4, 64 }, { Game.NUM1, 128 },
				{ Game.FIRE, 256 }, { '5', 256 }, { Game.NUM0, 512 }, { Game.POUND, 1024 }, { Game.STAR, 2048 },
				{ Game.SOFT_RIGHT, 4096 }, { Game.SOFT_LEFT, 8192 } };
		for ( final int[] key : keys ) {
			Game.press( key[ 0 ] );
			assertTrue( GameCanvas.isKeyDown( key[ 1 ] ) );
			assertFalse( GameCanvas.isKeyDown( ~key[ 1 ] ) );
			Game.release( key[ 0 ] );
			Game.frames( 1 );
		}
		// bit i of the direction keys is direction i
		Game.press( Game.NUM3 );
		// NUM3's mask 2 is bit 1, so it gives direction 1; held together with DOWN (mask 16) it
		// gives 2.
		assertEquals( 1, Player.keyDirection() );
		Game.press( Game.DOWN );
		assertEquals( 2, Player.keyDirection() );
		Game.release( Game.NUM3 );
		Game.release( Game.DOWN );
		Game.frames( 1 );
	}
}
