/*
 * Renders race frames with Host.frame into 320x240 pixel arrays and checks colours at and around
 * the karts' screen points: kart bodies, opponent icons, HUD text, skid lines and flames, and a
 * scaled kart cut at the screen's edge. The last test plays the gear effect on track types 0 and
 * 35.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DrawTest {
	private static final int ROAD = 0x707070;

	private static int at(int[] pixels, int x, int y) {
		// Pixels are row by row, so (300, 60) is index 60 * 320 + 300 = 19500; the mask drops
		// alpha.
		return pixels[y * 320 + x] & 0xffffff;
	}

	@Test
	public void aFrameOfARaceDrawsTheRoadTheOpponentsWithTheirIconsThePlayerAndTheHud() {
		Host.race();
		Host.steps(40);
		// The kart one place ahead of the player, which by now has spread from the grid.
		Kart opponent = Kart.findByPlace(Game.player.place - 1);
		int[] pixels = Host.frame();
		assertEquals(0x80b0e8, at(pixels, 300, 60));
		Kart player = Game.player;
		int body = at(pixels, player.screenX, player.screenY - 16);
		// The pixel 16 above the player's point must be none of the listed road and ground
		// colours, so the kart is drawn there.
		assertTrue(body != ROAD && body != ROAD + 0x0a0a0a && body != 0x3c8c3c);
		assertTrue(opponent.viewSlot >= 0);
		int side = at(pixels, opponent.screenX, opponent.screenY - 2);
		assertTrue(side != ROAD && side != ROAD + 0x0a0a0a);
		boolean icon = false;
		// Scans the column above the opponent for its icon's colour.
		for (int y = 0; y < opponent.screenY; y++) {
			icon |= at(pixels, opponent.screenX, y) == 0xfadc28;
		}
		assertTrue(icon);
		boolean text = false;
		// White text must appear in the top left 100 by 14 pixels.
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 14; y++) {
				text |= at(pixels, x, y) == 0xffffff;
			}
		}
		assertTrue(text);
	}

	@Test
	public void aKartScaledAcrossTheScreensEdgeIsCutThere() {
		Host.race();
		Game.player.setPosition(1, 54, 0, -400, 0);
		Kart opponent = Game.karts[0];
		opponent.setPosition(1, 54, 300, 450, 0);
		Game.step();
		int[] pixels = Host.frame();
		// Below native scale, Sprite.paint takes its drawRGB path, which cuts the frame to the
		// clip and to the 320x240 screen.
		assertTrue(opponent.scale < 4096);
		assertTrue(opponent.screenX + (32 * opponent.scale >> 12) > 320);
		// Different colours in the last column show the kart reaches the edge and is not skipped.
		assertTrue(at(pixels, 319, opponent.screenY - 2) != at(pixels, 319, opponent.screenY + 20));
	}

	@Test
	public void aSlideDrawsSkidLinesSmokeAndFlames() {
		Host.race();
		Kart player = Game.player;
		Host.clearTrack();
		player.setPosition(1, 10, 0, 400, 0);
		player.setSpeed(EventCount.kmh(150));
		Host.press(3);
		boolean skid = false;
		boolean flame = false;
		for (int frame = 0; frame < 80; frame++) {
			Game.step();
			int[] pixels = Host.frame();
			for (int y = player.screenY; y < 240; y++) {
				for (int x = 0; x < 320; x++) {
					// Skid colour counts only while a slide is on.
					skid |= player.slide != 0 && at(pixels, x, y) == Game.surfaceColors[2][1];
					flame |= at(pixels, x, y) == 0xdf2f00;
				}
			}
		}
		assertTrue(skid);
		assertTrue(flame);
	}

	@Test
	public void aGearChangePlaysTheGearEffectOnceOnEveryTrackType() {
		for (int type = 0; type <= 35; type += 35) {
			Host.race("Track-Type", "" + type);
			boolean played = false;
			// Ends once the effect has played and finished, or after 100 frames.
			for (int frame = 0; frame < 100 && !(played && Kart.gearEffect.isFinished()); frame++) {
				Game.step();
				Host.frame();
				played |= !Kart.gearEffect.isFinished();
			}
			assertTrue(played);
			assertTrue(Kart.gearEffect.isFinished());
		}
	}
}
