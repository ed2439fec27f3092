import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// Every thing on the pitch: the players, the ball and the goals. World units are 8.8 fixed
// point: x runs between the goal lines, y between the touchlines (top negative), z is height.
public class Entity {

	public static Entity[] all;
	public static int count;
	public static Entity[] drawList;
	public static int drawCount;
	public static Entity ball;
	public static Entity selectionMarker = new Entity(), passMarker = new Entity();
	// 0 shot, 1 pass, 2 lofted set piece (all three on their way), 3 carried, 4 loose
	public static int ballState = 4;
	// the ball's ground point in map pixels
	public static int shadowX, shadowY;

	static final int GOAL_LINE = 135168, TOUCH_LINE = 86016, GOAL_HALF = 9216, BAR = 4096, NET = 5120;
	static final int GRAVITY = 160, REACH = 2048;
	// direction vectors: 0 up, then clockwise
	static final int[] DX = { 0, 1, 1, 1, 0, -1, -1, -1 }, DY = { -1, -1, 0, 1, 1, 1, 0, -1 };

	// 0 a player, 1 a goalkeeper, 2 the ball, 3 a goal
	public int kind;
	// 0 updated each frame, 1 drawn sorted, 2 drawn at once unsorted, 3 neither drawn nor animated
	public int mode;
	public int worldX, worldY, worldZ;
	public int speedX, speedY, speedZ;
	public int screenX, screenY;
	public boolean visible;
	public Sprite sprite;
	public int frame;
	public boolean animSet, animIndex;
	private int animation, point, ticks;

	// Entity section of /cc.b: u8 count, then per entity u8 kind, int x, int y. Players come
	// first, eleven a team, the goalkeeper first.
	public static void load( final DataInputStream in ) throws Exception {
		count = in.readUnsignedByte();
		all = new Entity[ count ];
		drawList = new Entity[ count ];
		int players = 0;
		for ( int i = 0; i < count; i++ ) {
			final int kind = in.readUnsignedByte();
			Entity e = new Entity();
			if ( kind <= 1 ) {
				final Player p = new Player();
				p.team = Match.teams[ players / 11 ];
				p.number = players++ % 11;
				p.team.players[ p.number ] = p;
				if ( p.number == 0 ) {
					p.team.goalkeeper = p;
				}
				e = p;
			}
			e.kind = kind;
			e.mode = kind <= 1 ? 0 : 1;
			e.worldX = in.readInt();
			e.worldY = in.readInt();
			// the goal on the right is the left one mirrored
			e.animSet = e.worldX > 0;
			if ( kind == 2 ) {
				ball = e;
			}
			all[ i ] = e;
		}
	}

	static int dist( final int dx, final int dy ) {
		return GameCanvas.approxMagnitude( dx, dy );
	}

	public void update() {
		worldX = GameCanvas.clampValue( worldX + speedX, -GOAL_LINE - 10000, GOAL_LINE + 10000 );
		worldY = GameCanvas.clampValue( worldY + speedY, -TOUCH_LINE - 6000, TOUCH_LINE + 6000 );
	}

	public void project( final int viewX, final int viewY ) {
		GameCanvas.computeProjection( worldX, worldY, worldZ );
		screenX = GameCanvas.projX;
		screenY = GameCanvas.projY;
		visible = screenX > viewX - 40 && screenX < viewX + 168 && screenY > viewY - 24 && screenY < viewY + 184;
		if ( this == ball ) {
			GameCanvas.computeProjection( worldX, worldY, 0 );
			shadowX = GameCanvas.projX;
			shadowY = GameCanvas.projY;
		}
	}

	public void draw( final Graphics g, final int viewX, final int viewY ) {
		if ( this == ball ) {
			g.setColor( 0x205020 );
			g.fillArc( shadowX - viewX - 2, shadowY - viewY - 1, 5, 3, 0, 360 );
		}
		sprite.drawFrame( g, screenX - viewX, screenY - viewY, animSet, animIndex, frame, 0 );
	}

	// Animations are the sprite's points: x the frame, y how many ticks it shows.
	public void setAnimation( final int anim, final boolean restart ) {
		if ( anim != animation || restart ) {
			animation = anim;
			point = 0;
			ticks = 0;
			frame = sprite.getPointX( anim, 0 );
		}
	}

	public void animate() {
		if ( ++ticks >= sprite.getPointY( animation, point ) ) {
			ticks = 0;
			point = ( point + 1 ) % sprite.getPointCount( animation );
			frame = sprite.getPointX( animation, point );
		}
	}

	// True when the ball is drawn over the goal: on its near side or above the bar.
	public static boolean ballInFront() {
		return ball.worldY > GOAL_HALF || ball.worldZ > BAR;
	}

	public void drawMarker( final Graphics g, final int viewX, final int viewY, final Player p ) {
		if ( p == null ) {
			return;
		}
		GameCanvas.computeProjection( p.worldX, p.worldY, 0 );
		g.setColor( this == selectionMarker ? 0xFFFF00 : 0x00FFFF );
		GameCanvas.drawArrowIcon( g, GameCanvas.projX - viewX, GameCanvas.projY - viewY - 19, 2 );
	}

	// The ball: at the carrier's feet, or flying, bouncing and rolling; posts, bar and net.
	public void updatePhysics() {
		final Player c = Player.ballCarrier;
		if ( c != null ) {
			worldX = c.worldX + DX[ c.direction ] * 1100;
			worldY = c.worldY + DY[ c.direction ] * 700;
			worldZ = speedZ = 0;
			speedX = c.speedX;
			speedY = c.speedY;
			ballState = 3;
			Player.carryTime++;
			return;
		}
		final int oldX = worldX, oldY = worldY;
		worldX += speedX;
		worldY += speedY;
		worldZ += speedZ;
		if ( worldZ > 0 ) {
			speedZ -= GRAVITY;
		} else {
			worldZ = 0;
			// a bounce keeps two fifths of the fall
			speedZ = speedZ < -400 ? -speedZ * 2 / 5 : 0;
			speedX -= speedX / 16;
			speedY -= speedY / 16;
		}
		final int side = worldX > 0 ? 1 : -1, ay = Math.abs( worldY );
		if ( oldX * side <= GOAL_LINE && worldX * side > GOAL_LINE
				&& ( worldZ < BAR + 600 && Math.abs( ay - GOAL_HALF ) < 700 || worldZ >= BAR && worldZ < BAR + 600 && ay < GOAL_HALF ) ) {
			// off the post or the bar
			worldX = oldX;
			speedX = -speedX / 2;
			ballState = 4;
		}
		if ( worldX * side > GOAL_LINE && ay < GOAL_HALF && worldZ < BAR ) {
			// in the net
			if ( worldX * side > GOAL_LINE + NET ) {
				worldX = side * ( GOAL_LINE + NET );
			}
			speedX /= 2;
			speedY /= 2;
		}
		if ( Math.abs( speedX ) + Math.abs( speedY ) < 256 && worldZ == 0 ) {
			speedX = speedY = 0;
			ballState = 4;
		}
		if ( Match.state == 0 ) {
			Player.pickUp( oldX, oldY );
		}
	}
}
