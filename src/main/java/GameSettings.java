import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * What the start chooses to play, the flags the game screen sets, and the progress kept in the
 * record store "progress": the level records, levels completed and unlocked, the group progress
 * and whether the ending was seen.
 */
public final class GameSettings {
    private static final String STORE = "progress";
    /**
     * 4 endless, 5 race.
     */
    public static int gameMode = 4;
    public static boolean cheatsEnabled;
    public static boolean endingSeen;
    public static boolean saveRequested;

    /**
     * Writes the progress and clears saveRequested.
     */
    public static void save() {
        // It is cleared before trying, so a failed save is not tried again on every frame until it
        // is requested anew.
        saveRequested = false;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Two groups of eight level records make 16 ints, at row n / 8 and column n % 8. load
            // reads the same order, so both must change together.
            for (int n = 0; n < 16; n++) {
                out.writeInt(GameScreen.levelScores[n / 8][n % 8]);
            }
            out.writeInt(GameScreen.levelsCompleted);
            out.writeInt(GameScreen.levelsUnlocked);
            // The record holds as many ints as groupProgress has, and load reads as many as the
            // array holds now.
            for (int n = 0; n < GameScreen.groupProgress.length; n++) {
                out.writeInt(GameScreen.groupProgress[n]);
            }
            out.writeBoolean(endingSeen);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The progress always lives in record 1, the first record added to the store.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("progress not saved: " + e);
        }
    }

    /**
     * Reads the progress back; with none saved, nothing changes.
     */
    public static void load() {
        try {
            // With false, a missing store throws RecordStoreNotFoundException, which leaves
            // everything unchanged.
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // The record's bytes are already in hand, so the store can close before they are read.
            store.closeRecordStore();
            for (int n = 0; n < 16; n++) {
                GameScreen.levelScores[n / 8][n % 8] = in.readInt();
            }
            GameScreen.levelsCompleted = in.readInt();
            GameScreen.levelsUnlocked = in.readInt();
            for (int n = 0; n < GameScreen.groupProgress.length; n++) {
                GameScreen.groupProgress[n] = in.readInt();
            }
            endingSeen = in.readBoolean();
        } catch (RecordStoreNotFoundException e) {
            return;
        } catch (Exception e) {
            System.out.println("progress not read: " + e);
        }
    }
}
