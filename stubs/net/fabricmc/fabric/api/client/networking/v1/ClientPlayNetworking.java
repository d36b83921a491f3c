// Stand-in for Fabric API's ClientPlayNetworking: the client's payload receivers, and its
// connection to the server, which the host makes with connect().
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile PacketSender server;

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(class_8710 payload) {
        PacketSender connection = server;
        if (connection == null) {
            throw new IllegalStateException("Cannot send packets when not in game");
        }
        connection.sendPacket(payload);
    }

    /** Host side: the server this client is connected to, or null once it has left. */
    public static void connect(PacketSender toServer) {
        server = toServer;
    }

    /** Host side: a payload the server sent reaches this client, already carried as bytes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(class_8710 payload) {
        PlayPayloadHandler handler = RECEIVERS.get(payload.method_56479().id());
        if (handler != null) {
            class_310 client = class_310.method_1551();
            handler.receive(payload, new ClientContext(client, client.field_1724, server));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();

        class_746 player();

        PacketSender responseSender();
    }

    private record ClientContext(class_310 client, class_746 player, PacketSender responseSender) implements Context {
    }
}
