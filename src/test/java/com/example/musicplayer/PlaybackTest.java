/*
 * Plays two fixture tracks through the shared AudioPlayer and checks end-of-track handling, pause
 * and seek, volume limits and an undecodable file. Sound output is read from the file named by
 * MUSIC_PLAYER_SOUND_FILE. Its byte length is compared with the track length and its non-zero
 * bytes are counted. Waits are real time, so timing checks use tolerances.
 */
package com.example.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.musicplayer.audio.AudioPlayer;
import com.example.musicplayer.screen.MusicPlayerScreen;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Two tracks: a.ogg (1.5 s, 22050 Hz stereo) and c.mp3 (2.09 s, 16000 Hz stereo). */
class PlaybackTest extends ClientTestSupport {
    private static final String FIRST_ROW = "click 200 78";
    private static final String SECOND_ROW = "click 200 102";
    private static final String PLAY_PAUSE = "click 321 326";
    private static final String NEXT = "click 368 326";
    private static final String REPEAT = "click 408 326";
    private final AudioPlayer player = AudioPlayer.getInstance();
    private final Path soundFile = Path.of(System.getenv("MUSIC_PLAYER_SOUND_FILE"));

    private void openLibrary() throws Exception {
        copyFixture("tone.ogg", musicDir().resolve("a.ogg"));
        copyFixture("tone.mp3", musicDir().resolve("c.mp3"));
        start();
        run("key M");
        // The player is one for the whole game, so each test starts from its defaults.
        while (player.getRepeatMode() != AudioPlayer.RepeatMode.OFF) player.cycleRepeatMode();
        player.setVolume(0.75f);
    }

    @Test
    void rowClickPlaysTheTrackIntoTheSoundDevice() throws Exception {
        openLibrary();
        // Deleted first so the file read later holds only this track's sound.
        Files.deleteIfExists(soundFile);
        run(SECOND_ROW, "wait 700");
        assertEquals("c", player.getCurrentTrack().getTitle());
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() > 0.3f);

        run("wait 2600");
        assertFalse(player.isPlaying());
        byte[] sound = Files.readAllBytes(soundFile);
        // 2.09 s at 16000 frames of 4 bytes a second.
        assertEquals(133_632, sound.length, 8_000);
        assertTrue(countNonZero(sound) > sound.length / 2);
    }

    @Test
    void trackEndFollowsTheRepeatMode() throws Exception {
        openLibrary();
        // c is the last row, and 3 s covers its 2.09 s, so playback has ended.
        run(SECOND_ROW, "wait 3000");
        assertFalse(player.isPlaying(), "OFF stops after the last track");

        // One REPEAT click moves OFF to ALL. After c ends, 3.4 s leaves the player on a, the first
        // track.
        run(REPEAT, SECOND_ROW, "wait 3400");
        assertEquals(AudioPlayer.RepeatMode.ALL, player.getRepeatMode());
        assertEquals("a", player.getCurrentTrack().getTitle(), "ALL wraps round to the first");

        // A second click gives ONE. Within 3 s the 1.5 s track a ends at least once and starts
        // again.
        run(REPEAT, FIRST_ROW, "wait 3000");
        assertEquals(AudioPlayer.RepeatMode.ONE, player.getRepeatMode());
        assertEquals("a", player.getCurrentTrack().getTitle(), "ONE plays the 1.5 s track again");
        assertTrue(player.isPlaying());
    }

    @Test
    void pauseHoldsTheClockAndSeekAndNextMoveIt() throws Exception {
        openLibrary();
        // Play/pause right after starting c pauses it, and the position must then stay put through
        // 500 ms.
        run(SECOND_ROW, PLAY_PAUSE, "wait 100");
        float paused = player.getCurrentPosition();
        run("wait 500");
        assertFalse(player.isPlaying());
        assertEquals(paused, player.getCurrentPosition());

        // A click in the middle of the progress bar jumps to half the track, still paused.
        run("click 320 312", "wait 100");
        assertEquals(1.04f, player.getCurrentPosition(), 0.1f);
        run(PLAY_PAUSE, "wait 400");
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() > 1.2f);

        run(NEXT);
        assertEquals("a", player.getCurrentTrack().getTitle());
    }

    @Test
    void volumeIsHeldWithinItsRangeAndZeroIsSilent() throws Exception {
        openLibrary();
        // Dragging past the slider's right end holds volume at 1.0, and dragging past its left end
        // holds it at 0.0.
        run("press 600 335", "drag 700 335");
        assertEquals(1.0f, player.getVolume());
        run("drag 400 335", "release 400 335");
        assertEquals(0.0f, player.getVolume());

        Files.deleteIfExists(soundFile);
        run(SECOND_ROW, "wait 3400");
        byte[] sound = Files.readAllBytes(soundFile);
        assertEquals(133_632, sound.length, 8_000);
        // At volume 0 the full length is still written, but every byte is zero.
        assertEquals(0, countNonZero(sound));
    }

    @Test
    void fileThatCannotBeDecodedLeavesThePlayerStopped() throws Exception {
        Files.createDirectories(musicDir());
        Files.writeString(musicDir().resolve("broken.ogg"), "not audio at all");
        start();
        run("key M", FIRST_ROW, "wait 300");
        assertFalse(player.isPlaying());
        assertInstanceOf(MusicPlayerScreen.class, client.minecraft().screen);
    }

    private static int countNonZero(byte[] bytes) {
        int count = 0;
        for (byte b : bytes) {
            if (b != 0) count++;
        }
        return count;
    }
}
