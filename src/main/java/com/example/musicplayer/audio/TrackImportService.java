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

import net.fabricmc.loader.api.FabricLoader;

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

        String fileName = target.getFileName().toString();
        Path coverTarget = null;
        Path lyricsTarget = null;
        if (cover != null) {
            coverTarget = uniquePath(Files.createDirectories(musicDir.resolve("covers")), cover.getFileName().toString());
            Files.copy(cover, coverTarget);
        }
        if (lyricsText != null && !lyricsText.isBlank()) {
            String name = lyricsFile != null ? lyricsFile.getFileName().toString() : fileName.substring(0, fileName.lastIndexOf('.')) + ".txt";
            lyricsTarget = uniquePath(Files.createDirectories(musicDir.resolve("lyrics")), name);
            Files.writeString(lyricsTarget, lyricsText, StandardCharsets.UTF_8);
        }
        // A cover or lyrics left out keeps the one the entry has.
        JsonObject entry = updateTrackMetadata(target, title, artist, false, coverTarget, false, lyricsTarget);
        return MusicTrack.fromFile(musicDir, target, entry);
    }

    /**
     * Reads metadata.json, merges one track entry into it and writes the whole file back with
     * pretty printing. Keys other than title, artist, thumbnail and lyrics in that entry are kept.
     * Returns the entry as written.
     */
    public static JsonObject updateTrackMetadata(Path audioFile, String title, String artist, boolean removeCover, Path coverPath, boolean removeLyrics, Path lyricsPath) throws IOException {
        Path musicDir = FabricLoader.getInstance().getConfigDir().resolve("music_player");
        Path metadataFile = musicDir.resolve("metadata.json");
        Files.createDirectories(musicDir);

        JsonObject root = new JsonObject();
        if (Files.isRegularFile(metadataFile)) {
            try {
                JsonElement parsed = JsonParser.parseString(Files.readString(metadataFile, StandardCharsets.UTF_8));
                if (parsed != null && parsed.isJsonObject()) root = parsed.getAsJsonObject();
            } catch (RuntimeException ignored) {
                // A file that does not parse, or whose root is not an object, is treated as empty.
                // The write below then replaces it with a root that holds only this track's data.
                root = new JsonObject();
            }
        }

        JsonObject tracks;
        if (root.has("tracks") && root.get("tracks").isJsonObject()) {
            tracks = root.getAsJsonObject("tracks");
        } else {
            tracks = new JsonObject();
            root.add("tracks", tracks);
        }

        String filename = audioFile.getFileName().toString();
        // Entries are keyed by the audio file name alone, not by its path, so "song.ogg" in any
        // folder maps to the same entry.
        JsonObject entry = tracks.has(filename) && tracks.get(filename).isJsonObject() ? tracks.getAsJsonObject(filename) : new JsonObject();
        entry.addProperty("title", title.trim());
        entry.addProperty("artist", artist.trim());

        // When the cover is neither removed nor replaced (coverPath is null), the existing
        // "thumbnail" value is left untouched.
        if (removeCover) {
            entry.remove("thumbnail");
        } else if (coverPath != null) {
            // Stored paths are relative to config/music_player and always use forward slashes. For
            // example, covers\img.png on Windows is written as covers/img.png.
            Path relativeCover = musicDir.toAbsolutePath().normalize().relativize(coverPath.toAbsolutePath().normalize());
            entry.addProperty("thumbnail", relativeCover.toString().replace('\\', '/'));
        }

        if (removeLyrics) {
            entry.remove("lyrics");
        } else if (lyricsPath != null) {
            Path relativeLyrics = musicDir.toAbsolutePath().normalize().relativize(lyricsPath.toAbsolutePath().normalize());
            entry.addProperty("lyrics", relativeLyrics.toString().replace('\\', '/'));
        }

        tracks.add(filename, entry);
        Files.writeString(metadataFile, GSON.toJson(root), StandardCharsets.UTF_8);
        return entry;
    }

    /** The name in the folder, or with _2, _3 ... before its extension until it is free. */
    public static Path uniquePath(Path directory, String filename) {
        String base = filename;
        String ext = "";
        int dot = filename.lastIndexOf('.');
        if (dot >= 0) {
            base = filename.substring(0, dot);
            ext = filename.substring(dot);
        }
        Path target = directory.resolve(filename);
        int counter = 2;
        // A counter starting at 2 is added before the extension until a free name is found. For
        // example, "cover.png" becomes "cover_2.png", then "cover_3.png".
        while (Files.exists(target)) {
            target = directory.resolve(base + "_" + counter + ext);
            counter++;
        }
        return target;
    }
}
