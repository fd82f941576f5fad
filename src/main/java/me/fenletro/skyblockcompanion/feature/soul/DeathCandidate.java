/*
 * Holds one observed mob death, with where and when it happened, the mob's name and level, a tank
 * flag and the kind of evidence behind it.
 */
package me.fenletro.skyblockcompanion.feature.soul;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

final class DeathCandidate {
	final UUID entityUuid;
	final Vec3 position;
	final long timeMs;
	final String name;
	final int level;
	final boolean tank;
	final DeathEvidence evidence;

	DeathCandidate(UUID entityUuid, Vec3 position, long timeMs, String name, int level, boolean tank, DeathEvidence evidence) {
		this.entityUuid = entityUuid;
		this.position = position;
		this.timeMs = timeMs;
		this.name = name;
		// Negative levels are clamped to 0, so a level of -3 is stored as 0.
		this.level = Math.max(0, level);
		this.tank = tank;
		this.evidence = evidence;
	}
}
