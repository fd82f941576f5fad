/*
 * Describes one fusion by catalog entry indices: two inputs with the amounts consumed, and the
 * output with the amount produced. maxRepetitions tells how often it fits a count array, and
 * identity joins all seven fields into a string key.
 */
package me.fenletro.skyblockcompanion.feature.shards.fusion;

/** Compact primitive form of one executable planner action. */
public record FusionRecipe(
    FusionType type,
    int leftIndex,
    int leftAmount,
    int rightIndex,
    int rightAmount,
    int outputIndex,
    int outputAmount) {
  public int maxRepetitions(int[] counts) {
    // When both inputs are one shard, both amounts come from one count: amounts 2 and 3 with 11
    // held give 11/5 = 2, not min(5, 3) = 3.
    if (leftIndex == rightIndex) {
      int perFusion = leftAmount + rightAmount;
      return perFusion <= 0 ? 0 : counts[leftIndex] / perFusion;
    }
    // Integer division floors each side, and the scarcer input limits the result.
    return Math.min(counts[leftIndex] / leftAmount, counts[rightIndex] / rightAmount);
  }

  public String identity() {
    return type + ":" + leftIndex + ":" + leftAmount + ":"
        + rightIndex + ":" + rightAmount + ":" + outputIndex + ":" + outputAmount;
  }
}
