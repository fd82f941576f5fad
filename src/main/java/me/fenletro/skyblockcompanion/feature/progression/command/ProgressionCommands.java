/*
 * Registers the client-side /progression command tree and turns each subcommand into calls on a
 * ProgressionFeature, then reports the outcome to the player as chat feedback or as an error.
 * Every attribute argument is a single word that tab-completes from the feature's suggestion keys,
 * and every handler that takes one resolves it with resolveAttribute. Handlers return 1 on success
 * and 0 after sending an error, and that int becomes the command result. Queue subcommands hand
 * all the work to the feature and only format the FusionQueueActionResult it returns, while
 * inspect and the plan and rate listings read the feature's current snapshot. This class holds no
 * state of its own; every change goes through the feature.
 */
package me.fenletro.skyblockcompanion.feature.progression.command;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import me.fenletro.skyblockcompanion.feature.progression.ProgressionFeature;
import me.fenletro.skyblockcompanion.feature.progression.model.AttributeProgress;
import me.fenletro.skyblockcompanion.feature.progression.model.ShardProgress;
import me.fenletro.skyblockcompanion.feature.progression.planner.AcquisitionEstimate;
import me.fenletro.skyblockcompanion.feature.progression.queue.FusionQueueActionResult;
import me.fenletro.skyblockcompanion.feature.progression.queue.FusionQueuePrerequisite;
import me.fenletro.skyblockcompanion.feature.progression.queue.FusionQueueReadiness;
import me.fenletro.skyblockcompanion.feature.progression.queue.FusionQueueSnapshot;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client-side commands for progression.
 */
public final class ProgressionCommands {
    private ProgressionCommands() {
    }

