/*
 * Runs one keyed calculation at a time on a single daemon thread, so callers can poll for its
 * outcome without blocking. request starts work for a new key and cancels the previous task. A
 * generation counter checked under the lock lets only the latest request publish. result and error
 * read the volatile completion and return a value only when it matches the asked key.
 */
package me.fenletro.skyblockcompanion.feature.shards.ui;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import me.fenletro.skyblockcompanion.client.SkyBlockCompanionClient;

final class AsyncPanelAnalysis<K, R> {
    private final Object lock = new Object();
    private final String label;
    private final ExecutorService executor;

    /**
     * Written under the lock but volatile, so needsRequest and the readers can check it without
     * locking.
     */
    private volatile K requestedKey;
    private volatile Completion<K, R> completion;
    private Future<?> task;
    /**
     * Bumped by every request and invalidate; a finished task whose generation no longer matches
     * is discarded even if its key matches again.
     */
    private long generation;

    AsyncPanelAnalysis(String label, String threadName) {
        this.label = label;
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            var thread = new Thread(runnable, threadName);
            thread.setDaemon(true);
            return thread;
        });
    }

    boolean needsRequest(K key) {
        return !Objects.equals(this.requestedKey, key);
    }

    /**
     * Repeating the current key does nothing, so callers can invoke this every frame; a new key
     * clears the old completion so no outdated result is returned.
     */
    void request(K key, Supplier<R> calculation) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(calculation, "calculation");
        synchronized (this.lock) {
            if (Objects.equals(this.requestedKey, key)) {
                return;
            }
            this.requestedKey = key;
            this.completion = null;
            long requestedGeneration = ++this.generation;
            if (this.task != null) {
                // cancel(true) interrupts a running task, and the generation check keeps any late
                // result out regardless.
                this.task.cancel(true);
            }
            this.task = this.executor.submit(() -> this.calculate(requestedGeneration, key, calculation));
        }
    }

    Optional<R> result(K key) {
        Completion<K, R> current = this.completion;
        // A completion holds either a result or a message, so result and error never both return a
        // value for the same key.
        if (current == null || !Objects.equals(current.key(), key) || current.errorMessage() != null) {
            return Optional.empty();
        }
        return Optional.of(current.result());
    }

    Optional<String> error(K key) {
        Completion<K, R> current = this.completion;
        if (current == null || !Objects.equals(current.key(), key) || current.errorMessage() == null) {
            return Optional.empty();
        }
        return Optional.of(current.errorMessage());
    }

    void invalidate() {
        synchronized (this.lock) {
            this.requestedKey = null;
            this.completion = null;
            ++this.generation;
            if (this.task != null) {
                this.task.cancel(true);
                this.task = null;
            }
        }
    }

    void close() {
        this.invalidate();
        this.executor.shutdownNow();
    }

    /**
     * Runs on the worker thread. A null result counts as a failure, and failures are logged and
     * turned into a fixed message that error() returns.
     */
    private void calculate(long requestedGeneration, K key, Supplier<R> calculation) {
        try {
            R result = Objects.requireNonNull(calculation.get(), "analysis result");
            this.publish(requestedGeneration, key, result, null);
        } catch (RuntimeException | LinkageError error) {
            SkyBlockCompanionClient.LOGGER.error("{} failed", this.label, error);
            this.publish(requestedGeneration, key, null, "Calculation failed. Check latest.log for details.");
        }
    }

    private void publish(long requestedGeneration, K key, R result, String errorMessage) {
        synchronized (this.lock) {
            if (requestedGeneration != this.generation || !Objects.equals(this.requestedKey, key)) {
                return;
            }
            this.completion = new Completion<>(key, result, errorMessage);
            this.task = null;
        }
    }

    private record Completion<K, R>(K key, R result, String errorMessage) {
    }
}
