// Stand-in for Minecraft 1.20.1's Fluid: only named as the type of fluid tags.
package net.minecraft.world.level.material;

public abstract class Fluid {
}
