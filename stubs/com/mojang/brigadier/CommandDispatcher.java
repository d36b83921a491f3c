// Stand-in for Brigadier's CommandDispatcher: holds registered commands and runs typed input.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    // Its children are the registered root literals; it never matches a word itself.
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /** Adds a root command; one with the same name as an earlier root is merged into that root. */
    public void register(LiteralArgumentBuilder<S> command) {
        for (ArgumentBuilder<S, ?> existing : root.getChildren()) {
            if (existing instanceof LiteralArgumentBuilder<?> literal
                    && literal.getLiteral().equals(command.getLiteral())) {
                command.getChildren().forEach(existing::then);
                if (command.getCommand() != null) {
                    existing.executes(command.getCommand());
                }
                return;
            }
        }
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> current = root;
        Map<String, Object> arguments = new HashMap<>();
        for (String word : input.split(" ", -1)) {
            current = step(current, word, arguments, input);
        }
        if (current.getCommand() == null) {
            throw unknown(input);
        }
        return current.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Finds the child matching one word: a literal by name first, then the first argument that parses it. */
    private ArgumentBuilder<S, ?> step(ArgumentBuilder<S, ?> current, String word,
            Map<String, Object> arguments, String input) throws CommandSyntaxException {
        for (ArgumentBuilder<S, ?> child : current.getChildren()) {
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                return child;
            }
        }
        CommandSyntaxException failure = null;
        for (ArgumentBuilder<S, ?> child : current.getChildren()) {
            if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                try {
                    arguments.put(argument.getName(), argument.getType().parse(word));
                    return child;
                } catch (CommandSyntaxException e) {
                    failure = failure == null ? e : failure;
                }
            }
        }
        throw failure != null ? failure : unknown(input);
    }

    private static CommandSyntaxException unknown(String input) {
        return new CommandSyntaxException("Unknown or incomplete command: " + input);
    }
}
