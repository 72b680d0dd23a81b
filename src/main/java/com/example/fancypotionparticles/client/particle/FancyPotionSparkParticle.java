/*
 * Client-side potion particle that picks a movement pattern when it spawns and then drives that
 * pattern every tick. The provider looks for the nearest living entity around the spawn point.
 * With no entity found, or for the bubble type, the particle flies a free burst. With an entity,
 * its active effects choose the pattern, and their highest amplifier scales size, speed and
 * radius. The constructor sets size, lifetime, rotation and velocity, then setupPatternPhysics
 * places the particle for the chosen pattern. After that, m_5989_ moves it each tick, grows and
 * shrinks the quad and fades alpha, and SPEED particles are drawn as a flat streak along their
 * horizontal velocity.
 */
package com.example.fancypotionparticles.client.particle;

import com.example.fancypotionparticles.client.ClientParticleHelper;
import com.example.fancypotionparticles.registry.ModParticles;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Pattern-wide settings are fixed in final fields at spawn, while the orbit fields change each
 * tick; a null targetEntity sends every tick down the free-flight branch.
 */
public class FancyPotionSparkParticle extends TextureSheetParticle {

    /**
     * Sprite set re-applied through m_108339_ at spawn and on every live tick.
     */
    private final SpriteSet sprites;
    /**
     * Added to f_107231_ on each entity-path tick; zero for SPEED and bubbles.
     */
    private final float rotSpeed;
    /**
     * Horizontal offsets of (draw − 0.5) × 0.20, so within ±0.1; they are read only by the
     * WATER_BREATHING follow and are zero in both burst setups.
     */
    private final double xStartWobble;
    private final double zStartWobble;
    /**
     * Peak size: the grow-in, shrink-out and pulse steps all derive f_107663_ from this, so
     * changing a particle's size means changing this value.
     */
    private final float maxQuadSize;
    private final ClientParticleHelper.MovementPattern movementPattern;
    /**
     * Highest effect amplifier on the target, 0 without one; it scales size, spin, orbit speed,
     * ring growth and several start velocities.
     */
    private final int amplifier;
    /**
     * Read each tick by the orbiting and following patterns to re-anchor their position on the
     * entity.
     */
    private @Nullable LivingEntity targetEntity;

    /**
     * Per-pattern state: orbitAngle is an angle in radians, orbitRadius a distance from the
     * anchor, orbitSpeed the angle added per tick; only DATA_RINGS, ENERGY_BARRIER and
     * SLOW_FALLING set them.
     */
    private double orbitAngle;
    private double orbitRadius;
    private double orbitSpeed;
    /**
     * Read as a height above the entity's feet by DATA_RINGS and WATER_BREATHING; ENERGY_BARRIER
     * gives it another meaning.
     */
    private double yOffset;

    /**
     * Delegates with isBubble false, so a null target here always gets the free-flight burst.
     */
    protected FancyPotionSparkParticle(ClientLevel pLevel, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed,
                                       SpriteSet sprites, @Nullable LivingEntity target) {
        this(pLevel, x, y, z, xSpeed, ySpeed, zSpeed, sprites, target, false);
    }

