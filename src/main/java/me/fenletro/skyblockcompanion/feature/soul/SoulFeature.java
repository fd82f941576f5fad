/*
 * Tracks tank zombies and soul armor stands in the client world, records likely tank deaths, and
 * matches each soul to a recent death by distance and timing so it can glow, emit particles and
 * get a label. Death evidence arrives two ways: SkyHanni death observations, which the listener
 * puts into a concurrent queue that is drained on the next tick, and tanks that drop out of the
 * periodic entity scans for longer than a grace period. tick runs its steps in a fixed order:
 * drain, prune, scan every entityScanIntervalTicks, recompute matches only when the dirty flag is
 * set, then update glow and particles. All tracked state is cleared when the level changes, when
 * the player or level is missing, or when the feature is disabled. Labels are drawn from the
 * render listener only while its level is the one being ticked.
 */
package me.fenletro.skyblockcompanion.feature.soul;

import at.hannibal2.skyhanni.events.minecraft.SkyHanniRenderWorldEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import me.fenletro.skyblockcompanion.client.SkyBlockCompanionClient;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.SoulConfig;
import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;
import me.fenletro.skyblockcompanion.integration.skyhanni.model.MobDeathObservation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;

public final class SoulFeature {
	/**
	 * Tank zombies seen in scans, keyed by entity UUID. An entry is removed once its disappearance
	 * is confirmed or a SkyHanni death arrives for the same UUID.
	 */
	private final Map<UUID, TrackedTank> trackedTanks = new HashMap<>();
	/**
	 * Death candidates in insertion order. pruneOldDeaths only looks at the head, and
	 * addDeathCandidate keeps at most one entry per entity UUID.
	 */
	private final ArrayDeque<DeathCandidate> recentDeaths = new ArrayDeque<>();
	/**
	 * Soul armor stands keyed by UUID. Entries survive unloading and are dropped only when the
	 * entity is destroyed or a scan finds the stand no longer counts as a soul.
	 */
	private final Map<UUID, TrackedSoul> trackedSoulSkulls = new HashMap<>();
	/**
	 * Entities whose glowing tag this class turned on. It is the only record of which glows must
	 * be undone later.
	 */
	private final Map<UUID, Entity> glowingEntities = new HashMap<>();
	private final ConcurrentLinkedQueue<MobDeathObservation> pendingDeathObservations = new ConcurrentLinkedQueue<>();

	private long tickCounter;
	/**
	 * Set whenever souls or death candidates change. tick recomputes matches only while it is
	 * true, so any new change to those collections must set it.
	 */
	private boolean matchesDirty;
	/**
	 * The level whose state is held here. A different level instance triggers a clear, and
	 * renderLabels draws nothing for any other level.
	 */
	private ClientLevel activeLevel;

	public SoulFeature(IntegrationRegistry integrations) {
		// The listener only enqueues; all processing happens later in tick.
		integrations.skyHanni().registerMobDeathListener(pendingDeathObservations::add);
		integrations.skyHanni().registerWorldRenderListener(this::renderLabels);
	}

	/**
	 * Forgets the level as well, so the next tick treats the current level as new.
	 */
	public void reset(Minecraft client) {
		this.activeLevel = null;
		this.clearRuntimeState();
	}

	public void tick(Minecraft client) {
		// The counter advances even on early returns, so scan intervals count ticks rather than
		// active ticks.
		this.tickCounter++;
		ClientLevel level = client.level;
		if (level == null || client.player == null) {
			this.activeLevel = null;
			this.clearRuntimeState();
			return;
		}

		// Compared by identity. A new ClientLevel discards everything tracked, because entities
		// from the old level can no longer be scanned or glowed.
		if (this.activeLevel != level) {
			this.clearRuntimeState();
			this.activeLevel = level;
		}

		SoulConfig config = ConfigManager.get().soul;
		// Clearing here on every disabled tick removes any existing glow as soon as the feature is
		// turned off.
		if (!config.enabled) {
			this.clearRuntimeState();
			return;
		}

		long now = System.currentTimeMillis();
		// Draining comes before the scan. It removes reported tanks from trackedTanks, so
		// detectDisappearedTanks cannot add a second, fallback candidate for the same death.
		this.drainDeathObservations(now, config);
		this.pruneOldDeaths(now, config);

		// The interval must be positive because it divides the counter. With 5, scans run on ticks
		// 5, 10, 15 and so on.
		if (this.tickCounter % config.entityScanIntervalTicks == 0L) {
			this.scanEntities(client, now, config);
		}

		// Matching runs before updateVisuals so that highlight times set on this tick are used
		// right away.
		if (this.matchesDirty) {
			this.recomputeMatches(now, config);
			this.matchesDirty = false;
		}

		this.updateVisuals(client, now, config);
	}

