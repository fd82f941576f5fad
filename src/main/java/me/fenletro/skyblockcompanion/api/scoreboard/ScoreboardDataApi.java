/*
 * Keeps a registry of data providers, each owning a unique id and a unique root name, and merges
 * their output into one map keyed by root. On each capture, every registered provider's policy and
 * failure backoff decide whether it runs again or serves its cached data. A run writes into a
 * fresh DataSink that validates paths and copies values within fixed limits; a success replaces
 * the cache, and a failure keeps it. Every result also carries a "_provider" diagnostics map.
 * Registering and closing change the provider list under the class lock and bump a revision
 * counter.
 */
package me.fenletro.skyblockcompanion.api.scoreboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import me.fenletro.skyblockcompanion.client.SkyBlockCompanionClient;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/** Provider registry for scoreboard placeholder data. */
public final class ScoreboardDataApi {
    /**
     * Published to placeholders as "apiVersion" inside each provider's "_provider" map.
     */
    public static final int API_VERSION = 1;

    /**
     * Limits on provider output: nesting depth, total counted entries, list length and text
     * length; MAX_ERROR_LENGTH caps the stored error summary.
     */
    private static final int MAX_DEPTH = 16;
    private static final int MAX_ENTRIES = 4_096;
    private static final int MAX_LIST_SIZE = 512;
    private static final int MAX_STRING_LENGTH = 16_384;
    private static final int MAX_ERROR_LENGTH = 512;
    /**
     * Nanosecond timings: a failed provider waits one second before it is retried, repeated log
     * lines are held back for 30 seconds, and a run lasting 5 ms or more counts as slow.
     */
    private static final long FAILURE_RETRY_NANOS = 1_000_000_000L;
    private static final long LOG_INTERVAL_NANOS = 30_000_000_000L;
    private static final long SLOW_CAPTURE_NANOS = 5_000_000L;
    private static final String PROVIDER_METADATA_PATH = "_provider";
    /**
     * Roots no provider may claim; the stripped root is matched exactly and case-sensitively
     * against this set.
     */
    private static final Set<String> RESERVED_ROOTS = Set.of(
        "accessories", "balances", "collections", "config", "dungeon", "hotbar", "inventory", "location",
        "maxwell", "odin", "party", "pet", "placeholders", "quiver", "player", "progression", "rift",
        "scoreboard", "server", "skyblock", "skyblocker", "skyhanni", "skills", "stats", "storage",
        "system", "tablist"
    );

    /**
     * Copy-on-write, so capture, invalidate and the listing methods iterate a snapshot without
     * locking; additions and removals happen only inside the class lock.
     */
    private static final CopyOnWriteArrayList<RegisteredProvider> PROVIDERS = new CopyOnWriteArrayList<>();
    /**
     * Bumped on every successful registration and every effective close, so two differing readings
     * mean the provider set changed.
     */
    private static final AtomicLong REVISION = new AtomicLong();

    private ScoreboardDataApi() {
    }

    /**
     * All validation runs before the lock is taken, so a malformed provider throws without
     * touching the registry. Each provider accessor is called once here and its result is kept, so
     * later changes in what the provider returns are not seen.
     */
    public static ScoreboardDataRegistration registerProvider(ScoreboardDataProvider provider) {
        Objects.requireNonNull(provider, "provider");
        Identifier id = Objects.requireNonNull(provider.id(), "provider.id()");
        String root = validateRoot(provider.root());
        ScoreboardCapturePolicy policy = Objects.requireNonNull(provider.capturePolicy(), "provider.capturePolicy()");
        List<PlaceholderDescriptor> placeholders = validatePlaceholders(provider.placeholders());
        RegisteredProvider registered = new RegisteredProvider(id, root, placeholders, policy, provider);

        // Checking and adding under one lock keeps ids and roots unique even when two
        // registrations race.
        synchronized (ScoreboardDataApi.class) {
            for (RegisteredProvider existing : PROVIDERS) {
                if (existing.id.equals(id)) {
                    throw new IllegalStateException("A scoreboard data provider is already registered as " + id);
                }
                if (existing.root.equals(root)) {
                    throw new IllegalStateException("Scoreboard data root '" + root + "' is already registered");
                }
            }
            PROVIDERS.add(registered);
            REVISION.incrementAndGet();
        }
        return registered;
    }

