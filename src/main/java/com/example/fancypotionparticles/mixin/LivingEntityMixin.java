/*
 * Intercepts the particle spawns made inside LivingEntity's effect ticking so that
 * ClientParticleHelper can replace them. An accessor exposes the entity's effect colour data key,
 * which the redirect uses to read the synced colour and hand it to the helper together with the
 * entity.
 */
package com.example.fancypotionparticles.mixin;

import com.example.fancypotionparticles.client.ClientParticleHelper;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {

    /**
     * Mixin replaces this body with a read of the static field DATA_EFFECT_COLOR_ID, so the throw
     * only runs if the accessor was never applied.
     */
    @Accessor("DATA_EFFECT_COLOR_ID")
    public static EntityDataAccessor<Integer> getEffectColorId() {
        throw new AssertionError();
    }


    @Redirect(
            method = {"tickEffects", "m_21217_"}, // obfuscated name = tickEffects
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V")
    )
    private void redirectAddParticle(Level level, ParticleOptions options, double x, double y, double z, double mx, double my, double mz) {
        // Cast 'this' to LivingEntity
        LivingEntity entity = (LivingEntity) (Object) this;

        // Check for particle handling if client-side
        if (level.m_5776_()) {
            // The colour is read fresh on every redirected spawn, so the helper always sees the
            // entity's current synced value.
            int colorId = entity.m_20088_().m_135370_(LivingEntityMixin.getEffectColorId());

            // Call the client-side particle handler
            boolean handled = ClientParticleHelper.handlePotionParticles(entity, colorId);
            // When the helper returns false, control falls through to level.m_7106_ with the
            // unchanged arguments, so the original particle still appears.
            if (handled) {
                // If handled, skip the original particle spawn
                return;
            }
        }

        // If not handled, spawn the original particle
        level.m_7106_(options, x, y, z, mx, my, mz);
    }
}
