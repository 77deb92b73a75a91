/*
 * Runs the in-play screen of a falling game. changeState builds a level over a series of numbered
 * loading steps. runFrame then advances fixed time steps of input, camera, physics, pickups,
 * collisions, tutorial pauses and a computer racer, and paint draws the world, HUD and result
 * panels from the same fields. One inherited state number links them: runFrame changes it with
 * setState and reads it to pick physics and camera rules, paint reads it to pick poses and panels,
 * and updateSound picks music from it. The player and racer positions are 24.8 fixed point, while
 * coins, obstacles, clouds and the goal marker are kept in whole pixels. The loading steps must
 * run before runFrame, because they create the entities, the random source and the message box
 * that every frame uses.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Much of the working data is static or inherited from BaseScreen (state, shadowState, camera,
 * gameTime, key bits), so energy, the wind flags and the physics tuning outlive a single instance
 * until load step 1 sets them again.
 */
public final class GameScreen extends BaseScreen implements Screen {
    /**
     * Player physics tuning, set in load step 1. Each step adds gravity*STEP>>8 to velY, and each
     * held steering key adds moveAccel to velX (wind adds half of it). While steering, lift grows
     * by liftStep up to maxLift and is subtracted from velY.
     */
    private static int gravity;
    private static int moveAccel;
    private static int liftStep;
    private static int maxLift;
    /**
     * Cleared and refilled on every paint rather than reallocated, like the other HUD buffers.
     */
    private StringBuffer scoreText = new StringBuffer();
    /**
     * Racer tuning chosen from characterSet in load step 1. Set 2 copies the player's values
     * (2816, 768, 128, 170); any other set gives less gravity (2304), more sideways push (1280)
     * and a smaller lift cap (85).
     */
    private static int shadowGravity;
    private static int shadowMoveAccel;
    private static int shadowLiftStep;
    private static int shadowMaxLift;
    /**
     * Both texts are read in load step 2. pressStartText blinks in state 1 after three seconds.
     * endingText is shown once, in state 104, after the sixteenth level is completed.
     */
    private String pressStartText;
    private String endingText;
    /**
     * paint sets this to 1 before it indexes characterSprites for the racer, so the racer always
     * draws from row 1.
     */
    private static int shadowSpriteSet;
    /**
     * Highest valid index into LevelData.levelLengths.
     */
    public static int lastLevelIndex = LevelData.levelLengths.length - 1;
    /**
     * Rewritten whenever state 101 is painted, as two-digit minutes, seconds and hundredths, for
     * example 01:23:45.
     */
    public static String lastTimeText = "00:00:00";
    /**
     * Leaving state 102 sets levelsUnlocked to ++levelsCompleted when the played level is at or
     * past levelsUnlocked and fewer than 16 are unlocked. For example, with both at 3 and level 3
     * won, both become 4.
     */
    public static int levelsCompleted;
    public static int levelsUnlocked;
    /**
     * Indexed by level / 8; a group's counter goes up when the finished level is at or beyond its
     * current value.
     */
    public static int[] groupProgress = new int[5];
    /**
     * Filled in load step 2. tutorialStep indexes it, and the chosen entry is wrapped into
     * tutorialLines.
     */
    private String[] tutorialTexts;
    /**
     * paintTutorial shows the text only while blinkTimer modulo this period lies in the upper half
     * of the period.
     */
    private static final int BLINK_PERIOD = LevelData.blinkPeriod;
    /**
     * runFrame adds the elapsed milliseconds here; only its remainder modulo BLINK_PERIOD is read.
     */
    private int blinkTimer;
    private StringBuffer energyText = new StringBuffer();
    private StringBuffer distanceText = new StringBuffer();
    private StringBuffer remainingText = new StringBuffer();
    private int frameCounter;
    /**
     * Load step 1 sets the first step of each tutorial level (0, 5 or 11 for levels 0, 1 and 2).
     * runFrame moves it on by one whenever tutorialStepDone is set.
     */
    public static int tutorialStep;
    /**
     * Set by the step handlers in runFrame or by paint when the goal flags clear. The next non-15
     * step of runFrame consumes it, advancing tutorialStep and forcing tutorialLines to be
     * rewrapped.
     */
    private boolean tutorialStepDone;
    /**
     * Slot 0 holds the coin count, slot 1 the obstacle count and slot 4 the cloud count. Each loop
     * bounds itself by these values, not by the array lengths.
     */
    private int[] objectCounts = new int[10];
    /**
     * Created in load step 1 and set to null by unload, so randomRange and randomUpTo can only run
     * between the two.
     */
    private Random random;
    /**
     * Wrapped lines of tutorialTexts[tutorialStep]; null means they must be rebuilt on the next
     * step, and paintTutorial draws nothing while it is null.
     */
    private String[] tutorialLines;
    // positions and velocities are 24.8 fixed point
    private int playerX;
    private int playerY;
    /**
     * Each step adds velX*STEP>>8 to playerX; velY works the same way on playerY, and positive
     * velY moves the player down the world.
     */
    private int velX;
    private int velY;
    /**
     * Subtracted from velY every flight step. It builds while a steering key is held and drops to
     * 0 with no key, when diving, and in states 13 and 14. The racer's lift terms also read this
     * player value.
     */
    private int lift;
    /**
     * worldHeight minus the player's pixel y, recomputed each step for the HUD distance readout.
     */
    private int remainingDistance;
    /**
     * The tape sprites form a vertical strip at x = 20. paint tiles tapeSprite over tapeLength
     * pixels and caps the strip with the top, end and base pieces.
     */
    private Sprite tapeSprite;
    private Sprite tapeTopSprite;
    private Sprite tapeEndSprite;
    private Sprite windLeftSprite;
    private Sprite windRightSprite;
    private Sprite tapeBaseSprite;
    /**
     * Animated and drawn beside the player while energy is 20 or less.
     */
    private Sprite lowEnergySprite;
    /**
     * Created only in mode 5; it is animated and drawn while the player is within 3000 pixels
     * above the goal marker.
     */
    private Sprite goalArrowSprite;
    private Sprite energyIconSprite;
    private Sprite timerIconSprite;
    private Sprite scoreIconSprite;
    private Sprite skySprite;
    /**
     * Recomputed every flight step from LevelData.windZones[level]. windLeft is true when the
     * player's pixel y is strictly inside [zone0, zone0 + zone1], and windRight likewise for zone2
     * and zone3.
     */
    private static boolean windRight;
    private static boolean windLeft;
    // the computer-controlled racer in mode 5
    private int shadowX;
    private int shadowY;
    /**
     * Each step moves shadowX and shadowY by shadowVelX*STEP>>8 and shadowVelY*STEP>>8, in the
     * same 24.8 units as the player.
     */
    private int shadowVelX;
    private int shadowVelY;
    /**
     * Best score per level, indexed by [level / 8][level % 8]. Two groups of eight give sixteen
     * slots, which saveLevelRecord fills and updateGroupTotal sums.
     */
    public static int[][] levelScores = new int[2][8];
    private int goal;
    /**
     * In mode 4 this is worldHeight - 500 and is recomputed whenever the world doubles; otherwise
     * it is half the world height minus 150, for example 4850 for a 10000-pixel level.
     */
    private int tapeLength;
    /**
     * The part of tapeLength that does not fill a whole tile. paint shifts the tiles by it so they
     * end flush with the end piece. For example, 4850 with 64-pixel tiles leaves 50.
     */
    private int tapeOffset;
    /**
     * Per-level cost. In mode 5 it is charged once for each percent of world height the camera
     * moves down, and once per second while the player waits in state 1 after the first three
     * seconds.
     */
    private int energyDrain;
    /**
     * Energy given per coin outside mode 4; mode 4 gives a fixed 5 per coin.
     */
    private int energyBonus;
    /**
     * Only the value 2 changes anything here: it makes the racer's tuning equal the player's.
     */
    public static int characterSet = 0;
    /**
     * Taken from the obstacle sprite in createObstacles. Obstacles are stored by their centre, so
     * collision boxes start half these sizes to the left and above.
     */
    private static int obstacleWidth;
    private static int obstacleHeight;
    /**
     * Reset while in state 1 and increased by STEP in states 2 to 12. It feeds the mode 4 timer
     * and the result panels.
     */
    private int elapsedTime;
    /**
     * The phase given to the goal marker when either racer touches it. paint hides the marker in
     * this phase, and the contact checks refuse a second claim.
     */
    private static int collectedState = 1;
    /**
     * Kept between 0 and 100. runFrame clamps the top each frame and after each coin; reaching 0
     * or less ends the run.
     */
    private static int energy;
    /**
     * Milliseconds spent in the outer wind band. Going past LevelData.maxWindTime[level] ends the
     * run; leaving the wind or returning toward the centre resets it.
     */
    private static int windTime;
    /**
     * Per group of eight levels. The two percentages set the widths of the outer band (state 5)
     * and the inner band (state 6) on each side of the centre line while wind blows.
     */
    private static int windOuterPercent;
    private static int windInnerPercent;
    /**
     * Length fixed by createCoins. A y of 0 marks a coin as gone for good, because every loop
     * skips it. A y of 1 parks it far above the camera, so the respawn check moves it again on the
     * next step.
     */
    private Entity[] coins;
    private int coinsCollected;
    private int shadowCoinsCollected;
    /**
     * Bounds of the coin sprite. Collision uses a box of this size centred on the coin; paint adds
     * the offsets to cull off-screen coins.
     */
    private int coinWidth;
    private int coinHeight;
    private int coinOffsetX;
    private int coinOffsetY;
    private Entity[] obstacles;
    private int obstacleHits;
    /**
     * Used for ranking in mode 5. It is raised by coins, tricks, obstacle bonuses, the goal and
     * staying below the racer, and lowered by bad hits and clouds. Some paths clamp it at 0, and
     * saveLevelRecord stores 0 for any negative score.
     */
    private int score;
    /**
     * Set when the player claims the goal marker or by a cheat key. The next landing then goes to
     * state 14 instead of state 13.
     */
    private boolean levelEnded;
    /**
     * Set when the racer claims the goal marker; the racer's own landing then goes to state 14
     * instead of 13.
     */
    private boolean shadowReachedGoal;
    /**
     * The three hint flags each make paint queue a hint animation near the bottom of the screen.
     * runFrame clears all three in states 12 to 16.
     */
    private boolean steerHintVisible;
    private boolean jumpHintVisible;
    private boolean diveHintVisible;
    /**
     * gameTime recorded when state 100 is handled; hint animations are timed from it.
     */
    private int hintStartTime;
    private BitmapFont hudFont;
    private BitmapFont titleFont;
    private BitmapFont messageFont;
    /**
     * Clouds drift upward by their speed each step. Touching one bounces the player sideways and
     * back up, then pops the cloud.
     */
    private Entity[] clouds;
    /**
     * Created only in mode 5, and read by every mode 5 branch of runFrame and paint, so those
     * branches depend on load step 1 having run in mode 5.
     */
    private Entity goalMarker;
    /**
     * Offsets and size from the cloud sprite's bounds. The collision box starts at x +
     * cloudOffsetX and y + cloudOffsetY rather than being centred.
     */
    private int cloudOffsetX;
    private int cloudOffsetY;
    private int cloudWidth;
    private int cloudHeight;
    private int goalW;
    private int goalH;
    /**
     * Row 0 holds the player's pose sprites and row 1 the racer's; each pose is a one-element
     * array. paint picks the pose index from the state, using 16 or 17 for sideways speed, 1 for
     * rising and 6 for state 12, and reads element 0. Load step 60 rewinds some of these same ids.
     */
    private int[][][] characterSprites = {{{65591}, {65589}, {65603}, {65605}, {65585}, {65610}, {65581}, {65570}, {65593}, {65575},
            {65590}, {65597}, {-1}, {65612}, {-1}, {65565}, {65557}, {65554}},
            {{65613}, {65577}, {65572}, {65586}, {65611}, {65558}, {65571}, {65606}, {65551}, {65599}, {65604}, {65568},
            {-1}, {65574}, {-1}, {65584}, {65576}, {65578}}};
    /**
     * Sum of each group's eight levelScores entries, rebuilt by updateGroupTotal.
     */
    private static int[] groupTotals = new int[2];
    /**
     * Set at the start of each runFrame: false in states 100 to 103 and true otherwise.
     */
    public static boolean gameplayActive;
    /**
     * Set by the first overlap between the racer and the player. After that, any overlap of the
     * racer's 50 by 50 box with the player puts the racer into state 9.
     */
    private boolean shadowContact;
    /**
     * Top and bottom colours of the full-screen gradient, copied from LevelData for the current
     * level at load.
     */
    private int[] backgroundColors = new int[2];
    /**
     * Stays -1 until load step 1 copies GameSettings.gameMode. Steps 52 and 55 and all frame logic
     * read it afterwards.
     */
    private static int mode = -1;
    /**
     * Camera depth as a whole percent of world height at the previous step. -1 means there is no
     * baseline yet, so the first step after loading drains no energy.
     */
    private int lastCameraPercent;
    /**
     * True on steps where the dive input is applied; when it is false, state 11 drops back to
     * state 3.
     */
    private boolean diving = false;
    /**
     * Milliseconds the dive key has been held in state 3. Going past 200 enters state 11; steering
     * or releasing the key resets it.
     */
    private int diveHoldTime;
    private int tutorialTimer;
    /**
     * While true, paintTutorial draws the current tutorial lines, and each step handler waits for
     * tutorialConfirmed to finish its step.
     */
    private boolean tutorialActive;
    private boolean steeredLeft;
    private boolean steeredRight;
    /**
     * Set when fire is pressed in state 17; the active step handler clears it and marks the step
     * done.
     */
    private boolean tutorialConfirmed;
    /**
     * Set after the dive key has been held for 4000 ms while the step 1 prompt is active.
     */
    private boolean diveHeld;
    /**
     * Set by paint while a goal flag is up. Once both flags are clear again, paint marks the
     * current tutorial step done one time and clears this.
     */
    private boolean goalMessageShown;
    /**
     * Counts milliseconds while the player waits in state 1 in mode 5; every full second costs
     * energyDrain.
     */
    private int drainTimer;
    /**
     * The camera keeps the player cameraOffset pixels below its top edge. State 15 grows it each
     * step so the player drops out of view; afterwards normal play shrinks it one pixel per step
     * until the usual quarter-screen gap returns.
     */
    private int cameraOffset;
    private boolean cameraLag;
    /**
     * paint moves this down by 100 each call, modulo 3000, so it cycles through 30 values (3000
     * becomes 2900, 100 becomes 0, 0 becomes 2900). Text blinks compare it with 1000 or 2000.
     */
    private int blinkClock = 3000;
    private MessageBox messageBox;
    /**
     * True while the player's pixel y modulo 5000 lies strictly between 4500 and 5000, which lets
     * paint show the rounded distance for that stretch.
     */
    private boolean showDistanceMarker;
    /**
     * Milliseconds the racer has spent on screen in a gliding state. Going past 10000 forces it to
     * dive.
     */
    private int shadowVisibleTime;
    /**
     * Each full second in mode 5 gives +3 when the player is deeper than the racer, and otherwise
     * takes 2, with nothing lower than 0.
     */
    private int scoreTimer;