    /**
     * Chooses one of three setups: free burst, bubble burst, or pattern setup from the target's
     * effects. Each one fills the size, f_107225_, rotation and motion fields that m_5989_ later
     * reads, and both bursts replace the velocity handed to super.
     */
    protected FancyPotionSparkParticle(ClientLevel pLevel, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed,
                                       SpriteSet sprites, @Nullable LivingEntity target, boolean isBubble) {
        super(pLevel, x, y, z, xSpeed, ySpeed, zSpeed);
        this.sprites = sprites;
        // Picks the initial sprite from the set while the lifetime is still the positive default:
        // the patterns below may set it to 0. The tick update calls this again each tick.
        this.m_108339_(sprites);
        this.targetEntity = target;
        // A null target takes the free-flight setup below, except for the bubble type, which has
        // its own setup in the next branch.
        if (target == null && !isBubble) {
            // Free-flying burst when no entity is nearby
            this.movementPattern = ClientParticleHelper.MovementPattern.DATA_RINGS;
            this.amplifier = 0;
            // f_107663_ starts equal to maxQuadSize because the free-flight tick never grows it
            // in; it only shrinks it over the last 6 ticks.
            this.f_107663_ = 0.12f + pLevel.f_46441_.m_188501_() * 0.08f;
            this.maxQuadSize = this.f_107663_;
            this.f_107225_ = 15 + pLevel.f_46441_.m_188503_(10);
            double angle = pLevel.f_46441_.m_188500_() * Math.PI * 2;
            double elevation = (pLevel.f_46441_.m_188500_() - 0.5) * Math.PI;
            double speed = 0.08 + pLevel.f_46441_.m_188500_() * 0.10;
            // elevation lies within ±π/2, so cos(elevation) is never negative and the three parts
            // form a direction of length speed; e.g. angle 0, elevation 0, speed 0.1 gives (0.1,
            // 0.02, 0) once the drift is added.
            this.f_107215_ = Math.cos(angle) * Math.cos(elevation) * speed;
            this.f_107216_ = Math.sin(elevation) * speed + 0.02; // slight upward drift
            this.f_107217_ = Math.sin(angle) * Math.cos(elevation) * speed;
            // Each free tick subtracts 0.04 × 0.04 = 0.0016 from f_107216_ before moving, then
            // multiplies all three velocities by 0.92.
            this.f_107226_ = 0.04f;
            this.f_172258_ = 0.92f;
            this.xStartWobble = 0;
            this.zStartWobble = 0;
            // f_107204_ and f_107231_ start equal; only the entity-path tick changes them, by
            // copying f_107231_ back before adding rotSpeed.
            this.f_107204_ = pLevel.f_46441_.m_188501_() * (float)Math.PI * 2;
            this.f_107231_ = this.f_107204_;
            this.rotSpeed = (pLevel.f_46441_.m_188501_() - 0.5f) * 0.1f;
        } else if (isBubble) {
            this.movementPattern = ClientParticleHelper.MovementPattern.WATER_BREATHING;
            this.amplifier = 0;
            this.f_107663_ = 0.15f + pLevel.f_46441_.m_188501_() * 0.10f;
            this.maxQuadSize = this.f_107663_;
            this.f_107225_ = 15 + pLevel.f_46441_.m_188503_(10);
            // Bubble burst in a random direction
            double angle = pLevel.f_46441_.m_188500_() * Math.PI * 2;
            double elevation = (pLevel.f_46441_.m_188500_() - 0.5) * Math.PI;
            double speed = 0.10 + pLevel.f_46441_.m_188500_() * 0.10; // 0.1 - 0.2 b/t
            this.f_107215_ = Math.cos(angle) * Math.cos(elevation) * speed;
            this.f_107216_ = Math.sin(elevation) * speed + 0.015;
            this.f_107217_ = Math.sin(angle) * Math.cos(elevation) * speed;
            // Negative value: each free tick adds 0.04 × 0.01 = 0.0004 to f_107216_, so bubbles
            // drift upward while the 0.93 multiplier slows them.
            this.f_107226_ = -0.01f;
            this.f_172258_ = 0.93f;
            this.xStartWobble = 0;
            this.zStartWobble = 0;
            // No spin for bubbles: both rotation fields and rotSpeed are zero.
            this.f_107204_ = 0;
            this.f_107231_ = 0;
            this.rotSpeed = 0;
        } else {
            // Pattern and amplifier must be set first, because the size, lifetime and rotation
            // choices below branch on them.
            this.movementPattern = determinePattern(target, xSpeed, ySpeed, zSpeed);
            this.amplifier = determineAmplifier(target);

            // --- Size per pattern ---
            float baseSize;
            if (this.movementPattern == ClientParticleHelper.MovementPattern.SPEED) {
                baseSize = 0.16f + pLevel.f_46441_.m_188501_() * 0.08f;
            } else if (this.movementPattern == ClientParticleHelper.MovementPattern.WITHER ||
                       this.movementPattern == ClientParticleHelper.MovementPattern.HEAVY_MATTER) {
                baseSize = 0.07f + pLevel.f_46441_.m_188501_() * 0.04f;
            } else {
                baseSize = 0.25f + pLevel.f_46441_.m_188501_() * 0.12f;
                // e.g. amplifier 2 and a draw of 0.5: (0.25 + 0.06) × 1.5 = 0.465, and
                // ENERGY_BARRIER raises that to about 0.628.
                baseSize *= (1.0f + amplifier * 0.25f);
                if (this.movementPattern == ClientParticleHelper.MovementPattern.ENERGY_BARRIER) {
                    baseSize *= 1.35f;
                }
            }
            this.maxQuadSize = baseSize;
            // Starts at zero; the entity tick grows it to maxQuadSize over the first 6 ticks.
            this.f_107663_ = 0;

            // SPEED gets a short life of at least 10 ticks and the rest at least 30;
            // setupPatternPhysics may still overwrite f_107225_.
            if (this.movementPattern == ClientParticleHelper.MovementPattern.SPEED) {
                this.f_107225_ = 10 + pLevel.f_46441_.m_188503_(6);
            } else {
                this.f_107225_ = 30 + pLevel.f_46441_.m_188503_(15);
            }

            // Drawn for every entity pattern, though only WATER_BREATHING reads them.
            this.xStartWobble = (pLevel.f_46441_.m_188500_() - 0.5) * 0.20;
            this.zStartWobble = (pLevel.f_46441_.m_188500_() - 0.5) * 0.20;

            // SPEED gets a fixed angle of π/2 and no spin; its streak renderer builds its own quad
            // and does not read these angles.
            if (this.movementPattern == ClientParticleHelper.MovementPattern.SPEED) {
                this.f_107204_ = (float) (Math.PI / 2.0);
                this.f_107231_ = this.f_107204_;
                this.rotSpeed = 0;
            } else {
                this.f_107204_ = pLevel.f_46441_.m_188501_() * (float)Math.PI * 2;
                this.f_107231_ = this.f_107204_;
                // Spin widens with amplifier: e.g. amplifier 1 gives (0.08 + 0.02) × ±0.5, so up
                // to ±0.05 per tick.
                this.rotSpeed = (pLevel.f_46441_.m_188501_() - 0.5f) * (0.08f + amplifier * 0.02f);
            }

            // Runs last, so its per-pattern values override the lifetime and velocity chosen
            // above.
            setupPatternPhysics(pLevel, x, y, z);
        }
    }

    // =====================================================================
    //  PATTERN DETECTION
    // =====================================================================

