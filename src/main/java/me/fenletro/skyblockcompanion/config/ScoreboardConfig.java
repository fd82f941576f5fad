/*
 * Holds the saved settings for a custom scoreboard overlay: placement, styling, one shared list of
 * sections, and profiles that point at those sections by id. copy() builds a deep, capped copy and
 * sanitizes it, and replaceWith() adopts such a copy field by field. sanitize() clamps the numeric
 * settings and then either rebuilds the built-in defaults, when the stored defaults revision is
 * old, or moves legacy per-profile sections and rows into the shared list. It then drops nulls,
 * makes ids unique and keeps at most one fallback profile. Private factories build the default
 * sections, whose rows are template strings with visibility expressions, and most of them repeat
 * over element line lists.
 */
package me.fenletro.skyblockcompanion.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/** User-authored SkyBlock Companion scoreboard. */
public final class ScoreboardConfig {
    /**
     * These three legacy ids are read only by usesLegacyBuiltInLayout, to recognise profiles that
     * still use an old three-section layout.
     */
    static final String LEGACY_COMMON_SECTION_ID = "common_overview";
    static final String LEGACY_GLOBAL_CONTENT_SECTION_ID = "global_content";
    static final String LEGACY_DUNGEON_CONTENT_SECTION_ID = "dungeon_content";
    static final String LOBBY_SECTION_ID = "default_lobby";
    static final String CONTEXT_SECTION_ID = "default_context";
    static final String BALANCES_SECTION_ID = "default_balances";
    static final String OBJECTIVES_SECTION_ID = "default_objectives";
    static final String ACCOUNT_SECTION_ID = "default_account";
    static final String RAW_FALLBACK_SECTION_ID = "default_raw_fallback";
    static final String DUNGEON_RUN_SECTION_ID = "default_dungeon_run";
    static final String DUNGEON_PARTY_SECTION_ID = "default_dungeon_party";
    static final String FOOTER_SECTION_ID = "common_footer";
    static final String EVENT_SECTION_PREFIX = "default_events_";
    /**
     * A ${...} expression whose ?? chain tries the first title element, then a scoreboard title
     * template, and finally a literal bold title; upgradeTitle installs it on default profiles.
     */
    static final String DEFAULT_TITLE_TEMPLATE =
            "${skyhanni.scoreboard.elements.title.first.template ?? scoreboard.titleTemplate ?? '<yellow><bold>SKYBLOCK</bold></yellow>'}";
    /**
     * Any config whose defaultsRevision is below this value has its sections and profiles replaced
     * wholesale by sanitize, which then stamps this value.
     */
    private static final int CURRENT_DEFAULTS_REVISION = 6;

    /**
     * Starts at 0, so even a freshly built instance counts as outdated until sanitize runs and
     * rebuilds its defaults.
     */
    public int defaultsRevision = 0;
    public boolean enabled = true;
    public boolean hideWithDebugScreen = true;
    public boolean hideVanillaScoreboard = true;
    /**
     * sanitize clamps this to 0.05..60 seconds and resets non-finite values to 0.25.
     */
    public double defaultRefreshSeconds = 0.25;
    public ScoreboardAnchor anchor = ScoreboardAnchor.TOP_RIGHT;
    public int x = 6;
    public int y = 6;
    public float scale = 1F;
    public boolean shadow = true;
    public boolean background = true;
    public int backgroundColor = 0xA0000000;
    public int padding = 4;
    public int rowSpacing = 1;
    /**
     * A value of zero or below is kept as 0 by sanitize; positive values are clamped to 64..2048.
     */
    public int maximumWidth = 240;
    public int maximumHeight = 0;
    public boolean clipOverflow = true;
    /**
     * The initializers build the full default layout, so a new instance already has sections and
     * profiles before it is sanitized.
     */
    public List<ScoreboardSectionConfig> sections = defaultSections();
    public List<ScoreboardProfileConfig> profiles = ScoreboardProfileConfig.defaultProfiles();

