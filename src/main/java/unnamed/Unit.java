/*
 * Implements a tree of game units whose behaviour, animation and drawing are all selected by a
 * numeric type id. init must run first to bind the screen and allocate the per-type tables;
 * preloadSprites then loads sprite sheets, and each constructor loads its type's frame tables once
 * and builds its own child units. Every tick, update (or lateUpdate) walks the tree: it advances
 * each unit's animation, runs a type-specific state machine, recomputes the touched and on-screen
 * flags, pins attached units to their parents and derives a second-layer position by scaling from
 * the viewport. paint draws the same tree once per layer, findTarget turns a point into damage and
 * score banners, and countHits totals the attacks that land this tick. Shared statics carry
 * difficulty, camera, banner, HUD marker and pointer-phase state, and resetAll clears them.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Each instance is one node of a unit tree. Instance fields hold position, velocity, the animation
 * cursor and behaviour parameters. Static fields hold the per-type tables, indexed by type id 0 to
 * 50, and the state that every unit shares, such as the camera, the score banner and the stun
 * phase.
 */
public final class Unit {
   // indices of the current frame's x, y, width and height in the frame rectangle table
   private int frameBase = 0;
   private int frameY = 1;
   private int frameW = 2;
   private int frameH = 3;

   /**
    * Horizontal shift applied to the hit box being tested. computeHitOffset sets it before every
    * box check, so a mirrored unit is hit where it is drawn.
    */
   private int hitOffsetX = 0;
   /**
    * Shared by all units. tickCooldown adds a unit's direction when that unit begins a charge, and
    * setState subtracts it when the charge ends there. New charges begin only while the total is
    * below 2.
    */
   private static int bonusCount = 0;
   /**
    * Row index into stageThresholds, hitRadii and bounceOffsets. Each of these has three rows, so
    * the value must stay within 0 to 2.
    */
   private static int difficulty = 0;

   /**
    * Column index into the difficulty's row of hitRadii. Only the first three columns hold
    * non-zero radii.
    */
   private static int levelIndex = 0;

   /**
    * Game canvas taken from the screen in init. It supplies sprite and string loading, sound,
    * vibration and the screen size, so init must run before any other use.
    */
   private static GameCanvas resources = null;
   /**
    * Screen passed to init. releaseObject hands arrays to it, so release and resetAll both depend
    * on it still being set.
    */
   private static Screen context = null;

   private static Font font = null;
   /**
    * Right bound for clampMove and the width used to centre type 31.
    */
   private static int screenWidth = 0;

   /**
    * Focus point passed to update or lateUpdate. interpolate scales distances from it to derive
    * the layer-1 position, checkHit tests it as a 1×1 point, and updateCollision centres its
    * rectangle on it.
    */
   private static int[] viewport = new int[]{0, 0};

   // 0-3: edge marker shown, 4-7: marker bounces, 8: bounce offset, 9-12: marker colour
   private static int[] hudColors = new int[]{
      0, 0, 0, 0,
      1, 1, 1, 1,
      0,
      16711680, 16711680, 16711680, 16711680
   };

   /**
    * Point radius, by difficulty row and levelIndex column. tryWake wakes a unit when the point
    * lies within this radius plus half the frame on both axes.
    */
   private static final int[][] hitRadii = new int[][]{{25, 20, 15, 0, 0}, {30, 25, 20, 0, 0}, {35, 30, 25, 0, 0}};

   /**
    * Incremented when a unit enters state 12 and decremented by several linked types, so it is a
    * running balance rather than a plain count.
    */
   public static int deathCount = 0;
   /**
    * Incremented each time a turret leaves hit-reaction state 7 and returns to state 0.
    */
   public static int pickupCount = 0;

   /**
    * Read once from the "TRG" resource and kept until resetAll. It is drawn in the speech bubble
    * of units that are in the first stun phase.
    */
   private static String titleText = null;
   private static final Random rng = new Random();

   /**
    * Per-type animation tables, each with 51 slots and filled once per type by loadFrames.
    * frameSizes[type][layer] is a flat list of four ints per frame: x, y, width and height in the
    * sheet. frameSequences[type][state] holds pairs of frame index and hold ticks.
    * hitBoxes[type][frame] lists boxes of four ints each.
    */
   public static int[][][] frameSizes = null;
   public static int[][][] frameSequences = null;
   public static int[][][][] hitBoxes = null;
   public static int[][] pointValues = null;
   /**
    * attachOffsets[type][layer] is the x and y offset added to the parent's position on each layer
    * while the unit is attached.
    */
   private static int[][][] attachOffsets = null;

   /**
    * damageValues[type][box] is the health removed when that hit box is struck. labelOffsets[type]
    * holds one x, y pair per layer for the pointer and label that paintWithHealth draws.
    */
   private static int[][] damageValues = null;
   private static int[][] labelOffsets = null;
   /**
    * Margin in pixels added on every side of each freshly loaded hit box.
    */
   private static int scale = 1;

   /**
    * Sprite sheets keyed "A<n>" for the base layer and "A<n>x" for layer 1. Every unit that uses
    * the same sheet number shares the entry.
    */
   public static Hashtable spriteCache = new Hashtable();

   /**
    * Maps a type id to the sheet number of its sprite, and several types share a sheet. Frame
    * tables are still loaded per type from "A<type>". The length of 51 matches the table size.
    */
   public static final int[] spriteKeyIndex = new int[]{0, 1, 1, 1, 2, 2, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 6, 5, 8, 9, 9, 10, 11, 11, 11, 11, 12, 13, 14, 15, 15, 15, 15, 14, 15, 15, 15, 19, 16, 16, 16, 16, 16, 17, 18, 18, 18, 20};
   /**
    * Index 0 is drawn on the base layer and index 1 on layer 1; paint selects between them with
    * drawSide.
    */
   private Sprite[] sprites = new Sprite[2];

   /**
    * Only the first childCount entries take part in update, collision, hit testing and release.
    * Group units keep their members here with childCount left at 0.
    */
   public Unit[] children = new Unit[0];

   /**
    * Per axis, whether applyVelocity pins that coordinate to the parent plus attachOffsets each
    * tick. Clearing an entry lets the unit move freely on that axis.
    */
   private boolean[] axisLock = null;
   /**
    * Layer being painted: 0 for the base pass and 1 for the blended pass, set at the start of
    * paint. updateFlash also uses it to choose a flashPhase slot.
    */
   private static byte drawSide;
   /**
    * Camera translation from the last paint call. It is added to world coordinates when drawing,
    * and negated to get the screen rectangle in updateCollision and countHits.
    */
   private static int[] cameraOffset;

   /**
    * Both flags are recomputed by updateCollision each tick: touched when the unit is near the
    * focus, onScreen when it is inside the screen. paint draws the base layer only when onScreen
    * and the blended layer only when touched.
    */
   private boolean onScreen = false;
   public boolean touched = false;

   /**
    * Lowest y reached by this unit or any of its children, as computed by recomputeExtent.
    */
   public int extent = 0;
   private static Sprite scoreDigits = null;
   private static Sprite scoreEndDigits = null;

   /**
    * -1 while no score banner is shown. Otherwise it is the index of the hit box whose points are
    * displayed, and takeDamage reads it to choose the death state.
    */
   private static int bannerState = -1;
   public static String bannerText = "";

   private static int bannerTicks = 0;
   /**
    * Ticks per frame of the end animation, one tenth of GameCanvas.frameRate.
    */
   private static final int bannerStep = GameCanvas.frameRate / 10;
   /**
    * Vertical offsets applied to the score while it rises, one offset per bannerInterval ticks.
    */
   private static int[] bannerOffsets = null;
   private static int bannerIndex = 0;

   private static final int bannerInterval = GameCanvas.frameRate / 10;
   /**
    * Countdown thresholds per difficulty row. Below column 0 the unit shows warning corners and
    * HUD markers, above column 1 it flashes the first colour, and below column 2 tickCooldown
    * starts the attack. Example, row 0: warning from 0, second colour from -60, attack at -101.
    */
   public static final int[][] stageThresholds = new int[][]{{0, -60, -100}, {0, -40, -75}, {0, -25, -50}};
   /**
    * Warning colours in rising urgency. Warned units flash green early and yellow later; attackers
    * cycle yellow, yellow, red.
    */
   private static final int[] flashColors = new int[]{0x00ff00, 0xffff00, 0xff0000};
   /**
    * Colour chosen by updateFlash and used for the corner triangles and the HUD markers.
    */
   private int flashColor = 0;
   private int flashTimer = 0;

   /**
    * flashDir flips between 1 and -1 every ninth tick, so the corner triangles jitter by a pixel.
    * flashPhase keeps one colour-cycle counter per draw layer.
    */
   private int flashDir = 1;
   private int[] flashPhase = new int[]{0, 0};

   /**
    * Spark sheet "boo", loaded by preloadSprites for types 1, 6 and 50 and drawn by paintSparks.
    */
   private static Sprite fxSprite = null;
   /**
    * 1 while a spark burst runs. tickDialog returns it to 0 once every spark point has finished,
    * and the state-13 handlers wait for that before moving on to state 14.
    */
   public byte dialogState = 0;

   /**
    * Spark origins relative to the unit's position, one per point. sparkStates must always have
    * exactly one more entry than this array.
    */
   private int[][] pointOffsets = null;
   /**
    * Five x, y pairs forming a plus sign with 7-pixel arms, drawn around each spark point on layer
    * 1.
    */
   private static final int[] sparkOffsets = new int[]{-7, 0, 0, -7, 7, 0, -7, 7, 7, 7};
   /**
    * One counter per spark point, plus a final entry holding the index of the first point still
    * running. Counters start negative to stagger the points, and a point is drawn only once its
    * counter reaches 0. The frame shown is counter / 4.
    */
   private int[] sparkStates = null;
   /**
    * The starting counters of sparkStates, copied at the first burst, so later bursts stagger too.
    */
   private int[] sparkStart = null;

   /**
    * Shared, so vibration starts only once per burst even when several units burst together.
    */
   public static boolean sparkPlaying = false;
   private static Sprite fireSprite = null;

   /**
    * Set once a dying type-1 unit reaches frame 0. It enables both updateFireFlicker and
    * paintFire.
    */
   private boolean fireActive = false;
   private int[][] fireOffsets = null;
   private int[][] fireSpread = null;

   /**
    * One tick counter per fire point cycling 0 to 8, plus a final start index as in sparkStates.
    * The frame drawn is counter / 3.
    */
   private int[] fireFrames = null;
   private static Sprite smokeSprite = null;

   /**
    * Clip rectangles in the smoke sheet, indexed smokeFrames[layer][size] = {x, y, w, h}. Size 0
    * is the largest puff on each layer.
    */
   private static int[][][] smokeFrames = null;
   /**
    * Ring buffer of ten puffs, each with a base-layer and a layer-1 position. smokeTypes holds the
    * clip size for each slot.
    */
   private int[][][] smokePositions = null;

   private int[] smokeTypes = null;
   /**
    * smokeIndex, smokeStart and smokeCount describe the live window of the smoke ring.
    */
   private int smokeIndex = 0;

   /**
    * -2 while idle and -1 once state 8 arms it; otherwise it counts the puffs emitted so far.
    */
   private int smokeCounter = -2;
   private int smokeStart = 0;

   private int smokeCount = 0;
   /**
    * Counts 0 to 3, so updateSmoke emits or retires a puff every fourth tick.
    */
   private int smokeTimer = 0;

   private static Sprite bossSprite = null;
   /**
    * -500 until a unit of type 7, 23 or 46 is made. Any other value makes the constructor load the
    * "boss" sheet once.
    */
   private static int bossOffset = -500;
   public byte typeId = 0;

   /**
    * Index into frameSequences[typeId]. States 11 and 12 are deaths and 13 follows them. State 14
    * ends the unit: update and paint skip it from then on.
    */
   public byte state = 0;

   public int health = 100;
   public Unit parent = null;

   /**
    * 0 for a free unit. A non-zero value pins the unit to its parent through attachOffsets. It
    * also sets the damage its death passes to the parent in findChildTarget: 1 passes 100, 2
    * passes the last damageValues entry.
    */
   private byte collisionMode = 0;
   /**
    * positions[0] is the base-layer top-left corner, and positions[1] is the layer-1 top-left
    * derived by interpolate.
    */
   public int[][] positions = null;

   /**
    * Per-type anchor point shared by all units of a type. Turrets store their moving centre here,
    * type 50 its moving draw origin, and type 30 the position that type 31 follows.
    */
   public static int[][] anchorPositions = null;
   /**
    * For group units, the x offset of each slot from the group's position. Members walk to
    * position + laneOffsets[slot].
    */
   private int[] laneOffsets = null;

   /**
    * Per slot, a factor applied to a member's speed when it arrives. 0 keeps the speed unchanged,
    * which is why a null argument yields all zeros.
    */
   private int[] laneMultipliers = null;
   /**
    * Slot this unit has reserved in its parent's slotTaken. It is released when the unit leaves
    * the slot or dies.
    */
   private int slotIndex = 0;

   private int[] velocity = new int[]{0, 0};
   private int frameIndex = 0;
   /**
    * Even index of the current (frame, ticks) pair in the state's sequence. seqTicks counts the
    * ticks spent on that pair.
    */
   private int seqIndex = 0;

   private int seqTicks = 0;
   /**
    * State entered when tickCooldown's countdown expires. It is 8, 9 or 10 from pickAttackFrame,
    * or 6 after overlayStep's state 5.
    */
   private byte attackAnim = 0;

   /**
    * Number of attack variants pickAttackFrame chooses from; only variants 0 to 2 map to states.
    * Type 50 instead uses it as the number of steps per dive.
    */
   private int attackRange = 0;
   /**
    * Chosen attack variant, used as the index into keyframes and damageSchedule. Types 46 and 50
    * reuse it as a flag and as a step counter.
    */
   private int randomAttack = 0;

   /**
    * True from entering state 6, 8, 9 or 10 until the next state change. countHits, updateFlash,
    * updateSmoke and markHud treat such units as attacking.
    */
   private boolean inRange = false;
   /**
    * Set by setActive, which only ever turns it on. Inactive units wander instead of counting
    * down.
    */
   private boolean active = false;

   /**
    * When set, damage that does not kill the unit sends it to state 7.
    */
   private boolean hasAttack = false;
   /**
    * Reservation flag for each slot of a group unit, sized like laneOffsets.
    */
   private boolean[] slotTaken = null;

   /**
    * Pointer countdown. -2000 means off, -1000 disabled, and -80 armed by resetStun. On screen it
    * becomes 80 and counts down to 40, then parks at -40. After allIdle flips the shared phase, it
    * becomes 40 and counts to 0, then -2000. Leaving the screen negates it, which pauses the
    * count.
    */
   private int stun = -2000;
   /**
    * Shared phase of the stun countdown. 2 or 1 during the first phase and -2 or -1 during the
    * second; 1 and -1 mean some unit is counting on screen.
    */
   private static byte stunState = 2;

   /**
    * For each attack variant, the (seqIndex, seqTicks) position in the animation at which
    * countHits reports damage.
    */
   private int[][] keyframes = null;
   /**
    * Countdown to the next attack; once it goes negative the unit shows its warning. setState sets
    * it to 1000 on death, which also stops the warning. Type 38 starts at -50, so it is drawn as
    * warned from the start.
    */
   private int lifeTicks = 0;

   /**
    * damageSchedule[type][variant] is the damage countHits reports. respawnRange[type] = {base,
    * spread} gives pickAttack a countdown between base and base + spread - 1.
    */
   private static int[][] damageSchedule = null;
   private static int[][] respawnRange = null;

   /**
    * Amount this unit adds to bonusCount while charging. It is 1 by default, 2 for turrets, and
    * for type 46 the sign of its side of the slot row.
    */
   private int direction = 1;
   /**
    * True while this unit's direction is included in bonusCount, added either by tickCooldown or
    * by overlayStep's state 5.
    */
   private boolean chargeFlag = false;

   /**
    * When set, findTarget tests this unit's own boxes before its children's boxes.
    */
   private boolean flagCollision = false;
   /**
    * Number of children handled by the recursive methods. The child constructor sets it from
    * children.length; group units keep it at 0.
    */
   private int childCount = 0;

