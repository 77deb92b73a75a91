/**
 * Tables of the 16 race levels. Endless mode borrows the colours, drain, bonus and wind of a
 * random level. Heights and lengths are pixels, times are ms.
 */
public final class LevelData {
    /**
     * Level n sits at index n in every table of 16 here. Lengths grow by 1000 about every two
     * levels.
     */
    public static final int[] levelLengths = {6000, 7000, 8000, 8000, 9000, 9000, 10000, 10000, 11000, 11000, 12000, 12000, 13000,
            13000, 14000, 15000};
    /**
     * Per level: [0] coins, [1] obstacles, [4] clouds.
     */
    public static final int[][] objectCounts = {{4, 2, 0, 0, 1}, {4, 2, 0, 0, 2}, {4, 3, 0, 0, 2}, {5, 3, 0, 0, 2}, {5, 3, 0, 0, 3},
            {5, 4, 0, 0, 3}, {5, 4, 0, 0, 3}, {6, 4, 0, 0, 3}, {6, 4, 0, 0, 4}, {6, 5, 0, 0, 4}, {6, 5, 0, 0, 4}, {6, 5, 0, 0, 4},
            {6, 5, 0, 0, 5}, {6, 6, 0, 0, 5}, {6, 6, 0, 0, 5}, {6, 6, 0, 0, 5}};
    /**
     * Per level: the sky's top and bottom colours.
     */
    public static final int[][] backgroundColors = {{0x3a8ee6, 0xbfe3ff}, {0x3584d8, 0xb5dcfa}, {0x2f7acb, 0xaad4f5},
            {0x2a70be, 0xa0ccf0}, {0x4a6fd0, 0xf5c89a}, {0x4566c4, 0xf2bb88}, {0x405db8, 0xefae76}, {0x3b54ac, 0xeca164},
            {0x2c3e8c, 0xe08a5a}, {0x283880, 0xd97e52}, {0x243274, 0xd2724a}, {0x202c68, 0xcb6642}, {0x1a2454, 0x8c5a8c},
            {0x161f48, 0x7f4f80}, {0x121a3c, 0x724474}, {0x0e1530, 0x653968}};
    /**
     * Energy lost per percent of the level fallen.
     */
    public static final int[] energyDrain = {0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Energy a coin gives in a race.
     */
    public static final int[] energyBonus = {10, 10, 10, 10, 8, 8, 8, 8, 8, 6, 6, 6, 6, 5, 5, 5};
    /**
     * How long the player may be carried off by the wind before the run ends.
     */
    public static final int[] maxWindTime = {3000, 3000, 3000, 3000, 3000, 2500, 2500, 2500, 2500, 2500, 2000, 2000, 2000, 2000,
            2000, 2000};
    /**
     * Per level: left wind start and length, right wind start and length; 0 for none.
     */
    public static final int[][] windZones = {{0, 0, 0, 0}, {0, 0, 0, 0}, {1800, 600, 3600, 600}, {2000, 500, 4500, 500},
            {2500, 500, 5000, 500}, {5000, 600, 2500, 600}, {3000, 600, 6000, 600}, {6000, 600, 3000, 600}, {3000, 700, 7000, 700},
            {7000, 700, 3500, 700}, {3500, 700, 8000, 700}, {8000, 700, 4000, 700}, {4000, 800, 9000, 800}, {9000, 800, 4500, 800},
            {4500, 800, 10000, 800}, {10500, 800, 5000, 800}};
    /**
     * Per group of eight levels: the outer and inner wind bands, in percent of the width.
     */
    public static final int[] windOuterPercent = {40, 50};
    /**
     * Index 0 serves levels 0 to 7, and index 1 serves levels 8 to 15. In both, the inner band is
     * narrower than the outer.
     */
    public static final int[] windInnerPercent = {30, 25};
    /**
     * Per group of four levels: how far below the racer the player must be before it dives, and
     * how far above before it stops.
     */
    public static final int[] diveThreshold = {400, 300, 250, 200};
    /**
     * The index is the level's group of four, 0 to 3.
     */
    public static final int[] diveCancelThreshold = {100, 100, 80, 60};
    /**
     * In ms, like the other times here.
     */
    public static final int tutorialTimeout = 5000;
    public static final int blinkPeriod = 800;
    public static final boolean cloudsEnabled = true;
}
