// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the one client, whose run
// directory, player and texture manager the host sets up.
package net.minecraft;

import java.io.File;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public File field_1697 = new File(".");
    public class_746 field_1724;
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    private final class_1060 textureManager = new class_1060();

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public class_1060 method_1531() {
        return textureManager;
    }
}
