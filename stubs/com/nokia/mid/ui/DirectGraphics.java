package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member the
 * game calls.
 */
public interface DirectGraphics {
	/**
	 * Sets the colour of the wrapped Graphics. MIDP has no alpha, so only the RGB part is used.
	 */
	void setARGBColor(int argb);
}
