/*
 * Runs the GloftPH MIDlet once in a headless emulator and checks its sound handling through
 * SoundManager's static state. The steps run in name order and share one JVM, so each step
 * inherits the players, the thread and the indexes left by the ones before it. Helpers poll that
 * state until it matches or a timeout passes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

// The MIDlet starts once a JVM, so the steps run in name order and the exit comes last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GloftPHTest {

    @BeforeClass
    public static void startInHost() {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GloftPH" });
    }

    /**
     * Counts stack frames in SoundManager.run across all live threads, which gives the number of
     * running sound threads.
     */
    private static int soundThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("SoundManager") && frame.getMethodName().equals("run")) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void await(int index, boolean playing) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, about five seconds, then asserts, so a
        // timeout fails with the last values seen.
        for (int i = 0; i < 500 && (SoundManager.isPlaying() != playing || SoundManager.currentIndex != index); i++) {
            Thread.sleep(10);
        }
        assertEquals(index, SoundManager.currentIndex);
        assertEquals(playing, SoundManager.isPlaying());
    }

    private static void play(int index) throws InterruptedException {
        SoundManager.queueSound(index, -1);
        await(index, true);
    }

    @Test
    public void step1StartMakesAPrefetchedPlayerForEachSound() {
        // Thirty-two sounds are expected, each with a player already in the PREFETCHED state after
        // start, and exactly one sound thread.
        assertEquals(32, SoundManager.players.length);
        for (int j = 0; j < 32; j++) {
            assertEquals(Player.PREFETCHED, SoundManager.players[j].getState());
        }
        assertEquals(1, soundThreads());
    }

    @Test
    public void step2QueuedSoundPlays() throws InterruptedException {
        play(1);
    }

    @Test
    public void step3StopEndsTheSound() throws InterruptedException {
        play(2);
        SoundManager.stop();
        // After stop, the current index reads -2 and nothing is playing.
        await(-2, false);
    }

    @Test
    public void step4PauseStopsAndResumeKeepsPlayersAndThread() throws InterruptedException {
        play(3);
        Player[] players = SoundManager.players;
        GloftPH.getInstance().pauseApp();
        await(-2, false);
        GloftPH.getInstance().startApp();
        // Resuming after a pause must reuse the same player array and must not start a second
        // thread.
        assertSame(players, SoundManager.players);
        assertEquals(1, soundThreads());
    }

    @Test
    public void step5SoundWithoutPlayerLeavesTheThreadRunning() throws InterruptedException {
        // Index 40 lies past the 32 players, so no player exists; the queue is expected to reset
        // to -2 while the thread keeps running, and sound 4 must then still play.
        SoundManager.queueSound(40, 1);
        for (int i = 0; i < 500 && SoundManager.queuedIndex != -2; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, soundThreads());
        play(4);
    }

    @Test
    public void step6PackGivesEachEntryWhole() {
        byte[] header = { 'M', 'T', 'h', 'd' };
        byte[] endOfTrack = { (byte) 0xFF, 0x2F, 0x00 };
        GameEngine.loadFile("/snd", true);
        for (int j = 0; j < 32; j++) {
            byte[] entry = GameEngine.readSoundData(j, false);
            // Each entry must begin with the MIDI header tag and end with the end-of-track meta
            // event, which shows it was read whole.
            assertArrayEquals(header, Arrays.copyOf(entry, 4));
            assertArrayEquals(endOfTrack, Arrays.copyOfRange(entry, entry.length - 3, entry.length));
        }
        GameEngine.finishLoading();
    }

    @Test
    public void step7SoundWhosePlayerWasNotMadeIsLoadedWhenQueued() throws InterruptedException {
        // Reloading with an unknown type for index 2 is expected to leave player 5 unmade; the
        // type is restored before queuing, so that player must be created when sound 5 is queued.
        SoundManager.mimeTypes[2] = "audio/x-unknown";
        SoundManager.loadSounds();
        SoundManager.mimeTypes[2] = "audio/midi";
        assertNull(SoundManager.players[5]);
        play(5);
    }

    @Test
    public void step9ExitEndsTheSoundThread() throws InterruptedException {
        GloftPH.getInstance().destroyApp(true);
        assertTrue(GameEngine.finished);
        // The sound thread is given about five seconds to see the finished flag and leave run.
        for (int i = 0; i < 500 && soundThreads() > 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, soundThreads());
    }
}
