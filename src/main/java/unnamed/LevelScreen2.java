/*
 * Runs eight small game variants, chosen by gameId 0 to 7, on top of LevelScreen. load reads two
 * relinked byte tables: "MI" gives per-level, per-game limits, delays, unit types and ammo, and
 * "M" plus gameId gives tiles, script and lane data. From these, load builds spawnList, a per-game
 * list of {type, x, y} start positions, then builds the tile map and calls resetLevel, which
 * places those units and starts the current stage. The hooks onStageChange, onStageEnd, onEvent
 * and onTransitionStep branch on gameId to spawn, move or damage units. They also set pendingState
 * and stateChanged, which getNextState reports. load must run before resetLevel or the hooks,
 * since these read the arrays it fills; dispose releases them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Most methods here branch on gameId, so a change to one game's behaviour belongs in that game's
 * branch of each hook.
 */
public final class LevelScreen2 extends LevelScreen {

	public LevelScreen2(GameContext gameContext, int score, byte[] actions, byte gameId, byte level, boolean freePlay) {
		super(gameContext, score, actions, gameId, level, freePlay);
	}

	/**
	 * Always null; loadStrings stores it for text ID -1, so those script texts are null rather
	 * than empty.
	 */
	private final String placeholder = null;
	/**
	 * Sections read by load: [0] limits, [1] delays, [2] power, [4] unit types, [5] ammo, [6]
	 * spawn times, [7] script steps, [8] layer index, [9] end script and [10] end texts. Most are
	 * indexed by level, then gameId.
	 */
	private int[][][][] levelData;
	/**
	 * Sections read: [0] tile layers, [1] trigger layers, [2] stage script, [3][0] text IDs, [4]
	 * stage tiles, [5][0][0] colours and [6][0][level] lane choices.
	 */
	private int[][][][] stageData;
	/**
	 * Loaded only for games 4 ("o4") and 7 ("o7"); drawOverlay uses it only in those games.
	 */
	private Sprite overlaySprite = null;
	/**
	 * Clip rectangles {x, y, width, height} inside overlaySprite, set for game 4 only.
	 */
	private int[][] spriteRects = null;
	/**
	 * Per-piece {x, y} draw offsets. In game 4 these are indexed like spriteRects; in game 7 there
	 * is one row per mirrored copy.
	 */
	private int[][] spriteOffsets = null;
	/**
	 * Eight tile heights, used as the y offset of both game 7 overlay copies.
	 */
	private final int rowGap = 8 * LevelScreen.tileSize[1];
	/**
	 * Width and height subtracted when a game 5 jar (type 47) is placed under a cap, so the jar
	 * sits centred below the cap's bottom edge.
	 */
	private final byte[] hitOffset = {18, 15};
	/**
	 * Position of the game 7 unit of type 46 when an event places it. onTransitionStep moves that
	 * unit between this point and a hitZones entry.
	 */
	private int[] dragOrigin = {
			0, 0
	};
	/**
	 * Four {x, bottom y} targets for the type 46 unit in game 7, used by events 7 to 10 as
	 * hitZones[eventId - 7]. The unit is centred on x and its bottom is put on y.
	 */
	private final int[][] hitZones = {
			{
					400, 241
			}, {
					421, 241
			}, {
					437, 258
			}, {
					485, 258
			}
	};
	/**
	 * In game 7, units are drawn between the two tile layers until event 8 sets this; after that
	 * they are drawn above layer 1.
	 */
	private boolean layersSwapped = false;
	/**
	 * getNextState returns pendingState only while this is true; otherwise it returns idleState.
	 */
	private boolean stateChanged = false;
	/**
	 * Rows of {typeId, x, y}, built once in load and turned into units on each resetLevel.
	 */
	private int[][] spawnList = null;
	/**
	 * Passed to addUnit for the spawnList units; only game 2 sets it false.
	 */
	private boolean addToFront = true;
	private int[][][] stageTiles = null;
	private int[] stageColors = null;
	/**
	 * Per-game counts from levelData[0][level][gameId]; each game reads different indexes (caps,
	 * spawn totals, how many may be alive at once).
	 */
	private int[] limits = null;
	/**
	 * Indexed by pendingCount and multiplied by 1000 for startTimer. The hooks treat -1 as no
	 * timer for that stage.
	 */
	private int[] delaysSeconds = null;
	/**
	 * Unit type IDs per stage, indexed by pendingCount; load preloads the row for the current
	 * stage and loadUnitTypes sets their tables.
	 */
	private int[][] unitTypes = null;
	/**
	 * Ammo per stage, indexed by pendingCount; the hooks skip setWeapon when the value is -1.
	 */
	private int[] ammoTotals = null;
	/**
	 * Script and text IDs that checkEndState hands to loadStrings when an end condition starts;
	 * pendingAction chooses the stage.
	 */
	private int[][][] endMenu = null;
	private int[][] endOptions = null;
	/**
	 * Outcome to report once stateChanged is set; idleState means none yet.
	 */
	private byte pendingState = super.idleState;
	/**
	 * Bottom lines for game 4: cats (type 22) stand on [0] and the unit of type 21 on [1].
	 */
	private final int[] buttonY = {
			208, 215
	};
	/**
	 * Two bottom lines that game 5 caps and stray jars are placed on, one chosen at random each
	 * time.
	 */
	private final int[] lanePositions = {
			200, 220
	};
	/**
	 * Row bottom lines for the game 6 nests; each candidate point adds 0 to 5 pixels at random.
	 */
	private final int[] rowPositions = {
			105, 120, 140, 220, 240
	};
	/**
	 * Indexed by level, so level must be 0, 1 or 2 here.
	 */
	private final int[] levelCounts = {
			5, 3, 3
	};

	/**
	 * Start scroll per gameId, eight rows for games 0 to 7. The x formulas centre a map N tiles
	 * wide on a 240-pixel width: with tiles 16 wide, 9 tiles give -((144 - 240) / 2) = 48. load
	 * then shifts each y for the real screen height.
	 */
	private int[][] scrollOffsets = {
			{
					0, 0
			}, {
					0, 0
			}, {
					-((9 * LevelScreen.tileSize[0] - 240) / 2), -4 * LevelScreen.tileSize[1]
			}, {
					0, 0
			}, {
					-((8 * LevelScreen.tileSize[0] - 240) / 2), 0
			}, {
					0, 0
			}, {
					-((23 * LevelScreen.tileSize[0] - 240) / 2), 0
			}, {
					0, 0
			}
	};
	/**
	 * Per-step latch for game 0, indexed by the step passed to onStageChange, so steps must stay
	 * below 6.
	 */
	private int[] hitCounts = {
			0, 0, 0, 0, 0, 0
	};
	/**
	 * -1 for none, otherwise the end cause found by checkEndState: 0 power out, 1 timer out, 2
	 * canAdvance. onStageEnd turns any value of 0 or more into the fail state.
	 */
	private byte pendingAction = -1;

