/**
 * Timing and speed constants of the karts. Times are ms counted down by the frame's dt;
 * CRASH_SPEED and SPEED_UNIT are speeds (EventCount.kmh).
 */
interface Tuning {
	int HIT_TIME = 600;
	int CRASH_TIME = 2400;
	int CRASH_RISE = 1800;
	int CRASH_FALL = 1000;
	int CRASH_GETUP = 800;
	int CRASH_SPEED = EventCount.kmh(120);
	int BUMP_LOCK_TIME = 400;
	int WALL_LOCK_TIME = 300;
	int FLASH_TIME = 400;
	int SMOKE_TIME = 600;
	int GLINT_INTERVAL = 3000;
	int TRAIL_INTERVAL = 120;
	int TRAIL_LIFE = 480;
	int SPARK_TIME = 500;
	int SPARK_FADE = 200;
	int SHAKE_DELAY = 200;
	int SPEED_UNIT = EventCount.kmh(100);
}