    private ClientParticleHelper.MovementPattern determinePattern(@Nullable LivingEntity target,
                                                                    double xSpeed, double ySpeed, double zSpeed) {
        if (target == null) {
            // Without an entity, the speed arguments carry the RGB color
            int r = (int)(xSpeed * 255);
            int g = (int)(ySpeed * 255);
            int b = (int)(zSpeed * 255);

            // Channels are the speed arguments scaled by 255 and truncated, and the tests run in
            // order with the first match winning: e.g. (1.0, 0.1, 0.1) gives (255, 25, 25), passes
            // the earlier tests and matches the r > 200 red test as DATA_RINGS, so the later r >
            // 140 red test only sees reds up to 200.
            if (g > 100 && r < 100 && b < 80) return ClientParticleHelper.MovementPattern.HEAVY_MATTER;

            if (r < 65 && g < 65 && b < 65) return ClientParticleHelper.MovementPattern.WITHER;

            if (r > 200 && g > 120 && g < 180 && b < 90) return ClientParticleHelper.MovementPattern.ENERGY_BARRIER;

            if (r > 170 && b > 130 && g < 120) return ClientParticleHelper.MovementPattern.DATA_RINGS;

            if (r > 200 && g < 60 && b < 60) return ClientParticleHelper.MovementPattern.DATA_RINGS;

            if (b > 180 && g > 130 && r < 160) return ClientParticleHelper.MovementPattern.SHOCKWAVE_SPARKS;

            if (r > 140 && g < 50 && b < 50) return ClientParticleHelper.MovementPattern.SHOCKWAVE_SPARKS;

            // Grayish tones
            if (Math.abs(r - g) < 15 && Math.abs(g - b) < 25 && r > 100 && r < 160) return ClientParticleHelper.MovementPattern.JITTER_GLITCH;

            if (g > 180 && r < 60 && b < 80) return ClientParticleHelper.MovementPattern.JUMP_BOOST;

            if (r > 200 && g > 130 && b < 100) return ClientParticleHelper.MovementPattern.SLOW_FALLING;

            if (b > 130 && r < 60 && g < 60) return ClientParticleHelper.MovementPattern.NIGHT_VISION;

            if (r > 70 && r < 110 && g > 90 && g < 125 && b > 110 && b < 145) return ClientParticleHelper.MovementPattern.SLOWNESS;

            // Dark gray
            if (r > 50 && r < 90 && Math.abs(r - g) < 10 && Math.abs(g - b) < 10) return ClientParticleHelper.MovementPattern.WEAKNESS;

            if (b > 120 && g > 60 && g < 100 && r < 60) return ClientParticleHelper.MovementPattern.WATER_BREATHING;

            // Fallback
            return ClientParticleHelper.MovementPattern.DATA_RINGS;
        }
        // Walks the active effects in the collection's iteration order; the first effect that
        // matches any test decides, so with several effects the order matters, and effects that
        // match nothing are skipped.
        for (MobEffectInstance effectInst : target.m_21220_()) {
            MobEffect effect = effectInst.m_19544_();

            if (effect == MobEffects.f_19614_) return ClientParticleHelper.MovementPattern.HEAVY_MATTER;
            if (effect == MobEffects.f_19615_) return ClientParticleHelper.MovementPattern.WITHER;
            if (effect == MobEffects.f_19606_)  return ClientParticleHelper.MovementPattern.DAMAGE_RESISTANCE;
            if (effect == MobEffects.f_19607_) return ClientParticleHelper.MovementPattern.FIRE_RESISTANCE;
            if (effect == MobEffects.f_19605_ ||
                effect == MobEffects.f_19601_ ||
                effect == MobEffects.f_19617_)  return ClientParticleHelper.MovementPattern.DATA_RINGS;
            if (effect == MobEffects.f_19596_)   return ClientParticleHelper.MovementPattern.SPEED;
            if (effect == MobEffects.f_19600_) return ClientParticleHelper.MovementPattern.SHOCKWAVE_SPARKS;
            if (effect == MobEffects.f_19598_)   return ClientParticleHelper.MovementPattern.HASTE;
            if (effect == MobEffects.f_19609_)    return ClientParticleHelper.MovementPattern.JITTER_GLITCH;
            if (effect == MobEffects.f_19603_)   return ClientParticleHelper.MovementPattern.JUMP_BOOST;
            if (effect == MobEffects.f_19591_)  return ClientParticleHelper.MovementPattern.SLOW_FALLING;
            if (effect == MobEffects.f_19611_)  return ClientParticleHelper.MovementPattern.NIGHT_VISION;
            if (effect == MobEffects.f_19597_)    return ClientParticleHelper.MovementPattern.SLOWNESS;
            if (effect == MobEffects.f_19613_)      return ClientParticleHelper.MovementPattern.WEAKNESS;
            if (effect == MobEffects.f_19608_) return ClientParticleHelper.MovementPattern.WATER_BREATHING;
        }
        // No matching effect, or no effects at all, falls back to DATA_RINGS.
        return ClientParticleHelper.MovementPattern.DATA_RINGS;
    }

    /**
     * Highest amplifier across the active effects; 0 with no target or no effects, and never
     * negative because max starts at 0.
     */
    private int determineAmplifier(@Nullable LivingEntity target) {
        if (target == null) return 0;
        int max = 0;
        for (MobEffectInstance inst : target.m_21220_()) {
            max = Math.max(max, inst.m_19564_());
        }
        return max;
    }

