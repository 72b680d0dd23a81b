/*
 * Client-side effect feedback for players. Each player tick compares the mob effects a player has
 * now with per-effect UUID sets from the previous tick, and on a gain or loss plays sounds at the
 * player; a few effects also spawn particles on every tick they last. Absorption is tracked as a
 * float per player, so a drop, a gain and a loss are each detected. The render handlers draw extra
 * geometry on the first-person arm, hide four model parts in one case, and make the invisible
 * local player visible for the hand pass, undoing that at the end of the render frame. All
 * tracking state is static and is cleared on logout.
 */
package com.example.fancypotionparticles.client.event;

import com.example.fancypotionparticles.client.renderer.HasteDrillLayer;
import com.example.fancypotionparticles.client.renderer.InvisibilityStealthLayer;
import com.example.fancypotionparticles.client.renderer.MiningFatigueLayer;
import com.example.fancypotionparticles.client.renderer.WeaknessCuffLayer;
import com.example.fancypotionparticles.config.FancyPotionParticlesConfig;
import com.example.fancypotionparticles.registry.ModParticles;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus for the client dist only, so every handler below is static and
 * runs on the client, and no instance of the class is needed.
 */
@Mod.EventBusSubscriber(modid = "fancypotionparticles", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class HelmetPopListener {

    /**
     * Each set holds the UUIDs of players that had one effect on the previous processed tick.
     * Membership flips only on a transition, which is why each gain or loss sound plays once
     * rather than every tick. An entry stays until its effect ends or logout clears the sets.
     */
    private static final Set<UUID> PLAYERS_WITH_HELMET = new HashSet<>();
    private static final Set<UUID> PLAYERS_WITH_VISOR = new HashSet<>();
    private static final Set<UUID> PLAYERS_WITH_STRENGTH = new HashSet<>();
    private static final Set<UUID> PLAYERS_WITH_REGENERATION = new HashSet<>();
    private static final Set<UUID> PLAYERS_WITH_SLOWNESS = new HashSet<>();
    private static final Set<UUID> PLAYERS_WITH_BLINDNESS = new HashSet<>();
    private static final Set<UUID> PLAYERS_WITH_WITHER = new HashSet<>();
    private static final Set<UUID> PLAYERS_WITH_HUNGER = new HashSet<>();
    private static final Set<UUID> PLAYERS_WITH_POISON = new HashSet<>();
    private static final Set<UUID> PLAYERS_WITH_NAUSEA = new HashSet<>();
    private static final Set<UUID> PLAYERS_WITH_SPEED = new HashSet<>();
    private static final Set<UUID> PLAYERS_WITH_HASTE = new HashSet<>();
    private static final Set<UUID> PLAYERS_WITH_FIRE_RES = new HashSet<>();
    private static final Set<UUID> PLAYERS_WITH_DAMAGE_RES = new HashSet<>();
    private static final Set<UUID> PLAYERS_WITH_SLOW_FALLING = new HashSet<>();

    /**
     * These sets follow the same previous-tick rule. Several of their effects also play a sound on
     * gain, not only on loss.
     */
    private static final Set<UUID> PLAYERS_WITH_WEAKNESS = new HashSet<>();
    private static final Set<UUID> PLAYERS_WITH_INVISIBILITY = new HashSet<>();
    private static final Set<UUID> PLAYERS_WITH_BAD_LUCK = new HashSet<>();
    private static final Set<UUID> PLAYERS_WITH_LUCK = new HashSet<>();
    private static final Set<UUID> PLAYERS_WITH_CONDUIT = new HashSet<>();
    private static final Set<UUID> PLAYERS_WITH_DARKNESS = new HashSet<>();
    /**
     * Last absorption value seen per player UUID. An unseen player reads as 0 through
     * getOrDefault, so a player whose first processed tick already has absorption counts as
     * gaining it.
     */
    private static final Map<UUID, Float> LAST_ABSORPTION_MAP = new HashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, and only when m_5776_ on the player's m_9236_ returns
        // true. Without the phase check each tick would run twice, and a transition could play its
        // sounds twice.
        if (event.phase != TickEvent.Phase.END || !event.player.m_9236_().m_5776_()) return;

        Player player = event.player;
        UUID uuid = player.m_20148_();
        // The player's own random source drives all pitch jitter, particle spread and chance rolls
        // below.
        RandomSource random = player.m_217043_();

        // Gaining this effect only records it, and the sounds play on loss. The same shape repeats
        // for each effect down to poison: add on gain, remove and play on loss.
        boolean hasHelmet = player.m_21023_(MobEffects.f_19608_);
        boolean hadHelmet = PLAYERS_WITH_HELMET.contains(uuid);

        if (hasHelmet && !hadHelmet) {
            PLAYERS_WITH_HELMET.add(uuid);
        } else if (!hasHelmet && hadHelmet) {
            PLAYERS_WITH_HELMET.remove(uuid);
            // The sound origin takes its height from m_20188_, where several later blocks build
            // the height from m_20186_ plus an offset.
            double px = player.m_20185_();
            double py = player.m_20188_();
            double pz = player.m_20189_();
            // Two layered sounds use the same event at different volumes and pitch bases, each
            // pitch shifted by its own random draw, so repeated losses differ slightly. These
            // calls go straight to m_6263_, so unlike playConfiguredSound they are neither gated
            // nor scaled by the config.
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11773_, SoundSource.PLAYERS, 1.2f, 1.2f + random.m_188501_() * 0.4f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11773_, SoundSource.PLAYERS, 1.0f, 0.8f + random.m_188501_() * 0.3f);
        }

        // The visor block has the same transition shape, with sounds only on loss, at the m_20188_
        // height.
        boolean hasVisor = player.m_21023_(MobEffects.f_19611_);
        boolean hadVisor = PLAYERS_WITH_VISOR.contains(uuid);

        if (hasVisor && !hadVisor) {
            PLAYERS_WITH_VISOR.add(uuid);
        } else if (!hasVisor && hadVisor) {
            PLAYERS_WITH_VISOR.remove(uuid);
            double px = player.m_20185_();
            double py = player.m_20188_();
            double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11738_, SoundSource.PLAYERS, 0.8f, 1.4f + random.m_188501_() * 0.2f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12018_, SoundSource.PLAYERS, 0.7f, 1.5f + random.m_188501_() * 0.3f);
        }

        boolean hasStrength = player.m_21023_(MobEffects.f_19600_);
        boolean hadStrength = PLAYERS_WITH_STRENGTH.contains(uuid);

        if (hasStrength && !hadStrength) {
            PLAYERS_WITH_STRENGTH.add(uuid);
        } else if (!hasStrength && hadStrength) {
            PLAYERS_WITH_STRENGTH.remove(uuid);
            double px = player.m_20185_();
            // Height is m_20186_ plus half of m_20206_. With m_20206_ at 1.8, for example, the
            // sound sits 0.9 above m_20186_.
            double py = player.m_20186_() + player.m_20206_() * 0.5;
            double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12346_, SoundSource.PLAYERS, 0.9f, 0.6f + random.m_188501_() * 0.2f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12058_, SoundSource.PLAYERS, 0.8f, 0.7f + random.m_188501_() * 0.2f);
        }

        boolean hasRegen = player.m_21023_(MobEffects.f_19605_);
        boolean hadRegen = PLAYERS_WITH_REGENERATION.contains(uuid);

        if (hasRegen && !hadRegen) {
            PLAYERS_WITH_REGENERATION.add(uuid);
        } else if (!hasRegen && hadRegen) {
            PLAYERS_WITH_REGENERATION.remove(uuid);
            double px = player.m_20185_();
            // Here the sound sits at 0.7 of m_20206_, a little higher than the strength sound.
            double py = player.m_20186_() + player.m_20206_() * 0.7;
            double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_144243_, SoundSource.PLAYERS, 1.2f, 1.3f + random.m_188501_() * 0.3f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11871_, SoundSource.PLAYERS, 0.8f, 1.2f + random.m_188501_() * 0.4f);
        }

        boolean hasSlowness = player.m_21023_(MobEffects.f_19597_);
        boolean hadSlowness = PLAYERS_WITH_SLOWNESS.contains(uuid);

        if (hasSlowness && !hadSlowness) {
            PLAYERS_WITH_SLOWNESS.add(uuid);
        } else if (!hasSlowness && hadSlowness) {
            PLAYERS_WITH_SLOWNESS.remove(uuid);
            double px = player.m_20185_();
            // A fixed 0.15 offset above m_20186_, not a fraction of m_20206_, so the sound stays
            // near the base whatever m_20206_ returns.
            double py = player.m_20186_() + 0.15;
            double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11668_, SoundSource.PLAYERS, 0.5f, 1.6f + random.m_188501_() * 0.2f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12018_, SoundSource.PLAYERS, 0.8f, 0.8f + random.m_188501_() * 0.3f);
        }

        boolean hasBlindness = player.m_21023_(MobEffects.f_19610_);
        boolean hadBlindness = PLAYERS_WITH_BLINDNESS.contains(uuid);

        if (hasBlindness && !hadBlindness) {
            PLAYERS_WITH_BLINDNESS.add(uuid);
        } else if (!hasBlindness && hadBlindness) {
            PLAYERS_WITH_BLINDNESS.remove(uuid);
            double px = player.m_20185_();
            double py = player.m_20188_();
            double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11678_, SoundSource.PLAYERS, 1.2f, 0.9f + random.m_188501_() * 0.2f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11705_, SoundSource.PLAYERS, 0.6f, 1.4f + random.m_188501_() * 0.2f);
        }

        boolean hasWither = player.m_21023_(MobEffects.f_19615_);
        boolean hadWither = PLAYERS_WITH_WITHER.contains(uuid);

        if (hasWither && !hadWither) {
            PLAYERS_WITH_WITHER.add(uuid);
        } else if (!hasWither && hadWither) {
            PLAYERS_WITH_WITHER.remove(uuid);
            double px = player.m_20185_();
            double py = player.m_20186_() + player.m_20206_() * 0.5;
            double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12442_, SoundSource.PLAYERS, 1.4f, 0.7f + random.m_188501_() * 0.2f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12557_, SoundSource.PLAYERS, 0.6f, 0.8f + random.m_188501_() * 0.2f);
        }

        boolean hasHunger = player.m_21023_(MobEffects.f_19612_);
        boolean hadHunger = PLAYERS_WITH_HUNGER.contains(uuid);

        if (hasHunger && !hadHunger) {
            PLAYERS_WITH_HUNGER.add(uuid);
        } else if (!hasHunger && hadHunger) {
            PLAYERS_WITH_HUNGER.remove(uuid);
            double px = player.m_20185_();
            // A fixed 0.52 above m_20186_. The hunger loss plays three layered sounds, where the
            // other losses above play two.
            double py = player.m_20186_() + 0.52;
            double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12228_, SoundSource.PLAYERS, 1.1f, 1.3f + random.m_188501_() * 0.2f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12321_, SoundSource.PLAYERS, 0.8f, 1.1f + random.m_188501_() * 0.2f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11824_, SoundSource.PLAYERS, 0.6f, 1.5f + random.m_188501_() * 0.2f);
        }

        boolean hasPoison = player.m_21023_(MobEffects.f_19614_);
        boolean hadPoison = PLAYERS_WITH_POISON.contains(uuid);

        if (hasPoison && !hadPoison) {
            PLAYERS_WITH_POISON.add(uuid);
        } else if (!hasPoison && hadPoison) {
            PLAYERS_WITH_POISON.remove(uuid);
            double px = player.m_20185_();
            // Poison places its sound at 0.72 of m_20206_.
            double py = player.m_20186_() + player.m_20206_() * 0.72;
            double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12228_, SoundSource.PLAYERS, 0.9f, 1.6f + random.m_188501_() * 0.2f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12433_, SoundSource.PLAYERS, 0.5f, 1.2f + random.m_188501_() * 0.2f);
        }

        // === ONGOING HELMET BUBBLE EFFECT ===
        if (hasHelmet && player.m_204029_(FluidTags.f_13131_) && random.m_188501_() < 0.12f) {
            // Runs on every tick while hasHelmet holds and the fluid-tag check passes. The 0.12
            // roll gives about one particle every eight ticks. X and z are centred draws (value
            // minus 0.5) scaled by 0.65, y starts 1.2 above m_20186_, and the particle gets an
            // upward velocity of 0.04.
            double bx = player.m_20185_() + (random.m_188500_() - 0.5) * 0.65;
            double by = player.m_20186_() + 1.2 + random.m_188500_() * 0.6;
            double bz = player.m_20189_() + (random.m_188500_() - 0.5) * 0.65;

            player.m_9236_().m_7106_(ParticleTypes.f_123795_, bx, by, bz, 0, 0.04, 0);
        }

        // === NAUSEA ===
        boolean hasNausea = player.m_21023_(MobEffects.f_19604_);
        // Nausea plays a sound on both gain and loss, unlike the blocks above it.
        boolean hadNausea = PLAYERS_WITH_NAUSEA.contains(uuid);

        if (hasNausea && !hadNausea) {
            PLAYERS_WITH_NAUSEA.add(uuid);
            double px = player.m_20185_(); double py = player.m_20188_(); double pz = player.m_20189_();
            // The gain sound has a low pitch base of 0.5 with a small random shift.
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12098_, SoundSource.PLAYERS, 1.2f, 0.5f + random.m_188501_() * 0.1f);
        } else if (!hasNausea && hadNausea) {
            PLAYERS_WITH_NAUSEA.remove(uuid);
            double px = player.m_20185_(); double py = player.m_20188_(); double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12321_, SoundSource.PLAYERS, 1.0f, 0.9f + random.m_188501_() * 0.2f);
        }

        // === ONGOING NAUSEA EFFECT ===
        if (hasNausea && random.m_188501_() < 0.015F) {
            // Each tick while nausea lasts there is about a 1.5% chance of a burst. A burst plays
            // one sound, adds a second sound when a boolean draw comes up true, and sprays
            // particles in front of the player.
            double px = player.m_20185_(); double py = player.m_20188_(); double pz = player.m_20189_();

            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12098_, SoundSource.PLAYERS, 1.3f, 0.5f + random.m_188501_() * 0.2f);
            if (random.m_188499_()) {
                player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12178_, SoundSource.PLAYERS, 0.8f, 0.6f + random.m_188501_() * 0.3f);
            }

            float yaw = player.f_20885_;
            float pitch = player.m_146909_();
            // Degrees are converted to radians and then to a look vector. Yaw 0 and pitch 0 give
            // (0, 0, 1), yaw 90 gives (-1, 0, 0), and a positive pitch makes lookY negative.
            float radYaw = yaw * 3.1415927F / 180.0F;
            float radPitch = pitch * 3.1415927F / 180.0F;
            double lookX = -Math.sin(radYaw) * Math.cos(radPitch);
            double lookY = -Math.sin(radPitch);
            double lookZ = Math.cos(radYaw) * Math.cos(radPitch);

            // The emission point sits 0.25 along the look vector and 0.12 below the m_20188_
            // height, so the burst leaves from just in front of that point.
            double mx = player.m_20185_() + lookX * 0.25;
            double my = player.m_20188_() - 0.12 + lookY * 0.25;
            double mz = player.m_20189_() + lookZ * 0.25;

            // The count is 10 plus m_188503_(6). Each particle moves 0.22 along the look vector
            // plus jitter, and the vertical jitter subtracts 0.3 instead of 0.5, which biases it
            // upward.
            int count = 10 + random.m_188503_(6);
            for (int i = 0; i < count; i++) {
                double vx = lookX * 0.22 + (random.m_188500_() - 0.5) * 0.12;
                double vy = lookY * 0.22 + (random.m_188500_() - 0.3) * 0.08;
                double vz = lookZ * 0.22 + (random.m_188500_() - 0.5) * 0.12;
                player.m_9236_().m_7106_(ParticleTypes.f_123753_, mx, my, mz, vx, vy, vz);
            }
        }

        // Speed transitions play no sound; only the set is kept in step.
        boolean hasSpeed = player.m_21023_(MobEffects.f_19596_);
        boolean hadSpeed = PLAYERS_WITH_SPEED.contains(uuid);
        if (hasSpeed && !hadSpeed) {
            PLAYERS_WITH_SPEED.add(uuid);
        } else if (!hasSpeed && hadSpeed) {
            PLAYERS_WITH_SPEED.remove(uuid);
        }

        if (hasSpeed) {
            // This is the horizontal step since the previous tick, m_20185_ and m_20189_ minus
            // f_19790_ and f_19792_. The trail spawns only while the squared step exceeds 0.0005,
            // which means a step longer than about 0.0224 per tick.
            double vx = player.m_20185_() - player.f_19790_;
            double vz = player.m_20189_() - player.f_19792_;
            double speedSq = vx * vx + vz * vz;

            if (speedSq > 0.0005) {
                // f_20883_ is converted from degrees to radians. The two points below are (±0.14,
                // 0.15) rotated by this angle: at angle 0 the first sits at x+0.14, z+0.15 and the
                // second at x-0.14, z+0.15.
                float rad = player.f_20883_ * 3.1415927F / 180.0F;
                float cos = (float) Math.cos(rad);
                float sin = (float) Math.sin(rad);

                // On a 0.28 roll both points emit together. Each trail particle gets -0.85 times
                // the step as its velocity, so it drifts against the direction of movement.
                if (random.m_188501_() < 0.28f) {
                    double lx = player.m_20185_() + (0.14 * cos - 0.15 * sin);
                    double lz = player.m_20189_() + (0.14 * sin + 0.15 * cos);
                    double ly = player.m_20186_() + 0.08 + random.m_188500_() * 0.12;
                    player.m_9236_().m_7106_(ModParticles.FANCY_POTION_TRAIL.get(), lx, ly, lz, -vx * 0.85, 0.0, -vz * 0.85);

                    double rx = player.m_20185_() + (-0.14 * cos - 0.15 * sin);
                    double rz = player.m_20189_() + (-0.14 * sin + 0.15 * cos);
                    double ry = player.m_20186_() + 0.08 + random.m_188500_() * 0.12;
                    player.m_9236_().m_7106_(ModParticles.FANCY_POTION_TRAIL.get(), rx, ry, rz, -vx * 0.85, 0.0, -vz * 0.85);
                }
            }
        }

        boolean hasHaste = player.m_21023_(MobEffects.f_19598_);
        boolean hadHaste = PLAYERS_WITH_HASTE.contains(uuid);

        // Haste uses one sound event for both edges, with the loss pitched 0.3 lower (base 0.55
        // against 0.85), both at 0.6 of m_20206_.
        if (hasHaste && !hadHaste) {
            PLAYERS_WITH_HASTE.add(uuid);
            double px = player.m_20185_(); double py = player.m_20186_() + player.m_20206_() * 0.6; double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12031_, SoundSource.PLAYERS, 0.6f, 0.85f + random.m_188501_() * 0.1f);
        } else if (!hasHaste && hadHaste) {
            PLAYERS_WITH_HASTE.remove(uuid);
            double px = player.m_20185_(); double py = player.m_20186_() + player.m_20206_() * 0.6; double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12031_, SoundSource.PLAYERS, 0.6f, 0.55f + random.m_188501_() * 0.1f);
        }

        if (hasHaste) {
            float rad = player.f_20883_ * 3.1415927F / 180.0F;
            float cos = (float) Math.cos(rad);
            float sin = (float) Math.sin(rad);
            // f_20913_ above zero is treated as swinging. While it is, one particle spawns on each
            // side on every tick.
            boolean isSwinging = player.f_20913_ > 0;

            if (isSwinging) {
                double ly = player.m_20186_() + player.m_20206_() * 0.62;
                // The points are ±0.40 along (cos, sin) of f_20883_ at 0.62 of m_20206_. Each
                // particle is pushed outward along that same axis at 0.04 plus small jitter, and
                // upward at 0.07 plus a random part scaled by 0.03.
                double lx = player.m_20185_() + 0.40 * cos; double lz = player.m_20189_() + 0.40 * sin;
                double lvx = cos * 0.04 + (random.m_188500_() - 0.5) * 0.01; double lvy = 0.07 + random.m_188500_() * 0.03; double lvz = sin * 0.04 + (random.m_188500_() - 0.5) * 0.01;
                player.m_9236_().m_7106_(ParticleTypes.f_123796_, lx, ly, lz, lvx, lvy, lvz);

                double rx = player.m_20185_() + -0.40 * cos; double rz = player.m_20189_() + -0.40 * sin;
                double rvx = -cos * 0.04 + (random.m_188500_() - 0.5) * 0.01; double rvy = 0.07 + random.m_188500_() * 0.03; double rvz = -sin * 0.04 + (random.m_188500_() - 0.5) * 0.01;
                player.m_9236_().m_7106_(ParticleTypes.f_123796_, rx, ly, rz, rvx, rvy, rvz);

                // The swing sound plays only on ticks where f_19797_ is a multiple of 5, so a long
                // swing plays it at most once every five ticks.
                if (player.f_19797_ % 5 == 0) {
                    player.m_9236_().m_6263_(player, player.m_20185_(), ly, player.m_20189_(), SoundEvents.f_11937_, SoundSource.PLAYERS, 0.18f, 1.2f + random.m_188501_() * 0.3f);
                }
            } else if (random.m_188501_() < 0.03f) {
                // When not swinging, a 3% roll per tick spawns one particle on a side picked by a
                // boolean draw, with a slow outward drift and a very quiet sound at volume 0.06.
                double ly = player.m_20186_() + player.m_20206_() * 0.62;
                boolean left = random.m_188499_();
                double px = player.m_20185_() + (left ? 0.40 : -0.40) * cos; double pz = player.m_20189_() + (left ? 0.40 : -0.40) * sin;
                double vx = (left ? 1.0 : -1.0) * cos * 0.01; double vy = 0.04 + random.m_188500_() * 0.02; double vz = (left ? 1.0 : -1.0) * sin * 0.01;
                player.m_9236_().m_7106_(ParticleTypes.f_123796_, px, ly, pz, vx, vy, vz);
                player.m_9236_().m_6263_(player, player.m_20185_(), ly, player.m_20189_(), SoundEvents.f_11937_, SoundSource.PLAYERS, 0.06f, 1.5f + random.m_188501_() * 0.2f);
            }
        }

        boolean hasFireRes = player.m_21023_(MobEffects.f_19607_);
        boolean hadFireRes = PLAYERS_WITH_FIRE_RES.contains(uuid);

        // From here on most effects play sounds on both gain and loss, all centred at half of
        // m_20206_ for fire and damage resistance.
        if (hasFireRes && !hadFireRes) {
            PLAYERS_WITH_FIRE_RES.add(uuid);
            double px = player.m_20185_(); double py = player.m_20186_() + player.m_20206_() * 0.5; double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11874_, SoundSource.PLAYERS, 1.0f, 0.85f + random.m_188501_() * 0.1f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12447_, SoundSource.PLAYERS, 1.2f, 0.9f + random.m_188501_() * 0.15f);
        } else if (!hasFireRes && hadFireRes) {
            PLAYERS_WITH_FIRE_RES.remove(uuid);
            double px = player.m_20185_(); double py = player.m_20186_() + player.m_20206_() * 0.5; double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12442_, SoundSource.PLAYERS, 1.3f, 0.8f + random.m_188501_() * 0.1f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11937_, SoundSource.PLAYERS, 0.7f, 0.9f + random.m_188501_() * 0.2f);
        }

        // The same transition shape as fire resistance: two layered sounds on gain and two on
        // loss, at half of m_20206_.
        boolean hasDamageRes = player.m_21023_(MobEffects.f_19606_);
        boolean hadDamageRes = PLAYERS_WITH_DAMAGE_RES.contains(uuid);

        if (hasDamageRes && !hadDamageRes) {
            PLAYERS_WITH_DAMAGE_RES.add(uuid);
            double px = player.m_20185_(); double py = player.m_20186_() + player.m_20206_() * 0.5; double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12346_, SoundSource.PLAYERS, 1.2f, 0.8f + random.m_188501_() * 0.15f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11736_, SoundSource.PLAYERS, 0.6f, 1.4f + random.m_188501_() * 0.15f);
        } else if (!hasDamageRes && hadDamageRes) {
            PLAYERS_WITH_DAMAGE_RES.remove(uuid);
            double px = player.m_20185_(); double py = player.m_20186_() + player.m_20206_() * 0.5; double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12347_, SoundSource.PLAYERS, 1.2f, 0.9f + random.m_188501_() * 0.1f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11738_, SoundSource.PLAYERS, 0.6f, 1.4f + random.m_188501_() * 0.15f);
        }

        boolean hasSlowFalling = player.m_21023_(MobEffects.f_19591_);
        boolean hadSlowFalling = PLAYERS_WITH_SLOW_FALLING.contains(uuid);

        if (hasSlowFalling && !hadSlowFalling) {
            PLAYERS_WITH_SLOW_FALLING.add(uuid);
            // Slow falling places its sounds 0.1 above m_20186_.
            double px = player.m_20185_(); double py = player.m_20186_() + 0.1; double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12642_, SoundSource.PLAYERS, 1.4f, 1.2f + random.m_188501_() * 0.2f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12230_, SoundSource.PLAYERS, 0.5f, 1.4f + random.m_188501_() * 0.15f);
        } else if (!hasSlowFalling && hadSlowFalling) {
            PLAYERS_WITH_SLOW_FALLING.remove(uuid);
            double px = player.m_20185_(); double py = player.m_20186_() + 0.1; double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12639_, SoundSource.PLAYERS, 1.2f, 1.1f + random.m_188501_() * 0.2f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11937_, SoundSource.PLAYERS, 0.5f, 1.5f + random.m_188501_() * 0.1f);
        }

        boolean hasWeakness = player.m_21023_(MobEffects.f_19613_);
        boolean hadWeakness = PLAYERS_WITH_WEAKNESS.contains(uuid);

        if (hasWeakness && !hadWeakness) {
            PLAYERS_WITH_WEAKNESS.add(uuid);
            // Weakness places its sounds at a fixed 0.5 above m_20186_, as does the swing sound
            // below.
            double px = player.m_20185_(); double py = player.m_20186_() + 0.5; double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11745_, SoundSource.PLAYERS, 1.2f, 0.8f + random.m_188501_() * 0.2f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12011_, SoundSource.PLAYERS, 0.6f, 0.7f + random.m_188501_() * 0.2f);
        } else if (!hasWeakness && hadWeakness) {
            PLAYERS_WITH_WEAKNESS.remove(uuid);
            double px = player.m_20185_(); double py = player.m_20186_() + 0.5; double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11794_, SoundSource.PLAYERS, 1.2f, 1.0f + random.m_188501_() * 0.2f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12018_, SoundSource.PLAYERS, 0.8f, 0.8f + random.m_188501_() * 0.2f);
        }

        // Checking f_20913_ for exactly 1, rather than above 0, limits the roll to a single
        // counter value instead of every tick that the counter is positive.
        if (hasWeakness && player.f_20913_ == 1 && random.m_188501_() < 0.8f) { // 80% chance - happens quite often but not always
            double px = player.m_20185_(); double py = player.m_20186_() + 0.5; double pz = player.m_20189_();

            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11743_, SoundSource.PLAYERS, 0.8f, 0.85f + random.m_188501_() * 0.3f);
        }

        boolean hasInvisibility = player.m_21023_(MobEffects.f_19609_);
        boolean hadInvisibility = PLAYERS_WITH_INVISIBILITY.contains(uuid);

        if (hasInvisibility && !hadInvisibility) {
            PLAYERS_WITH_INVISIBILITY.add(uuid);
            // Invisibility places its sounds 1.0 above m_20186_.
            double px = player.m_20185_(); double py = player.m_20186_() + 1.0; double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11736_, SoundSource.PLAYERS, 0.6f, 1.6f + random.m_188501_() * 0.2f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_144243_, SoundSource.PLAYERS, 1.2f, 1.2f + random.m_188501_() * 0.3f);
        } else if (!hasInvisibility && hadInvisibility) {
            PLAYERS_WITH_INVISIBILITY.remove(uuid);
            double px = player.m_20185_(); double py = player.m_20186_() + 1.0; double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11738_, SoundSource.PLAYERS, 0.6f, 1.5f + random.m_188501_() * 0.2f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11983_, SoundSource.PLAYERS, 0.8f, 1.8f + random.m_188501_() * 0.3f);
        }

        boolean hasBadLuck = player.m_21023_(MobEffects.f_19590_);
        boolean hadBadLuck = PLAYERS_WITH_BAD_LUCK.contains(uuid);
        if (hasBadLuck && !hadBadLuck) {
            PLAYERS_WITH_BAD_LUCK.add(uuid);
            // These sounds sit 0.8 above m_20186_ plus m_20206_, and the gain sound is quiet at
            // 0.25.
            double px = player.m_20185_(); double py = player.m_20186_() + player.m_20206_() + 0.8; double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12090_, SoundSource.PLAYERS, 0.25f, 1.8f + random.m_188501_() * 0.2f);
        } else if (!hasBadLuck && hadBadLuck) {
            PLAYERS_WITH_BAD_LUCK.remove(uuid);
            double px = player.m_20185_(); double py = player.m_20186_() + player.m_20206_() + 0.8; double pz = player.m_20189_();
            // This sound has a fixed pitch of 2.0 with no random shift; the second sound keeps a
            // random shift.
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12089_, SoundSource.PLAYERS, 0.3f, 2.0f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11937_, SoundSource.PLAYERS, 0.5f, 1.4f + random.m_188501_() * 0.2f);
        }

        boolean hasLuck = player.m_21023_(MobEffects.f_19621_);
        boolean hadLuck = PLAYERS_WITH_LUCK.contains(uuid);

        if (hasLuck && !hadLuck) {
            PLAYERS_WITH_LUCK.add(uuid);
            double px = player.m_20185_();
            // Luck places its sounds 0.5 above m_20186_ plus m_20206_; the luck loss plays a
            // single sound.
            double py = player.m_20186_() + player.m_20206_() + 0.5;
            double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11736_, SoundSource.PLAYERS, 0.45f, 1.9f + random.m_188501_() * 0.1f);
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_12275_, SoundSource.PLAYERS, 0.35f, 1.7f + random.m_188501_() * 0.2f);
        } else if (!hasLuck && hadLuck) {
            PLAYERS_WITH_LUCK.remove(uuid);
            double px = player.m_20185_(); double py = player.m_20186_() + player.m_20206_() + 0.5; double pz = player.m_20189_();
            player.m_9236_().m_6263_(player, px, py, pz, SoundEvents.f_11871_, SoundSource.PLAYERS, 0.4f, 0.75f + random.m_188501_() * 0.15f);
        }


        // m_6103_ is read once and compared with the previous tick's stored value before the map
        // is written. Writing first would make the current and last values equal, and no change
        // would ever be seen.
        float currentAbsorption = player.m_6103_();
        float lastAbsorption = LAST_ABSORPTION_MAP.getOrDefault(uuid, 0f);

        // Fires on any decrease from a positive value. A drop straight to zero also takes the loss
        // branch below, so last 4 and current 0 play both pairs in one tick. A rise from 2 to 6
        // plays nothing here, and since both values are positive, nothing below either.
        if (currentAbsorption < lastAbsorption && lastAbsorption > 0f) {
            double px = player.m_20185_();
            double py = player.m_20186_() + player.m_20206_() + 0.5;
            double pz = player.m_20189_();
            // These calls go through playConfiguredSound, so they follow the config toggle and
            // volume multiplier.
            playConfiguredSound(player, px, py, pz, SoundEvents.f_11983_, SoundSource.PLAYERS, 0.75f, 1.8f + random.m_188501_() * 0.2f);
            playConfiguredSound(player, px, py, pz, SoundEvents.f_12347_, SoundSource.PLAYERS, 0.5f, 1.6f + random.m_188501_() * 0.2f);
        }

        // Gain and loss are judged by crossing zero, independent of the decrease check above.
        boolean hasAbs = currentAbsorption > 0f;
        boolean hadAbs = lastAbsorption > 0f;

        if (hasAbs && !hadAbs) {
            double px = player.m_20185_();
            double py = player.m_20186_() + player.m_20206_() + 0.5;
            double pz = player.m_20189_();
            playConfiguredSound(player, px, py, pz, SoundEvents.f_11676_, SoundSource.PLAYERS, 0.8f, 1.2f + random.m_188501_() * 0.2f);
            playConfiguredSound(player, px, py, pz, SoundEvents.f_11871_, SoundSource.PLAYERS, 0.5f, 0.9f + random.m_188501_() * 0.2f);
        } else if (!hasAbs && hadAbs) {
            double px = player.m_20185_();
            double py = player.m_20186_() + player.m_20206_() + 0.5;
            double pz = player.m_20189_();
            playConfiguredSound(player, px, py, pz, SoundEvents.f_12347_, SoundSource.PLAYERS, 0.8f, 0.85f);
        }

        // The value is stored on every tick, including zero, so the next tick compares against
        // this one.
        LAST_ABSORPTION_MAP.put(uuid, currentAbsorption);

        // Conduit and darkness sounds also go through playConfiguredSound.
        boolean hasConduit = player.m_21023_(MobEffects.f_19592_);
        boolean hadConduit = PLAYERS_WITH_CONDUIT.contains(uuid);

        if (hasConduit && !hadConduit) {
            PLAYERS_WITH_CONDUIT.add(uuid);
            double px = player.m_20185_();
            double py = player.m_20186_() + player.m_20206_() + 0.5;
            double pz = player.m_20189_();
            playConfiguredSound(player, px, py, pz, SoundEvents.f_11767_, SoundSource.PLAYERS, 0.8f, 0.95f + random.m_188501_() * 0.1f);
        } else if (!hasConduit && hadConduit) {
            PLAYERS_WITH_CONDUIT.remove(uuid);
            double px = player.m_20185_();
            double py = player.m_20186_() + player.m_20206_() + 0.5;
            double pz = player.m_20189_();
            playConfiguredSound(player, px, py, pz, SoundEvents.f_11824_, SoundSource.PLAYERS, 0.8f, 0.95f);
        }

        boolean hasDarkness = player.m_21023_(MobEffects.f_216964_);
        boolean hadDarkness = PLAYERS_WITH_DARKNESS.contains(uuid);

        if (hasDarkness && !hadDarkness) {
            PLAYERS_WITH_DARKNESS.add(uuid);
            double px = player.m_20185_();
            double py = player.m_20186_() + player.m_20206_() + 0.5;
            double pz = player.m_20189_();
            // Darkness plays the gain's first sound and the loss sound at fixed pitches; only the
            // second gain sound gets random jitter.
            playConfiguredSound(player, px, py, pz, SoundEvents.f_215762_, SoundSource.PLAYERS, 1.2f, 0.85f);
            playConfiguredSound(player, px, py, pz, SoundEvents.f_215776_, SoundSource.PLAYERS, 0.5f, 0.9f + random.m_188501_() * 0.1f);
        } else if (!hasDarkness && hadDarkness) {
            PLAYERS_WITH_DARKNESS.remove(uuid);
            double px = player.m_20185_();
            double py = player.m_20186_() + player.m_20206_() + 0.5;
            double pz = player.m_20189_();
            playConfiguredSound(player, px, py, pz, SoundEvents.f_215779_, SoundSource.PLAYERS, 0.6f, 1.4f);
        }
    }

    @SubscribeEvent
    public static void onRenderArm(RenderArmEvent event) {
        // Four effects are checked first, so a player with none of them returns before any
        // renderer lookup or pose work.
        AbstractClientPlayer player = event.getPlayer();
        if (player == null) return;

        boolean hasHaste = player.m_21023_(MobEffects.f_19598_);
        boolean hasWeakness = player.m_21023_(MobEffects.f_19613_);
        boolean hasInvisibility = player.m_21023_(MobEffects.f_19609_);
        boolean hasFatigue = player.m_21023_(MobEffects.f_19599_);

        if (!hasHaste && !hasWeakness && !hasInvisibility && !hasFatigue) return;

        // The partial tick blends the age values and the fade between game ticks.
        float partialTick = Minecraft.m_91087_().m_91296_();

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource bufferSource = event.getMultiBufferSource();
        int packedLight = event.getPackedLight();
        boolean isRightArm = event.getArm() == HumanoidArm.RIGHT;

        // The model comes from the player's renderer when that is a PlayerRenderer. Otherwise
        // model stays null, and every layer below is skipped because each one checks model !=
        // null.
        EntityRenderer<? super AbstractClientPlayer> entityRenderer =
                Minecraft.m_91087_().m_91290_().m_114382_(player);
        PlayerModel<AbstractClientPlayer> model = null;
        if (entityRenderer instanceof PlayerRenderer playerRenderer) {
            model = playerRenderer.m_7200_();
        }

        // Layers draw in a fixed order: drill, cuff, invisibility, rocks. Each pushes the pose
        // before applying the arm transform and pops it afterwards, so the next layer starts from
        // the event's pose.
        if (hasHaste) {
            MobEffectInstance fx = player.m_21124_(MobEffects.f_19598_);
            if (fx != null) {
                int duration = fx.m_19557_();
                float alpha = 1f;
                // The fade over the last 20 ticks is alpha = 1 - min(1, (20 - duration +
                // partialTick) / 20). Duration 20 with partialTick 0 gives 1, and duration 10 with
                // partialTick 0.5 gives 0.475. Duration 0 gives 0 and the drill is skipped; a
                // negative duration leaves alpha at 1.
                if (duration >= 0 && duration <= 20) {
                    float p = Math.min(1f, (20f - duration + partialTick) / 20f);
                    alpha = 1f - p;
                }
                if (alpha > 0f && model != null) {
                    // Spin and piston parameters of the drill
                    float age = player.f_19797_ + partialTick;
                    boolean isSwinging = player.f_20913_ > 0;
                    // While swinging, the drill spins at 42 per unit of age instead of 5, and the
                    // piston cycles six times faster (1.5 against 0.25). pistonOffset swings
                    // between -0.05 and 0.05. At age 100 while swinging, spinAngle is 4200.
                    float spinSpeed = isSwinging ? 42f : 5f;
                    float spinAngle = age * spinSpeed;
                    float pistonSpeed = isSwinging ? 1.5f : 0.25f;
                    float pistonOffset = (float) Math.sin(age * pistonSpeed) * 0.05f;

                    // The arm part's transform is applied inside this push, so the drill is drawn
                    // in the arm's space and the pop restores the pose for the next layer.
                    poseStack.m_85836_();

                    // Transform to match the arm's position
                    if (isRightArm) {
                        model.f_102811_.m_104299_(poseStack);
                    } else {
                        model.f_102812_.m_104299_(poseStack);
                    }

                    // Call the dwarven drill renderer from HasteDrillLayer
                    HasteDrillLayer.renderDwarvenDrill(
                            poseStack,
                            bufferSource,
                            packedLight,
                            alpha,
                            spinAngle,
                            pistonOffset,
                            isRightArm
                    );

                    // Balances the push before the arm transform.
                    poseStack.m_85849_();
                }
            }
        }
        if (hasWeakness) {
            MobEffectInstance fx = player.m_21124_(MobEffects.f_19613_);
            if (fx != null) {
                int duration = fx.m_19557_();
                float alpha = 1f;
                // The same 20-tick fade as the drill.
                if (duration >= 0 && duration <= 20) {
                    float p = Math.min(1f, (20f - duration + partialTick) / 20f);
                    alpha = 1f - p;
                }
                if (alpha > 0f && model != null) {
                    poseStack.m_85836_();

                    if (isRightArm) {
                        model.f_102811_.m_104299_(poseStack);
                    } else {
                        model.f_102812_.m_104299_(poseStack);
                    }

                    // Drawn in the arm's space. The arm part itself is passed too, chosen by side
                    // like the transform above.
                    WeaknessCuffLayer.renderCuffAndChain(
                            poseStack, bufferSource, packedLight,
                            player, isRightArm,
                            alpha, partialTick,
                            0f, 0f,
                            isRightArm ? model.f_102811_ : model.f_102812_,
                            true
                    );

                    // Balances the push before the arm transform.
                    poseStack.m_85849_();
                }
            }
        }

        if (hasInvisibility) {
            // Slim arms are detected by comparing m_108564_ with "slim", and the ring geometry
            // narrows for them.
            boolean isSlim = "slim".equals(player.m_108564_());

            MobEffectInstance fx = player.m_21124_(MobEffects.f_19609_);
            if (fx != null) {
                int duration = fx.m_19557_();
                // Cloak opacity starts at 0.35 and fades with the same 20-tick formula. Duration
                // 10 with partialTick 0.5 gives 0.35 × 0.475, about 0.166.
                float baseAlpha = 0.35F;
                if (duration >= 0 && duration <= 20) {
                    float p = Math.min(1f, (20f - duration + partialTick) / 20f);
                    baseAlpha *= (1f - p);
                }

                if (baseAlpha > 0f && model != null) {
                    // This outer push is popped last. Each layer inside does its own push and
                    // pop, so the ring and cloak transforms stay separate.
                    poseStack.m_85836_();
                    // The rings and cloak use this fixed packed light value instead of the event's
                    // packedLight.
                    int glowLight = 0xF000F0;
                    float age = player.f_19797_ + partialTick;

                    // --- 1. LAYER 0: THE TWO MAGIC RINGS ---
                    VertexConsumer runeBuffer = bufferSource.m_6299_(RenderType.m_110473_(InvisibilityStealthLayer.INVISIBILITY_TEXTURE));
                    // The rings apply the arm transform in their own push. They get 1.5 ×
                    // baseAlpha before renderEnergyRings scales each ring again: a baseAlpha of
                    // 0.35 gives 0.525, so the two rings get 0.42 and about 0.289.
                    poseStack.m_85836_();
                    if (isRightArm) model.f_102811_.m_104299_(poseStack);
                    else model.f_102812_.m_104299_(poseStack);

                    renderEnergyRings(poseStack, runeBuffer, glowLight, baseAlpha * 1.5f, age, isRightArm, isSlim);
                    poseStack.m_85849_();
                    // --- 2. CLOAK LAYERS ---
                    RenderType renderType = RenderType.m_110473_(InvisibilityStealthLayer.INVISIBILITY_TEXTURE);

                    // Layer 1: Inner Cloak
                    poseStack.m_85836_();
                    // The inner cloak redraws the arm part 0.5% larger through a wrapping
                    // consumer. Its UV shifts grow with age, so the texture scrolls: at age 100,
                    // u1 is 0.4 and v1 is -1.2.
                    poseStack.m_85841_(1.005F, 1.005F, 1.005F);
                    float u1 = age * 0.004F;
                    float v1 = age * -0.012F;
                    VertexConsumer buf1 = new InvisibilityStealthLayer.ShimmeringVertexConsumer(bufferSource.m_6299_(renderType), u1, v1);
                    if (isRightArm) model.f_102811_.m_104306_(poseStack, buf1, glowLight, OverlayTexture.f_118083_, 1f, 1f, 1f, baseAlpha);
                    else model.f_102812_.m_104306_(poseStack, buf1, glowLight, OverlayTexture.f_118083_, 1f, 1f, 1f, baseAlpha);
                    poseStack.m_85849_();

                    // Layer 2: Outer Cloak
                    poseStack.m_85836_();
                    // The outer cloak is 2.2% larger, scrolls the other way in U and faster in V,
                    // is tinted 0.9 red, and draws at 0.55 of baseAlpha.
                    poseStack.m_85841_(1.022F, 1.022F, 1.022F);
                    float u2 = age * -0.006F;
                    float v2 = age * -0.020F;
                    VertexConsumer buf2 = new InvisibilityStealthLayer.ShimmeringVertexConsumer(bufferSource.m_6299_(renderType), u2, v2);
                    if (isRightArm) model.f_102811_.m_104306_(poseStack, buf2, glowLight, OverlayTexture.f_118083_, 0.9f, 1f, 1f, baseAlpha * 0.55f);
                    else model.f_102812_.m_104306_(poseStack, buf2, glowLight, OverlayTexture.f_118083_, 0.9f, 1f, 1f, baseAlpha * 0.55f);
                    poseStack.m_85849_();

                    // This pops the outer push made before the rings, so the pose depth matches
                    // the start of the block.
                    poseStack.m_85849_();
                    // Cancelling the event stops the normal arm from being drawn, leaving only the
                    // rings and cloak. The handler still goes on to the fatigue block after this.
                    event.setCanceled(true);
                }
            }
        }

        // === MINING FATIGUE RENDERING ===
        if (hasFatigue) {
            MobEffectInstance fx = player.m_21124_(MobEffects.f_19599_);
            if (fx != null) {
                // The same 20-tick fade as the other layers.
                int duration = fx.m_19557_();
                float alpha = 1f;
                if (duration >= 0 && duration <= 20) {
                    float p = Math.min(1f, (20f - duration + partialTick) / 20f);
                    alpha = 1f - p;
                }

                if (alpha > 0f && model != null) {
                    boolean isSlim = player.m_108564_().equals("slim");

                    VertexConsumer rockBuffer = bufferSource.m_6299_(RenderType.m_110473_(MiningFatigueLayer.MINING_FATIGUE_TEXTURE));

                    // The rocks buffer is fetched before the push. The arm transform is applied
                    // inside it so the rocks follow the arm.
                    poseStack.m_85836_();
                    if (isRightArm) {
                        model.f_102811_.m_104299_(poseStack);
                    } else {
                        model.f_102812_.m_104299_(poseStack);
                    }

                    // Call the rock rendering method from the Layer
                    float age = player.f_19797_ + partialTick;

                    // digSlowAmp comes from a second lookup of the same effect and falls back to 0
                    // if that lookup returns null.
                    MobEffectInstance digSlowFx = player.m_21124_(MobEffects.f_19599_);
                    int digSlowAmp = (digSlowFx != null) ? digSlowFx.m_19564_() : 0;

                    // The rocks use the event's packedLight, the fade alpha and age. The two zeros
                    // and digSlowAmp are passed through unchanged.
                    MiningFatigueLayer.renderArmRocks(poseStack, rockBuffer, packedLight, alpha, isSlim, isRightArm, age, 0, 0, digSlowAmp);

                    // Balances the push before the arm transform.
                    poseStack.m_85849_();
                }
            }
        }
    }

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        if (player == null) return;

        // While this effect is active and m_20069_ is true, four parts of the renderer's model get
        // f_104207_ set to false for this player's render.
        if (player.m_21023_(MobEffects.f_19593_) && player.m_20069_()) {
            event.getRenderer().m_7200_().f_102814_.f_104207_ = false;
            event.getRenderer().m_7200_().f_102813_.f_104207_ = false;
            event.getRenderer().m_7200_().f_103376_.f_104207_ = false;
            event.getRenderer().m_7200_().f_103377_.f_104207_ = false;
        }
    }

    @SubscribeEvent
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        Player player = event.getEntity();
        if (player == null) return;

        // Post sets all four parts back to true for every player, whether or not Pre changed them.
        // A change made for one player therefore never carries over when the same renderer's model
        // draws the next player.
        event.getRenderer().m_7200_().f_102814_.f_104207_ = true;
        event.getRenderer().m_7200_().f_102813_.f_104207_ = true;
        event.getRenderer().m_7200_().f_103376_.f_104207_ = true;
        event.getRenderer().m_7200_().f_103377_.f_104207_ = true;
    }

    // Set while the invisible local player is made visible for hand rendering
    private static boolean temporarilyVisible = false;

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        // Only the local player is handled here, not other players.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;

        // The player is made not invisible only for hand rendering, and the flag records that it
        // needs undoing. The reset happens at the frame's end below, after the hand pass, so the
        // invisible state is back in place for game logic.
        if (player.m_21023_(MobEffects.f_19609_)) {
            player.m_6842_(false);
            temporarilyVisible = true; // mark for reset
        }
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Restores the change only once per frame, at its end (the first event after the hand
        // pass), and clears the flag even when the local player is gone. A stale flag therefore
        // cannot re-apply the restore later.
        if (event.phase == TickEvent.Phase.END) {
            if (temporarilyVisible) {
                LocalPlayer player = Minecraft.m_91087_().f_91074_;
                if (player != null) {
                    player.m_6842_(true); // restore
                }
                temporarilyVisible = false;
            }
        }
    }
    /**
     * Two rings: one at height 0.52 with 0.8 of the given alpha, and one at 0.32 with 0.55 of it.
     */
    private static void renderEnergyRings(PoseStack poseStack, VertexConsumer buffer, int light, float alpha, float age, boolean isRightArm, boolean isSlim) {
        // Two rings at different heights, spinning in opposite directions
        renderSingleRing(poseStack, buffer, light, alpha * 0.8f, 0.52f, age, 1.0f, isRightArm, isSlim);
        renderSingleRing(poseStack, buffer, light, alpha * 0.55f, 0.32f, age, -1.0f, isRightArm, isSlim);
    }

    /**
     * Draws one square ring as four thin boxes, all inside a push.
     */
    private static void renderSingleRing(PoseStack poseStack, VertexConsumer buffer, int light, float alpha, float y, float age, float rotationSign, boolean isRightArm, boolean isSlim) {
        poseStack.m_85836_();

        // Slim arms are shifted half a pixel towards the body,
        // regular arms get no xOffset shift.
        float xOffset = isSlim ? (isRightArm ? -0.03125f : 0.03125f) : 0f;
        // The pose moves to the ring's height, then rotates about Axis.f_252436_ by age × 2.5 ×
        // rotationSign, so the sign alone sets the spin direction.
        poseStack.m_252880_(xOffset, y, 0);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(age * 2.5f * rotationSign));

        // WRAPPING RADIUS
        // Slim arms are 3px wide; regular arms are 4px wide.
        // The ring sits just outside the arm edge so it wraps snugly around it.
        float baseRadius = isSlim ? 0.115f : 0.145f; // Half-width plus a tiny visual gap
        // A small pulse of ±0.005 on the radius. The y term shifts the phase, so the two rings
        // pulse out of step.
        float pulse = (float) Math.sin(age * 0.08f + y * 10f) * 0.005f;
        float radius = baseRadius + pulse;

        // Ring height
        float y1 = -0.025f; // Bottom lip
        float y2 =  0.025f; // Top lip

        // Texture scrolling logic for the "magic" look
        float uOffset = (age * 0.015f * rotationSign) % 0.5f;
        // Java's % keeps the sign of the left operand, so vOffset stays in (-0.5, 0], and so does
        // uOffset when rotationSign is -1. At age 40 with sign 1, uOffset is 0.1 and vOffset is
        // -0.4, giving u1 0.6 and v1 -0.4.
        float vOffset = (age * -0.01f) % 0.5f;
        float u1 = 0.5f + uOffset;
        float v1 = 0.0f + vOffset;

        // UV mapping scale
        float scale = 0.390625f;

        // Clamp the box's outer X bound to the arm's actual edge width so
        // the ring never overhangs beyond the arm.
        float xBound = isSlim ? 0.115f : 0.145f;

        // Render 4 sides of the ring box with proper X bounds
        renderSimpleBox(poseStack, buffer, light, 1.0f, 1.0f, 1.0f, alpha, -xBound, xBound, y1, y2, radius - 0.012f, radius,    u1, v1, scale);
        // With the box before it, this gives the +z and -z walls, each spanning x from -xBound to
        // xBound and 0.012 thick in z. The next two are the -x and +x walls, spanning z from
        // -radius to radius.
        renderSimpleBox(poseStack, buffer, light, 1.0f, 1.0f, 1.0f, alpha, -xBound, xBound, y1, y2, -radius,          -radius + 0.012f, u1, v1, scale);
        renderSimpleBox(poseStack, buffer, light, 1.0f, 1.0f, 1.0f, alpha, -radius,     -radius + 0.012f, y1, y2, -radius, radius, u1, v1, scale);
        renderSimpleBox(poseStack, buffer, light, 1.0f, 1.0f, 1.0f, alpha, radius - 0.012f, radius,  y1, y2, -radius, radius, u1, v1, scale);

        // Balances the push at the start, leaving the caller's pose unchanged.
        poseStack.m_85849_();
    }

    private static void renderSimpleBox(PoseStack poseStack, VertexConsumer buffer, int light,
                                        float r, float g, float b, float alpha,
                                        float x1, float x2, float y1, float y2, float z1, float z2,
                                        float u1, float v1, float scale) {
        // The current pose is read once and shared by all six faces.
        PoseStack.Pose pose = poseStack.m_85850_();

        // Each face's texture span is its edge length times scale, so the UVs follow the box size.
        // A wall 0.29 wide gets a U span of about 0.113.
        float dxScale = (x2 - x1) * scale;
        float dyScale = (y2 - y1) * scale;
        float dzScale = (z2 - z1) * scale;

        // Top and bottom faces are slightly more transparent than the sides.

        // Bottom (Face Y-)
        // Maps X -> U, Z -> V
        drawQuad(pose, buffer, light, r, g, b, alpha * 0.9f, 0, -1, 0,
                x1, y1, z1, u1, v1,
                x2, y1, z1, u1 + dxScale, v1,
                x2, y1, z2, u1 + dxScale, v1 + dzScale,
                x1, y1, z2, u1, v1 + dzScale);

        // Top (Face Y+)
        // Maps X -> U, Z -> V (reversed Z)
        drawQuad(pose, buffer, light, r, g, b, alpha * 0.9f, 0, 1, 0,
                x1, y2, z2, u1, v1 + dzScale,
                x2, y2, z2, u1 + dxScale, v1 + dzScale,
                x2, y2, z1, u1 + dxScale, v1,
                x1, y2, z1, u1, v1);

        // Side (Face X+)
        // Maps Z -> U, Y -> V
        drawQuad(pose, buffer, light, r, g, b, alpha, 1, 0, 0,
                x2, y2, z2, u1, v1 + dyScale,
                x2, y2, z1, u1 + dzScale, v1 + dyScale,
                x2, y1, z1, u1 + dzScale, v1,
                x2, y1, z2, u1, v1);

        // Side (Face Z+)
        // Maps X -> U, Y -> V
        drawQuad(pose, buffer, light, r, g, b, alpha, 0, 0, 1,
                x1, y2, z2, u1, v1 + dyScale,
                x2, y2, z2, u1 + dxScale, v1 + dyScale,
                x2, y1, z2, u1 + dxScale, v1,
                x1, y1, z2, u1, v1);

        // Side (Face X-)
        // Maps Z -> U, Y -> V
        drawQuad(pose, buffer, light, r, g, b, alpha, -1, 0, 0,
                x1, y2, z1, u1, v1 + dyScale,
                x1, y2, z2, u1 + dzScale, v1 + dyScale,
                x1, y1, z2, u1 + dzScale, v1,
                x1, y1, z1, u1, v1);

        // Side (Face Z-)
        // Maps X -> U, Y -> V
        drawQuad(pose, buffer, light, r, g, b, alpha, 0, 0, -1,
                x2, y2, z1, u1, v1 + dyScale,
                x1, y2, z1, u1 + dxScale, v1 + dyScale,
                x1, y1, z1, u1 + dxScale, v1,
                x2, y1, z1, u1, v1);
    }
    private static void drawQuad(PoseStack.Pose pose, VertexConsumer buffer, int light, float r, float g, float b, float alpha, float nx, float ny, float nz,
                                 float x1, float y1, float z1, float u1, float v1,
                                 float x2, float y2, float z2, float u2, float v2,
                                 float x3, float y3, float z3, float u3, float v3,
                                 float x4, float y4, float z4, float u4, float v4) {
        // Each vertex writes its position through the pose's matrix, then colour with alpha, UV,
        // the OverlayTexture constant, light, and a normal through the pose's second matrix, then
        // ends the vertex. The same sequence runs for all four corners, in argument order.
        buffer.m_252986_(pose.m_252922_(), x1, y1, z1).m_85950_(r, g, b, alpha).m_7421_(u1, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x2, y2, z2).m_85950_(r, g, b, alpha).m_7421_(u2, v2).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x3, y3, z3).m_85950_(r, g, b, alpha).m_7421_(u3, v3).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x4, y4, z4).m_85950_(r, g, b, alpha).m_7421_(u4, v4).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears every tracking set and the absorption map. Without this, a UUID left in a set
        // from a previous session would play that effect's loss sound on its first tick without
        // the effect. A stale positive absorption value would likewise play the drop and loss
        // sounds.
        PLAYERS_WITH_HELMET.clear(); PLAYERS_WITH_VISOR.clear(); PLAYERS_WITH_STRENGTH.clear(); PLAYERS_WITH_REGENERATION.clear(); PLAYERS_WITH_SLOWNESS.clear(); PLAYERS_WITH_BLINDNESS.clear(); PLAYERS_WITH_WITHER.clear(); PLAYERS_WITH_HUNGER.clear(); PLAYERS_WITH_POISON.clear(); PLAYERS_WITH_NAUSEA.clear(); PLAYERS_WITH_SPEED.clear(); PLAYERS_WITH_HASTE.clear();
        PLAYERS_WITH_FIRE_RES.clear(); PLAYERS_WITH_DAMAGE_RES.clear(); PLAYERS_WITH_SLOW_FALLING.clear(); PLAYERS_WITH_WEAKNESS.clear(); PLAYERS_WITH_INVISIBILITY.clear(); PLAYERS_WITH_BAD_LUCK.clear(); PLAYERS_WITH_LUCK.clear(); PLAYERS_WITH_CONDUIT.clear(); PLAYERS_WITH_DARKNESS.clear(); LAST_ABSORPTION_MAP.clear();
    }

    // === Helper method to play sounds when enabled in the config, scaled by the configured volume ===
    private static void playConfiguredSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // With the config toggle off nothing plays. Otherwise the volume is multiplied by the
        // configured factor, for example 0.75 × 0.5 = 0.375, and the pitch passes through
        // unchanged.
        if (FancyPotionParticlesConfig.ENABLE_CUSTOM_SOUNDS.get()) {
            float volMultiplier = FancyPotionParticlesConfig.CUSTOM_SOUND_VOLUME.get().floatValue();
            player.m_9236_().m_6263_(player, x, y, z, sound, source, volume * volMultiplier, pitch);
        }
    }
}
