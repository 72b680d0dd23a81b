/*
 * Declares the mod's custom particle types in a deferred register and attaches that register to an
 * event bus. Each constant is a RegistryObject handle that is filled only when registration fires.
 * The constants can therefore be referenced early, but their values can be queried only after
 * register has been called with the bus.
 */
package com.example.fancypotionparticles.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModParticles {

    /**
     * The namespace string prefixes every entry, so fancy_potion_trail is registered as
     * fancypotionparticles:fancy_potion_trail.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES = DeferredRegister.create(
            ForgeRegistries.PARTICLE_TYPES, "fancypotionparticles"
    );

    /**
     * Each supplier runs once during registration to build the type. Every type here passes false,
     * so none of them override the client particle limiter.
     */
    public static final RegistryObject<SimpleParticleType> FANCY_POTION_TRAIL = PARTICLE_TYPES.register(
            "fancy_potion_trail", () -> new SimpleParticleType(false)
    );

    public static final RegistryObject<SimpleParticleType> FANCY_POTION_SPARK = PARTICLE_TYPES.register(
            "fancy_potion_spark", () -> new SimpleParticleType(false)
    );

    public static final RegistryObject<SimpleParticleType> FANCY_POTION_RING = PARTICLE_TYPES.register(
            "fancy_potion_ring", () -> new SimpleParticleType(false)
    );

    public static final RegistryObject<SimpleParticleType> FANCY_POTION_HEX = PARTICLE_TYPES.register(
            "fancy_potion_hex", () -> new SimpleParticleType(false)
    );

    public static final RegistryObject<SimpleParticleType> FANCY_POTION_BARRIER = PARTICLE_TYPES.register(
            "fancy_potion_barrier", () -> new SimpleParticleType(false)
    );

    public static final RegistryObject<SimpleParticleType> FANCY_POTION_CODE = PARTICLE_TYPES.register(
            "fancy_potion_code", () -> new SimpleParticleType(false)
    );

    public static final RegistryObject<SimpleParticleType> FANCY_POTION_THRUSTER = PARTICLE_TYPES.register(
            "fancy_potion_thruster", () -> new SimpleParticleType(false)
    );

    public static final RegistryObject<SimpleParticleType> FANCY_POTION_CUSHION = PARTICLE_TYPES.register(
            "fancy_potion_cushion", () -> new SimpleParticleType(false)
    );

    public static final RegistryObject<SimpleParticleType> FANCY_POTION_SCAN = PARTICLE_TYPES.register(
            "fancy_potion_scan", () -> new SimpleParticleType(false)
    );

    public static final RegistryObject<SimpleParticleType> FANCY_POTION_STASIS = PARTICLE_TYPES.register(
            "fancy_potion_stasis", () -> new SimpleParticleType(false)
    );

    public static final RegistryObject<SimpleParticleType> FANCY_POTION_WEAKNESS = PARTICLE_TYPES.register(
            "fancy_potion_weakness", () -> new SimpleParticleType(false)
    );

    public static final RegistryObject<SimpleParticleType> FANCY_POTION_BUBBLE = PARTICLE_TYPES.register(
            "fancy_potion_bubble", () -> new SimpleParticleType(false)
    );

    /**
     * This must be called with the mod's event bus during setup. Without it, none of the types
     * above are registered and every RegistryObject stays unresolved.
     */
    public static void register(IEventBus eventBus) {
        PARTICLE_TYPES.register(eventBus);
    }
}
