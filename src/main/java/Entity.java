/**
 * A thing in the world: a coin, obstacle, cloud or the goal. x and y are pixels.
 */
public final class Entity {
    /**
     * All fields are public and start at 0 until set.
     */
    public int x;
    public int y;
    public int spriteId;
    public int phase;
    public int startTime;
    public int speed;
}
