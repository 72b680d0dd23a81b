package com.example.fancypotionparticles.client.renderer;

import com.example.fancypotionparticles.config.FancyPotionParticlesConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Stealth invisibility render layer.
 *
 * For the local player only, re-renders the player model slightly enlarged with the invisibility
 * texture at a low alpha and scrolling UVs, giving a faint shimmering silhouette. The effect fades
 * out during the last second of the effect.
 */
public class InvisibilityStealthLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public static final ResourceLocation INVISIBILITY_TEXTURE = new ResourceLocation("fancypotionparticles",
            "textures/particle/fancy_potion_invisibility.png");

    public InvisibilityStealthLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Every frame without the effect ends here, before the effect lookup below is done.
        if (!player.m_21023_(MobEffects.f_19609_)) return;
        // The shimmer is drawn only when the rendered player is the same object as the client's
        // own player; other players get nothing from this layer.
        if (player != Minecraft.m_91087_().f_91074_) return; // self only

        MobEffectInstance inst = player.m_21124_(MobEffects.f_19609_);
        if (inst == null) return;
        int duration = inst.m_19557_();
        float alpha = 0.22f; // base ghost opacity
        // Fade covers the final 20 ticks. At duration 10 and partialTicks 0.5, f = 10.5 / 20 =
        // 0.525, so alpha = 0.22 * 0.475 ≈ 0.10.
        if (duration >= 0 && duration <= 20) {
            float f = (20f - duration + partialTicks) / 20f;
            // Clamped because partialTicks can push f past 1 when duration is 0, which would make
            // alpha negative.
            f = Math.min(1f, Math.max(0f, f));
            alpha *= (1f - f);
        }
        alpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();
        if (alpha <= 0f) return;

        // Slight inflate to avoid z-fighting
        float inflate = 1.01f;
        // The push must be matched by the pop at the end so the scale does not leak into later
        // layers; the early returns all sit before it.
        poseStack.m_85836_();
        poseStack.m_85841_(inflate, inflate, inflate);

        // Fullbright to keep the ghost readable but we rely on alpha for subtlety
        int light = 0xF000F0;

        // Render the model with the invisibility texture; ShimmeringVertexConsumer animates the UVs
        // Offsets grow without bound with age; at 1000 ticks U shifts by 8.0, so the texture must
        // tile for the scroll to stay seamless.
        float scrollU = ageInTicks * 0.008f;
        float scrollV = ageInTicks * -0.006f;
        VertexConsumer baseVc = bufferSource.m_6299_(RenderType.m_110473_(INVISIBILITY_TEXTURE));
        VertexConsumer vc = new ShimmeringVertexConsumer(baseVc, scrollU, scrollV);
        this.m_117386_().m_7695_(
                poseStack,
                vc,
                light,
                OverlayTexture.f_118083_,
                1f, 1f, 1f,
                alpha
        );

        poseStack.m_85849_();
    }

    /**
     * VertexConsumer wrapper that offsets UVs per-vertex to create a flowing shimmer on the texture.
     */
    public static class ShimmeringVertexConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final float uOffset;
        private final float vOffset;

        public ShimmeringVertexConsumer(VertexConsumer delegate, float uOffset, float vOffset) {
            this.delegate = delegate;
            this.uOffset = uOffset;
            this.vOffset = vOffset;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            delegate.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            delegate.m_6122_(r, g, b, a);
            return this;
        }

        /**
         * Only float UVs are shifted; every other attribute passes straight through, so the
         * wrapper changes nothing but texture position.
         */
        @Override
        public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u + uOffset, v + vOffset);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            delegate.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            delegate.m_5752_();
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            delegate.m_7404_(r, g, b, a);
        }

        @Override
        public void m_141991_() {
            delegate.m_141991_();
        }
    }
}
