/*
 * Runs one playable level of an aiming game: scrolling tile layers and grass sprites, a view point
 * moved by direction keys, a scope with sway, charge, ammo, reload and a short projectile
 * animation, a compact list of units, and two scripted overlays (a menu wipe and a dialogue
 * transition) before the result is scored. onIdle is the per-tick update and drawOverlay the paint
 * pass; both branch on playPhase (0 play, 1 menu, 2 transition) and on shotState and viewMode.
 * handleKeys, handlePointer and handleCommand change the shared fields between ticks, and
 * applyScene refreshes the command labels after each state change. Subclasses supply tile drawing,
 * unit spawning, stage and transition callbacks, and whether the map is clamped. load must run
 * before resetLevel, and spawnTimes, scriptSteps, layerIndex and stages must be set before the
 * phases that read them.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * 游戏关卡屏幕的基类，处理场景绘制、滚动与更新。
 * 子类实现 onStageChange 等抽象方法定制具体关卡。
 */
public abstract class LevelScreen extends ScreenBase {

    /**
     * Divisor per gameId in onResult: stages reached are scaled by this count so finishing them
     * all adds the full span from progressShares.
     */
    private final byte[] stageCounts = new byte[]{1, 2, 2, 1, 1, 1, 2, 1};
    /**
     * Pairs {base, span} per gameId for the campaign progress percent. For gameId 2 with one of
     * two stages reached: 17 + 16 * 1 / 2 = 25.
     */
    private final byte[][] progressShares = new byte[][]{{0, 0}, {0, 17}, {17, 16}, {33, 0}, {33, 17}, {50, 17}, {67, 16}, {83, 17}};

    /**
     * Added to the stages-reached count in onResult; resetLevel sets it back to 0.
     */
    public byte pendingCount = 0;

    /** 游戏字体 */
    public Font font;

    /** 随机数生成器 */
    public Random random = new Random();

    /** 当前游戏阶段（0‑进行中，1‑菜单，2‑过场） */
    public byte playPhase = 0;

    /** 射击状态（0‑未瞄准，1/2‑瞄准中，3‑特殊模式） */
    public byte shotState = 0;

    /**
     * Selects a row of three frames for the lane marker in drawTopBar: frame = 1 + stage * 3 +
     * bobPhase.
     */
    public byte stage = 0;

    /**
     * Set by loadTileMap; widens every main layer except the last and scales the parallax shift in
     * updateCamera.
     */
    public int extraTiles = 0;

    /** 瓦片尺寸 {宽, 高} */
    public static final int[] tileSize = {32, 32};

    /**
     * Main map layers in draw order. The last layer sets the map width and gets no parallax shift;
     * earlier layers get extra columns and a growing shift.
     */
    private TiledLayer[] mainLayers = new TiledLayer[0];

    /**
     * Overlay layers drawn only inside the scope clip; updateCamera places them at twice the map
     * scale around viewPos.
     */
    private TiledLayer[] overlayLayers = new TiledLayer[0];

    /** 地图总尺寸 {总宽, 总高} */
    public int[] mapSize = {240, 320};

    /** 动态瓦片动画帧数据 */
    private int[][] animTiles = new int[0][0];

    /** 当前动画帧索引 */
    public int animFrame = 0;

    /** 动画翻转周期（帧数），默认约为一年的帧数 */
    private int animPeriod = GameCanvas.frameRate * 60 * 60 * 24 * 365;

    /** 当前相机位置 */
    public int[] cameraPos = {0, 0};

    /** 滚动偏移量 */
    public int[] scrollOffset = {0, 0};

    /**
     * Vertical offsets added to the camera in turn, each held for bobSpeed ticks. Both are
     * divisors in updateCamera, so an empty array or a speed of 0 would throw there.
     */
    private int[] bobOffsets = {0};

    private int bobSpeed = 1;

    /**
     * Loaded only for viewMode 4; drawPlay paints it with the live count of unit type 19 beside
     * it.
     */
    private Sprite statusIcon = null;

    /**
     * Clip sizes indexed by viewMode through currentViewSize; row 0 is the full-screen size used
     * while not scoped.
     */
    public final int[][] sizes = {{240, 320}, {80, 80}, {100, 100}, {80, 80}, {64, 32}};

    /**
     * Per-tick velocity gain of the view, in thousandths of a pixel, indexed by shotState then
     * axis. If frameRate were 20, row 0 gives 800, so each held tick adds 0.8 px/tick of speed.
     */
    private final int[][] dragStep = {
            {16000 / GameCanvas.frameRate, 16000 / GameCanvas.frameRate},
            {8000 / GameCanvas.frameRate, 8000 / GameCanvas.frameRate},
            {8000 / GameCanvas.frameRate, 8000 / GameCanvas.frameRate},
            {16000 / GameCanvas.frameRate, 16000 / GameCanvas.frameRate}
    };

    /**
     * Velocity cap for the same indexes. With frameRate 20, row 0 caps at 8000, i.e. 8 px per
     * tick.
     */
    private final int[][] dragMax = {
            {160000 / GameCanvas.frameRate, 160000 / GameCanvas.frameRate},
            {80000 / GameCanvas.frameRate, 80000 / GameCanvas.frameRate},
            {80000 / GameCanvas.frameRate, 80000 / GameCanvas.frameRate},
            {160000 / GameCanvas.frameRate, 160000 / GameCanvas.frameRate}
    };

    /**
     * Distance from the screen edge at which onDrag starts to scroll the camera; equal to the
     * width in sizes[1].
     */
    private final int edgeMargin = sizes[1][0];

    /**
     * Ticks between sway updates, indexed [level][aimIndex][firing ? 1 : 0]. Row 0 with firing set
     * waits frameRate * 9999 ticks, so the sway there barely changes.
     */
    private final int[][][] fireDelays = {
            {{GameCanvas.frameRate / 5, GameCanvas.frameRate * 9999}, {2 * GameCanvas.frameRate / 5, 2 * GameCanvas.frameRate * 9999}},
            {{GameCanvas.frameRate / 10, GameCanvas.frameRate / 3}, {2 * GameCanvas.frameRate / 10, 2 * GameCanvas.frameRate / 3}},
            {{GameCanvas.frameRate / 10, GameCanvas.frameRate / 3}, {2 * GameCanvas.frameRate / 10, 2 * GameCanvas.frameRate / 3}},
    };

    /**
     * Sway limit per axis, indexed [level][firing ? 1 : 0], before updateShooting multiplies it by
     * the shake factor.
     */
    private final int[][] aimRange = {{3, 1}, {5, 2}, {7, 3}};

    /**
     * Number of ticks recoilCounter counts down after a shot.
     */
    private final int recoilTime = GameCanvas.frameRate / 2;

    /**
     * Index 0 is the free crosshair, index 1 the scope or grid sprite chosen by setViewMode and
     * swapped by updateShooting.
     */
    private Sprite[] sprites = new Sprite[2];

    /**
     * Painted twice at the top-left, plain and mirrored side by side, while scoped in play.
     */
    private Sprite cursor = null;

    /**
     * Two variants of the scope sprite; updateShooting points sprites[1] at index 1 while some
     * unit reports checkHit, otherwise index 0.
     */
    private Sprite[] barSprites = new Sprite[2];

    /**
     * viewMode 4 grid of frame numbers, indexed [column][row]; onDrag marks the two cells under
     * the view with 1 and 2 and clears the previous pair to 0.
     */
    private byte[][] gridCells = null;

    /**
     * Screen position of the grid's top-left cell, kept a whole number of cells behind the view
     * and rounded to even values.
     */
    private int[] gridOrigin = {0, 0};

    /**
     * Column and row of the left cell of the highlighted pair; the pair spans this column and the
     * next.
     */
    private byte[] gridIndex = {0, 0};

    /**
     * Indexes sizes and hitShifts; action 8 sets 2, and gameId 3 forces 4 in the constructor.
     */
    public byte viewMode = 1;

    /**
     * Second index into fireDelays; action 7 sets it to 1.
     */
    public byte aimIndex = 0;

    /**
     * View position in thousandths of a pixel, so fractional velocities accumulate; viewPos is
     * this divided by 1000.
     */
    private int[] dragPos = {0, 0};

    /**
     * Per-axis speed in thousandths; reversing direction drops it to 0 before new steps are added.
     */
    private int[] dragVelocity = {0, 0};

    /** 当前视图位置 {x, y} */
    public int[] viewPos = {0, 0};

    /**
     * Random sway added to the aim point and scope position; zeroed when entering or leaving the
     * scope.
     */
    public int[] shakeOffset = {0, 0};

    /**
     * Ticks left of the recoil move; handleKeys resets it to recoilTime after each shot.
     */
    private int recoilCounter = recoilTime;

    /**
     * Charge drained per firing tick, indexed by speedIndex; refill runs at twice this rate. With
     * frameRate 20 and index 0 the drain is 12, so a full 1000 lasts 84 ticks.
     */
    public final int[] speedStep = {1000 / GameCanvas.frameRate / 4, 1000 / GameCanvas.frameRate / 6};

    public byte speedIndex = 0;

    /**
     * Set and cleared by commands; while true, charge drains and the speech bubble shows
     * actionText.
     */
    public boolean firing = false;

    /**
     * Scope charge from 0 to 1000; drawSprites clips the meter to this fraction.
     */
    public int charge = 1000;

    /**
     * Amount taken from reloadTimer each tick, indexed [ammoIndex][weaponType]. With frameRate 20,
     * row 0 weapon 0 takes 50, so a reload from 1000 lasts 20 ticks.
     */
    private final int[][] reloadTable = {
            {1000 / GameCanvas.frameRate, 1000 / GameCanvas.frameRate / 2, 1000 / GameCanvas.frameRate / 2, 1000 / GameCanvas.frameRate * 2},
            {3000 / GameCanvas.frameRate / 4, 3000 / GameCanvas.frameRate / 2 / 4, 3000 / GameCanvas.frameRate / 2 / 4, 1000 / GameCanvas.frameRate * 2}
    };

    /**
     * Amount taken from rocketTimer each tick per weapon; 1000 divided by it is the flight length
     * in ticks (rocketStep).
     */
    private final int[] reloadTimes = {1000 / GameCanvas.frameRate * 2, 1000 / GameCanvas.frameRate * 3, 1000 / GameCanvas.frameRate * 3, 1000 / GameCanvas.frameRate * 2};

    /**
     * Passed to fireAt as allowRepeat; only weapon 2 lets one shot hit more than one unit.
     */
    private final boolean[] repeatFire = {false, false, true, false};

    /**
     * Magazine size per weapon; reloads refill up to this from reserve.
     */
    private final byte[] ammoTable = {5, 5, 5, 1};

    public byte weaponType = 0;

    /**
     * Row of reloadTable; action 6 sets it to 0.
     */
    private byte ammoIndex = 0;

    /**
     * Total rounds; at every reset ammo plus reserve equals this value.
     */
    private int maxAmmo = 99;

    /** 当前弹匣数量 */
    public int ammo = ammoTable[weaponType];

    /** 备弹数量 */
    public int reserve = maxAmmo - ammo;

    /**
     * While true no shot is fired; updateShooting or updateReload counts reloadTimer down from
     * 1000 and refills at 0.
     */
    private boolean reloading = false;

    private int reloadTimer = 1000;

    /**
     * Extra margin around the scope per viewMode, used for HUD marks and the reload gauge; all
     * entries are 0.
     */
    private final int[] hitShifts = {0, 0, 0, 0, 0};

    /**
     * True during a shot's flight; blocks new shots and drives the projectile and flash drawing.
     */
    private boolean rocketActive = false;

    private int rocketTimer = 1000;

    /**
     * Flight length in ticks, set by setWeapon as 1000 / reloadTimes[weaponType].
     */
    private int rocketStep = 0;

    private int rocketFrame = 0;

    /**
     * Counts of shots that found a target and of units removed by updateUnits; both feed onResult
     * and the campaign totals.
     */
    private int hitCount = 0;

    private int killCount = 0;

    /** 射击总次数 */
    private int shots = 0;

    /**
     * Text shown in the speech bubble while firing, and above the top bar when gameId is 0.
     */
    private String actionText = null;

    private String statusText = null;

    /**
     * State of the last target found by fireAt, or -1; canAdvance refuses to advance while it is
     * 11 or 12.
     */
    private byte lastType = -1;

    /**
     * Set by actions 0 to 2; passed to findTarget, and a value of 2 mutes the shot sound.
     */
    public byte difficulty = 0;

    /**
     * Horizontal offset per grass frame, indexed layer * 5 + frame; all entries are 0.
     */
    private final int[] layerOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Grass frame sequence per lane; gridFrames hold positions in the current lane's sequence, and
     * drawGrid adds 5 for the near layer.
     */
    private final int[][] frameTable = {{1, 2, 1}, {0, 1}, {0}, {0, 3}, {3, 4, 3}};

    /**
     * Ticks between grass frame steps in animateGrid.
     */
    private final int tileMargin = GameCanvas.frameRate / 10;

    /**
     * Random jitter ranges {x, y} for the far and near grass rows in spawnGrass.
     */
    private final int[][] spawnSpread = {{16, 4}, {24, 6}};

    /**
     * Horizontal shift added to the aim point for each lane.
     */
    public final int[] laneOffsets = {-16, -8, 0, 8, 16};

    /**
     * Ticks between bobPhase steps per lane; lane 2 is skipped by updateBob.
     */
    private final int[] laneRates = {GameCanvas.frameRate / 5, GameCanvas.frameRate / 3, 1, GameCanvas.frameRate / 3, GameCanvas.frameRate / 5};

    public int[] gridData = null;

    private Sprite gridSprite = null;

    /**
     * Grass positions per layer (far, near), each {x, baseY}, sorted by baseY.
     */
    private int[][][] gridRows = new int[2][0][0];

    /**
     * Per-patch index into frameTable[lane], staggered by setLane and advanced by animateGrid.
     */
    private int[][] gridFrames = new int[2][0];

