/*
 * A full-screen Minecraft client GUI lists profitable crafting recipes from a background analysis
 * of Skyblocker recipe and price data, with a searchable result list on the left and a detail
 * panel for the selected recipe on the right. Each frame, renderContent builds an AnalysisKey from
 * the Skyblocker revisions, four market toggles held in the shared ShardConfig, and the tax rate.
 * It starts an off-thread analysis when that key needs one and shows an error, a progress message
 * or the result. Toggle buttons flip config flags, save them and invalidate the analysis so the
 * next frame requests a new one. Mouse clicks and pinning rebuild the same key through
 * currentAnalysis, so they act on the same result that was drawn.
 */
package me.fenletro.skyblockcompanion.feature.shards.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalDouble;

import me.fenletro.skyblockcompanion.common.util.CoinFormatter;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.ShardConfig;
import me.fenletro.skyblockcompanion.feature.bazaar.BazaarCraftFlipAnalysis;
import me.fenletro.skyblockcompanion.feature.bazaar.BazaarCraftFlipAnalyzer;
import me.fenletro.skyblockcompanion.feature.bazaar.BazaarCraftFlipSuggestion;
import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;
import me.fenletro.skyblockcompanion.integration.skyblocker.model.SkyblockCraftingIngredient;
import me.fenletro.skyblockcompanion.integration.skyblocker.model.SkyblockCraftingRecipe;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Large analyst workspace for the off-thread Bazaar crafting analysis.
 */
public final class BazaarCraftFlipScreen extends Screen {
    /**
     * Tax percentage used when SkyHanni reports no Bazaar tax rate; it feeds both the analysis key
     * and the analyzer.
     */
    private static final double DEFAULT_BAZAAR_TAX_RATE_PERCENT = 1.25D;
    private static final int HEADER_HEIGHT = 64;
    private static final int FOOTER_HEIGHT = 24;
    private static final int GAP = 6;
    /**
     * Each result row is three text lines placed 12 pixels apart, starting at +3, +15 and +27,
     * plus a 2-pixel gap. Click and scroll maths divide by this height, so changing it moves both
     * drawing and hit testing.
     */
    private static final int RESULT_ROW_HEIGHT = 42;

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
    private final IntegrationRegistry integrations;
    private final PinnedBazaarFlipHud pinnedHud;
    private final BazaarCraftFlipAnalyzer analyzer = new BazaarCraftFlipAnalyzer();
    /**
     * Keyed background runner: the screen asks it by AnalysisKey whether a request is needed, and
     * for the result or error. It is closed whenever the screen leaves.
     */
    private final AsyncPanelAnalysis<AnalysisKey, BazaarCraftFlipAnalysis> analysis =
            new AsyncPanelAnalysis<>("Bazaar crafting GUI analysis", "SkyBlockCompanion-BazaarFlipScreen");

    private EditBox searchField;
    private Button buyModeButton;
    private Button inputMarketButton;
    private Button saleMarketButton;
    private Button sellModeButton;
    private Button pinButton;
    /**
     * Pixel offset of the result list. Scrolling lowers it only to 0, and the upper clamp happens
     * in renderResultList on the next frame.
     */
    private int resultScroll;
    /**
     * Recipe id of the highlighted row, where the empty string means no selection. It is kept by
     * id rather than by index so it survives filtering and re-analysis.
     */
    private String selectedRecipeId = "";

    public BazaarCraftFlipScreen(
            final Screen parent,
            final IntegrationRegistry integrations,
            final PinnedBazaarFlipHud pinnedHud) {
        super(Component.literal("Bazaar Crafting Flipper"));
        this.parent = parent;
        this.integrations = integrations;
        this.pinnedHud = pinnedHud;
    }

    @Override
    protected void init() {
        super.init();
        rebuildControls();
    }