	/**
	 * status climbs from 67 to 100 as loading proceeds. Any exception is caught and dropped, so on
	 * failure status stays at the last value reached and begin is not called.
	 */
	public final void load() {
		try {
			super.load();
			// the scroll offsets are given for a screen 320 pixels high
			for (int i = 0; i < scrollOffsets.length; i++) {
				// On a 288-pixel-high screen, for example, each y offset drops by 32.
				scrollOffsets[i][1] -= 320 - super.game.getHeight();
			}
			this.status = 67;
			// Must precede the Unit construction below, which happens after Unit.init.
			Unit.setScale(levelCounts[level]);
			levelData = GameCanvas.relink(((GameCanvas) super.game).readBytes("MI"));
			limits = levelData[0][level][gameId];
			delaysSeconds = levelData[1][level][gameId];
			// Power comes from an extra [0] level of nesting in section 2, unlike the other
			// sections.
			setPower(levelData[2][0][level][gameId]);
			unitTypes = levelData[4][gameId];
			ammoTotals = levelData[5][level][gameId];
			// spawnTimes, scriptSteps and layerIndex are fields of LevelScreen, filled here for
			// the base class.
			spawnTimes = levelData[6][0][0];
			scriptSteps = levelData[7];
			layerIndex = levelData[8][0][0];
			endMenu = levelData[9];
			endOptions = levelData[10][0];
			this.status = 74;
			// Per-game settings that the branches below may fill in; any left null makes the
			// matching step after the branches be skipped.
			String[] layerPaths = null;
			int[][] animConfigs = null;
			int[] bobWave = null;
			int bobPeriod = 1;
			int[] grassConfig = null;
			int[][][] triggerLayers = null;
			String[] overlayPaths = null;
			int extraWidth = 0;
			int animTicks = 0;
			// The unit types are chosen by the current pending count, which is the stage
			// within the level.
			int[] stageTypes = unitTypes[super.pendingCount];
			stageData = GameCanvas.relink(((GameCanvas) super.game).readBytes("M" + gameId));
			// Empty sections leave stageTiles, stageColors and triggerLayers null; the game 4 and
			// 7 group units then get null tables.
			if (stageData[4].length > 0) {
				stageTiles = stageData[4];
			}
			if (stageData[5][0][0].length > 0) {
				stageColors = stageData[5][0][0];
			}
			// Lane values for this level; resetLevel picks one at random for setLane.
			gridData = stageData[6][0][level];
			int[][][] layers = stageData[0];
			if (stageData[1].length > 0) {
				triggerLayers = stageData[1];
			}
			this.status = 78;
			// Sets up Unit's shared state before the measuring units below are built;
			// loadUnitTypes repeats this on every reset.
			Unit.init(this, mapSize[0], super.game.getHeight(), level, viewMode, gameId);
			if (gameId == 1 || gameId == 0) {
				layerPaths = new String[] {
						"m", "m1"
				};
				overlayPaths = new String[] {
						"mX"
				};
				extraWidth = 64;
				grassConfig = new int[] {
						9, 295, 6, 315
				};
				// An empty list: no units are placed ahead, but resetLevel then applies level 1's clamp.
				spawnList = new int[0][3];
			} else if (gameId == 2) {
				// Game 2 builds limits[0] * 2 spawns: the first half are type 18 at distinct
				// random slots, and the second half are type 17 each set beside its partner.
				layerPaths = new String[] {
						"m2", "m2"
				};
				overlayPaths = new String[] {
						"mX"
				};
				extraWidth = 16;
				grassConfig = new int[] {
						-1, 0, 5, 330 + 4 * LevelScreen.tileSize[1]
				};
				spawnList = new int[limits[0] * 2][3];
				int startY = 120 + 4 * LevelScreen.tileSize[1];
				// Slot x range runs from 66 to the last layer's pixel width minus 140.
				int[] xRange = {
						66, layers[layers.length - 1][0].length * LevelScreen.tileSize[0] - 66 - 74
				};
				int[] spawnOffsets = {
						12, -7
				};
				Unit.preloadSprites(stageTypes);
				// A throwaway type 18 unit is built only to read its frame width, then released.
				Unit tempUnit = new Unit(null, 18, 0, 0);
				int unitWidth = tempUnit.getFrameWidth();
				tempUnit.release();
				Vector freeIndices = new Vector();
				// The step is a fifth of the range, so a range that divides by 5 gives five slots
				// and any other range gives six. For example, 66 to 166 gives 66, 86, 106, 126 and
				// 146. limits[0] must not exceed the slot count, since each pick removes a slot
				// and an empty list cannot be indexed.
				for (int x = xRange[0]; x < xRange[1]; x += (xRange[1] - xRange[0]) / 5) {
					freeIndices.addElement(new int[] {
							18, x + unitWidth / 2, startY
					});
				}
				for (int j = 0; j < spawnList.length / 2; j++) {
					// The chosen slot array itself goes into spawnList and is then removed from
					// the list, so no two type 18 spawns share a slot.
					spawnList[j] = (int[]) freeIndices.elementAt(Math.abs(random.nextInt()) % freeIndices.size());
					freeIndices.removeElement(spawnList[j]);
				}
				freeIndices.removeAllElements();
				// every second spawn sits beside one of the first half
				for (int j = 0; j < spawnList.length / 2; j++) {
					// Row j + half gets type 17 at its partner's x + 12 and y - 7.
					spawnList[j + spawnList.length / 2][0] = 17;
					spawnList[j + spawnList.length / 2][1] = spawnList[j][1] + spawnOffsets[0];
					spawnList[j + spawnList.length / 2][2] = spawnList[j][2] + spawnOffsets[1];
				}
				addToFront = false;
			} else if (gameId == 3) {
				// Game 3 picks limits[0] distinct tiles of the last layer whose value is 1 to 15
				// and which are not on its border rows or columns. It centres a type 19 unit in
				// each.
				layerPaths = new String[] {
						"m3", "m3"
				};
				extraWidth = 96;
				spawnList = new int[limits[0]][3];
				Vector rightPositions = new Vector();
				for (int i = 0; i < layers[layers.length - 1].length; i++) {
					for (int j = 0; j < layers[layers.length - 1][0].length; j++) {
						if (layers[layers.length - 1][i][j] > 0 && layers[layers.length - 1][i][j] <= 15 && i > 0 && i < layers[layers.length - 1].length - 1 && j > 0 && j < layers[layers.length - 1][0].length - 1) {
							rightPositions.addElement(new int[] {
									j, i
							});
						}
					}
				}
				Unit.preloadSprites(stageTypes);
				Unit fireUnit = new Unit(null, 19, 0, 0);
				for (int j = 0; j < spawnList.length; j++) {
					int randomIndex = Math.abs(random.nextInt()) % rightPositions.size();
					int[] tilePos = (int[]) rightPositions.elementAt(randomIndex);
					// For example, with 16 by 16 tiles and a 10 by 12 frame, tile (3, 2) gives x =
					// 48 + 8 - 5 = 51 and y = 32 + 8 - 6 = 34.
					int x = tilePos[0] * LevelScreen.tileSize[0] + LevelScreen.tileSize[0] / 2 - fireUnit.getFrameWidth() / 2;
					int y = tilePos[1] * LevelScreen.tileSize[1] + LevelScreen.tileSize[1] / 2 - fireUnit.getFrameHeight() / 2;
					spawnList[j][0] = 19;
					spawnList[j][1] = x;
					spawnList[j][2] = y;
					rightPositions.removeElementAt(randomIndex);
				}
				fireUnit.release();
				rightPositions.removeAllElements();
			} else if (gameId == 4) {
				// Game 4 starts at stage 1 of the base class and bobs the view using the wave
				// below, one entry per frameRate / 10 frames.
				super.stage = 1;
				bobWave = new int[] {
						0, 3, 5, 7, 9, 10, 10, 10, 10, 9, 7, 5, 3, 0, 0, 0, 0
				};
				bobPeriod = GameCanvas.frameRate / 10;
				layerPaths = new String[] {
						"m", "m4"
				};
				animConfigs = new int[][] {
						{
								3, 1, 7, 4, 2, 6
						}, {
								4, 2, 6, 3, 1, 7
						}
				};
				animTicks = bobPeriod;
				overlayPaths = new String[] {
						"mX", "mX"
				};
				extraWidth = 16;
				Unit.preloadSprites(stageTypes);
				Unit catUnit = new Unit(null, 22, 0, 0);
				// One row per cat, up to the smaller of limits[2] and limits[0], plus a last row
				// for the type 21 unit at the map centre. Each cat gets a random x across the
				// first layer's pixel width.
				spawnList = new int[1 + Math.min(limits[2], limits[0])][3];
				for (int j = 0; j < spawnList.length - 1; j++) {
					spawnList[j][0] = 22;
					spawnList[j][1] = Math.abs(random.nextInt()) % (layers[0][0].length * LevelScreen.tileSize[0]);
					spawnList[j][2] = buttonY[0] - catUnit.getFrameHeight();
				}
				catUnit.release();
				Unit commander = new Unit(null, 21, 0, 0);
				spawnList[spawnList.length - 1] = new int[] {
						21, mapSize[0] / 2, buttonY[1] - commander.getFrameHeight()
				};
				commander.release();
				overlaySprite = ((GameCanvas) super.game).loadSprite("o4", 1, 1);
				// Five clip rectangles in "o4": piece 0 is 88 by 100, pieces 1 and 2 are 6-pixel
				// strips that drawOverlay alternates by animFrame, piece 3 is an 88 by 32 piece
				// drawn at the screen bottom, and piece 4 is 24 by 90.
				spriteRects = new int[][] {
						{
								0, 0, 88, 100
						}, {
								0, 100, 88, 6
						}, {
								0, 106, 88, 6
						}, {
								0, 112, 88, 32
						}, {
								0, 0, 24, 90
						}
				};
				// Offsets start at zero; only the two strips are moved, to sit directly below
				// piece 0, which is 100 pixels high.
				spriteOffsets = new int[spriteRects.length][2];
				spriteOffsets[1] = new int[] {
						0, spriteRects[0][3]
				};
				spriteOffsets[2] = new int[] {
						0, spriteRects[0][3]
				};
			} else if (gameId == 5) {
				// Game 5 places up to min(limits[3], limits[0]) caps (type 24). Their x is random
				// in [screen width / 4, map width - screen width / 4) and their bottom sits on a
				// random lane.
				layerPaths = new String[] {
						"m", "m5"
				};
				overlayPaths = new String[] {
						"mX"
				};
				extraWidth = 32;
				Unit.preloadSprites(stageTypes);
				Unit capUnit = new Unit(null, 24, 0, 0);
				spawnList = new int[Math.min(limits[3], limits[0])][3];
				for (int j = 0; j < spawnList.length; j++) {
					spawnList[j][0] = 24;
					spawnList[j][1] = Math.abs(random.nextInt()) % (layers[0][0].length * LevelScreen.tileSize[0] - super.game.getWidth() / 2) + super.game.getWidth() / 4;
					spawnList[j][2] = lanePositions[Math.abs(random.nextInt()) % lanePositions.length] - capUnit.getFrameHeight();
				}
				capUnit.release();
			} else if (gameId == 6) {
				// Game 6 builds candidate nest points on every row of rowPositions, starting a
				// quarter screen in from each side and spaced two nest widths apart. It then draws
				// distinct random points for min(limits[0], limits[1]) nests.
				layerPaths = new String[] {
						"m6", "m6"
				};
				overlayPaths = new String[] {
						"m6"
				};
				extraWidth = 64;
				Unit.preloadSprites(stageTypes);
				Unit magUnit = new Unit(null, 28, 0, 0);
				int[] magSize = {
						magUnit.getFrameWidth(), magUnit.getFrameHeight()
				};
				magUnit.release();
				Vector indexList = new Vector();
				int y = 0;
				for (int i = 0; i < rowPositions.length; i++) {
					for (int x = super.game.getWidth() / 4; x < layers[0][0].length * LevelScreen.tileSize[0] - super.game.getWidth() / 4; x += magSize[0] * 2) {
						y = rowPositions[i];
						indexList.addElement(new int[] {
								x, y + Math.abs(random.nextInt()) % 6
						});
					}
				}
				int x = 0;
				y = 0;
				int randomIndex = 0;
				int totalNests = Math.min(limits[0], limits[1]);
				// Three extra rows at the end hold the units of types 29, 30 and 40.
				spawnList = new int[3 + totalNests][3];
				for (int j = 0; j < totalNests; j++) {
					// The first half of the nests become type 27 and the rest type 28. For
					// example, 4 nests give 27, 27, 28, 28, and 3 give 27, 28, 28. The max(1, ...)
					// keeps a single nest from dividing by zero.
					spawnList[j][0] = 27 + Math.min(1, j / Math.max(1, totalNests / 2));
					randomIndex = Math.abs(random.nextInt()) % indexList.size();
					int[] tempPos = (int[]) indexList.elementAt(randomIndex);
					indexList.removeElementAt(randomIndex);
					x = tempPos[0];
					y = tempPos[1];
					// The point becomes the nest's bottom centre.
					spawnList[j][1] = x - magSize[0] / 2;
					spawnList[j][2] = y - magSize[1];
				}
				indexList.removeAllElements();
				// The type 29 unit stands at this fixed point, type 30 goes right beside it, and
				// type 40 is stacked on top of type 30.
				int[] commanderPos = {
						300, 180
				};
				spawnList[spawnList.length - 3] = new int[] {
						29, commanderPos[0], commanderPos[1]
				};
				Unit jugUnit = new Unit(null, 29, 0, 0);
				spawnList[spawnList.length - 2] = new int[] {
						30, commanderPos[0] + jugUnit.getFrameWidth(), commanderPos[1]
				};
				jugUnit.release();
				Unit stackedUnit = new Unit(null, 40, 0, 0);
				spawnList[spawnList.length - 1] = new int[] {
						40, commanderPos[0], spawnList[spawnList.length - 2][2] - stackedUnit.getFrameHeight()
				};
				stackedUnit.release();
				// The first two nest rows are given types 25 and 26 in place of the half-and-half
				// split set above.
				spawnList[0][0] = 25;
				spawnList[1][0] = 26;
			} else if (gameId == 7) {
				// Game 7 starts at stage 1 of the base class and has one spawn, a type 46 unit at
				// (417, 144).
				super.stage = 1;
				layerPaths = new String[] {
						"m7X", "m7"
				};
				animConfigs = new int[][] {
						{
								20, 25
						}, {
								9, 10
						}
				};
				animTicks = GameCanvas.frameRate * 60 * 60 * 24 * 365;
				overlayPaths = new String[] {
						"m7X", "m7X"
				};
				spawnList = new int[][] {
						{
								46, 417, 144
						}
				};
				overlaySprite = ((GameCanvas) super.game).loadSprite("o7", 1, 1);
				// Two "o7" copies meet at the first layer's horizontal centre: the left one ends
				// there and the right one, drawn mirrored, starts there.
				spriteOffsets = new int[][] {
						{
								(layers[0][0].length * LevelScreen.tileSize[0]) / 2 - overlaySprite.frameWidth, rowGap
						}, {
								(layers[0][0].length * LevelScreen.tileSize[0]) / 2, rowGap
						}
				};
			}

			this.status = 82;
			if (bobWave != null) {
				setBobWave(bobWave, bobPeriod);
			}
			// Tile layers must be built before spawnGrass and before resetLevel places units on
			// them.
			if (layers != null) {
				loadTileMap(layers, layerPaths, triggerLayers, overlayPaths, extraWidth, animConfigs, animTicks);
			}
			if (grassConfig != null) {
				spawnGrass(layers[0][0].length * LevelScreen.tileSize[0], grassConfig[0], grassConfig[1], grassConfig[2], grassConfig[3]);
			}
			((GameCanvas) super.game).queueSounds(sounds, new byte[] {
					0, 2
			});
			// The temporary layer, path and grass arrays are released once loadTileMap and
			// spawnGrass have consumed them; stageData keeps the layers from the table.
			releaseArrays(layers);
			releaseArrays(layerPaths);
			releaseArrays(triggerLayers);
			releaseArrays(overlayPaths);
			releaseArrays(grassConfig);
			this.status = 86;
			// resetLevel sets the scroll and places units, so updateCamera must come after it.
			resetLevel();
			this.status = 92;
			updateCamera();
			this.status = 100;
			GameCanvas.running = true;
			((GameCanvas) super.game).finish();
			begin();
		} catch (Exception exception) {
		}
	}