    // =====================================================================
    //  PATTERN-SPECIFIC PHYSICS SETUP
    // =====================================================================

    private void setupPatternPhysics(ClientLevel pLevel, double x, double y, double z) {
        // Called only from the target branch of the constructor. Each case overwrites just the
        // fields it needs, so anything it leaves alone keeps the earlier value, including whatever
        // velocity the superclass constructor set.
        switch (this.movementPattern) {
            case SHOCKWAVE_SPARKS:
                // Explosion/Force Burst
                double force = 1.20 + amplifier * 0.30;
                this.f_107215_ = (pLevel.f_46441_.m_188501_() - 0.5f) * force;
                this.f_107216_ = (pLevel.f_46441_.m_188501_() - 0.5f) * 0.50;
                this.f_107217_ = (pLevel.f_46441_.m_188501_() - 0.5f) * force;
                this.f_172258_ = 0.70f; // Strong impact deceleration
                this.f_107226_ = 0;
                break;

            // Keeps the velocity left by the superclass constructor; only f_107226_, the 0.96
            // multiplier and the colour change, and the colour call goes through the override
            // below.
            case SPEED:
                this.f_107226_ = 0f;
                this.f_172258_ = 0.96f;
                this.m_107253_(0.95f, 0.95f, 0.95f);
                break;

            case HASTE:
                this.f_107226_ = 0;
                this.f_107215_ = 0;
                this.f_107216_ = 0;
                this.f_107217_ = 0;
                this.f_107225_ = 0;
                break;

            case FIRE_RESISTANCE:
                this.f_107226_ = 0;
                this.f_107215_ = 0;
                this.f_107216_ = 0;
                this.f_107217_ = 0;
                this.f_107225_ = 0;
                break;

            case DAMAGE_RESISTANCE:
                this.f_107226_ = 0;
                this.f_107215_ = 0;
                this.f_107216_ = 0;
                this.f_107217_ = 0;
                this.f_107225_ = 0;
                break;

            case JUMP_BOOST:
                this.f_107215_ = (pLevel.f_46441_.m_188501_() - 0.5f) * 0.15f;
                // e.g. amplifier 1 gives −0.5 per tick, so a 3-tick life moves it about 1.5 down;
                // because the grow-in spans the first 6 ticks it never reaches maxQuadSize.
                this.f_107216_ = -0.40 - amplifier * 0.10; // Start with strong downward velocity
                this.f_107217_ = (pLevel.f_46441_.m_188501_() - 0.5f) * 0.15f;
                this.f_107225_ = 3 + pLevel.f_46441_.m_188503_(3);
                this.f_107226_ = 0f; // No gravity
                break;

            case SLOW_FALLING:
                // Small ring just below the entity's feet
                this.orbitAngle = pLevel.f_46441_.m_188500_() * Math.PI * 2;
                this.orbitRadius = 0.10;
                this.f_107226_ = 0f;
                double ringCenterX = targetEntity != null ? targetEntity.m_20185_() : x;
                double ringY = targetEntity != null ? targetEntity.m_20186_() - 0.20 : y - 0.20;
                double ringCenterZ = targetEntity != null ? targetEntity.m_20189_() : z;
                this.f_107212_ = ringCenterX + Math.cos(orbitAngle) * orbitRadius;
                this.f_107213_ = ringY;
                this.f_107214_ = ringCenterZ + Math.sin(orbitAngle) * orbitRadius;
                // Previous and current positions match, so nothing is interpolated between the
                // spawn point and the ring spot.
                this.f_107209_ = this.f_107212_;
                this.f_107210_ = this.f_107213_;
                this.f_107211_ = this.f_107214_;
                break;

            case ENERGY_BARRIER:
                // Spherical field - yOffset holds the polar angle
                this.orbitRadius = 1.15 + amplifier * 0.15;
                this.orbitAngle = pLevel.f_46441_.m_188500_() * Math.PI * 2;
                this.yOffset = pLevel.f_46441_.m_188500_() * Math.PI;
                // At 0.015 to 0.03 per tick a full circle needs more than 200 ticks, so within its
                // life a particle sweeps only part of its circle, e.g. 0.02 × 40 = 0.8 radians.
                this.orbitSpeed = 0.015 + pLevel.f_46441_.m_188500_() * 0.015;
                this.f_107226_ = 0f;
                double anchorX = targetEntity != null ? targetEntity.m_20185_() : x;
                double anchorY = targetEntity != null ? targetEntity.m_20186_() : y;
                double anchorZ = targetEntity != null ? targetEntity.m_20189_() : z;
                // Set initial spherical position
                this.f_107212_ = anchorX + orbitRadius * Math.sin(yOffset) * Math.cos(orbitAngle);
                this.f_107213_ = anchorY + (targetEntity != null ? targetEntity.m_20206_() * 0.5 : 0.9) + orbitRadius * Math.cos(yOffset);
                this.f_107214_ = anchorZ + orbitRadius * Math.sin(yOffset) * Math.sin(orbitAngle);
                this.f_107209_ = this.f_107212_;
                this.f_107210_ = this.f_107213_;
                this.f_107211_ = this.f_107214_;
                break;

            case NIGHT_VISION:
                // Lens raster scan in front of the eyes
                // 1. Look vector
                Vec3 look = (targetEntity != null ? targetEntity.m_20252_(1.0f) : new Vec3(0, 0, 1));

                // 2. Local axes perpendicular to the view
                Vec3 upVec = new Vec3(0, 1, 0);
                // look × up gives a horizontal right axis, and right × look gives an up axis
                // perpendicular to the view; both are normalized.
                Vec3 rightVec = look.m_82537_(upVec).m_82541_();
                Vec3 actualUp = rightVec.m_82537_(look).m_82541_();

                // 3. Randomly select a scanline axis (horizontal or vertical)
                boolean onHorizontal = pLevel.f_46441_.m_188499_();
                Vec3 sweepDir = onHorizontal ? rightVec : actualUp;

                double scanSpeed = 0.08 + amplifier * 0.03;

                // Lens center slightly in front of the eyes
                double eyeX = (targetEntity != null ? targetEntity.m_20185_() : x) + look.f_82479_ * 0.40;
                double eyeY = (targetEntity != null ? targetEntity.m_20188_() : y) + look.f_82480_ * 0.40;
                double eyeZ = (targetEntity != null ? targetEntity.m_20189_() : z) + look.f_82481_ * 0.40;

                // Start offset along the scan axis
                double offsetDist = 0.30;
                // Each coordinate flips its own coin, so the start offset is sweepDir with each
                // component scaled by +0.30 or −0.30 independently.
                this.f_107212_ = eyeX + sweepDir.f_82479_ * (pLevel.f_46441_.m_188499_() ? offsetDist : -offsetDist);
                this.f_107213_ = eyeY + sweepDir.f_82480_ * (pLevel.f_46441_.m_188499_() ? offsetDist : -offsetDist);
                this.f_107214_ = eyeZ + sweepDir.f_82481_ * (pLevel.f_46441_.m_188499_() ? offsetDist : -offsetDist);
                this.m_107264_(this.f_107212_, this.f_107213_, this.f_107214_); // the box too: the tick's move starts from it
                this.f_107209_ = this.f_107212_;
                this.f_107210_ = this.f_107213_;
                this.f_107211_ = this.f_107214_;

                // 4. Set velocities along the sweepDir axis back toward the lens center
                double dot = (this.f_107212_ - eyeX) * sweepDir.f_82479_ + (this.f_107213_ - eyeY) * sweepDir.f_82480_ + (this.f_107214_ - eyeZ) * sweepDir.f_82481_;
                this.f_107215_ = -sweepDir.f_82479_ * Math.signum(dot) * scanSpeed;
                this.f_107216_ = -sweepDir.f_82480_ * Math.signum(dot) * scanSpeed;
                this.f_107217_ = -sweepDir.f_82481_ * Math.signum(dot) * scanSpeed;

                this.f_172258_ = 1.0f; // Constant velocity along lens axis
                this.f_107226_ = 0f;
                break;

            case JITTER_GLITCH:
                this.f_107215_ = 0;
                this.f_107216_ = 0;
                this.f_107217_ = 0;
                this.f_107226_ = 0f;
                break;

            case WEAKNESS:
                // Each tick subtracts 0.04 × 0.05 = 0.002 from f_107216_, starting from −0.02; the
                // WEAKNESS tick applies no slowing multiplier.
                this.f_107226_ = 0.05f;
                this.f_107215_ = (pLevel.f_46441_.m_188500_() - 0.5) * 0.02;
                this.f_107216_ = -0.02;
                this.f_107217_ = (pLevel.f_46441_.m_188500_() - 0.5) * 0.02;
                break;

            case SLOWNESS:
                this.f_107215_ = 0;
                this.f_107216_ = 0;
                this.f_107217_ = 0;
                this.f_172258_ = 0.95f;
                // The tick pulls f_107216_ down by 0.00008 and then multiplies it by 0.95, which
                // settles at v = 0.95 × (v − 0.00008), about −0.0015 per tick: a near-still drift.
                this.f_107226_ = 0.002f;
                break;

            case WATER_BREATHING:
                this.f_107226_ = 0;
                // e.g. an entity of height 2 gives yOffset 1.6 to 1.8; each tick adds it to the
                // entity's current feet height.
                if (targetEntity != null) {
                    // Start near the upper body
                    this.yOffset = targetEntity.m_20206_() * 0.80 + pLevel.f_46441_.m_188500_() * 0.20;
                } else {
                    this.yOffset = y - (targetEntity != null ? targetEntity.m_20186_() : y);
                }
                break;

            case HEAVY_MATTER:
                // Adds 0.032 downward per tick; when f_107218_ is set after a move, the tick turns
                // the fall into an upward bounce.
                this.f_107226_ = 0.80f;
                this.f_107219_ = true;
                this.f_107215_ = (pLevel.f_46441_.m_188501_() - 0.5f) * 0.05f;
                this.f_107216_ = 0;
                this.f_107217_ = (pLevel.f_46441_.m_188501_() - 0.5f) * 0.05f;
                break;

            case WITHER:
                // Adds 0.024 downward per tick, the lifetime is replaced with one of at least 20
                // ticks, and all motion stops once f_107218_ is set.
                this.f_107226_ = 0.60f;
                this.f_107219_ = true;
                this.f_107215_ = 0;
                this.f_107216_ = -0.02;
                this.f_107217_ = 0;
                this.f_107225_ = 20 + pLevel.f_46441_.m_188503_(10);
                break;

            case DATA_RINGS:
            default:
                this.orbitRadius = 1.00 + pLevel.f_46441_.m_188500_() * 0.30;
                this.orbitAngle = pLevel.f_46441_.m_188500_() * Math.PI * 2;
                double baseSpeed = 0.08 + pLevel.f_46441_.m_188500_() * 0.04;
                // e.g. amplifier 1 and a base speed of 0.10 give 0.13 radians per tick, about 48
                // ticks per full circle.
                this.orbitSpeed = baseSpeed * (1.0 + amplifier * 0.30);
                if (targetEntity != null) {
                    // Random start height between the feet and the top of the entity; the tick
                    // raises it by 0.01 each tick.
                    this.yOffset = pLevel.f_46441_.m_188500_() * targetEntity.m_20206_();
                } else {
                    this.yOffset = y - (targetEntity != null ? targetEntity.m_20186_() : y);
                }
                double anchorX2 = targetEntity != null ? targetEntity.m_20185_() : x;
                double anchorY2 = targetEntity != null ? targetEntity.m_20186_() : y;
                double anchorZ2 = targetEntity != null ? targetEntity.m_20189_() : z;
                this.f_107212_ = anchorX2 + Math.cos(orbitAngle) * orbitRadius;
                this.f_107213_ = anchorY2 + yOffset;
                this.f_107214_ = anchorZ2 + Math.sin(orbitAngle) * orbitRadius;
                this.f_107209_ = this.f_107212_;
                this.f_107210_ = this.f_107213_;
                this.f_107211_ = this.f_107214_;
                break;
        }
    }


