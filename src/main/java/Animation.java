/**
 * A sprite animation played at a position, such as the karts' gear effect. Its time moves once a
 * frame: by advance(), or by Game.frameTime when it is drawn in a frame that did not advance it.
 */
final class Animation {
	private static final int FRAME_TIME = 80;
	private Sprite sprite;
	private int anim;
	private int times;
	private int time;
	private int x;
	private int y;
	private boolean playing;
	private int advancedFrame = -1;

	void reset() {
		playing = false;
		time = 0;
	}

	void setSprite(Sprite sprite) {
		this.sprite = sprite;
	}

	/** Plays an animation of the sprite the given number of times. */
	void play(int anim, int times) {
		this.anim = anim;
		this.times = times;
		time = 0;
		playing = true;
	}

	boolean isFinished() {
		return !playing;
	}

	void advance(int ms) {
		advancedFrame = Game.frameCounter;
		time += ms;
		if (time >= sprite.frameCount(anim) * FRAME_TIME * times) {
			playing = false;
		}
	}

	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	void draw() {
		if (advancedFrame != Game.frameCounter) {
			advance(Game.frameTime);
		}
		if (playing) {
			sprite.drawFrame(GameBase.graphics, anim, time / FRAME_TIME, x, y, 0);
		}
	}
}
