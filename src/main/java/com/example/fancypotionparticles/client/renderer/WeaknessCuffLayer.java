/*
 * Draws a textured cuff with a three-link hanging chain on each arm of a player model while the
 * player has the effect `MobEffects.f_19613_`, and fades and enlarges it over that effect's last
 * 20 ticks. `m_6494_` checks the config flag and the effect, then works out the alpha and scale.
 * For each arm it then applies that arm part's transform and calls `renderCuffAndChain`. That
 * method is public and static, and its `isFirstPerson` flag selects how the chain is first posed.
 * It builds the cuff with `renderMapped3DBox` and the chain with `renderHollowLink`, and both
 * paths end in `drawQuad`, which writes four vertices per face into one vertex consumer.
 */
package com.example.fancypotionparticles.client.renderer;

import com.example.fancypotionparticles.config.FancyPotionParticlesConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public class WeaknessCuffLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Every quad in this file samples this one texture, and `renderMapped3DBox` divides its pixel
     * positions by 64 in both directions.
     */
    public static final ResourceLocation WEAKNESS_CUFF_TEXTURE = new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_weakness_cuff.png");

    public WeaknessCuffLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> pRenderer) {
        super(pRenderer);
    }

    /**
     * Each early return below happens before the pose stack is touched, so nothing needs undoing
     * when the layer draws nothing.
     */
    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // The flag is read on every call, so changing the config takes effect on the next frame.
        if (!FancyPotionParticlesConfig.ENABLE_WEAKNESS.get()) return;
        if (!player.m_21023_(MobEffects.f_19613_)) {
            return;
        }

        // Null is checked again here before the duration is read, rather than relying on the
        // presence test above.
        MobEffectInstance effect = player.m_21124_(MobEffects.f_19613_);
        if (effect == null) {
            return;
        }

        int duration = effect.m_19557_();
        float externalAlpha = 1.0F;
        float fadeScale = 1.0F;

        // Only the last 20 ticks fade: the cuff grows by up to 12 percent while its alpha falls
        // toward zero. For example, duration 10 with partialTick 0.5 gives progress (20 - 10 +
        // 0.5) / 20 = 0.525, which yields scale 1.063 and alpha 0.475. A negative duration skips
        // this branch and keeps alpha 1 before the config factor.
        if (duration >= 0 && duration <= 20) {
            float disappearProgress = (20.0F - duration + partialTick) / 20.0F;
            // The clamp keeps the alpha and scale in range when partialTick pushes the sum past
            // 20.
            disappearProgress = Math.min(1.0F, Math.max(0.0F, disappearProgress));
            fadeScale = 1.0F + (disappearProgress * 0.12F);
            externalAlpha = 1.0F - disappearProgress;
        }
        // The configured base alpha multiplies on top, so a config value of 0 hides the cuffs
        // through the check below.
        externalAlpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();

        // Duration 0 gives a progress that clamps to 1, so alpha is 0 and nothing is drawn.
        if (externalAlpha <= 0.0F) {
            return;
        }

        // 渲染右手
        poseStack.m_85836_();
        // The arm part is handed the pose stack before scaling, so the cuff is placed relative to
        // that arm and `fadeScale` enlarges everything drawn after it. The calls around each arm
        // scope these changes so the right arm's transform does not carry into the left.
        this.m_117386_().f_102811_.m_104299_(poseStack);
        poseStack.m_85841_(fadeScale, fadeScale, fadeScale);
        // `isFirstPerson` is false here, so the chain's base pose comes from the arm part's
        // angles.
        renderCuffAndChain(poseStack, bufferSource, packedLight, player, true, externalAlpha, partialTick, limbSwing, limbSwingAmount, this.m_117386_().f_102811_, false);
        poseStack.m_85849_();

        // 渲染左手
        poseStack.m_85836_();
        this.m_117386_().f_102812_.m_104299_(poseStack);
        poseStack.m_85841_(fadeScale, fadeScale, fadeScale);
        renderCuffAndChain(poseStack, bufferSource, packedLight, player, false, externalAlpha, partialTick, limbSwing, limbSwingAmount, this.m_117386_().f_102812_, false);
        poseStack.m_85849_();
    }

    /**
     * 公共静态渲染方法，第三人称与第一视角共用。
     */
    public static void renderCuffAndChain(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player,
                                          boolean isRightArm, float externalAlpha, float partialTick, float limbSwing, float limbSwingAmount,
                                          ModelPart referenceArm, boolean isFirstPerson) {
        // The cuff and all chain links share this consumer, so they all go through the render type
        // built for the cuff texture.
        VertexConsumer vertexConsumer = bufferSource.m_6299_(RenderType.m_110473_(WEAKNESS_CUFF_TEXTURE));

        // On a slim model the cuff is 0.1875 wide instead of 0.25, and its center shifts to
        // -0.03125 on the right arm and +0.03125 on the left. That center is later used to place
        // the front and back plates.
        boolean isSlim = player.m_108564_().equals("slim");
        float innerHalf;
        float outerHalf;
        if (isSlim) {
            innerHalf = isRightArm ? -0.125F : -0.0625F;
            outerHalf = isRightArm ? 0.0625F : 0.125F;
        } else {
            innerHalf = -0.125F;
            outerHalf = 0.125F;
        }
        // With a wide arm, `expand` makes the band run from -0.14 to 0.14 in both x and z.
        float expand = 0.015F;
        float cx1 = innerHalf - expand;
        float cx2 = outerHalf + expand;

        float cy1 = 0.38F;
        float cy2 = 0.50F;
        float cz1 = -0.125F - expand;
        float cz2 = 0.125F + expand;

        // The band is a 6 by 2 by 6 pixel box mapped from texture pixel (0, 0) and spans y 0.38 to
        // 0.50.
        renderMapped3DBox(poseStack, vertexConsumer, packedLight, 1.0F, 1.0F, 1.0F, externalAlpha,
                0, 0, 6, 2, 6, cx1, cx2, cy1, cy2, cz1, cz2, false);

        float centerX = (innerHalf + outerHalf) / 2.0F;
        float centerZ = 0.0F;

        // These four small boxes all map from pixel (0, 16): a plate in front of `cz1`, a thinner
        // one behind `cz2`, and two studs 0.015 thick just outside `cx1` and `cx2`. Each is tinted
        // slightly off white.
        renderMapped3DBox(poseStack, vertexConsumer, packedLight, 1.0F, 0.95F, 0.95F, externalAlpha,
                0, 16, 2, 2, 2, centerX - 0.04F, centerX + 0.04F, cy1 - 0.03F, cy2 + 0.03F, cz1 - 0.035F, cz1, false);
        renderMapped3DBox(poseStack, vertexConsumer, packedLight, 0.9F, 0.9F, 0.9F, externalAlpha,
                0, 16, 2, 2, 2, centerX - 0.03F, centerX + 0.03F, cy1 + 0.02F, cy2 - 0.02F, cz2, cz2 + 0.025F, false);
        renderMapped3DBox(poseStack, vertexConsumer, packedLight, 0.95F, 0.95F, 0.95F, externalAlpha,
                0, 16, 1, 1, 1, cx1 - 0.015F, cx1, cy1 + 0.03F, cy2 - 0.03F, centerZ - 0.03F, centerZ + 0.03F, false);
        renderMapped3DBox(poseStack, vertexConsumer, packedLight, 0.95F, 0.95F, 0.95F, externalAlpha,
                0, 16, 1, 1, 1, cx2, cx2 + 0.015F, cy1 + 0.03F, cy2 - 0.03F, centerZ - 0.03F, centerZ + 0.03F, false);

        // --- 物理摆动 ---
        float ageInTicks = player.f_19797_ + partialTick;
        // `limbSwingAmount` is capped at 1 so the blend below never goes past the walking swing.
        float moveRatio = Math.min(1.0F, limbSwingAmount);

        // The idle sway runs at 0.08 and 0.07 per tick on the two angles, with amplitudes 0.1 and
        // 0.08.
        float idleSwingX = (float) Math.sin(ageInTicks * 0.08F) * 0.1F;
        float idleSwingZ = (float) Math.cos(ageInTicks * 0.07F + 0.3F) * 0.08F;

        // The walking amplitude grows from 0.12 when still to 0.12 + 0.28 = 0.40 at full movement.
        float walkSwingX = (float) Math.sin(limbSwing * 0.62F) * (0.12F + moveRatio * 0.28F);
        float walkSwingZ = (float) Math.cos(limbSwing * 0.53F + 0.5F) * (0.12F + moveRatio * 0.28F);

        // This is a linear blend: `moveRatio` 0 gives the idle angle, 1 gives the walking angle,
        // and 0.5 gives their midpoint. At 0.5 the walking term itself already has amplitude 0.26.
        float swingAngleX = idleSwingX + moveRatio * (walkSwingX - idleSwingX);
        float swingAngleZ = idleSwingZ + moveRatio * (walkSwingZ - idleSwingZ);

        if (player.f_20913_ > 0) {
            float swingProgress = player.m_21324_(partialTick);
            // `sin(progress * PI)` rises from 0 to a peak of 0.9 at progress 0.5 and falls back to
            // 0. On the first angle it pushes the two arms' chains in opposite directions; on the
            // second it adds half as much to both.
            float punchSway = (float) Math.sin(swingProgress * Math.PI) * 0.9F;
            swingAngleX += punchSway * (isRightArm ? 1.0F : -1.0F);
            swingAngleZ += punchSway * 0.5F;
        }

        // --- 第一视角专属视觉修正 ---
        if (isFirstPerson) {
            // 水平视角旋转惯性甩动
            float yawDelta = player.m_146908_() - player.f_19859_;
            // Clamping to plus or minus 15 caps the added sway at 15 * 0.04 = 0.6 here and at 15 *
            // 0.03 = 0.45 for pitch below. The negative factors swing the chain against the
            // direction of the turn.
            if (yawDelta > 15) yawDelta = 15; if (yawDelta < -15) yawDelta = -15;
            swingAngleZ += yawDelta * -0.04F;

            // 垂直视角旋转（镜头上抬/下压）时的惯性甩动
            float pitchDelta = player.m_146909_() - player.f_19860_;
            if (pitchDelta > 15) pitchDelta = 15; if (pitchDelta < -15) pitchDelta = -15;
            swingAngleX += pitchDelta * -0.03F;
        }

        // 限制镣铐只能向内活动
        if (isRightArm) {
            // The sideways angle is capped at 0.04 on one side for the right arm and mirrored for
            // the left, so each chain swings freely only one way.
            swingAngleZ = Math.min(0.04F, swingAngleZ);
        } else {
            swingAngleZ = Math.max(-0.04F, swingAngleZ);
        }

        // --- 渲染链条 ---
        poseStack.m_85836_();

        // The chain hangs from the cuff's top edge `cy2`, 0.038 past `cx1` on the right arm and
        // past `cx2` on the left.
        float linkOffsetX = isRightArm ? cx1 - 0.038F : cx2 + 0.038F;

        poseStack.m_252880_(linkOffsetX, cy2, 0.0F);

        // 根据不同视角，赋予链条的初始悬挂姿态
        if (isFirstPerson) {
            // 第一视角下，初始旋转角跟随 Pitch 实时调整
            float initialOrbitAngle = 80.0F - player.m_146909_();
            // 将初始缠绕角度限制在 30 度到 130 度之间
            initialOrbitAngle = Math.max(30.0F, Math.min(130.0F, initialOrbitAngle));

            // Pitch 0 gives an 80-degree orbit. Pitch 60 gives 20, which is raised to 30, and
            // pitch -60 gives 140, which is lowered to 130. The second rotation tilts the chain 25
            // degrees, mirrored between the arms.
            poseStack.m_252781_(Axis.f_252529_.m_252977_(initialOrbitAngle));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(isRightArm ? -25.0F : 25.0F));
        } else if (referenceArm != null) {
            // Each nonzero angle of the arm part is applied negated, one axis at a time, and zero
            // angles are skipped.
            if (referenceArm.f_104203_ != 0.0F) poseStack.m_252781_(Axis.f_252529_.m_252961_(-referenceArm.f_104203_));
            if (referenceArm.f_104204_ != 0.0F) poseStack.m_252781_(Axis.f_252436_.m_252961_(-referenceArm.f_104204_));
            if (referenceArm.f_104205_ != 0.0F) poseStack.m_252781_(Axis.f_252403_.m_252961_(-referenceArm.f_104205_));
        }

        // The swing is applied after the base pose, so it acts in that already-rotated frame.
        poseStack.m_252781_(Axis.f_252529_.m_252961_(swingAngleX));
        poseStack.m_252781_(Axis.f_252403_.m_252961_(swingAngleZ));

        renderHollowLink(poseStack, vertexConsumer, packedLight, externalAlpha);

        // -- 链条 2 --
        float linkStep = 0.13F;
        // Each later link moves 0.13 along, less than a link's 0.16 height, so neighbouring links
        // overlap by 0.03. Each also adds 0.85 and then 0.7 of the swing. Because rotations
        // accumulate, link 3 is turned by 1 + 0.85 + 0.7 = 2.55 times the base swing.
        poseStack.m_252880_(0.0F, linkStep, 0.0F);
        poseStack.m_252781_(Axis.f_252529_.m_252961_(swingAngleX * 0.85F));
        poseStack.m_252781_(Axis.f_252403_.m_252961_(swingAngleZ * 0.85F));

        // The middle link's 90-degree turn is scoped to that link alone, so link 3 continues from
        // link 2's frame without it.
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(90.0F));
        renderHollowLink(poseStack, vertexConsumer, packedLight, externalAlpha);
        poseStack.m_85849_();

        // -- 链条 3 --
        poseStack.m_252880_(0.0F, linkStep, 0.0F);
        poseStack.m_252781_(Axis.f_252529_.m_252961_(swingAngleX * 0.7F));
        poseStack.m_252781_(Axis.f_252403_.m_252961_(swingAngleZ * 0.7F));

        renderHollowLink(poseStack, vertexConsumer, packedLight, externalAlpha);
        // This closes the scope opened before the first link and discards every chain offset and
        // rotation.
        poseStack.m_85849_();
    }

    // 由左右两根竖条和上下两根横条组成的中空链环
    private static void renderHollowLink(PoseStack ps, VertexConsumer vc, int light, float alpha) {
        // All four bars share texture origin (0, 0.25). `uvScale` turns model size into a texture
        // fraction, so 0.16 * 0.390625 = 0.0625.
        float uOuter = 0.0F;
        float vOuter = 0.25F;
        float uvScale = 0.390625F;

        // 链条统一为白色
        renderSimpleBox(ps, vc, light, 1.0F, 1.0F, 1.0F, alpha, -0.035F, -0.015F, 0.0F, 0.16F, -0.01F, 0.01F, uOuter, vOuter, uvScale);
        // The side bars sit at plus or minus 0.015 to 0.035. The two 0.03-wide crossbars close the
        // top (0.14 to 0.16) and bottom (0 to 0.02), which leaves an opening 0.03 wide and 0.12
        // tall.
        renderSimpleBox(ps, vc, light, 1.0F, 1.0F, 1.0F, alpha, 0.015F, 0.035F, 0.0F, 0.16F, -0.01F, 0.01F, uOuter, vOuter, uvScale);
        renderSimpleBox(ps, vc, light, 1.0F, 1.0F, 1.0F, alpha, -0.015F, 0.015F, 0.14F, 0.16F, -0.01F, 0.01F, uOuter, vOuter, uvScale);
        renderSimpleBox(ps, vc, light, 1.0F, 1.0F, 1.0F, alpha, -0.015F, 0.015F, 0.0F, 0.02F, -0.01F, 0.01F, uOuter, vOuter, uvScale);
    }

    private static void renderSimpleBox(PoseStack poseStack, VertexConsumer vc, int light,
                                        float r, float g, float b, float externalAlpha,
                                        float x1, float x2, float y1, float y2, float z1, float z2,
                                        float u, float v, float uvScale) {
        // The texture footprint grows with the box: width, height and depth each multiplied by
        // `uvScale` give the face extents measured from (u, v).
        PoseStack.Pose pose = poseStack.m_85850_();
        float wU = (x2 - x1) * uvScale;
        float hV = (y2 - y1) * uvScale;
        float dU = (z2 - z1) * uvScale;

        // The faces at y1 and y2 use 90 percent of the alpha and the four side faces use full
        // alpha, with the same face order and normals as `renderMapped3DBox`.
        drawQuad(pose, vc, light, r, g, b, externalAlpha * 0.9F, 0f, -1f, 0f, x1, y1, z1, u, v, x2, y1, z1, u + wU, v, x2, y1, z2, u + wU, v + dU, x1, y1, z2, u, v + dU);
        drawQuad(pose, vc, light, r, g, b, externalAlpha * 0.9F, 0f, 1f, 0f, x1, y2, z2, u, v + dU, x2, y2, z2, u + wU, v + dU, x2, y2, z1, u + wU, v, x1, y2, z1, u, v);
        drawQuad(pose, vc, light, r, g, b, externalAlpha, 1f, 0f, 0f, x2, y2, z2, u, v + hV, x2, y2, z1, u + dU, v + hV, x2, y1, z1, u + dU, v, x2, y1, z2, u, v);
        drawQuad(pose, vc, light, r, g, b, externalAlpha, 0f, 0f, 1f, x1, y2, z2, u, v + hV, x2, y2, z2, u + wU, v + hV, x2, y1, z2, u + wU, v, x1, y1, z2, u, v);
        drawQuad(pose, vc, light, r, g, b, externalAlpha, -1f, 0f, 0f, x1, y2, z1, u, v + hV, x1, y2, z2, u + dU, v + hV, x1, y1, z2, u + dU, v, x1, y1, z1, u, v);
        drawQuad(pose, vc, light, r, g, b, externalAlpha, 0f, 0f, -1f, x2, y2, z1, u, v + hV, x1, y2, z1, u + wU, v + hV, x1, y1, z1, u + wU, v, x2, y1, z1, u, v);
    }

    private static void renderMapped3DBox(PoseStack poseStack, VertexConsumer vc, int light,
                                          float r, float g, float b, float externalAlpha,
                                          int texU, int texV, int sizeX, int sizeY, int sizeZ,
                                          float x1, float x2, float y1, float y2, float z1, float z2, boolean mirror) {
        PoseStack.Pose pose = poseStack.m_85850_();
        float u = texU, v = texV, xs = sizeX, ys = sizeY, zs = sizeZ;
        
        // The side faces lie in one row from `texU`, in widths zs, xs, zs, xs, and the two y faces
        // each take xs starting at u + zs. For the 6 by 2 by 6 band that gives columns 0-6, 6-12,
        // 12-18 and 18-24, with y faces at 6-12 and 12-18.
        float l1 = u, l2 = u + zs, f1 = u + zs, f2 = u + zs + xs, r1 = u + zs + xs, r2 = u + zs + xs + zs, b1 = u + zs + xs + zs, b2 = u + zs + xs + zs + xs;
        float t1 = u + zs, t2 = u + zs + xs, bo1 = u + zs + xs, bo2 = u + zs + 2 * xs;

        if (mirror) {
            float oldL1 = l1, oldL2 = l2;
            l1 = r2; l2 = r1; r1 = oldL2; r2 = oldL1;
            float tmp = f1; f1 = f2; f2 = tmp;
            tmp = b1; b1 = b2; b2 = tmp;
            tmp = t1; t1 = t2; t2 = tmp;
            tmp = bo1; bo1 = bo2; bo2 = tmp;
        }

        // The y faces read rows v to v + zs and the side faces read rows v + zs to v + zs + ys, so
        // the band uses rows 0-6 and 6-8. The y1 face takes the first y-face column range, the y2
        // face the second.
        drawQuad(pose, vc, light, r, g, b, externalAlpha * 0.9F, 0f, -1f, 0f, x1, y1, z1, t1 / 64f, (v + zs) / 64f, x2, y1, z1, t2 / 64f, (v + zs) / 64f, x2, y1, z2, t2 / 64f, v / 64f, x1, y1, z2, t1 / 64f, v / 64f);
        drawQuad(pose, vc, light, r, g, b, externalAlpha * 0.9F, 0f, 1f, 0f, x1, y2, z2, bo1 / 64f, (v + zs) / 64f, x2, y2, z2, bo2 / 64f, (v + zs) / 64f, x2, y2, z1, bo2 / 64f, v / 64f, x1, y2, z1, bo1 / 64f, v / 64f);
        drawQuad(pose, vc, light, r, g, b, externalAlpha, 1f, 0f, 0f, x2, y2, z2, l1 / 64f, (v + zs + ys) / 64f, x2, y2, z1, l2 / 64f, (v + zs + ys) / 64f, x2, y1, z1, l2 / 64f, (v + zs) / 64f, x2, y1, z2, l1 / 64f, (v + zs) / 64f);
        drawQuad(pose, vc, light, r, g, b, externalAlpha, 0f, 0f, 1f, x1, y2, z2, f1 / 64f, (v + zs + ys) / 64f, x2, y2, z2, f2 / 64f, (v + zs + ys) / 64f, x2, y1, z2, f2 / 64f, (v + zs) / 64f, x1, y1, z2, f1 / 64f, (v + zs) / 64f);
        drawQuad(pose, vc, light, r, g, b, externalAlpha, -1f, 0f, 0f, x1, y2, z1, r1 / 64f, (v + zs + ys) / 64f, x1, y2, z2, r2 / 64f, (v + zs + ys) / 64f, x1, y1, z2, r2 / 64f, (v + zs) / 64f, x1, y1, z1, r1 / 64f, (v + zs) / 64f);
        drawQuad(pose, vc, light, r, g, b, externalAlpha, 0f, 0f, -1f, x2, y2, z1, b1 / 64f, (v + zs + ys) / 64f, x1, y2, z1, b2 / 64f, (v + zs + ys) / 64f, x1, y1, z1, b2 / 64f, (v + zs) / 64f, x2, y1, z1, b1 / 64f, (v + zs) / 64f);
    }

    /**
     * Emits the four corners in the given order, all with the same color, normal, light and
     * overlay constant. Positions and the normal both pass through the current pose, so callers
     * give coordinates in the posed model's own space.
     */
    private static void drawQuad(PoseStack.Pose pose, VertexConsumer vc, int light, float r, float g, float b, float a, float nx, float ny, float nz, float x1, float y1, float z1, float u1, float v1, float x2, float y2, float z2, float u2, float v2, float x3, float y3, float z3, float u3, float v3, float x4, float y4, float z4, float u4, float v4) {
        vc.m_252986_(pose.m_252922_(), x1, y1, z1).m_85950_(r, g, b, a).m_7421_(u1, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        vc.m_252986_(pose.m_252922_(), x2, y2, z2).m_85950_(r, g, b, a).m_7421_(u2, v2).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        vc.m_252986_(pose.m_252922_(), x3, y3, z3).m_85950_(r, g, b, a).m_7421_(u3, v3).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        vc.m_252986_(pose.m_252922_(), x4, y4, z4).m_85950_(r, g, b, a).m_7421_(u4, v4).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }
}
