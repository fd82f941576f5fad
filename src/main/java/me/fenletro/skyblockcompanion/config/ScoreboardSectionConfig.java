/*
 * Groups rows under a header, with a visibility expression, spacing and an optional divider.
 * sanitize() cleans each row in place and makes the row ids unique within the section. copy()
 * deep-copies the rows and then sanitizes the copy.
 */
package me.fenletro.skyblockcompanion.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public final class ScoreboardSectionConfig {
    public String id = UUID.randomUUID().toString();
    public String name = "Section";
    public String headerTemplate = "";
    public String visibilityExpression = "true";
    public int spacingBefore = 0;
    public int spacingAfter = 0;
    public boolean divider = false;
    public List<ScoreboardRowConfig> rows = new ArrayList<>();

    public ScoreboardSectionConfig copy() {
        var copy = new ScoreboardSectionConfig();
        copy.id = this.id;
        copy.name = this.name;
        copy.headerTemplate = this.headerTemplate;
        copy.visibilityExpression = this.visibilityExpression;
        copy.spacingBefore = this.spacingBefore;
        copy.spacingAfter = this.spacingAfter;
        copy.divider = this.divider;
        // Null rows are dropped and at most 512 rows are copied. Each one goes through
        // ScoreboardRowConfig.copy.
        copy.rows = this.rows == null ? new ArrayList<>() : this.rows.stream()
                .filter(Objects::nonNull)
                .limit(512L)
                .map(ScoreboardRowConfig::copy).collect(Collectors.toCollection(ArrayList::new));
        copy.sanitize();
        return copy;
    }

    public void sanitize() {
        this.id = ScoreboardConfigLimits.id(this.id);
        this.name = ScoreboardConfigLimits.nonBlank(this.name, "Section", 128);
        this.headerTemplate = ScoreboardConfigLimits.text(this.headerTemplate, 8_192);
        this.visibilityExpression = ScoreboardConfigLimits.nonBlank(
                this.visibilityExpression, "true", 4_096);
        // Spacing is clamped to 0–32, so -4 becomes 0 and 40 becomes 32.
        this.spacingBefore = Math.clamp(this.spacingBefore, 0, 32);
        this.spacingAfter = Math.clamp(this.spacingAfter, 0, 32);
        if (this.rows == null) {
            this.rows = new ArrayList<>();
        }
        var cleanRows = new ArrayList<ScoreboardRowConfig>(Math.min(this.rows.size(), 512));
        var ids = new HashSet<String>();
        // Keeps the first 512 non-null rows. Each row is mutated in place rather than copied.
        for (ScoreboardRowConfig row : this.rows) {
            if (row == null || cleanRows.size() >= 512) {
                continue;
            }
            // The row is sanitized before its id is checked, so duplicates are compared on their
            // cleaned ids.
            row.sanitize();
            // A row stored inside a section always has its sectionId cleared.
            row.sectionId = "";
            // A repeated id is replaced with a fresh random UUID until it is new. With two rows
            // both using "x", the first keeps "x" and the second gets a UUID.
            while (!ids.add(row.id)) {
                row.id = UUID.randomUUID().toString();
            }
            cleanRows.add(row);
        }
        this.rows = cleanRows;
    }
}