    /**
     * Lane 0 to 4; 2 is the middle and disables the bob and the top-bar marker.
     */
    public byte lane = 2;

    /**
     * Cycles 0 to 2 and picks one of three marker frames in drawTopBar.
     */
    private int bobPhase = 0;

    /**
     * Percent multiplier for setPower, indexed by powerLevel.
     */
    private final int[] powerScale = {100, 125, 150};

    public int maxPower = 0;

    /**
     * Ticks between power icon frame steps, picked by how much power is lost.
     */
    private final int[] spawnInterval = {GameCanvas.frameRate / 3, GameCanvas.frameRate / 5, Math.max(1, GameCanvas.frameRate / 10)};

    /**
     * Set by actions 4 and 5 and used by setPower, so actions must be applied before setPower to
     * take effect.
     */
    private byte powerLevel = 0;

    /**
     * Current power; lowered by unit hits in updateExplosions and restored to maxPower by
     * resetLevel.
     */
    public int power = maxPower;

    /**
     * Packed from index 0 with no gaps, since removeUnitAt shifts later entries down; most loops
     * stop at the first null and look at 10 slots at most.
     */
    public Unit[] units = new Unit[30];

    public int unitCount = 0;

    /**
     * Live count per type id; clearUnits sizes it to 51, so type ids must be below 51.
     * unitTypeTotals counts every add and is not decremented on removal.
     */
    public byte[] unitTypeCounts = null;

    public byte[] unitTypeTotals = null;

    /**
     * Position of the power icon, hudSprites[1].
     */
    private final int[] startPos = {0, 5};

    private final int[] uiOffset = {0, 0};

    /**
     * Action icon row: {centre x of the first icon, centre y, spacing}.
     */
    private final int[] scoreBox = {71, 12, 24};

    /**
     * Ammo row: {centre x, y, icon width}; bullets are spaced one pixel less than the width so
     * they overlap.
     */
    private final int[] ammoBox = {165, 3, 4};

    /**
     * 0 top panel, 1 power icon, 2 bullet and lane marker, 3 weapon icon, 4 timer and bar
     * backdrop, 5 charge meter, 6 muzzle flash, 7 projectile, 8 explosion, 9 reload gauge, 10 and
     * 13 digit strips, 11 weapon 3 extra, 12 impact.
     */
    private Sprite[] hudSprites = new Sprite[14];

    /**
     * Ticks an explosion stays visible; the full-screen flash in drawExplosions covers its first
     * five ticks.
     */
    private final int rocketLife = GameCanvas.frameRate;

    /**
     * Three slots {x, y, ticksLeft}; a slot with ticksLeft 0 is free.
     */
    private int[][] explosions = null;

    /**
     * Index into hudSprites of the digit strip for the power value: 10 normally, 13 while low
     * power flashes.
     */
    private int blinkRate = 10;

    /**
     * Last aim point: view plus sway plus lane offset, in map coordinates.
     */
    public int[] lastHit = null;

    /**
     * Ticks per menu phase; openMenu and updateMenu read entries 0 to 9, so it needs ten.
     */
    public int[] spawnTimes;

    /**
     * Per menu phase and layer: {x, y, frame}; a negative frame hides that layer for the phase.
     */
    public int[][][] scriptSteps;

    /**
     * For each script layer, the menuSprites index it draws; index 1 uses the map sprite and
     * dropOffsets instead of a frame.
     */
    public int[] layerIndex;

