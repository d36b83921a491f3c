/*
 * Draws a banner at the top of the HUD each frame from the calibration status polled from
 * ClientExpressionSync: progress while uncalibrated, then a completion notice for two seconds. Two
 * static fields carry state between frames: whether progress was seen, and when completion was
 * first noticed. register() must be called to hook render into HudRenderCallback.
 */
package com.galribex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/** Displays local face-tracking calibration progress, and briefly its completion, at the top of the client screen. */
@Environment(EnvType.CLIENT)
final class FaceCalibrationHud {
    /**
     * The check below is inclusive, so the completion banner still draws at exactly 2000 ms.
     */
    private static final long COMPLETE_DISPLAY_MILLIS = 2000L;
    private static final int CALIBRATING_COLOR = 0xFFFF55;
    private static final int COMPLETE_COLOR = 0x55FF55;
    /**
     * ARGB with alpha 0xB0, giving a translucent backdrop.
     */
    private static final int BACKGROUND_COLOR = 0xB0000000;

    /**
     * Cleared whenever status is unavailable, so a session that is already calibrated when it
     * appears never shows the completion banner.
     */
    private static boolean calibrationObserved;
    /**
     * Zero means no completion timestamp yet; it is reset while calibrating, so each new run
     * announces again.
     */
    private static long completedAtMillis;

    private FaceCalibrationHud() {
    }

    static void register() {
        HudRenderCallback.EVENT.register(FaceCalibrationHud::render);
    }

    private static void render(class_332 graphics, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        // On skipped frames neither state field changes.
        if (client.field_1724 == null || client.field_1690.field_1842) {
            return;
        }

        LocalExpressionReceiver.CalibrationStatus status = ClientExpressionSync.localCalibrationStatus();
        if (!status.available()) {
            calibrationObserved = false;
            completedAtMillis = 0L;
            return;
        }

        long now = System.currentTimeMillis();
        if (!status.calibrated()) {
            calibrationObserved = true;
            completedAtMillis = 0L;
            drawBanner(graphics, client.field_1772, "Face calibration: " + status.percent() + "%",
                    "Hold a relaxed neutral face, eyes open", CALIBRATING_COLOR);
            return;
        }

        // Only announce completion if calibration was seen in progress
        if (calibrationObserved && completedAtMillis == 0L) {
            completedAtMillis = now;
        }
        // Example: completedAtMillis 10000 draws until now reaches 12000, then nothing until the
        // state resets.
        if (completedAtMillis > 0L && now - completedAtMillis <= COMPLETE_DISPLAY_MILLIS) {
            drawBanner(graphics, client.field_1772, "Face calibration complete", null, COMPLETE_COLOR);
        }
    }

    private static void drawBanner(class_332 graphics, class_327 font, String title, String subtitle, int color) {
        int centerX = graphics.method_51421() / 2;
        int titleWidth = font.method_1727(title);
        int subtitleWidth = subtitle == null ? 0 : font.method_1727(subtitle);
        int width = Math.max(titleWidth, subtitleWidth);
        int lineHeight = font.field_2000;
        int top = 8;
        // A subtitle adds a second line and a 2 px gap.
        int contentHeight = subtitle == null ? lineHeight : lineHeight * 2 + 2;
        // With width 101 the left edge is 50 px from centre and the right edge is (102)/2 = 51 px,
        // so odd widths are fully covered; 5 px side and 3 px vertical padding are added.
        graphics.method_25294(centerX - width / 2 - 5, top - 3, centerX + (width + 1) / 2 + 5, top + contentHeight + 3, BACKGROUND_COLOR);
        graphics.method_25300(font, title, centerX, top, color);
        if (subtitle != null) {
            graphics.method_25300(font, subtitle, centerX, top + lineHeight + 2, 0xFFFFFF);
        }
    }
}
