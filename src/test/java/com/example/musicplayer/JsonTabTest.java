/*
 * Drives the JSON editor tab through client commands. Typed text is undone and saved, clipboard
 * text replaces a whole file, and both saved files are read back by reopening the player.
 */
package com.example.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.musicplayer.audio.AudioPlayer;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class JsonTabTest extends ClientTestSupport {
    private static final String UNDO = "click 120 252";
    private static final String SAVE = "click 590 252";

    @Test
    void editsUndoesPastesAndSavesMetadataAndTheme() throws Exception {
        copyFixture("tone.ogg", musicDir().resolve("a.ogg"));
        Files.writeString(musicDir().resolve("metadata.json"), "{\"tracks\": {}}");
        start();
        openTab(5);
        // The player bar takes clicks on this tab too.
        run("click 321 326");
        assertTrue(AudioPlayer.getInstance().isPlaying());
        // With xy typed and one undo, the save holds the old text plus x, so undo takes back only
        // the last typed character.
        run("click 500 67", "type xy", UNDO, SAVE);
        assertEquals("{\"tracks\": {}}x", read(musicDir().resolve("metadata.json")));

        String pasted = "{\"tracks\": {\"a.ogg\": {\"title\": \"Pasted\"}}}";
        // Ctrl+A then Ctrl+V replaces the whole buffer, so the file ends up exactly the pasted
        // text.
        run("clipboard " + pasted, "click 500 67", "key A ctrl", "key V ctrl", SAVE);
        assertEquals(pasted, read(musicDir().resolve("metadata.json")));
        // The saved names show once the player is opened again.
        run("key ESCAPE", "key ESCAPE", "key M");
        assertEquals("Pasted", AudioPlayer.getInstance().getPlaylist().get(0).getTitle());

        // theme.json is chosen from the breadcrumb's list, and saved with Ctrl+S.
        run("click 50 236", "click 150 54", "click 150 90", "clipboard {\"dark\": \"123456\"}",
                "click 500 67", "key A ctrl", "key V ctrl", "key S ctrl");
        assertEquals("{\"dark\": \"123456\"}", read(musicDir().resolve("theme.json")));
        run("key ESCAPE", "key ESCAPE", "key M", "wait 300");
        // 2 * 30, 2 * 16 is GUI point (30, 16) in a frame drawn at twice GUI size; there the
        // header shows dark 123456 at full alpha.
        assertEquals(0xFF123456, shot().getRGB(2 * 30, 2 * 16));
    }
}
