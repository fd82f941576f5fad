/*
 * Draws a panel where the player picks any shard, sees up to a fixed number of fusion trees that
 * craft it and one-step fusion suggestions for it, and reacts to clicks on those rows. Each render
 * reads the latest inventory and fusion data and rebuilds the shard list. It then builds an
 * AnalysisKey from every input that affects the results and hands a background task to
 * AsyncPanelAnalysis when a request is needed. Until a result or error exists for that exact key,
 * a placeholder line is shown. Hitboxes recorded while drawing are what onContentClicked tests
 * against, so clicks always act on the previous frame's layout.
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
import me.fenletro.skyblockcompanion.feature.shards.optimizer.FusionInstruction;
import me.fenletro.skyblockcompanion.feature.shards.planner.FusionTreePlanner;
import me.fenletro.skyblockcompanion.feature.shards.planner.FusionTreeRoute;
import me.fenletro.skyblockcompanion.feature.shards.profit.EasyShardClassifier;
import me.fenletro.skyblockcompanion.feature.shards.profit.OwnedFusionAdvisor;
import me.fenletro.skyblockcompanion.feature.shards.profit.OwnedFusionSuggestion;
import me.fenletro.skyblockcompanion.feature.shards.profit.ShardAnalysisFingerprint;
import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Recipe browser panel: choose any shard and inspect the crafting trees that produce it. */
final class ShardFusionAdvisorOverlay extends AbstractShardPanelOverlay {
    /**
     * Maximum number of routes handed to findRoutes per analysis; the suggestion count has its own
     * cap of 50 inside the task.
     */
    private static final int ROUTE_LIMIT = 12;

    /**
     * The advisor and tree planner are only called from the task passed to analysis.request, never
     * while drawing; the renderer is used during drawing.
     */
    private final OwnedFusionAdvisor advisor = new OwnedFusionAdvisor();
    private final FusionTreePlanner treePlanner = new FusionTreePlanner();
    private final FusionTreeRenderer treeRenderer = new FusionTreeRenderer();
    /**
     * Shared with the HUD that shows pinned routes: route rows ask it whether they are pinned, and
     * clicking a route row toggles that route in it.
     */
    private final PinnedFusionHud pinnedHud;
    /**
     * Results and errors are looked up by the exact key built this frame, so output computed for
     * an older key is never drawn; invalidate forces a fresh request on the next frame.
     */
    private final AsyncPanelAnalysis<AnalysisKey, AnalysisResult> analysis =
            new AsyncPanelAnalysis<>("Shard fusion tree analysis", "SkyBlockCompanion-ShardAdvisorAnalysis");
    /**
     * Ids of folded nodes in the selected tree, passed to the renderer every frame; cleared
     * whenever the selected route changes so ids from one tree do not fold nodes in another.
     */
    private final Set<String> collapsedNodeIds = new HashSet<>();

    /**
     * Holds the key of the chosen shard; renderContent replaces any key not in the current list
     * with the first list entry.
     */
    private String selectedShardKey = "";
    private String selectedRouteId = "";
    /**
     * Compared by reference, so the inventory fingerprint is recomputed only when the feature
     * hands out a different snapshot object.
     */
    private ShardInventorySnapshot cachedSnapshot;
    private long cachedInventoryFingerprint;
    private List<OwnedShard> cachedOwnedShards = List.of();

    /**
     * Set from each settings row's position during render and reset to EMPTY by
     * clearInteractionState, so a click before the first render matches nothing.
     */
    private ActionHitbox openGuiHitbox = ActionHitbox.EMPTY;
    private ActionHitbox easyModeHitbox = ActionHitbox.EMPTY;
    private ActionHitbox priceModeHitbox = ActionHitbox.EMPTY;
    /**
     * Each list is replaced wholesale with an immutable copy on every render that reaches it,
     * never mutated in place.
     */
    private List<ShardHitbox> shardHitboxes = List.of();
    private List<RouteHitbox> routeHitboxes = List.of();
    private List<FusionTreeRenderer.NodeHitbox> treeHitboxes = List.of();
    /**
     * Routes from the latest result for the current key; selectedRoute and route clicks search
     * this list.
     */
    private List<FusionTreeRoute> visibleRoutes = List.of();

    ShardFusionAdvisorOverlay(
            ShardFeature shardFeature,
            IntegrationRegistry integrations,
            PinnedFusionHud pinnedHud
    ) {
        // LEFT_TOP is the automatic anchor the base panel is given for this overlay.
        super(shardFeature, integrations, AutomaticAnchor.LEFT_TOP);
        this.pinnedHud = pinnedHud;
    }

