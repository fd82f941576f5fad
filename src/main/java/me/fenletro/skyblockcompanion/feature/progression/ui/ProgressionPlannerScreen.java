/*
 * Provides a client screen where the player picks attributes from a searchable, paged list. On it
 * they set target tiers, shard acquisition rates and a planning objective, and read the combined
 * plan and fusion-queue state that the feature computes. Widgets are rebuilt by rebuildControls
 * from the current layout after each change to targets, objective or queue. extractRenderState
 * repaints the list and details panel every frame from feature.snapshot(), feature.plan() and
 * feature.fusionQueue(). The selection lives in selectedKey and targetLevel, and selected() and
 * ensureSelection() fall back to the snapshot's first key when the stored key disappears. tick()
 * reruns that check whenever ProgressionFeature.revision() changes.
 */
package me.fenletro.skyblockcompanion.feature.progression.ui;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.ProgressionConfig;
import me.fenletro.skyblockcompanion.feature.progression.ProgressionFeature;
import me.fenletro.skyblockcompanion.feature.progression.ProgressionKeys;
import me.fenletro.skyblockcompanion.feature.progression.model.AttributeProgress;
import me.fenletro.skyblockcompanion.feature.progression.planner.AcquisitionEstimate;
import me.fenletro.skyblockcompanion.feature.progression.planner.PlanObjective;
import me.fenletro.skyblockcompanion.feature.progression.planner.PlannerAcquisition;
import me.fenletro.skyblockcompanion.feature.progression.planner.PlannerFusionStep;
import me.fenletro.skyblockcompanion.feature.progression.planner.PlannerPurchase;
import me.fenletro.skyblockcompanion.feature.progression.planner.ProgressionPlan;
import me.fenletro.skyblockcompanion.feature.progression.queue.FusionQueueActionResult;
import me.fenletro.skyblockcompanion.feature.progression.queue.FusionQueueReadiness;
import me.fenletro.skyblockcompanion.feature.progression.queue.FusionQueueSnapshot;
import me.fenletro.skyblockcompanion.feature.progression.queue.FusionQueueStatus;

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

/**
 * Splits the window into a header strip, a footer strip with Snapshot and Done, and a content
 * area: the attribute list on the left and the details panel on the right. The bottom
 * DETAILS_CONTROL_HEIGHT pixels of the details panel hold five rows of buttons plus a message
 * line, and the plan text is clipped to stay above them.
 */
public final class ProgressionPlannerScreen extends Screen {
    private static final int HEADER_HEIGHT = 38;
    private static final int FOOTER_HEIGHT = 31;
    private static final int GAP = 6;
    private static final int ROW_HEIGHT = 23;
    /**
     * Five control rows 23 px apart start 137 px above the panel bottom and the last 20 px button
     * ends 25 px above it, which leaves the bottom strip for the message line drawn at bottom −
     * 23.
     */
    private static final int DETAILS_CONTROL_HEIGHT = 145;
    /**
     * The colour constants are packed int colours passed unchanged to the text and fill calls
     * below.
     */
    private static final int TEXT_COLOR = -1579029;
    private static final int MUTED_COLOR = -6645083;
    private static final int ACCENT_COLOR = -8213761;
    private static final int GOOD_COLOR = -8791670;
    private static final int WARNING_COLOR = -14739;
    private static final int PANEL_COLOR = -266988004;
    private static final int BORDER_COLOR = -13224382;
    /**
     * Groups thousands and keeps at most two decimals, with the default locale's symbols; under an
     * English locale 1234567.891 prints as 1,234,567.89.
     */
    private static final DecimalFormat COINS = new DecimalFormat("#,##0.##");
    // The rate field is read back with a comma as the decimal separator, so it is filled without grouping.
    private static final DecimalFormat RATE = new DecimalFormat("0.##");

    private final Screen parent;
    private final ProgressionFeature feature;

    /**
     * Recreated on every rebuild, with its text carried over by reading the old instance first;
     * while it is null, filteredAttributes treats the query as empty.
     */
    private EditBox searchField;
    /**
     * Set to null when a new attribute is chosen so that the next rebuild fills the field from
     * that attribute's saved rate instead of keeping the previous text.
     */
    private EditBox rateField;
    /**
     * Shared status line for rate, target and queue results; when it is empty, renderPlan shows a
     * default hint in its place.
     */
    private String rateMessage = "";
    /**
     * Key into the snapshot's attribute map; the empty string means no attribute is selected.
     */
    private String selectedKey = "";
    /**
     * Tier shown in the details panel and sent by Add target; the − and + buttons change it here
     * only, so nothing is stored until applyTarget runs.
     */
    private int targetLevel;
    /**
     * Zero-based page of the filtered list, clamped to the valid range each time the list is
     * drawn.
     */
    private int attributePage;
    /**
     * Pixel offset into the plan rows; the wheel floors it at zero and renderPlan caps it at the
     * overflow height.
     */
    private int planScroll;
    /**
     * Last ProgressionFeature.revision() this screen has acted on; tick compares against it to
     * notice new data.
     */
    private long observedRevision = Long.MIN_VALUE;

    public ProgressionPlannerScreen(Screen parent, ProgressionFeature feature) {
        super(Component.literal("Target Attribute Planner"));
        this.parent = parent;
        this.feature = feature;
    }

    @Override
    protected void init() {
        super.init();
        // Recording the revision before restoring keeps the next tick from running ensureSelection
        // again on the same data.
        observedRevision = ProgressionFeature.revision();
        restoreSelection();
        rebuildControls();
    }

    @Override
    public void tick() {
        super.tick();
        long revision = ProgressionFeature.revision();
        if (revision != observedRevision) {
            observedRevision = revision;
            ensureSelection();
        }
    }

