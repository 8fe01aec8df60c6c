package com.example.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ThemeTabTest extends ClientTestSupport {
    @Test
    void presetClickRecoloursThePanelAndIsReadBackOnReopening() throws Exception {
        start();
        openTab(4);
        // The header is drawn in the theme's dark background colour.
        assertEquals(0xFF0D0D0D, shot().getRGB(2 * 30, 2 * 16));

        run("click 200 127", "wait 300");
        String theme = read(musicDir().resolve("theme.json"));
        assertTrue(theme.contains("\"dark\": \"070913\""), theme);
        assertEquals(0xFF070913, shot().getRGB(2 * 30, 2 * 16));

        run("key ESCAPE", "key M", "wait 300");
        assertEquals(0xFF070913, shot().getRGB(2 * 30, 2 * 16));
    }
}
