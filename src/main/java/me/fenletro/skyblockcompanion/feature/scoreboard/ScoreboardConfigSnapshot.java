/*
 * Copies the mutable scoreboard configuration into a tree of immutable records tagged with a
 * revision number, so evaluation reads one consistent view that later edits to the config objects
 * do not change. capture walks the config once: each section maps its rows through Row.capture,
 * each row captures its icon, progress bar and repeat settings, and profiles are captured
 * alongside the sections. Sections, rows and profiles are linked only by id strings
 * (Profile.sectionIds and Row.sectionId), not by references. minimumRefreshSeconds derives from
 * the captured rows how often evaluation needs to run.
 */
package me.fenletro.skyblockcompanion.feature.scoreboard;

import java.util.List;

import me.fenletro.skyblockcompanion.config.ScoreboardAlignment;
import me.fenletro.skyblockcompanion.config.ScoreboardAnchor;
import me.fenletro.skyblockcompanion.config.ScoreboardConfig;
import me.fenletro.skyblockcompanion.config.ScoreboardFallbackBehavior;
import me.fenletro.skyblockcompanion.config.ScoreboardIconConfig;
import me.fenletro.skyblockcompanion.config.ScoreboardIconType;
import me.fenletro.skyblockcompanion.config.ScoreboardProfileConfig;
import me.fenletro.skyblockcompanion.config.ScoreboardProgressBarConfig;
import me.fenletro.skyblockcompanion.config.ScoreboardRepeatConfig;
import me.fenletro.skyblockcompanion.config.ScoreboardRowConfig;
import me.fenletro.skyblockcompanion.config.ScoreboardSectionConfig;

