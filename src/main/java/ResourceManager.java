import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the shared sprite of each id. Loading steps queue sprite ids, and each later step loads
 * the next one.
 */
public final class ResourceManager {
    private static ResourceManager instance;
    private Hashtable sprites = new Hashtable();
    private Vector queue = new Vector();

    /**
     * Made on first use.
     */
    public static ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    /**
     * The shared sprite, or null while it is not loaded.
     */
    public Sprite findSprite(int id) {
        return (Sprite) sprites.get(new Integer(id));
    }

    /**
     * The shared sprite, loaded now if it is not yet.
     */
    public Sprite getSprite(int id) {
        Sprite sprite = findSprite(id);
        if (sprite == null) {
            // An id missing from Sprite's table throws in the Sprite constructor.
            sprite = new Sprite(id);
            sprites.put(new Integer(id), sprite);
        }
        return sprite;
    }

    public void loadSprites(int[] ids) {
        for (int n = 0; n < ids.length; n++) {
            queue.addElement(new Integer(ids[n]));
        }
    }

    /**
     * One loading step: loads the next queued sprite.
     */
    public void load(int step) {
        // One call loads at most one sprite, and nothing once the queue is empty.
        if (!queue.isEmpty()) {
            getSprite(((Integer) queue.elementAt(0)).intValue());
            queue.removeElementAt(0);
        }
    }

    public void finishLoading() {
        while (!queue.isEmpty()) {
            // Loads whatever the loading steps did not reach.
            load(61);
        }
    }

    public void unloadAll() {
        // Sprites handed out before stay with their holders. getSprite makes new ones afterwards.
        sprites.clear();
        queue.removeAllElements();
    }
}
