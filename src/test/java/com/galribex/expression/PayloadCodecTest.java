/*
 * Checks that each payload codec tested here turns a payload into bytes and back without change.
 * Every payload goes through roundTrip, which encodes it into a fresh buffer, decodes it from the
 * same buffer and requires that no bytes are left over. Snapshot and face-state payloads are
 * compared whole, while pack and texture payloads are compared by content hash, bytes or keys. The
 * other two tests expect out-of-range snapshot scores to be clamped, and expect DecoderException
 * from buffers built by hand with over-limit counts and sizes.
 */
package com.galribex.expression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.Map;
import java.util.UUID;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.junit.jupiter.api.Test;

class PayloadCodecTest {
    /**
     * Random on each run; it is only compared with its own decoded copy, so its value never
     * matters.
     */
    private static final UUID PLAYER = UUID.randomUUID();
    /**
     * The scores include the out-of-range values 2 and NaN, and FaceMotion gets negative values,
     * so the round trip also covers clamped and signed floats.
     */
    private static final ExpressionSnapshot SNAPSHOT = new ExpressionSnapshot(42L, Expression.WINKING,
            new ExpressionParts(ExpressionParts.Mouth.HAPPY, ExpressionParts.Eye.CLOSED, ExpressionParts.Eye.OPEN,
                    ExpressionParts.Eyebrow.SAD, ExpressionParts.Eyebrow.RAISED),
            new FaceMotion(true, 10f, -20f, 5f, 0.25f, -0.5f, 0.75f), 0.5f, 2f, Float.NaN, 0.1f, 0.2f, 0.3f, 0.9f);
    private static final FaceState STATE = new FaceState("happy", Map.of("mouth", "funny"));
    private static final FacePackData PACK = new FacePackData("{}", Map.of("parts/mouth/happy", new byte[] {1, 2, 3}));

    private static <T extends class_8710> T roundTrip(class_9139<class_9129, T> codec, T payload) {
        class_9129 buf = new class_9129(Unpooled.buffer());
        codec.encode(buf, payload);
        T decoded = codec.decode(buf);
        // Leftover bytes would mean the decoder reads less than the encoder writes, which would
        // shift every later field in a stream.
        assertEquals(0, buf.readableBytes());
        return decoded;
    }

    @Test
    void everyPayloadRoundTripsThroughItsCodec() {
        assertEquals(SNAPSHOT, roundTrip(ClientExpressionPayload.CODEC, new ClientExpressionPayload(SNAPSHOT)).snapshot());
        assertEquals(new PlayerExpressionPayload(PLAYER, SNAPSHOT),
                roundTrip(PlayerExpressionPayload.CODEC, new PlayerExpressionPayload(PLAYER, SNAPSHOT)));
        assertEquals(STATE, roundTrip(ClientFaceStatePayload.CODEC, new ClientFaceStatePayload(STATE)).state());
        assertEquals(new PlayerFaceStatePayload(PLAYER, STATE),
                roundTrip(PlayerFaceStatePayload.CODEC, new PlayerFaceStatePayload(PLAYER, STATE)));
        // Map.equals compares byte[] values by reference, so decoded packs and texture sets are
        // checked by contentHash, assertArrayEquals or key sets instead of equals.
        assertEquals(PACK.contentHash(), roundTrip(ClientFacePackPayload.CODEC, new ClientFacePackPayload(PACK)).pack().contentHash());
        PlayerFacePackPayload pack = roundTrip(PlayerFacePackPayload.CODEC, new PlayerFacePackPayload(PLAYER, PACK));
        assertEquals(PLAYER, pack.playerId());
        assertEquals(PACK.contentHash(), pack.pack().contentHash());
        ExpressionTextureSet textures = new ExpressionTextureSet(PACK.textures());
        assertArrayEquals(new byte[] {1, 2, 3}, roundTrip(ClientExpressionTexturesPayload.CODEC,
                new ClientExpressionTexturesPayload(textures)).textures().textures().get("parts/mouth/happy"));
        PlayerExpressionTexturesPayload sent = roundTrip(PlayerExpressionTexturesPayload.CODEC,
                new PlayerExpressionTexturesPayload(PLAYER, textures));
        assertEquals(PLAYER, sent.playerId());
        assertEquals(textures.textures().keySet(), sent.textures().textures().keySet());
    }

    @Test
    void snapshotScoresAreKeptToTheUnitRange() {
        // SNAPSHOT was built with 2 and NaN among its scores; the test expects them to be stored
        // as 1 and 0.
        assertEquals(1.0f, SNAPSHOT.mouthOpenScore());
        assertEquals(0.0f, SNAPSHOT.mouthWideScore());
    }

    @Test
    void overLimitCountsAndSizesAreRefused() {
        class_9129 states = new class_9129(Unpooled.buffer());
        // No feature entries follow the oversized count, so the expected DecoderException has to
        // come from the count check and not from the buffer running out.
        states.method_10788("", FaceState.MAX_NAME_LENGTH).method_10804(FaceState.MAX_FEATURES + 1);
        assertThrows(DecoderException.class, () -> ClientFaceStatePayload.CODEC.decode(states));

        class_9129 packs = new class_9129(Unpooled.buffer());
        packs.method_10788("{}", 8).method_10804(FacePackData.MAX_TEXTURES + 1);
        assertThrows(DecoderException.class, () -> ClientExpressionTexturesPayload.CODEC.decode(packs));

        class_9129 total = new class_9129(Unpooled.buffer());
        total.method_10797(PLAYER).method_10788("{}", 8).method_10804(4);
        for (int i = 0; i < 4; i++) {
            // Each texture is exactly MAX_TEXTURE_BYTES and none is over it, so the expected
            // refusal is for the four taken together.
            total.method_10788("t" + i, 8).method_10813(new byte[FacePackData.MAX_TEXTURE_BYTES]);
        }
        assertThrows(DecoderException.class, () -> PlayerFacePackPayload.CODEC.decode(total));

        class_9129 name = new class_9129(Unpooled.buffer());
        // Written with a limit of 100 instead of MAX_NAME_LENGTH, so the length check under test
        // is the one inside FaceState.read.
        name.method_10788("x".repeat(FaceState.MAX_NAME_LENGTH + 1), 100);
        assertThrows(DecoderException.class, () -> FaceState.read(name));
    }
}
