// Host example part: a vertex consumer provider that records, per texture, each vertex's transformed
// position and alpha, and sums them up as quads, bounds and alphas.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class RenderRecorder implements class_4597 {
    /** What was drawn with one texture: quads, the min and max of the vertices' x, y, z, and their alphas. */
    public record Drawn(int quads, float[] min, float[] max, String alpha) {
        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%d quads, x %.3f..%.3f y %.3f..%.3f z %.3f..%.3f, alpha %s",
                    quads, min[0], max[0], min[1], max[1], min[2], max[2], alpha);
        }
    }

    /** Per texture id, each vertex as x, y, z, alpha. */
    private final Map<String, List<float[]>> vertices = new LinkedHashMap<>();

    @Override
    public class_4588 getBuffer(class_1921 layer) {
        List<float[]> list = vertices.computeIfAbsent(layer.texture().toString(), id -> new ArrayList<>());
        return new class_4588() {
            @Override
            public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
                Vector3f position = matrix.transformPosition(x, y, z, new Vector3f());
                list.add(new float[] {position.x, position.y, position.z, 0});
                return this;
            }

            @Override
            public class_4588 method_39415(int argb) {
                list.get(list.size() - 1)[3] = argb >>> 24;
                return this;
            }

            @Override
            public class_4588 method_22913(float u, float v) {
                return this;
            }

            @Override
            public class_4588 method_22922(int overlay) {
                return this;
            }

            @Override
            public class_4588 method_60803(int light) {
                return this;
            }

            @Override
            public class_4588 method_60831(class_4587.class_4665 matrices, float x, float y, float z) {
                return this;
            }
        };
    }

    /** Per texture id, in the order first drawn, what was drawn with it. */
    public Map<String, Drawn> drawn() {
        Map<String, Drawn> drawn = new LinkedHashMap<>();
        vertices.forEach((texture, list) -> {
            float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
            float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (float[] vertex : list) {
                for (int i = 0; i < 3; i++) {
                    min[i] = Math.min(min[i], vertex[i]);
                    max[i] = Math.max(max[i], vertex[i]);
                }
            }
            drawn.put(texture, new Drawn(list.size() / 4, min, max,
                    list.stream().map(vertex -> String.valueOf((int) vertex[3])).distinct().collect(Collectors.joining(","))));
        });
        return drawn;
    }
}
