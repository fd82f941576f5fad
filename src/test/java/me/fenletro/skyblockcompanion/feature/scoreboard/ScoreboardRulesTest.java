/*
 * Tests ScoreboardEvaluator directly on a hand-built config and snapshot, and tests the checks
 * that ScoreboardDataApi makes on registration and capture. JUnit makes a new instance per test,
 * so each test gets a fresh evaluator (with its row caches) and a config with one section "main"
 * and no profiles. profile() and row() add to that config, and evaluate() wraps a map as root x in
 * a HudDataSnapshot stamped with the given nanoseconds. Rows are cached and refreshed by time, so
 * tests move atNanos forward by whole or partial SECONDs to force or avoid a refresh. The provider
 * registry is static, so every registration is closed, mostly by try-with-resources.
 */
package me.fenletro.skyblockcompanion.feature.scoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import me.fenletro.skyblockcompanion.api.scoreboard.PlaceholderDescriptor;
import me.fenletro.skyblockcompanion.api.scoreboard.PlaceholderType;
import me.fenletro.skyblockcompanion.api.scoreboard.ScoreboardCaptureContext;
import me.fenletro.skyblockcompanion.api.scoreboard.ScoreboardCapturePolicy;
import me.fenletro.skyblockcompanion.api.scoreboard.ScoreboardDataApi;
import me.fenletro.skyblockcompanion.api.scoreboard.ScoreboardDataProvider;
import me.fenletro.skyblockcompanion.api.scoreboard.ScoreboardDataRegistration;
import me.fenletro.skyblockcompanion.api.scoreboard.ScoreboardDataSink;
import me.fenletro.skyblockcompanion.config.ScoreboardConfig;
import me.fenletro.skyblockcompanion.config.ScoreboardConfigLimits;
import me.fenletro.skyblockcompanion.config.ScoreboardFallbackBehavior;
import me.fenletro.skyblockcompanion.config.ScoreboardProfileConfig;
import me.fenletro.skyblockcompanion.config.ScoreboardRowConfig;
import me.fenletro.skyblockcompanion.config.ScoreboardSectionConfig;
import me.fenletro.skyblockcompanion.feature.hudtext.model.HudDataSnapshot;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** The evaluator's rules and the data API's checks, on hand-made data. */
class ScoreboardRulesTest {
    /**
     * One second in nanoseconds, the unit the evaluator and capture calls take for time.
     */
    private static final long SECOND = 1_000_000_000L;

    /**
     * Per-instance, so cached row results and last good texts never leak between tests.
     */
    private final ScoreboardEvaluator evaluator = new ScoreboardEvaluator();
    private final ScoreboardConfig config = new ScoreboardConfig();
    private final ScoreboardSectionConfig section = new ScoreboardSectionConfig();

    ScoreboardRulesTest() {
        config.sections = new ArrayList<>(List.of(section));
        config.profiles = new ArrayList<>();
        section.id = "main";
    }

    /**
     * Using the id as the title template makes the evaluated title name the profile that won.
     */
    ScoreboardProfileConfig profile(String id, int priority, String activation) {
        ScoreboardProfileConfig profile = new ScoreboardProfileConfig();
        profile.id = id;
        profile.name = id;
        profile.priority = priority;
        profile.activationExpression = activation;
        profile.titleTemplate = id;
        profile.sectionIds = new ArrayList<>(List.of("main"));
        config.profiles.add(profile);
        return profile;
    }

    ScoreboardRowConfig row(String template) {
        // Ids follow the row count (r0, r1, …), so they stay unique within the section; every row
        // shares the label "Row".
        ScoreboardRowConfig row = ScoreboardRowConfig.text("r" + section.rows.size(), "Row", template, "true");
        section.rows.add(row);
        return row;
    }

    EvaluatedScoreboard evaluate(long atNanos, Map<String, ?> x) {
        // Variables are only reachable as x.<key>; the snapshot's time equals the evaluation time.
        HudDataSnapshot snapshot = new HudDataSnapshot(atNanos, Map.of("x", HudDataSnapshot.mapValue(x)));
        return evaluator.evaluate(ScoreboardConfigSnapshot.capture(config, 1), snapshot, atNanos);
    }

