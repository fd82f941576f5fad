/*
 * Turns a scoreboard configuration snapshot and a HUD data snapshot into a title, an ordered list
 * of scoreboard entries and a list of diagnostic messages. evaluate picks one profile, evaluates
 * its title, then walks the profile's section ids; each section checks its visibility, evaluates
 * its rows, and wraps them with optional spacing, a centered header and a divider. Row results are
 * cached across calls in a map keyed by profile, section and row id; the map is cleared whenever
 * the config revision changes, and each row is re-evaluated only after its refresh interval, with
 * a configurable fallback when it fails. One TemplateRuntime instance and the row cache are shared
 * by every call, including evaluateRowPreview, and nothing here synchronizes access to them.
 */
package me.fenletro.skyblockcompanion.feature.scoreboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import me.fenletro.skyblockcompanion.config.ScoreboardAlignment;
import me.fenletro.skyblockcompanion.config.ScoreboardFallbackBehavior;
import me.fenletro.skyblockcompanion.config.ScoreboardIconType;
import me.fenletro.skyblockcompanion.config.ScoreboardRowConfig;
import me.fenletro.skyblockcompanion.feature.hudtext.expression.ExpressionEngine;
import me.fenletro.skyblockcompanion.feature.hudtext.expression.TemplateRuntime;
import me.fenletro.skyblockcompanion.feature.hudtext.model.HudDataSnapshot;

import net.minecraft.network.chat.Component;

final class ScoreboardEvaluator {
    /**
     * Opaque white in ARGB, used as the starting color for every template this class evaluates.
     */
    private static final int BASE_COLOR = 0xFFFFFFFF;
    /**
     * Icon size given to entries that carry no icon of their own: section headers, progress labels
     * and fallback lines.
     */
    private static final int DEFAULT_ICON_SIZE = 9;
    /**
     * Shared by profile selection, titles, sections, rows, icons, progress bars and previews.
     */
    private final TemplateRuntime runtime =
        new TemplateRuntime(512, 512);
    /**
     * Keyed by all three ids, so the same row id used under two profiles or two sections keeps
     * separate refresh timers and fallback history.
     */
    private final Map<RowKey, RuntimeRow> rows = new HashMap<>();
    /**
     * Starts at Long.MIN_VALUE so that the first call with any other revision records it and
     * clears the cache.
     */
    private long configRevision = Long.MIN_VALUE;

    EvaluatedScoreboard evaluate(
        ScoreboardConfigSnapshot config,
        HudDataSnapshot snapshot,
        long evaluatedAtNanos
    ) {
        // A revision change drops every cached row. Otherwise edited or removed rows could keep
        // returning old entries until their deadlines passed. Fresh RuntimeRow objects have a
        // deadline of zero.
        if (config.revision() != configRevision) {
            configRevision = config.revision();
            rows.clear();
        }

        // Collects messages from every stage in the order they occur. Failures are reported here
        // instead of being thrown.
        List<String> diagnostics = new ArrayList<>();
        ScoreboardConfigSnapshot.Profile profile =
            selectProfile(config.profiles(), snapshot, diagnostics);

        // No enabled profile activated and none is a global fallback. Any diagnostics gathered
        // during selection are dropped with this empty result.
        if (profile == null) {
            return EvaluatedScoreboard.empty();
        }

        Component title = evaluateTitle(profile, snapshot, diagnostics);
        // Indexes sections by id for lookup. When two sections share an id, the later one replaces
        // the earlier.
        LinkedHashMap<String, ScoreboardConfigSnapshot.Section> sections =
            new LinkedHashMap<>();

        for (ScoreboardConfigSnapshot.Section section : config.sections()) {
            sections.put(section.id(), section);
        }

        List<EvaluatedScoreboard.Entry> entries = new ArrayList<>();

        // Output order follows the profile's list, not the configuration's section order. An id
        // listed twice is evaluated twice, and the second pass gets the rows' cached entries
        // because their deadlines were just moved forward.
        for (String sectionId : profile.sectionIds()) {
            ScoreboardConfigSnapshot.Section section = sections.get(sectionId);

            if (section == null) {
                diagnostics.add(
                    "Profile '" + profile.name()
                        + "' references missing section '"
                        + sectionId + "'."
                );

                continue;
            }

            entries.addAll(evaluateSection(
                profile.id(),
                section,
                config.defaultRefreshSeconds(),
                snapshot,
                evaluatedAtNanos,
                diagnostics
            ));
        }

        // The result is stamped with the data snapshot's capture time, not with evaluatedAtNanos.
        return new EvaluatedScoreboard(
            config.revision(),
            snapshot.capturedAtNanos(),
            profile.id(),
            title,
            entries,
            diagnostics
        );
    }

