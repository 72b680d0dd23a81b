/*
 * Draws a translucent chamfered cube as an extra layer on the player model. It draws only while a
 * config switch is on, the player has the effect f_19608_, and at least one of two fluid checks
 * passes. The render method derives a scale and alpha from the effect's remaining duration and the
 * configured base alpha, adds a sine pulse, and prepares the pose stack around the model part from
 * m_5585_. It then calls renderRoundedCube, which emits 26 pieces through drawQuad and
 * drawTriangle. Both helpers share getLocalU, getLocalV and getDiffuseLighting to turn each
 * piece's normal into texture coordinates and one flat grey shade.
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
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public class WaterBreathingHelmetLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Single texture shared by every face, edge and corner; all UVs below are clamped into the 0
     * to 1 range of this one image.
     */
    private static final ResourceLocation HELMET_TEXTURE = new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_helmet.png");

    public WaterBreathingHelmetLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // The guards run from cheapest to most specific, and any failing one skips the whole layer
        // for this frame with nothing pushed on the pose stack.
        if (!FancyPotionParticlesConfig.ENABLE_WATER_BREATHING.get()) return;
        if (!player.m_21023_(MobEffects.f_19608_)) return;
        // Returns only when both checks fail, so passing either one is enough to keep drawing.
        if (!player.m_204029_(FluidTags.f_13131_) && !player.m_20069_()) return;

        MobEffectInstance instance = player.m_21124_(MobEffects.f_19608_);
        // Second guard on the effect lookup, since the presence check above and this fetch are
        // separate calls.
        if (instance == null) return;
        int duration = instance.m_19557_();

        float scale = 1.0f;
        float alpha = 0.7f;

        // Fade-out window for the last 20 ticks of the effect. Example: duration 10 with
        // partialTick 0.5 gives progress (20 - 10 + 0.5) / 20 = 0.525, so scale 1.2625 and alpha
        // 0.7 * 0.475 = 0.3325. At duration 20 and partialTick 0, progress is 0, which matches the
        // defaults, so there is no jump on entry. Durations outside 0..20 keep scale 1 and alpha
        // 0.7.
        if (duration >= 0 && duration <= 20) {
            float progress = (20.0f - duration + partialTick) / 20.0f;
            // The clamp matters at duration 0, where partialTick up to 1 would push progress to
            // 1.05 and make alpha negative.
            progress = Math.min(1.0f, Math.max(0.0f, progress));
            scale = 1.0f + (progress * 0.5f);
            alpha = 0.7f * (1.0f - progress);
        }
        // Applied after the fade so the two multiply. A config value of 0.5 gives 0.35 at full
        // strength and still reaches 0 at the end of the fade.
        alpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();

        // Add a slight pulse animation
        // The pulse swings by ±0.02 around the current scale and repeats about every 78.5 ticks
        // (2π / 0.08).
        float pulse = (float) Math.sin(ageInTicks * 0.08f) * 0.02f;
        // Normally ranges from 0.98 to 1.02, and up to 1.52 at the end of the fade.
        float animatedScale = scale + pulse;

        poseStack.m_85836_();
        
        // Runs before the offset and scale, so those two are applied in the frame set up by this
        // call, not in the unmodified entity frame.
        this.m_117386_().m_5585_().m_104299_(poseStack);
        poseStack.m_252880_(0.0f, -0.25f, 0.0f);
        poseStack.m_85841_(animatedScale, animatedScale, animatedScale);

        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110473_(HELMET_TEXTURE));
        
        renderRoundedCube(poseStack, buffer, packedLight, alpha);
        
        poseStack.m_85849_();
    }

    /**
     * The cube's flat faces sit at ±outer and span ±inner on the other two axes. The chamfer
     * strips join neighbouring faces, and the corner triangles close the three gaps left at each
     * corner.
     */
    private void renderRoundedCube(PoseStack poseStack, VertexConsumer buffer, int light, float alpha) {
        float outer = 0.34f;
        float inner = 0.25f;
        
        PoseStack.Pose pose = poseStack.m_85850_();

        // 6 faces, one quad each
        drawQuad(pose, buffer, light, alpha, 1,0,0, outer, inner, inner, outer, -inner, inner, outer, -inner, -inner, outer, inner, -inner);
        drawQuad(pose, buffer, light, alpha, -1,0,0, -outer, inner, -inner, -outer, -inner, -inner, -outer, -inner, inner, -outer, inner, inner);
        drawQuad(pose, buffer, light, alpha, 0,1,0, inner, outer, inner, inner, outer, -inner, -inner, outer, -inner, -inner, outer, inner);
        drawQuad(pose, buffer, light, alpha, 0,-1,0, inner, -outer, -inner, inner, -outer, inner, -inner, -outer, inner, -inner, -outer, -inner);
        drawQuad(pose, buffer, light, alpha, 0,0,1, inner, inner, outer, -inner, inner, outer, -inner, -inner, outer, inner, -inner, outer);
        drawQuad(pose, buffer, light, alpha, 0,0,-1, inner, -inner, -outer, -inner, -inner, -outer, -inner, inner, -outer, inner, inner, -outer);

        // 12 edges (chamfers), one quad each
        float s2 = 0.707f;
        drawQuad(pose, buffer, light, alpha, 0,s2,s2, inner, outer, inner, -inner, outer, inner, -inner, inner, outer, inner, inner, outer);
        drawQuad(pose, buffer, light, alpha, 0,s2,-s2, -inner, outer, -inner, inner, outer, -inner, inner, inner, -outer, -inner, inner, -outer);
        drawQuad(pose, buffer, light, alpha, -s2,s2,0, -outer, inner, inner, -outer, inner, -inner, -inner, outer, -inner, -inner, outer, inner);
        drawQuad(pose, buffer, light, alpha, s2,s2,0, inner, outer, inner, inner, outer, -inner, outer, inner, -inner, outer, inner, inner);
        drawQuad(pose, buffer, light, alpha, 0,-s2,s2, -inner, -inner, outer, -inner, -outer, inner, inner, -outer, inner, inner, -inner, outer);
        drawQuad(pose, buffer, light, alpha, 0,-s2,-s2, inner, -inner, -outer, inner, -outer, -inner, -inner, -outer, -inner, -inner, -inner, -outer);
        drawQuad(pose, buffer, light, alpha, -s2,-s2,0, -inner, -outer, inner, -inner, -outer, -inner, -outer, -inner, -inner, -outer, -inner, inner);
        drawQuad(pose, buffer, light, alpha, s2,-s2,0, outer, -inner, inner, outer, -inner, -inner, inner, -outer, -inner, inner, -outer, inner);
        drawQuad(pose, buffer, light, alpha, -s2,0,s2, -outer, inner, inner, -inner, inner, outer, -inner, -inner, outer, -outer, -inner, inner);
        drawQuad(pose, buffer, light, alpha, s2,0,s2, inner, inner, outer, outer, inner, inner, outer, -inner, inner, inner, -inner, outer);
        drawQuad(pose, buffer, light, alpha, -s2,0,-s2, -inner, inner, -outer, -outer, inner, -inner, -outer, -inner, -inner, -inner, -inner, -outer);
        drawQuad(pose, buffer, light, alpha, s2,0,-s2, outer, inner, -inner, inner, inner, -outer, inner, -inner, -outer, outer, -inner, -inner);

        // 8 corners, one triangle each
        float s3 = 0.577f;
        drawTriangle(pose, buffer, light, alpha, s3,s3,s3, outer, inner, inner, inner, outer, inner, inner, inner, outer);
        drawTriangle(pose, buffer, light, alpha, -s3,s3,s3, -inner, inner, outer, -inner, outer, inner, -outer, inner, inner);
        drawTriangle(pose, buffer, light, alpha, s3,s3,-s3, inner, inner, -outer, inner, outer, -inner, outer, inner, -inner);
        drawTriangle(pose, buffer, light, alpha, -s3,s3,-s3, -outer, inner, -inner, -inner, outer, -inner, -inner, inner, -outer);
        drawTriangle(pose, buffer, light, alpha, s3,-s3,s3, inner, -inner, outer, inner, -outer, inner, outer, -inner, inner);
        drawTriangle(pose, buffer, light, alpha, -s3,-s3,s3, -outer, -inner, inner, -inner, -outer, inner, -inner, -inner, outer);
        drawTriangle(pose, buffer, light, alpha, s3,-s3,-s3, outer, -inner, -inner, inner, -outer, -inner, inner, -inner, -outer);
        drawTriangle(pose, buffer, light, alpha, -s3,-s3,-s3, -inner, -inner, -outer, -inner, -outer, -inner, -outer, -inner, -inner);
    }

    /**
     * Every vertex gets the same normal and the same shade, so each piece is lit flat rather than
     * smoothly.
     */
    private void drawQuad(PoseStack.Pose pose, VertexConsumer buffer, int light, float alpha, 
                          float nx, float ny, float nz,
                          float x1, float y1, float z1, float x2, float y2, float z2, 
                          float x3, float y3, float z3, float x4, float y4, float z4) {
        
        float u1 = getLocalU(x1, y1, z1, nx, ny, nz);
        float v1 = getLocalV(x1, y1, z1, nx, ny, nz);
        float u2 = getLocalU(x2, y2, z2, nx, ny, nz);
        float v2 = getLocalV(x2, y2, z2, nx, ny, nz);
        float u3 = getLocalU(x3, y3, z3, nx, ny, nz);
        float v3 = getLocalV(x3, y3, z3, nx, ny, nz);
        float u4 = getLocalU(x4, y4, z4, nx, ny, nz);
        float v4 = getLocalV(x4, y4, z4, nx, ny, nz);

        // Calculate shading based on normal
        float shade = getDiffuseLighting(nx, ny, nz);

        // Untinted grey: the texture's own colour is only darkened by shade, while alpha carries
        // the fade.
        float r = 1.0f * shade;
        float g = 1.0f * shade;
        float b = 1.0f * shade;

        buffer.m_252986_(pose.m_252922_(), x1, y1, z1).m_85950_(r, g, b, alpha).m_7421_(u1, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x2, y2, z2).m_85950_(r, g, b, alpha).m_7421_(u2, v2).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x3, y3, z3).m_85950_(r, g, b, alpha).m_7421_(u3, v3).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x4, y4, z4).m_85950_(r, g, b, alpha).m_7421_(u4, v4).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }

    private void drawTriangle(PoseStack.Pose pose, VertexConsumer buffer, int light, float alpha, 
                              float nx, float ny, float nz,
                              float x1, float y1, float z1, float x2, float y2, float z2, 
                              float x3, float y3, float z3) {
        
        float u1 = getLocalU(x1, y1, z1, nx, ny, nz);
        float v1 = getLocalV(x1, y1, z1, nx, ny, nz);
        float u2 = getLocalU(x2, y2, z2, nx, ny, nz);
        float v2 = getLocalV(x2, y2, z2, nx, ny, nz);
        float u3 = getLocalU(x3, y3, z3, nx, ny, nz);
        float v3 = getLocalV(x3, y3, z3, nx, ny, nz);

        // Calculate shading based on normal
        float shade = getDiffuseLighting(nx, ny, nz);

        float r = 1.0f * shade;
        float g = 1.0f * shade;
        float b = 1.0f * shade;

        buffer.m_252986_(pose.m_252922_(), x1, y1, z1).m_85950_(r, g, b, alpha).m_7421_(u1, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x2, y2, z2).m_85950_(r, g, b, alpha).m_7421_(u2, v2).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x3, y3, z3).m_85950_(r, g, b, alpha).m_7421_(u3, v3).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        // Repeat the last vertex so the triangle fills a four-vertex quad
        buffer.m_252986_(pose.m_252922_(), x3, y3, z3).m_85950_(r, g, b, alpha).m_7421_(u3, v3).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }

    /**
     * Blends a vertical term with a side term by |ny|. Top (ny 1) gives 1.0, bottom 0.5, an
     * x-facing side 0.65 and a z-facing side 0.85. The edge (0, 0.707, 0.707) fails both 0.8
     * tests, so it gets 0.707 * 0.92675 + 0.293 * 0.8 ≈ 0.89. The corner normals also fail both
     * tests and fall back to 0.8 for the side term.
     */
    private float getDiffuseLighting(float nx, float ny, float nz) {
        float yLight = 0.75f + 0.25f * ny; // 1.0 top, 0.5 bottom
        float xzLight = 0.8f; // Base side light
        if (Math.abs(nx) > 0.8f) xzLight = 0.65f; // Darker sides
        if (Math.abs(nz) > 0.8f) xzLight = 0.85f; // Lighter front/back
        
        float yWeight = Math.abs(ny);
        return yWeight * yLight + (1.0f - yWeight) * xzLight;
    }

    /**
     * Projects the vertex onto a face plane and maps the coordinate by val * 1.5 + 0.5. So inner
     * 0.25 becomes 0.875, -0.25 becomes 0.125, and outer ±0.34 lands at 1.01 or -0.01 and is
     * clamped to 1 or 0.
     */
    private float getLocalU(float x, float y, float z, float nx, float ny, float nz) {
        float ax = Math.abs(nx), ay = Math.abs(ny), az = Math.abs(nz);
        float val;
        // Needs x to be strictly dominant, so tied normals such as the edges (s2, s2, 0) or the
        // corners take x.
        if (ax > ay && ax > az) val = z;
        else val = x;
        return Math.max(0.0f, Math.min(1.0f, val * 1.5f + 0.5f));
    }

    /**
     * Same mapping as getLocalU. Only a strictly y-dominant normal uses z, so the edge strips and
     * corners, whose components tie, take y.
     */
    private float getLocalV(float x, float y, float z, float nx, float ny, float nz) {
        float ax = Math.abs(nx), ay = Math.abs(ny), az = Math.abs(nz);
        float val;
        if (ay > ax && ay > az) val = z;
        else val = y;
        return Math.max(0.0f, Math.min(1.0f, val * 1.5f + 0.5f));
    }
}
