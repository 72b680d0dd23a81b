/*
 * Draws a ring of small glowing textured cards that circle a player while the player has the
 * effect this layer checks. Each frame, the render override reads the effect. It eases a
 * per-player alpha toward a target and stores it in a static map keyed by UUID. Then, inside one
 * model part's transform, it places, rotates and emits one six-faced box per card through
 * drawCardBox and drawQuad. The map is shared by every instance and every player. An entry is
 * dropped once its eased alpha falls below 0.01, so a player without the effect costs only one
 * lookup and draws nothing.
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

public class LuckTarotCardsLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final ResourceLocation LUCK_TEXTURE =
            new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_luck.png");

    /**
     * Smoothed card opacity per player, kept between frames. Stored values stay in [0.01, 1]
     * because the target is in [0, 1] and each update only moves part of the way toward it.
     */
    private static final Map<UUID, Float> ALPHA_MAP = new HashMap<>();

    public LuckTarotCardsLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float netHeadPitch) {
        // Returning here skips the map update, so a player's fade state freezes while the option
        // is off and picks up from there when it is turned back on.
        if (!FancyPotionParticlesConfig.ENABLE_LUCK.get()) return;

        boolean hasEffect = player.m_21023_(MobEffects.f_19621_);
        int amp = 0;
        float targetAlpha = 0f;

        if (hasEffect) {
            MobEffectInstance fx = player.m_21124_(MobEffects.f_19621_);
            if (fx != null) {
                amp = fx.m_19564_();
                int duration = fx.m_19557_();
                float expiryAlpha = 1.0f;
                // In the last 20 ticks the target fades linearly: duration 10 gives 0.5 and
                // duration 0 gives 0. Any duration outside 0..20 keeps a target of 1.
                if (duration >= 0 && duration <= 20) {
                    expiryAlpha = duration / 20f;
                }
                targetAlpha = expiryAlpha;
            }
        }

        UUID uuid = player.m_20148_();
        float currentAlpha = ALPHA_MAP.getOrDefault(uuid, 0.0f);
        // Each frame closes 16% of the gap. From 0 toward 1 this gives 0.16, 0.2944, 0.4073 and so
        // on. The step is per frame, not per tick, so the fade speed follows the frame rate.
        currentAlpha += (targetAlpha - currentAlpha) * 0.16f;
        // The first frame with the effect already gives 0.16, so drawing starts at once. After the
        // effect ends, the value shrinks by a factor of 0.84 per frame until it drops under this
        // threshold and the entry is removed.
        if (currentAlpha < 0.01f) {
            ALPHA_MAP.remove(uuid);
            return;
        }
        ALPHA_MAP.put(uuid, currentAlpha);
        // The configured base alpha scales only the drawn value, not the stored one, so changing
        // the option does not disturb the easing.
        currentAlpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();

        VertexConsumer buf = bufferSource.m_6299_(RenderType.m_110473_(LUCK_TEXTURE));
        // Packed full-bright light, with block and sky light both at maximum. It is used instead
        // of packedLight so the cards glow whatever the surroundings.
        int glowLight = 15728880;

        ps.m_85836_();

        // Applies one model part's transform so the ring moves with that part.
        this.m_117386_().f_102810_.m_104299_(ps);

        float cardWidth = 0.09f;
        float cardHeight = 0.14f;
        float cardThickness = 0.006f;

        float baseAngle = ageInTicks * 2.2f;
        float radius = 0.52f;
        float heightY = -0.22f;
        // Three cards at amplifier 0 and five at amplifier 1 or higher, spaced evenly at 120 or 72
        // degrees.
        int cardsCount = amp >= 1 ? 5 : 3;
        float angleStep = 360.0f / cardsCount;

        for (int i = 0; i < cardsCount; i++) {
            float angle = baseAngle + (i * angleStep);

            // Each card bobs by ±0.03 with a phase offset of 2 radians per index, so the cards
            // don't move in unison.
            float bob = (float) Math.sin((ageInTicks * 0.08f) + (i * 2.0f)) * 0.03f;

            // Cycles through three 12-pixel-wide card images at u = 2, 16 and 30. With five cards,
            // the fourth and fifth repeat the first two.
            int texU = 2;
            if (i % 3 == 1) texU = 16;
            else if (i % 3 == 2) texU = 30;

            ps.m_85836_();

            // The order matters: rotating about Y before translating by radius puts each card on
            // the circle at its own angle. The 12-degree X tilt is applied last, in the card's own
            // frame.
            ps.m_252781_(Axis.f_252436_.m_252977_(angle));

            ps.m_252880_(0.0f, heightY + bob, radius);

            ps.m_252781_(Axis.f_252529_.m_252977_(12.0f));

            // Half-extents are passed, so each card spans 0.18 by 0.28 by 0.012 units.
            drawCardBox(ps, buf, glowLight, 1.0f, 1.0f, 1.0f, currentAlpha, -cardWidth, cardWidth, -cardHeight, cardHeight, -cardThickness, cardThickness, texU, 2, 12, 18);

            ps.m_85849_();
        }

        ps.m_85849_();
    }

    /**
     * Emits a box as six quads, with pixel coordinates divided by 64 for a 64x64 texture. Only the
     * +Z face shows the chosen card region. The -Z face uses a fixed 12x18 region at (44, 2). The
     * four edges sample the single texel at (63, 63), so they take one flat colour.
     */
    private static void drawCardBox(PoseStack ps, VertexConsumer buf, int light, float r, float g, float b, float a,
                                    float x1, float x2, float y1, float y2, float z1, float z2,
                                    int texU, int texV, int texW, int texH) {
        PoseStack.Pose pose = ps.m_85850_();
        float texSize = 64.0f;

        float u1 = texU / texSize;
        float v1 = texV / texSize;
        float u2 = (texU + texW) / texSize;
        float v2 = (texV + texH) / texSize;

        float us = 63.0f / texSize;
        float vs = 63.0f / texSize;
        float ub1 = 44.0f / texSize;
        float vb1 = 2.0f / texSize;
        float ub2 = 56.0f / texSize;
        float vb2 = 20.0f / texSize;

        drawQuad(pose, buf, light, r, g, b, a, 0, -1, 0, x1, y1, z1, us, vs, x2, y1, z1, us, vs, x2, y1, z2, us, vs, x1, y1, z2, us, vs);
        drawQuad(pose, buf, light, r, g, b, a, 0, 1, 0, x1, y2, z2, us, vs, x2, y2, z2, us, vs, x2, y2, z1, us, vs, x1, y2, z1, us, vs);
        drawQuad(pose, buf, light, r, g, b, a, 1, 0, 0, x2, y2, z2, us, vs, x2, y2, z1, us, vs, x2, y1, z1, us, vs, x2, y1, z2, us, vs);
        drawQuad(pose, buf, light, r, g, b, a, 0, 0, 1, x1, y2, z2, u1, v2, x2, y2, z2, u2, v2, x2, y1, z2, u2, v1, x1, y1, z2, u1, v1);
        drawQuad(pose, buf, light, r, g, b, a, -1, 0, 0, x1, y2, z1, us, vs, x1, y2, z2, us, vs, x1, y1, z2, us, vs, x1, y1, z1, us, vs);
        drawQuad(pose, buf, light, r, g, b, a, 0, 0, -1, x2, y2, z1, ub1, vb2, x1, y2, z1, ub2, vb2, x1, y1, z1, ub2, vb1, x2, y1, z1, ub1, vb1);
    }

    /**
     * Writes one quad's four vertices in the caller's order, which sets the winding. Each vertex
     * gets its position through the pose's position matrix and its normal through the pose's
     * normal matrix. It also carries the colour, UV, the OverlayTexture constant and the light.
     */
    private static void drawQuad(PoseStack.Pose pose, VertexConsumer buffer, int light, float r, float g, float b, float alpha,
                                 float nx, float ny, float nz,
                                 float x1, float y1, float z1, float u1, float v1,
                                 float x2, float y2, float z2, float u2, float v2,
                                 float x3, float y3, float z3, float u3, float v3,
                                 float x4, float y4, float z4, float u4, float v4) {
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