    /**
     * Prefers the first configured planner target and falls back to plannerTargetKey when the
     * target list is empty. The lookup text matches an attribute by key, ability name or shard
     * name through ProgressionKeys.matches.
     */
    private void restoreSelection() {
        ProgressionConfig config = ConfigManager.get().progression;
        String normalized = config.plannerTargets.isEmpty()
                ? ProgressionKeys.normalizeLookup(config.plannerTargetKey)
                : ProgressionKeys.normalizeLookup(config.plannerTargets.getFirst().key);
        selectedKey = feature.snapshot().attributes().values().stream()
                .filter(progress -> ProgressionKeys.matches(
                normalized,
                progress.key(),
                progress.shard().abilityName(),
                progress.shard().shardName()
        ))
                .map(AttributeProgress::key)
                .findFirst()
                .orElseGet(() -> feature.snapshot().attributes().keySet().stream()
                .findFirst()
                .orElse(""));
        // With an empty snapshot nothing is selected and targetLevel keeps its earlier value;
        // otherwise a saved target level wins over the next tier.
        AttributeProgress selected = selected();
        if (selected != null) {
            int configuredLevel = feature.plannerTargetLevel(selected);
            targetLevel = configuredLevel > 0 ? configuredLevel : selected.nextLevel();
        }
    }

    /**
     * Rebuilds every widget from scratch, so it must read the old search and rate text before
     * clearWidgets discards the fields. On the first call both fields are null, which yields an
     * empty query and the selection's saved rate.
     */
    private void rebuildControls() {
        String query = searchField == null ? "" : searchField.getValue();
        String rateText = rateField == null ? selectedRateText() : rateField.getValue();
        clearWidgets();
        Layout layout = layout();

        // The search box spans the list width minus 6 px margins on each side and sits above the
        // first list row at list.y() + 32.
        searchField = new EditBox(
                font,
                Math.max(1, layout.list().width() - 12),
                18,
                Component.literal("Search attributes")
        );
        searchField.setPosition(layout.list().x() + 6, layout.list().y() + 7);
        searchField.setMaxLength(120);
        searchField.setValue(query);
        // Typing sends the list back to the first page; render also clamps the page, so this only
        // keeps results from opening on a later page.
        searchField.setResponder(value -> attributePage = 0);
        addRenderableWidget(searchField);

        Rect details = layout.details();
        // Anchors the controls 137 px above the panel bottom, but never above details.y() + 6 when
        // the panel is shorter than that.
        int controlsY = Math.max(details.y() + 6, details.bottom() - DETAILS_CONTROL_HEIGHT + 8);
        int innerX = details.x() + 7;
        int innerWidth = Math.max(1, details.width() - 14);
        // Worked example for innerWidth 300: objective 100, each level button 32, and the target
        // button 300 − 100 − 64 − 9 = 127. The x offsets 0, 103, 138 and 173 leave 3 px gaps and
        // end exactly at 300.
        int objectiveWidth = Math.max(1, Math.min(118, innerWidth / 3));
        int levelButtonWidth = Math.max(22, Math.min(32, innerWidth / 8));
        int targetButtonWidth = Math.max(1, innerWidth - objectiveWidth - levelButtonWidth * 2 - 9);
        addRenderableWidget(button(
                innerX,
                controlsY,
                objectiveWidth,
                objectiveButtonLabel(),
                button -> toggleObjective()
        ));
        addRenderableWidget(button(
                innerX + objectiveWidth + 3,
                controlsY,
                levelButtonWidth,
                "\u2212",
                button -> changeTargetLevel(-1)
        ));
        addRenderableWidget(button(
                innerX + objectiveWidth + levelButtonWidth + GAP,
                controlsY,
                levelButtonWidth,
                "+",
                button -> changeTargetLevel(1)
        ));
        addRenderableWidget(button(
                innerX + objectiveWidth + levelButtonWidth * 2 + 9,
                controlsY,
                targetButtonWidth,
                selectedIsTarget() ? "Update target" : "Add target",
                button -> applyTarget()
        ));

        int actionsY = controlsY + ROW_HEIGHT;
        // Three buttons with two 3 px gaps share the row, and the last one takes the rounding
        // remainder; for innerWidth 300 the widths are 98, 98 and 98 at offsets 0, 101 and 202.
        int third = Math.max(1, (innerWidth - GAP) / 3);
        addRenderableWidget(button(innerX, actionsY, third, "Remove", button -> removeSelectedTarget()));
        addRenderableWidget(button(innerX + third + 3, actionsY, third, "Clear targets", button -> clearTargets()));
        // This button asks for a fresh plan; the queue row's Recalculate is separate and calls
        // recalculateFusionQueue.
        addRenderableWidget(button(
                innerX + third * 2 + GAP,
                actionsY,
                Math.max(1, innerWidth - third * 2 - GAP),
                "Recalculate",
                button -> feature.requestPlanRefresh()
        ));

        int rateY = controlsY + ROW_HEIGHT * 2;
        // Each rate button is at most 56 px wide and the field takes the rest; innerWidth 300
        // gives two 56 px buttons and a 182 px field.
        int rateButtonWidth = Math.max(1, Math.min(56, Math.max(1, (innerWidth - GAP) / 3)));
        int rateFieldWidth = Math.max(1, innerWidth - rateButtonWidth * 2 - GAP);
        rateField = new EditBox(
                font,
                rateFieldWidth,
                18,
                Component.literal("Shards per hour")
        );
        // The 18 px field sits 1 px lower than the 20 px buttons so that their centres line up.
        rateField.setPosition(innerX, rateY + 1);
        rateField.setMaxLength(24);
        rateField.setValue(rateText);
        addRenderableWidget(rateField);
        addRenderableWidget(button(
                innerX + rateFieldWidth + 3,
                rateY,
                rateButtonWidth,
                "Set rate",
                button -> applyRate()
        ));
        addRenderableWidget(button(
                innerX + rateFieldWidth + rateButtonWidth + GAP,
                rateY,
                rateButtonWidth,
                "Clear",
                button -> clearRate()
        ));

        // The queue snapshot is read once per rebuild, so the labels and active flags below
        // describe the state as of this call.
        FusionQueueSnapshot queue = feature.fusionQueue();
        int queueY = controlsY + ROW_HEIGHT * 3;
        Button primaryQueueButton = button(
                innerX,
                queueY,
                third,
                queuePrimaryLabel(queue.status()),
                button -> performPrimaryQueueAction()
        );
        // Disabled while the queue waits for a plan, which matches the null branch of
        // performPrimaryQueueAction.
        primaryQueueButton.active = queue.status() != FusionQueueStatus.WAITING_FOR_PLAN;
        addRenderableWidget(primaryQueueButton);
        addRenderableWidget(button(
                innerX + third + 3,
                queueY,
                third,
                "Recalculate",
                button -> reportQueueAction(feature.recalculateFusionQueue())
        ));
        Button clearQueueButton = button(
                innerX + third * 2 + GAP,
                queueY,
                Math.max(1, innerWidth - third * 2 - GAP),
                "Clear queue",
                button -> reportQueueAction(feature.clearFusionQueue())
        );
        clearQueueButton.active = queue.status() != FusionQueueStatus.EMPTY;
        addRenderableWidget(clearQueueButton);

        int recoveryY = controlsY + ROW_HEIGHT * 4;
        Button confirmButton = button(
                innerX,
                recoveryY,
                third,
                "Confirm 1",
                button -> reportQueueAction(feature.confirmFusionQueueRepetition())
        );
        // Confirm and Skip need a current step; Rewind, further down, needs at least one completed
        // fusion.
        confirmButton.active = queue.currentStep() != null;
        addRenderableWidget(confirmButton);
        Button skipButton = button(
                innerX + third + 3,
                recoveryY,
                third,
                "Skip step",
                button -> reportQueueAction(feature.skipFusionQueueStep())
        );
        skipButton.active = queue.currentStep() != null;
        addRenderableWidget(skipButton);
        Button rewindButton = button(
                innerX + third * 2 + GAP,
                recoveryY,
                Math.max(1, innerWidth - third * 2 - GAP),
                "Rewind 1",
                button -> reportQueueAction(feature.rewindFusionQueueRepetition())
        );
        rewindButton.active = queue.completedFusionCount() > 0;
        addRenderableWidget(rewindButton);

        // Footer buttons sit 5 px below the footer's top edge, and the y position is never
        // negative on very short windows.
        int footerY = Math.max(0, height - FOOTER_HEIGHT + 5);
        int snapshotWidth = Math.min(110, Math.max(1, width / 4));
        // Opens the snapshot screen with this screen as its parent, so closing it comes back here.
        addRenderableWidget(button(7, footerY, snapshotWidth, "Snapshot", button ->
                Minecraft.getInstance().gui.setScreen(new ProgressionSnapshotScreen(this, feature))));
        int doneWidth = Math.min(90, Math.max(1, width / 4));
        addRenderableWidget(button(
                Math.max(0, width - doneWidth - 7),
                footerY,
                doneWidth,
                CommonComponents.GUI_DONE.getString(),
                button -> closeToParent()
        ));
    }

