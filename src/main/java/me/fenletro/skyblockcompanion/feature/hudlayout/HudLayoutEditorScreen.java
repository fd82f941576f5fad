/*
 * Full-screen editor for the movable HUD elements returned by HudLayoutRegistry. The player can
 * drag them, nudge them with keys, show or hide them and reset them, using a top bar of buttons
 * and a paged sidebar list. The constructor snapshots each element's position and enabled flag by
 * id. cancel (from Escape, the Cancel button and onClose) restores those snapshots, while accept
 * calls ConfigManager.save and returns to the previous screen. Edits go through moveSelected,
 * which keeps the element on screen and, during a drag, snaps it to edges or centre and records
 * guide lines. Panel, row, toggle and tab geometry is recomputed from width and height on every
 * call, so drawing and hit testing use the same numbers.
 */
package me.fenletro.skyblockcompanion.feature.hudlayout;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.fenletro.skyblockcompanion.config.ConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class HudLayoutEditorScreen extends Screen {
    private static final int TEXT = 0xFFF2F4F8;
    private static final int MUTED = 0xFFA7B0C0;
    private static final int ACCENT = 0xFF66A7FF;
    private static final int ACCENT_SOFT = 0xA0335F91;
    private static final int HOVER = 0xFFE9F2FF;
    private static final int SUCCESS = 0xFF72D99B;
    private static final int DISABLED = 0xFFFF8A8A;
    private static final int SHADE = 0x70050911;
    private static final int TOP_BAR = 0xE80B111C;
    private static final int PANEL = 0xEE101824;
    private static final int PANEL_BORDER = 0xFF334155;
    private static final int ROW_HOVER = 0x78364A63;
    private static final int GHOST = 0x740A0F18;
    private static final int GUIDE = 0xB066A7FF;

    /**
     * Layout sizes in GUI pixels. The pitch from one sidebar row to the next is ROW_HEIGHT +
     * ROW_GAP = 37.
     */
    private static final int TOP_HEIGHT = 34;
    private static final int SIDEBAR_WIDTH = 218;
    private static final int SIDEBAR_TAB_WIDTH = 22;
    private static final int HEADER_HEIGHT = 42;
    private static final int FOOTER_HEIGHT = 74;
    private static final int ROW_HEIGHT = 34;
    private static final int ROW_GAP = 3;
    /**
     * Serves as both the snapping threshold and the margin that the edge snap targets keep from
     * the screen border.
     */
    private static final int SNAP_DISTANCE = 4;

    private final Screen returnScreen;
    private final List<HudLayoutElement> elements;
    /**
     * Filled once in the constructor, in registry order, and read only by cancel to undo every
     * change made in this session.
     */
    private final Map<String, OriginalState> originalStates = new LinkedHashMap<>();

    /**
     * Index into elements. Readers clamp it, so a stale value still resolves to an element while
     * the list is non-empty.
     */
    private int selectedIndex;
    /**
     * -1 means nothing is hovered. Both hover indexes are recomputed at the start of every frame.
     */
    private int hoveredElementIndex = -1;
    private int hoveredRowIndex = -1;
    private int page;
    private boolean dragging;
    private boolean chromeHidden;
    private boolean sidebarCollapsed;
    /**
     * Cursor position minus the element's x/y at the moment of the press, so a drag moves the
     * element without jumping its corner to the cursor.
     */
    private double dragOffsetX;
    private double dragOffsetY;
    /**
     * null means no guide line. A value is the pixel column or row where a snap guide is drawn.
     */
    private Integer verticalGuide;
    private Integer horizontalGuide;

    public HudLayoutEditorScreen(Screen returnScreen, String selectedElementId) {
        super(Component.literal("Arrange HUD"));
        this.returnScreen = returnScreen;
        // The elements are edited in place, so moves and toggles take effect immediately and
        // cancel has to write the snapshots back.
        this.elements = HudLayoutRegistry.elements();
        this.selectedIndex = resolveSelectedIndex(selectedElementId);
        for (HudLayoutElement element : elements) {
            originalStates.put(element.id(), new OriginalState(element.x(), element.y(), element.enabled()));
        }
    }

    /**
     * Finds the element whose id matches. Without a match, or with a null id, the selection falls
     * back to index 0.
     */
    private int resolveSelectedIndex(String selectedElementId) {
        if (selectedElementId != null) {
            for (int index = 0; index < elements.size(); index++) {
                if (selectedElementId.equals(elements.get(index).id())) return index;
            }
        }
        return elements.isEmpty() ? 0 : 0;
    }

    /**
     * Runs on open and on every resize. Controls and the current page both depend on width and
     * height, so they are rebuilt here.
     */
    @Override protected void init() {
        super.init();
        rebuildControls();
        ensureSelectionVisible();
    }

    private void rebuildControls() {
        clearWidgets();
        // Hidden chrome or a zero-sized screen leaves no widgets at all. While hidden, only the H
        // key brings the controls back.
        if (chromeHidden || width <= 0 || height <= 0) return;

        // Top buttons are placed right to left from a 5 px inset. At width 400, Cancel sits at x
        // 339, Done at 287, Reset at 229 and Hide UI at 137.
        int right = Math.max(0, width - 5);
        right = addTopButton(right, 52, "Cancel", this::cancel);
        right = addTopButton(right, 48, "Done", this::accept);
        right = addTopButton(right, 54, "Reset", this::resetSelected);
        addTopButton(right, 88, "Hide UI [H]", this::toggleChrome);

        // Collapsed mode shows only a tab to reopen the sidebar. Expanded mode shows a collapse
        // button and, when needed, paging buttons.
        if (sidebarCollapsed) {
            Bounds tab = sidebarTabBounds();
            addRenderableWidget(Button.builder(Component.literal("‹"), button -> toggleSidebar())
                    .bounds(tab.x(), tab.y(), tab.width(), tab.height()).build());
        } else {
            Bounds panel = panelBounds();
            addRenderableWidget(Button.builder(Component.literal("›"), button -> toggleSidebar())
                    .bounds(panel.x() + 5, panel.y() + 6, 18, 18).build());
            if (pageCount() > 1) {
                int y = panel.bottom() - 24;
                addRenderableWidget(Button.builder(Component.literal("<"), button -> changePage(-1))
                        .bounds(panel.x() + 6, y, 28, 18).build());
                addRenderableWidget(Button.builder(Component.literal(">"), button -> changePage(1))
                        .bounds(panel.right() - 34, y, 28, 18).build());
            }
        }
    }

    /**
     * Moves the cursor left by a gap of up to 4 px and then by the button width, both shrunk so
     * the cursor never goes below 0. A button that would have zero width is skipped. The returned
     * value is the new left edge for the next button.
     */
    private int addTopButton(int cursor, int preferredWidth, String label, Runnable action) {
        int gap = Math.min(4, cursor);
        cursor = Math.max(0, cursor - gap);
        int buttonWidth = Math.min(preferredWidth, cursor);
        cursor -= buttonWidth;
        if (buttonWidth > 0) {
            addRenderableWidget(Button.builder(Component.literal(label), button -> action.run())
                    .bounds(cursor, 7, buttonWidth, 20).build());
        }
        return cursor;
    }

    /**
     * Any drag in progress is ended and its guides are cleared, so a half-finished drag cannot
     * continue under the changed chrome.
     */
    private void toggleChrome() {
        chromeHidden = !chromeHidden;
        dragging = false;
        clearGuides();
        rebuildControls();
    }

    private void toggleSidebar() {
        sidebarCollapsed = !sidebarCollapsed;
        dragging = false;
        clearGuides();
        rebuildControls();
    }

    /**
     * Hover state is computed before drawing so rows and outlines reflect the current mouse. Draw
     * order is shade, element previews, snap guides, chrome, and finally the widgets from super on
     * top.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        hoveredRowIndex = rowIndexAt(mouseX, mouseY);
        // Elements under the top bar or sidebar are treated as not hovered, the same rule
        // mouseClicked uses for picking.
        hoveredElementIndex = isBlockedByChrome(mouseX, mouseY) ? -1 : elementIndexAt(mouseX, mouseY);
        graphics.fill(0, 0, width, height, SHADE);

        // Element previews are clipped to the screen; the chrome is drawn on top afterwards.
        graphics.enableScissor(0, 0, Math.max(1, width), Math.max(1, height));
        // The finally block turns the scissor off even if drawing throws, so the chrome is never
        // clipped by it.
        try {
            renderElements(graphics);
            renderSnapGuides(graphics);
        } finally {
            graphics.disableScissor();
        }

        if (!chromeHidden) {
            renderTopBar(graphics);
            renderSidebar(graphics);
        }
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
    }

    /**
     * Later elements are drawn over earlier ones. elementIndexAt scans in reverse so the topmost
     * element wins a click.
     */
    private void renderElements(GuiGraphicsExtractor graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        for (int index = 0; index < elements.size(); index++) {
            HudLayoutElement element = elements.get(index);
            Bounds bounds = bounds(element);
            // A preview that throws is replaced by a placeholder box, and the remaining elements
            // still render.
            try {
                element.renderPreview(graphics, minecraft);
            } catch (RuntimeException exception) {
                graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), 0xCC291515);
                graphics.text(font, "Preview unavailable", bounds.x() + 4, bounds.y() + 4, DISABLED, false);
            }

            if (!element.enabled()) {
                graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), GHOST);
                String hidden = "Hidden";
                graphics.text(font, hidden, bounds.x() + 4, bounds.y() + 4, DISABLED, true);
            }
            // The selected outline takes precedence, so a hover outline only appears on unselected
            // elements.
            if (index == selectedIndex) {
                border(graphics, bounds, ACCENT, 2);
                renderElementLabel(graphics, element, bounds, ACCENT);
            } else if (index == hoveredElementIndex) {
                border(graphics, bounds, HOVER, 1);
            }
        }
    }

    /**
     * Labels the selected element as "group · name", kept left of the expanded sidebar. At width
     * 500 the sidebar starts at x 282, so contentRight is 277. A 100 px label therefore has a
     * maximum x of 177, and an element at x 250 gets its label at x 177.
     */
    private void renderElementLabel(GuiGraphicsExtractor graphics, HudLayoutElement element, Bounds bounds, int color) {
        String label = element.group().getString() + " · " + element.name().getString();
        int contentRight = sidebarExpanded() ? panelBounds().x() - 5 : width - 4;
        String trimmed = trim(label, Math.max(1, contentRight - 8));
        // Places the label 12 px above the box when the box's top is at least 14, otherwise 3 px
        // below it, capped at height - 10.
        int labelY = bounds.y() >= 14 ? bounds.y() - 12 : Math.min(height - 10, bounds.bottom() + 3);
        int maximumX = Math.max(0, contentRight - font.width(trimmed));
        int labelX = maximumX >= 3 ? Math.clamp(bounds.x(), 3, maximumX) : maximumX;
        graphics.text(font, trimmed, labelX, Math.max(0, labelY), color, true);
    }

    /**
     * Guides show only during a mouse drag, because keyboard moves never snap.
     */
    private void renderSnapGuides(GuiGraphicsExtractor graphics) {
        if (!dragging) return;
        if (verticalGuide != null) graphics.fill(verticalGuide, 0, verticalGuide + 1, height, GUIDE);
        if (horizontalGuide != null) graphics.fill(0, horizontalGuide, width, horizontalGuide + 1, GUIDE);
    }

    private void renderTopBar(GuiGraphicsExtractor graphics) {
        graphics.fill(0, 0, width, Math.min(height, TOP_HEIGHT), TOP_BAR);
        graphics.fill(0, TOP_HEIGHT - 1, width, TOP_HEIGHT, PANEL_BORDER);

        String title = "Arrange HUD";
        graphics.text(font, title, 8, 7, TEXT, true);
        String help = elements.isEmpty()
                ? "No modules have registered movable HUD elements."
                : "Drag to move · arrows nudge · Shift = 10 px · Space toggles · R resets · Tab selects";
        // Reserves 250 px on the right, where the top buttons sit.
        graphics.text(font, trim(help, Math.max(1, width - 250)), 8, 19, MUTED, false);
    }

    private void renderSidebar(GuiGraphicsExtractor graphics) {
        if (sidebarCollapsed) return;
        Bounds panel = panelBounds();
        graphics.fill(panel.x(), panel.y(), panel.right(), panel.bottom(), PANEL);
        border(graphics, panel, PANEL_BORDER, 1);

        graphics.text(font, "HUD elements", panel.x() + 29, panel.y() + 8, TEXT, true);
        graphics.text(font, elements.size() + " registered", panel.x() + 29, panel.y() + 20, MUTED, false);

        // Only rows on the current page are drawn. rowBounds places them relative to that page.
        int start = page * rowsPerPage();
        int end = Math.min(elements.size(), start + rowsPerPage());
        for (int index = start; index < end; index++) renderRow(graphics, index, rowBounds(index));

        if (elements.isEmpty()) {
            graphics.text(font, "Nothing to arrange", panel.x() + 10, panel.y() + HEADER_HEIGHT + 8, MUTED, false);
        } else {
            renderSelectedDetails(graphics, panel);
        }
    }

    /**
     * Selected rows get the accent fill and border, and the row under the mouse gets a hover fill.
     * The status box on the right doubles as the show/hide click target.
     */
    private void renderRow(GuiGraphicsExtractor graphics, int index, Bounds row) {
        HudLayoutElement element = elements.get(index);
        if (index == selectedIndex) {
            graphics.fill(row.x(), row.y(), row.right(), row.bottom(), ACCENT_SOFT);
        } else if (index == hoveredRowIndex) {
            graphics.fill(row.x(), row.y(), row.right(), row.bottom(), ROW_HOVER);
        }
        border(graphics, row, index == selectedIndex ? ACCENT : PANEL_BORDER, 1);

        // Leaves 66 px on the right for the status box, which is at most 52 px wide with a 5 px
        // margin.
        String name = trim(element.name().getString(), row.width() - 66);
        String group = trim(element.group().getString(), row.width() - 66);
        graphics.text(font, name, row.x() + 6, row.y() + 5, element.enabled() ? TEXT : MUTED, true);
        graphics.text(font, group, row.x() + 6, row.y() + 18, MUTED, false);

        Bounds toggle = toggleBounds(row);
        int toggleColor = element.enabled() ? 0xB0387654 : 0xB0753740;
        graphics.fill(toggle.x(), toggle.y(), toggle.right(), toggle.bottom(), toggleColor);
        border(graphics, toggle, element.enabled() ? SUCCESS : DISABLED, 1);
        String status = element.enabled() ? "Shown" : "Hidden";
        // Centres the status text in the box, with an inset of at least 2 px when the text is too
        // wide.
        int statusX = toggle.x() + Math.max(2, (toggle.width() - font.width(status)) / 2);
        graphics.text(font, status, statusX, toggle.y() + 6, TEXT, false);
    }

    /**
     * Occupies the bottom FOOTER_HEIGHT px of the panel. With several pages, the page counter
     * replaces the hint and sits between the paging buttons placed at bottom - 24.
     */
    private void renderSelectedDetails(GuiGraphicsExtractor graphics, Bounds panel) {
        HudLayoutElement selected = selected();
        int top = panel.bottom() - FOOTER_HEIGHT;
        graphics.fill(panel.x() + 1, top, panel.right() - 1, panel.bottom() - 1, 0xB80A111B);
        graphics.fill(panel.x() + 1, top, panel.right() - 1, top + 1, PANEL_BORDER);
        String position = "X " + selected.x() + "  Y " + selected.y() + "  Scale " + formatScale(selected.scale());
        graphics.text(font, trim(position, panel.width() - 12), panel.x() + 6, top + 7, TEXT, false);
        graphics.text(font, trim(selected.description().getString(), panel.width() - 12), panel.x() + 6, top + 21, MUTED, false);
        if (pageCount() > 1) {
            String pageText = (page + 1) + " / " + pageCount();
            graphics.text(font, pageText, panel.x() + (panel.width() - font.width(pageText)) / 2,
                    panel.bottom() - 18, MUTED, false);
        } else {
            graphics.text(font, "Click status to show or hide", panel.x() + 6, panel.bottom() - 18, MUTED, false);
        }
    }

    /**
     * Widgets get the click first, and only the left button is handled after that. Sidebar rows
     * are checked before the canvas. A row click selects the row and also toggles visibility when
     * it lands in the status box. A canvas click selects the topmost element and starts a drag.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        if (super.mouseClicked(event, doubled)) return true;
        if (event.button() != 0 || elements.isEmpty()) return false;
        int rowIndex = rowIndexAt(event.x(), event.y());
        if (rowIndex >= 0) {
            select(rowIndex);
            if (toggleBounds(rowBounds(rowIndex)).contains(event.x(), event.y())) toggleSelected();
            return true;
        }
        int elementIndex = isBlockedByChrome(event.x(), event.y()) ? -1 : elementIndexAt(event.x(), event.y());
        if (elementIndex >= 0) {
            select(elementIndex);
            HudLayoutElement element = selected();
            dragging = true;
            // If the element's x is 100 and the click is at x 130, the offset is 30. Dragging the
            // cursor to 200 then puts the element at x 170.
            dragOffsetX = event.x() - element.x();
            dragOffsetY = event.y() - element.y();
            return true;
        }
        return false;
    }

    /**
     * Rounds the cursor minus the stored offset to whole pixels and moves the element with
     * snapping on.
     */
    @Override public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (dragging && event.button() == 0 && !elements.isEmpty()) {
            moveSelected((int) Math.round(event.x() - dragOffsetX), (int) Math.round(event.y() - dragOffsetY), true);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    /**
     * Every release ends the drag and clears guides, whichever button was released.
     */
    @Override public boolean mouseReleased(MouseButtonEvent event) {
        dragging = false;
        clearGuides();
        return super.mouseReleased(event);
    }

    /**
     * H, Escape and Enter work even with no elements. Tab wraps through the list with floorMod,
     * and Shift goes backwards: from index 0 with 5 elements, Shift+Tab selects 4.
     */
    @Override public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_H) { toggleChrome(); return true; }
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) { cancel(); return true; }
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
            accept();
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_TAB) {
            if (!elements.isEmpty()) select(Math.floorMod(selectedIndex + (event.hasShiftDown() ? -1 : 1), elements.size()));
            return true;
        }
        // The remaining keys need a selected element, so with an empty list they go straight to
        // the default handling.
        if (elements.isEmpty()) return super.keyPressed(event);
        if (event.key() == GLFW.GLFW_KEY_SPACE) { toggleSelected(); return true; }
        if (event.key() == GLFW.GLFW_KEY_R) { resetSelected(); return true; }

        // Arrow keys move by 1 px, or 10 px with Shift held, and do not snap.
        int step = event.hasShiftDown() ? 10 : 1;
        HudLayoutElement element = selected();
        return switch (event.key()) {
            case GLFW.GLFW_KEY_LEFT -> moveSelected(element.x() - step, element.y(), false);
            case GLFW.GLFW_KEY_RIGHT -> moveSelected(element.x() + step, element.y(), false);
            case GLFW.GLFW_KEY_UP -> moveSelected(element.x(), element.y() - step, false);
            case GLFW.GLFW_KEY_DOWN -> moveSelected(element.x(), element.y() + step, false);
            default -> super.keyPressed(event);
        };
    }

    /**
     * Applies the requested position first, then reads the drawn bounds to find how far the box
     * sits from the element's x/y. It clamps so the whole box stays on screen. For example, with x
     * 100, box x 98, box width 50 and screen width 400, x is kept between 2 and 352. A box larger
     * than the screen makes the maximum equal the minimum. It always returns true, so key presses
     * count as handled.
     */
    private boolean moveSelected(int x, int y, boolean snap) {
        HudLayoutElement element = selected();
        element.setPosition(x, y);
        Bounds bounds = bounds(element);
        int offsetX = element.x() - bounds.x();
        int offsetY = element.y() - bounds.y();
        int minimumX = offsetX;
        int minimumY = offsetY;
        int maximumX = Math.max(minimumX, width - bounds.width() + offsetX);
        int maximumY = Math.max(minimumY, height - bounds.height() + offsetY);
        element.setPosition(Math.clamp(element.x(), minimumX, maximumX), Math.clamp(element.y(), minimumY, maximumY));
        // Guides are cleared on every move, so only the snap found for the current position is
        // drawn.
        clearGuides();
        if (snap) applySnapping(element);
        return true;
    }

    /**
     * Per axis, there are three targets: the near edge at SNAP_DISTANCE, the far edge at size -
     * SNAP_DISTANCE, and the screen centre. Delta is the shift needed to reach a target. With
     * width 400, a box at x 197 and width 10 has its centre at 202, so delta is -2, and it moves
     * left 2 with a guide at 200.
     */
    private void applySnapping(HudLayoutElement element) {
        Bounds bounds = bounds(element);
        Snap xSnap = closestSnap(new Snap(SNAP_DISTANCE - bounds.x(), SNAP_DISTANCE),
                new Snap(width - SNAP_DISTANCE - bounds.right(), width - SNAP_DISTANCE),
                new Snap((width / 2) - (bounds.x() + bounds.width() / 2), width / 2));
        Snap ySnap = closestSnap(new Snap(SNAP_DISTANCE - bounds.y(), SNAP_DISTANCE),
                new Snap(height - SNAP_DISTANCE - bounds.bottom(), height - SNAP_DISTANCE),
                new Snap((height / 2) - (bounds.y() + bounds.height() / 2), height / 2));
        int x = element.x();
        int y = element.y();
        if (xSnap != null) { x += xSnap.delta(); verticalGuide = xSnap.guide(); }
        if (ySnap != null) { y += ySnap.delta(); horizontalGuide = ySnap.guide(); }
        element.setPosition(x, y);
    }

    /**
     * Returns the candidate with the smallest delta within SNAP_DISTANCE, or null if none
     * qualifies. The strict comparison keeps the earlier candidate on a tie, so near edge beats
     * far edge, which beats centre.
     */
    private static Snap closestSnap(Snap... candidates) {
        Snap closest = null;
        for (Snap candidate : candidates) {
            if (Math.abs(candidate.delta()) <= SNAP_DISTANCE
                    && (closest == null || Math.abs(candidate.delta()) < Math.abs(closest.delta()))) {
                closest = candidate;
            }
        }
        return closest;
    }

    /**
     * After restoring the default position, it runs the clamp without snapping so the default
     * lands inside the current screen.
     */
    private void resetSelected() {
        if (elements.isEmpty()) return;
        selected().resetPosition();
        moveSelected(selected().x(), selected().y(), false);
    }

    private void toggleSelected() { HudLayoutElement selected = selected(); selected.setEnabled(!selected.enabled()); }
    /**
     * Must only be called with a non-empty list, because otherwise the clamp range would be 0 to
     * -1.
     */
    private HudLayoutElement selected() { return elements.get(Math.clamp(selectedIndex, 0, elements.size() - 1)); }
    /**
     * Besides clamping, it switches the sidebar to the page holding the new selection and drops
     * any old guides.
     */
    private void select(int index) { selectedIndex = Math.clamp(index, 0, elements.size() - 1); ensureSelectionVisible(); clearGuides(); }

    private int elementIndexAt(double mouseX, double mouseY) {
        for (int index = elements.size() - 1; index >= 0; index--) {
            if (bounds(elements.get(index)).contains(mouseX, mouseY)) return index;
        }
        return -1;
    }

    /**
     * The row is found from the y offset divided by the 37 px pitch, then confirmed with rowBounds
     * so gaps and side margins miss. With listTop 76, y 120 gives row 1 (113 to 147, a hit). y 111
     * gives row 0, which ends at 110, so it returns -1.
     */
    private int rowIndexAt(double mouseX, double mouseY) {
        if (!sidebarExpanded()) return -1;
        Bounds panel = panelBounds();
        int listTop = panel.y() + HEADER_HEIGHT;
        int listBottom = panel.bottom() - FOOTER_HEIGHT;
        if (!panel.contains(mouseX, mouseY) || mouseY < listTop || mouseY >= listBottom) return -1;
        int rowOnPage = (int) (mouseY - listTop) / (ROW_HEIGHT + ROW_GAP);
        int index = page * rowsPerPage() + rowOnPage;
        return index >= 0 && index < elements.size() && rowBounds(index).contains(mouseX, mouseY) ? index : -1;
    }

    private Bounds rowBounds(int index) {
        Bounds panel = panelBounds();
        int row = index - page * rowsPerPage();
        return new Bounds(panel.x() + 6, panel.y() + HEADER_HEIGHT + row * (ROW_HEIGHT + ROW_GAP),
                panel.width() - 12, ROW_HEIGHT);
    }

    /**
     * The status box is a third of the row width, capped at 52 px, inset 5 px from the right and 5
     * px from the top and bottom.
     */
    private static Bounds toggleBounds(Bounds row) {
        int width = Math.min(52, Math.max(1, row.width() / 3));
        return new Bounds(row.right() - width - 5, row.y() + 5, width, Math.max(1, row.height() - 10));
    }

    /**
     * Copies the element's bounds into the local record, which also raises a zero width or height
     * to 1.
     */
    private Bounds bounds(HudLayoutElement element) {
        HudLayoutElement.Bounds bounds = element.bounds(Minecraft.getInstance());
        return new Bounds(bounds.x(), bounds.y(), bounds.width(), bounds.height());
    }

    /**
     * Shows the page containing the selection, clamped in case the page count shrank after a
     * resize.
     */
    private void ensureSelectionVisible() {
        if (elements.isEmpty()) { page = 0; return; }
        page = Math.clamp(selectedIndex / rowsPerPage(), 0, pageCount() - 1);
    }

    /**
     * Paging wraps around, so going next from the last page returns to the first.
     */
    private void changePage(int direction) { if (pageCount() > 1) page = Math.floorMod(page + direction, pageCount()); }
    /**
     * Counts rows that fit between the header and footer, never fewer than one. At height 300, 300
     * - 34 - 42 - 74 = 150 px fits 150 / 37 = 4 rows.
     */
    private int rowsPerPage() {
        int available = Math.max(ROW_HEIGHT, height - TOP_HEIGHT - HEADER_HEIGHT - FOOTER_HEIGHT);
        return Math.max(1, available / (ROW_HEIGHT + ROW_GAP));
    }
    /**
     * Ceiling division with a floor of one page, so an empty list still has page 1. Nine elements
     * at 4 rows per page give 3 pages.
     */
    private int pageCount() { return Math.max(1, (elements.size() + rowsPerPage() - 1) / rowsPerPage()); }
    /**
     * Anchored to the right edge below the top bar, at most SIDEBAR_WIDTH wide and never wider
     * than the screen.
     */
    private Bounds panelBounds() {
        int panelWidth = Math.min(SIDEBAR_WIDTH, Math.max(1, width));
        return new Bounds(Math.max(0, width - panelWidth), TOP_HEIGHT, panelWidth, Math.max(1, height - TOP_HEIGHT));
    }
    /**
     * The tab height is a fifth of the screen height, kept within 24 to 58 px. It sits at y 42, or
     * higher when the screen is too short to fit it there.
     */
    private Bounds sidebarTabBounds() {
        int tabHeight = Math.min(58, Math.max(24, height / 5));
        int y = Math.clamp((long) HEADER_HEIGHT, 0, Math.max(0, height - tabHeight));
        return new Bounds(Math.max(0, width - SIDEBAR_TAB_WIDTH), y, Math.min(SIDEBAR_TAB_WIDTH, Math.max(1, width)), tabHeight);
    }
    private boolean sidebarExpanded() { return !chromeHidden && !sidebarCollapsed; }
    /**
     * Hidden chrome blocks nothing. Otherwise the top strip blocks, plus either the collapsed tab
     * or the expanded panel.
     */
    private boolean isBlockedByChrome(double mouseX, double mouseY) {
        if (chromeHidden) return false;
        if (mouseY >= 0 && mouseY < TOP_HEIGHT) return true;
        return sidebarCollapsed ? sidebarTabBounds().contains(mouseX, mouseY) : panelBounds().contains(mouseX, mouseY);
    }

    /**
     * Edits are already applied to the elements, so accepting only persists them through
     * ConfigManager.save and returns.
     */
    private void accept() { ConfigManager.save(); Minecraft.getInstance().gui.setScreen(returnScreen); }
    /**
     * Restores position and visibility for each element with a snapshot under its id, then returns
     * to the previous screen.
     */
    private void cancel() { for (HudLayoutElement element : elements) {
        OriginalState original = originalStates.get(element.id());
        if (original != null) { element.setPosition(original.x(), original.y()); element.setEnabled(original.enabled()); }
    } Minecraft.getInstance().gui.setScreen(returnScreen); }
    /**
     * Closing by any other route also discards the edits.
     */
    @Override public void onClose() { cancel(); }
    @Override public boolean isPauseScreen() { return false; }

    private void clearGuides() { verticalGuide = null; horizontalGuide = null; }
    /**
     * Returns an empty string for a maximum width of 1 or less. Otherwise it drops one character
     * at a time until the text plus "…" fits. At least one character is kept, so the result can
     * still be wider than the limit.
     */
    private String trim(String text, int maximumWidth) {
        if (maximumWidth <= 1) return "";
        if (font.width(text) <= maximumWidth) return text;
        String result = text;
        while (result.length() > 1 && font.width(result + "…") > maximumWidth) result = result.substring(0, result.length() - 1);
        return result + "…";
    }
    /**
     * Values within 0.001 of a whole number print without decimals, so 2.0004 gives "2×" and 1.5
     * gives "1.50×". Locale.ROOT keeps the decimal separator a dot.
     */
    private static String formatScale(float scale) {
        return Math.abs(scale - Math.round(scale)) < 0.001F
                ? Integer.toString(Math.round(scale)) + "×" : String.format(Locale.ROOT, "%.2f×", scale);
    }
    /**
     * Draws four strips inside the bounds, so the border never extends past the box. Thickness is
     * at least 1.
     */
    private static void border(GuiGraphicsExtractor graphics, Bounds bounds, int color, int thickness) {
        int size = Math.max(1, thickness);
        graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.y() + size, color);
        graphics.fill(bounds.x(), bounds.bottom() - size, bounds.right(), bounds.bottom(), color);
        graphics.fill(bounds.x(), bounds.y(), bounds.x() + size, bounds.bottom(), color);
        graphics.fill(bounds.right() - size, bounds.y(), bounds.right(), bounds.bottom(), color);
    }

    private record OriginalState(int x, int y, boolean enabled) {}
    private record Snap(int delta, int guide) {}
    /**
     * The compact constructor raises width and height to at least 1. contains treats the right and
     * bottom edges as outside, so neighbouring boxes never both claim a point.
     */
    private record Bounds(int x, int y, int width, int height) {
        private Bounds { width = Math.max(1, width); height = Math.max(1, height); }
        private int right() { return x + width; }
        private int bottom() { return y + height; }
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < right() && mouseY >= y && mouseY < bottom();
        }
    }
}
