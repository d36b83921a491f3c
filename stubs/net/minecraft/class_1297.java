// Stand-in for Minecraft's Entity (intermediary class_1297): an entity is its UUID and name here.
package net.minecraft;

import java.util.UUID;

public class class_1297 implements class_5568 {
    private final UUID uuid;
    private final String name;

    public class_1297(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public UUID method_5667() {
        return uuid;
    }

    @Override
    public String toString() {
        return name;
    }
}
