/*
 * Plans how to obtain requested counts of catalog shards by working backwards from the targets.
 * Each search state holds outstanding needs, unspent owned stock and fusion surplus, plus the
 * coins, seconds and fusions spent so far. plan repeatedly takes the best state from a priority
 * queue and picks one outstanding shard. It then branches into buying that shard, hunting it
 * through an acquisition estimate, or running a recipe that yields it, which turns the recipe's
 * inputs into new needs. A map of best scores per state drops children that are no better, and the
 * first state with no needs is replayed through its parent chain into the returned plan.
 */
package me.fenletro.skyblockcompanion.feature.progression.planner;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;

import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionCatalog;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipe;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipeEnumerator;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipeKey;
import me.fenletro.skyblockcompanion.feature.shards.optimizer.AppliedFusion;

/**
 * Planner for reaching target attribute shards from owned, purchasable, and obtainable inputs.
 * The search combines best-first ordering with state deduplication and explores purchases, acquisitions,
 * mixed inputs, and batched fusions.
 */
public final class TargetAttributePlanner {
  /**
   * Beyond this many ranked recipes for one shard, the rest are cut and the search is marked
   * non-exhaustive.
   */
  private static final int MAX_RECIPES_PER_OUTPUT = 32;
  /**
   * A range up to this size is tried value by value; larger purchase or repetition ranges are
   * sampled at a few points.
   */
  private static final int MAX_REPETITION_OPTIONS = 16;
  /**
   * A child whose need for any shard reaches this count is discarded; this also catches values
   * that saturated at Integer.MAX_VALUE.
   */
  private static final int MAX_REQUIREMENT = 1_000_000_000;
  /**
   * Tolerance used both for budget checks and for treating two doubles as equal when scores are
   * compared.
   */
  private static final double EPSILON = 0.0001;

