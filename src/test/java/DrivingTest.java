/*
 * Drives the player with keys, using GameBase's indices 2 down, 3 left, 4 right and 11 the star
 * key. It checks gears, steering and braking, a slide that charges the turbo, and the turbo key
 * firing a full gauge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DrivingTest {
	@Test
	public void thePlayerAcceleratesThroughTheGearsSteersAndBrakes() {
		Host.race();
		Kart player = Game.player;
		int gear = player.gearIndex;
		int speed = player.speed;
		Host.steps(150);
		// With no key held, the player climbs at least two gears in 150 frames.
		assertTrue(player.gearIndex > gear + 1);
		assertTrue(player.speed > speed);
		int lateral = player.lateral;
		Host.press(3);
		Host.steps(10);
		Host.release(3);
		assertTrue(player.steer < 0);
		assertTrue(player.lateral < lateral);
		Host.press(4);
		Host.steps(20);
		Host.release(4);
		assertTrue(player.steer > 0);
		// Down stays held, and 100 frames of it bring the speed to exactly 0.
		Host.press(2);
		Host.steps(100);
		assertEquals(0, player.speed);
	}

	@Test
	public void holdingIntoALongCurveStartsASlideThatChargesTheTurbo() {
		Host.race();
		Kart player = Game.player;
		player.setPosition(1, 10, 0, 400, 0);
		player.setSpeed(EventCount.kmh(150));
		Host.press(3);
		int turbo = Kart.turboAmount;
		for (int frames = 0; player.slide == 0 && frames < 150; frames++) {
			Game.step();
		}
		// A slide while holding left is -1.
		assertEquals(-1, player.slide);
		Host.steps(3);
		// Three frames must add more than 3 * frameTime each to the gauge.
		assertTrue(Kart.turboAmount > turbo + 3 * 3 * Game.frameTime);
	}

	@Test
	public void theTurboKeyFiresAFullGaugePastTopSpeed() {
		Host.race();
		Kart player = Game.player;
		player.setPosition(1, 54, 0, 0, 0);
		player.setSpeed(player.topSpeed);
		Kart.turboAmount = Kart.maxTurbo;
		Host.press(11);
		Game.step();
		Host.release(11);
		// One press spends over two thirds of a full gauge.
		assertTrue(Kart.turboAmount < Kart.maxTurbo / 3);
		assertTrue(Kart.turboTime > 0);
		assertEquals(5, player.state);
		// the jump to gear 5 starts a 2000 ms shift lock
		Host.steps(80);
		assertTrue(player.speed > player.topSpeed);
	}
}
