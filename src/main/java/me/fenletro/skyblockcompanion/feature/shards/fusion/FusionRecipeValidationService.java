/*
 * Checks the optimizer's next fusion step against what the open Shard Fusion or Confirm Fusion
 * menu really shows, once per tick, and publishes the outcome as a snapshot. tick picks the
 * confirm-screen or grid-screen check by menu title. Each check identifies shards and lore through
 * the skyblocker and SkyHanni integrations and builds a signature of what it saw. It reports
 * VERIFIED or REJECTED only after that signature has repeated for enough consecutive ticks. A
 * rejected recipe key goes into a blocked set and bumps revision, which callers poll to learn that
 * the plan must be recomputed. Blocks and revision reset when the dataset hash changes or reset is
 * called.
 */
package me.fenletro.skyblockcompanion.feature.shards.fusion;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.fenletro.skyblockcompanion.client.SkyBlockCompanionClient;
import me.fenletro.skyblockcompanion.feature.shards.fusion.LiveFusionGridParser.Cell;
import me.fenletro.skyblockcompanion.feature.shards.fusion.LiveFusionGridParser.Output;
import me.fenletro.skyblockcompanion.feature.shards.fusion.LiveFusionGridParser.VisibleRecipe;
import me.fenletro.skyblockcompanion.feature.shards.model.ShardDefinition;
import me.fenletro.skyblockcompanion.feature.shards.optimizer.FusionInstruction;
import me.fenletro.skyblockcompanion.feature.shards.optimizer.OptimizationResult;
import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class FusionRecipeValidationService {
    /**
     * Menu slot indices the Confirm Fusion screen uses for the left input, right input and
     * selected output; 31 is the highest index read.
     */
    private static final int CONFIRM_LEFT_INPUT_MENU_SLOT = 12;
    private static final int CONFIRM_RIGHT_INPUT_MENU_SLOT = 14;
    private static final int CONFIRM_OUTPUT_MENU_SLOT = 31;

    /**
     * Consecutive identical ticks needed before a verdict: 3 to verify, 8 to reject, so blocking a
     * recipe needs a longer settled view than approving it.
     */
    private static final int VERIFY_STABLE_TICKS = 3;
    private static final int REJECT_STABLE_TICKS = 8;

    /**
     * Matches lore such as "required to fuse: 1,200"; group 1 keeps digits and commas, and
     * requiredToFuse strips the commas before parsing.
     */
    private static final Pattern REQUIRED_TO_FUSE_PATTERN = Pattern.compile(
            "required\\s+to\\s+fuse\\s*:\\s*([0-9,]+)",
            Pattern.CASE_INSENSITIVE
    );

    private final IntegrationRegistry integrations;
    /**
     * Recipe keys rejected under the current dataset, in insertion order; guarded by the instance
     * lock and cleared whenever the dataset hash changes.
     */
    private final Set<FusionRecipeKey> blockedRecipes = new LinkedHashSet<>();

    /**
     * Latest result; volatile so snapshot() readers see each new assignment without taking the
     * lock.
     */
    private volatile FusionValidationSnapshot snapshot =
            FusionValidationSnapshot.inactive(0);

    /**
     * datasetHash names the data the blocks belong to; observedSignature and stableTicks count
     * consecutive ticks with the same live view; revision rises each time the blocked set changes.
     */
    private String datasetHash = "";
    private String observedSignature = "";
    private int stableTicks;
    private long revision;

    public FusionRecipeValidationService(IntegrationRegistry integrations) {
        this.integrations = integrations;
    }

    /**
     * Runs one validation pass and returns true only on the tick that newly blocks a recipe, the
     * caller's cue to recompute the plan. The dataset is synchronized first so blocks from old
     * data never apply, then screen, title, instruction and blocked state are checked in turn,
     * each early exit resetting the stability count.
     */
    public boolean tick(
            Minecraft minecraft,
            OptimizationResult optimization,
            FusionDataSnapshot fusionData,
            boolean enabled
    ) {
        synchronizeDataset(fusionData.contentHash());

        if (!enabled) {
            clearObservation();
            // Keeps the blocked set and reports its size, but stamps the snapshot with the epoch
            // rather than the current time.
            snapshot = new FusionValidationSnapshot(
                    FusionValidationSnapshot.Status.INACTIVE,
                    "Live recipe validation is disabled.",
                    "",
                    List.of(),
                    Instant.EPOCH,
                    blockedRecipeCount()
            );
            return false;
        }

        // No screen or a non-container screen fails the pattern match and clears to inactive;
        // blocked recipes are kept.
        if (!(minecraft.gui.screen() instanceof AbstractContainerScreen<?> containerScreen)) {
            setInactive();
            return false;
        }

        final String title = normalizeTitle(containerScreen.getTitle().getString());
        // Titles are compared after strip and lowercasing, so "Confirm Fusion" and " shard fusion
        // " both match.
        final boolean confirmation = title.equals("confirm fusion");
        if (!confirmation && !title.equals("shard fusion")) {
            setInactive();
            return false;
        }

        final FusionInstruction instruction = optimization.nextInstruction();
        if (instruction == null) {
            clearObservation();
            snapshot = new FusionValidationSnapshot(
                    FusionValidationSnapshot.Status.WAITING_FOR_RECOMMENDATION,
                    "Waiting for the optimizer to provide a fusion step.",
                    "",
                    List.of(),
                    Instant.now(),
                    blockedRecipeCount()
            );
            return false;
        }

        final FusionRecipeKey recipeKey = instruction.recipeKey();
        // A step that is already blocked is reported as rejected without reading the menu, so it
        // is never counted, logged or blocked twice.
        if (isBlocked(recipeKey)) {
            clearObservation();
            snapshot = new FusionValidationSnapshot(
                    FusionValidationSnapshot.Status.REJECTED,
                    "This recommendation was rejected by the live Shard Fusion menu.",
                    instruction.outputName(),
                    List.of(),
                    Instant.now(),
                    blockedRecipeCount()
            );
            return false;
        }

        final AbstractContainerMenu menu = containerScreen.getMenu();
        final List<Slot> slots = menu.slots;
        return confirmation
                ? validateConfirmScreen(slots, instruction, recipeKey)
                : validateShardFusionScreen(minecraft, slots, instruction, recipeKey);
    }

    public FusionValidationSnapshot snapshot() {
        return snapshot;
    }

    /**
     * Returns an immutable copy, so callers can iterate without holding the lock.
     */
    public synchronized Set<FusionRecipeKey> blockedRecipes() {
        return Set.copyOf(blockedRecipes);
    }

    public synchronized int blockedRecipeCount() {
        return blockedRecipes.size();
    }

    public synchronized long revision() {
        return revision;
    }

    /**
     * Clearing the hash to empty means the next tick with a non-empty dataset hash runs
     * synchronizeDataset's change branch and bumps revision again.
     */
    public synchronized void reset() {
        blockedRecipes.clear();
        datasetHash = "";
        revision++;
        clearObservation();
        snapshot = FusionValidationSnapshot.inactive(0);
    }

    /**
     * Confirm-screen check: inputs must match the instruction in exact left/right order, the
     * output slot must hold the expected shard, then amounts from input lore and the output stack
     * count are compared. Returns true only when this tick first adds the recipe to the blocked
     * set.
     */
    private boolean validateConfirmScreen(
            List<Slot> slots,
            FusionInstruction instruction,
            FusionRecipeKey recipeKey
    ) {
        // A menu with 31 or fewer slots cannot hold slot 31 yet, so it is treated as still
        // loading.
        if (slots.size() <= CONFIRM_OUTPUT_MENU_SLOT) {
            clearObservation();
            snapshot = status(
                    FusionValidationSnapshot.Status.WAITING_FOR_OUTPUTS,
                    "Waiting for the Confirm Fusion menu to load.",
                    instruction,
                    List.of()
            );
            return false;
        }

        final ItemStack leftStack = slots.get(CONFIRM_LEFT_INPUT_MENU_SLOT).getItem();
        final ItemStack rightStack = slots.get(CONFIRM_RIGHT_INPUT_MENU_SLOT).getItem();
        final ItemStack outputStack = slots.get(CONFIRM_OUTPUT_MENU_SLOT).getItem();
        final ObservedShard leftInput = identify(leftStack);
        final ObservedShard rightInput = identify(rightStack);

        // Both orders are tested only to pick the message; a reversed pair waits for inputs and is
        // never rejected.
        final boolean sameOrder = instruction.leftKey().equals(leftInput.key())
                && instruction.rightKey().equals(rightInput.key());
        final boolean reversedOrder = instruction.leftKey().equals(rightInput.key())
                && instruction.rightKey().equals(leftInput.key());

        if (!sameOrder) {
            final String message = reversedOrder
                    ? "The selected inputs are reversed; left/right order matters for some recipes."
                    : "This confirmation belongs to a different fusion than the current recommendation.";
            waitForInputs(instruction, message);
            return false;
        }

        final ObservedShard output = identify(outputStack);
        if (output.key().isBlank()) {
            clearObservation();
            snapshot = status(
                    FusionValidationSnapshot.Status.WAITING_FOR_OUTPUTS,
                    "Waiting for the selected fusion output.",
                    instruction,
                    List.of()
            );
            return false;
        }

        // A different output with matching inputs is reported without blocking; only the quantity
        // checks below can reject.
        if (!instruction.outputKey().equals(output.key())) {
            clearObservation();
            snapshot = status(
                    FusionValidationSnapshot.Status.DIFFERENT_OUTPUT_SELECTED,
                    "The inputs match, but a different valid output is selected.",
                    instruction,
                    List.of(output.name() + " ×" + Math.max(1, outputStack.getCount()))
            );
            return false;
        }

        // A lore amount of 0 means no "required to fuse" line was found or it did not parse, and
        // is accepted as a match. Example: instruction 5 + 2 -> 1, left lore 5, right lore
        // missing, output stack 1 gives 5 == 5, 0 accepted and 1 == 1, so verified.
        final int observedLeftAmount = requiredToFuse(getNormalizedLore(leftStack));
        final int observedRightAmount = requiredToFuse(getNormalizedLore(rightStack));
        final int observedOutputAmount = Math.max(1, outputStack.getCount());
        final boolean leftAmountMatches = observedLeftAmount == 0
                || observedLeftAmount == instruction.leftAmountPerFusion();
        final boolean rightAmountMatches = observedRightAmount == 0
                || observedRightAmount == instruction.rightAmountPerFusion();
        final boolean outputAmountMatches =
                observedOutputAmount == instruction.outputAmountPerFusion();
        final boolean verified = leftAmountMatches && rightAmountMatches
                && outputAmountMatches;

        // The signature holds the recipe identity and observed amounts, e.g. "confirm|<id>|5+0=1";
        // a repeat increments stableTicks and any change restarts it at 1.
        final String signature = "confirm|" + recipeKey.compactIdentity()
                + "|" + observedLeftAmount + "+" + observedRightAmount
                + "=" + observedOutputAmount;
        if (signature.equals(observedSignature)) {
            stableTicks++;
        } else {
            observedSignature = signature;
            stableTicks = 1;
        }

        final List<String> outputs =
                List.of(output.name() + " ×" + observedOutputAmount);
        // Because counting starts at 1, verification comes on the third identical tick and
        // rejection on the eighth.
        final int requiredStableTicks =
                verified ? VERIFY_STABLE_TICKS : REJECT_STABLE_TICKS;
        if (stableTicks < requiredStableTicks) {
            snapshot = status(
                    FusionValidationSnapshot.Status.CHECKING,
                    verified
                            ? "Selected recipe matches; confirming the menu is stable."
                            : "Selected recipe quantities differ from the optimizer; confirming the menu is stable.",
                    instruction,
                    outputs
            );
            return false;
        }

        if (verified) {
            snapshot = status(
                    FusionValidationSnapshot.Status.VERIFIED,
                    "Selected recipe and quantities match the recommendation.",
                    instruction,
                    outputs
            );
            return false;
        }

        final boolean added;
        // add returns false for a key already present, so revision moves and the warning is logged
        // only on the first rejection.
        synchronized (this) {
            added = blockedRecipes.add(recipeKey);
            if (added) {
                revision++;
            }
        }

        snapshot = status(
                FusionValidationSnapshot.Status.REJECTED,
                "The live confirmation quantities differ from the optimizer data. "
                        + "This combination was blocked and the plan will be recalculated.",
                instruction,
                outputs
        );

        if (added) {
            SkyBlockCompanionClient.LOGGER.warn(
                    "Rejected confirmed fusion recipe {} for dataset {}. "
                            + "Expected {} + {} -> {}, live {} + {} -> {}",
                    recipeKey.compactIdentity(),
                    datasetHash,
                    instruction.leftAmountPerFusion(),
                    instruction.rightAmountPerFusion(),
                    instruction.outputAmountPerFusion(),
                    observedLeftAmount,
                    observedRightAmount,
                    observedOutputAmount
            );
        }
        return added;
    }

    /**
     * Grid-screen check: parses the visible recipe rows and keeps those whose inputs match the
     * instruction in order. With none, it waits rather than blocks, and says so when the pair is
     * shown reversed.
     */
    private boolean validateShardFusionScreen(
            Minecraft minecraft,
            List<Slot> slots,
            FusionInstruction instruction,
            FusionRecipeKey recipeKey
    ) {
        final List<VisibleRecipe> recipes = parseVisibleRecipes(minecraft, slots);
        if (recipes.isEmpty()) {
            clearObservation();
            snapshot = status(
                    FusionValidationSnapshot.Status.WAITING_FOR_OUTPUTS,
                    "Waiting for complete live fusion recipe rows.",
                    instruction,
                    List.of()
            );
            return false;
        }

        final List<VisibleRecipe> candidates = recipes.stream()
                .filter(recipe -> recipe.matchesInputs(
                        instruction.leftKey(),
                        instruction.rightKey()
                ))
                .toList();

        if (candidates.isEmpty()) {
            clearObservation();
            final boolean reversedPresent = recipes.stream().anyMatch(recipe ->
                    recipe.matchesReversedInputs(
                            instruction.leftKey(),
                            instruction.rightKey()
                    )
            );
            final String message = reversedPresent
                    ? "The recommended pair is visible in reverse order; use the listed left/right order."
                    : "The recommended input pair is not visible on this page yet; browse or select it to validate.";
            waitForInputs(instruction, message);
            return false;
        }

        return evaluateStableRecipes(instruction, recipeKey, candidates);
    }

    /**
     * Folds every matching row into flags and one signature, then applies the same stability gate
     * as the confirm screen. One row whose input amounts and expected output amount both match is
     * enough to verify. Otherwise, once the view is stable, the recipe is blocked.
     */
    private boolean evaluateStableRecipes(
            FusionInstruction instruction,
            FusionRecipeKey recipeKey,
            List<VisibleRecipe> candidates
    ) {
        // Keys "outputKey@amount" keep the same output at different amounts apart, while
        // duplicates across rows keep the first display name.
        final Map<String, String> outputNames = new LinkedHashMap<>();
        boolean pairOutputPresent = false;
        boolean amountsAndOutputVerified = false;
        boolean pairAmountMismatch = false;
        boolean outputAmountMismatch = false;
        // Per row the signature appends e.g. "5+2:KEY@1,;", so any change in rows, amounts or
        // outputs restarts the stability count.
        final StringBuilder signature = new StringBuilder(recipeKey.compactIdentity())
                .append('|');

        for (VisibleRecipe candidate : candidates) {
            signature.append(candidate.leftAmount()).append('+')
                    .append(candidate.rightAmount()).append(':');

            final boolean pairQuantifiesMatch = candidate.matchesInputAmounts(
                    instruction.leftAmountPerFusion(),
                    instruction.rightAmountPerFusion()
            );
            if (!pairQuantifiesMatch) {
                pairAmountMismatch = true;
            }

            for (Output output : candidate.outputs()) {
                outputNames.putIfAbsent(
                        output.key() + "@" + output.amount(),
                        output.displayName()
                );
                signature.append(output.key()).append('@')
                        .append(output.amount()).append(',');

                if (!output.key().equals(instruction.outputKey())) {
                    continue;
                }
                pairOutputPresent = true;
                // outputAmountMismatch flags the expected output at a wrong amount in any row;
                // verification instead needs input and output amounts to match on the same row.
                if (output.amount() != instruction.outputAmountPerFusion()) {
                    outputAmountMismatch = true;
                }
                if (pairQuantifiesMatch
                        && output.amount() == instruction.outputAmountPerFusion()) {
                    amountsAndOutputVerified = true;
                }
            }
            signature.append(';');
        }

        final List<String> orderedOutputs = outputNames.values().stream()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        final String nextSignature = signature.toString();
        if (nextSignature.equals(observedSignature)) {
            stableTicks++;
        } else {
            observedSignature = nextSignature;
            stableTicks = 1;
        }

        final int requiredStableTicks =
                amountsAndOutputVerified ? VERIFY_STABLE_TICKS : REJECT_STABLE_TICKS;
        if (stableTicks < requiredStableTicks) {
            final String message;
            if (amountsAndOutputVerified) {
                message = "Exact inputs, quantities, and output found; confirming the live row is stable.";
            } else if (!pairOutputPresent) {
                message = "Input pair found, but the expected output is absent; waiting for the menu to settle.";
            } else if (pairAmountMismatch || outputAmountMismatch) {
                message = "Output exists, but live quantities differ from the optimizer; confirming the row is stable.";
            } else {
                message = "Checking the live fusion row.";
            }
            snapshot = status(
                    FusionValidationSnapshot.Status.CHECKING,
                    message,
                    instruction,
                    orderedOutputs
            );
            return false;
        }

        if (amountsAndOutputVerified) {
            snapshot = status(
                    FusionValidationSnapshot.Status.VERIFIED,
                    "Recipe and quantities verified against the live Shard Fusion menu.",
                    instruction,
                    orderedOutputs
            );
            return false;
        }

        final boolean added;
        synchronized (this) {
            added = blockedRecipes.add(recipeKey);
            if (added) {
                revision++;
            }
        }

        // When the output is present but unverified, some matching row mismatched an input or
        // output amount, so the final else covers only the output-amount case.
        final String rejectionReason;
        if (!pairOutputPresent) {
            rejectionReason = "The live input pair does not offer the expected output.";
        } else if (pairAmountMismatch && outputAmountMismatch) {
            rejectionReason = "The live input and output quantities differ from the optimizer data.";
        } else if (pairAmountMismatch) {
            rejectionReason = "The live input quantities differ from the optimizer data.";
        } else {
            rejectionReason = "The live output quantity differs from the optimizer data.";
        }
        snapshot = status(
                FusionValidationSnapshot.Status.REJECTED,
                rejectionReason + " This combination was blocked and the plan will be recalculated.",
                instruction,
                orderedOutputs
        );

        if (added) {
            SkyBlockCompanionClient.LOGGER.warn(
                    "Rejected fusion recipe {} for dataset {}. Expected amounts: {} + {} -> {}. Live outputs: {}",
                    recipeKey.compactIdentity(),
                    datasetHash,
                    instruction.leftAmountPerFusion(),
                    instruction.rightAmountPerFusion(),
                    instruction.outputAmountPerFusion(),
                    orderedOutputs
            );
        }
        return added;
    }

    /**
     * Turns each active slot outside the player's inventory that holds an identifiable shard into
     * a Cell with index, position, lore flags and stack count, then lets LiveFusionGridParser
     * assemble rows. Without a player, nothing is parsed.
     */
    private List<VisibleRecipe> parseVisibleRecipes(
            Minecraft minecraft,
            List<Slot> slots
    ) {
        if (minecraft.player == null) {
            return List.of();
        }
        final Inventory playerInventory = minecraft.player.getInventory();
        final List<Cell> cells = new ArrayList<>();

        for (int slotIndex = 0; slotIndex < slots.size(); slotIndex++) {
            final Slot slot = slots.get(slotIndex);
            if (!slot.isActive() || slot.container == playerInventory) {
                continue;
            }
            final ItemStack stack = slot.getItem();
            final ObservedShard shard = identify(stack);
            if (shard.key().isBlank()) {
                continue;
            }
            final List<String> lore = getNormalizedLore(stack);
            cells.add(new Cell(
                    slotIndex,
                    slot.x,
                    slot.y,
                    shard.key(),
                    shard.name(),
                    hasClickToFuseLore(lore),
                    requiredToFuse(lore),
                    stack.getCount()
            ));
        }

        return LiveFusionGridParser.parse(cells);
    }

    /**
     * A runtime failure or linkage error from the SkyHanni call yields empty lore, which makes
     * requiredToFuse return 0 and hasClickToFuseLore false.
     */
    private List<String> getNormalizedLore(ItemStack stack) {
        try {
            return integrations.skyHanni().getItemLore(stack).stream()
                    .map(FusionRecipeValidationService::normalizeLore)
                    .toList();
        } catch (RuntimeException | LinkageError ignored) {
            return List.of();
        }
    }

    private static boolean hasClickToFuseLore(List<String> normalizedLore) {
        return normalizedLore.stream().anyMatch(line -> line.contains("click to fuse"));
    }

    /**
     * Returns the number from the first matching line, e.g. "required to fuse: 1,200" gives 1200.
     * No match, or a value too large for int, gives 0, the value callers treat as unknown.
     */
    private static int requiredToFuse(List<String> normalizedLore) {
        for (String line : normalizedLore) {
            final Matcher matcher = REQUIRED_TO_FUSE_PATTERN.matcher(line);
            if (!matcher.find()) {
                continue;
            }
            try {
                return Integer.parseInt(matcher.group(1).replace(",", ""));
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Null, empty, unrecognised and failing stacks all map to EMPTY, whose blank key callers test
     * to skip a slot or keep waiting.
     */
    private ObservedShard identify(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return ObservedShard.EMPTY;
        }
        try {
            return integrations.skyblocker()
                    .identifyShard(stack)
                    .map(FusionRecipeValidationService::toObservedShard)
                    .orElse(ObservedShard.EMPTY);
        } catch (RuntimeException | LinkageError ignored) {
            return ObservedShard.EMPTY;
        }
    }

    private static ObservedShard toObservedShard(ShardDefinition shard) {
        return new ObservedShard(shard.key(), shard.shardName());
    }

    private void waitForInputs(FusionInstruction instruction, String message) {
        clearObservation();
        snapshot = status(
                FusionValidationSnapshot.Status.WAITING_FOR_INPUTS,
                message,
                instruction,
                List.of()
        );
    }

    /**
     * Builds a snapshot stamped now with the instruction's output name and the current blocked
     * count, which briefly takes the lock.
     */
    private FusionValidationSnapshot status(
            FusionValidationSnapshot.Status status,
            String message,
            FusionInstruction instruction,
            List<String> liveOutputs
    ) {
        return new FusionValidationSnapshot(
                status,
                message,
                instruction.outputName(),
                liveOutputs,
                Instant.now(),
                blockedRecipeCount()
        );
    }

    private synchronized boolean isBlocked(FusionRecipeKey key) {
        return blockedRecipes.contains(key);
    }

    /**
     * A null hash counts as empty. On a change, blocks from the previous dataset are discarded and
     * revision is bumped so dependents recompute; an unchanged hash leaves all state alone.
     */
    private synchronized void synchronizeDataset(String nextDatasetHash) {
        final String safeHash = nextDatasetHash == null ? "" : nextDatasetHash;
        if (safeHash.equals(datasetHash)) {
            return;
        }
        datasetHash = safeHash;
        blockedRecipes.clear();
        revision++;
        clearObservation();
        snapshot = FusionValidationSnapshot.inactive(0);
    }

    private void setInactive() {
        clearObservation();
        snapshot = FusionValidationSnapshot.inactive(blockedRecipeCount());
    }

    /**
     * Zeroing the count means the next observation starts at 1 and must again persist for the full
     * number of ticks.
     */
    private void clearObservation() {
        observedSignature = "";
        stableTicks = 0;
    }

    private static String normalizeTitle(String title) {
        if (title == null) {
            return "";
        }
        return title.strip().toLowerCase(Locale.ROOT);
    }

    /**
     * Removes § formatting codes (0-9, a-f, k-o, r in either case), then trims and lowercases, so
     * lore checks like "click to fuse" see plain text.
     */
    private static String normalizeLore(String lore) {
        if (lore == null) {
            return "";
        }
        return lore.replaceAll("§[0-9A-FK-ORa-fk-or]", "")
                .strip()
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Shard key and display name; EMPTY, with both blank, stands for no identifiable shard.
     */
    private record ObservedShard(String key, String name) {
        private static final ObservedShard EMPTY = new ObservedShard("", "");
    }
}
