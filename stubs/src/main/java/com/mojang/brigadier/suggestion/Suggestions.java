// Stand-in for Brigadier's Suggestions: the completions offered for the word being typed.
package com.mojang.brigadier.suggestion;

import java.util.List;

public final class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    /**
     * Plain strings here; Brigadier keeps Suggestion objects with a text range.
     */
    public List<String> getList() {
        return list;
    }
}
