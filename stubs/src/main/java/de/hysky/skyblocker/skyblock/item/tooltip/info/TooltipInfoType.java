// Stand-in for Skyblocker's TooltipInfoType: the price data Skyblocker downloaded; a run sets data.
package de.hysky.skyblocker.skyblock.item.tooltip.info;

import java.util.Map;

import de.hysky.skyblocker.utils.BazaarProduct;

public final class TooltipInfoType<T> {
    /** Bazaar products by their Bazaar id; null before the first download. */
    public static final TooltipInfoType<Map<String, BazaarProduct>> BAZAAR = new TooltipInfoType<>();
    /** Lowest Auction House BIN prices by SkyBlock item id; null before the first download. */
    public static final TooltipInfoType<Map<String, Double>> LOWEST_BINS = new TooltipInfoType<>();

    public volatile T data;

    private TooltipInfoType() {
    }

    public T getData() {
        return data;
    }
}
