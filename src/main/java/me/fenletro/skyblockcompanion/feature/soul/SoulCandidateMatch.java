/*
 * Bundles a DeathCandidate with a score, distance and millisecond delta for one pairing.
 */
package me.fenletro.skyblockcompanion.feature.soul;

record SoulCandidateMatch(DeathCandidate death, double score, double distance, long deltaMs) {
}
