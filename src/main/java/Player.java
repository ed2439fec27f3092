/*
 * Moves each footballer through think, which picks one behaviour per frame: standing still outside
 * open play, goalkeeping for number 0, finishing a slide, keypad control for the selected player
 * of a keypad team, or computer play. think only sets speedX and speedY, and update moves by them
 * through Entity.update and picks the animation. Possession lives in statics shared by all
 * players: kick clears ballCarrier, and Entity.updatePhysics calls pickUp to hand the ball to
 * whoever reaches it. Match reads the charge state and the taker's kick for set pieces.
 */
import javax.microedition.lcdui.Graphics;

// A footballer: keypad control for the selected player of a human team, computer play for the
// others; the goalkeepers dive and catch.
public class Player extends Entity {

	// the keypad's player, who has the ball (null while loose) and who touched it last
	public static Player selected, ballCarrier, lastCarrier;
	/**
	 * Counted up by Entity.updatePhysics each frame the ball is carried and reset by give;
	 * computer play and the goalkeeper time their passes and shots on it.
	 */
	public static int carryTime;
	// 1 while FIRE charges the power bar, 3 once a set piece is kicked (the bar stops)
	public static int actionState;
	// the power bar shows while these two differ
	public static int aimStart, aimEnd;

	public Team team;
	// 0 is the goalkeeper
	public int number;
	// 0 goalkeeper, 1 defender, 2 midfielder, 3 forward
	public int role;
	// 0 up, then clockwise: 1 up-right ... 7 up-left
	public int direction;
	// 0 running or standing, 1 kicking, 4 sliding or diving
	public int action;
	public int chargeRate;
	/**
	 * kickDelay counts down frames in which pickUp ignores this player, so a kicker or a beaten
	 * carrier cannot take the ball straight back.
	 */
	int topSpeed, actionTimer, kickDelay;
	boolean tackled;

	public void draw( final Graphics g, final int viewX, final int viewY ) {
		// The stats are eight bytes a player and 88 a team; byte 7 goes to drawFrame as its last
		// argument.
		sprite.drawFrame( g, screenX - viewX, screenY - viewY, animSet, animIndex, frame,
				GameCanvas.playerStats[ team.index * 88 + number * 8 + 7 ] );
	}

	// rating 0 (S, best) to 3 (C): 0 speed, 1 shot, 2 pass, 3 tackle, 5 control, 6 reactions
	int stat( final int i ) {
		// For example the away team's player 3 reads his shot rating at 88 + 24 + 1 = 113.
		return GameCanvas.playerStats[ team.index * 88 + number * 8 + i ];
	}

	public void reset() {
		// Mode 3 players are skipped by pickUp, bestTarget, marked and nearest, so in play mode 2
		// the away side has only its goalkeeper.
		mode = GameCanvas.playMode == 2 && team.index == 1 && number != 0 ? 3 : 0;
		action = kickDelay = speedX = speedY = worldZ = 0;
		// Speed rating 0 gives 1360 a frame, rating 3 gives 1000.
		topSpeed = 1000 + ( 3 - stat( 0 ) ) * 120;
		chargeRate = 3 + stat( 1 );
		// The statics are cleared on every reset, so the last player reset ends up as lastCarrier.
		selected = ballCarrier = null;
		lastCarrier = this;
	}

	public boolean canCharge() {
		return this == ballCarrier || Match.setPieceActive && this == Match.taker;
	}

	public void update() {
		super.update();
		if ( kickDelay > 0 ) {
			kickDelay--;
		}
		if ( action == 1 && --actionTimer <= 0 ) {
			action = 0;
		}
		// 24 slides or dives, 16 + direction kicks, 8 + direction runs, 25 is the conceding team
		// during a goal, otherwise the standing frame per direction.
		setAnimation( action == 4 ? 24 : action == 1 ? 16 + direction : ( speedX | speedY ) != 0 ? 8 + direction
				: Match.state == 1 && team.index != Match.scoringTeam ? 25 : direction, false );
		// Left-facing directions and slides moving left draw mirrored.
		animSet = action == 4 ? speedX < 0 : direction > 4;
	}

