/*
 * Renders a fullscreen browser that lists every shard known to the Skyblocker integration or the
 * player's inventory, lets the user filter and pick one, and shows where to obtain it and which
 * fusion routes produce it. Each frame rebuilds the shard list, derives an AnalysisKey from
 * inventory, prices, fusion data, catalog, selection and config, and asks AsyncPanelAnalysis for a
 * result under that key, requesting one through a supplier when needed. Rendering records route
 * and tree-node hitboxes and clamps both scroll offsets, and mouseClicked later reads those
 * hitboxes, so clicks act on what the last frame drew. Selection lives in selectedShardKey and
 * selectedRouteId. The analysis is closed before control passes to the parent or the bazaar
 * screen.
 */
package me.fenletro.skyblockcompanion.feature.shards.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

import me.fenletro.skyblockcompanion.common.util.CoinFormatter;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.ShardConfig;
import me.fenletro.skyblockcompanion.feature.shards.ShardFeature;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionCatalog;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionDataSnapshot;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionRecipeKey;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionShardMetadata;
import me.fenletro.skyblockcompanion.feature.shards.model.OwnedShard;
import me.fenletro.skyblockcompanion.feature.shards.model.ShardDefinition;
import me.fenletro.skyblockcompanion.feature.shards.model.ShardInventorySnapshot;
import me.fenletro.skyblockcompanion.feature.shards.planner.FusionTreePlanner;
import me.fenletro.skyblockcompanion.feature.shards.planner.FusionTreeRoute;
import me.fenletro.skyblockcompanion.feature.shards.profit.ShardAnalysisFingerprint;
import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;
import me.fenletro.skyblockcompanion.integration.skyblocker.model.ShardAcquisitionInfo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Fullscreen tree GUI: choose any known shard, inspect the fusion routes that craft it,
 * and see its mob/source acquisition data.
 */
public final class ShardFusionTreeScreen extends Screen {
    /**
     * Maximum number of routes the planner is asked for per selected shard.
     */
    private static final int ROUTE_LIMIT = 20;
    private static final int HEADER_HEIGHT = 40;
    private static final int FOOTER_HEIGHT = 24;
    private static final int GAP = 6;
    private static final int SHARD_ROW_HEIGHT = 24;
    private static final int ROUTE_ROW_HEIGHT = 36;

    /**
     * Colours are ARGB ints as passed to graphics.fill and graphics.text.
     */
    private static final int BACKGROUND = 0xF008080B;
    private static final int PANEL = 0xF016161C;
    private static final int PANEL_ALT = 0xF01D1D25;
    private static final int BORDER = 0xFF3A3A48;
    private static final int TEXT = 0xFFE7E7EB;
    private static final int MUTED = 0xFF9A9AA5;
    private static final int VALUE = 0xFF82AAFF;
    private static final int GOOD = 0xFF79D98A;
    private static final int WARNING = 0xFFFFC66D;
    private static final int BAD = 0xFFFF7070;

    private final Screen parent;
    private final ShardFeature shardFeature;
    private final IntegrationRegistry integrations;
    private final PinnedFusionHud pinnedHud;
    private final FusionTreePlanner planner = new FusionTreePlanner();
    private final FusionTreeRenderer treeRenderer = new FusionTreeRenderer();
    private final AsyncPanelAnalysis<AnalysisKey, AnalysisResult> analysis =
            new AsyncPanelAnalysis<>("Shard fusion tree GUI analysis", "SkyBlockCompanion-ShardTreeScreen");
    /**
     * Ids of tree nodes the user has folded; they belong to the currently selected route's tree
     * and are cleared whenever the route changes.
     */
    private final Set<String> collapsedNodeIds = new HashSet<>();

    private EditBox searchField;
    private Button easyModeButton;
    private Button priceModeButton;
    private Button pinButton;
    /**
     * Empty string means no shard is selected, which happens only when no shard options exist.
     */
    private String selectedShardKey = "";
    private String selectedRouteId = "";
    private int shardScroll;
    private int detailScroll;
    private List<ShardOption> visibleShards = List.of();
    /**
     * Both hitbox lists are replaced on every frame that reaches renderDetails, so they always
     * reflect the most recently drawn positions.
     */
    private List<RouteHitbox> routeHitboxes = List.of();
    private List<FusionTreeRenderer.NodeHitbox> treeHitboxes = List.of();

    public ShardFusionTreeScreen(Screen parent, ShardFeature shardFeature, IntegrationRegistry integrations, PinnedFusionHud pinnedHud) {
        super(Component.literal("Shard Fusion Trees"));
        this.parent = parent;
        this.shardFeature = shardFeature;
        this.integrations = integrations;
        this.pinnedHud = pinnedHud;
    }