    /**
     * Stops at the first match, and ids are unique, so at most one provider is flagged. Returns
     * false for an unknown id, and also for a provider that has been closed, since closing removes
     * it from the list.
     */
    public static boolean invalidate(Identifier providerId) {
        Objects.requireNonNull(providerId, "providerId");
        for (RegisteredProvider provider : PROVIDERS) {
            if (provider.id.equals(providerId)) {
                provider.invalidate();
                return true;
            }
        }
        return false;
    }

    public static void invalidateAll() {
        PROVIDERS.forEach(RegisteredProvider::invalidate);
    }

    public static long revision() {
        return REVISION.get();
    }

    public static List<ProviderMetadata> providers() {
        return PROVIDERS.stream()
            .map(provider -> new ProviderMetadata(provider.id, provider.root, provider.placeholders, provider.policy))
            .toList();
    }

    public static List<ScoreboardProviderStatus> statuses() {
        return PROVIDERS.stream().map(RegisteredProvider::status).toList();
    }

    /**
     * Roots appear in registration order. capturedAtNanos drives scheduling and backoff, while the
     * wall-clock millis read here only stamp the status fields. Each value is the provider's
     * cached or fresh data plus its "_provider" map.
     */
    public static Map<String, Map<String, Object>> capture(Minecraft minecraft, long capturedAtNanos) {
        if (PROVIDERS.isEmpty()) return Map.of();
        ScoreboardCaptureContext context = new ScoreboardCaptureContext(minecraft, capturedAtNanos);
        long capturedAtMillis = System.currentTimeMillis();
        LinkedHashMap<String, Map<String, Object>> captured = new LinkedHashMap<>();
        for (RegisteredProvider registered : PROVIDERS) {
            // The loop walks a snapshot, so a provider closed during this capture can still be
            // listed; its registered flag leaves it out.
            if (registered.isRegistered()) {
                captured.put(registered.root, registered.capture(context, capturedAtMillis));
            }
        }
        return Collections.unmodifiableMap(captured);
    }

    private static List<PlaceholderDescriptor> validatePlaceholders(List<PlaceholderDescriptor> values) {
        List<PlaceholderDescriptor> placeholders = List.copyOf(Objects.requireNonNull(values, "provider.placeholders()"));
        HashSet<String> paths = new HashSet<>();
        for (PlaceholderDescriptor descriptor : placeholders) {
            if (descriptor == null) throw new NullPointerException("provider placeholder");
            // Duplicates are judged on the normalized path, so " a.b" and "a.b" collide.
            if (!paths.add(descriptor.path())) {
                throw new IllegalArgumentException("Duplicate provider placeholder descriptor '" + descriptor.path() + "'");
            }
        }
        return placeholders;
    }

    /**
     * The same identifier rules as placeholder path segments apply after stripping: "my_mod"
     * passes, while "my-mod" and "1mod" fail.
     */
    private static String validateRoot(String value) {
        String root = Objects.requireNonNull(value, "provider.root()").strip();
        if (root.isEmpty() || root.length() > 64 || !Character.isJavaIdentifierStart(root.charAt(0))) {
            throw new IllegalArgumentException("Provider root must be a Java-style identifier of at most 64 characters");
        }
        for (int index = 1; index < root.length(); index++) {
            if (!Character.isJavaIdentifierPart(root.charAt(index))) {
                throw new IllegalArgumentException("Provider root must be a Java-style identifier: " + root);
            }
        }
        if (RESERVED_ROOTS.contains(root)) {
            throw new IllegalArgumentException("Provider root '" + root + "' is reserved by SkyBlock Companion");
        }
        return root;
    }

