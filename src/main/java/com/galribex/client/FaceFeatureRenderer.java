package com.galribex.client;

import com.galribex.expression.ExpressionSnapshot;
import com.galribex.expression.FaceState;

import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_746;

/**
 * Draws each player's resolved face just in front of their head's front face: the base texture,
 * then each layer a little further out, extruded along its outline when 3D is on.
 */
@Environment(EnvType.CLIENT)
final class FaceFeatureRenderer extends class_3887<class_742, class_591<class_742>> {
    // Head space is in blocks: the front face is at z = -4 px, and -z points out of the face.
    private static final float FRONT = -4.0F / 16.0F;
    // How much further out each drawn texture is than the one before.
    private static final float STEP = 0.002F;

    FaceFeatureRenderer(class_3883<class_742, class_591<class_742>> context) {
        super(context);
    }

    @Override
    public void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player,
            float limbAngle, float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch) {
        UUID id = player.method_5667();
        class_746 self = class_310.method_1551().field_1724;
        boolean local = self != null && id.equals(self.method_5667());
        ExpressionSnapshot snapshot = ClientExpressionSync.snapshot(id, local);
        FaceState faceState = ClientExpressionSync.faceState(id, local);
        // A remote player is drawn only once something of theirs has arrived.
        if (!local && !FacePackManager.hasRemotePack(id) && snapshot == null && faceState == null) {
            return;
        }
        FacePackManager.ResolvedFace face = FacePackManager.resolve(id, local, snapshot, faceState, System.currentTimeMillis());
        float size = face.definition().logicalSize();
        boolean extrude = FaceFeatureConfig.threeDimensionalEnabled();

        matrices.method_22903();
        method_17165().field_3398.method_22703(matrices);
        class_4587.class_4665 entry = matrices.method_23760();
        int index = 1;
        if (face.baseTexture() != null) {
            draw(vertexConsumers, entry, light, size, face.baseTexture(), FacePackDefinition.Transform.identity(size),
                    List.of(), 0.0F, index++);
        }
        for (FacePackManager.ResolvedLayer layer : face.layers()) {
            FacePackDefinition.Transform transform = layer.transform();
            draw(vertexConsumers, entry, light, size, layer.texture(), transform,
                    extrude ? layer.extrusion().edges() : List.of(), extrude ? transform.extrusionDepth() : 0.0F, index++);
        }
        matrices.method_22909();
    }

    /**
     * Draws one texture: its quad on the plane depth further out than its own, and a side quad for
     * each outline edge joining the two planes.
     */
    private static void draw(class_4597 vertexConsumers, class_4587.class_4665 entry, int light, float size,
            class_2960 texture, FacePackDefinition.Transform t, List<FaceExtrusionMesh.Edge> edges, float depth, int index) {
        class_4588 buffer = vertexConsumers.getBuffer(class_1921.method_23580(texture));
        int color = Math.round(t.opacity() * 255.0F) << 24 | 0xFFFFFF;
        // Blocks per logical unit: the face is 8 px wide.
        float k = 0.5F / size;
        float inner = FRONT - STEP * index - t.offsetZ() * k;
        float outer = inner - depth * k;
        // A mirror along one axis turns the quads over, so their vertex order is reversed.
        boolean flip = t.mirrorX() != t.mirrorY();
        FacePackDefinition.Clip c = t.clip();
        float[] a = place(t, c.minX(), c.maxY(), k);
        float[] b = place(t, c.maxX(), c.maxY(), k);
        float[] d = place(t, c.maxX(), c.minY(), k);
        float[] e = place(t, c.minX(), c.minY(), k);
        quad(buffer, entry, color, light, flip, 0.0F, 0.0F, -1.0F,
                a[0], a[1], outer, c.minX() / size, c.maxY() / size,
                b[0], b[1], outer, c.maxX() / size, c.maxY() / size,
                d[0], d[1], outer, c.maxX() / size, c.minY() / size,
                e[0], e[1], outer, c.minX() / size, c.minY() / size);
        for (FaceExtrusionMesh.Edge edge : edges) {
            float u = edge.u() * size;
            float v = edge.v() * size;
            if (u < c.minX() || u > c.maxX() || v < c.minY() || v > c.maxY()) {
                continue;
            }
            float[] p = place(t, clamp(edge.x1() * size, c.minX(), c.maxX()), clamp(edge.y1() * size, c.minY(), c.maxY()), k);
            float[] q = place(t, clamp(edge.x2() * size, c.minX(), c.maxX()), clamp(edge.y2() * size, c.minY(), c.maxY()), k);
            float[] n = turn(t, edge.normalX(), edge.normalY());
            quad(buffer, entry, color, light, flip, n[0], n[1], 0.0F,
                    p[0], p[1], inner, edge.u(), edge.v(),
                    q[0], q[1], inner, edge.u(), edge.v(),
                    q[0], q[1], outer, edge.u(), edge.v(),
                    p[0], p[1], outer, edge.u(), edge.v());
        }
    }

    /**
     * Head-space x and y (blocks) of a logical face point after the transform. The face spans
     * x -4..4 px and y -8..0 px, y pointing down, so logical (0,0) is its top-left as seen from in front.
     */
    private static float[] place(FacePackDefinition.Transform t, float x, float y, float k) {
        float[] d = turn(t, (x - t.pivotX()) * t.scaleX(), (y - t.pivotY()) * t.scaleY());
        return new float[] {-0.25F + (t.pivotX() + d[0] + t.offsetX()) * k, -0.5F + (t.pivotY() + d[1] + t.offsetY()) * k};
    }

    /** Rotates a logical vector by the transform's rotation, then mirrors it. */
    private static float[] turn(FacePackDefinition.Transform t, float x, float y) {
        double angle = Math.toRadians(t.rotation());
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        return new float[] {(x * cos - y * sin) * (t.mirrorX() ? -1 : 1), (x * sin + y * cos) * (t.mirrorY() ? -1 : 1)};
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Emits one quad; vertices holds x, y, z, u, v for each of its four corners. */
    private static void quad(class_4588 buffer, class_4587.class_4665 entry, int color, int light, boolean flip,
            float nx, float ny, float nz, float... vertices) {
        for (int i = 0; i < 4; i++) {
            int at = (flip ? 3 - i : i) * 5;
            buffer.method_22918(entry.method_23761(), vertices[at], vertices[at + 1], vertices[at + 2])
                    .method_39415(color)
                    .method_22913(vertices[at + 3], vertices[at + 4])
                    .method_22922(class_4608.field_21444)
                    .method_60803(light)
                    .method_60831(entry, nx, ny, nz);
        }
    }
}
