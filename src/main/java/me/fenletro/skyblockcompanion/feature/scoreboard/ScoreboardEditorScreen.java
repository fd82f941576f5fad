/*
 * Builds a full-screen editor for the custom scoreboard configuration. It edits a draft taken from
 * ConfigManager and writes that draft back only when Done is pressed. Each tab switch, selection
 * change or toggle calls rebuildControls, which drops every widget and recreates the current tab's
 * widgets from the draft. extractRenderState draws panels, paged lists and captions around those
 * widgets, using the same layout() geometry that mouseClicked and mouseScrolled use for
 * hit-testing. Edits mark the whole-draft preview dirty, and tick evaluates it through the feature
 * after a 150 ms quiet period, while the selected row is previewed immediately. Data buttons send
 * the user to the Data tab, where a variable can be appended back into the chosen field.
 */
package me.fenletro.skyblockcompanion.feature.scoreboard;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import me.fenletro.skyblockcompanion.api.scoreboard.ScoreboardDataApi;
import me.fenletro.skyblockcompanion.api.scoreboard.ScoreboardProviderStatus;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.ScoreboardAlignment;
import me.fenletro.skyblockcompanion.config.ScoreboardAnchor;
import me.fenletro.skyblockcompanion.config.ScoreboardConfig;
import me.fenletro.skyblockcompanion.config.ScoreboardFallbackBehavior;
import me.fenletro.skyblockcompanion.config.ScoreboardIconType;
import me.fenletro.skyblockcompanion.config.ScoreboardProfileConfig;
import me.fenletro.skyblockcompanion.config.ScoreboardRowConfig;
import me.fenletro.skyblockcompanion.config.ScoreboardSectionConfig;
import me.fenletro.skyblockcompanion.feature.hudtext.editor.SyntaxTextArea;
import me.fenletro.skyblockcompanion.feature.hudtext.editor.VariableCatalog;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Widgets are never updated in place: their labels, enabled state and callbacks reflect the draft
 * as of the last rebuildControls call, so any change that alters a label must be followed by a
 * rebuild.
 */
public final class ScoreboardEditorScreen extends Screen {
	/**
	 * Height of the top tab strip; layout() starts the body 4px below it, and the tab buttons are
	 * placed at y=8 inside it.
	 */
	private static final int HEADER_HEIGHT = 38;
	/**
	 * Height of the bottom button strip; layout() subtracts it plus a 4px margin from the body
	 * height, and the footer buttons and status message are placed inside it.
	 */
	private static final int FOOTER_HEIGHT = 30;
	private static final int GAP = 6;
	/**
	 * Pixel pitch of one entry in every paged list; renderPagedList divides by it to draw rows and
	 * listIndexAt divides by it to hit-test them, so both must keep using the same value.
	 */
	private static final int LIST_ROW_HEIGHT = 20;
	/**
	 * Height of the strip at the top of the Rows property panel that shows the selected row's
	 * evaluated output; renderSelectedRowPreview fits at most two 10px lines into it.
	 */
	private static final int ROW_PREVIEW_HEIGHT = 24;
	private static final int TEXT_COLOR = 0xFFE6E6E6;
	private static final int MUTED_COLOR = 0xFF9A9AA4;
	private static final int ACCENT_COLOR = 0xFF4A78C2;
	private static final int GOOD_COLOR = 0xFFC3E88D;
	private static final int WARNING_COLOR = 0xFFFFCB6B;
	private static final int ERROR_COLOR = 0xFFFF6B6B;
	private static final int PANEL_COLOR = 0xF016161C;
	private static final int BORDER_COLOR = 0xFF353542;
	/**
	 * Limit on clipboard text length in characters, checked before parsing, so oversized text is
	 * rejected without handing it to Gson.
	 */
	private static final int MAX_IMPORTED_JSON_LENGTH = 1_000_000;
	/**
	 * One Gson instance serves both export and import, so exported text uses the same field
	 * mapping that the importer reads back.
	 */
	private static final Gson CONFIG_JSON = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * Screen that every exit path hands back to setScreen, whether the draft was saved or not.
	 */
	private final Screen parent;
	private final CustomScoreboardFeature feature;
	/**
	 * Object returned by the stored config's copy(); all widgets write straight into it, and
	 * saveAndClose is the only method here that passes it back into ConfigManager.
	 */
	private final ScoreboardConfig draft;

	/**
	 * Current top-level tab and Rows sub-page; rebuildControls and extractRenderState both switch
	 * on these two fields.
	 */
	private Tab tab = Tab.PROFILES;
	private RowPage rowPropertyPage = RowPage.BASIC;
	/**
	 * Selection indices point into the draft's lists and can fall out of range after list edits.
	 * The selectedProfile, selectedSection and selectedRow accessors return null for such values,
	 * and clampSelections pulls the indices back into range on init.
	 */
	private int selectedProfileIndex;
	private int selectedRowIndex;
	private int selectedSectionIndex;
	/**
	 * Index into the selected profile's sectionIds, which is the profile's render order. It is not
	 * an index into draft.sections.
	 */
	private int selectedProfileSectionIndex;
	/**
	 * Page counters are only floored at zero when scrolling. renderPagedList, listIndexAt and
	 * renderFullPreview clamp them to the last existing page, so an overscrolled value simply
	 * shows the last page.
	 */
	private int profileListPage;
	private int rowListPage;
	private int sectionListPage;
	private int variableListPage;
	private int providerListPage;
	private int previewPage;
	/**
	 * Recreated on each rebuild of the Data tab; the new box is seeded with the old box's text, so
	 * the search query survives rebuilds.
	 */
	private EditBox variableSearch;
	/**
	 * The current tab's large template editor, or null. Caption renderers place their label 12px
	 * above it, and insertSelectedVariable focuses it after inserting into a template.
	 */
	private SyntaxTextArea primaryTextArea;
	private VariableCatalog.Entry selectedVariable;
	/**
	 * Field chosen through a Data button. When null, effectiveDataTarget falls back to the
	 * selected row's template.
	 */
	private DataTarget dataTarget;
	/**
	 * Compared with each provider id's toString(). The empty default matches no provider until one
	 * is clicked.
	 */
	private String selectedProviderId = "";
	private String inspectedValue = "Select a variable to inspect its current value.";
	private String message = "Changes are stored only when Save is pressed.";

	/**
	 * Latest whole-draft evaluation. It is replaced by the callback handed to
	 * feature.evaluatePreview and read by both preview renderers.
	 */
	private EvaluatedScoreboard preview = EvaluatedScoreboard.empty();
	/**
	 * Entries produced for the selected row by feature.evaluateRowPreview. While this list is
	 * empty, rowPreviewMessage is drawn in its place.
	 */
	private List<EvaluatedScoreboard.Entry> rowPreview = List.of();
	private String rowPreviewMessage = "Editing preview";
	/**
	 * Debounce state: previewDirty marks a pending whole-draft evaluation, and previewDueNanos is
	 * the System.nanoTime value after which tick may run it.
	 */
	private boolean previewDirty = true;
	private long previewDueNanos;

	/**
	 * Only feature is null-checked. parent is passed unchanged to setScreen when the screen
	 * closes.
	 */
	public ScoreboardEditorScreen(final Screen parent, final CustomScoreboardFeature feature) {
		super(Component.literal("Custom Scoreboard Editor"));
		this.parent = parent;
		this.feature = Objects.requireNonNull(feature, "feature");
		// The draft is copied once, at construction, so reopening the editor after a Cancel starts
		// again from the stored configuration.
		this.draft = ConfigManager.get().scoreboard.copy();
	}

	@Override
	protected void init() {
		// Sanitizing and clamping run before any widgets are built, so that the selected profile,
		// section and row resolve against the current draft lists. init also runs again when the
		// screen is re-initialised, for example after a window resize.
		this.clampSelections();
		this.rebuildControls();
		// Schedules a fresh whole-draft evaluation and requests the row preview at once.
		this.requestPreviewDebounced();
	}

	@Override
	public void tick() {
		super.tick();
		// Runs the pending whole-draft evaluation once the debounce deadline has passed. The flag
		// is cleared before the call, so an edit made after this point sets it again and schedules
		// another run.
		if (this.previewDirty && System.nanoTime() >= this.previewDueNanos) {
			this.previewDirty = false;
			this.feature.evaluatePreview(this.draft, result -> this.preview = result);
		}
	}

	private void rebuildControls() {
		// Rebuilding is how toggle labels, bracketed tab labels, enabled states and selections
		// take effect. primaryTextArea is reset because only the syntaxArea builders assign it
		// again, and a stale reference would misplace captions.
		this.clearWidgets();
		this.primaryTextArea = null;
		final Layout layout = this.layout();
		this.addTabButtons(layout);
		switch (this.tab) {
			case SETTINGS -> this.addSettingsControls(layout);
			case PROFILES -> this.addProfileControls(layout);
			case SECTIONS -> this.addSectionControls(layout);
			case ROWS -> this.addRowControls(layout);
			case VARIABLES -> this.addVariableControls(layout);
			case PROVIDERS -> this.addProviderControls(layout);
			// The Preview tab has no controls of its own beyond the tab and footer buttons; its
			// content is drawn by renderFullPreview and paged with the mouse wheel.
			default -> {
			}
		}
		this.addFooterButtons();
	}

	private void addTabButtons(final Layout layout) {
		int x = 7;
		final int available = Math.max(1, this.width - 14);
		// Splits the width left after 7px margins evenly among all tabs, with 3px gaps between
		// them. For example, a width of 400 gives available 386 and (386 - 6 * 3) / 7 = 52px per
		// button. The current tab's label is wrapped in brackets.
		final int buttonWidth = Math.max(1, (available - (Tab.values().length - 1) * 3) / Tab.values().length);
		for (final Tab value : Tab.values()) {
			final Button button = button(x, 8, buttonWidth, this.tab == value ? "[" + value.label + "]" : value.label, ignored -> {
				this.tab = value;
				this.rebuildControls();
				// Entering the Preview tab evaluates the draft immediately instead of waiting for
				// the debounce deadline.
				if (this.tab == Tab.PREVIEW) {
					this.requestPreviewNow();
				}
			});
			this.addRenderableWidget(button);
			x += buttonWidth + 3;
		}
	}

	private void addFooterButtons() {
		// Buttons sit 5px inside the footer strip. Restore defaults is on the left, and Cancel and
		// Done are right-aligned with a 10px gap between them.
		final int y = Math.max(0, this.height - FOOTER_HEIGHT + 5);
		this.addRenderableWidget(button(7, y, Math.min(112, Math.max(1, this.width / 4)), "Restore defaults", ignored -> {
			// Replaces the draft's contents with a fresh ScoreboardConfig, moves the profile, row
			// and section selections back to the first entries, and clears the data target, whose
			// lambdas capture objects from the replaced lists.
			this.draft.replaceWith(new ScoreboardConfig());
			this.selectedProfileIndex = 0;
			this.selectedRowIndex = 0;
			this.selectedSectionIndex = 0;
			this.dataTarget = null;
			this.message = "Restored the built-in Global and Dungeon draft profiles.";
			this.requestPreviewDebounced();
			this.rebuildControls();
		}));

		final int cancelWidth = Math.min(82, Math.max(1, this.width / 5));
		final int saveWidth = Math.min(82, Math.max(1, this.width / 5));
		this.addRenderableWidget(button(Math.max(0, this.width - cancelWidth - saveWidth - 17), y, cancelWidth, "Cancel", ignored -> this.closeWithoutSaving()));
		this.addRenderableWidget(button(Math.max(0, this.width - saveWidth - 7), y, saveWidth, CommonComponents.GUI_DONE.getString(), ignored -> this.saveAndClose()));
	}