    /**
     * Returns the enabled, non-fallback profile with the highest priority whose activation
     * expression is truthy. Because the comparison is strict, ties keep the earlier profile: for
     * active priorities 5, 5 and 3, the first 5 wins. Fallback profiles never have their
     * activation evaluated. The first enabled one is returned only when nothing activates. A
     * failing activation expression adds a diagnostic and that profile is skipped.
     */
    private ScoreboardConfigSnapshot.Profile selectProfile(
        List<ScoreboardConfigSnapshot.Profile> profiles,
        HudDataSnapshot snapshot,
        List<String> diagnostics
    ) {
        ScoreboardConfigSnapshot.Profile selected = null;
        ScoreboardConfigSnapshot.Profile fallback = null;

        for (ScoreboardConfigSnapshot.Profile profile : profiles) {
            if (!profile.enabled()) {
                continue;
            }

            // Only the first enabled fallback is remembered; later ones are ignored.
            if (profile.globalFallback() && fallback == null) {
                fallback = profile;
            }

            if (profile.globalFallback()) {
                continue;
            }

            try {
                Object active = runtime.evaluateExpression(
                    snapshot,
                    profile.activationExpression()
                );

                if (ExpressionEngine.truthy(active)
                    && (selected == null
                    || profile.priority() > selected.priority())) {
                    selected = profile;
                }
            } catch (RuntimeException error) {
                diagnostics.add(
                    "Profile '" + profile.name() + "': "
                        + message(error)
                );
            }
        }

        return selected != null ? selected : fallback;
    }

    /**
     * Uses only the first line of the title template. If the template reports any diagnostic,
     * yields no lines or throws, the profile name is shown as plain text. Template diagnostics are
     * still reported with a prefix.
     */
    private Component evaluateTitle(
        ScoreboardConfigSnapshot.Profile profile,
        HudDataSnapshot snapshot,
        List<String> diagnostics
    ) {
        try {
            TemplateRuntime.EvaluatedText evaluated = runtime.evaluate(
                snapshot,
                profile.titleTemplate(),
                "true",
                BASE_COLOR
            );

            diagnostics.addAll(prefixDiagnostics(
                "Profile '" + profile.name() + "' title",
                evaluated.diagnostics()
            ));

            return evaluated.diagnostics().isEmpty()
                && !evaluated.lines().isEmpty()
                ? evaluated.lines().getFirst()
                : Component.literal(profile.name());
        } catch (RuntimeException error) {
            diagnostics.add(
                "Profile '" + profile.name() + "' title: "
                    + message(error)
            );

            return Component.literal(profile.name());
        }
    }

