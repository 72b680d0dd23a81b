/*
 * Draws a bobbing, spinning cloud of stacked textured boxes on a player while the config toggle is
 * on, the MobEffects.f_19591_ effect is present and m_20096_ returns false. Each m_6494_ call
 * works out a target opacity, eases a per-player opacity kept in a static map toward it, and
 * returns early once that opacity becomes negligible. Otherwise it saves the pose, sets up the
 * transform, derives sine bobs from ageInTicks and calls solidBox for every piece. solidBox splits
 * a box into six faces, and drawQuad writes each face's four vertices into the one shared buffer.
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

public class SlowFallingCloudLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final ResourceLocation CLOUD_TEXTURE = new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_cloud.png");
    /**
     * Shared by every instance of this layer and keyed by the player's UUID; it holds the eased
     * opacity before the config scale is applied, so fades carry over from one call to the next.
     */
    private static final Map<UUID, Float> CLOUD_ALPHA_MAP = new HashMap<>();

    public SlowFallingCloudLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float netHeadPitch) {
        // Returns before the map is read or written, so while the toggle is off each stored
        // opacity stays frozen and resumes from that value once the toggle is turned back on.
        if (!FancyPotionParticlesConfig.ENABLE_SLOW_FALLING.get()) return;
        UUID uuid = player.m_20148_();
        boolean hasEffect = player.m_21023_(MobEffects.f_19591_);

        float targetAlpha = 0.0F;
        if (hasEffect) {
            MobEffectInstance fx = player.m_21124_(MobEffects.f_19591_);
            // The second lookup is null-checked separately; if it returns null, the target stays 0
            // and the cloud fades out.
            if (fx != null) {
                int duration = fx.m_19557_();
                float expiryAlpha = 1.0F;
                // Fades the cloud over the last 20 ticks: a duration of 10 gives 0.5 and 0 gives
                // 0. Durations above 20, and negative ones, keep 1.0.
                if (duration >= 0 && duration <= 20) {
                    expiryAlpha = duration / 20.0F;
                }
                // When m_20096_ returns true the target stays 0 even with the effect active, so
                // the cloud fades instead of vanishing.
                if (!player.m_20096_()) {
                    targetAlpha = expiryAlpha;
                }
            }
        }

        // Ease the alpha toward its target; players whose cloud has faded out are dropped from the map
        float currentAlpha = CLOUD_ALPHA_MAP.getOrDefault(uuid, 0.0F);
        // Closes 16% of the gap on each call. From 0 toward 1 this gives 0.16, then 0.2944. Fading
        // from 1 toward 0 multiplies by 0.84 each call, so the value falls below 0.01 after 27
        // calls.
        currentAlpha += (targetAlpha - currentAlpha) * 0.16F;
        // A player with target 0 and no entry eases to 0 and returns here at once, so the map
        // never gains an entry for them.
        if (currentAlpha < 0.01F) {
            CLOUD_ALPHA_MAP.remove(uuid);
            return;
        } else {
            CLOUD_ALPHA_MAP.put(uuid, currentAlpha);
        }
        // Applied after the map is written, so the config scale changes only what is drawn and
        // never feeds back into the easing.
        currentAlpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();

        // ageInTicks, which already holds the partial tick, drives both the spin and every bob below
        // from one time value.
        float t = ageInTicks;
        // All eighteen boxes write into this single buffer, which is built from CLOUD_TEXTURE.
        VertexConsumer buf = bufferSource.m_6299_(RenderType.m_110473_(CLOUD_TEXTURE));

        // Paired with the pop at the end of the method, so the transforms below stay local to the
        // cloud.
        ps.m_85836_();
        this.m_117386_().f_102810_.m_104299_(ps);
        ps.m_85837_(0.0, 1.48, 0.0);
        // The argument grows by 1.3 per unit of t, so t = 100 gives 130.
        ps.m_252781_(Axis.f_252436_.m_252977_(t * 1.3F));

        // Each bob is a sine with its own frequency and phase, so the pieces do not rise together.
        // yBumpC swings ±0.028 with a period of about 2π/0.07 ≈ 90 ticks.
        float yBumpC = (float) Math.sin(t * 0.07F) * 0.028F;
        float yBumpL = (float) Math.sin(t * 0.05F + 1.2F) * 0.032F;
        float yBumpR = (float) Math.sin(t * 0.08F + 2.5F) * 0.030F;
        float yBumpF = (float) Math.sin(t * 0.06F + 3.8F) * 0.025F;
        float yBumpB = (float) Math.sin(t * 0.09F + 0.7F) * 0.030F;
        float yBase = (float) Math.sin(t * 0.04F + 1.9F) * 0.018F;

        // The darker rd/gd/bd colour is used only for the base slab. Elsewhere, scaling r and g
        // below 1 while b stays 1.0 tints the puffs slightly blue.
        float r = 0.970F, g = 0.980F, b = 1.0F;
        float rd = 0.820F, gd = 0.840F, bd = 0.900F;

        // The base slab spans 1.10 by 0.90 and is 0.18 tall, from yBase−0.10 to yBase+0.08. The
        // other boxes sit on or above it.
        solidBox(ps, buf, packedLight, rd, gd, bd, currentAlpha * 0.90F, -0.55F, 0.55F, yBase - 0.10F, yBase + 0.08F, -0.45F, 0.45F);
        solidBox(ps, buf, packedLight, r, g, b, currentAlpha * 0.93F, -0.22F, 0.22F, yBumpC + 0.06F, yBumpC + 0.46F, -0.20F, 0.20F);
        // These four lobes ring the central puff on the +x, −x, +z and −z sides. Each bobs on its
        // own sine rather than with yBase.
        solidBox(ps, buf, packedLight, r * 0.97F, g * 0.97F, b, currentAlpha * 0.90F, 0.22F, 0.55F, yBumpL + 0.04F, yBumpL + 0.34F, -0.24F, 0.18F);
        solidBox(ps, buf, packedLight, r * 0.97F, g * 0.97F, b, currentAlpha * 0.90F, -0.55F, -0.22F, yBumpR + 0.04F, yBumpR + 0.32F, -0.18F, 0.24F);
        solidBox(ps, buf, packedLight, r * 0.95F, g * 0.95F, b, currentAlpha * 0.87F, -0.18F, 0.20F, yBumpF + 0.05F, yBumpF + 0.26F, 0.20F, 0.48F);
        solidBox(ps, buf, packedLight, r * 0.95F, g * 0.95F, b, currentAlpha * 0.87F, -0.16F, 0.22F, yBumpB + 0.05F, yBumpB + 0.28F, -0.48F, -0.20F);

        float yG1 = (float) Math.sin(t * 0.10F + 0.6F) * 0.022F;
        float yG2 = (float) Math.sin(t * 0.12F + 2.1F) * 0.020F;
        float yG3 = (float) Math.sin(t * 0.09F + 3.6F) * 0.024F;
        float yG4 = (float) Math.sin(t * 0.11F + 5.1F) * 0.019F;
        // From here on, every box adds yBase to its own bob, so it rides up and down with the base
        // slab.
        solidBox(ps, buf, packedLight, r * 0.98F, g * 0.98F, b, currentAlpha * 0.85F, 0.14F, 0.36F, yBase + yG1 + 0.08F, yBase + yG1 + 0.24F, 0.06F, 0.28F);
        solidBox(ps, buf, packedLight, r * 0.98F, g * 0.98F, b, currentAlpha * 0.85F, -0.36F, -0.14F, yBase + yG2 + 0.08F, yBase + yG2 + 0.22F, 0.08F, 0.26F);
        solidBox(ps, buf, packedLight, r * 0.97F, g * 0.97F, b, currentAlpha * 0.83F, 0.16F, 0.34F, yBase + yG3 + 0.07F, yBase + yG3 + 0.21F, -0.26F, -0.06F);
        solidBox(ps, buf, packedLight, r * 0.97F, g * 0.97F, b, currentAlpha * 0.83F, -0.34F, -0.16F, yBase + yG4 + 0.07F, yBase + yG4 + 0.22F, -0.24F, -0.04F);

        float yD1 = (float) Math.sin(t * 0.11F + 0.3F) * 0.015F;
        float yD2 = (float) Math.sin(t * 0.13F + 1.7F) * 0.012F;
        float yD3 = (float) Math.sin(t * 0.09F + 2.9F) * 0.018F;
        float yD4 = (float) Math.sin(t * 0.12F + 4.1F) * 0.014F;
        float yD5 = (float) Math.sin(t * 0.10F + 5.3F) * 0.016F;
        float yD6 = (float) Math.sin(t * 0.14F + 0.9F) * 0.013F;
        float yD7 = (float) Math.sin(t * 0.08F + 3.5F) * 0.017F;
        float yD8 = (float) Math.sin(t * 0.11F + 6.0F) * 0.011F;
        // The smallest puffs are also the faintest, drawn at 0.76 to 0.82 of the eased opacity.
        solidBox(ps, buf, packedLight, r, g, b, currentAlpha * 0.82F, 0.28F, 0.48F, yBase + yD1 + 0.07F, yBase + yD1 + 0.20F, 0.16F, 0.38F);
        solidBox(ps, buf, packedLight, r, g, b, currentAlpha * 0.80F, -0.48F, -0.28F, yBase + yD2 + 0.07F, yBase + yD2 + 0.18F, -0.36F, -0.16F);
        solidBox(ps, buf, packedLight, r * 0.98F, g * 0.98F, b, currentAlpha * 0.78F, 0.32F, 0.50F, yBase + yD3 + 0.07F, yBase + yD3 + 0.16F, -0.16F, 0.08F);
        solidBox(ps, buf, packedLight, r * 0.98F, g * 0.98F, b, currentAlpha * 0.78F, -0.50F, -0.30F, yBase + yD4 + 0.07F, yBase + yD4 + 0.16F, -0.10F, 0.18F);
        solidBox(ps, buf, packedLight, r, g, b, currentAlpha * 0.80F, -0.12F, 0.14F, yBase + yD5 + 0.07F, yBase + yD5 + 0.18F, 0.24F, 0.42F);
        solidBox(ps, buf, packedLight, r, g, b, currentAlpha * 0.80F, -0.10F, 0.16F, yBase + yD6 + 0.07F, yBase + yD6 + 0.17F, -0.42F, -0.24F);
        solidBox(ps, buf, packedLight, r * 0.96F, g * 0.96F, b, currentAlpha * 0.76F, -0.46F, -0.26F, yBase + yD7 + 0.07F, yBase + yD7 + 0.15F, 0.20F, 0.38F);
        solidBox(ps, buf, packedLight, r * 0.96F, g * 0.96F, b, currentAlpha * 0.76F, 0.26F, 0.46F, yBase + yD8 + 0.07F, yBase + yD8 + 0.15F, -0.38F, -0.20F);

        // Restores the pose saved above, so later layers see the pose unchanged.
        ps.m_85849_();
    }

    /**
     * Emits six quads with normals −y, +y, +x, +z, −x, −z, and each quad maps the full 0..1
     * texture. Every caller passes the smaller bound first on each axis.
     */
    private static void solidBox(PoseStack ps, VertexConsumer buf, int light,
                                  float r, float g, float b, float a,
                                  float x1, float x2, float y1, float y2, float z1, float z2) {
        // Read once, after all of the caller's transforms, so all six faces share the same
        // matrices.
        PoseStack.Pose pose = ps.m_85850_();
        drawQuad(pose, buf, light, r, g, b, a, 0, -1, 0, x1, y1, z1, 0, 0, x2, y1, z1, 1, 0, x2, y1, z2, 1, 1, x1, y1, z2, 0, 1);
        drawQuad(pose, buf, light, r, g, b, a, 0, 1, 0, x1, y2, z2, 0, 0, x2, y2, z2, 1, 0, x2, y2, z1, 1, 1, x1, y2, z1, 0, 1);
        drawQuad(pose, buf, light, r, g, b, a, 1, 0, 0, x2, y2, z2, 0, 0, x2, y2, z1, 1, 0, x2, y1, z1, 1, 1, x2, y1, z2, 0, 1);
        drawQuad(pose, buf, light, r, g, b, a, 0, 0, 1, x1, y2, z2, 0, 0, x2, y2, z2, 1, 0, x2, y1, z2, 1, 1, x1, y1, z2, 0, 1);
        drawQuad(pose, buf, light, r, g, b, a, -1, 0, 0, x1, y2, z1, 0, 0, x1, y2, z2, 1, 0, x1, y1, z2, 1, 1, x1, y1, z1, 0, 1);
        drawQuad(pose, buf, light, r, g, b, a, 0, 0, -1, x2, y2, z1, 0, 0, x1, y2, z1, 1, 0, x1, y1, z1, 1, 1, x2, y1, z1, 0, 1);
    }

    /**
     * Writes four vertices in the given order. Only position and UV vary; colour, overlay, light
     * and normal are the same for all four.
     */
    private static void drawQuad(PoseStack.Pose pose, VertexConsumer buf, int light,
                                  float r, float g, float b, float a,
                                  float nx, float ny, float nz,
                                  float x1, float y1, float z1, float u1, float v1,
                                  float x2, float y2, float z2, float u2, float v2,
                                  float x3, float y3, float z3, float u3, float v3,
                                  float x4, float y4, float z4, float u4, float v4) {
        // Every vertex uses the same call chain in the same order, each ending with m_5752_ before
        // the next vertex starts.
        buf.m_252986_(pose.m_252922_(), x1, y1, z1).m_85950_(r, g, b, a).m_7421_(u1, v1)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buf.m_252986_(pose.m_252922_(), x2, y2, z2).m_85950_(r, g, b, a).m_7421_(u2, v2)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buf.m_252986_(pose.m_252922_(), x3, y3, z3).m_85950_(r, g, b, a).m_7421_(u3, v3)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buf.m_252986_(pose.m_252922_(), x4, y4, z4).m_85950_(r, g, b, a).m_7421_(u4, v4)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }
}
