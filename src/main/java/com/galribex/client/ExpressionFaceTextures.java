/*
 * Turns each player's received texture set into dynamic textures registered with the texture
 * manager, under ids that include the player's UUID, a global version number and the texture name.
 * apply registers the new set, swaps it into the per-player map and only then releases the ids of
 * the set it replaced. baseTextureFor and partTextureFor look the ids up by name, and clear
 * releases every registered set when the client disconnects.
 */
package com.galribex.client;

import com.galribex.FaceTrackMod;
import com.galribex.expression.ExpressionTextureSet;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Each player's received texture set, registered with the texture manager. These stand in for a
 * face pack's own textures when the pack has none of its own.
 */
@Environment(EnvType.CLIENT)
final class ExpressionFaceTextures {
    private static final String BASE_TEXTURE = "base";
    // Each set gets ids of its own, so releasing the set it replaces never removes the new one.
    private static final AtomicInteger VERSION = new AtomicInteger();
    /**
     * Per player, texture name to registered id; the stored maps are immutable copies.
     */
    private static final ConcurrentMap<UUID, Map<String, class_2960>> TEXTURES = new ConcurrentHashMap<>();

    private ExpressionFaceTextures() {
    }

    /** An empty set removes the player's textures. */
    static void apply(UUID playerId, ExpressionTextureSet textureSet) {
        class_1060 textureManager = class_310.method_1551().method_1531();
        // Every call draws a new number, so a player's first set gets ids like .../1/base and the
        // next set .../2/base.
        int version = VERSION.incrementAndGet();
        Map<String, class_2960> textures = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> entry : textureSet.textures().entrySet()) {
            try {
                // A texture that fails to decode is logged and left out; the rest of the set is
                // still registered.
                class_1011 image = class_1011.method_49277(entry.getValue());
                class_2960 id = class_2960.method_60655("galribex",
                        "dynamic/expression/" + playerId + "/" + version + "/" + entry.getKey());
                textureManager.method_4616(id, new class_1043(image));
                textures.put(entry.getKey(), id);
            } catch (IOException exception) {
                FaceTrackMod.LOGGER.warn("Could not register expression texture '{}' for player {}.", entry.getKey(), playerId, exception);
            }
        }
        // A set whose entries all failed counts as empty, so it removes the player's textures just
        // as an empty set does. Either way the old map is released after the new one is in place.
        release(textures.isEmpty() ? TEXTURES.remove(playerId) : TEXTURES.put(playerId, Map.copyOf(textures)));
    }

    static void clear() {
        TEXTURES.values().forEach(ExpressionFaceTextures::release);
        TEXTURES.clear();
    }

    static class_2960 baseTextureFor(UUID playerId) {
        return partTextureFor(playerId, BASE_TEXTURE);
    }

    static class_2960 partTextureFor(UUID playerId, String textureName) {
        // A null player id finds nothing, as does a player with no set.
        Map<String, class_2960> textures = playerId == null ? null : TEXTURES.get(playerId);
        return textures == null ? null : textures.get(textureName);
    }

    private static void release(Map<String, class_2960> textures) {
        if (textures != null) {
            // Each id is handed to the texture manager's method_4615.
            textures.values().forEach(class_310.method_1551().method_1531()::method_4615);
        }
    }
}
