/*
 * Classifies an open container as a hunting box, a fusion screen or neither, preferring SkyHanni's
 * screen detection and falling back to matching the window title.
 */
package me.fenletro.skyblockcompanion.feature.shards.ui;

import java.util.Locale;

import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

final class ShardScreenClassifier {
    private final IntegrationRegistry integrations;

    ShardScreenClassifier(IntegrationRegistry integrations) {
        this.integrations = integrations;
    }

    ShardScreenType classify(AbstractContainerScreen<?> screen) {
        // SkyHanni is asked first, and a hunting box wins if both of its checks are true.
        if (integrations.skyHanni().isHuntingBoxOpen()) {
            return ShardScreenType.HUNTING_BOX;
        }
        if (integrations.skyHanni().isFusionScreenOpen()) {
            return ShardScreenType.FUSION;
        }

        // The title is trimmed and lower-cased with Locale.ROOT, so matching does not depend on
        // the user's locale.
        String title = screen.getTitle().getString().strip().toLowerCase(Locale.ROOT);
        if (title.contains("hunting box")) {
            return ShardScreenType.HUNTING_BOX;
        }

        boolean combinationScreen = title.contains("fusion") || title.contains("combine") || title.contains("combination");
        // Needs a combining word plus "shard" or "attribute", or a bare "fusion" title; "Shard
        // Fusion" gives FUSION, while "Combine Items" gives NONE.
        if (combinationScreen && (title.contains("shard") || title.contains("attribute") || title.equals("fusion"))) {
            return ShardScreenType.FUSION;
        }
        return ShardScreenType.NONE;
    }
}