   /**
    * 500 means the label is off. tickFlicker cycles the value 0 to 89, and paintWithHealth draws
    * the label while it is below 90.
    */
   private int flickerTimer = 500;
   private int stepCounter = 0;

   /**
    * Type-specific motion parameters: hop timing for type 1, wait ranges for type 19, the step
    * pattern for type 20 and the dip length for type 46.
    */
   private int[] movePattern = null;
   /**
    * Tick counter within the bob cycle used by type 6.
    */
   private byte bobTimer = 0;

   /**
    * Type-specific offset tables. Most are read as shapes[state][seqIndex / 2] to nudge the drawn
    * frame. Turrets, type 20 and type 50 read their own fixed entries instead.
    */
   private int[][][] shapes = null;
   /**
    * Horizontal [from, to] ranges. isInNearZone reports whether the frame overlaps any of them.
    */
   private int[][] attackZones = null;

   /**
    * Its magnitude counts kills since resetAll and selects the dialog line. updateBanner makes it
    * negative when a banner ends, and the next kill continues from the absolute value.
    */
   public static int dialogIndex = 0;
   /**
    * Up to two text lines shown beside the score banner. An empty string means no line.
    */
   private static String[] dialogLines = new String[]{"", ""};

   /**
    * Texts loaded from "MG0" to "MG3" by init, from which setDialog picks.
    */
   private static String[] dialogTexts = new String[]{"", "", "", ""};
   /**
    * bannerWidth is the width of the text backing. bannerRemaining is how far it is still shifted
    * left, halved on each updateBanner tick: 8, 4, 2, 1, 0.
    */
   private static int bannerWidth = 8;

   private static int bannerRemaining = 8;
   /**
    * Margin per difficulty row added around the screen when countHits decides whether an attacker
    * is close enough to count.
    */
   private static final int[] bounceOffsets = new int[]{0, 0x19, 0x32};

   /**
    * Stores the screen and canvas, allocates the per-type tables for 51 types, and records
    * difficulty and level. It must come before preloadSprites, setTypeTables and any constructor.
    * Variant 3 blanks all dialog texts, so no dialog lines are ever drawn.
    */
   public static final void init(Screen screen, int width, int height, int diff, int level, int variant) {
      context = screen;
      resources = (GameCanvas)context.game;
      font = resources.textRenderer;

      screenWidth = width;
      frameSizes = new int[51][][];
      frameSequences = new int[51][][];

      hitBoxes = new int[51][][][];
      pointValues = new int[51][];
      attachOffsets = new int[51][][];

      damageValues = new int[51][];
      damageSchedule = new int[51][];
      respawnRange = new int[51][];

      labelOffsets = new int[51][];
      difficulty = diff;
      levelIndex = level;

      // Kept across calls; only resetAll clears it.
      if (titleText == null) {
         titleText = resources.readString("TRG");
      }

      if (variant != 3) {
         for (int i = 0; i < dialogTexts.length; ++i) {
            dialogTexts[i] = resources.readString("MG" + i);
         }
      } else {
         for (int i = 0; i < dialogTexts.length; ++i) {
            dialogTexts[i] = "";
         }
      }
   }

   /**
    * Preloads sprites for a list of type ids before units of those types are built. It loads the
    * shared score sheets once, the effect sheets needed by types 1, 6 and 50, and each type's base
    * and layer-1 sheet into spriteCache.
    */
   public static final void preloadSprites(int[] types) {
      // The two score sheets load together, so scoreDigits being set implies scoreEndDigits is set
      // too.
      if (scoreDigits == null) {
         scoreDigits = resources.loadSprite("score_n", 12, 1);
         scoreEndDigits = resources.loadSprite("score_e", 3, 2);
         bannerOffsets = new int[]{0, -4, -6};
      }

      for (int i = 0; i < types.length; ++i) {
         if (types[i] == 1) {
            if (fxSprite == null) {
               fxSprite = resources.loadSprite("boo", 2, 2);
            }

            if (fireSprite == null) {
               fireSprite = resources.loadSprite("fire", 3, 1);
            }
         } else if (types[i] == 6) {
            if (fxSprite == null) {
               fxSprite = resources.loadSprite("boo", 2, 2);
            }

            // Smoke frames are defined together with the sheet, because only type-6 subtrees,
            // whose turrets emit smoke, need them.
            if (smokeSprite == null) {
               smokeSprite = resources.loadSingleSprite("smoke");
               smokeFrames = new int[][][]{{{17, 91, 56, 61}, {29, 151, 29, 30}, {35, 181, 14, 13}, {39, 194, 7, 6}}, {{0, 0, 87, 91}, {17, 91, 56, 61}, {29, 151, 29, 30}, {35, 181, 14, 13}}};
            }
         } else if (types[i] == 50 && fxSprite == null) {
            fxSprite = resources.loadSprite("boo", 2, 2);
         }
      }

      // Each sheet is cached once per key, and types that share a sheet number reuse it.
      for (int i = 0; i < types.length; ++i) {
         String key = "A" + spriteKeyIndex[types[i]];

         if (!spriteCache.containsKey(key)) {
            Sprite sprite = null;

            if ((sprite = resources.loadSprite(key, 1, 1)) != null) {
               spriteCache.put(key, sprite);
            }

            // The layer-1 key is only checked when the base key was not yet cached, so a failed
            // base load is retried on the next call.
            key = key + "x";

            if (!spriteCache.containsKey(key)) {
               // the mirrored sprite falls back to the plain one
               Sprite flipped = null;

               // Without a dedicated layer-1 sheet, the base sheet is drawn on both layers.
               flipped = resources.loadSprite(key, 1, 1);
               if (flipped == null)
                  flipped = sprite;

               spriteCache.put(key, flipped);
            }
         }
      }
   }

   /**
    * Registers per-type scoring and timing tables. Each array is stored by reference under the
    * type id, so init must already have allocated the tables.
    */
   public static final void setTypeTables(int type, int[] points, int[] damage, int[] respawn, int[] schedule, int[] label) {
      pointValues[type] = points;
      damageValues[type] = damage;

      respawnRange[type] = respawn;
      damageSchedule[type] = schedule;

      labelOffsets[type] = label;
   }

   /**
    * Parses resource "A<type>" only the first time a type is used, and returns true only in that
    * case; this lets the constructor widen the hit boxes exactly once per type. The table sections
    * are: [0][0] frame sizes, [1] hit boxes, [2][0] sequences, [3][0] attach offsets.
    */
   public final boolean loadFrames(int unitType, boolean attack) {
      byte[] buf = null;
      int[][][][] table = null;
      boolean prepare = false;

      if (frameSizes[unitType] == null) {
         buf = resources.readBytes("A" + unitType);
         prepare = true;
         table = GameCanvas.relink(buf);

         if (table[0][0] != null) {
            frameSizes[unitType] = table[0][0];
         }

         if (table[1] != null) {
            hitBoxes[unitType] = table[1];
         }

         if (table[3][0] != null) {
            attachOffsets[unitType] = table[3][0];
         }

         if (table[2][0] != null) {
            frameSequences[unitType] = table[2][0];
         }
      }

      return prepare;
   }

   /**
    * Margin used by the next hit-box widening. Types already loaded keep the boxes they have.
    */
   public static final void setScale(int s) {
      scale = s;
   }