    @Override
    protected void init() {
        super.init();
        ensureSelectedShard(allShardOptions());
        rebuildControls();
    }

    /**
     * Rebuilds all header buttons and the search box; the current search text is carried over so a
     * re-init does not clear the user's query.
     */
    private void rebuildControls() {
        String previousSearch = searchField == null ? "" : searchField.getValue();
        clearWidgets();
        ShardConfig config = ConfigManager.get().shards;
        int buttonY = 8;
        int closeWidth = 54;
        int bazaarWidth = 68;
        int refreshWidth = 64;
        int pinWidth = 88;
        int modeWidth = 112;
        // Buttons are placed right to left: each step moves the cursor left by a gap plus the next
        // button's width, starting from the screen edge minus one gap.
        int right = width - GAP;
        right -= closeWidth;
        addRenderableWidget(Button.builder(Component.literal("Close"), ignored -> closeToParent())
                .bounds(right, buttonY, closeWidth, 20).build());
        right -= GAP + bazaarWidth;
        addRenderableWidget(Button.builder(Component.literal("Bazaar"), ignored -> openBazaarScreen())
                .bounds(right, buttonY, bazaarWidth, 20).build());
        right -= GAP + refreshWidth;
        addRenderableWidget(Button.builder(Component.literal("Refresh"), ignored -> refreshAnalysis())
                .bounds(right, buttonY, refreshWidth, 20).build());
        right -= GAP + pinWidth;
        pinButton = addRenderableWidget(Button.builder(Component.literal(pinLabel()), ignored -> togglePinnedRoute())
                .bounds(right, buttonY, pinWidth, 20).build());
        right -= GAP + modeWidth;
        priceModeButton = addRenderableWidget(Button.builder(Component.literal(priceModeLabel(config)), ignored -> togglePriceMode())
                .bounds(right, buttonY, modeWidth, 20).build());
        right -= GAP + modeWidth;
        easyModeButton = addRenderableWidget(Button.builder(Component.literal(easyModeLabel(config)), ignored -> toggleEasyMode())
                .bounds(right, buttonY, modeWidth, 20).build());

        Rect list = layout().list();
        searchField = new EditBox(font, Math.max(1, list.width() - 12), 18, Component.literal("Search all shards"));
        searchField.setPosition(list.x() + 6, list.y() + 7);
        searchField.setMaxLength(120);
        searchField.setValue(previousSearch);
        // Any edit to the query jumps the shard list back to the top, since the old offset may
        // exceed the shorter filtered list.
        searchField.setResponder(value -> shardScroll = 0);
        addRenderableWidget(searchField);
    }

    /**
     * The toggled flag is saved and is also a component of AnalysisKey, so the next frame's key
     * differs and a fresh analysis is requested under it.
     */
    private void toggleEasyMode() {
        ShardConfig config = ConfigManager.get().shards;
        config.advisorEasyMode = !config.advisorEasyMode;
        ConfigManager.save();
        analysis.invalidate();
        easyModeButton.setMessage(Component.literal(easyModeLabel(config)));
    }

    private void togglePriceMode() {
        ShardConfig config = ConfigManager.get().shards;
        config.advisorUseSellOfferPrices = !config.advisorUseSellOfferPrices;
        ConfigManager.save();
        analysis.invalidate();
        priceModeButton.setMessage(Component.literal(priceModeLabel(config)));
    }

    private void refreshAnalysis() {
        shardFeature.requestFusionDataRefresh();
        analysis.invalidate();
        // Detail content will be redrawn from scratch, so the scroll offset restarts at the top.
        detailScroll = 0;
    }