    private void rebuildControls() {
        // When init runs again, for example after a resize, clearWidgets drops the old search box,
        // so its text is read first and restored below.
        final String search = this.searchField == null ? "" : this.searchField.getValue();
        this.clearWidgets();
        final ShardConfig config = ConfigManager.get().shards;
        final int buttonY = 8;
        final int closeWidth = 54;
        final int switchWidth = 68;
        final int refreshWidth = 64;
        final int pinWidth = 58;
        // Header buttons are placed from the right edge leftwards: Close, Shards, Refresh, Pin,
        // each GAP apart.
        int x = this.width - GAP - closeWidth;
        this.addRenderableWidget(Button
                .builder(Component.literal("Close"), ignored -> this.closeToParent())
                .bounds(x, buttonY, closeWidth, 20)
                .build());
        x -= GAP + switchWidth;
        this.addRenderableWidget(Button
                .builder(Component.literal("Shards"), ignored -> this.openShardScreen())
                .bounds(x, buttonY, switchWidth, 20)
                .build());
        x -= GAP + refreshWidth;
        this.addRenderableWidget(Button
                .builder(Component.literal("Refresh"), ignored -> this.refreshAnalysis())
                .bounds(x, buttonY, refreshWidth, 20)
                .build());
        x -= GAP + pinWidth;
        this.pinButton = this.addRenderableWidget(Button
                .builder(Component.literal(this.pinLabel()), ignored -> this.togglePinned())
                .bounds(x, buttonY, pinWidth, 20)
                .build());

        // Four mode buttons share the second row. Each is a quarter of the width minus 30, held
        // between 68 and 124. On an 854-wide screen, (854-30)/4 = 206 is capped at 124, the row is
        // 124*4+18 = 514 wide (18 being three GAPs), and it starts at x = 854-6-514 = 334.
        final int modeButtonWidth = Math.max(68, Math.min(124, (this.width - 30) / 4));
        final int modeRowWidth = modeButtonWidth * 4 + 18;
        x = Math.max(GAP, this.width - GAP - modeRowWidth);
        int y = 36;
        this.buyModeButton = this.addRenderableWidget(Button
                .builder(Component.literal(buyModeLabel(config)), ignored -> this.toggleBuyMode())
                .bounds(x, y, modeButtonWidth, 20)
                .build());
        x += modeButtonWidth + GAP;
        this.inputMarketButton = this.addRenderableWidget(Button
                .builder(Component.literal(inputMarketLabel(config)), ignored -> this.toggleInputMarket())
                .bounds(x, y, modeButtonWidth, 20)
                .build());
        x += modeButtonWidth + GAP;
        this.saleMarketButton = this.addRenderableWidget(Button
                .builder(Component.literal(saleMarketLabel(config)), ignored -> this.toggleSaleMarket())
                .bounds(x, y, modeButtonWidth, 20)
                .build());
        x += modeButtonWidth + GAP;
        this.sellModeButton = this.addRenderableWidget(Button
                .builder(Component.literal(sellModeLabel(config)), ignored -> this.toggleSellMode())
                .bounds(x, y, modeButtonWidth, 20)
                .build());

        final Rect list = this.layout().list();
        // The search box spans the list panel minus 12 pixels and sits inside the panel's top,
        // above the first result row at list.y()+31.
        this.searchField = new EditBox(this.font, Math.max(1, list.width() - 12), 18, Component.literal("Search recipes"));
        this.searchField.setPosition(list.x() + GAP, list.y() + 7);
        this.searchField.setMaxLength(120);
        this.searchField.setValue(search);
        // Any change to the search text resets scrolling, because the filtered list can shrink
        // below the current offset.
        this.searchField.setResponder(value -> this.resultScroll = 0);
        this.addRenderableWidget(this.searchField);
    }

    /**
     * Each toggle flips one shared config flag, persists it and invalidates the analysis. The next
     * render builds a key with the new flag and requests a fresh scan, and the button label is
     * updated in place.
     */
    private void toggleBuyMode() {
        final ShardConfig config = ConfigManager.get().shards;
        config.marketUseBuyOrderPrice = !config.marketUseBuyOrderPrice;
        ConfigManager.save();
        this.analysis.invalidate();
        this.buyModeButton.setMessage(Component.literal(buyModeLabel(config)));
    }

    private void toggleInputMarket() {
        final ShardConfig config = ConfigManager.get().shards;
        config.marketBazaarOnlyInputs = !config.marketBazaarOnlyInputs;
        ConfigManager.save();
        this.analysis.invalidate();
        // The input filter changes which recipes appear at all, so the scroll is reset. The
        // price-mode toggles keep it.
        this.resultScroll = 0;
        this.inputMarketButton.setMessage(Component.literal(inputMarketLabel(config)));
    }

    private void toggleSaleMarket() {
        final ShardConfig config = ConfigManager.get().shards;
        config.marketBazaarOnlyOutputs = !config.marketBazaarOnlyOutputs;
        ConfigManager.save();
        this.analysis.invalidate();
        this.resultScroll = 0;
        this.saleMarketButton.setMessage(Component.literal(saleMarketLabel(config)));
    }

    private void toggleSellMode() {
        final ShardConfig config = ConfigManager.get().shards;
        config.marketUseSellOfferPrice = !config.marketUseSellOfferPrice;
        ConfigManager.save();
        this.analysis.invalidate();
        this.sellModeButton.setMessage(Component.literal(sellModeLabel(config)));
    }

