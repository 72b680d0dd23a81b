/*
 * A client-side particle that binds to the nearest living entity near its spawn point and picks
 * one of several motion patterns. With a target, the pattern comes from that entity's active
 * effects. Without one, it comes from the three values passed as the speed arguments, read as
 * colour channels. The constructor sets size, lifetime and spin, and setupPatternPhysics sets the
 * pattern's start position or velocity. Each m_5989_ call then advances the pattern and applies a
 * shared grow-in, shrink-out and alpha fade; the orbiting patterns recompute their point from the
 * target's current position, so they follow it as it moves.
 */
package com.example.fancypotionparticles.client.particle;

import com.example.fancypotionparticles.client.ClientParticleHelper;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The final fields are fixed at construction, while the orbit fields are written by
 * setupPatternPhysics and then advanced in m_5989_ by the ring and orbit patterns.
 */
public class FancyPotionHexParticle extends TextureSheetParticle {

    /**
     * Kept so that m_5989_ can pass it to m_108339_ on every tick.
     */
    private final SpriteSet sprites;
    /**
     * Added to f_107231_ each tick, and its range widens with amplifier: amplifier 2 gives a
     * factor of 0.07, so the value lies between -0.035 and 0.035.
     */
    private final float rotSpeed;
    /**
     * Only WATER_BREATHING reads these offsets, to hold the particle this far from the target's x
     * and z.
     */
    private final double xStartWobble;
    private final double zStartWobble;
    /**
     * The full value of f_107663_ worked out in the constructor; m_5989_ scales it for the
     * grow-in, the shrink-out and the WATER_BREATHING pulse.
     */
    private final float maxQuadSize;
    private final ClientParticleHelper.MovementPattern movementPattern;
    /**
     * The highest amplifier among the target's effects, or 0 with no target; it scales size, spin
     * and several pattern speeds.
     */
    private final int amplifier;
    // The spawn point: the fixed centre of the orbiting patterns when there is no target.
    private final double xSpawn;
    private final double ySpawn;
    private final double zSpawn;
    
    /**
     * Nullable; every use in this class checks for null and falls back to the spawn coordinates or
     * the current position.
     */
    private LivingEntity targetEntity;
    /**
     * orbitRadius and orbitAngle serve the ring and orbit patterns, and orbitSpeed serves
     * ENERGY_BARRIER and DATA_RINGS. yOffset is a polar angle for ENERGY_BARRIER but a height
     * above the target's feet for WATER_BREATHING and DATA_RINGS.
     */
    private double orbitRadius;
    private double orbitAngle;
    private double orbitSpeed;
    private double yOffset;

    /**
     * Order matters here: the pattern and amplifier must be known before the size, spin and
     * setupPatternPhysics steps read them.
     */
    protected FancyPotionHexParticle(ClientLevel pLevel, double pX, double pY, double pZ, double pXSpeed, double pYSpeed, double pZSpeed, SpriteSet pSprites, @Nullable LivingEntity targetEntity) {
        super(pLevel, pX, pY, pZ, pXSpeed, pYSpeed, pZSpeed);
        this.sprites = pSprites;
        this.targetEntity = targetEntity;
        this.xSpawn = pX;
        this.ySpawn = pY;
        this.zSpawn = pZ;

        // Pick the movement pattern and the strongest effect amplifier
        this.movementPattern = determinePattern(targetEntity, pXSpeed, pYSpeed, pZSpeed);
        this.amplifier = determineAmplifier(targetEntity);

        // The base value runs from 0.22 to 0.32; for example, a random 0.5 at amplifier 1 gives
        // 0.27 * 1.22, about 0.33.
        this.f_107663_ = 0.22F + pLevel.f_46441_.m_188501_() * 0.1F;
        this.f_107663_ *= (1.0F + this.amplifier * 0.22F); // Scale size with the effect amplifier
        
        // Barrier particles are drawn larger
        if (movementPattern == ClientParticleHelper.MovementPattern.ENERGY_BARRIER) {
            // This scaling comes after the amplifier scaling, so a barrier particle at amplifier 1
            // ends at 1.22 * 1.35, about 1.65 times its base value.
            this.f_107663_ *= 1.35F;
        }

        // The full value is saved and f_107663_ starts at zero; the size ramp at the end of
        // m_5989_ then grows it back toward maxQuadSize.
        this.maxQuadSize = this.f_107663_;
        this.f_107663_ = 0.0F;
        
        // Random lifetime of 25 to 36 ticks
        this.f_107225_ = 25 + pLevel.f_46441_.m_188503_(12);

        // Centring the random value on zero and scaling it by 0.2 gives a small offset on each
        // axis.
        this.xStartWobble = (pLevel.f_46441_.m_188500_() - 0.5D) * 0.2D;
        this.zStartWobble = (pLevel.f_46441_.m_188500_() - 0.5D) * 0.2D;

        // Both fields start at the same random angle. m_5989_ copies f_107231_ into f_107204_
        // before adding rotSpeed, so after each tick the two differ by exactly rotSpeed.
        this.f_107204_ = pLevel.f_46441_.m_188501_() * ((float)Math.PI * 2F);
        this.f_107231_ = this.f_107204_;
        
        this.rotSpeed = (pLevel.f_46441_.m_188501_() - 0.5F) * (0.04F + this.amplifier * 0.015F);

        // This runs after amplifier and size are set because several patterns read amplifier. The
        // patterns that place the particle on a ring, sphere or beam overwrite the spawn position
        // here.
        this.setupPatternPhysics(pLevel, pX, pY, pZ);
        this.m_108339_(pSprites);
    }

