/*
 * Player render layer that draws a faint gold ring and one to three orbiting voxel hearts around
 * the body, each heart trailed by three smaller, fainter copies. A config flag gates the drawing.
 * Fading is eased per player through the static ALPHA_MAP keyed by UUID, and that map is updated
 * once per m_6494_ call, so fade speed follows how often the layer is called. Geometry flows from
 * m_6494_ through renderVoxelHeart, which turns grid cells into coloured cubes via drawVoxel, down
 * to drawQuad, which writes four vertices per face into the one buffer; drawOrbitRing calls
 * drawQuad directly. Every PoseStack push is matched by a pop inside the same method, and the
 * early returns happen before the first push.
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
import net.minecraft.world.effect.MobEffects;

/**
 * 玩家吸收效果渲染层：在玩家身体周围绘制环绕的体素3D金色心形与轨道环。
 * 心形数量随吸收量变化（1-3颗），并带有平滑的淡入淡出。
 */
public class AbsorptionHeartsLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_white.png");

    /**
     * Static, so it is shared by every instance of this layer; an entry is removed only when that
     * player's eased value drops below 0.01, so a player who stops being drawn mid-fade keeps
     * their entry.
     */
    private static final Map<UUID, Float> ALPHA_MAP = new HashMap<>();

    public AbsorptionHeartsLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float netHeadPitch) {

        if (!FancyPotionParticlesConfig.ENABLE_ABSORPTION.get()) return;

        float absorption = player.m_6103_();
        boolean hasEffect = player.m_21023_(MobEffects.f_19617_) || absorption > 0.0F;

        // 仅当吸收量高于0时显示
        float targetAlpha = 0.0F;
        // Hearts show only while absorption is above zero; having the effect with zero absorption
        // still gives a target of 0.
        if (hasEffect && absorption > 0.0F) {
            targetAlpha = 1.0F;
        }

        // 每实体平滑渐变
        UUID uuid = player.m_20148_();
        float currentAlpha = ALPHA_MAP.getOrDefault(uuid, 0.0F);
        // Moves 16% of the remaining gap per call: fading in goes 0.16, 0.294, and so on; fading
        // out from 1 takes 27 calls to fall below 0.01.
        currentAlpha += (targetAlpha - currentAlpha) * 0.16F;

        // With a target of 0 and no stored entry the value is 0, so nothing is drawn and no entry
        // is created.
        if (currentAlpha < 0.01F) {
            ALPHA_MAP.remove(uuid);
            return;
        }
        ALPHA_MAP.put(uuid, currentAlpha);
        // The config factor is applied after storing, so ALPHA_MAP always holds the unscaled eased
        // value.
        currentAlpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();

        int heartsToRender;
        // Thresholds, worked example: absorption 4 gives 2 hearts, 6 or more gives 3, and anything
        // above 0 but below 3 gives 1.
        if (absorption >= 6.0F) {
            heartsToRender = 3;
        } else if (absorption >= 3.0F) {
            heartsToRender = 2;
        } else {
            heartsToRender = 1;
        }

        float t = ageInTicks;

        // 白色纹理打底，颜色由体素顶点色决定
        VertexConsumer buf = bufferSource.m_6299_(RenderType.m_110473_(WHITE_TEXTURE));
        int glowLight = 15728880; // 全亮度

        ps.m_85836_();

        // 1. 对齐到玩家身体
        this.m_117386_().f_102810_.m_104299_(ps);

        // 2. 渲染环状轨道
        float baseAngle = t * 1.6F;
        float radius = 0.46F;
        float heightY = -0.22F;
        // Uses the same radius and height as the hearts, so the hearts sit on the ring; it is
        // drawn before them.
        drawOrbitRing(ps, buf, glowLight, currentAlpha, radius, heightY);

        // 3. 计算平滑体积跳动
        float pulse = 1.0F;
        // One beat cycle per 2/0.07 ≈ 28.6 ticks: a strong bump up to +0.14 over the first 0.18, a
        // pause, a weaker bump up to +0.07 from 0.24 to 0.42, and pulse stays 1 for the rest. At
        // beatCycle 0.09 the sine is 1, giving 1.14.
        float beatCycle = (t * 0.07F) % 2.0F;
        if (beatCycle < 0.18F) {
            pulse += (float) Math.sin(beatCycle * Math.PI / 0.18F) * 0.14F;
        } else if (beatCycle >= 0.24F && beatCycle < 0.42F) {
            pulse += (float) Math.sin((beatCycle - 0.24F) * Math.PI / 0.18F) * 0.07F;
        }

        // 4. 体素设计/纹理尺寸(9x8) - 每个像素代表一颗心中的3D方块
        // 调色板:
        // 0: 透明
        // 1: 深#A66A0D 轮廓
        // 2: 实体#FFD100 暖心
        // 3: 核心#FFF5B8 清爽光泽中央
        // 4: 阴影#D1850D 体积阴影
        int[][] grid = {
            {0, 0, 0, 0, 1, 0, 0, 0, 0},
            {0, 0, 0, 1, 2, 1, 0, 0, 0},
            {0, 0, 1, 2, 2, 4, 1, 0, 0},
            {0, 1, 2, 2, 2, 2, 4, 1, 0},
            {1, 3, 2, 2, 2, 2, 4, 4, 1},
            {1, 3, 3, 2, 1, 2, 2, 4, 1},
            {1, 3, 3, 1, 0, 1, 2, 2, 1},
            {0, 1, 1, 0, 0, 0, 1, 1, 0}
        };

        // With pulse 1 the 9-column grid is 9 × 0.016 = 0.144 wide.
        float baseVoxelScale = 0.016F;
        float baseVoxelThickness = 0.018F;

        for (int i = 0; i < heartsToRender; i++) {
            float angleOffset = 0.0F;
            float bobPhase = 0.0F;

            // A single heart keeps zero offsets; three hearts are 120 apart with bob phases 0, 2
            // and 4; two sit opposite with phases 0 and 3.14, so they bob roughly in opposition.
            if (heartsToRender == 3) {
                angleOffset = i * 120.0F;
                bobPhase = i * 2.0F;
            } else if (heartsToRender == 2) {
                angleOffset = i * 180.0F;
                bobPhase = i * 3.14F;
            }

            // 渲染3D环形扇形幻影拖尾效果
            for (int trail = 3; trail >= 1; trail--) {
                float trailAngle = baseAngle + angleOffset - trail * 6.5F;
                float trailBob = (float) Math.sin((t - trail * 1.5F) * 0.07F + bobPhase) * 0.025F;
                float trailAlpha = currentAlpha * (0.6F - trail * 0.15F);
                float trailScale = 1.0F - trail * 0.18F;

                ps.m_85836_();
                ps.m_252781_(Axis.f_252436_.m_252977_(trailAngle));
                // Translating after the rotation pushes the heart out along the rotated axis,
                // placing it on the circle; in the reverse order it would spin in place.
                ps.m_252880_(0.0F, heightY + trailBob, radius);
                renderVoxelHeart(ps, buf, glowLight, grid, baseVoxelScale * trailScale, baseVoxelThickness * trailScale, trailAlpha);
                ps.m_85849_();
            }

            // 实际主心形
            float angle = baseAngle + angleOffset;
            // Same 0.025 amplitude as the trails, which lag behind by 1.5 ticks per trail step.
            float bob = (float) Math.sin(t * 0.07F + bobPhase) * 0.025F;

            ps.m_85836_();
            ps.m_252781_(Axis.f_252436_.m_252977_(angle));
            ps.m_252880_(0.0F, heightY + bob, radius);
            renderVoxelHeart(ps, buf, glowLight, grid, baseVoxelScale * pulse, baseVoxelThickness * pulse, currentAlpha);
            ps.m_85849_();
        }

        ps.m_85849_();
    }

    private static void renderVoxelHeart(PoseStack ps, VertexConsumer buf, int light, int[][] grid, float scale, float thickness, float alpha) {
        // The bounds are fixed at 8 rows by 9 columns, so the grid must be at least that size; a
        // cell value outside 1–4 keeps r, g and b at 0 and draws black.
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 9; x++) {
                int val = grid[y][x];
                if (val == 0) continue;

                float r = 0, g = 0, b = 0;
                if (val == 1) { r = 0.65F; g = 0.4F; b = 0.05F; }
                else if (val == 2) { r = 1.0F; g = 0.82F; b = 0.0F; }
                else if (val == 3) { r = 1.0F; g = 0.96F; b = 0.72F; }
                else if (val == 4) { r = 0.82F; g = 0.52F; b = 0.05F; }

                // Subtracting 4 centres columns 0..8 and subtracting 3.5 centres rows 0..7; the
                // minus sign puts row 0 on top. Cell (row 0, column 4) lands at vx 0, vy 3.5 ×
                // scale.
                float vx = (x - 4.0F) * scale;
                float vy = -(y - 3.5F) * scale;
                // The cube size equals the cell spacing, so neighbouring voxels touch with no
                // gaps.
                drawVoxel(ps, buf, light, r, g, b, alpha, vx, vy, scale, thickness);
            }
        }
    }

    /**
     * Each of the 32 segments is a thin vertical strip, 2 × 0.002 tall, along the chord between
     * two angles, drawn at 0.18 of the given alpha.
     */
    private static void drawOrbitRing(PoseStack ps, VertexConsumer buf, int light, float alpha, float radius, float heightY) {
        PoseStack.Pose pose = ps.m_85850_();
        float r = 1.0F, g = 0.85F, b = 0.2F;
        int segments = 32;
        float thickness = 0.002F;

        for (int i = 0; i < segments; i++) {
            // At i = 31, angle2 reaches 2π, so the last segment meets the first and the ring
            // closes.
            float angle1 = (float) (i * 2.0 * Math.PI / segments);
            float angle2 = (float) ((i + 1) * 2.0 * Math.PI / segments);

            float x1 = (float) Math.cos(angle1) * radius;
            float z1 = (float) Math.sin(angle1) * radius;
            float x2 = (float) Math.cos(angle2) * radius;
            float z2 = (float) Math.sin(angle2) * radius;

            drawQuad(pose, buf, light, r, g, b, alpha * 0.18F,
                    0.0F, 1.0F, 0.0F,
                    x1, heightY - thickness, z1, 0.0F, 0.0F,
                    x2, heightY - thickness, z2, 0.0F, 0.0F,
                    x2, heightY + thickness, z2, 0.0F, 0.0F,
                    x1, heightY + thickness, z1, 0.0F, 0.0F);
        }
    }

    /**
     * Box centred at (vx, vy, 0), size wide in x and y and thickness deep in z, built from six
     * faces with axis-aligned normals; UVs span the whole 0..1 of the white texture.
     */
    private static void drawVoxel(PoseStack ps, VertexConsumer buf, int light, float r, float g, float b, float a,
                                  float vx, float vy, float size, float thickness) {
        PoseStack.Pose pose = ps.m_85850_();
        float x1 = vx - size / 2.0F;
        float x2 = vx + size / 2.0F;
        float y1 = vy - size / 2.0F;
        float y2 = vy + size / 2.0F;
        float z1 = -thickness / 2.0F;
        float z2 = thickness / 2.0F;

        float u1 = 0.0F, v1 = 0.0F, u2 = 1.0F, v2 = 1.0F;

        // 下面
        drawQuad(pose, buf, light, r, g, b, a, 0.0F, -1.0F, 0.0F,
                x1, y1, z1, u1, v1, x2, y1, z1, u2, v1, x2, y1, z2, u2, v2, x1, y1, z2, u1, v2);

        // 上面
        drawQuad(pose, buf, light, r, g, b, a, 0.0F, 1.0F, 0.0F,
                x1, y2, z2, u1, v2, x2, y2, z2, u2, v2, x2, y2, z1, u2, v1, x1, y2, z1, u1, v1);

        // 右边
        drawQuad(pose, buf, light, r, g, b, a, 1.0F, 0.0F, 0.0F,
                x2, y2, z2, u1, v2, x2, y2, z1, u2, v2, x2, y1, z1, u2, v1, x2, y1, z2, u1, v1);

        // +Z 面
        drawQuad(pose, buf, light, r, g, b, a, 0.0F, 0.0F, 1.0F,
                x1, y2, z2, u1, v2, x2, y2, z2, u2, v2, x2, y1, z2, u2, v1, x1, y1, z2, u1, v2);

        // 左边
        drawQuad(pose, buf, light, r, g, b, a, -1.0F, 0.0F, 0.0F,
                x1, y2, z1, u1, v2, x1, y2, z2, u2, v2, x1, y1, z2, u2, v1, x1, y1, z1, u1, v1);

        // -Z 面
        drawQuad(pose, buf, light, r, g, b, a, 0.0F, 0.0F, -1.0F,
                x2, y2, z1, u1, v2, x1, y2, z1, u2, v2, x1, y1, z1, u2, v1, x2, y1, z1, u1, v1);
    }

    /**
     * The four corners share colour, overlay, light and normal and differ only in position and UV;
     * each vertex goes through the same pose matrices and is closed by m_5752_ before the next
     * one.
     */
    private static void drawQuad(PoseStack.Pose pose, VertexConsumer buf, int light, float r, float g, float b, float alpha,
                                 float nx, float ny, float nz,
                                 float x1, float y1, float z1, float u1, float v1,
                                 float x2, float y2, float z2, float u2, float v2,
                                 float x3, float y3, float z3, float u3, float v3,
                                 float x4, float y4, float z4, float u4, float v4) {
        buf.m_252986_(pose.m_252922_(), x1, y1, z1).m_85950_(r, g, b, alpha).m_7421_(u1, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buf.m_252986_(pose.m_252922_(), x2, y2, z2).m_85950_(r, g, b, alpha).m_7421_(u2, v2).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buf.m_252986_(pose.m_252922_(), x3, y3, z3).m_85950_(r, g, b, alpha).m_7421_(u3, v3).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buf.m_252986_(pose.m_252922_(), x4, y4, z4).m_85950_(r, g, b, alpha).m_7421_(u4, v4).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }
}
