/*
 * Renders a Bazaar crafting-flip panel: clickable settings rows on top, then a list of profitable
 * craft-and-resell recipes computed in the background by BazaarCraftFlipAnalyzer. Each render lays
 * out rows from top to bottom and records a hitbox for each settings row. It also builds an
 * AnalysisKey from Skyblocker's price and recipe revisions, the four market flags and the tax
 * rate. AsyncPanelAnalysis then decides whether an error, a scanning notice or the finished list
 * is drawn. Clicks are tested against the hitboxes from the latest render; a hit toggles a
 * ShardConfig flag, saves it and invalidates the analysis, so the next render requests a new scan.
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
import me.fenletro.skyblockcompanion.feature.shards.ShardFeature;
import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;
import me.fenletro.skyblockcompanion.integration.skyblocker.model.SkyblockCraftingIngredient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class ShardMarketFlipOverlay extends AbstractShardPanelOverlay {
    /**
     * Fallback tax rate used when SkyHanni reports none; it then feeds both the Pricing row and
     * the analysis key.
     */
    private static final double DEFAULT_BAZAAR_TAX_RATE_PERCENT = 1.25;
    private final BazaarCraftFlipAnalyzer analyzer = new BazaarCraftFlipAnalyzer();
    /**
     * Holds the background analysis for one AnalysisKey at a time; the two strings are a display
     * label and a worker name passed to AsyncPanelAnalysis.
     */
    private final AsyncPanelAnalysis<AnalysisKey, BazaarCraftFlipAnalysis> analysis = new AsyncPanelAnalysis<>(
            "Bazaar crafting analysis",
            "SkyBlockCompanion-BazaarCraftAnalysis"
    );
    /**
     * Row rectangles written during renderContent and read by onContentClicked, so a click only
     * hits rows drawn in the latest frame; EMPTY means nothing is clickable yet.
     */
    private ActionHitbox openGuiHitbox = ActionHitbox.EMPTY;
    private ActionHitbox purchaseModeHitbox = ActionHitbox.EMPTY;
    private ActionHitbox inputMarketHitbox = ActionHitbox.EMPTY;
    private ActionHitbox outputMarketHitbox = ActionHitbox.EMPTY;
    private ActionHitbox saleModeHitbox = ActionHitbox.EMPTY;

    ShardMarketFlipOverlay(ShardFeature shardFeature, IntegrationRegistry integrations) {
        super(shardFeature, integrations, AutomaticAnchor.RIGHT_BOTTOM);
    }

    @Override
    protected boolean isEnabled(ShardConfig config) {
        return config.showMarketFlipPanel;
    }

    @Override
    protected String title() {
        return "Bazaar Crafting Flips";
    }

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
        // SkyHanni's rate is preferred; its presence also colours the Pricing row green instead of
        // orange.
        OptionalDouble skyHanniTaxRate = integrations.skyHanni().getBazaarTaxRatePercent();
        double taxRatePercent = skyHanniTaxRate.orElse(DEFAULT_BAZAAR_TAX_RATE_PERCENT);
        y = sectionTitle(graphics, font, "Quick settings", x, y, width);
        // Each hitbox is captured at the row's top y before keyValueRow advances y, covering the
        // same 12-pixel band that the hover test and highlight use.
        purchaseModeHitbox = new ActionHitbox(x, y, width, 12);
        boolean purchaseHovered = isContentRowHovered(x, y, width, 12, mouseX, mouseY);
        if (purchaseHovered) {
            drawRowHover(graphics, x, y, width, 12, 0x403F3F3F);
        }
        y = keyValueRow(
                graphics,
                font,
                "Buy ingredients",
                config.marketUseBuyOrderPrice ? "Buy order" : "Instant buy",
                x,
                y,
                width,
                0xFFE0E0E0
        );
        if (purchaseHovered) {
            setTooltip(graphics, font, List.of(
                    Component.literal("Click to switch ingredient acquisition mode"),
                    Component.literal(config.marketUseBuyOrderPrice
                            ? "Buy order uses Skyblocker's Bazaar Sell Price as the competing bid"
                            : "Instant buy uses Skyblocker's Bazaar Buy Price")
            ), mouseX, mouseY);
        }
        // Ingredient-market toggle row; the flag it shows is read again below when the analysis
        // key is built.
        inputMarketHitbox = new ActionHitbox(x, y, width, 12);
        boolean inputMarketHovered = isContentRowHovered(x, y, width, 12, mouseX, mouseY);
        if (inputMarketHovered) {
            drawRowHover(graphics, x, y, width, 12, 0x403F3F3F);
        }
        y = keyValueRow(
                graphics,
                font,
                "Ingredient market",
                config.marketBazaarOnlyInputs ? "Bazaar only" : "Any priced",
                x,
                y,
                width,
                0xFFE0E0E0
        );
        if (inputMarketHovered) {
            setTooltip(graphics, font, List.of(
                    Component.literal("Click to require every ingredient to be purchasable from Bazaar"),
                    Component.literal(config.marketBazaarOnlyInputs
                            ? "Recipes with any non-Bazaar ingredient are currently excluded"
                            : "Skyblocker's non-Bazaar fallback prices are currently allowed")
            ), mouseX, mouseY);
        }
        // Output-market toggle row; the same flag also picks the text of the Pricing row further
        // down.
        outputMarketHitbox = new ActionHitbox(x, y, width, 12);
        boolean marketHovered = isContentRowHovered(x, y, width, 12, mouseX, mouseY);
        if (marketHovered) {
            drawRowHover(graphics, x, y, width, 12, 0x403F3F3F);
        }
        y = keyValueRow(
                graphics,
                font,
                "Output market",
                config.marketBazaarOnlyOutputs ? "Bazaar only" : "Bazaar + AH",
                x,
                y,
                width,
                0xFFE0E0E0
        );
        if (marketHovered) {
            setTooltip(graphics, font, List.of(
                    Component.literal("Click to restrict crafted-item sales to Bazaar products"),
                    Component.literal(config.marketBazaarOnlyOutputs
                            ? "Auction House lowest-BIN outputs are currently excluded"
                            : "Auction House lowest-BIN outputs are currently included")
            ), mouseX, mouseY);
        }
        // Sale-mode toggle row; it follows the same 12-pixel hitbox, hover and tooltip pattern as
        // the rows above.
        saleModeHitbox = new ActionHitbox(x, y, width, 12);
        boolean saleHovered = isContentRowHovered(x, y, width, 12, mouseX, mouseY);
        if (saleHovered) {
            drawRowHover(graphics, x, y, width, 12, 0x403F3F3F);
        }
        y = keyValueRow(
                graphics,
                font,
                "Bazaar sale mode",
                config.marketUseSellOfferPrice ? "Sell offer" : "Instant sell",
                x,
                y,
                width,
                0xFFE0E0E0
        );
        if (saleHovered) {
            setTooltip(graphics, font, List.of(
                    Component.literal("Click to switch crafted-item liquidation mode"),
                    Component.literal(config.marketUseSellOfferPrice
                            ? "Sell offer uses Skyblocker's Bazaar Buy Price as the competing ask"
                            : "Instant sell uses Skyblocker's Bazaar Sell Price")
            ), mouseX, mouseY);
        }
        // Not a setting: a click here opens the standalone flipper screen instead of flipping a
        // flag.
        openGuiHitbox = new ActionHitbox(x, y, width, 12);
        boolean openHovered = isContentRowHovered(x, y, width, 12, mouseX, mouseY);
        if (openHovered) {
            drawRowHover(graphics, x, y, width, 12, 0x403F3F3F);
        }
        y = keyValueRow(graphics, font, "Full flipper", "Open GUI", x, y, width, 0xFFFFAA00);
        if (openHovered) {
            setTooltip(graphics, font, List.of(
                    Component.literal("Open the standalone all-item Bazaar crafting flipper"),
                    Component.literal("Search, select and inspect every profitable NEU crafting recipe")
            ), mouseX, mouseY);
        }
        // Display-only row with no hitbox. With Bazaar-only outputs it shows the rate, e.g. 1.25
        // is formatted as "1.25% Bazaar tax"; otherwise it notes that Auction House fees are left
        // out.
        y = keyValueRow(
                graphics,
                font,
                "Pricing",
                config.marketBazaarOnlyOutputs
                        ? "Net after " + formatPercent(taxRatePercent) + "% Bazaar tax"
                        : "Bazaar tax applied; AH fees excluded",
                x,
                y,
                width,
                skyHanniTaxRate.isPresent() ? 0xFF55FF55 : 0xFFFFAA00
        );
        y = separator(graphics, x, y + 2, width) + 5;
        // Both guards return before any key is built, so no analysis is requested while Skyblocker
        // data is missing or the recipe repository is still loading. The returned y gives the
        // panel height for this short message.
        if (!integrations.skyblocker().isAvailable()) {
            graphics.text(font, "Skyblocker price and recipe data is unavailable.", x, y, 0xFFFF5555, false);
            return y + font.lineHeight + 4;
        }
        if (integrations.skyblocker().isCraftingRecipeRepositoryLoading()) {
            graphics.text(font, "Waiting for Skyblocker's NEU recipe repository…", x, y, 0xFFFFAA00, false);
            return y + font.lineHeight + 4;
        }
        // The key captures every input the analysis depends on. A new price or recipe revision, or
        // any toggled setting, therefore yields a different key. The tax rate is stored as raw
        // long bits, and requestAnalysisIfNeeded restores it exactly with longBitsToDouble.
        AnalysisKey key = new AnalysisKey(
                integrations.skyblocker().getPriceRevision(),
                integrations.skyblocker().getCraftingRecipeSourceRevision(),
                config.marketUseBuyOrderPrice,
                config.marketBazaarOnlyInputs,
                config.marketUseSellOfferPrice,
                config.marketBazaarOnlyOutputs,
                Double.doubleToLongBits(taxRatePercent)
        );
        // Called on every render; the request itself only goes out when needsRequest says so for
        // this key.
        requestAnalysisIfNeeded(key);
        y = sectionTitle(graphics, font, "Best craft-and-resell recipes", x, y, width);
        // An error for the current key takes priority over any result and ends the panel with a
        // red line.
        Optional<String> error = analysis.error(key);
        if (error.isPresent()) {
            graphics.text(font, error.get(), x, y, 0xFFFF5555, false);
            return y + font.lineHeight + 4;
        }
        // An empty result means the scan for this key is still pending, so a scanning notice is
        // drawn instead of the list.
        Optional<BazaarCraftFlipAnalysis> result = analysis.result(key);
        if (result.isEmpty()) {
            graphics.text(font, "Scanning all NEU crafting recipes off-thread…", x, y, 0xFFAAAAAA, false);
            return y + font.lineHeight + 4;
        }
        BazaarCraftFlipAnalysis value = result.get();
        // Coverage summary, e.g. 120 priced of 400 recipes with 90 Bazaar and 30 AH outputs reads
        // "120 priced / 400 recipes · 90 Bazaar · 30 AH".
        String coverage = value.pricedRecipes() + " priced / " + value.totalRecipes() + " recipes · "
                + value.bazaarOutputRecipes() + " Bazaar · " + value.auctionHouseOutputRecipes() + " AH";
        graphics.text(font, TextLayout.ellipsize(font, coverage, width), x, y, 0xFFAAAAAA, false);
        y += font.lineHeight + 2;
        graphics.text(font, TextLayout.ellipsize(
                font,
                "Recipe-unlock filtering unavailable; scanning the complete Skyblocker cache.",
                width
        ), x, y, 0xFFFFAA00, false);
        y += font.lineHeight + 5;
        List<BazaarCraftFlipSuggestion> suggestions = value.suggestions();
        if (suggestions.isEmpty()) {
            graphics.text(font, "No profitable recipe in the selected output market.", x, y, 0xFFAAAAAA, false);
            return y + font.lineHeight + 4;
        }
        // Each suggestion takes 34 pixels for three text lines at offsets 0, 11 and 22, plus a
        // 3-pixel gap. y advances even for rows that are not visible, so the total height and the
        // placement of later rows stay correct while scrolled.
        for (BazaarCraftFlipSuggestion suggestion : suggestions) {
            int rowHeight = 34;
            if (isContentRowVisible(y, rowHeight)) {
                boolean hovered = isContentRowHovered(x, y, width, rowHeight, mouseX, mouseY);
                if (hovered) {
                    drawRowHover(graphics, x, y, width, rowHeight, 0x403F3F3F);
                }
                String inputs = formatInputs(suggestion);
                // Output amount goes through formatAmount, so 1.0 prints as "1×" and 1.5 as
                // "1.50×".
                String output = "→ " + formatAmount(suggestion.recipe().output().amount()) + "× "
                        + suggestion.recipe().output().name();
                // Profit line, e.g. a profit of 12 000 coins with a 7.25 margin reads "+" plus
                // CoinFormatter's text, then "· 7.3%" (one decimal, Locale.ROOT).
                String profit = "+" + CoinFormatter.format(suggestion.profit()) + " · "
                        + String.format(Locale.ROOT, "%.1f%%", suggestion.marginPercent());
                graphics.text(font, TextLayout.ellipsize(font, inputs, width), x, y, 0xFFE0E0E0, false);
                graphics.text(font, TextLayout.ellipsize(font, output, width), x, y + 11, 0xFFFFAA00, false);
                graphics.text(font, TextLayout.ellipsize(font, profit, width), x, y + 22, 0xFF55FF55, false);
                if (hovered) {
                    setTooltip(graphics, font, tooltip(suggestion), mouseX, mouseY);
                }
            }
            y += rowHeight + 3;
        }
        // Adds trailing padding to the height reported back to the panel.
        return y + 3;
    }

    /**
     * Settings are read from the key, not from config, so the background work always matches the
     * key it is stored under, even if a toggle happens before it runs. Recipes and prices are
     * fetched inside the supplier, when the task runs.
     */
    private void requestAnalysisIfNeeded(AnalysisKey key) {
        if (!analysis.needsRequest(key)) {
            return;
        }
        analysis.request(key, () -> analyzer.analyze(
                integrations.skyblocker().getCraftingRecipes(),
                integrations.skyblocker(),
                key.buyOrderMode(),
                key.bazaarOnlyInputs(),
                key.sellOfferMode(),
                key.bazaarOnlyOutputs(),
                Double.longBitsToDouble(key.taxRateBits()),
                50
        ));
    }

    /**
     * Joins each ingredient as amount, "×" and name, e.g. "2× A + 0.50× B"; the result is
     * shortened later by TextLayout.ellipsize.
     */
    private static String formatInputs(BazaarCraftFlipSuggestion suggestion) {
        List<String> inputs = suggestion.inputs().stream()
                .map(input -> formatAmount(input.ingredient().amount()) + "× " + input.ingredient().name())
                .toList();
        return String.join(" + ", inputs);
    }

    /**
     * Builds the hover breakdown in cost-to-profit order: each ingredient's unit and total price,
     * the summed purchase cost, the output's unit sale price and market, gross sale, tax or fee
     * note, net sale and net profit.
     */
    private static List<Component> tooltip(BazaarCraftFlipSuggestion suggestion) {
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.literal("Craft " + suggestion.recipe().output().name()));
        for (BazaarCraftFlipSuggestion.PricedIngredient input : suggestion.inputs()) {
            SkyblockCraftingIngredient ingredient = input.ingredient();
            tooltip.add(Component.literal(formatAmount(ingredient.amount()) + "× " + ingredient.name() + " @ "
                    + CoinFormatter.formatCoins(input.unitPurchasePrice()) + " = "
                    + CoinFormatter.formatCoins(input.totalPurchasePrice())));
        }
        tooltip.add(Component.literal("Purchase cost: " + CoinFormatter.formatCoins(suggestion.purchaseCost())));
        tooltip.add(Component.literal(formatAmount(suggestion.recipe().output().amount()) + "× "
                + suggestion.recipe().output().name() + " @ "
                + CoinFormatter.formatCoins(suggestion.outputUnitSalePrice())));
        tooltip.add(Component.literal("Sale market: " + (suggestion.saleMarket()
                == BazaarCraftFlipSuggestion.SaleMarket.BAZAAR ? "Bazaar" : "Auction House lowest BIN")));
        tooltip.add(Component.literal("Gross sale: " + CoinFormatter.formatCoins(suggestion.grossSaleRevenue())));
        // Only Bazaar sales show a tax line, using the suggestion's own rate; Auction House sales
        // get a note that fees are not modelled.
        if (suggestion.saleMarket() == BazaarCraftFlipSuggestion.SaleMarket.BAZAAR) {
            tooltip.add(Component.literal("Bazaar tax (" + formatPercent(suggestion.bazaarTaxRatePercent()) + "%): -"
                    + CoinFormatter.formatCoins(suggestion.taxAmount())));
        } else {
            tooltip.add(Component.literal("Auction House fees are not modeled"));
        }
        tooltip.add(Component.literal("Net sale: " + CoinFormatter.formatCoins(suggestion.netSaleRevenue())));
        tooltip.add(Component.literal("Net profit: " + CoinFormatter.formatCoins(suggestion.profit())));
        tooltip.add(Component.literal("Top-of-book estimate only; volume, queue position, slippage and craft time are not modeled"));
        return tooltip;
    }

    /**
     * Whole numbers print without decimals (3.0 → "3"); others print with two decimals (2.5 →
     * "2.50").
     */
    private static String formatAmount(double value) {
        long integer = (long) value;
        return value == integer ? Long.toString(integer) : String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Three significant digits with Locale.ROOT: 1.25 → "1.25" and 1.0 → "1.00".
     */
    private static String formatPercent(double value) {
        return String.format(Locale.ROOT, "%.3g", value);
    }

    @Override
    protected boolean onContentClicked(double mouseX, double mouseY, int button, ShardConfig config) {
        if (button != 0) {
            return false;
        }
        // Checked first, but order only matters for overlap, and the recorded rows are stacked
        // without overlap.
        if (contains(openGuiHitbox, mouseX, mouseY)) {
            ShardOverlayBridge.openBazaarFlipScreen(Minecraft.getInstance().gui.screen());
            return true;
        }
        // Each toggle saves the config right away and invalidates the analysis; the next render
        // builds a new key from the flipped flag and requests a fresh scan.
        if (contains(purchaseModeHitbox, mouseX, mouseY)) {
            config.marketUseBuyOrderPrice = !config.marketUseBuyOrderPrice;
            ConfigManager.save();
            analysis.invalidate();
            return true;
        }
        if (contains(inputMarketHitbox, mouseX, mouseY)) {
            config.marketBazaarOnlyInputs = !config.marketBazaarOnlyInputs;
            ConfigManager.save();
            analysis.invalidate();
            return true;
        }
        if (contains(outputMarketHitbox, mouseX, mouseY)) {
            config.marketBazaarOnlyOutputs = !config.marketBazaarOnlyOutputs;
            ConfigManager.save();
            analysis.invalidate();
            return true;
        }
        if (contains(saleModeHitbox, mouseX, mouseY)) {
            config.marketUseSellOfferPrice = !config.marketUseSellOfferPrice;
            ConfigManager.save();
            analysis.invalidate();
            return true;
        }
        return false;
    }

    @Override
    protected void onDeactivated() {
        // Invalidated when the panel is deactivated, so reactivating it starts from a new request.
        analysis.invalidate();
    }

    /**
     * Position methods all go through ShardConfig's market-panel storage, passing the snapping
     * flag through unchanged.
     */
    @Override
    protected boolean hasCustomPosition(ShardConfig config, boolean overlaySnappingEnabled) {
        return config.hasCustomMarketPanelPosition(overlaySnappingEnabled);
    }

    @Override
    protected int positionX(ShardConfig config, boolean overlaySnappingEnabled) {
        return config.marketPanelX(overlaySnappingEnabled);
    }

    @Override
    protected int positionY(ShardConfig config, boolean overlaySnappingEnabled) {
        return config.marketPanelY(overlaySnappingEnabled);
    }

    @Override
    protected void setPosition(ShardConfig config, boolean overlaySnappingEnabled, int x, int y) {
        config.setMarketPanelPosition(overlaySnappingEnabled, x, y);
    }

    @Override
    protected void resetPosition(ShardConfig config, boolean overlaySnappingEnabled) {
        config.resetMarketPanelPosition(overlaySnappingEnabled);
    }

    @Override
    protected boolean isCollapsed(ShardConfig config) {
        return config.marketPanelCollapsed;
    }

    @Override
    protected void setCollapsed(ShardConfig config, boolean collapsed) {
        config.marketPanelCollapsed = collapsed;
    }

    @Override
    protected void closePanel(ShardConfig config) {
        // Clears the same flag that isEnabled reads, so the panel stays hidden until the flag is
        // set again.
        config.showMarketFlipPanel = false;
    }

    @Override
    protected void clearInteractionState() {
        openGuiHitbox = ActionHitbox.EMPTY;
        purchaseModeHitbox = ActionHitbox.EMPTY;
        inputMarketHitbox = ActionHitbox.EMPTY;
        outputMarketHitbox = ActionHitbox.EMPTY;
        saleModeHitbox = ActionHitbox.EMPTY;
    }

    /**
     * Value key for AsyncPanelAnalysis; record equality compares all seven fields, so a change in
     * any of them counts as a different analysis.
     */
    private record AnalysisKey(
            long priceRevision,
            long recipeRevision,
            boolean buyOrderMode,
            boolean bazaarOnlyInputs,
            boolean sellOfferMode,
            boolean bazaarOnlyOutputs,
            long taxRateBits
    ) {
    }
}
