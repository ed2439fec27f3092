import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The message before a first friendly is not sent in the emulator, so play does not go on.
public class MessageTest {

	@Test
	public void aFailedMessageKeepsPlayFromGoingOn() throws Exception {
		Game.start();
		Game.toMenu();
		Game.tap( Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE );
		assertEquals( 221, Game.screenId() );
		Game.tap( Game.FIRE );
		for ( int i = 0; i < 100 && GameCanvas.messageSent; i++ ) {
			Thread.sleep( 30 );
		}
		Game.frames( 20 );
		assertFalse( GameCanvas.messageSent );
		assertEquals( 221, Game.screenId() );
		assertEquals( 0, GameCanvas.matchesPlayed );
		Game.tap( Game.SOFT_RIGHT );
		assertEquals( 201, Game.screenId() );
		assertTrue( GameCanvas.messageSent );
		assertFalse( GameCanvas.sendSms() );
	}
}
