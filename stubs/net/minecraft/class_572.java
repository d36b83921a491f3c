// Stand-in for Minecraft's BipedEntityModel (intermediary class_572).
package net.minecraft;

public class class_572<T> extends class_583<T> {
    public final class_630 field_3398 = new class_630();
}