record ScoreboardConfigSnapshot(
        long revision,
        boolean enabled,
        boolean hideWithDebugScreen,
        boolean hideVanillaScoreboard,
        double defaultRefreshSeconds,
        ScoreboardAnchor anchor,
        int x,
        int y,
        float scale,
        boolean shadow,
        boolean background,
        int backgroundColor,
        int padding,
        int rowSpacing,
        int maximumWidth,
        int maximumHeight,
        boolean clipOverflow,
        List<Section> sections,
        List<Profile> profiles)
{
    /**
     * Scalar fields are copied directly, and the section and profile lists are built with
     * Stream.toList, which yields unmodifiable lists; the revision comes from the caller, not from
     * the config.
     */
    static ScoreboardConfigSnapshot capture(ScoreboardConfig config, long revision)
    {
        return new ScoreboardConfigSnapshot(
                revision,
                config.enabled,
                config.hideWithDebugScreen,
                config.hideVanillaScoreboard,
                config.defaultRefreshSeconds,
                config.anchor,
                config.x,
                config.y,
                config.scale,
                config.shadow,
                config.background,
                config.backgroundColor,
                config.padding,
                config.rowSpacing,
                config.maximumWidth,
                config.maximumHeight,
                config.clipOverflow,
                config.sections.stream().map(Section::capture).toList(),
                config.profiles.stream().map(Profile::capture).toList());
    }

    // Smallest refresh interval of any row (rows without their own use the default), at least 0.05 seconds.
    double minimumRefreshSeconds()
    {
        // Starting from the default means that with no sections or rows the result is the default,
        // still floored at 0.05.
        double minimum = this.defaultRefreshSeconds;
        for (Section section : this.sections)
        {
            for (Row row : section.rows())
            {
                // A row refresh of zero or less means the row has no interval of its own. Every
                // row is counted, whatever its enabled flag. Example: a default of 1.0 and rows
                // with 0.5 and 0.0 give min(1.0, 0.5, 1.0) = 0.5.
                double refresh = row.refreshSeconds() > 0.0D ? row.refreshSeconds() : this.defaultRefreshSeconds;
                minimum = Math.min(minimum, refresh);
            }
        }
        // The floor keeps a tiny or negative setting from asking for updates more often than every
        // 0.05 seconds; for example, a default of 0.01 with no faster rows returns 0.05.
        return Math.max(0.05D, minimum);
    }

    record Section(
            String id,
            String name,
            String headerTemplate,
            String visibilityExpression,
            int spacingBefore,
            int spacingAfter,
            boolean divider,
            List<Row> rows)
    {
        /**
         * The stream keeps the configured row order, so row order in the snapshot follows the
         * config list.
         */
        private static Section capture(ScoreboardSectionConfig section)
        {
            return new Section(
                    section.id,
                    section.name,
                    section.headerTemplate,
                    section.visibilityExpression,
                    section.spacingBefore,
                    section.spacingAfter,
                    section.divider,
                    section.rows.stream().map(Row::capture).toList());
        }
    }

    /**
     * Templates and visibility expressions are stored as raw, unevaluated strings, together with
     * fallback and staleness settings and an optional repeat block.
     */
    record Row(
            String id,
            String name,
            boolean enabled,
            String template,
            String visibilityExpression,
            double refreshSeconds,
            ScoreboardAlignment alignment,
            Icon icon,
            ProgressBar progressBar,
            String sectionId,
            ScoreboardFallbackBehavior fallbackBehavior,
            String fallbackTemplate,
            double maximumStaleSeconds,
            Repeat repeat)
    {
        /**
         * Unlike the other capture methods, this one is package-visible, so a single row config
         * can be snapshotted without its section.
         */
        static Row capture(ScoreboardRowConfig row)
        {
            return new Row(
                    row.id,
                    row.name,
                    row.enabled,
                    row.template,
                    row.visibilityExpression,
                    row.refreshSeconds,
                    row.alignment,
                    Icon.capture(row.icon),
                    ProgressBar.capture(row.progressBar),
                    row.sectionId,
                    row.fallbackBehavior,
                    row.fallbackTemplate,
                    row.maximumStaleSeconds,
                    Repeat.capture(row.repeat));
        }
    }

    /**
     * Icon settings are copied as raw numbers; unlike EvaluatedScoreboard.TextureIcon, no clamping
     * or null defaulting happens at capture time.
     */
    record Icon(
            boolean enabled,
            ScoreboardIconType type,
            String expression,
            int size,
            int spacing,
            boolean showItemCount,
            boolean showPlayerHat,
            int textureU,
            int textureV,
            int textureRegionWidth,
            int textureRegionHeight,
            int textureWidth,
            int textureHeight)
    {
        private static Icon capture(ScoreboardIconConfig icon)
        {
            return new Icon(
                    icon.enabled,
                    icon.type,
                    icon.expression,
                    icon.size,
                    icon.spacing,
                    icon.showItemCount,
                    icon.showPlayerHat,
                    icon.textureU,
                    icon.textureV,
                    icon.textureRegionWidth,
                    icon.textureRegionHeight,
                    icon.textureWidth,
                    icon.textureHeight);
        }
    }

    /**
     * Value, minimum and maximum are kept as expression strings, while width, height and colors
     * are copied unchanged.
     */
    record ProgressBar(
            boolean enabled,
            String valueExpression,
            String minimumExpression,
            String maximumExpression,
            String textTemplate,
            int width,
            int height,
            int foregroundColor,
            int backgroundColor,
            boolean hideWhenUnavailable)
    {
        private static ProgressBar capture(ScoreboardProgressBarConfig progressBar)
        {
            return new ProgressBar(
                    progressBar.enabled,
                    progressBar.valueExpression,
                    progressBar.minimumExpression,
                    progressBar.maximumExpression,
                    progressBar.textTemplate,
                    progressBar.width,
                    progressBar.height,
                    progressBar.foregroundColor,
                    progressBar.backgroundColor,
                    progressBar.hideWhenUnavailable);
        }
    }

    /**
     * An expression plus the variable names for the current item and index, and a limit, all
     * copied without validation.
     */
    record Repeat(boolean enabled, String expression, String itemVariable, String indexVariable, int limit)
    {
        private static Repeat capture(ScoreboardRepeatConfig repeat)
        {
            return new Repeat(
                    repeat.enabled,
                    repeat.expression,
                    repeat.itemVariable,
                    repeat.indexVariable,
                    repeat.limit);
        }
    }

    record Profile(
            String id,
            String name,
            boolean enabled,
            boolean globalFallback,
            int priority,
            String activationExpression,
            String titleTemplate,
            List<String> sectionIds)
    {
        /**
         * sectionIds is copied with List.copyOf, so the profile holds an unmodifiable snapshot,
         * and a null id in the list throws NullPointerException.
         */
        private static Profile capture(ScoreboardProfileConfig profile)
        {
            return new Profile(
                    profile.id,
                    profile.name,
                    profile.enabled,
                    profile.globalFallback,
                    profile.priority,
                    profile.activationExpression,
                    profile.titleTemplate,
                    List.copyOf(profile.sectionIds));
        }
    }
}
