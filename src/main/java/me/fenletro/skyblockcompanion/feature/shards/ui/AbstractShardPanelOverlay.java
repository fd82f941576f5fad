/*
 * Draws a side panel beside a container screen and routes mouse input to it. Each frame, render
 * classifies the screen and resets per-screen state when the screen or its type changes. It then
 * computes bounds from the container geometry or a stored normalized position, draws the header,
 * and clips and scrolls the subclass content. The mouse methods reuse the lastBounds, headerLayout
 * and clip range recorded by the latest render, so input only hits what was last drawn. Subclasses
 * supply the content, the enable, collapse and close flags, and position storage, and fusion
 * screens get a separate position flag. Dragging stores the position on every move and writes
 * config on release or when the panel leaves its screen.
 */
package me.fenletro.skyblockcompanion.feature.shards.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.ModConfigScreen;
import me.fenletro.skyblockcompanion.config.ShardConfig;
import me.fenletro.skyblockcompanion.feature.shards.ShardFeature;
import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

/**
 * Shared rendering engine for Shard UI panels.
 *
 * <p>Handles activation, positioning, dragging, collapsing, closing and
 * scrolling; subclasses render the panel content and store their own
 * position and visibility settings.</p>
 */
abstract class AbstractShardPanelOverlay {
    /**
     * Lower bound used both to clamp the configured width and to decide whether a side of the
     * container has room for the panel.
     */
    protected static final int MIN_PANEL_WIDTH = 210;
    protected static final int MIN_PANEL_HEIGHT = 150;

    protected static final int SCREEN_MARGIN = 4;
    protected static final int CONTAINER_GAP = 6;
    /**
     * Height of the header strip; the content clip range starts one pixel below it.
     */
    protected static final int HEADER_HEIGHT = 27;
    protected static final int CONTENT_PADDING = 7;
    /**
     * Amount keyValueRow advances the cursor for each row.
     */
    protected static final int ROW_HEIGHT = 12;

    protected static final int BACKGROUND_COLOR = 0xED101010;
    protected static final int HEADER_COLOR = 0xF0202020;
    protected static final int BORDER_COLOR = 0xFF555555;
    protected static final int SEPARATOR_COLOR = 0xFF3A3A3A;
    protected static final int TEXT_COLOR = 0xFFE0E0E0;
    protected static final int MUTED_COLOR = 0xFFAAAAAA;
    protected static final int VALUE_COLOR = 0xFFFFAA00;
    protected static final int POSITIVE_COLOR = 0xFF55FF55;
    protected static final int WARNING_COLOR = 0xFFFFAA00;
    protected static final int NEGATIVE_COLOR = 0xFFFF5555;

    /**
     * Hover and selected-row colors have partial alpha in the ARGB top byte, so the row underneath
     * stays visible.
     */
    protected static final int HOVER_COLOR = 0x403F3F3F;
    protected static final int SELECTED_ROW_COLOR = 0x3055FF55;

    protected final ShardFeature shardFeature;
    protected final IntegrationRegistry integrations;

    private final ShardScreenClassifier classifier;
    private final AutomaticAnchor automaticAnchor;

    /**
     * Screen the panel is bound to; it is null whenever the panel is deactivated, which isActiveAt
     * uses to ignore input.
     */
    protected AbstractContainerScreen<?> activeScreen;
    protected ShardScreenType activeType = ShardScreenType.NONE;
    /**
     * Bounds from the most recent render or the latest drag step; every hit test against the panel
     * uses these.
     */
    protected PanelBounds lastBounds = PanelBounds.EMPTY;
    /**
     * Visible content range, set on each render; when collapsed both values equal the panel
     * bottom, so no content hit test or hover check can succeed.
     */
    protected int contentClipTop;
    protected int contentClipBottom;
    /**
     * Pixels the content is shifted up, kept within 0..maxScroll; maxScroll is measured after
     * content is drawn, so a change in content height limits scrolling from the next frame on.
     */
    protected int scrollOffset;
    protected int maxScroll;

