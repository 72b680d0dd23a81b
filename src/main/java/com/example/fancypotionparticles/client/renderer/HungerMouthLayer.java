/*
 * Draws an animated mouth, made of two jaws and a tongue, on a player who has the
 * MobEffects.f_19612_ effect. The main method checks the config and the effect, and computes a
 * fade that also grows the mouth. It then sets up one frame anchored to the model's f_102810_,
 * shifted down and scaled by the amplifier. Within that frame, the upper jaw, lower jaw and tongue
 * each get their own nested m_85836_/m_85849_ pair for their rotations. All geometry goes through
 * WitherSwordLayer.renderBoxUV and WitherSwordLayer.drawQuad with glowLight.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public class HungerMouthLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public static final ResourceLocation HUNGER_TEXTURE =
            new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_hunger.png");

    public HungerMouthLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> pRenderer) {
        super(pRenderer);
    }

    /**
     * Unlike the wreath, a null instance returns early here, so the duration and amplifier always
     * come from a real instance.
     */
    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                        AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {

        if (!FancyPotionParticlesConfig.ENABLE_HUNGER.get()) return;
        if (!player.m_21023_(MobEffects.f_19612_)) return;

        MobEffectInstance instance = player.m_21124_(MobEffects.f_19612_);
        if (instance == null) return;

        int duration = instance.m_19557_();
        int amp = instance.m_19564_();

        float scale = 1.0f;
        float alpha = 0.85f;

        // During the last 20 ticks the mouth grows to 1.2× while its alpha falls from 0.85 to 0.
        // Example: duration 5 with partialTick 0 gives progress 0.75, scale 1.15 and alpha 0.2125
        // before the config factor.
        if (duration >= 0 && duration <= 20) {
            float progress = (20.0f - duration + partialTick) / 20.0f;
            progress = Math.min(1.0f, Math.max(0.0f, progress));
            scale = 1.0f + progress * 0.2f;
            alpha = 0.85f * (1.0f - progress);
        }
        alpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();

        // This return comes before the pose stack is touched, so the stack stays balanced.
        if (alpha <= 0.0f) return;

        poseStack.m_85836_();

        // 1. Anchor to Body
        this.m_117386_().f_102810_.m_104299_(poseStack);

        // 2. Position: shifted down along the body
        poseStack.m_252880_(0.0F, 0.52F, 0.00F);

        // 3. Scale: grows with the amplifier
        float hungerScale = scale * (1.0F + (amp * 0.30F));
        // Applies to the jaws and tongue alike. For example, amplifier 2 during the fade example
        // above gives 1.15 × 1.6 = 1.84.
        poseStack.m_85841_(hungerScale, hungerScale, hungerScale);

        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110470_(HUNGER_TEXTURE));

        // 4. Light: full brightness
        int glowLight = 15728880;

        // --- JAW ANIMATION CALCULATIONS ---
        float biteTime = ageInTicks * (1.0f + amp * 0.5f);
        // biteAngle swings between 0 and 22 (sine × 11 + 11), so the jaws close fully once per
        // cycle. A higher amplifier speeds up the bite; amplifier 2 runs at twice the base rate.
        float biteAngle = (float) Math.sin(biteTime * 0.14f) * 11.0f + 11.0f;

        // --- RENDER UPPER JAW ---
        poseStack.m_85836_();
        // The jaw rotates about (0, -0.02, 0.12) rather than the frame origin. Offsetting there,
        // rotating, then offsetting back keeps the hinge fixed at the rear ends of the side
        // panels.
        poseStack.m_252880_(0.0F, -0.02F, 0.12F); // Vertical Pivot Offset
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-biteAngle)); // Open Upwards
        poseStack.m_252880_(0.0F, 0.02F, -0.12F);
        renderUpperJaw(poseStack, buffer, glowLight, alpha);
        poseStack.m_85849_();

        // --- RENDER LOWER JAW ---
        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, 0.02F, 0.12F); // Vertical Pivot Offset
        // The sign is opposite to the upper jaw, so the two jaws part by the same angle, up to 44
        // in total.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(biteAngle)); // Open Downwards
        poseStack.m_252880_(0.0F, -0.02F, -0.12F);
        renderLowerJaw(poseStack, buffer, glowLight, alpha);
        poseStack.m_85849_();
        // --- TONGUE ---
        poseStack.m_85836_();

        // Pivot point for the tongue
        poseStack.m_252880_(0.0F, 0.0F, 0.10F);

        // Three separate frequencies keep the tongue from moving in step with the bite. Pitch
        // stays within ±9, yaw within ±12, and the Z scale between 0.65 and 1.35.
        float tonguePitch  = (float) Math.sin(ageInTicks * 0.28f) * 9.0f;
        float tongueYaw    = (float) Math.cos(ageInTicks * 0.18f) * 12.0f;
        float tongueScaleZ = 1.0f + (float) Math.sin(ageInTicks * 0.22f) * 0.35f;

        poseStack.m_252781_(Axis.f_252529_.m_252977_(tonguePitch));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(tongueYaw));
        // With the pivot at z = 0.10, the tongue box's back face stays fixed and only its front
        // end at -0.22 moves, giving a length between 0.208 and 0.432.
        poseStack.m_85841_(1.0f, 1.0f, tongueScaleZ);

        poseStack.m_252880_(0.0F, 0.0F, -0.10F);

        // Tongue box
        WitherSwordLayer.renderBoxUV(
                poseStack, buffer, glowLight, alpha,
                0, 48, 32, 16,
                -0.10F, 0.10F,
                -0.01F, 0.01F,
                -0.22F, 0.10F
        );

        poseStack.m_85849_(); // End Tongue

        poseStack.m_85849_(); // End Full Mouth Rig
    }

    /**
     * Builds a U of thin boxes open toward +Z: a front bar at z -0.15..-0.11 and two 0.04-wide
     * side bars reaching z 0.12. A face quad sits at z = -0.151, 0.001 in front of the bar's -0.15
     * face so the two surfaces don't coincide. The quad spans y 0 to 0.08, with v running from 0.5
     * at y 0 to 0.75 at the top.
     */
    private void renderUpperJaw(PoseStack poseStack, VertexConsumer buffer, int light, float alpha) {
        // 1. Front Panel (Y=-0.04 to 0)
        WitherSwordLayer.renderBoxUV(poseStack, buffer, light, alpha, 0, 0, 32, 16, -0.28F, 0.28F, -0.04F, 0.0F, -0.15F, -0.11F);

        // 2. Left Panel
        WitherSwordLayer.renderBoxUV(poseStack, buffer, light, alpha, 0, 0, 32, 16, -0.28F, -0.24F, -0.04F, 0.0F, -0.11F, 0.12F);

        // 3. Right Panel
        WitherSwordLayer.renderBoxUV(poseStack, buffer, light, alpha, 0, 0, 32, 16, 0.24F, 0.28F, -0.04F, 0.0F, -0.11F, 0.12F);

        // --- FRONT FACE ---
        PoseStack.Pose pose = poseStack.m_85850_();

        // u1, v1 (Top Left) | u2, v1 (Top Right) | u2, v2 (Bottom Right) | u1, v2 (Bottom Left)
        WitherSwordLayer.drawQuad(
                pose, buffer, light, alpha,
                0.0f, 0, -1.0f,

                -0.20F, 0.08F, -0.1510F, // Top Left
                0.00f, 0.75f,

                0.20F, 0.08F, -0.1510F, // Top Right
                0.50f, 0.75f,

                0.20F, 0.0F, -0.1510F, // Bottom Right
                0.50f, 0.50f,

                -0.20F, 0F, -0.1510F, // Bottom Left
                0.00f, 0.50f
        );

    }

    /**
     * Mirrors the upper jaw, with boxes at y 0..0.04 and texture row argument 16. Its face quad
     * spans y 0 to -0.08, with v 0.5 at y 0 and 0.75 at y -0.08, so the textures of the two faces
     * meet at v 0.5 along y = 0.
     */
    private void renderLowerJaw(PoseStack poseStack, VertexConsumer buffer, int light, float alpha) {
        // 1. Front Panel (Y=0 to 0.04)
        WitherSwordLayer.renderBoxUV(poseStack, buffer, light, alpha, 0, 16, 32, 16, -0.28F, 0.28F, 0.0F, 0.04F, -0.15F, -0.11F);

        // 2. Left Panel
        WitherSwordLayer.renderBoxUV(poseStack, buffer, light, alpha, 0, 16, 32, 16, -0.28F, -0.24F, 0.0F, 0.04F, -0.11F, 0.12F);

        // 3. Right Panel
        WitherSwordLayer.renderBoxUV(poseStack, buffer, light, alpha, 0, 16, 32, 16, 0.24F, 0.28F, 0.0F, 0.04F, -0.11F, 0.12F);

        // --- FRONT FACE ---
        PoseStack.Pose pose = poseStack.m_85850_();

        // u1, v1 (Top Left) | u2, v1 (Top Right) | u2, v2 (Bottom Right) | u1, v2 (Bottom Left)
        WitherSwordLayer.drawQuad(
                pose, buffer, light, alpha,
                0.0f, 0, -1.0f,

                -0.20F, 0.0F, -0.1510F, // Top Left
                0.00f, 0.50f,

                0.20F, 0.0F, -0.1510F, // Top Right
                0.50f, 0.50f,

                0.20F, -0.08F, -0.1510F, // Bottom Right
                0.50f, 0.75f,

                -0.20F, -0.08F, -0.1510F, // Bottom Left
                0.00f, 0.75f
        );

    }
}