    /**
     * A falsy or failing visibility expression drops the whole section. Otherwise the output is
     * built in this order: spacing before, centered header, divider, row entries, spacing after.
     * The returned list is immutable.
     */
    private List<EvaluatedScoreboard.Entry> evaluateSection(
        String profileId,
        ScoreboardConfigSnapshot.Section section,
        double defaultRefreshSeconds,
        HudDataSnapshot snapshot,
        long evaluatedAtNanos,
        List<String> diagnostics
    ) {
        try {
            if (!ExpressionEngine.truthy(runtime.evaluateExpression(
                snapshot,
                section.visibilityExpression()
            ))) {
                return List.of();
            }
        } catch (RuntimeException error) {
            diagnostics.add(
                "Section '" + section.name() + "': "
                    + message(error)
            );

            return List.of();
        }

        // Rows are evaluated before the header so that a section whose rows all produce nothing
        // can be dropped completely. This includes its header, divider and spacing.
        List<EvaluatedScoreboard.Entry> content = new ArrayList<>();

        for (ScoreboardConfigSnapshot.Row row : section.rows()) {
            content.addAll(evaluateRow(
                profileId,
                section.id(),
                row,
                defaultRefreshSeconds,
                snapshot,
                evaluatedAtNanos,
                diagnostics
            ));
        }

        if (content.isEmpty()) {
            return List.of();
        }

        List<EvaluatedScoreboard.Entry> result = new ArrayList<>();
        appendSpacing(result, section.id(), section.spacingBefore());

        // A failing header is reported and left out, but the section's rows are still shown.
        if (!section.headerTemplate().isBlank()) {
            try {
                TemplateRuntime.EvaluatedText evaluated = runtime.evaluate(
                    snapshot,
                    section.headerTemplate(),
                    "true",
                    BASE_COLOR
                );

                diagnostics.addAll(prefixDiagnostics(
                    "Section '" + section.name() + "'",
                    evaluated.diagnostics()
                ));

                if (evaluated.diagnostics().isEmpty()
                    && !evaluated.lines().isEmpty()) {
                    // Headers are always centered with no icon and zero icon spacing, whatever
                    // alignment the rows use.
                    result.add(new EvaluatedScoreboard.TextEntry(
                        section.id(),
                        evaluated.lines().getFirst(),
                        ScoreboardAlignment.CENTER,
                        new EvaluatedScoreboard.EmptyIcon(),
                        DEFAULT_ICON_SIZE,
                        0
                    ));
                }
            } catch (RuntimeException error) {
                diagnostics.add(
                    "Section '" + section.name() + "': "
                        + message(error)
                );
            }
        }

        if (section.divider()) {
            result.add(new EvaluatedScoreboard.DividerEntry(section.id()));
        }

        result.addAll(content);
        appendSpacing(result, section.id(), section.spacingAfter());

        return List.copyOf(result);
    }

    /**
     * Disabled rows return nothing and create no cache entry. Enabled rows are served from the
     * cache until their deadline passes.
     */
    private List<EvaluatedScoreboard.Entry> evaluateRow(
        String profileId,
        String sectionId,
        ScoreboardConfigSnapshot.Row configured,
        double defaultRefreshSeconds,
        HudDataSnapshot snapshot,
        long evaluatedAtNanos,
        List<String> diagnostics
    ) {
        if (!configured.enabled()) {
            return List.of();
        }

        RowKey key = new RowKey(
            profileId,
            sectionId,
            configured.id()
        );

        RuntimeRow state = rows.computeIfAbsent(
            key,
            ignored -> new RuntimeRow()
        );

        // Before the deadline the cached entries are returned as they are. These may be a fallback
        // result from the last failure.
        if (evaluatedAtNanos < state.nextEvaluationNanos) {
            return state.current;
        }

        // A non-positive row interval means the config-wide default is used.
        double refreshSeconds = configured.refreshSeconds() > 0.0
            ? configured.refreshSeconds()
            : defaultRefreshSeconds;

        // The deadline is set before evaluating, so a failing row also waits the full interval
        // before it is retried. Example: at 10,000,000,000 ns with 2.0 s, the next evaluation is
        // at 12,000,000,000 ns.
        state.nextEvaluationNanos = evaluatedAtNanos
            + refreshIntervalNanos(refreshSeconds);

        try {
            List<EvaluatedScoreboard.Entry> evaluated =
                evaluateRowNow(configured, snapshot);

            // On success both current and lastSuccessful are updated, and the staleness clock
            // restarts.
            state.current = evaluated;
            state.lastSuccessful = evaluated;
            state.lastSuccessfulAtNanos = evaluatedAtNanos;

            return evaluated;
        } catch (RuntimeException error) {
            String diagnostic =
                "Row '" + configured.name() + "': "
                    + message(error);

            diagnostics.add(diagnostic);

            List<EvaluatedScoreboard.Entry> fallback = fallback(
                configured,
                snapshot,
                evaluatedAtNanos,
                state,
                diagnostic
            );

            // Only current takes the fallback. lastSuccessful and its timestamp stay untouched, so
            // KEEP_LAST keeps measuring staleness from the last real success.
            state.current = fallback;
            return fallback;
        }
    }

