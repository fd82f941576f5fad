/*
 * Validates and normalizes a dotted placeholder path once, when the record is built, then derives
 * display forms from the stored path. Each segment must be a Java-style identifier that may end in
 * one "[]" list marker, and the first segment may not be "_provider". A null description becomes
 * an empty string.
 */
package me.fenletro.skyblockcompanion.api.scoreboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Metadata for one provider-readable placeholder path.
 *
 * <p>{@code []} marks collection elements; autocompletion shows them as {@code [0]}.
 */
public record PlaceholderDescriptor(String path, PlaceholderType type, String description) {
    private static final int MAX_PATH_LENGTH = 256;
    private static final int MAX_DEPTH = 16;
    private static final String LIST_MARKER = "[]";

    public PlaceholderDescriptor {
        path = validatePath(path);
        type = Objects.requireNonNull(type, "type");
        description = Objects.requireNonNullElse(description, "").strip();
    }

    /**
     * For example "items[].name" becomes "items[0].name", and qualified("stats") then gives
     * "stats.items[0].name".
     */
    public String autocompletePath() {
        return path.replace(LIST_MARKER, "[0]");
    }

    public String qualified(String root) {
        return root + '.' + autocompletePath();
    }

    public boolean describesCollectionElements() {
        return path.contains(LIST_MARKER);
    }

    /**
     * Strips surrounding whitespace, then splits on dots with limit -1 so that trailing empty
     * segments survive and are rejected: " a.items[] " becomes "a.items[]", while "a..b" and "a."
     * both fail.
     */
    private static String validatePath(String value) {
        String normalized = Objects.requireNonNull(value, "path").strip();
        if (normalized.isEmpty() || normalized.length() > MAX_PATH_LENGTH) {
            throw new IllegalArgumentException("Placeholder path must contain 1-" + MAX_PATH_LENGTH + " characters");
        }
        String[] rawSegments = normalized.split("\\.", -1);
        if (rawSegments.length > MAX_DEPTH) {
            throw new IllegalArgumentException("Placeholder path exceeds maximum depth " + MAX_DEPTH);
        }
        ArrayList<String> segments = new ArrayList<>(rawSegments.length);
        for (int index = 0; index < rawSegments.length; index++) {
            String raw = rawSegments[index];
            // Only one trailing marker is removed, so "x[][]" leaves "x[]", whose '[' fails the
            // identifier check; a bare "[]" leaves an empty segment and fails too.
            boolean list = raw.endsWith(LIST_MARKER);
            String segment = list ? raw.substring(0, raw.length() - LIST_MARKER.length()) : raw;
            validateIdentifier(segment);
            if (index == 0 && segment.equals("_provider")) {
                throw new IllegalArgumentException("The '_provider' path is reserved for provider diagnostics");
            }
            segments.add(segment + (list ? LIST_MARKER : ""));
        }
        return String.join(".", List.copyOf(segments));
    }

    /**
     * The segment must hold 1-64 characters, start with a Java identifier start character and
     * continue with identifier parts, so "my_value" passes while "1value" and "my-value" fail.
     */
    private static void validateIdentifier(String segment) {
        if (segment.isEmpty() || segment.length() > 64 || !Character.isJavaIdentifierStart(segment.charAt(0))) {
            throw new IllegalArgumentException("Invalid placeholder path segment '" + segment + "'");
        }
        for (int index = 1; index < segment.length(); index++) {
            if (!Character.isJavaIdentifierPart(segment.charAt(index))) {
                throw new IllegalArgumentException("Invalid placeholder path segment '" + segment + "'");
            }
        }
    }
}
