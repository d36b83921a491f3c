/*
 * Loads a face pack from an "expressions" folder under the client's directory, keeps one pack per
 * remote player built from synced data, and turns a player's pack plus the current expression
 * state into the textures and layers to draw. Local loading size-checks a manifest, writing a
 * default one when it is absent, and reads each named PNG. Both the local and remote paths parse
 * the manifest into a definition and register each decoded image under a fresh versioned id,
 * together with an extrusion mesh. Replacing or dropping a pack passes the old one to release,
 * which removes its meshes and hands its ids to method_4615. A local load failure falls back to a
 * shared legacy pack with no textures, and the readers call ensureRegistered so the first local
 * load happens on first use.
 */
package com.galribex.client;

import com.galribex.FaceTrackMod;
import com.galribex.expression.ExpressionSnapshot;
import com.galribex.expression.FacePackData;
import com.galribex.expression.FaceState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * Owns all face-pack definitions, GPU texture handles, and fallback behavior.
 */
@Environment(EnvType.CLIENT)
final class FacePackManager {
    /**
     * Resolved by textureDirectory against the path in field_1697 of the client instance.
     */
    private static final String DIRECTORY_NAME = "expressions";
    /**
     * Bumped once per registerTextures call, so each load gets ids no earlier load used, even for
     * the same owner and texture names; for example, two local reloads produce ids under local/1/
     * and then local/2/.
     */
    private static final AtomicInteger VERSION = new AtomicInteger();
    /**
     * Keyed by player UUID; every put or remove hands the displaced pack, or null, to release.
     */
    private static final ConcurrentMap<UUID, RegisteredPack> REMOTE_PACKS = new ConcurrentHashMap<>();
    /**
     * Keyed by the same id given to the texture manager, so resolve can look up a layer's mesh
     * from its texture id; release removes the entries of packs it drops.
     */
    private static final ConcurrentMap<class_2960, FaceExtrusionMesh> EXTRUSION_MESHES = new ConcurrentHashMap<>();
    /**
     * Shared fallback with the default definition, no textures and empty data. release returns
     * early on its empty texture map, so it is never freed, and synced is false so resolve may
     * borrow ExpressionFaceTextures for 8x8 packs.
     */
    private static final RegisteredPack LEGACY_PACK = new RegisteredPack(
            FacePackDefinition.defaultPack(),
            Map.of(),
            FacePackData.EMPTY,
            false);

    /**
     * volatile so resolve and the readers see a newly swapped pack; it is only reassigned through
     * reloadLocal, which runs under the class lock.
     */
    private static volatile RegisteredPack localPack = LEGACY_PACK;
    /**
     * Set under the class lock in register; ensureRegistered reads it without the lock and relies
     * on register repeating the check.
     */
    private static boolean registered;

    private FacePackManager() {
    }

    /**
     * Only the first call loads the local pack; later calls return at once, so reloadLocal is the
     * way to pick up edits.
     */
    static synchronized void register(class_1060 textureManager) {
        if (registered) {
            return;
        }
        registered = true;
        reloadLocal(textureManager);
    }

    /**
     * Holds the class lock so a reload cannot overlap register; false means the legacy pack is now
     * active.
     */
    static synchronized boolean reloadLocal() {
        return reloadLocal(class_310.method_1551().method_1531());
    }

