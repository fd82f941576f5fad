/*
 * Pairs a soul UUID with its chosen SoulCandidateMatch and a score gap.
 */
package me.fenletro.skyblockcompanion.feature.soul;

import java.util.UUID;

record ProposedSoulMatch(UUID soulUuid, SoulCandidateMatch candidate, double scoreGap) {
}
