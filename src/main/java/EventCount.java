/**
 * Unit conversions into the game's own units: speeds are linear in km/h (Game.toKmh is the
 * inverse), timers count ms, and unit(n) is n pixels in fixed point.
 */
final class EventCount {
	static int kmh(int kmh) {
		return kmh << 11;
	}

	static int millis(int ms) {
		return ms;
	}

	static int unit(int n) {
		return GameBase.toFixed(n);
	}
}