    /**
     * Discards the current analysis so the next frame requests a new one even when the key is
     * unchanged. It is reached from the Refresh button and from key code 294.
     */
    private void refreshAnalysis() {
        this.analysis.invalidate();
        this.resultScroll = 0;
    }

    /**
     * Pins or unpins the selected suggestion in the HUD. When no analysis result exists or nothing
     * is selected, nothing happens.
     */
    private void togglePinned() {
        final Optional<BazaarCraftFlipAnalysis> current = this.currentAnalysis();
        final BazaarCraftFlipSuggestion suggestion = current
                .map(this::filteredSuggestions)
                .map(this::selected)
                .orElse(null);
        if (suggestion != null) {
            this.pinnedHud.toggle(suggestion);
            this.pinButton.setMessage(Component.literal(this.pinLabel()));
        }
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float tickDelta) {
        // Paint order is background, header strip with its bottom border, then footer with its top
        // border. The panels and content come next, and super is called last so the widgets draw
        // over everything.
        graphics.fill(0, 0, this.width, this.height, BACKGROUND);
        graphics.fill(0, 0, this.width, Math.min(HEADER_HEIGHT, this.height), PANEL);
        graphics.fill(0, HEADER_HEIGHT - 1, this.width, HEADER_HEIGHT, BORDER);
        // The footer top is held at or below HEADER_HEIGHT, so on a very short window the footer
        // never covers the header.
        graphics.fill(0, Math.max(HEADER_HEIGHT, this.height - FOOTER_HEIGHT), this.width,
                this.height, PANEL);
        graphics.fill(0, Math.max(HEADER_HEIGHT, this.height - FOOTER_HEIGHT),
                this.width, Math.max(HEADER_HEIGHT, this.height - FOOTER_HEIGHT) + 1, BORDER);
        graphics.text(this.font, this.title, 8, 8, TEXT, true);
        graphics.text(this.font, "Crafting flips using Bazaar and Auction House prices from Skyblocker",
                8, 21, MUTED, false);

        final Layout layout = this.layout();
        this.panel(graphics, layout.list());
        this.panel(graphics, layout.details());
        this.renderContent(graphics, layout, mouseX, mouseY);
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
    }

    /**
     * Checks run in a fixed order: Skyblocker availability, recipe loading, then key, request,
     * error and result. Each failing step draws one message in the details panel and returns, so
     * the list and footer appear only once a result exists.
     */
    private void renderContent(
            final GuiGraphicsExtractor graphics,
            final Layout layout,
            final int mouseX,
            final int mouseY) {
        final OptionalDouble skyHanniTax = this.integrations.skyHanni().getBazaarTaxRatePercent();
        // The same rate, SkyHanni's or the default, goes into the key, the analyzer and the detail
        // text. The detail text also notes which source was used.
        final double taxRate = skyHanniTax.orElse(DEFAULT_BAZAAR_TAX_RATE_PERCENT);
        final ShardConfig config = ConfigManager.get().shards;
        if (!this.integrations.skyblocker().isAvailable()) {
            graphics.text(this.font, "Skyblocker price and recipe data is unavailable.",
                    layout.details().x() + GAP + 2, layout.details().y() + GAP + 3, BAD, false);
            return;
        }

        if (this.integrations.skyblocker().isCraftingRecipeRepositoryLoading()) {
            graphics.text(this.font, "Waiting for Skyblocker's NEU recipe repository…",
                    layout.details().x() + GAP + 2, layout.details().y() + GAP + 3, WARNING, false);
            return;
        }

        // This key must be built exactly as in currentAnalysis. If the two differ, clicks and
        // pinning look up a key with no result and stop working.
        final AnalysisKey key = new AnalysisKey(
                this.integrations.skyblocker().getPriceRevision(),
                this.integrations.skyblocker().getCraftingRecipeSourceRevision(),
                config.marketUseBuyOrderPrice,
                config.marketBazaarOnlyInputs,
                config.marketUseSellOfferPrice,
                config.marketBazaarOnlyOutputs,
                Double.doubleToLongBits(taxRate));
        // Asked every frame. A request starts only when the key needs one, so an unchanged key
        // costs only a lookup.
        this.requestAnalysisIfNeeded(key);
        final Optional<String> error = this.analysis.error(key);
        if (error.isPresent()) {
            graphics.text(this.font, error.get(), layout.details().x() + GAP + 2,
                    layout.details().y() + GAP + 3, BAD, false);
            return;
        }

        final Optional<BazaarCraftFlipAnalysis> result = this.analysis.result(key);
        if (result.isEmpty()) {
            graphics.text(this.font, "Scanning every NEU crafting recipe off-thread…",
                    layout.details().x() + GAP + 2, layout.details().y() + GAP + 3, MUTED, false);
            return;
        }

        final BazaarCraftFlipAnalysis value = result.get();
        // The HUD is handed the latest result on every frame that has one.
        this.pinnedHud.remember(value);
        final List<BazaarCraftFlipSuggestion> filtered = this.filteredSuggestions(value);
        // ensureSelected runs before selected, so a selection hidden by the search falls back to
        // the first visible row instead of leaving the details empty.
        this.ensureSelected(filtered);
        final BazaarCraftFlipSuggestion selected = this.selected(filtered);
        // Pinning is possible only while a row is selected, and the label follows the pinned state
        // of the current selection.
        this.pinButton.active = selected != null;
        this.pinButton.setMessage(Component.literal(this.pinLabel()));

        this.renderResultList(graphics, layout.list(), filtered, mouseX, mouseY);
        renderSelectedDetails(graphics, layout.details(), selected, value, taxRate, skyHanniTax.isPresent());

        // Counts come from the whole analysis, except "shown", which is the size of the
        // search-filtered list.
        final String footer = value.pricedRecipes() + " priced / " + value.totalRecipes() + " recipes · "
                + value.bazaarOutputRecipes() + " Bazaar outputs · "
                + value.auctionHouseOutputRecipes() + " AH outputs · "
                + filtered.size() + " shown · unlock filtering unavailable";
        graphics.text(this.font, TextLayout.ellipsize(this.font, footer, Math.max(1, this.width - 16)),
                GAP + 2, Math.max(HEADER_HEIGHT + 2, this.height - FOOTER_HEIGHT + 7),
                MUTED, false);
    }

