// Stand-in for Minecraft's DrawContext (intermediary class_332): prints each fill and text it is asked to draw.
package net.minecraft;

public class class_332 {
    private final int scaledWidth;

    public class_332(int scaledWidth) {
        this.scaledWidth = scaledWidth;
    }

    public int method_51421() {
        return scaledWidth;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        System.out.printf("[hud] fill %d,%d to %d,%d color %08X%n", x1, y1, x2, y2, color);
    }

    public void method_25300(class_327 font, String text, int centerX, int y, int color) {
        System.out.printf("[hud] text \"%s\" centered at %d,%d color %06X%n", text, centerX, y, color);
    }
}
