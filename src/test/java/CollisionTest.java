/*
 * Checks what contact does in a race: kart against kart side by side, the player held against a
 * wall, a fast player meeting a solid object, and an opponent running into the player's tail. Each
 * test boots a new race through Host, places karts with setPosition, steps frames with Game.step
 * and then reads Game's counters and the karts' fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CollisionTest {
	@Test
	public void anOpponentBumpingThePlayerSideOnKnocksItAndIsPushedClear() {
		Host.race();
		Host.clearTrack();
		Kart opponent = Game.karts[0];
		Kart player = Game.player;
		player.setPosition(1, 1, 500, 0, 0);
		// Same lap, segment and offset as the player but 150 to the left, so the two overlap side
		// on.
		opponent.setPosition(1, 1, 500, -150, 0);
		Game.step();
		assertTrue(Game.hitCount > 0);
		assertTrue(player.stunned);
		assertTrue(player.steer != 0);
		// The opponent ends at least 30 further out than where it started.
		assertTrue(opponent.lateral <= -180);
	}

	/** Holds right against the wall in real time: hits drain stun points only a second apart. */
	private static Kart intoTheWall(String mode) throws Exception {
		Host.race("Game-Mode", mode);
		Host.clearTrack();
		Kart player = Game.player;
		player.setPosition(1, 54, 0, 380, 0);
		Host.press(4);
		// Stops at the first crash or after 250 frames; the sleep lets real time pass between
		// hits.
		for (int frames = 0; Game.crashCount == 0 && frames < 250; frames++) {
			Game.step();
			Thread.sleep(Game.frameTime);
		}
		Host.release(4);
		assertTrue(Game.wallHits >= 5);
		return player;
	}

	@Test
	public void inGameMode6WallHitsNeverCrashThePlayer() throws Exception {
		intoTheWall("6");
		assertEquals(0, Game.crashCount);
	}

	@Test
	public void wallHitsKnockThePlayerAndRepeatedHitsCrashItUntilItIsPutBackOnTheRoad() throws Exception {
		Kart player = intoTheWall("7");
		assertEquals(1, Game.crashCount);
		// Mode 7 crashes the player once, then the loop waits up to 500 frames for it to recover.
		assertTrue(player.crashed);
		for (int frames = 0; player.crashed && frames < 500; frames++) {
			Game.step();
		}
		assertFalse(player.crashed);
		// Recovery leaves the player within 100 of the road's centre line.
		assertTrue(GameBase.abs(player.lateral) < 100);
	}

	@Test
	public void aSolidObjectCrashesAFastPlayer() {
		Host.race();
		Host.clearTrack();
		Kart player = Game.player;
		player.setPosition(1, 7, 900, 400, 0);
		player.setSpeed(EventCount.kmh(160));
		Host.steps(3);
		assertTrue(player.crashed);
		assertEquals(1, Game.crashCount);
	}

	@Test
	public void anOpponentRunningIntoThePlayersTailInACurveIsPutBehindIt() {
		Host.race();
		Host.clearTrack();
		Kart opponent = Game.karts[0];
		Kart player = Game.player;
		// The opponent starts 350 behind in the same lane and at a far higher speed, so it reaches
		// the player within one frame.
		player.setPosition(1, 5, 500, 0, 0);
		player.setSpeed(EventCount.kmh(80));
		opponent.setPosition(1, 5, 150, 0, 0);
		opponent.setSpeed(EventCount.kmh(200));
		Game.step();
		// Confirms the segment is curved, so the test covers the curve case.
		assertTrue(Game.segmentCurves[opponent.trackPos] != 0);
		assertTrue(opponent.distanceTo(player) <= -opponent.halfWidths[11]);
	}
}
