/*
 * Labels which kind of evidence each DeathCandidate was recorded with.
 */
package me.fenletro.skyblockcompanion.feature.soul;

enum DeathEvidence {
	SKYHANNI_DEATH,
	ZERO_HEALTH_DISAPPEARANCE,
	DISAPPEARANCE
}
