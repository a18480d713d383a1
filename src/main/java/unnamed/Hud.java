/*
 * Runs the game's menu screens as one Screen whose behaviour is picked by a mode string: a
 * start-up sound prompt and splash, an animated main menu, text and list pages, an item-purchase
 * list and a page grid. load builds the resources for the mode the screen was created with. Every
 * later switch arrives through onMessage, which calls changeMode, so cleanupMode tears down the
 * old mode before enterMode fills the shared ListView, the title key and the soft-key labels for
 * the new one. update advances tickCount and the main-menu animation, handleKeys and handleCommand
 * turn input into Message objects sent to the owner, and render draws the current mode.
 */
package unnamed;

import app.GameMidlet;
import javax.microedition.lcdui.Graphics;

/**
 * Every method casts game to GameCanvas, so the owner passed to the constructor must be a
 * GameCanvas.
 */
public final class Hud extends Screen {

    //സൗണ്ട് ഓൺ / ഓഫ് സ്ട്രിംഗ്
    private String soundQuestion;

    //എബൗട്ട് ടാബ്
    private String[] lines;

    //ഹെൽപ്പ് മെനു ഇനങ്ങൾ
    private String[] helpTitles;

    /**
     * Body text for each help page, paired by index with helpTitles, so cursor 0, 1 and 2 of "hp"
     * open helpTexts[0], [1] and [2].
     */
    private String[] helpTexts;

    /**
     * Prompt for the "ays" confirmation; rayText is the prompt for the "ray" confirmation reached
     * from settings.
     */
    private String confirmText;
    private String rayText;

    /**
     * One formatted name per entry of GameCanvas.freePlayLevels, listed in "ar"; a row's index plus
     * one is the game number passed to isUnlocked.
     */
    private String[] gameNames;

    /**
     * Four labels read from "DM0".."DM3"; "ls" and "sd" show only the first three, and "hl" shows
     * all four, where cursor 3 opens "mdl".
     */
    private String[] dmLabels;

    /**
     * Index 0 is the "on" label and index 1 the "off" label; optionLabels[0] picks one from
     * sfxEnabled. vibOptions follows the same order for vibrationEnabled.
     */
    private String[] soundOptionNames;

    private String[] vibOptions;

    //സെറ്റിംഗ് ഓപ്ഷനുകൾ
    private String[] optionLabels;

    /**
     * The three texts of the info panel drawn under the "ima" list: the prefix shown with the coin
     * count, and the two messages shown while hintTimer or warnTimer runs.
     */
    private String progressPrefix;
    private String progressNext;
    private String progressIntro;

    /**
     * Current mode; every update, key, command and render call branches on it with equals, so an
     * unknown value makes those methods do nothing beyond the shared steps.
     */
    private String mode;

    /**
     * The first entry is used when the constructor gets a null mode and is the mode whose load
     * runs the full start-up loading; the last entry is the mode whose dispose frees the sprites.
     */
    private final String[] initialModes = {"snf", "sp"};

    /**
     * How long, in ticks, the "ima" hint or warning text stays up after a refused selection.
     */
    private final int messageTicks = GameCanvas.frameRate;
    private int hintTimer = 0;
    private int warnTimer = 0;

    /**
     * Maps a main-menu row to its action code in handleKeys. Row 0 of the first table starts at
     * action 1, so when noSavedGame gives variant 0 the action-0 row does not exist; with variant 1
     * there are eight rows, 0 to 7.
     */
    private final byte[][] moveTable = new byte[][]{
            {1, 2, 3, 4, 5, 6, 7},
            {0, 1, 2, 3, 4, 5, 6, 7}
    };

    /**
     * Number of main-menu rows drawn at once; enterMode caps it at the row count of
     * moveTable[variant].
     */
    private int visibleCount = 4;

    /**
     * Arrow triangle measurements: [0] and [1] are passed as the triangle's size arguments and [2]
     * is the gap between an arrow and the nearest row.
     */
    private final byte[] padding = new byte[]{12, 6, 3};

    /**
     * Index of the first visible main-menu row; kept so that selected - scrollOffset stays between
     * 0 and visibleCount - 1.
     */
    private int scrollOffset = 0;

    /**
     * Chooses the row of moveTable: 0 when the canvas reports noSavedGame, else 1.
     */
    private byte variant;

    /**
     * Index into moveTable[variant] of the highlighted main-menu row; it is also the index into
     * pieceX that gets the wider selected width.
     */
    private int selected;

    /**
     * Cursor row picked in "ar", kept so "ls" can query isUnlocked(selectedLevel + 1, i) and later
     * index GameCanvas.freePlayLevels.
     */
    private int selectedLevel;

    private int chosenLevel;

    /**
     * Row of GameCanvas.scoreTable shown in "hs"; read from the constructor's message or from
     * onMessage before enterMode uses it.
     */
    private int historyIndex;

    /**
     * Set only when the screen is loaded in "hs", which hides the back label on that first
     * display; onMessage clears it after each later mode change.
     */
    private boolean skipHint = false;

    /**
     * The canvas's shared messagePanel, not a private list: every list mode refills it in
     * enterMode, and cleanupMode and dispose reset it rather than dropping it.
     */
    private ListView menu;

    private SoundManager player;

    /**
     * Content depends on the mode that loaded it: in "snf" and "sp", index 1 is the two-frame s2
     * and index 3 the four-frame s3; in "mm" and "hs" those swap, index 2 becomes the guide sprite
     * and index 3 the highlight.
     */
    private Sprite[] sprites;

    /**
     * Fixed top-left positions for the "sp" splash drawing: posA for sprites[2], posB for one
     * frame of sprites[3], and posC for the three-frame group built from sprites[3].
     */
    private final int[] posA = new int[]{98, 62};
    private final int[] posB = new int[]{153, 123};
    private final int[] posC = new int[]{-5, 60};

    /**
     * Row graphics taken from the canvas in enterMode: pieceSprite draws each row's icon by action
     * code, and boardSprite, mirrored, is the background of unselected rows.
     */
    private Sprite pieceSprite = null;
    private Sprite boardSprite = null;

    /**
     * pieceX holds each main-menu row's current slide-in width, indexed by row; pieceY holds the y
     * of each visible slot, indexed by slot.
     */
    private int[] pieceX = null;
    private int[] pieceY = null;

    /**
     * Row sizes as width and height: [0] for unselected rows and [1] for the selected row.
     * enterMode overwrites both heights with boardSprite.frameHeight.
     */
    private int[][] sizes = new int[][]{{110, GameCanvas.frameSize[1]}, {130, GameCanvas.frameSize[1]}};

    /**
     * guideBox is the start x, start y, end x and end y of the guide sprite's slide: centred
     * horizontally, from just above the screen down to y 10. guideOffset parks sprites[3] off
     * screen until render first places it.
     */
    private int[] guideBox = null;
    private int[] guideOffset = null;

    // അനിമേഷൻ പാതകളുടെ ഒരു എറേ
    private final int[][][] paths = new int[][][]{
            {{101, 62}, {151, 126}, {-6, 61}},
    };

    /**
     * Wait, in ticks, before moving to the next path; update reads the entry at the new path
     * index, so this array needs at least as many entries as paths.
     */
    private final int[] delays = {
            GameCanvas.frameRate / 10 * 2,
            GameCanvas.frameRate / 10 * 2,
            GameCanvas.frameRate / 10 * 2,
            GameCanvas.frameRate / 10 * 2,
            GameCanvas.frameRate / 10 * 2,
            GameCanvas.frameRate / 10 * 2,
            GameCanvas.frameRate / 10,
            GameCanvas.frameRate / 10
    };

    private int pathIndex;

    /**
     * Ticks left before pathIndex advances; starts at the delay of path 0.
     */
    private int pathTimer = delays[0];

