/*
 * Runs a full-screen editor for the HUD text widgets that works on copies and writes them back to
 * the config only when Done is pressed. The constructor copies each configured widget into drafts.
 * Every control edits the selected draft through selected(). rebuildControls recreates all
 * controls from the current Layout whenever the selection, tab, page, anchor or screen size
 * changes. Edits mark the preview dirty, either at once or after a short debounce, and tick()
 * sends a copy of the selected draft to the feature, whose callback replaces the preview that the
 * center panel draws. Clicks on the list, pagers, variable catalog and preview are hit-tested
 * against the same pixel offsets the render methods use, so the two sides must change together.
 */
package me.fenletro.skyblockcompanion.feature.hudtext.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.HudTextAnchor;
import me.fenletro.skyblockcompanion.config.HudTextWidgetConfig;
import me.fenletro.skyblockcompanion.feature.hudtext.CustomHudFeature;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * Every exit path goes back to the parent screen: Done, Cancel, the × button, Escape and onClose.
 * Only Done writes the drafts into the config.
 */
public final class HudTextEditorScreen extends Screen {
    /**
     * Heights in GUI pixels of the title bar and the bottom button bar. layout() places the three
     * panels between them, and footer buttons sit 5 pixels below the footer's top edge.
     */
    private static final int HEADER_HEIGHT = 34;
    private static final int FOOTER_HEIGHT = 30;
    private static final int PANEL_GAP = 6;
    /**
     * ROW_HEIGHT is the pitch of widget list rows, both for drawing and for click hit-testing. The
     * variable list uses its own 33-pixel pitch. INPUT_HEIGHT is the height of every EditBox and
     * also the hit height of the page arrows.
     */
    private static final int ROW_HEIGHT = 22;
    private static final int INPUT_HEIGHT = 18;

    /**
     * Packed ARGB ints, the form the fill and text calls take.
     */
    private static final int TEXT_COLOR = 0xFFE6E6E6;
    private static final int MUTED_COLOR = 0xFF9A9AA4;
    private static final int ACCENT_COLOR = 0xFF4A78C2;
    private static final int PANEL_COLOR = 0xF016161C;
    private static final int BORDER_COLOR = 0xFF353542;
    private static final int ERROR_COLOR = 0xFFFF6B6B;
    /**
     * Visual multipliers applied on top of the fit-to-viewport scale. previewZoomIndex selects
     * one, and starts at index 4, which is 4.0.
     */
    private static final float[] PREVIEW_ZOOM_LEVELS = {1.0F, 1.5F, 2.0F, 3.0F, 4.0F, 6.0F, 8.0F};

    private final Screen parent;
    private final CustomHudFeature feature;
    /**
     * Working copies that every control edits. The config list is replaced with them only in
     * saveAndClose, so Cancel, Escape and × discard every change. The same list object is passed
     * to the placement screen.
     */
    private final ArrayList<HudTextWidgetConfig> drafts = new ArrayList<>();

    /**
     * These controls are recreated by rebuildControls. Property fields and variableSearch stay
     * null whenever their tab or page is hidden or they do not fit, which renderPropertyLabels,
     * syncPositionFields and the search readers all check for.
     */
    private EditBox widgetSearch;
    private SyntaxTextArea templateEditor;

    private EditBox nameField;
    private EditBox visibilityField;
    private EditBox xField;
    private EditBox yField;
    private EditBox scaleField;
    private EditBox refreshField;
    private EditBox colorField;
    private EditBox backgroundColorField;

    private EditBox variableSearch;

    /**
     * selectedIndex indexes drafts, not the filtered list, and selected() clamps it again on each
     * read. widgetPage can hold Integer.MAX_VALUE as a request for the last page, which
     * renderWidgetList clamps to a real page.
     */
    private int selectedIndex;
    private int widgetPage;
    private int variablePage;
    private int propertyPage;
    private int previewZoomIndex = 4;
    private SideTab sideTab = SideTab.PROPERTIES;
    /**
     * True while code writes field values itself, so that the responders do not parse those writes
     * as user edits.
     */
    private boolean updatingFields;
    /**
     * The drag offsets are the cursor minus the widget's resolved top-left, both in screen
     * coordinates. They keep the widget from jumping under the cursor when the first drag event
     * arrives.
     */
    private boolean draggingPreview;
    private double previewDragOffsetX;
    private double previewDragOffsetY;

    /**
     * previewDueNanos is when a dirty preview may be evaluated. nextLivePreviewNanos is when a
     * clean preview is evaluated again so that live values keep updating. Both are System.nanoTime
     * values.
     */
    private boolean previewDirty = true;
    private long previewDueNanos;
    private long nextLivePreviewNanos;
    /**
     * Holds the last result handed to the feature's evaluation callback, and starts as the empty
     * result.
     */
    private CustomHudFeature.EvaluatedWidget preview = CustomHudFeature.EvaluatedWidget.empty();
    private String validationMessage = "";
    /**
     * One-entry cache for tooltip values: the hovered expression, its last value, and when it
     * expires. The expiry is 250 ms after each request.
     */
    private String hoverExpression = "";
    private String hoverValue = "";
    private long hoverValueExpiresNanos;

    /**
     * Each draft is a field-by-field copy that keeps the widget's id. The config objects therefore
     * do not change until saveAndClose puts the drafts into the config list.
     */
    public HudTextEditorScreen(Screen parent, CustomHudFeature feature) {
        super(Component.literal("Custom HUD Text Editor"));
        this.parent = parent;
        this.feature = feature;
        for (HudTextWidgetConfig widget : ConfigManager.get().hudText.widgets) {
            drafts.add(copyPreservingId(widget));
        }
    }

    /**
     * The framework calls this on open and on resize. It clamps selectedIndex to the current
     * drafts size, rebuilds every control for the new dimensions and forces an immediate preview.
     */
    @Override
    protected void init() {
        super.init();
        if (!drafts.isEmpty()) {
            selectedIndex = Math.clamp(selectedIndex, 0, drafts.size() - 1);
        }
        rebuildControls();
        requestPreview();
    }

    /**
     * Removes every widget and builds them again for the current layout. Both search queries are
     * read before clearWidgets, so typed filters survive the rebuild. The tab, page, zoom and
     * selection fields are not reset, so a rebuild only changes geometry and which controls exist.
     */
    private void rebuildControls() {
        String widgetQuery = widgetSearch == null ? "" : widgetSearch.getValue();
        String variableQuery = variableSearch == null ? "" : variableSearch.getValue();
        clearWidgets();
        clearPropertyFields();
        final Layout layout = layout();

        widgetSearch = null;
        // The widget search box is added only when the left panel is at least 27 pixels tall. When
        // it is absent, filteredWidgets sees null and lists every draft.
        if (layout.left().height() >= 18 + 9) {
            widgetSearch = editBox(
                layout.left().x() + 6,
                layout.left().y() + 7,
                Math.max(1, layout.left().width() - 12),
                "Search widgets"
            );
            widgetSearch.setValue(widgetQuery);
            // Any edit to the query returns the list to page 0, because the old page may not exist
            // in the new result.
            widgetSearch.setResponder(ignored -> widgetPage = 0);
            addRenderableWidget(widgetSearch);
        }

        templateEditor = null;
        if (!drafts.isEmpty()) {
            // The template editor exists only when a draft is selected and the editor area is at
            // least 28 pixels tall and 14 wide. Hover info, variable insertion and editorStatus
            // all check it for null.
            if (layout.editor().height() >= 18 + 10 && layout.editor().width() >= 14) {
                templateEditor = new SyntaxTextArea(
                    font,
                    layout.center().x() + 6,
                    layout.editor().y() + 22,
                    Math.max(1, layout.center().width() - 12),
                    Math.max(1, layout.editor().height() - 28),
                    Component.literal("Template expression editor")
                );
                templateEditor.setValue(selected().template);
                // Typing writes straight into the selected draft and only debounces the preview,
                // so the preview is not evaluated on every keystroke.
                templateEditor.setResponder(value -> {
                    if (!updatingFields) {
                        selected().template = value;
                        requestPreviewDebounced();
                    }
                });
                addRenderableWidget(templateEditor);
            }

            // Two tabs split the panel width minus a 3-pixel gap, and the second tab takes any odd
            // pixel. For example, a width of 216 gives (216 - 3) / 2 = 106 and 216 - 106 - 3 =
            // 107.
            final int tabX = layout.right().x() + 6;
            final int tabWidth = Math.max(1, layout.right().width() - 12);
            final int firstTabWidth = Math.max(1, (tabWidth - 3) / 2);
            final int secondTabWidth = Math.max(1, tabWidth - firstTabWidth - 3);
            addRenderableWidget(button(
                tabX,
                layout.right().y() + 6,
                firstTabWidth,
                19,
                sideTab == SideTab.PROPERTIES ? "[Properties]" : "Properties",
                ignored -> {
                    sideTab = SideTab.PROPERTIES;
                    rebuildControls();
                }
            ));
            addRenderableWidget(button(
                tabX + firstTabWidth + 3,
                layout.right().y() + 6,
                secondTabWidth,
                19,
                sideTab == SideTab.VARIABLES ? "[Variables]" : "Variables",
                ignored -> {
                    sideTab = SideTab.VARIABLES;
                    rebuildControls();
                }
            ));

            // Only one side panel's controls exist at a time. The other tab's fields stay null
            // until it is selected.
            if (sideTab == SideTab.PROPERTIES) {
                addPropertyControls(layout);
            } else {
                addVariableControls(layout, variableQuery);
            }
        }

        // Footer buttons sit 5 pixels below the top edge of the footer bar, clamped to 0 on very
        // short screens.
        final int footerY = Math.max(0, height - FOOTER_HEIGHT + 5);
        addLeftFooterButtons(layout, footerY);
        addCenterFooterButtons(layout, footerY);
        addRightFooterButtons(layout, footerY);

        // The close button is at most 18 by 18 pixels, 7 pixels in from the top-right corner, and
        // shrinks on tiny screens. It discards edits in the same way as Cancel.
        if (width > 0 && height > 0) {
            final int closeWidth = Math.min(18, Math.max(1, width));
            addRenderableWidget(button(
                Math.max(0, width - closeWidth - 7),
                Math.min(7, Math.max(0, height - 1)),
                closeWidth,
                Math.min(18, Math.max(1, height)),
                "×",
                ignored -> closeWithoutSaving()
            ));
        }
    }

    /**
     * Clears every optional field reference after clearWidgets, so boxes from the previous layout
     * are never read or synced. Fields built in this rebuild set their references again.
     */
    private void clearPropertyFields() {
        nameField = null;
        visibilityField = null;
        xField = null;
        yField = null;
        scaleField = null;
        refreshField = null;
        colorField = null;
        backgroundColorField = null;
        variableSearch = null;
    }

