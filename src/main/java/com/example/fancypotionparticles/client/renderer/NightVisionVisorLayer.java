/*
 * Draws a textured scouter on the player's head while night vision is active and the config switch
 * allows it. The render method checks the switch and the effect, derives a scale and alpha from
 * the effect's remaining ticks, and moves the pose into the parent model's part space.
 * renderScouter then builds a band, an arm, a lens and a moving scan line out of quads, each
 * emitted through drawQuadUV. The lens gets its own nested pose entry, which is popped before the
 * outer one.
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

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class NightVisionVisorLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * One sheet holds every piece: the band samples u 0–0.4, v 0–0.4; the arm u 0–0.4, v 0–0.2;
     * the lens u 0.5–1; the scan line u 0–0.5, v 0.859–0.953.
     */
    private static final ResourceLocation SCOUTER_TEXTURE = new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_scouter.png");

    public NightVisionVisorLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!FancyPotionParticlesConfig.ENABLE_NIGHT_VISION.get()) return;
        if (!player.m_21023_(MobEffects.f_19611_)) return;
        
        MobEffectInstance instance = player.m_21124_(MobEffects.f_19611_);
        // Guards against the effect being reported as present but its instance lookup returning
        // null.
        if (instance == null) return;

        int duration = instance.m_19557_();
        float scale = 1.0f;
        float alpha = 1.0f;
        
        // Over the last 20 ticks the visor grows and fades out
        if (duration >= 0 && duration <= 20) {
            // Example: duration 10, partialTick 0.5 gives progress 10.5/20 = 0.525, so scale
            // 1.2625 and alpha 0.475. Duration 0 with partialTick 1 gives 1.05, which is clamped
            // to 1, giving scale 1.5 and alpha 0. A negative duration skips this block, leaving
            // full size and alpha.
            float progress = (20.0f - duration + partialTick) / 20.0f;
            progress = Math.min(1.0f, Math.max(0.0f, progress));
            scale = 1.0f + progress * 0.5f;
            alpha = 1.0f - progress;
        }
        // The config factor scales every piece; vertices are still emitted when the result is 0.
        alpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();

        poseStack.m_85836_();
        this.m_117386_().m_5585_().m_104299_(poseStack);
        // The translation comes before the scale, so the fade-out growth is centred on this
        // shifted origin.
        poseStack.m_252880_(0.0F, -0.25F, 0.0F);
        poseStack.m_85841_(scale, scale, scale);
        
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110473_(SCOUTER_TEXTURE));
        renderScouter(poseStack, buffer, packedLight, ageInTicks, partialTick, alpha);
        
        poseStack.m_85849_();
    }

    private void renderScouter(PoseStack poseStack, VertexConsumer buffer, int light, float ageInTicks, float partialTick, float alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        pose.m_252943_();
        
        // Band
        float x1 = -0.28F, x2 = -0.25F;
        float y1 = 0.0f, y2 = 0.12f;
        float z1 = -0.06f, z2 = 0.06f;

        // Band box, 0.03 by 0.12 by 0.12; its face at y2 is drawn at 80% alpha.
        drawQuadUV(pose, buffer, light, alpha, 0, 0, 1, x1, y2, z1, 0, 0.4f, x2, y2, z1, 0.2f, 0.4f, x2, y1, z1, 0.2f, 0, x1, y1, z1, 0, 0);
        drawQuadUV(pose, buffer, light, alpha, 0, 0, -1, x2, y2, z2, 0.2f, 0.4f, x1, y2, z2, 0.4f, 0.4f, x1, y1, z2, 0.4f, 0, x2, y1, z2, 0.2f, 0);
        drawQuadUV(pose, buffer, light, alpha, -1, 0, 0, x1, y2, z2, 0, 0.4f, x1, y2, z1, 0.2f, 0.4f, x1, y1, z1, 0.2f, 0, x1, y1, z2, 0, 0);
        drawQuadUV(pose, buffer, light, alpha, 1, 0, 0, x2, y2, z1, 0, 0.4f, x2, y2, z2, 0.2f, 0.4f, x2, y1, z2, 0.2f, 0, x2, y1, z1, 0, 0);
        drawQuadUV(pose, buffer, light, alpha, 0, 1, 0, x1, y1, z1, 0, 0, x2, y1, z1, 0.2f, 0, x2, y1, z2, 0.2f, 0.4f, x1, y1, z2, 0, 0.4f);
        drawQuadUV(pose, buffer, light, alpha * 0.8f, 0, -1, 0, x1, y2, z2, 0, 0.4f, x2, y2, z2, 0.2f, 0.4f, x2, y2, z1, 0.2f, 0, x1, y2, z1, 0, 0);

        // Lens arm
        float x1b = -0.26F, x2b = -0.25F;
        float y1b = 0.02f, y2b = 0.06f;
        float z1b = -0.24f, z2b = -0.06f;

        // The arm runs in Z from the band's face at -0.06 out to -0.24, and only its four long
        // sides are drawn, not its two ends.
        drawQuadUV(pose, buffer, light, alpha, -1, 0, 0, x1b, y2b, z2b, 0, 0.2f, x1b, y2b, z1b, 0.4f, 0.2f, x1b, y1b, z1b, 0.4f, 0, x1b, y1b, z2b, 0, 0);
        drawQuadUV(pose, buffer, light, alpha, 1, 0, 0, x2b, y2b, z1b, 0, 0.2f, x2b, y2b, z2b, 0.4f, 0.2f, x2b, y1b, z2b, 0.4f, 0, x2b, y1b, z1b, 0, 0);
        drawQuadUV(pose, buffer, light, alpha, 0, 1, 0, x1b, y1b, z1b, 0, 0, x2b, y1b, z1b, 0.4f, 0, x2b, y1b, z2b, 0.4f, 0.2f, x1b, y1b, z2b, 0, 0.2f);
        drawQuadUV(pose, buffer, light, alpha * 0.8f, 0, -1, 0, x1b, y2b, z2b, 0, 0.2f, x2b, y2b, z2b, 0.4f, 0.2f, x2b, y2b, z1b, 0.4f, 0, x1b, y2b, z1b, 0, 0);

        // Lens, positioned at the end of the arm
        poseStack.m_85836_();
        // Puts the origin at the arm's X centre (-0.255), its vertical middle (0.04) and its far
        // end (-0.24).
        poseStack.m_252880_(-0.255F, 0.04f, -0.24f);
        // Re-read after the push; the earlier pose would still hold the untranslated matrix.
        pose = poseStack.m_85850_();

        float x1l = 0.0f, x2l = 0.18f;
        float y1l = -0.08f, y2l = 0.08f;
        float zl = -0.015f;
        // Two coplanar faces with opposite winding and normals, 0.18 wide and 0.16 tall, at half
        // alpha.
        drawQuadUV(pose, buffer, light, alpha * 0.5f, 0, 0, 1, x1l, y2l, zl, 0.5f, 1.0f, x2l, y2l, zl, 1.0f, 1.0f, x2l, y1l, zl, 1.0f, 0, x1l, y1l, zl, 0.5f, 0);
        drawQuadUV(pose, buffer, light, alpha * 0.5f, 0, 0, -1, x2l, y2l, zl, 1.0f, 1.0f, x1l, y2l, zl, 0.5f, 1.0f, x1l, y1l, zl, 0.5f, 0, x2l, y1l, zl, 1.0f, 0);

        // Scan line sweeping up and down across the lens
        // The scan line oscillates within plus or minus 0.065 of the lens centre. Adding the
        // thickness reaches 0.077, which stays inside the lens half-height of 0.08.
        float scanY = (float)Math.sin(ageInTicks * 0.08f) * 0.065f;
        float laserThickness = 0.012f;
        float y1Line = scanY - laserThickness;
        float y2Line = scanY + laserThickness;
        // Offset 0.002 toward -Z so the line is not coplanar with the lens and does not flicker
        // against it.
        float zLine = zl - 0.002f;
        
        // Only one face is drawn; the sine repeats about every 78.5 ticks (2π / 0.08).
        drawQuadUV(pose, buffer, light, alpha * 0.95f, 0, 0, 1, x1l, y2Line, zLine, 0.0f, 0.953f, x2l, y2Line, zLine, 0.5f, 0.953f, x2l, y1Line, zLine, 0.5f, 0.859f, x1l, y1Line, zLine, 0.0f, 0.859f);

        poseStack.m_85849_();
    }

    /**
     * Emits the four corners in argument order with white vertex colour, so the texture shows
     * through scaled only by alpha. Every corner shares one normal, transformed by the pose's
     * normal matrix, and each uses the default overlay.
     */
    private void drawQuadUV(PoseStack.Pose pose, VertexConsumer buffer, int light, float alpha, float nx, float ny, float nz,
                           float x1, float y1, float z1, float u1, float v1,
                           float x2, float y2, float z2, float u2, float v2,
                           float x3, float y3, float z3, float u3, float v3,
                           float x4, float y4, float z4, float u4, float v4) {
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();

        buffer.m_252986_(matrix, x1, y1, z1)
              .m_85950_(1.0f, 1.0f, 1.0f, alpha)
              .m_7421_(u1, v1)
              .m_86008_(OverlayTexture.f_118083_)
              .m_85969_(light)
              .m_252939_(normal, nx, ny, nz)
              .m_5752_();

        buffer.m_252986_(matrix, x2, y2, z2)
              .m_85950_(1.0f, 1.0f, 1.0f, alpha)
              .m_7421_(u2, v2)
              .m_86008_(OverlayTexture.f_118083_)
              .m_85969_(light)
              .m_252939_(normal, nx, ny, nz)
              .m_5752_();

        buffer.m_252986_(matrix, x3, y3, z3)
              .m_85950_(1.0f, 1.0f, 1.0f, alpha)
              .m_7421_(u3, v3)
              .m_86008_(OverlayTexture.f_118083_)
              .m_85969_(light)
              .m_252939_(normal, nx, ny, nz)
              .m_5752_();

        buffer.m_252986_(matrix, x4, y4, z4)
              .m_85950_(1.0f, 1.0f, 1.0f, alpha)
              .m_7421_(u4, v4)
              .m_86008_(OverlayTexture.f_118083_)
              .m_85969_(light)
              .m_252939_(normal, nx, ny, nz)
              .m_5752_();
    }
}