    /**
     * Index into points of the spot where sprites[3] is drawn; render skips the drawing while it
     * is negative.
     */
    private int highlight = -1;

    /**
     * Set by update during the flash window and cleared by render after it fills the screen with
     * white once, so each flash lasts one frame.
     */
    private boolean flash;

    /**
     * Main-menu intro schedule as start tick and length: [0] the guide slide, [2] the rows sliding
     * in, [3] the flash window, [4] the start and period of the highlight cycle. If frameRate
     * were 20, the rows would slide in from tick 22 to tick 44 and the cycle would start at tick
     * 52 and repeat every 180 ticks.
     */
    private final int[][] timeline = {
            {GameCanvas.frameRate * 0 / 10, GameCanvas.frameRate * 4 / 10},
            {GameCanvas.frameRate * 4 / 10, GameCanvas.frameRate * 6 / 10},
            {GameCanvas.frameRate * 11 / 10, GameCanvas.frameRate * 11 / 10},
            {GameCanvas.frameRate * 22 / 10, GameCanvas.frameRate * 4 / 10},
            {GameCanvas.frameRate * 26 / 10, GameCanvas.frameRate * 90 / 10},
    };

    /**
     * Coordinates of the highlight spots, taken from the first group of the first table parsed
     * from the "S" bytes.
     */
    private int[][] points = null;

    /**
     * Period of the selected row's progress bar: one full sweep down and back every two frameRate
     * spans of ticks.
     */
    private final int timeUnit = GameCanvas.frameRate * 2;

    /**
     * Title text key for list modes, looked up in GameCanvas.menuLabels by resultCode; both are
     * reset on each enterMode, and modes that set no code keep -1 and a null key.
     */
    private String resultKey = null;

    private int resultCode = -1;

    /**
     * The panel's lineSpacing at construction, restored by cleanupMode because the list modes may
     * change it.
     */
    private int savedLineSpacing = 0;

    /**
     * Static, so it is shared by every Hud; loaded in "ima" and disposed by any instance's
     * dispose.
     */
    public static Sprite checkSprite = null;

    /**
     * Built in "ima": the name of each offered item and, per item, its id, its cost from bankTable
     * row 0, its stageTable value and a zero.
     */
    private String[] itemNames = null;
    private int[][] itemData = null;

    /**
     * Ticks since construction; update increments it, and enterMode moves it forward to
     * timeline[4][0] for modes other than "mm", "snf" and "sp".
     */
    private int tickCount = 0;

    /**
     * The message this screen was created with; onMessage never replaces it, so "hs", "ima" and
     * "mdl" always reread the constructor's data from it.
     */
    private Message link = null;

    /**
     * Builds the screen for a starting mode; load must run afterwards to fetch resources and enter
     * the mode.
     */
    public Hud(GameContext owner, String mode, Message msg) {
        super("cup" + mode, null, null, owner);

        // A null mode falls back to initialModes[0].
        if (mode == null) {
            mode = initialModes[0];
        }

        this.mode = mode;
        link = msg;
        // Row set of moveTable: variant 0 when noSavedGame is set, so the action-0 row is absent.
        variant = ((GameCanvas) owner).noSavedGame ? (byte) 0 : (byte) 1;
        menu = ((GameCanvas) owner).messagePanel;
        // Saved so cleanupMode can put the panel's spacing back after list modes change it.
        savedLineSpacing = menu.lineSpacing;
        player = new SoundManager();

        // The message for "hs" is a mode string followed by an int, so the string is skipped and
        // the int becomes the score row.
        if (mode.equals("hs")) {
            link.rewind();
            link.readString();
            historyIndex = link.readInt();
        }
    }

    /**
     * Loads resources for the starting mode while advancing status as a progress value, then
     * enters the mode and sets status to 100.
     */
    public final void load() {
        if (mode.equals(initialModes[0])) {

            ((GameCanvas) game).finish();

            // Each loading phase adds 60 / GameCanvas.loadPhaseCount with integer division, so the
            // total can fall below 60; a limit of 7 would add 8 each for 56 before status is set to 80.
            for (int i = 0; i < GameCanvas.loadPhaseCount; i++) {
                ((GameCanvas) game).loadPhase(i);
                status += 60 / GameCanvas.loadPhaseCount;
            }

            // Sprites for the "sp" splash, loaded here because "snf" always hands over to "sp"
            // through handleCommand.
            sprites = new Sprite[4];

            sprites[0] = ((GameCanvas) game).loadSingleSprite("s0");
            sprites[1] = ((GameCanvas) game).loadSprite("s2", 1, 2);
            sprites[2] = ((GameCanvas) game).loadSingleSprite("s1");
            sprites[3] = ((GameCanvas) game).loadSprite("s3", 2, 2);

            status = 80;

            soundQuestion = ((GameCanvas) game).readString("SOUND");

        } else if (mode.equals("mm") || mode.equals("hs")) {

            // Entering straight into "hs" hides the back label on that first display.
            if ("hs".equals(mode)) {
                skipHint = true;
            }

            status = 20;
            sprites = new Sprite[4];
            sprites[0] = ((GameCanvas) game).loadSingleSprite("s1");
            sprites[1] = ((GameCanvas) game).loadSprite("s3", 2, 2);
            sprites[2] = ((GameCanvas) game).loadSprite("s2", 1, 2);
            sprites[3] = ((GameCanvas) game).loadSingleSprite("sp4");

            // The guide sprite slides from x centred and y above the top edge to the same x and y
            // 10; update interpolates between these two points.
            guideBox = new int[]{(game.getWidth() - sprites[2].frameWidth) / 2, -sprites[2].frameHeight, (game.getWidth() - sprites[2].frameWidth) / 2, 10};

            guideOffset = new int[]{-sprites[3].frameWidth, -sprites[3].frameHeight};

            sprites[2].setPosition2(guideBox[0], guideBox[1]);
            sprites[3].setPosition2(guideOffset[0], guideOffset[1]);

            status = 40;

            // Rows start at their final widths so they are fully drawn before update starts the
            // slide-in animation.
            pieceX = new int[moveTable[variant].length];

            for (int i = 0; i < pieceX.length; i++) {
                if (i == selected) {
                    pieceX[i] = sizes[1][0];
                } else {
                    pieceX[i] = sizes[0][0];
                }
            }

            status = 60;

            ((GameCanvas) game).layoutBoxes();

            final String aboutText = ((GameCanvas) game).readString("AC");

            // The about text is the "AC" string followed by the MIDlet-Version application
            // property on a new line.
            final String aboutLine = aboutText + " \n" + game.midlet.getAppProperty("MIDlet-Version");

            lines = menu.wrapText(aboutLine, GameCanvas.boxBounds[2] - GameCanvas.listBounds[2]);

            confirmText = ((GameCanvas) game).readString("AYS");
            rayText = ((GameCanvas) game).readString("RAYS");

            gameNames = new String[GameCanvas.freePlayLevels.length];
            for (int i = 0; i < gameNames.length; i++) {
                gameNames[i] = ((GameCanvas) game).formatText(((GameCanvas) game).readString("GN" + i), GameCanvas.newlineToken, GameCanvas.newline);
            }

            helpTitles = new String[3];
            helpTexts = new String[3];

            helpTitles[0] = ((GameCanvas) game).readString("G");
            helpTitles[1] = ((GameCanvas) game).readString("HTP");
            helpTitles[2] = ((GameCanvas) game).readString("FH");

            helpTexts[0] = ((GameCanvas) game).readString("GC");
            helpTexts[1] = ((GameCanvas) game).readString("HTPC");
            helpTexts[2] = ((GameCanvas) game).readString("FHC");

            vibOptions = new String[]{((GameCanvas) game).readString("OVN"), ((GameCanvas) game).readString("OVF")};
            soundOptionNames = new String[]{((GameCanvas) game).readString("OSN"), ((GameCanvas) game).readString("OSF")};

            // Labels reflect the current settings: the "on" or "off" text for sound and for
            // vibration, then the "ORE" entry that leads to "ray".
            optionLabels = new String[]{
                    ((GameCanvas) game).sfxEnabled ? soundOptionNames[0] : soundOptionNames[1],
                    ((GameCanvas) game).vibrationEnabled ? vibOptions[0] : vibOptions[1],
                    ((GameCanvas) game).readString("ORE")
            };

            dmLabels = new String[4];

            for (int i = 0; i < dmLabels.length; i++) {
                dmLabels[i] = ((GameCanvas) game).readString("DM" + i);
            }

            // Music for the menu screens starts here and keeps playing through the modes; onShow
            // reloads it and dispose releases it.
            player.load("a.mid", null, true);
            player.play("a.mid", -1);


            points = GameCanvas.relink(((GameCanvas) game).readBytes("S"))[0][0];


        } else if (mode.equals("ima")) {
            checkSprite = ((GameCanvas) game).loadSprite("ckb", 2, 2);

            progressPrefix = ((GameCanvas) game).readString("IPRP") + ": ";
            progressNext = ((GameCanvas) game).readString("IPNP");
            progressIntro = ((GameCanvas) game).readString("IPNI");
        }

        // Every branch ends by entering the mode, so enterMode can rely on the resources loaded
        // above for that mode.
        enterMode(mode);

        status = 100;
    }