    /**
     * Copies every scalar field, then copies each list element through its own copy(), skipping
     * nulls and keeping only the first 256 sections and 64 profiles. It sanitizes the result
     * before returning it. Because sanitize runs on the copy, a source whose defaultsRevision is
     * below the current revision yields default sections and profiles rather than its own.
     */
    public ScoreboardConfig copy() {
        ScoreboardConfig copy = new ScoreboardConfig();
        copy.defaultsRevision = defaultsRevision;
        copy.enabled = enabled;
        copy.hideWithDebugScreen = hideWithDebugScreen;
        copy.hideVanillaScoreboard = hideVanillaScoreboard;
        copy.defaultRefreshSeconds = defaultRefreshSeconds;
        copy.anchor = anchor;
        copy.x = x;
        copy.y = y;
        copy.scale = scale;
        copy.shadow = shadow;
        copy.background = background;
        copy.backgroundColor = backgroundColor;
        copy.padding = padding;
        copy.rowSpacing = rowSpacing;
        copy.maximumWidth = maximumWidth;
        copy.maximumHeight = maximumHeight;
        copy.clipOverflow = clipOverflow;
        // These limits match the caps sanitize applies, so sanitize never has to trim again.
        copy.sections = sections == null
                ? new ArrayList<>()
                : sections.stream().filter(Objects::nonNull).limit(256)
                .map(ScoreboardSectionConfig::copy)
                .collect(Collectors.toCollection(ArrayList::new));
        copy.profiles = profiles == null
                ? new ArrayList<>()
                : profiles.stream().filter(Objects::nonNull).limit(64)
                .map(ScoreboardProfileConfig::copy)
                .collect(Collectors.toCollection(ArrayList::new));
        copy.sanitize();
        return copy;
    }

    /**
     * Takes every value from a sanitized copy instead of from source, so this object ends up
     * normalized and holds lists built by copy(). A null source yields an unsanitized new instance
     * whose defaultsRevision is 0, so the next sanitize call rebuilds the defaults.
     */
    public void replaceWith(ScoreboardConfig source) {
        ScoreboardConfig copy = source == null ? new ScoreboardConfig() : source.copy();
        defaultsRevision = copy.defaultsRevision;
        enabled = copy.enabled;
        hideWithDebugScreen = copy.hideWithDebugScreen;
        hideVanillaScoreboard = copy.hideVanillaScoreboard;
        defaultRefreshSeconds = copy.defaultRefreshSeconds;
        anchor = copy.anchor;
        x = copy.x;
        y = copy.y;
        scale = copy.scale;
        shadow = copy.shadow;
        background = copy.background;
        backgroundColor = copy.backgroundColor;
        padding = copy.padding;
        rowSpacing = copy.rowSpacing;
        maximumWidth = copy.maximumWidth;
        maximumHeight = copy.maximumHeight;
        clipOverflow = copy.clipOverflow;
        sections = copy.sections;
        profiles = copy.profiles;
    }

