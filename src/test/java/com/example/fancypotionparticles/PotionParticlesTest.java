package com.example.fancypotionparticles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import com.example.fancypotionparticles.client.ClientParticleHelper;

import host.GameHost;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Job 35: the mod's particles in place of the potion swirl, as the host's swirl call site spawns them. */
class PotionParticlesTest {
    /**
     * Stripped from registry ids so results compare with short names such as "spark".
     */
    private static final String PREFIX = "fancypotionparticles:fancy_potion_";
    /** Enough ticks for an invisible entity (about one spawn in 75 ticks) to spawn many times. */
    private static final int TICKS = 3000;

    private static Set<String> names(String spaceSeparated) {
        // A TreeSet ignores order and duplicates, so "spark hex" and "hex spark" both give {hex,
        // spark}.
        return new TreeSet<>(Arrays.asList(spaceSeparated.split(" ")));
    }

    private static String shortName(ParticleType<?> type) {
        // String.valueOf turns a missing key into the text "null", so the set comparison fails
        // instead of throwing.
        return String.valueOf(ForgeRegistries.PARTICLE_TYPES.getKey(type)).replace(PREFIX, "");
    }

    private static int colour(LivingEntity entity) {
        return entity.m_20088_().m_135370_(LivingEntity.f_20962_);
    }

    /** The particles spawned in the swirl's place: those that carry the potion colour as their speeds. */
    private static boolean isSwirl(ClientLevel.SpawnedParticle spawned, int colour) {
        // Exact double equality holds only if the spawn divides the same way; for 0x7CAFC6 the
        // speeds are 124/255, 175/255 and 198/255. Other spawns, such as poison's fang sparks,
        // fail this test and stay out of the swirl set.
        return spawned.xd() == ((colour >> 16) & 0xFF) / 255.0 && spawned.yd() == ((colour >> 8) & 0xFF) / 255.0
                && spawned.zd() == (colour & 0xFF) / 255.0;
    }

    /** Ticks the host with the effects on the local player; returns the swirl types spawned and the types seen alive. */
    private static Set<String>[] run(GameHost host, String effects) {
        for (String id : effects.split(" ")) {
            // The duration is TICKS, so the effects last for the whole loop below.
            host.player.addEffect(new MobEffectInstance(MobEffects.BY_ID.get(id), TICKS, 0));
        }
        // Read after every effect is added, so this is the mixed colour that the swirl spawns
        // carry.
        int colour = colour(host.player);
        Set<String> alive = new TreeSet<>();
        // The 50 extra ticks let the last spawned particles run out, which the empty engine check
        // in the caller needs.
        for (int i = 0; i < TICKS + 50; i++) {
            host.tick();
            // Sampled after every tick, so a type whose particles die on their first tick never
            // shows up here.
            host.aliveParticles().keySet().forEach(id -> alive.add(id.replace(PREFIX, "")));
        }
        Set<String> swirl = new TreeSet<>();
        for (ClientLevel.SpawnedParticle spawned : host.level.spawnedParticles) {
            if (isSwirl(spawned, colour)) {
                swirl.add(shortName(spawned.options().getType()));
            }
        }
        // Java forbids creating a generic array, so a raw array is cast unchecked.
        @SuppressWarnings("unchecked")
        Set<String>[] result = new Set[] {swirl, alive};
        return result;
    }

    /**
     * Every effect spawns its chosen primary and secondary types instead of the vanilla swirl, the
     * providers make them, and they tick until removed. Haste, fire resistance and resistance give
     * the spark a zero lifetime (it goes on its first tick); it used to divide by zero when made.
     * Poison adds sparks from the fangs.
     */
    @ParameterizedTest
    @CsvSource({
            "speed, spark hex, spark hex", "slowness, stasis, stasis", "haste, spark hex, hex",
            "mining_fatigue, spark hex, spark hex", "strength, spark hex, spark hex", "instant_health, ring, ring",
            "jump_boost, thruster, thruster", "nausea, spark hex, spark hex", "regeneration, spark hex, spark hex",
            "resistance, spark hex, hex", "fire_resistance, spark hex, hex", "water_breathing, bubble, bubble",
            "invisibility, hex, hex", "blindness, spark hex, spark hex", "night_vision, scan, scan",
            "hunger, spark hex, spark hex", "weakness, weakness, weakness", "poison, code, code spark",
            "wither, spark hex, spark hex", "absorption, spark hex, spark hex", "levitation, spark hex, spark hex",
            "luck, spark hex, spark hex", "unluck, spark, spark", "slow_falling, cushion, cushion",
            "conduit_power, spark hex, spark hex", "dolphins_grace, spark hex, spark hex",
            "bad_omen, spark hex, spark hex", "hero_of_the_village, spark hex, spark hex", "darkness, spark hex, spark hex"})
    void eachEffectSpawnsItsTypesAtTheSwirlAndTheyTickUntilRemoved(String effect, String swirl, String alive) {
        GameHost host = new GameHost("default");
        Set<String>[] seen = run(host, effect);
        assertEquals(names(swirl), seen[0]);
        assertEquals(names(alive), seen[1]);
        assertTrue(host.mc.particleEngine.particles.isEmpty());
        // Compared by identity because a simple particle type is its own options object.
        assertTrue(host.level.spawnedParticles.stream().noneMatch(p -> p.options() == ParticleTypes.ENTITY_EFFECT));
    }