    /**
     * Evaluates a row right away without the cache, the refresh interval or fallback handling.
     * Evaluation exceptions propagate to the caller. A null row gives an empty list.
     */
    List<EvaluatedScoreboard.Entry> evaluateRowPreview(
        ScoreboardRowConfig row,
        HudDataSnapshot snapshot
    ) {
        if (row == null) {
            return List.of();
        }

        return evaluateRowNow(
            ScoreboardConfigSnapshot.Row.capture(row.copy()),
            snapshot
        );
    }

    /**
     * Without repeat, the row is evaluated once with no locals. With repeat, the expression must
     * produce a List, and one instance is evaluated per item up to the limit. Example: 5 items
     * with limit 3 gives count 3, and "last" is true at index 2. A negative limit makes count
     * negative, so no instances are produced. A null result and any non-List value throw, which
     * evaluateRow treats as a row failure.
     */
    private List<EvaluatedScoreboard.Entry> evaluateRowNow(
        ScoreboardConfigSnapshot.Row configured,
        HudDataSnapshot snapshot
    ) {
        if (!configured.repeat().enabled()) {
            return evaluateRowInstance(
                configured,
                snapshot,
                Map.of()
            );
        }

        Object value = runtime.evaluateExpression(
            snapshot,
            configured.repeat().expression()
        );

        if (value instanceof List<?> values) {
            int count = Math.min(
                values.size(),
                configured.repeat().limit()
            );

            List<EvaluatedScoreboard.Entry> entries =
                new ArrayList<>();

            for (int index = 0; index < count; index++) {
                Object item = values.get(index);

                LinkedHashMap<String, Object> locals =
                    new LinkedHashMap<>();

                locals.put("item", item);
                locals.put("index", index);
                // first and last are relative to the truncated count, not to the full list.
                locals.put("first", index == 0);
                locals.put(
                    "last",
                    index == count - 1
                );
                // The configured names are put after the built-in ones. A custom variable named
                // "index" or "item" therefore replaces the built-in value.
                locals.put(
                    configured.repeat().itemVariable(),
                    item
                );
                locals.put(
                    configured.repeat().indexVariable(),
                    index
                );

                entries.addAll(evaluateRowInstance(
                    configured,
                    snapshot,
                    locals
                ));
            }

            return List.copyOf(entries);
        }

        if (value == null) {
            throw new IllegalArgumentException(
                "repeat expression is unavailable"
            );
        }

        throw new IllegalArgumentException(
            "repeat expression did not return a collection"
        );
    }

