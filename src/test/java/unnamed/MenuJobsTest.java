/*
 * Walks the menu flow from start-up to exit using key presses. Each test either starts the midlet
 * with Game.start or jumps to the main menu. It then waits on screen names such as "cupnull" and
 * "cupmm", or on mode strings such as "sp", "hl" and "st". Checks read private fields through
 * Game.field, GameCanvas statics and settings saved in RecordCache store 0. The shared game is
 * stopped once after the class.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.DOWN;
import static unnamed.Game.FIRE;
import static unnamed.Game.LEFT_SOFT;
import static unnamed.Game.RIGHT;
import static unnamed.Game.RIGHT_SOFT;
import static unnamed.Game.UP;
import static unnamed.Game.field;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Start, sound question, splash and main menu, high scores, medals, settings,
 * help, about, exit.
 */
public class MenuJobsTest {

	@AfterClass
	public static void stop() {
		Game.stop();
	}

	@Test
	public void startPlaysTheIntroThenAsksForSound() throws Exception {
		Game game = Game.start(false);
		game.waitFor("the first screen", () -> game.screen() != null);
		// The intro is recognised by the canvas holding a non-null pieceRects while the loop runs.
		assertTrue("the intro plays first", GameCanvas.running && field(game.canvas, "pieceRects") != null);
		assertTrue(game.screen().status < 101);
		game.waitScreen("cupnull");
		// The sound question shows mode "snf". The test also checks that its title constant equals
		// "SRB".
		assertEquals("snf", game.mode());
		assertEquals(GameCanvas.srbText, game.screen().title);
		assertEquals(GameCanvas.sofText, game.screen().subtitle);
		assertEquals("SRB", game.screen().title);
	}

	@Test
	public void soundAnswerIsSavedAndTheSplashFollows() throws Exception {
		Game game = Game.start(false);
		game.waitScreen("cupnull");
		// LEFT_SOFT answers yes, which turns sound effects on and stores 1 under soundKey.
		game.press(LEFT_SOFT);
		game.waitMode("sp");
		assertTrue(game.canvas.sfxEnabled);
		assertEquals(1, RecordCache.getInstance((byte) 0).getInt(GameCanvas.soundKey));
	}

	@Test
	public void splashLeadsToMainMenuWhoseRowsSlideInAndWrap() throws Exception {
		Game game = Game.start(false);
		game.waitScreen("cupnull");
		game.press(RIGHT_SOFT);
		game.waitMode("sp");
		// Raw key code 35 is the press that takes the splash on to the main menu.
		game.press(35);
		game.waitScreen("cupmm");
		// pieceX is the live array of row offsets, so the lambdas see it change. Row 3 is between
		// 0 and 110 while sliding in. At rest, row 0 sits at 130, row 3 at 110, and more than 60
		// ticks have passed.
		int[] widths = (int[]) field(game.screen(), "pieceX");
		game.waitFor("rows moving in", () -> widths[3] > 0 && widths[3] < 110);
		game.waitFor("rows in place", () -> widths[0] == 130 && widths[3] == 110
				&& ((Integer) field(game.screen(), "tickCount")).intValue() > 60);
		game.press(UP);
		// The selection wraps both ways: UP from row 0 lands on row 6, and DOWN from row 6 returns
		// to 0.
		assertEquals("up from the first row wraps to the last", 6, field(game.screen(), "selected"));
		game.press(DOWN);
		assertEquals(0, field(game.screen(), "selected"));
		game.openRow(2, "hl");
	}

	@Test
	public void highScoresShowFiveNamesAndScores() throws Exception {
		Game game = Game.toMainMenu();
		game.openRow(2, "hl");
		game.press(DOWN);
		game.press(FIRE);
		game.waitMode("hs");
		// Each row is a name and score pair. There are five rows, running from H00 with 1000 down
		// to a fifth score of 200.
		String[][] rows = (String[][]) field(game.canvas.messagePanel, "rows");
		assertEquals(5, rows.length);
		assertArrayEquals(new String[] { "H00", "1000" }, rows[0]);
		assertEquals("200", rows[4][1]);
		game.press(RIGHT_SOFT);
		game.waitMode("hl");
	}

