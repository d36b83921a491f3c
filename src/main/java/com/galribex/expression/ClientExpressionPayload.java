/*
 * Wraps one ExpressionSnapshot as a network payload under the galribex:client_expression
 * identifier. CODEC pairs the instance write with the static read, both leaving the byte layout to
 * ExpressionSnapshot, and method_56479 hands back TYPE.
 */
package com.galribex.expression;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ClientExpressionPayload(ExpressionSnapshot snapshot) implements class_8710 {
    public static final class_9154<ClientExpressionPayload> TYPE = new class_9154<>(
            class_2960.method_60655("galribex", "client_expression")
    );

    public static final class_9139<class_9129, ClientExpressionPayload> CODEC = class_8710.method_56484(
            ClientExpressionPayload::write,
            buf -> read(buf)
    );

    public ClientExpressionPayload {
        // A null snapshot becomes a no-face snapshot stamped with the current time, so write never
        // dereferences null.
        snapshot = snapshot == null ? ExpressionSnapshot.noFace(System.currentTimeMillis()) : snapshot;
    }

    @Override
    public class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    private void write(class_9129 buf) {
        snapshot.write(buf);
    }

    private static ClientExpressionPayload read(class_9129 buf) {
        return new ClientExpressionPayload(ExpressionSnapshot.read(buf));
    }
}
