// Stand-in for Minecraft's EntityRendererFactory (intermediary class_5617).
package net.minecraft;

public interface class_5617 {
    /** Stand-in for its Context. */
    class class_5618 {
    }
}
