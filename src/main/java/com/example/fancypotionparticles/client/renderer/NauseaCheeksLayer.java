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
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * While nausea is active, renders a green box over the head and two puffing skin-tone cheeks.
 * The green box fades out over the last 20 ticks of the effect.
 */
public class NauseaCheeksLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Texture for the translucent box drawn over the head; its pixels are tinted by the RGBA
     * passed to renderBoxUVColor.
     */
    public static final ResourceLocation GREEN_TEXTURE =
            new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_poison.png");

    public NauseaCheeksLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float netHeadPitch) {
        if (!FancyPotionParticlesConfig.ENABLE_NAUSEA.get()) return;

        // Only render while the player has nausea.
        if (!player.m_21023_(MobEffects.f_19604_)) return;

        // Compute fade alpha using remaining duration (≤20 ticks window).
        MobEffectInstance fx = player.m_21124_(MobEffects.f_19604_);
        // Guards the lookup even though the presence check above passed, so a null instance never
        // reaches the duration read.
        if (fx == null) return;

        int duration = fx.m_19557_();
        float alpha = 0.55f;
        // Remaining duration counts down in ticks, so 20 is the last second. At duration 10 with
        // partialTick 0.5, progress is 0.525 and alpha is about 0.26.
        if (duration >= 0 && duration <= 20) {
            // The clamp keeps progress at or below 1, so alpha cannot go negative when duration
            // reaches 0 and partialTick is added.
            float progress = Math.min(1.0f, (20.0f - duration + partialTick) / 20.0f);
            alpha = 0.55f * (1.0f - progress); // fade to 0 over last second
        }
        float baseAlpha = FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();
        alpha *= baseAlpha;
        // Skips the draw entirely once the fade is complete rather than emitting invisible
        // geometry.
        if (alpha <= 0.0f) return;

        // Every push here must be matched by the pop at the end, or later layers inherit the head
        // transform.
        poseStack.m_85836_();
        // Moves the pose into head space so the boxes follow head yaw and pitch; all sizes below
        // are in that space.
        this.m_117386_().f_102808_.m_104299_(poseStack);

        // One buffer for the green box; another for skin-tone cheeks, fetched after the box is drawn
        VertexConsumer greenBuf = bufferSource.m_6299_(RenderType.m_110470_(GREEN_TEXTURE));

        // Full-bright lighting (sky+block 0xF000F0)
        int glow = 0xF000F0;

        // Check if the hat overlay is visible - boxes grow to cover it
        boolean isHatVisible = this.m_117386_().f_102809_.f_104207_; // Head overlay visibility
        
        // ===== GREEN box around the head - larger if the hat is visible =====
        float hX = isHatVisible ? 0.283f : 0.252f;
        // The head box spans 0.5 in height, so the bottom edge sits just below the head origin at
        // 0.002, or 0.065 with the hat, and the top is at -hY.
        float hY = isHatVisible ? 0.565f : 0.502f;
        float hZ = isHatVisible ? 0.283f : 0.252f;
        
        float yBottom = isHatVisible ? 0.065f : 0.002f;
        
        // The whole 0..1 texture is used, since w and h are 1 over a 64 divisor only for the
        // cheeks. For the green box, texU 0 and w 1 give u from 0 to 1/64, so only one texel is
        // sampled.
        renderBoxUVColor(poseStack, greenBuf, glow, 0.15f, 0.75f, 0.15f, alpha * 0.7f,
                0, 0, 1, 1, -hX, hX, -hY, yBottom, -hZ, hZ);

        // ===== SKIN-TONE CHEEKS =====
        // Cheeks sample the player's own skin, so their UVs below are skin-sheet pixel
        // coordinates.
        VertexConsumer skinBuf  = bufferSource.m_6299_(RenderType.m_110470_(player.m_108560_()));
        // Cheeks puff in and out over time
        float puff = 0.032f + 0.032f * (float)Math.sin(ageInTicks * 0.14f);
        // Negative Y is up in head space, so the cheeks span from 0.02 to 0.16 above the head
        // origin.
        float cY1  = -0.16f, cY2 = -0.02f;

        // Adjust cheek position for hat
        float baseRight = isHatVisible ? 0.28125f : 0.25f;
        // These edges match the head half-width, 0.25, or the hat half-width, 0.28125, so the
        // cheeks sit flush with whichever surface is visible.
        float baseLeft = isHatVisible ? -0.28125f : -0.25f;
        float cheekFront1 = isHatVisible ? -0.3f : -0.27f;
        float cheekFront2 = isHatVisible ? -0.13f : -0.1f;

        // Right cheek: u=14, v=13 on the skin sheet
        float rx2 = baseRight + puff;
        float rx1 = rx2 - 0.11f;
        // Puff pushes the right cheek outward along +X and forward along -Z. Puff ranges from 0 to
        // 0.064 as the sine swings.
        float rz1 = cheekFront1 - puff, rz2 = cheekFront2;
        renderBoxUVColor(poseStack, skinBuf, packedLight, 1f, 1f, 1f, baseAlpha,
                14, 13, 1, 1, rx1, rx2, cY1, cY2, rz1, rz2);

        // Left cheek: u=9, v=13 on the skin sheet
        float lx1 = baseLeft - puff;
        float lx2 = lx1 + 0.11f;
        // Mirrors the right cheek: outward is -X here, and the width stays fixed at 0.11.
        float lz1 = cheekFront1 - puff, lz2 = cheekFront2;
        renderBoxUVColor(poseStack, skinBuf, packedLight, 1f, 1f, 1f, baseAlpha,
                9, 13, 1, 1, lx1, lx2, cY1, cY2, lz1, lz2);
        
        // Pops the pose pushed before the head transform.
        poseStack.m_85849_();
    }

    // ---------- Buffer helpers (RGBA) ----------
    public static void renderBoxUVColor(PoseStack p, VertexConsumer b,
                                         int light, float r, float g, float bl, float a,
                                         int texU, int texV, int w, int h,
                                         float x1, float x2, float y1, float y2, float z1, float z2) {
        // Texel coordinates are divided by 64, which assumes a 64-pixel-wide sheet. For example,
        // u=14, w=1 maps to 0.21875 through 0.234375.
        PoseStack.Pose pose = p.m_85850_();
        float u = texU / 64f;
        float v = texV / 64f;
        float uE = (texU + w) / 64f;
        float vE = (texV + h) / 64f;

        // front (-Z)
        drawQuadColor(pose, b, light, r, g, bl, a, 0, 0, -1, x1, y2, z1, u, vE, x2, y2, z1, uE, vE, x2, y1, z1, uE, v, x1, y1, z1, u, v);
        // back (+Z)
        drawQuadColor(pose, b, light, r, g, bl, a, 0, 0, 1, x2, y2, z2, u, vE, x1, y2, z2, uE, vE, x1, y1, z2, uE, v, x2, y1, z2, u, v);
        // left (-X)
        drawQuadColor(pose, b, light, r, g, bl, a, -1, 0, 0, x1, y2, z2, u, vE, x1, y2, z1, uE, vE, x1, y1, z1, uE, v, x1, y1, z2, u, v);
        // right (+X)
        drawQuadColor(pose, b, light, r, g, bl, a, 1, 0, 0, x2, y2, z1, u, vE, x2, y2, z2, uE, vE, x2, y1, z2, uE, v, x2, y1, z1, u, v);
        // bottom (-Y)
        drawQuadColor(pose, b, light, r, g, bl, a, 0, -1, 0, x1, y1, z1, u, vE, x2, y1, z1, uE, vE, x2, y1, z2, uE, v, x1, y1, z2, u, v);
        // top (+Y)
        drawQuadColor(pose, b, light, r, g, bl, a, 0, 1, 0, x1, y2, z2, u, vE, x2, y2, z2, uE, vE, x2, y2, z1, uE, v, x1, y2, z1, u, v);
    }

    /**
     * Emits four vertices in the order given, all sharing one colour, light, and normal. The
     * winding order the caller passes decides which side faces out.
     */
    public static void drawQuadColor(PoseStack.Pose pose, VertexConsumer b, int light,
                                     float r, float g, float bl, float a,
                                     float nx, float ny, float nz,
                                     float x1, float y1, float z1, float u1, float v1,
                                     float x2, float y2, float z2, float u2, float v2,
                                     float x3, float y3, float z3, float u3, float v3,
                                     float x4, float y4, float z4, float u4, float v4) {
        // The position is transformed by the pose matrix and the normal by the pose's normal
        // matrix, so lighting follows head rotation.
        b.m_252986_(pose.m_252922_(), x1, y1, z1)
                .m_85950_(r, g, bl, a)
                .m_7421_(u1, v1)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), nx, ny, nz)
                .m_5752_();

        b.m_252986_(pose.m_252922_(), x2, y2, z2)
                .m_85950_(r, g, bl, a)
                .m_7421_(u2, v2)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), nx, ny, nz)
                .m_5752_();

        b.m_252986_(pose.m_252922_(), x3, y3, z3)
                .m_85950_(r, g, bl, a)
                .m_7421_(u3, v3)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), nx, ny, nz)
                .m_5752_();

        b.m_252986_(pose.m_252922_(), x4, y4, z4)
                .m_85950_(r, g, bl, a)
                .m_7421_(u4, v4)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), nx, ny, nz)
                .m_5752_();
    }
}
