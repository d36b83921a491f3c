/*
 * Exercises FacePackDefinition parsing and layer resolution against the PACK manifest, as well as
 * FaceFeatureConfig offsets and how FacePackManager handles remote packs. The run directory is set
 * once for the class, so config writes stay inside the temp folder. Each test parses PACK afresh,
 * and the offsets test resets the config at its end so the other tests see zero offsets.
 */
package com.galribex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galribex.expression.Expression;
import com.galribex.expression.ExpressionParts;
import com.galribex.expression.ExpressionSnapshot;
import com.galribex.expression.FaceMotion;
import com.galribex.expression.FacePackData;
import com.galribex.expression.FaceState;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FacePackRulesTest {
    /**
     * PACK mixes a capitalized name and a hyphenated name, backslash separators with a .png
     * suffix, an animated state, a path that leaves the pack, and a preset that names a missing
     * state; the tests assert how each one is normalized or dropped.
     */
    private static final String PACK = """
            {"logicalSize": 8, "baseTexture": "",
             "features": {
               "Mouth": {"defaultState": "neutral", "zIndex": 5,
                 "bindings": {"mouthOpen": {"offsetY": 2}},
                 "states": {"neutral": "parts/mouth/neutral",
                            "talking": {"frames": ["t/0", "t/1", "t/2"], "frameTimeMs": 100},
                            "bad": "../outside"}},
               "Left-Eye": {"zIndex": 1, "states": {"open": "parts\\\\eye\\\\open.png", "closed": "parts/eye/closed"}}},
             "expressions": {"sleepy": {"left_eye": "closed", "mouth": "nosuch"}, "chatty": {"mouth": "talking"}}}
            """;

    @TempDir
    static Path runDir;

    @BeforeAll
    static void runIn() {
        // The static temp folder is shared by every test in the class, so this runs once before
        // all of them.
        class_310.method_1551().field_1697 = runDir.toFile();
    }

    /**
     * Builds a full-confidence snapshot whose left eye is closed and whose left eyebrow is sad,
     * leaving the other parts null so they default; only the mouth-open score varies.
     */
    private static ExpressionSnapshot snapshot(Expression expression, float mouthOpen) {
        return new ExpressionSnapshot(0L, expression, new ExpressionParts(null, ExpressionParts.Eye.CLOSED, null,
                ExpressionParts.Eyebrow.SAD, null), FaceMotion.NONE, 0f, mouthOpen, 0f, 0f, 0f, 0f, 1f);
    }

    private static List<String> textures(List<FacePackDefinition.LayerSpec> layers) {
        return layers.stream().map(FacePackDefinition.LayerSpec::textureName).toList();
    }

    @Test
    void parsingNormalizesNamesAndRejectsWhatCannotBeDrawn() {
        FacePackDefinition pack = FacePackDefinition.parse(PACK);
        // The "bad" state, which points at ../outside, is gone, and the remaining states keep
        // their manifest order.
        assertEquals(List.of("neutral", "talking"), List.copyOf(pack.features().get("mouth").states().keySet()));
        assertEquals(List.of("open", "closed"), List.copyOf(pack.features().get("left_eye").states().keySet()));
        // The backslash path with .png is stored under the texture name parts/eye/open.
        assertTrue(pack.textureNames().contains("parts/eye/open"));
        // Adding formatVersion 2 while renaming logicalSize to an unknown key must be refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> FacePackDefinition.parse(PACK.replace("\"logicalSize\"", "\"formatVersion\": 2, \"x\"")));
        // One feature whose every texture path is refused rejects the whole pack.
        assertThrows(IllegalArgumentException.class, () -> FacePackDefinition.parse(
                "{\"features\": {\"eye\": {\"states\": {\"closed\": \"/abs\", \"x\": \"a:b\"}}}}"));
        // A top-level JSON array fails as well, with some RuntimeException.
        assertThrows(RuntimeException.class, () -> FacePackDefinition.parse("[1]"));
    }

    @Test
    void resolveLayersDefaultsThenPresetThenFeatureStates() {
        FacePackDefinition pack = FacePackDefinition.parse(PACK);
        // Sorted by zIndex; an unknown state falls back to the default.
        assertEquals(List.of("parts/eye/closed", "parts/mouth/neutral"),
                textures(pack.resolve(null, new FaceState("sleepy", Map.of()), 0L)));
        // A per-feature state overrides the preset's choice for that feature.
        assertEquals(List.of("parts/eye/open", "parts/mouth/neutral"),
                textures(pack.resolve(null, new FaceState("sleepy", Map.of("left_eye", "open")), 0L)));
        // A blank preset takes the snapshot's expression; with no face state the snapshot's parts apply.
        assertEquals("parts/eye/closed", textures(pack.resolve(snapshot(Expression.NEUTRAL, 0f), null, 0L)).get(0));
        // Frames last 100 ms each, three in total: 250 ms gives index 250/100 = 2, which is t/2,
        // and 300 ms gives 3, which wraps to t/0.
        assertEquals("t/2", textures(pack.resolve(null, new FaceState("chatty", Map.of()), 250L)).get(1));
        assertEquals("t/0", textures(pack.resolve(null, new FaceState("chatty", Map.of()), 300L)).get(1));
    }

    @Test
    void bindingsAndConfiguredOffsetsMoveTheLayerWithinBounds() {
        FacePackDefinition pack = FacePackDefinition.parse(PACK);
        // Index 1 is the mouth layer: the mouthOpen binding's offsetY of 2 times the score 0.5
        // gives 1.0.
        assertEquals(1.0f, pack.resolve(snapshot(Expression.NEUTRAL, 0.5f), null, 0L).get(1).transform().offsetY());
        // X is 40, asserted to be capped at 32; Y is -1, which added to the binding's 2 times 1
        // gives 1.
        FaceFeatureConfig.setOffset("mouth", 40f, -1f, 0f);
        FacePackDefinition.Transform moved = pack.resolve(snapshot(Expression.NEUTRAL, 1f), null, 0L).get(1).transform();
        assertEquals(32f, moved.offsetX());
        assertEquals(1f, moved.offsetY());
        // Clears the offsets so other tests in the class do not inherit them.
        FaceFeatureConfig.resetAll();
    }

    @Test
    void anInvalidSyncedPackDropsThePlayersPreviousOne() {
        UUID player = UUID.randomUUID();
        // The manifest is valid, but its one-byte base is not a usable PNG, so the base texture
        // resolves to null instead of a built-in texture.
        FacePackManager.applyRemote(player, new FacePackData(FacePackDefinition.DEFAULT_MANIFEST, Map.of("base", new byte[] {1})));
        assertTrue(FacePackManager.hasRemotePack(player));
        // The synced pack has no usable texture and never borrows the built-in ones.
        assertEquals(null, FacePackManager.resolve(player, false, null, null, 0L).baseTexture());
        // "features": 1 is invalid, and the player's earlier pack is dropped rather than kept.
        FacePackManager.applyRemote(player, new FacePackData("{\"features\": 1}", Map.of("base", new byte[] {1})));
        assertFalse(FacePackManager.hasRemotePack(player));
    }
}
