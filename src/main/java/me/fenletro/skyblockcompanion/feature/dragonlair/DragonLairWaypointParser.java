/*
 * Pulls a waypoint coordinate out of a chat message that names the dragon lair. parse removes
 * colour codes and checks a lowercased copy for lair keywords. It then reads coordinates from the
 * cleaned original text: first as x/y/z labelled values, then as plain number triples. candidate
 * applies the range check and trims the source text.
 */
package me.fenletro.skyblockcompanion.feature.dragonlair;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DragonLairWaypointParser {
    /**
     * Matches an axis letter not preceded by a letter or digit, an optional ':' or '=', then up to
     * four digits with an optional minus. For example, "X: 512" yields 'x' and 512. The lookahead
     * rejects longer numbers.
     */
    private static final Pattern AXIS_COORDINATE = Pattern.compile("(?i)(?<![a-z0-9])([xyz])\\s*[:=]?\\s*(-?\\d{1,4})(?!\\d)");
    /**
     * Matches three numbers separated by a comma, slash or whitespace, such as "512, 80/300". The
     * middle value allows only three digits.
     */
    private static final Pattern PLAIN_TRIPLE = Pattern.compile("(?<!\\d)(-?\\d{1,4})\\s*(?:,|/|\\s)\\s*(-?\\d{1,3})\\s*(?:,|/|\\s)\\s*(-?\\d{1,4})(?!\\d)");

    private DragonLairWaypointParser() {}

    static Optional<Candidate> parse(String rawMessage) {
        if (rawMessage == null || rawMessage.isBlank()) {
            return Optional.empty();
        }

        // Coordinates are read from clean rather than normalized, because normalized turns '-'
        // into a space. A value like "-5" would otherwise read as 5 and pass the range check.
        String clean = rawMessage.replaceAll("§.", "").strip();
        String normalized = clean.toLowerCase(Locale.ROOT)
                .replace('’', '\'')
                .replace('_', ' ')
                .replace('-', ' ');
        if (!mentionsDragonLair(normalized)) {
            return Optional.empty();
        }

        Map<Character, Integer> axes = new HashMap<>();
        Matcher axisMatcher = AXIS_COORDINATE.matcher(clean);
        while (axisMatcher.find()) {
            // A repeated axis overwrites the earlier value, so the last "x" in the message wins.
            axes.put(Character.toLowerCase(axisMatcher.group(1).charAt(0)), Integer.parseInt(axisMatcher.group(2)));
        }
        if (axes.containsKey('x') && axes.containsKey('y') && axes.containsKey('z')) {
            return candidate(axes.get('x'), axes.get('y'), axes.get('z'), clean);
        }

        Matcher tripleMatcher = PLAIN_TRIPLE.matcher(clean);
        // Out-of-range triples are skipped and the first valid one is returned. For example, "2000
        // 70 300" is passed over for a later "512 80 300".
        while (tripleMatcher.find()) {
            Optional<Candidate> candidate = candidate(
                    Integer.parseInt(tripleMatcher.group(1)),
                    Integer.parseInt(tripleMatcher.group(2)),
                    Integer.parseInt(tripleMatcher.group(3)),
                    clean
            );
            if (candidate.isPresent()) {
                return candidate;
            }
        }
        return Optional.empty();
    }

    private static boolean mentionsDragonLair(String message) {
        return message.contains("dragon lair")
                || message.contains("dragon's lair")
                || message.contains("gdrag")
                || message.contains("golden dragon")
                || message.contains("drag lair")
                || message.contains("dlair");
    }

    private static Optional<Candidate> candidate(int x, int y, int z, String source) {
        // These are the same bounds the waypoint command accepts for x, y and z.
        if (x < 0 || x > 1_024 || z < 0 || z > 1_024 || y < 0 || y > 255) {
            return Optional.empty();
        }
        // Source text is capped at 160 characters.
        return Optional.of(new Candidate(x, y, z, source.length() <= 160 ? source : source.substring(0, 160)));
    }

    record Candidate(int x, int y, int z, String sourceText) {}
}