	private void addSettingsControls(final Layout layout) {
		// Three columns: behaviour on the left, position and sizing in the centre, style and JSON
		// transfer on the right. Each y step here matches a caption offset in
		// renderSettingsLabels, so moving a field means moving its caption as well.
		final Rect behavior = layout.left();
		int x = behavior.x() + 8;
		int width = Math.max(1, behavior.width() - 16);
		int y = behavior.y() + 25;
		// Each toggle flips one draft flag and then rebuilds, so that the button text shows the
		// new state.
		this.addRenderableWidget(button(x, y, width, 18, this.draft.enabled ? "Custom scoreboard enabled" : "Custom scoreboard disabled", ignored -> {
			this.draft.enabled = !this.draft.enabled;
			this.requestPreviewDebounced();
			this.rebuildControls();
		}));
		y += 24;
		this.addRenderableWidget(button(x, y, width, 18, this.draft.hideVanillaScoreboard ? "Vanilla scoreboard hidden" : "Vanilla scoreboard visible", ignored -> {
			this.draft.hideVanillaScoreboard = !this.draft.hideVanillaScoreboard;
			this.rebuildControls();
		}));
		y += 24;
		this.addRenderableWidget(button(x, y, width, 18, this.draft.hideWithDebugScreen ? "Hidden with F3" : "Visible with F3", ignored -> {
			this.draft.hideWithDebugScreen = !this.draft.hideWithDebugScreen;
			this.rebuildControls();
		}));
		y += 34;
		final EditBox refresh = this.editBox(x, y, width, "Default refresh seconds", decimal(this.draft.defaultRefreshSeconds), 12);
		// Numeric responders go through parseInteger or parseDouble, which ignore unparsable or
		// non-finite text. The draft therefore keeps its last valid value while the box still
		// shows what was typed.
		refresh.setResponder(value -> parseDouble(value, parsed -> {
			this.draft.defaultRefreshSeconds = parsed;
			this.requestPreviewDebounced();
		}));
		this.addRenderableWidget(refresh);
		y += 34;
		// Cycles through the ScoreboardAnchor values in declaration order, wrapping back to the
		// first one, using next().
		this.addRenderableWidget(button(x, y, width, 18, "Anchor: " + this.draft.anchor.name().toLowerCase(Locale.ROOT).replace('_', ' '), ignored -> {
			this.draft.anchor = next(this.draft.anchor, ScoreboardAnchor.values());
			this.rebuildControls();
		}));

		final Rect position = layout.center();
		x = position.x() + 8;
		width = Math.max(1, position.width() - 16);
		// Two-column split with a 4px gap, where the right field takes the remainder so an odd
		// width is not lost. For example, a width of 101 gives 48 and 49.
		int half = Math.max(1, (width - 4) / 2);
		y = position.y() + 25;
		final EditBox horizontal = this.editBox(x, y, half, "Horizontal offset", Integer.toString(this.draft.x), 6);
		// The offset, scale, padding and row-spacing responders write the draft without calling
		// requestPreviewDebounced.
		horizontal.setResponder(value -> parseInteger(value, parsed -> this.draft.x = parsed));
		this.addRenderableWidget(horizontal);
		final EditBox vertical = this.editBox(x + half + 4, y, Math.max(1, width - half - 4), "Vertical offset", Integer.toString(this.draft.y), 6);
		vertical.setResponder(value -> parseInteger(value, parsed -> this.draft.y = parsed));
		this.addRenderableWidget(vertical);
		y += 34;
		final EditBox scale = this.editBox(x, y, width, "Scale", decimal(this.draft.scale), 12);
		// The parsed double is narrowed to float because that is the type of the draft's scale
		// field.
		scale.setResponder(value -> parseDouble(value, parsed -> this.draft.scale = (float) parsed));
		this.addRenderableWidget(scale);
		y += 34;
		final EditBox padding = this.editBox(x, y, half, "Padding", Integer.toString(this.draft.padding), 3);
		padding.setResponder(value -> parseInteger(value, parsed -> this.draft.padding = parsed));
		this.addRenderableWidget(padding);
		final EditBox spacing = this.editBox(x + half + 4, y, Math.max(1, width - half - 4), "Row spacing", Integer.toString(this.draft.rowSpacing), 3);
		spacing.setResponder(value -> parseInteger(value, parsed -> this.draft.rowSpacing = parsed));
		this.addRenderableWidget(spacing);
		y += 34;
		final EditBox maximumWidth = this.editBox(x, y, half, "Maximum width (0 = automatic)", Integer.toString(this.draft.maximumWidth), 4);
		maximumWidth.setResponder(value -> parseInteger(value, parsed -> {
			this.draft.maximumWidth = parsed;
			this.requestPreviewDebounced();
		}));
		this.addRenderableWidget(maximumWidth);
		final EditBox maximumHeight = this.editBox(x + half + 4, y, Math.max(1, width - half - 4), "Maximum height (0 = automatic)", Integer.toString(this.draft.maximumHeight), 4);
		maximumHeight.setResponder(value -> parseInteger(value, parsed -> {
			this.draft.maximumHeight = parsed;
			this.requestPreviewDebounced();
		}));
		this.addRenderableWidget(maximumHeight);

		final Rect style = layout.right();
		x = style.x() + 8;
		width = Math.max(1, style.width() - 16);
		half = Math.max(1, (width - 4) / 2);
		y = style.y() + 25;
		this.addRenderableWidget(button(x, y, half, 18, this.draft.shadow ? "Shadow: yes" : "Shadow: no", ignored -> {
			this.draft.shadow = !this.draft.shadow;
			this.rebuildControls();
		}));
		this.addRenderableWidget(button(x + half + 4, y, Math.max(1, width - half - 4), 18, this.draft.background ? "Background: yes" : "Background: no", ignored -> {
			this.draft.background = !this.draft.background;
			this.rebuildControls();
		}));
		y += 34;
		// Shown as eight uppercase hex digits by color() and read back by parseColor, which also
		// accepts a leading # or 0x.
		final EditBox backgroundColor = this.editBox(x, y, width, "Background ARGB", color(this.draft.backgroundColor), 10);
		backgroundColor.setResponder(value -> parseColor(value, parsed -> this.draft.backgroundColor = parsed));
		this.addRenderableWidget(backgroundColor);
		y += 34;
		this.addRenderableWidget(button(x, y, width, 18, this.draft.clipOverflow ? "Overflow clipping: enabled" : "Overflow clipping: disabled", ignored -> {
			this.draft.clipOverflow = !this.draft.clipOverflow;
			this.rebuildControls();
		}));
		y += 30;
		// Export and import both go through the system clipboard and act on the entire draft, not
		// just this tab.
		this.addRenderableWidget(button(x, y, half, 18, "Export JSON", ignored -> this.exportDraft()));
		this.addRenderableWidget(button(x + half + 4, y, Math.max(1, width - half - 4), 18, "Import JSON", ignored -> this.importDraft()));
	}

	private void addProfileControls(final Layout layout) {
		// The list buttons are built even when no profile is selected; the property fields and
		// section-order buttons appear only for a valid selection. The responders capture the
		// profile object itself, so they keep writing to it even if the list is reordered before
		// the next rebuild.
		this.addProfileListButtons(layout.left());
		final ScoreboardProfileConfig profile = this.selectedProfile();
		if (profile == null) {
			return;
		}

		final Rect panel = layout.center();
		final int x = panel.x() + 8;
		final int fieldWidth = Math.max(1, panel.width() - 16);
		int y = panel.y() + 25;
		final EditBox name = this.editBox(x, y, fieldWidth, "Profile name", profile.name, 128);
		name.setResponder(value -> {
			profile.name = value;
			this.requestPreviewDebounced();
		});
		this.addRenderableWidget(name);
		y += 34;
		final int half = Math.max(1, (fieldWidth - 4) / 2);
		final EditBox priority = this.editBox(x, y, half, "Profile priority", Integer.toString(profile.priority), 12);
		priority.setResponder(value -> parseInteger(value, parsed -> {
			profile.priority = parsed;
			this.requestPreviewDebounced();
		}));
		this.addRenderableWidget(priority);
		this.addRenderableWidget(button(x + half + 4, y, Math.max(1, fieldWidth - half - 4), 18, profile.enabled ? "Enabled: yes" : "Enabled: no", ignored -> {
			profile.enabled = !profile.enabled;
			this.requestPreviewDebounced();
			this.rebuildControls();
		}));
		y += 24;
		this.addRenderableWidget(button(x, y, fieldWidth, 18, profile.globalFallback ? "Global fallback: yes" : "Global fallback: no", ignored -> {
			// Behaves as a radio choice. Turning the flag on first clears it on every profile, so
			// only this one ends up flagged. Pressing it on a profile that is already flagged
			// changes nothing, so the flag cannot be switched off from here.
			if (!profile.globalFallback) {
				this.draft.profiles.forEach(candidate -> candidate.globalFallback = false);
				profile.globalFallback = true;
			}
			this.requestPreviewDebounced();
			this.rebuildControls();
		}));
		y += 34;
		// Leaves 44px on the right for the 40px Data button plus a 4px gap.
		final int expressionWidth = Math.max(1, fieldWidth - 44);
		final EditBox activation = this.editBox(x, y, expressionWidth, "Profile activation expression", profile.activationExpression, 4096);
		activation.setResponder(value -> {
			profile.activationExpression = value;
			this.requestPreviewDebounced();
		});
		this.addRenderableWidget(activation);
		// The target records that the user returns to the Profiles tab after insertion, and marks
		// this field as an expression rather than a template, so variables are inserted without
		// the ${} wrapper.
		this.addDataTargetButton(x + expressionWidth + 4, y, 40, this.target("profile activation", false, Tab.PROFILES, RowPage.BASIC, () -> profile.activationExpression, value -> profile.activationExpression = value));
		y += 34;
		// The title template editor fills the rest of the centre panel, but is never shorter than
		// 30px.
		this.primaryTextArea = this.syntaxArea(x, y, fieldWidth, Math.max(30, panel.bottom() - y - 8), "Profile title template", profile.titleTemplate, value -> {
			profile.titleTemplate = value;
			this.requestPreviewDebounced();
		});
		this.addRenderableWidget(this.primaryTextArea);

		// Remove, Move ↑ and Move ↓ act on selectedProfileSectionIndex, which is the profile's own
		// ordering. They sit along the bottom of the upper right region whose list is drawn by
		// renderProfileSectionList.
		final Rect sectionPanel = profileSectionsRect(layout.right());
		final int buttonY = sectionPanel.bottom() - 25;
		// Three buttons with gaps of 3px plus a 7px left inset; the last button takes whatever
		// width remains.
		final int buttonWidth = Math.max(1, (sectionPanel.width() - 20) / 3);
		this.addRenderableWidget(button(sectionPanel.x() + 7, buttonY, buttonWidth, 18, "Remove", ignored -> this.removeProfileSection()));
		this.addRenderableWidget(button(sectionPanel.x() + 10 + buttonWidth, buttonY, buttonWidth, 18, "Move ↑", ignored -> this.moveProfileSection(-1)));
		this.addRenderableWidget(button(sectionPanel.x() + 13 + buttonWidth * 2, buttonY, Math.max(1, sectionPanel.width() - buttonWidth * 2 - 20), 18, "Move ↓", ignored -> this.moveProfileSection(1)));
	}

	private void addSectionControls(final Layout layout) {
		// The section list stays in the left panel and the editable properties go in the right
		// panel. The centre panel is left to renderSectionUsage.
		this.addSectionListButtons(layout.left());
		final ScoreboardSectionConfig section = this.selectedSection();
		if (section == null) {
			return;
		}

		final Rect panel = layout.right();
		final int x = panel.x() + 8;
		final int width = Math.max(1, panel.width() - 16);
		int y = panel.y() + 25;
		final EditBox name = this.editBox(x, y, width, "Section name", section.name, 128);
		name.setResponder(value -> section.name = value);
		this.addRenderableWidget(name);
		y += 34;
		final int expressionWidth = Math.max(1, width - 44);
		// Width 44px narrower than the panel so that the Data button fits beside it; the returned
		// target points back to the Sections tab.
		final EditBox visibility = this.editBox(x, y, expressionWidth, "Section visibility expression", section.visibilityExpression, 4096);
		visibility.setResponder(value -> {
			section.visibilityExpression = value;
			this.requestPreviewDebounced();
		});
		this.addRenderableWidget(visibility);
		this.addDataTargetButton(x + expressionWidth + 4, y, 40, this.target("section visibility", false, Tab.SECTIONS, RowPage.BASIC, () -> section.visibilityExpression, value -> section.visibilityExpression = value));
		y += 34;
		// Three columns with 4px gaps, where the last column takes the remainder. For example, a
		// width of 202 gives 64, 64 and 66.
		final int third = Math.max(1, (width - 8) / 3);
		final EditBox before = this.editBox(x, y, third, "Spacing before", Integer.toString(section.spacingBefore), 3);
		before.setResponder(value -> parseInteger(value, parsed -> {
			section.spacingBefore = parsed;
			this.requestPreviewDebounced();
		}));
		this.addRenderableWidget(before);
		final EditBox after = this.editBox(x + third + 4, y, third, "Spacing after", Integer.toString(section.spacingAfter), 3);
		after.setResponder(value -> parseInteger(value, parsed -> {
			section.spacingAfter = parsed;
			this.requestPreviewDebounced();
		}));
		this.addRenderableWidget(after);
		this.addRenderableWidget(button(x + (third + 4) * 2, y, Math.max(1, width - third * 2 - 8), 18, section.divider ? "Divider: yes" : "Divider: no", ignored -> {
			section.divider = !section.divider;
			this.requestPreviewDebounced();
			this.rebuildControls();
		}));
		// The larger step leaves room for the header-template caption drawn 12px above the text
		// area.
		y += 44;
		this.primaryTextArea = this.syntaxArea(x, y, width, Math.max(30, panel.bottom() - y - 8), "Section header template", section.headerTemplate, value -> {
			section.headerTemplate = value;
			this.requestPreviewDebounced();
		});
		this.addRenderableWidget(this.primaryTextArea);
	}

	private void addRowControls(final Layout layout) {
		// The row list goes in the centre panel because the left panel keeps showing the section
		// list, and the rows listed are always those of the selected section.
		this.addRowListButtons(layout.center());
		final ScoreboardRowConfig row = this.selectedRow();
		if (row == null) {
			return;
		}

		final Rect panel = layout.right();
		int tabX = panel.x() + 7;
		final int available = Math.max(1, panel.width() - 14);
		// Subtracting 9 reserves the three 3px gaps between the four RowPage buttons. Each button
		// switches the property group built below and then rebuilds.
		final int pageWidth = Math.max(1, (available - 9) / RowPage.values().length);
		for (final RowPage page : RowPage.values()) {
			this.addRenderableWidget(button(tabX, panel.y() + 6, pageWidth, 18, this.rowPropertyPage == page ? "[" + page.label + "]" : page.label, ignored -> {
				this.rowPropertyPage = page;
				this.rebuildControls();
			}));
			tabX += pageWidth + 3;
		}

		switch (this.rowPropertyPage) {
			// The switch has a case for each of the four RowPage constants, and each case builds
			// one property group into the right panel.
			case BASIC -> this.addBasicRowControls(panel, row);
			case REPEAT -> this.addRepeatRowControls(panel, row);
			case PROGRESS -> this.addProgressRowControls(panel, row);
			case ICON -> this.addIconRowControls(panel, row);
		}
	}

	private void addBasicRowControls(final Rect panel, final ScoreboardRowConfig row) {
		final int x = panel.x() + 8;
		final int width = Math.max(1, panel.width() - 16);
		// Fields start 56px down, below the page buttons at +6 and the row preview strip that
		// renderSelectedRowPreview draws from +26.
		int y = panel.y() + 56;
		final EditBox name = this.editBox(x, y, width, "Row name", row.name, 128);
		name.setResponder(value -> row.name = value);
		this.addRenderableWidget(name);
		y += 30;
		final int expressionWidth = Math.max(1, width - 44);
		final EditBox visibility = this.editBox(x, y, expressionWidth, "Row visibility expression", row.visibilityExpression, 4096);
		visibility.setResponder(value -> {
			row.visibilityExpression = value;
			this.requestPreviewDebounced();
		});
		this.addRenderableWidget(visibility);
		this.addDataTargetButton(x + expressionWidth + 4, y, 40, this.target("row visibility", false, Tab.ROWS, RowPage.BASIC, () -> row.visibilityExpression, value -> row.visibilityExpression = value));
		y += 30;
		final int half = Math.max(1, (width - 4) / 2);
		final EditBox refresh = this.editBox(x, y, half, "Refresh seconds", decimal(row.refreshSeconds), 12);
		refresh.setResponder(value -> parseDouble(value, parsed -> {
			row.refreshSeconds = parsed;
			this.requestPreviewDebounced();
		}));
		this.addRenderableWidget(refresh);
		final EditBox stale = this.editBox(x + half + 4, y, Math.max(1, width - half - 4), "Maximum stale seconds", decimal(row.maximumStaleSeconds), 12);
		stale.setResponder(value -> parseDouble(value, parsed -> {
			row.maximumStaleSeconds = parsed;
			this.requestPreviewDebounced();
		}));
		this.addRenderableWidget(stale);
		y += 24;
		final int third = Math.max(1, (width - 8) / 3);
		// Enabled, alignment and fallback behaviour share one row of three buttons. The last two
		// cycle through their enum's values with next().
		this.addRenderableWidget(button(x, y, third, 18, row.enabled ? "Enabled" : "Disabled", ignored -> {
			row.enabled = !row.enabled;
			this.requestPreviewDebounced();
			this.rebuildControls();
		}));
		this.addRenderableWidget(button(x + third + 4, y, third, 18, "Align: " + row.alignment.name().toLowerCase(Locale.ROOT), ignored -> {
			row.alignment = next(row.alignment, ScoreboardAlignment.values());
			this.requestPreviewDebounced();
			this.rebuildControls();
		}));
		this.addRenderableWidget(button(x + (third + 4) * 2, y, Math.max(1, width - third * 2 - 8), 18, "Fallback: " + row.fallbackBehavior.name().toLowerCase(Locale.ROOT), ignored -> {
			row.fallbackBehavior = next(row.fallbackBehavior, ScoreboardFallbackBehavior.values());
			this.requestPreviewDebounced();
			this.rebuildControls();
		}));
		y += 30;
		// The fallback template's target is marked as a template, so variables inserted into it
		// are wrapped in ${}, just like the main row template.
		final EditBox fallback = this.editBox(x, y, expressionWidth, "Fallback template", row.fallbackTemplate, 8192);
		fallback.setResponder(value -> {
			row.fallbackTemplate = value;
			this.requestPreviewDebounced();
		});
		this.addRenderableWidget(fallback);
		this.addDataTargetButton(x + expressionWidth + 4, y, 40, this.target("fallback template", true, Tab.ROWS, RowPage.BASIC, () -> row.fallbackTemplate, value -> row.fallbackTemplate = value));
		y += 32;
		// The main row template editor takes the remaining height, with a minimum of 30px. It is
		// also the default insertion target when no Data button was pressed.
		this.primaryTextArea = this.syntaxArea(x, y, width, Math.max(30, panel.bottom() - y - 8), "Row text template", row.template, value -> {
			row.template = value;
			this.requestPreviewDebounced();
		});
		this.addRenderableWidget(this.primaryTextArea);
	}