    /**
     * Extra offset for menu sprite 1, indexed by typeSequence[gameId].
     */
    public final int[][] dropOffsets = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};

    /**
     * Menu wipe sprites: 0 band tile, 1 map image, 2 and 3 script sprites; null outside the menu.
     */
    private Sprite[] menuSprites = null;

    private byte menuPhase = 0;

    private int menuTimer = 0;

    private int[][] menuRects = null;

    /**
     * Ticks for the dialogue panels to slide in or out.
     */
    private final int stepLength = GameCanvas.frameRate;

    private byte transitionPhase = 0;

    private int transitionTimer = stepLength;

    /**
     * Camera offset written by onTransitionStep during a transition; endStage folds it into
     * scrollOffset.
     */
    private int[] scrollDelta = {0, 0};

    /**
     * Height of each dialogue panel: (screen height - 130) / 2, e.g. 95 on a 320-pixel screen.
     */
    private int panelHeight = 0;

    private int[][] panelRects = null;

    private int[][] textRects = null;

    private int[][] scrollbarRects = null;

    private Sprite[] flagSprites = null;

    /**
     * Map id used for the menu per gameId; identity mapping here.
     */
    public final byte[] typeSequence = {0, 1, 2, 3, 4, 5, 6, 7};

    private int tilesInPanel = 0;

    private Sprite panelTile = null;

    private int panelOffset = 0;

    /**
     * Per stage, steps {speaker frame, box index, duration in ms, event}; stageTexts holds the
     * text per step or null.
     */
    private int[][][] stages = null;

    private String[][] stageTexts = null;

    private int stepIndex = 0;

    private int stageIndex = 0;

    /**
     * Speaker frame per dialogue box, or -1 to draw none; frame / 4 picks the sheet, frame % 4 the
     * frame.
     */
    private int[] lastFlags = new int[2];

    private ListView[] textBoxes = new ListView[2];

    /**
     * Action codes applied at construction; drawHud also paints one icon per code, using the code
     * as the frame.
     */
    private byte[] actions = new byte[0];

    private String[] labels = null;

    private int[] stats = null;

    /**
     * Score contributions shown on the result screen; entry 0 includes bonus.
     */
    public int[] scoreParts = new int[4];

    /**
     * Sum of the numbers shown in Unit.bannerText after shots, added to the score in onResult.
     */
    private int bonus = 0;

    private String[] rankNames = null;

    /**
     * Offset of the special-mode sprite from the view point.
     */
    private final byte[] crosshairOffset = {-23, -21};

    public final int[] hitBlastBox = {-32, -32, 64, 64};

    public byte tutorialState = 0;

    /**
     * Base position of the intro pointer sprites.
     */
    private final byte[] pointerOffset = {61, 35};

    /**
     * One row per intro frame: {sprite frame, dx, dy, second sprite dx, second sprite dy}; its row
     * count sets how many frames the intro runs.
     */
    private final byte[][] shakeSteps = {{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {2, 0, 0, 0, 0}, {3, 0, 0, 0, 0}};

    private Sprite[] introSprites = null;

    private int[] introPos = null;

    private int introFrame = 0;

    public final int[] areaBlastBox = {-24, -24, 48, 48};

    /**
     * {minX, minY, maxX, maxY} in pixels; onDrag clamps to it when isFixedMap is true.
     */
    public int[] clampBounds = null;

    public LevelScreen(GameContext context, int score, byte[] actionData, byte gameId, byte level, boolean freePlay) {
        super(context, gameId, level, score, freePlay);
        // Actions run before the gameId check, so for gameId 3 viewMode 4 wins over action 8.
        applyActions(actionData);
        if (gameId == 3) {
            viewMode = 4;
        }
    }

    /**
     * Maps action codes to settings in array order, so a later code overrides an earlier one for
     * the same field; unknown codes change nothing. A null array leaves actions empty.
     */
    private void applyActions(byte[] data) {
        if (data != null) {
            actions = null;
            actions = data;
            for (int i = 0; i < actions.length; i++) {
                switch (actions[i]) {
                    case 0:
                        difficulty = 1;
                        break;
                    case 1:
                        difficulty = 2;
                        break;
                    case 2:
                        difficulty = 3;
                        break;
                    case 3:
                        speedIndex = 1;
                        break;
                    case 4:
                        powerLevel = 2;
                        break;
                    case 5:
                        powerLevel = 1;
                        break;
                    case 6:
                        ammoIndex = 0;
                        break;
                    case 7:
                        aimIndex = 1;
                        break;
                    case 8:
                        viewMode = 2;
                        break;
                    case 9:
                        tutorialState = 1;
                        break;
                }
            }
        }
    }

    /**
     * Loads the font, crosshair, cursor, HUD sprites, scope sprites for viewMode and text. status
     * is stepped upward between groups of loads. rankNames is indexed by gameId in drawProgress: 1
     * and 2 are formatted with 1 and 2, 4 to 6 with 3 to 5, while 0, 3 and 7 are read or set
     * directly.
     */
    public void load() {
        super.load();
        font = ((GameCanvas) game).textRenderer;
        sprites[0] = ((GameCanvas) game).loadSprite("", 2, 2);
        cursor = ((GameCanvas) game).loadSprite("", 1, 1);
        status = 38;
        hudSprites[0] = ((GameCanvas) game).loadSingleSprite("");
        hudSprites[0].setPosition2(0, 0);
        hudSprites[1] = ((GameCanvas) game).loadSprite("", 3, 6);
        status = 43;
        hudSprites[1].setPosition2(startPos[0], startPos[1]);
        hudSprites[2] = ((GameCanvas) game).loadSprite("", 7, 1);
        status = 48;
        hudSprites[3] = ((GameCanvas) game).loadSprite("", 1, 4);
        hudSprites[3].setPosition2(game.getWidth() - hudSprites[3].frameWidth - uiOffset[0], uiOffset[1]);
        hudSprites[5] = ((GameCanvas) game).loadSprite("", 1, 1);
        hudSprites[7] = ((GameCanvas) game).loadSprite("", 2, 1);
        status = 54;
        hudSprites[4] = ((GameCanvas) game).loadSprite("", 1, 3);
        hudSprites[9] = ((GameCanvas) game).loadSprite("", 2, 1);
        hudSprites[10] = ((GameCanvas) game).loadSprite("", 12, 1);
        hudSprites[6] = ((GameCanvas) game).loadSprite("", 2, 1);
        hudSprites[8] = ((GameCanvas) game).loadSingleSprite("");
        hudSprites[8].setPosition2((game.getWidth() - hudSprites[8].frameWidth) / 2, (game.getHeight() - hudSprites[8].frameHeight) / 2);
        byte[] nums = ((GameCanvas) game).patchBytes("", new byte[]{}, 94, new byte[]{}, 103);
        hudSprites[13] = Sprite.fromBytes(nums, 12, 1);
        hudSprites[12] = ((GameCanvas) game).loadSprite("", 2, 1);
        setViewMode(viewMode);
        status = 62;
        labels = new String[6];
        labels[0] = ((GameCanvas) game).readString("");
        labels[1] = ((GameCanvas) game).readString("");
        labels[2] = ((GameCanvas) game).readString("");
        labels[3] = ((GameCanvas) game).readString("");
        labels[4] = ((GameCanvas) game).readString("");
        labels[5] = ((GameCanvas) game).readString("RTOS");
        actionText = ((GameCanvas) game).readString("");
        statusText = ((GameCanvas) game).readString("");
        rankNames = new String[8];
        String baseRank = ((GameCanvas) game).readString("RTOP");
        rankNames[0] = "";
        for (int i = 1; i <= 2; i++) {
            rankNames[i] = ((GameCanvas) game).formatText(baseRank, GameCanvas.rxText, String.valueOf(i));
        }
        for (int i = 4; i <= 6; i++) {
            rankNames[i] = ((GameCanvas) game).formatText(baseRank, GameCanvas.rxText, String.valueOf(i - 1));
        }
        rankNames[3] = ((GameCanvas) game).readString("");
        rankNames[7] = ((GameCanvas) game).readString("RTAC");
        status = 66;
    }

    /**
     * Restores per-attempt state. scrollDelta is zeroed before endStage(false), so nothing is
     * folded into scrollOffset; clearUnits rebuilds the type counters; applyScene runs last so the
     * command labels match shotState 0.
     */
    public void resetLevel() {
        clampBounds = null;
        clampBounds = new int[]{0, 0, mapSize[0], mapSize[1]};
        scrollDelta = null;
        scrollDelta = new int[2];
        shotState = 0;
        charge = 1000;
        reloading = false;
        reloadTimer = 1000;
        rocketActive = false;
        rocketTimer = 1000;
        ammo = Math.min(maxAmmo, ammoTable[weaponType]);
        reserve = maxAmmo - ammo;
        hitCount = 0;
        killCount = 0;
        power = maxPower;
        endStage(false);
        stageIndex = 0;
        closeMenu();
        clearUnits();
        explosions = null;
        explosions = new int[3][3];
        lastHit = null;
        lastHit = new int[2];
        pendingCount = 0;
        stats = null;
        stats = new int[7];
        shots = 0;
        blinkRate = 10;
        applyScene();
    }

    /**
     * 重新开始当前关卡。
     */
    public final void onTick() {
        resetLevel();
    }

    /**
     * 设置当前武器类型。
     */
    public final void setWeapon(byte type, int limit) {
        // Sets the weapon icon frame, total rounds and flight length, and refills the magazine
        // from the new total. For weapon 3 an extra sprite is loaded and right-aligned in the ammo
        // box for drawPlay.
        weaponType = type;
        hudSprites[3].setFrame(weaponType);
        maxAmmo = limit;
        ammo = Math.min(maxAmmo, ammoTable[weaponType]);
        reserve = maxAmmo - ammo;
        rocketStep = 1000 / reloadTimes[weaponType];
        if (weaponType == 3) {
            hudSprites[11] = ((GameCanvas) game).loadSingleSprite("");
            hudSprites[11].setPosition2(ammoBox[0] + ammoBox[2] - hudSprites[11].frameWidth, ammoBox[1]);
        }
    }

    /**
     * 设置最大威力。
     */
    public final void setPower(int power) {
        // Only maxPower changes; power takes it on the next resetLevel. Example: power 100 with
        // powerLevel 1 gives 100 * 125 / 100 = 125.
        maxPower = power * powerScale[powerLevel] / 100;
    }

    /**
     * 设置视图模式并加载相应资源。
     */
    public final void setViewMode(byte mode) {
        // Releases the old scope sprite and builds the set for the mode; the viewMode field itself
        // is not changed, so setViewMode(viewMode) restores the normal set after mode 3. Mode 4
        // sizes the grid two cells larger than a 240 x 320 area, e.g. 40-pixel cells give 8 x 10.
        // Modes 1 and 2 pick bar frames 0 and 1.
        if (sprites[1] != null) {
            sprites[1].release();
            sprites[1] = null;
        }
        gridCells = null;
        if (mode == 4) {
            sprites[1] = ((GameCanvas) game).loadSprite("", 3, 1);
            gridCells = new byte[240 / sprites[1].frameWidth + 2][320 / sprites[1].frameHeight + 2];
            statusIcon = ((GameCanvas) game).loadSprite("", 2, 2);
            statusIcon.setPosition2(5, game.getHeight() - ((GameCanvas) game).getButtonHeight() - 5 - statusIcon.frameHeight);
            return;
        }
        if (mode == 3) {
            sprites[1] = ((GameCanvas) game).loadSprite("", 1, 5);
            try {
                introSprites = new Sprite[2];
                for (int i = 0; i < introSprites.length; i++) {
                    introSprites[i] = ((GameCanvas) game).loadSprite("" + i, 2, 2);
                }
            } catch (Exception e) {
                GameCanvas.disposeAll(introSprites);
                introSprites = null;
            }
            introFrame = 0;
            introPos = null;
            return;
        }
        byte[] hud = ((GameCanvas) game).patchBytes("", new byte[]{}, 94, new byte[]{}, 130);
        barSprites[0] = Sprite.fromBytes(hud, 2, 1);
        barSprites[0].setFrame(mode - 1);
        barSprites[1] = ((GameCanvas) game).loadSprite("", 2, 1);
        barSprites[1].setFrame(mode - 1);
        sprites[1] = barSprites[0];
        gridCells = new byte[0][0];
    }

    /**
     * 设置关卡过场脚本和文本。
     */
    public final void setStages(int[][][] stageData, String[][] textData) {
        stages = stageData;
        stageTexts = textData;
    }

    /**
     * 加载地图瓦片图层。
     */
    public final void loadTileMap(int[][][] newLayers, String[] tileIds, int[][][] overlays, String[] overlayIds,
                                  int extra, int[][] animData, int animFrames) {
        // Images are cached by id so layers sharing a sheet load it once. A null newLayers keeps
        // the current main layers; overlays are handled independently.
        Hashtable images = new Hashtable();
        if (newLayers != null) {
            mainLayers = null;
            mainLayers = new TiledLayer[newLayers.length];
            extraTiles = extra;
            for (int i = 0; i < tileIds.length; i++) {
                if (images.get(tileIds[i]) == null) {
                    images.put(tileIds[i], ((GameCanvas) game).loadImage(tileIds[i]));
                }
            }
            if (overlayIds != null) {
                for (int i = 0; i < overlayIds.length; i++) {
                    if (images.get(overlayIds[i]) == null) {
                        images.put(overlayIds[i], ((GameCanvas) game).loadImage(overlayIds[i]));
                    }
                }
            }
            if (animData != null) {
                animTiles = animData;
                animPeriod = animFrames;
                animFrame = 0;
            }
            for (int i = 0; i < newLayers.length; i++) {
                // Every layer but the last gets (extra - 1) / 32 * 32 + 1 extra columns: extra 40
                // gives 33, and extra 0 gives 1 because -1 / 32 truncates to 0.
                mainLayers[i] = new TiledLayer(newLayers[i][0].length
                        + Math.min(1, newLayers.length - 1 - i) * ((extraTiles - 1) / tileSize[0] * tileSize[0] + 1),
                        newLayers[i].length, (Image) images.get(tileIds[i]), tileSize[0], tileSize[1]);
                if (animData != null) {
                    for (int j = 0; j < animData[0].length; j++) {
                        // Each call returns the next negative index (-1, -2, ...), which
                        // animateTiles addresses as -(j + 1).
                        mainLayers[i].createAnimatedTile(animData[0][j]);
                    }
                }
                for (int j = 0; j < mainLayers[i].getRows(); j++) {
                    for (int k = 0; k < mainLayers[i].getColumns(); k++) {
                        // The column index wraps on the source row length, so extra columns repeat
                        // the row from its start.
                        mainLayers[i].setCell(k, j, newLayers[i][j][k % newLayers[i][j].length]);
                    }
                }
            }
            if (mainLayers.length > 0) {
                // Width comes from the last layer and height from the first.
                mapSize[0] = tileSize[0] * mainLayers[mainLayers.length - 1].getColumns();
                mapSize[1] = tileSize[1] * mainLayers[0].getRows();
            }
        }
        if (overlays != null) {
            overlayLayers = null;
            overlayLayers = new TiledLayer[overlays.length];
            for (int i = 0; i < overlayLayers.length; i++) {
                overlayLayers[i] = new TiledLayer(overlays[i][0].length, overlays[i].length,
                        (Image) images.get(overlayIds[i]), tileSize[0], tileSize[1]);
                for (int j = 0; j < overlayLayers[i].getRows(); j++) {
                    for (int k = 0; k < overlayLayers[i].getColumns(); k++) {
                        overlayLayers[i].setCell(k, j, overlays[i][j][k]);
                    }
                }
            }
        }
        images.clear();
    }

    /**
     * A forcedFrame of 0 or more jumps to that frame at once; otherwise the frame advances on the
     * last tick of each animPeriod, e.g. ticks 3, 7, 11 for a period of 4.
     */
    public final void animateTiles(int forcedFrame) {
        if (animTiles.length > 0) {
            if (waitTicks % animPeriod == animPeriod - 1 || forcedFrame >= 0) {
                if (forcedFrame >= 0) {
                    animFrame = forcedFrame;
                } else {
                    animFrame = (animFrame + 1) % animTiles.length;
                }
                for (int i = 0; i < mainLayers.length; i++) {
                    for (int j = 0; j < animTiles[animFrame].length; j++) {
                        mainLayers[i].setAnimatedTile(-(j + 1), animTiles[animFrame][j]);
                    }
                }
            }
        }
    }

    /**
     * 生成草地精灵分布。
     */
    public final void spawnGrass(int width, int farCount, int farY, int nearCount, int nearY) {
        // Places patches evenly across width at width * (k + 1) / (count + 1) with jitter from
        // -spread/2 up to spread/2 - 1. For width 240 and 3 far patches: 60, 120 and 180, each
        // moved by -8 to 7.
        int[][] farCells = null;
        int[][] nearCells = null;
        if (farCount > 0) {
            farCells = new int[farCount][2];
            for (int k = 0; k < farCount; k++) {
                farCells[k][0] = width * (k + 1) / (farCount + 1)
                        + Math.abs(random.nextInt()) % spawnSpread[0][0] - spawnSpread[0][0] / 2;
                farCells[k][1] = farY + Math.abs(random.nextInt()) % spawnSpread[0][1] - spawnSpread[0][1] / 2;
            }
        }
        if (nearCount > 0) {
            nearCells = new int[nearCount][2];
            for (int k = 0; k < nearCount; k++) {
                nearCells[k][0] = width * (k + 1) / (nearCount + 1)
                        + Math.abs(random.nextInt()) % spawnSpread[1][0] - spawnSpread[1][0] / 2;
                nearCells[k][1] = nearY + Math.abs(random.nextInt()) % spawnSpread[1][1] - spawnSpread[1][1] / 2;
            }
        }
        setGrassPatches(farCells, nearCells);
    }

    /**
     * 设置草地精灵位置数组。
     */
    public final void setGrassPatches(int[][] farCells, int[][] nearCells) {
        // Nothing happens when both lists are null. A null list becomes empty; rows are sorted so
        // lower patches paint last; frames start at 0 until setLane staggers them.
        if (farCells != null || nearCells != null) {
            gridSprite = ((GameCanvas) game).loadSprite("grass", 5, 2);
            gridRows[0] = farCells != null ? farCells : new int[0][0];
            gridRows[1] = nearCells != null ? nearCells : new int[0][0];
            gridFrames[0] = new int[gridRows[0].length];
            gridFrames[1] = new int[gridRows[1].length];
            sortByY(gridRows[0]);
            sortByY(gridRows[1]);
        }
    }

    /**
     * Bubble sort by y that swaps row contents in place, so the caller's row arrays are changed.
     */
    private void sortByY(int[][] data) {
        if (data != null) {
            int[] temp = {0, 0};
            for (int i = 0; i < data.length - 1; i++) {
                for (int j = 0; j < data.length - i - 1; j++) {
                    if (data[j][1] > data[j + 1][1]) {
                        System.arraycopy(data[j + 1], 0, temp, 0, temp.length);
                        System.arraycopy(data[j], 0, data[j + 1], 0, temp.length);
                        System.arraycopy(temp, 0, data[j], 0, temp.length);
                    }
                }
            }
        }
    }

    /**
     * 设置当前草地帧方向。
     */
    public final void setLane(byte laneType) {
        // Staggers neighbouring patches. For lane 0 with a sequence of length 3, patches 0, 1, 2,
        // 3 start at 2, 1, 0, 2; lanes 3 and 4 count upward; lane 2 starts every patch at 0.
        lane = laneType;
        if (gridFrames[0].length + gridFrames[1].length > 0) {
            for (int i = 0; i < gridFrames.length; i++) {
                for (int j = 0; j < gridFrames[i].length; j++) {
                    if (laneType == 0 || laneType == 1) {
                        gridFrames[i][j] = frameTable[laneType].length - 1 - j % frameTable[laneType].length;
                    } else if (laneType == 4 || laneType == 3) {
                        gridFrames[i][j] = j % frameTable[laneType].length;
                    } else {
                        gridFrames[i][j] = 0;
                    }
                }
            }
        }
    }

    /**
     * Camera is scrollOffset plus the transition delta plus the bob offset; with offsets {0,1,2}
     * and speed 2, ticks 0-1 use 0 and ticks 2-3 use 1.
     */
    public final void updateCamera() {
        cameraPos[0] = scrollOffset[0] + scrollDelta[0];
        cameraPos[1] = scrollOffset[1] + scrollDelta[1]
                + bobOffsets[waitTicks % (bobOffsets.length * bobSpeed) / bobSpeed];
        // Shift grows with how far the camera has scrolled relative to the scrollable width; the
        // Math.max guards against a map no wider than the screen.
        int shift = extraTiles * Math.abs(cameraPos[0]) / Math.max(1, mapSize[0] - game.getWidth());
        for (int i = 0; i < mainLayers.length; i++) {
            // The first layer moves by the full shift and the last by none, which gives the
            // parallax.
            mainLayers[i].setPosition(cameraPos[0] - shift * (mainLayers.length - 1 - i)
                    / Math.max(1, mainLayers.length - 1), cameraPos[1]);
        }
        if (viewMode != 4) {
            for (int i = 0; i < overlayLayers.length; i++) {
                // This equals cameraPos - viewPos, so overlay coordinate 2 * viewPos lands at
                // viewPos + cameraPos, the scope centre; drawCursor uses the same doubled
                // coordinates.
                overlayLayers[i].setPosition(viewPos[0] + cameraPos[0] - viewPos[0] * 2,
                        viewPos[1] + cameraPos[1] - viewPos[1] * 2);
            }
        }
    }

    public final void onIdle() {
        // Any exception ends the tick early and is dropped; waitTicks is then not incremented.
        try {
            if (isPlaying()) {
                updateCamera();
                if (playPhase == 1) {
                    updateMenu();
                } else if (playPhase == 2) {
                    animateGrid();
                    updateBob();
                    if (gameId == 0) {
                        updateExplosions();
                    }
                    updateTransition();
                } else {
                    // Units update before shooting, so units finished this tick spawn follow-ups
                    // before fire state changes; onStageChange runs on every play tick.
                    updateUnits();
                    Unit.updateBanner();
                    if (viewMode == 4) {
                        updateReload();
                    } else {
                        animateGrid();
                        updateShooting();
                        updatePowerBar();
                        updateBob();
                        updateExplosions();
                        updateIntro();
                    }
                    onStageChange(stageIndex);
                }
                Unit.allIdle(units, 0);
                animateTiles(-1);
                ((GameCanvas) game).stopSoundIfDone();
                waitTicks++;
            }
        } catch (Exception ignored) {
        }
    }

    private void animateGrid() {
        // Each patch steps to the next entry of the lane's sequence and wraps; a negative entry
        // would step back one.
        if (waitTicks % tileMargin == 0) {
            for (int i = 0; i < gridFrames.length; i++) {
                for (int j = 0; j < gridFrames[i].length; j++) {
                    gridFrames[i][j] = (gridFrames[i][j] + 1) % frameTable[lane].length;
                    if (frameTable[lane][gridFrames[i][j]] < 0) {
                        gridFrames[i][j] = Math.max(0, gridFrames[i][j] - 1);
                    }
                }
            }
        }
    }

    /**
     * Marks units for HUD drawing and updates them against the view. Only the highest-index unit
     * matching the state test is handled per tick: spawnUnit gets its position and frame size, and
     * unless it is type 47 it counts as a kill and is removed.
     */
    private void updateUnits() {
        int liveIndex = -1;
        Unit.resetColors();
        for (int i = 0; i < 10 && units[i] != null; i++) {
            Unit.markHud(units[i], 0, game.getWidth(), hudSprites[0].frameHeight, game.getHeight());
            units[i].update(viewPos, currentViewSize());
            if (units[i].state == 14
                    || (units[i].state == 13 && units[i].typeId == 47 && units[i].dialogState == 1)) {
                liveIndex = i;
            }
        }
        if (liveIndex >= 0) {
            Unit src = units[liveIndex];
            spawnUnit(src.typeId, src.getPosition()[0], src.getPosition()[1], src.getFrameWidth(), src.getFrameHeight());
            if (src.typeId != 47) {
                killCount++;
                removeUnit(src);
            }
        }
    }

    /**
     * onIdle calls this only from the play branch, so the transition step runs here only if
     * playPhase became 2 earlier in the same tick.
     */
    private void updateReload() {
        if (playPhase == 2) {
            updateTransition();
        }
        if (reloading) {
            reloadTimer = reloadTimer - reloadTable[ammoIndex][weaponType];
            if (reloadTimer <= 0) {
                reloadTimer = 1000;
                reloading = false;
                // Refill is capped by reserve: with reserve 3 and a magazine of 5, ammo becomes 3
                // and reserve 0.
                ammo = Math.min(reserve, ammoTable[weaponType]);
                reserve = reserve - ammo;
            }
        }
    }

    private void updateIntro() {
        // Steps once every frameRate / 10 ticks after handleKeys has set introPos. After the last
        // shakeSteps row, or with no sprites, the intro ends; if a type 50 unit exists, the scope
        // sprites and labels are restored and that unit is snapped to lastHit.
        if (tutorialState == 1 && introPos != null && waitTicks % (GameCanvas.frameRate / 10) == GameCanvas.frameRate / 10 - 1) {
            introFrame++;
            if (introFrame >= shakeSteps.length || introSprites == null) {
                introFrame = 0;
                introPos = null;
                GameCanvas.disposeAll(introSprites);
                introSprites = null;
                Unit tutorial = findUnit((byte) 50);
                if (tutorial != null) {
                    tutorialState = 2;
                    shotState = 0;
                    setViewMode(viewMode);
                    applyScene();
                    tutorial.snapTo(lastHit[0], lastHit[1]);
                }
            }
        }
    }

    /**
     * Runs the reload, then sway, recoil, charge, projectile flight, and finally sprite frames
     * based on whether any unit below type 48 reports checkHit.
     */
    private void updateShooting() {
        if (reloading) {
            reloadTimer = reloadTimer - reloadTable[ammoIndex][weaponType];
            if (reloadTimer <= 0) {
                reloadTimer = 1000;
                reloading = false;
                ammo = Math.min(reserve, ammoTable[weaponType]);
                reserve = reserve - ammo;
            }
        }
        if (shotState == 1 || shotState == 2) {
            int fireFlag = firing ? 1 : 0;
            if (waitTicks % fireDelays[level][aimIndex][fireFlag] == fireDelays[level][aimIndex][fireFlag] - 1) {
                // Sway doubles while not firing and charge is below full. Example: level 1,
                // aimIndex 0, not firing, charge 500: range 5, shake 2, so each update moves by -4
                // to 4 and is held within -10 to 10.
                int shake = 1;
                if (!firing && charge < 1000) {
                    shake = 2;
                }
                shakeOffset[0] = Math.max(-aimRange[level][fireFlag] * shake,
                        Math.min(aimRange[level][fireFlag] * shake,
                                shakeOffset[0] + (Math.abs(random.nextInt()) % 5 - 2) * shake));
                shakeOffset[1] = Math.max(-aimRange[level][fireFlag] * shake,
                        Math.min(aimRange[level][fireFlag] * shake,
                                shakeOffset[1] + (Math.abs(random.nextInt()) % 5 - 2) * shake));
            }
            if (recoilCounter > 0) {
                recoilCounter--;
                moveTo(viewPos[0], viewPos[1] - (5 - 7) / recoilTime);
            }
        }

        if (firing) {
            // Running out of charge ends firing and refreshes the labels; when not firing, charge
            // refills at twice the drain rate, capped at 1000.
            charge = charge - speedStep[speedIndex];
            if (charge <= 0) {
                firing = false;
                charge = 0;
                applyScene();
            }
        } else {
            charge = Math.min(1000, charge + speedStep[speedIndex] * 2);
        }

        if (rocketActive) {
            // The projectile moves a fraction rocketFrame / rocketStep of the screen per axis; it
            // switches frame after the first third of the flight.
            rocketTimer = rocketTimer - reloadTimes[weaponType];
            hudSprites[7].setFrame(rocketFrame < rocketStep / 3 - 1 ? 0 : 1);
            hudSprites[7].setPosition2(viewPos[0] + shakeOffset[0] + sprites[1].frameWidth / 2
                            + game.getWidth() * rocketFrame / rocketStep,
                    viewPos[1] + shakeOffset[1] + game.getHeight() * rocketFrame / rocketStep - 40);
            rocketFrame++;
            if (rocketTimer <= 0) {
                rocketTimer = 1000;
                rocketActive = false;
                rocketFrame = 0;
            }
        }

        boolean alive = false;
        for (int i = 0; i < 10 && units[i] != null; i++) {
            if (units[i].typeId < 48 && units[i].checkHit()) {
                alive = true;
                break;
            }
        }

        int spriteFrame = 0;
        if (shotState == 0) {
            if (alive) {
                // While a unit is hittable the crosshair cycles frames 1 to count-1, skipping 0;
                // with 4 frames it runs 1, 2, 3, 1.
                spriteFrame = Math.max(1, (sprites[0].frame + 1) % sprites[0].getFrameCount());
            }
            sprites[0].setFrame(spriteFrame);
        } else if (shotState == 1 || shotState == 2) {
            sprites[1] = barSprites[alive ? 1 : 0];
        } else if (shotState == 3 && waitTicks % (GameCanvas.frameRate / 10) == 0) {
            sprites[1].nextFrame();
        }
    }

    /**
     * During play, hits reported by all units lower power. Each burst reuses the slot with the
     * fewest ticks left (the first one on a tie) at a random spot from half the sprite size in
     * from the edges, and every slot then counts down by one.
     */
    private void updateExplosions() {
        int damage = 0;
        if (playPhase == 0) {
            for (int i = 0; i < 10 && units[i] != null; i++) {
                damage = damage + units[i].countHits();
            }
            if (damage > 0) {
                power = Math.max(0, power - damage);
                int slot = 0;
                for (int j = 1; j < explosions.length; j++) {
                    if (explosions[j][2] < explosions[slot][2]) {
                        slot = j;
                    }
                }
                explosions[slot][0] = Math.abs(random.nextInt()) % (game.getWidth() - hudSprites[8].frameWidth)
                        + hudSprites[8].frameWidth / 2;
                explosions[slot][1] = Math.abs(random.nextInt()) % (game.getHeight() - hudSprites[8].frameHeight)
                        + hudSprites[8].frameHeight / 2;
                explosions[slot][2] = rocketLife;
                ((GameCanvas) game).vibrate(500);
            }
        }
        for (int i = 0; i < explosions.length; i++) {
            if (explosions[i][2] > 0) {
                explosions[i][2]--;
            }
        }
    }

    private void updateBob() {
        // Lane 2 leaves bobPhase unchanged.
        if (lane != 2) {
            if (waitTicks % laneRates[lane] == 0) {
                bobPhase = (bobPhase + 1) % 3;
            }
        }
    }

    /**
     * threshold counts ninths of power lost. With maxPower 100 (ninth 11) and power 60: 40 / 11 =
     * 3, so row min(2, 1) = 1 is used, frames 6 to 11, stepped every spawnInterval[0] ticks.
     */
    private void updatePowerBar() {
        if (maxPower > 0) {
            int threshold = (maxPower - power) / (maxPower / 9);
            if (waitTicks % spawnInterval[threshold % 3] == 0) {
                int frame = hudSprites[1].frame % 6;
                hudSprites[1].setFrame(Math.min(2, threshold / 3) * 6 + (frame + 1) % 6);
            }
            blinkRate = 10;
            // At or below a fifth of maxPower the digits switch strips for the first half of every
            // half-second.
            if (power <= maxPower / 5 && waitTicks % (GameCanvas.frameRate / 2) < GameCanvas.frameRate / 4) {
                blinkRate = 13;
            }
        }
    }

    /**
     * Not scoped gives the full-screen size, except in viewMode 4, which always uses its own size.
     */
    public final int[] currentViewSize() {
        byte modeIndex = viewMode;
        if (shotState == 0 && viewMode != 4) {
            modeIndex = 0;
        }
        return sizes[modeIndex];
    }

    /**
     * 每帧以当前阶段索引调用。
     */
    public abstract void onStageChange(int stageIndex);

    /**
     * 生成单位时的回调。
     */
    public abstract void spawnUnit(byte unitType, int x, int y, int dx, int dy);

    /**
     * 设置背景晃动参数。
     */
    public final void setBobWave(int[] waveOffsets, int waveSpeed) {
        // Arrays are kept by reference; waveSpeed and the array length must be non-zero because
        // updateCamera divides by them.
        bobOffsets = waveOffsets;
        bobSpeed = waveSpeed;
    }

    /**
     * 为真时视图位置限制在 clampBounds 范围内。
     */
    public abstract boolean isFixedMap();

    /**
     * 处理方向控制，移动视图位置。
     */
    private void onDrag(int direction) {
        // -3 and -4 move left and right, -1 and -2 up and down; any other code, such as -5 from
        // moveTo, only re-clamps and rebuilds the grid. The camera follows when the view comes
        // within edgeMargin of an edge: at x 200 with scrollOffset -150, moving left gives
        // max(-150, 80 - 200) = -120. Scrolling left only raises the offset and scrolling right
        // only lowers it.
        if (direction == -3) {
            dragVelocity[0] = Math.max(-dragMax[shotState][0], Math.min(0, dragVelocity[0]) - dragStep[shotState][0]);
            dragPos[0] = dragPos[0] + dragVelocity[0];
            scrollOffset[0] = Math.max(scrollOffset[0], Math.min(0, edgeMargin - dragPos[0] / 1000));
        } else if (direction == -4) {
            dragVelocity[0] = Math.min(dragMax[shotState][0], Math.max(0, dragVelocity[0]) + dragStep[shotState][0]);
            dragPos[0] = dragPos[0] + dragVelocity[0];
            scrollOffset[0] = Math.min(scrollOffset[0], Math.max(game.getWidth() - mapSize[0],
                    game.getWidth() - edgeMargin - dragPos[0] / 1000));
        } else if (direction == -1) {
            dragVelocity[1] = Math.max(-dragMax[shotState][1], Math.min(0, dragVelocity[1]) - dragStep[shotState][1]);
            dragPos[1] = dragPos[1] + dragVelocity[1];
            scrollOffset[1] = Math.max(scrollOffset[1], Math.min(0, edgeMargin - dragPos[1] / 1000));
        } else if (direction == -2) {
            dragVelocity[1] = Math.min(dragMax[shotState][1], Math.max(0, dragVelocity[1]) + dragStep[shotState][1]);
            dragPos[1] = dragPos[1] + dragVelocity[1];
            scrollOffset[1] = Math.min(scrollOffset[1], Math.max(game.getHeight() - mapSize[1],
                    game.getHeight() - edgeMargin - dragPos[1] / 1000));
        }

        if (isFixedMap()) {
            // Clamping runs after the scroll update; without a fixed map, y stays between 30 px
            // and one pixel past the map height.
            dragPos[0] = Math.max(clampBounds[0] * 1000, Math.min(clampBounds[2] * 1000, dragPos[0]));
            dragPos[1] = Math.max(clampBounds[1] * 1000, Math.min(clampBounds[3] * 1000, dragPos[1]));
        } else {
            dragPos[0] = Math.max(0, Math.min(mapSize[0] * 1000, dragPos[0]));
            dragPos[1] = Math.max(30000, Math.min((mapSize[1] + 1) * 1000, dragPos[1]));
        }

        viewPos[0] = dragPos[0] / 1000;
        viewPos[1] = dragPos[1] / 1000;

        if (viewMode == 4) {
            int bakX = viewPos[0] + cameraPos[0];
            int bakY = viewPos[1] + cameraPos[1];
            // Aligns the grid to whole cells behind the view: x 130 with 40-pixel cells gives
            // origin -30 and column (130 + 30 - 1) / 40 = 3, so cells 3 and 4 are lit.
            gridOrigin[0] = bakX - (bakX / sprites[1].frameWidth + 1) * sprites[1].frameWidth;
            gridOrigin[1] = bakY - ((bakY - sprites[1].frameHeight / 2) / sprites[1].frameHeight + 1) * sprites[1].frameHeight
                    - sprites[1].frameHeight / 2;
            gridOrigin[0] = gridOrigin[0] - gridOrigin[0] % 2;
            gridOrigin[1] = gridOrigin[1] - gridOrigin[1] % 2;
            for (int i = 0; i < 2; i++) {
                gridCells[gridIndex[0] + i][gridIndex[1]] = 0;
            }
            gridIndex[0] = (byte) ((bakX - gridOrigin[0] - 1) / sprites[1].frameWidth);
            gridIndex[1] = (byte) ((bakY - gridOrigin[1] - 1) / sprites[1].frameHeight);
            for (int i = 0; i < 2; i++) {
                gridCells[gridIndex[0] + i][gridIndex[1]] = (byte) (i + 1);
            }
        }
    }

    private void drawTimer(Graphics g) {
        // Formats mm:ss by prefixing "0" and keeping the last two characters: 125000 ms gives
        // "02:05". Below 20 seconds the backdrop flashes frame 2.
        if (playPhase == 0 && getElapsed() > 0L) {
            String mins = "0" + getElapsed() / 1000L / 60L;
            String timeText = mins.substring(mins.length() - 2) + ":";
            String secs = "0" + getElapsed() / 1000L % 60L;
            timeText = timeText + secs.substring(secs.length() - 2);
            if (getElapsed() / 1000L < 20L && waitTicks % (GameCanvas.frameRate / 2) < GameCanvas.frameRate / 4) {
                hudSprites[4].setFrame(2);
            } else {
                hudSprites[4].setFrame(1);
            }
            hudSprites[4].setPosition2((game.getWidth() - hudSprites[4].frameWidth) / 2, 38 + (hudSprites[10].frameHeight - hudSprites[4].frameHeight) / 2);
            hudSprites[4].paint(g);
            int startX = (game.getWidth() - hudSprites[10].frameWidth * timeText.length()) / 2;
            drawDigits(g, hudSprites[10], timeText, startX, 38);
        }
    }

    /**
     * Each character's code minus 48 is the frame, so digits map to 0 to 9 and ':' to 10; spacing
     * uses the width of hudSprites[10] whatever strip is passed.
     */
    private void drawDigits(Graphics g, Sprite digit, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            digit.setFrame(text.charAt(i) - 48);
            digit.setPosition2(x + i * hudSprites[10].frameWidth, y);
            digit.paint(g);
        }
    }

    /**
     * 绘制地图图层（具体绘制由子类实现）。
     */
    public abstract void drawLayers(Graphics g, TiledLayer[] layers, boolean overlay, boolean animate);

    public final void drawCursor(Graphics g) {
        // Draws the impact at doubled map coordinates inside the scope for the first six flight
        // ticks, frame 0 for ticks 0-1 and frame 1 after.
        if (rocketActive && rocketFrame <= 5) {
            int[] pos = new int[]{
                    2 * lastHit[0] - (viewPos[0] + shakeOffset[0] + laneOffsets[lane]) - hudSprites[12].frameWidth / 2
                            + cameraPos[0],
                    2 * lastHit[1] - (viewPos[1] + shakeOffset[1]) - hudSprites[12].frameHeight / 2 + cameraPos[1]
            };
            hudSprites[12].setFrame(Math.min(1, rocketFrame / 2));
            hudSprites[12].setPosition2(pos[0], pos[1]);
            hudSprites[12].paint(g);
        }
    }

    /**
     * Map and units first, then the grass, then the layer for the current phase. HUD marks cover
     * the whole screen below the top panel when not scoped, or a box around the scope in shotState
     * 1. Exceptions end the paint silently.
     */
    public final void drawOverlay(Graphics g) {
        try {
            drawLayers(g, mainLayers, false, true);
            for (int i = 0; i < 10 && units[i] != null; i++) {
                units[i].paintWithHealth(g, 0);
            }
            drawGrid(g);
            if (playPhase == 1) {
                drawMenu(g);
            } else if (playPhase == 2) {
                drawTransition(g);
                drawExplosions(g);
                if (gameId == 0) {
                    drawSprites(g);
                    Unit.drawScoreText(g, Unit.bannerText, viewPos);
                }
            } else {
                if (viewMode == 4) {
                    drawPlay(g);
                } else {
                    drawIntro(g);
                    drawSprites(g);
                    drawExplosions(g);
                    drawHud(g);
                    drawTopBar(g);
                }
                Unit.drawScoreText(g, Unit.bannerText, viewPos);
            }
            if (shotState == 0) {
                Unit.paintHudMarks(g, 0, hudSprites[0].frameHeight, game.getWidth(), game.getHeight());
            } else if (shotState == 1) {
                int left = viewPos[0] + scrollOffset[0] - sprites[1].frameWidth - hitShifts[viewMode];
                int top = viewPos[1] - sprites[1].frameHeight / 2 + scrollOffset[1] - hitShifts[viewMode];
                Unit.paintHudMarks(g, left - 15, top, left + (sprites[1].frameWidth + hitShifts[viewMode]) * 2 + 15,
                        top + sprites[1].frameHeight + hitShifts[viewMode] * 2);
            }
            drawTimer(g);
        } catch (Exception ignored) {
        }
    }

    private void drawGrid(Graphics g) {
        for (int layerIndex = 0; layerIndex < gridRows.length; layerIndex++) {
            for (int j = 0; j < gridRows[layerIndex].length; j++) {
                // Frame is layer * 5 plus the lane sequence entry; y is the patch base, so the
                // sprite's bottom sits on it.
                gridSprite.setFrame(layerIndex * 5 + frameTable[lane][gridFrames[layerIndex][j]]);
                gridSprite.setPosition2(gridRows[layerIndex][j][0]
                                + layerOffsets[layerIndex * 5 + frameTable[lane][gridFrames[layerIndex][j]]] + cameraPos[0],
                        gridRows[layerIndex][j][1] - gridSprite.frameHeight + cameraPos[1]);
                gridSprite.paint(g);
            }
        }
    }

    private void drawPlay(Graphics g) {
        // During a reload every cell shows frame 0, hiding the highlighted pair.
        if (reloading) {
            sprites[1].setFrame(0);
        }
        for (int row = 0, y = gridOrigin[1]; row < gridCells[0].length; row++, y = y + sprites[1].frameHeight) {
            for (int col = 0, x = gridOrigin[0]; col < gridCells.length; col++, x = x + sprites[1].frameWidth) {
                if (!reloading) {
                    sprites[1].setFrame(gridCells[col][row]);
                }
                sprites[1].setPosition2(x, y);
                sprites[1].paint(g);
            }
        }
        hudSprites[0].paint(g);
        hudSprites[3].paint(g);
        hudSprites[1].paint(g);
        if (!reloading) {
            hudSprites[11].paint(g);
        }
        if ((reserve + ammo < 100 && reserve + ammo >= 10)
                || (reserve + ammo < 10 && waitTicks % (GameCanvas.frameRate / 2) < GameCanvas.frameRate / 4)) {
            // Adding 100 then taking two characters zero-pads: 7 rounds gives "107", shown as
            // "07". Counts from 10 to 99 show steadily, below 10 they flash, and 100 or more are
            // not shown.
            String reserveText = String.valueOf(100 + reserve + ammo);
            String digits = reserveText.substring(1, 3);
            int startX = ammoBox[0] - (ammoTable[2] / 2 + 1) * (ammoBox[2] - 1) - hudSprites[10].frameWidth * 2;
            drawDigits(g, hudSprites[10], digits, startX, ammoBox[1] + (hudSprites[2].frameHeight - hudSprites[10].frameHeight) / 2);
        }
        statusIcon.paint(g);
        drawDigits(g, hudSprites[10], String.valueOf(unitTypeCounts[19]),
                statusIcon.x + statusIcon.frameWidth, statusIcon.y + statusIcon.frameHeight - hudSprites[10].frameHeight);
    }

    private void drawTopBar(Graphics g) {
        // Places the marker along the backdrop at lane / 4 of its width, mirrored and drawn to the
        // left of that point for lanes 0 and 1.
        if (lane != 2) {
            hudSprites[2].setMirror(lane < 2);
            hudSprites[2].setFrame(1 + stage * 3 + bobPhase);
            if (lane < 2) {
                hudSprites[2].setPosition2(hudSprites[4].x + hudSprites[4].frameWidth * lane / (laneRates.length - 1) + 2
                        - hudSprites[2].frameWidth, 75 - hudSprites[2].frameHeight);
            } else {
                hudSprites[2].setPosition2(hudSprites[4].x + hudSprites[4].frameWidth * lane / (laneRates.length - 1) - 2,
                        75 - hudSprites[2].frameHeight);
            }
            hudSprites[2].paint(g);
            if (gameId == 0) {
                Unit.drawSpeechBubble(g, new int[]{hudSprites[4].x + hudSprites[4].frameWidth, hudSprites[4].y + 4},
                        GameCanvas.palette[0], statusText);
            }
            hudSprites[4].setFrame(0);
            hudSprites[4].setPosition2((game.getWidth() - hudSprites[4].frameWidth) / 2, 73);
            hudSprites[4].paint(g);
        }
    }

    private void drawHud(Graphics g) {
        hudSprites[0].paint(g);
        hudSprites[3].paint(g);
        hudSprites[1].paint(g);
        String powerText = String.valueOf(power);
        // Power digits are right-aligned inside the power icon, 2 px in from its edge.
        drawDigits(g, hudSprites[blinkRate], powerText,
                hudSprites[1].x + hudSprites[1].frameWidth - powerText.length() * hudSprites[blinkRate].frameWidth - 2,
                hudSprites[1].y + (hudSprites[1].frameHeight - hudSprites[blinkRate].frameHeight) / 2);
        for (int i = 0; i < actions.length; i++) {
            GameCanvas.sprites[2].setFrame(actions[i]);
            GameCanvas.sprites[2].setPosition2(
                    scoreBox[0] - GameCanvas.sprites[2].frameWidth / 2 + i * scoreBox[2],
                    scoreBox[1] - GameCanvas.sprites[2].frameHeight / 2);
            GameCanvas.sprites[2].paint(g);
        }
        int shown = ammo;
        if (reloading) {
            // During a reload the bullet row fills with the timer: a refill of 5 at reloadTimer
            // 400 shows 5 * 600 / 1000 = 3.
            shown = Math.min(reserve, ammoTable[weaponType]) * (1000 - reloadTimer) / 1000;
        }
        if ((reserve + ammo < 100 && reserve + ammo >= 10)
                || (reserve + ammo < 10 && waitTicks % (GameCanvas.frameRate / 2) < GameCanvas.frameRate / 4)) {
            String reserveText = String.valueOf(100 + reserve + ammo);
            String digits = reserveText.substring(1, 3);
            int startX = ammoBox[0] - (ammoTable[2] / 2 + 1) * (ammoBox[2] - 1) - hudSprites[10].frameWidth * 2;
            drawDigits(g, hudSprites[10], digits, startX, ammoBox[1] + (hudSprites[2].frameHeight - hudSprites[10].frameHeight) / 2);
        }
        hudSprites[2].setFrame(0);
        // Bullets are centred on ammoBox[0]; each one starts one pixel less than its width after
        // the previous.
        int x = ammoBox[0] - shown * (ammoBox[2] - 1) / 2;
        for (int i = 0; i < shown; x = x + (ammoBox[2] - 1), i++) {
            hudSprites[2].setPosition2(x, ammoBox[1]);
            hudSprites[2].paint(g);
        }
    }

    private void drawIntro(Graphics g) {
        // Draws two pointer sprites for the current intro row, the second placed relative to the
        // first with the same frame.
        if (introSprites != null && tutorialState == 1 && introPos != null) {
            introSprites[0].setFrame(shakeSteps[introFrame][0]);
            introSprites[0].setPosition2(pointerOffset[0] + shakeSteps[introFrame][1] - introSprites[0].frameWidth / 2,
                    pointerOffset[1] + shakeSteps[introFrame][2] - introSprites[0].frameHeight / 2);
            introSprites[0].paint(g);
            introSprites[1].setFrame(introSprites[0].frame);
            introSprites[1].setPosition2(introSprites[0].x + shakeSteps[introFrame][3],
                    introSprites[0].y + shakeSteps[introFrame][4]);
            introSprites[1].paint(g);
        }
    }

    private void drawSprites(Graphics g) {
        // Scoped: clip to a box of sizes[viewMode] centred on the swayed view, draw overlays,
        // impact and units' scope layer, then restore the full clip before the scope frame and
        // gauges.
        if (shotState == 1 || shotState == 2) {
            if (playPhase == 0) {
                cursor.setMirror(false);
                cursor.setPosition2(0, 0);
                cursor.paint(g);
                cursor.setMirror(true);
                cursor.setPosition2(cursor.frameWidth + 1, 0);
                cursor.paint(g);
            }
            g.setClip(viewPos[0] - sizes[viewMode][0] / 2 + shakeOffset[0] + cameraPos[0],
                    viewPos[1] - sizes[viewMode][1] / 2 + shakeOffset[1] + cameraPos[1],
                    sizes[viewMode][0], sizes[viewMode][1]);
            drawLayers(g, overlayLayers, true, true);
            drawCursor(g);
            for (int i = 0; i < 10 && units[i] != null; i++) {
                units[i].paintWithHealth(g, 1);
            }
            g.setClip(0, 0, game.getWidth(), game.getHeight());
            sprites[1].setMirror(true);
            sprites[1].setPosition2(
                    viewPos[0] - sprites[1].frameWidth + 1 + cameraPos[0] + shakeOffset[0],
                    viewPos[1] - sprites[1].frameHeight / 2 + cameraPos[1] + shakeOffset[1]);
            sprites[1].paint(g);
            sprites[1].setMirror(false);
            sprites[1].setPosition2(viewPos[0] + cameraPos[0] + shakeOffset[0],
                    viewPos[1] - sprites[1].frameHeight / 2 + cameraPos[1] + shakeOffset[1]);
            sprites[1].paint(g);
            if (reloading) {
                // Gauge bar width is (800 - reloadTimer) / 600 of the sprite, e.g. half at 500,
                // shown only between 200 and 800.
                if (reloadTimer >= 200 && reloadTimer <= 800) {
                    hudSprites[9].setFrame(1);
                } else {
                    hudSprites[9].setFrame(0);
                }
                hudSprites[9].setPosition2(
                        sprites[1].x - hudSprites[9].frameWidth / 2,
                        sprites[1].y + sprites[1].frameHeight + hitShifts[viewMode]);
                hudSprites[9].paint(g);
                if (reloadTimer > 200 && reloadTimer < 800) {
                    g.setColor(0);
                    g.fillRect(hudSprites[9].x, hudSprites[9].y + hudSprites[9].frameHeight, hudSprites[9].frameWidth, 3);
                    g.setColor(7335166);
                    g.fillRect(hudSprites[9].x, hudSprites[9].y + hudSprites[9].frameHeight,
                            hudSprites[9].frameWidth * (800 - reloadTimer) / 600, 3);
                }
            }
            hudSprites[5].setMirror(true);
            hudSprites[5].setPosition2(
                    sprites[1].x - hudSprites[5].frameWidth + 1,
                    sprites[1].y + sprites[1].frameHeight / 2 - 1);
            if (charge < 1000) {
                // Clips the meter from the bottom: with a 40-pixel meter and charge 250, only its
                // lowest 10 px show.
                g.setClip(0, hudSprites[5].y + hudSprites[5].frameHeight - hudSprites[5].frameHeight * charge / 1000,
                        game.getWidth(), hudSprites[5].frameHeight * charge / 1000);
            }
            hudSprites[5].paint(g);
            hudSprites[5].setMirror(false);
            hudSprites[5].setPosition2(sprites[1].x, sprites[1].y + sprites[1].frameHeight / 2 - 1);
            hudSprites[5].paint(g);
            if (charge < 1000) {
                g.setClip(0, 0, game.getWidth(), game.getHeight());
            }
            if (rocketActive) {
                // Recomputes the flight length as setWeapon does. In the first third the
                // projectile is offset by 80 * (rocketFrame - phaseTimer) / phaseTimer, i.e. -80
                // px at frame 0 and 0 at the end of that third.
                int rocketDuration = 1000 / reloadTimes[weaponType];
                int phaseTimer = rocketDuration / 3;
                hudSprites[7].setFrame(rocketFrame <= phaseTimer ? 0 : 1);
                hudSprites[7].setPosition2(
                        sprites[1].x + sprites[1].frameWidth + game.getWidth() / 3 * rocketFrame / rocketDuration,
                        hudSprites[5].y - hudSprites[7].frameHeight + game.getHeight() * rocketFrame / rocketDuration - 40);
                if (rocketFrame <= phaseTimer) {
                    hudSprites[7].setPosition2(hudSprites[7].x,
                            hudSprites[7].y + 80 * (rocketFrame - phaseTimer) / phaseTimer);
                }
                hudSprites[7].paint(g);
                // Muzzle flash appears for flight ticks 0 to 2, in halves mirrored about the scope
                // centre.
                if (rocketFrame <= 2) {
                    hudSprites[6].setFrame(Math.max(0, rocketFrame - 1));
                    hudSprites[6].setMirror(false);
                    hudSprites[6].setPosition2(sprites[1].x,
                            sprites[1].y + (sprites[1].frameHeight - hudSprites[6].frameHeight) / 2);
                    hudSprites[6].paint(g);
                    hudSprites[6].setMirror(true);
                    hudSprites[6].setPosition2(hudSprites[6].x - hudSprites[6].frameWidth + 1,
                            sprites[1].y + (sprites[1].frameHeight - hudSprites[6].frameHeight) / 2);
                    hudSprites[6].paint(g);
                }
            }
            if (firing) {
                Unit.drawSpeechBubble(g, new int[]{hudSprites[5].x + hudSprites[5].frameWidth, hudSprites[5].y},
                        GameCanvas.palette[0], actionText);
            }
        } else {
            if (shotState == 3) {
                sprites[1].setPosition2(
                        viewPos[0] + cameraPos[0] + crosshairOffset[0],
                        viewPos[1] + cameraPos[1] + crosshairOffset[1]);
                sprites[1].paint(g);
            } else {
                sprites[0].setPosition2(
                        viewPos[0] - sprites[0].frameWidth / 2 + cameraPos[0] + shakeOffset[0],
                        viewPos[1] - sprites[0].frameHeight / 2 + cameraPos[1] + shakeOffset[1]);
                sprites[0].paint(g);
            }
        }
    }

    private void drawExplosions(Graphics g) {
        // Paints live explosions, then fills the whole screen on even ticks during the first five
        // ticks of any explosion, stopping after one fill.
        for (int i = 0; i < explosions.length; i++) {
            if (explosions[i][2] > 0) {
                hudSprites[8].setPosition2(explosions[i][0], explosions[i][1]);
                hudSprites[8].paint(g);
            }
        }
        for (int i = 0; i < explosions.length; i++) {
            if (explosions[i][2] > rocketLife - 5 && explosions[i][2] % 2 == 0) {
                g.setColor(0x00FF0000);
                g.fillRect(0, 0, game.getWidth(), game.getHeight());
                return;
            }
        }
    }

    public final void handleKeys(int[] keys) {
        if (isPlaying()) {
            if (playPhase == 2) {
                // Each pass decrements transitionTimer while i grows, so the loop runs about half
                // the remaining ticks; setting the timer to 0 then makes the next tick drop below
                // zero and finish the current step.
                if (keys[0] == -5) {
                    for (int i = 0; i < transitionTimer; i++) {
                        updateTransition();
                    }
                    transitionTimer = 0;
                } else if (keys[0] == -1 || keys[0] == -2) {
                    for (int i = 0; i < textBoxes.length; i++) {
                        if (textBoxes[i] != null) {
                            textBoxes[i].handleInput(keys);
                        }
                    }
                }
            } else if (playPhase == 0 && keys[0] == -5) {
                // The aim point includes sway and lane offset; handleKeys hands it to fireAt and
                // drawCursor.
                lastHit[0] = viewPos[0] + shakeOffset[0] + laneOffsets[lane];
                lastHit[1] = viewPos[1] + shakeOffset[1];
                if (viewMode == 4) {
                    // In grid mode a shot does not decrement ammo; it starts a reload, which sets
                    // ammo to min(reserve, magazine) and removes that from reserve.
                    if (!reloading && ammo > 0) {
                        fireAt(lastHit[0], lastHit[1], false);
                        if (!Unit.bannerText.equals("")) {
                            bonus = bonus + Integer.parseInt(Unit.bannerText);
                        }
                        reloading = true;
                    }
                } else {
                    // Select key: in special mode with the tutorial on it marks the intro point,
                    // when not scoped it enters the scope, otherwise it fires if nothing is in
                    // flight or reloading and ammo remains.
                    if (shotState == 3 && tutorialState == 1) {
                        introPos = new int[]{lastHit[0], lastHit[1]};
                    } else if (shotState == 0) {
                        shotState = 1;
                        shakeOffset[0] = 0;
                        shakeOffset[1] = 0;
                        applyScene();
                    } else if (!reloading && !rocketActive && ammo > 0) {
                        rocketActive = true;
                        ammo--;
                        ((GameCanvas) game).vibrate(500);
                        if (difficulty != 2) {
                            ((GameCanvas) game).playSound((byte) 0);
                        }
                        fireAt(lastHit[0], lastHit[1], repeatFire[weaponType]);
                        if (!Unit.bannerText.equals("")) {
                            bonus = bonus + Integer.parseInt(Unit.bannerText);
                        }
                        // Recoil jumps the view up 5 px at once and restarts recoilCounter; an
                        // empty magazine starts the reload.
                        moveTo(viewPos[0], viewPos[1] - (5 + 2 - 2));
                        recoilCounter = recoilTime;
                        if (ammo == 0) {
                            reloading = true;
                        }
                    }
                }
            }
        }
        // The base class gets every key, whatever the phase.
        super.handleKeys(keys);
    }

    /**
     * Each direction code in the array gets one onDrag step, so two held directions move
     * diagonally; nothing moves outside play.
     */
    public final void handlePointer(int[] keys) {
        if (isPlaying() && playPhase == 0) {
            for (int i = 0; i < keys.length; i++) {
                switch (keys[i]) {
                    case -1:
                    case -2:
                    case -3:
                    case -4:
                        onDrag(keys[i]);
                        break;
                }
            }
        }
    }

    /**
     * Commands act only during play. The aim commands toggle firing; the exit command also resets
     * shotState, recoil and sway; the special command adds a type 50 unit at (0, screen height)
     * and loads the mode 3 sprites; the last one restores the current mode's sprites.
     */
    public final void handleCommand(int cmdId, String cmd) {
        if (isPlaying() && playPhase == 0) {
            if (GameCanvas.sonText.equals(cmd)) {
                firing = true;
                applyScene();
            } else if (GameCanvas.sugText.equals(cmd)) {
                firing = false;
                applyScene();
            } else if (GameCanvas.szoaText.equals(cmd)) {
                firing = false;
                shotState = 0;
                recoilCounter = 0;
                shakeOffset[0] = 0;
                shakeOffset[1] = 0;
                applyScene();
            } else if (GameCanvas.suaaText.equals(cmd)) {
                shotState = 3;
                applyScene();
                moveTo(viewPos[0], Math.max(viewPos[1], clampBounds[1]));
                addUnit(new Unit(null, 50, 0, game.getHeight()), false);
                setViewMode((byte) 3);
            } else if (GameCanvas.sbtaText.equals(cmd)) {
                setViewMode(viewMode);
                shotState = 0;
                applyScene();
            }
        }
        super.handleCommand(cmdId, cmd);
    }

    /**
     * 移动视图到指定位置。
     */
    public final void moveTo(int x, int y) {
        // Sets the fixed-point position, then onDrag(-5) clamps it and rebuilds the grid without
        // touching velocity or scroll.
        viewPos[0] = x;
        viewPos[1] = y;
        dragPos[0] = viewPos[0] * 1000;
        dragPos[1] = viewPos[1] * 1000;
        onDrag(-5);
    }

    /**
     * Looks only at the first 10 slots and returns the first match.
     */
    public final Unit findUnit(byte type) {
        for (int i = 0; i < 10 && units[i] != null; i++) {
            if (units[i].typeId == type) {
                return units[i];
            }
        }
        return null;
    }

    /**
     * Scans all slots circularly from start; start must be non-negative for the modulo to give a
     * valid index.
     */
    public final Unit findUnitFrom(byte type, int start) {
        for (int i = 0; i < units.length; i++) {
            if (units[(i + start) % units.length] != null
                    && units[(i + start) % units.length].typeId == type) {
                return units[(i + start) % units.length];
            }
        }
        return null;
    }

    /**
     * Uses the first free slot and returns false, counting nothing, when all are taken. Sorted
     * inserts before the first unit whose extent is at least the new one's: extents [2, 5, 9] plus
     * 5 give [2, 5 new, 5, 9].
     */
    public final boolean addUnit(Unit unit, boolean sorted) {
        for (int pos = 0; pos < units.length; pos++) {
            if (units[pos] == null) {
                if (sorted) {
                    Vector list = new Vector();
                    int index = 0;
                    while (index < pos) {
                        if (units[index].extent < unit.extent) {
                            index++;
                        } else {
                            for (int i = 0; i < index; i++) {
                                list.addElement(units[i]);
                            }
                            list.addElement(unit);
                            for (int i = index; i < pos; i++) {
                                list.addElement(units[i]);
                            }
                            break;
                        }
                    }
                    if (list.size() <= 0) {
                        for (int i = 0; i < pos; i++) {
                            list.addElement(units[i]);
                        }
                        list.addElement(unit);
                    }
                    int oldLen = units.length;
                    units = null;
                    units = new Unit[oldLen];
                    list.copyInto(units);
                    list.removeAllElements();
                    unitTypeCounts[unit.typeId]++;
                    unitTypeTotals[unit.typeId]++;
                    unitCount++;
                    return true;
                }
                units[pos] = unit;
                unitTypeCounts[unit.typeId]++;
                unitTypeTotals[unit.typeId]++;
                unitCount++;
                return true;
            }
        }
        return false;
    }

    public final void removeUnit(Unit u) {
        for (int i = 0; i < 30; i++) {
            if (units[i] == u) {
                removeUnitAt(i);
                return;
            }
        }
    }

    /**
     * Copies the slots before and after index into a fresh array, so later units shift down one
     * and the list stays packed; index 1 of [A, B, C] gives [A, C].
     */
    public final void removeUnitAt(int index) {
        Unit[] snapshot = new Unit[units.length];
        unitTypeCounts[units[index].typeId]--;
        unitCount--;
        if (index > 0) {
            System.arraycopy(units, 0, snapshot, 0, index);
        }
        units[index].release();
        units[index] = null;
        if (index < snapshot.length - 1) {
            System.arraycopy(units, index + 1, snapshot, index, snapshot.length - index - 1);
        }
        units = null;
        units = snapshot;
    }

    /**
     * Removes slot 0 up to 30 times, enough to empty a full array, then replaces both counters
     * with new 51-entry arrays.
     */
    public final void clearUnits() {
        for (int i = 0; i < 30; i++) {
            if (units[0] != null) {
                removeUnitAt(0);
            }
        }
        unitCount = 0;
        unitTypeCounts = null;
        unitTypeCounts = new byte[51];
        unitTypeTotals = null;
        unitTypeTotals = new byte[51];
    }

    /**
     * Without allowRepeat, units are asked for a target only until one is found; with it, every
     * unit is asked and the last hit wins. Every unit gets tryWake. lastType is reset each pass,
     * so after the loop it holds a state only if the last unit examined returned a target.
     */
    public final void fireAt(int x, int y, boolean allowRepeat) {
        Unit hit = null;
        for (int i = 0; i < 10 && units[i] != null; i++) {
            lastType = -1;
            if (hit == null || allowRepeat) {
                Unit currentHit = units[i].findTarget(x, y, allowRepeat, difficulty, units[i]);
                if (currentHit != null) {
                    hit = currentHit;
                    lastType = hit.state;
                    if (hit != null && canHit(hit)) {
                        openMenu(typeSequence[gameId]);
                    }
                }
            }
            units[i].tryWake(x, y);
        }
        shots++;
        if (hit != null) {
            hitCount++;
        } else {
            Unit.setDialog(false, 0);
        }
    }

    /**
     * Live units minus types 18 and 47 to 50.
     */
    public final int countActive() {
        return unitCount - (unitTypeCounts[18] + unitTypeCounts[47] + unitTypeCounts[48]
                + unitTypeCounts[49] + unitTypeCounts[50]);
    }

    /**
     * True once every round is spent and nothing is in flight or reloading, unless the last hit
     * state was 11 or 12.
     */
    public final boolean canAdvance() {
        return !rocketActive && !reloading && reserve + ammo <= 0 && lastType != 11 && lastType != 12;
    }

    /**
     * 判断命中该单位后是否打开过场菜单。
     */
    public abstract boolean canHit(Unit target);

    public final void drawUnits(Graphics g, boolean visible, boolean inactive) {
        // Stops at the first empty slot; in grid mode only units with touched set are drawn.
        for (int i = 0; i < 10; i++) {
            if (units[i] == null) {
                return;
            }
            if (viewMode != 4 || units[i].touched) {
                drawUnit(g, units[i], visible);
            }
        }
    }

    public final void drawUnit(Graphics g, Unit unit, boolean animate) {
        if (unit != null) {
            unit.paint(g, cameraPos, animate);
        }
    }

    /**
     * mapId / 4 picks the image sheet and mapId % 4 the frame. Explosions are cleared, shotState
     * returns to 0 and the first phase runs spawnTimes[0] ticks.
     */
    private void openMenu(int mapId) {
        refreshScene();
        for (int i = 0; i < explosions.length; i++) {
            explosions[i][2] = 0;
        }
        menuSprites = new Sprite[4];
        menuSprites[0] = ((GameCanvas) game).loadSingleSprite("");
        menuSprites[0].setPosition2(0, (game.getHeight() - menuSprites[0].frameHeight) / 2);
        menuSprites[1] = ((GameCanvas) game).loadSprite("" + mapId / 4, 2, 2);
        menuSprites[1].setFrame(mapId % 4);
        menuSprites[1].setMirror(true);
        menuSprites[3] = ((GameCanvas) game).loadSprite("", 3, 1);
        menuSprites[2] = ((GameCanvas) game).loadSingleSprite("");
        menuPhase = 0;
        menuTimer = spawnTimes[menuPhase];
        menuRects = new int[2][2];
        playPhase = 1;
        shotState = 0;
    }

    private void closeMenu() {
        // applyScene acts in phases 0 and 1, so calling it before resetting playPhase works from
        // either.
        applyScene();
        playPhase = 0;
        GameCanvas.disposeAll(menuSprites);
        menuSprites = null;
        menuRects = null;
    }

    private void drawMenu(Graphics g) {
        // Phase 0 slides two lines in from opposite sides: on a 240-pixel screen at half time the
        // top line starts at 120 and the bottom one at -120. Phase 9 reverses this, phase 1 opens
        // the band from the centre, phase 8 closes it, and phases 2 to 7 hold it open.
        if (menuPhase == 0) {
            menuRects[0][0] = game.getWidth() * menuTimer / spawnTimes[menuPhase];
        } else if (menuPhase == 9) {
            menuRects[0][0] = game.getWidth() - game.getWidth() * menuTimer / spawnTimes[menuPhase];
        } else if (menuPhase == 8) {
            menuRects[0][1] = game.getHeight() / 2 - 3 - menuSprites[0].frameHeight / 2 * menuTimer / spawnTimes[menuPhase];
            menuRects[1][1] = game.getHeight() / 2 + menuSprites[0].frameHeight / 2 * menuTimer / spawnTimes[menuPhase];
        } else if (menuPhase == 1) {
            menuRects[0][1] = (game.getHeight() - menuSprites[0].frameHeight) / 2
                    + menuSprites[0].frameHeight / 2 * menuTimer / spawnTimes[menuPhase];
            menuRects[1][1] = (game.getHeight() + menuSprites[0].frameHeight) / 2
                    - menuSprites[0].frameHeight / 2 * menuTimer / spawnTimes[menuPhase];
        } else {
            menuRects[0][1] = (game.getHeight() - menuSprites[0].frameHeight) / 2;
            menuRects[1][1] = menuRects[0][1] + menuSprites[0].frameHeight;
        }

        if (menuPhase == 0 || menuPhase == 9) {
            menuRects[1][0] = -menuRects[0][0];
            menuRects[0][1] = game.getHeight() / 2 - 5;
            menuRects[1][1] = game.getHeight() / 2 + 5;
        } else {
            menuRects[0][0] = 0;
            menuRects[1][0] = 0;
        }

        if (menuPhase >= 1 && menuPhase <= 8) {
            // Band contents are clipped to the current band height, so sprites are cut while it
            // opens or closes.
            g.setClip(0, menuRects[0][1], game.getWidth(), menuRects[1][1] - menuRects[0][1]);
            for (int x = 0; x < game.getWidth(); x = x + menuSprites[0].frameWidth) {
                menuSprites[0].setPosition2(x, menuSprites[0].y);
                menuSprites[0].paint(g);
            }
            for (int i = 0; i < layerIndex.length; i++) {
                if (scriptSteps[menuPhase][i][2] >= 0) {
                    if (layerIndex[i] != 1) {
                        menuSprites[layerIndex[i]].setFrame(scriptSteps[menuPhase][i][2]);
                        menuSprites[layerIndex[i]].setPosition2(scriptSteps[menuPhase][i][0],
                                menuSprites[0].y + scriptSteps[menuPhase][i][1]);
                    } else {
                        menuSprites[layerIndex[i]].setPosition2(
                                scriptSteps[menuPhase][i][0] + dropOffsets[typeSequence[gameId]][0],
                                menuSprites[0].y + scriptSteps[menuPhase][i][1]
                                        + dropOffsets[typeSequence[gameId]][1]);
                    }
                    menuSprites[layerIndex[i]].paint(g);
                }
            }
            g.setClip(0, 0, game.getWidth(), game.getHeight());
        }

        // Two 2-pixel lines: the first drawn above its y, the second below.
        for (int i = 0; i < 2; i++) {
            g.setColor(9803157);
            g.fillRect(menuRects[i][0] - 1, menuRects[i][1] - 2 * (1 - i), game.getWidth() + 2, 2);
        }
    }

    /**
     * Each phase lasts spawnTimes[phase] + 1 ticks, since the timer must pass below zero; after
     * phase 9 the menu closes.
     */
    private void updateMenu() {
        if (menuTimer >= 0) {
            menuTimer--;
            if (menuTimer < 0) {
                menuPhase++;
                if (menuPhase > 9) {
                    closeMenu();
                } else {
                    menuTimer = spawnTimes[menuPhase];
                }
            }
        }
    }

    /**
     * stageIndex is set even when index is out of range, which starts no transition. Up to two
     * speaker sheets are loaded, the first two in index order, and flagMax keeps the size of the
     * last one loaded. Panels take (height - 130) / 2 px, filled with whole tiles rounding up.
     */
    public final void startStage(int index) {
        stageIndex = index;
        if (stages != null && index <= stages.length - 1) {
            refreshScene();
            panelHeight = (game.getHeight() - 130) / 2;
            int[] flagMax = new int[]{0, 0};
            flagSprites = new Sprite[3];
            boolean[] loaded = new boolean[flagSprites.length];
            for (int i = 0; i < stages[index].length; i++) {
                if (stages[index][i][0] >= 0) {
                    loaded[stages[index][i][0] / 4] = true;
                }
            }
            int loadedCount = 0;
            for (int i = 0; i < loaded.length && loadedCount < 2; i++) {
                if (loaded[i]) {
                    flagSprites[i] = ((GameCanvas) game).loadSprite("" + i, 2, 2);
                    flagMax[0] = flagSprites[i].frameWidth;
                    flagMax[1] = flagSprites[i].frameHeight;
                    loadedCount++;
                }
            }
            panelTile = ((GameCanvas) game).loadSprite("diabg", 1, 1);
            tilesInPanel = (panelHeight - 1) / panelTile.frameHeight + 1;
            panelRects = new int[][]{
                    {6, panelHeight - 1 - flagMax[1] - ((GameCanvas) game).getButtonHeight()},
                    {game.getWidth() - 6 - flagMax[0],
                            game.getHeight() - ((GameCanvas) game).getButtonHeight() - flagMax[1] + 1}
            };
            textRects = new int[][]{
                    {panelRects[0][0] + flagMax[0] + 6, ((GameCanvas) game).getButtonHeight(),
                            game.getWidth() - (panelRects[0][0] + flagMax[0]) - 12,
                            panelHeight - ((GameCanvas) game).getButtonHeight() - 12},
                    {6, game.getHeight() - panelHeight + 6, panelRects[1][0] - 12,
                            panelHeight - ((GameCanvas) game).getButtonHeight() - 12}
            };
            scrollbarRects = new int[][]{
                    {textRects[0][0] + textRects[0][2], textRects[0][1], 2, textRects[0][3]},
                    {textRects[1][0] + textRects[1][2], textRects[1][1], 2, textRects[1][3]}
            };
            transitionPhase = 0;
            transitionTimer = stepLength;
            stepIndex = 0;
            for (int i = 0; i < 2; i++) {
                textBoxes[i] = new ListView(font, game.getWidth());
                textBoxes[i].setColors(GameCanvas.scrollColors[0], GameCanvas.scrollColors[1], GameCanvas.cursorColor);
                textBoxes[i].setLineSpacing(GameCanvas.lineSpacing);
                lastFlags[i] = -1;
            }
            for (int i = 0; i < explosions.length; i++) {
                explosions[i][2] = 0;
            }
            playPhase = 2;
            // The exit-scope command only runs in phase 0, so the phase is switched briefly to
            // leave the scope, then the labels are refreshed for the transition.
            if (shotState == 1) {
                playPhase = 0;
                handleCommand(-7, GameCanvas.szoaText);
                playPhase = 2;
                refreshScene();
            }
        }
    }

    /**
     * Folds the transition delta into scrollOffset so the camera stays put. With cleanup the view
     * moves back by that delta, then onStageEnd gets the finished index before stageIndex
     * advances.
     */
    private void endStage(boolean cleanup) {
        playPhase = 0;
        scrollOffset[0] = scrollOffset[0] + scrollDelta[0];
        scrollOffset[1] = scrollOffset[1] + scrollDelta[1];
        if (cleanup) {
            moveTo(viewPos[0] - scrollDelta[0], viewPos[1] - scrollDelta[1]);
        }
        scrollDelta[0] = 0;
        scrollDelta[1] = 0;
        GameCanvas.disposeAll(flagSprites);
        flagSprites = null;
        GameCanvas.disposeAll(panelTile);
        panelTile = null;
        panelRects = null;
        textRects = null;
        for (int i = 0; i < textBoxes.length; i++) {
            if (textBoxes[i] != null) {
                textBoxes[i].reset();
                textBoxes[i] = null;
            }
        }
        if (cleanup) {
            onStageEnd(stageIndex);
            stageIndex++;
            applyScene();
        }
    }

    public abstract void onStageEnd(int stageIndex);

    /**
     * 将过场脚本游标重置到开头。
     */
    public final void resetTransition() {
        transitionPhase = 0;
        transitionTimer = stepLength;
        stepIndex = 0;
    }

    private void updateTransition() {
        // onTransitionStep runs every tick with the current step's event and its length in ticks.
        // Phase 0 slides the panels in for stepLength ticks; phase 1 waits each step's ms (1500 ms
        // at frameRate 20 is 30 ticks), then fires onEvent, fills the box and sets the speaker;
        // phase 2 slides out and ends the stage.
        transitionTimer--;
        onTransitionStep(transitionPhase,
                stages[stageIndex][stepIndex][3], scrollDelta, transitionTimer,
                GameCanvas.frameRate * stages[stageIndex][stepIndex][2] / 1000);
        if (transitionPhase == 0) {
            if (transitionTimer < 0) {
                transitionPhase = 1;
                stepIndex = 0;
                transitionTimer = GameCanvas.frameRate * stages[stageIndex][stepIndex][2] / 1000;
            }
        } else if (transitionPhase == 1) {
            if (transitionTimer < 0) {
                onEvent(stageIndex, stages[stageIndex][stepIndex][3]);
                int dialogIndex = stages[stageIndex][stepIndex][1];
                if (stageTexts[stageIndex][stepIndex] != null) {
                    textBoxes[dialogIndex].reset();
                    textBoxes[dialogIndex].setText(stageTexts[stageIndex][stepIndex],
                            textRects[dialogIndex], scrollbarRects[dialogIndex], false);
                }
                lastFlags[dialogIndex] = stages[stageIndex][stepIndex][0];
                stepIndex++;
                if (stepIndex > stages[stageIndex].length - 1) {
                    transitionPhase = 2;
                    transitionTimer = stepLength;
                    stepIndex = stages[stageIndex].length - 1;
                } else {
                    transitionTimer = GameCanvas.frameRate * stages[stageIndex][stepIndex][2] / 1000;
                }
            }
        } else if (transitionPhase == 2 && transitionTimer < 0) {
            endStage(true);
        }
        // For gameId 0 the shooting state and banner keep running during the transition.
        if (gameId == 0) {
            updateShooting();
            Unit.updateBanner();
        }
    }

    /**
     * 过渡效果步骤回调。
     */
    public abstract void onTransitionStep(int phase, int direction, int[] position, int remaining, int total);

    /**
     * 过渡事件回调。
     */
    public abstract void onEvent(int stageIndex, int step);

    private void drawTransition(Graphics g) {
        // Panel offset goes from panelHeight to 0 while sliding in and from 0 back to panelHeight
        // while sliding out; the top panel moves up and the bottom one down by it.
        if (transitionPhase == 0) {
            panelOffset = panelHeight * transitionTimer / stepLength;
        } else if (transitionPhase == 2) {
            panelOffset = panelHeight * (stepLength - transitionTimer) / stepLength;
        } else {
            panelOffset = 0;
        }
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < GameCanvas.zeroFlags.length; j++) {
                // Draws the colour stripes of each panel; the bottom panel uses the colours in
                // reverse order, and each stripe is widened to cover rounding gaps.
                g.setColor(GameCanvas.zeroFlags[Math.abs(j - i * (GameCanvas.zeroFlags.length - 1))]);
                g.fillRect(
                        j * game.getWidth() / GameCanvas.zeroFlags.length,
                        i * (game.getHeight() - panelHeight) + (2 * i - 1) * panelOffset,
                        game.getWidth() / GameCanvas.zeroFlags.length + GameCanvas.zeroFlags.length,
                        panelHeight);
            }
        }
        panelTile.setMirror(false);
        for (int i = tilesInPanel; i >= 1; i--) {
            panelTile.setPosition2(0, panelHeight - panelTile.frameHeight * i - panelOffset);
            panelTile.paint(g);
        }
        panelTile.setMirror(true);
        for (int i = 0; i < tilesInPanel; i++) {
            panelTile.setPosition2(game.getWidth() - panelTile.frameWidth,
                    game.getHeight() - panelHeight + panelTile.frameHeight * i + panelOffset);
            panelTile.paint(g);
        }
        for (int i = 0; i < lastFlags.length; i++) {
            if (lastFlags[i] >= 0) {
                flagSprites[lastFlags[i] / 4].setMirror(i == 0);
                flagSprites[lastFlags[i] / 4].setFrame(lastFlags[i] % 4);
                flagSprites[lastFlags[i] / 4].setPosition2(
                        panelRects[i][0],
                        panelRects[i][1] + (2 * i - 1) * panelOffset);
                flagSprites[lastFlags[i] / 4].paint(g);
            }
            textBoxes[i].paintItems(g, (2 * i - 1) * panelOffset, true);
        }
    }

    public final void refreshScene() {
        ((GameCanvas) game).showMessage(this, null, null);
    }

    /**
     * Chooses the pair of command labels for the current state, only in play or menu phases;
     * shotState 1 swaps the first label depending on firing.
     */
    public final void applyScene() {
        if (playPhase == 0 || playPhase == 1) {
            if (tutorialState == 1 && shotState == 0) {
                ((GameCanvas) game).showMessage(this, GameCanvas.spsText, GameCanvas.suaaText);
            } else if (shotState == 3) {
                ((GameCanvas) game).showMessage(this, GameCanvas.spsText, GameCanvas.sbtaText);
            } else if (shotState == 1) {
                if (firing) {
                    ((GameCanvas) game).showMessage(this, GameCanvas.sugText, GameCanvas.szoaText);
                } else {
                    ((GameCanvas) game).showMessage(this, GameCanvas.sonText, GameCanvas.szoaText);
                }
            } else if (shotState == 2) {
                ((GameCanvas) game).showMessage(this, GameCanvas.spsText, GameCanvas.sonText);
            } else {
                ((GameCanvas) game).showMessage(this, GameCanvas.spsText, null);
            }
        }
    }

    /**
     * 结算关卡统计与分数。
     */
    public final void onResult(int result) {
        // Campaign totals change only for a win outside free play at a non-zero campaign entry.
        // Slot 3 counts stage 7 wins capped at 3, and slots 7 to 16 are set to 1 once their totals
        // cross the checked thresholds.
        if (!freePlay && result == winState
                && GameCanvas.campaignLevels[GameCanvas.campaignDifficulty][GameCanvas.campaignStage] != 0) {
            GameCanvas.pageScores[0] += killCount;
            GameCanvas.pageScores[1] += Unit.deathCount;
            if (power == 100) {
                GameCanvas.pageScores[2]++;
            }
            if (GameCanvas.campaignStage == 7) {
                GameCanvas.pageScores[3]++;
                if (GameCanvas.pageScores[3] == 4) {
                    GameCanvas.pageScores[3] = 3;
                }
            }
            GameCanvas.pageScores[4] += Unit.pickupCount;
            GameCanvas.pageScores[5] += hitCount;
            GameCanvas.pageScores[6] += shots;
            if (GameCanvas.pageScores[0] > 99) {
                unlockAchievement(7);
                if (GameCanvas.pageScores[0] > 999) {
                    unlockAchievement(8);
                }
            }
            if (GameCanvas.pageScores[1] > 19) {
                unlockAchievement(9);
                if (GameCanvas.pageScores[1] > 199) {
                    unlockAchievement(10);
                }
            }
            if (GameCanvas.pageScores[2] == 7) {
                unlockAchievement(11);
            }
            if (GameCanvas.pageScores[3] > 0) {
                unlockAchievement(12);
                if (GameCanvas.pageScores[3] > 1) {
                    unlockAchievement(13);
                    if (GameCanvas.pageScores[3] > 2) {
                        unlockAchievement(14);
                    }
                }
            }
            if (GameCanvas.pageScores[4] > 19) {
                unlockAchievement(15);
            }
            if (GameCanvas.campaignStage == 7 && GameCanvas.pageScores[5] * 100 / GameCanvas.pageScores[6] > 94) {
                unlockAchievement(16);
            }
        }
        // Score is accuracy% * 6 + deathCount * 50 + rounds left * 3 + power * 2, plus bonus.
        // Example: 8 of 10 shots (480), 1 death (50), 12 rounds (36), power 75 (150) gives 716
        // plus bonus.
        stats[4] = 0;
        if (shots > 0) {
            stats[0] = 100 * hitCount / shots;
        } else {
            stats[0] = 0;
        }
        stats[4] = stats[4] + stats[0] * 6;
        scoreParts[0] = bonus + stats[0] * 6;
        stats[1] = Unit.deathCount;
        stats[4] = stats[4] + stats[1] * 50;
        scoreParts[1] = stats[1] * 50;
        stats[2] = reserve + ammo;
        stats[4] = stats[4] + stats[2] * 3;
        scoreParts[2] = stats[2] * 3;
        stats[3] = power;
        stats[4] = stats[4] + stats[3] * 2;
        scoreParts[3] = stats[3] * 2;
        score = score + bonus + stats[4];
        stats[5] = score;
        int stagesReached = pendingCount + (result == winState ? 1 : 0);
        int progress = progressShares[gameId][0] + progressShares[gameId][1] * stagesReached
                / stageCounts[gameId];
        stats[6] = progress;
        duration = duration + gameId * 1000;
    }

    /**
     * Sets a flag slot from 0 to 1 and leaves any other value as it is.
     */
    private void unlockAchievement(int slot) {
        if (GameCanvas.pageScores[slot] == 0) {
            GameCanvas.pageScores[slot] = 1;
        }
    }

    /**
     * animProgress drives the reveal: accuracy fills over 0 to 25, the rows appear at 25 + 25 * i
     * / 6 (25, 29, 33, 37, 41), and the campaign bar fills from 50 to 100.
     */
    public final void drawProgress(Graphics g, int animProgress) {
        Sprite bar = null;
        ((GameCanvas) game).drawText(g, GameCanvas.menuLabels[10], 10);
        int[] panelRect = new int[]{GameCanvas.boxBounds[0], GameCanvas.boxBounds[1], GameCanvas.boxBounds[2],
                GameCanvas.boxBounds[3] / 4};

        bar = GameCanvas.sprites[1];
        g.setColor(GameCanvas.palette[2]);
        g.fillRect(panelRect[0], panelRect[1] + panelRect[3] / 2 - 1, panelRect[2], 3);
        int barWidth = (panelRect[2] - bar.frameWidth) * stats[0] / 100 * Math.min(animProgress, 25) / 25;
        g.setColor(GameCanvas.palette[1]);
        g.fillRect(panelRect[0], panelRect[1] + panelRect[3] / 2 - 1, barWidth, 3);
        g.setColor(16777215);
        g.drawLine(panelRect[0], panelRect[1] + panelRect[3] / 2, panelRect[0] + barWidth,
                panelRect[1] + panelRect[3] / 2 - 1);
        bar.setFrame(waitTicks / (GameCanvas.frameRate / bar.getFrameCount()) % bar.getFrameCount());
        bar.setPosition2(panelRect[0] + barWidth, panelRect[1] + panelRect[3] / 2 - bar.frameHeight / 2);
        bar.paint(g);

        font.drawText(g, labels[0], panelRect[0],
                panelRect[1] + panelRect[3] / 2 - 5 - font.getLineHeight());
        String percentText = stats[0] * Math.min(animProgress, 25) / 25 + "%";
        font.drawText(g, percentText,
                panelRect[0] + panelRect[2] / 2 - font.getTextWidth(percentText) / 2,
                panelRect[1] + panelRect[3] / 2 + 5);

        panelRect[1] += panelRect[3];
        panelRect[3] = GameCanvas.boxBounds[3] * 5 / 12;
        for (int i = 0; i < 5; i++) {
            if (i % 2 == 1) {
                g.setColor(GameCanvas.palette[2]);
                g.fillRect(panelRect[0], panelRect[1] + i * panelRect[3] / 5, panelRect[2], panelRect[3] / 5);
            }
            font.drawText(g, labels[i + 1], panelRect[0] + 5,
                    panelRect[1] + i * panelRect[3] / 5 + panelRect[3] / 10 - 4);

            String infoText = "";
            if (i == 3) {
                // The total row starts from scoreParts[0] and adds the other parts as their
                // thresholds 25, 29 and 33 pass.
                int total = scoreParts[0];
                for (int j = 0; j < 3; j++) {
                    if (25 + 25 * j / 6 <= animProgress) {
                        total = total + scoreParts[j + 1];
                    }
                }
                infoText = String.valueOf(total);
            } else if (25 + 25 * i / 6 <= animProgress) {
                infoText = String.valueOf(stats[i + 1]);
            }
            font.drawText(g, infoText,
                    panelRect[0] + panelRect[2] - 5 - font.getTextWidth(infoText),
                    panelRect[1] + i * panelRect[3] / 5 + panelRect[3] / 10 - 4);
        }

        if (!freePlay) {
            panelRect[1] += panelRect[3];
            panelRect[3] = GameCanvas.boxBounds[3] - GameCanvas.boxBounds[3] / 4 - GameCanvas.boxBounds[3] * 5 / 12;
            barWidth = panelRect[2] * stats[6] / 100 * Math.max(0, animProgress - 25 - 25) / 50;
            Sprite tick = GameCanvas.sprites[4];

            // Draws the track with ticks 1 to 5 at sixths and 6 at the end; the moving marker is
            // hidden once the fill reaches the full width.
            tick.setPosition2(panelRect[0] + panelRect[2] - tick.frameWidth / 2, panelRect[1] + panelRect[3] / 2 - tick.frameHeight / 2);
            bar.setPosition2(panelRect[0] + barWidth, panelRect[1] + panelRect[3] / 2 - bar.frameHeight / 2);
            if (outcome == winState) {
                String rankName = rankNames[gameId];
                font.drawText(g, rankName, panelRect[0],
                        panelRect[1] + panelRect[3] / 2 - 5 - font.getLineHeight());
            }
            g.setColor(GameCanvas.palette[2]);
            g.fillRect(panelRect[0], panelRect[1] + panelRect[3] / 2 - 1, panelRect[2], 3);
            for (int i = 1; i < 6; i++) {
                String tickText = String.valueOf(i);
                g.drawLine(panelRect[0] + i * panelRect[2] / 6, panelRect[1] + panelRect[3] / 2 - 5,
                        panelRect[0] + i * panelRect[2] / 6, panelRect[1] + panelRect[3] / 2 + 5);
                font.drawText(g, tickText, panelRect[0] + i * panelRect[2] / 6 - font.getTextWidth(tickText) / 2,
                        panelRect[1] + panelRect[3] / 2 + 5);
            }
            String maxText = String.valueOf(6);
            font.drawText(g, maxText, tick.x + tick.frameWidth / 2 - font.getTextWidth(maxText),
                    panelRect[1] + panelRect[3] / 2 + 5 + font.getLineHeight() / 2);
            tick.setFrame(0);
            tick.paint(g);
            g.setColor(GameCanvas.palette[1]);
            g.fillRect(panelRect[0], panelRect[1] + panelRect[3] / 2 - 1, barWidth, 3);
            if (barWidth < panelRect[2]) {
                bar.paint(g);
            }
            tick.setFrame(1);
            tick.paint(g);
            if (animProgress > 50) {
                String fillText = stats[6] * Math.max(0, animProgress - 25 - 25) / 50 + "%";
                font.drawText(g, fillText, panelRect[0] + panelRect[2] / 2 - font.getTextWidth(fillText) / 2,
                        panelRect[1] + panelRect[3] / 2 + 5 + font.getLineHeight());
            }
        }
    }

    /**
     * Releases sprites, layers and arrays after the base class's dispose, and clears the units and
     * the shared Unit state.
     */
    public void dispose() {
        super.dispose();
        random = null;
        releaseArrays(mainLayers);
        mainLayers = null;
        releaseArrays(overlayLayers);
        overlayLayers = null;
        mapSize = null;
        releaseArrays(animTiles);
        animTiles = null;
        cameraPos = null;
        scrollOffset = null;
        bobOffsets = null;
        GameCanvas.disposeAll(statusIcon);
        statusIcon = null;
        GameCanvas.disposeAll(sprites);
        sprites = null;
        GameCanvas.disposeAll(cursor);
        cursor = null;
        GameCanvas.disposeAll(barSprites);
        barSprites = null;
        releaseArrays(gridCells);
        gridCells = null;
        gridOrigin = null;
        gridIndex = null;
        dragPos = null;
        dragVelocity = null;
        viewPos = null;
        shakeOffset = null;
        actionText = null;
        gridSprite = null;
        releaseArrays(gridRows);
        gridRows = null;
        releaseArrays(gridFrames);
        gridFrames = null;
        clearUnits();
        units = null;
        Unit.resetAll();
        GameCanvas.disposeAll(hudSprites);
        hudSprites = null;
        releaseArrays(explosions);
        explosions = null;
        scrollDelta = null;
        GameCanvas.disposeAll(flagSprites);
        flagSprites = null;
        GameCanvas.disposeAll(menuSprites);
        menuSprites = null;
        releaseArrays(menuRects);
        menuRects = null;
        GameCanvas.disposeAll(panelTile);
        panelTile = null;
        releaseArrays(panelRects);
        panelRects = null;
        releaseArrays(textRects);
        textRects = null;
        releaseArrays(scrollbarRects);
        scrollbarRects = null;
        for (int i = 0; i < textBoxes.length; i++) {
            if (textBoxes[i] != null) {
                textBoxes[i].reset();
                textBoxes[i] = null;
            }
        }
        textBoxes = null;
        releaseArrays(stages);
        stages = null;
        releaseArrays(stageTexts);
        stageTexts = null;
        releaseArrays(lastFlags);
        lastFlags = null;
        releaseArrays(actions);
        actions = null;
        releaseArrays(labels);
        labels = null;
        releaseArrays(stats);
        stats = null;
        unitTypeCounts = null;
        unitTypeTotals = null;
        GameCanvas.disposeAll(introSprites);
        introSprites = null;
        introPos = null;
        gridData = null;
        lastHit = null;
        spawnTimes = null;
        scriptSteps = null;
        layerIndex = null;
        scoreParts = null;
        releaseArrays(rankNames);
        rankNames = null;
    }
}
