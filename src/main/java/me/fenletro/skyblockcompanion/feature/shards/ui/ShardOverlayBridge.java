/*
 * Static entry point that builds the shard overlays and HUDs and forwards container-screen
 * rendering and mouse events to them. initialize must run first; it shares one ShardFeature and
 * IntegrationRegistry across all the pieces. It also hands the pinned fusion HUD to the advisor
 * overlay and to every fusion tree screen, and the pinned bazaar flip HUD to the flip screen.
 * Until then, overlay is null, so the forwarding methods draw nothing and return false, and the
 * open methods do nothing. Mouse events go to the overlays in a fixed priority and stop at the
 * first one that reports the event handled.
 */
package me.fenletro.skyblockcompanion.feature.shards.ui;

import me.fenletro.skyblockcompanion.feature.shards.ShardFeature;
import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public final class ShardOverlayBridge {
    /**
     * Every field stays null until initialize; overlay serves as the initialized check in the
     * render and mouse methods.
     */
    private static ShardScreenOverlay overlay;
    private static ShardFeature feature;
    private static IntegrationRegistry registry;
    private static PinnedFusionHud pinnedFusionHud;
    private static PinnedBazaarFlipHud pinnedBazaarFlipHud;
    private static ShardToolHudOverlay launchers;
    private static ShardFusionAdvisorOverlay advisorOverlay;
    private static ShardMarketFlipOverlay marketOverlay;

    private ShardOverlayBridge() {
    }

    /**
     * The advisor overlay receives pinnedFusionHud, so it must be built after that HUD. Calling
     * this again replaces every instance.
     */
    public static void initialize(ShardFeature shardFeature, IntegrationRegistry integrations) {
        overlay = new ShardScreenOverlay(shardFeature, integrations);
        feature = shardFeature;
        registry = integrations;
        pinnedFusionHud = new PinnedFusionHud(integrations);
        pinnedFusionHud.initialize();
        pinnedBazaarFlipHud = new PinnedBazaarFlipHud(integrations);
        pinnedBazaarFlipHud.initialize();
        launchers = new ShardToolHudOverlay(integrations);
        launchers.initialize();
        advisorOverlay = new ShardFusionAdvisorOverlay(shardFeature, integrations, pinnedFusionHud);
        marketOverlay = new ShardMarketFlipOverlay(shardFeature, integrations);
    }

    /**
     * For commands and launchers: the screen opens at the next tick, after the chat screen that
     * ran the command has closed.
     */
    public static void requestShardTreeScreen(Screen parent) {
        Minecraft.getInstance().execute(() -> openShardTreeScreen(parent));
    }

    /**
     * Deferred to the next tick for the same reason as requestShardTreeScreen.
     */
    public static void requestBazaarFlipScreen(Screen parent) {
        Minecraft.getInstance().execute(() -> openBazaarFlipScreen(parent));
    }

    /**
     * Opens a new screen at once; closing it shuts its analysis worker down, so none is reused.
     */
    public static void openShardTreeScreen(Screen parent) {
        // Does nothing before initialize, because feature is still null.
        if (feature != null) {
            Minecraft.getInstance().gui.setScreen(new ShardFusionTreeScreen(parent, feature, registry, pinnedFusionHud));
        }
    }

    public static void openBazaarFlipScreen(Screen parent) {
        if (feature != null) {
            // The flip screen does not take the feature; the feature check only guards against use
            // before initialize.
            Minecraft.getInstance().gui.setScreen(new BazaarCraftFlipScreen(parent, registry, pinnedBazaarFlipHud));
        }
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
        // The overlays are drawn in this order, so the launchers are drawn after all the others.
        if (overlay != null) {
            overlay.render(screen, graphics, mouseX, mouseY, containerLeft, containerTop, containerWidth, containerHeight);
            advisorOverlay.render(screen, graphics, mouseX, mouseY, containerLeft, containerTop, containerWidth, containerHeight);
            marketOverlay.render(screen, graphics, mouseX, mouseY, containerLeft, containerTop, containerWidth, containerHeight);
            pinnedFusionHud.renderInScreen(screen, graphics);
            pinnedBazaarFlipHud.render(screen, graphics);
            launchers.render(screen, graphics, mouseX, mouseY, containerLeft, containerTop, containerWidth, containerHeight);
        }
    }

    public static boolean mouseScrolled(double mouseX, double mouseY, double verticalAmount) {
        // Scrolling goes to the market flip overlay first, then the advisor, then the main
        // overlay; the short-circuit means an overlay that consumes the event hides it from those
        // after it. The pinned HUDs and launchers receive no scroll events.
        return overlay != null && (marketOverlay.mouseScrolled(mouseX, mouseY, verticalAmount)
                || advisorOverlay.mouseScrolled(mouseX, mouseY, verticalAmount)
                || overlay.mouseScrolled(mouseX, mouseY, verticalAmount));
    }

    public static boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks alone offer the launchers the first chance, ahead of the same three overlays.
        return overlay != null && (launchers.mouseClicked(mouseX, mouseY, button)
                || marketOverlay.mouseClicked(mouseX, mouseY, button)
                || advisorOverlay.mouseClicked(mouseX, mouseY, button)
                || overlay.mouseClicked(mouseX, mouseY, button));
    }

    /**
     * Drags and releases follow the scroll order, and the launchers do not see them.
     */
    public static boolean mouseDragged(double mouseX, double mouseY, int button) {
        return overlay != null && (marketOverlay.mouseDragged(mouseX, mouseY, button)
                || advisorOverlay.mouseDragged(mouseX, mouseY, button)
                || overlay.mouseDragged(mouseX, mouseY, button));
    }

    public static boolean mouseReleased(double mouseX, double mouseY, int button) {
        return overlay != null && (marketOverlay.mouseReleased(mouseX, mouseY, button)
                || advisorOverlay.mouseReleased(mouseX, mouseY, button)
                || overlay.mouseReleased(mouseX, mouseY, button));
    }
}