    /**
     * Fills the shared panel, title key and soft labels for a mode. It is called from load, from
     * changeMode, and again from "st" to rebuild the settings list after a toggle.
     */
    private void enterMode(String nextMode) {
        pieceSprite = ((GameCanvas) game).getMustSprite();
        boardSprite = ((GameCanvas) game).getPauseSprite();

        // Both row heights follow the pause sprite's frame height, replacing the frameSize value
        // set at construction.
        sizes[0][1] = sizes[1][1] = boardSprite.frameHeight;

        resultKey = null;
        resultCode = -1;

        if (nextMode.equals("mm")) {

            // Recomputed on every entry so a change of noSavedGame since construction picks the
            // matching row set.
            variant = ((GameCanvas) game).noSavedGame ? (byte) 0 : (byte) 1;

            visibleCount = Math.min(visibleCount, moveTable[variant].length);

            pieceY = new int[visibleCount];

            // Visible row slots begin at y 190 and are spaced by the row height plus 2; with a
            // height of 20 the four slots sit at 190, 212, 234 and 256.
            int y = 190;

            for (int i = 0; i < pieceY.length; i++, y += sizes[0][1] + 2) {
                pieceY[i] = y;
            }

        } else if (nextMode.equals("snf")) {

            ((GameCanvas) game).layoutBoxes();

            menu.setText(soundQuestion, GameCanvas.boxBounds, GameCanvas.listBounds, true);

            // resultCode selects the title key in GameCanvas.menuLabels after the branches; each
            // list mode sets its own code.
            resultCode = 4;

            ((GameCanvas) game).showMessage(this, GameCanvas.srbText, GameCanvas.sofText);

        } else if (nextMode.equals("ays")) {

            ((GameCanvas) game).layoutBoxes();

            menu.setText(confirmText, GameCanvas.boxBounds, GameCanvas.listBounds, false);

            ((GameCanvas) game).showMessage(this, GameCanvas.sysText, GameCanvas.snoText);

        } else if (nextMode.equals("ray")) {

            ((GameCanvas) game).layoutBoxes();

            menu.setText(rayText, GameCanvas.boxBounds, GameCanvas.listBounds, false);

            ((GameCanvas) game).showMessage(this, GameCanvas.sysText, GameCanvas.snoText);

        } else if (nextMode.equals("ab")) {

            ((GameCanvas) game).layoutBoxes();

            menu.setLines(lines, GameCanvas.boxBounds, GameCanvas.listBounds, true);

            resultCode = 6;

            ((GameCanvas) game).showMessage(this, GameCanvas.spmText, null);

        } else if (nextMode.equals("hp")) {
            ((GameCanvas) game).layoutBoxes();

            menu.setTable(helpTitles, GameCanvas.boxBounds, GameCanvas.textBounds, GameCanvas.listBounds, true);

            resultCode = 5;

            ((GameCanvas) game).showMessage(this, GameCanvas.spmText, null);

        } else if (nextMode.equals("gl")) {

            menu.setText(helpTexts[0], GameCanvas.boxBounds, GameCanvas.listBounds, false);

            resultCode = 5;

            ((GameCanvas) game).showMessage(this, GameCanvas.spmText, GameCanvas.sbkText);

        } else if (nextMode.equals("htp")) {

            menu.setText(helpTexts[1], GameCanvas.boxBounds, GameCanvas.listBounds, false);

            resultCode = 5;

            ((GameCanvas) game).showMessage(this, GameCanvas.spmText, GameCanvas.sbkText);

        } else if (nextMode.equals("fh")) {

            menu.setText(helpTexts[2], GameCanvas.boxBounds, GameCanvas.listBounds, false);

            resultCode = 5;

            ((GameCanvas) game).showMessage(this, GameCanvas.spmText, GameCanvas.sbkText);

        } else if (nextMode.equals("st")) {

            ((GameCanvas) game).layoutBoxes();

            menu.setTable(optionLabels, GameCanvas.boxBounds, GameCanvas.textBounds, GameCanvas.listBounds, true);

            resultCode = 4;

            ((GameCanvas) game).showMessage(this, GameCanvas.spmText, null);

        } else if (nextMode.equals("ar")) {

            ((GameCanvas) game).layoutBoxes();

            menu.setTable(gameNames, GameCanvas.boxBounds, GameCanvas.textBounds, GameCanvas.listBounds, false);

            // One flag per game marks whether its row is selectable; handleKeys accepts a confirm
            // in "ar" only when menu.isSelected() reports the cursor row as selectable.
            boolean[] newActiveLevels = new boolean[gameNames.length];

            for (int i = 0; i < newActiveLevels.length; i++) {
                newActiveLevels[i] = ((GameCanvas) game).isUnlocked(i + 1, 0);
            }

            menu.selected = newActiveLevels;

            resultCode = 2;

            ((GameCanvas) game).showMessage(this, GameCanvas.spmText, null);

        } else if (nextMode.equals("ls")) {

            ((GameCanvas) game).layoutBoxes();

            // Only the first three labels are shown here; the fourth belongs to "hl".
            String[] tmpDmg = new String[3];

            System.arraycopy(dmLabels, 0, tmpDmg, 0, tmpDmg.length);

            menu.setTable(tmpDmg, GameCanvas.boxBounds, GameCanvas.textBounds, GameCanvas.listBounds, true);

            boolean[] newActiveLevels = new boolean[tmpDmg.length];

            for (int i = 0; i < newActiveLevels.length; i++) {
                newActiveLevels[i] = ((GameCanvas) game).isUnlocked(selectedLevel + 1, i);
            }

            menu.selected = newActiveLevels;

            resultCode = 2;

            ((GameCanvas) game).showMessage(this, GameCanvas.spmText, GameCanvas.sbkText);

        } else if (nextMode.equals("sd")) {

            ((GameCanvas) game).layoutBoxes();

            String[] tmp = new String[3];

            System.arraycopy(dmLabels, 0, tmp, 0, tmp.length);

            menu.setTable(tmp, GameCanvas.boxBounds, GameCanvas.textBounds, GameCanvas.listBounds, true);

            boolean[] newActiveLevels = new boolean[tmp.length];

            // The first row is always available, and the other two depend on isUnlocked(7, 0) and
            // isUnlocked(7, 1).
            newActiveLevels[0] = true;
            newActiveLevels[1] = ((GameCanvas) game).isUnlocked(7, 0);
            newActiveLevels[2] = ((GameCanvas) game).isUnlocked(7, 1);

            menu.selected = newActiveLevels;

            resultCode = 1;

            ((GameCanvas) game).showMessage(this, GameCanvas.spmText, null);

        } else if (nextMode.equals("hs")) {

            ((GameCanvas) game).layoutBoxes();

            menu.setRows(GameCanvas.scoreTable[historyIndex], GameCanvas.boxBounds, GameCanvas.listBounds);

            resultCode = 3;

            // On the first display after loading straight into "hs" there is no back label, so
            // only the spm command can leave.
            if (skipHint) {
                ((GameCanvas) game).showMessage(this, GameCanvas.spmText, null);
            } else {
                ((GameCanvas) game).showMessage(this, GameCanvas.spmText, GameCanvas.sbkText);
            }

        } else if (nextMode.equals("hl")) {

            ((GameCanvas) game).layoutBoxes();

            menu.setTable(dmLabels, GameCanvas.boxBounds, GameCanvas.textBounds, GameCanvas.listBounds, true);

            resultCode = 3;

            ((GameCanvas) game).showMessage(this, GameCanvas.spmText, null);

        } else if (nextMode.equals("ima")) {

            // The "ima" message starts with an int that selects the gridTable row; handleCommand
            // rereads the same int later as the table row for the game message.
            link.rewind();

            byte nestedIndex = (byte) link.readInt();

            itemNames = new String[GameCanvas.gridTable[nestedIndex].length];
            itemData = new int[itemNames.length][4];

            String choiceTitle = ((GameCanvas) game).readString("PAD");

            for (int i = 0; i < itemNames.length; i++) {

                // Each offered item is an id from gridTable; its name, cost and stage value are
                // looked up by that id.
                itemNames[i] = GameCanvas.itemNames[GameCanvas.gridTable[nestedIndex][i]];

                itemData[i][0] = GameCanvas.gridTable[nestedIndex][i];
                itemData[i][1] = GameCanvas.bankTable[0][GameCanvas.gridTable[nestedIndex][i]];
                itemData[i][2] = GameCanvas.stageTable[GameCanvas.gridTable[nestedIndex][i]];
                itemData[i][3] = 0;

            }

            ((GameCanvas) game).layoutBoxes();

            // A copy of boxBounds is passed, so changes made by setChoices stay out of the
            // canvas's shared array.
            final int[] newBoxBounds = new int[]{
                    GameCanvas.boxBounds[0],
                    GameCanvas.boxBounds[1],
                    GameCanvas.boxBounds[2],
                    GameCanvas.boxBounds[3],
            };

            menu.setChoices(itemNames, itemData, newBoxBounds, choiceTitle);

            resultCode = 9;

            ((GameCanvas) game).showMessage(this, GameCanvas.spmText, GameCanvas.sntText);

        } else if (nextMode.equals("mdl")) {

            // Row 0 is passed to initForm as the first int array of each page; row 1 is filled
            // below from pageScores, with page i reading entry i + 7.
            int[][] itemData = new int[][]{
                    {0, 1, 0, 1, 2, 0, 1, 2, 0, 2},
                    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
            };

            String[] pageNames = new String[10];

            for (int i = 0; i < pageNames.length; i++) {

                itemData[1][i] = GameCanvas.pageScores[ i + 7 ];

                // A page with a positive score shows its own "P" label, and any other page shows
                // "P10".
                if( itemData[1][i] > 0 ) {
                    pageNames[i] = ((GameCanvas) game).readString("P" + i);
                } else {
                    pageNames[i] = ((GameCanvas) game).readString("P" + 10);
                }

            }

            ((GameCanvas) game).layoutBoxes();

            resultCode = 13;

            link.rewind();

            String lastModeName;

            // link still holds the constructor's message, so this tests the mode the screen was
            // created with: from "mm" or "hs" the form gets true and a back label, otherwise false
            // and only the snt label. The string read here also moves the read position to where
            // handleCommand's readBlock starts.
            if ((lastModeName = link.readString()).equals("mm") || lastModeName.equals("hs")) {

                menu.initForm((GameCanvas) game, itemData[0], itemData[1], pageNames, GameCanvas.boxBounds, true);

                ((GameCanvas) game).showMessage(this, GameCanvas.spmText, GameCanvas.sbkText);

            } else {

                menu.initForm((GameCanvas) game, itemData[0], itemData[1], pageNames, GameCanvas.boxBounds, false);

                ((GameCanvas) game).showMessage(this, null, GameCanvas.sntText);

                // Page entries equal to 1 become 2 and are saved, so the next display finds them
                // at 2.
                for (int i = 7; i < GameCanvas.pageScores.length; i++) {
                    if (GameCanvas.pageScores[i] == 1) {
                        GameCanvas.pageScores[i] = 2;
                    }
                }

                ((GameCanvas) game).saveScores(true);
            }

        }

        // Modes that set no code, such as "mm", "ays" and "ray", keep a null resultKey.
        if (resultCode > -1) {
            resultKey = GameCanvas.menuLabels[resultCode];
        }

        // Leaving the main menu moves tickCount to the start of the highlight cycle at least, so
        // returning to "mm" skips the intro animation and takes keys at once.
        if (!nextMode.equals("mm")
                && !nextMode.equals("snf")
                && !nextMode.equals("sp")
                && tickCount < timeline[4][0]) {
            tickCount = timeline[4][0];
        }

    }