    /**
     * Visibility is checked before diagnostics, so an invisible row returns nothing even if its
     * template had problems. Template diagnostics become an exception so the row's fallback
     * applies. The icon is evaluated once and attached to the first line only; later lines get an
     * empty icon but the same size and spacing, so their text lines up. Progress entries come
     * after the text lines.
     */
    private List<EvaluatedScoreboard.Entry> evaluateRowInstance(
        ScoreboardConfigSnapshot.Row row,
        HudDataSnapshot snapshot,
        Map<String, ?> locals
    ) {
        TemplateRuntime.EvaluatedText text =
            runtime.evaluate(
                snapshot,
                row.template(),
                row.visibilityExpression(),
                BASE_COLOR,
                locals
            );

        if (!text.visible()) {
            return List.of();
        }

        if (!text.diagnostics().isEmpty()) {
            throw new IllegalArgumentException(
                String.join("; ", text.diagnostics())
            );
        }

        EvaluatedScoreboard.Icon icon =
            evaluateIcon(
                row.icon(),
                snapshot,
                locals
            );

        List<EvaluatedScoreboard.Entry> entries =
            new ArrayList<>();

        for (
            int line = 0;
            line < text.lines().size();
            line++
        ) {
            entries.add(new EvaluatedScoreboard.TextEntry(
                row.id(),
                text.lines().get(line),
                row.alignment(),
                line == 0
                    ? icon
                    : new EvaluatedScoreboard.EmptyIcon(),
                row.icon().size(),
                row.icon().spacing()
            ));
        }

        appendProgressBar(
            entries,
            row,
            snapshot,
            locals
        );

        return List.copyOf(entries);
    }

    /**
     * A null type is treated as AUTO. Under AUTO, an ItemData value becomes an item icon directly.
     * Any other value is turned into a stripped display string; if that string is empty, there is
     * no icon. For example, "Head: Steve" under AUTO matches "head:" ignoring case and becomes a
     * player head for "Steve". A display string with no recognized prefix becomes a text icon.
     */
    private EvaluatedScoreboard.Icon evaluateIcon(
        ScoreboardConfigSnapshot.Icon icon,
        HudDataSnapshot snapshot,
        Map<String, ?> locals
    ) {
        if (!icon.enabled()
            || icon.expression().isBlank()) {
            return new EvaluatedScoreboard.EmptyIcon();
        }

        Object value = runtime.evaluateExpression(
            snapshot,
            icon.expression(),
            locals
        );

        ScoreboardIconType type =
            icon.type() == null
                ? ScoreboardIconType.AUTO
                : icon.type();

        if (type == ScoreboardIconType.AUTO
            && value instanceof HudDataSnapshot.ItemData item) {
            return new EvaluatedScoreboard.ItemIcon(
                item,
                "",
                icon.showItemCount()
            );
        }

        // From here on, every branch works from the display string rather than the raw value,
        // except ITEM, which still checks for ItemData.
        String display = ExpressionEngine.display(value)
            .strip();

        if (display.isEmpty()) {
            return new EvaluatedScoreboard.EmptyIcon();
        }

        return switch (type) {
            case AUTO -> {
                if (hasPrefix(display, "item:")) {
                    yield new EvaluatedScoreboard.ItemIcon(
                        null,
                        removePrefix(display),
                        icon.showItemCount()
                    );
                }

                if (hasPrefix(display, "head:")) {
                    yield new EvaluatedScoreboard.PlayerHeadIcon(
                        removePrefix(display),
                        icon.showPlayerHat()
                    );
                }

                if (hasPrefix(display, "texture:")) {
                    yield textureIcon(
                        icon,
                        removePrefix(display)
                    );
                }

                // The text branches evaluate the icon expression a second time, this time as an
                // interpolated template, so the result is a Component.
                yield evaluateTextIcon(
                    icon,
                    snapshot,
                    locals
                );
            }

            case TEXT -> evaluateTextIcon(
                icon,
                snapshot,
                locals
            );

            // An explicit ITEM type accepts either real item data or an identifier string. A
            // leading "item:" is removed if present.
            case ITEM -> value instanceof
                HudDataSnapshot.ItemData item
                    ? new EvaluatedScoreboard.ItemIcon(
                        item,
                        "",
                        icon.showItemCount()
                    )
                    : new EvaluatedScoreboard.ItemIcon(
                        null,
                        removeOptionalPrefix(
                            display,
                            "item:"
                        ),
                        icon.showItemCount()
                    );

            case PLAYER_HEAD ->
                new EvaluatedScoreboard.PlayerHeadIcon(
                    removeOptionalPrefix(
                        display,
                        "head:"
                    ),
                    icon.showPlayerHat()
                );

            case TEXTURE -> textureIcon(
                icon,
                removeOptionalPrefix(
                    display,
                    "texture:"
                )
            );
        };
    }

