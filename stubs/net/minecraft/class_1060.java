// Stand-in for Minecraft's TextureManager (intermediary class_1060): keeps what is registered,
// destroys on request, and prints both.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new LinkedHashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        textures.put(id, texture);
        System.out.println("[texture] registered " + id);
    }

    public void method_4615(class_2960 id) {
        if (textures.remove(id) instanceof class_1043 backed) {
            backed.image.close();
        }
        System.out.println("[texture] destroyed " + id);
    }
}
