package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.GameMidlet;

/**
 * Test helper: starts app.GameMidlet in MicroEmulator (headless, in this JVM, 240x320) and plays it
 * through its canvas the way a player does, with key presses that go through the engine's queue.
 */
public final class Game {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static Game running;

	public final GameMidlet midlet;
	public final GameCanvas canvas;
	public boolean destroyed;

	private Game(GameMidlet midlet) throws InterruptedException {
		this.midlet = midlet;
		while (Display.getDisplay(midlet).getCurrent() == null) {
			Thread.sleep(20);
		}
		this.canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * A new run of the MIDlet, as after a restart of the phone: the statics that live for one run
	 * (the record cache) are dropped. With fileStore the record store is kept on disk between runs.
	 */
	public static Game start(boolean fileStore) throws Exception {
		stop();
		for (String name : new String[] { "prmsInstance", "brmsInstance" }) {
			Field f = RecordCache.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		Headless.main(new String[] { "--rms", fileStore ? "file" : "memory", "--resizableDevice", "240", "320",
				"--appclassloader", "system", "--propertiesjad", "GameMidlet.jad", "app.GameMidlet" });
		running = new Game((GameMidlet) MIDletBridge.getCurrentMIDlet());
		return running;
	}

	public static void stop() {
		if (running != null && !running.destroyed) {
			running.destroyed = true;
			running.midlet.quit();
		}
		running = null;
	}

	/**
	 * The main menu of the running game, or of a new run with an empty record store (sound off,
	 * splash passed).
	 */
	public static Game freshMainMenu() throws Exception {
		stop();
		return toMainMenu();
	}

	public static Game toMainMenu() throws Exception {
		Game game = running;
		if (game != null && !game.destroyed && game.screen() instanceof Hud && game.screen().status == 101) {
			for (int i = 0; i < 3 && !"mm".equals(game.mode()) && GameCanvas.spmText.equals(game.screen().title); i++) {
				game.press(LEFT_SOFT);
			}
			if ("mm".equals(game.mode())) {
				game.waitScreen(game.screen().name);
				return game;
			}
		}
		Game started = start(false);
		started.waitScreen("cupnull");
		started.passSplash();
		return started;
	}

	/** From the sound question (answered off) to the main menu. */
	private void passSplash() throws Exception {
		press(RIGHT_SOFT);
		waitMode("sp");
		press(FIRE);
		waitScreen("cupmm");
		waitFor("rows in place", () -> ((Integer) field(screen(), "tickCount")).intValue() > 60);
	}

	/**
	 * Moves the main-menu cursor to the row and opens it.
	 */
	public void openRow(int row, String mode) throws Exception {
		select(row);
		press(FIRE);
		waitMode(mode);
	}

	/**
	 * Opens the main-menu row of the action (1 new game, 2 free play, 3 high scores, 4 settings, 5
	 * help, 6 about, 7 exit); the rows shift by one while a game is saved.
	 */
	public void openAction(int action, String mode) throws Exception {
		openRow(actionRow(action), mode);
	}

	public int actionRow(int action) {
		byte[] actions = ((byte[][]) field(screen(), "moveTable"))[((Byte) field(screen(), "variant")).intValue()];
		int row = 0;
		while (actions[row] != action) {
			row++;
		}
		return row;
	}

	/**
	 * Free play of level 1..7 at a difficulty, chosen in "ar" and "ls"; the level is unlocked first.
	 */
	public static Game freePlay(int level, int difficulty) throws Exception {
		Game game = toMainMenu();
		game.canvas.unlock(level, difficulty);
		game.openAction(2, "ar");
		for (int i = 1; i < level; i++) {
			game.press(DOWN);
		}
		game.press(FIRE);
		game.waitMode("ls");
		for (int i = 0; i < difficulty; i++) {
			game.press(DOWN);
		}
		game.press(FIRE);
		game.waitScreen("Game" + level);
		return game;
	}

	/**
	 * A new campaign at a difficulty: "ays" is confirmed when a game is saved.
	 */
	public static Game newGame(int difficulty) throws Exception {
		Game game = toMainMenu();
		game.openAction(1, game.canvas.noSavedGame ? "sd" : "ays");
		if (!game.canvas.noSavedGame) {
			game.press(LEFT_SOFT);
			game.waitMode("sd");
		}
		for (int i = 0; i < difficulty; i++) {
			game.press(DOWN);
		}
		game.press(FIRE);
		return game;
	}

	/**
	 * A new run that saves a campaign position and coins as the game does, then continues it from
	 * the main-menu row 0.
	 */
	public static Game continueAt(int difficulty, int stage, int coins) throws Exception {
		Game game = start(false);
		game.waitScreen("cupnull");
		game.canvas.resetGame(false, (byte) difficulty);
		game.canvas.saveProgress(difficulty, stage, true);
		game.canvas.saveCoins(coins, true);
		game.passSplash();
		game.select(0);
		game.press(FIRE);
		return game;
	}

	public void select(int row) throws Exception {
		for (int i = 0; ((Integer) field(screen(), "selected")).intValue() != row; i++) {
			if (i > 8) {
				throw new AssertionError("no main-menu row " + row + "; screen " + describe());
			}
			press(DOWN);
		}
	}

	public Screen screen() {
		return canvas.currentScreen;
	}

	public LevelScreen level() {
		return (LevelScreen) canvas.currentScreen;
	}

	public String mode() {
		return (String) field(screen(), "mode");
	}

	public int state() {
		return ((Byte) field(screen(), "state")).intValue();
	}

	public void press(int key) throws InterruptedException {
		canvas.keyPressed(key);
		Thread.sleep(60);
		canvas.keyReleased(key);
		Thread.sleep(140);
	}

	public void hold(int key, int ms) throws InterruptedException {
		canvas.keyPressed(key);
		Thread.sleep(ms);
		canvas.keyReleased(key);
		Thread.sleep(100);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public void waitFor(String what, Condition condition) throws Exception {
		waitFor(what, condition, 30000);
	}

	public void waitFor(String what, Condition condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			try {
				if (condition.holds()) {
					return;
				}
			} catch (RuntimeException e) {
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; screen " + describe());
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Waits for the screen of that name to become active, passing its loading prompt with a key.
	 */
	public void waitScreen(String name) throws Exception {
		waitFor("screen " + name, () -> {
			Screen screen = screen();
			if (screen != null && screen.name.equals(name) && screen.status == 100 && GameCanvas.running) {
				press(FIRE);
			}
			return screen != null && screen.name.equals(name) && screen.status == 101;
		}, 60000);
	}

	public void waitMode(String mode) throws Exception {
		waitFor("mode " + mode, () -> mode.equals(mode()));
	}

	/**
	 * Aims at the unit's head (or body) and presses fire; the first press scopes in.
	 */
	public void shoot(Unit unit, boolean head) throws InterruptedException {
		LevelScreen level = level();
		synchronized (canvas) {
			int x = unit.positions[1][0] + unit.getFrameWidth() / 2;
			int y = unit.positions[1][1] + (head ? 5 : unit.getFrameHeight() * 2 / 3);
			level.moveTo(x - level.laneOffsets[level.lane], y);
			level.shakeOffset[0] = 0;
			level.shakeOffset[1] = 0;
		}
		Thread.sleep(100);
		press(FIRE);
	}

	/**
	 * The first live unit of the type; with -1, of any type but the commander that level 4 guards,
	 * and not while the commander stands in the line of fire.
	 */
	public Unit target(int type) {
		LevelScreen level = level();
		for (int i = 0; i < 10 && level.units[i] != null; i++) {
			Unit unit = level.units[i];
			if (unit.state < 11 && unit.typeId < 47 && (type < 0 ? unit.typeId != 21 && !guarded(unit) : unit.typeId == type)) {
				return unit;
			}
		}
		return null;
	}

	private boolean guarded(Unit unit) {
		Unit commander = level().findUnit((byte) 21);
		return commander != null && Math.abs(commander.positions[1][0] - unit.positions[1][0]) < 36
				&& Math.abs(commander.positions[1][1] - unit.positions[1][1]) < 44;
	}

	/**
	 * Plays the current level until done holds: skips dialogue, scopes in and shoots the first live
	 * unit of the type (see target) in the head or the body.
	 */
	public void playUntil(String what, int type, boolean head, Condition done) throws Exception {
		LevelScreen level = level();
		waitFor(what, () -> {
			if (screen() == level && state() == 3 && level.playPhase == 2) {
				press(FIRE);
			} else if (screen() == level && state() == 3 && level.playPhase == 0 && target(type) != null) {
				if (level.shotState == 0 && level.viewMode != 4) {
					press(FIRE);
				}
				shoot(target(type), head);
			}
			return done.holds();
		}, 240000);
	}

	/**
	 * Plays the current level to its result panel with head shots.
	 */
	public void winLevel() throws Exception {
		LevelScreen level = level();
		playUntil("the level won", -1, true, () -> state() == 5 && level.outcome == level.winState);
	}

	/**
	 * Fires at a spot away from every unit until the ammunition runs out and the level is lost.
	 */
	public void emptyAmmo() throws Exception {
		waitFor("the level lost", () -> {
			LevelScreen level = level();
			if (state() == 3 && level.playPhase == 2) {
				press(FIRE);
			} else if (state() == 3 && level.playPhase == 0) {
				synchronized (canvas) {
					int[] spot = emptySpot(level);
					level.moveTo(spot[0] - level.laneOffsets[level.lane], spot[1]);
				}
				press(FIRE);
			}
			return level.outcome == level.failState && state() == 6;
		}, 240000);
	}

	private static int[] emptySpot(LevelScreen level) {
		int[] best = { 0, 0 };
		int bestDistance = -1;
		for (int x = 16; x < level.mapSize[0]; x += 32) {
			for (int y = 40; y < level.mapSize[1]; y += 32) {
				int distance = Integer.MAX_VALUE;
				for (int i = 0; i < 10 && level.units[i] != null; i++) {
					Unit unit = level.units[i];
					distance = Math.min(distance, Math.abs(unit.positions[1][0] + 12 - x) + Math.abs(unit.positions[1][1] + 16 - y));
				}
				if (distance > bestDistance) {
					bestDistance = distance;
					best = new int[] { x, y };
				}
			}
		}
		return best;
	}

	/**
	 * From the result panel, on to whatever follows the level.
	 */
	public void leaveResult() throws Exception {
		waitFor("the result panel", () -> state() == 5 && screen().status == 101);
		Thread.sleep(600);
		press(FIRE);
		String name = screen().name;
		waitFor("the level closed", () -> screen() == null || !screen().name.equals(name) || screen().status < 101);
	}

	public String describe() {
		Screen screen = screen();
		if (screen == null) {
			return "none";
		}
		String text = screen.name + " status " + screen.status;
		if (screen instanceof Hud) {
			text += " mode " + mode();
		}
		if (screen instanceof LevelScreen) {
			LevelScreen level = level();
			text += " state " + state() + " phase " + level.playPhase + " units " + level.unitCount + " ammo " + level.ammo + "/"
					+ level.reserve + " power " + level.power;
		}
		return text;
	}

	public static Object field(Object target, String name) {
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}
}
