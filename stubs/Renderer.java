/**
 * Stand-in for the game's scaled-sprite renderer: it draws a frame of a sprite in Game.sprites at
 * a fixed-point scale (4096 = native size) in the current palette, at the frame's anchor. The
 * second argument of draw, drawTumbling and height is a frame index.
 */
final class Renderer {
	private static int palette;

	static void setPalette(int palette) {
		Renderer.palette = palette;
	}

	static void resetPalette() {
		palette = 0;
	}

	/** Flag 1 mirrors the frame. */
	static void draw(int sprite, int frame, int scale, int x, int y, int flags) {
		Sprite s = Game.sprites[sprite];
		int old = s.palette;
		s.palette = palette;
		s.paint(GameBase.graphics, frame, x, y, scale, flags, true);
		s.palette = old;
	}

	/** A tumbling kart: flag 2 turns the frame upside down. */
	static void drawTumbling(int sprite, int frame, int scale, int x, int y, int flags) {
		draw(sprite, frame, scale, x, y, flags);
	}

	static int height(int sprite, int frame, int scale) {
		return Game.sprites[sprite].frameHeight(frame) * scale >> 12;
	}
}
