/*
 * Shows a HUD panel of crafting recipes the user has pinned for Bazaar flipping, drawn only while
 * a Bazaar screen is open. Pinned recipe ids live in ShardConfig: toggle adds or removes one,
 * keeps at most MAX_PINNED, and saves. Each render builds an AnalysisKey from everything that
 * affects the result, asks AsyncPanelAnalysis to compute pinned suggestions for that key when
 * needed, and shows the result in pinned order. Until a result for the current key is available,
 * the panel falls back to suggestions remembered from toggles and earlier analyses. A layout
 * element lets the HUD layout editor move, enable and preview the panel.
 */
package me.fenletro.skyblockcompanion.feature.shards.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

import me.fenletro.skyblockcompanion.common.util.CoinFormatter;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.ShardConfig;
import me.fenletro.skyblockcompanion.feature.bazaar.BazaarCraftFlipAnalysis;
import me.fenletro.skyblockcompanion.feature.bazaar.BazaarCraftFlipAnalyzer;
import me.fenletro.skyblockcompanion.feature.bazaar.BazaarCraftFlipSuggestion;
import me.fenletro.skyblockcompanion.feature.hudlayout.HudLayoutElement;
import me.fenletro.skyblockcompanion.feature.hudlayout.HudLayoutRegistry;
import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;
import me.fenletro.skyblockcompanion.integration.skyblocker.model.SkyblockCraftingRecipe;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

final class PinnedBazaarFlipHud {
    /**
     * Used only when SkyHanni reports no Bazaar tax rate.
     */
    private static final double DEFAULT_BAZAAR_TAX_RATE_PERCENT = 1.25D;

    private static final int PANEL_WIDTH = 236;
    private static final int HEADER_HEIGHT = 24;
    private static final int ROW_HEIGHT = 28;
    private static final int PADDING = 6;
    /**
     * Caps both the stored pin list in toggle and the number of rows counted by panelHeight.
     */
    private static final int MAX_PINNED = 8;
    private static final int PANEL = 0xEC101014;
    private static final int BORDER = 0xFF4A4A58;
    private static final int TEXT = 0xFFE7E7EB;
    private static final int MUTED = 0xFF9A9AA5;
    private static final int ACCENT = 0xFF82AAFF;
    private static final int GOOD = 0xFF79D98A;
    private static final int BAD = 0xFFFF7070;

    private final IntegrationRegistry integrations;
    private final BazaarCraftFlipAnalyzer analyzer = new BazaarCraftFlipAnalyzer();
    /**
     * Render passes the same key to needsRequest, request and result, so the panel shows only
     * results computed for its current inputs.
     */
    private final AsyncPanelAnalysis<AnalysisKey, List<BazaarCraftFlipSuggestion>> analysis = new AsyncPanelAnalysis<>(
            "Pinned Bazaar flip analysis",
            "SkyBlockCompanion-PinnedBazaarFlips"
    );
    /**
     * Never mutated in place. Writers build a new map and publish an immutable copy, and readers
     * take one snapshot of the field.
     */
    private volatile Map<String, BazaarCraftFlipSuggestion> rememberedSuggestions = Map.of();

    PinnedBazaarFlipHud(IntegrationRegistry integrations) {
        this.integrations = integrations;
    }

    void initialize() {
        HudLayoutRegistry.register("shard_tools_pinned_bazaar", () -> List.of(new LayoutElement()));
    }

    boolean isPinned(String recipeId) {
        return recipeId != null && ConfigManager.get().shards.pinnedBazaarFlipRecipeIds.contains(recipeId);
    }

    void toggle(BazaarCraftFlipSuggestion suggestion) {
        if (suggestion == null || suggestion.recipe().id().isBlank()) {
            return;
        }
        ShardConfig config = ConfigManager.get().shards;
        ArrayList<String> pinned = new ArrayList<>(config.pinnedBazaarFlipRecipeIds);
        String recipeId = suggestion.recipe().id();
        // If remove finds the id, this call unpins it. Otherwise the id is appended and the oldest
        // pins are dropped from the front. With 8 pinned, adding a ninth evicts the first.
        if (!pinned.remove(recipeId)) {
            pinned.add(recipeId);
            while (pinned.size() > MAX_PINNED) {
                pinned.removeFirst();
            }
        }
        // The config gets a new list rather than having its existing list edited.
        config.pinnedBazaarFlipRecipeIds = pinned;
        // The suggestion is remembered even when unpinning, so pinning it again has data to show
        // before a new analysis finishes.
        rememberSuggestion(suggestion);
        analysis.invalidate();
        ConfigManager.save();
    }

