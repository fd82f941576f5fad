// Stand-in for Skyblocker's ItemRepository: the recipes of its item repository. A run sets recipes
// and then filesImported once they are loaded.
package de.hysky.skyblocker.skyblock.itemlist;

import java.util.List;
import java.util.stream.Stream;

import de.hysky.skyblocker.skyblock.itemlist.recipes.SkyblockRecipe;

public final class ItemRepository {
    public static volatile List<SkyblockRecipe> recipes = List.of();
    public static volatile boolean filesImported;

    private ItemRepository() {
    }

    public static boolean filesImported() {
        return filesImported;
    }

    public static Stream<SkyblockRecipe> getRecipesStream() {
        return filesImported ? recipes.stream() : Stream.empty();
    }
}
