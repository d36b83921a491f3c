/*
 * Wraps one ExpressionTextureSet as a network payload under the
 * galribex:client_expression_textures identifier. CODEC pairs write with read, which leave the
 * byte layout entirely to ExpressionTextureSet, and method_56479 returns TYPE.
 */
package com.galribex.expression;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ClientExpressionTexturesPayload(ExpressionTextureSet textures) implements class_8710 {
    public static final class_9154<ClientExpressionTexturesPayload> TYPE = new class_9154<>(
            class_2960.method_60655("galribex", "client_expression_textures")
    );

    public static final class_9139<class_9129, ClientExpressionTexturesPayload> CODEC = class_8710.method_56484(
            ClientExpressionTexturesPayload::write,
            buf -> read(buf)
    );

    public ClientExpressionTexturesPayload {
        // Null falls back to ExpressionTextureSet.EMPTY, so write always has an instance to
        // encode.
        textures = textures == null ? ExpressionTextureSet.EMPTY : textures;
    }

    @Override
    public class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    private void write(class_9129 buf) {
        textures.write(buf);
    }

    private static ClientExpressionTexturesPayload read(class_9129 buf) {
        // Decoded values go through the compact constructor too, so the same fallback applies
        // after read.
        return new ClientExpressionTexturesPayload(ExpressionTextureSet.read(buf));
    }
}