    /**
     * Receives the constructor's three speed arguments, read as colour channels from 0 to 1. With
     * a target the colour is ignored; the first effect in m_21220_() that matches a rule decides,
     * and effects that match no rule are skipped.
     */
    private ClientParticleHelper.MovementPattern determinePattern(@Nullable LivingEntity entity, double red, double green, double blue) {
        if (entity == null) {
            // Without a target, guess the pattern from the particle color
            int rInt = (int) (red * 255.0);
            int gInt = (int) (green * 255.0);
            int bInt = (int) (blue * 255.0);

            // Rules are checked in order and the first match wins, so overlapping ranges resolve
            // to the earlier pattern; reordering these lines changes which pattern a colour gets.
            // Bright green such as jump boost's comes first, as the wider green rule below holds it.
            if (gInt > 180 && rInt < 60 && bInt < 80) return ClientParticleHelper.MovementPattern.JUMP_BOOST;
            // Colour 0.2, 0.6, 0.1 gives 51, 153, 25 and matches this rule.
            if (gInt > 100 && rInt < 100 && bInt < 80) return ClientParticleHelper.MovementPattern.HEAVY_MATTER;
            // Dark colours, with all three channels below 65.
            if (rInt < 65 && gInt < 65 && bInt < 65) return ClientParticleHelper.MovementPattern.HEAVY_MATTER;
            if (rInt > 200 && gInt > 120 && gInt < 180 && bInt < 90) return ClientParticleHelper.MovementPattern.ENERGY_BARRIER;
            if (rInt > 170 && bInt > 130 && gInt < 120) return ClientParticleHelper.MovementPattern.DATA_RINGS;
            if (rInt > 200 && gInt < 60 && bInt < 60) return ClientParticleHelper.MovementPattern.DATA_RINGS;
            if (bInt > 180 && gInt > 130 && rInt < 160) return ClientParticleHelper.MovementPattern.SHOCKWAVE_SPARKS;
            if (rInt > 140 && gInt < 50 && bInt < 50) return ClientParticleHelper.MovementPattern.SHOCKWAVE_SPARKS;
            // Greyish mid tones: 130, 125, 140 gives differences of 5 and 15 with red between 100
            // and 160, and no earlier rule takes it, so it gets JITTER_GLITCH.
            if (Math.abs(rInt - gInt) < 15 && Math.abs(gInt - bInt) < 25 && rInt > 100 && rInt < 160) return ClientParticleHelper.MovementPattern.JITTER_GLITCH;
            // The ENERGY_BARRIER rule above already takes red over 200 with green 121 to 179 and
            // blue under 90. So this rule only catches such colours when green is 180 or more, or
            // when blue is 90 to 99.
            if (rInt > 200 && gInt > 130 && bInt < 100) return ClientParticleHelper.MovementPattern.SLOW_FALLING;
            if (bInt > 130 && rInt < 60 && gInt < 60) return ClientParticleHelper.MovementPattern.NIGHT_VISION;
            if (rInt > 70 && rInt < 110 && gInt > 90 && gInt < 125 && bInt > 110 && bInt < 145) return ClientParticleHelper.MovementPattern.SLOWNESS;
            // Greys with all channels under 65 are already taken by the dark rule above, so they
            // never reach this one.
            if (rInt > 50 && rInt < 90 && Math.abs(rInt - gInt) < 10 && Math.abs(gInt - bInt) < 10) return ClientParticleHelper.MovementPattern.WEAKNESS;
            if (bInt > 120 && gInt > 60 && gInt < 100 && rInt < 60) return ClientParticleHelper.MovementPattern.WATER_BREATHING;

            return ClientParticleHelper.MovementPattern.DATA_RINGS; // Fallback for unmatched colors
        }

        // Otherwise pick the pattern from the target's first matching active effect
        for (MobEffectInstance instance : entity.m_21220_()) {
            // Effects are tested in the order m_21220_() returns them, so with several effects the
            // first listed match wins, not the strongest.
            MobEffect effect = instance.m_19544_();
            if (effect == MobEffects.f_19614_ || effect == MobEffects.f_19615_) return ClientParticleHelper.MovementPattern.HEAVY_MATTER;
            if (effect == MobEffects.f_19607_) return ClientParticleHelper.MovementPattern.ENERGY_BARRIER;
            if (effect == MobEffects.f_19606_) return ClientParticleHelper.MovementPattern.DAMAGE_RESISTANCE;
            if (effect == MobEffects.f_19605_ || effect == MobEffects.f_19601_ || effect == MobEffects.f_19617_) return ClientParticleHelper.MovementPattern.DATA_RINGS;
            if (effect == MobEffects.f_19596_ || effect == MobEffects.f_19600_ || effect == MobEffects.f_19598_) return ClientParticleHelper.MovementPattern.SHOCKWAVE_SPARKS;
            if (effect == MobEffects.f_19609_) return ClientParticleHelper.MovementPattern.JITTER_GLITCH;
            if (effect == MobEffects.f_19603_) return ClientParticleHelper.MovementPattern.JUMP_BOOST;
            if (effect == MobEffects.f_19591_) return ClientParticleHelper.MovementPattern.SLOW_FALLING;
            if (effect == MobEffects.f_19611_) return ClientParticleHelper.MovementPattern.NIGHT_VISION;
            if (effect == MobEffects.f_19597_) return ClientParticleHelper.MovementPattern.SLOWNESS;
            if (effect == MobEffects.f_19613_) return ClientParticleHelper.MovementPattern.WEAKNESS;
            if (effect == MobEffects.f_19608_) return ClientParticleHelper.MovementPattern.WATER_BREATHING;
        }

        // Reached when the target has no effects or none of the listed ones.
        return ClientParticleHelper.MovementPattern.DATA_RINGS;
    }

