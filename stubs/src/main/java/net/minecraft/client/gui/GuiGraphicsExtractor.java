// Stand-in for Minecraft's GuiGraphicsExtractor: draws nothing; it records each text drawn (at its
// position after the pose, with its colour) so a frame can be printed. Text outside the active
// scissor rectangle is clipped away as the game would.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    /** Every text drawn this frame, in order. */
    public final List<DrawnText> texts = new ArrayList<>();
    /** The tooltip set for this frame, if any. */
    public List<Component> tooltip = List.of();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /**
     * Keeps or drops a whole text by its start point and ignores shadow; the game clips per pixel
     * and draws the shadow.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) {
            return;
        }
        Vector2f at = pose.transformPosition(new Vector2f(x, y));
        int[] scissor = scissors.peek();
        if (scissor != null && (at.x < scissor[0] || at.y < scissor[1] || at.x >= scissor[2] || at.y >= scissor[3])) {
            return;
        }
        texts.add(new DrawnText(text, Math.round(at.x), Math.round(at.y), color));
    }

    /**
     * Only the root style's colour is used, so siblings lose their own colours.
     */
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text != null) {
            Integer styled = text.getStyle().getColor();
            text(font, text.getString(), x, y, styled == null ? color : 0xFF000000 | styled, shadow);
        }
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void horizontalLine(int x1, int x2, int y, int color) {
    }

    public void verticalLine(int x, int y1, int y2, int color) {
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y, String countText) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
    }

    /**
     * Pushed as given; the game intersects a new scissor with the enclosing one.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    /**
     * An unmatched call does nothing here; the game throws on underflow.
     */
    public void disableScissor() {
        scissors.poll();
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        tooltip = List.copyOf(lines);
    }

    public record DrawnText(String text, int x, int y, int color) {
        @Override
        public String toString() {
            return String.format("(%d,%d) #%06X %s", x, y, color & 0xFFFFFF, text);
        }
    }
}