    /**
     * Wraps the icon expression in "${...}" and evaluates it as a template with the same locals.
     * Any diagnostic throws, which fails the row. No lines gives an empty component.
     */
    private EvaluatedScoreboard.TextIcon evaluateTextIcon(
        ScoreboardConfigSnapshot.Icon icon,
        HudDataSnapshot snapshot,
        Map<String, ?> locals
    ) {
        TemplateRuntime.EvaluatedText evaluated =
            runtime.evaluate(
                snapshot,
                "${" + icon.expression() + "}",
                "true",
                BASE_COLOR,
                locals
            );

        if (!evaluated.diagnostics().isEmpty()) {
            throw new IllegalArgumentException(
                String.join(
                    "; ",
                    evaluated.diagnostics()
                )
            );
        }

        Component text =
            evaluated.lines().isEmpty()
                ? Component.empty()
                : evaluated.lines().getFirst();

        return new EvaluatedScoreboard.TextIcon(text);
    }

    /**
     * Copies the icon's texture region offsets, region size and full texture size alongside the
     * identifier.
     */
    private static EvaluatedScoreboard.TextureIcon
    textureIcon(
        ScoreboardConfigSnapshot.Icon icon,
        String identifier
    ) {
        return new EvaluatedScoreboard.TextureIcon(
            identifier,
            icon.textureU(),
            icon.textureV(),
            icon.textureRegionWidth(),
            icon.textureRegionHeight(),
            icon.textureWidth(),
            icon.textureHeight()
        );
    }

    /**
     * Case-insensitive match at the start of the string. A value shorter than the prefix simply
     * returns false.
     */
    private static boolean hasPrefix(
        String value,
        String prefix
    ) {
        return value.regionMatches(
            true,
            0,
            prefix,
            0,
            prefix.length()
        );
    }

    /**
     * Cuts at the first colon, whatever the prefix was, and strips the rest. Callers reach it only
     * after hasPrefix matched, so a colon is present. "texture:ns:path" becomes "ns:path".
     */
    private static String removePrefix(String value) {
        int separator = value.indexOf(':');

        return separator < 0
            ? value
            : value.substring(separator + 1)
            .strip();
    }

    /**
     * Removes only the given prefix when it is present; otherwise the value is returned unchanged.
     * Example with "item:": "ITEM: stone" becomes "stone", and "stone" stays "stone".
     */
    private static String removeOptionalPrefix(
        String value,
        String prefix
    ) {
        return hasPrefix(value, prefix)
            ? value.substring(prefix.length())
            .strip()
            : value;
    }

