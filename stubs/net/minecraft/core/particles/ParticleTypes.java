// Stand-in for Minecraft 1.20.1's ParticleTypes: the vanilla types the mod spawns, in the particle registry.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class ParticleTypes {
    /** The vanilla potion swirl; the host spawns it when the mod does not handle the tick. */
    public static final SimpleParticleType ENTITY_EFFECT = register("entity_effect");
    public static final SimpleParticleType f_123753_ = register("item_slime");
    public static final SimpleParticleType f_123761_ = register("rain");
    public static final SimpleParticleType f_123765_ = register("squid_ink");
    public static final SimpleParticleType f_123795_ = register("bubble");
    public static final SimpleParticleType f_123796_ = register("cloud");
    public static final SimpleParticleType f_123800_ = register("dripping_lava");
    public static final SimpleParticleType f_123810_ = register("end_rod");
    public static final SimpleParticleType f_175827_ = register("glow");
    public static final SimpleParticleType f_235898_ = register("sculk_soul");

    private static SimpleParticleType register(String name) {
        SimpleParticleType type = new SimpleParticleType(false);
        ForgeRegistries.PARTICLE_TYPES.register(new ResourceLocation("minecraft", name), type);
        return type;
    }
}
