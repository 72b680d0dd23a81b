/*
 * Client-side particle that, when made by its Provider, attaches to the nearest entity found near
 * the spawn point and rides along with it, keeping its spawn offset while the vertical part of
 * that offset creeps upward each tick. Provider scans a 2-block box and picks the closest entity
 * passing m_6084_, then the constructor stores the offset. Each call to m_5989_ either follows
 * that target or, once the target fails its checks, moves on its own. Over the lifetime, f_107663_
 * grows from zero to maxQuadSize while f_107230_ falls from 1 to 0.
 */
package com.example.fancypotionparticles.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class FancyPotionRingParticle extends TextureSheetParticle {

    private final SpriteSet sprites;

    /**
     * Random size picked in the constructor; f_107663_ is scaled up toward this value over the
     * lifetime.
     */
    private final float maxQuadSize;

    /**
     * Null when nothing was found at spawn, or after the target fails its checks; it is never
     * reassigned once cleared.
     */
    private LivingEntity targetEntity;
    /**
     * Spawn position minus the target's position at construction; only yOffset changes afterward.
     */
    private double xOffset;
    private double zOffset;
    private double yOffset;

    protected FancyPotionRingParticle(ClientLevel level, double x, double y, double z,
                                      double xSpeed, double ySpeed, double zSpeed,
                                      SpriteSet spriteSet, @Nullable LivingEntity targetEntity) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.sprites = spriteSet;
        this.targetEntity = targetEntity;

        // 初始速度
        this.f_107215_ = 0.0D;
        this.f_107216_ = 0.005D;    // 缓慢向上飘
        this.f_107217_ = 0.0D;

        // 无摩擦、无重力
        this.f_172258_ = 1.0F;
        this.f_107226_ = 0.0F;

        // 随机大小变化
        this.f_107663_ = 0.6F + level.f_46441_.m_188501_() * 0.2F;
        // The random value in [0.6, 0.8) is kept here and f_107663_ is then zeroed, so the
        // particle starts at zero size and grows in m_5989_.
        this.maxQuadSize = this.f_107663_;
        this.f_107663_ = 0.0F;

        // 生命周期：14-19 tick
        this.f_107225_ = 14 + level.f_46441_.m_188503_(6);

        // 记录与目标实体的偏移
        if (targetEntity != null) {
            // Without a target these offsets stay 0.0 and are never read.
            this.xOffset = x - targetEntity.m_20185_();
            this.yOffset = y - targetEntity.m_20186_();
            this.zOffset = z - targetEntity.m_20189_();
        }

        this.m_108339_(spriteSet);
    }

    @Override
    public void m_5989_() {
        // Saves this tick's starting position in f_107209_..f_107211_ before anything below
        // changes f_107212_..f_107214_.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        // The age is compared before it is incremented: with f_107225_ = 14, ages 0..13 run, and
        // the particle is removed on the call that sees age 14.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }

        this.m_108339_(this.sprites);

        // 粒子跟随实体移动
        if (this.targetEntity != null) {
            // A target that fails either check is dropped for good, and the same tick falls
            // through to free movement below.
            if (this.targetEntity.m_6084_() && !this.targetEntity.m_213877_()) {
                // y 方向缓慢飘移
                this.yOffset += this.f_107216_;
                this.f_107212_ = this.targetEntity.m_20185_() + this.xOffset;
                this.f_107213_ = this.targetEntity.m_20186_() + this.yOffset;
                this.f_107214_ = this.targetEntity.m_20189_() + this.zOffset;
                this.m_107264_(this.f_107212_, this.f_107213_, this.f_107214_); // the box too: a move after detaching starts from it
            } else {
                this.targetEntity = null;
            }
        }

        // Also reached in the tick the target is dropped, so free motion starts at once from the
        // last followed position.
        if (this.targetEntity == null) {
            this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        }

        // 大小增长曲线
        this.f_107663_ = this.maxQuadSize * ((float) this.f_107224_ / (float) this.f_107225_);

        // 透明度渐隐
        this.f_107230_ = 1.0F - (float) this.f_107224_ / (float) this.f_107225_;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public int m_6355_(float partialTick) {
        // 全亮度，永远渲染最亮
        return 15728880;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public Provider(SpriteSet spriteSet) {
            this.sprites = spriteSet;
        }

        @Nullable
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            // 查找 2 格半径内最近的活体实体
            LivingEntity target = null;
            // 4.0 is the squared 2-block radius, so the box is trimmed to a sphere; the strict
            // comparison excludes an entity at exactly 2 blocks and keeps the first one found on a
            // tie.
            double closestDistSq = 4.0;
            AABB box = new AABB(x - 2, y - 2, z - 2, x + 2, y + 2, z + 2);
            for (LivingEntity e : level.m_45976_(LivingEntity.class, box)) {
                if (e.m_6084_()) {
                    double distSq = e.m_20275_(x, y, z);
                    if (distSq < closestDistSq) {
                        closestDistSq = distSq;
                        target = e;
                    }
                }
            }
            FancyPotionRingParticle particle =
                    new FancyPotionRingParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites, target);
            // Runs after the constructor, so any field it writes replaces the value the
            // constructor set.
            particle.m_107253_((float) xSpeed, (float) ySpeed, (float) zSpeed);
            return particle;
        }
    }
}
