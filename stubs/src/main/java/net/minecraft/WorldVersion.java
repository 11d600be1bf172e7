// Stand-in for Minecraft's game version.
package net.minecraft;

public record WorldVersion(String name) {}