  /**
   * Searches for the best plan to produce the requested target attributes. Recipes are expanded only when they
   * contribute directly to at least one outstanding requirement, preventing disconnected recipe cycles from growing
   * the state space.
   *
   * @return a complete plan when one was found; otherwise a no-plan result with the exploration state attached
   */
  public SearchResult plan(Request request) {
    // An empty target map is answered before any search, as a complete plan with zero cost; a
    // target index outside the catalog ends with no plan.
    Objects.requireNonNull(request, "request");
    FusionCatalog catalog = request.catalog();
    if (catalog.size() == 0) {
      return SearchResult.noPlan("The fusion catalog is empty.");
    }
    if (request.targetRequirements().isEmpty()) {
      return new SearchResult(
          true,
          true,
          0.0D,
          0.0D,
          new int[catalog.size()],
          Map.of(),
          Map.of(),
          List.of(),
          0,
          "All selected targets are already complete.",
          List.of());
    }

    List<List<FusionRecipe>> recipesByOutput = indexRecipes(catalog, request.blockedRecipes());
    int size = catalog.size();
    int[] needs = new int[size];
    for (Map.Entry<Integer, Integer> target : request.targetRequirements().entrySet()) {
      int targetIndex = target.getKey();
      if (targetIndex < 0 || targetIndex >= size) {
        return SearchResult.noPlan("A selected target shard is not present in the fusion catalog.");
      }
      // Needs are indexed by catalog position, so the target map is flattened into one array with
      // one slot per shard.
      needs[targetIndex] = saturatedAdd(needs[targetIndex], target.getValue());
    }
    int[] initialOwned = catalog.initialCounts();
    int[] owned = initialOwned.clone();
    int[] produced = new int[size];
    // Owned stock is drawn down before the search starts, so any target already covered by
    // inventory never becomes a need.
    normalize(needs, owned, produced);

    PriorityQueue<Node> queue = new PriorityQueue<>(nodeComparator(request));
    Node initial = new Node(needs, owned, produced, 0.0D, 0.0D, 0, 0, null, null);
    queue.add(initial);
    Map<StateKey, Score> bestByState = new HashMap<>();
    // The root score is recorded so that a later child reaching the same arrays at a cost no lower
    // than zero is rejected.
    bestByState.put(StateKey.of(initial), Score.of(initial));

    // The deadline is compared by subtraction further down, which is the comparison form that
    // keeps working if System.nanoTime wraps around.
    long deadlineNanos = System.nanoTime() + request.timeLimit().toNanos();
    Node bestGoal = null;
    int visitedStates = 0;
    boolean exhaustive = true;
    LinkedHashSet<String> warnings = new LinkedHashSet<>();
    while (!queue.isEmpty()) {
      if (Thread.currentThread().isInterrupted()) {
        exhaustive = false;
        warnings.add("Planning was cancelled before the search completed.");
        break;
      }
      if (visitedStates >= request.maxStates()) {
        exhaustive = false;
        warnings.add("The planner reached the configured state limit.");
        break;
      }
      if (System.nanoTime() - deadlineNanos >= 0L) {
        exhaustive = false;
        warnings.add("The planner reached the configured time limit.");
        break;
      }
      Node node = queue.poll();
      ++visitedStates;
      // The queue orders nodes by objective score first, so the first polled node with no
      // outstanding need is taken as the goal and ends the search.
      if (complete(node.needs())) {
        bestGoal = node;
        break;
      }
      // Nodes at the depth limit are dropped instead of expanded, and the run is then reported as
      // non-exhaustive.
      if (node.depth() >= request.maxDepth()) {
        exhaustive = false;
        continue;
      }

      // A negative index only occurs when no need is positive; complete() has already returned
      // true in that case, so this is a guard.
      int neededIndex = selectRequirement(node, recipesByOutput, catalog, request.acquisitionEstimates());
      if (neededIndex < 0) {
        continue;
      }
      int amountNeeded = node.needs()[neededIndex];
      FusionCatalog.Entry neededEntry = catalog.entry(neededIndex);
      AcquisitionEstimate acquisition = request.acquisitionEstimates().get(neededIndex);

      if (neededEntry.priceKnown()) {
        // Buying is capped by the coins left in the budget, and the cap can be zero, which
        // produces no purchase children.
        int purchasable = affordableAmount(node, amountNeeded, neededEntry.unitPrice(), request.coinBudget());
        PurchaseOptions purchaseOptions = purchaseOptions(purchasable, request.coinBudget() > 0.0D);
        if (!purchaseOptions.exhaustive()) {
          exhaustive = false;
          warnings.add("Large budget-constrained purchase ranges were sampled within the search budget.");
        }
        for (int amount : purchaseOptions.values()) {
          enqueueIfBetter(purchase(node, neededIndex, amount, neededEntry.unitPrice()), request, bestByState, queue);
        }
      }

      if (acquisition != null) {
        // Hunting always covers the whole outstanding amount in one step; partial hunting is never
        // branched on.
        enqueueIfBetter(acquire(node, neededIndex, amountNeeded, acquisition), request, bestByState, queue);
      }

      List<FusionRecipe> candidates = rankedRecipes(
          recipesByOutput.get(neededIndex), node, catalog, request);
      if (candidates.size() > MAX_RECIPES_PER_OUTPUT) {
        exhaustive = false;
        warnings.add("Some low-priority fusion combinations were pruned to keep planning responsive.");
        candidates = candidates.subList(0, MAX_RECIPES_PER_OUTPUT);
      }
      for (FusionRecipe recipe : candidates) {
        // Repetitions are capped at what covers the need. For example, needing 7 from a recipe
        // that yields 3 gives ceilDiv(7, 3) = 3; any excess becomes surplus in produced.
        int maximumRepetitions = ceilDiv(amountNeeded, Math.max(1, recipe.outputAmount()));
        if (request.fusionLimit() > 0) {
          // With a fusion limit set, the remaining allowance caps the repetitions, and a spent
          // allowance skips the recipe.
          maximumRepetitions = Math.min(maximumRepetitions, request.fusionLimit() - node.fusions());
        }
        if (maximumRepetitions <= 0) {
          continue;
        }
        RepetitionOptions repetitionOptions = repetitionOptions(maximumRepetitions);
        if (!repetitionOptions.exhaustive()) {
          exhaustive = false;
          warnings.add("Large repeated fusion ranges were sampled within the search budget.");
        }
        for (int repetitions : repetitionOptions.values()) {
          Node fused = expandFusion(node, recipe, repetitions, request.secondsPerFusion());
          enqueueIfBetter(fused, request, bestByState, queue);
        }
      }
    }

    if (bestGoal == null) {
      return new SearchResult(
          false,
          exhaustive,
          0.0D,
          0.0D,
          new int[size],
          Map.of(),
          Map.of(),
          List.of(),
          visitedStates,
          "No complete purchase, acquisition, or fusion path was found within the constraints.",
          List.copyOf(warnings));
    }
    int[] ownedUsed = new int[size];
    for (int index = 0; index < size; ++index) {
      // Shows how much of the starting inventory the plan consumed, measured as starting minus
      // remaining owned stock and never negative.
      ownedUsed[index] = Math.max(0, initialOwned[index] - bestGoal.owned()[index]);
    }
    Reconstruction reconstruction = reconstruct(bestGoal, catalog);
    return new SearchResult(
        true,
        exhaustive,
        bestGoal.coins(),
        bestGoal.seconds(),
        ownedUsed,
        reconstruction.purchases(),
        reconstruction.acquisitions(),
        reconstruction.fusions(),
        visitedStates,
        exhaustive
            ? "Best plan found after an exhaustive bounded search."
            : "Best complete plan found within the configured search budget.",
        List.copyOf(warnings));
  }

  /**
   * Groups all enumerated recipes by output index. Blocked recipes and recipes that consume their
   * own output are left out, so each list only holds recipes that make a different shard from
   * their inputs.
   */
  private static List<List<FusionRecipe>> indexRecipes(FusionCatalog catalog, Set<FusionRecipeKey> blockedRecipes) {
    ArrayList<List<FusionRecipe>> byOutput = new ArrayList<>(catalog.size());
    for (int index = 0; index < catalog.size(); ++index) {
      byOutput.add(new ArrayList<>());
    }
    for (FusionRecipe recipe : FusionRecipeEnumerator.enumerateAll(catalog)) {
      if (blockedRecipes.contains(FusionRecipeKey.from(catalog, recipe))
          || recipe.outputIndex() == recipe.leftIndex()
          || recipe.outputIndex() == recipe.rightIndex()) {
        continue;
      }
      byOutput.get(recipe.outputIndex()).add(recipe);
    }
    return byOutput.stream().map(List::copyOf).toList();
  }

