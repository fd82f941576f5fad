/*
 * Draws an interactive 3D wireframe preview of the search coverage supplied by the feature,
 * projecting search cells, the player, landmarks and a fixed bounding box onto the area between a
 * top status panel and a bottom legend. Each frame pulls fresh preview data, so the screen holds
 * only view state: yaw and pitch changed by dragging, zoom changed by the wheel, and the landmark
 * toggle. Every world point goes through project, which rotates around the box's center and scales
 * to fit the viewport. Drawing inside the viewport is clipped by a scissor region, and closing
 * returns to the parent screen.
 */
package me.fenletro.skyblockcompanion.feature.dragonlair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public final class DragonLairCoveragePreviewScreen extends Screen {
    private static final int TOP_HEIGHT = 38;
    private static final int BOTTOM_HEIGHT = 56;
    /**
     * Upper bound on cells drawn per frame; larger coverage lists are sampled with a stride rather
     * than cut off.
     */
    private static final int MAX_RENDERED_CELLS = 20_000;

    private static final int BACKGROUND = 0xF0070B12;
    private static final int PANEL = 0xE80E1622;
    private static final int BORDER = 0xFF334155;
    private static final int TEXT = 0xFFF1F5F9;
    private static final int MUTED = 0xFFA8B3C2;
    private static final int UNCHECKED = 0xFFFF9A62;
    private static final int MOVEMENT = 0xFF72E39B;
    private static final int VISIBLE = 0xFF63C7FF;
    private static final int RECOMMENDED = 0xFFFFD36A;
    private static final int PLAYER = 0xFFFFFFFF;
    private static final int LANDMARK = 0xFFD9A7FF;

    private final Screen parent;
    private final DragonLairFeature feature;

    /**
     * Rotation angles in radians used by project: yaw turns around the vertical axis, then pitch
     * tilts, kept within plus or minus 80 degrees by mouseDragged.
     */
    private double yaw;
    private double pitch;
    /**
     * Multiplier on the fitted projection scale, kept between 0.35 and 5 by mouseScrolled.
     */
    private double zoom = 1.0D;
    /**
     * Set only when a left click lands inside the viewport, so drags that start on a button or a
     * panel do not rotate the view; any release clears it.
     */
    private boolean dragging;
    private boolean showLandmarks = true;

    public DragonLairCoveragePreviewScreen(Screen parent, DragonLairFeature feature) {
        super(Component.literal("Dragon's Lair 3D Coverage"));
        this.parent = parent;
        this.feature = feature;
        // Starts from the same angles and zoom that the Reset view button and the R key restore.
        resetView();
    }

    @Override
    protected void init() {
        super.init();
        rebuildControls();
    }

    /**
     * Clears existing widgets first so repeated calls, such as after toggling landmarks, replace
     * the buttons instead of stacking duplicates; rebuilding is also how the toggle's label
     * changes. Buttons are placed leftward from the right edge, and Math.max keeps each at least 4
     * pixels from the left edge on very narrow screens.
     */
    private void rebuildControls() {
        clearWidgets();
        int y = 9;
        addRenderableWidget(Button.builder(Component.literal("Close"), ignored -> closeToParent())
                .bounds(Math.max(4, width - 58), y, 52, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Reset view"), ignored -> resetView())
                .bounds(Math.max(4, width - 148), y, 84, 20).build());
        String landmarkLabel = showLandmarks ? "Landmarks: on" : "Landmarks: off";
        addRenderableWidget(Button.builder(Component.literal(landmarkLabel), ignored -> {
                    showLandmarks = !showLandmarks;
                    rebuildControls();
                })
                .bounds(Math.max(4, width - 252), y, 98, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        // Fills run in order: background, top panel, a one-pixel border on its lower edge, then
        // the bottom panel and its top border. The bottom panel never starts above TOP_HEIGHT, so
        // on short screens it does not cover the top panel.
        graphics.fill(0, 0, width, height, BACKGROUND);
        graphics.fill(0, 0, width, Math.min(TOP_HEIGHT, height), PANEL);
        graphics.fill(0, TOP_HEIGHT - 1, width, TOP_HEIGHT, BORDER);
        graphics.fill(0, Math.max(TOP_HEIGHT, height - BOTTOM_HEIGHT), width, height, PANEL);
        graphics.fill(0, Math.max(TOP_HEIGHT, height - BOTTOM_HEIGHT), width,
                Math.max(TOP_HEIGHT, height - BOTTOM_HEIGHT) + 1, BORDER);

        DragonLairFeature.CoveragePreviewData data = feature.coveragePreviewData();
        Viewport viewport = viewport();
        // The scissor clips cells and lines to the area between the panels; try/finally disables
        // it even if grid drawing throws, otherwise header, footer and widgets would be clipped
        // too.
        graphics.enableScissor(viewport.x(), viewport.y(), viewport.right(), viewport.bottom());
        try {
            renderGrid(graphics, data, viewport);
        } finally {
            graphics.disableScissor();
        }

        renderHeader(graphics, data);
        renderFooter(graphics, data);
        // Called last so the buttons paint over the panels.
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
    }

    private void renderHeader(GuiGraphicsExtractor graphics, DragonLairFeature.CoveragePreviewData data) {
        DragonLairSearchCoverage.CoveragePreview coverage = data.coverage();
        graphics.text(font, title, 8, 7, TEXT, true);
        // For 420 of 1000 cells checked this might read "42%  420/1000  route 300  visible 120";
        // every number comes from the coverage object.
        String status = String.format(Locale.ROOT,
                "%d%%  %d/%d  route %d  visible %d",
                coverage.coveragePercent(),
                coverage.checkedCells(),
                coverage.totalCells(),
                coverage.movementCheckedCells(),
                coverage.visibilityCheckedCells());
        graphics.text(font, status, 8, 21, MUTED, false);
    }

    private void renderFooter(GuiGraphicsExtractor graphics, DragonLairFeature.CoveragePreviewData data) {
        // The legend row sits 7 pixels into the bottom panel but never above TOP_HEIGHT + 2; the
        // two text lines follow 14 and 28 pixels below it.
        int y = Math.max(TOP_HEIGHT + 2, height - BOTTOM_HEIGHT + 7);
        int x = 8;
        drawLegendItem(graphics, x, y, UNCHECKED, "Unchecked");
        // Fixed advances sized to the labels before them; changing a label may need its advance
        // changed to avoid overlap.
        x += 74;
        drawLegendItem(graphics, x, y, MOVEMENT, "Route");
        x += 54;
        drawLegendItem(graphics, x, y, VISIBLE, "Visible rays");
        x += 89;
        // Reads LOOK target only for the LOOK action; any other action reads MOVE target.
        drawLegendItem(graphics, x, y, RECOMMENDED,
                data.recommendedAction() == DragonLairSearchCoverage.SearchAction.LOOK
                        ? "LOOK target" : "MOVE target");
        x += 75;
        drawLegendItem(graphics, x, y, PLAYER, "Player");
        x += 56;
        if (showLandmarks) {
            drawLegendItem(graphics, x, y, LANDMARK, "Landmark");
        }

        graphics.text(font, "Drag to rotate  •  wheel to zoom  •  R reset  •  L landmarks",
                8, y + 14, MUTED, false);
        String safety = "Skyblocker waypoints are orientation-only; they never affect coverage or ranking.";
        graphics.text(font, safety, 8, y + 28, MUTED, false);
    }

    private void renderGrid(GuiGraphicsExtractor graphics,
                            DragonLairFeature.CoveragePreviewData data,
                            Viewport viewport) {
        DragonLairSearchCoverage.CoveragePreview coverage = data.coverage();
        // The horizontal center is the midpoint of the box drawn by renderBounds, (512 + 823) / 2
        // = 667.5 on X and (202 + 512) / 2 = 357 on Z, and vertically the middle of the coverage's
        // Y range; rotation happens around this point.
        Vec3 center = new Vec3(
                667.5D,
                (coverage.minimumY() + coverage.maximumY()) * 0.5D,
                357.0D);
        double scale = projectionScale(viewport, coverage) * zoom;

        renderBounds(graphics, viewport, center, scale, coverage.minimumY(), coverage.maximumY());

        List<DragonLairSearchCoverage.SearchCell> cells = coverage.cells();
        // The smallest step that keeps the sample at or under MAX_RENDERED_CELLS: 45,000 cells
        // give ceil(45000 / 20000) = 3, so every third cell, about 15,000, is projected; 20,000 or
        // fewer give 1.
        int stride = Math.max(1, (int) Math.ceil(cells.size() / (double) MAX_RENDERED_CELLS));
        ArrayList<ProjectedCell> projectedCells = new ArrayList<>(Math.min(cells.size(), MAX_RENDERED_CELLS));
        for (int index = 0; index < cells.size(); index += stride) {
            DragonLairSearchCoverage.SearchCell cell = cells.get(index);
            Projection projection = project(cell.position(), center, viewport, scale);
            // A 3-pixel margin lets cells straddling the viewport edge through; the scissor trims
            // what overflows.
            if (projection.inside(viewport, 3)) {
                projectedCells.add(new ProjectedCell(cell, projection));
            }
        }
        // Painter's ordering: cells with larger depth are drawn later and cover those with smaller
        // depth at the same pixel.
        projectedCells.sort(Comparator.comparingDouble(candidate -> candidate.projection().depth()));

        for (ProjectedCell projected : projectedCells) {
            DragonLairSearchCoverage.SearchCell cell = projected.cell();
            Projection point = projected.projection();
            int color;
            // Priority is recommended, then movement-checked, then visibility-checked, then
            // unchecked, so a cell checked both ways shows as route.
            if (cell.index() == data.recommendedCellIndex()) {
                color = RECOMMENDED;
            } else if (coverage.isMovementChecked(cell.index())) {
                color = MOVEMENT;
            } else if (coverage.isVisibilityChecked(cell.index())) {
                color = VISIBLE;
            } else {
                color = UNCHECKED;
            }
            // Size 4 fills from x - 2 to x + 2 and size 2 from x - 1 to x + 1; (size + 1) / 2
            // rounds the right and bottom halves up.
            int size = cell.index() == data.recommendedCellIndex() ? 4 : 2;
            graphics.fill(point.x() - size / 2, point.y() - size / 2,
                    point.x() + (size + 1) / 2, point.y() + (size + 1) / 2, color);
        }

        // Projected straight from the list rather than from the sampled cells, so the target stays
        // marked even when the stride skipped its cell; the range check keeps a negative or too
        // large index from throwing.
        if (data.recommendedCellIndex() >= 0 && data.recommendedCellIndex() < cells.size()) {
            Projection best = project(cells.get(data.recommendedCellIndex()).position(), center, viewport, scale);
            if (best.inside(viewport, 6)) {
                drawCross(graphics, best.x(), best.y(), 5, RECOMMENDED);
            }
        }

        renderPlayer(graphics, data, center, viewport, scale);
        if (showLandmarks) {
            renderLandmarks(graphics, data.landmarks(), center, viewport, scale);
        }
        renderAxes(graphics, center, viewport, scale, coverage.minimumY());

        if (stride > 1) {
            graphics.text(font, "Preview density: 1/" + stride + " cells",
                    viewport.x() + 6, viewport.bottom() - 12, MUTED, false);
        }
    }

    private void renderBounds(GuiGraphicsExtractor graphics, Viewport viewport, Vec3 center,
                              double scale, int minimumY, int maximumY) {
        // Eight corners of the fixed X/Z footprint at the lowest and highest Y; indices 0 to 3
        // form the bottom face and 4 to 7 the top face in the same order.
        Vec3[] corners = {
                new Vec3(512.0D, minimumY, 202.0D),
                new Vec3(823.0D, minimumY, 202.0D),
                new Vec3(823.0D, minimumY, 512.0D),
                new Vec3(512.0D, minimumY, 512.0D),
                new Vec3(512.0D, maximumY, 202.0D),
                new Vec3(823.0D, maximumY, 202.0D),
                new Vec3(823.0D, maximumY, 512.0D),
                new Vec3(512.0D, maximumY, 512.0D)
        };
        Projection[] projected = new Projection[corners.length];
        for (int index = 0; index < corners.length; index++) {
            projected[index] = project(corners[index], center, viewport, scale);
        }
        // Four bottom edges, four top edges, then four verticals joining corner i to corner i + 4.
        int[][] edges = {
                {0, 1}, {1, 2}, {2, 3}, {3, 0},
                {4, 5}, {5, 6}, {6, 7}, {7, 4},
                {0, 4}, {1, 5}, {2, 6}, {3, 7}
        };
        for (int[] edge : edges) {
            Projection first = projected[edge[0]];
            Projection second = projected[edge[1]];
            drawLine(graphics, first.x(), first.y(), second.x(), second.y(), BORDER, viewport);
        }
    }

    private void renderPlayer(GuiGraphicsExtractor graphics, DragonLairFeature.CoveragePreviewData data,
                              Vec3 center, Viewport viewport, double scale) {
        // Without a position nothing is drawn, and the whole marker, heading line and label
        // included, is skipped when the player projects more than 8 pixels outside the viewport.
        if (data.playerPosition() == null) {
            return;
        }
        Projection player = project(data.playerPosition(), center, viewport, scale);
        if (!player.inside(viewport, 8)) {
            return;
        }
        drawCross(graphics, player.x(), player.y(), 6, PLAYER);
        // A null facing falls back to the zero vector; otherwise the heading line ends 30 blocks
        // along the normalized facing.
        Vec3 facing = data.playerFacing() == null ? Vec3.ZERO : data.playerFacing();
        Vec3 facingTarget = data.playerPosition().add(facing.normalize().scale(30.0D));
        Projection direction = project(facingTarget, center, viewport, scale);
        drawLine(graphics, player.x(), player.y(), direction.x(), direction.y(), PLAYER, viewport);
        graphics.text(font, "Player", player.x() + 7, player.y() - 5, PLAYER, true);
    }

    private void renderLandmarks(GuiGraphicsExtractor graphics, List<DragonLairFeature.PreviewLandmark> landmarks,
                                 Vec3 center, Viewport viewport, double scale) {
        // Only the first 24 landmarks that pass the null and viewport checks get a text label;
        // every such landmark still gets a diamond.
        int labels = 0;
        for (DragonLairFeature.PreviewLandmark landmark : landmarks) {
            if (landmark.position() == null) {
                continue;
            }
            Projection projection = project(landmark.position(), center, viewport, scale);
            if (!projection.inside(viewport, 5)) {
                continue;
            }
            drawDiamond(graphics, projection.x(), projection.y(), LANDMARK);
            if (labels < 24) {
                // Sources starting with "Skyblocker:" get an [SB] suffix before the name is
                // trimmed to 120 pixels.
                String suffix = landmark.source().startsWith("Skyblocker:") ? " [SB]" : "";
                String label = trim(landmark.name() + suffix, 120);
                graphics.text(font, label, projection.x() + 5, projection.y() - 4, LANDMARK, true);
                labels++;
            }
        }
    }

    private void renderAxes(GuiGraphicsExtractor graphics, Vec3 center, Viewport viewport,
                            double scale, int minimumY) {
        // The origin sits 8 blocks inside the box corner at (512, 202) on the lowest Y, and each
        // axis stub runs 28 blocks in its positive direction.
        Vec3 origin = new Vec3(
                520.0D,
                minimumY,
                210.0D);
        Projection projectedOrigin = project(origin, center, viewport, scale);
        Projection xAxis = project(origin.add(28.0D, 0.0D, 0.0D), center, viewport, scale);
        Projection yAxis = project(origin.add(0.0D, 28.0D, 0.0D), center, viewport, scale);
        Projection zAxis = project(origin.add(0.0D, 0.0D, 28.0D), center, viewport, scale);
        drawLine(graphics, projectedOrigin.x(), projectedOrigin.y(), xAxis.x(), xAxis.y(), 0xFFFF7777, viewport);
        drawLine(graphics, projectedOrigin.x(), projectedOrigin.y(), yAxis.x(), yAxis.y(), MOVEMENT, viewport);
        drawLine(graphics, projectedOrigin.x(), projectedOrigin.y(), zAxis.x(), zAxis.y(), VISIBLE, viewport);
        graphics.text(font, "X", xAxis.x() + 2, xAxis.y() - 3, 0xFFFF7777, true);
        graphics.text(font, "Y", yAxis.x() + 2, yAxis.y() - 3, MOVEMENT, true);
        graphics.text(font, "Z", zAxis.x() + 2, zAxis.y() - 3, VISIBLE, true);
    }

    /**
     * Orthographic projection: the point is offset from the center, rotated by yaw in the X/Z
     * plane, then by pitch in the plane of Y and the rotated Z, and that final Z becomes the sort
     * depth. Screen Y is subtracted because rows grow downward while world Y grows upward. With
     * both angles zero, a point 10 blocks along +X at scale 2 lands 20 pixels right of the
     * viewport center with depth 0.
     */
    private Projection project(Vec3 position, Vec3 center, Viewport viewport, double scale) {
        double x = position.x - center.x;
        double y = position.y - center.y;
        double z = position.z - center.z;

        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        double rotatedX = x * cosYaw - z * sinYaw;
        double rotatedZ = x * sinYaw + z * cosYaw;

        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        double rotatedY = y * cosPitch - rotatedZ * sinPitch;
        double depth = y * sinPitch + rotatedZ * cosPitch;

        int screenX = (int) Math.round(viewport.centerX() + rotatedX * scale);
        int screenY = (int) Math.round(viewport.centerY() - rotatedY * scale);
        return new Projection(screenX, screenY, depth);
    }

    /**
     * Fits the box with a 24-pixel margin per side. The horizontal span is the diagonal of the 311
     * by 310 footprint, about 439.1; the height allowance is 65% of that plus the Y range. A 400
     * by 146 viewport with a Y range of 100 gives 352 / 439.1 ≈ 0.80 by width and 98 / 385.4 ≈
     * 0.25 by height, so 0.25 pixels per block is used. Floors of 0.05 and a Y range of at least 1
     * keep the scale positive.
     */
    private static double projectionScale(Viewport viewport, DragonLairSearchCoverage.CoveragePreview coverage) {
        double horizontalSpan = Math.hypot(311.0D, 310.0D);
        double verticalSpan = Math.max(1.0D, coverage.maximumY() - coverage.minimumY());
        double widthScale = Math.max(0.05D, (viewport.width() - 48.0D) / horizontalSpan);
        double heightScale = Math.max(0.05D, (viewport.height() - 48.0D) / (horizontalSpan * 0.65D + verticalSpan));
        return Math.min(widthScale, heightScale);
    }

    private void resetView() {
        yaw = Math.toRadians(-42.0D);
        pitch = Math.toRadians(24.0D);
        zoom = 1.0D;
    }

    private void closeToParent() {
        // Swaps back to the screen given to the constructor; used by the Close button, onClose and
        // keyPressed.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public void onClose() {
        closeToParent();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this preview is open.
        return false;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Widgets get the click first, so pressing a button never also starts a drag.
        if (super.mouseClicked(event, doubled)) {
            return true;
        }
        if (event.button() == 0 && viewport().contains(event.x(), event.y())) {
            dragging = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (dragging && event.button() == 0) {
            // At 0.012 radians per pixel a 100-pixel drag turns the view 1.2 radians, about 69
            // degrees. Yaw is unbounded; pitch is clamped so the view never flips over the top.
            yaw += dragX * 0.012D;
            pitch = Math.clamp(pitch + dragY * 0.012D,
                    Math.toRadians(-80.0D), Math.toRadians(80.0D));
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        dragging = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (viewport().contains(mouseX, mouseY)) {
            // Each notch multiplies zoom by 1.12, so ten notches up from 1.0 give about 3.11;
            // scrolls outside the viewport pass to the superclass.
            zoom = Math.clamp(zoom * Math.pow(1.12D, verticalAmount), 0.35D, 5.0D);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // These key codes close, reset and toggle landmarks; the last two match the R and L hints
        // in the footer.
        if (event.key() == 256) {
            closeToParent();
            return true;
        }
        if (event.key() == 82) {
            resetView();
            return true;
        }
        if (event.key() == 76) {
            showLandmarks = !showLandmarks;
            rebuildControls();
            return true;
        }
        return super.keyPressed(event);
    }

    private Viewport viewport() {
        // Full width between the panels, never below one pixel: a 240-pixel screen gives y = 38
        // and height 146, while an 80-pixel screen collapses to height 1.
        int y = Math.min(TOP_HEIGHT, height);
        int bottom = Math.max(y + 1, height - BOTTOM_HEIGHT);
        return new Viewport(0, y, Math.max(1, width), Math.max(1, bottom - y));
    }

    private void drawLegendItem(GuiGraphicsExtractor graphics, int x, int y, int color, String label) {
        // A 6 by 6 swatch shifted 2 pixels down to sit beside the text, with the label 9 pixels to
        // its right.
        graphics.fill(x, y + 2, x + 6, y + 8, color);
        graphics.text(font, label, x + 9, y, TEXT, false);
    }

    private static void drawCross(GuiGraphicsExtractor graphics, int x, int y, int radius, int color) {
        graphics.fill(x - radius, y, x + radius + 1, y + 1, color);
        graphics.fill(x, y - radius, x + 1, y + radius + 1, color);
    }

    private static void drawDiamond(GuiGraphicsExtractor graphics, int x, int y, int color) {
        graphics.fill(x, y - 3, x + 1, y + 4, color);
        graphics.fill(x - 3, y, x + 4, y + 1, color);
        graphics.fill(x - 2, y - 2, x + 3, y + 3, 0x66D9A7FF);
    }

    /**
     * Steps along the longer axis one pixel at a time, rounds the other coordinate and plots only
     * pixels inside the viewport. From (0, 0) to (10, 4) takes 10 steps, each adding 0.4 to Y
     * before rounding; a zero-length line plots its single point.
     */
    private static void drawLine(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2,
                                 int color, Viewport viewport) {
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;
        int steps = Math.max(Math.abs(deltaX), Math.abs(deltaY));
        if (steps == 0) {
            if (viewport.contains(x1, y1)) {
                graphics.fill(x1, y1, x1 + 1, y1 + 1, color);
            }
            return;
        }
        for (int step = 0; step <= steps; step++) {
            double progress = step / (double) steps;
            int x = (int) Math.round(x1 + deltaX * progress);
            int y = (int) Math.round(y1 + deltaY * progress);
            if (viewport.contains(x, y)) {
                graphics.fill(x, y, x + 1, y + 1, color);
            }
        }
    }

    /**
     * Drops one trailing character at a time until text plus ellipsis fits; it stops at one
     * character, so a single very wide glyph can still exceed the width.
     */
    private String trim(String value, int maximumWidth) {
        if (font.width(value) <= maximumWidth) {
            return value;
        }
        String ellipsis = "…";
        String result = value;
        while (result.length() > 1 && font.width(result + ellipsis) > maximumWidth) {
            result = result.substring(0, result.length() - 1);
        }
        return result + ellipsis;
    }

    private record ProjectedCell(DragonLairSearchCoverage.SearchCell cell, Projection projection) {
    }

    private record Projection(int x, int y, double depth) {
        /**
         * Half-open bounds widened by margin on every side, letting markers near an edge through
         * for the scissor to clip.
         */
        private boolean inside(Viewport viewport, int margin) {
            return x >= viewport.x() - margin && x < viewport.right() + margin
                    && y >= viewport.y() - margin && y < viewport.bottom() + margin;
        }
    }

    /**
     * Pixel rectangle with exclusive right and bottom; centers use integer division, so a width of
     * 147 centers 73 pixels in.
     */
    private record Viewport(int x, int y, int width, int height) {
        private int right() {
            return x + width;
        }

        private int bottom() {
            return y + height;
        }

        private int centerX() {
            return x + width / 2;
        }

        private int centerY() {
            return y + height / 2;
        }

        private boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
    }
}
