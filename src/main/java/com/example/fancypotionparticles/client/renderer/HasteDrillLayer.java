/*
 * Draws a block-textured drill on each arm of a player whose lookup for MobEffects.f_19598_
 * returns an instance, while ENABLE_HASTE is on in FancyPotionParticlesConfig. The layer's entry
 * method works out alpha, spin angle, piston offset and scale from the effect's duration and amp,
 * then calls renderDwarvenDrill once per arm. renderDwarvenDrill builds the drill from boxes, each
 * drawn by renderBoxFullTexture as six quads through drawQuad. The pose stack is the only shared
 * state: every transform sits between a matching m_85836_ and m_85849_, so nothing carries over
 * between boxes or arms.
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

public class HasteDrillLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Block textures shared by every box in the drill; each box takes its texture's buffer from
     * one of these five locations.
     */
    private static final ResourceLocation OAK_PLANKS = new ResourceLocation("minecraft", "textures/block/oak_planks.png");
    private static final ResourceLocation SPRUCE_PLANKS = new ResourceLocation("minecraft", "textures/block/spruce_planks.png");
    private static final ResourceLocation ANDESITE_STONE = new ResourceLocation("minecraft", "textures/block/andesite.png");
    private static final ResourceLocation DEEPSLATE_STONE = new ResourceLocation("minecraft", "textures/block/deepslate.png");
    private static final ResourceLocation SMOOTH_STONE = new ResourceLocation("minecraft", "textures/block/smooth_stone.png");

    public HasteDrillLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float netHeadPitch) {
        // Checked every frame, so toggling the config takes effect without rebuilding the layer.
        if (!FancyPotionParticlesConfig.ENABLE_HASTE.get()) return;
        if (!player.m_21023_(MobEffects.f_19598_)) return;

        MobEffectInstance fx = player.m_21124_(MobEffects.f_19598_);
        // The earlier check passing does not stop this from returning null, so it is checked again
        // before the instance is read.
        if (fx == null) return;

        int duration = fx.m_19557_();
        int amp = fx.m_19564_();

        float alpha = 1.0f;
        // Fades out over the last 20 ticks. For example, duration 10 with partialTick 0.5 gives p
        // = 10.5 / 20 = 0.525 and alpha 0.475. Duration 0 with partialTick 0.5 gives 20.5 / 20,
        // clamped to 1, so alpha is 0. A negative duration skips the fade and stays at full alpha.
        if (duration >= 0 && duration <= 20) {
            float p = Math.min(1.0f, (20 - duration + partialTick) / 20f);
            alpha = 1.0f - p;
        }
        // The config alpha scales the fade result. A config value of 0 makes the product 0, and
        // the next check then skips drawing.
        alpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();
        if (alpha <= 0.0f) return;

        // Any positive f_20913_ counts as swinging, and swinging switches both speeds below to
        // their fast values.
        boolean isSwinging = player.f_20913_ > 0;

        // Drill spin speed in degrees per tick: fast while swinging, slow while idle,
        // scaled up by the effect amplifier.
        float spinSpeed = (isSwinging ? 42.0f : 5.0f) * (1.0f + amp * 0.8f);
        // Idle at amp 0 this is 5 degrees per tick. Swinging at amp 1 it is 42 × 1.8 = 75.6
        // degrees per tick.
        float spinAngle = ageInTicks * spinSpeed;

        // Piston bobbing speed in radians per tick: quick while swinging, slow while idle,
        // scaled up by the effect amplifier.
        float pistonSpeed = (isSwinging ? 1.5f : 0.25f) * (1.0f + amp * 0.8f);
        // The sine keeps the offset within ±0.05, so the piston plate's top edge moves between
        // 0.30 and 0.40.
        float pistonOffset = (float)Math.sin(ageInTicks * pistonSpeed) * 0.05f;

        // For example, amp 2 gives a scale of 1.3.
        float drillScale = 1.0f + amp * 0.15f; // Grows 15% per amplifier level

        // --- LEFT ARM ---
        poseStack.m_85836_();
        this.m_117386_().f_102812_.m_104299_(poseStack);
        // The scale comes after the arm part's transform, so the drill grows about the arm's own
        // origin rather than the player's.
        poseStack.m_85841_(drillScale, drillScale, drillScale);
        renderDwarvenDrill(poseStack, bufferSource, packedLight, alpha, spinAngle, pistonOffset, false);
        // Popping here means the right arm starts from the same pose the left arm started from.
        poseStack.m_85849_();

        // --- RIGHT ARM ---
        poseStack.m_85836_();
        this.m_117386_().f_102811_.m_104299_(poseStack);
        poseStack.m_85841_(drillScale, drillScale, drillScale);
        renderDwarvenDrill(poseStack, bufferSource, packedLight, alpha, spinAngle, pistonOffset, true);
        poseStack.m_85849_();
    }

    /**
     * Coordinates are in arm-local units, with y running down the arm. The handle spans y 0.36 to
     * 0.68 and the drill head starts at its end, y 0.68. When rightArm is true, the side parts are
     * mirrored to negative x so they face away from the body on both arms. The caller must leave
     * the pose stack balanced. This method pushes and pops its own entries. Each box fetches the
     * buffer of its texture as it draws, since fetching another render type ends the last one's batch.
     */
    public static void renderDwarvenDrill(PoseStack poseStack, MultiBufferSource bufferSource, int light, float alpha,
                                          float spinAngle, float pistonOffset, boolean rightArm) {
        // == Handle (Grip) - Wooden handle wraps around the wrist or forearm ==
        renderBoxFullTexture(poseStack, bufferSource.m_6299_(RenderType.m_110470_(OAK_PLANKS)), light, 1.0f, 1.0f, 1.0f, alpha, -0.14f, 0.14f, 0.36f, 0.68f, -0.14f, 0.14f);
        // The bands are 0.005 wider than the handle on x and z, so their faces sit just outside
        // the handle's and are not coplanar with it.
        renderBoxFullTexture(poseStack, bufferSource.m_6299_(RenderType.m_110470_(SPRUCE_PLANKS)), light, 1.0f, 1.0f, 1.0f, alpha, -0.145f, 0.145f, 0.39f, 0.44f, -0.145f, 0.145f);
        renderBoxFullTexture(poseStack, bufferSource.m_6299_(RenderType.m_110470_(SPRUCE_PLANKS)), light, 1.0f, 1.0f, 1.0f, alpha, -0.145f, 0.145f, 0.60f, 0.65f, -0.145f, 0.145f);

        // == Trigger ==
        renderBoxFullTexture(poseStack, bufferSource.m_6299_(RenderType.m_110470_(OAK_PLANKS)), light, 1.0f, 1.0f, 1.0f, alpha, -0.03f, 0.03f, 0.36f, 0.68f, -0.155f, -0.14f);

        // == Machinery / Pressure Gear ==
        float dx1 = rightArm ? -0.165f : 0.14f;
        float dx2 = rightArm ? -0.14f : 0.165f;
        renderBoxFullTexture(poseStack, bufferSource.m_6299_(RenderType.m_110470_(DEEPSLATE_STONE)), light, 1.0f, 1.0f, 1.0f, alpha, dx1, dx2, 0.46f, 0.58f, -0.06f, 0.06f);

        float dfx1 = rightArm ? -0.170f : 0.145f;
        float dfx2 = rightArm ? -0.145f : 0.170f;
        // This box extends 0.005 further out than the deepslate block. Its 0.95 tint darkens it
        // slightly.
        renderBoxFullTexture(poseStack, bufferSource.m_6299_(RenderType.m_110470_(OAK_PLANKS)), light, 0.95f, 0.95f, 0.95f, alpha, dfx1, dfx2, 0.48f, 0.56f, -0.04f, 0.04f);

        // == Piston extension ==
        float px1 = rightArm ? -0.180f : 0.130f;
        float px2 = rightArm ? -0.130f : 0.180f;
        // The piston body sits at y 0.26 to 0.36, just above where the handle starts, and mirrors
        // the same way as the gear.
        renderBoxFullTexture(poseStack, bufferSource.m_6299_(RenderType.m_110470_(DEEPSLATE_STONE)), light, 1.0f, 1.0f, 1.0f, alpha, px1, px2, 0.26f, 0.36f, -0.05f, 0.05f);

        // == Extended piston plate (metal piece) ==
        float pyOffset = 0.35f + pistonOffset;
        // The plate is 0.15 long and sits on the handle's z2 side, from 0.140 to 0.165. It is not
        // mirrored, so it stays centred on x for both arms.
        renderBoxFullTexture(poseStack, bufferSource.m_6299_(RenderType.m_110470_(SMOOTH_STONE)), light, 1.0f, 1.0f, 1.0f, alpha, -0.04f, 0.04f, pyOffset, pyOffset + 0.15f, 0.140f, 0.165f);

        // == Stone Drill Head ==
        poseStack.m_85836_();
        // Moving to the handle's end first makes the spin turn the head about its own base, not
        // about the arm's origin.
        poseStack.m_252880_(0.0f, 0.68f, 0.0f);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(spinAngle));

        // Outer stone drill teeth ring 1
        renderBoxFullTexture(poseStack, bufferSource.m_6299_(RenderType.m_110470_(ANDESITE_STONE)), light, 1.0f, 1.0f, 1.0f, alpha, -0.090f, 0.090f, 0.00f, 0.05f, -0.090f, 0.090f);

        // Drill spiral shaft
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(20.0f));
        // Each tier is 0.05 tall, starts where the previous one ends and is narrower. Its extra
        // twist sits in its own push and pop, so the offsets 20, 40, 60, 80 and 100 are absolute
        // rather than summed, which gives the head a stepped spiral.
        renderBoxFullTexture(poseStack, bufferSource.m_6299_(RenderType.m_110470_(DEEPSLATE_STONE)), light, 1.0f, 1.0f, 1.0f, alpha, -0.078f, 0.078f, 0.05f, 0.10f, -0.078f, 0.078f);
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(40.0f));
        renderBoxFullTexture(poseStack, bufferSource.m_6299_(RenderType.m_110470_(ANDESITE_STONE)), light, 1.0f, 1.0f, 1.0f, alpha, -0.065f, 0.065f, 0.10f, 0.15f, -0.065f, 0.065f);
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(60.0f));
        renderBoxFullTexture(poseStack, bufferSource.m_6299_(RenderType.m_110470_(DEEPSLATE_STONE)), light, 1.0f, 1.0f, 1.0f, alpha, -0.050f, 0.050f, 0.15f, 0.20f, -0.050f, 0.050f);
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(80.0f));
        renderBoxFullTexture(poseStack, bufferSource.m_6299_(RenderType.m_110470_(ANDESITE_STONE)), light, 1.0f, 1.0f, 1.0f, alpha, -0.035f, 0.035f, 0.20f, 0.25f, -0.035f, 0.035f);
        poseStack.m_85849_();

        // Sharp tip of the drill
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(100.0f));
        // The tip is 0.07 tall, so the head ends 0.32 below the handle's end, at arm-local y 1.00
        // before scaling.
        renderBoxFullTexture(poseStack, bufferSource.m_6299_(RenderType.m_110470_(DEEPSLATE_STONE)), light, 1.0f, 1.0f, 1.0f, alpha, -0.020f, 0.020f, 0.25f, 0.32f, -0.020f, 0.020f);
        poseStack.m_85849_();

        // This closes the entry opened for the drill head, so the spin does not reach the caller.
        poseStack.m_85849_();
    }

    /**
     * Maps the whole texture, UV 0 to 1, onto every face whatever its size, so thin boxes show a
     * squeezed copy. Each face has a fixed normal, so callers must pass x1 < x2, y1 < y2 and z1 <
     * z2. Every call in renderDwarvenDrill does.
     */
    public static void renderBoxFullTexture(PoseStack poseStack, VertexConsumer buffer, int light, float r, float g, float b, float alpha, float x1, float x2, float y1, float y2, float z1, float z2) {
        // The pose is read once, so all six faces use the same transform.
        PoseStack.Pose pose = poseStack.m_85850_();

        float u1 = 0.0f;
        float u2 = 1.0f;
        float v1 = 0.0f;
        float v2 = 1.0f;

        // 1. Front Face (Z = z1) Normal is (0, 0, -1)
        drawQuad(pose, buffer, light, r, g, b, alpha, 0.0f, 0.0f, -1.0f,
                x1, y2, z1, u1, v2,
                x2, y2, z1, u2, v2,
                x2, y1, z1, u2, v1,
                x1, y1, z1, u1, v1);

        // 2. Back Face (Z = z2) Normal is (0, 0, 1)
        drawQuad(pose, buffer, light, r, g, b, alpha, 0.0f, 0.0f, 1.0f,
                x2, y2, z2, u1, v2,
                x1, y2, z2, u2, v2,
                x1, y1, z2, u2, v1,
                x2, y1, z2, u1, v1);

        // 3. Left Face (X = x1) Normal is (-1, 0, 0)
        drawQuad(pose, buffer, light, r, g, b, alpha, -1.0f, 0.0f, 0.0f,
                x1, y2, z2, u1, v2,
                x1, y2, z1, u2, v2,
                x1, y1, z1, u2, v1,
                x1, y1, z2, u1, v1);

        // 4. Right Face (X = x2) Normal is (1, 0, 0)
        drawQuad(pose, buffer, light, r, g, b, alpha, 1.0f, 0.0f, 0.0f,
                x2, y2, z1, u1, v2,
                x2, y2, z2, u2, v2,
                x2, y1, z2, u2, v1,
                x2, y1, z1, u1, v1);

        // 5. Bottom Face (Y = y1) Normal is (0, -1, 0)
        drawQuad(pose, buffer, light, r, g, b, alpha, 0.0f, -1.0f, 0.0f,
                x1, y1, z1, u1, v2,
                x2, y1, z1, u2, v2,
                x2, y1, z2, u2, v1,
                x1, y1, z2, u1, v1);

        // 6. Top Face (Y = y2) Normal is (0, 1, 0)
        drawQuad(pose, buffer, light, r, g, b, alpha, 0.0f, 1.0f, 0.0f,
                x1, y2, z2, u1, v2,
                x2, y2, z2, u2, v2,
                x2, y2, z1, u2, v1,
                x1, y2, z1, u1, v1);
    }

    private static void drawQuad(PoseStack.Pose pose, VertexConsumer buffer, int light, float r, float g, float b, float alpha,
                                 float nx, float ny, float nz,
                                 float x1, float y1, float z1, float u1, float v1,
                                 float x2, float y2, float z2, float u2, float v2,
                                 float x3, float y3, float z3, float u3, float v3,
                                 float x4, float y4, float z4, float u4, float v4) {
        // All four vertices share one colour, one overlay, one light value and one normal, and
        // only position and UV change. The face is therefore lit evenly. The order of vertices
        // passed in sets the corner order of the quad.
        buffer.m_252986_(pose.m_252922_(), x1, y1, z1).m_85950_(r, g, b, alpha).m_7421_(u1, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x2, y2, z2).m_85950_(r, g, b, alpha).m_7421_(u2, v2).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x3, y3, z3).m_85950_(r, g, b, alpha).m_7421_(u3, v3).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x4, y4, z4).m_85950_(r, g, b, alpha).m_7421_(u4, v4).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }
}
