/*
 * Pairs a player UUID with one ExpressionSnapshot under galribex:player_expression. write puts the
 * UUID first and the snapshot after it, and read takes them in that order before building the
 * record through the compact constructor.
 */
package com.galribex.expression;

import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record PlayerExpressionPayload(UUID playerId, ExpressionSnapshot snapshot) implements class_8710 {
    public static final class_9154<PlayerExpressionPayload> TYPE = new class_9154<>(
            class_2960.method_60655("galribex", "player_expression")
    );

    public static final class_9139<class_9129, PlayerExpressionPayload> CODEC = class_8710.method_56484(
            PlayerExpressionPayload::write,
            buf -> read(buf)
    );

    public PlayerExpressionPayload {
        playerId = playerId == null ? new UUID(0L, 0L) : playerId;
        // Both null fields are replaced, the id with a fixed UUID and the snapshot with a no-face
        // one at the current time, so write never dereferences null.
        snapshot = snapshot == null ? ExpressionSnapshot.noFace(System.currentTimeMillis()) : snapshot;
    }

    @Override
    public class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    private void write(class_9129 buf) {
        buf.method_10797(playerId);
        snapshot.write(buf);
    }

    private static PlayerExpressionPayload read(class_9129 buf) {
        // The UUID argument is evaluated first, which matches the write order.
        return new PlayerExpressionPayload(buf.method_10790(), ExpressionSnapshot.read(buf));
    }
}
