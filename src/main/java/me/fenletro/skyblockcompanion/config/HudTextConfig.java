/*
 * Holds the custom HUD text settings as public fields that sanitize repairs in place. It clamps
 * the default refresh interval, drops null widgets and gives each widget a unique id. It also
 * keeps only placeholders whose names are valid and whose values are readable. placeholderValues
 * gives templates an unmodifiable, name-sorted view of the raw values.
 */
package me.fenletro.skyblockcompanion.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.lang.model.SourceVersion;

/**
 * Settings for the custom HUD text: its widgets and the named placeholder values that /placeholder
 * edits and templates read as ${placeholders.name}.
 */
public final class HudTextConfig {
    /** The cap /placeholder enforces on new names. */
    private static final int MAXIMUM_PLACEHOLDERS = 256;

    public boolean enabled = true;
    public List<HudTextWidgetConfig> widgets = new ArrayList<>();
    public double defaultRefreshSeconds = 0.5D;
    public boolean hideWithDebugScreen = true;
    /**
     * After sanitize this is always a TreeMap, so it iterates by name whatever map type was
     * loaded.
     */
    public Map<String, HudPlaceholderValue> placeholders = new TreeMap<>();

    /**
     * Java-style identifiers such as coinGoal or _x1; keywords such as class are not identifiers.
     */
    public static boolean isValidPlaceholderName(String name) {
        // SourceVersion.isName rejects keywords but accepts qualified names such as a.b, so dots
        // are excluded separately.
        return name != null && SourceVersion.isName(name) && !name.contains(".");
    }

    /** The placeholders as plain Boolean, Double or String values, sorted by name. */
    public Map<String, ?> placeholderValues() {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        // Copied into a TreeMap first so the order is by name whatever map is held; the
        // LinkedHashMap then keeps that order.
        new TreeMap<>(placeholders).forEach((name, value) -> values.put(name, value.value()));
        return Collections.unmodifiableMap(values);
    }

    public void sanitize() {
        // The default interval follows the widgets' own refresh range of 0.05..60 seconds.
        this.defaultRefreshSeconds = Double.isFinite(this.defaultRefreshSeconds)
            ? Math.clamp(this.defaultRefreshSeconds, 0.05D, 60.0D)
            : 0.5D;

        // Null widgets are dropped. A widget whose id is blank or already taken gets a random id,
        // because the feature keys its runtime state by id.
        ArrayList<HudTextWidgetConfig> cleanedWidgets = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        if (this.widgets != null) {
            for (HudTextWidgetConfig widget : this.widgets) {
                if (widget == null) {
                    continue;
                }
                // Sanitizing first ensures the id is not blank before uniqueness is checked.
                widget.sanitize();
                // The first widget with a given id keeps it and later ones are renamed; the loop
                // repeats if a random id is also already taken.
                while (!ids.add(widget.id)) {
                    widget.id = UUID.randomUUID().toString();
                }
                cleanedWidgets.add(widget);
            }
        }
        // Replaces the list, so a null list becomes an empty one.
        this.widgets = cleanedWidgets;

        // Entries with an invalid name or an unreadable value are dropped, and at most 256 are
        // kept, in name order.
        TreeMap<String, HudPlaceholderValue> cleanedPlaceholders = new TreeMap<>();
        if (this.placeholders != null) {
            this.placeholders.forEach((name, value) -> {
                // Entries the adapter read as null, from JSON arrays, objects or null, are dropped
                // here.
                if (isValidPlaceholderName(name) && value != null && value.value() != null
                    && cleanedPlaceholders.size() < MAXIMUM_PLACEHOLDERS) {
                    cleanedPlaceholders.put(name, value);
                }
            });
        }
        // Replaces the map, so a null map becomes an empty TreeMap.
        this.placeholders = cleanedPlaceholders;
    }
}