  /**
   * Orders nodes by the objective score. Ties go to the shallower node and then to the one with
   * fewer outstanding shards in total.
   */
  private static Comparator<Node> nodeComparator(Request request) {
    return (left, right) -> {
      int objective = compare(Score.of(left), Score.of(right), request);
      if (objective != 0) {
        return objective;
      }
      int depth = Integer.compare(left.depth(), right.depth());
      if (depth != 0) {
        return depth;
      }
      return Integer.compare(totalNeed(left.needs()), totalNeed(right.needs()));
    };
  }

  /**
   * Chooses which need to branch on, preferring the shard with the fewest ways to obtain it
   * (recipes plus one each for a known price and an acquisition estimate) and, among equals, the
   * larger amount. A need with zero ways is chosen first, so its node yields no children and that
   * branch ends at once.
   */
  private static int selectRequirement(
      Node node,
      List<List<FusionRecipe>> recipesByOutput,
      FusionCatalog catalog,
      Map<Integer, AcquisitionEstimate> acquisitionEstimates) {
    int selected = -1;
    int selectedOptions = Integer.MAX_VALUE;
    int selectedAmount = -1;
    for (int index = 0; index < node.needs().length; ++index) {
      int amount = node.needs()[index];
      if (amount <= 0) {
        continue;
      }
      int options = recipesByOutput.get(index).size();
      if (catalog.entry(index).priceKnown()) {
        ++options;
      }
      if (acquisitionEstimates.containsKey(index)) {
        ++options;
      }
      if (options < selectedOptions || (options == selectedOptions && amount > selectedAmount)) {
        selected = index;
        selectedOptions = options;
        selectedAmount = amount;
      }
    }
    return selected;
  }

  /**
   * Sorts a copy so the shared index lists are never reordered; recipe identity breaks ties so the
   * order, and therefore the pruning, is repeatable.
   */
  private static List<FusionRecipe> rankedRecipes(
      List<FusionRecipe> recipes, Node node, FusionCatalog catalog, Request request) {
    if (recipes.size() <= 1) {
      return recipes;
    }
    ArrayList<FusionRecipe> ranked = new ArrayList<>(recipes);
    ranked.sort(Comparator
        .comparingDouble((FusionRecipe recipe) -> estimatedInputScore(recipe, node, catalog, request))
        .thenComparing(FusionRecipe::identity));
    return ranked;
  }

  /**
   * Estimates both input shards independently, including the possibility that one is bought while the other is hunted.
   * The result ignores shared-recipe interactions and is only used as a ranking heuristic.
   */
  private static double estimatedInputScore(FusionRecipe recipe, Node node, FusionCatalog catalog, Request request) {
    DirectEstimate left = estimatedDirect(recipe.leftIndex(), recipe.leftAmount(), node, catalog, request);
    DirectEstimate right = estimatedDirect(recipe.rightIndex(), recipe.rightAmount(), node, catalog, request);
    if (left.available() && right.available()) {
      // A fusion count of 1 stands for the single fusion of the recipe, so the FEWEST_FUSIONS
      // objective still ranks by this value.
      Score score = new Score(left.coins() + right.coins(), left.seconds() + right.seconds(), 1);
      return objectiveValue(score, request);
    }
    return Double.POSITIVE_INFINITY;
  }

  /**
   * Picks the cheaper of buying or hunting the part of an input that owned stock plus fusion
   * surplus cannot cover, using the request's objective to decide between the two.
   */
  private static DirectEstimate estimatedDirect(
      int index, int amount, Node node, FusionCatalog catalog, Request request) {
    int available = saturatedAdd(node.owned()[index], node.produced()[index]);
    int missing = Math.max(0, amount - available);
    if (missing == 0) {
      return new DirectEstimate(true, 0.0D, 0.0D);
    }
    DirectEstimate best = DirectEstimate.unavailable();
    FusionCatalog.Entry entry = catalog.entry(index);
    if (entry.priceKnown()) {
      // The estimate counts the node's coins toward the budget but not coins already needed by
      // other inputs of the same recipe.
      double coins = missing * entry.unitPrice();
      if (request.coinBudget() <= 0.0D || node.coins() + coins <= request.coinBudget() + EPSILON) {
        best = new DirectEstimate(true, coins, 0.0D);
      }
    }
    AcquisitionEstimate acquisition = request.acquisitionEstimates().get(index);
    if (acquisition != null) {
      DirectEstimate hunted = new DirectEstimate(true, 0.0D, acquisition.secondsFor(missing));
      // Both candidates are compared with zero fusions, so only coins and seconds decide under the
      // objective.
      if (!best.available() || compare(
          new Score(hunted.coins(), hunted.seconds(), 0),
          new Score(best.coins(), best.seconds(), 0),
          request) < 0) {
        best = hunted;
      }
    }
    return best;
  }

  /**
   * Returns how many units fit the remaining budget. For example, with a budget of 1000, 250
   * already spent and a price of 100, floor(750.0001 / 100) = 7 is returned, capped by the amount
   * needed. A budget of zero or less, or a price within EPSILON of zero, means the full amount is
   * affordable.
   */
  private static int affordableAmount(Node node, int amount, double unitPrice, double coinBudget) {
    if (amount <= 0 || !Double.isFinite(unitPrice) || unitPrice < 0.0D) {
      return 0;
    }
    if (coinBudget <= 0.0D || unitPrice <= EPSILON) {
      return amount;
    }
    double remaining = coinBudget - node.coins();
    if (remaining + EPSILON < unitPrice) {
      return 0;
    }
    long affordable = (long) Math.floor((remaining + EPSILON) / unitPrice);
    return (int) Math.min(amount, Math.min((long) Integer.MAX_VALUE, affordable));
  }

