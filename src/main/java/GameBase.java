import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine base: the Canvas with the frame thread and the key states, fixed-point (4096 = 1.0)
 * and angle (2048 a turn) math, random numbers, and the drawing helpers on the current Graphics.
 */
abstract class GameBase extends Canvas implements Runnable {
	/** The Graphics being drawn on. */
	static Graphics graphics;
	/** Frames each key has been held: 0 up, 1 on the first frame. */
	static byte[] keyStates = new byte[16];
	/** Half a turn. */
	static int angleRange = 1024;
	static Display display;
	private static boolean[] held = new boolean[16];
	private static boolean[] struck = new boolean[16];
	private static Random random = new Random();
	private static int[] sines = new int[2048];
	private Thread thread;

	static {
		for (int i = 0; i < 2048; i++) {
			sines[i] = (int) Math.floor(Math.sin(i * Math.PI / 1024) * 4096 + 0.5);
		}
	}

	/** One frame of the game's logic. */
	abstract void tick();

	/** Draws the frame on graphics. */
	abstract void render();

	final void start() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	final void stop() {
		thread = null;
	}

	public final void run() {
		while (thread == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			tick();
			repaint();
			serviceRepaints();
			long wait = Game.frameTime - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected final void paint(Graphics g) {
		graphics = g;
		render();
	}

	/**
	 * Key indices: 1 up, 2 down, 3 left, 4 right, 5 fire, 11 the star key and 15 the pound key.
	 */
	final int keyIndex(int keyCode) {
		if (keyCode == KEY_STAR) {
			return 11;
		}
		if (keyCode == KEY_POUND) {
			return 15;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 3;
		case RIGHT:
			return 4;
		case FIRE:
			return 5;
		default:
			return 0;
		}
	}

	protected final void keyPressed(int keyCode) {
		int key = keyIndex(keyCode);
		held[key] = true;
		struck[key] = true;
	}

	protected final void keyReleased(int keyCode) {
		held[keyIndex(keyCode)] = false;
	}

	/**
	 * Counts each key's frames held. A press since the last frame starts again at 1, even when the
	 * key was released in between.
	 */
	static void updateKeys() {
		for (int i = 1; i < keyStates.length; i++) {
			keyStates[i] = struck[i] ? 1 : held[i] ? (byte) min(keyStates[i] + 1, 127) : 0;
			struck[i] = false;
		}
	}

	static boolean isKeyPressed(int key) {
		return keyStates[key] == 1;
	}

	static int abs(int a) {
		return a < 0 ? -a : a;
	}

	static int min(int a, int b) {
		return a < b ? a : b;
	}

	static int max(int a, int b) {
		return a > b ? a : b;
	}

	/** True one time in n. */
	static boolean chance(int n) {
		return random.nextInt(n) == 0;
	}

	/** A number in [lo, hi). */
	static int randomRange(int lo, int hi) {
		return lo + random.nextInt(hi - lo);
	}

	static int randomInt() {
		return random.nextInt();
	}

	static int toFixed(int a) {
		return a << 12;
	}

	static int fromFixed(int a) {
		return a >> 12;
	}

	static int mulFixed(int a, int b) {
		return (int) ((long) a * b >> 12);
	}

	static int divFixed(int a, int b) {
		return (int) (((long) a << 12) / b);
	}

	static int sin(int angle) {
		return sines[angle & 2047];
	}

	static int cos(int angle) {
		return sines[angle + 512 & 2047];
	}

	static int toAngle(int degrees) {
		return degrees * 2048 / 360;
	}

	/** Wraps degrees into -180..179. */
	static int wrapAngle(int degrees) {
		return ((degrees + 180) % 360 + 360) % 360 - 180;
	}

	static void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	static void setColor(int rgb) {
		graphics.setColor(rgb);
	}

	static void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	static void drawImage(Image image, int x, int y) {
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void vibrate() {
		if (display != null) {
			display.vibrate(100);
		}
	}

	static void collectGarbage() {
		System.gc();
	}
}
