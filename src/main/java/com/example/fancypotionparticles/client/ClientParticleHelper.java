/*
 * Adds client-side particles on top of the potion swirl for one living entity.
 * handlePotionParticles fetches the mod's particle types and asks analyzeEffects for one
 * MovementPattern and an amplifier. It then rolls a spawn chance, turns the colour into r, g, b
 * values and spawns a main batch plus an optional per-pattern extra burst. analyzeEffects ranks
 * the entity's active effects by a fixed priority. When none of the tracked effects is present, it
 * falls back to matching the colour against fixed values through the tolerant colorIntEquals. No
 * state is kept between calls, and every random draw comes from one source obtained from the
 * entity.
 */
package com.example.fancypotionparticles.client;

import com.example.fancypotionparticles.client.renderer.PoisonSnakeLayer;
import com.example.fancypotionparticles.client.renderer.WitherSwordLayer;
import com.example.fancypotionparticles.registry.ModParticles;

import java.util.Collection;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static members and no instance state, so calls for different entities share nothing
 * but the particle types read from ModParticles.
 */
public class ClientParticleHelper {

    /**
     * The value chosen for an entity decides the particle pair in the first switch of
     * handlePotionParticles and any extra burst in the second. Patterns with no case in the first
     * switch, such as SPEED or LUCK, get the default spark and hex mix. Only seven patterns have
     * an extra burst.
     */
    public enum MovementPattern {
        DATA_RINGS, SHOCKWAVE_SPARKS, JITTER_GLITCH, HEAVY_MATTER, JUMP_BOOST,
        SLOW_FALLING, NIGHT_VISION, SLOWNESS, WEAKNESS, WATER_BREATHING,
        ENERGY_BARRIER, STRENGTH_AURA, REGENERATION_AURA, BLINDNESS, WITHER, HUNGER, NAUSEA,
        SPEED, HASTE, FIRE_RESISTANCE, DAMAGE_RESISTANCE, HERO_OF_THE_VILLAGE,
        BAD_OMEN, MINING_FATIGUE, DOLPHINS_GRACE, LEVITATION, BAD_LUCK, LUCK,
        ABSORPTION, CONDUIT_POWER, DARKNESS
    }

    /**
     * Immutable result of analyzeEffects that pairs the chosen pattern with the amplifier that
     * raises the spawn chance and the spawn count.
     */
    public static class EffectAnalysis {
        /**
         * Never null as built by analyzeEffects, since every return passes an enum constant; both
         * switch statements in handlePotionParticles would throw NullPointerException on null.
         */
        public final MovementPattern pattern;
        /**
         * As produced by analyzeEffects, this is never below 0, because a counter is returned only
         * when it is at least 0. Colour fallbacks always use 0.
         */
        public final int amplifier;

        public EffectAnalysis(MovementPattern pattern, int amplifier) {
            this.pattern = pattern;
            this.amplifier = amplifier;
        }
    }