  /**
   * Returns null for a zero amount or a non-finite total cost; enqueueIfBetter ignores null
   * children.
   */
  private static Node purchase(Node parent, int index, int amount, double unitPrice) {
    if (amount <= 0) {
      return null;
    }
    int[] needs = parent.needs().clone();
    // Buying more than the remaining need simply clears it; the excess is not added to produced.
    needs[index] = Math.max(0, needs[index] - amount);
    double cost = parent.coins() + amount * unitPrice;
    if (!Double.isFinite(cost)) {
      return null;
    }
    return new Node(needs, parent.owned().clone(), parent.produced().clone(), cost, parent.seconds(),
        parent.fusions(), parent.depth() + 1, parent, new PurchaseAction(index, amount, unitPrice));
  }

  private static Node acquire(Node parent, int index, int amount, AcquisitionEstimate estimate) {
    if (amount <= 0) {
      return null;
    }
    int[] needs = parent.needs().clone();
    needs[index] = Math.max(0, needs[index] - amount);
    double seconds = parent.seconds() + estimate.secondsFor(amount);
    if (!Double.isFinite(seconds)) {
      return null;
    }
    return new Node(needs, parent.owned().clone(), parent.produced().clone(), parent.coins(), seconds,
        parent.fusions(), parent.depth() + 1, parent,
        new AcquisitionAction(index, amount, estimate));
  }

  /**
   * Applies a recipe several times. The output fills the existing need and the excess goes to
   * produced. For example, needing 5 with 2 per run and 3 runs yields 6, leaving need 0 and
   * surplus 1. Then the left and right input amounts times the runs are added as needs and settled
   * against surplus and owned stock.
   */
  private static Node expandFusion(Node parent, FusionRecipe recipe, int repetitions, double secondsPerFusion) {
    if (repetitions <= 0) {
      return null;
    }
    int[] needs = parent.needs().clone();
    int[] owned = parent.owned().clone();
    int[] produced = parent.produced().clone();

    int output = saturatedMultiply(recipe.outputAmount(), repetitions);
    int existingNeed = needs[recipe.outputIndex()];
    int satisfied = Math.min(existingNeed, output);
    needs[recipe.outputIndex()] = existingNeed - satisfied;
    int surplus = output - satisfied;
    produced[recipe.outputIndex()] = saturatedAdd(produced[recipe.outputIndex()], surplus);

    needs[recipe.leftIndex()] = saturatedAdd(
        needs[recipe.leftIndex()], saturatedMultiply(recipe.leftAmount(), repetitions));
    needs[recipe.rightIndex()] = saturatedAdd(
        needs[recipe.rightIndex()], saturatedMultiply(recipe.rightAmount(), repetitions));
    if (Arrays.stream(needs).anyMatch(value -> value >= MAX_REQUIREMENT)) {
      return null;
    }
    // Must run after both inputs are added, so that surplus or owned stock immediately covers the
    // new input needs.
    normalize(needs, owned, produced);
    double seconds = parent.seconds() + repetitions * secondsPerFusion;
    if (!Double.isFinite(seconds)) {
      return null;
    }
    return new Node(
        needs,
        owned,
        produced,
        parent.coins(),
        seconds,
        saturatedAdd(parent.fusions(), repetitions),
        parent.depth() + 1,
        parent,
        new FusionAction(recipe, repetitions));
  }

  /**
   * Settles each positive need from fusion surplus first and then from owned stock, changing the
   * arrays in place. For example, need 4 with surplus 1 and owned 2 ends as need 1, surplus 0 and
   * owned 0.
   */
  private static void normalize(int[] needs, int[] owned, int[] produced) {
    for (int index = 0; index < needs.length; ++index) {
      int need = needs[index];
      if (need <= 0) {
        continue;
      }
      int producedUse = Math.min(need, produced[index]);
      produced[index] -= producedUse;
      need -= producedUse;
      int ownedUse = Math.min(need, owned[index]);
      owned[index] -= ownedUse;
      needs[index] = need - ownedUse;
    }
  }

  /**
   * Drops null children, children over the coin budget beyond EPSILON, and children over a
   * positive fusion limit. A child is queued only when its score is strictly better than the best
   * recorded for the same needs, owned and produced arrays.
   */
  private static void enqueueIfBetter(
      Node node, Request request, Map<StateKey, Score> bestByState, PriorityQueue<Node> queue) {
    if (node == null) {
      return;
    }
    if (request.coinBudget() > 0.0D && node.coins() > request.coinBudget() + EPSILON) {
      return;
    }
    if (request.fusionLimit() > 0 && node.fusions() > request.fusionLimit()) {
      return;
    }
    StateKey key = StateKey.of(node);
    Score score = Score.of(node);
    Score previous = bestByState.get(key);
    if (previous != null && compare(score, previous, request) >= 0) {
      return;
    }
    bestByState.put(key, score);
    queue.add(node);
  }

