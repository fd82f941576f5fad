/*
 * Contract for a data source fed to ScoreboardDataApi: a unique id and root, a capture policy that
 * defaults to a 100 ms interval, optional placeholder descriptors, and capture, which writes
 * values into the sink.
 */
package me.fenletro.skyblockcompanion.api.scoreboard;

import java.util.List;

import net.minecraft.resources.Identifier;

/** Supplies structured scoreboard placeholder data. */
public interface ScoreboardDataProvider {
    Identifier id();

    String root();

    default ScoreboardCapturePolicy capturePolicy() {
        return ScoreboardCapturePolicy.intervalMillis(100L);
    }

    default List<PlaceholderDescriptor> placeholders() {
        return List.of();
    }

    void capture(ScoreboardCaptureContext context, ScoreboardDataSink sink);
}