    /**
     * Merges by recipe id: later suggestions replace earlier ones with the same id, and entries
     * are never removed.
     */
    void remember(BazaarCraftFlipAnalysis value) {
        if (value == null || value.suggestions().isEmpty()) {
            return;
        }
        LinkedHashMap<String, BazaarCraftFlipSuggestion> remembered = new LinkedHashMap<>(rememberedSuggestions);
        for (BazaarCraftFlipSuggestion suggestion : value.suggestions()) {
            remembered.put(suggestion.recipe().id(), suggestion);
        }
        rememberedSuggestions = Map.copyOf(remembered);
    }

    void render(AbstractContainerScreen<?> screen, GuiGraphicsExtractor graphics) {
        ShardConfig config = ConfigManager.get().shards;
        // These cheap checks run before any key is built or analysis is requested.
        if (!config.enabled || !config.showPinnedBazaarFlips || config.pinnedBazaarFlipRecipeIds.isEmpty()) {
            return;
        }
        if (!ShardToolHudOverlay.isBazaarScreen(screen)) {
            return;
        }
        // A single copy feeds both the key and the row order, so both see the same pin list even
        // if the config changes mid-frame.
        List<String> pinnedIds = List.copyOf(config.pinnedBazaarFlipRecipeIds);
        OptionalDouble skyHanniTax = integrations.skyHanni().getBazaarTaxRatePercent();
        double taxRate = skyHanniTax.orElse(DEFAULT_BAZAAR_TAX_RATE_PERCENT);
        // The key includes every input to analyzePinned. The tax rate is stored as raw long bits
        // and decoded again in requestAnalysisIfNeeded.
        AnalysisKey key = new AnalysisKey(
                integrations.skyblocker().getPriceRevision(),
                integrations.skyblocker().getCraftingRecipeSourceRevision(),
                config.marketUseBuyOrderPrice,
                config.marketBazaarOnlyInputs,
                config.marketUseSellOfferPrice,
                config.marketBazaarOnlyOutputs,
                Double.doubleToLongBits(taxRate),
                pinnedIds
        );
        requestAnalysisIfNeeded(key);
        // The result may be empty while the request for this key is still pending.
        Optional<List<BazaarCraftFlipSuggestion>> analyzed = analysis.result(key)
                .map(result -> orderByPinnedIds(result, pinnedIds));
        List<BazaarCraftFlipSuggestion> suggestions = analyzed.orElseGet(() -> remembered(pinnedIds));
        renderPanel(graphics, Minecraft.getInstance().font, config.pinnedBazaarHudX, config.pinnedBazaarHudY,
                suggestions, pinnedIds, false, analyzed.isPresent());
    }

    /**
     * Nothing is requested while Skyblocker is unavailable or its recipe repository is still
     * loading. Because render calls this every frame, the request goes out on the first frame
     * these conditions clear.
     */
    private void requestAnalysisIfNeeded(AnalysisKey key) {
        if (!analysis.needsRequest(key)
                || !integrations.skyblocker().isAvailable()
                || integrations.skyblocker().isCraftingRecipeRepositoryLoading()) {
            return;
        }
        // Recipes are read here, before request is called, and the lambda captures this list.
        List<SkyblockCraftingRecipe> recipes = integrations.skyblocker().getCraftingRecipes();
        // Duplicates are removed and pin order is kept.
        Set<String> pinnedIds = new LinkedHashSet<>(key.pinnedRecipeIds());
        analysis.request(key, () -> analyzer.analyzePinned(
                recipes,
                integrations.skyblocker(),
                key.buyOrderMode(),
                key.bazaarOnlyInputs(),
                key.sellOfferMode(),
                key.bazaarOnlyOutputs(),
                Double.longBitsToDouble(key.taxRateBits()),
                pinnedIds
        ));
    }

