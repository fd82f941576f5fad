// Stand-in for Minecraft's KeyboardHandler: the clipboard is a plain field.
package net.minecraft.client;

public class KeyboardHandler {
    public String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }
}
