/*
 * Converts text written with Minecraft's legacy § formatting codes into plain text or into
 * angle-bracket template tags. `stripLegacy` drops each § together with the character after it.
 * `legacyToTemplate` maps colour and style codes to named tags and the §x hex form to <#rrggbb>.
 * `legacySliceToTemplate` walks the formatted text while counting only visible characters, records
 * the codes in effect at the slice start, and passes the rebuilt slice through `legacyToTemplate`.
 */
package me.fenletro.skyblockcompanion.feature.hudtext.model;

public final class HudFormatting {
    private HudFormatting() {
    }

    public static String stripLegacy(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }

        StringBuilder result = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // A § in the last position has no code after it and is kept, so "§aHi§" becomes "Hi§".
            if (character == '§' && index + 1 < value.length()) {
                index++;
                continue;
            }
            result.append(character);
        }
        return result.toString();
    }

    public static String legacyToTemplate(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }

        StringBuilder result = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == '§' && index + 1 < value.length()) {
                index++;
                char code = Character.toLowerCase(value.charAt(index));
                // A hex colour needs 12 more characters (six §-digit pairs). For example,
                // "§x§f§f§0§0§0§0" becomes "<#ff0000>".
                if (code == 'x' && index + 12 < value.length()) {
                    StringBuilder hex = new StringBuilder(6);
                    int cursor = index + 1;
                    boolean valid = true;
                    for (int digit = 0; digit < 6; digit++) {
                        if (cursor + 1 >= value.length() || value.charAt(cursor) != '§') {
                            valid = false;
                            break;
                        }
                        char hexDigit = Character.toLowerCase(value.charAt(cursor + 1));
                        if (Character.digit(hexDigit, 16) < 0) {
                            valid = false;
                            break;
                        }
                        hex.append(hexDigit);
                        cursor += 2;
                    }
                    if (valid) {
                        result.append("<#").append(hex).append('>');
                        // Moves `index` to the last hex digit, so the loop's increment continues
                        // after the sequence.
                        index = cursor - 1;
                        continue;
                    }
                }

                // An invalid hex form reaches here with code 'x', which maps to no tag. Only the
                // §x pair is dropped, and the following pairs are read as ordinary codes.
                String tag = switch (code) {
                    case '0' -> "black";
                    case '1' -> "dark_blue";
                    case '2' -> "dark_green";
                    case '3' -> "dark_aqua";
                    case '4' -> "dark_red";
                    case '5' -> "dark_purple";
                    case '6' -> "gold";
                    case '7' -> "gray";
                    case '8' -> "dark_gray";
                    case '9' -> "blue";
                    case 'a' -> "green";
                    case 'b' -> "aqua";
                    case 'c' -> "red";
                    case 'd' -> "light_purple";
                    case 'e' -> "yellow";
                    case 'f' -> "white";
                    case 'k' -> "obfuscated";
                    case 'l' -> "bold";
                    case 'm' -> "strikethrough";
                    case 'n' -> "underline";
                    case 'o' -> "italic";
                    case 'r' -> "reset";
                    default -> null;
                };
                if (tag != null) {
                    result.append('<').append(tag).append('>');
                }
                continue;
            }
            result.append(character);
        }
        return result.toString();
    }

    /**
     * Extracts a slice of plain characters from legacy formatted text, keeping the
     * formatting active at the slice start, and converts it to a template.
     */
    public static String legacySliceToTemplate(String formatted, int plainStart, int plainEnd) {
        if (formatted == null || formatted.isEmpty() || plainStart < 0 || plainEnd <= plainStart) {
            return "";
        }

        // Bounds are clamped to the visible length. For example, a visible length of 5 with a
        // slice of 3..10 becomes 3..5.
        int plainLength = stripLegacy(formatted).length();
        int start = Math.min(plainStart, plainLength);
        int end = Math.min(plainEnd, plainLength);
        if (end <= start) {
            return "";
        }

        StringBuilder active = new StringBuilder();
        StringBuilder selected = new StringBuilder();
        int plainIndex = 0;
        boolean capturing = false;
        // The walk stops once `end` visible characters are counted, so codes after the slice are
        // left out.
        for (int index = 0; index < formatted.length() && plainIndex < end; index++) {
            char character = formatted.charAt(index);
            if (character == '§' && index + 1 < formatted.length()) {
                int sequenceStart = index++;
                char code = Character.toLowerCase(formatted.charAt(index));
                if (code == 'x' && index + 12 < formatted.length()) {
                    int cursor = index + 1;
                    boolean valid = true;
                    for (int digit = 0; digit < 6; digit++) {
                        if (cursor + 1 >= formatted.length()
                                || formatted.charAt(cursor) != '§'
                                || Character.digit(formatted.charAt(cursor + 1), 16) < 0) {
                            valid = false;
                            break;
                        }
                        cursor += 2;
                    }
                    if (valid) {
                        // When the hex form is invalid, `index` stays on the 'x' and the sequence
                        // is just "§x".
                        index = cursor - 1;
                    }
                }

                String sequence = formatted.substring(sequenceStart, index + 1);
                // Before the slice starts, codes only update the active state. Once capturing,
                // they are copied into the slice in order.
                if (capturing) {
                    selected.append(sequence);
                } else {
                    updateActiveLegacy(active, sequence, code);
                }
                continue;
            }

            // At the first visible character of the slice, the active codes are put in front of
            // it. For example, "§aAB§lCD" with slice 2..4 yields "§a§lCD", which becomes
            // "<green><bold>CD".
            if (plainIndex == start) {
                capturing = true;
                selected.append(active);
            }
            if (capturing) {
                selected.append(character);
            }
            plainIndex++;
        }
        return legacyToTemplate(selected.toString());
    }

    private static void updateActiveLegacy(StringBuilder active, String sequence, char code) {
        // A reset code discards all earlier codes and keeps only itself.
        if (code == 'r') {
            active.setLength(0);
            active.append(sequence);
            return;
        }
        // A colour or hex code clears earlier codes, while style codes such as §l accumulate. For
        // example, active "§a§l" followed by "§c" becomes "§c".
        if (code == 'x' || (code >= '0' && code <= '9') || (code >= 'a' && code <= 'f')) {
            active.setLength(0);
        }
        active.append(sequence);
    }
}
