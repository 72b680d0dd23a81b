/*
 * Draws a pole with a hanging fabric panel on the player model, built from axis-aligned boxes
 * written into one vertex buffer. The render callback checks a config flag and the player check
 * for MobEffects.f_19594_. It then derives an alpha that fades over the effect's last 20 ticks and
 * a scale from amp. Next it stacks transforms in order: the f_102810_ part, a fixed offset, the
 * scale, a handle, a pivot with two sway rotations, the pole pieces, and the fabric under its own
 * wind rotation. renderSimpleBox and renderBannerFabric split bounds into six faces and pass each
 * to drawQuad, which writes four vertices.
 */
package com.example.fancypotionparticles.client.renderer;

import com.example.fancypotionparticles.config.FancyPotionParticlesConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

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
 * Ozdobny baner na drazku dla Bad Omen:
 * - zanika w ostatniej sekundzie efektu,
 * - material faluje na wietrze,
 * - drazek lekko kolysze sie od ruchu i obrotu gracza,
 * - rozmiar rosnie z poziomem efektu.
 */
public class BadOmenBannerLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public static final ResourceLocation BANNER_TEXTURE =
            new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_bad_omen.png");

    public BadOmenBannerLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                        AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // This gate and the alpha check below both return before m_85836_, so the pose stack is
        // untouched on every early exit.
        if (!FancyPotionParticlesConfig.ENABLE_BAD_OMEN.get()) return;
        if (!player.m_21023_(MobEffects.f_19594_)) return;

        float alpha = 1.0f;
        int amp = 0;
        // amp stays 0 when no instance is returned, which gives a banner scale of exactly 1.
        MobEffectInstance instance = player.m_21124_(MobEffects.f_19594_);
        if (instance != null) {
            amp = instance.m_19564_();
        }
        // Only remaining values 0 to 20 inclusive fade; a negative value skips the fade. Example:
        // remaining 10 with partialTick 0.5 gives progress (20 − 10 + 0.5) / 20 = 0.525 and alpha
        // 0.475. Remaining 20 with partialTick 0 gives alpha 1, so the fade starts without a jump.
        if (instance != null && instance.m_19557_() >= 0 && instance.m_19557_() <= 20) {
            float progress = (20.0f - instance.m_19557_() + partialTick) / 20.0f;
            // The clamp keeps alpha inside 0..1. Without it partialTick at a remaining duration
            // of 0 would give alpha below 0.
            progress = Math.min(1.0f, Math.max(0.0f, progress));
            alpha = 1.0f - progress;
        }
        // The configured factor scales every stage of the fade. A factor of 0 or below makes the
        // check below skip drawing.
        alpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();
        if (alpha <= 0.0f) return;

        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110473_(BANNER_TEXTURE));
        // Matched by the final m_85849_; the pair around the fabric nests inside it.
        poseStack.m_85836_();
        // Trzymaj banner przy tulowiu gracza.
        this.m_117386_().f_102810_.m_104299_(poseStack);

        // partialTick is added so the idle and wind sines advance smoothly between ticks instead
        // of stepping once per tick.
        float age = player.f_19797_ + partialTick;

        // Subtelna animacja zależna od ruchu gracza.
        float speed = Math.min(1.0f, limbSwingAmount);
        // Only the upper bound of limbSwingAmount is clamped. For speed between 0 and 1, the lean,
        // bob and idle terms keep poleSwayX between −0.015 and 0.185.
        float walkPitch = speed * 0.12f;
        float bobPitch = (float) Math.sin(limbSwing * 1.2f) * speed * 0.05f;
        float idlePitch = (float) Math.sin(age * 0.04f) * 0.015f;
        float poleSwayX = walkPitch + bobPitch + idlePitch;

        // Subtelny roll zaleznie od obrotu i ruchu, bez gwaltownych przeskokow.
        float bodyYawDelta = player.f_20883_ - player.f_20884_;
        // Example: a difference of 40 is capped at 12, and 12° becomes 0.2094 × −0.25 = −0.0524.
        // The roll therefore has the opposite sign to the difference and stays within about 0.052
        // from this term.
        bodyYawDelta = Math.max(-12.0f, Math.min(12.0f, bodyYawDelta));
        float rotRoll = (float) Math.toRadians(bodyYawDelta) * -0.25f;
        // bobPitch uses sin and walkRoll uses cos of the same limbSwing * 1.2, so the pitch and
        // roll peaks fall a quarter cycle apart.
        float walkRoll = (float) Math.cos(limbSwing * 1.2f) * speed * 0.05f;
        float poleSwayZ = rotRoll + walkRoll;

        // Przesuniecie na wysokosc piersi.
        poseStack.m_252880_(0.0f, 0.25f, 0.125f);
        // The scale comes after the fixed offset, so that offset stays put. Every later box and
        // translate, including the 0.145 pivot shift, grows with amp; amp 2 gives 1.3.
        float bannerScale = 1.0f + amp * 0.15f;
        poseStack.m_85841_(bannerScale, bannerScale, bannerScale);

        // Uchwyt (cienki prostopadloscian 3D).
        renderSimpleBox(
                poseStack, buffer, packedLight,
                0.85f, 0.85f, 0.85f, alpha,
                -0.03f, 0.03f, -0.02f, 0.02f, 0.0f, 0.145f,
                0.0f, 0.0f, 0.390625f);

        // Obracamy drążek i chorągiew jako jeden element.
        poseStack.m_252880_(0.0f, 0.0f, 0.145f);
        // Both rotations follow the pivot shift, so the pole, crossbar, tabs, rings and fabric
        // swing together about the handle's end while the handle stays still.
        poseStack.m_252781_(Axis.f_252529_.m_252961_(poleSwayX));
        poseStack.m_252781_(Axis.f_252403_.m_252961_(poleSwayZ));

        // Drazek.
        float pw = 0.025f;
        // The pole is 0.05 thick and runs from y −1.55 to 0.30 around the pivot. The crossbar
        // after it is 0.005 wider on each x side, so its ±X faces lie outside the pole's rather
        // than in the same planes.
        renderSimpleBox(
                poseStack, buffer, packedLight,
                1.0f, 1.0f, 1.0f, alpha,
                -pw, pw, -1.55f, 0.30f, -pw, pw,
                0.0f, 0.0f, 0.390625f);
        // Poprzeczka na koncu drazka.
        renderSimpleBox(
                poseStack, buffer, packedLight,
                1.0f, 1.0f, 1.0f, alpha,
                -pw - 0.005f, pw + 0.005f, -1.53f, -1.48f, -pw, 0.36f,
                0.0f, 0.0f, 0.390625f);
        // Lapki laczace poprzeczke z materialem.
        renderSimpleBox(
                poseStack, buffer, packedLight,
                0.95f, 0.90f, 0.85f, alpha,
                -0.008f, 0.008f, -1.48f, -1.42f, 0.08f, 0.10f,
                0.50f, 0.0f, 0.390625f);
        // The tabs bridge from the crossbar's edge at y −1.48 to −1.42, where the fabric's top
        // edge is placed, at z 0.08, 0.20 and 0.32. With u starting at 0.5, they sample the same
        // texture half as the fabric.
        renderSimpleBox(
                poseStack, buffer, packedLight,
                0.95f, 0.90f, 0.85f, alpha,
                -0.008f, 0.008f, -1.48f, -1.42f, 0.20f, 0.22f,
                0.50f, 0.0f, 0.390625f);
        renderSimpleBox(
                poseStack, buffer, packedLight,
                0.95f, 0.90f, 0.85f, alpha,
                -0.008f, 0.008f, -1.48f, -1.42f, 0.32f, 0.34f,
                0.50f, 0.0f, 0.390625f);

        // Ozdobne obrecze wzdluz drazka.
        renderSimpleBox(
                poseStack, buffer, packedLight,
                0.95f, 0.90f, 0.85f, alpha,
                -0.008f, 0.008f, -1.30f, -1.27f, 0.0f, 0.04f,
                0.50f, 0.0f, 0.390625f);
        // The rings step 0.30 along the pole and are each 0.03 long. They reach 0.015 past the
        // pole's +Z face only.
        renderSimpleBox(
                poseStack, buffer, packedLight,
                0.95f, 0.90f, 0.85f, alpha,
                -0.008f, 0.008f, -1.00f, -0.97f, 0.0f, 0.04f,
                0.50f, 0.0f, 0.390625f);
        renderSimpleBox(
                poseStack, buffer, packedLight,
                0.95f, 0.90f, 0.85f, alpha,
                -0.008f, 0.008f, -0.70f, -0.67f, 0.0f, 0.04f,
                0.50f, 0.0f, 0.390625f);
        renderSimpleBox(
                poseStack, buffer, packedLight,
                0.95f, 0.90f, 0.85f, alpha,
                -0.008f, 0.008f, -0.40f, -0.37f, 0.0f, 0.04f,
                0.50f, 0.0f, 0.390625f);

        // Material baneru z lekkim falowaniem na boki.
        float windWave = (float) Math.sin(age * 0.22f) * 0.14f;
        poseStack.m_85836_();
        // The fabric's y range 0..1.20 becomes −1.42..−0.22 in the pole frame, and its z range
        // 0..0.32 becomes 0.04..0.36, ending where the crossbar ends. windWave swings ±0.14 about
        // this point with a period of about 28.6 ticks (2π / 0.22).
        poseStack.m_252880_(0.0f, -1.42f, 0.04f);
        poseStack.m_252781_(Axis.f_252436_.m_252961_(windWave));
        renderBannerFabric(
                poseStack, buffer, packedLight,
                -0.006f, 0.006f, 0.0f, 1.20f, 0.0f, 0.32f, alpha);
        poseStack.m_85849_();

        poseStack.m_85849_();
    }

    /**
     * Each of the six faces starts its UVs at (u1, v1) and extends by its edge lengths times
     * scale, so bigger boxes cover proportionally more texture. Example: the pole's 1.85 height ×
     * 0.390625 spans 0.7227 in v. The pose is read once and shared by all faces.
     */
    private static void renderSimpleBox(PoseStack poseStack, VertexConsumer buffer, int light,
                                        float r, float g, float b, float alpha,
                                        float x1, float x2, float y1, float y2, float z1, float z2,
                                        float u1, float v1, float scale) {
        PoseStack.Pose pose = poseStack.m_85850_();

        // Callers pass the lower bound first; swapping a pair makes that span negative and flips
        // the texture direction on the faces that use it.
        float dxScale = (x2 - x1) * scale;
        float dyScale = (y2 - y1) * scale;
        float dzScale = (z2 - z1) * scale;

        // Dol
        drawQuad(pose, buffer, light, r, g, b, alpha, 0, -1, 0,
                x1, y1, z1, u1, v1,
                x2, y1, z1, u1 + dxScale, v1,
                x2, y1, z2, u1 + dxScale, v1 + dzScale,
                x1, y1, z2, u1, v1 + dzScale);

        // Gora
        drawQuad(pose, buffer, light, r, g, b, alpha, 0, 1, 0,
                x1, y2, z2, u1, v1 + dzScale,
                x2, y2, z2, u1 + dxScale, v1 + dzScale,
                x2, y2, z1, u1 + dxScale, v1,
                x1, y2, z1, u1, v1);

        // Prawy (+X)
        drawQuad(pose, buffer, light, r, g, b, alpha, 1, 0, 0,
                x2, y2, z2, u1, v1 + dyScale,
                x2, y2, z1, u1 + dzScale, v1 + dyScale,
                x2, y1, z1, u1 + dzScale, v1,
                x2, y1, z2, u1, v1);

        // Przod (+Z)
        drawQuad(pose, buffer, light, r, g, b, alpha, 0, 0, 1,
                x1, y2, z2, u1, v1 + dyScale,
                x2, y2, z2, u1 + dxScale, v1 + dyScale,
                x2, y1, z2, u1 + dxScale, v1,
                x1, y1, z2, u1, v1);

        // Lewy (-X)
        drawQuad(pose, buffer, light, r, g, b, alpha, -1, 0, 0,
                x1, y2, z1, u1, v1 + dyScale,
                x1, y2, z2, u1 + dzScale, v1 + dyScale,
                x1, y1, z2, u1 + dzScale, v1,
                x1, y1, z1, u1, v1);

        // Tyl (-Z)
        drawQuad(pose, buffer, light, r, g, b, alpha, 0, 0, -1,
                x2, y2, z1, u1, v1 + dyScale,
                x1, y2, z1, u1 + dxScale, v1 + dyScale,
                x1, y1, z1, u1 + dxScale, v1,
                x2, y1, z1, u1, v1);
    }

    /**
     * Writes one quad as four vertices in argument order, each with the same tint, alpha, overlay
     * value, light and normal; only position and UV vary. Position and normal are each passed with
     * a value read from pose, so the quad follows the caller's transforms.
     */
    private static void drawQuad(PoseStack.Pose pose, VertexConsumer buffer, int light,
                                 float r, float g, float b, float alpha,
                                 float nx, float ny, float nz,
                                 float x1, float y1, float z1, float u1, float v1,
                                 float x2, float y2, float z2, float u2, float v2,
                                 float x3, float y3, float z3, float u3, float v3,
                                 float x4, float y4, float z4, float u4, float v4) {
        buffer.m_252986_(pose.m_252922_(), x1, y1, z1)
                .m_85950_(r, g, b, alpha)
                .m_7421_(u1, v1)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), nx, ny, nz)
                .m_5752_();

        buffer.m_252986_(pose.m_252922_(), x2, y2, z2)
                .m_85950_(r, g, b, alpha)
                .m_7421_(u2, v2)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), nx, ny, nz)
                .m_5752_();

        buffer.m_252986_(pose.m_252922_(), x3, y3, z3)
                .m_85950_(r, g, b, alpha)
                .m_7421_(u3, v3)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), nx, ny, nz)
                .m_5752_();

        buffer.m_252986_(pose.m_252922_(), x4, y4, z4)
                .m_85950_(r, g, b, alpha)
                .m_7421_(u4, v4)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), nx, ny, nz)
                .m_5752_();
    }

    /**
     * Unlike renderSimpleBox, every face maps the full range u 0.5 to 1, v 0 to 1 whatever its
     * size, and the tint is fixed at white. With the bounds passed in, x spans only 0.012 against
     * y 1.20 and z 0.32, so the ±X faces are the large ones.
     */
    private static void renderBannerFabric(PoseStack poseStack, VertexConsumer buffer, int light,
                                           float x1, float x2, float y1, float y2, float z1, float z2, float alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();

        // Prawa polowa tekstury.
        float u1 = 0.50f;
        float u2 = 1.00f;
        float v1 = 0.0f;
        float v2 = 1.0f;

        // Przód (+Z)
        drawQuad(pose, buffer, light, 1.0f, 1.0f, 1.0f, alpha, 0, 0, 1,
                x1, y2, z2, u1, v2,
                x2, y2, z2, u2, v2,
                x2, y1, z2, u2, v1,
                x1, y1, z2, u1, v1);

        // Tył (-Z)
        drawQuad(pose, buffer, light, 1.0f, 1.0f, 1.0f, alpha, 0, 0, -1,
                x2, y2, z1, u1, v2,
                x1, y2, z1, u2, v2,
                x1, y1, z1, u2, v1,
                x2, y1, z1, u1, v1);

        // Dol
        drawQuad(pose, buffer, light, 1.0f, 1.0f, 1.0f, alpha, 0, -1, 0,
                x1, y1, z1, u1, v1,
                x2, y1, z1, u2, v1,
                x2, y1, z2, u2, v2,
                x1, y1, z2, u1, v2);

        // Góra
        drawQuad(pose, buffer, light, 1.0f, 1.0f, 1.0f, alpha, 0, 1, 0,
                x1, y2, z2, u1, v2,
                x2, y2, z2, u2, v2,
                x2, y2, z1, u2, v1,
                x1, y2, z1, u1, v1);

        // Lewy (-X)
        drawQuad(pose, buffer, light, 1.0f, 1.0f, 1.0f, alpha, -1, 0, 0,
                x1, y2, z1, u1, v2,
                x1, y2, z2, u2, v2,
                x1, y1, z2, u2, v1,
                x1, y1, z1, u1, v1);

        // Prawy (+X)
        drawQuad(pose, buffer, light, 1.0f, 1.0f, 1.0f, alpha, 1, 0, 0,
                x2, y2, z2, u1, v2,
                x2, y2, z1, u2, v2,
                x2, y1, z1, u2, v1,
                x2, y1, z2, u1, v1);
    }
}