  /**
   * Compares by the objective's main measure within EPSILON and then by the remaining measures in
   * a fixed order. For BALANCED, time is turned into coins through equivalentCost, and the
   * tie-breaks are fusions, then coins, then seconds.
   */
  private static int compare(Score left, Score right, Request request) {
    int primary = switch (request.objective()) {
      case LOWEST_COINS -> compareDouble(left.coins(), right.coins());
      case LOWEST_TIME -> compareDouble(left.seconds(), right.seconds());
      case FEWEST_FUSIONS -> Integer.compare(left.fusions(), right.fusions());
      case BALANCED -> compareDouble(
          equivalentCost(left, request.timeValueCoinsPerHour()),
          equivalentCost(right, request.timeValueCoinsPerHour()));
      default -> throw new IllegalStateException("Unhandled objective: " + request.objective());
    };
    if (primary != 0) {
      return primary;
    }
    return switch (request.objective()) {
      case LOWEST_COINS -> compareTuple(
          compareDouble(left.seconds(), right.seconds()),
          Integer.compare(left.fusions(), right.fusions()));
      case LOWEST_TIME -> compareTuple(
          compareDouble(left.coins(), right.coins()),
          Integer.compare(left.fusions(), right.fusions()));
      case FEWEST_FUSIONS -> compareTuple(
          compareDouble(left.coins(), right.coins()),
          compareDouble(left.seconds(), right.seconds()));
      case BALANCED -> compareTuple(
          Integer.compare(left.fusions(), right.fusions()),
          compareDouble(left.coins(), right.coins()),
          compareDouble(left.seconds(), right.seconds()));
    };
  }

  private static int compareTuple(int... comparisons) {
    for (int comparison : comparisons) {
      if (comparison != 0) {
        return comparison;
      }
    }
    return 0;
  }

  /**
   * The single-number form of the objective, used only to rank recipe candidates.
   */
  private static double objectiveValue(Score score, Request request) {
    return switch (request.objective()) {
      case LOWEST_COINS -> score.coins();
      case LOWEST_TIME -> score.seconds();
      case FEWEST_FUSIONS -> score.fusions();
      case BALANCED -> equivalentCost(score, request.timeValueCoinsPerHour());
    };
  }

  /**
   * Converts seconds to coins at the hourly rate. For example, 500 coins plus 1800 seconds at 2000
   * coins per hour gives 500 + 1800 × 2000 / 3600 = 1500.
   */
  private static double equivalentCost(Score score, double timeValueCoinsPerHour) {
    return score.coins() + score.seconds() * timeValueCoinsPerHour / 3_600.0D;
  }

  private static int compareDouble(double left, double right) {
    if (Math.abs(left - right) <= EPSILON) {
      return 0;
    }
    return Double.compare(left, right);
  }

  /**
   * Walks the parent chain from the goal to the root; addFirst leaves the actions in the order the
   * search took them.
   */
  private static Reconstruction reconstruct(Node goal, FusionCatalog catalog) {
    ArrayDeque<Action> reversedActions = new ArrayDeque<>();
    for (Node current = goal; current != null && current.action() != null; current = current.parent()) {
      reversedActions.addFirst(current.action());
    }
    LinkedHashMap<Integer, PurchaseAccumulator> purchaseByIndex = new LinkedHashMap<>();
    LinkedHashMap<Integer, AcquisitionAccumulator> acquisitionByIndex = new LinkedHashMap<>();
    ArrayList<AppliedFusion> backwardFusions = new ArrayList<>();
    for (Action action : reversedActions) {
      if (action instanceof PurchaseAction purchase) {
        purchaseByIndex.compute(purchase.index(), (ignored, existing) -> {
          if (existing == null) {
            return new PurchaseAccumulator(purchase.amount(), purchase.unitPrice());
          }
          return new PurchaseAccumulator(
              saturatedAdd(existing.amount(), purchase.amount()), purchase.unitPrice());
        });
      } else if (action instanceof AcquisitionAction acquisition) {
        acquisitionByIndex.compute(acquisition.index(), (ignored, existing) -> {
          if (existing == null) {
            return new AcquisitionAccumulator(acquisition.amount(), acquisition.estimate());
          }
          return new AcquisitionAccumulator(
              saturatedAdd(existing.amount(), acquisition.amount()), acquisition.estimate());
        });
      } else if (action instanceof FusionAction fusion) {
        // The search starts from the target and works down to inputs, so the first fusion taken is
        // the last one to perform; these steps are reversed below to give execution order.
        backwardFusions.add(new AppliedFusion(fusion.recipe(), fusion.repetitions()));
      }
    }
    List<PlannerPurchase> purchases = purchaseByIndex.entrySet().stream()
        .map(entry -> {
          FusionCatalog.Entry shard = catalog.entry(entry.getKey());
          PurchaseAccumulator purchaseTotal = entry.getValue();
          return new PlannerPurchase(
              shard.key(), shard.name(), purchaseTotal.amount(), purchaseTotal.unitPrice());
        })
        .sorted(Comparator.comparingDouble(PlannerPurchase::totalCost).reversed()
            .thenComparing(PlannerPurchase::shardName, String.CASE_INSENSITIVE_ORDER))
        .toList();
    List<PlannerAcquisition> acquisitions = acquisitionByIndex.entrySet().stream()
        .map(entry -> {
          FusionCatalog.Entry shard = catalog.entry(entry.getKey());
          AcquisitionAccumulator acquisitionTotal = entry.getValue();
          return new PlannerAcquisition(
              shard.key(),
              shard.name(),
              acquisitionTotal.amount(),
              acquisitionTotal.estimate().shardsPerHour(),
              acquisitionTotal.estimate().secondsFor(acquisitionTotal.amount()),
              acquisitionTotal.estimate().source());
        })
        .sorted(Comparator.comparingDouble(PlannerAcquisition::estimatedSeconds).reversed()
            .thenComparing(PlannerAcquisition::shardName, String.CASE_INSENSITIVE_ORDER))
        .toList();
    Collections.reverse(backwardFusions);
    List<AppliedFusion> merged = mergeAdjacent(backwardFusions);
    ArrayList<PlannerFusionStep> fusions = new ArrayList<>(merged.size());
    // Step numbers start at 1 and follow the merged execution order.
    for (int index = 0; index < merged.size(); ++index) {
      AppliedFusion applied = merged.get(index);
      FusionRecipe recipe = applied.recipe();
      FusionCatalog.Entry left = catalog.entry(recipe.leftIndex());
      FusionCatalog.Entry right = catalog.entry(recipe.rightIndex());
      FusionCatalog.Entry output = catalog.entry(recipe.outputIndex());
      fusions.add(new PlannerFusionStep(
          index + 1,
          recipe.type(),
          left.key(),
          left.name(),
          recipe.leftAmount(),
          right.key(),
          right.name(),
          recipe.rightAmount(),
          output.key(),
          output.name(),
          recipe.outputAmount(),
          applied.repetitions()));
    }
    return new Reconstruction(purchases, acquisitions, List.copyOf(fusions));
  }

