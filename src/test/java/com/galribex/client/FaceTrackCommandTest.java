/*
 * Runs facetrack chat commands on the shared host and checks the chat reply, the properties file
 * on disk, and the payloads sent to the other player. It covers status, the 3D switch, per-feature
 * offsets and resets, manual expressions and feature states with their error lists, and reloading
 * an edited, broken or deleted manifest.
 */
package com.galribex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galribex.expression.FaceState;
import com.galribex.expression.PlayerFacePackPayload;
import com.galribex.expression.PlayerFaceStatePayload;
import host.HostExample;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import net.minecraft.class_8710;

import org.junit.jupiter.api.Test;

class FaceTrackCommandTest extends HostTest {
    /**
     * Returns only the last chat line; for a command that prints several lines, such as status,
     * read host.chat directly.
     */
    private static String say(String command) {
        host.command(command);
        return host.chat.get(host.chat.size() - 1);
    }

    /**
     * Reads the saved config straight from disk, so each assertion sees what the command actually
     * wrote.
     */
    private static Properties configFile() throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(runDir.resolve("config/galribex-face-features.properties"))) {
            properties.load(reader);
        }
        return properties;
    }

    private static class_8710 lastSentToBob() {
        return host.otherReceived.get(host.otherReceived.size() - 1);
    }

    @Test
    void statusThreeDimensionalAndOffsetsFollowTheConfigFile() throws Exception {
        host.command("facetrack status");
        // Status prints more than one line, and the pack line is the second to last.
        assertTrue(host.chat.get(host.chat.size() - 2).startsWith("[chat] Face pack: Default FaceTrack face pack, 5 features"));
        assertTrue(say("facetrack 3d false").contains("3D facial features: disabled"));
        assertTrue(say("facetrack status").contains("3D facial features: disabled"));
        assertEquals("false", configFile().getProperty("faceFeatures.3d.enabled"));

        // Replies show three decimals, while the file stores float text, so -2 is saved as "-2.0".
        assertTrue(say("facetrack offset mouth 1 -2 0.5").contains("mouth=1.000,-2.000,0.500"));
        assertEquals("-2.0", configFile().getProperty("faceFeatures.mouth.offsetY"));
        // The hyphenated name is stored and reported as nose_tip.
        assertTrue(say("facetrack offset Nose-Tip 3 3").contains("nose_tip=3.000,3.000,0.000"));
        assertEquals("3.0", configFile().getProperty("faceFeatures.nose_tip.offsetX"));
        // Without z, the stored z is kept.
        assertTrue(say("facetrack offset mouth 2 2").contains("mouth=2.000,2.000,0.500"));
        assertTrue(say("facetrack offset mouth reset").contains("mouth=0.000,0.000,0.000"));
        assertEquals("0.0", configFile().getProperty("faceFeatures.mouth.offsetZ"));
        // An X of 100 is refused with an error reply.
        assertTrue(say("facetrack offset mouth 100 0").startsWith("[chat error] "));

        // A full reset reports the 3D state and no extras, and it removes nose_tip's keys from the
        // file.
        String reset = say("facetrack reset");
        assertTrue(reset.contains("enabled") && !reset.contains("nose_tip"));
        assertNull(configFile().getProperty("faceFeatures.nose_tip.offsetX"));
    }

    @Test
    void expressionAndStateSetTheManualFaceOrListTheChoices() {
        say("facetrack expression happy");
        // Choosing a preset sends Bob a face state with no feature overrides.
        assertEquals(new PlayerFaceStatePayload(HostExample.LOCAL_ID, new FaceState("happy", Map.of())), lastSentToBob());
        // The first resolved layer is asserted to be the happy mouth texture.
        assertTrue(FacePackManager.resolve(HostExample.LOCAL_ID, true, null, ClientExpressionSync.faceState(null, true), 0L)
                .layers().get(0).texture().path().endsWith("/parts/mouth/happy"));

        // Each error reply ends with the valid choices, in declaration order.
        assertTrue(say("facetrack expression nosuch").matches("\\[chat error] .*neutral, happy, sad, .*funny"));
        assertTrue(say("facetrack state mouth nosuch").matches("\\[chat error] .*neutral, happy, sad, surprised, talking, funny"));
        assertTrue(say("facetrack state nose open").matches("\\[chat error] .*mouth, left_eye, right_eye, left_eyebrow, right_eyebrow"));
        // Setting one feature keeps the current preset.
        say("facetrack state left_eye closed");
        assertEquals("closed", ClientExpressionSync.faceState(null, true).features().get("left_eye"));
        assertEquals("happy", ClientExpressionSync.faceState(null, true).preset());

        // auto clears the manual face entirely and sends FaceState.EMPTY.
        say("facetrack expression auto");
        assertNull(ClientExpressionSync.faceState(null, true));
        assertEquals(new PlayerFaceStatePayload(HostExample.LOCAL_ID, FaceState.EMPTY), lastSentToBob());
    }

    @Test
    void reloadLoadsAndSendsTheEditedPackOrFallsBackToLegacy() throws Exception {
        Path manifest = runDir.resolve("expressions/face-pack.json");
        Files.writeString(manifest, Files.readString(manifest).replace("Default FaceTrack", "Edited"));
        assertTrue(say("facetrack reload").contains("Face pack: Edited face pack"));
        // The pack payload is expected to be second to last among what Bob received, with one more
        // payload after it.
        assertTrue(((PlayerFacePackPayload) host.otherReceived.get(host.otherReceived.size() - 2)).pack().manifest()
                .contains("\"Edited face pack\""));

        Files.writeString(manifest, "{ broken");
        // A manifest that fails to parse leaves the legacy pack in use.
        assertTrue(say("facetrack reload").contains("legacy pack is in use"));
        Files.delete(manifest);
        // With the manifest deleted, reload is expected to bring back the default pack.
        assertTrue(say("facetrack reload").contains("Face pack: Default FaceTrack face pack"));
    }
}