    /**
     * Read-only view of one registration for listing; its placeholders are held in an unmodifiable
     * copy.
     */
    public record ProviderMetadata(
        Identifier id,
        String root,
        List<PlaceholderDescriptor> placeholders,
        ScoreboardCapturePolicy capturePolicy
    ) {
        public ProviderMetadata {
            id = Objects.requireNonNull(id, "id");
            root = Objects.requireNonNull(root, "root");
            placeholders = List.copyOf(placeholders);
            capturePolicy = Objects.requireNonNull(capturePolicy, "capturePolicy");
        }
    }

    /**
     * Per-provider state and scheduling. The plain mutable fields are read and written only inside
     * methods synchronized on this instance; the two flags are atomic, so invalidate, isRegistered
     * and close need no lock.
     */
    private static final class RegisteredProvider implements ScoreboardDataRegistration {
        private final Identifier id;
        private final String root;
        private final List<PlaceholderDescriptor> placeholders;
        private final ScoreboardCapturePolicy policy;
        private final ScoreboardDataProvider provider;
        /**
         * Starts true so that the first capture always runs; registered turns false only once, on
         * close.
         */
        private final AtomicBoolean invalidated = new AtomicBoolean(true);
        private final AtomicBoolean registered = new AtomicBoolean(true);

        private Map<String, Object> lastSuccessfulData = Map.of();
        private boolean lastCaptureSucceeded;
        private long successfulCaptureCount;
        private long failureCount;
        /**
         * MIN_VALUE marks "never"; the two log timestamps below use it the same way, so the first
         * warning of each kind is always written.
         */
        private long lastAttemptNanos = Long.MIN_VALUE;
        private long lastAttemptMillis;
        private long lastSuccessMillis;
        private long lastCaptureDurationMicros;
        /**
         * Earliest time a capture may run after a failure; a success resets it to 0.
         */
        private long nextAllowedCaptureNanos;
        private long lastFailureLogNanos = Long.MIN_VALUE;
        private long lastSlowLogNanos = Long.MIN_VALUE;
        private String lastError = "";

        private RegisteredProvider(
            Identifier id,
            String root,
            List<PlaceholderDescriptor> placeholders,
            ScoreboardCapturePolicy policy,
            ScoreboardDataProvider provider
        ) {
            this.id = id;
            this.root = root;
            this.placeholders = placeholders;
            this.policy = policy;
            this.provider = provider;
        }

        /**
         * Returns the cached data unless the backoff has passed and the policy asks for a run.
         * Example: a failure at 5,000,000,000 ns sets the next allowed time to 6,000,000,000 ns,
         * so a capture at 5,500,000,000 ns serves the last good data.
         */
        private synchronized Map<String, Object> capture(ScoreboardCaptureContext context, long capturedAtMillis) {
            long nowNanos = context.capturedAtNanos();
            boolean refreshRequested = invalidated.get();
            boolean hasSnapshot = successfulCaptureCount > 0L;
            if (nowNanos < nextAllowedCaptureNanos
                || !policy.shouldCapture(hasSnapshot, refreshRequested, nowNanos, lastAttemptNanos)) {
                return decoratedData();
            }

            // Cleared before the provider runs, so an invalidate that arrives during the run stays
            // set and forces the next capture.
            invalidated.set(false);
            lastAttemptNanos = nowNanos;
            lastAttemptMillis = capturedAtMillis;
            // A fresh sink for each attempt; its contents are frozen only on success, so partial
            // writes from a failing provider are dropped.
            DataSink sink = new DataSink();
            long startedNanos = System.nanoTime();
            try {
                provider.capture(context, sink);
                long durationNanos = System.nanoTime() - startedNanos;
                lastCaptureDurationMicros = durationNanos / 1_000L;
                // freeze can throw on a limit as well; that lands in the catch block and keeps the
                // previous data.
                lastSuccessfulData = sink.freeze();
                lastCaptureSucceeded = true;
                successfulCaptureCount++;
                lastSuccessMillis = capturedAtMillis;
                lastError = "";
                nextAllowedCaptureNanos = 0L;
                warnIfSlow(durationNanos, nowNanos);
            } catch (RuntimeException | LinkageError error) {
                long durationNanos = System.nanoTime() - startedNanos;
                lastCaptureDurationMicros = durationNanos / 1_000L;
                lastCaptureSucceeded = false;
                failureCount++;
                lastError = errorSummary(error);
                // lastSuccessfulData is kept, so placeholders go on showing the old values while
                // the status reports stale. Setting invalidated again makes the retry after the
                // backoff run even under the INVALIDATED mode.
                nextAllowedCaptureNanos = nowNanos + FAILURE_RETRY_NANOS;
                invalidated.set(true);
                logFailure(error, nowNanos);
            }
            return decoratedData();
        }

