package com.example.musicplayer.audio;

import com.example.musicplayer.IngameMusicPlayer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The music library of config/music_player and its playback. Tracks are decoded (OGG Vorbis and
 * MP3, through the Java Sound decoders on the class path) and written to the system's default
 * audio line on a thread of their own, so music goes on while the screen is closed.
 */
public final class AudioPlayer {
    public enum RepeatMode { OFF, ALL, ONE }

    private static final AudioPlayer INSTANCE = new AudioPlayer();
    /** Decoded audio is written at most this far ahead of the playback clock. */
    private static final long MAX_LEAD_MS = 200L;

    private final List<MusicTrack> playlist = new ArrayList<>();
    private final Random random = new Random();
    private MusicTrack currentTrack;
    private boolean playing;
    /** True while a playback thread serves the current track, playing or paused. */
    private boolean active;
    private boolean shuffle;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private volatile float volume = 0.75f;
    private float position;
    /** Each start takes a new generation; a playback thread whose generation is gone stops. */
    private int generation;
    private Thread playbackThread;

    private AudioPlayer() {
    }

    public static AudioPlayer getInstance() {
        return INSTANCE;
    }

    /** Absolute, so tracks read from the folder and tracks imported into it compare by path. */
    public static Path getMusicDir() {
        return FabricLoader.getInstance().getConfigDir().resolve("music_player").toAbsolutePath().normalize();
    }

    /**
     * Reads the library again: every .ogg and .mp3 file of the music folder, by file name, named
     * by metadata.json. A metadata.json that does not parse is logged and leaves the file names.
     */
    public synchronized void reloadPlaylist() {
        Path musicDir = getMusicDir();
        List<MusicTrack> tracks = new ArrayList<>();
        try {
            Files.createDirectories(musicDir);
            JsonObject entries = readMetadataTracks(musicDir.resolve("metadata.json"));
            try (Stream<Path> files = Files.list(musicDir)) {
                for (Path file : files.filter(f -> Files.isRegularFile(f) && TrackImportService.isAudioFile(f))
                        .sorted(Comparator.comparing(f -> f.getFileName().toString())).toList()) {
                    JsonElement entry = entries.get(file.getFileName().toString());
                    tracks.add(MusicTrack.fromFile(musicDir, file, entry != null && entry.isJsonObject() ? entry.getAsJsonObject() : null));
                }
            }
        } catch (IOException e) {
            IngameMusicPlayer.LOGGER.warn("Could not read the music folder {}", musicDir, e);
        }
        updatePlaylist(tracks);
    }

    /** The "tracks" object of metadata.json; empty when the file is missing or does not parse. */
    static JsonObject readMetadataTracks(Path metadataFile) {
        if (!Files.isRegularFile(metadataFile)) {
            return new JsonObject();
        }
        try {
            JsonElement tracks = JsonParser.parseString(Files.readString(metadataFile, StandardCharsets.UTF_8)).getAsJsonObject().get("tracks");
            return tracks != null && tracks.isJsonObject() ? tracks.getAsJsonObject() : new JsonObject();
        } catch (IOException | RuntimeException e) {
            IngameMusicPlayer.LOGGER.warn("Could not read {}, using file names", metadataFile, e);
            return new JsonObject();
        }
    }