    /**
     * The tree is built only when the client fires its command registration event. Every handler
     * lambda captures this feature instance, so each command acts on the state the feature holds
     * when the command runs, not when it was registered.
     */
    public static void register(ProgressionFeature feature) {
        // The tree has several traps. Under "plan", the literals list, clear, add and remove sit
        // beside a bare attribute argument, and Brigadier prefers a matching literal, so an
        // attribute keyed exactly "list", "clear", "add" or "remove" cannot be planned through the
        // bare form. Leaving out the optional level passes 0, which the handlers raise to the next
        // tier. Argument bounds are: plan level 1 to 100, set level 0 to 100, syphoned at least 0,
        // and rate 0.01 to 1,000,000. The top-level "clear" removes a manual override, while "plan
        // clear", "queue clear" and "rate clear" each reset different state.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommands.literal("progression")
                        .executes(context -> {
                            // The bare command changes nothing; it only lists the top-level
                            // subcommands.
                            context.getSource().sendFeedback(Component.literal(
                                    "Usage: /progression refresh|inspect|plan|queue|rate|protect|unprotect|set|clear"));
                            return 1;
                        })
                        .then(ClientCommands.literal("refresh")
                                .executes(context -> {
                                    // Only marks a refresh as requested and returns at once; the
                                    // message tells the player the reload is deferred.
                                    feature.requestRefresh();
                                    context.getSource().sendFeedback(Component.literal(
                                            "Progression data will refresh on the next client tick."));
                                    return 1;
                                }))
                        .then(ClientCommands.literal("inspect")
                                .then(ClientCommands.argument("attribute", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestAttributes(feature, builder))
                                        .executes(context -> inspect(feature, context.getSource(),
                                                StringArgumentType.getString(context, "attribute")))))
                        .then(ClientCommands.literal("plan")
                                .executes(context -> {
                                    // Opens the planner over the screen the GUI currently shows,
                                    // without selecting or changing any target.
                                    ProgressionFeature.openPlannerScreen(Minecraft.getInstance().gui.screen());
                                    return 1;
                                })
                                .then(ClientCommands.literal("list")
                                        .executes(context -> listPlanTargets(feature, context.getSource())))
                                .then(ClientCommands.literal("clear")
                                        .executes(context -> {
                                            // Clears every planner target with no result to check,
                                            // so this branch always reports success.
                                            feature.clearPlannerTargets();
                                            context.getSource().sendFeedback(Component.literal(
                                                    "All progression planner targets were cleared."));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("add")
                                        .then(ClientCommands.argument("attribute", StringArgumentType.word())
                                                .suggests((context, builder) -> suggestAttributes(feature, builder))
                                                .executes(context -> addPlanTarget(feature, context.getSource(),
                                                        StringArgumentType.getString(context, "attribute"), 0))
                                                .then(ClientCommands.argument("level", IntegerArgumentType.integer(1, 100))
                                                        .executes(context -> addPlanTarget(feature, context.getSource(),
                                                                StringArgumentType.getString(context, "attribute"),
                                                                IntegerArgumentType.getInteger(context, "level"))))))
                                .then(ClientCommands.literal("remove")
                                        .then(ClientCommands.argument("attribute", StringArgumentType.word())
                                                .suggests((context, builder) -> suggestAttributes(feature, builder))
                                                .executes(context -> removePlanTarget(feature, context.getSource(),
                                                        StringArgumentType.getString(context, "attribute")))))
                                .then(ClientCommands.argument("attribute", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestAttributes(feature, builder))
                                        .executes(context -> selectPlanTarget(feature, context.getSource(),
                                                StringArgumentType.getString(context, "attribute"), 0))
                                        .then(ClientCommands.argument("level", IntegerArgumentType.integer(1, 100))
                                                .executes(context -> selectPlanTarget(feature, context.getSource(),
                                                        StringArgumentType.getString(context, "attribute"),
                                                        IntegerArgumentType.getInteger(context, "level"))))))
                        .then(ClientCommands.literal("queue")
                                .executes(context -> showQueueStatus(feature, context.getSource()))
                                .then(ClientCommands.literal("status")
                                        .executes(context -> showQueueStatus(feature, context.getSource())))
                                .then(ClientCommands.literal("start")
                                        .executes(context -> reportQueueAction(context.getSource(),
                                                feature.startFusionQueue())))
                                .then(ClientCommands.literal("pause")
                                        .executes(context -> reportQueueAction(context.getSource(),
                                                feature.pauseFusionQueue())))
                                .then(ClientCommands.literal("resume")
                                        .executes(context -> reportQueueAction(context.getSource(),
                                                feature.resumeFusionQueue())))
                                .then(ClientCommands.literal("clear")
                                        .executes(context -> reportQueueAction(context.getSource(),
                                                feature.clearFusionQueue())))
                                .then(ClientCommands.literal("recalculate")
                                        .executes(context -> reportQueueAction(context.getSource(),
                                                feature.recalculateFusionQueue())))
                                .then(ClientCommands.literal("confirm")
                                        .executes(context -> reportQueueAction(context.getSource(),
                                                feature.confirmFusionQueueRepetition())))
                                .then(ClientCommands.literal("skip")
                                        .executes(context -> reportQueueAction(context.getSource(),
                                                feature.skipFusionQueueStep())))
                                .then(ClientCommands.literal("rewind")
                                        .executes(context -> reportQueueAction(context.getSource(),
                                                feature.rewindFusionQueueRepetition())))
                                .then(ClientCommands.literal("recover")
                                        .executes(context -> reportQueueAction(context.getSource(),
                                                feature.recoverFusionQueue()))))
                        .then(ClientCommands.literal("rate")
                                .executes(context -> listRates(feature, context.getSource()))
                                .then(ClientCommands.literal("set")
                                        .then(ClientCommands.argument("attribute", StringArgumentType.word())
                                                .suggests((context, builder) -> suggestAttributes(feature, builder))
                                                .then(ClientCommands.argument("shardsPerHour",
                                                        DoubleArgumentType.doubleArg(0.01D, 1_000_000D))
                                                        .executes(context -> setRate(feature, context.getSource(),
                                                                StringArgumentType.getString(context, "attribute"),
                                                                DoubleArgumentType.getDouble(context, "shardsPerHour"))))))
                                .then(ClientCommands.literal("clear")
                                        .then(ClientCommands.argument("attribute", StringArgumentType.word())
                                                .suggests((context, builder) -> suggestAttributes(feature, builder))
                                                .executes(context -> clearRate(feature, context.getSource(),
                                                        StringArgumentType.getString(context, "attribute"))))))
                        .then(ClientCommands.literal("protect")
                                .then(ClientCommands.argument("attribute", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestAttributes(feature, builder))
                                        .executes(context -> setProtected(feature, context.getSource(),
                                                StringArgumentType.getString(context, "attribute"), true))))
                        .then(ClientCommands.literal("unprotect")
                                .then(ClientCommands.argument("attribute", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestAttributes(feature, builder))
                                        .executes(context -> setProtected(feature, context.getSource(),
                                                StringArgumentType.getString(context, "attribute"), false))))
                        .then(ClientCommands.literal("set")
                                .then(ClientCommands.argument("attribute", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestAttributes(feature, builder))
                                        .then(ClientCommands.argument("level",
                                                        IntegerArgumentType.integer(0, 100))
                                                .then(ClientCommands.argument("syphoned",
                                                                IntegerArgumentType.integer(0))
                                                        .executes(context -> setManual(feature, context.getSource(),
                                                                StringArgumentType.getString(context, "attribute"),
                                                                IntegerArgumentType.getInteger(context, "level"),
                                                                IntegerArgumentType.getInteger(context, "syphoned")))))))
                        .then(ClientCommands.literal("clear")
                                .then(ClientCommands.argument("attribute", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestAttributes(feature, builder))
                                        .executes(context -> clearManual(feature, context.getSource(),
                                                StringArgumentType.getString(context, "attribute")))))));
    }

