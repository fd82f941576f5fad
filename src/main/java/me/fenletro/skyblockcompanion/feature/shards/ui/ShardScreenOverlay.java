/*
 * Draws a scrollable side panel next to recognised container screens. The panel shows shard value,
 * data warnings, the next fusion step, owned shards and the fusion plan tree, and it tints
 * matching slots inside the container. On every frame, render classifies the screen and resets
 * per-screen state when the screen or its type changes. It then lays out the sections from top to
 * bottom, each renderer returning the next y, and derives the scroll limits from the total height.
 * The renderers leave hitboxes and clip bounds in fields that the mouse handlers read later, so
 * clicks act on the layout drawn in the last frame. Dragging the header writes the position into
 * ShardConfig as a fraction of the free travel range, and ConfigManager.save() is called on
 * release or when the screen changes or goes away.
 */
package me.fenletro.skyblockcompanion.feature.shards.ui;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.fenletro.skyblockcompanion.common.util.CoinFormatter;
import me.fenletro.skyblockcompanion.config.ConfigManager;
import me.fenletro.skyblockcompanion.config.ShardConfig;
import me.fenletro.skyblockcompanion.feature.shards.ShardFeature;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionDataSnapshot;
import me.fenletro.skyblockcompanion.feature.shards.fusion.FusionValidationSnapshot;
import me.fenletro.skyblockcompanion.feature.shards.model.HuntingBoxDataSource;
import me.fenletro.skyblockcompanion.feature.shards.model.OwnedShard;
import me.fenletro.skyblockcompanion.feature.shards.model.ShardDefinition;
import me.fenletro.skyblockcompanion.feature.shards.model.ShardInventorySnapshot;
import me.fenletro.skyblockcompanion.feature.shards.optimizer.FusionInstruction;
import me.fenletro.skyblockcompanion.feature.shards.optimizer.OptimizationResult;
import me.fenletro.skyblockcompanion.integration.IntegrationRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * State carries over between frames: the hitboxes, clip band and bounds from the latest render are
 * what the mouse handlers test against.
 */
final class ShardScreenOverlay {
   /**
    * Lower bound for the panel width; calculateBounds also requires this much free space before it
    * attaches the panel to the right or left of the container.
    */
   private static final int MIN_PANEL_WIDTH = 210;
   /**
    * Minimum panel height; when the space below the container top is smaller, calculateBounds
    * stops aligning with the container and uses almost the full screen height.
    */
   private static final int MIN_PANEL_HEIGHT = 150;
   /**
    * Gap kept from every screen edge, both by automatic placement and while dragging.
    */
   private static final int SCREEN_MARGIN = 4;
   private static final int CONTAINER_GAP = 6;
   /**
    * The header hover zone reaches one pixel below this height so that it includes the header's
    * bottom border line.
    */
   private static final int HEADER_HEIGHT = 27;
   private static final int CONTENT_PADDING = 7;
   /**
    * Height of every key/value row and of every clickable row hitbox.
    */
   private static final int ROW_HEIGHT = 12;
   /**
    * Colours are packed ARGB ints in the form the fill, outline and text calls take.
    */
   private static final int BACKGROUND_COLOR = -317714416;
   private static final int HEADER_COLOR = -266330080;
   private static final int BORDER_COLOR = -11184811;
   private static final int SEPARATOR_COLOR = -12961222;
   private static final int TEXT_COLOR = -2039584;
   private static final int MUTED_COLOR = -5592406;
   private static final int VALUE_COLOR = -22016;
   private static final int POSITIVE_COLOR = -11141291;
   /**
    * WARNING_COLOR and RIGHT_HIGHLIGHT share the value of VALUE_COLOR.
    */
   private static final int WARNING_COLOR = -22016;
   private static final int NEGATIVE_COLOR = -43691;
   private static final int HOVER_COLOR = 1077886783;
   /**
    * Slot highlight colours are also used as the value colours of the Left, Right and Output rows,
    * so each panel row matches the outline of its slots.
    */
   private static final int LEFT_HIGHLIGHT = -11141121;
   private static final int RIGHT_HIGHLIGHT = -22016;
   private static final int BOTH_HIGHLIGHT = -5614081;
   private static final int OUTPUT_HIGHLIGHT = -11141291;
   private static final int SELECTED_HIGHLIGHT = -1;
   private final ShardFeature shardFeature;
   private final IntegrationRegistry integrations;
   private final ShardScreenClassifier classifier;
   private final FusionTreeRenderer treeRenderer = new FusionTreeRenderer();
   /**
    * Ids of fusion tree nodes the user has folded; they are toggled in mouseClicked, passed to the
    * tree renderer every frame and cleared when the screen changes.
    */
   private final Set<String> collapsedNodeIds = new HashSet<>();
   /**
    * Compared by reference in render to detect that a different screen instance has opened.
    */
   private AbstractContainerScreen<?> activeScreen;
   private ShardScreenType activeType = ShardScreenType.NONE;
   /**
    * Panel rectangle from the last render or drag; EMPTY has zero width, so isActiveAt and the
    * header checks fail while no panel is shown.
    */
   private PanelBounds lastBounds = PanelBounds.EMPTY;
   /**
    * Vertical band of the scissor area; each hover and click test clips rows to it, so rows
    * scrolled under the header cannot be hit.
    */
   private int contentClipTop;
   private int contentClipBottom;
   /**
    * Pixels scrolled, kept within 0..maxScroll; maxScroll is recomputed at the end of every
    * render.
    */
   private int scrollOffset;
   private int maxScroll;
   /**
    * An empty string means no shard is selected for slot highlighting.
    */
   private String selectedShardKey = "";
   /**
    * Rebuilt during rendering, so these always describe the most recently drawn positions, scroll
    * included.
    */
   private List<FusionTreeRenderer.NodeHitbox> treeHitboxes = List.of();
   private List<ShardScreenOverlay.OwnedShardHitbox> ownedShardHitboxes = List.of();
   private ShardScreenOverlay.ActionHitbox priceModeHitbox;
   private ShardScreenOverlay.ActionHitbox recipeDataHitbox;
   /**
    * Screen size captured in render, because mouseDragged needs it to clamp and store the position
    * between frames.
    */
   private int lastScreenWidth;
   private int lastScreenHeight;
   /**
    * While true, the position is written into the config on every drag event, but it is persisted
    * only on release, on a screen change or on deactivation.
    */
   private boolean dragging;
   /**
    * Distance from the pointer to the panel's top-left corner at drag start, which keeps the panel
    * from jumping under the cursor.
    */
   private double dragOffsetX;
   private double dragOffsetY;

   /**
    * The classifier gets the same integration registry that renderSlotHighlights later uses to
    * identify shards.
    */
   ShardScreenOverlay(ShardFeature shardFeature, IntegrationRegistry integrations) {
      super();
      this.priceModeHitbox = ActionHitbox.EMPTY;
      this.recipeDataHitbox = ActionHitbox.EMPTY;
      this.shardFeature = shardFeature;
      this.integrations = integrations;
      this.classifier = new ShardScreenClassifier(integrations);
   }

