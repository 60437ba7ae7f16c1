import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DrawTest {
	private static final int ROAD = 0x707070;

	private static int at(int[] pixels, int x, int y) {
		return pixels[y * 320 + x] & 0xffffff;
	}

	@Test
	public void aFrameOfARaceDrawsTheRoadTheOpponentsWithTheirIconsThePlayerAndTheHud() {
		Host.race();
		Host.steps(40);
		Kart opponent = Kart.findByPlace(Game.player.place - 1);
		int[] pixels = Host.frame();
		assertEquals(0x80b0e8, at(pixels, 300, 60));
		Kart player = Game.player;
		int body = at(pixels, player.screenX, player.screenY - 16);
		assertTrue(body != ROAD && body != ROAD + 0x0a0a0a && body != 0x3c8c3c);
		assertTrue(opponent.viewSlot >= 0);
		int side = at(pixels, opponent.screenX, opponent.screenY - 2);
		assertTrue(side != ROAD && side != ROAD + 0x0a0a0a);
		boolean icon = false;
		for (int y = 0; y < opponent.screenY; y++) {
			icon |= at(pixels, opponent.screenX, y) == 0xfadc28;
		}
		assertTrue(icon);
		boolean text = false;
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 14; y++) {
				text |= at(pixels, x, y) == 0xffffff;
			}
		}
		assertTrue(text);
	}
}
