/**
 * Gives the start of a slide its feedback off the frame thread.
 */
final class Worker extends Thread {
	public void run() {
		GameBase.vibrate();
	}
}
