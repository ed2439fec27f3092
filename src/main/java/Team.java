// One side of a match: eleven players in a formation, on the keypad (controller 0) or the
// computer (controller 1).
public class Team {

	public Player[] players = new Player[ 11 ];
	public Player goalkeeper;
	// 0 home, 1 away
	public int index;
	public int score;
	public int controller;
	public boolean attacksRight;
	// where the home team lines up in practice
	public int startX, startY;
	// the outfield player nearest the ball
	Player chaser;
	private int tactic;
	private Player seenCarrier;
	// result of place
	static int placeX, placeY;

	// Places of players 1-10 attacking right (x, y in units of 4096) for the four tactics of
	// /aa.b: 4-4-2, 4-3-3, 3-5-2, 5-3-2.
	static final byte[][] FORMATIONS = {
			{ -22, -13, -24, -5, -24, 5, -22, 13, -8, -14, -10, -5, -10, 5, -8, 14, 4, -5, 4, 5 },
			{ -22, -13, -24, -5, -24, 5, -22, 13, -10, -8, -12, 0, -10, 8, 4, -12, 6, 0, 4, 12 },
			{ -24, -9, -25, 0, -24, 9, -10, -15, -12, -6, -8, 0, -12, 6, -10, 15, 4, -5, 4, 5 },
			{ -20, -15, -24, -8, -25, 0, -24, 8, -20, 15, -10, -8, -10, 0, -10, 8, 4, -5, 4, 5 } };
	static final int[] DEFENDERS = { 4, 4, 3, 5 }, FORWARDS = { 2, 3, 2, 2 };

	public Team( final int index ) {
		this.index = index;
	}

	public void setTactic( final int t ) {
		tactic = t & 3;
		for ( int n = 0; n < 11; n++ ) {
			players[ n ].role = n == 0 ? 0 : n <= DEFENDERS[ tactic ] ? 1 : n > 10 - FORWARDS[ tactic ] ? 3 : 2;
		}
	}

	// A player's place in play: the formation moved up with the ball, further while in possession.
	void place( final Player p ) {
		final int s = attacksRight ? 1 : -1, i = 2 * ( p.number - 1 );
		final boolean own = Player.ballCarrier != null && Player.ballCarrier.team == this;
		final int x = FORMATIONS[ tactic ][ i ] * 4096 + 16000 + s * Entity.ball.worldX / 2 + ( own ? 16000 : 0 );
		placeX = s * GameCanvas.clampValue( x, -Entity.GOAL_LINE + 10000, Entity.GOAL_LINE - 12000 );
		placeY = FORMATIONS[ tactic ][ i + 1 ] * 3072 + Entity.ball.worldY / 3;
	}

	// Lines up in the own half for a kick-off; the kicking team's last forward stands at the ball.
	void lineUp( final boolean kicking ) {
		final int s = attacksRight ? 1 : -1;
		goalkeeper.worldX = -s * ( Entity.GOAL_LINE - 3000 );
		goalkeeper.worldY = 0;
		for ( int n = 1; n < 11; n++ ) {
			final Player p = players[ n ];
			int x = Math.min( FORMATIONS[ tactic ][ 2 * n - 2 ] * 4096, -3000 );
			final int y = FORMATIONS[ tactic ][ 2 * n - 1 ] * 4096;
			if ( !kicking && x > -24000 && Math.abs( y ) < 24000 ) {
				x = -24000;
			}
			p.worldX = s * ( x + startX * 2048 );
			p.worldY = y + startY * 2048;
			p.direction = s > 0 ? 2 : 6;
		}
		if ( kicking ) {
			players[ 10 ].worldX = -s * 1200;
			players[ 10 ].worldY = 0;
		}
	}

	// The outfield player in play nearest a point, else the goalkeeper.
	Player nearest( final int x, final int y ) {
		Player nearest = goalkeeper;
		int best = 1 << 30;
		for ( int n = 1; n < 11; n++ ) {
			final Player p = players[ n ];
			final int d = Entity.dist( x - p.worldX, y - p.worldY );
			if ( p.mode != 3 && d < best ) {
				nearest = p;
				best = d;
			}
		}
		return nearest;
	}

	void select( final Player p ) {
		if ( p != Player.selected && ( p.number != 0 || Match.setPieceActive ) ) {
			Player.selected = p;
			GameCanvas.matchTextDirty = true;
		}
	}

	public void update() {
		final Entity b = Entity.ball;
		chaser = nearest( b.worldX + b.speedX * 4, b.worldY + b.speedY * 4 );
		if ( controller != 0 ) {
			return;
		}
		final Player c = Player.ballCarrier;
		if ( c != seenCarrier ) {
			// the keypad takes whoever has the ball, or the nearest one when the other team has it
			seenCarrier = c;
			if ( c != null ) {
				select( c.team == this ? c : chaser );
			}
		}
		if ( Player.selected == null || Player.selected == goalkeeper && !Match.setPieceActive ) {
			select( chaser );
		}
		Match.passTarget = c != null && c == Player.selected ? c.bestTarget( c.direction ) : null;
	}
}