    /**
     * Advances one frame. Only "mm" animates; other modes just age tickCount and the two message
     * timers.
     */
    public final void update() {

        ++tickCount;

        if (hintTimer > 0) --hintTimer;
        if (warnTimer > 0) --warnTimer;

        if (mode.equals("mm")) {

            // Position in the highlight cycle scaled to the spots. With 5 spots and a period of
            // 180 ticks, 90 ticks into the cycle gives 4 * 90 / 180 = 2. Before the cycle starts
            // the remainder is negative, so the result is zero or below.
            highlight = (points.length - 1) * ((tickCount - timeline[4][0]) % timeline[4][1]) / timeline[4][1];

            int guideTick = 0;

            if (tickCount >= timeline[0][0]) {
                // timeline[0][0] is zero, so the guide's tick is the current tick capped at the
                // end of its slide.
                guideTick = Math.min((tickCount), timeline[0][0] + timeline[0][1]);
            }

            // Linear interpolation between the two guideBox points; halfway through the slide the
            // sprite is halfway between its start y and 10.
            sprites[2].setPosition2(
                    guideBox[0] + (guideBox[2] - guideBox[0]) * (guideTick - timeline[0][0]) / timeline[0][1],
                    guideBox[1] + (guideBox[3] - guideBox[1]) * (guideTick - timeline[0][0]) / timeline[0][1]
            );

            int boardTick = 0;

            if (tickCount >= timeline[2][0]) {
                boardTick = Math.min((tickCount), timeline[2][0] + timeline[2][1]);
            }

            // normTick is negative before the rows' start tick, which makes every width negative
            // and keeps each row off screen to the left.
            int normTick = (boardTick - timeline[2][0]);
            int max = timeline[2][1];

            for (int i = 0; i < pieceX.length; i++) {

                if (i == selected) {
                    // Each row is offset by its index, so lower rows finish later; with max 22 and
                    // normTick 11, row 0 is at 110 * 11 / 22 = 55 and row 3 at 110 * 14 / 22 = 70.
                    pieceX[i] = sizes[1][0] * Math.min(max, normTick + i) / max;
                } else {
                    pieceX[i] = sizes[0][0] * Math.min(max, normTick + i) / max;
                }

            }

            // ഫ്ലാഷ് ചെക്ക്
            if (tickCount >= timeline[3][0] && tickCount <= timeline[3][0] + timeline[3][1]) {
                // Within the flash window a flash is raised every frameRate / 10 ticks; render
                // shows and clears it.
                if ((tickCount - timeline[3][0]) % (GameCanvas.frameRate / 10) == 0) {
                    flash = true;
                }
            }

            if (pathTimer > 0) {

                --pathTimer;

                if (pathTimer <= 0) {
                    // Path index wraps modulo paths.length, and the next wait comes from delays at
                    // the new index.
                    pathIndex = (pathIndex + 1) % paths.length;
                    pathTimer = delays[pathIndex];
                }

            }

        }

    }

