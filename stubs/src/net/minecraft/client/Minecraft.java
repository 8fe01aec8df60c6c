// Stand-in for Minecraft's client: the window, the open screen, the keyboard and the textures.
// It prints a line each time the open screen changes.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
    private static Minecraft instance;

    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final Font font = new Font();
    public Screen screen;
    private final Window window;
    private final TextureManager textureManager = new TextureManager();

    public Minecraft(Window window) {
        this.window = window;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /**
     * Null just clears the screen here; Minecraft calls removed() on the old one and, with no
     * world, opens the title screen.
     */
    public void setScreen(Screen screen) {
        Screen previous = this.screen;
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
        if (previous != screen) {
            System.out.println("screen: " + (screen == null ? "none" : screen.getClass().getName()));
        }
    }
}
