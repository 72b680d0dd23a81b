/*
 * Draws a five-part sword on a player's model while the player has the effect MobEffects.f_19615_,
 * and also computes a world-space point near that player for a given frame. The render method
 * checks the config toggle and the effect, derives scale, alpha and a spread distance from the
 * effect's remaining duration, attaches and angles the pose, then hands off to renderSword.
 * renderSword offsets each part and calls renderBoxUV, which emits six faces through drawQuad. The
 * drawing helpers are static and take the pose stack and buffer from the caller; the only shared
 * state is the texture location.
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
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Render layer for the client player model; one instance serves every player it is called for, as
 * it keeps no per-player state.
 */
public class WitherSwordLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * renderBoxUV divides pixel coordinates by 64, so the regions that renderSword picks assume
     * this texture is laid out on a 64-unit square.
     */
    public static final ResourceLocation WITHER_TEXTURE = new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_wither.png");

    public WitherSwordLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    /**
     * Returns early, drawing nothing, if the toggle is off, the effect is absent or the final
     * alpha is not positive.
     */
    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!FancyPotionParticlesConfig.ENABLE_WITHER.get()) return; // Wither details toggle
        
        if (!player.m_21023_(MobEffects.f_19615_)) return; // WITHER effect

        // A null instance ends the call the same way as a failed presence check.
        MobEffectInstance instance = player.m_21124_(MobEffects.f_19615_);
        if (instance == null) return;

        int duration = instance.m_19557_();
        int amp = instance.m_19564_();

        // Expansion and fade-out animation during the last second
        float scale = 1.0f;
        float alpha = 1.0f;
        float explodeDist = 0.0f;

        // Only the last 20 ticks animate; longer and negative durations keep scale 1, alpha 1 and
        // no spread.
        if (duration >= 0 && duration <= 20) {
            // Example: duration 10 at partialTick 0.5 gives progress (20 - 10 + 0.5) / 20 = 0.525,
            // so explodeDist 0.0945, scale 1.0315 and alpha 0.475; the clamp keeps duration 0 with
            // a partial tick from going past 1.
            float progress = (20.0f - duration + partialTick) / 20.0f;
            progress = Math.min(1.0f, Math.max(0.0f, progress));
            explodeDist = progress * 0.18f;
            scale = 1.0f + (0.06f * progress);
            alpha = 1.0f - progress;
        }
        // The config value ranges from 0.1 to 1.0; at 0.5 the example alpha of 0.475 becomes about
        // 0.24.
        alpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();

        // At duration 0 with partialTick 0, progress is 1 and alpha 0, so nothing is drawn. All
        // early returns sit above the opening pose call, so no path leaves it unbalanced.
        if (alpha <= 0.0f) return;

        // Opened here and closed by the matching call at the end of the method; the attachment,
        // offset, rotations and scale between them apply only to this sword.
        poseStack.m_85836_();

        // Attach to the body part
        this.m_117386_().f_102810_.m_104299_(poseStack);

        // Move position to lower back (below the torso / above waist)
        poseStack.m_252880_(0.0f, 0.35f, 0.0f);

        // Rotate to stick diagonally outward from back
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-28.0f)); // Diagonal backward
        poseStack.m_252781_(Axis.f_252436_.m_252977_(14.0f));  // Diagonal left
        poseStack.m_252781_(Axis.f_252403_.m_252977_(6.0f));   // Slight tilt

        // Dynamic Size scaling
        float witherScale = scale * (1.0f + (amp * 0.2f));
        // The amplifier adds 20% per level: with amp 1 and scale 1.0315, witherScale is about
        // 1.238.
        poseStack.m_85841_(witherScale, witherScale, witherScale);

        // A single buffer with the sword texture is shared by all five parts.
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110473_(WITHER_TEXTURE));

        // Render the stone sword parts
        renderSword(poseStack, buffer, packedLight, alpha, explodeDist);

        poseStack.m_85849_();
    }

    /**
     * Parts are stacked along z: the handle spans -0.45 to 0.46, the crossguards 0.45 to 0.49, the
     * blade bottom 0.49 to 0.75 and the tip 0.75 to 0.80. Each part is shifted by a different
     * multiple of explodeDist so they drift apart; at the full 0.18 the tip moves 0.27.
     */
    public static void renderSword(PoseStack poseStack, VertexConsumer buffer, int light, float alpha, float explodeDist) {
        // --- 1. Handle ---
        poseStack.m_85836_();
        // The handle moves toward -z, away from the blade parts, which move toward +z.
        poseStack.m_252880_(0, 0, -explodeDist);
        // UV from Y=0 with height 16, Width 32. 
        renderBoxUV(poseStack, buffer, light, alpha, 0, 0, 32, 16, -0.04f, 0.04f, -0.02f, 0.02f, -0.45f, 0.46f);
        poseStack.m_85849_();

        // --- 2. Left Crossguard ---
        poseStack.m_85836_();
        // The two crossguard halves move in opposite x directions and half as far along z.
        poseStack.m_252880_(-explodeDist, 0, explodeDist * 0.5f);
        // UV from Y=16 with height 16, Width 16.
        renderBoxUV(poseStack, buffer, light, alpha, 0, 16, 16, 16, -0.16f, 0.0f, -0.04f, 0.04f, 0.45f, 0.49f);
        poseStack.m_85849_();

        // --- 3. Right Crossguard ---
        poseStack.m_85836_();
        poseStack.m_252880_(explodeDist, 0, explodeDist * 0.5f);
        // UV from Y=16 with height 16, Width 16.
        renderBoxUV(poseStack, buffer, light, alpha, 16, 16, 16, 16, 0.0f, 0.16f, -0.04f, 0.04f, 0.45f, 0.49f);
        poseStack.m_85849_();

        // --- 4. Blade Bottom ---
        poseStack.m_85836_();
        // The blade bottom moves 1.2 times and the tip 1.5 times the spread, so the gap between
        // them also widens.
        poseStack.m_252880_(0, 0, explodeDist * 1.2f);
        // UV from Y=32 with height 16, Width 32.
        renderBoxUV(poseStack, buffer, light, alpha, 0, 32, 32, 16, -0.03f, 0.03f, -0.03f, 0.03f, 0.49f, 0.75f);
        poseStack.m_85849_();

        // --- 5. Blade Tip ---
        poseStack.m_85836_();
        poseStack.m_252880_(0, 0, explodeDist * 1.5f);
        // UV from Y=48 with height 16, Width 32.
        renderBoxUV(poseStack, buffer, light, alpha, 0, 48, 32, 16, -0.04f, 0.04f, -0.04f, 0.04f, 0.75f, 0.80f);
        poseStack.m_85849_();
    }

    // Helper to render all six faces of a box with texture UV mapping
    public static void renderBoxUV(PoseStack poseStack, VertexConsumer buffer, int light, float alpha,
                                    int texU, int texV, int sizeX, int sizeY,
                                    float x1, float x2, float y1, float y2, float z1, float z2) {
        // All six faces read the same texture rectangle.
        PoseStack.Pose pose = poseStack.m_85850_();
        
        // Example: texU 16 and sizeX 16 give u 0.25 and w 0.25, covering the right half of a
        // 32-unit-wide row.
        float u = texU / 64.0f;
        float v = texV / 64.0f;
        float w = sizeX / 64.0f;
        float h = sizeY / 64.0f;

        // North face (z1)
        drawQuad(pose, buffer, light, alpha, 0f, 0f, -1f,
                x1, y2, z1, u, v + h,
                x2, y2, z1, u + w, v + h,
                x2, y1, z1, u + w, v,
                x1, y1, z1, u, v);

        // South face (z2)
        drawQuad(pose, buffer, light, alpha, 0f, 0f, 1f,
                x2, y2, z2, u, v + h,
                x1, y2, z2, u + w, v + h,
                x1, y1, z2, u + w, v,
                x2, y1, z2, u, v);

        // West face (x1)
        drawQuad(pose, buffer, light, alpha, -1f, 0f, 0f,
                x1, y2, z2, u, v + h,
                x1, y2, z1, u + w, v + h,
                x1, y1, z1, u + w, v,
                x1, y1, z2, u, v);

        // East face (x2)
        drawQuad(pose, buffer, light, alpha, 1f, 0f, 0f,
                x2, y2, z1, u, v + h,
                x2, y2, z2, u + w, v + h,
                x2, y1, z2, u + w, v,
                x2, y1, z1, u, v);

        // Bottom face (y1)
        drawQuad(pose, buffer, light, alpha, 0f, -1f, 0f,
                x1, y1, z1, u, v + h,
                x2, y1, z1, u + w, v + h,
                x2, y1, z2, u + w, v,
                x1, y1, z2, u, v);

        // Top face (y2)
        drawQuad(pose, buffer, light, alpha, 0f, 1f, 0f,
                x1, y2, z2, u, v + h,
                x2, y2, z2, u + w, v + h,
                x2, y2, z1, u + w, v,
                x1, y2, z1, u, v);
    }

    /**
     * Emits one quad whose four vertices share the face normal. Each vertex uses 1.0 for its first
     * three colour values and the given alpha for the fourth, plus the same overlay constant and
     * packed light.
     */
    public static void drawQuad(PoseStack.Pose pose, VertexConsumer buffer, int light, float alpha, float nx, float ny, float nz,
                                 float x1, float y1, float z1, float u1, float v1,
                                 float x2, float y2, float z2, float u2, float v2,
                                 float x3, float y3, float z3, float u3, float v3,
                                 float x4, float y4, float z4, float u4, float v4) {
        // The vertex order passed in by renderBoxUV sets the quad's winding; the y2 corners get v
        // + h and the y1 corners get v.
        buffer.m_252986_(pose.m_252922_(), x1, y1, z1).m_85950_(1.0f, 1.0f, 1.0f, alpha).m_7421_(u1, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x2, y2, z2).m_85950_(1.0f, 1.0f, 1.0f, alpha).m_7421_(u2, v2).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x3, y3, z3).m_85950_(1.0f, 1.0f, 1.0f, alpha).m_7421_(u3, v3).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x4, y4, z4).m_85950_(1.0f, 1.0f, 1.0f, alpha).m_7421_(u4, v4).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }

    /**
     * Builds a point from the interpolated position and the body yaw, offset forward, sideways and
     * down. It does not read the rendered model's pose.
     */
    public static Vec3 getSwordTipPosition(LivingEntity player, float partialTick) {
        double px = Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_());
        double py = Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_());
        double pz = Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_());

        float bodyYaw = Mth.m_14179_(partialTick, player.f_20884_, player.f_20883_);
        // Converts degrees to radians; for yaw 0, forward (fx, fz) is (0, 1) and (rx, rz) is (-1,
        // 0).
        float rad = bodyYaw * 3.1415927F / 180.0F;

        double cx = px;
        double cy = py + 1.12;
        double cz = pz;

        // In this case the centre drops to 0.95 above the feet and moves 0.18 along the forward
        // vector, since (-sin, cos) equals (fx, fz).
        if (player.m_6047_()) {
            cy = py + 0.95;
            cx -= Math.sin(rad) * 0.18;
            cz += Math.cos(rad) * 0.18;
        }

        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        double rx = -Math.cos(rad);
        double rz = -Math.sin(rad);

        double forwardOffset = 0.386;
        // The negative value moves the point opposite (rx, rz); at yaw 0 that is +0.109 in x.
        double rightOffset = -0.109;
        double downOffset = 0.205;

        // Example at yaw 0 without the branch: the point is (px + 0.109, py + 0.915, pz + 0.386).
        double wx = cx + fx * forwardOffset + rx * rightOffset;
        double wy = cy - downOffset;
        double wz = cz + fz * forwardOffset + rz * rightOffset;

        return new Vec3(wx, wy, wz);
    }
}
