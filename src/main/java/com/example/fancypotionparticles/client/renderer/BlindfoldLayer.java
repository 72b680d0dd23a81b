/*
 * Draws a textured band with a knot and two swaying loose ends around the part returned by m_5585_
 * while the player check for MobEffects.f_19610_ passes. The render callback checks a config flag
 * and computes a fade over the effect's last 20 ticks that lowers alpha and enlarges the model by
 * up to 8%. It applies the part's transform, an offset and the scale inside one m_85836_/m_85849_
 * pair, then calls renderBlindfold. renderBlindfold lays out each quad by hand and passes it to
 * drawQuadUV.
 */
package com.example.fancypotionparticles.client.renderer;

import com.example.fancypotionparticles.config.FancyPotionParticlesConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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
 * BlindfoldLayer - Opaska na oczy dla efektu Blindness.
 *
 * Renderuje 3D model na glowie gracza
 * przypominajacy opaske na oczach.
 */
public class BlindfoldLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final ResourceLocation BLINDFOLD_TEXTURE =
            new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_blindfold.png");

    public BlindfoldLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                        AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // This gate, the null check and the alpha check all return before m_85836_, so the pose
        // stack is untouched on every early exit.
        if (!FancyPotionParticlesConfig.ENABLE_BLINDFOLD.get()) return;

        // Sprawdz czy gracz ma efekt Blindness
        if (!player.m_21023_(MobEffects.f_19610_)) {
            return;
        }

        MobEffectInstance effect = player.m_21124_(MobEffects.f_19610_);
        if (effect == null) return;

        // Animacja znikania
        int duration = effect.m_19557_();
        float scale = 1.0f;
        float alpha = 1.0f;

        // Powiekszanie i zanikanie gdy efekt sie konczy
        if (duration >= 0 && duration <= 20) { // Ostatnia sekunda
            float progress = (20.0f - duration + partialTick) / 20.0f;
            // The clamp keeps alpha at or above 0 and scale at or below 1.08 when partialTick
            // pushes progress past 1 at duration 0.
            progress = Math.min(1.0f, Math.max(0.0f, progress));
            scale = 1.0f + progress * 0.08f;
            alpha = 1.0f - progress;
        }
        // A configured factor of 0 or less drives alpha to 0 or below, and the check below then
        // skips drawing.
        alpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();

        if (alpha <= 0) return;

        // Ustaw transformacje
        poseStack.m_85836_();

        // Podazaj za pozycja i obrotem glowy.
        this.m_117386_().m_5585_().m_104299_(poseStack);

        // Przesuniecie na wysokosc oczu.
        poseStack.m_252880_(0, -0.25f, 0);
        // The scale comes after the offset, so the fading enlargement grows the band around the
        // offset point rather than around the part's origin.
        poseStack.m_85841_(scale, scale, scale);

        boolean isHatVisible = this.m_117386_().f_102809_.f_104207_;

        // Renderuj opaske
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110473_(BLINDFOLD_TEXTURE));
        renderBlindfold(poseStack, consumer, packedLight, ageInTicks, partialTick, alpha, isHatVisible);

        poseStack.m_85849_();
    }

    /**
     * Every quad samples the left texture half (u 0 to 0.5), split into v strips. The −Z side uses
     * 0 to 0.25, both ±X sides use 0.25 to 0.5, the +Z side uses 0.5 to 0.75, and the knot and
     * loose ends use 0.75 to 1. The band has four side faces and no top or bottom.
     */
    private void renderBlindfold(PoseStack poseStack, VertexConsumer consumer, int light,
                                  float ageInTicks, float partialTick, float alpha, boolean isHatVisible) {
        PoseStack.Pose pose = poseStack.m_85850_();

        // Wstega dookola glowy, szersza gdy widoczna jest warstwa kapelusza.
        float bandX = isHatVisible ? 0.283f : 0.252f;
        float bandMinY = -0.10f;
        float bandMaxY = 0.08f;
        drawQuadUV(pose, consumer, light, alpha, 0, 0, -1, -bandX, bandMaxY, -bandX, 0.0f, 0.25f, bandX, bandMaxY, -bandX, 0.5f, 0.25f, bandX, bandMinY, -bandX, 0.5f, 0.0f, -bandX, bandMinY, -bandX, 0.0f, 0.0f);
        drawQuadUV(pose, consumer, light, alpha, -1, 0, 0, -bandX, bandMaxY, bandX, 0.0f, 0.5f, -bandX, bandMaxY, -bandX, 0.5f, 0.5f, -bandX, bandMinY, -bandX, 0.5f, 0.25f, -bandX, bandMinY, bandX, 0.0f, 0.25f);
        drawQuadUV(pose, consumer, light, alpha, 1, 0, 0, bandX, bandMaxY, -bandX, 0.0f, 0.5f, bandX, bandMaxY, bandX, 0.5f, 0.5f, bandX, bandMinY, bandX, 0.5f, 0.25f, bandX, bandMinY, -bandX, 0.0f, 0.25f);
        drawQuadUV(pose, consumer, light, alpha, 0, 0, 1, bandX, bandMaxY, bandX, 0.0f, 0.75f, -bandX, bandMaxY, bandX, 0.5f, 0.75f, -bandX, bandMinY, bandX, 0.5f, 0.5f, bandX, bandMinY, bandX, 0.0f, 0.5f);

        // Wezel z tylu glowy.
        float knotX = 0.04f;
        float knotMinY = -0.06f;
        float knotMaxY = 0.06f;
        // The knot's z range starts at 0.252, the narrow half-width, and does not follow bandX. It
        // is a 0.08 by 0.12 by 0.016 box with all six faces drawn.
        float knotMinZ = 0.252f;
        float knotMaxZ = 0.268f;
        drawQuadUV(pose, consumer, light, alpha, 0, 0, -1, -knotX, knotMaxY, knotMinZ, 0.0f, 1.0f, knotX, knotMaxY, knotMinZ, 0.5f, 1.0f, knotX, knotMinY, knotMinZ, 0.5f, 0.75f, -knotX, knotMinY, knotMinZ, 0.0f, 0.75f);
        drawQuadUV(pose, consumer, light, alpha, 0, 0, 1, knotX, knotMaxY, knotMaxZ, 0.0f, 1.0f, -knotX, knotMaxY, knotMaxZ, 0.5f, 1.0f, -knotX, knotMinY, knotMaxZ, 0.5f, 0.75f, knotX, knotMinY, knotMaxZ, 0.0f, 0.75f);
        drawQuadUV(pose, consumer, light, alpha, 0, 1, 0, -knotX, knotMinY, knotMinZ, 0.0f, 0.75f, knotX, knotMinY, knotMinZ, 0.5f, 0.75f, knotX, knotMinY, knotMaxZ, 0.5f, 1.0f, -knotX, knotMinY, knotMaxZ, 0.0f, 1.0f);
        drawQuadUV(pose, consumer, light, alpha, 0, -1, 0, -knotX, knotMaxY, knotMaxZ, 0.0f, 1.0f, knotX, knotMaxY, knotMaxZ, 0.5f, 1.0f, knotX, knotMaxY, knotMinZ, 0.5f, 0.75f, -knotX, knotMaxY, knotMinZ, 0.0f, 0.75f);
        drawQuadUV(pose, consumer, light, alpha, -1, 0, 0, -knotX, knotMaxY, knotMaxZ, 0.0f, 1.0f, -knotX, knotMaxY, knotMinZ, 0.5f, 1.0f, -knotX, knotMinY, knotMinZ, 0.5f, 0.75f, -knotX, knotMinY, knotMaxZ, 0.0f, 0.75f);
        drawQuadUV(pose, consumer, light, alpha, 1, 0, 0, knotX, knotMaxY, knotMinZ, 0.0f, 1.0f, knotX, knotMaxY, knotMaxZ, 0.5f, 1.0f, knotX, knotMinY, knotMaxZ, 0.5f, 0.75f, knotX, knotMinY, knotMinZ, 0.0f, 0.75f);

        // Dwa luzne konce opaski kolyszace sie za glowa.
        float swayTime = ageInTicks * 0.08f;
        // Only the two corners away from the knot get the offset, so each end stays at y 0.04, z
        // 0.26 while its far edge moves up to ±0.03 in x. Using sin for one end and cos at 1.1
        // times the rate for the other keeps the ends out of step.
        float swayLeft = (float)Math.sin(swayTime) * 0.03f;
        float swayRight = (float)Math.cos(swayTime * 1.1f) * 0.03f;
        drawQuadUV(pose, consumer, light, alpha, 0, 0, 1, -0.03f + swayLeft, 0.28f, 0.28f, 0.0f, 1.0f, 0.01f + swayLeft, 0.28f, 0.28f, 0.5f, 1.0f, 0.01f, 0.04f, 0.26f, 0.5f, 0.75f, -0.03f, 0.04f, 0.26f, 0.0f, 0.75f);
        drawQuadUV(pose, consumer, light, alpha, 0, 0, 1, -0.01f + swayRight, 0.32f, 0.30f, 0.0f, 1.0f, 0.03f + swayRight, 0.32f, 0.30f, 0.5f, 1.0f, 0.03f, 0.04f, 0.26f, 0.5f, 0.75f, -0.01f, 0.04f, 0.26f, 0.0f, 0.75f);
    }

    /**
     * Uses the same four-vertex layout as the banner's drawQuad, but with the tint fixed at white
     * so only alpha and texture vary. Corners are written in argument order with one shared
     * normal.
     */
    private void drawQuadUV(PoseStack.Pose pose, VertexConsumer consumer, int light, float alpha,
                            float nx, float ny, float nz,
                            float x1, float y1, float z1, float u1, float v1,
                            float x2, float y2, float z2, float u2, float v2,
                            float x3, float y3, float z3, float u3, float v3,
                            float x4, float y4, float z4, float u4, float v4) {
        consumer.m_252986_(pose.m_252922_(), x1, y1, z1).m_85950_(1f, 1f, 1f, alpha).m_7421_(u1, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        consumer.m_252986_(pose.m_252922_(), x2, y2, z2).m_85950_(1f, 1f, 1f, alpha).m_7421_(u2, v2).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        consumer.m_252986_(pose.m_252922_(), x3, y3, z3).m_85950_(1f, 1f, 1f, alpha).m_7421_(u3, v3).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        consumer.m_252986_(pose.m_252922_(), x4, y4, z4).m_85950_(1f, 1f, 1f, alpha).m_7421_(u4, v4).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }
}