    /**
     * Screen size from the last render; mouseDragged uses it to clamp and normalize the position
     * because it gets no screen size itself.
     */
    private int lastScreenWidth;
    private int lastScreenHeight;
    private boolean dragging;
    /**
     * Cursor distance from the panel's top-left corner at drag start, so the panel keeps the same
     * grab point while it moves.
     */
    private double dragOffsetX;
    private double dragOffsetY;

    /**
     * Header button and drag hitboxes returned by the last header render; mouseClicked and the
     * header tooltip test against it.
     */
    private PanelHeaderRenderer.HeaderLayout headerLayout = PanelHeaderRenderer.HeaderLayout.EMPTY;

    protected AbstractShardPanelOverlay(ShardFeature shardFeature, IntegrationRegistry integrations, AutomaticAnchor automaticAnchor) {
        this.shardFeature = shardFeature;
        this.integrations = integrations;
        this.automaticAnchor = automaticAnchor;
        this.classifier = new ShardScreenClassifier(integrations);
    }

    /**
     * Called each frame with the container geometry. When the feature, this panel or the screen
     * classification is off, it deactivates and draws nothing. Otherwise it records the bounds,
     * clip range and scroll limit that the input methods rely on.
     */
    final void render(
            AbstractContainerScreen<?> screen,
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            int containerLeft,
            int containerTop,
            int containerWidth,
            int containerHeight
    ) {
        ShardConfig config = ConfigManager.get().shards;
        ShardScreenType screenType = classifier.classify(screen);
        // Checked every frame, so turning the panel off in config hides it and triggers
        // deactivation on the next frame.
        if (!config.enabled || !isEnabled(config) || screenType == ShardScreenType.NONE) {
            deactivate();
            return;
        }

        // A new screen instance or a reclassified screen starts fresh: scrolling resets and a drag
        // begun on the previous screen is persisted and ended.
        if (activeScreen != screen || activeType != screenType) {
            if (dragging) {
                ConfigManager.save();
            }
            activeScreen = screen;
            activeType = screenType;
            scrollOffset = 0;
            maxScroll = 0;
            dragging = false;
            clearInteractionState();
            onActivated();
        }

        boolean collapsed = isCollapsed(config);
        // Width and position are recomputed from config each frame, so bounds follow screen
        // resizes and config changes without cached layout.
        PanelBounds bounds = calculateBounds(
                screen.width,
                screen.height,
                containerLeft,
                containerTop,
                containerWidth,
                containerHeight,
                config.panelWidth,
                config,
                screenType,
                collapsed
        );
        lastScreenWidth = screen.width;
        lastScreenHeight = screen.height;
        lastBounds = bounds;

        Font font = Minecraft.getInstance().font;
        // The returned layout replaces the previous one, so the button hitboxes match what was
        // just drawn.
        headerLayout = PanelHeaderRenderer.render(
                graphics,
                font,
                bounds,
                title(),
                screenType.displayName(),
                collapsed,
                mouseX,
                mouseY
        );
        renderHeaderTooltip(graphics, font, config, mouseX, mouseY);

        // A collapsed panel shows only its header: the empty clip range disables content hit
        // tests, and scrolling is reset.
        if (collapsed) {
            contentClipTop = bounds.y() + bounds.height();
            contentClipBottom = contentClipTop;
            scrollOffset = 0;
            maxScroll = 0;
            clearInteractionState();
            return;
        }

        // Content sits just under the header and ends 3 pixels above the bottom edge; the scissor
        // is also inset one pixel on each side.
        contentClipTop = bounds.y() + HEADER_HEIGHT + 1;
        contentClipBottom = bounds.y() + bounds.height() - 3;
        graphics.enableScissor(
                bounds.x() + 1,
                contentClipTop,
                bounds.x() + bounds.width() - 1,
                contentClipBottom
        );

        int contentX = bounds.x() + CONTENT_PADDING;
        int contentWidth = bounds.width() - CONTENT_PADDING * 2;
        // Subtracting scrollOffset moves all content up, and the scissor hides whatever falls
        // outside the clip range.
        int contentStartY = contentClipTop + CONTENT_PADDING - scrollOffset;
        // renderContent returns the y just past its last row, and that end position is how the
        // content height is measured.
        int cursorY = renderContent(graphics, font, config, contentX, contentStartY, contentWidth, mouseX, mouseY);
        graphics.disableScissor();

        // contentStartY already includes the scroll shift, so the height does not depend on
        // scrolling. Example: content starting at 40 and ending at 300 gives 260 + 7 = 267; with a
        // 120-pixel viewport, maxScroll is 147.
        int contentHeight = cursorY - contentStartY + CONTENT_PADDING;
        // Floored at 1 so a panel squeezed down to its header still gives a positive viewport.
        int viewportHeight = Math.max(1, contentClipBottom - contentClipTop);
        maxScroll = Math.max(0, contentHeight - viewportHeight);
        // Re-clamped because the content may have shrunk since the offset was set.
        scrollOffset = clamp(scrollOffset, 0, maxScroll);
        drawScrollbar(graphics, bounds, viewportHeight, contentHeight);
    }

