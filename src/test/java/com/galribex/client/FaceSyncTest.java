/*
 * Drives the shared host with tracker frames and with another player's pack, state and snapshot.
 * It checks what is relayed to that player, the calibration banner, the single no-face snapshot
 * sent once frames stop, and which remote data survives the local player leaving and rejoining or
 * the other player leaving.
 */
package com.galribex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galribex.expression.Expression;
import com.galribex.expression.ExpressionSnapshot;
import com.galribex.expression.PlayerExpressionPayload;
import host.HostExample;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class FaceSyncTest extends HostTest {
    /**
     * Collects, in arrival order, the snapshots the other player received, skipping other payload
     * types.
     */
    private static List<ExpressionSnapshot> snapshotsBobGot() {
        return host.otherReceived.stream().filter(PlayerExpressionPayload.class::isInstance)
                .map(payload -> ((PlayerExpressionPayload) payload).snapshot()).toList();
    }

    @Test
    void trackerFramesReachTheServerAndDriveTheCalibrationBanner() throws Exception {
        // Only the first frame is valid; the plain text and the frame with a numeric mouth must
        // not replace it, so the last snapshot sent still carries happy and a smile of 0.9.
        track("{\"expression\":\"happy\",\"mouth\":\"happy\",\"smile\":0.9,\"calibration\":{\"calibrated\":false,\"percent\":40}}",
                "not a frame", "{\"mouth\": 3}");
        // printed captures what the tick writes to standard output, where the banner text appears.
        assertTrue(printed("tick").contains("\"Face calibration: 40%\""));
        ExpressionSnapshot sent = snapshotsBobGot().get(snapshotsBobGot().size() - 1);
        assertEquals(Expression.HAPPY, sent.expression());
        assertEquals(0.9f, sent.smileScore());

        // A frame with no calibration data is followed by the "complete" banner.
        track("{\"expression\":\"sad\"}");
        assertTrue(printed("tick").contains("\"Face calibration complete\""));
        // Nothing new arrived, so nothing is sent again.
        int sentCount = snapshotsBobGot().size();
        host.tick();
        assertEquals(sentCount, snapshotsBobGot().size());

        // Once frames stop, one no-face snapshot is sent and the banner goes.
        Thread.sleep(1100L);
        assertFalse(printed("tick").contains("[hud]"));
        host.tick();
        assertEquals(sentCount + 1, snapshotsBobGot().size());
        assertEquals(0.0f, snapshotsBobGot().get(sentCount).confidence());
    }

    @Test
    void theOtherPlayersFaceIsRelayedKeptForLaterJoinersAndRemovedWhenTheyLeave() throws Exception {
        Path pack = runDir.resolve("bob");
        copyExampleParts(pack);
        // Renaming the copy's manifest to Bob's lets the resolved definition be told apart from
        // the default.
        Files.writeString(pack.resolve("face-pack.json"), FacePackDefinition.DEFAULT_MANIFEST.replace("Default", "Bob's"));
        host.run("other pack " + pack);
        // Sets Bob's preset to happy with the mouth set to funny, then sends a surprised snapshot.
        host.run("other state happy mouth=funny");
        host.run("other snapshot surprised surprised 0.5");
        assertTrue(FacePackManager.hasRemotePack(HostExample.OTHER_ID));
        assertEquals("Bob's FaceTrack face pack", FacePackManager.resolve(HostExample.OTHER_ID, false, null, null, 0L).definition().name());
        assertNotNull(ExpressionFaceTextures.baseTextureFor(HostExample.OTHER_ID));
        assertEquals("funny", ClientExpressionSync.faceState(HostExample.OTHER_ID, false).features().get("mouth"));
        assertEquals(Expression.SURPRISED, ClientExpressionSync.snapshot(HostExample.OTHER_ID, false).expression());

        // Leaving clears remote packs; on join the pack and face state come back, but the last
        // snapshot does not and stays null.
        host.run("leave");
        assertFalse(FacePackManager.hasRemotePack(HostExample.OTHER_ID));
        host.run("join");
        assertTrue(FacePackManager.hasRemotePack(HostExample.OTHER_ID));
        assertNotNull(ExpressionFaceTextures.baseTextureFor(HostExample.OTHER_ID));
        assertEquals("happy", ClientExpressionSync.faceState(HostExample.OTHER_ID, false).preset());
        assertNull(ClientExpressionSync.snapshot(HostExample.OTHER_ID, false));

        // When Bob leaves, both his pack and his base texture are removed.
        host.run("other leave");
        assertFalse(FacePackManager.hasRemotePack(HostExample.OTHER_ID));
        assertNull(ExpressionFaceTextures.baseTextureFor(HostExample.OTHER_ID));
        // Bob is brought back so later tests on the shared host find him joined.
        host.run("other join");
    }
}