    /**
     * Builds the 20 px high button used throughout, with a width of at least 1 px.
     */
    private static Button button(
            int x,
            int y,
            int width,
            String label,
            Button.OnPress action
    ) {
        return Button.builder(Component.literal(label), action)
                .bounds(x, y, Math.max(1, width), 20)
                .build();
    }

    /**
     * Same status-to-action mapping as performPrimaryQueueAction. Both are exhaustive switch
     * expressions over the enum, so a new status constant stops compilation until both handle it.
     */
    private static String queuePrimaryLabel(FusionQueueStatus status) {
        return switch (status) {
            case EMPTY, COMPLETE -> "Start queue";
            case ACTIVE -> "Pause queue";
            case PAUSED -> "Resume queue";
            case STALE -> "Recover queue";
            case WAITING_FOR_PLAN -> "Waiting…";
        };
    }

    /**
     * Reads the status again at click time instead of reusing the snapshot the label came from, so
     * the action follows the queue's current state.
     */
    private void performPrimaryQueueAction() {
        FusionQueueActionResult result = switch (feature.fusionQueue().status()) {
            case EMPTY, COMPLETE -> feature.startFusionQueue();
            case ACTIVE -> feature.pauseFusionQueue();
            case PAUSED -> feature.resumeFusionQueue();
            case STALE -> feature.recoverFusionQueue();
            case WAITING_FOR_PLAN -> null;
        };
        if (result != null) {
            reportQueueAction(result);
        }
    }

    /**
     * Shows the feature's message, scrolls the plan back to the top and rebuilds so the queue
     * buttons pick up their new labels and active flags.
     */
    private void reportQueueAction(FusionQueueActionResult result) {
        rateMessage = result.message();
        planScroll = 0;
        rebuildControls();
    }

    /**
     * Cycles the objective in enum declaration order and wraps back to the first constant; a null
     * setting counts as LOWEST_COINS, so the first click moves to the constant after it.
     */
    private void toggleObjective() {
        ProgressionConfig config = ConfigManager.get().progression;
        PlanObjective current = config.plannerObjective == null
                ? PlanObjective.LOWEST_COINS
                : config.plannerObjective;
        PlanObjective[] objectives = PlanObjective.values();
        // The switch in objectiveButtonLabel covers exactly four constants, so the last ordinal
        // wraps to 0 because (3 + 1) % 4 = 0.
        config.plannerObjective = objectives[(current.ordinal() + 1) % objectives.length];
        // The choice is saved first, then a plan refresh is requested, then the rebuild shows the
        // new objective on the button.
        ConfigManager.save();
        feature.requestPlanRefresh();
        rebuildControls();
    }

    /**
     * Parses the rate with either '.' or ',' as the decimal mark, so " 12,5 " becomes 12.5. A
     * grouped value such as "1,234" parses as 1.234. Only the field and the message change; no
     * rebuild runs.
     */
    private void applyRate() {
        AttributeProgress selected = selected();
        if (selected == null || rateField == null) {
            return;
        }
        try {
            double rate = Double.parseDouble(
                    rateField.getValue().strip().replace(',', '.')
            );
            // A false result is reported as a non-positive rate.
            if (!feature.setAcquisitionRate(selected.key(), rate)) {
                rateMessage = "Rate must be greater than zero.";
                return;
            }
            // Reads back the effective estimate after saving and refills the field in RATE form,
            // so the field shows the rate that is stored, not the text as typed.
            AcquisitionEstimate saved = feature.acquisitionEstimate(selected).orElse(null);
            rateMessage = saved == null
                    ? "Acquisition rate was not available after saving."
                    : "Saved " + COINS.format(saved.shardsPerHour())
                    + " shards/hour.";
            rateField.setValue(selectedRateText());
        } catch (NumberFormatException ignored) {
            rateMessage = "Enter a numeric shards-per-hour rate.";
        }
    }

