/*
 * Wraps one FacePackData as a network payload under galribex:client_face_pack. CODEC pairs write
 * with read, and FacePackData's own write and read define the layout and enforce its texture count
 * and size limits.
 */
package com.galribex.expression;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ClientFacePackPayload(FacePackData pack) implements class_8710 {
    public static final class_9154<ClientFacePackPayload> TYPE = new class_9154<>(
            class_2960.method_60655("galribex", "client_face_pack")
    );

    public static final class_9139<class_9129, ClientFacePackPayload> CODEC = class_8710.method_56484(
            ClientFacePackPayload::write,
            buf -> read(buf)
    );

    public ClientFacePackPayload {
        // Null becomes FacePackData.EMPTY so write never sees null.
        pack = pack == null ? FacePackData.EMPTY : pack;
    }

    @Override
    public class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    private void write(class_9129 buf) {
        pack.write(buf);
    }

    private static ClientFacePackPayload read(class_9129 buf) {
        return new ClientFacePackPayload(FacePackData.read(buf));
    }
}