        /**
         * Copies the cached map on each call and adds a fresh "_provider" entry. The sink refuses
         * that key at the top level, so it cannot clash with provider data. Reentrant when called
         * from capture.
         */
        private synchronized Map<String, Object> decoratedData() {
            LinkedHashMap<String, Object> result = new LinkedHashMap<>(lastSuccessfulData);
            result.put(PROVIDER_METADATA_PATH, providerMetadata(status()));
            return Collections.unmodifiableMap(result);
        }

        /**
         * Writes at most one warning per 30 seconds for this provider: with failures at 10 s, 20 s
         * and 41 s, the one at 20 s is not logged.
         */
        private void logFailure(Throwable error, long nowNanos) {
            if (lastFailureLogNanos != Long.MIN_VALUE && nowNanos - lastFailureLogNanos < LOG_INTERVAL_NANOS) {
                return;
            }
            lastFailureLogNanos = nowNanos;
            SkyBlockCompanionClient.LOGGER.warn(
                "Scoreboard data provider {} failed while capturing root {}", id, root, error);
        }

        /**
         * Uses the same throttle as logFailure but keeps its own timestamp; runs under 5 ms never
         * log.
         */
        private void warnIfSlow(long durationNanos, long nowNanos) {
            if (durationNanos < SLOW_CAPTURE_NANOS) return;
            if (lastSlowLogNanos != Long.MIN_VALUE && nowNanos - lastSlowLogNanos < LOG_INTERVAL_NANOS) return;
            lastSlowLogNanos = nowNanos;
            SkyBlockCompanionClient.LOGGER.warn(
                "Scoreboard data provider {} took {} microseconds on the client thread",
                id, durationNanos / 1_000L);
        }

        @Override
        public Identifier id() {
            return id;
        }

        @Override
        public String root() {
            return root;
        }

        @Override
        public void invalidate() {
            // Has no effect once the provider is closed, so an old handle cannot flag a removed
            // provider.
            if (registered.get()) invalidated.set(true);
        }

        /**
         * stale is true when an earlier capture succeeded but the latest attempt failed.
         */
        @Override
        public synchronized ScoreboardProviderStatus status() {
            return new ScoreboardProviderStatus(
                id,
                root,
                registered.get(),
                lastCaptureSucceeded,
                successfulCaptureCount > 0L && !lastCaptureSucceeded,
                invalidated.get(),
                successfulCaptureCount,
                failureCount,
                lastAttemptMillis,
                lastSuccessMillis,
                lastCaptureDurationMicros,
                lastError
            );
        }

        @Override
        public boolean isRegistered() {
            return registered.get();
        }

        @Override
        public void close() {
            // compareAndSet makes close idempotent: only the first call removes the provider and
            // bumps the revision.
            if (!registered.compareAndSet(true, false)) return;
            synchronized (ScoreboardDataApi.class) {
                PROVIDERS.remove(this);
                REVISION.incrementAndGet();
            }
        }
    }