    private void requestAnalysisIfNeeded(final AnalysisKey key) {
        if (!this.analysis.needsRequest(key)) {
            return;
        }

        // The recipe list is read on the render thread and captured by the task, so the analyzer
        // works on the list as it was at request time.
        final List<SkyblockCraftingRecipe> recipes = this.integrations.skyblocker().getCraftingRecipes();
        // The task rebuilds its parameters from the key rather than the live config, so a result
        // always matches the key it is stored under. The tax rate comes back from its raw bits
        // unchanged. The final argument, 500, is passed to the analyzer as is.
        this.analysis.request(key, () -> this.analyzer.analyze(
                recipes,
                this.integrations.skyblocker(),
                key.buyOrderMode(),
                key.bazaarOnlyInputs(),
                key.sellOfferMode(),
                key.bazaarOnlyOutputs(),
                Double.longBitsToDouble(key.taxRateBits()),
                500));
    }

    private void renderResultList(
            final GuiGraphicsExtractor graphics,
            final Rect rect,
            final List<BazaarCraftFlipSuggestion> suggestions,
            final int mouseX,
            final int mouseY) {
        // The visible band starts 31 pixels below the panel top, under the search box, and ends 5
        // pixels above the panel bottom. mouseClicked uses the same bounds.
        final int top = rect.y() + 31;
        final int bottom = rect.bottom() - GAP + 1;
        final int available = Math.max(0, bottom - top);
        // Example: a 380-pixel panel gives a band of 380-31-5 = 344 pixels. With 20 rows of 42
        // pixels (840), the scroll is clamped to 0..496. This also pulls the offset back when
        // filtering shrinks the list.
        final int maxScroll = Math.max(0, suggestions.size() * RESULT_ROW_HEIGHT - available);
        this.resultScroll = Math.clamp(this.resultScroll, 0, maxScroll);

        // Every row is drawn and the scissor clips the ones outside the band. The try/finally
        // ensures the scissor is disabled even if drawing throws.
        graphics.enableScissor(rect.x() + 1, top, rect.right() - 1, bottom);
        try {
            int y = top - this.resultScroll;
            for (final BazaarCraftFlipSuggestion suggestion : suggestions) {
                final boolean selected = suggestion.recipe().id().equals(this.selectedRecipeId);
                // Hover also requires the pointer to be inside the visible band, so rows scrolled
                // under the clip never highlight.
                final boolean hovered = inside(mouseX, mouseY, rect.x() + GAP - 1, y, rect.width() - GAP * 2 + 2, RESULT_ROW_HEIGHT - 2)
                        && mouseY >= top && mouseY < bottom;
                if (selected || hovered) {
                    graphics.fill(rect.x() + GAP - 2, y, rect.right() - GAP + 2,
                            y + RESULT_ROW_HEIGHT - 2,
                            selected ? 0xFF303A4D : PANEL_ALT);
                }
                final int textX = rect.x() + GAP + 2;
                final int textWidth = Math.max(20, rect.width() - GAP * 2 - 4);
                graphics.text(this.font, TextLayout.ellipsize(this.font,
                                suggestion.recipe().output().name(), textWidth),
                        textX, y + 3, selected ? VALUE : TEXT, false);
                graphics.text(this.font, TextLayout.ellipsize(this.font, formatInputs(suggestion), textWidth),
                        textX, y + 15, MUTED, false);
                // Profit is shown with a leading plus and margin to one decimal place. The details
                // panel shows the margin to two decimals.
                final String profit = "+" + CoinFormatter.format(suggestion.profit())
                        + " · " + String.format(Locale.ROOT, "%.1f%%", suggestion.marginPercent());
                graphics.text(this.font, TextLayout.ellipsize(this.font, profit, textWidth),
                        textX, y + 27, GOOD, false);
                y += RESULT_ROW_HEIGHT;
            }
        } finally {
            graphics.disableScissor();
        }
    }

