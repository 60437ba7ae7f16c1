/*
 * Checks that Host.boot's application properties set the laps, opponents, turbo and game mode, and
 * which defaults apply without them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
	@Test
	public void theMidletStartsTheGameOnItsApplicationPropertiesAndStopsIt() throws Exception {
		// Names and values alternate.
		Host.boot("Laps", "5", "Opponents", "2", "Turbo", "0", "Game-Mode", "6");
		KartMidlet midlet = (KartMidlet) Game.midlet;
		midlet.startApp();
		// The sleep lets frames run so frameCounter has moved.
		Thread.sleep(300);
		assertEquals(5, Game.totalLaps);
		// Two opponents plus the player.
		assertEquals(3, Game.karts.length);
		assertFalse(Game.turboEnabled);
		assertEquals(6, Game.gameMode);
		assertTrue(Game.demoMode);
		int frame = Game.frameCounter;
		assertTrue(frame > 0);
		midlet.pauseApp();
		assertTrue(Game.paused);
		midlet.destroyApp(true);
		Thread.sleep(200);
		// After destroyApp the counter stays the same across 200 ms, so no more frames run.
		frame = Game.frameCounter;
		Thread.sleep(200);
		assertEquals(frame, Game.frameCounter);
	}

	@Test
	public void withoutPropertiesTheDefaultsApply() {
		Host.boot();
		assertEquals(0, Game.gameMode);
		assertEquals(3, Game.totalLaps);
		assertEquals(6, Game.karts.length);
		assertTrue(Game.turboEnabled);
		assertTrue(Game.autoSlide);
		assertFalse(Game.bonusActive);
		assertEquals(50, Game.aiSkill);
	}
}
