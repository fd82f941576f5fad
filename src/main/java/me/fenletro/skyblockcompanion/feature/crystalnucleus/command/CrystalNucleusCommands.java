/*
 * Registers the client-side /nucleus command tree and turns each subcommand into one call on a
 * single CrystalNucleusFeature; the commands keep no state of their own. Parsing and range checks
 * are left to Brigadier argument types, so handlers only ever read values that are already valid.
 * Handlers return 1 on success. They return 0 when the feature rejects a crystal, state or
 * structure name, after first sending an error line to the player.
 */
package me.fenletro.skyblockcompanion.feature.crystalnucleus.command;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import me.fenletro.skyblockcompanion.feature.crystalnucleus.CrystalNucleusFeature;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

public final class CrystalNucleusCommands {
    private CrystalNucleusCommands() {}

    /**
     * Adds a listener to Fabric's client command event, so the tree is built each time that event
     * fires rather than during this call; every handler captures the given feature, so all
     * commands act on that one instance.
     */
    public static void register(CrystalNucleusFeature feature) {
        // Bare /nucleus and /nucleus status run the same status handler.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommands.literal("nucleus")
                        .executes(context -> status(context.getSource(), feature))
                        .then(ClientCommands.literal("status")
                                .executes(context -> status(context.getSource(), feature)))
                        .then(ClientCommands.literal("reset")
                                .executes(context -> {
                                    // Plain actions such as reset and run always report success;
                                    // only the crystal and waypoint subcommands check the
                                    // feature's answer.
                                    feature.reset(true);
                                    return 1;
                                }))
                        .then(ClientCommands.literal("run")
                                .executes(context -> {
                                    feature.startRun(true);
                                    return 1;
                                }))
                        .then(ClientCommands.literal("crystal")
                                .then(ClientCommands.argument("crystal", StringArgumentType.word())
                                        .then(ClientCommands.argument("state", StringArgumentType.word())
                                                .executes(context -> {
                                                    // Both values are single words, so a crystal or
                                                    // state containing spaces cannot be given;
                                                    // setCrystalState decides which names are known, and
                                                    // a false answer becomes an error message and a
                                                    // result of 0.
                                                    String crystal = StringArgumentType.getString(context, "crystal");
                                                    String state = StringArgumentType.getString(context, "state");
                                                    if (!feature.setCrystalState(crystal, state, true)) {
                                                        context.getSource().sendError(Component.literal(
                                                                "Unknown crystal or state: " + crystal + " " + state + "."));
                                                        return 0;
                                                    }
                                                    return 1;
                                                }))))
                        .then(ClientCommands.literal("waypoint")
                                .then(ClientCommands.literal("save")
                                        .then(ClientCommands.argument("structure", StringArgumentType.word())
                                                .executes(context -> {
                                                    // With only a structure name the waypoint goes
                                                    // through saveCurrentWaypoint with no coordinates;
                                                    // the x, y, z branch below saves explicit ones
                                                    // instead.
                                                    String structure = StringArgumentType.getString(context, "structure");
                                                    if (!feature.saveCurrentWaypoint(structure, true)) {
                                                        return unknownStructure(context.getSource(), structure);
                                                    }
                                                    return 1;
                                                })
                                                .then(ClientCommands.argument("x", IntegerArgumentType.integer(0, 1_024))
                                                        .then(ClientCommands.argument("y", IntegerArgumentType.integer(0, 255))
                                                                .then(ClientCommands.argument("z", IntegerArgumentType.integer(0, 1_024))
                                                                        .executes(context -> {
                                                                            String structure = StringArgumentType.getString(context, "structure");
                                                                            // The structure name is read again because this
                                                                            // handler belongs to the longer command; both save
                                                                            // branches share unknownStructure for the error.
                                                                            if (!feature.saveWaypoint(structure,
                                                                                    IntegerArgumentType.getInteger(context, "x"),
                                                                                    IntegerArgumentType.getInteger(context, "y"),
                                                                                    IntegerArgumentType.getInteger(context, "z"),
                                                                                    true)) {
                                                                                return unknownStructure(context.getSource(), structure);
                                                                            }
                                                                            return 1;
                                                                        }))))))
                                .then(ClientCommands.literal("clear")
                                        .then(ClientCommands.argument("structure", StringArgumentType.word())
                                                .executes(context -> {
                                                    String structure = StringArgumentType.getString(context, "structure");
                                                    // Clearing accepts the same structure names, and
                                                    // reports the same error, as saving.
                                                    if (!feature.clearWaypoint(structure, true)) {
                                                        return unknownStructure(context.getSource(), structure);
                                                    }
                                                    return 1;
                                                }))))
                        .then(ClientCommands.literal("scent")
                                .executes(context -> {
                                    // Without minutes the feature receives 0, a value the minutes
                                    // argument can never produce because it only accepts 1 to 60.
                                    feature.startKingsScent(0, true);
                                    return 1;
                                })
                                .then(ClientCommands.argument("minutes", IntegerArgumentType.integer(1, 60))
                                        .executes(context -> {
                                            feature.startKingsScent(IntegerArgumentType.getInteger(context, "minutes"), true);
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("clear")
                                        .executes(context -> {
                                            // The literal clear sits beside the integer argument;
                                            // a word that is not a number cannot match minutes, so
                                            // /nucleus scent clear reaches this branch.
                                            feature.clearKingsScent(true);
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("temple")
                                .then(ClientCommands.literal("start")
                                        .executes(context -> {
                                            // Start and fail each make one call; the command
                                            // checks nothing about whether an attempt is already
                                            // running.
                                            feature.startTempleAttempt(true);
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("fail")
                                        .executes(context -> {
                                            feature.failTempleAttempt(true);
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("detector")
                                .then(ClientCommands.argument("distance", DoubleArgumentType.doubleArg(0.0, 1_000.0))
                                        .executes(context -> {
                                            // Distances from 0 to 1,000, fractions allowed, are
                                            // passed on unchanged; anything outside that range is
                                            // rejected by the argument type.
                                            feature.recordDetectorDistance(DoubleArgumentType.getDouble(context, "distance"), true);
                                            return 1;
                                        })))
        ));
    }

    /**
     * Sends each line from statusLines as its own feedback message, in list order, and always
     * returns 1, even when the list is empty.
     */
    private static int status(FabricClientCommandSource source, CrystalNucleusFeature feature) {
        for (Component line : feature.statusLines()) {
            source.sendFeedback(line);
        }
        return 1;
    }

    /**
     * Sends the rejected name together with the fixed list of accepted structure names, then
     * returns 0 so the command reports no success.
     */
    private static int unknownStructure(FabricClientCommandSource source, String structure) {
        source.sendError(Component.literal("Unknown structure: " + structure
                + ". Use yolkar, queen, temple, divan, precursor, khazad or nucleus."));
        return 0;
    }
}
