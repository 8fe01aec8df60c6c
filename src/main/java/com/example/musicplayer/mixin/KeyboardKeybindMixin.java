/*
 * Hooks the start of the client's key handling so a key press can open the music player from any
 * screen, cancelling the normal key processing whenever the client helper reports it handled the
 * event.
 */
package com.example.musicplayer.mixin;

import com.example.musicplayer.IngameMusicPlayerClient;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public abstract class KeyboardKeybindMixin {
	@Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
	private void musicplayer$openFromAnyScreen(long window, int action, KeyEvent keyEvent, CallbackInfo ci) {
		// Only the initial press is checked, not repeats or releases; the short-circuit keeps
		// other actions from reaching the helper.
		if (action == GLFW.GLFW_PRESS && IngameMusicPlayerClient.openMusicPlayerFromAnyScreen(keyEvent)) {
			ci.cancel();
		}
	}
}
