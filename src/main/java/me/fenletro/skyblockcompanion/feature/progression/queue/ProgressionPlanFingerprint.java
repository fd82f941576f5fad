/*
 * Computes lowercase hex SHA-256 fingerprints of a progression plan and of the planner
 * configuration, so equal relevant content yields equal strings. Both feed a DigestWriter in a
 * fixed field order. Every list is prefixed with its size and every string with its byte length,
 * so different layouts do not run together. Map-backed data is sorted by key first so map
 * iteration order cannot change the result, while plain lists are hashed in their given order.
 */
package me.fenletro.skyblockcompanion.feature.progression.queue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import me.fenletro.skyblockcompanion.config.AttributeProgressOverrideConfig;
import me.fenletro.skyblockcompanion.config.ProgressionConfig;
import me.fenletro.skyblockcompanion.config.ProgressionTargetConfig;
import me.fenletro.skyblockcompanion.config.ShardAcquisitionRateConfig;
import me.fenletro.skyblockcompanion.feature.progression.ProgressionKeys;
import me.fenletro.skyblockcompanion.feature.progression.planner.PlannerAcquisition;
import me.fenletro.skyblockcompanion.feature.progression.planner.PlannerFusionStep;
import me.fenletro.skyblockcompanion.feature.progression.planner.PlannerPurchase;
import me.fenletro.skyblockcompanion.feature.progression.planner.PlannerTarget;
import me.fenletro.skyblockcompanion.feature.progression.planner.ProgressionPlan;

public final class ProgressionPlanFingerprint {
    private ProgressionPlanFingerprint() {
    }

    public static String of(ProgressionPlan plan) {
        // The namespace string is hashed first, which keeps plan digests apart from configuration
        // digests built from the same following bytes.
        DigestWriter writer = new DigestWriter("progression-fusion-plan-v1");
        writer.writeString(plan.objective().name());
        writer.writeInt(plan.targets().size());
        for (PlannerTarget target : plan.targets()) {
            writer.writeString(target.key());
            writer.writeInt(target.currentLevel());
            writer.writeInt(target.targetLevel());
            writer.writeInt(target.requiredShards());
            writer.writeInt(target.ownedTargetShardsUsed());
        }

        // Copied and sorted by key because the map's iteration order is not fixed.
        List<Map.Entry<String, Integer>> owned = new ArrayList<>(plan.ownedShardsUsed().entrySet());
        owned.sort(Map.Entry.comparingByKey());
        writer.writeInt(owned.size());
        for (Map.Entry<String, Integer> entry : owned) {
            writer.writeString(entry.getKey());
            writer.writeInt(entry.getValue());
        }

        // Purchases, acquisitions and fusions are hashed in list order, so reordering them changes
        // the fingerprint.
        writer.writeInt(plan.purchases().size());
        for (PlannerPurchase purchase : plan.purchases()) {
            writer.writeString(purchase.shardKey());
            writer.writeInt(purchase.amount());
            // Doubles are hashed by bit pattern, so values must match exactly: 0.0 and -0.0 give
            // different digests, while every NaN maps to one canonical pattern.
            writer.writeLong(Double.doubleToLongBits(purchase.unitPrice()));
        }
        writer.writeInt(plan.acquisitions().size());
        for (PlannerAcquisition acquisition : plan.acquisitions()) {
            writer.writeString(acquisition.shardKey());
            writer.writeInt(acquisition.amount());
            writer.writeLong(Double.doubleToLongBits(acquisition.shardsPerHour()));
            writer.writeLong(Double.doubleToLongBits(acquisition.estimatedSeconds()));
            writer.writeString(acquisition.source());
        }

        writer.writeInt(plan.fusions().size());
        for (PlannerFusionStep step : plan.fusions()) {
            writer.writeString(step.type().name());
            writer.writeString(step.leftKey());
            writer.writeInt(step.leftAmountPerFusion());
            writer.writeString(step.rightKey());
            writer.writeInt(step.rightAmountPerFusion());
            writer.writeString(step.outputKey());
            writer.writeInt(step.outputAmountPerFusion());
            // Shard names are not written, so renaming a shard without changing keys or amounts
            // keeps the same fingerprint.
            writer.writeInt(step.repetitions());
        }
        return writer.finish();
    }