	@Test
	public void medalPageLightsEarnedMedalsAndMovesItsHint() throws Exception {
		Game game = Game.toMainMenu();
		// pageScores[9] is set to 2 before the page opens. The medal panel then marks item 2 with
		// kind 2 and gives it the hint "P2".
		GameCanvas.pageScores[7 + 2] = 2;
		game.openRow(2, "hl");
		for (int i = 0; i < 3; i++) {
			game.press(DOWN);
		}
		game.press(FIRE);
		game.waitMode("mdl");
		ListView panel = game.canvas.messagePanel;
		String[] hints = (String[]) field(panel, "hints");
		assertEquals("P2", hints[2]);
		assertEquals("P10", hints[1]);
		assertEquals(2, ((int[]) field(panel, "itemKinds"))[2]);
		// RIGHT moves the medal selection from 0 to 1.
		game.press(RIGHT);
		assertEquals(1, field(panel, "selectedIndex"));
		game.press(RIGHT_SOFT);
		game.waitMode("hl");
	}

	@Test
	public void settingsToggleAndResetProgress() throws Exception {
		Game game = Game.toMainMenu();
		game.openRow(3, "st");
		RecordCache store = RecordCache.getInstance((byte) 0);
		boolean sound = game.canvas.sfxEnabled;
		// FIRE on row 0 flips sound. The store records 1 for on and 0 for off, and the row label
		// switches to "OSF" or "OSN".
		game.press(FIRE);
		assertEquals(!sound, game.canvas.sfxEnabled);
		assertEquals(sound ? 0 : 1, store.getInt(GameCanvas.soundKey));
		assertEquals(sound ? "OSF" : "OSN", ((String[]) field(game.screen(), "optionLabels"))[0]);
		boolean vibration = game.canvas.vibrationEnabled;
		game.press(DOWN);
		game.press(FIRE);
		assertEquals(!vibration, game.canvas.vibrationEnabled);
		assertEquals(vibration ? 0 : 1, store.getInt(GameCanvas.vibrationKey));
		// Page 8's score and 300 coins are set so the reset has something to clear. Row 3 opens
		// the "ray" question, LEFT_SOFT confirms it, and all three saved values go to 0.
		GameCanvas.pageScores[8] = 2;
		game.canvas.saveCoins(300, true);
		game.press(DOWN);
		game.press(DOWN);
		game.press(FIRE);
		game.waitMode("ray");
		game.press(LEFT_SOFT);
		game.waitMode("st");
		assertEquals(0, GameCanvas.pageScores[8]);
		assertEquals(0, store.getInt(GameCanvas.pageKey + 8));
		assertEquals(0, store.getInt(GameCanvas.coinKey));
	}

	@Test
	public void helpPagesOpenAndGoBack() throws Exception {
		Game game = Game.toMainMenu();
		game.openRow(4, "hp");
		game.press(DOWN);
		game.press(FIRE);
		game.waitMode("htp");
		assertArrayEquals(new String[] { "HTPC" }, (String[]) field(game.canvas.messagePanel, "textLines"));
		game.press(RIGHT_SOFT);
		game.waitMode("hp");
	}

	@Test
	public void aboutShowsTheMidletVersion() throws Exception {
		Game game = Game.toMainMenu();
		game.openRow(5, "ab");
		String[] lines = (String[]) field(game.canvas.messagePanel, "textLines");
		// The version is the last line of the about text.
		assertEquals("1.0.0", lines[lines.length - 1]);
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		Game game = Game.toMainMenu();
		game.select(game.actionRow(7));
		// destroyed is set before FIRE on the exit row. Closing is confirmed by the screen
		// becoming null and the canvas's loop thread field being cleared.
		game.destroyed = true;
		game.press(FIRE);
		game.waitFor("the game closed", () -> game.screen() == null);
		assertNull(field(game.canvas, "loop"));
	}
}
