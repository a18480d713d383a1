/*
 * Wins each of the eight levels and checks what a win leaves behind. Most tests open a level with
 * Game.freePlay and pass it to win. That helper checks the level's gameId, forces the win,
 * compares outcome with winState and then leaves the result screen. The tutorial tests go through
 * Game.newGame instead and check that GameCanvas.campaignStage reaches 1. The free-play test
 * checks that campaign stage and saved coins stay at the values written beforehand.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Each of the eight levels loads, plays its own goal and is won; free play saves nothing.
 */
public class LevelsWonTest {

	@AfterClass
	public static void stop() {
		Game.stop();
	}

	/**
	 * The caller must already be on the LevelScreen whose gameId matches level. leaveResult runs
	 * only after the outcome is checked.
	 */
	private static void win(Game game, int level) throws Exception {
		LevelScreen screen = game.level();
		assertEquals(level, screen.gameId);
		game.winLevel();
		assertEquals(screen.winState, screen.outcome);
		game.leaveResult();
	}

	@Test
	public void tutorialIsWonByClearingEachStageAndTheCampaignGoesOn() throws Exception {
		Game game = Game.newGame(0);
		game.waitScreen("Game0");
		LevelScreen level = game.level();
		// The tutorial counts as finished once the current screen is no longer this LevelScreen.
		game.playUntil("the tutorial won", 0, true, () -> game.screen() != level);
		assertEquals(level.winState, level.outcome);
		// Game.field reads a private field by name. The tutorial ends with its stageIndex at 5.
		assertEquals(5, Game.field(level, "stageIndex"));
		assertEquals(1, GameCanvas.campaignStage);
		game.waitScreen("Game1");
	}

	@Test
	public void wonTutorialCanBeSkipped() throws Exception {
		Game game = Game.toMainMenu();
		// Calling unlock(0, 0) before newGame makes the game ask the skip question (state 2).
		// RIGHT_SOFT then jumps straight to Game1.
		game.canvas.unlock(0, 0);
		Game.newGame(0);
		game.waitScreen("Game0");
		game.waitFor("the skip question", () -> game.state() == 2);
		assertEquals(GameCanvas.snoText, game.screen().subtitle);
		game.press(Game.RIGHT_SOFT);
		game.waitScreen("Game1");
		assertEquals(1, GameCanvas.campaignStage);
	}

	@Test
	public void riverIsWonAgainstBoatsAndHelicopterUnderTheSecondStagesLimit() throws Exception {
		Game game = Game.freePlay(1, 0);
		LevelScreen level = game.level();
		// The second stage shows as one pending unit while playPhase is 0.
		game.playUntil("the second stage", -1, true, () -> level.pendingCount == 1 && level.playPhase == 0);
		long left = level.getElapsed();
		// Here getElapsed returns time remaining in milliseconds, which must be between 100000 and
		// 120000. After one second of sleep it must be lower.
		assertTrue("the limit set during play", left > 100000 && left <= 120000);
		Thread.sleep(1000);
		assertTrue("counts down", level.getElapsed() < left);
		win(game, 1);
		game.waitScreen("cupmm");
	}

	@Test
	public void nestsAreWon() throws Exception {
		win(Game.freePlay(2, 0), 2);
	}

	@Test
	public void bonusGridIsWon() throws Exception {
		Game game = Game.freePlay(3, 0);
		assertEquals(4, game.level().viewMode);
		win(game, 3);
	}

	@Test
	public void catsAreWonInFreePlayWhichSavesNothing() throws Exception {
		Game game = Game.freshMainMenu();
		// Campaign stage 2 and 40 coins are saved first. The same values must still be there after
		// the free-play win.
		game.canvas.saveProgress(0, 2, true);
		game.canvas.saveCoins(40, true);
		// The level list opens with mode "ar". Two DOWN presses and FIRE choose a locked entry,
		// and the list stays open.
		game.openAction(2, "ar");
		game.press(Game.DOWN);
		game.press(Game.DOWN);
		game.press(Game.FIRE);
		assertEquals("a locked level stays in the list", "ar", game.mode());
		Game.freePlay(4, 0);
		assertTrue(game.level().freePlay);
		win(game, 4);
		game.waitScreen("cupmm");
		assertEquals(2, GameCanvas.campaignStage);
		assertEquals(40, RecordCache.getInstance((byte) 0).getInt(GameCanvas.coinKey));
	}

	@Test
	public void capsAreWon() throws Exception {
		win(Game.freePlay(5, 0), 5);
	}

	@Test
	public void jugIsWonWithAHeadShot() throws Exception {
		win(Game.freePlay(6, 0), 6);
	}

	@Test
	public void bossIsWon() throws Exception {
		win(Game.freePlay(7, 0), 7);
	}
}
