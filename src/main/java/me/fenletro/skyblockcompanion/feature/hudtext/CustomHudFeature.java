/*
 * Evaluates user-configured text widgets against captured HUD data on one background thread and
 * draws the latest results on the HUD after the chat layer. tick runs on the client thread: it
 * decides which widgets are due by their refresh interval, copies their config into immutable
 * requests, captures a snapshot and hands the batch to the evaluator. The evaluator stores each
 * result in a per-widget atomic slot, and render only reads those slots. Preview and
 * single-expression requests use the same thread and post their results back through
 * Minecraft.execute. Static geometry helpers convert between stored offsets and screen positions
 * for both the HUD renderer and the layout editor adapter.
 */
package me.fenletro.skyblockcompanion.feature.hudtext;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.HudTextAnchor;
import me.fenletro.skyblockcompanion.config.HudTextConfig;
import me.fenletro.skyblockcompanion.config.HudTextWidgetConfig;
import me.fenletro.skyblockcompanion.feature.hudlayout.HudLayoutEditorScreen;
import me.fenletro.skyblockcompanion.feature.hudlayout.HudLayoutElement;
import me.fenletro.skyblockcompanion.feature.hudlayout.HudLayoutRegistry;
import me.fenletro.skyblockcompanion.feature.hudtext.editor.HudTextEditorScreen;
import me.fenletro.skyblockcompanion.feature.hudtext.editor.HudTextPlacementScreen;
import me.fenletro.skyblockcompanion.feature.hudtext.expression.ExpressionEngine;
import me.fenletro.skyblockcompanion.feature.hudtext.expression.TemplateRuntime;
import me.fenletro.skyblockcompanion.feature.hudtext.model.HudDataService;
import me.fenletro.skyblockcompanion.feature.hudtext.model.HudDataSnapshot;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

