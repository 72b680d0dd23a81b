/*
 * Draws a glowing thruster on each leg of a player who has the jump boost effect: a four-walled
 * band, a nozzle housing with a rim on the outer side, and a flame. The render method first works
 * out three shared numbers (fade, flame length and flicker) and then, for each leg in turn,
 * applies that leg's transform and calls renderThrusterAssembly. renderThrusterAssembly builds
 * every part from axis-aligned boxes through solidBoxWithHalo or solidBox. solidBox writes raw
 * quads into one buffer shared by both legs, using the current pose matrix.
 */
package com.example.fancypotionparticles.client.renderer;

import com.example.fancypotionparticles.config.FancyPotionParticlesConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

import org.joml.Matrix4f;

/**
 * Jump boost thruster effect: a translucent band around each leg with a small thruster unit on the
 * outer side, emitting a flame whose length depends on vertical velocity and effect amplifier.
 * Every box is drawn with a faint expanded halo.
 */
public class JumpBoostThrusterLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public JumpBoostThrusterLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buffer, int light,
                       AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks,
                       float netHeadYaw, float netHeadPitch) {
        // Checked before the effect lookup, so a disabled config option skips the layer for every
        // player.
        if (!FancyPotionParticlesConfig.ENABLE_JUMP_BOOST.get()) return;
        if (!player.m_21023_(MobEffects.f_19603_)) return;
        MobEffectInstance inst = player.m_21124_(MobEffects.f_19603_);
        if (inst == null) return;
        int duration = inst.m_19557_();
        int amp = inst.m_19564_();

        // Fade out over last second
        float fade = 1f;
        // Only the last 20 ticks fade, linearly: duration 10 gives 0.5. Negative durations skip
        // this and keep full strength.
        if (duration >= 0 && duration <= 20) fade = duration / 20f;
        // At duration 0 the fade is 0, so nothing is drawn instead of drawing fully transparent
        // boxes.
        if (fade < 0.01f) return;
        // The config alpha scales every later alpha, since each part's alpha is fade times a fixed
        // factor.
        fade *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();

        float time = ageInTicks;
        double velY = player.m_20184_().f_82480_;
        boolean airborne = !player.m_20096_();
        float flameLength = 0f;
        if (airborne) {
            // Rising: velY 0.42 gives 0.20 + 0.399 = 0.599. The 0.85 cap is reached from velY of
            // about 0.684 up.
            if (velY > 0.01) {
                flameLength = 0.20f + (float)velY * 0.95f; // upward velocity drives larger jet
                flameLength = Math.min(0.85f, flameLength);
            } else {
                // Middle of the air tiny wobble
                flameLength = 0.15f + 0.04f * (float)Math.sin(time * 0.45f);
            }
        } else {
            // Ground idle subtle glow
            flameLength = 0.035f + 0.015f * (float)Math.sin(time * 0.18f);
        }
        // Applied after the cap, so higher amplifiers can exceed 0.85. For example, amplifier 1
        // turns 0.599 into 0.839.
        flameLength *= (1f + amp * 0.40f);
        // Ranges from 0.75 to 1.05 and only scales the flame, not the band or housing.
        float flicker = 0.9f + 0.15f * (float)Math.sin(time * 0.85f);

        // Colors
        float rBand=0.25f,gBand=1.00f,bBand=0.35f; // translucent band green
        // The flame and its wider layer use these values. The halo colour below is used only for
        // the outermost flame layer, because box halos reuse their box's own colour.
        float rFl=0.30f,gFl=1.00f,bFl=0.40f; // flame core lighter green
        float rHalo=0.05f,gHalo=0.80f,bHalo=0.25f; // halo deeper

        // One vertex consumer is fetched once and fed by both legs, so both thrusters go into the
        // same buffer.
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110502_());
        // Each leg gets its own push/pop pair, so the first leg's transform is undone before the
        // second leg's is applied. Without it the transforms would stack.
        ps.m_85836_();
        // Sync with model
        this.m_117386_().f_102814_.m_104299_(ps);
        // The true flag puts this leg's housing on +X; the false call below mirrors it to -X.
        renderThrusterAssembly(ps, vc, rBand,gBand,bBand, rFl,gFl,bFl, rHalo,gHalo,bHalo, fade, flameLength, flicker, true);
        ps.m_85849_();
        ps.m_85836_();
        this.m_117386_().f_102813_.m_104299_(ps);
        renderThrusterAssembly(ps, vc, rBand,gBand,bBand, rFl,gFl,bFl, rHalo,gHalo,bHalo, fade, flameLength, flicker, false);
        ps.m_85849_();
    }

    private static void renderThrusterAssembly(PoseStack ps, VertexConsumer vc,
                                               float rB,float gB,float bB,
                                               float rF,float gF,float bF,
                                               float rH,float gH,float bH,
                                               float fade, float flameLen, float flicker,
                                               boolean left) {
        // Thruster unit sits on outer side (+X for left, -X for right)
        float outward = left ? +1f : -1f;

        // Translucent band around the leg.
        solidBoxWithHalo(ps, vc, rB,gB,bB, fade*0.70f, -0.138f, +0.138f, 0.55f, 0.63f, -0.138f, -0.125f); // rear wall
        // The walls sit between 0.125 and 0.138 from the centre on X and Z, making a shell 0.013
        // thick from y 0.55 to 0.63.
        solidBoxWithHalo(ps, vc, rB,gB,bB, fade*0.70f, -0.138f, +0.138f, 0.55f, 0.63f, 0.125f,   +0.138f); // front wall
        // The inner and outer walls swap X ranges with the flag, so the outer wall always faces
        // the housing side.
        solidBoxWithHalo(ps, vc, rB,gB,bB, fade*0.70f, left? -0.138f : 0.125f, left? -0.125f : 0.138f,
                0.55f, 0.63f, -0.125f, 0.125f); // inner wall
        solidBoxWithHalo(ps, vc, rB,gB,bB, fade*0.70f, left? 0.125f : -0.138f, left? 0.138f : -0.125f,
                0.55f, 0.63f, -0.125f, 0.125f); // outer wall

        // Nozzle housing
        float hx0 = left ?  0.138f : -0.138f-0.082f, hx1 = left ? 0.138f+0.082f : -0.138f;
        // The housing runs from y 0.49 to 0.65, overlapping the band, and is 0.082 wide beyond the
        // band edge at 0.138.
        float hy0 = 0.49f, hy1 = 0.65f;
        float hz0 = -0.06f, hz1 = 0.06f;
        solidBoxWithHalo(ps, vc, rB*0.85f,gB*0.85f,bB*0.85f, fade*0.85f, hx0,hx1, hy0,hy1, hz0,hz1);

        // Rim
        solidBoxWithHalo(ps, vc, rB*1.15f,Math.min(1f, gB*1.15f),bB*1.15f, fade*0.95f,
                left? 0.138f+0.014f : -0.138f-0.082f+0.014f,
                left? 0.138f+0.082f-0.014f : -0.138f-0.014f,
                hy1, hy1+0.03f, -0.04f, 0.04f);

        // Flame only if length > threshold (already includes ground idle glow)
        if (flameLen > 0.01f) {
            // The flame is inset 0.017 from each housing edge. The rim is inset only 0.014, so the
            // flame is narrower than the rim.
            float fx0 = left ? 0.138f + 0.017f : -0.138f - 0.082f + 0.017f;
            float fx1 = left ? 0.138f + 0.082f - 0.017f : -0.138f - 0.017f;
            float flameTopY = hy1 + 0.03f;
            // The flame starts at the rim's top face (0.68) and extends fLen further along +Y.
            float fLen = flameLen * flicker;
            float flameBottomY = flameTopY + fLen;
            // The three flame boxes use plain solidBox with no halo. They get longer toward the
            // centre (0.45, 0.72, then 1.0 times fLen) and wider toward the outside.
            solidBox(ps, vc, rF,gF,bF, fade*0.80f, fx0,fx1, flameTopY, flameBottomY, -0.025f,0.025f);
            // Wider, dimmer flame layer
            solidBox(ps, vc, rF*0.80f,gF*0.80f,bF*0.80f, fade*0.40f, fx0-0.010f, fx1+0.010f, flameTopY, flameTopY + fLen*0.72f, -0.038f,0.038f);
            // Faint short halo around the flame
            solidBox(ps, vc, rH,gH,bH, fade*0.15f, fx0-0.025f, fx1+0.025f, flameTopY, flameTopY + fLen*0.45f, -0.055f,0.055f);
        }
    }

    // Draw solid box plus ultra-faint halo (expanded translucent clone) for depth.
    private static void solidBoxWithHalo(PoseStack ps, VertexConsumer vc, float r,float g,float b,
                                         float a, float x0,float x1,float y0,float y1,float z0,float z1) {
        // The same colour is drawn twice. The halo copy grows 0.025 on every side at 8% of the
        // alpha, so a band wall at fade*0.70 gets a halo at fade*0.056.
        solidBox(ps, vc, r,g,b,a,x0,x1,y0,y1,z0,z1);
        float grow = 0.025f;
        solidBox(ps, vc, r,g,b,a * 0.08f, x0-grow,x1+grow, y0-grow,y1+grow, z0-grow,z1+grow);
    }

    /**
     * Emits six faces of four vertices each, 24 in all: +Z, -Z, bottom (y0), top (y1), +X, then
     * -X. Each face's vertex order follows the winding used here.
     */
    private static void solidBox(PoseStack ps, VertexConsumer vc, float r,float g,float b,
                                 float a, float x0,float x1,float y0,float y1,float z0,float z1) {
        // The matrix is read once per box, so all 24 vertices share the pose that was current when
        // the box was drawn.
        Matrix4f m = ps.m_85850_().m_252922_();
        vc.m_252986_(m, x0,y0,z1).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x1,y0,z1).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x1,y1,z1).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x0,y1,z1).m_85950_(r,g,b,a).m_5752_();
        // This face runs x1 to x0 at z0, the reverse of the +Z face above, so both faces wind the
        // same way when seen from outside.
        vc.m_252986_(m, x1,y0,z0).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x0,y0,z0).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x0,y1,z0).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x1,y1,z0).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x0,y0,z0).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x1,y0,z0).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x1,y0,z1).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x0,y0,z1).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x0,y1,z1).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x1,y1,z1).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x1,y1,z0).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x0,y1,z0).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x1,y0,z1).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x1,y0,z0).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x1,y1,z0).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x1,y1,z1).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x0,y0,z0).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x0,y0,z1).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x0,y1,z1).m_85950_(r,g,b,a).m_5752_();
        vc.m_252986_(m, x0,y1,z0).m_85950_(r,g,b,a).m_5752_();
    }
}