    /**
     * Value, minimum and maximum must all be finite numbers, or strings that parse to one, and
     * maximum must exceed minimum. Otherwise the bar is hidden or drawn with the placeholder range
     * 0 to 1 at value 0. Label lines are added before the bar. Example: value 30, minimum 10,
     * maximum 50 gives a fraction of 20 / 40 = 0.5.
     */
    private void appendProgressBar(
        List<EvaluatedScoreboard.Entry> entries,
        ScoreboardConfigSnapshot.Row row,
        HudDataSnapshot snapshot,
        Map<String, ?> locals
    ) {
        ScoreboardConfigSnapshot.ProgressBar progress =
            row.progressBar();

        if (!progress.enabled()) {
            return;
        }

        Double value =
            finiteNumber(runtime.evaluateExpression(
                snapshot,
                progress.valueExpression(),
                locals
            ));

        Double minimum =
            finiteNumber(runtime.evaluateExpression(
                snapshot,
                progress.minimumExpression(),
                locals
            ));

        Double maximum =
            finiteNumber(runtime.evaluateExpression(
                snapshot,
                progress.maximumExpression(),
                locals
            ));

        // Requiring maximum greater than minimum keeps the divisor below positive.
        if (
            value == null
                || minimum == null
                || maximum == null
                || maximum <= minimum
        ) {
            if (progress.hideWhenUnavailable()) {
                return;
            }

            value = 0.0;
            minimum = 0.0;
            maximum = 1.0;
        }

        if (!progress.textTemplate().isBlank()) {
            TemplateRuntime.EvaluatedText label =
                runtime.evaluate(
                    snapshot,
                    progress.textTemplate(),
                    "true",
                    BASE_COLOR,
                    locals
                );

            // A broken label fails the whole row, and its text entries are replaced by the
            // fallback.
            if (!label.diagnostics().isEmpty()) {
                throw new IllegalArgumentException(
                    String.join(
                        "; ",
                        label.diagnostics()
                    )
                );
            }

            for (Component line : label.lines()) {
                entries.add(new EvaluatedScoreboard.TextEntry(
                    row.id(),
                    line,
                    row.alignment(),
                    new EvaluatedScoreboard.EmptyIcon(),
                    DEFAULT_ICON_SIZE,
                    0
                ));
            }
        }

        double fraction =
            (value - minimum)
                / (maximum - minimum);

        entries.add(
            new EvaluatedScoreboard.ProgressEntry(
                row.id(),
                fraction,
                progress.width(),
                progress.height(),
                progress.foregroundColor(),
                progress.backgroundColor(),
                row.alignment()
            )
        );
    }

    /**
     * Chooses what a failed row shows. HIDE shows nothing. EMPTY shows one blank line so the
     * layout keeps its place. KEEP_LAST shows the last successful entries while they are fresh
     * enough. USE_TEMPLATE shows the fallback template. SHOW_ERROR shows the diagnostic in
     * brackets.
     */
    private List<EvaluatedScoreboard.Entry> fallback(
        ScoreboardConfigSnapshot.Row row,
        HudDataSnapshot snapshot,
        long evaluatedAtNanos,
        RuntimeRow state,
        String diagnostic
    ) {
        return switch (row.fallbackBehavior()) {
            case HIDE -> List.of();

            case EMPTY ->
                List.of(new EvaluatedScoreboard.TextEntry(
                    row.id(),
                    Component.empty(),
                    row.alignment(),
                    new EvaluatedScoreboard.EmptyIcon(),
                    DEFAULT_ICON_SIZE,
                    0
                ));

            case KEEP_LAST -> {
                // The MIN_VALUE check runs first, so a row that never succeeded skips the
                // subtraction. Example: with maximumStaleSeconds 5, a success 3 s ago is kept and
                // one 6 s ago gives nothing. A non-positive limit converts to zero nanoseconds.
                if (
                    state.lastSuccessfulAtNanos
                        != Long.MIN_VALUE
                        && evaluatedAtNanos
                        - state.lastSuccessfulAtNanos
                        <= secondsToNanos(
                        row.maximumStaleSeconds()
                    )
                ) {
                    yield state.lastSuccessful;
                }

                yield List.of();
            }

            // The fallback template gets no locals, so repeat variables such as item and index are
            // not available there.
            case USE_TEMPLATE ->
                evaluateFallbackTemplate(
                    row,
                    snapshot
                );

            case SHOW_ERROR ->
                List.of(new EvaluatedScoreboard.TextEntry(
                    row.id(),
                    Component.literal(
                        "[" + diagnostic + "]"
                    ),
                    row.alignment(),
                    new EvaluatedScoreboard.EmptyIcon(),
                    DEFAULT_ICON_SIZE,
                    0
                ));
        };
    }