    /**
     * Picks how many list buttons fit. Under 50 pixels only New is shown, under 90 New and Delete,
     * and otherwise New, Duplicate and Delete with 3-pixel gaps. For 150 pixels this gives (150 -
     * 6) / 3 = 48, then (144 - 48) / 2 = 48, and the last button takes the remaining 48, so the
     * row always ends exactly at x + available.
     */
    private void addLeftFooterButtons(Layout layout, int y) {
        final int x = layout.left().x() + 6;
        final int available = Math.max(1, layout.left().width() - 12);
        if (available < 50) {
            addRenderableWidget(button(x, y, available, 20, "New", ignored -> addWidget()));
            return;
        }
        if (available < 90) {
            final int first = Math.max(1, (available - 3) / 2);
            addRenderableWidget(button(x, y, first, 20, "New", ignored -> addWidget()));
            addRenderableWidget(button(
                x + first + 3,
                y,
                Math.max(1, available - first - 3),
                20,
                "Delete",
                ignored -> deleteWidget()
            ));
            return;
        }

        final int first = Math.max(1, (available - 6) / 3);
        final int second = Math.max(1, (available - 6 - first) / 2);
        final int third = Math.max(1, available - 6 - first - second);
        addRenderableWidget(button(x, y, first, 20, "New", ignored -> addWidget()));
        addRenderableWidget(button(x + first + 3, y, second, 20, "Duplicate", ignored -> duplicateWidget()));
        addRenderableWidget(button(x + first + second + 6, y, third, 20, "Delete", ignored -> deleteWidget()));
    }

    /**
     * Under 45 pixels only the layout button is shown. Under 100 pixels a zoom-cycle button of up
     * to 34 pixels is added. Otherwise the row holds layout, minus, zoom label and plus. The
     * layout button is disabled with no drafts, matching the early return in openPlacementMode.
     */
    private void addCenterFooterButtons(Layout layout, int y) {
        final int x = layout.center().x() + 6;
        final int available = Math.max(1, layout.center().width() - 12);
        if (available < 45) {
            final Button position = button(x, y, available, 20, "Layout", ignored -> openPlacementMode());
            position.active = !drafts.isEmpty();
            addRenderableWidget(position);
            return;
        }
        if (available < 100) {
            final int zoomWidth = Math.max(1, Math.min(34, available / 3));
            final int positionWidth = Math.max(1, available - zoomWidth - 3);
            final Button position = button(x, y, positionWidth, 20, "Layout", ignored -> openPlacementMode());
            position.active = !drafts.isEmpty();
            addRenderableWidget(position);
            addRenderableWidget(button(
                x + positionWidth + 3,
                y,
                zoomWidth,
                20,
                previewZoomLabel(),
                ignored -> cyclePreviewZoom()
            ));
            return;
        }

        final int gap = 3;
        // For example, 300 pixels available gives utility min(24, 291 / 5 = 58) = 24 and zoom
        // min(42, 48) = 42. The layout button then gets 300 - 48 - 42 - 9 = 201.
        final int utilityWidth = Math.min(24, Math.max(1, (available - gap * 3) / 5));
        final int zoomWidth = Math.min(42, Math.max(1, utilityWidth * 2));
        final int positionWidth = Math.max(1, available - utilityWidth * 2 - zoomWidth - gap * 3);

        final Button position = button(x, y, positionWidth, 20, "Edit HUD layout", ignored -> openPlacementMode());
        position.active = !drafts.isEmpty();
        addRenderableWidget(position);

        int cursor = x + positionWidth + gap;
        addRenderableWidget(button(cursor, y, utilityWidth, 20, "−", ignored -> adjustPreviewZoom(-1)));
        cursor += utilityWidth + gap;
        addRenderableWidget(button(cursor, y, zoomWidth, 20, previewZoomLabel(), ignored -> cyclePreviewZoom()));
        cursor += zoomWidth + gap;
        addRenderableWidget(button(cursor, y, utilityWidth, 20, "+", ignored -> adjustPreviewZoom(1)));
    }

    /**
     * Under 50 pixels only Done is shown. Otherwise Cancel and Done split the width with a 3-pixel
     * gap, and Done takes the odd pixel.
     */
    private void addRightFooterButtons(Layout layout, int y) {
        final int x = layout.right().x() + 6;
        final int available = Math.max(1, layout.right().width() - 12);
        if (available < 50) {
            addRenderableWidget(button(x, y, available, 20, CommonComponents.GUI_DONE.getString(), ignored -> saveAndClose()));
            return;
        }

        final int cancelWidth = Math.max(1, (available - 3) / 2);
        final int doneWidth = Math.max(1, available - 3 - cancelWidth);
        addRenderableWidget(button(x, y, cancelWidth, 20, "Cancel", ignored -> closeWithoutSaving()));
        addRenderableWidget(button(
            x + cancelWidth + 3,
            y,
            doneWidth,
            20,
            CommonComponents.GUI_DONE.getString(),
            ignored -> saveAndClose()
        ));
    }

    /**
     * In the full layout each field row is 35 pixels apart: 12 pixels for the label above an
     * 18-pixel box, plus spacing. The anchor button row takes 24. renderPropertyLabels and
     * propertyHelpAt repeat these same offsets, so a change here must be made there too.
     */
    private void addPropertyControls(Layout layout) {
        if (compactProperties(layout)) {
            addCompactPropertyControls(layout);
            return;
        }

        final int x = layout.right().x() + 8;
        final int width = Math.max(1, layout.right().width() - 16);
        int y = layout.right().y() + 28;

        // Name edits only change the draft and request no preview. previewLines still reads the
        // current name whenever there are no evaluated lines.
        nameField = propertyField(x, y, width, "Widget name", selected().name, 120, value -> selected().name = value);
        y += 35;
        // A blank visibility expression is stored as "true", so clearing the field never saves an
        // empty expression.
        visibilityField = propertyField(x, y, width, "Visibility expression", selected().visibilityExpression, 1024, value -> {
            selected().visibilityExpression = value.isBlank() ? "true" : value;
            requestPreviewDebounced();
        });
        y += 35;

        // Splits a row into two columns with a 5-pixel gap, and the right column takes any odd
        // pixel.
        final int half = Math.max(1, (width - 5) / 2);
        final int secondWidth = Math.max(1, width - half - 5);
        // Coordinates are limited to 7 characters. updateInteger only assigns values that parse
        // and pass the anchor's sign rule.
        xField = propertyField(x, y, half, positionFieldLabel(true), Integer.toString(selected().x), 7, value -> updateInteger(value, true));
        yField = propertyField(x + half + 5, y, secondWidth, positionFieldLabel(false), Integer.toString(selected().y), 7, value -> updateInteger(value, false));
        y += 35;

        addAnchorControls(x, y, width);
        y += 24;
        scaleField = propertyField(x, y, half, "Scale", formatDecimal(selected().scale), 8, this::updateScale);
        refreshField = propertyField(x + half + 5, y, secondWidth, "Refresh seconds", formatDecimal(selected().refreshSeconds), 8, this::updateRefresh);

        y += 35;
        colorField = propertyField(x, y, half, "Text color", formatColor(selected().color), 9, value -> updateColor(value, false));
        backgroundColorField = propertyField(x + half + 5, y, secondWidth, "Background", formatColor(selected().backgroundColor), 9, value -> updateColor(value, true));

        y += 31;
        // In the full layout all three toggles share one row, 31 pixels below the color fields.
        addToggleControls(x, y, width, true, true, true);
    }

    /**
     * Spreads the same controls over three pages: name, visibility and Enabled on the first;
     * position, scale, refresh and anchor on the second; colors, Shadow and Background on the
     * third. Each row is added only if it fits above the pager, so any field reference may stay
     * null here.
     */
    private void addCompactPropertyControls(Layout layout) {
        // Clamped because propertyPage persists across rebuilds and layout changes.
        propertyPage = Math.clamp(propertyPage, 0, 2);
        final int x = layout.right().x() + 8;
        final int width = Math.max(1, layout.right().width() - 16);
        int y = layout.right().y() + 29;
        final int half = Math.max(1, (width - 5) / 2);
        final int secondWidth = Math.max(1, width - half - 5);
        // The pager sits 20 pixels above the panel bottom, and content must end 3 pixels above the
        // pager.
        final int pagerY = Math.max(layout.right().y(), layout.right().bottom() - 20);
        final int contentBottom = Math.max(layout.right().y(), pagerY - 3);

        switch (propertyPage) {
            case 0 -> {
                if (propertyFieldFits(y, contentBottom)) {
                    nameField = propertyField(x, y, width, "Widget name", selected().name, 120, value -> selected().name = value);
                }
                y += 35;
                if (propertyFieldFits(y, contentBottom)) {
                    visibilityField = propertyField(x, y, width, "Visibility expression", selected().visibilityExpression, 1024, value -> {
                        selected().visibilityExpression = value.isBlank() ? "true" : value;
                        requestPreviewDebounced();
                    });
                }
                y += 35;
                // A button row needs 20 pixels, while a field row needs 30 for the label and box,
                // hence the different fit checks.
                if (y + 20 <= contentBottom) {
                    addToggleControls(x, y, width, true, false, false);
                }
            }
            case 1 -> {
                if (propertyFieldFits(y, contentBottom)) {
                    xField = propertyField(x, y, half, positionFieldLabel(true), Integer.toString(selected().x), 7, value -> updateInteger(value, true));
                    yField = propertyField(x + half + 5, y, secondWidth, positionFieldLabel(false), Integer.toString(selected().y), 7, value -> updateInteger(value, false));
                }
                y += 35;
                if (propertyFieldFits(y, contentBottom)) {
                    scaleField = propertyField(x, y, half, "Scale", formatDecimal(selected().scale), 8, this::updateScale);
                    refreshField = propertyField(x + half + 5, y, secondWidth, "Refresh seconds", formatDecimal(selected().refreshSeconds), 8, this::updateRefresh);
                }
                y += 35;
                if (y + 20 <= contentBottom) {
                    addAnchorControls(x, y, width);
                }
            }
            case 2 -> {
                if (propertyFieldFits(y, contentBottom)) {
                    colorField = propertyField(x, y, half, "Text color", formatColor(selected().color), 9, value -> updateColor(value, false));
                    backgroundColorField = propertyField(x + half + 5, y, secondWidth, "Background", formatColor(selected().backgroundColor), 9, value -> updateColor(value, true));
                }
                y += 35;
                if (y + 20 <= contentBottom) {
                    addToggleControls(x, y, width, false, true, true);
                }
            }
            // Unreachable once propertyPage has been clamped to 0–2 above.
            default -> throw new IllegalStateException("Unexpected property page " + propertyPage);
        }

        // The arrows are a quarter of the width, capped at 22, and the page label takes the rest
        // minus two 3-pixel gaps. The middle button also moves forward, and on page 3 the clamp in
        // changePropertyPage leaves the page where it is.
        if (layout.right().height() >= 20) {
            final int arrowWidth = Math.min(22, Math.max(1, width / 4));
            final int pageWidth = Math.max(1, width - arrowWidth * 2 - 6);
            final int pagerX = x;
            final Button previous = button(pagerX, pagerY, arrowWidth, 19, "‹", ignored -> changePropertyPage(-1));
            previous.active = propertyPage > 0;
            addRenderableWidget(previous);
            addRenderableWidget(button(
                pagerX + arrowWidth + 3,
                pagerY,
                pageWidth,
                19,
                "Page " + (propertyPage + 1) + "/3",
                ignored -> changePropertyPage(1)
            ));
            final Button next = button(
                pagerX + arrowWidth + pageWidth + 6,
                pagerY,
                arrowWidth,
                19,
                "›",
                ignored -> changePropertyPage(1)
            );
            next.active = propertyPage < 2;
            addRenderableWidget(next);
        }
    }

