/*
 * Wires the mod's client-side visuals into two Forge events on the mod event bus:
 * registerParticleProviders binds twelve particle types from ModParticles to provider factories,
 * and onAddLayers attaches twenty-eight layer objects to every player renderer the event offers.
 * The two handlers share no state, and each runs whenever Forge posts its event, so neither
 * depends on the other having run. Because the subscriber is limited to Dist.CLIENT, this class
 * and the client-only renderer and particle classes it references are not loaded on a dedicated
 * server.
 */
package com.example.fancypotionparticles.client.event;

import com.example.fancypotionparticles.client.particle.FancyPotionHexParticle;
import com.example.fancypotionparticles.client.particle.FancyPotionRingParticle;
import com.example.fancypotionparticles.client.particle.FancyPotionSparkParticle;
import com.example.fancypotionparticles.client.renderer.AbsorptionHeartsLayer;
import com.example.fancypotionparticles.client.renderer.BadLuckCloudLayer;
import com.example.fancypotionparticles.client.renderer.BadOmenBannerLayer;
import com.example.fancypotionparticles.client.renderer.BlindfoldLayer;
import com.example.fancypotionparticles.client.renderer.ConduitPowerLayer;
import com.example.fancypotionparticles.client.renderer.DamageResistanceShieldLayer;
import com.example.fancypotionparticles.client.renderer.DarknessSculkLayer;
import com.example.fancypotionparticles.client.renderer.DolphinsGraceLayer;
import com.example.fancypotionparticles.client.renderer.FireResistanceObsidianLayer;
import com.example.fancypotionparticles.client.renderer.HasteDrillLayer;
import com.example.fancypotionparticles.client.renderer.HeroOfTheVillageWreathLayer;
import com.example.fancypotionparticles.client.renderer.HungerMouthLayer;
import com.example.fancypotionparticles.client.renderer.InvisibilityStealthLayer;
import com.example.fancypotionparticles.client.renderer.JumpBoostThrusterLayer;
import com.example.fancypotionparticles.client.renderer.LevitationBalloonsLayer;
import com.example.fancypotionparticles.client.renderer.LuckTarotCardsLayer;
import com.example.fancypotionparticles.client.renderer.MiningFatigueLayer;
import com.example.fancypotionparticles.client.renderer.NauseaCheeksLayer;
import com.example.fancypotionparticles.client.renderer.NightVisionVisorLayer;
import com.example.fancypotionparticles.client.renderer.PoisonSnakeLayer;
import com.example.fancypotionparticles.client.renderer.RegenerationAuraLayer;
import com.example.fancypotionparticles.client.renderer.SlowFallingCloudLayer;
import com.example.fancypotionparticles.client.renderer.SlownessCuffLayer;
import com.example.fancypotionparticles.client.renderer.SpeedHermesLayer;
import com.example.fancypotionparticles.client.renderer.StrengthAuraLayer;
import com.example.fancypotionparticles.client.renderer.WaterBreathingHelmetLayer;
import com.example.fancypotionparticles.client.renderer.WeaknessCuffLayer;
import com.example.fancypotionparticles.client.renderer.WitherSwordLayer;
import com.example.fancypotionparticles.registry.ModParticles;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fancypotionparticles", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientModEvents {

    /**
     * Each registerSpriteSet call pairs a particle type with a constructor reference that receives
     * the sprite set loaded for that type, so types that share a provider class can still draw
     * their own textures.
     */
    @SubscribeEvent
    public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        // Only the ring and hex types get their own provider classes; the spark provider
        // registered here is also reused for every type from trail through bubble, ten types in
        // all.
        event.registerSpriteSet(ModParticles.FANCY_POTION_SPARK.get(), FancyPotionSparkParticle.Provider::new);
        event.registerSpriteSet(ModParticles.FANCY_POTION_RING.get(), FancyPotionRingParticle.Provider::new);
        event.registerSpriteSet(ModParticles.FANCY_POTION_HEX.get(), FancyPotionHexParticle.Provider::new);
        event.registerSpriteSet(ModParticles.FANCY_POTION_TRAIL.get(), FancyPotionSparkParticle.Provider::new);
        event.registerSpriteSet(ModParticles.FANCY_POTION_BARRIER.get(), FancyPotionSparkParticle.Provider::new);
        event.registerSpriteSet(ModParticles.FANCY_POTION_CODE.get(), FancyPotionSparkParticle.Provider::new);
        event.registerSpriteSet(ModParticles.FANCY_POTION_THRUSTER.get(), FancyPotionSparkParticle.Provider::new);
        event.registerSpriteSet(ModParticles.FANCY_POTION_CUSHION.get(), FancyPotionSparkParticle.Provider::new);
        event.registerSpriteSet(ModParticles.FANCY_POTION_SCAN.get(), FancyPotionSparkParticle.Provider::new);
        event.registerSpriteSet(ModParticles.FANCY_POTION_STASIS.get(), FancyPotionSparkParticle.Provider::new);
        event.registerSpriteSet(ModParticles.FANCY_POTION_WEAKNESS.get(), FancyPotionSparkParticle.Provider::new);
        event.registerSpriteSet(ModParticles.FANCY_POTION_BUBBLE.get(), FancyPotionSparkParticle.Provider::new);
    }

    /**
     * Forge posts AddLayers after the entity renderers are built, so each PlayerRenderer already
     * exists here and can be given extra layers.
     */
    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // getSkins lists the player model variants, each backed by its own PlayerRenderer, so the
        // layers have to be added per skin or players using a skipped model would show none of
        // them.
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            // A null renderer is skipped so that one missing skin does not stop the layers from
            // reaching the others.
            if (renderer != null) {
                // Each layer is built with the renderer it is passed to, and a new instance is
                // made for every skin, so no layer object is shared between renderers; the calls
                // below differ only in the layer class.
                renderer.m_115326_(new WaterBreathingHelmetLayer(renderer));
                renderer.m_115326_(new NightVisionVisorLayer(renderer));
                renderer.m_115326_(new StrengthAuraLayer(renderer));
                renderer.m_115326_(new RegenerationAuraLayer(renderer));
                renderer.m_115326_(new SlownessCuffLayer(renderer));
                renderer.m_115326_(new BlindfoldLayer(renderer));
                renderer.m_115326_(new WitherSwordLayer(renderer));
                renderer.m_115326_(new HungerMouthLayer(renderer));
                renderer.m_115326_(new PoisonSnakeLayer(renderer));
                renderer.m_115326_(new NauseaCheeksLayer(renderer));
                renderer.m_115326_(new SpeedHermesLayer(renderer));
                renderer.m_115326_(new HasteDrillLayer(renderer));
                renderer.m_115326_(new FireResistanceObsidianLayer(renderer));
                renderer.m_115326_(new DamageResistanceShieldLayer(renderer));
                renderer.m_115326_(new JumpBoostThrusterLayer(renderer));
                renderer.m_115326_(new SlowFallingCloudLayer(renderer));
                renderer.m_115326_(new WeaknessCuffLayer(renderer));
                renderer.m_115326_(new HeroOfTheVillageWreathLayer(renderer));
                renderer.m_115326_(new BadOmenBannerLayer(renderer));
                renderer.m_115326_(new MiningFatigueLayer(renderer));
                renderer.m_115326_(new DolphinsGraceLayer(renderer));
                renderer.m_115326_(new LevitationBalloonsLayer(renderer));
                renderer.m_115326_(new BadLuckCloudLayer(renderer));
                renderer.m_115326_(new LuckTarotCardsLayer(renderer));
                renderer.m_115326_(new AbsorptionHeartsLayer(renderer));
                renderer.m_115326_(new ConduitPowerLayer(renderer));
                renderer.m_115326_(new DarknessSculkLayer(renderer));
                renderer.m_115326_(new InvisibilityStealthLayer(renderer));
            }
        }
    }
}
