// Stand-in for Minecraft's CharacterEvent.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    /** Chat takes printable characters, not the section sign (§) or control characters. */
    public boolean isAllowedChatCharacter() {
        return codepoint != '§' && codepoint >= ' ' && codepoint != 127;
    }

    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}
