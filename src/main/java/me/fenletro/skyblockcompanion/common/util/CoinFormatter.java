/*
 * Turns a coin amount into short text with a b, m or k suffix, or into full text with commas and
 * the word coins, both trimmed to at most one decimal.
 */
package me.fenletro.skyblockcompanion.common.util;

import java.util.Locale;

/**
 * Coin amounts as text: compact (24.8k, 1.5m, 2b) for rows, full (24,800 coins) for tooltips.
 */
public final class CoinFormatter {
    private CoinFormatter() {
    }

    /**
     * Negative amounts keep their sign, so -24800 gives "-24.8k". Below 1000 the amount is shown
     * with at most one decimal.
     */
    public static String format(double coins) {
        // NaN and both infinities print as "0".
        if (!Double.isFinite(coins)) {
            return "0";
        }
        double magnitude = Math.abs(coins);
        // The minus sign is dropped when the amount rounds to 0 at one decimal, so -0.04 gives "0"
        // rather than "-0".
        String sign = coins < 0 && Math.round(magnitude * 10) != 0 ? "-" : "";
        // Thresholds are checked from largest to smallest, so 1_500_000 stops here with 1.5 and
        // gives "1.5m".
        if (magnitude >= 1_000_000_000D) {
            return sign + oneDecimal(magnitude / 1_000_000_000D) + "b";
        }
        if (magnitude >= 1_000_000D) {
            return sign + oneDecimal(magnitude / 1_000_000D) + "m";
        }
        if (magnitude >= 1_000D) {
            return sign + oneDecimal(magnitude / 1_000D) + "k";
        }
        return sign + oneDecimal(magnitude);
    }

    /**
     * The full amount with thousands separators and at most one decimal, e.g. "24,800 coins".
     */
    public static String formatCoins(double coins) {
        if (!Double.isFinite(coins)) {
            return "0 coins";
        }
        // Locale.ROOT gives comma grouping and a dot decimal whatever the user's locale: 24800
        // gives "24,800.0", then the ".0" is trimmed.
        String text = String.format(Locale.ROOT, "%,.1f", coins);
        if (text.endsWith(".0")) {
            text = text.substring(0, text.length() - 2);
        }
        // A tiny negative such as -0.04 formats as "-0.0", is trimmed to "-0" and is shown as "0".
        return (text.equals("-0") ? "0" : text) + " coins";
    }

    private static String oneDecimal(double value) {
        String text = String.format(Locale.ROOT, "%.1f", value);
        // Whole results print bare: 2.0 gives "2", while 24.8 stays "24.8".
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }
}