    @Override
    protected boolean isEnabled(ShardConfig config) {
        return config.showFusionAdvisorPanel;
    }

    @Override
    protected String title() {
        return "Shard Fusion Trees";
    }

    /**
     * Returns the y just below the last thing drawn; every early exit adds the font line height
     * plus 4, the same padding as the final sections.
     */
    @Override
    protected int renderContent(
            GuiGraphicsExtractor graphics,
            Font font,
            ShardConfig config,
            int x,
            int y,
            int width,
            int mouseX,
            int mouseY
    ) {
        ShardInventorySnapshot snapshot = shardFeature.getLatestSnapshot();
        FusionDataSnapshot fusionData = shardFeature.getFusionDataSnapshot();
        y = sectionTitle(graphics, font, "Quick settings", x, y, width);
        // The hitbox is recorded at the row's y before keyValueRow advances it, and its 12 px
        // height matches the hover test and highlight of the same row.
        easyModeHitbox = new ActionHitbox(x, y, width, 12);
        boolean easyHovered = isContentRowHovered(x, y, width, 12, mouseX, mouseY);
        if (easyHovered) {
            drawRowHover(graphics, x, y, width, 12, 0x403F3F3F);
        }
        // Easy mode ranks partners by farm rate and shows green; otherwise the row reads Profit.
        y = keyValueRow(
                graphics,
                font,
                "Partner ranking",
                config.advisorEasyMode ? "Farm rate" : "Profit",
                x,
                y,
                width,
                config.advisorEasyMode ? 0xFF55FF55 : 0xFFE0E0E0
        );
        if (easyHovered) {
            setTooltip(graphics, font, List.of(
                    Component.literal("Click to change profitable-partner ranking"),
                    Component.literal("Fusion trees are ordered by known price, estimated gain, cost and step count")
            ), mouseX, mouseY);
        }

        // Same layout as the ranking row: hitbox first, then hover tint, then the row, then its
        // tooltip.
        priceModeHitbox = new ActionHitbox(x, y, width, 12);
        boolean priceHovered = isContentRowHovered(x, y, width, 12, mouseX, mouseY);
        if (priceHovered) {
            drawRowHover(graphics, x, y, width, 12, 0x403F3F3F);
        }
        y = keyValueRow(
                graphics,
                font,
                "Value basis",
                config.advisorUseSellOfferPrices ? "Sell offer" : "Instant sell",
                x,
                y,
                width,
                0xFFE0E0E0
        );
        if (priceHovered) {
            setTooltip(graphics, font, List.of(
                    Component.literal("Click to switch acquisition/opportunity-cost prices"),
                    Component.literal(config.advisorUseSellOfferPrices
                            ? "Sell offer uses Skyblocker's Bazaar Buy Price"
                            : "Instant sell uses Skyblocker's Bazaar Sell Price")
            ), mouseX, mouseY);
        }

        // The GUI row's hitbox is set before the availability checks, so it stays clickable even
        // when shard or fusion data is missing.
        openGuiHitbox = new ActionHitbox(x, y, width, 12);
        boolean openHovered = isContentRowHovered(x, y, width, 12, mouseX, mouseY);
        if (openHovered) {
            drawRowHover(graphics, x, y, width, 12, 0x403F3F3F);
        }
        y = keyValueRow(graphics, font, "Full browser", "Open GUI", x, y, width, 0xFFFFAA00);
        if (openHovered) {
            setTooltip(graphics, font, List.of(
                    Component.literal("Open the searchable all-shards crafting-tree GUI"),
                    Component.literal("The GUI also shows NEU acquisition and mob-source data when available")
            ), mouseX, mouseY);
        }

        // Two pixels before the separator and five after it; these same offsets are used between
        // every section.
        y = separator(graphics, x, y + 2, width) + 5;
        // Checked before the fusion data, so a missing integration wins over any fusion status
        // message.
        if (!integrations.skyblocker().isAvailable()) {
            graphics.text(font, "Skyblocker shard data is unavailable.", x, y, 0xFFFF5555, false);
            return y + font.lineHeight + 4;
        }
        if (!fusionData.isReady()) {
            // A blank status message falls back to the generic waiting text.
            graphics.text(font, fusionData.message().isBlank()
                            ? "Waiting for fusion data."
                            : fusionData.message(), x, y, 0xFFFFAA00, false);
            return y + font.lineHeight + 4;
        }

        // Must run before the key is built, because the key uses the cached inventory fingerprint.
        updateSnapshotCache(snapshot);
        List<ShardDefinition> definitions = integrations.skyblocker().getAllShards();
        // Every definition is selectable, owned or not, in the order built by selectableShards.
        List<ShardSelection> selectable = selectableShards(definitions, snapshot, fusionData);
        // When the stored key is missing from the list, the first shard (the most-owned one) is
        // picked, the route choice is cleared and pending analysis is dropped; an empty list
        // leaves the key empty.
        if (selectable.stream().noneMatch(shard -> shard.definition().key().equals(selectedShardKey))) {
            selectedShardKey = selectable.isEmpty() ? "" : selectable.getFirst().definition().key();
            selectedRouteId = "";
            analysis.invalidate();
        }

        // Blocked recipes only count when validation is on; the copy freezes the set, so key
        // equality and the task's view cannot change after this frame.
        Set<FusionRecipeKey> blockedRecipes = config.validateFusionRecipes
                ? Set.copyOf(shardFeature.getBlockedFusionRecipes())
                : Set.of();
        // Record equality compares every component, so a change in inventory, price revision,
        // fusion content, shard catalogue, selection, either mode, or the blocked set yields a new
        // key and a new request.
        AnalysisKey key = new AnalysisKey(
                cachedInventoryFingerprint,
                integrations.skyblocker().getPriceRevision(),
                fusionData.contentHash(),
                catalogFingerprint(definitions),
                selectedShardKey,
                config.advisorEasyMode,
                config.advisorUseSellOfferPrices,
                blockedRecipes
        );
        // Requested before any shard rows are drawn, so the computation can start in the same
        // frame the inputs change.
        requestAnalysisIfNeeded(key, snapshot, fusionData, definitions);

        y = sectionTitle(graphics, font, "Select any shard", x, y, width);
        // Clears the shard hitboxes so a stale row from an earlier frame cannot be clicked.
        if (selectable.isEmpty()) {
            shardHitboxes = List.of();
            graphics.text(font, "No shards are available from Skyblocker.", x, y, 0xFFAAAAAA, false);
            return y + font.lineHeight + 4;
        }
        List<ShardHitbox> newShardHitboxes = new ArrayList<>();
        // Only visible rows are drawn and hit-tested, but y advances for every shard, so the
        // content height matches the full list; for example, 40 shards always take 480 px.
        for (ShardSelection shard : selectable) {
            if (isContentRowVisible(y, 12)) {
                boolean selected = shard.definition().key().equals(selectedShardKey);
                boolean hovered = isContentRowHovered(x, y, width, 12, mouseX, mouseY);
                if (hovered || selected) {
                    drawRowHover(
                            graphics,
                            x,
                            y,
                            width,
                            12,
                            selected ? 0x3055FF55 : 0x403F3F3F
                    );
                }
                // Unowned shards get no amount, so the measured width is 0 and the name may use
                // almost the whole row.
                String amount = shard.ownedAmount() > 0 ? "×" + shard.ownedAmount() : "";
                int amountWidth = font.width(amount);
                // The name gets the row width minus the amount and an 8 px gap, at least 20 px; in
                // a 150 px row with a 20 px amount it is cut to 122 px.
                String name = TextLayout.ellipsize(
                        font,
                        shard.definition().shardName(),
                        Math.max(20, width - amountWidth - 8)
                );
                graphics.text(font, name, x, y + 1, selected ? 0xFF55FF55 : 0xFFE0E0E0, false);
                if (!amount.isBlank()) {
                    graphics.text(font, amount, x + width - amountWidth, y + 1, 0xFFFFAA00, false);
                }
                if (hovered) {
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(Component.literal(shard.definition().shardName()));
                    tooltip.add(Component.literal(shard.ownedAmount() > 0
                            ? "Owned: " + shard.ownedAmount()
                            : "Not currently detected in the Hunting Box"));
                    // Metadata is absent when the fusion data has no entry for the shard's
                    // normalized name, so this line is skipped for such shards.
                    if (shard.metadata() != null && EasyShardClassifier.hasFarmingRate(shard.metadata())) {
                        tooltip.add(Component.literal("SkyShards base rate: "
                                + formatFarmRate(shard.metadata().baseFarmingRatePerHour())
                                + " shards/hour"));
                    }
                    tooltip.add(Component.literal("Click to calculate routes that craft this shard"));
                    setTooltip(graphics, font, tooltip, mouseX, mouseY);
                }
                newShardHitboxes.add(new ShardHitbox(shard.definition().key(), x, y, width, 12));
            }
            y += 12;
        }
        shardHitboxes = List.copyOf(newShardHitboxes);

        y = separator(graphics, x, y + 2, width) + 5;
        // Errors are checked before results, and both lookups use this frame's key.
        Optional<String> error = analysis.error(key);
        if (error.isPresent()) {
            visibleRoutes = List.of();
            graphics.text(font, error.get(), x, y, 0xFFFF5555, false);
            return y + font.lineHeight + 4;
        }
        Optional<AnalysisResult> result = analysis.result(key);
        if (result.isEmpty()) {
            // With no result yet, the routes are cleared, so a route click or tree lookup cannot
            // reach routes of an earlier shard.
            visibleRoutes = List.of();
            graphics.text(font, "Calculating fusion trees off-thread…", x, y, 0xFFAAAAAA, false);
            return y + font.lineHeight + 4;
        }

        visibleRoutes = result.get().routes();
        // Keeps the chosen route while it is still listed; otherwise the first route is picked (or
        // none), and folded nodes are reset because they belonged to another tree.
        if (visibleRoutes.stream().noneMatch(route -> route.id().equals(selectedRouteId))) {
            selectedRouteId = visibleRoutes.isEmpty() ? "" : visibleRoutes.getFirst().id();
            collapsedNodeIds.clear();
        }

        y = sectionTitle(graphics, font, "Crafting trees", x, y, width);
        List<RouteHitbox> newRouteHitboxes = new ArrayList<>();
        if (visibleRoutes.isEmpty()) {
            graphics.text(font, "No fusion recipe produces this shard.", x, y, 0xFFAAAAAA, false);
            y += font.lineHeight + 4;
        } else {
            for (FusionTreeRoute route : visibleRoutes) {
                // Two text lines at y and y+12 fill the 25 px row, and 2 px separate rows.
                int rowHeight = 25;
                if (isContentRowVisible(y, rowHeight)) {
                    boolean selected = route.id().equals(selectedRouteId);
                    boolean pinned = pinnedHud.isPinned(route.id());
                    boolean hovered = isContentRowHovered(x, y, width, rowHeight, mouseX, mouseY);
                    if (hovered || selected || pinned) {
                        // Pinned and selected rows share the same green tint; only hover alone
                        // uses grey.
                        drawRowHover(graphics, x, y, width, rowHeight, pinned
                                ? 0x3055FF55
                                : selected ? 0x3055FF55 : 0x403F3F3F);
                    }
                    graphics.text(font, TextLayout.ellipsize(font, route.summary(), width), x, y,
                            pinned ? 0xFF55FF55 : 0xFFE0E0E0, false);
                    // A cost is shown only when every price in the route is known; otherwise the
                    // count of missing prices replaces it.
                    String cost = route.unknownPriceCount() == 0
                            ? CoinFormatter.format(route.estimatedInputCost()) + " input"
                            : route.unknownPriceCount() + " unknown price(s)";
                    String status = route.instructions().size() + " step(s) · " + cost
                            + (pinned ? " · PINNED" : " · click to pin");
                    graphics.text(font, TextLayout.ellipsize(font, status, width), x, y + 12,
                            pinned ? 0xFF55FF55 : 0xFFAAAAAA, false);
                    if (hovered) {
                        setTooltip(graphics, font, routeTooltip(route), mouseX, mouseY);
                    }
                    newRouteHitboxes.add(new RouteHitbox(route.id(), x, y, width, rowHeight));
                }
                y += rowHeight + 2;
            }
        }
        routeHitboxes = List.copyOf(newRouteHitboxes);

        // Null when no routes exist, in which case the tree section is skipped and its hitboxes
        // are cleared.
        FusionTreeRoute selectedRoute = selectedRoute();
        if (selectedRoute != null) {
            y = separator(graphics, x, y + 1, width) + 5;
            y = sectionTitle(graphics, font, "Selected tree", x, y, width);
            // The renderer gets the content clip bounds and the folded ids, and returns both the
            // height it used and the hitboxes for foldable nodes.
            FusionTreeRenderer.TreeRenderResult treeResult = treeRenderer.render(
                    graphics,
                    font,
                    List.of(selectedRoute.root()),
                    collapsedNodeIds,
                    x,
                    y,
                    width,
                    mouseX,
                    mouseY,
                    contentClipTop,
                    contentClipBottom
            );
            treeHitboxes = treeResult.hitboxes();
            y += treeResult.height() + 4;
        } else {
            treeHitboxes = List.of();
        }

        y = separator(graphics, x, y + 1, width) + 5;
        y = sectionTitle(graphics, font, "Other profitable one-step uses", x, y, width);
        // Suggestions come from the same result as the routes, so both sections always describe
        // the same key.
        List<OwnedFusionSuggestion> suggestions = result.get().suggestions();
        if (suggestions.isEmpty()) {
            graphics.text(font, "No profitable one-step fusion found.", x, y, 0xFFAAAAAA, false);
            return y + font.lineHeight + 4;
        }
        for (OwnedFusionSuggestion suggestion : suggestions) {
            // Two lines at y and y+11 in 23 px, plus 2 px between rows.
            int rowHeight = 23;
            if (isContentRowVisible(y, rowHeight)) {
                boolean hovered = isContentRowHovered(x, y, width, rowHeight, mouseX, mouseY);
                if (hovered) {
                    drawRowHover(graphics, x, y, width, rowHeight, 0x403F3F3F);
                }
                String first = suggestion.partner().name() + " → "
                        + suggestion.output().name()
                        + " ×" + suggestion.recipe().outputAmount();
                graphics.text(font, TextLayout.ellipsize(font, first, width), x, y,
                        0xFFE0E0E0, false);
                // The farm rate is shown only in easy mode and only when the partner has a known
                // rate.
                String farmRate = config.advisorEasyMode && suggestion.partnerHasFarmingRate()
                        ? formatFarmRate(suggestion.partnerFarmingRatePerHour()) + "/h · "
                        : "";
                // Actionable suggestions show how many crafts the owned shards allow and turn
                // green; others say the partner is missing and turn orange.
                String second = "+" + CoinFormatter.format(suggestion.profit())
                        + " · " + farmRate
                        + (suggestion.actionable()
                        ? suggestion.ownedRepetitions() + " owned craft(s)"
                        : "partner not owned");
                graphics.text(font, TextLayout.ellipsize(font, second, width), x, y + 11,
                        suggestion.actionable() ? 0xFF55FF55 : 0xFFFFAA00, false);
                if (hovered) {
                    // Recipe indexes are resolved against the catalog built in the same task, so
                    // they always match the entries they were computed from.
                    FusionCatalog catalog = result.get().catalog();
                    setTooltip(graphics, font, List.of(
                            Component.literal(suggestion.recipe().type().displayName()),
                            Component.literal(suggestion.recipe().leftAmount() + "× "
                                    + catalog.entry(suggestion.recipe().leftIndex()).name()),
                            Component.literal(suggestion.recipe().rightAmount() + "× "
                                    + catalog.entry(suggestion.recipe().rightIndex()).name()),
                            Component.literal("Output value: " + CoinFormatter.formatCoins(suggestion.outputValue())),
                            Component.literal("Input opportunity cost: " + CoinFormatter.formatCoins(suggestion.inputValue())),
                            Component.literal("Gross gain: " + CoinFormatter.formatCoins(suggestion.profit()))
                    ), mouseX, mouseY);
                }
            }
            y += rowHeight + 2;
        }
        // Three pixels of bottom padding after the last suggestion row.
        return y + 3;
    }

