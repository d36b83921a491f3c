// Stand-in for Brigadier's FloatArgumentType: a decimal number, optionally within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class FloatArgumentType implements ArgumentType<Float> {
    private final float min;
    private final float max;

    private FloatArgumentType(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public static FloatArgumentType floatArg() {
        return new FloatArgumentType(-Float.MAX_VALUE, Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(String word) throws CommandSyntaxException {
        // Plain decimals only: no exponents, hex, "NaN", "Infinity" or "f" suffixes.
        if (!word.matches("-?(\\d+(\\.\\d*)?|\\.\\d+)")) {
            throw new CommandSyntaxException("Invalid float '" + word + "'");
        }
        float value = Float.parseFloat(word);
        if (value < min || value > max) {
            // Wording differs from Brigadier, which reports "must not be less than" or "must not
            // be more than".
            String bound = value < min ? "at least " + min : "at most " + max;
            throw new CommandSyntaxException("Float must be " + bound + ", found " + value);
        }
        return value;
    }
}
