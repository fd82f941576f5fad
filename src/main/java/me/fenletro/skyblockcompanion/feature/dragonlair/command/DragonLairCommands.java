/*
 * Registers the client-side /dragonlair command tree through Fabric's command registration
 * callback. Every branch forwards to a method of the captured DragonLairFeature instance or echoes
 * its status text. The coverage, waypoint and calibrate branches each report status when run bare
 * and take subcommands for actions. toggle flips and saves the enabled flag in the shared config.
 * Every executor returns 1, which Brigadier treats as a success count.
 */
package me.fenletro.skyblockcompanion.feature.dragonlair.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.feature.dragonlair.DragonLairFeature;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class DragonLairCommands {
    private DragonLairCommands() {}

    public static void register(DragonLairFeature feature) {
        // The tree is built inside the callback, so the commands exist only once Fabric fires the
        // registration event. Each lambda closes over the same feature instance.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommands.literal("dragonlair")
                        .executes(context -> {
                            // A bare /dragonlair behaves exactly like /dragonlair status.
                            context.getSource().sendFeedback(feature.status());
                            return 1;
                        })
                        .then(ClientCommands.literal("status")
                                .executes(context -> {
                                    context.getSource().sendFeedback(feature.status());
                                    return 1;
                                }))
                        .then(ClientCommands.literal("debug")
                                .executes(context -> {
                                    // diagnostics yields several components, and each one is sent
                                    // as its own chat line.
                                    for (Component line : feature.diagnostics()) {
                                        context.getSource().sendFeedback(line);
                                    }
                                    return 1;
                                }))
                        .then(ClientCommands.literal("test")
                                .executes(context -> {
                                    // No feedback is sent here, so anything the player sees comes
                                    // from runSelfTest itself.
                                    feature.runSelfTest();
                                    return 1;
                                }))
                        .then(ClientCommands.literal("coverage")
                                .executes(context -> {
                                    context.getSource().sendFeedback(feature.coverageStatus());
                                    return 1;
                                })
                                .then(ClientCommands.literal("reset")
                                        .executes(context -> {
                                            // Calls passing false are followed by a fixed
                                            // confirmation sent from this command. Calls passing
                                            // true send nothing from here.
                                            feature.resetCoverage(false);
                                            context.getSource().sendFeedback(Component.literal("Dragon's Lair 3D search coverage reset."));
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("preview")
                                        .executes(context -> {
                                            // Passes whatever screen the client GUI reports as
                                            // open at the moment the command runs.
                                            feature.openCoveragePreview(Minecraft.getInstance().gui.screen());
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("waypoint")
                                .executes(context -> {
                                    context.getSource().sendFeedback(feature.waypointStatus());
                                    return 1;
                                })
                                .then(ClientCommands.literal("accept")
                                        .executes(context -> {
                                            // Accepts the waypoint the feature is holding as
                                            // pending from chat, if any.
                                            feature.acceptPendingChatWaypoint(true);
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("clear")
                                        .executes(context -> {
                                            feature.clearWaypoint(true);
                                            return 1;
                                        }))
                                .then(ClientCommands.argument("x", IntegerArgumentType.integer(0, 1_024))
                                        .then(ClientCommands.argument("y", IntegerArgumentType.integer(0, 255))
                                                .then(ClientCommands.argument("z", IntegerArgumentType.integer(0, 1_024))
                                                        .executes(context -> {
                                                            // Runs only with all three arguments present. An
                                                            // input like "waypoint 512 80" is incomplete and has
                                                            // no executor.
                                                            feature.setManualWaypoint(
                                                                    IntegerArgumentType.getInteger(context, "x"),
                                                                    IntegerArgumentType.getInteger(context, "y"),
                                                                    IntegerArgumentType.getInteger(context, "z"),
                                                                    true
                                                            );
                                                            return 1;
                                                        })))))
                        .then(ClientCommands.literal("calibrate")
                                .executes(context -> {
                                    // A bare calibrate and calibrate status send the same message.
                                    context.getSource().sendFeedback(feature.calibrationStatus());
                                    return 1;
                                })
                                .then(ClientCommands.literal("start")
                                        .executes(context -> {
                                            feature.startCalibration(true);
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("stop")
                                        .executes(context -> {
                                            feature.stopCalibration(true);
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("status")
                                        .executes(context -> {
                                            context.getSource().sendFeedback(feature.calibrationStatus());
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("reset")
                                        .executes(context -> {
                                            feature.resetCalibration(true);
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("debuglog")
                                .executes(context -> {
                                    // toggleSoundLogging returns the new state, and that state
                                    // alone picks the message wording.
                                    boolean enabled = feature.toggleSoundLogging();
                                    context.getSource().sendFeedback(Component.literal(
                                            "Dragon-like sound logging " + (enabled ? "enabled." : "disabled.")
                                    ));
                                    return 1;
                                }))
                        .then(ClientCommands.literal("reset")
                                .executes(context -> {
                                    // Clears triangulation state and then confirms here, following
                                    // the same false-flag pattern as coverage reset.
                                    feature.reset(false);
                                    context.getSource().sendFeedback(Component.literal("Dragon's Lair triangulation reset."));
                                    return 1;
                                }))
                        .then(ClientCommands.literal("toggle")
                                .executes(context -> {
                                    // Reads and writes the shared config singleton, and save
                                    // persists it at once. A later restart keeps the new value.
                                    boolean enabled = !ConfigManager.get().dragonLair.enabled;
                                    ConfigManager.get().dragonLair.enabled = enabled;
                                    ConfigManager.save();
                                    // Only disabling resets triangulation state, so stale bearings
                                    // do not linger while the finder is off. Enabling leaves state
                                    // untouched.
                                    if (!enabled) {
                                        feature.reset(false);
                                    }
                                    context.getSource().sendFeedback(Component.literal(
                                            "Dragon's Lair finder " + (enabled ? "enabled." : "disabled.")
                                    ));
                                    return 1;
                                }))
        ));
    }
}
