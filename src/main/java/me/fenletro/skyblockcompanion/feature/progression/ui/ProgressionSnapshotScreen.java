/*
 * Shows a searchable, paged list of the attributes in the feature's current snapshot, with a
 * details panel for the one selected. init and tick read a shared revision counter and rebuild
 * every widget when it changes, so buttons and fields follow fresh data. The selection is held
 * only as a key string and is checked against the snapshot on each lookup. layout() is recomputed
 * for every rebuild, render and click, so widget placement, drawing and hit-testing all use the
 * same geometry. Buttons call into the feature to protect a shard, save or clear a manual tier and
 * syphoned override, request a refresh, open the target planner, or return to the parent screen.
 */
package me.fenletro.skyblockcompanion.feature.progression.ui;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;

import me.fenletro.skyblockcompanion.config.AttributeProgressOverrideConfig;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.feature.progression.ProgressionFeature;
import me.fenletro.skyblockcompanion.feature.progression.ProgressionKeys;
import me.fenletro.skyblockcompanion.feature.progression.model.AttributeProgress;
import me.fenletro.skyblockcompanion.feature.progression.model.ProgressionSnapshot;
import me.fenletro.skyblockcompanion.feature.progression.model.ShardProgress;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class ProgressionSnapshotScreen extends Screen {
    /**
     * The header and footer heights reserve bands at the top and bottom, and layout() places both
     * panels between them; GAP spaces the panels apart and separates the two manual fields.
     */
    private static final int HEADER_HEIGHT = 36;
    private static final int FOOTER_HEIGHT = 31;
    private static final int GAP = 6;
    private static final int ROW_HEIGHT = 24;
    /**
     * Colors are packed ARGB ints, passed as they stand to fill and text.
     */
    private static final int TEXT_COLOR = -1579029;
    private static final int MUTED_COLOR = -6645083;
    private static final int ACCENT_COLOR = -8213761;
    private static final int GOOD_COLOR = -8791670;
    private static final int WARNING_COLOR = -14739;
    private static final int PANEL_COLOR = -266988004;
    private static final int BORDER_COLOR = -13224382;
    private final Screen parent;
    private final ProgressionFeature feature;
    private EditBox searchField;
    private EditBox levelField;
    private EditBox syphonedField;
    /**
     * Holds a key of the snapshot's attributes map; ensureSelection sets it to the first key, or
     * to an empty string when the map is empty.
     */
    private String selectedKey = "";
    /**
     * Status text drawn at the bottom of the details panel; a message starting with "Error" is
     * drawn in the warning color.
     */
    private String message = "";
    /**
     * Zero-based page of the filtered list; renderList clamps it each frame.
     */
    private int page;
    /**
     * init overwrites this, so the starting value only matters if tick runs before init.
     */
    private long observedRevision = Long.MIN_VALUE;

    public ProgressionSnapshotScreen(Screen parent, ProgressionFeature feature) {
        super(Component.literal("Attribute Progression Snapshot"));
        this.parent = parent;
        this.feature = feature;
    }

    @Override
    protected void init() {
        super.init();
        // Records the revision before building, so the next tick rebuilds only if the data really
        // changed; init also runs again on resize and rebuilds from the current size.
        observedRevision = ProgressionFeature.revision();
        ensureSelection();
        rebuildControls();
    }

    @Override
    public void tick() {
        super.tick();
        long revision = ProgressionFeature.revision();
        // A new revision can remove the selected attribute or change its protection or override
        // state, so the selection is checked again and the widgets rebuilt.
        if (revision != observedRevision) {
            observedRevision = revision;
            ensureSelection();
            rebuildControls();
        }
    }

    private void rebuildControls() {
        // The query is read before clearWidgets, because the old search field is thrown away and a
        // new one is made below.
        String query = searchField == null ? "" : searchField.getValue();
        clearWidgets();
        Layout layout = layout();

        // The field spans the list panel less 6 px on each side, never below 1 px.
        this.searchField = new EditBox(this.font, Math.max(1, layout.list().width() - 12), 18, Component.literal("Search attributes"));
        this.searchField.setPosition(layout.list().x() + 6, layout.list().y() + 7);
        this.searchField.setMaxLength(120);
        this.searchField.setValue(query);
        // The responder is set after setValue, so restoring the old query does not reset the page;
        // any later edit goes back to the first page because the filtered count changes.
        this.searchField.setResponder(value -> this.page = 0);
        addRenderableWidget(searchField);

        AttributeProgress selected = selected();
        if (selected != null) {
            int detailX = layout.details().x() + 8;
            int detailWidth = Math.max(1, layout.details().width() - 16);
            if (canShowManualControls(layout)) {
                // Aims for 137 px below the panel top but moves up to keep 70 px free at the
                // bottom; with the 168 px minimum height this gives y+98, and a 250 px panel gives
                // y+137.
                int fieldsY = Math.max(layout.details().y() + 96, Math.min(layout.details().bottom() - 70, layout.details().y() + 137));
                // Splits the width into two fields around a GAP-1 spacing; for 200 px, half is
                // (200-5)/2 = 97 and the second field starts at x+102 with width 98, ending
                // exactly at x+200.
                int half = Math.max(1, (detailWidth - GAP + 1) / 2);
                // Fields are filled from the saved override when one exists for the normalized
                // key, otherwise from the automatic values.
                AttributeProgressOverrideConfig override = ConfigManager.get().progression.attributeOverrides.get(
                        ProgressionKeys.normalizeLookup(selected.key())
                );
                int level = override == null ? selected.level() : override.level;
                int syphoned = override == null ? selected.syphoned() : override.syphoned;
                // Lengths 3 and 10 limit typing only; applyManualOverride still checks the range.
                this.levelField = editBox(detailX, fieldsY + 12, half, "Manual tier", Integer.toString(level), 3);
                this.syphonedField = editBox(detailX + half + GAP - 1, fieldsY + 12, Math.max(1, detailWidth - half - GAP + 1), "Manual syphoned amount", Integer.toString(syphoned), 10);
                addRenderableWidget(levelField);
                addRenderableWidget(syphonedField);
                // Buttons sit 34 px below the field captions but never closer than 24 px to the
                // panel bottom.
                int buttonY = Math.min(layout.details().bottom() - 24, fieldsY + 34);
                // Three buttons with 3 px gaps; the third takes the rest, so at 200 px the widths
                // are 64, 64 and 66.
                int buttonWidth = Math.max(1, (detailWidth - 3 * 2) / 3);
                addRenderableWidget(button(detailX, buttonY, buttonWidth, feature.isProtected(selected) ? "Unprotect" : "Protect", ignored -> toggleProtected()));
                addRenderableWidget(button(detailX + buttonWidth + 3, buttonY, buttonWidth, "Apply manual", ignored -> applyManualOverride()));
                Button clear = button(detailX + (buttonWidth + 3) * 2, buttonY, Math.max(1, detailWidth - buttonWidth * 2 - 6), "Use automatic", ignored -> clearManualOverride());
                // Use automatic is disabled when no manual override exists for the selection.
                clear.active = feature.hasManualOverride(selected);
                addRenderableWidget(clear);
            } else if (layout.details().height() >= 36) {
                this.levelField = null;
                this.syphonedField = null;
                addRenderableWidget(button(detailX, Math.max(layout.details().y() + 7, layout.details().bottom() - 27), detailWidth, feature.isProtected(selected) ? "Unprotect shard" : "Protect shard", ignored -> toggleProtected()));
            }
        } else {
            this.levelField = null;
            this.syphonedField = null;
        }

        // Footer buttons sit 5 px below the top of the footer band, never above the screen top.
        int footerY = Math.max(0, this.height - FOOTER_HEIGHT + 5);
        int refreshWidth = Math.min(90, Math.max(1, this.width / 4));
        addRenderableWidget(button(7, footerY, refreshWidth, "Refresh", ignored -> {
            this.message = "Refresh requested.";
            this.feature.requestRefresh();
        }));
        int plannerWidth = Math.min(100, Math.max(1, this.width / 4));
        // The planner gets this screen as its parent, so closing it comes back here.
        addRenderableWidget(button(Math.max(0, (this.width - plannerWidth) / 2), footerY, plannerWidth, "Target planner", ignored -> Minecraft.getInstance().gui.setScreen(new ProgressionPlannerScreen(this, this.feature))));
        int doneWidth = Math.min(90, Math.max(1, this.width / 4));
        addRenderableWidget(button(Math.max(0, this.width - doneWidth - 7), footerY, doneWidth, CommonComponents.GUI_DONE.getString(), ignored -> closeToParent()));
    }

    private EditBox editBox(int x, int y, int width, String narration, String value, int maxLength) {
        // Fields are 18 px tall and at least 1 px wide.
        EditBox field = new EditBox(this.font, Math.max(1, width), 18, Component.literal(narration));
        field.setPosition(x, y);
        field.setMaxLength(maxLength);
        field.setValue(value);
        return field;
    }

    private static Button button(int x, int y, int width, String label, Button.OnPress action) {
        // Buttons are 20 px tall and at least 1 px wide.
        return Button.builder(Component.literal(label), action).bounds(x, y, Math.max(1, width), 20).build();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        Layout layout = layout();
        // Dims the whole screen, then draws the header and footer bands over it.
        graphics.fill(0, 0, this.width, this.height, -301200368);
        graphics.fill(0, 0, this.width, HEADER_HEIGHT, -99479016);
        graphics.fill(0, Math.max(0, this.height - FOOTER_HEIGHT), this.width, this.height, -99479016);
        panel(graphics, layout.list());
        panel(graphics, layout.details());

        ProgressionSnapshot snapshot = feature.snapshot();
        graphics.text(this.font, trim(this.title.getString(), Math.max(1, this.width - 20)), 10, 10, TEXT_COLOR, false);
        String status = statusText(snapshot);
        // The status line turns to the warning color whenever the snapshot carries any warning.
        graphics.text(this.font, trim(status, Math.max(1, this.width - 20)), 10, 22, snapshot.warnings().isEmpty() ? MUTED_COLOR : WARNING_COLOR, false);

        renderList(graphics, layout, mouseX, mouseY);
        renderDetails(graphics, layout);
        // Called last, so the widgets are drawn on top of the panels and text.
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
    }

    private void renderList(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        Rect list = layout.list();
        // Rows start 32 px below the panel top, under the search field, and the last 22 px are
        // kept for the pager line.
        int top = list.y() + 32;
        int bottom = Math.max(top, list.bottom() - 22);
        // For a 200 px tall list, rows span 146 px, giving 146/24 = 6 rows per page.
        int rowsPerPage = Math.max(1, (bottom - top) / ROW_HEIGHT);
        List<AttributeProgress> filtered = filteredAttributes();
        // Ceiling division with at least one page, so an empty list still shows page 1/1.
        int pages = Math.max(1, (filtered.size() + rowsPerPage - 1) / rowsPerPage);
        // Changes to the filter or the data can leave the stored page past the last one.
        this.page = Math.clamp(this.page, 0, pages - 1);
        int start = this.page * rowsPerPage;
        int end = Math.min(filtered.size(), start + rowsPerPage);
        // Clips long text to the panel; the finally block turns clipping off even if drawing
        // throws.
        graphics.enableScissor(list.x(), list.y(), list.right(), list.bottom());
        try {
            for (int index = start; index < end; index++) {
                AttributeProgress progress = filtered.get(index);
                ShardProgress owned = feature.snapshot().shards().get(progress.key());
                int y = top + (index - start) * ROW_HEIGHT;
                boolean selected = progress.key().equals(selectedKey);
                // The hover box is 2 px shorter than the row, leaving a gap between rows.
                boolean hovered = inside(mouseX, mouseY, list.x() + 5, y, list.width() - 10, ROW_HEIGHT - 2);
                if (selected || hovered) {
                    graphics.fill(list.x() + 5, y, Math.max(list.x() + 6, list.right() - 5), y + ROW_HEIGHT - 2, selected ? -13542777 : -14079693);
                }
                int textX = list.x() + 9;
                // A list at least 190 px wide keeps 118 px on the right for the value summary; a
                // narrower list keeps 48 px for the bare tier label.
                int rightPadding = list.width() >= 190 ? 118 : 48;
                graphics.text(this.font, trim(progress.shard().abilityName(), Math.max(1, list.width() - rightPadding)), textX, y + 4, progress.hasProgressData() ? TEXT_COLOR : MUTED_COLOR, false);
                if (list.width() >= 190) {
                    // Owned counts come from the shards map under the same key, with 0 when there
                    // is no entry.
                    String values = "T" + progress.level() + " • " + (owned == null ? 0 : owned.totalAmount()) + " owned" + (feature.isProtected(progress) ? " • protected" : "");
                    String fitted = trim(values, 108);
                    // Right-aligned with 9 px padding, but never starting left of the name column.
                    graphics.text(this.font, fitted, Math.max(textX, list.right() - this.font.width(fitted) - 9), y + 4, feature.isProtected(progress) ? WARNING_COLOR : MUTED_COLOR, false);
                    graphics.text(this.font, trim(progress.shard().shardName(), Math.max(1, list.width() - 18)), textX, y + 14, MUTED_COLOR, false);
                } else {
                    graphics.text(this.font, "T" + progress.level(), Math.max(textX, list.right() - 28), y + 4, MUTED_COLOR, false);
                }
            }
            String pager = "Page " + (page + 1) + "/" + pages + " • " + filtered.size() + " attributes";
            graphics.text(this.font, trim(pager, Math.max(1, list.width() - 48)), list.x() + 8, list.bottom() - 17, MUTED_COLOR, false);
            // The arrows are drawn only when there is room; their click zones are the 22 px boxes
            // tested in mouseClicked.
            if (list.width() >= 44) {
                // An arrow is greyed when there is no page in that direction.
                graphics.text(this.font, "‹", list.right() - 35, list.bottom() - 18, page > 0 ? TEXT_COLOR : -11184802, false);
                graphics.text(this.font, "›", list.right() - 17, list.bottom() - 18, page + 1 < pages ? TEXT_COLOR : -11184802, false);
            }
        } finally {
            graphics.disableScissor();
        }
    }

    private void renderDetails(GuiGraphicsExtractor graphics, Layout layout) {
        Rect details = layout.details();
        graphics.enableScissor(details.x(), details.y(), details.right(), details.bottom());
        try {
            AttributeProgress selected = selected();
            int x = details.x() + 8;
            int maxWidth = Math.max(1, details.width() - 16);
            if (selected == null) {
                graphics.text(this.font, trim("No attribute selected.", maxWidth), x, details.y() + 10, MUTED_COLOR, false);
                // Returning inside try still runs the finally block, so clipping is turned off.
                return;
            }
            ShardProgress owned = feature.snapshot().shards().get(selected.key());
            // The name and the shard/key line take 13 and 18 px, so the detail lines start 40 px
            // below the panel top.
            int y = details.y() + 9;
            graphics.text(this.font, trim(selected.shard().abilityName(), maxWidth), x, y, TEXT_COLOR, false);
            y += 13;
            graphics.text(this.font, trim(selected.shard().shardName() + " • " + selected.key(), maxWidth), x, y, MUTED_COLOR, false);
            y += 18;
            y = detailLine(graphics, x, y, maxWidth, "Tier", Integer.toString(selected.level()), ACCENT_COLOR);
            y = detailLine(graphics, x, y, maxWidth, "Syphoned", Integer.toString(selected.syphoned()), TEXT_COLOR);
            // remaining shows "Unknown" for negative values.
            y = detailLine(graphics, x, y, maxWidth, "Until next", remaining(selected.remainingToNext()), TEXT_COLOR);
            y = detailLine(graphics, x, y, maxWidth, "Until max", remaining(selected.remainingToMax()), TEXT_COLOR);
            y = detailLine(graphics, x, y, maxWidth, "Owned", Integer.toString(owned == null ? 0 : owned.totalAmount()), GOOD_COLOR);
            y = detailLine(graphics, x, y, maxWidth, "Source", selected.source().displayName(), MUTED_COLOR);
            detailLine(graphics, x, y, maxWidth, "State", selected.active() ? "Active" : "Inactive", MUTED_COLOR);

            // Labels are drawn only when the fields exist, using the same fieldsY and half
            // formulas as rebuildControls; the two must stay in step or captions drift off their
            // fields.
            if (levelField != null && syphonedField != null) {
                int fieldsY = Math.max(details.y() + 96, Math.min(details.bottom() - 70, details.y() + 137));
                int half = Math.max(1, (maxWidth - GAP + 1) / 2);
                // The heading sits 11 px above the captions, and the fields themselves start 12 px
                // below the captions.
                graphics.text(this.font, trim("Manual correction", maxWidth), x, fieldsY - 11, MUTED_COLOR, false);
                graphics.text(this.font, trim("Tier", half), x, fieldsY, MUTED_COLOR, false);
                graphics.text(this.font, trim("Total syphoned", Math.max(1, maxWidth - half - GAP + 1)), x + half + GAP - 1, fieldsY, MUTED_COLOR, false);
            }
            if (!message.isBlank()) {
                // Drawn 17 px above the panel bottom but never above the panel top.
                graphics.text(this.font, trim(message, maxWidth), x, Math.max(details.y(), details.bottom() - 17), message.startsWith("Error") ? WARNING_COLOR : MUTED_COLOR, false);
            }
        } finally {
            graphics.disableScissor();
        }
    }

    private int detailLine(GuiGraphicsExtractor graphics, int x, int y, int maxWidth, String label, String value, int valueColor) {
        String labelText = label + ":";
        graphics.text(this.font, trim(labelText, maxWidth), x, y, MUTED_COLOR, false);
        // The value column starts 72 px in, or at the right edge when the panel is narrower; with
        // maxWidth 60 the value gets only 1 px and trim reduces it to an ellipsis.
        int valueX = Math.min(x + maxWidth, x + 72);
        graphics.text(this.font, trim(value, Math.max(1, x + maxWidth - valueX)), valueX, y, valueColor, false);
        // Returns the y for the next line, 12 px lower.
        return y + 12;
    }

    private void toggleProtected() {
        AttributeProgress selected = selected();
        if (selected == null) {
            return;
        }
        // Only when setProtected reports success is the message set and the widgets rebuilt, so
        // the button label flips to match.
        boolean protect = !feature.isProtected(selected);
        if (feature.setProtected(selected.key(), protect)) {
            this.message = protect ? "Shard protected from future plans." : "Shard protection removed.";
            rebuildControls();
        }
    }

    private void applyManualOverride() {
        AttributeProgress selected = selected();
        // The fields are null whenever the manual controls are hidden.
        if (selected == null || levelField == null || syphonedField == null) {
            return;
        }
        try {
            // Whitespace is stripped first; parse failures and out-of-range values share the same
            // catch, so "101" or "-1" give the same error as "abc".
            int level = Integer.parseInt(levelField.getValue().strip());
            int syphoned = Integer.parseInt(syphonedField.getValue().strip());
            if (level < 0 || level > 100 || syphoned < 0) {
                throw new NumberFormatException();
            }
            // The fields keep the typed values after saving.
            feature.setManualOverride(selected.key(), level, syphoned);
            this.message = "Manual correction saved.";
        } catch (NumberFormatException error) {
            this.message = "Error: tier must be 0–100 and syphoned must be non-negative.";
        }
    }

    private void clearManualOverride() {
        AttributeProgress selected = selected();
        // The message is set only when clearManualOverride reports that something was cleared.
        if (selected != null && feature.clearManualOverride(selected.key())) {
            this.message = "Automatic provider data restored.";
        }
    }

    private List<AttributeProgress> filteredAttributes() {
        // An empty query matches every attribute.
        String query = searchField == null ? "" : normalize(searchField.getValue());
        return feature.snapshot().attributes().values().stream()
                .filter(progress -> query.isEmpty() || normalize(progress.key()).contains(query) || normalize(progress.shard().abilityName()).contains(query) || normalize(progress.shard().shardName()).contains(query))
                .sorted((left, right) -> left.shard().abilityName().compareToIgnoreCase(right.shard().abilityName()))
                .toList();
    }

    private AttributeProgress selected() {
        // If the stored key is no longer in the snapshot, the selection falls back to the first
        // key before a second lookup; the result is null only when the map is empty.
        AttributeProgress progress = feature.snapshot().attributes().get(selectedKey);
        if (progress != null) {
            return progress;
        }
        ensureSelection();
        return feature.snapshot().attributes().get(selectedKey);
    }

    private void ensureSelection() {
        ProgressionSnapshot snapshot = feature.snapshot();
        if (!snapshot.attributes().containsKey(selectedKey)) {
            // Picks the first key in the map's iteration order.
            selectedKey = snapshot.attributes().keySet().stream().findFirst().orElse("");
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Only button 0 selects rows or turns pages; other buttons go straight to the widgets.
        if (event.button() == 0) {
            Layout layout = layout();
            Rect list = layout.list();
            int top = list.y() + 32;
            int bottom = Math.max(top, list.bottom() - 22);
            int rowsPerPage = Math.max(1, (bottom - top) / ROW_HEIGHT);
            // The hit area matches the rows drawn in renderList: the same top, bottom and 5 px
            // side insets.
            if (inside(event.x(), event.y(), list.x() + 5, top, list.width() - 10, bottom - top)) {
                // With top at 100 and a click at y=130, (130-100)/24 gives row 1.
                int row = (int) ((event.y() - top) / ROW_HEIGHT);
                List<AttributeProgress> filtered = filteredAttributes();
                int index = page * rowsPerPage + row;
                // Clicks below the last row of a short final page fall through.
                if (index >= 0 && index < filtered.size()) {
                    selectedKey = filtered.get(index).key();
                    message = "";
                    rebuildControls();
                    return true;
                }
            }
            // The pager zones are 22 px squares on the bottom band: previous at right-44, next at
            // right-22.
            int pageY = list.bottom() - 22;
            if (inside(event.x(), event.y(), list.right() - 44, pageY, 22, 22) && page > 0) {
                page--;
                return true;
            }
            // Same page-count formula as renderList, so the next arrow stops at the last page.
            int pages = Math.max(1, (filteredAttributes().size() + rowsPerPage - 1) / rowsPerPage);
            if (inside(event.x(), event.y(), list.right() - 22, pageY, 22, 22) && page + 1 < pages) {
                page++;
                return true;
            }
        }
        // Unhandled clicks go to the widgets, such as the fields and buttons.
        return super.mouseClicked(event, doubled);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape returns to the parent screen directly.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            closeToParent();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Every other close request also returns to the parent.
        closeToParent();
    }

    private void closeToParent() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private record Rect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        /**
         * Moves the origin into the screen and shrinks the size so the rect does not pass the
         * right or bottom edge, keeping at least 1 px; with a screen width of 300, x=290 and width
         * 50 become width 10.
         */
        Rect clamp(int screenWidth, int screenHeight) {
            int clampedX = Math.clamp(x, 0, Math.max(0, screenWidth));
            int clampedY = Math.clamp(y, 0, Math.max(0, screenHeight));
            int clampedWidth = Math.max(1, Math.min(width, Math.max(1, screenWidth - clampedX)));
            int clampedHeight = Math.max(1, Math.min(height, Math.max(1, screenHeight - clampedY)));
            return new Rect(clampedX, clampedY, clampedWidth, clampedHeight);
        }
    }

    private record Layout(Rect list, Rect details) {
    }

    /**
     * The manual fields and three buttons need at least 140 by 168 px.
     */
    private static boolean canShowManualControls(Layout layout) {
        return layout.details().width() >= 140 && layout.details().height() >= 168;
    }

    private Layout layout() {
        // Content starts 6 px under the header, never below the screen.
        int contentY = Math.min(this.height, HEADER_HEIGHT + 6);
        int contentBottom = Math.max(contentY, this.height - FOOTER_HEIGHT - GAP);
        int contentHeight = Math.max(1, contentBottom - contentY);
        // Subtracts three gaps: the left margin, the space between panels and the right margin.
        int availableWidth = Math.max(2, this.width - GAP * 3);
        // At width 800, available is 782 and 0.62 of it is 484, inside 220..592, leaving 298 for
        // details; at width 400, available is 382 and 0.56 of it gives a 213 px list and 169 px of
        // details.
        int listWidth = this.width >= 560
                ? Math.clamp((int) (availableWidth * 0.62F), 220, Math.max(220, availableWidth - 190))
                : Math.max(1, (int) (availableWidth * 0.56F));
        // Always leaves at least 1 px for the details panel.
        listWidth = Math.min(listWidth, Math.max(1, availableWidth - 1));
        int detailsWidth = Math.max(1, availableWidth - listWidth);
        Rect list = new Rect(GAP, contentY, listWidth, contentHeight).clamp(this.width, this.height);
        Rect details = new Rect(list.right() + GAP, contentY, detailsWidth, contentHeight).clamp(this.width, this.height);
        return new Layout(list, details);
    }

    private void panel(GuiGraphicsExtractor graphics, Rect rect) {
        // Fills the panel, then draws a 1 px border along each edge.
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), PANEL_COLOR);
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.y() + 1, BORDER_COLOR);
        graphics.fill(rect.x(), rect.bottom() - 1, rect.right(), rect.bottom(), BORDER_COLOR);
        graphics.fill(rect.x(), rect.y(), rect.x() + 1, rect.bottom(), BORDER_COLOR);
        graphics.fill(rect.right() - 1, rect.y(), rect.right(), rect.bottom(), BORDER_COLOR);
    }

    private String statusText(ProgressionSnapshot snapshot) {
        if (!snapshot.available()) {
            return "No data yet • open the Attribute Menu and Hunting Box, then press Refresh";
        }
        // Clamped at zero in case the capture time is later than the local clock.
        long ageSeconds = Math.max(0L, Duration.between(snapshot.capturedAt(), Instant.now()).toSeconds());
        String profile = snapshot.profile().isBlank() ? "unknown profile" : snapshot.profile();
        // Only the first warning is shown in the status line.
        return profile + " • " + snapshot.attributes().size() + " attributes • captured " + ageSeconds + "s ago" + (snapshot.warnings().isEmpty() ? "" : " • " + snapshot.warnings().getFirst());
    }

    /**
     * Returns the text unchanged if it fits; otherwise drops one trailing character at a time
     * until the text plus an ellipsis fits, returning just the ellipsis if nothing fits.
     */
    private String trim(String value, int maxWidth) {
        if (value == null || value.isEmpty() || maxWidth <= 0) {
            return "";
        }
        if (this.font.width(value) <= maxWidth) {
            return value;
        }
        String result = value;
        while (!result.isEmpty() && this.font.width(result + "…") > maxWidth) {
            result = result.substring(0, result.length() - 1);
        }
        return result + "…";
    }

    private static String remaining(int value) {
        return value < 0 ? "Unknown" : Integer.toString(value);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    }

    /**
     * Half-open box test; a negative width or height is treated as zero, so nothing matches.
     */
    private static boolean inside(double x, double y, int left, int top, int width, int height) {
        return x >= left && x < left + Math.max(0, width) && y >= top && y < top + Math.max(0, height);
    }
}
