import java.util.ArrayList;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Boots MicroEmulator's device headless, as its Headless start does, and drives the game. */
final class Host {
	static Game game;

	/** Boots with application properties given as name, value pairs; the game opens as the MIDlet opens it. */
	static Game boot(final String... settings) {
		EmulatorContext context = new EmulatorContext() {
			DisplayComponent display = new NoUiDisplayComponent();
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public java.io.InputStream getResourceAsStream(String name) {
				return Host.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		new Common(context) {
			{
				for (int i = 0; i < settings.length; i += 2) {
					jad.getMainAttributes().putValue(settings[i], settings[i + 1]);
				}
			}
		}.initParams(new ArrayList(), new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
		Game.midlet = new KartMidlet();
		return game = new Game();
	}

	/** Boots and starts a race from the demo with FIRE. */
	static Game race(String... settings) {
		boot(settings);
		press(5);
		Game.step();
		release(5);
		return game;
	}

	static void press(int key) {
		game.keyPressed(keyCode(key));
	}

	static void release(int key) {
		game.keyReleased(keyCode(key));
	}

	private static int keyCode(int key) {
		switch (key) {
		case 11:
			return Game.KEY_STAR;
		case 15:
			return Game.KEY_POUND;
		default:
			return game.getKeyCode(new int[] { 0, Game.UP, Game.DOWN, Game.LEFT, Game.RIGHT, Game.FIRE }[key]);
		}
	}

	/** Puts every opponent on the far side of the track, a lap behind. */
	static void clearTrack() {
		for (int i = 0; i < Game.karts.length - 1; i++) {
			Game.karts[i].setPosition(0, 30, 0, 0, 0);
		}
	}

	static void steps(int frames) {
		for (int i = 0; i < frames; i++) {
			Game.step();
		}
	}

	/** Draws a frame into an image and returns its pixels. */
	static int[] frame() {
		Image image = Image.createImage(320, 240);
		game.paint(image.getGraphics());
		int[] pixels = new int[320 * 240];
		image.getRGB(pixels, 0, 320, 0, 0, 320, 240);
		return pixels;
	}
}
