/*
 * Runs a block-breaking playfield in which every game object (balls, paddles, blocks, enemies,
 * shots, falling items, effects) is a pooled Sprite, while static fields hold the world they
 * share. init builds one fixed pool per group, loadAssets reads tables, tile layers and images,
 * and startLevel resets the shared state before play. Each tick, tickWorld turns held input into
 * paddle scroll, runs the intro and banner timers, updates the groups in updateOrder and checks
 * for a cleared or lost level; paintAll then draws them. Per sprite, updateAnimation steps its
 * frame sequence and hands off to a state machine chosen by kind.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Within this class, new Sprite objects come only from init and emptyEntity; slots are reused
 * through setKind or configure, whose reset call clears per-use state, so a recycled sprite keeps
 * its old fields until then. In the shown calls the group a sprite is acquired from equals its
 * kind; kind 7 is used only by emptyEntity.
 */
public final class Sprite implements ValueTables {
    /**
     * Index into every ...ByLevel table, which have seven entries; set by loadLevel and setLevel.
     */
    public static int levelIndex;
    /**
     * Current ball type, an index into stepSpeeds, typeFrames, typeBonus and flagByType;
     * updatePlay copies it into each ball whose type differs, so changing it retypes every ball on
     * its next update.
     */
    public static int ballType;
    /**
     * World X of the paddle row's centre; paddles sit at scrollX plus laneOffsets, and tickWorld
     * moves it by scrollDelta each tick.
     */
    public static int scrollX;
    /**
     * Signed ramp of held input, kept within -5..5; its magnitude picks the per-tick step from
     * scrollSteps.
     */
    public static int scrollDir;
    public static int scrollDelta;
    /**
     * Optional cap on scrollDelta in the direction of its sign; zero means no cap, and tickWorld
     * zeroes it again at the end of each full tick.
     */
    public static int scrollLimit;
    /**
     * Extra balls still to be split off the ball that next runs updatePlay state 1; the splitting
     * ball counts as one of them.
     */
    public static int shotsLeft;
    /**
     * Current waypoint of the goal enemy: an index into targetXs and targetYs, and the row of
     * routeTable[mode] that lists its possible next waypoints.
     */
    public static int routeIndex;
    /**
     * startX through stepIndex describe the goal's current straight walk: it sits at start plus
     * delta times stepIndex over stepCount.
     */
    public static int startX;
    public static int startY;
    public static int deltaX;
    public static int deltaY;
    public static int stepCount;
    public static int stepIndex;
    /**
     * Ticks the idle goal waits before asking the host to restore blocks; see updateSpecial state
     * 0.
     */
    public static int idleTimer;
    /**
     * Remaining explosions of the dying goal in state 12, one spawned per tick.
     */
    public static int countdown;
    /**
     * Shot bursts left before the goal moves on to its next waypoint.
     */
    public static int laps;
    /**
     * One-tick input latch: 0 moves the paddles toward smaller X, 1 toward larger X, -1 (the reset
     * value) neither.
     */
    public static int inputDir;
    /**
     * Smallest posY of any ball in the tick, restarted at 2400 just before group 0 updates;
     * updateSpecial compares it with maxY.
     */
    public static int minY;
    /**
     * Counts down each tick; set to 1 when a ball hits the bottom bar, which swaps the bar to
     * flashImage and indexes flashOffsetY.
     */
    public static int flashTimer;
    /**
     * bannerTimer holds the banner still at first, bannerY is its world Y while it rises by
     * bannerSpeed, bannerIndex cycles through bannerDamage and bannerFrame animates its tiles.
     */
    public static int bannerTimer;
    public static int bannerY;
    public static int bannerSpeed;
    public static int bannerIndex;
    public static int bannerFrame;
    /**
     * Set from startLevel's level argument; indexes the three-entry tables routeTable,
     * stepDivisor, cooldownByMode, lapsByMode, lifeByMode and levelBonus.
     */
    public static int mode;
    /**
     * Lowest bottom edge of any block placed by setOffset; the idle goal keeps waiting while any
     * ball is higher than it (minY < maxY).
     */
    public static int maxY;
    /**
     * Number of configured type-2 blocks still in group 2: configure adds one and updateAll
     * subtracts one when it removes such a block; countActive subtracts it so those blocks are
     * left out of the level-end count.
     */
    public static int shotCount;
    /**
     * Ticks until a hint item drops in single player; scoring hits and launches set it to 400, and
     * zero leaves it idle.
     */
    public static int hintTimer;
    /**
     * Set to 12 by setLevel and counted down by tickWorld; while above 5 scrolling is blocked, and
     * while above 0 only the paddles update.
     */
    public static int introTimer;
    /**
     * Ticks the paddles stay frozen in state 5 after a level-0 goal hit.
     */
    public static int pauseTimer;
    /**
     * Shared rotation of waiting balls, advanced only by the ball in slot 0.
     */
    public static int orbitAngle;
    public static TileLayer shadowSet;
    /**
     * Scratch result of the latest scanTargets or checkTargets call; clearCollision nulls it, so
     * it is only meaningful right after the calling sprite's own scan.
     */
    public static Sprite targetEntity;
    /**
     * The goal enemy, set when a kind-3 sprite of type 2 is configured and cleared only by
     * startLevel.
     */
    public static Sprite goalEntity;
    /**
     * The paddle balls aim at on launch; syncLanes takes the last paddle it creates when none is
     * set.
     */
    public static Sprite spawnPoint;
    public static Image normalImage;
    public static Image flashImage;
    public static BoardCanvas host;
    /**
     * One-tick request to launch waiting balls, cleared at the end of a full tick.
     */
    public static boolean stopRequested;
    /**
     * While true the bottom bar widens each tick, otherwise it narrows; a ball hitting the bar
     * turns it off.
     */
    public static boolean fastMode;
    public static boolean bannerActive;
    public static boolean multiplayer;
    public static boolean gameOver;
    public static boolean playerReady;
    /**
     * Either latch makes blocks run finish in updateState; pendingB is raised by the goal after a
     * hit, and both clear at the end of a full tick.
     */
    public static boolean pendingA;
    public static boolean pendingB;
    /**
     * Makes balls, items and shots leave play through their exit sequences; set for example on a
     * lost life, a goal death or requestPause.
     */
    public static boolean pauseRequested;
    /**
     * Set once level 0 is cleared; blocks, balls, items and shots then wind down as they do for a
     * pause.
     */
    public static boolean finishing;
    /**
     * One-tick latch that makes each paddle call hold on its body during its update.
     */
    public static boolean refreshRequested;
    public static Image[] kindImages;
    /**
     * Trig tables read by loadAssets and used through sinScaled and cosScaled.
     */
    public static short[] cosTable;
    public static short[] sinTable;
    /**
     * Number of TileLayers loadAssets reads for each group; configure and setTypeConfig index
     * tileSets within these counts.
     */
    public static final int[] groupSizes = new int[]{1, 4, 5, 3, 1, 1, 3};
    /**
     * widthByType, hotXByType and heightByType size a paddle by its typeLane value, 0..3.
     */
    public static final int[] widthByType = new int[]{600, 480, 400, 300};
    public static final int[] hotXByType = new int[]{300, 240, 200, 150};
    /**
     * Hot-spot X of enemies by type, paired with width3ByType in configure.
     */
    public static final int[] hotXByKind3 = new int[]{120, 120, 160};
    /**
     * Block frame offset by [variant][type], added to the sequence frame in paintSelf except
     * during the crack animation of state 8.
     */
    public static final int[][] frameOffsets = new int[][]{{0, 2, 5, 8, 13, 0, 0}, {0, 2, 5, 8, 13, 0, 0},
            {0, 0, 0, 0, 0, 0, 4}};
    public static final byte[] blinkSeq = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3};
    public static final byte[] fallSeq = new byte[]{4};
    public static final int[] signs = new int[]{-1, 1};
    /**
     * Pool size per group; acquire returns null once a group is full.
     */
    public static final int[] groupCapacity = new int[]{5, 2, 64, 5, 6, 8, 24};
    /**
     * Group update order in tickWorld: paddles first and balls last, with enemies (3) before
     * blocks (2), so blocks see pendingB in the tick the goal raises it.
     */
    public static final int[] updateOrder = new int[]{1, 6, 4, 3, 2, 5, 0};
    /**
     * Paint order in paintAll: 7 stands for the bottom bar, 8 for the banner, the rest are group
     * numbers.
     */
    public static final int[] paintOrder = new int[]{7, 2, 1, 0, 3, 5, 4, 6, 8};
    /**
     * Groups whose paintBody images are drawn before everything else.
     */
    public static final int[] backGroups = new int[]{3};
    /**
     * Damage a ball of each type deals per contact, copied into its stepSpeed.
     */
    public static final int[] stepSpeeds = new int[]{1, 9, 3};
    /**
     * Ball types that keep going through blocks while part of their stepSpeed damage remains.
     */
    public static final boolean[] flagByType = new boolean[]{false, true, false};
    /**
     * Base speed per ball type, used by computeSpeed.
     */
    public static final int[] typeBonus = new int[]{40, 48, 50};
    public static final int[] levelBonus = new int[]{0, 0, 0};
    public static final byte[][] typeFrames = new byte[][]{{0}, {1}, {2}};
    public static final byte[] spawnSeq = new byte[]{3, 4, 5, 6};
    public static final byte[] afterPauseSeq = new byte[]{7, 8, 9, 10, 11};
    public static final int[] heightByType = new int[]{200, 180, 180, 150};
    /**
     * Paddle X offsets from scrollX, one row for one paddle and one for two.
     */
    public static final int[][] laneOffsets = new int[][]{{0}, {-250, 250}};
    /**
     * Per-tick scroll step by ramp level |scrollDir|, one row per scrollByLevel value.
     */
    public static final int[][] scrollSteps = new int[][]{{0, 10, 20, 50, 100, 150}, {0, 10, 20, 60, 120, 180}};
    public static final byte[] sfxSeq = new byte[]{0, 0, 0, 0, 1, 1, 2, 2, 2, 1, 1};
    /**
     * setKind(2, i) maps i 0..4 to block types 0..4 of variant 0 and i 5..9 to the same types of
     * variant 1.
     */
    public static final int[] blockTypeByIndex = new int[]{0, 1, 2, 3, 4, 0, 1, 2, 3, 4};
    public static final int[] blockVariantByIndex = new int[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1};
    /**
     * kindWidth through kindHotY give a block's box by variant; one grid cell is 240 by 120 world
     * units, so variant 0 fills exactly one cell.
     */
    public static final int[] kindWidth = new int[]{240, 240, 160};
    public static final int[] kindHeight = new int[]{120, 240, 160};
    public static final int[] kindHotX = new int[]{120, 120, 80};
    public static final int[] kindHotY = new int[]{60, 120, 80};
    public static final int[] kindFrame = new int[]{0, 1, 2};
    public static final int[] hitFrameByVariant = new int[]{3, 4, 2};
    /**
     * Starting life of a block by [variant][type].
     */
    public static final int[][] lifeTable = new int[][]{{2, 3, 0, 2, 1, 0, 0}, {2, 3, 0, 2, 2, 0, 0},
            {0, 0, 0, 0, 0, 1, 0}};
    public static final byte[] deadSeq = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
    public static final byte[] chargeSeq = new byte[]{1, 2};
    public static final byte[] shotSeq = new byte[]{1, 1, 2, 2};
    public static final byte[] crackSeq = new byte[]{0, 0, 1, 2};
    public static final byte[] fieldSeq = new byte[]{0, 1, 2, 3};
    /**
     * Damage a shot deals, by its shot type.
     */
    public static final int[] hitPower = new int[]{0, 0, 0, 1, 1};
    /**
     * Initial vertical speed of a shot by type; positive speeds also shrink with the shooter's
     * depth through offsetScale, see spawnMarker.
     */
    public static final int[] offsetTable = new int[]{80, 80, 80, -80, -100};
    public static final int[] offsetScale = new int[]{50, 50, 0, 0, 0};
    /**
     * Frame sequence of each shot type.
     */
    public static final byte[][] frameSeqByType = new byte[][]{{0, 1}, {2, 3}, {4, 5}, {4, 5}, {6, 7}};
    public static final int[] width3ByType = new int[]{240, 240, 320};
    public static final int[] height3ByType = new int[]{240, 240, 400};
    public static final int[] hotY3ByType = new int[]{120, 120, 280};
    /**
     * Enemy X offset within its grid cell by [type][lane]; the goal uses its single entry.
     */
    public static final int[][] spawnOffsets = new int[][]{{240, 240}, {360, 120}, {240}};
    /**
     * resetX and resetY give each enemy type's base patrol velocity, signed by lane in
     * setVelocity.
     */
    public static final int[] resetX = new int[]{0, 12};
    public static final int[] resetY = new int[]{10, 0};
    /**
     * An enemy near the paddles attacks after waitBase plus GameCanvas.randomInt(waitRandom)
     * ticks.
     */
    public static final int[] waitBase = new int[]{60, 50};
    public static final int[] waitRandom = new int[]{60, 70};
    /**
     * Vertical offset from the enemy at which its shot appears.
     */
    public static final int[] shotOffsetY = new int[]{-200, -80};
    /**
     * How close in X the paddle centre must be for an enemy to start its attack timer.
     */
    public static final int[] nearRange = new int[]{300, 300};
    /**
     * Life of ordinary enemies by type; the goal takes lifeByMode[mode] instead.
     */
    public static final int[] life3ByType = new int[]{4, 3};
    public static final int[] lifeByMode = new int[]{10, 15, 25};
    /**
     * State an enemy enters once configured: walking (1) for types 0 and 1, idle (0) for the goal.
     */
    public static final int[] stateAfterSpawn = new int[]{1, 1, 0};
    /**
     * setKind(3, i) maps i to an enemy type and lane: 0..3 give types 0 and 1 in both lanes, 4
     * gives the goal with lane -1.
     */
    public static final int[] laneIndex = new int[]{0, 0, 1, 1, 2};
    public static final int[] laneSign = new int[]{0, 1, 0, 1, -1};
    /**
     * Walk cycles by [type][lane].
     */
    public static final byte[][][] walkFrames = new byte[][][]{{{0, 0, 1, 1, 2, 2, 1, 1}, {3, 3, 4, 4, 5, 5, 4, 4}},
            {{0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3}, {4, 4, 4, 4, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7}}};
    public static final byte[][][] hurtFrames = new byte[][][]{{{7, 6, 6, 6, 6, 6}, {9, 8, 8, 8, 8, 8}},
            {{9, 8, 8, 8, 8, 8}, {11, 10, 10, 10, 10}}};
    /**
     * Attack animation per enemy type; its length is also the attack's tick count.
     */
    public static final byte[][] attackFrames = new byte[][]{{4, 4, 4, 4, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 4, 4,
            4, 4, 4, 4}, {12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12}};
    public static final int[] shotKindByType = new int[]{0, 1};
    /**
     * Divisor turning waypoint distance into a step count for each mode; a larger divisor means
     * fewer, longer steps.
     */
    public static final int[] stepDivisor = new int[]{30, 40, 40};
    /**
     * Waypoint coordinates indexed by routeIndex.
     */
    public static final int[] targetXs = new int[]{1200, 400, 2000, 700, 1700, 1200};
    public static final int[] targetYs = new int[]{600, 600, 600, 750, 750, 900};
    /**
     * routeTable[mode][waypoint] lists the waypoints the goal may walk to next.
     */
    public static final int[][][] routeTable = new int[][][]{{{3, 4, 5}, new int[0], new int[0], {0, 5}, {0, 5}, {0}},
            {{1, 2}, {0, 2}, {0, 1}, new int[0], new int[0], new int[0]},
            {{3, 4}, {3}, {4}, {0, 1}, {0, 2}, new int[0]}};
    public static final byte[] idleSeq = new byte[]{0, 0, 0, 0, 1, 2, 2, 1};
    public static final byte[] walkSeq = new byte[]{0, 0, 3, 3, 4, 4, 5, 5};
    public static final byte[] hurtSeq = new byte[]{7, 6, 6, 6, 6};
    public static final byte[] deathSeq = new byte[]{6, 8, 9, 10, 10, 10, 10, 10, 10};
    public static final byte[] deathLoopSeq = new byte[]{10, 11, 10, 10, 11};
    public static final byte[] dropSeq = new byte[]{12};
    /**
     * Shot bursts per stop, by mode.
     */
    public static final int[] lapsByMode = new int[]{3, 3, 1};
    public static final byte[] bounceSeq = new byte[]{10, 11, 12, 13};
    /**
     * Frames of each event type; eventFrameBase picks its tile layer in group 6.
     */
    public static final byte[][] eventFrames = new byte[][]{{0, 1}, {2, 3}, {0, 1, 2, 3, 4}, {-1, 0}};
    public static final int[] eventFrameBase = new int[]{0, 0, 1, 2};
    /**
     * Per-level tables: balls spawned, ball type, paddle speed boost, paddle count, paddle type,
     * paddle row, scroll table and turret.
     */
    public static final int[] spawnCountByLevel = new int[]{1, 1, 2, 1, 2, 1, 1};
    public static final int[] ballTypeByLevel = new int[]{0, 2, 0, 1, 0, 0, 0};
    public static final int[] boostByLevel = new int[]{0, 30, 0, 0, 0, 8, 16};
    public static final int[] paddleCountByLevel = new int[]{1, 1, 2, 1, 1, 1, 1};
    public static final int[] typeLane = new int[]{2, 0, 3, 1, 2, 1, 1};
    public static final int[] spawnYByLevel = new int[]{1880, 1800, 1950, 1840, 1880, 1800, 1800};
    public static final int[] scrollByLevel = new int[]{0, 0, 1, 0, 1, 0, 0};
    /**
     * Turret per level, -1 for none, otherwise an index into the turret tables below.
     */
    public static final int[] turretByLevel = new int[]{-1, -1, -1, -1, -1, 0, 1};
    public static final int[] turretShotKind = new int[]{3, 4};
    public static final int[] turretShotOffset = new int[]{-50, -50};
    /**
     * Shots per burst, ticks between shots within a burst, and ticks to reload after it.
     */
    public static final int[] turretBurst = new int[]{1, 2};
    public static final int[] turretReload = new int[]{8, 12};
    public static final int[] turretInterval = new int[]{0, 4};
    public static final int[] turretDelay = new int[]{0, 0};
    /**
     * Ticks the goal waits after arriving before its first burst.
     */
    public static final int[] cooldownByMode = new int[]{16, 16, 20};
    /**
     * Damage the rising banner deals to successive blocks or enemies, cycling through the entries.
     */
    public static final int[] bannerDamage = new int[]{1, 2};
    /**
     * Per-group live counts and pools, the tile layers per group, and bodies[i], the animated body
     * paired with paddle slot i.
     */
    public static int[] groupCounts = new int[7];
    public static Sprite[][] groups = new Sprite[7][];
    public static TileLayer[][] tileSets = new TileLayer[7][];
    public static CharacterSprite[] bodies = new CharacterSprite[2];
    /**
     * The bottom bar: a standalone sprite of kind 7 in no group, resized by tickWorld and drawn
     * through paintOrder entry 7.
     */
    public static Sprite emptyEntity = new Sprite();
    /**
     * Fraction of the current movement step, in 256ths, before the earliest contact found so far;
     * updateAnimation starts it at 256, meaning no contact.
     */
    public int angle;
    /**
     * Penetration along the hit axis, set on the obstacle by checkHit or on the mover by
     * checkTargets; the other axis is left at zero.
     */
    public int hitDx;
    public int hitDy;
    /**
     * Mover velocity relative to this sprite, saved by checkHit for chaseTarget.
     */
    public int bounceX;
    public int bounceY;
    /**
     * Per-state counters, such as attack and reload ticks (timer) and shots left in a burst
     * (phase).
     */
    public int timer;
    public int phase;
    /**
     * Ticks until a block takes a delayed 2 damage from a neighbouring explosion.
     */
    public int cooldown;
    /**
     * Raises computeSpeed by 2 per level, up to 12.
     */
    public int boostLevel;
    public int life;
    /**
     * Damage this ball still deals per contact.
     */
    public int stepSpeed;
    /**
     * Set by damageEnemy; the goal turns it into pendingB on its next update.
     */
    public boolean justHit;
    /**
     * Set by damageEnemy; the idle goal then picks a new route.
     */
    public boolean pendingReset;
    /**
     * Marks that this sprite already took the current banner's damage.
     */
    public boolean bannerPending;
    /**
     * Frame sequence and position in it; with frames null, frameIndex is the tile frame itself.
     */
    public byte[] frames;
    public int frameIndex;
    public TileLayer frameSet;
    public int kind;
    public int type;
    public int variant;
    /**
     * State of the kind's state machine; at 10 and above the sprite is leaving play and checkHit
     * no longer reports contacts with it.
     */
    public int stateId;
    public boolean done;
    /**
     * Hot-spot position in world units; the box spans posX - hotX to posX - hotX + width, and
     * likewise in Y.
     */
    public int posX;
    public int posY;
    /**
     * Where setPosition last placed the sprite; walkers patrol relative to it.
     */
    public int originX;
    public int originY;
    /**
     * Signed distance a sliding block or patrolling enemy may cover from its origin; zero means no
     * limit.
     */
    public int trackDist;
    /**
     * Cached screen pixel position, refreshed by updateScreen.
     */
    public int screenX;
    public int screenY;
    public int width;
    public int height;
    public int hotX;
    public int hotY;
    /**
     * Velocity per tick; for balls clampVelocity keeps its length at speedBase + speedBoost.
     */
    public int velX;
    public int velY;
    public int speedBase;
    /**
     * Temporary speed bonus that drops by accel per tick down to zero.
     */
    public int speedBoost;
    public int accel;
    /**
     * 0 or 1, indexing signs and walk frames; a walker flips it on each turn.
     */
    public int lane;
    /**
     * Role of the contact found this step: 0 none, 2 wall or bar, 3 block, 4 paddle, 5 enemy.
     */
    public int hitSide;

    /**
     * Counts paddles not yet leaving play (state below 10); the loop stops after groupCounts[1]
     * entries.
     */
    private static int countFree() {
        int count = 0;
        int i = groupCounts[1];
        for (Sprite s : groups[1]) {
            if (--i < 0) {
                break;
            }
            if (s.stateId < 10) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Spawns one event and marks the block done, at most once; type-2 blocks finish only while the
     * level is finishing, and type 4 uses event 1.
     */
    private void finish() {
        if (!this.done && (this.type != 2 || finishing)) {
            if (this.type == 4) {
                spawnEvent(1);
            } else {
                spawnEvent(0);
            }
            this.done = true;
        }
    }

    /**
     * The goal simply stops; other enemies take their type's base velocity in their lane's
     * direction, so type 0 in lane 1 moves (0, 10).
     */
    private void stopMoving() {
        if (this.type == 2) {
            this.velY = 0;
            this.velX = 0;
        } else {
            setVelocity(resetX[this.type], resetY[this.type]);
        }
    }

    /**
     * Picks a random follow-on waypoint and plans a straight walk there. Example: in mode 1 from
     * (1200, 600) to waypoint 2 at (2000, 600), delta is (800, 0), distance 800, and 800 / 40
     * gives 20 steps.
     */
    private void pickRoute() {
        int[] options = routeTable[mode][routeIndex];
        routeIndex = options[GameCanvas.randomInt(options.length)];
        startX = this.posX;
        startY = this.posY;
        deltaX = targetXs[routeIndex] - this.posX;
        deltaY = targetYs[routeIndex] - this.posY;
        stepIndex = 0;
        stepCount = distance(deltaX, deltaY) / stepDivisor[mode];
        this.pendingReset = false;
        setFrames(walkSeq);
        this.stateId = 1;
    }

    /**
     * Chooses what a destroyed type-3 block drops. A host bonus k >= 0 gives item k + 4, but only
     * on level 0 with no item of type 4..10 falling; otherwise a 1-in-8 roll gives 2 if the host
     * allows; type 3 follows a 1-in-4 roll, a falling item of type 0 or 1, several balls, no
     * launch yet or a goal; else 0 or 1 at random.
     */
    private static int chooseAction() {
        int players = groupCounts[0];
        boolean unE = anyInRange(4, 4, 7);
        boolean unW = anyInRange(4, 0, 2);
        int walk = (unE || levelIndex != 0) ? 1 : 0;
        int run = (unW || players > 1) ? 1 : 0;
        int rand1 = GameCanvas.randomInt(8) == 0 ? 1 : 0;
        int rand2 = GameCanvas.randomInt(4) == 0 ? 1 : 0;
        int k = host.nextBonusDrop();
        if (walk == 0 && k >= 0) {
            return k + 4;
        }
        if (rand1 != 0 && host.extraDropAllowed()) {
            return 2;
        }
        if (rand2 != 0 || run != 0 || !playerReady || goalEntity != null) {
            return 3;
        }
        return GameCanvas.randomInt(2) + 0;
    }

    /**
     * Spawns the level's balls on a circle of radius 100 around (1200, 1500), spaced evenly by
     * angle: with two balls, i = 1 sits at angle 128 and i = 0 at 0. Each plays spawnSeq in state
     * 8 and then waits in state 4.
     */
    public static void spawnInitial() {
        int count = spawnCountByLevel[levelIndex];
        int i = count;
        while (--i >= 0) {
            int x;
            int y;
            Sprite e = acquire(0);
            e.setKind(0, ballType);
            if (count > 1) {
                int ang = i * 256 / count;
                x = 1200 + sinScaled(ang, 100);
                y = 1500 - cosScaled(ang, 100);
            } else {
                x = 1200;
                y = 1500;
            }
            e.setPosition(x, y);
            e.stateId = 8;
            e.setFrames(spawnSeq);
        }
        orbitAngle = 0;
        setStateAll(0, levelIndex);
        pauseRequested = false;
    }

    public static void setShotsLeft(int n) {
        shotsLeft = n;
    }

    /**
     * Fires a shot of the given type from this sprite's position plus (dx, dy). Positive speeds
     * shrink with depth: type 0 at posY 1440 moves 80 - 50 = 30 per tick; negative speeds are used
     * as they are.
     */
    private void spawnMarker(int kind, int dx, int dy) {
        Sprite e = acquire(5);
        e.setKind(5, kind);
        e.setPosition(this.posX + dx, this.posY + dy);
        int x = offsetTable[kind];
        int y = x > 0 ? x - (offsetScale[kind] * this.posY / 1440) : x;
        e.setMoveVector(0, y);
    }

    /**
     * Empties every group, resets all shared state, places the bottom bar at zero width and loads
     * the paddles for paddleMode. init and loadAssets must have run, because loadLevel acquires
     * and configures paddles.
     */
    public static void startLevel(int level, int paddleMode, boolean multi) {
        mode = level;
        multiplayer = multi;
        int i = 7;
        while (--i >= 0) {
            groupCounts[i] = 0;
        }
        scrollX = 1200;
        scrollDelta = 0;
        scrollLimit = 0;
        scrollDir = 0;
        minY = 2400;
        shotsLeft = 0;
        shotCount = 0;
        maxY = 0;
        bannerActive = false;
        fastMode = false;
        flashTimer = 0;
        idleTimer = 0;
        routeIndex = 0;
        stepCount = 0;
        pendingA = false;
        pendingB = false;
        pauseRequested = false;
        finishing = false;
        refreshRequested = false;
        inputDir = -1;
        stopRequested = false;
        spawnPoint = null;
        goalEntity = null;
        emptyEntity.setKind(7, 0);
        emptyEntity.setPosition(1200, 2300);
        loadLevel(paddleMode);
        hintTimer = 0;
        introTimer = 0;
        pauseTimer = 0;
        gameOver = false;
        playerReady = false;
    }

    /**
     * Drops one paddle after its exit effect. When slot 0 leaves, it trades places with slot 1
     * together with its body, so the survivor ends in slot 0; the count is then cut to 1 and
     * scrollX recentred on the survivor.
     */
    private void placeAt(int kind, CharacterSprite sibling) {
        if (kind == 0) {
            groups[1][0] = groups[1][1];
            bodies[0] = bodies[1];
            groups[1][1] = this;
            bodies[1] = sibling;
        }
        scrollX = groups[1][0].posX;
        groupCounts[1] = 1;
    }

    // Updates every live sprite of a group and moves finished ones past the live count.
    private static void updateAll(int group, Sprite[] array) {
        // Walking down means the live sprite swapped into slot i came from a higher slot already
        // updated; sprites acquired during the loop land at or above the current slot and first
        // update next tick.
        int i = groupCounts[group];
        while (--i >= 0) {
            Sprite e = array[i];
            e.updateAnimation(i);
            int count = groupCounts[group];
            if (e.done) {
                Sprite tmp = array[--count];
                array[count] = e;
                array[i] = tmp;
                groupCounts[group] = count;
                if (e.kind == 2 && e.type == 2) {
                    --shotCount;
                }
            }
        }
    }

    /**
     * Paints back-group images first, then each paintOrder entry, each group from its last live
     * slot down. Group 3 is in both lists, so enemies draw their image first and their frames
     * later.
     */
    public static void paintAll(Graphics g) {
        int i = 0;
        while (i < backGroups.length) {
            int group = backGroups[i];
            Sprite[] array = groups[group];
            int j = groupCounts[group];
            while (--j >= 0) {
                array[j].paintBody(g);
            }
            ++i;
        }
        i = 0;
        while (i < paintOrder.length) {
            int group = paintOrder[i];
            if (group == 7) {
                emptyEntity.paintSelf(g, 0);
            } else if (group == 8) {
                paintBanner(g);
            } else {
                Sprite[] array = groups[group];
                int j = groupCounts[group];
                while (--j >= 0) {
                    array[j].paintSelf(g, j);
                }
            }
            ++i;
        }
    }

    /**
     * Block frames add their type's offset, paddle frames are hidden unless the paired body is
     * locked, and negative frames are skipped. The bar draws 16-pixel tiles clipped to a centred
     * strip width / 10 pixels wide: width 600 shows x 90 to 150.
     */
    private void paintSelf(Graphics g, int index) {
        int frame = this.frameIndex;
        if (this.frames != null) {
            frame = this.frames[frame];
        }
        if (this.kind == 2) {
            if (this.stateId != 8) {
                frame += frameOffsets[this.variant][this.type];
            }
        } else if (this.kind == 1 && !bodies[index].isLocked()) {
            frame = -1;
        }
        if (frame >= 0) {
            this.frameSet.paint(g, this.screenX, this.screenY, frame);
        }
        if (this.kind == 1) {
            bodies[index].paint(g, this.screenX, this.screenY);
        } else if (this.kind == 7 && this.width > 0) {
            Image img = normalImage;
            if (flashTimer > 0) {
                img = flashImage;
            }
            int segW = this.width / 10;
            int y = toScreenY(this.posY - this.hotY) - 3 + flashOffsetY[flashTimer];
            g.setClip(120 - (segW >> 1), y, segW, 8);
            int x = 0;
            while (x < 240) {
                g.drawImage(img, x + 0, y, 20);
                x += 16;
            }
        }
    }

    /**
     * Must run before loadAssets and startLevel: fills every group to capacity with blank sprites
     * and creates both paddle bodies.
     */
    public static void init(BoardCanvas canvas) {
        host = canvas;
        int i = 7;
        while (--i >= 0) {
            int cap = groupCapacity[i];
            Sprite[] arr = new Sprite[cap];
            while (--cap >= 0) {
                arr[cap] = new Sprite();
            }
            groups[i] = arr;
        }
        i = 2;
        while (--i >= 0) {
            bodies[i] = new CharacterSprite();
        }
    }

    /**
     * Per-tick block logic. The banner hits a block once, when its bottom edge (posY + height -
     * hotY) lies below the rising bannerY; bannerPending clears while the banner still waits, and
     * bannerIndex is shared, so successive blocks take 1, 2, 1, ... damage.
     */
    private void updateState(boolean animDone) {
        if (bannerActive) {
            if (bannerTimer > 0) {
                this.bannerPending = false;
            } else if (!this.bannerPending && posY + height - hotY > bannerY) {
                int damage = bannerDamage[bannerIndex];
                ++bannerIndex;
                if (bannerIndex >= bannerDamage.length) {
                    bannerIndex = 0;
                }
                damageBlock(damage);
                this.bannerPending = true;
            }
        }
        // A goal hit, a one-tick latch or the level end makes the block finish before its own
        // state runs.
        if (pendingA || pendingB || finishing) {
            finish();
            return;
        }
        switch (this.stateId) {
            // Moving block: it ends when it leaves the field or touches a paddle, with an effect
            // that depends on level and type.
            case 1: {
                if (gameOver) {
                    break;
                }
                advance();
                if (posY >= 2400 || posX + width - hotX < 0 || posX - hotX >= 2400) {
                    done = true;
                    break;
                }
                scanTargets(1, 4);
                if (this.hitSide == 4) {
                    if (levelIndex == 6) {
                        spawnEvent(0);
                    } else if (this.type != 6) {
                        targetEntity.findOwnBody().setAnimation(3, posX - targetEntity.posX);
                        spawnEvent(0);
                    } else {
                        pauseRequested = true;
                    }
                    done = true;
                    break;
                }
                // trackDist counts down the distance left to the block's target; once passed, the
                // overshoot is moved back and the block stops. Example: trackDist 20 and velY 8
                // give 12, 4, -4, and move(0, -4) leaves it exactly 20 further on.
                if (this.trackDist != 0) {
                    int spd = velX + velY;
                    this.trackDist -= spd;
                    if (this.trackDist <= 0 && spd > 0) {
                        if (velX != 0) {
                            move(this.trackDist, 0);
                        } else {
                            move(0, this.trackDist);
                        }
                        this.stateId = 0;
                        break;
                    }
                    // Same for a block moving toward smaller coordinates: trackDist climbs toward
                    // zero and the positive remainder is moved back.
                    if (this.trackDist >= 0 && spd < 0) {
                        if (velX != 0) {
                            move(this.trackDist, 0);
                        } else {
                            move(0, this.trackDist);
                        }
                        this.stateId = 0;
                    }
                }
                break;
            }
            // Charge animation from hitBlock done: back to idle.
            case 2: {
                if (animDone) {
                    setFrames((byte[]) null);
                    this.stateId = 0;
                }
                break;
            }
            // Regrowing block: after timer ticks it regains full life and shows deadSeq.
            case 3: {
                --this.timer;
                if (this.timer <= 0) {
                    this.life = lifeTable[this.variant][this.type];
                    this.frames = deadSeq;
                    this.stateId = 0;
                }
                break;
            }
            // Crack animation from prepareWait done: configure restores the normal tile set,
            // frames and life.
            case 8: {
                if (animDone) {
                    configure(this.kind, this.type, this.variant, -1);
                    this.stateId = 0;
                }
                break;
            }
        }
        // Delayed chain damage set by notifyNeighbors: the block takes 2 once the cooldown runs
        // out.
        if (this.cooldown > 0) {
            --this.cooldown;
            if (this.cooldown <= 0) {
                damageBlock(2);
            }
        }
    }

    private void setFrames(byte[] seq) {
        this.frames = seq;
        this.frameIndex = 0;
    }

    /**
     * Box overlap test that also counts boxes that only touch, since each gap is compared with >=
     * 0; notifyNeighbors uses it to find adjacent sprites.
     */
    private boolean collidesWith(Sprite other) {
        int r1;
        int u1;
        int r2 = posX + this.width + other.hotX - (other.posX + this.hotX);
        if (r2 >= 0 && (u1 = other.posX + other.width + this.hotX - (posX + other.hotX)) >= 0
                && (r1 = posY + this.height + other.hotY - (other.posY + this.hotY)) >= 0) {
            return other.posY + other.height + this.hotY - (posY + other.hotY) >= 0;
        }
        return false;
    }

    /**
     * Called on an obstacle with the mover as other. On strict box overlap it works out, from the
     * mover's velocity relative to this sprite, how far the mover went past each face it crossed,
     * and keeps the axis crossed later in the step, the face actually hit.
     */
    private boolean checkHit(Sprite other, int limit) {
        int x1;
        int y2 = 0;
        int y1 = 0;
        int x2;
        boolean hit = false;
        if (!this.done && this.stateId < 10
                && (hit = (x1 = this.posX - this.hotX) + this.width > (x2 = other.posX - other.hotX)
                        && x1 < x2 + other.width
                        && (y1 = this.posY - this.hotY) + this.height > (y2 = other.posY - other.hotY)
                        && y1 < y2 + other.height)) {
            // Penetration is negative when the mover goes toward smaller coordinates, so
            // penetration divided by velocity stays positive below.
            int dx = other.velX - this.velX;
            int dy = other.velY - this.velY;
            if (dx < 0) {
                this.hitDx = x2 - (x1 + this.width);
            } else if (dx > 0) {
                this.hitDx = x2 + other.width + 1 - x1;
            } else {
                this.hitDx = 0;
            }
            if (dy < 0) {
                this.hitDy = y2 - (y1 + this.height);
            } else if (dy > 0) {
                this.hitDy = y2 + other.height + 1 - y1;
            } else {
                this.hitDy = 0;
            }
            // With both axes crossed, penetration / velocity for x and y are compared by
            // cross-multiplying; the smaller fraction is the later crossing and its axis is kept.
            if (dx != 0 && dy != 0) {
                if (dx > 0 && dy > 0 || dx < 0 && dy < 0) {
                    if (this.hitDy * dx < this.hitDx * dy) {
                        this.hitDx = 0;
                    } else {
                        this.hitDy = 0;
                    }
                } else if (this.hitDy * dx > this.hitDx * dy) {
                    this.hitDx = 0;
                } else {
                    this.hitDy = 0;
                }
            }
            // Fraction of the step before contact, in 256ths: dx 40 and hitDx 10 give 256 - 64 =
            // 192, contact after three quarters of the step. Only contacts no later than limit
            // count.
            this.angle = this.hitDx == 0
                    ? 256 - this.hitDy * 256 / dy
                    : 256 - this.hitDx * 256 / dx;
            hit = this.angle <= limit;
            if (hit) {
                this.bounceX = dx;
                this.bounceY = dy;
            }
        }
        return hit;
    }

    public static int getMinY() {
        return minY;
    }

    /**
     * Recomputes the position setOffset gives a block of setKind index index in cell (col, row)
     * and returns the sprite of group kind found there, or null.
     */
    public static Sprite spawnAt(int kind, int index, int col, int row) {
        int slot = blockVariantByIndex[index];
        int x = col * 240 + kindHotX[slot];
        int y = row * 120 + kindHotY[slot];
        return findAt(kind, x, y);
    }

    /**
     * Switches level mid-game: adds paddles if the level needs more, starts every paddle's intro
     * (state 7) and starts the 12-tick intro in tickWorld.
     */
    public static void setLevel(int level) {
        levelIndex = level;
        syncLanes(true);
        setStateAll(7, level);
        introTimer = 12;
        pauseTimer = 0;
    }

    /**
     * Ball update. While still in play (state below 10), a pause or level end sends it out through
     * afterPauseSeq.
     */
    private void updatePlay(int index, boolean animDone) {
        if (this.stateId < 10 && (pauseRequested || finishing)) {
            setFrames(afterPauseSeq);
            this.stateId = 15;
            return;
        }
        // Balls follow the level's ball type, with speed and frames recalculated when it changes.
        if (this.type != ballType) {
            this.type = ballType;
            this.stepSpeed = stepSpeeds[this.type];
            this.speedBase = computeSpeed();
            clampVelocity();
            setFrames(typeFrames[this.type]);
        }
        switch (this.stateId) {
            // In play: moves through the tick with collisions, then splits off queued balls and
            // decays any speed boost.
            case 1: {
                if (bannerActive) {
                    break;
                }
                runCollisionLoop();
                if (shotsLeft > 0) {
                    // split off the extra balls on a fan of angles starting above this one
                    int spread = velY > 0 ? 128 / shotsLeft : 128 / (shotsLeft + 1);
                    int deadband = sinScaled(spread >> 1, speedBase);
                    --shotsLeft;
                    int ang = spread + 192;
                    while (shotsLeft > 0) {
                        if (ang >= 256) {
                            ang -= 256;
                        }
                        int bvx = sinScaled(ang, speedBase);
                        int bvy = -cosScaled(ang, speedBase);
                        if (velY >= 0 || distance(velX - bvx, velY - bvy) > deadband) {
                            acquire(0).spawnFrom(posX, posY, bvx, bvy);
                            --shotsLeft;
                        }
                        ang += spread;
                    }
                }
                // A boost from a paddle or bounce fades by accel per tick, and clampVelocity
                // rescales to the new speed.
                if (speedBoost > 0) {
                    speedBoost -= accel;
                    if (speedBoost < 0) {
                        speedBoost = 0;
                    }
                    clampVelocity();
                }
                break;
            }
            // Waiting ball: ball 0 advances the shared orbit by 12/256 of a turn per tick, and
            // with several balls each sits at its own evenly spaced angle plus the orbit. A stop
            // request launches it.
            case 4: {
                if (index == 0) {
                    orbitAngle += 12;
                    if (orbitAngle >= 256) {
                        orbitAngle -= 256;
                    }
                }
                int players = groupCounts[0];
                if (stopRequested) {
                    startPursuit();
                    break;
                }
                if (players > 1) {
                    int angle = index * 256 / players + orbitAngle;
                    posX = 1200 + sinScaled(angle, 100);
                    posY = 1500 - cosScaled(angle, 100);
                    setPosition(posX, posY);
                }
                break;
            }
            // Spawn animation done: start waiting.
            case 8: {
                if (animDone) {
                    setFrames(typeFrames[this.type]);
                    this.stateId = 4;
                }
                break;
            }
            // Past the bottom limit: moves on without collisions until posY 2300, then reports the
            // lost ball and exits.
            case 11: {
                if (bannerActive) {
                    break;
                }
                if (this.posY >= 2300) {
                    host.onBallLost();
                    setFrames(afterPauseSeq);
                    this.stateId = 15;
                } else {
                    advance();
                }
                break;
            }
            case 15: {
                if (animDone) {
                    done = true;
                }
                break;
            }
        }
        if (posY < minY) {
            minY = posY;
        }
    }

    /**
     * Rewinds to the contact point by removing the unused part of the step: velX 40 and angle 192
     * move it 30 - 40 = -10. Given a target, velocity is first replaced by the relative velocity
     * checkHit stored on it.
     */
    private void chaseTarget(Sprite other) {
        if (other != null) {
            velX = other.bounceX;
            velY = other.bounceY;
        }
        posX += (angle * velX >> 8) - velX;
        posY += (angle * velY >> 8) - velY;
    }

    /**
     * Draws an enemy's image centred on its screen position, clipped to the play area; anchor 20
     * is Graphics.TOP | Graphics.LEFT.
     */
    private void paintBody(Graphics g) {
        if (this.kind == 3) {
            Image img = kindImages[this.type];
            int x = this.screenX - (img.getWidth() >> 1);
            int y = this.screenY + kindOffsetY[this.type] - (img.getHeight() >> 1);
            setClipArea(g);
            g.drawImage(img, x, y, 20);
        }
    }

    /**
     * Ordinary enemy update. While the banner runs it only takes the banner's damage, and after
     * game over it does nothing.
     */
    private void updateWalk(boolean animDone) {
        if (bannerActive) {
            if (bannerTimer > 0) {
                this.bannerPending = false;
            } else if (!this.bannerPending && posY + height - hotY > bannerY) {
                int damage = bannerDamage[bannerIndex];
                ++bannerIndex;
                if (bannerIndex >= bannerDamage.length) {
                    bannerIndex = 0;
                }
                damageEnemy(damage);
                this.bannerPending = true;
            }
            return;
        }
        if (gameOver) {
            return;
        }
        switch (this.stateId) {
            case 1: {
                // Walking: a wall or block contact, the top limit at posY 480, or leaving the
                // patrol range makes it turn. The first turn fixes trackDist as the signed
                // distance walked from origin, which becomes the patrol length.
                boolean turn2 = false;
                advance();
                checkTargets();
                scanTargets(2, 3);
                if (this.hitSide != 0) {
                    chaseTarget(null);
                    if (this.trackDist == 0) {
                        this.trackDist = (this.posX - originX) + (posY - originY);
                    }
                    turn2 = true;
                } else if (velY < 0 && posY < 480) {
                    posY = 480;
                    if (this.trackDist == 0) {
                        this.trackDist = posY - originY;
                    }
                    turn2 = true;
                } else if (this.trackDist != 0) {
                    int dx = this.posX - originX;
                    int dy = posY - originY;
                    int sum = dx + dy;
                    if (this.trackDist < 0 && sum > 0
                            || this.trackDist > 0 && sum < 0) {
                        this.posX -= dx;
                        posY -= dy;
                        turn2 = true;
                    } else if (this.trackDist < 0 && sum < this.trackDist) {
                        if (dx != 0) {
                            this.posX -= (this.trackDist - dx) * signs[this.lane];
                        }
                        if (dy != 0) {
                            posY -= (this.trackDist - dy) * signs[this.lane];
                        }
                        turn2 = true;
                    } else if (this.trackDist > 0 && sum > this.trackDist) {
                        if (dx != 0) {
                            this.posX -= (dx - this.trackDist) * signs[this.lane];
                        }
                        if (dy != 0) {
                            posY -= (dy - this.trackDist) * signs[this.lane];
                        }
                        turn2 = true;
                    }
                }
                // Turning flips the lane, which reverses stopMoving's velocity and swaps the walk
                // frames.
                if (turn2) {
                    this.lane = 1 - this.lane;
                    setFrames(walkFrames[this.type][this.lane]);
                    stopMoving();
                }

                // Attack timing: once launched, and with the paddle centre within nearRange in X,
                // a wait is drawn; when it runs out the attack animation starts.
                if (this.timer == 0) {
                    if (playerReady) {
                        int dist = scrollX - posX;
                        if (dist < 0) {
                            dist = -dist;
                        }
                        if (dist <= nearRange[this.type]) {
                            this.timer = waitBase[this.type] + GameCanvas.randomInt(waitRandom[this.type]);
                        }
                    }
                } else if (--this.timer <= 0 && playerReady) {
                    byte[] seq = attackFrames[this.type];
                    this.timer = seq.length;
                    setFrames(seq);
                    this.stateId = 6;
                }
                break;
            }
            // Attack: timer starts at the animation length, so the shot appears when 8 ticks
            // remain, the 13th of 20 ticks for type 0.
            case 6: {
                if (this.timer == 8) {
                    spawnMarker(shotKindByType[this.type], 0, shotOffsetY[this.type]);
                }
                --this.timer;
                if (this.timer <= 0) {
                    setFrames(walkFrames[this.type][this.lane]);
                    this.stateId = 1;
                }
                break;
            }
            // Hurt animation done: reset the attack timer and walk again.
            case 5: {
                if (animDone) {
                    this.timer = 0;
                    setFrames(walkFrames[this.type][this.lane]);
                    this.stateId = 1;
                }
                break;
            }
        }
    }

    /**
     * True if any live sprite of the group has a type in [low, low + span).
     */
    private static boolean anyInRange(int group, int low, int span) {
        Sprite[] arr = groups[group];
        int i = groupCounts[group];
        while (--i >= 0) {
            int type = arr[i].type;
            if (type >= low && type < low + span) {
                return true;
            }
        }
        return false;
    }

    /**
     * Live sprites always occupy indices below groupCounts[group]. The next free slot is handed
     * out, and null is returned when the group is at capacity.
     */
    public static Sprite acquire(int group) {
        // The slot is handed out as it was left; callers run setKind or configure on it, which
        // resets it.
        Sprite e = null;
        int count = groupCounts[group];
        if (count < groups[group].length) {
            e = groups[group][count];
            groupCounts[group] = count + 1;
        }
        return e;
    }

    /**
     * Exact match on hot-spot position; the highest matching slot wins.
     */
    private static Sprite findAt(int group, int x, int y) {
        Sprite result = null;
        Sprite[] arr = groups[group];
        int i = groupCounts[group];
        while (--i >= 0) {
            Sprite e = arr[i];
            if (e.posX == x && e.posY == y) {
                result = e;
                break;
            }
        }
        return result;
    }

    public static void requestRefresh() {
        refreshRequested = true;
    }

    /**
     * Turns a freshly acquired slot into a split-off ball already in play, with the current ball
     * type and no boost.
     */
    private void spawnFrom(int x, int y, int vx, int vy) {
        setKind(0, ballType);
        this.setPosition(x, y);
        this.setMoveVector(vx, vy);
        this.speedBase = computeSpeed();
        this.accel = 0;
        this.speedBoost = 0;
        this.stepSpeed = stepSpeeds[this.type];
        this.setFrames(typeFrames[ballType]);
        this.stateId = 1;
    }

    // Rebound off a paddle: the further from its centre, the steeper and faster.
    private void followTarget(Sprite other) {
        int angle2;
        int dist2;
        chaseTarget(other);
        // The offset from the paddle centre is clamped to half its width. Example: width 600 gives
        // rel 300; 150 to the right adds 150 * 8 / 300 = 4 speed and aims 150 * 32 / 300 = 16 of
        // 256 off straight, 32 at most at the edges.
        int rel = other.width >> 1;
        int dx = this.posX - other.posX;
        if (dx > rel) {
            dx = rel;
        } else if (-dx > rel) {
            dx = -rel;
        }
        dist2 = (dx < 0 ? -dx : dx) * 8 / rel;
        angle2 = dx * 32 / rel;
        this.speedBase = dist2 + this.computeSpeed();
        // A fresh boost that accel 3 wears off; the incoming direction is discarded and the ball
        // leaves along angle2.
        this.speedBoost = boostByLevel[levelIndex] + 18;
        this.accel = 3;
        this.setVelocityAngle(angle2);
        other.findOwnBody().setAnimation(3, dx);
        host.onPaddleHit();
        this.stepSpeed = stepSpeeds[this.type];
        this.stateId = 1;
    }

    /**
     * Draws the banner as 24-pixel tiles across the 240-pixel width; the right half uses tile
     * frames 5 higher.
     */
    private static void paintBanner(Graphics g) {
        if (!bannerActive) {
            return;
        }
        int y = toScreenY(bannerY);
        int x = 0;
        while (x < 240) {
            int frame = bannerFrame;
            if (x >= 120) {
                frame += 5;
            }
            shadowSet.paint(g, x + 0, y - 4, frame);
            x += 24;
        }
    }

    /**
     * Goal update. While the banner runs it only takes 5 damage, once.
     */
    private void updateSpecial(boolean animDone) {
        if (bannerActive) {
            if (bannerTimer > 0) {
                this.bannerPending = false;
            } else if (!this.bannerPending && this.posY + this.height - this.hotY > bannerY) {
                damageEnemy(5);
                this.bannerPending = true;
            }
            return;
        }
        // A hit since the goal's last update raises pendingB, and blocks update after enemies in
        // the same tick.
        if (this.justHit) {
            pendingB = true;
        }
        switch (this.stateId) {
            // Idle goal. A pending hit sends it on a new route; otherwise idleTimer runs down,
            // waiting tick by tick while a ball is above the lowest block bottom, then asks the
            // host to restore blocks and waits 3 more ticks if that returned true.
            case 0: {
                velY = 0;
                velX = 0;
                if (pendingReset) {
                    pickRoute();
                    idleTimer = 3;
                    break;
                }
                if (idleTimer > 0) {
                    --idleTimer;
                    if (idleTimer > 0) break;
                    if (minY < maxY) {
                        idleTimer = 1;
                        break;
                    }
                    if (host.restoreBlocks(0)) {
                        idleTimer = 3;
                    }
                    break;
                }
                // A set timer means a burst is due: attack once launched, otherwise drop it.
                if (timer > 0) {
                    if (!playerReady) {
                        timer = 0;
                        break;
                    }
                    this.stateId = 6;
                    break;
                }
                // With nothing pending, the goal walks only in modes above 0 and after launch.
                if (!playerReady || mode <= 0) break;
                pickRoute();
                break;
            }
            // Walking: position is interpolated from the route start rather than accumulated, so
            // it ends exactly on the waypoint; velX and velY hold the step taken, which checkHit
            // uses for ball contacts.
            case 1: {
                int oldX = this.posX;
                int oldY = this.posY;
                ++stepIndex;
                this.posX = startX + deltaX * stepIndex / stepCount;
                this.posY = startY + deltaY * stepIndex / stepCount;
                this.setPosition(this.posX, this.posY);
                velX = this.posX - oldX;
                velY = this.posY - oldY;
                // Arrival: plan the bursts. In mode 0 it sets a 16-tick wait and 3 bursts of 3
                // shots; in mode 1 away from waypoint 0, a single burst after 5 ticks.
                if (stepIndex < stepCount) break;
                this.timer = cooldownByMode[mode];
                this.phase = 3;
                laps = lapsByMode[mode];
                stepCount = 0;
                if (mode == 1 && routeIndex != 0) {
                    laps = 1;
                    this.timer = 5;
                }
                setFrames(idleSeq);
                this.stateId = 0;
                break;
            }
            // Hurt animation done: resume an unfinished walk, otherwise idle.
            case 5: {
                if (!animDone) break;
                if (stepCount > 0) {
                    setFrames(walkSeq);
                    this.stateId = 1;
                    break;
                }
                setFrames(idleSeq);
                this.stateId = 0;
                break;
            }
            // Attacking: shows dropSeq from 5 ticks before each shot, fires a type-2 shot 200
            // above itself, repeats 4 ticks apart until phase runs out, then waits 60 ticks per
            // remaining burst and finally picks a new route.
            case 6: {
                if (!playerReady) {
                    this.timer = 0;
                    setFrames(idleSeq);
                    this.stateId = 0;
                    break;
                }
                if (this.timer <= 5) {
                    setFrames(dropSeq);
                }
                --this.timer;
                if (this.timer > 0) break;
                spawnMarker(2, 0, -200);
                --this.phase;
                if (this.phase > 0) {
                    this.timer = 4;
                    break;
                }
                --laps;
                if (laps <= 0) {
                    pickRoute();
                    break;
                }
                this.timer = 60;
                this.phase = 3;
                setFrames(idleSeq);
                break;
            }
            // Dying: deathSeq plays once, then deathLoopSeq repeats while one explosion per tick
            // appears at a random point in its box; countdown 80 gives 80 explosions before the
            // goal is done.
            case 12: {
                if (this.frames == deathSeq) {
                    if (animDone) {
                        setFrames(deathLoopSeq);
                    }
                    break;
                }
                --countdown;
                if (countdown >= 0) {
                    int ex = this.posX - this.hotX + GameCanvas.randomInt(this.width);
                    int ey = this.posY - this.hotY + GameCanvas.randomInt(this.height);
                    Sprite e = acquire(6);
                    e.setKind(6, 1);
                    e.setPosition(ex, ey);
                    break;
                }
                this.done = true;
            }
        }
        this.justHit = false;
    }

    public static void setInputDir(int d) {
        inputDir = d;
    }

    private void move(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;
    }

    /**
     * Drops an item of the given type at (x, y), starting at 5 per tick in +Y.
     */
    private static void spawnEffectAt(int kind, int x, int y) {
        Sprite e = acquire(4);
        e.setKind(4, kind);
        e.setPosition(x, y);
        e.setMoveVector(0, 5);
    }

    /**
     * Reflects a ball off whatever scanTargets or checkTargets found, using the target's
     * penetration if given, otherwise the ball's own; each axis with nonzero penetration is
     * reversed.
     */
    private void bounce(Sprite other) {
        chaseTarget(other);
        if (other != null) {
            this.hitDx = other.hitDx;
            this.hitDy = other.hitDy;
        }
        if (this.hitDx != 0) {
            this.velX = -this.velX;
        }
        if (this.hitDy != 0) {
            this.velY = -this.velY;
        }
        int ax = this.velX > 0 ? this.velX : -this.velX;
        int ay = this.velY > 0 ? this.velY : -this.velY;
        // nudge near-flat rebounds so the ball does not get stuck on one axis
        if (this.hitDx != 0 && ax > ay * 5) {
            // Adds ax / 8 plus GameCanvas.randomInt(ax / 16) to vertical speed, keeping its sign
            // or choosing one at random when it is zero. Example: velX 60 and velY 5 add 7 plus
            // randomInt(3).
            ax = GameCanvas.randomInt(ax >> 4) + (ax >> 3);
            int sign = GameCanvas.randomBool() ? -1 : 1;
            if (this.velY < 0) {
                this.velY -= ax;
            } else if (this.velY > 0) {
                this.velY += ax;
            } else {
                this.velY += sign * ax;
            }
        }
        if (this.hitDy != 0 && ay > ax * 5) {
            int extra = (ay >> 3) + GameCanvas.randomInt(ay >> 4);
            int sign = GameCanvas.randomBool() ? -1 : 1;
            if (this.velX < 0) {
                this.velX -= extra;
            } else if (this.velX > 0) {
                this.velX += extra;
            } else {
                this.velX += sign * extra;
            }
        }
        // Speed above base after the nudge becomes a boost of at most 20 that decays by 3 per
        // tick; clampVelocity rescales to base plus boost.
        this.speedBoost = distance(this.velX, this.velY) - this.speedBase;
        if (this.speedBoost > 20) {
            this.speedBoost = 20;
        } else if (this.speedBoost < 0) {
            this.speedBoost = 0;
        }
        this.accel = 3;
        clampVelocity();
        if (!gameOver) {
            spawnEvent(3);
        }
    }

    /**
     * Play area in screen pixels: 240 by 240 from y 61, the same top that toScreenY adds.
     */
    private static void setClipArea(Graphics g) {
        g.setClip(0, 61, 240, 240);
    }

    /**
     * Falling item update: on a pause or level end it plays bounceSeq and leaves.
     */
    private void updateHurt(boolean animDone) {
        if (this.stateId < 10 && (pauseRequested || finishing)) {
            setFrames(bounceSeq);
            this.stateId = 15;
            return;
        }
        switch (this.stateId) {
            case 15: {
                if (animDone) {
                    done = true;
                }
                break;
            }
            // Speeds up by 1 per tick in +Y; caught by a paddle it reports host.collectItem(type,
            // type - 3), otherwise it vanishes at posY 2300.
            case 1: {
                advance();
                scanTargets(1, 4);
                if (this.hitSide == 0) {
                    ++this.velY;
                    if (this.posY < 2300) break;
                    done = true;
                    break;
                }
                host.collectItem(this.type, this.type + 1 - 4);
                done = true;
            }
        }
    }

    /**
     * Per-sprite tick: clears last step's contact data, restores the full step (angle 256),
     * advances the frame sequence and runs the kind's update. animDone is true on the tick the
     * sequence wraps, so a 5-frame sequence set now reports it on the 5th update.
     */
    private void updateAnimation(int index) {
        boolean animDone;
        clearCollision();
        this.angle = 256;
        // blocks and enemies hold their frame while the banner runs or the game is over
        boolean frozen = (this.kind == 3 || this.kind == 2) && this.stateId != 8
                && (bannerActive || gameOver);
        if (!frozen && this.frames != null) {
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
                this.frameIndex = 0;
                animDone = true;
            } else {
                animDone = false;
            }
        } else {
            animDone = false;
        }
        switch (this.kind) {
            case 0: {
                updatePlay(index, animDone);
                break;
            }
            case 1: {
                updatePaddle(index);
                break;
            }
            case 2: {
                updateState(animDone);
                break;
            }
            case 3: {
                if (this == goalEntity) {
                    updateSpecial(animDone);
                    break;
                }
                updateWalk(animDone);
                break;
            }
            case 4: {
                updateHurt(animDone);
                break;
            }
            case 5: {
                updateCatch();
                break;
            }
            case 6: {
                this.done = animDone;
                break;
            }
        }
        this.updateScreen();
    }

    /**
     * Also resets the origin, so patrol limits and trackDist are measured from here.
     */
    private void setPosition(int x, int y) {
        this.originX = x;
        this.posX = x;
        this.originY = y;
        this.posY = y;
        this.updateScreen();
    }

    /**
     * When the count differs from paddleCountByLevel, adds configured paddles or truncates the
     * count, then lines all paddles up on one row around scrollX, two of them at scrollX - 250 and
     * scrollX + 250. The last added paddle becomes spawnPoint if none exists; nothing moves when
     * the count already matches.
     */
    private static void syncLanes(boolean relocate) {
        int desired = paddleCountByLevel[levelIndex];
        int current = groupCounts[1];
        if (desired != current) {
            int row = spawnPoint == null ? spawnYByLevel[levelIndex] : spawnPoint.posY;
            int diff = desired - current;
            while (--diff >= 0) {
                Sprite template = acquire(1);
                template.setKind(1, levelIndex);
                if (spawnPoint == null && diff == 0) {
                    spawnPoint = template;
                }
            }
            groupCounts[1] = desired;
            int i = desired;
            while (--i >= 0) {
                Sprite e = groups[1][i];
                if (relocate) {
                    bodies[i].setState(-1, 6);
                }
                e.setPosition(scrollX + laneOffsets[desired - 1][i], row);
            }
        }
    }

    public static boolean hasGoal() {
        return goalEntity != null;
    }

    /**
     * Only valid while hasGoal is true.
     */
    public static int getGoalLife() {
        return goalEntity.life;
    }

    /**
     * Paddle update: the body animates, the paddle follows scrollX in its slot and carries velX =
     * scrollDelta, which checkHit uses for the ball's relative velocity.
     */
    private void updatePaddle(int index) {
        CharacterSprite body = bodies[index];
        if (refreshRequested) {
            body.hold();
        }
        body.update();
        int turret = turretByLevel[levelIndex];
        int count = groupCounts[1];
        this.velX = scrollDelta;
        int baseX = scrollX;
        setPosition(laneOffsets[count - 1][index] + baseX, this.posY);
        boolean fire;
        switch (this.stateId) {
            // Idle: scrolling switches to the moving state, and the turret timer also counts down
            // and fires at zero.
            case 0: {
                if (scrollDelta != 0) {
                    this.stateId = 1;
                    body.setAnimation(2, scrollDelta);
                }
                if (turret >= 0 && --this.timer <= 0) {
                    this.timer = 0;
                    fire = true;
                    break;
                }
                fire = false;
                break;
            }
            // Moving: stops when scrolling ends; while moving, the turret is held at turretDelay
            // with a fresh burst.
            case 1: {
                if (scrollDelta == 0) {
                    this.stateId = 0;
                    body.setAnimation(0, 0);
                    fire = false;
                    break;
                }
                body.setAnimation(2, scrollDelta);
                if (turret >= 0) {
                    this.timer = turretDelay[turret];
                    this.phase = 0;
                }
                fire = false;
                break;
            }
            // Frozen after a goal hit until pauseTimer runs out.
            case 5: {
                if (pauseTimer <= 0) {
                    body.setState(levelIndex, 1);
                    this.stateId = 0;
                }
                fire = false;
                break;
            }
            case 7: {
                if (introTimer == 10) {
                    // Tick 10 of the intro, when tickWorld has just switched the ball type.
                    setTypeConfig(levelIndex);
                    body.setState(levelIndex, 6);
                    fire = false;
                    break;
                }
                // By intro tick 5 the intro ends for the paddle: idle animation, turret reload,
                // and on level 2 two extra balls queued when balls are already launched.
                if (introTimer <= 5) {
                    body.setAnimation(1, 0);
                    if (turret >= 0) {
                        this.timer = turretReload[turret];
                        this.phase = 0;
                    }
                    if (levelIndex == 2 && playerReady) {
                        shotsLeft = 2;
                    }
                    this.stateId = 0;
                }
                fire = false;
                break;
            }
            // Leaving after a goal hit: once the body's effect ends, placeAt removes this paddle.
            case 15: {
                if (!body.effectOn) {
                    placeAt(index, body);
                }
                fire = false;
                break;
            }
            default: {
                fire = false;
                break;
            }
        }
        // Turret burst, with phase counting the shots left. Example turret 1: two shots 4 ticks
        // apart, then 12 ticks to reload. Before launch the timer stays at zero, so it fires on
        // the first idle tick after.
        if (fire && playerReady) {
            if (this.phase == 0) {
                this.phase = turretBurst[turret];
            }
            int dy = turretShotOffset[turret];
            spawnMarker(turretShotKind[turret], 0, dy);
            body.setAnimation(4, 0);
            if (--this.phase <= 0) {
                this.timer = turretReload[turret];
            } else {
                this.timer = turretInterval[turret];
            }
        }
    }

    // Finds the earliest contact with a sprite of the group; ties go to the nearest one.
    private void scanTargets(int group, int role) {
        Sprite best = null;
        int bestDist = 0;
        int i = groupCounts[group];
        Sprite[] entities = groups[group];
        while (--i >= 0) {
            Sprite e = entities[i];
            // checkHit runs on the candidate with this sprite's current earliest contact as limit,
            // so only contacts at least as early replace it; the results are stored on the
            // candidate.
            if (!e.checkHit(this, angle)) continue;
            int d;
            // d measures how far off-centre the contact is along the axis not hit, from the
            // rewound position; among equally early contacts the smallest d is kept.
            if (e.hitDx == 0) {
                int mi = posX + (e.angle * velX >> 8) - velX;
                int mj = e.posX + (e.width >> 1) - e.hotX;
                d = mi > mj ? mi - ((e.width >> 1) + mj) : mj - (mi + (e.width >> 1));
            } else {
                int mi = posY + (e.angle * velY >> 8) - velY;
                int mj = e.posY + (e.height >> 1) - e.hotY;
                d = mi > mj ? mi - ((e.height >> 1) + mj) : mj - (mi + (e.height >> 1));
            }
            if (best != null && this.angle == e.angle && d > bestDist) continue;
            this.angle = e.angle;
            best = e;
            bestDist = d;
        }
        if (best != null) {
            this.hitSide = role;
            targetEntity = best;
        }
    }

    /**
     * Blocks and enemies left, minus type-2 blocks; tickWorld treats zero as a cleared level.
     */
    public static int countActive() {
        return groupCounts[2] + groupCounts[3] - shotCount;
    }

    // world units are tenths of a pixel; negative values round down
    private static int toScreenX(int worldX) {
        // For -15, -24 / 10 gives -2 where plain division would give -1.
        return (worldX < 0 ? worldX - 9 : worldX) / 10 + 0;
    }

    /**
     * Puts every live paddle in a state and starts the matching body animation; state 0 with arg
     * >= 0 also reconfigures the paddle for level arg.
     */
    private static void setStateAll(int state, int arg) {
        Sprite[] ents = groups[1];
        int i = groupCounts[1];
        while (--i >= 0) {
            Sprite e = ents[i];
            CharacterSprite b = bodies[i];
            e.stateId = state;
            switch (state) {
                case 5: {
                    b.setAnimation(7, 0);
                    break;
                }
                case 13: {
                    b.setAnimation(8, 0);
                    break;
                }
                case 14: {
                    b.setAnimation(9, 0);
                    break;
                }
                case 7: {
                    b.startEffect();
                    break;
                }
                case 0: {
                    if (arg >= 0) {
                        b.setState(arg, 1);
                        e.setTypeConfig(arg);
                    } else {
                        b.setAnimation(1, 0);
                    }
                }
            }
        }
    }

    /**
     * Same rounding as toScreenX, shifted 61 pixels down to the top of the play area.
     */
    private static int toScreenY(int worldY) {
        return (worldY < 0 ? worldY - 9 : worldY) / 10 + 61;
    }

    /**
     * One frame of the world: timers and banner, paddle scroll from input, the intro, group
     * updates and the level outcome.
     */
    public static void tickWorld() {
        if (flashTimer > 0) {
            --flashTimer;
        }
        // The banner first holds for bannerTimer ticks, then rises faster every tick (speeds -40,
        // -46, -52, ...) until it is above -400.
        if (bannerActive) {
            if (bannerTimer > 0) {
                --bannerTimer;
            } else if (bannerY > -400) {
                bannerY += bannerSpeed;
                bannerSpeed -= 6;
            } else {
                bannerActive = false;
            }
            ++bannerFrame;
            if (bannerFrame >= 5) {
                bannerFrame = 0;
            }
        }
        // Input scrolls only once the intro is at 5 or below and no banner, game over, pause or
        // pauseTimer is running. Holding a direction ramps scrollDir by 1 per tick up to 5;
        // switching direction restarts at 1 and releasing resets it.
        boolean bl = introTimer > 5;
        if (!bl && !bannerActive && !gameOver && !pauseRequested && pauseTimer <= 0) {
            if (inputDir == 0) {
                if (scrollDir >= 0) {
                    scrollDir = -1;
                } else {
                    --scrollDir;
                    if (scrollDir < -5) {
                        scrollDir = -5;
                    }
                }
            } else if (inputDir == 1) {
                if (scrollDir <= 0) {
                    scrollDir = 1;
                } else {
                    ++scrollDir;
                    if (scrollDir > 5) {
                        scrollDir = 5;
                    }
                }
            } else {
                scrollDir = 0;
            }
        } else {
            scrollDir = 0;
        }
        // Example with table 0: holding right for three ticks moves 10, 20, then 50 per tick.
        int table = scrollByLevel[levelIndex];
        if (scrollDir > 0) {
            scrollDelta = scrollSteps[table][scrollDir];
        } else if (scrollDir < 0) {
            scrollDelta = -scrollSteps[table][-scrollDir];
        } else {
            scrollDelta = 0;
        }
        if (scrollLimit > 0 && scrollDelta > scrollLimit || scrollLimit < 0 && scrollDelta < scrollLimit) {
            scrollDelta = scrollLimit;
        }
        // Shortens the step so the paddles' combined extent stays within 0..2400, ending the ramp
        // when they reach a side.
        int xMin = 2400;
        int xMax = 0;
        int i = groupCounts[1];
        while (--i >= 0) {
            Sprite e = groups[1][i];
            int left = e.posX - e.hotX;
            int right = left + e.width;
            if (left < xMin) {
                xMin = left;
            }
            if (right > xMax) {
                xMax = right;
            }
        }
        xMin += scrollDelta;
        xMax += scrollDelta;
        if (xMin < 0) {
            scrollDelta += -xMin;
            scrollDir = 0;
        } else if (xMax >= 2400) {
            scrollDelta += 2400 - xMax;
            scrollDir = 0;
        }
        scrollX += scrollDelta;
        int players = groupCounts[0];
        // While introTimer is above zero, only the paddles update. The tick that reaches 10
        // switches the ball type, the same tick updatePaddle's state 7 reacts to 10.
        if (introTimer > 0) {
            --introTimer;
            if (introTimer == 10) {
                ballType = ballTypeByLevel[levelIndex];
            } else if (introTimer <= 5 && players == 0) {
                introTimer = 0;
            }
        }
        // During the intro only paddles update, and the one-tick latches at the end are not
        // cleared, so input set then carries over.
        if (introTimer > 0) {
            updateAll(1, groups[1]);
        } else {
            if (pauseTimer > 0) {
                --pauseTimer;
            }
            // Outside the intro: the bar resizes, then the groups update in updateOrder, with minY
            // restarted just before the balls.
            emptyEntity.updateWidth();
            int idx = 0;
            while (idx < 7) {
                int group = updateOrder[idx];
                if (group == 0) {
                    minY = 2400;
                }
                updateAll(group, groups[group]);
                ++idx;
            }
            players = groupCounts[0];
            // noneLeft means balls were launched and none remain; allGone means no counted block
            // or enemy remains and Melody reports silence. Outside level 0 either case goes to
            // host.setSelection instead.
            if (!gameOver && !bannerActive) {
                boolean noneLeft = playerReady && players <= 0;
                boolean allGone = countActive() <= 0 && Melody.isSilent();
                if (levelIndex != 0 && (allGone || noneLeft)) {
                    host.setSelection(0, false);
                    allGone = false;
                    noneLeft = false;
                }
                // Level 0 cleared: paddles enter state 13 and finishing winds everything down. A
                // loss puts paddles in state 14, and host.onLifeLost decides game over.
                if (allGone) {
                    setStateAll(13, -1);
                    host.onLevelCleared();
                    gameOver = true;
                    finishing = true;
                    fastMode = false;
                } else if (noneLeft) {
                    setStateAll(14, -1);
                    gameOver = host.onLifeLost();
                    playerReady = false;
                    pauseRequested = true;
                    fastMode = false;
                    hintTimer = 0;
                }
                // Single-player hint: when hintTimer runs out, an item of type 0 drops at X 400
                // plus GameCanvas.randomInt(1600), Y 150, with the next due in 400 ticks; with
                // several balls it only rechecks after 200.
                if (!multiplayer && hintTimer > 0) {
                    --hintTimer;
                    if (hintTimer <= 0) {
                        if (players > 1) {
                            hintTimer = 200;
                        } else {
                            int px = GameCanvas.randomInt(1600) + 400;
                            spawnEffectAt(0, px, 150);
                            hintTimer = 400;
                        }
                    }
                }
            }
            // one-frame input latches: cleared at end of tick
            pendingA = false;
            pendingB = false;
            inputDir = -1;
            stopRequested = false;
            scrollLimit = 0;
            refreshRequested = false;
        }
    }

    /**
     * Velocity signed by lane: lane 0 negates, lane 1 keeps.
     */
    private void setVelocity(int vx, int vy) {
        this.velX = signs[this.lane] * vx;
        this.velY = signs[this.lane] * vy;
    }

    // angles run 0..255 for a full turn; tables hold values scaled by 1 << 14
    private static int sinScaled(int angle, int radius) {
        while (angle < 0) {
            angle += 256;
        }
        while (angle >= 256) {
            angle -= 256;
        }
        // Shifting by 14 undoes the table scaling; for negative products it rounds toward minus
        // infinity.
        return sinTable[angle] * radius >> 14;
    }

    /**
     * Sets velocity of length speedBase + speedBoost from an angle offset, X from sinTable and Y
     * from the negated cosTable.
     */
    private void setVelocityAngle(int offset) {
        this.velX = sinScaled(offset, this.speedBase + this.speedBoost);
        this.velY = -cosScaled(offset, this.speedBase + this.speedBoost);
    }

    /**
     * True while balls are waiting but not yet launched.
     */
    public static boolean hasPendingInput() {
        return groupCounts[0] > 0 && !playerReady;
    }

    private static int cosScaled(int angle, int radius) {
        while (angle < 0) {
            angle += 256;
        }
        while (angle >= 256) {
            angle -= 256;
        }
        return cosTable[angle] * radius >> 14;
    }

    /**
     * Starts the banner at 2500, below the 2400 field, held for 16 ticks; blocks and enemies
     * freeze while it runs.
     */
    public static void startBanner() {
        bannerActive = true;
        bannerTimer = 16;
        bannerY = 2500;
        bannerSpeed = -40;
        bannerFrame = 0;
        bannerIndex = 0;
    }

    /**
     * Sets paddles and ball type for a level without an intro; startLevel uses it.
     */
    private static void loadLevel(int level) {
        levelIndex = level;
        syncLanes(false);
        setStateAll(0, level);
        ballType = ballTypeByLevel[level];
    }

    // cheap length estimate: max + 5/16 of min
    private static int distance(int dx, int dy) {
        int swap;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy >= dx) {
            swap = dy;
            dy = dx;
            dx = swap;
        }
        // Example: (30, 40) gives 40 + (30 * 5 >> 4) = 49 against an exact 50.
        return dx + (dy * 5 >> 4);
    }

    public static void requestPause() {
        pauseRequested = true;
    }

    /**
     * Sizes a paddle for the level's paddle type, moves it to that level's row keeping its X, and
     * picks the paddle tile layer of that type.
     */
    private void setTypeConfig(int type) {
        this.type = typeLane[type];
        this.width = widthByType[this.type];
        this.height = heightByType[this.type];
        this.setPosition(posX, spawnYByLevel[type]);
        this.hotX = hotXByType[this.type];
        this.hotY = 50;
        this.frameSet = tileSets[this.kind][this.type];
    }

    /**
     * Applies damage to a block and returns what its life did not absorb: life 2 hit for 3 ends at
     * -1, absorbs 2 and returns 1. Types 2 and 6 absorb everything without breaking.
     */
    private int damageBlock(int damage) {
        if (!this.done) {
            int use;
            boolean expired;
            this.life -= damage;
            if (this.life <= 0) {
                expired = true;
                use = damage + this.life;
            } else {
                expired = false;
                use = damage;
            }
            damage -= use;
            switch (this.type) {
                // Type 4 exploding: touching blocks get a delayed hit and touching enemies 2
                // damage; a surviving variant-1 block regrows after 120 ticks.
                case 4: {
                    if (expired) {
                        notifyNeighbors(2);
                        notifyNeighbors(3);
                        break;
                    }
                    if (this.variant != 1) break;
                    this.timer = 120;
                    setFrames(shotSeq);
                    this.stateId = 3;
                    break;
                }
                // Type 3 drops an item on breaking, otherwise shows fallSeq.
                case 3: {
                    if (expired) {
                        spawnEffectAt(chooseAction(), posX, posY);
                        break;
                    }
                    setFrames(fallSeq);
                    break;
                }
                // Types 0, 1 and 5 show damage by advancing their frame by the absorbed amount.
                case 0:
                case 1:
                case 5: {
                    if (expired) break;
                    this.frameIndex += use;
                    break;
                }
                case 6:
                case 2: {
                    expired = false;
                    use = 0;
                    this.life = 0;
                    damage = 0;
                }
            }
            // Any absorbed damage restarts the hint timer.
            if (use != 0) {
                hintTimer = 400;
            }
            if (expired) {
                this.finish();
            }
            // The host hears of every hit, even when nothing was absorbed.
            host.onBlockHit(this.variant, this.type, use, expired);
        }
        return damage;
    }

    /**
     * Reads assets after init has set host. The reads take no arguments, so their order is what
     * pairs each piece of data with its table: both trig tables, groupSizes[i] tile layers per
     * group, three kind-3 images, the banner layer and the two bar images.
     */
    public static void loadAssets() throws IOException {
        cosTable = host.readShortArray();
        sinTable = host.readShortArray();
        int i = 0;
        while (i < 7) {
            int n = groupSizes[i];
            tileSets[i] = new TileLayer[n];
            int j = 0;
            while (j < n) {
                tileSets[i][j] = host.loadTileLayer(tileX[i][j], tileY[i][j]);
                tileSets[i][j].offsetX = -tileOffsetX[i][j];
                tileSets[i][j].offsetY = -tileOffsetY[i][j];
                ++j;
            }
            ++i;
        }
        kindImages = new Image[3];
        i = 0;
        while (i < 3) {
            kindImages[i] = host.readImage();
            ++i;
        }
        shadowSet = host.loadTileLayer(24, 27);
        normalImage = host.readImage();
        flashImage = host.readImage();
    }

    /**
     * Enemy counterpart of damageBlock, returning unabsorbed damage. The goal enemy does not
     * vanish at once; it enters state 12, which plays the death frames and then a run of
     * explosions.
     */
    private int damageEnemy(int hp) {
        // Returns the damage not absorbed: life 3 hit for 5 absorbs 3 and returns 2. A survivor
        // plays its hurt frames in state 5; the goal's death also pauses play and, outside level
        // 0, calls host.setSelection. Any call on a live enemy, even at zero damage, marks it as
        // hit.
        int total;
        boolean dead;
        if (!this.done) {
            this.life -= hp;
            if (this.life <= 0) {
                dead = true;
                total = hp + this.life;
            } else {
                dead = false;
                total = hp;
            }
            hp -= total;
            if (dead) {
                if (this == goalEntity) {
                    countdown = 80;
                    setFrames(deathSeq);
                    this.stateId = 12;
                    pauseRequested = true;
                    playerReady = false;
                    if (levelIndex != 0) {
                        host.setSelection(0, false);
                    }
                } else {
                    spawnEvent(1);
                    this.done = true;
                }
            } else {
                if (this.type == 2) {
                    setFrames(hurtSeq);
                } else {
                    setFrames(hurtFrames[this.type][this.lane]);
                }
                this.stateId = 5;
            }
            if (total > 0) {
                host.onEnemyHit(this.type, total, dead);
            }
            this.pendingReset = true;
            this.justHit = true;
            if (total > 0) {
                hintTimer = 400;
            }
        }
        return hp;
    }

    public static void requestStop() {
        stopRequested = true;
    }

    /**
     * Damages a block and, for an idle type-2 block, starts its charge animation; returns the
     * leftover damage.
     */
    private int hitBlock(int hp) {
        int rest = damageBlock(hp);
        switch (this.type) {
            case 2: {
                if (this.stateId != 0) break;
                setFrames(chargeSeq);
                this.stateId = 2;
                break;
            }
            default: {
                return rest;
            }
        }
        return rest;
    }

    /**
     * Clears per-use state for configure; kind, type, variant, lane and position are set by the
     * caller.
     */
    private void reset() {
        this.width = 0;
        this.height = 0;
        this.hotX = 0;
        this.hotY = 0;
        this.trackDist = 0;
        this.velY = 0;
        this.velX = 0;
        this.phase = 0;
        this.timer = 0;
        this.cooldown = 0;
        this.pendingReset = false;
        this.justHit = false;
        this.setFrames((byte[]) null);
        this.stateId = 0;
        this.done = false;
    }

    /**
     * Shot update. Shots vanish under the banner, a pause or the level end. A shot with negative
     * velY stops at walls, the bar, blocks or enemies; any other shot checks only paddles.
     */
    private void updateCatch() {
        if (bannerActive || pauseRequested || finishing) {
            done = true;
            return;
        }
        advance();
        if (velY < 0) {
            checkTargets();
            scanTargets(2, 3);
            scanTargets(3, 5);
            switch (hitSide) {
                case 2: {
                    done = true;
                    break;
                }
                // A type-4 shot turns a type-6 block into a type-5 block sliding at 8 per tick in
                // +Y; other blocks except type 5 take hitPower damage.
                case 3: {
                    int sub = targetEntity.type;
                    if (this.type == 4 && sub == 6) {
                        targetEntity.type = 5;
                        targetEntity.setMoveVector(0, 8);
                        targetEntity.stateId = 1;
                    } else if (sub != 5) {
                        targetEntity.hitBlock(hitPower[this.type]);
                    }
                    done = true;
                    break;
                }
                case 5: {
                    targetEntity.damageEnemy(hitPower[this.type]);
                    done = true;
                    break;
                }
            }
        } else {
            scanTargets(1, 4);
            // A shot reaching a paddle calls resolveGoal on it.
            if (hitSide == 4) {
                targetEntity.resolveGoal();
                done = true;
            }
        }
        // On impact the shot rewinds to the contact point and leaves event 2 there.
        if (done) {
            chaseTarget(targetEntity);
            spawnEvent(2);
        }
        if (posY >= 2300) {
            done = true;
        }
    }

    /**
     * Hits live, non-leaving sprites of the group that overlap or touch this one: blocks get a
     * 3-tick cooldown before 2 damage, enemies take 2 at once.
     */
    private void notifyNeighbors(int group) {
        Sprite target = this;
        Sprite[] arr = groups[group];
        int i = groupCounts[group];
        while (--i >= 0) {
            Sprite e = arr[i];
            if (e == target || e.done || e.stateId >= 10 || !e.collidesWith(target)) continue;
            if (group == 2) {
                e.cooldown = 3;
                continue;
            }
            if (group != 3) continue;
            e.damageEnemy(2);
        }
    }

    /**
     * Bar sizing: level 4 forces the wide bar and other levels except 0 force it off. It changes
     * by 200 per tick within 0..2400, so it fully opens in 12 ticks, and stays centred since hotX
     * is half the width.
     */
    private void updateWidth() {
        if (levelIndex == 4) {
            fastMode = true;
        } else if (levelIndex != 0) {
            fastMode = false;
        }
        if (fastMode) {
            this.width += 200;
            if (this.width > 2400) {
                this.width = 2400;
            }
        } else {
            this.width -= 200;
            if (this.width < 0) {
                this.width = 0;
            }
        }
        this.hotX = this.width >> 1;
    }

    /**
     * Effect at this sprite's position; skipped when group 6 is full.
     */
    private void spawnEvent(int type) {
        Sprite e = acquire(6);
        if (e != null) {
            e.setKind(6, type);
            e.setPosition(posX, posY);
        }
    }

    private void updateScreen() {
        this.screenX = toScreenX(this.posX);
        this.screenY = toScreenY(this.posY);
    }

    private void advance() {
        this.posX += this.velX;
        this.posY += this.velY;
    }

    /**
     * Rescales velocity to length speedBase + speedBoost: (100, 0) with speed 40 becomes (40, 0);
     * a zero velocity stays zero.
     */
    private void clampVelocity() {
        int len = distance(this.velX, this.velY);
        if (len != 0) {
            this.velX = this.velX * (this.speedBase + this.speedBoost) / len;
            this.velY = this.velY * (this.speedBase + this.speedBoost) / len;
        }
    }

    /**
     * Clears the previous contact; bounceX and bounceY default to the sprite's own velocity so
     * chaseTarget(null) rewinds along it. The shared targetEntity is cleared too.
     */
    private void clearCollision() {
        this.hitDy = 0;
        this.hitDx = 0;
        this.bounceX = this.velX;
        this.bounceY = this.velY;
        targetEntity = null;
        this.hitSide = 0;
    }

    /**
     * Finds wall and bar contacts earlier than the current one. Walls stand at left 0, right 2400
     * and top 0, with none at the bottom. Example: left edge at -10 moving -40 gives angle 256 -
     * 64 = 192.
     */
    private void checkTargets() {
        int lowX = this.posX - this.hotX;
        int lowY = this.posY - this.hotY;
        if (lowX < 0 && this.velX < 0) {
            int ang = 256 - lowX * 256 / this.velX;
            if (ang < this.angle) {
                this.hitDx = lowX;
                this.hitDy = 0;
                this.angle = ang;
                this.hitSide = 2;
            }
        }
        int hiX = lowX + this.width - 2400;
        if (hiX >= 0 && this.velX > 0) {
            int ang = 256 - hiX * 256 / this.velX;
            if (ang < this.angle) {
                this.hitDx = hiX;
                this.hitDy = 0;
                this.angle = ang;
                this.hitSide = 2;
            }
        }
        if (lowY < 0 && this.velY < 0) {
            int ang = 256 - lowY * 256 / this.velY;
            if (ang < this.angle) {
                this.hitDx = 0;
                this.hitDy = lowY;
                this.angle = ang;
                this.hitSide = 2;
            }
        }
        // The bottom bar counts only while it has width and the mover goes in +Y.
        if (this.velY > 0 && emptyEntity.width > 0 && emptyEntity.checkHit(this, this.angle)) {
            this.hitDx = emptyEntity.hitDx;
            this.hitDy = emptyEntity.hitDy;
            this.angle = emptyEntity.angle;
            this.hitSide = 2;
            targetEntity = emptyEntity;
        }
    }

    /**
     * Ball speed: 2 per boostLevel up to 12, plus the type's base and the mode's bonus; type 1
     * with boostLevel 3 gives 6 + 48 = 54.
     */
    private int computeSpeed() {
        int s = this.boostLevel * 2;
        int c = s > 12 ? 12 : s;
        int l = mode >= 0 ? levelBonus[mode] : 0;
        return c + typeBonus[this.type] + l;
    }

    /**
     * Launches a waiting ball toward spawnPoint at speed 40 and sets playerReady, which enables
     * enemy attacks, turret fire and the out-of-balls check.
     */
    private void startPursuit() {
        this.boostLevel = 0;
        this.velX = spawnPoint.posX - this.posX;
        this.velY = spawnPoint.posY - this.posY;
        this.speedBase = 40;
        this.accel = 0;
        this.speedBoost = 0;
        clampVelocity();
        this.stateId = 1;
        hintTimer = 400;
        playerReady = true;
    }

    // Moves through one frame in steps, resolving every contact along the way.
    private void runCollisionLoop() {
        // safety sums the fractions of the step used, in 256ths. Each pass moves a full step,
        // accepts contacts no later than the remaining 256 - safety and rewinds to the earliest,
        // so one tick moves the ball one velocity in total, split at each contact.
        int safety = 0;
        while (safety < 256) {
            int limit;
            boolean incremental;
            advance();
            clearCollision();
            checkTargets();
            if (velY > 0) {
                scanTargets(1, 4);
            }
            scanTargets(2, 3);
            scanTargets(3, 5);
            switch (hitSide) {
                // No contact: moves only the rest of the step, which ends the loop; at posY 2300
                // with the bar out, or 2200 without, the ball starts falling out.
                case 0: {
                    limit = emptyEntity.width > 0 ? 2300 : 2200;
                    if (posY >= limit) {
                        this.stateId = 11;
                    }
                    chaseTarget(null);
                    break;
                }
                // Wall or bar: a bar hit flashes it and turns off fastMode so it shrinks.
                case 2: {
                    host.playSound(8);
                    if (targetEntity == emptyEntity) {
                        flashTimer = 1;
                        fastMode = false;
                    }
                    bounce(null);
                    break;
                }
                case 5: {
                    targetEntity.damageEnemy(stepSpeed);
                    bounce(targetEntity);
                    break;
                }
                // Block: pass-through ball types go on while damage remains and, once a block
                // absorbs all of it, drop to 1 damage until a paddle hit or ball-type change
                // restores stepSpeed; other types bounce with full damage.
                case 3: {
                    stepSpeed = targetEntity.hitBlock(stepSpeed);
                    incremental = flagByType[this.type];
                    if (incremental) {
                        if (stepSpeed > 0) {
                            chaseTarget(targetEntity);
                            break;
                        }
                        stepSpeed = 1;
                    } else {
                        stepSpeed = stepSpeeds[this.type];
                    }
                    bounce(targetEntity);
                    break;
                }
                // Paddle: after the rebound the rest of the step is dropped, since angle is set so
                // that the sum reaches 256.
                case 4: {
                    followTarget(targetEntity);
                    this.angle = 256 - safety;
                }
            }
            safety += this.angle;
            this.angle = 256 - safety;
        }
    }

    /**
     * Body paired with this paddle's slot, or null if this is not a live paddle.
     */
    private CharacterSprite findOwnBody() {
        Sprite[] list = groups[1];
        CharacterSprite body = null;
        int i = groupCounts[1];
        while (--i >= 0) {
            if (list[i] == this) {
                body = bodies[i];
            }
        }
        return body;
    }

    /**
     * Handles a shot reaching this paddle. Levels 5 and 6 ignore it. With more than one paddle
     * below state 10, this one leaves. Otherwise multiplayer pauses play and reports a lost ball,
     * level 0 freezes the paddles for 25 ticks, and other levels call host.setSelection.
     */
    private void resolveGoal() {
        boolean cleared = countFree() > 1;
        boolean incremental = levelIndex == 5 || levelIndex == 6;
        if (incremental) return;
        if (cleared) {
            CharacterSprite body = findOwnBody();
            body.setState(-1, 6);
            body.startEffect();
            this.stateId = 15;
            return;
        }
        if (multiplayer) {
            playerReady = true;
            pauseRequested = true;
            host.onBallLost();
            return;
        }
        if (levelIndex == 0) {
            pauseTimer = 25;
            setStateAll(5, 0);
        } else {
            host.setSelection(0, false);
        }
    }

    /**
     * Maps a per-kind index to configure's type, variant and lane: blocks through the two block
     * tables, enemies through laneIndex and laneSign, other kinds directly.
     */
    public final void setKind(int kind, int typeIndex) {
        if (kind == 2) {
            this.configure(2, blockTypeByIndex[typeIndex], blockVariantByIndex[typeIndex], -1);
        } else if (kind == 3) {
            this.configure(3, laneIndex[typeIndex], 0, laneSign[typeIndex]);
        } else {
            this.configure(kind, typeIndex, 0, -1);
        }
    }

    /**
     * Reinitialises this sprite as the given kind with its box, life, first frames and tile layer.
     * Type-2 blocks add to shotCount and a type-2 enemy becomes goalEntity. The bar (kind 7)
     * returns early with no tile layer or frames.
     */
    public final void configure(int kind, int type, int variant, int lane) {
        this.kind = kind;
        this.type = type;
        this.variant = variant;
        this.lane = lane;
        reset();
        byte[] pattern = null;
        int tile = 0;
        switch (this.kind) {
            case 6: {
                tile = 0;
                pattern = eventFrames[this.type];
                tile += eventFrameBase[this.type];
                break;
            }
            case 2: {
                this.width = kindWidth[this.variant];
                this.height = kindHeight[this.variant];
                this.hotX = kindHotX[this.variant];
                this.hotY = kindHotY[this.variant];
                switch (this.type) {
                    case 3: {
                        pattern = blinkSeq;
                        break;
                    }
                    case 4: {
                        if (this.variant != 1) break;
                        pattern = deadSeq;
                        break;
                    }
                    case 5:
                    case 6: {
                        pattern = fieldSeq;
                        break;
                    }
                    case 2: {
                        ++shotCount;
                        break;
                    }
                }
                tile = 0;
                tile += kindFrame[this.variant];
                this.life = lifeTable[this.variant][this.type];
                break;
            }
            case 0: {
                this.width = 90;
                this.height = 90;
                this.hotX = 40;
                this.hotY = 40;
                tile = 0;
                break;
            }
            case 5: {
                this.width = 100;
                this.height = 200;
                this.hotX = 50;
                this.hotY = 100;
                pattern = frameSeqByType[this.type];
                this.stateId = 1;
                break;
            }
            case 4: {
                this.width = 200;
                this.height = 200;
                this.hotX = 100;
                this.hotY = 100;
                // Items have no sequence, so their type is their tile frame.
                this.frameIndex = type;
                this.stateId = 1;
                break;
            }
            case 3: {
                this.width = width3ByType[this.type];
                this.height = height3ByType[this.type];
                this.hotX = hotXByKind3[this.type];
                this.hotY = hotY3ByType[this.type];
                tile = 0;
                tile += this.type;
                if (this.type == 2) {
                    goalEntity = this;
                    this.life = lifeByMode[mode];
                } else {
                    this.life = life3ByType[this.type];
                }
                pattern = this.type == 2 ? idleSeq : walkFrames[this.type][this.lane];
                this.stopMoving();
                this.stateId = stateAfterSpawn[this.type];
                break;
            }
            case 1: {
                pattern = sfxSeq;
                break;
            }
            case 7: {
                this.width = 0;
                this.height = 80;
                this.hotX = 0;
                this.hotY = 40;
                this.frameIndex = -1;
                return;
            }
        }
        if (pattern != null) {
            this.setFrames(pattern);
        }
        this.frameSet = tileSets[this.kind][tile];
    }

    /**
     * Puts the sprite just outside one field edge: 0 right, 1 left, otherwise top. With scrolling,
     * trackDist is the way back to where it stood, so state-1 movement stops once it has come back
     * in that far.
     */
    public final void setPosition(int edge, boolean scrolling) {
        if (edge == 0) {
            this.posX = hotX + 2400;
        } else if (edge == 1) {
            this.posX = hotX - this.width;
        } else {
            this.posY = hotY - this.height;
        }
        if (scrolling) {
            this.trackDist = (originX - posX) + (originY - posY);
        }
        this.setPosition(posX, posY);
        this.stateId = 1;
    }

    /**
     * Places the sprite in grid cell (offsetX, offsetY) of 240 by 120 world units. Blocks are
     * offset to their hot spot and extend maxY; enemies take their lane's X offset and start 480
     * lower, the walkers' top limit.
     */
    public final void setOffset(int offsetX, int offsetY) {
        int ox = offsetX * 240;
        int oy = offsetY * 120;
        if (this.kind != 2) {
            if (this.kind == 3) {
                ox = this.type == 2 ? (ox += spawnOffsets[this.type][0]) : (ox += spawnOffsets[this.type][this.lane]);
                oy += 480;
            }
        } else {
            int bottom = oy + this.height;
            if (bottom > maxY) {
                maxY = bottom;
            }
            ox += this.hotX;
            oy += this.hotY;
        }
        this.setPosition(ox, oy);
    }

    public final void setMoveVector(int vx, int vy) {
        this.velX = vx;
        this.velY = vy;
    }

    /**
     * Shows the block's crack sequence from its variant's tile layer in state 8; the normal look
     * returns through updateState when it ends.
     */
    public final void prepareWait() {
        this.frameSet = tileSets[2][hitFrameByVariant[this.variant]];
        setFrames(crackSeq);
        this.stateId = 8;
    }
}
