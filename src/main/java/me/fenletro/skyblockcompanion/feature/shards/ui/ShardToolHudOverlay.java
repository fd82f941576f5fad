/*
 * Draws two clickable launcher panels beside container screens and sends left clicks on them to
 * ShardOverlayBridge. The shard tree launcher appears on Hunting Box and fusion screens, and the
 * bazaar flipper launcher appears on screens whose title contains "bazaar". render must run before
 * mouseClicked: it records the screen and the hitboxes that mouseClicked tests, and it clears them
 * first so a launcher that was not drawn cannot be clicked. initialize registers both launchers
 * with HudLayoutRegistry so the layout editor can toggle, move, preview and reset them through the
 * same ShardConfig fields that render reads.
 */
package me.fenletro.skyblockcompanion.feature.shards.ui;

import java.util.List;
import java.util.Locale;

import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.ShardConfig;
import me.fenletro.skyblockcompanion.feature.hudlayout.HudLayoutElement;
import me.fenletro.skyblockcompanion.feature.hudlayout.HudLayoutRegistry;
import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

final class ShardToolHudOverlay {
    /**
     * WIDTH and HEIGHT are the fixed panel size in GUI-scaled pixels, shared by drawing, hit
     * testing, clamping and the layout editor bounds.
     */
    private static final int WIDTH = 104;
    private static final int HEIGHT = 24;
    /**
     * ARGB colours; a hovered panel uses HOVER instead of PANEL and draws its outline in the
     * accent colour instead of BORDER.
     */
    private static final int PANEL = 0xEC101014;
    private static final int HOVER = 0xF0262933;
    private static final int BORDER = 0xFF4A4A58;
    private static final int SHARD_ACCENT = 0xFFB06CFF;
    private static final int BAZAAR_ACCENT = 0xFF82AAFF;
    private static final int TEXT = 0xFFE7E7EB;

    private final ShardScreenClassifier classifier;
    /**
     * The screen instance from the last render call; mouseClicked compares it with the open screen
     * so hitboxes left over from a closed screen are ignored.
     */
    private Screen renderedScreen;
    /**
     * Null whenever this launcher was not drawn on the last render call.
     */
    private Hitbox shardLauncherHitbox;
    private Hitbox bazaarLauncherHitbox;

    ShardToolHudOverlay(IntegrationRegistry integrations) {
        classifier = new ShardScreenClassifier(integrations);
    }

    void initialize() {
        // The supplier builds new elements each time it is called; they keep only their type and
        // read and write ShardConfig directly.
        HudLayoutRegistry.register("shard_tools_launchers", () -> List.of(
                new LauncherLayoutElement(LauncherType.SHARD_TREE),
                new LauncherLayoutElement(LauncherType.BAZAAR_FLIPPER)
        ));
    }

    void render(
            AbstractContainerScreen<?> screen,
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            int containerLeft,
            int containerTop,
            int containerWidth,
            int containerHeight
    ) {
        // This reset happens before the enabled check, so turning the feature off also removes
        // both hitboxes.
        renderedScreen = screen;
        shardLauncherHitbox = null;
        bazaarLauncherHitbox = null;
        ShardConfig config = ConfigManager.get().shards;
        if (!config.enabled) {
            return;
        }

        ShardScreenType screenType = classifier.classify(screen);

        // Shard tree launcher: Hunting Box or any fusion screen
        boolean shardScreen = screenType == ShardScreenType.HUNTING_BOX
                || screenType == ShardScreenType.FUSION;
        if (config.showShardTreeLauncher && shardScreen) {
            Position position = resolvePosition(
                    config.shardTreeLauncherX, config.shardTreeLauncherY,
                    containerLeft, containerTop, containerWidth, containerHeight);
            shardLauncherHitbox = renderLauncher(
                    graphics,
                    Minecraft.getInstance().font,
                    position.x(), position.y(),
                    "Shard Trees",
                    SHARD_ACCENT,
                    mouseX, mouseY);
        }

        // Bazaar flipper launcher: Bazaar screen
        if (config.showBazaarFlipperLauncher && isBazaarScreen(screen)) {
            Position position = resolvePosition(
                    config.bazaarFlipperLauncherX, config.bazaarFlipperLauncherY,
                    containerLeft, containerTop, containerWidth, containerHeight);
            bazaarLauncherHitbox = renderLauncher(
                    graphics,
                    Minecraft.getInstance().font,
                    position.x(), position.y(),
                    "Bazaar Flipper",
                    BAZAAR_ACCENT,
                    mouseX, mouseY);
        }
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0 (left) counts, and only while the screen that was last rendered is still
        // the open one.
        if (button != 0 || renderedScreen == null || Minecraft.getInstance().gui.screen() != renderedScreen) return false;
        Screen parent = renderedScreen;
        // The shard launcher is tested first, so if the two hitboxes overlap, a click opens the
        // shard tree screen.
        if (shardLauncherHitbox != null && shardLauncherHitbox.contains(mouseX, mouseY)) {
            ShardOverlayBridge.requestShardTreeScreen(parent);
            return true;
        }
        if (bazaarLauncherHitbox != null && bazaarLauncherHitbox.contains(mouseX, mouseY)) {
            ShardOverlayBridge.requestBazaarFlipScreen(parent);
            return true;
        }
        return false;
    }

