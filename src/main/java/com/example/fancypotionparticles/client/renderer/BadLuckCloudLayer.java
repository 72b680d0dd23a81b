package com.example.fancypotionparticles.client.renderer;

import com.example.fancypotionparticles.config.FancyPotionParticlesConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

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

/* ================================================================
 * BadLuckCloudLayer
 *
 *   Renders a small rotating "Bad Luck cloud" above the player's head while
 *   the Unluck effect is active:
 *
 *   • 9 color-tinted box puffs with independent subtle bobbing;
 *     the amplifier scales the cloud size.
 *   • Dark bluish/gray palette; transparency fades in/out smoothly and
 *     fades out during the last second of the effect.
 *   • Short flickering light-blue lightning bolts below the cloud during the
 *     first ticks of every 50-tick cycle.
 * ================================================================ */
public class BadLuckCloudLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /* ====================== CONFIG ====================== */
    // Textures
    private static final ResourceLocation CLOUD_TEXTURE =
            new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_bad_luck.png");
    private static final ResourceLocation WHITE_TEXTURE =
            new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_white.png");

    // Visibility smoothing (pure alpha scaling)
    private static final float EFFECT_MAX_ALPHA = 0.42f;  // max cloud alpha for Unluck
    /**
     * 20 ticks is one second at the normal tick rate.
     */
    private static final int   FADE_TICKS       = 20;      // fade out ticks before expiry
    /**
     * Applied once per rendered frame, not per tick.
     */
    private static final float ALPHA_LERP_RATE  = 0.16f;   // per-frame LERP factor

    // Per-player alpha memory for smooth fading
    private static final Map<UUID, Float> ALPHA_MAP = new HashMap<>();



    public BadLuckCloudLayer(RenderLayerParent<
            AbstractClientPlayer,
            PlayerModel<AbstractClientPlayer>
            > renderer) { super(renderer); }

    /* ====================== MAIN RENDER ====================== */
    @Override
