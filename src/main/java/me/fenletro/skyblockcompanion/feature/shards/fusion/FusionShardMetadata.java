/*
 * Holds one fusion shard's metadata, normalised so no component is null and the family list is an
 * immutable copy. Helpers derive the input amount per fusion and split fusionId into a leading
 * letter and a number.
 */
package me.fenletro.skyblockcompanion.feature.shards.fusion;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public record FusionShardMetadata(
        String fusionId,
        String name,
        FusionRarity rarity,
        FusionCategory category,
        List<String> families,
        String input1,
        String input2,
        String idResult,
        double baseFarmingRatePerHour
) {
    public FusionShardMetadata {
        fusionId = Objects.requireNonNullElse(fusionId, "");
        name = Objects.requireNonNullElse(name, "");
        rarity = Objects.requireNonNullElse(rarity, FusionRarity.UNKNOWN);
        category = Objects.requireNonNullElse(category, FusionCategory.UNKNOWN);
        families = List.copyOf(Objects.requireNonNullElse(families, List.of()));
        input1 = Objects.requireNonNullElse(input1, "");
        input2 = Objects.requireNonNullElse(input2, "");
        idResult = Objects.requireNonNullElse(idResult, "");
        // A missing, negative or non-finite rate reads as no rate.
        baseFarmingRatePerHour = Double.isFinite(baseFarmingRatePerHour) ? Math.max(0D, baseFarmingRatePerHour) : 0D;
    }

    /**
     * True when the dataset gave this shard a positive per-hour rate.
     */
    public boolean hasBaseFarmingRate() {
        return baseFarmingRatePerHour > 0D;
    }

    public String normalizedName() {
        return normalizeName(name);
    }

    /**
     * Both named inputs must be present; a single blank input means no special recipe.
     */
    public boolean hasSpecialRecipe() {
        return !input1.isBlank() && !input2.isBlank();
    }

    public boolean isChameleon() {
        return normalizedName().equals("chameleon");
    }

    /**
     * Input count per fusion: 1 for Chameleon, 2 for any Reptile-family shard, 5 otherwise,
     * checked in that order so a Chameleon in the Reptile family still needs 1.
     */
    public int requiredInputAmount() {
        if (isChameleon()) {
            return 1;
        }
        if (hasFamily("Reptile")) {
            return 2;
        }
        return 5;
    }

    public boolean hasFamily(String expectedFamily) {
        return families.stream().anyMatch(family -> family.equalsIgnoreCase(expectedFamily));
    }

    /**
     * Returns char 0 for a blank id.
     */
    public char idPrefix() {
        return fusionId.isBlank() ? 0 : Character.toUpperCase(fusionId.charAt(0));
    }

    /**
     * Parses everything after the first character, e.g. "R12" gives 12; ids shorter than two
     * characters or with a non-numeric rest give -1.
     */
    public int numericId() {
        if (fusionId.length() < 2) {
            return -1;
        }
        try {
            return Integer.parseInt(fusionId.substring(1));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Trims, lowercases, drops one trailing " shard" and collapses whitespace runs, e.g. "  Tiger
     * Shark Shard" becomes "tiger shark".
     */
    public static String normalizeName(String value) {
        String normalized = Objects.requireNonNullElse(value, "")
                .trim()
                .toLowerCase(Locale.ROOT);
        if (normalized.endsWith(" shard")) {
            normalized = normalized.substring(0, normalized.length() - " shard".length());
        }
        return normalized.replaceAll("\\s+", " ");
    }
}
