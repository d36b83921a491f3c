// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222).
package net.minecraft;

import java.util.UUID;

public class class_3222 extends class_1657 {
    public class_3222(UUID uuid, String name) {
        super(uuid, name);
    }
}