    static List<String> texts(EvaluatedScoreboard scoreboard) {
        // Non-text entries are reported by their class's simple name, so a progress bar shows up
        // as "ProgressEntry".
        return scoreboard.entries().stream().map(entry -> entry instanceof EvaluatedScoreboard.TextEntry text
                ? text.text().getString() : entry.getClass().getSimpleName()).toList();
    }

    @Test
    void highestActivePriorityWinsTiesGoToTheEarlierAndTheFallbackCoversTheRest() {
        // Priority 0 with activation "true", marked as the global fallback.
        profile("global", 0, "true").globalFallback = true;
        profile("a", 10, "x.a");
        profile("b", 20, "x.b");
        // c ties with b at priority 20 on the same condition; b was added first, so b wins the
        // tie.
        profile("c", 20, "x.b");
        // "x." does not parse, so this profile is skipped and the failure is recorded as a
        // diagnostic.
        profile("broken", 30, "x.");
        // broken is skipped, and b and c are active at 20 while a is active at 10, so b wins.
        assertEquals("b", evaluate(0, Map.of("a", true, "b", true)).profileId());
        assertEquals("a", evaluate(0, Map.of("a", true, "b", false)).profileId());
        // No conditional profile is active, so the global fallback is chosen and its title is its
        // id.
        EvaluatedScoreboard fallback = evaluate(0, Map.of("a", false, "b", false));
        assertEquals("global", fallback.profileId());
        assertEquals("global", fallback.title().getString());
        assertTrue(fallback.diagnostics().getFirst().startsWith("Profile 'broken': "), fallback.diagnostics().toString());

        // When no profile is enabled, not even the fallback is used and the result has no content.
        config.profiles.forEach(profile -> profile.enabled = false);
        assertFalse(evaluate(0, Map.of()).hasContent());
    }

    @Test
    void repeatedRowsGetTheirItemIndexAndLastFlagUpToTheLimit() {
        profile("p", 0, "true");
        // index counts from 0, name is the item variable set below, and last is true only for the
        // final item shown.
        ScoreboardRowConfig row = row("${index}:${name}${last ? '.' : ','}");
        row.repeat.enabled = true;
        row.repeat.expression = "x.list";
        row.repeat.itemVariable = "name";
        row.repeat.limit = 2;
        // The limit of 2 cuts off "c", and last is then true for "b", giving "0:a," and "1:b.".
        assertEquals(List.of("0:a,", "1:b."), texts(evaluate(0, Map.of("list", List.of("a", "b", "c")))));

        row.fallbackBehavior = ScoreboardFallbackBehavior.SHOW_ERROR;
        // A string is not a collection, so the repeat fails and SHOW_ERROR draws the message. Time
        // moves forward a second so the row is evaluated again instead of served from its cache.
        assertEquals(List.of("[Row 'Row': repeat expression did not return a collection]"),
                texts(evaluate(SECOND, Map.of("list", "abc"))));
    }

    @Test
    void keepLastHoldsTheLastGoodTextOnlyWithinItsStaleLimit() {
        profile("p", 0, "true");
        ScoreboardRowConfig row = row("${10 / x.v}");
        row.fallbackBehavior = ScoreboardFallbackBehavior.KEEP_LAST;
        row.maximumStaleSeconds = 1;
        // 10 / 2 gives "5", which becomes the last good text.
        assertEquals(List.of("5"), texts(evaluate(0, Map.of("v", 2))));
        assertEquals(List.of("5"), texts(evaluate(SECOND / 10, Map.of("v", 0))), "cached until its refresh");
        // The division by zero fails, but the last good text is under a second old, within the
        // one-second stale limit.
        assertEquals(List.of("5"), texts(evaluate(SECOND / 2, Map.of("v", 0))));
        // At 2 s the last good text is older than the limit, so the row is dropped and the failure
        // appears as a diagnostic.
        EvaluatedScoreboard stale = evaluate(2 * SECOND, Map.of("v", 0));
        assertEquals(List.of(), texts(stale));
        assertTrue(stale.diagnostics().getFirst().contains("Division by zero"), stale.diagnostics().toString());
    }