    /**
     * A field row is 12 pixels of label plus an 18-pixel box. It fits only if that 30-pixel block
     * ends at or above contentBottom.
     */
    private static boolean propertyFieldFits(int rowY, int contentBottom) {
        return rowY + 12 + INPUT_HEIGHT <= contentBottom;
    }

    /**
     * The anchor button gets two thirds of the width after the gap, and Reset gets the rest. The
     * gap drops to 0 below 80 pixels. For a width of 180 the anchor button is 177 * 2 / 3 = 118
     * and Reset is 180 - 3 - 118 = 59.
     */
    private void addAnchorControls(int x, int y, int width) {
        final int gap = width >= 80 ? 3 : 0;
        final int anchorWidth = Math.max(1, (width - gap) * 2 / 3);
        final int resetWidth = Math.max(1, width - gap - anchorWidth);
        addRenderableWidget(button(x, y, anchorWidth, 20, "Anchor: " + selected().anchor.displayName(), ignored -> cycleAnchor()));
        addRenderableWidget(button(x + anchorWidth + gap, y, resetWidth, 20, "Reset", ignored -> resetPosition()));
    }

    /**
     * Resolves the on-screen position under the old anchor before switching, then hands that
     * position to setWidgetScreenPosition under the new anchor. The rebuild then refreshes the
     * anchor label, the position labels and the x/y field values.
     */
    private void cycleAnchor() {
        final CustomHudFeature.WidgetPosition position = previewPosition();
        selected().anchor = selected().anchor.next();
        CustomHudFeature.setWidgetScreenPosition(font, selected(), previewLines(), width, height, position.x(), position.y());
        rebuildControls();
    }

    /**
     * Center-anchored widgets reset to a zero offset, and any other anchor resets to 6,6.
     * syncPositionFields writes the values into the fields without firing their responders.
     */
    private void resetPosition() {
        if (selected().anchor == HudTextAnchor.SCREEN_CENTER) {
            selected().x = 0;
            selected().y = 0;
        } else {
            selected().x = 6;
            selected().y = 6;
        }
        syncPositionFields();
    }

    /**
     * Under SCREEN_CENTER the numbers are offsets. Otherwise they are positions. Labels, help text
     * and updateInteger's messages all follow this split.
     */
    private String positionFieldLabel(boolean horizontal) {
        if (selected().anchor == HudTextAnchor.SCREEN_CENTER) {
            return horizontal ? "X offset" : "Y offset";
        }
        return horizontal ? "X position" : "Y position";
    }

    private HoverInfo positionHelp(boolean horizontal) {
        final String axis = horizontal ? "Horizontal" : "Vertical";
        if (selected().anchor == HudTextAnchor.SCREEN_CENTER) {
            return help(
                horizontal ? "X offset" : "Y offset",
                "signed pixels",
                axis + " offset from the centered widget position. Negative values move "
                    + (horizontal ? "left" : "up") + "."
            );
        }
        return help(
            horizontal ? "X position" : "Y position",
            "pixels",
            axis + " distance from the " + (horizontal ? "left" : "top") + " edge of the screen."
        );
    }

    /**
     * Builds only the requested toggles and spreads them over one row. Each button reads and
     * writes through getter and setter lambdas, so it always acts on the currently selected draft.
     */
    private void addToggleControls(int x, int y, int width, boolean includeEnabled, boolean includeShadow, boolean includeBackground) {
        final ArrayList<ToggleSpec> toggles = new ArrayList<>();
        if (includeEnabled) {
            toggles.add(new ToggleSpec("Enabled", () -> selected().enabled, value -> selected().enabled = value));
        }
        if (includeShadow) {
            toggles.add(new ToggleSpec("Shadow", () -> selected().shadow, value -> selected().shadow = value));
        }
        if (includeBackground) {
            toggles.add(new ToggleSpec("Background", () -> selected().background, value -> selected().background = value));
        }
        if (toggles.isEmpty()) {
            return;
        }

        // The 3-pixel gaps are used only when each toggle can have at least 10 pixels. The last
        // button absorbs rounding so the row ends at x + width. For width 180 with three toggles,
        // each button is (180 - 6) / 3 = 58, and the last one is also 58.
        final int gap = width >= toggles.size() * 10 ? 3 : 0;
        final int buttonWidth = Math.max(1, (width - gap * (toggles.size() - 1)) / toggles.size());
        int cursor = x;
        for (int index = 0; index < toggles.size(); index++) {
            final ToggleSpec toggle = toggles.get(index);
            final int actualWidth = index + 1 == toggles.size() ? Math.max(1, x + width - cursor) : buttonWidth;
            // A click flips the draft's current value rather than the label's. It relabels this
            // button in place without a rebuild and requests an immediate preview.
            addRenderableWidget(button(cursor, y, actualWidth, 20, toggleLabel(toggle.name(), toggle.getter().getAsBoolean()), button -> {
                final boolean updated = !toggle.getter().getAsBoolean();
                toggle.setter().accept(updated);
                button.setMessage(Component.literal(toggleLabel(toggle.name(), updated)));
                requestPreview();
            }));
            cursor += actualWidth + gap;
        }
    }

    /**
     * Only the search box is a real widget. Catalog rows are drawn by renderVariableList and
     * hit-tested by variableAt. The previous query is restored, and any edit returns to page 0.
     */
    private void addVariableControls(Layout layout, String previousQuery) {
        final int x = layout.right().x() + 7;
        final int y = layout.right().y() + 29;
        variableSearch = editBox(x, y, Math.max(1, layout.right().width() - 14), "Search variables and functions");
        variableSearch.setValue(previousQuery);
        variableSearch.setResponder(ignored -> variablePage = 0);
        addRenderableWidget(variableSearch);
    }

    /**
     * The box sits 12 pixels below y, leaving room for the label that renderPropertyLabels draws
     * at y. setValue runs before setResponder, so the initial value is never treated as an edit.
     * Later writes made by code are muted through updatingFields.
     */
    private EditBox propertyField(int x, int y, int width, String label, String value, int maxLength, Consumer<String> responder) {
        final EditBox field = editBox(x, y + 12, width, label);
        field.setMaxLength(maxLength);
        field.setValue(value);
        field.setResponder(updated -> {
            if (!updatingFields) {
                responder.accept(updated);
            }
        });
        addRenderableWidget(field);
        return field;
    }

    /**
     * Every box is INPUT_HEIGHT tall, and its width is floored at 1 so very narrow panels still
     * yield a valid widget.
     */
    private EditBox editBox(int x, int y, int width, String narration) {
        final EditBox field = new EditBox(font, Math.max(1, width), INPUT_HEIGHT, Component.literal(narration));
        field.setPosition(x, y);
        return field;
    }

    private static Button button(int x, int y, int width, int height, String label, Button.OnPress action) {
        return button(x, y, width, height, Component.literal(label), action);
    }

    /**
     * Width is floored at 1. Height is passed through unchanged.
     */
    private static Button button(int x, int y, int width, int height, Component label, Button.OnPress action) {
        return Button.builder(label, action).bounds(x, y, Math.max(1, width), height).build();
    }

    /**
     * Runs each client tick. A dirty preview waits for previewDueNanos, which is already past
     * after requestPreview and 120 ms ahead after the debounced variant. A clean preview is
     * evaluated again once nextLivePreviewNanos passes, so live values keep updating without
     * edits.
     */
    @Override
    public void tick() {
        super.tick();
        if (drafts.isEmpty()) {
            preview = CustomHudFeature.EvaluatedWidget.empty();
            return;
        }

        final long now = System.nanoTime();
        if (previewDirty) {
            if (now >= previewDueNanos) {
                evaluatePreview(now);
            }
        } else if (now >= nextLivePreviewNanos) {
            evaluatePreview(now);
        }
    }

    /**
     * Clears the dirty flag first, so an edit that happens after this point marks the preview
     * dirty again. The feature receives a separate copy of the draft, so later edits do not change
     * the config being evaluated.
     */
    private void evaluatePreview(long now) {
        previewDirty = false;
        final HudTextWidgetConfig previewConfig = copyPreservingId(selected());
        // A refresh of 0 or less falls back to the global default, and the interval is floored at
        // 50 ms. For example, 0.5 s schedules the next live evaluation at now + 500,000,000 ns.
        final double refreshSeconds = previewConfig.refreshSeconds > 0.0D
            ? previewConfig.refreshSeconds
            : ConfigManager.get().hudText.defaultRefreshSeconds;
        nextLivePreviewNanos = now + Math.max(50_000_000L, (long) (refreshSeconds * 1_000_000_000.0D));
        // preview only changes through this callback, which overwrites it with whatever result it
        // is given.
        feature.evaluatePreview(previewConfig, evaluated -> preview = evaluated);
    }

