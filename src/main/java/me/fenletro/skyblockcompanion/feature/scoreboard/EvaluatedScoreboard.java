/*
 * Holds one evaluated scoreboard: the title and ordered entries to draw, diagnostic messages, and
 * the config revision, capture time and profile id it was built from. Entries come in four sealed
 * kinds (text, spacer, divider, progress bar), and text entries carry one of five sealed icon
 * kinds, so a switch over them can be exhaustive. The compact constructors replace null strings,
 * components, alignments and icons with empty or default values and raise sizes to minimums, so
 * readers need no null checks on these fields.
 */
package me.fenletro.skyblockcompanion.feature.scoreboard;

import java.util.List;

import me.fenletro.skyblockcompanion.config.ScoreboardAlignment;
import me.fenletro.skyblockcompanion.feature.hudtext.model.HudDataSnapshot;

import net.minecraft.network.chat.Component;

record EvaluatedScoreboard(
        long configRevision,
        long capturedAtNanos,
        String profileId,
        Component title,
        List<Entry> entries,
        List<String> diagnostics)
{
    /**
     * Shared instance returned by empty(); its title and lists are empty, so hasContent() on it is
     * false.
     */
    private static final EvaluatedScoreboard EMPTY = new EvaluatedScoreboard(
            -1L,
            0L,
            "",
            Component.empty(),
            List.of(),
            List.of());

    EvaluatedScoreboard
    {
        profileId = profileId == null ? "" : profileId;
        title = title == null ? Component.empty() : title;
        // List.copyOf gives unmodifiable copies, so later changes to the caller's lists do not
        // reach this record; unlike the fields above, a null list or a null element throws
        // NullPointerException instead of being defaulted.
        entries = List.copyOf(entries);
        diagnostics = List.copyOf(diagnostics);
    }

    static EvaluatedScoreboard empty()
    {
        return EMPTY;
    }

    boolean hasContent()
    {
        // A scoreboard with only diagnostics, or with no entries and a title that renders to an
        // empty string, counts as having no content.
        return !this.title.getString().isEmpty() || !this.entries.isEmpty();
    }

    sealed interface Entry permits TextEntry, SpacerEntry, DividerEntry, ProgressEntry
    {
        String sourceId();
    }

    sealed interface Icon permits EmptyIcon, TextIcon, ItemIcon, PlayerHeadIcon, TextureIcon
    {
        /**
         * Lets callers skip icons with nothing to show; each icon record below overrides this with
         * its own test.
         */
        default boolean visible()
        {
            return true;
        }
    }

    record EmptyIcon() implements Icon
    {
        @Override
        public boolean visible()
        {
            return false;
        }
    }

    record TextIcon(Component text) implements Icon
    {
        TextIcon
        {
            text = text == null ? Component.empty() : text;
        }

        @Override
        public boolean visible()
        {
            return !this.text.getString().isEmpty();
        }
    }

    record ItemIcon(
            HudDataSnapshot.ItemData item,
            String itemId,
            boolean showCount) implements Icon
    {
        ItemIcon
        {
            itemId = itemId == null ? "" : itemId.strip();
        }

        @Override
        public boolean visible()
        {
            // Visible if a non-empty item stack was supplied or a non-blank item id remains after
            // stripping, so an id alone is enough.
            return (this.item != null && !this.item.isEmpty()) || !this.itemId.isEmpty();
        }
    }

    record PlayerHeadIcon(String selector, boolean showHat) implements Icon
    {
        PlayerHeadIcon
        {
            selector = selector == null ? "" : selector.strip();
        }

        @Override
        public boolean visible()
        {
            return !this.selector.isEmpty();
        }
    }

    record TextureIcon(
            String identifier,
            int u,
            int v,
            int regionWidth,
            int regionHeight,
            int textureWidth,
            int textureHeight) implements Icon
    {
        TextureIcon
        {
            identifier = identifier == null ? "" : identifier.strip();
            // Offsets are floored at 0 and all sizes at 1, so a region width of 0 or -5 becomes 1
            // and a negative u becomes 0.
            u = Math.max(0, u);
            v = Math.max(0, v);
            regionWidth = Math.max(1, regionWidth);
            regionHeight = Math.max(1, regionHeight);
            textureWidth = Math.max(1, textureWidth);
            textureHeight = Math.max(1, textureHeight);
        }

        @Override
        public boolean visible()
        {
            return !this.identifier.isEmpty();
        }
    }

    record TextEntry(
            String sourceId,
            Component text,
            ScoreboardAlignment alignment,
            Icon icon,
            int iconSize,
            int iconSpacing) implements Entry
    {
        TextEntry
        {
            sourceId = sourceId == null ? "" : sourceId;
            text = text == null ? Component.empty() : text;
            alignment = alignment == null ? ScoreboardAlignment.LEFT : alignment;
            icon = icon == null ? new EmptyIcon() : icon;
            // Icon size is at least 1 and spacing at least 0; a null icon becomes an EmptyIcon,
            // which reports itself invisible.
            iconSize = Math.max(1, iconSize);
            iconSpacing = Math.max(0, iconSpacing);
        }

        /**
         * Form for entries not tied to a source row; the source id becomes the empty string.
         */
        TextEntry(Component text, ScoreboardAlignment alignment, Icon icon, int iconSize, int iconSpacing)
        {
            this("", text, alignment, icon, iconSize, iconSpacing);
        }
    }

    record SpacerEntry(String sourceId, int height) implements Entry
    {
        SpacerEntry
        {
            sourceId = sourceId == null ? "" : sourceId;
            height = Math.max(0, height);
        }

        SpacerEntry(int height)
        {
            this("", height);
        }
    }

    record DividerEntry(String sourceId) implements Entry
    {
        DividerEntry
        {
            sourceId = sourceId == null ? "" : sourceId;
        }

        DividerEntry()
        {
            this("");
        }
    }

    record ProgressEntry(
            String sourceId,
            double fraction,
            int width,
            int height,
            int foregroundColor,
            int backgroundColor,
            ScoreboardAlignment alignment) implements Entry
    {
        ProgressEntry
        {
            sourceId = sourceId == null ? "" : sourceId;
            // The fraction is clamped into 0..1, so 1.4 becomes 1.0 and -0.2 becomes 0.0; the
            // colors are kept exactly as given.
            fraction = Math.clamp(fraction, 0.0D, 1.0D);
            width = Math.max(1, width);
            height = Math.max(1, height);
            alignment = alignment == null ? ScoreboardAlignment.LEFT : alignment;
        }

        ProgressEntry(
                double fraction,
                int width,
                int height,
                int foregroundColor,
                int backgroundColor,
                ScoreboardAlignment alignment)
        {
            this("", fraction, width, height, foregroundColor, backgroundColor, alignment);
        }
    }
}
