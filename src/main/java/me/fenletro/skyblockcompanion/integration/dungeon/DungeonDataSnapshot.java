/*
 * Holds one immutable snapshot of dungeon run state, combines two snapshots field by field into
 * one, and flattens the result into nested insertion-ordered maps for the HUD text layer. The
 * compact constructors put empty placeholders in place of missing nested parts, turn blank strings
 * into null and copy the party list, so merge and toHudMap can read members without null checks.
 * merge chooses, per field, which input wins, and it ORs the boolean flags while keeping null
 * apart from false. toHudMap then derives a floor number, a mode, a formatted time and a fallback
 * rank from the stored values. Each nested record follows the same pattern of empty, merge and
 * toHudMap.
 */
package me.fenletro.skyblockcompanion.integration.dungeon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.fenletro.skyblockcompanion.feature.hudtext.model.HudDataSnapshot;

/**
 * Boxed fields such as active, deaths or mimicKilled use null to mean unknown, and merge and
 * toHudMap keep that apart from false or zero.
 */
public record DungeonDataSnapshot(
    String source,
    boolean available,
    Boolean active,
    String floor,
    Boolean started,
    Boolean completed,
    Long elapsedSeconds,
    Score score,
    Secrets secrets,
    Integer deaths,
    Integer crypts,
    Boolean mimicKilled,
    Puzzles puzzles,
    PlayerData player,
    List<PartyMember> party,
    Boss boss) {
    public DungeonDataSnapshot {
        // A null or blank source becomes "unavailable", and any other source is stored stripped,
        // so merged source strings never carry stray spaces.
        source = blankToNull(source) == null ? "unavailable" : source.strip();
        floor = blankToNull(floor);
        score = score == null ? Score.empty() : score;
        secrets = secrets == null ? Secrets.empty() : secrets;
        puzzles = puzzles == null ? Puzzles.empty() : puzzles;
        player = player == null ? PlayerData.empty() : player;
        // List.copyOf makes the party unmodifiable and throws NullPointerException on a null
        // element, so no snapshot can hold a null member.
        party = party == null ? List.of() : List.copyOf(party);
        boss = boss == null ? Boss.empty() : boss;
        // A negative elapsed time is stored as unknown, not clamped to zero.
        if (elapsedSeconds != null && elapsedSeconds < 0) {
            elapsedSeconds = null;
        }
    }

    public static DungeonDataSnapshot unavailable(String source) {
        return new DungeonDataSnapshot(
            source, false, null, null, null, null, null, Score.empty(), Secrets.empty(),
            null, null, null, Puzzles.empty(), PlayerData.empty(), List.of(), Boss.empty());
    }

    /**
     * A null argument is treated as an unavailable snapshot. Which input wins depends on the
     * field, so swapping the arguments changes the result.
     */
    public static DungeonDataSnapshot merge(DungeonDataSnapshot skyHanni, DungeonDataSnapshot skyblocker) {
        DungeonDataSnapshot primary = skyHanni == null ? unavailable("skyhanni") : skyHanni;
        DungeonDataSnapshot secondary = skyblocker == null ? unavailable("skyblocker") : skyblocker;
        boolean available = primary.available || secondary.available;
        // Encodes availability as bits: 1 when only the first snapshot is available, 2 when only
        // the second is, and 3 when both are. For example, sources "a" and "b" that are both
        // available give "a+b".
        String mergedSource = switch ((primary.available ? 1 : 0) + (secondary.available ? 2 : 0)) {
            case 3 -> primary.source + "+" + secondary.source;
            case 1 -> primary.source;
            case 2 -> secondary.source;
            default -> "unavailable";
        };
        // The floor prefers the first snapshot, while elapsed time, deaths and crypts prefer the
        // second. The scores, secrets, puzzles, player, party and boss are merged by their own
        // rules.
        return new DungeonDataSnapshot(
            mergedSource,
            available,
            combineBoolean(primary.active, secondary.active),
            first(primary.floor, secondary.floor),
            combineBoolean(primary.started, secondary.started),
            combineBoolean(primary.completed, secondary.completed),
            first(secondary.elapsedSeconds, primary.elapsedSeconds),
            Score.merge(primary.score, secondary.score),
            Secrets.merge(primary.secrets, secondary.secrets),
            first(secondary.deaths, primary.deaths),
            first(secondary.crypts, primary.crypts),
            combineBoolean(secondary.mimicKilled, primary.mimicKilled),
            Puzzles.merge(primary.puzzles, secondary.puzzles),
            PlayerData.merge(primary.player, secondary.player),
            mergeParty(primary.party, secondary.party),
            Boss.merge(primary.boss, secondary.boss));
    }

    /**
     * Worked example: a floor of "Master Mode 7" normalises to "M7", giving floorNumber 7, mode
     * "master" and masterMode true.
     */
    public Map<String, Object> toHudMap(String localPlayerName) {
        String normalizedFloor = normalizeFloor(floor);
        Integer floorNumber = parseFloorNumber(normalizedFloor);
        // masterMode is false for any known floor that does not start with M, even when the prefix
        // is not recognised and mode below ends up null.
        Boolean masterMode = normalizedFloor == null ? null : normalizedFloor.startsWith("M");
        String mode = normalizedFloor == null ? null
            : normalizedFloor.startsWith("M") ? "master"
            : normalizedFloor.startsWith("F") ? "normal"
            : normalizedFloor.startsWith("E") ? "entrance" : null;
        List<Map<String, Object>> partyValues = new ArrayList<>(party.size());
        for (PartyMember member : party) {
            partyValues.add(member.toHudMap(localPlayerName));
        }
        // The keys keep this insertion order in the output, and the elapsed entry is null-safe
        // because formatDuration runs only when seconds are known.
        LinkedHashMap<String, Object> values = object(
            "available", available,
            "active", active,
            "floor", normalizedFloor,
            "floorNumber", floorNumber,
            "mode", mode,
            "masterMode", masterMode,
            "started", started,
            "completed", completed,
            "elapsed", object("seconds", elapsedSeconds,
                "formatted", elapsedSeconds == null ? null : formatDuration(elapsedSeconds)),
            "score", score.toHudMap(),
            "secrets", secrets.toHudMap(),
            "deaths", deaths,
            "crypts", crypts,
            "mimicKilled", mimicKilled,
            "puzzles", puzzles.toHudMap(),
            "player", player.toHudMap(),
            "party", HudDataSnapshot.collectionValue(partyValues, "members"),
            "boss", boss.toHudMap(),
            "source", source);
        return Collections.unmodifiableMap(values);
    }

    /**
     * Members from the second list are entered first, each under a key made by stripping and
     * lower-casing the name. Members from the first list are then merged into a matching entry or
     * appended, so " Alice " and "alice" become one member. Members with a null name are dropped.
     * A repeated name in the second list overwrites the earlier entry in place, while a repeated
     * name in the first list is merged into it.
     */
    private static List<PartyMember> mergeParty(List<PartyMember> primary, List<PartyMember> secondary) {
        LinkedHashMap<String, PartyMember> merged = new LinkedHashMap<>();
        for (PartyMember member : secondary) {
            if (member != null && member.name() != null) {
                merged.put(normalizeName(member.name()), member);
            }
        }
        for (PartyMember member : primary) {
            if (member != null && member.name() != null) {
                String key = normalizeName(member.name());
                // Map.merge passes the existing value (from the second list) first, so the lambda
                // swaps the arguments to hand PartyMember.merge the first-list member as its
                // primary.
                merged.merge(key, member, (secondaryMember, primaryMember) -> PartyMember.merge(primaryMember, secondaryMember));
            }
        }
        return List.copyOf(merged.values());
    }

    private static String normalizeFloor(String value) {
        String floor = blankToNull(value);
        if (floor == null) {
            return null;
        }
        // The phrase replacements must run before the character filter. Otherwise "MASTER MODE 7"
        // would be filtered letter by letter into "MEME7". As written, it becomes "M 7" and then
        // "M7", and "Floor 3" becomes "F3".
        String normalized = floor.toUpperCase(Locale.ROOT)
            .replace("MASTER MODE", "M")
            .replace("FLOOR", "F")
            .replaceAll("[^EFM0-9]", "");
        // If nothing survives the filter, such as for a floor like "???", the stripped original
        // text is kept so the HUD still shows something.
        return normalized.isBlank() ? floor.strip() : normalized;
    }

    private static Integer parseFloorNumber(String floor) {
        if (floor == null) {
            return null;
        }
        // Concatenates every digit in the string, for example "M7" gives 7. A digit run too long
        // for an int fails to parse and yields null.
        String digits = floor.replaceAll("\\D", "");
        if (digits.isBlank()) {
            // An entrance floor carries no digits after normalising, since "Entrance" becomes
            // "EE", so it is reported as floor 0.
            return floor.startsWith("E") ? 0 : null;
        }
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * For example, 3725 seconds gives "1:02:05" and 125 seconds gives "2:05". The hour field
     * appears only when it is non-zero.
     */
    private static String formatDuration(long seconds) {
        long safe = Math.max(0L, seconds);
        long hours = safe / 3600L;
        long minutes = (safe % 3600L) / 60L;
        long remainingSeconds = safe % 60L;
        return hours > 0L
            ? "%d:%02d:%02d".formatted(hours, minutes, remainingSeconds)
            : "%d:%02d".formatted(minutes, remainingSeconds);
    }

    /**
     * Thresholds are inclusive lower bounds: 300 gives "S+", 299 gives "S", 230 gives "A", and
     * anything below 100 gives "D".
     */
    private static String rankFor(Integer score) {
        if (score == null) {
            return null;
        }
        if (score >= 300) {
            return "S+";
        }
        if (score >= 270) {
            return "S";
        }
        if (score >= 230) {
            return "A";
        }
        if (score >= 160) {
            return "B";
        }
        if (score >= 100) {
            return "C";
        }
        return "D";
    }

    /**
     * Null maps to the empty string, but mergeParty only calls this for non-null names.
     */
    private static String normalizeName(String name) {
        return name == null ? "" : name.strip().toLowerCase(Locale.ROOT);
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * Returns true if either value is true, false if at least one is known and neither is true,
     * and null only when both are null.
     */
    private static Boolean combineBoolean(Boolean first, Boolean second) {
        if (Boolean.TRUE.equals(first) || Boolean.TRUE.equals(second)) {
            return true;
        }
        return first == null && second == null ? null : false;
    }

    private static <T> T first(T preferred, T fallback) {
        return preferred != null ? preferred : fallback;
    }

    /**
     * Takes alternating key and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key overwrites its value but
     * keeps its first position.
     */
    private static LinkedHashMap<String, Object> object(Object... entries) {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        for (int index = 0; index < entries.length; index += 2) {
            values.put(String.valueOf(entries[index]), entries[index + 1]);
        }
        return values;
    }

    public record Score(Boolean available, Integer total, Integer skill, Integer exploration, Integer speed, Integer bonus, String rank, Integer projected) {
        public static Score empty() {
            return new Score(false, null, null, null, null, null, null, null);
        }

        /**
         * Each component prefers the second score. projected falls back from the second projection
         * to the first projection to the merged total, and rank falls back to rankFor(projected).
         * For example, a total of 275 with no projection or rank gives projected 275 and rank "S".
         */
        static Score merge(Score primary, Score secondary) {
            Score left = primary == null ? empty() : primary;
            Score right = secondary == null ? empty() : secondary;
            Integer total = first(right.total, left.total);
            Integer projected = first(right.projected, first(left.projected, total));
            return new Score(
                Boolean.TRUE.equals(left.available) || Boolean.TRUE.equals(right.available),
                total,
                first(right.skill, left.skill),
                first(right.exploration, left.exploration),
                first(right.speed, left.speed),
                first(right.bonus, left.bonus),
                first(right.rank, first(left.rank, rankFor(projected))),
                projected);
        }

        Map<String, Object> toHudMap() {
            // The rank is derived only when none is stored, using projected if present and
            // otherwise total.
            String effectiveRank = rank == null ? rankFor(projected != null ? projected : total) : rank;
            return Collections.unmodifiableMap(object(
                "available", Boolean.TRUE.equals(available),
                "total", total,
                "skill", skill,
                "exploration", exploration,
                "speed", speed,
                "bonus", bonus,
                "rank", effectiveRank,
                "projected", projected));
        }
    }

    public record Secrets(Boolean available, Integer found, Integer total, Integer required, Double percentage) {
        /**
         * A NaN or infinite percentage is discarded. A missing percentage is derived when both
         * counts are known and total is positive, for example 12 of 40 gives 30.0.
         */
        public Secrets {
            if (percentage != null && !Double.isFinite(percentage)) {
                percentage = null;
            }
            if (percentage == null && found != null && total != null && total > 0) {
                percentage = found * 100.0D / total;
            }
        }

        public static Secrets empty() {
            return new Secrets(false, null, null, null, null);
        }

        /**
         * Prefers the second snapshot per field. Because the constructor runs again, a merged
         * result with no percentage from either side gets one derived from the merged found and
         * total.
         */
        static Secrets merge(Secrets primary, Secrets secondary) {
            Secrets left = primary == null ? empty() : primary;
            Secrets right = secondary == null ? empty() : secondary;
            return new Secrets(
                Boolean.TRUE.equals(left.available) || Boolean.TRUE.equals(right.available),
                first(right.found, left.found),
                first(right.total, left.total),
                first(right.required, left.required),
                first(right.percentage, left.percentage));
        }

        Map<String, Object> toHudMap() {
            return Collections.unmodifiableMap(object(
                "available", Boolean.TRUE.equals(available),
                "found", found,
                "total", total,
                "required", required,
                "percentage", percentage));
        }
    }

    public record Puzzles(Integer completed, Integer failed) {
        public static Puzzles empty() {
            return new Puzzles(null, null);
        }

        /**
         * Both counts prefer the second snapshot, and each stays null when neither side knows it.
         */
        static Puzzles merge(Puzzles primary, Puzzles secondary) {
            Puzzles left = primary == null ? empty() : primary;
            Puzzles right = secondary == null ? empty() : secondary;
            return new Puzzles(first(right.completed, left.completed), first(right.failed, left.failed));
        }

        Map<String, Object> toHudMap() {
            return Collections.unmodifiableMap(object("completed", completed, "failed", failed));
        }
    }

    public record PlayerData(Boolean available, String dungeonClass, Integer classLevel, Integer milestone, Integer secrets) {
        public PlayerData {
            dungeonClass = blankToNull(dungeonClass);
        }

        public static PlayerData empty() {
            return new PlayerData(false, null, null, null, null);
        }

        /**
         * Unlike Score and Secrets, the player fields prefer the first snapshot, falling back to
         * the second.
         */
        static PlayerData merge(PlayerData primary, PlayerData secondary) {
            PlayerData left = primary == null ? empty() : primary;
            PlayerData right = secondary == null ? empty() : secondary;
            return new PlayerData(
                Boolean.TRUE.equals(left.available) || Boolean.TRUE.equals(right.available),
                first(left.dungeonClass, right.dungeonClass),
                first(left.classLevel, right.classLevel),
                first(left.milestone, right.milestone),
                first(left.secrets, right.secrets));
        }

        Map<String, Object> toHudMap() {
            return Collections.unmodifiableMap(object(
                "available", Boolean.TRUE.equals(available),
                "class", dungeonClass,
                "classLevel", classLevel,
                "milestone", milestone,
                "secrets", secrets));
        }
    }

    public record PartyMember(String name, String uuid, String dungeonClass, Integer classLevel, Boolean alive,
                              Boolean leader, Integer milestone, Integer secrets, Double health,
                              Double maxHealth, Boolean available) {
        public PartyMember {
            name = blankToNull(name);
            uuid = blankToNull(uuid);
            dungeonClass = blankToNull(dungeonClass);
        }

        /**
         * If either member is null the other is returned unchanged, and null is returned if both
         * are. Name, class, level, leader, milestone and secrets prefer the first member, while
         * uuid, alive, health and maxHealth prefer the second.
         */
        static PartyMember merge(PartyMember primary, PartyMember secondary) {
            PartyMember left = primary == null ? secondary : primary;
            PartyMember right = secondary == null ? primary : secondary;
            if (left == null) {
                return null;
            }
            if (right == null) {
                return left;
            }
            return new PartyMember(
                first(left.name, right.name),
                first(right.uuid, left.uuid),
                first(left.dungeonClass, right.dungeonClass),
                first(left.classLevel, right.classLevel),
                first(right.alive, left.alive),
                first(left.leader, right.leader),
                first(left.milestone, right.milestone),
                first(left.secrets, right.secrets),
                first(right.health, left.health),
                first(right.maxHealth, left.maxHealth),
                Boolean.TRUE.equals(left.available) || Boolean.TRUE.equals(right.available));
        }

        Map<String, Object> toHudMap(String localPlayerName) {
            // The comparison ignores case but not surrounding spaces, so a local name with padding
            // never matches.
            boolean localPlayer = localPlayerName != null
                && name != null
                && name.equalsIgnoreCase(localPlayerName);
            // dead is the inverse of alive and stays null when alive is unknown.
            Boolean dead = alive == null ? null : !alive;
            // When available is unknown, it falls back to whether the member has a name.
            return Collections.unmodifiableMap(object(
                "name", name,
                "uuid", uuid,
                "class", dungeonClass,
                "classLevel", classLevel,
                "alive", alive,
                "dead", dead,
                "leader", leader,
                "localPlayer", localPlayer,
                "milestone", milestone,
                "secrets", secrets,
                "health", health,
                "maxHealth", maxHealth,
                "available", available != null ? available : name != null));
        }
    }

    public record Boss(Boolean active, String name, String phase) {
        public Boss {
            name = blankToNull(name);
            phase = blankToNull(phase);
        }

        public static Boss empty() {
            return new Boss(false, null, null);
        }

        /**
         * Name and phase prefer the first snapshot, and the boss counts as active if either side
         * reports it.
         */
        static Boss merge(Boss primary, Boss secondary) {
            Boss left = primary == null ? empty() : primary;
            Boss right = secondary == null ? empty() : secondary;
            return new Boss(
                Boolean.TRUE.equals(left.active) || Boolean.TRUE.equals(right.active),
                first(left.name, right.name),
                first(left.phase, right.phase));
        }

        /**
         * An unknown active flag is reported as false.
         */
        Map<String, Object> toHudMap() {
            return Collections.unmodifiableMap(object(
                "active", Boolean.TRUE.equals(active),
                "name", name,
                "phase", phase));
        }
    }
}