   /**
    * Called every frame with the container's screen-space rectangle. It draws slot highlights
    * first, then the panel shell, then the scissored content sections, then the scrollbar.
    */
   void render(
      AbstractContainerScreen<?> screen,
      GuiGraphicsExtractor graphics,
      int mouseX,
      int mouseY,
      int containerLeft,
      int containerTop,
      int containerWidth,
      int containerHeight
   ) {
      // The panel needs the feature enabled, the attached panel turned on and a screen the
      // classifier recognises; in any other case deactivate clears all state.
      ShardConfig config = ConfigManager.get().shards;
      ShardScreenType screenType = this.classifier.classify(screen);
      if (config.enabled && config.showAttachedPanel && screenType != ShardScreenType.NONE) {
         // A new screen or screen type invalidates scroll, selection, hitboxes and collapsed
         // nodes. A drag in progress is saved first so its position is not lost.
         if (this.activeScreen != screen || this.activeType != screenType) {
            if (this.dragging) {
               ConfigManager.save();
            }

            this.activeScreen = screen;
            this.activeType = screenType;
            this.scrollOffset = 0;
            this.maxScroll = 0;
            this.selectedShardKey = "";
            this.treeHitboxes = List.of();
            this.ownedShardHitboxes = List.of();
            this.priceModeHitbox = ShardScreenOverlay.ActionHitbox.EMPTY;
            this.recipeDataHitbox = ShardScreenOverlay.ActionHitbox.EMPTY;
            this.dragging = false;
            this.collapsedNodeIds.clear();
            // A rescan is requested so that the snapshot reflects the newly opened screen.
            this.shardFeature.requestRescan();
         }

         // Both results are read once per frame, so every section in this frame shows the same
         // data.
         ShardInventorySnapshot snapshot = this.shardFeature.getLatestSnapshot();
         OptimizationResult optimization = this.shardFeature.getLatestOptimization();
         // This runs after activeType is updated above, because the highlight choice depends on
         // whether the screen is a fusion screen.
         this.renderSlotHighlights(screen, graphics, containerLeft, containerTop, optimization, config);
         Font font = Minecraft.getInstance().font;
         // Bounds are recomputed from the config every frame, so a drag stored by mouseDragged
         // takes effect here on the next frame.
         PanelBounds bounds = calculateBounds(
            screen.width, screen.height, containerLeft, containerTop, containerWidth, containerHeight, config.panelWidth, config, screenType
         );
         this.lastScreenWidth = screen.width;
         this.lastScreenHeight = screen.height;
         this.lastBounds = bounds;
         // The +1 skips the header's separator line.
         this.contentClipTop = bounds.y() + HEADER_HEIGHT + 1;
         // The content band ends three pixels above the panel's bottom edge.
         this.contentClipBottom = bounds.y() + bounds.height() - 3;
         drawPanelShell(graphics, font, bounds, screenType);
         this.renderHeaderTooltip(graphics, font, bounds, config, mouseX, mouseY);
         // The scissor leaves the one-pixel border uncovered on both sides, so scrolled content
         // never paints over the outline.
         graphics.enableScissor(bounds.x() + 1, this.contentClipTop, bounds.x() + bounds.width() - 1, this.contentClipBottom);
         // CONTENT_PADDING on each side.
         int contentX = bounds.x() + CONTENT_PADDING;
         int contentWidth = bounds.width() - 2 * CONTENT_PADDING;
         // Scrolling shifts the start upward. Example: panel y 20 gives clip top 48 and start 55;
         // at scroll 30 the start is 25, above the clip, and is hidden.
         int contentStartY = this.contentClipTop + CONTENT_PADDING - this.scrollOffset;
         int cursorY = contentStartY;
         cursorY = this.renderSummary(graphics, font, snapshot, optimization, contentX, contentStartY, contentWidth, mouseX, mouseY);
         cursorY = this.renderWarnings(graphics, font, snapshot, optimization, config, contentX, cursorY, contentWidth);
         // The next-operation section appears only on fusion screens with guidance enabled.
         if (screenType == ShardScreenType.FUSION && config.showFusionGuidance) {
            cursorY = this.renderNextOperation(graphics, font, snapshot, optimization, contentX, cursorY, contentWidth, mouseX, mouseY);
         }

         cursorY = this.renderOwnedShards(graphics, font, snapshot, contentX, cursorY, contentWidth, mouseX, mouseY);
         cursorY = this.renderFusionPlan(graphics, font, optimization, contentX, cursorY, contentWidth, mouseX, mouseY);
         graphics.disableScissor();
         // The height includes the bottom padding. Example: start 55 and final cursor 400 give
         // 352; with a viewport of 200, maxScroll becomes 152.
         int contentHeight = cursorY - contentStartY + CONTENT_PADDING;
         int viewportHeight = Math.max(1, this.contentClipBottom - this.contentClipTop);
         this.maxScroll = Math.max(0, contentHeight - viewportHeight);
         // Clamping after layout pulls the offset back when the content shrinks; this frame was
         // already drawn with the old offset, so the correction shows on the next frame.
         this.scrollOffset = clamp(this.scrollOffset, 0, this.maxScroll);
         this.drawScrollbar(graphics, bounds, viewportHeight, contentHeight);
      } else {
         this.deactivate();
      }
   }