    // =====================================================================
    //  PER-TICK UPDATE
    // =====================================================================

    @Override
    public void m_5989_() {
        // Saves the previous position before any move, so rendering interpolates from last tick's
        // spot to this tick's.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        // Post-increment compares the old count, so with f_107225_ of 30 the particle runs 30
        // updates and m_107274_ is called on the 31st with nothing else done.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }

        this.m_108339_(this.sprites);

        // Free-flight path: apply the f_107226_ pull, move, then scale velocity by f_172258_. No
        // spin or alpha fade applies here, and size stays full until the last 6 ticks, e.g. 3
        // ticks left gives half size.
        if (this.targetEntity == null) {
            this.f_107216_ -= 0.04 * this.f_107226_;
            this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
            this.f_107215_ *= this.f_172258_;
            this.f_107216_ *= this.f_172258_;
            this.f_107217_ *= this.f_172258_;

            // Shrink out over the last 6 ticks
            if (this.f_107225_ - this.f_107224_ < 6) {
                this.f_107663_ = this.maxQuadSize * ((float)(this.f_107225_ - this.f_107224_) / 6.0f);
            } else {
                this.f_107663_ = this.maxQuadSize;
            }
            return;
        }

        // Rotation
        this.f_107204_ = this.f_107231_;
        this.f_107231_ += this.rotSpeed;
        // Full alpha each tick; WEAKNESS may dim it below before the fade at the end scales it.
        this.f_107230_ = 1.0f;

        switch (this.movementPattern) {
            case SHOCKWAVE_SPARKS:
                this.m_6257_(f_107215_, f_107216_, f_107217_);
                // With a fixed 0.70 decay, a 0.6 start moves 0.6, 0.42, 0.294 and so on, at most
                // 2.0 in total.
                f_107215_ *= 0.70; f_107216_ *= 0.70; f_107217_ *= 0.70;
                break;

            case SPEED:
                // The streak glides on, slowed by the friction set for it.
                this.m_6257_(f_107215_, f_107216_, f_107217_);
                f_107215_ *= f_172258_; f_107216_ *= f_172258_; f_107217_ *= f_172258_;
                break;

            case JUMP_BOOST:
                // Linear trajectory with no gravity
                this.m_6257_(f_107215_, f_107216_, f_107217_);
                break;

            case ENERGY_BARRIER:
                // Only orbitAngle advances while the radius and yOffset stay fixed, so the
                // particle circles horizontally at its height on the sphere, with the sphere
                // following the entity.
                this.orbitAngle = (this.orbitAngle + this.orbitSpeed) % (Math.PI * 2);
                double centerX = targetEntity != null ? targetEntity.m_20185_() : f_107212_;
                double centerY = (targetEntity != null ? targetEntity.m_20186_() : f_107213_)
                        + (targetEntity != null ? targetEntity.m_20206_() * 0.5 : 0.0);
                double centerZ = targetEntity != null ? targetEntity.m_20189_() : f_107214_;
                
                double orbitX = centerX + orbitRadius * Math.sin(yOffset) * Math.cos(orbitAngle);
                double orbitY = centerY + orbitRadius * Math.cos(yOffset);
                double orbitZ = centerZ + orbitRadius * Math.sin(yOffset) * Math.sin(orbitAngle);
                this.m_107264_(orbitX, orbitY, orbitZ);
                break;

            case SLOW_FALLING:
                // Expanding ring beneath the entity
                this.orbitRadius += 0.08 + amplifier * 0.02;
                double ringCenterX = targetEntity != null ? targetEntity.m_20185_() : f_107212_;
                double ringY = targetEntity != null ? targetEntity.m_20186_() - 0.20 : f_107213_;
                double ringCenterZ = targetEntity != null ? targetEntity.m_20189_() : f_107214_;
                double ringX = ringCenterX + Math.cos(orbitAngle) * orbitRadius;
                double ringZ = ringCenterZ + Math.sin(orbitAngle) * orbitRadius;
                this.m_107264_(ringX, ringY, ringZ);
                break;

            case NIGHT_VISION:
                // Scanning linearly along the sweep axis
                this.m_6257_(f_107215_, f_107216_, f_107217_);
                break;

            case SLOWNESS:
                this.f_107216_ -= 0.04 * this.f_107226_;
                this.m_6257_(f_107215_, f_107216_, f_107217_);
                this.f_107215_ *= 0.95; this.f_107216_ *= 0.95; this.f_107217_ *= 0.95;
                break;

            case WEAKNESS:
                // Alpha alternates every two ticks: age 1 is full, ages 2–3 are at 0.20, ages 4–5
                // full again, and so on, before the end fade multiplies it.
                this.f_107230_ = (this.f_107224_ / 2 % 2 == 0) ? 1.0f : 0.20f;
                this.f_107216_ -= 0.04 * this.f_107226_;
                this.m_6257_(f_107215_, f_107216_, f_107217_);
                break;

            case WATER_BREATHING:
                if (targetEntity != null) {
                    // Pulsing size while following the entity
                    double pulse = Math.sin(this.f_107224_ / 5.0) * 0.25;
                    this.f_107663_ = this.maxQuadSize * (float)(1.0 + pulse);
                    double followX = targetEntity.m_20185_() + xStartWobble;
                    double followY = targetEntity.m_20186_() + yOffset;
                    double followZ = targetEntity.m_20189_() + zStartWobble;
                    this.m_107264_(followX, followY, followZ);
                } else {
                    this.f_107216_ -= 0.04 * this.f_107226_;
                    this.m_6257_(f_107215_, f_107216_, f_107217_);
                    this.f_107215_ *= this.f_172258_;
                    this.f_107216_ *= this.f_172258_;
                    this.f_107217_ *= this.f_172258_;
                    if (this.f_107225_ - this.f_107224_ < 6) {
                        this.f_107663_ = this.maxQuadSize * ((float)(this.f_107225_ - this.f_107224_) / 6.0f);
                    } else {
                        this.f_107663_ = this.maxQuadSize;
                    }
                }
                break;

            case HEAVY_MATTER:
                this.f_107216_ -= 0.04 * this.f_107226_;
                this.m_6257_(f_107215_, f_107216_, f_107217_);
                // After moving, if f_107218_ is set, horizontal speed drops to 70% and vertical
                // speed becomes 40% of its size pointing up, e.g. −0.3 becomes +0.12.
                if (this.f_107218_) { this.f_107215_ *= 0.7; this.f_107217_ *= 0.7; this.f_107216_ = Math.abs(this.f_107216_) * 0.4; }
                break;

            case WITHER:
                this.f_107216_ -= 0.04 * this.f_107226_;
                this.m_6257_(f_107215_, f_107216_, f_107217_);
                if (this.f_107218_) { this.f_107215_ = 0; this.f_107217_ = 0; this.f_107216_ = 0; }
                break;

            case JITTER_GLITCH:
                // Every fourth tick jumps by up to 0.2 along each axis from the current spot, so
                // the offsets build up as a random walk; m_107264_ keeps the box on the new
                // position.
                if (this.f_107224_ % 4 == 0) {
                    this.f_107212_ += (f_107223_.m_188501_() - 0.5f) * 0.4f;
                    this.f_107213_ += (f_107223_.m_188501_() - 0.5f) * 0.4f;
                    this.f_107214_ += (f_107223_.m_188501_() - 0.5f) * 0.4f;
                    this.m_107264_(f_107212_, f_107213_, f_107214_);
                }
                break;

            case DATA_RINGS:
                this.orbitAngle = (this.orbitAngle + this.orbitSpeed) % (Math.PI * 2);
                // The orbit climbs 0.01 per tick, e.g. 0.4 over 40 ticks, while the angle advances
                // by orbitSpeed around the entity's current position.
                this.yOffset += 0.01;
                double anchorX = targetEntity != null ? targetEntity.m_20185_() : f_107212_;
                double anchorY = targetEntity != null ? targetEntity.m_20186_() : f_107213_ - yOffset + 0.01;
                double anchorZ = targetEntity != null ? targetEntity.m_20189_() : f_107214_;
                double ox = anchorX + Math.cos(orbitAngle) * orbitRadius;
                double oy = anchorY + yOffset;
                double oz = anchorZ + Math.sin(orbitAngle) * orbitRadius;
                this.m_107264_(ox, oy, oz);
                break;

            default:
                break;
        }

        // 6-tick grow-in and 12-tick shrink-out, excluding WATER_BREATHING (already has its own pulsation)
        if (this.movementPattern != ClientParticleHelper.MovementPattern.WATER_BREATHING) {
            // Under age 6 the particle grows, e.g. age 3 is half size; within 12 ticks of
            // f_107225_ it shrinks. The grow test wins when both apply: a SPEED particle with
            // f_107225_ of 12 reaches 5/6 at age 5, then drops to half at age 6.
            if (this.f_107224_ < 6) {
                this.f_107663_ = this.maxQuadSize * ((float)this.f_107224_ / 6.0f);
            } else if (this.f_107225_ - this.f_107224_ < 12) {
                this.f_107663_ = this.maxQuadSize * ((float)(this.f_107225_ - this.f_107224_) / 12.0f);
            } else {
                this.f_107663_ = this.maxQuadSize;
            }
        }

        // Linear fade: this multiplies onto the alpha set this tick, 1.0 or the WEAKNESS flicker.
        this.f_107230_ *= 1.0f - (float) f_107224_ / f_107225_;
    }

