package com.example.musicplayer.audio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Imports a track into config/music_player: the audio file, an optional cover and lyrics, and its
 * entry in metadata.json.
 */
public final class TrackImportService {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private TrackImportService() {
    }

    public static boolean isAudioFile(Path path) {
        return hasExtension(path, ".ogg", ".mp3");
    }

    public static boolean isCoverFile(Path path) {
        return hasExtension(path, ".png", ".jpg", ".jpeg");
    }

    public static boolean isLyricsFile(Path path) {
        return hasExtension(path, ".txt");
    }

    private static boolean hasExtension(Path path, String... extensions) {
        String name = path == null || path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the audio file into the music folder under its own name, replacing one of that name,
     * copies the cover into covers/ under a free name, writes the lyrics text into lyrics/, and
     * writes the track's entry into metadata.json, keeping the other entries and keys.
     */
    public static MusicTrack importTrack(Path audio, Path cover, Path lyricsFile, String lyricsText, String title, String artist) throws IOException {
        if (!isAudioFile(audio) || !Files.isRegularFile(audio)) {
            throw new IOException("Not an OGG or MP3 file: " + audio);
        }
        Path musicDir = AudioPlayer.getMusicDir();
        Files.createDirectories(musicDir);
        Path source = audio.toAbsolutePath().normalize();
        Path target = musicDir.resolve(source.getFileName().toString());
        if (!source.equals(target)) {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }

        Path metadataFile = musicDir.resolve("metadata.json");
        JsonObject root = new JsonObject();
        if (Files.isRegularFile(metadataFile)) {
            try {
                JsonElement parsed = JsonParser.parseString(Files.readString(metadataFile, StandardCharsets.UTF_8));
                if (parsed != null && parsed.isJsonObject()) root = parsed.getAsJsonObject();
            } catch (RuntimeException ignored) {
                // As in the Edit tab, a file that does not parse is replaced.
            }
        }
        if (!root.has("tracks") || !root.get("tracks").isJsonObject()) {
            root.add("tracks", new JsonObject());
        }
        JsonObject tracks = root.getAsJsonObject("tracks");
        String fileName = target.getFileName().toString();
        JsonObject entry = tracks.has(fileName) && tracks.get(fileName).isJsonObject() ? tracks.getAsJsonObject(fileName) : new JsonObject();
        entry.addProperty("title", title.trim());
        entry.addProperty("artist", artist.trim());

        if (cover != null) {
            Path coverTarget = freePath(musicDir.resolve("covers"), cover.getFileName().toString());
            Files.copy(cover, coverTarget);
            entry.addProperty("thumbnail", relative(musicDir, coverTarget));
        }
        if (lyricsText != null && !lyricsText.isBlank()) {
            String name = lyricsFile != null ? lyricsFile.getFileName().toString() : fileName.substring(0, fileName.lastIndexOf('.')) + ".txt";
            Path lyricsTarget = freePath(musicDir.resolve("lyrics"), name);
            Files.writeString(lyricsTarget, lyricsText, StandardCharsets.UTF_8);
            entry.addProperty("lyrics", relative(musicDir, lyricsTarget));
        }

        tracks.add(fileName, entry);
        Files.writeString(metadataFile, GSON.toJson(root), StandardCharsets.UTF_8);
        return MusicTrack.fromFile(musicDir, target, entry);
    }

    /** The name in the folder, or with _2, _3 ... before its extension until it is free. */
    private static Path freePath(Path directory, String fileName) throws IOException {
        Files.createDirectories(directory);
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        Path target = directory.resolve(fileName);
        for (int counter = 2; Files.exists(target); counter++) {
            target = directory.resolve(base + "_" + counter + extension);
        }
        return target;
    }

    private static String relative(Path musicDir, Path file) {
        return musicDir.relativize(file.toAbsolutePath().normalize()).toString().replace('\\', '/');
    }
}
