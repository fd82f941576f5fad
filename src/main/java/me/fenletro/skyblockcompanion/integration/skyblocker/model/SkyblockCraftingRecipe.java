/*
 * Crafting recipe pairing an immutable ingredient list with one required output.
 */
package me.fenletro.skyblockcompanion.integration.skyblocker.model;

import java.util.List;
import java.util.Objects;

public record SkyblockCraftingRecipe(String id, List<SkyblockCraftingIngredient> inputs, SkyblockCraftingIngredient output) {
    public SkyblockCraftingRecipe {
        id = Objects.requireNonNullElse(id, "");
        inputs = List.copyOf(Objects.requireNonNullElse(inputs, List.of()));
        // A null output throws NullPointerException naming "output"; other fields default instead.
        output = Objects.requireNonNull(output, "output");
    }
}
