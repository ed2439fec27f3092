/*
 * Answering the sound question with FIRE turns sound on and makes sounds[10] current. The menu's
 * fourth item turns it off, after which playSound(4) changes nothing. The pause menu's second item
 * turns it back on, and playSound(4) then makes sounds[4] current.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The menu and the pause menu toggle the sound; sounds play only while it is on.
public class SoundTest {

	@Test
	public void togglesTheSoundInTheMenuAndThePauseMenu() throws Exception {
		Game.start();
		Game.tap( Game.FIRE, Game.FIRE );
		assertTrue( GameCanvas.soundOn );
		assertSame( GameCanvas.sounds[ 10 ], GameCanvas.currentSound );
		Game.tap( Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE );
		assertFalse( GameCanvas.soundOn );
		GameCanvas.playSound( 4 );
		assertSame( GameCanvas.sounds[ 10 ], GameCanvas.currentSound );
		Game.tap( Game.UP, Game.UP, Game.UP );
		Game.toFriendly();
		Game.tap( Game.SOFT_LEFT, Game.DOWN, Game.FIRE );
		assertTrue( GameCanvas.soundOn );
		GameCanvas.playSound( 4 );
		assertSame( GameCanvas.sounds[ 4 ], GameCanvas.currentSound );
	}
}
