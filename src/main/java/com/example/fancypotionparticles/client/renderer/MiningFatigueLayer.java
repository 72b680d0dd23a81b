/*
 * Renders small textured rock boxes on both arms of a player who has the effect this layer checks.
 * Over the effect's last 20 ticks the rocks fade out and swell slightly. The render override
 * computes one alpha and one scale. For each arm it applies that arm part's transform and a
 * uniform scale, and renderArmRocks then lays out two to four rocks. renderRock positions and
 * rotates each rock and passes it to renderMapped3DBox, which maps the six faces onto a box-UV net
 * in a 64x64 texture; drawQuad writes the vertices. Nothing is kept between frames: all motion
 * comes from ageInTicks and limb swing.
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

public class MiningFatigueLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public static final ResourceLocation MINING_FATIGUE_TEXTURE =
            new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_mining_fatigue.png");

    public MiningFatigueLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                        AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick,
                        float ageInTicks, float netHeadYaw, float headPitch) {

        if (!FancyPotionParticlesConfig.ENABLE_MINING_FATIGUE.get()) return;
        if (!player.m_21023_(MobEffects.f_19599_)) return;

        MobEffectInstance instance = player.m_21124_(MobEffects.f_19599_);
        if (instance == null) return;

        int duration = instance.m_19557_();
        int amp = instance.m_19564_();

        float scale = 1.0f;
        float alpha = 1.0f;

        // partialTick smooths the fade between ticks. Duration 10 with partialTick 0.5 gives
        // progress (20 - 10 + 0.5) / 20 = 0.525, so scale is 1.063 and alpha 0.475. Duration 20
        // with partialTick 0 gives progress 0. Duration 0 clamps progress to 1, giving alpha 0.
        if (duration >= 0 && duration <= 20) {
            float progress = (20f - duration + partialTick) / 20f;
            progress = Math.min(1.0f, Math.max(0.0f, progress));
            scale = 1.0f + (progress * 0.12f);
            alpha = 1.0f - progress;
        }
        alpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();

        // Skips drawing when fully faded, or when the configured base alpha is zero or negative.
        if (alpha <= 0.0f) return;

        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110473_(MINING_FATIGUE_TEXTURE));

        // Compares the model type string to "slim" to choose the narrower x bounds used in
        // renderArmRocks.
        boolean isSlim = player.m_108564_().equals("slim");
        // Each amplifier level adds 15% on top of the fade swell. Amp 2 gives 1.3 at full duration
        // and can reach 1.3 * 1.12 = 1.456 in the final tick.
        float rockScale = scale * (1.0f + amp * 0.15f);

        // Each arm gets its own pushed pose, so its part transform and scale don't leak into the
        // other arm. The first pass uses isRight true, and the second uses false.
        poseStack.m_85836_();
        this.m_117386_().f_102811_.m_104299_(poseStack);
        poseStack.m_85841_(rockScale, rockScale, rockScale);
        renderArmRocks(poseStack, buffer, packedLight, alpha, isSlim, true, ageInTicks, limbSwing, limbSwingAmount, amp);
        poseStack.m_85849_();

        poseStack.m_85836_();
        this.m_117386_().f_102812_.m_104299_(poseStack);
        poseStack.m_85841_(rockScale, rockScale, rockScale);
        renderArmRocks(poseStack, buffer, packedLight, alpha, isSlim, false, ageInTicks, limbSwing, limbSwingAmount, amp);
        poseStack.m_85849_();
    }

    /**
     * Lays out rocks in one arm's local space. The arm's x span gives its centre cx: ±0.125 for
     * wide arms. Slim arms use a 0.1875-wide span shifted toward one side, so cx is -0.03125 for
     * the right arm and 0.03125 for the left. sideSign mirrors the offsets and the Y and Z angles
     * between arms. Two rocks are always drawn; amp >= 1 adds a third and amp >= 2 adds a fourth.
     */
    public static void renderArmRocks(PoseStack poseStack, VertexConsumer buffer, int light, float alpha,
                                      boolean isSlim, boolean isRight, float age, float limbSwing, float limbSwingAmount, int amp) {
        float ax1, ax2;
        if (isSlim) {
            ax1 = isRight ? -0.125f : -0.0625f;
            ax2 = isRight ? 0.0625f : 0.125f;
        } else {
            ax1 = -0.125f;
            ax2 = 0.125f;
        }
        float cx = (ax1 + ax2) / 2.0f;
        float sideSign = isRight ? -1.0f : 1.0f;

        // Four slow drifts with different rates and phases, each under 0.01 units. They are reused
        // across rocks in different combinations, so the rocks don't move together.
        float b1 = (float) Math.sin(age * 0.045f) * 0.008f;
        float b2 = (float) Math.cos(age * 0.052f + 1.5f) * 0.006f;
        float b3 = (float) Math.sin(age * 0.038f + 3.0f) * 0.007f;
        float b4 = (float) Math.cos(age * 0.06f + 4.5f) * 0.005f;

        // Sway angles in degrees. At limbSwingAmount 1 they reach ±10 and ±8; with no swing amount
        // they are zero.
        float swayY = (float) Math.sin(limbSwing * 0.55f) * limbSwingAmount * 10.0f;
        float swayZ = (float) Math.cos(limbSwing * 0.55f) * limbSwingAmount * 8.0f;

        // Example for a wide right arm: cx is 0 and sideSign is -1, so rx1 = -(0.06 + b1), about
        // -0.06, which puts the rock on the negative-x side.
        float rx1 = cx + sideSign * (0.060f + b1);
        renderRock(poseStack, buffer, light, alpha, rx1, 0.45f + b2, 0.0f,
                10.0f, -15.0f * sideSign + swayY, 5.0f * sideSign + swayZ,
                5.0f, 6.0f, 5.0f,
                0, 0);

        float rx2 = cx + sideSign * (0.070f + b3);
        renderRock(poseStack, buffer, light, alpha, rx2, 0.22f + b1, -0.04f + b4,
                -15.0f, -45.0f * sideSign + swayY * 1.2f, -12.0f * sideSign,
                4.0f, 4.0f, 4.0f,
                8, 16);

        if (amp >= 1) {
            renderRock(poseStack, buffer, light, alpha, cx, 0.68f + b4, 0.02f + b1,
                    5.0f, 20.0f * sideSign + swayY * 0.8f, 0.0f + swayZ * 0.5f,
                    5.0f, 4.0f, 5.0f,
                    16, 0);
        }

        // The fourth rock reuses b2 in both x and z, so those two offsets drift together.
        if (amp >= 2) {
            float rx4 = cx + sideSign * (0.080f + b2);
            renderRock(poseStack, buffer, light, alpha, rx4, 0.52f + b3, -0.05f + b2,
                    25.0f, 35.0f * sideSign + swayY, -30.0f * sideSign + swayZ,
                    3.0f, 3.0f, 3.0f,
                    24, 24);
        }
    }

    /**
     * Translates to (cx, cy, cz), then rotates about X, Y and Z in that order, skipping zero
     * angles. It then draws a box centred on that point. Sizes are in texture pixels: a 5-pixel
     * rock becomes 5/16 = 0.3125 units. The same sizes, cast to int, set the UV layout.
     */
    private static void renderRock(PoseStack poseStack, VertexConsumer buffer, int light, float alpha,
                                   float cx, float cy, float cz,
                                   float rx, float ry, float rz,
                                   float sizeX, float sizeY, float sizeZ,
                                   int texU, int texV) {
        poseStack.m_85836_();
        poseStack.m_252880_(cx, cy, cz);
        if (rx != 0) poseStack.m_252781_(Axis.f_252529_.m_252977_(rx));
        if (ry != 0) poseStack.m_252781_(Axis.f_252436_.m_252977_(ry));
        if (rz != 0) poseStack.m_252781_(Axis.f_252403_.m_252977_(rz));

        float dx = sizeX / 16.0f;
        float dy = sizeY / 16.0f;
        float dz = sizeZ / 16.0f;

        renderMapped3DBox(poseStack, buffer, light, 1.0f, 1.0f, 1.0f, alpha,
                texU, texV,
                (int) sizeX, (int) sizeY, (int) sizeZ,
                -dx / 2.0f, dx / 2.0f,
                -dy / 2.0f, dy / 2.0f,
                -dz / 2.0f, dz / 2.0f,
                false);

        poseStack.m_85849_();
    }

    /**
     * Maps the box onto a box-UV net starting at (texU, texV) in pixels. The top and bottom faces
     * take the first dz rows. The side strip below them runs right, front, left and back, covering
     * 2*(dz+dx) columns and dy rows. For a 5x6x5 rock at (0, 0), the u ranges are right 0..5,
     * front 5..10, left 10..15 and back 15..20, and the sides use v 5..11. The two Y faces are
     * drawn at 90% alpha.
     */
    private static void renderMapped3DBox(PoseStack poseStack, VertexConsumer buffer, int light,
                                          float r, float g, float b, float alpha,
                                          int texU, int texV,
                                          int sizeX, int sizeY, int sizeZ,
                                          float x1, float x2,
                                          float y1, float y2,
                                          float z1, float z2,
                                          boolean mirror) {
        PoseStack.Pose pose = poseStack.m_85850_();
        float u = texU;
        float v = texV;
        float dx = sizeX;
        float dy = sizeY;
        float dz = sizeZ;

        float uRightMin = u;
        float uRightMax = u + dz;
        float uFrontMin = u + dz;
        float uFrontMax = u + dz + dx;
        float uLeftMin = u + dz + dx;
        float uLeftMax = u + dz + dx + dz;
        float uBackMin = u + dz + dx + dz;
        float uBackMax = u + dz + dx + dz + dx;

        float uTopMin = u + dz;
        float uTopMax = u + dz + dx;
        float uBottomMin = u + dz + dx;
        float uBottomMax = u + dz + 2.0f * dx;

        // Swaps the right and left ranges and reverses each one. It also reverses the front, back,
        // top and bottom ranges in place, so every face's texture flips horizontally.
        if (mirror) {
            float tempRightMin = uRightMin;
            float tempRightMax = uRightMax;
            uRightMin = uLeftMax;
            uRightMax = uLeftMin;
            uLeftMin = tempRightMax;
            uLeftMax = tempRightMin;

            float temp = uFrontMin;
            uFrontMin = uFrontMax;
            uFrontMax = temp;

            temp = uBackMin;
            uBackMin = uBackMax;
            uBackMax = temp;

            temp = uTopMin;
            uTopMin = uTopMax;
            uTopMax = temp;

            temp = uBottomMin;
            uBottomMin = uBottomMax;
            uBottomMax = temp;
        }

        // Top face (-Y)
        drawQuad(pose, buffer, light, r, g, b, alpha * 0.9f, 0, -1, 0,
                x1, y1, z1, uTopMin / 64f, (v + dz)/64f,
                x2, y1, z1, uTopMax / 64f, (v + dz)/64f,
                x2, y1, z2, uTopMax / 64f, v/64f,
                x1, y1, z2, uTopMin / 64f, v/64f);

        // Bottom face (+Y)
        drawQuad(pose, buffer, light, r, g, b, alpha * 0.9f, 0, 1, 0,
                x1, y2, z2, uBottomMin / 64f, (v + dz)/64f,
                x2, y2, z2, uBottomMax / 64f, (v + dz)/64f,
                x2, y2, z1, uBottomMax / 64f, v/64f,
                x1, y2, z1, uBottomMin / 64f, v/64f);

        // Right face (+X)
        drawQuad(pose, buffer, light, r, g, b, alpha, 1, 0, 0,
                x2, y2, z2, uRightMin / 64f, (v + dz + dy)/64f,
                x2, y2, z1, uRightMax / 64f, (v + dz + dy)/64f,
                x2, y1, z1, uRightMax / 64f, (v + dz)/64f,
                x2, y1, z2, uRightMin / 64f, (v + dz)/64f);

        // Front face (+Z)
        drawQuad(pose, buffer, light, r, g, b, alpha, 0, 0, 1,
                x1, y2, z2, uFrontMin / 64f, (v + dz + dy)/64f,
                x2, y2, z2, uFrontMax / 64f, (v + dz + dy)/64f,
                x2, y1, z2, uFrontMax / 64f, (v + dz)/64f,
                x1, y1, z2, uFrontMin / 64f, (v + dz)/64f);

        // Left face (-X)
        drawQuad(pose, buffer, light, r, g, b, alpha, -1, 0, 0,
                x1, y2, z1, uLeftMin / 64f, (v + dz + dy)/64f,
                x1, y2, z2, uLeftMax / 64f, (v + dz + dy)/64f,
                x1, y1, z2, uLeftMax / 64f, (v + dz)/64f,
                x1, y1, z1, uLeftMin / 64f, (v + dz)/64f);

        // Back face (-Z)
        drawQuad(pose, buffer, light, r, g, b, alpha, 0, 0, -1,
                x2, y2, z1, uBackMin / 64f, (v + dz + dy)/64f,
                x1, y2, z1, uBackMax / 64f, (v + dz + dy)/64f,
                x1, y1, z1, uBackMax / 64f, (v + dz)/64f,
                x2, y1, z1, uBackMin / 64f, (v + dz)/64f);
    }

    /**
     * Writes one quad's four vertices in the caller's order, which sets the winding. Positions go
     * through the pose's position matrix and normals through its normal matrix. Each vertex also
     * carries the colour, UV, the OverlayTexture constant and the given light.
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
}
