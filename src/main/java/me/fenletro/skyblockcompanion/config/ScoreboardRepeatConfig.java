/*
 * Describes repeating a row over the results of an expression, exposing the current item and index
 * under variable names and capping how many repeats happen. sanitize() forces both names to be
 * valid, distinct identifiers and keeps the limit within 1–64.
 */
package me.fenletro.skyblockcompanion.config;

public final class ScoreboardRepeatConfig {
    public boolean enabled = false;
    public String expression = "";
    public String itemVariable = "item";
    public String indexVariable = "index";
    public int limit = 16;

    public ScoreboardRepeatConfig copy() {
        var copy = new ScoreboardRepeatConfig();
        copy.enabled = this.enabled;
        copy.expression = this.expression;
        copy.itemVariable = this.itemVariable;
        copy.indexVariable = this.indexVariable;
        copy.limit = this.limit;
        copy.sanitize();
        return copy;
    }

    public void sanitize() {
        // The expression may stay empty; only its text is bounded here, unlike the non-blank
        // expressions elsewhere.
        this.expression = ScoreboardConfigLimits.text(this.expression, 4_096);
        this.itemVariable = sanitizeIdentifier(this.itemVariable, "item");
        this.indexVariable = sanitizeIdentifier(this.indexVariable, "index");
        // If both names match, the index name is reset to "index". If the item name was itself
        // "index", the item name is reset to "item". "i"/"i" becomes "i"/"index", and
        // "index"/"index" becomes "item"/"index".
        if (this.itemVariable.equals(this.indexVariable)) {
            this.indexVariable = "index";
            if (this.itemVariable.equals(this.indexVariable)) {
                this.itemVariable = "item";
            }
        }
        this.limit = Math.clamp(this.limit, 1, 64);
    }

    /**
     * Accepts a name only if it follows Java identifier rules and has at most 64 chars; otherwise
     * returns the fallback. "row2" is kept, while "2row", "my var" and a blank value all return
     * the fallback.
     */
    private static String sanitizeIdentifier(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        if (!Character.isJavaIdentifierStart(value.charAt(0))) {
            return fallback;
        }
        for (int index = 1; index < value.length(); index++) {
            if (!Character.isJavaIdentifierPart(value.charAt(index))) {
                return fallback;
            }
        }
        return value.length() <= 64 ? value : fallback;
    }
}
