// Stand-in for Skyblocker's ItemUtils: an item stack's SkyBlock id (its custom data "id") and lore lines.
package de.hysky.skyblocker.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class ItemUtils {
    private ItemUtils() {
    }

    /** The SkyBlock id, or "" when the stack has none. */
    public static String getItemId(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? "" : data.tag().getOrDefault("id", "");
    }

    /** The first lore line, without formatting, that the pattern matches from its start; null when none does. */
    public static Matcher getLoreLineIfMatch(ItemStack stack, Pattern pattern) {
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore == null) {
            return null;
        }
        for (Component line : lore.lines()) {
            Matcher matcher = pattern.matcher(line.getString());
            if (matcher.matches()) {
                return matcher;
            }
        }
        return null;
    }
}
