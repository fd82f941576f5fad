/*
 * Splits writes by value kind (booleans, numbers, strings, maps, lists and an explicit null), so
 * each path gets one call that states its type.
 */
package me.fenletro.skyblockcompanion.api.scoreboard;

import java.util.List;
import java.util.Map;

/** Receives a provider's values by dot-separated path during one capture. */
public interface ScoreboardDataSink {
    void put(String path, boolean value);

    void put(String path, Number value);

    void put(String path, String value);

    void putObject(String path, Map<String, ?> value);

    void putList(String path, List<?> value);

    void putNull(String path);
}
