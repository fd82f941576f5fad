/*
 * Classifies entities as souls or tank zombies and pulls display names, levels and head texture
 * hashes from them. A soul is found either by a configured name marker or by an armor stand
 * wearing a player head. The armor stand check either accepts any player head or requires a listed
 * texture hash. Name checks expect text already passed through normalize, because markers are
 * lowercased and trimmed before the bounded substring search. The level helpers parse and strip
 * the "lv" prefix so names can be shown without it.
 */
package me.fenletro.skyblockcompanion.feature.soul;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.fenletro.skyblockcompanion.config.SoulConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class SoulDetector {
    /**
     * Finds "lv" anywhere, with an optional bracket and spaces before the digits, and captures the
     * digits: "[Lv12] Zombie" gives 12.
     */
    private static final Pattern LEVEL_PATTERN = Pattern.compile("(?i)(?:\\[?lv\\s*)(\\d+)(?:])?");
    /**
     * Anchored to the start, it also eats trailing spaces, colons and dashes: "[Lv 5] - Ghoul"
     * becomes "Ghoul".
     */
    private static final Pattern LEADING_LEVEL_PATTERN = Pattern.compile("(?i)^\\s*\\[?lv\\s*\\d+]?[\\s:-]*");

    private SoulDetector() {
    }

    static boolean isSoul(Entity entity, String normalizedName, SoulConfig config) {
        return isSoulName(normalizedName, config) || isSoulArmorStandHead(entity, config);
    }

    /**
     * A name carrying both kinds of marker counts as a soul, never as a tank.
     */
    static boolean isTankZombie(String normalizedName, SoulConfig config) {
        return !isSoulName(normalizedName, config) && containsAnyMarker(normalizedName, config.tankNameMarkers);
    }

    /**
     * Falls back from custom name to display name to the plain entity name.
     */
    static String getEntityName(Entity entity) {
        Component customName = entity.getCustomName();
        if (customName != null) {
            return customName.getString();
        }
        Component displayName = entity.getDisplayName();
        if (displayName != null) {
            return displayName.getString();
        }
        return entity.getName().getString();
    }

    static String normalize(String value, SoulConfig config) {
        String stripped = ChatFormatting.stripFormatting(value == null ? "" : value);
        // Uses the root locale so lowercasing gives the same result on any default locale; null
        // input becomes "".
        return (stripped == null ? "" : stripped).toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Returns 0 when no level is present or the digits overflow an int, as in "lv99999999999".
     */
    static int parseLevel(String value) {
        Matcher matcher = LEVEL_PATTERN.matcher(value == null ? "" : value);
        if (!matcher.find()) {
            return 0;
        }

        try {
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    static String cleanMobName(String value) {
        String stripped = ChatFormatting.stripFormatting(value == null ? "" : value);
        String clean = (stripped == null ? "" : stripped).trim();
        String withoutLevel = LEADING_LEVEL_PATTERN.matcher(clean).replaceFirst("").trim();
        // If stripping the prefix leaves nothing, the full stripped text is kept, so "[Lv3]" stays
        // "[Lv3]"; empty input becomes "Unknown mob".
        return withoutLevel.isEmpty() ? clean.isEmpty() ? "Unknown mob" : clean : withoutLevel;
    }

    /**
     * Returns "" instead of null for non-armor-stands, empty heads or unreadable textures. Unlike
     * the soul check, it does not require a player head.
     */
    static String getSoulTextureHash(Entity entity) {
        if (entity instanceof ArmorStand armorStand) {
            ItemStack head = armorStand.getItemBySlot(EquipmentSlot.HEAD);
            if (head.isEmpty()) {
                return "";
            }
            String textureHash = SoulTextureReader.getTextureHash(head);
            return textureHash == null ? "" : textureHash;
        }
        return "";
    }

    private static boolean isSoulName(String normalizedName, SoulConfig config) {
        return containsAnyMarker(normalizedName, config.soulNameMarkers);
    }

    private static boolean containsAnyMarker(String normalizedName, Iterable<String> markers) {
        for (String marker : markers) {
            if (marker == null || marker.isBlank()) {
                continue;
            }

            String normalizedMarker = marker.toLowerCase(Locale.ROOT).trim();
            if (!normalizedMarker.isEmpty() && containsBoundedMarker(normalizedName, normalizedMarker)) {
                return true;
            }
        }

        return false;
    }

    // Matches the marker only where it is not part of a longer word or number.
    private static boolean containsBoundedMarker(String value, String marker) {
        // Example: for marker "ghost" in "ghostly ghost", the hit at 0 is followed by "l" and is
        // rejected. The search resumes at 1 and accepts the hit at 8.
        for (int offset = 0; offset <= value.length() - marker.length(); ) {
            int index = value.indexOf(marker, offset);
            if (index < 0) {
                return false;
            }

            int end = index + marker.length();
            boolean validStart = index == 0 || !Character.isLetterOrDigit(value.charAt(index - 1));
            boolean validEnd = end == value.length() || !Character.isLetterOrDigit(value.charAt(end));
            if (validStart && validEnd) {
                return true;
            }

            offset = index + 1;
        }

        return false;
    }

    private static boolean isSoulArmorStandHead(Entity entity, SoulConfig config) {
        if (!config.detectSoulArmorStandHeads || !(entity instanceof ArmorStand armorStand)) {
            return false;
        }

        ItemStack head = armorStand.getItemBySlot(EquipmentSlot.HEAD);
        if (head.isEmpty() || !head.is(Items.PLAYER_HEAD)) {
            return false;
        }

        // This setting accepts every player head and skips the hash list entirely.
        if (config.matchAnyPlayerHeadArmorStandAsSoul) {
            return true;
        }

        String textureHash = SoulTextureReader.getTextureHash(head);
        if (textureHash == null || textureHash.isBlank()) {
            return false;
        }

        // Allowed hashes are trimmed and compared ignoring case; null entries are skipped.
        for (String allowedHash : config.soulHeadTextureHashes) {
            if (allowedHash != null && textureHash.equalsIgnoreCase(allowedHash.trim())) {
                return true;
            }
        }

        return false;
    }
}
