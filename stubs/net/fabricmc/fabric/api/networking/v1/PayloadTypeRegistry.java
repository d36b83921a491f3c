// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload type, one registry a
// direction. carry() is the wire: it encodes a payload to bytes with its codec, prints the hop,
// and decodes the bytes again on the far side.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B extends class_2540> {
    private static final PayloadTypeRegistry<class_9129> PLAY_C2S = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<class_9129> PLAY_S2C = new PayloadTypeRegistry<>();

    private final Map<class_2960, class_9139<? super B, ?>> codecs = new HashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry<class_9129> playC2S() {
        return PLAY_C2S;
    }

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return PLAY_S2C;
    }

    /**
     * Nothing is returned here, unlike Fabric API, whose register returns the registered type
     * paired with its codec.
     */
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        if (codecs.putIfAbsent(id.id(), codec) != null) {
            throw new IllegalArgumentException("Payload type " + id.id() + " is already registered");
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public class_8710 carry(class_8710 payload, String route) {
        class_2960 type = payload.method_56479().id();
        class_9139 codec = codecs.get(type);
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + type + " is not registered for " + route);
        }
        class_9129 out = new class_9129(Unpooled.buffer());
        codec.encode(out, payload);
        System.out.println("[net] " + route + " " + type + " (" + out.readableBytes() + " bytes)");
        class_9129 in = new class_9129(Unpooled.wrappedBuffer(out.array(), out.readerIndex(), out.readableBytes()));
        class_8710 decoded = (class_8710) codec.decode(in);
        if (in.isReadable()) {
            throw new DecoderException("Payload " + type + " left " + in.readableBytes() + " bytes unread");
        }
        return decoded;
    }
}
