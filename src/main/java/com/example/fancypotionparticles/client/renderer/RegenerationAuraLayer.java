/*
 * Draws a halo and, when the effect amplifier is at least 1, a pair of flapping wings on a player,
 * built entirely from small textured boxes. m_6494_ checks the ENABLE_REGENERATION config and the
 * player's effect instance, then works out a fade, a scale and a pulsing alpha from the remaining
 * duration, BASE_MODEL_ALPHA and ageInTicks. It then positions the pose and draws the parts: the
 * halo through renderMapped3DBox directly, and the wings through the wing helpers and
 * renderFeather. renderMapped3DBox turns each box into six quads, and drawQuad writes each quad's
 * four vertices. Every part shares one VertexConsumer, one light value and one alpha for the
 * frame.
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
 * Renders a halo above the head and, from amplifier 1 upwards, a pair of feathered wings
 * on the back while the player has Regeneration. All parts are rendered as 3D box prisms
 * textured from a 64x64 texture.
 */
public class RegenerationAuraLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * The only texture used. renderMapped3DBox divides pixel coordinates by 64, so it assumes a
     * 64x64 image.
     */
    private static final ResourceLocation REGENERATION_TEXTURE = new ResourceLocation(
            "fancypotionparticles",
            "textures/particle/fancy_potion_regeneration.png");

    public RegenerationAuraLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            AbstractClientPlayer player,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch) {
        // The checks run from cheapest to most specific, so nothing is fetched from the player
        // when the config is off.
        if (!FancyPotionParticlesConfig.ENABLE_REGENERATION.get())
            return;
        if (!player.m_21023_(MobEffects.f_19605_))
            return;

        MobEffectInstance instance = player.m_21124_(MobEffects.f_19605_);
        // Guards against the effect lookup returning null even though the check before it passed.
        if (instance == null)
            return;

        // duration drives the end-of-effect fade below; amp decides whether wings are drawn and
        // how large and fast they are.
        int duration = instance.m_19557_();
        int amp = instance.m_19564_();
        float scale = 1.0F;
        float alpha = 1.0F;

        // Grow and fade out during the last second of the effect
        if (duration >= 0 && duration <= 20) {
            // partialTick makes the fade smooth between ticks. For example, duration 10 and
            // partialTick 0.5 give 10.5 / 20 = 0.525, so scale is 1.105 and alpha 0.475. At
            // duration 0 the value 1.025 clamps to 1, so alpha reaches 0. A negative duration
            // skips this block entirely.
            float progress = (20.0F - duration + partialTick) / 20.0F;
            progress = Math.min(1.0F, Math.max(0.0F, progress));
            scale = 1.0F + progress * 0.20F;
            alpha = 1.0F - progress;
        }
        // The config factor applies on top of the fade, so a factor of 0 hides everything through
        // the check below.
        alpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();

        // Exits before the buffer is requested or the pose is changed, so an invisible aura costs
        // no vertices.
        if (alpha <= 0.0F)
            return;

        float age = ageInTicks;
        // sin keeps pulse between 0.76 and 1.0, so the aura gently breathes in opacity even when
        // alpha is 1.
        float pulse = 0.88F + 0.12F * (float) Math.sin(age * 0.10F);
        float renderAlpha = alpha * pulse;
        int glowLight = 0xF000F0;

        // Fetched once and passed to every box, so halo and wings all draw with
        // REGENERATION_TEXTURE in the same render type.
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110473_(REGENERATION_TEXTURE));

        poseStack.m_85836_();
        this.m_117386_().m_5585_().m_104299_(poseStack);
        poseStack.m_252880_(0.0F, -0.62F, 0.0F);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(8.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-4.0F));
        // The angle grows with ageInTicks, so the halo turns continuously instead of sitting
        // still.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(age * 1.60F));
        // Only X and Z take the extra 4% sine wobble (0.864 to 0.936 at scale 1), so the ring
        // breathes in width while its thickness stays scale * 0.90.
        float haloScale = scale * 0.90F * (1.0F + 0.04F * (float) Math.sin(age * 0.08F));
        poseStack.m_85841_(haloScale, scale * 0.90F, haloScale);

        float y1 = -0.010F;
        float y2 = 0.010F;
        // The bar's texture block starts at pixel (0,0) and is 6 by 1 by 1. In renderMapped3DBox
        // this gives side rows 1 to 2, the front strip at u 1 to 7 and the back strip at u 8 to
        // 14.
        int u0 = 0;
        int v0 = 0;
        int w = 6;
        int h = 1;
        int d = 1;

        // The halo is made of four bars, one per side of a square
        for (int i = 0; i < 4; i++) {
            poseStack.m_85836_();
            // Each bar spans x -0.18 to 0.18 on the z -0.18 to -0.15 edge. Turning copies by 0,
            // 90, 180 and 270 about the same axis puts one on each side of a square.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(i * 90.0F));
            renderMapped3DBox(poseStack, buffer, glowLight, 1.0F, 1.0F, 1.0F, renderAlpha,
                    u0, v0, w, h, d, -0.180F, 0.180F, y1, y2, -0.180F, -0.150F, false);
            poseStack.m_85849_();
        }

        poseStack.m_85849_();

        // Amplifier 0 gets only the halo.
        if (amp >= 1) {
            poseStack.m_85836_();
            this.m_117386_().f_102810_.m_104299_(poseStack);
            poseStack.m_252880_(0.0F, 0.12F, 0.14F);
            // Each extra amplifier level adds 12%: amp 1 gives 1.0 and amp 3 gives 1.24, all
            // multiplied by the fade scale.
            float wingScale = scale * (1.0F + (amp - 1) * 0.12F);
            poseStack.m_85841_(wingScale, wingScale, wingScale);

            // Flapping speeds up with movement and amplifier. At amp 1 standing still this is 0.07
            // * 1.4 = 0.098; at amp 2 with limbSwingAmount 1 it is 0.15 * 1.8 = 0.27.
            float flapSpeed = (0.070F + limbSwingAmount * 0.080F) * (1.0F + amp * 0.40F);
            float flapAngle = (float) Math.sin(age * flapSpeed) * 11.0F;
            // Using cos puts the fan a quarter cycle out of step with the flap, so feathers spread
            // most while the flap passes through zero.
            float fanAngle = (float) Math.cos(age * flapSpeed) * 4.0F;
            // Folds both wings further back as limbSwingAmount grows, up to 15 extra at a value of
            // 1.
            float runFold = limbSwingAmount * 15.0F;

            poseStack.m_85836_();
            poseStack.m_252880_(0.18F, 0.0F, 0.0F);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-38.0F - flapAngle - runFold));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(-15.0F));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(2.0F));
            renderLeftWingDetailed(poseStack, buffer, glowLight, renderAlpha, fanAngle);
            poseStack.m_85849_();

            poseStack.m_85836_();
            poseStack.m_252880_(-0.18F, 0.0F, 0.0F);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(38.0F + flapAngle + runFold));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(15.0F));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(2.0F));
            renderRightWingDetailed(poseStack, buffer, glowLight, renderAlpha, fanAngle);
            poseStack.m_85849_();

            poseStack.m_85849_();
        }
    }

    /**
     * Three bone boxes step outward along +x, with texture blocks at v 8 and u 0, 8 and 20.
     * Feathers are then placed along them. Each feather's tilt uses a different fanAngle
     * multiplier, so outer feathers swing more than inner ones.
     */
    private static void renderLeftWingDetailed(PoseStack poseStack,
            VertexConsumer buffer, int light, float alpha,
            float fanAngle) {
        renderMapped3DBox(poseStack, buffer, light, 1.0F, 1.0F, 1.0F, alpha,
                0, 8, 2, 1, 1, 0.000F, 0.120F, 0.150F, 0.220F, -0.030F, 0.030F, false);
        renderMapped3DBox(poseStack, buffer, light, 1.0F, 1.0F, 1.0F, alpha,
                8, 8, 4, 1, 1, 0.080F, 0.330F, 0.180F, 0.250F, -0.020F, 0.020F, false);
        renderMapped3DBox(poseStack, buffer, light, 1.0F, 1.0F, 1.0F, alpha,
                20, 8, 4, 2, 1, 0.280F, 0.530F, 0.050F, 0.180F, -0.020F, 0.020F, false);

        // Outer feathers only: start away from the arm/back attachment and sweep outward.
        renderFeather(poseStack, buffer, light, alpha, 0.120F, 0.200F, 0.000F, 16.0F + fanAngle * 0.40F,
                24, 8, 0.000F, 0.480F, -0.040F, false);
        renderFeather(poseStack, buffer, light, alpha, 0.200F, 0.210F, -0.010F, 5.0F + fanAngle * 0.20F,
                16, 10, 0.000F, 0.600F, -0.040F, false);
        renderFeather(poseStack, buffer, light, alpha, 0.280F, 0.180F, 0.000F, -6.0F - fanAngle * 0.10F,
                16, 10, 0.000F, 0.650F, -0.040F, false);
        renderFeather(poseStack, buffer, light, alpha, 0.320F, 0.130F, 0.010F, -18.0F - fanAngle * 0.30F,
                16, 10, 0.000F, 0.600F, -0.040F, false);
        renderFeather(poseStack, buffer, light, alpha, 0.360F, 0.080F, 0.000F, -28.0F - fanAngle * 0.50F,
                24, 8, 0.000F, 0.500F, -0.040F, false);
        renderFeather(poseStack, buffer, light, alpha, 0.340F, 0.020F, -0.010F, -42.0F - fanAngle * 0.70F,
                32, 6, 0.000F, 0.400F, -0.040F, false);

        // A shorter inner row fills the gap near the base. The last feather has a fixed -10 tilt
        // and does not fan.
        renderFeather(poseStack, buffer, light, alpha, 0.180F, 0.120F, 0.020F, -22.0F - fanAngle * 0.40F,
                32, 6, 0.000F, 0.350F, -0.030F, false);
        renderFeather(poseStack, buffer, light, alpha, 0.240F, 0.080F, -0.020F, -10.0F,
                40, 8, 0.000F, 0.450F, -0.030F, false);
    }

    /**
     * Matches renderLeftWingDetailed with every x coordinate and tilt negated and mirror set. Any
     * change to one wing must be copied with flipped signs here, or the wings will no longer
     * match.
     */
    private static void renderRightWingDetailed(PoseStack poseStack,
            VertexConsumer buffer, int light, float alpha,
            float fanAngle) {
        renderMapped3DBox(poseStack, buffer, light, 1.0F, 1.0F, 1.0F, alpha,
                0, 8, 2, 1, 1, -0.120F, 0.000F, 0.150F, 0.220F, -0.030F, 0.030F, true);
        renderMapped3DBox(poseStack, buffer, light, 1.0F, 1.0F, 1.0F, alpha,
                8, 8, 4, 1, 1, -0.330F, -0.080F, 0.180F, 0.250F, -0.020F, 0.020F, true);
        renderMapped3DBox(poseStack, buffer, light, 1.0F, 1.0F, 1.0F, alpha,
                20, 8, 4, 2, 1, -0.530F, -0.280F, 0.050F, 0.180F, -0.020F, 0.020F, true);

        // Outer feathers only: start away from the arm/back attachment and sweep outward.
        renderFeather(poseStack, buffer, light, alpha, -0.120F, 0.200F, 0.000F, -16.0F - fanAngle * 0.40F,
                24, 8, -0.480F, 0.000F, -0.040F, true);
        renderFeather(poseStack, buffer, light, alpha, -0.200F, 0.210F, -0.010F, -5.0F - fanAngle * 0.20F,
                16, 10, -0.600F, 0.000F, -0.040F, true);
        renderFeather(poseStack, buffer, light, alpha, -0.280F, 0.180F, 0.000F, 6.0F + fanAngle * 0.10F,
                16, 10, -0.650F, 0.000F, -0.040F, true);
        renderFeather(poseStack, buffer, light, alpha, -0.320F, 0.130F, 0.010F, 18.0F + fanAngle * 0.30F,
                16, 10, -0.600F, 0.000F, -0.040F, true);
        renderFeather(poseStack, buffer, light, alpha, -0.360F, 0.080F, 0.000F, 28.0F + fanAngle * 0.50F,
                24, 8, -0.500F, 0.000F, -0.040F, true);
        renderFeather(poseStack, buffer, light, alpha, -0.340F, 0.020F, -0.010F, 42.0F + fanAngle * 0.70F,
                32, 6, -0.400F, 0.000F, -0.040F, true);

        renderFeather(poseStack, buffer, light, alpha, -0.180F, 0.120F, 0.020F, 22.0F + fanAngle * 0.40F,
                32, 6, -0.350F, 0.000F, -0.030F, true);
        renderFeather(poseStack, buffer, light, alpha, -0.240F, 0.080F, -0.020F, 10.0F,
                40, 8, -0.450F, 0.000F, -0.030F, true);
    }

    // Draws one feather as a thin box, placed at (x, y, z) and tilted about the Z axis.
    private static void renderFeather(PoseStack poseStack,
            VertexConsumer buffer, int light, float alpha,
            float x, float y, float z, float rotZ,
            int texV, int sizeX, float x1, float x2, float y1, boolean mirror) {
        // The translate comes before the tilt, so each feather pivots about its own placement
        // point rather than the wing origin.
        poseStack.m_85836_();
        poseStack.m_252880_(x, y, z);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(rotZ));
        // Every feather uses texture column 0 and a 1x1 cross-section in the texture. Its
        // thickness is fixed at z -0.010 to 0.010 and its height runs from y1 up to 0.020. sizeX
        // sets only the texture width, not the length in model units, which comes from x1 and x2.
        renderMapped3DBox(poseStack, buffer, light, 1.0F, 1.0F, 1.0F, alpha,
                0, texV, sizeX, 1, 1, x1, x2, y1, 0.020F, -0.010F, 0.010F, mirror);
        poseStack.m_85849_();
    }

    /**
     * Maps a box net onto an axis-aligned box from (x1,y1,z1) to (x2,y2,z2). The pixel sizes
     * sizeX, sizeY and sizeZ set only the texture regions, so model size and texel size are
     * independent. r, g and b multiply the texture colour.
     */
    private static void renderMapped3DBox(PoseStack poseStack,
            VertexConsumer buffer,
            int light,
            float r,
            float g,
            float b,
            float alpha,
            int texU,
            int texV,
            int sizeX,
            int sizeY,
            int sizeZ,
            float x1,
            float x2,
            float y1,
            float y2,
            float z1,
            float z2,
            boolean mirror) {
        PoseStack.Pose pose = poseStack.m_85850_();

        float u = texU;
        float v = texV;
        float dx = sizeX;
        float dy = sizeY;
        float dz = sizeZ;

        // Along u the side strips run right, front, left, back with widths dz, dx, dz, dx. Top and
        // bottom sit above front and left in rows v to v+dz. Example with u=0, v=8, sizes 2,1,1:
        // right 0-1, front 1-3, left 3-4, back 4-6, top 1-3, bottom 3-5.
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
        float uBottomMax = u + dz + 2.0F * dx;

        // Swaps the right and left strips and reverses every u range, so the texture reads flipped
        // left to right. This lets the right wing reuse the left wing's texture blocks.
        if (mirror) {
            float tempRightMin = uRightMin;
            float tempRightMax = uRightMax;
            uRightMin = uLeftMax;
            uRightMax = uLeftMin;
            uLeftMin = tempRightMax;
            uLeftMax = tempRightMin;

            float temp;
            temp = uFrontMin;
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

        // The y1 face takes the top strip with normal (0,-1,0). Both horizontal faces draw at 90%
        // alpha, so they look slightly dimmer than the sides.
        drawQuad(pose, buffer, light, r, g, b, alpha * 0.90F, 0.0F, -1.0F, 0.0F,
                x1, y1, z1, uTopMin / 64.0F, (v + dz) / 64.0F,
                x2, y1, z1, uTopMax / 64.0F, (v + dz) / 64.0F,
                x2, y1, z2, uTopMax / 64.0F, v / 64.0F,
                x1, y1, z2, uTopMin / 64.0F, v / 64.0F);

        drawQuad(pose, buffer, light, r, g, b, alpha * 0.90F, 0.0F, 1.0F, 0.0F,
                x1, y2, z2, uBottomMin / 64.0F, (v + dz) / 64.0F,
                x2, y2, z2, uBottomMax / 64.0F, (v + dz) / 64.0F,
                x2, y2, z1, uBottomMax / 64.0F, v / 64.0F,
                x1, y2, z1, uBottomMin / 64.0F, v / 64.0F);

        // The four side faces all sample rows v+dz to v+dz+dy and differ only in their u strip and
        // normal.
        drawQuad(pose, buffer, light, r, g, b, alpha, 1.0F, 0.0F, 0.0F,
                x2, y2, z2, uRightMin / 64.0F, (v + dz + dy) / 64.0F,
                x2, y2, z1, uRightMax / 64.0F, (v + dz + dy) / 64.0F,
                x2, y1, z1, uRightMax / 64.0F, (v + dz) / 64.0F,
                x2, y1, z2, uRightMin / 64.0F, (v + dz) / 64.0F);

        drawQuad(pose, buffer, light, r, g, b, alpha, 0.0F, 0.0F, 1.0F,
                x1, y2, z2, uFrontMin / 64.0F, (v + dz + dy) / 64.0F,
                x2, y2, z2, uFrontMax / 64.0F, (v + dz + dy) / 64.0F,
                x2, y1, z2, uFrontMax / 64.0F, (v + dz) / 64.0F,
                x1, y1, z2, uFrontMin / 64.0F, (v + dz) / 64.0F);

        drawQuad(pose, buffer, light, r, g, b, alpha, -1.0F, 0.0F, 0.0F,
                x1, y2, z1, uLeftMin / 64.0F, (v + dz + dy) / 64.0F,
                x1, y2, z2, uLeftMax / 64.0F, (v + dz + dy) / 64.0F,
                x1, y1, z2, uLeftMax / 64.0F, (v + dz) / 64.0F,
                x1, y1, z1, uLeftMin / 64.0F, (v + dz) / 64.0F);

        drawQuad(pose, buffer, light, r, g, b, alpha, 0.0F, 0.0F, -1.0F,
                x2, y2, z1, uBackMin / 64.0F, (v + dz + dy) / 64.0F,
                x1, y2, z1, uBackMax / 64.0F, (v + dz + dy) / 64.0F,
                x1, y1, z1, uBackMax / 64.0F, (v + dz) / 64.0F,
                x2, y1, z1, uBackMin / 64.0F, (v + dz) / 64.0F);
    }

    /**
     * Writes the four corners in the order they are passed, each transformed by the pose's
     * matrices. All four share the same colour, alpha, overlay constant, light and normal, so the
     * face is flat-shaded with a single normal.
     */
    private static void drawQuad(PoseStack.Pose pose,
            VertexConsumer buffer,
            int light,
            float r,
            float g,
            float b,
            float alpha,
            float nx,
            float ny,
            float nz,
            float x1,
            float y1,
            float z1,
            float u1,
            float v1,
            float x2,
            float y2,
            float z2,
            float u2,
            float v2,
            float x3,
            float y3,
            float z3,
            float u3,
            float v3,
            float x4,
            float y4,
            float z4,
            float u4,
            float v4) {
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