    /**
     * Any diagnostic or exception yields no entries and adds no message, so a broken fallback
     * template hides the row without a trace.
     */
    private List<EvaluatedScoreboard.Entry>
    evaluateFallbackTemplate(
        ScoreboardConfigSnapshot.Row row,
        HudDataSnapshot snapshot
    ) {
        try {
            TemplateRuntime.EvaluatedText evaluated =
                runtime.evaluate(
                    snapshot,
                    row.fallbackTemplate(),
                    "true",
                    BASE_COLOR
                );

            if (!evaluated.diagnostics().isEmpty()) {
                return List.of();
            }

            return evaluated.lines().stream()
                .map(line ->
                    (EvaluatedScoreboard.Entry)
                        new EvaluatedScoreboard.TextEntry(
                            row.id(),
                            line,
                            row.alignment(),
                            new EvaluatedScoreboard.EmptyIcon(),
                            DEFAULT_ICON_SIZE,
                            0
                        )
                )
                .toList();
        } catch (RuntimeException ignored) {
            return List.of();
        }
    }

    /**
     * Heights of zero or less add no spacer.
     */
    private static void appendSpacing(
        List<EvaluatedScoreboard.Entry> entries,
        String sourceId,
        int height
    ) {
        if (height > 0) {
            entries.add(
                new EvaluatedScoreboard.SpacerEntry(
                    sourceId,
                    height
                )
            );
        }
    }

    /**
     * Accepts Number values and numeric strings and returns null for anything else. "12.5" gives
     * 12.5, "abc" gives null, and "NaN" or "Infinity" parse but are rejected as non-finite.
     */
    private static Double finiteNumber(
        Object value
    ) {
        if (value instanceof Number number
            && Double.isFinite(number.doubleValue())) {
            return number.doubleValue();
        }

        if (value instanceof String text) {
            try {
                double parsed =
                    Double.parseDouble(text);

                return Double.isFinite(parsed)
                    ? parsed
                    : null;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        return null;
    }

    /**
     * Enforces a 50 ms minimum interval. 0.01 s converts to 10,000,000 ns and is raised to
     * 50,000,000. Zero and invalid values also become 50 ms.
     */
    private static long refreshIntervalNanos(
        double seconds
    ) {
        return Math.max(
            50_000_000L,
            secondsToNanos(seconds)
        );
    }

    /**
     * Non-finite or non-positive seconds give 0. Very large values are capped at Long.MAX_VALUE
     * before the cast.
     */
    private static long secondsToNanos(
        double seconds
    ) {
        if (!Double.isFinite(seconds)
            || seconds <= 0.0) {
            return 0L;
        }

        return (long) Math.min(
            Long.MAX_VALUE,
            seconds * 1_000_000_000.0
        );
    }

    /**
     * Example: prefix "Profile 'Main' title" and message "x" give "Profile 'Main' title: x".
     */
    private static List<String>
    prefixDiagnostics(
        String prefix,
        List<String> diagnostics
    ) {
        return diagnostics.stream()
            .map(message ->
                prefix + ": " + message)
            .toList();
    }

    /**
     * An exception with no message falls back to its simple class name, such as
     * "NullPointerException".
     */
    private static String message(
        Throwable error
    ) {
        return Objects.toString(
            error.getMessage(),
            error.getClass().getSimpleName()
        );
    }

    /**
     * Record equality compares all three ids, which is what lets it serve as the cache key.
     */
    private record RowKey(
        String profileId,
        String sectionId,
        String rowId
    ) {
    }

    private static final class RuntimeRow {
        /**
         * Starts at zero, so a new row is evaluated on its first call whenever evaluatedAtNanos is
         * non-negative.
         */
        private long nextEvaluationNanos;
        /**
         * Long.MIN_VALUE marks a row that has never succeeded, which KEEP_LAST checks.
         */
        private long lastSuccessfulAtNanos =
            Long.MIN_VALUE;
        /**
         * The entries most recently returned, whether from success or fallback, and served until
         * the deadline.
         */
        private List<EvaluatedScoreboard.Entry> current =
            List.of();
        /**
         * Changed only by a successful evaluation, and returned by KEEP_LAST.
         */
        private List<EvaluatedScoreboard.Entry> lastSuccessful =
            List.of();
    }
}