    @Test
    void otherFallbacksHideBlankOrUseTheirTemplate() {
        profile("p", 0, "true");
        ScoreboardRowConfig hidden = row("${nosuch}");
        ScoreboardRowConfig empty = row("${nosuch}");
        empty.fallbackBehavior = ScoreboardFallbackBehavior.EMPTY;
        ScoreboardRowConfig template = row("${nosuch}");
        template.fallbackBehavior = ScoreboardFallbackBehavior.USE_TEMPLATE;
        template.fallbackTemplate = "n/a";
        // Each row fails on the unknown root. The default HIDE row is left out, EMPTY gives an
        // empty line and USE_TEMPLATE gives "n/a", so two entries remain.
        assertEquals(List.of("", "n/a"), texts(evaluate(0, Map.of())));
        assertEquals(ScoreboardFallbackBehavior.HIDE, hidden.fallbackBehavior);
    }

    @Test
    void progressBarsMeasureTheirRangeOrHideWhenItIsUnusable() {
        profile("p", 0, "true");
        ScoreboardRowConfig row = row("Mana");
        row.progressBar.enabled = true;
        row.progressBar.valueExpression = "x.v";
        row.progressBar.textTemplate = "${x.v}/100";
        EvaluatedScoreboard scoreboard = evaluate(0, Map.of("v", 25));
        // One row yields three entries: its template text, the bar's text template and the bar
        // itself.
        assertEquals(List.of("Mana", "25/100", "ProgressEntry"), texts(scoreboard));
        // With no maximum expression set, a value of 25 maps to a fraction of 0.25.
        assertEquals(0.25, ((EvaluatedScoreboard.ProgressEntry) scoreboard.entries().get(2)).fraction());

        // A maximum of 0 leaves no usable range, so the bar and its text are hidden and only the
        // row text stays; time moves on a second so the row is evaluated again.
        row.progressBar.maximumExpression = "0";
        assertEquals(List.of("Mana"), texts(evaluate(SECOND, Map.of("v", 25))));
    }

    @Test
    void idsAndTextAreKeptWithinTheirLimits() {
        assertEquals("default_lobby", ScoreboardConfigLimits.id("default_lobby"));
        // An id with a space, or one longer than the limit, is replaced by a 36-character id
        // instead of being trimmed.
        assertEquals(36, ScoreboardConfigLimits.id("has space").length());
        assertEquals(36, ScoreboardConfigLimits.id("x".repeat(129)).length());
        assertEquals("fallback", ScoreboardConfigLimits.nonBlank("  ", "fallback", 8));
        // null becomes the empty string, and longer text is cut to the maximum length.
        assertEquals("", ScoreboardConfigLimits.text(null, 4));
        assertEquals("abcd", ScoreboardConfigLimits.text("abcdef", 4));
    }

    static ScoreboardDataProvider provider(String root, ScoreboardCapturePolicy policy, List<PlaceholderDescriptor> placeholders,
            Consumer<ScoreboardDataSink> data) {
        return new ScoreboardDataProvider() {
            @Override
            public Identifier id() {
                // The namespace is always "test" and the path equals the root, so two providers
                // built here with one root also share an id.
                return Identifier.fromNamespaceAndPath("test", root);
            }

            @Override
            public String root() {
                return root;
            }

            @Override
            public ScoreboardCapturePolicy capturePolicy() {
                return policy;
            }

            @Override
            public List<PlaceholderDescriptor> placeholders() {
                return placeholders;
            }

            @Override
            public void capture(ScoreboardCaptureContext context, ScoreboardDataSink sink) {
                data.accept(sink);
            }
        };
    }

    static Map<String, Object> capture(String root, long atNanos) {
        // Runs one capture across all registered providers at the given time and returns this
        // root's map, which is null if the root is absent.
        return ScoreboardDataApi.capture(Minecraft.getInstance(), atNanos).get(root);
    }

