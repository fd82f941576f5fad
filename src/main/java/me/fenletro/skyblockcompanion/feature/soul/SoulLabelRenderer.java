/*
 * Draws floating name labels above tracked souls, naming either a confident mob match or a ranked
 * list of possible mobs. Each render pass builds text lines for every loaded soul and restarts
 * that soul's visibility timer whenever its text changes. It then keeps labels that are still
 * inside their timer or that the camera aims at, and filters them by distance. Labels of nearby
 * souls are lifted so they stack instead of overlapping, and each line is drawn through
 * WorldRenderUtils. The pass writes labelSignature and labelVisibleUntilMs back onto TrackedSoul,
 * so that state carries from one frame to the next.
 */
package me.fenletro.skyblockcompanion.feature.soul;

import at.hannibal2.skyhanni.events.minecraft.SkyHanniRenderWorldEvent;
import at.hannibal2.skyhanni.utils.LorenzVec;
import at.hannibal2.skyhanni.utils.render.WorldRenderUtils;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.fenletro.skyblockcompanion.config.SoulConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

final class SoulLabelRenderer {
    private static final Color CONFIDENT_TANK_COLOR = new Color(0x55FF55);
    private static final Color CONFIDENT_COLOR = new Color(0xE0E0E0);
    private static final Color POSSIBLE_COLOR = new Color(0xFFAA00);
    private static final Color SECONDARY_POSSIBLE_COLOR = new Color(0xBEBEBE);
    /**
     * Vertical spacing between lines in blocks at scale 1; it is multiplied by soulLabelScale both
     * for line offsets and for stack heights.
     */
    private static final double LINE_HEIGHT = 0.32;
    /**
     * Half extents of the virtual aim box around a soul's target point before
     * soulLabelAimHitboxPadding is added; the width applies on both X and Z.
     */
    private static final double AIM_BOX_HALF_WIDTH = 0.30;
    private static final double AIM_BOX_HALF_HEIGHT = 0.42;

    private SoulLabelRenderer() {
    }