   /**
    * Builds a unit of the given type at (x, y) under parent. The type switch sets behaviour
    * parameters and constructs child units recursively with this unit as their parent. Afterwards,
    * attached units snap to the parent, hit boxes are widened on first load, and the first frame
    * is set. Any exception leaves the unit partly set up.
    */
   public Unit(Unit parent, int unitType, int x, int y) {
      try {
         // Shared by all units; paint later replaces it with the caller's array.
         if (cameraOffset == null) {
            cameraOffset = new int[2];
         }

         this.parent = parent;
         positions = new int[][]{{x, y}, {0, 0}};
         typeId = (byte)unitType;

         sprites[0] = (Sprite)spriteCache.get("A" + spriteKeyIndex[unitType]);
         sprites[1] = (Sprite)spriteCache.get("A" + spriteKeyIndex[unitType] + "x");

         // Frame tables must be present before the switch, because the attached types read
         // attachOffsets inside it.
         boolean prepare = this.loadFrames(unitType, true);

         switch (unitType) {
            case 0:
               active = true;
               attackRange = 2;

               if (respawnRange[typeId] != null) {
                  this.pickAttack();
               }

               this.resetStun();
               // Rows 0 and 1 serve the two attack variants. Row 3 serves the forced attack that
               // overlayStep's state 5 selects with randomAttack 3. Row 2 is never chosen, because
               // attackRange is 2.
               keyframes = new int[][]{{6, 1}, {6, 1}, new int[0], {8, 1}};
               hasAttack = true;
               this.setState((byte)2, true);
               break;
            case 1:
               flagCollision = true;
               velocity[0] = -2;
               velocity[1] = 1;
               // Pairs of (wait ticks, step multiplier) that updateHop reads at the current
               // seqIndex. With velocity -2, the first pair moves the unit 2 pixels left every
               // second tick.
               movePattern = new int[]{2, 1, 3, 1};
               children = null;
               children = new Unit[]{new Unit(this, 2, 0, 0), new Unit(this, 3, 0, 0), new Unit(this, 4, 0, 0), new Unit(this, 5, 0, 0)};
               // Counters 0, -4, -40, -44 and -48 make the first two points burst almost together
               // and the last three about forty ticks later. The final 0 is the start index.
               sparkStates = new int[]{0, -4, -40, -44, -48, 0};
               pointOffsets = new int[][]{{-8, -30}, {15, -27}, {-10, -18}, {15, -14}, {5, -25}};
               fireFrames = new int[]{0, 0};
               // One fire point. fireSpread holds three offsets drawn around it on layer 1.
               fireOffsets = new int[][]{{6, -23}};
               fireSpread = new int[][]{{-3, 0}, {0, -2}, {3, 0}};
               this.setState((byte)2, false);
               break;
            case 2:
            case 3:
               collisionMode = 2;
               axisLock = new boolean[]{true, false};
               this.resetStun();
               this.setState((byte)2, false);
               break;
            case 4:
               collisionMode = 3;
               attackRange = 1;

               if (respawnRange[typeId] != null) {
                  this.pickAttack();
               }

               keyframes = new int[][]{{6, 4}};
               axisLock = new boolean[]{true, true};
               this.resetStun();
               this.setState((byte)2, false);
               break;
            case 5:
               collisionMode = 1;
               axisLock = new boolean[]{true, true};
               this.resetStun();
               this.setState((byte)2, false);
               break;
            case 6:
               velocity[0] = 2;
               velocity[1] = 1;
               active = true;

               if (frameSequences[unitType] == null) {
                  prepare = true;
               }

               children = null;
               children = new Unit[]{new Unit(this, 7, 0, 0), new Unit(this, 8, 0, 0), new Unit(this, 9, 0, 0), new Unit(this, 10, 0, 0), new Unit(this, 11, 0, 0), new Unit(this, 12, 0, 0)};
               // Nine staggered spark counters plus the start index, matching the nine
               // pointOffsets below.
               sparkStates = new int[]{0, -8, -16, -24, -32, -33, -34, -35, -36, 0};
               pointOffsets = new int[][]{{-8, -30}, {15, -27}, {-8, -15}, {15, -12}, {-15, 10}, {12, 20}, {-13, -15}, {14, -11}, {0, 0}};
               this.setState((byte)2, false);
               break;
            case 7:
               active = true;
               collisionMode = 1;
               axisLock = new boolean[]{true, true};
               stun = -1000;
               bossOffset = -10;
               break;
            case 8:
               active = true;
               collisionMode = 3;
               axisLock = new boolean[]{true, true};
               break;
            case 9:
            case 10:
            case 11:
            case 12:
               active = true;
               collisionMode = 2;
               axisLock = new boolean[]{true, true};
               this.resetStun();
               children = null;

               switch (unitType) {
                  case 9:
                     // The position is set before the turret child is built, because the child's
                     // constructor copies this position plus its own attach offsets.
                     positions[0][0] = this.parent.positions[0][0] + attachOffsets[unitType][0][0];
                     positions[0][1] = this.parent.positions[0][1] + attachOffsets[unitType][0][1];
                     children = new Unit[]{new Unit(this, 13, 0, 0)};
                     break;
                  case 10:
                     positions[0][0] = this.parent.positions[0][0] + attachOffsets[unitType][0][0];
                     positions[0][1] = this.parent.positions[0][1] + attachOffsets[unitType][0][1];
                     children = new Unit[]{new Unit(this, 14, 0, 0)};
                     break;
                  case 11:
                     positions[0][0] = this.parent.positions[0][0] + attachOffsets[unitType][0][0];
                     positions[0][1] = this.parent.positions[0][1] + attachOffsets[unitType][0][1];
                     children = new Unit[]{new Unit(this, 15, 0, 0)};
                     break;
                  case 12:
                     positions[0][0] = this.parent.positions[0][0] + attachOffsets[unitType][0][0];
                     positions[0][1] = this.parent.positions[0][1] + attachOffsets[unitType][0][1];
                     children = new Unit[]{new Unit(this, 16, 0, 0)};
               }

               // A single spark point with counter 0 and start index 0.
               sparkStates = new int[]{0, 0};
               pointOffsets = new int[][]{{-23, -23}};
               break;
            case 13:
            case 14:
            case 15:
            case 16:
               active = true;
               collisionMode = 3;
               attackRange = 1;
               direction = 2;

               if (respawnRange[typeId] != null) {
                  this.pickAttack();
               }

               // Damage is reported at pair index 12, tick 6 of the attack animation.
               keyframes = new int[][]{{12, 6}};
               axisLock = new boolean[]{true, true};
               hasAttack = true;

               switch (unitType) {
                  case 13:
                     // Per-pair offsets added to the turret's anchor each tick while it is in
                     // state 8; applyAnchorOffset reads shapes[0][seqIndex / 2]. The three
                     // variants mirror or straighten the same path.
                     shapes = new int[][][]{{{0, 1}, {-1, 1}, {-1, 2}, {0, 0}, {1, -1}, {1, -2}, {2, -3}}};
                     break;
                  case 16:
                     shapes = new int[][][]{{{0, 1}, {1, 1}, {1, 2}, {0, 0}, {-1, -1}, {-1, -2}, {-2, -3}}};
                     break;
                  default:
                     shapes = new int[][][]{{{0, 1}, {0, 1}, {0, 2}, {0, 0}, {0, -1}, {0, -2}, {0, -3}}};
               }

               // Shared across types and created by the first unit that needs it. Type 50 always
               // replaces it with a fresh table.
               if (anchorPositions == null) {
                  anchorPositions = new int[51][];
               }

               anchorPositions[typeId] = new int[]{0, 0};
               // Ten smoke slots, each holding base-layer and layer-1 coordinates.
               smokePositions = new int[10][2][2];
               smokeTypes = new int[smokePositions.length];
               sparkStates = new int[]{0, 0};
               pointOffsets = new int[][]{{-23, -23}};
               break;
            case 17:
               this.resetStun();
               break;
            case 19:
               // [0] and [1] give the rest wait of 100 to 199 ticks, [2] and [3] the second wait
               // of 50 to 99, and [4] holds the current target compared with stepCounter.
               movePattern = new int[]{100, 100, 50, 50, 0};
               movePattern[4] = movePattern[0] + this.randomBelow(movePattern[1]);
               this.setState((byte)5, true);
               break;
            case 20:
               stepCounter = 0;
               // Parameters for updateBat: step x on even counts below 7, reverse at 7, restart at
               // 9. shapes holds the (10, -10) respawn offset from the parent.
               movePattern = new int[]{7, 9, 2};
               velocity[0] = 1;
               shapes = new int[][][]{{{10, -10}}};
               this.relocate();
               this.setState((byte)1, true);
               break;
            case 22:
               attackRange = 2;
               this.resetStun();

               if (respawnRange[typeId] != null) {
                  this.pickAttack();
               }

               keyframes = new int[][]{{2, 1}, {2, 1}, new int[0], {2, 1}};
               // Two horizontal bands in which update adds one to lifeTicks each tick, holding the
               // countdown back.
               attackZones = new int[][]{{39, 56}, {184, 201}};
               hasAttack = true;
               velocity[0] = 1;
               velocity[1] = 0;
               break;
            case 23:
               active = true;
               attackRange = 3;
               this.resetStun();

               if (respawnRange[typeId] != null) {
                  this.pickAttack();
               }

               keyframes = new int[][]{{2, 1}, {2, 1}, {6, 1}, {2, 1}};
               attackZones = new int[][]{{39, 56}, {184, 201}};
               hasAttack = true;
               bossOffset = -15;
               this.setState((byte)2, true);
               break;
            case 24:
               attackRange = 2;

               if (respawnRange[typeId] != null) {
                  this.pickAttack();
               }

               hasAttack = true;
               keyframes = new int[][]{{4, 1}, {4, 1}, new int[0], {6, 1}};
               velocity[0] = 1;
               velocity[1] = 0;
               this.resetStun();
               break;
            case 25:
            case 26:
               this.resetStun();
               break;
            case 30:
               if (anchorPositions == null) {
                  anchorPositions = new int[51][];
               }

               // Stores the position array itself, so type 31 follows this unit's later moves.
               anchorPositions[typeId] = positions[0];
               break;
            case 31:
               children = null;
               // Children are created in the order 32, 33, 34, 36, 35, 37. Type 37 must stay last,
               // because its setState loop skips the parent's last child.
               children = new Unit[]{new Unit(this, 32, 0, 0), new Unit(this, 33, 0, 0), new Unit(this, 34, 0, 0), new Unit(this, 36, 0, 0), new Unit(this, 35, 0, 0), new Unit(this, 37, 0, 0)};
               break;
            case 32:
               collisionMode = 3;
               axisLock = new boolean[]{true, true};
               // One entry per state 0 to 14, each listing per-pair draw offsets for paintShifted.
               // Only states 0, 11 and 12 move the frame.
               shapes = new int[][][]{{{0, 0}}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {{0, 0}, {0, 1}, {0, 0}, {0, 1}, {0, 0}, {0, 0}, {0, 0}}, {{0, 0}, {0, 0}, {0, 0}}, {new int[0]}, {new int[0]}};
               break;
            case 33:
               collisionMode = 3;
               axisLock = new boolean[]{true, true};
               shapes = new int[][][]{{{1, -1}, {0, 0}}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {{0, 0}, {1, -1}, {0, 0}, {1, -1}, {0, 0}, {-2, 0}, {0, 0}}, {{0, 0}, {1, -1}, {0, 0}}, {new int[0]}, {new int[0]}};
               break;
            case 34:
               collisionMode = 3;
               axisLock = new boolean[]{true, true};
               shapes = new int[][][]{{{0, 0}}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, -1}, {0, 0}}, {{0, 0}, {0, 0}, {0, 0}}, {new int[0]}, {new int[0]}};
               break;
            case 35:
               collisionMode = 3;
               axisLock = new boolean[]{true, true};
               shapes = new int[][][]{{{1, 0}, {0, 0}}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {{0, 0}, {1, 0}, {0, 0}, {1, 0}, {0, 0}, {2, 0}, {8, 2}}, {{0, 0}, {0, 0}, {0, 0}}, {new int[0]}, {new int[0]}};
               break;
            case 36:
               collisionMode = 3;
               axisLock = new boolean[]{true, true};
               shapes = new int[][][]{{{0, 0}}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {2, 0}, {2, 0}}, {{0, 0}, {0, 0}, {0, 0}}, {new int[0]}, {new int[0]}};
               break;
            case 37:
               collisionMode = 1;
               axisLock = new boolean[]{true, true};
               shapes = new int[][][]{{{1, -1}, {0, 0}}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {{0, 0}, {1, -1}, {0, 0}, {1, -1}, {0, 0}, {-2, -3}, {0, 0}}, {{0, 0}, {-1, -8}, {-2, -8}}, {new int[0]}, {new int[0]}};
               children = null;
               // Two type-39 children; setState of type 37 forwards its states to the first of
               // them.
               children = new Unit[]{new Unit(this, 39, 0, 0), new Unit(this, 39, 0, 0)};
               break;
            case 38:
               collisionMode = 3;
               axisLock = new boolean[]{true, true};
               // Starts below the warning threshold, so the unit is drawn as warned from the
               // start.
               lifeTicks = -50;
               break;
            case 39:
               collisionMode = 3;
               axisLock = new boolean[]{true, true};
               shapes = new int[][][]{{{0, 0}}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {new int[0]}, {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}}, {{0, 0}, {-45, -10}, {-50, -7}}, {new int[0]}, {new int[0]}};
               break;
            case 41:
            case 42:
            case 43:
            case 44:
               collisionMode = 3;
               attackRange = 1;

               if (respawnRange[typeId] != null) {
                  this.pickAttack();
               }

               keyframes = new int[][]{{2, 1}};
               hasAttack = true;
               velocity[1] = -1;
               this.resetStun();
               axisLock = new boolean[]{true, true};

               // Types 41 and 42 start moving left; types 43 and 44 start moving right.
               if (typeId != 44 && typeId != 43) {
                  velocity[0] = -2;
               } else {
                  velocity[0] = 2;
               }
               break;
            case 46:
               active = true;
               velocity[0] = 2;
               velocity[1] = 1;
               this.resetStun();
               hasAttack = true;
               randomAttack = 0;
               shapes = new int[][][]{{{-18}, {-36}}, {{-17}, {-35}}, {{-18}, {-36}}, {{-18}, {-36}}, {{-17}, {-33}}, {{-16}, {-33}}, {{-14}, {-28}}, {{-6}, {-13}}, {{0}, {-1}}};
               children = null;
               children = new Unit[]{new Unit(this, 41, 0, 0), new Unit(this, 44, 0, 0), new Unit(this, 42, 0, 0), new Unit(this, 43, 0, 0)};
               bossOffset = -30;
               // Dip length for moveStep: the unit goes down for 11 ticks, pauses, then comes back
               // up.
               movePattern = new int[]{10};
               break;
            case 50:
               // shapes[0][0] is the target point, shapes[1] holds three draw offsets used by
               // paintTriple, and shapes[2][0] is the 42 by 52 size used by snapTo.
               shapes = new int[][][]{{{0, 0}}, {{0, 0}, {24, 21}, {26, 39}}, {{42, 52}}};
               anchorPositions = new int[51][];
               anchorPositions[typeId] = new int[]{0, 0};
               health = 3;
               // Each dive takes five steps, and updateBoss counts them in randomAttack.
               attackRange = 5;
               // Parks the unit at x = -500 without starting a dive, because snapTo only enters
               // state 1 for other x values.
               this.snapTo(-500, 0);
               sparkStates = new int[]{0, -4, -4, -8, -8, 0};
               // Reads fxSprite.frameWidth, so preloadSprites must have loaded "boo" for type 50
               // first. The five points spread outward by half a frame width, then by 3 more
               // pixels.
               pointOffsets = new int[][]{{-23, -23}, {-23 - fxSprite.frameWidth / 2, -23}, {-23 + fxSprite.frameWidth / 2, -23}, {-23 - fxSprite.frameWidth / 2 - 3, -23}, {-23 + fxSprite.frameWidth / 2 + 3, -23}};
         }

         // Only the constructor call that first finds the sheet missing restarts its flicker,
         // showing the label for 90 ticks.
         if (bossOffset != -500 && bossSprite == null) {
            flickerTimer = 0;
            bossSprite = resources.loadSprite("boss", 2, 2);
         }

         // Attached units start at the parent's position plus attachOffsets, separately for each
         // layer.
         if (collisionMode > 0) {
            positions[0][0] = this.parent.positions[0][0] + attachOffsets[unitType][0][0];
            positions[0][1] = this.parent.positions[0][1] + attachOffsets[unitType][0][1];
            positions[1][0] = this.parent.positions[1][0] + attachOffsets[unitType][1][0];
            positions[1][1] = this.parent.positions[1][1] + attachOffsets[unitType][1][1];
         }

         int i;
         int j;

         // freshly loaded hit boxes are widened by the scale margin once
         if (prepare) {
            for (i = 0; i < hitBoxes[typeId].length; ++i) {
               for (j = 0; j < hitBoxes[typeId][i].length; ++j) {
                  // Empty boxes and zero-width boxes are left unchanged. Example with scale 1:
                  // {10, 5, 20, 8} becomes {9, 4, 22, 10}.
                  if (hitBoxes[typeId][i][j].length != 0 && hitBoxes[typeId][i][j][2] != 0) {
                     hitBoxes[typeId][i][j][0] -= scale;
                     hitBoxes[typeId][i][j][1] -= scale;
                     hitBoxes[typeId][i][j][2] += scale * 2;
                     hitBoxes[typeId][i][j][3] += scale * 2;
                  }
               }
            }
         }

         childCount = children.length;

         // recomputeExtent needs the children already built, since it takes their extents.
         this.recomputeExtent();
         // Shows the first frame of the state chosen above, or of state 0 if none was set.
         this.setFrame(frameSequences[typeId][state][seqIndex]);
      }
      catch (Exception e) {
         ;
      }
   }

   /**
    * Starts a dive of type 50 toward world point (worldX, worldY). The position centres the
    * 42-wide frame on x, the anchor restarts at (-52, -52), and velocity is a fifth of the
    * remaining distance. Example (100, 60): position (79, 60), velocity (26, 12), anchor after
    * five steps (78, 8).
    */
   public final void snapTo(int worldX, int worldY) {
      shapes[0][0][0] = worldX;
      shapes[0][0][1] = worldY;
      positions[0][0] = shapes[0][0][0] - shapes[2][0][0] / 2;
      positions[0][1] = shapes[0][0][1];
      anchorPositions[typeId][1] = -shapes[2][0][1];
      anchorPositions[typeId][0] = shapes[0][0][1] - (shapes[0][0][1] - anchorPositions[typeId][1]);
      velocity[0] = (positions[0][0] - anchorPositions[typeId][0]) / attackRange;
      velocity[1] = (positions[0][1] - shapes[2][0][1] - anchorPositions[typeId][1]) / attackRange;
      randomAttack = 0;

      if (worldX != -500) {
         this.setState((byte)1, true);
      }
   }

   /**
    * Builds a group unit (types 47 to 49) that owns slots along a row. byteType gives each slot's
    * x offset, index gives optional speed factors, data replaces the hit boxes for 48 and 49 on
    * first load, and unitMask lists the members to adopt. childCount stays 0, so members are
    * driven only through updateRecruit and the slot methods.
    */
   public Unit(int unitType, int x, int y, int[][][] data, int[] byteType, int[] index, Unit[] unitMask) {
      positions = new int[][]{{x, y}, {0, 0}};
      typeId = (byte)unitType;

      sprites[0] = (Sprite)spriteCache.get("A" + spriteKeyIndex[unitType]);
      sprites[1] = (Sprite)spriteCache.get("A" + spriteKeyIndex[unitType] + "x");
      laneOffsets = byteType;

      if (index != null) {
         laneMultipliers = index;
      } else {
         laneMultipliers = new int[byteType.length];
      }

      slotTaken = new boolean[laneOffsets.length];
      flagCollision = true;

      switch (unitType) {
         case 47:
            this.loadFrames(unitType, false);
            sparkStates = new int[]{0, 0};
            pointOffsets = new int[][]{{-13, -23}};
            break;
         case 48:
         case 49:
            if (this.loadFrames(unitType, false)) {
               hitBoxes[unitType] = data;
               damageValues[unitType] = new int[hitBoxes[unitType][0].length];
            }
            break;
         default:
            break;
      }

      // Point values are zeroed for every box of frame 0, so hitting a group never shows a score
      // banner.
      pointValues[unitType] = null;
      pointValues[unitType] = new int[hitBoxes[unitType][0].length];

      children = null;
      children = unitMask;

      // Members take the group as parent but keep both axes free.
      for (int i = 0; i < children.length; ++i) {
         children[i].parent = this;
         children[i].collisionMode = 3;
         children[i].axisLock = new boolean[]{false, false};
      }

      childCount = 0;
   }

   /**
    * Returns a value from 0 to bound - 1, and bound must be positive. Example: bound 4 gives 0 to
    * 3.
    */
   private int randomBelow(int bound) {
      return Math.abs(rng.nextInt()) % bound;
   }

   /**
    * Edges that only touch do not count as overlapping. (0, 0, 10, 10) against (10, 0, 5, 5)
    * fails, because 10 > 10 is false.
    */
   public static final boolean rectOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
      return ax < bx + bw && ax + aw > bx && ay < by + bh && ay + ah > by;
   }

   /**
    * The same test, against the base-layer frame of the current frame index.
    */
   private boolean overlapsBox(int bx, int by, int bw, int bh) {
      return positions[0][0] < bx + bw && positions[0][0] + frameSizes[typeId][0][frameW] > bx && positions[0][1] < by + bh && positions[0][1] + frameSizes[typeId][0][frameH] > by;
   }

   /**
    * Subtracts the damage and wakes the unit. findHitAt calls showBanner with the struck box index
    * just before this, so a kill through box 1 picks the state-12 death when this type has one;
    * other kills pick state 11. With showability set, the dialog also advances the kill count and
    * gets its first line. Survivors that can attack play hit reaction 7.
    */
   public final void takeDamage(int points, boolean showability) {
      health -= points;
      this.setActive(true);

      if (health < 1) {
         if (bannerState == 1 && frameSequences[typeId][12].length > 0) {
            if (showability) {
               setDialog(true, Math.abs(dialogIndex) + 1);
            }

            this.setState((byte)12, true);
         } else {
            if (showability) {
               setDialog(false, Math.abs(dialogIndex) + 1);
            }

            this.setState((byte)11, true);
         }
      } else if (this.hasAttack) {
         this.setState((byte)7, true);
      }
   }

   /**
    * Clears both lines and puts dialogTexts[0] first when showability is set. It then adds a line
    * by kill count: 3 picks text 1, 4 picks text 2, above 4 picks text 3, and below 3 adds
    * nothing. Example: (true, 4) gives MG0 then MG2.
    */
   public static final void setDialog(boolean showability, int text) {
      dialogLines[0] = "";
      dialogLines[1] = "";
      int i = 0;

      if (showability) {
         dialogLines[i] = dialogTexts[0];
         ++i;
      }

      dialogIndex = text;

      if (dialogIndex == 3) {
         dialogLines[i] = dialogTexts[1];
      } else if (dialogIndex == 4) {
         dialogLines[i] = dialogTexts[2];
      } else if (dialogIndex > 4) {
         dialogLines[i] = dialogTexts[3];
      }
   }

   /**
    * Depth first over the first childCount children. Each child is forced into the state and then
    * passes it on to its own children.
    */
   public final void broadcastState(byte state) {
      for (int i = 0; i < childCount; ++i) {
         children[i].setState(state, true);
         children[i].broadcastState(state);
      }
   }

   /**
    * Acts only at the start of a sequence. roll is a percentage, so 70 succeeds on about 70% of
    * calls.
    */
   private boolean rollState(int roll, byte state) {
      if (this.isIdle() && this.randomBelow(100) < roll) {
         this.setState(state, true);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Reverses the horizontal direction on one call in four.
    */
   private void flipDirection() {
      if (this.randomBelow(4) == 0) {
         velocity[0] *= -1;
      }

   }

   /**
    * Returns every marker slot to the defaults given with the table, so a new markHud pass starts
    * with no markers.
    */
   public static final void resetColors() {
      hudColors[0] = 0;
      hudColors[4] = 1;
      hudColors[9] = 16711680;
      hudColors[1] = 0;
      hudColors[5] = 1;
      hudColors[10] = 16711680;
      hudColors[2] = 0;
      hudColors[6] = 1;
      hudColors[11] = 16711680;
      hudColors[3] = 0;
      hudColors[7] = 1;
      hudColors[12] = 16711680;
      hudColors[8] = 0;
   }

   /**
    * Visits children first. Then, for each warned or attacking unit, it marks each screen edge the
    * unit lies beyond and stores the unit's flash colour. Attacking units also stop the marker
    * bounce on that edge. Later units overwrite colours set by earlier ones.
    */
   public static final void markHud(Unit unit, int left, int right, int top, int bottom) {
      for (int i = 0; i < unit.childCount; ++i) {
         Unit.markHud(unit.children[i], left, right, top, bottom);
      }

      if (unit.lifeTicks < stageThresholds[difficulty][0] || unit.inRange) {
         if (unit.positions[0][0] + cameraOffset[0] < left) {
            hudColors[0] = 1;
            hudColors[9] = unit.flashColor;

            if (unit.inRange) {
               hudColors[4] = 0;
            }
         } else if (unit.positions[0][0] + cameraOffset[0] > right) {
            hudColors[1] = 1;
            hudColors[10] = unit.flashColor;

            if (unit.inRange) {
               hudColors[5] = 0;
            }
         }

         if (unit.positions[0][1] + cameraOffset[1] < top) {
            hudColors[2] = 1;
            hudColors[11] = unit.flashColor;

            if (unit.inRange) {
               hudColors[6] = 0;
            }
         } else if (unit.positions[0][1] + cameraOffset[1] > bottom) {
            hudColors[3] = 1;
            hudColors[12] = unit.flashColor;

            if (unit.inRange) {
               hudColors[7] = 0;
            }
         }

         // Bounce offset taken from the unit's countdown. Negative countdowns give values from -7
         // to 0 under Java's remainder.
         hudColors[8] = unit.lifeTicks % 8;
      }

   }

   /**
    * True only at the first tick of the first pair. setState with check false waits for this, so
    * transitions requested that way wait until the sequence wraps back to its start.
    */
   public final boolean isIdle() {
      return this.seqIndex + this.seqTicks == 0;
   }

   /**
    * Layer-1 coordinate = to + (from - to) × layer-1 width / base width, and the same with heights
    * for y. Example: to 100, from 160, widths 30 and 20 give 100 + 60 × 30 / 20 = 190.
    */
   public final void interpolate(int[] out, int[] from, int[] to) {
      out[0] = to[0] + (from[0] - to[0]) * frameSizes[typeId][1][frameW] / frameSizes[typeId][0][frameW];
      out[1] = to[1] + (from[1] - to[1]) * frameSizes[typeId][1][frameH] / frameSizes[typeId][0][frameH];
   }

   /**
    * Entry steps shared by several types. States 1 and 2 set the horizontal speed. State 5 writes
    * a random hold of 10 to pauseRange + 9 ticks into the type's shared sequence table. Deaths
    * remove the unit from its group.
    */
   private void handleState(byte state, int walkSpeed, int runSpeed, int pauseRange) {
      switch (state) {
         case 0:
            this.flipDirection();
            break;
         case 1:
            velocity[0] = walkSpeed;
            this.flipDirection();
            break;
         case 2:
            velocity[0] = runSpeed;
            this.flipDirection();
            break;
         case 5:
            // This hold value in state 5 is shared by every unit of the type, so the latest unit
            // to enter sets it for all.
            frameSequences[typeId][5][1] = this.randomBelow(pauseRange) + 10;
            break;
         case 11:
         case 12:
            // remove this unit from a group parent's member list
            if (this.parent != null && this.parent.typeId >= 47) {
               // this.state is still the previous state here, since setState assigns the new one
               // later. States 4 to 6 are the ones that hold a slot.
               if (this.state > 3 && this.state < 7) {
                  this.parent.slotTaken[slotIndex] = false;
               }

               for (int i = 0; i < this.parent.children.length; ++i) {
                  if (this.parent.children[i] == this) {
                     this.parent.children[i] = null;
                     // Rebuilds the list without this unit, copying the entries before and after
                     // index i into an array one shorter.
                     Unit[] array = new Unit[this.parent.children.length - 1];

                     if (i > 0) {
                        System.arraycopy(this.parent.children, 0, array, 0, i);
                     }

                     if (i < this.parent.children.length - 1) {
                        System.arraycopy(this.parent.children, i + 1, array, i, this.parent.children.length - i - 1);
                     }

                     this.parent.children = array;
                     break;
                  }
               }
            }
      }
   }

   /**
    * Applies a state immediately, or with check false only when the unit is idle. Type hooks run
    * first and still see the old state in this.state. The generic steps then release an attack in
    * progress, mark new attack states, handle death bookkeeping and restart the sequence. Returns
    * whether the state was applied.
    */
   public final boolean setState(byte state, boolean check) {
      if (check || this.isIdle()) {
         outer:
         switch (typeId) {
            case 0:
               this.handleState(state, 1, 1, 30);
               break;
            case 6:
               switch (state) {
                  case 2:
                     if (this.randomBelow(4) == 0) {
                        velocity[0] *= -1;
                     }
                     break;
               }
               break;
            case 13:
            case 14:
            case 15:
            case 16:
               switch (state) {
                  case 0:
                     axisLock[0] = true;
                     axisLock[1] = true;
                     break;
                  case 7:
                     dialogState = 1;
                     smokeCounter = -2;
                     break;
                  case 8:
                     axisLock[0] = false;
                     axisLock[1] = false;
                     anchorPositions[typeId][0] = positions[0][0];
                     anchorPositions[typeId][1] = positions[0][1];
                     smokeCounter = -1;
               }
               break;
            case 22:
               this.handleState(state, 1, 1, 30);
               break;
            case 23:
               this.handleState(state, 0, 2, 20);

               if (state == 7) {
                  if (chargeFlag) {
                     bonusCount -= direction;
                     chargeFlag = false;
                  }

                  this.pickAttack();
               }
               break;
            case 24:
               this.handleState(state, 1, 1, 30);
               break;
            case 31:
               // Type 31 acts only when leaving a death state; any other previous state exits the
               // whole switch through the label.
               switch (this.state) {
                  case 11:
                     break;
                  case 12:
                     --Unit.deathCount;
                     break;
                  default:
                     break outer;
               }

               // Centres the frame horizontally using the width entry of its last frame. It places
               // the frame vertically from the screen height and type 32's first frame height,
               // then refreshes through update.
               positions[0][0] = (screenWidth - frameSizes[typeId][0][(frameSizes[typeId][0]).length - 2]) / 2;
               positions[0][1] = (resources.getHeight() - 130) / 2 + frameSizes[32][0][3] - cameraOffset[1];
               positions[1][0] = positions[0][0];
               positions[1][1] = positions[0][1];
               this.update(viewport, new int[]{0, 0});
               break;
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 39:
               if (state == 12) {
                  --Unit.deathCount;
               }
               break;
            case 37:
               if (state != 14) {
                  --Unit.deathCount;
                  this.parent.setState(state, true);

                  // The loop stops before the parent's last child, which is this unit, so the call
                  // does not re-enter itself.
                  for (int i = 0; i < this.parent.childCount - 1; ++i) {
                     this.parent.children[i].setState(state, true);
                  }

                  children[0].setState(state, true);
               }
               break;
            case 41:
            case 42:
            case 43:
            case 44:
               switch (state) {
                  case 0:
                     switch (typeId) {
                        case 41:
                        case 42:
                           velocity[0] = -2;
                           break;
                        case 43:
                        case 44:
                           velocity[0] = 2;
                           break;
                        default:
                     }

                     axisLock[0] = true;
                     axisLock[1] = true;
                     break;
                  case 2:
                     // Half again as fast, so a speed of -2 becomes -3.
                     velocity[0] += velocity[0] / 2;

                     // Guards of a leader on the first half take slots 0 to 7; the others take
                     // slots 10 to 15.
                     if (this.parent.slotIndex < 9) {
                        this.pickSlot(this.parent.parent, 0, 8);
                     } else {
                        this.pickSlot(this.parent.parent, 10, 16);
                     }

                     this.faceTarget(this, this.parent.parent, slotIndex);
                     break;
                  case 11:
                  case 12:
                     axisLock[0] = false;
                     axisLock[1] = false;
                     this.parent.parent.slotTaken[slotIndex] = false;
               }
               break;
            default:
         }

         // Leaving an attack state hands back the charge and picks a new countdown.
         if (inRange) {
            bonusCount -= direction;
            chargeFlag = false;
            this.pickAttack();
            inRange = false;
         }

         if (state == 6 || state == 8 || state == 9 || state == 10) {
            inRange = true;
         }

         // On death, any charge is released and a running pointer countdown is ended, with the
         // shared phase moved back to its waiting value. State 12 counts as a kill, and the
         // countdown is set to 1000 so warnings stop.
         if (state > 10) {
            if (chargeFlag) {
               bonusCount -= direction;
               chargeFlag = false;
               this.pickAttack();
               inRange = false;
            }

            if (stun > -1000) {
               stun = -2000;

               if (stunState == 1) {
                  stunState = 2;
               } else if (stunState == -1) {
                  stunState = -2;
               }
            }

            if (state == 12) {
               ++deathCount;
            }

            lifeTicks = 1000;
         }

         seqIndex = 0;
         seqTicks = 0;
         this.setFrame(frameSequences[typeId][state][seqIndex]);
         this.state = state;
         return true;
      }
      return false;
   }

   /**
    * Adopts a unit into a group (type 47 or above) as a free-moving member; other types ignore the
    * call. childCount is not changed.
    */
   public final void addChild(Unit unit) {
      if (typeId >= 47) {
         unit.parent = this;
         unit.collisionMode = 3;
         unit.axisLock = new boolean[]{false, false};
         Unit[] array = new Unit[children.length + 1];

         if (children.length > 0) {
            System.arraycopy(children, 0, array, 0, children.length);
         }

         array[array.length - 1] = unit;
         children = null;
         children = array;
      }

   }

   /**
    * Runs only while fewer than two charges are counted or this unit already holds one. Above
    * column 0 it counts down and registers a charge. Below that it keeps counting and, past column
    * 2, tries the stored attack state. Example, difficulty 0: countdown 5 registers a charge, and
    * the attack is tried from -101 on. Returns true when the attack state was entered.
    */
   private boolean tickCooldown() {
      if (bonusCount < 2 || chargeFlag) {
         if (lifeTicks > stageThresholds[difficulty][0]) {
            --lifeTicks;

            if (!chargeFlag) {
               bonusCount += direction;
               chargeFlag = true;
            }
         } else {
            --lifeTicks;

            if (lifeTicks < stageThresholds[difficulty][2]) {
               if (this.setState(attackAnim, false)) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Draws a new countdown from respawnRange and a new attack variant. respawnRange must be set
    * for this type.
    */
   private void pickAttack() {
      lifeTicks = this.randomBelow(respawnRange[typeId][1]) + respawnRange[typeId][0];
      this.pickAttackFrame();
   }

   /**
    * Variants 0 to attackRange - 1 map to states 8, 9 and 10; with attackRange 1 the result is
    * always 8.
    */
   private void pickAttackFrame() {
      randomAttack = this.randomBelow(attackRange);

      switch (randomAttack) {
         case 0:
            attackAnim = 8;
            break;
         case 1:
            attackAnim = 9;
            break;
         case 2:
            attackAnim = 10;
      }
   }

   /**
    * Starts the rise animation from its first step.
    */
   private static void showBanner(String text, int index) {
      bannerText = text;
      bannerTicks = 0;
      bannerIndex = 0;
      bannerState = index;
   }

   /**
    * Arms the pointer countdown at -80 and puts the shared phase back to 2, so counting starts
    * once the unit is on screen.
    */
   public final void resetStun() {
      stun = -80;
      stunState = 2;

      for (int i = 0; i < childCount; ++i) {
         if (children[i].stun != -2000) {
            children[i].resetStun();
         }
      }

   }

   /**
    * Sequences are (frame, hold) pairs. A hold of -1 keeps the frame. Otherwise the pair advances
    * on the call where seqTicks equals the hold, and wraps to pair 0 at the end. Example {3, 2, 4,
    * -1}: two calls stay on frame 3, and the third moves to frame 4, which then stays.
    */
   private void advanceFrame() {
      try {
         if (frameSequences[typeId][state][seqIndex + 1] != -1) {
            if (seqTicks == frameSequences[typeId][state][seqIndex + 1]) {
               seqTicks = 0;
               seqIndex += 2;

               if (seqIndex == frameSequences[typeId][state].length) {
                  seqIndex = 0;
               }
            } else {
               ++seqTicks;
            }
         }

         this.setFrame(frameSequences[typeId][state][seqIndex]);
      }
      catch (Exception e) {
         ;
      }
   }

   /**
    * Negative frames are ignored, so the previous frame stays. Otherwise the four indices point at
    * the frame's x, y, w and h in the flat table. Example: frame 3 gives 12, 13, 14, 15.
    */
   private void setFrame(int frame) {
      if (frame > -1 && frameIndex != frame) {
         frameIndex = frame;
         frameBase = frameIndex * 4;
         frameY = frameBase + 1;
         frameW = frameY + 1;
         frameH = frameW + 1;
      }
   }

   /**
    * One tick for units below state 14. It advances the animation, runs the type's behaviour and
    * updates the warning flash. Children are updated next, so their touched and onScreen flags are
    * current for this unit's collision test. Finally it pins attached axes, derives the layer-1
    * position and runs the pointer countdown. Exceptions end the tick silently.
    */
   public final void update(int[] offset, int[] rectSize) {
      try {
         if (state < 14) {
            viewport = offset;
            this.advanceFrame();

            switch (typeId) {
               case 0:
                  this.overlayStep(70, 30, 30, 50);
                  break;
               case 1:
                  this.updatePlayer();
                  this.tickDialog();
                  this.updateFireFlicker();
                  break;
               case 4:
                  this.updateSpecial();
                  break;
               case 6:
                  this.updateHero();
                  this.tickDialog();
                  resources.playSound((byte)2);
                  break;
               case 7:
                  this.tickFlicker();
                  break;
               case 9:
               case 10:
               case 11:
               case 12:
                  this.updateMinion();
                  this.tickDialog();
                  break;
               case 13:
               case 14:
               case 15:
               case 16:
                  this.updateTurret();
                  this.updateSmoke();
                  this.tickDialog();
                  break;
               case 17:
                  this.updateBystander();
                  break;
               case 19:
                  this.updateGhost();
                  break;
               case 20:
                  this.updateBat();
                  break;
               case 21:
                  this.updateIdle();
                  break;
               case 22:
                  // Inside the attack zones the countdown gets back what overlayStep takes, so it
                  // holds still there.
                  if (active && (state < 4 || state > 6) && this.isInNearZone()) {
                     ++lifeTicks;
                  }

                  this.overlayStep(60, 70, 30, 60);
                  break;
               case 23:
                  if (active && (state < 4 || state > 6) && this.isInNearZone()) {
                     ++lifeTicks;
                  }

                  this.overlayStep(70, 70, 30, 60);
                  this.tickFlicker();
                  break;
               case 24:
                  this.overlayStep(70, 70, 30, 60);
                  break;
               case 25:
               case 26:
               case 27:
               case 28:
                  this.updateBystander();
                  break;
               case 31:
                  if (state < 11) {
                     // Follows type 30's anchor. Its distance from the viewport is scaled by this
                     // type's last-frame size over type 30's first-frame size.
                     positions[0][0] = viewport[0] + (anchorPositions[30][0] - viewport[0]) * frameSizes[typeId][0][(frameSizes[typeId][0]).length - 2] / frameSizes[30][0][2];
                     positions[0][1] = viewport[1] + (anchorPositions[30][1] - viewport[1]) * frameSizes[typeId][0][(frameSizes[typeId][0]).length - 1] / frameSizes[30][0][3];
                     positions[1][0] = positions[0][0];
                     positions[1][1] = positions[0][1];
                  }
                  break;
               case 41:
               case 42:
               case 43:
               case 44:
                  this.updateGuard();
                  break;
               case 46:
                  this.updateLeader();

                  if (flickerTimer != 500) {
                     this.tickFlicker();
                  }
                  break;
               case 47:
                  this.tickDialog();

                  if (state == 13) {
                     break;
                  }

                  // Type 47 falls through to updateRecruit after updateEscort, unless it is
                  // already in state 13.
                  this.updateEscort();
               case 48:
                  this.updateRecruit();
                  break;
               case 50:
                  this.updateBoss();
                  this.tickDialog();
                  break;
               default:
                  break;
            }

            this.updateFlash();
            int i = 0;

            for (i = 0; i < childCount; ++i) {
               children[i].update(viewport, rectSize);
            }

            this.updateCollision(rectSize);
            this.applyVelocity();
            this.updateStun();
         }

      }
      catch (Exception e) {
         ;
      }
   }

   /**
    * Counts 0 to 89 repeatedly. Starting from 500 it only grows, so the label stays hidden until
    * another path resets it below 90.
    */
   private void tickFlicker() {
      ++flickerTimer;

      if (flickerTimer == 90) {
         flickerTimer = 0;
      }

   }

   /**
    * A shorter tick with no type behaviour. It attaches, collides and counts down before advancing
    * the animation, then recurses with the same arguments.
    */
   public final void lateUpdate(int[] window, int[] rectSize) {
      viewport = window;
      this.updateFlash();
      this.applyVelocity();
      this.updateCollision(rectSize);
      this.updateStun();
      this.advanceFrame();

      for (int i = 0; i < childCount; ++i) {
         children[i].lateUpdate(window, rectSize);
      }

   }

   /**
    * Pins the locked axes to the parent plus attachOffsets, then derives the layer-1 position from
    * the base one.
    */
   private void applyVelocity() {
      if (collisionMode != 0) {
         if (axisLock[0]) {
            positions[0][0] = this.parent.positions[0][0] + attachOffsets[typeId][0][0];
         }

         if (axisLock[1]) {
            positions[0][1] = this.parent.positions[0][1] + attachOffsets[typeId][0][1];
         }
      }

      this.interpolate(positions[1], positions[0], viewport);
   }

   /**
    * Tests whether the viewport point lies in any hit box of the current frame, in layer-1
    * coordinates and mirrored as drawn, then tests every child.
    */
   public final boolean checkHit() {
      for (int i = 0; i < hitBoxes[typeId][frameIndex].length; ++i) {
         this.computeHitOffset(i);

         if (rectOverlap(positions[1][0] + hitBoxes[typeId][frameIndex][i][0] + hitOffsetX, positions[1][1] + hitBoxes[typeId][frameIndex][i][1], hitBoxes[typeId][frameIndex][i][2], hitBoxes[typeId][frameIndex][i][3], viewport[0], viewport[1], 1, 1)) {
            return true;
         }
      }

      for (int i = 0; i < childCount; ++i) {
         if (children[i].checkHit()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Touched when a child is touched or the base frame overlaps a rectSize rectangle centred on
    * the viewport. onScreen is also set when a child is on screen or the frame overlaps the screen
    * in world coordinates.
    */
   public final void updateCollision(int[] rectSize) {
      this.onScreen = false;
      this.touched = false;
      int touched2 = 0;

      for (int i = 0; i < childCount; ++i) {
         if (children[i].touched) {
            touched2 = 1;
            break;
         }
      }

      if (touched2 != 0 || rectOverlap(positions[0][0], positions[0][1], frameSizes[typeId][0][frameW], frameSizes[typeId][0][frameH], viewport[0] - rectSize[0] / 2, viewport[1] - rectSize[1] / 2, rectSize[0], rectSize[1])) {
         this.touched = true;
         this.onScreen = true;
      } else {
         boolean onScreen2 = false;

         for (int i = 0; i < childCount; ++i) {
            onScreen2 |= children[i].onScreen;
         }

         if (onScreen2 || this.overlapsBox(-cameraOffset[0], -cameraOffset[1], resources.getWidth(), resources.getHeight())) {
            this.onScreen = true;
         }

      }
   }

   /**
    * Checks horizontal overlap only. Example zone {39, 56}: a 10-wide frame at x 30 overlaps,
    * because 40 > 39 and 30 < 56.
    */
   private boolean isInNearZone() {
      if (attackZones != null) {
         int x = positions[0][0];
         int right = positions[0][0] + frameSizes[typeId][0][frameW];

         for (int i = 0; i < attackZones.length; ++i) {
            if (right > attackZones[i][0] && x < attackZones[i][1]) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Acts only while the unit is warned. flashTimer counts 0 to 8, then flips flashDir. Attackers
    * cycle the layer's phase through 2, 3, 4, giving yellow, yellow, red. Otherwise the colour is
    * green above column 1 and yellow at or below it.
    */
   private void updateFlash() {
      if (lifeTicks < Unit.stageThresholds[difficulty][0]) {
         if (flashTimer == 8) {
            flashDir *= -1;
            flashTimer = 0;
         } else {
            ++flashTimer;
         }

         if (inRange) {
            if (flashPhase[drawSide] > 4 || flashPhase[drawSide] == 0) {
               flashPhase[drawSide] = 2;
            }

            flashColor = flashColors[flashPhase[drawSide] / 2];
            ++flashPhase[drawSide];
            return;
         }

         if (lifeTicks > Unit.stageThresholds[difficulty][1]) {
            flashColor = flashColors[0];
            return;
         }

         flashColor = flashColors[1];
      }

   }

   /**
    * Runs the pointer countdown. Off screen the value is negated and the shared phase returns to
    * its waiting value, so counting pauses. In the first phase it counts 80 down to 40 and parks
    * at -40. In the second it counts 40 down to 0 and stops at -2000.
    */
   public final void updateStun() {
      if (stun > -1000) {
         if (stunState < 0) {
            if (stunState == -2) {
               if (onScreen) {
                  stun = Math.abs(stun);
                  stunState = -1;
               }
            }

            if (stun > -1) {
               if (!onScreen) {
                  stun = -Math.abs(stun);
                  stunState = -2;
                  return;
               }

               --stun;

               if (stun == 0) {
                  stun = -2000;
                  stunState = -2;
                  return;
               }
            }
         } else if (stun != -40) {
            if (stunState == 2) {
               if (onScreen) {
                  stun = Math.abs(stun);
                  stunState = 1;
               }
            }

            if (stun > -1) {
               if (!onScreen) {
                  stun = -Math.abs(stun);
                  stunState = 2;
                  return;
               }

               --stun;

               if (stun == 40) {
                  stun = -40;
                  stunState = 2;
               }
            }
         }
      }

   }

   /**
    * During the first phase, returns false while any unit in the list or below it is still
    * counting; the scan stops at the first null entry. When the top-level call (startIndex 0)
    * finds at least one unit and all are done, it sets the shared phase to -2, starting the second
    * phase. Exceptions count as not idle.
    */
   public static final boolean allIdle(Unit[] children, int startIndex) {
      try {
         int itemCount = 0;

         if (stunState > 0) {
            for (int i = 0; i < children.length && children[i] != null; ++i) {
               if (children[i].stun > -1000 && children[i].stun != -40) {
                  return false;
               }

               if (children[i].childCount > 0 && !Unit.allIdle(children[i].children, startIndex + 1)) {
                  return false;
               }

               ++itemCount;
            }

            if (itemCount != 0 && startIndex == 0) {
               stunState = -2;
            }
         }
      }
      catch (Exception e) {
         return false;
      }

      return true;
   }

   /**
    * Wander-and-attack behaviour shared by types 0, 22, 23 and 24. The four arguments are
    * percentages: idle to walk, walk to idle, run to wait, and staying in a group slot.
    */
   private void overlayStep(int toWalkChance, int toIdleChance, int toWaitChance, int stayChance) {
      switch (state) {
         case 0:
            if (!active) {
               this.rollState(toWalkChance, (byte)1);
            } else {
               this.setState((byte)3, false);
            }
            break;
         case 1:
            this.clampMove(0, screenWidth);

            if (!active) {
               this.rollState(toIdleChance, (byte)0);
            } else {
               this.setState((byte)3, false);
            }
            break;
         case 2:
            this.clampMove(0, screenWidth);

            if (!this.tickCooldown()) {
               this.rollState(toWaitChance, (byte)3);
            }
            break;
         case 3:
            if (!this.tickCooldown()) {
               this.setState((byte)2, false);
            }
            break;
         case 4:
            this.pushOut(this.parent, (byte)5, slotIndex, 0);
            break;
         case 5:
            // Leaves the slot when countdown remains and either a charge is already held or the
            // stay roll fails. The slot is freed only once the run state is actually entered.
            if (lifeTicks >= 1 && (chargeFlag || this.randomBelow(100) >= stayChance)) {
               chargeFlag = true;

               if (this.setState((byte)2, false)) {
                  chargeFlag = false;
                  this.parent.slotTaken[slotIndex] = false;
               }
            } else {
               // Otherwise forces an immediate attack: countdown 0, charge counted, variant 3 with
               // attack state 6. tickCooldown enters that state once the countdown passes column
               // 2.
               if (lifeTicks > 0) {
                  lifeTicks = 0;
                  bonusCount += direction;
                  chargeFlag = true;
                  randomAttack = 3;
                  attackAnim = 6;
               }

               this.tickCooldown();
            }
            break;
         case 6:
            this.setState((byte)5, false);
            break;
         case 7:
            if (chargeFlag) {
               chargeFlag = false;
               bonusCount -= direction;
            }

            this.pickAttack();
            this.setState((byte)3, true);
            break;
         case 8:
         case 9:
            this.setState((byte)2, false);
            break;
         case 10:
            // Steps only when the step keeps the frame inside the screen width.
            this.clampX(0, screenWidth);
            this.setState((byte)2, false);
            break;
         case 11:
         case 12:
            // Passing false lets the death animation play through once before the unit ends.
            this.setState((byte)14, false);
         default:
      }
   }

   /**
    * Type-1 behaviour. In state 2 it moves left, wraps to the right edge once fully past the left,
    * and jitters vertically. In state 11 it hops and bursts sparks, and once at frame 0 it starts
    * the fire and kills its children. State 13 waits for the sparks before ending everything.
    */
   private void updatePlayer() {
      switch (state) {
         case 2:
            this.moveHorizontal();

            if (positions[0][0] + frameSizes[typeId][1][frameW] < 0) {
               positions[0][0] = screenWidth;
            }

            this.reverseVertical();
            break;
         case 11:
            this.updateHop();

            if (dialogState == 0) {
               dialogState = 1;
            }

            if (frameIndex == 0 && !fireActive) {
               fireActive = true;
               this.broadcastState((byte)11);
            }

            this.setState((byte)13, false);
            break;
         case 13:
            if (dialogState == 0) {
               this.setState((byte)14, true);
               this.broadcastState((byte)14);
            }
      }

   }

   private void updateSpecial() {
      switch (state) {
         case 2:
            if (active) {
               this.tickCooldown();
            }
            break;
         case 8:
            this.setState((byte)2, false);
            break;
         default:
      }
   }

   /**
    * Type-6 behaviour. The first child's pointer is enabled once health is exactly 20. State 0
    * bobs in place until no turret under children 2 onward is warned or attacking. State 2 patrols
    * between 50 and screenWidth - 50 and stops when any turret is warned. On death it drifts down
    * and ends after the sparks.
    */
   private void updateHero() {
      if (children[0].stun == -1000 && health == 20) {
         children[0].stun = -80;
      }

      switch (state) {
         case 0:
            this.bob(7);
            boolean check = false;

            // Children 0 and 1 carry no turret, so the scan starts at 2 and checks each child's
            // first child.
            for (int i = 2; i < childCount; ++i) {
               if (children[i].children[0].lifeTicks < stageThresholds[difficulty][0] || children[i].children[0].inRange) {
                  check = true;
                  break;
               }
            }

            if (!check) {
               this.setState((byte)2, true);
            }
            break;
         default:
            break;
         case 2:
            this.bob(4);
            this.clampMove(50, screenWidth - 50);

            for (int i = 2; i < childCount; ++i) {
               if (children[i].children[0].lifeTicks < stageThresholds[difficulty][0]) {
                  this.setState((byte)0, true);
               }
            }
            break;
         case 11:
            if (dialogState == 0) {
               dialogState = 1;
            }

            this.drift();

            if (this.setState((byte)13, false)) {
               this.broadcastState((byte)13);
            }
            break;
         case 13:
            if (dialogState == 0) {
               this.setState((byte)14, true);
               this.broadcastState((byte)14);
            }
      }

   }

   /**
    * Types 9 to 12 mirror their turret: state 1 while it attacks, state 0 otherwise. On death they
    * wait until the turret leaves state 8 before ending the subtree.
    */
   private void updateMinion() {
      switch (state) {
         case 0:
            if (children[0].inRange) {
               this.setState((byte)1, true);
            }
            break;
         case 1:
            if (!children[0].inRange) {
               this.setState((byte)0, true);
            }
            break;
         case 11:
            if (dialogState == 0) {
               dialogState = 1;
            }

            if (children[0].state != 8) {
               this.broadcastState((byte)13);
               this.setState((byte)13, true);
            }
            break;
         default:
      }
   }

   /**
    * Turret behaviour. State 0 counts down when active. State 7 returns to 0 after the hit
    * animation and counts a pickup. State 8 moves the anchor by the current pair's offset each
    * tick and draws half a frame up and left of it, until the animation wraps.
    */
   private void updateTurret() {
      switch (state) {
         case 0:
            if (active) {
               this.tickCooldown();
            }
            break;
         case 7:
            if (this.setState((byte)0, false)) {
               ++pickupCount;
               this.setFrame(0);
            }
            break;
         case 8:
            positions[0][0] = anchorPositions[typeId][0];
            positions[0][1] = anchorPositions[typeId][1];
            this.applyAnchorOffset();

            if (this.setState((byte)0, false)) {
               this.setFrame(0);
               break;
            }

            anchorPositions[typeId][0] = positions[0][0];
            anchorPositions[typeId][1] = positions[0][1];
            positions[0][0] -= frameSizes[typeId][0][frameW] / 2;
            positions[0][1] -= frameSizes[typeId][0][frameH] / 2;
            break;
         case 11:
            this.setState((byte)13, false);
         default:
      }
   }

   /**
    * Type 20 drifts. It steps horizontally on even counts below movePattern[0], reverses at that
    * count and restarts at movePattern[1]. It rises by velocity[1] each tick and respawns once its
    * bottom is more than 40 pixels above 0.
    */
   private void updateBat() {
      switch (state) {
         case 1:
            if (stepCounter < movePattern[0] && stepCounter % movePattern[2] == 0) {
               positions[0][0] += velocity[0];
            } else if (stepCounter == movePattern[0]) {
               velocity[0] = -velocity[0];
            } else if (stepCounter == movePattern[1]) {
               stepCounter = 0;
            }

            ++stepCounter;
            positions[0][1] += velocity[1];

            if (positions[0][1] + frameSizes[typeId][0][frameH] < -40) {
               this.relocate();
            }
            break;
         case 11:
            this.setState((byte)14, false);
         default:
      }
   }

   /**
    * Moves back to the parent plus shapes[0][0], picks a random horizontal direction and an upward
    * speed of 1 or 2, and rearms the pointer.
    */
   private void relocate() {
      positions[0][0] = this.parent.positions[0][0] + shapes[0][0][0];
      positions[0][1] = this.parent.positions[0][1] + shapes[0][0][1];
      velocity[0] = 1;

      if (this.randomBelow(2) == 0) {
         velocity[0] *= -1;
      }

      velocity[1] = -(1 + this.randomBelow(2));
      this.resetStun();
   }

   /**
    * Type 19 cycles through states 0, 1, 3, 2. Each wait state counts stepCounter up to
    * movePattern[4]. Each move state sets a new target when its animation wraps: 50 to 99 after
    * state 1, 100 to 199 after state 2. State 5 is the entry state and goes to 2.
    */
   private void updateGhost() {
      switch (state) {
         case 0:
            if (movePattern[4] == stepCounter) {
               this.setState((byte)1, true);
            } else {
               ++stepCounter;
            }
            break;
         case 1:
            if (this.setState((byte)3, false)) {
               stepCounter = 0;
               movePattern[4] = movePattern[2] + this.randomBelow(movePattern[3]);
            }
            break;
         case 2:
            if (this.setState((byte)0, false)) {
               stepCounter = 0;
               movePattern[4] = movePattern[0] + this.randomBelow(movePattern[1]);
            }
            break;
         case 3:
            if (movePattern[4] == stepCounter) {
               this.setState((byte)2, true);
            } else {
               ++stepCounter;
            }
            break;
         default:
            break;
         case 5:
            this.setState((byte)2, false);
            break;
         case 11:
            this.setState((byte)14, false);
      }

   }

   /**
    * Re-enters state 0 each time its sequence wraps, rerunning setState's entry steps.
    */
   private void updateIdle() {
      switch (state) {
         case 0:
            this.setState((byte)0, false);
            break;
         case 11:
         case 12:
            this.setState((byte)14, false);
         default:
      }
   }

   /**
    * Type 46 moves between the slots of its group parent, with guards 41 to 44 as its children.
    * State 0 picks a new slot, crossing through slot 9 if needed, and states 1 and 5 walk there.
    * State 2 releases the guards to their own slots. State 4 waits for all guards to fall. States
    * 3 and 7 dip down and back, reviving the guards at the bottom.
    */
   private void updateLeader() {
      switch (state) {
         case 0:
            this.parent.slotTaken[slotIndex] = false;
            // Slots 9 and 18 stay reserved, so pickSlot never picks them; laneOffsets must
            // therefore have at least 19 entries.
            this.parent.slotTaken[9] = true;
            this.parent.slotTaken[18] = true;

            if (slotIndex < 9) {
               direction = 1;
            } else {
               direction = -1;
            }

            // Picks at random over all slots, so the result may land on either half.
            this.pickSlot(this.parent, 0, this.parent.laneOffsets.length);

            // crossing to the other half goes through the middle slot first
            if (direction == 1 && slotIndex > 9 || direction == -1 && slotIndex < 9) {
               this.setState((byte)5, true);
               this.faceTarget(this, this.parent, 9);
               flickerTimer = 500;
               break;
            }

            this.setState((byte)1, true);
            this.faceTarget(this, this.parent, slotIndex);
            flickerTimer = 500;
            break;
         case 1:
            if (randomAttack != 0) {
               this.pushOut(this.parent, (byte)4, slotIndex, 0);
               break;
            }

            if (randomAttack == 0) {
               // With no pending attack, the first pair of the walking animation is skipped.
               if (seqIndex == 0) {
                  seqIndex += 2;
               }

               this.setFrame(frameSequences[typeId][state][seqIndex]);
            }

            // Arrival releases the guards' axis locks, so they can leave the leader.
            if (this.pushOut(this.parent, (byte)2, slotIndex, 0)) {
               for (int i = 0; i < childCount; ++i) {
                  children[i].axisLock[0] = false;
                  children[i].axisLock[1] = false;
               }
            }
            break;
         case 2:
            if (this.setState((byte)0, false)) {
               stepCounter = 0;

               for (int i = 0; i < childCount; ++i) {
                  if (children[i].health > 0) {
                     children[i].setState((byte)2, true);
                  }
               }

               this.parent.slotTaken[slotIndex] = false;
               randomAttack = 1;
            }
            break;
         case 3:
            byte ret;

            if ((ret = this.moveStep(30)) == -1) {
               stepCounter = 0;
               this.setState((byte)0, true);
            } else if (ret == 1) {
               for (int i = 0; i < childCount; ++i) {
                  children[i].setState((byte)13, true);
                  children[i].health = 100;
                  children[i].pickAttack();
               }
            }
            break;
         case 4:
            // Any surviving guard sends the leader back to picking a slot.
            if (children[0].health > 0 || children[1].health > 0 || children[2].health > 0 || children[3].health > 0) {
               this.setState((byte)0, true);
               break;
            }

            if (flickerTimer == 500) {
               flickerTimer = 0;
            }

            if (randomAttack == 1 && seqIndex == 0) {
               seqIndex += 2;
               break;
            }

            randomAttack = 0;

            if (this.setState((byte)3, false)) {
               velocity[1] = 1;
            }
            break;
         case 5:
            if (randomAttack == 0) {
               if (seqIndex == 0) {
                  seqIndex += 2;
               }

               this.setFrame(frameSequences[typeId][state][seqIndex]);
            }

            // On arriving at middle slot 9, the leader shifts two lane spacings down or up
            // according to direction, then faces the slot it picked.
            if (this.pushOut(this.parent, (byte)1, 9, 0)) {
               if (direction == 1) {
                  positions[0][1] += LevelScreen.tileSize[1] * 2;
               } else {
                  positions[0][1] -= LevelScreen.tileSize[1] * 2;
               }

               this.faceTarget(this, this.parent, slotIndex);
            }
            break;
         case 7:
            byte toPick;

            if ((toPick = this.moveStep(30)) == -1) {
               stepCounter = 0;
               this.setState((byte)0, true);
            } else if (toPick == 1) {
               for (int i = 0; i < childCount; ++i) {
                  children[i].setState((byte)13, true);
                  children[i].health = 100;
                  children[i].pickAttack();
               }
            }
            break;
         case 11:
         case 12:
            this.setState((byte)14, false);
         default:
      }
   }

   /**
    * Guards walk to their slot in the leader's group (state 2) and count down there (state 3).
    * They return to 3 after attack 8, and rejoin the leader when revived (state 13).
    */
   private void updateGuard() {
      switch (state) {
         case 2:
            this.pushOut(this.parent.parent, (byte)3, slotIndex, 0);
            break;
         case 3:
            this.tickCooldown();
            break;
         case 8:
            this.setState((byte)3, false);
         default:
            break;
         case 13:
            this.setState((byte)0, true);
      }

   }

   /**
    * On death, the group bursts sparks, ends and frees its members. Members heading to a slot or
    * sitting in one go back to running.
    */
   private void updateEscort() {
      switch (state) {
         case 11:
         case 12:
            if (dialogState == 0) {
               dialogState = 1;
            }

            this.setState((byte)13, true);

            for (int i = 0; i < children.length; ++i) {
               children[i].parent = null;
               if (children[i].state > 3 && children[i].state < 7) {
                  children[i].setState((byte)2, true);
               }
            }
         default:
            break;
      }

   }

   /**
    * State 0 offers a slot to at most one member per tick. The first member that is active, not
    * warned, idle and not already slotted rolls a random slot, and takes it on a 20% chance if the
    * slot is free. State 11 frees every member and ends the group.
    */
   private void updateRecruit() {
      switch (state) {
         case 0:
            // only the first member ready to leave gets a chance to take a slot
            for (int i = 0; i < children.length; ++i) {
               if (children[i].state != 14) {
                  if (children[i].active && children[i].lifeTicks > Unit.stageThresholds[difficulty][0] && children[i].isIdle() && (children[i].state < 4 || children[i].state > 6)) {
                     children[i].slotIndex = this.randomBelow(laneOffsets.length);

                     if (!slotTaken[children[i].slotIndex] && children[i].rollState(20, (byte)4)) {
                        slotTaken[children[i].slotIndex] = true;
                        this.faceTarget(children[i], this, children[i].slotIndex);
                     }

                     break;
                  }
               }
            }

            return;
         default:
            break;
         case 11:
            for (int i = 0; i < children.length; ++i) {
               children[i].parent = null;
               children[i].setState((byte)2, true);
            }

            this.setState((byte)14, true);
      }

   }

   /**
    * Type 50 dives. In state 1 it steps the anchor by velocity until randomAttack reaches
    * attackRange, then restarts the dive at the same target and loses one health. At health 1 it
    * bursts sparks and finishes once they end. Starting from 3 health, that is two complete dives.
    */
   private void updateBoss() {
      switch (state) {
         case 1:
            if (health == 1) {
               dialogState = 1;
               this.setState((byte)13, true);
            } else if (randomAttack == attackRange) {
               dialogState = 1;
               this.snapTo(shapes[0][0][0], shapes[0][0][1]);
               --health;
            } else {
               ++randomAttack;
               anchorPositions[typeId][0] += velocity[0];
               anchorPositions[typeId][1] += velocity[1];
            }
            break;
         case 13:
            if (dialogState == 0) {
               this.setState((byte)14, true);
            }
         default:
      }
   }

   /**
    * Picks a random slot in [start, end) and probes forward, wrapping to start, until it finds a
    * free one; the range must contain a free slot. Example: start 0, end 8, random 6 with slots 6
    * and 7 taken yields slot 0. The slot is then reserved and stored.
    */
   private int pickSlot(Unit parent, int start, int end) {
      int slot = start + this.randomBelow(end - start);

      while (parent.slotTaken[slot]) {
         if (++slot == end) {
            slot = start;
         }
      }

      parent.slotTaken[slot] = true;
      slotIndex = slot;
      return slot;
   }

   /**
    * Vertical dip driven by stepCounter, with start = movePattern[0]. The unit moves while the
    * count is at most start or at least start + range, reverses at start (returning 1), and resets
    * at 2 × start + range (returning -1). With 10 and 30: 11 ticks down, 29 still, 11 ticks back
    * up.
    */
   private byte moveStep(int range) {
      int stopFrame = movePattern[0] + range;

      if (stepCounter < movePattern[0] + 1 || stepCounter > stopFrame - 1) {
         positions[0][1] += velocity[1];
      }

      byte ret;

      if (stepCounter == movePattern[0]) {
         ++stepCounter;
         velocity[1] *= -1;
         ret = 1;
      } else if (stepCounter == stopFrame + movePattern[0]) {
         stepCounter = 0;
         velocity[1] *= -1;
         ret = -1;
      } else {
         ++stepCounter;
         ret = 0;
      }

      return ret;
   }

   /**
    * Points the speed toward the slot: positive when the unit's centre is left of the target's
    * position + laneOffsets[slot], negative otherwise.
    */
   private void faceTarget(Unit me, Unit target, int slotIndex) {
      if (me.positions[0][0] + frameSizes[me.typeId][0][me.frameW] / 2 + Unit.cameraOffset[0] < target.positions[0][0] + target.laneOffsets[slotIndex] + Unit.cameraOffset[0]) {
         me.velocity[0] = Math.abs(me.velocity[0]);
      } else {
         me.velocity[0] = -Math.abs(me.velocity[0]);
      }

   }

   /**
    * Moves one step and reports arrival once the centre, measured before the step, reaches the
    * slot point. On arrival it applies the slot's speed factor, forces the new state and snaps the
    * centre onto the slot. A null target does nothing.
    */
   private boolean pushOut(Unit target, byte newstate, int slotIndex, int border) {
      if (target != null) {
         int midBody = positions[0][0] + frameSizes[typeId][0][frameW] / 2;
         int midTarget = target.positions[0][0] + target.laneOffsets[slotIndex] + border;
         positions[0][0] += velocity[0];

         if (velocity[0] > 0 && midBody > midTarget - 1 || velocity[0] < 0 && midBody < midTarget + 1) {
            if (target.laneMultipliers[slotIndex] != 0) {
               velocity[0] = Math.abs(velocity[0]) * target.laneMultipliers[slotIndex];
            }

            this.setState(newstate, true);
            positions[0][0] = midTarget - frameSizes[typeId][0][frameW] / 2;
            return true;
         }
      }

      return false;
   }

   /**
    * Runs the spark burst. Every point from the start index advances, and the start index moves on
    * whenever a counter reaches 16. Once all points finish, the counters return to their starting
    * values and dialogState clears. Vibration starts once for the whole burst.
    */
   private void tickDialog() {
      if (dialogState == 1) {
         if (sparkStart == null) {
            sparkStart = new int[sparkStates.length];
            System.arraycopy(sparkStates, 0, sparkStart, 0, sparkStates.length);
         }

         if (!sparkPlaying) {
            resources.vibrate(1000);
            sparkPlaying = true;
         }

         for (int i = sparkStates[sparkStates.length - 1]; i < pointOffsets.length; ++i) {
            ++sparkStates[i];

            if (sparkStates[i] == 16) {
               ++sparkStates[sparkStates.length - 1];
            }
         }

         if (sparkStates[sparkStates.length - 1] == pointOffsets.length) {
            for (int i = 0; i < sparkStates.length; ++i) {
               sparkStates[i] = sparkStart[i];
            }

            dialogState = 0;
            sparkPlaying = false;
         }
      }

   }

   /**
    * While armed, every fourth tick either emits a puff into the ring (while attacking) or retires
    * the oldest puff. New puffs are sized by 3 - frameIndex and centred on the unit. At zero puffs
    * it goes idle. Every tick it recomputes the layer-1 positions of the live puffs.
    */
   private void updateSmoke() {
      if (smokeCounter != -2) {
         int itemCount;

         if (smokeTimer == 3) {
            smokeTimer = 0;

            if (inRange) {
               ++smokeCounter;
               // At most ten puffs are live at once, and the slot index wraps with the counter.
               smokeCount = smokeCounter > smokePositions.length ? smokePositions.length : smokeCounter;
               int index = smokeCounter % smokePositions.length;
               smokeIndex = index + 1;
               smokeStart = 0;
               smokeTypes[index] = 3 - frameIndex;
               smokePositions[index][0][0] = positions[0][0] + (frameSizes[typeId][0][frameW] - smokeFrames[0][smokeTypes[index]][2]) / 2;
               smokePositions[index][0][1] = positions[0][1] + (frameSizes[typeId][0][frameH] - smokeFrames[0][smokeTypes[index]][3]) / 2;
            } else {
               smokeIndex = (smokeIndex + 1) % smokePositions.length;
               smokeStart = smokeIndex;
               --smokeCount;

               if (smokeCount == 0) {
                  smokeStart = 0;
                  smokeIndex = 0;
                  smokeCounter = -2;
                  return;
               }
            }
         } else {
            ++smokeTimer;
         }

         itemCount = 0;

         for (int i = smokeStart; itemCount < smokeCount; i = (i + 1) % smokePositions.length) {
            this.interpolate(smokePositions[i][1], smokePositions[i][0], viewport);
            ++itemCount;
         }
      }

   }

   /**
    * Cycles each fire counter from 0 to 8.
    */
   private void updateFireFlicker() {
      if (fireActive) {
         for (int i = fireFrames[fireFrames.length - 1]; i < fireOffsets.length; ++i) {
            ++fireFrames[i];

            if (fireFrames[i] == 9) {
               fireFrames[i] = 0;
            }
         }
      }

   }

   /**
    * Per-tick score banner. It slides the dialog lines in by halving the shift, then runs the rise
    * for bannerOffsets.length × bannerInterval ticks, then the end animation. After that it marks
    * the kill count negative, resets the slide and hides the banner. Example: bannerInterval 3
    * gives nine rise ticks.
    */
   public static final void updateBanner() {
      if (bannerState > -1) {
         if (bannerRemaining > 0) {
            bannerRemaining /= 2;
         }

         if (bannerIndex / bannerInterval < bannerOffsets.length) {
            ++bannerIndex;
            return;
         }

         if (bannerTicks > (scoreEndDigits.getFrameCount() - 1) * bannerStep) {
            setDialog(false, -Math.abs(dialogIndex));
            bannerRemaining = bannerWidth;
            Unit.showBanner("", -1);
            return;
         }

         ++bannerTicks;
      }

   }

   private void updateBystander() {
      switch (state) {
         case 11:
         case 12:
            this.setState((byte)14, false);
         default:
      }
   }

   /**
    * Moves by the vertical speed, then reverses it, so the unit alternates one step up and one
    * step down.
    */
   public final void reverseVertical() {
      positions[0][1] += velocity[1];
      velocity[1] *= -1;
   }

   /**
    * Moves, then bounces off [lower, upper]. The check uses the current frame's base width, and
    * the step that overshoots is kept.
    */
   private void clampMove(int lower, int upper) {
      positions[0][0] += velocity[0];

      if (velocity[0] > 0 && positions[0][0] + frameSizes[typeId][0][frameIndex * 4 + 2] > upper) {
         velocity[0] = -Math.abs(velocity[0]);
      } else if (velocity[0] < 0 && positions[0][0] < lower) {
         velocity[0] = Math.abs(velocity[0]);
      }

   }

   private void clampX(int lower, int upper) {
      positions[0][0] += velocity[0];

      if (velocity[0] > 0 && positions[0][0] + frameSizes[typeId][0][frameIndex * 4 + 2] > upper || velocity[0] < 0 && positions[0][0] < lower) {
         positions[0][0] -= velocity[0];
      }

   }

   /**
    * Example, frequency 7: the unit moves on counts 0 to 4 (7 - 7/3 = 5), rests on counts 5 to 7,
    * and reverses at 7.
    */
   public final void bob(int frequency) {
      int offset = 0;

      if (bobTimer > frequency - 1) {
         velocity[1] *= -1;
         bobTimer = 0;
      } else {
         if (bobTimer < frequency - frequency / 3) {
            offset = velocity[1];
         }

         ++bobTimer;
      }

      positions[0][1] += offset;
   }

   public final void moveHorizontal() {
      positions[0][0] += velocity[0];
   }

   /**
    * Moves velocity × movePattern[seqIndex + 1] each time stepCounter reaches
    * movePattern[seqIndex], so the current animation pair sets the hop rhythm.
    */
   private void updateHop() {
      if (stepCounter == movePattern[seqIndex]) {
         positions[0][0] += velocity[0] * movePattern[seqIndex + 1];
         stepCounter = 0;
      }

      ++stepCounter;
   }

   /**
    * Offset from the turret's shapes for the current pair.
    */
   private void applyAnchorOffset() {
      int off = seqIndex / 2;
      positions[0][0] += shapes[0][off][0];
      positions[0][1] += shapes[0][off][1];
   }

   /**
    * Death drift: keeps the horizontal speed and sinks 1 pixel per tick.
    */
   private void drift() {
      positions[0][0] += velocity[0];
      ++positions[0][1];
   }

   /**
    * Draws one layer: blended selects layer 1 and requires touched, otherwise layer 0 is drawn and
    * requires onScreen. The camera and layer become shared for the whole subtree, and each type
    * picks its own draw order. Exceptions abort the draw silently.
    */
   public final void paint(Graphics g, int[] cameraXY, boolean blended) {
      try {
         cameraOffset = cameraXY;
         Unit.drawSide = blended ? (byte)1 : (byte)0;

         if (state < 14 && (blended && touched || !blended && onScreen)) {
            switch (typeId) {
               case 0:
               case 22:
               case 23:
               case 24:
                  this.paintSprite(g);
                  break;
               case 1:
                  if (state < 13) {
                     this.paintFire(g);
                     this.paintChildren(g, blended);
                     this.paintBody(g);
                  }

                  this.paintSparks(g);
                  break;
               case 2:
               case 3:
               case 4:
               case 7:
               case 17:
               case 18:
               case 20:
               case 21:
               case 25:
               case 26:
               case 27:
               case 28:
               case 29:
               case 30:
               case 40:
                  this.paintBody(g);
                  break;
               case 5:
                  this.paintEffect(g);
                  break;
               case 6:
                  if (state < 13) {
                     this.paintBody(g);
                     this.paintChildren(g, blended);
                  }

                  this.paintSparks(g);
                  break;
               case 8:
               case 19:
                  this.paintEffect(g);
                  break;
               case 9:
               case 10:
               case 11:
               case 12:
                  if (state < 13) {
                     this.paintEffect(g);
                     this.paintChildren(g, blended);
                  }

                  this.paintSparks(g);
                  break;
               case 13:
               case 14:
               case 15:
               case 16:
                  this.paintSmoke(g);
                  this.paintEffect(g);
                  this.paintSparks(g);
                  break;
               case 31:
                  // Type 31 paints black from the bottom of its frame to the screen bottom before
                  // drawing. It does this on the base layer from state 7 on, and on layer 1 below
                  // state 11.
                  if (state > 6 && Unit.drawSide == 0) {
                     g.setColor(0);
                     int delta = positions[0][1] + frameSizes[typeId][0][frameH] + cameraOffset[1];
                     g.fillRect(0, delta, resources.getWidth(), resources.getHeight() - delta);
                     this.paintBody(g);
                     this.paintChildren(g, blended);
                  } else if (state < 11 && Unit.drawSide == 1) {
                     g.setColor(0);
                     int delta = positions[0][1] + frameSizes[typeId][0][frameH] + cameraOffset[1];
                     g.fillRect(0, delta, resources.getWidth(), resources.getHeight() - delta);
                     this.paintBody(g);
                     this.paintChildren(g, blended);
                  }
                  break;
               case 32:
               case 33:
               case 34:
               case 35:
               case 36:
                  this.paintShifted(g);
                  break;
               case 37:
                  this.paintShifted(g);
                  this.paintChildren(g, blended);
                  // Four red corner triangles, 20 pixels apart and anchored 18 right and 7 down
                  // from the shifted frame, drawn only in state 0.
                  int defX1 = positions[0][0] + 18 + shapes[state][seqIndex / 2][0] + cameraOffset[0];
                  int defY1 = positions[0][1] + 7 + shapes[state][seqIndex / 2][1] + cameraOffset[1];

                  if (state == 0) {
                     g.setColor(16711680);
                     fillTriangleShape(g, 4, 4, defX1, defY1, 6);
                     fillTriangleShape(g, 4, 4, defX1 + 20, defY1, 7);
                     fillTriangleShape(g, 4, 4, defX1, defY1 + 20, 5);
                     fillTriangleShape(g, 4, 4, defX1 + 20, defY1 + 20, 8);
                  }
                  break;
               case 39:
                  this.paintShiftedIfVisible(g);
                  break;
               case 41:
               case 42:
               case 43:
               case 44:
               case 45:
                  this.paintSprite(g);
                  break;
               case 46:
                  this.paintSprite(g);
                  this.paintChildren(g, blended);
                  break;
               case 47:
                  this.paintBody(g);
                  this.paintSparks(g);
                  break;
               case 50:
                  this.paintTriple(g);
                  this.paintSparks(g);
                  break;
               default:
            }
         }

      }
      catch (Exception e) {
         ;
      }

   }

   private void paintChildren(Graphics g, boolean blended) {
      for (int i = 0; i < children.length; ++i) {
         children[i].paint(g, cameraOffset, blended);
      }

   }

   /**
    * Skips drawing while the sequence shows frame -1.
    */
   private void paintEffect(Graphics g) {
      if (frameSequences[typeId][state][seqIndex] > -1) {
         this.paintBody(g);
      }

   }

   /**
    * Draws the current frame three times, at the anchor plus each shapes[1] offset.
    */
   private void paintTriple(Graphics g) {
      if (frameSequences[typeId][state][seqIndex] > -1) {
         for (int i = 0; i < 3; ++i) {
            sprites[drawSide].setPosition2(anchorPositions[typeId][0] + shapes[1][i][0] + cameraOffset[0], anchorPositions[typeId][1] + shapes[1][i][1] + cameraOffset[1]);
            sprites[drawSide].paint(g);
         }
      }

   }

   private void paintSprite(Graphics g) {
      // Mirrored while moving right.
      sprites[drawSide].setMirror(velocity[0] > 0);
      this.paintBody(g);
   }

   /**
    * Draws the current frame's clip from this layer's frame table, at this layer's position.
    */
   private void paintBody(Graphics g) {
      sprites[drawSide].setPosition2(positions[drawSide][0] + cameraOffset[0], positions[drawSide][1] + cameraOffset[1]);
      sprites[drawSide].paintClipped(g, frameSizes[typeId][drawSide][frameBase], frameSizes[typeId][drawSide][frameY], frameSizes[typeId][drawSide][frameW], frameSizes[typeId][drawSide][frameH]);
   }

   private void paintShiftedIfVisible(Graphics g) {
      if (frameSequences[typeId][state][seqIndex] > -1) {
         this.paintShifted(g);
      }

   }

   /**
    * Same as paintBody, with the state's per-pair offset added.
    */
   private void paintShifted(Graphics g) {
      sprites[drawSide].setPosition2(positions[drawSide][0] + cameraOffset[0] + shapes[state][seqIndex / 2][0], positions[drawSide][1] + cameraOffset[1] + shapes[state][seqIndex / 2][1]);
      sprites[drawSide].paintClipped(g, frameSizes[typeId][drawSide][frameBase], frameSizes[typeId][drawSide][frameY], frameSizes[typeId][drawSide][frameW], frameSizes[typeId][drawSide][frameH]);
   }

   /**
    * Fills a triangle inside a w by h box at (x, y). Types 1 to 4 point up, right, down and left;
    * type 1 grows by 2 and 1 pixels. Types 5 to 8 are right-angle corners at top right, bottom
    * right, bottom left and top left. Only types 1 to 8 are handled.
    */
   public static final void fillTriangleShape(Graphics g, int w, int h, int x, int y, int type) {
      int[][] triangle = null;

      switch (type) {
         case 1:
            w += 2;
            ++h;
            triangle = new int[][]{{w / 2, 0}, {0, h}, {w, h}};
            break;
         case 2:
            triangle = new int[][]{{0, 0}, {w, h / 2}, {0, h}};
            break;
         case 3:
            triangle = new int[][]{{0, 0}, {w, 0}, {w / 2, h}};
            break;
         case 4:
            triangle = new int[][]{{0, h / 2}, {w, 0}, {w, h}};
            break;
         case 5:
            triangle = new int[][]{{0, 0}, {w, 0}, {w, h}};
            break;
         case 6:
            triangle = new int[][]{{0, h}, {w, 0}, {w, h}};
            break;
         case 7:
            triangle = new int[][]{{0, 0}, {0, h}, {w, h}};
            break;
         case 8:
            triangle = new int[][]{{0, 0}, {w, 0}, {0, h}};
      }

      for (int i = 0; i < triangle.length; ++i) {
         triangle[i][0] += x;
         triangle[i][1] += y;
      }

      g.fillTriangle(triangle[0][0], triangle[0][1], triangle[1][0], triangle[1][1], triangle[2][0], triangle[2][1]);
   }

   /**
    * Draws the running spark points with frame counter / 4, taking only points from the start
    * index whose counter is not negative. On layer 1 each point is drawn five times in the
    * sparkOffsets plus pattern.
    */
   public final void paintSparks(Graphics g) {
      if (dialogState == 1) {
         if (drawSide == 1) {
            for (int k = sparkStates[sparkStates.length - 1]; k < pointOffsets.length; ++k) {
               if (sparkStates[k] > -1) {
                  Unit.fxSprite.setFrame(sparkStates[k] / 4);
                  int subx = positions[Unit.drawSide][0] + pointOffsets[k][0] + cameraOffset[0];
                  int suby = positions[Unit.drawSide][1] + pointOffsets[k][1] + cameraOffset[1];

                  for (int m = 0; m < sparkOffsets.length; m += 2) {
                     Unit.fxSprite.setPosition2(subx + sparkOffsets[m], suby + sparkOffsets[m + 1]);
                     Unit.fxSprite.paint(g);
                  }
               }
            }
            return;
         }

         for (int k = sparkStates[sparkStates.length - 1]; k < pointOffsets.length; ++k) {
            if (sparkStates[k] > -1) {
               Unit.fxSprite.setFrame(sparkStates[k] / 4);

               for (int m = 0; m < sparkOffsets.length; m += 2) {
                  Unit.fxSprite.setPosition2(positions[Unit.drawSide][0] + pointOffsets[k][0] + cameraOffset[0], positions[Unit.drawSide][1] + pointOffsets[k][1] + cameraOffset[1]);
                  Unit.fxSprite.paint(g);
               }
            }
         }
      }

   }

   /**
    * Layer 1 draws three copies per fire point, spread by fireSpread; the base layer draws one.
    */
   private void paintFire(Graphics g) {
      if (fireActive) {
         int subx;
         int suby;

         if (Unit.drawSide == 1) {
            for (int k = fireFrames[fireFrames.length - 1]; k < fireOffsets.length; ++k) {
               fireSprite.setFrame(fireFrames[k] / 3);

               for (int m = 0; m < fireSpread.length; ++m) {
                  subx = positions[1][0] + fireOffsets[k][0] + fireSpread[m][0] + cameraOffset[0];
                  suby = positions[1][1] + fireOffsets[k][1] + fireSpread[m][1] + cameraOffset[1];
                  fireSprite.setPosition2(subx, suby);
                  fireSprite.paint(g);
               }
            }
         } else {
            for (int k = fireFrames[fireFrames.length - 1]; k < fireOffsets.length; ++k) {
               fireSprite.setFrame(fireFrames[k] / 3);
               subx = positions[0][0] + fireOffsets[k][0] + cameraOffset[0];
               suby = positions[0][1] + fireOffsets[k][1] + cameraOffset[1];
               fireSprite.setPosition2(subx, suby);
               fireSprite.paint(g);
            }
         }
      }

   }

   /**
    * Draws the live puffs from smokeStart around the ring, using each slot's size clip for the
    * current layer.
    */
   private void paintSmoke(Graphics g) {
      if (smokeCounter != -2) {
         int index = 0;
         int itemCount = 0;

         for (index = smokeStart; itemCount < smokeCount; index = (index + 1) % smokePositions.length) {
            smokeSprite.setPosition2(smokePositions[index][Unit.drawSide][0] + cameraOffset[0], smokePositions[index][Unit.drawSide][1] + cameraOffset[1]);
            smokeSprite.paintClipped(g, smokeFrames[Unit.drawSide][smokeTypes[index]][0], smokeFrames[Unit.drawSide][smokeTypes[index]][1], smokeFrames[Unit.drawSide][smokeTypes[index]][2], smokeFrames[Unit.drawSide][smokeTypes[index]][3]);
            ++itemCount;
         }
      }

   }

   /**
    * Draws the score text centred on pixel and 40 above it, prefixed by digit frame 11, with each
    * character drawn as frame char - '0'. One-character texts are skipped. During the rise, y
    * shifts by bannerOffsets; afterwards the end sheet animates above. Dialog lines are drawn at
    * fixed screen y 41 and 60, sliding in from the left. Example "250": frame 11 at pixel x - 2 ×
    * frameWidth, digits one, two and three widths right of it.
    */
   public static final void drawScoreText(Graphics g, String text, int[] pixel) {
      if (text.length() > 1) {
         int opt = 0;
         int ind = 0;
         int textLen = text.length();
         int offX = pixel[0] - scoreDigits.frameWidth * (textLen + 1) / 2 + cameraOffset[0];
         int offY = pixel[1] - 40 + cameraOffset[1];

         if (bannerIndex / bannerInterval < bannerOffsets.length) {
            offY += bannerOffsets[bannerIndex / bannerInterval];
         } else {
            scoreEndDigits.setFrame(bannerTicks / bannerStep);
            scoreEndDigits.setPosition2(pixel[0] - scoreEndDigits.frameWidth / 2 + cameraOffset[0], offY);
            scoreEndDigits.paint(g);
         }

         // These local copies shadow the statics for the rest of this draw.
         int bannerWidth = Unit.bannerWidth;
         int bannerRemaining = Unit.bannerRemaining;
         int offX2 = 0;
         int lineH = font.getLineHeight();
         int offY2 = 0;

         for (opt = 0; opt < dialogLines.length; ++opt) {
            if (!dialogLines[opt].equals("")) {
               g.setColor(GameCanvas.palette[0]);
               offX2 = 0;
               offY2 = 41 + 19 * opt;
               g.fillRect(offX2 - bannerRemaining, offY2 - lineH - 1, bannerWidth, lineH + 2);
               int[] pixels = new int[]{bannerWidth - bannerRemaining, offY2};
               Unit.drawLabelBubble(g, pixels, 57, lineH, 1, g.getColor(), dialogLines[opt]);
            }
         }

         scoreDigits.setFrame(11);
         scoreDigits.setPosition2(offX, offY);
         scoreDigits.paint(g);

         for (opt = 0; opt < textLen; ++opt) {
            offX += scoreDigits.frameWidth;
            ind = text.charAt(opt) - 48;
            scoreDigits.setFrame(ind);
            scoreDigits.setPosition2(offX, offY);
            scoreDigits.paint(g);
         }
      }

   }

   /**
    * Draws per layer. Warned units get four flashing corner triangles: 4 pixels on the base layer,
    * 8 on layer 1. On the base layer, a flickering label with a 10-pixel health bar is drawn while
    * flickerTimer is below 90. During the pointer countdown a downward triangle shows, plus the
    * title bubble while stun exceeds 40. Then recurses into the children.
    */
   public final void paintWithHealth(Graphics g, int type) {
      if (lifeTicks < Unit.stageThresholds[difficulty][0]) {
         int offset = 4;
         int height = 4;

         if (type == 1) {
            offset = 8;
            height = 8;
         }

         int[][] shifted = new int[][]{
            {
               positions[type][0] - offset + flashDir + cameraOffset[0],
               positions[type][1] - height + flashDir + cameraOffset[1]
            },
            {
               positions[type][0] + frameSizes[typeId][type][frameW] - flashDir + cameraOffset[0],
               positions[type][1] - height + flashDir + cameraOffset[1]
            },
            {
               positions[type][0] + frameSizes[typeId][type][frameW] - flashDir + cameraOffset[0],
               positions[type][1] + frameSizes[typeId][type][frameH] - flashDir + cameraOffset[1]
            },
            {
               positions[type][0] - offset + flashDir + cameraOffset[0],
               positions[type][1] + frameSizes[typeId][type][frameH] - flashDir + cameraOffset[1]
            }
         };

         g.setColor(flashColor);
         Unit.fillTriangleShape(g, offset, height, shifted[0][0], shifted[0][1], 6);
         Unit.fillTriangleShape(g, offset, height, shifted[1][0], shifted[1][1], 7);
         Unit.fillTriangleShape(g, offset, height, shifted[2][0], shifted[2][1], 8);
         Unit.fillTriangleShape(g, offset, height, shifted[3][0], shifted[3][1], 5);
      }

      if (type == 0 && flickerTimer < 90) {
         int offX = positions[0][0] + labelOffsets[typeId][0] - bossSprite.frameWidth / 2 + cameraOffset[0];
         int offY = positions[0][1] + labelOffsets[typeId][1] - bossSprite.frameHeight - 15 + cameraOffset[1];
         bossSprite.setFrame(0);
         bossSprite.setPosition2(offX, offY);
         bossSprite.paint(g);
         // Frame 0 goes on top, and beneath it frames 1 to count - 1 cycle every 3 ticks.
         bossSprite.setFrame(flickerTimer / 3 % (bossSprite.getFrameCount() - 1) + 1);
         bossSprite.setPosition2(offX, offY + bossSprite.frameHeight);
         bossSprite.paint(g);
         // health bar
         offX = positions[0][0] + labelOffsets[typeId][0] - 5 + cameraOffset[0];
         offY = positions[0][1] + labelOffsets[typeId][1] - 2 - 5 + cameraOffset[1];
         g.setColor(16711680);
         g.fillRect(offX, offY, 10, 2);
         g.setColor(65280);
         // The green part is 10 × health / 100 pixels wide, so health 45 gives 4 pixels.
         g.fillRect(offX, offY, 10 * health / 100, 2);
      }

      if (stun > -1000) {
         int[] offsets = new int[]{positions[type][0], positions[type][1]};
         offsets[0] += cameraOffset[0] + labelOffsets[typeId][0 + type * 2];
         offsets[1] += cameraOffset[1] + labelOffsets[typeId][1 + type * 2];

         // The triangle is hidden at magnitude 80, which covers the armed value -80 before
         // counting starts.
         if (Math.abs(stun) != 80) {
            g.setColor(GameCanvas.palette[0]);
            int c = 6 + type * 2;
            Unit.fillTriangleShape(g, c, c, offsets[0] - c / 2, offsets[1] - c, 3);
         }

         if (stun > 40) {
            Unit.drawSpeechBubble(g, offsets, g.getColor(), Unit.titleText);
         }
      }

      for (int i = 0; i < childCount; ++i) {
         children[i].paintWithHealth(g, type);
      }

   }

   /**
    * Draws a line from origin to 10 right and 30 up, then a label bubble whose text sits 30 above
    * origin. The origin array is modified in place.
    */
   public static final void drawSpeechBubble(Graphics g, int[] origin, int color, String text) {
      int[][] pointer = new int[][]{{0, 0}, {10, -30}};
      g.setColor(color);
      g.drawLine(origin[0] + pointer[0][0], origin[1] + pointer[0][1], origin[0] + pointer[1][0], origin[1] + pointer[1][1]);
      origin[0] += pointer[0][0];
      origin[1] += pointer[1][1];
      Unit.drawLabelBubble(g, origin, font.getTextWidth(text), font.getLineHeight(), 1, color, text);
   }

   /**
    * Fills a box width + 2 × pad wide and one font line + 2 × pad high as two triangles, with
    * wedge ends on both sides. The text is then centred horizontally within width.
    */
   public static final void drawLabelBubble(Graphics g, int[] origin, int width, int lineHeight, int pad, int color, String text) {
      int extent = Unit.font.getLineHeight() + pad * 2;
      g.setColor(color);
      fillTriangleShape(g, extent / 2, extent, origin[0] - pad + width + pad * 2, origin[1] - font.getLineHeight() - pad, 8);
      fillTriangleShape(g, extent / 2, extent, origin[0] - pad - extent + extent / 2 + 1, origin[1] - font.getLineHeight() - pad, 6);
      fillTriangleShape(g, width + pad * 2, extent, origin[0] - pad, origin[1] - font.getLineHeight() - pad, 6);
      fillTriangleShape(g, width + pad * 2, extent, origin[0] - pad, origin[1] - font.getLineHeight() - pad, 8);
      font.drawText(g, text, origin[0] + (width - font.getTextWidth(text)) / 2, origin[1] - extent / 2 - 4);
   }

   /**
    * Draws an arrow at each flagged screen edge, centred along that edge and pushed by the shared
    * bounce offset unless the bounce is stopped.
    */
   public static final void paintHudMarks(Graphics g, int x, int y, int width, int height) {
      if (hudColors[0] + hudColors[1] + hudColors[2] + hudColors[3] != 0) {
         if (hudColors[0] == 1) {
            setHudColor(g, 0);
            fillTriangleShape(g, 8, 16, x - hudColors[8] * hudColors[4], y + (height - y - 16) / 2, 4);
         }

         if (hudColors[1] == 1) {
            setHudColor(g, 1);
            fillTriangleShape(g, 8, 16, width - 8 + hudColors[8] * hudColors[5], y + (height - y - 16) / 2, 2);
         }

         if (hudColors[2] == 1) {
            setHudColor(g, 2);
            fillTriangleShape(g, 16, 8, (width - 8) / 2, y - hudColors[8] * hudColors[6], 1);
         }

         if (hudColors[3] == 1) {
            setHudColor(g, 3);
            fillTriangleShape(g, 16, 8, (width - 8) / 2, height - 16 + hudColors[8] * hudColors[7], 3);
         }

      }
   }

   /**
    * Edges with the bounce stopped, where an attacker is, take the stored colour; all other edges
    * draw red.
    */
   private static void setHudColor(Graphics g, int index) {
      if (hudColors[index + 4] == 0) {
         g.setColor(hudColors[index + 9]);
      } else {
         g.setColor(16711680);
      }

   }

   // hit boxes are mirrored when the unit faces right
   private void computeHitOffset(int i) {
      // Example: layer-1 width 40 with box x 5 and w 10 gives offset 40 - 10 - 10 = 20. The box
      // then spans 25 to 35, the mirror of 5 to 15.
      if (velocity[0] > 0) {
         hitOffsetX = frameSizes[typeId][1][frameW] - 2 * hitBoxes[typeId][frameIndex][i][0] - hitBoxes[typeId][frameIndex][i][2];
      } else {
         hitOffsetX = 0;
      }

   }

   /**
    * Damage dealt this tick by attacking units in this subtree. An attacker counts once, at its
    * variant's keyframe, when its frame overlaps the screen widened by the difficulty's margin of
    * 0, 25 or 50 pixels per side. Exceptions give 0.
    */
   public final int countHits() {
      try {
         int ret = 0;

         for (int i = 0; i < childCount; ++i) {
            ret += children[i].countHits();
         }

         if (inRange && this.overlapsBox(-cameraOffset[0] - Unit.bounceOffsets[difficulty], -cameraOffset[1] - Unit.bounceOffsets[difficulty], resources.getWidth() + 2 * Unit.bounceOffsets[difficulty], resources.getHeight() + 2 * Unit.bounceOffsets[difficulty]) && seqIndex == keyframes[randomAttack][0] && seqTicks == keyframes[randomAttack][1]) {
            ret += damageSchedule[typeId][randomAttack];
         }

         return ret;
      }
      catch (Exception e) {
         return 0;
      }
   }

   /**
    * Routes the point (x, y). Dying units, hidden frames and disabled pointers never respond, and
    * neither do calls whose root's parent is type 47 or above. flagCollision sets whether own
    * boxes or children are tried first. With check set, both are always tried and the second
    * result is returned.
    */
   public final Unit findTarget(int x, int y, boolean check, int spawnoffset, Unit root) {
      try {
         if (state > 10 || frameSequences[typeId][state][seqIndex] == -1 || stun == -1000) {
            return null;
         }

         if (root.parent != null && root.parent.typeId > 46) {
            return null;
         }

         Unit ret;

         if (flagCollision) {
            if ((ret = findHitAt(x, y, check)) == null || check) {
               ret = findChildTarget(x, y, check, spawnoffset, root);
            }
         } else if ((ret = findChildTarget(x, y, check, spawnoffset, root)) == null || check) {
            ret = findHitAt(x, y, check);
         }

         return ret;
      }
      catch (Exception e) {
         return null;
      }
   }

   /**
    * Example, difficulty 0 and level 0: radius 25, so a 20 by 20 frame wakes for points within 35
    * of its centre on each axis.
    */
   public final void tryWake(int x, int y) {
      if (!active) {
         int w = frameSizes[typeId][1][frameW] / 2;
         int h = frameSizes[typeId][1][frameH] / 2;

         if (Math.abs(x - (positions[1][0] + w)) < Unit.hitRadii[difficulty][levelIndex] + w && Math.abs(y - (positions[1][1] + h)) < Unit.hitRadii[difficulty][levelIndex] + h) {
            this.setActive(true);
         }
      }

   }

   /**
    * Keeps the first child result. When a child has died from the point, the parent takes damage
    * according to the child's collisionMode: 1 gives 100, 2 gives the last damageValues entry of
    * the child's type. Without check, the first such death ends the scan.
    */
   private Unit findChildTarget(int x, int y, boolean check, int spawnOffset, Unit source) {
      Unit ret = null;
      Unit item = null;

      for (int i = 0; i < children.length; ++i) {
         item = children[i].findTarget(x, y, check, spawnOffset, source);

         if (ret == null) {
            ret = item;
         }

         if (item != null && i < children.length && children[i].state > 10) {
            switch (children[i].collisionMode) {
               case 1:
                  this.takeDamage(100, false);
                  break;
               case 2:
                  this.takeDamage(Unit.damageValues[children[i].typeId][(Unit.damageValues[children[i].typeId]).length - 1], false);
            }

            if (!check) {
               break;
            }
         }
      }

      return ret;
   }

   /**
    * Tests only units near the focus, or groups of type 48 and 49. Boxes are checked last to first
    * with strict inequalities. A hit shows the box's points when they are non-zero, applies its
    * damage and returns this unit.
    */
   private Unit findHitAt(int x, int y, boolean check) {
      if (touched || typeId > 47) {
         for (int i = hitBoxes[typeId][frameIndex].length - 1; i > -1; --i) {
            this.computeHitOffset(i);

            if (hitBoxes[typeId][frameIndex][i].length != 0 && x > positions[1][0] + hitBoxes[typeId][frameIndex][i][0] + hitOffsetX && x < positions[1][0] + hitBoxes[typeId][frameIndex][i][0] + hitBoxes[typeId][frameIndex][i][2] + hitOffsetX && y > positions[1][1] + hitBoxes[typeId][frameIndex][i][1] && y < positions[1][1] + hitBoxes[typeId][frameIndex][i][1] + hitBoxes[typeId][frameIndex][i][3]) {
               if (Unit.pointValues[typeId][i] != 0) {
                  Unit.showBanner(String.valueOf(Unit.pointValues[typeId][i]), i);
               }

               this.takeDamage(damageValues[typeId][i], true);
               return this;
            }
         }
      }

      return null;
   }

   /**
    * Only turns units on, and spreads to the parent and to the first childCount children. Units
    * that are already active return at once, which is what stops the spreading.
    */
   public final void setActive(boolean active) {
      if (this.active) {
         return;
      }

      this.active = active;

      if (this.parent != null && this.parent.active != this.active) {
         this.parent.setActive(active);
      }

      for (int i = 0; i < childCount; ++i) {
         if (children[i].active != this.active) {
            children[i].setActive(active);
         }
      }

   }

   /**
    * Hands the arrays to the screen for release and recurses into the counted children. context
    * must still be set, so call this before resetAll.
    */
   public final void release() {
      axisLock = null;
      flashPhase = null;
      parent = null;
      releaseObject(positions);
      releaseObject(laneOffsets);
      releaseObject(laneMultipliers);
      releaseObject(velocity);
      releaseObject(slotTaken);
      releaseObject(movePattern);
      releaseObject(sprites);
      releaseObject(sparkStates);
      releaseObject(attackZones);
      releaseObject(smokePositions);
      releaseObject(smokeTypes);
      releaseObject(keyframes);
      releaseObject(pointOffsets);
      releaseObject(fireFrames);
      releaseObject(shapes);
      releaseObject(fireOffsets);
      releaseObject(fireSpread);

      for (int i = 0; i < childCount; ++i) {
         children[i].release();
         children[i] = null;
      }

      releaseObject(children);
   }

   /**
    * Restores all shared state, releases the per-type tables and effect sprites, and clears the
    * cache. context is nulled last, because releaseObject needs it.
    */
   public static final void resetAll() {
      drawSide = 0;
      bossOffset = -500;
      dialogIndex = 0;
      dialogLines[0] = "";
      dialogLines[1] = "";
      bonusCount = 0;
      resources = null;
      font = null;
      screenWidth = 0;
      resetColors();
      titleText = null;
      bannerState = -1;
      releaseObject(anchorPositions);
      releaseObject(cameraOffset);
      releaseObject(frameSizes);
      releaseObject(frameSequences);
      releaseObject(hitBoxes);
      releaseObject(pointValues);
      releaseObject(attachOffsets);
      releaseObject(damageValues);
      releaseObject(respawnRange);
      releaseObject(damageSchedule);
      releaseObject(smokeFrames);
      releaseObject(bannerOffsets);
      releaseObject(labelOffsets);
      releaseObject(dialogTexts);
      bannerText = "";
      bannerTicks = 0;
      bannerIndex = 0;
      stunState = 2;

      if (fireSprite != null) {
         fireSprite.release();
         fireSprite = null;
      }

      if (scoreDigits != null) {
         scoreDigits.release();
         scoreDigits = null;
         scoreEndDigits.release();
         scoreEndDigits = null;
      }

      if (fxSprite != null) {
         fxSprite.release();
         fxSprite = null;
      }

      if (smokeSprite != null) {
         smokeSprite.release();
         smokeSprite = null;
      }

      if (bossSprite != null) {
         bossSprite.release();
         bossSprite = null;
      }

      while (spriteCache.keys().hasMoreElements()) {
         Sprite sprite = null;
         sprite = (Sprite)spriteCache.remove(spriteCache.keys().nextElement());
         sprite.release();
      }

      spriteCache.clear();
      context = null;
   }

   /**
    * Null arrays are skipped.
    */
   private static void releaseObject(Object obj) {
      if (obj != null) {
         context.releaseArrays(obj);
      }

   }

   public final int getFrameWidth() {
      return frameSizes[typeId][0][frameW];
   }

   public final int getFrameHeight() {
      return frameSizes[typeId][0][frameH];
   }

   public final int[] getPosition() {
      return positions[0];
   }

   /**
    * Also recomputes extent, which depends on y.
    */
   public final void setPosition(int x, int y) {
      positions[0][0] = x;
      positions[0][1] = y;
      this.recomputeExtent();
   }

   /**
    * Faces left when flip is set and right otherwise, keeping the speed.
    */
   public final void setFacing(boolean flip) {
      velocity[0] = Math.abs(velocity[0]);

      if (flip) {
         velocity[0] *= -1;
      }

   }

   /**
    * Sets the attack flag when ticks is below the attack threshold; stageThresholds.length - 1 is
    * 2, the attack column. Example, difficulty 0: -101 sets it and -100 clears it.
    */
   public final void setLifeTicks(int ticks) {
      lifeTicks = ticks;

      if (ticks < Unit.stageThresholds[difficulty][Unit.stageThresholds.length - 1]) {
         inRange = true;
      } else {
         inRange = false;
      }

   }

   /**
    * Takes the largest frame-0 height across layers, adds y, then takes the largest child extent.
    * Children must already have their extents computed.
    */
   private void recomputeExtent() {
      extent = 0;

      int i;
      for (i = 0; i < frameSizes[typeId].length; ++i) {
         extent = Math.max(extent, frameSizes[typeId][i][3]);
      }

      extent += positions[0][1];

      for (i = 0; i < children.length; ++i) {
         extent = Math.max(extent, children[i].extent);
      }

   }
}