public void m_6494_(
            PoseStack ps,
            MultiBufferSource bufferSource,
            int packedLight,
            AbstractClientPlayer player,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float netHeadPitch
    ) {
        if (!FancyPotionParticlesConfig.ENABLE_BAD_LUCK.get()) return;

        // 0) Effect → target alpha
        boolean hasEffect = player.m_21023_(MobEffects.f_19590_);
        // With no effect the target stays 0, so the stored alpha decays toward 0 instead of
        // vanishing at once.
        int amp = 0; float targetAlpha = 0f;
        if (hasEffect) {
            MobEffectInstance fx = player.m_21124_(MobEffects.f_19590_);
            if (fx != null) {
                amp = fx.m_19564_(); // getAmplifier
                int duration = fx.m_19557_(); // getDuration
                float expiryAlpha = 1f;
                // Negative duration means infinite; no expiry fade then
                if (duration >= 0 && duration <= FADE_TICKS) expiryAlpha = duration / (float) FADE_TICKS;
                targetAlpha = expiryAlpha;
            }
        }
        // Smooth alpha transitions (per player UUID)
        UUID uuid = player.m_20148_();
        float currentAlpha = ALPHA_MAP.getOrDefault(uuid, 0f);
        // Exponential approach: each frame closes 16% of the gap to the target, so from 0 toward 1
        // the alpha is about 0.16 after one frame and about 0.30 after two. The rate is per frame,
        // not per tick, so fade speed follows the frame rate.
        currentAlpha += (targetAlpha - currentAlpha) * ALPHA_LERP_RATE;
        // Below 0.01 the entry is dropped so players whose effect has ended do not stay in the map
        // forever; the next frame restarts from 0 and fades in again.
        if (currentAlpha < 0.01f) {
            ALPHA_MAP.remove(uuid);
            return;
        }
        ALPHA_MAP.put(uuid, currentAlpha);
        currentAlpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();

        // Animation time for sin(…) motion
        float t = ageInTicks;

        // 2) Cloud texture buffer
        VertexConsumer buf = bufferSource.m_6299_(RenderType.m_110473_(CLOUD_TEXTURE));

        // 4) Model core: bind to the head bone
        ModelPart head = this.m_117386_().f_102808_;
        // Every push here must be matched by the pop at the end of the method; the early returns
        // above all happen before this push.
        ps.m_85836_();
        // Model part offsets are in pixels; dividing by 16 converts them to block units for the
        // pose stack.
        ps.m_252880_(head.f_104200_ / 16f, head.f_104201_ / 16f, head.f_104202_ / 16f);
        ps.m_252781_(Axis.f_252436_.m_252961_(head.f_104204_));
        double h = 0.85;
        float pitch = head.f_104203_;
        // Places the cloud 0.85 above the head along the head's pitched up axis, so it follows
        // nodding: at pitch 0 the offset is (0, -0.85, 0), upward in model space where Y points
        // down.
        double cy = -h * Math.cos(pitch);
        double cz = -h * Math.sin(pitch);
        ps.m_85837_(0, cy, cz);

        // Rotate slowly at a constant rate
        ps.m_252781_(Axis.f_252436_.m_252977_(t * 0.4f));

        // Amplifier → cloud size
        float cloudScale = 1f + 0.20f * amp;
        // Amplifier 0 gives scale 1.0 and amplifier 2 gives 1.4; the bob and puff offsets below
        // are scaled with it.
        ps.m_85841_(cloudScale, cloudScale, cloudScale);

        // 5) Smooth, subtle bob for whole cloud
        float yBob = (float) Math.sin(t * 0.06f) * 0.015f;

        // Small, independent bob for internal cubes (less visible)
        float yBumpC = (float) Math.sin(t * 0.09f) * 0.012f;
        float yBumpNE = (float) Math.sin(t * 0.07f + 1.0f) * 0.010f;
        float yBumpSE = (float) Math.sin(t * 0.10f + 2.0f) * 0.010f;
        float yBumpSW = (float) Math.sin(t * 0.08f + 3.0f) * 0.009f;
        float yBumpNW = (float) Math.sin(t * 0.11f + 4.0f) * 0.009f;
        float yBumpN = (float) Math.sin(t * 0.09f + 5.0f) * 0.011f;
        float yBumpS = (float) Math.sin(t * 0.07f + 6.0f) * 0.011f;
        float yBumpE = (float) Math.sin(t * 0.10f + 0.5f) * 0.010f;
        float yBumpW = (float) Math.sin(t * 0.08f + 1.5f) * 0.010f;

        // 6) Dark bluish/gray cloud palette
        float r = 0.40f, g = 0.41f, b = 0.46f;
        // Puffs scaled by 1.10 or 1.05 can exceed cloudAlpha, but at most 0.42 * 1.10 = 0.462,
        // well under 1.
        float cloudAlpha = currentAlpha * EFFECT_MAX_ALPHA;

        // 7) Cube puffs (rotated to vary slab direction)
        drawRotatedPuff(ps, buf, packedLight, r * 1.05f, g * 1.05f, b * 1.05f,
                cloudAlpha * 1.10f, 0.0f, yBob + yBumpC - 0.08f, 0.0f, 0.11f, 0.09f, 0.11f, 0f);
        drawRotatedPuff(ps, buf, packedLight, r, g, b, cloudAlpha, 0.10f, yBob + yBumpNE - 0.05f, 0.10f, 0.08f, 0.06f, 0.08f, 35f);
        drawRotatedPuff(ps, buf, packedLight, r * 0.95f, g * 0.95f, b * 0.97f, cloudAlpha, 0.11f, yBob + yBumpSE - 0.06f, -0.11f, 0.08f, 0.07f, 0.08f, -45f);
        drawRotatedPuff(ps, buf, packedLight, r * 0.92f, g * 0.92f, b * 0.95f, cloudAlpha, -0.10f, yBob + yBumpSW - 0.05f, -0.10f, 0.07f, 0.06f, 0.07f, 20f);
        drawRotatedPuff(ps, buf, packedLight, r, g, b, cloudAlpha, -0.11f, yBob + yBumpNW - 0.06f, 0.11f, 0.08f, 0.06f, 0.08f, -30f);
        drawRotatedPuff(ps, buf, packedLight, r * 1.02f, g * 1.02f, b * 1.02f, cloudAlpha * 1.05f, 0.00f, yBob + yBumpN - 0.07f, 0.13f, 0.08f, 0.07f, 0.08f, 15f);
        drawRotatedPuff(ps, buf, packedLight, r * 0.90f, g * 0.90f, b * 0.92f, cloudAlpha, 0.00f, yBob + yBumpS - 0.06f, -0.13f, 0.08f, 0.07f, 0.08f, -15f);
        drawRotatedPuff(ps, buf, packedLight, r * 0.98f, g * 0.98f, b * 1.00f, cloudAlpha * 1.02f, 0.13f, yBob + yBumpE - 0.06f, 0.00f, 0.08f, 0.06f, 0.08f, 25f);
        drawRotatedPuff(ps, buf, packedLight, r * 0.96f, g * 0.96f, b * 0.98f, cloudAlpha * 1.02f, -0.13f, yBob + yBumpW - 0.06f, 0.00f, 0.08f, 0.07f, 0.08f, -20f);

        // 8) Fake lightning — light blue flickering segments, below cloud
        long strikeProgress = ((long) ageInTicks) % 50L;  // burst during the first 10 ticks of each 50-tick cycle
        if (strikeProgress < 10L) {
            // Same seed for the whole burst, different per entity
            long strikeSeed = ((long) ageInTicks) / 50L + player.m_19879_();
            // The random draws below must stay in the same order, otherwise the bolt shape changes
            // from tick to tick within a burst.
            Random rand = new Random(strikeSeed);

            // Flash only on these ticks of the burst
            boolean showLightning =
                    (strikeProgress == 0L) || (strikeProgress == 2L) || (strikeProgress == 5L) || (strikeProgress == 7L) || (strikeProgress == 1L) || (strikeProgress == 4L) || (strikeProgress == 8L);
            if (showLightning) {
                float lightningAlpha = (strikeProgress == 1L) || (strikeProgress == 4L) || (strikeProgress == 8L) ? 0.30f : 0.85f;
                float rL = 0.30f, gL = 0.85f, bL = 1.0f;

                // VertexConsumer for white texture
                VertexConsumer lightningBuf = bufferSource.m_6299_(
                        RenderType.m_110473_(WHITE_TEXTURE));

                // Main jittered bolt positions (small, below cloud)
                float x0 = 0.0f, y0 = yBob + 0.04f, z0 = 0.0f;
                // Each random term lies in [-0.5, 0.5) times the width, so the first joint drifts
                // at most 0.04 from the center.
                float x1 = (rand.nextFloat() - 0.5f) * 0.08f;
                float y1 = y0 + 0.08f;
                float z1 = (rand.nextFloat() - 0.5f) * 0.08f;
                float x2 = x1 + (rand.nextFloat() - 0.5f) * 0.12f;
                float y2 = y1 + 0.10f;
                float z2 = z1 + (rand.nextFloat() - 0.5f) * 0.12f;
                float x3 = x2 + (rand.nextFloat() - 0.5f) * 0.10f;
                float y3 = y2 + 0.10f;
                float z3 = z2 + (rand.nextFloat() - 0.5f) * 0.10f;

                drawBoltSegment(ps, lightningBuf, rL, gL, bL, currentAlpha * lightningAlpha, x0, y0, z0, x1, y1, z1);
                drawBoltSegment(ps, lightningBuf, rL, gL, bL, currentAlpha * lightningAlpha, x1, y1, z1, x2, y2, z2);
                drawBoltSegment(ps, lightningBuf, rL, gL, bL, currentAlpha * lightningAlpha, x2, y2, z2, x3, y3, z3);

                // Optional second jagged branch (fainter)
                if (rand.nextBoolean()) {
                    // The branch starts at the first joint and steps 0.12 sideways on X to one
                    // side or the other.
                    float xb1 = x1 + (rand.nextBoolean() ? 0.12f : -0.12f);
                    float yb1 = y1 + 0.08f;
                    float zb1 = z1 + (rand.nextFloat() - 0.5f) * 0.08f;
                    float xb2 = xb1 + (rand.nextFloat() - 0.5f) * 0.10f;
                    float yb2 = yb1 + 0.08f;
                    float zb2 = zb1 + (rand.nextFloat() - 0.5f) * 0.10f;

                    drawBoltSegment(ps, lightningBuf, rL, gL, bL, currentAlpha * lightningAlpha * 0.65f, x1, y1, z1, xb1, yb1, zb1);
                    drawBoltSegment(ps, lightningBuf, rL, gL, bL, currentAlpha * lightningAlpha * 0.65f, xb1, yb1, zb1, xb2, yb2, zb2);
                }
            }
        }

        // Pops the pose pushed before the head transform, on every path past the early returns.
        ps.m_85849_(); // Close head transform
    }

    /* ====================== HELPERS ====================== */

    /**
     * Draws a puff box centered at cx/cy/cz with half-extents hx/hy/hz.
     * rotY is an optional rotation around the Y axis in degrees.
     */
    private static void drawRotatedPuff(
            PoseStack ps, VertexConsumer buf, int light,
            float r, float g, float b, float alpha,
            float cx, float cy, float cz,
            float hx, float hy, float hz,
            float rotY
    ) {
        ps.m_85836_();
        ps.m_252880_(cx, cy, cz);
        // Skipping the rotation for 0 degrees avoids an identity multiply.
        if (rotY != 0f) {
            ps.m_252781_(Axis.f_252436_.m_252977_(rotY));
        }
        // The box is built from half-extents around the puff center, so full size is twice each of
        // hx, hy and hz.
        solidBox(ps, buf, light, r, g, b, alpha, -hx, hx, -hy, hy, -hz, hz);
        ps.m_85849_();
    }

    /**
     * Draws a bolt segment as a slim box spanning both end points.
     * Thickness comes from a small epsilon added on X and Z; drawn at full brightness.
     */
    private static void drawBoltSegment(
            PoseStack ps, VertexConsumer buf,
            float r, float g, float b, float alpha,
            float xa, float ya, float za,
            float xb, float yb, float zb
    ) {
        // A bolt segment is axis-aligned, not oriented along its direction; the 0.006 padding on X
        // and Z keeps it visible when its ends share an X or Z.
        float minX = Math.min(xa, xb) - 0.006f, maxX = Math.max(xa, xb) + 0.006f;
        float minY = Math.min(ya, yb),          maxY = Math.max(ya, yb);
        float minZ = Math.min(za, zb) - 0.006f, maxZ = Math.max(za, zb) + 0.006f;
        // Uses packed light 0xF000F0, the maximum block and sky light, so the bolt ignores the
        // player's lighting.
        solidBox(ps, buf, 0xF000F0, r, g, b, alpha, minX, maxX, minY, maxY, minZ, maxZ);
    }

    /**
     * Six-faced box with per-vertex color; each face maps the full texture.
     */
    private static void solidBox(
            PoseStack ps, VertexConsumer buffer, int light,
            float r, float g, float b, float a,
            float x1, float x2,
            float y1, float y2,
            float z1, float z2
    ) {
        // Reads the current pose once; every quad of the box uses this same matrix.
        PoseStack.Pose pose = ps.m_85850_();
        // Each face lists its four corners in a fixed winding with matching UVs from (0,0) to
        // (1,1), so the full texture maps onto every face.
        drawQuad(pose, buffer, light, r, g, b, a, 0, -1, 0, x1, y1, z1, 0, 0, x2, y1, z1, 1, 0, x2, y1, z2, 1, 1, x1, y1, z2, 0, 1);
        drawQuad(pose, buffer, light, r, g, b, a, 0, 1, 0, x1, y2, z2, 0, 0, x2, y2, z2, 1, 0, x2, y2, z1, 1, 1, x1, y2, z1, 0, 1);
        drawQuad(pose, buffer, light, r, g, b, a, 1, 0, 0, x2, y2, z2, 0, 0, x2, y2, z1, 1, 0, x2, y1, z1, 1, 1, x2, y1, z2, 0, 1);
        drawQuad(pose, buffer, light, r, g, b, a, 0, 0, 1, x1, y2, z2, 0, 0, x2, y2, z2, 1, 0, x2, y1, z2, 1, 1, x1, y1, z2, 0, 1);
        drawQuad(pose, buffer, light, r, g, b, a, -1, 0, 0, x1, y2, z1, 0, 0, x1, y2, z2, 1, 0, x1, y1, z2, 1, 1, x1, y1, z1, 0, 1);
        drawQuad(pose, buffer, light, r, g, b, a, 0, 0, -1, x2, y2, z1, 0, 0, x1, y2, z1, 1, 0, x1, y1, z1, 1, 1, x2, y1, z1, 0, 1);
    }

    /**
     * Single quad with RGBA, UVs, normals and lightmap.
     */
    private static void drawQuad(
            PoseStack.Pose pose, VertexConsumer buffer, int light,
            float r, float g, float b, float alpha,
            float nx, float ny, float nz,
            float x1, float y1, float z1, float u1, float v1,
            float x2, float y2, float z2, float u2, float v2,
            float x3, float y3, float z3, float u3, float v3,
            float x4, float y4, float z4, float u4, float v4
    ) {
        // The order position, color, UV, overlay, light, normal is the vertex format order for
        // entity render types; endVertex closes each vertex.
        buffer.m_252986_(pose.m_252922_(), x1, y1, z1).m_85950_(r, g, b, alpha).m_7421_(u1, v1)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x2, y2, z2).m_85950_(r, g, b, alpha).m_7421_(u2, v2)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x3, y3, z3).m_85950_(r, g, b, alpha).m_7421_(u3, v3)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x4, y4, z4).m_85950_(r, g, b, alpha).m_7421_(u4, v4)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }
}