	private void scanEntities(Minecraft client, long now, SoulConfig config) {
		Set<UUID> seenTanks = new HashSet<>();
		Set<UUID> seenSouls = new HashSet<>();
		boolean debugNearby = config.debugPrintNearbyEntityNames
				&& this.tickCounter % config.debugNearbyPrintIntervalTicks == 0L;
		double debugRadiusSq = config.debugNearbyRadiusBlocks * config.debugNearbyRadiusBlocks;

		for (Entity entity : client.level.entitiesForRendering()) {
			UUID uuid = entity.getUUID();
			if (debugNearby && client.player.distanceToSqr(entity) <= debugRadiusSq) {
				SkyBlockCompanionClient.LOGGER.info(
						"Entity nearby: name='{}', type='{}', uuid='{}', pos='{}'",
						SoulDetector.getEntityName(entity),
						entity.getType(),
						uuid,
						entity.position()
				);
			}

			// Armor stands are treated only as souls; the continue keeps them out of the tank
			// check.
			if (entity instanceof ArmorStand) {
				debugArmorStandHeadData(entity, config);
				String name = SoulDetector.getEntityName(entity);
				String normalizedName = SoulDetector.normalize(name, config);
				// A tracked stand that stops passing the soul test is dropped and its glow
				// cleared.
				if (!SoulDetector.isSoul(entity, normalizedName, config)) {
					this.removeTrackedSoul(uuid);
					continue;
				}

				seenSouls.add(uuid);
				String textureHash = SoulDetector.getSoulTextureHash(entity);
				TrackedSoul tracked = this.trackedSoulSkulls.get(uuid);
				// Only a newly seen soul marks matches dirty. Position updates of a known soul do
				// not trigger recomputation.
				if (tracked == null) {
					this.trackedSoulSkulls.put(uuid, new TrackedSoul(entity, entity.position(), now, textureHash));
					this.matchesDirty = true;
				} else {
					tracked.update(entity, entity.position(), now);
				}
				continue;
			}

			if (entity instanceof LivingEntity livingEntity) {
				String name = SoulDetector.getEntityName(entity);
				String normalizedName = SoulDetector.normalize(name, config);
				if (!SoulDetector.isTankZombie(normalizedName, config)) {
					continue;
				}

				seenTanks.add(uuid);
				// The level is parsed from the raw name, not from the normalized one.
				int level = SoulDetector.parseLevel(name);
				TrackedTank tracked = this.trackedTanks.get(uuid);
				if (tracked == null) {
					// Last position, name, level and health are kept so that a later disappearance
					// can be turned into a death candidate.
					this.trackedTanks.put(uuid, new TrackedTank(entity.position(), now, name, level, livingEntity.getHealth()));
				} else {
					tracked.update(entity.position(), now, name, level, livingEntity.getHealth());
				}
			}
		}

		// Both sweeps run after the whole loop, so the seen sets are complete.
		this.detectDisappearedTanks(client, seenTanks, now, config);
		this.handleMissingSouls(seenSouls);
	}