    private static boolean reloadLocal(class_1060 textureManager) {
        Path directory = textureDirectory();
        Path manifestPath = directory.resolve(FacePackDefinition.MANIFEST_FILE_NAME);
        try {
            Files.createDirectories(directory);
            if (!Files.isRegularFile(manifestPath)) {
                Files.writeString(manifestPath, FacePackDefinition.DEFAULT_MANIFEST);
                FaceTrackMod.LOGGER.info("Created default face pack manifest at {}", manifestPath);
            }
            // Checked before reading so an oversized manifest is never loaded into memory.
            if (Files.size(manifestPath) > FacePackDefinition.MAX_MANIFEST_BYTES) {
                throw new IOException("manifest exceeds 65536 bytes");
            }

            String manifest = Files.readString(manifestPath);
            FacePackDefinition definition = FacePackDefinition.parse(manifest);
            // Missing, empty, oversized or wrongly sized textures are skipped with a warning
            // rather than failing the load, so a pack may register fewer textures than its
            // definition names.
            Map<String, byte[]> sourceTextures = readTextures(directory, definition);
            // A null playerId makes registerTextures use "local" in the ids.
            Map<String, class_2960> textures = registerTextures(textureManager, null, definition, sourceTextures);
            FacePackData data = new FacePackData(manifest, sourceTextures);

            // The new ids carry a new version, so releasing the old pack cannot remove textures or
            // meshes just registered.
            release(localPack);
            localPack = new RegisteredPack(definition, textures, data, false);
            FaceTrackMod.LOGGER.info(
                    "Loaded face pack '{}' with {} features, {} expressions, and {} textures ({}x{}).",
                    definition.name(),
                    definition.features().size(),
                    definition.expressionNames().size(),
                    textures.size(),
                    definition.textureSize(),
                    definition.textureSize());
            return true;
        } catch (IOException | RuntimeException exception) {
            // Any failure, including a manifest parse error, also drops the current pack, so a
            // broken edit reverts to legacy rather than keeping the last good pack.
            FaceTrackMod.LOGGER.warn("Could not load face pack '{}'. The built-in legacy pack will be used.", manifestPath, exception);
            release(localPack);
            localPack = LEGACY_PACK;
            return false;
        }
    }

    /**
     * Null or empty data removes the player's pack. Otherwise the textures come only from the
     * data, and names it lacks are skipped; size is checked after decoding in registerTextures.
     */
    static void applyRemote(UUID playerId, FacePackData data) {
        if (playerId == null) {
            return;
        }
        if (data == null || data.isEmpty()) {
            release(REMOTE_PACKS.remove(playerId));
            return;
        }
        try {
            FacePackDefinition definition = FacePackDefinition.parse(data.manifest());
            Map<String, byte[]> sourceTextures = new LinkedHashMap<>();
            for (String textureName : definition.textureNames()) {
                byte[] bytes = data.texture(textureName);
                if (bytes != null) {
                    sourceTextures.put(textureName, bytes);
                }
            }
            Map<String, class_2960> textures = registerTextures(
                    class_310.method_1551().method_1531(), playerId, definition, sourceTextures);
            // put returns the previous pack for this player, if any, which is released only after
            // its replacement is stored.
            release(REMOTE_PACKS.put(playerId, new RegisteredPack(definition, textures, data, true)));
            FaceTrackMod.LOGGER.info(
                    "Loaded synced face pack '{}' for player {} (hash {}).",
                    definition.name(),
                    playerId,
                    shortHash(data.contentHash()));
        } catch (RuntimeException exception) {
            FaceTrackMod.LOGGER.warn("Rejected invalid synced face pack for player {}.", playerId, exception);
            // A rejected pack also removes the player's earlier pack, so resolve falls back to
            // LEGACY_PACK for them.
            release(REMOTE_PACKS.remove(playerId));
        }
    }

    static void clearRemote() {
        // Each pack is released before the map is cleared so their texture ids and meshes are
        // dropped too.
        REMOTE_PACKS.values().forEach(FacePackManager::release);
        REMOTE_PACKS.clear();
    }

    static boolean hasRemotePack(UUID playerId) {
        return playerId != null && REMOTE_PACKS.containsKey(playerId);
    }

    static FacePackData localData() {
        ensureRegistered();
        // Holds the manifest text and the texture bytes as read from disk; FacePackData.EMPTY
        // while the legacy pack is active.
        return localPack.data();
    }

