import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The referee's rules: goals, the cause of each set piece and who takes it, fouls, the goalkeeper's
// hold on the ball, the computer's set-piece shots and the shoot-out's takers and winner; and
// the parts of a sprite atlas.
// In the first half the home team attacks the goal on the right.
public class MatchRulesTest {

	static final int LINE = 135168, TOUCH = 86016;
	static final Team HOME = Match.homeTeam, AWAY = Match.awayTeam;

	@BeforeClass
	public static void friendly() throws Exception {
		Game.start();
		Game.toMenu();
		Game.toFriendly();
	}

	@Before
	public void inPlay() {
		Match.startSetPiece( 2, 0, 0, 0 );
		Game.toPlay();
		HOME.score = AWAY.score = 0;
	}

	// the ball goes loose at (x, y) after a touch by p
	static void ballAt( final int x, final int y, final Player p ) {
		Player.ballCarrier = null;
		Player.lastCarrier = p;
		Entity.ball.worldX = x;
		Entity.ball.worldY = y;
		Entity.ball.worldZ = 0;
		Match.update();
	}

	@Test
	public void aBallBetweenThePostsIsAGoalAndTheOtherSideKicksOff() {
		ballAt( LINE + 2000, 3000, HOME.players[ 9 ] );
		assertEquals( 1, HOME.score );
		assertEquals( 1, Match.state );
		assertEquals( 1, Match.scoringTeam );
		for ( int i = 0; i < 100 && Match.state == 1; i++ ) {
			Game.frames( 1 );
		}
		assertEquals( 2, Match.state );
		assertSame( AWAY, Match.kickingTeam );
		assertEquals( 0, Entity.ball.worldX );
	}

	@Test
	public void overTheBarIsNoGoal() {
		Entity.ball.worldZ = 9000;
		Player.ballCarrier = null;
		Player.lastCarrier = HOME.players[ 9 ];
		Entity.ball.worldX = LINE + 2000;
		Entity.ball.worldY = 0;
		Match.update();
		assertEquals( 0, HOME.score );
		assertEquals( 5, Match.state );
	}

	@Test
	public void theGoalLineGivesACornerOrAGoalKickByTheLastTouch() {
		ballAt( LINE + 2000, -30000, AWAY.players[ 3 ] );
		assertEquals( 4, Match.state );
		assertSame( HOME, Match.kickingTeam );
		assertEquals( -TOUCH, Entity.ball.worldY );
		inPlay();
		ballAt( LINE + 2000, 30000, HOME.players[ 9 ] );
		assertEquals( 5, Match.state );
		assertSame( AWAY.goalkeeper, Match.taker );
	}

	@Test
	public void theTouchlineGivesTheOtherSideAThrowIn() {
		ballAt( 20000, TOUCH + 1000, HOME.players[ 5 ] );
		assertEquals( 3, Match.state );
		assertSame( AWAY, Match.kickingTeam );
		assertEquals( TOUCH, Entity.ball.worldY );
		// the camera pans to the spot, then the computer takes it and play goes on
		for ( int i = 0; i < 200 && Match.state != 0; i++ ) {
			Game.frames( 1 );
		}
		assertEquals( 0, Match.state );
		assertFalse( Match.setPieceActive );
	}

	@Test
	public void inPracticeTheHomeSideTakesEveryRestartButTheGoalKick() {
		GameCanvas.playMode = 2;
		try {
			ballAt( 20000, TOUCH + 1000, HOME.players[ 5 ] );
			assertSame( HOME, Match.kickingTeam );
			assertSame( HOME, Match.taker.team );
			inPlay();
			ballAt( LINE + 2000, 30000, HOME.players[ 9 ] );
			assertSame( AWAY.goalkeeper, Match.taker );
		} finally {
			GameCanvas.playMode = 0;
		}
	}

	@Test
	public void aComputerSetPieceShotTakesAShotsPower() {
		Match.startSetPiece( 7, 1, -107008, 0 );
		for ( int i = 0; i < 200 && Match.step != 9; i++ ) {
			Game.frames( 1 );
		}
		assertTrue( Entity.dist( Entity.ball.speedX, Entity.ball.speedY ) > 2800 );
	}

