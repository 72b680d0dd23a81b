/*
 * Drives the host one tick at a time while effects or absorption change on the local player, and
 * checks which sounds play and which particles spawn. sounds() drains the level's played-sound
 * list, so each assertion sees only what happened since the previous call. spawned() counts
 * particles with one registry id that also pass a call-site predicate. The tests cover sounds for
 * gaining and losing effects, darkness sounds scaled by the config volume, absorption gain, drop
 * and loss, and per-tick effects that only act in water, while moving or while swinging.
 */
package com.example.fancypotionparticles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Predicate;

import com.example.fancypotionparticles.config.FancyPotionParticlesConfig;

import host.GameHost;
import net.minecraft.client.multiplayer.ClientLevel.PlayedSound;
import net.minecraft.client.multiplayer.ClientLevel.SpawnedParticle;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SoundsTest {
    private static List<String> sounds(GameHost host) {
        List<String> ids = host.level.playedSounds.stream().map(s -> s.sound().toString()).toList();
        // Without this clear, each list would also hold sounds already checked, and the equality
        // assertions would fail.
        host.level.playedSounds.clear();
        return ids;
    }

    /** Spawns of the type from HelmetPopListener's call site: swirl spawns of the same type carry the potion colour as speed. */
    private static long spawned(GameHost host, String type, Predicate<SpawnedParticle> callSite) {
        // String.valueOf turns an unregistered type's null key into "null", so such particles
        // never match and cause no exception.
        return host.level.spawnedParticles.stream()
                .filter(p -> String.valueOf(ForgeRegistries.PARTICLE_TYPES.getKey(p.options().getType())).equals(type) && callSite.test(p))
                .count();
    }

    @Test
    void gainingAndLosingAnEffectPlaysItsSounds() {
        GameHost host = new GameHost("default");
        // The effect lasts 3 ticks, so the first tick plays nothing and the next two ticks
        // together play two bubble pops.
        host.player.addEffect(new MobEffectInstance(MobEffects.f_19608_, 3, 0));
        host.tick();
        assertEquals(List.of(), sounds(host));
        host.tick();
        host.tick();
        assertEquals(List.of("minecraft:block.bubble_column.bubble_pop", "minecraft:block.bubble_column.bubble_pop"), sounds(host));

        host.player.addEffect(new MobEffectInstance(MobEffects.f_19607_, 200, 0));
        host.tick();
        // The gain sounds are checked in order: firecharge first, then stone place.
        assertEquals(List.of("minecraft:item.firecharge.use", "minecraft:block.stone.place"), sounds(host));
        host.player.removeEffect(MobEffects.f_19607_);
        host.tick();
        assertEquals(List.of("minecraft:block.stone.break", "minecraft:block.fire.extinguish"), sounds(host));
        // The tick after removal is silent, so the loss sounds play only once.
        host.tick();
        assertEquals(List.of(), sounds(host));
    }

    @ParameterizedTest
    @CsvSource({"true, 0.5", "false, 0.8"})
    void darknessSoundsFollowTheCustomSoundConfig(boolean enabled, double volume) {
        GameHost host = new GameHost("default");
        // The config is set before the effect is added, so the gain sounds already use these
        // values.
        FancyPotionParticlesConfig.ENABLE_CUSTOM_SOUNDS.set(enabled);
        FancyPotionParticlesConfig.CUSTOM_SOUND_VOLUME.set(volume);
        // A 2-tick duration puts the gain on the first tick and the loss on the second.
        host.player.addEffect(new MobEffectInstance(MobEffects.f_216964_, 2, 0));
        host.tick();
        List<PlayedSound> gained = List.copyOf(host.level.playedSounds);
        host.level.playedSounds.clear();
        host.tick();
        List<PlayedSound> lost = List.copyOf(host.level.playedSounds);
        // When the config is off, nothing plays on gain or loss, and the volume value is ignored.
        if (!enabled) {
            assertEquals(List.of(), gained);
            assertEquals(List.of(), lost);
            return;
        }
        assertEquals(List.of("minecraft:entity.warden.heartbeat", "minecraft:entity.warden.ambient"),
                gained.stream().map(s -> s.sound().toString()).toList());
        // Each sound's base volume is multiplied by the config volume; at 0.5 this gives heartbeat
        // 0.6, ambient 0.25 and death 0.3.
        assertEquals(1.2f * (float) volume, gained.get(0).volume(), 1e-6);
        assertEquals(0.5f * (float) volume, gained.get(1).volume(), 1e-6);
        assertEquals(1, lost.size());
        assertEquals("minecraft:entity.warden.death", lost.get(0).sound().toString());
        assertEquals(0.6f * (float) volume, lost.get(0).volume(), 1e-6);
    }

    @Test
    void absorptionGainDropAndLossPlayTheirSounds() {
        GameHost host = new GameHost("default");
        // Raising absorption from 0 to 8 plays the gain pair; the next tick, with no change, is
        // silent.
        host.player.setAbsorptionAmount(8);
        host.tick();
        assertEquals(List.of("minecraft:item.armor.equip_gold", "minecraft:entity.experience_orb.pickup"), sounds(host));
        host.tick();
        assertEquals(List.of(), sounds(host));
        host.player.setAbsorptionAmount(4);
        host.tick();
        assertEquals(List.of("minecraft:block.glass.break", "minecraft:item.shield.break"), sounds(host));
        // Dropping from 4 to 0 plays the drop pair and one more shield break, marking the full
        // loss.
        host.player.setAbsorptionAmount(0);
        host.tick();
        assertEquals(List.of("minecraft:block.glass.break", "minecraft:item.shield.break", "minecraft:item.shield.break"), sounds(host));
    }

    @Test
    void perTickEffectsSpawnTheirParticlesAndSoundsUnderTheirConditions() {
        GameHost host = new GameHost("default");
        // Four effects with duration -1 are kept active throughout both phases of this test.
        host.player.addEffect(new MobEffectInstance(MobEffects.f_19608_, -1, 0));
        host.player.addEffect(new MobEffectInstance(MobEffects.f_19596_, -1, 0));
        host.player.addEffect(new MobEffectInstance(MobEffects.f_19598_, -1, 0));
        host.player.addEffect(new MobEffectInstance(MobEffects.f_19613_, -1, 0));
        for (int i = 0; i < 300; i++) {
            host.tick();
        }
        // While dry, still and not swinging, none of the conditional spawns or the chain sound
        // appear, and clouds stay under 40.
        assertEquals(0, spawned(host, "minecraft:bubble", p -> p.yd() == 0.04));
        assertEquals(0, spawned(host, "fancypotionparticles:fancy_potion_trail", p -> p.xd() < 0));
        assertTrue(spawned(host, "minecraft:cloud", p -> true) < 40);
        assertTrue(!sounds(host).contains("minecraft:block.chain.fall"));
        // The idle cloud count is a baseline that is subtracted in the second phase.
        long idleSteam = spawned(host, "minecraft:cloud", p -> true);

        // The player is put in water and moved along +x, and one more effect is added; a swing
        // every 6th tick gives 250 swings over 1500 ticks.
        host.player.setInWater(true, true);
        host.player.setDeltaMovement(new Vec3(0.2, 0, 0));
        host.player.addEffect(new MobEffectInstance(MobEffects.f_19604_, -1, 0));
        for (int i = 0; i < 1500; i++) {
            if (i % 6 == 0) {
                host.player.swing(InteractionHand.MAIN_HAND);
            }
            host.tick();
        }
        assertTrue(spawned(host, "minecraft:bubble", p -> p.yd() == 0.04) > 0);
        assertTrue(spawned(host, "minecraft:item_slime", p -> true) >= 10);
        assertTrue(spawned(host, "fancypotionparticles:fancy_potion_trail", p -> p.xd() < 0) > 0);
        // Over 1500 ticks this needs at least 2000 clouds beyond the idle baseline, which is more
        // than one per tick on average.
        assertTrue(spawned(host, "minecraft:cloud", p -> true) - idleSteam >= 2 * 1000);
        List<String> played = sounds(host);
        assertTrue(played.contains("minecraft:block.chain.fall"));
        assertTrue(played.contains("minecraft:entity.llama.spit"));
    }
}
