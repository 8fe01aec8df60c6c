package com.example.musicplayer.audio;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;

/**
 * One audio file of the library, with the title, artist, cover and lyrics that metadata.json
 * gives it. Its length is read from the file.
 */
public class MusicTrack {
    private final Path filePath;
    private final float duration;
    private String title;
    private String artist;
    private Path thumbnailPath;
    private Path lyricsPath;

    public MusicTrack(Path filePath, String title, String artist, float duration, Path thumbnailPath, Path lyricsPath) {
        this.filePath = filePath;
        this.title = title;
        this.artist = artist;
        this.duration = duration;
        this.thumbnailPath = thumbnailPath;
        this.lyricsPath = lyricsPath;
    }

    /**
     * Makes the track for an audio file from its metadata.json entry, which may be null. Missing
     * names fall back to the file name without its extension and to no artist; cover and lyrics
     * paths are relative to the music folder.
     */
    public static MusicTrack fromFile(Path musicDir, Path file, JsonObject entry) {
        String fileName = file.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        String title = text(entry, "title");
        String artist = text(entry, "artist");
        String thumbnail = text(entry, "thumbnail");
        String lyrics = text(entry, "lyrics");
        return new MusicTrack(file,
                title.isBlank() ? (dot > 0 ? fileName.substring(0, dot) : fileName) : title,
                artist,
                AudioPlayer.readDuration(file),
                thumbnail.isBlank() ? null : musicDir.resolve(thumbnail),
                lyrics.isBlank() ? null : musicDir.resolve(lyrics));
    }

    private static String text(JsonObject entry, String key) {
        JsonElement value = entry == null ? null : entry.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    public Path getFilePath() {
        return filePath;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    /** Length in seconds; 0 when the file's length could not be read. */
    public float getDuration() {
        return duration;
    }

    public Path getThumbnailPath() {
        return thumbnailPath;
    }

    public Path getLyricsPath() {
        return lyricsPath;
    }

    public String getDisplayName() {
        return artist.isBlank() ? title : artist + " - " + title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setThumbnailPath(Path thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setLyricsPath(Path lyricsPath) {
        this.lyricsPath = lyricsPath;
    }
}
