/*
 * Draws one or two poison snakes on a player while the poison effect is active, and separately
 * estimates a world-space point near the snake's head. The render method first checks the config
 * and the effect, then turns the remaining duration into a fade alpha. It moves the pose into the
 * parent model's part space, bends the fixed PATH with a time-based wiggle, and builds each snake
 * from oriented boxes and quads drawn by WitherSwordLayer helpers, with alignZToVector aiming each
 * body piece. getSnakeFangsPosition works only from the entity's interpolated position and body
 * yaw.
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
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Renders a poison serpent attached to the player's body that
 * periodically sticks out its tongue, all using box geometry.
 *
 * The snake body is a chain of tapered oriented boxes along a wiggling
 * curve.  The head is a box at the last path point, and the tongue is a
 * thin quad that periodically extends.  The snake fades out during the
 * last second of the effect.
 */
public class PoisonSnakeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Every box and quad of both snakes is written into one vertex consumer bound to this texture.
     */
    public static final ResourceLocation POISON_TEXTURE = new ResourceLocation(
            "fancypotionparticles", "textures/particle/fancy_potion_poison.png");

    // ------------------------------------------------------------------
    //  Snake path: control points (x, y, z) from tail-tip to head,
    //  in body-model space.
    // ------------------------------------------------------------------
    private static final float[][] PATH = {
        // tail
        { -0.12f,  0.72f , 0.18f},   //  0  tail tip
        { -0.18f,  0.60f , 0.18f},   //  1  small coil
        { -0.14f,  0.48f , 0.19f},   //  2  coil
        { -0.04f,  0.37f , 0.19f},   //  3  mid-coil
        {  0.08f,  0.26f , 0.18f},   //  4  body extends
        {  0.18f,  0.16f, 0.18f},   //  5
        {  0.24f,  0.07f , 0.17f},   //  6  near head
        {  0.27f,  0.01f , 0.15f},   //  7  head base
    };

    public PoisonSnakeLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buf, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!FancyPotionParticlesConfig.ENABLE_POISON.get()) return;
        if (!player.m_21023_(MobEffects.f_19614_)) return;

        MobEffectInstance fx = player.m_21124_(MobEffects.f_19614_);
        if (fx == null) return;

        // A negative duration skips the fade, so alpha stays 1 before the config scale.
        int duration = fx.m_19557_();
        int amp = fx.m_19564_();
        float alpha = 1.0f;
        if (duration >= 0 && duration <= 20) {
            // Over the last 20 ticks p rises from 0 to 1, with partialTick smoothing it between
            // ticks; for example duration 10 and partialTick 0.5 give p = 10.5 / 20 = 0.525, so
            // alpha is 0.475, and duration 0 clamps p to 1, so alpha is 0.
            float p = Math.min(1.0f, (20.0f - duration + partialTick) / 20.0f);
            alpha = 1.0f - p;
        }
        // A config alpha of zero or less hides the snakes through the return below.
        alpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();
        if (alpha <= 0.0f) return;

        float t = ageInTicks;
        int n = PATH.length;

        // This push is matched by the pop at the end of the method, so the parent's pose is
        // restored after both snakes.
        ps.m_85836_();
        m_117386_().f_102810_.m_104299_(ps);

        VertexConsumer vc = buf.m_6299_(RenderType.m_110470_(POISON_TEXTURE));
        // This constant is passed instead of packedLight to every draw call.
        int fullLight = 15728880;

        // 2 snakes if level high enough (subtle)
        int snakesCount = amp >= 1 ? 2 : 1;
        // An amplifier of 1 or higher adds a second snake that is mirrored in x and runs half a
        // wave out of phase.
        for (int sIdx = 0; sIdx < snakesCount; sIdx++) {
            boolean mirror = sIdx == 1;
            float waveOffset = mirror ? (float)Math.PI : 0;

            // -- side-to-side wiggle plus a slight outward bob --
            float[][] pts = new float[n][3];
            for (int i = 0; i < n; i++) {
                // Each point sways by at most 0.012 in x; the per-index phase step of 0.65 makes
                // the wave travel along the body.
                pts[i][0] = PATH[i][0] + (float)Math.sin(t * 0.055f + i * 0.65f + waveOffset) * 0.012f;
                pts[i][1] = PATH[i][1];
                // The absolute value keeps the z bob between 0 and 0.010, so points only move
                // outward and never into the body.
                pts[i][2] = PATH[i][2] + Math.abs((float)Math.sin(t * 0.07f + i * 0.5f + waveOffset)) * 0.010f;
                if (mirror) pts[i][0] = -pts[i][0];
            }

            // -- body segments --
            for (int i = 0; i < n - 2; i++) {
                // Each segment is centred on the middle point and aimed along the central
                // difference p2 - p0; eight points give six segments, and the last point is used
                // only by the head.
                float[] p0 = pts[i], p1 = pts[i + 1], p2 = pts[i + 2];
                float tx = (p2[0] - p0[0]) * 0.5f;
                float ty = (p2[1] - p0[1]) * 0.5f;
                float tz = (p2[2] - p0[2]) * 0.5f;
                float tLen = (float)Math.sqrt(tx * tx + ty * ty + tz * tz);
                if (tLen < 0.001f) continue;
                tx /= tLen; ty /= tLen; tz /= tLen;
                float dx = p1[0] - p0[0], dy = p1[1] - p0[1], dz = p1[2] - p0[2];
                float segLen = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
                // With n = 8, i = 0 gives frac 0 and a taper of 0 that is clamped to 0.4, i = 1
                // gives 0.833, and i = 2 to 5 give 1.
                float frac = (float)i / (n - 2);
                // tail tapers at very base, body stays thick, head ends sharp
                float taper = frac < 0.2f ? (frac / 0.2f) :
                              (frac > 0.85f ? (1.0f - frac) / 0.15f : 1.0f);
                taper = Math.max(0.4f, taper);
                float hw = 0.042f * taper;
                // Each box spans 0.82 of the segment length on both sides of its centre, so
                // neighbouring boxes overlap and no gap shows at bends.
                float hLen = segLen * 0.82f;

                ps.m_85836_();
                ps.m_252880_(p1[0], p1[1], p1[2]);
                // The box's local z axis now follows the tangent, so its length runs along the
                // curve.
                alignZToVector(ps, tx, ty, tz);
                WitherSwordLayer.renderBoxUV(ps, vc, fullLight, alpha,
                        0, 0, 32, 16,  // uvU, uvV, texW, texH
                        -hw, hw, -hw, hw, -hLen, hLen);
                ps.m_85849_();
            }

            // -- tail-tip cap --
            float[] p0 = pts[0], p1 = pts[1];
            // The cap is thinner than any body box and points from the tip toward the next point,
            // reaching half of that distance.
            float dx = p1[0] - p0[0], dy = p1[1] - p0[1], dz = p1[2] - p0[2];
            float len = (float)Math.sqrt(dx*dx+dy*dy+dz*dz);
            if (len > 0.001f) {
                ps.m_85836_();
                ps.m_252880_(p0[0], p0[1], p0[2]);
                alignZToVector(ps, dx/len, dy/len, dz/len);
                float tw = 0.022f;
                WitherSwordLayer.renderBoxUV(ps, vc, fullLight, alpha,
                        0, 0, 32, 16,
                        -tw, tw, -tw, tw, 0.0f, len * 0.5f);
                ps.m_85849_();
            }

            // -- head --
            float[] hp = pts[n - 1];

            // Head yaw and pitch are fixed angles with small oscillations, independent of the body
            // direction; the mirrored snake flips yaw to face the other way.
            float yaw = -38.0f + (float)Math.sin(t * 0.12f) * 4.0f;
            if (mirror) yaw = -yaw;
            float pitch = 28.0f + (float)Math.cos(t*0.09f)*3.0f;

            // This push is popped only after the eyes and tongue are drawn, so both use the head's
            // rotated frame.
            ps.m_85836_();
            ps.m_252880_(hp[0], hp[1], hp[2]);
            ps.m_252781_(Axis.f_252436_.m_252977_(yaw));
            ps.m_252781_(Axis.f_252529_.m_252977_(pitch));
            float hX = 0.062f, hY = 0.050f;
            // The head box is asymmetric along z and reaches 0.11 forward but only 0.045 back.
            float hZ1 = -0.11f, hZ2 = 0.045f;
            WitherSwordLayer.renderBoxUV(ps, vc, fullLight, alpha,
                    0, 0, 32, 16,
                    -hX, hX, -hY, hY, hZ1, hZ2);

            // eye marks on the underside of the head
            PoseStack.Pose mat = ps.m_85850_();
            // The quads sit 0.001 below the head's bottom face so they do not depth-fight with it.
            float eyeY = -hY - 0.001f;
            WitherSwordLayer.drawQuad(mat, vc, fullLight, alpha, 0f, -1f, 0f,
                    -0.024f, eyeY, -0.04f, 0, 1f, -0.008f, eyeY, -0.04f, 0.5f, 1f,
                    -0.008f, eyeY, -0.062f, 0.5f, 0.5f, -0.024f, eyeY, -0.062f, 0f, 0.5f);
            WitherSwordLayer.drawQuad(mat, vc, fullLight, alpha, 0f, -1f, 0f,
                    0.008f, eyeY, -0.04f, 0, 1f, 0.024f, eyeY, -0.04f, 0.5f, 1f,
                    0.024f, eyeY, -0.062f, 0.5f, 0.5f, 0.008f, eyeY, -0.062f, 0f, 0.5f);

            // tongue flicker, shown while the sine wave is above one half
            float tongueShow = (float)Math.max(0, Math.sin(t * 0.4f));
            // sin(0.4t) has a period of about 15.7 ticks and is above 0.5 for one third of it, so
            // the tongue shows for about 5.2 ticks per cycle.
            if (tongueShow > 0.5f) {
                ps.m_85836_();
                // This maps the visible part of the wave, 0.5 to 1, onto 0 to 1, and the result
                // scales both the tongue's length and its alpha.
                float snap = (tongueShow - 0.5f) * 2.0f; // 0..1
                float wiggle = (float)Math.sin(t*0.9f)*22.0f;
                ps.m_252880_(0, 0.010f, -0.095f);
                ps.m_252781_(Axis.f_252436_.m_252977_(wiggle));
                // Only z is scaled, so the tongue grows from 0 to 0.065 long while keeping its
                // width.
                ps.m_85841_(1, 1, snap);
                PoseStack.Pose tmat = ps.m_85850_();
                WitherSwordLayer.drawQuad(tmat, vc, fullLight, alpha * snap, 0f,1f,0f, -0.026f,0f,-0.065f, 0f,1f,0.026f,0f,-0.065f, 0.5f,1f, 0.026f,0f,0f, 0.5f,0.75f, -0.026f,0f,0f,0f,0.75f);
                ps.m_85849_();
            }

            ps.m_85849_();
        }

        ps.m_85849_();
    }

    // --- Helpers ---

    private static void alignZToVector(PoseStack ps, float dx, float dy, float dz) {
        // This expects a unit vector: the yaw about Y comes from the x and z parts, and the pitch
        // about X from y against the horizontal length. Both angles are in radians.
        float yaw = (float)Math.atan2(dx, dz);
        float pitch = (float)Math.atan2(-dy, Math.sqrt(dx*dx + dz*dz));
        ps.m_252781_(Axis.f_252436_.m_252961_(yaw));
        ps.m_252781_(Axis.f_252529_.m_252961_(pitch));
    }

    /** World-space position of the snake's visible head (fangs). */
    public static Vec3 getSnakeFangsPosition(LivingEntity player, float partialTick) {
        // The previous and current positions are interpolated by partialTick, so the result lines
        // up with the rendered frame.
        double px = Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_());
        double py = Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_());
        double pz = Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_());

        float bodyYaw = Mth.m_14179_(partialTick, player.f_20884_, player.f_20883_);
        float rad = bodyYaw * (float)Math.PI / 180f;
        // For a yaw of 0, l is (1, 0) and b is (0, -1), so the point is offset by +0.26 in x and
        // -0.15 in z.
        double lx = Math.cos(rad), lz = Math.sin(rad);
        double bx = Math.sin(rad), bz = -Math.cos(rad);

        // PATH, the wiggle and the mirrored snake are not used here, so the point is a fixed
        // offset from the body.
        double wx = px + lx * 0.26 + bx * 0.15;
        // When m_6047_ returns true, the point is raised by 1.06 instead of 1.32.
        double wy = py + (player.m_6047_() ? 1.06 : 1.32);
        double wz = pz + lz * 0.26 + bz * 0.15;
        return new Vec3(wx, wy, wz);
    }

}
