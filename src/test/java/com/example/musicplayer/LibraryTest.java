/*
 * Checks the library built from the music folder and metadata.json. Each audio file becomes a
 * track whose title and artist come from its metadata entry, or whose title is the file name
 * without extension when there is none. The tests cover search, saving edits through the edit tab,
 * and JSON that does not parse, reading the shared AudioPlayer after each command.
 */
package com.example.musicplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.musicplayer.audio.AudioPlayer;
import com.example.musicplayer.audio.MusicTrack;
import com.example.musicplayer.screen.MusicPlayerScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class LibraryTest extends ClientTestSupport {
    private final AudioPlayer player = AudioPlayer.getInstance();

    /**
     * Puts two copies of the OGG fixture and one MP3 in the music folder, which the playlist lists
     * as a, b_song, c. The metadata text is written as given and need not be valid JSON.
     */
    private void threeTracks(String metadata) throws Exception {
        copyFixture("tone.ogg", musicDir().resolve("a.ogg"));
        copyFixture("tone.ogg", musicDir().resolve("b_song.ogg"));
        copyFixture("tone.mp3", musicDir().resolve("c.mp3"));
        Files.writeString(musicDir().resolve("metadata.json"), metadata);
    }

    /**
     * Reads metadata.json from disk on each call, so it shows what the last save wrote;
     * getAsJsonObject gives null for a file with no entry.
     */
    private JsonObject entry(String file) throws Exception {
        return JsonParser.parseString(read(musicDir().resolve("metadata.json"))).getAsJsonObject()
                .getAsJsonObject("tracks").getAsJsonObject(file);
    }

    @Test
    void listsEveryTrackWithItsNamesAndLengthAndSearchFiltersThem() throws Exception {
        threeTracks("{\"tracks\": {\"a.ogg\": {\"title\": \"First\", \"artist\": \"Alpha\"},"
                + " \"c.mp3\": {\"title\": \"Third\", \"artist\": \"Gamma\"}}}");
        start();
        run("key M");
        List<MusicTrack> tracks = player.getPlaylist();
        assertEquals(List.of("First", "b_song", "Third"), tracks.stream().map(MusicTrack::getTitle).toList());
        // b_song has no entry, so its artist is the empty string while its title falls back to the
        // file name.
        assertEquals(List.of("Alpha", "", "Gamma"), tracks.stream().map(MusicTrack::getArtist).toList());
        assertEquals(1.5f, tracks.get(0).getDuration(), 0.05f);
        assertEquals(2.09f, tracks.get(2).getDuration(), 0.05f);

        // Searching by artist keeps only Third's row, so the first row plays it.
        run("click 500 26", "type GAM", "key ENTER", "click 200 78");
        assertEquals("Third", player.getCurrentTrack().getTitle());
    }

    @Test
    void editSaveRewritesTheEntryAndKeepsTheOthers() throws Exception {
        threeTracks("{\"tracks\": {\"a.ogg\": {\"title\": \"First\", \"artist\": \"Alpha\", \"year\": 1999}}}");
        start();
        openTab(3);
        // The second row, at y 97, selects b_song. Ctrl+A clears the title field before typing,
        // and the click at 585 254 saves.
        run("click 150 97", "click 400 88", "key A ctrl", "type New Title", "click 400 118", "type New Artist", "click 585 254");
        assertEquals("New Title", entry("b_song.ogg").get("title").getAsString());
        assertEquals("New Artist", entry("b_song.ogg").get("artist").getAsString());
        // a.ogg keeps its year, so the save rewrote only b_song's entry and left the other
        // entries' keys alone.
        assertEquals(1999, entry("a.ogg").get("year").getAsInt());
        assertEquals("New Title", player.getPlaylist().get(1).getTitle());

        // SAVE with an empty title changes nothing.
        run("click 150 77", "click 400 88", "key A ctrl", "key BACKSPACE", "click 585 254");
        assertEquals("First", entry("a.ogg").get("title").getAsString());
        assertEquals("First", player.getPlaylist().get(0).getTitle());
    }

    @Test
    void brokenMetadataGivesFileNamesAndReReadingKeepsThePlayingTrack() throws Exception {
        // Unterminated JSON: the library still loads, and every title comes from its file name.
        threeTracks("{\"tracks\": {");
        start();
        run("key M");
        assertInstanceOf(MusicPlayerScreen.class, client.minecraft().screen);
        assertEquals(List.of("a", "b_song", "c"), player.getPlaylist().stream().map(MusicTrack::getTitle).toList());

        // An entry without a title still takes the file name; the re-read on opening keeps c.mp3
        // playing, under its new name.
        run("click 200 126");
        Files.writeString(musicDir().resolve("metadata.json"),
                "{\"tracks\": {\"a.ogg\": {\"artist\": \"Alpha\"}, \"c.mp3\": {\"title\": \"Renamed\"}}}");
        run("key ESCAPE", "key M");
        assertEquals("a", player.getPlaylist().get(0).getTitle());
        assertEquals("Renamed", player.getCurrentTrack().getTitle());
        assertTrue(player.isPlaying());
    }
}