	/**
	 * Restores a game to the start of the current stage, given by pendingCount: scroll, counters,
	 * weapon, timer, unit tables, script texts, spawned units and a lane. Exceptions are caught
	 * and dropped, leaving the reset partly done.
	 */
	public final void resetLevel() {
		super.resetLevel();
		try {
			scrollOffset[0] = scrollOffsets[gameId][0];
			scrollOffset[1] = scrollOffsets[gameId][1];
			// Centres the view on the screen centre moved back by the start scroll.
			moveTo(super.game.getWidth() / 2 - scrollOffset[0], super.game.getHeight() / 2 - scrollOffset[1]);
			Unit.deathCount = 0;
			Unit.pickupCount = 0;
			// Game 3 always uses weapon sequence 3; the other games use their level number.
			byte seqType = 3;
			if (gameId != 3) {
				seqType = level;
			}

			setWeapon(seqType, ammoTotals[super.pendingCount]);
			pendingState = super.idleState;
			// Seconds to milliseconds, for example 30 becomes 30000.
			startTimer((long) (delaysSeconds[super.pendingCount] * 1000));
			resetTransition();
			// Resets all Unit state, so it must come before the units below are added.
			loadUnitTypes(unitTypes[super.pendingCount]);
			if (stageData[2] != null && stageData[3][0] != null) {
				loadStrings(stageData[2], stageData[3][0]);
			}
			// After the spawns, some games group units under a parent unit built from the stage
			// tiles. These loops scan only the first ten unit slots and stop at the first empty
			// slot.
			if (spawnList != null) {
				for (int i = 0; i < spawnList.length; i++) {
					addUnit(new Unit(null, spawnList[i][0], spawnList[i][1], spawnList[i][2]), addToFront);
				}
				if (gameId == 1 && tutorialState == 1) {
					clampBounds[1] = 5 * LevelScreen.tileSize[1];
				} else if (gameId == 4) {
					// Game 4: a type 48 unit becomes parent of every cat (22) and type 23 unit
					// found and is added behind them.
					Unit rakeUnit = new Unit(48, 1, 1, stageTiles, stageColors, new int[] {
							1, -1
					}, new Unit[0]);
					for (int i = 0; i < 10; i++) {
						if (units[i] == null) {
							break;
						}
						if (units[i].typeId == 23 || units[i].typeId == 22) {
							rakeUnit.addChild(units[i]);
						}
					}
					addUnit(rakeUnit, false);
				} else if (gameId == 5) {
					// Game 5: each cap gets a jar (type 47) under it as its parent until
					// min(limits[3], limits[0]) jars exist. Any further caps cause jars at a
					// random x on a random lane with no child.
					int jarCount = 0;
					for (int i = 0; i < 10; i++) {
						if (units[i] == null) {
							break;
						}
						if (units[i].typeId == 24) {
							if (jarCount < Math.min(limits[3], limits[0])) {
								addUnit(new Unit(47, units[i].getPosition()[0] + (units[i].getFrameWidth() - hitOffset[0]) / 2, units[i].getPosition()[1] + units[i].getFrameHeight() - hitOffset[1], null, new int[] {
										10
								}, null, new Unit[] {
										units[i]
								}), false);
							} else {
								addUnit(new Unit(47, Math.abs(random.nextInt()) % (mapSize[0] - hitOffset[0]), lanePositions[Math.abs(random.nextInt()) % lanePositions.length] - hitOffset[1], null, new int[] {
										10
								}, null, new Unit[0]), false);
							}
							++jarCount;
						}
					}
					if (tutorialState == 1) {
						clampBounds[1] = 6 * LevelScreen.tileSize[1];
					}
				} else if (gameId == 7) {
					// Game 7: a type 49 unit becomes parent of the type 46 and 45 units. Tiles are
					// reset to frame 0 and units are drawn below layer 1 again.
					Unit wizardUnit = new Unit(49, 1, 1, stageTiles, stageColors, null, new Unit[0]);
					for (int i = 0; i < 10; i++) {
						if (units[i] == null) {
							break;
						}
						if (units[i].typeId == 46 || units[i].typeId == 45) {
							wizardUnit.addChild(units[i]);
						}
					}
					addUnit(wizardUnit, true);
					layersSwapped = false;
					animateTiles(0);
				}
			}
			// Picks one lane value at random from this level's grid data.
			setLane((byte) gridData[Math.abs(random.nextInt()) % gridData.length]);
			stateChanged = false;
			pendingAction = -1;
		} catch (Exception exception) {
		}
	}