    static boolean isBazaarScreen(AbstractContainerScreen<?> screen) {
        if (screen == null) return false;
        // The match is a case-insensitive substring test on the stripped title; for example "
        // Bazaar Orders " becomes "bazaar orders" and matches.
        String title = screen.getTitle().getString().strip().toLowerCase(Locale.ROOT);
        return title.contains("bazaar");
    }

    private static Position resolvePosition(int configuredX, int configuredY,
            int containerLeft, int containerTop, int containerWidth, int containerHeight) {
        Minecraft minecraft = Minecraft.getInstance();
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        // Both coordinates must be non-negative, and they are clamped so the whole panel stays on
        // screen; with screenWidth 480, configuredX 450 becomes 376 (480 - 104).
        if (configuredX >= 0 && configuredY >= 0) {
            return new Position(
                    Math.clamp(configuredX, 0, Math.max(0, screenWidth - WIDTH)),
                    Math.clamp(configuredY, 0, Math.max(0, screenHeight - HEIGHT)));
        }
        // Automatic placement tries right of the container, then left, then above, then below,
        // each with an 8px gap and an 8px screen margin, and finally the top-right corner.
        int rightX = containerLeft + containerWidth + 8;
        int leftX = containerLeft - WIDTH - 8;
        int topY = containerTop - HEIGHT - 8;
        int bottomY = containerTop + containerHeight + 8;
        // For side placement, the panel's top lines up with the container top but is kept between
        // 8 and screenHeight - 32.
        int alignedY = Math.clamp(containerTop, 8, Math.max(8, screenHeight - HEIGHT - 8));
        // For example, with screenWidth 480, containerLeft 152 and containerWidth 176: rightX =
        // 336, and 336 + 104 = 440 <= 472, so the right side is chosen.
        if (rightX + WIDTH <= screenWidth - 8) {
            return new Position(rightX, alignedY);
        }
        if (leftX >= 8) {
            return new Position(leftX, alignedY);
        }
        // For placement above or below, the panel's left edge lines up with the container's left
        // edge, clamped to an 8px margin.
        int alignedX = Math.clamp(containerLeft, 8, Math.max(8, screenWidth - WIDTH - 8));
        if (topY >= 8) {
            return new Position(alignedX, topY);
        }
        if (bottomY + HEIGHT <= screenHeight - 8) {
            return new Position(alignedX, bottomY);
        }
        // This is reached only when the container leaves no room on any side.
        return new Position(Math.max(0, screenWidth - WIDTH - 8), 8);
    }

    /**
     * Used by the layout editor, which has no container. Unconfigured launchers therefore appear
     * at the top-right corner (x = screenWidth - 112, y = 8), which can differ from where render
     * places them next to a container.
     */
    private static Position layoutPosition(Minecraft minecraft, int configuredX, int configuredY) {
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        if (configuredX >= 0 && configuredY >= 0) {
            return new Position(
                    Math.clamp(configuredX, 0, Math.max(0, screenWidth - WIDTH)),
                    Math.clamp(configuredY, 0, Math.max(0, screenHeight - HEIGHT)));
        }
        return new Position(Math.max(0, screenWidth - WIDTH - 8), 8);
    }

    private static Hitbox renderLauncher(
            GuiGraphicsExtractor graphics, Font font, int configuredX, int configuredY,
            String label, int accent, int mouseX, int mouseY
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        // The position is clamped again so the returned Hitbox always matches where the panel is
        // actually drawn.
        int x = Math.clamp(configuredX, 0, Math.max(0, screenWidth - WIDTH));
        int y = Math.clamp(configuredY, 0, Math.max(0, screenHeight - HEIGHT));
        Hitbox bounds = new Hitbox(x, y, WIDTH, HEIGHT);
        boolean hovered = bounds.contains(mouseX, mouseY);

        graphics.fill(x, y, x + WIDTH, y + HEIGHT, hovered ? HOVER : PANEL);
        // Draws a 2px accent strip along the top edge.
        graphics.fill(x, y, x + WIDTH, y + 2, accent);
        graphics.outline(x, y, WIDTH, HEIGHT, hovered ? accent : BORDER);
        // The label is shortened to leave 6px of padding on each side. It is then centred
        // horizontally with integer division, and y + 8 puts it roughly in the middle of the 24px
        // height.
        String text = TextLayout.ellipsize(font, label, WIDTH - 12);
        graphics.text(font, text, x + (WIDTH - font.width(text)) / 2, y + 8, TEXT, true);
        return bounds;
    }

