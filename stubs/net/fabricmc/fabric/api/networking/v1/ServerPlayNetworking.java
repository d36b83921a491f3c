// Stand-in for Fabric API's ServerPlayNetworking: the server's payload receivers, and the
// connection to each online player's client, which the host makes with connect().
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final Map<UUID, PacketSender> CLIENTS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(class_3222 player, class_8710 payload) {
        clientOf(player).sendPacket(PayloadTypeRegistry.playS2C().carry(payload, "server -> " + player));
    }

    /** Host side: the player's client, which takes what the server sends to that player. */
    public static void connect(class_3222 player, PacketSender client) {
        CLIENTS.put(player.method_5667(), client);
    }

    public static void disconnect(class_3222 player) {
        CLIENTS.remove(player.method_5667());
    }

    private static PacketSender clientOf(class_3222 player) {
        PacketSender client = CLIENTS.get(player.method_5667());
        if (client == null) {
            throw new IllegalStateException(player + " is not connected");
        }
        return client;
    }

    /** Host side: a payload from the player's client reaches the server as bytes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(MinecraftServer server, class_3222 player, class_8710 payload) {
        class_8710 decoded = PayloadTypeRegistry.playC2S().carry(payload, player + " -> server");
        PlayPayloadHandler handler = RECEIVERS.get(decoded.method_56479().id());
        if (handler != null) {
            handler.receive(decoded, new ServerContext(server, player, clientOf(player)));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        class_3222 player();

        PacketSender responseSender();
    }

    private record ServerContext(MinecraftServer server, class_3222 player, PacketSender responseSender) implements Context {
    }
}