	/**
	 * Rebuilds Unit's shared state for a list of type IDs. The "AI" table gives five tables per
	 * type: sections 0 to 3 indexed by level, section 4 always by its first entry.
	 */
	private void loadUnitTypes(int[] typeIds) {
		Unit.resetAll();
		Unit.init(this, mapSize[0], super.game.getHeight(), level, viewMode, gameId);
		Unit.preloadSprites(typeIds);
		int[][][][] guiData = GameCanvas.relink(((GameCanvas) super.game).readBytes("AI"));
		for (int i = 0; i < typeIds.length; i++) {
			Unit.setTypeTables(typeIds[i], guiData[0][level][typeIds[i]], guiData[1][level][typeIds[i]], guiData[2][level][typeIds[i]], guiData[3][level][typeIds[i]], guiData[4][0][typeIds[i]]);
		}
	}

	/**
	 * True only for a unit in state 11 or 12 whose game's sum comes to exactly 1. Each term is a
	 * limit minus (total - count) for a type. For example, game 2 at stage 0 with limits[0] = 4,
	 * total 4 and count 1 gives 4 - 3 = 1, so true.
	 */
	public final boolean canHit(Unit unit) {
		int hitLimit = 0;
		if (unit.state == 12 || unit.state == 11) {
			if (gameId == 1) {
				if (super.pendingCount == 0) {
					hitLimit = hitLimit + limits[0];
					hitLimit = hitLimit - (unitTypeTotals[1] - unitTypeCounts[1]);
					hitLimit = hitLimit + limits[0] * limits[1];
					hitLimit = hitLimit - (unitTypeTotals[0] - unitTypeCounts[0]);
				} else if (unit.typeId == 7) {
					hitLimit = hitLimit + limits[2];
					hitLimit = hitLimit - (unitTypeTotals[6] - unitTypeCounts[6]);
				}
			} else if (gameId == 2) {
				if (super.pendingCount == 0) {
					hitLimit = hitLimit + limits[0];
					hitLimit = hitLimit - (unitTypeTotals[17] - unitTypeCounts[17]);
				} else {
					hitLimit = hitLimit + limits[1];
					hitLimit = hitLimit - (unitTypeTotals[20] - unitTypeCounts[20]);
				}
			} else if (gameId == 4) {
				hitLimit = hitLimit + limits[0];
				hitLimit = hitLimit - (unitTypeTotals[22] - unitTypeCounts[22]);
				hitLimit = hitLimit + limits[1];
				hitLimit = hitLimit - (unitTypeTotals[23] - unitTypeCounts[23]);
			} else if (gameId == 5) {
				if (unit.typeId == 24 || unit.typeId == 7) {
					hitLimit = hitLimit + limits[0];
					hitLimit = hitLimit - (unitTypeTotals[24] - unitTypeCounts[24]);
					hitLimit = hitLimit + limits[1];
					hitLimit = hitLimit - (unitTypeTotals[6] - unitTypeCounts[6]);
				}
			} else if (gameId == 6) {
				if (super.pendingCount == 0) {
					hitLimit = hitLimit + limits[0];
					hitLimit = hitLimit - (unitTypeTotals[28] - unitTypeCounts[28]);
					hitLimit = hitLimit - (unitTypeTotals[27] - unitTypeCounts[27]);
					hitLimit = hitLimit - (unitTypeTotals[25] - unitTypeCounts[25]);
					hitLimit = hitLimit - (unitTypeTotals[26] - unitTypeCounts[26]);
				} else {
					// Game 6 after stage 0 ignores the counts: only a type 37 unit in state 12
					// passes.
					if (unit.typeId == 37 && unit.state == 12) {
						hitLimit = 1;
					}
				}
			} else if (gameId == 7) {
				if (unit.typeId == 46) {
					hitLimit = 1;
				}
			}
		}
		if (hitLimit == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Called with a script step number; each game branch starts stages, spawns new waves, or sets
	 * pendingState when its win or fail test holds.
	 */
	public final void onStageChange(int step) {
		if (gameId == 0) {
			if (step == 0) {
				startStage(0);
			} else {
				if (step <= 3) {
					Unit allyUnit = findUnit((byte) 0);
					if (allyUnit != null && allyUnit.state != 11 && allyUnit.state != 12 && allyUnit.state != 14) {
						allyUnit.setState((byte) 0, false);
					}
				}
				// Game 0 latches over two calls: while the latch is zero and no type 0 unit is
				// left, it stores waitTicks. A later call that sees the stored value starts that
				// stage.
				if (hitCounts[step] == 0) {
					if (unitTypeCounts[0] <= 0) {
						hitCounts[step] = super.waitTicks;
					}
				} else {
					startStage(step);
				}
			}
			// Game 0 refills ammo and power whenever they run out, so it never reaches the
			// power-out end.
			if (ammo + reserve <= 0) {
				ammo = 1;
				reserve = ammoTotals[super.pendingCount];
			}
			if (power <= 0) {
				power = maxPower;
			}
		} else if (gameId == 1) {
			if (step == 0) {
				startStage(0);
			} else if (step == 1) {
				if (unitTypeCounts[1] + unitTypeCounts[0] <= 0) {
					startStage(1);
					// pendingCount is advanced after startStage(1), so the ammo and delay below
					// belong to the next stage. A value of -1 means none.
					super.pendingCount++;
					if (tutorialState == 1) {
						tutorialState = 2;
					}
					if (ammoTotals[super.pendingCount] > -1) {
						setWeapon(super.weaponType, ammoTotals[super.pendingCount]);
					}
					if (delaysSeconds[super.pendingCount] > -1) {
						startTimer((long) (delaysSeconds[super.pendingCount] * 1000));
					}
				} else if (unitTypeCounts[1] * limits[1] + unitTypeCounts[0] <= 1 && unitTypeTotals[1] < limits[0] && unitTypeCounts[1] < limits[3]) {
					for (int i = 0; i < Math.min(limits[3], limits[0] - unitTypeTotals[1]); i++) {
						Unit newDrone;
						(newDrone = new Unit(null, 1, 0, 155)).setPosition(super.mapSize[0] + i * (newDrone.getFrameWidth() * 3 / 2), newDrone.getPosition()[1]);
						addUnit(newDrone, true);
					}
				}
			} else {
				// Any step past 1 in game 1 wins once no type 6 unit is left.
				if (unitTypeCounts[6] <= 0) {
					pendingState = super.winState;
					stateChanged = true;
				}
			}
			checkEndState();
		} else if (gameId == 2) {
			if (step == 0) {
				startStage(0);
			} else if (step == 1) {
				if (unitTypeCounts[17] <= 0) {
					startStage(1);
					super.pendingCount++;
					if (ammoTotals[super.pendingCount] > -1) {
						setWeapon(super.weaponType, ammoTotals[super.pendingCount]);
					}
					if (delaysSeconds[super.pendingCount] > -1) {
						startTimer((long) (delaysSeconds[super.pendingCount] * 1000));
					}
				}
			} else if (step == 2) {
				// Game 2 tops the type 20 units up to limits[2] alive while fewer than limits[1]
				// have appeared. Each new one is built from a different random type 18 unit, so
				// enough type 18 units must be present.
				if (unitTypeTotals[20] < limits[1] && unitTypeCounts[20] < limits[2]) {
					Vector enemyList = new Vector();
					for (int i = 0; i < units.length; i++) {
						if (units[i] == null) {
							break;
						}
						if (units[i].typeId == 18) {
							enemyList.addElement(units[i]);
						}
					}
					int needCount = limits[2] - unitTypeCounts[20];
					for (int i = 0; i < needCount; i++) {
						Unit sourceEnemy = (Unit) enemyList.elementAt(Math.abs(random.nextInt()) % enemyList.size());
						enemyList.removeElement(sourceEnemy);
						Unit batUnit = new Unit(sourceEnemy, 20, 0, 0);
						addUnit(batUnit, true);
					}
				} else if (countActive() <= 0) {
					pendingState = super.winState;
					stateChanged = true;
				}
				for (int i = 0; i < 10; i++) {
					if (units[i] == null) {
						break;
					}
					// Type 20 units step one pixel toward the sign of the lane's offset during
					// part of each half-second. With frameRate 20 and an offset twice
					// laneOffsets[1], the window is 40 / 10 = 4 of every 10 ticks.
					if (units[i].typeId == 20 && super.waitTicks % (GameCanvas.frameRate / 2) < (Math.abs(laneOffsets[lane] / laneOffsets[1]) * GameCanvas.frameRate) / 10) {
						units[i].setPosition(units[i].getPosition()[0] + (Math.abs(laneOffsets[lane])) / laneOffsets[lane], units[i].getPosition()[1]);
					}
				}
			}
			checkEndState();
		} else if (gameId == 3) {
			if (step == 0) {
				startStage(0);
			}
			// Game 3 reports a win on any of these three tests, including the timer running out.
			if (unitCount <= 0 || getElapsed() <= 0 || canAdvance()) {
				pendingState = super.winState;
				stateChanged = true;
			}
		} else if (gameId == 4) {
			if (step == 0) {
				startStage(0);
			} else if (step == 1) {
				// Checks run in priority order: losing the type 21 unit or the timer fails,
				// clearing all others wins, canAdvance or no power fails, and only then are more
				// units spawned.
				if (unitTypeCounts[21] <= 0 || getElapsed() <= 0) {
					pendingState = super.failState;
					startStage(2);
				} else if (countActive() - unitTypeCounts[21] <= 0) {
					pendingState = super.winState;
					startStage(1);
				} else if (canAdvance() || isPowerOut()) {
					pendingState = super.failState;
					startStage(2);
				} else if (unitTypeCounts[22] <= 1 && unitTypeTotals[22] < limits[0]) {
					for (int i = 0; i < Math.min(limits[2], limits[0] - unitTypeTotals[22]); i++) {
						Unit rakeUnit;
						if ((rakeUnit = findUnit((byte) 48)) != null) {
							Unit catUnit;
							(catUnit = new Unit(null, 22, 0, buttonY[0])).setPosition((Math.abs(random.nextInt()) % 2) * (mapSize[0] + catUnit.getFrameWidth()) - ((i + 1) * catUnit.getFrameWidth() * 3) / 2, catUnit.getPosition()[1] - catUnit.getFrameHeight());
							rakeUnit.addChild(catUnit);
							addUnit(catUnit, true);
						}
					}
				} else if (unitTypeTotals[23] <= 0 && unitTypeTotals[22] >= limits[0] - 1) {
					for (int i = 0; i < limits[1]; i++) {
						Unit rakeUnit;
						if ((rakeUnit = findUnit((byte) 48)) != null) {
							Unit batUnit = new Unit(null, 23, 0, buttonY[0]);
							int nestIndex = Math.abs(random.nextInt()) % 2;
							batUnit.setPosition(stageTiles[0][nestIndex][0] + stageTiles[0][nestIndex][2] / 2 - batUnit.getFrameWidth() / 2, batUnit.getPosition()[1] - batUnit.getFrameHeight());
							rakeUnit.addChild(batUnit);
							addUnit(batUnit, true);
						}
					}
				}
			}
		} else if (gameId == 5) {
			if (step == 0) {
				startStage(0);
			} else if (step == 1) {
				// Stage 1 starts once caps spawned reach two short of limits[0].
				if (unitTypeTotals[24] >= limits[0] - 2) {
					startStage(1);
				}
			}
			// Runs on every step: adds one cap while fewer than limits[3] are alive and fewer than
			// limits[0] have appeared; otherwise it wins once no active unit is left.
			if (unitTypeCounts[24] < limits[3] && unitTypeTotals[24] < limits[0]) {
				Unit jarUnit;
				// With a one-in-two chance, a cap is spawned in a random jar's mouth, provided
				// that jar is not in state 13. Otherwise it comes in from an edge.
				if (Math.abs(random.nextInt()) % 2 == 0 && (jarUnit = findUnitFrom((byte) 47, Math.abs(random.nextInt()) % units.length)) != null && jarUnit.state != 13) {
					Unit capUnit;
					(capUnit = new Unit(null, 24, 0, 0)).setPosition(jarUnit.getPosition()[0] + (jarUnit.getFrameWidth() / 2 - capUnit.getFrameWidth() / 2), jarUnit.getPosition()[1] + jarUnit.getFrameHeight() - capUnit.getFrameHeight() - 1);
					jarUnit.addChild(capUnit);
					addUnit(capUnit, true);
				} else {
					Unit capUnit;
					(capUnit = new Unit(null, 24, 0, 0)).setPosition(-capUnit.getFrameWidth() + (mapSize[0] + capUnit.getFrameWidth()) * (Math.abs(random.nextInt()) % 2), lanePositions[Math.abs(random.nextInt()) % lanePositions.length] - capUnit.getFrameHeight());
					addUnit(capUnit, true);
				}
			} else if (countActive() <= 0) {
				pendingState = super.winState;
				stateChanged = true;
			}
			checkEndState();
		} else if (gameId == 6) {
			if (step == 0) {
				startStage(0);
			} else if (step == 1) {
				// Once all nest types 25 to 28 are gone, game 6 moves to its second stage and sets
				// that stage's ammo.
				if (unitTypeCounts[28] + unitTypeCounts[27] + unitTypeCounts[25] + unitTypeCounts[26] <= 0) {
					startStage(1);
					super.pendingCount++;
					if (ammoTotals[super.pendingCount] > -1) {
						setWeapon(super.weaponType, ammoTotals[super.pendingCount]);
						return;
					}
				} else if (checkEndState()) {
					if (pendingAction == 1) {
						Unit jugUnit;
						if ((jugUnit = findUnit((byte) 30)) != null) {
							jugUnit.takeDamage(100, true);
						}
					}
				} else if (unitTypeCounts[28] + unitTypeCounts[27] + unitTypeCounts[26] + unitTypeCounts[25] < limits[1] && unitTypeTotals[28] + unitTypeTotals[27] + unitTypeTotals[26] + unitTypeTotals[25] < limits[0]) {
					// Otherwise one nest of type 27 or 28 is added while under limits[1] alive and
					// limits[0] in total, on a random row a quarter screen in from each side.
					addUnit(new Unit(null, 27 + Math.abs(random.nextInt()) % 2, Math.abs(random.nextInt()) % (mapSize[0] - (super.game.getWidth() / 4) * 2) + (super.game.getWidth() / 4), rowPositions[Math.abs(random.nextInt()) % rowPositions.length] + Math.abs(random.nextInt()) % 6), true);
				}
			} else if (step == 2) {
				// In the second stage the type 31 unit decides: when the timer runs out, it is
				// fired at once. Its state 12 then wins and state 11 fails; with no outcome yet,
				// canAdvance fails.
				Unit oCatUnit;
				if ((oCatUnit = findUnit((byte) 31)) != null) {
					if (getElapsed() <= 0) {
						fireAt(oCatUnit.getPosition()[0] + 1, oCatUnit.getPosition()[1] + 1, false);
					}
					if (oCatUnit.state == 12) {
						pendingState = super.winState;
						startStage(2);
					} else if (oCatUnit.state == 11) {
						pendingState = super.failState;
						startStage(3);
					}
				}
				if (pendingState == super.idleState && canAdvance()) {
					pendingState = super.failState;
					startStage(3);
				}
			}
		} else if (gameId == 7) {
			if (step == 0) {
				startStage(0);
			} else if (step == 1) {
				if (unitTypeCounts[46] <= 0) {
					pendingState = super.winState;
					startStage(1);
				} else if (getElapsed() <= 0) {
					pendingState = super.failState;
					startStage(2);
				} else {
					checkEndState();
				}
			}
		}
	}

	/**
	 * Called when a script stage ends. Most branches set stateChanged so getNextState can report
	 * pendingState; game 1 and 6 branches also prepare the next stage.
	 */
	public final void onStageEnd(int step) {
		if (gameId == 0) {
			firing = false;
			if (step == 4) {
				finishRound();
			}
		} else if (gameId == 1) {
			if (step == 1) {
				if (delaysSeconds[super.pendingCount] > -1) {
					startTimer((long) (delaysSeconds[super.pendingCount] * 1000));
				}
				stateChanged = true;
				Unit newDrone;
				// limits[2] - 1 type 6 units line up from the view's right edge at y 80, spaced
				// 1.5 frame widths. -cameraPos[0] serves as the view's left edge elsewhere in this
				// class.
				for (int i = 0; i < limits[2] - 1; i++) {
					(newDrone = new Unit(null, 6, super.game.getWidth() - cameraPos[0], 80)).setPosition(newDrone.getPosition()[0] + i * (newDrone.getFrameWidth() + newDrone.getFrameWidth() / 2), newDrone.getPosition()[1]);
					addUnit(newDrone, true);
				}
			}
		} else if (gameId == 4) {
			if (step == 1 || step == 2) {
				stateChanged = true;
			}
		} else if (gameId == 5) {
			Unit newDrone;
			if (step == 1) {
				for (int i = 0; i < limits[1] - 1; i++) {
					(newDrone = new Unit(null, 6, super.game.getWidth() - cameraPos[0], 80)).setPosition(newDrone.getPosition()[0] + i * (newDrone.getFrameWidth() + newDrone.getFrameWidth() / 2), newDrone.getPosition()[1]);
					addUnit(newDrone, true);
				}
			} else if (step == 2 || step == 3) {
				stateChanged = true;
			}
		} else if (gameId == 6) {
			Unit jugUnit;
			if (step == 1) {
				if (delaysSeconds[super.pendingCount] > -1) {
					startTimer((long) (delaysSeconds[super.pendingCount] * 1000));
				}
				// Rebuilds the scene for game 6's second stage. The type 30 unit is kept, 12
				// pixels further right, all other units are cleared and reloaded, a type 31 unit
				// is added, and clamping and the camera are set to its vertical span.
				if ((jugUnit = findUnit((byte) 30)) != null) {
					int[] jugPos = {
							jugUnit.getPosition()[0] + 12, jugUnit.getPosition()[1], jugUnit.getFrameWidth(), jugUnit.getFrameHeight()
					};
					jugUnit.release();
					clearUnits();
					loadUnitTypes(unitTypes[super.pendingCount]);
					jugUnit = new Unit(null, 30, jugPos[0], jugPos[1]);
					addUnit(jugUnit, false);
					addUnit(new Unit(null, 31, 0, 0), false);
					clampBounds = null;
					clampBounds = new int[] {
							0, jugUnit.getPosition()[1], mapSize[0], jugUnit.getPosition()[1] + Unit.frameSizes[jugUnit.typeId][0][3]
					};
					moveTo(jugUnit.getPosition()[0], clampBounds[1] + Unit.frameSizes[jugUnit.typeId][0][3] / 3);
					super.shotState = 2;
				}
			} else if (pendingState != super.idleState) {
				stateChanged = true;
			}
		} else if (gameId == 7) {
			if (step >= 1 && pendingState != super.idleState) {
				stateChanged = true;
			}
		} else {
			stateChanged = true;
		}
		// Any pending end cause overrides the branches above and reports the fail state.
		if (pendingAction >= 0) {
			pendingState = super.failState;
			stateChanged = true;
		}
	}

	/**
	 * Handles numbered script events. Game 0 uses events 12 to 21, game 7 uses 7 to 10, and games
	 * 1 and 5 use 1 and 2; games 2, 3, 4 and 6 do nothing here.
	 */
	public final void onEvent(int value, int eventId) {
		if (gameId == 0) {
			if (eventId == 12) {
				clearUnits();
				Unit crocUnit = new Unit(null, 0, 0, 155);
				// Value 0 brings the type 0 unit in from just left of the view in state 2; any
				// other value puts it idle at the view centre.
				if (value == 0) {
					crocUnit.setPosition(-cameraPos[0] - crocUnit.getFrameWidth(), crocUnit.getPosition()[1]);
					crocUnit.setState((byte) 2, true);
					moveTo(-cameraPos[0] + super.game.getWidth() / 2, crocUnit.getPosition()[1] + crocUnit.getFrameHeight() / 2);
				} else {
					crocUnit.setPosition(-cameraPos[0] + super.game.getWidth() / 2 - crocUnit.getFrameWidth() / 2, crocUnit.getPosition()[1]);
					crocUnit.setState((byte) 0, true);
					moveTo(crocUnit.getPosition()[0] + crocUnit.getFrameWidth() / 2, crocUnit.getPosition()[1] + crocUnit.getFrameHeight() / 2);
				}
				crocUnit.setFacing(false);
				addUnit(crocUnit, false);
			} else if (eventId == 13) {
				// playPhase is set to 0 around each handleKeys or handleCommand call and restored
				// to 2 after it.
				if (super.shotState == 0) {
					super.playPhase = 0;
					handleKeys(new int[] {
							-5
					});
					super.playPhase = 2;
					refreshScene();
					Unit allyUnit;
					if ((allyUnit = findUnit((byte) 0)) != null) {
						moveTo(allyUnit.getPosition()[0] + allyUnit.getFrameWidth() / 2, allyUnit.getPosition()[1] + allyUnit.getFrameHeight() / 2);
					}
				}
			} else if (eventId == 14) {
				if (super.shotState != 0) {
					super.playPhase = 0;
					handleCommand(-7, GameCanvas.szoaText);
					super.playPhase = 2;
					refreshScene();
				}
			} else if (eventId == 15) {
				super.playPhase = 0;
				handleCommand(-6, GameCanvas.sonText);
				super.playPhase = 2;
				refreshScene();
			} else if (eventId == 16) {
				super.playPhase = 0;
				handleKeys(new int[] {
						-5
				});
				super.playPhase = 2;
			} else if (eventId == 17) {
				setLane((byte) 0);
			} else if (eventId == 18 || eventId == 19 || eventId == 20 || eventId == 21) {
				Unit allyUnit;
				if ((allyUnit = findUnit((byte) 0)) != null) {
					if (eventId == 21) {
						allyUnit.setLifeTicks(0);
					} else {
						// Events 18 to 20 set the life ticks to one below stage threshold 0, 1 or
						// 2; event 21 sets them to 0.
						allyUnit.setLifeTicks(Unit.stageThresholds[0][eventId - 18] - 1);
					}
				}
			}
		} else if (gameId != 1 && gameId != 5) {
			if (gameId == 7) {
				Unit wizardUnit;
				if (eventId == 7 || eventId == 8 || eventId == 9 || eventId == 10) {
					if ((wizardUnit = findUnit((byte) 46)) != null) {
						// Events 7 to 10 move the type 46 unit onto hitZones[eventId - 7] and
						// record that spot as dragOrigin; event 7 also resets its state and
						// facing.
						wizardUnit.setPosition(hitZones[eventId - 7][0] - wizardUnit.getFrameWidth() / 2, hitZones[eventId - 7][1] - wizardUnit.getFrameHeight());
						if (eventId == 7) {
							wizardUnit.broadcastState((byte) 14);
							wizardUnit.setFacing(false);
							wizardUnit.setState((byte) 0, true);
						}
						dragOrigin[0] = wizardUnit.getPosition()[0];
						dragOrigin[1] = wizardUnit.getPosition()[1];
					}
				}
				// Event 8 returns early so that event 10's removal check is skipped.
				if (eventId == 8) {
					layersSwapped = true;
					return;
				}
				if (eventId == 10 && (wizardUnit = findUnit((byte) 46)) != null) {
					removeUnit(wizardUnit);
				}
			}
		} else {
			Unit droneUnit;
			// Game 1 event 1 lines up min(limits[0], limits[3]) type 1 units from the view's right
			// edge, spaced 1.5 frame widths.
			if (gameId == 1 && eventId == 1) {
				for (int i = 0; i < Math.min(limits[0], limits[3]); i++) {
					(droneUnit = new Unit(null, 1, super.game.getWidth() - cameraPos[0], 155)).setPosition(droneUnit.getPosition()[0] + i * (droneUnit.getFrameWidth() * 3 / 2), droneUnit.getPosition()[1]);
					addUnit(droneUnit, true);
				}
			}
			if (eventId == 2) {
				if (gameId == 1) {
					clearUnits();
					loadUnitTypes(unitTypes[super.pendingCount]);
				}
				(droneUnit = new Unit(null, 6, 0, 80)).setPosition(-cameraPos[0] - droneUnit.getFrameWidth(), droneUnit.getPosition()[1]);
				addUnit(droneUnit, true);
			}
		}
	}

	/**
	 * Moves units each transition frame, then in mode 1 fills offset with a pan or slide from
	 * elapsed and duration. Fractions run from elapsed 0 to duration.
	 */
	public final void onTransitionStep(int mode, int eventId, int[] offset, int elapsed, int duration) {
		for (int i = 0; i < 10; i++) {
			if (units[i] == null) {
				break;
			}
			if (units[i].typeId == 1) {
				units[i].moveHorizontal();
				units[i].reverseVertical();
				// A type 1 unit that leaves past the left edge wraps to the map's right edge.
				if (units[i].getPosition()[0] + units[i].getFrameWidth() < 0) {
					units[i].setPosition(super.mapSize[0], units[i].getPosition()[1]);
				}
			} else if (units[i].typeId == 6) {
				units[i].bob(7);
				// Type 6 units are kept in the middle half of the view, pushed two pixels per
				// call.
				if (units[i].getPosition()[0] + cameraPos[0] < super.game.getWidth() / 4) {
					units[i].setPosition(units[i].getPosition()[0] + 2, units[i].getPosition()[1]);
				} else if (units[i].getPosition()[0] + cameraPos[0] > super.game.getWidth() * 3 / 4) {
					units[i].setPosition(units[i].getPosition()[0] - 2, units[i].getPosition()[1]);
				}
			} else if (units[i].typeId == 0) {
				if (units[i].getPosition()[0] + cameraPos[0] < (super.game.getWidth() - units[i].getFrameWidth()) / 2) {
					units[i].moveHorizontal();
				} else if (units[i].state == 2) {
					units[i].setState((byte) 0, true);
				} else if (units[i].state == 11 || units[i].state == 12) {
					if (units[i].isIdle()) {
						// The loop stops right after a removal, so later units wait until the next
						// call.
						removeUnitAt(i);
						break;
					}
				}
			}
			units[i].lateUpdate(viewPos, currentViewSize());
		}
		if (mode == 1) {
			if (gameId == 1 || gameId == 5) {
				if (eventId == 3) {
					// Slides from 80 down to 0 over the duration, and event 4 from 0 up to 80;
					// with duration 10 and elapsed 5, both give 40.
					offset[1] = (80 * (duration - elapsed)) / duration;
				} else if (eventId == 4) {
					offset[1] = (80 * elapsed) / duration;
				}
			} else if (gameId == 4) {
				if (eventId == 11) {
					Unit catUnit;
					if ((catUnit = findUnit((byte) 21)) != null && catUnit.state != 11 && catUnit.state != 12 && catUnit.state != 14) {
						catUnit.takeDamage(1000, true);
					}
				}
			} else if (gameId == 6) {
				Unit jugUnit;
				if (eventId == 6) {
					if ((jugUnit = findUnit((byte) 30)) != null) {
						// Pans toward the type 30 unit, then clamps the total scroll to [screen
						// width - map width, 0].
						offset[0] = ((jugUnit.getPosition()[0] - (super.game.getWidth() / 2 - scrollOffset[0])) * (duration - elapsed)) / duration;
						offset[0] = Math.max(super.game.getWidth() - super.mapSize[0], Math.min(0, -offset[0] + scrollOffset[0])) - scrollOffset[0];
						moveTo(super.game.getWidth() / 2 - cameraPos[0], jugUnit.getPosition()[1] + jugUnit.getFrameHeight() / 2);
					}
				}
			} else if (gameId == 7) {
				if (eventId == 3) {
					// Game 7 slides upward instead: event 3 goes from 0 to -80, and event 4 goes
					// from -80 back to 0 while the type 46 unit rises from 20 pixels below
					// dragOrigin.
					offset[1] = (-80 * elapsed) / duration;
				} else if (eventId == 4) {
					offset[1] = (-80 * (duration - elapsed)) / duration;
					Unit wizardUnit;
					if ((wizardUnit = findUnit((byte) 46)) != null) {
						wizardUnit.setPosition(dragOrigin[0], dragOrigin[1] + (20 * (duration - elapsed)) / duration);
					}
				} else if (eventId == 6 || eventId == 7 || eventId == 8 || eventId == 9 || eventId == 10) {
					Unit wizardUnit;
					if ((wizardUnit = findUnit((byte) 46)) != null) {
						if (eventId == 6) {
							offset[0] = ((wizardUnit.getPosition()[0] - (super.game.getWidth() / 2 - scrollOffset[0])) * (duration - elapsed)) / duration;
							offset[0] = Math.max(super.game.getWidth() - super.mapSize[0], Math.min(0, -offset[0] + scrollOffset[0])) - scrollOffset[0];
							dragOrigin[0] = wizardUnit.getPosition()[0];
							dragOrigin[1] = wizardUnit.getPosition()[1];
						} else if (eventId != 7) {
							// Interpolates from the target hitZones[eventId - 7] at elapsed 0 back
							// to dragOrigin at the end.
							wizardUnit.setPosition(dragOrigin[0] + ((hitZones[eventId - 8 + 1][0] - wizardUnit.getFrameWidth() / 2) - dragOrigin[0]) * (duration - elapsed) / duration, dragOrigin[1] + ((hitZones[eventId - 8 + 1][1] - wizardUnit.getFrameHeight()) - dragOrigin[1]) * (duration - elapsed) / duration);
						}
					}
				} else if (eventId == 11) {
					animateTiles(1);
				}
			}
		}
	}

	/**
	 * Kind 1 adds limits[1] type 0 units spread across the area at y 150; a width of 90 with
	 * limits[1] = 3 gives x, x + 30 and x + 60. Kinds 47 and 50 damage units in a blast box.
	 */
	public final void spawnUnit(byte kind, int x, int y, int width, int height) {
		if (kind == 1) {
			for (int i = 0; i < limits[1]; i++) {
				addUnit(new Unit(null, 0, x + (i * width) / limits[1], 150), true);
			}
			return;
		}
		if (kind == 50 || kind == 47) {
			int[] boundsBox = super.hitBlastBox;
			int[] xy = super.lastHit;
			if (kind == 47) {
				// Kind 47 uses areaBlastBox around the area's centre. Kind 50 uses the last hit
				// point and hitBlastBox.
				boundsBox = areaBlastBox;
				xy = new int[] {
						x + width / 2, y + height / 2
				};
			}
			// Only games 1 and 5 apply the blast. It scans up to 30 slots, skips types 6 and 50,
			// and tests each unit's centre point as a 1 by 1 rectangle.
			if (gameId == 1 || gameId == 5) {
				for (int i = 0; i < 30; i++) {
					if (units[i] == null) {
						break;
					}
					switch (units[i].typeId) {
						case 6:
						case 50:
							break;
						default:
							if (Unit.rectOverlap(xy[0] + boundsBox[0], xy[1] + boundsBox[1], boundsBox[2], boundsBox[3], units[i].getPosition()[0] + units[i].getFrameWidth() / 2, units[i].getPosition()[1] + units[i].getFrameHeight() / 2, 1, 1)) {
								if (units[i].health > 0) {
									units[i].takeDamage(100, true);
								}
							}
							break;
					}
				}
			}
		}
	}

	/**
	 * Games 2 and 3 never count as out of power.
	 */
	public final boolean isPowerOut() {
		if (power <= 0 && gameId != 2 && gameId != 3) {
			return true;
		}
		return false;
	}

	/**
	 * True in game 1 while shotState is 3 in stage 0, in game 5 while shotState is 3, and
	 * throughout game 6's second stage.
	 */
	public final boolean isFixedMap() {
		if ((gameId == 1 && shotState == 3 && super.pendingCount == 0) || (gameId == 5 && shotState == 3) || (gameId == 6 && super.pendingCount == 1)) {
			return true;
		}
		return false;
	}

	public final byte getNextState() {
		if (stateChanged) {
			return pendingState;
		}
		return super.idleState;
	}

	/**
	 * Game 4 draws two mirrored halves around the map centre. For the back pass it draws piece 0
	 * and one strip chosen by animFrame; for the front pass it draws piece 4, then piece 3 fixed
	 * to the screen bottom. Game 7 draws its two copies.
	 */
	private void drawOverlay(Graphics g, boolean front) {
		if (gameId == 4) {
			int[] xy = {
					super.mapSize[0] / 2 - overlaySprite.frameWidth + cameraPos[0], 130 + cameraPos[1]
			};
			int[] spriteIds = {
					4
			};
			if (!front) {
				spriteIds = new int[] {
						0, animFrame == 0 ? 1 : 2
				};
			}
			// the right half is the mirrored left half
			for (int j = 0; j < 2; j++) {
				// The right half starts two frame widths further right. A mirrored piece with
				// offset o and width w is drawn at x - o - w, the reflection of x + o.
				xy[0] += j * 2 * overlaySprite.frameWidth;
				overlaySprite.setMirror(j == 1);
				for (int i = 0; i < spriteIds.length; i++) {
					overlaySprite.setPosition2(xy[0] + spriteOffsets[spriteIds[i]][0] - j * (2 * spriteOffsets[spriteIds[i]][0] + spriteRects[spriteIds[i]][2]), xy[1] + spriteOffsets[spriteIds[i]][1]);
					overlaySprite.paintClipped(g, spriteRects[spriteIds[i]][0], spriteRects[spriteIds[i]][1], spriteRects[spriteIds[i]][2], spriteRects[spriteIds[i]][3]);
				}
			}
			if (front) {
				for (int i = 0; i < 2; i++) {
					overlaySprite.setMirror(i == 1);
					// Piece 3 is placed relative to the screen, 10 pixels above its bottom, and
					// shifted by however far the camera has moved vertically from the start
					// scroll.
					overlaySprite.setPosition2(super.game.getWidth() / 2 - (1 - i) * overlaySprite.frameWidth, super.game.getHeight() - spriteRects[3][3] + 10 - (cameraPos[1] - scrollOffset[1]));
					overlaySprite.paintClipped(g, spriteRects[3][0], spriteRects[3][1], spriteRects[3][2], spriteRects[3][3]);
				}
			}
		} else if (gameId == 7) {
			for (int j = 0; j < spriteOffsets.length; j++) {
				overlaySprite.setMirror(j == 1);
				overlaySprite.setPosition2(spriteOffsets[j][0] + cameraPos[0], spriteOffsets[j][1] + cameraPos[1]);
				overlaySprite.paint(g);
			}
		}
	}

	/**
	 * Orders tile layers and units per game. Game 2 and game 7 put units between the two layers.
	 * Game 4 puts units between its overlay passes. Game 6's second stage hides the type 31 unit
	 * in the back pass while idle in playPhase 0, and draws only that unit in the front pass.
	 */
	public final void drawLayers(Graphics graphics, TiledLayer[] layers, boolean overlayPass, boolean drawActive) {
		Unit smokeUnit;
		if (!overlayPass) {
			if (gameId == 2) {
				layers[0].paint(graphics);
				drawUnits(graphics, overlayPass, drawActive);
				layers[1].paint(graphics);
			} else if (gameId == 6 && super.pendingCount == 1) {
				for (int i = 0; i < layers.length; i++) {
					layers[i].paint(graphics);
				}
				for (int i = 0; i < 10; i++) {
					if (units[i] == null) {
						break;
					}
					if (pendingState == super.idleState && super.playPhase == 0) {
						if (units[i].typeId != 31) {
							drawUnit(graphics, units[i], overlayPass);
						}
					} else {
						drawUnit(graphics, units[i], overlayPass);
					}
				}
			} else if (gameId == 7) {
				layers[0].paint(graphics);
				if (!layersSwapped) {
					drawUnits(graphics, overlayPass, drawActive);
				}
				layers[1].paint(graphics);
				if (layersSwapped) {
					drawUnits(graphics, overlayPass, drawActive);
				}
				drawOverlay(graphics, false);
			} else {
				for (int i = 0; i < layers.length; i++) {
					layers[i].paint(graphics);
				}
				if (gameId == 4) {
					drawOverlay(graphics, false);
					drawUnits(graphics, overlayPass, drawActive);
					drawOverlay(graphics, true);
				} else {
					drawUnits(graphics, overlayPass, drawActive);
				}
			}
		} else {
			if (gameId == 2) {
				layers[0].paint(graphics);
				drawUnits(graphics, overlayPass, drawActive);
			} else if (gameId == 4) {
				layers[0].paint(graphics);
				drawUnits(graphics, overlayPass, drawActive);
				layers[1].paint(graphics);
			} else if (gameId == 6 && super.pendingCount == 1) {
				for (int i = 0; i < layers.length; i++) {
					layers[i].paint(graphics);
				}
				if ((smokeUnit = findUnit((byte) 31)) != null && drawActive) {
					drawUnit(graphics, smokeUnit, overlayPass);
				}
			} else if (gameId == 7) {
				layers[0].paint(graphics);
				drawUnits(graphics, overlayPass, drawActive);
				layers[1].paint(graphics);
			} else {
				for (int i = 0; i < layers.length; i++) {
					layers[i].paint(graphics);
				}
				drawUnits(graphics, overlayPass, drawActive);
			}
		}
	}

	/**
	 * Releases the tables and sprite and nulls the fields; load must run again before this screen
	 * is reused.
	 */
	public final void dispose() {
		super.dispose();
		releaseArrays(levelData);
		levelData = null;
		releaseArrays(stageData);
		stageData = null;
		GameCanvas.disposeAll(overlaySprite);
		overlaySprite = null;
		releaseArrays(spriteRects);
		spriteRects = null;
		releaseArrays(spriteOffsets);
		spriteOffsets = null;
		releaseArrays(spawnList);
		spawnList = null;
		clampBounds = null;
		limits = null;
		releaseArrays(delaysSeconds);
		delaysSeconds = null;
		releaseArrays(stageTiles);
		stageTiles = null;
		stageColors = null;
		releaseArrays(unitTypes);
		unitTypes = null;
		releaseArrays(ammoTotals);
		ammoTotals = null;
		dragOrigin = null;
		releaseArrays(endMenu);
		endMenu = null;
		releaseArrays(endOptions);
		endOptions = null;
		releaseArrays(scrollOffsets);
		scrollOffsets = null;
	}

	/**
	 * Builds the text array for a script, then passes both to setStages. IDs 1 to 999 become a
	 * zero-padded resource name, for example 7 gives "D007". IDs 232 and 511 get limits[0]
	 * inserted where rxText appears.
	 */
	public final void loadStrings(int[][][] script, int[][] textIds) {
		String[][] texts = new String[textIds.length][0];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = new String[textIds[i].length];
			for (int j = 0; j < texts[i].length; j++) {
				// -1 marks a missing text, 0 an empty one
				if (textIds[i][j] == -1) {
					texts[i][j] = placeholder;
				} else if (textIds[i][j] == 0) {
					texts[i][j] = "";
				} else {
					texts[i][j] = ((GameCanvas) super.game).readString("D" + String.valueOf(1000 + textIds[i][j]).substring(1));
					if (textIds[i][j] == 232) {
						texts[i][j] = ((GameCanvas) super.game).formatText(texts[i][j], GameCanvas.rxText, String.valueOf(limits[0]));
					} else if (textIds[i][j] == 511) {
						texts[i][j] = ((GameCanvas) super.game).formatText(texts[i][j], GameCanvas.rxText, String.valueOf(limits[0]));
					}
				}
				// A first value of 12 is replaced by this game's entry in typeSequence. Since this
				// changes the script array in place, later calls on the same script find the
				// replaced value.
				if (script[i][j][0] == 12) {
					script[i][j][0] = typeSequence[gameId];
				}
			}
		}
		setStages(script, texts);
	}

	// starts the end stage for the first end condition that holds
	private boolean checkEndState() {
		// Causes are checked in order: power out, then timer, then canAdvance. The first that
		// holds picks the end stage, 0 to 2, in the end script.
		pendingAction = -1;
		if (isPowerOut()) {
			pendingAction = 0;
		} else if (getElapsed() <= 0) {
			pendingAction = 1;
		} else if (canAdvance()) {
			pendingAction = 2;
		}
		if (pendingAction >= 0) {
			loadStrings(endMenu, endOptions);
			startStage(pendingAction);
			return true;
		}
		return false;
	}

}