    /**
     * Returns the highest m_19564_() among all effects, whichever effect chose the pattern;
     * because it starts at 0, no effects or negative values give 0.
     */
    private int determineAmplifier(@Nullable LivingEntity entity) {
        if (entity == null) {
            return 0;
        }
        
        int maxAmp = 0;
        for (MobEffectInstance instance : entity.m_21220_()) {
            if (instance.m_19564_() > maxAmp) {
                maxAmp = instance.m_19564_();
            }
        }
        return maxAmp;
    }

    /**
     * Sets each pattern's start velocity, its f_107226_ value and, for positioned patterns, the
     * start point. It copies that point into f_107209_..f_107211_ as well, the same copy m_5989_
     * makes at the start of each tick.
     */
    private void setupPatternPhysics(ClientLevel pLevel, double pX, double pY, double pZ) {
        switch (this.movementPattern) {
            case SHOCKWAVE_SPARKS:
                // Amplifier 2 gives a force of 1.5, so the horizontal speed starts within ±0.75
                // while the vertical speed stays within ±0.25.
                double force = 1.0D + (this.amplifier * 0.25D);
                this.f_107215_ = (pLevel.f_46441_.m_188501_() - 0.5F) * force;
                this.f_107216_ = (pLevel.f_46441_.m_188501_() - 0.5F) * 0.5F;
                this.f_107217_ = (pLevel.f_46441_.m_188501_() - 0.5F) * force;
                // m_5989_ also multiplies the velocity by 0.7 itself for this pattern.
                this.f_172258_ = 0.7F;
                this.f_107226_ = 0.0F;
                break;

            case JUMP_BOOST:
                this.f_107215_ = (pLevel.f_46441_.m_188501_() - 0.5F) * 0.15F;
                // The downward start speed is -0.4 at amplifier 0 and -0.6 at amplifier 2.
                this.f_107216_ = -0.4D - (this.amplifier * 0.1D);
                this.f_107217_ = (pLevel.f_46441_.m_188501_() - 0.5F) * 0.15F;
                // This overrides the 25-to-36-tick lifetime with 3 to 5 ticks, so these particles
                // vanish quickly.
                this.f_107225_ = 3 + pLevel.f_46441_.m_188503_(3);
                this.f_107226_ = 0.0F;
                break;

            case ENERGY_BARRIER:
                // Amplifier 2 gives a radius of 1.45.
                this.orbitRadius = 1.15D + (this.amplifier * 0.15D);
                this.orbitAngle = pLevel.f_46441_.m_188500_() * Math.PI * 2.0;
                // Here yOffset is a polar angle from 0 to π, used with sin and cos below to place
                // the point on a sphere of orbitRadius around the anchor; it stays fixed while
                // orbitAngle turns.
                this.yOffset = pLevel.f_46441_.m_188500_() * Math.PI;
                this.orbitSpeed = 0.015D + pLevel.f_46441_.m_188500_() * 0.015D;
                this.f_107226_ = 0.0F;

                double anchorX = (this.targetEntity != null) ? this.targetEntity.m_20185_() : pX;
                // The anchor is the target's mid-height (m_20186_ plus half of m_20206_), or 0.9
                // above the spawn point. The ENERGY_BARRIER case in m_5989_ uses the same anchor,
                // so the first tick does not jump.
                double anchorY = (this.targetEntity != null) ? this.targetEntity.m_20186_() + (this.targetEntity.m_20206_() * 0.5) : pY + 0.9;
                double anchorZ = (this.targetEntity != null) ? this.targetEntity.m_20189_() : pZ;

                // With yOffset π/2 and orbitAngle 0, the point lies orbitRadius along x at the
                // anchor's height; with yOffset 0, it lies orbitRadius straight above the anchor.
                this.f_107212_ = anchorX + this.orbitRadius * Math.sin(this.yOffset) * Math.cos(this.orbitAngle);
                this.f_107213_ = anchorY + this.orbitRadius * Math.cos(this.yOffset);
                this.f_107214_ = anchorZ + this.orbitRadius * Math.sin(this.yOffset) * Math.sin(this.orbitAngle);
                this.f_107209_ = this.f_107212_;
                this.f_107210_ = this.f_107213_;
                this.f_107211_ = this.f_107214_;
                break;

            case SLOW_FALLING:
                // The particle starts on a ring 0.1 across, 0.2 below the target's feet or the
                // spawn point. m_5989_ widens the ring at a fixed angle, so the particle moves
                // straight outward.
                this.orbitRadius = 0.1D;
                this.orbitAngle = pLevel.f_46441_.m_188500_() * Math.PI * 2.0;
                this.f_107226_ = 0.0F; // Weightless levitating drift

                double ringCenterX = (this.targetEntity != null) ? this.targetEntity.m_20185_() : pX;
                double ringY = (this.targetEntity != null) ? this.targetEntity.m_20186_() - 0.2D : pY - 0.2D;
                double ringCenterZ = (this.targetEntity != null) ? this.targetEntity.m_20189_() : pZ;

                this.f_107212_ = ringCenterX + Math.cos(this.orbitAngle) * this.orbitRadius;
                this.f_107213_ = ringY;
                this.f_107214_ = ringCenterZ + Math.sin(this.orbitAngle) * this.orbitRadius;
                this.f_107209_ = this.f_107212_;
                this.f_107210_ = this.f_107213_;
                this.f_107211_ = this.f_107214_;
                break;

            case NIGHT_VISION:
                // Without a target, the look vector is +z.
                Vec3 look = (this.targetEntity != null) ? this.targetEntity.m_20252_(1.0F) : new Vec3(0.0D, 0.0D, 1.0D);
                Vec3 right = look.m_82537_(new Vec3(0.0D, 1.0D, 0.0D)).m_82541_(); // Horizontal plane
                Vec3 up = right.m_82537_(look).m_82541_(); // Vertical plane

                // One random choice picks the sweep axis, and three further random choices below
                // set the sign for each coordinate separately.
                boolean horizontal = pLevel.f_46441_.m_188499_();
                Vec3 sweepDir = horizontal ? right : up;

                // Amplifier 1 gives 0.11 per tick.
                double scanSpeed = 0.08D + (this.amplifier * 0.03D);
                // The beam origin is 0.4 along the look vector from the target's eye height
                // (m_20188_), or from the spawn point.
                double eyeX = (this.targetEntity != null ? this.targetEntity.m_20185_() : pX) + look.f_82479_ * 0.4D;
                double eyeY = (this.targetEntity != null ? this.targetEntity.m_20188_() : pY) + look.f_82480_ * 0.4D;
                double eyeZ = (this.targetEntity != null ? this.targetEntity.m_20189_() : pZ) + look.f_82481_ * 0.4D;

                // Place particles along the transverse beam axis
                double offsetDist = 0.3D;
                this.f_107212_ = eyeX + sweepDir.f_82479_ * (pLevel.f_46441_.m_188499_() ? offsetDist : -offsetDist);
                this.f_107213_ = eyeY + sweepDir.f_82480_ * (pLevel.f_46441_.m_188499_() ? offsetDist : -offsetDist);
                this.f_107214_ = eyeZ + sweepDir.f_82481_ * (pLevel.f_46441_.m_188499_() ? offsetDist : -offsetDist);
                this.m_107264_(this.f_107212_, this.f_107213_, this.f_107214_); // the box too: the tick's move starts from it
                
                this.f_107209_ = this.f_107212_;
                this.f_107210_ = this.f_107213_;
                this.f_107211_ = this.f_107214_;

                // Sweep back along the axis toward and past the eye point
                double dot = (this.f_107212_ - eyeX) * sweepDir.f_82479_ + (this.f_107213_ - eyeY) * sweepDir.f_82480_ + (this.f_107214_ - eyeZ) * sweepDir.f_82481_;
                this.f_107215_ = -sweepDir.f_82479_ * Math.signum(dot) * scanSpeed;
                this.f_107216_ = -sweepDir.f_82480_ * Math.signum(dot) * scanSpeed;
                this.f_107217_ = -sweepDir.f_82481_ * Math.signum(dot) * scanSpeed;

                this.f_172258_ = 1.0F; // momentum never decays
                this.f_107226_ = 0.0F; // no gravity
                break;

            case SLOWNESS:
                this.f_107215_ = 0D;
                this.f_107216_ = 0D;
                this.f_107217_ = 0D;
                // The particle starts still. m_5989_ subtracts 0.04 * 0.002 = 0.00008 from
                // f_107216_ each tick and damps by 0.95, so it sinks very slowly.
                this.f_172258_ = 0.95F; 
                this.f_107226_ = 0.002F;
                break;

            case WEAKNESS:
                // m_5989_ subtracts 0.04 * 0.05 = 0.002 each tick from the -0.02 start, so the
                // fall speeds up.
                this.f_107226_ = 0.05F;
                this.f_107215_ = (pLevel.f_46441_.m_188500_() - 0.5D) * 0.02D;
                this.f_107216_ = -0.02D;
                this.f_107217_ = (pLevel.f_46441_.m_188500_() - 0.5D) * 0.02D;
                break;

            case WATER_BREATHING:
                this.f_107226_ = 0F; 
                if (this.targetEntity != null) {
                    // Sets a height above the target's feet of 0.8 to 1.0 of m_20206_; m_5989_
                    // holds the particle at this height plus the two wobble offsets.
                    this.yOffset = this.targetEntity.m_20206_() * 0.8D + pLevel.f_46441_.m_188500_() * 0.2D;
                } else {
                    this.yOffset = pY - (this.targetEntity != null ? this.targetEntity.m_20186_() : pY);
                }
                break;

            case HEAVY_MATTER:
                // m_5989_ subtracts 0.04 * 0.8 = 0.032 from f_107216_ per tick, a much stronger
                // pull than the other patterns get.
                this.f_107226_ = 0.8F;
                this.f_107219_ = true;
                this.f_107215_ = (pLevel.f_46441_.m_188501_() - 0.5F) * 0.05F;
                this.f_107216_ = 0.0D;
                this.f_107217_ = (pLevel.f_46441_.m_188501_() - 0.5F) * 0.05F;
                break;

            case JITTER_GLITCH:
                // With no velocity, the particle moves only by the jumps m_5989_ makes every
                // fourth tick.
                this.f_107215_ = 0D;
                this.f_107216_ = 0D;
                this.f_107217_ = 0D;
                this.f_107226_ = 0F;
                break;

            case DATA_RINGS:
            default:
                // The radius runs from 1.2 to 1.5. The speed of 0.06 to 0.09 radians per tick is
                // multiplied by 1 + 0.3 × amplifier, so amplifier 2 gives 0.096 to 0.144.
                this.orbitRadius = 1.2D + pLevel.f_46441_.m_188500_() * 0.3D;
                this.orbitAngle = pLevel.f_46441_.m_188500_() * Math.PI * 2.0;
                double baseSpeed = 0.06D + pLevel.f_46441_.m_188500_() * 0.03D;
                this.orbitSpeed = baseSpeed * (1.0D + this.amplifier * 0.3D); 

                if (this.targetEntity != null) {
                    // Picks a random height between the target's feet and m_20206_ above them.
                    this.yOffset = pLevel.f_46441_.m_188500_() * this.targetEntity.m_20206_();
                } else {
                    this.yOffset = pY - (this.targetEntity != null ? this.targetEntity.m_20186_() : pY);
                }

                double rx = (this.targetEntity != null) ? this.targetEntity.m_20185_() : pX;
                double ry = (this.targetEntity != null) ? this.targetEntity.m_20186_() : pY;
                double rz = (this.targetEntity != null) ? this.targetEntity.m_20189_() : pZ;

                this.f_107212_ = rx + Math.cos(this.orbitAngle) * this.orbitRadius;
                this.f_107213_ = ry + this.yOffset;
                this.f_107214_ = rz + Math.sin(this.orbitAngle) * this.orbitRadius;
                this.f_107209_ = this.f_107212_;
                this.f_107210_ = this.f_107213_;
                this.f_107211_ = this.f_107214_;
                break;
        }
    }

