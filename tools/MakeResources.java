/*
 * Each builder method assembles one file in memory and returns its bytes; main passes them to
 * write, which stores them under the output folder. main reads teams.txt once, and both images and
 * labels take its records, so the team count and field layout must suit both. DataOutputStream
 * writes big-endian, so intLE is used wherever a little-endian int is needed. Any missing field,
 * short file or failed size check throws, and main stops without writing the remaining files.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

// Writes the game's resource files (/imgs.b, /cc.b, /aa.b, /p.b, /gk.b, /ee.b, /sms.b) from the
// readable sources in res/, in the layouts that GameCanvas, Sprite and Entity.load read.
// Art and sound are missing: images are plain single-colour placeholders, sprite frames plain
// blocks in the palette's colours, sounds empty.
// Usage: java tools/MakeResources.java <res folder> <output folder>
public class MakeResources {

	/**
	 * Set once at the start of main and read by lines and write, so those two must not be called
	 * before main assigns them.
	 */
	static String res, out;

	// base colours of the 24 sprite palettes (RGB); palette 11 is skin
	static final int[] BASE = { 0xFFFFFF, 0xE02020, 0x2050E0, 0xF0E020, 0x20A040, 0xF08020, 0x202020, 0x70B0F0,
			0x202870, 0x802030, 0x8030A0, 0xE8B890, 0x101010, 0x604020, 0xF0F0F0, 0xF0F0F0, 0x909090, 0xF090C0,
			0x105020, 0xC0A030, 0x20A0A0, 0xC0C0C0, 0x705030, 0x30C030 };

	public static void main( String[] args ) throws Exception {
		res = args[ 0 ];
		out = args[ 1 ];
		new File( out ).mkdirs();
		List<String[]> teams = new ArrayList<>();
		// Each kept line becomes one team record split on semicolons: the name, two
		// comma-separated kit lists, a number, and a four-letter grade string.
		for ( String line : lines( "teams.txt" ) ) {
			if ( !line.startsWith( "#" ) ) teams.add( line.split( ";" ) );
		}
		write( "imgs.b", images( teams ) );
		write( "cc.b", data() );
		write( "aa.b", labels( teams ) );
		write( "p.b", palettedSprite() );
		write( "gk.b", palettedSprite() );
		write( "ee.b", sounds() );
		List<String> sms = lines( "sms.txt" );
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream( b );
		// sms.b holds just the first two lines of sms.txt as modified-UTF strings; a file with
		// fewer than two lines throws here.
		o.writeUTF( sms.get( 0 ) );
		o.writeUTF( sms.get( 1 ) );
		write( "sms.b", b.toByteArray() );
	}

	static List<String> lines( String name ) throws Exception {
		return Files.readAllLines( Paths.get( res, name ), StandardCharsets.UTF_8 );
	}

	static void write( String name, byte[] data ) throws Exception {
		try ( FileOutputStream f = new FileOutputStream( new File( out, name ) ) ) {
			f.write( data );
		}
	}

	static void intLE( DataOutputStream o, int v ) throws Exception {
		// Reversing before the big-endian writeInt yields little-endian bytes, e.g. 7 becomes 07
		// 00 00 00.
		o.writeInt( Integer.reverseBytes( v ) );
	}

	// ---------------------------------------------------------------- images

	static byte[] png( int w, int h, int argb ) throws Exception {
		BufferedImage img = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
		for ( int y = 0; y < h; y++ ) for ( int x = 0; x < w; x++ ) img.setRGB( x, y, argb );
		return png( img );
	}

	static byte[] png( BufferedImage img ) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write( img, "png", b );
		return b.toByteArray();
	}

	static void fill( BufferedImage img, int x, int y, int w, int h, int argb ) {
		Graphics2D g = img.createGraphics();
		g.setColor( new Color( argb, true ) );
		g.fillRect( x, y, w, h );
		g.dispose();
	}

	static byte[] images( List<String[]> teams ) throws Exception {
		List<byte[]> list = new ArrayList<>();
		list.add( png( 8, 4, 0xFFFFFFFF ) );                    // 0 ball atlas (two 4x4 frames)
		BufferedImage icons = new BufferedImage( 10, 320, BufferedImage.TYPE_INT_ARGB );
		for ( int i = 0; i < 32; i++ ) {
			// Slot i is the 10 x 10 square at y = i * 10, coloured by the first palette number of
			// team i's first kit, so teams.txt needs at least 32 records.
			fill( icons, 0, i * 10, 10, 10, 0xFF000000 | BASE[ Integer.parseInt( teams.get( i )[ 1 ].split( "," )[ 0 ] ) ] );
		}
		list.add( png( icons ) );                               // 1 team icons
		BufferedImage goal = new BufferedImage( 12, 56, BufferedImage.TYPE_INT_ARGB );
		fill( goal, 0, 0, 12, 2, 0xFFFFFFFF );
		fill( goal, 10, 0, 2, 56, 0xFFFFFFFF );
		fill( goal, 0, 0, 1, 56, 0xFFC0C0C0 );
		list.add( png( goal ) );                                // 2 goal atlas
		list.add( png( 128, 60, 0xFF20508C ) );                 // 3 splash
		list.add( png( 128, 128, 0xFF3C8C3C ) );                // 4 title background
		BufferedImage tiles = new BufferedImage( 56, 72, BufferedImage.TYPE_INT_ARGB );
		fill( tiles, 0, 0, 56, 72, 0xFF3C8C3C );
		fill( tiles, 8, 0, 8, 8, 0xFF48A048 );
		list.add( png( tiles ) );                               // 5 tile sheet
		BufferedImage cursor = new BufferedImage( 29, 18, BufferedImage.TYPE_INT_ARGB );
		fill( cursor, 0, 0, 9, 5, 0xFFFFFFFF );
		fill( cursor, 0, 5, 5, 9, 0xFFFFFFFF );
		fill( cursor, 9, 0, 9, 18, 0xFFFFFFFF );
		fill( cursor, 18, 0, 11, 11, 0xFFF0D020 );
		list.add( png( cursor ) );                              // 6 cursor and arrows

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream( b );
		// The header is a count of 8, then seven start offsets and a closing end offset, all
		// measured from the end of the header; e.g. image lengths 100 and 120 give offsets 0, 100,
		// 220, and so on.
		intLE( o, list.size() + 1 );
		int offset = 0;
		for ( byte[] img : list ) {
			intLE( o, offset );
			offset += img.length;
		}
		intLE( o, offset );
		for ( byte[] img : list ) o.write( img );
		// The build fails instead of emitting an archive above this fixed byte limit.
		if ( b.size() > 15441 ) throw new IllegalStateException( "imgs.b is larger than 15441 bytes" );
		return b.toByteArray();
	}

	// ---------------------------------------------------------------- cc.b

	static byte[] data() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream( b );
		o.writeShort( 0 );
		// texts
		List<String> texts = lines( "texts.txt" );
		o.writeShort( texts.size() );
		// Four zero bytes are reserved per text ahead of the strings themselves.
		o.write( new byte[ texts.size() * 4 ] );
		for ( String t : texts ) o.writeUTF( t );
		// tile map, 112 x 64 tiles: grass in stripes
		o.writeShort( 1 );
		// The block length covers the 5 zero bytes plus one byte per tile, 5 + 7168 = 7173.
		o.writeInt( 5 + 112 * 64 );
		o.write( new byte[ 5 ] );
		// (x / 6) % 2 alternates tile 0 and tile 1 every six columns: columns 0-5 give 0, 6-11
		// give 1.
		for ( int y = 0; y < 64; y++ ) for ( int x = 0; x < 112; x++ ) o.writeByte( ( x / 6 ) % 2 );
		// entities: kind, world x, world y
		o.writeShort( 0 );
		o.writeByte( 25 );
		// Kind 1 goes to entries 0 and 11, the first of each group of eleven; the other twenty are
		// kind 0, followed by one kind 2 and two kind 3 entries placed symmetrically on x.
		for ( int i = 0; i < 22; i++ ) entity( o, i % 11 == 0 ? 1 : 0, 0, 0 );
		entity( o, 2, 0, 0 );
		entity( o, 3, -135168, 0 );
		entity( o, 3, 135168, 0 );
		// sprites: 0 players, 1 goalkeepers, 2 ball, 3 goal
		o.writeShort( 4 );
		o.writeShort( 0 );
		o.writeShort( 83 );
		playerAnimations( o );
		o.writeShort( 0 );
		o.writeShort( 82 );
		playerAnimations( o );
		o.writeShort( 0 );
		o.writeShort( 80 );
		// Two 4 x 4 regions at x 0 and x 4 cut the 8 x 4 ball atlas in halves.
		o.write( new byte[] { 2, 0, 0, 4, 4, 4, 0, 4, 4 } );    // regions
		o.write( new byte[] { 2, 0, 0, 1, 0, 0, -2, -4, 0, 0, 1, 1, 0, -2, -4 } ); // frames
		o.write( new byte[] { 1, 0, 2, 0, 2, 1, 2 } );          // animation 0: frames 0, 1
		o.writeShort( 0 );
		o.writeShort( 81 );
		// One region covers the whole 12 x 56 goal atlas.
		o.write( new byte[] { 1, 0, 0, 12, 56 } );
		o.write( new byte[] { 1, 0, 0, 1, 0, 0, -12, -36 } );
		o.write( new byte[] { 1, 0, 1, 0, 2 } );
		return b.toByteArray();
	}

	static void entity( DataOutputStream o, int kind, int x, int y ) throws Exception {
		o.writeByte( kind );
		o.writeInt( x );
		o.writeInt( y );
	}

	// Animations as sprite points (frame, ticks): 0-7 stand, 8-15 run, 16-23 kick (by direction),
	// 24 slide or dive, 25 celebrate, 26 kit preview. Frame = view * 9 + pose.
	static void playerAnimations( DataOutputStream o ) throws Exception {
		o.writeByte( 27 );
		for ( int a = 0; a < 27; a++ ) {
			// Directions 0-4 map to views 0-4 and directions 5, 6, 7 fold back onto views 3, 2, 1;
			// e.g. a = 13 gives a % 8 = 5, so view 3.
			int view = a < 24 ? ( a % 8 <= 4 ? a % 8 : 8 - a % 8 ) : a == 24 ? 2 : 4;
			int[] poses = a < 8 ? new int[] { 0 } : a < 16 || a == 26 ? new int[] { 1, 2, 3, 4 }
					: a < 24 ? new int[] { 5 } : a == 24 ? new int[] { 6 } : new int[] { 7, 0 };
			o.writeByte( 0 );
			o.writeByte( poses.length );
			for ( int pose : poses ) {
				int frame = view * 9 + pose;
				o.writeByte( frame & 0xFF );
				// The second byte carries 2 shifted left by one with the frame's bit 8 in bit 0;
				// frames only reach 4 * 9 + 8 = 44, so it is always 4.
				o.writeByte( 2 << 1 | frame >> 8 );
			}
		}
	}

	// ---------------------------------------------------------------- p.b, gk.b

	// A player frame as palette slots: 0-1 head, 2-3 and 6-8 sleeves, 4-5 shoes, 9-12 shirt and
	// shorts, 13 transparent, 14-15 socks.
	static int[][] frame( int view, int pose ) {
		// Pose 6 turns the figure sideways, 14 wide by 7 high, instead of 7 by 14.
		boolean lying = pose == 6;
		int w = lying ? 14 : 7, h = lying ? 7 : 14;
		int[][] p = new int[ h ][ w ];
		for ( int[] row : p ) java.util.Arrays.fill( row, 13 );
		if ( lying ) {
			box( p, 0, 2, 3, 3, 0 );
			box( p, 3, 1, 5, 4, 9 );
			box( p, 4, 0, 3, 1, 6 );
			box( p, 8, 2, 2, 3, 12 );
			box( p, 10, 2, 3, 2, 14 );
			box( p, 13, 2, 1, 2, 4 );
			return p;
		}
		// Only view 0 paints the head with slot 1 rather than slot 0.
		box( p, 2, 0, 3, 3, view == 0 ? 1 : 0 );
		box( p, 2, 3, 3, 5, 9 );
		// Pose 7 stretches both sleeve columns up to row 0.
		box( p, 1, pose == 7 ? 0 : 3, 1, 4, 6 );
		box( p, 5, pose == 7 ? 0 : 3, 1, 4, 2 );
		box( p, 2, 8, 3, 2, 12 );
		// Pose 1 shifts the left leg out to column 1 and pose 3 the right leg to column 5; the
		// other poses keep columns 2 and 4.
		int left = pose == 1 ? 1 : 2, right = pose == 3 ? 5 : 4;
		box( p, left, 10, 1, 3, 14 );
		box( p, left, 13, 1, 1, 4 );
		// Pose 5 draws the right leg horizontally across row 10, with its shoe one row above at
		// column 6.
		if ( pose == 5 ) {
			box( p, 4, 10, 3, 1, 15 );
			box( p, 6, 9, 1, 1, 5 );
		} else {
			box( p, right, 10, 1, 3, 15 );
			box( p, right, 13, 1, 1, 5 );
		}
		return p;
	}

	static void box( int[][] p, int x, int y, int w, int h, int slot ) {
		// Fills rows y to y + h - 1 and columns x to x + w - 1; the box must lie inside the grid
		// or an index exception is thrown.
		for ( int j = y; j < y + h; j++ ) for ( int i = x; i < x + w; i++ ) p[ j ][ i ] = slot;
	}

	static byte[] palettedSprite() throws Exception {
		ByteArrayOutputStream runs = new ByteArrayOutputStream();
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		List<Integer> starts = new ArrayList<>();
		for ( int view = 0; view < 5; view++ ) {
			for ( int pose = 0; pose < 9; pose++ ) {
				int[][] p = frame( view, pose );
				int w = p[ 0 ].length, h = p.length;
				info.write( w );
				info.write( h );
				// ByteArrayOutputStream.write keeps only the low byte, so negative offsets are
				// stored in two's complement, e.g. -3 becomes 0xFD.
				info.write( -w / 2 );
				// Upright frames are anchored at their feet (-h); lying frames use -6 instead.
				info.write( pose == 6 ? -6 : -h );
				// Each frame's start offset into the run data is recorded before its runs are
				// written.
				starts.add( runs.size() );
				int prev = -1, len = 0;
				// Runs continue across row ends within a frame; the extra step with slot -1 forces
				// the final run out. Each run byte is (length - 1) << 4 | slot, capped at 16
				// pixels, so 20 transparent pixels become 0xFD then 0x3D.
				for ( int i = 0; i <= w * h; i++ ) {
					int slot = i < w * h ? p[ i / w ][ i % w ] : -1;
					if ( slot != prev || len == 16 ) {
						if ( len > 0 ) runs.write( ( len - 1 ) << 4 | prev );
						prev = slot;
						len = 0;
					}
					len++;
				}
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream( b );
		o.writeInt( 0 );
		o.writeByte( 4 );
		o.writeInt( runs.size() );
		o.writeByte( 24 );
		o.writeByte( 16 );
		for ( int i = 0; i < 24; i++ ) {
			// c is the palette's base colour and d the same colour with every channel halved, e.g.
			// 0xE02020 gives 0x701010.
			int c = argb4444( BASE[ i ] ), d = argb4444( ( BASE[ i ] >> 1 ) & 0x7F7F7F );
			// Slots 0 and 1 are shared by all palettes; for palette 0 only, slot 13 is 0 (fully
			// transparent), while the others use d there.
			int[] slots = { argb4444( BASE[ 11 ] ), argb4444( 0x603010 ), c, d, c, d, c, c, d, c, c, d, d, i == 0 ? 0 : d, c, d };
			for ( int s : slots ) o.writeShort( s );
		}
		o.write( runs.toByteArray() );
		o.writeShort( starts.size() );
		o.write( info.toByteArray() );
		for ( int s : starts ) o.writeInt( s );
		return b.toByteArray();
	}

	static int argb4444( int rgb ) {
		// Keeps the top nibble of each channel with full alpha, e.g. 0xE02020 becomes 0xFE22.
		return 0xF000 | ( rgb >> 12 & 0xF00 ) | ( rgb >> 8 & 0xF0 ) | ( rgb >> 4 & 0xF );
	}

	// ---------------------------------------------------------------- aa.b

	static byte[] labels( List<String[]> teams ) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream( b );
		o.write( new byte[ 32 ] );
		for ( String[] t : teams ) {
			for ( String kit : new String[] { t[ 1 ], t[ 2 ] } ) {
				for ( String c : kit.split( "," ) ) o.writeByte( Integer.parseInt( c ) );
			}
			o.writeByte( Integer.parseInt( t[ 3 ] ) );
			o.writeShort( 0 );
			int flags = 0;
			// S, A, B, C map to 3, 2, 1, 0 and the first letter lands in the top bits, so "SABC"
			// packs to 0xE4.
			for ( int i = 0; i < 4; i++ ) flags = flags << 2 | 3 - "SABC".indexOf( t[ 4 ].charAt( i ) );
			o.writeByte( flags );
		}
		// players: byte 0 the goalkeeper's palette, then ratings as 2-bit grades (3 - grade), made
		// from the team's grades: attack for forwards, defence for the back, midfield between
		for ( int team = 0; team < 32; team++ ) {
			String grades = teams.get( team )[ 4 ];
			for ( int n = 0; n < 11; n++ ) {
				// The keeper (n = 0) uses the fourth grade, 1-4 the second, 5-8 the third and 9-10
				// the first; here S counts as 0 and C as 3.
				int base = "SABC".indexOf( grades.charAt( n == 0 ? 3 : n < 5 ? 1 : n < 9 ? 2 : 0 ) );
				int[] s = new int[ 7 ];
				// Each rating jitters the base by -1, 0 or +1 and clamps it to 0-3; e.g. team 0, n
				// = 1, grade A, i = 0 gives 1 + 2 - 1 = 2, written as 3 - 2 = 1.
				for ( int i = 0; i < 7; i++ ) s[ i ] = Math.max( 0, Math.min( 3, base + ( n * 5 + i * 3 + team ) % 3 - 1 ) );
				o.writeByte( n == 0 ? 2 + team % 2 : 0 );
				o.writeByte( ( 3 - s[ 0 ] ) | ( 3 - s[ 1 ] ) << 2 | ( 3 - s[ 2 ] ) << 4 | ( 3 - s[ 3 ] ) << 6 );
				// Only s[5] and s[6] go into the second byte, so each player takes three bytes in
				// all.
				o.writeByte( ( 3 - s[ 5 ] ) | ( 3 - s[ 6 ] ) << 2 );
			}
		}
		// 32 header bytes plus 32 x 11 x 3 = 1056 player bytes leave 320 for the team records;
		// with 32 teams that means 10 bytes each, i.e. six kit values in total.
		if ( b.size() != 1408 ) throw new IllegalStateException( "aa.b table is not 1408 bytes" );
		for ( String[] t : teams ) o.writeUTF( t[ 0 ] );
		for ( String[] t : teams ) {
			// Each label is the first three letters of the team name in upper case plus the shirt
			// number, e.g. "BRA 7"; names shorter than three characters throw.
			for ( int n = 1; n <= 11; n++ ) o.writeUTF( t[ 0 ].substring( 0, 3 ).toUpperCase() + " " + n );
		}
		return b.toByteArray();
	}

	// ---------------------------------------------------------------- ee.b

	static byte[] sounds() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream( b );
		// The sound archive is just a count of 13 followed by thirteen zero ints, all
		// little-endian.
		intLE( o, 13 );
		for ( int i = 0; i < 13; i++ ) intLE( o, 0 );
		return b.toByteArray();
	}
}
