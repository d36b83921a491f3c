/*
 * Holds a face pack, a manifest string plus named texture byte arrays, and enforces fixed size
 * limits on it. Both the constructor and read pass names through safeTextureName and count bytes
 * against a running total. The constructor silently skips or stops at a limit, while read throws
 * DecoderException on a bad count or an oversized total. Texture arrays are cloned on the way in
 * and on the way out, and contentHash fingerprints the content independently of map order.
 */
package com.galribex.expression;

import io.netty.handler.codec.DecoderException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_9129;

/**
 * Face pack payload: a manifest plus named texture bytes, size-limited and with unsafe names dropped.
 */
public record FacePackData(String manifest, Map<String, byte[]> textures) {
    public static final int MAX_MANIFEST_LENGTH = 64 * 1024;
    public static final int MAX_TEXTURES = 128;
    public static final int MAX_TEXTURE_NAME_LENGTH = 128;
    public static final int MAX_TEXTURE_BYTES = 256 * 1024;
    /**
     * The total cap is 896 KiB, so at most three full-size 256 KiB textures fit (768 KiB) before
     * the running total blocks a fourth.
     */
    public static final int MAX_TOTAL_TEXTURE_BYTES = 896 * 1024;

    public static final FacePackData EMPTY = new FacePackData("", Map.of());

    public FacePackData {
        manifest = manifest == null ? "" : manifest;
        if (manifest.length() > MAX_MANIFEST_LENGTH) {
            manifest = manifest.substring(0, MAX_MANIFEST_LENGTH);
        }

        Map<String, byte[]> safeTextures = new LinkedHashMap<>();
        int totalBytes = 0;
        if (textures != null) {
            for (Map.Entry<String, byte[]> entry : textures.entrySet()) {
                // The count cap is checked against kept entries, so skipped entries use up none of
                // the MAX_TEXTURES slots.
                if (safeTextures.size() >= MAX_TEXTURES) {
                    break;
                }
                String key = safeTextureName(entry.getKey());
                byte[] value = entry.getValue();
                if (key.isEmpty() || value == null || value.length == 0 || value.length > MAX_TEXTURE_BYTES) {
                    continue;
                }
                // Once the total would be exceeded, the loop stops instead of skipping, so later
                // smaller textures are dropped too; with 768 KiB kept, a 200 KiB entry would reach
                // 968 KiB and ends the loop.
                if (totalBytes + value.length > MAX_TOTAL_TEXTURE_BYTES) {
                    break;
                }
                // Cloning stops the caller from changing stored bytes after construction.
                safeTextures.put(key, value.clone());
                totalBytes += value.length;
            }
        }
        textures = Collections.unmodifiableMap(safeTextures);
    }

    public boolean isEmpty() {
        // A pack counts as empty when the manifest is blank or when no texture survived.
        return manifest.isBlank() || textures.isEmpty();
    }

    public byte[] texture(String name) {
        byte[] value = textures.get(name);
        return value == null ? null : value.clone();
    }

    public String contentHash() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(manifest.getBytes(StandardCharsets.UTF_8));
            List<String> names = new ArrayList<>(textures.keySet());
            // Sorting makes the hash independent of map insertion order.
            Collections.sort(names);
            for (String name : names) {
                // Zero bytes before and after each name mark where the manifest, the names and the
                // texture bytes meet in the digest input.
                digest.update((byte) 0);
                digest.update(name.getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                digest.update(textures.get(name));
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    public void write(class_9129 buf) {
        buf.method_10788(manifest, MAX_MANIFEST_LENGTH);
        buf.method_10804(textures.size());
        for (Map.Entry<String, byte[]> entry : textures.entrySet()) {
            buf.method_10788(entry.getKey(), MAX_TEXTURE_NAME_LENGTH);
            buf.method_10813(entry.getValue());
        }
    }

    public static FacePackData read(class_9129 buf) {
        String manifest = buf.method_10800(MAX_MANIFEST_LENGTH);
        int textureCount = buf.method_10816();
        if (textureCount < 0 || textureCount > MAX_TEXTURES) {
            throw new DecoderException("Invalid face pack texture count: " + textureCount);
        }

        Map<String, byte[]> textures = new LinkedHashMap<>();
        int totalBytes = 0;
        for (int i = 0; i < textureCount; i++) {
            String name = buf.method_10800(MAX_TEXTURE_NAME_LENGTH);
            byte[] bytes = buf.method_10803(MAX_TEXTURE_BYTES);
            // Bytes are counted before the name is checked, so entries later dropped for a
            // rejected name still count toward the total limit.
            totalBytes += bytes.length;
            if (totalBytes > MAX_TOTAL_TEXTURE_BYTES) {
                throw new DecoderException("Face pack exceeds total texture byte limit");
            }
            String safeName = safeTextureName(name);
            if (!safeName.isEmpty()) {
                textures.put(safeName, bytes);
            }
        }
        return new FacePackData(manifest, textures);
    }

    private static String safeTextureName(String value) {
        if (value == null) {
            return "";
        }
        // Backslashes become forward slashes before the checks, so " faces\smile.png " becomes
        // "faces/smile.png", while "../x" or "c:x" become empty and the callers drop them.
        String name = value.trim().replace('\\', '/');
        if (name.isEmpty()
                || name.length() > MAX_TEXTURE_NAME_LENGTH
                || name.startsWith("/")
                || name.contains("..")
                || name.contains(":")) {
            return "";
        }
        return name;
    }
}
