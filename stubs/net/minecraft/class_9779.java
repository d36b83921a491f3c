// Stand-in for Minecraft's RenderTickCounter (intermediary class_9779), only passed through.
package net.minecraft;

public class class_9779 {
}
