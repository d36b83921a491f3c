/*
 * Pairs a player UUID with one FacePackData under galribex:player_face_pack. write sends the UUID
 * and then the pack, and read decodes them in that order, so FacePackData's size checks run on
 * every received pack.
 */
package com.galribex.expression;

import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record PlayerFacePackPayload(UUID playerId, FacePackData pack) implements class_8710 {
    public static final class_9154<PlayerFacePackPayload> TYPE = new class_9154<>(
            class_2960.method_60655("galribex", "player_face_pack")
    );

    public static final class_9139<class_9129, PlayerFacePackPayload> CODEC = class_8710.method_56484(
            PlayerFacePackPayload::write,
            buf -> read(buf)
    );

    public PlayerFacePackPayload {
        playerId = playerId == null ? new UUID(0L, 0L) : playerId;
        // A null id becomes a fixed UUID and a null pack becomes FacePackData.EMPTY, so write
        // never sees null.
        pack = pack == null ? FacePackData.EMPTY : pack;
    }

    @Override
    public class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    private void write(class_9129 buf) {
        buf.method_10797(playerId);
        pack.write(buf);
    }

    private static PlayerFacePackPayload read(class_9129 buf) {
        // Left-to-right argument evaluation reads the UUID before the pack, which matches write.
        return new PlayerFacePackPayload(buf.method_10790(), FacePackData.read(buf));
    }
}
