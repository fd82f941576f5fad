/*
 * One node in the displayed optimisation tree, with a label, detail text, value, gain and child
 * nodes. The kind marks it as a final output, a fusion, an input, a sale or a leftover.
 */
package me.fenletro.skyblockcompanion.feature.shards.optimizer;

import java.util.List;
import java.util.Objects;

public record OptimizationNode(
        String id,
        Kind kind,
        String label,
        String detail,
        double value,
        double gain,
        List<OptimizationNode> children
) {
    public OptimizationNode {
        id = Objects.requireNonNullElse(id, "");
        kind = Objects.requireNonNullElse(kind, Kind.FUSION);
        label = Objects.requireNonNullElse(label, "");
        detail = Objects.requireNonNullElse(detail, "");
        // Children are copied into an immutable list, so a null list becomes empty and the node
        // cannot be changed through the caller's list.
        children = List.copyOf(Objects.requireNonNullElse(children, List.of()));
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public enum Kind {
        OUTPUT,
        FUSION,
        INPUT,
        SELL,
        LEFTOVER
    }
}
