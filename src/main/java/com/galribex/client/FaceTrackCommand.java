/*
 * Builds the client-side /facetrack command tree with Brigadier. Each branch calls into
 * FacePackManager, FaceFeatureConfig or ClientExpressionSync and replies to the player with a text
 * message. Expression and feature-state names are checked against the local pack before anything
 * changes, and a rejected name is answered with the list of valid choices. The handlers return 1
 * on success and 0 on a rejected name.
 */
package com.galribex.client;

import com.galribex.expression.FaceState;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

/** The client command /facetrack: status, reload, feature offsets, 3D, and a manual expression. */
@Environment(EnvType.CLIENT)
final class FaceTrackCommand {
    private FaceTrackCommand() {
    }

    /**
     * Branches: status, reload, offset with a feature and either reset or x y with an optional z,
     * reset of all offsets, 3d on or off, expression auto or a name, and state with a feature and
     * a state name.
     */
    static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("facetrack")
                .then(ClientCommandManager.literal("status").executes(context -> {
                    // Sends two feedback lines, the pack status and then the offset status; the
                    // second send's result is the command's result.
                    feedback(context, FacePackManager.status());
                    return feedback(context, FaceFeatureConfig.status());
                }))
                .then(ClientCommandManager.literal("reload").executes(context -> {
                    // The pack is reloaded before sendLocalPack so the other players receive the
                    // new pack. Offline, the send does nothing and the reload only affects the
                    // local face.
                    boolean loaded = FacePackManager.reloadLocal();
                    FaceFeatureConfig.reload();
                    ClientExpressionSync.sendLocalPack();
                    // A false load means the built-in legacy pack is in use, and that is what the
                    // message reports.
                    return feedback(context, loaded
                            ? "Reloaded. " + FacePackManager.status()
                            : "The face pack could not be loaded; the built-in legacy pack is in use.");
                }))
                .then(ClientCommandManager.literal("offset")
                        .then(ClientCommandManager.argument("feature", StringArgumentType.word())
                                .then(ClientCommandManager.literal("reset").executes(context -> {
                                    // Resets the offsets of the named feature only.
                                    FaceFeatureConfig.reset(StringArgumentType.getString(context, "feature"));
                                    return feedback(context, FaceFeatureConfig.status());
                                }))
                                .then(ClientCommandManager.argument("x", offsetArgument())
                                        .then(ClientCommandManager.argument("y", offsetArgument())
                                                .executes(context -> {
                                                    // The two-argument form; the overload without z is
                                                    // left to decide what z becomes.
                                                    FaceFeatureConfig.setOffset(StringArgumentType.getString(context, "feature"),
                                                            FloatArgumentType.getFloat(context, "x"),
                                                            FloatArgumentType.getFloat(context, "y"));
                                                    return feedback(context, FaceFeatureConfig.status());
                                                })
                                                .then(ClientCommandManager.argument("z", offsetArgument()).executes(context -> {
                                                    // The three-argument form, with x, y and z all
                                                    // limited to the same offset range.
                                                    FaceFeatureConfig.setOffset(StringArgumentType.getString(context, "feature"),
                                                            FloatArgumentType.getFloat(context, "x"),
                                                            FloatArgumentType.getFloat(context, "y"),
                                                            FloatArgumentType.getFloat(context, "z"));
                                                    return feedback(context, FaceFeatureConfig.status());
                                                }))))))
                .then(ClientCommandManager.literal("reset").executes(context -> {
                    // Resets the offsets of every feature.
                    FaceFeatureConfig.resetAll();
                    return feedback(context, FaceFeatureConfig.status());
                }))
                .then(ClientCommandManager.literal("3d")
                        .then(ClientCommandManager.argument("enabled", BoolArgumentType.bool()).executes(context -> {
                            // Only toggles the setting; the renderer reads it on each frame.
                            FaceFeatureConfig.setThreeDimensionalEnabled(BoolArgumentType.getBool(context, "enabled"));
                            return feedback(context, FaceFeatureConfig.status());
                        })))
                .then(ClientCommandManager.literal("expression")
                        .then(ClientCommandManager.literal("auto").executes(context -> {
                            ClientExpressionSync.setManualState(null);
                            return feedback(context, "The face follows tracking again.");
                        }))
                        .then(ClientCommandManager.argument("name", StringArgumentType.word()).executes(context -> {
                            String name = StringArgumentType.getString(context, "name");
                            // The name must be one of the local pack's expressions. Otherwise the
                            // handler replies with those names and returns 0, and the state is
                            // left unchanged.
                            if (!FacePackManager.localExpressionNames().contains(name)) {
                                return error(context, "Unknown expression '" + name + "'", FacePackManager.localExpressionNames());
                            }
                            // A named expression with no feature states, so any earlier
                            // per-feature choices are dropped.
                            ClientExpressionSync.setManualState(new FaceState(name, Map.of()));
                            return feedback(context, "Expression set to " + name + ".");
                        })))
                .then(ClientCommandManager.literal("state")
                        .then(ClientCommandManager.argument("feature", StringArgumentType.word())
                                .then(ClientCommandManager.argument("state", StringArgumentType.word()).executes(context -> {
                                    String feature = StringArgumentType.getString(context, "feature");
                                    String state = StringArgumentType.getString(context, "state");
                                    // The feature is checked first, so an unknown feature is never
                                    // looked up for its states.
                                    if (!FacePackManager.localFeatureNames().contains(feature)) {
                                        return error(context, "Unknown feature '" + feature + "'", FacePackManager.localFeatureNames());
                                    }
                                    if (!FacePackManager.localStateNames(feature).contains(state)) {
                                        return error(context, "Unknown state '" + state + "' for " + feature,
                                                FacePackManager.localStateNames(feature));
                                    }
                                    // The other features keep their manual states; without any, tracking drives them.
                                    FaceState current = ClientExpressionSync.faceState(null, true);
                                    // Copied into a mutable, insertion-ordered map. Example: a
                                    // current state of preset "happy" with {eyes: closed},
                                    // followed by state mouth open, gives preset "happy" with
                                    // {eyes: closed, mouth: open}. With no current state it gives
                                    // preset "" with {mouth: open}.
                                    Map<String, String> features = new LinkedHashMap<>(current == null ? Map.of() : current.features());
                                    features.put(feature, state);
                                    ClientExpressionSync.setManualState(new FaceState(current == null ? "" : current.preset(), features));
                                    return feedback(context, feature + " set to " + state + ".");
                                })))));
    }

    private static FloatArgumentType offsetArgument() {
        // The bounds come from the config, and Brigadier rejects an out-of-range value before the
        // handler runs.
        return FloatArgumentType.floatArg(FaceFeatureConfig.MIN_OFFSET, FaceFeatureConfig.MAX_OFFSET);
    }

    private static int feedback(CommandContext<FabricClientCommandSource> context, String message) {
        // Returning 1 tells Brigadier the command succeeded.
        context.getSource().sendFeedback(class_2561.method_43470(message));
        return 1;
    }

    private static int error(CommandContext<FabricClientCommandSource> context, String message, Set<String> choices) {
        // The reply reads, for example, "Unknown feature 'x'. Choose one of: a, b", and returning
        // 0 marks the command as failed.
        context.getSource().sendError(class_2561.method_43470(message + ". Choose one of: " + String.join(", ", choices)));
        return 0;
    }
}
