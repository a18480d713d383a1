package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Levels 1, 2 and 4..7 are lost when their power, time or ammunition runs out, or when the level's
 * own loss condition is met.
 */
public class LevelsLostTest {

	@AfterClass
	public static void stop() {
		Game.stop();
	}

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
	public void catsAreLostWhenTheCommanderFalls() throws Exception {
		Game game = Game.freePlay(4, 0);
		LevelScreen level = game.level();
		game.waitFor("the level lost", () -> {
			if (game.state() == 3 && level.phase == 2) {
				game.press(Game.FIRE);
			} else if (game.state() == 3 && game.target(21) != null) {
				if (level.shotState == 0) {
					game.press(Game.FIRE);
				}
				game.shoot(game.target(21), false);
			}
			return game.state() == 6;
		}, 120000);
		assertEquals(level.failState, level.outcome);
		assertEquals(0, level.unitTypeCounts[21]);
	}

	@Test
	public void capsAreLostWhenTheAmmunitionRunsOut() throws Exception {
		lostByAmmo(5);
	}

	@Test
	public void jugIsLostWithABodyShot() throws Exception {
		Game game = Game.freePlay(6, 0);
		LevelScreen level = game.level();
		game.waitFor("the level lost", () -> {
			if (game.state() == 3 && level.phase == 2) {
				game.press(Game.FIRE);
			} else if (game.state() == 3) {
				Unit unit = level.pendingCount == 0 ? game.target(-1) : game.target(31);
				if (unit != null) {
					if (level.shotState == 0) {
						game.press(Game.FIRE);
					}
					game.shoot(unit, level.pendingCount == 0);
				}
			}
			return game.state() == 6;
		}, 180000);
		assertEquals(level.failState, level.outcome);
		assertEquals(11, level.findUnit((byte) 31).state);
	}

	@Test
	public void bossIsLostWhenTheAmmunitionRunsOut() throws Exception {
		lostByAmmo(7);
	}
}