    /**
     * Does nothing unless a finished result exists for the current key and that result still
     * contains the selected route id.
     */
    private void togglePinnedRoute() {
        FusionTreeRoute route = selectedRoute(currentResult().orElse(null));
        if (route != null) {
            pinnedHud.toggle(route);
            pinButton.setMessage(Component.literal(pinLabel()));
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Paints background, header band with its bottom border line, and footer band with its top
        // border; footer top is kept at or below the header so tiny windows do not overlap them.
        graphics.fill(0, 0, width, height, BACKGROUND);
        graphics.fill(0, 0, width, Math.min(HEADER_HEIGHT, height), PANEL);
        graphics.fill(0, HEADER_HEIGHT - 1, width, HEADER_HEIGHT, BORDER);
        graphics.fill(0, Math.max(HEADER_HEIGHT, height - FOOTER_HEIGHT), width, height, PANEL);
        graphics.fill(0, Math.max(HEADER_HEIGHT, height - FOOTER_HEIGHT), width, Math.max(HEADER_HEIGHT, height - FOOTER_HEIGHT) + 1, BORDER);
        graphics.text(font, title, 8, 8, TEXT, true);
        graphics.text(font, "Select any shard to inspect routes that craft that shard", 8, 21, MUTED, false);

        Layout layout = layout();
        panel(graphics, layout.list());
        panel(graphics, layout.details());
        renderContent(graphics, layout, mouseX, mouseY);
        // Widgets are drawn last so buttons and the search box sit above the panels.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    /**
     * Checks run in a fixed order and each failing check draws one status line in the details
     * panel and stops: Skyblocker missing, fusion data not ready, analysis error, result still
     * pending. The shard list is drawn before the fusion-data check, so it stays usable while data
     * loads.
     */
    private void renderContent(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        if (!integrations.skyblocker().isAvailable()) {
            graphics.text(font, "Skyblocker shard data is unavailable.", layout.details().x() + 8,
                    layout.details().y() + 9, BAD, false);
            return;
        }
        List<ShardOption> allShards = allShardOptions();
        ensureSelectedShard(allShards);
        visibleShards = filteredShards(allShards);
        renderShardList(graphics, layout.list(), visibleShards, mouseX, mouseY);

        FusionDataSnapshot fusionData = shardFeature.getFusionDataSnapshot();
        if (!fusionData.isReady()) {
            graphics.text(font, fusionData.message().isBlank() ? "Waiting for fusion data." : fusionData.message(),
                    layout.details().x() + 8, layout.details().y() + 9, WARNING, false);
            return;
        }
        ShardInventorySnapshot inventory = shardFeature.getLatestSnapshot();
        ShardConfig config = ConfigManager.get().shards;
        // Blocked recipes only take part when recipe validation is on; copying into an immutable
        // set gives the key a stable value that later mutation of the source collection cannot
        // change.
        Set<FusionRecipeKey> blockedRecipes = config.validateFusionRecipes
                ? Set.copyOf(shardFeature.getBlockedFusionRecipes())
                : Set.of();
        // Every value that can change the outcome goes into the key; the same fields are rebuilt
        // in currentResult and the two must stay identical or pin lookups will miss the result.
        AnalysisKey key = new AnalysisKey(ShardAnalysisFingerprint.inventory(inventory),
                integrations.skyblocker().getPriceRevision(), fusionData.contentHash(), catalogFingerprint(allShards),
                selectedShardKey, config.advisorEasyMode, config.advisorUseSellOfferPrices,
                blockedRecipes);
        requestAnalysisIfNeeded(key, inventory, fusionData, allShards);
        Optional<String> error = analysis.error(key);
        if (error.isPresent()) {
            graphics.text(font, error.get(), layout.details().x() + 8, layout.details().y() + 9, BAD, false);
            return;
        }
        Optional<AnalysisResult> result = analysis.result(key);
        if (result.isEmpty()) {
            graphics.text(font, "Building fusion trees and reading acquisition data off-thread…",
                    layout.details().x() + 8, layout.details().y() + 9, MUTED, false);
            return;
        }
        // Routes can change between analyses, so the selected route id is re-validated against the
        // new list before drawing.
        ensureSelectedRoute(result.get().routes());
        renderDetails(graphics, layout.details(), result.get(), mouseX, mouseY);
        // The pin label is refreshed each frame because the pinned state can also change outside
        // this screen's button.
        pinButton.setMessage(Component.literal(pinLabel()));

        ShardOption selected = selectedOption(allShards);
        // Footer appears only once a result is available, because every earlier branch returns
        // first.
        String footer = allShards.size() + " shards loaded"
                + (selected == null ? "" : " · selected: " + selected.definition().shardName())
                + " · calculations run off-thread";
        graphics.text(font, TextLayout.ellipsize(font, footer, Math.max(1, width - 16)), 8,
                Math.max(HEADER_HEIGHT + 2, height - FOOTER_HEIGHT + 7), MUTED, false);
    }

    /**
     * Snapshots definitions, owned amounts and the selected definition on the calling thread, then
     * hands a supplier to analysis.request that builds prices, the catalog, the routes and
     * acquisition info from those captured values.
     */
    private void requestAnalysisIfNeeded(AnalysisKey key, ShardInventorySnapshot inventory,
                                         FusionDataSnapshot fusionData, List<ShardOption> shards) {
        if (!analysis.needsRequest(key)) {
            return;
        }
        List<ShardDefinition> definitions = shards.stream().map(ShardOption::definition).toList();
        Map<String, Integer> ownedByKey = new LinkedHashMap<>();
        for (OwnedShard owned : inventory.shards().values()) {
            // If two inventory entries share a definition key, the later entry's amount replaces
            // the earlier one.
            ownedByKey.put(owned.definition().key(), owned.totalAmount());
        }
        ShardDefinition selected = definitions.stream()
                .filter(definition -> definition.key().equals(key.selectedShardKey()))
                .findFirst().orElse(null);
        analysis.request(key, () -> {
            Map<String, Double> prices = new LinkedHashMap<>();
            for (ShardDefinition definition : definitions) {
                OptionalDouble unitPrice = integrations.skyblocker()
                        .getShardSalePrice(definition, key.sellOfferMode());
                // Only finite, strictly positive prices are kept; a shard without an entry is
                // later reported to the catalog as an empty OptionalDouble, meaning unknown price.
                if (unitPrice.isPresent() && Double.isFinite(unitPrice.getAsDouble()) && unitPrice.getAsDouble() > 0.0D) {
                    prices.put(definition.key(), unitPrice.getAsDouble());
                }
            }
            FusionCatalog catalog = FusionCatalog.createForPlanning(
                    definitions, ownedByKey, fusionData,
                    definition -> optionalPrice(prices, definition));
            // A key whose selected shard is no longer among the definitions yields no routes and
            // unavailable acquisition data instead of failing.
            List<FusionTreeRoute> routes = selected == null ? List.of()
                    : planner.findRoutes(catalog, selected.key(), key.blockedRecipes(), ROUTE_LIMIT);
            ShardAcquisitionInfo acquisition = selected == null
                    ? ShardAcquisitionInfo.unavailable()
                    : integrations.skyblocker().getShardAcquisitionInfo(selected);
            return new AnalysisResult(catalog, routes, acquisition);
        });
    }

    private void renderShardList(GuiGraphicsExtractor graphics, Rect rect, List<ShardOption> shards,
                                 int mouseX, int mouseY) {
        // Rows start 31 pixels below the panel top, leaving room for the search field placed at
        // y+7 with height 18.
        int contentTop = rect.y() + 31;
        int contentBottom = rect.bottom() - 5;
        int viewport = Math.max(0, contentBottom - contentTop);
        // Maximum scroll is total row height minus the visible height; for example 50 rows of 24
        // pixels in a 400-pixel viewport allow scrolling 1200 − 400 = 800 pixels, and a short list
        // gives 0.
        int maxScroll = Math.max(0, shards.size() * SHARD_ROW_HEIGHT - viewport);
        shardScroll = Math.clamp(shardScroll, 0, maxScroll);
        // Scissoring clips rows scrolled above or below the viewport; the finally block guarantees
        // the clip is removed even if drawing throws.
        graphics.enableScissor(rect.x() + 1, contentTop, rect.right() - 1, contentBottom);
        try {
            int y = contentTop - shardScroll;
            for (ShardOption option : shards) {
                boolean selected = option.definition().key().equals(selectedShardKey);
                // Hover also requires the pointer to be inside the viewport, so a row partly
                // scrolled out of view does not highlight from its hidden part.
                boolean hovered = inside(mouseX, mouseY, rect.x() + 5, y, rect.width() - 10, SHARD_ROW_HEIGHT - 2)
                        && mouseY >= contentTop && mouseY < contentBottom;
                if (selected || hovered) {
                    graphics.fill(rect.x() + 4, y, rect.right() - 4, y + SHARD_ROW_HEIGHT - 2,
                            selected ? 0xFF303A4D : PANEL_ALT);
                }
                int textX = rect.x() + 8;
                int textWidth = Math.max(20, rect.width() - 16);
                String owned = option.ownedAmount() > 0 ? " · owned " + option.ownedAmount() : "";
                graphics.text(font, TextLayout.ellipsize(font, option.definition().shardName(), textWidth),
                        textX, y + 3, selected ? VALUE : TEXT, false);
                // Metadata comes from the fusion data by normalized name and is null when no entry
                // matches.
                String detail = option.metadata() == null
                        ? "Unknown rarity" + owned
                        : option.metadata().rarity().name() + " · " + option.metadata().category().name() + owned;
                graphics.text(font, TextLayout.ellipsize(font, detail, textWidth), textX, y + 14,
                        option.ownedAmount() > 0 ? GOOD : MUTED, false);
                y += SHARD_ROW_HEIGHT;
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * Draws acquisition info, the route list and the selected route's tree in one vertically
     * scrolled column, recording route hitboxes at their scrolled positions. The scroll limit is
     * computed from the final y after drawing, so a change in content height takes effect on the
     * next frame.
     */
    private void renderDetails(GuiGraphicsExtractor graphics, Rect rect, AnalysisResult result,
                               int mouseX, int mouseY) {
        int viewportTop = rect.y() + 1;
        int viewportBottom = rect.bottom() - 1;
        int x = rect.x() + 9;
        int contentWidth = Math.max(20, rect.width() - 18);
        // Content begins 9 pixels below the panel top and is shifted up by the scroll offset; that
        // same origin is subtracted again when measuring content height.
        int y = rect.y() + 9 - detailScroll;
        List<RouteHitbox> hitboxes = new ArrayList<>();
        graphics.enableScissor(rect.x() + 1, viewportTop, rect.right() - 1, viewportBottom);
        try {
            ShardOption selected = selectedOption(allShardOptions());
            if (selected != null) {
                graphics.text(font, selected.definition().shardName(), x, y, VALUE, true);
                y += 15;
                graphics.text(font, "Attribute: " + selected.definition().abilityName(), x, y, MUTED, false);
                y += 14;
            }
            graphics.text(font, "Where to get it", x, y, VALUE, false);
            y += 14;
            ShardAcquisitionInfo acquisition = result.acquisition();
            if (!acquisition.mobNames().isEmpty()) {
                y = renderWrapped(graphics, "Mob/drop source: " + String.join(", ", acquisition.mobNames()),
                        x, y, contentWidth, TEXT);
            }
            if (!acquisition.island().isBlank()) {
                graphics.text(font, TextLayout.ellipsize(font, "Island: " + acquisition.island(), contentWidth),
                        x, y, TEXT, false);
                y += 12;
            }
            // At most five source lines are shown, each wrapped to the content width.
            for (String line : acquisition.sourceLines().stream().limit(5).toList()) {
                y = renderWrapped(graphics, line, x, y, contentWidth, MUTED);
            }
            if (!acquisition.hasRepositoryData()) {
                y = renderWrapped(graphics,
                        "The bundled Skyblocker/NEU data does not list a reliable mob or acquisition description for this shard.",
                        x, y, contentWidth, WARNING);
            }

            y += 7;
            graphics.text(font, "Crafting routes", x, y, VALUE, false);
            y += 14;
            if (result.routes().isEmpty()) {
                graphics.text(font, "No fusion recipe produces this shard.", x, y, MUTED, false);
                y += 16;
            } else {
                for (FusionTreeRoute route : result.routes()) {
                    boolean routeSelected = route.id().equals(selectedRouteId);
                    boolean pinned = pinnedHud.isPinned(route.id());
                    boolean hovered = inside(mouseX, mouseY, x, y, contentWidth, ROUTE_ROW_HEIGHT - 2)
                            && mouseY >= viewportTop && mouseY < viewportBottom;
                    if (routeSelected || pinned || hovered) {
                        graphics.fill(x - 3, y - 2, x + contentWidth + 3, y + ROUTE_ROW_HEIGHT - 3,
                                routeSelected || pinned ? 0xFF303A4D : PANEL_ALT);
                    }
                    graphics.text(font, TextLayout.ellipsize(font, route.summary(), contentWidth), x, y,
                            pinned ? GOOD : TEXT, false);
                    String cost = route.unknownPriceCount() == 0
                            ? CoinFormatter.format(route.estimatedInputCost()) + " input"
                            : route.unknownPriceCount() + " unknown price(s)";
                    graphics.text(font, TextLayout.ellipsize(font,
                            route.instructions().size() + " step(s) · " + cost + (pinned ? " · PINNED" : ""), contentWidth),
                            x, y + 12, pinned ? GOOD : MUTED, false);
                    graphics.text(font, routeSelected ? "Selected" : "Click to inspect", x, y + 23,
                            routeSelected ? VALUE : MUTED, false);
                    // The hitbox starts two pixels above the text, matching the highlight
                    // rectangle drawn for this row.
                    hitboxes.add(new RouteHitbox(route.id(), x, y - 2, contentWidth, ROUTE_ROW_HEIGHT));
                    y += ROUTE_ROW_HEIGHT;
                }
            }
            FusionTreeRoute selectedRoute = selectedRoute(result);
            if (selectedRoute != null) {
                y += 5;
                graphics.text(font, "Selected tree", x, y, VALUE, false);
                y += 14;
                // The renderer receives the shared collapsed-node set so folded branches stay
                // folded across frames, and it returns both its height and the clickable node
                // areas.
                FusionTreeRenderer.TreeRenderResult renderedTree = treeRenderer.render(graphics, font,
                        java.util.List.of(selectedRoute.root()), collapsedNodeIds,
                        x, y, contentWidth, mouseX, mouseY, viewportTop, viewportBottom);
                treeHitboxes = renderedTree.hitboxes();
                y += renderedTree.height() + 8;
            } else {
                treeHitboxes = List.of();
            }
        } finally {
            graphics.disableScissor();
        }
        routeHitboxes = List.copyOf(hitboxes);
        // Example: if drawing ends 600 pixels below the content origin in a 418-pixel panel, the
        // visible height is 418 − 18 = 400, so maxScroll is 200.
        int contentHeight = Math.max(0, y - (rect.y() + 9 - detailScroll));
        int maxScroll = Math.max(0, contentHeight - Math.max(1, rect.height() - 18));
        detailScroll = Math.clamp(detailScroll, 0, maxScroll);
    }

    /**
     * Draws text wrapped to width at 11 pixels per line and returns the y just below the last line
     * so callers can continue stacking content.
     */
    private int renderWrapped(GuiGraphicsExtractor graphics, String text, int x, int y, int width, int color) {
        for (String line : wrap(text, width)) {
            graphics.text(font, line, x, y, color, false);
            y += 11;
        }
        return y;
    }

    /**
     * Merges Skyblocker's shard list with the inventory: the first definition per key wins, so
     * inventory definitions only fill in keys Skyblocker lacks. Owned shards sort first by
     * descending amount, then everything sorts by name without case, which makes the first option
     * the most-owned shard.
     */
    private List<ShardOption> allShardOptions() {
        Map<String, ShardDefinition> definitions = new LinkedHashMap<>();
        for (ShardDefinition definition : integrations.skyblocker().getAllShards()) {
            definitions.putIfAbsent(definition.key(), definition);
        }
        Map<String, Integer> owned = new LinkedHashMap<>();
        for (OwnedShard shard : shardFeature.getLatestSnapshot().shards().values()) {
            definitions.putIfAbsent(shard.definition().key(), shard.definition());
            owned.put(shard.definition().key(), shard.totalAmount());
        }
        FusionDataSnapshot fusionData = shardFeature.getFusionDataSnapshot();
        return definitions.values().stream()
                .map(definition -> new ShardOption(definition, owned.getOrDefault(definition.key(), 0),
                        fusionData.byName().get(FusionShardMetadata.normalizeName(definition.shardName()))))
                .sorted(Comparator.comparingInt(ShardOption::ownedAmount).reversed()
                        .thenComparing(option -> option.definition().shardName(), String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Matches the stripped, lower-cased query as a substring of name, ability name or API id; an
     * empty query returns the input list unchanged.
     */
    private List<ShardOption> filteredShards(List<ShardOption> shards) {
        String query = normalize(searchField == null ? "" : searchField.getValue());
        if (query.isEmpty()) {
            return shards;
        }
        return shards.stream().filter(option -> normalize(option.definition().shardName()).contains(query)
                || normalize(option.definition().abilityName()).contains(query)
                || normalize(option.definition().apiId()).contains(query)).toList();
    }

    /**
     * When the current key is absent from the options, falls back to the first option, which is
     * the most-owned shard given the sort, or to empty when none exist, and clears the route
     * choice with it.
     */
    private void ensureSelectedShard(List<ShardOption> shards) {
        if (shards.stream().noneMatch(option -> option.definition().key().equals(selectedShardKey))) {
            selectedShardKey = shards.isEmpty() ? "" : shards.getFirst().definition().key();
            selectedRouteId = "";
            analysis.invalidate();
        }
    }

    /**
     * Falls back to the first route; collapsed ids are cleared because they refer to nodes of the
     * previous tree.
     */
    private void ensureSelectedRoute(List<FusionTreeRoute> routes) {
        if (routes.stream().noneMatch(route -> route.id().equals(selectedRouteId))) {
            selectedRouteId = routes.isEmpty() ? "" : routes.getFirst().id();
            collapsedNodeIds.clear();
        }
    }

    private ShardOption selectedOption(List<ShardOption> shards) {
        return shards.stream().filter(option -> option.definition().key().equals(selectedShardKey))
                .findFirst().orElse(null);
    }

    private FusionTreeRoute selectedRoute(AnalysisResult result) {
        if (result == null) {
            return null;
        }
        return result.routes().stream().filter(route -> route.id().equals(selectedRouteId)).findFirst().orElse(null);
    }

    /**
     * Recomputes the frame's analysis key outside rendering so button handlers and the pin label
     * can read the finished result; empty while the analysis is pending or failed.
     */
    private Optional<AnalysisResult> currentResult() {
        FusionDataSnapshot fusionData = shardFeature.getFusionDataSnapshot();
        List<ShardOption> shards = allShardOptions();
        ShardConfig config = ConfigManager.get().shards;
        AnalysisKey key = new AnalysisKey(ShardAnalysisFingerprint.inventory(shardFeature.getLatestSnapshot()),
                integrations.skyblocker().getPriceRevision(), fusionData.contentHash(), catalogFingerprint(shards),
                selectedShardKey, config.advisorEasyMode, config.advisorUseSellOfferPrices,
                config.validateFusionRecipes ? Set.copyOf(shardFeature.getBlockedFusionRecipes()) : Set.of());
        return analysis.result(key);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Only the primary button is handled here; the list, then route rows, then tree nodes are
        // tested in that order and the first hit consumes the click.
        if (event.button() == 0) {
            Layout layout = layout();
            Rect list = layout.list();
            int contentTop = list.y() + 31;
            int contentBottom = list.bottom() - 5;
            if (inside(event.x(), event.y(), list.x() + 5, contentTop, list.width() - 10, Math.max(0, contentBottom - contentTop))) {
                // Row index adds the scroll offset to the click's depth; for example contentTop
                // 77, click y 130 and scroll 48 give (130 − 77 + 48) / 24 = 4, the fifth visible
                // shard.
                int index = (int) ((event.y() - contentTop + shardScroll) / SHARD_ROW_HEIGHT);
                if (index >= 0 && index < visibleShards.size()) {
                    selectedShardKey = visibleShards.get(index).definition().key();
                    selectedRouteId = "";
                    detailScroll = 0;
                    collapsedNodeIds.clear();
                    // Picking a shard resets route choice, detail scroll and folded nodes, since
                    // they all belong to the previous shard's analysis.
                    analysis.invalidate();
                    return true;
                }
            }
            int clipTop = layout.details().y() + 1;
            int clipBottom = layout.details().bottom() - 1;
            for (RouteHitbox hitbox : routeHitboxes) {
                if (hitbox.contains(event.x(), event.y(), clipTop, clipBottom)) {
                    selectedRouteId = hitbox.routeId();
                    collapsedNodeIds.clear();
                    pinButton.setMessage(Component.literal(pinLabel()));
                    return true;
                }
            }
            for (FusionTreeRenderer.NodeHitbox hitbox : treeHitboxes) {
                if (hitbox.collapsible() && hitbox.contains(event.x(), event.y(), clipTop, clipBottom)) {
                    // Set.add returns false when the id is already present, so a second click on
                    // the same node unfolds it.
                    if (!collapsedNodeIds.add(hitbox.nodeId())) {
                        collapsedNodeIds.remove(hitbox.nodeId());
                    }
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubled);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        Layout layout = layout();
        if (inside(mouseX, mouseY, layout.list().x(), layout.list().y(), layout.list().width(), layout.list().height())) {
            // Each wheel notch moves one shard row (24 pixels) regardless of its magnitude; only
            // the lower bound is enforced here, and the upper bound is applied by the next
            // render's clamp.
            shardScroll = Math.max(0, shardScroll - (int) Math.signum(vertical) * SHARD_ROW_HEIGHT);
            return true;
        }
        if (inside(mouseX, mouseY, layout.details().x(), layout.details().y(), layout.details().width(), layout.details().height())) {
            // The details panel scrolls by the same 24-pixel step as the shard list.
            detailScroll = Math.max(0, detailScroll - (int) Math.signum(vertical) * SHARD_ROW_HEIGHT);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Key code 256 closes to the parent and 294 triggers the same refresh as the Refresh
        // button.
        if (event.key() == 256) {
            closeToParent();
            return true;
        }
        if (event.key() == 294) {
            refreshAnalysis();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        closeToParent();
    }

    private void openBazaarScreen() {
        analysis.close();
        ShardOverlayBridge.openBazaarFlipScreen(parent);
    }

    private void closeToParent() {
        analysis.close();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Splits the area between header and footer into a list panel and a details panel separated by
     * gaps on the left, middle and right. On screens at least 620 wide the list takes 34% clamped
     * to between 220 and the width that leaves 330 for details; for width 1000 the available 982
     * gives a list of 333 and details of 649. Narrower screens use 38%, e.g. 145 of 382.
     */
    private Layout layout() {
        int top = Math.min(height, HEADER_HEIGHT + GAP);
        int bottom = Math.max(top, height - FOOTER_HEIGHT - GAP);
        int availableWidth = Math.max(2, width - GAP * 3);
        int listWidth;
        if (width >= 620) {
            listWidth = Math.clamp((int) (availableWidth * 0.34F), 220, Math.max(220, availableWidth - 330));
        } else {
            listWidth = Math.max(1, (int) (availableWidth * 0.38F));
        }
        // Keeps at least one pixel for the details panel on very narrow screens.
        listWidth = Math.min(listWidth, Math.max(1, availableWidth - 1));
        Rect list = new Rect(GAP, top, listWidth, Math.max(1, bottom - top)).clamp(width, height);
        Rect details = new Rect(list.right() + GAP, top, Math.max(1, availableWidth - listWidth),
                Math.max(1, bottom - top)).clamp(width, height);
        return new Layout(list, details);
    }

    private void panel(GuiGraphicsExtractor graphics, Rect rect) {
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), PANEL);
        graphics.outline(rect.x(), rect.y(), rect.width(), rect.height(), BORDER);
    }

    /**
     * Greedy word wrap: words are appended while the line fits, and a word wider than maxWidth on
     * its own still becomes a single line, since a line is only broken when it is non-empty.
     */
    private List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split("\\s+")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && font.width(candidate) > maxWidth) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        if (!line.isEmpty()) {
            lines.add(line.toString());
        }
        return lines;
    }

    private static OptionalDouble optionalPrice(Map<String, Double> prices, ShardDefinition definition) {
        Double price = prices.get(definition.key());
        return price == null ? OptionalDouble.empty() : OptionalDouble.of(price);
    }

    /**
     * Order-sensitive polynomial hash over each option's key and name, so adding, removing,
     * renaming or reordering options changes the value and therefore the analysis key.
     */
    private static long catalogFingerprint(List<ShardOption> shards) {
        long value = 1125899906842597L;
        for (ShardOption shard : shards) {
            value = 31L * value + shard.definition().key().hashCode();
            value = 31L * value + shard.definition().shardName().hashCode();
        }
        return value;
    }

    private String pinLabel() {
        FusionTreeRoute route = selectedRoute(currentResult().orElse(null));
        return route != null && pinnedHud.isPinned(route.id()) ? "Unpin tree" : "Pin tree";
    }

    private static String easyModeLabel(ShardConfig config) {
        return "Rank: " + (config.advisorEasyMode ? "Farm rate" : "Profit");
    }

    private static String priceModeLabel(ShardConfig config) {
        return "Value: " + (config.advisorUseSellOfferPrices ? "Offer" : "Instant");
    }

    private static String normalize(String value) {
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    }

    /**
     * Half-open bounds: the right and bottom edges are outside, so adjacent rows never both report
     * a hit.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private record ShardOption(ShardDefinition definition, int ownedAmount, FusionShardMetadata metadata) {}
    /**
     * Record equality over all components makes this usable as the cache key; two frames with
     * equal inputs share one analysis.
     */
    private record AnalysisKey(long inventoryFingerprint, long marketRevision, String fusionHash,
                               long catalogFingerprint, String selectedShardKey, boolean easyMode,
                               boolean sellOfferMode,
                               Set<FusionRecipeKey> blockedRecipes) {}
    private record AnalysisResult(FusionCatalog catalog, List<FusionTreeRoute> routes,
                                  ShardAcquisitionInfo acquisition) {
        /**
         * Stores an unmodifiable copy of the routes.
         */
        private AnalysisResult {
            routes = List.copyOf(routes);
        }
    }
    private record RouteHitbox(String routeId, int x, int y, int width, int height) {
        /**
         * A hit also requires the pointer inside the panel's clip band, so rows scrolled out of
         * view cannot be clicked.
         */
        boolean contains(double mouseX, double mouseY, int clipTop, int clipBottom) {
            return inside(mouseX, mouseY, x, y, width, height) && mouseY >= clipTop && mouseY < clipBottom;
        }
    }
    private record Layout(Rect list, Rect details) {}
    private record Rect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        /**
         * Pulls the origin onto the screen and trims the size to what remains; for a 300-wide
         * screen, x 290 with width 50 becomes width 10, and sizes never go negative.
         */
        Rect clamp(int screenWidth, int screenHeight) {
            int safeX = Math.clamp(x, 0, Math.max(0, screenWidth));
            int safeY = Math.clamp(y, 0, Math.max(0, screenHeight));
            int safeWidth = Math.max(0, Math.min(width, screenWidth - safeX));
            int safeHeight = Math.max(0, Math.min(height, screenHeight - safeY));
            return new Rect(safeX, safeY, safeWidth, safeHeight);
        }
    }
}