	/**
	 * Repeater settings: a collection expression plus the names bound to each item and its index.
	 * The limit field accepts at most three characters.
	 */
	private void addRepeatRowControls(final Rect panel, final ScoreboardRowConfig row) {
		final int x = panel.x() + 8;
		final int width = Math.max(1, panel.width() - 16);
		int y = panel.y() + 60;
		// Fields start 60px down, below the page buttons and the preview strip; renderRowLabels
		// places the captions of these pages 8px above each field.
		this.addRenderableWidget(button(x, y, width, 18, row.repeat.enabled ? "Repeater enabled" : "Repeater disabled", ignored -> {
			row.repeat.enabled = !row.repeat.enabled;
			this.requestPreviewDebounced();
			this.rebuildControls();
		}));
		y += 34;
		final int expressionWidth = Math.max(1, width - 44);
		final EditBox expression = this.editBox(x, y, expressionWidth, "Collection expression", row.repeat.expression, 4096);
		expression.setResponder(value -> {
			row.repeat.expression = value;
			this.requestPreviewDebounced();
		});
		this.addRenderableWidget(expression);
		this.addDataTargetButton(x + expressionWidth + 4, y, 40, this.target("repeat collection", false, Tab.ROWS, RowPage.REPEAT, () -> row.repeat.expression, value -> row.repeat.expression = value));
		y += 34;
		final int half = Math.max(1, (width - 4) / 2);
		final EditBox item = this.editBox(x, y, half, "Item variable", row.repeat.itemVariable, 64);
		item.setResponder(value -> {
			row.repeat.itemVariable = value;
			this.requestPreviewDebounced();
		});
		this.addRenderableWidget(item);
		final EditBox index = this.editBox(x + half + 4, y, Math.max(1, width - half - 4), "Index variable", row.repeat.indexVariable, 64);
		index.setResponder(value -> {
			row.repeat.indexVariable = value;
			this.requestPreviewDebounced();
		});
		this.addRenderableWidget(index);
		y += 34;
		final EditBox limit = this.editBox(x, y, width, "Maximum repeated rows", Integer.toString(row.repeat.limit), 3);
		limit.setResponder(value -> parseInteger(value, parsed -> {
			row.repeat.limit = parsed;
			this.requestPreviewDebounced();
		}));
		this.addRenderableWidget(limit);
	}

	private void addProgressRowControls(final Rect panel, final ScoreboardRowConfig row) {
		final int x = panel.x() + 8;
		final int width = Math.max(1, panel.width() - 16);
		int y = panel.y() + 60;
		final int half = Math.max(1, (width - 4) / 2);
		this.addRenderableWidget(button(x, y, half, 18, row.progressBar.enabled ? "Progress enabled" : "Progress disabled", ignored -> {
			row.progressBar.enabled = !row.progressBar.enabled;
			this.requestPreviewDebounced();
			this.rebuildControls();
		}));
		this.addRenderableWidget(button(x + half + 4, y, Math.max(1, width - half - 4), 18, row.progressBar.hideWhenUnavailable ? "Hide unavailable" : "Show unavailable", ignored -> {
			row.progressBar.hideWhenUnavailable = !row.progressBar.hideWhenUnavailable;
			this.requestPreviewDebounced();
			this.rebuildControls();
		}));
		y += 34;
		final int expressionWidth = Math.max(1, width - 44);
		final EditBox value = this.editBox(x, y, expressionWidth, "Progress value expression", row.progressBar.valueExpression, 4096);
		value.setResponder(newValue -> {
			row.progressBar.valueExpression = newValue;
			this.requestPreviewDebounced();
		});
		this.addRenderableWidget(value);
		this.addDataTargetButton(x + expressionWidth + 4, y, 40, this.target("progress value", false, Tab.ROWS, RowPage.PROGRESS, () -> row.progressBar.valueExpression, newValue -> row.progressBar.valueExpression = newValue));
		y += 34;
		// The minimum and maximum expressions share a row, and each has its own 36px Data button
		// with a 2px gap, hence a field width of half - 38.
		final int minimumFieldWidth = Math.max(1, half - 38);
		final EditBox minimum = this.editBox(x, y, minimumFieldWidth, "Minimum expression", row.progressBar.minimumExpression, 4096);
		minimum.setResponder(newValue -> {
			row.progressBar.minimumExpression = newValue;
			this.requestPreviewDebounced();
		});
		this.addRenderableWidget(minimum);
		this.addDataTargetButton(x + minimumFieldWidth + 2, y, 36, this.target("progress minimum", false, Tab.ROWS, RowPage.PROGRESS, () -> row.progressBar.minimumExpression, newValue -> row.progressBar.minimumExpression = newValue));
		final int maximumX = x + half + 4;
		final int maximumWidth = Math.max(1, width - half - 4);
		final int maximumFieldWidth = Math.max(1, maximumWidth - 38);
		final EditBox maximum = this.editBox(maximumX, y, maximumFieldWidth, "Maximum expression", row.progressBar.maximumExpression, 4096);
		maximum.setResponder(newValue -> {
			row.progressBar.maximumExpression = newValue;
			this.requestPreviewDebounced();
		});
		this.addRenderableWidget(maximum);
		this.addDataTargetButton(maximumX + maximumFieldWidth + 2, y, 36, this.target("progress maximum", false, Tab.ROWS, RowPage.PROGRESS, () -> row.progressBar.maximumExpression, newValue -> row.progressBar.maximumExpression = newValue));
		y += 34;
		// The progress text template is the only template on this page, so it is the only one
		// whose target passes true and gets ${} insertions.
		final EditBox text = this.editBox(x, y, expressionWidth, "Progress text template", row.progressBar.textTemplate, 8192);
		text.setResponder(valueText -> {
			row.progressBar.textTemplate = valueText;
			this.requestPreviewDebounced();
		});
		this.addRenderableWidget(text);
		this.addDataTargetButton(x + expressionWidth + 4, y, 40, this.target("progress text template", true, Tab.ROWS, RowPage.PROGRESS, () -> row.progressBar.textTemplate, valueText -> row.progressBar.textTemplate = valueText));
		y += 34;
		final EditBox barWidth = this.editBox(x, y, half, "Bar width", Integer.toString(row.progressBar.width), 4);
		barWidth.setResponder(number -> parseInteger(number, parsed -> {
			row.progressBar.width = parsed;
			this.requestPreviewDebounced();
		}));
		this.addRenderableWidget(barWidth);
		final EditBox barHeight = this.editBox(x + half + 4, y, Math.max(1, width - half - 4), "Bar height", Integer.toString(row.progressBar.height), 3);
		barHeight.setResponder(number -> parseInteger(number, parsed -> {
			row.progressBar.height = parsed;
			this.requestPreviewDebounced();
		}));
		this.addRenderableWidget(barHeight);
		y += 34;
		// The bar's two colours use the same hex text format as the scoreboard background colour.
		final EditBox foreground = this.editBox(x, y, half, "Foreground ARGB", color(row.progressBar.foregroundColor), 10);
		foreground.setResponder(textColor -> parseColor(textColor, parsed -> {
			row.progressBar.foregroundColor = parsed;
			this.requestPreviewDebounced();
		}));
		this.addRenderableWidget(foreground);
		final EditBox background = this.editBox(x + half + 4, y, Math.max(1, width - half - 4), "Background ARGB", color(row.progressBar.backgroundColor), 10);
		background.setResponder(textColor -> parseColor(textColor, parsed -> {
			row.progressBar.backgroundColor = parsed;
			this.requestPreviewDebounced();
		}));
		this.addRenderableWidget(background);
	}

	/**
	 * The expression box's placeholder depends on the icon type at build time. Changing the type
	 * rebuilds the controls, so the placeholder follows the type.
	 */
	private void addIconRowControls(final Rect panel, final ScoreboardRowConfig row) {
		final int x = panel.x() + 8;
		final int width = Math.max(1, panel.width() - 16);
		int y = panel.y() + 60;
		this.addRenderableWidget(button(x, y, width, 18, row.icon.enabled ? "Icon enabled" : "Icon disabled", ignored -> {
			row.icon.enabled = !row.icon.enabled;
			this.requestPreviewDebounced();
			this.rebuildControls();
		}));
		y += 34;
		this.addRenderableWidget(button(x, y, width, 18, "Type: " + row.icon.type.name().toLowerCase(Locale.ROOT).replace('_', ' '), ignored -> {
			row.icon.type = next(row.icon.type, ScoreboardIconType.values());
			this.requestPreviewDebounced();
			this.rebuildControls();
		}));
		y += 34;
		final int expressionWidth = Math.max(1, width - 44);
		final EditBox expression = this.editBox(x, y, expressionWidth, iconExpressionPlaceholder(row.icon.type), row.icon.expression, 4096);
		expression.setResponder(value -> {
			row.icon.expression = value;
			this.requestPreviewDebounced();
		});
		this.addRenderableWidget(expression);
		this.addDataTargetButton(x + expressionWidth + 4, y, 40, this.target("icon expression", false, Tab.ROWS, RowPage.ICON, () -> row.icon.expression, value -> row.icon.expression = value));
		y += 34;
		final int half = Math.max(1, (width - 4) / 2);
		final EditBox size = this.editBox(x, y, half, "Icon size", Integer.toString(row.icon.size), 3);
		size.setResponder(value -> parseInteger(value, parsed -> {
			row.icon.size = parsed;
			this.requestPreviewDebounced();
		}));
		this.addRenderableWidget(size);
		final EditBox spacing = this.editBox(x + half + 4, y, Math.max(1, width - half - 4), "Icon spacing", Integer.toString(row.icon.spacing), 3);
		spacing.setResponder(value -> parseInteger(value, parsed -> {
			row.icon.spacing = parsed;
			this.requestPreviewDebounced();
		}));
		this.addRenderableWidget(spacing);
		y += 34;
		this.addRenderableWidget(button(x, y, half, 18, row.icon.showItemCount ? "Item count: shown" : "Item count: hidden", ignored -> {
			row.icon.showItemCount = !row.icon.showItemCount;
			this.requestPreviewDebounced();
			this.rebuildControls();
		}));
		this.addRenderableWidget(button(x + half + 4, y, Math.max(1, width - half - 4), 18, row.icon.showPlayerHat ? "Player hat: shown" : "Player hat: hidden", ignored -> {
			row.icon.showPlayerHat = !row.icon.showPlayerHat;
			this.requestPreviewDebounced();
			this.rebuildControls();
		}));
		y += 34;
		final int third = Math.max(1, (width - 8) / 3);
		// Texture coordinates and sizes are laid out in two rows of three fields each; all of them
		// are parsed as integers.
		final EditBox textureU = this.editBox(x, y, third, "Texture U", Integer.toString(row.icon.textureU), 4);
		textureU.setResponder(value -> parseInteger(value, parsed -> {
			row.icon.textureU = parsed;
			this.requestPreviewDebounced();
		}));
		this.addRenderableWidget(textureU);
		final EditBox textureV = this.editBox(x + third + 4, y, third, "Texture V", Integer.toString(row.icon.textureV), 4);
		textureV.setResponder(value -> parseInteger(value, parsed -> {
			row.icon.textureV = parsed;
			this.requestPreviewDebounced();
		}));
		this.addRenderableWidget(textureV);
		final EditBox regionWidth = this.editBox(x + (third + 4) * 2, y, Math.max(1, width - third * 2 - 8), "Region width", Integer.toString(row.icon.textureRegionWidth), 4);
		regionWidth.setResponder(value -> parseInteger(value, parsed -> {
			row.icon.textureRegionWidth = parsed;
			this.requestPreviewDebounced();
		}));
		this.addRenderableWidget(regionWidth);
		y += 34;
		final EditBox regionHeight = this.editBox(x, y, third, "Region height", Integer.toString(row.icon.textureRegionHeight), 4);
		regionHeight.setResponder(value -> parseInteger(value, parsed -> {
			row.icon.textureRegionHeight = parsed;
			this.requestPreviewDebounced();
		}));
		this.addRenderableWidget(regionHeight);
		final EditBox textureWidth = this.editBox(x + third + 4, y, third, "Texture width", Integer.toString(row.icon.textureWidth), 4);
		textureWidth.setResponder(value -> parseInteger(value, parsed -> {
			row.icon.textureWidth = parsed;
			this.requestPreviewDebounced();
		}));
		this.addRenderableWidget(textureWidth);
		final EditBox textureHeight = this.editBox(x + (third + 4) * 2, y, Math.max(1, width - third * 2 - 8), "Texture height", Integer.toString(row.icon.textureHeight), 4);
		textureHeight.setResponder(value -> parseInteger(value, parsed -> {
			row.icon.textureHeight = parsed;
			this.requestPreviewDebounced();
		}));
		this.addRenderableWidget(textureHeight);
	}