    /**
     * Built as a LinkedHashMap because Map.of forbids null values, and an empty lastError is
     * exposed as null; the keys keep this fixed order.
     */
    private static Map<String, Object> providerMetadata(ScoreboardProviderStatus status) {
        LinkedHashMap<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("apiVersion", API_VERSION);
        metadata.put("id", status.id().toString());
        metadata.put("root", status.root());
        metadata.put("registered", status.registered());
        metadata.put("available", status.available());
        metadata.put("stale", status.stale());
        metadata.put("invalidated", status.invalidated());
        metadata.put("successfulCaptureCount", status.successfulCaptureCount());
        metadata.put("failureCount", status.failureCount());
        metadata.put("lastAttemptMillis", status.lastAttemptMillis());
        metadata.put("lastSuccessMillis", status.lastSuccessMillis());
        metadata.put("lastCaptureDurationMicros", status.lastCaptureDurationMicros());
        metadata.put("lastError", status.lastError().isEmpty() ? null : status.lastError());
        return Collections.unmodifiableMap(metadata);
    }

    /**
     * Class simple name plus the stripped message: an IllegalStateException with message " boom "
     * gives "IllegalStateException: boom". A blank or null message leaves only the name, and the
     * result is cut to 512 characters.
     */
    private static String errorSummary(Throwable error) {
        String message = error.getMessage();
        String summary = error.getClass().getSimpleName()
            + (message == null || message.isBlank() ? "" : ": " + message.strip());
        return summary.length() <= MAX_ERROR_LENGTH ? summary : summary.substring(0, MAX_ERROR_LENGTH);
    }

    /**
     * Collects one provider's output during a single capture attempt as a tree of nested maps.
     * Every value is validated and copied when it is put, and freeze copies the whole tree again
     * into unmodifiable maps and lists.
     */
    private static final class DataSink implements ScoreboardDataSink {
        private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        /**
         * Never reset, so entries counted while putting and again while freezing all draw on the
         * same 4,096 limit.
         */
        private int entryCount;

        @Override
        public void put(String path, boolean value) {
            putValue(path, value);
        }

        @Override
        public void put(String path, Number value) {
            putValue(path, value);
        }

        @Override
        public void put(String path, String value) {
            putValue(path, value);
        }

        @Override
        public void putObject(String path, Map<String, ?> value) {
            putValue(path, value);
        }

        @Override
        public void putList(String path, List<?> value) {
            putValue(path, value);
        }

        @Override
        public void putNull(String path) {
            putValue(path, null);
        }

        /**
         * Walks the dotted path and creates nested maps for missing segments; the last segment
         * overwrites any existing value. put("a.b", 1) then put("a.c", 2) gives {a={b=1, c=2}},
         * while put("a", 1) then put("a.b", 2) is a conflict.
         */
        private void putValue(String path, Object value) {
            List<String> segments = parsePath(path);
            if (segments.getFirst().equals(PROVIDER_METADATA_PATH)) {
                throw new IllegalArgumentException("The '_provider' path is reserved for provider diagnostics");
            }
            LinkedHashMap<String, Object> target = values;
            for (int index = 0; index < segments.size() - 1; index++) {
                String segment = segments.get(index);
                Object existing = target.get(segment);
                if (existing == null) {
                    LinkedHashMap<String, Object> nested = new LinkedHashMap<>();
                    target.put(segment, nested);
                    target = nested;
                } else if (existing instanceof LinkedHashMap<?, ?> map) {
                    @SuppressWarnings("unchecked")
                    LinkedHashMap<String, Object> typed = (LinkedHashMap<String, Object>) map;
                    target = typed;
                } else {
                    throw new IllegalArgumentException("Placeholder path conflicts with an existing value: " + path);
                }
            }
            countEntry();
            target.put(segments.getLast(), safeCopy(value, 0));
        }

        /**
         * Copying the root again also checks depth from the root and refuses a top-level
         * "_provider" key.
         */
        private Map<String, Object> freeze() {
            return (Map<String, Object>) safeCopy(values, 0);
        }

