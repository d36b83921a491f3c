/*
 * Pairs a player UUID with one ExpressionTextureSet under galribex:player_expression_textures.
 * write sends the UUID and then the texture set, and read decodes them in that order, with
 * ExpressionTextureSet defining its own layout.
 */
package com.galribex.expression;

import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record PlayerExpressionTexturesPayload(UUID playerId, ExpressionTextureSet textures) implements class_8710 {
    public static final class_9154<PlayerExpressionTexturesPayload> TYPE = new class_9154<>(
            class_2960.method_60655("galribex", "player_expression_textures")
    );

    public static final class_9139<class_9129, PlayerExpressionTexturesPayload> CODEC = class_8710.method_56484(
            PlayerExpressionTexturesPayload::write,
            buf -> read(buf)
    );

    public PlayerExpressionTexturesPayload {
        playerId = playerId == null ? new UUID(0L, 0L) : playerId;
        // A null id becomes a fixed UUID and null textures become ExpressionTextureSet.EMPTY, so
        // write always has both values.
        textures = textures == null ? ExpressionTextureSet.EMPTY : textures;
    }

    @Override
    public class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    private void write(class_9129 buf) {
        buf.method_10797(playerId);
        textures.write(buf);
    }

    private static PlayerExpressionTexturesPayload read(class_9129 buf) {
        // The UUID is read first because Java evaluates arguments left to right, which matches
        // write.
        return new PlayerExpressionTexturesPayload(buf.method_10790(), ExpressionTextureSet.read(buf));
    }
}
