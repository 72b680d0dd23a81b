/*
 * Draws one or two balloons tied by fluttering strings to a player's wrists while
 * MobEffects.f_19620_ is active, as a render layer on the player model. Balloon world positions
 * come from per-player state in LevitationBalloonPhysics.STATE_MAP. They are interpolated by
 * partialTick, made relative to the player and rotated out of body yaw into the frame set up by
 * model.f_102810_. Wrist points come from the arm rotations via getArmWristOffset, and each string
 * runs from wrist to balloon as five tilted boxes. All geometry goes through renderMapped3DBox,
 * which maps a cube texture layout onto six faces and emits each one with drawQuad.
 */
package com.example.fancypotionparticles.client.renderer;

import com.example.fancypotionparticles.client.event.LevitationBalloonPhysics;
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
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Keeps no per-player fields, so between frames all animation state lives in the physics map
 * rather than in the layer.
 */
public class LevitationBalloonsLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Read as a 64x64 sheet (texW/texH below), with balloon bodies at V 0 and 16, knots at V 32
     * and the string at V 48.
     */
    public static final ResourceLocation LEVITATION_TEXTURE = new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_levitation.png");

    public LevitationBalloonsLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    /**
     * Returns without drawing when the config flag is off, the effect is absent, or physics state
     * is missing or uninitialized. Otherwise it draws the right string and balloon, then the left
     * pair as well if the amplifier allows.
     */
    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!FancyPotionParticlesConfig.ENABLE_LEVITATION.get()) return;
        if (!player.m_21023_(MobEffects.f_19620_)) return;

        MobEffectInstance levitationEffect = player.m_21124_(MobEffects.f_19620_);
        // A null instance falls back to amplifier 0, which draws the right balloon only.
        int amplifier = levitationEffect != null ? levitationEffect.m_19564_() : 0;
        // Physics state for the balloons tethered to this specific player
        LevitationBalloonPhysics.PhysicsState state = LevitationBalloonPhysics.STATE_MAP.get(player.m_20148_());
        // State is looked up by player.m_20148_(), and nothing is drawn until the physics side has
        // set initialized.
        if (state == null || !state.initialized) return;

        // Only the exact string "slim" selects the shifted arm joint in getArmWristOffset.
        boolean isSlim = player.m_108564_().equals("slim");
        float alpha = FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();
        // Strings and balloons share this one consumer, so every box must be mapped from regions
        // of LEVITATION_TEXTURE.
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110473_(LEVITATION_TEXTURE));
        PlayerModel<AbstractClientPlayer> model = m_117386_();

        // Wrist offsets relative to the body, derived from the current arm rotation angles.
        float[] rightWrist = new float[3];
        getArmWristOffset(model, false, isSlim, rightWrist);

        float[] leftWrist = new float[3];
        getArmWristOffset(model, true, isSlim, leftWrist);

        // Player's world position (interpolated) used to convert balloon world coords to body frame.
        double px = Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_());
        double py = Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_());
        double pz = Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_());

        // Physics balloon world positions (interpolated between last two tick states).
        double rbx = Mth.m_14139_(partialTick, state.prevRbx, state.rbx);
        double rby = Mth.m_14139_(partialTick, state.prevRby, state.rby);
        double rbz = Mth.m_14139_(partialTick, state.prevRbz, state.rbz);
        double lbx = Mth.m_14139_(partialTick, state.prevLbx, state.lbx);
        double lby = Mth.m_14139_(partialTick, state.prevLby, state.lby);
        double lbz = Mth.m_14139_(partialTick, state.prevLbz, state.lbz);

        // Balloon positions relative to the player in world space.
        float rxRel = (float)(rbx - px);
        float ryRel = (float)(rby - py);
        float rzRel = (float)(rbz - pz);
        float lxRel = (float)(lbx - px);
        float lyRel = (float)(lby - py);
        float lzRel = (float)(lbz - pz);

        // Undo body yaw rotation (rotate by -bodyYaw around Y axis) to get body-frame coords.
        float bodyYaw = Mth.m_14179_(partialTick, player.f_20884_, player.f_20883_);
        float rad = -bodyYaw * (float)Math.PI / 180f;
        float cosY = (float)Math.cos(rad);
        float sinY = (float)Math.sin(rad);

        // Model space has +Y pointing down from an origin 1.5 above the feet, so the vertical
        // offset is negated and shifted.
        float rbxBody = rxRel * cosY - rzRel * sinY;
        // World +Y is up while model +Y is down. X and Z come from the yaw rotation, with Z
        // negated because the model faces -Z.
        float rbyBody = 1.5f - ryRel;
        // Example: at yaw 0, cosY is 1 and sinY is 0, so a balloon at relative (0.5, 2.0, 0.3)
        // maps to body (0.5, -0.5, -0.3).
        float rbzBody = -rxRel * sinY - rzRel * cosY;

        float lbxBody = lxRel * cosY - lzRel * sinY;
        float lbyBody = 1.5f - lyRel;
        float lbzBody = -lxRel * sinY - lzRel * cosY;

        // Right side
        float dx1 = rbxBody - rightWrist[0];
        float dy1 = rbyBody - rightWrist[1];
        float dz1 = rbzBody - rightWrist[2];
        float dist1 = (float)Math.sqrt(dx1 * dx1 + dy1 * dy1 + dz1 * dz1);
        // The floor keeps the later acos(dy1 / dist1) from dividing by zero when the balloon sits
        // on the wrist; |dy1| is then below 0.01, so the ratio stays within [-1, 1].
        if (dist1 < 0.01f) dist1 = 0.01f;

        poseStack.m_85836_();
        // Applying model.f_102810_.m_104299_ first puts the wrist and balloon offsets, both
        // computed relative to the body, into the same frame the model draws in.
        model.f_102810_.m_104299_(poseStack);
        poseStack.m_252880_(rightWrist[0], rightWrist[1], rightWrist[2]);
        
        // Point the string towards the body-frame position of the balloon.
        float yawRad1 = (float)Math.atan2(dx1, dz1);
        float pitchRad1 = (float)Math.acos(dy1 / dist1);
        poseStack.m_252781_(Axis.f_252436_.m_252961_(yawRad1));
        poseStack.m_252781_(Axis.f_252529_.m_252961_(pitchRad1));
        
        // Multi-segment string parameters for Right String
        int segments1 = 5;
        // The five segments together span dist1 along local +Y, so the string always ends at the
        // balloon.
        float segLen1 = dist1 / segments1;
        float prevWx1 = 0.0f;
        float prevWz1 = 0.0f;
        
        for (int i = 0; i < segments1; i++) {
            // Each segment lags the previous by 0.4 radians of phase, so the sway travels along
            // the string as ageInTicks advances.
            float t_offset = ageInTicks * 0.15f - (i + 1) * 0.4f;
            // Flutter magnitude scales up and down along the string for a naturally hovering shape
            float factor = (float)(i + 1) / segments1 * (segments1 - (i + 1));
            float wx = (float)Math.sin(t_offset) * 0.015f * factor;
            float wz = (float)Math.cos(t_offset * 0.9f) * 0.015f * factor;
            
            float dwx = wx - prevWx1;
            float dwy = segLen1;
            float dwz = wz - prevWz1;
            // segDist is at least segLen1, which is positive once dist1 has its floor, so acos(dwy
            // / segDist) below never divides by zero.
            float segDist = (float)Math.sqrt(dwx * dwx + dwy * dwy + dwz * dwz);
            
            poseStack.m_85836_();
            // Each piece starts where the previous piece ended, at the prior joint's sway offset
            // and height i * segLen1.
            poseStack.m_252880_(prevWx1, i * segLen1, prevWz1);
            
            // Rotate rectangular string cubelet to point towards this string segment vector
            float pitch = (float)Math.acos(dwy / segDist);
            float yaw = (float)Math.atan2(dwx, dwz);
            poseStack.m_252781_(Axis.f_252436_.m_252961_(yaw));
            // The box drawn next is 0.025 wide and runs from 0 to segDist + 0.002 in local Y,
            // reaching slightly past the next joint so that neighbouring pieces overlap instead of
            // leaving gaps.
            poseStack.m_252781_(Axis.f_252529_.m_252961_(pitch));
            
            // Render thin 1x2x1 cube for the segment
            renderMapped3DBox(poseStack, vc, packedLight, 1f, 1f, 1f, alpha,
                    0, 48, 1, 2, 1,
                    -0.0125f, 0.0125f, 0.0f, segDist + 0.002f, -0.0125f, 0.0125f,
                    false, 64f, 64f);
            
            // Popping restores the string frame, so the next piece's translation is measured from
            // the wrist rather than stacked on this piece's rotation.
            poseStack.m_85849_();
            prevWx1 = wx;
            prevWz1 = wz;
        }
        // This matches the push at the start of the string, and leaves the stack as the method
        // found it before the balloon is drawn.
        poseStack.m_85849_();
        
        // Right Balloon Cube (Static)
        poseStack.m_85836_();
        model.f_102810_.m_104299_(poseStack);
        poseStack.m_252880_(rbxBody, rbyBody, rbzBody);
        // The boxes below grow toward local +Y, which points down in model space. Turning 180
        // degrees about X makes them extend upward from the balloon point.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(180.0f));
        
        // Small 2x2x2 cube mapped from (U=0, V=32)
        renderMapped3DBox(poseStack, vc, packedLight, 1f, 1f, 1f, alpha,
                0, 32, 2, 2, 2,
                -0.0625f, 0.0625f, 0.0f, 0.125f, -0.0625f, 0.0625f,
                false, 64f, 64f);
        
        // Large 6x7x6 cube mapped from (U=0, V=0)
        poseStack.m_252880_(0.0f, 0.125f, 0.0f);
        // The body sits on top of the 0.125-high knot and spans 6/16 by 7/16 by 6/16. Its UV size
        // arguments match those pixel counts.
        renderMapped3DBox(poseStack, vc, packedLight, 1f, 1f, 1f, alpha,
                0, 0, 6, 7, 6,
                -0.1875f, 0.1875f, 0.0f, 0.4375f, -0.1875f, 0.1875f,
                false, 64f, 64f);
        
        // This pop balances the push for the right balloon, so the left side starts from the
        // layer's incoming pose.
        poseStack.m_85849_();
        
        // Left Side (Only if levitation amp is 1+)
        if (amplifier >= 1) {
            // Same construction as the right side, using the left wrist and the left balloon's
            // body-frame position.
            float dx0 = lbxBody - leftWrist[0];
            float dy0 = lbyBody - leftWrist[1];
            float dz0 = lbzBody - leftWrist[2];
            float dist0 = (float)Math.sqrt(dx0 * dx0 + dy0 * dy0 + dz0 * dz0);
            if (dist0 < 0.01f) dist0 = 0.01f;
            
            poseStack.m_85836_();
            model.f_102810_.m_104299_(poseStack);
            poseStack.m_252880_(leftWrist[0], leftWrist[1], leftWrist[2]);
            
            // Point the string towards the body-frame position of the balloon.
            float yawRad0 = (float)Math.atan2(dx0, dz0);
            float pitchRad0 = (float)Math.acos(dy0 / dist0);
            poseStack.m_252781_(Axis.f_252436_.m_252961_(yawRad0));
            poseStack.m_252781_(Axis.f_252529_.m_252961_(pitchRad0));
            
            // Multi-segment string parameters for Left String
            int segments0 = 5;
            float segLen0 = dist0 / segments0;
            float prevWx0 = 0.0f;
            float prevWz0 = 0.0f;
            
            // The same phase and factor as the right string, so at amplifier 1 and above both
            // strings sway in step.
            for (int i = 0; i < segments0; i++) {
                float t_offset = ageInTicks * 0.15f - (i + 1) * 0.4f;
                // Flutter magnitude scales up and down along the string for a naturally hovering shape
                float factor = (float)(i + 1) / segments0 * (segments0 - (i + 1));
                float wx = (float)Math.sin(t_offset) * 0.015f * factor;
                float wz = (float)Math.cos(t_offset * 0.9f) * 0.015f * factor;
                
                float dwx = wx - prevWx0;
                float dwy = segLen0;
                float dwz = wz - prevWz0;
                float segDist = (float)Math.sqrt(dwx * dwx + dwy * dwy + dwz * dwz);
                
                poseStack.m_85836_();
                poseStack.m_252880_(prevWx0, i * segLen0, prevWz0);
                
                // Rotate rectangular string cubelet to point towards this string segment vector
                float pitch = (float)Math.acos(dwy / segDist);
                float yaw = (float)Math.atan2(dwx, dwz);
                poseStack.m_252781_(Axis.f_252436_.m_252961_(yaw));
                poseStack.m_252781_(Axis.f_252529_.m_252961_(pitch));
                
                // Render thin 1x2x1 cube for the segment
                renderMapped3DBox(poseStack, vc, packedLight, 1f, 1f, 1f, alpha,
                        0, 48, 1, 2, 1,
                        -0.0125f, 0.0125f, 0.0f, segDist + 0.002f, -0.0125f, 0.0125f,
                        false, 64f, 64f);
                
                poseStack.m_85849_();
                prevWx0 = wx;
                prevWz0 = wz;
            }
            poseStack.m_85849_();
            
            // Left Balloon Cube (Static)
            poseStack.m_85836_();
            // Each balloon begins from its own push and body transform, so nothing carries over
            // from the left string.
            model.f_102810_.m_104299_(poseStack);
            poseStack.m_252880_(lbxBody, lbyBody, lbzBody);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(180.0f));
            
            // Small 2x2x2 cube mapped from (U=8, V=32)
            renderMapped3DBox(poseStack, vc, packedLight, 1f, 1f, 1f, alpha,
                    8, 32, 2, 2, 2,
                    -0.0625f, 0.0625f, 0.0f, 0.125f, -0.0625f, 0.0625f,
                    false, 64f, 64f);
            
            // Large 6x7x6 cube mapped from (U=0, V=16)
            poseStack.m_252880_(0.0f, 0.125f, 0.0f);
            renderMapped3DBox(poseStack, vc, packedLight, 1f, 1f, 1f, alpha,
                    0, 16, 6, 7, 6,
                    -0.1875f, 0.1875f, 0.0f, 0.4375f, -0.1875f, 0.1875f,
                    false, 64f, 64f);
            
            poseStack.m_85849_();
        }
    }

    /**
     * Computes the position of a player's wrist relative to the body from the arm's
     * X, Y and Z rotation angles, with an adjustment for the slim arm model.
     */
    private static void getArmWristOffset(PlayerModel<?> model, boolean left, boolean isSlim, float[] out) {
        // Arm length in blocks, 10 model pixels of 1/16 each.
        float L = 10.0f / 16.0f;
        float rotX = left ? model.f_102812_.f_104203_ : model.f_102811_.f_104203_;
        float rotY = left ? model.f_102812_.f_104204_ : model.f_102811_.f_104204_;
        float rotZ = left ? model.f_102812_.f_104205_ : model.f_102811_.f_104205_;
        float sx = (float)Math.sin(rotX), cx = (float)Math.cos(rotX);
        float sy = (float)Math.sin(rotY), cy = (float)Math.cos(rotY);
        float sz = (float)Math.sin(rotZ), cz = (float)Math.cos(rotZ);
        // These rotate the downward arm vector (0, L, 0) about Z, then Y, then X. Example: with
        // all angles zero, dX = 0, dY = 0.625 and dZ = 0.
        float dX = -L*sz*cy;
        float dY =  L*cz*cx - L*sz*sy*sx;
        float dZ =  L*cz*sx + L*sz*sy*cx;
        // The shoulder sits 5/16 to either side of the body centre. The slim model raises the
        // joint to 5/32 and moves the wrist 1/32 toward the body.
        float armJointX = left ? 5.0f/16.0f : -5.0f/16.0f;
        float armJointY = isSlim ? 5.0f/32.0f : 2.0f/16.0f;
        if (isSlim) dX += (left ? -1f/32f : 1f/32f);
        // Example: the right arm of a non-slim model at rest gives (-0.3125, 0.75, 0). The same
        // arm in the slim model gives (-0.28125, 0.78125, 0).
        out[0] = armJointX + dX;
        out[1] = armJointY + dY;
        out[2] = dZ;
    }

    private static void renderMapped3DBox(PoseStack poseStack, VertexConsumer vc, int packedLight,
                                          float r, float g, float b, float alpha,
                                          int u, int v, int width, int height, int depth,
                                          float x1, float x2, float y1, float y2, float z1, float z2,
                                          boolean mirror, float texW, float texH) {
        // Only the current pose is read, so the caller's translations and rotations decide where
        // the box lands.
        PoseStack.Pose pose = poseStack.m_85850_();
        float uf = u, vf = v, w = width, h = height, d = depth;
        // The U strips follow the cube layout: right [u, u+d], front [u+d, u+d+w], left [u+d+w,
        // u+2d+w], back [u+2d+w, u+2d+2w], with both caps drawn from the row above. Example: the
        // 6x7x6 body at (0,0) uses sides V 6..13, the y1 cap U 6..12 and the y2 cap U 12..18, each
        // divided by 64.
        float u0_r = uf, u1_r = uf + d;
        float u0_f = uf + d, u1_f = uf + d + w;
        float u0_l = uf + d + w, u1_l = uf + d + w + d;
        float u0_b = uf + d + w + d, u1_b = uf + d + w + d + w;
        float u0_t = uf + d, u1_t = uf + d + w;
        float u0_bo = uf + d + w, u1_bo = uf + d + 2 * w;
        if (mirror) {
            float temp;
            temp = u0_r; u0_r = u1_l; u1_l = temp;
            temp = u1_r; u1_r = u0_l; u0_l = temp;
            temp = u0_f; u0_f = u1_f; u1_f = temp;
            temp = u0_b; u0_b = u1_b; u1_b = temp;
            temp = u0_t; u0_t = u1_t; u1_t = temp;
            temp = u0_bo; u0_bo = u1_bo; u1_bo = temp;
        }
        // Both caps, at y1 and y2, get 90 percent of alpha while the four sides get full alpha.
        // The caps' V range covers only the d-pixel row from v to v+d.
        drawQuad(pose, vc, packedLight, r, g, b, alpha * 0.9f, 0, -1, 0, x1, y1, z1, u0_t/texW, (vf+d)/texH, x2, y1, z1, u1_t/texW, (vf+d)/texH, x2, y1, z2, u1_t/texW, vf/texH, x1, y1, z2, u0_t/texW, vf/texH);
        drawQuad(pose, vc, packedLight, r, g, b, alpha * 0.9f, 0, 1, 0, x1, y2, z2, u0_bo/texW, (vf+d)/texH, x2, y2, z2, u1_bo/texW, (vf+d)/texH, x2, y2, z1, u1_bo/texW, vf/texH, x1, y2, z1, u0_bo/texW, vf/texH);
        // Side faces take V from v+d at y1 to v+d+h at y2, and each supplies its own outward unit
        // normal.
        drawQuad(pose, vc, packedLight, r, g, b, alpha, 1, 0, 0, x2, y2, z2, u0_r/texW, (vf+d+h)/texH, x2, y2, z1, u1_r/texW, (vf+d+h)/texH, x2, y1, z1, u1_r/texW, (vf+d)/texH, x2, y1, z2, u0_r/texW, (vf+d)/texH);
        drawQuad(pose, vc, packedLight, r, g, b, alpha, 0, 0, 1, x1, y2, z2, u0_f/texW, (vf+d+h)/texH, x2, y2, z2, u1_f/texW, (vf+d+h)/texH, x2, y1, z2, u1_f/texW, (vf+d)/texH, x1, y1, z2, u0_f/texW, (vf+d)/texH);
        drawQuad(pose, vc, packedLight, r, g, b, alpha, -1, 0, 0, x1, y2, z1, u0_l/texW, (vf+d+h)/texH, x1, y2, z2, u1_l/texW, (vf+d+h)/texH, x1, y1, z2, u1_l/texW, (vf+d)/texH, x1, y1, z1, u0_l/texW, (vf+d)/texH);
        drawQuad(pose, vc, packedLight, r, g, b, alpha, 0, 0, -1, x2, y2, z1, u0_b/texW, (vf+d+h)/texH, x1, y2, z1, u1_b/texW, (vf+d+h)/texH, x1, y1, z1, u1_b/texW, (vf+d)/texH, x2, y1, z1, u0_b/texW, (vf+d)/texH);
    }

    private static void drawQuad(PoseStack.Pose pose, VertexConsumer vc, int light, float r, float g, float b, float a,
                                 float nx, float ny, float nz,
                                 float x1, float y1, float z1, float u1, float v1,
                                 float x2, float y2, float z2, float u2, float v2,
                                 float x3, float y3, float z3, float u3, float v3,
                                 float x4, float y4, float z4, float u4, float v4) {
        // Emits the four corners in the order given, each transformed by the pose and sharing one
        // colour, light value, OverlayTexture.f_118083_ and face normal.
        vc.m_252986_(pose.m_252922_(), x1, y1, z1).m_85950_(r, g, b, a).m_7421_(u1, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        vc.m_252986_(pose.m_252922_(), x2, y2, z2).m_85950_(r, g, b, a).m_7421_(u2, v2).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        vc.m_252986_(pose.m_252922_(), x3, y3, z3).m_85950_(r, g, b, a).m_7421_(u3, v3).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        vc.m_252986_(pose.m_252922_(), x4, y4, z4).m_85950_(r, g, b, a).m_7421_(u4, v4).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }
}
