/*
 * Builds a fixed, index-based view of the shards that appear both in the fusion metadata and in a
 * given inventory, for planners that work on plain int arrays. create joins inventory shards to
 * metadata by normalized name and gives each match a dense index in metadata order. It also
 * collects shards with a special recipe as targets, and precomputes for each shard the next one,
 * two and three shards sharing its id prefix in numeric-id order. createForPlanning feeds create a
 * synthetic inventory that covers every definition. Count arrays from initialCounts use these
 * entry indices, and value prices them.
 */
package me.fenletro.skyblockcompanion.feature.shards.fusion;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.function.Function;

import me.fenletro.skyblockcompanion.feature.shards.model.HuntingBoxDataSource;
import me.fenletro.skyblockcompanion.feature.shards.model.OwnedShard;
import me.fenletro.skyblockcompanion.feature.shards.model.ShardDefinition;
import me.fenletro.skyblockcompanion.feature.shards.model.ShardInventorySnapshot;

/** Immutable, index-based shard state built from the inventory and fusion metadata. */
public final class FusionCatalog {
  /**
   * Entries in index order; entry i has index() == i, because create assigns each index as the
   * list size just before adding.
   */
  private final List<Entry> entries;
  private final Map<String, Integer> indexByNormalizedName;
  private final List<SpecialTarget> specialTargets;
  /**
   * Index of the entry whose normalized name is "chameleon", or -1 when that shard is not in the
   * catalog.
   */
  private final int chameleonIndex;
  /**
   * For each entry index, the index of the shard one step later in the same id-prefix line, or -1
   * when there is none; nextTwo and nextThree hold two and three steps. These arrays are not
   * exposed directly, because chameleonOutputs builds a new array.
   */
  private final int[] nextOne;
  private final int[] nextTwo;
  private final int[] nextThree;

  private FusionCatalog(
      List<Entry> entries,
      Map<String, Integer> indexByNormalizedName,
      List<SpecialTarget> specialTargets,
      int chameleonIndex,
      int[] nextOne,
      int[] nextTwo,
      int[] nextThree) {
    // Lists and map are copied into unmodifiable form, so the builder's working collections cannot
    // change the catalog afterwards.
    this.entries = List.copyOf(entries);
    this.indexByNormalizedName = Collections.unmodifiableMap(new LinkedHashMap<>(indexByNormalizedName));
    this.specialTargets = List.copyOf(specialTargets);
    this.chameleonIndex = chameleonIndex;
    this.nextOne = nextOne;
    this.nextTwo = nextTwo;
    this.nextThree = nextThree;
  }

  public static FusionCatalog create(ShardInventorySnapshot inventory, FusionDataSnapshot fusionData) {
    // Inventory shards are keyed by the same normalized form the metadata carries, so the lookup
    // below matches them; a later shard with the same normalized name replaces an earlier one.
    Map<String, OwnedShard> ownedByName = new HashMap<>();
    for (OwnedShard owned : inventory.shards().values()) {
      ownedByName.put(FusionShardMetadata.normalizeName(owned.definition().shardName()), owned);
    }

    List<Entry> entries = new ArrayList<>();
    Map<String, Integer> indexByName = new LinkedHashMap<>();
    // Walking the metadata rather than the inventory makes index order follow metadata order;
    // metadata with no inventory counterpart gets no entry.
    for (FusionShardMetadata metadata : fusionData.shards()) {
      OwnedShard owned = ownedByName.get(metadata.normalizedName());
      if (owned == null) {
        continue;
      }

      // A missing price becomes 0 with priceKnown false, so value() counts such shards as worth
      // nothing and unpricedOwnedTypes can report them.
      OptionalDouble price = owned.unitPrice();
      int index = entries.size();
      entries.add(new Entry(
          index,
          owned.definition().key(),
          owned.definition().shardName(),
          metadata,
          owned.totalAmount(),
          price.orElse(0D),
          price.isPresent()));
      indexByName.put(metadata.normalizedName(), index);
    }

    List<SpecialTarget> specialTargets = new ArrayList<>();
    for (Entry entry : entries) {
      if (entry.metadata().hasSpecialRecipe()) {
        specialTargets.add(new SpecialTarget(
            entry.index(),
            FusionSelector.parse(entry.metadata().input1()),
            FusionSelector.parse(entry.metadata().input2())));
      }
    }

    int chameleonIndex = indexByName.getOrDefault("chameleon", -1);
    int[] nextOne = new int[entries.size()];
    int[] nextTwo = new int[entries.size()];
    int[] nextThree = new int[entries.size()];
    // -1 marks "no shard this many steps along", and chameleonOutputs passes it through unchanged.
    Arrays.fill(nextOne, -1);
    Arrays.fill(nextTwo, -1);
    Arrays.fill(nextThree, -1);

    // Entries with a '\0' prefix or a negative numeric id join no line and keep -1 in all three
    // arrays.
    Map<Character, List<Entry>> byPrefix = new HashMap<>();
    for (Entry entry : entries) {
      char prefix = entry.metadata().idPrefix();
      if (prefix != '\0' && entry.metadata().numericId() >= 0) {
        byPrefix.computeIfAbsent(prefix, ignored -> new ArrayList<>()).add(entry);
      }
    }

    for (List<Entry> line : byPrefix.values()) {
      // Example: a line whose sorted entries have indices 7, 2, 9, 4 gives nextOne[7]=2,
      // nextTwo[7]=9, nextThree[7]=4, then nextOne[9]=4 and nextTwo[9]=-1. Equal ids keep
      // insertion order because List.sort is stable.
      line.sort(Comparator.comparingInt(value -> value.metadata().numericId()));
      for (int position = 0; position < line.size(); position++) {
        int index = line.get(position).index();
        if (position + 1 < line.size()) {
          nextOne[index] = line.get(position + 1).index();
        }
        if (position + 2 < line.size()) {
          nextTwo[index] = line.get(position + 2).index();
        }
        if (position + 3 < line.size()) {
          nextThree[index] = line.get(position + 3).index();
        }
      }
    }

    return new FusionCatalog(
        entries,
        indexByName,
        specialTargets,
        chameleonIndex,
        nextOne,
        nextTwo,
        nextThree);
  }

