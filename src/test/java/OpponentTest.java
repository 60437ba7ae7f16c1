import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OpponentTest {
	/** Clears the track of opponents and puts the player at a segment's start at a speed. */
	private static void placePlayer(int playerSegment, int playerKmh) {
		Host.clearTrack();
		Game.player.setPosition(1, playerSegment, 0, 0, 0);
		Game.player.setSpeed(EventCount.kmh(playerKmh));
	}

	/** Steps the race while the player holds the given speed. */
	private static void hold(int frames, int playerKmh) {
		for (int i = 0; i < frames; i++) {
			Game.player.setSpeed(EventCount.kmh(playerKmh));
			Game.step();
		}
	}

	@Test
	public void opponentsKeepTheirBehavioursPace() {
		Host.race();
		placePlayer(54, 150);
		Kart chaser = Game.karts[1];
		Kart blocker = Game.karts[2];
		assertEquals(3, chaser.aiBehaviour);
		assertEquals(4, blocker.aiBehaviour);
		chaser.setPosition(1, 57, 0, -300, 0);
		blocker.setPosition(1, 57, 0, 300, 0);
		blocker.setSpeed(blocker.topSpeed);
		Game.step();
		// the chaser's speed jumps to its target, a little above the player's pace
		assertTrue(chaser.speed >= Kart.minChaseSpeed);
		assertTrue(chaser.speed <= Game.player.speed * 115 / 100);
		hold(100, 120);
		// the blocker eases from top speed to about the player's pace
		assertTrue(blocker.speed <= EventCount.kmh(125));
		assertTrue(blocker.speed >= Kart.minBlockSpeed);
	}

	@Test
	public void anOpponentDodgesAKartAheadInItsLane() {
		Host.race();
		placePlayer(40, 60);
		Kart follower = Game.karts[0];
		Kart ahead = Game.karts[3];
		follower.setPosition(1, 54, 0, 0, 0);
		follower.setSpeed(EventCount.kmh(150));
		ahead.setPosition(1, 55, 0, 0, 0);
		Game.frameCounter = 300;
		Host.steps(5);
		assertTrue(follower.lateral != 0);
	}

	@Test
	public void anOpponentJustAheadOfThePlayerIsSlowedByTheDraft() {
		int[] speeds = new int[2];
		for (int run = 0; run < 2; run++) {
			Host.race();
			placePlayer(run == 0 ? 54 : 45, 150);
			Game.player.trackOffset = 500;
			Kart blocker = Game.karts[2];
			blocker.setPosition(1, 55, 0, 0, 0);
			blocker.setSpeed(EventCount.kmh(150));
			Game.step();
			speeds[run] = blocker.speed;
		}
		assertTrue(speeds[0] < speeds[1]);
	}

	@Test
	public void aLeadingPacerKeepsToThePlayersPace() {
		Host.race();
		placePlayer(53, 150);
		Kart pacer = Game.karts[3];
		assertEquals(1, pacer.aiBehaviour);
		pacer.setPosition(1, 55, 0, 300, 0);
		pacer.setSpeed(EventCount.kmh(150));
		hold(50, 150);
		assertEquals(0, pacer.place);
		assertTrue(pacer.speed <= EventCount.kmh(150));
	}

	@Test
	public void aShadowEasesOffOverTenToTwentySegmentsAhead() {
		int[] speeds = new int[2];
		for (int run = 0; run < 2; run++) {
			Host.race();
			placePlayer(45, 150);
			Kart shadow = Game.karts[4];
			assertEquals(5, shadow.aiBehaviour);
			shadow.setPosition(1, run == 0 ? 56 : 59, 0, 0, 0);
			shadow.setSpeed(EventCount.kmh(150));
			hold(10, 150);
			speeds[run] = shadow.speed;
		}
		// 11 segments ahead it keeps most of the pace, 14 ahead it has slowed more
		assertTrue(speeds[0] > EventCount.kmh(120));
		assertTrue(speeds[1] < speeds[0]);
	}
}
