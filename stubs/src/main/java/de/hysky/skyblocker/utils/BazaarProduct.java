// Stand-in for Skyblocker's BazaarProduct: one Bazaar product's prices (buy = instant buy, sell = instant sell).
package de.hysky.skyblocker.utils;

import java.util.OptionalDouble;

public record BazaarProduct(String id, String name, OptionalDouble buyPrice, OptionalDouble sellPrice, int buyVolume, int sellVolume) {
}