	private void drainDeathObservations(long now, SoulConfig config) {
		MobDeathObservation death;
		// Observations are polled until the queue is empty. When SkyHanni events are off they are
		// still consumed and discarded, so the queue does not keep growing.
		while ((death = this.pendingDeathObservations.poll()) != null) {
			if (!config.useSkyHanniDeathEvents) {
				continue;
			}

			this.trackedTanks.remove(death.entityUuid());
			String normalizedName = SoulDetector.normalize(death.name(), config);
			// A non-positive reported level falls back to parsing the name.
			int level = death.level() > 0 ? death.level() : SoulDetector.parseLevel(death.name());
			this.addDeathCandidate(new DeathCandidate(
					death.entityUuid(),
					death.position(),
					death.observedAtMs(),
					SoulDetector.cleanMobName(death.name()),
					level,
					SoulDetector.isTankZombie(normalizedName, config),
					DeathEvidence.SKYHANNI_DEATH
			));

			if (config.debugPrintTankDeathCandidates && SoulDetector.isTankZombie(normalizedName, config)) {
				SkyBlockCompanionClient.LOGGER.info(
						"SkyHanni tank death: name='{}', level={}, pos={}, ageMs={}",
						death.name(),
						level,
						death.position(),
						Math.max(0L, now - death.observedAtMs())
				);
			}
		}
	}