    /**
     * Only stores the fonts. All level data is built later by changeState, and paint shows a blank
     * white screen until loaded is true.
     */
    public GameScreen(BitmapFont hudFont, BitmapFont messageFont, BitmapFont titleFont) {
        this.hudFont = hudFont;
        this.messageFont = messageFont;
        this.titleFont = titleFont;
        loaded = false;
    }

    /**
     * Returns 100 while loaded is false and 0 once load step 1 has set it.
     */
    public final int getLoadPercent() {
        if (!loaded) {
            return 100;
        }
        return 0;
    }

    /**
     * Resets the shared message box and gives it title text 8. Every caller then adds one line and
     * sets mode 4 before changing state.
     */
    private void showMenu() {
        messageBox.init(1, 1, Graphics.HCENTER | Graphics.VCENTER);
        messageBox.setTitle(Platform.getText(8), null, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Loading is split into numbered steps. Steps with a case do screen-specific work, and any
     * other number is passed to ResourceManager.load. Step 1 sets mode and level, which steps 52,
     * 55 and 60 read, and it does nothing once loaded is true. Step 2 creates the message box that
     * runFrame uses on every frame.
     */
    public final void changeState(int step) {
        switch (step) {
            case 1:
                if (!loaded) {
                    mode = GameSettings.gameMode;
                    setState(1);
                    random = new Random();
                    // worldWidth << 7 is half the width in 24.8 units, and 5120 is pixel 20.
                    // worldWidth is reassigned further down, and runFrame recenters playerX from
                    // the new width when it sees state 99.
                    playerX = worldWidth << 7;
                    playerY = 5120;
                    obstacleHits = 0;
                    energy = 100;
                    windTime = 0;
                    levelEnded = false;
                    shadowReachedGoal = false;
                    shadowVisibleTime = 0;
                    // Half a screen; the state 15 camera grows it and the default camera shrinks
                    // it back.
                    cameraOffset = screenHeight >> 1;
                    cameraLag = false;
                    lastCameraPercent = -1;
                    if (mode == 5) {
                        shadowX = worldWidth << 7;
                        shadowY = 5120;
                    }
                    if (mode == 5) {
                        shadowContact = false;
                        score = 0;
                        worldWidth = screenWidth;
                        System.out.println(new StringBuffer().append("Level NO :").append(level).toString());
                        // Level length comes from the table for the selected level, so level must
                        // be a valid index there (see lastLevelIndex).
                        worldHeight = LevelData.levelLengths[level];
                        goal = worldHeight / 10;
                        objectCounts[0] = LevelData.objectCounts[level][0];
                        objectCounts[1] = LevelData.objectCounts[level][1];
                        objectCounts[4] = LevelData.objectCounts[level][4];
                        // Obstacles are placed from the level's counts before the goal marker
                        // exists; the goal-distance checks only run later, in runFrame.
                        createObstacles(LevelData.objectCounts[level][1]);
                        createClouds(LevelData.objectCounts[level][4]);
                        // The goal sprite's bounds become the marker's hit box; setTime(0) rewinds
                        // the shared sprite before it is measured.
                        Sprite goalSprite = BaseScreen.getSprite(65573);
                        goalSprite.setTime(0);
                        goalW = goalSprite.getBounds().width;
                        goalH = goalSprite.getBounds().height;
                        if (goalMarker == null) {
                            goalMarker = new Entity();
                        }
                        // Keeps the marker in the middle half of the screen. With a 240-pixel
                        // screen, x falls from 60 up to 179.
                        goalMarker.x = randomRange(screenWidth >> 2, screenWidth - (screenWidth >> 2));
                        // The marker sits 1500 pixels above the bottom of the world, so a player
                        // who misses it still lands below it.
                        goalMarker.y = worldHeight - 1500;
                        goalMarker.spriteId = 65573;
                        setEntityState(goalMarker, 0);
                        // Moving startTime ahead makes getEntityTime return 0 until gameTime
                        // catches up, so the animation starts after a random delay of up to one
                        // cycle.
                        goalMarker.startTime += randomUpTo(goalSprite.getDuration());
                    } else {
                        // Other modes pick a level from 0 to 15 at random for the per-level
                        // tables. The world is 100000 deep, and goal works out to 100000 / 10 * 9
                        // / 10 = 9000.
                        level = randomUpTo(15);
                        worldWidth = screenWidth;
                        worldHeight = 100000;
                        goal = worldHeight / 10;
                        goal *= 9;
                        goal /= 10;
                        objectCounts[0] = 1;
                        objectCounts[1] = 2;
                        objectCounts[4] = 2;
                        createObstacles(2);
                        createClouds(2);
                    }
                    // These four tape pieces are created once and kept across loads, while the
                    // icon and wind sprites below are fetched or rebuilt on every load.
                    if (tapeSprite == null) {
                        tapeSprite = new Sprite(65602);
                    }
                    if (tapeTopSprite == null) {
                        tapeTopSprite = new Sprite(65596);
                    }
                    if (tapeEndSprite == null) {
                        tapeEndSprite = new Sprite(65600);
                    }
                    if (tapeBaseSprite == null) {
                        tapeBaseSprite = BaseScreen.getSprite(65594);
                    }
                    if (mode == 5) {
                        goalArrowSprite = BaseScreen.getSprite(65562);
                        scoreIconSprite = new Sprite(65616);
                    } else {
                        timerIconSprite = new Sprite(65615);
                    }
                    energyIconSprite = new Sprite(65614);
                    windLeftSprite = BaseScreen.getSprite(65563);
                    windRightSprite = BaseScreen.getSprite(65582);
                    lowEnergySprite = BaseScreen.getSprite(65592);
                    if (skySprite == null) {
                        skySprite = new Sprite(65579);
                    }
                    backgroundColors[0] = LevelData.backgroundColors[level][0];
                    backgroundColors[1] = LevelData.backgroundColors[level][1];
                    // Mode 4 runs the tape nearly the full depth from pixel 500. Other modes start
                    // it near mid-world and size it to half the depth minus 150.
                    if (mode == 4) {
                        tapeLength = worldHeight - 500;
                    } else {
                        tapeLength = (worldHeight >> 1) - 150;
                    }
                    tapeOffset = tapeLength % tapeSprite.getHeight();
                    energyDrain = LevelData.energyDrain[level];
                    energyBonus = LevelData.energyBonus[level];
                    // Wind band widths are shared by blocks of eight levels, so levels 0 to 7 read
                    // index 0.
                    windOuterPercent = LevelData.windOuterPercent[level / 8];
                    windInnerPercent = LevelData.windInnerPercent[level / 8];
                    gravity = 2816;
                    moveAccel = 768;
                    liftStep = 128;
                    maxLift = 170;
                    shadowGravity = characterSet == 2 ? 2816 : 2304;
                    shadowMoveAccel = characterSet == 2 ? 768 : 1280;
                    shadowLiftStep = characterSet == 2 ? 128 : 85;
                    shadowMaxLift = characterSet == 2 ? 170 : 85;
                    // Only the first three levels of mode 5 preset a tutorial step. Level 2 also
                    // clears the wind flags so that step 11 waits for the player to actually enter
                    // a zone.
                    if (mode == 5) {
                        if (level == 0) {
                            tutorialActive = false;
                            tutorialStep = 0;
                        }
                        if (level == 1) {
                            tutorialActive = false;
                            tutorialStep = 5;
                        }
                        if (level == 2) {
                            tutorialActive = false;
                            windLeft = false;
                            windRight = false;
                            tutorialStep = 11;
                        }
                    }
                    // worldWidth equals screenWidth at this point, so the horizontal camera starts
                    // at 0 after clamping. The vertical start of 5000 is clamped to the world as
                    // well.
                    cameraX = (worldWidth >> 1) - (screenWidth >> 1);
                    cameraY = 5000;
                    cameraX = MathUtil.clamp(cameraX, worldWidth - screenWidth);
                    cameraY = MathUtil.clamp(cameraY, worldHeight - screenHeight);
                    coinsCollected = 0;
                    shadowCoinsCollected = 0;
                    // State 99 is a handoff: the first runFrame recenters the player, enters state
                    // 1 and starts the racer.
                    setState(99);
                    soundChanged = true;
                    loaded = true;
                    return;
                }
                break;
            case 2:
                {
                    // Copies the screen's texts and makes the message box. The tutorial table has
                    // 14 entries; some text ids appear more than once.
                    pressStartText = Platform.getText(44);
                    endingText = Platform.getText(45);
                    tutorialTexts = new String[]{Platform.getText(113), Platform.getText(112), Platform.getText(103), Platform.getText(104),
                            Platform.getText(106), Platform.getText(107), Platform.getText(110), Platform.getText(105),
                            Platform.getText(108), Platform.getText(109), Platform.getText(106), Platform.getText(111),
                            Platform.getText(111), Platform.getText(106)};
                    messageBox = new MessageBox();
                    messageBox.init(1, 1, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
            case 16:
                return;
            case 21:
                return;
            case 31:
                // Steps 31, 47 and 50 preload sprite sets. 31 covers the hint animations and 47
                // the world pieces used by this class; 50 loads row 0 of characterSprites, except
                // that it lists 65583 where the table holds -1.
                ResourceManager.getInstance().loadSprites(new int[]{65555, 65561, 65595, 65559, 65569});
                return;
            case 47:
                ResourceManager.getInstance().loadSprites(new int[]{65601, 65553, 65560, 65556, 65550, 65580, 65573, 65563, 65582, 65592, 65562, 65579});
                return;
            case 50:
                ResourceManager.getInstance().loadSprites(new int[]{65591, 65589, 65603, 65605, 65585, 65610, 65581, 65570, 65593, 65575, 65590, 65597,
                        65612, 65583, 65565, 65557, 65554});
                return;
            case 52:
                // Row 1 of characterSprites, the racer's poses, is loaded only in mode 5. In other
                // modes this step does nothing.
                if (mode == 5) {
                    ResourceManager.getInstance().loadSprites(new int[]{65613, 65577, 65572, 65586, 65611, 65558, 65571, 65606, 65551, 65599, 65604,
                            65568, 65574, 65567, 65584, 65576, 65578});
                    return;
                }
                break;
            case 55:
                // Coins come after the sprites are loaded because createCoins measures the coin
                // sprite. Mode 5 uses the level's count and other modes use one coin.
                createCoins(mode == 5 ? LevelData.objectCounts[level][0] : 1);
                return;
            case 58:
                return;
            case 60:
                {
                    // Rewinds the player's poses 2 and 4 (and the racer's in mode 5). In mode 5 it
                    // also rewinds the player's pose 3 when the level was won, or the racer's pose
                    // 3 otherwise.
                    ResourceManager.getInstance().getSprite(65603).setFrame(0);
                    if (mode == 5) {
                        ResourceManager.getInstance().getSprite(65572).setFrame(0);
                    }
                    ResourceManager.getInstance().getSprite(65585).setFrame(0);
                    if (mode == 5) {
                        ResourceManager.getInstance().getSprite(65611).setFrame(0);
                    }
                    if (mode == 5) {
                        if (levelEnded) {
                            ResourceManager.getInstance().getSprite(65605).setFrame(0);
                            return;
                        }
                        ResourceManager.getInstance().getSprite(65586).setFrame(0);
                    }
                    return;
                }
            case 61:
                ResourceManager.getInstance().finishLoading();
                return;
            default:
                ResourceManager.getInstance().load(step);
                break;
        }
    }

    /**
     * A score is stored when the slot is empty or lower. For example, a stored 120 becomes 200
     * after a score of 200, and an empty slot takes 0 from a score of -5.
     */
    private void saveLevelRecord() {
        if (levelScores[level / 8][level % 8] == 0 || levelScores[level / 8][level % 8] < score) {
            levelScores[level / 8][level % 8] = score < 0 ? 0 : score;
        }
    }

    /**
     * Rebuilds one group's total from scratch, so it stays correct after any single score changes.
     */
    public static void updateGroupTotal(int group) {
        groupTotals[group] = 0;
        for (int n = 0; n < 8; n++) {
            groupTotals[group] += levelScores[group][n];
        }
    }

    /**
     * Returns -1 to stay on this screen, or a screen number when play ends: 1 for command 9, or 4,
     * 10, 11, 12, 22 or 23 from the end states. updateTimers and nextFrame come from BaseScreen,
     * and each pass of the loop advances one fixed STEP of game time.
     */
    public final int runFrame(int elapsed) {
        if (state != 100 && state != 103 && state != 101 && state != 102) {
            gameplayActive = true;
        } else {
            gameplayActive = false;
        }
        int result = -1;
        blinkTimer += elapsed;
        // Masks frameCounter to 28 bits.
        frameCounter &= 0xfffffff;
        // Bit 0x20 is set from a command below, and this clears it from keyState on the next
        // frame, so it lasts only one frame of input.
        if ((keysPressed & 0x20) != 0) {
            keyState &= ~0x20;
        }
        if (energy > 100) {
            energy = 100;
        }
        // Soft commands become key bits. Commands 50, 53, 14 and 2 set 0x20, commands 7 and 55 set
        // 0x40 (read by the end states as an alternative choice), and command 9 leaves at once
        // with screen 1.
        if (pendingCommand != -1) {
            int command = pendingCommand;
            clearCommand();
            if (command == 9) {
                return 1;
            }
            if (command != 50 && command != 53 && command != 14 && command != 2) {
                if (command == 7 || command == 55) {
                    keyState |= 0x40;
                }
            } else {
                keyState |= 0x20;
            }
        }
        if (ResultPanel.current != null) {
            ResultPanel.current.update(elapsed);
        }
        messageBox.update(elapsed);
        updateTimers(elapsed);
        // Handoff from loading: the player is centred using the final worldWidth, and both runners
        // start the state 1 wait.
        if (state == 99) {
            playerX = worldWidth / 2 << 8;
            setState(1);
            if (mode == 5) {
                setShadowState(1);
            }
            soundChanged = true;
        }
        while (nextFrame()) {
            gameTime += STEP;
            tickTime += STEP;
            // The run timer is held at 0 while waiting and counts only during the flight states 2
            // to 12.
            switch (state) {
                case 1:
                    elapsedTime = 0;
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    elapsedTime += STEP;
                    break;
                default:
                    break;
            }
            // Copies keyState into keysPressed once per fixed step, before readInput.
            keysPressed = keyState;
            readInput();
            // camera follow
            switch (state) {
                // State 0 scrolls the camera up 30 pixels per step; the end of the loop stops the
                // scroll when it reaches the player.
                case 0:
                    cameraY -= 30;
                    break;
                case 12:
                    cameraX = (playerX >> 8) - (screenWidth >> 1);
                    cameraY = (playerY >> 8) - (screenHeight >> 1);
                    cameraX = MathUtil.clamp(cameraX, worldWidth - screenWidth);
                    cameraY = MathUtil.clamp(cameraY, worldHeight - screenHeight);
                    break;
                // State 15 keeps raising cameraOffset, so the camera rises away from the falling
                // player; the check further down moves to state 103 once the player is below the
                // screen.
                case 15:
                    cameraLag = true;
                    cameraX = (playerX >> 8) - (screenWidth >> 1);
                    cameraY = (playerY >> 8) - screenHeight / 4 - cameraOffset;
                    cameraOffset++;
                    cameraX = MathUtil.clamp(cameraX, worldWidth - screenWidth);
                    cameraY = MathUtil.clamp(cameraY, worldHeight - screenHeight);
                    break;
                case 17:
                case 100:
                    break;
                default:
                    cameraX = (playerX >> 8) - (screenWidth >> 1);
                    // Normal follow keeps the player a quarter screen from the top, for example 80
                    // pixels on a 320-pixel screen. After state 15 or a dive, the gap closes by
                    // one pixel per step until the usual position is restored.
                    if (state != 11 && state != 7) {
                        if (cameraLag && cameraY < (playerY >> 8) - screenHeight / 4) {
                            cameraY = (playerY >> 8) - cameraOffset;
                            cameraOffset--;
                            cameraX = MathUtil.clamp(cameraX, worldWidth - screenWidth);
                            cameraY = MathUtil.clamp(cameraY, worldHeight - screenHeight);
                            break;
                        }
                        cameraLag = false;
                        cameraY = (playerY >> 8) - screenHeight / 4;
                        cameraOffset = screenHeight / 4;
                        cameraX = MathUtil.clamp(cameraX, worldWidth - screenWidth);
                        cameraY = MathUtil.clamp(cameraY, worldHeight - screenHeight);
                        break;
                    }
                    // In states 11 and 7 the player sits a third of the screen from the top. When
                    // the camera is below that point it climbs one pixel per step instead of
                    // jumping.
                    cameraLag = true;
                    cameraOffset = screenHeight / 3;
                    if (cameraY > (playerY >> 8) - screenHeight / 3) {
                        cameraY--;
                        cameraX = MathUtil.clamp(cameraX, worldWidth - screenWidth);
                        cameraY = MathUtil.clamp(cameraY, worldHeight - screenHeight);
                        break;
                    }
                    cameraY = (playerY >> 8) - screenHeight / 3;
                    cameraX = MathUtil.clamp(cameraX, worldWidth - screenWidth);
                    cameraY = MathUtil.clamp(cameraY, worldHeight - screenHeight);
                    break;
            }
            // Mode 5 charges energy for depth gained. For example, with worldHeight 20000 each
            // percent is 200 pixels, and a camera moving from 1990 to 2010 crosses from 9 to 10
            // percent and costs energyDrain once. worldHeight must be at least 100 for these
            // divisions.
            if (mode == 5 && state != 12 && state != 17 && cameraY / (worldHeight / 100) - lastCameraPercent > 0 && lastCameraPercent != -1
                    && playerY >> 8 < goalMarker.y) {
                energy -= energyDrain * (cameraY / (worldHeight / 100) - lastCameraPercent);
            }
            lastCameraPercent = cameraY / (worldHeight / 100);
            switch (state) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    // Only states 1 to 15 run the player simulation; state 17 and the end states
                    // skip all of it, which freezes the world during tutorial pauses.
                    if (state != 17) {
                        if (state != 0 && state != 104) {
                            // Marks the last 500 pixels of every 5000; for example, a y of 14700
                            // gives 4700 and turns the marker on.
                            if ((playerY >> 8) % 5000 > 4500 && (playerY >> 8) % 5000 < 5000) {
                                showDistanceMarker = true;
                            } else {
                                showDistanceMarker = false;
                            }
                            if (energy <= 20) {
                                lowEnergySprite.update(STEP);
                            }
                            if (mode == 5 && playerY >> 8 > goalMarker.y - 3000 && playerY >> 8 < goalMarker.y) {
                                goalArrowSprite.update(STEP);
                            }
                            remainingDistance = worldHeight - (playerY >> 8);
                            // tutorial steps of the first three levels
                            if (level < 3 && mode == 5) {
                                if (level == 0) {
                                    // Step 0 starts when the player first reaches state 2. It ends
                                    // after both steering directions have been used, or after
                                    // LevelData.tutorialTimeout milliseconds.
                                    if (tutorialStep == 0) {
                                        tutorialTimer += STEP;
                                        if (state == 2 && !tutorialActive) {
                                            tutorialActive = true;
                                            steerHintVisible = true;
                                            tutorialTimer = 0;
                                        }
                                        if (tutorialActive) {
                                            if (steeredLeft && steeredRight) {
                                                tutorialActive = false;
                                                tutorialStepDone = true;
                                                tutorialTimer = 0;
                                                steerHintVisible = false;
                                            } else if (tutorialTimer > LevelData.tutorialTimeout) {
                                                tutorialActive = false;
                                                tutorialStepDone = true;
                                                steerHintVisible = false;
                                                tutorialTimer = 0;
                                            }
                                        }
                                    }
                                    // Step 1 pauses the game (state 17) with the dive hint once
                                    // the player is past 10 percent of the depth; confirming with
                                    // fire ends the step.
                                    if (tutorialStep == 1) {
                                        tutorialTimer += STEP;
                                        if (playerY >> 8 > worldHeight * 10 / 100 && tutorialStep == 1 && !diveHeld && !tutorialActive) {
                                            tutorialActive = true;
                                            diveHintVisible = true;
                                            tutorialTimer = 0;
                                            if (state != 17) {
                                                soundChanged = true;
                                                setState(17);
                                            }
                                        }
                                        if (tutorialActive && tutorialConfirmed) {
                                            tutorialActive = false;
                                            tutorialStepDone = true;
                                            diveHintVisible = false;
                                            tutorialConfirmed = false;
                                        }
                                    }
                                    // Steps 2, 5, 6, 8 and 9 follow one pattern: pause once the
                                    // player passes a depth threshold (15 percent here), then
                                    // finish when the pause is confirmed.
                                    if (tutorialStep == 2) {
                                        tutorialTimer += STEP;
                                        if (playerY >> 8 > worldHeight * 15 / 100 && !tutorialActive) {
                                            tutorialActive = true;
                                            tutorialTimer = 0;
                                            if (state != 17) {
                                                soundChanged = true;
                                                tutorialActive = true;
                                                setState(17);
                                            }
                                        }
                                        if (tutorialActive && tutorialConfirmed) {
                                            tutorialConfirmed = false;
                                            tutorialActive = false;
                                            tutorialStepDone = true;
                                            tutorialTimer = 0;
                                        }
                                    }
                                    // Step 3 pauses on time instead of depth, once tutorialTimeout
                                    // milliseconds have passed in this step.
                                    if (tutorialStep == 3) {
                                        tutorialTimer += STEP;
                                        if (tutorialTimer > LevelData.tutorialTimeout && !tutorialActive) {
                                            tutorialActive = true;
                                            tutorialTimer = 0;
                                            if (state != 17) {
                                                soundChanged = true;
                                                setState(17);
                                            }
                                        }
                                        if (tutorialActive && tutorialConfirmed) {
                                            tutorialConfirmed = false;
                                            tutorialActive = false;
                                            tutorialStepDone = true;
                                        }
                                    }
                                } else if (level == 1 && tutorialStep > 4) {
                                    if (tutorialStep == 5) {
                                        tutorialTimer += STEP;
                                        // Level 1 pauses at 2, 5, 30, 45 and 55 percent of the
                                        // depth for steps 5 to 9. For example, a 20000-pixel level
                                        // pauses at 400 pixels for step 5.
                                        if (playerY >> 8 > (worldHeight << 1) / 100 && !tutorialActive) {
                                            tutorialActive = true;
                                            tutorialTimer = 0;
                                            if (state != 17) {
                                                soundChanged = true;
                                                setState(17);
                                            }
                                        }
                                        if (tutorialActive && tutorialConfirmed) {
                                            tutorialConfirmed = false;
                                            tutorialActive = false;
                                            tutorialStepDone = true;
                                        }
                                    }
                                    if (tutorialStep == 6) {
                                        tutorialTimer += STEP;
                                        if (playerY >> 8 > worldHeight * 5 / 100 && !tutorialActive) {
                                            tutorialActive = true;
                                            tutorialTimer = 0;
                                            if (state != 17) {
                                                soundChanged = true;
                                                setState(17);
                                            }
                                        }
                                        if (tutorialActive && tutorialConfirmed) {
                                            tutorialConfirmed = false;
                                            tutorialActive = false;
                                            tutorialStepDone = true;
                                        }
                                    }
                                    if (tutorialStep == 7) {
                                        tutorialTimer += STEP;
                                        // Step 7 also shows the jump hint until the pause is
                                        // confirmed.
                                        if (playerY >> 8 > worldHeight * 30 / 100 && !tutorialActive) {
                                            tutorialActive = true;
                                            jumpHintVisible = true;
                                            tutorialTimer = 0;
                                            if (state != 17) {
                                                soundChanged = true;
                                                setState(17);
                                            }
                                        }
                                        if (tutorialActive && tutorialConfirmed) {
                                            tutorialConfirmed = false;
                                            tutorialActive = false;
                                            tutorialStepDone = true;
                                            jumpHintVisible = false;
                                        }
                                    }
                                    if (tutorialStep == 8) {
                                        tutorialTimer += STEP;
                                        if (playerY >> 8 > worldHeight * 45 / 100 && !tutorialActive) {
                                            tutorialActive = true;
                                            tutorialTimer = 0;
                                            if (state != 17) {
                                                soundChanged = true;
                                                setState(17);
                                            }
                                        }
                                        if (tutorialActive && tutorialConfirmed) {
                                            tutorialConfirmed = false;
                                            tutorialActive = false;
                                            tutorialStepDone = true;
                                        }
                                    }
                                    if (tutorialStep == 9) {
                                        tutorialTimer += STEP;
                                        if (playerY >> 8 > worldHeight * 55 / 100 && !tutorialActive) {
                                            tutorialActive = true;
                                            tutorialTimer = 0;
                                            if (state != 17) {
                                                soundChanged = true;
                                                setState(17);
                                            }
                                        }
                                        if (tutorialActive && tutorialConfirmed) {
                                            tutorialConfirmed = false;
                                            tutorialActive = false;
                                            tutorialStepDone = true;
                                        }
                                    }
                                } else if (level == 2 && tutorialStep >= 10) {
                                    // Level 2 pauses for step 11 when the player first enters the
                                    // left wind zone and for step 12 when entering the right one.
                                    // windTime does not grow during step 11.
                                    if (tutorialStep == 11) {
                                        tutorialTimer += STEP;
                                        if (windLeft && !tutorialActive) {
                                            tutorialActive = true;
                                            tutorialTimer = 0;
                                            if (state != 17) {
                                                soundChanged = true;
                                                setState(17);
                                            }
                                        }
                                        if (tutorialActive && tutorialConfirmed) {
                                            tutorialConfirmed = false;
                                            tutorialActive = false;
                                            tutorialStepDone = true;
                                        }
                                    }
                                    if (tutorialStep == 12) {
                                        tutorialTimer += STEP;
                                        if (windRight && !tutorialActive) {
                                            tutorialActive = true;
                                            tutorialTimer = 0;
                                            if (state != 17) {
                                                soundChanged = true;
                                                setState(17);
                                            }
                                        }
                                        if (tutorialActive && tutorialConfirmed) {
                                            tutorialConfirmed = false;
                                            tutorialActive = false;
                                            tutorialStepDone = true;
                                        }
                                    }
                                }
                                // States 12 to 16 end or suspend flight, so all hint animations
                                // are hidden.
                                if (state >= 12 && state <= 16) {
                                    diveHintVisible = false;
                                    jumpHintVisible = false;
                                    steerHintVisible = false;
                                }
                            }
                            // The run fails when energy runs out or when too much time is spent in
                            // the outer wind band. Mode 4 goes straight to state 14. Other modes
                            // queue a message (text 96 for energy, 98 for wind) and enter state
                            // 15, where the camera lets the player fall out of view.
                            if (energy <= 0 || windTime > LevelData.maxWindTime[level]) {
                                ResultPanel.current = null;
                                if (mode == 4) {
                                    energy = 0;
                                    setState(14);
                                } else {
                                    if (energy <= 0) {
                                        energy = 0;
                                        showMenu();
                                        messageBox.addItem(0, 1, Platform.getText(96), -1);
                                        messageBox.setMode(4);
                                    } else {
                                        showMenu();
                                        messageBox.addItem(0, 1, Platform.getText(98), -1);
                                        messageBox.setMode(4);
                                    }
                                    setState(15);
                                }
                                soundChanged = true;
                            }
                            if (playerY >> 8 > LevelData.windZones[level][0] && playerY >> 8 < LevelData.windZones[level][0] + LevelData.windZones[level][1]) {
                                windLeft = true;
                            } else {
                                windLeft = false;
                            }
                            if (playerY >> 8 > LevelData.windZones[level][2] && playerY >> 8 < LevelData.windZones[level][2] + LevelData.windZones[level][3]) {
                                windRight = true;
                            } else {
                                windRight = false;
                            }
                            // Timed reactions: states 4 and 7 last one second and states 8 and 9
                            // last two, then flight resumes in state 3.
                            if ((state == 7 || state == 4) && getStateTime() > 1000) {
                                setState(3);
                            }
                            if (state == 8 && getStateTime() > 2000) {
                                setState(3);
                            }
                            if (state == 9 && getStateTime() > 2000) {
                                setState(3);
                            }
                            // The player's drawn top plus 12 pixels is compared with the screen
                            // bottom, so state 103 begins once the sprite's centre has left the
                            // screen.
                            if (state == 15 && (playerY >> 8) + drawOffsetY + 12 - cameraY > screenHeight) {
                                soundChanged = true;
                                setState(103);
                            }
                            playerX += velX * STEP >> 8;
                            playerY += velY * STEP >> 8;
                            // While waiting in state 1, the player is pinned to the centre. After
                            // three seconds key bit 0x10 launches into state 2, and mode 5 starts
                            // charging energy every second until then.
                            if (state == 1) {
                                playerX = worldWidth / 2 << 8;
                                if (getStateTime() > 3000) {
                                    if ((keysPressed & 0x10) != 0) {
                                        jumpHintVisible = false;
                                        setState(2);
                                    }
                                    if (mode == 5) {
                                        drainTimer += STEP;
                                        if (drainTimer > 1000) {
                                            drainTimer = 0;
                                            energy -= energyDrain;
                                        }
                                    }
                                }
                            } else if (state == 2 && getStateTime() > 1900) {
                                setState(3);
                            }
                            // Flight states. Wind pushes sideways by half moveAccel per step, with
                            // the left zone taking priority when both flags are set.
                            if (state == 11 || state == 7 || state == 8 || state == 9 || state == 6 || state == 5 || state == 3
                                    || state == 4 || state == 2 || state == 12 || state == 15) {
                                if (windLeft) {
                                    windLeftSprite.update(STEP);
                                    velX -= moveAccel >> 1;
                                } else if (windRight) {
                                    windRightSprite.update(STEP);
                                    velX += moveAccel >> 1;
                                }
                                // Steering and diving are ignored on steps where the player
                                // overlaps the racer, so collision pushes from the racer logic are
                                // not cancelled.
                                if (!playersCollide()) {
                                    // Diving needs more than 20 energy, downward speed, state 3 or
                                    // 11, no wind and key bit 8. Each diving step adds moveAccel
                                    // to velY and zeroes sideways speed and lift. After 200 ms of
                                    // holding in state 3, state 11 begins with one extra push.
                                    if (energy > 20 && velY > 0 && (state == 3 || state == 11) && !windLeft && !windRight
                                            && (keysPressed & 8) != 0) {
                                        if (state != 11) {
                                            diveHoldTime += STEP;
                                            if (diveHoldTime > 200) {
                                                diveHoldTime = 0;
                                                setState(11);
                                                velY += moveAccel;
                                            }
                                        }
                                        tutorialTimer += STEP;
                                        if (tutorialActive && tutorialStep == 1 && tutorialTimer > 4000) {
                                            diveHeld = true;
                                            tutorialTimer = 0;
                                        }
                                        diving = true;
                                        velY += moveAccel;
                                        velX = 0;
                                        lift = 0;
                                    } else {
                                        diving = false;
                                        // Bit 1 steers toward smaller x and bit 2 toward larger x.
                                        // Either one builds lift up to maxLift, so steering also
                                        // slows the fall; with neither held, lift drops to 0.
                                        if ((keysPressed & 1) != 0) {
                                            if (tutorialActive && tutorialStep <= 0) {
                                                steeredLeft = true;
                                            }
                                            diveHoldTime = 0;
                                            velX -= moveAccel;
                                            lift = Math.min(lift + liftStep, maxLift);
                                        } else if ((keysPressed & 2) != 0) {
                                            if (tutorialActive && tutorialStep <= 0) {
                                                steeredRight = true;
                                            }
                                            diveHoldTime = 0;
                                            velX += moveAccel;
                                            lift = Math.min(lift + liftStep, maxLift);
                                        } else {
                                            diveHoldTime = 0;
                                            lift = 0;
                                        }
                                    }
                                }
                                if (state == 11 && !diving) {
                                    setState(3);
                                }
                                velY -= lift;
                                // Drag removes velocity*drag/10*STEP/100>>8 each step, which is
                                // about velocity*STEP/1024 at 250, velocity*STEP/512 at 500 (state
                                // 12) and velocity*22*STEP/25600 at 220 (mode 4).
                                int drag;
                                if (mode == 4) {
                                    drag = 220;
                                } else {
                                    drag = 250;
                                    if (state == 12) {
                                        drag = 500;
                                    }
                                }
                                velY += gravity * STEP >> 8;
                                velX -= velX * drag / 10 * STEP / 100 >> 8;
                                velY -= velY * drag / 10 * STEP / 100 >> 8;
                                int depthBoost;
                                if (mode == 4) {
                                    // Adds MathUtil.lerp(0, 900, depth, worldHeight) to velY every
                                    // step (200 in mode 4), so the fall speeds up the deeper the
                                    // player goes.
                                    depthBoost = MathUtil.lerp(0, 200, playerY >> 8, worldHeight);
                                } else {
                                    depthBoost = MathUtil.lerp(0, 900, playerY >> 8, worldHeight);
                                }
                                velY += depthBoost;
                                // At the walls, speed is zeroed and the matching steering bit is
                                // cleared from keyState, so a held key stops pushing. The right
                                // limit keeps the 25-pixel player box inside the world.
                                if (playerX < 0) {
                                    velX = 0;
                                    playerX = 0;
                                    keyState &= ~1;
                                }
                                if ((playerX >> 8) + 25 > worldWidth) {
                                    velX = 0;
                                    playerX = worldWidth - 25 << 8;
                                    keyState &= ~2;
                                }
                                // Key bit 0x10 in state 3, while falling with more than 20 energy
                                // and outside wind and tutorial pauses, performs a trick. It
                                // scores 150 and enters state 8 when the racer's centre is on
                                // screen, or scores 100 and enters state 9 otherwise, and each
                                // trick costs 10 energy.
                                if (!windLeft && !windRight && prevState != 17 && state != 17 && (keysPressed & 0x10) != 0 && state == 3
                                        && velY > 0 && energy > 20) {
                                    if ((shadowY >> 8) + 12 - cameraY > 0 && (shadowY >> 8) + 12 - cameraY < screenHeight) {
                                        setState(8);
                                        score += 150;
                                    } else {
                                        setState(9);
                                        score += 100;
                                    }
                                    if (state != 5 && state != 6 && !windLeft && !windRight) {
                                        energy -= 10;
                                    }
                                }
                                // Landing happens when the player box bottom passes 150 pixels
                                // above the world bottom in a falling state. A claimed goal leads
                                // to state 14 and a miss leads to state 13 with a vibration.
                                int bottom = (playerY >> 8) + 25;
                                if (bottom > worldHeight - 150
                                        && (state == 3 || state == 12 || state == 11 || state == 7 || state == 8 || state == 9)) {
                                    velY = 0;
                                    velX = 0;
                                    if (levelEnded) {
                                        soundChanged = true;
                                        setState(14);
                                    } else {
                                        soundChanged = true;
                                        setState(13);
                                        BaseScreen.vibrate(20);
                                    }
                                }
                            }
                            // State 13 holds the player still. After three seconds it shows
                            // message text 97 and moves on to state 103.
                            if (state == 13) {
                                if (getStateTime() > 3000) {
                                    soundChanged = true;
                                    showMenu();
                                    messageBox.addItem(0, 1, Platform.getText(97), -1);
                                    messageBox.setMode(4);
                                    setState(103);
                                }
                                velY = 0;
                                velX = 0;
                                lift = 0;
                            } else if (state == 14) {
                                // State 14 goes to the result panel at once in mode 4 (state 101)
                                // and after two seconds otherwise (state 102).
                                if (mode == 4) {
                                    soundChanged = true;
                                    setState(101);
                                } else if (getStateTime() > 2000) {
                                    soundChanged = true;
                                    setState(102);
                                }
                                velY = 0;
                                velX = 0;
                                lift = 0;
                            }
                            // Inside a wind zone, the player's distance from the centre of the
                            // playable width picks the band. For example, with width 215 (centre
                            // 107) and outer 40 percent, a distance over 30*215/100 = 64 is the
                            // outer band (state 5, windTime runs). With inner 20 percent, a
                            // distance over 20*215/100 = 43 is state 6.
                            if (!windLeft && !windRight || state == 17) {
                                if (state == 6 || state == 5) {
                                    setState(3);
                                }
                                windTime = 0;
                            } else if (Math.abs((playerX >> 8) - (worldWidth - 25) / 2)
                                    > (100 - windOuterPercent >> 1) * (worldWidth - 25) / 100 && state != 7) {
                                if (state != 5 && state != 7 && state != 8 && state != 9 && windTime < LevelData.maxWindTime[level]) {
                                    setState(5);
                                }
                                if (tutorialStep != 11) {
                                    windTime += STEP;
                                }
                            } else if (Math.abs((playerX >> 8) - (worldWidth - 25) / 2)
                                    > (100 - windOuterPercent - windInnerPercent >> 1) * (worldWidth - 25) / 100 && state != 7) {
                                if (state != 6 && state == 3) {
                                    setState(6);
                                }
                            } else if (state != 3 && state != 11 && state != 7) {
                                setState(3);
                                windTime = 0;
                            }
                            // Mode 4 has no floor: within 4000 pixels of the bottom the world
                            // doubles, for example from 100000 to 200000 once the player passes
                            // 96000, and the tape grows with it.
                            if (playerY >> 8 > worldHeight - 4000 && mode == 4) {
                                worldHeight <<= 1;
                                goal = worldHeight / 10;
                                goal *= 9;
                                goal /= 10;
                                tapeLength = worldHeight - 500;
                            }
                            // In mode 5, once past the goal marker the player is pushed toward the
                            // screen's centre and then held there until landing.
                            if (mode == 5 && state != 14 && state != 13 && goalMarker.y < playerY >> 8) {
                                if (playerX >> 8 < screenWidth >> 1) {
                                    velX += moveAccel << 1;
                                } else {
                                    velX = 0;
                                }
                            }
                        }
                    }
                    if (state != 15) {
                        if (level < 3 && mode == 5) {
                            // Advances the tutorial one step per completion; the new text is
                            // wrapped to the screen width minus 4 on the same step.
                            if (tutorialStep >= 0 && tutorialStepDone) {
                                tutorialStep++;
                                tutorialTimer = 0;
                                tutorialStepDone = false;
                                tutorialLines = null;
                            }
                            if (tutorialLines == null) {
                                tutorialLines = MessageBox.wrapText(tutorialTexts[tutorialStep], messageFont, screenWidth - 4);
                            }
                        }
                        int px = playerX >> 8;
                        int py = playerY >> 8;
                        int sx = shadowX >> 8;
                        int sy = shadowY >> 8;
                        // Coins more than two screens above the camera respawn two to four screens
                        // below it. One that lands within 50 pixels of another item is parked at y
                        // 1 to retry on the next step, and in mode 5 one past the goal is disabled
                        // with y 0.
                        for (int n = 0; n < objectCounts[0]; n++) {
                            if (coins[n].y != 0) {
                                if (coins[n].y - cameraY < -(screenHeight << 1)) {
                                    coins[n].x = randomRange(screenWidth >> 2, screenWidth - (screenWidth >> 4));
                                    coins[n].y = randomRange(cameraY + (screenHeight << 1), cameraY + (screenHeight << 2));
                                    coins[n].spriteId = 65560;
                                    setEntityState(coins[n], 0);
                                    if (isTooCloseToOthers(coins[n].x, coins[n].y)) {
                                        coins[n].y = 1;
                                    }
                                    if (mode == 5 && coins[n].y > goalMarker.y - 50) {
                                        coins[n].y = 0;
                                    }
                                }
                                // The player's 25 by 25 box collects a coin except while diving.
                                // The coin then plays its sparkle animation (phase 1) and is
                                // hidden once the animation ends (phase 2).
                                if (coins[n].phase == 0 && coins[n].y != 0) {
                                    int left = coins[n].x - (coinWidth >> 1);
                                    int top = coins[n].y - (coinHeight >> 1);
                                    if (state != 11 && Utils.rectsIntersect(px, py, 25, 25, left, top, coinWidth, coinHeight)) {
                                        if (mode == 4) {
                                            energy += 5;
                                        } else {
                                            energy += energyBonus;
                                        }
                                        if (energy > 100) {
                                            energy = 100;
                                        }
                                        coinsCollected++;
                                        if (mode == 5) {
                                            score += 3;
                                        }
                                        coins[n].spriteId = 65556;
                                        setEntityState(coins[n], 1);
                                    }
                                    // In mode 5 the racer can take the same coin; a coin taken by
                                    // either runner is no longer available to the other.
                                    if (shadowState != 11 && mode == 5
                                            && Utils.rectsIntersect(sx, sy, 25, 25, left, top, coinWidth, coinHeight)) {
                                        shadowCoinsCollected++;
                                        coins[n].spriteId = 65556;
                                        setEntityState(coins[n], 1);
                                    }
                                } else if (coins[n].phase == 1) {
                                    Sprite sparkle = ResourceManager.getInstance().getSprite(65556);
                                    sparkle.setTime(getEntityTime(coins[n]));
                                    if (ResultPanel.isAnimationOver(sparkle)) {
                                        coins[n].phase = 2;
                                    }
                                }
                            }
                        }
                        // Obstacles more than two screens above the player respawn one to eight
                        // screens below, with the same spacing and goal rules as coins but 100
                        // pixels of clearance above the goal.
                        if (objectCounts[1] > 0) {
                            px = playerX >> 8;
                            py = playerY >> 8;
                            sx = shadowX >> 8;
                            sy = shadowY >> 8;
                            for (int n = 0; n < objectCounts[1]; n++) {
                                if (obstacles[n].y != 0) {
                                    if (obstacles[n].y < (playerY >> 8) - (screenHeight << 1)) {
                                        obstacles[n].x = randomRange(screenWidth >> 2, screenWidth - (screenWidth >> 4));
                                        obstacles[n].y = randomRange((playerY >> 8) + screenHeight, (playerY >> 8) + (screenHeight << 3));
                                        obstacles[n].spriteId = 65601;
                                        setEntityState(obstacles[n], 0);
                                        if (isTooCloseToOthers(obstacles[n].x, obstacles[n].y)) {
                                            obstacles[n].y = 1;
                                        }
                                        if (mode == 5 && obstacles[n].y > goalMarker.y - 100) {
                                            obstacles[n].y = 0;
                                        }
                                    }
                                    // Obstacle contact is ignored during reactions (states 5 to
                                    // 10) and after the goal (state 12), so one hit cannot trigger
                                    // again while its reaction plays.
                                    if (state != 12 && state != 10 && state != 7 && state != 8 && state != 9 && state != 5
                                            && state != 6) {
                                        if (obstacles[n].phase == 0 && obstacles[n].y != 0) {
                                            int left = obstacles[n].x - (obstacleWidth >> 1);
                                            int top = obstacles[n].y - (obstacleHeight >> 1);
                                            if (Utils.rectsIntersect(px, py, 25, 25, left, top, obstacleWidth, obstacleHeight)) {
                                                obstacleHits++;
                                                // The outcome depends on the current frame of the
                                                // sprite returned by findSprite(65601). From frame
                                                // 15 on, the hit costs 3 score (mode 5) or 10
                                                // energy, reverses velY and enters state 4. Before
                                                // frame 15 it is a boost: +50 score in mode 5, a
                                                // downward push of 44000 (88000 when diving) and
                                                // state 7.
                                                Sprite obstacleSprite = ResourceManager.getInstance().findSprite(65601);
                                                if (obstacleSprite.getCurrentFrame() >= 15) {
                                                    if (mode == 5) {
                                                        if (score < 3) {
                                                            score = 0;
                                                        } else {
                                                            score -= 3;
                                                        }
                                                    } else {
                                                        energy -= 10;
                                                    }
                                                    velY = -velY;
                                                    setState(4);
                                                } else {
                                                    if (mode == 5) {
                                                        score += 50;
                                                    }
                                                    if (state == 11) {
                                                        velY += 88000;
                                                    } else {
                                                        velY += 44000;
                                                    }
                                                    setState(7);
                                                }
                                                obstacles[n].spriteId = 65553;
                                                setEntityState(obstacles[n], 1);
                                            }
                                            // The racer reacts to the same frame test but has no
                                            // score or energy; it reverses or gets the boost and
                                            // enters state 4 or 7.
                                            if (mode == 5 && Utils.rectsIntersect(sx, sy, 25, 25, left, top, obstacleWidth, obstacleHeight)) {
                                                Sprite obstacleSprite = ResourceManager.getInstance().findSprite(65601);
                                                if (obstacleSprite.getCurrentFrame() >= 15) {
                                                    shadowVelY = -shadowVelY;
                                                    setShadowState(4);
                                                } else {
                                                    shadowVelY += 44000;
                                                    setShadowState(7);
                                                }
                                                obstacles[n].spriteId = 65553;
                                                setEntityState(obstacles[n], 1);
                                            }
                                        } else if (obstacles[n].phase == 1) {
                                            Sprite hitSprite = ResourceManager.getInstance().getSprite(65553);
                                            hitSprite.setTime(getEntityTime(obstacles[n]));
                                            if (ResultPanel.isAnimationOver(hitSprite)) {
                                                obstacles[n].phase = 2;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Clouds rise by their speed each step except in active states 0, 1 and
                        // 100. The speed is (-r)>>8 for r from 300 to 799, which gives -2 to -4
                        // pixels per step, for example -300>>8 = -2 and -799>>8 = -4.
                        if (LevelData.cloudsEnabled && objectCounts[4] > 0) {
                            if (BaseScreen.getActiveState() != 1 && BaseScreen.getActiveState() != 0 && BaseScreen.getActiveState() != 100) {
                                for (int n = 0; n < objectCounts[4]; n++) {
                                    clouds[n].y += clouds[n].speed;
                                }
                            }
                            px = playerX >> 8;
                            py = playerY >> 8;
                            sx = shadowX >> 8;
                            sy = shadowY >> 8;
                            for (int n = 0; n < objectCounts[4]; n++) {
                                // A cloud more than one screen above the camera respawns one to
                                // four screens below the player; in mode 5 a popped cloud stays
                                // gone.
                                if ((mode == 4 || clouds[n].phase != 2) && clouds[n].y - cameraY < -screenHeight) {
                                    clouds[n].x = randomRange(cloudWidth >> 1, screenWidth - (cloudWidth >> 1));
                                    clouds[n].y = randomRange((playerY >> 8) + screenHeight, (playerY >> 8) + (screenHeight << 2));
                                    clouds[n].spriteId = 65550;
                                    clouds[n].speed = -randomRange(300, 800) >> 8;
                                    setEntityState(clouds[n], 0);
                                    if (mode == 5 && clouds[n].y > goalMarker.y - 50) {
                                        clouds[n].y = 0;
                                    }
                                }
                                if (state != 12 && state != 7 && state != 8 && state != 9 && state != 5) {
                                    int left = clouds[n].x + cloudOffsetX;
                                    int top = clouds[n].y + cloudOffsetY;
                                    // Touching a cloud turns half of the fall speed into sideways
                                    // speed away from the cloud's centre, reverses and halves
                                    // velY, costs 3 score (mode 5) or 5 energy, and starts the pop
                                    // animation.
                                    if (clouds[n].phase == 0 && Utils.rectsIntersect(px, py, 25, 25, left, top, cloudWidth, cloudHeight)) {
                                        if (left + (cloudWidth >> 1) > px + 12) {
                                            velX = -velY >> 1;
                                        } else {
                                            velX = velY >> 1;
                                        }
                                        if (mode == 5) {
                                            if (score < 3) {
                                                score = 0;
                                            } else {
                                                score -= 3;
                                            }
                                        } else {
                                            energy -= 5;
                                        }
                                        velY = -(velY >> 1);
                                        setState(3);
                                        clouds[n].spriteId = 65580;
                                        setEntityState(clouds[n], 1);
                                    } else if (clouds[n].phase == 1) {
                                        Sprite popSprite = ResourceManager.getInstance().getSprite(65580);
                                        popSprite.setTime(getEntityTime(clouds[n]));
                                        if (ResultPanel.isAnimationOver(popSprite)) {
                                            clouds[n].phase = 2;
                                        }
                                    }
                                    if (mode == 5) {
                                        if (clouds[n].phase == 0 && Utils.rectsIntersect(sx, sy, 25, 25, left, top, cloudWidth, cloudHeight)) {
                                            if (left + (cloudWidth >> 1) > sx + 12) {
                                                shadowVelX = -shadowVelY >> 1;
                                            } else {
                                                shadowVelX = shadowVelY >> 1;
                                            }
                                            shadowVelY = -(shadowVelY >> 1);
                                            setShadowState(3);
                                            clouds[n].spriteId = 65580;
                                            setEntityState(clouds[n], 1);
                                        }
                                    } else if (clouds[n].phase == 1) {
                                        Sprite popSprite = ResourceManager.getInstance().getSprite(65580);
                                        popSprite.setTime(getEntityTime(clouds[n]));
                                        if (ResultPanel.isAnimationOver(popSprite)) {
                                            clouds[n].phase = 2;
                                        }
                                    }
                                }
                            }
                        }
                        // The goal marker belongs to whoever touches it first. The player is
                        // checked first, so on a tie the marker is already collected and the
                        // racer's check fails. Claiming it scores 200, halves and reverses velY
                        // and enters state 12.
                        if (mode != 4) {
                            px = playerX >> 8;
                            py = playerY >> 8;
                            sx = shadowX >> 8;
                            sy = shadowY >> 8;
                            if (goalMarker.phase == 0) {
                                int left = goalMarker.x - (goalW >> 1);
                                int top = goalMarker.y - (goalH >> 1);
                                if (Utils.rectsIntersect(px, py, 25, 25, left, top, goalW, goalH) && goalMarker.phase != collectedState) {
                                    velY = -velY >> 1;
                                    score += 200;
                                    setState(12);
                                    setEntityState(goalMarker, collectedState);
                                    levelEnded = true;
                                }
                                if (Utils.rectsIntersect(sx, sy, 25, 25, left, top, goalW, goalH) && goalMarker.phase != collectedState) {
                                    shadowVelY = -shadowVelY >> 1;
                                    setShadowState(12);
                                    setEntityState(goalMarker, collectedState);
                                    shadowReachedGoal = true;
                                }
                            }
                        }
                        BaseScreen.updateShake(STEP);
                        // The score race only runs after launch (state above 2) and stops at the
                        // goal and at the end states.
                        if (mode == 5 && state > 2 && state != 12 && state != 14 && state != 15) {
                            scoreTimer += STEP;
                            if (scoreTimer > 1000) {
                                if (playerY >> 8 > shadowY >> 8) {
                                    score += 3;
                                } else if (score < 2) {
                                    score = 0;
                                } else {
                                    score -= 2;
                                }
                                scoreTimer = 0;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // computer-controlled racer
            if (mode == 5) {
                // The racer pauses with the player in state 17 and in the intro and end states.
                // Its states 5, 6, 13 and 14 fall outside this case list, so it does not move in
                // them.
                if (state != 0 && state != 103 && state != 102 && state != 16 && state != 17) {
                    switch (shadowState) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            if (state != 17) {
                                if (mode == 5) {
                                    // The racer's visible time counts only while it is on screen
                                    // and gliding; hidden, launching, diving or finished resets
                                    // it.
                                    if ((shadowY >> 8) - cameraY > -25 && (shadowY >> 8) - cameraY < screenHeight
                                            && shadowState != 11 && shadowState != 1 && shadowState != 2 && shadowState != 13
                                            && shadowState != 12 && shadowState != 14) {
                                        shadowVisibleTime += STEP;
                                    } else {
                                        shadowVisibleTime = 0;
                                    }
                                    int nearestCoinDistance = -1;
                                    int nearestObstacleDistance = -1;
                                    int nearestCoin = -1;
                                    int nearestObstacle = -1;
                                    // Reactions end after one second. A dive that was interrupted
                                    // resumes, and anything else returns to state 3.
                                    if ((shadowState == 7 || shadowState == 4) && getShadowStateTime() > 1000) {
                                        if (shadowPrevState == 11) {
                                            setShadowState(shadowPrevState);
                                        } else {
                                            setShadowState(3);
                                        }
                                    }
                                    if ((shadowState == 9 || shadowState == 8) && getShadowStateTime() > 1000) {
                                        setShadowState(3);
                                    }
                                    shadowX += shadowVelX * STEP >> 8;
                                    shadowY += shadowVelY * STEP >> 8;
                                    // Like the player, the racer waits three seconds at the
                                    // centre. Then it launches 31 pixels to the side (7936 is 31
                                    // in 24.8) and glides from state 3 after 800 ms.
                                    if (shadowState == 1) {
                                        shadowX = worldWidth / 2 << 8;
                                        if (getShadowStateTime() > 3000) {
                                            setShadowState(2);
                                            shadowX += 7936;
                                        }
                                    } else if (shadowState == 2 && getShadowStateTime() > 800) {
                                        setShadowState(3);
                                    }
                                    if (shadowState != 1 && shadowState != 13 && shadowState != 14) {
                                        // The racer only picks targets in calm air or within 150
                                        // pixels of the centre. The goal marker wins when it is in
                                        // view; otherwise the nearest visible coin and the nearest
                                        // visible obstacle are found by squared distance.
                                        if (shadowState != 1
                                                && (!windLeft && !windRight || Math.abs((shadowX >> 8) - worldWidth / 2) <= 150)) {
                                            if (isInShadowView(goalMarker.x, goalMarker.y) && goalMarker.phase == 0) {
                                                if (shadowX >> 8 > goalMarker.x) {
                                                    shadowVelX -= shadowMoveAccel;
                                                    shadowVelY -= Math.min(lift + shadowLiftStep, shadowMaxLift);
                                                } else if (shadowX >> 8 < goalMarker.x) {
                                                    shadowVelX += shadowMoveAccel;
                                                    shadowVelY -= Math.min(lift + shadowLiftStep, shadowMaxLift);
                                                } else {
                                                    shadowVelX = 0;
                                                }
                                            } else {
                                                for (int n = 0; n < objectCounts[0]; n++) {
                                                    if (isInShadowView(coins[n].x, coins[n].y) && coins[n].phase != 2) {
                                                        int distance = distanceSquared(coins[n].x, coins[n].y);
                                                        if (nearestCoinDistance == -1 || distance < nearestCoinDistance) {
                                                            nearestCoinDistance = distance;
                                                            nearestCoin = n;
                                                        }
                                                    }
                                                }
                                                if (objectCounts[1] > 0) {
                                                    for (int n = 0; n < objectCounts[1]; n++) {
                                                        if (isInShadowView(obstacles[n].x, obstacles[n].y) && obstacles[n].phase != 2) {
                                                            int distance = distanceSquared(obstacles[n].x, obstacles[n].y);
                                                            if (nearestObstacleDistance == -1 || distance < nearestObstacleDistance) {
                                                                nearestObstacleDistance = distance;
                                                                nearestObstacle = n;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Once past the goal, the racer drifts until it is at or
                                        // left of a quarter of the screen width and stops there.
                                        if (goalMarker.y < shadowY >> 8) {
                                            if (state == 11) {
                                                setShadowState(3);
                                            }
                                            if (shadowX >> 8 > screenWidth >> 2) {
                                                shadowVelX -= shadowMoveAccel << 1;
                                            } else {
                                                shadowVelX = 0;
                                            }
                                        } else if (playersCollide() && shadowState != 9 && shadowState != 8 && state != 8 && state != 9
                                                && goalMarker.phase == 0) {
                                            shadowContact = true;
                                            if (playerY - shadowY >> 8 >= 25) {
                                                if (shadowState == 11) {
                                                    velY = -8800;
                                                    setState(3);
                                                    if (playerX >> 8 > screenWidth >> 1) {
                                                        velX = moveAccel << 2;
                                                    } else {
                                                        velX = -moveAccel << 2;
                                                    }
                                                } else {
                                                    velY += 8800;
                                                    shadowVelY -= 8800;
                                                    setShadowState(3);
                                                    if (playerX >> 8 > screenWidth >> 1) {
                                                        shadowVelX = -shadowVelY >> 1;
                                                        velX = velY >> 1;
                                                    } else {
                                                        shadowVelX = shadowVelY >> 1;
                                                        velX = -velY >> 1;
                                                    }
                                                }
                                            } else if (shadowY - playerY >> 8 >= 25) {
                                                if (state == 11) {
                                                    shadowVelY = -2200;
                                                    setShadowState(3);
                                                    if (shadowX >> 8 > screenWidth >> 1) {
                                                        shadowVelX = shadowMoveAccel << 3;
                                                    } else {
                                                        shadowVelX = -shadowMoveAccel << 3;
                                                    }
                                                } else {
                                                    setState(3);
                                                    velY -= 2200;
                                                    shadowVelY += 2200;
                                                    if (shadowX >> 8 > screenWidth >> 1) {
                                                        shadowVelX = shadowVelY >> 1;
                                                        velX = -velY >> 1;
                                                    } else {
                                                        shadowVelX = -shadowVelY >> 1;
                                                        velX = velY >> 1;
                                                    }
                                                }
                                            } else if (shadowX > playerX) {
                                                shadowVelX += shadowMoveAccel >> 1;
                                                shadowVelY -= Math.min(lift + shadowLiftStep, shadowMaxLift);
                                                velX -= moveAccel >> 1;
                                                velY -= Math.min(lift + liftStep, maxLift);
                                            } else if (shadowX < playerX) {
                                                shadowVelX -= shadowMoveAccel >> 1;
                                                shadowVelY -= Math.min(lift + shadowLiftStep, shadowMaxLift);
                                                velX += moveAccel >> 1;
                                                velY -= Math.min(lift + liftStep, maxLift);
                                            } else {
                                                shadowVelX = 0;
                                            }
                                        } else if (state == 8 && shadowState != 9 && shadowState != 8) {
                                            if (shadowX >> 8 < worldWidth / 2) {
                                                shadowVelX -= shadowMoveAccel << 1;
                                            } else {
                                                shadowVelX += shadowMoveAccel << 1;
                                            }
                                        } else if (shadowState == 11) {
                                            shadowVelY += shadowMoveAccel;
                                            shadowVelX = 0;
                                        } else if (shadowContact && state != 11 && shadowState != 11
                                                && Utils.rectsIntersect(shadowX >> 8, shadowY >> 8, 50, 50, playerX >> 8, playerY >> 8, 25, 25)) {
                                            setShadowState(9);
                                        } else if ((shadowY >> 8) + 12 - cameraY > 0
                                                && (shadowY >> 8) + 12 - cameraY < screenHeight && nearestCoin != -1 && nearestObstacle != -1
                                                && state == 9) {
                                            setShadowState(8);
                                        } else if (nearestObstacle != -1) {
                                            if (obstacles[nearestObstacle].x > shadowX >> 8) {
                                                shadowVelX += shadowMoveAccel >> 1;
                                                shadowVelY -= Math.min(lift + shadowLiftStep, shadowMaxLift);
                                            } else if (obstacles[nearestObstacle].x < shadowX >> 8) {
                                                shadowVelX -= shadowMoveAccel >> 1;
                                                shadowVelY -= Math.min(lift + shadowLiftStep, shadowMaxLift);
                                            } else {
                                                shadowVelX = 0;
                                            }
                                        } else if (nearestCoin != -1) {
                                            if (coins[nearestCoin].x > shadowX >> 8) {
                                                shadowVelX += shadowMoveAccel >> 1;
                                                shadowVelY -= Math.min(lift + shadowLiftStep, shadowMaxLift);
                                            } else if (coins[nearestCoin].x < shadowX >> 8) {
                                                shadowVelX -= shadowMoveAccel >> 1;
                                                shadowVelY -= Math.min(lift + shadowLiftStep, shadowMaxLift);
                                            } else {
                                                shadowVelX = 0;
                                            }
                                        }
                                        // The racer dives when the player leads by more than the
                                        // threshold for its block of four levels, and stops diving
                                        // when it leads the player by more than the cancel
                                        // threshold or wind starts.
                                        if (!windLeft && !windRight && playerY >> 8 > (shadowY >> 8) + LevelData.diveThreshold[level / 4] && shadowState == 3) {
                                            if (shadowVelY > 0 && shadowState == 3) {
                                                setShadowState(11);
                                            }
                                        } else if ((playerY >> 8 < (shadowY >> 8) - LevelData.diveCancelThreshold[level / 4] || windLeft || windRight)
                                                && shadowState == 11) {
                                            setShadowState(3);
                                        }
                                        if (shadowVisibleTime > 10000 && shadowState != 11) {
                                            setShadowState(11);
                                        }
                                        if (windLeft || windRight) {
                                            shadowVelY -= Math.min(lift + shadowLiftStep, shadowMaxLift);
                                        }
                                        // Same drag, gravity and depth boost formulas as the
                                        // player's non-mode-4 case, with a floor 100 pixels above
                                        // the bottom instead of 150.
                                        int drag = 250;
                                        if (shadowState == 12) {
                                            drag = 500;
                                        }
                                        shadowVelY += shadowGravity * STEP >> 8;
                                        shadowVelX -= shadowVelX * drag / 10 * STEP / 100 >> 8;
                                        shadowVelY -= shadowVelY * drag / 10 * STEP / 100 >> 8;
                                        int depthBoost = MathUtil.lerp(0, 900, shadowY >> 8, worldHeight);
                                        shadowVelY += depthBoost;
                                        if (shadowX < 0) {
                                            shadowVelX = 0;
                                            shadowX = 0;
                                        }
                                        if ((shadowX >> 8) + 25 > worldWidth) {
                                            shadowVelX = 0;
                                            shadowX = worldWidth - 25 << 8;
                                        }
                                        int bottom = (shadowY >> 8) + 25;
                                        if (bottom > worldHeight - 100 && (shadowState == 3 || shadowState == 12 || shadowState == 11)) {
                                            shadowVelY = 0;
                                            shadowVelX = 0;
                                            if (shadowReachedGoal) {
                                                setShadowState(14);
                                            } else {
                                                setShadowState(13);
                                                BaseScreen.vibrate(9);
                                            }
                                        }
                                    }
                                    if (shadowState == 13) {
                                        shadowVelY = 0;
                                        shadowVelX = 0;
                                        lift = 0;
                                    } else if (shadowState == 14) {
                                        shadowVelY = 0;
                                        shadowVelX = 0;
                                        lift = 0;
                                    }
                                    // In wind, the racer is pulled back toward the centre once it
                                    // is more than 100 pixels away.
                                    if (!windLeft && !windRight || Math.abs((shadowX >> 8) - (worldWidth - 25) / 2) <= 100) {
                                        break;
                                    }
                                    if (shadowX >> 8 < worldWidth / 2) {
                                        shadowVelX += shadowMoveAccel >> 1;
                                        break;
                                    }
                                    shadowVelX -= shadowMoveAccel >> 1;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            int next;
            // State 100 resets both runners to the waiting state and records the hint start time.
            if (state == 100) {
                hintStartTime = gameTime;
                restartFall();
                soundChanged = true;
                next = -1;
            } else if (state == 14) {
                ResultPanel.current = null;
                soundChanged = true;
                next = -1;
            } else if (state == 16) {
                soundChanged = true;
                if (firePressed || softKeyPressed) {
                    if (mode == 4) {
                        setState(101);
                    } else {
                        setState(102);
                    }
                }
                next = -1;
            } else if (state == 101) {
                if (firePressed || softKeyPressed) {
                    if (mode == 4) {
                        BaseScreen.endlessResultShown = true;
                    }
                    soundChanged = true;
                    next = 11;
                } else if ((keysPressed & 0x40) != 0) {
                    if (mode == 4) {
                        BaseScreen.endlessResultShown = true;
                    }
                    soundChanged = true;
                    next = 10;
                } else {
                    next = -1;
                }
            } else if (state == 102) {
                if (!firePressed && !softKeyPressed) {
                    if ((keysPressed & 0x40) != 0) {
                        if (level >= groupProgress[level / 8]) {
                            groupProgress[level / 8]++;
                        }
                        if (level >= levelsUnlocked && levelsUnlocked < 16) {
                            levelsUnlocked = ++levelsCompleted;
                        }
                        saveLevelRecord();
                        GameSettings.saveRequested = true;
                        soundChanged = true;
                        next = 12;
                    } else {
                        next = -1;
                    }
                } else {
                    if (level >= groupProgress[level / 8]) {
                        groupProgress[level / 8]++;
                    }
                    if (level >= levelsUnlocked && levelsUnlocked < 16) {
                        levelsUnlocked = ++levelsCompleted;
                    }
                    saveLevelRecord();
                    GameSettings.saveRequested = true;
                    if (levelsCompleted < 16 || GameSettings.endingSeen) {
                        next = levelsCompleted >= 8 && levelsCompleted < 16 ? 23 : 22;
                    } else {
                        messageBox.init(1, 1, Graphics.HCENTER | Graphics.VCENTER);
                        messageBox.addItem(0, 1, endingText, -1);
                        messageBox.setBounds(5, 0, screenWidth - 10, screenHeight);
                        GameSettings.endingSeen = true;
                        GameSettings.saveRequested = true;
                        setState(104);
                        next = -1;
                    }
                }
            } else if (state == 103) {
                if (firePressed || softKeyPressed) {
                    soundChanged = true;
                    next = 12;
                } else if ((keysPressed & 0x40) != 0) {
                    next = levelsCompleted >= 8 && levelsCompleted < 16 ? 23 : 22;
                } else {
                    next = -1;
                }
            } else if (state == 104) {
                soundChanged = true;
                if (firePressed || softKeyPressed) {
                    next = 4;
                } else {
                    next = -1;
                }
            } else {
                // Fire ends a tutorial pause and resumes the state from before the pause, except
                // that a paused dive or glide resumes as state 3.
                if (state == 17 && (firePressed || softKeyPressed)) {
                    tutorialConfirmed = true;
                    if (prevState != 3 && prevState != 11) {
                        setState(prevState);
                    } else {
                        setState(3);
                    }
                    updateSound();
                }
                next = -1;
            }
            result = next;
            // Once a screen number is chosen, no further fixed steps run in this frame.
            if (next != -1) {
                break;
            }
            // The intro scroll ends when the camera reaches the player's follow position or the
            // player presses fire.
            if (state == 0 && (cameraY <= (playerY >> 8) - screenHeight / 4 || firePressed || softKeyPressed)) {
                restartFall();
            }
        }
        // Music changes are collected by soundChanged and applied at most once per frame, after
        // all steps.
        if (soundChanged) {
            updateSound();
            soundChanged = false;
        }
        return result;
    }

    /**
     * Keys also go to the message box and any open result panel, so menus react while the game
     * handles its own keys.
     */
    public final void keyPressed(int keyCode, int gameAction) {
        super.keyPressed(keyCode, gameAction);
        messageBox.keyPressed(keyCode, gameAction);
        // Cheat keys work only in state 3 with cheats enabled. Key 9 refills energy. Keys 1 and 3
        // finish the level, with 3 raising the score to at least 1000. Key 7 finishes it only for
        // level / 8 below 4. In endless mode, only 1 ends the run.
        if (state == 3 && GameSettings.cheatsEnabled) {
            if (keyCode != Canvas.KEY_NUM1 && keyCode != Canvas.KEY_NUM3 && (level / 8 >= 4 || keyCode != Canvas.KEY_NUM7)) {
                if (keyCode == Canvas.KEY_NUM9) {
                    energy = 100;
                }
            } else {
                ResultPanel.current = null;
                if (mode == 4) {
                    if (keyCode == Canvas.KEY_NUM1) {
                        soundChanged = true;
                        setState(101);
                    }
                } else {
                    levelEnded = true;
                    if (keyCode == Canvas.KEY_NUM3 && score < 1000) {
                        score = 1000;
                    }
                    soundChanged = true;
                    setState(102);
                }
            }
        }
        if (ResultPanel.current != null) {
            ResultPanel.current.keyPressed(keyCode, gameAction);
        }
    }

    public final void keyReleased(int keyCode, int gameAction) {
        super.keyReleased(keyCode, gameAction);
    }

    /**
     * Always replaces the array. Each obstacle is placed two to eight screens down, at least one
     * sprite width from either edge, so the screen must be wider than two obstacle widths.
     */
    private final void createObstacles(int count) {
        obstacles = new Entity[count];
        Sprite sprite = BaseScreen.getSprite(65601);
        obstacleWidth = sprite.getWidth();
        obstacleHeight = sprite.getHeight();
        int length = obstacles.length;
        for (int n = 0; n < length; n++) {
            sprite.setTime(0);
            int duration = sprite.getDuration();
            obstacles[n] = new Entity();
            obstacles[n].x = randomRange(sprite.getWidth(), screenWidth - sprite.getWidth());
            obstacles[n].y = randomRange(screenHeight << 1, screenHeight << 3);
            obstacles[n].spriteId = 65601;
            setEntityState(obstacles[n], 0);
            obstacles[n].startTime += randomUpTo(duration);
        }
    }

    /**
     * An existing array is kept, so count only takes effect when coins is null, as it is after
     * unload. Coins start one to eight screens down with staggered animation starts.
     */
    private final void createCoins(int count) {
        if (coins == null) {
            coins = new Entity[count];
        }
        int spriteId = 65560;
        Sprite sprite = BaseScreen.getSprite(65560);
        sprite.setTime(0);
        int duration = sprite.getDuration();
        coinWidth = sprite.getBounds().width;
        coinHeight = sprite.getBounds().height;
        coinOffsetX = sprite.getBounds().x;
        coinOffsetY = sprite.getBounds().y;
        int length = coins.length;
        for (int n = 0; n < length; n++) {
            if (coins[n] == null) {
                coins[n] = new Entity();
            }
            coins[n].spriteId = spriteId;
            setEntityState(coins[n], 0);
            coins[n].startTime += randomUpTo(duration);
            coins[n].x = randomRange(sprite.getWidth(), screenWidth - sprite.getWidth());
            coins[n].y = randomRange(screenHeight, screenHeight << 3);
        }
    }

    /**
     * Keeps an existing array like createCoins. Mode 4 puts clouds within four screens below pixel
     * 5000; other modes spread them from 1000 to the last 1/32 of the world, for example 1000 to
     * 9688 for a 10000-pixel level.
     */
    private final void createClouds(int count) {
        if (clouds == null) {
            clouds = new Entity[count];
        }
        Sprite sprite = BaseScreen.getSprite(65550);
        sprite.setFrame(0);
        int duration = sprite.getDuration();
        cloudOffsetX = sprite.getBounds().x;
        cloudOffsetY = sprite.getBounds().y;
        cloudWidth = sprite.getBounds().width;
        cloudHeight = sprite.getBounds().height;
        int length = clouds.length;
        for (int n = 0; n < length; n++) {
            if (clouds[n] == null) {
                clouds[n] = new Entity();
            }
            int y;
            if (mode == 4) {
                y = randomRange(5000, 5000 + (screenHeight << 2));
            } else {
                y = randomRange(1000, worldHeight - (worldHeight >> 5));
            }
            clouds[n].spriteId = 65550;
            int x = randomRange(screenWidth >> 2, screenWidth - (screenWidth >> 4));
            clouds[n].speed = -randomRange(300, 800) >> 8;
            setEntityState(clouds[n], 0);
            clouds[n].startTime += randomUpTo(duration);
            clouds[n].x = x;
            clouds[n].y = y;
        }
    }

    /**
     * The racer only sees points strictly below it, less than 300 pixels down and within 120
     * pixels to either side. For a racer at (100, 1000), the point (150, 1200) is seen and (100,
     * 1000) is not.
     */
    private boolean isInShadowView(int x, int y) {
        if (y > shadowY >> 8 && y - (shadowY >> 8) < 300 && Math.abs(x - (shadowX >> 8)) <= 120) {
            return true;
        }
        return false;
    }

    /**
     * Squared distance is enough for comparisons. Callers only pass points that passed
     * isInShadowView, so the value stays under 120*120 + 300*300 = 104400.
     */
    private int distanceSquared(int x, int y) {
        return (x - (shadowX >> 8)) * (x - (shadowX >> 8)) + (y - (shadowY >> 8)) * (y - (shadowY >> 8));
    }

    /**
     * Rejects a spot closer than 50 pixels (2500 squared) to any other live coin or obstacle.
     * Items parked at y 0 or 1 and an item at exactly the same spot are skipped. For example,
     * (100, 500) against a coin at (130, 540) gives 900 + 1600 = 2500, which is not too close.
     */
    private boolean isTooCloseToOthers(int x, int y) {
        int length = coins.length;
        for (int n = 0; n < length; n++) {
            if (coins[n].y > 1 && (coins[n].x != x || coins[n].y != y)
                    && (coins[n].x - x) * (coins[n].x - x) + (coins[n].y - y) * (coins[n].y - y) < 2500) {
                return true;
            }
        }
        int obstacleCount = obstacles.length;
        for (int n = 0; n < obstacleCount; n++) {
            if (obstacles[n].y > 1 && (obstacles[n].x != x || obstacles[n].y != y)
                    && (obstacles[n].x - x) * (obstacles[n].x - x) + (obstacles[n].y - y) * (obstacles[n].y - y) < 2500) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both runners are 25-pixel boxes; overlap does not count while the player is waiting or
     * launching.
     */
    private boolean playersCollide() {
        if (state != 1 && state != 2 && Utils.rectsIntersect(shadowX >> 8, shadowY >> 8, 25, 25, playerX >> 8, playerY >> 8, 25, 25)) {
            return true;
        }
        return false;
    }

    /**
     * Sends both runners back to the waiting state and puts the camera at the follow position
     * above the player.
     */
    private void restartFall() {
        soundChanged = true;
        setState(1);
        if (mode == 5) {
            setShadowState(1);
        }
        cameraY = (playerY >> 8) - screenHeight / 4;
    }

    /**
     * Draws back to front: gradient, sky, tape, obstacles, clouds, goal, coins, player, racer,
     * HUD, hints, panels, tutorial band and start text. blinkClock advances once per paint, so
     * blink speed follows the paint rate.
     */
    public final void paint(Graphics graphics) {
        blinkClock = (blinkClock + 2900) % 3000;
        if (state == 100) {
            return;
        }
        if (!loaded) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        Utils.fillGradient(graphics, backgroundColors[0], backgroundColors[1], 0, 0, screenWidth, screenHeight + 10, 0);
        // The sky moves at 1/128 of the camera's scroll and is skipped once it is more than half
        // its width above the screen. For example, cameraY 12800 puts it at 80 - 100 = -20.
        if (80 - (cameraY >> 7) > -skySprite.getWidth() >> 1) {
            skySprite.draw(graphics, screenWidth - skySprite.getWidth(), 80 - (cameraY >> 7));
        }
        // The tape starts 500 pixels into the world. Tiles are queued only when they lie within
        // one tile height of the visible area.
        if (mode == 4) {
            int top = -cameraY + 500;
            if (top + drawOffsetY > -tapeTopSprite.getHeight() && top + drawOffsetY < screenHeight + tapeTopSprite.getHeight()) {
                tapeTopSprite.queueDraw(20 + drawOffsetX, top + drawOffsetY + (tapeTopSprite.getHeight() >> 1));
            }
            for (int offset = tapeTopSprite.getHeight(); offset <= tapeLength; offset += tapeSprite.getHeight()) {
                if (top + offset + drawOffsetY > -tapeSprite.getHeight() && top + offset + drawOffsetY < screenHeight + tapeSprite.getHeight()) {
                    tapeSprite.queueDraw(20 + drawOffsetX, top + offset + drawOffsetY + (tapeSprite.getHeight() >> 1));
                }
            }
        } else {
            // Outside mode 4 the strip starts near mid-world, shifted by tapeOffset so whole tiles
            // meet the end piece drawn at the bottom.
            int top = -cameraY + (worldHeight >> 1) + tapeOffset - 50;
            if (top + drawOffsetY > -tapeTopSprite.getHeight() && top + drawOffsetY < screenHeight + tapeTopSprite.getHeight()) {
                tapeTopSprite.queueDraw(20 + drawOffsetX, top + drawOffsetY - (tapeTopSprite.getHeight() >> 1));
            }
            if (top + drawOffsetY + tapeLength - tapeOffset - tapeSprite.getHeight() + (tapeEndSprite.getHeight() >> 1) > -(tapeBaseSprite.getHeight() + tapeSprite.getHeight())) {
                tapeBaseSprite.queueDraw(20 + drawOffsetX, top + drawOffsetY + tapeLength - tapeOffset + (tapeEndSprite.getHeight() >> 1));
            }
            if (top + drawOffsetY + tapeLength - tapeOffset - tapeSprite.getHeight() + (tapeEndSprite.getHeight() >> 1) > -(tapeEndSprite.getHeight() + tapeSprite.getHeight())) {
                tapeEndSprite.queueDraw(20 + drawOffsetX, top + drawOffsetY + tapeLength - tapeOffset + (tapeEndSprite.getHeight() >> 1));
            }
            for (int offset = 0; offset <= tapeLength - tapeEndSprite.getHeight() - tapeOffset; offset += tapeSprite.getHeight()) {
                if (top + offset + drawOffsetY > -tapeSprite.getHeight() && top + offset + drawOffsetY < screenHeight + tapeSprite.getHeight()) {
                    tapeSprite.queueDraw(20 + drawOffsetX, top + offset + drawOffsetY + (tapeSprite.getHeight() >> 1));
                }
            }
        }
        if (objectCounts[1] > 0) {
            for (int n = 0; n < objectCounts[1]; n++) {
                if (obstacles[n].phase != 2 && obstacles[n].y != 0) {
                    // Obstacles include the draw offsets used for screen shake; clouds, coins and
                    // the goal are placed by the camera alone.
                    int x = obstacles[n].x - (cameraX - drawOffsetX);
                    int y = obstacles[n].y - (cameraY - drawOffsetY);
                    BaseScreen.drawSprite(graphics, obstacles[n].spriteId, x, y, getEntityTime(obstacles[n]));
                }
            }
        }
        if (LevelData.cloudsEnabled && objectCounts[4] > 0) {
            for (int n = 0; n < objectCounts[4]; n++) {
                if (clouds[n].phase != 2) {
                    int x = clouds[n].x - cameraX;
                    int y = clouds[n].y - cameraY;
                    BaseScreen.drawSprite(graphics, clouds[n].spriteId, x, y, getEntityTime(clouds[n]));
                }
            }
        }
        if (mode != 4) {
            if (goalMarker.phase != collectedState) {
                int x = goalMarker.x - cameraX;
                int y = goalMarker.y - cameraY;
                BaseScreen.drawSprite(graphics, goalMarker.spriteId, x, y, getEntityTime(goalMarker));
            }
        }
        if (objectCounts[0] > 0) {
            for (int n = 0; n < objectCounts[0]; n++) {
                if (coins[n].phase != 2 && coins[n].y != 0) {
                    int x = coins[n].x - cameraX;
                    int y = coins[n].y - cameraY;
                    // Coins are culled against the screen using their sprite bounds before
                    // drawing.
                    if (Utils.rectsIntersect(0, 0, screenWidth, screenHeight, x + coinOffsetX, y + coinOffsetY, coinWidth, coinHeight)) {
                        BaseScreen.drawSprite(graphics, coins[n].spriteId, x, y, getEntityTime(coins[n]));
                    }
                }
            }
        }
        if (state != 16 && state != 101 && state != 102 && state != 103) {
            if (state != 0 && state != 103 && state != 102 && state != 104) {
                // The 25-pixel box is drawn from its centre, hence the +12. The pose starts from
                // sideways speed (beyond 2 pixels gives pose 16 or 17) and rising speed (pose 1),
                // then the state overrides it.
                int x = (playerX >> 8) + drawOffsetX;
                int y = (playerY >> 8) + drawOffsetY;
                x += 12;
                y += 12;
                int spriteId = characterSprites[0][velX >> 8 < -2 ? 16 : velX >> 8 > 2 ? 17 : 0][0];
                if (velY < 0) {
                    spriteId = characterSprites[0][1][0];
                }
                if (state == 12) {
                    spriteId = characterSprites[0][6][0];
                } else if (state == 4) {
                    spriteId = characterSprites[0][7][0];
                } else if (state == 1) {
                    spriteId = characterSprites[0][2][0];
                } else if (state == 2) {
                    spriteId = characterSprites[0][4][0];
                } else if (state == 13) {
                    spriteId = characterSprites[0][5][0];
                } else if (state != 14 && state != 104) {
                    if (state != 5 && state != 15) {
                        if (state == 6) {
                            // The wind reaction pose depends on which half of the world the player
                            // is in; x here already includes the centring and draw offsets.
                            if (x > worldWidth >> 1) {
                                spriteId = characterSprites[0][10][0];
                            } else {
                                spriteId = characterSprites[0][8][0];
                            }
                        } else if (state == 7) {
                            spriteId = characterSprites[0][11][0];
                        } else if (state == 8) {
                            spriteId = characterSprites[0][13][0];
                        } else if (state == 9) {
                            spriteId = characterSprites[0][13][0];
                        } else if (state == 10) {
                            spriteId = characterSprites[0][14][0];
                        } else if (state == 11) {
                            spriteId = characterSprites[0][15][0];
                        }
                    } else {
                        spriteId = characterSprites[0][8][0];
                    }
                } else if (mode != 4) {
                    spriteId = characterSprites[0][3][0];
                }
                // Wind sprites are drawn at the edge opposite their names, at the player's height.
                if (windLeft) {
                    windLeftSprite.draw(graphics, screenWidth - (windLeftSprite.getWidth() >> 1), y - cameraY);
                }
                if (windRight) {
                    windRightSprite.draw(graphics, windLeftSprite.getWidth() >> 1, y - cameraY);
                }
                Sprite sprite = BaseScreen.getSprite(spriteId);
                sprite.setTime(getStateTime());
                // While gliding down in state 3, sideways speed picks the frame. Whole-pixel
                // speeds 3, 4 and 5 map to frames 0, 1 and 2 and faster ones to 3; to the left, -3
                // and -4 map to 0 and 1 and anything faster to 2.
                if (state == 3 && velY > 0) {
                    if (velX >> 8 > 2) {
                        if (velX >> 8 == 3) {
                            sprite.setFrame(0);
                        } else if (velX >> 8 == 4) {
                            sprite.setFrame(1);
                        } else if (velX >> 8 != 5) {
                            sprite.setFrame(3);
                        } else {
                            sprite.setFrame(2);
                        }
                    } else if (velX >> 8 < -2) {
                        if (velX >> 8 == -3) {
                            sprite.setFrame(0);
                        } else if (velX >> 8 == -4) {
                            sprite.setFrame(1);
                        } else {
                            sprite.setFrame(2);
                        }
                    }
                }
                sprite.draw(graphics, x - cameraX, y - cameraY);
            }
            if (mode == 5) {
                if (state != 0 && state != 103 && state != 102 && state != 16 && state != 104) {
                    int x = shadowX >> 8;
                    int y = shadowY >> 8;
                    x += 12;
                    y += 12;
                    shadowSpriteSet = 1;
                    // The racer uses >>10 rather than >>8, so it needs four times the sideways
                    // speed of the player for the same pose and frame.
                    int spriteId = characterSprites[shadowSpriteSet][shadowVelX >> 10 < -2 ? 16 : shadowVelX >> 10 > 2 ? 17 : 0][0];
                    if (shadowVelY < 0) {
                        spriteId = characterSprites[shadowSpriteSet][1][0];
                    }
                    if (shadowState == 12) {
                        spriteId = characterSprites[shadowSpriteSet][6][0];
                    } else if (shadowState == 4) {
                        spriteId = characterSprites[shadowSpriteSet][7][0];
                    } else if (shadowState == 1) {
                        spriteId = characterSprites[shadowSpriteSet][2][0];
                    } else if (shadowState == 2) {
                        spriteId = characterSprites[shadowSpriteSet][4][0];
                    } else if (shadowState == 13) {
                        spriteId = characterSprites[shadowSpriteSet][5][0];
                    } else if (shadowState == 14) {
                        spriteId = characterSprites[shadowSpriteSet][3][0];
                    } else if (shadowState == 10) {
                        spriteId = characterSprites[shadowSpriteSet][14][0];
                    } else if (shadowState == 11) {
                        spriteId = characterSprites[shadowSpriteSet][15][0];
                    } else if (shadowState == 7) {
                        spriteId = characterSprites[shadowSpriteSet][11][0];
                    } else if (shadowState == 9) {
                        spriteId = characterSprites[shadowSpriteSet][13][0];
                    } else if (shadowState == 8) {
                        spriteId = characterSprites[shadowSpriteSet][13][0];
                    }
                    Sprite sprite = BaseScreen.getSprite(spriteId);
                    sprite.setTime(getShadowStateTime());
                    if (shadowState == 3 && shadowVelY > 0) {
                        if (shadowVelX >> 10 > 2) {
                            if (shadowVelX >> 10 == 3) {
                                sprite.setFrame(0);
                            } else if (shadowVelX >> 10 == 4) {
                                sprite.setFrame(1);
                            } else if (shadowVelX >> 10 != 5) {
                                sprite.setFrame(3);
                            } else {
                                sprite.setFrame(2);
                            }
                        } else if (shadowVelX >> 10 < -2) {
                            if (shadowVelX >> 10 == -3) {
                                sprite.setFrame(0);
                            } else if (shadowVelX >> 10 == -4) {
                                sprite.setFrame(1);
                            } else {
                                sprite.setFrame(2);
                            }
                        }
                    }
                    sprite.draw(graphics, x - cameraX, y - cameraY);
                }
            }
        }
        if (state == 0) {
            // The intro blinks the level depth in feet while blinkClock is above 1000, about two
            // thirds of each cycle.
            if (blinkClock > 1000) {
                distanceText.delete(0, distanceText.length());
                distanceText.append(worldHeight);
                distanceText.append(" Ft");
                titleFont.drawString(graphics, distanceText, (screenWidth >> 1) - 20, screenHeight - (screenHeight >> 2), Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (state != 16 && state != 101 && state != 102 && state != 103) {
                // The normal HUD shows outside wind and during tricks; otherwise the wind gauge
                // replaces it. Energy of 20 or less blinks, drawn only while blinkClock is below
                // 2000.
                if (!windLeft && !windRight || state == 9 || state == 8 || state == 7) {
                    if (energy > 20 || blinkClock < 2000) {
                        energyIconSprite.draw(graphics, 0, 1);
                        energyText.delete(0, energyText.length());
                        energyText.append(energy);
                        hudFont.drawString(graphics, energyText, energyIconSprite.getWidth() + 2, 2, Graphics.TOP | Graphics.LEFT);
                    }
                    if (mode == 4) {
                        // Mode 4 timer as minutes:seconds:hundredths. For example, 83450 ms gives
                        // 1, 23 and 45.
                        int minutes = elapsedTime / 60000;
                        int rest = elapsedTime - minutes * 60000;
                        int seconds = rest / 1000;
                        int hundredths = (rest - seconds * 1000) / 10;
                        String timeText = new StringBuffer().append(minutes < 0 ? 0 : minutes).append(":")
                                .append(seconds < 0 ? 0 : seconds).append(":").append(hundredths < 10 ? "0" : "").append(hundredths).toString();
                        timerIconSprite.draw(graphics, screenWidth - 1, 0);
                        hudFont.drawString(graphics, timeText, screenWidth - 2 - timerIconSprite.getWidth(), 2, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (mode == 5) {
                        // Near the goal, the exact remaining distance shows while more than two
                        // screens remain; earlier, during each marker stretch, the distance
                        // rounded down to thousands shows, for example 12345 as 12000.
                        if (playerY >> 8 > goalMarker.y - 2000 && remainingDistance > screenHeight << 1) {
                            remainingText.delete(0, remainingText.length());
                            remainingText.append(remainingDistance);
                            remainingText.append(" Ft");
                            hudFont.drawString(graphics, remainingText, (screenWidth >> 1) - 20, hudFont.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
                        } else if (showDistanceMarker && playerY >> 8 < goalMarker.y - 2000) {
                            remainingText.delete(0, remainingText.length());
                            remainingText.append(remainingDistance / 1000 * 1000);
                            remainingText.append(" Ft");
                            hudFont.drawString(graphics, remainingText, (screenWidth >> 1) - 20, hudFont.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
                        }
                        scoreIconSprite.draw(graphics, screenWidth, 0);
                        scoreText.delete(0, scoreText.length());
                        scoreText.append(score < 0 ? 0 : score);
                        hudFont.drawString(graphics, scoreText, screenWidth - 2 - scoreIconSprite.getWidth(), 3, Graphics.TOP | Graphics.RIGHT);
                    }
                } else {
                    // wind gauge with the player's horizontal position
                    int gaugeWidth = Platform.getScreenWidth();
                    Platform.prepareOverlay();
                    Utils.fillGradient(graphics, 0xff0000, 0x00ff00, 0, 5, gaugeWidth >> 1, 13, 1);
                    Utils.fillGradient(graphics, 0x00ff00, 0xff0000, gaugeWidth >> 1, 5, gaugeWidth >> 1, 13, 1);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(playerX >> 8, 5, 3, 13);
                }
                if (mode == 5) {
                    // The progress bar is 50 pixels tall and maps depth by worldHeight / 50. For
                    // example, a 10000-pixel level gives 200 pixels per bar pixel, so depth 5000
                    // sits 25 pixels down; the racer's mark uses the same scale.
                    if (playerY >> 8 < goalMarker.y) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(10, screenHeight - 70 - 10, 5, 50);
                        graphics.setColor(0xf2ef0a);
                        graphics.fillRect(5, screenHeight - 70 - 10 + (playerY >> 8) / (worldHeight / 50), 15, 3);
                        graphics.setColor(0xee001a);
                        graphics.fillRect(10, screenHeight - 70 - 10 + (shadowY >> 8) / (worldHeight / 50), 15, 3);
                    }
                }
                if (mode == 5) {
                    if (energy <= 20) {
                        if (playerY >> 8 < goalMarker.y) {
                            lowEnergySprite.draw(graphics, (playerX >> 8) + drawOffsetX + 12 - cameraX,
                                    (playerY >> 8) + drawOffsetY - 12 - cameraY);
                        }
                    }
                } else if (energy <= 20) {
                    lowEnergySprite.draw(graphics, (playerX >> 8) + drawOffsetX + 12 - cameraX, (playerY >> 8) + drawOffsetY - 12 - cameraY);
                }
                if (mode == 5) {
                    // In the first three levels the goal approach also turns the tutorial band on
                    // and the dive hint off.
                    if (playerY >> 8 > goalMarker.y - 3000 && playerY >> 8 < goalMarker.y && goalMarker.phase != collectedState) {
                        if (level < 3) {
                            tutorialActive = true;
                            diveHintVisible = false;
                        }
                        goalArrowSprite.draw(graphics, goalMarker.x, screenHeight - (goalArrowSprite.getHeight() >> 1));
                    }
                }
                // While a goal flag is up, the tutorial band is turned off. When both flags are
                // clear again, the remembered message marks the current tutorial step done one
                // time.
                if (!levelEnded && !shadowReachedGoal) {
                    if (goalMessageShown) {
                        tutorialStepDone = true;
                        goalMessageShown = false;
                    }
                } else {
                    tutorialActive = false;
                    goalMessageShown = true;
                }
            }
            // Hint animations share hintStartTime as their clock and sit a ninth of the screen
            // height above the bottom.
            if (jumpHintVisible) {
                int margin = screenHeight / 9;
                Sprite hint = ResourceManager.getInstance().getSprite(65595);
                hint.setTime(gameTime - hintStartTime);
                hint.queueDraw(screenWidth >> 1, screenHeight - margin);
            }
            if (steerHintVisible) {
                int margin = screenHeight / 9;
                Sprite hint = ResourceManager.getInstance().getSprite(65561);
                hint.setTime(gameTime - hintStartTime);
                hint.queueDraw(screenWidth >> 1, screenHeight - margin);
            }
            if (diveHintVisible) {
                int margin = screenHeight / 9;
                Sprite hint = ResourceManager.getInstance().getSprite(65559);
                hint.setTime(gameTime - hintStartTime);
                hint.queueDraw(screenWidth >> 1, screenHeight - margin - 10);
            }
            if (state != 101 && state != 102 && state != 16) {
                if (state == 103) {
                    int top = (screenHeight >> 2) - 10;
                    int width = screenWidth - 20;
                    int height = (screenHeight >> 1) + 60;
                    // The failure message box is resized on every paint to fill most of the screen
                    // below a short top margin.
                    messageBox.setBounds(0, top - 30, width + 20, height + (screenHeight >> 2) - 20);
                    messageBox.paint(graphics);
                } else if (state == 104) {
                    graphics.setColor(0xdd6300);
                    graphics.fillRoundRect(0, 0, screenWidth, screenHeight, 0, 0);
                    messageBox.paint(graphics);
                }
            } else {
                switch (state) {
                    case 101:
                        {
                            // The mode 4 result formats each part with two digits, stores the text
                            // in lastTimeText, and creates the panel with the time and the depth
                            // reached.
                            int minutes = elapsedTime / 60000;
                            int rest = elapsedTime - minutes * 60000;
                            int seconds = rest / 1000;
                            int hundredths = (rest - seconds * 1000) / 10;
                            String minuteText;
                            if (minutes < 10) {
                                minuteText = new StringBuffer().append("0").append(minutes).toString();
                            } else {
                                minuteText = String.valueOf(minutes);
                            }
                            String secondText;
                            if (seconds < 10) {
                                secondText = new StringBuffer().append("0").append(seconds).toString();
                            } else {
                                secondText = String.valueOf(seconds);
                            }
                            String hundredthText;
                            if (hundredths < 10) {
                                hundredthText = new StringBuffer().append("0").append(hundredths).toString();
                            } else {
                                hundredthText = String.valueOf(hundredths);
                            }
                            lastTimeText = new StringBuffer().append(minuteText).append(":").append(secondText).append(":").append(hundredthText)
                                    .toString();
                            ResultPanel.create(hudFont, elapsedTime, playerY >> 8, true);
                            ResultPanel.current.paint(graphics, 0, screenHeight >> 3);
                            break;
                        }
                    case 102:
                        // The win panel gets the clamped score. It is drawn an eighth of the way
                        // down for level 2 when the counters are in that early range, and a
                        // quarter of the way down otherwise.
                        ResultPanel.create(hudFont, elapsedTime, score < 0 ? 0 : score, false);
                        if (levelsCompleted + 1 > 2 && levelsUnlocked <= 2 && level == 2) {
                            ResultPanel.current.paint(graphics, 0, screenHeight >> 3);
                            break;
                        }
                        ResultPanel.current.paint(graphics, 0, screenHeight >> 2);
                        break;
                    default:
                        break;
                }
            }
            if (level < 3 && mode == 5 && state != 103 && state != 102 && state != 16 && tutorialActive) {
                paintTutorial(graphics);
            }
        }
        // After three seconds of waiting, the start text blinks and the jump hint is turned on;
        // before that, mode 5 blinks the level depth.
        if (blinkClock > 1000 && state == 1) {
            if (getStateTime() > 3000) {
                jumpHintVisible = true;
                titleFont.drawString(graphics, pressStartText, (screenWidth >> 1) - titleFont.stringWidth(pressStartText) / 2, screenHeight >> 1, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (mode == 5) {
                distanceText.delete(0, distanceText.length());
                distanceText.append(worldHeight);
                distanceText.append(" Ft");
                titleFont.drawString(graphics, distanceText, (screenWidth >> 1) - 20, screenHeight - (screenHeight >> 2), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws a blue band under the wrapped tutorial lines, with two-tone edge lines above and
     * below. The band height is lines * (font height + 2) + 4, so three lines in a 12-pixel font
     * give 46. The text blinks with blinkTimer and is hidden in states 13 and 14.
     */
    private void paintTutorial(Graphics graphics) {
        boolean visible = true;
        if (tutorialLines == null) {
            return;
        }
        boolean blinkOn = blinkTimer % BLINK_PERIOD > BLINK_PERIOD >> 1;
        if (state == 14 || state == 13) {
            visible = false;
        }
        if (visible) {
            int top = screenHeight / 8;
            graphics.setColor(0x26b3fe);
            MessageBox.fillGradient(graphics, 0, top - 2, screenWidth, tutorialLines.length * (messageFont.getHeight() + 2) + 4, 0x76d2ff, 0x0190dd, 3);
            graphics.setColor(0x025887);
            graphics.fillRect(0, top - 2, screenWidth, 1);
            graphics.fillRect(0, top + tutorialLines.length * (messageFont.getHeight() + 2) + 2, screenWidth, 1);
            graphics.setColor(0x26ddfe);
            graphics.fillRect(0, top - 2 + 1, screenWidth, 1);
            graphics.fillRect(0, top + tutorialLines.length * (messageFont.getHeight() + 2) + 2 - 1, screenWidth, 1);
            if (blinkOn) {
                int length = tutorialLines.length;
                for (int n = 0; n < length; n++) {
                    messageFont.drawString(graphics, tutorialLines[n], screenWidth / 2, top + n * (messageFont.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Every animation change goes through here so that getEntityTime measures from the moment the
     * phase began.
     */
    private void setEntityState(Entity entity, int phase) {
        entity.phase = phase;
        entity.startTime = gameTime;
    }

    /**
     * Start times pushed into the future by the random delays give negative ages, which are
     * clamped to 0 so the animation holds its first frame.
     */
    private int getEntityTime(Entity entity) {
        int time = gameTime - entity.startTime;
        if (time < 0) {
            time = 0;
        }
        return time;
    }

    // random value from 0 to max inclusive
    private int randomUpTo(int max) {
        // A max below 0 gives ++max of 0 or less and returns 0; a max of 0 gives % 1, which is
        // also 0.
        if (++max <= 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % max;
    }

    /**
     * The result runs from min up to max - 1, and max must be greater than min because
     * Random.nextInt rejects a bound of zero or less.
     */
    private int randomRange(int min, int max) {
        return min + random.nextInt(max - min);
    }

    /**
     * Stops the current sound, then picks one from the state. State 0 plays sound 14 and then also
     * falls through to the default sound 9; states 100 to 104, 16 and 17 return before the
     * default.
     */
    private static void updateSound() {
        Platform.stopSound();
        switch (state) {
            case 0:
                Platform.playSound(14, 1);
                break;
            case 16:
                Platform.playSound(50, 1);
                return;
            case 17:
                Platform.playSound(50, 1);
                return;
            case 100:
                return;
            case 101:
                Platform.playSound(50, 1);
                Platform.playSound(55, 3);
                return;
            case 102:
                Platform.playSound(53, 1);
                Platform.playSound(55, 3);
                return;
            case 103:
                Platform.playSound(2, 1);
                Platform.playSound(7, 0);
                return;
            case 104:
                Platform.playSound(50, 1);
                return;
            default:
                break;
        }
        Platform.playSound(9, 0);
    }

    /**
     * Frees the level's entities and resources, and setting loaded to false lets load step 1
     * rebuild everything next time. Clouds are released only when LevelData.cloudsEnabled is set;
     * otherwise the array stays and createClouds reuses it.
     */
    public final void unload() {
        loaded = false;
        random = null;
        obstacles = null;
        coins = null;
        if (LevelData.cloudsEnabled) {
            clouds = null;
        }
        ResourceManager.getInstance().unloadAll();
    }
}
