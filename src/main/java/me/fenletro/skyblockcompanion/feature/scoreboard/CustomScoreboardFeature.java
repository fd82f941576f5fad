/*
 * Replaces the vanilla scoreboard HUD element with a configurable board whose rows are evaluated
 * on a background thread and drawn on the render thread from the most recently published result.
 * Each tick, when the refresh interval has elapsed or the config revision changed, a config
 * snapshot and HUD data are captured and posted as the single pending request. A single-threaded
 * worker drains that request and publishes the result only if it is still the newest request and
 * its revision still matches. The renderer draws that result over, or instead of, the vanilla
 * element, and falls back to vanilla when the result is stale, disabled or empty. Editor previews,
 * row previews and expression inspection run on a second single-threaded executor and hand results
 * back on the client thread.
 */
package me.fenletro.skyblockcompanion.feature.scoreboard;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import me.fenletro.skyblockcompanion.client.SkyBlockCompanionClient;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.ScoreboardAlignment;
import me.fenletro.skyblockcompanion.config.ScoreboardAnchor;
import me.fenletro.skyblockcompanion.config.ScoreboardConfig;
import me.fenletro.skyblockcompanion.config.ScoreboardRowConfig;
import me.fenletro.skyblockcompanion.feature.hudtext.expression.ExpressionEngine;
import me.fenletro.skyblockcompanion.feature.hudtext.expression.TemplateRuntime;
import me.fenletro.skyblockcompanion.feature.hudtext.model.HudDataService;
import me.fenletro.skyblockcompanion.feature.hudtext.model.HudDataSnapshot;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3x2fStack;