    /**
     * The local player always uses localPack whatever playerId is, and a remote player with no
     * synced pack gets LEGACY_PACK.
     */
    static ResolvedFace resolve(UUID playerId, boolean localPlayer, ExpressionSnapshot snapshot, FaceState faceState, long nowMillis) {
        ensureRegistered();
        RegisteredPack pack = localPlayer ? localPack : REMOTE_PACKS.getOrDefault(playerId, LEGACY_PACK);
        class_2960 baseTexture = pack.texture(pack.definition().baseTexture());
        // Borrowing from ExpressionFaceTextures is limited to unsynced 8x8 packs; a synced pack
        // with a missing base texture leaves baseTexture null.
        if (baseTexture == null && !pack.synced() && pack.definition().textureSize() == 8) {
            baseTexture = ExpressionFaceTextures.baseTextureFor(playerId);
        }

        List<ResolvedLayer> layers = new ArrayList<>();
        for (FacePackDefinition.LayerSpec layer : pack.definition().resolve(snapshot, faceState, nowMillis)) {
            class_2960 texture = pack.texture(layer.textureName());
            if (texture == null && !pack.synced() && pack.definition().textureSize() == 8) {
                texture = ExpressionFaceTextures.partTextureFor(playerId, layer.textureName());
            }
            // Layers whose texture cannot be found at all are dropped, and a texture with no
            // stored mesh gets FaceExtrusionMesh.EMPTY.
            if (texture != null) {
                layers.add(new ResolvedLayer(
                        layer.featureId(),
                        texture,
                        layer.transform(),
                        layer.zIndex(),
                        EXTRUSION_MESHES.getOrDefault(texture, FaceExtrusionMesh.EMPTY)));
            }
        }
        return new ResolvedFace(pack.definition(), baseTexture, List.copyOf(layers));
    }

    static String status() {
        ensureRegistered();
        FacePackDefinition definition = localPack.definition();
        // Shows "legacy" when data is empty; otherwise only the first 12 characters of the hash.
        String hash = localPack.data().isEmpty() ? "legacy" : shortHash(localPack.data().contentHash());
        return "Face pack: " + definition.name()
                + ", " + definition.features().size() + " features"
                + ", " + definition.expressionNames().size() + " expressions"
                + ", " + definition.textureSize() + "x" + definition.textureSize()
                + ", hash " + hash;
    }

    static Set<String> localFeatureNames() {
        ensureRegistered();
        return localPack.definition().features().keySet();
    }

    static Set<String> localExpressionNames() {
        ensureRegistered();
        return localPack.definition().expressionNames();
    }

    static Set<String> localStateNames(String featureName) {
        ensureRegistered();
        FacePackDefinition.FeatureDefinition feature = localPack.definition().features().get(featureName);
        // An unknown feature name yields an empty set rather than null.
        return feature == null ? Set.of() : feature.states().keySet();
    }

    private static void ensureRegistered() {
        if (!registered) {
            register(class_310.method_1551().method_1531());
        }
    }

    private static void release(RegisteredPack pack) {
        // Covers remove on an absent key and the legacy pack, whose texture map is empty.
        if (pack == null || pack.textures().isEmpty()) {
            return;
        }
        // Each id leaves EXTRUSION_MESHES before it is passed to method_4615.
        class_1060 textureManager = class_310.method_1551().method_1531();
        for (class_2960 texture : pack.textures().values()) {
            EXTRUSION_MESHES.remove(texture);
            textureManager.method_4615(texture);
        }
    }

    private static Map<String, byte[]> readTextures(Path directory, FacePackDefinition definition) {
        Map<String, byte[]> textures = new LinkedHashMap<>();
        for (String textureName : definition.textureNames()) {
            Path path = safeTexturePath(directory, textureName);
            // A null path means the name would escape the pack directory; it is reported as
            // missing, like an absent file.
            if (path == null || !Files.isRegularFile(path)) {
                FaceTrackMod.LOGGER.warn("Face pack texture '{}' is missing.", textureName);
                continue;
            }
            try {
                long size = Files.size(path);
                // Zero-byte files and files over FacePackData.MAX_TEXTURE_BYTES are skipped before
                // any bytes are read.
                if (size <= 0L || size > FacePackData.MAX_TEXTURE_BYTES) {
                    FaceTrackMod.LOGGER.warn("Skipping face pack texture '{}' because it is {} bytes.", path, size);
                    continue;
                }
                byte[] bytes = Files.readAllBytes(path);
                // A decode failure throws IOException here and lands in the catch below, skipping
                // only this texture.
                if (hasExpectedDimensions(bytes, definition.textureSize(), path.toString())) {
                    textures.put(textureName, bytes);
                }
            } catch (IOException exception) {
                FaceTrackMod.LOGGER.warn("Could not read face pack texture '{}'.", path, exception);
            }
        }
        return textures;
    }

