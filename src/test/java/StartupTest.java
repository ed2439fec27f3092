import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

// The splash reads every resource, then the sound question, the title and the main menu.
public class StartupTest {

	@Test
	public void startsThroughTheSoundQuestionAndTitleToTheMenu() throws Exception {
		Game.start();
		assertEquals( 80, GameCanvas.texts.length );
		assertEquals( 12, GameCanvas.sounds.length );
		assertEquals( 4, Sprite.sprites.length );
		assertEquals( 25, Entity.count );
		assertEquals( "Brazil", GameCanvas.shortLabels[ 0 ] );
		assertNotNull( GameCanvas.smsText );
		Game.tap( Game.DOWN, Game.FIRE );
		assertFalse( GameCanvas.soundOn );
		assertEquals( 9, GameCanvas.screenState );
		Game.tap( Game.FIRE );
		assertEquals( 2, GameCanvas.screenState );
		assertEquals( 201, Game.screenId() );
		// the selected menu row is drawn
		assertEquals( 0x54963B, Game.pixel( 30, 38 ) );
	}
}