    /**
     * Normalizes the config in place. Order matters here: the sections must be final before the
     * profiles are checked, because each profile is sanitized against the set of section ids that
     * survived.
     */
    public void sanitize() {
        // Math.clamp would pass NaN straight through and would turn infinity into 60, so
        // non-finite values are reset to 0.25 first.
        if (!Double.isFinite(defaultRefreshSeconds)) defaultRefreshSeconds = 0.25;
        // For example, 0.01 becomes 0.05 and 120 becomes 60.
        defaultRefreshSeconds = Math.clamp(defaultRefreshSeconds, 0.05, 60.0);
        if (anchor == null) anchor = ScoreboardAnchor.TOP_RIGHT;
        x = Math.max(0, x);
        y = Math.max(0, y);
        if (!Float.isFinite(scale)) scale = 1F;
        scale = Math.clamp(scale, 0.25F, 4F);
        padding = Math.clamp(padding, 0, 32);
        rowSpacing = Math.clamp(rowSpacing, 0, 16);
        // For example, 30 becomes 64, 5000 becomes 2048, and -1 becomes 0.
        maximumWidth = maximumWidth <= 0 ? 0 : Math.clamp(maximumWidth, 64, 2048);
        maximumHeight = maximumHeight <= 0 ? 0 : Math.clamp(maximumHeight, 32, 2048);
        if (profiles == null) profiles = new ArrayList<>();
        if (sections == null) sections = new ArrayList<>();

        // An outdated revision throws away every user section and profile. Only a current revision
        // keeps user data and runs the legacy migration.
        boolean replaceDefaults = defaultsRevision < CURRENT_DEFAULTS_REVISION;
        if (replaceDefaults) {
            sections = defaultSections();
            profiles = ScoreboardProfileConfig.defaultProfiles();
        } else {
            migrateLegacyProfileContent();
        }

        // Sections are capped at 256; any nulls and any sections beyond the cap are dropped.
        ArrayList<ScoreboardSectionConfig> sanitizedSections = new ArrayList<>(Math.min(sections.size(), 256));
        Set<String> sectionIds = new HashSet<>();
        for (ScoreboardSectionConfig section : sections) {
            if (section == null || sanitizedSections.size() >= 256) continue;
            // The section sanitizes itself before its id is checked. A section whose id was
            // already seen then gets random UUIDs until one is unused, so the first occurrence
            // keeps the id that profiles refer to.
            section.sanitize();
            while (!sectionIds.add(section.id)) section.id = UUID.randomUUID().toString();
            sanitizedSections.add(section);
        }
        // If no section survived, the defaults are used instead, and the id set is rebuilt from
        // them so that profile sanitizing sees valid ids.
        if (sanitizedSections.isEmpty()) {
            sanitizedSections.addAll(defaultSections());
            sectionIds.clear();
            sanitizedSections.forEach(section -> sectionIds.add(section.id));
        }
        sections = sanitizedSections;

        ArrayList<ScoreboardProfileConfig> sanitizedProfiles = new ArrayList<>(Math.min(profiles.size(), 64));
        Set<String> profileIds = new HashSet<>();
        boolean foundFallback = false;
        for (ScoreboardProfileConfig profile : profiles) {
            // Profiles are capped at 64 in the same way as sections, and duplicate profile ids are
            // replaced with random UUIDs.
            if (profile == null || sanitizedProfiles.size() >= 64) continue;
            profile.sanitize(sectionIds);
            while (!profileIds.add(profile.id)) profile.id = UUID.randomUUID().toString();
            // Only the first profile flagged as global fallback keeps the flag. For example, if A
            // and B are both flagged, B is cleared.
            if (profile.globalFallback) {
                if (foundFallback) profile.globalFallback = false;
                else foundFallback = true;
            }
            sanitizedProfiles.add(profile);
        }
        // An empty result is replaced by the default profiles; if none of the kept profiles was
        // flagged, the first one becomes the fallback.
        if (sanitizedProfiles.isEmpty()) {
            sanitizedProfiles.addAll(ScoreboardProfileConfig.defaultProfiles());
            foundFallback = true;
        } else if (!foundFallback) {
            sanitizedProfiles.getFirst().globalFallback = true;
        }
        profiles = sanitizedProfiles;
        // Stamping the current revision means later sanitize calls keep user data and take the
        // migration path.
        defaultsRevision = CURRENT_DEFAULTS_REVISION;
    }

    /**
     * Moves each profile's legacy sections and rows into the shared sections list and records the
     * new ids in profile.sectionIds. Rows tagged with a legacy section's id go into that section.
     * All other rows go into one new "<profileId>_content" section. For example, profile "main"
     * with section s1 and rows r1(s1), r2(blank) and r3(x) gives s1 holding [r1] and main_content
     * holding [r2, r3]. The legacy lists are emptied afterwards, so a second run changes nothing.
     */
    private void migrateLegacyProfileContent() {
        // Seeds the used ids with the existing shared sections so migrated ids cannot collide with
        // them; null or blank ids are not reserved.
        Set<String> usedSectionIds = new HashSet<>();
        for (ScoreboardSectionConfig section : sections)
            if (section != null && section.id != null && !section.id.isBlank()) usedSectionIds.add(section.id);

        for (ScoreboardProfileConfig profile : profiles) {
            if (profile == null) continue;
            if (profile.sectionIds == null) profile.sectionIds = new ArrayList<>();
            List<ScoreboardSectionConfig> legacySections = profile.sections == null
                    ? List.of() : new ArrayList<>(profile.sections);
            List<ScoreboardRowConfig> legacyRows = profile.rows == null
                    ? List.of() : new ArrayList<>(profile.rows);
            // A profile with no legacy content is left unchanged, apart from a null sectionIds
            // list becoming empty.
            if (legacySections.isEmpty() && legacyRows.isEmpty()) continue;

            // The LinkedHashMap keeps the first-seen order of section ids, so rows that no legacy
            // section claims are appended in that order.
            Map<String, List<ScoreboardRowConfig>> assigned = new LinkedHashMap<>();
            ArrayList<ScoreboardRowConfig> unassigned = new ArrayList<>();
            for (ScoreboardRowConfig row : legacyRows) {
                if (row == null) continue;
                if (row.sectionId != null && !row.sectionId.isBlank())
                    assigned.computeIfAbsent(row.sectionId, ignored -> new ArrayList<>()).add(row);
                else
                    unassigned.add(row);
            }
            for (ScoreboardSectionConfig legacy : legacySections) {
                if (legacy == null) continue;
                ScoreboardSectionConfig migrated = legacy.copy();
                // The migrated section may be renamed to stay unique, but its rows are still
                // matched below by the original legacy id.
                migrated.id = uniqueSectionId(migrated.id, usedSectionIds);
                // Removing the entry stops these rows from also landing in the profile's content
                // section.
                migrated.rows = copyRows(assigned.remove(legacy.id));
                sections.add(migrated);
                profile.sectionIds.add(migrated.id);
            }
            // Rows tagged with an id that no legacy section has are added after the untagged rows.
            assigned.values().forEach(unassigned::addAll);
            if (!unassigned.isEmpty()) {
                ScoreboardSectionConfig content = new ScoreboardSectionConfig();
                // The content section id is derived from the profile id and made unique, getting a
                // random UUID if taken.
                content.id = uniqueSectionId(profile.id + "_content", usedSectionIds);
                content.name = profile.name + " content";
                content.rows = copyRows(unassigned);
                sections.add(content);
                profile.sectionIds.add(content.id);
            }
            // Emptying the legacy lists keeps the content from being migrated twice.
            profile.sections = new ArrayList<>();
            profile.rows = new ArrayList<>();
        }
    }