    /**
     * Sends one summary line, then one indented line for each prerequisite. The step, repetition
     * and total counts appear only when the queue has steps, and the repetition count also needs a
     * positive repetition total for the current step. For example, step 2 of 5 with 3 of 4
     * repetitions and 7 of 20 fusions reads "Fusion queue: <status> | step 2/5 | repetitions 3/4 |
     * total 7/20". The readiness summary is added only when the feature reports it as applicable,
     * and empty instruction or detail text adds nothing. This always returns 1, even when the
     * queue is empty.
     */
    private static int showQueueStatus(ProgressionFeature feature, FabricClientCommandSource source) {
        FusionQueueSnapshot queue = feature.fusionQueue();
        StringBuilder message = new StringBuilder("Fusion queue: ")
                .append(queue.status().displayName());
        if (queue.stepCount() > 0) {
            message.append(" | step ").append(queue.currentStepNumber()).append('/').append(queue.stepCount());
            if (queue.currentStepRepetitions() > 0) {
                message.append(" | repetitions ")
                        .append(queue.completedRepetitions()).append('/').append(queue.currentStepRepetitions());
            }
            message.append(" | total ").append(queue.completedFusionCount()).append('/').append(queue.totalFusionCount());
        }
        if (!queue.currentInstruction().isEmpty()) {
            message.append(" | ").append(queue.currentInstruction());
        }
        FusionQueueReadiness readiness = feature.fusionQueueReadiness();
        if (readiness.applicable()) {
            message.append(" | ").append(readiness.summary());
        }
        // Prerequisites appear twice: as a short inline summary here and as separate lines after
        // the summary line is sent.
        if (!queue.prerequisites().isEmpty()) {
            message.append(" | prerequisites: ").append(queue.prerequisiteSummary());
        }
        if (!queue.detail().isEmpty()) {
            message.append(" | ").append(queue.detail());
        }
        source.sendFeedback(Component.literal(message.toString()));
        for (FusionQueuePrerequisite prerequisite : queue.prerequisites()) {
            source.sendFeedback(Component.literal("  - " + prerequisite.summary()));
        }
        return 1;
    }

    /**
     * A failed action goes out through sendError and returns 0, so the command counts as failed; a
     * success shows its message as normal feedback. Either way, the wording comes entirely from
     * the feature.
     */
    private static int reportQueueAction(FabricClientCommandSource source, FusionQueueActionResult result) {
        if (!result.success()) {
            source.sendError(Component.literal(result.message()));
            return 0;
        }
        source.sendFeedback(Component.literal(result.message()));
        return 1;
    }

    /**
     * Prints one line for the resolved attribute, covering tier, syphoned count, shards still
     * needed for the next tier, shards owned and the data source. The rate segment appears only
     * when the feature has an acquisition estimate, and "protected" appears only when the
     * attribute is flagged.
     */
    private static int inspect(ProgressionFeature feature, FabricClientCommandSource source, String query) {
        AttributeProgress progress = feature.resolveAttribute(query).orElse(null);
        if (progress == null) {
            source.sendError(Component.literal("Unknown attribute: " + query));
            return 0;
        }

        // The owned shard entry is looked up by the attribute's key; with no entry the line shows
        // "owned 0" instead of failing.
        ShardProgress owned = feature.snapshot().shards().get(progress.key());
        source.sendFeedback(Component.literal(progress.key() + " — " + progress.shard().abilityName()
                + " | tier " + progress.level()
                + " | syphoned " + progress.syphoned()
                + " | next " + displayRemaining(progress.remainingToNext())
                + " | owned " + (owned == null ? 0 : owned.totalAmount())
                + " | source " + progress.source().displayName()
                + feature.acquisitionEstimate(progress)
                .map(rate -> " | " + formatRate(rate.shardsPerHour()) + " shards/hour (" + rate.source() + ")")
                .orElse("")
                + (feature.isProtected(progress) ? " | protected" : "")));
        return 1;
    }

