// Stand-in for Minecraft's EntityModel (intermediary class_583).
package net.minecraft;

public class class_583<T> {
}
