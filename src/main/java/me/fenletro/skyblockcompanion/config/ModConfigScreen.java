/*
 * Builds the mod's settings screen through the Dandelion library and returns it as a Minecraft
 * screen. create() passes a Manager and a builder callback to DandelionConfigScreen. The callback
 * receives the default and live config roots and adds two categories: the entity highlighter's,
 * built elsewhere from both roots, and a scoreboard category holding one button that opens the
 * custom scoreboard editor. Manager links Dandelion to ConfigManager, so edits go into the live
 * config and saving goes through the mod's own save.
 */
package me.fenletro.skyblockcompanion.config;

import me.fenletro.skyblockcompanion.feature.entityhighlighter.EntityHighlighterConfigScreen;
import me.fenletro.skyblockcompanion.feature.scoreboard.CustomScoreboardFeature;

import net.azureaaron.dandelion.api.ButtonOption;
import net.azureaaron.dandelion.api.ConfigCategory;
import net.azureaaron.dandelion.api.ConfigType;
import net.azureaaron.dandelion.api.DandelionConfigScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The mod's config screen, built with Dandelion over the live config. Each call builds a new
 * screen, so categories whose groups follow the config (the highlighter filters) are current.
 */
public final class ModConfigScreen {
    private ModConfigScreen() {
    }

    /**
     * parent goes to generateScreen and is also handed to the highlighter category builder.
     */
    public static Screen create(Screen parent) {
        // Manager holds no state, so a new instance per call costs nothing; every read goes
        // through ConfigManager.get().
        return DandelionConfigScreen.create(new Manager(), (defaults, config, builder) -> builder
                        .title(Component.literal("SkyBlock Companion"))
                        .category(EntityHighlighterConfigScreen.createCategory(
                                config.entityHighlighter, defaults.entityHighlighter, parent))
                        .category(ConfigCategory.createBuilder()
                                .id(Identifier.fromNamespaceAndPath("skyblockcompanion", "config/scoreboard"))
                                .name(Component.literal("Scoreboard"))
                                .option(ButtonOption.createBuilder()
                                        .name(Component.literal("Custom scoreboard"))
                                        .prompt(Component.literal("Open editor"))
                                        .description(Component.literal("Edit the custom scoreboard's rows, layout and style."))
                                        .action(CustomScoreboardFeature::openEditor)
                                        .build())
                                .build()))
                .generateScreen(parent, ConfigType.YACL);
    }

    /**
     * Dandelion's view of the mod's config: the live root, a fresh default root, and the mod's
     * own save.
     */
    private static final class Manager implements net.azureaaron.dandelion.api.ConfigManager<SkyBlockCompanionConfig> {
        @Override
        public SkyBlockCompanionConfig instance() {
            // Dandelion binds its options to the root returned here, so this is the object that
            // edits are written to.
            return ConfigManager.get();
        }

        @Override
        public SkyBlockCompanionConfig defaults() {
            // Each call builds a fresh root holding the field-initializer values, which act as
            // each option's default.
            return new SkyBlockCompanionConfig();
        }

        @Override
        public boolean save() {
            ConfigManager.save();
            // Always reports success, whatever the save did.
            return true;
        }
    }
}