    private static int selectPlanTarget(
            ProgressionFeature feature,
            FabricClientCommandSource source,
            String query,
            int requestedLevel
    ) {
        AttributeProgress progress = feature.resolveAttribute(query).orElse(null);
        if (progress == null) {
            source.sendError(Component.literal("Unknown attribute: " + query));
            return 0;
        }

        // A requested level at or below the current tier, including the 0 passed when no level is
        // typed, becomes the next tier. For example, at tier 4 both "plan x 3" and "plan x" plan
        // the next tier, while "plan x 7" plans tier 7.
        int targetLevel = requestedLevel <= progress.level() ? progress.nextLevel() : requestedLevel;
        if (!feature.selectPlannerTarget(progress.key(), targetLevel)) {
            source.sendError(Component.literal("Could not select planner target: " + query));
            return 0;
        }

        source.sendFeedback(Component.literal("Planning " + progress.shard().abilityName()
                + " tier " + targetLevel + "."));
        // The screen opens only after the target is accepted, so the planner shows the new
        // selection right away.
        ProgressionFeature.openPlannerScreen(Minecraft.getInstance().gui.screen());
        return 1;
    }

    private static int addPlanTarget(
            ProgressionFeature feature,
            FabricClientCommandSource source,
            String query,
            int requestedLevel
    ) {
        AttributeProgress progress = feature.resolveAttribute(query).orElse(null);
        if (progress == null) {
            source.sendError(Component.literal("Unknown attribute: " + query));
            return 0;
        }

        // Uses the same level rule as selectPlanTarget, but adds to the combined plan and does not
        // open the planner screen.
        int targetLevel = requestedLevel <= progress.level() ? progress.nextLevel() : requestedLevel;
        if (!feature.addPlannerTarget(progress.key(), targetLevel)) {
            // Any false from addPlannerTarget is shown with this capacity message.
            source.sendError(Component.literal("Could not add target; the planner supports up to 16 targets."));
            return 0;
        }

        source.sendFeedback(Component.literal("Added " + progress.shard().abilityName()
                + " tier " + targetLevel + " to the combined plan."));
        return 1;
    }

    private static int removePlanTarget(ProgressionFeature feature, FabricClientCommandSource source, String query) {
        // The resolved attribute only supplies the ability name for the message. Removal itself
        // uses the raw query, so a configured target can still be removed when the query no longer
        // resolves, and the message then repeats the typed text.
        AttributeProgress progress = feature.resolveAttribute(query).orElse(null);
        if (!feature.removePlannerTarget(query)) {
            source.sendError(Component.literal("No configured planner target matches " + query + "."));
            return 0;
        }
        source.sendFeedback(Component.literal("Removed "
                + (progress == null ? query : progress.shard().abilityName())
                + " from the combined plan."));
        return 1;
    }

    /**
     * Walks every attribute in the snapshot and prints only those with a positive planner target,
     * as "key — ability tier current → target". The count tracks printed lines, so the hint about
     * adding targets appears only when none were printed.
     */
    private static int listPlanTargets(ProgressionFeature feature, FabricClientCommandSource source) {
        int count = 0;
        for (AttributeProgress progress : feature.snapshot().attributes().values()) {
            int targetLevel = feature.plannerTargetLevel(progress);
            if (targetLevel <= 0) {
                continue;
            }
            count++;
            source.sendFeedback(Component.literal(progress.key() + " — " + progress.shard().abilityName()
                    + " tier " + progress.level() + " → " + targetLevel));
        }
        if (count == 0) {
            source.sendFeedback(Component.literal(
                    "No planner targets are configured. Use /progression plan add <attribute> [level]."));
        }
        return 1;
    }

    /**
     * Follows the same pattern as listPlanTargets: attributes without an estimate are skipped, and
     * the hint appears only when no rate line was printed.
     */
    private static int listRates(ProgressionFeature feature, FabricClientCommandSource source) {
        int count = 0;
        for (AttributeProgress progress : feature.snapshot().attributes().values()) {
            Optional<AcquisitionEstimate> rate = feature.acquisitionEstimate(progress);
            if (rate.isEmpty()) {
                continue;
            }
            count++;
            source.sendFeedback(Component.literal(progress.key() + " — "
                    + formatRate(rate.get().shardsPerHour()) + " shards/hour (" + rate.get().source() + ")"));
        }
        if (count == 0) {
            source.sendFeedback(Component.literal(
                    "No acquisition rates are available. Use /progression rate set <attribute> <shardsPerHour>."));
        }
        return 1;
    }

