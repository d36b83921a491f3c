package com.galribex.expression;

import net.minecraft.class_9129;

/**
 * One reading of the face tracker: the expression, each feature's state, the head motion and the
 * scores behind them. Scores are kept to 0..1, and non-finite values become zero, as in FaceMotion.
 */
public record ExpressionSnapshot(
        long timeMillis,
        Expression expression,
        ExpressionParts parts,
        FaceMotion motion,
        float smileScore,
        float mouthOpenScore,
        float mouthWideScore,
        float sadScore,
        float blinkScore,
        float winkScore,
        float confidence
) {
    private static final int MAX_NAME_LENGTH = 32;

    public ExpressionSnapshot {
        expression = expression == null ? Expression.NEUTRAL : expression;
        parts = parts == null ? ExpressionParts.NEUTRAL : parts;
        motion = motion == null ? FaceMotion.NONE : motion;
        smileScore = unit(smileScore);
        mouthOpenScore = unit(mouthOpenScore);
        mouthWideScore = unit(mouthWideScore);
        sadScore = unit(sadScore);
        blinkScore = unit(blinkScore);
        winkScore = unit(winkScore);
        confidence = unit(confidence);
    }

    /** What is sent when the tracker sees no face: a neutral face with no motion and no confidence. */
    public static ExpressionSnapshot noFace(long timeMillis) {
        return new ExpressionSnapshot(timeMillis, Expression.NEUTRAL, ExpressionParts.NEUTRAL, FaceMotion.NONE,
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
    }

    public void write(class_9129 buf) {
        // Write order must match the argument order in read.
        buf.writeLong(timeMillis);
        buf.method_10788(expression.name(), MAX_NAME_LENGTH);
        parts.write(buf);
        motion.write(buf);
        buf.method_52941(smileScore);
        buf.method_52941(mouthOpenScore);
        buf.method_52941(mouthWideScore);
        buf.method_52941(sadScore);
        buf.method_52941(blinkScore);
        buf.method_52941(winkScore);
        buf.method_52941(confidence);
    }

    public static ExpressionSnapshot read(class_9129 buf) {
        return new ExpressionSnapshot(
                buf.readLong(),
                Expression.valueOf(buf.method_10800(MAX_NAME_LENGTH)),
                ExpressionParts.read(buf),
                FaceMotion.read(buf),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat()
        );
    }

    private static float unit(float value) {
        return Float.isFinite(value) ? Math.max(0.0f, Math.min(1.0f, value)) : 0.0f;
    }
}
