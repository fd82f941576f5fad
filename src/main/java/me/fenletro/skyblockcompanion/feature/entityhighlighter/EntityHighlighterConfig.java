/*
 * Holds the entity highlighter settings as public fields for serialization. Changes made through
 * its setters and filter helpers bump an in-memory revision only when a value actually differs, so
 * readers can detect edits by comparing revisions. Filter lists store serialized "text = #RRGGBB"
 * strings. Index accessors parse an entry on read and rewrite it through EntityHighlightFilter on
 * update. sanitize normalizes values loaded straight into the fields.
 */
package me.fenletro.skyblockcompanion.feature.entityhighlighter;

import java.util.ArrayList;
import java.util.List;

public final class EntityHighlighterConfig {
    public boolean enabled = true;
    public boolean xray = true;
    /**
     * This default is also the fallback sanitizeDistance uses for non-finite input.
     */
    public double maxDistance = 64.0;
    public boolean debugLogging = false;
    public List<String> nameFilters = new ArrayList<>();
    public List<String> typeFilters = new ArrayList<>();

    // Bumped on every change; transient so it is not serialized with the config.
    private transient long revision;

    public void setEnabled(boolean enabled) {
        // Each setter returns early when nothing changes, so the revision moves only on real
        // edits.
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        revision++;
    }

    public void setXray(boolean xray) {
        if (this.xray == xray) return;
        this.xray = xray;
        revision++;
    }

    public void setDebugLogging(boolean debugLogging) {
        if (this.debugLogging == debugLogging) return;
        this.debugLogging = debugLogging;
        revision++;
    }

    public void setMaxDistance(double maxDistance) {
        double sanitized = sanitizeDistance(maxDistance);
        // The value is sanitized before comparing, so setting 500 when 256 is already stored
        // leaves the revision unchanged.
        if (Double.compare(this.maxDistance, sanitized) == 0) return;
        this.maxDistance = sanitized;
        revision++;
    }

    public void setNameFilters(List<String> nameFilters) {
        setFilters(FilterKind.NAME, nameFilters);
    }

    public void setTypeFilters(List<String> typeFilters) {
        setFilters(FilterKind.TYPE, typeFilters);
    }

    EntityHighlightFilter nameFilter(int index) {
        return filter(FilterKind.NAME, index);
    }

    EntityHighlightFilter typeFilter(int index) {
        return filter(FilterKind.TYPE, index);
    }

    int nameFilterCount() {
        return nameFilters.size();
    }

    int typeFilterCount() {
        return typeFilters.size();
    }

    void updateNameFilter(int index, EntityHighlightFilter filter) {
        updateFilter(FilterKind.NAME, index, filter);
    }

    void updateTypeFilter(int index, EntityHighlightFilter filter) {
        updateFilter(FilterKind.TYPE, index, filter);
    }

    void addNameFilter() {
        addFilter(FilterKind.NAME);
    }

    void addTypeFilter() {
        addFilter(FilterKind.TYPE);
    }

    void removeNameFilter(int index) {
        removeFilter(FilterKind.NAME, index);
    }

    void removeTypeFilter(int index) {
        removeFilter(FilterKind.TYPE, index);
    }

    public long revision() {
        return revision;
    }

    /**
     * Does not bump the revision. It clamps the distance, drops null filter entries and rewrites
     * the rest into canonical serialized form.
     */
    public void sanitize() {
        maxDistance = sanitizeDistance(maxDistance);
        nameFilters = copyRules(nameFilters);
        typeFilters = copyRules(typeFilters);
    }

    private EntityHighlightFilter filter(FilterKind kind, int index) {
        List<String> filters = filters(kind);
        // An out-of-range index yields the empty white filter instead of throwing.
        if (index < 0 || index >= filters.size()) {
            return EntityHighlightFilter.EMPTY;
        }
        return EntityHighlightFilter.parse(filters.get(index));
    }

    private void updateFilter(FilterKind kind, int index, EntityHighlightFilter filter) {
        List<String> filters = filters(kind);
        if (index < 0 || index >= filters.size()) {
            return;
        }
        String serialized = filter.serialize();
        // Comparing serialized text means re-saving an unchanged filter does not count as a
        // change.
        if (serialized.equals(filters.get(index))) {
            return;
        }
        filters.set(index, serialized);
        revision++;
    }

    private void addFilter(FilterKind kind) {
        // Appends " = #FFFFFF", which parses back to an empty filter. compile drops empty filters,
        // so a new row has no effect until edited.
        filters(kind).add(EntityHighlightFilter.EMPTY.serialize());
        revision++;
    }

    private void removeFilter(FilterKind kind, int index) {
        List<String> filters = filters(kind);
        if (index < 0 || index >= filters.size()) {
            return;
        }
        // Removing shifts later entries down by one, so callers holding indices must refresh them.
        filters.remove(index);
        revision++;
    }

    private void setFilters(FilterKind kind, List<String> values) {
        // Normalizing before comparing means input differing only in format counts as unchanged.
        // For example, "zombie=#ff0000" becomes "zombie = #FF0000".
        List<String> copy = copyRules(values);
        List<String> filters = filters(kind);
        if (filters.equals(copy)) {
            return;
        }
        if (kind == FilterKind.NAME) {
            nameFilters = copy;
        } else {
            typeFilters = copy;
        }
        revision++;
    }

    private List<String> filters(FilterKind kind) {
        return kind == FilterKind.NAME ? nameFilters : typeFilters;
    }

    private static double sanitizeDistance(double value) {
        if (!Double.isFinite(value)) {
            // NaN or infinite values fall back to the 64-block default rather than being clamped.
            return 64.0;
        }
        return Math.max(1.0, Math.min(256.0, value));
    }

    private static List<String> copyRules(List<String> rules) {
        if (rules == null || rules.isEmpty()) {
            // Always returns a fresh mutable list, so add and remove keep working after a null or
            // empty list is loaded.
            return new ArrayList<>();
        }
        ArrayList<String> result = new ArrayList<>(rules.size());
        for (String rule : rules) {
            if (rule != null) {
                result.add(EntityHighlightFilter.parse(rule).serialize());
            }
        }
        return result;
    }

    private enum FilterKind {
        NAME,
        TYPE
    }
}
