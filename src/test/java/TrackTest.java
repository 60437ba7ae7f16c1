/*
 * Drives the player over the shipped track and checks what its segments do: the objects on
 * segments 2 to 18, the timed section, the slow zone, off-road ground, the fork and merge, lap and
 * place counting, and the jump gap. The helpers clear the opponents away, place the player and
 * step frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackTest {
	/**
	 * Puts the opponents out of the way and runs the player from the end of the segment before
	 * one, at a lateral and speed, until it has been a few frames on that segment.
	 */
	private static Kart pass(int segment, int lateral, int kmh) {
		Host.clearTrack();
		Kart player = Game.player;
		// Starting 1000 units into the segment before, wrapping 0 to the last, leaves under one
		// 1024-unit segment to run.
		player.setPosition(1, segment == 0 ? Game.segmentCount - 1 : segment - 1, 1000, lateral, 0);
		player.setSpeed(EventCount.kmh(kmh));
		// The 100-frame cap stops a kart that never arrives from hanging the test.
		for (int frames = 0; player.trackPos != segment && frames < 100; frames++) {
			Game.step();
		}
		Host.steps(2);
		return player;
	}

	/** Runs the player from a segment's start for two frames. */
	private static Kart at(int segment, int lateral, int kmh) {
		Host.clearTrack();
		Kart player = Game.player;
		player.setPosition(1, segment, 0, lateral, 0);
		player.setSpeed(EventCount.kmh(kmh));
		Host.steps(2);
		return player;
	}

	@Test
	public void theTrackObjectsDoWhatTheKartSaysOfThem() {
		Host.race();
		// The lateral values pick where across the road the kart runs.
		pass(2, 0, 60);
		assertTrue(Game.timingActive);
		pass(4, 0, 60);
		assertEquals(8, Game.eventType);
		at(6, 300, 60);
		assertEquals(1, Game.counters[13]);
		pass(7, 0, 60);
		assertEquals(3, Game.trackEffect);
		pass(9, 0, 60);
		assertEquals(4, Game.surfaceOverride);
		pass(10, 0, 60);
		assertEquals(1, Game.checkpoints);
		pass(11, 0, 60);
		assertEquals(1, Game.zoneValue);
		pass(12, 0, 60);
		assertTrue(Game.timingDone);
		assertFalse(Game.timingActive);
		pass(13, 0, 60);
		assertTrue(Game.zoneFlag);
		Kart player = at(14, 400, 60);
		// The kart at 400 is stunned and pushed back inside 300.
		assertTrue(player.stunned);
		assertTrue(player.lateral < 300);
		player = at(15, 420, 100);
		assertEquals(1, Game.counters[10]);
		assertTrue(player.speed < EventCount.kmh(80));
		assertEquals(0, Game.segmentObjects[15 * Game.objectsPerSegment] >>> 28);
		at(16, 350, 60);
		assertEquals(0, Game.segmentObjects[16 * Game.objectsPerSegment] >>> 28);
		pass(17, 0, 60);
		assertEquals(3, Kart.forcedPose);
		pass(18, 0, 60);
		// Segment 18 resets both the pose and the surface override to -1.
		assertEquals(-1, Kart.forcedPose);
		assertEquals(-1, Game.surfaceOverride);
	}

	@Test
	public void theTimingObjectsMeasureTheSection() {
		Host.race();
		Kart player = pass(2, 0, 100);
		for (int frames = 0; player.trackPos < 13 && frames < 400; frames++) {
			Game.step();
		}
		assertTrue(Game.timingDone);
		// Timing runs from 2 to 12, about 10 segments of 1024 units.
		assertTrue(Game.timedDistance >= 9 * 1024 && Game.timedDistance <= 11 * 1024);
	}

	@Test
	public void theSlowZoneSlowsOpponents() {
		Host.race();
		Kart opponent = Game.karts[0];
		Game.player.setPosition(1, 20, 0, 0, 0);
		Game.player.setSpeed(Game.player.topSpeed);
		opponent.setPosition(1, 47, 0, 0, 0);
		opponent.setSpeed(opponent.topSpeed);
		Host.steps(20);
		assertTrue(opponent.trackPos < 49);
		assertTrue(opponent.speed < opponent.topSpeed * 85 / 100);
	}

	@Test
	public void offRoadTheGroundSlowsTheKartByItsFigures() {
		Host.race();
		at(38, 0, 150);
		Host.steps(30);
		int roadSpeed = Game.player.speed;
		// Lateral 600 is past the road half width of 500 from track.txt, so the kart runs on the
		// ground beside it.
		at(38, 600, 150);
		Host.steps(30);
		assertTrue(Game.player.speed < roadSpeed * 80 / 100);
	}

	@Test
	public void steeringBeforeTheForkTakesThatSideAndTheMergeLeadsToTheExit() {
		Host.race();
		Kart player = pass(17, 0, 100);
		Host.press(3);
		for (int frames = 0; player.trackPos < 20 && frames < 200; frames++) {
			Game.step();
		}
		Host.release(3);
		// branchTaken[0] stays false on the long left road and turns true on the short right road.
		assertEquals(-1, Game.branchSide(player.trackPos));
		assertFalse(Game.branchTaken[0]);
		for (int frames = 0; Game.branchSide(player.trackPos) == -1 && frames < 600; frames++) {
			Game.step();
		}
		// Leaving the long road's side leads onto 36, the main road after the merge.
		assertEquals(36, player.trackPos);

		player = pass(17, 0, 100);
		Host.press(4);
		for (int frames = 0; player.trackPos < 20 && frames < 200; frames++) {
			Game.step();
		}
		Host.release(4);
		assertEquals(1, Game.branchSide(player.trackPos));
		assertTrue(Game.branchTaken[0]);
		for (int frames = 0; player.trackPos != 36 && frames < 400; frames++) {
			Game.step();
		}
		assertEquals(36, player.trackPos);
		assertEquals(4, Game.shortcutCount);
	}

	@Test
	public void crossingTheLineCountsALapAndTheOrderFollowsTheRouteThroughTheForkAndShortcut() {
		Host.race();
		Kart player = pass(59, 0, 100);
		assertEquals(1, player.lap);
		player = pass(0, 0, 100);
		assertEquals(2, player.lap);
		Kart[] karts = Game.karts;
		// In lap 1: main road before the fork, the long left road, the short right road, the
		// main road after the exit; then lap 2.
		karts[4].setPosition(1, 18, 0, 0, 0);
		karts[3].setPosition(1, 25, 0, 0, 0);
		karts[2].setPosition(1, 33, 0, 0, 0);
		karts[1].setPosition(1, 40, 0, 0, 0);
		// Lap 2 ranks above lap 1 whatever the segment.
		karts[0].setPosition(2, 2, 0, 0, 0);
		player.setPosition(2, 1, 0, 0, 0);
		// Segments left decide lap 1: 40 has 20, short-road 33 has 3 + 24 = 27, long-road 25 has 5
		// + 24 = 29, so 33 ranks ahead of 25 though its number is higher.
		Game.updatePlaces();
		assertEquals(0, karts[0].place);
		assertEquals(1, player.place);
		for (int i = 1; i < 5; i++) {
			assertEquals(i + 1, karts[i].place);
		}
	}

	@Test
	public void theLipLaunchesAJumpOverTheGap() {
		Host.race();
		// Running fast off segment 44 leaves the ground within 30 frames and lands past 46, across
		// the gap.
		Kart player = pass(44, 0, 200);
		for (int frames = 0; player.height == 0 && frames < 30; frames++) {
			Game.step();
		}
		assertTrue(player.height > 0);
		assertEquals(1, Game.jumpCount);
		for (int frames = 0; player.height != 0 && frames < 200; frames++) {
			Game.step();
		}
		assertTrue(player.trackPos > 46);
		assertEquals(0, player.height);
	}

	@Test
	public void aSlowKartDropsIntoTheGapAndIsPutBackOnTheRoadAfterIt() {
		Host.race();
		Kart player = pass(46, 0, 60);
		// A slow kart is already below road level on segment 46.
		assertTrue(player.height < 0);
		for (int frames = 0; player.height != 0 && frames < 200; frames++) {
			Game.step();
		}
		assertEquals(0, player.height);
		assertEquals(47, player.trackPos);
	}
}
