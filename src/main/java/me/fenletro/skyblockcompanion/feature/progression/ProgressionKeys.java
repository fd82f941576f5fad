/*
 * Builds identifier keys for progression attributes and compares typed names against candidate
 * names while ignoring case and any character that is not a letter or digit. attributeKey turns
 * the first usable shard name into a lowerCamel key, and matches runs normalizeLookup on the query
 * and on each candidate before comparing them.
 */
package me.fenletro.skyblockcompanion.feature.progression;

import me.fenletro.skyblockcompanion.feature.shards.model.ShardDefinition;

/**
 * Shared identifier helpers for progression attributes.
 */
public final class ProgressionKeys {
    private ProgressionKeys() {
    }

    /**
     * Tries the ability name, then the attribute id, then the shard name, and keeps the first that
     * yields a non-empty key; a null shard, or all three empty, gives "attribute".
     */
    public static String attributeKey(ShardDefinition shard) {
        if (shard == null) {
            return "attribute";
        }

        String key = toLowerCamel(shard.abilityName());
        if (key.isEmpty()) {
            key = toLowerCamel(shard.attributeId());
        }
        if (key.isEmpty()) {
            key = toLowerCamel(shard.shardName());
        }
        return key.isEmpty() ? "attribute" : key;
    }

    /**
     * Keeps only letters and digits, lowercased, so "Blazing Fortune!" becomes "blazingfortune";
     * null or blank input gives "".
     */
    public static String normalizeLookup(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        StringBuilder normalized = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (Character.isLetterOrDigit(character)) {
                normalized.append(Character.toLowerCase(character));
            }
        }
        return normalized.toString();
    }

    public static boolean matches(String query, String... candidates) {
        String normalized = normalizeLookup(query);
        // An empty normalized query matches nothing, so a query of only punctuation never matches
        // a candidate that also normalizes to empty.
        if (normalized.isEmpty()) {
            return false;
        }
        for (String candidate : candidates) {
            if (normalizeLookup(candidate).equals(normalized)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each run of separators capitalizes the next kept character, so "Fishing Speed" becomes
     * "fishingSpeed".
     */
    private static String toLowerCamel(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        StringBuilder result = new StringBuilder(value.length());
        boolean uppercaseNext = false;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (!Character.isLetterOrDigit(character)) {
                // Leading separators leave the flag false because nothing has been kept yet, so "
                // my ability" gives "myAbility", not "MyAbility".
                uppercaseNext = !result.isEmpty();
                continue;
            }

            char normalized = Character.toLowerCase(character);
            if (result.isEmpty()) {
                // A leading digit is not a valid identifier start, so it gets an underscore: "2x
                // boost" becomes "_2xBoost".
                if (!Character.isJavaIdentifierStart(normalized)) {
                    result.append('_');
                }
                result.append(normalized);
                uppercaseNext = false;
            } else if (uppercaseNext) {
                result.append(Character.toUpperCase(normalized));
                uppercaseNext = false;
            } else {
                result.append(normalized);
            }
        }
        return result.toString();
    }
}
