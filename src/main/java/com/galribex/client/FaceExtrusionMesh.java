/*
 * Turns an image into the outline of its opaque region, as edges in 0..1 image space that a
 * renderer can extrude into side walls. from() first thresholds each pixel's alpha into a boolean
 * grid. It then emits an edge on every side of an opaque pixel whose neighbour is transparent or
 * off the image, so sides shared by two opaque pixels produce nothing. Each edge carries its
 * pixel's centre texture coordinate and an outward unit normal.
 */
package com.galribex.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;

@Environment(EnvType.CLIENT)
record FaceExtrusionMesh(List<Edge> edges) {
    /**
     * Shared result for a null image, a zero-size image, or an image with no opaque pixel.
     */
    static final FaceExtrusionMesh EMPTY = new FaceExtrusionMesh(List.of());
    // Pixels with at least this alpha count as part of the extruded surface.
    private static final int MIN_ALPHA = 16;

    FaceExtrusionMesh {
        // A null list becomes empty, and List.copyOf makes the stored list unmodifiable.
        edges = edges == null ? List.of() : List.copyOf(edges);
    }

    static FaceExtrusionMesh from(class_1011 image) {
        if (image == null || image.method_4307() <= 0 || image.method_4323() <= 0) {
            return EMPTY;
        }

        int width = image.method_4307();
        int height = image.method_4323();
        boolean[][] opaque = new boolean[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The top byte of the pixel is compared as alpha, so alpha 15 counts as
                // transparent and 16 as opaque.
                opaque[y][x] = ((image.method_4315(x, y) >>> 24) & 0xFF) >= MIN_ALPHA;
            }
        }

        List<Edge> edges = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (!opaque[y][x]) {
                    continue;
                }

                // Worked example for width 16 and x = 3: left 0.1875, right 0.25, u = 3.5 / 16 =
                // 0.21875.
                float left = x / (float) width;
                float right = (x + 1) / (float) width;
                float top = y / (float) height;
                float bottom = (y + 1) / (float) height;
                float u = (x + 0.5f) / width;
                float v = (y + 0.5f) / height;

                // Endpoints are ordered so a lone pixel's four edges form one loop: left runs
                // down, bottom runs right, right runs up and top runs left.
                if (!opaqueAt(opaque, x - 1, y)) edges.add(new Edge(left, top, left, bottom, u, v, -1f, 0f));
                if (!opaqueAt(opaque, x + 1, y)) edges.add(new Edge(right, bottom, right, top, u, v, 1f, 0f));
                if (!opaqueAt(opaque, x, y - 1)) edges.add(new Edge(right, top, left, top, u, v, 0f, -1f));
                if (!opaqueAt(opaque, x, y + 1)) edges.add(new Edge(left, bottom, right, bottom, u, v, 0f, 1f));
            }
        }

        return edges.isEmpty() ? EMPTY : new FaceExtrusionMesh(edges);
    }

    private static boolean opaqueAt(boolean[][] opaque, int x, int y) {
        // Coordinates outside the grid count as transparent, so pixels on the image border always
        // get an edge on that side.
        return y >= 0 && y < opaque.length && x >= 0 && x < opaque[y].length && opaque[y][x];
    }

    @Environment(EnvType.CLIENT)
    record Edge(float x1, float y1, float x2, float y2, float u, float v, float normalX, float normalY) {
    }
}