    /** Length in seconds as the file's decoder reports it, or 0 when it can't be read. */
    static float readDuration(Path file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file.toFile());
            if (format.properties().get("duration") instanceof Long micros) {
                return micros / 1_000_000.0f;
            }
            if (format.getFrameLength() > 0) {
                return format.getFrameLength() / format.getFormat().getFrameRate();
            }
        } catch (Exception e) {
            IngameMusicPlayer.LOGGER.warn("Could not read the length of {}", file, e);
        }
        return 0.0f;
    }

    public synchronized List<MusicTrack> getPlaylist() {
        return playlist;
    }

    /** Replaces the playlist. The current track stays current, as the entry with its file path. */
    public synchronized void updatePlaylist(List<MusicTrack> tracks) {
        List<MusicTrack> copy = new ArrayList<>(tracks);
        playlist.clear();
        playlist.addAll(copy);
        int index = indexOfCurrent();
        if (index >= 0) {
            currentTrack = playlist.get(index);
        }
    }

    public synchronized boolean isCurrentTrack(MusicTrack track) {
        return currentTrack != null && track != null && currentTrack.getFilePath().equals(track.getFilePath());
    }

    private int indexOfCurrent() {
        for (int i = 0; i < playlist.size(); i++) {
            if (isCurrentTrack(playlist.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public synchronized void playTrack(int index) {
        if (index >= 0 && index < playlist.size()) {
            playing = true;
            start(playlist.get(index), 0.0f);
        }
    }

    /** Starts a playback thread for the track; it keeps the playing or paused state. */
    private void start(MusicTrack track, float from) {
        currentTrack = track;
        position = from;
        active = true;
        int startedGeneration = ++generation;
        Thread previous = playbackThread;
        notifyAll();
        playbackThread = new Thread(() -> play(track, from, startedGeneration, previous), "Music player");
        playbackThread.setDaemon(true);
        playbackThread.start();
    }

    private void play(MusicTrack track, float from, int startedGeneration, Thread previous) {
        Path file = track.getFilePath();
        try {
            // The line of the track before is closed first, as a sound device may take one at a
            // time.
            if (previous != null) {
                previous.join();
            }
            try (AudioInputStream encoded = AudioSystem.getAudioInputStream(file.toFile())) {
                AudioFormat source = encoded.getFormat();
                AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, source.getSampleRate(), 16,
                        source.getChannels(), source.getChannels() * 2, source.getSampleRate(), false);
                try (AudioInputStream decoded = AudioSystem.getAudioInputStream(pcm, encoded);
                     SourceDataLine line = AudioSystem.getSourceDataLine(pcm)) {
                    if (!writeTrack(decoded, line, pcm, from, startedGeneration)) {
                        return;
                    }
                }
            }
            synchronized (this) {
                if (startedGeneration == generation) {
                    onTrackEnd();
                }
            }
        } catch (Exception e) {
            IngameMusicPlayer.LOGGER.warn("Could not play {}", file, e);
            synchronized (this) {
                if (startedGeneration == generation) {
                    playing = false;
                    active = false;
                }
            }
        }
    }

    /** Writes the decoded track from the given second; false when it was stopped before its end. */
    private boolean writeTrack(AudioInputStream decoded, SourceDataLine line, AudioFormat pcm, float from, int startedGeneration) throws Exception {
        int frameSize = pcm.getFrameSize();
        float rate = pcm.getFrameRate();
        byte[] buffer = new byte[frameSize * 2048];
        long frames = 0;
        long skipFrames = (long) (from * rate);
        while (frames < skipFrames) {
            int read = readFully(decoded, buffer, (int) Math.min(buffer.length, (skipFrames - frames) * frameSize));
            if (read <= 0) break;
            frames += read / frameSize;
        }
        line.open(pcm);
        boolean started = false;
        long paceFrames = frames;
        long paceStart = System.nanoTime();
        while (true) {
            synchronized (this) {
                if (!playing && started) {
                    line.stop();
                    started = false;
                }
                while (!playing && startedGeneration == generation) {
                    wait();
                }
                if (startedGeneration != generation) {
                    return false;
                }
            }
            if (!started) {
                line.start();
                started = true;
                paceFrames = frames;
                paceStart = System.nanoTime();
            }
            int read = readFully(decoded, buffer, buffer.length);
            if (read <= 0) {
                break;
            }
            applyVolume(buffer, read, volume);
            line.write(buffer, 0, read);
            frames += read / frameSize;
            synchronized (this) {
                if (startedGeneration == generation) {
                    position = frames / rate;
                }
            }
            // A device that takes audio faster than it plays keeps the clock honest this way.
            long aheadMs = (long) ((frames - paceFrames) * 1000L / rate) - (System.nanoTime() - paceStart) / 1_000_000L;
            if (aheadMs > MAX_LEAD_MS) {
                Thread.sleep(aheadMs - MAX_LEAD_MS);
            }
        }
        line.drain();
        return true;
    }

    private static int readFully(InputStream in, byte[] buffer, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int read = in.read(buffer, total, length - total);
            if (read < 0) {
                return total == 0 ? -1 : total;
            }
            total += read;
        }
        return total;
    }

    /** Scales 16-bit little-endian samples by the volume. */
    private static void applyVolume(byte[] buffer, int length, float volume) {
        for (int i = 0; i + 1 < length; i += 2) {
            int sample = Math.round((short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8)) * volume);
            buffer[i] = (byte) sample;
            buffer[i + 1] = (byte) (sample >> 8);
        }
    }

    /** ONE plays the track again; ALL goes to the next and wraps round; OFF stops after the last. */
    private void onTrackEnd() {
        int index = indexOfCurrent();
        if (repeatMode == RepeatMode.ONE && currentTrack != null) {
            start(currentTrack, 0.0f);
        } else if (!playlist.isEmpty() && (shuffle || index + 1 < playlist.size() || repeatMode == RepeatMode.ALL)) {
            start(playlist.get(nextIndex(index)), 0.0f);
        } else {
            playing = false;
            active = false;
            position = 0.0f;
        }
    }

    private int nextIndex(int index) {
        if (shuffle && playlist.size() > 1) {
            int next = random.nextInt(playlist.size() - 1);
            return next >= index ? next + 1 : next;
        }
        return (index + 1) % playlist.size();
    }

    public synchronized void togglePlayPause() {
        if (currentTrack == null) {
            playTrack(0);
        } else if (!active) {
            playing = true;
            start(currentTrack, position);
        } else {
            playing = !playing;
            notifyAll();
        }
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized void next() {
        if (!playlist.isEmpty()) {
            playing = true;
            start(playlist.get(nextIndex(indexOfCurrent())), 0.0f);
        }
    }

    public synchronized void previous() {
        if (!playlist.isEmpty()) {
            int index = indexOfCurrent();
            playing = true;
            start(playlist.get(index <= 0 ? playlist.size() - 1 : index - 1), 0.0f);
        }
    }

    public synchronized void toggleShuffle() {
        shuffle = !shuffle;
    }

    public synchronized boolean isShuffle() {
        return shuffle;
    }

    public synchronized void cycleRepeatMode() {
        repeatMode = RepeatMode.values()[(repeatMode.ordinal() + 1) % RepeatMode.values().length];
    }

    public synchronized RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /** Jumps to a fraction of the current track, from 0 to 1, keeping it playing or paused. */
    public synchronized void seek(float fraction) {
        if (currentTrack != null) {
            start(currentTrack, Math.max(0.0f, Math.min(1.0f, fraction)) * getDuration());
        }
    }

    public void setVolume(float volume) {
        this.volume = Math.max(0.0f, Math.min(1.0f, volume));
    }

    public float getVolume() {
        return volume;
    }

    public synchronized MusicTrack getCurrentTrack() {
        return currentTrack;
    }

    public synchronized float getCurrentPosition() {
        return position;
    }

    public synchronized float getDuration() {
        return currentTrack == null ? 0.0f : currentTrack.getDuration();
    }

    public synchronized float getProgress() {
        float duration = getDuration();
        return duration > 0.0f ? Math.max(0.0f, Math.min(1.0f, position / duration)) : 0.0f;
    }
}