	public void think() {
		// During a shoot-out kick in flight only the defending goalkeeper keeps thinking, so he
		// can save.
		if ( Match.state != 0 && !( Match.state == 8 && Match.step == 9 && number == 0 && Match.kickingTeam != team ) ) {
			stop();
		} else if ( number == 0 ) {
			keeper();
		} else if ( action == 4 ) {
			slide();
		} else if ( this == selected && team.controller == 0 ) {
			control();
		} else {
			computer();
		}
	}

	void stop() {
		speedX = speedY = 0;
	}

	void moveTo( final int x, final int y, final int speed ) {
		final int dx = x - worldX, dy = y - worldY, d = dist( dx, dy );
		// Within 512 units (two pixels) the player stops instead of jittering round the point.
		if ( d < 512 ) {
			stop();
			return;
		}
		final int angle = GameCanvas.computeAngle( dx, dy );
		face( angle );
		// Capping by the distance keeps the last step from overshooting.
		final int s = Math.min( speed, d );
		speedX = GameCanvas.cosOf( angle ) * s >> 8;
		speedY = GameCanvas.sinOf( angle ) * s >> 8;
	}

	void face( final int angle ) {
		// Angles run clockwise from the right with y down; adding 112 centres each 45-degree
		// sector, so 0 gives 2 (right) and 30 gives 142 / 45 = 3 (down-right).
		direction = ( angle + 112 ) % 360 / 45;
	}

	// ------------------------------------------------------------ the keypad

	static int keyDirection() {
		int x = 0, y = 0;
		// Key bit i is direction i; summing vectors lets two keys make a diagonal and opposite
		// keys cancel to -1.
		for ( int i = 0; i < 8; i++ ) {
			if ( GameCanvas.isKeyDown( 1 << i ) ) {
				x += DX[ i ];
				y += DY[ i ];
			}
		}
		if ( x == 0 && y == 0 ) {
			return -1;
		}
		return ( GameCanvas.computeAngle( x, y ) + 112 ) % 360 / 45;
	}

	void control() {
		final int dir = keyDirection();
		if ( dir >= 0 ) {
			direction = dir;
			moveTo( worldX + DX[ dir ] * 8192, worldY + DY[ dir ] * 8192, ballCarrier == this ? topSpeed * 9 / 10 : topSpeed );
		} else {
			stop();
		}
		// While carrying, FIRE only charges and releases; the return keeps it from also switching
		// or sliding.
		if ( ballCarrier == this ) {
			if ( GameCanvas.isKeyDown( GameCanvas.FIRE ) ) {
				startCharge();
			} else if ( actionState == 1 ) {
				release( GameCanvas.powerLevel );
			}
			return;
		}
		endCharge();
		// A tap near an opposing carrier slides at him; otherwise either key switches to the
		// chaser.
		if ( GameCanvas.isKeyTapped( GameCanvas.FIRE ) && ballCarrier != null && ballCarrier.team != team
				&& dist( ball.worldX - worldX, ball.worldY - worldY ) < 12000 ) {
			startSlide( direction );
		} else if ( GameCanvas.isKeyTapped( GameCanvas.FIRE | 512 ) ) {
			team.select( team.chaser );
		}
	}

	// FIRE held: the power bar shows and starts from the bottom
	static void startCharge() {
		// Only the first frame of holding resets the bar to 83, the zero-power level all kick
		// formulas subtract.
		if ( actionState != 1 ) {
			actionState = 1;
			aimStart = 0;
			aimEnd = 1;
			GameCanvas.powerLevel = 83;
			GameCanvas.powerRising = true;
		}
	}

	static void endCharge() {
		actionState = aimStart = aimEnd = 0;
	}

	// FIRE released with the ball: a shot when near the goal and facing it, else a pass
	void release( final int power ) {
		endCharge();
		final int s = team.attacksRight ? 1 : -1;
		// Any direction whose x step points at the attacked goal counts as facing it, so diagonals
		// aim half a goal width up or down.
		if ( DX[ direction ] == s && Math.abs( s * GOAL_LINE - worldX ) < 50000 ) {
			shoot( power, DY[ direction ] * GOAL_HALF / 2 );
		} else if ( Match.passTarget != null ) {
			final Player target = Match.passTarget;
			pass( target );
			team.select( target );
		} else {
			// The inverse of face: direction 2 gives (90 + 270) % 360 = 0, to the right.
			kick( ( direction * 45 + 270 ) % 360, 1500 + ( power - 83 ) * 60, 0, 1 );
		}
	}

