import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: shows the game full screen and runs its frame thread. The settings are
 * this MIDlet's application properties.
 */
public class KartMidlet extends MIDlet {
	private Game game;

	protected void startApp() {
		if (game == null) {
			Game.midlet = this;
			GameBase.display = Display.getDisplay(this);
			game = new Game();
			game.setFullScreenMode(true);
		}
		Game.paused = false;
		GameBase.display.setCurrent(game);
		game.start();
	}

	protected void pauseApp() {
		Game.paused = true;
	}

	protected void destroyApp(boolean unconditional) {
		if (game != null) {
			game.stop();
		}
	}
}
