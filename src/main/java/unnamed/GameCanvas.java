/*
 * Runs the main canvas of a MIDP game: it loads sprites, texts and binary tables from one resource
 * archive, plays an intro logo animation, then shows a loading screen with a progress bar and a
 * random item card, and keeps settings, high scores, unlock flags, coins and item flags in a
 * RecordCache. The constructor calls initialize, which must come before loadPhase, and loadPhase
 * expects phases 0 to 3 in order, since phase 1 uses text read in phase 0. openScreen turns cup,
 * mg and nn messages into screens, and buildMessage writes the mg layout it reads. The static
 * running flag ends the wait that finish blocks on, while shared helpers draw message labels, text
 * boxes and frames and play prioritised sounds.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends GameContext {

	/**
	 * Index 0 fills selected frames, text boxes and the item card, index 2 fills unselected frames
	 * and is the cursor color, and indexes 3 and 1 are the scroll colors given to both list views.
	 */
	public static final int[] palette = { 1782330, 7864319, 3300205, 0 };

	public static final int cursorColor = palette[2];

	/**
	 * boxBounds is x, y, width and height of the box drawn by drawTextBox, and layoutBoxes
	 * rewrites x, y and width once. frameSize takes the pause sprite's frame size and gives
	 * drawFrame its default height. pageScores holds 17 values saved under ps plus the index.
	 * itemFlags keeps nine flags in indexes 0 to 8 and, in index 9, a count of flags that
	 * saveItemFlags turned from 0 to 1.
	 */
	public static int[] scrollColors = { palette[3], palette[1] },
	boxBounds = { 34, 85, 173, 170 }, frameSize = { 166, 21 }, pageScores = new int[17], itemFlags = new int[10];

	public static int lineSpacing = 5;

	public static String[] menuLabels;

	public static String rxText = "", hsnText = "", spmText = "", spsText = "", sntText = "",
	scrText = "", senText = "", sbkText = "", sysText = "", snoText = "", szoaText = "",
	sbtaText = "", srbText = "", suaaText = "", sugText = "", sonText = "", sofText = "";

	/**
	 * Indexed by the choice passed to drawTextBox, one entry per mustSprite frame, and subtracted
	 * from the pause sprite's centre x.
	 */
	public static final byte[] alignOffsets = { 26, 33, 25, 37, 30, 15, 21, 13, 31, 33, 26, 20, 38, 26 };
	
	public static String newlineToken = "";

	public static final String
	newline = new String(new char[] { '\n' });

	/**
	 * Both are first derived from the initial boxBounds; layoutBoxes recomputes them once the
	 * screen and pause sprite sizes are known, and initialize sets textBounds[1] to 16.
	 */
	public static int[] 
	listBounds = { boxBounds[0] + boxBounds[2] + 10 - 4, boxBounds[1], 2, boxBounds[3] },
	textBounds = { boxBounds[2] + 20 - 4, 10 };
	
	/**
	 * Indexed by section, rank (0 highest) and then 0 for the name or 1 for the score as decimal
	 * text.
	 */
	public static String[][][] scoreTable = new String[3][5][2];
	
	/**
	 * Keys are built by appending section and rank digits, so section 0, rank 1 gives nm01 and
	 * sc01.
	 */
	public static String scorePrefix = "sc", namePrefix = "nm";
	
	public static String savedGameKey = "ng", soundKey = "so", vibrationKey = "vo", levelKey = "lu", stageKey = "gs", difficultyKey = "gd", coinKey = "cs", pageKey = "ps",
	itemKey = "ig";
	
	public static int campaignStage, campaignDifficulty;

	private ImageArchive archive;

	public static final byte[] freePlayLevels = { 1, 2, 3, 4, 5, 6, 7 };
	
	public static final byte[][] campaignLevels = { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 1, 2, 3, 4, 5, 6, 7 }, { 1, 2, 3, 4, 5, 6, 7 } };

	private String unlockFlags = null;

	public static int fontPalette = 0;

	public static int FONT_PALETTE_COUNT = 3;

	private static final int[] paletteColors = { 16711422, 0, 65280 };

	public int[][] glyphTable = null;

	/**
	 * sprites[0] is the two-frame side background, sprites[1] the progress marker, sprites[2] the
	 * item icons with one frame per item, and sprites[3] the image that blinks at 100 percent.
	 */
	public static Sprite[] sprites = null;

	/**
	 * Item icon frame size plus twice offsetXY, set in initialize.
	 */
	public static int[] spriteSizes = { 0, 0 };

	public static final int[] zeroFlags = { 0 };

	public static int[] offsetXY = { 0, 0 };

	public static int frameRate = 20;
	
	private final String[] copyrightText = {"\u00A9"};

	private Sprite introImage = null;

	/**
	 * Intro timing in steps of frameRate / 10 ticks, two ticks at 20 frames per second. phaseEnds
	 * works out to 43, 47, 53, 80, 86 and 90, each counted from the last phaseTimes entry, 40.
	 */
	private int[] phaseTimes = { 5, 30, 35, 40 }, phaseEnds = {
			phaseTimes[phaseTimes.length - 1] + 3,
			phaseTimes[phaseTimes.length - 1] + 7,
			phaseTimes[phaseTimes.length - 1] + 13,
			phaseTimes[phaseTimes.length - 1] + 40,
			phaseTimes[phaseTimes.length - 1] + 46,
			phaseTimes[phaseTimes.length - 1] + 50 };

	/**
	 * The three pieceRects rows drawn on each logo step: the block, a row the animation changes,
	 * and the strip.
	 */
	private int[] pieceIndexes = { 0, 0, 7 };

	/**
	 * Each row is a source rectangle in logoSheet (x, y, width, height) followed by the x and y
	 * offset where it lands relative to the logo origin. Row 0 is the 56 by 56 block, rows 1 to 6
	 * are slices taken from y 56 of the sheet, and row 7 is the 76 by 10 strip drawn 62 pixels
	 * down.
	 */
	private int[][] pieceRects = { { 0, 0, 56, 56, 0, 0 },
			{ 0, 56, 12, 56, 0, 0 }, { 12, 56, 12, 56, 12, 0 },
			{ 24, 56, 20, 56, 16, 0 }, { 44, 56, 12, 56, 32, 0 },
			{ 56, 56, 12, 56, 36, 0 }, { 68, 56, 12, 56, 44, 0 },
			{ 0, 112, 76, 10, -6, 62 } };

	private Sprite logoSheet = null;

	/**
	 * Releases a Sprite, or by recursion every Sprite inside nested Object arrays. Null is
	 * skipped, and anything else, including primitive arrays, fails a cast and is ignored through
	 * the caught ClassCastException.
	 */
	public static final void disposeAll(Object what) {
		if (what == null) {
			return;
		}
		try {
			if (what.getClass().isArray()) {
				final Object[] array = (Object[]) what;
				for (int i = 0; i < array.length; i++) {
					disposeAll(array[i]);
				}
				return;
			} else {
				final Sprite sprite = (Sprite) what;
				sprite.release();
			}
		} catch (ClassCastException ex) {
		}

	}

	/**
	 * Sleeps one frame interval at a time, 50 ms at 20 frames per second, until running turns
	 * false, which drawScene does at the end of the intro and keyPressed does on a non-scroll key.
	 * If the intro data is still held, its two sprites are then released and pieceRects becomes
	 * null, which switches drawScene and keyPressed out of intro mode.
	 */
	public final void finish() {
		while (running) {
			try {
				Thread.sleep(1000 / frameRate);
			} catch (InterruptedException ex) {
			}
		}

		if (pieceRects != null) {
			introImage.release();
			introImage = null;
			logoSheet.release();
			logoSheet = null;
			phaseTimes = null;
			phaseEnds = null;
			pieceIndexes = null;
			pieceRects = null;
		}
		
	}

	/**
	 * Advanced by tick and wrapped at 1000; drawScene derives intro steps and the blink from it.
	 */
	private int frameTick = 1;
	
	public static String messageText = null;
	
	private int[] messagePos = { 0, 0 };
	
	public static String[] itemNames = new String[10];
	
	/**
	 * Index-aligned with itemNames; pickRandomItem puts the chosen entry into the description box.
	 */
	public String[] itemTexts = new String[itemNames.length];

	private String itemKeyPrefix = "I";
	
	/**
	 * Indexes into the table set read in loadPhase phase 3.
	 */
	private byte stageIndex = 0, bankIndex = 1, gridIndex = 2;
	
	public static int[] stageTable = null;
	
	public static int[][] bankTable = null, gridTable = null;

	/**
	 * Stays -1 until pickRandomItem runs, and drawScene skips the item card while it is negative.
	 */
	private int selectedItem = -1;
	
	/**
	 * boxBounds2 is x, y, width and height of the item description box, and choiceBounds is the
	 * narrow scroll column just right of it; pickRandomItem fills in both y values.
	 */
	private int[] boxBounds2 = { 0, 0, 170, 50 }, choiceBounds = {0, 0, 2, boxBounds2[3]};
	
	private ListView choicePanel = null;
	
	private Sprite backgroundSprite = null;

	/**
	 * Index 0 holds the wrapped left label and index 1 the right one, while lineCoords holds each
	 * side's x and bottom-line y. An empty array means that side is not painted.
	 */
	private String[][] wrappedLines = new String[2][0];
	
	private int[][] lineCoords = new int[2][2];
	
	private int[] buttonSize = {100, 12};

	public static int loadPhaseCount = 4;

	private Hud currentScene;

	/**
	 * The tick interval is 1000 / frameRate, 50 ms at 20.
	 */
	public GameCanvas(int displays, AppBase midlet) {
		super(displays, midlet);
		setTickInterval(1000 / frameRate);
		initialize();
		currentScene = new Hud(this, null, null);
		setScreen(currentScene, false);
	}

	private NameEntryScreen secondaryScreen;
	
	private boolean secondaryActive;

	/**
	 * Only record id 2, the id buildMessage uses, reaches dispatchMessage; other messages are
	 * dropped here.
	 */
	public final void handleMessage(Message msg) {
		if (msg.recordId == 2) {
			dispatchMessage(msg);
		}
	}
	
	/**
	 * The fields of "mg" are read in the exact order buildMessage writes them. Each action is
	 * cut to a byte.
	 */
	public final void openScreen(Message msg) {
		// A cup message drops any pending name entry, picks an item from indexes 5 to 8 for the
		// loading card, and builds a Hud from the message's next string and the message itself.
		if (msg.name.equals("cup")) {
			this.pickRandomItem(5, itemNames.length - 1);
			currentScene = null;
			secondaryScreen = null;
			secondaryActive = false;
			currentScene = new Hud(this, msg.readString(), msg);
			setScreen(currentScene, false);
		} else if (msg.name.equals("mg")) {
			// Picks from indexes 0 to 8; index 9 is never chosen because pickRandomItem leaves
			// maxIndex out.
			this.pickRandomItem(0, itemNames.length - 1);
			currentScene = null;
			byte levelNumber = (byte) msg.readInt(), difficulty = (byte) msg.readInt();
			boolean freePlay = msg.readBoolean();
			int score = msg.readInt();
			boolean offerShop = msg.readBoolean();
			byte[] actions = null;
			final int actionCount = msg.readInt();
			// actions stays null when the count is 0 or negative, so the level then starts without
			// preset actions.
			if (actionCount > 0) {
				final ByteArrayOutputStream rows = new ByteArrayOutputStream();
				for (int i = 0; i < actionCount; i ++) {
					rows.write((byte) msg.readInt());
				}
				actions = rows.toByteArray();
			}
			Screen scene = null;
			if (freePlay) {
				scene = new LevelScreen2(this, score, null, levelNumber, difficulty, freePlay);
			} else {
				// Before a campaign level whose gridTable row is non-empty, a Hud named ima opens
				// instead when the player has coins or a nonzero itemFlags[9]. This reads
				// gridTable, so loadPhase phase 3 must have run whenever offerShop is true.
				if (offerShop && levelNumber >= 0 && levelNumber < gridTable.length
						&& gridTable[levelNumber].length > 0) {
					if (coinCount > 0 || itemFlags[9] > 0) {
						scene = new Hud(this, "ima", msg);
					} else {
						scene = new LevelScreen2(this, score, actions, levelNumber, difficulty, freePlay);
					}
				} else {
					scene = new LevelScreen2(this, score, actions, levelNumber, difficulty, freePlay);
				}
			}
			setScreen(scene, false);
		} else if (msg.name.equals("nn")) {
			// While secondaryActive is true, showNotify hands display to the name entry screen,
			// until insertScore clears the flag.
			final int score = msg.readInt(), difficulty = msg.readInt();
			secondaryScreen = new NameEntryScreen(this, midlet, score, difficulty);
			secondaryActive = true;
		}

	}

	/**
	 * Segments are laid out as level, difficulty, freePlay, score, offerShop, action count, then
	 * one per action, so a null actions still writes count 0. Record id 2 routes the message through
	 * handleMessage.
	 */
	public final static Message buildMessage(byte levelNumber, byte difficulty,
			boolean freePlay, int score, boolean offerShop, int[] actions) {
		// With actions {4, 7} this builds eight segments: level, difficulty, freePlay, score,
		// offerShop, then 2, 4 and 7, each number as decimal text.
		byte[][] segments = new byte[6
				+ (actions != null ? actions.length : 0)][0];
		segments[0] = ("" + levelNumber).getBytes();
		segments[1] = ("" + difficulty).getBytes();
		segments[2] = Message.encodeBoolean(freePlay);
		segments[3] = ("" + score).getBytes();
		segments[4] = Message.encodeBoolean(offerShop);
		if (actions != null) {
			segments[5] = ("" + actions.length).getBytes();
			for (int i = 0; i < actions.length; i ++) {
				segments[6 + i] = ("" + actions[i]).getBytes();
			}
		} else {
			segments[5] = ("" + 0).getBytes();
		}
		return new Message(2, "mg",
				Message.joinLines(segments), null);
	}

	public final void showNotify() {
		if (!secondaryActive) {
			super.showNotify();
			return;
		}
		secondaryScreen.show();
	}
	
	public final void initialize() {
		// The archive must exist before any loader runs, and sprites[2] must be loaded before
		// spriteSizes is derived from it.
		archive = new ImageArchive("/zz.dat");
		sprites = new Sprite[5];

		sprites[0] = loadSprite("ld0", 1, 2);
		sprites[3] = loadSingleSprite("ld3");
		sprites[4] = loadSprite("ld4", 2, 1);
		sprites[1] = loadSprite("ld1", 1, 5);
		sprites[2] = loadSprite("ld2", 2, 5);

		spriteSizes[0] = sprites[2].frameWidth + offsetXY[0] * 2;
		spriteSizes[1] = sprites[2].frameHeight + offsetXY[1] * 2;

		textRenderer = unnamed.Font.getInstance(1);
		
		textRenderer.setFont(Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_PLAIN,
				Font.SIZE_SMALL), paletteColors);
		
		messagePanel = ListView.getInstance(textRenderer, getWidth());
		messagePanel.setColors(scrollColors[0], scrollColors[1], cursorColor);
		messagePanel.setLineSpacing(lineSpacing);
		
		Sprite.setClipBounds(this.getWidth(), this.getHeight());
		
		choicePanel = new ListView(textRenderer, getWidth());
		choicePanel.setColors(scrollColors[0], scrollColors[1], cursorColor);
		choicePanel.setLineSpacing(lineSpacing);

		// The first two-level table of the F entry; its length also goes to setCopyrightLines.
		glyphTable = relink(readBytes("F"))[0][0];
		setCopyrightLines(copyrightText, glyphTable.length);

		for (int i = 0; i < itemNames.length; i ++) {
			itemNames[i] = readString("I" + i);
			itemTexts[i] = readString("ID" + i);
		}

		// Centres the 170 wide description box: on a 240 wide screen x is 35, and the scroll
		// column starts at 35 + 170 + 2 = 207.
		boxBounds2[0] = (getWidth() - boxBounds2[2]) / 2;
		choiceBounds[0] = boxBounds2[0] + boxBounds2[2] + 2;
		textBounds[1] = 16;
		introImage = loadSingleSprite("p");
		logoSheet = loadSingleSprite("l");
	}

	public unnamed.Font textRenderer;

	public ListView messagePanel;

	public final void loadPhase(int phase) {
		if (phase == 0) {
			newlineToken = readString("NL").toUpperCase();
			rxText = readString("RX");
			hsnText = readString("HSN");
			spmText = readString("SPM").toUpperCase();
			spsText = readString("SPS").toUpperCase();
			sntText = readString("SNT").toUpperCase();
			senText = readString("SEN").toUpperCase();
			scrText = readString("SCR").toUpperCase();
			sbkText = readString("SBK").toUpperCase();
			sysText = readString("SYS").toUpperCase();
			snoText = readString("SNO").toUpperCase();
			szoaText = readString("SZOA").toUpperCase();
			sbtaText = readString("SBTA").toUpperCase();
			suaaText = readString("SUAA").toUpperCase();

			// The token was upper-cased as well, so it still matches the upper-cased text; each
			// occurrence becomes a line break.
			suaaText = formatText(suaaText, newlineToken, newline);

			srbText = readString("SRB").toUpperCase();
			sugText = readString("SUG").toUpperCase();
			sonText = readString("SON").toUpperCase();
			sofText = readString("SOF").toUpperCase();
			
			menuLabels = new String[14];
			
			menuLabels[0] = readString("MR");
			menuLabels[1] = readString("MNG");
			menuLabels[2] = readString("MA");
			menuLabels[3] = readString("MHS");
			menuLabels[4] = readString("MS");
			menuLabels[5] = readString("MH");
			menuLabels[6] = readString("MAT");
			menuLabels[7] = readString("MEX");
			menuLabels[8] = readString("MSU");
			menuLabels[9] = readString("IAT");
			menuLabels[10] = readString("RPT");
			menuLabels[11] = readString("PPT");
			menuLabels[12] = readString("BNS");
			menuLabels[13] = readString("DM3");
			
			readString("PAK");
			
			messageText = readString("LDG");
			return;
		}
		if (phase == 1) {
			// Any exception while loading the font images is swallowed and loading goes on.
			// pickRandomItem below centres messageText from phase 0, so phase 0 must come first.
			try {
				textRenderer.load(null, false, archive.loadEntry("if"),
						glyphTable, 11, FONT_PALETTE_COUNT);
			} catch (Exception ex) {
			}
			textRenderer.selectPalette(fontPalette);
			this.pickRandomItem(5, itemNames.length - 1);
			return;
		}
		if (phase == 2) {
			settingsStore = RecordCache.getInstance((byte) 0);
			// Default scores indexed by section and rank, used only for slots with no saved name.
			int[][] defaultScores = relink(readBytes("HS"))[0][0];
			for (int row = 0; row <= 2; row ++) {
				for (int col = 0; col < scoreTable[row].length; col ++) {
					scoreTable[row][col][0] = settingsStore.getString(namePrefix + row
							+ col);
					scoreTable[row][col][1] = settingsStore.getString(scorePrefix + row
							+ col);
					// A slot with no saved name takes the default name H0 plus its rank and the
					// default score for its section and rank; a slot with a saved name keeps the
					// score string saved with it.
					if (scoreTable[row][col][0] == null) {
						scoreTable[row][col][0] = readString("H0" + col);
						scoreTable[row][col][1] = String.valueOf(defaultScores[row][col]);
					}
				}
			}
			// An absent key reads as Integer.MIN_VALUE here. That leaves no saved game, sound off
			// and vibration on.
			noSavedGame = settingsStore.getInt(savedGameKey) > 0 ? false : true;
			vibrationEnabled = settingsStore.getInt(vibrationKey) == 0 ? false : true;
			SoundManager.setEnabled(settingsStore.getInt(soundKey) <= 0 ? false : true);
			// one world digit followed by three stage flags per world
			unlockFlags = "";
			// The default works out to 0FFF1FFF through 7FFF, 32 characters with every stage
			// locked; a saved string replaces it whole.
			for (int row = 0; row <= 7; row ++) {
				unlockFlags += String.valueOf(row);
				for (int col = 0; col < 3; col ++) {
					unlockFlags += "F";
				}
			}
			if (settingsStore.getString(levelKey) != null) {
				unlockFlags = settingsStore.getString(levelKey);
			}
			campaignStage = settingsStore.getInt(stageKey);
			if (campaignStage == Integer.MIN_VALUE) {
				campaignStage = 0;
			}
			campaignDifficulty = settingsStore.getInt(difficultyKey);
			if (campaignDifficulty == Integer.MIN_VALUE) {
				campaignDifficulty = 0;
			}
			// This and each value below fall back to 0 when their key is absent.
			coinCount = settingsStore.getInt(coinKey) == Integer.MIN_VALUE ? 0
					: settingsStore.getInt(coinKey);
			for (int i = 0; i < pageScores.length; i++) {
				pageScores[i] = settingsStore.getInt(pageKey + i);
				if (pageScores[i] == Integer.MIN_VALUE) {
					pageScores[i] = 0;
				}
			}
			for (int i = 0; i < itemFlags.length; i++) {
				itemFlags[i] = settingsStore.getInt(itemKey + i);
				if (itemFlags[i] == Integer.MIN_VALUE) {
					itemFlags[i] = 0;
				}
			}
			return;
		}
		if (phase == 3) {
			final int[][][] tables;
			// stageTable takes a single row, while bankTable and gridTable keep their full row
			// sets; openScreen indexes gridTable by level number.
			tables = relink(readBytes(itemKeyPrefix))[0];
			stageTable = tables[stageIndex][0];
			bankTable = tables[bankIndex];
			gridTable = tables[gridIndex];
		}
	}

	public final String readString(String key) {
		// Texts live under ~key#, while binary tables read by readBytes live under _key#. Any
		// exception, such as bytes that fail to decode, makes the key itself the returned text.
		byte[] bytes = archive.loadEntry("~" + key + "#");
		String text;
		try {
			text = new String(bytes, "UTF-8");
			if (text.length() > 0) {
				text = decodeText(text);
			}
		} catch (Exception ex) {
			text = key;
		}
		return text;
	}

	/**
	 * Every occurrence of token in text is replaced by value.
	 */
	public final String formatText(String text, String token, String value) {
		StringBuffer result = new StringBuffer();
		int start = 0;
		// An empty token ends the loop at once and the text comes back unchanged. Example: text
		// A|B|, token |, value newline: the match at 1 appends A and the value, the match at 3
		// appends B and the value, and then the empty tail from index 4 is added.
		for (int at; token.length() > 0 && (at = text.indexOf(token, start)) >= 0; start = at + token.length()) {
			result.append(text.substring(start, at)).append(value);
		}
		return result.append(text.substring(start)).toString();
	}

	/**
	 * The texts are shown as they are stored.
	 */
	public final String decodeText(String text) {
		return text;
	}

	// reads a four-level table of big-endian 16-bit values, every level prefixed by its length byte
	public static final int[][][][] relink(byte[] data) {
		int pos = 0;
		// Each length byte is read as a signed byte, so a count must lie in 0 to 127. Data 1, 1,
		// 1, 2, 0, 5, 0xFF, 0xFE yields one row inside one row inside one row, holding 5 and -2.
		int[][][][] arr1 = new int[data[0]][][][];
		pos++;
		for (int i = 0; i < arr1.length; i++) {
			arr1[i] = new int[data[pos]][][];
			pos++;
			for (int j = 0; j < arr1[i].length; j++) {
				arr1[i][j] = new int[data[pos]][];
				pos++;
				for (int k = 0; k < arr1[i][j].length; k++) {
					arr1[i][j][k] = new int[data[pos]];
					pos++;
					for (int l = 0; l < arr1[i][j][k].length; l++) {
						// The cast of the high part keeps the sign: bytes 0x01 0x02 give 258,
						// while 0xFF 0xFE give -256 | 254 = -2.
						arr1[i][j][k][l] = (short) ((data[pos] & 0xFF) << 8)
								| (short) (data[pos + 1] & 0xFF);
						pos += 2;
					}
				}
			}
		}
		return arr1;
	}

	public final void putString(String key, String value) {
		settingsStore.putString(key, value);
	}

	public final void putInt(String key, int value) {
		settingsStore.putInt(key, value);
	}
	
	public final void flushSettings() {
		settingsStore.flush();
	}

	/**
	 * Writes all 17 page scores; as in the other save methods, only a true flag calls
	 * flushSettings.
	 */
	public final void saveScores(boolean force) {
		for (int i = 0; i < pageScores.length; i++) {
			putInt(pageKey + i, pageScores[i]);
		}
		if (force) {
			flushSettings();
		}
	}

	public final void saveItemFlags(int[] newFlags, boolean force) {
		// Only indexes 0 to 8 are copied, and each one moving from 0 to 1 raises the counter in
		// index 9. With old flags 0, 1 and new flags 1, 1 in the first two places, the counter
		// rises by one. When newFlags is itemFlags itself, as in resetGame, the counter cannot
		// change.
		for (int i = 0; i < 9; i++) {
			if (itemFlags[i] == 0 && newFlags[i] == 1) {
				itemFlags[9]++;
			}
			itemFlags[i] = newFlags[i];
			putInt(itemKey + i, itemFlags[i]);
		}
		putInt(itemKey + 9, itemFlags[9]);
		if (force) {
			flushSettings();
		}
	}

	/**
	 * Mode 3 maps to 1, mode 0 maps to 2 once world 0 stage 0 is unlocked, and every other case
	 * maps to 3.
	 */
	public final byte pickMode(byte mode) {
		if (mode == 3) {
			return 1;
		}
		if (isUnlocked(0, 0) && mode == 0) {
			return 2;
		}
		return 3;
	}

	public final void saveProgress(int difficulty, int stage, boolean commit) {
		campaignDifficulty = difficulty;
		putInt(difficultyKey, campaignDifficulty);
		campaignStage = stage;
		putInt(stageKey, campaignStage);
		if (commit) {
			flushSettings();
		}
	}

	public final void saveCoins(int newCoins, boolean force) {
		coinCount = newCoins;
		putInt(coinKey, coinCount);
		if (force) {
			flushSettings();
		}
	}

	/**
	 * Every write below is made without flushing, and one flushSettings call ends the reset.
	 * Coins, the item flags with their counter, and page score 2 go to zero, the stage goes to 0
	 * and the difficulty to level; the other page scores are kept.
	 */
	public final void resetGame(boolean noSavedGame, byte level) {
		this.noSavedGame = noSavedGame;
		final int code = noSavedGame ? 0 : 1;
		putInt(savedGameKey, code);
		putInt(coinKey, 0);
		pageScores[2] = 0;
		saveScores(false);
		for (int i = 0; i < itemFlags.length; i++) {
			itemFlags[i] = 0;
		}
		saveItemFlags(itemFlags, false);
		saveCoins(0, false);
		saveProgress(level, 0, false);
		flushSettings();
	}

	private RecordCache settingsStore;

	/**
	 * Stored without calling flushSettings, as in setSoundEffects.
	 */
	public final void setVibration(boolean enabled) {
		vibrationEnabled = enabled;
		settingsStore.putInt(vibrationKey, vibrationEnabled ? 1 : 0);
	}

	public final void setSoundEffects(boolean enabled) {
		sfxEnabled = enabled;
		SoundManager.setEnabled(enabled);
		settingsStore.putInt(soundKey, enabled ? 1 : 0);
	}
	
	public boolean vibrationEnabled;
	
	public boolean noSavedGame;
	
	public static int coinCount;

	public final void vibrate(int i) {
		if (vibrationEnabled) {
			Display.getDisplay(midlet).vibrate(i);
		}
	}

	public final void insertScore(String name, int score, int section) {
		int pos = 0;
		// Walks down from rank 0 to the first stored score below the new one, so ties stay above
		// it. With 500, 400, 300, 200, 100 and a new 350, pos stops at 2, 300 and 200 move down,
		// 100 drops off, and only ranks 2 to 4 are rewritten and flushed. A score not above any
		// entry changes nothing. Stored scores must parse as integers.
		while (pos < 5) {
			if (score <= Integer
					.parseInt(scoreTable[section][pos][1])) {
				pos++;
				continue;
			}
			for (int row = 4; row > pos; row --) {
				scoreTable[section][row][0] = scoreTable[section][row - 1][0];
				scoreTable[section][row][1] = scoreTable[section][row - 1][1];
			}
			scoreTable[section][pos][0] = name;
			scoreTable[section][pos][1] = String.valueOf(score);
			for (int row = pos; row < scoreTable[section].length; row ++) {
				putString(namePrefix + section + row,
						scoreTable[section][row][0]);
				putString(scorePrefix + section + row,
						scoreTable[section][row][1]);
			}
			flushSettings();
			break;
		}
		// Runs in both cases, so showNotify returns to the normal path after name entry.
		secondaryActive = false;
	}

	public final boolean isUnlocked(int world, int stage) {
		// Each world owns four characters, its digit and then three stage flags, so the +1 skips
		// the digit: isUnlocked(1, 2) reads index 7, the last flag of 1FFF. With the default
		// string, world must be 0 to 7 and stage 0 to 2.
		return unlockFlags.charAt(world * 4 + stage + 1) == 'T';
	}

	public final void unlock(int world, int stage) {
		// Unlike the other setters, this flushes at once.
		char[] tmp = unlockFlags.toCharArray();
		tmp[world * 4 + stage + 1] = 'T';
		unlockFlags = String.valueOf(tmp);
		settingsStore.putString(levelKey, unlockFlags);
		flushSettings();
	}

	public final void showMessage(Screen onScreen, String left, String right) {
		onScreen.setLabels(left, right);
		// Both sides are cleared first, so a null label leaves that side empty and paintMessage
		// skips it.
		wrappedLines[0] = null;
		wrappedLines[0] = new String[0];
		wrappedLines[1] = null;
		wrappedLines[1] = new String[0];
		// Loaded on first use; its frame size replaces the 100 by 12 default in buttonSize.
		if (backgroundSprite == null) {
			backgroundSprite = loadSprite("swbg", 1, 1);
			buttonSize[0] = backgroundSprite.frameWidth;
			buttonSize[1] = backgroundSprite.frameHeight;
		}
		// Bottom text line for both sides: on a 320 high screen with a 12 high button it is 320 -
		// 6 - 4 = 310.
		lineCoords[0][1] = lineCoords[1][1] = getHeight() - buttonSize[1] / 2 - 4;
		int maxWidth;
		if (left != null) {
			wrappedLines[0] = null;
			wrappedLines[0] = messagePanel.wrapText(left, 1000);
			maxWidth = maxWidth(wrappedLines[0]);
			// Places the left background so its right edge lies 9 pixels past the widest line: a
			// widest line of 40 and a button of 100 give x -51 and a right edge at 49.
			lineCoords[0][0] = maxWidth - buttonSize[0] + 9;
		}
		if (right != null) {
			wrappedLines[1] = null;
			wrappedLines[1] = messagePanel.wrapText(right, 1000);
			maxWidth = maxWidth(wrappedLines[1]);
			// The right background starts the widest line plus 9 pixels in from the right screen
			// edge.
			lineCoords[1][0] = getWidth() - 9 - maxWidth;
		}
	}
	
	private int maxWidth(String[] lines) {
		int maxWidth = 0;
		for (int i = 0; i < lines.length; i ++) {
			maxWidth = Math.max(maxWidth, textRenderer.getTextWidth(lines[i]));
		}
		return maxWidth;
	}
	
	/**
	 * Fills a frame with one diagonally cut top corner, in palette 0 when selected and palette 2
	 * otherwise.
	 */
	public final void drawFrame(Graphics g, int x, int y, int w, int h, boolean grow, boolean selected) {
		if (selected) {
			g.setColor(palette[0]);
		} else {
			g.setColor(palette[2]);
		}
		// A negative h takes the default height; any other h moves y up by its difference from the
		// default, so the bottom edge stays where a default frame would end.
		if (h < 0) {
			h = frameSize[1];
		} else {
			y -= h - frameSize[1];
		}
		// With frameSize[1] at 21 the half is 10: the two rectangles leave a 10 by 10 gap at the
		// top corner, and the triangle fills its inner half to make the cut.
		if (grow) { // left
			g.fillRect(x + frameSize[1] / 2, y, w - frameSize[1] / 2, h);
			g.fillRect(x, y + frameSize[1] / 2, frameSize[1] / 2,
					h - frameSize[1] / 2);
			g.fillTriangle(x + frameSize[1] / 2, y, x + frameSize[1] / 2, y
					+ frameSize[1] / 2, x, y + frameSize[1] / 2);
		} else { // right
			g.fillRect(x, y, w - frameSize[1] / 2, h);
			g.fillRect(x + w - frameSize[1] / 2, y + frameSize[1] / 2, frameSize[1] / 2, h - frameSize[1] / 2);
			g.fillTriangle(x + w - frameSize[1] / 2, y, x + w
					- frameSize[1] / 2, y + frameSize[1] / 2, x + w, y
					+ frameSize[1] / 2);
		}
	}
	
	public final void paintMessage(Graphics g) {
		// Needs a prior showMessage, which loads backgroundSprite. For each side with lines, the
		// background moves up one line height per extra line, the strip under it is filled to
		// cover those lines, and the lines stack upward so the last sits on the lineCoords y. The
		// right side is mirrored, and its text starts 6 pixels in.
		if (wrappedLines[0].length > 0) {
			backgroundSprite.setMirror(false);
			backgroundSprite.setPosition2(lineCoords[0][0], getHeight() - backgroundSprite.frameHeight - (wrappedLines[0].length - 1)
					* textRenderer.getLineHeight());
			backgroundSprite.paint(g);
			g.setColor(1520188);
			g.fillRect(backgroundSprite.x, backgroundSprite.y + backgroundSprite.frameHeight, backgroundSprite.frameWidth, (wrappedLines[0].length - 1) * textRenderer.getLineHeight());
			for (int p = 0; p < wrappedLines[0].length; p ++) {
				textRenderer.drawText(g, wrappedLines[0][p], 3, lineCoords[0][1] - (wrappedLines[0].length - 1 - p)
						* textRenderer.getLineHeight());
			}
		}
		if (wrappedLines[1].length > 0) {
			backgroundSprite.setMirror(true);
			backgroundSprite.setPosition2(lineCoords[1][0], getHeight() - backgroundSprite.frameHeight - (wrappedLines[1].length - 1)
					* textRenderer.getLineHeight());
			backgroundSprite.paint(g);
			g.setColor(1520188);
			g.fillRect(backgroundSprite.x, backgroundSprite.y + backgroundSprite.frameHeight, backgroundSprite.frameWidth, (wrappedLines[1].length - 1) * textRenderer.getLineHeight());
			for (int p = 0; p < wrappedLines[1].length; p ++) {
				textRenderer.drawText(g, wrappedLines[1][p], lineCoords[1][0] + 6, lineCoords[1][1] - (wrappedLines[1].length - 1 - p)
						* textRenderer.getLineHeight());
			}
		}
	}

	public final int getButtonHeight() {
		return buttonSize[1];
	}

	public final void pickRandomItem(int minIndex, int maxIndex) {
		// maxIndex must exceed minIndex, or the modulus divides by zero; the modulus leaves
		// maxIndex out, so 5 and 9 give picks from 5 to 8. The icon, description box and loading
		// message positions are laid out here for drawScene.
		selectedItem = Math.abs(new Random().nextInt()) % (maxIndex - minIndex)
				+ minIndex;
		sprites[2].setPosition2((getWidth() - 170) / 2 + offsetXY[0], getHeight() / 2 + 20 + offsetXY[1]);
		// The box starts 20 pixels below the icon: with zero offsets the icon y is height / 2 +
		// 20, so the box y is height / 2 + 40 + icon height.
		boxBounds2[1]
				= choiceBounds[1]
				= sprites[2].y - offsetXY[1] * 2
				+ spriteSizes[1] + 20;
		choicePanel.reset();
		choicePanel.setText(itemTexts[selectedItem], boxBounds2, choiceBounds, false);
		messagePos[0] = (getWidth() - textRenderer.getTextWidth(messageText)) / 2;
		messagePos[1] = getHeight() / 2 - 20;
	}

	public final void tick() {
		// Wrapping keeps the counter small; at 20 frames per second the intro ends at tick 180,
		// well before the wrap.
		frameTick = (frameTick + 1) % 1000;
	}

	/**
	 * Frame 0 is drawn with its bottom edge at mid-screen and frame 1 with its top there, each at
	 * both side edges with the right copy mirrored. translation pushes frame 0 up and frame 1
	 * down. With height 320, frame height 200 and translation 0, frame 0 sits at y -40 and frame 1
	 * at y 160.
	 */
	public final void drawBackground(Graphics g, int translation) {
		sprites[0].setFrame(0);
		for (int p = 0; p < 2; p ++) {
			// left
			sprites[0].setFrame(p);
			sprites[0].setMirror(false);
			sprites[0].setPosition2(0, (p - 1)
					* (sprites[0].frameHeight - getHeight() / 2) + getHeight() / 2
					* p + (p * 2 - 1) * translation);
			sprites[0].paint(g);
			// right
			sprites[0].setFrame(p);
			sprites[0].setMirror(true);
			sprites[0].setPosition2(getWidth() - sprites[0].frameWidth,
					(p - 1) * (sprites[0].frameHeight - getHeight() / 2)
							+ getHeight() / 2 * p + (p * 2 - 1) * translation);
			sprites[0].paint(g);
		}
	}

	/**
	 * While pieceRects is non-null this draws the intro; afterwards it draws the loading screen,
	 * with progress as a percentage. Intro steps are frameTick / (frameRate / 10), so frameRate
	 * must be at least 10.
	 */
	public final void drawScene(Graphics g, int progress) {
		if (pieceRects != null) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			int translation = 0;
			// From step 86 the screen stays black, and at step 90 running turns false so finish
			// can return.
			if (frameTick / (frameRate / 10) >= phaseEnds[4]) {
				if (frameTick / (frameRate / 10) >= phaseEnds[5]) {
					running = false;
					return;
				}
				return;
			}
			int[] rect = null;
			// Before step 40 the intro image shows. The bars open over steps 0..5 and close again
			// over steps 30..35.
			if (frameTick / (frameRate / 10) < phaseTimes[phaseTimes.length - 1]) {
				rect = new int[] {
						(getWidth() - introImage.frameWidth) / 2,
						(getHeight() - introImage.frameHeight) / 2,
						introImage.frameHeight };
				introImage.setPosition2(rect[0], rect[1]);
				introImage.paint(g);
				if (frameTick / (frameRate / 10) < phaseTimes[0]) {
					translation = rect[2] / 2
							* (phaseTimes[0] - frameTick / (frameRate / 10))
							/ phaseTimes[0];
				} else if (frameTick / (frameRate / 10) > phaseTimes[1]) {
					translation = rect[2]
							/ 2
							* (frameTick / (frameRate / 10) - phaseTimes[1])
							/ (phaseTimes[2] - phaseTimes[1]);
				}
			} else {
				// The logo origin is centred horizontally on the 56 wide block and vertically on
				// the block plus the strip, 62 + 10 pixels tall. rect[2] is 56, the height the
				// bars work on.
				rect = new int[] {
						(getWidth() - pieceRects[0][2]) / 2,
						(getHeight() - pieceRects[7][5] - pieceRects[7][3]) / 2,
						pieceRects[0][3] };
				for (int row = 0; row < pieceIndexes.length; row ++) {
					logoSheet.setPosition2(rect[0]
							+ pieceRects[pieceIndexes[row]][4], rect[1]
							+ pieceRects[pieceIndexes[row]][5]);
					logoSheet.paintClipped(g,
							pieceRects[pieceIndexes[row]][0],
							pieceRects[pieceIndexes[row]][1],
							pieceRects[pieceIndexes[row]][2],
							pieceRects[pieceIndexes[row]][3]);
				}
				// Steps 40 to 42: the bars cover the whole block, 28 pixels from each edge, while
				// a black band over the strip shrinks as cover grows from 0 to 10. At frameTick
				// 82, cover is 10 * (82 - 80) / (3 * 2) = 3.
				if (frameTick / (frameRate / 10) < phaseEnds[0]) {
					final int cover = pieceRects[7][3]
							* (frameTick - phaseTimes[phaseTimes.length - 1] * (frameRate / 10))
							/ ((phaseEnds[0] - phaseTimes[phaseTimes.length - 1]) * (frameRate / 10));
					g.setColor(0);
					g.fillRect(0, rect[1] + pieceRects[7][5] + cover, getWidth(),
							pieceRects[7][3] - cover);
					translation = pieceRects[0][3] / 2;
				} else if (frameTick / (frameRate / 10) < phaseEnds[1]) {
					translation = pieceRects[0][3]
							/ 2
							* (phaseEnds[1] * (frameRate / 10) - frameTick)
							/ ((phaseEnds[1] - phaseEnds[0]) * (frameRate / 10));
				} else if (frameTick / (frameRate / 10) < phaseEnds[2]) {
					// Steps 47 to 52 draw slice rows 1 to 6 in turn over the block; steps 53 to 79
					// then set the entry back to 0, redrawing the block itself.
					pieceIndexes[1] = 1 + frameTick / (frameRate / 10)
							- phaseEnds[1];
				} else if (frameTick / (frameRate / 10) < phaseEnds[3]) {
					pieceIndexes[1] = 0;
				} else if (frameTick / (frameRate / 10) < phaseEnds[4]) {
					final int cover = pieceRects[7][3]
							* (phaseEnds[4] * (frameRate / 10) - frameTick)
							/ ((phaseEnds[4] - phaseEnds[3]) * (frameRate / 10));
					g.setColor(0);
					g.fillRect(0, rect[1] + pieceRects[7][5] + cover, getWidth(),
							pieceRects[7][3] - cover);
					translation = pieceRects[0][3]
							/ 2
							* (frameTick - phaseEnds[3] * (frameRate / 10))
							/ ((phaseEnds[4] - phaseEnds[3]) * (frameRate / 10));
				}
			}
			// Two black bars of height translation cut into the top and bottom of the rect[2] high
			// area.
			if (translation > 0) {
				g.setColor(0);
				g.fillRect(0, rect[1], getWidth(), translation);
				g.fillRect(0, rect[1] + rect[2] - translation, getWidth(),
						translation);
			}
			return;
		}
		drawBackground(g, 0);
		if (selectedItem >= 0) {
			textRenderer.drawText(g, messageText, messagePos[0], messagePos[1]);
			sprites[2].setPosition2((getWidth() - 170) / 2 + offsetXY[0], getHeight() / 2 + 20 + offsetXY[1]);
			g.setColor(palette[0]);
			// The card fills from the icon's middle to 170 pixels right of the icon's left edge,
			// and the name is centred in the space right of the icon.
			g.fillRect((getWidth() - 170) / 2 + spriteSizes[0] / 2, sprites[2].y - offsetXY[1], 170 - spriteSizes[0] / 2, spriteSizes[1]);
			ListView.drawTab(g, sprites[2].x
					- offsetXY[0], sprites[2].y
					- offsetXY[1], 4415339);
			sprites[2].setFrame(selectedItem);
			sprites[2].paint(g);
			textRenderer.drawText(g, itemNames[selectedItem], sprites[2].x + spriteSizes[0] + (170 - spriteSizes[0] - textRenderer.getTextWidth(itemNames[selectedItem])) / 2, sprites[2].y + spriteSizes[1] / 2 - 4);
			choicePanel.paint(g, true);
		}
		g.setColor(7335166);
		g.fillRect(0, getHeight() / 2 - 1, getWidth() * progress / 100, 3);
		g.setColor(0xffffff);
		g.drawLine(0, getHeight() / 2, getWidth() * progress / 100,
				getHeight() / 2);
		// The marker uses its last frame and rides the right end of the progress bar.
		sprites[1].setFrame(sprites[1].getFrameCount() - 1);
		sprites[1].setPosition2(getWidth() * progress / 100,
				getHeight() / 2 - sprites[1].frameHeight / 2);
		sprites[1].paint(g);
		// Once progress reaches 100, sprites[3] blinks: it shows for the first half of every
		// frameRate ticks, 10 of each 20.
		if (progress >= 100 && frameTick % frameRate < frameRate / 2) {
			sprites[3].setPosition2((getWidth() - sprites[3].frameWidth) / 2,
					getHeight() - sprites[3].frameHeight * 2);
			sprites[3].paint(g);
		}
	}

	private Sprite mustSprite = null;

	/**
	 * One frame row per menu label, so loadPhase phase 0 must have filled menuLabels.
	 */
	public final Sprite getMustSprite() {
		if (mustSprite == null) {
			mustSprite = loadSprite("must", 1, menuLabels.length);
		}
		return mustSprite;
	}

	public final void releaseMustSprite() {
		disposeAll(mustSprite);
		mustSprite = null;
	}

	/**
	 * Loading also copies the frame size into frameSize, which drawFrame and layoutBoxes use.
	 */
	public final Sprite getPauseSprite() {
		if (puSprite == null) {
			puSprite = loadSprite("pu", 1, 1);
			frameSize[0] = puSprite.frameWidth;
			frameSize[1] = puSprite.frameHeight;
		}
		return puSprite;
	}

	public final void releasePauseSprite() {
		disposeAll(puSprite);
		puSprite = null;
	}

	private Sprite puSprite = null;

	private boolean layoutDone = false;

	/**
	 * Loads both text box sprites. The layout runs once: layoutDone stops a later call after
	 * releaseSprites from shifting boxBounds again.
	 */
	public final void layoutBoxes() {
		getPauseSprite();
		if (!layoutDone) {
			// The 85 default suits a 320 high screen; at height 240 the box moves up by 40, to 45.
			boxBounds[1] -= (320 - getHeight()) / 2;
			boxBounds[2] = frameSize[0] - 20;
			boxBounds[0] = (getWidth() - boxBounds[2]) / 2;
			textBounds[0] = boxBounds[2] + 20 - 3;
			listBounds[0] = boxBounds[0] + boxBounds[2] - 4 + 10;
			listBounds[1] = boxBounds[1];
			layoutDone = true;
		}
		getMustSprite();
	}

	public final void releaseSprites() {
		releasePauseSprite();
		releaseMustSprite();
	}

	public final void drawText(Graphics g, String text, int choice) {
		drawTextBox(g, text, choice, 0);
	}

	/**
	 * Needs layoutBoxes first, since it paints both sprites without loading them. A null text
	 * skips the header; the box fill gets a 10 pixel margin on each side plus height extra pixels
	 * at the bottom.
	 */
	public final void drawTextBox(Graphics g, String text, int choice,
			int height) {
		if (text != null) {
			puSprite.setMirror(false);
			puSprite.setPosition2(boxBounds[0] - 10, boxBounds[1] - 20
					- frameSize[1]);
			puSprite.paint(g);
			// choice picks the mustSprite frame and its alignOffsets entry, so it must be 0 to 13.
			mustSprite.setFrame(choice);
			mustSprite.setPosition2(puSprite.x + puSprite.frameWidth / 2
					- alignOffsets[choice], puSprite.y
					+ (puSprite.frameHeight - mustSprite.frameHeight) / 2);
			mustSprite.paint(g);
		}
		g.setColor(palette[0]);
		g.fillRect(boxBounds[0] - 10, boxBounds[1] - 10, boxBounds[2] + 20,
				boxBounds[3] + 20 + height);
	}

	/**
	 * Copies what at offset and then newValue at where into the loaded entry bytes, so newValue
	 * wins where they overlap; both ranges must fit, or arraycopy throws.
	 */
	public final byte[] patchBytes(String name, byte[] what, int offset,
			byte newValue[], int where) {
		final byte value[] = archive.loadEntry(name);
		System.arraycopy(what, 0, value, offset, what.length);
		System.arraycopy(newValue, 0, value, where, newValue.length);
		return value;
	}

	public final byte[] readBytes(String key) {
		return archive.loadEntry("_" + key + "#");
	}

	public final Image loadImage(String name) {
		final byte[] bytes;
		return Image
				.createImage(bytes = archive.loadEntry(name), 0, bytes.length);
	}

	public final Sprite loadSprite(String name, int fCols, int fRows) {
		return Sprite.fromBytes(archive.loadEntry(name), fCols, fRows);
	}

	public final Sprite loadSingleSprite(String name) {
		return Sprite.fromBytes(archive.loadEntry(name));
	}

	/**
	 * During the intro, keys only reach the superclass. After it, any key other than -1, -2, 2 and
	 * 8 ends the running loop, and those four scroll the description box.
	 */
	public final void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		if (running) {
			if (pieceRects != null) {
				return;
			}
			if (choicePanel != null) {
				if (keyCode != -1
						&& keyCode != -2
						&& keyCode != KEY_NUM2
						&& keyCode != KEY_NUM8) {
					running = false;
					return;
				}
				// keys 2 and 8 scroll like the up and down keys
				if (keyCode == KEY_NUM2) {
					keyCode = -1;
				} else if (keyCode == KEY_NUM8) {
					keyCode = -2;
				}
				choicePanel.handleInput(new int[] { keyCode });
				return;
			}
		}
	}

	private SoundManager soundPlayer = null;

	private final String[] soundFiles = { "s.wav", "e.wav", "h.mid" };

	/**
	 * Must run before playSound, which plays through the player kept here. Each entry of sounds is
	 * an index into soundFiles, 0 to 2.
	 */
	public final void queueSounds(SoundManager player, byte[] sounds) {
		soundPlayer = player;
		for (int i = 0; i < sounds.length; i++) {
			player.load(soundFiles[sounds[i]], null, false);
		}
	}

	/**
	 * -1 while no sound counts as playing.
	 */
	private byte currentSound = -1;

	private long lastSoundTime = 0;

	/**
	 * Sound 1 ranks highest: while it plays, sounds 0 and 2 are dropped; while sound 2 plays,
	 * either other sound interrupts it; a sound never restarts itself while it counts as playing.
	 */
	private final byte[] SOUND_PRIORITIES = { 5, 10, 1 };

	/**
	 * A new sound interrupts the current one only if its SOUND_PRIORITIES entry is higher. A sound
	 * that ties or ranks lower is dropped.
	 */
	public final void playSound(byte no) {
		stopSoundIfDone();
		if (currentSound > -1 && SOUND_PRIORITIES[no] <= SOUND_PRIORITIES[currentSound]) {
			return;
		}
		currentSound = no;
		soundPlayer.play(soundFiles[currentSound], soundLoops[currentSound]);
		lastSoundTime = System.currentTimeMillis();
	}

	/**
	 * A sound counts as playing for soundDurations * soundLoops ms after it starts. Once that
	 * time passes, any sound may start.
	 */
	public final void stopSoundIfDone() {
		if (currentSound > -1
				&& System.currentTimeMillis() - lastSoundTime > soundDurations[currentSound]
						* soundLoops[currentSound]) {
			currentSound = -1;
		}
	}

	public boolean sfxEnabled = false;

	/**
	 * Set false by drawScene or keyPressed; finish waits for that.
	 */
	public static boolean running = true;

	/**
	 * Each length is rounded down to a multiple of frameRate: at 20 they are 1360, 1000 and 2620
	 * ms.
	 */
	public final int[] soundDurations = {
			1375 / frameRate * frameRate,
			1000 / frameRate * frameRate,
			2630 / frameRate * frameRate };

	public final byte[] soundLoops = { 1, 1, 1 };

}
