/*
 * Registers a client-side /placeholder command tree that creates, changes, removes and lists the
 * named values held in the HUD text config. Each subcommand works directly on the live map at
 * ConfigManager.get().hudText.placeholders, changing entries in place. On success it calls
 * changed, which saves the config and asks the HUD feature to refresh. Increment and decrement
 * share adjust, which creates a missing name as the number 0. Toggle creates a missing name as
 * true. New names are refused once the map holds 256 entries, but existing entries can still be
 * updated. register only adds a listener to Fabric's client command registration event, so the
 * tree appears when that event fires.
 */
package me.fenletro.skyblockcompanion.feature.hudtext.command;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.HudPlaceholderValue;
import me.fenletro.skyblockcompanion.config.HudTextConfig;
import me.fenletro.skyblockcompanion.feature.hudtext.CustomHudFeature;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

/**
 * A holder for static methods only; the private constructor stops it from being created.
 */
public final class PlaceholderCommands {
    /**
     * The most entries that list prints. For example, 25 placeholders give 20 lines followed by
     * "…and 5 more."
     */
    private static final int LIST_LIMIT = 20;

    private PlaceholderCommands() {
    }

    /**
     * The lambdas capture feature, so that every successful change can ask the HUD to redraw
     * through changed.
     */
    public static void register(CustomHudFeature feature) {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommands.literal("placeholder")
                        .executes(context -> {
                            // A bare /placeholder only prints usage and counts as success by
                            // returning 1.
                            context.getSource().sendFeedback(Component.literal("Usage: /placeholder set|increment|decrement|toggle|remove|list"));
                            return 1;
                        })
                        .then(ClientCommands.literal("set")
                                .then(ClientCommands.argument("name", StringArgumentType.word())
                                        .then(ClientCommands.argument("value", StringArgumentType.greedyString())
                                                .executes(context -> {
                                                    // set offers no name suggestions, because it is the
                                                    // usual way to create a name that does not exist
                                                    // yet.
                                                    String name = StringArgumentType.getString(context, "name");
                                                    // The name is checked before the config is touched,
                                                    // so an invalid name never enters the map.
                                                    if (!HudTextConfig.isValidPlaceholderName(name)) {
                                                        context.getSource().sendError(Component.literal("Placeholder names must be Java-style identifiers, such as coinGoal."));
                                                        return 0;
                                                    }
                                                    HudTextConfig config = ConfigManager.get().hudText;
                                                    // Only a new key counts against the 256 cap. When
                                                    // the map is full, overwriting an existing name
                                                    // still goes through.
                                                    if (!config.placeholders.containsKey(name) && config.placeholders.size() >= 256) {
                                                        context.getSource().sendError(Component.literal("The maximum of 256 placeholders has been reached."));
                                                        return 0;
                                                    }
                                                    // The value is a greedy string, so it includes the
                                                    // rest of the input, spaces and all. The parsed
                                                    // result replaces the old entry whatever type the
                                                    // old entry had.
                                                    HudPlaceholderValue value = HudPlaceholderValue.parseCommandValue(StringArgumentType.getString(context, "value"));
                                                    config.placeholders.put(name, value);
                                                    changed(feature);
                                                    // The feedback uses the ${placeholders.name} form,
                                                    // which shows how the value is referenced.
                                                    context.getSource().sendFeedback(Component.literal("Set ${placeholders." + name + "} to " + value.displayValue()));
                                                    return 1;
                                                }))))
                        .then(ClientCommands.literal("increment")
                                .then(ClientCommands.argument("name", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestNames(builder))
                                        .executes(context -> adjust(feature, context.getSource(), StringArgumentType.getString(context, "name"), 1.0D))
                                        .then(ClientCommands.argument("amount", DoubleArgumentType.doubleArg())
                                                .executes(context -> adjust(feature, context.getSource(), StringArgumentType.getString(context, "name"), DoubleArgumentType.getDouble(context, "amount"))))))
                        .then(ClientCommands.literal("decrement")
                                .then(ClientCommands.argument("name", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestNames(builder))
                                        .executes(context -> adjust(feature, context.getSource(), StringArgumentType.getString(context, "name"), -1.0D))
                                        .then(ClientCommands.argument("amount", DoubleArgumentType.doubleArg(0.0D))
                                                .executes(context -> adjust(feature, context.getSource(), StringArgumentType.getString(context, "name"), -DoubleArgumentType.getDouble(context, "amount"))))))
                        .then(ClientCommands.literal("toggle")
                                .then(ClientCommands.argument("name", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestNames(builder))
                                        .executes(context -> {
                                            // toggle checks the name the same way as adjust,
                                            // before looking up the entry.
                                            String name = StringArgumentType.getString(context, "name");
                                            if (!HudTextConfig.isValidPlaceholderName(name)) {
                                                context.getSource().sendError(Component.literal("Invalid placeholder name."));
                                                return 0;
                                            }
                                            HudTextConfig config = ConfigManager.get().hudText;
                                            // A null here means the name is not defined yet; map
                                            // get does not tell absence from a stored null.
                                            HudPlaceholderValue value = config.placeholders.get(name);
                                            if (value == null) {
                                                if (config.placeholders.size() >= 256) {
                                                    context.getSource().sendError(Component.literal("The maximum of 256 placeholders has been reached."));
                                                    return 0;
                                                }
                                                // A missing name starts as true and is not flipped,
                                                // so the first toggle of a new name yields true.
                                                value = HudPlaceholderValue.bool(true);
                                                config.placeholders.put(name, value);
                                            } else if (!value.isBoolean()) {
                                                // A non-boolean entry is left unchanged; the user
                                                // must first set it to true or false.
                                                context.getSource().sendError(Component.literal("Placeholder '" + name + "' is not boolean. Set it to true or false first."));
                                                return 0;
                                            } else {
                                                // toggle changes the object held by the map, so no
                                                // second put is needed.
                                                value.toggle();
                                            }
                                            changed(feature);
                                            context.getSource().sendFeedback(Component.literal("${placeholders." + name + "} = " + value.displayValue()));
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("remove")
                                .then(ClientCommands.argument("name", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestNames(builder))
                                        .executes(context -> {
                                            String name = StringArgumentType.getString(context, "name");
                                            // remove skips name validation. An invalid or unknown
                                            // name finds no entry, so remove returns null and the
                                            // error branch below reports it.
                                            HudPlaceholderValue removed = ConfigManager.get().hudText.placeholders.remove(name);
                                            if (removed == null) {
                                                context.getSource().sendError(Component.literal("Unknown placeholder '" + name + "'."));
                                                return 0;
                                            }
                                            changed(feature);
                                            context.getSource().sendFeedback(Component.literal("Removed ${placeholders." + name + "}."));
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("list")
                                .executes(context -> {
                                    // list reads the live map and only reads it, so it does not
                                    // call changed.
                                    Map<String, HudPlaceholderValue> placeholders = ConfigManager.get().hudText.placeholders;
                                    if (placeholders.isEmpty()) {
                                        context.getSource().sendFeedback(Component.literal("No placeholders are defined."));
                                        return 1;
                                    }
                                    context.getSource().sendFeedback(Component.literal("HUD placeholders (" + placeholders.size() + "):"));
                                    // Entries are sorted by key before the limit is applied, so
                                    // the first 20 names in String natural order are shown. That
                                    // order is case-sensitive, so uppercase letters sort before
                                    // lowercase.
                                    placeholders.entrySet().stream()
                                            .sorted(Map.Entry.comparingByKey(Comparator.naturalOrder()))
                                            .limit(LIST_LIMIT)
                                            .forEach(entry -> context.getSource().sendFeedback(Component.literal(
                                                    "  " + entry.getKey() + " = " + entry.getValue().displayValue())));
                                    // The remainder is counted from the full map size, not from
                                    // the printed lines.
                                    if (placeholders.size() > LIST_LIMIT) {
                                        context.getSource().sendFeedback(Component.literal("  …and " + (placeholders.size() - LIST_LIMIT) + " more."));
                                    }
                                    return 1;
                                }))));
    }

    /**
     * Adds a signed amount to a numeric placeholder and returns 1 on success or 0 on failure.
     * Increment passes the amount as given, or 1 by default, and accepts any double, including
     * negative values. Decrement's argument has a minimum of 0, and decrement passes its negation,
     * so decrement never adds a positive amount.
     */
    private static int adjust(CustomHudFeature feature, FabricClientCommandSource source, String name, double amount) {
        if (!HudTextConfig.isValidPlaceholderName(name)) {
            source.sendError(Component.literal("Invalid placeholder name."));
            return 0;
        }
        HudTextConfig config = ConfigManager.get().hudText;
        HudPlaceholderValue value = config.placeholders.get(name);
        // A missing name is created before the amount is added. For example, /placeholder
        // decrement x on an undefined x stores 0, then adds -1, giving -1.
        if (value == null) {
            if (config.placeholders.size() >= 256) {
                source.sendError(Component.literal("The maximum of 256 placeholders has been reached."));
                return 0;
            }
            value = HudPlaceholderValue.number(0.0D);
            config.placeholders.put(name, value);
        } else if (!value.isNumber()) {
            source.sendError(Component.literal("Placeholder '" + name + "' is not numeric. Set it to a number first."));
            return 0;
        }
        // add may throw IllegalArgumentException. Its message is sent to the user as the error,
        // and the method returns 0 without calling changed.
        try {
            value.add(amount);
        } catch (IllegalArgumentException error) {
            source.sendError(Component.literal(error.getMessage()));
            return 0;
        }
        changed(feature);
        source.sendFeedback(Component.literal("${placeholders." + name + "} = " + value.displayValue()));
        return 1;
    }

    /**
     * Offers the current names in sorted order as tab completions for increment, decrement, toggle
     * and remove.
     */
    private static CompletableFuture<Suggestions> suggestNames(SuggestionsBuilder builder) {
        ConfigManager.get().hudText.placeholders.keySet().stream().sorted().forEach(builder::suggest);
        return builder.buildFuture();
    }

    /**
     * Runs only on success paths, because each failing branch returns 0 before reaching it. The
     * config is saved first, then the feature is asked for an immediate refresh.
     */
    private static void changed(CustomHudFeature feature) {
        ConfigManager.save();
        feature.requestImmediateRefresh();
    }
}