  /**
   * Joins consecutive steps that share a recipe identity by adding their repetitions. For example,
   * A×2, A×1, B×1 becomes A×3, B×1; runs of the same recipe that are not next to each other stay
   * separate.
   */
  private static List<AppliedFusion> mergeAdjacent(List<AppliedFusion> operations) {
    if (operations.isEmpty()) {
      return List.of();
    }
    ArrayList<AppliedFusion> merged = new ArrayList<>();
    for (AppliedFusion operation : operations) {
      if (!merged.isEmpty()) {
        AppliedFusion previous = merged.getLast();
        if (previous.recipe().identity().equals(operation.recipe().identity())) {
          merged.set(
              merged.size() - 1,
              new AppliedFusion(
                  previous.recipe(), saturatedAdd(previous.repetitions(), operation.repetitions())));
          continue;
        }
      }
      merged.add(operation);
    }
    return List.copyOf(merged);
  }

  /**
   * Without a budget the whole affordable amount is the only option. With a budget, every amount
   * up to 16 is tried; larger ranges are sampled. For example, a maximum of 40 gives 1, 2, 3, 4,
   * 10, 20, 39, 40, and the result is flagged as non-exhaustive.
   */
  private static PurchaseOptions purchaseOptions(int maximum, boolean budgetConstrained) {
    if (maximum <= 0) {
      return new PurchaseOptions(List.of(), true);
    }
    if (!budgetConstrained) {
      return new PurchaseOptions(List.of(maximum), true);
    }
    if (maximum <= MAX_REPETITION_OPTIONS) {
      ArrayList<Integer> values = new ArrayList<>(maximum);
      for (int value = 1; value <= maximum; ++value) {
        values.add(value);
      }
      return new PurchaseOptions(List.copyOf(values), true);
    }
    LinkedHashSet<Integer> values = new LinkedHashSet<>();
    values.add(1);
    values.add(2);
    values.add(3);
    values.add(4);
    values.add(maximum / 4);
    values.add(maximum / 2);
    values.add(maximum - 1);
    values.add(maximum);
    values.removeIf(value -> value <= 0 || value > maximum);
    return new PurchaseOptions(List.copyOf(values), false);
  }

  /**
   * Every count up to 16 is tried; above that, a set is sampled, and the set drops duplicates. For
   * example, a maximum of 17 gives 1, 2, 3, 4, 8, 16, 17.
   */
  private static RepetitionOptions repetitionOptions(int maximum) {
    if (maximum <= MAX_REPETITION_OPTIONS) {
      ArrayList<Integer> values = new ArrayList<>(maximum);
      for (int value = 1; value <= maximum; ++value) {
        values.add(value);
      }
      return new RepetitionOptions(List.copyOf(values), true);
    }
    LinkedHashSet<Integer> values = new LinkedHashSet<>();
    values.add(1);
    values.add(2);
    values.add(3);
    values.add(4);
    values.add(maximum / 4);
    values.add(maximum / 2);
    values.add(maximum - 1);
    values.add(maximum);
    values.removeIf(value -> value <= 0 || value > maximum);
    return new RepetitionOptions(List.copyOf(values), false);
  }

  private static boolean complete(int[] needs) {
    for (int need : needs) {
      if (need > 0) {
        return false;
      }
    }
    return true;
  }

  private static int totalNeed(int[] needs) {
    int total = 0;
    for (int need : needs) {
      total = saturatedAdd(total, need);
    }
    return total;
  }

