/*
 * Maps an observed fusion, given as three internal names with amounts, onto catalogue shard keys.
 * Each name first tries a case- and punctuation-insensitive match against each definition's three
 * id fields. If that fails, it falls back to a caller-supplied name lookup, matched against
 * ability and shard names. A mutation resolves only when all three names map and the built record
 * passes its completeness check; otherwise the result is empty.
 */
package me.fenletro.skyblockcompanion.feature.shards.inventory;

import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import me.fenletro.skyblockcompanion.feature.shards.model.ResolvedFusionMutation;
import me.fenletro.skyblockcompanion.feature.shards.model.ShardDefinition;
import me.fenletro.skyblockcompanion.integration.skyhanni.model.FusionMutation;

/** Resolves SkyHanni NEU internal names against the companion's shard catalogue. */
public final class FusionMutationResolver {
    private FusionMutationResolver() {
    }

    public static Optional<ResolvedFusionMutation> resolve(
            Collection<ShardDefinition> definitions,
            FusionMutation mutation,
            Function<String, Optional<String>> shardNameResolver) {
        // Null definitions or a null mutation yield empty instead of throwing. A null resolver is
        // replaced by one that never finds a name, which leaves only id matching.
        if (definitions == null || mutation == null) {
            return Optional.empty();
        }
        Function<String, Optional<String>> safeNameResolver = Objects.requireNonNullElse(
                shardNameResolver,
                ignored -> Optional.empty());
        Optional<String> firstKey = resolveInternalName(definitions, mutation.firstInternalName(), safeNameResolver);
        Optional<String> secondKey = resolveInternalName(definitions, mutation.secondInternalName(), safeNameResolver);
        Optional<String> outputKey = resolveInternalName(definitions, mutation.outputInternalName(), safeNameResolver);
        // All three names must resolve; one failure discards the whole mutation.
        if (firstKey.isEmpty() || secondKey.isEmpty() || outputKey.isEmpty()) {
            return Optional.empty();
        }
        ResolvedFusionMutation resolved = new ResolvedFusionMutation(
                firstKey.get(),
                mutation.firstAmount(),
                secondKey.get(),
                mutation.secondAmount(),
                outputKey.get(),
                mutation.outputAmount(),
                mutation.observedAtMs());
        // The record clamps negative amounts to zero, so complete() rejects mutations whose
        // amounts were zero or negative as well as blank keys.
        return resolved.complete() ? Optional.of(resolved) : Optional.empty();
    }

    public static Optional<String> resolveInternalName(
            Collection<ShardDefinition> definitions,
            String internalName,
            Function<String, Optional<String>> shardNameResolver) {
        // Definitions are scanned in iteration order and the first one with a matching id wins, so
        // duplicate ids across definitions resolve to whichever comes first.
        String normalizedInternal = normalizeIdentifier(internalName);
        for (ShardDefinition definition : definitions) {
            if (normalizedInternal.equals(normalizeIdentifier(definition.neuId()))
                    || normalizedInternal.equals(normalizeIdentifier(definition.apiId()))
                    || normalizedInternal.equals(normalizeIdentifier(definition.attributeId()))) {
                return Optional.of(definition.key());
            }
        }
        // The resolver receives the raw internal name, not the normalized one; only its answer is
        // normalized before comparison.
        Optional<String> shardName = shardNameResolver.apply(internalName);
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
        // Lowercases with Locale.ROOT so the result does not depend on the default locale, then
        // strips everything outside a-z and 0-9; "Cinder-Bat 2" becomes "cinderbat2".
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
