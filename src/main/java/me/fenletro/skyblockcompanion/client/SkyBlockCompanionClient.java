/*
 * Builds the client side in a fixed order at startup. The config is loaded first; then one
 * integration registry and one HUD data service are created and passed to the features that need
 * them. Commands are registered against those same feature instances. One end-of-tick listener
 * then drives every feature each tick, and container screens get per-screen hooks that draw the
 * shard panels and let them take mouse input.
 */
package me.fenletro.skyblockcompanion.client;

import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.feature.crystalnucleus.CrystalNucleusFeature;
import me.fenletro.skyblockcompanion.feature.crystalnucleus.command.CrystalNucleusCommands;
import me.fenletro.skyblockcompanion.feature.dragonlair.DragonLairFeature;
import me.fenletro.skyblockcompanion.feature.dragonlair.command.DragonLairCommands;
import me.fenletro.skyblockcompanion.feature.entityhighlighter.EntityHighlighterModule;
import me.fenletro.skyblockcompanion.feature.hudlayout.HudLayoutFeature;
import me.fenletro.skyblockcompanion.feature.hudtext.CustomHudFeature;
import me.fenletro.skyblockcompanion.feature.hudtext.command.PlaceholderCommands;
import me.fenletro.skyblockcompanion.feature.hudtext.model.HudDataService;
import me.fenletro.skyblockcompanion.feature.progression.ProgressionFeature;
import me.fenletro.skyblockcompanion.feature.progression.command.ProgressionCommands;
import me.fenletro.skyblockcompanion.feature.scoreboard.CustomScoreboardFeature;
import me.fenletro.skyblockcompanion.feature.shards.ShardFeature;
import me.fenletro.skyblockcompanion.feature.shards.command.ShardToolsCommands;
import me.fenletro.skyblockcompanion.feature.shards.ui.ShardOverlayBridge;
import me.fenletro.skyblockcompanion.feature.soul.SoulFeature;
import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client entrypoint named in fabric.mod.json: loads the config, starts each feature and ticks
 * them at the end of every client tick.
 */
public final class SkyBlockCompanionClient implements ClientModInitializer {
    /**
     * Shared logger, also used by ConfigManager for read and save errors.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("skyblockcompanion");
    /** Built once at start; every feature gets this one. */
    private static IntegrationRegistry integrations;

    @Override
    public void onInitializeClient() {
        // Runs before any feature is created; until it runs, ConfigManager.get() returns
        // unsanitized built-in defaults.
        ConfigManager.load();
        // Assigned before any feature is built, because the constructors and initialize calls
        // below all receive this one instance.
        integrations = IntegrationRegistry.create();
        HudLayoutFeature.initialize();
        // One HudDataService is shared by the custom scoreboard and the HUD text feature.
        HudDataService hudData = new HudDataService(integrations);
        CustomScoreboardFeature scoreboard = CustomScoreboardFeature.initialize(hudData);
        CustomHudFeature hudText = CustomHudFeature.initialize(hudData);
        // The placeholder commands are bound to this hudText instance, not to a new one.
        PlaceholderCommands.register(hudText);
        SoulFeature soul = new SoulFeature(integrations);
        EntityHighlighterModule.initialize();
        DragonLairFeature dragonLair = DragonLairFeature.initialize(integrations);
        DragonLairCommands.register(dragonLair);
        CrystalNucleusFeature crystalNucleus = CrystalNucleusFeature.initialize(integrations);
        CrystalNucleusCommands.register(crystalNucleus);
        // The shard feature is made with new rather than initialize; the overlay bridge and the
        // progression feature below both receive this same instance.
        ShardFeature shards = new ShardFeature(integrations);
        ShardOverlayBridge.initialize(shards, integrations);
        ShardToolsCommands.register();
        // Per-screen listeners for the shard panels; see registerContainerScreenHooks.
        registerContainerScreenHooks();
        // Comes after the shards so it can be handed the same ShardFeature instance.
        ProgressionFeature progression = ProgressionFeature.initialize(integrations, shards);
        ProgressionCommands.register(progression);
        // Runs once per client tick after the game's own tick, calling each feature in the order
        // listed, with the instances created above.
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            HudLayoutFeature.tick(minecraft);
            scoreboard.tick(minecraft);
            hudText.tick(minecraft);
            shards.tick(minecraft);
            progression.tick(minecraft);
            soul.tick(minecraft);
            dragonLair.tick(minecraft);
            crystalNucleus.tick(minecraft);
        });
        LOGGER.info("SkyBlock Companion initialised");
    }

    /**
     * The shard panels draw beside every container screen after it has drawn; input they use does
     * not reach the screen.
     */
    private static void registerContainerScreenHooks() {
        // Fires for every screen after it is initialised; the listeners below are registered on
        // that one screen object, not globally.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // Only container screens get the panels; the pattern also gives the typed variable
            // used for the container's position and size.
            if (!(screen instanceof AbstractContainerScreen<?> container)) {
                return;
            }
            // Drawn after the screen has drawn, using the container's left and top position and
            // image size so the panels can be placed relative to the container box.
            ScreenEvents.afterExtract(screen).register((drawn, graphics, mouseX, mouseY, tickDelta) -> ShardOverlayBridge.render(
                    container, graphics, mouseX, mouseY, container.leftPos(), container.topPos(), container.imageWidth(), container.imageHeight()));
            // An allow listener that returns false cancels the event for the screen; the bridge
            // returns true when a panel used the click, so the negation holds that click back from
            // the screen.
            ScreenMouseEvents.allowMouseClick(screen).register((target, click) -> !ShardOverlayBridge.mouseClicked(click.x(), click.y(), click.button()));
            ScreenMouseEvents.allowMouseRelease(screen).register((target, click) -> !ShardOverlayBridge.mouseReleased(click.x(), click.y(), click.button()));
            ScreenMouseEvents.allowMouseDrag(screen).register((target, click, horizontalAmount, verticalAmount) ->
                    !ShardOverlayBridge.mouseDragged(click.x(), click.y(), click.button()));
            // Only the vertical scroll amount is passed on; horizontal scrolling never reaches the
            // panels.
            ScreenMouseEvents.allowMouseScroll(screen).register((target, mouseX, mouseY, horizontalAmount, verticalAmount) ->
                    !ShardOverlayBridge.mouseScrolled(mouseX, mouseY, verticalAmount));
        });
    }
}
