/*
 * Draws a textured box around each arm of a player while the player has the MobEffects.f_19600_
 * effect. It does this both in the layer pass (m_6494_) and through the static
 * renderFirstPersonHand entry point. Each path works out an alpha that fades over the last 20
 * ticks, a sine pulse, a shifting warm tint and scrolling UV offsets. It then calls
 * renderArmWrapBox twice per arm: a full-bright tinted box inflated by 0.005 using the right half
 * of the texture, and an untinted box inflated by 0.008 using the left half with the given light.
 * renderArmWrapBox emits six faces through drawQuadUV.
 */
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
 * 力量状态的视觉效果：仅渲染在手臂上。
 * 
 * - 流光效果（UV偏移）
 * - 颜色渐变
 * - 外层呼吸
 * - 等级越高，波动越快
 */
public class StrengthAuraLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * One texture serves both boxes: u 0 to 0.5 feeds the untinted box and u 0.5 to 1 feeds the
     * tinted one.
     */
    private static final ResourceLocation STRENGTH_TEXTURE =
            new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_strength.png");

    public StrengthAuraLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> pRenderer) {
        super(pRenderer);
    }

    /**
     * Returns early when the config switch is off, when m_21023_ fails or m_21124_ gives null, or
     * when the final alpha is not positive. Otherwise it draws the right arm, then the left arm,
     * each between its own push and pop of the pose stack.
     */
    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, 
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount, 
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        
        if (!FancyPotionParticlesConfig.ENABLE_STRENGTH.get()) return;
        if (!player.m_21023_(MobEffects.f_19600_)) return;

        MobEffectInstance instance = player.m_21124_(MobEffects.f_19600_);
        if (instance == null) return;

        // A negative duration skips the fade branch below, so scale and alpha stay at 1.
        int duration = instance.m_19557_();
        int amp = instance.m_19564_(); // 0, 1, 2...

        // 过期动画逻辑
        float scale = 1.0F;
        float alpha = 1.0F;
        if (duration >= 0 && duration <= 20) {
            // Fade-out runs over the last 20 ticks of the effect. For example, duration 10 with
            // partialTick 0.5 gives progress 0.525, so scale is about 1.063 and alpha 0.475. The
            // clamp keeps progress within 0–1 when partialTick pushes it past 1 at duration 0.
            float progress = (20.0F - duration + partialTick) / 20.0F;
            progress = Math.min(1.0F, Math.max(0.0F, progress));
            scale = 1.0F + progress * 0.12F;
            alpha = 1.0F - progress;
        }
        // The config factor scales both boxes; a factor of 0 makes the next check return before
        // anything is drawn.
        alpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();
        if (alpha <= 0.0F) return;

        // 动画参数：根据 amp 调整
        float age = ageInTicks;
        // Higher amp means faster pulsing: amp 0 gives 0.12 rad per tick and amp 2 gives 0.28. The
        // pulse stays between 0.3 and 0.9, so the tinted box never reaches the full alpha.
        float pulseSpeed = 0.12F + amp * 0.08F; // 更高等级，更快的波动
        float pulse = 0.6F + 0.3F * (float) Math.sin(age * pulseSpeed);
        float renderAlpha = alpha * pulse;

        // Magma 颜色渐变：等级 1 为暖橙 -> 白，更高等级使用偏白的配色
        float colorPulse = 0.5F + 0.5F * (float) Math.sin(age * (0.10F + amp * 0.10F));
        float magmaR = 1.0F;
        float magmaG;
        float magmaB;
        // For amp 1 and up, G spans 0.6 to 1.0 and B spans 0.4 to 1.0, so colorPulse 1 gives pure
        // white. At amp 0, G spans 0.3 to 1.0 and B 0 to 0.8, so colorPulse 0 gives orange-red (1,
        // 0.3, 0).
        if (amp >= 1) {
            magmaG = 0.6F + 0.4F * colorPulse;
            magmaB = 0.4F + 0.6F * colorPulse;
        } else {
            magmaG = 0.3F + 0.7F * colorPulse;
            magmaB = 0.0F + 0.8F * colorPulse;
        }
        
        // 流光效果：UV偏移
        float uOffset = 0.05F * (float) Math.sin(age * 0.08F);
        float flowAge = age + 4.0F * (float) Math.sin(age * 0.04F);
        float vOffset = flowAge * -0.006F;

        // All four boxes go into this single buffer with the same render type and texture.
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110473_(STRENGTH_TEXTURE));
        // Slim arms are chosen only when m_108564_ returns exactly "slim"; any other value uses
        // the wider bounds.
        boolean isSlim = player.m_108564_().equals("slim");

        // 强度加成：等级越高，体积增大越明显
        float strengthScale = scale * (1.0F + amp * 0.08F);

        // --- 渲染右臂 ---
        poseStack.m_85836_();
        // f_102811_.m_104299_ runs on the stack before the uniform scale, so the scale acts inside
        // the space it sets up.
        this.m_117386_().f_102811_.m_104299_(poseStack);
        poseStack.m_85841_(strengthScale, strengthScale, strengthScale);

        // Box bounds are in model units: x spans 0.25 for the wide arm and 0.1875 for the slim
        // one, and y runs from 0.2 to 0.63. The slim right arm trims the +X side.
        float rx1, rx2, ry1 = 0.2f, ry2 = 0.63f, rz1 = -0.125f, rz2 = 0.125f;
        if (isSlim) {
            rx1 = -0.125f; rx2 = 0.0625f;
        } else {
            rx1 = -0.125f; rx2 = 0.125f;
        }

        // 绘制外层
        renderArmWrapBox(poseStack, buffer,
                15728880,
                magmaR, magmaG, magmaB, renderAlpha,
                uOffset, vOffset,
                0.5F, 1.0F, // 使用 50% 到 100% 的纹理作为外层
                rx1 - 0.005f, rx2 + 0.005f, ry1 - 0.005f, ry2 + 0.005f,
                rz1 - 0.005f, rz2 + 0.005f
        );

        // 绘制内层
        renderArmWrapBox(poseStack, buffer,
                packedLight,
                1.0F, 1.0F, 1.0F, alpha,
                0.0F, 0.0F,
                0.0F, 0.5F, // 使用 0% 到 50% 的纹理作为内层
                rx1 - 0.008f, rx2 + 0.008f, ry1 - 0.008f, ry2 + 0.008f,
                rz1 - 0.008f, rz2 + 0.008f
        );

        // The pop undoes the right arm's transform; without it, the left arm's transform and scale
        // would stack on top of the right arm's.
        poseStack.m_85849_();
        poseStack.m_85836_();
        this.m_117386_().f_102812_.m_104299_(poseStack);
        poseStack.m_85841_(strengthScale, strengthScale, strengthScale);

        // --- 渲染左臂 ---
        float lx1, lx2, ly1 = 0.2f, ly2 = 0.63f, lz1 = -0.125f, lz2 = 0.125f;
        // The slim left arm trims the -X side instead, mirroring the right arm.
        if (isSlim) {
            lx1 = -0.0625f; lx2 = 0.125f;
        } else {
            lx1 = -0.125f; lx2 = 0.125f;
        }

        // 绘制外层
        renderArmWrapBox(poseStack, buffer,
                15728880,
                magmaR, magmaG, magmaB, renderAlpha,
                uOffset, vOffset,
                0.5F, 1.0F,
                lx1 - 0.005f, lx2 + 0.005f, ly1 - 0.005f, ly2 + 0.005f,
                lz1 - 0.005f, lz2 + 0.005f
        );

        // 绘制内层
        renderArmWrapBox(poseStack, buffer,
                packedLight,
                1.0F, 1.0F, 1.0F, alpha,
                0.0F, 0.0F,
                0.0F, 0.5F,
                lx1 - 0.008f, lx2 + 0.008f, ly1 - 0.008f, ly2 + 0.008f,
                lz1 - 0.008f, lz2 + 0.008f
        );

        // This pop balances the push made for the left arm, leaving the stack as the caller passed
        // it.
        poseStack.m_85849_();
    }

    /**
     * 渲染第一人称手部（双层效果）
     */
    public static void renderFirstPersonHand(PoseStack poseStack, MultiBufferSource bufferSource, 
                                              int light, AbstractClientPlayer player, boolean isLeft) {
        // Unlike the layer path, this skips the config switch, BASE_MODEL_ALPHA and any scaling.
        // It pushes no pose, so it draws in the caller's current transform, and its speeds and
        // colours are those of amp 0.
        if (!player.m_21023_(MobEffects.f_19600_)) return;
        
        MobEffectInstance instance = player.m_21124_(MobEffects.f_19600_);
        if (instance == null) return;
        
        int duration = instance.m_19557_();
        
        // 渐隐动画
        float alpha = 1.0F;
        // This fade ignores partial ticks: duration 20 gives alpha 1, duration 10 gives 0.5, and
        // duration 0 gives 0, which returns below.
        if (duration >= 0 && duration <= 20) {
            float progress = (20.0F - duration) / 20.0F;
            progress = Math.min(1.0F, Math.max(0.0F, progress));
            alpha = 1.0F - progress;
        }
        if (alpha <= 0.0F) return;
        
        // 脉动效果
        float partialTick = Minecraft.m_91087_().m_91296_();
        // age mixes f_19797_ with the partial-tick value from m_91296_ so the animation moves
        // smoothly between ticks.
        float age = player.f_19797_ + partialTick;
        float pulse = 0.6F + 0.3F * (float) Math.sin(age * 0.12F);
        float renderAlpha = alpha * pulse;
        
        // 颜色渐变
        float colorPulse = 0.5F + 0.5F * (float) Math.sin(age * 0.10F);
        float magmaR = 1.0F;
        float magmaG = 0.3F + 0.7F * colorPulse;
        float magmaB = 0.0F + 0.8F * colorPulse;
        
        // 流光效果
        float uOffset = 0.05F * (float) Math.sin(age * 0.08F);
        float flowAge = age + 4.0F * (float) Math.sin(age * 0.04F);
        float vOffset = flowAge * -0.006F;
        
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110473_(STRENGTH_TEXTURE));
        boolean isSlim = player.m_108564_().equals("slim");
        
        // 第一人称手部位置
        float x1, x2, y1 = 0.2f, y2 = 0.63f, z1 = -0.125f, z2 = 0.125f;
        // Slim arms narrow a different side per hand, matching the bounds the layer path uses for
        // each arm; wide arms share one range.
        if (isSlim) {
            // 纤细模型
            if (isLeft) {
                x1 = -0.0625f; x2 = 0.125f;
            } else {
                x1 = -0.125f; x2 = 0.0625f;
            }
        } else {
            // 常规模型
            x1 = -0.125f; x2 = 0.125f;
        }
        
        // 外层（使用 50% 到 100% 的纹理）
        renderArmWrapBox(poseStack, buffer,
                15728880, // FULL_BRIGHT
                magmaR, magmaG, magmaB, renderAlpha,
                uOffset, vOffset,
                0.5F, 1.0F,
                x1 - 0.005f, x2 + 0.005f, y1 - 0.005f, y2 + 0.005f,
                z1 - 0.005f, z2 + 0.005f
        );
        
        // 内层（使用 0% 到 50% 的纹理）
        renderArmWrapBox(poseStack, buffer,
                light,
                1.0F, 1.0F, 1.0F, alpha,
                0.0F, 0.0F,
                0.0F, 0.5F,
                x1 - 0.008f, x2 + 0.008f, y1 - 0.008f, y2 + 0.008f,
                z1 - 0.008f, z2 + 0.008f
        );
    }

    /**
     * 渲染手臂包裹盒（支持UV范围选择和颜色）
     */
    private static void renderArmWrapBox(PoseStack poseStack, VertexConsumer buffer, int light,
                                  float r, float g, float b, float alpha,
                                  float uOffset, float vOffset,
                                  float uMin, float uMax,
                                  float x1, float x2, float y1, float y2, float z1, float z2) {
        // Each side face takes one quarter of [uMin, uMax]: front, back, -X and +X in that order.
        // With uMin 0.5, the front spans 0.5 to 0.625 and +X spans 0.875 to 1.0. All four sides
        // shift by uOffset and stretch v over 0 to 1 plus vOffset.
        PoseStack.Pose pose = poseStack.m_85850_();
        float uWidth = uMax - uMin;
        
        // 前面 (+Z)
        drawQuadUV(pose, buffer, light, r, g, b, alpha, 0, 0, 1,
                x1, y2, z2, uMin + uOffset, 1f + vOffset,
                x2, y2, z2, uMin + uOffset + uWidth * 0.25f, 1f + vOffset,
                x2, y1, z2, uMin + uOffset + uWidth * 0.25f, 0f + vOffset,
                x1, y1, z2, uMin + uOffset, 0f + vOffset);
        // 后面 (-Z)
        drawQuadUV(pose, buffer, light, r, g, b, alpha, 0, 0, -1,
                x2, y2, z1, uMin + uOffset + uWidth * 0.25f, 1f + vOffset,
                x1, y2, z1, uMin + uOffset + uWidth * 0.5f, 1f + vOffset,
                x1, y1, z1, uMin + uOffset + uWidth * 0.5f, 0f + vOffset,
                x2, y1, z1, uMin + uOffset + uWidth * 0.25f, 0f + vOffset);
        // 左面 (-X)
        drawQuadUV(pose, buffer, light, r, g, b, alpha, -1, 0, 0,
                x1, y2, z1, uMin + uOffset + uWidth * 0.5f, 1f + vOffset,
                x1, y2, z2, uMin + uOffset + uWidth * 0.75f, 1f + vOffset,
                x1, y1, z2, uMin + uOffset + uWidth * 0.75f, 0f + vOffset,
                x1, y1, z1, uMin + uOffset + uWidth * 0.5f, 0f + vOffset);
        // 右面 (+X)
        drawQuadUV(pose, buffer, light, r, g, b, alpha, 1, 0, 0,
                x2, y2, z2, uMin + uOffset + uWidth * 0.75f, 1f + vOffset,
                x2, y2, z1, uMax + uOffset, 1f + vOffset,
                x2, y1, z1, uMax + uOffset, 0f + vOffset,
                x2, y1, z2, uMin + uOffset + uWidth * 0.75f, 0f + vOffset);
        // 下面 (-Y)
        drawQuadUV(pose, buffer, light, r, g, b, alpha * 0.9f, 0, -1, 0,
                x1, y1, z1, uMin + uOffset, 0f,
                x2, y1, z1, uMin + uOffset + uWidth * 0.25f, 0f,
                x2, y1, z2, uMin + uOffset + uWidth * 0.25f, 0.25f,
                x1, y1, z2, uMin + uOffset, 0.25f);
        // 上面 (+Y)
        drawQuadUV(pose, buffer, light, r, g, b, alpha * 0.9f, 0, 1, 0,
                x1, y2, z2, uMin + uOffset, 0.25f,
                x2, y2, z2, uMin + uOffset + uWidth * 0.25f, 0.25f,
                x2, y2, z1, uMin + uOffset + uWidth * 0.25f, 0f,
                x1, y2, z1, uMin + uOffset, 0f);
    }

    /**
     * 绘制带UV的四边形
     */
    private static void drawQuadUV(PoseStack.Pose pose, VertexConsumer buffer, int light, 
                                    float r, float g, float b, float alpha, 
                                    float nx, float ny, float nz, 
                                    float x1, float y1, float z1, float u1, float v1,
                                    float x2, float y2, float z2, float u2, float v2,
                                    float x3, float y3, float z3, float u3, float v3,
                                    float x4, float y4, float z4, float u4, float v4) {
        // Each of the four corners is written in the order given with the same colour, overlay,
        // light and normal. Position and normal both go through the current pose's matrices, and
        // m_5752_ closes each vertex.
        buffer.m_252986_(pose.m_252922_(), x1, y1, z1).m_85950_(r, g, b, alpha).m_7421_(u1, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x2, y2, z2).m_85950_(r, g, b, alpha).m_7421_(u2, v2).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x3, y3, z3).m_85950_(r, g, b, alpha).m_7421_(u3, v3).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x4, y4, z4).m_85950_(r, g, b, alpha).m_7421_(u4, v4).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }
}