	private static String iconExpressionPlaceholder(final ScoreboardIconType type) {
		// A null type is treated as AUTO. The switch has no default, so adding a constant to
		// ScoreboardIconType stops this method compiling until a matching case is added.
		return switch (type == null ? ScoreboardIconType.AUTO : type) {
			case AUTO -> "ItemData or item:/head:/texture: value";
			case TEXT -> "Formatted text expression";
			case ITEM -> "ItemData or minecraft:item identifier";
			case PLAYER_HEAD -> "UUID, current tab-list name, or self";
			case TEXTURE -> "namespace:texture resource identifier";
		};
	}

	private void addVariableControls(final Layout layout) {
		final Rect list = layout.dataList();
		// The search box is rebuilt with the previous box's text. Its responder only resets the
		// page; the filtered list itself is recomputed by filteredVariables on every render and
		// click.
		this.variableSearch = this.editBox(list.x() + 7, list.y() + 7, Math.max(1, list.width() - 14), "Search variables", this.variableSearch == null ? "" : this.variableSearch.getValue(), 256);
		this.variableSearch.setResponder(ignored -> this.variableListPage = 0);
		this.addRenderableWidget(this.variableSearch);

		final Rect details = layout.dataDetails();
		final int y = details.bottom() - 25;
		final DataTarget target = this.effectiveDataTarget();
		// The label names the field that will receive the insertion, which is either the explicit
		// data target or the selected row's template.
		final String insertLabel = target == null ? "Select a target field" : "Insert into " + target.label();
		final Button insert = button(details.x() + 7, y, Math.max(1, (details.width() - 17) / 2), 18,
			trim(insertLabel, Math.max(1, (details.width() - 17) / 2 - 8)), ignored -> this.insertSelectedVariable());
		// Mirrors the check in insertSelectedVariable: formatting tokens are allowed only into
		// template fields, and a variable and a target must both be present.
		insert.active = this.selectedVariable != null
			&& target != null
			&& (target.template() || !this.selectedVariable.type().equalsIgnoreCase("formatting"));
		this.addRenderableWidget(insert);
		final Button copy = button(details.x() + 10 + Math.max(1, (details.width() - 17) / 2), y, Math.max(1, (details.width() - 17) / 2), 18,
			"Copy expression", ignored -> {
			if (this.selectedVariable != null) {
				// Copies the raw insert text, without the ${} wrapper that template insertion
				// adds.
				Minecraft.getInstance().keyboardHandler.setClipboard(this.selectedVariable.insertText());
				this.message = "Copied " + this.selectedVariable.insertText() + ".";
			}
		});
		copy.active = this.selectedVariable != null;
		this.addRenderableWidget(copy);
	}

	private void addProviderControls(final Layout layout) {
		// The provider list itself is drawn and hit-tested elsewhere; only the invalidate button
		// is a widget.
		final Rect details = layout.dataDetails();
		final int y = details.bottom() - 25;
		final Button invalidate = button(details.x() + 7, y, Math.max(1, details.width() - 14), 18,
			"Invalidate selected provider", ignored -> {
			// Looks the provider up again by id at click time, because the status list is fetched
			// afresh on every call.
			final ScoreboardProviderStatus status = this.selectedProvider();
			if (status != null) {
				ScoreboardDataApi.invalidate(status.id());
				this.message = "Invalidated " + status.id() + ".";
			}
		});
		invalidate.active = this.selectedProvider() != null;
		this.addRenderableWidget(invalidate);
	}

	private void addProfileListButtons(final Rect panel) {
		final int y = panel.bottom() - 25;
		final int available = Math.max(1, panel.width() - 14);
		// Five buttons with four 3px gaps, 12px in total, where the last button takes the
		// remainder. For example, available 176 gives four buttons of 32px and a last one of 36px.
		final int width = Math.max(1, (available - 12) / 5);
		int x = panel.x() + 7;
		this.addRenderableWidget(button(x, y, width, 18, "+", ignored -> this.addProfile()));
		x += width + 3;
		this.addRenderableWidget(button(x, y, width, 18, "⧉", ignored -> this.duplicateProfile()));
		x += width + 3;
		this.addRenderableWidget(button(x, y, width, 18, "−", ignored -> this.deleteProfile()));
		x += width + 3;
		this.addRenderableWidget(button(x, y, width, 18, "↑", ignored -> this.moveProfile(-1)));
		x += width + 3;
		this.addRenderableWidget(button(x, y, Math.max(1, available - width * 4 - 12), 18, "↓", ignored -> this.moveProfile(1)));
	}

	private void addSectionListButtons(final Rect panel) {
		final int y = panel.bottom() - 25;
		final int available = Math.max(1, panel.width() - 14);
		// Same five-button layout as the profile list, acting on the reusable section library.
		final int width = Math.max(1, (available - 12) / 5);
		int x = panel.x() + 7;
		this.addRenderableWidget(button(x, y, width, 18, "+", ignored -> this.addSection()));
		x += width + 3;
		this.addRenderableWidget(button(x, y, width, 18, "⧉", ignored -> this.duplicateSection()));
		x += width + 3;
		this.addRenderableWidget(button(x, y, width, 18, "−", ignored -> this.deleteSection()));
		x += width + 3;
		this.addRenderableWidget(button(x, y, width, 18, "↑", ignored -> this.moveSection(-1)));
		x += width + 3;
		this.addRenderableWidget(button(x, y, Math.max(1, available - width * 4 - 12), 18, "↓", ignored -> this.moveSection(1)));
	}

	private void addRowListButtons(final Rect panel) {
		final int y = panel.bottom() - 25;
		final int available = Math.max(1, panel.width() - 14);
		// Same five-button layout again, acting on the rows of the selected section.
		final int width = Math.max(1, (available - 12) / 5);
		int x = panel.x() + 7;
		this.addRenderableWidget(button(x, y, width, 18, "+", ignored -> this.addRow()));
		x += width + 3;
		this.addRenderableWidget(button(x, y, width, 18, "⧉", ignored -> this.duplicateRow()));
		x += width + 3;
		this.addRenderableWidget(button(x, y, width, 18, "−", ignored -> this.deleteRow()));
		x += width + 3;
		this.addRenderableWidget(button(x, y, width, 18, "↑", ignored -> this.moveRow(-1)));
		x += width + 3;
		this.addRenderableWidget(button(x, y, Math.max(1, available - width * 4 - 12), 18, "↓", ignored -> this.moveRow(1)));
	}

