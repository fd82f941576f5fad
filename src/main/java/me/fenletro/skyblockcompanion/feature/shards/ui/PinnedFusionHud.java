/*
 * Draws a panel listing the fusion steps of one pinned route, either on the normal HUD after the
 * chat layer or over shard-related container screens. It also registers an entry with the HUD
 * layout editor so the panel can be moved, toggled, reset and previewed. toggle sets or clears the
 * single pinned route, and every render reads that route and the shard config afresh. Drawing is
 * skipped when nothing is pinned, the feature or panel is switched off, no player or level exists,
 * or the skyblocker integration reports not being on SkyBlock. The layout entry's bounds repeat
 * the panel's size arithmetic so the editor box matches the drawn panel.
 */
package me.fenletro.skyblockcompanion.feature.shards.ui;

import java.util.List;

import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.ShardConfig;
import me.fenletro.skyblockcompanion.feature.hudlayout.HudLayoutElement;
import me.fenletro.skyblockcompanion.feature.hudlayout.HudLayoutRegistry;
import me.fenletro.skyblockcompanion.feature.shards.optimizer.FusionInstruction;
import me.fenletro.skyblockcompanion.feature.shards.planner.FusionTreeRoute;
import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class PinnedFusionHud {
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath(
            "skyblockcompanion",
            "pinned_fusion_recipe"
    );
    /**
     * At most nine step rows are drawn; any further steps collapse into a single "+N more step(s)"
     * row.
     */
    private static final int MAX_VISIBLE_STEPS = 9;
    private static final int PADDING = 6;
    /**
     * The panel is never narrower than this, even for short text; the width is also capped at 360
     * both when drawing and in the layout bounds.
     */
    private static final int MIN_WIDTH = 190;

    private final IntegrationRegistry integrations;
    private final ShardScreenClassifier screenClassifier;
    /**
     * Written by toggle and read by both render paths and the layout bounds; readers copy it into
     * a local once, so the null check and later use see the same route.
     */
    private volatile FusionTreeRoute pinnedRoute;

    PinnedFusionHud(IntegrationRegistry integrations) {
        this.integrations = integrations;
        this.screenClassifier = new ShardScreenClassifier(integrations);
    }

    void initialize() {
        // Drawn after the vanilla chat layer, so it paints over chat.
        HudElementRegistry.attachElementAfter(VanillaHudElements.CHAT, HUD_ID, this::render);
        HudLayoutRegistry.register("shard_tools_pinned_fusion", () -> List.of(new LayoutElement()));
    }

    FusionTreeRoute pinnedRoute() {
        return pinnedRoute;
    }

    /**
     * Compares by id, so a different route object with the same id counts as pinned.
     */
    boolean isPinned(String routeId) {
        FusionTreeRoute route = pinnedRoute;
        return route != null && route.id().equals(routeId);
    }

    void toggle(FusionTreeRoute route) {
        // Pinning the already pinned id unpins it; any other route replaces the current pin. route
        // must not be null, since its id is read first.
        this.pinnedRoute = isPinned(route.id()) ? null : route;
    }

    private void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        renderPinnedRoute(graphics);
    }

    void renderInScreen(AbstractContainerScreen<?> screen, GuiGraphicsExtractor graphics) {
        // Only screens the classifier recognises as shard screens get the panel; anything
        // classified NONE is left untouched.
        if (screenClassifier.classify(screen) == ShardScreenType.NONE) {
            return;
        }

        renderPinnedRoute(graphics);
    }

    private void renderPinnedRoute(GuiGraphicsExtractor graphics) {
        FusionTreeRoute route = this.pinnedRoute;
        Minecraft minecraft = Minecraft.getInstance();
        ShardConfig config = ConfigManager.get().shards;
        // Any one of these conditions is enough to skip the frame without drawing.
        if (route == null
                || !config.enabled
                || !config.showPinnedFusionHud
                || minecraft.player == null
                || minecraft.level == null
                || !integrations.skyblocker().isOnSkyBlock()) {
            return;
        }

        renderRoutePanel(graphics, minecraft.font, config.pinnedFusionHudX, config.pinnedFusionHudY, route);
    }

    private static void renderRoutePanel(
            GuiGraphicsExtractor graphics,
            Font font,
            int configuredX,
            int configuredY,
            FusionTreeRoute route
    ) {
        List<FusionInstruction> instructions = route.instructions();
        // Example: 12 instructions give visibleSteps 9 and the overflow "+3 more step(s)", so rows
        // = 1 + 9 + 1 = 11; if font.lineHeight is 9, each row takes 11 and height = 12 + 121 =
        // 133.
        int visibleSteps = Math.min(MAX_VISIBLE_STEPS, instructions.size());
        int lineHeight = font.lineHeight + 2;
        // Width starts from the larger of MIN_WIDTH and the padded title, then grows to fit each
        // visible step and the overflow line.
        int width = Math.max(MIN_WIDTH, font.width("Pinned fusion: " + route.targetName()) + PADDING * 2);

        for (int index = 0; index < visibleSteps; index++) {
            width = Math.max(width, font.width(stepText(instructions.get(index))) + PADDING * 2);
        }
        String overflow = instructions.size() > visibleSteps
                ? "+" + (instructions.size() - visibleSteps) + " more step(s)"
                : "";
        width = Math.max(width, font.width(overflow) + PADDING * 2);
        // Lines wider than this cap are shortened by ellipsize when drawn.
        width = Math.min(width, 360);
        int rows = 1 + visibleSteps + (overflow.isBlank() ? 0 : 1);
        int height = PADDING * 2 + rows * lineHeight;

        Minecraft minecraft = Minecraft.getInstance();
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        // Clamping keeps the panel fully on screen; Math.max(0, ...) keeps the upper bound at
        // least 0 when the panel is wider or taller than the screen, because Math.clamp rejects a
        // minimum above the maximum.
        int x = Math.clamp(configuredX, 0, Math.max(0, screenWidth - width));
        int y = Math.clamp(configuredY, 0, Math.max(0, screenHeight - height));

        // Dark background first, then a 2-pixel green bar along the top, then the grey outline
        // drawn over both.
        graphics.fill(x, y, x + width, y + height, 0xE6101010);
        graphics.fill(x, y, x + width, y + 2, 0xFF55FF55);
        graphics.outline(x, y, width, height, 0xFF555555);
        graphics.text(font, Component.literal("Pinned fusion: " + route.targetName()), x + PADDING, y + PADDING, 0xFF55FF55, true);

        // Steps start one line below the title row.
        int textY = y + PADDING + lineHeight;
        for (int index = 0; index < visibleSteps; index++) {
            String line = TextLayout.ellipsize(font, stepText(instructions.get(index)), width - PADDING * 2);
            graphics.text(font, line, x + PADDING, textY, 0xFFE0E0E0, false);
            textY += lineHeight;
        }
        if (!overflow.isBlank()) {
            graphics.text(font, overflow, x + PADDING, textY, 0xFFAAAAAA, false);
        }
    }

    /**
     * Fixed 236-wide, four-row sample panel drawn at the configured position without screen
     * clamping; its size matches the bounds reported when nothing is pinned.
     */
    private static void renderPreviewPanel(GuiGraphicsExtractor graphics, Font font, int configuredX, int configuredY) {
        int width = 236;
        int lineHeight = font.lineHeight + 2;
        int height = PADDING * 2 + lineHeight * 4;
        int x = configuredX;
        int y = configuredY;
        graphics.fill(x, y, x + width, y + height, 0xE6101010);
        graphics.fill(x, y, x + width, y + 2, 0xFF55FF55);
        graphics.outline(x, y, width, height, 0xFF555555);
        graphics.text(font, "Pinned fusion: Example Shard", x + PADDING, y + PADDING, 0xFF55FF55, true);
        graphics.text(font, "1. 2× Shard A + 1× Shard B → 1× Shard C", x + PADDING, y + PADDING + lineHeight, 0xFFE0E0E0, false);
        graphics.text(font, "2. 1× Shard C + 1× Shard D → 1× Example", x + PADDING, y + PADDING + lineHeight * 2, 0xFFE0E0E0, false);
        graphics.text(font, "Pinned from the shard-tree page", x + PADDING, y + PADDING + lineHeight * 3, 0xFFAAAAAA, false);
    }

    /**
     * When both inputs are the same shard the two amounts are summed into one term: left 2 and
     * right 1 give "3× Name". Otherwise it reads "2× A + 1× B", and the step number and output are
     * added, as in "1. 2× A + 1× B → 1× C".
     */
    private static String stepText(FusionInstruction instruction) {
        String inputs;
        if (instruction.usesSameInputShard()) {
            inputs = (instruction.totalLeftAmount() + instruction.totalRightAmount())
                    + "× " + instruction.leftName();
        } else {
            inputs = instruction.totalLeftAmount() + "× " + instruction.leftName()
                    + " + " + instruction.totalRightAmount() + "× " + instruction.rightName();
        }
        return instruction.stepNumber() + ". " + inputs
                + " → " + instruction.totalOutputAmount() + "× " + instruction.outputName();
    }

    /**
     * Inner class so bounds can read the enclosing pinnedRoute; every getter and setter goes
     * straight to the shard config, so editor changes take effect on the next render.
     */
    private final class LayoutElement implements HudLayoutElement {
        @Override
        public String id() {
            return "shard_tools/pinned_fusion_recipe";
        }

        @Override
        public Component name() {
            return Component.literal("Pinned Fusion Recipe");
        }

        @Override
        public Component group() {
            return Component.literal("Shard Tools");
        }

        @Override
        public Component description() {
            return Component.literal("Fusion steps pinned from the shard-tree page");
        }

        @Override
        public boolean enabled() {
            return ConfigManager.get().shards.showPinnedFusionHud;
        }

        @Override
        public void setEnabled(boolean enabled) {
            ConfigManager.get().shards.showPinnedFusionHud = enabled;
        }

        @Override
        public int x() {
            return ConfigManager.get().shards.pinnedFusionHudX;
        }

        @Override
        public int y() {
            return ConfigManager.get().shards.pinnedFusionHudY;
        }

        @Override
        public float scale() {
            return 1.0f;
        }

        @Override
        public void setPosition(int x, int y) {
            ShardConfig config = ConfigManager.get().shards;
            // Negative coordinates become 0 here; the upper limit is only enforced by the clamping
            // at render time.
            config.pinnedFusionHudX = Math.max(0, x);
            config.pinnedFusionHudY = Math.max(0, y);
        }

        @Override
        public void resetPosition() {
            ShardConfig config = ConfigManager.get().shards;
            // Default position: 8 from the left, 40 from the top.
            config.pinnedFusionHudX = 8;
            config.pinnedFusionHudY = 40;
        }

        @Override
        public Bounds bounds(Minecraft minecraft) {
            ShardConfig config = ConfigManager.get().shards;
            FusionTreeRoute route = pinnedRoute;
            if (route == null) {
                // Matches the size of the preview panel
                return new Bounds(config.pinnedFusionHudX, config.pinnedFusionHudY, 236, PADDING * 2 + 4 * (minecraft.font.lineHeight + 2));
            }
            // Same row and width arithmetic as renderRoutePanel, but the box is placed at the
            // configured position rather than the clamped one the panel is drawn at.
            int visibleSteps = Math.min(MAX_VISIBLE_STEPS, route.instructions().size());
            int rows = 1 + visibleSteps + (route.instructions().size() > visibleSteps ? 1 : 0);
            int width = Math.max(MIN_WIDTH, minecraft.font.width("Pinned fusion: " + route.targetName()) + PADDING * 2);
            for (int index = 0; index < visibleSteps; index++) {
                width = Math.max(width, minecraft.font.width(stepText(route.instructions().get(index))) + PADDING * 2);
            }
            return new Bounds(
                    config.pinnedFusionHudX,
                    config.pinnedFusionHudY,
                    Math.min(width, 360),
                    PADDING * 2 + rows * (minecraft.font.lineHeight + 2)
            );
        }

        @Override
        public void renderPreview(GuiGraphicsExtractor graphics, Minecraft minecraft) {
            ShardConfig config = ConfigManager.get().shards;
            // Always draws the sample panel, whether or not a route is pinned.
            renderPreviewPanel(graphics, minecraft.font, config.pinnedFusionHudX, config.pinnedFusionHudY);
        }
    }
}
