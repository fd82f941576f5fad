/*
 * Builds an immutable lookup snapshot from EntityHighlighterConfig. compile parses every stored
 * rule string, lowercases it, drops empty filters and orders name rules longest first. findMatch
 * tries a name substring match, then an exact type id, then the type id without its namespace.
 * Distance checks use a stored squared limit.
 */
package me.fenletro.skyblockcompanion.feature.entityhighlighter;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class EntityHighlightRules {
    private final boolean enabled;
    private final boolean xray;
    private final double maxDistanceSquared;
    private final List<NameRule> nameRules;
    private final Map<String, Color> typeRules;

    private EntityHighlightRules(
            boolean enabled,
            boolean xray,
            double maxDistance,
            List<NameRule> nameRules,
            Map<String, Color> typeRules
    ) {
        this.enabled = enabled;
        this.xray = xray;
        // Stored squared so isWithinRange can compare squared distances without a square root. For
        // example, a limit of 64 becomes 4096.
        this.maxDistanceSquared = maxDistance * maxDistance;
        this.nameRules = List.copyOf(nameRules);
        this.typeRules = Map.copyOf(typeRules);
    }

    static EntityHighlightRules compile(EntityHighlighterConfig config) {
        List<NameRule> names = new ArrayList<>();
        for (String rule : config.nameFilters) {
            EntityHighlightFilter parsed = EntityHighlightFilter.parse(rule);
            String filter = normalize(parsed.filter());
            if (!filter.isEmpty()) {
                names.add(new NameRule(filter, parsed.color()));
            }
        }
        // Longer filters are tried first, so "zombie villager" wins over "zombie" on a name
        // containing both. The list sort is stable, so rules of equal length keep their config
        // order.
        names.sort(Comparator.comparingInt((NameRule nameRule) -> nameRule.filter.length()).reversed());

        Map<String, Color> types = new LinkedHashMap<>();
        for (String rule : config.typeFilters) {
            EntityHighlightFilter parsed = EntityHighlightFilter.parse(rule);
            String type = normalizeType(parsed.filter());
            if (!type.isEmpty()) {
                // A repeated type keeps its first position, but the later colour overwrites the
                // earlier one.
                types.put(type, parsed.color());
            }
        }

        // Clamped to 1..256 blocks, the same range the config sanitizer uses.
        double maxDistance = Math.max(1.0, Math.min(256.0, config.maxDistance));
        return new EntityHighlightRules(config.enabled, config.xray, maxDistance, names, types);
    }

    boolean enabled() {
        // True only if the flag is set and at least one rule survived compilation.
        return enabled && (!nameRules.isEmpty() || !typeRules.isEmpty());
    }

    boolean xray() {
        return xray;
    }

    boolean hasNameRules() {
        return !nameRules.isEmpty();
    }

    int nameRuleCount() {
        return nameRules.size();
    }

    int typeRuleCount() {
        return typeRules.size();
    }

    boolean isWithinRange(double distanceSquared) {
        return distanceSquared <= maxDistanceSquared;
    }

    Match findMatch(Iterable<String> candidateNames, String typeId) {
        // Names are normalized and de-duplicated, empty ones are dropped, and first-seen order is
        // kept.
        Set<String> normalizedNames = new LinkedHashSet<>();
        for (String candidateName : candidateNames) {
            String normalized = normalize(candidateName);
            if (!normalized.isEmpty()) {
                normalizedNames.add(normalized);
            }
        }

        // Rules form the outer loop, so the longest matching rule wins even if it matches a later
        // name than a shorter rule does.
        for (NameRule rule : nameRules) {
            for (String candidateName : normalizedNames) {
                if (candidateName.contains(rule.filter)) {
                    return new Match(rule.color, MatchKind.NAME, rule.filter, candidateName);
                }
            }
        }

        // "entity." prefixes are stripped on both sides. "minecraft:zombie" is tried as is, then
        // as "zombie" in the fallback below.
        String normalizedType = normalizeType(typeId);
        Color color = typeRules.get(normalizedType);
        if (color != null) {
            return new Match(color, MatchKind.TYPE, normalizedType, normalizedType);
        }
        int namespaceSeparator = normalizedType.indexOf(':');
        // Ids without a namespace have no shorter form to try.
        if (namespaceSeparator < 0) {
            return null;
        }
        String shortType = normalizedType.substring(namespaceSeparator + 1);
        color = typeRules.get(shortType);
        return color == null ? null : new Match(color, MatchKind.TYPE, shortType, normalizedType);
    }

    Color findColor(String displayName, String typeId) {
        // A null display name leaves only type matching.
        Match match = findMatch(displayName == null ? List.of() : List.of(displayName), typeId);
        return match == null ? null : match.color();
    }

    private static String normalizeType(String value) {
        String normalized = normalize(value);
        return normalized.startsWith("entity.") ? normalized.substring("entity.".length()) : normalized;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    }

    record Match(Color color, MatchKind kind, String filter, String matchedValue) {}

    enum MatchKind {
        NAME,
        TYPE
    }

    private record NameRule(String filter, Color color) {}
}