    /**
     * Copies up to 512 non-null rows and blanks each copy's sectionId, since the row now sits
     * inside its section. A null list gives an empty result.
     */
    private static ArrayList<ScoreboardRowConfig> copyRows(List<ScoreboardRowConfig> rows) {
        ArrayList<ScoreboardRowConfig> result = new ArrayList<>();
        if (rows == null) return result;
        for (ScoreboardRowConfig row : rows)
            if (row != null && result.size() < 512) {
                ScoreboardRowConfig copy = row.copy();
                copy.sectionId = "";
                result.add(copy);
            }
        return result;
    }

    /**
     * Uses the preferred id unless it is null, blank or taken, in which case it draws random
     * UUIDs. The returned id is added to the used set as a side effect.
     */
    private static String uniqueSectionId(String preferred, Set<String> used) {
        String candidate = preferred == null || preferred.isBlank() ? UUID.randomUUID().toString() : preferred;
        while (!used.add(candidate)) candidate = UUID.randomUUID().toString();
        return candidate;
    }

    /**
     * Returns the ordered section ids for a built-in profile, with "dungeon" getting its own list.
     * For example, profile "main" gets the shared ids with "default_events_main" placed after the
     * objectives.
     */
    static ArrayList<String> defaultSectionIds(String profileId) {
        if ("dungeon".equals(profileId)) return dungeonSectionIds();
        return new ArrayList<>(List.of(LOBBY_SECTION_ID, CONTEXT_SECTION_ID,
                BALANCES_SECTION_ID, OBJECTIVES_SECTION_ID, eventSectionId(profileId),
                ACCOUNT_SECTION_ID, RAW_FALLBACK_SECTION_ID, FOOTER_SECTION_ID));
    }

    /**
     * Unlike the general list, this one has no balances section and adds the dungeon run and party
     * sections before the events section.
     */
    private static ArrayList<String> dungeonSectionIds() {
        return new ArrayList<>(List.of(LOBBY_SECTION_ID, CONTEXT_SECTION_ID,
                OBJECTIVES_SECTION_ID, DUNGEON_RUN_SECTION_ID, DUNGEON_PARTY_SECTION_ID,
                eventSectionId("dungeon"), ACCOUNT_SECTION_ID, RAW_FALLBACK_SECTION_ID, FOOTER_SECTION_ID));
    }

    static String eventSectionId(String profileId) {
        return EVENT_SECTION_PREFIX + profileId;
    }

