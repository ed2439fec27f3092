// The referee: goals, the ball out of play, fouls, set pieces, the end of a half and the
// penalty shoot-out.
public final class Match {

	public static Team homeTeam = new Team( 0 ), awayTeam = new Team( 1 );
	public static Team[] teams = { homeTeam, awayTeam };
	// 0 play, 1 goal, 2 kick-off, 3 throw-in, 4 corner, 5 goal kick, 6 free kick, 7 penalty,
	// 8 shoot-out kick, 9 end of a half
	public static int state;
	// inside a set piece: 1 the camera pans (frozen), 4 a pause, 5 aiming, 9 kicked
	public static int step;
	public static int counter;
	public static int attackingSide;
	public static Team kickingTeam = homeTeam;
	public static Player passTarget, taker;
	public static int aimAngle;
	public static boolean setPieceActive;
	public static int shootoutKicks;
	public static boolean[] shootoutResults = new boolean[ 10 ];
	// after a goal: the team that kicks off next
	public static int scoringTeam;

	static final int PENALTY_SPOT = 107008, BOX_X = 92928, BOX_Y = 47616;

	public static boolean isFrozen() {
		return step == 1 && !GameCanvas.cameraAtTarget && counter++ < 30;
	}

	public static void startSetPiece( final int type, int side, final int x, final int y ) {
		state = type;
		step = counter = 0;
		setPieceActive = type >= 3 && type <= 8;
		Player.endCharge();
		if ( type == 1 || type == 9 ) {
			scoringTeam = type == 1 ? side : scoringTeam;
			GameCanvas.playSound( type );
			return;
		}
		if ( type != 5 && GameCanvas.playMode == 2 ) {
			side = 0;
		}
		if ( type == 8 ) {
			side = shootoutKicks++ % 2;
		}
		kickingTeam = teams[ side ];
		final Entity b = Entity.ball;
		b.worldX = x;
		b.worldY = y;
		b.worldZ = b.speedX = b.speedY = b.speedZ = 0;
		Player.ballCarrier = null;
		Entity.ballState = 4;
		for ( int t = 0; t < 2; t++ ) {
			for ( int n = 0; n < 11; n++ ) {
				final Player p = teams[ t ].players[ n ];
				p.action = p.speedX = p.speedY = 0;
			}
		}
		if ( type == 2 ) {
			homeTeam.lineUp( side == 0 );
			awayTeam.lineUp( side == 1 );
			taker = kickingTeam.players[ 10 ];
			GameCanvas.setCameraSnap( true );
		} else {
			placeForSetPiece( type, x, y );
			GameCanvas.computeProjection( x, y, 0 );
			GameCanvas.setCameraTarget( false, GameCanvas.projX, GameCanvas.projY, 12, -1 );
			GameCanvas.cameraAtTarget = false;
			step = 1;
		}
		if ( kickingTeam.controller == 0 ) {
			kickingTeam.select( taker );
		}
	}

	// The taker stands behind the ball aimed at the opponents' goal; nobody else stands near the
	// ball, and for a penalty nobody else is in the box but the goalkeeper. The outfield players
	// take the shoot-out kicks in turn.
	static void placeForSetPiece( final int type, final int x, final int y ) {
		taker = type == 5 ? kickingTeam.goalkeeper
				: type == 8 ? kickingTeam.players[ 10 - ( shootoutKicks - 1 ) / 2 % 10 ] : kickingTeam.nearest( x, y );
		final int goalX = goalX();
		for ( int t = 0; t < 2; t++ ) {
			for ( int n = 0; n < 11; n++ ) {
				final Player p = teams[ t ].players[ n ];
				if ( p == taker ) {
					continue;
				}
				if ( type >= 7 && n == 0 && teams[ t ] != kickingTeam ) {
					p.worldX = goalX - goalX / 45;
					p.worldY = 0;
				} else if ( type == 8 ) {
					p.worldX = ( t * 2 - 1 ) * 3000 * n;
					p.worldY = 0;
				} else if ( type == 7 && Math.abs( p.worldX - goalX ) < 50000 && Math.abs( p.worldY ) < BOX_Y ) {
					p.worldX = goalX - goalX * 2 / 5;
				} else if ( teams[ t ] != kickingTeam && Entity.dist( p.worldX - x, p.worldY - y ) < 20000 ) {
					p.worldX += p.worldX > x ? 20000 : -20000;
				}
			}
		}
		final Player target = taker.bestTarget( goalX > 0 ? 2 : 6 );
		aimAngle = type >= 6 || target == null ? GameCanvas.computeAngle( goalX - x, -y ) : GameCanvas.computeAngle( target.worldX - x, target.worldY - y );
		standBehind();
	}

