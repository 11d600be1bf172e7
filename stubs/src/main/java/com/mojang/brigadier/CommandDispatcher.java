// Brigadier replacement (a small working command parser written for this project).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Parses a command line word by word against the registered tree. */
public class CommandDispatcher<S> {
    /**
     * Brigadier roots the tree in a RootCommandNode; here the root is an empty literal, which no
     * word can match because walk skips empty words.
     */
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /**
     * Brigadier's register returns the built literal node; this one returns nothing and keeps the
     * builder itself, so children added to it later still join the tree.
     */
    public void register(LiteralArgumentBuilder<S> command) { root.then(command); }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        // Splitting on spaces leaves no way to pass quoted strings, which Brigadier's reader can
        // parse.
        ArgumentBuilder<S, ?> node = walk(input.strip().split(" +"), source, arguments);
        if (node == root || node.getCommand() == null)
            throw new CommandSyntaxException("Unknown or incomplete command: " + input.strip());
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** What the console's tab key offers for the last (maybe empty) word of a partial line. */
    public List<String> complete(String partial, S source) {
        String[] words = partial.stripLeading().split(" ", -1);
        String last = words[words.length - 1];
        Map<String, Object> arguments = new HashMap<>();
        List<String> result = new ArrayList<>();
        ArgumentBuilder<S, ?> node;
        try {
            node = walk(Arrays.copyOf(words, words.length - 1), source, arguments);
        } catch (CommandSyntaxException e) {
            return result;
        }
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child instanceof LiteralArgumentBuilder) {
                if (child.getName().startsWith(last)) result.add(child.getName());
            } else if (child.getSuggestionsProvider() != null) {
                try {
                    result.addAll(child.getSuggestionsProvider()
                            .getSuggestions(new CommandContext<>(source, arguments), new SuggestionsBuilder(last))
                            .join().texts());
                } catch (CommandSyntaxException ignored) {
                }
            }
        }
        return result;
    }

    /** Follows the words down the tree; literals are tried before arguments. */
    private ArgumentBuilder<S, ?> walk(String[] words, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = root;
        for (String word : words) {
            if (word.isEmpty()) continue;
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException error = null;
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                if (child instanceof LiteralArgumentBuilder && child.canUse(source) && child.parse(word) != null) next = child;
            }
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                if (next != null) break;
                if (child instanceof LiteralArgumentBuilder || !child.canUse(source)) continue;
                try {
                    arguments.put(child.getName(), child.parse(word));
                    next = child;
                } catch (CommandSyntaxException e) {
                    error = e;
                }
            }
            if (next == null) throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command at '" + word + "'");
            node = next;
        }
        return node;
    }
}