    /**
     * Picks one of four messages from two questions: whether a manual rate was removed, and
     * whether the feature still reports an estimate afterwards, such as a catalog base rate.
     */
    private void clearRate() {
        AttributeProgress selected = selected();
        if (selected == null) {
            return;
        }
        if (feature.clearAcquisitionRate(selected.key())) {
            rateMessage = feature.acquisitionEstimate(selected).isPresent()
                    ? "Manual rate cleared; using the catalog base rate."
                    : "Acquisition rate cleared.";
        } else {
            rateMessage = feature.acquisitionEstimate(selected).isPresent()
                    ? "This attribute is using its catalog base rate."
                    : "No manual acquisition rate was configured.";
        }
        if (rateField != null) {
            rateField.setValue(selectedRateText());
        }
    }

    /**
     * Empty when nothing is selected or no estimate exists; otherwise the rate in RATE form
     * without grouping.
     */
    private String selectedRateText() {
        AttributeProgress selected = selected();
        return selected == null
                ? ""
                : feature.acquisitionEstimate(selected)
                .map(rate -> RATE.format(rate.shardsPerHour()))
                .orElse("");
    }

    private void changeTargetLevel(int difference) {
        AttributeProgress selected = selected();
        if (selected == null) {
            return;
        }
        // Keeps the target between the next level and 100; a next level above 100 counts as 100.
        targetLevel = Math.clamp(targetLevel + difference, Math.min(selected.nextLevel(), 100), 100);
    }

    /**
     * Also bound to Enter. Raises the target to at least the next tier before saving, so a target
     * already reached cannot be stored.
     */
    private void applyTarget() {
        AttributeProgress selected = selected();
        if (selected == null) {
            return;
        }
        targetLevel = Math.max(selected.nextLevel(), targetLevel);
        // A false result is reported as reaching the target limit named in the message.
        if (!feature.addPlannerTarget(selected.key(), targetLevel)) {
            rateMessage = "Could not add another target; the target limit is 16.";
            return;
        }
        rateMessage = "Target saved: " + selected.shard().abilityName() + " T" + targetLevel + ".";
        planScroll = 0;
        // The rebuild turns "Add target" into "Update target" for this attribute.
        rebuildControls();
    }

    /**
     * The same message covers both no selection and an attribute that has no saved target.
     */
    private void removeSelectedTarget() {
        AttributeProgress selected = selected();
        if (selected == null || !feature.removePlannerTarget(selected.key())) {
            rateMessage = "The selected attribute is not in the target plan.";
            return;
        }
        targetLevel = selected.nextLevel();
        rateMessage = "Target removed: " + selected.shard().abilityName() + ".";
        planScroll = 0;
        rebuildControls();
    }

    /**
     * Clears every target, then resets the tier shown for the current selection to its next level,
     * or to 0 when nothing is selected.
     */
    private void clearTargets() {
        feature.clearPlannerTargets();
        AttributeProgress selected = selected();
        targetLevel = selected == null ? 0 : selected.nextLevel();
        rateMessage = "All planner targets were cleared.";
        planScroll = 0;
        rebuildControls();
    }

    /**
     * A positive saved level is what marks an attribute as part of the combined plan, both here
     * and in the list's marker.
     */
    private boolean selectedIsTarget() {
        return feature.plannerTargetLevel(selected()) > 0;
    }

    private String objectiveButtonLabel() {
        return switch (objective()) {
            case LOWEST_COINS -> "Lowest coins";
            case LOWEST_TIME -> "Lowest time";
            case FEWEST_FUSIONS -> "Fewest fusions";
            case BALANCED -> "Balanced";
        };
    }

    /**
     * A null setting counts as LOWEST_COINS, the same default toggleObjective uses.
     */
    private PlanObjective objective() {
        PlanObjective objective = ConfigManager.get().progression.plannerObjective;
        return objective == null ? PlanObjective.LOWEST_COINS : objective;
    }

