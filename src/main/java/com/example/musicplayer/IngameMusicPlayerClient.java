package com.example.musicplayer;

import com.example.musicplayer.audio.AudioPlayer;
import com.example.musicplayer.screen.MusicPlayerScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * Client entrypoint: registers the key that opens the music player. KeyboardKeybindMixin checks it
 * before vanilla and the open screen, so the player opens from any screen.
 */
public class IngameMusicPlayerClient implements ClientModInitializer {
    private static KeyMapping openKey;

    @Override
    public void onInitializeClient() {
        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath(IngameMusicPlayer.MOD_ID, "music_player"));
        openKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.musicplayer.open", GLFW.GLFW_KEY_M, category));
    }

    /**
     * Opens the music player when the event is its key. While the player is already open the key
     * is left to it, so its text fields can still type that letter.
     */
    public static boolean openMusicPlayerFromAnyScreen(KeyEvent keyEvent) {
        Minecraft client = Minecraft.getInstance();
        if (openKey == null || !openKey.matches(keyEvent) || client.screen instanceof MusicPlayerScreen) {
            return false;
        }
        // The library is read again on each opening, so files added by hand and a metadata.json
        // saved in the Json tab show up.
        AudioPlayer.getInstance().reloadPlaylist();
        client.setScreen(new MusicPlayerScreen(Component.literal("Music Player")));
        return true;
    }
}
