import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet image cut into frames, each a rectangle with an anchor, plus animations as frame lists
 * and frame points per pose. Frames are drawn at their anchor; flag 1 mirrors and flag 2 turns the
 * frame upside down. A palette other than 0 tints the sheet with Game.palettes.
 */
final class Sprite {
	private static final int[] TRANSFORMS = { 0, 2, 1, 3 };
	private Image image;
	/** x, y, width, height, anchor x, anchor y of each frame. */
	Vector frames = new Vector();
	Vector animations = new Vector();
	Vector poses = new Vector();
	int palette;
	private Hashtable tints = new Hashtable();

	Sprite(Image image) {
		this.image = image;
	}

	private int[] frame(int frame) {
		return (int[]) frames.elementAt(frame);
	}

	private int[] animation(int anim) {
		return (int[]) animations.elementAt(anim);
	}

	int frameCount(int anim) {
		return animation(anim).length;
	}

	int animationCount() {
		return animations.size();
	}

	int frameOf(int anim, int index) {
		int[] frames = animation(anim);
		return frames[index % frames.length];
	}

	int animationFrame(int anim, int index) {
		return frameOf(anim, index);
	}

	/** Each frame is a single module, numbered like the frame. */
	int frameModuleCount(int frame) {
		return 1;
	}

	int frameModule(int frame) {
		return frame;
	}

	int frameWidth(int frame) {
		return frame(frame)[2];
	}

	int frameHeight(int frame) {
		return frame(frame)[3];
	}

	int animationHeight(int anim) {
		return frameHeight(frameOf(anim, 0));
	}

	/** The x,y pairs of frame points for a pose, or null when the sheet has none. */
	int[] points(int pose) {
		return pose < poses.size() ? (int[]) poses.elementAt(pose) : null;
	}

	/** out gets the top left corner of the animation's first frame drawn at x,y, and its size. */
	void anchorPoint(int[] out, int anim, int x, int y) {
		int[] frame = frame(frameOf(anim, 0));
		out[0] = x - frame[4];
		out[1] = y - frame[5];
		out[2] = frame[2];
		out[3] = frame[3];
	}

	void setPalette(int palette) {
		this.palette = palette;
	}

	void drawFrame(Graphics g, int anim, int index, int x, int y, int flags) {
		paint(g, frameOf(anim, index), x, y, 4096, flags, true);
	}

	/** Draws the animation's frame for the current Game.animationTick. */
	void drawAnimation(Graphics g, int anim, int x, int y, int flags) {
		paint(g, frameOf(anim, Game.animationTick), x, y, 4096, flags, true);
	}

	/** Draws a frame at percent of its size with its top left corner at x,y. */
	void drawScaled(Graphics g, int frame, int x, int y, int percent) {
		paint(g, frame, x, y, percent * 4096 / 100, 0, false);
	}

	/**
	 * Draws a frame at a fixed-point scale (4096 = native size), at its anchor or by its top left
	 * corner. Frames scaled past the screen's size are not drawn.
	 */
	void paint(Graphics g, int frame, int x, int y, int scale, int flags, boolean anchored) {
		int[] f = frame(frame);
		int w = f[2];
		int h = f[3];
		int ax = anchored ? (flags & 1) != 0 ? w - f[4] : f[4] : 0;
		int ay = anchored ? (flags & 2) != 0 ? h - f[5] : f[5] : 0;
		Image sheet = tinted();
		if (scale == 4096) {
			g.drawRegion(sheet, f[0], f[1], w, h, TRANSFORMS[flags & 3], x - ax, y - ay, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int sw = w * scale >> 12;
		int sh = h * scale >> 12;
		if (sw <= 0 || sh <= 0 || sw > 640 || sh > 480) {
			return;
		}
		int[] pixels = new int[w * h];
		sheet.getRGB(pixels, 0, w, f[0], f[1], w, h);
		int[] scaled = new int[sw * sh];
		for (int j = 0; j < sh; j++) {
			int sy = j * h / sh;
			if ((flags & 2) != 0) {
				sy = h - 1 - sy;
			}
			for (int i = 0; i < sw; i++) {
				int sx = i * w / sw;
				if ((flags & 1) != 0) {
					sx = w - 1 - sx;
				}
				scaled[j * sw + i] = pixels[sy * w + sx];
			}
		}
		// The host's drawRGB does not clip, so the frame is cut to the clip and the 320x240 screen.
		int x0 = x - (ax * scale >> 12);
		int y0 = y - (ay * scale >> 12);
		int left = Math.max(Math.max(x0, g.getClipX()), -g.getTranslateX());
		int top = Math.max(Math.max(y0, g.getClipY()), -g.getTranslateY());
		int right = Math.min(Math.min(x0 + sw, g.getClipX() + g.getClipWidth()), 320 - g.getTranslateX());
		int bottom = Math.min(Math.min(y0 + sh, g.getClipY() + g.getClipHeight()), 240 - g.getTranslateY());
		if (right > left && bottom > top) {
			g.drawRGB(scaled, (top - y0) * sw + left - x0, sw, left, top, right - left, bottom - top, true);
		}
	}

	/** The sheet multiplied by the palette's colour, made once per palette. */
	private Image tinted() {
		if (palette == 0 || Game.palettes.length == 0) {
			return image;
		}
		int color = Game.palettes[palette % Game.palettes.length];
		Integer key = new Integer(color);
		Image tint = (Image) tints.get(key);
		if (tint == null) {
			int w = image.getWidth();
			int h = image.getHeight();
			int[] pixels = new int[w * h];
			image.getRGB(pixels, 0, w, 0, 0, w, h);
			for (int i = 0; i < pixels.length; i++) {
				int p = pixels[i];
				pixels[i] = p & 0xff000000 | (p >> 16 & 0xff) * (color >> 16 & 0xff) / 255 << 16
						| (p >> 8 & 0xff) * (color >> 8 & 0xff) / 255 << 8 | (p & 0xff) * (color & 0xff) / 255;
			}
			tint = Image.createRGBImage(pixels, w, h, true);
			tints.put(key, tint);
		}
		return tint;
	}
}