	@Override
	public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float tickDelta) {
		// Draws the backdrop, the header and footer strips, then each tab's panels and text, and
		// then the status message. super runs last and draws the widgets, so they appear above
		// every fill made here.
		final Layout layout = this.layout();
		graphics.fill(0, 0, this.width, this.height, 0xEE0C0C10);
		graphics.fill(0, 0, this.width, HEADER_HEIGHT, 0xFA121218);
		graphics.fill(0, Math.max(0, this.height - FOOTER_HEIGHT), this.width, this.height, 0xFA121218);
		switch (this.tab) {
			case SETTINGS -> {
				panel(graphics, layout.left());
				panel(graphics, layout.center());
				panel(graphics, layout.right());
				this.renderSettingsLabels(graphics, layout);
			}
			case PROFILES -> {
				panel(graphics, layout.left());
				panel(graphics, layout.center());
				panel(graphics, layout.right());
				this.renderProfileList(graphics, layout.left(), mouseX, mouseY);
				this.renderProfileLabels(graphics, layout.center());
				this.renderProfileSectionList(graphics, profileSectionsRect(layout.right()), mouseX, mouseY);
				this.renderPreviewSummary(graphics, profilePreviewRect(layout.right()));
			}
			case SECTIONS -> {
				panel(graphics, layout.left());
				panel(graphics, layout.center());
				panel(graphics, layout.right());
				this.renderSectionList(graphics, layout.left(), mouseX, mouseY);
				this.renderSectionUsage(graphics, layout.center());
				this.renderSectionLabels(graphics, layout.right());
			}
			case ROWS -> {
				panel(graphics, layout.left());
				panel(graphics, layout.center());
				panel(graphics, layout.right());
				this.renderSectionList(graphics, layout.left(), mouseX, mouseY);
				this.renderRowList(graphics, layout.center(), mouseX, mouseY);
				this.renderRowLabels(graphics, layout.right());
				this.renderSelectedRowPreview(graphics, layout.right());
			}
			case VARIABLES -> {
				panel(graphics, layout.dataList());
				panel(graphics, layout.dataDetails());
				this.renderVariableList(graphics, layout.dataList(), mouseX, mouseY);
				this.renderVariableDetails(graphics, layout.dataDetails());
			}
			case PROVIDERS -> {
				panel(graphics, layout.dataList());
				panel(graphics, layout.dataDetails());
				this.renderProviderList(graphics, layout.dataList(), mouseX, mouseY);
				this.renderProviderDetails(graphics, layout.dataDetails());
			}
			case PREVIEW -> {
				panel(graphics, layout.preview());
				this.renderFullPreview(graphics, layout.preview());
			}
			default -> {
			}
		}
		// The status message starts at x=126, right of the Restore defaults button, which is at
		// most 112px wide from x=7. It is trimmed to width - 250 to stay clear of Cancel and Done.
		graphics.text(this.font, this.trim(this.message, Math.max(1, this.width - 250)), 126, Math.max(0, this.height - FOOTER_HEIGHT + 11), MUTED_COLOR, false);
		super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
	}

	private void renderSettingsLabels(final GuiGraphicsExtractor graphics, final Layout layout) {
		final Rect behavior = layout.left();
		// Caption offsets sit 8px above the widgets created in addSettingsControls; for example, a
		// field at +25 has its caption at +17. Changing one side means changing the other.
		graphics.text(this.font, "Behavior", behavior.x() + 8, behavior.y() + 8, TEXT_COLOR, false);
		graphics.text(this.font, "Default refresh interval", behavior.x() + 8, behavior.y() + 83, MUTED_COLOR, false);
		final Rect position = layout.center();
		graphics.text(this.font, "Position and sizing", position.x() + 8, position.y() + 8, TEXT_COLOR, false);
		graphics.text(this.font, "Horizontal / vertical offset", position.x() + 8, position.y() + 17, MUTED_COLOR, false);
		graphics.text(this.font, "Scale", position.x() + 8, position.y() + 51, MUTED_COLOR, false);
		graphics.text(this.font, "Padding / row spacing", position.x() + 8, position.y() + 85, MUTED_COLOR, false);
		graphics.text(this.font, "Maximum width / height", position.x() + 8, position.y() + 119, MUTED_COLOR, false);
		final Rect style = layout.right();
		graphics.text(this.font, "Style and portability", style.x() + 8, style.y() + 8, TEXT_COLOR, false);
		graphics.text(this.font, "Background ARGB", style.x() + 8, style.y() + 51, MUTED_COLOR, false);
	}

	private void renderProfileLabels(final GuiGraphicsExtractor graphics, final Rect panel) {
		graphics.text(this.font, "Profile properties", panel.x() + 8, panel.y() + 8, TEXT_COLOR, false);
		graphics.text(this.font, "Name", panel.x() + 8, panel.y() + 17, MUTED_COLOR, false);
		graphics.text(this.font, "Priority", panel.x() + 8, panel.y() + 51, MUTED_COLOR, false);
		graphics.text(this.font, "Activation expression", panel.x() + 8, panel.y() + 109, MUTED_COLOR, false);
		if (this.primaryTextArea != null) {
			// The caption follows the text area's actual position instead of a fixed offset,
			// because that area's top is computed from the fields above it.
			graphics.text(this.font, "Title template", panel.x() + 8, this.primaryTextArea.getY() - 12, MUTED_COLOR, false);
		}
	}

	private void renderSectionLabels(final GuiGraphicsExtractor graphics, final Rect panel) {
		graphics.text(this.font, "Reusable section properties", panel.x() + 8, panel.y() + 8, TEXT_COLOR, false);
		graphics.text(this.font, "Name", panel.x() + 8, panel.y() + 17, MUTED_COLOR, false);
		graphics.text(this.font, "Visibility expression", panel.x() + 8, panel.y() + 51, MUTED_COLOR, false);
		graphics.text(this.font, "Before / after / divider", panel.x() + 8, panel.y() + 85, MUTED_COLOR, false);
		if (this.primaryTextArea != null) {
			graphics.text(this.font, "Header template", panel.x() + 8, this.primaryTextArea.getY() - 12, MUTED_COLOR, false);
		}
	}

	private void renderRowLabels(final GuiGraphicsExtractor graphics, final Rect panel) {
		final ScoreboardRowConfig row = this.selectedRow();
		if (row == null) {
			graphics.text(this.font, "No row selected.", panel.x() + 8, panel.y() + 38, MUTED_COLOR, false);
			return;
		}
		final int x = panel.x() + 8;
		// Captions are measured from panel.y() + 52. On the REPEAT, PROGRESS and ICON pages they
		// sit 8px above fields that start at +60 and step by 34.
		final int y = panel.y() + 52;
		switch (this.rowPropertyPage) {
			case BASIC -> {
				graphics.text(this.font, "Name", x, y, MUTED_COLOR, false);
				graphics.text(this.font, "Visibility expression", x, y + 30, MUTED_COLOR, false);
				graphics.text(this.font, "Refresh / maximum stale", x, y + 60, MUTED_COLOR, false);
				graphics.text(this.font, "Fallback template", x, y + 138, MUTED_COLOR, false);
				if (this.primaryTextArea != null) {
					graphics.text(this.font, "Row template", x, this.primaryTextArea.getY() - 12, MUTED_COLOR, false);
				}
			}
			case REPEAT -> {
				graphics.text(this.font, "Collection expression", x, y + 34, MUTED_COLOR, false);
				graphics.text(this.font, "Item / index variables", x, y + 68, MUTED_COLOR, false);
				graphics.text(this.font, "Repeat limit", x, y + 102, MUTED_COLOR, false);
			}
			case PROGRESS -> {
				graphics.text(this.font, "Value expression", x, y + 34, MUTED_COLOR, false);
				graphics.text(this.font, "Minimum / maximum", x, y + 68, MUTED_COLOR, false);
				graphics.text(this.font, "Text template", x, y + 102, MUTED_COLOR, false);
				graphics.text(this.font, "Width / height", x, y + 136, MUTED_COLOR, false);
				graphics.text(this.font, "Foreground / background ARGB", x, y + 170, MUTED_COLOR, false);
			}
			case ICON -> {
				graphics.text(this.font, "Icon type", x, y + 34, MUTED_COLOR, false);
				graphics.text(this.font, "Icon expression", x, y + 68, MUTED_COLOR, false);
				graphics.text(this.font, "Size / spacing", x, y + 102, MUTED_COLOR, false);
				graphics.text(this.font, "Item count / player hat", x, y + 136, MUTED_COLOR, false);
				graphics.text(this.font, "Texture U / V / region width", x, y + 170, MUTED_COLOR, false);
				graphics.text(this.font, "Region height / texture width / height", x, y + 204, MUTED_COLOR, false);
			}
		}
	}

	private void renderProfileList(final GuiGraphicsExtractor graphics, final Rect panel, final int mouseX, final int mouseY) {
		graphics.text(this.font, "Profiles", panel.x() + 8, panel.y() + 8, TEXT_COLOR, false);
		// "G " marks the global fallback profile and "off " marks a disabled one, placed before
		// the name.
		this.renderPagedList(graphics, panel, this.draft.profiles.size(), this.profileListPage, this.selectedProfileIndex, mouseX, mouseY, index -> {
			final ScoreboardProfileConfig profile = this.draft.profiles.get(index);
			final String flags = (profile.globalFallback ? "G " : "") + (profile.enabled ? "" : "off ");
			return flags + profile.name;
		});
	}

	private void renderSectionList(final GuiGraphicsExtractor graphics, final Rect panel, final int mouseX, final int mouseY) {
		graphics.text(this.font, "Reusable sections", panel.x() + 8, panel.y() + 8, TEXT_COLOR, false);
		this.renderPagedList(graphics, panel, this.draft.sections.size(), this.sectionListPage, this.selectedSectionIndex, mouseX, mouseY, index -> this.draft.sections.get(index).name);
	}

	private void renderRowList(final GuiGraphicsExtractor graphics, final Rect panel, final int mouseX, final int mouseY) {
		final ScoreboardSectionConfig section = this.selectedSection();
		// The row list shows the rows of the selected section. The label lambda reads section
		// without a null check; it only runs for indices below size, which is 0 when no section is
		// selected.
		graphics.text(this.font, section == null ? "Rows" : "Rows in " + section.name, panel.x() + 8, panel.y() + 8, TEXT_COLOR, false);
		final int size = section == null ? 0 : section.rows.size();
		this.renderPagedList(graphics, panel, size, this.rowListPage, this.selectedRowIndex, mouseX, mouseY, index -> {
			final ScoreboardRowConfig row = section.rows.get(index);
			return (row.enabled ? "" : "off ") + row.name;
		});
	}

	private void renderVariableList(final GuiGraphicsExtractor graphics, final Rect panel, final int mouseX, final int mouseY) {
		final List<VariableCatalog.Entry> entries = this.filteredVariables();
		graphics.text(this.font, "Variables and functions", panel.x() + 8, panel.y() + 30, TEXT_COLOR, false);
		final int selected = this.selectedVariable == null ? -1 : entries.indexOf(this.selectedVariable);
		// The list is drawn in a rect shifted 24px down to clear the search box, and mouseClicked
		// builds the same shifted rect so that clicks hit the same rows. The highlight comes from
		// indexOf on the current results, and -1 means nothing is highlighted.
		this.renderPagedList(graphics, new Rect(panel.x(), panel.y() + 24, panel.width(), panel.height() - 24), entries.size(), this.variableListPage, selected, mouseX, mouseY, index -> entries.get(index).insertText());
	}

	private void renderVariableDetails(final GuiGraphicsExtractor graphics, final Rect panel) {
		int x = panel.x() + 9;
		int y = panel.y() + 9;
		final int maxWidth = Math.max(1, panel.width() - 18);
		if (this.selectedVariable == null) {
			graphics.text(this.font, "Select a variable to inspect its type, description, and live value.", x, y, MUTED_COLOR, false);
			return;
		}
		graphics.text(this.font, this.trim(this.selectedVariable.insertText(), maxWidth), x, y, TEXT_COLOR, false);
		y += 13;
		graphics.text(this.font, "Type: " + this.selectedVariable.type(), x, y, ACCENT_COLOR, false);
		y += 17;
		// The description wraps to at most 8 lines. The inspected value below it wraps to 10 lines
		// and switches to the error colour when its text starts with "Error:".
		y = this.renderWrapped(graphics, this.selectedVariable.description(), x, y, maxWidth, MUTED_COLOR, 8);
		y += 6;
		graphics.text(this.font, "Current value", x, y, TEXT_COLOR, false);
		y += 12;
		this.renderWrapped(graphics, this.inspectedValue, x, y, maxWidth, this.inspectedValue.startsWith("Error:") ? ERROR_COLOR : GOOD_COLOR, 10);
	}

	private void renderProviderList(final GuiGraphicsExtractor graphics, final Rect panel, final int mouseX, final int mouseY) {
		// Statuses are fetched again every frame. The selection is matched by id string, and
		// "unavailable" takes precedence over "stale" in each label.
		final List<ScoreboardProviderStatus> statuses = ScoreboardDataApi.statuses();
		graphics.text(this.font, "Third-party providers", panel.x() + 8, panel.y() + 8, TEXT_COLOR, false);
		int selected = -1;
		for (int index = 0; index < statuses.size(); index++) {
			if (statuses.get(index).id().toString().equals(this.selectedProviderId)) {
				selected = index;
				break;
			}
		}
		this.renderPagedList(graphics, panel, statuses.size(), this.providerListPage, selected, mouseX, mouseY, statusIndex -> {
			final ScoreboardProviderStatus status = statuses.get(statusIndex);
			final String state = status.available() ? (status.stale() ? "stale" : "ok") : "unavailable";
			return status.root() + " • " + state;
		});
	}

	private void renderProviderDetails(final GuiGraphicsExtractor graphics, final Rect panel) {
		final ScoreboardProviderStatus status = this.selectedProvider();
		int x = panel.x() + 9;
		int y = panel.y() + 9;
		final int maxWidth = Math.max(1, panel.width() - 18);
		if (status == null) {
			graphics.text(this.font, "No third-party providers are registered.", x, y, MUTED_COLOR, false);
			return;
		}
		// Each detailLine call draws one label and value pair and returns a y 13px lower for the
		// next line.
		graphics.text(this.font, this.trim(status.id().toString(), maxWidth), x, y, TEXT_COLOR, false);
		y += 14;
		y = this.detailLine(graphics, x, y, maxWidth, "Root", status.root());
		y = this.detailLine(graphics, x, y, maxWidth, "Registered", Boolean.toString(status.registered()));
		y = this.detailLine(graphics, x, y, maxWidth, "Available", Boolean.toString(status.available()));
		y = this.detailLine(graphics, x, y, maxWidth, "Stale", Boolean.toString(status.stale()));
		y = this.detailLine(graphics, x, y, maxWidth, "Invalidated", Boolean.toString(status.invalidated()));
		y = this.detailLine(graphics, x, y, maxWidth, "Successful captures", Long.toString(status.successfulCaptureCount()));
		y = this.detailLine(graphics, x, y, maxWidth, "Failures", Long.toString(status.failureCount()));
		y = this.detailLine(graphics, x, y, maxWidth, "Last duration", status.lastCaptureDurationMicros() + " µs");
		y = this.detailLine(graphics, x, y, maxWidth, "Last success", time(status.lastSuccessMillis()));
		// The last error block is drawn only for a non-blank error, wrapped to at most 8 lines.
		if (!status.lastError().isBlank()) {
			y += 5;
			graphics.text(this.font, "Last error", x, y, ERROR_COLOR, false);
			this.renderWrapped(graphics, status.lastError(), x, y + 12, maxWidth, ERROR_COLOR, 8);
		}
	}

	private void renderProfileSectionList(final GuiGraphicsExtractor graphics, final Rect panel, final int mouseX, final int mouseY) {
		final ScoreboardProfileConfig profile = this.selectedProfile();
		// Lists every reusable section, not only the included ones. Included sections show their
		// 1-based position and a check mark; the others show a plus.
		graphics.text(this.font, "Sections in this profile (click to add/select)", panel.x() + 8, panel.y() + 8, TEXT_COLOR, false);
		int selected = -1;
		if (profile != null && !profile.sectionIds.isEmpty()) {
			// Clamped here during rendering as well, because sectionIds can shrink between a
			// selection and the next frame.
			this.selectedProfileSectionIndex = Math.clamp(this.selectedProfileSectionIndex, 0, profile.sectionIds.size() - 1);
			final String selectedId = profile.sectionIds.get(this.selectedProfileSectionIndex);
			// Converts the selected position in the profile's order into a position in
			// draft.sections by matching ids, because this list is drawn in library order.
			for (int index = 0; index < this.draft.sections.size(); index++) {
				if (this.draft.sections.get(index).id.equals(selectedId)) {
					selected = index;
					break;
				}
			}
		}
		this.renderPagedList(graphics, panel, this.draft.sections.size(), this.sectionListPage, selected, mouseX, mouseY, sectionIndex -> {
			final ScoreboardSectionConfig section = this.draft.sections.get(sectionIndex);
			if (profile == null) {
				return section.name;
			}
			final int order = profile.sectionIds.indexOf(section.id);
			return order >= 0 ? order + 1 + ". ✓ " + section.name : "+ " + section.name;
		});
	}

	private void renderSectionUsage(final GuiGraphicsExtractor graphics, final Rect panel) {
		final ScoreboardSectionConfig section = this.selectedSection();
		int x = panel.x() + 8;
		int y = panel.y() + 8;
		final int maxWidth = Math.max(1, panel.width() - 16);
		graphics.text(this.font, "How reusable sections work", x, y, TEXT_COLOR, false);
		y += 15;
		// Explains to the user that a section is shared by id across profiles and that the
		// profile's order decides rendering.
		y = this.renderWrapped(graphics,
			"A section owns its rows once. Profiles reference the section by ID, so editing it updates every profile that includes it. Profile section order is the rendered order.",
			x, y, maxWidth, MUTED_COLOR, 8);
		y += 7;
		if (section == null) {
			graphics.text(this.font, "No section selected.", x, y, MUTED_COLOR, false);
			return;
		}
		graphics.text(this.font, "Used by", x, y, TEXT_COLOR, false);
		y += 13;
		boolean used = false;
		// Each including profile is drawn with the section's 1-based position inside that profile.
		// Drawing stops once the y position nears the panel bottom.
		for (final ScoreboardProfileConfig profile : this.draft.profiles) {
			final int order = profile.sectionIds.indexOf(section.id);
			if (order >= 0 && y <= panel.bottom() - 14) {
				graphics.text(this.font, (order + 1) + ". " + this.trim(profile.name, maxWidth - 14), x, y, ACCENT_COLOR, false);
				y += 12;
				used = true;
			}
		}
		if (!used) {
			graphics.text(this.font, "No profiles currently include this section.", x, y, WARNING_COLOR, false);
		}
		y += 18;
		graphics.text(this.font, section.divider ? "Divider is enabled." : "Divider is disabled.", x, y,
			section.divider ? WARNING_COLOR : GOOD_COLOR, false);
		if (section.divider) {
			this.renderWrapped(graphics, "Turn Divider off in the section properties to remove the horizontal line.", x, y + 12, maxWidth, MUTED_COLOR, 4);
		}
	}

	private void renderSelectedRowPreview(final GuiGraphicsExtractor graphics, final Rect panel) {
		final int x = panel.x() + 8;
		final int y = panel.y() + 29;
		graphics.fill(panel.x() + 5, y - 3, panel.right() - 5, y + ROW_PREVIEW_HEIGHT - 3, 0x88202028);
		// The clip matches the strip. The early return inside the try still reaches the finally,
		// so the scissor is disabled on every path.
		graphics.enableScissor(panel.x() + 6, y - 2, panel.right() - 6, y + ROW_PREVIEW_HEIGHT - 4);
		try {
			if (this.rowPreview.isEmpty()) {
				graphics.text(this.font, this.rowPreviewMessage, x, y + 3, MUTED_COLOR, false);
				return;
			}
			int currentY = y + 3;
			int shown = 0;
			for (final EvaluatedScoreboard.Entry entry : this.rowPreview) {
				// At most two non-empty entries are drawn. Empty components such as spacers are
				// skipped without counting towards that limit.
				if (shown >= 2 || currentY > y + ROW_PREVIEW_HEIGHT - 8) {
					break;
				}
				final Component component = previewComponent(entry);
				if (!component.getString().isEmpty()) {
					graphics.text(this.font, component, x, currentY, TEXT_COLOR, false);
					currentY += 10;
					shown++;
				}
			}
		} finally {
			graphics.disableScissor();
		}
	}

	private void renderPreviewSummary(final GuiGraphicsExtractor graphics, final Rect panel) {
		int x = panel.x() + 8;
		int y = panel.y() + 8;
		graphics.text(this.font, "Live draft preview", x, y, TEXT_COLOR, false);
		y += 14;
		graphics.text(this.font, "Active profile: " + this.profileName(this.preview.profileId()), x, y, ACCENT_COLOR, false);
		y += 14;
		// Clips the live summary to the lower right region so that long previews cannot spill over
		// neighbouring panels.
		graphics.enableScissor(panel.x() + 5, panel.y() + 4, panel.right() - 5, panel.bottom() - 4);
		try {
			graphics.text(this.font, this.preview.title(), x, y, TEXT_COLOR, false);
			y += 15;
			int shown = 0;
			for (final EvaluatedScoreboard.Entry entry : this.preview.entries()) {
				if (shown >= 16 || y > panel.bottom() - 15) {
					break;
				}
				final Component line = previewComponent(entry);
				if (!line.getString().isEmpty()) {
					graphics.text(this.font, line, x, y, TEXT_COLOR, false);
					y += 11;
					shown++;
				}
			}
			if (!this.preview.diagnostics().isEmpty() && y <= panel.bottom() - 15) {
				graphics.text(this.font, this.preview.diagnostics().getFirst(), x, y, ERROR_COLOR, false);
			}
		} finally {
			graphics.disableScissor();
		}
	}

	private void renderFullPreview(final GuiGraphicsExtractor graphics, final Rect panel) {
		int x = panel.x() + 10;
		int y = panel.y() + 9;
		graphics.text(this.font, "Draft preview", x, y, TEXT_COLOR, false);
		y += 13;
		graphics.text(this.font, "Active profile: " + this.profileName(this.preview.profileId()), x, y, ACCENT_COLOR, false);
		y += 13;
		graphics.enableScissor(panel.x() + 6, panel.y() + 4, panel.right() - 6, panel.bottom() - 20);
		try {
			graphics.text(this.font, this.preview.title(), x, y, TEXT_COLOR, false);
			y += 15;
			// Collects the entry lines and, when diagnostics exist, a blank line, an
			// error-coloured header and one bullet per diagnostic, so that all of them page
			// together.
			final ArrayList<PreviewLine> lines = new ArrayList<>();
			this.preview.entries().forEach(entry -> lines.add(new PreviewLine(previewComponent(entry), false)));
			if (!this.preview.diagnostics().isEmpty()) {
				lines.add(new PreviewLine(Component.empty(), false));
				lines.add(new PreviewLine(Component.literal("Diagnostics:"), true));
				this.preview.diagnostics().forEach(diagnostic -> lines.add(new PreviewLine(Component.literal("• " + diagnostic), true)));
			}
			// rows is how many 11px lines fit above the 22px page footer. If 363px remain below
			// the title, rows = (363 - 22) / 11 = 31, and 70 lines give (70 + 30) / 31 = 3 pages.
			// The clamp also cancels any overscroll.
			final int rows = Math.max(1, (panel.bottom() - y - 22) / 11);
			final int pages = Math.max(1, (lines.size() + rows - 1) / rows);
			this.previewPage = Math.clamp(this.previewPage, 0, pages - 1);
			final int start = this.previewPage * rows;
			final int end = Math.min(lines.size(), start + rows);
			for (int index = start; index < end; index++) {
				final PreviewLine line = lines.get(index);
				graphics.text(this.font, line.component(), x, y, line.error() ? ERROR_COLOR : TEXT_COLOR, false);
				y += 11;
			}
			graphics.text(this.font, "Page " + (this.previewPage + 1) + "/" + pages, panel.right() - 70, panel.bottom() - 16, MUTED_COLOR, false);
		} finally {
			graphics.disableScissor();
		}
	}

	private void renderPagedList(final GuiGraphicsExtractor graphics, final Rect panel, final int size, final int page,
		final int selectedIndex, final int mouseX, final int mouseY, final LabelProvider labels) {
		// Rows start 25px below the panel top, under the heading, and stop 29px above the bottom,
		// over the buttons. A 404px panel leaves 350px, which is 17 rows. Forty items give (40 +
		// 16) / 17 = 3 pages, and page 2 shows indices 34 to 39.
		final int top = panel.y() + 25;
		final int bottom = panel.bottom() - 29;
		final int rows = Math.max(1, (bottom - top) / LIST_ROW_HEIGHT);
		final int pages = Math.max(1, (size + rows - 1) / rows);
		// The page passed in is clamped only for drawing; the caller's stored page field keeps its
		// value.
		final int actualPage = Math.clamp(page, 0, pages - 1);
		final int start = actualPage * rows;
		final int end = Math.min(size, start + rows);
		graphics.enableScissor(panel.x(), panel.y(), panel.right(), panel.bottom());
		try {
			for (int index = start; index < end; index++) {
				final int y = top + (index - start) * LIST_ROW_HEIGHT;
				final boolean hovered = inside(mouseX, mouseY, panel.x() + 5, y, panel.width() - 10, LIST_ROW_HEIGHT - 2);
				// The selected colour takes precedence over the hover colour when a row is both
				// selected and hovered.
				if (index == selectedIndex || hovered) {
					graphics.fill(panel.x() + 5, y, panel.right() - 5, y + LIST_ROW_HEIGHT - 2,
						index == selectedIndex ? 0xFF315A87 : 0xFF292933);
				}
				graphics.text(this.font, this.trim(labels.label(index), Math.max(1, panel.width() - 18)),
					panel.x() + 9, y + 5, index == selectedIndex ? TEXT_COLOR : MUTED_COLOR, false);
			}
			graphics.text(this.font, size + " items • " + (actualPage + 1) + "/" + pages, panel.x() + 8,
				panel.bottom() - 37, MUTED_COLOR, false);
		} finally {
			graphics.disableScissor();
		}
	}

	@Override
	public boolean mouseClicked(final MouseButtonEvent event, final boolean doubled) {
		// Only left clicks are checked against the lists. A list hit consumes the click and
		// rebuilds; anything else falls through to super, so widgets still receive the click.
		if (event.button() == 0) {
			final Layout layout = this.layout();
			if (this.tab == Tab.PROFILES) {
				final int profile = listIndexAt(layout.left(), this.draft.profiles.size(), this.profileListPage, event.x(), event.y());
				if (profile >= 0) {
					this.selectProfile(profile);
					return true;
				}
				// A click in the profile's section panel adds or selects a section through
				// toggleProfileSection; it never removes one.
				final int section = listIndexAt(profileSectionsRect(layout.right()), this.draft.sections.size(), this.sectionListPage, event.x(), event.y());
				if (section >= 0) {
					this.toggleProfileSection(section);
					return true;
				}
			}
			if (this.tab == Tab.SECTIONS || this.tab == Tab.ROWS) {
				final int section = listIndexAt(layout.left(), this.draft.sections.size(), this.sectionListPage, event.x(), event.y());
				if (section >= 0) {
					// Choosing another section resets the row selection to its first row and
					// refreshes the row preview.
					this.selectedSectionIndex = section;
					this.selectedRowIndex = 0;
					this.requestRowPreview();
					this.rebuildControls();
					return true;
				}
			}
			if (this.tab == Tab.ROWS) {
				final ScoreboardSectionConfig selected = this.selectedSection();
				final int row = listIndexAt(layout.center(), selected == null ? 0 : selected.rows.size(), this.rowListPage, event.x(), event.y());
				if (row >= 0) {
					this.selectedRowIndex = row;
					this.requestRowPreview();
					this.rebuildControls();
					return true;
				}
			} else if (this.tab == Tab.VARIABLES) {
				final List<VariableCatalog.Entry> entries = this.filteredVariables();
				// Same 24px-shifted rect as renderVariableList, so that clicks land on the rows
				// that are drawn.
				final Rect list = new Rect(layout.dataList().x(), layout.dataList().y() + 24,
					layout.dataList().width(), layout.dataList().height() - 24);
				final int index = listIndexAt(list, entries.size(), this.variableListPage, event.x(), event.y());
				if (index >= 0) {
					this.selectedVariable = entries.get(index);
					// Formatting tokens are not evaluated. Other entries show a placeholder until
					// the feature's callback replaces inspectedValue, and the details panel shows
					// the new value on a later frame.
					if (this.selectedVariable.type().equalsIgnoreCase("formatting")) {
						this.inspectedValue = "Formatting token; insert it directly into a template.";
					} else {
						this.inspectedValue = "Evaluating…";
						this.feature.evaluateExpressionAsync(this.selectedVariable.insertText(), value -> this.inspectedValue = value);
					}
					this.rebuildControls();
					return true;
				}
			} else if (this.tab == Tab.PROVIDERS) {
				final List<ScoreboardProviderStatus> statuses = ScoreboardDataApi.statuses();
				final int index = listIndexAt(layout.dataList(), statuses.size(), this.providerListPage, event.x(), event.y());
				if (index >= 0) {
					this.selectedProviderId = statuses.get(index).id().toString();
					this.rebuildControls();
					return true;
				}
			}
		}
		return super.mouseClicked(event, doubled);
	}

	@Override
	public boolean mouseScrolled(final double mouseX, final double mouseY, final double horizontalAmount, final double verticalAmount) {
		// Scrolling up, a positive amount, steps back one page and scrolling down steps forward.
		// Within the current tab, the first matching region under the cursor wins.
		final int delta = verticalAmount > 0.0D ? -1 : verticalAmount < 0.0D ? 1 : 0;
		if (delta == 0) {
			return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
		}
		final Layout layout = this.layout();
		if (this.tab == Tab.PROFILES && inside(mouseX, mouseY, layout.left())) {
			this.profileListPage = Math.max(0, this.profileListPage + delta);
			return true;
		}
		// The Profiles tab's section panel shares sectionListPage with the section lists on the
		// Sections and Rows tabs.
		if (this.tab == Tab.PROFILES && inside(mouseX, mouseY, profileSectionsRect(layout.right()))) {
			this.sectionListPage = Math.max(0, this.sectionListPage + delta);
			return true;
		}
		if ((this.tab == Tab.SECTIONS || this.tab == Tab.ROWS) && inside(mouseX, mouseY, layout.left())) {
			this.sectionListPage = Math.max(0, this.sectionListPage + delta);
			return true;
		}
		if (this.tab == Tab.ROWS && inside(mouseX, mouseY, layout.center())) {
			this.rowListPage = Math.max(0, this.rowListPage + delta);
			return true;
		}
		if (this.tab == Tab.VARIABLES && inside(mouseX, mouseY, layout.dataList())) {
			this.variableListPage = Math.max(0, this.variableListPage + delta);
			return true;
		}
		if (this.tab == Tab.PROVIDERS && inside(mouseX, mouseY, layout.dataList())) {
			this.providerListPage = Math.max(0, this.providerListPage + delta);
			return true;
		}
		if (this.tab == Tab.PREVIEW && inside(mouseX, mouseY, layout.preview())) {
			this.previewPage = Math.max(0, this.previewPage + delta);
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	@Override
	public boolean keyPressed(final KeyEvent event) {
		// Escape discards the draft instead of taking the default close path.
		if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
			this.closeWithoutSaving();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public void onClose() {
		// Every close that does not go through Done discards the draft.
		this.closeWithoutSaving();
	}

	private void addProfile() {
		final ScoreboardProfileConfig profile = new ScoreboardProfileConfig();
		profile.name = "New profile";
		// A new profile's activation expression starts as "false". It includes the sections with
		// ids common_overview and common_footer, if they exist, in draft.sections order.
		profile.activationExpression = "false";
		profile.titleTemplate = "<gold><bold>New scoreboard</bold></gold>";
		profile.sectionIds = new ArrayList<>();
		this.draft.sections.stream()
			.filter(section -> section.id.equals("common_overview") || section.id.equals("common_footer"))
			.forEach(section -> profile.sectionIds.add(section.id));
		// The profile's own rows and sections lists start empty; its layout comes only from
		// sectionIds.
		profile.rows = new ArrayList<>();
		profile.sections = new ArrayList<>();
		this.draft.profiles.add(profile);
		this.selectedProfileIndex = this.draft.profiles.size() - 1;
		this.selectedRowIndex = 0;
		this.selectedSectionIndex = 0;
		this.requestPreviewDebounced();
		this.rebuildControls();
	}

	private void duplicateProfile() {
		final ScoreboardProfileConfig selected = this.selectedProfile();
		if (selected == null) {
			return;
		}
		final ScoreboardProfileConfig copy = selected.copy();
		// The copy gets a fresh UUID and never inherits the fallback flag, so the source keeps the
		// only fallback. It is inserted right after the original and becomes the selection.
		copy.id = UUID.randomUUID().toString();
		copy.name = selected.name + " copy";
		copy.globalFallback = false;
		this.draft.profiles.add(this.selectedProfileIndex + 1, copy);
		this.selectedProfileIndex++;
		this.requestPreviewDebounced();
		this.rebuildControls();
	}

	private void deleteProfile() {
		// Refuses to delete the last remaining profile, showing a message instead.
		if (this.draft.profiles.size() <= 1 || this.selectedProfile() == null) {
			this.message = "At least one scoreboard profile is required.";
			return;
		}
		final boolean fallback = this.selectedProfile().globalFallback;
		this.draft.profiles.remove(this.selectedProfileIndex);
		// For example, deleting the last of 4 profiles, at index 3, clamps the selection to 2.
		this.selectedProfileIndex = Math.clamp(this.selectedProfileIndex, 0, this.draft.profiles.size() - 1);
		if (fallback) {
			// If the deleted profile was the global fallback, the first remaining profile takes
			// over the flag.
			this.draft.profiles.getFirst().globalFallback = true;
		}
		this.selectedRowIndex = 0;
		this.selectedSectionIndex = 0;
		// The data target is cleared because its lambdas may capture the removed profile.
		this.dataTarget = null;
		this.requestPreviewDebounced();
		this.rebuildControls();
	}

	private void moveProfile(final int direction) {
		final int target = this.selectedProfileIndex + direction;
		if (this.selectedProfile() == null || target < 0 || target >= this.draft.profiles.size()) {
			return;
		}
		// Swaps the profile with its neighbour; the list order is the order in which profiles are
		// shown.
		Collections.swap(this.draft.profiles, this.selectedProfileIndex, target);
		this.selectedProfileIndex = target;
		this.requestPreviewDebounced();
		this.rebuildControls();
	}

	private void addSection() {
		final ScoreboardSectionConfig section = new ScoreboardSectionConfig();
		section.name = "New reusable section";
		this.draft.sections.add(section);
		this.selectedSectionIndex = this.draft.sections.size() - 1;
		final ScoreboardProfileConfig profile = this.selectedProfile();
		// The new section is appended to the library and, when a profile is selected, to that
		// profile's order as well, so it appears at once.
		if (profile != null && !profile.sectionIds.contains(section.id)) {
			profile.sectionIds.add(section.id);
			this.selectedProfileSectionIndex = profile.sectionIds.size() - 1;
		}
		this.selectedRowIndex = 0;
		this.requestPreviewDebounced();
		this.rebuildControls();
	}

	private void duplicateSection() {
		final ScoreboardSectionConfig selected = this.selectedSection();
		if (selected == null) {
			return;
		}
		final ScoreboardSectionConfig copy = selected.copy();
		// The copy gets a fresh UUID so that profiles can reference it separately. It is inserted
		// after the source and appended to the selected profile's order.
		copy.id = UUID.randomUUID().toString();
		copy.name = selected.name + " copy";
		this.draft.sections.add(this.selectedSectionIndex + 1, copy);
		this.selectedSectionIndex++;
		final ScoreboardProfileConfig profile = this.selectedProfile();
		if (profile != null) {
			profile.sectionIds.add(copy.id);
			this.selectedProfileSectionIndex = profile.sectionIds.size() - 1;
		}
		this.selectedRowIndex = 0;
		this.requestPreviewDebounced();
		this.rebuildControls();
	}

	private void deleteSection() {
		final ScoreboardSectionConfig selected = this.selectedSection();
		if (selected == null) {
			return;
		}
		final String id = selected.id;
		this.draft.sections.remove(this.selectedSectionIndex);
		// Also strips the id from every profile's sectionIds, so that no profile keeps a reference
		// to a section that is no longer in the library.
		this.draft.profiles.forEach(profile -> profile.sectionIds.removeIf(id::equals));
		// The selection moves to the previous section, or stays at 0.
		this.selectedSectionIndex = Math.max(0, this.selectedSectionIndex - 1);
		this.selectedRowIndex = 0;
		this.dataTarget = null;
		this.message = "Deleted the reusable section from every profile that referenced it.";
		this.requestPreviewDebounced();
		this.rebuildControls();
	}

	private void moveSection(final int direction) {
		final int target = this.selectedSectionIndex + direction;
		if (this.selectedSection() == null || target < 0 || target >= this.draft.sections.size()) {
			return;
		}
		// Reorders only the library list. Each profile's render order lives in its sectionIds and
		// is not changed by this swap.
		Collections.swap(this.draft.sections, this.selectedSectionIndex, target);
		this.selectedSectionIndex = target;
		this.rebuildControls();
	}

	private void addRow() {
		final ScoreboardSectionConfig section = this.selectedSection();
		if (section == null) {
			return;
		}
		// Creates a row through ScoreboardRowConfig.text with a fresh UUID, appends it to the
		// selected section and selects it.
		final ScoreboardRowConfig row = ScoreboardRowConfig.text(UUID.randomUUID().toString(),
			"New row", "<white>New row</white>", "true");
		section.rows.add(row);
		this.selectedRowIndex = section.rows.size() - 1;
		this.requestPreviewDebounced();
		this.rebuildControls();
	}

	private void duplicateRow() {
		final ScoreboardSectionConfig section = this.selectedSection();
		final ScoreboardRowConfig selected = this.selectedRow();
		if (section == null || selected == null) {
			return;
		}
		final ScoreboardRowConfig copy = selected.copy();
		// The copy gets a fresh UUID, is inserted right after the source row and becomes the
		// selection.
		copy.id = UUID.randomUUID().toString();
		copy.name = selected.name + " copy";
		section.rows.add(this.selectedRowIndex + 1, copy);
		this.selectedRowIndex++;
		this.requestPreviewDebounced();
		this.rebuildControls();
	}

	private void deleteRow() {
		final ScoreboardSectionConfig section = this.selectedSection();
		if (section == null || this.selectedRow() == null) {
			return;
		}
		section.rows.remove(this.selectedRowIndex);
		// The selection moves to the previous row. The data target is cleared because its lambdas
		// may capture the removed row.
		this.selectedRowIndex = Math.max(0, this.selectedRowIndex - 1);
		this.dataTarget = null;
		this.requestPreviewDebounced();
		this.rebuildControls();
	}

	private void moveRow(final int direction) {
		final ScoreboardSectionConfig section = this.selectedSection();
		final int target = this.selectedRowIndex + direction;
		if (section == null || this.selectedRow() == null || target < 0 || target >= section.rows.size()) {
			return;
		}
		// Swaps the row with its neighbour inside the selected section; rows never move between
		// sections here.
		Collections.swap(section.rows, this.selectedRowIndex, target);
		this.selectedRowIndex = target;
		this.requestPreviewDebounced();
		this.rebuildControls();
	}

	private void toggleProfileSection(final int sectionIndex) {
		final ScoreboardProfileConfig profile = this.selectedProfile();
		if (profile == null || sectionIndex < 0 || sectionIndex >= this.draft.sections.size()) {
			return;
		}
		final String id = this.draft.sections.get(sectionIndex).id;
		// An included section is only selected; one that is absent is appended to the end of the
		// profile's order and selected. Removal goes through removeProfileSection.
		final int includedIndex = profile.sectionIds.indexOf(id);
		if (includedIndex >= 0) {
			this.selectedProfileSectionIndex = includedIndex;
			this.message = "Selected this included section. Use Remove or Move to change the profile layout.";
		} else {
			profile.sectionIds.add(id);
			this.selectedProfileSectionIndex = profile.sectionIds.size() - 1;
			this.message = "Added the reusable section to this profile.";
			this.requestPreviewDebounced();
		}
		this.rebuildControls();
	}

	private void removeProfileSection() {
		final ScoreboardProfileConfig profile = this.selectedProfile();
		if (profile == null || profile.sectionIds.isEmpty()) {
			return;
		}
		// Clamps the index first, removes the id from this profile only, and then selects the
		// previous entry. Removing index 0 of 3 keeps the selection at index 0.
		this.selectedProfileSectionIndex = Math.clamp(this.selectedProfileSectionIndex, 0, profile.sectionIds.size() - 1);
		profile.sectionIds.remove(this.selectedProfileSectionIndex);
		this.selectedProfileSectionIndex = Math.max(0, this.selectedProfileSectionIndex - 1);
		this.message = "Removed the section from this profile. The reusable section itself was not deleted.";
		this.requestPreviewDebounced();
		this.rebuildControls();
	}

	private void moveProfileSection(final int direction) {
		final ScoreboardProfileConfig profile = this.selectedProfile();
		if (profile == null || profile.sectionIds.isEmpty()) {
			return;
		}
		// Clamps the index, then swaps with the neighbour only when the target stays inside the
		// profile's order.
		this.selectedProfileSectionIndex = Math.clamp(this.selectedProfileSectionIndex, 0, profile.sectionIds.size() - 1);
		final int target = this.selectedProfileSectionIndex + direction;
		if (target < 0 || target >= profile.sectionIds.size()) {
			return;
		}
		Collections.swap(profile.sectionIds, this.selectedProfileSectionIndex, target);
		this.selectedProfileSectionIndex = target;
		this.requestPreviewDebounced();
		this.rebuildControls();
	}

	private void exportDraft() {
		final ScoreboardConfig exported = this.draft.copy();
		// Exports a copy of the draft, unsaved edits included, as pretty-printed JSON.
		Minecraft.getInstance().keyboardHandler.setClipboard(CONFIG_JSON.toJson(exported));
		this.message = "Copied the complete scoreboard configuration as JSON.";
	}

	private void importDraft() {
		final String json = Minecraft.getInstance().keyboardHandler.getClipboard();
		if (json == null || json.isBlank()) {
			this.message = "Clipboard does not contain scoreboard JSON.";
			return;
		}
		// The size check runs before parsing, so an oversized clipboard is rejected cheaply.
		if (json.length() > MAX_IMPORTED_JSON_LENGTH) {
			this.message = "Clipboard JSON exceeds the 1 MB import limit.";
			return;
		}
		try {
			final ScoreboardConfig imported = CONFIG_JSON.fromJson(json, ScoreboardConfig.class);
			// Gson returns null when the JSON holds no value, for example a bare null literal.
			if (imported == null) {
				this.message = "Clipboard JSON did not contain a scoreboard configuration.";
				return;
			}
			// The imported config is sanitized before it replaces the draft. All selections, list
			// pages and the data target are then reset, since they pointed into the old lists.
			imported.sanitize();
			this.draft.replaceWith(imported);
			this.selectedProfileIndex = 0;
			this.selectedRowIndex = 0;
			this.selectedSectionIndex = 0;
			this.profileListPage = 0;
			this.rowListPage = 0;
			this.sectionListPage = 0;
			this.dataTarget = null;
			this.message = "Imported and sanitized the scoreboard configuration from the clipboard.";
			this.requestPreviewDebounced();
			this.rebuildControls();
		} catch (final JsonParseException | IllegalArgumentException error) {
			this.message = "Could not import scoreboard JSON: " + Objects.toString(error.getMessage(), error.getClass().getSimpleName());
		}
	}

	private void insertSelectedVariable() {
		final DataTarget target = this.effectiveDataTarget();
		if (target == null || this.selectedVariable == null) {
			return;
		}
		final boolean formatting = this.selectedVariable.type().equalsIgnoreCase("formatting");
		if (formatting && !target.template()) {
			this.message = "Formatting tokens can only be inserted into template fields.";
			return;
		}
		// Template fields get ${...} around non-formatting entries, while expression fields and
		// formatting tokens get the raw text. For example, an entry whose insert text is a.b
		// becomes ${a.b} in a template.
		final String insertion = target.template() && !formatting
			? "${" + this.selectedVariable.insertText() + "}"
			: this.selectedVariable.insertText();
		target.append(insertion);
		this.message = "Inserted " + this.selectedVariable.insertText() + " into " + target.label() + ".";
		// Returns to the tab and row page recorded in the target and clears the target. Focus is
		// given after the rebuild because the rebuild recreates primaryTextArea.
		this.tab = target.returnTab();
		this.rowPropertyPage = target.returnRowPage();
		this.dataTarget = null;
		this.requestPreviewDebounced();
		this.rebuildControls();
		if (this.primaryTextArea != null && target.template()) {
			this.primaryTextArea.setFocused(true);
		}
	}

	private void saveAndClose() {
		// Sanitizes the draft, copies it into the live config and calls ConfigManager.save(). The
		// refresh is requested after replaceWith, so it sees the new values, and then the parent
		// screen is shown.
		this.draft.sanitize();
		ConfigManager.get().scoreboard.replaceWith(this.draft);
		ConfigManager.save();
		this.feature.requestImmediateRefresh();
		Minecraft.getInstance().gui.setScreen(this.parent);
	}

	private void closeWithoutSaving() {
		// Leaves the stored configuration as it was; the draft is simply dropped along with this
		// screen.
		Minecraft.getInstance().gui.setScreen(this.parent);
	}

	private void requestPreviewDebounced() {
		this.previewDirty = true;
		// Each call pushes the deadline 150 ms ahead, so continuous typing postpones the
		// whole-draft evaluation until input pauses. The row preview is requested immediately on
		// every call.
		this.previewDueNanos = System.nanoTime() + 150_000_000L;
		this.requestRowPreview();
	}

	private void requestRowPreview() {
		// With no selected row the preview is cleared and a hint shown. Otherwise the callback
		// stores the entries and picks the message according to whether any entries came back.
		final ScoreboardRowConfig row = this.selectedRow();
		if (row == null) {
			this.rowPreview = List.of();
			this.rowPreviewMessage = "Select a row to preview it.";
			return;
		}
		this.rowPreviewMessage = "Evaluating selected row…";
		this.feature.evaluateRowPreview(row, entries -> {
			this.rowPreview = entries;
			this.rowPreviewMessage = entries.isEmpty() ? "The row is currently hidden or has no data." : "Editing preview";
		});
	}

	private void requestPreviewNow() {
		// Clears the dirty flag so that tick does not run a second evaluation for the same edits.
		this.previewDirty = false;
		this.feature.evaluatePreview(this.draft, result -> this.preview = result);
	}

	private void selectProfile(final int index) {
		// Switching profiles resets the row and profile-section selections and the list pages, and
		// clears the data target, which may capture the old profile.
		this.selectedProfileIndex = index;
		this.selectedRowIndex = 0;
		this.selectedProfileSectionIndex = 0;
		this.rowListPage = 0;
		this.sectionListPage = 0;
		this.dataTarget = null;
		this.rebuildControls();
	}

	private ScoreboardProfileConfig selectedProfile() {
		// Returns null for an out-of-range index, so callers can treat a stale index as "nothing
		// selected".
		return this.selectedProfileIndex >= 0 && this.selectedProfileIndex < this.draft.profiles.size()
			? this.draft.profiles.get(this.selectedProfileIndex) : null;
	}

	private ScoreboardRowConfig selectedRow() {
		final ScoreboardSectionConfig section = this.selectedSection();
		// Null when there is no selected section or when the row index falls outside its rows.
		return section != null && this.selectedRowIndex >= 0 && this.selectedRowIndex < section.rows.size()
			? section.rows.get(this.selectedRowIndex) : null;
	}

	private ScoreboardSectionConfig selectedSection() {
		return this.selectedSectionIndex >= 0 && this.selectedSectionIndex < this.draft.sections.size()
			? this.draft.sections.get(this.selectedSectionIndex) : null;
	}

	private ScoreboardProviderStatus selectedProvider() {
		// Linear scan over freshly fetched statuses, matched by id string.
		return ScoreboardDataApi.statuses().stream()
			.filter(status -> status.id().toString().equals(this.selectedProviderId))
			.findFirst()
			.orElse(null);
	}

	private void clampSelections() {
		// sanitize runs before the clamps, so that the clamps see the sanitized list sizes. An
		// empty section list or row list maps to index 0, which the accessors then report as null.
		this.draft.sanitize();
		this.selectedProfileIndex = Math.clamp(this.selectedProfileIndex, 0, this.draft.profiles.size() - 1);
		final ScoreboardProfileConfig profile = this.selectedProfile();
		this.selectedSectionIndex = this.draft.sections.isEmpty() ? 0
			: Math.clamp(this.selectedSectionIndex, 0, this.draft.sections.size() - 1);
		final ScoreboardSectionConfig section = this.selectedSection();
		this.selectedRowIndex = section == null || section.rows.isEmpty() ? 0
			: Math.clamp(this.selectedRowIndex, 0, section.rows.size() - 1);
		this.selectedProfileSectionIndex = profile == null || profile.sectionIds.isEmpty() ? 0
			: Math.clamp(this.selectedProfileSectionIndex, 0, profile.sectionIds.size() - 1);
	}

	private List<VariableCatalog.Entry> filteredVariables() {
		final String query = this.variableSearch == null ? "" : this.variableSearch.getValue();
		// Recomputed on every call using the feature's current snapshot, which happens each frame
		// on the Data tab and on each click there.
		return VariableCatalog.search(query, 20_000, this.feature.currentSnapshot());
	}

	private String profileName(final String profileId) {
		// Maps a preview's profile id to a draft profile's name. It falls back to the id itself,
		// or to "none" when the id is null or blank.
		return this.draft.profiles.stream()
			.filter(profile -> profile.id.equals(profileId))
			.map(profile -> profile.name)
			.findFirst()
			.orElse(profileId == null || profileId.isBlank() ? "none" : profileId);
	}

	private int listIndexAt(final Rect panel, final int size, final int page, final double mouseX, final double mouseY) {
		// Uses the same top, bottom, row count and page clamping as renderPagedList, so that
		// clicks map to drawn rows. With top at 25, a click 45px below it on page 1 of 17-row
		// pages gives 17 + 2 = 19.
		final int top = panel.y() + 25;
		final int bottom = panel.bottom() - 29;
		if (!inside(mouseX, mouseY, panel.x() + 5, top, panel.width() - 10, Math.max(1, bottom - top))) {
			return -1;
		}
		final int rows = Math.max(1, (bottom - top) / LIST_ROW_HEIGHT);
		final int pages = Math.max(1, (size + rows - 1) / rows);
		final int actualPage = Math.clamp(page, 0, pages - 1);
		final int index = actualPage * rows + (int) ((mouseY - top) / LIST_ROW_HEIGHT);
		// Indices past the list's end, on a short last page, return -1 just like a miss.
		return index >= 0 && index < size ? index : -1;
	}

	private int renderWrapped(final GuiGraphicsExtractor graphics, final String text, final int x, int y,
		final int maxWidth, final int color, final int maximumLines) {
		String remaining = Objects.toString(text, "").strip();
		for (int lines = 0; !remaining.isEmpty() && lines < maximumLines; lines++) {
			final String line = this.fitPrefix(remaining, maxWidth);
			graphics.text(this.font, line, x, y, color, false);
			remaining = remaining.substring(Math.min(remaining.length(), line.length())).stripLeading();
			y += 11;
		}
		return y;
	}

	private int detailLine(final GuiGraphicsExtractor graphics, final int x, final int y, final int maxWidth,
		final String label, final String value) {
		// The value is right-aligned and trimmed to leave an 8px gap after the label. The returned
		// y is 13px lower.
		final String left = label + ":";
		graphics.text(this.font, left, x, y, MUTED_COLOR, false);
		final String fitted = this.trim(value, Math.max(1, maxWidth - this.font.width(left) - 8));
		graphics.text(this.font, fitted, x + maxWidth - this.font.width(fitted), y, TEXT_COLOR, false);
		return y + 13;
	}

	private static Component previewComponent(final EvaluatedScoreboard.Entry entry) {
		// The switch has no default, so the compiler requires these cases to cover every Entry
		// subtype. A text icon is appended as a component to keep its styling; other icons become
		// bracketed placeholders.
		return switch (entry) {
			case EvaluatedScoreboard.TextEntry text -> {
				if (text.icon() instanceof EvaluatedScoreboard.TextIcon textIcon) {
					yield Component.empty().append(textIcon.text()).append(" ").append(text.text());
				}
				final String icon = previewIcon(text.icon());
				yield icon.isEmpty() ? text.text() : Component.literal(icon + " ").append(text.text());
			}
			case EvaluatedScoreboard.SpacerEntry ignored -> Component.empty();
			case EvaluatedScoreboard.DividerEntry ignored -> Component.literal("────────────────");
			case EvaluatedScoreboard.ProgressEntry progress -> {
				// Ten cells are filled in proportion to the fraction. For example, 0.46 rounds to
				// 5 filled cells, 5 empty cells and the label 46%.
				final int filled = (int) Math.round(progress.fraction() * 10.0D);
				yield Component.literal("["
					+ "█".repeat(filled)
					+ "░".repeat(10 - filled)
					+ "] "
					+ Math.round(progress.fraction() * 100.0D)
					+ "%");
			}
		};
	}

	private static Rect profileSectionsRect(final Rect panel) {
		// The upper half of the right panel, at least 110px tall but never taller than the panel.
		// For example, 404 gives 202, and 180 gives 110.
		final int height = Math.max(110, panel.height() / 2);
		return new Rect(panel.x(), panel.y(), panel.width(), Math.min(panel.height(), height));
	}

	private static Rect profilePreviewRect(final Rect panel) {
		final Rect sections = profileSectionsRect(panel);
		// Takes the space below the section region after a 3px gap, and is at least 1px tall.
		final int y = Math.min(panel.bottom(), sections.bottom() + 3);
		return new Rect(panel.x(), y, panel.width(), Math.max(1, panel.bottom() - y));
	}

	private static String previewIcon(final EvaluatedScoreboard.Icon icon) {
		return switch (icon) {
			case EvaluatedScoreboard.EmptyIcon ignored -> "";
			case EvaluatedScoreboard.TextIcon text -> text.text().getString();
			// Uses the item's name unless the item is null or the name is blank, in which case it
			// falls back to itemId.
			case EvaluatedScoreboard.ItemIcon item -> "[item "
				+ (item.item() == null || item.item().name().isBlank() ? item.itemId() : item.item().name()) + "]";
			case EvaluatedScoreboard.PlayerHeadIcon head -> "[head " + head.selector() + "]";
			case EvaluatedScoreboard.TextureIcon texture -> "[texture " + texture.identifier() + "]";
		};
	}

	private Layout layout() {
		final int bodyY = HEADER_HEIGHT + 4;
		final int bodyHeight = Math.max(1, this.height - bodyY - FOOTER_HEIGHT - 4);
		final int bodyWidth = Math.max(1, this.width - 14);
		// The side columns are bounded, and narrow screens fall back to fractions of the width.
		// For example, width 854 gives left 190, centre 240, and a right column starting at 449
		// that is 398 wide. Width 280 falls back to left 80, centre 100 and right 74.
		int leftWidth = Math.max(120, Math.min(190, bodyWidth / 4));
		int centerWidth = Math.max(150, Math.min(240, (bodyWidth - leftWidth - GAP) / 2));
		if (leftWidth + centerWidth + GAP * 2 >= bodyWidth) {
			leftWidth = Math.max(80, bodyWidth / 4);
			centerWidth = Math.max(100, bodyWidth / 3);
		}
		final Rect left = new Rect(7, bodyY, leftWidth, bodyHeight);
		final Rect center = new Rect(left.right() + GAP, bodyY, centerWidth, bodyHeight);
		final Rect right = new Rect(center.right() + GAP, bodyY,
			Math.max(1, this.width - center.right() - GAP - 7), bodyHeight);
		// The Data and Providers tabs use a two-column split: a list at most 360px wide and a
		// details column that takes the rest.
		final int dataListWidth = Math.max(160, Math.min(360, bodyWidth / 2));
		final Rect dataList = new Rect(7, bodyY, dataListWidth, bodyHeight);
		final Rect dataDetails = new Rect(dataList.right() + GAP, bodyY,
			Math.max(1, this.width - dataList.right() - GAP - 7), bodyHeight);
		return new Layout(left, center, right, dataList, dataDetails, new Rect(7, bodyY, bodyWidth, bodyHeight));
	}

	private void addDataTargetButton(final int x, final int y, final int width, final DataTarget target) {
		this.addRenderableWidget(button(x, y, width, 18, "Data", ignored -> {
			// Remembers the field, opens the Data tab and rebuilds; insertSelectedVariable later
			// appends to this field and returns to the tab recorded in the target.
			this.dataTarget = target;
			this.tab = Tab.VARIABLES;
			this.rebuildControls();
		}));
	}

	private DataTarget target(final String label, final boolean template, final Tab returnTab, final RowPage returnRowPage,
		final Supplier<String> getter, final Consumer<String> setter) {
		// The getter and setter let insertion read and append to the exact field the Data button
		// belonged to, whatever object owns it.
		return new DataTarget(label, template, returnTab, returnRowPage, getter, setter);
	}

	private DataTarget effectiveDataTarget() {
		if (this.dataTarget != null) {
			return this.dataTarget;
		}
		// With no explicit target, the selected row's template is the default, which returns to
		// the Rows Basic page. With no selected row there is no target, and the Insert button
		// stays inactive.
		final ScoreboardRowConfig row = this.selectedRow();
		return row == null ? null : this.target("row template", true, Tab.ROWS, RowPage.BASIC,
			() -> row.template, value -> row.template = value);
	}

	private EditBox editBox(final int x, final int y, final int width, final String narration, final String value, final int maxLength) {
		// Height is fixed at 18. The narration is used as the box's message, and a null value
		// shows as empty text.
		final EditBox field = new EditBox(this.font, Math.max(1, width), 18, Component.literal(narration));
		field.setPosition(x, y);
		field.setMaxLength(maxLength);
		field.setValue(Objects.toString(value, ""));
		return field;
	}

	private SyntaxTextArea syntaxArea(final int x, final int y, final int width, final int height,
		final String narration, final String value, final Consumer<String> responder) {
		final SyntaxTextArea area = new SyntaxTextArea(this.font, x, y, Math.max(1, width), Math.max(1, height), Component.literal(narration));
		// The value is set before the responder is attached, so that loading the initial text is
		// not handled as an edit.
		area.setValue(value);
		area.setResponder(responder);
		return area;
	}

	private static Button button(final int x, final int y, final int width, final int height, final String label, final Button.OnPress action) {
		// Width and height are floored at 1, so buttons are still built on screens too small for
		// the layout.
		return Button.builder(Component.literal(label), action).bounds(x, y, Math.max(1, width), Math.max(1, height)).build();
	}

	private static Button button(final int x, final int y, final int width, final String label, final Button.OnPress action) {
		// Shorthand for a 20px-tall button; the in-panel controls use the explicit 18px form
		// instead.
		return button(x, y, width, 20, label, action);
	}

	private static void panel(final GuiGraphicsExtractor graphics, final Rect rect) {
		// Fills the panel, then draws a 1px border along each of the four edges.
		graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), PANEL_COLOR);
		graphics.fill(rect.x(), rect.y(), rect.right(), rect.y() + 1, BORDER_COLOR);
		graphics.fill(rect.x(), rect.bottom() - 1, rect.right(), rect.bottom(), BORDER_COLOR);
		graphics.fill(rect.x(), rect.y(), rect.x() + 1, rect.bottom(), BORDER_COLOR);
		graphics.fill(rect.right() - 1, rect.y(), rect.right(), rect.bottom(), BORDER_COLOR);
	}

	private String trim(final String value, final int maximumWidth) {
		String text = Objects.toString(value, "");
		// Text that already fits is returned unchanged. Otherwise characters are dropped from the
		// end until text plus "…" fits, keeping at least one character before the ellipsis.
		if (this.font.width(text) <= maximumWidth) {
			return text;
		}
		while (text.length() > 1 && this.font.width(text + "…") > maximumWidth) {
			text = text.substring(0, text.length() - 1);
		}
		return text + "…";
	}

	private String fitPrefix(final String value, final int maximumWidth) {
		final String text = Objects.toString(value, "");
		// Returns the whole text if it fits. Otherwise it finds the longest prefix that fits and
		// cuts at the last space before that point. For example, if "hello world foo" fits only up
		// to "hello world f", it returns "hello world".
		if (this.font.width(text) <= maximumWidth) {
			return text;
		}
		int end = text.length();
		while (end > 1 && this.font.width(text.substring(0, end)) > maximumWidth) {
			end--;
		}
		final int space = text.lastIndexOf(' ', end - 1);
		return text.substring(0, space > 0 ? space : end);
	}

	private static boolean inside(final double x, final double y, final Rect rect) {
		return inside(x, y, rect.x(), rect.y(), rect.width(), rect.height());
	}

	private static boolean inside(final double x, final double y, final int left, final int top, final int width, final int height) {
		// Half-open bounds: the left and top edges are inside, the right and bottom edges are not.
		return x >= left && y >= top && x < left + width && y < top + height;
	}

	/**
	 * Returns the value after current, wrapping from the last to the first. An unknown or null
	 * current yields values[0].
	 */
	private static <T> T next(final T current, final T[] values) {
		for (int index = 0; index < values.length; index++) {
			if (values[index].equals(current)) {
				return values[(index + 1) % values.length];
			}
		}
		return values[0];
	}

	/**
	 * Unparsable text is ignored and the consumer is not called.
	 */
	private static void parseInteger(final String value, final IntConsumer consumer) {
		try {
			consumer.accept(Integer.parseInt(value.strip()));
		} catch (final NumberFormatException ignored) {
		}
	}

	private static void parseDouble(final String value, final DoubleConsumer consumer) {
		try {
			// Double.parseDouble accepts "NaN" and "Infinity", so the isFinite check keeps those
			// values out of the draft.
			final double parsed = Double.parseDouble(value.strip());
			if (Double.isFinite(parsed)) {
				consumer.accept(parsed);
			}
		} catch (final NumberFormatException ignored) {
		}
	}

	private static void parseColor(final String value, final IntConsumer consumer) {
		// Strips every # and an optional 0x prefix, then parses as hex. More than 8 digits is
		// rejected, so "#FF112233" is accepted while a nine-digit value is not. Fewer digits give
		// a zero alpha: "123" becomes 0x00000123.
		String normalized = value.strip().replace("#", "");
		if (normalized.startsWith("0x") || normalized.startsWith("0X")) {
			normalized = normalized.substring(2);
		}
		try {
			final long parsed = Long.parseUnsignedLong(normalized, 16);
			if (normalized.length() <= 8) {
				consumer.accept((int) parsed);
			}
		} catch (final NumberFormatException ignored) {
		}
	}

	private static String decimal(final double value) {
		// Whole numbers print without a decimal part: 2.0 shows as "2" while 2.5 stays "2.5".
		return value == Math.rint(value) ? Long.toString(Math.round(value)) : Double.toString(value);
	}

	private static String color(final int value) {
		// %X formats an int as unsigned hex, so values with the top bit set still print as eight
		// digits.
		return String.format(Locale.ROOT, "%08X", value);
	}

	private static String time(final long millis) {
		// Values of zero or less mean no capture has happened. For example, an age of 5,500 ms
		// shows "5s ago" and 75,000 ms shows "1m ago".
		if (millis <= 0L) {
			return "never";
		}
		final long age = Math.max(0L, System.currentTimeMillis() - millis);
		if (age < 1_000L) {
			return "just now";
		}
		if (age < 60_000L) {
			return age / 1_000L + "s ago";
		}
		return age / 60_000L + "m ago";
	}

	/**
	 * Declaration order is the order of the tab buttons. VARIABLES is labelled "Data" to match the
	 * Data buttons that lead to it.
	 */
	private enum Tab {
		SETTINGS("Settings"),
		PROFILES("Profiles"),
		SECTIONS("Sections"),
		ROWS("Rows"),
		VARIABLES("Data"),
		PROVIDERS("Providers"),
		PREVIEW("Preview");

		private final String label;

		Tab(final String label) {
			this.label = label;
		}
	}

	/**
	 * Sub-pages of the Rows property panel; addRowControls sizes its page buttons for these four
	 * constants.
	 */
	private enum RowPage {
		BASIC("Basic"),
		REPEAT("Repeat"),
		PROGRESS("Progress"),
		ICON("Icon");

		private final String label;

		RowPage(final String label) {
			this.label = label;
		}
	}

	/**
	 * right() and bottom() are exclusive edges, which is how panel fills and inside() treat them.
	 */
	private record Rect(int x, int y, int width, int height) {
		int right() {
			return this.x + this.width;
		}

		int bottom() {
			return this.y + this.height;
		}
	}

	/**
	 * left, center and right form the three-column tabs, dataList and dataDetails form the
	 * two-column tabs, and preview spans the whole body.
	 */
	private record Layout(Rect left, Rect center, Rect right, Rect dataList, Rect dataDetails, Rect preview) {
	}

	private record PreviewLine(Component component, boolean error) {
		/**
		 * A null component is replaced with an empty one so that the renderer never draws null.
		 */
		private PreviewLine {
			component = component == null ? Component.empty() : component;
		}
	}

	private record DataTarget(String label, boolean template, Tab returnTab, RowPage returnRowPage,
		Supplier<String> getter, Consumer<String> setter) {
		/**
		 * Defaults the label to "field" and the return destination to the Rows Basic page; a
		 * missing getter or setter fails here rather than at insertion time.
		 */
		private DataTarget {
			label = Objects.requireNonNullElse(label, "field");
			returnTab = returnTab == null ? Tab.ROWS : returnTab;
			returnRowPage = returnRowPage == null ? RowPage.BASIC : returnRowPage;
			getter = Objects.requireNonNull(getter, "getter");
			setter = Objects.requireNonNull(setter, "setter");
		}

		private void append(final String value) {
			// Appends instead of replacing, treating a null current value or a null insertion as
			// empty text.
			this.setter.accept(Objects.toString(this.getter.get(), "") + Objects.toString(value, ""));
		}
	}

	@FunctionalInterface
	private interface LabelProvider {
		String label(int index);
	}
}