	// the goal the kicking team aims at; every shoot-out kick goes to the goal on the right
	static int goalX() {
		return state == 8 || kickingTeam.attacksRight ? Entity.GOAL_LINE : -Entity.GOAL_LINE;
	}

	static void standBehind() {
		taker.worldX = Entity.ball.worldX - ( GameCanvas.cosOf( aimAngle ) * 8 );
		taker.worldY = Entity.ball.worldY - ( GameCanvas.sinOf( aimAngle ) * 8 );
		taker.face( aimAngle );
	}

	// A foul gives the fouled team a free kick, or a penalty in the box of the team that fouled.
	static void foul( final Player by, final Player on ) {
		final int ownGoal = by.team.attacksRight ? -1 : 1;
		if ( on.worldX * ownGoal > BOX_X && Math.abs( on.worldY ) < BOX_Y ) {
			startSetPiece( 7, on.team.index, ownGoal * PENALTY_SPOT, 0 );
		} else {
			startSetPiece( 6, on.team.index, on.worldX, on.worldY );
		}
	}

	public static void update() {
		counter++;
		if ( state == 0 ) {
			referee();
		} else if ( state == 1 ) {
			// the ball settles in the net, then the players celebrate (step 3)
			if ( step < 3 && counter > 12 ) {
				step = 3;
				counter = 0;
			} else if ( step == 3 && counter > 25 ) {
				startSetPiece( 2, scoringTeam, 0, 0 );
			}
		} else if ( state == 2 ) {
			if ( counter > 12 ) {
				state = 0;
				Player.give( taker );
			}
		} else if ( state == 9 ) {
			if ( counter > 25 ) {
				GameCanvas.advanceMatch();
			}
		} else {
			setPiece();
		}
	}

	static void referee() {
		final Entity b = Entity.ball;
		final Team last = Player.lastCarrier.team;
		final int sx = b.worldX > 0 ? 1 : -1, sy = b.worldY > 0 ? 1 : -1;
		if ( Math.abs( b.worldX ) > Entity.GOAL_LINE ) {
			final Team attacking = ( sx > 0 ) == homeTeam.attacksRight ? homeTeam : awayTeam;
			final Team defending = teams[ 1 - attacking.index ];
			if ( Math.abs( b.worldY ) < Entity.GOAL_HALF && b.worldZ < Entity.BAR ) {
				attacking.score++;
				startSetPiece( 1, defending.index, 0, 0 );
			} else if ( last == defending ) {
				startSetPiece( 4, attacking.index, sx * Entity.GOAL_LINE, sy * Entity.TOUCH_LINE );
			} else {
				startSetPiece( 5, defending.index, sx * ( Entity.GOAL_LINE - 14000 ), 0 );
			}
		} else if ( Math.abs( b.worldY ) > Entity.TOUCH_LINE ) {
			startSetPiece( 3, 1 - last.index, b.worldX, sy * Entity.TOUCH_LINE );
		}
	}

	static void setPiece() {
		if ( step == 1 ) {
			step = 4;
			counter = 10000;
		} else if ( step == 4 ) {
			if ( counter >= 10010 ) {
				step = 5;
				counter = 0;
			}
		} else if ( step == 5 ) {
			aim();
		} else if ( state == 8 ) {
			shootout();
		} else if ( counter > 3 ) {
			state = 0;
			setPieceActive = false;
			Player.endCharge();
		}
	}