    /**
     * Copies the definitions and owned amounts on the calling thread, so the task works from fixed
     * copies rather than the live snapshot; modes are read from the key, not the config, which may
     * change meanwhile.
     */
    private void requestAnalysisIfNeeded(
            AnalysisKey key,
            ShardInventorySnapshot snapshot,
            FusionDataSnapshot fusionData,
            List<ShardDefinition> definitions
    ) {
        if (!analysis.needsRequest(key)) {
            return;
        }
        List<ShardDefinition> definitionSnapshot = List.copyOf(definitions);
        // When two owned entries share a key, the later one's amount overwrites the earlier.
        Map<String, Integer> ownedAmounts = new LinkedHashMap<>();
        for (OwnedShard shard : snapshot.shards().values()) {
            ownedAmounts.put(shard.definition().key(), shard.totalAmount());
        }
        // Prices are fetched inside the task, so slow lookups do not hold up drawing.
        analysis.request(key, () -> {
            Map<String, Double> salePrices = captureSalePrices(
                    definitionSnapshot,
                    key.sellOfferMode()
            );
            // The catalog's price function reads only the captured map, so a shard with no valid
            // price is treated as having none.
            FusionCatalog catalog = FusionCatalog.createForPlanning(
                    definitionSnapshot,
                    ownedAmounts,
                    fusionData,
                    definition -> optionalPrice(salePrices, definition)
            );
            // An empty selection yields no routes and no suggestions without calling the planner
            // or advisor.
            List<FusionTreeRoute> routes = key.selectedShardKey().isBlank()
                    ? List.of()
                    : treePlanner.findRoutes(catalog, key.selectedShardKey(), key.blockedRecipes(), ROUTE_LIMIT);
            List<OwnedFusionSuggestion> suggestions = key.selectedShardKey().isBlank()
                    ? List.of()
                    : advisor.findSuggestions(
                            catalog,
                            key.selectedShardKey(),
                            key.easyMode(),
                            key.blockedRecipes(),
                            50
                    );
            // The result's constructor copies both lists.
            return new AnalysisResult(catalog, routes, suggestions);
        });
    }

