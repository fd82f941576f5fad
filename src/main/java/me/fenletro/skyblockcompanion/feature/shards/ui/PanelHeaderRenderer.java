/*
 * Draws a panel's background, border and header strip, then places three square buttons (settings,
 * minimize, close) right to left along the header's top edge. The title and optional subtitle are
 * shortened to fit the space left of those buttons. A hovered button gets a lighter fill and
 * queues its own tooltip. The button rectangles and a drag region are returned as a HeaderLayout,
 * so callers can hit-test clicks against exactly what was drawn. In collapsed mode the header is
 * shorter, and the subtitle and divider line are dropped.
 */
package me.fenletro.skyblockcompanion.feature.shards.ui;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class PanelHeaderRenderer {
    /**
     * The expanded height leaves room for the subtitle row drawn at y + 15; the collapsed height
     * fits only the title.
     */
    static final int EXPANDED_HEIGHT = 27;
    static final int COLLAPSED_HEIGHT = 19;

    private static final int BACKGROUND_COLOR = 0xED101010;
    private static final int HEADER_COLOR = 0xF0202020;
    private static final int BORDER_COLOR = 0xFF555555;
    private static final int TEXT_COLOR = 0xFFE0E0E0;
    private static final int MUTED_COLOR = 0xFFAAAAAA;
    private static final int BUTTON_COLOR = 0xFF292929;
    private static final int BUTTON_HOVER_COLOR = 0xFF404040;
    private static final int CLOSE_HOVER_COLOR = 0xFF8A2D2D;
    private static final int BUTTON_SIZE = 13;
    private static final int BUTTON_GAP = 2;
    private static final int RIGHT_PADDING = 3;

    private PanelHeaderRenderer() {
    }

    static HeaderLayout render(GuiGraphicsExtractor graphics, Font font, PanelBounds bounds, String title, String subtitle, boolean collapsed, int mouseX, int mouseY) {
        int headerHeight = collapsed ? COLLAPSED_HEIGHT : EXPANDED_HEIGHT;
        graphics.fill(bounds.x(), bounds.y(), bounds.x() + bounds.width(), bounds.y() + bounds.height(), BACKGROUND_COLOR);
        graphics.outline(bounds.x(), bounds.y(), bounds.width(), bounds.height(), BORDER_COLOR);
        graphics.fill(bounds.x() + 1, bounds.y() + 1, bounds.x() + bounds.width() - 1, bounds.y() + headerHeight, HEADER_COLOR);
        if (!collapsed) {
            graphics.horizontalLine(bounds.x() + 1, bounds.x() + bounds.width() - 2, bounds.y() + headerHeight, BORDER_COLOR);
        }
        // RIGHT_PADDING is reused as the top inset, so buttons sit the same distance from the top
        // edge as from the right edge.
        int buttonY = bounds.y() + RIGHT_PADDING;
        // Buttons are laid out leftward from the right edge. For x = 100 and width = 200: close at
        // 284, minimize at 269, settings at 254.
        int closeX = bounds.x() + bounds.width() - RIGHT_PADDING - BUTTON_SIZE;
        int minimizeX = closeX - BUTTON_GAP - BUTTON_SIZE;
        int settingsX = minimizeX - BUTTON_GAP - BUTTON_SIZE;
        PanelBounds settings = new PanelBounds(settingsX, buttonY, BUTTON_SIZE, BUTTON_SIZE);
        PanelBounds minimize = new PanelBounds(minimizeX, buttonY, BUTTON_SIZE, BUTTON_SIZE);
        PanelBounds close = new PanelBounds(closeX, buttonY, BUTTON_SIZE, BUTTON_SIZE);
        // The drag region stops BUTTON_GAP short of the settings button, so a drag never starts on
        // a button; with x = 100 and settings at 254 its width is 152. It is clamped to zero for
        // very narrow panels, and its height includes the divider row at y + headerHeight.
        PanelBounds dragRegion = new PanelBounds(bounds.x(), bounds.y(), Math.max(0, settingsX - bounds.x() - BUTTON_GAP), headerHeight + 1);
        // The title gets the header width left of the buttons, minus a 10 px margin (144 in the
        // example above). The floor of 20 keeps some text on tiny panels, even where it may run
        // under the buttons.
        int availableTitleWidth = Math.max(20, settingsX - bounds.x() - 10);
        String renderedTitle = TextLayout.ellipsize(font, title, availableTitleWidth);
        graphics.text(font, renderedTitle, bounds.x() + 7, bounds.y() + (collapsed ? 6 : 5), TEXT_COLOR, true);
        if (!collapsed && subtitle != null && !subtitle.isBlank()) {
            graphics.text(font, TextLayout.ellipsize(font, subtitle, availableTitleWidth), bounds.x() + 7, bounds.y() + 15, MUTED_COLOR, false);
        }
        drawButton(graphics, font, settings, "⚙", settings.contains(mouseX, mouseY), false);
        drawButton(graphics, font, minimize, collapsed ? "□" : "_", minimize.contains(mouseX, mouseY), false);
        drawButton(graphics, font, close, "X", close.contains(mouseX, mouseY), true);
        // The three button rectangles never overlap, so at most one branch queues a tooltip per
        // frame.
        if (settings.contains(mouseX, mouseY)) {
            graphics.setComponentTooltipForNextFrame(font, List.of(
                    Component.literal("Open SkyBlock Companion settings"),
                    Component.literal("The settings screen includes categories, descriptions, and search")
            ), mouseX, mouseY);
        } else if (minimize.contains(mouseX, mouseY)) {
            graphics.setComponentTooltipForNextFrame(font, List.of(
                    Component.literal(collapsed ? "Restore panel" : "Minimize to the title bar")
            ), mouseX, mouseY);
        } else if (close.contains(mouseX, mouseY)) {
            graphics.setComponentTooltipForNextFrame(font, List.of(
                    Component.literal("Close this panel"),
                    Component.literal("Re-enable it from the Shard Optimizer settings")
            ), mouseX, mouseY);
        }
        return new HeaderLayout(dragRegion, settings, minimize, close);
    }

    private static void drawButton(GuiGraphicsExtractor graphics, Font font, PanelBounds bounds, String label, boolean hovered, boolean closeButton) {
        // The close button uses its own hover fill; all buttons share the same idle fill.
        int fill = hovered ? (closeButton ? CLOSE_HOVER_COLOR : BUTTON_HOVER_COLOR) : BUTTON_COLOR;
        graphics.fill(bounds.x(), bounds.y(), bounds.x() + bounds.width(), bounds.y() + bounds.height(), fill);
        graphics.outline(bounds.x(), bounds.y(), bounds.width(), bounds.height(), BORDER_COLOR);
        // The label is centred by integer division. A 5 px label in a 13 px button starts 4 px in;
        // with a 9 px line height, the text is drawn 3 px down after the extra 1 px nudge.
        int textX = bounds.x() + (bounds.width() - font.width(label)) / 2;
        int textY = bounds.y() + (bounds.height() - font.lineHeight) / 2 + 1;
        graphics.text(font, label, textX, textY, TEXT_COLOR, false);
    }

    /**
     * Screen-space rectangles from the last render call; callers use them for click and drag hit
     * tests.
     */
    record HeaderLayout(PanelBounds dragRegion, PanelBounds settingsButton, PanelBounds minimizeButton, PanelBounds closeButton) {
        static final HeaderLayout EMPTY = new HeaderLayout(PanelBounds.EMPTY, PanelBounds.EMPTY, PanelBounds.EMPTY, PanelBounds.EMPTY);
    }
}
