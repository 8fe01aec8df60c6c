/*
 * Checks the theme tab. A preset click writes theme.json and recolours the header at once and
 * again after reopening. Clicks on tiles or fields clipped out of view change nothing.
 */
package com.example.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.musicplayer.audio.AudioPlayer;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ThemeTabTest extends ClientTestSupport {
    @Test
    void presetClickRecoloursThePanelAndIsReadBackOnReopening() throws Exception {
        start();
        openTab(4);
        // The header is drawn in the theme's dark background colour.
        assertEquals(0xFF0D0D0D, shot().getRGB(2 * 30, 2 * 16));

        // The preset at 200 127 sets dark to 070913; the 300 ms wait lets frames be drawn with it.
        run("click 200 127", "wait 300");
        String theme = read(musicDir().resolve("theme.json"));
        assertTrue(theme.contains("\"dark\": \"070913\""), theme);
        assertEquals(0xFF070913, shot().getRGB(2 * 30, 2 * 16));

        run("key ESCAPE", "key M", "wait 300");
        assertEquals(0xFF070913, shot().getRGB(2 * 30, 2 * 16));
    }

    @Test
    void tilesAndFieldsScrolledOutOfViewTakeNoClicks() throws Exception {
        copyFixture("tone.ogg", musicDir().resolve("a.ogg"));
        start();
        openTab(4);
        // A hex field lies clipped under PLAY; scrolled down, a preset tile lies under the header.
        run("click 321 326");
        assertTrue(AudioPlayer.getInstance().isPlaying());
        run("scroll 400 150 -10", "click 200 25", "wait 300");
        // No theme.json means neither clipped click applied a preset or an edit.
        assertFalse(Files.exists(musicDir().resolve("theme.json")));
    }
}