    /**
     * Paints the backgrounds, panels, header text, list and plan, then calls super last so the
     * widgets draw over the panel fills.
     */
    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float tickDelta
    ) {
        // Recomputed each frame from the same formula rebuildControls uses, so the panels line up
        // with the widgets that were placed at the last rebuild.
        Layout layout = layout();
        graphics.fill(0, 0, width, height, -301200368);
        graphics.fill(0, 0, width, HEADER_HEIGHT, -99479016);
        graphics.fill(0, Math.max(0, height - FOOTER_HEIGHT), width, height, -99479016);

        panel(graphics, layout.list());
        panel(graphics, layout.details());

        // The plan is fetched once and shared by the whole details panel for this frame.
        ProgressionPlan plan = feature.plan();
        graphics.text(
                font,
                trim(title.getString(), Math.max(1, width - 20)),
                10,
                9,
                TEXT_COLOR,
                false
        );
        graphics.text(
                font,
                trim(
                        "Build one combined plan for multiple attributes using shared owned shards, "
                                + "prices, rates, and fusions.",
                        Math.max(1, width - 20)
                ),
                10,
                23,
                MUTED_COLOR,
                false
        );

        renderAttributeList(graphics, layout, mouseX, mouseY);
        renderPlan(graphics, layout.details(), plan);
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
    }

    private void renderAttributeList(
            GuiGraphicsExtractor graphics,
            Layout layout,
            int mouseX,
            int mouseY
    ) {
        // Rows start 32 px below the list top, under the search box, and stop 22 px above the
        // bottom to leave room for the pager. mouseClicked repeats this geometry for hit testing.
        Rect list = layout.list();
        int top = list.y() + 32;
        int bottom = Math.max(top, list.bottom() - 22);
        int rowsPerPage = Math.max(1, (bottom - top) / ROW_HEIGHT);
        List<AttributeProgress> filtered = filteredAttributes();
        // Ceiling division: 47 entries at 10 rows per page give (47 + 9) / 10 = 5 pages; an empty
        // list still counts one page.
        int pages = Math.max(1, (filtered.size() + rowsPerPage - 1) / rowsPerPage);
        // Clamping here moves the page back when the filter shrinks; on page 4 of that example,
        // from = 40 and to = 47.
        attributePage = Math.clamp(attributePage, 0, pages - 1);
        int from = Math.min(filtered.size(), attributePage * rowsPerPage);
        int to = Math.min(filtered.size(), from + rowsPerPage);

        // The scissor clips rows to the list interior, and the finally block turns it off even
        // when drawing throws.
        graphics.enableScissor(list.x() + 1, top, list.right() - 1, bottom);
        try {
            for (int visible = 0; from + visible < to; visible++) {
                AttributeProgress progress = filtered.get(from + visible);
                int y = top + visible * ROW_HEIGHT;
                boolean selected = progress.key().equals(selectedKey);
                // The hover test uses the same rectangle as the highlight fill, 5 px in from each
                // side and one pixel shorter than the row.
                boolean hovered = inside(mouseX, mouseY, list.x() + 5, y, list.width() - 10, ROW_HEIGHT - 1);
                if (selected || hovered) {
                    graphics.fill(
                            list.x() + 5,
                            y,
                            list.right() - 5,
                            y + ROW_HEIGHT - 1,
                            selected ? -14142387 : -14540245
                    );
                }
                int configuredTargetLevel = feature.plannerTargetLevel(progress);
                boolean target = configuredTargetLevel > 0;
                graphics.text(
                        font,
                        trim(
                                (target ? "● " : "") + progress.shard().abilityName(),
                                Math.max(1, list.width() - 86)
                        ),
                        list.x() + 9,
                        y + 4,
                        selected ? ACCENT_COLOR : target ? GOOD_COLOR : TEXT_COLOR,
                        false
                );
                // Targeted rows show current and target tier, for example T3→7, and all of the
                // row's text is drawn in GOOD_COLOR except a selected row's name.
                String tierText = target
                        ? "T" + progress.level() + "→" + configuredTargetLevel
                        : "T" + progress.level();
                graphics.text(
                        font,
                        tierText,
                        Math.max(list.x() + 9, list.right() - font.width(tierText) - 8),
                        y + 4,
                        target ? GOOD_COLOR : MUTED_COLOR,
                        false
                );
                graphics.text(
                        font,
                        trim(progress.shard().shardName(), Math.max(1, list.width() - 18)),
                        list.x() + 9,
                        y + 14,
                        MUTED_COLOR,
                        false
                );
            }
        } finally {
            graphics.disableScissor();
        }

        // The arrows drawn at right − 39 and right − 17 fall inside the 22 px click zones that
        // mouseClicked places at right − 44 and right − 22; an arrow is drawn in BORDER_COLOR when
        // it cannot move.
        int pageY = list.bottom() - 17;
        graphics.text(font, attributePage + 1 + " / " + pages, list.x() + 8, pageY, MUTED_COLOR, false);
        graphics.text(font, "‹", list.right() - 39, pageY, attributePage > 0 ? TEXT_COLOR : BORDER_COLOR, false);
        graphics.text(font, "›", list.right() - 17, pageY, attributePage + 1 < pages ? TEXT_COLOR : BORDER_COLOR, false);
    }

    /**
     * Draws the details text top-down, each detailLine moving 12 px. Everything above
     * contentBottom is clipped, and the message line is drawn after the scissor is turned off.
     */
    private void renderPlan(GuiGraphicsExtractor graphics, Rect details, ProgressionPlan plan) {
        int x = details.x() + 8;
        int maxWidth = Math.max(1, details.width() - 16);
        int y = details.y() + 8;
        int contentBottom = Math.max(y, details.bottom() - DETAILS_CONTROL_HEIGHT);
        graphics.enableScissor(details.x() + 1, details.y() + 1, details.right() - 1, contentBottom);
        try {
            AttributeProgress selected = selected();
            if (selected == null) {
                graphics.text(font, "No attribute data is available.", x, y, WARNING_COLOR, false);
                // Returning inside try still runs the finally block, but it also skips the message
                // line below, so with no selection only this warning shows.
                return;
            }
            graphics.text(font, trim(selected.shard().abilityName(), maxWidth), x, y, ACCENT_COLOR, false);
            y += 13;
            y = detailLine(
                    graphics,
                    x,
                    y,
                    maxWidth,
                    "Current tier",
                    Integer.toString(selected.level()),
                    TEXT_COLOR
            );
            y = detailLine(
                    graphics,
                    x,
                    y,
                    maxWidth,
                    "Target tier",
                    Integer.toString(targetLevel),
                    GOOD_COLOR
            );
            y = detailLine(
                    graphics,
                    x,
                    y,
                    maxWidth,
                    "In combined plan",
                    selectedIsTarget() ? "Yes" : "No — press Add target",
                    selectedIsTarget() ? GOOD_COLOR : MUTED_COLOR
            );
            ProgressionConfig plannerConfig = ConfigManager.get().progression;
            y = detailLine(
                    graphics,
                    x,
                    y,
                    maxWidth,
                    "Objective",
                    objective().displayName(),
                    TEXT_COLOR
            );
            y = detailLine(
                    graphics,
                    x,
                    y,
                    maxWidth,
                    "Coin budget",
                    plannerConfig.plannerCoinBudget <= 0.0
                            ? "Unlimited"
                            : COINS.format(plannerConfig.plannerCoinBudget),
                    TEXT_COLOR
            );
            y = detailLine(
                    graphics,
                    x,
                    y,
                    maxWidth,
                    "Fusion limit",
                    plannerConfig.plannerFusionLimit <= 0
                            ? "Unlimited"
                            : Integer.toString(plannerConfig.plannerFusionLimit),
                    TEXT_COLOR
            );
            AcquisitionEstimate selectedRate = feature.acquisitionEstimate(selected).orElse(null);
            y = detailLine(
                    graphics,
                    x,
                    y,
                    maxWidth,
                    "Acquisition rate",
                    selectedRate == null
                            ? "Not configured"
                            : COINS.format(selectedRate.shardsPerHour())
                            + " shards/hour (" + selectedRate.source() + ")",
                    selectedRate == null ? MUTED_COLOR : GOOD_COLOR
            );
            y += 3;
            // The status line is GOOD_COLOR when the plan is ready, ACCENT_COLOR while it
            // calculates and WARNING_COLOR otherwise.
            graphics.text(
                    font,
                    trim(plan.status().displayName() + " — " + plan.message(), maxWidth),
                    x,
                    y,
                    plan.ready() ? GOOD_COLOR : plan.status() == ProgressionPlan.Status.CALCULATING
                            ? ACCENT_COLOR : WARNING_COLOR,
                    false
            );
            y += 14;
            y = detailLine(graphics, x, y, maxWidth, "Configured targets", Integer.toString(plan.targetCount()), TEXT_COLOR);
            y = detailLine(
                    graphics,
                    x,
                    y,
                    maxWidth,
                    "Required target shards",
                    Integer.toString(plan.requiredTargetShards()),
                    TEXT_COLOR
            );
            y = detailLine(
                    graphics,
                    x,
                    y,
                    maxWidth,
                    "Owned target shards used",
                    Integer.toString(plan.totalOwnedTargetShardsUsed()),
                    TEXT_COLOR
            );
            y = detailLine(
                    graphics,
                    x,
                    y,
                    maxWidth,
                    "Bazaar cost",
                    COINS.format(plan.purchaseCost()) + " coins",
                    GOOD_COLOR
            );
            y = detailLine(graphics, x, y, maxWidth, "Estimated active time", formatDuration(plan.estimatedSeconds()), TEXT_COLOR);
            y = detailLine(graphics, x, y, maxWidth, "Fusion count", Integer.toString(plan.fusionCount()), TEXT_COLOR);
            y = detailLine(graphics, x, y, maxWidth, "Search states", Integer.toString(plan.visitedStates()), MUTED_COLOR);
            FusionQueueSnapshot queue = feature.fusionQueue();
            FusionQueueReadiness readiness = feature.fusionQueueReadiness();
            y += 4;
            graphics.text(font, "Fusion queue", x, y, ACCENT_COLOR, false);
            y += 12;
            y = detailLine(
                    graphics,
                    x,
                    y,
                    maxWidth,
                    "Queue status",
                    queue.status().displayName(),
                    queue.stale()
                            ? WARNING_COLOR
                            : queue.active() ? GOOD_COLOR : TEXT_COLOR
            );
            // The progress line appears only when the queue has steps, which also keeps the step
            // counts from reading 0/0.
            if (queue.stepCount() > 0) {
                y = detailLine(
                        graphics,
                        x,
                        y,
                        maxWidth,
                        "Queue progress",
                        queue.completedFusionCount() + "/" + queue.totalFusionCount()
                                + " fusions · step " + queue.currentStepNumber()
                                + "/" + queue.stepCount(),
                        TEXT_COLOR
                );
            }
            y = detailLine(
                    graphics,
                    x,
                    y,
                    maxWidth,
                    "Current inputs",
                    readiness.summary(),
                    readiness.ready()
                            ? GOOD_COLOR
                            : readiness.applicable() ? WARNING_COLOR : MUTED_COLOR
            );
            y = detailLine(
                    graphics,
                    x,
                    y,
                    maxWidth,
                    "Prerequisites",
                    queue.prerequisiteSummary(),
                    queue.prerequisites().isEmpty() ? MUTED_COLOR : WARNING_COLOR
            );
            y += 4;
            graphics.text(font, trim("Next: " + plan.nextAction(), maxWidth), x, y, ACCENT_COLOR, false);
            y += 15;

            // Rows are 11 px apart. With 30 rows (330 px) and 200 px visible, maxScroll is 130,
            // and that clamp is the only upper bound applied to the wheel's scrolling.
            List<String> rows = planRows(plan, queue);
            int visibleHeight = Math.max(0, contentBottom - y);
            int maxScroll = Math.max(0, rows.size() * 11 - visibleHeight);
            planScroll = Math.clamp(planScroll, 0, maxScroll);
            int rowY = y - planScroll;
            for (String row : rows) {
                // Skips rows wholly outside the window; a row partly inside is drawn and the
                // scissor trims it.
                if (rowY + 10 >= y && rowY < contentBottom) {
                    graphics.text(
                            font,
                            trim(row, maxWidth),
                            x,
                            rowY,
                            row.startsWith("!") ? WARNING_COLOR : TEXT_COLOR,
                            false
                    );
                }
                rowY += 11;
            }
        } finally {
            graphics.disableScissor();
        }
        // Drawn outside the scissor, 23 px above the panel bottom. Any status message replaces the
        // default hint until the next action changes it or a new selection clears it.
        graphics.text(
                font,
                trim(
                        rateMessage.isEmpty()
                                ? "Queue controls only update guidance; they never click menus, "
                                + "move items, or perform fusions."
                                : rateMessage,
                        maxWidth
                ),
                x,
                Math.max(details.y(), details.bottom() - 23),
                MUTED_COLOR,
                false
        );
    }

    /**
     * Builds one flat list of section headings and two-space indented rows in a fixed order:
     * targets, purchases, acquisitions, fusions, prerequisites, owned shards, then warnings. The
     * returned list is an unmodifiable copy.
     */
    private static List<String> planRows(ProgressionPlan plan, FusionQueueSnapshot queue) {
        ArrayList<String> rows = new ArrayList<>();
        if (!plan.targets().isEmpty()) {
            rows.add("Targets");
            plan.targets().forEach(target -> rows.add(
                    "  " + target.name() + " T" + target.currentLevel()
                            + " → T" + target.targetLevel()
                            + (target.complete()
                            ? " — complete"
                            : " — needs " + target.requiredShards())
            ));
        }
        if (!plan.purchases().isEmpty()) {
            rows.add("Purchases");
            for (PlannerPurchase purchase : plan.purchases()) {
                rows.add(
                        "  " + purchase.amount() + "× " + purchase.shardName()
                                + " — " + COINS.format(purchase.totalCost())
                );
            }
        }
        if (!plan.acquisitions().isEmpty()) {
            rows.add("Acquire through gameplay");
            for (PlannerAcquisition acquisition : plan.acquisitions()) {
                rows.add(
                        "  " + acquisition.amount() + "× " + acquisition.shardName()
                                + " — " + formatDuration(acquisition.estimatedSeconds())
                                + " at " + COINS.format(acquisition.shardsPerHour())
                                + "/hour (" + acquisition.source() + ")"
                );
            }
        }
        if (!plan.fusions().isEmpty()) {
            rows.add("Fusions");
            for (PlannerFusionStep fusion : plan.fusions()) {
                rows.add(
                        "  " + fusion.stepNumber() + ". " + fusion.leftName()
                                + " + " + fusion.rightName()
                                + " → " + fusion.outputName()
                                + " ×" + fusion.repetitions()
                );
            }
        }
        if (!queue.prerequisites().isEmpty()) {
            rows.add("Queue prerequisites — complete manually before fusing");
            queue.prerequisites().forEach(prerequisite -> rows.add("  " + prerequisite.summary()));
        }
        if (!plan.ownedShardsUsed().isEmpty()) {
            rows.add("Owned shards consumed");
            plan.ownedShardsUsed().forEach((key, amount) ->
                    rows.add("  " + amount + "× " + key));
        }
        // The "!" prefix is what renderPlan checks to draw a row in WARNING_COLOR.
        plan.warnings().forEach(warning -> rows.add("! " + warning));
        if (rows.isEmpty()) {
            rows.add("No actions are available yet.");
        }
        return List.copyOf(rows);
    }

    /**
     * Draws a muted label and places the value 104 px to its right, or at the right edge when
     * maxWidth is smaller; returns the y for the next line. With maxWidth 200 the value gets 96
     * px, and below 104 px it shrinks to a lone ellipsis.
     */
    private int detailLine(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int maxWidth,
            String label,
            String value,
            int valueColor
    ) {
        graphics.text(font, trim(label + ":", maxWidth), x, y, MUTED_COLOR, false);
        int valueX = Math.min(x + maxWidth, x + 104);
        graphics.text(
                font,
                trim(value, Math.max(1, x + maxWidth - valueX)),
                valueX,
                y,
                valueColor,
                false
        );
        return y + 12;
    }

    /**
     * Matches a normalized substring of the key, ability name or shard name, then sorts by ability
     * name ignoring case. renderAttributeList and mouseClicked both call this, so a row's position
     * on screen maps to the same list index.
     */
    private List<AttributeProgress> filteredAttributes() {
        String query = searchField == null ? "" : normalize(searchField.getValue());
        return feature.snapshot().attributes().values().stream()
                .filter(progress ->
                        query.isEmpty()
                                || normalize(progress.key()).contains(query)
                                || normalize(progress.shard().abilityName()).contains(query)
                                || normalize(progress.shard().shardName()).contains(query)
                )
                .sorted((left, right) -> left.shard().abilityName()
                        .compareToIgnoreCase(right.shard().abilityName()))
                .toList();
    }

    /**
     * A missed lookup calls ensureSelection, which may change selectedKey and targetLevel as a
     * side effect; null comes back only when the snapshot has no attribute under the resulting
     * key.
     */
    private AttributeProgress selected() {
        AttributeProgress progress = feature.snapshot().attributes().get(selectedKey);
        if (progress != null) {
            return progress;
        }
        ensureSelection();
        return feature.snapshot().attributes().get(selectedKey);
    }

    /**
     * Falls back to the map's first key when the selected attribute has gone. It also raises
     * targetLevel when it no longer exceeds the current level: a target of 5 after the attribute
     * reaches 6 becomes the next level. It never lowers the target.
     */
    private void ensureSelection() {
        if (!feature.snapshot().attributes().containsKey(selectedKey)) {
            selectedKey = feature.snapshot().attributes().keySet().stream()
                    .findFirst()
                    .orElse("");
        }
        AttributeProgress selected = feature.snapshot().attributes().get(selectedKey);
        if (selected != null && targetLevel <= selected.level()) {
            targetLevel = selected.nextLevel();
        }
    }

    /**
     * Handles only the left button, trying list rows first and then the page arrows; anything
     * else, including widget clicks, goes to super.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        if (event.button() == 0) {
            Layout layout = layout();
            Rect list = layout.list();
            int top = list.y() + 32;
            int bottom = Math.max(top, list.bottom() - 22);
            int rowsPerPage = Math.max(1, (bottom - top) / ROW_HEIGHT);
            // The row area starts at list.y() + 32, below the search box, so a click on the box
            // never reaches this test.
            if (inside(
                    event.x(),
                    event.y(),
                    list.x() + 5,
                    top,
                    list.width() - 10,
                    bottom - top
            )) {
                // The row comes from integer division of the offset: a click 50 px below top gives
                // row 2, which on page 1 with 10 rows per page is index 12.
                int row = (int) ((event.y() - top) / ROW_HEIGHT);
                List<AttributeProgress> filtered = filteredAttributes();
                int index = attributePage * rowsPerPage + row;
                if (index >= 0 && index < filtered.size()) {
                    AttributeProgress selected = filtered.get(index);
                    selectedKey = selected.key();
                    int configuredLevel = feature.plannerTargetLevel(selected);
                    targetLevel = configuredLevel > 0
                            ? configuredLevel
                            : selected.nextLevel();
                    planScroll = 0;
                    rateMessage = "";
                    // Nulling the field makes rebuildControls fill it from the new selection's
                    // rate instead of carrying the old text over.
                    rateField = null;
                    rebuildControls();
                    return true;
                }
            }
            // Click zones are 22 px boxes on the bottom strip reserved for the pager; a zone whose
            // move is not possible falls through to super.
            int pageY = list.bottom() - 22;
            if (inside(event.x(), event.y(), list.right() - 44, pageY, 22, 22)
                    && attributePage > 0) {
                attributePage--;
                return true;
            }
            int pages = Math.max(
                    1,
                    (filteredAttributes().size() + rowsPerPage - 1) / rowsPerPage
            );
            if (inside(event.x(), event.y(), list.right() - 22, pageY, 22, 22)
                    && attributePage + 1 < pages) {
                attributePage++;
                return true;
            }
        }
        return super.mouseClicked(event, doubled);
    }

    @Override
    public boolean mouseScrolled(
            double mouseX,
            double mouseY,
            double horizontalAmount,
            double verticalAmount
    ) {
        // Every scroll event over the details panel moves 22 px whatever its magnitude, and
        // scrolling up (positive amount) moves toward the top.
        Rect details = layout().details();
        if (inside(mouseX, mouseY, details.x(), details.y(), details.width(), details.height())) {
            planScroll = Math.max(0, planScroll - (int) Math.signum(verticalAmount) * 22);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Enter is checked before super, so pressing it while the rate or search field has focus saves
     * the target instead of reaching the field.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            closeToParent();
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
            applyTarget();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Routes every close back to the parent screen.
     */
    @Override
    public void onClose() {
        closeToParent();
    }

    private void closeToParent() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Places the content between header and footer with 6 px gaps and splits the width between the
     * two panels. At width 800: available 782, list clamp(297, 190, 522) = 297, details 485. At
     * width 400: list (int)(382 × 0.43) = 164, details 218.
     */
    private Layout layout() {
        int contentY = Math.min(height, HEADER_HEIGHT + GAP);
        int contentBottom = Math.max(contentY, height - FOOTER_HEIGHT - GAP);
        int contentHeight = Math.max(1, contentBottom - contentY);
        int availableWidth = Math.max(2, width - GAP * 3);
        int listWidth = width >= 560
                ? Math.clamp((int) (availableWidth * 0.38F), 190, Math.max(190, availableWidth - 260))
                : Math.max(1, (int) (availableWidth * 0.43F));
        // Leaves at least 1 px for the details panel when the list would otherwise fill the whole
        // width.
        listWidth = Math.min(listWidth, Math.max(1, availableWidth - 1));
        int detailsWidth = Math.max(1, availableWidth - listWidth);
        // Both rectangles are clamped so they never start off screen or run past its edges.
        Rect list = new Rect(GAP, contentY, listWidth, contentHeight).clamp(width, height);
        Rect details = new Rect(
                list.right() + GAP,
                contentY,
                detailsWidth,
                contentHeight
        ).clamp(width, height);
        return new Layout(list, details);
    }

    /**
     * Fills the rectangle and then draws a 1 px border inside each edge.
     */
    private void panel(GuiGraphicsExtractor graphics, Rect rect) {
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), PANEL_COLOR);
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.y() + 1, BORDER_COLOR);
        graphics.fill(rect.x(), rect.bottom() - 1, rect.right(), rect.bottom(), BORDER_COLOR);
        graphics.fill(rect.x(), rect.y(), rect.x() + 1, rect.bottom(), BORDER_COLOR);
        graphics.fill(rect.right() - 1, rect.y(), rect.right(), rect.bottom(), BORDER_COLOR);
    }

    /**
     * Drops one trailing character at a time until the text plus an ellipsis fits. Null, empty
     * text or a non-positive width gives "", and when not even the ellipsis fits the result is the
     * ellipsis alone.
     */
    private String trim(String value, int maxWidth) {
        if (value == null || value.isEmpty() || maxWidth <= 0) {
            return "";
        }
        if (font.width(value) <= maxWidth) {
            return value;
        }
        String result = value;
        while (!result.isEmpty() && font.width(result + "…") > maxWidth) {
            result = result.substring(0, result.length() - 1);
        }
        return result + "…";
    }

    /**
     * Rounds to whole seconds with a minimum of 1, and non-finite or non-positive input gives
     * "0s". 3725.4 becomes 3725 and prints "1h 2m" without seconds; 125 prints "2m 5s"; 0.3 prints
     * "1s".
     */
    private static String formatDuration(double seconds) {
        if (!Double.isFinite(seconds) || seconds <= 0.0) {
            return "0s";
        }
        long rounded = Math.max(1L, Math.round(seconds));
        long hours = rounded / 3_600L;
        long minutes = (rounded % 3_600L) / 60L;
        long remainingSeconds = rounded % 60L;
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0L) {
            return minutes + "m " + remainingSeconds + "s";
        }
        return remainingSeconds + "s";
    }

    /**
     * Strips whitespace and lower-cases with Locale.ROOT so matching does not depend on the
     * player's locale.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    }

    private static boolean inside(
            double x,
            double y,
            int left,
            int top,
            int width,
            int height
    ) {
        // Half-open bounds, so a point on the right or bottom edge is outside; a negative width or
        // height counts as zero and matches nothing.
        return x >= left && x < left + Math.max(0, width)
                && y >= top && y < top + Math.max(0, height);
    }

    /**
     * The two panel rectangles that layout() computes for the current window size.
     */
    private record Layout(
            Rect list,
            Rect details
    ) {
    }

    /**
     * right() and bottom() are exclusive edges, consistent with the fill calls and inside().
     */
    private record Rect(
            int x,
            int y,
            int width,
            int height
    ) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        /**
         * Moves the origin into [0, screen size] and trims the size to the space left, keeping at
         * least 1 px. x = 790, width 100 on an 800 px screen gives width 10; x equal to the screen
         * width gives width 1 just past the edge.
         */
        Rect clamp(int screenWidth, int screenHeight) {
            int clampedX = Math.clamp(x, 0, Math.max(0, screenWidth));
            int clampedY = Math.clamp(y, 0, Math.max(0, screenHeight));
            int clampedWidth = Math.max(1, Math.min(width, Math.max(1, screenWidth - clampedX)));
            int clampedHeight = Math.max(1, Math.min(height, Math.max(1, screenHeight - clampedY)));
            return new Rect(clampedX, clampedY, clampedWidth, clampedHeight);
        }
    }
}
