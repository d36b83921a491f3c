/*
 * Bridges the local tracker and the server. Each client tick sends the newest local snapshot once,
 * and joining a server sends the local pack, its textures and the manual face state. Relayed
 * snapshots and states from other players go into maps keyed by UUID, while relayed packs and
 * texture sets go to FacePackManager and ExpressionFaceTextures. The renderer reads from here
 * through snapshot and faceState. Disconnecting clears every piece of remote data, and the
 * connected flag stops all sends while offline.
 */
package com.galribex.client;

import com.galribex.expression.ClientExpressionPayload;
import com.galribex.expression.ClientExpressionTexturesPayload;
import com.galribex.expression.ClientFacePackPayload;
import com.galribex.expression.ClientFaceStatePayload;
import com.galribex.expression.ExpressionSnapshot;
import com.galribex.expression.ExpressionTextureSet;
import com.galribex.expression.FaceState;
import com.galribex.expression.PlayerExpressionPayload;
import com.galribex.expression.PlayerExpressionTexturesPayload;
import com.galribex.expression.PlayerFacePackPayload;
import com.galribex.expression.PlayerFaceStatePayload;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Sends the local face (tracker snapshots, face pack, texture set and face state) to the server,
 * and keeps what the server hands on from the other players.
 */
@Environment(EnvType.CLIENT)
final class ClientExpressionSync {
    /**
     * The single tracker receiver; register starts it once.
     */
    private static final LocalExpressionReceiver RECEIVER = new LocalExpressionReceiver();
    /**
     * Newest relayed snapshot per remote player; missing until one arrives.
     */
    private static final Map<UUID, ExpressionSnapshot> SNAPSHOTS = new ConcurrentHashMap<>();
    private static final Map<UUID, FaceState> FACE_STATES = new ConcurrentHashMap<>();

    /**
     * Set by the join handler and cleared by the disconnect handler; every send is gated on it.
     */
    private static volatile boolean connected;
    // Set by the facetrack command; null while tracking drives the local face.
    private static volatile FaceState manualState;
    /**
     * Only the tick handler and the join handler touch it; it holds back repeat sends of the same
     * snapshot.
     */
    private static ExpressionSnapshot lastSentSnapshot;

    private ClientExpressionSync() {
    }

    static void register() {
        ClientPlayNetworking.registerGlobalReceiver(PlayerExpressionPayload.TYPE,
                (payload, context) -> SNAPSHOTS.put(payload.playerId(), payload.snapshot()));
        ClientPlayNetworking.registerGlobalReceiver(PlayerFaceStatePayload.TYPE, (payload, context) -> {
            // An empty state hands that player's face back to their snapshots.
            if (payload.state().equals(FaceState.EMPTY)) {
                FACE_STATES.remove(payload.playerId());
            } else {
                FACE_STATES.put(payload.playerId(), payload.state());
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(PlayerFacePackPayload.TYPE,
                (payload, context) -> FacePackManager.applyRemote(payload.playerId(), payload.pack()));
        ClientPlayNetworking.registerGlobalReceiver(PlayerExpressionTexturesPayload.TYPE,
                (payload, context) -> ExpressionFaceTextures.apply(payload.playerId(), payload.textures()));

        // Clearing lastSentSnapshot makes the first tracked snapshot on a new server go out even
        // if it equals the last one sent on the old server. Sending the pack and state gives the
        // server something to replay to players who join later.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            connected = true;
            lastSentSnapshot = null;
            sendLocalPack();
            ClientPlayNetworking.send(new ClientFaceStatePayload(manualState));
        });
        // Clears all remote data so nothing from one server shows up after joining the next.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            connected = false;
            SNAPSHOTS.clear();
            FACE_STATES.clear();
            FacePackManager.clearRemote();
            ExpressionFaceTextures.clear();
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> sendSnapshot());
        RECEIVER.start();
    }

    static LocalExpressionReceiver.CalibrationStatus localCalibrationStatus() {
        return RECEIVER.calibrationStatus();
    }

    /**
     * The local face comes straight from the receiver; a remote one comes from the relayed map.
     * Either can be null.
     */
    static ExpressionSnapshot snapshot(UUID playerId, boolean localPlayer) {
        return localPlayer ? RECEIVER.latest() : SNAPSHOTS.get(playerId);
    }

    static FaceState faceState(UUID playerId, boolean localPlayer) {
        return localPlayer ? manualState : FACE_STATES.get(playerId);
    }

    /** Null hands the local face back to tracking, and the others are sent an empty state. */
    static void setManualState(FaceState state) {
        // Setting the state it already holds sends nothing.
        if (Objects.equals(state, manualState)) {
            return;
        }
        manualState = state;
        // While offline the state is only kept; the join handler sends it on the next connection.
        if (connected) {
            ClientPlayNetworking.send(new ClientFaceStatePayload(state));
        }
    }

    /** Sends the local face pack and its textures, while connected. */
    static void sendLocalPack() {
        if (connected) {
            ClientPlayNetworking.send(new ClientFacePackPayload(FacePackManager.localData()));
            // The textures come from the same local pack data as the pack payload just sent.
            ClientPlayNetworking.send(new ClientExpressionTexturesPayload(
                    new ExpressionTextureSet(FacePackManager.localData().textures())));
        }
    }

    private static void sendSnapshot() {
        if (!connected) {
            return;
        }
        // Null when the tracker's last frame is older than its staleness limit.
        ExpressionSnapshot snapshot = RECEIVER.latest();
        if (snapshot == null) {
            // One no-face snapshot tells the others that tracking stopped.
            if (lastSentSnapshot == null || lastSentSnapshot.confidence() == 0.0f) {
                return;
            }
            snapshot = ExpressionSnapshot.noFace(System.currentTimeMillis());
        } else if (snapshot.equals(lastSentSnapshot)) {
            return;
        }
        lastSentSnapshot = snapshot;
        ClientPlayNetworking.send(new ClientExpressionPayload(snapshot));
    }
}