    /**
     * Handles key codes: -5 confirms, -1 moves up and -2 moves down a list, and -3 and -4 are
     * passed on only in "mdl". Each branch either acts on the shared panel or sends a Message
     * naming the next mode.
     */
    public final void handleKeys(int[] keys) {
        if (mode.equals("sp")) {
            // Any key leaves the splash: a "cup" block naming "mm" is sent, followed by this
            // screen's name.
            game.sendMessage(Message.createBlock("cup", new byte[][]{"mm".getBytes()}));
            game.sendMessage(name);

        } else if (mode.equals("mm")) {

            // Keys are taken only once the rows have finished sliding in; before that, a key press
            // jumps tickCount to the cycle start and ends the intro.
            if (tickCount > timeline[2][0] + timeline[2][1]) {

                if (keys[0] == -5) {

                    // The action comes from moveTable, not from the row index; with variant 0, row
                    // 0 runs action 1.
                    switch (moveTable[variant][selected]) {
                        case 0:
                            game.sendMessage(
                                    GameCanvas.buildMessage(
                                            GameCanvas.campaignLevels[GameCanvas.campaignDifficulty][GameCanvas.campaignStage],
                                            (byte) GameCanvas.campaignDifficulty,
                                            false,
                                            GameCanvas.coinCount,
                                            true,
                                            null
                                    )
                            );
                            // Every path that leaves this screen sends the target message first
                            // and this screen's name second.
                            game.sendMessage(name);
                            break;
                        case 1:
                            // Action 1 asks for confirmation in "ays" when a game is saved;
                            // with noSavedGame it goes straight to "sd". Both paths zero
                            // pageScores[2].
                            if (!((GameCanvas) game).noSavedGame) {
                                game.sendMessage(new Message(2, "cup", "ays".getBytes(), new String[]{name}));
                            } else {
                                game.sendMessage(new Message(2, "cup", "sd".getBytes(), new String[]{name}));
                            }
                            GameCanvas.pageScores[2] = 0;
                            break;
                        case 2:
                            game.sendMessage(new Message(2, "cup", "ar".getBytes(), new String[]{name}));
                            break;
                        case 3:
                            game.sendMessage(new Message(2, "cup", "hl".getBytes(), new String[]{name}));
                            break;
                        case 4:
                            game.sendMessage(new Message(2, "cup", "st".getBytes(), new String[]{name}));
                            break;
                        case 5:
                            game.sendMessage(new Message(2, "cup", "hp".getBytes(), new String[]{name}));
                            break;
                        case 6:
                            game.sendMessage(new Message(2, "cup", "ab".getBytes(), new String[]{name}));
                            break;
                        case 7:
                            ((GameMidlet) game.midlet).quit();
                            break;
                    }
                    return;
                }

                if (keys[0] == -1) {
                    // Moving up from the first row wraps to the last and scrolls so the last
                    // window is shown: with 8 rows and 4 visible, scrollOffset becomes 4.
                    if (selected <= 0) {
                        selected = moveTable[variant].length - 1;
                        scrollOffset = moveTable[variant].length - visibleCount;
                    } else if (selected - scrollOffset <= 0) {
                        --selected;
                        --scrollOffset;
                    } else {
                        --selected;
                    }
                } else if (keys[0] == -2) {
                    // Moving down from the last row wraps to the first row and the first window.
                    if (selected >= moveTable[variant].length - 1) {
                        selected = 0;
                        scrollOffset = 0;
                    } else if (selected - scrollOffset >= visibleCount - 1) {
                        ++selected;
                        ++scrollOffset;
                    } else {
                        ++selected;
                    }
                }

                // Widths snap to their final values so the new selection is drawn wide at once
                // instead of animating.
                for (int i = 0; i < pieceX.length; i++) {
                    if (i == selected) {
                        pieceX[i] = sizes[1][0];
                    } else {
                        pieceX[i] = sizes[0][0];
                    }
                }

                return;
            }

            // Reached only during the intro: any key skips straight to the highlight cycle.
            tickCount = timeline[4][0];

        } else if (mode.equals("st")) {
            if (keys[0] == -1 || keys[0] == -2) {
                menu.handleInput(keys);
                return;
            } else if (keys[0] == -5) {
                // Confirm acts on the cursor row: 0 toggles sound effects, 1 toggles vibration,
                // and 2 asks to confirm in "ray".
                switch (menu.cursor) {
                    case 0:
                        ((GameCanvas) game).setSoundEffects(!((GameCanvas) game).sfxEnabled);
                        ((GameCanvas) game).flushSettings();
                        // The menu music follows the new sound setting: it restarts when enabled
                        // and stops when disabled.
                        if (((GameCanvas) game).sfxEnabled) {
                            player.play("a.mid", -1);
                        } else {
                            player.stopAll(true);
                        }
                        optionLabels[0] = ((GameCanvas) game).sfxEnabled ? soundOptionNames[0] : soundOptionNames[1];
                        // Re-entering the same mode rebuilds the table so the updated label shows.
                        enterMode(mode);
                        break;
                    case 1:
                        ((GameCanvas) game).setVibration(!((GameCanvas) game).vibrationEnabled);
                        ((GameCanvas) game).flushSettings();
                        optionLabels[1] = ((GameCanvas) game).vibrationEnabled ? vibOptions[0] : vibOptions[1];
                        enterMode(mode);
                        break;
                    case 2:
                        game.sendMessage(new Message(2, "cup", "ray".getBytes(), new String[]{name}));
                        break;
                }
                return;
            }
        } else if (mode.equals("ab") || mode.equals("gl") || mode.equals("htp") || mode.equals("fh") || mode.equals("hs")) {
            menu.handleInput(keys);
            return;
        } else if (mode.equals("hp")) {
            // The key goes to the panel first, so the cursor read below is the one after this key.
            menu.handleInput(keys);
            if (keys[0] == -5) {
                if (menu.cursor == 0) {
                    game.sendMessage(new Message(2, "cup", "gl".getBytes(), new String[]{name}));
                    return;
                } else if (menu.cursor == 1) {
                    game.sendMessage(new Message(2, "cup", "htp".getBytes(), new String[]{name}));
                    return;
                } else if (menu.cursor == 2) {
                    game.sendMessage(new Message(2, "cup", "fh".getBytes(), new String[]{name}));
                    return;
                }
            }
        } else if (mode.equals("ar")) {
            menu.handleInput(keys);
            // Only a selectable row moves on; the row index is stored for "ls" to look up unlock
            // flags and freePlayLevels.
            if (keys[0] == -5 && menu.isSelected()) {
                selectedLevel = menu.cursor;
                game.sendMessage(new Message(2, "cup", "ls".getBytes(), new String[]{name}));
                return;
            }
        } else if (mode.equals("ls")) {
            menu.handleInput(keys);
            if (keys[0] == -5 && menu.isSelected()) {
                chosenLevel = menu.cursor;

                // Starts a game with the game bytes of the row picked in "ar" and the cursor of
                // this list.
                game.sendMessage(GameCanvas.buildMessage(
                        GameCanvas.freePlayLevels[selectedLevel],
                        (byte) chosenLevel,
                        true,
                        0,
                        false,
                        null
                ));

                game.sendMessage(name);
                return;
            }
        } else if (mode.equals("sd")) {
            menu.handleInput(keys);
            if (keys[0] == -5 && menu.isSelected()) {
                ((GameCanvas) game).resetGame(false, (byte) menu.cursor);
                game.sendMessage(GameCanvas.buildMessage(
                        GameCanvas.campaignLevels[GameCanvas.campaignDifficulty][GameCanvas.campaignStage],
                        (byte) GameCanvas.campaignDifficulty,
                        false,
                        0,
                        true,
                        null
                ));
                game.sendMessage(name);
                return;
            }
        } else if (mode.equals("hl")) {
            menu.handleInput(keys);
            if (keys[0] == -5) {
                // Row 3 opens "mdl" with a packed message whose second block is a ready-made "cup"
                // message back to "mm"; other rows open "hs" with the cursor as the second block,
                // which onMessage reads as the score row.
                if (menu.cursor == 3) {
                    byte[][] blocks = new byte[2][];
                    blocks[0] = "mdl".getBytes();
                    blocks[1] = Message.createBlock("cup", new byte[][]{"mm".getBytes()}).toBytes();
                    game.sendMessage(new Message(2, "cup", Message.joinLines(blocks), new String[]{name}));
                    return;
                }
                byte[][] blocks = new byte[2][];
                blocks[0] = "hs".getBytes();
                blocks[1] = String.valueOf(menu.cursor).getBytes();
                game.sendMessage(new Message(2, "cup", Message.joinLines(blocks), new String[]{name}));
                return;
            }
        } else if (mode.equals("ima")) {

            if (keys[0] == -1 || keys[0] == -2) {
                menu.handleInput(keys);
                return;
            }

            if (keys[0] == -5) {

                final int[] subsetList = menu.choiceChecked;

                // Counts the checked items, up to the point where a matching choice is taken off
                // below.
                int insertPoint = 0;
                for (int i = 0; i < subsetList.length; i++) {
                    if (subsetList[i] > 0) {
                        ++insertPoint;
                    }
                }

                int normalizedValue = menu.findMatchingChoice();

                int dataReplace = menu.checkedCount;
                // When findMatchingChoice returns an index, that choice is removed from both the
                // count and the total cost before the limit checks.
                if (normalizedValue != -1) {
                    --insertPoint;
                    dataReplace -= itemData[normalizedValue][1];
                }


                // Three checked items already and the cursor on an unchecked one: the selection is
                // refused and the warning text starts.
                if (insertPoint >= 3 && subsetList[menu.choiceIndex] <= 0) {
                    warnTimer = messageTicks;
                } else if (subsetList[menu.choiceIndex] <= 0 && (subsetList[menu.choiceIndex] > 0 || dataReplace + itemData[menu.choiceIndex][1] > GameCanvas.coinCount)) {
                    hintTimer = messageTicks;
                } else {

                    // An allowed change clears both messages before the panel toggles the item.
                    hintTimer = 0;
                    warnTimer = 0;

                    menu.handleInput(keys);
                }
                return;
            }
        } else if (mode.equals("mdl")) {
            if (keys[0] == -1 || keys[0] == -2 || keys[0] == -3 || keys[0] == -4) {
                menu.handleInput(keys);
            }
        }

    }

