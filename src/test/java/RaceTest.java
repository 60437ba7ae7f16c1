import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
	@Test
	public void fireStartsARaceFromTheGridWithTheSettingsOpponents() {
		Host.boot();
		assertTrue(Game.demoMode);
		Host.press(5);
		Game.step();
		Host.release(5);
		assertFalse(Game.demoMode);
		assertEquals(Game.opponents + 1, Game.karts.length);
		assertEquals(Game.player, Game.karts[Game.karts.length - 1]);
		assertEquals(Game.karts.length - 1, Game.player.place);
		for (int i = 0; i < Game.karts.length; i++) {
			Kart kart = Game.karts[i];
			assertEquals(0, kart.lap);
			assertTrue(kart.trackPos >= Game.segmentCount - 3);
			if (i > 0) {
				assertTrue(Game.karts[i - 1].distanceTo(kart) > 0);
			}
		}
		Host.steps(100);
		assertTrue(Game.player.speed > 0);
		assertTrue(Game.player.gearIndex > 1);
	}
}