    @Test
    void registrationRefusesBadRootsAndPlaceholders() {
        ScoreboardCapturePolicy every = ScoreboardCapturePolicy.everyCapture();
        // The root has to be a Java-style identifier, so a hyphen is refused.
        assertEquals("Provider root must be a Java-style identifier: a-b", assertThrows(IllegalArgumentException.class,
                () -> ScoreboardDataApi.registerProvider(provider("a-b", every, List.of(), sink -> { }))).getMessage());
        PlaceholderDescriptor coins = new PlaceholderDescriptor("coins", PlaceholderType.NUMBER, "");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> ScoreboardDataApi.registerProvider(
                provider("dup", every, List.of(coins, coins), sink -> { }))).getMessage().startsWith("Duplicate"));
        // Placeholder names under "_provider." are refused by the descriptor's own constructor.
        assertThrows(IllegalArgumentException.class, () -> new PlaceholderDescriptor("_provider.x", PlaceholderType.TEXT, ""));
        assertThrows(IllegalArgumentException.class, () -> ScoreboardCapturePolicy.intervalMillis(0));
        // The second provider has a different namespace and therefore a different id, but the same
        // root, which is refused.
        try (ScoreboardDataRegistration first = ScoreboardDataApi.registerProvider(provider("same", every, List.of(), sink -> { }))) {
            assertEquals("Scoreboard data root 'same' is already registered", assertThrows(IllegalStateException.class,
                    () -> ScoreboardDataApi.registerProvider(new ScoreboardDataProvider() {
                        @Override public Identifier id() { return Identifier.fromNamespaceAndPath("other", "same"); }
                        @Override public String root() { return "same"; }
                        @Override public void capture(ScoreboardCaptureContext context, ScoreboardDataSink sink) { }
                    })).getMessage());
        }
        // Closing the try block unregisters the first provider, which leaves the registry empty.
        assertTrue(ScoreboardDataApi.providers().isEmpty());
    }

    @Test
    void badValuesFailTheCaptureKeepThePreviousDataAndBackOffASecond() {
        // A mutable holder the capture lambda reads, so the test can change the value between
        // captures.
        List<Object> value = new ArrayList<>(List.of(7));
        try (ScoreboardDataRegistration registration = ScoreboardDataApi.registerProvider(provider("mine",
                ScoreboardCapturePolicy.invalidated(), List.of(), sink -> sink.put("value", (Number) value.getFirst())))) {
            // The invalidated policy captures once at the start, then only after invalidate().
            assertEquals(7, capture("mine", 0).get("value"));
            value.set(0, 8);
            assertEquals(7, capture("mine", SECOND).get("value"), "waits for an invalidation");
            registration.invalidate();
            assertEquals(8, capture("mine", 2 * SECOND).get("value"));

            // An infinite number is refused, so this capture fails.
            value.set(0, Double.POSITIVE_INFINITY);
            registration.invalidate();
            Map<String, Object> failed = capture("mine", 3 * SECOND);
            // The failed capture keeps the previous 8 and marks the root's _provider map as stale.
            assertEquals(8, failed.get("value"));
            assertEquals(Boolean.TRUE, ((Map<?, ?>) failed.get("_provider")).get("stale"));
            value.set(0, 9);
            // Half a second after the failure the provider is still backing off, so the new 9 is
            // not read.
            assertEquals(8, capture("mine", 3 * SECOND + SECOND / 2).get("value"), "still backing off");
            // A full second after the failure at 3 s, the capture runs again and reads 9; the one
            // failure stays counted.
            assertEquals(9, capture("mine", 4 * SECOND).get("value"));
            assertEquals(1, registration.status().failureCount());
        }
        // Each sink writes something the API refuses: a reserved "_provider" key, a list holding a
        // set, a list of 513 items, and "a.b" after "a" is already a plain value.
        for (Consumer<ScoreboardDataSink> bad : List.<Consumer<ScoreboardDataSink>>of(
                sink -> sink.put("_provider", "x"),
                sink -> sink.putList("set", List.of(Set.of())),
                sink -> sink.putList("big", java.util.Collections.nCopies(513, 1)),
                sink -> { sink.put("a", 1); sink.put("a.b", 2); })) {
            // Each registration is closed before the next one is made, so the root "bad" can be
            // reused.
            try (ScoreboardDataRegistration registration = ScoreboardDataApi.registerProvider(
                    provider("bad", ScoreboardCapturePolicy.everyCapture(), List.of(), bad))) {
                capture("bad", 0);
                assertEquals(1, registration.status().failureCount());
                assertTrue(registration.status().lastError().startsWith("IllegalArgumentException: "));
            }
        }
    }
}
