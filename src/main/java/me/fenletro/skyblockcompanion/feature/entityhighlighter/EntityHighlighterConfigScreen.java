/*
 * Builds the "Entity Highlighter" category of a Dandelion config screen from two config objects:
 * the live config that every option reads and writes, and a defaults instance that supplies each
 * option's reset value. createCategory adds a general group of four options, then one group per
 * name filter and per entity-type filter, each list followed by add and restore buttons. Filter
 * options are bound by list index and look the filter up again on every get and set, so an edit
 * replaces the filter at that index with a changed copy. Add, remove and restore apply pending
 * edits, change the list, then call ConfigScreenActions.saveAndReopen with the parent screen,
 * because groups are built only from the list as it stood when createCategory ran.
 */
package me.fenletro.skyblockcompanion.feature.entityhighlighter;

import java.awt.Color;
import java.util.function.Consumer;
import java.util.function.Supplier;

import me.fenletro.skyblockcompanion.config.ConfigScreenActions;

import net.azureaaron.dandelion.api.ButtonOption;
import net.azureaaron.dandelion.api.ConfigCategory;
import net.azureaaron.dandelion.api.Option;
import net.azureaaron.dandelion.api.OptionGroup;
import net.azureaaron.dandelion.api.controllers.BooleanController;
import net.azureaaron.dandelion.api.controllers.ColourController;
import net.azureaaron.dandelion.api.controllers.FloatController;
import net.azureaaron.dandelion.api.controllers.StringController;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class EntityHighlighterConfigScreen {
    /**
     * Never instantiated; every member is static.
     */
    private EntityHighlighterConfigScreen() {
    }

    public static ConfigCategory createCategory(EntityHighlighterConfig config, EntityHighlighterConfig defaults, Screen parent) {
        // The maximum-distance option converts between the config's double and the slider's float
        // in both directions. For example, a slider value of 32.0f is stored as 32.0 through
        // doubleValue. The slider allows 1 to 256 blocks in steps of 1.
        ConfigCategory.Builder category = ConfigCategory.createBuilder()
                .id(id("config/entity_highlighter"))
                .name(Component.literal("Entity Highlighter"))
                .description(Component.literal("Highlight nearby SkyBlock mobs by name or vanilla entity type."))
                .group(OptionGroup.createBuilder()
                        .name(Component.literal("General"))
                        .description(Component.literal("Global entity highlighting behavior and diagnostic output."))
                        .collapsed(false)
                        .option(Option.<Boolean>createBuilder()
                                .name(Component.literal("Enabled"))
                                .description(Component.literal("Enables all configured name and entity-type glow rules."))
                                .binding(defaults.enabled, () -> config.enabled, config::setEnabled)
                                .controller(booleanController())
                                .build())
                        .option(Option.<Boolean>createBuilder()
                                .name(Component.literal("Render through walls"))
                                .description(Component.literal("When disabled, outlines are visible only when the entity is not occluded."))
                                .binding(defaults.xray, () -> config.xray, config::setXray)
                                .controller(booleanController())
                                .build())
                        .option(Option.<Float>createBuilder()
                                .name(Component.literal("Maximum distance"))
                                .description(Component.literal("Entities farther away than this many blocks are ignored."))
                                .binding((float) defaults.maxDistance, () -> (float) config.maxDistance, value -> config.setMaxDistance(value.doubleValue()))
                                .controller(FloatController.createBuilder().range(1.0f, 256.0f).slider(1.0f).build())
                                .build())
                        .option(Option.<Boolean>createBuilder()
                                .name(Component.literal("Debug logging"))
                                .description(Component.literal("Writes a summary every five seconds to latest.log, including resolved names, entity types, and matching rules."))
                                .binding(defaults.debugLogging, () -> config.debugLogging, config::setDebugLogging)
                                .controller(booleanController())
                                .build())
                        .build());
        // Name filter groups and their buttons come before the entity-type groups, so that order
        // is the order shown on the screen.
        addNameFilterGroups(category, config, defaults, parent);
        addTypeFilterGroups(category, config, defaults, parent);
        // The parent screen is used only inside the button actions, which capture it to reopen
        // after a structural change.
        return category.build();
    }

    private static void addNameFilterGroups(
            ConfigCategory.Builder category,
            EntityHighlighterConfig config,
            EntityHighlighterConfig defaults,
            Screen parent
    ) {
        // The count is read from the live config, so there is one group per name filter present
        // when the category is built.
        for (int index = 0; index < config.nameFilterCount(); index++) {
            EntityHighlightFilter current = config.nameFilter(index);
            // The config can hold more filters than the defaults do after the user adds some.
            // Those extra filters reset to EMPTY instead of indexing past the end of the defaults
            // list.
            EntityHighlightFilter defaultFilter = index < defaults.nameFilterCount()
                    ? defaults.nameFilter(index)
                    : EntityHighlightFilter.EMPTY;
            // The bindings capture this index, not current, and read the filter again at call
            // time. If current were captured, the colour setter would rebuild the filter from the
            // old text and undo a text edit applied just before it.
            int filterIndex = index;

            // The group title uses the filter text as it was at build time, so it changes only
            // after the screen is rebuilt.
            category.group(OptionGroup.createBuilder()
                    .name(filterGroupName("Name", index, current.filter()))
                    .description(Component.literal("Case-insensitive substring match. Longer matching name filters win."))
                    .collapsed(false)
                    .option(Option.<String>createBuilder()
                            .name(Component.literal("Name contains"))
                            .description(Component.literal("Case-insensitive text that must appear in SkyHanni's cleaned mob name."))
                            .binding(
                                    defaultFilter.filter(),
                                    () -> config.nameFilter(filterIndex).filter(),
                                    value -> config.updateNameFilter(filterIndex, config.nameFilter(filterIndex).withFilter(value)))
                            .controller(StringController.createBuilder().build())
                            .build())
                    .option(colorOption(defaultFilter.color(), () -> config.nameFilter(filterIndex).color(),
                            color -> config.updateNameFilter(filterIndex, config.nameFilter(filterIndex).withColor(color))))
                    .option(removeButton("Remove name filter", screen -> {
                        // Pending edits have already been applied by removeButton. Removing shifts
                        // every later filter down one index, so the groups still on screen would
                        // point at the wrong filters until the screen is rebuilt.
                        config.removeNameFilter(filterIndex);
                        // Reopening rebuilds the groups from the shortened list.
                        ConfigScreenActions.saveAndReopen(parent);
                    }))
                    .build());
        }
        category.option(ButtonOption.createBuilder()
                .name(Component.literal("Add name filter"))
                .prompt(Component.literal("Add"))
                .description(Component.literal("Matches SkyHanni's cleaned SkyBlock mob name, not the vanilla backing entity name."))
                .action(screen -> {
                    // Pending edits are written first so that values typed into existing groups
                    // are not lost when the screen is rebuilt.
                    ConfigScreenActions.applyPendingChanges(screen);
                    // The new filter gets a group only after the reopen below rebuilds the
                    // category.
                    config.addNameFilter();
                    ConfigScreenActions.saveAndReopen(parent);
                })
                .build());
        category.option(ButtonOption.createBuilder()
                .name(Component.literal("Restore default name filters"))
                .prompt(Component.literal("Restore"))
                .description(Component.literal("Replaces every name filter with the built-in defaults."))
                .action(screen -> {
                    ConfigScreenActions.applyPendingChanges(screen);
                    // The whole name list is replaced, so filters the user added beyond the
                    // defaults are dropped.
                    config.setNameFilters(defaults.nameFilters);
                    ConfigScreenActions.saveAndReopen(parent);
                })
                .build());
    }

    private static void addTypeFilterGroups(
            ConfigCategory.Builder category,
            EntityHighlighterConfig config,
            EntityHighlighterConfig defaults,
            Screen parent
    ) {
        // Mirrors the name-filter loop for exact entity-type rules, using the type list and its
        // own defaults.
        for (int index = 0; index < config.typeFilterCount(); index++) {
            EntityHighlightFilter current = config.typeFilter(index);
            // Type filters beyond the defaults' count reset to EMPTY.
            EntityHighlightFilter defaultFilter = index < defaults.typeFilterCount()
                    ? defaults.typeFilter(index)
                    : EntityHighlightFilter.EMPTY;
            // Bound by index for the same reason as the name filters: each setter must see the
            // result of the previous one.
            int filterIndex = index;

            category.group(OptionGroup.createBuilder()
                    .name(filterGroupName("Entity type", index, current.filter()))
                    .description(Component.literal("Exact vanilla entity type, such as minecraft:zombie or armor_stand."))
                    .collapsed(false)
                    .option(Option.<String>createBuilder()
                            .name(Component.literal("Entity type"))
                            .description(Component.literal("Exact vanilla entity identifier, for example minecraft:zombie or armor_stand."))
                            .binding(
                                    defaultFilter.filter(),
                                    () -> config.typeFilter(filterIndex).filter(),
                                    value -> config.updateTypeFilter(filterIndex, config.typeFilter(filterIndex).withFilter(value)))
                            .controller(StringController.createBuilder().build())
                            .build())
                    .option(colorOption(defaultFilter.color(), () -> config.typeFilter(filterIndex).color(),
                            color -> config.updateTypeFilter(filterIndex, config.typeFilter(filterIndex).withColor(color))))
                    .option(removeButton("Remove entity type filter", screen -> {
                        // Later type filters shift down one index, so the screen must be rebuilt.
                        config.removeTypeFilter(filterIndex);
                        ConfigScreenActions.saveAndReopen(parent);
                    }))
                    .build());
        }
        category.option(ButtonOption.createBuilder()
                .name(Component.literal("Add entity type filter"))
                .prompt(Component.literal("Add"))
                .description(Component.literal("Adds an exact vanilla entity-type rule with its own glow color."))
                .action(screen -> {
                    // Pending edits are applied before the list grows and the screen reopens.
                    ConfigScreenActions.applyPendingChanges(screen);
                    config.addTypeFilter();
                    ConfigScreenActions.saveAndReopen(parent);
                })
                .build());
        category.option(ButtonOption.createBuilder()
                .name(Component.literal("Restore default entity type filters"))
                .prompt(Component.literal("Restore"))
                .description(Component.literal("Replaces every entity-type filter with the built-in defaults."))
                .action(screen -> {
                    ConfigScreenActions.applyPendingChanges(screen);
                    // Replaces every entity-type filter, including ones the user added.
                    config.setTypeFilters(defaults.typeFilters);
                    ConfigScreenActions.saveAndReopen(parent);
                })
                .build());
    }

    /**
     * Shared by both filter kinds. The getter and setter are index-based lambdas, so this option
     * always edits the filter currently at its index.
     */
    private static Option<Color> colorOption(
            Color defaultColor,
            Supplier<Color> getter,
            Consumer<Color> setter
    ) {
        // The picker has no alpha channel, so only the RGB part of a colour is edited.
        return Option.<Color>createBuilder()
                .name(Component.literal("Glow color"))
                .description(Component.literal("Outline color used when this rule is the winning match."))
                .binding(defaultColor, getter, setter)
                .controller(ColourController.createBuilder().hasAlpha(false).build())
                .build();
    }

    /**
     * Wraps a removal so pending edits on the screen are applied before the caller's action
     * changes the list.
     */
    private static ButtonOption removeButton(String label, Consumer<Screen> action) {
        return ButtonOption.createBuilder()
                .name(Component.literal(label))
                .prompt(Component.literal("Remove"))
                .description(Component.literal("Deletes this rule after applying any pending edits on the screen."))
                .action(screen -> {
                    ConfigScreenActions.applyPendingChanges(screen);
                    // The caller's action removes the filter and reopens the parent screen.
                    action.accept(screen);
                })
                .build();
    }

    private static BooleanController booleanController() {
        // Boolean options show as yes and no.
        return BooleanController.createBuilder().booleanStyle(BooleanController.BooleanStyle.YES_NO).build();
    }

    /**
     * Uses a 1-based number. For example, ("Name", 0, "") gives "Name 1: new filter", and ("Entity
     * type", 2, "minecraft:zombie") gives "Entity type 3: minecraft:zombie".
     */
    private static Component filterGroupName(String kind, int index, String value) {
        // Blank text, including text made only of spaces, is labelled "new filter".
        String suffix = value.isBlank() ? "new filter" : value;
        return Component.literal("%s %d: %s".formatted(kind, index + 1, suffix));
    }

    private static Identifier id(String path) {
        // Every id in this category is placed under the skyblockcompanion namespace.
        return Identifier.fromNamespaceAndPath("skyblockcompanion", path);
    }
}
