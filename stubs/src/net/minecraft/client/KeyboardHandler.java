// Stand-in for Minecraft's KeyboardHandler: key presses go to the open screen, and the clipboard.
// Mixins injected at the HEAD of keyPress run first, and a cancelled key goes no further.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public class KeyboardHandler {
    /** A handler injected at the head of keyPress, with that method's arguments. */
    public interface KeyPressInjection {
        void inject(long window, int action, KeyEvent event, CallbackInfo ci);
    }

    /** Filled by the stand-in client from the mods' mixin configs. */
    public final List<KeyPressInjection> keyPressHeadInjections = new ArrayList<>();
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void keyPress(long window, int action, KeyEvent event) {
        CallbackInfo ci = new CallbackInfo("keyPress", true);
        for (KeyPressInjection injection : keyPressHeadInjections) {
            injection.inject(window, action, event, ci);
            if (ci.isCancelled()) {
                return;
            }
        }
        if (minecraft.screen != null && action != GLFW.GLFW_RELEASE) {
            minecraft.screen.keyPressed(event);
        }
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }
}