    /**
     * Consumes the wheel event only over an active panel that has something to scroll. Positive
     * verticalAmount scrolls up, and the step is at least 10 pixels: an amount of 1.0 with a
     * configured step of 6 moves 10 pixels.
     */
    final boolean mouseScrolled(double mouseX, double mouseY, double verticalAmount) {
        if (!isActiveAt(mouseX, mouseY) || maxScroll <= 0) {
            return false;
        }
        int step = Math.max(10, ConfigManager.get().shards.scrollStepPixels);
        scrollOffset = clamp(scrollOffset - (int) Math.round(verticalAmount * step), 0, maxScroll);
        return true;
    }

    /**
     * Header buttons are checked first, then the drag region, then the content. Left clicks
     * trigger settings, minimize and close. In the drag region, a left click starts a drag if
     * movement is allowed and a right click resets the position. Every click over the panel
     * returns true, so the container underneath never receives it.
     */
    final boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isActiveAt(mouseX, mouseY)) {
            return false;
        }
        ShardConfig config = ConfigManager.get().shards;
        if (button == 0 && headerLayout.settingsButton().contains(mouseX, mouseY)) {
            Minecraft.getInstance().gui.setScreen(ModConfigScreen.create(activeScreen));
            return true;
        }
        if (button == 0 && headerLayout.minimizeButton().contains(mouseX, mouseY)) {
            // The collapse toggle is saved at once; the new height applies on the next render.
            setCollapsed(config, !isCollapsed(config));
            dragging = false;
            scrollOffset = 0;
            ConfigManager.save();
            return true;
        }
        if (button == 0 && headerLayout.closeButton().contains(mouseX, mouseY)) {
            closePanel(config);
            ConfigManager.save();
            // Deactivating clears bounds and hitboxes immediately, so later events fall through to
            // the container until the next render.
            deactivate();
            return true;
        }
        if (headerLayout.dragRegion().contains(mouseX, mouseY)) {
            if (button == 0 && config.panelMovable) {
                dragging = true;
                // Storing the offset from the corner lets the panel follow the grab point instead
                // of snapping its corner to the cursor.
                dragOffsetX = mouseX - lastBounds.x();
                dragOffsetY = mouseY - lastBounds.y();
                return true;
            }
            if (button == 1) {
                // Right-click asks the subclass to reset the stored position for the current
                // screen kind, then saves.
                resetPosition(config, activeType == ShardScreenType.FUSION);
                ConfigManager.save();
                dragging = false;
                return true;
            }
        }
        if (onContentClicked(mouseX, mouseY, button, config)) {
            return true;
        }
        // Clicks inside the panel are always consumed.
        return true;
    }

    /**
     * Places the panel at the cursor minus the grab offset, kept SCREEN_MARGIN inside the last
     * known screen size. The normalized position is stored on every step, but config is written to
     * disk only on release.
     */
    final boolean mouseDragged(double mouseX, double mouseY, int button) {
        if (!dragging || button != 0 || activeType == ShardScreenType.NONE) {
            return false;
        }
        // The max with SCREEN_MARGIN keeps the clamp range valid when the panel is larger than the
        // screen minus margins.
        int maxX = Math.max(SCREEN_MARGIN, lastScreenWidth - lastBounds.width() - SCREEN_MARGIN);
        int maxY = Math.max(SCREEN_MARGIN, lastScreenHeight - lastBounds.height() - SCREEN_MARGIN);
        int x = clamp((int) Math.round(mouseX - dragOffsetX), SCREEN_MARGIN, maxX);
        int y = clamp((int) Math.round(mouseY - dragOffsetY), SCREEN_MARGIN, maxY);
        lastBounds = new PanelBounds(x, y, lastBounds.width(), lastBounds.height());
        storePosition(ConfigManager.get().shards, activeType == ShardScreenType.FUSION, lastBounds, lastScreenWidth, lastScreenHeight);
        return true;
    }

    /**
     * Ends a left-button drag and writes the position stored during mouseDragged to disk.
     */
    final boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!dragging || button != 0) {
            return false;
        }
        dragging = false;
        ConfigManager.save();
        return true;
    }

    protected abstract boolean isEnabled(ShardConfig config);

    protected abstract String title();

    /**
     * Draws content starting at y, which already includes the scroll shift, and returns the y
     * after the last row; output is clipped to the content range.
     */
    protected abstract int renderContent(GuiGraphicsExtractor graphics, Font font, ShardConfig config, int x, int y, int width, int mouseX, int mouseY);

    /**
     * Receives clicks inside the panel that no header control handled; its result does not change
     * whether the click is consumed.
     */
    protected abstract boolean onContentClicked(double mouseX, double mouseY, int button, ShardConfig config);

    /**
     * The position hooks take a fusion flag so fusion screens can keep a separate position. Stored
     * values are fractions of ShardConfig.positionScale() of the free travel, not pixels.
     */
    protected abstract boolean hasCustomPosition(ShardConfig config, boolean fusionScreen);

    protected abstract int positionX(ShardConfig config, boolean fusionScreen);

    protected abstract int positionY(ShardConfig config, boolean fusionScreen);

    protected abstract void setPosition(ShardConfig config, boolean fusionScreen, int x, int y);

    protected abstract void resetPosition(ShardConfig config, boolean fusionScreen);

    protected abstract boolean isCollapsed(ShardConfig config);

    protected abstract void setCollapsed(ShardConfig config, boolean collapsed);

    protected abstract void closePanel(ShardConfig config);

    protected void onActivated() {
    }

    protected void onDeactivated() {
    }

    /**
     * Hook for subclasses to drop per-interaction state; it is called on activation, on collapse
     * (every collapsed frame) and on deactivation.
     */
    protected void clearInteractionState() {
    }

    /**
     * Content action hit test that also requires the point to lie in the visible clip range, so
     * scrolled-out actions cannot be clicked.
     */
    protected final boolean contains(ActionHitbox hitbox, double mouseX, double mouseY) {
        return hitbox.contains(mouseX, mouseY, contentClipTop, contentClipBottom);
    }

    /**
     * Only the part of the row inside the clip range counts as hovered; right and bottom edges are
     * exclusive.
     */
    protected final boolean isContentRowHovered(int x, int y, int width, int height, int mouseX, int mouseY) {
        return mouseX >= x
                && mouseX < x + width
                && mouseY >= Math.max(y, contentClipTop)
                && mouseY < Math.min(y + height, contentClipBottom);
    }

    /**
     * True when any part of the row overlaps the clip range, letting subclasses skip rows that are
     * scrolled out of view.
     */
    protected final boolean isContentRowVisible(int y, int height) {
        return y + height > contentClipTop && y < contentClipBottom;
    }

    /**
     * Clipped the same way as isContentRowHovered, so the highlight covers exactly the hover area.
     */
    protected final void drawRowHover(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color) {
        graphics.fill(x, Math.max(y, contentClipTop), x + width, Math.min(y + height, contentClipBottom), color);
    }

    /**
     * Returns the y 4 pixels below the separator, which is drawn one pixel under the text.
     * Example: y 50 with a 9-pixel line height puts the line at 60 and returns 64.
     */
    protected static int sectionTitle(GuiGraphicsExtractor graphics, Font font, String title, int x, int y, int width) {
        graphics.text(font, title, x, y, VALUE_COLOR, true);
        int lineY = y + font.lineHeight + 1;
        graphics.horizontalLine(x, x + width - 1, lineY, SEPARATOR_COLOR);
        return lineY + 4;
    }

    /**
     * Right-aligns the value and ellipsizes the label to the remaining width minus an 8-pixel gap,
     * but never below 20 pixels. Example: width 196 and value width 40 leave 148 pixels for the
     * label.
     */
    protected static int keyValueRow(GuiGraphicsExtractor graphics, Font font, String key, String value, int x, int y, int width, int valueColor) {
        String label = key + ":";
        int valueWidth = font.width(value);
        int maximumLabelWidth = Math.max(20, width - valueWidth - 8);
        graphics.text(
                font,
                TextLayout.ellipsize(font, label, maximumLabelWidth),
                x,
                y + 1,
                MUTED_COLOR,
                false
        );
        graphics.text(font, value, x + width - valueWidth, y + 1, valueColor, false);
        return y + ROW_HEIGHT;
    }

    /**
     * Returns y unchanged; the caller decides how much space to leave after the line.
     */
    protected static int separator(GuiGraphicsExtractor graphics, int x, int y, int width) {
        graphics.horizontalLine(x, x + width - 1, y, SEPARATOR_COLOR);
        return y;
    }

    protected final void setTooltip(GuiGraphicsExtractor graphics, Font font, List<Component> tooltip, int mouseX, int mouseY) {
        graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
    }

    /**
     * Picks a side and size from the free space beside the container. If the subclass has a stored
     * position, that position replaces the automatic one, while width and height stay automatic
     * either way.
     */
    private PanelBounds calculateBounds(
            int screenWidth,
            int screenHeight,
            int containerLeft,
            int containerTop,
            int containerWidth,
            int containerHeight,
            int configuredWidth,
            ShardConfig config,
            ShardScreenType screenType,
            boolean collapsed
    ) {
        // Configured width is limited to MIN_PANEL_WIDTH..360 before fitting it to the available
        // space.
        int preferredWidth = clamp(configuredWidth, MIN_PANEL_WIDTH, 360);

        int rightX = containerLeft + containerWidth + CONTAINER_GAP;
        int rightSpace = screenWidth - rightX - SCREEN_MARGIN;
        int leftSpace = containerLeft - CONTAINER_GAP - SCREEN_MARGIN;
        // LEFT_TOP prefers the left side and the other anchors prefer the right. The preferred
        // side is used if it has MIN_PANEL_WIDTH free, then the other side; otherwise the panel
        // goes against the preferred screen edge.
        boolean preferRight = this.automaticAnchor != AutomaticAnchor.LEFT_TOP;
        int panelX;
        int panelWidth;
        if (preferRight && rightSpace >= MIN_PANEL_WIDTH) {
            panelX = rightX;
            panelWidth = Math.min(preferredWidth, rightSpace);
        } else if (!preferRight && leftSpace >= MIN_PANEL_WIDTH) {
            panelWidth = Math.min(preferredWidth, leftSpace);
            panelX = containerLeft - CONTAINER_GAP - panelWidth;
        } else if (rightSpace >= MIN_PANEL_WIDTH) {
            panelX = rightX;
            panelWidth = Math.min(preferredWidth, rightSpace);
        } else if (leftSpace >= MIN_PANEL_WIDTH) {
            panelWidth = Math.min(preferredWidth, leftSpace);
            panelX = containerLeft - CONTAINER_GAP - panelWidth;
        } else {
            // Fallback when neither side fits. Example: screen 480 wide, container spanning
            // 128..304, configured width 210. Then rightSpace is 166 and leftSpace is 118, so a
            // right-preferring panel gets width 210 at x 266, overlapping the container.
            panelWidth = Math.max(120, Math.min(preferredWidth, screenWidth - SCREEN_MARGIN * 2));
            panelX = preferRight ? screenWidth - SCREEN_MARGIN - panelWidth : SCREEN_MARGIN;
        }

        // Collapsed height is fixed at 19. Expanded, it matches the container but is at least
        // MIN_PANEL_HEIGHT, and either value is capped at the screen height minus margins.
        int desiredHeight = collapsed ? 19 : Math.max(MIN_PANEL_HEIGHT, containerHeight);
        int panelHeight = Math.min(desiredHeight, screenHeight - SCREEN_MARGIN * 2);
        // Aligned with the container top where it fits; RIGHT_BOTTOM instead pins the panel to the
        // bottom margin.
        int topY = clamp(containerTop, SCREEN_MARGIN, Math.max(SCREEN_MARGIN, screenHeight - panelHeight - SCREEN_MARGIN));
        int panelY = this.automaticAnchor == AutomaticAnchor.RIGHT_BOTTOM
                ? Math.max(SCREEN_MARGIN, screenHeight - panelHeight - SCREEN_MARGIN)
                : topY;

        PanelBounds automatic = new PanelBounds(panelX, panelY, panelWidth, panelHeight);
        boolean fusionScreen = screenType == ShardScreenType.FUSION;
        if (!hasCustomPosition(config, fusionScreen)) {
            return automatic;
        }

        // The stored fraction of the free travel between the margins maps to a proportional place
        // on any screen size; storePosition performs the inverse.
        int maxX = Math.max(SCREEN_MARGIN, screenWidth - panelWidth - SCREEN_MARGIN);
        int maxY = Math.max(SCREEN_MARGIN, screenHeight - panelHeight - SCREEN_MARGIN);
        int travelX = Math.max(0, maxX - SCREEN_MARGIN);
        int travelY = Math.max(0, maxY - SCREEN_MARGIN);
        // Example: with travelX 200, a stored x equal to half of positionScale() gives 4 + 100 =
        // 104.
        int customX = SCREEN_MARGIN + (int) Math.round(
                travelX * ((double) positionX(config, fusionScreen) / ShardConfig.positionScale())
        );
        int customY = SCREEN_MARGIN + (int) Math.round(
                travelY * ((double) positionY(config, fusionScreen) / ShardConfig.positionScale())
        );
        // Clamped because a stored value outside 0..positionScale() would otherwise place the
        // panel past the margins.
        return new PanelBounds(
                clamp(customX, SCREEN_MARGIN, maxX),
                clamp(customY, SCREEN_MARGIN, maxY),
                panelWidth,
                panelHeight
        );
    }

    /**
     * Inverse of the custom branch of calculateBounds; with no travel the position is stored as 0
     * so nothing is divided by zero. Example: x 104 with travelX 200 stores half of
     * positionScale().
     */
    private void storePosition(ShardConfig config, boolean fusionScreen, PanelBounds bounds, int screenWidth, int screenHeight) {
        int maxX = Math.max(SCREEN_MARGIN, screenWidth - bounds.width() - SCREEN_MARGIN);
        int maxY = Math.max(SCREEN_MARGIN, screenHeight - bounds.height() - SCREEN_MARGIN);
        int travelX = Math.max(0, maxX - SCREEN_MARGIN);
        int travelY = Math.max(0, maxY - SCREEN_MARGIN);
        int x = travelX == 0
                ? 0
                : (int) Math.round((double) (bounds.x() - SCREEN_MARGIN) * ShardConfig.positionScale() / travelX);
        int y = travelY == 0
                ? 0
                : (int) Math.round((double) (bounds.y() - SCREEN_MARGIN) * ShardConfig.positionScale() / travelY);
        setPosition(config, fusionScreen, x, y);
    }

    /**
     * Shown only over the drag region; the restore hint appears only when a custom position exists
     * for this screen kind.
     */
    private void renderHeaderTooltip(GuiGraphicsExtractor graphics, Font font, ShardConfig config, int mouseX, int mouseY) {
        if (!headerLayout.dragRegion().contains(mouseX, mouseY)) {
            return;
        }
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.literal(config.panelMovable
                ? "Drag to move this panel"
                : "Panel dragging is disabled in the mod settings"));
        if (hasCustomPosition(config, activeType == ShardScreenType.FUSION)) {
            tooltip.add(Component.literal("Right-click to restore the automatic position"));
        }
        graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
    }

    /**
     * Thumb length is proportional to viewport over content with a 12-pixel floor, and its top
     * moves linearly with scrollOffset. Example: viewport 120, content 267 and track 116 give a
     * 52-pixel thumb with 64 pixels of travel; at scrollOffset 147 it reaches the track bottom.
     */
    private void drawScrollbar(GuiGraphicsExtractor graphics, PanelBounds bounds, int viewportHeight, int contentHeight) {
        if (maxScroll <= 0 || contentHeight <= viewportHeight) {
            return;
        }
        int trackTop = contentClipTop + 2;
        int trackBottom = contentClipBottom - 2;
        int trackHeight = Math.max(1, trackBottom - trackTop);
        // Long arithmetic keeps the product from overflowing int.
        int thumbHeight = Math.max(12, (int) ((long) viewportHeight * trackHeight / contentHeight));
        int thumbTravel = Math.max(0, trackHeight - thumbHeight);
        int thumbY = trackTop + (int) ((long) scrollOffset * thumbTravel / Math.max(1, maxScroll));
        int x = bounds.x() + bounds.width() - 3;
        graphics.verticalLine(x, trackTop, trackBottom, SEPARATOR_COLOR);
        graphics.fill(x - 1, thumbY, x + 1, thumbY + thumbHeight, MUTED_COLOR);
    }

    private boolean isActiveAt(double mouseX, double mouseY) {
        return activeScreen != null && activeType != ShardScreenType.NONE && lastBounds.contains(mouseX, mouseY);
    }

    /**
     * Returns to the idle state after persisting any drag in progress. onDeactivated fires only on
     * the transition from active, so the per-frame calls made while hidden do not repeat it.
     */
    private void deactivate() {
        if (dragging) {
            ConfigManager.save();
        }
        boolean wasActive = activeScreen != null;
        activeScreen = null;
        activeType = ShardScreenType.NONE;
        lastBounds = PanelBounds.EMPTY;
        headerLayout = PanelHeaderRenderer.HeaderLayout.EMPTY;
        dragging = false;
        scrollOffset = 0;
        maxScroll = 0;
        clearInteractionState();
        if (wasActive) {
            onDeactivated();
        }
    }

    protected static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Selects the preferred side in calculateBounds; RIGHT_BOTTOM also aligns the panel to the
     * screen bottom.
     */
    protected enum AutomaticAnchor {
        LEFT_TOP,
        RIGHT_TOP,
        RIGHT_BOTTOM
    }

    /**
     * Rectangle for clickable content actions; EMPTY has zero width and so never matches.
     */
    protected record ActionHitbox(int x, int y, int width, int height) {
        protected static final ActionHitbox EMPTY = new ActionHitbox(0, 0, 0, 0);

        /**
         * As with isContentRowHovered, only the part inside clipTop..clipBottom counts.
         */
        boolean contains(double mouseX, double mouseY, int clipTop, int clipBottom) {
            return width > 0
                    && mouseX >= x
                    && mouseX < x + width
                    && mouseY >= Math.max(y, clipTop)
                    && mouseY < Math.min(y + height, clipBottom);
        }
    }
}