    public final void handlePointer(int[] coord) {
    }

    /**
     * Handles soft-key labels, comparing the label text against the GameCanvas strings given to
     * showMessage in enterMode.
     */
    public final void handleCommand(int command, String label) {

        if (mode.equals("ab")
                || mode.equals("st")
                || mode.equals("hp")
                || mode.equals("gl")
                || mode.equals("htp")
                || mode.equals("fh")
                || mode.equals("hs")
                || mode.equals("hl")
                || mode.equals("ar")
                || mode.equals("ls")
                || mode.equals("sd")) {
            // The spm label returns to the main menu from any of these modes; the back label
            // returns to each mode's parent list.
            if (GameCanvas.spmText.equals(label)) {
                game.sendMessage(new Message(2, "cup", "mm".getBytes(), new String[]{name}));
                return;
            } else if (mode.equals("gl") || mode.equals("htp") || mode.equals("fh")) {
                if (GameCanvas.sbkText.equals(label)) {
                    game.sendMessage(new Message(2, "cup", "hp".getBytes(), new String[]{name}));
                    return;
                }
            } else if (mode.equals("ls")) {
                if (GameCanvas.sbkText.equals(label)) {
                    game.sendMessage(new Message(2, "cup", "ar".getBytes(), new String[]{name}));
                    return;
                }
            } else if (mode.equals("hs")) {
                if (GameCanvas.sbkText.equals(label)) {
                    game.sendMessage(new Message(2, "cup", "hl".getBytes(), new String[]{name}));
                    return;
                }
            }
        } else if (mode.equals("snf")) {

            // The chosen sound setting is stored and flushed before moving on to the splash "sp".
            if (GameCanvas.srbText.equals(label)) {
                ((GameCanvas) game).setSoundEffects(true);
            } else if (GameCanvas.sofText.equals(label)) {
                ((GameCanvas) game).setSoundEffects(false);
            }

            ((GameCanvas) game).flushSettings();

            game.sendMessage(new Message(2, "cup", "sp".getBytes(), new String[]{name}));

        } else if (mode.equals("ays")) {

            if (GameCanvas.sysText.equals(label)) {

                game.sendMessage(new Message(2, "cup", "sd".getBytes(), new String[]{name}));

            } else if (GameCanvas.snoText.equals(label)) {

                game.sendMessage(new Message(2, "cup", "mm".getBytes(), new String[]{name}));

            }
        } else if (mode.equals("ray")) {

            // A yes clears every page score and resets the game; either answer returns to
            // settings.
            if (GameCanvas.sysText.equals(label)) {
                for (int i = 0; i < GameCanvas.pageScores.length; i++) {
                    GameCanvas.pageScores[i] = 0;
                }
                ((GameCanvas) game).resetGame(true, (byte) 0);
            }

            game.sendMessage(new Message(2, "cup", "st".getBytes(), new String[]{name}));

        } else if (mode.equals("ima")) {

            if (GameCanvas.spmText.equals(label)) {

                // This message carries no name array, unlike the other "cup" messages.
                game.sendMessage(new Message(2, "cup", "mm".getBytes(), null));
                game.sendMessage(name);

            } else if (GameCanvas.sntText.equals(label)) {

                // Rereads the constructor's message: the table row int, then the byte, boolean and
                // int (the coins, less those spent) passed to buildMessage below, in that order.
                link.rewind();

                byte tableRow = (byte) link.readInt();

                final int[] choices = menu.choiceChecked;

                ((GameCanvas) game).saveItemFlags(choices, true);

                // Collects the ids of checked items; with nothing checked, null is passed instead
                // of an empty array.
                int nc = 0;
                for (int i = 0; i < choices.length; i++) {
                    if (choices[i] > 0) {
                        ++nc;
                    }
                }

                int[] chosen = new int[nc];

                if (chosen.length == 0) {
                    chosen = null;
                } else {
                    int next = 0;

                    for (int i = 0; i < choices.length; i++) {
                        if (choices[i] > 0) {
                            chosen[next++] = itemData[i][0];
                        }
                    }
                }

                ((GameCanvas) game).saveCoins(GameCanvas.coinCount - menu.checkedCount, true);

                game.sendMessage(GameCanvas.buildMessage(
                        tableRow,
                        (byte) link.readInt(),
                        link.readBoolean(),
                        link.readInt() - menu.checkedCount,
                        false,
                        chosen
                ));

                game.sendMessage(name);
            }
        } else if (mode.equals("mdl")) {
            if (GameCanvas.spmText.equals(label)) {

                game.sendMessage(new Message(2, "cup", "mm".getBytes(), new String[]{name}));

            } else if (GameCanvas.sbkText.equals(label)) {

                game.sendMessage(new Message(2, "cup", "hl".getBytes(), new String[]{name}));

            } else if (GameCanvas.sntText.equals(label)) {

                // Reads the block after the mode string read in enterMode and forwards its name
                // and data as a new message, then closes this screen.
                Message msg = link.readBlock();

                game.sendMessage(new Message(2, msg.name, msg.data, null));
                game.sendMessage(name);

            }
        }

    }