    private static int setRate(
            ProgressionFeature feature,
            FabricClientCommandSource source,
            String query,
            double shardsPerHour
    ) {
        AttributeProgress progress = feature.resolveAttribute(query).orElse(null);
        // The attribute must resolve and the feature must accept the rate. Resolution comes first
        // so the success message can name the shard. Brigadier already limits the value to 0.01
        // through 1,000,000, so any rejection inside that range comes from setAcquisitionRate.
        if (progress == null || !feature.setAcquisitionRate(query, shardsPerHour)) {
            source.sendError(Component.literal("Unknown attribute or invalid rate: " + query));
            return 0;
        }
        source.sendFeedback(Component.literal("Acquisition rate for " + progress.shard().shardName()
                + " set to " + formatRate(shardsPerHour) + " shards/hour."));
        return 1;
    }

    private static int clearRate(ProgressionFeature feature, FabricClientCommandSource source, String query) {
        AttributeProgress progress = feature.resolveAttribute(query).orElse(null);
        // As with plan removal, clearing works on the raw query, and the resolved name is used
        // only to word the message, falling back to the typed text.
        if (!feature.clearAcquisitionRate(query)) {
            source.sendError(Component.literal("No acquisition rate exists for " + query + "."));
            return 0;
        }
        source.sendFeedback(Component.literal("Acquisition rate cleared for "
                + (progress == null ? query : progress.shard().shardName()) + "."));
        return 1;
    }

    /**
     * Serves both protect (true) and unprotect (false); only the success wording differs.
     */
    private static int setProtected(
            ProgressionFeature feature,
            FabricClientCommandSource source,
            String query,
            boolean protectedFromPlanning
    ) {
        AttributeProgress progress = feature.resolveAttribute(query).orElse(null);
        if (progress == null || !feature.setProtected(query, protectedFromPlanning)) {
            source.sendError(Component.literal("Unknown attribute: " + query));
            return 0;
        }
        source.sendFeedback(Component.literal(progress.shard().shardName()
                + (protectedFromPlanning
                ? " will be protected from progression plans."
                : " may be consumed by progression plans.")));
        return 1;
    }

    private static int setManual(
            ProgressionFeature feature,
            FabricClientCommandSource source,
            String query,
            int level,
            int syphoned
    ) {
        AttributeProgress progress = feature.resolveAttribute(query).orElse(null);
        // The argument types already enforce level 0 to 100 and a non-negative syphoned count, but
        // the feature can still reject the override. Both failures share the unknown-attribute
        // message.
        if (progress == null || !feature.setManualOverride(query, level, syphoned)) {
            source.sendError(Component.literal("Unknown attribute: " + query));
            return 0;
        }
        source.sendFeedback(Component.literal("Manual override set for " + progress.shard().abilityName()
                + ": tier " + level + ", " + syphoned + " syphoned."));
        return 1;
    }

    private static int clearManual(ProgressionFeature feature, FabricClientCommandSource source, String query) {
        AttributeProgress progress = feature.resolveAttribute(query).orElse(null);
        // Success means a manual override existed and was removed; the message then says automatic
        // data is used again.
        if (!feature.clearManualOverride(query)) {
            source.sendError(Component.literal("No manual override exists for " + query + "."));
            return 0;
        }
        source.sendFeedback(Component.literal("Automatic progression data restored for "
                + (progress == null ? query : progress.shard().abilityName()) + "."));
        return 1;
    }

    /**
     * Offers every key the feature returns; no filtering against the typed prefix happens here.
     */
    private static CompletableFuture<Suggestions> suggestAttributes(
            ProgressionFeature feature,
            SuggestionsBuilder builder
    ) {
        feature.suggestionKeys().forEach(builder::suggest);
        return builder.buildFuture();
    }

    /**
     * Whole numbers print without decimals and other values with two decimals. The ROOT locale
     * keeps the separator a '.', so 120.0 shows "120" and 12.5 shows "12.50". The long cast is
     * lossless for any whole value the rate argument allows.
     */
    private static String formatRate(double value) {
        if (Math.rint(value) == value) {
            return Long.toString((long) value);
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Any negative remaining count means the next-tier requirement is unknown, so -1 shows
     * "unknown" while 0 stays "0".
     */
    private static String displayRemaining(int value) {
        return value < 0 ? "unknown" : Integer.toString(value);
    }
}
