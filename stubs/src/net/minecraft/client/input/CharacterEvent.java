// Stand-in for Minecraft's CharacterEvent: one typed code point and the modifier bits.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public String codepointAsString() {
        return Character.toString(codepoint);
    }

    /** Chat takes every character but the section sign, control characters and DEL. */
    public boolean isAllowedChatCharacter() {
        return codepoint != '\u00a7' && codepoint >= ' ' && codepoint != 127;
    }
}