    /**
     * Draws the current mode. List modes draw the background, title and shared panel, "sp" and
     * "mm" draw their own scenes, and the canvas message layer is always painted last on top.
     */
    public final void render(Graphics g) {

        Font font = ((GameCanvas) game).textRenderer;

        if (mode.equals("sp")) {

            // Tiles sprites[0] across the width; the loop runs up to and including the width so a
            // partial last tile covers the right edge.
            for (int x = 0; x <= game.getWidth(); x += sprites[0].frameWidth) {
                sprites[0].setPosition2(x, sprites[0].y);
                sprites[0].paint(g);
            }

            sprites[2].setPosition2(posA[0], posA[1]);

            sprites[2].paint(g);

            sprites[3].setFrame(2);
            sprites[3].setPosition2(posB[0], posB[1]);
            sprites[3].paint(g);

            sprites[3].setFrame(0);
            sprites[3].setPosition2(posC[0], posC[1]);
            sprites[3].paint(g);

            sprites[3].setFrame(1);
            sprites[3].setPosition2(posC[0] + sprites[3].frameWidth, posC[1]);
            sprites[3].paint(g);

            sprites[3].setFrame(3);
            sprites[3].setPosition2(posC[0] + sprites[3].frameWidth, posC[1] + sprites[3].frameHeight);
            sprites[3].paint(g);

            sprites[1].setFrame(0);
            sprites[1].setPosition2((game.getWidth() - sprites[1].frameWidth) / 2, 8);
            sprites[1].paint(g);

            sprites[1].setFrame(1);
            sprites[1].setPosition2((game.getWidth() - sprites[1].frameWidth) / 2, game.getHeight() - sprites[1].frameHeight - 5);
            sprites[1].paint(g);

            // The sprite is shown for the first half of every frameRate ticks, so it blinks.
            if (tickCount % GameCanvas.frameRate < GameCanvas.frameRate / 2) {
                GameCanvas.sprites[3].setPosition2((game.getWidth() - GameCanvas.sprites[3].frameWidth) / 2, game.getHeight() - sprites[1].frameHeight - GameCanvas.sprites[3].frameHeight * 2);
                GameCanvas.sprites[3].paint(g);
            }

        } else if (mode.equals("mm")) {

            ((GameCanvas) game).drawBackground(g, 0);

            // Spots are centred on their point, shifted one pixel right.
            if (highlight > -1) {
                sprites[3].setPosition2(points[highlight][0] - sprites[3].frameWidth / 2 + 1, points[highlight][1] - sprites[3].frameHeight / 2);
                sprites[3].paint(g);
            }

            sprites[0].setPosition2(paths[pathIndex][0][0], paths[pathIndex][0][1]);
            sprites[0].paint(g);

            sprites[1].setFrame(2);
            sprites[1].setPosition2(paths[pathIndex][1][0], paths[pathIndex][1][1]);
            sprites[1].paint(g);

            sprites[1].setFrame(0);
            sprites[1].setPosition2(paths[pathIndex][2][0], paths[pathIndex][2][1]);
            sprites[1].paint(g);

            sprites[1].setFrame(1);
            sprites[1].setPosition2(paths[pathIndex][2][0] + sprites[1].frameWidth, paths[pathIndex][2][1]);
            sprites[1].paint(g);

            sprites[1].setFrame(3);
            sprites[1].setPosition2(paths[pathIndex][2][0] + sprites[1].frameWidth, paths[pathIndex][2][1] + sprites[1].frameHeight);
            sprites[1].paint(g);

            sprites[2].paint(g);

            if (tickCount >= timeline[4][0]) {
                g.setColor(GameCanvas.palette[1]);
                // Arrow above the first visible row, drawn only once the highlight cycle has
                // started.
                Unit.fillTriangleShape(g, padding[0], padding[1], (sizes[0][0] + padding[0]) / 2, pieceY[0] - padding[1] - padding[2], 1);
            }

            // Draws visibleCount slots starting at scrollOffset; slot i uses pieceY[i], while
            // widths and selection use the row index.
            for (int i = 0, index = scrollOffset; i < visibleCount; i++, ++index) {

                pieceSprite.setFrame(moveTable[variant][index]);

                if (index == selected) {

                    ((GameCanvas) game).drawFrame(g, -sizes[1][0] + pieceX[index], pieceY[i], sizes[1][0] + 1, -1, false, true);

                    // Bar phase runs 0 to 99 over timeUnit ticks.
                    drawProgressBar(g, -sizes[1][0] + pieceX[index], pieceY[i], (tickCount % timeUnit) * 100 / timeUnit);

                    // The icon sits near the row's right end: half a row height in from the edge,
                    // minus twice the frame's alignment offset.
                    pieceSprite.setPosition2(-sizes[1][0] + pieceX[index] + sizes[1][0] - sizes[1][1] / 2 - GameCanvas.alignOffsets[pieceSprite.frame] * 2,
                            pieceY[i] + ((sizes[1][1] - pieceSprite.frameHeight) / 2)
                    );
                    pieceSprite.paint(g);

                } else {

                    boardSprite.setMirror(true);
                    // The expression reduces to pieceX - frameWidth, so the mirrored background's
                    // right edge sits at the row's current width.
                    boardSprite.setPosition2(-(boardSprite.frameWidth - sizes[0][0]) - sizes[0][0] + pieceX[index],
                            pieceY[i]
                    );

                    boardSprite.paint(g);

                    pieceSprite.setPosition2(-sizes[0][0] + pieceX[index] + sizes[0][0] - sizes[0][1] / 2 - GameCanvas.alignOffsets[pieceSprite.frame] * 2,
                            pieceY[i] + ((sizes[0][1] - pieceSprite.frameHeight) / 2)
                    );
                    pieceSprite.paint(g);
                }

            }

            if (tickCount >= timeline[4][0]) {
                g.setColor(GameCanvas.palette[1]);
                Unit.fillTriangleShape(g, padding[0], padding[1], (sizes[0][0] + padding[0]) / 2, pieceY[visibleCount - 1] + sizes[1][1] + padding[2], 3);
            }
            // ഫ്ലാഷ്
            if (flash) {
                flash = false;

                g.setColor(0xffffff);
                g.fillRect(0, 0, game.getWidth(), game.getHeight());
            }

        } else if (mode.equals("ab") || mode.equals("hp") || mode.equals("hs") || mode.equals("hl") || mode.equals("ar") || mode.equals("ls") || mode.equals("ays") || mode.equals("ray") || mode.equals("gl") || mode.equals("htp") || mode.equals("fh") || mode.equals("st") || mode.equals("snf") || mode.equals("sd")) {
            ((GameCanvas) game).drawBackground(g, 0);
            ((GameCanvas) game).drawText(g, resultKey, resultCode);
            menu.paint(g, true);
        } else if (mode.equals("ima")) {

            ((GameCanvas) game).drawBackground(g, 0);
            ((GameCanvas) game).drawTextBox(g, resultKey, resultCode, 0);
            menu.paint(g, true);

            // Info panel under the list box: 10 pixels wider on each side and starting 13 pixels
            // below the box bottom.
            final int infoX = GameCanvas.boxBounds[0] - 10;
            final int infoY0 = GameCanvas.boxBounds[1] + GameCanvas.boxBounds[3] + 10;
            final int infoY = infoY0 + 3 + 0;
            final int infoW = GameCanvas.boxBounds[2] + 20;
            final int infoH = font.getLineHeight() + 20;

            int infoIndex;

            g.setColor(GameCanvas.palette[0]);
            g.fillRect(infoX, infoY, infoW, infoH);

            String[] lines = new String[]{""};

            // With no message running, the panel shows the prefix, then the coins, and when some
            // are spent, the sum: 100 coins with 30 spent reads "100 - 30 = 70".
            if (hintTimer <= 0 && warnTimer <= 0) {

                lines[0] = progressPrefix;

                font.drawText(g, lines[0],
                        game.getWidth() / 2 - font.getTextWidth(lines[0]) / 2,
                        infoY + infoH / 4 - 4);

                lines[0] = String.valueOf(GameCanvas.coinCount);

                if (menu.checkedCount > 0) {
                    lines[0] += " - " + menu.checkedCount + " = " + (GameCanvas.coinCount - menu.checkedCount);
                }

                font.drawText(g, lines[0],
                        game.getWidth() / 2 - font.getTextWidth(lines[0]) / 2,
                        infoY + infoH * 3 / 4 - 4);
            } else {

                // hintTimer takes priority, showing progressNext; otherwise the warning shows
                // progressIntro.
                if (hintTimer > 0) {
                    lines = menu.wrapText(progressNext, infoW);
                } else {
                    lines = menu.wrapText(progressIntro, infoW);
                }

                // Centres the lines using 8 pixels each, while drawing then advances by the font's
                // line height.
                infoIndex = infoY + infoH / 2 - lines.length * (4 * 2) / 2;

                for (int i = 0; i < lines.length; i++) {
                    font.drawText(g, lines[i],
                            (game.getWidth() - font.getTextWidth(lines[i])) / 2,
                            infoIndex);
                    infoIndex += font.getLineHeight();
                }
            }

        } else if (mode.equals("mdl")) {

            ((GameCanvas) game).drawBackground(g, 0);
            ((GameCanvas) game).drawText(g, resultKey, resultCode);
            menu.paint(g, true);

        }

        ((GameCanvas) game).paintMessage(g);

    }

