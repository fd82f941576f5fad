/*
 * Reports whether the current fusion step's inputs are on hand and flattens that into an
 * unmodifiable map for the HUD. Every derived value comes from the per-input statuses, which are
 * copied into an immutable list at construction so the counts stay consistent.
 */
package me.fenletro.skyblockcompanion.feature.progression.queue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record FusionQueueReadiness(
        boolean applicable,
        List<FusionQueueInputStatus> inputs,
        String summary
) {
    public FusionQueueReadiness {
        inputs = List.copyOf(Objects.requireNonNullElse(inputs, List.of()));
        summary = Objects.requireNonNullElse(summary, "");
    }

    public static FusionQueueReadiness unavailable(String summary) {
        return new FusionQueueReadiness(false, List.of(), summary);
    }

    public boolean ready() {
        // An applicable result with no inputs is not ready, so a step with nothing listed never
        // shows as ready.
        return applicable && !inputs.isEmpty() && inputs.stream().allMatch(FusionQueueInputStatus::ready);
    }

    public int missingInputTypeCount() {
        return (int) inputs.stream().filter(input -> !input.ready()).count();
    }

    public int missingShardCount() {
        // Summed as long and capped at Integer.MAX_VALUE so that large shortfalls across inputs
        // cannot overflow into a negative count.
        long missing = inputs.stream().mapToLong(FusionQueueInputStatus::missing).sum();
        return missing >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) missing;
    }

    public Map<String, Object> toHudData() {
        LinkedHashMap<String, Object> value = new LinkedHashMap<>();
        value.put("inputsReady", ready());
        value.put("inputSummary", summary);
        value.put("missingInputTypeCount", missingInputTypeCount());
        value.put("missingShardCount", missingShardCount());

        var inputValues = new ArrayList<Map<String, Object>>();
        for (FusionQueueInputStatus input : inputs) {
            // Map.of rejects null values; the input status constructor has already replaced a null
            // key or name.
            inputValues.add(Map.of(
                    "key", input.shardKey(),
                    "name", input.shardName(),
                    "owned", input.owned(),
                    "required", input.required(),
                    "missing", input.missing(),
                    "ready", input.ready()
            ));
        }
        value.put("inputs", List.copyOf(inputValues));
        return Collections.unmodifiableMap(value);
    }
}
