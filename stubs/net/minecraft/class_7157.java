// Stand-in for Minecraft's CommandRegistryAccess (intermediary class_7157), only passed through.
package net.minecraft;

public class class_7157 {
}
