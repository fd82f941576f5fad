/*
 * Registers client commands that each send one feedback line, log the request and ask the overlay
 * bridge to open one of two screens. The bare "shardtools" root only prints usage. Its "trees" and
 * "bazaar" subcommands share their handlers with the standalone "shardtree" and "bazaarflipper"
 * aliases, so both spellings do the same thing. The commands are added inside the registration
 * callback, so they exist only once that event fires after register() has run.
 */
package me.fenletro.skyblockcompanion.feature.shards.command;

import me.fenletro.skyblockcompanion.client.SkyBlockCompanionClient;
import me.fenletro.skyblockcompanion.feature.shards.ui.ShardOverlayBridge;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

/** Client commands for the SkyBlock Companion feature suite. */
public final class ShardToolsCommands {
    private ShardToolsCommands() {
    }

    public static void register() {
        // The dispatcher is only reachable inside this callback, so all three command trees are
        // built here rather than when register() is called.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(ClientCommands.literal("shardtools")
                    .executes(context -> {
                        context.getSource().sendFeedback(Component.literal("Usage: /shardtools trees|bazaar"));
                        // Returning 1 reports one successful execution to Brigadier.
                        return 1;
                    })
                    .then(ClientCommands.literal("trees")
                            .executes(context -> scheduleShardTrees(context.getSource())))
                    .then(ClientCommands.literal("bazaar")
                            .executes(context -> scheduleBazaar(context.getSource()))));
            dispatcher.register(ClientCommands.literal("shardtree")
                    .executes(context -> scheduleShardTrees(context.getSource())));
            dispatcher.register(ClientCommands.literal("bazaarflipper")
                    .executes(context -> scheduleBazaar(context.getSource())));
        });
    }

    /**
     * Sends null to the bridge request and reports success whether or not a screen later appears;
     * opening the screen is left to the bridge.
     */
    private static int scheduleShardTrees(FabricClientCommandSource source) {
        source.sendFeedback(Component.literal("Opening shard pinner…"));
        SkyBlockCompanionClient.LOGGER.info("Client command requested the shard pinner screen");
        ShardOverlayBridge.requestShardTreeScreen(null);
        return 1;
    }

    /**
     * Follows the same pattern as the shard tree handler, but targets the Bazaar flipper request.
     */
    private static int scheduleBazaar(FabricClientCommandSource source) {
        source.sendFeedback(Component.literal("Opening Bazaar flipper…"));
        SkyBlockCompanionClient.LOGGER.info("Client command requested the Bazaar flipper screen");
        ShardOverlayBridge.requestBazaarFlipScreen(null);
        return 1;
    }
}
