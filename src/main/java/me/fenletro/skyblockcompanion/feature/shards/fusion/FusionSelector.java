/*
 * Parses a text selector such as "Rare+ & Reptile" and tests shard metadata against it. Conditions
 * split on "&" must all hold. Within a condition, alternatives split on "|" or "/" need only one
 * to hold. Each alternative is read as a rarity (a trailing "+" means at or above), a category, an
 * exact shard name or a family name.
 */
package me.fenletro.skyblockcompanion.feature.shards.fusion;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class FusionSelector {
    private final String source;
    private final List<String> conditions;

    private FusionSelector(String source, List<String> conditions) {
        this.source = source;
        this.conditions = conditions;
    }

    /**
     * Blank pieces are dropped, so a null or empty value gives no conditions and matches then
     * always returns false; source keeps the trimmed text.
     */
    public static FusionSelector parse(String rawValue) {
        final String safeValue = Objects.requireNonNullElse(rawValue, "").trim();
        final List<String> values = Arrays.stream(safeValue.split("&"))
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .toList();
        return new FusionSelector(safeValue, values);
    }

    public boolean matches(FusionShardMetadata shard) {
        if (conditions.isEmpty()) {
            return false;
        }
        return conditions.stream().allMatch(condition -> matchesCondition(condition, shard));
    }

    public String source() {
        return source;
    }

    private static boolean matchesCondition(String condition, FusionShardMetadata shard) {
        final String[] alternatives = condition.split("[|/]");
        for (String alternative : alternatives) {
            if (matchesSingle(alternative.trim(), shard)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesSingle(String rawValue, FusionShardMetadata shard) {
        // A blank alternative, as from "Rare|", or "any" matches every shard.
        if (rawValue.isBlank() || rawValue.equalsIgnoreCase("any")) {
            return true;
        }

        String value = rawValue.trim();
        boolean allowHigher = value.endsWith("+");
        if (allowHigher) {
            value = value.substring(0, value.length() - 1).trim();
        }

        // Rarity is tried before category, name and family, so a word that parses as a rarity is
        // never compared as a name; "+" counts only for rarity and is otherwise just removed.
        final FusionRarity rarity = FusionRarity.parse(value);
        if (rarity != FusionRarity.UNKNOWN) {
            return allowHigher
                    ? shard.rarity().isAtLeast(rarity)
                    : shard.rarity() == rarity;
        }

        final FusionCategory category = FusionCategory.parse(value);
        if (category != FusionCategory.UNKNOWN) {
            return shard.category() == category;
        }

        final String normalizedValue = FusionShardMetadata.normalizeName(value);
        if (shard.normalizedName().equals(normalizedValue)) {
            return true;
        }

        // "Reptile family" and "reptile" both compare against the shard's families
        // case-insensitively.
        final String family = value.toLowerCase(Locale.ROOT).replace(" family", "").trim();
        return shard.families().stream()
                .map(entry -> entry.toLowerCase(Locale.ROOT))
                .anyMatch(entry -> entry.equals(family));
    }
}