        /**
         * depth is 0 both for the sink root during freeze and for any value passed straight to a
         * put, so a "_provider" key at the top of a putObject map is refused as well.
         */
        private Object safeCopy(Object value, int depth) {
            if (depth > MAX_DEPTH) {
                throw new IllegalArgumentException("Provider data exceeds maximum nesting depth " + MAX_DEPTH);
            }
            if (value == null || value instanceof Boolean) return value;
            if (value instanceof Number number) {
                // Checked through doubleValue, so NaN and infinities fail; any other Number is
                // stored as given.
                double numeric = number.doubleValue();
                if (!Double.isFinite(numeric)) {
                    throw new IllegalArgumentException("Provider numbers must be finite");
                }
                return number;
            }
            if (value instanceof CharSequence text) {
                String copied = text.toString();
                if (copied.length() > MAX_STRING_LENGTH) {
                    throw new IllegalArgumentException("Provider text exceeds " + MAX_STRING_LENGTH + " characters");
                }
                return copied;
            }
            if (value instanceof Enum<?> enumValue) {
                return enumValue.name();
            }
            if (value instanceof Map<?, ?> map) {
                LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    countEntry();
                    // Keys are turned into strings and must pass the segment rules; a null key
                    // becomes "null", which passes.
                    String key = validateSegment(String.valueOf(entry.getKey()));
                    if (depth == 0 && key.equals(PROVIDER_METADATA_PATH)) {
                        throw new IllegalArgumentException("The '_provider' path is reserved for provider diagnostics");
                    }
                    copy.put(key, safeCopy(entry.getValue(), depth + 1));
                }
                return Collections.unmodifiableMap(copy);
            }
            if (value instanceof List<?> list) {
                // The size is checked before copying, so a list of 513 entries fails before any of
                // its elements is counted.
                if (list.size() > MAX_LIST_SIZE) {
                    throw new IllegalArgumentException("Provider list exceeds " + MAX_LIST_SIZE + " entries");
                }
                ArrayList<Object> copy = new ArrayList<>(list.size());
                for (Object entry : list) {
                    countEntry();
                    copy.add(safeCopy(entry, depth + 1));
                }
                return Collections.unmodifiableList(copy);
            }
            throw new IllegalArgumentException(
                "Unsupported provider value type " + value.getClass().getName()
                    + "; use booleans, finite numbers, text, maps, lists, enums, or null");
        }

        private void countEntry() {
            entryCount++;
            if (entryCount > MAX_ENTRIES) {
                throw new IllegalArgumentException("Provider data exceeds " + MAX_ENTRIES + " entries");
            }
        }

        /**
         * Unlike descriptor paths, sink paths take no "[]" marker, because '[' fails the segment
         * check; lists are stored whole through putList.
         */
        private static List<String> parsePath(String path) {
            String normalized = Objects.requireNonNull(path, "path").strip();
            if (normalized.isEmpty() || normalized.length() > 256) {
                throw new IllegalArgumentException("Placeholder path must contain 1-256 characters");
            }
            String[] raw = normalized.split("\\.", -1);
            ArrayList<String> segments = new ArrayList<>(raw.length);
            for (String segment : raw) {
                segments.add(validateSegment(segment));
            }
            if (segments.size() > MAX_DEPTH) {
                throw new IllegalArgumentException("Placeholder path exceeds maximum depth " + MAX_DEPTH);
            }
            return List.copyOf(segments);
        }

        private static String validateSegment(String segment) {
            if (segment.isEmpty() || segment.length() > 64 || !Character.isJavaIdentifierStart(segment.charAt(0))) {
                throw new IllegalArgumentException("Invalid placeholder path segment '" + segment + "'");
            }
            for (int index = 1; index < segment.length(); index++) {
                if (!Character.isJavaIdentifierPart(segment.charAt(index))) {
                    throw new IllegalArgumentException("Invalid placeholder path segment '" + segment + "'");
                }
            }
            return segment;
        }
    }
}