  /**
   * A catalog over every known shard, owned or not, for planning routes: amounts come from
   * ownedAmounts by shard key (missing keys hold 0) and prices from the given lookup.
   */
  public static FusionCatalog createForPlanning(
      List<ShardDefinition> definitions,
      Map<String, Integer> ownedAmounts,
      FusionDataSnapshot fusionData,
      Function<ShardDefinition, OptionalDouble> prices) {
    Map<String, OwnedShard> shards = new LinkedHashMap<>();
    for (ShardDefinition definition : definitions) {
      shards.put(definition.key(), new OwnedShard(
          definition, ownedAmounts.getOrDefault(definition.key(), 0), 0, prices.apply(definition)));
    }
    // create reads only shards() from this snapshot, so the epoch times, source and flags have no
    // effect on the catalog.
    return create(new ShardInventorySnapshot(
        shards, Instant.EPOCH, Instant.EPOCH, HuntingBoxDataSource.NONE, true, true), fusionData);
  }

  public int size() { return entries.size(); }
  public List<Entry> entries() { return entries; }
  public Entry entry(int index) { return entries.get(index); }
  /**
   * The name is normalized the same way as at build time; unknown names give -1.
   */
  public int indexOfName(String name) {
    return indexByNormalizedName.getOrDefault(FusionShardMetadata.normalizeName(name), -1);
  }
  public List<SpecialTarget> specialTargets() { return specialTargets; }
  public int chameleonIndex() { return chameleonIndex; }
  /**
   * A new three-element array of the shards one, two and three steps after secondInputIndex in its
   * prefix line, each -1 past the end of the line; with the example above, index 9 gives {4, -1,
   * -1}.
   */
  public int[] chameleonOutputs(int secondInputIndex) {
    return new int[] {
        nextOne[secondInputIndex],
        nextTwo[secondInputIndex],
        nextThree[secondInputIndex]
    };
  }
  /**
   * Counts entries held in a positive amount whose price is unknown, i.e. owned types that value()
   * treats as worthless.
   */
  public int unpricedOwnedTypes() {
    return (int) entries.stream().filter(entry -> entry.initialAmount() > 0 && !entry.priceKnown()).count();
  }
  /**
   * A fresh array on each call, so a planner may mutate it freely.
   */
  public int[] initialCounts() {
    int[] counts = new int[entries.size()];
    for (Entry entry : entries) {
      counts[entry.index()] = entry.initialAmount();
    }
    return counts;
  }
  /**
   * Negative counts are clamped to 0, so a deficit subtracts nothing: counts {3, -2} with prices
   * 10 and 5 give 30. counts needs at least size() elements.
   */
  public double value(int[] counts) {
    double value = 0D;
    for (Entry entry : entries) {
      value += Math.max(0, counts[entry.index()]) * entry.unitPrice();
    }
    return value;
  }

  public record Entry(
      int index,
      String key,
      String name,
      FusionShardMetadata metadata,
      int initialAmount,
      double unitPrice,
      boolean priceKnown) {
    public int requiredInputAmount() { return metadata.requiredInputAmount(); }
  }

  /**
   * A shard that has a special recipe, given by its entry index, together with the parsed
   * selectors for its two inputs.
   */
  public record SpecialTarget(int outputIndex, FusionSelector input1, FusionSelector input2) {}
}