	/**
	 * Works in two steps: the first scan that misses a tank records missingSinceMs, and later
	 * scans wait out the grace period before emitting a candidate and dropping the tank.
	 */
	private void detectDisappearedTanks(Minecraft client, Set<UUID> seenTanks, long now, SoulConfig config) {
		Iterator<Map.Entry<UUID, TrackedTank>> iterator = this.trackedTanks.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, TrackedTank> entry = iterator.next();
			if (seenTanks.contains(entry.getKey())) {
				continue;
			}

			TrackedTank tracked = entry.getValue();
			// Zero marks a tank not yet seen as missing.
			if (tracked.missingSinceMs == 0L) {
				tracked.missingSinceMs = now;
				continue;
			}
			// For example, with a grace of 1000 ms and missing since 10000, a scan at 10500 waits
			// and a scan at 11000 goes on.
			if (now - tracked.missingSinceMs < config.fallbackDisappearGraceMs) {
				continue;
			}

			// No fallback is added when a candidate already exists for this UUID.
			if (config.useDisappearanceFallbackCandidates && !this.hasDeathCandidate(entry.getKey())) {
				// Health at or below zero at last sight is recorded as stronger evidence than
				// plain vanishing.
				DeathEvidence evidence = tracked.lastHealth <= 0.0F
						? DeathEvidence.ZERO_HEALTH_DISAPPEARANCE
						: DeathEvidence.DISAPPEARANCE;
				this.addDeathCandidate(new DeathCandidate(
						entry.getKey(),
						tracked.lastPosition,
						tracked.missingSinceMs,
						SoulDetector.cleanMobName(tracked.name),
						tracked.level,
						true,
						evidence
				));

				if (config.debugPrintTankDeathCandidates && client.player != null) {
					client.player.sendSystemMessage(Component.literal(config.debugMessagePrefix
							+ "Possible tank disappearance: " + tracked.name
							+ " | evidence=" + evidence
							+ " | x=" + formatCoord(tracked.lastPosition.x)
							+ " y=" + formatCoord(tracked.lastPosition.y)
							+ " z=" + formatCoord(tracked.lastPosition.z)));
				}
			}

			// The tank is removed whether or not a candidate was added, so each tank yields at
			// most one fallback.
			iterator.remove();
		}
	}

	/**
	 * Souls missing from the scan lose their glow. Destroyed ones are dropped and force a
	 * recompute; others stay tracked and marked unloaded, so a stand that comes back keeps its
	 * state.
	 */
	private void handleMissingSouls(Set<UUID> seenSouls) {
		Iterator<Map.Entry<UUID, TrackedSoul>> iterator = this.trackedSoulSkulls.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, TrackedSoul> entry = iterator.next();
			if (seenSouls.contains(entry.getKey())) {
				continue;
			}

			TrackedSoul tracked = entry.getValue();
			Entity.RemovalReason removalReason = tracked.entity == null ? null : tracked.entity.getRemovalReason();
			this.clearSoulGlow(entry.getKey());
			// shouldDestroy is true for killed or discarded entities and false for chunk unloads
			// or dimension changes.
			if (removalReason != null && removalReason.shouldDestroy()) {
				iterator.remove();
				this.matchesDirty = true;
				continue;
			}

			tracked.markUnloaded();
		}
	}

	private void removeTrackedSoul(UUID uuid) {
		// Does nothing for an untracked UUID, so there is no needless recomputation.
		if (this.trackedSoulSkulls.remove(uuid) == null) {
			return;
		}
		this.clearSoulGlow(uuid);
		this.matchesDirty = true;
	}

	private void clearSoulGlow(UUID uuid) {
		Entity glowing = this.glowingEntities.remove(uuid);
		if (glowing != null) {
			glowing.setGlowingTag(false);
		}
	}

	private void addDeathCandidate(DeathCandidate candidate) {
		// Replacing and re-appending moves the candidate for an entity to the tail with its newest
		// evidence.
		this.recentDeaths.removeIf(existing -> existing.entityUuid.equals(candidate.entityUuid));
		this.recentDeaths.addLast(candidate);
		this.matchesDirty = true;
	}

	private boolean hasDeathCandidate(UUID entityUuid) {
		for (DeathCandidate candidate : this.recentDeaths) {
			if (candidate.entityUuid.equals(entityUuid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For each soul, scores the deaths that fall inside the time window and radius and keeps the
	 * best maxPotentialMobNames of them. A confident match is proposed when the best score and its
	 * lead over the runner-up pass their thresholds and the evidence type is allowed. Proposals
	 * are then assigned greedily, highest score first, so each soul and each death gets at most
	 * one match.
	 */
	private void recomputeMatches(long now, SoulConfig config) {
		List<ProposedSoulMatch> proposals = new ArrayList<>();
		Set<UUID> reservedDeathUuids = new HashSet<>();
		long windowMs = secondsToMillis(config.tankSoulWindowSeconds);
		double radius = config.tankDeathRadiusBlocks;

		for (Map.Entry<UUID, TrackedSoul> soulEntry : this.trackedSoulSkulls.entrySet()) {
			TrackedSoul soul = soulEntry.getValue();
			List<SoulCandidateMatch> candidates = new ArrayList<>();
			for (DeathCandidate death : this.recentDeaths) {
				// A positive delta means the soul appeared after the death. With a tolerance of
				// 500 and a window of 10000, -300 passes, while -600 and 10001 are rejected.
				long deltaMs = soul.firstSeenMs - death.timeMs;
				if (deltaMs < -config.soulLeadToleranceMs || deltaMs > windowMs) {
					continue;
				}

				double distance = soul.lastPosition.distanceTo(death.position);
				if (distance > radius) {
					continue;
				}

				double score = SoulMatchScorer.score(distance, radius, deltaMs, windowMs, config.soulLeadToleranceMs, death.evidence);
				if (score >= config.minimumPotentialMatchScore) {
					candidates.add(new SoulCandidateMatch(death, score, distance, deltaMs));
				}
			}

			candidates.sort(Comparator.comparingDouble(SoulCandidateMatch::score).reversed());
			if (candidates.size() > config.maxPotentialMobNames) {
				candidates = new ArrayList<>(candidates.subList(0, config.maxPotentialMobNames));
			}

			// A soul without current candidates keeps its earlier candidate list and match
			// unchanged.
			if (candidates.isEmpty()) {
				// Keep an existing confident match from being claimed by another soul
				if (soul.confidentMatch != null) {
					reservedDeathUuids.add(soul.confidentMatch.entityUuid);
				}
				continue;
			}

			// The match is cleared before it is re-evaluated, so a soul that no longer qualifies
			// loses it. tankHighlightUntilMs is not reset.
			soul.candidates = List.copyOf(candidates);
			soul.confidentMatch = null;
			SoulCandidateMatch best = candidates.getFirst();
			// A lone candidate's gap is its whole score: 0.8 alone gives 0.8, while 0.8 against
			// 0.7 gives 0.1.
			double secondScore = candidates.size() > 1 ? candidates.get(1).score() : 0.0D;
			double gap = best.score() - secondScore;
			// Plain disappearance evidence qualifies only when
			// allowDisappearanceFallbackTankMarking is set.
			boolean evidenceAllowed = best.death().evidence == DeathEvidence.SKYHANNI_DEATH
					|| best.death().evidence == DeathEvidence.ZERO_HEALTH_DISAPPEARANCE
					|| config.allowDisappearanceFallbackTankMarking;

			if (evidenceAllowed
					&& best.score() >= config.minimumConfidentMatchScore
					&& gap >= config.minimumConfidentMatchGap) {
				proposals.add(new ProposedSoulMatch(soulEntry.getKey(), best, gap));
			}
		}

		// Sorted by descending score so that stronger proposals win conflicts over a soul or a
		// death.
		proposals.sort(Comparator.comparingDouble((ProposedSoulMatch match) -> match.candidate().score()).reversed());
		Set<UUID> assignedSouls = new HashSet<>();
		Set<UUID> assignedDeaths = new HashSet<>(reservedDeathUuids);
		for (ProposedSoulMatch proposal : proposals) {
			UUID deathUuid = proposal.candidate().death().entityUuid;
			// Deaths that are already reserved, or that a stronger proposal claimed, are skipped.
			// When the soul is already assigned, short-circuiting leaves the death unclaimed.
			if (!assignedSouls.add(proposal.soulUuid()) || !assignedDeaths.add(deathUuid)) {
				continue;
			}

			TrackedSoul soul = this.trackedSoulSkulls.get(proposal.soulUuid());
			if (soul == null) {
				continue;
			}

			soul.confidentMatch = proposal.candidate().death();
			if (soul.confidentMatch.tank) {
				// The highlight can only be extended. If it lasts until 20000 and now + 3 s gives
				// 18000, it stays at 20000.
				soul.tankHighlightUntilMs = Math.max(soul.tankHighlightUntilMs, now + secondsToMillis(config.tankHighlightSeconds));
			}

			if (config.debugPrintSoulMatches) {
				SkyBlockCompanionClient.LOGGER.info(
						"Soul match: soulUuid={}, mob='{}', level={}, score={}, gap={}, distance={}, deltaMs={}, evidence={}",
						proposal.soulUuid(),
						soul.confidentMatch.name,
						soul.confidentMatch.level,
						formatScore(proposal.candidate().score()),
						formatScore(proposal.scoreGap()),
						formatCoord(proposal.candidate().distance()),
						proposal.candidate().deltaMs(),
						soul.confidentMatch.evidence
				);
			}
		}
	}

	/**
	 * The first pass removes glows that are no longer warranted or that point at a stale entity
	 * object. The second pass adds glows and renders particles.
	 */
	private void updateVisuals(Minecraft client, long now, SoulConfig config) {
		Iterator<Map.Entry<UUID, Entity>> glowingIterator = this.glowingEntities.entrySet().iterator();
		while (glowingIterator.hasNext()) {
			Map.Entry<UUID, Entity> glowingEntry = glowingIterator.next();
			TrackedSoul tracked = this.trackedSoulSkulls.get(glowingEntry.getKey());
			Entity currentEntity = tracked == null ? null : tracked.entity;
			boolean activeTankSoul = tracked != null && tracked.tankHighlightUntilMs > now;
			boolean shouldGlow = currentEntity != null
					&& !currentEntity.isRemoved()
					&& (config.glowAllSouls || (config.glowTankSouls && activeTankSoul));

			// The stored entity can differ from the tracked one when a soul's entity object was
			// replaced under the same UUID. The old object is then un-glowed.
			if (!shouldGlow || currentEntity != glowingEntry.getValue()) {
				glowingEntry.getValue().setGlowingTag(false);
				glowingIterator.remove();
			}
		}

		for (Map.Entry<UUID, TrackedSoul> entry : this.trackedSoulSkulls.entrySet()) {
			TrackedSoul tracked = entry.getValue();
			Entity entity = tracked.entity;
			if (entity == null || entity.isRemoved()) {
				continue;
			}

			boolean activeTankSoul = tracked.tankHighlightUntilMs > now;
			if (config.glowAllSouls || (config.glowTankSouls && activeTankSoul)) {
				// The glowing tag is set only when the stored entity changes, not again on every
				// tick.
				Entity previousGlowing = this.glowingEntities.put(entry.getKey(), entity);
				if (previousGlowing != entity) {
					if (previousGlowing != null) {
						previousGlowing.setGlowingTag(false);
					}
					entity.setGlowingTag(true);
				}
			}

			if (config.particleAllSoulSkulls || (activeTankSoul && config.tankSoulParticles)) {
				SoulParticleRenderer.render(client, entity, activeTankSoul, config, this.tickCounter);
			}
		}
	}

	/**
	 * Runs from the SkyHanni render callback and reads the client and config itself. The level
	 * check stops it from drawing souls of a previous level before tick has cleared them.
	 */
	private void renderLabels(SkyHanniRenderWorldEvent event) {
		Minecraft client = Minecraft.getInstance();
		SoulConfig config = ConfigManager.get().soul;
		if (!config.enabled || client.level == null || client.level != this.activeLevel) {
			return;
		}

		SoulLabelRenderer.render(event, this.trackedSoulSkulls, config);
	}

	private void pruneOldDeaths(long now, SoulConfig config) {
		// With a 10 s window and a 500 ms tolerance, entries older than 11500 ms are pruned.
		long maxAgeMs = secondsToMillis(config.tankSoulWindowSeconds) + config.soulLeadToleranceMs + 1000L;
		while (!this.recentDeaths.isEmpty()) {
			DeathCandidate marker = this.recentDeaths.peekFirst();
			// Stops at the first head entry that is young enough, so only leading old entries are
			// removed.
			if (marker == null || now - marker.timeMs <= maxAgeMs) {
				break;
			}
			this.recentDeaths.removeFirst();
		}
	}

	private void clearGlowing() {
		for (Entity glowingEntity : this.glowingEntities.values()) {
			glowingEntity.setGlowingTag(false);
		}
		this.glowingEntities.clear();
	}

	/**
	 * tickCounter and activeLevel are left untouched; callers set activeLevel themselves.
	 */
	private void clearRuntimeState() {
		this.clearGlowing();
		this.trackedTanks.clear();
		this.recentDeaths.clear();
		this.trackedSoulSkulls.clear();
		this.pendingDeathObservations.clear();
		this.matchesDirty = false;
	}

	private static void debugArmorStandHeadData(Entity entity, SoulConfig config) {
		if (!config.debugPrintArmorStandHeadData) {
			return;
		}
		if (!(entity instanceof ArmorStand armorStand)) {
			return;
		}

		ItemStack head = armorStand.getItemBySlot(EquipmentSlot.HEAD);
		if (head.isEmpty()) {
			return;
		}

		SkyBlockCompanionClient.LOGGER.info(
				"ArmorStand head entityUuid={}, entityPos={}, data={}",
				entity.getUUID(),
				entity.position(),
				SoulTextureReader.getDebugData(head)
		);

		ResolvableProfile profile = head.get(DataComponents.PROFILE);
		if (profile != null) {
			SkyBlockCompanionClient.LOGGER.info(
					"ArmorStand head profile: name={}, id={}, properties={}",
					profile.name().orElse("<none>"),
					Optional.ofNullable(profile.partialProfile().id()).map(UUID::toString).orElse("<none>"),
					profile.partialProfile().properties()
			);
		}
	}

	private static String formatCoord(double value) {
		// Locale.ROOT keeps the decimal separator a dot in every locale.
		return String.format(Locale.ROOT, "%.2f", value);
	}

	private static String formatScore(double value) {
		return String.format(Locale.ROOT, "%.3f", value);
	}

	private static long secondsToMillis(double seconds) {
		// The cast truncates toward zero, so 1.5 s becomes 1500 ms and 0.0009 s becomes 0.
		return (long) (seconds * 1000.0D);
	}
}
