/*
 * Checks the M key. Repeat and release events open nothing, and one press opens the player screen.
 * A second press while it is open keeps the same screen, and Escape closes it.
 */
package com.example.musicplayer;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.example.musicplayer.screen.MusicPlayerScreen;

import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.Test;

class OpenKeyTest extends ClientTestSupport {
    @Test
    void keyOpensThePlayerOnceAndEscapeClosesIt() throws Exception {
        start();
        // key M with no flag is a press, the only action that opens the screen.
        run("key M repeat", "key M release");
        assertNull(client.minecraft().screen);

        run("key M");
        Screen opened = client.minecraft().screen;
        assertInstanceOf(MusicPlayerScreen.class, opened);
        // While the player is open its key is left to it, so it is not opened again.
        run("key M");
        assertSame(opened, client.minecraft().screen);

        run("key ESCAPE");
        assertNull(client.minecraft().screen);
    }
}
