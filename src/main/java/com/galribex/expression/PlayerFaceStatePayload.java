/*
 * Pairs a player UUID with one FaceState under galribex:player_face_state. write sends the UUID
 * and then the state, and read decodes them in that order, with FaceState rejecting out-of-range
 * feature counts.
 */
package com.galribex.expression;

import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record PlayerFaceStatePayload(UUID playerId, FaceState state) implements class_8710 {
    public static final class_9154<PlayerFaceStatePayload> TYPE = new class_9154<>(
            class_2960.method_60655("galribex", "player_face_state")
    );

    public static final class_9139<class_9129, PlayerFaceStatePayload> CODEC = class_8710.method_56484(
            PlayerFaceStatePayload::write,
            buf -> read(buf)
    );

    public PlayerFaceStatePayload {
        playerId = playerId == null ? new UUID(0L, 0L) : playerId;
        // A null id becomes a fixed UUID and a null state becomes FaceState.EMPTY, so write never
        // sees null.
        state = state == null ? FaceState.EMPTY : state;
    }

    @Override
    public class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    private void write(class_9129 buf) {
        buf.method_10797(playerId);
        state.write(buf);
    }

    private static PlayerFaceStatePayload read(class_9129 buf) {
        // Left-to-right argument evaluation reads the UUID before the state, which matches the
        // order in write.
        return new PlayerFaceStatePayload(buf.method_10790(), FaceState.read(buf));
    }
}
