/*
 * Runs host ticks and inspects what the RenderRecorder captured for each player and texture id. It
 * checks the local player's layer count and alpha, how the 3D switch changes quad counts, and that
 * another player is drawn only once their pack arrives. The host comes from HostTest and is shared
 * by all tests in the class, so a setting changed here carries over unless it is restored.
 */
package com.galribex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostExample;
import host.RenderRecorder;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FaceFeatureRendererTest extends HostTest {
    /** Per texture id, what a tick drew for the player. */
    private static Map<String, RenderRecorder.Drawn> tick(String player) throws Exception {
        // Each call runs a full tick first, so the map reflects the config as it stands now.
        host.run("tick");
        return host.drawn.get(player);
    }

    @Test
    void localPlayerGetsTheBaseAndFiveLayers() throws Exception {
        Map<String, RenderRecorder.Drawn> alex = tick("Alex");
        assertEquals(6, alex.size());
        // The base is expected to be the first key, so the test depends on the map's iteration
        // order.
        assertTrue(alex.keySet().iterator().next().endsWith("/base"));
        assertEquals(5, alex.keySet().stream().filter(id -> id.contains("/parts/")).count());
        alex.values().forEach(drawn -> assertEquals("255", drawn.alpha()));
    }

    @Test
    void threeDimensionalLayersGetSideQuads() throws Exception {
        FaceFeatureConfig.setThreeDimensionalEnabled(true);
        Map<String, RenderRecorder.Drawn> on = tick("Alex");
        // The switch is set back to true after the flat tick, because later tests share the same
        // host.
        FaceFeatureConfig.setThreeDimensionalEnabled(false);
        Map<String, RenderRecorder.Drawn> off = tick("Alex");
        FaceFeatureConfig.setThreeDimensionalEnabled(true);
        assertEquals(on.keySet(), off.keySet());
        off.forEach((texture, flat) -> {
            // With 3D off every texture is a single quad; with it on, each /parts/ layer is
            // asserted to have more than one, and the base is not checked.
            assertEquals(1, flat.quads());
            if (texture.contains("/parts/")) {
                assertTrue(on.get(texture).quads() > 1, texture);
            }
        });
    }

    @Test
    void otherPlayerIsDrawnOnceTheySentTheirPack() throws Exception {
        // Bob has sent no pack yet, so nothing is drawn for him.
        assertTrue(tick("Bob").isEmpty());
        host.run("other pack " + runDir.resolve("expressions"));
        Map<String, RenderRecorder.Drawn> bob = tick("Bob");
        assertEquals(6, bob.size());
        assertTrue(bob.keySet().stream().allMatch(id -> id.contains(HostExample.OTHER_ID.toString())));
    }
}