    private void renderSelectedDetails(
            final GuiGraphicsExtractor graphics,
            final Rect rect,
            final BazaarCraftFlipSuggestion suggestion,
            final BazaarCraftFlipAnalysis analysisValue,
            final double taxRate,
            final boolean taxFromSkyHanni) {
        int x = rect.x() + GAP + 3;
        int y = rect.y() + GAP + 3;
        final int lineWidth = Math.max(20, rect.width() - (GAP + 3) * 2);
        graphics.text(this.font, "Selected recipe", x, y, VALUE, true);
        y += 15;
        // A null suggestion means either the analysis has no suggestions or the search hid them
        // all. The message tells which.
        if (suggestion == null) {
            graphics.text(this.font,
                    analysisValue.suggestions().isEmpty()
                            ? "No profitable recipe at current prices."
                            : "No recipe matches the search.",
                    x, y, MUTED, false);
            return;
        }

        graphics.text(this.font, TextLayout.ellipsize(this.font,
                        formatAmount(suggestion.recipe().output().amount()) + "× "
                                + suggestion.recipe().output().name(), lineWidth),
                x, y, TEXT, true);
        y += 16;
        graphics.text(this.font, "Ingredients", x, y, VALUE, false);
        y += 13;
        // One line per priced ingredient, giving amount, name and unit purchase price, each 12
        // pixels tall. The rows below therefore move down with the ingredient count.
        for (final BazaarCraftFlipSuggestion.PricedIngredient input : suggestion.inputs()) {
            final SkyblockCraftingIngredient ingredient = input.ingredient();
            final String line = formatAmount(ingredient.amount()) + "× " + ingredient.name()
                    + " @ " + CoinFormatter.formatCoins(input.unitPurchasePrice());
            graphics.text(this.font, TextLayout.ellipsize(this.font, line, lineWidth),
                    x, y, TEXT, false);
            y += 12;
        }

        y += 5;
        y = detailRow(graphics, "Purchase cost", CoinFormatter.formatCoins(suggestion.purchaseCost()),
                x, y, lineWidth, TEXT);
        y = detailRow(graphics, "Sale market", saleMarketName(suggestion), x, y, lineWidth, VALUE);
        y = detailRow(graphics, "Gross sale", CoinFormatter.formatCoins(suggestion.grossSaleRevenue()),
                x, y, lineWidth, TEXT);
        // Only Bazaar sales carry a tax amount. Auction House sales show a fixed note instead of a
        // fee.
        if (suggestion.saleMarket() == BazaarCraftFlipSuggestion.SaleMarket.BAZAAR) {
            y = detailRow(graphics, "Bazaar tax", "-" + CoinFormatter.formatCoins(suggestion.taxAmount()),
                    x, y, lineWidth, WARNING);
        } else {
            y = detailRow(graphics, "Auction fees", "Not modelled",
                    x, y, lineWidth, WARNING);
        }
        y = detailRow(graphics, "Net sale", CoinFormatter.formatCoins(suggestion.netSaleRevenue()),
                x, y, lineWidth, TEXT);
        y = detailRow(graphics, "Net profit", "+" + CoinFormatter.formatCoins(suggestion.profit()),
                x, y, lineWidth, GOOD);
        y = detailRow(graphics, "Margin", String.format(Locale.ROOT, "%.2f%%", suggestion.marginPercent()),
                x, y, lineWidth, GOOD);

        y += 8;
        graphics.text(this.font, "Modes", x, y, VALUE, false);
        y += 13;
        // The mode lines read the live config rather than the key, so right after a toggle they
        // can describe the new mode while the older result is still shown.
        graphics.text(this.font, ConfigManager.get().shards.marketUseBuyOrderPrice
                        ? "Inputs: competitive buy orders"
                        : "Inputs: instant buys", x, y, MUTED, false);
        y += 12;
        graphics.text(this.font, ConfigManager.get().shards.marketBazaarOnlyInputs
                        ? "Input filter: every ingredient must be on Bazaar"
                        : "Input filter: non-Bazaar fallback prices allowed", x, y, MUTED, false);
        y += 12;
        // The output line depends first on where this suggestion sells. The sell-offer flag
        // matters only for Bazaar sales.
        graphics.text(this.font, suggestion.saleMarket() == BazaarCraftFlipSuggestion.SaleMarket.BAZAAR
                        ? ConfigManager.get().shards.marketUseSellOfferPrice
                                ? "Output: Bazaar competitive sell offer"
                                : "Output: Bazaar instant sell"
                        : "Output: Auction House lowest BIN", x, y, MUTED, false);
        y += 12;
        graphics.text(this.font, ConfigManager.get().shards.marketBazaarOnlyOutputs
                        ? "Filter: Bazaar outputs only"
                        : "Filter: Bazaar and Auction House outputs", x, y, MUTED, false);
        y += 12;
        graphics.text(this.font, "Bazaar tax: " + formatPercent(taxRate) + "%"
                + (taxFromSkyHanni ? " from SkyHanni" : " default"), x, y, MUTED, false);
        y += 17;
        // Caveat text differs by sale market. It is wrapped to the panel width with an 11-pixel
        // line step.
        final String caveat = suggestion.saleMarket() == BazaarCraftFlipSuggestion.SaleMarket.BAZAAR
                ? "Top-of-book estimate only. Volume, queue position, slippage, collection unlocks and craft time are not modeled."
                : "Auction House output uses lowest BIN. Listing fees, taxes, item modifiers, volume, collection unlocks and craft time are not modeled.";
        for (final String line : this.wrap(caveat, lineWidth)) {
            graphics.text(this.font, line, x, y, WARNING, false);
            y += 11;
        }
    }

