/*
 * Draws translucent, vertex-coloured sculk arms and wings around a player while the effect in
 * MobEffects.f_216964_ is active, fading them in and out. The render override first works out a
 * per-player alpha, then walks the pose stack: arms are built in the head part's frame and wings
 * in the body part's frame. drawSculkWing chains segments by stacking up rotations and
 * translations, drawSculkBox turns each centred box into six shaded faces, and drawQuad emits the
 * four vertices of one face. Each m_85836_ call is paired with an m_85849_ call, so every part
 * starts from its parent's frame.
 */
package com.example.fancypotionparticles.client.renderer;

import com.example.fancypotionparticles.config.FancyPotionParticlesConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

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
 * Holds no per-instance state, so all instances of this layer share ALPHA_MAP.
 */
public class DarknessSculkLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_white.png");
    /**
     * Last eased, unscaled alpha per player UUID. An entry exists only while that player's overlay
     * is at or above 0.01, so players who have faded out are dropped from the map.
     */
    private static final Map<UUID, Float> ALPHA_MAP = new HashMap<>();

    public DarknessSculkLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> pRenderer) {
        super(pRenderer);
    }

    /**
     * The easing step runs once per call of this method, so fade speed depends on how often it is
     * invoked, not on ageInTicks.
     */
    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float netHeadPitch) {
        // When the feature is disabled the method returns before touching ALPHA_MAP, so stored
        // alphas stay frozen until it is enabled again.
        if (!FancyPotionParticlesConfig.ENABLE_DARKNESS.get()) return;

        boolean hasEffect = player.m_21023_(MobEffects.f_216964_);
        float targetAlpha = hasEffect ? 1.0f : 0.0f;

        UUID uuid = player.m_20148_();
        float currentAlpha = ALPHA_MAP.getOrDefault(uuid, 0.0f);
        // Exponential easing closes 16% of the gap per call. From 0 with the effect the value goes
        // 0.16, 0.2944, 0.4073 and so on. From 1.0 without it the value goes 0.84, 0.7056 and so
        // on, falling under 0.01 on the 27th call, since 0.84^27 ≈ 0.009.
        currentAlpha += (targetAlpha - currentAlpha) * 0.16f;

        // A player with no entry and no effect computes 0 here, so nothing is drawn and no entry
        // is created; the same threshold ends a fade-out.
        if (currentAlpha < 0.01f) {
            ALPHA_MAP.remove(uuid);
            return;
        }

        ALPHA_MAP.put(uuid, currentAlpha);
        // The value is stored before scaling by BASE_MODEL_ALPHA, so the easing state does not
        // depend on the config; the scaled value is what every vertex receives.
        currentAlpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();
        // One buffer is shared by every box in both sections, all drawn with this one texture
        // render type.
        VertexConsumer buf = bufferSource.m_6299_(RenderType.m_110473_(WHITE_TEXTURE));
        // Packed full-bright light for the cyan parts, so they stay lit whatever packedLight the
        // world supplies.
        int innerLight = 0xF000F0;


        // The same palette is declared again in drawSculkWing, so a colour change must be made in
        // both places.
        float sculkR = 0.05f;
        float sculkG = 0.12f;
        float sculkB = 0.16f;
        float darkR = 0.02f;
        float darkG = 0.06f;
        float darkB = 0.08f;
        float cyanR = 0.0f;
        float cyanG = 0.85f;
        float cyanB = 0.85f;

        // ==========================================
        // 1. SCULK ARMS
        // ==========================================
        ps.m_85836_();
        // Arms are placed in the head part's transform, so they follow the head's rotation.
        this.m_117386_().f_102808_.m_104299_(ps); // Head

        // twitch swings ±0.08 rad with a period of about 78.5 units of ageInTicks (2π/0.08), and
        // baseTwitch swings ±0.03 rad at half that speed.
        float twitch = (float) Math.sin(ageInTicks * 0.08f) * 0.08f;
        float baseTwitch = (float) Math.cos(ageInTicks * 0.04f) * 0.03f;

        // Left Upper Arm (Shoulder)
        ps.m_85836_();
        // Shoulder pivot. The boxes are offset by -0.06 in x so the upper arm extends outward from
        // the pivot rather than being centred on it.
        ps.m_252880_(-0.25f, -0.2f, 0.0f);
        ps.m_252781_(Axis.f_252403_.m_252961_(twitch - baseTwitch));
        ps.m_252781_(Axis.f_252529_.m_252961_(twitch * 0.5f));
        drawSculkBox(ps, buf, packedLight, sculkR, sculkG, sculkB, currentAlpha, -0.06f, 0f, 0f, 0.12f, 0.05f, 0.05f);
        drawSculkBox(ps, buf, packedLight, darkR, darkG, darkB, currentAlpha, -0.02f, 0f, 0f, 0.04f, 0.07f, 0.07f);

            // Left Lower Arm (Elbow Bend)
            ps.m_85836_();
            // The lower arm and both fingers are children of the upper-arm frame, not of each
            // other, so each starts from the shoulder pivot with its own offset and inherits only
            // the shoulder twitch.
            ps.m_252880_(-0.1f, -0.06f, 0.0f);
            ps.m_252781_(Axis.f_252403_.m_252977_(-15f));
            drawSculkBox(ps, buf, packedLight, sculkR, sculkG, sculkB, currentAlpha, 0f, -0.05f, 0f, 0.04f, 0.1f, 0.04f);
            drawSculkBox(ps, buf, innerLight, cyanR, cyanG, cyanB, currentAlpha, 0f, -0.11f, 0f, 0.05f, 0.03f, 0.05f); // Cyan bioluminescent wrist
            ps.m_85849_(); // End Lower Arm

            // Left Fingers & Thumb
            ps.m_85836_(); // Thumb
            // Thumb and middle finger differ only in the sign of their z offset (±0.06) and first
            // tilt (±20°), which splays them apart.
            ps.m_252880_(-0.06f, -0.04f, 0.06f);
            ps.m_252781_(Axis.f_252529_.m_252977_(20f));
            ps.m_252781_(Axis.f_252403_.m_252977_(-25f));
            drawSculkBox(ps, buf, packedLight, sculkR, sculkG, sculkB, currentAlpha, 0f, -0.04f, 0f, 0.03f, 0.08f, 0.03f);
            drawSculkBox(ps, buf, innerLight, cyanR, cyanG, cyanB, currentAlpha, 0f, -0.09f, 0f, 0.04f, 0.03f, 0.04f); // Thumb claw
            ps.m_85849_();

            ps.m_85836_(); // Middle Finger
            ps.m_252880_(-0.06f, -0.04f, -0.06f);
            ps.m_252781_(Axis.f_252529_.m_252977_(-20f));
            ps.m_252781_(Axis.f_252403_.m_252977_(-25f));
            drawSculkBox(ps, buf, packedLight, sculkR, sculkG, sculkB, currentAlpha, 0f, -0.04f, 0f, 0.03f, 0.08f, 0.03f);
            drawSculkBox(ps, buf, innerLight, cyanR, cyanG, cyanB, currentAlpha, 0f, -0.09f, 0f, 0.04f, 0.03f, 0.04f); // Finger claw
            ps.m_85849_();

        ps.m_85849_(); // End Left Upper Arm

        // Right Upper Arm (Shoulder)
        ps.m_85836_();
        ps.m_252880_(0.25f, -0.2f, 0.0f);
        // Mirrors the left arm by negating the x offsets, both twitch rotations and the
        // Axis.f_252403_ angles. The Axis.f_252529_ finger tilts keep their sign, so the fingers
        // splay the same way on both sides.
        ps.m_252781_(Axis.f_252403_.m_252961_(-twitch + baseTwitch));
        ps.m_252781_(Axis.f_252529_.m_252961_(-twitch * 0.5f));
        drawSculkBox(ps, buf, packedLight, sculkR, sculkG, sculkB, currentAlpha, 0.06f, 0f, 0f, 0.12f, 0.05f, 0.05f);
        drawSculkBox(ps, buf, packedLight, darkR, darkG, darkB, currentAlpha, 0.02f, 0f, 0f, 0.04f, 0.07f, 0.07f);

            // Right Lower Arm (Elbow Bend)
            ps.m_85836_();
            ps.m_252880_(0.1f, -0.06f, 0.0f);
            ps.m_252781_(Axis.f_252403_.m_252977_(15f));
            drawSculkBox(ps, buf, packedLight, sculkR, sculkG, sculkB, currentAlpha, 0f, -0.05f, 0f, 0.04f, 0.1f, 0.04f);
            drawSculkBox(ps, buf, innerLight, cyanR, cyanG, cyanB, currentAlpha, 0f, -0.11f, 0f, 0.05f, 0.03f, 0.05f);
            ps.m_85849_(); // End Lower Arm

            // Right Fingers & Thumb
            ps.m_85836_(); // Thumb
            ps.m_252880_(0.06f, -0.04f, 0.06f);
            ps.m_252781_(Axis.f_252529_.m_252977_(20f));
            ps.m_252781_(Axis.f_252403_.m_252977_(25f));
            drawSculkBox(ps, buf, packedLight, sculkR, sculkG, sculkB, currentAlpha, 0f, -0.04f, 0f, 0.03f, 0.08f, 0.03f);
            drawSculkBox(ps, buf, innerLight, cyanR, cyanG, cyanB, currentAlpha, 0f, -0.09f, 0f, 0.04f, 0.03f, 0.04f);
            ps.m_85849_();

            ps.m_85836_(); // Middle Finger
            ps.m_252880_(0.06f, -0.04f, -0.06f);
            ps.m_252781_(Axis.f_252529_.m_252977_(-20f));
            ps.m_252781_(Axis.f_252403_.m_252977_(25f));
            drawSculkBox(ps, buf, packedLight, sculkR, sculkG, sculkB, currentAlpha, 0f, -0.04f, 0f, 0.03f, 0.08f, 0.03f);
            drawSculkBox(ps, buf, innerLight, cyanR, cyanG, cyanB, currentAlpha, 0f, -0.09f, 0f, 0.04f, 0.03f, 0.04f);
            ps.m_85849_();

        ps.m_85849_(); // End Right Upper Arm

        // Closes the frame opened before the head transform, so the wing section starts from the
        // stack as the method received it.
        ps.m_85849_(); // End Arm Poses Root

        // ==========================================
        // 2. SCULK WINGS
        // ==========================================
        ps.m_85836_();
        // Wings use the body part's transform, so they follow the body independently of the arms.
        this.m_117386_().f_102810_.m_104299_(ps); // Body Align

        MobEffectInstance activeFx = player.m_21124_(MobEffects.f_216964_);
        // The amplifier is 0 when no instance is found, for example during the fade-out after the
        // effect ended, so a fading overlay shows only the top pair.
        int amp = (activeFx != null) ? activeFx.m_19564_() : 0;

        // The seed is added to the flap phase so that each wing flaps out of step with the others;
        // the top pair is drawn at every amplifier.
        drawSculkWing(ps, buf, packedLight, currentAlpha, ageInTicks, -0.12f, 0.05f, 0.14f, true, true, amp, 123);
        drawSculkWing(ps, buf, packedLight, currentAlpha, ageInTicks, 0.12f, 0.05f, 0.14f, false, true, amp, 456);

        // Wing count by amplifier: 0 gives 2 wings, 1 gives 4 with the bottom pair at y 0.20, and
        // 2 or more gives 6, with the bottom pair moved down to 0.27 to make room for the middle
        // pair at 0.16.
        if (amp >= 2) {
            drawSculkWing(ps, buf, packedLight, currentAlpha, ageInTicks, -0.11f, 0.16f, 0.14f, true, false, amp, 555);
            drawSculkWing(ps, buf, packedLight, currentAlpha, ageInTicks, 0.11f, 0.16f, 0.14f, false, false, amp, 777);
        }

        if (amp >= 1) {
            float bottomY = (amp >= 2) ? 0.27f : 0.20f;
            drawSculkWing(ps, buf, packedLight, currentAlpha, ageInTicks, -0.10f, bottomY, 0.14f, true, false, amp, 789);
            drawSculkWing(ps, buf, packedLight, currentAlpha, ageInTicks, 0.10f, bottomY, 0.14f, false, false, amp, 999);
        }

        ps.m_85849_();
    }

    /**
     * Builds one wing as a chain: the frame is rotated and then advanced at every segment, so the
     * rotations add up and the chain curls.
     */
    private static void drawSculkWing(PoseStack ps, VertexConsumer buf, int light, float alpha, float t,
                                      float startX, float startY, float startZ, boolean isLeft, boolean isTop, int amp, int seed) {
        ps.m_85836_();
        ps.m_252880_(startX, startY, startZ);

        // Fixed root orientation: left and right wings use opposite yaw and roll so they mirror
        // each other, top wings tilt -8° and lower wings 16°.
        float pitch = isTop ? -8.0f : 16.0f;
        float yaw = isLeft ? 38.0f : -38.0f;
        float roll = isLeft ? 82.0f : -82.0f;

        ps.m_252781_(Axis.f_252529_.m_252977_(pitch));
        ps.m_252781_(Axis.f_252436_.m_252977_(yaw));
        ps.m_252781_(Axis.f_252403_.m_252977_(roll));

        // Segment count and length are capped at amplifier 1 and 2: amp 0 gives 5 segments of
        // 0.09, amp 1 gives 6 of 0.11, and amp 2 or more gives 6 of 0.13.
        int segments = 5 + Math.min(1, amp);
        float segLength = 0.09f + Math.min(2, amp) * 0.02f;

        float sculkR = 0.05f;
        float sculkG = 0.12f;
        float sculkB = 0.16f;
        float darkR = 0.02f;
        float darkG = 0.06f;
        float darkB = 0.08f;
        float cyanR = 0.0f;
        float cyanG = 0.85f;
        float cyanB = 0.85f;

        // Unlike the other size values, flap speed has no cap: amp 3 gives 1.6 times the base
        // speed.
        float speedMult = 1.0f + (amp * 0.2f);
        float animatedTime = t * speedMult;

        for (int i = 0; i < segments; i++) {
            float flap = (float) Math.sin(animatedTime * 0.07f + i * 0.4f + seed) * 0.08f;
            // Per segment the frame turns by the flap angle (±0.08 rad, with a phase step of 0.4
            // per segment so a wave runs along the wing) and by -14°, which totals -70° over five
            // segments.
            ps.m_252781_(Axis.f_252436_.m_252961_(isLeft ? flap : -flap));
            ps.m_252781_(Axis.f_252529_.m_252977_(-14f));

            float baseWidth = 0.13f + Math.min(2, amp) * 0.035f;
            // Width tapers linearly: amp 0 runs 0.13, 0.11 and so on down to 0.05, while amp 2
            // runs 0.20 down to 0.07 at the sixth segment. Because of the caps it stays positive
            // for any amplifier.
            float width = baseWidth - i * (0.02f + Math.min(2, amp) * 0.003f);

            // Render dark jagged base trunk bone
            drawSculkBox(ps, buf, light, darkR, darkG, darkB, alpha, 0f, 0f, 0f, width + 0.016f, 0.012f, width + 0.016f);
            // Render actual wing membrane fabric
            drawSculkBox(ps, buf, light, sculkR, sculkG, sculkB, alpha, 0f, -segLength / 2f, 0f, width, segLength, width);

            // Render a node on each segment; the last two glow cyan at full brightness
            int segLight = (i >= segments - 2) ? 0xF000F0 : light;
            // Nodes that don't glow use a brighter blue-green of (0.025, 0.24, 0.32) from the
            // sculk palette.
            float rNode = (i >= segments - 2) ? cyanR : sculkR * 0.5f;
            float gNode = (i >= segments - 2) ? cyanG : sculkG * 2.0f;
            float bNode = (i >= segments - 2) ? cyanB : sculkB * 2.0f;

            drawSculkBox(ps, buf, segLight, rNode, gNode, bNode, alpha, 0f, -segLength / 2f, width / 2f + 0.005f, width * 0.4f, width * 0.4f, 0.015f);

            // Moves the origin to the segment's far end, so the next segment's rotations pivot
            // there.
            ps.m_252880_(0f, -segLength, 0f);
        }
        ps.m_85849_();
    }

    /**
     * Draws a box in the current frame, centred at (vx, vy, vz) with full sizes w, h and d, and
     * tints each face by a fixed factor to fake shading.
     */
    private static void drawSculkBox(PoseStack ps, VertexConsumer buf, int light, float r, float g, float b, float a,
                                     float vx, float vy, float vz, float w, float h, float d) {
        PoseStack.Pose pose = ps.m_85850_();
        float x1 = vx - w / 2;
        float x2 = vx + w / 2;
        float y1 = vy - h / 2;
        float y2 = vy + h / 2;
        float z1 = vz - d / 2;
        float z2 = vz + d / 2;

        // Face factors are 0.98 for the y1 face, 0.55 for y2, 0.85 for both x faces, 0.9 for z2
        // and 0.7 for z1. For example, cyan (0, 0.85, 0.85) becomes (0, 0.4675, 0.4675) on the y2
        // face. Every UV is 0, so all vertices sample one texel and the colour comes from the
        // tint.
        drawQuad(pose, buf, light, r*0.98f, g*0.98f, b*0.98f, a, 0, -1, 0, x1,y1,z1,0,0, x2,y1,z1,0,0, x2,y1,z2,0,0, x1,y1,z2,0,0);
        drawQuad(pose, buf, light, r*0.55f, g*0.55f, b*0.55f, a, 0, 1, 0, x1,y2,z2,0,0, x2,y2,z2,0,0, x2,y2,z1,0,0, x1,y2,z1,0,0);
        drawQuad(pose, buf, light, r*0.85f, g*0.85f, b*0.85f, a, 1, 0, 0, x2,y2,z2,0,0, x2,y2,z1,0,0, x2,y1,z1,0,0, x2,y1,z2,0,0);
        drawQuad(pose, buf, light, r*0.9f, g*0.9f, b*0.9f, a, 0, 0, 1, x1,y2,z2,0,0, x2,y2,z2,0,0, x2,y1,z2,0,0, x1,y1,z2,0,0);
        drawQuad(pose, buf, light, r*0.85f, g*0.85f, b*0.85f, a, -1, 0, 0, x1,y2,z1,0,0, x1,y2,z2,0,0, x1,y1,z2,0,0, x1,y1,z1,0,0);
        drawQuad(pose, buf, light, r*0.7f, g*0.7f, b*0.7f, a, 0, 0, -1, x2,y2,z1,0,0, x1,y2,z1,0,0, x1,y1,z1,0,0, x2,y1,z1,0,0);
    }

    /**
     * Emits one quad as four vertices in the given order, each placed through pose.m_252922_()
     * with its normal passed through pose.m_252943_(). All four vertices share colour, light and
     * normal.
     */
    private static void drawQuad(PoseStack.Pose pose, VertexConsumer buffer, int light, float r, float g, float b, float alpha,
                                 float nx, float ny, float nz,
                                 float x1, float y1, float z1, float u1, float v1,
                                 float x2, float y2, float z2, float u2, float v2,
                                 float x3, float y3, float z3, float u3, float v3,
                                 float x4, float y4, float z4, float u4, float v4) {
        buffer.m_252986_(pose.m_252922_(), x1, y1, z1).m_85950_(r, g, b, alpha).m_7421_(u1, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x2, y2, z2).m_85950_(r, g, b, alpha).m_7421_(u2, v2).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x3, y3, z3).m_85950_(r, g, b, alpha).m_7421_(u3, v3).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x4, y4, z4).m_85950_(r, g, b, alpha).m_7421_(u4, v4).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }
}
