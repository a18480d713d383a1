/*
 * Drives a live MIDlet run through Game, mostly with simulated key presses, and checks the screens
 * reached together with the statics and record store entries left behind. Each test begins a new
 * run through Game.freshMainMenu, Game.continueAt or Game.start. Screens and modes are awaited
 * rather than checked once, since key presses take effect on the engine's own loop thread.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.DOWN;
import static unnamed.Game.FIRE;
import static unnamed.Game.LEFT_SOFT;
import static unnamed.Game.RIGHT_SOFT;
import static unnamed.Game.UP;
import static unnamed.Game.field;

import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * New game, continue, winning in a campaign, the shop,
 * medal awards, name entry, and what is saved across a restart.
 */
public class CampaignJobsTest {

	/**
	 * Quits the MIDlet the last test left running, unless it already closed itself.
	 */
	@AfterClass
	public static void stop() {
		Game.stop();
	}

	@Test
	public void newGameStartsTheFirstLevelAndAsksOverASavedOne() throws Exception {
		Game game = Game.freshMainMenu();
		game.openAction(1, "sd");
		game.press(DOWN);
		game.press(FIRE);
		// The second difficulty row is locked on a fresh store, so FIRE there leaves the menu in
		// sd.
		assertEquals("harder rows stay locked", "sd", game.mode());
		game.press(UP);
		game.press(FIRE);
		game.waitScreen("Game0");
		assertEquals(0, GameCanvas.campaignDifficulty);
		assertEquals(0, GameCanvas.campaignStage);
		// Starting a campaign marks a saved game at once, before any level is won.
		assertEquals(1, RecordCache.getInstance((byte) 0).getInt(GameCanvas.savedGameKey));
		game.waitFor("play", () -> game.state() == 3);
		game.press(LEFT_SOFT);
		game.waitFor("the pause menu", () -> game.state() == 9);
		// The quit entry is the fourth row of the pause menu.
		for (int i = 0; i < 3; i++) {
			game.press(DOWN);
		}
		game.press(FIRE);
		game.waitFor("the quit question", () -> game.state() == 10);
		game.press(LEFT_SOFT);
		game.waitScreen("cupmm");
		// With a game now saved, new game first asks ays; the left soft key confirms and leads to
		// sd.
		game.openAction(1, "ays");
		game.press(LEFT_SOFT);
		game.waitMode("sd");
	}

	@Test
	public void continueLoadsTheSavedLevelWithTheSavedCoins() throws Exception {
		Game game = Game.continueAt(0, 2, 500);
		game.waitScreen("cupima");
		game.press(RIGHT_SOFT);
		game.waitScreen("Game2");
		assertEquals(2, game.level().gameId);
		assertEquals(500, game.level().score);
		assertFalse(game.level().freePlay);
	}

	@Test
	public void wonCampaignLevelSavesCoinsAndUnlockThenTheShopFollows() throws Exception {
		Game game = Game.continueAt(0, 4, 0);
		game.waitScreen("Game4");
		game.winLevel();
		int[] stats = (int[]) field(game.level(), "stats");
		// Accuracy is an integer percent: 9 hits of 12 shots give 75.
		assertEquals("accuracy", 100 * (Integer) field(game.level(), "hitCount") / (Integer) field(game.level(), "shots"), stats[0]);
		int score = game.level().score;
		assertTrue(score > 0);
		game.leaveResult();
		game.waitScreen("cupima");
		// Coins saved equal the level score, and the stage moves on from 4 to 5.
		assertEquals(score, RecordCache.getInstance((byte) 0).getInt(GameCanvas.coinKey));
		assertEquals(5, GameCanvas.campaignStage);
		assertTrue(game.canvas.isUnlocked(4, 0));
	}

	@Test
	public void shopSellsOneItemPerGroupWithinTheCoins() throws Exception {
		Game game = Game.continueAt(0, 2, 250);
		game.waitScreen("cupima");
		ListView panel = game.canvas.messagePanel;
		game.press(FIRE);
		for (int i = 0; i < 3; i++) {
			game.press(DOWN);
		}
		game.press(FIRE);
		// After the fourth row checkedCount is 200 of the 250 coins; the next row is refused and
		// only starts a hint timer.
		assertEquals(200, panel.checkedCount);
		game.press(DOWN);
		game.press(FIRE);
		assertEquals("refused beyond the coins", 0, panel.choiceChecked[4]);
		assertTrue((Integer) field(game.screen(), "hintTimer") > 0);
		for (int i = 0; i < 3; i++) {
			game.press(UP);
		}
		game.press(FIRE);
		// Checks end up at indexes 1 and 3 for a total of 250, leaving nothing: the level starts
		// with score 0 and 0 saved coins.
		assertArrayEquals("the second item of a group replaces the first", new int[] { 0, 1, 0, 1, 0, 0, 0, 0, 0, 0 },
				panel.choiceChecked);
		assertEquals(250, panel.checkedCount);
		game.press(RIGHT_SOFT);
		game.waitScreen("Game2");
		assertEquals(2, game.level().difficulty);
		assertEquals(1, game.level().speedIndex);
		assertEquals(0, game.level().score);
		assertEquals(0, RecordCache.getInstance((byte) 0).getInt(GameCanvas.coinKey));
		assertEquals(1, GameCanvas.itemFlags[3]);
	}

