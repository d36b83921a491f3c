package com.galribex.expression;

import java.util.Locale;

/**
 * The whole-face expression a tracker reports. Wire names match the default face pack's expression
 * names.
 */
public enum Expression {
    NEUTRAL,
    HAPPY,
    SAD,
    SURPRISED,
    TALKING,
    BLINKING,
    WINKING,
    FOCUSED,
    FUNNY;

    public String wireName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
