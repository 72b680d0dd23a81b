/*
 * Starts a GameHost with the "default" setting and checks what loading the mod registered: exactly
 * one client config, whose spec reports 30 values, and twelve particle types in the mod's
 * namespace. For each of those types it joins the provider's simple class name and the first
 * sprite's location into one string, so a single comparison checks both. Ring and hex expect their
 * own providers; every other type expects the spark provider and a sprite named after its own
 * path.
 */
package com.example.fancypotionparticles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.LinkedHashMap;
import java.util.Map;

import com.example.fancypotionparticles.client.particle.FancyPotionHexParticle;
import com.example.fancypotionparticles.client.particle.FancyPotionRingParticle;
import com.example.fancypotionparticles.client.particle.FancyPotionSparkParticle;
import com.example.fancypotionparticles.config.FancyPotionParticlesConfig;
import com.example.fancypotionparticles.registry.ModParticles;

import host.GameHost;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

class ModLoadingTest {
    @Test
    void startRegistersTwelveParticleTypesWithProvidersAndSpritesAndTheClientConfig() {
        GameHost host = new GameHost("default");
        assertInstanceOf(FancyPotionParticles.class, host.mod);
        // Only one config may exist, so a second registered config fails here before its type or
        // spec is looked at.
        assertEquals(1, host.loading.configs.size());
        assertEquals(ModConfig.Type.CLIENT, host.loading.configs.get(0).type());
        assertSame(FancyPotionParticlesConfig.SPEC, host.loading.configs.get(0).spec());
        assertEquals(30, FancyPotionParticlesConfig.SPEC.getValues().size());

        // Keys are registry paths such as "fancy_potion_ring"; values look like
        // "Provider/fancypotionparticles:particle/fancy_potion_ring".
        Map<String, String> providers = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, ParticleType<?>> e : ForgeRegistries.PARTICLE_TYPES.getEntries().entrySet()) {
            // Types from other namespaces are skipped, so the count of 12 covers this mod's types
            // only.
            if (e.getKey().getNamespace().equals("fancypotionparticles")) {
                ParticleType<?> type = e.getValue();
                // A type with no provider or no sprite set gets null from these maps, and the
                // chained call then throws, failing the test.
                providers.put(e.getKey().getPath(), host.mc.particleEngine.providers.get(type).getClass().getSimpleName()
                        + "/" + host.mc.particleEngine.spriteSets.get(type).sprites.get(0).contents());
            }
        }
        assertEquals(12, providers.size());
        assertEquals(FancyPotionRingParticle.Provider.class.getSimpleName() + "/fancypotionparticles:particle/fancy_potion_ring",
                providers.get("fancy_potion_ring"));
        assertEquals(FancyPotionHexParticle.Provider.class.getSimpleName() + "/fancypotionparticles:particle/fancy_potion_hex",
                providers.get("fancy_potion_hex"));
        // Every entry apart from ring and hex must use the spark provider, with a sprite path
        // equal to its own registry path.
        providers.forEach((name, provider) -> {
            if (!name.equals("fancy_potion_ring") && !name.equals("fancy_potion_hex")) {
                assertEquals(FancyPotionSparkParticle.Provider.class.getSimpleName() + "/fancypotionparticles:particle/" + name, provider);
            }
        });
        // Repeated get calls on the registered object must return the same particle type instance.
        assertSame(ModParticles.FANCY_POTION_SCAN.get(), ModParticles.FANCY_POTION_SCAN.get());
    }
}