    static void render(SkyHanniRenderWorldEvent event, Map<UUID, TrackedSoul> souls, SoulConfig config) {
        // Because && binds tighter than ||, this reads as (both label types disabled) or (no
        // souls), and skips all work in either case.
        if (!config.showPotentialSoulMobNames && !config.showConfidentSoulMobNames || souls.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        // Before the camera is initialized this falls back to the origin, but the distance check
        // below is then skipped rather than measured from it.
        Vec3 cameraPosition = camera.isInitialized() ? camera.position() : Vec3.ZERO;
        long now = System.currentTimeMillis();
        // Converts seconds to milliseconds with a floor of 1 ms, so a zero or negative setting
        // still gives a tiny positive window; for example, 2.5 s gives 2500 ms.
        long normalVisibilityMs = Math.max(1, Math.round(config.soulLabelVisibleSeconds * 1000.0));

        List<LabelCandidate> labelCandidates = new ArrayList<>();
        List<VisibleLabel> visibleLabels = new ArrayList<>();

        for (Map.Entry<UUID, TrackedSoul> entry : souls.entrySet()) {
            TrackedSoul soul = entry.getValue();
            // Unloaded souls get no label, and their previous signature and timer are left
            // untouched.
            if (!soul.isLoaded()) {
                continue;
            }

            List<LabelLine> lines = buildLines(soul, config);
            if (lines.isEmpty()) {
                // Clearing the signature guarantees that the next non-empty text differs from it
                // and restarts the timer.
                soul.labelSignature = "";
                soul.labelVisibleUntilMs = 0L;
                continue;
            }

            String signature = signature(lines);
            // The timer restarts only when the label text changes, for example when the candidate
            // order shifts or a confident match appears; unchanged text stops showing once the
            // window passes.
            if (!signature.equals(soul.labelSignature)) {
                soul.labelSignature = signature;
                soul.labelVisibleUntilMs = now + normalVisibilityMs;
            }

            labelCandidates.add(new LabelCandidate(entry.getKey(), soul, lines));
        }

        // Aim detection covers every candidate, including those whose timer has expired, so aiming
        // at a soul can show its label again.
        UUID aimedSoul = config.showSoulLabelWhileAimed ? findAimedSoul(labelCandidates, config, camera) : null;
        for (LabelCandidate candidate : labelCandidates) {
            TrackedSoul soul = candidate.soul();
            boolean aimed = candidate.uuid().equals(aimedSoul);
            if (!aimed && now > soul.labelVisibleUntilMs) {
                continue;
            }

            // An aimed label may be seen from the larger of the two distance settings; for
            // example, 16 normal and 32 aim gives 32.
            int maxDistance = aimed
                    ? Math.max(config.soulLabelMaxDistance, config.soulLabelAimMaxDistance)
                    : config.soulLabelMaxDistance;
            Vec3 anchor = soul.lastPosition.add(0.0, config.soulLabelYOffset, 0.0);
            // Compares squared distances to avoid a square root; the cast to double keeps the int
            // product from overflowing.
            if (!camera.isInitialized() || cameraPosition.distanceToSqr(anchor) <= maxDistance * (double) maxDistance) {
                visibleLabels.add(new VisibleLabel(candidate.uuid(), soul, candidate.lines(), anchor, maxDistance));
            }
        }

        // Labels without an entry, because they are unclustered or separation is off, get a zero
        // offset.
        Map<UUID, Double> stackOffsets = calculateStackOffsets(visibleLabels, config);
        for (VisibleLabel label : visibleLabels) {
            double stackOffset = stackOffsets.getOrDefault(label.uuid(), 0.0);
            for (int index = 0; index < label.lines().size(); index++) {
                LabelLine line = label.lines().get(index);
                // The first line is drawn highest: with 3 lines at scale 1, index 0 sits 0.64
                // above the anchor, index 1 sits 0.32 above it and index 2 sits on it.
                double lineOffset = (label.lines().size() - 1 - index) * LINE_HEIGHT * config.soulLabelScale;
                LorenzVec position = new LorenzVec(
                        label.anchor().x,
                        label.anchor().y + stackOffset + lineOffset,
                        label.anchor().z
                );
                WorldRenderUtils.INSTANCE.drawString(
                        event,
                        position,
                        Component.literal(line.text()),
                        true,
                        line.color(),
                        config.soulLabelScale,
                        true,
                        0.0f,
                        label.maxDistance()
                );
            }
        }
    }

    /**
     * Returns the UUID of the candidate the camera looks at, or null if there is none or the
     * camera is uninitialized. Each soul gets a virtual box around lastPosition raised by
     * soulLabelAimTargetYOffset. A soul counts if the view ray hits that box or passes within an
     * allowed miss that grows with depth through the aim assist angle. The best hit has the
     * smallest miss ratio, and ties go to the nearer soul.
     */
    private static UUID findAimedSoul(List<LabelCandidate> candidates, SoulConfig config, Camera camera) {
        if (!camera.isInitialized()) {
            return null;
        }

        Vec3 start = camera.position();
        Vector3fc cameraForward = camera.forwardVector();
        Vec3 direction = new Vec3(cameraForward.x(), cameraForward.y(), cameraForward.z()).normalize();
        // Guards against a zero forward vector, which normalizes to zero and gives no usable ray.
        if (direction.lengthSqr() < 1.0e-8) {
            return null;
        }

        double maxDistance = config.soulLabelAimMaxDistance;
        Vec3 end = start.add(direction.scale(maxDistance));
        AimHit bestHit = null;

        for (LabelCandidate candidate : candidates) {
            TrackedSoul soul = candidate.soul();
            Vec3 headCenter = soul.lastPosition.add(0.0, config.soulLabelAimTargetYOffset, 0.0);
            Vec3 toHead = headCenter.subtract(start);
            double projectedDistance = toHead.dot(direction);
            // Skips souls behind the camera or farther along the view ray than the aim distance.
            if (projectedDistance < 0.0 || projectedDistance > maxDistance) {
                continue;
            }

            double padding = config.soulLabelAimHitboxPadding;
            double halfWidth = AIM_BOX_HALF_WIDTH + padding;
            double halfHeight = AIM_BOX_HALF_HEIGHT + padding;
            AABB virtualHeadBox = new AABB(
                    headCenter.x - halfWidth,
                    headCenter.y - halfHeight,
                    headCenter.z - halfWidth,
                    headCenter.x + halfWidth,
                    headCenter.y + halfHeight,
                    headCenter.z + halfWidth
            );
            // When the camera is inside the box, the hit is the camera position itself; otherwise
            // clip finds where the segment from start to end enters the box.
            Vec3 exactHit = virtualHeadBox.contains(start)
                    ? start
                    : virtualHeadBox.clip(start, end).orElse(null);
            Vec3 closestPoint = start.add(direction.scale(projectedDistance));
            double perpendicularDistance = closestPoint.distanceTo(headCenter);
            // Radius of the assist cone at the soul's depth; for example, 5 degrees at 20 blocks
            // gives tan(5°)·20 ≈ 1.75 blocks.
            double angularRadius = Math.tan(Math.toRadians(config.soulLabelAimAssistDegrees)) * projectedDistance;
            // The allowance is never smaller than the box's larger half extent, so close souls
            // stay reachable even when the cone is tiny.
            double allowedMiss = Math.max(Math.max(halfWidth, halfHeight), angularRadius);

            if (exactHit == null && perpendicularDistance > allowedMiss) {
                continue;
            }

            // Normalizes the miss so near and far souls compare fairly: 0 is dead center, and a
            // box hit at a corner can exceed 1. The small floor prevents division by zero.
            double missRatio = perpendicularDistance / Math.max(allowedMiss, 1.0e-6);
            // Uses the squared distance to the exact entry point when there is one, and otherwise
            // the squared depth along the ray; this value only breaks ties.
            double hitDistanceSquared = exactHit != null
                    ? start.distanceToSqr(exactHit)
                    : projectedDistance * projectedDistance;
            AimHit hit = new AimHit(candidate.uuid(), missRatio, hitDistanceSquared);
            if (bestHit == null || hit.isBetterThan(bestHit)) {
                bestHit = hit;
            }
        }

        return bestHit == null ? null : bestHit.uuid();
    }

    /**
     * Groups visible labels into clusters of chained nearby souls with a breadth-first search,
     * then stacks each cluster upward from its highest anchor. The returned offsets are added to
     * each label's anchor Y, and labels alone in their cluster get no entry.
     */
    private static Map<UUID, Double> calculateStackOffsets(List<VisibleLabel> labels, SoulConfig config) {
        if (!config.separateNearbySoulLabels || labels.size() < 2) {
            return Map.of();
        }

        double radiusSquared = config.soulLabelSeparationRadiusBlocks * config.soulLabelSeparationRadiusBlocks;
        Map<UUID, Double> offsets = new HashMap<>();
        Set<UUID> visited = new HashSet<>();
        for (VisibleLabel seed : labels) {
            // A label already pulled into an earlier cluster is not used as a new seed.
            if (!visited.add(seed.uuid())) {
                continue;
            }

            List<VisibleLabel> cluster = new ArrayList<>();
            ArrayDeque<VisibleLabel> queue = new ArrayDeque<>();
            queue.add(seed);
            while (!queue.isEmpty()) {
                VisibleLabel current = queue.removeFirst();
                cluster.add(current);
                for (VisibleLabel candidate : labels) {
                    // Nearness chains through the cluster: if A is near B and B is near C, A and C
                    // share a cluster even when they are far apart.
                    if (!visited.contains(candidate.uuid()) && areNearby(current, candidate, radiusSquared)) {
                        visited.add(candidate.uuid());
                        queue.addLast(candidate);
                    }
                }
            }

            if (cluster.size() < 2) {
                continue;
            }

            // Sorting by first sighting and then by UUID keeps the stacking order stable from
            // frame to frame.
            cluster.sort(Comparator
                    .comparingLong((VisibleLabel label) -> label.soul().firstSeenMs)
                    .thenComparing(VisibleLabel::uuid));
            // Stacking starts at the highest anchor in the cluster; orElse never applies here,
            // because the cluster holds at least two labels.
            double baseY = cluster.stream().mapToDouble(label -> label.anchor().y).max().orElse(seed.anchor().y);
            double nextY = baseY;
            for (VisibleLabel label : cluster) {
                // Example at scale 1 with a gap of 0.1: the older label has 1 line and its anchor
                // at Y 70, and the newer has 2 lines and its anchor at Y 71. baseY is 71, so the
                // older label gets offset 1.0 and nextY becomes 71.42, and the newer label then
                // gets offset 0.42.
                offsets.put(label.uuid(), nextY - label.anchor().y);
                nextY += labelHeight(label.lines(), config.soulLabelScale) + config.soulLabelStackGapBlocks;
            }
        }
        return offsets;
    }

    /**
     * Horizontal separation is checked against the configured radius, while the height difference
     * uses a fixed limit of 2.5 blocks.
     */
    private static boolean areNearby(VisibleLabel first, VisibleLabel second, double radiusSquared) {
        double deltaX = first.soul().lastPosition.x - second.soul().lastPosition.x;
        double deltaZ = first.soul().lastPosition.z - second.soul().lastPosition.z;
        double horizontalDistanceSquared = deltaX * deltaX + deltaZ * deltaZ;
        double verticalDistance = Math.abs(first.soul().lastPosition.y - second.soul().lastPosition.y);
        return horizontalDistanceSquared <= radiusSquared && verticalDistance <= 2.5;
    }

    private static double labelHeight(List<LabelLine> lines, double scale) {
        // An empty line list still reserves the height of one line.
        return Math.max(1, lines.size()) * LINE_HEIGHT * scale;
    }

    /**
     * Joins the line texts with newlines; colors are not part of the signature, so a color change
     * alone does not restart the timer.
     */
    private static String signature(List<LabelLine> lines) {
        StringBuilder builder = new StringBuilder(lines.size() * 32);
        for (LabelLine line : lines) {
            builder.append(line.text()).append('\n');
        }
        return builder.toString();
    }

    private static List<LabelLine> buildLines(TrackedSoul soul, SoulConfig config) {
        // A confident match wins whenever confident names are enabled; if they are disabled, the
        // candidate list is shown instead when that option is on.
        if (soul.confidentMatch != null && config.showConfidentSoulMobNames) {
            Color color = soul.confidentMatch.tank ? CONFIDENT_TANK_COLOR : CONFIDENT_COLOR;
            return List.of(new LabelLine(formatMob(soul.confidentMatch), color));
        }

        if (config.showPotentialSoulMobNames && !soul.candidates.isEmpty()) {
            // A zero or negative maxPotentialMobNames gives an empty list, which the caller then
            // treats as having no label.
            int limit = Math.min(config.maxPotentialMobNames, soul.candidates.size());
            List<LabelLine> lines = new ArrayList<>(limit);
            for (int index = 0; index < limit; index++) {
                String prefix = index == 0 ? "Possible: " : "or: ";
                Color color = index == 0 ? POSSIBLE_COLOR : SECONDARY_POSSIBLE_COLOR;
                lines.add(new LabelLine(prefix + formatMob(soul.candidates.get(index).death()), color));
            }
            return lines;
        }

        return List.of();
    }

    private static String formatMob(DeathCandidate death) {
        // A level of 0 or below is treated as unknown and left out; for example, level 5 gives
        // "[Lv5] " followed by the name.
        return death.level > 0 ? "[Lv" + death.level + "] " + death.name : death.name;
    }

    private record LabelLine(String text, Color color) {
    }

    private record LabelCandidate(UUID uuid, TrackedSoul soul, List<LabelLine> lines) {
    }

    private record VisibleLabel(UUID uuid, TrackedSoul soul, List<LabelLine> lines, Vec3 anchor, int maxDistance) {
    }

    /**
     * A lower miss ratio wins; an equal ratio falls back to the shorter squared distance.
     */
    private record AimHit(UUID uuid, double missRatio, double distanceSquared) {
        private boolean isBetterThan(AimHit other) {
            int missComparison = Double.compare(missRatio, other.missRatio);
            return missComparison < 0 || missComparison == 0 && distanceSquared < other.distanceSquared;
        }
    }
}
