/*
 * Turns a flat list of visible menu cells into recipes. Cells are grouped by their y coordinate,
 * and each row is split wherever the x gap is wider than one slot. Each resulting run is read as
 * two input cells followed by click-to-fuse output cells, and runs that do not fit that shape are
 * dropped silently. The result is an unmodifiable list ordered top to bottom, then left to right.
 * VisibleRecipe offers key and amount checks for comparing a parsed recipe with an expected one.
 */
package me.fenletro.skyblockcompanion.feature.shards.fusion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class LiveFusionGridParser {
    /**
     * Cells stay in one run while the gap is at most 20 (18 plus 2 of slack): x values 10, 28 and
     * 48 stay together, but 10 followed by 40 splits.
     */
    private static final int NORMAL_SLOT_SPACING = 18;
    private static final int MAX_RECIPE_OUTPUTS = 3;

    private LiveFusionGridParser() {
    }

    /**
     * Returns an empty list for null or empty input. Null cells and cells with a blank key are
     * skipped before grouping.
     */
    public static List<VisibleRecipe> parse(List<Cell> cells) {
        if (cells == null || cells.isEmpty()) {
            return List.of();
        }

        // The LinkedHashMap keeps rows in the order they are first seen, which after the sort is
        // ascending y. Within a row, cells are in ascending x, so the gap check compares true
        // neighbours.
        Map<Integer, List<Cell>> rows = new LinkedHashMap<>();
        cells.stream()
                .filter(Objects::nonNull)
                .filter(visibleCell -> !visibleCell.key().isBlank())
                .sorted(Comparator.comparingInt(Cell::y).thenComparingInt(Cell::x))
                .forEach(visibleCell -> rows
                        .computeIfAbsent(visibleCell.y(), ignored -> new ArrayList<>())
                        .add(visibleCell));

        List<VisibleRecipe> result = new ArrayList<>();
        for (List<Cell> row : rows.values()) {
            List<Cell> run = new ArrayList<>();
            Cell previous = null;
            for (Cell cell : row) {
                // A gap wider than one slot starts a new run of cells.
                if (previous != null && cell.x() - previous.x() > NORMAL_SLOT_SPACING + 2) {
                    parseRun(run, result);
                    run.clear();
                }
                run.add(cell);
                previous = cell;
            }
            // Flushes the last run of the row, since no gap follows it.
            parseRun(run, result);
        }
        return List.copyOf(result);
    }

    // A run is two input cells followed by one to three clickable output cells.
    private static void parseRun(List<Cell> run, List<VisibleRecipe> result) {
        // Three to five cells means one to three outputs. A row of six evenly spaced cells forms a
        // single run and is discarded whole.
        if (run.size() < 3 || run.size() > 5) {
            return;
        }

        Cell left = run.get(0);
        Cell right = run.get(1);
        // If either input is clickable, or any later cell is not, the whole run is rejected rather
        // than partly parsed.
        if (left.clickToFuse() || right.clickToFuse()) {
            return;
        }

        List<Output> outputs = new ArrayList<>();
        for (int index = 2; index < run.size(); index++) {
            Cell candidate = run.get(index);
            if (!candidate.clickToFuse()) {
                return;
            }
            // Cell already raises stackCount to at least 1, and Output applies the same floor
            // again.
            outputs.add(new Output(candidate.key(), candidate.name(), Math.max(1, candidate.stackCount())));
        }

        if (outputs.isEmpty()) {
            return;
        }

        result.add(new VisibleRecipe(
                left.key(), left.name(), Math.max(0, left.requiredAmount()),
                right.key(), right.name(), Math.max(0, right.requiredAmount()),
                outputs));
    }

    public record Cell(
            int menuSlot,
            int x,
            int y,
            String key,
            String name,
            boolean clickToFuse,
            int requiredAmount,
            int stackCount
    ) {
        /**
         * A null key becomes empty and a null name falls back to the key. requiredAmount is
         * floored at 0, which matchesInputAmounts treats as not shown, and stackCount is floored
         * at 1.
         */
        public Cell {
            key = Objects.requireNonNullElse(key, "");
            name = Objects.requireNonNullElse(name, key);
            requiredAmount = Math.max(0, requiredAmount);
            stackCount = Math.max(1, stackCount);
        }
    }

    public record Output(String key, String name, int amount) {
        public Output {
            key = Objects.requireNonNullElse(key, "");
            name = Objects.requireNonNullElse(name, key);
            amount = Math.max(1, amount);
        }

        /**
         * A name of "X" with amount 2 gives "X ×2".
         */
        public String displayName() {
            return name + " ×" + amount;
        }
    }

    public record VisibleRecipe(
            String leftKey,
            String leftName,
            int leftAmount,
            String rightKey,
            String rightName,
            int rightAmount,
            List<Output> outputs
    ) {
        public VisibleRecipe {
            leftKey = Objects.requireNonNullElse(leftKey, "");
            leftName = Objects.requireNonNullElse(leftName, leftKey);
            leftAmount = Math.max(0, leftAmount);
            rightKey = Objects.requireNonNullElse(rightKey, "");
            rightName = Objects.requireNonNullElse(rightName, rightKey);
            rightAmount = Math.max(0, rightAmount);
            // The outputs list is copied, so later changes to the caller's list do not reach the
            // recipe.
            outputs = List.copyOf(Objects.requireNonNullElse(outputs, List.of()));
        }

        public boolean matchesInputs(String expectedLeftKey, String expectedRightKey) {
            return leftKey.equals(expectedLeftKey) && rightKey.equals(expectedRightKey);
        }

        /**
         * Accepts a recipe shown with its inputs swapped. matchesInputAmounts still compares by
         * position only.
         */
        public boolean matchesReversedInputs(String expectedLeftKey, String expectedRightKey) {
            return leftKey.equals(expectedRightKey) && rightKey.equals(expectedLeftKey);
        }

        // An amount of zero means the amount was not visible and matches anything.
        public boolean matchesInputAmounts(int expectedLeftAmount, int expectedRightAmount) {
            // With leftAmount 0 and rightAmount 4, expected amounts (7, 4) match but (7, 5) do
            // not.
            boolean leftMatches = leftAmount == 0 || leftAmount == expectedLeftAmount;
            boolean rightMatches = rightAmount == 0 || rightAmount == expectedRightAmount;
            return leftMatches && rightMatches;
        }
    }
}
