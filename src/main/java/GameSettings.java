/**
 * What the start chooses to play, and the flags the game screen sets.
 */
public final class GameSettings {
    /**
     * 4 endless, 5 race.
     */
    public static int gameMode = 4;
    public static boolean cheatsEnabled;
    public static boolean endingSeen;
    public static boolean saveRequested;
}