	// ------------------------------------------------------------ kicks

	void kick( final int angle, final int speed, final int lift, final int state ) {
		// Shots use the shot rating, everything else the pass rating: S misses by up to 1 degree,
		// C by up to 7.
		final int error = 1 + 2 * stat( state == 0 ? 1 : 2 );
		final int a = ( angle + 360 + GameCanvas.randomRange( -error, error ) ) % 360;
		ball.speedX = GameCanvas.cosOf( a ) * speed >> 8;
		ball.speedY = GameCanvas.sinOf( a ) * speed >> 8;
		ball.speedZ = lift;
		face( angle );
		ballCarrier = null;
		lastCarrier = this;
		ballState = state;
		kickDelay = 6;
		action = 1;
		actionTimer = 4;
		GameCanvas.playSound( 0 );
	}

	void shoot( final int power, final int aimY ) {
		final int gy = aimY + GameCanvas.randomRange( -GOAL_HALF / 2, GOAL_HALF / 2 );
		// Power 100 gives speed 2800 + 17 * 80 = 4160 and lift 425.
		kick( GameCanvas.computeAngle( ( team.attacksRight ? GOAL_LINE : -GOAL_LINE ) - worldX, gy - worldY ),
				2800 + ( power - 83 ) * 80, ( power - 83 ) * 25, 0 );
	}

	void pass( final Player to ) {
		// Aims six frames ahead of the receiver; 26000 units away gives speed 2400, capped at
		// 5000.
		final int dx = to.worldX + to.speedX * 6 - worldX, dy = to.worldY + to.speedY * 6 - worldY;
		kick( GameCanvas.computeAngle( dx, dy ), Math.min( 5000, dist( dx, dy ) / 13 + 400 ), 0, 1 );
	}

	// The teammate best placed for a pass in a direction, away from the opponents' legs.
	Player bestTarget( final int dir ) {
		Player best = null;
		int bestScore = 0;
		for ( int n = 1; n < 11; n++ ) {
			final Player p = team.players[ n ];
			final int dx = p.worldX - worldX, dy = p.worldY - worldY, d = dist( dx, dy );
			if ( p == this || p.mode == 3 || d < 6000 || d > 90000 ) {
				continue;
			}
			// The first term is about 256 times the cosine between the teammate and dir, so 25600
			// straight ahead scores 256 - 25 + 300 = 531; a score of zero or less is never chosen,
			// so null means no teammate between 6000 and 90000 units is worth it.
			int score = ( dx * DX[ dir ] + dy * DY[ dir ] ) / ( d >> 8 ) - d / 1024 + 300;
			if ( marked( p ) ) {
				score -= 200;
			}
			if ( score > bestScore ) {
				best = p;
				bestScore = score;
			}
		}
		return best;
	}