   /**
    * Scroll input is consumed only when the pointer is over the panel and the content overflows. A
    * positive amount scrolls up; with amount 1 and the minimum step of 10, the offset drops by 10.
    */
   boolean mouseScrolled(double mouseX, double mouseY, double verticalAmount) {
      if (this.isActiveAt(mouseX, mouseY) && this.maxScroll > 0) {
         int step = Math.max(10, ConfigManager.get().shards.scrollStepPixels);
         this.scrollOffset = clamp(this.scrollOffset - (int)Math.round(verticalAmount * step), 0, this.maxScroll);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Left-click checks run in this priority: header drag, price mode toggle, recipe refresh, tree
    * node toggle, owned shard selection. The first match wins.
    */
   boolean mouseClicked(double mouseX, double mouseY, int button) {
      if (!this.isActiveAt(mouseX, mouseY)) {
         return false;
      } else {
         ShardConfig config = ConfigManager.get().shards;
         if (this.isHeaderHovered(mouseX, mouseY)) {
            // A left press on the header starts a drag only when the panel is movable; with
            // dragging disabled, the click falls through to the content checks below.
            if (button == 0 && config.panelMovable) {
               this.dragging = true;
               this.dragOffsetX = mouseX - this.lastBounds.x();
               this.dragOffsetY = mouseY - this.lastBounds.y();
               return true;
            }

            if (button == 1) {
               // Fusion screens and other screens keep separate stored positions, so only the kind
               // currently shown is reset.
               config.resetPanelPosition(this.activeType == ShardScreenType.FUSION);
               ConfigManager.save();
               this.dragging = false;
               return true;
            }
         }

         if (button == 0) {
            if (this.priceModeHitbox.contains(mouseX, mouseY, this.contentClipTop, this.contentClipBottom)) {
               // Switching price mode changes every value shown, so the data is rescanned as well
               // as saved.
               config.useSellOfferPrices = !config.useSellOfferPrices;
               ConfigManager.save();
               this.shardFeature.requestRescan();
               return true;
            }

            if (this.recipeDataHitbox.contains(mouseX, mouseY, this.contentClipTop, this.contentClipBottom)) {
               this.shardFeature.requestFusionDataRefresh();
               return true;
            }

            for (FusionTreeRenderer.NodeHitbox hitbox : this.treeHitboxes) {
               if (hitbox.collapsible() && hitbox.contains(mouseX, mouseY, this.contentClipTop, this.contentClipBottom)) {
                  // Set.add returns false for a node that is already collapsed, so a second click
                  // removes it and expands the node again.
                  if (!this.collapsedNodeIds.add(hitbox.nodeId())) {
                     this.collapsedNodeIds.remove(hitbox.nodeId());
                  }

                  return true;
               }
            }

            if (config.clickShardToHighlight) {
               for (ShardScreenOverlay.OwnedShardHitbox hitbox : this.ownedShardHitboxes) {
                  if (hitbox.contains(mouseX, mouseY, this.contentClipTop, this.contentClipBottom)) {
                     // Clicking the selected shard again clears the selection.
                     this.selectedShardKey = this.selectedShardKey.equals(hitbox.shardKey) ? "" : hitbox.shardKey;
                     return true;
                  }
               }
            }
         }

         // Clicks inside the panel are always consumed
         return true;
      }
   }

   /**
    * Works only while a header drag is active. Example: a 480-wide screen and a 210-wide panel
    * give maxX 266, so x stays within 4..266.
    */
   boolean mouseDragged(double mouseX, double mouseY, int button) {
      if (this.dragging && button == 0 && this.activeType != ShardScreenType.NONE) {
         // Math.max keeps the upper limit at least at the margin when the panel is larger than the
         // screen, so clamp never receives a maximum below its minimum.
         int maxX = Math.max(SCREEN_MARGIN, this.lastScreenWidth - this.lastBounds.width() - SCREEN_MARGIN);
         int maxY = Math.max(SCREEN_MARGIN, this.lastScreenHeight - this.lastBounds.height() - SCREEN_MARGIN);
         int x = clamp((int)Math.round(mouseX - this.dragOffsetX), SCREEN_MARGIN, maxX);
         int y = clamp((int)Math.round(mouseY - this.dragOffsetY), SCREEN_MARGIN, maxY);
         this.lastBounds = new PanelBounds(x, y, this.lastBounds.width(), this.lastBounds.height());
         // The config is updated on every move, but nothing is persisted until release.
         storePanelPosition(ConfigManager.get().shards, this.activeType, this.lastBounds, this.lastScreenWidth, this.lastScreenHeight);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Ends the drag and persists the final position; other buttons and releases without a drag pass
    * through.
    */
   boolean mouseReleased(double mouseX, double mouseY, int button) {
      if (this.dragging && button == 0) {
         this.dragging = false;
         ConfigManager.save();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Draws the Value section and returns the y below its separator plus 5. The price mode and
    * recipe hitboxes are recreated at their current row positions each frame, so they follow
    * scrolling.
    */
   private int renderSummary(
      GuiGraphicsExtractor graphics,
      Font font,
      ShardInventorySnapshot snapshot,
      OptimizationResult optimization,
      int x,
      int y,
      int width,
      int mouseX,
      int mouseY
   ) {
      y = sectionTitle(graphics, font, "Value", x, y, width);
      ShardConfig config = ConfigManager.get().shards;
      String priceMode = config.useSellOfferPrices ? "Sell offer" : "Instant sell";
      // The hitbox is captured before keyValueRow advances y, so it covers exactly the price mode
      // row.
      this.priceModeHitbox = new ShardScreenOverlay.ActionHitbox(x, y, width, ROW_HEIGHT);
      boolean priceModeHovered = this.isContentRowHovered(x, y, width, ROW_HEIGHT, mouseX, mouseY);
      if (priceModeHovered) {
         // The hover fill is clipped to the content band so that it never paints over the header.
         graphics.fill(x, Math.max(y, this.contentClipTop), x + width, Math.min(y + ROW_HEIGHT, this.contentClipBottom), HOVER_COLOR);
      }

      y = keyValueRow(graphics, font, "Price mode", priceMode, x, y, width, TEXT_COLOR);
      if (priceModeHovered) {
         graphics.setComponentTooltipForNextFrame(
            font,
            List.of(
               Component.literal("Click to switch price mode"),
               Component.literal("Instant sell uses Bazaar buy orders"),
               Component.literal("Sell offer uses Bazaar sell listings")
            ),
            mouseX,
            mouseY
         );
      }

      y = keyValueRow(graphics, font, "Direct value", CoinFormatter.format(snapshot.directSellValue()), x, y, width, VALUE_COLOR);
      // An em dash stands in for the value until the optimizer has calculated one.
      String optimizedValue = optimization.hasCalculatedValue() ? CoinFormatter.format(optimization.optimizedValue()) : "—";
      y = keyValueRow(graphics, font, "After fusions", optimizedValue, x, y, width, VALUE_COLOR);
      // Zero and positive gains get an explicit plus sign.
      String gain = optimization.hasCalculatedValue()
         ? (optimization.gain() >= 0.0 ? "+" : "") + CoinFormatter.format(optimization.gain())
         : "—";
      // Only a strictly positive gain gets the positive colour; zero is shown muted.
      int gainColor = optimization.gain() > 0.0 ? POSITIVE_COLOR : MUTED_COLOR;
      y = keyValueRow(graphics, font, "Additional value", gain, x, y, width, gainColor);
      y = keyValueRow(graphics, font, "Detected shards", Integer.toString(snapshot.totalShardCount()), x, y, width, TEXT_COLOR);
      String boxData = formatHuntingBoxData(snapshot);
      int boxDataColor = snapshot.huntingBoxDataSource() == HuntingBoxDataSource.NONE ? WARNING_COLOR : MUTED_COLOR;
      y = keyValueRow(graphics, font, "Box data", boxData, x, y, width, boxDataColor);
      // Instant.EPOCH marks a snapshot that has not been captured yet.
      String age = snapshot.capturedAt().equals(Instant.EPOCH) ? "Waiting for scan" : formatAge(snapshot.capturedAt());
      y = keyValueRow(graphics, font, "Snapshot", age, x, y, width, MUTED_COLOR);
      FusionDataSnapshot fusionData = this.shardFeature.getFusionDataSnapshot();
      // When recipes are ready, the label shows the source, with " (cached)" if it came from
      // cache; otherwise it shows Loading or Unavailable depending on status.
      String recipeData = fusionData.isReady()
         ? fusionData.source() + (fusionData.fromCache() ? " (cached)" : "")
         : (fusionData.status() == FusionDataSnapshot.Status.LOADING ? "Loading" : "Unavailable");
      this.recipeDataHitbox = new ShardScreenOverlay.ActionHitbox(x, y, width, ROW_HEIGHT);
      boolean recipeHovered = this.isContentRowHovered(x, y, width, ROW_HEIGHT, mouseX, mouseY);
      if (recipeHovered) {
         graphics.fill(x, Math.max(y, this.contentClipTop), x + width, Math.min(y + ROW_HEIGHT, this.contentClipBottom), HOVER_COLOR);
      }

      // Before the recipes are ready the row uses the warning colour, which hints that clicking it
      // can help.
      y = keyValueRow(graphics, font, "Recipe data", recipeData, x, y, width, fusionData.isReady() ? MUTED_COLOR : WARNING_COLOR);
      if (recipeHovered) {
         List<Component> tooltip = new ArrayList<>();
         tooltip.add(Component.literal("Click to refresh fusion recipes"));
         if (fusionData.isReady()) {
            tooltip.add(Component.literal("Loaded: " + formatAge(fusionData.loadedAt())));
            if (!fusionData.shortHash().isBlank()) {
               tooltip.add(Component.literal("Dataset SHA-256: " + fusionData.shortHash()));
            }
         }

         graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
      }

      // separator returns its own y, so the next section starts five pixels below the line.
      return separator(graphics, x, y + 2, width) + 5;
   }

   /**
    * Collects warnings and draws them as one section; it returns y unchanged, drawing nothing,
    * when warnings are disabled or there are none.
    */
   private int renderWarnings(
      GuiGraphicsExtractor graphics, Font font, ShardInventorySnapshot snapshot, OptimizationResult optimization, ShardConfig config, int x, int y, int width
   ) {
      if (!config.showDataWarnings) {
         return y;
      } else {
         List<String> warnings = new ArrayList<>();
         // The else-if chains allow at most one price warning and one Hunting Box warning, the
         // earlier condition taking precedence.
         if (!config.useSkyblockerPrices) {
            warnings.add("Skyblocker prices are disabled.");
         } else if (config.useSellOfferPrices) {
            warnings.add("Sell-offer values do not deduct Bazaar tax or account for order fill time.");
         }

         if (!config.useSkyHanniHuntingBoxCache) {
            warnings.add("Cached Hunting Box totals are disabled.");
         } else if (!snapshot.hasHuntingBoxData()) {
            warnings.add("Open the Hunting Box once so its shard totals can be cached.");
         } else if (snapshot.huntingBoxDataSource() == HuntingBoxDataSource.LOCAL_CACHE
            && Duration.between(snapshot.huntingBoxCapturedAt(), Instant.now()).toMinutes() >= 30L) {
            warnings.add(
               "The saved Hunting Box snapshot is " + formatAge(snapshot.huntingBoxCapturedAt()) + "; open the box to refresh it."
            );
         }

         FusionDataSnapshot fusionData = this.shardFeature.getFusionDataSnapshot();
         // A cached recipe set becomes worth a warning once it is at least a full day old.
         if (fusionData.isReady() && fusionData.fromCache() && Duration.between(fusionData.loadedAt(), Instant.now()).toHours() >= 24L) {
            warnings.add("Fusion recipes are from a cache older than 24 hours; click Recipe data to retry the update.");
         }

         FusionValidationSnapshot validation = this.shardFeature.getFusionValidationSnapshot();
         // The number is followed by singular or plural wording.
         if (validation.blockedRecipeCount() > 0) {
            warnings.add(
               validation.blockedRecipeCount()
                  + (validation.blockedRecipeCount() == 1 ? " recipe was rejected by the live fusion menu this session." : " recipes were rejected by the live fusion menu this session.")
            );
         }

         if (validation.status() == FusionValidationSnapshot.Status.REJECTED) {
            warnings.add(validation.message());
         }

         String optimizerMessage = optimization.message();
         // Only optimizer messages about hitting the search limit or excluding data are surfaced
         // as warnings.
         if (optimizerMessage.contains("search limit") || optimizerMessage.contains("excluded")) {
            warnings.add(optimizerMessage);
         }

         if (warnings.isEmpty()) {
            return y;
         } else {
            y = sectionTitle(graphics, font, "Warnings", x, y, width);

            for (String warning : warnings) {
               // Wrapped eight pixels narrower than the row to leave room for the "! " prefix
               // added to each line.
               List<String> lines = TextLayout.wrap(font, warning, width - 8, 3);

               for (String line : lines) {
                  graphics.text(font, "! " + line, x, y, WARNING_COLOR, false);
                  y += font.lineHeight;
               }

               // Two pixels of space separate consecutive warnings.
               y += 2;
            }

            return separator(graphics, x, y + 1, width) + 5;
         }
      }
   }

   /**
    * With no next instruction it shows a status-dependent message. Otherwise it lists the inputs
    * and output with their highlight colours, the repeat count, the gain, input readiness, the
    * live recipe check and the step position.
    */
   private int renderNextOperation(
      GuiGraphicsExtractor graphics, Font font, ShardInventorySnapshot snapshot, OptimizationResult optimization, int x, int y, int width, int mouseX, int mouseY
   ) {
      y = sectionTitle(graphics, font, "Next operation", x, y, width);
      FusionInstruction instruction = optimization.nextInstruction();
      if (instruction == null) {
         String message = optimization.status() == OptimizationResult.Status.NO_PROFITABLE_FUSION
            ? "No fusion is currently more valuable than selling directly."
            : "Waiting for an executable fusion step.";
         List<String> lines = TextLayout.wrap(font, message, width, 3);

         for (String line : lines) {
            graphics.text(font, line, x, y, MUTED_COLOR, false);
            y += font.lineHeight;
         }

         return separator(graphics, x, y + 4, width) + 5;
      } else {
         y = instructionRow(graphics, font, "Left", instruction.leftName() + " ×" + instruction.leftAmountPerFusion(), x, y, width, mouseX, mouseY, LEFT_HIGHLIGHT);
         y = instructionRow(graphics, font, "Right", instruction.rightName() + " ×" + instruction.rightAmountPerFusion(), x, y, width, mouseX, mouseY, RIGHT_HIGHLIGHT);
         y = instructionRow(graphics, font, "Output", instruction.outputName() + " ×" + instruction.outputAmountPerFusion(), x, y, width, mouseX, mouseY, OUTPUT_HIGHLIGHT);
         // Amounts above are per fusion; this row is how many times that fusion is repeated.
         y = keyValueRow(graphics, font, "Repeat", instruction.repetitions() + "×", x, y, width, TEXT_COLOR);
         y = keyValueRow(
            graphics,
            font,
            "Expected gain",
            (instruction.gain() >= 0.0 ? "+" : "") + CoinFormatter.format(instruction.gain()),
            x,
            y,
            width,
            instruction.gain() > 0.0 ? POSITIVE_COLOR : MUTED_COLOR
         );
         // Readiness is checked against the totals over all repetitions, not against a single
         // fusion.
         boolean ready = hasRequiredInputs(snapshot, instruction);
         y = keyValueRow(graphics, font, "Status", ready ? "Ready" : "Missing inputs", x, y, width, ready ? POSITIVE_COLOR : WARNING_COLOR);
         y = this.renderValidationRow(graphics, font, x, y, width, mouseX, mouseY);
         // The step count is the number of instructions in the whole plan.
         String stepText = instruction.type().displayName() + " · step " + instruction.stepNumber() + " of " + optimization.instructions().size();
         List<String> stepLines = TextLayout.wrap(font, stepText, width, 2);

         for (String line : stepLines) {
            graphics.text(font, line, x, y, MUTED_COLOR, false);
            y += font.lineHeight;
         }

         return separator(graphics, x, y + 3, width) + 5;
      }
   }

   /**
    * Maps the live validation status to a label and colour for the Recipe check row, with a hover
    * tooltip giving details.
    */
   private int renderValidationRow(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int mouseX, int mouseY) {
      FusionValidationSnapshot validation = this.shardFeature.getFusionValidationSnapshot();
      // A switch expression over an enum must cover every constant, so adding a status requires a
      // label here.
      String value = switch (validation.status()) {
         // INACTIVE distinguishes validation turned off in config from validation enabled but not
         // yet run.
         case INACTIVE -> ConfigManager.get().shards.validateFusionRecipes ? "Not checked" : "Disabled";
         case WAITING_FOR_RECOMMENDATION -> "Waiting";
         case WAITING_FOR_INPUTS -> "Find recipe";
         case WAITING_FOR_OUTPUTS -> "Loading menu";
         case CHECKING -> "Checking…";
         case VERIFIED -> "Verified";
         case DIFFERENT_OUTPUT_SELECTED -> "Other output";
         case REJECTED -> "Rejected";
      };
      int color = switch (validation.status()) {
         // In-progress states and a different selected output are shown as warnings, verified as
         // positive and rejected as negative; everything else is muted.
         case WAITING_FOR_OUTPUTS, CHECKING, DIFFERENT_OUTPUT_SELECTED -> WARNING_COLOR;
         case VERIFIED -> POSITIVE_COLOR;
         case REJECTED -> NEGATIVE_COLOR;
         default -> MUTED_COLOR;
      };
      boolean hovered = this.isContentRowHovered(x, y, width, ROW_HEIGHT, mouseX, mouseY);
      if (hovered) {
         graphics.fill(x, Math.max(y, this.contentClipTop), x + width, Math.min(y + ROW_HEIGHT, this.contentClipBottom), HOVER_COLOR);
      }

      int nextY = keyValueRow(graphics, font, "Recipe check", value, x, y, width, color);
      if (hovered) {
         // The tooltip always starts with the validation message; the expected output, live
         // outputs and blocked count are added only when present.
         List<Component> tooltip = new ArrayList<>();
         tooltip.add(Component.literal(validation.message()));
         if (!validation.expectedOutputName().isBlank()) {
            tooltip.add(Component.literal("Expected: " + validation.expectedOutputName()));
         }

         if (!validation.observedOutputNames().isEmpty()) {
            tooltip.add(Component.literal("Live outputs: " + String.join(", ", validation.observedOutputNames())));
         }

         if (validation.blockedRecipeCount() > 0) {
            tooltip.add(Component.literal("Blocked this session: " + validation.blockedRecipeCount()));
         }

         graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
      }

      return nextY;
   }

   /**
    * The key is drawn at the left and the value starts eight pixels after it, shortened to the
    * remaining width but never below 20 pixels. The full value appears as a tooltip only when it
    * was shortened.
    */
   private int instructionRow(GuiGraphicsExtractor graphics, Font font, String key, String fullValue, int x, int y, int width, int mouseX, int mouseY, int valueColor) {
      int keyWidth = font.width(key);
      int valueX = x + keyWidth + 8;
      int availableWidth = Math.max(20, width - keyWidth - 8);
      String rendered = TextLayout.ellipsize(font, fullValue, availableWidth);
      boolean hovered = this.isContentRowHovered(x, y, width, ROW_HEIGHT, mouseX, mouseY);
      if (hovered) {
         graphics.fill(x, Math.max(y, this.contentClipTop), x + width, Math.min(y + ROW_HEIGHT, this.contentClipBottom), HOVER_COLOR);
      }

      graphics.text(font, key, x, y, MUTED_COLOR, false);
      graphics.text(font, rendered, valueX, y, valueColor, false);
      if (hovered && !rendered.equals(fullValue)) {
         graphics.setComponentTooltipForNextFrame(font, List.of(Component.literal(fullValue)), mouseX, mouseY);
      }

      return y + ROW_HEIGHT;
   }

   /**
    * Lists shards with a positive total amount, highest direct sell value first; equal values are
    * ordered by name, ignoring case. Each row records a hitbox used for click-to-highlight.
    */
   private int renderOwnedShards(GuiGraphicsExtractor graphics, Font font, ShardInventorySnapshot snapshot, int x, int y, int width, int mouseX, int mouseY) {
      y = sectionTitle(graphics, font, "Owned shards", x, y, width);
      List<OwnedShard> shards = snapshot.shards().values().stream().filter(shard -> shard.totalAmount() > 0).sorted(
         Comparator.<OwnedShard>comparingDouble(OwnedShard::directSellValue)
            .reversed()
            .thenComparing(shard -> shard.definition().shardName(), String.CASE_INSENSITIVE_ORDER)
      ).toList();
      List<ShardScreenOverlay.OwnedShardHitbox> hitboxes = new ArrayList<>(shards.size());
      // With no shards, the hitboxes are cleared so that clicks cannot select shards from an
      // earlier frame.
      if (shards.isEmpty()) {
         this.ownedShardHitboxes = List.of();
         graphics.text(font, "No shards detected.", x, y, MUTED_COLOR, false);
         return separator(graphics, x, y + font.lineHeight + 4, width) + 5;
      } else {
         for (OwnedShard shard : shards) {
            boolean hovered = this.isContentRowHovered(x, y, width, ROW_HEIGHT, mouseX, mouseY);
            boolean selected = this.selectedShardKey.equals(shard.definition().key());
            // A selected row uses its own fill colour instead of the hover colour, and this takes
            // effect even when it is not hovered.
            if (hovered || selected) {
               graphics.fill(
                  x, Math.max(y, this.contentClipTop), x + width, Math.min(y + ROW_HEIGHT, this.contentClipBottom), selected ? 810942293 : HOVER_COLOR
               );
            }

            String amountText = " ×" + shard.totalAmount();
            String fullName = shard.definition().shardName() + amountText;
            // Shards without a unit price show a muted em dash instead of a value.
            String value = shard.unitPrice().isPresent() ? CoinFormatter.format(shard.directSellValue()) : "—";
            int valueWidth = font.width(value);
            // The name gets the space left of the right-aligned value minus an 8-pixel gap, but at
            // least 20 pixels.
            int nameWidth = Math.max(20, width - valueWidth - 8);
            String renderedName = TextLayout.ellipsize(font, fullName, nameWidth);
            graphics.text(font, renderedName, x, y + 1, selected ? POSITIVE_COLOR : TEXT_COLOR, false);
            graphics.text(font, value, x + width - valueWidth, y + 1, shard.unitPrice().isPresent() ? VALUE_COLOR : MUTED_COLOR, false);
            // A fully visible row without a price shows no tooltip, since it would add nothing
            // beyond the row's own text.
            if (hovered && (!renderedName.equals(fullName) || shard.unitPrice().isPresent())) {
               List<Component> tooltip = new ArrayList<>();
               tooltip.add(Component.literal(shard.definition().shardName()));
               tooltip.add(Component.literal("Inventory: " + shard.inventoryAmount()));
               tooltip.add(Component.literal("Hunting Box: " + shard.huntingBoxAmount()));
               if (shard.unitPrice().isPresent()) {
                  tooltip.add(Component.literal((ConfigManager.get().shards.useSellOfferPrices ? "Offer unit value: " : "Instant-sell unit value: ") + CoinFormatter.formatCoins(shard.unitPrice().getAsDouble())));
                  tooltip.add(Component.literal("Total value: " + CoinFormatter.formatCoins(shard.directSellValue())));
               } else {
                  tooltip.add(Component.literal("No Bazaar price available"));
               }

               if (ConfigManager.get().shards.clickShardToHighlight) {
                  tooltip.add(Component.literal(selected ? "Click to clear slot highlight" : "Click to highlight matching slots"));
               }

               graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
            }

            // The hitbox stores the shard key, so a click selects the same shard that slot
            // highlighting later matches by key.
            hitboxes.add(new ShardScreenOverlay.OwnedShardHitbox(shard.definition().key(), x, y, width, ROW_HEIGHT));
            y += ROW_HEIGHT;
         }

         // The list is replaced whole, so mouseClicked always sees the rows of a single frame.
         this.ownedShardHitboxes = List.copyOf(hitboxes);
         return separator(graphics, x, y + 2, width) + 5;
      }
   }

   /**
    * Hitboxes are cleared first so that stale tree nodes cannot be clicked once no plan is shown.
    */
   private int renderFusionPlan(GuiGraphicsExtractor graphics, Font font, OptimizationResult optimization, int x, int y, int width, int mouseX, int mouseY) {
      y = sectionTitle(graphics, font, "Best fusion path", x, y, width);
      this.treeHitboxes = List.of();
      if (!optimization.hasPlan()) {
         // The optimizer's own message is preferred when non-blank; a READY status without a plan
         // means there is nothing to fuse.
         String message = switch (optimization.status()) {
            case NOT_CALCULATED, LOADING_DATA, CALCULATING -> optimization.message().isBlank() ? "Waiting for the fusion optimizer." : optimization.message();
            case NO_PROFITABLE_FUSION -> optimization.message().isBlank() ? "Selling the shards directly is currently best." : optimization.message();
            case FAILED -> optimization.message().isBlank() ? "The fusion plan could not be calculated." : optimization.message();
            case READY -> "No fusion steps are required.";
         };
         List<String> lines = TextLayout.wrap(font, message, width, 3);

         for (String line : lines) {
            graphics.text(font, line, x, y, MUTED_COLOR, false);
            y += font.lineHeight;
         }

         // This is the last section, so it ends with padding instead of a separator.
         return y + 4;
      } else {
         // The tree renderer receives the collapsed set and the clip band so that it can skip
         // folded branches and clip its own hitboxes.
         FusionTreeRenderer.TreeRenderResult result = this.treeRenderer
            .render(graphics, font, optimization.roots(), this.collapsedNodeIds, x, y, width, mouseX, mouseY, this.contentClipTop, this.contentClipBottom);
         this.treeHitboxes = result.hitboxes();
         return y + result.height();
      }
   }

   /**
    * Highlights run only for a recommended next step on a fusion screen with highlighting enabled,
    * or for a shard selected in the panel. Each active, non-empty slot is identified through the
    * Skyblocker integration and tinted when it matches.
    */
   private void renderSlotHighlights(
      AbstractContainerScreen<?> screen, GuiGraphicsExtractor graphics, int containerLeft, int containerTop, OptimizationResult optimization, ShardConfig config
   ) {
      FusionInstruction next = this.activeType == ShardScreenType.FUSION && config.highlightRecommendedInputs ? optimization.nextInstruction() : null;
      if (next != null || !this.selectedShardKey.isBlank()) {
         for (Slot slot : screen.getMenu().slots) {
            if (slot.isActive()) {
               ItemStack stack = slot.getItem();
               if (!stack.isEmpty()) {
                  String key;
                  try {
                     key = this.integrations
                        .skyblocker()
                        .identifyShard(stack)
                        .map(ShardDefinition::key)
                        .orElse("");
                  } catch (RuntimeException | LinkageError ignored) {
                     continue;
                  }

                  if (!key.isBlank()) {
                     boolean selected = key.equals(this.selectedShardKey);
                     boolean left = next != null && key.equals(next.leftKey());
                     boolean right = next != null && key.equals(next.rightKey());
                     boolean output = next != null && key.equals(next.outputKey());
                     if (selected || left || right || output) {
                        // Priority is selected, then both inputs, then left, right and output.
                        // Example: a shard that is both the left input and the output gets the
                        // left colour.
                        int color = selected ? SELECTED_HIGHLIGHT : (left && right ? BOTH_HIGHLIGHT : (left ? LEFT_HIGHLIGHT : (right ? RIGHT_HIGHLIGHT : OUTPUT_HIGHLIGHT)));
                        // Same hue as the outline, at low alpha
                        int tint = color & 16777215 | 805306368;
                        // Slot positions are relative to the container, so the container origin is
                        // added; the 16×16 tint sits inside an 18×18 outline one pixel outside it.
                        int slotX = containerLeft + slot.x;
                        int slotY = containerTop + slot.y;
                        graphics.fill(slotX, slotY, slotX + 16, slotY + 16, tint);
                        graphics.outline(slotX - 1, slotY - 1, 18, 18, color);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * When both inputs are the same shard, the owned amount must cover both totals combined.
    * Example: 4 left and 4 right of one shard need 8. Otherwise each side is checked separately,
    * and a short left side stops the check early.
    */
   private static boolean hasRequiredInputs(ShardInventorySnapshot snapshot, FusionInstruction instruction) {
      int left = ownedAmount(snapshot, instruction.leftKey());
      if (instruction.usesSameInputShard()) {
         return left >= instruction.totalLeftAmount() + instruction.totalRightAmount();
      } else {
         return left < instruction.totalLeftAmount() ? false : ownedAmount(snapshot, instruction.rightKey()) >= instruction.totalRightAmount();
      }
   }

   /**
    * A key not found in the snapshot counts as zero owned.
    */
   private static int ownedAmount(ShardInventorySnapshot snapshot, String key) {
      OwnedShard shard = snapshot.shards().get(key);
      return shard == null ? 0 : shard.totalAmount();
   }

   /**
    * Draws the title with a shadow, an underline one pixel below the text, and returns a position
    * four pixels below that line.
    */
   private static int sectionTitle(GuiGraphicsExtractor graphics, Font font, String title, int x, int y, int width) {
      graphics.text(font, title, x, y, TEXT_COLOR, true);
      int lineY = y + font.lineHeight + 1;
      graphics.horizontalLine(x, x + width - 1, lineY, SEPARATOR_COLOR);
      return lineY + 4;
   }

   /**
    * The value is right-aligned at full width, and the key is shortened to leave a 6-pixel gap,
    * but never below 20 pixels. Each call advances by ROW_HEIGHT.
    */
   private static int keyValueRow(GuiGraphicsExtractor graphics, Font font, String key, String value, int x, int y, int width, int valueColor) {
      int valueWidth = font.width(value);
      String renderedKey = TextLayout.ellipsize(font, key, Math.max(20, width - valueWidth - 6));
      graphics.text(font, renderedKey, x, y, MUTED_COLOR, false);
      graphics.text(font, value, x + width - valueWidth, y, valueColor, false);
      return y + ROW_HEIGHT;
   }

   /**
    * Returns its own y so that each caller chooses the spacing that follows.
    */
   private static int separator(GuiGraphicsExtractor graphics, int x, int y, int width) {
      graphics.horizontalLine(x, x + width - 1, y, SEPARATOR_COLOR);
      return y;
   }

   /**
    * Fills the background, outlines the border, fills the header inside the border and draws its
    * bottom line, then writes the title and the screen type name.
    */
   private static void drawPanelShell(GuiGraphicsExtractor graphics, Font font, PanelBounds bounds, ShardScreenType type) {
      graphics.fill(bounds.x(), bounds.y(), bounds.x() + bounds.width(), bounds.y() + bounds.height(), BACKGROUND_COLOR);
      graphics.outline(bounds.x(), bounds.y(), bounds.width(), bounds.height(), BORDER_COLOR);
      graphics.fill(bounds.x() + 1, bounds.y() + 1, bounds.x() + bounds.width() - 1, bounds.y() + HEADER_HEIGHT, HEADER_COLOR);
      graphics.horizontalLine(bounds.x() + 1, bounds.x() + bounds.width() - 2, bounds.y() + HEADER_HEIGHT, BORDER_COLOR);
      graphics.text(font, "Shard Optimizer", bounds.x() + CONTENT_PADDING, bounds.y() + 5, TEXT_COLOR, true);
      graphics.text(font, type.displayName(), bounds.x() + CONTENT_PADDING, bounds.y() + 15, MUTED_COLOR, false);
   }

   /**
    * The right-click hint appears only when a custom position is stored for the current screen
    * kind, because resetting does nothing otherwise.
    */
   private void renderHeaderTooltip(GuiGraphicsExtractor graphics, Font font, PanelBounds bounds, ShardConfig config, int mouseX, int mouseY) {
      if (isHeaderHovered(bounds, mouseX, mouseY)) {
         List<Component> tooltip = new ArrayList<>();
         if (config.panelMovable) {
            tooltip.add(Component.literal("Drag to move this panel"));
         } else {
            tooltip.add(Component.literal("Panel dragging is disabled in the mod settings"));
         }

         if (config.hasCustomPanelPosition(this.activeType == ShardScreenType.FUSION)) {
            tooltip.add(Component.literal("Right-click to restore the automatic position"));
         }

         graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
      }
   }

   private boolean isHeaderHovered(double mouseX, double mouseY) {
      return isHeaderHovered(this.lastBounds, mouseX, mouseY);
   }

   /**
    * Zero width, as with EMPTY bounds, means no header; the zone includes the header's bottom
    * line.
    */
   private static boolean isHeaderHovered(PanelBounds bounds, double mouseX, double mouseY) {
      return bounds.width() <= 0
         ? false
         : mouseX >= bounds.x() && mouseX < bounds.x() + bounds.width() && mouseY >= bounds.y() && mouseY < bounds.y() + HEADER_HEIGHT + 1;
   }

   /**
    * Thumb size follows the viewport-to-content ratio with a 12-pixel minimum, and its position
    * follows scrollOffset/maxScroll. Example: viewport 200 and content 400 give track 196, thumb
    * 98, travel 98; offset 100 of 200 puts the thumb 49 pixels down. The long casts keep the
    * products from overflowing.
    */
   private void drawScrollbar(GuiGraphicsExtractor graphics, PanelBounds bounds, int viewportHeight, int contentHeight) {
      if (this.maxScroll > 0 && contentHeight > viewportHeight) {
         int trackTop = this.contentClipTop + 2;
         int trackBottom = this.contentClipBottom - 2;
         int trackHeight = Math.max(1, trackBottom - trackTop);
         int thumbHeight = Math.max(12, (int)((long)viewportHeight * trackHeight / contentHeight));
         int thumbTravel = Math.max(0, trackHeight - thumbHeight);
         int thumbY = trackTop + (this.maxScroll == 0 ? 0 : (int)((long)this.scrollOffset * thumbTravel / this.maxScroll));
         // The track sits three pixels inside the right edge, clear of the border.
         int x = bounds.x() + bounds.width() - 3;
         graphics.verticalLine(x, trackTop, trackBottom, SEPARATOR_COLOR);
         graphics.fill(x - 1, thumbY, x + 1, thumbY + thumbHeight, MUTED_COLOR);
      }
   }

   /**
    * Width is clamped to 210..360. The panel goes to the right of the container if 210 pixels are
    * free there, otherwise to the left, otherwise against the right screen edge. Example: screen
    * 480, container left 152 and width 176 leave 142 on each side, so a 210-wide panel lands at x
    * 266.
    */
   private static PanelBounds calculateBounds(
      int screenWidth,
      int screenHeight,
      int containerLeft,
      int containerTop,
      int containerWidth,
      int containerHeight,
      int configuredWidth,
      ShardConfig config,
      ShardScreenType screenType
   ) {
      int preferredWidth = clamp(configuredWidth, MIN_PANEL_WIDTH, 360);
      int rightX = containerLeft + containerWidth + CONTAINER_GAP;
      int rightSpace = screenWidth - rightX - SCREEN_MARGIN;
      int leftSpace = containerLeft - CONTAINER_GAP - SCREEN_MARGIN;
      int panelX;
      int panelWidth;
      if (rightSpace >= MIN_PANEL_WIDTH) {
         panelX = rightX;
         panelWidth = Math.min(preferredWidth, rightSpace);
      } else if (leftSpace >= MIN_PANEL_WIDTH) {
         panelWidth = Math.min(preferredWidth, leftSpace);
         panelX = containerLeft - CONTAINER_GAP - panelWidth;
      } else {
         // In the fallback the panel overlaps the container; its width is at least 120 even if
         // that exceeds the screen.
         panelWidth = Math.max(120, Math.min(preferredWidth, screenWidth - 8));
         panelX = screenWidth - SCREEN_MARGIN - panelWidth;
      }

      // Example: screen height 240, container top 37 and height 166 give panelY 37 and height
      // min(166, 199) = 166, which keeps the alignment.
      int desiredHeight = Math.max(MIN_PANEL_HEIGHT, containerHeight);
      int panelY = clamp(containerTop, SCREEN_MARGIN, Math.max(SCREEN_MARGIN, screenHeight - MIN_PANEL_HEIGHT - SCREEN_MARGIN));
      int panelHeight = Math.min(desiredHeight, screenHeight - panelY - SCREEN_MARGIN);
      // On screens too short for the minimum height, the panel spans the screen height minus both
      // margins, and is never less than 80.
      if (panelHeight < MIN_PANEL_HEIGHT) {
         panelY = SCREEN_MARGIN;
         panelHeight = Math.max(80, screenHeight - 8);
      }

      PanelBounds automatic = new PanelBounds(panelX, panelY, panelWidth, panelHeight);
      boolean fusionScreen = screenType == ShardScreenType.FUSION;
      // A stored position replaces only x and y; the width and height from automatic placement are
      // kept.
      if (!config.hasCustomPanelPosition(fusionScreen)) {
         return automatic;
      } else {
         // Stored positions are fractions of the free travel range, so they survive screen resizes
         int maxX = Math.max(SCREEN_MARGIN, screenWidth - panelWidth - SCREEN_MARGIN);
         int maxY = Math.max(SCREEN_MARGIN, screenHeight - panelHeight - SCREEN_MARGIN);
         int travelX = Math.max(0, maxX - SCREEN_MARGIN);
         int travelY = Math.max(0, maxY - SCREEN_MARGIN);
         // Example: travel 262 and a stored value of half the position scale give x = 4 + 131 =
         // 135.
         int customX = SCREEN_MARGIN + (int)Math.round(travelX * (config.panelX(fusionScreen) / (double)ShardConfig.positionScale()));
         int customY = SCREEN_MARGIN + (int)Math.round(travelY * (config.panelY(fusionScreen) / (double)ShardConfig.positionScale()));
         return new PanelBounds(clamp(customX, SCREEN_MARGIN, maxX), clamp(customY, SCREEN_MARGIN, maxY), panelWidth, panelHeight);
      }
   }

   /**
    * Inverse of the mapping in calculateBounds; with no travel available, zero is stored.
    */
   private static void storePanelPosition(ShardConfig config, ShardScreenType screenType, PanelBounds bounds, int screenWidth, int screenHeight) {
      int maxX = Math.max(SCREEN_MARGIN, screenWidth - bounds.width() - SCREEN_MARGIN);
      int maxY = Math.max(SCREEN_MARGIN, screenHeight - bounds.height() - SCREEN_MARGIN);
      int travelX = Math.max(0, maxX - SCREEN_MARGIN);
      int travelY = Math.max(0, maxY - SCREEN_MARGIN);
      int x = travelX == 0 ? 0 : (int)Math.round((bounds.x() - SCREEN_MARGIN) * (double)ShardConfig.positionScale() / travelX);
      int y = travelY == 0 ? 0 : (int)Math.round((bounds.y() - SCREEN_MARGIN) * (double)ShardConfig.positionScale() / travelY);
      config.setPanelPosition(screenType == ShardScreenType.FUSION, x, y);
   }

   /**
    * Row hit test clipped to the content band, so a row partly scrolled out of view reacts only on
    * its visible part.
    */
   private boolean isContentRowHovered(int x, int y, int width, int height, int mouseX, int mouseY) {
      return mouseX >= x && mouseX < x + width && mouseY >= Math.max(y, this.contentClipTop) && mouseY < Math.min(y + height, this.contentClipBottom);
   }

   /**
    * The panel handles the mouse only while a recognised screen is active and the pointer is
    * inside the last bounds.
    */
   private boolean isActiveAt(double mouseX, double mouseY) {
      return this.activeScreen != null && this.activeType != ShardScreenType.NONE && this.lastBounds.contains(mouseX, mouseY);
   }

   /**
    * A drag in progress is saved before the state is cleared; resetting lastBounds to EMPTY makes
    * every later hit test fail until the panel is drawn again.
    */
   private void deactivate() {
      if (this.dragging) {
         ConfigManager.save();
      }

      this.activeScreen = null;
      this.activeType = ShardScreenType.NONE;
      this.lastBounds = PanelBounds.EMPTY;
      this.treeHitboxes = List.of();
      this.ownedShardHitboxes = List.of();
      this.priceModeHitbox = ShardScreenOverlay.ActionHitbox.EMPTY;
      this.selectedShardKey = "";
      this.dragging = false;
      this.scrollOffset = 0;
      this.maxScroll = 0;
   }

   /**
    * "None" and live sources show only the source name; a saved source appends its age unless its
    * capture time is unknown (EPOCH).
    */
   private static String formatHuntingBoxData(ShardInventorySnapshot snapshot) {
      HuntingBoxDataSource source = snapshot.huntingBoxDataSource();
      if (source == HuntingBoxDataSource.NONE) {
         return source.displayName();
      } else if (source.isLive()) {
         return source.displayName();
      } else {
         return snapshot.huntingBoxCapturedAt().equals(Instant.EPOCH)
            ? source.displayName()
            : source.displayName() + " · " + formatAge(snapshot.huntingBoxCapturedAt());
      }
   }

   /**
    * Under 5 s gives "now", under a minute gives seconds, and anything longer gives whole minutes
    * (125 s gives "2m ago"). Timestamps in the future clamp to zero and read "now".
    */
   private static String formatAge(Instant capturedAt) {
      long seconds = Math.max(0L, Duration.between(capturedAt, Instant.now()).toSeconds());
      if (seconds < 5L) {
         return "now";
      } else if (seconds < 60L) {
         return seconds + "s ago";
      } else {
         long minutes = seconds / 60L;
         return minutes + "m ago";
      }
   }

   /**
    * Math.max is applied last, so an inverted range returns the minimum: clamp(5, 10, 4) gives 10.
    */
   private static int clamp(int value, int minimum, int maximum) {
      return Math.max(minimum, Math.min(maximum, value));
   }

   /**
    * EMPTY has zero width, so the width check keeps it from ever matching; vertical hits are
    * limited to the part of the row inside the clip band.
    */
   private record ActionHitbox(int x, int y, int width, int height) {
      private static final ShardScreenOverlay.ActionHitbox EMPTY = new ShardScreenOverlay.ActionHitbox(0, 0, 0, 0);

      boolean contains(double mouseX, double mouseY, int clipTop, int clipBottom) {
         return this.width > 0
            && mouseX >= this.x
            && mouseX < this.x + this.width
            && mouseY >= Math.max(this.y, clipTop)
            && mouseY < Math.min(this.y + this.height, clipBottom);
      }
   }

   /**
    * No width guard is needed because these are created only for drawn rows, each with the full
    * row width.
    */
   private record OwnedShardHitbox(String shardKey, int x, int y, int width, int height) {
      boolean contains(double mouseX, double mouseY, int clipTop, int clipBottom) {
         return mouseX >= this.x
            && mouseX < this.x + this.width
            && mouseY >= Math.max(this.y, clipTop)
            && mouseY < Math.min(this.y + this.height, clipBottom);
      }
   }
}
