// Stand-in for the Nokia UI API's DirectGraphics (no registry serves it): mirrored images
// through MIDP 2.0 drawRegion, and ARGB 4444 pixel arrays through drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics g;

	DirectGraphics( final Graphics g ) {
		this.g = g;
	}

	public void drawImage( final Image img, final int x, final int y, final int anchor, final int manipulation ) {
		int transform = Sprite.TRANS_NONE;
		final boolean h = ( manipulation & FLIP_HORIZONTAL ) != 0, v = ( manipulation & FLIP_VERTICAL ) != 0;
		if ( h && v ) {
			transform = Sprite.TRANS_ROT180;
		} else if ( h ) {
			transform = Sprite.TRANS_MIRROR;
		} else if ( v ) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		}
		g.drawRegion( img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor );
	}

	// Only format 4444 (ARGB, 4 bits each) is drawn; manipulation FLIP_HORIZONTAL mirrors the rows.
	// The host's drawRGB does not clip, so only the part inside the clip is handed on.
	public void drawPixels( final short[] pixels, final boolean transparency, final int offset, final int scanlength,
			final int x, final int y, final int width, final int height, final int manipulation, final int format ) {
		final int x0 = Math.max( x, g.getClipX() ), y0 = Math.max( y, g.getClipY() );
		final int x1 = Math.min( x + width, g.getClipX() + g.getClipWidth() ), y1 = Math.min( y + height, g.getClipY() + g.getClipHeight() );
		if ( x0 >= x1 || y0 >= y1 ) {
			return;
		}
		final int[] rgb = new int[ ( x1 - x0 ) * ( y1 - y0 ) ];
		final boolean mirror = ( manipulation & FLIP_HORIZONTAL ) != 0;
		for ( int row = y0; row < y1; row++ ) {
			for ( int col = x0; col < x1; col++ ) {
				final int p = pixels[ offset + ( row - y ) * scanlength + ( mirror ? x + width - 1 - col : col - x ) ];
				int argb = transparency ? 0 : 0xFF000000;
				for ( int n = 0; n < 4; n++ ) {
					argb |= ( ( p >> ( n * 4 ) ) & 0xF ) * 0x11 << ( n * 8 );
				}
				rgb[ ( row - y0 ) * ( x1 - x0 ) + col - x0 ] = argb;
			}
		}
		g.drawRGB( rgb, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0, transparency );
	}
}
