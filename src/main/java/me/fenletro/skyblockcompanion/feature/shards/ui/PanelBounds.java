/*
 * A fixed rectangle with a hit test.
 */
package me.fenletro.skyblockcompanion.feature.shards.ui;

/**
 * Screen rectangle of a side panel. EMPTY has zero size and contains no point.
 */
public record PanelBounds(int x, int y, int width, int height) {
    public static final PanelBounds EMPTY = new PanelBounds(0, 0, 0, 0);

    /**
     * Edges are half-open: x 10 with width 5 contains 10 up to 14.99 but not 15.
     */
    public boolean contains(double pointX, double pointY) {
        return width > 0 && height > 0
                && pointX >= x && pointX < x + width
                && pointY >= y && pointY < y + height;
    }
}
