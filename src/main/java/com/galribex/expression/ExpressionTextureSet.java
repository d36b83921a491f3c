package com.galribex.expression;

import java.util.Map;

import net.minecraft.class_9129;

/**
 * A player's named textures (name to PNG bytes). It travels as a face pack without a manifest, so
 * FacePackData's limits and name rules apply to it unchanged.
 */
public record ExpressionTextureSet(Map<String, byte[]> textures) {
    public static final ExpressionTextureSet EMPTY = new ExpressionTextureSet(Map.of());

    public ExpressionTextureSet {
        textures = new FacePackData("", textures).textures();
    }

    public void write(class_9129 buf) {
        new FacePackData("", textures).write(buf);
    }

    public static ExpressionTextureSet read(class_9129 buf) {
        return new ExpressionTextureSet(FacePackData.read(buf).textures());
    }
}