public final class CustomHudFeature {
    /**
     * Scaled on-screen size of the whole box, background padding included, as computed by
     * measureWidget.
     */
    public record WidgetSize(int width, int height) {}
    /**
     * Top-left of the scaled text content, not of the background box; bounds subtracts the padding
     * to get the box.
     */
    public record WidgetPosition(int x, int y) {}

    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("skyblockcompanion", "custom_hud_text");
    private static final KeyMapping.Category KEY_CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("skyblockcompanion", "main"));
    /**
     * Built when the class loads, with no default key bound.
     */
    private static final KeyMapping OPEN_EDITOR = KeyMappingHelper.registerKeyMapping(new KeyMapping(
        "key.skyblockcompanion.open_hud_text_editor",
        InputConstants.UNKNOWN.getValue(),
        KEY_CATEGORY
    ));
    /**
     * A single daemon thread, so all evaluations run one after another and the thread doesn't keep
     * the process alive on exit.
     */
    private static final ExecutorService EVALUATOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SkyBlockCompanion-HudExpressions");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set once by initialize through compareAndSet.
     */
    private static final AtomicReference<CustomHudFeature> INSTANCE = new AtomicReference<>();
    /**
     * 250 ms: while an editor screen is open, a snapshot is captured at most this often, even if
     * no widget is due.
     */
    private static final long EDITOR_SNAPSHOT_INTERVAL_NANOS = 250_000_000L;

    private final HudDataService dataService;
    private final ConcurrentHashMap<String, RuntimeWidget> runtimeWidgets = new ConcurrentHashMap<>();
    /**
     * Used only inside tasks run on the evaluator thread.
     */
    private final TemplateRuntime templateRuntime = new TemplateRuntime(256, 256);
    /**
     * True from the moment a batch is claimed until evaluateBatch finishes, so at most one batch
     * is queued or running at a time.
     */
    private final AtomicBoolean evaluationInFlight = new AtomicBoolean();
    /**
     * Starts true, so the first tick that reaches the scheduling loop evaluates every enabled
     * widget regardless of its schedule.
     */
    private final AtomicBoolean immediateRefresh = new AtomicBoolean(true);
    /**
     * Bumped for each preview request; a preview callback fires only if no newer preview was
     * requested in the meantime.
     */
    private final AtomicLong previewSequence = new AtomicLong();
    /**
     * Touched only by tick; zero means the next tick with an editor open captures immediately.
     */
    private long nextEditorSnapshotNanos;

    private CustomHudFeature(HudDataService dataService) {
        this.dataService = dataService;
    }

    /**
     * Only the first call attaches the render callback and registers the layout provider. Later
     * calls throw away their new object and return the existing instance.
     */
    public static CustomHudFeature initialize(HudDataService dataService) {
        CustomHudFeature feature = new CustomHudFeature(dataService);
        if (!INSTANCE.compareAndSet(null, feature)) {
            return INSTANCE.get();
        }
        HudElementRegistry.attachElementAfter(VanillaHudElements.CHAT, HUD_ID, feature::render);
        HudLayoutRegistry.register("custom_hud_text", feature::layoutElements);
        return feature;
    }

    public static CustomHudFeature get() {
        CustomHudFeature feature = INSTANCE.get();
        if (feature == null) {
            throw new IllegalStateException("Custom HUD text has not been initialized");
        }
        return feature;
    }

    public static void openEditor(Screen parent) {
        Minecraft.getInstance().gui.setScreen(new HudTextEditorScreen(parent, get()));
    }

    public void tick(Minecraft minecraft) {
        while (OPEN_EDITOR.consumeClick()) {
            openEditor(minecraft.gui.screen());
        }

        HudTextConfig config = ConfigManager.get().hudText;
        long now = System.nanoTime();
        // The same three screens suppress drawing in render.
        boolean hudEditorOpen = minecraft.gui.screen() instanceof HudTextEditorScreen
            || minecraft.gui.screen() instanceof HudTextPlacementScreen
            || minecraft.gui.screen() instanceof HudLayoutEditorScreen;
        // With an editor open, a snapshot is due every 250 ms. Closing the editor resets the
        // deadline, so reopening it captures on the first tick.
        boolean editorSnapshotDue = hudEditorOpen && now >= nextEditorSnapshotNanos;
        if (editorSnapshotDue) {
            nextEditorSnapshotNanos = now + EDITOR_SNAPSHOT_INTERVAL_NANOS;
        } else if (!hudEditorOpen) {
            nextEditorSnapshotNanos = 0L;
        }
        // When disabled or empty, every cached result is dropped so nothing stale reappears later,
        // but editors still get fresh data.
        if (!config.enabled || config.widgets.isEmpty()) {
            runtimeWidgets.clear();
            if (editorSnapshotDue) {
                dataService.capture(minecraft);
            }
            return;
        }

        // Consumed here, so one request forces exactly one full pass; while the feature is
        // disabled the early return above leaves the flag set.
        boolean force = immediateRefresh.getAndSet(false);
        ArrayList<WidgetRequest> due = new ArrayList<>();
        // Disabled widgets are included, so their cached results survive being switched off; only
        // widgets removed from the config lose theirs.
        Set<String> activeWidgetIds = new HashSet<>(config.widgets.size());
        for (HudTextWidgetConfig widget : config.widgets) {
            activeWidgetIds.add(widget.id);
            if (!widget.enabled) {
                continue;
            }
            RuntimeWidget runtime = runtimeWidgets.computeIfAbsent(widget.id, ignored -> new RuntimeWidget());
            // A zero or negative per-widget interval falls back to the config default.
            double refreshSeconds = widget.refreshSeconds > 0.0D
                ? widget.refreshSeconds
                : config.defaultRefreshSeconds;
            // A forced pass ignores the schedule; otherwise a widget waits until its deadline.
            if (!force && now < runtime.nextEvaluationNanos) {
                continue;
            }
            // The widget is rescheduled before submission, so if a batch is still in flight below,
            // this request is dropped and the widget waits a whole interval.
            runtime.nextEvaluationNanos = now + refreshIntervalNanos(refreshSeconds);
            // Copied so the evaluator thread never reads the mutable config object.
            due.add(WidgetRequest.copyOf(widget));
        }
        // Removes state for ids no longer in the config.
        runtimeWidgets.keySet().removeIf(id -> !activeWidgetIds.contains(id));

        // The flag is claimed only when something is due, so an empty batch never blocks the next
        // one.
        boolean submitEvaluation = !due.isEmpty() && evaluationInFlight.compareAndSet(false, true);
        if (!editorSnapshotDue && !submitEvaluation) {
            return;
        }
        // One snapshot serves both the editor refresh and the batch, so every widget in a batch
        // sees the same data.
        HudDataSnapshot captured = dataService.capture(minecraft);
        if (submitEvaluation) {
            EVALUATOR.execute(() -> evaluateBatch(due, captured));
        }
    }

    /**
     * Sets a 50 ms floor: for example, 0.01 s gives 10,000,000 ns, which is raised to 50,000,000.
     * A zero or negative interval also ends up at 50 ms.
     */
    private static long refreshIntervalNanos(double refreshSeconds) {
        return Math.max(50_000_000L, (long) (refreshSeconds * 1_000_000_000D));
    }

    /**
     * Picked up by the next tick that gets past the disabled check.
     */
    public void requestImmediateRefresh() {
        immediateRefresh.set(true);
    }

    public HudDataSnapshot currentSnapshot() {
        return dataService.current();
    }

    /**
     * Returns an invisible empty result for ids that were never evaluated or were pruned; a
     * disabled widget keeps its last result.
     */
    public EvaluatedWidget evaluatedWidget(String id) {
        RuntimeWidget widget = runtimeWidgets.get(id);
        return widget == null ? EvaluatedWidget.empty() : widget.evaluated.get();
    }

    /**
     * Shares the sequence counter with evaluatePreviews, so it also supersedes any pending
     * multi-widget preview.
     */
    public long evaluatePreview(HudTextWidgetConfig widget, Consumer<EvaluatedWidget> callback) {
        return evaluatePreviews(List.of(widget), evaluated -> callback.accept(
            evaluated.getOrDefault(widget.id, EvaluatedWidget.empty())
        ));
    }

    public long evaluatePreviews(List<HudTextWidgetConfig> widgets, Consumer<Map<String, EvaluatedWidget>> callback) {
        long sequence = previewSequence.incrementAndGet();
        List<WidgetRequest> requests = widgets.stream()
            .map(WidgetRequest::copyOf)
            .toList();
        HudDataSnapshot current = dataService.current();
        // Without a current snapshot, the snapshot is captured on the caller's thread before
        // queuing.
        if (current == null) {
            Minecraft minecraft = Minecraft.getInstance();
            current = dataService.capture(minecraft);
        }
        HudDataSnapshot captured = current;
        EVALUATOR.execute(() -> {
            LinkedHashMap<String, EvaluatedWidget> evaluated = new LinkedHashMap<>();
            for (WidgetRequest request : requests) {
                // Widgets with the same id keep only the last one's result.
                evaluated.put(request.id(), evaluate(request, captured));
            }
            Map<String, EvaluatedWidget> result = Map.copyOf(evaluated);
            // Delivered on the client thread, and silently dropped if a newer preview started
            // after this one.
            Minecraft.getInstance().execute(() -> {
                if (sequence == previewSequence.get()) {
                    callback.accept(result);
                }
            });
        });
        // The caller gets the sequence number to match against later requests.
        return sequence;
    }

    public void evaluateExpressionAsync(String source, Consumer<String> callback) {
        HudDataSnapshot current = dataService.current();
        // This path never captures. With no snapshot or a blank source, the callback runs at once
        // on the calling thread; otherwise it runs later on the client thread.
        if (current == null || source == null || source.isBlank()) {
            callback.accept("No current value");
            return;
        }
        EVALUATOR.execute(() -> {
            String result;
            try {
                Object value = templateRuntime.evaluateExpression(current, source);
                result = ExpressionEngine.display(value);
            } catch (RuntimeException error) {
                // Errors become display text instead of propagating; a null message shows as
                // "unknown error".
                result = "Error: " + Objects.toString(error.getMessage(), "unknown error");
            }
            String evaluated = result;
            Minecraft.getInstance().execute(() -> callback.accept(evaluated));
        });
    }

    private void evaluateBatch(List<WidgetRequest> due, HudDataSnapshot captured) {
        try {
            // Each result is published as soon as it is computed, so render can show part of a
            // batch before the rest finishes.
            for (WidgetRequest request : due) {
                runtimeWidgets.computeIfAbsent(request.id(), ignored -> new RuntimeWidget())
                    .evaluated
                    .set(evaluate(request, captured));
            }
        } finally {
            // Runs in finally, so tick can submit again even if a request throws.
            evaluationInFlight.set(false);
        }
    }

    private EvaluatedWidget evaluate(WidgetRequest request, HudDataSnapshot captured) {
        try {
            TemplateRuntime.EvaluatedText evaluated = templateRuntime.evaluate(
                captured,
                request.template(),
                request.visibilityExpression(),
                request.color()
            );
            return new EvaluatedWidget(
                evaluated.visible(),
                evaluated.lines(),
                evaluated.diagnostics(),
                captured.capturedAtNanos()
            );
        } catch (RuntimeException error) {
            // A runtime failure becomes a visible one-line widget, and the same text is recorded
            // as its diagnostic.
            Component message = Component.literal("[HUD error: " + Objects.toString(error.getMessage(), "unknown error") + "]");
            return new EvaluatedWidget(true, List.of(message), List.of(message.getString()), captured.capturedAtNanos());
        }
    }

    private void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        HudTextConfig config = ConfigManager.get().hudText;
        // Drawing is suppressed while an editor screen is open.
        if (!config.enabled
            || minecraft.gui.screen() instanceof HudTextEditorScreen
            || minecraft.gui.screen() instanceof HudTextPlacementScreen
            || minecraft.gui.screen() instanceof HudLayoutEditorScreen) {
            return;
        }
        if (config.hideWithDebugScreen && minecraft.debugEntries.isOverlayVisible()) {
            return;
        }
        Font font = minecraft.font;
        for (HudTextWidgetConfig widget : config.widgets) {
            if (!widget.enabled) {
                continue;
            }
            // Only cached results are read here; no evaluation happens while drawing.
            EvaluatedWidget evaluated = evaluatedWidget(widget.id);
            if (!evaluated.visible() || evaluated.lines().isEmpty()) {
                continue;
            }
            renderWidget(graphics, font, widget, evaluated.lines());
        }
    }

    public static void renderWidget(
        GuiGraphicsExtractor graphics,
        Font font,
        HudTextWidgetConfig widget,
        List<Component> lines
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        renderWidget(
            graphics,
            font,
            widget,
            lines,
            minecraft.getWindow().getGuiScaledWidth(),
            minecraft.getWindow().getGuiScaledHeight()
        );
    }

    public static void renderWidget(
        GuiGraphicsExtractor graphics,
        Font font,
        HudTextWidgetConfig widget,
        List<Component> lines,
        int screenWidth,
        int screenHeight
    ) {
        // Unscaled content size: the widest line, and 10 px per line minus 1. For example, 3 lines
        // give 29, and zero lines still count as one.
        int width = lines.stream().mapToInt(font::width).max().orElse(0);
        int height = Math.max(1, lines.size()) * 10 - 1;
        WidgetPosition position = resolveWidgetPosition(font, widget, lines, screenWidth, screenHeight);

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            // Translating before scaling keeps the position in screen units while the text and
            // background scale around it.
            pose.translate(position.x(), position.y());
            pose.scale(widget.scale, widget.scale);
            if (widget.background) {
                // The background extends 3 unscaled px on each side of the text.
                graphics.fill(-3, -3, width + 3, height + 3, widget.backgroundColor);
            }
            for (int line = 0; line < lines.size(); line++) {
                graphics.text(font, lines.get(line), 0, line * 10, widget.color, widget.shadow);
            }
        } finally {
            // Popped in finally, so a failed draw leaves the shared pose stack balanced.
            pose.popMatrix();
        }
    }

    /**
     * For SCREEN_CENTER, x and y are offsets from centering the padded box, plus padding to reach
     * the text origin. For example, a 320-wide screen, a 100-wide box, offset 0 and padding 3 give
     * (320-100)/2+0+3 = 113. Every other anchor uses x and y directly.
     */
    public static WidgetPosition resolveWidgetPosition(
        Font font,
        HudTextWidgetConfig widget,
        List<Component> lines,
        int screenWidth,
        int screenHeight
    ) {
        WidgetSize size = measureWidget(font, widget, lines);
        int padding = scaledPadding(widget);
        if (widget.anchor == HudTextAnchor.SCREEN_CENTER) {
            return new WidgetPosition(
                (screenWidth - size.width()) / 2 + widget.x + padding,
                (screenHeight - size.height()) / 2 + widget.y + padding
            );
        }
        return new WidgetPosition(widget.x, widget.y);
    }

    /**
     * Inverse of resolveWidgetPosition: it clamps the requested text origin so the padded box
     * stays on screen, then stores it in the anchor's terms. For example, with a 320-wide screen,
     * a 100-wide box and padding 3, x ranges 3..223; a request of 250 clamps to 223, and
     * SCREEN_CENTER stores 223-(110+3) = 110.
     */
    public static void setWidgetScreenPosition(
        Font font,
        HudTextWidgetConfig widget,
        List<Component> lines,
        int screenWidth,
        int screenHeight,
        int requestedX,
        int requestedY
    ) {
        WidgetSize size = measureWidget(font, widget, lines);
        int padding = scaledPadding(widget);
        int minimumX = padding;
        int minimumY = padding;
        // Taking the max keeps the range valid when the box is larger than the screen, since
        // Math.clamp throws if the minimum exceeds the maximum; the box is then pinned to the
        // top-left.
        int maximumX = Math.max(minimumX, screenWidth - size.width() + padding);
        int maximumY = Math.max(minimumY, screenHeight - size.height() + padding);
        int resolvedX = Math.clamp(requestedX, minimumX, maximumX);
        int resolvedY = Math.clamp(requestedY, minimumY, maximumY);
        if (widget.anchor == HudTextAnchor.SCREEN_CENTER) {
            widget.x = resolvedX - ((screenWidth - size.width()) / 2 + padding);
            widget.y = resolvedY - ((screenHeight - size.height()) / 2 + padding);
            return;
        }
        widget.x = resolvedX;
        widget.y = resolvedY;
    }

    /**
     * The scaled 3 px margin, rounded up and at least 1 when there is a background; for example,
     * scale 0.5 gives ceil(1.5) = 2.
     */
    private static int scaledPadding(HudTextWidgetConfig widget) {
        return widget.background ? Math.max(1, (int) Math.ceil(3.0F * widget.scale)) : 0;
    }

    /**
     * Padded content size times scale, rounded up and at least 1. For example, a widest line of
     * 50, 2 lines, a background and scale 1.5 give width ceil(56*1.5) = 84 and height ceil(25*1.5)
     * = 38.
     */
    public static WidgetSize measureWidget(Font font, HudTextWidgetConfig widget, List<Component> lines) {
        int contentWidth = lines.stream().mapToInt(font::width).max().orElse(0);
        int contentHeight = Math.max(1, lines.size()) * 10 - 1;
        float padding = widget.background ? 3.0F : 0.0F;
        int width = Math.max(1, (int) Math.ceil((contentWidth + padding * 2.0F) * widget.scale));
        int height = Math.max(1, (int) Math.ceil((contentHeight + padding * 2.0F) * widget.scale));
        return new WidgetSize(width, height);
    }

    /**
     * Builds fresh adapters from the live config list on every call. Each adapter wraps the config
     * object itself, so editor changes write straight into the config.
     */
    private List<HudLayoutElement> layoutElements() {
        List<HudTextWidgetConfig> widgets = ConfigManager.get().hudText.widgets;
        ArrayList<HudLayoutElement> elements = new ArrayList<>(widgets.size());
        for (int index = 0; index < widgets.size(); index++) {
            HudTextWidgetConfig widget = widgets.get(index);
            elements.add(new HudTextLayoutElement(widget, index));
        }
        return List.copyOf(elements);
    }

    /**
     * Uses the last evaluated lines even when the visibility expression hides them. With no text
     * at all, two placeholder lines stand in, so the editor has something to size and draw.
     */
    private List<Component> layoutPreviewLines(HudTextWidgetConfig widget) {
        EvaluatedWidget evaluated = evaluatedWidget(widget.id);
        if (!evaluated.lines().isEmpty()) {
            return evaluated.lines();
        }
        return List.of(
            Component.literal(widget.name),
            Component.literal("Custom HUD text preview")
        );
    }

    /**
     * Per-widget state: tick reads and writes the schedule on the client thread, while the
     * evaluator writes results.
     */
    private static final class RuntimeWidget {
        private final AtomicReference<EvaluatedWidget> evaluated = new AtomicReference<>(EvaluatedWidget.empty());
        private volatile long nextEvaluationNanos;
    }

    /**
     * capturedAtNanos comes from the snapshot the result was computed from, and is 0 for the empty
     * result.
     */
    public record EvaluatedWidget(
        boolean visible,
        List<Component> lines,
        List<String> diagnostics,
        long capturedAtNanos
    ) {
        public EvaluatedWidget {
            // List.copyOf makes the record immutable and rejects null lists or elements.
            lines = List.copyOf(lines);
            diagnostics = List.copyOf(diagnostics);
        }

        public static EvaluatedWidget empty() {
            return new EvaluatedWidget(false, List.of(), List.of(), 0L);
        }
    }

    /**
     * Adapts one config widget and its list index to the layout editor's element interface.
     */
    private final class HudTextLayoutElement implements HudLayoutElement {
        private final HudTextWidgetConfig widget;
        private final int index;

        private HudTextLayoutElement(HudTextWidgetConfig widget, int index) {
            this.widget = widget;
            this.index = index;
        }

        @Override
        public String id() {
            // The prefix keeps these ids apart from other providers' ids when the registry
            // deduplicates.
            return "custom_hud_text/" + widget.id;
        }

        @Override
        public Component name() {
            return Component.literal(widget.name);
        }

        @Override
        public Component group() {
            return Component.literal("Custom HUD Text");
        }

        @Override
        public Component description() {
            return Component.literal("Expression-backed text widget");
        }

        @Override
        public boolean enabled() {
            return widget.enabled;
        }

        @Override
        public void setEnabled(boolean enabled) {
            widget.enabled = enabled;
            // Forces the next tick to evaluate everything, so a re-enabled widget shows text
            // without waiting for its interval.
            requestImmediateRefresh();
        }

        @Override
        public int x() {
            // Each call recomputes the full position from the current preview lines and window
            // size.
            Minecraft minecraft = Minecraft.getInstance();
            return resolveWidgetPosition(
                minecraft.font,
                widget,
                layoutPreviewLines(widget),
                minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight()
            ).x();
        }

        @Override
        public int y() {
            Minecraft minecraft = Minecraft.getInstance();
            return resolveWidgetPosition(
                minecraft.font,
                widget,
                layoutPreviewLines(widget),
                minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight()
            ).y();
        }

        @Override
        public float scale() {
            return widget.scale;
        }

        @Override
        public void setPosition(int x, int y) {
            // The requested point is clamped on screen and converted back to the widget's anchor
            // offsets.
            Minecraft minecraft = Minecraft.getInstance();
            setWidgetScreenPosition(
                minecraft.font,
                widget,
                layoutPreviewLines(widget),
                minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight(),
                x,
                y
            );
        }

        @Override
        public void resetPosition() {
            // Centered widgets return to the exact center; others stagger 8 px per list index from
            // (6,6), so index 2 lands at (22,22).
            if (widget.anchor == HudTextAnchor.SCREEN_CENTER) {
                widget.x = 0;
                widget.y = 0;
            } else {
                widget.x = 6 + index * 8;
                widget.y = 6 + index * 8;
            }
        }

        @Override
        public Bounds bounds(Minecraft minecraft) {
            List<Component> lines = layoutPreviewLines(widget);
            WidgetSize size = measureWidget(minecraft.font, widget, lines);
            int padding = scaledPadding(widget);
            WidgetPosition position = resolveWidgetPosition(
                minecraft.font,
                widget,
                lines,
                minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight()
            );
            // Starts one scaled padding before the text origin, so the box covers the drawn
            // background.
            return new Bounds(position.x() - padding, position.y() - padding, size.width(), size.height());
        }

        @Override
        public void renderPreview(GuiGraphicsExtractor graphics, Minecraft minecraft) {
            // Draws whatever the enabled flag and the visibility result say.
            renderWidget(
                graphics,
                minecraft.font,
                widget,
                layoutPreviewLines(widget),
                minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight()
            );
        }
    }

    /**
     * Immutable copy of only the fields the evaluator needs.
     */
    private record WidgetRequest(
        String id,
        String template,
        String visibilityExpression,
        int color
    ) {
        private static WidgetRequest copyOf(HudTextWidgetConfig widget) {
            return new WidgetRequest(
                widget.id,
                widget.template,
                widget.visibilityExpression,
                widget.color
            );
        }
    }
}
