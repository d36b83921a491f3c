/*
 * Holds one head posture and its fixed-order wire encoding: the valid flag, then six floats, which
 * read takes back in the same order and the constructor clamps again.
 */
package com.galribex.expression;

import net.minecraft.class_9129;

/**
 * Head posture offsets; non-finite values become zero and the rest are clamped to their ranges.
 */
public record FaceMotion(
        boolean valid,
        float pitch,
        float yaw,
        float roll,
        float positionX,
        float positionY,
        float scale
) {
    public static final FaceMotion NONE = new FaceMotion(false, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);

    public FaceMotion {
        // Angles are held to -180..180; for example, a yaw of 270 is stored as 180, and a NaN yaw
        // is stored as 0.
        pitch = clampFinite(pitch, -180.0f, 180.0f);
        yaw = clampFinite(yaw, -180.0f, 180.0f);
        roll = clampFinite(roll, -180.0f, 180.0f);
        positionX = clampFinite(positionX, -1.0f, 1.0f);
        positionY = clampFinite(positionY, -1.0f, 1.0f);
        // Scale is held to 0..1, so a negative scale such as -0.5 becomes 0.
        scale = clampFinite(scale, 0.0f, 1.0f);
    }

    public void write(class_9129 buf) {
        buf.method_52964(valid);
        buf.method_52941(pitch);
        buf.method_52941(yaw);
        buf.method_52941(roll);
        buf.method_52941(positionX);
        buf.method_52941(positionY);
        buf.method_52941(scale);
    }

    public static FaceMotion read(class_9129 buf) {
        // Java evaluates these arguments left to right, which keeps the read order identical to
        // the write order above.
        return new FaceMotion(
                buf.readBoolean(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat()
        );
    }

    private static float clampFinite(float value, float min, float max) {
        if (!Float.isFinite(value)) {
            return 0.0f;
        }
        return Math.max(min, Math.min(max, value));
    }
}