    /**
     * Draws a muted label at x and right-aligns the value to x+width, then returns the y for the
     * next row, 13 pixels lower. A value wider than the row starts at x and is ellipsized.
     */
    private int detailRow(
            final GuiGraphicsExtractor graphics,
            final String key,
            final String value,
            final int x,
            final int y,
            final int width,
            final int valueColor) {
        graphics.text(this.font, key, x, y, MUTED, false);
        final int valueWidth = this.font.width(value);
        graphics.text(this.font, TextLayout.ellipsize(this.font, value, Math.max(20, width)),
                x + Math.max(0, width - valueWidth), y, valueColor, false);
        return y + 13;
    }

    /**
     * An empty query returns the analysis list itself. Otherwise a suggestion matches when the
     * stripped, lower-cased query occurs in the output name or item id, or in any input's name or
     * item id. For example, "enchanted" keeps a recipe that merely uses an enchanted ingredient.
     */
    private List<BazaarCraftFlipSuggestion> filteredSuggestions(final BazaarCraftFlipAnalysis value) {
        final String query = normalize(this.searchField == null ? "" : this.searchField.getValue());
        if (query.isEmpty()) {
            return value.suggestions();
        }

        return value.suggestions().stream()
                .filter(suggestion -> normalize(suggestion.recipe().output().name()).contains(query)
                        || normalize(suggestion.recipe().output().itemId()).contains(query)
                        || suggestion.inputs().stream().anyMatch(input ->
                        normalize(input.ingredient().name()).contains(query)
                                || normalize(input.ingredient().itemId()).contains(query)))
                .toList();
    }

    /**
     * Keeps the current selection if it is still in the list. Otherwise it selects the first row,
     * or clears the selection when the list is empty.
     */
    private void ensureSelected(final List<BazaarCraftFlipSuggestion> suggestions) {
        if (suggestions.stream().noneMatch(suggestion -> suggestion.recipe().id().equals(this.selectedRecipeId))) {
            this.selectedRecipeId = suggestions.isEmpty() ? "" : suggestions.getFirst().recipe().id();
        }
    }

