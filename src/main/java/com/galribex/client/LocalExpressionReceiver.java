/*
 * Listens on a fixed loopback UDP port in a daemon thread and turns each datagram into an
 * ExpressionSnapshot stamped with its arrival time. Missing fields get defaults, and any parse or
 * name error drops the whole datagram. The receiver thread writes the newest snapshot and
 * calibration progress to volatile fields. Tick and render code reads them through latest and
 * calibrationStatus, and both report nothing once the last frame is more than a second old. start
 * must be called before any frame can arrive.
 */
package com.galribex.client;

import com.galribex.FaceTrackMod;
import com.galribex.expression.Expression;
import com.galribex.expression.ExpressionParts;
import com.galribex.expression.ExpressionSnapshot;
import com.galribex.expression.FaceMotion;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Receives the local face tracker's frames: UDP datagrams on the loopback address, one JSON object
 * each. Keeps the newest snapshot and the tracker's calibration progress.
 */
@Environment(EnvType.CLIENT)
final class LocalExpressionReceiver {
    /**
     * The tracker has to send to this port on the loopback address.
     */
    static final int PORT = 39540;
    // With no frame for this long the tracker counts as stopped.
    private static final long STALE_MILLIS = 1000L;
    /**
     * Receive buffer size; DatagramSocket.receive cuts a longer datagram to this many bytes.
     */
    private static final int MAX_FRAME_BYTES = 8192;

    /**
     * Non-null only after a successful bind.
     */
    private DatagramSocket socket;
    /**
     * Written by the receiver thread and read from client code, so it is volatile.
     */
    private volatile ExpressionSnapshot latest;
    private volatile CalibrationStatus calibration;

    /**
     * synchronized plus the null check make repeat calls do nothing. A failed bind leaves the
     * socket null, so a later call tries again.
     */
    synchronized void start() {
        if (socket != null) {
            return;
        }
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        } catch (SocketException exception) {
            FaceTrackMod.LOGGER.warn("Could not listen for face tracker frames on port {}.", PORT, exception);
            return;
        }
        Thread thread = new Thread(this::receiveLoop, "galribex-face-tracker");
        // A daemon thread, so it never keeps the JVM running on shutdown.
        thread.setDaemon(true);
        thread.start();
        FaceTrackMod.LOGGER.info("Listening for face tracker frames on {}.", socket.getLocalSocketAddress());
    }

    /** The newest snapshot, or null when no frame has arrived lately. */
    ExpressionSnapshot latest() {
        ExpressionSnapshot snapshot = latest;
        // Example: a frame stamped at 1000 ms is still returned at 2000 ms (a gap of 1000, within
        // the limit) but not at 2001 ms.
        return snapshot != null && fresh(snapshot) ? snapshot : null;
    }

    CalibrationStatus calibrationStatus() {
        // Calibration is reported only while frames are fresh; otherwise the status is
        // unavailable, uncalibrated and 0 percent.
        return latest() != null ? calibration : new CalibrationStatus(false, false, 0);
    }

    private static boolean fresh(ExpressionSnapshot snapshot) {
        return System.currentTimeMillis() - snapshot.timeMillis() <= STALE_MILLIS;
    }

    private void receiveLoop() {
        byte[] buffer = new byte[MAX_FRAME_BYTES];
        // The loop runs until the socket is closed.
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                // A failed receive is logged and the loop waits for the next datagram.
                socket.receive(packet);
            } catch (IOException exception) {
                FaceTrackMod.LOGGER.warn("Face tracker receive failed.", exception);
                continue;
            }
            // Only the received length of the shared buffer is decoded, so bytes left over from an
            // earlier, longer datagram are ignored.
            String frame = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
            try {
                // Stamped with the arrival time, not any time the tracker sends.
                accept(JsonParser.parseString(frame).getAsJsonObject(), System.currentTimeMillis());
            } catch (RuntimeException exception) {
                // Catches every RuntimeException, such as JSON that is not an object, an unknown
                // enum name or a non-number field, and drops only that datagram.
                FaceTrackMod.LOGGER.warn("Skipping face tracker datagram that is not a valid frame: {}", exception.toString());
            }
        }
    }

    /** Every field is optional; a field of the wrong type or an unknown name rejects the frame. */
    private void accept(JsonObject frame, long nowMillis) {
        // When a motion object is present, motion counts as present and any axis it lacks is 0.
        JsonObject motion = frame.has("motion") ? frame.getAsJsonObject("motion") : null;
        ExpressionSnapshot snapshot = new ExpressionSnapshot(
                nowMillis,
                name(frame, "expression", Expression.NEUTRAL),
                new ExpressionParts(
                        name(frame, "mouth", ExpressionParts.Mouth.NEUTRAL),
                        name(frame, "leftEye", ExpressionParts.Eye.OPEN),
                        name(frame, "rightEye", ExpressionParts.Eye.OPEN),
                        name(frame, "leftEyebrow", ExpressionParts.Eyebrow.NEUTRAL),
                        name(frame, "rightEyebrow", ExpressionParts.Eyebrow.NEUTRAL)),
                motion == null ? FaceMotion.NONE : new FaceMotion(true,
                        number(motion, "pitch"),
                        number(motion, "yaw"),
                        number(motion, "roll"),
                        number(motion, "x"),
                        number(motion, "y"),
                        number(motion, "scale")),
                number(frame, "smile"),
                number(frame, "mouthOpen"),
                number(frame, "mouthWide"),
                number(frame, "sad"),
                number(frame, "blink"),
                number(frame, "wink"),
                frame.has("confidence") ? number(frame, "confidence") : 1.0f);
        // A tracker that reports no calibration is taken as calibrated.
        JsonObject progress = frame.has("calibration") ? frame.getAsJsonObject("calibration") : null;
        // When there is a calibration object without a true "calibrated" field, the frame counts
        // as uncalibrated.
        boolean calibrated = progress == null || progress.has("calibrated") && progress.get("calibrated").getAsBoolean();
        // Clamped to 0..100 and truncated: a percent of 42.7 gives 42, 140 gives 100 and -5 gives
        // 0. A calibrated frame always reports 100.
        int percent = calibrated ? 100 : (int) Math.max(0.0f, Math.min(100.0f, number(progress, "percent")));
        calibration = new CalibrationStatus(true, calibrated, percent);
        latest = snapshot;
    }

    private static <E extends Enum<E>> E name(JsonObject json, String key, E fallback) {
        // The value is trimmed and upper-cased, so " open " matches OPEN. An unknown name makes
        // Enum.valueOf throw, and the frame is dropped.
        return json.has(key)
                ? Enum.valueOf(fallback.getDeclaringClass(), json.get(key).getAsString().trim().toUpperCase(Locale.ROOT))
                : fallback;
    }

    private static float number(JsonObject json, String key) {
        // A missing key gives 0; a value that is not a number throws and drops the frame.
        return json.has(key) ? json.get(key).getAsFloat() : 0.0f;
    }

    /** Available while frames are arriving; the percent is the tracker's calibration progress. */
    record CalibrationStatus(boolean available, boolean calibrated, int percent) {
    }
}