    private enum LauncherType { SHARD_TREE, BAZAAR_FLIPPER }

    /**
     * Adapts one launcher to the layout editor. Every getter and setter switches on type and goes
     * through the same ShardConfig fields that render uses, so edits take effect on the next
     * frame.
     */
    private final class LauncherLayoutElement implements HudLayoutElement {
        private final LauncherType type;

        private LauncherLayoutElement(LauncherType type) {
            this.type = type;
        }

        @Override public String id() {
            return type == LauncherType.SHARD_TREE
                    ? "shard_tools/shard_tree_launcher"
                    : "shard_tools/bazaar_flipper_launcher";
        }

        @Override public Component name() {
            return Component.literal(type == LauncherType.SHARD_TREE
                    ? "Shard Pinner Launcher"
                    : "Bazaar Flipper Launcher");
        }

        @Override public Component group() {
            return Component.literal("Shard Tools");
        }

        @Override public Component description() {
            return Component.literal(type == LauncherType.SHARD_TREE
                    ? "Clickable launcher shown in Hunting Box and shard-fusion menus"
                    : "Clickable launcher shown in Bazaar menus");
        }

        /**
         * Reads and writes the same show flags that render checks.
         */
        @Override public boolean enabled() {
            ShardConfig config = ConfigManager.get().shards;
            return type == LauncherType.SHARD_TREE
                    ? config.showShardTreeLauncher
                    : config.showBazaarFlipperLauncher;
        }

        @Override public void setEnabled(boolean enabled) {
            ShardConfig config = ConfigManager.get().shards;
            if (type == LauncherType.SHARD_TREE) {
                config.showShardTreeLauncher = enabled;
            } else {
                config.showBazaarFlipperLauncher = enabled;
            }
        }

        @Override public int x() { return currentPosition(Minecraft.getInstance()).x(); }

        @Override public int y() { return currentPosition(Minecraft.getInstance()).y(); }

        @Override public float scale() { return 1.0f; }

        /**
         * Negative values are raised to 0 because a negative coordinate means "unconfigured";
         * storing one would send the launcher back to automatic placement.
         */
        @Override public void setPosition(int x, int y) {
            ShardConfig config = ConfigManager.get().shards;
            if (type == LauncherType.SHARD_TREE) {
                config.shardTreeLauncherX = Math.max(0, x);
                config.shardTreeLauncherY = Math.max(0, y);
            } else {
                config.bazaarFlipperLauncherX = Math.max(0, x);
                config.bazaarFlipperLauncherY = Math.max(0, y);
            }
        }

        /**
         * Setting both coordinates to -1 makes resolvePosition and layoutPosition fall back to
         * automatic placement.
         */
        @Override public void resetPosition() {
            ShardConfig config = ConfigManager.get().shards;
            if (type == LauncherType.SHARD_TREE) {
                config.shardTreeLauncherX = -1;
                config.shardTreeLauncherY = -1;
            } else {
                config.bazaarFlipperLauncherX = -1;
                config.bazaarFlipperLauncherY = -1;
            }
        }

        @Override public Bounds bounds(Minecraft minecraft) {
            Position position = currentPosition(minecraft);
            return new Bounds(position.x(), position.y(), WIDTH, HEIGHT);
        }

        @Override public void renderPreview(GuiGraphicsExtractor graphics, Minecraft minecraft) {
            Position position = currentPosition(minecraft);
            // Integer.MIN_VALUE can never lie inside a hitbox whose x is at least 0, so the
            // preview is always drawn in its unhovered style.
            renderLauncher(graphics, minecraft.font, position.x(), position.y(),
                    type == LauncherType.SHARD_TREE ? "Shard Trees" : "Bazaar Flipper",
                    type == LauncherType.SHARD_TREE ? SHARD_ACCENT : BAZAAR_ACCENT,
                    Integer.MIN_VALUE, Integer.MIN_VALUE);
        }

        /**
         * Picks this launcher's stored coordinates and places them with layoutPosition, so x(),
         * y() and bounds() all agree.
         */
        private Position currentPosition(Minecraft minecraft) {
            ShardConfig config = ConfigManager.get().shards;
            int configuredX = type == LauncherType.SHARD_TREE
                    ? config.shardTreeLauncherX
                    : config.bazaarFlipperLauncherX;
            int configuredY = type == LauncherType.SHARD_TREE
                    ? config.shardTreeLauncherY
                    : config.bazaarFlipperLauncherY;
            return ShardToolHudOverlay.layoutPosition(minecraft, configuredX, configuredY);
        }
    }

    private record Position(int x, int y) {
    }

    /**
     * The hitbox is half-open. For example, x = 10 and width = 104 cover 10 <= mouseX < 114, so
     * the right and bottom edges are excluded.
     */
    private record Hitbox(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }
}