    /**
     * Builds the nine shared built-in sections, then one events section per default profile, each
     * using the id that eventSectionId produces for that profile.
     */
    private static ArrayList<ScoreboardSectionConfig> defaultSections() {
        ArrayList<ScoreboardSectionConfig> result = new ArrayList<>(List.of(lobbySection(), contextSection(),
                balancesSection(), objectivesSection(), dungeonRunSection(), dungeonPartySection(),
                accountSection(), rawFallbackSection(), footerSection()));
        for (ScoreboardProfileConfig profile : ScoreboardProfileConfig.defaultProfiles())
            result.add(eventSection(profile.id, profile.name));
        return result;
    }

    private static ScoreboardSectionConfig lobbySection() {
        ScoreboardSectionConfig section = section(LOBBY_SECTION_ID, "Server instance");
        section.spacingAfter = 9;
        section.rows.add(elementRow("default_lobby_code", "Date and server instance", "lobbyCode"));
        return section;
    }

    private static ScoreboardSectionConfig contextSection() {
        ScoreboardSectionConfig section = section(CONTEXT_SECTION_ID, "SkyBlock context");
        section.spacingAfter = 9;
        section.rows.add(elementRow("default_date", "SkyBlock date", "date"));
        section.rows.add(elementRow("default_time", "SkyBlock time and weather", "time"));
        section.rows.add(elementRow("default_island", "Island", "island"));
        section.rows.add(elementRow("default_location", "Area", "location"));
        section.rows.add(elementRow("default_visiting", "Visiting and player count", "visiting"));
        section.rows.add(elementRow("default_profile", "Profile", "profile"));
        return section;
    }

    private static ScoreboardSectionConfig balancesSection() {
        ScoreboardSectionConfig section = section(BALANCES_SECTION_ID, "Balances and environment");
        section.spacingAfter = 9;
        section.rows.add(elementRow("default_purse", "Purse or Piggy", "purse"));
        section.rows.add(elementRow("default_motes", "Motes", "motes"));
        section.rows.add(elementRow("default_bank", "Bank and co-op bank", "bank"));
        section.rows.add(elementRow("default_bits", "Bits", "bits"));
        section.rows.add(elementRow("default_copper", "Copper", "copper"));
        section.rows.add(elementRow("default_sowdust", "Sowdust", "sowdust"));
        // Kernels use a direct text row instead of an element row; it shows only when a kernel
        // balance exists and renders it with compact().
        section.rows.add(ScoreboardRowConfig.text("default_kernels", "Kernels",
                "<white>Kernels:</white> <green>${compact(balances.kernels)}</green>",
                "balances.kernels != null"));
        section.rows.add(elementRow("default_gems", "Gems", "gems"));
        section.rows.add(elementRow("default_heat", "Heat", "heat"));
        section.rows.add(elementRow("default_cold", "Cold", "cold"));
        section.rows.add(elementRow("default_north_stars", "North Stars", "northStars"));
        section.rows.add(elementRow("default_soulflow", "Soulflow", "soulflow"));
        return section;
    }

    private static ScoreboardSectionConfig objectivesSection() {
        ScoreboardSectionConfig section = section(OBJECTIVES_SECTION_ID, "Objectives and combat");
        section.rows.add(elementRow("default_objective", "Objective or quest", "objective"));
        section.rows.add(elementRow("default_slayer", "Slayer quest", "slayer"));
        section.rows.add(elementRow("default_quiver", "Quiver", "quiver"));
        return section;
    }

    /**
     * The events row is disabled by default, and its row id is the same string as the section id;
     * the powder row stays enabled.
     */
    private static ScoreboardSectionConfig eventSection(String profileId, String profileName) {
        ScoreboardSectionConfig section = section(eventSectionId(profileId), profileName + " events");
        ScoreboardRowConfig events = elementRow(EVENT_SECTION_PREFIX + profileId, "Active events", "events");
        events.enabled = false;
        section.rows.add(events);
        section.rows.add(elementRow("default_powder_" + profileId, "Powder or Whispers", "powder"));
        return section;
    }

