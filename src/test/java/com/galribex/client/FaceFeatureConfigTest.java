/*
 * Checks that FaceFeatureConfig reads its properties file from the client run directory and keeps
 * what it reads in range. Bad numbers become zero, feature names are normalized, unknown keys and
 * the chin entry are dropped, and the cleaned file is written back. It then checks that a built-in
 * feature's offset goes to the layout snapshot and not to the extras.
 */
package com.galribex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FaceFeatureConfigTest {
    @TempDir
    Path runDir;

    @Test
    void readingTheFileKeepsValuesInRangeNormalizesExtrasAndRewritesIt() throws Exception {
        // Setting this field to the temp folder makes reload read the file written below it, not a
        // real client directory.
        class_310.method_1551().field_1697 = runDir.toFile();
        Path file = runDir.resolve("config/galribex-face-features.properties");
        Files.createDirectories(file.getParent());
        // Each line tests one case: "off" reads as false, 100 is capped, "abc" and NaN become 0,
        // LEFT_EYE and leftEye both name left_eye (the asserted value is leftEye's -3), and
        // Nose-Tip becomes nose_tip.
        Files.writeString(file, String.join("\n",
                "faceFeatures.3d.enabled=off",
                "faceFeatures.mouth.offsetX=100",
                "faceFeatures.mouth.offsetY=abc",
                "faceFeatures.mouth.offsetZ=NaN",
                "faceFeatures.LEFT_EYE.offsetX=7",
                "faceFeatures.leftEye.offsetX=-3",
                "faceFeatures.Nose-Tip.offsetX=1",
                "faceFeatures.Nose-Tip.offsetY=2",
                "faceFeatures.chin.offsetY=5",
                "unknown.key=1"));
        FaceFeatureConfig.reload();

        assertFalse(FaceFeatureConfig.threeDimensionalEnabled());
        // offsetX 100 comes back as 64, and the unreadable Y and the NaN Z come back as 0.
        assertEquals(new FaceFeatureConfig.FeatureOffset(64f, 0f, 0f), FaceFeatureConfig.offset("mouth"));
        assertEquals(new FaceFeatureConfig.FeatureOffset(-3f, 0f, 0f), FaceFeatureConfig.offsets().get("left_eye"));
        assertEquals(new FaceFeatureConfig.FeatureOffset(1f, 2f, 0f), FaceFeatureConfig.offsets().get("nose_tip"));
        assertFalse(FaceFeatureConfig.offsets().containsKey("chin"));
        String saved = Files.readString(file);
        // The rewritten file uses normalized names and float text, so the input "2" is saved as
        // "2.0".
        assertTrue(saved.contains("faceFeatures.nose_tip.offsetY=2.0") && saved.contains("faceFeatures.mouth.offsetX=64.0"));
        assertFalse(saved.contains("unknown.key") || saved.contains("chin") || saved.contains("LEFT_EYE"));

        // A built-in feature named either way goes to the layout, never to the extras.
        FaceFeatureConfig.setOffset("Right-Eye", 1f, 1f);
        assertEquals(new FaceFeatureConfig.FeatureOffset(1f, 1f, 0f), FaceFeatureConfig.snapshot().rightEye());
        // status lists extras only, so a right_eye entry there would mean the offset was stored in
        // the wrong place.
        assertFalse(FaceFeatureConfig.status().contains("right_eye="));
    }
}
