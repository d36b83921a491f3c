/*
 * Wires the client side together at startup: it registers the calibration HUD, starts face sync
 * with its tracker receiver, adds the face feature renderer to player renderers and registers the
 * facetrack command. The face pack manager is registered only once the client has started, with
 * client.method_1531().
 */
package com.galribex.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.minecraft.class_1007;

/** The client entrypoint: the HUD banner, the local face pack, face sync and the tracker receiver. */
@Environment(EnvType.CLIENT)
public final class FaceTrackClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        FaceCalibrationHud.register();
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> FacePackManager.register(client.method_1531()));
        ClientExpressionSync.register();
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register((entityType, entityRenderer, helper, context) -> {
            // Only renderers that are class_1007 instances get the face feature.
            if (entityRenderer instanceof class_1007 playerRenderer) {
                helper.register(new FaceFeatureRenderer(playerRenderer));
            }
        });
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> FaceTrackCommand.register(dispatcher));
    }
}
