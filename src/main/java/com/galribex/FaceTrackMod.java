/*
 * Registers the same four client-to-server and four server-to-client payload types on both sides,
 * then, on the server, relays each player's expression snapshot, face pack, texture set and face
 * state to every other online player. The newest pack, texture set and state of each connected
 * player are kept in three concurrent maps keyed by UUID, and the join handler replays them to a
 * player who arrives later. Snapshots are relayed but not stored. On disconnect the player's
 * entries are dropped and the others get an empty pack and an empty texture set.
 */
package com.galribex;

import com.galribex.expression.ClientExpressionPayload;
import com.galribex.expression.ClientExpressionTexturesPayload;
import com.galribex.expression.ClientFacePackPayload;
import com.galribex.expression.ClientFaceStatePayload;
import com.galribex.expression.ExpressionTextureSet;
import com.galribex.expression.FacePackData;
import com.galribex.expression.FaceState;
import com.galribex.expression.PlayerExpressionPayload;
import com.galribex.expression.PlayerExpressionTexturesPayload;
import com.galribex.expression.PlayerFacePackPayload;
import com.galribex.expression.PlayerFaceStatePayload;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the face payloads and, on the server, hands each player's face data on to every other
 * player, keeping the newest pack, texture set and face state for players who join later.
 */
public final class FaceTrackMod implements ModInitializer {
    /**
     * Also the logger's name, so this mod's log lines carry it.
     */
    public static final String MOD_ID = "galribex";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Newest face pack per connected player; each upload replaces the earlier one, and the entry
     * is removed on disconnect so it is not replayed to later joiners.
     */
    private static final Map<UUID, FacePackData> PACKS = new ConcurrentHashMap<>();
    /**
     * Newest texture set per connected player, kept and dropped the same way as the packs.
     */
    private static final Map<UUID, ExpressionTextureSet> TEXTURES = new ConcurrentHashMap<>();
    /**
     * Newest face state per connected player, kept and dropped the same way as the packs.
     */
    private static final Map<UUID, FaceState> STATES = new ConcurrentHashMap<>();

    @Override
    public void onInitialize() {
        // Every type has to be registered with its codec before it can be sent or received, so
        // both directions are registered here before any receiver or join handler can run.
        PayloadTypeRegistry.playC2S().register(ClientExpressionPayload.TYPE, ClientExpressionPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ClientFacePackPayload.TYPE, ClientFacePackPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ClientExpressionTexturesPayload.TYPE, ClientExpressionTexturesPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ClientFaceStatePayload.TYPE, ClientFaceStatePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(PlayerExpressionPayload.TYPE, PlayerExpressionPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(PlayerFacePackPayload.TYPE, PlayerFacePackPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(PlayerExpressionTexturesPayload.TYPE, PlayerExpressionTexturesPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(PlayerFaceStatePayload.TYPE, PlayerFaceStatePayload.CODEC);

        // Snapshots are only relayed, not stored, so a player who joins later sees no tracked face
        // until the sender's next snapshot arrives.
        ServerPlayNetworking.registerGlobalReceiver(ClientExpressionPayload.TYPE, (payload, context) ->
                relay(context.server(), context.player(), new PlayerExpressionPayload(context.player().method_5667(), payload.snapshot())));
        ServerPlayNetworking.registerGlobalReceiver(ClientFacePackPayload.TYPE, (payload, context) -> {
            UUID sender = context.player().method_5667();
            // put replaces the sender's earlier pack, so the join replay only ever sends the
            // newest one.
            PACKS.put(sender, payload.pack());
            relay(context.server(), context.player(), new PlayerFacePackPayload(sender, payload.pack()));
        });
        ServerPlayNetworking.registerGlobalReceiver(ClientExpressionTexturesPayload.TYPE, (payload, context) -> {
            UUID sender = context.player().method_5667();
            TEXTURES.put(sender, payload.textures());
            relay(context.server(), context.player(), new PlayerExpressionTexturesPayload(sender, payload.textures()));
        });
        ServerPlayNetworking.registerGlobalReceiver(ClientFaceStatePayload.TYPE, (payload, context) -> {
            UUID sender = context.player().method_5667();
            STATES.put(sender, payload.state());
            relay(context.server(), context.player(), new PlayerFaceStatePayload(sender, payload.state()));
        });

        // Sends the joining player every stored pack, then every texture set, then every state.
        // Entries under the joiner's own UUID are skipped, so nobody is sent their own face back.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            UUID joined = handler.field_14140.method_5667();
            PACKS.forEach((id, pack) -> {
                if (!id.equals(joined)) {
                    sender.sendPacket(new PlayerFacePackPayload(id, pack));
                }
            });
            TEXTURES.forEach((id, textures) -> {
                if (!id.equals(joined)) {
                    sender.sendPacket(new PlayerExpressionTexturesPayload(id, textures));
                }
            });
            STATES.forEach((id, state) -> {
                if (!id.equals(joined)) {
                    sender.sendPacket(new PlayerFaceStatePayload(id, state));
                }
            });
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID left = handler.field_14140.method_5667();
            // Removing the three entries first keeps them out of any later join replay.
            PACKS.remove(left);
            TEXTURES.remove(left);
            STATES.remove(left);
            // An empty pack and an empty texture set tell the others to drop this player's face.
            relay(server, handler.field_14140, new PlayerFacePackPayload(left, FacePackData.EMPTY));
            relay(server, handler.field_14140, new PlayerExpressionTexturesPayload(left, ExpressionTextureSet.EMPTY));
        });
    }

    /**
     * Sends the payload to every online player whose UUID differs from the sender's; with only the
     * sender online nothing is sent.
     */
    private static void relay(MinecraftServer server, class_3222 sender, class_8710 payload) {
        for (class_3222 player : PlayerLookup.all(server)) {
            // Compared by UUID rather than by reference.
            if (!player.method_5667().equals(sender.method_5667())) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }
}