    /**
     * Pinned ids with no remembered suggestion are skipped; renderPanel still gives them a
     * placeholder row.
     */
    private List<BazaarCraftFlipSuggestion> remembered(List<String> pinnedIds) {
        ArrayList<BazaarCraftFlipSuggestion> result = new ArrayList<>();
        Map<String, BazaarCraftFlipSuggestion> remembered = rememberedSuggestions;
        for (String recipeId : pinnedIds) {
            BazaarCraftFlipSuggestion suggestion = remembered.get(recipeId);
            if (suggestion != null) {
                result.add(suggestion);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Suggestions for ids that are not pinned are dropped. If an id appears twice, the last
     * suggestion wins.
     */
    private static List<BazaarCraftFlipSuggestion> orderByPinnedIds(List<BazaarCraftFlipSuggestion> suggestions, List<String> pinnedIds) {
        LinkedHashMap<String, BazaarCraftFlipSuggestion> byId = new LinkedHashMap<>();
        for (BazaarCraftFlipSuggestion suggestion : suggestions) {
            byId.put(suggestion.recipe().id(), suggestion);
        }
        ArrayList<BazaarCraftFlipSuggestion> ordered = new ArrayList<>();
        for (String recipeId : pinnedIds) {
            BazaarCraftFlipSuggestion suggestion = byId.get(recipeId);
            if (suggestion != null) {
                ordered.add(suggestion);
            }
        }
        return List.copyOf(ordered);
    }

    private void rememberSuggestion(BazaarCraftFlipSuggestion suggestion) {
        LinkedHashMap<String, BazaarCraftFlipSuggestion> remembered = new LinkedHashMap<>(rememberedSuggestions);
        remembered.put(suggestion.recipe().id(), suggestion);
        rememberedSuggestions = Map.copyOf(remembered);
    }

    /**
     * Three pins give 24 + 3 × 28 + 6 = 114. Zero pins still reserve one row (58), and twelve are
     * capped at eight rows (254).
     */
    private static int panelHeight(int pinnedCount) {
        return HEADER_HEIGHT + Math.max(1, Math.min(MAX_PINNED, pinnedCount)) * ROW_HEIGHT + PADDING;
    }

    private static void renderPanel(
            GuiGraphicsExtractor graphics,
            Font font,
            int configuredX,
            int configuredY,
            List<BazaarCraftFlipSuggestion> suggestions,
            List<String> pinnedIds,
            boolean preview,
            boolean analysisReady
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        // Rows come from pinnedIds rather than suggestions, so pins without data still get a row.
        int rows = preview ? 2 : Math.max(1, pinnedIds.size());
        int height = panelHeight(rows);
        // The position is clamped to keep the panel on screen. The Math.max(0, …) bound keeps the
        // clamp range valid when the screen is narrower than the panel; a 200 px screen gives x =
        // 0.
        int x = Math.clamp(configuredX, 0, Math.max(0, screenWidth - PANEL_WIDTH));
        int y = Math.clamp(configuredY, 0, Math.max(0, screenHeight - height));

        graphics.fill(x, y, x + PANEL_WIDTH, y + height, PANEL);
        graphics.fill(x, y, x + PANEL_WIDTH, y + 2, ACCENT);
        graphics.outline(x, y, PANEL_WIDTH, height, BORDER);
        graphics.text(font, "Pinned Bazaar flips", x + PADDING, y + 7, ACCENT, true);

        // Preview mode draws two fixed sample rows and returns before the real rows.
        if (preview) {
            renderPreviewRow(graphics, font, x, y + HEADER_HEIGHT, "Enchanted Item", "+24.8k", GOOD);
            renderPreviewRow(graphics, font, x, y + HEADER_HEIGHT + ROW_HEIGHT, "Refined Material", "+8.1k", GOOD);
            return;
        }

        Map<String, BazaarCraftFlipSuggestion> byId = new LinkedHashMap<>();
        for (BazaarCraftFlipSuggestion suggestion : suggestions) {
            byId.put(suggestion.recipe().id(), suggestion);
        }
        int rowY = y + HEADER_HEIGHT;
        for (String recipeId : pinnedIds) {
            BazaarCraftFlipSuggestion suggestion = byId.get(recipeId);
            if (suggestion == null) {
                // If an analysis result exists but lacks this recipe, the recipe is reported
                // unavailable; otherwise the analysis is still pending.
                renderPreviewRow(graphics, font, x, rowY, analysisReady ? "Unavailable in current mode" : "Updating recipe…", "", MUTED);
            } else {
                // 70 px of the row width are kept free for the right-aligned profit text.
                String name = TextLayout.ellipsize(font, suggestion.recipe().output().name(), PANEL_WIDTH - 70);
                String profit = (suggestion.profit() >= 0D ? "+" : "") + CoinFormatter.format(suggestion.profit());
                renderPreviewRow(graphics, font, x, rowY, name, profit, suggestion.profit() >= 0D ? GOOD : BAD);
            }
            rowY += ROW_HEIGHT;
        }
    }

    /**
     * Draws both sample and real rows: a shaded band, the name at left, the profit right-aligned
     * when not blank, and a fixed caption on the second line.
     */
    private static void renderPreviewRow(GuiGraphicsExtractor graphics, Font font, int panelX, int rowY, String name, String profit, int profitColor) {
        graphics.fill(panelX + 1, rowY, panelX + PANEL_WIDTH - 1, rowY + ROW_HEIGHT - 1, 0x7A1D1D25);
        graphics.text(font, name, panelX + PADDING, rowY + 4, TEXT, false);
        if (!profit.isBlank()) {
            graphics.text(font, profit, panelX + PANEL_WIDTH - PADDING - font.width(profit), rowY + 4, profitColor, false);
        }
        graphics.text(font, "Current configured buy/sell modes", panelX + PADDING, rowY + 15, MUTED, false);
    }

    /**
     * Reads and writes the same config fields that render uses, so edits in the layout editor move
     * the live panel.
     */
    private final class LayoutElement implements HudLayoutElement {
        @Override
        public String id() {
            return "shard_tools/pinned_bazaar_flips";
        }

        @Override
        public Component name() {
            return Component.literal("Pinned Bazaar Flips");
        }

        @Override
        public Component group() {
            return Component.literal("Shard Tools");
        }

        @Override
        public Component description() {
            return Component.literal("Pinned crafting flips shown while Bazaar menus are open");
        }

        @Override
        public boolean enabled() {
            return ConfigManager.get().shards.showPinnedBazaarFlips;
        }

        @Override
        public void setEnabled(boolean enabled) {
            ConfigManager.get().shards.showPinnedBazaarFlips = enabled;
        }

        @Override
        public int x() {
            return ConfigManager.get().shards.pinnedBazaarHudX;
        }

        @Override
        public int y() {
            return ConfigManager.get().shards.pinnedBazaarHudY;
        }

        @Override
        public float scale() {
            return 1F;
        }

        @Override
        public void setPosition(int x, int y) {
            ShardConfig config = ConfigManager.get().shards;
            // Negative positions are stored as zero; render clamps the far edges at draw time.
            config.pinnedBazaarHudX = Math.max(0, x);
            config.pinnedBazaarHudY = Math.max(0, y);
        }

        @Override
        public void resetPosition() {
            ShardConfig config = ConfigManager.get().shards;
            config.pinnedBazaarHudX = 8;
            config.pinnedBazaarHudY = 40;
        }

        @Override
        public HudLayoutElement.Bounds bounds(Minecraft minecraft) {
            ShardConfig config = ConfigManager.get().shards;
            // Reports the two-row preview height whatever the pin count, matching what
            // renderPreview draws.
            return new HudLayoutElement.Bounds(config.pinnedBazaarHudX, config.pinnedBazaarHudY, PANEL_WIDTH, panelHeight(2));
        }

        @Override
        public void renderPreview(GuiGraphicsExtractor graphics, Minecraft minecraft) {
            ShardConfig config = ConfigManager.get().shards;
            // These ids are never looked up, because preview mode returns right after drawing its
            // two sample rows.
            renderPanel(graphics, minecraft.font, config.pinnedBazaarHudX, config.pinnedBazaarHudY,
                    List.of(), List.of("preview-1", "preview-2"), true, true);
        }
    }

    private record AnalysisKey(
            long priceRevision,
            long recipeRevision,
            boolean buyOrderMode,
            boolean bazaarOnlyInputs,
            boolean sellOfferMode,
            boolean bazaarOnlyOutputs,
            long taxRateBits,
            List<String> pinnedRecipeIds
    ) {
        /**
         * The pin list is copied so a key cannot change after it is built, which keeps its
         * equality stable for matching results.
         */
        private AnalysisKey {
            pinnedRecipeIds = List.copyOf(pinnedRecipeIds);
        }
    }
}
