/*
 * Holds a preset name plus feature-name-to-value pairs, normalized in the compact constructor and
 * encoded as the preset, a count, then key and value strings. fromSnapshot maps an
 * ExpressionSnapshot onto five fixed feature keys, and read rebuilds an instance that goes through
 * the same normalization.
 */
package com.galribex.expression;

import io.netty.handler.codec.DecoderException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_9129;

/**
 * Named feature states (mouth, eyes, eyebrows) plus a preset name, derivable from an expression snapshot.
 */
public record FaceState(String preset, Map<String, String> features) {
    public static final int MAX_FEATURES = 128;
    public static final int MAX_NAME_LENGTH = 64;
    public static final FaceState EMPTY = new FaceState("", Map.of());

    public FaceState {
        preset = safeName(preset);
        Map<String, String> safeFeatures = new LinkedHashMap<>();
        if (features != null) {
            for (Map.Entry<String, String> entry : features.entrySet()) {
                // The cap counts kept pairs only, so dropped pairs use up none of the MAX_FEATURES
                // slots.
                if (safeFeatures.size() >= MAX_FEATURES) {
                    break;
                }
                String key = safeName(entry.getKey());
                // Keys and values are trimmed and cut to 64 characters, so every string that
                // reaches write fits the MAX_NAME_LENGTH passed there; a pair whose key or value
                // ends up empty is dropped.
                String value = safeName(entry.getValue());
                if (!key.isEmpty() && !value.isEmpty()) {
                    // Keys that differ only in surrounding whitespace collapse into one entry,
                    // where the later value replaces the earlier one but the first position is
                    // kept.
                    safeFeatures.put(key, value);
                }
            }
        }
        features = Collections.unmodifiableMap(safeFeatures);
    }

    public static FaceState fromSnapshot(ExpressionSnapshot snapshot) {
        if (snapshot == null) {
            return EMPTY;
        }
        ExpressionParts parts = snapshot.parts();
        Map<String, String> features = new LinkedHashMap<>();
        features.put("mouth", parts.mouth().wireName());
        features.put("left_eye", parts.leftEye().wireName());
        features.put("right_eye", parts.rightEye().wireName());
        // Eyebrows are recorded by textureName, while the mouth and eyes use wireName.
        features.put("left_eyebrow", parts.leftEyebrow().textureName());
        features.put("right_eyebrow", parts.rightEyebrow().textureName());
        return new FaceState(snapshot.expression().wireName(), features);
    }

    public void write(class_9129 buf) {
        buf.method_10788(preset, MAX_NAME_LENGTH);
        buf.method_10804(features.size());
        for (Map.Entry<String, String> entry : features.entrySet()) {
            buf.method_10788(entry.getKey(), MAX_NAME_LENGTH);
            buf.method_10788(entry.getValue(), MAX_NAME_LENGTH);
        }
    }

    public static FaceState read(class_9129 buf) {
        String preset = buf.method_10800(MAX_NAME_LENGTH);
        int count = buf.method_10816();
        // A count outside 0 to MAX_FEATURES aborts decoding before any pair is read.
        if (count < 0 || count > MAX_FEATURES) {
            throw new DecoderException("Invalid face feature state count: " + count);
        }
        Map<String, String> features = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            // Left-to-right argument evaluation reads the key before the value; a repeated key
            // keeps only its last value.
            features.put(
                    buf.method_10800(MAX_NAME_LENGTH),
                    buf.method_10800(MAX_NAME_LENGTH)
            );
        }
        return new FaceState(preset, features);
    }

    private static String safeName(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        return trimmed.length() <= MAX_NAME_LENGTH ? trimmed : trimmed.substring(0, MAX_NAME_LENGTH);
    }
}
