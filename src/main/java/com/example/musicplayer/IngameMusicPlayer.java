package com.example.musicplayer;

import com.example.musicplayer.audio.AudioPlayer;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main entrypoint: holds the mod's logger and reads the music library when the game starts.
 */
public class IngameMusicPlayer implements ModInitializer {
    public static final String MOD_ID = "musicplayer";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        AudioPlayer.getInstance().reloadPlaylist();
    }
}
