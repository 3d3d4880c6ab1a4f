/*
 * Reads a pack of byte entries from a resource, and starts, pauses and ends the SoundManager sound
 * thread, with the finished flag set on exit.
 */
import java.io.DataInputStream;

public class GameEngine {

    public static volatile boolean finished = false;
    public static byte[][] packEntries;

    public GameEngine() {
    }

    public void startGame() {
        // A non-null player array means the sounds are loaded and the thread was started, so a
        // repeat start makes no second thread.
        if (SoundManager.players != null) return;
        SoundManager.loadSounds();
        new Thread(new SoundManager()).start();
    }

    public static void pauseGame() {
        SoundManager.stop();
    }

    public static void exitGame() {
        finished = true;
    }

    public static void loadFile(String name, boolean flag) {
        try {
            DataInputStream in = new DataInputStream(GameEngine.class.getResourceAsStream(name));
            // The count and each entry length are unsigned shorts, up to 65535 each; any read
            // failure is caught silently.
            packEntries = new byte[in.readUnsignedShort()][];
            for (int i = 0; i < packEntries.length; i++) {
                packEntries[i] = new byte[in.readUnsignedShort()];
                in.readFully(packEntries[i]);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    public static byte[] readSoundData(int index, boolean flag) {
        return packEntries[index];
    }

    public static void finishLoading() {
        // Dropping the array releases the entries, so readSoundData must come between loadFile and
        // this call.
        packEntries = null;
    }
}