    /**
     * Draws the backgrounds, panels, title and the hand-drawn parts first. super then draws the
     * real widgets over them, and the tooltip comes last so it sits on top of everything.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        final Layout layout = layout();

        graphics.fill(0, 0, width, height, 0xEE0C0C10);
        graphics.fill(0, 0, width, HEADER_HEIGHT, 0xFA121218);
        graphics.fill(0, height - FOOTER_HEIGHT, width, height, 0xFA121218);

        panel(graphics, layout.left());
        panel(graphics, layout.center());
        panel(graphics, layout.right());

        // The title is trimmed to leave 34 pixels for the close button. The subtitle follows it
        // only when it would start left of that area.
        final String titleText = trimToWidth(title.getString(), Math.max(1, width - 34));
        graphics.text(font, titleText, 10, 12, TEXT_COLOR, false);
        final int subtitleX = 16 + font.width(titleText);
        if (subtitleX < width - 32) {
            graphics.text(
                font,
                trimToWidth(
                    "Safe expressions • live preview • no scripts",
                    Math.max(1, width - subtitleX - 32)
                ),
                subtitleX,
                12,
                MUTED_COLOR,
                false
            );
        }

        renderWidgetList(graphics, layout, mouseX, mouseY);
        renderCenter(graphics, layout);
        if (!drafts.isEmpty()) {
            if (sideTab == SideTab.PROPERTIES) {
                renderPropertyLabels(graphics, layout);
            } else {
                renderVariableList(graphics, layout, mouseX, mouseY);
            }
        }

        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
        renderHoverInformation(graphics, layout, mouseX, mouseY);
    }

    /**
     * Rows start 31 pixels below the panel top, under the search box, and stop 24 pixels above the
     * bottom to leave room for the page line. handleWidgetListClick uses the same numbers. For
     * example, 7 matches at 4 rows per page gives (7 + 3) / 4 = 2 pages.
     */
    private void renderWidgetList(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        final int listTop = layout.left().y() + 31;
        final int listBottom = Math.max(listTop, layout.left().bottom() - 24);
        final int rowsPerPage = Math.max(1, Math.max(0, listBottom - listTop) / ROW_HEIGHT);
        final List<IndexedWidget> filtered = filteredWidgets();
        final int pages = Math.max(1, (filtered.size() + rowsPerPage - 1) / rowsPerPage);
        // Clamping here also turns the Integer.MAX_VALUE set by add and duplicate into the real
        // last page, and repairs a page that a shrinking filter or the unbounded next arrow left
        // out of range.
        widgetPage = Math.clamp(widgetPage, 0, pages - 1);
        final int start = widgetPage * rowsPerPage;
        final int end = Math.min(filtered.size(), start + rowsPerPage);

        // The scissor keeps long names and the page line inside the left panel.
        graphics.enableScissor(layout.left().x(), layout.left().y(), layout.left().right(), layout.left().bottom());
        try {
            for (int row = start; row < end; row++) {
                final IndexedWidget entry = filtered.get(row);
                final int y = listTop + (row - start) * ROW_HEIGHT;
                if (y >= listBottom) {
                    break;
                }

                // Selection is compared by draft index, so the selected widget stays highlighted
                // when filtering moves it to another row.
                final boolean selected = entry.index() == selectedIndex;
                final boolean hovered = inside(mouseX, mouseY, layout.left().x() + 5, y, Math.max(1, layout.left().width() - 10), ROW_HEIGHT - 2);
                if (selected || hovered) {
                    graphics.fill(
                        layout.left().x() + 5,
                        y,
                        Math.max(layout.left().x() + 6, layout.left().right() - 5),
                        y + ROW_HEIGHT - 2,
                        selected ? 0xFF315A87 : 0xFF282833
                    );
                }
                // Names are trimmed to leave 34 pixels for the enabled dot at the right edge.
                // Disabled widgets are drawn muted, with a hollow dot.
                final String name = trimToWidth(entry.widget().name, Math.max(1, layout.left().width() - 34));
                graphics.text(font, name, layout.left().x() + 10, y + 4, entry.widget().enabled ? TEXT_COLOR : MUTED_COLOR, false);
                if (layout.left().width() >= 20) {
                    graphics.text(
                        font,
                        entry.widget().enabled ? "●" : "○",
                        layout.left().right() - 17,
                        y + 4,
                        entry.widget().enabled ? 0xFF6EDC84 : MUTED_COLOR,
                        false
                    );
                }
            }

            // The arrows here are only drawn. pageButtonClicked hit-tests the 20-pixel areas that
            // start 42 and 22 pixels from the right edge.
            final String page = "Page " + (widgetPage + 1) + "/" + pages;
            final int pageY = Math.max(layout.left().y(), layout.left().bottom() - 18);
            graphics.text(font, trimToWidth(page, Math.max(1, layout.left().width() - 48)), layout.left().x() + 8, pageY + 4, MUTED_COLOR, false);
            if (layout.left().width() >= 44) {
                graphics.text(font, "‹", layout.left().right() - 35, pageY + 3, widgetPage > 0 ? TEXT_COLOR : 0xFF55555E, false);
                graphics.text(font, "›", layout.left().right() - 17, pageY + 3, widgetPage + 1 < pages ? TEXT_COLOR : 0xFF55555E, false);
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * With no drafts, this draws placeholder text and returns before anything calls selected(),
     * which throws on an empty list.
     */
    private void renderCenter(GuiGraphicsExtractor graphics, Layout layout) {
        final Rect previewArea = layout.preview();
        final String previewTitle = "LIVE PREVIEW — drag to position • " + previewZoomLabel() + " visual zoom";
        graphics.text(
            font,
            trimToWidth(previewTitle, Math.max(1, previewArea.width() - 12)),
            previewArea.x() + 6,
            previewArea.y() + 6,
            MUTED_COLOR,
            false
        );
        final Rect viewport = previewViewport(layout);
        graphics.fill(viewport.x(), viewport.y(), viewport.right(), viewport.bottom(), 0xFF09090C);
        border(graphics, viewport, BORDER_COLOR);

        if (drafts.isEmpty()) {
            graphics.enableScissor(viewport.x(), viewport.y(), viewport.right(), viewport.bottom());
            try {
                graphics.text(
                    font,
                    trimToWidth("No HUD text widgets.", Math.max(1, viewport.width() - 16)),
                    viewport.x() + 8,
                    viewport.y() + 8,
                    TEXT_COLOR,
                    false
                );
                graphics.text(
                    font,
                    trimToWidth("Click New to create one, or restore the demo from settings.", Math.max(1, viewport.width() - 16)),
                    viewport.x() + 8,
                    viewport.y() + 20,
                    MUTED_COLOR,
                    false
                );
            } finally {
                graphics.disableScissor();
            }
            graphics.text(
                font,
                trimToWidth("TEMPLATE", Math.max(1, layout.editor().width() - 12)),
                layout.editor().x() + 6,
                layout.editor().y() + 7,
                MUTED_COLOR,
                false
            );
            if (layout.editor().height() >= 35) {
                graphics.text(
                    font,
                    trimToWidth("Create a widget to start editing.", Math.max(1, layout.editor().width() - 12)),
                    layout.editor().x() + 6,
                    layout.editor().y() + 24,
                    MUTED_COLOR,
                    false
                );
            }
            return;
        }

        // fitScale maps screen pixels into the viewport, while zoom multiplies only the text size.
        // The widget's top-left is placed at position * fitScale, so zooming grows the text from
        // that corner.
        final float fitScale = previewScale(viewport);
        final float visualScale = fitScale * previewZoom();
        // The pose translation below applies the resolved position, so the copy's anchor and
        // coordinates are reset to top-left 0,0.
        final HudTextWidgetConfig previewWidget = copyPreservingId(selected());
        previewWidget.anchor = HudTextAnchor.TOP_LEFT;
        previewWidget.x = 0;
        previewWidget.y = 0;
        final CustomHudFeature.WidgetPosition position = previewPosition();
        final Matrix3x2fStack pose = graphics.pose();

        graphics.enableScissor(viewport.x(), viewport.y(), viewport.right(), viewport.bottom());
        pose.pushMatrix();
        try {
            pose.translate(
                viewport.x() + position.x() * fitScale,
                viewport.y() + position.y() * fitScale
            );
            pose.scale(visualScale, visualScale);
            // Nothing is drawn while the last result is invisible or has no lines. The viewport
            // background and border stay visible.
            if (preview.visible() && !preview.lines().isEmpty()) {
                CustomHudFeature.renderWidget(graphics, font, previewWidget, preview.lines());
            }
        } finally {
            pose.popMatrix();
            graphics.disableScissor();
        }

        graphics.text(font, trimToWidth("TEMPLATE", Math.max(1, layout.editor().width() - 12)), layout.editor().x() + 6, layout.editor().y() + 7, MUTED_COLOR, false);
        // The status is drawn in the error color when there is a validation message or any
        // diagnostic. It is right-aligned on the TEMPLATE header row and limited to the editor
        // width minus 90 pixels.
        final String status = editorStatus();
        final int statusColor = preview.diagnostics().isEmpty() && validationMessage.isEmpty()
            ? MUTED_COLOR
            : ERROR_COLOR;
        final int statusWidth = Math.max(1, layout.editor().width() - 90);
        final String fittedStatus = trimToWidth(status, statusWidth);
        graphics.text(
            font,
            fittedStatus,
            Math.max(layout.editor().x() + 6, layout.editor().right() - font.width(fittedStatus) - 7),
            layout.editor().y() + 7,
            statusColor,
            false
        );
    }

    /**
     * Draws labels at the same y offsets addPropertyControls used. In compact mode a label is
     * drawn only when its field exists, which matches the fit checks made when the fields were
     * built.
     */
    private void renderPropertyLabels(GuiGraphicsExtractor graphics, Layout layout) {
        final int x = layout.right().x() + 8;
        final int width = Math.max(1, layout.right().width() - 16);
        int y = layout.right().y() + 28;
        final int half = Math.max(1, (width - 5) / 2);

        if (compactProperties(layout)) {
            switch (propertyPage) {
                case 0 -> {
                    if (nameField != null) {
                        label(graphics, "Widget name", x, y);
                    }
                    y += 35;
                    if (visibilityField != null) {
                        label(graphics, "Visibility expression", x, y);
                    }
                }
                case 1 -> {
                    if (xField != null && yField != null) {
                        label(graphics, positionFieldLabel(true), x, y);
                        label(graphics, positionFieldLabel(false), x + half + 5, y);
                    }
                    y += 35;
                    if (scaleField != null && refreshField != null) {
                        label(graphics, "Scale", x, y);
                        label(graphics, "Refresh seconds", x + half + 5, y);
                    }
                }
                case 2 -> {
                    if (colorField != null && backgroundColorField != null) {
                        label(graphics, "Text color", x, y);
                        label(graphics, "Background", x + half + 5, y);
                    }
                }
                default -> {
                    // page is clamped to a valid range before rendering
                }
            }
            return;
        }

        label(graphics, "Widget name", x, y);
        y += 35;
        label(graphics, "Visibility expression", x, y);
        y += 35;
        label(graphics, positionFieldLabel(true), x, y);
        label(graphics, positionFieldLabel(false), x + half + 5, y);
        // 35 pixels for the position row, then 24 for the anchor buttons, mirroring
        // addPropertyControls.
        y += 35;
        y += 24;
        label(graphics, "Scale", x, y);
        label(graphics, "Refresh seconds", x + half + 5, y);
        y += 35;
        label(graphics, "Text color", x, y);
        label(graphics, "Background", x + half + 5, y);
        // The three help lines go at most 72 pixels below the color row and at least 36 above the
        // panel bottom. They are skipped when that leaves less than 12 pixels below the last
        // label.
        final int helpY = Math.min(layout.right().bottom() - 36, y + 72);
        if (helpY >= y + 12) {
            graphics.text(font, trimToWidth("Refresh 0 uses the global interval.", width), x, helpY, MUTED_COLOR, false);
            graphics.text(font, trimToWidth("Colors: #RRGGBB or #AARRGGBB.", width), x, helpY + 11, MUTED_COLOR, false);
            graphics.text(font, trimToWidth("Inline: <gold>, <#55FF55>, <bold>.", width), x, helpY + 22, MUTED_COLOR, false);
        }
    }

    /**
     * Rows are 33 pixels tall and start 54 pixels below the panel top, under the tabs and search
     * box. variableAt uses the same numbers. The catalog is searched with no result limit, and the
     * result is paged here.
     */
    private void renderVariableList(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        final int top = layout.right().y() + 54;
        final int bottom = Math.max(top, layout.right().bottom() - 24);
        final int rowsPerPage = Math.max(1, Math.max(0, bottom - top) / 33);
        final String query = variableSearch == null ? "" : variableSearch.getValue();
        final List<VariableCatalog.Entry> entries = VariableCatalog.search(query, Integer.MAX_VALUE);
        final int pages = Math.max(1, (entries.size() + rowsPerPage - 1) / rowsPerPage);
        variablePage = Math.clamp(variablePage, 0, pages - 1);
        final int start = variablePage * rowsPerPage;
        final int end = Math.min(entries.size(), start + rowsPerPage);

        graphics.enableScissor(layout.right().x(), layout.right().y(), layout.right().right(), layout.right().bottom());
        try {
            for (int index = start; index < end; index++) {
                final VariableCatalog.Entry entry = entries.get(index);
                final int y = top + (index - start) * 33;
                if (y >= bottom) {
                    break;
                }
                final boolean hovered = inside(mouseX, mouseY, layout.right().x() + 5, y, Math.max(1, layout.right().width() - 10), 31);
                if (hovered) {
                    graphics.fill(layout.right().x() + 5, y, Math.max(layout.right().x() + 6, layout.right().right() - 5), y + 31, 0xFF282833);
                }
                graphics.text(font, trimToWidth(entry.insertText(), Math.max(1, layout.right().width() - 20)), layout.right().x() + 9, y + 4, 0xFF82AAFF, false);
                graphics.text(font, trimToWidth(entry.type(), Math.max(1, layout.right().width() - 20)), layout.right().x() + 9, y + 16, MUTED_COLOR, false);
            }

            final String page = "Page " + (variablePage + 1) + "/" + pages + " • click to insert";
            final int pageY = Math.max(layout.right().y(), layout.right().bottom() - 18);
            graphics.text(font, trimToWidth(page, Math.max(1, layout.right().width() - 48)), layout.right().x() + 8, pageY + 4, MUTED_COLOR, false);
            if (layout.right().width() >= 44) {
                graphics.text(font, "‹", layout.right().right() - 35, pageY + 3, variablePage > 0 ? TEXT_COLOR : 0xFF55555E, false);
                graphics.text(font, "›", layout.right().right() - 17, pageY + 3, variablePage + 1 < pages ? TEXT_COLOR : 0xFF55555E, false);
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * Checks three sources in order: an expression under the cursor in the template editor, then a
     * catalog row on the Variables tab, then property help. Values for the first two come from
     * cachedHoverValue, so hovering is what starts their evaluation.
     */
    private void renderHoverInformation(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        if (drafts.isEmpty() || templateEditor == null) {
            return;
        }

        HoverInfo info = null;
        final SyntaxTextArea.HoveredExpression hovered = templateEditor.hoveredExpression(mouseX, mouseY);
        if (hovered != null) {
            // A syntax error is shown in place of a value, and no evaluation is requested.
            final String value = hovered.syntaxError() == null
                ? cachedHoverValue(hovered.expression())
                : "Syntax error: " + hovered.syntaxError();
            // Catalog metadata is matched by exact insert text after stripping whitespace. Any
            // other expression gets a generic type and description.
            final VariableCatalog.Entry metadata = findCatalogEntry(hovered.expression());
            info = new HoverInfo(
                "${" + hovered.expression() + "}",
                metadata == null ? "Expression" : metadata.type(),
                metadata == null ? "Current evaluated value" : metadata.description(),
                value
            );
        } else if (sideTab == SideTab.VARIABLES) {
            final VariableCatalog.Entry entry = variableAt(layout, mouseX, mouseY);
            if (entry != null) {
                info = new HoverInfo(entry.insertText(), entry.type(), entry.description(), cachedHoverValue(entry.insertText()));
            }
        } else {
            info = propertyHelpAt(layout, mouseX, mouseY);
        }

        if (info != null) {
            renderTooltip(graphics, info, mouseX + 10, mouseY + 10);
        }
    }

    /**
     * Hit areas are 31 pixels tall, covering the label and box, at the same row offsets as the
     * controls. In compact mode only the current page's rows are checked, and there the anchor row
     * sits 70 pixels down, after two 35-pixel rows.
     */
    private HoverInfo propertyHelpAt(Layout layout, int mouseX, int mouseY) {
        final int x = layout.right().x() + 8;
        final int width = Math.max(1, layout.right().width() - 16);
        int y = layout.right().y() + 28;
        final int half = Math.max(1, (width - 5) / 2);
        final int secondWidth = Math.max(1, width - half - 5);

        if (compactProperties(layout)) {
            return switch (propertyPage) {
                case 0 -> inside(mouseX, mouseY, x, y, width, 31)
                    ? help("Widget name", "text", "A clear name used only inside this editor.")
                    : inside(mouseX, mouseY, x, y + 35, width, 31)
                    ? help("Visibility expression", "boolean", "The widget renders only when this expression evaluates to true.")
                    : null;
                case 1 -> inside(mouseX, mouseY, x, y, half, 31) ? positionHelp(true)
                    : inside(mouseX, mouseY, x + half + 5, y, secondWidth, 31) ? positionHelp(false)
                    : inside(mouseX, mouseY, x, y + 35, half, 31) ? help("Scale", "0.25–4.0", "Visual scale of this text widget.")
                    : inside(mouseX, mouseY, x + half + 5, y + 35, secondWidth, 31) ? help("Refresh seconds", "0–60", "How often this widget is re-evaluated. Zero uses the global interval.")
                    : inside(mouseX, mouseY, x, y + 70, width, 20) ? help("Anchor", "position reference", "Top-left uses absolute screen coordinates. Screen center uses offsets from the centered widget position.")
                    : null;
                case 2 -> inside(mouseX, mouseY, x, y, half, 31) ? help("Text color", "ARGB", "Base color for text not overridden by an inline formatting tag.")
                    : inside(mouseX, mouseY, x + half + 5, y, secondWidth, 31) ? help("Background color", "ARGB", "Background color and alpha used when the background toggle is enabled.")
                    : null;
                default -> null;
            };
        }
        if (inside(mouseX, mouseY, x, y, width, 31)) {
            return help("Widget name", "text", "A clear name used only inside this editor.");
        }
        y += 35;
        if (inside(mouseX, mouseY, x, y, width, 31)) {
            return help("Visibility expression", "boolean", "The widget renders only when this expression evaluates to true.");
        }
        y += 35;
        if (inside(mouseX, mouseY, x, y, half, 31)) {
            return positionHelp(true);
        }
        if (inside(mouseX, mouseY, x + half + 5, y, secondWidth, 31)) {
            return positionHelp(false);
        }
        y += 35;
        if (inside(mouseX, mouseY, x, y, width, 20)) {
            return help(
                "Anchor",
                "position reference",
                "Top-left uses absolute screen coordinates. Screen center uses offsets from the centered widget position."
            );
        }
        y += 24;
        if (inside(mouseX, mouseY, x, y, half, 31)) {
            return help("Scale", "0.25–4.0", "Visual scale of this text widget.");
        }
        if (inside(mouseX, mouseY, x + half + 5, y, secondWidth, 31)) {
            return help("Refresh seconds", "0–60", "How often this widget is re-evaluated. Zero uses the global interval.");
        }
        y += 35;
        if (inside(mouseX, mouseY, x, y, half, 31)) {
            return help("Text color", "ARGB", "Base color for text not overridden by an inline formatting tag.");
        }
        if (inside(mouseX, mouseY, x + half + 5, y, secondWidth, 31)) {
            return help("Background color", "ARGB", "Background color and alpha used when the background toggle is enabled.");
        }
        return null;
    }

    /**
     * Help tooltips carry an empty value, so renderTooltip shows no Current line for them.
     */
    private static HoverInfo help(String title, String type, String description) {
        return new HoverInfo(title, type, description, "");
    }

    /**
     * Starts a new evaluation when the expression changes or 250 ms have passed, and shows
     * "Evaluating…" until the callback arrives. A callback whose expression is no longer the
     * hovered one is dropped, so a slow result cannot overwrite a newer expression's value.
     */
    private String cachedHoverValue(String expression) {
        final long now = System.nanoTime();
        if (!Objects.equals(hoverExpression, expression) || now >= hoverValueExpiresNanos) {
            hoverExpression = expression;
            hoverValue = "Evaluating…";
            hoverValueExpiresNanos = now + 250_000_000L;
            feature.evaluateExpressionAsync(expression, value -> {
                if (Objects.equals(hoverExpression, expression)) {
                    hoverValue = value;
                }
            });
        }
        return hoverValue;
    }

    /**
     * Wraps the description and value to at most 270 pixels. It then drops lines from the end,
     * value lines first, until the body fits the screen at 10 pixels per line under a 29-pixel
     * header. For example, a height of 240 allows (240 - 37) / 10 = 20 body lines.
     */
    private void renderTooltip(GuiGraphicsExtractor graphics, HoverInfo info, int desiredX, int desiredY) {
        final int availableWidth = Math.max(1, width - 16);
        final int maxTextWidth = Math.max(1, Math.min(270, availableWidth - 12));
        final List<String> descriptionLines = new ArrayList<>(wrap(info.description(), maxTextWidth));
        final List<String> valueLines = info.value().isBlank()
            ? new ArrayList<>()
            : new ArrayList<>(wrap("Current: " + info.value(), maxTextWidth));
        final int maximumBodyLines = Math.max(0, (height - 37) / 10);
        while (descriptionLines.size() + valueLines.size() > maximumBodyLines) {
            if (!valueLines.isEmpty()) {
                valueLines.removeLast();
            } else if (!descriptionLines.isEmpty()) {
                descriptionLines.removeLast();
            } else {
                break;
            }
        }

        int contentWidth = Math.max(font.width(info.title()), font.width("Type: " + info.type()));
        for (String line : descriptionLines) {
            contentWidth = Math.max(contentWidth, font.width(line));
        }
        for (String line : valueLines) {
            contentWidth = Math.max(contentWidth, font.width(line));
        }
        // Width is the widest line plus 12 pixels of padding, capped by the wrap limit and by the
        // screen width minus 8.
        final int tooltipWidth = Math.min(width - 8, Math.min(maxTextWidth, contentWidth) + 12);
        final int tooltipHeight = Math.min(height - 8, 29 + (descriptionLines.size() + valueLines.size()) * 10);
        if (tooltipWidth <= 0 || tooltipHeight <= 0) {
            return;
        }
        // The tooltip is pushed back inside the screen so it keeps a 4-pixel margin, and it flips
        // toward the cursor near the right or bottom edge.
        final int x = Math.clamp(desiredX, 4, Math.max(4, width - tooltipWidth - 4));
        final int y = Math.clamp(desiredY, 4, Math.max(4, height - tooltipHeight - 4));
        graphics.fill(x, y, x + tooltipWidth, y + tooltipHeight, 0xFA101015);
        border(graphics, new Rect(x, y, tooltipWidth, tooltipHeight), ACCENT_COLOR);
        graphics.enableScissor(x, y, x + tooltipWidth, y + tooltipHeight);
        try {
            graphics.text(font, trimToWidth(info.title(), Math.max(1, tooltipWidth - 12)), x + 6, y + 6, TEXT_COLOR, false);
            graphics.text(font, trimToWidth("Type: " + info.type(), Math.max(1, tooltipWidth - 12)), x + 6, y + 17, 0xFF82AAFF, false);
            int lineY = y + 29;
            for (String line : descriptionLines) {
                graphics.text(font, trimToWidth(line, Math.max(1, tooltipWidth - 12)), x + 6, lineY, MUTED_COLOR, false);
                lineY += 10;
            }
            for (String line : valueLines) {
                graphics.text(font, trimToWidth(line, Math.max(1, tooltipWidth - 12)), x + 6, lineY, 0xFFC3E88D, false);
                lineY += 10;
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * Left clicks are tried in this order: a widget list row, the page arrows, a catalog row to
     * insert, then the start of a preview drag. Anything else, and every other mouse button, goes
     * to the normal widget handling.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        if (event.button() == 0) {
            final Layout layout = layout();
            if (handleWidgetListClick(layout, event.x(), event.y())) {
                return true;
            }
            if (handlePageClick(layout, event.x(), event.y())) {
                return true;
            }
            if (!drafts.isEmpty() && sideTab == SideTab.VARIABLES && templateEditor != null) {
                final VariableCatalog.Entry entry = variableAt(layout, event.x(), event.y());
                if (entry != null) {
                    // The catalog text is wrapped in ${…} and the view switches back to
                    // Properties. The rebuild creates a new editor, so focus is set on that new
                    // instance rather than the one that received the text.
                    templateEditor.insertText("${" + entry.insertText() + "}");
                    sideTab = SideTab.PROPERTIES;
                    rebuildControls();
                    templateEditor.setFocused(true);
                    return true;
                }
            }
            // Returns before previewWidgetBounds, which needs a selected draft.
            if (drafts.isEmpty()) {
                return super.mouseClicked(event, doubled);
            }
            final Rect viewport = previewViewport(layout);
            final Rect widgetBounds = previewWidgetBounds(viewport);
            // The offset is stored in screen coordinates: the cursor mapped back through fitScale,
            // minus the widget's resolved position. For example, viewport x 100, fitScale 0.25, a
            // click at x 130 and a widget at x 80 give (130 - 100) / 0.25 - 80 = 40.
            if (inside(event.x(), event.y(), widgetBounds.x(), widgetBounds.y(), widgetBounds.width(), widgetBounds.height())) {
                final float scale = previewScale(viewport);
                draggingPreview = true;
                final CustomHudFeature.WidgetPosition position = previewPosition();
                previewDragOffsetX = ((event.x() - viewport.x()) / scale) - position.x();
                previewDragOffsetY = ((event.y() - viewport.y()) / scale) - position.y();
                return true;
            }
        }
        return super.mouseClicked(event, doubled);
    }

    /**
     * Maps the cursor back to screen coordinates and subtracts the stored offset.
     * setWidgetScreenPosition then writes the anchored x/y into the draft, and the fields are
     * synced without firing their responders. No preview request is needed, because renderCenter
     * resolves the position from the draft on every frame.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (!drafts.isEmpty() && draggingPreview && event.button() == 0) {
            final Rect viewport = previewViewport(layout());
            final float scale = previewScale(viewport);
            final int x = (int) Math.round((event.x() - viewport.x()) / scale - previewDragOffsetX);
            final int y = (int) Math.round((event.y() - viewport.y()) / scale - previewDragOffsetY);
            CustomHudFeature.setWidgetScreenPosition(font, selected(), previewLines(), width, height, x, y);
            syncPositionFields();
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Ends any drag on release of any button, even if the press started elsewhere.
        draggingPreview = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape discards edits and returns to the parent without going through the default close
        // handling.
        if (event.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            closeWithoutSaving();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        closeWithoutSaving();
    }

    /**
     * Uses the same geometry as renderWidgetList. The row is (y - top) / 22, the index into the
     * filtered list is page * rowsPerPage + row, and that index maps back to a draft index.
     * Selecting clears the validation message, because it belonged to the previous widget's
     * fields.
     */
    private boolean handleWidgetListClick(Layout layout, double mouseX, double mouseY) {
        final int listTop = layout.left().y() + 31;
        final int listBottom = Math.max(listTop, layout.left().bottom() - 24);
        final int rowsPerPage = Math.max(1, Math.max(0, listBottom - listTop) / ROW_HEIGHT);
        if (!inside(mouseX, mouseY, layout.left().x() + 5, listTop, Math.max(1, layout.left().width() - 10), Math.max(1, listBottom - listTop))) {
            return false;
        }
        final List<IndexedWidget> filtered = filteredWidgets();
        final int row = (int) ((mouseY - listTop) / ROW_HEIGHT);
        final int index = widgetPage * rowsPerPage + row;
        if (index >= 0 && index < filtered.size()) {
            selectedIndex = filtered.get(index).index();
            validationMessage = "";
            rebuildControls();
            requestPreview();
            return true;
        }
        return false;
    }

    /**
     * The left panel's arrows are always live. The right panel's arrows are checked on the same
     * row, and only on the Variables tab.
     */
    private boolean handlePageClick(Layout layout, double mouseX, double mouseY) {
        final int y = Math.max(layout.left().y(), layout.left().bottom() - 18);
        if (pageButtonClicked(layout.left(), mouseX, mouseY, y, true)) {
            return true;
        }
        return sideTab == SideTab.VARIABLES && pageButtonClicked(layout.right(), mouseX, mouseY, y, false);
    }

    /**
     * The previous arrow stops at 0. The next arrow increments without a cap, and the next render
     * clamps the page to the last one.
     */
    private boolean pageButtonClicked(Rect panel, double mouseX, double mouseY, int y, boolean widgets) {
        if (inside(mouseX, mouseY, panel.right() - 42, y, 20, INPUT_HEIGHT)) {
            if (widgets) {
                widgetPage = Math.max(0, widgetPage - 1);
            } else {
                variablePage = Math.max(0, variablePage - 1);
            }
            return true;
        }
        if (inside(mouseX, mouseY, panel.right() - 22, y, 20, INPUT_HEIGHT)) {
            if (widgets) {
                widgetPage++;
            } else {
                variablePage++;
            }
            return true;
        }
        return false;
    }

    /**
     * Mirrors renderVariableList's geometry and paging, and returns null outside the list area or
     * past the last entry.
     */
    private VariableCatalog.Entry variableAt(Layout layout, double mouseX, double mouseY) {
        final int top = layout.right().y() + 54;
        final int bottom = Math.max(top, layout.right().bottom() - 24);
        final int rowsPerPage = Math.max(1, Math.max(0, bottom - top) / 33);
        if (!inside(mouseX, mouseY, layout.right().x() + 5, top, Math.max(1, layout.right().width() - 10), Math.max(1, bottom - top))) {
            return null;
        }
        final List<VariableCatalog.Entry> entries = VariableCatalog.search(variableSearch == null ? "" : variableSearch.getValue(), Integer.MAX_VALUE);
        final int row = (int) ((mouseY - top) / 33);
        final int index = variablePage * rowsPerPage + row;
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    /**
     * Appends a new widget with a fresh UUID, selects it and asks for the last page, which
     * renderWidgetList's clamp resolves.
     */
    private void addWidget() {
        drafts.add(newWidget());
        selectedIndex = drafts.size() - 1;
        widgetPage = Integer.MAX_VALUE;
        rebuildControls();
        requestPreview();
    }

    /**
     * Follows the same flow as addWidget, but appends selected().copy() instead of a new widget.
     */
    private void duplicateWidget() {
        if (drafts.isEmpty()) {
            return;
        }
        drafts.add(selected().copy());
        selectedIndex = drafts.size() - 1;
        widgetPage = Integer.MAX_VALUE;
        rebuildControls();
        requestPreview();
    }

    /**
     * Removes the selected draft. If the last item was removed, the clamp moves the selection onto
     * the new last item, so deleting index 2 of 3 selects index 1. With no drafts left, the
     * selection returns to 0 and the preview is emptied.
     */
    private void deleteWidget() {
        if (drafts.isEmpty()) {
            return;
        }
        drafts.remove(selectedIndex);
        if (!drafts.isEmpty()) {
            selectedIndex = Math.clamp(selectedIndex, 0, drafts.size() - 1);
        } else {
            selectedIndex = 0;
            preview = CustomHudFeature.EvaluatedWidget.empty();
        }
        rebuildControls();
        requestPreview();
    }

    /**
     * Each draft is sanitized, then the config list is replaced with a new list holding the
     * drafts, saved, and the feature asked to refresh at once. Invalid field text never reached
     * the drafts, because the update methods only assign values that parse and pass their range
     * checks.
     */
    private void saveAndClose() {
        for (HudTextWidgetConfig draft : drafts) {
            draft.sanitize();
        }
        ConfigManager.get().hudText.widgets = new ArrayList<>(drafts);
        ConfigManager.save();
        feature.requestImmediateRefresh();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private void closeWithoutSaving() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Only TOP_LEFT rejects negative values. For example, "-5" is rejected under TOP_LEFT and
     * accepted under SCREEN_CENTER. On failure the draft keeps its previous value and the message
     * appears in the editor status.
     */
    private void updateInteger(String value, boolean horizontal) {
        try {
            final int parsed = Integer.parseInt(value.strip());
            if (selected().anchor == HudTextAnchor.TOP_LEFT && parsed < 0) {
                // Thrown so the range failure shares the catch path with a parse failure.
                throw new NumberFormatException("negative");
            }
            if (horizontal) {
                selected().x = parsed;
            } else {
                selected().y = parsed;
            }
            validationMessage = "";
        } catch (NumberFormatException ignored) {
            validationMessage = selected().anchor == HudTextAnchor.TOP_LEFT
                ? (horizontal ? "X" : "Y") + " must be a non-negative integer."
                : (horizontal ? "X" : "Y") + " offset must be an integer.";
        }
    }

    /**
     * Accepts finite values from 0.25 to 4.0 inclusive. NaN and infinities fail the isFinite
     * check. No preview is requested, because renderCenter copies the draft's scale on every
     * frame.
     */
    private void updateScale(String value) {
        try {
            final float parsed = Float.parseFloat(value.strip());
            if (!Float.isFinite(parsed) || parsed < 0.25F || parsed > 4.0F) {
                throw new NumberFormatException("range");
            }
            selected().scale = parsed;
            validationMessage = "";
        } catch (NumberFormatException ignored) {
            validationMessage = "Scale must be between 0.25 and 4.0.";
        }
    }

    /**
     * Accepts 0, which means the global interval, or a value from 0.05 to 60. For example, 0.01
     * and 61 are rejected, while 0 and 0.05 are accepted.
     */
    private void updateRefresh(String value) {
        try {
            final double parsed = Double.parseDouble(value.strip());
            if (!Double.isFinite(parsed) || parsed < 0.0D || parsed > 60.0D || (parsed > 0.0D && parsed < 0.05D)) {
                throw new NumberFormatException("range");
            }
            selected().refreshSeconds = parsed;
            validationMessage = "";
        } catch (NumberFormatException ignored) {
            validationMessage = "Refresh must be 0 or between 0.05 and 60 seconds.";
        }
    }

    /**
     * NumberFormatException from the hex parse is a subclass of IllegalArgumentException, so both
     * failure kinds are caught here. Only a text-color change requests a preview. The background
     * color is read from renderCenter's per-frame copy.
     */
    private void updateColor(String value, boolean background) {
        try {
            final int parsed = parseColor(value);
            if (background) {
                selected().backgroundColor = parsed;
            } else {
                selected().color = parsed;
                requestPreviewDebounced();
            }
            validationMessage = "";
        } catch (IllegalArgumentException ignored) {
            validationMessage = "Colors use #RRGGBB or #AARRGGBB.";
        }
    }

    /**
     * Does nothing when the position fields are hidden. The flag is reset in finally, so a failure
     * cannot leave every responder muted.
     */
    private void syncPositionFields() {
        if (xField == null || yField == null) {
            return;
        }
        updatingFields = true;
        try {
            xField.setValue(Integer.toString(selected().x));
            yField.setValue(Integer.toString(selected().y));
        } finally {
            updatingFields = false;
        }
    }

    /**
     * Zeroing both times makes the next tick evaluate at once, whether or not the preview is still
     * marked dirty.
     */
    private void requestPreview() {
        previewDirty = true;
        previewDueNanos = 0L;
        nextLivePreviewNanos = 0L;
    }

    /**
     * Each call moves the due time 120 ms ahead, so a burst of typing triggers one evaluation 120
     * ms after the last change.
     */
    private void requestPreviewDebounced() {
        previewDirty = true;
        previewDueNanos = System.nanoTime() + 120_000_000L;
    }

    /**
     * Throws on an empty list, so every caller first checks drafts.isEmpty(). The index is clamped
     * in case it was left out of range.
     */
    private HudTextWidgetConfig selected() {
        if (drafts.isEmpty()) {
            throw new IllegalStateException("No HUD text widget is selected");
        }
        return drafts.get(Math.clamp(selectedIndex, 0, drafts.size() - 1));
    }

    /**
     * Matches the query as a case-insensitive substring of the name or the template, lowercasing
     * with Locale.ROOT. A blank query keeps every draft, and each entry remembers its draft index.
     */
    private List<IndexedWidget> filteredWidgets() {
        final String query = widgetSearch == null ? "" : widgetSearch.getValue().strip().toLowerCase(Locale.ROOT);
        final ArrayList<IndexedWidget> result = new ArrayList<>();
        for (int index = 0; index < drafts.size(); index++) {
            final HudTextWidgetConfig widget = drafts.get(index);
            if (query.isEmpty()
                || widget.name.toLowerCase(Locale.ROOT).contains(query)
                || widget.template.toLowerCase(Locale.ROOT).contains(query)) {
                result.add(new IndexedWidget(index, widget));
            }
        }
        return result;
    }

    /**
     * Scans the whole catalog and returns the first entry whose insert text equals the stripped
     * expression, or null.
     */
    private VariableCatalog.Entry findCatalogEntry(String expression) {
        final String normalized = expression.strip();
        return VariableCatalog.all().stream().filter(entry -> entry.insertText().equals(normalized)).findFirst().orElse(null);
    }

    /**
     * Priority: a validation message first, then the first diagnostic, then the description of the
     * selected autocomplete suggestion, and finally a usage hint.
     */
    private String editorStatus() {
        if (!validationMessage.isEmpty()) {
            return validationMessage;
        }
        if (!preview.diagnostics().isEmpty()) {
            return preview.diagnostics().getFirst();
        }
        final VariableCatalog.Entry suggestion = templateEditor == null ? null : templateEditor.selectedSuggestion();
        return suggestion == null ? "Autocomplete: Ctrl+Space or type after ${" : suggestion.description();
    }

    /**
     * Insets 6 pixels at the sides and 20 pixels at the top for the title row, with smaller insets
     * on tiny previews, then clamps the result to the screen.
     */
    private Rect previewViewport(Layout layout) {
        return new Rect(
            layout.preview().x() + Math.min(6, Math.max(0, layout.preview().width() / 4)),
            layout.preview().y() + Math.min(20, Math.max(0, layout.preview().height() / 3)),
            Math.max(1, layout.preview().width() - 12),
            Math.max(1, layout.preview().height() - 26)
        ).clampInside(new Rect(0, 0, Math.max(1, width), Math.max(1, height)));
    }

    /**
     * A uniform scale that fits the whole screen into the viewport using the tighter axis, floored
     * at 0.01. For example, a 300x120 viewport on a 960x540 screen gives min(0.3125, 0.222) =
     * 0.222.
     */
    private float previewScale(Rect viewport) {
        return Math.max(0.01F, Math.min(
            (float) viewport.width() / Math.max(1, width),
            (float) viewport.height() / Math.max(1, height)
        ));
    }

    private float previewZoom() {
        return PREVIEW_ZOOM_LEVELS[Math.clamp(previewZoomIndex, 0, PREVIEW_ZOOM_LEVELS.length - 1)];
    }

    /**
     * Whole multipliers print without decimals, so 4.0 gives "4×" and 1.5 gives "1.5×".
     */
    private String previewZoomLabel() {
        final float zoom = previewZoom();
        return zoom == Math.rint(zoom) ? ((int) zoom) + "×" : formatDecimal(zoom) + "×";
    }

    /**
     * Minus and plus stop at the first and last levels.
     */
    private void adjustPreviewZoom(int direction) {
        previewZoomIndex = Math.clamp(previewZoomIndex + direction, 0, PREVIEW_ZOOM_LEVELS.length - 1);
    }

    /**
     * The label button wraps from the last level back to 1×.
     */
    private void cyclePreviewZoom() {
        previewZoomIndex = (previewZoomIndex + 1) % PREVIEW_ZOOM_LEVELS.length;
    }

    /**
     * Falls back to the widget name as a single line when no evaluated lines exist, so position
     * math always has text to measure.
     */
    private List<Component> previewLines() {
        if (!preview.lines().isEmpty()) {
            return preview.lines();
        }
        return List.of(Component.literal(selected().name));
    }

    private CustomHudFeature.WidgetPosition previewPosition() {
        return CustomHudFeature.resolveWidgetPosition(font, selected(), previewLines(), width, height);
    }

    /**
     * The hit box for starting a drag. It measures the evaluated lines at 10 pixels per line, adds
     * 3-pixel padding when the background is on, scales by the widget scale and the visual scale,
     * and clips the result to the viewport. For example, one 60-pixel-wide line of 2 lines at
     * scale 1 and visual scale 0.888 gives round(53.3) = 53 by round(16.9) = 17.
     */
    private Rect previewWidgetBounds(Rect viewport) {
        final float fitScale = previewScale(viewport);
        final float scale = fitScale * previewZoom();
        final int contentWidth = preview.lines().stream().mapToInt(font::width).max().orElse(1);
        final int contentHeight = Math.max(1, preview.lines().size()) * 10 - 1;
        final int padding = selected().background ? 3 : 0;
        final int scaledPadding = selected().background ? Math.max(1, (int) Math.ceil(3.0F * selected().scale)) : 0;
        final CustomHudFeature.WidgetPosition position = previewPosition();
        final int x = viewport.x() + Math.round((position.x() - scaledPadding) * fitScale);
        final int y = viewport.y() + Math.round((position.y() - scaledPadding) * fitScale);
        final int renderedWidth = Math.max(4, Math.round((contentWidth + padding * 2.0F) * selected().scale * scale));
        final int renderedHeight = Math.max(4, Math.round((contentHeight + padding * 2.0F) * selected().scale * scale));
        return new Rect(x, y, renderedWidth, renderedHeight).intersection(viewport);
    }

    /**
     * Hands over this screen to return to, the parent, the shared drafts list, the current
     * selection, and a callback that updates selectedIndex.
     */
    private void openPlacementMode() {
        if (drafts.isEmpty()) {
            return;
        }
        Minecraft.getInstance().gui.setScreen(new HudTextPlacementScreen(
            this,
            parent,
            feature,
            drafts,
            selectedIndex,
            index -> selectedIndex = index
        ));
    }

    /**
     * Clamped to the three pages, and the controls are rebuilt for the new page.
     */
    private void changePropertyPage(int direction) {
        propertyPage = Math.clamp(propertyPage + direction, 0, 2);
        rebuildControls();
    }

    /**
     * The compact layout is used when the right panel is under 190 pixels wide or under 285 tall.
     */
    private boolean compactProperties(Layout layout) {
        return layout.right().width() < 190 || layout.right().height() < 285;
    }

    @SuppressWarnings("unused")
    private void clampSelectedPosition() {
        if (drafts.isEmpty()) {
            return;
        }
        final CustomHudFeature.WidgetPosition position = previewPosition();
        CustomHudFeature.setWidgetScreenPosition(font, selected(), previewLines(), width, height, position.x(), position.y());
    }

    /**
     * Uses fixed side widths when at least 535 pixels are available and the center keeps 150: the
     * left panel is width/5 within 145–190 and the right is width/4 within 185–240. Otherwise the
     * split is 23% and 29% with the center taking the rest. For example, width 960 gives a gap of
     * 6, 936 available, and panels of 190, 506 and 240.
     */
    private Layout layout() {
        final int gap = width < 640 ? 3 : PANEL_GAP;
        final int availableWidth = Math.max(3, width - gap * 4);
        final int desiredLeft = Math.clamp(width / 5, 145, 190);
        final int desiredRight = Math.clamp(width / 4, 185, 240);
        final int desiredCenter = availableWidth - desiredLeft - desiredRight;
        final int leftWidth;
        final int centerWidth;
        final int rightWidth;
        if (availableWidth >= 535 && desiredCenter >= 150) {
            leftWidth = desiredLeft;
            rightWidth = desiredRight;
            centerWidth = availableWidth - leftWidth - rightWidth;
        } else {
            leftWidth = Math.max(1, Math.round(availableWidth * 0.23F));
            rightWidth = Math.max(1, Math.round(availableWidth * 0.29F));
            // In normal cases adjustedCenter already equals the remainder. The
            // used-versus-available corrections only change it when the floors of 1 apply on tiny
            // widths.
            int adjustedCenter = Math.max(1, availableWidth - leftWidth - rightWidth);
            final int used = leftWidth + adjustedCenter + rightWidth;
            if (used > availableWidth) {
                final int shared = used - availableWidth;
                adjustedCenter = Math.max(1, adjustedCenter - shared);
            } else if (used < availableWidth) {
                adjustedCenter += availableWidth - used;
            }
            centerWidth = adjustedCenter;
        }

        // All three panels share the band between the header and footer, each inset by the gap.
        final int contentY = Math.min(height, HEADER_HEIGHT + gap);
        final int contentBottom = Math.max(contentY, height - FOOTER_HEIGHT - gap);
        final int contentHeight = Math.max(1, contentBottom - contentY);

        final Rect left = new Rect(gap, contentY, leftWidth, contentHeight).clampInside(screenRect());
        final Rect center = new Rect(left.right() + gap, contentY, centerWidth, contentHeight).clampInside(screenRect());
        // The right panel takes whatever remains up to one gap from the screen's right edge.
        final int rightX = center.right() + gap;
        final int remainingRight = Math.max(1, width - gap - rightX);
        final Rect right = new Rect(rightX, contentY, remainingRight, contentHeight).clampInside(screenRect());

        // The preview gets a third of the content height, capped at 150. The template editor fills
        // the rest of the center panel below it, after one gap.
        final int previewHeight = Math.clamp(contentHeight / 3, 1, Math.max(1, Math.min(150, contentHeight)));
        final int editorY = Math.min(center.bottom(), center.y() + previewHeight + gap);
        final int editorHeight = Math.max(1, center.bottom() - editorY);
        final Rect preview = new Rect(center.x(), center.y(), center.width(), previewHeight).clampInside(center);
        final Rect editor = new Rect(center.x(), editorY, center.width(), editorHeight).clampInside(center);
        return new Layout(left, center, right, preview, editor);
    }

    private Rect screenRect() {
        return new Rect(0, 0, Math.max(1, width), Math.max(1, height));
    }

    private void panel(GuiGraphicsExtractor graphics, Rect rect) {
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), PANEL_COLOR);
        border(graphics, rect, BORDER_COLOR);
    }

    /**
     * Four 1-pixel fills drawn inside the rect's edges, so the border never extends past right()
     * or bottom().
     */
    private static void border(GuiGraphicsExtractor graphics, Rect rect, int color) {
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.y() + 1, color);
        graphics.fill(rect.x(), rect.bottom() - 1, rect.right(), rect.bottom(), color);
        graphics.fill(rect.x(), rect.y(), rect.x() + 1, rect.bottom(), color);
        graphics.fill(rect.right() - 1, rect.y(), rect.right(), rect.bottom(), color);
    }

    private void label(GuiGraphicsExtractor graphics, String text, int x, int y) {
        graphics.text(font, text, x, y, MUTED_COLOR, false);
    }

    /**
     * Returns the text whole if it fits. Otherwise it removes one character at a time from the end
     * until the text plus an ellipsis fits. It returns an empty string for null, empty text or a
     * width too narrow for the ellipsis alone.
     */
    private String trimToWidth(String value, int maxWidth) {
        if (value == null || value.isEmpty() || maxWidth <= 0) {
            return "";
        }
        if (font.width(value) <= maxWidth) {
            return value;
        }
        if (font.width("…") > maxWidth) {
            return "";
        }
        String result = value;
        while (!result.isEmpty() && font.width(result + "…") > maxWidth) {
            result = result.substring(0, result.length() - 1);
        }
        return result + "…";
    }

    /**
     * Greedy word wrap on runs of whitespace. A single word wider than maxWidth stays alone on its
     * line, and renderTooltip trims it when drawing.
     */
    private List<String> wrap(String text, int maxWidth) {
        if (text == null || text.isBlank() || maxWidth <= 0) {
            return List.of();
        }
        final ArrayList<String> lines = new ArrayList<>();
        final StringBuilder line = new StringBuilder();
        for (String word : text.split("\\s+")) {
            final String candidate = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && font.width(candidate) > maxWidth) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (!line.isEmpty()) {
                line.append(' ');
            }
            line.append(word);
        }
        if (!line.isEmpty()) {
            lines.add(line.toString());
        }
        return lines;
    }

    private static String toggleLabel(String name, boolean enabled) {
        return name + ": " + (enabled ? "On" : "Off");
    }

    /**
     * Formats with three decimals, then strips trailing zeros and a trailing point. For example,
     * 1.5 gives "1.5", 2.0 gives "2" and 0.125 gives "0.125".
     */
    private static String formatDecimal(double value) {
        return String.format(Locale.ROOT, "%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Always writes eight upper-case hex digits, alpha first.
     */
    private static String formatColor(int color) {
        return String.format(Locale.ROOT, "#%08X", color);
    }

    /**
     * Accepts an optional leading #, then six digits with alpha FF prepended, or eight digits.
     * Parsing goes through long, so values above 0x7FFFFFFF become negative ints. For example,
     * "#55FF55" becomes 0xFF55FF55. Null parses as empty and is rejected.
     */
    private static int parseColor(String value) {
        String clean = value == null ? "" : value.strip();
        if (clean.startsWith("#")) {
            clean = clean.substring(1);
        }
        if (clean.length() == 6) {
            clean = "FF" + clean;
        }
        if (clean.length() != 8 || !clean.matches("[0-9a-fA-F]{8}")) {
            throw new IllegalArgumentException("Invalid color");
        }
        return (int) Long.parseLong(clean, 16);
    }

    /**
     * The test is half-open: x and y are included, and x + width and y + height are excluded.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Fields not set here keep HudTextWidgetConfig's defaults.
     */
    private static HudTextWidgetConfig newWidget() {
        final HudTextWidgetConfig widget = new HudTextWidgetConfig();
        widget.id = UUID.randomUUID().toString();
        widget.name = "Custom text";
        widget.template = "<gold>Hello</gold>, ${player.name}!";
        return widget;
    }

    /**
     * Copies every field listed here, including id. Fields not listed keep the constructor
     * defaults.
     */
    private static HudTextWidgetConfig copyPreservingId(HudTextWidgetConfig source) {
        final HudTextWidgetConfig copy = new HudTextWidgetConfig();
        copy.id = source.id;
        copy.name = source.name;
        copy.enabled = source.enabled;
        copy.template = source.template;
        copy.visibilityExpression = source.visibilityExpression;
        copy.anchor = source.anchor;
        copy.x = source.x;
        copy.y = source.y;
        copy.scale = source.scale;
        copy.color = source.color;
        copy.shadow = source.shadow;
        copy.background = source.background;
        copy.backgroundColor = source.backgroundColor;
        copy.refreshSeconds = source.refreshSeconds;
        return copy;
    }

    private enum SideTab {
        PROPERTIES,
        VARIABLES
    }

    /**
     * Width and height are floored at 1 in the constructor, so no Rect is ever empty. right() and
     * bottom() are exclusive.
     */
    private record Rect(int x, int y, int width, int height) {
        private Rect {
            width = Math.max(1, width);
            height = Math.max(1, height);
        }

        private int right() {
            return x + width;
        }

        private int bottom() {
            return y + height;
        }

        /**
         * Moves the origin into the container and trims the far edges to it, keeping at least 1
         * pixel. For example, Rect(-5, 10, 20, 20) inside (0, 0, 100, 100) becomes (0, 10, 15,
         * 20).
         */
        private Rect clampInside(Rect container) {
            final int clampedX = Math.clamp(x, container.x(), Math.max(container.x(), container.right() - 1));
            final int clampedY = Math.clamp(y, container.y(), Math.max(container.y(), container.bottom() - 1));
            final int clampedRight = Math.clamp(right(), clampedX + 1, container.right());
            final int clampedBottom = Math.clamp(bottom(), clampedY + 1, container.bottom());
            return new Rect(clampedX, clampedY, clampedRight - clampedX, clampedBottom - clampedY);
        }

        /**
         * Returns the overlap of the two rects. With no overlap it returns a 1x1 rect clamped into
         * other, so the result always lies inside other.
         */
        private Rect intersection(Rect other) {
            final int left = Math.max(x, other.x());
            final int top = Math.max(y, other.y());
            final int right = Math.min(right(), other.right());
            final int bottom = Math.min(bottom(), other.bottom());
            if (right <= left || bottom <= top) {
                return new Rect(
                    Math.clamp(left, other.x(), Math.max(other.x(), other.right() - 1)),
                    Math.clamp(top, other.y(), Math.max(other.y(), other.bottom() - 1)),
                    1,
                    1
                );
            }
            return new Rect(left, top, right - left, bottom - top);
        }
    }

    private record ToggleSpec(String name, BooleanSupplier getter, Consumer<Boolean> setter) {
    }

    private record Layout(Rect left, Rect center, Rect right, Rect preview, Rect editor) {
    }

    /**
     * Pairs a draft with its index in drafts, so a filtered row can select the right draft.
     */
    private record IndexedWidget(int index, HudTextWidgetConfig widget) {
    }

    /**
     * An empty value means renderTooltip adds no Current line.
     */
    private record HoverInfo(String title, String type, String description, String value) {
    }
}