/** Evaluates the configured scoreboard away from rendering and draws it synchronously. */
public final class CustomScoreboardFeature {
    /**
     * Opaque white; used for all text and as the tint for head and texture icons.
     */
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    /**
     * Translucent white (alpha 0x60) for the one-pixel divider rows.
     */
    private static final int DIVIDER_COLOR = 0x60FFFFFF;
    /**
     * Height of one text line in GUI pixels. Titles, text rows and text-icon scaling are all laid
     * out against this value.
     */
    private static final int LINE_HEIGHT = 9;
    /**
     * A single daemon thread for live evaluation, so `evaluator` is never run by two live requests
     * at once. Being a daemon thread, it does not keep the JVM alive at shutdown.
     */
    private static final ExecutorService EVALUATOR =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "SkyBlockCompanion-ScoreboardExpressions");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Shared by draft previews, row previews and expression inspection. Because it has one thread,
     * `previewEvaluator` and `inspectorRuntime` are only ever used from that thread, one task at a
     * time.
     */
    private static final ExecutorService EDITOR_EVALUATOR =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "SkyBlockCompanion-ScoreboardEditor");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Holds the single instance. It is set once by `initialize` through compareAndSet and read by
     * `get`.
     */
    private static final AtomicReference<CustomScoreboardFeature> INSTANCE = new AtomicReference<>();

    private final HudDataService dataService;
    /**
     * Used only inside `drainPending`, which runs only on `EVALUATOR`.
     */
    private final ScoreboardEvaluator evaluator = new ScoreboardEvaluator();
    /**
     * A separate evaluator for editor work, so draft evaluation does not share an evaluator with
     * the live board. It is used only on `EDITOR_EVALUATOR`.
     */
    private final ScoreboardEvaluator previewEvaluator = new ScoreboardEvaluator();
    /**
     * Used only by `evaluateExpressionAsync`, on the editor thread.
     */
    private final TemplateRuntime inspectorRuntime = new TemplateRuntime(32, 128);
    /**
     * The result the renderer reads each frame. It is written by the worker, and by `tick` when
     * the board is disabled. It starts as `EvaluatedScoreboard.empty()`, the same value published
     * on disable or on a failed evaluation.
     */
    private final AtomicReference<EvaluatedScoreboard> evaluated =
            new AtomicReference<>(EvaluatedScoreboard.empty());
    /**
     * At most one queued live request. Each new tick overwrites it, so a request that was never
     * started is dropped and the worker only sees the newest one.
     */
    private final AtomicReference<EvaluationRequest> pending = new AtomicReference<>();
    private final AtomicReference<PreviewRequest> pendingPreview = new AtomicReference<>();
    /**
     * True while a drain task for `pending` is queued or running. Together with the compareAndSet
     * in `startWorker`, this keeps at most one such task alive.
     */
    private final AtomicBoolean workerRunning = new AtomicBoolean();
    /**
     * The same guard for `pendingPreview` on the editor executor.
     */
    private final AtomicBoolean previewWorkerRunning = new AtomicBoolean();
    /**
     * Increments for every live request and on disable. `drainPending` compares against it to
     * discard results of requests that were superseded.
     */
    private final AtomicLong requestSequence = new AtomicLong();
    /**
     * The newest draft-preview id. Only a callback whose id still matches this value is invoked.
     */
    private final AtomicLong previewSequence = new AtomicLong();
    /**
     * The newest row-preview id, checked in the same way on the client thread.
     */
    private final AtomicLong rowPreviewSequence = new AtomicLong();
    /**
     * The earliest nanoTime at which `tick` may evaluate again. It is reset to 0 to ask the next
     * tick to evaluate without waiting.
     */
    private long nextEvaluationNanos;
    /**
     * Volatile because the worker thread reads it when deciding whether to publish. Starting at
     * Long.MIN_VALUE makes the first tick normally count as a config change.
     */
    private volatile long observedConfigRevision = Long.MIN_VALUE;

    private CustomScoreboardFeature(HudDataService dataService) {
        this.dataService = dataService;
    }

    /** Registers the Fabric scoreboard wrapper exactly once. */
    public static CustomScoreboardFeature initialize(HudDataService dataService) {
        // The instance is built before the compareAndSet. If another call already won, this one is
        // discarded and the existing instance is returned, and only the winning call registers the
        // HUD wrapper.
        CustomScoreboardFeature feature = new CustomScoreboardFeature(dataService);
        if (!INSTANCE.compareAndSet(null, feature)) {
            return INSTANCE.get();
        }
        // The factory receives the vanilla scoreboard element and returns a replacement that keeps
        // a reference to it. That lets `renderWithVanilla` still draw vanilla when needed.
        HudElementRegistry.replaceElement(VanillaHudElements.SCOREBOARD, vanilla ->
                (graphics, deltaTracker) -> feature.renderWithVanilla(graphics, deltaTracker, vanilla));
        return feature;
    }

    public static CustomScoreboardFeature get() {
        // Callers such as `openEditor` require `initialize` to have run first; otherwise this
        // throws.
        CustomScoreboardFeature feature = INSTANCE.get();
        if (feature == null) {
            throw new IllegalStateException("Custom scoreboard has not been initialized");
        }
        return feature;
    }

    public static void openEditor(Screen parent) {
        // The current screen becomes the editor's parent, and the editor receives the registered
        // instance.
        Minecraft.getInstance().gui.setScreen(
                new ScoreboardEditorScreen(parent, get()));
    }

    public void requestImmediateRefresh() {
        // Only clears the timer. Evaluation happens on the next tick, and only if the board is
        // enabled.
        nextEvaluationNanos = 0L;
    }

    HudDataSnapshot currentSnapshot() {
        // Prefers the service's cached snapshot and captures a fresh one only when none exists.
        HudDataSnapshot current = dataService.current();
        return current != null ? current : dataService.capture(Minecraft.getInstance());
    }

    /** Evaluates an isolated draft against the latest captured HUD data. */
    long evaluatePreview(
            ScoreboardConfig draft,
            Consumer<EvaluatedScoreboard> callback) {
        Objects.requireNonNull(callback, "callback");
        // Bumping the id before queuing makes any earlier preview stale. Its callback is then
        // skipped even if its evaluation has already finished.
        long sequence = previewSequence.incrementAndGet();
        // Works on `draft.copy()` rather than the draft the editor keeps editing. A null draft
        // evaluates a new default `ScoreboardConfig`.
        ScoreboardConfig copy = draft == null ? new ScoreboardConfig() : draft.copy();
        // Data is captured on the calling thread, before the hand-off to the worker.
        HudDataSnapshot snapshot = dataService.capture(Minecraft.getInstance());
        // The preview id is passed in the slot where the live path passes the config revision.
        ScoreboardConfigSnapshot config = ScoreboardConfigSnapshot.capture(copy, sequence);
        // Replaces any preview that has not yet been picked up, so only the latest draft is
        // evaluated.
        pendingPreview.set(new PreviewRequest(sequence, config, snapshot, callback));
        startPreviewWorker();
        return sequence;
    }

    private void startPreviewWorker() {
        if (previewWorkerRunning.compareAndSet(false, true)) {
            EDITOR_EVALUATOR.execute(this::drainPendingPreviews);
        }
    }

    /**
     * Loops until the slot is empty, so drafts queued while one is being evaluated are picked up
     * by the same task.
     */
    private void drainPendingPreviews() {
        try {
            PreviewRequest request;
            while ((request = pendingPreview.getAndSet(null)) != null) {
                EvaluatedScoreboard result;
                try {
                    // Unlike the live path, the evaluation time is taken when the worker runs, not
                    // when the request was made.
                    result = previewEvaluator.evaluate(
                            request.config(),
                            request.snapshot(),
                            System.nanoTime());
                } catch (RuntimeException error) {
                    // A failure becomes a result with an empty title and no entries, carrying a
                    // message. When the exception has no message, its class name is used instead,
                    // so a message-less NullPointerException yields "Preview failed:
                    // NullPointerException".
                    result = new EvaluatedScoreboard(
                            request.sequence(),
                            request.snapshot().capturedAtNanos(),
                            "",
                            Component.empty(),
                            List.of(),
                            List.of("Preview failed: "
                                    + Objects.toString(
                                            error.getMessage(),
                                            error.getClass().getSimpleName())));
                }
                PreviewRequest completedRequest = request;
                EvaluatedScoreboard evaluatedPreview = result;
                // The callback runs on the client thread. The id check happens there, so a preview
                // superseded while this task was queued is dropped.
                Minecraft.getInstance().execute(() -> {
                    if (completedRequest.sequence() == previewSequence.get()) {
                        completedRequest.callback().accept(evaluatedPreview);
                    }
                });
            }
        } finally {
            // The flag is cleared before re-checking the slot. A request posted after the last
            // getAndSet, while the flag was still true, failed to start a worker, and this
            // re-check starts one for it.
            previewWorkerRunning.set(false);
            if (pendingPreview.get() != null) {
                startPreviewWorker();
            }
        }
    }

    /** Evaluates only the draft row against freshly captured data. */
    void evaluateRowPreview(
            ScoreboardRowConfig row,
            Consumer<List<EvaluatedScoreboard.Entry>> callback) {
        Objects.requireNonNull(callback, "callback");
        // Row previews have no pending slot. Every call queues its own task and is evaluated, but
        // only the newest call's callback is invoked.
        long sequence = rowPreviewSequence.incrementAndGet();
        // A null row is passed through to the evaluator as null.
        ScoreboardRowConfig copy = row == null ? null : row.copy();
        HudDataSnapshot snapshot = dataService.capture(Minecraft.getInstance());
        EDITOR_EVALUATOR.execute(() -> {
            List<EvaluatedScoreboard.Entry> result;
            try {
                result = previewEvaluator.evaluateRowPreview(copy, snapshot);
            } catch (RuntimeException error) {
                // On failure, the preview shows a single left-aligned error row with an empty
                // icon. The row id is taken from the row, or is empty when there is no row.
                result = List.of(new EvaluatedScoreboard.TextEntry(
                        copy == null ? "" : copy.id,
                        Component.literal("Preview error: "
                                + Objects.toString(
                                        error.getMessage(),
                                        error.getClass().getSimpleName())),
                        ScoreboardAlignment.LEFT,
                        new EvaluatedScoreboard.EmptyIcon(),
                        LINE_HEIGHT,
                        0));
            }
            List<EvaluatedScoreboard.Entry> completed = result;
            Minecraft.getInstance().execute(() -> {
                // Compared on the client thread, so any row preview requested after this one
                // suppresses this result.
                if (sequence == rowPreviewSequence.get()) {
                    callback.accept(completed);
                }
            });
        });
    }

    /** Evaluates a single expression in the editor's isolated runtime. */
    public void evaluateExpressionAsync(String source, Consumer<String> callback) {
        Objects.requireNonNull(callback, "callback");
        // The snapshot is captured even when the source turns out to be blank.
        HudDataSnapshot snapshot = dataService.capture(Minecraft.getInstance());
        // A null or blank source is answered at once on the calling thread, with no task queued.
        if (source == null || source.isBlank()) {
            callback.accept("No expression selected");
            return;
        }
        // There is no id check here, so every call's callback receives its own result.
        EDITOR_EVALUATOR.execute(() -> {
            String result;
            try {
                result = ExpressionEngine.display(
                        inspectorRuntime.evaluateExpression(snapshot, source));
            } catch (RuntimeException error) {
                // Like the preview paths, this falls back to the exception's simple class name
                // when the message is null.
                result = "Error: "
                        + Objects.toString(error.getMessage(), error.getClass().getSimpleName());
            }
            String value = result;
            Minecraft.getInstance().execute(() -> callback.accept(value));
        });
    }

    public void tick(Minecraft minecraft) {
        ScoreboardConfig config = ConfigManager.get().scoreboard;
        if (!config.enabled) {
            // When disabled, bumping the id makes the worker discard results of earlier requests.
            // Clearing the published result and the queue stops the custom board drawing.
            // Resetting the timer lets re-enabling evaluate on the next tick.
            requestSequence.incrementAndGet();
            evaluated.set(EvaluatedScoreboard.empty());
            pending.set(null);
            nextEvaluationNanos = 0L;
            return;
        }

        long now = System.nanoTime();
        long revision = ConfigManager.revision();
        boolean configChanged = revision != observedConfigRevision;
        // A new revision resets the timer, so an edited config is evaluated at once instead of
        // after the old interval.
        if (configChanged) {
            observedConfigRevision = revision;
            nextEvaluationNanos = 0L;
        }
        if (now < nextEvaluationNanos) {
            return;
        }
        // The snapshot is tagged with the revision. That tag gates both publishing in
        // `drainPending` and drawing in `renderWithVanilla`.
        ScoreboardConfigSnapshot configSnapshot =
                ScoreboardConfigSnapshot.capture(config, revision);
        // The next due time uses the snapshot's minimum refresh interval, clamped by
        // `refreshIntervalNanos`.
        nextEvaluationNanos = now + refreshIntervalNanos(configSnapshot.minimumRefreshSeconds());
        // HUD data is captured here on the tick thread; the worker only reads the snapshot.
        HudDataSnapshot dataSnapshot = dataService.capture(minecraft);
        long sequence = requestSequence.incrementAndGet();
        // Overwrites a request the worker has not yet taken, so a slow evaluation never builds up
        // a backlog.
        pending.set(new EvaluationRequest(sequence, configSnapshot, dataSnapshot, now));
        startWorker();
    }

    private void startWorker() {
        if (workerRunning.compareAndSet(false, true)) {
            EVALUATOR.execute(this::drainPending);
        }
    }

    /**
     * Runs only on `EVALUATOR`, taking the newest request each time round until none is left.
     */
    private void drainPending() {
        try {
            EvaluationRequest request;
            while ((request = pending.getAndSet(null)) != null) {
                EvaluatedScoreboard result;
                try {
                    result = evaluator.evaluate(
                            request.config(),
                            request.snapshot(),
                            request.evaluatedAtNanos());
                } catch (RuntimeException error) {
                    // A failing evaluation is logged and becomes an empty result, so the loop and
                    // worker carry on.
                    SkyBlockCompanionClient.LOGGER.warn("Failed to evaluate custom scoreboard", error);
                    result = EvaluatedScoreboard.empty();
                }
                // Results are published only for the newest request whose revision still matches
                // the one `tick` last saw. For example, if request 5 is being evaluated while tick
                // posts 6, the counter reads 6, so result 5 is dropped and 6 is taken on the next
                // loop iteration.
                if (request.sequence() == requestSequence.get()
                        && request.config().revision() == observedConfigRevision) {
                    evaluated.set(result);
                }
            }
        } finally {
            // Same release-then-recheck order as the preview worker, so a request posted during
            // shutdown of the loop is not stranded.
            workerRunning.set(false);
            if (pending.get() != null) {
                startWorker();
            }
        }
    }

    private void renderWithVanilla(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, HudElement vanilla) {
        Minecraft minecraft = Minecraft.getInstance();
        ScoreboardConfig config = ConfigManager.get().scoreboard;
        EvaluatedScoreboard scoreboard = evaluated.get();
        // With `hideWithDebugScreen` set and the debug overlay showing, the custom board is
        // hidden. The vanilla board still draws unless `hideVanillaScoreboard` is set.
        boolean debugHidden = config.enabled
                && config.hideWithDebugScreen
                && minecraft.debugEntries.isOverlayVisible();
        if (debugHidden) {
            if (!config.hideVanillaScoreboard) {
                vanilla.extractRenderState(graphics, deltaTracker);
            }
            return;
        }
        // The custom board draws only when enabled, in a world, and when the published result was
        // built for the current config revision and has content. A result from before an edit is
        // therefore not drawn until re-evaluated.
        boolean customVisible = config.enabled
                && minecraft.player != null
                && minecraft.level != null
                && scoreboard.configRevision() == ConfigManager.revision()
                && scoreboard.hasContent();
        if (!customVisible) {
            // Whenever the custom board is not shown, vanilla draws regardless of
            // `hideVanillaScoreboard`.
            vanilla.extractRenderState(graphics, deltaTracker);
            return;
        }
        if (!config.hideVanillaScoreboard) {
            // Vanilla is drawn first so the custom board lands on top of it.
            vanilla.extractRenderState(graphics, deltaTracker);
        }
        render(graphics, minecraft, config, scoreboard);
    }

    private void render(
            GuiGraphicsExtractor graphics,
            Minecraft minecraft,
            ScoreboardConfig config,
            EvaluatedScoreboard scoreboard) {
        Font font = minecraft.font;
        // Measures before placing, because right anchoring needs the final scaled width.
        Dimensions dimensions = measure(font, config, scoreboard);
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        // With `TOP_RIGHT`, `config.x` is a margin from the right edge. For example, a screen
        // width of 480, x 5 and scaled width 100 give x = 375. Otherwise x counts from the left; y
        // always counts from the top.
        int x = config.anchor == ScoreboardAnchor.TOP_RIGHT
                ? screenWidth - config.x - dimensions.scaledWidth()
                : config.x;
        int y = config.y;
        boolean scissorEnabled = config.clipOverflow;
        if (scissorEnabled) {
            // The scissor is set in screen space using the scaled size, so it matches the drawn
            // box. It also cuts off content beyond a maximum width or height.
            graphics.enableScissor(
                    x, y,
                    x + dimensions.scaledWidth(),
                    y + dimensions.scaledHeight());
        }
        Matrix3x2fStack pose = graphics.pose();
        // The push and pop sit in try/finally, so a failing row cannot leave the translate and
        // scale applied to later HUD elements.
        pose.pushMatrix();
        try {
            pose.translate(x, y);
            // Translate comes before scale, so everything below is drawn in unscaled board
            // coordinates starting at 0,0.
            pose.scale(config.scale, config.scale);
            if (config.background) {
                // The background uses unscaled dimensions; the pose scale enlarges it on screen.
                graphics.fill(0, 0, dimensions.width(), dimensions.height(), config.backgroundColor);
            }
            int contentX = config.padding;
            int contentWidth = dimensions.contentWidth();
            int cursorY = config.padding;
            if (!scoreboard.title().getString().isEmpty()) {
                int titleWidth = font.width(scoreboard.title());
                // The title is centered in the content width. The `max(0, …)` pins a title wider
                // than the content to the left edge: content 80 and title 100 give offset 0.
                graphics.text(
                        font,
                        scoreboard.title(),
                        contentX + Math.max(0, (contentWidth - titleWidth) / 2),
                        cursorY,
                        TEXT_COLOR,
                        config.shadow);
                cursorY += LINE_HEIGHT;
                // Spacing after the title is added only when rows follow. `measure` must follow
                // the same rule or the height will not match.
                if (!scoreboard.entries().isEmpty()) {
                    cursorY += config.rowSpacing;
                }
            }
            List<EvaluatedScoreboard.Entry> entries = scoreboard.entries();
            for (int index = 0; index < entries.size(); index++) {
                EvaluatedScoreboard.Entry entry = entries.get(index);
                // Each entry returns the height it used. Spacing is added only between rows, not
                // after the last one.
                cursorY += renderEntry(
                        graphics,
                        minecraft,
                        font,
                        entry,
                        contentX,
                        cursorY,
                        contentWidth,
                        config.shadow);
                if (index + 1 < entries.size()) {
                    cursorY += config.rowSpacing;
                }
            }
        } finally {
            pose.popMatrix();
            if (scissorEnabled) {
                graphics.disableScissor();
            }
        }
    }

    private int renderEntry(
            GuiGraphicsExtractor graphics,
            Minecraft minecraft,
            Font font,
            EvaluatedScoreboard.Entry entry,
            int contentX,
            int y,
            int contentWidth,
            boolean shadow) {
        return switch (entry) {
            // The alignment uses the combined width of icon, spacing and text. The icon and text
            // are each centered vertically in the row height. For example, icon size 16 gives a
            // row height of 16, an icon offset of 0 and a text offset of (16 - 9) / 2 = 3.
            case EvaluatedScoreboard.TextEntry text -> {
                boolean hasIcon = text.icon().visible();
                int iconWidth = hasIcon
                        ? iconWidth(font, text.icon(), text.iconSize())
                        : 0;
                int entryHeight = textEntryHeight(text);
                int totalWidth = font.width(text.text())
                        + iconWidth
                        + (iconWidth > 0 ? text.iconSpacing() : 0);
                int x = alignedX(contentX, contentWidth, totalWidth, text.alignment());
                if (hasIcon) {
                    int iconY = y + Math.max(0, (entryHeight - text.iconSize()) / 2);
                    renderIcon(graphics, minecraft, font, text.icon(), x, iconY, text.iconSize(), shadow);
                    x += iconWidth + text.iconSpacing();
                }
                int textY = y + Math.max(0, (entryHeight - LINE_HEIGHT) / 2);
                graphics.text(font, text.text(), x, textY, TEXT_COLOR, shadow);
                yield entryHeight;
            }
            case EvaluatedScoreboard.SpacerEntry spacer -> spacer.height();
            // A one-pixel line across the full content width; it contributes no width to
            // `measure`.
            case EvaluatedScoreboard.DividerEntry ignored -> {
                graphics.fill(
                        contentX,
                        y,
                        contentX + contentWidth,
                        y + 1,
                        DIVIDER_COLOR);
                yield 1;
            }
            case EvaluatedScoreboard.ProgressEntry progress -> {
                int x = alignedX(
                        contentX,
                        contentWidth,
                        progress.width(),
                        progress.alignment());
                graphics.fill(
                        x,
                        y,
                        x + progress.width(),
                        y + progress.height(),
                        progress.backgroundColor());
                // The filled part is rounded to whole pixels. For example, width 80 and fraction
                // 0.333 give 26.64, which rounds to 27.
                int filled = (int) Math.round(progress.width() * progress.fraction());
                if (filled > 0) {
                    graphics.fill(
                            x,
                            y,
                            x + filled,
                            y + progress.height(),
                            progress.foregroundColor());
                }
                yield progress.height();
            }
        };
    }

    /**
     * Follows the same layout as `render`: a title line plus spacing, then each entry's height
     * with spacing between rows. Natural size is content plus padding on both sides, at least 1,
     * capped by a positive maximum. Content width is then recomputed from the capped width, so
     * alignment uses the visible area. For example, content 100x50, padding 2, maximum width 80
     * and scale 1.5 give natural 104x54, size 80x54, content width 76 and scaled 120x81.
     */
    private Dimensions measure(Font font, ScoreboardConfig config, EvaluatedScoreboard scoreboard) {
        int contentWidth = scoreboard.title().getString().isEmpty() ? 0 : font.width(scoreboard.title());
        int contentHeight = scoreboard.title().getString().isEmpty() ? 0 : LINE_HEIGHT;
        if (contentHeight > 0 && !scoreboard.entries().isEmpty()) {
            contentHeight += config.rowSpacing;
        }
        for (int index = 0; index < scoreboard.entries().size(); index++) {
            EvaluatedScoreboard.Entry entry = scoreboard.entries().get(index);
            contentWidth = Math.max(contentWidth, entryWidth(font, entry));
            contentHeight += entryHeight(entry);
            if (index + 1 < scoreboard.entries().size()) {
                contentHeight += config.rowSpacing;
            }
        }
        int naturalWidth = Math.max(1, contentWidth + config.padding * 2);
        int naturalHeight = Math.max(1, contentHeight + config.padding * 2);
        int width = config.maximumWidth > 0
                ? Math.min(naturalWidth, config.maximumWidth)
                : naturalWidth;
        int height = config.maximumHeight > 0
                ? Math.min(naturalHeight, config.maximumHeight)
                : naturalHeight;
        int availableContentWidth = Math.max(
                1,
                width - config.padding * 2);
        return new Dimensions(
                width,
                height,
                availableContentWidth,
                Math.max(1, (int) Math.ceil(width * config.scale)),
                Math.max(1, (int) Math.ceil(height * config.scale)));
    }

    /**
     * Spacers and dividers add no width; the board's width comes from text, icons, progress bars
     * and the title.
     */
    private static int entryWidth(Font font, EvaluatedScoreboard.Entry entry) {
        return switch (entry) {
            case EvaluatedScoreboard.TextEntry text -> {
                int iconWidth = text.icon().visible()
                        ? iconWidth(font, text.icon(), text.iconSize())
                        : 0;
                yield font.width(text.text())
                        + iconWidth
                        + (iconWidth > 0 ? text.iconSpacing() : 0);
            }
            case EvaluatedScoreboard.ProgressEntry progress -> progress.width();
            case EvaluatedScoreboard.SpacerEntry ignored -> 0;
            case EvaluatedScoreboard.DividerEntry ignored -> 0;
        };
    }

    /**
     * Must return the same heights that `renderEntry` yields, or the measured box and the drawn
     * rows will drift apart.
     */
    private static int entryHeight(EvaluatedScoreboard.Entry entry) {
        return switch (entry) {
            case EvaluatedScoreboard.TextEntry text -> textEntryHeight(text);
            case EvaluatedScoreboard.SpacerEntry spacer -> spacer.height();
            case EvaluatedScoreboard.DividerEntry ignored -> 1;
            case EvaluatedScoreboard.ProgressEntry progress -> progress.height();
        };
    }

    private static int iconWidth(
            Font font,
            EvaluatedScoreboard.Icon icon,
            int size) {
        // A text icon is as wide as its text scaled by size / 9. For example, text 12 wide at size
        // 18 gives 24. Any other icon is a square of its size, and widths below 1 become 1.
        if (icon instanceof EvaluatedScoreboard.TextIcon text) {
            return Math.max(
                    1,
                    (int) Math.ceil(font.width(text.text()) * iconScale(size)));
        }
        return Math.max(1, size);
    }

    private static int textEntryHeight(EvaluatedScoreboard.TextEntry text) {
        // A visible icon taller than a text line makes the whole row that tall.
        return text.icon().visible()
                ? Math.max(LINE_HEIGHT, text.iconSize())
                : LINE_HEIGHT;
    }

    private static void renderIcon(
            GuiGraphicsExtractor graphics,
            Minecraft minecraft,
            Font font,
            EvaluatedScoreboard.Icon icon,
            int x,
            int y,
            int size,
            boolean shadow) {
        switch (icon) {
            // An empty icon draws nothing.
            case EvaluatedScoreboard.EmptyIcon ignored -> {
            }
            case EvaluatedScoreboard.TextIcon text -> renderScaledTextIcon(
                    graphics,
                    font,
                    text.text(),
                    x,
                    y,
                    size,
                    shadow);
            case EvaluatedScoreboard.ItemIcon item -> renderItemIcon(
                    graphics,
                    font,
                    item,
                    x,
                    y,
                    size);
            case EvaluatedScoreboard.PlayerHeadIcon head -> renderPlayerHead(
                    graphics,
                    minecraft,
                    head,
                    x,
                    y,
                    size);
            case EvaluatedScoreboard.TextureIcon texture -> renderTextureIcon(
                    graphics,
                    texture,
                    x,
                    y,
                    size);
        }
    }

    private static void renderScaledTextIcon(
            GuiGraphicsExtractor graphics,
            Font font,
            Component icon,
            int x,
            int y,
            int size,
            boolean shadow) {
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.translate(x, y);
            // Size is relative to one 9-pixel text line, so size 18 draws the text at twice its
            // normal height.
            float scale = iconScale(size);
            pose.scale(scale, scale);
            graphics.text(font, icon, 0, 0, TEXT_COLOR, shadow);
        } finally {
            pose.popMatrix();
        }
    }

    private static void renderItemIcon(
            GuiGraphicsExtractor graphics,
            Font font,
            EvaluatedScoreboard.ItemIcon icon,
            int x,
            int y,
            int size) {
        ItemStack stack = resolveItemStack(icon);
        // An unresolvable item draws nothing but keeps its reserved space.
        if (stack.isEmpty()) {
            return;
        }
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.translate(x, y);
            // Item rendering uses a 16-pixel square, so the pose scales it to `size`. Size 8
            // halves it, and count decorations are scaled with it.
            float scale = size / 16.0f;
            pose.scale(scale, scale);
            graphics.item(stack, 0, 0);
            if (icon.showCount()) {
                graphics.itemDecorations(font, stack, 0, 0, null);
            }
        } finally {
            pose.popMatrix();
        }
    }

    private static ItemStack resolveItemStack(
            EvaluatedScoreboard.ItemIcon icon) {
        // Order of preference: the item's render stack if it is not empty, then `itemId`, then the
        // item's type. Unknown or air ids, and ids that fail to parse, resolve to an empty stack.
        if (icon.item() != null && !icon.item().renderStack().isEmpty()) {
            return icon.item().renderStack();
        }
        String itemId = icon.itemId();
        if (itemId.isBlank() && icon.item() != null) {
            itemId = icon.item().type();
        }
        if (itemId.isBlank()) {
            return ItemStack.EMPTY;
        }
        try {
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId));
            return item == null || item == Items.AIR
                    ? ItemStack.EMPTY
                    : new ItemStack(item);
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    private static void renderPlayerHead(
            GuiGraphicsExtractor graphics,
            Minecraft minecraft,
            EvaluatedScoreboard.PlayerHeadIcon icon,
            int x,
            int y,
            int size) {
        // Prefers the tab-list entry, using its skin and combining the icon's hat setting with the
        // player's own. Otherwise, a UUID selector shows the default skin for that UUID. Anything
        // else draws nothing.
        PlayerInfo info = resolvePlayerInfo(minecraft, icon.selector());
        if (info != null) {
            PlayerFaceExtractor.extractRenderState(
                    graphics,
                    info.getSkin().body().texturePath(),
                    x,
                    y,
                    size,
                    icon.showHat() && info.showHat(),
                    false,
                    TEXT_COLOR);
            return;
        }
        UUID uuid = parseUuid(icon.selector());
        if (uuid != null) {
            PlayerSkin skin = DefaultPlayerSkin.get(uuid);
            PlayerFaceExtractor.extractRenderState(
                    graphics,
                    skin.body().texturePath(),
                    x,
                    y,
                    size,
                    icon.showHat(),
                    false,
                    TEXT_COLOR);
        }
    }

    private static PlayerInfo resolvePlayerInfo(Minecraft minecraft, String selector) {
        // Needs a connection for the lookup. A null or blank selector finds nothing.
        if (minecraft.getConnection() == null || selector == null || selector.isBlank()) {
            return null;
        }
        String normalized = selector.strip();
        // "self", "local" and "player" (in any case) refer to the local player's name. Without a
        // local player, the word itself is looked up as a name.
        if ((normalized.equalsIgnoreCase("self")
                || normalized.equalsIgnoreCase("local")
                || normalized.equalsIgnoreCase("player"))
                && minecraft.player != null) {
            normalized = minecraft.player.getName().getString();
        }
        UUID uuid = parseUuid(normalized);
        if (uuid != null) {
            // A UUID selector is looked up only when it is the local player's UUID. Any other UUID
            // returns null, so the caller falls back to a default skin.
            if (minecraft.player == null || !uuid.equals(minecraft.player.getUUID())) {
                return null;
            }
            normalized = minecraft.player.getName().getString();
        }
        return minecraft.getConnection().getPlayerInfo(normalized);
    }

    private static UUID parseUuid(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Surrounding whitespace is stripped first. Any string that fails to parse gives null
            // rather than throwing.
            return UUID.fromString(value.strip());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static void renderTextureIcon(
            GuiGraphicsExtractor graphics,
            EvaluatedScoreboard.TextureIcon icon,
            int x,
            int y,
            int size) {
        try {
            Identifier identifier = Identifier.parse(icon.identifier());
            // Blits the region of size regionWidth by regionHeight at u,v, within a texture of the
            // given size, into a size-by-size square.
            graphics.blit(
                    RenderPipelines.GUI_TEXTURED,
                    identifier,
                    x,
                    y,
                    icon.u(),
                    icon.v(),
                    size,
                    size,
                    icon.regionWidth(),
                    icon.regionHeight(),
                    icon.textureWidth(),
                    icon.textureHeight(),
                    TEXT_COLOR);
        } catch (RuntimeException ignored) {
            // An invalid identifier drops only the icon.
        }
    }

    private static float iconScale(int size) {
        // Scale relative to the 9-pixel line height; sizes below 1 are treated as 1.
        return Math.max(1, size) / 9.0f;
    }

    private static int alignedX(
            int contentX,
            int contentWidth,
            int elementWidth,
            ScoreboardAlignment alignment) {
        return switch (alignment) {
            case LEFT -> contentX;
            // Center and right alignment clamp to the left edge when the element is wider than the
            // content area.
            case CENTER -> contentX + Math.max(0, (contentWidth - elementWidth) / 2);
            case RIGHT -> contentX + Math.max(0, contentWidth - elementWidth);
        };
    }

    private static long refreshIntervalNanos(double seconds) {
        // Converts seconds to nanoseconds, with a floor of 50 ms. For example, 0.01 s gives
        // 10,000,000 ns, which is raised to 50,000,000; 2.5 s gives 2,500,000,000.
        return Math.max(50_000_000L, (long) (seconds * 1_000_000_000D));
    }

    /**
     * `evaluatedAtNanos` is the tick's timestamp, so live results are evaluated as of the time the
     * request was made, not when the worker runs.
     */
    private record EvaluationRequest(
            long sequence,
            ScoreboardConfigSnapshot config,
            HudDataSnapshot snapshot,
            long evaluatedAtNanos) {
    }

    /**
     * Carries its own callback, which is invoked only if its id is still the newest when the
     * result reaches the client thread.
     */
    private record PreviewRequest(
            long sequence,
            ScoreboardConfigSnapshot config,
            HudDataSnapshot snapshot,
            Consumer<EvaluatedScoreboard> callback) {
    }

    /**
     * Width, height and content width are unscaled board units used for drawing inside the pose.
     * The scaled values are screen-space sizes for anchoring and the scissor.
     */
    private record Dimensions(
            int width,
            int height,
            int contentWidth,
            int scaledWidth,
            int scaledHeight) {
    }
}
