/*
 * Loads one sprite from a stream and draws its frames in one of two forms, chosen by the leading
 * type value. For types 83 and 82, read pulls run-length pixel data, frame boxes and shared
 * palettes from a resource through loadColor. Every other type reads a region table and per-frame
 * part lists that refer to a shared static image. All types then read point lists. drawFrame later
 * switches on the same type to drawCompressed or drawParts, and the static palette, image and
 * decode state is shared across every sprite.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Represents a sprite sheet/image atlas: parses sprite data, frames, and sprite points,
// and asks DirectGraphics to render image-region and indexed-color sprite frames.
public final class Sprite {

	/**
	 * Two slots indexed by type - 80, so type 80 uses slot 0 and type 81 uses slot 1; each image
	 * is loaded once and reused by every sprite of that type.
	 */
	public static Image[] images = new Image[ 2 ];
	public static Sprite[] sprites;
	/**
	 * Set to the sprite most recently read with type 83.
	 */
	public static Sprite current;

	private int type;
	private int imgIndex;
	// Source rectangles as packed byte values from the sprite data file.
	private byte[/*rect index*/] regions;
	// Frames are packed as region index, mirror flags, x offset, y offset for each image part.
	private byte[/*frame index*/][/*regionIndex,mirrorFlags,offsetX,offsetY*/] frames;
	// Sprite points, two bytes per point.
	private byte[/*animation index*/][/*px,py*/] points;
	//each sprite frame info, four bytes per frame
	private byte[/*w,h,x,y per frame*/] frameBoxes;
	//each sprite frame pixel data (compresed)
	private byte[/*pixel index*/] pixels;
	//start offset of each sprite frame's pixel data
	private short[/*index*/] indexPixels;
	// DirectGraphics flip modes.
	private static final int DIRECT_FLIP_VERTICAL = 16384, DIRECT_FLIP_HORIZONTAL = 8192;
	/**
	 * Written by each loadColor call and read by drawCompressed, so every compressed sprite
	 * decodes with the values of the latest load.
	 */
	public static int indexBits, indexMask;
	/**
	 * Raw color rows kept from the first loadColor call; later loads skip the palette bytes
	 * instead of replacing them.
	 */
	public static short[][] palettes;

	/**
	 * Fields must arrive in this order: the type, then either nothing (compressed types take their
	 * data from a resource) or the region table and frames, then the point lists.
	 */
	public final void read( final DataInputStream in ) throws Exception {

		type = in.readUnsignedShort();
		imgIndex = type - 80;

		// buildPalettes reads the rows that loadColor has just filled, so it has to run after it.
		if ( type == 83 ) {
			loadColor( "/p.b" );
			current = this;
			buildPalettes();
		} else if ( type == 82 ) {
			loadColor( "/gk.b" );
		} else {
			// The image is loaded only while its slot is empty, so later sprites of the same type
			// reuse it.
			if ( images[ imgIndex ] == null ) {
				if ( type == 80 ) {
					images[ imgIndex ] = GameCanvas.loadImage( 0 );
				} else if ( type == 81 ) {
					images[ imgIndex ] = GameCanvas.loadImage( 2 );
				}
			}

			//load image parts
			final int regionCount = in.readUnsignedByte();
			// Four bytes per region (x, y, width, height), as drawParts reads them.
			regions = new byte[ regionCount * 4 ];
			for ( int i = 0; i < regionCount; i++ ) {
				regions[ i * 4 ] = ( byte ) in.readUnsignedByte();
				regions[ i * 4 + 1 ] = ( byte ) in.readUnsignedByte();
				regions[ i * 4 + 2 ] = ( byte ) in.readUnsignedByte();
				regions[ i * 4 + 3 ] = ( byte ) in.readUnsignedByte();
			}

			//load frames
			final int frameCount = in.readUnsignedByte();
			frames = new byte[ frameCount ][];
			for ( int i = 0; i < frameCount; i++ ) {
				// The first two bytes of each frame record are skipped and not stored.
				in.skipBytes( 2 );
				final int seqCount = in.readUnsignedByte();
				// Four bytes per part; a count of zero gives an empty frame that draws nothing.
				frames[ i ] = new byte[ seqCount * 4 ];
				for ( int f = 0; f < seqCount * 4; f++ ) {
					frames[ i ][ f ] = ( byte ) in.readUnsignedByte();
				}
			}
		}

		//load points
		final int pointsCount = in.readUnsignedByte();
		points = new byte[ pointsCount ][];
		for ( int i = 0; i < pointsCount; i++ ) {
			in.skipBytes( 1 );
			final int pointCount = in.readUnsignedByte();
			points[ i ] = new byte[ pointCount * 2 ];
			// readFully throws EOFException if the stream ends before the point bytes are read.
			in.readFully( points[ i ], 0, pointCount * 2 );
		}
	}

	/**
	 * The resource is laid out as 4 skipped bytes, indexBits, an int pixel count, the palette
	 * count, the colors per palette, the palettes, the pixel bytes, a short frame count, 4 box
	 * bytes per frame, then an int start offset per frame.
	 */
	private void loadColor( final String path ) throws Exception {
		final DataInputStream in = new DataInputStream( path.getClass().getResourceAsStream( path ) );

		in.skipBytes( 4 );
		indexBits = in.readUnsignedByte();
		// The low indexBits bits of a pixel byte are the palette index and the rest are the run
		// length. For example, 4 gives 255>>4=15.
		indexMask = 255 >> ( 8 - indexBits );

		int frameCount = 0;
		final int pixelCount = in.readInt();
		final int paletteSize = in.readUnsignedByte();
		final int colorCount = in.readUnsignedByte();

		if ( palettes == null ) {
			palettes = new short[ paletteSize ][];

			for ( int i = 0; i < paletteSize; i++ ) {
				palettes[ i ] = new short[ colorCount ];

				for ( int j = 0; j < colorCount; ++j ) {
					final int color0 = in.readUnsignedShort();
					short color = 0;
					// In 4444 ARGB the top nibble is alpha, so every entry with zero alpha is
					// stored as 0.
					if ( ( color0 & 0xF000 ) != 0 ) {
						color = ( short ) color0;
					}

					palettes[ i ][ j ] = color;
				}
			}
		} else {
			// palettes are already loaded, skip them
			for ( int i = 0; i < paletteSize; i++ ) {
				for ( int j = 0; j < colorCount; ++j ) {
					in.readUnsignedShort();
				}
			}
		}

		pixels = new byte[ pixelCount ];
		in.readFully( pixels );

		frameCount = in.readUnsignedShort();
		frameBoxes = new byte[ frameCount * 4 ];

		in.readFully( frameBoxes );

		indexPixels = new short[ frameCount ];
		for ( int i = 0; i < frameCount; ++i ) {
			// Only the low 16 bits of each int offset are kept.
			indexPixels[ i ] = ( short ) in.readInt();
		}
		in.close();
	}

	/**
	 * buildPalettes fills rows 0 to 3 of these 26 rows of 16 colors.
	 */
	private static short[][] palette = new short[ 26 ][ 16 ];

	/**
	 * Each call mixes rows of palettes by slot group. With p = 2, row 0 takes its head from row 11
	 * and everything else from row 0, and row 2 takes rows 6, 6, 6, 6, 12 and 15.
	 */
	public static final void buildPalettes() {

		final int p = 2;
		buildPalette( 0, p * 5 + 1, 0, 0, 0, 0, 0 );
		buildPalette( 1, p * 5 + 1, p * 2, p * 2, p * 2, p * 2, 0 );
		buildPalette( 2, p * 3, p * 3, p * 3, p * 3, p * 6, p * 1 + 13 );
		buildPalette( 3, 23, 23, 23, 23, 23, 23 );
	}

	/**
	 * Copies 16 entries in fixed groups: 0-1 head, 2-3 right sleeve, 4-5 shoes, 6-8 left sleeve,
	 * 9-12 torso, 13 from row 0, 14-15 socks; each source row needs at least 16 colors.
	 */
	public static final void buildPalette( int index, int head, int torso, int leftSleeve
			, int rightSleeve, int shoes, int socks ) {
		palette[ index ][ 0 ] = palettes[ head ][ 0 ];
		palette[ index ][ 1 ] = palettes[ head ][ 1 ];
		System.arraycopy( palettes[ rightSleeve ], 2, palette[ index ], 2, 2 );
		System.arraycopy( palettes[ shoes ], 4, palette[ index ], 4, 2 );
		System.arraycopy( palettes[ leftSleeve ], 6, palette[ index ], 6, 3 );
		System.arraycopy( palettes[ torso ], 9, palette[ index ], 9, 4 );
		palette[ index ][ 13 ] = palettes[ 0 ][ 13 ];
		System.arraycopy( palettes[ socks ], 14, palette[ index ], 14, 2 );
	}

	/**
	 * With both flags set the result is 8192 | 16384 = 24576.
	 */
	public static final int flipFlags( final boolean flipH, final boolean flipV ) {
		int flags = 0;
		if ( flipH ) {
			flags |= DIRECT_FLIP_HORIZONTAL;
		}
		if ( flipV ) {
			flags |= DIRECT_FLIP_VERTICAL;
		}
		return flags;
	}

	public static final void drawImage( final Graphics g, final Image image, final int x, final int y, final int anchor ) {
		g.drawImage( image, x, y, anchor );
	}
	/**
	 * Shared scratch buffer, so a compressed frame's width times height must fit in 1024 entries.
	 */
	private static short[/*color frame 16 bit*/] colors = new short[ 1024 ];

	public final void drawFrame( final Graphics g, final int x, final int y, final boolean left,
			final boolean up, final int frameNum, final int palIdx ) {
		if ( type == 83 || type == 82 ) {
			drawCompressed( g, x, y, left, up, frameNum, palIdx );
		} else {
			drawParts( g, x, y, left, up, frameNum );
		}
	}

	public final void drawParts( final Graphics g, final int x, final int y,
			final boolean left, final boolean up, final int frameNum ) {

		final byte[] frame = frames[ frameNum ];
		final int iW = images[ imgIndex ].getWidth(), iH = images[ imgIndex ].getHeight();

		for ( int i = 0; i < frame.length; i += 4 ) {

			// Multiplied by 4 because each region takes four bytes in the flat table.
			final int regionPtr = ( frame[ i ] & 0xFF ) << 2;
			final int mirrorFlags = frame[ i + 1 ] & 0xFF;

			int rx = regions[ regionPtr ] & 0xFF;
			int ry = regions[ regionPtr + 1 ] & 0xFF;
			int rw = regions[ regionPtr + 2 ] & 0xFF;
			int rh = regions[ regionPtr + 3 ] & 0xFF;

			// Clamps the region to the image edge; if rx is at or past the width, rw drops to zero
			// or below and the part is skipped.
			if ( rx + rw > iW ) {
				rw = iW - rx;
			}

			if ( ry + rh > iH ) {
				rh = iH - ry;
			}

			if ( rw > 0 && rh > 0 ) {

				final int flags = mirrorFlags & 0x0003;

				// Facing left inverts the part's own flip bit, so a part with bit 1 set draws
				// unflipped when left is true.
				final boolean xReverse = left ^ ( ( flags & 1 ) != 0 ), yReverse = up ^ ( ( flags & 2 ) != 0 );

				int xPos, yPos;

				if ( left ) {
					// Offsets are signed bytes (-128 to 127) and are mirrored around x when facing
					// left.
					xPos = x - frame[ i + 2 ];
				} else {
					xPos = x + frame[ i + 2 ];
				}

				if ( up ) {
					yPos = y - frame[ i + 3 ];
				} else {
					yPos = y + frame[ i + 3 ];
				}

				// A flipped region extends back from its anchor. For example, x 50, offset 10,
				// width 20 facing left gives xPos 40, then 20.
				xPos -= xReverse ? rw : 0;
				yPos -= yReverse ? rh : 0;

				int flipMask = 0;
				if ( xReverse ) {
					flipMask |= DIRECT_FLIP_HORIZONTAL;
				}
				if ( yReverse ) {
					flipMask |= DIRECT_FLIP_VERTICAL;
				}

				// clip the part to the 128x128 screen
				int cx = xPos, cy = yPos, cw = rw, ch = rh;

				if ( cy < 0 ) {
					ch += cy;
					cy = 0;
				}
				if ( cy + ch > 128 ) {
					ch = 128 - cy;
				}
				if ( cx < 0 ) {
					cw = cw + cx;
					cx = 0;
				}
				if ( cx + cw > 128 ) {
					cw = 128 - cx;
				}

				// clipRect intersects with the current clip, so the clip is reset to the full
				// screen first.
				g.setClip( 0, 0, 128, 128 );
				g.clipRect( cx, cy, cw, ch );

				if ( flipMask == 0 ) {
					// The whole image is drawn shifted by -rx, -ry, and the clip leaves only the
					// region visible.
					g.drawImage( images[ imgIndex ], xPos - rx, yPos - ry, Graphics.LEFT | Graphics.TOP );
				} else {
					final Image image = images[ imgIndex ];
					int drawX, drawY;

					if ( ( flipMask & DIRECT_FLIP_HORIZONTAL ) != 0 ) {
						// In a mirrored image the region starts at width - rx - rw. With width
						// 100, rx 10 and rw 20 it sits at 70, so drawX is xPos - 70.
						drawX = xPos - ( image.getWidth() - rx - rw );
					} else {
						drawX = xPos - rx;
					}

					if ( ( flipMask & DIRECT_FLIP_VERTICAL ) != 0 ) {
						drawY = yPos - ( image.getHeight() - ry - rh );
					} else {
						drawY = yPos - ry;
					}
					DirectUtils.getDirectGraphics( g ).drawImage( image, drawX, drawY, Graphics.LEFT | Graphics.TOP, flipMask );
				}
				// Restores the full-screen clip so later drawing is not limited to this part.
				g.setClip( 0, 0, 128, 128 );
			}
		}
	}

	/**
	 * Only horizontal flipping is applied here; up is not used.
	 */
	public final void drawCompressed( final Graphics g, final int x, final int y, final boolean left,
			final boolean up, final int frameNum, final int palIdx ) {
		int transform = 0;
		if ( left ) {
			transform |= DIRECT_FLIP_HORIZONTAL;
		}

		final int width = frameBoxes[ frameNum * 4 ] & 0xFF;
		final int height = frameBoxes[ frameNum * 4 + 1 ] & 0xFF;

		int tx = frameBoxes[ frameNum * 4 + 2 ], ty = frameBoxes[ frameNum * 4 + 3 ];
		// Facing left mirrors the box offset. For example, width 16 and tx 2 give -18.
		tx = ( left ? - width - tx : tx );
		tx += x;
		ty += y;

		int idx = 0;
		final int l = width * height;
		int idxPixel = indexPixels[ frameNum ];
		final short[] pa = palette[ palIdx ];

		// each byte holds a palette index in its low bits and a run length above them
		while ( idx < l ) {
			final int begin = pixels[ idxPixel++ ] & 0xFF;
			final int end = idx + ( begin >> indexBits );
			final short color = pa[ begin & indexMask ];

			// The test is <=, so one byte paints its run value plus one pixel. With indexBits 4,
			// byte 0x35 paints palette entry 5 four times.
			while ( idx <= end ) {
				colors[ idx++ ] = color;
			}
		}

		g.setClip( 0, 0, 128, 128 );
		DirectUtils.getDirectGraphics( g ).drawPixels( colors, true, 0, width, tx, ty, width,
				height, transform, DirectGraphics.TYPE_USHORT_4444_ARGB );
		GameCanvas.resetClip();
	}

	public final int getPointY( final int n, final int p ) {
		// Y is the second byte shifted right by 1 (0 to 127); its low bit belongs to x.
		return ( points[ n ][ ( p << 1 ) + 1 ] & 0xFF ) >> 1;
	}

	public final int getPointX( final int n, final int p ) {
		// X has 9 bits (0 to 511): bytes 0x10 and 0x05 give x 16 + 256 = 272 and y 2.
		return ( points[ n ][ p << 1 ] & 0xFF ) + ( ( points[ n ][ ( p << 1 ) + 1 ] & 1 ) << 8 );
	}

	/**
	 * Two bytes per point.
	 */
	public final int getPointCount( final int n ) {
		return points[ n ].length >> 1;
	}
}
