/*
 * Loads up to 32 MIDI sounds from "/snd" and plays them on a background thread. Callers queue a
 * sound with queueSound, and run picks up queuedIndex, stops the current player, starts the queued
 * one and records it in currentIndex. Sounds whose loading threw get their player built on demand
 * in a small ring of slots, evicting the slot's previous player. The value -2 marks "none" in
 * queuedIndex, currentIndex and slotSounds.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements Runnable {

    public static final int NUM_SOUNDS = 32;
    public static ByteArrayInputStream[] streams;
    public static Player[] players;
    public static int[] slotSounds;
    public static int slotCount;
    public static int nextSlot;
    /**
     * Only one request waits at a time; run resets this to -2 after starting it.
     */
    public static int queuedIndex = -2;
    public static int currentIndex = -2;
    public static boolean running = false;
    public static int loopCount = 1;
    public static boolean stopPending = false;

    public static void loadSounds() {
        players = new Player[NUM_SOUNDS];
        streams = new ByteArrayInputStream[NUM_SOUNDS];
        slotCount = 0;
        GameEngine.loadFile("/snd", true);

        for (int j = 0; j < NUM_SOUNDS; j++) {
            try {
                byte[] snd = GameEngine.readSoundData(j, false);
                ByteArrayInputStream strm = new ByteArrayInputStream(snd);
                streams[j] = strm;
                players[j] = Manager.createPlayer(strm, mimeTypes[2]);
                players[j].realize();
                players[j].prefetch();
            } catch (Exception e) {
                // Each sound that threw while loading adds one slot, so the ring holds as many
                // lazily built players as there were failures.
                slotCount++;
            }
            System.gc();
        }

        if (slotCount > 0) {
            slotSounds = new int[slotCount];
            for (int j = 0; j < slotCount; j++) {
                slotSounds[j] = -2;
            }
        }

        GameEngine.finishLoading();
    }

    public static boolean isPlaying() {
        try {
            if (currentIndex < 0) return false;
            if (players[currentIndex] == null) return false;
            if (players[currentIndex].getState() == Player.STARTED) return true;
            return false;
        } catch (Exception e) {
        }
        // Reached only if querying the player threw, in which case the sound is reported as still
        // playing.
        return true;
    }

    public static void queueSound(int soundIndex, int loops) {
        // While a request is pending, later requests are dropped, so the first queued sound wins.
        if (queuedIndex == -2) {
            loopCount = loops;
            queuedIndex = soundIndex;
        }
    }

    public static void stop() {
        stopPlayback(false);
    }

    private static void stopPlayback(boolean force) {
        // A plain stop with a sound still queued is deferred: run starts the queued sound and then
        // stops it via stopPending.
        if (!force && queuedIndex >= 0) {
            stopPending = true;
            return;
        }
        if (currentIndex >= 0) {
            try {
                Player player;
                if ((player = players[currentIndex]) != null && player.getState() == Player.STARTED) {
                    player.stop();
                }
            } catch (Exception e) {
            }
            currentIndex = -2;
        }
    }

    private static void loadSlot(int index) {
        // With slotCount 2, loads go to slots 0, 1, 0, …, so the third on-demand load closes the
        // first one's player.
        int oldSlot = slotSounds[nextSlot];
        if (oldSlot != -2 && players[oldSlot] != null) {
            players[oldSlot].close();
            players[oldSlot] = null;
        }
        try {
            slotSounds[nextSlot] = index;
            // Rewinds the shared stream so the new player reads the sound data from the start.
            streams[index].reset();
            players[index] = Manager.createPlayer(streams[index], mimeTypes[2]);
            players[index].realize();
            players[index].prefetch();
        } catch (Exception e) {
        }
        nextSlot++;
        if (nextSlot == slotCount) {
            nextSlot = 0;
        }
    }

    public static String[] mimeTypes = { "audio/x-tone-seq", "audio/x-wav", "audio/midi" };

    public final void run() {
        running = true;
        while (running) {
            try {
                if (queuedIndex >= 0) {
                    stopPlayback(true);
                    if (players[queuedIndex] == null) {
                        loadSlot(queuedIndex);
                    }
                    if (players[queuedIndex] != null) {
                        VolumeControl vc = (VolumeControl) players[queuedIndex].getControl("VolumeControl");
                        vc.setLevel(100);
                        players[queuedIndex].setLoopCount(loopCount);
                        players[queuedIndex].start();
                    }
                    currentIndex = queuedIndex;
                    queuedIndex = -2;
                } else {
                    Thread.yield();
                }
                if (stopPending) {
                    stopPlayback(true);
                    stopPending = false;
                }
            } catch (Exception e) {
                // A failed start discards the request so the loop does not retry the same index
                // forever.
                queuedIndex = -2;
            }
            // The thread keeps polling until GameEngine.finished is set, then stops whatever is
            // playing.
            running = !GameEngine.finished;
        }
        stopPlayback(true);
    }
}