    /**
     * Looks up by recipe id and returns null when the id is empty or absent, which callers treat
     * as nothing selected.
     */
    private BazaarCraftFlipSuggestion selected(final List<BazaarCraftFlipSuggestion> suggestions) {
        return suggestions.stream()
                .filter(suggestion -> suggestion.recipe().id().equals(this.selectedRecipeId))
                .findFirst()
                .orElse(null);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubled) {
        // Only the left button (0) inside the visible band of the list selects a row. Everything
        // else goes to the widgets.
        if (event.button() == 0) {
            final Layout layout = this.layout();
            final Rect list = layout.list();
            final int top = list.y() + 31;
            final int bottom = list.bottom() - GAP + 1;
            if (inside(event.x(), event.y(), list.x() + GAP - 1, top,
                    list.width() - GAP * 2 + 2, Math.max(0, bottom - top))) {
                final Optional<BazaarCraftFlipAnalysis> current = this.currentAnalysis();
                if (current.isPresent()) {
                    final List<BazaarCraftFlipSuggestion> filtered = this.filteredSuggestions(current.get());
                    // Converts the click to a row index. Clicking at y = 150 with top = 101 and
                    // scroll = 42 gives (49+42)/42 = 2.17, which truncates to row 2. Clicks below
                    // the last row fail the bounds check and fall through.
                    final int index = (int) ((event.y() - top + this.resultScroll) / RESULT_ROW_HEIGHT);
                    if (index >= 0 && index < filtered.size()) {
                        this.selectedRecipeId = filtered.get(index).recipe().id();
                        return true;
                    }
                }
            }
        }
        return super.mouseClicked(event, doubled);
    }

    @Override
    public boolean mouseScrolled(
            final double mouseX,
            final double mouseY,
            final double horizontalAmount,
            final double verticalAmount) {
        final Rect list = this.layout().list();
        if (inside(mouseX, mouseY, list.x(), list.y(), list.width(), list.height())) {
            // One wheel step moves exactly one row, upward for positive amounts. The offset is
            // limited only at zero here, and the render pass enforces the upper limit.
            this.resultScroll = Math.max(0, this.resultScroll - (int) Math.signum(verticalAmount) * RESULT_ROW_HEIGHT);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // Key code 256 closes to the parent screen and 294 refreshes the analysis. Both are
        // consumed so the base screen does not also handle them.
        if (event.key() == 256) {
            this.closeToParent();
            return true;
        }
        if (event.key() == 294) {
            this.refreshAnalysis();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        this.closeToParent();
    }

    /**
     * The analysis is closed before switching screens, the same step closeToParent takes.
     */
    private void openShardScreen() {
        this.analysis.close();
        ShardOverlayBridge.openShardTreeScreen(this.parent);
    }

    /**
     * Rebuilds the render key from live state and returns only an already finished result. It
     * never starts an analysis.
     */
    private Optional<BazaarCraftFlipAnalysis> currentAnalysis() {
        final OptionalDouble tax = this.integrations.skyHanni().getBazaarTaxRatePercent();
        final ShardConfig config = ConfigManager.get().shards;
        final AnalysisKey key = new AnalysisKey(
                this.integrations.skyblocker().getPriceRevision(),
                this.integrations.skyblocker().getCraftingRecipeSourceRevision(),
                config.marketUseBuyOrderPrice,
                config.marketBazaarOnlyInputs,
                config.marketUseSellOfferPrice,
                config.marketBazaarOnlyOutputs,
                Double.doubleToLongBits(tax.orElse(DEFAULT_BAZAAR_TAX_RATE_PERCENT)));
        return this.analysis.result(key);
    }

    private void closeToParent() {
        this.analysis.close();
        Minecraft.getInstance().gui.setScreen(this.parent);
    }

    /**
     * Splits the area between header and footer into list and details columns. For an 854x480
     * screen: content runs from y = 70 to 450, available width is 854-18 = 836, and the list is
     * 56% of that (468), held between 270 and available-250. Details start at 480 and are 368
     * wide. Below 620 pixels wide the list simply takes 54%.
     */
    private Layout layout() {
        final int contentY = Math.min(this.height, HEADER_HEIGHT + GAP);
        final int contentBottom = Math.max(contentY, this.height - FOOTER_HEIGHT - GAP);
        final int availableWidth = Math.max(2, this.width - GAP * 3);
        int listWidth = this.width >= 620
                ? Math.clamp((int) (availableWidth * 0.56F), 270, Math.max(270, availableWidth - 250))
                : Math.max(1, (int) (availableWidth * 0.54F));
        // Leaves at least one pixel of width for the details column.
        listWidth = Math.min(listWidth, Math.max(1, availableWidth - 1));
        final Rect list = new Rect(GAP, contentY, listWidth,
                Math.max(1, contentBottom - contentY)).clamp(this.width, this.height);
        final Rect details = new Rect(list.right() + GAP, contentY, Math.max(1, availableWidth - listWidth),
                Math.max(1, contentBottom - contentY)).clamp(this.width, this.height);
        return new Layout(list, details);
    }

    private void panel(final GuiGraphicsExtractor graphics, final Rect rect) {
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), PANEL);
        graphics.outline(rect.x(), rect.y(), rect.width(), rect.height(), BORDER);
    }