    /**
     * Spawns extra particles for the entity's potion effects.
     * Returns false if any of the custom particle types is not available.
     */
    public static boolean handlePotionParticles(LivingEntity entity, int colorId) {
        // All twelve entries are fetched on every call. If any is null, the method returns before
        // touching the entity or its random source, so nothing spawns.
        var sparkType = ModParticles.FANCY_POTION_SPARK.get();
        var ringType = ModParticles.FANCY_POTION_RING.get();
        var hexType = ModParticles.FANCY_POTION_HEX.get();
        var trailType = ModParticles.FANCY_POTION_TRAIL.get();
        var barrierType = ModParticles.FANCY_POTION_BARRIER.get();
        var codeType = ModParticles.FANCY_POTION_CODE.get();
        var thrusterType = ModParticles.FANCY_POTION_THRUSTER.get();
        var cushionType = ModParticles.FANCY_POTION_CUSHION.get();
        var scanType = ModParticles.FANCY_POTION_SCAN.get();
        var stasisType = ModParticles.FANCY_POTION_STASIS.get();
        var weaknessType = ModParticles.FANCY_POTION_WEAKNESS.get();
        var bubbleType = ModParticles.FANCY_POTION_BUBBLE.get();

        if (sparkType == null || ringType == null || hexType == null || trailType == null || barrierType == null || codeType == null || thrusterType == null || cushionType == null || scanType == null || stasisType == null || weaknessType == null || bubbleType == null) {
            return false;
        }

        var random = entity.m_217043_();
        // Only lowers the base chance; an invisible entity still gets the same pattern, colour
        // handling and extra bursts.
        boolean isInvis = entity.m_20145_();
        // Must run before the chance roll because its amplifier feeds the roll.
        EffectAnalysis analysis = analyzeEffects(entity, colorId);

        // Base spawn probability depending on whether the entity is invisible
        float baseChance = isInvis ? 0.20f : 0.45f;
        // Worked example: a visible entity with amplifier 2 gets 0.45 + 0.2 = 0.65, while an
        // invisible one with amplifier 0 stays at 0.20. Large amplifiers push the value past 1.
        baseChance += analysis.amplifier * 0.1f; // Higher amplifiers raise the spawn chance

        // A failed roll still returns true, so true only reports that the particle types were
        // present, not that anything spawned. The extra bursts below also sit behind this roll: a
        // visible WITHER entity at amplifier 0 reaches the sword-tip spark with about 0.45 × 0.32
        // ≈ 0.144 per call.
        if (random.m_188501_() >= baseChance) {
            return true;
        }

        // Calc custom RGB from potion color ID
        double r = ((colorId >> 16) & 0xFF) / 255.0;
        // Each channel is one byte of the 0xRRGGBB value scaled to 0..1. For 0xFF8000, r = 1.0, g
        // = 128/255 ≈ 0.502 and b = 0. Bits above the low 24 are masked off.
        double g = ((colorId >> 8) & 0xFF) / 255.0;
        double b = (colorId & 0xFF) / 255.0;

        // Extra spawns for higher amplifiers
        int spawnCount = 1;
        // Amplifier 0 keeps a single spawn. Otherwise one draw with bound amplifier + 1 is added
        // to the base of 1; amplifier 2, for example, adds a draw with bound 3.
        if (analysis.amplifier > 0) {
            spawnCount += random.m_188503_(analysis.amplifier + 1);
        }

        // Pick the particle types for the pattern
        var particleType = sparkType;
        // Only a starting value: every case below reassigns both slots, and the default case sets
        // the same spark and hex pair again.
        var secondaryParticleType = hexType;
        switch (analysis.pattern) {
            case SHOCKWAVE_SPARKS:
                // This exact color uses trail particles, the rest use sparks
                if (colorId == 0x7CAFC6) {
                    particleType = trailType;
                    secondaryParticleType = trailType;
                } else {
                    particleType = sparkType;
                    secondaryParticleType = sparkType;
                }
                break;
            case DATA_RINGS:
                particleType = ringType;
                secondaryParticleType = ringType;
                break;
            case JITTER_GLITCH:
                particleType = hexType;
                secondaryParticleType = hexType;
                break;
            case SLOW_FALLING:
                particleType = cushionType;
                secondaryParticleType = cushionType;
                break;
            case ENERGY_BARRIER:
                particleType = barrierType;
                secondaryParticleType = barrierType;
                break;
            case JUMP_BOOST:
                particleType = thrusterType;
                secondaryParticleType = thrusterType;
                break;
            case NIGHT_VISION:
                particleType = scanType;
                secondaryParticleType = scanType;
                break;
            case HEAVY_MATTER:
                particleType = codeType;
                secondaryParticleType = codeType;
                break;
            case SLOWNESS:
                particleType = stasisType;
                secondaryParticleType = stasisType;
                break;
            case WEAKNESS:
                particleType = weaknessType;
                secondaryParticleType = weaknessType;
                break;
            case WATER_BREATHING:
                particleType = bubbleType;
                secondaryParticleType = bubbleType;
                break;
            // Unlike the default case, both slots hold sparks, so this pattern never shows hex
            // particles in the main batch.
            case BAD_LUCK:
                particleType = sparkType;
                secondaryParticleType = sparkType;
                break;
            default:
                particleType = sparkType;
                secondaryParticleType = hexType;
                break;
        }

        // Spawns at the spot of the vanilla swirl, with the potion colour as the speed arguments.
        for (int i = 0; i < spawnCount; i++) {
            // Each iteration draws a boolean to pick between the two types. A pattern whose two
            // slots hold the same type always spawns that type, while the default pair mixes spark
            // and hex roughly at random.
            entity.m_9236_().m_7106_(random.m_188499_() ? particleType : secondaryParticleType,
                    entity.m_20208_(0.5), entity.m_20187_(), entity.m_20262_(0.5), r, g, b);
        }

        // Extra per-pattern particles
        switch (analysis.pattern) {
            // Extras run once per call after the main loop, each behind its own chance, and do not
            // scale with spawnCount or the amplifier.
            case HEAVY_MATTER:
                // Spark particles from the snake fang tips
                if (random.m_188501_() < 0.28f) {
                    // The position comes from the render layer with 0f as the second argument. The
                    // fixed vx, vy and vz fill the three trailing arguments that carry r, g, b in
                    // the main loop, so this spark gets these numbers in place of the potion
                    // colour.
                    Vec3 fangsPos = PoisonSnakeLayer.getSnakeFangsPosition(entity, 0f);
                    double vx = 0.25;
                    double vy = 0.9;
                    double vz = 0.05;
                    entity.m_9236_().m_7106_(sparkType,
                            fangsPos.f_82479_, fangsPos.f_82480_, fangsPos.f_82481_, vx, vy, vz);
                }
                break;

            case BAD_LUCK:
                // One or two motes in a small circle above the eye height
                if (random.m_188501_() < 0.85f) {
                    int drops = 1 + random.m_188503_(2);
                    for (int i = 0; i < drops; i++) {
                        // Offsets lie on a horizontal disc of radius at most 0.22 times a draw.
                        // For example, angle π/2 with rOffset 0.2 gives ox ≈ 0 and oz = 0.2.
                        double angle = random.m_188500_() * 2 * Math.PI;
                        double rOffset = random.m_188500_() * 0.22;
                        double ox = rOffset * Math.cos(angle);
                        double oz = rOffset * Math.sin(angle);

                        double px = entity.m_20185_() + ox;
                        double py = entity.m_20186_() + entity.m_20192_() + 0.35;
                        double pz = entity.m_20189_() + oz;

                        // Zero velocity is passed, so any motion comes from the particle type
                        // itself, not from this call.
                        entity.m_9236_().m_7106_(ParticleTypes.f_123761_,
                                px, py, pz, 0.0, 0.0, 0.0);
                    }
                }
                break;

            case STRENGTH_AURA:
                // Occasionally puff a mote from either side of the torso, rotated with the body
                if (random.m_188501_() < 0.15f) {
                    // f_20883_ is treated as degrees. At 90, cos is 0 and sin is 1, so ox = -0.15
                    // and oz = side: the ±0.35 side offset lands on the z axis and the 0.15
                    // forward offset on negative x.
                    float rad = entity.f_20883_ * (float) Math.PI / 180f;
                    boolean left = random.m_188499_();
                    double side = left ? 0.35 : -0.35;
                    double ox = side * Math.cos(rad) - 0.15 * Math.sin(rad);
                    double oz = side * Math.sin(rad) + 0.15 * Math.cos(rad);
                    double px = entity.m_20185_() + ox;
                    double py = entity.m_20186_() + 0.4 + random.m_188500_() * 0.4; // elbow level
                    double pz = entity.m_20189_() + oz;
                    entity.m_9236_().m_7106_(ParticleTypes.f_123800_,
                            px, py, pz, 0.0, 0.0, 0.0);
                }
                break;

            // Spawn slowly falling motes along the sides of the body, rotated with the body
            case REGENERATION_AURA:
                if (random.m_188501_() < 0.40f) {
                    float rad = entity.f_20883_ * (float) Math.PI / 180f;

                    boolean left = random.m_188499_();
                    double sideOffset = 0.20 + random.m_188500_() * 0.45; // 0.20..0.65 lateral
                    double side = left ? sideOffset : -sideOffset;
                    double back = -0.16; // slightly behind the torso plane
                    // Same rotation as STRENGTH_AURA but with a negative back offset. At 0 degrees
                    // ox = side and oz = -0.16; at 90 degrees ox = 0.16 and oz = side.
                    double ox = side * Math.cos(rad) - back * Math.sin(rad);
                    double oz = side * Math.sin(rad) + back * Math.cos(rad);

                    double px = entity.m_20185_() + ox;
                    double py = entity.m_20186_() + 0.6 + random.m_188500_() * 0.70; // y offset range 0.60..1.30

                    double pz = entity.m_20189_() + oz;

                    // Motes drift slowly downward
                    double vx = (random.m_188500_() - 0.5) * 0.015;
                    double vy = -0.02 - random.m_188500_() * 0.01; // downward
                    double vz = (random.m_188500_() - 0.5) * 0.015;

                    entity.m_9236_().m_7106_(ParticleTypes.f_123810_,
                            px, py, pz, vx, vy, vz);
                }
                break;

            case WITHER:
                // Spark particles from the sword tip
                if (random.m_188501_() < 0.32f) {
                    // Mirrors the HEAVY_MATTER spark but uses the sword layer and a larger chance.
                    // The fixed 0.78 x value dominates the three trailing arguments.
                    Vec3 tipPos = WitherSwordLayer.getSwordTipPosition(entity, 0f);
                    double vx = 0.78;
                    double vy = 0.02;
                    double vz = 0.05;
                    entity.m_9236_().m_7106_(sparkType,
                            tipPos.f_82479_, tipPos.f_82480_, tipPos.f_82481_, vx, vy, vz);
                }
                break;

            case CONDUIT_POWER:
                // Rising motes around the torso
                if (random.m_188501_() < 0.28f) {
                    // Offsets lie on a horizontal disc of radius at most 0.45 times a draw. Both
                    // particles share one point, and the second appears only on a further 0.35
                    // roll inside this 0.28 branch, about 0.098 of calls that pass the base roll.
                    double angle = random.m_188500_() * 2 * Math.PI;
                    double rOffset = random.m_188500_() * 0.45;
                    double ox = rOffset * Math.cos(angle);
                    double oz = rOffset * Math.sin(angle);

                    double px = entity.m_20185_() + ox;
                    double py = entity.m_20186_() + 0.10 + random.m_188500_() * 0.60; // Bottom torso to heart
                    double pz = entity.m_20189_() + oz;

                    entity.m_9236_().m_7106_(ParticleTypes.f_123795_,
                            px, py, pz, 0.0, 0.05, 0.0);

                    if (random.m_188501_() < 0.35f) {
                        entity.m_9236_().m_7106_(ParticleTypes.f_175827_,
                                px, py, pz, 0.0, 0.02, 0.0);
                    }
                }
                break;

            case DARKNESS:
                // Rising motes around the torso
                if (random.m_188501_() < 0.22f) {
                    // Same disc and height band as CONDUIT_POWER, but with lower chances (0.22,
                    // then 0.30) and smaller upward values for both particles.
                    double angle = random.m_188500_() * 2 * Math.PI;
                    double rOffset = random.m_188500_() * 0.45;
                    double ox = rOffset * Math.cos(angle);
                    double oz = rOffset * Math.sin(angle);

                    double px = entity.m_20185_() + ox;
                    double py = entity.m_20186_() + 0.10 + random.m_188500_() * 0.60; // Bottom torso to heart
                    double pz = entity.m_20189_() + oz;

                    entity.m_9236_().m_7106_(ParticleTypes.f_235898_,
                            px, py, pz, 0.0, 0.03, 0.0);

                    if (random.m_188501_() < 0.30f) {
                        entity.m_9236_().m_7106_(ParticleTypes.f_123765_,
                                px, py, pz, 0.0, 0.01, 0.0);
                    }
                }
                break;

            // Patterns without a case here add nothing beyond the main batch.
            default:
                break;
        }

        return true; // Successfully handled by Fancy Potion particle system
    }