    /**
     * The comparison uses the age before it is increased. After the pattern step, the shared size
     * ramp and the alpha fade run for every pattern that is still alive.
     */
    @Override
    public void m_5989_() {
        // These are copied before any move, so f_107209_..f_107211_ hold the position from the end
        // of the previous tick.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }

        this.m_108339_(this.sprites);
        this.f_107204_ = this.f_107231_;
        this.f_107231_ += this.rotSpeed;
        this.f_107230_ = 1.0F; // full alpha each tick; WEAKNESS may dim it below, the fade scales it

        switch (this.movementPattern) {
            case SHOCKWAVE_SPARKS:
                this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
                // At 0.7 per tick, a speed of 0.5 drops to about 0.17 after three ticks.
                this.f_107215_ *= 0.7D; 
                this.f_107216_ *= 0.7D;
                this.f_107217_ *= 0.7D;
                break;

            case JUMP_BOOST:
                // The particle keeps a constant velocity, with no decay or pull applied here.
                this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
                break;

            case ENERGY_BARRIER:
                // The modulo keeps the angle within 0..2π so it does not keep growing over the
                // lifetime.
                this.orbitAngle = (this.orbitAngle + this.orbitSpeed) % (Math.PI * 2.0);
                // With no target the centre stays 0.9 above the spawn point, as set up.
                double centerX = (this.targetEntity != null) ? this.targetEntity.m_20185_() : this.xSpawn;
                double centerY = (this.targetEntity != null) ? this.targetEntity.m_20186_() + (this.targetEntity.m_20206_() * 0.5) : this.ySpawn + 0.9;
                double centerZ = (this.targetEntity != null) ? this.targetEntity.m_20189_() : this.zSpawn;

                double orbitX = centerX + this.orbitRadius * Math.sin(this.yOffset) * Math.cos(this.orbitAngle);
                double orbitY = centerY + this.orbitRadius * Math.cos(this.yOffset);
                double orbitZ = centerZ + this.orbitRadius * Math.sin(this.yOffset) * Math.sin(this.orbitAngle);

                // The position is set directly instead of moved by velocity, so the orbit tracks
                // the target's current position each tick.
                this.m_107264_(orbitX, orbitY, orbitZ);
                break;

            case SLOW_FALLING:
                // Drifts expanding outward horizontally
                this.orbitRadius += 0.08D + (this.amplifier * 0.02D);
                double ringCenterX = (this.targetEntity != null) ? this.targetEntity.m_20185_() : this.xSpawn;
                // Without a target, the current y is kept, so the ring stays flat.
                double ringY = (this.targetEntity != null) ? this.targetEntity.m_20186_() - 0.2D : this.f_107213_;
                double ringCenterZ = (this.targetEntity != null) ? this.targetEntity.m_20189_() : this.zSpawn;

                double ringX = ringCenterX + Math.cos(this.orbitAngle) * this.orbitRadius;
                double ringZ = ringCenterZ + Math.sin(this.orbitAngle) * this.orbitRadius;
                
                this.m_107264_(ringX, ringY, ringZ);
                break;

            case NIGHT_VISION:
                // The velocity from setup is reused unchanged each tick, since there is no damping
                // or pull in this case.
                this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
                break;

            case SLOWNESS:
                this.f_107216_ -= 0.04D * this.f_107226_;
                this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
                this.f_107215_ *= 0.95D;
                this.f_107216_ *= 0.95D;
                this.f_107217_ *= 0.95D;
                break;

            case WEAKNESS:
                // Alpha alternates every two ticks: ages 0–1 are full, ages 2–3 are at 0.2, and so
                // on.
                this.f_107230_ = (this.f_107224_ / 2) % 2 == 0 ? 1.0F : 0.2F;
                this.f_107216_ -= 0.04D * this.f_107226_;
                this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
                break;

            case WATER_BREATHING:
                // The pulse has a period of 10π, about 31 ticks, and swings f_107663_ between 0.75
                // and 1.25 times maxQuadSize. The shared size ramp below skips this pattern, so
                // the pulse is not overwritten.
                double pulse = Math.sin(this.f_107224_ / 5.0D) * 0.25D;
                this.f_107663_ = this.maxQuadSize * (float) (1.0D + pulse);

                // Without a target, the particle stays where it is.
                double followX = (this.targetEntity != null) ? this.targetEntity.m_20185_() + this.xStartWobble : this.f_107212_;
                double followY = (this.targetEntity != null) ? this.targetEntity.m_20186_() + this.yOffset : this.f_107213_;
                double followZ = (this.targetEntity != null) ? this.targetEntity.m_20189_() + this.zStartWobble : this.f_107214_;

                this.m_107264_(followX, followY, followZ);
                break;

            case HEAVY_MATTER:
                this.f_107216_ -= 0.04D * this.f_107226_;
                this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
                // When f_107218_ is set after the move, horizontal speed is cut to 0.7 and
                // vertical speed turns upward at 0.4 of its size; for example, -0.3 becomes 0.12,
                // giving shrinking bounces.
                if (this.f_107218_) {
                    this.f_107215_ *= 0.7D;
                    this.f_107217_ *= 0.7D;
                    this.f_107216_ = Math.abs(this.f_107216_) * 0.4D; 
                }
                break;

            case JITTER_GLITCH:
                // On ages divisible by 4, the position jumps by up to 0.2 on each axis.
                // f_107212_..f_107214_ change first, and m_107264_ then moves the box to the same
                // point.
                if (this.f_107224_ % 4 == 0) {
                    this.f_107212_ += (this.f_107223_.m_188501_() - 0.5F) * 0.4F;
                    this.f_107213_ += (this.f_107223_.m_188501_() - 0.5F) * 0.4F;
                    this.f_107214_ += (this.f_107223_.m_188501_() - 0.5F) * 0.4F;
                    this.m_107264_(this.f_107212_, this.f_107213_, this.f_107214_);
                }
                break;

            case DATA_RINGS:
                // With a target, the height is the target's feet plus yOffset. Without one,
                // anchorY is built so that oy works out to the current y plus 0.01, so either way
                // the particle rises 0.01 per tick.
                this.orbitAngle = (this.orbitAngle + this.orbitSpeed) % (Math.PI * 2.0);
                this.yOffset += 0.01D; 

                double anchorX = (this.targetEntity != null) ? this.targetEntity.m_20185_() : this.xSpawn;
                double anchorY = (this.targetEntity != null) ? this.targetEntity.m_20186_() : this.f_107213_ - this.yOffset + 0.01D;
                double anchorZ = (this.targetEntity != null) ? this.targetEntity.m_20189_() : this.zSpawn;

                double ox = anchorX + Math.cos(this.orbitAngle) * this.orbitRadius;
                double oy = anchorY + this.yOffset;
                double oz = anchorZ + Math.sin(this.orbitAngle) * this.orbitRadius;

                this.m_107264_(ox, oy, oz);
                break;

            default:
                break;
        }

        // The size grows over the first five ticks and shrinks over the last ten. With f_107225_
        // at 30, age 2 gives 0.4 × maxQuadSize and age 25 gives 0.5 × maxQuadSize.
        if (this.movementPattern != ClientParticleHelper.MovementPattern.WATER_BREATHING) {
            if (this.f_107224_ < 5) {
                this.f_107663_ = this.maxQuadSize * (this.f_107224_ / 5.0F);
            } else if (this.f_107225_ - this.f_107224_ < 10) {
                this.f_107663_ = this.maxQuadSize * ((this.f_107225_ - this.f_107224_) / 10.0F);
            } else {
                this.f_107663_ = this.maxQuadSize;
            }
        }

        // Linear fade, multiplied onto the alpha set this tick (1.0 or the WEAKNESS flicker).
        this.f_107230_ *= 1.0F - ((float)this.f_107224_ / (float)this.f_107225_);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public int m_6355_(float pPartialTick) {
        // Returns the same constant whatever pPartialTick is, for every pattern.
        return 15728880;
    }

    /**
     * Searches for a target and builds the particle. The speed arguments go to the constructor and
     * also, as floats, to m_107253_.
     */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet pSprites) {
            this.sprites = pSprites;
        }

