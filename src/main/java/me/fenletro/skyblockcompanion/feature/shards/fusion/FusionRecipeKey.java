/*
 * Names a recipe by the shard keys of its inputs and output instead of catalog indices, so it
 * stays comparable across catalogs built from different inventories, where indices differ. Null
 * keys become empty strings.
 */
package me.fenletro.skyblockcompanion.feature.shards.fusion;

import java.util.Objects;

/** Stable, index-independent identity for one planned recipe repetition group. */
public record FusionRecipeKey(String leftKey, String rightKey, String outputKey) {
  public FusionRecipeKey {
    leftKey = Objects.requireNonNullElse(leftKey, "");
    rightKey = Objects.requireNonNullElse(rightKey, "");
    outputKey = Objects.requireNonNullElse(outputKey, "");
  }

  /**
   * Keys are looked up in the catalog the recipe's indices belong to; indices taken from another
   * catalog would resolve to other shards.
   */
  public static FusionRecipeKey from(FusionCatalog catalog, FusionRecipe recipe) {
    return new FusionRecipeKey(
        catalog.entry(recipe.leftIndex()).key(),
        catalog.entry(recipe.rightIndex()).key(),
        catalog.entry(recipe.outputIndex()).key());
  }

  /**
   * Keys A, B and C give "A>B=C".
   */
  public String compactIdentity() { return leftKey + ">" + rightKey + "=" + outputKey; }
}