	// The keypad turns the aim (left / right) and kicks with the power bar; the computer aims at
	// a teammate or the goal by itself.
	static void aim() {
		if ( kickingTeam.controller == 0 ) {
			if ( GameCanvas.isKeyDown( 64 | 1 ) ) {
				aimAngle = ( aimAngle + 355 ) % 360;
			} else if ( GameCanvas.isKeyDown( 4 | 16 ) ) {
				aimAngle = ( aimAngle + 5 ) % 360;
			}
			standBehind();
			if ( GameCanvas.isKeyDown( GameCanvas.FIRE ) ) {
				Player.startCharge();
			} else if ( Player.actionState == 1 ) {
				kick( GameCanvas.powerLevel );
			}
		} else if ( counter > 10 ) {
			final int goalX = goalX();
			final Player target = taker.bestTarget( goalX > 0 ? 2 : 6 );
			int d = Entity.dist( goalX - Entity.ball.worldX, Entity.ball.worldY );
			// a shot at goal takes a shot's power, as in open play
			final boolean shot = state >= 6 && d < 45000;
			if ( shot || target == null ) {
				aimAngle = GameCanvas.computeAngle( goalX - Entity.ball.worldX,
						GameCanvas.randomRange( -Entity.GOAL_HALF * 2 / 3, Entity.GOAL_HALF * 2 / 3 ) - Entity.ball.worldY );
				d = 40000;
			} else {
				d = Entity.dist( target.worldX - Entity.ball.worldX, target.worldY - Entity.ball.worldY );
				aimAngle = GameCanvas.computeAngle( target.worldX - Entity.ball.worldX, target.worldY - Entity.ball.worldY );
			}
			kick( shot ? Player.shotPower()
					: 83 + GameCanvas.clampValue( ( d / ( state == 4 || state == 5 ? 20 : 16 ) - 1800 ) / 100, 5, 40 ) );
		}
	}

	static void kick( final int power ) {
		final boolean lofted = state == 4 || state == 5;
		taker.kick( aimAngle, ( state == 3 ? 1200 : 1800 ) + ( power - 83 ) * 100,
				lofted ? 1000 : state == 3 ? 400 : ( power - 83 ) * 25, lofted ? 2 : state >= 6 ? 0 : 1 );
		step = 9;
		counter = 0;
		Player.actionState = 3;
		GameCanvas.setCameraSnap( false );
	}

	// A shoot-out kick ends in the net, saved, wide or stopped; five each, then one each.
	static void shootout() {
		final Entity b = Entity.ball;
		if ( step == 9 ) {
			final boolean goal = b.worldX > Entity.GOAL_LINE && Math.abs( b.worldY ) < Entity.GOAL_HALF && b.worldZ < Entity.BAR;
			if ( goal || b.worldX > Entity.GOAL_LINE || Player.ballCarrier != null || counter > 40
					|| counter > 5 && ( b.speedX | b.speedY ) == 0 ) {
				shootoutResults[ ( shootoutKicks - 1 ) % 10 ] = goal;
				if ( goal ) {
					kickingTeam.score++;
				}
				step = 10;
				counter = 0;
			}
		} else if ( counter > 15 ) {
			if ( shootoutDecided() ) {
				startSetPiece( 9, 0, b.worldX, b.worldY );
			} else {
				startSetPiece( 8, 0, PENALTY_SPOT, 0 );
			}
		}
	}

	// The shoot-out starts from a draw, so the score difference is the shoot-out's.
	static boolean shootoutDecided() {
		final int k = shootoutKicks, diff = homeTeam.score - awayTeam.score;
		if ( k < 10 ) {
			return diff > 5 - k / 2 || -diff > 5 - ( k + 1 ) / 2;
		}
		return k % 2 == 0 && diff != 0;
	}
}
