package com.example.musicplayer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.io.TempDir;

import standin.StandInClient;

/**
 * Runs the mod in the stand-in client over a fresh game dir, at the default 640x360 GUI size:
 * the panel is at (12, 12), the content area starts at (94, 44), and the player bar at y 270.
 */
public abstract class ClientTestSupport {
    @TempDir
    protected Path gameDir;
    protected StandInClient client;

    protected Path musicDir() {
        return gameDir.resolve("config/music_player");
    }

    /** Copies a fixture from src/test/resources/audio to the path. */
    protected static Path copyFixture(String fixture, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        try (InputStream in = ClientTestSupport.class.getResourceAsStream("/audio/" + fixture)) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    /** Starts over the game dir given relative to the working directory, as the start command's "run". */
    protected void start() throws Exception {
        client = StandInClient.start(Path.of("").toAbsolutePath().relativize(gameDir), 640, 360);
    }

    protected void run(String... commands) throws Exception {
        for (String command : commands) {
            client.run(command);
        }
    }

    protected String read(Path file) throws IOException {
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    protected BufferedImage shot() throws Exception {
        Path file = gameDir.resolve("shot.png");
        run("shot " + file);
        return ImageIO.read(file.toFile());
    }

    /** Opens the player and clicks a sidebar tab: 0 Library ... 6 Info. */
    protected void openTab(int tab) throws Exception {
        run("key M", "click 50 " + Math.min(263, 66 + 34 * tab), "wait 300");
    }
}
