// Stand-in for the Nokia UI API's DirectUtils (no registry serves it): hands out a
// DirectGraphics that draws through a MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

	public static DirectGraphics getDirectGraphics( final Graphics g ) {
		return new DirectGraphics( g );
	}
}
