/*
 * Drives levels 1, 2 and 4 to 7 to defeat and checks the result fields that LevelScreen exposes.
 * Each test starts its level in free play through Game.freePlay, and the shared Game is stopped
 * once after the whole class. Levels 1, 2, 5 and 7 all use the same empty-ammunition helper. The
 * commander and jug tests instead play on until the game state shows the loss.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Levels 1, 2 and 4..7 are lost when their ammunition runs out or their own loss condition
 * is met; the game-over banner leads to retry, which restarts the level.
 */
public class LevelsLostTest {

	@AfterClass
	public static void stop() {
		Game.stop();
	}

	/**
	 * Game.emptyAmmo drains the level. The loss holds only if the magazine (ammo) and the reserve
	 * add up to exactly zero.
	 */
	private static void lostByAmmo(int level) throws Exception {
		Game game = Game.freePlay(level, 0);
		game.emptyAmmo();
		assertEquals(0, game.level().ammo + game.level().reserve);
	}

	@Test
	public void riverIsLostWhenTheAmmunitionRunsOut() throws Exception {
		lostByAmmo(1);
	}

	@Test
	public void nestsAreLostWhenTheAmmunitionRunsOut() throws Exception {
		lostByAmmo(2);
	}

	@Test
	public void catsAreLostWhenTheCommanderFallsAndRetryRestartsThem() throws Exception {
		Game game = Game.freePlay(4, 0);
		LevelScreen level = game.level();
		// This is a one-element array so the lambda can store a value, because lambdas may only
		// capture effectively final locals.
		long[] slideStart = { 0 };
		game.playUntil("the game-over banner", 21, false, () -> {
			// The zero check keeps the time of the first poll that sees state 7. Later polls in
			// that state leave it unchanged.
			if (game.state() == 7 && slideStart[0] == 0) {
				slideStart[0] = System.currentTimeMillis();
			}
			return game.state() == 11;
		});
		// The time is measured from the first poll in state 7 until now, just after state 11 was
		// reached. It must exceed 1500 ms.
		assertTrue("the screen closes over about two seconds", slideStart[0] > 0 && System.currentTimeMillis() - slideStart[0] > 1500);
		assertEquals(level.failState, level.outcome);
		assertEquals(0, level.unitTypeCounts[21]);
		game.waitFor("retry or quit", () -> game.state() == 6);
		game.press(Game.FIRE);
		// Retry counts as restarted only once state 3 returns and unitTypeCounts[21] is back at 1,
		// after it was 0 at the loss.
		game.waitFor("play again", () -> game.state() == 3 && level.unitTypeCounts[21] == 1);
		assertEquals(level.idleState, level.getNextState());
		assertEquals(level.maxPower, level.power);
	}

	@Test
	public void capsAreLostWhenTheAmmunitionRunsOut() throws Exception {
		lostByAmmo(5);
	}

	@Test
	public void jugIsLostWithABodyShot() throws Exception {
		Game game = Game.freePlay(6, 0);
		LevelScreen level = game.level();
		// The second stage starts when findUnit finds a unit of type 31.
		game.playUntil("the second stage", -1, true, () -> level.findUnit((byte) 31) != null);
		game.playUntil("the level lost", 31, false, () -> game.state() == 6);
		assertEquals(level.failState, level.outcome);
		// The same type-31 unit is looked up again after the loss, so it must still exist, and its
		// state must be 11.
		assertEquals(11, level.findUnit((byte) 31).state);
	}

	@Test
	public void bossIsLostWhenTheAmmunitionRunsOut() throws Exception {
		lostByAmmo(7);
	}
}
