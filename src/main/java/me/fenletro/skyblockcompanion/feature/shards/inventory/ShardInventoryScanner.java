/*
 * Builds a per-shard ownership snapshot from the shards in the player's inventory, Hunting Box
 * counts, and optional Skyblocker prices. scan starts from the Skyblocker shard catalog and adds
 * up inventory stack counts. It then reads Hunting Box amounts from the open menu's slots, and
 * selectHuntingBoxData picks one Hunting Box source: the live screen, SkyHanni profile storage or
 * the local per-profile cache. applyFusionMutation takes an earlier snapshot and one fusion event,
 * turns the shards it consumed and produced into per-key deltas, and routes them through the same
 * cache. Integration calls that throw are logged at debug level and treated as no data.
 */
package me.fenletro.skyblockcompanion.feature.shards.inventory;

import java.time.Instant;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import me.fenletro.skyblockcompanion.client.SkyBlockCompanionClient;
import me.fenletro.skyblockcompanion.config.ShardConfig;
import me.fenletro.skyblockcompanion.feature.shards.model.HuntingBoxDataSource;
import me.fenletro.skyblockcompanion.feature.shards.model.OwnedShard;
import me.fenletro.skyblockcompanion.feature.shards.model.ShardDefinition;
import me.fenletro.skyblockcompanion.feature.shards.model.ShardInventorySnapshot;
import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;
import me.fenletro.skyblockcompanion.integration.skyhanni.model.FusionMutation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ShardInventoryScanner {
	private final IntegrationRegistry integrations;
	/**
	 * Both scan and applyFusionMutation go through this one cache, with entries addressed by the
	 * key that profileKey builds.
	 */
	private final HuntingBoxCache huntingBoxCache = new HuntingBoxCache();

	public ShardInventoryScanner(IntegrationRegistry integrations) {
		this.integrations = integrations;
	}

	public ShardInventorySnapshot scan(Minecraft minecraft, ShardConfig config) {
		// Without a player or Skyblocker nothing is scanned, but the empty snapshot still reports
		// which integrations are available.
		if (minecraft.player == null || !this.integrations.skyblocker().isAvailable()) {
			return ShardInventorySnapshot.empty(
				this.integrations.skyblocker().isAvailable(),
				this.integrations.skyHanni().isAvailable()
			);
		}

		Instant now = Instant.now();
		// Insertion order follows the catalog. Seeding first means every catalog shard gets an
		// entry, even with zero of it owned.
		Map<String, MutableShardAmounts> amounts = new LinkedHashMap<>();
		seedCatalog(amounts);

		Inventory inventory = minecraft.player.getInventory();
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			ItemStack stack = inventory.getItem(i);
			// Stacks of the same shard add up under one key, so stacks of 64 and 10 give an
			// inventoryAmount of 74.
			identify(stack, amounts).ifPresent(entry -> entry.inventoryAmount += stack.getCount());
		}

		boolean huntingBoxOpen = isHuntingBoxOpen(minecraft);
		Map<String, Integer> liveHuntingBoxAmounts = new LinkedHashMap<>();
		// Slots are read whether or not a Hunting Box is open, but selectHuntingBoxData uses these
		// values only when it is open. A shard seen in two slots keeps the larger lore amount, so
		// 5 and 12 give 12, not 17.
		for (Slot slot : minecraft.player.containerMenu.slots) {
			ItemStack stack = slot.getItem();
			identify(stack, amounts).ifPresent(entry ->
				readHuntingBoxAmount(stack).ifPresent(amount ->
					liveHuntingBoxAmounts.merge(entry.definition.key(), amount, Math::max)));
		}

		String profileKey = profileKey(minecraft);
		// With the config flag off, both the local cache and SkyHanni are skipped, so the
		// selection can come only from the live screen or be NONE.
		HuntingBoxCache.Snapshot localSnapshot = config.useSkyHanniHuntingBoxCache
			? huntingBoxCache.get(profileKey)
			: HuntingBoxCache.Snapshot.empty();
		Map<String, Integer> skyHanniAmounts = config.useSkyHanniHuntingBoxCache
			? safeSkyHanniAmounts(amounts)
			: Map.of();
		HuntingBoxSelection selection = selectHuntingBoxData(
			huntingBoxOpen,
			liveHuntingBoxAmounts,
			skyHanniAmounts,
			localSnapshot,
			now
		);

		// Only selections marked for persisting (live screen or SkyHanni) are written back.
		// Re-saving a cache read would just repeat its own capturedAt.
		if (config.useSkyHanniHuntingBoxCache && selection.shouldPersist()) {
			this.huntingBoxCache.update(profileKey, selection.amounts(), selection.capturedAt());
		}
		// Keys without a scanned entry are dropped, and negative amounts are clamped to 0.
		selection.amounts().forEach((key, amount) -> {
			MutableShardAmounts entry = amounts.get(key);
			if (entry != null) {
				entry.huntingBoxAmount = Math.max(0, amount);
			}
		});

		Map<String, OwnedShard> result = new LinkedHashMap<>();
		for (MutableShardAmounts entry : amounts.values()) {
			OptionalDouble price = config.useSkyblockerPrices
				? safeShardPrice(entry.definition, config.useSellOfferPrices)
				: OptionalDouble.empty();
			OwnedShard ownedShard = new OwnedShard(
				entry.definition,
				entry.inventoryAmount,
				entry.huntingBoxAmount,
				price
			);
			result.put(entry.definition.key(), ownedShard);
		}

		return new ShardInventorySnapshot(
			result,
			now,
			selection.capturedAt(),
			selection.source(),
			this.integrations.skyblocker().isAvailable(),
			this.integrations.skyHanni().isAvailable()
		);
	}

	/**
	 * Returns empty when there is no player, no mutation, or none of the three shard identifiers
	 * resolves to a non-zero delta.
	 */
	public Optional<ShardInventorySnapshot> applyFusionMutation(
		Minecraft minecraft,
		ShardInventorySnapshot baseSnapshot,
		FusionMutation mutation,
		ShardConfig config
	) {
		if (minecraft.player == null || mutation == null) {
			return Optional.empty();
		}

		// Catalog definitions come first. Shards known only from the base snapshot are added
		// afterwards, and putIfAbsent never replaces a catalog entry.
		Map<String, ShardDefinition> definitions = new LinkedHashMap<>();
		for (ShardDefinition definition : this.integrations.skyblocker().getAllShards()) {
			definitions.put(definition.key(), definition);
		}
		baseSnapshot.shards().values().forEach(shard ->
			definitions.putIfAbsent(shard.definition().key(), shard.definition()));

		Map<String, Integer> deltas = new LinkedHashMap<>();
		// Inputs count as negative and the output as positive. Deltas for the same key are summed,
		// so consuming 5 of a shard that is also the output of 1 yields -4.
		mergeResolvedDelta(definitions.values(), deltas, mutation.firstInternalName(), -mutation.firstAmount());
		mergeResolvedDelta(definitions.values(), deltas, mutation.secondInternalName(), -mutation.secondAmount());
		mergeResolvedDelta(definitions.values(), deltas, mutation.outputInternalName(), mutation.outputAmount());
		if (deltas.isEmpty()) {
			return Optional.empty();
		}

		// Only positive box amounts from the base snapshot are passed to the cache as the starting
		// point.
		Map<String, Integer> baseBoxAmounts = new LinkedHashMap<>();
		baseSnapshot.shards().values().forEach(shard -> {
			if (shard.huntingBoxAmount() > 0) {
				baseBoxAmounts.put(shard.definition().key(), shard.huntingBoxAmount());
			}
		});
		// The event's own timestamp serves as both the snapshot time and the capture time.
		Instant capturedAt = Instant.ofEpochMilli(mutation.observedAtMs());
		HuntingBoxCache.Snapshot cacheSnapshot = this.huntingBoxCache.applyDeltas(
			profileKey(minecraft),
			baseBoxAmounts,
			deltas,
			capturedAt
		);

		// Inventory amounts and prices carry over from the base snapshot. Box amounts come from
		// the cache result and default to 0 when a key is missing. A price is looked up only for
		// definitions absent from the base snapshot.
		Map<String, OwnedShard> updated = new LinkedHashMap<>(baseSnapshot.shards());
		for (ShardDefinition definition : definitions.values()) {
			OwnedShard previous = updated.get(definition.key());
			int inventoryAmount = previous == null ? 0 : previous.inventoryAmount();
			int boxAmount = cacheSnapshot.amounts().getOrDefault(definition.key(), 0);
			OptionalDouble price = previous == null
				? config.useSkyblockerPrices
					? safeShardPrice(definition, config.useSellOfferPrices)
					: OptionalDouble.empty()
				: previous.unitPrice();
			updated.put(definition.key(), new OwnedShard(
				definition,
				inventoryAmount,
				boxAmount,
				price
			));
		}

		return Optional.of(new ShardInventorySnapshot(
			updated,
			capturedAt,
			capturedAt,
			HuntingBoxDataSource.FUSION_EVENT,
			baseSnapshot.skyblockerAvailable(),
			baseSnapshot.skyHanniAvailable()
		));
	}

	private void mergeResolvedDelta(
		Collection<ShardDefinition> definitions,
		Map<String, Integer> deltas,
		String internalName,
		int delta
	) {
		// A zero delta or a blank name contributes nothing to the map.
		if (delta == 0 || internalName == null || internalName.isBlank()) {
			return;
		}
		resolveInternalName(definitions, internalName)
			.ifPresent(key -> deltas.merge(key, delta, Integer::sum));
	}

	/**
	 * Tries the NEU, API and attribute IDs first. Only if none matches is SkyHanni asked for a
	 * display name, which is then compared with the ability and shard names. The first definition
	 * that matches wins.
	 */
	private Optional<String> resolveInternalName(Collection<ShardDefinition> definitions, String internalName) {
		String normalizedInternal = normalizeIdentifier(internalName);
		for (ShardDefinition definition : definitions) {
			if (normalizedInternal.equals(normalizeIdentifier(definition.neuId()))
				|| normalizedInternal.equals(normalizeIdentifier(definition.apiId()))
				|| normalizedInternal.equals(normalizeIdentifier(definition.attributeId()))) {
				return Optional.of(definition.key());
			}
		}

		Optional<String> shardName = this.integrations.skyHanni().resolveShardName(internalName);
		if (shardName.isPresent()) {
			String normalizedName = normalizeIdentifier(shardName.get());
			for (ShardDefinition definition : definitions) {
				if (normalizedName.equals(normalizeIdentifier(definition.abilityName()))
					|| normalizedName.equals(normalizeIdentifier(definition.shardName()))) {
					return Optional.of(definition.key());
				}
			}
		}

		return Optional.empty();
	}

	private static String normalizeIdentifier(String value) {
		// Lowercases and strips everything but ASCII letters and digits, so "Ice_Spider-2" becomes
		// "icespider2".
		return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
	}

	/**
	 * If the catalog throws partway, the entries already added stay, and identify still adds any
	 * shards it finds later.
	 */
	private void seedCatalog(Map<String, MutableShardAmounts> amounts) {
		try {
			for (ShardDefinition definition : this.integrations.skyblocker().getAllShards()) {
				amounts.putIfAbsent(definition.key(), new MutableShardAmounts(definition));
			}
		} catch (RuntimeException | LinkageError exception) {
			SkyBlockCompanionClient.LOGGER.debug("Failed to seed the shard catalog", exception);
		}
	}

	/**
	 * computeIfAbsent adds shards that the catalog did not include, so an identified stack is
	 * never lost.
	 */
	private Optional<MutableShardAmounts> identify(ItemStack stack, Map<String, MutableShardAmounts> amounts) {
		try {
			return this.integrations.skyblocker().identifyShard(stack).map(definition ->
				amounts.computeIfAbsent(definition.key(), ignored -> new MutableShardAmounts(definition)));
		} catch (RuntimeException | LinkageError exception) {
			SkyBlockCompanionClient.LOGGER.debug("Failed to identify shard stack", exception);
			return Optional.empty();
		}
	}

	private OptionalInt readHuntingBoxAmount(ItemStack stack) {
		try {
			return this.integrations.skyblocker().getHuntingBoxAmount(stack);
		} catch (RuntimeException | LinkageError exception) {
			SkyBlockCompanionClient.LOGGER.debug("Failed to read Hunting Box shard lore", exception);
			return OptionalInt.empty();
		}
	}

	private Map<String, Integer> safeSkyHanniAmounts(Map<String, MutableShardAmounts> amounts) {
		try {
			return this.integrations.skyHanni().getHuntingBoxAmounts(amounts.values().stream()
				.map(entry -> entry.definition)
				.toList());
		} catch (RuntimeException | LinkageError exception) {
			SkyBlockCompanionClient.LOGGER.debug("Failed to read SkyHanni Hunting Box storage", exception);
			return Map.of();
		}
	}

	private OptionalDouble safeShardPrice(ShardDefinition definition, boolean useSellOfferPrice) {
		try {
			return this.integrations.skyblocker().getShardSalePrice(definition, useSellOfferPrice);
		} catch (RuntimeException | LinkageError exception) {
			SkyBlockCompanionClient.LOGGER.debug("Failed to read price for {}", definition.shardName(), exception);
			return OptionalDouble.empty();
		}
	}

	/**
	 * SkyHanni's detection is checked first. The fallback is a case-insensitive check for "hunting
	 * box" in the container screen's title.
	 */
	private boolean isHuntingBoxOpen(Minecraft minecraft) {
		if (this.integrations.skyHanni().isHuntingBoxOpen()) {
			return true;
		}
		if (minecraft.gui.screen() instanceof AbstractContainerScreen<?> screen) {
			return screen.getTitle().getString().strip().toLowerCase(Locale.ROOT).contains("hunting box");
		}
		return false;
	}

	private String profileKey(Minecraft minecraft) {
		// All unknown profiles of one player share the "unknown-profile" key. The name is stripped
		// and lowercased so that case differences map to the same cache slot.
		String profileName = this.integrations.skyHanni().getProfileName().orElse("unknown-profile");
		return minecraft.player.getUUID() + ":" + profileName.strip().toLowerCase(Locale.ROOT);
	}

	// Prefers the open Hunting Box screen, then SkyHanni's profile storage, then the local cache.
	private static HuntingBoxSelection selectHuntingBoxData(
		boolean huntingBoxOpen,
		Map<String, Integer> liveAmounts,
		Map<String, Integer> skyHanniAmounts,
		HuntingBoxCache.Snapshot localSnapshot,
		Instant now
	) {
		if (huntingBoxOpen) {
			// The screen's values override SkyHanni's per key by taking the larger one, and
			// SkyHanni entries absent from the screen remain.
			Map<String, Integer> merged = new LinkedHashMap<>(skyHanniAmounts);
			liveAmounts.forEach((key, value) -> merged.merge(key, value, Math::max));
			if (!merged.isEmpty()) {
				return new HuntingBoxSelection(
					merged,
					now,
					HuntingBoxDataSource.LIVE_SCREEN,
					true
				);
			}
		}

		// SkyHanni is chosen when it reports any positive amount, or when there is no local cache
		// to fall back on. An all-zero map such as {A:0, B:0} alongside a cached {A:3} yields
		// LOCAL_CACHE instead.
		if (!skyHanniAmounts.isEmpty() && (sum(skyHanniAmounts) > 0 || localSnapshot.isEmpty())) {
			return new HuntingBoxSelection(
				skyHanniAmounts,
				now,
				HuntingBoxDataSource.SKYHANNI_PROFILE,
				true
			);
		}

		if (!localSnapshot.isEmpty()) {
			return new HuntingBoxSelection(
				localSnapshot.amounts(),
				localSnapshot.capturedAt(),
				HuntingBoxDataSource.LOCAL_CACHE,
				false
			);
		}

		// With no data at all, the capture time is the epoch and the source is NONE.
		return new HuntingBoxSelection(
			Map.of(),
			Instant.EPOCH,
			HuntingBoxDataSource.NONE,
			false
		);
	}

	private static int sum(Map<String, Integer> amounts) {
		// Negative values count as 0, so {A:-2, B:3} sums to 3.
		return amounts.values().stream().mapToInt(value -> Math.max(0, value)).sum();
	}

	/**
	 * Carries the chosen amounts, their capture time and source, and whether scan should write
	 * them to the cache.
	 */
	private record HuntingBoxSelection(
		Map<String, Integer> amounts,
		Instant capturedAt,
		HuntingBoxDataSource source,
		boolean shouldPersist
	) {
	}

	/**
	 * Per-shard accumulator that scan fills before building the immutable OwnedShard values.
	 */
	private static final class MutableShardAmounts {
		private final ShardDefinition definition;
		private int inventoryAmount;
		private int huntingBoxAmount;

		private MutableShardAmounts(ShardDefinition definition) {
			this.definition = definition;
		}
	}
}