	@Test
	public void aSlideAtTheCarrierThatDoesNotWinTheBallIsAFoulByTheRules() {
		GameCanvas.variant = 2;
		foulAt( 40000, 2000 );
		assertEquals( 6, Match.state );
		assertSame( HOME, Match.kickingTeam );
		inPlay();
		foulAt( 110000, 2000 );
		assertEquals( 7, Match.state );
		assertEquals( 107008, Entity.ball.worldX );
		// on Strict a slide that reaches the ball wins it or is a foul
		int fouls = 0;
		for ( int i = 0; i < 10; i++ ) {
			inPlay();
			foulAt( 40000, -500 );
			assertNotSame( HOME.players[ 9 ], Player.ballCarrier );
			fouls += Match.state == 6 ? 1 : 0;
		}
		assertTrue( fouls > 0 );
		inPlay();
		GameCanvas.variant = 0;
		foulAt( 40000, 2000 );
		assertEquals( 0, Match.state );
	}

	// a slide from dx behind the carrier
	static void foulAt( final int x, final int dx ) {
		final Player carrier = HOME.players[ 9 ], tackler = AWAY.players[ 4 ];
		carrier.worldX = x;
		carrier.worldY = 0;
		carrier.direction = 2;
		Player.give( carrier );
		Entity.ball.updatePhysics();
		tackler.worldX = x - dx;
		tackler.worldY = 0;
		tackler.startSlide( 2 );
		tackler.slide();
	}

	@Test
	public void aGoalkeeperHoldingTheBallCanBeNeitherRobbedNorSlidAt() {
		GameCanvas.variant = 2;
		final Player keeper = HOME.goalkeeper, chaser = AWAY.players[ 9 ];
		keeper.worldX = -120000;
		keeper.worldY = 0;
		keeper.direction = 2;
		Player.give( keeper );
		Entity.ball.updatePhysics();
		for ( int i = 0; i < 50; i++ ) {
			chaser.worldX = Entity.ball.worldX + 1000;
			chaser.worldY = 0;
			AWAY.update();
			chaser.think();
			assertSame( keeper, Player.ballCarrier );
			// he keeps off the goalkeeper: back to his place up the field, not onto the ball
			assertTrue( chaser.speedX > 0 );
		}
		chaser.startSlide( 6 );
		chaser.slide();
		assertSame( keeper, Player.ballCarrier );
		assertEquals( 0, Match.state );
	}

	@Test
	public void theShootOutEndsWhenOneSideCannotCatchUp() {
		Match.shootoutKicks = 6;
		HOME.score = 3;
		assertTrue( Match.shootoutDecided() );
		Match.shootoutKicks = 5;
		HOME.score = 2;
		assertFalse( Match.shootoutDecided() );
		Match.shootoutKicks = 11;
		HOME.score = 1;
		assertFalse( Match.shootoutDecided() );
		Match.shootoutKicks = 12;
		assertTrue( Match.shootoutDecided() );
		HOME.score = 0;
		assertFalse( Match.shootoutDecided() );
	}

	@Test
	public void eachSideTakesItsShootOutKicksInTurn() {
		Match.shootoutKicks = 0;
		final Player[] takers = new Player[ 4 ];
		for ( int k = 0; k < 4; k++ ) {
			Match.startSetPiece( 8, 0, 107008, 0 );
			takers[ k ] = Match.taker;
		}
		assertSame( AWAY, takers[ 3 ].team );
		assertNotSame( takers[ 0 ], takers[ 2 ] );
		assertNotSame( takers[ 1 ], takers[ 3 ] );
	}

	@Test
	public void anAtlasPartAtX128OrMoreIsDrawn() throws Exception {
		final Image atlas = Image.createImage( 144, 8 );
		final Graphics a = atlas.getGraphics();
		a.setColor( 0 );
		a.fillRect( 0, 0, 144, 8 );
		a.setColor( 0xFF0000 );
		a.fillRect( 136, 0, 8, 8 );
		final Image old = Sprite.images[ 0 ];
		Sprite.images[ 0 ] = atlas;
		final Sprite s = new Sprite();
		// type 80, one region (136, 0, 8, 8), one frame of that region at the pivot, no points
		s.read( new java.io.DataInputStream( new java.io.ByteArrayInputStream(
				new byte[] { 0, 80, 1, ( byte ) 136, 0, 8, 8, 1, 0, 0, 1, 0, 0, 0, 0, 0 } ) ) );
		Game.g.setColor( 0 );
		Game.g.fillRect( 0, 0, 128, 128 );
		s.drawFrame( Game.g, 20, 20, false, false, 0, 0 );
		Sprite.images[ 0 ] = old;
		assertEquals( 0xFF0000, Game.pixel( 24, 24 ) );
	}
}
