/*
 * Checks the game's pure rules: fork and merge lookups and the route count built on them,
 * fixed-point trigonometry and arithmetic, per-frame key counters, and the data reader with the
 * shipped files. Three tests first call Host.race or Host.boot because their assertions read
 * tables and karts those calls load.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.Test;

public class RulesTest {
	@Test
	public void forkMergeShortcutAndSurfaceLookups() {
		Host.race();
		// Segment 19 is the fork; the long left road runs 20 to 29 and the short right road 30 to
		// 35, both ending at merge 0.
		assertEquals(0, Game.branchAt(19));
		assertEquals(-1, Game.branchAt(18));
		assertEquals(0, Game.mergeAt(29));
		assertEquals(0, Game.mergeAt(35));
		assertEquals(-1, Game.mergeAt(30));
		assertEquals(-1, Game.branchSide(20));
		assertEquals(1, Game.branchSide(35));
		assertEquals(0, Game.branchSide(36));
		// the route's count: the main road before the fork counts the long road, each road its
		// own length, and the lap weighs the same
		assertEquals(Game.lapLength, Kart.segmentsToFinish(0));
		// From 19: the fork segment, the 10 long-road segments and the 24 segments 36 to 59 make
		// 35; from 30 the short road leaves 6 plus the same 24.
		assertEquals(54 - 19, Kart.segmentsToFinish(19));
		assertEquals(10 + 24, Kart.segmentsToFinish(20));
		assertEquals(6 + 24, Kart.segmentsToFinish(30));
		assertEquals(24, Kart.segmentsToFinish(36));
		assertEquals(1, Kart.segmentsToFinish(59));
		// Segment 59 lies one segment, 1024 units, before segment 0 of the next lap.
		assertEquals(1024, Kart.trackDistance(1, 0, 0, 0, 59, 0));
		// side 1 is the left ground, 2 the right; param 12 is its surface type
		assertEquals(1, Game.surfaceParam(1, 40, 12));
		assertEquals(2, Game.surfaceParam(2, 40, 12));
		// The type changes by segment: 2 at 40, 3 at 39.
		assertEquals(3, Game.surfaceParam(2, 39, 12));
		assertEquals(800, Game.surfaceParam(2, 39, 7));
		// placeAhead and placeBehind stop at the first and last place
		assertNull(Kart.findByPlace(Game.karts.length));
		Kart last = Kart.findByPlace(Game.karts.length - 1);
		assertEquals(-1, last.placeBehind());
		assertEquals(-1, Kart.findByPlace(0).placeAhead());
		assertEquals(Game.karts.length - 2, last.placeAhead());
	}

	@Test
	public void fixedPointAndAngleMath() {
		// A circle is 2048 angle units, so 512 is a quarter turn; sines use 4096 for 1.
		assertEquals(4096, GameBase.sin(512));
		assertEquals(-4096, GameBase.sin(-512));
		assertEquals(4096, GameBase.cos(0));
		assertEquals(-4096, GameBase.cos(1024));
		assertEquals(GameBase.sin(100), Game.sine(100));
		assertEquals(2048, GameBase.toAngle(360));
		assertEquals(GameBase.angleRange * 2, GameBase.toAngle(360));
		// wrapAngle maps degrees into -180 up to, not including, 180.
		assertEquals(-180, GameBase.wrapAngle(180));
		assertEquals(179, GameBase.wrapAngle(-181));
		// Rounds down, not toward zero.
		assertEquals(-1, GameBase.fromFixed(-1));
		assertEquals(6144, GameBase.mulFixed(4096 * 3, 2048));
		// The product, 2^42, exceeds an int, and the result shows it does not overflow.
		assertEquals(1 << 30, GameBase.mulFixed(1 << 30, 4096));
		assertEquals(2048, GameBase.divFixed(1, 2));
		assertEquals(150, Game.toKmh(EventCount.kmh(150)));
		assertEquals(50, Game.toKmh(EventCount.kmh(150) - EventCount.kmh(100)));
		assertEquals(10, Game.lerp(10, 20, 0));
		// The 4096-based weight is unclamped: 8192 extrapolates to 30.
		assertEquals(15, Game.lerp(10, 20, 2048));
		assertEquals(30, Game.lerp(10, 20, 8192));
		// Moves toward the third value by at most the second and stops there: 160 + 64 would pass
		// 192.
		assertEquals(192, Game.approach(160, 64, 192));
		assertEquals(0, Game.approach(20, 32, 0));
		assertEquals(5, Game.clamp(9, 1, 5));
		for (int i = 0; i < 200; i++) {
			int r = GameBase.randomRange(-2, 2);
			assertTrue(r >= -2 && r < 2);
		}
		assertTrue(GameBase.chance(1));
		int[] out = new int[2];
		assertTrue(Game.intersect(new int[] { 0, 0 }, new int[] { 10, 10 }, new int[] { 0, 10 }, new int[] { 10, 0 }, out));
		// Ending the first segment at (4,4) leaves it short of the other, so segments, not whole
		// lines, are tested.
		assertArrayEquals(new int[] { 5, 5 }, out);
		assertFalse(Game.intersect(new int[] { 0, 0 }, new int[] { 4, 4 }, new int[] { 0, 10 }, new int[] { 10, 0 }, out));
	}

	@Test
	public void keyStatesCountFramesHeldAndAFreshPressIsTheFirst() {
		Host.boot();
		Host.press(3);
		GameBase.updateKeys();
		// The count starts at 1, the only frame isKeyPressed reports.
		assertEquals(1, GameBase.keyStates[3]);
		assertTrue(GameBase.isKeyPressed(3));
		GameBase.updateKeys();
		assertEquals(2, GameBase.keyStates[3]);
		assertFalse(GameBase.isKeyPressed(3));
		Host.release(3);
		GameBase.updateKeys();
		assertEquals(0, GameBase.keyStates[3]);
		// pressed and released between two frames still counts one frame
		Host.press(4);
		Host.release(4);
		GameBase.updateKeys();
		assertEquals(1, GameBase.keyStates[4]);
		GameBase.updateKeys();
		assertEquals(0, GameBase.keyStates[4]);
		assertEquals(11, Host.game.keyIndex(Game.KEY_STAR));
		assertEquals(15, Host.game.keyIndex(Game.KEY_POUND));
		assertEquals(2, Host.game.keyIndex(Host.game.getKeyCode(Game.DOWN)));
	}

	@Test
	public void theDataReaderReadsRowsAndTheShippedFilesHoldWhatTheKartsNeed() throws Exception {
		Host.boot();
		Hashtable table = Game.read("/track.txt");
		assertEquals(Game.segmentCount, Game.rows(table, "segment").length);
		assertArrayEquals(new int[] { -1100, 100, 9, -1 }, Game.rows(table, "shape")[7]);
		assertEquals(500, Game.number(table, "roadHalfWidth"));
		try {
			Game.rows(table, "nothing");
			fail();
		} catch (RuntimeException expected) {
		}
		try {
			Game.tokens("/missing.txt");
			fail();
		} catch (java.io.IOException expected) {
		}
		// The shipped data must fit what the karts index: five gap entries past the last segment,
		// object shapes in groups of four values by the low 16 bits, and at least three colours
		// per surface type.
		assertEquals(Game.segmentCount + 5, Game.gapSegments.length);
		assertEquals(0, Game.segmentCurves[Game.segmentCount - 1]);
		for (int i = 0; i < Game.segmentObjects.length; i++) {
			if (Game.segmentObjects[i] != 0) {
				assertTrue(Game.objectShapes[Game.segmentObjects[i] & 0xffff].length % 4 == 0);
			}
		}
		for (int s = 0; s < Game.segmentCount; s++) {
			assertTrue(Game.surfaceColors[Game.segmentSurfaces[2 * s + 1]].length >= 3);
			assertTrue(Game.surfaceColors[Game.surfaceParam(1, s, 12)].length >= 3);
			assertTrue(Game.surfaceColors[Game.surfaceParam(2, s, 12)].length >= 3);
		}
		assertEquals(7, Kart.bodySheet.points(6).length / 2 - 8);
		assertNull(Kart.wheelSheet.points(0));
		assertEquals(2, Kart.driverSheet.frameCount(6));
		assertEquals(14, Game.sprites[219].animationCount());
		assertTrue(Game.iconSprites.frames.size() > 41);
		assertTrue(Game.smokeImages.length > 1);
	}
}
