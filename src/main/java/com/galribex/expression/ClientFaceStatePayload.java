/*
 * Wraps one FaceState as a network payload under galribex:client_face_state. CODEC pairs write
 * with read, and FaceState's write and read define the layout, including rejecting feature counts
 * outside 0 to MAX_FEATURES.
 */
package com.galribex.expression;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ClientFaceStatePayload(FaceState state) implements class_8710 {
    public static final class_9154<ClientFaceStatePayload> TYPE = new class_9154<>(
            class_2960.method_60655("galribex", "client_face_state")
    );

    public static final class_9139<class_9129, ClientFaceStatePayload> CODEC = class_8710.method_56484(
            ClientFaceStatePayload::write,
            buf -> read(buf)
    );

    public ClientFaceStatePayload {
        // Null becomes FaceState.EMPTY so write never sees null.
        state = state == null ? FaceState.EMPTY : state;
    }

    @Override
    public class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    private void write(class_9129 buf) {
        state.write(buf);
    }

    private static ClientFaceStatePayload read(class_9129 buf) {
        return new ClientFaceStatePayload(FaceState.read(buf));
    }
}