	boolean marked( final Player to ) {
		final Player[] them = Match.teams[ 1 - team.index ].players;
		for ( int n = 0; n < 11; n++ ) {
			final Player o = them[ n ];
			// In pixels: an opponent within 16 of the line from this player to the receiver blocks
			// the pass.
			if ( o.mode != 3 && GameCanvas.segmentHits( o.worldX >> 8, o.worldY >> 8, worldX >> 8, worldY >> 8,
					to.worldX >> 8, to.worldY >> 8, 16 ) ) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------ tackles and possession

	void startSlide( final int dir ) {
		direction = dir;
		action = 4;
		actionTimer = 7;
		tackled = false;
		speedX = DX[ dir ] * topSpeed * 3 / 2;
		speedY = DY[ dir ] * topSpeed * 3 / 2;
	}

	// A slide wins the ball when it reaches it and the rating roll allows; one that reaches the
	// ball or the carrier without winning it is a foul by the rules' chance. A goalkeeper holding
	// the ball is out of reach.
	void slide() {
		if ( --actionTimer <= 0 ) {
			action = 0;
			stop();
			return;
		}
		final Player c = ballCarrier;
		// tackled allows a single contest per slide; nobody tackles a goalkeeper holding the ball.
		if ( c == null || c.team == team || tackled || number == 0 || c.number == 0 ) {
			return;
		}
		final boolean reach = dist( ball.worldX - worldX, ball.worldY - worldY ) < 2600;
		if ( reach || dist( c.worldX - worldX, c.worldY - worldY ) < 2200 ) {
			tackled = true;
			// Tackle S against control B wins at 50 + 30 - 16 = 64 percent; the ball keeps the
			// slider's speed.
			if ( reach && GameCanvas.randomRange( 0, 99 ) < 50 + ( 3 - stat( 3 ) ) * 10 - ( 3 - c.stat( 5 ) ) * 8 ) {
				ballCarrier = null;
				lastCarrier = this;
				ball.speedX = speedX;
				ball.speedY = speedY;
				c.kickDelay = 8;
				ballState = 4;
			} else if ( GameCanvas.randomRange( 0, 99 ) < GameCanvas.pickVariant( 0, 50, 100 ) ) {
				Match.foul( this, c );
			}
		}
	}

	static void give( final Player p ) {
		ballCarrier = lastCarrier = p;
		carryTime = 0;
		ballState = 3;
	}

	// The player nearest the ball's path this frame takes it; a goalkeeper reaches higher.
	static void pickUp( final int fromX, final int fromY ) {
		Player best = null;
		int bestD = 1 << 30;
		for ( int t = 0; t < 2; t++ ) {
			for ( int n = 0; n < 11; n++ ) {
				final Player p = Match.teams[ t ].players[ n ];
				final int d = dist( ball.worldX - p.worldX, ball.worldY - p.worldY );
				// A goalkeeper takes the ball up to bar height, others only below 1800.
				if ( p.mode == 3 || p.kickDelay > 0 || p.action == 4 || ball.worldZ > ( n == 0 ? BAR : 1800 ) || d >= bestD ) {
					continue;
				}
				// Testing the segment the ball covered this frame catches fast balls that jump
				// past the player within 8 pixels.
				if ( d < REACH || GameCanvas.segmentHits( p.worldX >> 8, p.worldY >> 8, fromX >> 8, fromY >> 8,
						ball.worldX >> 8, ball.worldY >> 8, REACH >> 8 ) ) {
					best = p;
					bestD = d;
				}
			}
		}
		if ( best != null ) {
			give( best );
		}
	}

	// ------------------------------------------------------------ computer play

	void computer() {
		final int s = team.attacksRight ? 1 : -1;
		if ( ballCarrier == this ) {
			final Player o = nearestOpponent();
			final int od = dist( o.worldX - worldX, o.worldY - worldY );
			// After two frames with the ball within 42000 of the goal line and 34000 of the centre
			// line it always shoots.
			if ( carryTime > 2 && Math.abs( s * GOAL_LINE - worldX ) < 42000 && Math.abs( worldY ) < 34000 ) {
				shoot( shotPower(), 0 );
				return;
			}
			if ( carryTime > 5 && ( od < 8000 && GameCanvas.randomRange( 0, 99 ) < 20 || carryTime > 45 ) ) {
				final Player target = bestTarget( s > 0 ? 2 : 6 );
				if ( target != null ) {
					pass( target );
					return;
				}
			}
			// Closer than 6000 to an opponent it sidesteps 20000 away from him, otherwise it
			// drifts toward the centre line.
			moveTo( s * GOAL_LINE, od < 6000 ? worldY + ( o.worldY < worldY ? 20000 : -20000 ) : worldY * 3 / 4, topSpeed * 9 / 10 );
			return;
		}
		// The chaser does not chase a teammate's ball or the opposing goalkeeper's.
		if ( this == team.chaser && ( ballCarrier == null || ballCarrier.team != team && ballCarrier.number != 0 ) ) {
			moveTo( ball.worldX + ball.speedX * 3, ball.worldY + ball.speedY * 3, topSpeed );
			final Player c = ballCarrier;
			if ( c != null && team.controller == 1 ) {
				final int d = dist( ball.worldX - worldX, ball.worldY - worldY );
				// Only computer teams steal without a slide: 8 percent a frame plus 3 per tackle
				// grade above C.
				if ( d < 1800 && GameCanvas.randomRange( 0, 99 ) < 8 + ( 3 - stat( 3 ) ) * 3 ) {
					c.kickDelay = 10;
					give( this );
				} else if ( d < 7000 && GameCanvas.randomRange( 0, 99 ) < 4 ) {
					startSlide( direction );
				}
			}
			return;
		}
		team.place( this );
		moveTo( Team.placeX, Team.placeY, topSpeed * 3 / 4 );
	}

	// the power of a computer shot, in open play or from a set piece
	static int shotPower() {
		return 95 + GameCanvas.randomRange( 0, 15 );
	}

	Player nearestOpponent() {
		Player best = null;
		int bestD = 1 << 30;
		for ( int n = 0; n < 11; n++ ) {
			final Player o = Match.teams[ 1 - team.index ].players[ n ];
			final int d = dist( o.worldX - worldX, o.worldY - worldY );
			if ( o.mode != 3 && d < bestD ) {
				best = o;
				bestD = d;
			}
		}
		return best;
	}

	// Stays between the ball and the goal centre, dives at shots, catches or parries.
	void keeper() {
		// In the shoot-out s is -1, so the goalkeeper guards the right goal, where Match.goalX
		// sends every kick.
		final int s = Match.state == 8 ? -1 : team.attacksRight ? 1 : -1, goalX = -s * GOAL_LINE;
		if ( ballCarrier == this ) {
			stop();
			direction = s > 0 ? 2 : 6;
			if ( carryTime > 15 ) {
				final Player target = bestTarget( s > 0 ? 2 : 6 );
				if ( target != null ) {
					pass( target );
				} else {
					kick( s > 0 ? 0 : 180, 4000, 900, 2 );
				}
			}
			return;
		}
		if ( action == 4 && --actionTimer <= 0 ) {
			action = 0;
		}
		final Entity b = ball;
		if ( ballCarrier == null && b.speedX * s < -500 && kickDelay == 0 ) {
			// frames is how long the ball needs to reach his x, py where it will cross; only a
			// ball heading for his goal faster than 500 counts.
			final int frames = ( worldX - b.worldX ) / b.speedX, py = b.worldY + b.speedY * frames;
			if ( frames >= 0 && frames < 14 && Math.abs( py ) < GOAL_HALF + 3000 ) {
				if ( frames <= 1 && Math.abs( py - worldY ) < ( action == 4 ? 5000 : 3000 ) && b.worldZ < BAR + 1500 ) {
					// Reactions A against speed 4000 catch at 55 + 20 - 10 = 65 percent; otherwise
					// half the time it slips past, half he parries it back at a third of its
					// speed.
					if ( GameCanvas.randomRange( 0, 99 ) < 55 + ( 3 - stat( 6 ) ) * 10 - ( Math.abs( b.speedX ) - 3000 ) / 100 ) {
						give( this );
					} else if ( GameCanvas.randomRange( 0, 1 ) == 0 ) {
						kickDelay = 6;
					} else {
						b.speedX = -b.speedX / 3;
						b.speedY += GameCanvas.randomRange( -800, 800 );
						lastCarrier = this;
						kickDelay = 6;
					}
				} else if ( frames < 6 && Math.abs( py - worldY ) > 2500 && action != 4 ) {
					startSlide( py > worldY ? 4 : 0 );
					// The dive starts at 1.5 times top speed, and two thirds of that is top speed
					// again.
					speedY = speedY * 2 / 3;
				} else if ( action != 4 ) {
					moveTo( worldX, py, topSpeed );
				}
				return;
			}
		}
		if ( ballCarrier == null && Math.abs( b.worldX - goalX ) < 40000 && Math.abs( b.worldY ) < 40000
				&& dist( b.worldX - worldX, b.worldY - worldY ) <= dist( b.worldX - team.chaser.worldX, b.worldY - team.chaser.worldY ) ) {
			moveTo( b.worldX, b.worldY, topSpeed );
			return;
		}
		// Stands 3000 out, shifted with two fifths of the ball's y but within two thirds of the
		// goal's half width.
		moveTo( goalX + s * 3000, GameCanvas.clampValue( b.worldY * 2 / 5, -GOAL_HALF * 2 / 3, GOAL_HALF * 2 / 3 ), topSpeed / 2 );
	}
}
