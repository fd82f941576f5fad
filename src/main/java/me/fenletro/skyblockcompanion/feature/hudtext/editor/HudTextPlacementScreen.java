/*
 * Full-screen editor that shows HUD text widgets over the game and lets the user move them and
 * switch them on or off. The `drafts` list is edited in place, and each widget's x, y and enabled
 * values are saved at construction so that cancelling can put them back. On init, on each tick
 * past a deadline and after a visibility toggle, copies of the drafts are sent to
 * `feature.evaluatePreviews`, and the id-keyed result map it hands back replaces `evaluated`.
 * Drawing, hit-testing, dragging and arrow nudges all size a widget through
 * `boundsFor`/`displayLines`, so what the user grabs matches what is drawn. A paged side list and
 * a top bar make up the chrome; H hides both, and the sidebar can also collapse to a small tab.
 */
package me.fenletro.skyblockcompanion.feature.hudtext.editor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.HudTextWidgetConfig;
import me.fenletro.skyblockcompanion.feature.hudtext.CustomHudFeature;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class HudTextPlacementScreen extends Screen {
	private static final int TEXT_COLOR = 0xFFE6E6E6;
	private static final int MUTED_COLOR = 0xFFB0B0BA;
	private static final int ACCENT_COLOR = 0xFF5B91E8;
	private static final int HOVER_COLOR = 0xFFF0F0F4;
	private static final int HIDDEN_COLOR = 0xFF858591;
	private static final int ERROR_COLOR = 0xFFFF6B6B;

	/**
	 * Colors are ARGB; the translucent ones let the game and the widgets behind them show through.
	 */
	private static final int SCREEN_SHADE = 0x68000000;
	private static final int PANEL_COLOR = 0xD815151C;
	private static final int PANEL_BORDER = 0xFF3A3A46;
	private static final int SELECTED_ROW_COLOR = 0xB03B587E;
	private static final int HOVERED_ROW_COLOR = 0x8040404A;
	private static final int ENABLED_COLOR = 0xB03E7547;
	private static final int DISABLED_COLOR = 0xB0603438;

	private static final int TOP_BAR_HEIGHT = 30;
	private static final int PANEL_HEADER_HEIGHT = 28;
	private static final int PANEL_FOOTER_HEIGHT = 27;
	/**
	 * A panel row advances by ROW_HEIGHT + ROW_GAP = 26 pixels; `rowBounds`, `panelIndexAt` and
	 * `rowsPerPage` all rely on this stride.
	 */
	private static final int ROW_HEIGHT = 24;
	private static final int ROW_GAP = 2;
	private static final int TOGGLE_WIDTH = 42;
	private static final int SIDEBAR_TAB_WIDTH = 20;
	private static final int TOP_CONTROL_HEIGHT = 19;

	/**
	 * Both accept and cancel switch back to this screen.
	 */
	private final Screen returnScreen;
	/**
	 * Drawn underneath the editor as a backdrop when it is neither this screen nor `returnScreen`.
	 */
	private final Screen referenceScreen;
	private final CustomHudFeature feature;
	/**
	 * The caller's own list: moves and toggles land directly in these objects, and only `cancel`
	 * reverts them.
	 */
	private final List<HudTextWidgetConfig> drafts;
	/**
	 * Receives the selected index on every `select`, on accept and on cancel.
	 */
	private final IntConsumer selectionChanged;
	/**
	 * Snapshot of x, y and enabled per widget id, taken once in the constructor.
	 */
	private final Map<String, OriginalState> originalStates = new LinkedHashMap<>();

	/**
	 * Latest preview results by widget id; empty until the first evaluation returns, and every
	 * lookup falls back to `EvaluatedWidget.empty()`.
	 */
	private Map<String, CustomHudFeature.EvaluatedWidget> evaluated = Map.of();
	private int selectedIndex;
	/**
	 * -1 means nothing is hovered; both hover indices are recomputed every frame.
	 */
	private int hoveredWidgetIndex = -1;
	private int hoveredPanelIndex = -1;
	private int panelPage;
	private boolean dragging;
	private boolean chromeHidden;
	private boolean sidebarCollapsed;
	/**
	 * Offset from the widget's resolved top-left corner to the cursor at press time, so a drag
	 * keeps the grab point under the cursor instead of snapping the corner to it.
	 */
	private double dragOffsetX;
	private double dragOffsetY;
	/**
	 * Deadline in `System.nanoTime()` units for the next preview refresh.
	 */
	private long nextEvaluationNanos;
	/**
	 * Left edge of the top-bar buttons, used to clip the bar text; it stays equal to `width` when
	 * no buttons are added.
	 */
	private int topControlsLeft;

	public HudTextPlacementScreen(Screen returnScreen, Screen referenceScreen, CustomHudFeature feature, List<HudTextWidgetConfig> drafts, int selectedIndex, IntConsumer selectionChanged) {
		super(net.minecraft.network.chat.Component.literal("Edit HUD Layout"));
		this.returnScreen = returnScreen;
		this.referenceScreen = referenceScreen;
		this.feature = feature;
		this.drafts = drafts;
		this.selectionChanged = selectionChanged;
		// With an empty list the index stays 0 and is never used to index, because every reader
		// checks `drafts.isEmpty()` first.
		this.selectedIndex = drafts.isEmpty() ? 0 : Math.clamp(selectedIndex, 0, drafts.size() - 1);
		for (HudTextWidgetConfig widget : drafts) originalStates.put(widget.id, new OriginalState(widget.x, widget.y, widget.enabled));
	}

	@Override
	protected void init() {
		super.init();
		// Order matters: the controls need the width and height set by `super.init()`, and the
		// page clamp reads `rowsPerPage`, which depends on the height.
		rebuildControls();
		ensureSelectionPageVisible();
		requestEvaluation();
	}

	private void rebuildControls() {
		// Old buttons are dropped first so re-running after a resize or a toggle does not stack
		// duplicates.
		clearWidgets();
		topControlsLeft = width;
		if (chromeHidden || width <= 0 || height <= 0) return;

		addTopControls();
		addSidebarControls();
	}

	private void addTopControls() {
		// Buttons are placed right to left, each shrinking to the space left. For a width of 300:
		// close covers 274–296, done 214–270, hide 102–210 with the full label, and
		// `topControlsLeft` ends at 98.
		int cursor = Math.max(0, width - 4);
		if (cursor > 0) {
			int closeWidth = Math.min(22, cursor);
			cursor -= closeWidth;
			addRenderableWidget(Button.builder(net.minecraft.network.chat.Component.literal("×"), ignored -> cancel()).bounds(cursor, 5, closeWidth, TOP_CONTROL_HEIGHT).build());
		}
		cursor = Math.max(0, cursor - Math.min(4, cursor));
		if (cursor > 0) {
			int doneWidth = Math.min(56, cursor);
			cursor -= doneWidth;
			addRenderableWidget(Button.builder(net.minecraft.network.chat.Component.literal("Done"), ignored -> accept()).bounds(cursor, 5, doneWidth, TOP_CONTROL_HEIGHT).build());
		}
		cursor = Math.max(0, cursor - Math.min(4, cursor));
		if (cursor > 0) {
			int hideWidth = Math.min(108, cursor);
			cursor -= hideWidth;
			// Longer labels are used only when the button is wide enough to hold them.
			String hideLabel = hideWidth >= 96 ? "Hide UI chrome [H]" : hideWidth >= 58 ? "Hide UI [H]" : "[H]";
			addRenderableWidget(Button.builder(net.minecraft.network.chat.Component.literal(hideLabel), ignored -> toggleChrome()).bounds(cursor, 5, hideWidth, TOP_CONTROL_HEIGHT).build());
		}
		topControlsLeft = Math.max(0, cursor - Math.min(4, cursor));
	}

	private void addSidebarControls() {
		// When collapsed, only the reopen tab is added; there is no list and there are no page
		// buttons.
		if (sidebarCollapsed) {
			Bounds tab = sidebarTabBounds();
			addRenderableWidget(Button.builder(net.minecraft.network.chat.Component.literal("‹"), ignored -> toggleSidebar()).bounds(tab.x(), tab.y(), tab.width(), tab.height()).build());
			return;
		}

		Bounds panel = panelBounds();
		int collapseWidth = Math.min(18, Math.max(1, panel.width() - 8));
		addRenderableWidget(Button.builder(net.minecraft.network.chat.Component.literal("›"), ignored -> toggleSidebar()).bounds(panel.right() - collapseWidth - 5, panel.y() + 5, collapseWidth, 18).build());
		if (pageCount() > 1) {
			// Each page button takes about half the panel; a 190-wide panel gives (190 − 15) / 2 =
			// 87, never less than 18.
			int buttonWidth = Math.max(18, (panel.width() - 15) / 2);
			// Pinned just inside the footer, but never above the top bar.
			int y = Math.max(TOP_BAR_HEIGHT, height - PANEL_FOOTER_HEIGHT + 4);
			addRenderableWidget(Button.builder(net.minecraft.network.chat.Component.literal("<"), ignored -> changePage(-1)).bounds(panel.x() + 5, y, buttonWidth, 18).build());
			addRenderableWidget(Button.builder(net.minecraft.network.chat.Component.literal(">"), ignored -> changePage(1)).bounds(panel.right() - buttonWidth - 5, y, buttonWidth, 18).build());
		}
	}

	private void toggleChrome() {
		chromeHidden = !chromeHidden;
		// Ends any drag so it cannot continue against a layout that has just changed.
		dragging = false;
		rebuildControls();
	}

	private void toggleSidebar() {
		sidebarCollapsed = !sidebarCollapsed;
		dragging = false;
		rebuildControls();
	}

	@Override
	public void tick() {
		super.tick();
		long now = System.nanoTime();
		// Polled once per tick; evaluation also runs at once from `init` and `toggleVisibility`.
		if (now >= nextEvaluationNanos) requestEvaluation();
	}

	private void requestEvaluation() {
		// The interval is the smallest positive per-widget refresh, else the configured default,
		// floored at 50 ms. Example: default 1.0 with one widget at 0.25 gives 250 ms, and a
		// widget at 0.01 gives 50 ms; non-positive values are ignored.
		double refresh = ConfigManager.get().hudText.defaultRefreshSeconds;
		for (HudTextWidgetConfig widget : drafts) if (widget.refreshSeconds > 0) refresh = Math.min(refresh, widget.refreshSeconds);
		nextEvaluationNanos = System.nanoTime() + Math.max(50_000_000L, (long) (refresh * 1_000_000_000.0D));

		// Evaluation receives fresh copies, so later moves or toggles on the drafts do not change
		// the objects handed over.
		var copies = new ArrayList<HudTextWidgetConfig>(drafts.size());
		for (HudTextWidgetConfig widget : drafts) copies.add(copy(widget));
		// Whenever the callback runs, the whole map is swapped rather than merged.
		feature.evaluatePreviews(copies, result -> evaluated = result);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
		if (referenceScreen != null && referenceScreen != this && referenceScreen != returnScreen) {
			// Passing -1, -1 as the mouse keeps the backdrop from showing hover effects.
			referenceScreen.extractRenderState(graphics, -1, -1, tickDelta);
		}

		// Hover is worked out before drawing so the borders and the tooltip use this frame's
		// cursor; widgets under the top bar or the panel cannot be hovered.
		hoveredPanelIndex = panelIndexAt(mouseX, mouseY);
		hoveredWidgetIndex = isPointBlockedByChrome(mouseX, mouseY) ? -1 : widgetIndexAt(mouseX, mouseY);

		graphics.fill(0, 0, width, height, SCREEN_SHADE);
		graphics.enableScissor(0, 0, Math.max(1, width), Math.max(1, height));
		try {
			renderWidgets(graphics);
		} finally {
			graphics.disableScissor();
		}

		if (!chromeHidden) {
			renderTopBar(graphics);
			renderSidePanel(graphics);
		}

		// Buttons are drawn after the panels so they sit on top of the panel fill.
		super.extractRenderState(graphics, mouseX, mouseY, tickDelta);

		// The tooltip is drawn last so it covers everything, and it is suppressed during a drag.
		if (hoveredWidgetIndex >= 0 && !dragging) {
			renderWidgetTooltip(graphics, hoveredWidgetIndex, mouseX + 10, mouseY + 10);
		}
	}

	private void renderWidgets(GuiGraphicsExtractor graphics) {
		for (int index = 0; index < drafts.size(); index++) {
			HudTextWidgetConfig widget = drafts.get(index);
			CustomHudFeature.EvaluatedWidget value = evaluated.getOrDefault(widget.id, CustomHudFeature.EvaluatedWidget.empty());
			// Only enabled, visible widgets that have lines draw for real; the rest get a
			// placeholder so they can still be found and dragged.
			if (widget.enabled && value.visible() && !value.lines().isEmpty()) {
				CustomHudFeature.renderWidget(graphics, font, widget, value.lines(), width, height);
			} else {
				renderGhostWidget(graphics, widget, value);
			}

			// The selected widget gets its own frame in `renderSelection` instead of the hover
			// border.
			if (index == hoveredWidgetIndex && index != selectedIndex) {
				border(graphics, boundsFor(widget, value), HOVER_COLOR);
			}
			if (index == selectedIndex) {
				renderSelection(graphics, widget, value);
			}
		}
	}

	private void renderGhostWidget(GuiGraphicsExtractor graphics, HudTextWidgetConfig widget, CustomHudFeature.EvaluatedWidget value) {
		Bounds bounds = boundsFor(widget, value);
		graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), 0x70303038);
		border(graphics, bounds, HIDDEN_COLOR);
		// "Conditional:" marks an enabled widget that is not currently shown, and "Hidden:" marks
		// a disabled one.
		String prefix = widget.enabled ? "Conditional: " : "Hidden: ";
		String label = trim(prefix + widget.name, Math.max(1, bounds.width() - 6));
		graphics.text(font, label, bounds.x() + 3, bounds.y() + 3, HIDDEN_COLOR, false);
	}

	private void renderTopBar(GuiGraphicsExtractor graphics) {
		graphics.fill(0, 0, width, Math.min(height, TOP_BAR_HEIGHT), 0xE914141A);
		if (height <= 0) return;
		// Text stops at the buttons' left edge, never before x = 8.
		int textRight = Math.max(8, topControlsLeft);
		String instructions = "HUD layout — drag anywhere • H hides UI chrome • arrows nudge • Space toggles";
		graphics.text(font, trim(instructions, Math.max(1, textRight - 10)), 7, 7, TEXT_COLOR, false);
		// The second line is drawn only when the bar is nearly full height.
		if (!drafts.isEmpty() && height >= TOP_BAR_HEIGHT - 2) {
			HudTextWidgetConfig selected = drafts.get(selectedIndex);
			String status = selected.enabled ? "visible" : "hidden";
			String selectedName = "Selected: " + selected.name + " (" + status + ")";
			graphics.text(font, trim(selectedName, Math.max(1, textRight - 10)), 7, 18, MUTED_COLOR, false);
		}
	}

	private void renderSidePanel(GuiGraphicsExtractor graphics) {
		if (sidebarCollapsed) return;
		Bounds panel = panelBounds();
		graphics.fill(panel.x(), panel.y(), panel.right(), panel.bottom(), PANEL_COLOR);
		border(graphics, panel, PANEL_BORDER);

		int headingY = panel.y() + 8;
		graphics.text(font, trim("HUD elements", Math.max(1, panel.width() - 36)), panel.x() + 6, headingY, TEXT_COLOR, false);

		// Draws only the rows of the current page; the last page may be partial.
		int start = panelPage * rowsPerPage();
		int end = Math.min(drafts.size(), start + rowsPerPage());
		for (int index = start; index < end; index++) renderPanelRow(graphics, index, rowBounds(index));
		if (drafts.isEmpty()) {
			graphics.text(font, trim("No text elements", Math.max(1, panel.width() - 12)), panel.x() + 6, panel.y() + PANEL_HEADER_HEIGHT + 5, MUTED_COLOR, false);
		}

		if (pageCount() > 1) {
			String page = (panelPage + 1) + " / " + pageCount();
			// Centers the page counter, with an inset of at least 5 pixels.
			int pageX = panel.x() + Math.max(5, (panel.width() - font.width(page)) / 2);
			graphics.text(font, page, pageX, Math.max(panel.y(), height - 20), MUTED_COLOR, false);
		} else {
			String hint = "Click a row to select";
			graphics.text(font, trim(hint, Math.max(1, panel.width() - 12)), panel.x() + 6, Math.max(panel.y(), height - PANEL_FOOTER_HEIGHT + 9), MUTED_COLOR, false);
		}
	}

	private void renderPanelRow(GuiGraphicsExtractor graphics, int index, Bounds row) {
		HudTextWidgetConfig widget = drafts.get(index);
		if (index == selectedIndex) {
			graphics.fill(row.x(), row.y(), row.right(), row.bottom(), SELECTED_ROW_COLOR);
		} else if (index == hoveredPanelIndex) {
			graphics.fill(row.x(), row.y(), row.right(), row.bottom(), HOVERED_ROW_COLOR);
		}

		Bounds toggle = toggleBounds(row);
		graphics.fill(toggle.x(), toggle.y(), toggle.right(), toggle.bottom(), widget.enabled ? ENABLED_COLOR : DISABLED_COLOR);
		String toggleText = widget.enabled ? "On" : "Off";
		// Centers the On/Off text with an inset of at least 2 pixels.
		int toggleTextX = toggle.x() + Math.max(2, (toggle.width() - font.width(toggleText)) / 2);
		graphics.text(font, toggleText, toggleTextX, toggle.y() + 5, TEXT_COLOR, false);

		// The name takes whatever width is left of the toggle.
		int labelWidth = Math.max(1, toggle.x() - row.x() - 8);
		graphics.text(font, trim(widget.name, labelWidth), row.x() + 4, row.y() + 6, widget.enabled ? TEXT_COLOR : MUTED_COLOR, false);
		border(graphics, row, index == selectedIndex ? ACCENT_COLOR : PANEL_BORDER);
	}

	private void renderSelection(GuiGraphicsExtractor graphics, HudTextWidgetConfig widget, CustomHudFeature.EvaluatedWidget value) {
		Bounds bounds = boundsFor(widget, value);
		// When evaluation reported diagnostics, the frame turns red and the first diagnostic
		// replaces the name.
		int color = value.diagnostics().isEmpty() ? ACCENT_COLOR : ERROR_COLOR;
		border(graphics, bounds, color);

		String label = value.diagnostics().isEmpty() ? widget.name : value.diagnostics().getFirst();
		// Keeps the label left of the expanded sidebar.
		int contentRight = sidebarExpanded() ? panelBounds().x() - 4 : width - 2;
		int maximumLabelWidth = Math.max(1, contentRight - 4);
		String renderedLabel = trim(label, maximumLabelWidth);
		int maximumLabelX = Math.max(2, contentRight - font.width(renderedLabel));
		// The label goes above the box when there are 12 pixels of room, otherwise below it.
		int labelY = bounds.y() >= 12 ? bounds.y() - 11 : bounds.bottom() + 2;
		graphics.text(font, renderedLabel, Math.clamp(bounds.x(), 2, maximumLabelX), Math.clamp(labelY, 0, Math.max(0, height - 10)), color, false);
	}

	private void renderWidgetTooltip(GuiGraphicsExtractor graphics, int index, int desiredX, int desiredY) {
		HudTextWidgetConfig widget = drafts.get(index);
		CustomHudFeature.EvaluatedWidget value = evaluated.getOrDefault(widget.id, CustomHudFeature.EvaluatedWidget.empty());
		String state = "";
		if (widget.enabled) {
			state = value.visible() ? "Visible" : "Hidden by condition";
		} else {
			state = "Disabled";
		}
		String position = widget.anchor.displayName() + ": " + widget.x + ", " + widget.y;
		String action = "Click and drag to move";
		int contentWidth = Math.max(font.width(widget.name), Math.max(font.width(state), font.width(position)));
		contentWidth = Math.max(contentWidth, font.width(action));

		int contentRight = sidebarExpanded() ? panelBounds().x() - 4 : width - 4;
		int contentTop = chromeHidden ? 4 : TOP_BAR_HEIGHT + 4;
		// At least 90 wide, but never wider than the space left of the sidebar or the screen edge.
		int tooltipWidth = Math.min(Math.max(90, contentWidth + 12), Math.max(1, contentRight - 4));
		int availableHeight = Math.max(1, height - contentTop - 4);
		// 51 pixels holds four lines spaced 11 apart; on short screens `renderTooltipLine` drops
		// the lines that no longer fit.
		int tooltipHeight = Math.min(51, availableHeight);
		int maximumX = Math.max(4, contentRight - tooltipWidth);
		int x = Math.clamp(desiredX, 4, maximumX);
		// Kept below the top bar unless the chrome is hidden.
		int y = Math.clamp(desiredY, contentTop, Math.max(contentTop, height - tooltipHeight - 4));

		graphics.fill(x, y, x + tooltipWidth, y + tooltipHeight, 0xF218181E);
		border(graphics, new Bounds(x, y, tooltipWidth, tooltipHeight), ACCENT_COLOR);
		renderTooltipLine(graphics, widget.name, x, y, tooltipWidth, tooltipHeight, 5, TEXT_COLOR);
		renderTooltipLine(graphics, state, x, y, tooltipWidth, tooltipHeight, 16, widget.enabled ? MUTED_COLOR : HIDDEN_COLOR);
		renderTooltipLine(graphics, position, x, y, tooltipWidth, tooltipHeight, 27, MUTED_COLOR);
		renderTooltipLine(graphics, action, x, y, tooltipWidth, tooltipHeight, 38, MUTED_COLOR);
	}

	private void renderTooltipLine(GuiGraphicsExtractor graphics, String text, int x, int y, int tooltipWidth, int tooltipHeight, int yOffset, int color) {
		// A line is drawn only if its 9-pixel height fits. Example: with a height of 30, offsets 5
		// and 16 show, but 27 does not because 36 ≥ 30.
		if (yOffset + 9 < tooltipHeight) graphics.text(font, trim(text, tooltipWidth - 10), x + 5, y + yOffset, color, false);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
		// Buttons handle the click first.
		if (super.mouseClicked(event, doubled)) return true;
		if (event.button() != 0 || drafts.isEmpty()) return false;

		// Panel rows are checked before widgets, so a click on the list never grabs a widget lying
		// beneath it.
		int panelIndex = panelIndexAt(event.x(), event.y());
		if (panelIndex >= 0) {
			Bounds row = rowBounds(panelIndex);
			// A click on the toggle both selects the row and flips its visibility.
			select(panelIndex);
			if (toggleBounds(row).contains(event.x(), event.y())) toggleVisibility(panelIndex);
			return true;
		}

		int widgetIndex = widgetIndexAt(event.x(), event.y());
		if (widgetIndex >= 0) {
			select(widgetIndex);
			HudTextWidgetConfig widget = drafts.get(widgetIndex);
			CustomHudFeature.EvaluatedWidget value = evaluated.getOrDefault(widget.id, CustomHudFeature.EvaluatedWidget.empty());
			// The offset is taken from the resolved screen position, the same coordinates that
			// `moveSelected` receives.
			CustomHudFeature.WidgetPosition position = resolvedPosition(widget, value);
			dragging = true;
			dragOffsetX = event.x() - position.x();
			dragOffsetY = event.y() - position.y();
			return true;
		}

		return false;
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		if (dragging && event.button() == 0 && !drafts.isEmpty()) {
			// New top-left = cursor − grab offset, rounded to whole pixels.
			moveSelected((int) Math.round(event.x() - dragOffsetX), (int) Math.round(event.y() - dragOffsetY));
			return true;
		}
		return super.mouseDragged(event, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		// Any release ends a drag, whichever button it was.
		dragging = false;
		return super.mouseReleased(event);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// H, Escape, Enter and Tab are handled before the empty check, so they work with no
		// widgets at all.
		if (event.key() == GLFW.GLFW_KEY_H) {
			toggleChrome();
			return true;
		}
		if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
			cancel();
			return true;
		}
		if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
			accept();
			return true;
		}
		if (event.key() == GLFW.GLFW_KEY_TAB) {
			if (!drafts.isEmpty()) {
				int direction = event.hasShiftDown() ? -1 : 1;
				// `floorMod` wraps in both directions; from index 0 with 5 widgets, Shift+Tab goes
				// to 4.
				select(Math.floorMod(selectedIndex + direction, drafts.size()));
			}
			return true;
		}
		if (event.key() == GLFW.GLFW_KEY_SPACE && !drafts.isEmpty()) {
			toggleVisibility(selectedIndex);
			return true;
		}
		if (drafts.isEmpty()) return super.keyPressed(event);

		// Shift makes a nudge 10 pixels instead of 1.
		int step = event.hasShiftDown() ? 10 : 1;
		HudTextWidgetConfig widget = drafts.get(selectedIndex);
		CustomHudFeature.EvaluatedWidget value = evaluated.getOrDefault(widget.id, CustomHudFeature.EvaluatedWidget.empty());
		// Nudges start from the resolved screen position and go through `moveSelected`, the same
		// path as a drag.
		CustomHudFeature.WidgetPosition position = resolvedPosition(widget, value);
		return switch (event.key()) {
			case GLFW.GLFW_KEY_LEFT -> moveSelected(position.x() - step, position.y());
			case GLFW.GLFW_KEY_RIGHT -> moveSelected(position.x() + step, position.y());
			case GLFW.GLFW_KEY_UP -> moveSelected(position.x(), position.y() - step);
			case GLFW.GLFW_KEY_DOWN -> moveSelected(position.x(), position.y() + step);
			default -> super.keyPressed(event);
		};
	}

	private void toggleVisibility(int index) {
		HudTextWidgetConfig widget = drafts.get(index);
		widget.enabled = !widget.enabled;
		// Re-evaluates at once so the widget switches between real and placeholder drawing without
		// waiting for the next refresh.
		requestEvaluation();
	}

	private boolean moveSelected(int x, int y) {
		HudTextWidgetConfig widget = drafts.get(selectedIndex);
		CustomHudFeature.EvaluatedWidget value = evaluated.getOrDefault(widget.id, CustomHudFeature.EvaluatedWidget.empty());
		// Uses the same display lines as `boundsFor`, so the size used for placement matches the
		// drawn and clickable box.
		CustomHudFeature.setWidgetScreenPosition(font, widget, displayLines(widget, value), width, height, x, y);
		return true;
	}

	private CustomHudFeature.WidgetPosition resolvedPosition(HudTextWidgetConfig widget, CustomHudFeature.EvaluatedWidget value) {
		return CustomHudFeature.resolveWidgetPosition(font, widget, displayLines(widget, value), width, height);
	}

	private List<net.minecraft.network.chat.Component> displayLines(HudTextWidgetConfig widget, CustomHudFeature.EvaluatedWidget value) {
		// With no evaluated lines, a one-line placeholder with the ghost's own text stands in for
		// sizing.
		if (!value.lines().isEmpty()) return value.lines();
		String prefix = widget.enabled ? "Conditional: " : "Hidden: ";
		return List.of(net.minecraft.network.chat.Component.literal(prefix + widget.name));
	}

	private int widgetIndexAt(double mouseX, double mouseY) {
		// Scans backwards because later widgets are drawn on top; the topmost one under the cursor
		// wins.
		for (int index = drafts.size() - 1; index >= 0; index--) {
			HudTextWidgetConfig widget = drafts.get(index);
			Bounds bounds = boundsFor(widget, evaluated.getOrDefault(widget.id, CustomHudFeature.EvaluatedWidget.empty()));
			if (bounds.contains(mouseX, mouseY)) return index;
		}
		return -1;
	}

	private int panelIndexAt(double mouseX, double mouseY) {
		if (!sidebarExpanded()) return -1;
		Bounds panel = panelBounds();
		if (!panel.contains(mouseX, mouseY)) return -1;
		int listTop = panel.y() + PANEL_HEADER_HEIGHT;
		int listBottom = panel.bottom() - PANEL_FOOTER_HEIGHT;
		if (mouseY < listTop || mouseY >= listBottom) return -1;
		// Row from the vertical offset: with listTop at 58, mouseY = 90 gives 32 / 26 = row 1.
		int rowPosition = (int) (mouseY - listTop) / (ROW_HEIGHT + ROW_GAP);
		int index = panelPage * rowsPerPage() + rowPosition;
		// Indices past the end fall on the empty tail of the last page.
		if (index < 0 || index >= drafts.size()) return -1;
		// The final containment check rejects the 2-pixel gaps between rows.
		return rowBounds(index).contains(mouseX, mouseY) ? index : -1;
	}

	private Bounds rowBounds(int index) {
		Bounds panel = panelBounds();
		// Row position within the current page; only meaningful for indices on that page.
		int row = index - panelPage * rowsPerPage();
		int y = panel.y() + PANEL_HEADER_HEIGHT + row * (ROW_HEIGHT + ROW_GAP);
		return new Bounds(panel.x() + 5, y, Math.max(1, panel.width() - 10), ROW_HEIGHT);
	}

	private static Bounds toggleBounds(Bounds row) {
		// The toggle is at most 42 wide and at most a third of the row.
		int width = Math.min(TOGGLE_WIDTH, Math.max(1, row.width() / 3));
		return new Bounds(row.right() - width - 3, row.y() + 3, width, Math.max(1, row.height() - 6));
	}

	private Bounds boundsFor(HudTextWidgetConfig widget, CustomHudFeature.EvaluatedWidget value) {
		// Padding grows with scale when a background is drawn: scale 1.5 gives ceil(4.5) = 5.
		int padding = widget.background ? Math.max(1, (int) Math.ceil(3.0F * widget.scale)) : 0;
		int labelWidth = font.width((widget.enabled ? "Conditional: " : "Hidden: ") + widget.name) + 6;
		var lines = displayLines(widget, value);
		CustomHudFeature.WidgetSize measured = CustomHudFeature.measureWidget(font, widget, lines);
		// No lines gives a placeholder at least 32 × 15; lines that are not shown are still sized
		// at least to the label; shown lines use the measured size.
		int renderedWidth = value.lines().isEmpty() ? Math.max(32, labelWidth) : Math.max(measured.width(), widget.enabled && value.visible() ? 1 : labelWidth);
		int renderedHeight = value.lines().isEmpty() ? 15 : Math.max(measured.height(), widget.enabled && value.visible() ? 1 : 15);
		CustomHudFeature.WidgetPosition position = resolvedPosition(widget, value);
		// The box is shifted out by the padding and capped at the screen size.
		return new Bounds(position.x() - padding, position.y() - padding, Math.min(renderedWidth, Math.max(1, width)), Math.min(renderedHeight, Math.max(1, height)));
	}

	private void select(int index) {
		// Callers reach this only with a non-empty list, since `Math.clamp` throws when the upper
		// bound is below zero.
		selectedIndex = Math.clamp(index, 0, drafts.size() - 1);
		ensureSelectionPageVisible();
		selectionChanged.accept(selectedIndex);
	}

	private void ensureSelectionPageVisible() {
		if (drafts.isEmpty()) {
			panelPage = 0;
			return;
		}
		// Switches to the page that holds the selection.
		panelPage = Math.clamp(selectedIndex / rowsPerPage(), 0, Math.max(0, pageCount() - 1));
	}

	private void changePage(int direction) {
		int count = pageCount();
		// Wraps around in both directions.
		if (count > 1) panelPage = Math.floorMod(panelPage + direction, count);
	}

	private int rowsPerPage() {
		// Example: height 240 leaves 240 − 30 − 28 − 27 = 155 pixels, giving 155 / 26 = 5 rows; at
		// least one row is always reported.
		int available = Math.max(ROW_HEIGHT, height - TOP_BAR_HEIGHT - PANEL_HEADER_HEIGHT - PANEL_FOOTER_HEIGHT);
		return Math.max(1, available / (ROW_HEIGHT + ROW_GAP));
	}

	private int pageCount() {
		// Ceiling division: 12 widgets at 5 rows give 3 pages, and an empty list still counts as 1
		// page.
		return Math.max(1, (drafts.size() + rowsPerPage() - 1) / rowsPerPage());
	}

	private boolean sidebarExpanded() {
		return !chromeHidden && !sidebarCollapsed;
	}

	private boolean isPointBlockedByChrome(double mouseX, double mouseY) {
		if (chromeHidden) return false;
		// The whole top-bar strip blocks, even where no button is drawn.
		if (mouseY >= 0 && mouseY < TOP_BAR_HEIGHT) return true;
		return sidebarCollapsed ? sidebarTabBounds().contains(mouseX, mouseY) : panelBounds().contains(mouseX, mouseY);
	}


	private Bounds panelBounds() {
		// A quarter of the width, clamped to 104–190 and no wider than width − 8; a width of 427
		// gives 106.
		int preferredWidth = Math.clamp(width / 4, 104, 190);
		int panelWidth = Math.min(preferredWidth, Math.max(1, width - 8));
		return new Bounds(Math.max(0, width - panelWidth), TOP_BAR_HEIGHT, panelWidth, Math.max(1, height - TOP_BAR_HEIGHT));
	}

	private Bounds sidebarTabBounds() {
		// The tab is 20–52 tall and sits 8 pixels below the top bar, clamped to stay on screen.
		int tabHeight = Math.min(52, Math.max(20, height / 5));
		int y = Math.clamp(TOP_BAR_HEIGHT + 8L, 0, Math.max(0, height - tabHeight));
		return new Bounds(Math.max(0, width - SIDEBAR_TAB_WIDTH), y, Math.min(SIDEBAR_TAB_WIDTH, Math.max(1, width)), tabHeight);
	}

	private void accept() {
		// Accepting keeps the in-place edits; it only reports the selection and leaves.
		selectionChanged.accept(selectedIndex);
		Minecraft.getInstance().gui.setScreen(returnScreen);
	}

	private void cancel() {
		// Only x, y and enabled are reverted, and only for ids in the snapshot; other fields stay
		// as edited.
		for (HudTextWidgetConfig widget : drafts) {
			OriginalState original = originalStates.get(widget.id);
			if (original != null) {
				widget.x = original.x();
				widget.y = original.y();
				widget.enabled = original.enabled();
			}
		}
		selectionChanged.accept(selectedIndex);
		Minecraft.getInstance().gui.setScreen(returnScreen);
	}

	@Override
	public void onClose() {
		// Closing by any route discards the placement edits, just like the × button.
		cancel();
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running behind the editor.
		return false;
	}

	private String trim(String text, int maximumWidth) {
		// Returns an empty string for widths of 1 or less, and the text unchanged if it already
		// fits.
		if (maximumWidth <= 1 || font.width(text) <= maximumWidth) return maximumWidth <= 1 ? "" : text;
		String result = text;
		while (result.length() > 1 && font.width(result + "…") > maximumWidth) result = result.substring(0, result.length() - 1);
		return result + "…";
	}

	private static void border(GuiGraphicsExtractor graphics, Bounds bounds, int color) {
		// Draws four 1-pixel edges inside the bounds, so the border never grows the box.
		graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.y() + 1, color);
		graphics.fill(bounds.x(), bounds.bottom() - 1, bounds.right(), bounds.bottom(), color);
		graphics.fill(bounds.x(), bounds.y(), bounds.x() + 1, bounds.bottom(), color);
		graphics.fill(bounds.right() - 1, bounds.y(), bounds.right(), bounds.bottom(), color);
	}

	private static HudTextWidgetConfig copy(HudTextWidgetConfig source) {
		// Only the fields listed here reach the preview; any other field keeps its default in the
		// copy.
		var copy = new HudTextWidgetConfig();
		copy.id = source.id;
		copy.name = source.name;
		copy.enabled = source.enabled;
		copy.template = source.template;
		copy.visibilityExpression = source.visibilityExpression;
		copy.anchor = source.anchor;
		copy.x = source.x;
		copy.y = source.y;
		copy.scale = source.scale;
		copy.color = source.color;
		copy.shadow = source.shadow;
		copy.background = source.background;
		copy.backgroundColor = source.backgroundColor;
		copy.refreshSeconds = source.refreshSeconds;
		return copy;
	}

	private record OriginalState(int x, int y, boolean enabled) {}

	private record Bounds(int x, int y, int width, int height) {
		/**
		 * Widths and heights below 1 count as 1, so every box covers at least one pixel.
		 */
		private int right() {
			return x + Math.max(1, width);
		}

		private int bottom() {
			return y + Math.max(1, height);
		}

		/**
		 * Half-open: a point on the right or bottom edge falls outside the box.
		 */
		private boolean contains(double mouseX, double mouseY) {
			return mouseX >= x && mouseX < right() && mouseY >= y && mouseY < bottom();
		}
	}
}
