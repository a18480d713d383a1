/*
 * Runs one round of a mini-game as a byte state machine. changeState does each state's entry work,
 * update advances timed states every tick, render draws the current state, and handleKeys and
 * handleCommand move between menus. A round slides in (0) and plays (3) while the subclass's
 * getNextState reports idle, fail or win. It then slides out (7) to a result, or to a retry menu
 * after a banner. A pause menu (9) offers resume, sound, vibration and quit. load must run before
 * begin, because it creates the painter, sounds and sprites that every state uses.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ScreenBase extends Screen {

	public byte level = 0;

	private String[] rowLabels = null;
	private String[] menuLabels = null;
	private int[] menuOrder = null;

	private String[] soundLabels = null;
	private String[] vibrationLabels = null;
	private StopWatch timer;
	public final boolean freePlay;
	/**
	 * Starts at -1, which no case matches, so until begin switches to 0 update does nothing and
	 * render draws only the overlay and message.
	 */
	private byte state = -1;

	public int score;
	/**
	 * failState -1, idleState 0 and winState 1 are the values update expects from getNextState;
	 * outcome holds the latest one.
	 */
	public byte failState = -1;
	public byte idleState = 0;
	public byte winState = 1;

	/**
	 * Milliseconds over which state 5 raises the percentage passed to drawProgress from 0 to 100.
	 */
	public int duration = 3000;

	/**
	 * Length in milliseconds of each step of the intro in state 1: 750 ms sliding in, 750 ms
	 * holding, 750 ms sliding out.
	 */
	private int stepMillis = 750;
	private long startTime;
	private String quitText;
	private String pauseText;
	/**
	 * Banner x, y, width and height; load replaces the width and height with the banner's frame
	 * size, and state 11 sets x and y.
	 */
	private int[] panelBox = { 0, 0, 81, 26 };

	public int outcome = idleState;

	public SoundManager sounds;

	private ListView painter;
	private int offset = 0;
	private int progress = 0;
	private Sprite banner = null;
	private Sprite tile = null;
	private Sprite icon = null;

	/**
	 * Counts update calls made while waiting in state 5.
	 */
	public int waitTicks = 0;
	public byte gameId;
	private String musicName = null;

	public long totalTime = 0;
	public long elapsed = 0;

	/**
	 * The screen name becomes "Game" followed by gameId, and handleResult passes that name to
	 * sendMessage, which closes the screen.
	 */
	public ScreenBase(GameContext game, byte gameId, byte level, int score, boolean freePlay) {
		super("Game" + gameId, null, null, game);
		this.level = level;
		this.score = score;
		this.freePlay = freePlay;
		this.gameId = gameId;
	}

	public void load() {
		// status is raised after each group of loading steps for whoever polls getStatus.
		painter = ListView.getInstance(((GameCanvas) this.game).textRenderer, this.game.getWidth());
		sounds = new SoundManager();
		status = 6;
		((GameCanvas) this.game).layoutBoxes();
		status = 11;
		quitText = ((GameCanvas) this.game).readString("QM");
		pauseText = ((GameCanvas) this.game).readString("DPT");
		((GameCanvas) this.game).readString("GOT").toUpperCase();
		status = 17;
		rowLabels = new String[] { ((GameCanvas) this.game).readString("ORT"), ((GameCanvas) this.game).readString("OET") };
		soundLabels = new String[] { ((GameCanvas) this.game).readString("OSN"), ((GameCanvas) this.game).readString("OSF") };
		vibrationLabels = new String[] { ((GameCanvas) this.game).readString("OVN"), ((GameCanvas) this.game).readString("OVF") };
		status = 22;
		// Index 0 returns to play, indexes 1 and 2 show the current sound and vibration settings,
		// and index 3 leads to the quit prompt; handleKeys relies on this order through menuOrder.
		menuLabels = new String[] { ((GameCanvas) this.game).readString("ORS"), (((GameCanvas) this.game).sfxEnabled) ? soundLabels[0] : soundLabels[1], (((GameCanvas) this.game).vibrationEnabled) ? vibrationLabels[0] : vibrationLabels[1], ((GameCanvas) this.game).readString("OET") };
		menuOrder = new int[] { 0, 1, 2, 3 };
		banner = ((GameCanvas) this.game).loadSingleSprite("got");
		// Later banner positioning in state 11 depends on these two values, so the banner has to
		// load here.
		panelBox[2] = banner.frameWidth;
		panelBox[3] = banner.frameHeight;
		tile = ((GameCanvas) this.game).loadSingleSprite("rpmk");
		icon = ((GameCanvas) this.game).getMustSprite();
		status = 27;
		status = 33;
	}

	/**
	 * Starts the slide-in; update then moves on to whatever state pickMode returns for gameId.
	 */
	public final void begin() {
		changeState((byte) 0);
	}

	public final int getStatus() {
		return status;
	}

	public void onTick() {
	}

	public abstract byte getNextState();

	/**
	 * Sends the "cup" block unless the screen is unlocked and the outcome is a win. The unlock
	 * index is campaignStage, plus one when campaignDifficulty is non-zero.
	 */
	private void handleResult() {
		// A loss or a free-play round sends this plain "cup" block unchanged.
		Message msg = Message.createBlock("cup", new byte[][] { "mm".getBytes() });
		if (!freePlay && outcome == winState) {
			// A non-zero entry for the current campaign stage also saves the score as coins.
			if (GameCanvas.campaignLevels[GameCanvas.campaignDifficulty][GameCanvas.campaignStage] != 0) {
				((GameCanvas) this.game).saveCoins(score, true);
			}
			((GameCanvas) this.game).unlock(GameCanvas.campaignStage + ((GameCanvas.campaignDifficulty == 0) ? 0 : 1), GameCanvas.campaignDifficulty);
			// Level entry 7 ends the campaign: the game is reset, and a score above the parsed
			// value at scoreTable[level][4][1] replaces the message with an "nn" message carrying
			// the score and level lines.
			if (GameCanvas.campaignLevels[GameCanvas.campaignDifficulty][GameCanvas.campaignStage] == 7) {
				((GameCanvas) this.game).resetGame(true, (byte) 0);
				if (score > Integer.parseInt(GameCanvas.scoreTable[level][4][1])) {
					((GameCanvas) this.game).putInt(GameCanvas.stageKey, 0);
					byte[][] fields = new byte[][] { String.valueOf(score).getBytes(), String.valueOf(level).getBytes() };
					msg = new Message(2, "nn", Message.joinLines(fields), null);
					releaseArrays(fields);
				}
			} else {
				((GameCanvas) this.game).saveProgress(GameCanvas.campaignDifficulty, GameCanvas.campaignStage + 1, true);
				msg = GameCanvas.buildMessage(GameCanvas.campaignLevels[GameCanvas.campaignDifficulty][GameCanvas.campaignStage], (byte) GameCanvas.campaignDifficulty, false, score, true, null);
			}
			// Any message from a win passes through the medal check before sending.
			msg = throughMedalPage(msg);
		}
		this.game.sendMessage(msg);
		this.game.sendMessage(name);
	}

	private Message throughMedalPage(Message msg) {
		// Scans pageScores from index 7. At the first entry equal to 1 it wraps the message once
		// in a "cup" block whose lines are "mdl" and the original message's bytes; break keeps
		// later matches from wrapping it again.
		for (int ci = 7; ci < GameCanvas.pageScores.length; ci++) {
			if (GameCanvas.pageScores[ci] == 1) {
				msg = new Message(2, "cup", Message.joinLines(new byte[][] { "mdl".getBytes(), msg.toBytes() }), null);
				break;
			}
		}
		return msg;
	}

	/**
	 * Stopping the screen replays the pause command, which opens the pause menu only while
	 * playing; in other states spsText matches no branch.
	 */
	public final void onStop() {
		super.onStop();
		handleCommand(-6, GameCanvas.spsText);
	}

	public final void leavePlay() {
		// The timer stops only when leaving play; state still holds the previous value here
		// because changeState assigns it after its switch.
		if (state == 3) {
			stopTimer();
		}
		sounds.stop();
		refreshScene();
	}

	/**
	 * Runs the timer and plays musicName only when called with 3 while the field is not yet 3.
	 * This happens inside changeState, before state is assigned.
	 */
	public final void enterPlay(byte newState) {
		if (newState == 3) {
			if (state != 3) {
				runTimer();
				if (((GameCanvas) this.game).sfxEnabled) {
					sounds.play(musicName, -1);
				}
			}
		}
	}

	public final boolean isPlaying() {
		if (state == 3) {
			return true;
		}
		return false;
	}

	/**
	 * Also used when a resume prompt is declined: the round counts as a win and slides out.
	 */
	public final void finishRound() {
		outcome = winState;
		changeState((byte) 7);
	}

	/**
	 * startTime and the painter are reset before the switch, and state is assigned only after it.
	 * The cases and hooks therefore still see the previous state, so leavePlay() stops the timer
	 * only when leaving state 3.
	 */
	private void changeState(byte state) {
		// Clears any list or text the previous state gave the painter, so only cases that set new
		// content show any.
		painter.reset();
		startTime = System.currentTimeMillis();
		switch (state) {
		case 3:
			enterPlay(state);
			applyScene();
			break;
		case 5:
			onResult(outcome);
			break;
		case 4:
			leavePlay();
			break;
		case 7:
			leavePlay();
			break;
		case 11:
			// Centres the banner horizontally with its bottom edge at mid-screen, e.g. height 320
			// and banner height 26 give y 134; update then raises it 26 pixels over one second.
			panelBox[0] = (game.getWidth() - panelBox[2]) / 2;
			panelBox[1] = game.getHeight() / 2 - panelBox[3];
			banner.setPosition2(panelBox[0], panelBox[1]);
			break;
		case 2:
			painter.setText(pauseText, GameCanvas.boxBounds, GameCanvas.listBounds, false);
			((GameCanvas) this.game).showMessage(this, GameCanvas.sysText, GameCanvas.snoText);
			break;
		case 9:
			// Pausing shows the menu and also leaves play, stopping the timer and sounds.
			painter.setTable(asLabels(menuLabels), GameCanvas.boxBounds, GameCanvas.textBounds, GameCanvas.listBounds, true);
			leavePlay();
			break;
		case 6:
			painter.setTable(rowLabels, GameCanvas.boxBounds, GameCanvas.textBounds, GameCanvas.listBounds, true);
			break;
		case 8:
			handleResult();
			break;
		case 10:
			painter.setText(quitText, GameCanvas.boxBounds, GameCanvas.listBounds, false);
			((GameCanvas) this.game).showMessage(this, GameCanvas.sysText, GameCanvas.snoText);
			break;
		}
		this.state = state;
	}

	/**
	 * Both helpers return their argument unchanged, so the pause menu uses menuLabels and
	 * menuOrder directly.
	 */
	public final String[] asLabels(String[] source) {
		return source;
	}

	public final int[] asMenuOrder(int[] source) {
		return source;
	}

	/**
	 * The watch counts down from remaining milliseconds and bottoms out at zero.
	 */
	public final void startTimer(long remaining) {
		timer = StopWatch.create(remaining);
		// A limit set during play counts at once.
		if (state == 3) {
			runTimer();
		}
	}

	public final void stopTimer() {
		if (timer != null) {
			timer.stop();
		}
	}

	public final void runTimer() {
		if (timer != null) {
			timer.start();
		}
	}

	public final void update() {
		// quadratic ease for the slide transitions
		if (state == 0 || state == 7) {
			// 2001000 equals 2000 * 2001 / 2, so the eased value reaches totalTime after 2000 ms.
			// At 1000 ms it is 500500, only about a quarter of the way.
			totalTime = 2001000;
			elapsed = ((1 + System.currentTimeMillis() - startTime) * (System.currentTimeMillis() - startTime)) >> 1;
		}
		switch (state) {
		case 0:
			// offset grows from 0 to half the screen height; when it arrives, pickMode chooses the
			// next state for this game.
			offset = (int) ((game.getHeight() >> 1) * elapsed / totalTime);
			if (offset >= game.getHeight() >> 1) {
				changeState(((GameCanvas) this.game).pickMode(gameId));
			}
			break;
		case 1:
			// With stepMillis 750, progress rises from 0 to 50 in the first 750 ms and holds at 50
			// until 1500 ms. From 1500 to 2250 ms it runs 100*(t-750)/1500, from 50 to 99. After
			// that play begins.
			switch ((int) (System.currentTimeMillis() - startTime) / stepMillis) {
			case 0:
				progress = (int) (50 * (System.currentTimeMillis() - startTime) / stepMillis);
				break;
			case 1:
				progress = 50;
				break;
			case 2:
				progress = (int) (100 * (System.currentTimeMillis() - startTime - stepMillis) / (stepMillis * 2));
				break;
			default:
				changeState((byte) 3);
				break;
			}
			break;
		case 3:
			// Polled every tick: idle lets the subclass act; a loss slides straight out; a win
			// waits one second in state 4, then shows the result in state 5.
			outcome = getNextState();
			if (outcome == idleState) {
				onIdle();
			} else if (outcome == failState) {
				changeState((byte) 7);
			} else if (outcome == winState) {
				changeState((byte) 4);
			}
			break;
		case 4:
			if (System.currentTimeMillis() - startTime > 1000) {
				changeState((byte) 5);
			}
			break;
		case 5:
			waitTicks++;
			break;
		case 7:
			// Mirrors the slide-in from half the height back to 0 over the same 2000 ms. A win
			// then goes to handleResult (8) and a loss to the banner (11).
			offset = (game.getHeight() >> 1) - (int) ((game.getHeight() >> 1) * elapsed / totalTime);
			if (offset <= 0) {
				if (outcome == winState) {
					changeState((byte) 8);
				} else if (outcome == failState) {
					changeState((byte) 11);
				}
			}
			break;
		case 11:
			if (System.currentTimeMillis() - startTime < 1000) {
				panelBox[1] = game.getHeight() / 2 - panelBox[3] - (int) ((System.currentTimeMillis() - startTime) * panelBox[3] / 1000);
				banner.setPosition2(panelBox[0], panelBox[1]);
			} else {
				changeState((byte) 6);
			}
			break;
		case 13:
			// Reached after render's state 12 has drawn a scene once. It calls the subclass tick,
			// returns to play, then sleeps the updating thread for a second.
			onTick();
			changeState((byte) 3);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			break;
		}
	}

	public abstract void onIdle();

	/**
	 * startTimer must run first. runTimer and stopTimer skip a missing timer, but this does
	 * not.
	 */
	public final long getElapsed() {
		return timer.getElapsed();
	}

	private void paintBanner(Graphics g) {
		banner.paint(g);
	}

	public final void render(Graphics g) {
		// The overlay is drawn first so each state paints over it; paintMessage runs last, so any
		// message sits on top.
		drawOverlay(g);
		switch (state) {
		case 2:
		case 10:
			drawBackground(g);
			((GameCanvas) this.game).drawText(g, null, -1);
			painter.paint(g, true);
			break;
		case 6:
			((GameCanvas) this.game).drawBackground(g, 0);
			painter.paintItems(g, GameCanvas.boxBounds[3] / 2, true);
			paintBanner(g);
			break;
		case 11:
			((GameCanvas) this.game).drawBackground(g, 0);
			paintBanner(g);
			break;
		case 9:
			drawBackground(g);
			((GameCanvas) this.game).drawText(g, GameCanvas.menuLabels[11], 11);
			painter.paint(g, true);
			break;
		case 0:
		case 7:
			((GameCanvas) this.game).drawBackground(g, offset);
			break;
		case 12:
			((GameCanvas) this.game).pickRandomItem(5, GameCanvas.itemNames.length - 1);
			((GameCanvas) this.game).drawScene(g, 50);
			changeState((byte) 13);
			break;
		case 5:
			if (outcome == failState) {
				((GameCanvas) this.game).drawBackground(g, 0);
			} else {
				drawBackground(g);
			}
			// Percentage of duration elapsed, capped at 100; e.g. duration 3000 and 1500 ms since
			// entry give 50.
			drawProgress(g, (int) (100 * Math.min(duration, System.currentTimeMillis() - startTime) / duration));
			break;
		case 1:
			drawSlidePanel(g, progress);
			break;
		}
		((GameCanvas) this.game).paintMessage(g);
	}

	/**
	 * Progress 0 to 50 slides the panel in from the right edge, e.g. width 240 and panel 100 give
	 * x 155 at 25 and about 70 at 50. Beyond 50 it moves left until it and both side tabs are
	 * off-screen at 100. Triangle shapes 6 and 8 form the tabs beside the panel.
	 */
	private void drawSlidePanel(Graphics g, int progress) {
		int[] padding = new int[] { 3, 2 };
		int[] panelSize = new int[] { GameCanvas.alignOffsets[12] * 2 + padding[0] * 2, icon.frameHeight + padding[1] * 2 };
		int[] tabSize = new int[] { panelSize[1] / 2, panelSize[1] };
		int[] origin = new int[] { 0, (game.getHeight() - panelSize[1]) / 2 };
		if (progress <= 50) {
			origin[0] = game.getWidth() - (game.getWidth() + panelSize[0]) / 2 * (progress) / 50;
		} else {
			origin[0] = (game.getWidth() - panelSize[0]) / 2 - tabSize[0];
			origin[0] -= (origin[0] + (panelSize[0] + tabSize[0] * 2)) * (progress - 50) / 50;
		}
		if (progress >= 50) {
			origin[0] -= 4;
		}
		g.setColor(GameCanvas.palette[0]);
		g.fillRect(origin[0], origin[1], panelSize[0], panelSize[1]);
		Unit.fillTriangleShape(g, tabSize[0], tabSize[1], origin[0] - tabSize[0], origin[1], 6);
		Unit.fillTriangleShape(g, tabSize[0], tabSize[1], origin[0] + panelSize[0], origin[1], 8);
		icon.setFrame(12);
		icon.setPosition2(origin[0] + padding[0], origin[1] + padding[1]);
		icon.paint(g);
	}

	public final void drawBackground(Graphics g) {
		// Tiles from (0,0) in steps of the frame size, so the last row and column may run past the
		// screen edge.
		for (int tx = 0; tx < game.getWidth(); tx += tile.frameWidth) {
			for (int ty = 0; ty < game.getHeight(); ty += tile.frameHeight) {
				tile.setPosition2(tx, ty);
				tile.paint(g);
			}
		}
	}

	public abstract void drawOverlay(Graphics g);

	/**
	 * While playing, this returns at once, so play keys are left to subclass overrides.
	 */
	public void handleKeys(int[] event) {
		if (isPlaying()) {
			return;
		}
		switch (state) {
		case 9:
		case 2:
		case 10:
		case 6:
			painter.handleInput(event);
			break;
		}
		// A -5 key code confirms whatever the painter's cursor points at in the current state.
		if (event[0] == -5) {
			if (state == 9) {
				// 0 resumes play. 1 and 2 flip the sound or vibration setting, save it, relabel
				// the entry and re-enter state 9 so the table is rebuilt. 3 opens the quit prompt.
				// 4 and 5 also resume, but menuOrder holds only 0 to 3.
				switch (asMenuOrder(menuOrder)[painter.cursor]) {
				case 0:
					changeState((byte) 3);
					break;
				case 1:
					((GameCanvas) this.game).setSoundEffects(!((GameCanvas) this.game).sfxEnabled);
					((GameCanvas) this.game).flushSettings();
					menuLabels[1] = (((GameCanvas) this.game).sfxEnabled) ? soundLabels[0] : soundLabels[1];
					changeState((byte) 9);
					break;
				case 2:
					((GameCanvas) this.game).setVibration(!((GameCanvas) this.game).vibrationEnabled);
					((GameCanvas) this.game).flushSettings();
					menuLabels[2] = (((GameCanvas) this.game).vibrationEnabled) ? vibrationLabels[0] : vibrationLabels[1];
					changeState((byte) 9);
					break;
				case 3:
					changeState((byte) 10);
					break;
				case 4:
					changeState((byte) 3);
					break;
				case 5:
					changeState((byte) 3);
					break;
				}
			} else {
				// From the result screen, a win first slides out (7, which leads to 8), while any
				// other outcome goes straight to handleResult.
				if (state == 5) {
					if (outcome == winState) {
						changeState((byte) 7);
					} else {
						changeState((byte) 8);
					}
				} else {
					// Retry menu after a loss: row 0 goes through the state 12 scene back into
					// play, and row 1 shows the result screen.
					if (state == 6) {
						switch (painter.cursor) {
						case 0:
							changeState((byte) 12);
							break;
						case 1:
							changeState((byte) 5);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Labels are compared to the shared command texts. While playing, spsText pauses. At the quit
	 * prompt (10), sysText ends the round through handleResult and snoText returns to the pause
	 * menu. At prompt 2, sysText resumes and snoText finishes the round as a win.
	 */
	public void handleCommand(int input, String label) {
		if (isPlaying()) {
			if (GameCanvas.spsText.equals(label)) {
				changeState((byte) 9);
			}
		} else {
			if (state == 10) {
				if (GameCanvas.sysText.equals(label)) {
					changeState((byte) 8);
				} else {
					if (GameCanvas.snoText.equals(label)) {
						changeState((byte) 9);
					}
				}
			} else {
				if (state == 2) {
					if (GameCanvas.sysText.equals(label)) {
						changeState((byte) 3);
					} else {
						if (GameCanvas.snoText.equals(label)) {
							finishRound();
						}
					}
				}
			}
		}
	}

	/**
	 * Drops the labels, timer, sprites and sounds; sounds release their resources before being
	 * disposed, and the last call passes null labels to showMessage for this screen.
	 */
	public void dispose() {
		((GameCanvas) this.game).releaseSprites();
		releaseArrays(rowLabels);
		rowLabels = null;
		releaseArrays(menuLabels);
		menuLabels = null;
		releaseArrays(menuOrder);
		menuOrder = null;
		releaseArrays(soundLabels);
		soundLabels = null;
		releaseArrays(vibrationLabels);
		vibrationLabels = null;
		timer = null;
		quitText = null;
		pauseText = null;
		releaseArrays(panelBox);
		panelBox = null;
		painter.reset();
		GameCanvas.disposeAll(banner);
		banner = null;
		GameCanvas.disposeAll(tile);
		tile = null;
		GameCanvas.disposeAll(icon);
		icon = null;
		sounds.releaseAll();
		sounds.dispose();
		sounds = null;
		painter.reset();
		((GameCanvas) this.game).showMessage(this, null, null);
	}

	public final void onMessage(Message msg) {
	}

	public abstract void refreshScene();

	public abstract void applyScene();

	public abstract void onResult(int outcome);

	public abstract void drawProgress(Graphics g, int offset);

}
