/*
 * Draws golden winged boots on both legs of a player who has the speed effect, using the effect's
 * remaining duration and its amplifier to drive the fade, the outward spread and the flapping. The
 * render method works out the shared values once: alpha, fade progress, boot scale and flutter
 * angle. It then handles each leg in turn, drawing the boot boxes and then one or two wing fans in
 * that leg's space. renderDetailedBoot and renderBootWing build their shapes from boxes through
 * renderBoxUVColor, which emits six faces through drawQuad.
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
 * Renders Hermes' winged boots and wings on the player model.
 * <p>
 * Lifecycle driven by MobEffectInstance.getDuration() and amplifier:
 * <ul>
 *   <li>Boots are visible while SPEED is active</li>
 *   <li>Stronger flutter by amplifier; an extra wing pair from amplifier 1 up</li>
 *   <li>During the final second the wings "explode" outwards with spin while everything fades</li>
 * </ul>
 * Wings are drawn at full brightness.
 */
public class SpeedHermesLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Supplies the texture for the boot boxes, which sample only a 1x1 cell at the texture's
     * origin, so their look comes mostly from the gold tint.
     */
    private static final ResourceLocation POISON_TEXTURE =
            new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_poison.png");
    /**
     * Supplies the wing texture; each feather samples the 8x8 cell at (0, 40) of a 64-unit grid,
     * while each stem samples the 1x1 origin cell.
     */
    private static final ResourceLocation WING_TEXTURE =
            new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_regeneration.png");

    public SpeedHermesLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    /**
     * Runs for each player on each frame. The values computed before the left-leg block feed both
     * legs, so any new per-frame value belongs there.
     */
    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                        AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks, float netHeadYaw, float netHeadPitch) {
        // The config gate and the effect checks come before any work; a missing effect instance
        // also ends the call.
        if (!FancyPotionParticlesConfig.ENABLE_SPEED.get()) return;
        if (!player.m_21023_(MobEffects.f_19596_)) return;

        MobEffectInstance fx = player.m_21124_(MobEffects.f_19596_);
        if (fx == null) return;

        int duration = fx.m_19557_();
        int amp = fx.m_19564_();

        // Outside the last 20 ticks, progress stays 0 and alpha stays 1, so the wings sit at rest.
        // A negative duration fails the first test and never fades.
        float alpha = 1.0f;
        float progress = 0.0f; 
        if (duration >= 0 && duration <= 20) {
            // Example: duration 10 and partialTick 0.5 give (20 - 10 + 0.5) / 20 = 0.525, so alpha
            // is 0.475. At duration 0 with partialTick 0.9, 20.9 / 20 is clamped to 1, which gives
            // alpha 0. Adding partialTick keeps the fade smooth between ticks.
            progress = Math.min(1.0f, (20.0f - duration + partialTick) / 20.0f);
            alpha = 1.0f - progress;
        }
        // The config alpha scales the fade; a config value of 0 or less hides everything through
        // the check below.
        alpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();
        // Returns before any buffer is fetched, so a fully faded frame draws nothing at all.
        if (alpha <= 0.0f) return;

        // At progress 1 the wings sit 0.22 units further out and the boots are 15% larger.
        float explodeDist = progress * 0.22f;
        float bootScale = 1.0f + progress * 0.15f; 
        // The flap rate grows with leg movement and by half for each amplifier level. Standing
        // still at amp 0 gives 0.22, and a full swing at amp 2 gives (0.22 + 0.28) * 2 = 1.0.
        // flutterAngle swings between -15 and 15 degrees, and each wing scales it by its own
        // factors.
        float flutterSpeed = (0.22f + limbSwingAmount * 0.28f) * (1.0f + amp * 0.5f);
        float flutterAngle = (float) Math.sin(ageInTicks * flutterSpeed) * 15.0f;

        // Each boot and wing fetches its buffer as it draws: fetching another render type ends the
        // batch of the last one.
        // Packed block and sky light of 0xF0 each, so the wings ignore the world light; the boots
        // use packedLight instead.
        int glow = 0x00F0_00F0;

        // Golden boots and blue wings
        float br = 0.95f, bg = 0.76f, bb = 0.15f;
        float wr = 0.45f, wg = 0.88f, wb = 1.0f;
        // Wings are 82% as opaque as the boots, and renderBootWing fades its inner feather layers
        // further.
        float wingAlpha = alpha * 0.82f;

        // ====================================================================
        // LEFT LEG (WINGED BOOT)
        // ====================================================================
        poseStack.m_85836_();
        // Move into the leg's coordinate space
        m_117386_().f_102814_.m_104299_(poseStack);

        // Detailed Boot
        poseStack.m_85836_();
        // bootScale multiplies every boot coordinate, so at 1.15 the bottom face at y 0.52 lands
        // near 0.598, further from the leg origin.
        poseStack.m_85841_(bootScale, bootScale, bootScale);
        // Boots take packedLight, so they follow the world light; the wings use glow instead.
        renderDetailedBoot(poseStack, bufferSource.m_6299_(RenderType.m_110470_(POISON_TEXTURE)), packedLight, br, bg, bb, alpha);
        poseStack.m_85849_();

        // Large Winged Fan
        poseStack.m_85836_();
        // Position beside the boot
        poseStack.m_252880_(0.14f + explodeDist, 0.62f, 0.02f);
        // The explode spin is added only during the fade; at progress 1 it contributes 140 and 90
        // degrees ahead of the steady flap rotation.
        if (progress > 0) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(progress * 140.0f));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(progress * 90.0f));
        }
        // Resting angles of 20 and -5 degrees, plus 0.3 and 0.6 of flutterAngle, so a full
        // 15-degree flap shifts them by 4.5 and 9 degrees.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(20.0f + flutterAngle * 0.3f));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-5.0f + flutterAngle * 0.6f));
        renderBootWing(poseStack, bufferSource.m_6299_(RenderType.m_110473_(WING_TEXTURE)), glow, wr, wg, wb, wingAlpha, false);
        poseStack.m_85849_();

        // From amplifier 1 up, a second wing at 70% scale sits slightly higher and further back,
        // flapping with the larger factors 0.4 and 0.8.
        if (amp >= 1) {
            poseStack.m_85836_();
            poseStack.m_252880_(0.12f + explodeDist, 0.68f, -0.08f);
            poseStack.m_85841_(0.7f, 0.7f, 0.7f);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(40.0f + flutterAngle * 0.4f));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(-15.0f + flutterAngle * 0.8f));
            renderBootWing(poseStack, bufferSource.m_6299_(RenderType.m_110473_(WING_TEXTURE)), glow, wr, wg, wb, wingAlpha, false);
            poseStack.m_85849_();
        }

        poseStack.m_85849_();

        // ====================================================================
        // RIGHT LEG (WINGED BOOT)
        // ====================================================================
        poseStack.m_85836_();
        // The right leg repeats the left with every x offset and every angle negated, so the pair
        // stays symmetric.
        m_117386_().f_102813_.m_104299_(poseStack);

        poseStack.m_85836_();
        poseStack.m_85841_(bootScale, bootScale, bootScale);
        renderDetailedBoot(poseStack, bufferSource.m_6299_(RenderType.m_110470_(POISON_TEXTURE)), packedLight, br, bg, bb, alpha);
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_252880_(-0.14f - explodeDist, 0.62f, 0.02f);
        if (progress > 0) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-progress * 140.0f));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-progress * 90.0f));
        }
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-20.0f - flutterAngle * 0.3f));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(5.0f - flutterAngle * 0.6f));
        // Passing mirror as true flips the sign of the feather yaws in renderBootWing.
        renderBootWing(poseStack, bufferSource.m_6299_(RenderType.m_110473_(WING_TEXTURE)), glow, wr, wg, wb, wingAlpha, true);
        poseStack.m_85849_();

        if (amp >= 1) {
            poseStack.m_85836_();
            poseStack.m_252880_(-0.12f - explodeDist, 0.68f, -0.08f);
            poseStack.m_85841_(0.7f, 0.7f, 0.7f);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-40.0f - flutterAngle * 0.4f));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(15.0f - flutterAngle * 0.8f));
            renderBootWing(poseStack, bufferSource.m_6299_(RenderType.m_110473_(WING_TEXTURE)), glow, wr, wg, wb, wingAlpha, true);
            poseStack.m_85849_();
        }

        poseStack.m_85849_();
    }

    /**
     * All five boxes use the same 1x1 texel UV cell, so only the color varies between them; the
     * cuff uses a fixed lighter gold instead of the passed r, g and b. Coordinates are in leg
     * space, spanning y 0.52 to 0.755.
     */
    private static void renderDetailedBoot(PoseStack poseStack, VertexConsumer buffer,
                                           int light, float r, float g, float b, float alpha) {
        // 1. Bottom
        renderBoxUVColor(poseStack, buffer, light, r, g, b, alpha, 0, 0, 1, 1, 
                -0.130f, 0.130f, 0.520f, 0.580f, -0.130f, 0.130f);
        // 2. Top
        renderBoxUVColor(poseStack, buffer, light, r, g, b, alpha, 0, 0, 1, 1, 
                -0.130f, 0.130f, 0.630f, 0.690f, -0.130f, 0.130f);
        // 3. Ankle
        renderBoxUVColor(poseStack, buffer, light, r, g, b, alpha, 0, 0, 1, 1, 
                -0.135f, 0.135f, 0.590f, 0.755f, 0.050f, 0.135f);
        // 4. Leg cover
        renderBoxUVColor(poseStack, buffer, light, r, g, b, alpha, 0, 0, 1, 1, 
                -0.135f, 0.135f, 0.710f, 0.755f, -0.180f, 0.130f);
        // 5. Cuff details
        renderBoxUVColor(poseStack, buffer, light, 1.0f, 0.92f, 0.4f, alpha, 0, 0, 1, 1, 
                -0.040f, 0.040f, 0.540f, 0.610f, -0.145f, -0.125f);
    }

    /**
     * Draws a gold stem that ignores r, g and b, then four feathers fanned from -35 to 10 degrees
     * of pitch. Each later feather is shorter (0.26 down to 0.11) and fainter (alpha times 1, 0.9,
     * 0.8 and 0.7). mirror flips the sign of each yaw except on the last feather, which has no
     * yaw.
     */
    private static void renderBootWing(PoseStack poseStack, VertexConsumer buffer,
                                       int light, float r, float g, float b, float alpha, boolean mirror) {
        // Stem
        renderBoxUVColor(poseStack, buffer, light, 0.95f, 0.76f, 0.15f, alpha, 0, 0, 1, 1,
                -0.012f, 0.012f, -0.020f, 0.020f, -0.020f, 0.020f);

        // Dense layers of feathers 
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-35.0f));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(mirror ? -10.0f : 10.0f));
        renderFeather3D(poseStack, buffer, light, r, g, b, alpha, 0.260f, mirror);
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-20.0f));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(mirror ? -6.0f : 6.0f));
        renderFeather3D(poseStack, buffer, light, r, g, b, alpha * 0.9f, 0.210f, mirror);
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-5.0f));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(mirror ? -2.0f : 2.0f));
        renderFeather3D(poseStack, buffer, light, r, g, b, alpha * 0.8f, 0.160f, mirror);
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252529_.m_252977_(10.0f));
        renderFeather3D(poseStack, buffer, light, r, g, b, alpha * 0.7f, 0.110f, mirror);
        poseStack.m_85849_();
    }

    /**
     * Each feather is a thin slab 0.016 wide and 0.05 tall that runs from z 0 to length, so the
     * rotations set before it pivot it around its base.
     */
    private static void renderFeather3D(PoseStack poseStack, VertexConsumer buffer,
                                        int light, float r, float g, float b, float alpha, float length, boolean mirror) {
        renderBoxUVColor(poseStack, buffer, light, r, g, b, alpha, 0, 40, 8, 8,
                -0.008f, 0.008f, -0.025f, 0.025f, 0.0f, length);
    }

    /**
     * Draws a texture-mapped box with a solid color tint.
     */
    public static void renderBoxUVColor(PoseStack poseStack, VertexConsumer buffer,
                                         int light, float r, float g, float b, float alpha,
                                         int texU, int texV, int sizeX, int sizeY,
                                         float x1, float x2, float y1, float y2, float z1, float z2) {
        // UV inputs are in 64ths: texU 0, texV 40 and size 8 give u from 0 to 0.125 and v from
        // 0.625 to 0.75. Every face maps that same rectangle, and each face lists its corners
        // counter-clockwise as seen from outside, which matches its unit normal.
        PoseStack.Pose pose = poseStack.m_85850_();
        float u = texU / 64.0f;
        float v = texV / 64.0f;
        float w = sizeX / 64.0f;
        float h = sizeY / 64.0f;

        // Front (Z-)
        drawQuad(pose, buffer, light, r, g, b, alpha,
                0, 0, -1, x1, y2, z1, u, v+h, x2, y2, z1, u+w, v+h,
                x2, y1, z1, u+w, v, x1, y1, z1, u, v);
        // Back (Z+)
        drawQuad(pose, buffer, light, r, g, b, alpha,
                0, 0, 1, x2, y2, z2, u, v+h, x1, y2, z2, u+w, v+h,
                x1, y1, z2, u+w, v, x2, y1, z2, u, v);
        // Left (X-)
        drawQuad(pose, buffer, light, r, g, b, alpha,
                -1, 0, 0, x1, y2, z2, u, v+h, x1, y2, z1, u+w, v+h,
                x1, y1, z1, u+w, v, x1, y1, z2, u, v);
        // Right (X+)
        drawQuad(pose, buffer, light, r, g, b, alpha,
                1, 0, 0, x2, y2, z1, u, v+h, x2, y2, z2, u+w, v+h,
                x2, y1, z2, u+w, v, x2, y1, z1, u, v);
        // Bottom (Y-)
        drawQuad(pose, buffer, light, r, g, b, alpha,
                0, -1, 0, x1, y1, z1, u, v+h, x2, y1, z1, u+w, v+h,
                x2, y1, z2, u+w, v, x1, y1, z2, u, v);
        // Top (Y+)
        drawQuad(pose, buffer, light, r, g, b, alpha,
                0, 1, 0, x1, y2, z2, u, v+h, x2, y2, z2, u+w, v+h,
                x2, y2, z1, u+w, v, x1, y2, z1, u, v);
    }

    /**
     * Emits one quad of four vertices that share color, light, overlay and normal; only position
     * and UV differ between vertices. Vertices are written in the order given, so the caller's
     * corner order sets the winding.
     */
    private static void drawQuad(PoseStack.Pose pose, VertexConsumer buffer,
                                  int light, float r, float g, float b, float alpha,
                                  float nx, float ny, float nz,
                                  float x1, float y1, float z1, float u1, float v1,
                                  float x2, float y2, float z2, float u2, float v2,
                                  float x3, float y3, float z3, float u3, float v3,
                                  float x4, float y4, float z4, float u4, float v4) {
        buffer.m_252986_(pose.m_252922_(), x1, y1, z1)
                .m_85950_(r, g, b, alpha).m_7421_(u1, v1)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x2, y2, z2)
                .m_85950_(r, g, b, alpha).m_7421_(u2, v2)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x3, y3, z3)
                .m_85950_(r, g, b, alpha).m_7421_(u3, v3)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x4, y4, z4)
                .m_85950_(r, g, b, alpha).m_7421_(u4, v4)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }
}
