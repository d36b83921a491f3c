// Stand-in for Minecraft's ModelPart (intermediary class_630).
package net.minecraft;

public class class_630 {
    /** The part is at rest (pivot 0,0,0, no rotation), so rotating into its space leaves the stack as it is. */
    public void method_22703(class_4587 matrices) {
    }
}
