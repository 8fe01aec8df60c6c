// Stand-in for Minecraft's Component: a plain piece of text, with only what the mod calls.
package net.minecraft.network.chat;

public record Component(String text) {
    public static Component literal(String text) {
        return new Component(text);
    }
}
