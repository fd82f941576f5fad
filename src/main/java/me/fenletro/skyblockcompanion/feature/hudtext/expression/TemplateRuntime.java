/*
 * Renders HUD templates against a data snapshot, gated by a visibility expression, and caches
 * compiled templates and expressions by source text. evaluate builds one context from the snapshot
 * and locals, checks visibility, and only when it is truthy compiles or reuses the template and
 * renders it in that same context. Each cache is a size-bounded, least-recently-used map whose
 * lookups are synchronized on that cache.
 */
package me.fenletro.skyblockcompanion.feature.hudtext.expression;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import me.fenletro.skyblockcompanion.feature.hudtext.model.HudDataSnapshot;

import net.minecraft.network.chat.Component;

/** Evaluates HUD text templates and their visibility expressions. */
public final class TemplateRuntime {
    private final BoundedCache<String, HudTemplate> templateCache;
    private final BoundedCache<String, ExpressionEngine.CompiledExpression> expressionCache;

    public TemplateRuntime(int maximumCachedTemplates, int maximumCachedExpressions) {
        // Sizes below 1 are raised to 1, so each cache keeps at least the latest entry.
        this.templateCache = new BoundedCache<>(Math.max(1, maximumCachedTemplates));
        this.expressionCache = new BoundedCache<>(Math.max(1, maximumCachedExpressions));
    }

    public EvaluatedText evaluate(HudDataSnapshot snapshot, String templateSource,
                                  String visibilitySource, int baseColor) {
        return evaluate(snapshot, templateSource, visibilitySource, baseColor, Map.of());
    }

    public EvaluatedText evaluate(HudDataSnapshot snapshot, String templateSource,
                                  String visibilitySource, int baseColor,
                                  Map<String, ?> locals) {
        ExpressionEngine.Context context = snapshot.expressionContext(locals);
        ExpressionEngine.CompiledExpression visibility = compileExpression(visibilitySource);
        // A hidden result has no lines or diagnostics, and the template is never compiled or
        // evaluated.
        if (!ExpressionEngine.truthy(visibility.evaluate(context))) {
            return new EvaluatedText(false, List.of(), List.of());
        }
        HudTemplate template = compileTemplate(templateSource);
        HudTemplate.Evaluated evaluated = template.evaluate(context, baseColor);
        // Only messages are passed on; the source positions of diagnostics are dropped.
        return new EvaluatedText(true, evaluated.lines(), evaluated.diagnostics().stream()
                .map(HudTemplate.Diagnostic::message).toList());
    }

    public Object evaluateExpression(HudDataSnapshot snapshot, String source) {
        return evaluateExpression(snapshot, source, Map.of());
    }

    public Object evaluateExpression(HudDataSnapshot snapshot, String source, Map<String, ?> locals) {
        // A source that fails to compile throws from the factory before anything is stored, so it
        // is compiled again on every call.
        return compileExpression(source).evaluate(snapshot.expressionContext(locals));
    }

    public HudTemplate compileTemplate(String source) {
        String normalized = source == null ? "" : source;
        return templateCache.computeIfAbsent(normalized, HudTemplate::compile);
    }

    public ExpressionEngine.CompiledExpression compileExpression(String source) {
        // A null or blank visibility source means always visible, by using the expression "true".
        String normalized = source == null || source.isBlank() ? "true" : source;
        return expressionCache.computeIfAbsent(normalized, ExpressionEngine::compile);
    }

    public record EvaluatedText(boolean visible, List<Component> lines, List<String> diagnostics) {
        public EvaluatedText { lines = List.copyOf(lines); diagnostics = List.copyOf(diagnostics); }
    }

    private static final class BoundedCache<K, V> {
        private final int maximumSize;
        /**
         * Access order means each get moves the entry to the end, so the iterator's first key is
         * the least recently used.
         */
        private final LinkedHashMap<K, V> values = new LinkedHashMap<>(16, 0.75F, true);

        private BoundedCache(int maximumSize) { this.maximumSize = maximumSize; }

        /**
         * Compilation runs under the lock, so concurrent misses wait for each other. With a
         * maximum of 2: add A, add B, get A, add C, and B is evicted.
         */
        private synchronized V computeIfAbsent(K key, Function<? super K, ? extends V> factory) {
            V value = values.get(key);
            if (value != null) {
                return value;
            }
            value = factory.apply(key);
            values.put(key, value);
            if (values.size() > maximumSize) {
                K eldest = values.keySet().iterator().next();
                values.remove(eldest);
            }
            return value;
        }
    }
}