  /**
   * Expects a positive divisor. For example, ceilDiv(7, 3) = 1 + 6 / 3 = 3; any value of zero or
   * less gives 0.
   */
  private static int ceilDiv(int value, int divisor) {
    return value <= 0 ? 0 : 1 + (value - 1) / divisor;
  }

  /**
   * Caps only at Integer.MAX_VALUE; the sum is formed as a long, so large counts stop at the cap
   * instead of wrapping to negative.
   */
  private static int saturatedAdd(int left, int right) {
    long sum = (long)left + right;
    return sum >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)sum;
  }

  private static int saturatedMultiply(int left, int right) {
    long product = (long)left * right;
    return product >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)product;
  }

  public record Request(
      FusionCatalog catalog,
      Map<Integer, Integer> targetRequirements,
      PlanObjective objective,
      int maxDepth,
      int maxStates,
      Duration timeLimit,
      Set<FusionRecipeKey> blockedRecipes,
      Map<Integer, AcquisitionEstimate> acquisitionEstimates,
      double coinBudget,
      int fusionLimit,
      double timeValueCoinsPerHour,
      double secondsPerFusion) {
    /**
     * Targets are copied in ascending index order, and entries with a null key, a null amount or
     * an amount of zero or less are dropped. Missing settings get defaults: LOWEST_COINS, a depth
     * of at least 1, at least 100 states and two seconds. An invalid budget, rate or fusion time
     * becomes zero; a zero budget or zero fusion limit is treated by the planner as no limit.
     */
    public Request {
      catalog = Objects.requireNonNull(catalog, "catalog");
      LinkedHashMap<Integer, Integer> sanitizedTargets = new LinkedHashMap<>();
      if (targetRequirements != null) {
        targetRequirements.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> {
              Integer index = entry.getKey();
              Integer amount = entry.getValue();
              if (index != null && amount != null && amount > 0) {
                sanitizedTargets.merge(index, amount, TargetAttributePlanner::saturatedAdd);
              }
            });
      }
      targetRequirements = Collections.unmodifiableMap(sanitizedTargets);
      objective = Objects.requireNonNullElse(objective, PlanObjective.LOWEST_COINS);
      maxDepth = Math.max(1, maxDepth);
      maxStates = Math.max(100, maxStates);
      timeLimit = Objects.requireNonNullElse(timeLimit, Duration.ofSeconds(2L));
      blockedRecipes = Set.copyOf(Objects.requireNonNullElse(blockedRecipes, Set.of()));
      acquisitionEstimates = Map.copyOf(Objects.requireNonNullElse(acquisitionEstimates, Map.of()));
      if (!Double.isFinite(coinBudget) || coinBudget < 0.0D) {
        coinBudget = 0.0D;
      }
      fusionLimit = Math.max(0, fusionLimit);
      if (!Double.isFinite(timeValueCoinsPerHour) || timeValueCoinsPerHour < 0.0D) {
        timeValueCoinsPerHour = 0.0D;
      }
      if (!Double.isFinite(secondsPerFusion) || secondsPerFusion < 0.0D) {
        secondsPerFusion = 0.0D;
      }
    }

    public Request(
        FusionCatalog catalog,
        int targetIndex,
        int requiredTargetShards,
        PlanObjective objective,
        int maxDepth,
        int maxStates,
        Duration timeLimit,
        Set<FusionRecipeKey> blockedRecipes,
        Map<Integer, AcquisitionEstimate> acquisitionEstimates,
        double coinBudget,
        int fusionLimit,
        double timeValueCoinsPerHour,
        double secondsPerFusion) {
      this(
          catalog,
          requiredTargetShards <= 0 ? Map.of() : Map.of(targetIndex, requiredTargetShards),
          objective,
          maxDepth,
          maxStates,
          timeLimit,
          blockedRecipes,
          acquisitionEstimates,
          coinBudget,
          fusionLimit,
          timeValueCoinsPerHour,
          secondsPerFusion);
    }

    public int targetIndex() {
      // Returns -1 unless exactly one target remains after the targets are cleaned.
      return targetRequirements.size() == 1 ? targetRequirements.keySet().iterator().next() : -1;
    }

    public int requiredTargetShards() {
      int total = 0;
      for (int requirement : targetRequirements.values()) {
        total = saturatedAdd(total, requirement);
      }
      return total;
    }
  }

  public record SearchResult(
      boolean found,
      boolean exhaustive,
      double purchaseCost,
      double estimatedSeconds,
      int[] ownedUsed,
      Map<String, PlannerPurchase> purchasesByKey,
      Map<String, PlannerAcquisition> acquisitionsByKey,
      List<PlannerFusionStep> fusions,
      int visitedStates,
      String message,
      List<String> warnings) {
    /**
     * Invalid or negative cost and time become zero, and the array and collections are copied, so
     * the result does not share state with the planner.
     */
    public SearchResult {
      if (!Double.isFinite(purchaseCost) || purchaseCost < 0.0D) {
        purchaseCost = 0.0D;
      }
      if (!Double.isFinite(estimatedSeconds) || estimatedSeconds < 0.0D) {
        estimatedSeconds = 0.0D;
      }
      ownedUsed = ownedUsed == null ? new int[0] : ownedUsed.clone();
      purchasesByKey = Collections.unmodifiableMap(
          new LinkedHashMap<>(Objects.requireNonNullElse(purchasesByKey, Map.of())));
      acquisitionsByKey = Collections.unmodifiableMap(
          new LinkedHashMap<>(Objects.requireNonNullElse(acquisitionsByKey, Map.of())));
      fusions = List.copyOf(Objects.requireNonNullElse(fusions, List.of()));
      visitedStates = Math.max(0, visitedStates);
      message = Objects.requireNonNullElse(message, "");
      warnings = List.copyOf(Objects.requireNonNullElse(warnings, List.of()));
    }

    /**
     * Keys purchases and acquisitions by shard key in list order; if two entries share a key, the
     * later one replaces the earlier one.
     */
    private SearchResult(
        boolean found,
        boolean exhaustive,
        double purchaseCost,
        double estimatedSeconds,
        int[] ownedUsed,
        List<PlannerPurchase> purchases,
        List<PlannerAcquisition> acquisitions,
        List<PlannerFusionStep> fusions,
        int visitedStates,
        String message,
        List<String> warnings) {
      this(
          found,
          exhaustive,
          purchaseCost,
          estimatedSeconds,
          ownedUsed,
          indexPurchases(purchases),
          indexAcquisitions(acquisitions),
          fusions,
          visitedStates,
          message,
          warnings);
    }

    public int[] ownedUsed() {
      // Clones on read because the record's own accessor would otherwise return the internal
      // array.
      return ownedUsed.clone();
    }

    public List<PlannerPurchase> purchases() {
      return List.copyOf(purchasesByKey.values());
    }

    public List<PlannerAcquisition> acquisitions() {
      return List.copyOf(acquisitionsByKey.values());
    }

    public static SearchResult noPlan(String message) {
      // Reported as exhaustive because it is only used for inputs rejected before any search.
      return new SearchResult(false, true, 0.0D, 0.0D, new int[0], Map.of(), Map.of(), List.of(), 0,
          message, List.of());
    }

    private static Map<String, PlannerPurchase> indexPurchases(Collection<PlannerPurchase> purchases) {
      LinkedHashMap<String, PlannerPurchase> indexed = new LinkedHashMap<>();
      for (PlannerPurchase purchase : purchases) {
        indexed.put(purchase.shardKey(), purchase);
      }
      return indexed;
    }

    private static Map<String, PlannerAcquisition> indexAcquisitions(Collection<PlannerAcquisition> acquisitions) {
      LinkedHashMap<String, PlannerAcquisition> indexed = new LinkedHashMap<>();
      for (PlannerAcquisition acquisition : acquisitions) {
        indexed.put(acquisition.shardKey(), acquisition);
      }
      return indexed;
    }
  }

  private sealed interface Action permits PurchaseAction, AcquisitionAction, FusionAction {
  }

  private record PurchaseAction(int index, int amount, double unitPrice) implements Action {
  }

  private record AcquisitionAction(int index, int amount, AcquisitionEstimate estimate) implements Action {
  }

  private record FusionAction(FusionRecipe recipe, int repetitions) implements Action {
  }

  /**
   * A search state. Its arrays are not changed once the node is built, since children clone them;
   * parent and action are null only at the root and are used to rebuild the plan.
   */
  private record Node(
      int[] needs,
      int[] owned,
      int[] produced,
      double coins,
      double seconds,
      int fusions,
      int depth,
      Node parent,
      Action action) {
  }

  /**
   * Identifies a state only by its needs, owned and produced arrays; the cost fields are left out
   * so that enqueueIfBetter can compare two arrivals at the same state by score.
   */
  private record StateKey(IntArrayKey needs, IntArrayKey owned, IntArrayKey produced) {
    private static StateKey of(Node node) {
      return new StateKey(
          new IntArrayKey(node.needs()), new IntArrayKey(node.owned()), new IntArrayKey(node.produced()));
    }
  }

  /**
   * Wraps an array for use as a hash key by value. The array is not copied and the hash is stored
   * once, so the wrapped array must not change after the key is made.
   */
  private static final class IntArrayKey {
    private final int[] values;
    private final int hash;

    private IntArrayKey(int[] values) {
      this.values = values;
      this.hash = Arrays.hashCode(this.values);
    }

    @Override
    public boolean equals(Object other) {
      return this == other || other instanceof IntArrayKey key && Arrays.equals(values, key.values);
    }

    @Override
    public int hashCode() {
      return hash;
    }
  }

  private record Score(double coins, double seconds, int fusions) {
    private static Score of(Node node) {
      return new Score(node.coins(), node.seconds(), node.fusions());
    }
  }

  /**
   * Cost of covering one recipe input directly; available is false when neither a purchase within
   * budget nor an acquisition estimate is possible.
   */
  private record DirectEstimate(boolean available, double coins, double seconds) {
    private static DirectEstimate unavailable() {
      return new DirectEstimate(false, 0.0D, 0.0D);
    }
  }

  private record PurchaseOptions(List<Integer> values, boolean exhaustive) {
  }

  private record RepetitionOptions(List<Integer> values, boolean exhaustive) {
  }

  private record PurchaseAccumulator(int amount, double unitPrice) {
  }

  private record AcquisitionAccumulator(int amount, AcquisitionEstimate estimate) {
  }

  private record Reconstruction(
      List<PlannerPurchase> purchases,
      List<PlannerAcquisition> acquisitions,
      List<PlannerFusionStep> fusions) {
  }
}