    /**
     * Draws three coloured lines that sweep down the row and back up. Phase t from 0 to 100 is
     * folded at 50, and the second half uses the reversed colours.
     */
    private void drawProgressBar(Graphics g, int x, int y, int t) {

        final int[][] colors = {
                {0x175057, 0x136D74, 0x00F7FB},
                {0x00F7FB, 0x136D74, 0x175057},
        };

        int paletteIndex = 0;

        if (t > 50) {
            t = 100 - t;
            paletteIndex = 1;
        }

        // Line offset grows with the folded phase; with a frame height of 24, t 25 gives (24 - 3)
        // * 25 / 50 = 10.
        int offset = (GameCanvas.frameSize[1] - colors[paletteIndex].length) * t / 50;

        for (int i = 0; i < colors[paletteIndex].length; i++) {
            g.setColor(colors[paletteIndex][i]);
            // Lines near the top end short by up to half the row height, giving a slanted right
            // edge; with a height of 24, a line at 0 ends 12 pixels short and lines at 12 or lower
            // reach full width.
            g.drawLine(
                    x,
                    y + i + offset,
                    x + sizes[1][0] - (sizes[1][1] / 2 - Math.min(sizes[1][1] / 2, i + offset)),
                    y + i + offset
            );
        }

    }

    public final void changeMode(String newMode) {
        if (this.mode == newMode) return;
        // Cleanup runs while mode still names the old mode, because cleanupMode branches on the
        // mode it is given.
        cleanupMode(mode);
        this.mode = newMode;
        enterMode(newMode);
    }

    public final void onStop() {
        super.onStop();
        player.stop();
    }

    /**
     * After a 300 ms pause, the track is released and loaded again before playing, rather than
     * resumed; an interrupted sleep is ignored.
     */
    public final void onShow() {
        try {
            Thread.sleep(300L);
        } catch (Exception ex) {

        }
        player.release("a.mid");
        player.load("a.mid", null, true);
        player.play("a.mid", -1);
    }

    public final void onMessage(Message msg) {

        msg.rewind();

        String newMode;

        // For "hs" the score row is read before changeMode, so enterMode shows the requested row.
        if ((newMode = msg.readString()).equals("hs")) {
            historyIndex = msg.readInt();
        }

        changeMode(newMode);

        // Cleared after the change, so only the display reached by loading straight into "hs"
        // lacks a back label.
        this.skipHint = false;

    }

    /**
     * Frees everything this screen holds. The soft labels are removed first, and mode-specific
     * data goes before the shared arrays, the panel and the player, which must not be used
     * afterwards.
     */
    public final void dispose() {

        ((GameCanvas) game).showMessage(this, null, null);

        // Only the last of initialModes owns the splash sprites here; other modes release their
        // strings in the branch below.
        if (this.mode.equals(initialModes[initialModes.length - 1])) {

            cleanupMode(mode);

            GameCanvas.disposeAll(sprites);
            sprites = null;

        } else if (this.mode.equals("mm") || this.mode.equals("ls") || this.mode.equals("ays")) {

            cleanupMode(mode);

            soundQuestion = null;
            lines = null;
            confirmText = null;

            releaseArrays(helpTitles);
            gameNames = null;

            releaseArrays(helpTexts);
            gameNames = null;

            releaseArrays(gameNames);
            gameNames = null;

            releaseArrays(dmLabels);
            dmLabels = null;

            releaseArrays(soundOptionNames);
            soundOptionNames = null;

            releaseArrays(vibOptions);
            vibOptions = null;

            releaseArrays(optionLabels);
            optionLabels = null;

        }


        progressPrefix = null;
        progressNext = null;
        progressIntro = null;

        pieceX = null;
        pieceY = null;

        releaseArrays(guideBox);
        guideBox = null;

        releaseArrays(guideOffset);
        guideOffset = null;

        points = null;
        resultKey = null;

        releaseArrays(itemNames);
        itemNames = null;

        releaseArrays(itemData);
        itemData = null;

        releaseArrays(sizes);
        sizes = null;

        link = null;

        // The panel belongs to the canvas, so it is reset rather than dropped.
        menu.reset();

        player.releaseAll();
        player = null;

        // checkSprite is static, so this clears it for every Hud.
        GameCanvas.disposeAll(checkSprite);
        checkSprite = null;

        ((GameCanvas) game).releaseSprites();

    }

    /**
     * Releases what the mode being left owns and clears the soft labels. "mm", "st", "sd", "ray"
     * and "mdl" fall through with only the labels cleared, so the main-menu sprites and animation
     * state survive a visit to a submenu.
     */
    private void cleanupMode(String mode) {

        ((GameCanvas) game).showMessage(this, null, null);

        if (mode.equals("sp")) {

            GameCanvas.disposeAll(sprites);
            sprites = null;

        } else if (mode.equals("snf")) {

            soundQuestion = null;

        } else if (mode.equals("ab")
                || mode.equals("hp")
                || mode.equals("gl")
                || mode.equals("htp")
                || mode.equals("fh")
                || mode.equals("ar")
                || mode.equals("ls")
                || mode.equals("hs")
                || mode.equals("hl")
                || mode.equals("ays")
                || mode.equals("ima")) {

            // List modes restore the panel's original line spacing and reset it before the next
            // mode fills it.
            menu.setLineSpacing(savedLineSpacing);
            menu.reset();

            ((GameCanvas) game).releaseSprites();
            resultKey = null;
        }

    }

}