    /** Collects the positive, finite sale price of every shard; lookups that fail are skipped. */
    private Map<String, Double> captureSalePrices(
            List<ShardDefinition> definitions,
            boolean useSellOfferPrice
    ) {
        // A zero, negative, NaN or infinite price is left out, so optionalPrice later reports it
        // as empty; for example 0.0 becomes an unknown price.
        Map<String, Double> prices = new LinkedHashMap<>();
        for (ShardDefinition definition : definitions) {
            // A lookup that throws or hits a LinkageError only skips that shard; the loop
            // continues with the rest.
            try {
                OptionalDouble price = integrations.skyblocker()
                        .getShardSalePrice(definition, useSellOfferPrice);
                if (price.isPresent() && Double.isFinite(price.getAsDouble())
                        && price.getAsDouble() > 0) {
                    prices.put(definition.key(), price.getAsDouble());
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        // The immutable copy drops insertion order, which does not matter because the map is only
        // read by key.
        return Map.copyOf(prices);
    }

    private static OptionalDouble optionalPrice(
            Map<String, Double> prices,
            ShardDefinition definition
    ) {
        // A key with no entry gives an empty price.
        Double price = prices.get(definition.key());
        return price == null ? OptionalDouble.empty() : OptionalDouble.of(price);
    }

    private void updateSnapshotCache(ShardInventorySnapshot snapshot) {
        if (cachedSnapshot == snapshot) {
            return;
        }
        cachedSnapshot = snapshot;
        // The fingerprint changes only when a new snapshot object arrives, since the identity
        // check above returns early otherwise.
        cachedInventoryFingerprint = ShardAnalysisFingerprint.inventory(snapshot);
        cachedOwnedShards = ownedShards(snapshot);
    }

    /**
     * Keeps shards with a positive amount, most first, with equal amounts ordered by name ignoring
     * case; A×5, b×5, C×9 gives C, A, b.
     */
    private static List<OwnedShard> ownedShards(ShardInventorySnapshot snapshot) {
        Comparator<OwnedShard> comparator = Comparator
                .comparingInt(OwnedShard::totalAmount)
                .reversed()
                .thenComparing(shard -> shard.definition().shardName(), String.CASE_INSENSITIVE_ORDER);
        return snapshot.shards().values().stream()
                .filter(shard -> shard.totalAmount() > 0)
                .sorted(comparator)
                .toList();
    }

    /**
     * Builds one entry per definition, with amount 0 for unowned shards and null metadata when
     * none matches. Sorted by amount descending, then name ignoring case, so owned shards come
     * first.
     */
    private static List<ShardSelection> selectableShards(
            List<ShardDefinition> definitions,
            ShardInventorySnapshot snapshot,
            FusionDataSnapshot fusionData
    ) {
        Map<String, Integer> owned = new LinkedHashMap<>();
        for (OwnedShard shard : snapshot.shards().values()) {
            owned.put(shard.definition().key(), shard.totalAmount());
        }
        return definitions.stream()
                .map(definition -> new ShardSelection(
                        definition,
                        owned.getOrDefault(definition.key(), 0),
                        fusionData.byName().get(FusionShardMetadata.normalizeName(
                                definition.shardName()))
                ))
                .sorted(Comparator
                        .comparingInt(ShardSelection::ownedAmount).reversed()
                        .thenComparing(selection -> selection.definition().shardName(),
                                String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Combines keys and names in list order with a multiplier of 31 from a fixed seed, so
     * reordering or renaming shards changes the value; long overflow simply wraps, and an empty
     * list returns the seed.
     */
    private static long catalogFingerprint(List<ShardDefinition> definitions) {
        long hash = 1125899906842597L;
        for (ShardDefinition definition : definitions) {
            hash = 31L * hash + definition.key().hashCode();
            hash = 31L * hash + definition.shardName().hashCode();
        }
        return hash;
    }

    /**
     * Lists at most six steps; a nine-step route shows steps 1 to 6 and then "+3 more step(s)".
     * Coin values appear only when all prices are known.
     */
    private static List<Component> routeTooltip(FusionTreeRoute route) {
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.literal(route.targetName() + " fusion tree"));
        tooltip.add(Component.literal(route.summary()));
        tooltip.add(Component.literal("Steps: " + route.instructions().size()));
        if (route.unknownPriceCount() == 0) {
            tooltip.add(Component.literal("Estimated input: "
                    + CoinFormatter.formatCoins(route.estimatedInputCost())));
            tooltip.add(Component.literal("Estimated output: "
                    + CoinFormatter.formatCoins(route.estimatedOutputValue())));
        } else {
            tooltip.add(Component.literal(route.unknownPriceCount() + " price(s) unavailable"));
        }
        int shown = Math.min(6, route.instructions().size());
        for (int index = 0; index < shown; index++) {
            FusionInstruction instruction = route.instructions().get(index);
            tooltip.add(Component.literal(instruction.stepNumber() + ". "
                    + instruction.totalLeftAmount() + "× " + instruction.leftName()
                    + " + " + instruction.totalRightAmount() + "× " + instruction.rightName()
                    + " → " + instruction.totalOutputAmount() + "× "
                    + instruction.outputName()));
        }
        if (route.instructions().size() > shown) {
            tooltip.add(Component.literal("+" + (route.instructions().size() - shown)
                    + " more step(s)"));
        }
        tooltip.add(Component.literal("Click to pin/unpin this recipe on the HUD"));
        return tooltip;
    }

    /**
     * Linear search over visibleRoutes; null when the id is empty or no longer listed.
     */
    private FusionTreeRoute selectedRoute() {
        return visibleRoutes.stream()
                .filter(route -> route.id().equals(selectedRouteId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Locale.ROOT keeps separators fixed across user locales; 1234.5 gives "1,235", 42.37 gives
     * "42.4" and 3.456 gives "3.46".
     */
    private static String formatFarmRate(double rate) {
        if (rate >= 100) {
            return String.format(Locale.ROOT, "%,.0f", rate);
        }
        if (rate >= 10) {
            return String.format(Locale.ROOT, "%.1f", rate);
        }
        return String.format(Locale.ROOT, "%.2f", rate);
    }

    @Override
    protected boolean onContentClicked(double mouseX, double mouseY, int button, ShardConfig config) {
        // Only the left button is handled; other buttons fall through as unhandled.
        if (button != 0) {
            return false;
        }
        // Targets are tested in a fixed order and the first hit consumes the click; returning
        // false lets the base panel handle it.
        if (contains(openGuiHitbox, mouseX, mouseY)) {
            // The currently open screen is passed along when the tree screen opens.
            ShardOverlayBridge.openShardTreeScreen(Minecraft.getInstance().gui.screen());
            return true;
        }
        // The config is saved at once, and invalidating ensures the next frame requests fresh
        // analysis.
        if (contains(easyModeHitbox, mouseX, mouseY)) {
            config.advisorEasyMode = !config.advisorEasyMode;
            ConfigManager.save();
            analysis.invalidate();
            return true;
        }
        if (contains(priceModeHitbox, mouseX, mouseY)) {
            config.advisorUseSellOfferPrices = !config.advisorUseSellOfferPrices;
            ConfigManager.save();
            analysis.invalidate();
            return true;
        }
        // Picking a shard clears the route choice and folded nodes and scrolls back to the top of
        // the content.
        for (ShardHitbox hitbox : shardHitboxes) {
            if (hitbox.contains(mouseX, mouseY, contentClipTop, contentClipBottom)) {
                selectedShardKey = hitbox.key();
                selectedRouteId = "";
                collapsedNodeIds.clear();
                analysis.invalidate();
                scrollOffset = 0;
                return true;
            }
        }
        // Clicking a route both selects it and toggles its pin; the pin is skipped if the route is
        // no longer in visibleRoutes.
        for (RouteHitbox hitbox : routeHitboxes) {
            if (hitbox.contains(mouseX, mouseY, contentClipTop, contentClipBottom)) {
                selectedRouteId = hitbox.routeId();
                collapsedNodeIds.clear();
                FusionTreeRoute route = selectedRoute();
                if (route != null) {
                    pinnedHud.toggle(route);
                }
                return true;
            }
        }
        // Only foldable nodes react; when add returns false the node was already folded, so it is
        // unfolded instead.
        for (FusionTreeRenderer.NodeHitbox hitbox : treeHitboxes) {
            if (hitbox.collapsible() && hitbox.contains(mouseX, mouseY, contentClipTop, contentClipBottom)) {
                if (!collapsedNodeIds.add(hitbox.nodeId())) {
                    collapsedNodeIds.remove(hitbox.nodeId());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Dropping analysis on deactivation means reopening the panel always starts a fresh
     * computation.
     */
    @Override
    protected void onDeactivated() {
        analysis.invalidate();
    }

    /**
     * The variant flag is passed straight through, so each variant keeps its own stored panel
     * position.
     */
    @Override
    protected boolean hasCustomPosition(ShardConfig config, boolean variant) {
        return config.hasCustomAdvisorPanelPosition(variant);
    }

    @Override
    protected int positionX(ShardConfig config, boolean variant) {
        return config.advisorPanelX(variant);
    }

    @Override
    protected int positionY(ShardConfig config, boolean variant) {
        return config.advisorPanelY(variant);
    }

    @Override
    protected void setPosition(ShardConfig config, boolean variant, int x, int y) {
        config.setAdvisorPanelPosition(variant, x, y);
    }

    @Override
    protected void resetPosition(ShardConfig config, boolean variant) {
        config.resetAdvisorPanelPosition(variant);
    }

    @Override
    protected boolean isCollapsed(ShardConfig config) {
        return config.advisorPanelCollapsed;
    }

    @Override
    protected void setCollapsed(ShardConfig config, boolean collapsed) {
        config.advisorPanelCollapsed = collapsed;
    }

    /**
     * Clearing this flag makes isEnabled report false.
     */
    @Override
    protected void closePanel(ShardConfig config) {
        config.showFusionAdvisorPanel = false;
    }

    /**
     * Resets every hitbox but keeps selections, folded nodes and visibleRoutes.
     */
    @Override
    protected void clearInteractionState() {
        openGuiHitbox = ActionHitbox.EMPTY;
        easyModeHitbox = ActionHitbox.EMPTY;
        priceModeHitbox = ActionHitbox.EMPTY;
        shardHitboxes = List.of();
        routeHitboxes = List.of();
        treeHitboxes = List.of();
    }

    /**
     * Used as the lookup key for analysis, so every component must describe an input the task
     * depends on.
     */
    private record AnalysisKey(
            long inventoryFingerprint,
            long priceRevision,
            String fusionHash,
            long catalogFingerprint,
            String selectedShardKey,
            boolean easyMode,
            boolean sellOfferMode,
            Set<FusionRecipeKey> blockedRecipes
    ) {
    }

    private record AnalysisResult(
            FusionCatalog catalog,
            List<FusionTreeRoute> routes,
            List<OwnedFusionSuggestion> suggestions
    ) {
        /**
         * Copies both lists so the stored result is immutable; List.copyOf rejects null lists and
         * null elements.
         */
        private AnalysisResult {
            routes = List.copyOf(routes);
            suggestions = List.copyOf(suggestions);
        }
    }

    /**
     * Metadata is null when the fusion data has no entry for this shard's name.
     */
    private record ShardSelection(
            ShardDefinition definition,
            int ownedAmount,
            FusionShardMetadata metadata
    ) {
    }

    private record RouteHitbox(String routeId, int x, int y, int width, int height) {
        /**
         * The vertical range is cut to the clip area, so the part of a row scrolled out of view is
         * not clickable; with y 90, height 25 and clip top 100, only mouseY from 100 up to 115
         * hits.
         */
        boolean contains(double mouseX, double mouseY, int clipTop, int clipBottom) {
            return mouseX >= x
                    && mouseX < x + width
                    && mouseY >= Math.max(y, clipTop)
                    && mouseY < Math.min(y + height, clipBottom);
        }
    }

    private record ShardHitbox(String key, int x, int y, int width, int height) {
        /**
         * Same clipped, half-open test as RouteHitbox, keyed by shard instead of route.
         */
        boolean contains(double mouseX, double mouseY, int clipTop, int clipBottom) {
            return mouseX >= x
                    && mouseX < x + width
                    && mouseY >= Math.max(y, clipTop)
                    && mouseY < Math.min(y + height, clipBottom);
        }
    }
}