    private static ScoreboardSectionConfig dungeonRunSection() {
        ScoreboardSectionConfig section = section(DUNGEON_RUN_SECTION_ID, "Dungeon run");
        section.spacingAfter = 9;
        section.rows.add(ScoreboardRowConfig.text("default_dungeon_timer", "Dungeon timer",
                "<aqua>Time:</aqua> <white>${dungeon.elapsed.formatted ?? '0:00'}</white>",
                "dungeon.active && dungeon.elapsed.seconds != null"));
        // Shows the total or '?', adds the rank in parentheses when known, and adds the projected
        // score only when it differs from the total.
        section.rows.add(ScoreboardRowConfig.text("default_dungeon_score", "Dungeon score",
                "<green>Score:</green> <white>${dungeon.score.total ?? '?'}</white>"
                        + "${dungeon.score.rank != null ? ' <gray>(' + dungeon.score.rank + ')</gray>' : ''}"
                        + "${dungeon.score.projected != null && dungeon.score.projected != dungeon.score.total ? ' <dark_gray>→ ' + dungeon.score.projected + '</dark_gray>' : ''}",
                "dungeon.active && dungeon.score.available"));
        // The secrets denominator prefers the required count, then the total count, then '?'; a
        // percentage with one decimal is appended when present.
        section.rows.add(ScoreboardRowConfig.text("default_dungeon_secrets", "Dungeon secrets",
                "<aqua>Secrets:</aqua> <white>${dungeon.secrets.found ?? '?'}/${dungeon.secrets.required ?? dungeon.secrets.total ?? '?'}</white>"
                        + "${dungeon.secrets.percentage != null ? ' <gray>(' + format(dungeon.secrets.percentage, 1) + '%)</gray>' : ''}",
                "dungeon.active && (dungeon.secrets.found != null || dungeon.secrets.percentage != null)"));
        section.rows.add(ScoreboardRowConfig.text("default_dungeon_crypts_deaths", "Crypts and deaths",
                "<gold>Crypts:</gold> <white>${dungeon.crypts ?? '?'}</white>"
                        + " <dark_gray>|</dark_gray> <red>Deaths:</red> <white>${dungeon.deaths ?? 0}</white>",
                "dungeon.active && (dungeon.crypts != null || dungeon.deaths != null)"));
        section.rows.add(ScoreboardRowConfig.text("default_dungeon_milestone", "Class milestone",
                "<yellow>Milestone:</yellow> <white>${dungeon.player.milestone}</white>",
                "dungeon.active && dungeon.player.milestone != null"));
        section.rows.add(ScoreboardRowConfig.text("default_dungeon_boss", "Dungeon boss phase",
                "<red>${dungeon.boss.name ?? 'Boss'}:</red> <white>${dungeon.boss.phase}</white>",
                "dungeon.active && dungeon.boss.active && dungeon.boss.phase != null"));
        return section;
    }

    private static ScoreboardSectionConfig dungeonPartySection() {
        ScoreboardSectionConfig section = section(DUNGEON_PARTY_SECTION_ID, "Dungeon teammates");
        section.spacingAfter = 9;
        // Repeats once per dungeon party entry, binding each entry to member, for up to 8 entries.
        // It shows a dead or alive marker, highlights the local player's name, and draws a
        // player-head icon taken from the name or, failing that, the uuid.
        ScoreboardRowConfig party = ScoreboardRowConfig.text("default_dungeon_party_members",
                "Dungeon teammates",
                "${member.dead ? '<red>☠</red>' : '<green>●</green>'} "
                        + "${member.localPlayer ? '<yellow>' : '<white>'}"
                        + "${member.name ?? 'Unknown'}"
                        + "${member.localPlayer ? '</yellow>' : '</white>'}"
                        + " <gray>${member.class ?? '?'}${member.classLevel != null ? ' ' + member.classLevel : ''}</gray>",
                "dungeon.active && dungeon.party.size > 0");
        party.repeat.enabled = true;
        party.repeat.expression = "dungeon.party";
        party.repeat.itemVariable = "member";
        party.repeat.limit = 8;
        party.icon.enabled = true;
        party.icon.type = ScoreboardIconType.PLAYER_HEAD;
        party.icon.expression = "member.name ?? member.uuid";
        party.icon.size = 9;
        party.icon.spacing = 2;
        // Uses the same fallback behavior and 2-second staleness limit as the element rows.
        party.fallbackBehavior = ScoreboardFallbackBehavior.KEEP_LAST;
        party.maximumStaleSeconds = 2D;
        section.rows.add(party);
        return section;
    }

