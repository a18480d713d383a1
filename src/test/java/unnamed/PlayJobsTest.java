/*
 * Plays levels 1 and 4 and checks aiming, shooting, attacks, the pause menu and midlet
 * interruptions. The play helper waits for the opening dialogue, checks its text key and presses
 * FIRE through it until play starts. States seen here: 3 means playing, 9 the pause menu, and 10
 * the quit question. The shared game is stopped after the class.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
 * Playing a level, its pause menu, and interruptions.
 */
public class PlayJobsTest {

	@AfterClass
	public static void stop() {
		Game.stop();
	}

	/** Waits for play, passing the opening dialogue, and checks that it showed its text key. */
	private static LevelScreen play(Game game, String firstLine) throws Exception {
		LevelScreen level = game.level();
		// The first text box's textLines stays null until the dialogue opens.
		game.waitFor("the opening dialogue", () -> field(((ListView[]) field(level, "textBoxes"))[0], "textLines") != null);
		assertArrayEquals(new String[] { firstLine }, (String[]) field(((ListView[]) field(level, "textBoxes"))[0], "textLines"));
		// FIRE is pressed on every poll while playPhase is 2. Play has started once the state is 3
		// and playPhase is 0.
		game.waitFor("play", () -> {
			if (level.playPhase == 2) {
				game.press(FIRE);
			}
			return game.state() == 3 && level.playPhase == 0;
		});
		return level;
	}

	@Test
	public void sightMovesScopesInShootsAndReloads() throws Exception {
		Game game = Game.freePlay(1, 0);
		LevelScreen level = play(game, "D101");
		// viewPos holds the sight's x and y. Holding RIGHT for 600 ms and DOWN for 400 ms must
		// increase both.
		int x = level.viewPos[0];
		int y = level.viewPos[1];
		game.hold(RIGHT, 600);
		game.hold(DOWN, 400);
		assertTrue("held arrows move the sight", level.viewPos[0] > x && level.viewPos[1] > y);
		long time = level.getElapsed();
		game.press(FIRE);
		assertEquals("fire scopes in", 1, level.shotState);
		assertEquals(GameCanvas.sonText, game.screen().title);
		assertEquals(GameCanvas.szoaText, game.screen().subtitle);
		Unit boat = game.target(1);
		// One hit on the type-1 target costs a round, leaving 4 of the 5 rounds that a reload
		// restores. It also sets the shared banner text to "100".
		game.shoot(boat, true);
		assertEquals(4, level.ammo);
		assertTrue("the boat is hit and dies", boat.state > 10);
		assertEquals("100", Unit.bannerText);
		// FIRE is pressed until the magazine is empty. The reload then refills it to 5 and leaves
		// 30 in reserve.
		game.waitFor("an empty magazine", () -> {
			if (level.ammo > 0) {
				game.press(FIRE);
			}
			return level.ammo == 0;
		});
		game.waitFor("the reload", () -> level.ammo == 5);
		assertEquals(30, level.reserve);
		assertTrue("the timer counts down", level.getElapsed() < time);
		game.press(LEFT_SOFT);
		assertTrue("focus", level.firing);
		game.press(RIGHT_SOFT);
		assertEquals("leave the scope", 0, level.shotState);
		assertEquals(GameCanvas.spsText, game.screen().title);
	}

	@Test
	public void unitsAttackAndThePowerFalls() throws Exception {
		Game game = Game.freePlay(4, 0);
		LevelScreen level = play(game, "D401");
		// The third argument lets this wait run up to 90000 ms.
		game.waitFor("an attack", () -> level.power < level.maxPower, 90000);
	}

	@Test
	public void pauseMenuResumesTogglesSoundAndQuitsAfterConfirming() throws Exception {
		Game game = Game.freePlay(4, 0);
		LevelScreen level = play(game, "D401");
		game.press(LEFT_SOFT);
		game.waitFor("the pause menu", () -> game.state() == 9);
		boolean sound = game.canvas.sfxEnabled;
		game.press(DOWN);
		// FIRE on the second pause row flips sound without leaving the menu. A second FIRE returns
		// to play.
		game.press(FIRE);
		assertEquals(!sound, game.canvas.sfxEnabled);
		assertEquals(9, game.state());
		game.press(FIRE);
		assertEquals("resume", 3, game.state());
		game.press(LEFT_SOFT);
		// The fourth row asks to quit (state 10). RIGHT_SOFT answers no and goes back to state 9.
		// Choosing that row again and pressing LEFT_SOFT leaves for the main menu with outcome
		// idleState.
		for (int i = 0; i < 3; i++) {
			game.press(DOWN);
		}
		game.press(FIRE);
		assertEquals(10, game.state());
		game.press(RIGHT_SOFT);
		assertEquals("no returns to the menu", 9, game.state());
		for (int i = 0; i < 3; i++) {
			game.press(DOWN);
		}
		game.press(FIRE);
		game.press(LEFT_SOFT);
		game.waitScreen("cupmm");
		assertEquals(level.idleState, level.outcome);
	}

	@Test
	public void interruptionStopsAndRestartsMenusAndPausesPlay() throws Exception {
		Game game = Game.toMainMenu();
		Screen menu = game.screen();
		// pauseApp stops the menu screen and drops the canvas loop thread. startApp makes both
		// active again, and an UP press must change the selection.
		game.midlet.pauseApp();
		assertEquals(Screen.STATE_STOPPED, menu.phase);
		assertNull(field(game.canvas, "loop"));
		game.midlet.startApp();
		assertEquals(Screen.STATE_ACTIVE, menu.phase);
		assertNotNull(field(game.canvas, "loop"));
		Object row = field(menu, "selected");
		game.press(UP);
		assertTrue("keys work again", !row.equals(field(menu, "selected")));

		Game.freePlay(4, 0);
		play(game, "D401");
		// Pausing the midlet during play opens the pause menu (state 9). After startApp, FIRE
		// resumes play.
		game.midlet.pauseApp();
		assertEquals("the pause menu opens", 9, game.state());
		game.midlet.startApp();
		game.press(FIRE);
		assertEquals(3, game.state());
	}

	@Test
	public void keysReleasedDuringAStepLeaveTheLoopRunning() throws Exception {
		Game game = Game.freePlay(1, 0);
		play(game, "D101");
		Thread loop = (Thread) field(game.canvas, "loop");
		// Key codes 1000 to 3999 are held while key 1000 is flipped every 0.3 ms. Thread.sleep(0,
		// 300000) sleeps for nanoseconds. This runs for up to 5 s, or until the loop thread dies,
		// and the thread must survive it.
		for (int key = 1000; key < 4000; key++) {
			game.canvas.keyPressed(key);
		}
		long end = System.currentTimeMillis() + 5000;
		while (loop.isAlive() && System.currentTimeMillis() < end) {
			game.canvas.keyReleased(1000);
			Thread.sleep(0, 300000);
			game.canvas.keyPressed(1000);
			Thread.sleep(0, 300000);
		}
		for (int key = 1000; key < 4000; key++) {
			game.canvas.keyReleased(key);
		}
		assertTrue("the loop thread still runs", loop.isAlive());
	}
}
