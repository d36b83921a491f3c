/*
 * Starts a fresh host in its own temp directory to check first-run setup of the face pack. The
 * default manifest is written, a part of the wrong size is left out of the resolved layers, and an
 * invalid manifest makes reload fall back to the legacy pack, which has no layers.
 */
package com.galribex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostExample;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FacePackLoadTest {
    @TempDir
    Path runDir;

    @Test
    void firstStartWritesTheDefaultPackRegistersEightByEightPartsAndFallsBackToLegacy() throws Exception {
        HostTest.copyExampleParts(runDir.resolve("expressions"));
        Path neutralMouth = runDir.resolve("expressions/parts/mouth/neutral.png");
        // Replaces the copied neutral mouth with a blank 16x16 image, so the mouth has no 8x8
        // texture to load.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", neutralMouth.toFile());
        new HostExample(runDir);

        Path manifest = runDir.resolve("expressions/face-pack.json");
        assertEquals("Default FaceTrack face pack", FacePackDefinition.parse(Files.readString(manifest)).name());
        // Resolves the local player's face with no snapshot, no face state and time 0.
        FacePackManager.ResolvedFace face = FacePackManager.resolve(HostExample.LOCAL_ID, true, null, null, 0L);
        assertNotNull(face.baseTexture());
        // The 16x16 mouth is skipped, so the mouth layer has no texture to draw.
        assertEquals(List.of("left_eye", "right_eye", "left_eyebrow", "right_eyebrow"),
                face.layers().stream().map(FacePackManager.ResolvedLayer::featureId).toList());
        // With the mouth gone, the first layer is the left eye in its open state.
        assertTrue(face.layers().get(0).texture().path().endsWith("/parts/left_eye/open"));

        // A manifest with an empty features object is refused, so reloadLocal returns false and
        // the status ends in "hash legacy".
        Files.writeString(manifest, "{\"features\": {}}");
        assertFalse(FacePackManager.reloadLocal());
        assertTrue(FacePackManager.status().endsWith("hash legacy"));
        assertTrue(FacePackManager.resolve(HostExample.LOCAL_ID, true, null, null, 0L).layers().isEmpty());
    }
}