    private static ScoreboardSectionConfig accountSection() {
        ScoreboardSectionConfig section = section(ACCOUNT_SECTION_ID, "Mayor, party, and pet");
        // The mayor row is built but disabled by default.
        ScoreboardRowConfig mayor = elementRow("default_mayor", "Mayor and minister", "mayor");
        mayor.enabled = false;
        section.rows.add(mayor);
        section.rows.add(elementRow("default_party", "Party", "party"));
        // The pet row shows level, name and level progress when pet.available holds, with an item
        // icon taken from pet.item and no item count.
        ScoreboardRowConfig pet = ScoreboardRowConfig.text("default_pet", "Current pet",
                "<gray>[Lvl ${pet.level ?? '?'}]</gray> ${pet.coloredNameTemplate ?? pet.name ?? 'Pet'}"
                        + "${pet.levelProgressPercentage != null ? ' <dark_gray>(' + format(pet.levelProgressPercentage, 1) + '%)</dark_gray>' : ''}",
                "pet.available");
        pet.icon.enabled = true;
        pet.icon.type = ScoreboardIconType.ITEM;
        pet.icon.expression = "pet.item";
        pet.icon.size = 9;
        pet.icon.spacing = 2;
        pet.icon.showItemCount = false;
        section.rows.add(pet);
        return section;
    }

    private static ScoreboardSectionConfig rawFallbackSection() {
        ScoreboardSectionConfig section = section(RAW_FALLBACK_SECTION_ID, "Raw scoreboard fallback");
        ScoreboardRowConfig row = rawScoreboardRow("default_raw_fallback", "Unmapped vanilla scoreboard lines");
        // This overrides the visibility set by rawScoreboardRow, so these lines show only when
        // element data is unavailable but the vanilla scoreboard is present.
        row.visibilityExpression = "!skyhanni.scoreboard.available && scoreboard.available";
        section.rows.add(row);
        return section;
    }

    private static ScoreboardSectionConfig footerSection() {
        ScoreboardSectionConfig section = section(FOOTER_SECTION_ID, "Footer branding");
        section.spacingBefore = 9;
        section.rows.add(ScoreboardRowConfig.text("common_footer_brand", "Subtle Hypixel and SBC footer",
                footerTemplate(),
                "true"));
        return section;
    }

    /**
     * upgradeFooter and footerSection both use this template, so an upgraded footer matches a
     * freshly built one.
     */
    private static String footerTemplate() {
        return "<dark_gray><italic>hypixel.net</italic></dark_gray> <gray><italic>ˢᴮᶜ</italic></gray>";
    }

    /**
     * Creates a named section with no divider and an empty, mutable row list for the factories to
     * fill.
     */
    private static ScoreboardSectionConfig section(String id, String name) {
        ScoreboardSectionConfig section = new ScoreboardSectionConfig();
        section.id = id;
        section.name = name;
        section.divider = false;
        section.rows = new ArrayList<>();
        return section;
    }

    /**
     * Builds a row that repeats over up to 64 lines of one element under the scoreboard elements
     * path and renders each line's own template. For element "bits", the row is visible only when
     * available, showWhen and showIsland are all true for bits and its size is above 0.
     */
    private static ScoreboardRowConfig elementRow(String id, String name, String element) {
        String base = "skyhanni.scoreboard.elements." + element;
        ScoreboardRowConfig row = ScoreboardRowConfig.text(id, name, "${line.template}",
                base + ".available && " + base + ".showWhen && " + base + ".showIsland && " + base + ".size > 0");
        row.repeat.enabled = true;
        row.repeat.expression = base + ".lines";
        row.repeat.itemVariable = "line";
        row.repeat.limit = 64;
        row.fallbackBehavior = ScoreboardFallbackBehavior.KEEP_LAST;
        row.maximumStaleSeconds = 2D;
        return row;
    }

    /**
     * Repeats over the vanilla scoreboard's content lines under the plain scoreboard.available
     * condition, with the same limits and fallback settings as element rows.
     */
    private static ScoreboardRowConfig rawScoreboardRow(String id, String name) {
        ScoreboardRowConfig row = ScoreboardRowConfig.text(id, name, "${line.template}", "scoreboard.available");
        row.repeat.enabled = true;
        row.repeat.expression = "scoreboard.contentLines";
        row.repeat.itemVariable = "line";
        row.repeat.limit = 64;
        row.fallbackBehavior = ScoreboardFallbackBehavior.KEEP_LAST;
        row.maximumStaleSeconds = 2D;
        return row;
    }

