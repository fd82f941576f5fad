package me.fenletro.skyblockcompanion.feature.shards.ui;

import me.fenletro.skyblockcompanion.feature.shards.ShardFeature;
import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/**
 * Static entry point for screen hooks. Every call does nothing and returns false until initialize
 * has run.
 */
public final class ShardOverlayBridge {
    private static ShardScreenOverlay overlay;

    private ShardOverlayBridge() {
    }

    /**
     * Calling this again replaces the overlay and drops any state the previous one held.
     */
    public static void initialize(ShardFeature shardFeature, IntegrationRegistry integrations) {
        overlay = new ShardScreenOverlay(shardFeature, integrations);
    }

    public static void render(
        AbstractContainerScreen<?> screen,
        GuiGraphicsExtractor graphics,
        int mouseX,
        int mouseY,
        int containerLeft,
        int containerTop,
        int containerWidth,
        int containerHeight
    ) {
        if (overlay != null) {
            overlay.render(screen, graphics, mouseX, mouseY, containerLeft, containerTop, containerWidth, containerHeight);
        }
    }

    public static boolean mouseScrolled(double mouseX, double mouseY, double verticalAmount) {
        // Before initialization this returns false, so the event is not reported as handled.
        return overlay != null && overlay.mouseScrolled(mouseX, mouseY, verticalAmount);
    }

    public static boolean mouseClicked(double mouseX, double mouseY, int button) {
        return overlay != null && overlay.mouseClicked(mouseX, mouseY, button);
    }

    public static boolean mouseDragged(double mouseX, double mouseY, int button) {
        return overlay != null && overlay.mouseDragged(mouseX, mouseY, button);
    }

    public static boolean mouseReleased(double mouseX, double mouseY, int button) {
        return overlay != null && overlay.mouseReleased(mouseX, mouseY, button);
    }
}