    /**
     * Any colour set on a SPEED particle is replaced by a fixed 0.95 grey, including the
     * provider's call after construction; other patterns pass the colour through.
     */
    @Override
    public void m_107253_(float r, float g, float b) {
        if (movementPattern == ClientParticleHelper.MovementPattern.SPEED) {
            super.m_107253_(0.95f, 0.95f, 0.95f);
        } else {
            super.m_107253_(r, g, b);
        }
    }

    @Override
    public void m_5744_(VertexConsumer pBuffer, Camera pCam, float pPartialTicks) {
        // SPEED only: a flat quad lying at one height, placed between the previous and current
        // position by the partial tick relative to the camera, with its long side along the
        // horizontal velocity.
        if (this.movementPattern == ClientParticleHelper.MovementPattern.SPEED) {
            Vec3 camPos = pCam.m_90583_();
            float px = (float) (Mth.m_14139_(pPartialTicks, this.f_107209_, this.f_107212_) - camPos.f_82479_);
            float py = (float) (Mth.m_14139_(pPartialTicks, this.f_107210_, this.f_107213_) - camPos.f_82480_);
            float pz = (float) (Mth.m_14139_(pPartialTicks, this.f_107211_, this.f_107214_) - camPos.f_82481_);

            double dx = this.f_107215_;
            double dz = this.f_107217_;
            // Horizontal speed of 0.001 or less falls back to the +z direction, so the
            // normalization never divides by zero.
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len > 0.001) {
                dx /= len;
                dz /= len;
            } else {
                dx = 0; dz = 1.0;
            }

            // Dynamic trailing streak dimensions derived from current quad size
            float halfWidth = this.f_107663_ * 0.18f;
            float halfLength = this.f_107663_ * 2.80f;

            // (wx, wz) is the direction turned 90° in the horizontal plane and scaled to half the
            // width; (lx, lz) is the direction scaled to half the length.
            float wx = (float) (-dz * halfWidth);
            float wz = (float) (dx * halfWidth);
            float lx = (float) (dx * halfLength);
            float lz = (float) (dz * halfLength);

            float u0 = this.m_5970_();
            float u1 = this.m_5952_();
            float v0 = this.m_5951_();
            float v1 = this.m_5950_();

            int light = this.m_6355_(pPartialTicks);

            // Four corners in order: back-left, back-right, front-right, front-left. Each gets its
            // matching sprite UV corner, the values in f_107227_ to f_107230_, and the constant
            // light.
            pBuffer.m_5483_(px - lx - wx, py, pz - lz - wz).m_7421_(u0, v1).m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(light).m_5752_();
            pBuffer.m_5483_(px - lx + wx, py, pz - lz + wz).m_7421_(u0, v0).m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(light).m_5752_();
            pBuffer.m_5483_(px + lx + wx, py, pz + lz + wz).m_7421_(u1, v0).m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(light).m_5752_();
            pBuffer.m_5483_(px + lx - wx, py, pz + lz - wz).m_7421_(u1, v1).m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_).m_85969_(light).m_5752_();
        } else {
            super.m_5744_(pBuffer, pCam, pPartialTicks);
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public int m_6355_(float pPartialTick) {
        // Returns the same packed light value every frame, whatever the surroundings; the streak
        // renderer reads it through this method too.
        return 0xF000F0;
    }

    // =====================================================================
    //  PROVIDER
    // =====================================================================

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        /**
         * One sprite set shared by every particle this provider creates.
         */
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Nullable
        @Override
        public Particle m_6966_(SimpleParticleType pType, ClientLevel pLevel,
                                  double x, double y, double z,
                                  double xSpeed, double ySpeed, double zSpeed) {
            // The bubble type skips the entity search, so bubbles always get a null target.
            boolean isBubble = pType == ModParticles.FANCY_POTION_BUBBLE.get();
            LivingEntity target = null;
            if (!isBubble) {
                // Only entities inside the 4 × 4 × 4 box that pass m_6084_ and whose m_20275_
                // value is below 4.0 qualify; the smallest value wins and ties keep the first one
                // found.
                double closestDist = 4.0;
                AABB searchBox = new AABB(x - 2, y - 2, z - 2, x + 2, y + 2, z + 2);
                for (LivingEntity entity : pLevel.m_45976_(LivingEntity.class, searchBox)) {
                    if (entity.m_6084_()) {
                        double dist = entity.m_20275_(x, y, z);
                        if (dist < closestDist) { closestDist = dist; target = entity; }
                    }
                }
            }
            // Pattern, amplifier and setup are fixed here; later changes to the target's effects
            // are not seen, though orbit and follow positions still track the target.
            FancyPotionSparkParticle particle = new FancyPotionSparkParticle(pLevel, x, y, z, xSpeed, ySpeed, zSpeed, sprites, target, isBubble);
            // Apply RGB color before adding
            if (isBubble) {
                // The speed arguments are passed to the superclass as velocity and here as colour;
                // SPEED particles ignore this colour through the override.
                particle.m_107253_((float)xSpeed, (float)ySpeed, (float)zSpeed);
            } else {
                particle.m_107253_((float)xSpeed, (float)ySpeed, (float)zSpeed);
            }
            return particle;
        }
    }
}
