/*
 * Draws a list of optimization nodes as an indented tree with connector lines, collapse boxes,
 * wrapped labels, right-aligned coin values and a muted detail line, and reports the total height
 * plus click hitboxes. render first flattens the roots depth-first, skipping the children of any
 * node whose id is in the caller-owned collapsed set. It then lays the rows out top to bottom,
 * each starting where the previous one ended. Hover highlighting, tooltips and hitboxes are
 * limited to rows overlapping the clipTop..clipBottom band, which the caller supplies for
 * scrolling.
 */
package me.fenletro.skyblockcompanion.feature.shards.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import me.fenletro.skyblockcompanion.common.util.CoinFormatter;
import me.fenletro.skyblockcompanion.feature.shards.optimizer.OptimizationNode;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class FusionTreeRenderer {
    /**
     * Colors are ARGB; HOVER_COLOR has alpha 0x40, so the hover fill is translucent over whatever
     * is beneath it.
     */
    private static final int TEXT_COLOR = 0xFFE0E0E0;
    private static final int MUTED_COLOR = 0xFFAAAAAA;
    private static final int VALUE_COLOR = 0xFFFFAA00;
    private static final int POSITIVE_COLOR = 0xFF55FF55;
    private static final int TREE_COLOR = 0xFF666666;
    private static final int HOVER_COLOR = 0x403F3F3F;

    TreeRenderResult render(
        GuiGraphicsExtractor graphics,
        Font font,
        List<OptimizationNode> roots,
        Set<String> collapsedNodeIds,
        int x,
        int y,
        int width,
        int mouseX,
        int mouseY,
        int clipTop,
        int clipBottom
    ) {
        List<FlatNode> rows = flatten(roots, collapsedNodeIds);
        List<NodeHitbox> hitboxes = new ArrayList<>();
        int currentY = y;

        for (FlatNode row : rows) {
            OptimizationNode node = row.node();
            int branchX = x + 4 + row.depth() * 10;
            int textStartX = x + 12 + row.depth() * 10;
            boolean hasChildren = node.hasChildren();
            boolean collapsed = collapsedNodeIds.contains(node.id());
            // Rows with children reserve 9 px for the 7 px collapse box plus a 2 px gap before the
            // label.
            int controlWidth = hasChildren ? 9 : 0;
            int labelX = textStartX + controlWidth;
            String valueText = node.value() > 0 ? CoinFormatter.format(node.value()) : "";
            int valueWidth = valueText.isEmpty() ? 0 : font.width(valueText);
            // The label gets what is left after the indent, the value text and its padding (8 px
            // with a value, 3 without), but never less than 24 px; for example width 200, labelX-x
            // 41 and valueWidth 30 give 200-41-30-8 = 121.
            int labelWidth = Math.max(24, width - (labelX - x) - valueWidth - (valueWidth > 0 ? 8 : 3));
            List<String> labelLines = TextLayout.wrap(font, node.label(), labelWidth, 2);
            String detail = detailText(node, collapsed);
            // Height is 4 px padding plus one line per label line plus one for the detail, floored
            // at 13 px so a single short row still holds the branch elbow at y+7; with lineHeight
            // 9, two label lines and a detail this is 4+18+9 = 31.
            int rowHeight = 4 + labelLines.size() * font.lineHeight + (detail.isBlank() ? 0 : font.lineHeight);
            rowHeight = Math.max(13, rowHeight);
            int rowBottom = currentY + rowHeight;
            // A row counts as visible if any part of it overlaps the clip band; hover is tested
            // against the row clamped to that band, so the pointer over the hidden part of a
            // half-scrolled row does not hover it.
            boolean visible = rowBottom > clipTop && currentY < clipBottom;
            boolean hovered = visible
                && mouseX >= x
                && mouseX < x + width
                && mouseY >= Math.max(currentY, clipTop)
                && mouseY < Math.min(rowBottom, clipBottom);

            if (hovered) {
                graphics.fill(x, Math.max(currentY, clipTop), x + width, Math.min(rowBottom, clipBottom), HOVER_COLOR);
            }

            drawTreeLines(graphics, row, x, currentY, rowHeight, branchX, textStartX);
            if (hasChildren) {
                drawCollapseControl(graphics, textStartX, currentY + 3, collapsed);
            }

            // textY advances past the label lines, so the detail is drawn directly under the last
            // one.
            int textY = currentY + 2;
            for (String line : labelLines) {
                graphics.text(font, line, labelX, textY, TEXT_COLOR, true);
                textY += font.lineHeight;
            }

            if (!valueText.isEmpty()) {
                int valueColor = node.gain() > 0 ? POSITIVE_COLOR : VALUE_COLOR;
                graphics.text(font, valueText, x + width - valueWidth - 3, currentY + 2, valueColor, true);
            }

            if (!detail.isBlank()) {
                // The detail sits below the first line, so it may use the width up to 3 px from
                // the right edge, including the value column.
                String fittedDetail = TextLayout.ellipsize(font, detail, Math.max(24, x + width - 3 - labelX));
                graphics.text(font, fittedDetail, labelX, textY, MUTED_COLOR, false);
            }

            // Only rows overlapping the clip band get a hitbox, added in row order; collapsible
            // mirrors whether the node has children.
            if (visible) {
                hitboxes.add(new NodeHitbox(node.id(), x, currentY, width, rowHeight, node.hasChildren()));
            }
            // The tooltip carries the full label, the detail and the unabbreviated coin value,
            // positioned at the pointer.
            if (hovered && shouldShowTooltip(font, node, detail, labelLines, labelWidth)) {
                List<Component> tooltip = new ArrayList<>();
                tooltip.add(Component.literal(node.label()));
                if (!detail.isBlank()) {
                    tooltip.add(Component.literal(detail));
                }
                if (node.value() > 0) {
                    tooltip.add(Component.literal("Value: " + CoinFormatter.formatCoins(node.value())));
                }
                graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
            }

            currentY = rowBottom;
        }

        // The reported height covers every row, including rows outside the clip band; the hitbox
        // list is returned as an immutable copy.
        return new TreeRenderResult(currentY - y, List.copyOf(hitboxes));
    }

    private static List<FlatNode> flatten(List<OptimizationNode> roots, Set<String> collapsedNodeIds) {
        List<FlatNode> result = new ArrayList<>();
        appendChildren(result, roots, 0, List.of(), collapsedNodeIds);
        return result;
    }

    /**
     * Appends nodes in pre-order. ancestorContinues holds one flag per ancestor level telling
     * whether that ancestor has later siblings, which means its vertical line must pass through
     * this row. For example, for a first root A with a child B, B's list is [true], so a line is
     * drawn in column 0 through B's row.
     */
    private static void appendChildren(
        List<FlatNode> result,
        List<OptimizationNode> nodes,
        int depth,
        List<Boolean> ancestorContinues,
        Set<String> collapsedNodeIds
    ) {
        for (int index = 0; index < nodes.size(); index++) {
            OptimizationNode node = nodes.get(index);
            boolean lastChild = index == nodes.size() - 1;
            result.add(new FlatNode(node, depth, ancestorContinues, lastChild));

            if (node.hasChildren() && !collapsedNodeIds.contains(node.id())) {
                List<Boolean> childAncestors = new ArrayList<>(ancestorContinues);
                childAncestors.add(!lastChild);
                // Each child level gets its own immutable list, so rows never share a list that a
                // later sibling could change.
                appendChildren(result, node.children(), depth + 1, List.copyOf(childAncestors), collapsedNodeIds);
            }
        }
    }

    /**
     * Draws a full-height line in every ancestor column still marked as continuing, using the same
     * x+4+depth*10 formula as branchX. The row's own branch stops at the elbow at y+7 for a last
     * child, forming a corner, and otherwise runs to the row bottom. The horizontal arm ends 2 px
     * before the text.
     */
    private static void drawTreeLines(
        GuiGraphicsExtractor graphics,
        FlatNode row,
        int x,
        int rowY,
        int rowHeight,
        int branchX,
        int textStartX
    ) {
        for (int depth = 0; depth < row.ancestorContinues().size(); depth++) {
            if (row.ancestorContinues().get(depth)) {
                int ancestorX = x + 4 + depth * 10;
                graphics.verticalLine(ancestorX, rowY, rowY + rowHeight - 1, TREE_COLOR);
            }
        }

        int middleY = rowY + 7;
        int verticalEnd = row.lastChild() ? middleY : rowY + rowHeight - 1;
        graphics.verticalLine(branchX, rowY, verticalEnd, TREE_COLOR);
        graphics.horizontalLine(branchX, textStartX - 2, middleY, TREE_COLOR);
    }

    /**
     * Draws a 7x7 box with a minus sign; a collapsed node adds a vertical stroke, turning the sign
     * into a plus.
     */
    private static void drawCollapseControl(GuiGraphicsExtractor graphics, int x, int y, boolean collapsed) {
        graphics.outline(x, y, 7, 7, TREE_COLOR);
        graphics.horizontalLine(x + 2, x + 4, y + 3, TREE_COLOR);
        if (collapsed) {
            graphics.verticalLine(x + 3, y + 2, y + 4, TREE_COLOR);
        }
    }

    /**
     * Joins up to three parts with a middle dot: the node's own detail, the gain with a leading +
     * when positive, and, for collapsed parents, the hidden child count. A collapsed node with
     * detail "a", positive gain and 3 children yields "a · +<gain> · 3 steps"; with no parts the
     * result is empty.
     */
    private static String detailText(OptimizationNode node, boolean collapsed) {
        List<String> details = new ArrayList<>(3);
        if (!node.detail().isBlank()) {
            details.add(node.detail());
        }
        if (node.gain() != 0.0) {
            details.add((node.gain() > 0 ? "+" : "") + CoinFormatter.format(node.gain()));
        }
        if (collapsed && node.hasChildren()) {
            details.add(node.children().size() + (node.children().size() == 1 ? " step" : " steps"));
        }
        return String.join(" \u00b7 ", details);
    }

    /**
     * A tooltip is shown only when it adds something: the label was wrapped or is wider than its
     * slot, or there is a detail or a value to spell out.
     */
    private static boolean shouldShowTooltip(
        Font font,
        OptimizationNode node,
        String detail,
        List<String> labelLines,
        int labelWidth
    ) {
        return labelLines.size() > 1
            || font.width(node.label()) > labelWidth
            || !detail.isBlank()
            || node.value() > 0;
    }

    record TreeRenderResult(int height, List<NodeHitbox> hitboxes) {
    }

    /**
     * Uses the same clip-clamped test as render's hover, so a click on a partly hidden row counts
     * only within its visible part.
     */
    record NodeHitbox(String nodeId, int x, int y, int width, int height, boolean collapsible) {
        boolean contains(double mouseX, double mouseY, int clipTop, int clipBottom) {
            return mouseX >= x
                && mouseX < x + width
                && mouseY >= Math.max(y, clipTop)
                && mouseY < Math.min(y + height, clipBottom);
        }
    }

    private record FlatNode(
        OptimizationNode node,
        int depth,
        List<Boolean> ancestorContinues,
        boolean lastChild
    ) {
        /**
         * Copying in the compact constructor keeps each row's ancestor flags immutable, whatever
         * list was passed in.
         */
        private FlatNode {
            ancestorContinues = List.copyOf(ancestorContinues);
        }
    }
}
