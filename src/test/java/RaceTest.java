/*
 * Covers a race from boot to finish. Boot opens the demo, and FIRE starts a race from the grid.
 * The other tests check that laps count to the finish, that the time runs out in an overlong race
 * and that the demo drives itself. The last one has game mode 6 with Catch-Up retiring an opponent
 * left behind and bringing it back ahead.
 */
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
		// The player is added last, after the setting's opponents, and starts in last place.
		assertEquals(Game.opponents + 1, Game.karts.length);
		assertEquals(Game.player, Game.karts[Game.karts.length - 1]);
		assertEquals(Game.karts.length - 1, Game.player.place);
		for (int i = 0; i < Game.karts.length; i++) {
			Kart kart = Game.karts[i];
			assertEquals(0, kart.lap);
			// Every kart starts on lap 0 within the last three segments, behind the line.
			assertTrue(kart.trackPos >= Game.segmentCount - 3);
			if (i > 0) {
				// Each kart is ahead of the next one in the array.
				assertTrue(Game.karts[i - 1].distanceTo(kart) > 0);
			}
		}
		Host.steps(100);
		assertTrue(Game.player.speed > 0);
		assertTrue(Game.player.gearIndex > 1);
	}

	@Test
	public void lapsCountToTheFinishAndTheResultStaysUntilFireStartsTheNextRace() {
		Host.race("Laps", "1");
		Kart player = Game.player;
		for (int frames = 0; !Game.over && frames < 3000; frames++) {
			Game.step();
		}
		assertTrue(Game.over);
		assertFalse(Kart.isTimeUp());
		// Starting behind the line on lap 0, the first crossing makes lap 1 and finishing the
		// single lap makes lap 2.
		assertEquals(2, player.lap);
		int place = player.place;
		int position = player.trackOffset;
		// Ten more frames must move neither the player nor its place, so the result stays frozen.
		Host.steps(10);
		assertEquals(position, player.trackOffset);
		assertEquals(place, player.place);
		Host.press(5);
		Game.step();
		Host.release(5);
		assertFalse(Game.over);
		assertFalse(Game.demoMode);
		assertEquals(0, Game.player.lap);
	}

	@Test
	public void inARaceTooLongForItsTimeTheTimeRunsOut() {
		Host.race("Laps", "99");
		// 99 laps cannot be driven in 12000 frames, so the race must end on time.
		for (int frames = 0; !Game.over && frames < 12000; frames++) {
			Game.step();
		}
		assertTrue(Game.over);
		assertTrue(Kart.isTimeUp());
		assertTrue(Game.player.lap < 99);
	}

	@Test
	public void theDemoRaceDrivesItselfWithNoKeyPressed() {
		Host.boot();
		Kart player = Game.player;
		Host.steps(600);
		assertTrue(Game.demoMode);
		assertTrue(player.lap >= 1);
		// The demo holds the centre line at exactly half its top speed and never touches a wall.
		assertEquals(0, player.lateral);
		assertEquals(player.topSpeed / 2, player.speed);
		assertEquals(0, Game.wallHits);
	}

	@Test
	public void inGameMode6OpponentsLeftBehindRetireAndComeBackAhead() {
		Host.race("Game-Mode", "6", "Catch-Up", "1");
		Kart player = Game.player;
		Kart opponent = Game.karts[0];
		Game.step();
		assertTrue(opponent.active);
		assertEquals(Game.trackInfo[11], opponent.trackPos);
		assertTrue(opponent.distanceTo(player) > 0);
		// Moves the opponent onto the player's lap and segment; at top speed the player then
		// leaves it behind.
		opponent.setPosition(player.lap, player.trackPos, 0, 0, -2048);
		player.setSpeed(player.topSpeed);
		for (int frames = 0; Game.retiredCount == 0 && frames < 50; frames++) {
			Game.step();
		}
		assertEquals(1, Game.retiredCount);
		Host.steps(2);
		assertTrue(opponent.active);
		assertTrue(opponent.distanceTo(player) > 0);
		// The respawn count must exceed the number of opponents.
		assertTrue(Game.respawnCount > Game.opponents);
	}
}
