/*
 * Crafting ingredient holding an id, display name and non-negative amount.
 */
package me.fenletro.skyblockcompanion.integration.skyblocker.model;

import java.util.Objects;

public record SkyblockCraftingIngredient(String itemId, String name, double amount) {
    public SkyblockCraftingIngredient {
        itemId = Objects.requireNonNullElse(itemId, "");
        // Uses the already-defaulted id, so a null name is never null.
        name = Objects.requireNonNullElse(name, itemId);
        amount = Math.max(0D, amount);
    }
}
