/*
 * Holds one scoreboard profile: when it activates, its priority, its title and which sections and
 * rows it shows. The built-in defaults are built through baseProfile, and locationProfile builds a
 * location-match activation expression for most of them. copy() gives a deep, capped copy and ends
 * by calling sanitize(), which repairs fields in place. sanitize() rewrites sectionIds, but it
 * only replaces null sections and rows lists. Those entries are cleaned by their own copy() or
 * sanitize().
 */
package me.fenletro.skyblockcompanion.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public final class ScoreboardProfileConfig {
    /**
     * A random UUID by default, so a new profile has a distinct id unless one is assigned.
     */
    public String id = UUID.randomUUID().toString();
    public String name = "Scoreboard profile";
    public boolean enabled = true;
    public boolean globalFallback = false;
    public int priority = 100;
    public String activationExpression = "true";
    public String titleTemplate = "<gold><bold>SkyBlock</bold></gold>";
    /**
     * Plain section ids, kept separate from the inline sections list below. sanitize() can filter
     * them against a set of known ids.
     */
    public List<String> sectionIds = new ArrayList<>();
    public List<ScoreboardSectionConfig> sections = new ArrayList<>();
    public List<ScoreboardRowConfig> rows = new ArrayList<>();

    /**
     * Returns a deep copy. Null entries are dropped and the lists are capped at 128 section ids,
     * 128 sections and 512 rows. Each section and row is copied through its own copy(), which
     * sanitizes it.
     */
    public ScoreboardProfileConfig copy() {
        var copy = new ScoreboardProfileConfig();
        copy.id = this.id;
        copy.name = this.name;
        copy.enabled = this.enabled;
        copy.globalFallback = this.globalFallback;
        copy.priority = this.priority;
        copy.activationExpression = this.activationExpression;
        copy.titleTemplate = this.titleTemplate;
        copy.sectionIds = this.sectionIds == null ? new ArrayList<>() : this.sectionIds.stream()
                .filter(Objects::nonNull)
                .limit(128L)
                .collect(Collectors.toCollection(ArrayList::new));
        copy.sections = this.sections == null ? new ArrayList<>() : this.sections.stream()
                .filter(Objects::nonNull)
                .limit(128L)
                .map(ScoreboardSectionConfig::copy).collect(Collectors.toCollection(ArrayList::new));
        copy.rows = this.rows == null ? new ArrayList<>() : this.rows.stream()
                .filter(Objects::nonNull)
                .limit(512L)
                .map(ScoreboardRowConfig::copy).collect(Collectors.toCollection(ArrayList::new));
        // Set.of() is empty, so section ids are cleaned and de-duplicated but not checked against
        // any known sections.
        copy.sanitize(Set.of());
        return copy;
    }

    /**
     * Wraps the 15 built-in profiles in an ArrayList so callers can add or remove entries; the
     * List.of result alone would be immutable. Priorities run from 0 (global) up to 3,000
     * (dungeon).
     */
    public static List<ScoreboardProfileConfig> defaultProfiles() {
        return new ArrayList<>(List.of(globalDefault(), lobbyDefault(), dungeonDefault(), gardenDefault(),
                riftDefault(), miningDefault(), kuudraDefault(), crimsonIsleDefault(), jerrysWorkshopDefault(),
                privateIslandDefault(), hubDefault(), foragingDefault(), endDefault(), spidersDenDefault(),
                barnDefault()));
    }

    /**
     * Uses priority 0 and the expression "true", and is the only built-in profile marked as the
     * global fallback.
     */
    public static ScoreboardProfileConfig globalDefault() {
        var profile = baseProfile("global", "Global", 0, "true");
        profile.globalFallback = true;
        return profile;
    }

    public static ScoreboardProfileConfig lobbyDefault() {
        return baseProfile("lobby", "SkyBlock Lobby", 1_700, "location.inLobby || server.lobby");
    }

    public static ScoreboardProfileConfig dungeonDefault() {
        return baseProfile("dungeon", "Dungeon", 3_000, "dungeon.active || skyblock.inDungeon");
    }

    public static ScoreboardProfileConfig gardenDefault() {
        return locationProfile("garden", "Garden", 2_700, "garden");
    }

    public static ScoreboardProfileConfig riftDefault() {
        return locationProfile("rift", "Rift", 2_800, "rift");
    }

    public static ScoreboardProfileConfig miningDefault() {
        return locationProfile("mining", "Mining", 2_600,
                "dwarven", "crystal hollows", "mineshaft", "mines of divan", "mithril deposits");
    }

    public static ScoreboardProfileConfig kuudraDefault() {
        return locationProfile("kuudra", "Kuudra", 2_900, "kuudra");
    }

    public static ScoreboardProfileConfig crimsonIsleDefault() {
        return locationProfile("crimson_isle", "Crimson Isle", 2_500,
                "crimson isle", "scarleton", "barbarian outpost", "mage outpost", "burning desert", "dojo");
    }

    public static ScoreboardProfileConfig jerrysWorkshopDefault() {
        return locationProfile("jerrys_workshop", "Jerry's Workshop", 2_400,
                "jerry's workshop", "winter island");
    }

    public static ScoreboardProfileConfig privateIslandDefault() {
        return locationProfile("private_island", "Private Island", 1_900, "private island", "your island");
    }

    public static ScoreboardProfileConfig hubDefault() {
        return locationProfile("hub", "Hub", 1_800, "hub");
    }

    public static ScoreboardProfileConfig foragingDefault() {
        return locationProfile("foraging", "Foraging", 2_300,
                "galatea", "the park", "torrhus", "safari");
    }

    public static ScoreboardProfileConfig endDefault() {
        return locationProfile("the_end", "The End", 2_200,
                "the end", "dragon's nest", "void sepulture");
    }

    public static ScoreboardProfileConfig spidersDenDefault() {
        return locationProfile("spiders_den", "Spider's Den", 2_100, "spider's den", "arachne");
    }

    public static ScoreboardProfileConfig barnDefault() {
        return locationProfile("the_barn", "The Barn", 2_000,
                "the barn", "mushroom desert", "trapper's den");
    }

    /**
     * Builds one contains() check per fragment, joined with ||. For example, "spider's den" and
     * "arachne" give (server.map ?? location.name ?? skyblock.area ?? '').contains('spider\'s
     * den') || (…).contains('arachne'). The ?? chain uses the first of server.map, location.name
     * and skyblock.area that is present, or '' when none is.
     */
    private static ScoreboardProfileConfig locationProfile(String id, String name, int priority, String... fragments) {
        String source = "(server.map ?? location.name ?? skyblock.area ?? '')";
        var expression = new StringBuilder();
        for (String fragment : fragments) {
            if (!expression.isEmpty()) {
                expression.append(" || ");
            }
            // Single quotes inside a fragment are backslash-escaped so they don't end the quoted
            // literal early.
            expression.append(source).append(".contains('")
                    .append(fragment.replace("'", "\\'"))
                    .append("')");
        }
        return baseProfile(id, name, priority, expression.toString());
    }

    /**
     * Sets globalFallback to false explicitly and takes the default section ids for this id from
     * ScoreboardConfig. The inline sections and rows stay empty. No sanitize runs here.
     */
    private static ScoreboardProfileConfig baseProfile(String id, String name, int priority,
                                                       String activationExpression) {
        var profile = new ScoreboardProfileConfig();
        profile.id = id;
        profile.name = name;
        profile.globalFallback = false;
        profile.priority = priority;
        profile.activationExpression = activationExpression;
        // Prefer the SkyHanni title template, then the scoreboard title, then a built-in default.
        profile.titleTemplate = "${skyhanni.scoreboard.elements.title.first.template ?? scoreboard.titleTemplate ?? '<yellow><bold>SKYBLOCK</bold></yellow>'}";
        profile.sectionIds = ScoreboardConfig.defaultSectionIds(id);
        return profile;
    }

    public void sanitize(Set<String> validSectionIds) {
        this.id = ScoreboardConfigLimits.id(this.id);
        this.name = ScoreboardConfigLimits.nonBlank(this.name, "Scoreboard profile", 128);
        // A priority of 250,000 becomes 100,000, and -200,000 becomes -100,000.
        this.priority = Math.clamp(this.priority, -100_000, 100_000);
        this.activationExpression = ScoreboardConfigLimits.nonBlank(
                this.activationExpression, "true", 4_096);
        this.titleTemplate = ScoreboardConfigLimits.text(this.titleTemplate, 8_192);
        if (this.sectionIds == null) {
            this.sectionIds = new ArrayList<>();
        }
        // A null list is treated as empty. Nulls and blanks are skipped, at most 128 ids are kept,
        // and duplicates are compared after text cleanup. With ["a", null, "a", "b"] and valid ids
        // {"b"}, the result is ["b"]. With an empty valid set it is ["a", "b"].
        var cleanIds = new ArrayList<String>(Math.min(this.sectionIds.size(), 128));
        var seen = new HashSet<String>();
        for (String sectionId : this.sectionIds) {
            if (sectionId == null || cleanIds.size() >= 128) {
                continue;
            }
            String clean = ScoreboardConfigLimits.text(sectionId, 128);
            if (!clean.isBlank() && seen.add(clean)
                    && (validSectionIds.isEmpty() || validSectionIds.contains(clean))) {
                cleanIds.add(clean);
            }
        }
        this.sectionIds = cleanIds;
        if (this.sections == null) {
            this.sections = new ArrayList<>();
        }
        if (this.rows == null) {
            this.rows = new ArrayList<>();
        }
    }
}
