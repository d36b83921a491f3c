/*
 * Holds the state of each of the five face features (mouth, two eyes, two eyebrows) as an
 * immutable record that can travel in a network buffer. The compact constructor replaces any null
 * with that feature's neutral state, so every instance holds five non-null values and write never
 * meets a null. write puts the five enum constant names into the buffer in a fixed order, and read
 * takes them back in that same order, so the two methods must change together.
 */
package com.galribex.expression;

import java.util.Locale;

import net.minecraft.class_9129;

/**
 * The state of each face feature. Names match the states the default face pack gives those
 * features; a sad eyebrow is drawn with the "low" texture.
 */
public record ExpressionParts(Mouth mouth, Eye leftEye, Eye rightEye, Eyebrow leftEyebrow, Eyebrow rightEyebrow) {
    public static final ExpressionParts NEUTRAL = new ExpressionParts(Mouth.NEUTRAL, Eye.OPEN, Eye.OPEN,
            Eyebrow.NEUTRAL, Eyebrow.NEUTRAL);
    /**
     * Caps each name written and read at 32 characters; every constant name declared below is far
     * shorter.
     */
    private static final int MAX_NAME_LENGTH = 32;

    /**
     * A null feature falls back on its own, so a caller can pass only the features it knows, as
     * the tests do.
     */
    public ExpressionParts {
        mouth = mouth == null ? Mouth.NEUTRAL : mouth;
        leftEye = leftEye == null ? Eye.OPEN : leftEye;
        rightEye = rightEye == null ? Eye.OPEN : rightEye;
        leftEyebrow = leftEyebrow == null ? Eyebrow.NEUTRAL : leftEyebrow;
        rightEyebrow = rightEyebrow == null ? Eyebrow.NEUTRAL : rightEyebrow;
    }

    public void write(class_9129 buf) {
        buf.method_10788(mouth.name(), MAX_NAME_LENGTH);
        buf.method_10788(leftEye.name(), MAX_NAME_LENGTH);
        buf.method_10788(rightEye.name(), MAX_NAME_LENGTH);
        buf.method_10788(leftEyebrow.name(), MAX_NAME_LENGTH);
        buf.method_10788(rightEyebrow.name(), MAX_NAME_LENGTH);
    }

    /**
     * Java evaluates the arguments left to right, which keeps the reads in write's order; a name
     * that is not a constant of its enum makes valueOf throw IllegalArgumentException.
     */
    public static ExpressionParts read(class_9129 buf) {
        return new ExpressionParts(
                Mouth.valueOf(buf.method_10800(MAX_NAME_LENGTH)),
                Eye.valueOf(buf.method_10800(MAX_NAME_LENGTH)),
                Eye.valueOf(buf.method_10800(MAX_NAME_LENGTH)),
                Eyebrow.valueOf(buf.method_10800(MAX_NAME_LENGTH)),
                Eyebrow.valueOf(buf.method_10800(MAX_NAME_LENGTH)));
    }

    public enum Mouth {
        NEUTRAL, HAPPY, SAD, SURPRISED, TALKING, FUNNY;

        public String wireName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum Eye {
        OPEN, CLOSED, FOCUSED;

        public String wireName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum Eyebrow {
        NEUTRAL, RAISED, SAD, FOCUSED;

        public String textureName() {
            return this == SAD ? "low" : name().toLowerCase(Locale.ROOT);
        }
    }
}