	@Test
	public void medalEarnedInALevelIsShownAfterTheResult() throws Exception {
		Game game = Game.continueAt(0, 4, 0);
		// Preset to 19 before the level; the win then leads to cupmdl and pageScores[9] becomes 2.
		GameCanvas.pageScores[1] = 19;
		game.waitScreen("Game4");
		game.winLevel();
		game.leaveResult();
		game.waitScreen("cupmdl");
		assertEquals(2, GameCanvas.pageScores[9]);
		assertEquals("P2", ((String[]) field(game.canvas.messagePanel, "hints"))[2]);
		// With no title the loop ignores the left soft key, so only the right one moves on.
		assertNull(game.screen().title);
		game.press(RIGHT_SOFT);
		game.waitScreen("cupima");
	}

	@Test
	public void winningTheLastLevelAsksForANameForTheHighScores() throws Exception {
		Game game = Game.continueAt(0, 7, 0);
		game.waitScreen("Game7");
		game.winLevel();
		game.leaveResult();
		// Loading prompts are passed with FIRE and any active Hud page with the right soft key
		// until the name Form is current.
		game.waitFor("the name form", () -> {
			if (game.screen() instanceof Hud && game.screen().status == 100 && GameCanvas.running) {
				game.press(FIRE);
			} else if (game.screen() instanceof Hud && game.screen().status == 101) {
				game.press(RIGHT_SOFT); // past the page of a medal earned by a near-perfect aim
			}
			return Display.getDisplay(game.midlet).getCurrent() instanceof Form;
		});
		NameEntryScreen entry = (NameEntryScreen) field(game.canvas, "secondaryScreen");
		TextField field = (TextField) field(entry, "nameField");
		Command ok = (Command) field(entry, "okCommand");
		Form form = (Form) field(entry, "form");
		// Empty, the literal null and a name with a space are each refused, and the form stays
		// current.
		for (String refused : new String[] { "", "null", "A B" }) {
			field.setString(refused);
			entry.commandAction(ok, form);
			assertTrue(refused, Display.getDisplay(game.midlet).getCurrent() == form);
		}
		// Cancel leaves the field empty.
		entry.commandAction((Command) field(entry, "cancelCommand"), form);
		assertEquals("", field.getString());
		field.setString("ACE");
		entry.commandAction(ok, form);
		game.waitScreen("cuphs");
		String[][] rows = (String[][]) field(game.canvas.messagePanel, "rows");
		assertEquals("ACE", rows[0][0]);
		// The first score row is stored under namePrefix plus 00.
		assertEquals("ACE", RecordCache.getInstance((byte) 0).getString(GameCanvas.namePrefix + "00"));
	}

	@Test
	public void settingsProgressCoinsMedalsAndScoresSurviveARestart() throws Exception {
		Game.stop();
		// Removes the .microemulator directory under the home folder before the file-backed run.
		deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
		Game game = Game.start(true);
		game.waitScreen("cupnull");
		// Left soft answers the sound question; the later check finds soundKey at 1.
		game.press(LEFT_SOFT);
		game.waitMode("sp");
		game.press(FIRE);
		game.waitScreen("cupmm");
		game.waitFor("rows in place", () -> (Integer) field(game.screen(), "tickCount") > 60);
		game.openAction(4, "st");
		game.press(DOWN);
		game.press(FIRE);
		// Read after DOWN and FIRE in settings, to compare against the value seen after the
		// restart.
		boolean vibration = game.canvas.vibrationEnabled;
		game.canvas.resetGame(false, (byte) 1);
		game.canvas.saveProgress(1, 3, true);
		game.canvas.saveCoins(700, true);
		GameCanvas.pageScores[10] = 2;
		game.canvas.saveScores(true);
		game.canvas.insertScore("ACE", 5000, 1);
		game.canvas.unlock(3, 1);
		game.press(LEFT_SOFT);
		game.waitMode("mm");
		game.select(game.actionRow(7));
		// Set before FIRE on the exit row, so Game.stop does not quit a MIDlet that closes itself.
		game.destroyed = true;
		game.press(FIRE);
		game.waitFor("the game closed", () -> game.screen() == null);

		// Zeroing these statics means the values asserted below can only come back from the stored
		// records.
		GameCanvas.pageScores[10] = 0;
		GameCanvas.campaignStage = GameCanvas.campaignDifficulty = GameCanvas.coinCount = 0;
		GameCanvas.scoreTable[1][0] = new String[] { "", "0" };
		Game again = Game.start(true);
		again.waitScreen("cupnull");
		assertEquals(1, RecordCache.getInstance((byte) 0).getInt(GameCanvas.soundKey));
		assertEquals(vibration, again.canvas.vibrationEnabled);
		assertFalse(again.canvas.noSavedGame);
		assertEquals(3, GameCanvas.campaignStage);
		assertEquals(1, GameCanvas.campaignDifficulty);
		assertEquals(700, GameCanvas.coinCount);
		assertEquals(2, GameCanvas.pageScores[10]);
		assertArrayEquals(new String[] { "ACE", "5000" }, GameCanvas.scoreTable[1][0]);
		assertTrue(again.canvas.isUnlocked(3, 1));
		Game.stop();
	}

	/**
	 * Deletes depth first; listFiles gives null for a plain file or a missing path, which ends the
	 * recursion.
	 */
	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteAll(children[i]);
		}
		file.delete();
	}
}
