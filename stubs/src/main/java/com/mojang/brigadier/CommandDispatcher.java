// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses a line against it and runs the command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public final class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /**
     * Parses the whole line (without the slash) and runs the command of the node it ends on,
     * returning that command's result. A literal that matches the next word is taken before any
     * argument of the same node; otherwise each argument is tried in the order it was added.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        // No permission requirements, redirects or forks are considered, since these stub nodes
        // carry none; Brigadier checks requirements while parsing.
        Match<S> match = walk(root, input, 0, Map.of(), true);
        return match.node().getCommand().run(new CommandContext<>(source, input, match.arguments()));
    }

    /** The completions for the last word of {@code input}: matching literals and the arguments' suggestion providers. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        int start = input.lastIndexOf(' ') + 1;
        Match<S> match;
        try {
            match = walk(root, input.substring(0, start), 0, Map.of(), false);
        } catch (CommandSyntaxException error) {
            return CompletableFuture.completedFuture(new Suggestions(List.of()));
        }
        String typed = input.substring(start);
        Set<String> result = new LinkedHashSet<>();
        for (CommandNode<S> child : match.node().getChildren()) {
            if (child.isLiteral()) {
                // The prefix test is case-sensitive here; Brigadier's literal nodes compare the
                // typed text in lower case.
                if (child.getName().startsWith(typed)) {
                    result.add(child.getName());
                }
            } else if (child.getCustomSuggestions() != null) {
                try {
                    result.addAll(child.getCustomSuggestions()
                            .getSuggestions(new CommandContext<>(source, input, match.arguments()), new SuggestionsBuilder(input, start))
                            .join().getList());
                } catch (CommandSyntaxException ignored) {
                    // An argument that cannot suggest here adds nothing.
                }
            }
        }
        // Keeps node order with duplicates dropped; Brigadier merges suggestions sorted
        // alphabetically, each with a text range.
        return CompletableFuture.completedFuture(new Suggestions(new ArrayList<>(result)));
    }

    private Match<S> walk(CommandNode<S> node, String input, int cursor, Map<String, Object> arguments, boolean needCommand)
            throws CommandSyntaxException {
        if (cursor >= input.length()) {
            if (!needCommand || node.getCommand() != null) {
                return new Match<>(node, arguments);
            }
            // Brigadier's dispatcher has no separate incomplete message and reports Unknown
            // command when the line ends on a node without a command.
            throw new CommandSyntaxException(node == root ? "Unknown command" : "Incomplete command", input, cursor);
        }
        int wordEnd = input.indexOf(' ', cursor);
        if (wordEnd < 0) {
            wordEnd = input.length();
        }
        String word = input.substring(cursor, wordEnd);
        List<CommandNode<S>> candidates = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child.isLiteral() && child.getName().equals(word)) {
                candidates = List.of(child);
                break;
            }
            if (!child.isLiteral()) {
                candidates.add(child);
            }
        }
        if (candidates.isEmpty()) {
            throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", input, wordEnd);
        }
        CommandSyntaxException best = null;
        for (CommandNode<S> child : candidates) {
            try {
                StringReader reader = new StringReader(input);
                reader.setCursor(cursor);
                Map<String, Object> parsed = new LinkedHashMap<>(arguments);
                if (child.isLiteral()) {
                    reader.setCursor(cursor + word.length());
                } else {
                    parsed.put(child.getName(), child.getType().parse(reader));
                }
                int next = reader.getCursor();
                if (next < input.length()) {
                    if (input.charAt(next) != ' ') {
                        throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, next);
                    }
                    next++;
                }
                return walk(child, input, next, parsed, needCommand);
            } catch (CommandSyntaxException error) {
                if (best == null || error.getCursor() > best.getCursor()) {
                    best = error;
                }
            }
        }
        throw best;
    }

    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {
    }
}