    /**
     * Appends every built-in section whose id is missing and upgrades an existing footer; other
     * existing built-in sections are left untouched. It then rewrites outdated raw-scoreboard
     * repeat expressions in all sections.
     */
    private void ensureBuiltInSections() {
        Map<String, ScoreboardSectionConfig> byId = new HashMap<>();
        sections.stream().filter(Objects::nonNull).forEach(section -> byId.put(section.id, section));
        for (ScoreboardSectionConfig builtIn : defaultSections()) {
            ScoreboardSectionConfig existing = byId.get(builtIn.id);
            if (existing == null) {
                sections.add(builtIn);
            } else if (existing.id.equals(FOOTER_SECTION_ID)) {
                upgradeFooter(existing);
            }
        }
        sections.stream().filter(Objects::nonNull).forEach(ScoreboardConfig::upgradeRawRows);
    }

    /**
     * Appends any default profile whose id is missing. Existing default profiles get an upgraded
     * title, and their section list is reset to the defaults if they still use a legacy layout.
     */
    private void upgradeBuiltInProfiles() {
        Map<String, ScoreboardProfileConfig> byId = new HashMap<>();
        profiles.stream().filter(Objects::nonNull).forEach(profile -> byId.put(profile.id, profile));
        for (ScoreboardProfileConfig defaultProfile : ScoreboardProfileConfig.defaultProfiles()) {
            ScoreboardProfileConfig existing = byId.get(defaultProfile.id);
            if (existing == null) {
                profiles.add(defaultProfile);
            } else {
                existing.titleTemplate = upgradeTitle(existing.titleTemplate, DEFAULT_TITLE_TEMPLATE);
                if (usesLegacyBuiltInLayout(existing))
                    existing.sectionIds = new ArrayList<>(defaultProfile.sectionIds);
            }
        }
    }

    /**
     * True for a null or empty list, or when the non-null ids form exactly one of the two legacy
     * sets. The comparison is done on sets, so order and repeats are ignored; for example,
     * [common_overview, global_content, common_footer, common_footer] counts as legacy.
     */
    private static boolean usesLegacyBuiltInLayout(ScoreboardProfileConfig profile) {
        if (profile.sectionIds == null || profile.sectionIds.isEmpty()) return true;
        Set<String> ids = new HashSet<>();
        for (String id : profile.sectionIds) if (id != null) ids.add(id);
        return ids.equals(Set.of(LEGACY_COMMON_SECTION_ID,
                LEGACY_GLOBAL_CONTENT_SECTION_ID, FOOTER_SECTION_ID)) || ids.equals(Set.of(
                LEGACY_COMMON_SECTION_ID, LEGACY_DUNGEON_CONTENT_SECTION_ID, FOOTER_SECTION_ID));
    }

    /**
     * Replaces blank titles and titles that reference any of the listed paths; for example, "My
     * board" is kept. DEFAULT_TITLE_TEMPLATE itself contains the scoreboard.titleTemplate path, so
     * upgrading it again gives the same value.
     */
    private static String upgradeTitle(String current, String replacement) {
        if (current == null || current.isBlank() || current.contains("skyblock.area")
                || current.contains("dungeon.floor")
                || current.contains("scoreboard.titleTemplate")
                || current.contains("skyhanni.scoreboard.elements.title")) return replacement;
        return current;
    }

    /**
     * Resets only footer-brand rows whose template still contains the domain text found in
     * footerTemplate, so a customised footer without that text is kept. Rerunning this leaves an
     * upgraded row unchanged.
     */
    private static void upgradeFooter(ScoreboardSectionConfig section) {
        for (ScoreboardRowConfig row : section.rows)
            if (row != null && row.id.equals("common_footer_brand") && row.template != null
                    && row.template.contains("hypixel.net")) {
                row.name = "Subtle Hypixel and SBC footer";
                row.template = footerTemplate();
                row.visibilityExpression = "true";
            }
    }

    /**
     * On the two legacy raw-scoreboard row ids, switches a repeat over scoreboard.lines to
     * scoreboard.contentLines; other rows and other expressions are not touched.
     */
    private static void upgradeRawRows(ScoreboardSectionConfig section) {
        for (ScoreboardRowConfig row : section.rows) {
            if (row == null) continue;
            if ((row.id.equals("global_raw_scoreboard")
                    || row.id.equals("dungeon_raw_scoreboard"))
                    && row.repeat != null && row.repeat.expression.equals("scoreboard.lines"))
                row.repeat.expression = "scoreboard.contentLines";
        }
    }
}