    private static Map<String, class_2960> registerTextures(
            class_1060 textureManager,
            UUID playerId,
            FacePackDefinition definition,
            Map<String, byte[]> sourceTextures) {
        Map<String, class_2960> textures = new LinkedHashMap<>();
        // One version is shared by every texture registered in this call.
        int version = VERSION.incrementAndGet();
        for (Map.Entry<String, byte[]> entry : sourceTextures.entrySet()) {
            String textureName = entry.getKey();
            byte[] bytes = entry.getValue();
            try {
                class_1011 image = class_1011.method_49277(bytes);
                // Checked again after decoding because remote data never goes through
                // hasExpectedDimensions.
                if (image.method_4307() != definition.textureSize()
                        || image.method_4323() != definition.textureSize()) {
                    FaceTrackMod.LOGGER.warn(
                            "Skipping face pack texture '{}' because it is {}x{}, expected {}x{}.",
                            textureName,
                            image.method_4307(),
                            image.method_4323(),
                            definition.textureSize(),
                            definition.textureSize());
                    image.close();
                    continue;
                }
                String owner = playerId == null ? "local" : playerId.toString();
                // For example, the local pack at version 3 with texture "parts/mouth/happy" gets
                // the id "galribex:dynamic/face_pack/local/3/parts/mouth/happy". Remote
                // packs use the player UUID in place of "local".
                class_2960 id = class_2960.method_60655("galribex", "dynamic/face_pack/" + owner + "/" + version + "/" + textureName);
                EXTRUSION_MESHES.put(id, FaceExtrusionMesh.from(image));
                textureManager.method_4616(id, new class_1043(image));
                textures.put(textureName, id);
            } catch (IOException exception) {
                FaceTrackMod.LOGGER.warn("Could not register face pack texture '{}'.", textureName, exception);
            }
        }
        // The returned map is immutable.
        return Map.copyOf(textures);
    }

    private static boolean hasExpectedDimensions(byte[] bytes, int expectedSize, String description) throws IOException {
        // Decodes only to read the size; try-with-resources closes the image on every path.
        try (class_1011 image = class_1011.method_49277(bytes)) {
            if (image.method_4307() == expectedSize && image.method_4323() == expectedSize) {
                return true;
            }
            FaceTrackMod.LOGGER.warn(
                    "Skipping face pack texture '{}' because it is {}x{}, expected {}x{}.",
                    description,
                    image.method_4307(),
                    image.method_4323(),
                    expectedSize,
                    expectedSize);
            return false;
        }
    }

    // Returns null for texture names that would resolve outside the pack directory.
    private static Path safeTexturePath(Path directory, String textureName) {
        // Both sides are absolute and normalized so the prefix test compares like with like;
        // "parts/mouth/happy" maps to expressions/parts/mouth/happy.png, while "../x" normalizes
        // to the parent folder and fails startsWith.
        Path normalizedDirectory = directory.toAbsolutePath().normalize();
        Path path = normalizedDirectory.resolve(textureName + ".png").normalize();
        return path.startsWith(normalizedDirectory) ? path : null;
    }

    private static Path textureDirectory() {
        return class_310.method_1551().field_1697.toPath().resolve(DIRECTORY_NAME);
    }

    private static String shortHash(String hash) {
        // Hashes of 12 characters or fewer are returned unchanged.
        return hash.length() <= 12 ? hash : hash.substring(0, 12);
    }

    /**
     * baseTexture may be null when the pack has no usable base texture and no fallback applied.
     */
    @Environment(EnvType.CLIENT)
    record ResolvedFace(FacePackDefinition definition, class_2960 baseTexture, List<ResolvedLayer> layers) {
    }

    /**
     * zIndex and transform come straight from the definition's layer spec; extrusion is
     * FaceExtrusionMesh.EMPTY when no mesh was stored.
     */
    @Environment(EnvType.CLIENT)
    record ResolvedLayer(
            String featureId,
            class_2960 texture,
            FacePackDefinition.Transform transform,
            float zIndex,
            FaceExtrusionMesh extrusion) {
    }

    /**
     * synced is true only for packs built by applyRemote, which turns off the
     * ExpressionFaceTextures fallback in resolve.
     */
    @Environment(EnvType.CLIENT)
    private record RegisteredPack(
            FacePackDefinition definition,
            Map<String, class_2960> textures,
            FacePackData data,
            boolean synced) {
        /**
         * A null name, as when a definition has no base texture, yields null rather than a map
         * lookup.
         */
        class_2960 texture(String name) {
            return name == null ? null : textures.get(name);
        }
    }
}