    /**
     * Greedy word wrap on whitespace: a word moves to a new line once adding it would exceed the
     * width. A single word wider than the width still gets its own line, unbroken.
     */
    private List<String> wrap(final String text, final int width) {
        final List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (final String word : text.split("\\s+")) {
            final String candidate = current.isEmpty() ? word : current + " " + word;
            if (!current.isEmpty() && this.font.width(candidate) > width) {
                lines.add(current.toString());
                current = new StringBuilder(word);
            } else {
                current = new StringBuilder(candidate);
            }
        }
        if (!current.isEmpty()) {
            lines.add(current.toString());
        }
        return lines;
    }

    /**
     * Reflects whether the HUD currently has the selected recipe pinned, checked by id.
     */
    private String pinLabel() {
        return this.pinnedHud.isPinned(this.selectedRecipeId) ? "Unpin" : "Pin";
    }


    private static String buyModeLabel(final ShardConfig config) {
        return "Buy: " + (config.marketUseBuyOrderPrice ? "Order" : "Instant");
    }

    private static String inputMarketLabel(final ShardConfig config) {
        return config.marketBazaarOnlyInputs ? "Inputs: Bazaar" : "Inputs: Any";
    }

    private static String saleMarketLabel(final ShardConfig config) {
        return config.marketBazaarOnlyOutputs ? "Outputs: Bazaar" : "Outputs: Bazaar + AH";
    }

    private static String sellModeLabel(final ShardConfig config) {
        return "Bazaar: " + (config.marketUseSellOfferPrice ? "Offer" : "Instant");
    }

    private static String saleMarketName(final BazaarCraftFlipSuggestion suggestion) {
        return suggestion.saleMarket() == BazaarCraftFlipSuggestion.SaleMarket.BAZAAR
                ? "Bazaar" : "Auction House";
    }

    private static String formatInputs(final BazaarCraftFlipSuggestion suggestion) {
        return String.join(" + ", suggestion.inputs().stream()
                .map(input -> formatAmount(input.ingredient().amount()) + "× " + input.ingredient().name())
                .toList());
    }

    /**
     * Whole amounts print without decimals and others with two, so 3.0 shows "3" and 1.5 shows
     * "1.50".
     */
    private static String formatAmount(final double value) {
        final long integer = (long) value;
        return value == integer ? Long.toString(integer) : String.format(Locale.ROOT, "%.2f", value);
    }

    private static String formatPercent(final double value) {
        // Three significant digits: 1.25 prints "1.25" and 1.0 prints "1.00".
        return String.format(Locale.ROOT, "%.3g", value);
    }

    /**
     * Null becomes empty, so missing names or item ids simply never match a non-empty query.
     */
    private static String normalize(final String value) {
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    }

    private static boolean inside(
            final double mouseX,
            final double mouseY,
            final int x,
            final int y,
            final int width,
            final int height) {
        // Half-open bounds: the left and top edges count as inside, while the right and bottom
        // edges do not.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Identifies one analysis request. A change in any revision, mode flag or tax rate produces a
     * different key and so a new scan. The tax is held as raw double bits and converted back
     * exactly in requestAnalysisIfNeeded.
     */
    private record AnalysisKey(
            long priceRevision,
            long recipeRevision,
            boolean buyOrderMode,
            boolean bazaarOnlyInputs,
            boolean sellOfferMode,
            boolean bazaarOnlyOutputs,
            long taxRateBits) {
    }

    private record Layout(Rect list, Rect details) {
    }

    private record Rect(int x, int y, int width, int height) {
        int right() {
            return this.x + this.width;
        }

        int bottom() {
            return this.y + this.height;
        }

        /**
         * Moves the origin into the screen and shrinks the size so the rectangle ends at or before
         * the screen edge. On a 400-wide screen, a rectangle at x = 480 becomes x = 400 with width
         * 0.
         */
        Rect clamp(final int screenWidth, final int screenHeight) {
            final int clampedX = Math.clamp(this.x, 0, Math.max(0, screenWidth));
            final int clampedY = Math.clamp(this.y, 0, Math.max(0, screenHeight));
            return new Rect(clampedX, clampedY,
                    Math.max(0, Math.min(this.width, screenWidth - clampedX)),
                    Math.max(0, Math.min(this.height, screenHeight - clampedY)));
        }
    }
}
