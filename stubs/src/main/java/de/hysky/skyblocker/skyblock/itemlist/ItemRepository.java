// Stand-in for Skyblocker's ItemRepository: the recipes of its item repository. A run sets recipes,
// then calls finishImport(), which marks the files imported and runs the after-import tasks.
package de.hysky.skyblocker.skyblock.itemlist;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import de.hysky.skyblocker.skyblock.itemlist.recipes.SkyblockRecipe;

public final class ItemRepository {
    public static volatile List<SkyblockRecipe> recipes = List.of();
    public static volatile boolean filesImported;
    private static final List<Runnable> AFTER_IMPORT = new CopyOnWriteArrayList<>();

    private ItemRepository() {
    }

    public static boolean filesImported() {
        return filesImported;
    }

    public static Stream<SkyblockRecipe> getRecipesStream() {
        return filesImported ? recipes.stream() : Stream.empty();
    }

    /** Runs the task after every import from now on, and at once when the files are imported already. */
    public static void runAsyncAfterImport(Runnable task) {
        if (filesImported) {
            task.run();
        }
        AFTER_IMPORT.add(task);
    }

    /** Run side: the repository finished loading. */
    public static void finishImport() {
        filesImported = true;
        AFTER_IMPORT.forEach(Runnable::run);
    }
}