    /**
     * Picks a MovementPattern from the active effects by a fixed priority, carrying the highest
     * amplifier of the chosen effect. Falls back to matching the potion color.
     */
    private static EffectAnalysis analyzeEffects(LivingEntity entity, int colorId) {
        // An empty collection skips every counter and goes straight to the colour fallback.
        Collection<MobEffectInstance> activeEffects = entity.m_21220_();
        if (!activeEffects.isEmpty()) {
            // Each counter starts at -1, meaning absent, so an effect with amplifier 0 still
            // counts as present once the checks below test for >= 0.
            int maxHeavy = -1;
            int maxRings = -1;
            int maxShock = -1;
            int maxJitter = -1;
            int maxJump = -1;
            int maxSlowFall = -1;
            int maxNightVis = -1;
            int maxSlowness = -1;
            int maxWeakness = -1;
            int maxWaterBreath = -1;
            int maxBarrier = -1;
            int maxStrength = -1;
            int maxRegen = -1;
            int maxBlindness = -1;
            int maxWither = -1;
            int maxHunger = -1;
            int maxNausea = -1;
            int maxSpeed = -1;
            int maxHaste = -1;
            int maxFireRes = -1;
            int maxDamageRes = -1;
            int maxHero = -1;
            int maxBadOmen = -1;
            int maxMiningFatigue = -1;
            int maxDolphin = -1;
            int maxLevitation = -1;
            int maxBadLuck = -1;
            int maxLuck = -1;
            int maxAbsorption = -1;
            int maxConduit = -1;
            int maxDarkness = -1;

            // Only the first matching branch of the else-if chain runs per instance, and effects
            // not listed leave every counter untouched. If the entity has only such effects, all
            // counters stay -1 and the colour decides. Repeated instances of one effect keep the
            // highest amplifier: amplifiers 0 and 2 leave 2.
            for (MobEffectInstance instance : activeEffects) {
                var effect = instance.m_19544_();
                int amp = instance.m_19564_();
                if (effect == MobEffects.f_19614_) {
                    if (amp > maxHeavy) maxHeavy = amp;
                } else if (effect == MobEffects.f_19615_) {
                    if (amp > maxWither) maxWither = amp;
                } else if (effect == MobEffects.f_19605_) {
                    if (amp > maxRegen) maxRegen = amp;
                } else if (effect == MobEffects.f_19601_) {
                    if (amp > maxRings) maxRings = amp;
                } else if (effect == MobEffects.f_19617_) {
                    if (amp > maxAbsorption) maxAbsorption = amp;
                } else if (effect == MobEffects.f_19600_) {
                    if (amp > maxStrength) maxStrength = amp;
                } else if (effect == MobEffects.f_19596_) {
                    if (amp > maxSpeed) maxSpeed = amp;
                } else if (effect == MobEffects.f_19598_) {
                    if (amp > maxHaste) maxHaste = amp;
                } else if (effect == MobEffects.f_19607_) {
                    if (amp > maxFireRes) maxFireRes = amp;
                } else if (effect == MobEffects.f_19609_) {
                    if (amp > maxJitter) maxJitter = amp;
                } else if (effect == MobEffects.f_19603_) {
                    if (amp > maxJump) maxJump = amp;
                } else if (effect == MobEffects.f_19591_) {
                    if (amp > maxSlowFall) maxSlowFall = amp;
                } else if (effect == MobEffects.f_19611_) {
                    if (amp > maxNightVis) maxNightVis = amp;
                } else if (effect == MobEffects.f_19597_) {
                    if (amp > maxSlowness) maxSlowness = amp;
                } else if (effect == MobEffects.f_19613_) {
                    if (amp > maxWeakness) maxWeakness = amp;
                } else if (effect == MobEffects.f_19608_) {
                    if (amp > maxWaterBreath) maxWaterBreath = amp;
                } else if (effect == MobEffects.f_19610_) {
                    if (amp > maxBlindness) maxBlindness = amp;
                } else if (effect == MobEffects.f_19606_) {
                    if (amp > maxDamageRes) maxDamageRes = amp;
                } else if (effect == MobEffects.f_19612_) {
                    if (amp > maxHunger) maxHunger = amp;
                } else if (effect == MobEffects.f_19604_) {
                    if (amp > maxNausea) maxNausea = amp;
                } else if (effect == MobEffects.f_19595_) {
                    if (amp > maxHero) maxHero = amp;
                } else if (effect == MobEffects.f_19594_) {
                    if (amp > maxBadOmen) maxBadOmen = amp;
                } else if (effect == MobEffects.f_19599_) {
                    if (amp > maxMiningFatigue) maxMiningFatigue = amp;
                } else if (effect == MobEffects.f_19593_) {
                    if (amp > maxDolphin) maxDolphin = amp;
                } else if (effect == MobEffects.f_19620_) {
                    if (amp > maxLevitation) maxLevitation = amp;
                } else if (effect == MobEffects.f_19590_) {
                    if (amp > maxBadLuck) maxBadLuck = amp;
                } else if (effect == MobEffects.f_19621_) {
                    if (amp > maxLuck) maxLuck = amp;
                } else if (effect == MobEffects.f_19592_) {
                    if (amp > maxConduit) maxConduit = amp;
                } else if (effect == MobEffects.f_216964_) {
                    if (amp > maxDarkness) maxDarkness = amp;
                }
            }

            // Order is the priority. The first present counter wins regardless of amplifier: an
            // entity with maxHero 0 and maxHeavy 3 gets HERO_OF_THE_VILLAGE with amplifier 0, and
            // the 3 never reaches the spawn chance.
            if (maxHero >= 0) return new EffectAnalysis(MovementPattern.HERO_OF_THE_VILLAGE, maxHero);
            if (maxBadOmen >= 0) return new EffectAnalysis(MovementPattern.BAD_OMEN, maxBadOmen);
            if (maxMiningFatigue >= 0) return new EffectAnalysis(MovementPattern.MINING_FATIGUE, maxMiningFatigue);
            if (maxDolphin >= 0) return new EffectAnalysis(MovementPattern.DOLPHINS_GRACE, maxDolphin);
            if (maxLevitation >= 0) return new EffectAnalysis(MovementPattern.LEVITATION, maxLevitation);
            if (maxBadLuck >= 0) return new EffectAnalysis(MovementPattern.BAD_LUCK, maxBadLuck);
            if (maxLuck >= 0) return new EffectAnalysis(MovementPattern.LUCK, maxLuck);
            if (maxAbsorption >= 0) return new EffectAnalysis(MovementPattern.ABSORPTION, maxAbsorption);
            if (maxConduit >= 0) return new EffectAnalysis(MovementPattern.CONDUIT_POWER, maxConduit);
            if (maxDarkness >= 0) return new EffectAnalysis(MovementPattern.DARKNESS, maxDarkness);

            // Second tier, reached only when none of the ten counters above is present.
            if (maxHeavy >= 0) return new EffectAnalysis(MovementPattern.HEAVY_MATTER, maxHeavy);
            if (maxBarrier >= 0) return new EffectAnalysis(MovementPattern.ENERGY_BARRIER, maxBarrier);
            if (maxJump >= 0) return new EffectAnalysis(MovementPattern.JUMP_BOOST, maxJump);
            if (maxSlowFall >= 0) return new EffectAnalysis(MovementPattern.SLOW_FALLING, maxSlowFall);
            if (maxNightVis >= 0) return new EffectAnalysis(MovementPattern.NIGHT_VISION, maxNightVis);
            if (maxStrength >= 0) return new EffectAnalysis(MovementPattern.STRENGTH_AURA, maxStrength);
            if (maxRegen >= 0) return new EffectAnalysis(MovementPattern.REGENERATION_AURA, maxRegen);
            if (maxBlindness >= 0) return new EffectAnalysis(MovementPattern.BLINDNESS, maxBlindness);
            if (maxWither >= 0) return new EffectAnalysis(MovementPattern.WITHER, maxWither);
            if (maxHunger >= 0) return new EffectAnalysis(MovementPattern.HUNGER, maxHunger);
            if (maxNausea >= 0) return new EffectAnalysis(MovementPattern.NAUSEA, maxNausea);
            if (maxSpeed >= 0) return new EffectAnalysis(MovementPattern.SPEED, maxSpeed);
            if (maxHaste >= 0) return new EffectAnalysis(MovementPattern.HASTE, maxHaste);
            if (maxFireRes >= 0) return new EffectAnalysis(MovementPattern.FIRE_RESISTANCE, maxFireRes);
            if (maxDamageRes >= 0) return new EffectAnalysis(MovementPattern.DAMAGE_RESISTANCE, maxDamageRes);
            if (maxSlowness >= 0) return new EffectAnalysis(MovementPattern.SLOWNESS, maxSlowness);
            if (maxWeakness >= 0) return new EffectAnalysis(MovementPattern.WEAKNESS, maxWeakness);
            if (maxWaterBreath >= 0) return new EffectAnalysis(MovementPattern.WATER_BREATHING, maxWaterBreath);
            if (maxRings >= 0) return new EffectAnalysis(MovementPattern.DATA_RINGS, maxRings);
            if (maxShock >= 0) return new EffectAnalysis(MovementPattern.SHOCKWAVE_SPARKS, maxShock);
            if (maxJitter >= 0) return new EffectAnalysis(MovementPattern.JITTER_GLITCH, maxJitter);
        }

        // Fall back to matching the potion color against known colors
        // Fallback results always carry amplifier 0, so they get the base spawn chance and a
        // single spawn.
        if (colorIntEquals(colorId, 5148977)) {
            return new EffectAnalysis(MovementPattern.HEAVY_MATTER, 0);
        }
        // Checks run top to bottom and the first match wins. Because each channel tolerates a
        // difference of up to 9, a colour near two listed values takes the earlier one.
        if (colorIntEquals(colorId, 3484199)) {
            return new EffectAnalysis(MovementPattern.WITHER, 0);
        }
        if (colorIntEquals(colorId, 13484223)) {
            return new EffectAnalysis(MovementPattern.DATA_RINGS, 0);
        }
        if (colorIntEquals(colorId, 8171462) || colorIntEquals(colorId, 9643043)) {
            return new EffectAnalysis(MovementPattern.SHOCKWAVE_SPARKS, 0);
        }
        if (colorIntEquals(colorId, 8356755)) {
            return new EffectAnalysis(MovementPattern.JITTER_GLITCH, 0);
        }
        if (colorIntEquals(colorId, 2297597)) return new EffectAnalysis(MovementPattern.JUMP_BOOST, 0);
        if (colorIntEquals(colorId, 16750010)) return new EffectAnalysis(MovementPattern.SLOW_FALLING, 0);
        if (colorIntEquals(colorId, 2039713)) return new EffectAnalysis(MovementPattern.NIGHT_VISION, 0);
        if (colorIntEquals(colorId, 5926017)) return new EffectAnalysis(MovementPattern.SLOWNESS, 0);
        if (colorIntEquals(colorId, 4738376)) return new EffectAnalysis(MovementPattern.WEAKNESS, 0);
        if (colorIntEquals(colorId, 3035801)) return new EffectAnalysis(MovementPattern.WATER_BREATHING, 0);
        if (colorIntEquals(colorId, 2039587)) return new EffectAnalysis(MovementPattern.BLINDNESS, 0);
        if (colorIntEquals(colorId, 5797459)) return new EffectAnalysis(MovementPattern.HUNGER, 0);
        if (colorIntEquals(colorId, 14981690)) return new EffectAnalysis(MovementPattern.ENERGY_BARRIER, 0);
        if (colorIntEquals(colorId, 10044730)) return new EffectAnalysis(MovementPattern.DAMAGE_RESISTANCE, 0);
        if (colorIntEquals(colorId, 4866611)) return new EffectAnalysis(MovementPattern.MINING_FATIGUE, 0);
        if (colorIntEquals(colorId, 8956353)) return new EffectAnalysis(MovementPattern.DOLPHINS_GRACE, 0);
        if (colorIntEquals(colorId, 8161699)) return new EffectAnalysis(MovementPattern.LEVITATION, 0);
        if (colorIntEquals(colorId, 12625486)) return new EffectAnalysis(MovementPattern.BAD_LUCK, 0);
        if (colorIntEquals(colorId, 3381504)) return new EffectAnalysis(MovementPattern.LUCK, 0);
        if (colorIntEquals(colorId, 16262179)) return new EffectAnalysis(MovementPattern.ABSORPTION, 0);
        if (colorIntEquals(colorId, 195042)) return new EffectAnalysis(MovementPattern.CONDUIT_POWER, 0);
        if (colorIntEquals(colorId, 2696993)) return new EffectAnalysis(MovementPattern.DARKNESS, 0);

        // Colours that match none of the values end here as DATA_RINGS at amplifier 0. This
        // includes an entity whose effects were all unlisted.
        return new EffectAnalysis(MovementPattern.DATA_RINGS, 0);
    }

    /**
     * Simple thresholded comparison
     */
    private static boolean colorIntEquals(int colorA, int colorB) {
        // Splits both colours into 8-bit channels with shifts and masks, so bits above the low 24
        // never affect the result.
        int rA = (colorA >> 16) & 0xFF;
        int gA = (colorA >> 8) & 0xFF;
        int bA = colorA & 0xFF;
        int rB = (colorB >> 16) & 0xFF;
        int gB = (colorB >> 8) & 0xFF;
        int bB = colorB & 0xFF;
        // Every channel must differ by less than 10. 0x102030 and 0x192030 match (red 16 against
        // 25, a difference of 9), but 0x1A2030 does not (a difference of 10). The test is
        // symmetric, so argument order does not matter.
        return Math.abs(rA - rB) < 10 && Math.abs(gA - gB) < 10 && Math.abs(bA - bB) < 10;
    }
}
