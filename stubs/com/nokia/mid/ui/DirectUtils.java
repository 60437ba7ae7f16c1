package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the member the game
 * calls.
 */
public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics() {
			public void setARGBColor(int argb) {
				graphics.setColor(argb & 0xffffff);
			}
		};
	}
}
