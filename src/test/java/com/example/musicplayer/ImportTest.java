/*
 * Drives the client through typed commands to check the import flow end to end: files are dropped
 * on tab 2, the Add click copies them into config/music_player, and the test reads the resulting
 * files, the metadata.json entry and the shared playlist. The first test also plays the import and
 * checks the cover on screen. The second checks that a non-audio drop writes nothing and that
 * importing the same file name twice leaves one row.
 */
package com.example.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.musicplayer.audio.AudioPlayer;
import com.example.musicplayer.audio.MusicTrack;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ImportTest extends ClientTestSupport {
    /**
     * Clicked after each drop; every import is asserted only after this click.
     */
    private static final String ADD = "click 570 254";
    /**
     * The same singleton the mod uses, so its playlist and current track reflect what the screen
     * did.
     */
    private final AudioPlayer player = AudioPlayer.getInstance();

    private JsonObject tracksInMetadata() throws Exception {
        return JsonParser.parseString(read(musicDir().resolve("metadata.json"))).getAsJsonObject().getAsJsonObject("tracks");
    }

    @Test
    void droppedFilesAreImportedWithCoverAndLyrics() throws Exception {
        Path outside = Files.createDirectories(gameDir.resolve("downloads"));
        Path audio = copyFixture("tone.ogg", outside.resolve("Band - Song.ogg"));
        BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        Graphics graphics = red.getGraphics();
        graphics.setColor(Color.RED);
        graphics.fillRect(0, 0, 4, 4);
        ImageIO.write(red, "png", outside.resolve("cover.png").toFile());
        Files.writeString(outside.resolve("words.txt"), "la la la");
        start();
        // Tab 2 sits at y 66 + 34 * 2 = 134, the same row the second test clicks directly after
        // reopening.
        openTab(2);
        run("drop \"" + audio + "\" " + outside.resolve("cover.png") + " " + outside.resolve("words.txt"), ADD);

        assertTrue(Files.isRegularFile(musicDir().resolve("Band - Song.ogg")));
        assertEquals("la la la", read(musicDir().resolve("lyrics/words.txt")));
        JsonObject entry = tracksInMetadata().getAsJsonObject("Band - Song.ogg");
        assertEquals("Song", entry.get("title").getAsString());
        assertEquals("Band", entry.get("artist").getAsString());
        // covers/ starts empty, so uniquePath keeps cover.png without a _2 suffix.
        assertEquals("covers/cover.png", entry.get("thumbnail").getAsString());
        assertEquals("lyrics/words.txt", entry.get("lyrics").getAsString());
        MusicTrack track = player.getPlaylist().get(0);
        // The length comes from the decoder, so a small tolerance is allowed.
        assertEquals(1.5f, track.getDuration(), 0.05f);

        // The Library plays it, and the Playing tab shows its cover.
        run("click 50 66", "click 200 78", "click 50 100", "wait 300");
        assertEquals("Song", player.getCurrentTrack().getTitle());
        assertEquals(0xFFFF0000, shot().getRGB(400, 300));
    }

    @Test
    void addNeedsAudioAndReimportingReplacesTheRow() throws Exception {
        Path audio = copyFixture("tone.ogg", gameDir.resolve("downloads/tune.ogg"));
        start();
        openTab(2);
        run("drop " + gameDir.resolve("downloads/notes.wav"), ADD);
        // The .wav fails the .ogg/.mp3 check, so metadata.json is never written.
        assertFalse(Files.exists(musicDir().resolve("metadata.json")));

        // The second import comes after the library was read again on opening.
        run("drop " + audio, "click 200 155", "type Artist", ADD, "key ESCAPE", "key M", "click 50 134",
                "drop " + audio, "click 200 155", "type Other", ADD);
        List<MusicTrack> tracks = player.getPlaylist();
        // Both imports target the same file name and metadata is keyed by that name, so the second
        // replaces the first.
        assertEquals(1, tracks.size());
        assertEquals("Other", tracks.get(0).getArtist());
        assertEquals(1, tracksInMetadata().size());
    }
}