    /** The first tier beats the second, the chain order (not the order the effects came in) decides. */
    @ParameterizedTest
    @CsvSource({
            "poison hero_of_the_village, spark hex",
            "poison unluck, spark",
            "unluck hero_of_the_village, spark hex",
            "invisibility instant_health water_breathing weakness slowness night_vision slow_falling jump_boost poison, code",
            "night_vision slow_falling jump_boost, thruster"})
    void severalEffectsTakeThePatternFirstInPriority(String effects, String swirl) {
        assertEquals(names(swirl), run(new GameHost("default"), effects)[0]);
    }

    /** An entity without a listed effect gets its pattern from the colour; only speed's exact colour gives trails. */
    @ParameterizedTest
    @CsvSource({
            "0x7CAFC6, trail", "0x7CAFC7, spark", "0x4E9131, code", "0xE49A3A, barrier", "0x230EFD, thruster",
            "0xFF95BA, cushion", "0x1F1FA1, scan", "0x5A6C81, stasis", "0x484D48, weakness", "0x2E5299, bubble",
            "0x7F8393, hex", "0xCDC0BF, ring", "0xFFFFFF, ring"})
    void withoutAListedEffectTheColourPicksThePattern(String colour, String swirl) {
        GameHost host = new GameHost("default");
        // Integer.decode accepts the "0x" prefix used in the CSV.
        int colourId = Integer.decode(colour);
        for (int i = 0; i < 300; i++) {
            // Called directly, bypassing ticks. Each call must report that it handled the swirl.
            assertTrue(ClientParticleHelper.handlePotionParticles(host.player, colourId));
        }
        Set<String> types = new TreeSet<>();
        host.level.spawnedParticles.stream().filter(p -> isSwirl(p, colourId)).forEach(p -> types.add(shortName(p.options().getType())));
        assertEquals(names(swirl), types);
    }

    /**
     * One handled call spawns 1 + (0..amplifier) particles, with a chance of 0.45 (0.20 when
     * invisible) plus 0.1 per amplifier level.
     */
    @ParameterizedTest
    @CsvSource({"0, false, 0.45, 1", "3, false, 0.75, 4", "0, true, 0.20, 1"})
    void countFollowsTheAmplifierAndInvisibleEntitiesSpawnLessOften(int amplifier, boolean invisible, double chance, int most) {
        GameHost host = new GameHost("default");
        // -1 is Minecraft's infinite duration, so the effect never runs out during the 4000 calls.
        host.player.addEffect(new MobEffectInstance(MobEffects.f_19597_, -1, amplifier));
        if (invisible) {
            host.player.addEffect(new MobEffectInstance(MobEffects.f_19609_, -1, 0));
        }
        int colour = colour(host.player);
        int calls = 4000;
        int hits = 0;
        int max = 0;
        for (int i = 0; i < calls; i++) {
            int before = host.level.spawnedParticles.size();
            assertTrue(ClientParticleHelper.handlePotionParticles(host.player, colour));
            int spawned = host.level.spawnedParticles.size() - before;
            // A call counts as one hit however many particles it spawned.
            hits += spawned > 0 ? 1 : 0;
            max = Math.max(max, spawned);
        }
        assertTrue(host.level.spawnedParticles.stream().allMatch(p -> shortName(p.options().getType()).equals("stasis")));
        // At most 1 + amplifier per call, so amplifier 3 allows up to 4.
        assertEquals(most, max);
        // With 4000 calls and a chance of 0.75, about 3000 hits are expected, and 2840 to 3160
        // pass.
        assertEquals(chance, hits / (double) calls, 0.04);
    }
}