        @Nullable
        @Override
        public Particle m_6966_(SimpleParticleType pType, ClientLevel pLevel, double pX, double pY, double pZ, double pXSpeed, double pYSpeed, double pZSpeed) {
            // Bind to the nearest living entity around the spawn point
            LivingEntity target = null;
            double closestDist = 4.0D; // Squared distance, i.e. within 2 blocks
            // The box reaches 2 blocks along each axis, so its corners lie farther out; the
            // squared-distance check keeps only entities within radius 2.
            AABB searchBox = new AABB(pX - 2.0D, pY - 2.0D, pZ - 2.0D, pX + 2.0D, pY + 2.0D, pZ + 2.0D);
            
            for (LivingEntity entity : pLevel.m_45976_(LivingEntity.class, searchBox)) {
                // Only entities that pass m_6084_ count. Because the test is strict, an entity
                // exactly 2 away is not picked, and on equal distances the first in list order is
                // kept.
                if (entity.m_6084_()) {
                    double dist = entity.m_20275_(pX, pY, pZ);
                    if (dist < closestDist) {
                        closestDist = dist;
                        target = entity;
                    }
                }
            }

            FancyPotionHexParticle particle = new FancyPotionHexParticle(pLevel, pX, pY, pZ, pXSpeed, pYSpeed, pZSpeed, this.sprites, target);
            particle.m_107253_((float)pXSpeed, (float)pYSpeed, (float)pZSpeed);
            return particle;
        }
    }
}