    /**
     * Hashes the planner settings in a fixed order; a null objective is written as an empty string
     * rather than failing.
     */
    public static String configuration(ProgressionConfig config) {
        DigestWriter writer = new DigestWriter("progression-planner-config-v1");
        writer.writeString(config.plannerObjective == null ? "" : config.plannerObjective.name());
        writer.writeBoolean(config.plannerUseBuyOrders);
        writer.writeLong(Double.doubleToLongBits(config.plannerCoinBudget));
        writer.writeInt(config.plannerFusionLimit);
        writer.writeLong(Double.doubleToLongBits(config.plannerTimeValueCoinsPerHour));
        writer.writeLong(Double.doubleToLongBits(config.plannerSecondsPerFusion));
        writer.writeInt(config.plannerMaxDepth);
        writer.writeInt(config.plannerMaxStates);
        writer.writeInt(config.plannerTimeLimitMillis);

        // Null targets are dropped and keys normalized, but target order is kept, so reordering
        // targets changes the digest.
        List<ProgressionTargetConfig> targets = config.plannerTargets == null
                ? List.of()
                : config.plannerTargets.stream().filter(target -> target != null).toList();
        writer.writeInt(targets.size());
        for (ProgressionTargetConfig target : targets) {
            writer.writeString(ProgressionKeys.normalizeLookup(target.key));
            writer.writeInt(target.level);
        }

        List<String> protectedKeys = config.protectedShardKeys == null
                ? new ArrayList<>()
                : new ArrayList<>(config.protectedShardKeys);
        // Keys are normalized, entries left empty are removed and the rest sorted, so list order
        // does not matter; duplicates are still written.
        protectedKeys.replaceAll(ProgressionKeys::normalizeLookup);
        protectedKeys.removeIf(String::isEmpty);
        protectedKeys.sort(String::compareTo);
        writer.writeInt(protectedKeys.size());
        protectedKeys.forEach(writer::writeString);

        writeOverrides(writer, config.attributeOverrides);
        writeRates(writer, config.acquisitionRates);
        return writer.finish();
    }

    private static void writeOverrides(DigestWriter writer, Map<String, AttributeProgressOverrideConfig> overrides) {
        // A null map and an empty map both write a single zero count, so they fingerprint the
        // same.
        if (overrides == null || overrides.isEmpty()) {
            writer.writeInt(0);
            return;
        }
        // Entries with null values are skipped, and the rest are sorted by normalized key before
        // key, level and syphoned are written.
        List<Map.Entry<String, AttributeProgressOverrideConfig>> entries = overrides.entrySet().stream()
                .filter(entry -> entry.getValue() != null)
                .sorted(Comparator.comparing(entry -> ProgressionKeys.normalizeLookup(entry.getKey())))
                .toList();
        writer.writeInt(entries.size());
        for (Map.Entry<String, AttributeProgressOverrideConfig> entry : entries) {
            writer.writeString(ProgressionKeys.normalizeLookup(entry.getKey()));
            writer.writeInt(entry.getValue().level);
            writer.writeInt(entry.getValue().syphoned);
        }
    }

    private static void writeRates(DigestWriter writer, Map<String, ShardAcquisitionRateConfig> rates) {
        if (rates == null || rates.isEmpty()) {
            writer.writeInt(0);
            return;
        }
        // Same scheme as writeOverrides, writing the enabled flag and the rate's bit pattern for
        // each entry.
        List<Map.Entry<String, ShardAcquisitionRateConfig>> entries = rates.entrySet().stream()
                .filter(entry -> entry.getValue() != null)
                .sorted(Comparator.comparing(entry -> ProgressionKeys.normalizeLookup(entry.getKey())))
                .toList();
        writer.writeInt(entries.size());
        for (Map.Entry<String, ShardAcquisitionRateConfig> entry : entries) {
            writer.writeString(ProgressionKeys.normalizeLookup(entry.getKey()));
            writer.writeBoolean(entry.getValue().enabled);
            writer.writeLong(Double.doubleToLongBits(entry.getValue().shardsPerHour));
        }
    }

    /**
     * Wraps a MessageDigest with fixed-width big-endian encodings; finish() completes and resets
     * the digest, so each writer yields one fingerprint.
     */
    private static final class DigestWriter {
        private final MessageDigest digest;

        private DigestWriter(String namespace) {
            try {
                this.digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException error) {
                // SHA-256 is an algorithm every Java platform must provide, so this branch is not
                // expected to run.
                throw new IllegalStateException("SHA-256 is unavailable", error);
            }
            writeString(namespace);
        }

        private void writeBoolean(boolean value) {
            // Booleans take one byte, 1 for true and 0 for false.
            digest.update((byte) (value ? 1 : 0));
        }

        private void writeInt(int value) {
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
        }

        private void writeLong(long value) {
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
        }

        private void writeString(String value) {
            // Null is written like an empty string, and the byte-length prefix keeps "ab" followed
            // by "c" distinct from "a" followed by "bc".
            byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
            writeInt(bytes.length);
            digest.update(bytes);
        }

        private String finish() {
            return HexFormat.of().formatHex(digest.digest());
        }
    }
}
