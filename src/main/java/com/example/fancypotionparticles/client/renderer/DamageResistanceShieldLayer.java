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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;

/**
 * Renders an ornate metal gauntlet on each <em>whole</em> arm with a compact hand and fingers.
 * <p>
 * Animations (each driven by a different property):
 * <ul>
 *   <li><b>Idle sway</b>: gentle sinusoidal rotation on all three axes - subtle body-language</li>
 *   <li><b>Walking swing</b>: arms alternate forward/back with the limb-swing cycle</li>
 *   <li><b>Melee punch</b>: slam forward + diagonal chest-crossing motion during the arm swing</li>
 *   <li><b>Hit recoil</b>: ribs shift outward and fists push forward on damage</li>
 *   <li><b>Fade-out</b>: linear fade, plus retreat away from the body on fade</li>
 *   <li><b>Breathing pulse</b>: shared chest/arm pulse</li>
 * </ul>
 */
public class DamageResistanceShieldLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final float SHOULDER_DROOP = 20.0f;
    private static final float ELBOW_DEG = 40.0f;

    public DamageResistanceShieldLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource bufferSource, int packedLight,
                        AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks, float netHeadYaw, float netHeadPitch) {

        if (!FancyPotionParticlesConfig.ENABLE_DAMAGE_RESISTANCE.get()) return;
        if (!player.m_21023_(MobEffects.f_19606_)) return;
        MobEffectInstance fx = player.m_21124_(MobEffects.f_19606_);
        if (fx == null) return;

        int duration = fx.m_19557_();
        int amp = fx.m_19564_();

        // --- Fade-out over the last 30 ticks ---
        float cA = 0.58f;
        float retZ = 0f;
        // Fade starts once 30 or fewer ticks remain; partialTick smooths it between ticks.
        // Example: duration 15, partialTick 0.5 gives p = 15.5/30 ≈ 0.52, so alpha ≈ 0.58 × 0.48 ≈
        // 0.28 and retZ ≈ 0.28.
        if (duration >= 0 && duration <= 30) {
            // Clamped to 1 so alpha never goes negative and the retreat never passes 0.55 when
            // duration reaches 0.
            float p = Math.min(1f, (30f - duration + partialTick) / 30f);
            cA *= (1f - p);
            retZ = p * 0.55f;
        }
        cA *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();
        // Skips all vertex work once the fade leaves alpha under 0.01; the pose stack has not been
        // pushed yet, so returning here needs no pop.
        if (cA < 0.01f) return;

        float t = ageInTicks;

        // --- Idle animations: independent of movement ---
        float bob = 0.026f * (float) Math.sin(t * 0.048f);
        float ribPulse = 0.016f * (float) Math.sin(t * 0.048f);
        // Arms bob opposite to each other - like real counter-balancing in idle stance
        float armBobL = 0.020f * (float) Math.sin(t * 0.055f + 0.65f);
        float armBobR = 0.020f * (float) Math.sin(t * 0.055f - 0.65f);
        // Fists slowly clench/unclench over a slower cycle
        float clench = 0.5f + 0.5f * (float) Math.sin(t * 0.042f);
        float clenchAngle = clench * 52f;

        // --- Damage recoil ---
        float hitRibX = 0f;
        float hitFistZ = 0f;
        if (player.f_20916_ > 0) {
            // Recoil strength falls linearly from the hurt counter; a counter of 10 gives full
            // strength 1, and partialTick smooths it between ticks. Max(0) stops a negative value
            // in the last partial tick.
            float recoil = Math.max(0f, (player.f_20916_ - partialTick) / 10f);
            hitRibX = recoil * 0.12f;
            hitFistZ = recoil * 0.28f;
            // The hit pose may only tighten the idle clench, never loosen it; full recoil forces
            // about 55 degrees.
            clenchAngle = Math.max(clenchAngle, recoil * 55f);
        }

        // ---- Idle sway rotations (steady oscillation on each axis, arm-specific phase offset) ----
        float idleRotXL = (float) Math.sin(t * 0.050f) * 3.5f;  // vertical pitch
        float idleRotYL = (float) Math.cos(t * 0.035f) * 3.0f;  // horizontal yaw
        float idleRotZL = (float) Math.sin(t * 0.045f) * 2.5f;  // subtle roll
        float idleRotXR = (float) Math.sin(t * 0.050f + 1.5f) * 3.5f;
        float idleRotYR = (float) Math.cos(t * 0.035f + 1.5f) * 3.0f;
        float idleRotZR = (float) Math.sin(t * 0.045f + 1.5f) * 2.5f;

        // ---- Walking swing: left leg forward = right arm forward (opposite pairing) ----
        // Driven by Minecraft's built-in limbSwing / limbSwingAmount
        float walkPhase = limbSwing * 0.6662f;   // same frequency as player leg cycle
        // Clamped to 1 so fast movement cannot swing the arms past 12 degrees of pitch.
        float walkAmt   = Math.min(1f, limbSwingAmount);  // only visible while actually walking
        float walkRotXL =  (float) Math.cos(walkPhase)        * 12f * walkAmt;
        float walkRotYL =  (float) Math.sin(walkPhase)        *  8f * walkAmt;
        float walkRotZL =  (float) Math.sin(walkPhase + 1.5f) * 4f  * walkAmt;
        // Right arm swings opposite to left
        float walkRotXR = -walkRotXL;
        float walkRotYR = -walkRotYL;
        float walkRotZR = -walkRotZL;

        // ---- Punch: detect which arm is swinging via player.f_20912_ + main-hand side ----
        float swing = player.m_21324_(partialTick); // 0 → 1 over swing animation
        boolean isRightSwinging = false;
        boolean isLeftSwinging  = false;
        if (swing > 0f) {
            // The swinging hand is mapped to a screen side through the main-arm setting, so a
            // left-handed player punches with the left gauntlet.
            boolean mainIsRight = player.m_5737_() == HumanoidArm.RIGHT;
            if (player.f_20912_ == InteractionHand.MAIN_HAND) {
                isRightSwinging = mainIsRight;
                isLeftSwinging  = !mainIsRight;
            } else {
                isRightSwinging = !mainIsRight;
                isLeftSwinging  =  mainIsRight;
            }
        }

        // Punch keyframes (swing 0→1 maps through): anticipation → slam → recovery
        float punchZL = 0f, punchRotXL = 0f, punchRotYL = 0f;
        float punchZR = 0f, punchRotXR = 0f, punchRotYR = 0f;
        float clenchAngleL = clenchAngle, clenchAngleR = clenchAngle;

        // Keyframe ranges are 0–0.25 wind-up, 0.25–0.55 slam and 0.55–1 recovery. The values meet
        // at the boundaries: at 0.25 Z = -0.15, at 0.55 Z = 0.55, yaw 25 and pitch 20, so the
        // recovery starts where the slam ends.
        if (isLeftSwinging) {
            if (swing < 0.25f) {
                // Wind-up: pull arm slightly back and to the right
                float f = swing / 0.25f;
                punchZL = -0.15f * f; punchRotYL = -12f * f; punchRotXL = -8f * f;
            } else if (swing < 0.55f) {
                // Forward slam with diagonal chest-crossing throw
                float f = (swing - 0.25f) / 0.30f;
                punchZL  = -0.15f + 0.70f * f;
                punchRotYL = -12f + 37f * f;   // yaw rotates inward (toward chest center)
                punchRotXL =  -8f + 28f * f;   // pitch drops forward into the punch
                // During the slam the fist is held at least 55 degrees closed, whatever the idle
                // clench is.
                clenchAngleL = Math.max(clenchAngleL, 55f);       // fist clenches on impact
            } else {
                // Smooth recovery
                float f = (swing - 0.55f) / 0.45f;
                punchZL    = 0.55f * (1f - f);
                punchRotYL = 25f * (1f - f);
                punchRotXL = 20f * (1f - f);
            }
        }

        // Mirrors the left keyframes with the yaw sign flipped; pitch and thrust stay the same, so
        // both fists cross toward the chest center.
        if (isRightSwinging) {
            if (swing < 0.25f) {
                float f = swing / 0.25f;
                punchZR = -0.15f * f; punchRotYR = 12f * f; punchRotXR = -8f * f;
            } else if (swing < 0.55f) {
                float f = (swing - 0.25f) / 0.30f;
                punchZR  = -0.15f + 0.70f * f;
                punchRotYR = 12f - 37f * f;
                punchRotXR = -8f + 28f * f;
                clenchAngleR = Math.max(clenchAngleR, 55f);
            } else {
                float f = (swing - 0.55f) / 0.45f;
                punchZR    = 0.55f * (1f - f);
                punchRotYR = -25f * (1f - f);
                punchRotXR = 20f * (1f - f);
            }
        }

        // --- Colors ---
        float cR = 0.38f, cG = 0.20f, cB = 1.0f;
        float hR = 0.65f, hG = 0.48f, hB = 1.0f;

        VertexConsumer buf = bufferSource.m_6299_(RenderType.m_110502_());
        // Every push in this method and in drawArm must be matched by a pop, or the pose leaks
        // into later layers.
        ps.m_85836_();
        // Follows the body part, so the shield turns and leans with the torso.
        this.m_117386_().f_102810_.m_104299_(ps);  // model space: +Y = down, -Z = away from body front

        // Body-local offset: +Y lowers the model origin, retZ grows outward toward player's back on fade
        ps.m_85837_(0, bob + retZ * 0.20f, retZ);

        // Amplifier 0 gives scale 1.0; each level adds 15%, so amplifier 2 gives 1.3.
        float rScale = 1f + amp * 0.15f;
        ps.m_85841_(rScale, rScale, rScale);

        // ---- TORSO: spine + rear plate ----
        addPlate(ps, buf, cR, cG, cB, cA, -0.06f,  0.06f,  0.02f, 0.68f,  0.12f,  0.22f); // spine
        addPlate(ps, buf, cR, cG, cB, cA, -0.06f,  0.06f,  0.04f, 0.66f, -0.24f, -0.12f); // rear

        // Rib rings (left/right side panels) - hitRibX pushes them outward on damage
        float rOut = ribPulse + hitRibX;
        float[] ribY = {0.08f, 0.20f, 0.32f, 0.44f, 0.56f};
        for (float ry : ribY) {
            // Both side panels widen by rOut, so the breathing pulse and the hit push stack
            // together.
            addPlate(ps, buf, cR, cG, cB, cA, 0.06f,  0.48f + rOut, ry, ry + 0.048f, -0.14f, 0.20f);
            addPlate(ps, buf, cR, cG, cB, cA, -0.48f - rOut, -0.06f, ry, ry + 0.048f, -0.14f, 0.20f);
        }

        // ---- ARMS: full plated arms + compact claw hand + fingers ----
        drawArm(ps, buf, hR, hG, hB, cR, cG, cB, cA, clenchAngleL, hitFistZ, true,  armBobL,
                idleRotXL, idleRotYL, idleRotZL,
                walkRotXL, walkRotYL, walkRotZL,
                punchZL, punchRotXL, punchRotYL);
        drawArm(ps, buf, hR, hG, hB, cR, cG, cB, cA, clenchAngleR, hitFistZ, false, armBobR,
                idleRotXR, idleRotYR, idleRotZR,
                walkRotXR, walkRotYR, walkRotZR,
                punchZR, punchRotXR, punchRotYR);

        ps.m_85849_();
    }

    /**
     * Draws one full arm as nested plated segments with model-space articulation.
     *
     * @param clenchAngle how far this arm's fingers curl (degrees)
     * @param hitFistZ extra forward push on fists when hit
     * @param left     true = left arm, false = right arm
     * @param armBob   vertical sinusoidal offset for this arm
     * @param idleRotX/Y/Z  idle sway rotations (X=pitch, Y=yaw, Z=roll)
     * @param walkRotX/Y/Z  walking-swing rotations from limbSwing cycle
     * @param punchZ   forward thrust for punch animation
     * @param punchRotX/Y  additional pitch/yaw during punch
     */
    private static void drawArm(PoseStack ps, VertexConsumer buf,
            float hR, float hG, float hB,
            float cR, float cG, float cB,
            float cA, float clenchAngle, float hitFistZ,
            boolean left, float armBob,
            float idleRotX, float idleRotY, float idleRotZ,
            float walkRotX, float walkRotY, float walkRotZ,
            float punchZ, float punchRotX, float punchRotY) {

        // side mirrors every X coordinate and every side-dependent angle, so one routine draws
        // both arms.
        float side = left ? 1f : -1f;
        ps.m_85836_();
        // Shoulder attachment: offset sideways and down, punch thrust moves it along Z
        ps.m_252880_(side * 0.22f, 0.08f + armBob, 0.03f - punchZ);
        // Apply animation rotations together with the shoulder droop
        ps.m_252781_(Axis.f_252529_.m_252977_(idleRotX + walkRotX + punchRotX));
        ps.m_252781_(Axis.f_252436_.m_252977_(idleRotY + walkRotY + punchRotY));
        ps.m_252781_(Axis.f_252403_.m_252977_(side * SHOULDER_DROOP + idleRotZ + walkRotZ));

        // Inner arm segment near the shoulder
        addPlate(ps, buf, hR, hG, hB, cA, 0.00f, side * 0.38f, -0.14f,  0.14f, -0.13f,  0.13f);
        addPlate(ps, buf, hR, hG, hB, cA * 0.75f, side * 0.26f, side * 0.42f, -0.05f, 0.29f, -0.13f, 0.12f);
        // Elbow block
        addPlate(ps, buf, cR, cG, cB, cA, side * 0.34f, side * 0.74f, 0.00f, 0.34f, -0.11f, 0.11f);
        // Outer arm segment
        addPlate(ps, buf, hR, hG, hB, cA, side * 0.62f, side * 0.82f, -0.01f, 0.35f, -0.12f, 0.12f);

        // Hand: pivots at the elbow and turns by the elbow angle
        ps.m_85836_();
        ps.m_252880_(side * 0.71f, 0.17f, 0.0f);
        ps.m_252781_(Axis.f_252436_.m_252977_(side * ELBOW_DEG));
        addPlate(ps, buf, cR, cG, cB, cA, -0.15f, 0.15f, -0.17f, 0.17f, -0.38f, 0.00f);
        addPlate(ps, buf, cR, cG, cB, cA * 0.85f, -0.14f, 0.14f, -0.16f, 0.16f, -0.46f, -0.38f);

        // The hit push moves the fist plate and the finger base farther forward along -Z.
        float pz1 = -0.62f - hitFistZ;
        float pz2 = -0.46f - hitFistZ;
        addPlate(ps, buf, hR, hG, hB, cA, -0.18f, 0.18f, -0.17f, 0.17f, pz1, pz2);

        // Claws: two segments per finger, each curled by the clench angle
        float fz0 = pz1;
        float fy0 = -0.15f;
        float fw  = 0.05f;
        float fh  = 0.085f;
        float[] fxc = { -0.135f, -0.045f, 0.045f, 0.135f };
        // Each finger has its own push and pop, so curls never add up across fingers.
        for (float xc : fxc) {
            ps.m_85836_();
            ps.m_252880_(xc, fy0 + fh * 0.5f, fz0);
            ps.m_252781_(Axis.f_252529_.m_252977_(clenchAngle)); // curl by clench angle
            solidBox(ps, buf, hR, hG, hB, cA * 0.95f,
                    -fw / 2f, fw / 2f, -fh / 2f, fh / 2f, -0.14f, 0f);
            // Lower claw tip
            ps.m_252880_(0, 0, -0.14f);
            ps.m_252781_(Axis.f_252529_.m_252977_(clenchAngle * 0.55f));
            solidBox(ps, buf, cR, cG, cB, cA * 0.85f,
                    -fw * 0.88f / 2f, fw * 0.88f / 2f, -fh * 0.88f / 2f, fh * 0.88f / 2f, -0.10f, 0f);
            ps.m_85849_();
        }

        // Thumb: angled out to the side and curled with the clench
        float thumbX = side * 0.20f;
        float thumbZRot = side * 35f;
        ps.m_85836_();
        ps.m_252880_(thumbX, -0.06f, fz0 - 0.02f);
        ps.m_252781_(Axis.f_252403_.m_252977_(thumbZRot));
        ps.m_252781_(Axis.f_252529_.m_252977_(clenchAngle * 0.38f));
        solidBox(ps, buf, hR, hG, hB, cA * 0.88f,
                -fw / 2f, fw / 2f, 0f, 0.12f, -0.04f, 0.04f);
        ps.m_85849_();

        // Closes the hand push; the next pop closes the shoulder push from the start of this
        // method.
        ps.m_85849_();
        ps.m_85849_();  // shoulder
    }

    /** One evenly-thick plate with a very soft edge halo. */
    private static void addPlate(PoseStack ps, VertexConsumer buf,
                                  float r, float g, float b, float a,
                                  float x1, float x2, float y1, float y2, float z1, float z2) {
        solidBox(ps, buf, r, g, b, a, x1, x2, y1, y2, z1, z2);
        float e = 0.038f;
        // The halo is the same box grown by 0.038 on every side at 9% alpha, so thin plates get a
        // soft outline.
        solidBox(ps, buf, r, g, b, a * 0.09f, x1 - e, x2 + e, y1 - e, y2 + e, z1 - e, z2 + e);
    }

    /**
     * All 6 faces of an axis-aligned box: +Z, -Z, -Y, +Y, +X and -X.
     * Full faces so no angle looks paper-thin.
     */
    static void solidBox(PoseStack ps, VertexConsumer buf,
                         float r, float g, float b, float a,
                         float x1, float x2, float y1, float y2, float z1, float z2) {
        // Vertices are transformed by the current pose matrix at emit time, so any pose change
        // after this call does not affect this box.
        Matrix4f m = ps.m_85850_().m_252922_();
        // +Z face
        buf.m_252986_(m, x1, y1, z2).m_85950_(r,g,b,a).m_5752_();
        buf.m_252986_(m, x2, y1, z2).m_85950_(r,g,b,a).m_5752_();
        buf.m_252986_(m, x2, y2, z2).m_85950_(r,g,b,a).m_5752_();
        buf.m_252986_(m, x1, y2, z2).m_85950_(r,g,b,a).m_5752_();
        // -Z face
        buf.m_252986_(m, x2, y1, z1).m_85950_(r,g,b,a).m_5752_();
        buf.m_252986_(m, x1, y1, z1).m_85950_(r,g,b,a).m_5752_();
        buf.m_252986_(m, x1, y2, z1).m_85950_(r,g,b,a).m_5752_();
        buf.m_252986_(m, x2, y2, z1).m_85950_(r,g,b,a).m_5752_();
        // -Y face
        buf.m_252986_(m, x1, y1, z1).m_85950_(r,g,b,a).m_5752_();
        buf.m_252986_(m, x2, y1, z1).m_85950_(r,g,b,a).m_5752_();
        buf.m_252986_(m, x2, y1, z2).m_85950_(r,g,b,a).m_5752_();
        buf.m_252986_(m, x1, y1, z2).m_85950_(r,g,b,a).m_5752_();
        // +Y face
        buf.m_252986_(m, x1, y2, z2).m_85950_(r,g,b,a).m_5752_();
        buf.m_252986_(m, x2, y2, z2).m_85950_(r,g,b,a).m_5752_();
        buf.m_252986_(m, x2, y2, z1).m_85950_(r,g,b,a).m_5752_();
        buf.m_252986_(m, x1, y2, z1).m_85950_(r,g,b,a).m_5752_();
        // +X face
        buf.m_252986_(m, x2, y1, z2).m_85950_(r,g,b,a).m_5752_();
        buf.m_252986_(m, x2, y1, z1).m_85950_(r,g,b,a).m_5752_();
        buf.m_252986_(m, x2, y2, z1).m_85950_(r,g,b,a).m_5752_();
        buf.m_252986_(m, x2, y2, z2).m_85950_(r,g,b,a).m_5752_();
        // -X face
        buf.m_252986_(m, x1, y1, z1).m_85950_(r,g,b,a).m_5752_();
        buf.m_252986_(m, x1, y1, z2).m_85950_(r,g,b,a).m_5752_();
        buf.m_252986_(m, x1, y2, z2).m_85950_(r,g,b,a).m_5752_();
        buf.m_252986_(m, x1, y2, z1).m_85950_(r,g,b,a).m_5752_();
    }
}
