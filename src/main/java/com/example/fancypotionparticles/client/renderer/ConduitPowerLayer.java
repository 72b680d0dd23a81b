/*
 * Draws a translucent voxel snail shell on the player's torso, with expanding cyan rings around
 * it. The shell fades toward full or zero strength depending on the boolean that m_21023_ returns
 * for MobEffects.f_19592_. m_6494_ runs the whole sequence on each call: it checks the config
 * toggle, then updates the per-UUID fade in the static ALPHA_MAP. Next it draws the shell inside
 * an inner pose level and the rings inside the outer torso-aligned level. drawSideVoxelGrid and
 * the shell pieces feed drawSnailBlock, renderSonarWave feeds drawHorizontalRing, and both paths
 * end in drawQuad writing four vertices.
 */
package com.example.fancypotionparticles.client.renderer;

import com.example.fancypotionparticles.config.FancyPotionParticlesConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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

public class ConduitPowerLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Every vertex written by drawQuad uses UV (0,0), so only a single texel of this texture is
     * sampled and the shapes get their look from per-vertex colours.
     */
    private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_white.png");
    /**
     * Static, so fade state is shared by every instance of this layer and persists between calls.
     * Entries are created on the first visible call and removed once a fade drops below 0.01.
     */
    private static final Map<UUID, Float> ALPHA_MAP = new HashMap<>();

    public ConduitPowerLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> pRenderer) {
        super(pRenderer);
    }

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
        // 1. Respect the user's Conduit Power config toggle
        if (!FancyPotionParticlesConfig.ENABLE_CONDUIT.get()) {
            // Returning here leaves ALPHA_MAP untouched, so a stored alpha resumes from its old
            // value when the toggle is switched back on.
            return;
        }

        // 2. Interpolated alpha for smooth fade-in / fade-out on state changes
        boolean hasEffect = player.m_21023_(MobEffects.f_19592_);
        float targetAlpha = hasEffect ? 1.0F : 0.0F;

        UUID uuid = player.m_20148_();
        // A missing entry counts as 0, so the first call with the target at 1 starts a fade-in,
        // giving 0.16 on that call.
        float currentAlpha = ALPHA_MAP.getOrDefault(uuid, 0.0F);
        // Exponential ease-out lerp factor
        currentAlpha += (targetAlpha - currentAlpha) * 0.16F;

        // With the target at 0, alpha falls as 0.84 to the power n from 1, dropping below 0.01 on
        // the 27th call. A player with no entry and a target of 0 also lands here at 0, so absent
        // players never get an entry stored.
        if (currentAlpha < 0.01F) {
            // Fade is complete & alpha is near 0 -> do not render
            ALPHA_MAP.remove(uuid);
            return;
        }
        // The stored value is saved before the BASE_MODEL_ALPHA scaling so that scaling does not
        // compound between calls. For example, stored 1.0 with a config value of 0.5 renders at
        // 0.5 and stays 1.0 in the map.
        ALPHA_MAP.put(uuid, currentAlpha);
        currentAlpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();

        // ageInTicks alone drives the bob and the wave phases, so the animation needs no
        // per-player state beyond the fade.
        float t = ageInTicks;
        // One consumer of a single render type is shared by the shell and the rings. All geometry
        // therefore uses the same texture and render state.
        VertexConsumer buf = bufferSource.m_6299_(RenderType.m_110473_(WHITE_TEXTURE));
        // Passed only to the rings; the shell pieces use the packedLight given to this method.
        int glowLight = 15728880;

        // Outer level. It pairs with the m_85849_ at the end and holds the torso alignment that the
        // rings also use.
        ps.m_85836_();

        // 3. Align to the player's torso bone
        this.m_117386_().f_102810_.m_104299_(ps);

        // Positioned on the back, slightly lifted
        float shellX = 0.0F;
        // shellY and shellZ also centre the rings in renderSonarWave, so moving the shell here
        // moves the rings too.
        float shellY = 0.15F;
        float shellZ = 0.32F;

        MobEffectInstance activeFx = player.m_21124_(MobEffects.f_19592_);
        // amp is 0 when m_21124_ returns null. It selects both the shell scale and the number of
        // rings.
        int amp = activeFx != null ? activeFx.m_19564_() : 0;

        // Inner level. It pairs with the m_85849_ after the shell, so scale and bob apply to the
        // shell only and not to the rings.
        ps.m_85836_();
        // The translate happens before the scale and the bob, so the bob offset is scaled as well.
        // At amp 2 the bob amplitude becomes 0.015 × 1.36 ≈ 0.0204.
        ps.m_252880_(shellX, shellY, shellZ);

        // Power scaling: amp 0 (1.0), amp 1 (1.18), amp 2 (1.36)
        float scaleMult = 1.0F + (amp * 0.18F);
        // Nothing here caps amp, so amp 3 gives 1.54 and the shell keeps growing, while the ring
        // count stops at three in the else branch below.
        ps.m_85841_(scaleMult, scaleMult, scaleMult);

        // Gentle bobbing motion
        float bob = (float) Math.sin(t * 0.06F) * 0.015F;
        // sin(t × 0.06) completes one cycle every 2π / 0.06 ≈ 104.7 ticks.
        ps.m_252880_(0.0F, bob, 0.0F);

        // 4. Draw the shell voxels with the faded alpha
        float baseR = 0.92F, baseG = 0.86F, baseB = 0.78F;
        // The base colour equals grid value 1 in drawSideVoxelGrid, so the core block and the pale
        // grid cells match.
        float strapR = 0.28F, strapG = 0.20F, strapB = 0.14F;

        // Left/right side straps
        drawSnailBlock(ps, buf, packedLight, strapR, strapG, strapB, currentAlpha, -0.12F, -0.16F, -0.22F, 0.05F, 0.22F, 0.28F);
        drawSnailBlock(ps, buf, packedLight, strapR, strapG, strapB, currentAlpha,  0.12F, -0.16F, -0.22F, 0.05F, 0.22F, 0.28F);

        // Shell core layer
        drawSnailBlock(ps, buf, packedLight, baseR, baseG, baseB, currentAlpha, 0.0F, 0.0F, 0.0F, 0.30F, 0.52F, 0.52F);

        // Spiral pattern for the shell sides
        int[][] sideGrid = {
                {0, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0},
                {0, 0, 0, 3, 3, 1, 1, 1, 1, 1, 1, 3, 3, 0, 0, 0},
                {0, 0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 0, 0},
                {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 0},
                {0, 3, 2, 2, 1, 1, 4, 4, 4, 4, 1, 1, 1, 1, 3, 0},
                {3, 1, 2, 2, 1, 4, 4, 4, 4, 4, 4, 1, 1, 1, 1, 3},
                {3, 1, 1, 2, 2, 4, 4, 1, 1, 4, 4, 1, 1, 1, 1, 3},
                {3, 1, 1, 1, 2, 4, 1, 4, 4, 1, 4, 1, 1, 1, 1, 3},
                {3, 2, 2, 1, 1, 4, 4, 4, 4, 4, 1, 1, 1, 1, 1, 3},
                {3, 1, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3},
                {0, 3, 1, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 3, 0},
                {0, 3, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1, 1, 3, 0},
                {0, 0, 3, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 3, 0, 0},
                {0, 0, 0, 3, 3, 1, 1, 1, 1, 2, 2, 3, 3, 0, 0, 0},
                {0, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0}
        };

        // 0.52 / 15 ≈ 0.0347, so the 15 rows of sideGrid cover the core's 0.52 height.
        float voxelScale = 0.52F / 15.0F;
        // Both sides use the same array and the same column-to-Z mapping, so seen from outside one
        // side shows the mirror image of the other.
        drawSideVoxelGrid(ps, buf, packedLight, sideGrid, voxelScale, -0.16F, currentAlpha);
        drawSideVoxelGrid(ps, buf, packedLight, sideGrid, voxelScale,  0.16F, currentAlpha);

        // Accent stripes
        float stripeR = 0.78F, stripeG = 0.32F, stripeB = 0.12F;

        // Stripes along the top and bottom faces
        drawSnailBlock(ps, buf, packedLight, stripeR, stripeG, stripeB, currentAlpha, 0.0F, 0.252F, -0.10F, 0.302F, 0.02F, 0.08F);
        // A centre of 0.252 with thickness 0.02 spans 0.242 to 0.262. Each stripe therefore stands
        // 0.002 past the core's 0.26 half-height instead of sitting flush with the face.
        drawSnailBlock(ps, buf, packedLight, stripeR, stripeG, stripeB, currentAlpha, 0.0F, 0.252F,  0.10F, 0.302F, 0.02F, 0.08F);
        drawSnailBlock(ps, buf, packedLight, stripeR, stripeG, stripeB, currentAlpha, 0.0F, -0.252F, -0.10F, 0.302F, 0.02F, 0.08F);
        drawSnailBlock(ps, buf, packedLight, stripeR, stripeG, stripeB, currentAlpha, 0.0F, -0.252F,  0.10F, 0.302F, 0.02F, 0.08F);

        // Stripes along the front and back faces
        drawSnailBlock(ps, buf, packedLight, stripeR, stripeG, stripeB, currentAlpha, 0.0F,  0.10F, 0.252F, 0.302F, 0.08F, 0.02F);
        drawSnailBlock(ps, buf, packedLight, stripeR, stripeG, stripeB, currentAlpha, 0.0F,  -0.10F, 0.252F, 0.302F, 0.08F, 0.02F);
        drawSnailBlock(ps, buf, packedLight, stripeR, stripeG, stripeB, currentAlpha, 0.0F,  0.10F, -0.252F, 0.302F, 0.08F, 0.02F);
        drawSnailBlock(ps, buf, packedLight, stripeR, stripeG, stripeB, currentAlpha, 0.0F, -0.10F, -0.252F, 0.302F, 0.08F, 0.02F);

        // First strap band wrapping the shell
        drawSnailBlock(ps, buf, packedLight, strapR, strapG, strapB, currentAlpha, -0.08F, 0.0F, 0.253F, 0.05F, 0.54F, 0.03F);
        drawSnailBlock(ps, buf, packedLight, strapR, strapG, strapB, currentAlpha, -0.08F, 0.0F, -0.253F, 0.05F, 0.54F, 0.03F);

        // These top and bottom pieces at ±0.263, each 0.52 deep, join the front and back pieces at
        // z ±0.253 so that each band closes around the shell at x = ±0.08.
        drawSnailBlock(ps, buf, packedLight, strapR, strapG, strapB, currentAlpha, -0.08F, 0.263F, 0.0F, 0.05F, 0.03F, 0.52F);
        drawSnailBlock(ps, buf, packedLight, strapR, strapG, strapB, currentAlpha, -0.08F, -0.263F, 0.0F, 0.05F, 0.03F, 0.52F);

        // Second strap band wrapping the shell
        drawSnailBlock(ps, buf, packedLight, strapR, strapG, strapB, currentAlpha, 0.08F, 0.0F, 0.253F, 0.05F, 0.54F, 0.03F);
        drawSnailBlock(ps, buf, packedLight, strapR, strapG, strapB, currentAlpha, 0.08F, 0.0F, -0.253F, 0.05F, 0.54F, 0.03F);

        drawSnailBlock(ps, buf, packedLight, strapR, strapG, strapB, currentAlpha, 0.08F, 0.263F, 0.0F, 0.05F, 0.03F, 0.52F);
        drawSnailBlock(ps, buf, packedLight, strapR, strapG, strapB, currentAlpha, 0.08F, -0.263F, 0.0F, 0.05F, 0.03F, 0.52F);

        // This closes the inner level opened before the shell translate. Without it the rings
        // would inherit the shell's scale and bob.
        ps.m_85849_();

        // 5. Sonar ripple emission loops
        float period = 70.0F; // 3.5 seconds at 20 TPS

        // At amp 1 the offset of 35 is half the period, so the second ring is active exactly when
        // the first is not and one ring is always shown. At amp 2 or more the phases are a third
        // apart; at t = 10 they are 10, 33.3 and 56.6, so two rings show.
        if (amp == 0) {
            float waveTime = t % period;
            renderSonarWave(ps, buf, glowLight, waveTime, period, shellX, shellY, shellZ, currentAlpha);
        } else if (amp == 1) {
            float wave1Time = t % period;
            float wave2Time = (t + 35.0F) % period;
            renderSonarWave(ps, buf, glowLight, wave1Time, period, shellX, shellY, shellZ, currentAlpha);
            renderSonarWave(ps, buf, glowLight, wave2Time, period, shellX, shellY, shellZ, currentAlpha);
        } else {
            float wave1Time = t % period;
            float wave2Time = (t + 23.3F) % period;
            float wave3Time = (t + 46.6F) % period;
            renderSonarWave(ps, buf, glowLight, wave1Time, period, shellX, shellY, shellZ, currentAlpha);
            renderSonarWave(ps, buf, glowLight, wave2Time, period, shellX, shellY, shellZ, currentAlpha);
            renderSonarWave(ps, buf, glowLight, wave3Time, period, shellX, shellY, shellZ, currentAlpha);
        }

        // This closes the outer level opened before the torso alignment, so the caller gets the
        // pose stack back at the depth it passed in.
        ps.m_85849_();
    }

    /**
     * Draws a grid flat in the YZ plane at offsetX. Value 0 is skipped, and values 1 to 4 select a
     * colour. The inner loop runs over every column of the row.
     */
    private static void drawSideVoxelGrid(PoseStack ps, VertexConsumer buf, int light, int[][] grid, float scale, float offsetX, float alpha) {
        for (int y = 0; y < grid.length; y++) {
            for (int z = 0; z < grid[y].length; z++) {
                int val = grid[y][z];
                if (val != 0) {
                    float r = 0, g = 0, b = 0;
                    if (val == 1) { r = 0.92f; g = 0.86f; b = 0.78f; }
                    else if (val == 2) { r = 0.78f; g = 0.32f; b = 0.12f; }
                    else if (val == 3) { r = 0.38f; g = 0.32f; b = 0.26f; }
                    else if (val == 4) { r = 0.24f; g = 0.20f; b = 0.16f; }

                    float vy = -(y - 7.0f) * scale;
                    float vz = (z - 7.0f) * scale;

                    // Face shading is applied in drawSnailBlock
                    drawSnailBlock(ps, buf, light, r, g, b, alpha, offsetX, vy, vz, 0.016F, scale, scale);
                }
            }
        }
    }

    /**
     * A ring is visible only during the first half of each period and draws nothing for waveTime
     * of 35 or more. For example, waveTime 17.5 gives progress 0.5, radius 0.75 and waveAlpha
     * 0.225 times alpha.
     */
    private static void renderSonarWave(PoseStack ps, VertexConsumer buf, int light, float waveTime, float period, float cx, float cy, float cz, float alpha) {
        float maxActiveTime = period / 2.0F;
        if (waveTime < maxActiveTime) {
            float progress = waveTime / maxActiveTime;
            float radius = progress * 1.5F; // expands outward to a radius of 1.5
            float waveAlpha = (1.0F - progress) * alpha * 0.45F; // fades out as it expands

            ps.m_85836_();
            // The ring is centred at the shell position in torso space, but without the shell's
            // scale or bob, because those were popped after the shell.
            ps.m_252880_(cx, cy, cz);
            drawHorizontalRing(ps, buf, light, waveAlpha, radius);
            ps.m_85849_();
        }
    }

    /**
     * The ring is built from 24 vertical bands, each spanning 15 degrees, at the given radius in
     * the XZ plane of the current pose. All bands share the normal (0,1,0), and radius 0 at
     * waveTime 0 yields zero-area quads.
     */
    private static void drawHorizontalRing(PoseStack ps, VertexConsumer buf, int light, float alpha, float radius) {
        PoseStack.Pose pose = ps.m_85850_();
        float r = 0.0F, g = 0.82F, b = 1.0F; // cyan blue
        int segments = 24;
        // This is a half-height, so each band is 0.006 tall, centred on y = 0.
        float thickness = 0.003F;

        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (i * 2 * Math.PI / segments);
            // The last segment ends at 2π, which is the same point where the first segment starts,
            // so the ring closes without a gap.
            float angle2 = (float) ((i + 1) * 2 * Math.PI / segments);

            float x1 = (float) Math.cos(angle1) * radius;
            float z1 = (float) Math.sin(angle1) * radius;

            float x2 = (float) Math.cos(angle2) * radius;
            float z2 = (float) Math.sin(angle2) * radius;

            drawQuad(pose, buf, light, r, g, b, alpha,
                    0.0F, 1.0F, 0.0F,
                    x1, -thickness, z1, 0.0F, 0.0F,
                    x2, -thickness, z2, 0.0F, 0.0F,
                    x2, thickness, z2, 0.0F, 0.0F,
                    x1, thickness, z1, 0.0F, 0.0F);
        }
    }

    /**
     * Draws an axis-aligned box centred at (vx, vy, vz) with full sizes w, h and d, as six quads.
     * Each face darkens the colour by a fixed factor: bottom 0.98, top 0.60, left and right 0.85,
     * front 0.90, back 0.75.
     */
    private static void drawSnailBlock(PoseStack ps, VertexConsumer buf, int light, float r, float g, float b, float a, float vx, float vy, float vz, float w, float h, float d) {
        PoseStack.Pose pose = ps.m_85850_();
        // Each extent is halved around the centre, so a box with w = 0.30 at vx = 0 spans x from
        // -0.15 to 0.15.
        float x1 = vx - w / 2.0F, x2 = vx + w / 2.0F;
        float y1 = vy - h / 2.0F, y2 = vy + h / 2.0F;
        float z1 = vz - d / 2.0F, z2 = vz + d / 2.0F;

        // Per-face shading
        drawQuad(pose, buf, light, r * 0.98f, g * 0.98f, b * 0.98f, a, 0.0F, -1.0F, 0.0F, x1, y1, z1, 0, 0, x2, y1, z1, 0, 0, x2, y1, z2, 0, 0, x1, y1, z2, 0, 0); // Bottom
        drawQuad(pose, buf, light, r * 0.60f, g * 0.60f, b * 0.60f, a, 0.0F, 1.0F, 0.0F, x1, y2, z2, 0, 0, x2, y2, z2, 0, 0, x2, y2, z1, 0, 0, x1, y2, z1, 0, 0); // Top
        drawQuad(pose, buf, light, r * 0.85f, g * 0.85f, b * 0.85f, a, 1.0F, 0.0F, 0.0F, x2, y2, z2, 0, 0, x2, y2, z1, 0, 0, x2, y1, z1, 0, 0, x2, y1, z2, 0, 0); // Right
        drawQuad(pose, buf, light, r * 0.90f, g * 0.90f, b * 0.90f, a, 0.0F, 0.0F, 1.0F, x1, y2, z2, 0, 0, x2, y2, z2, 0, 0, x2, y1, z2, 0, 0, x1, y1, z2, 0, 0); // Front
        drawQuad(pose, buf, light, r * 0.85f, g * 0.85f, b * 0.85f, a, -1.0F, 0.0F, 0.0F, x1, y2, z1, 0, 0, x1, y2, z2, 0, 0, x1, y1, z2, 0, 0, x1, y1, z1, 0, 0); // Left
        drawQuad(pose, buf, light, r * 0.75f, g * 0.75f, b * 0.75f, a, 0.0F, 0.0F, -1.0F, x2, y2, z1, 0, 0, x1, y2, z1, 0, 0, x1, y1, z1, 0, 0, x2, y1, z1, 0, 0); // Back
    }

    /**
     * Writes four vertices that share one colour, alpha, normal, light and overlay value, with
     * position and UV set per vertex. Every caller in this class passes UV 0.
     */
    private static void drawQuad(PoseStack.Pose pose, VertexConsumer buffer, int light, float r, float g, float b, float alpha,
                                 float nx, float ny, float nz,
                                 float x1, float y1, float z1, float u1, float v1,
                                 float x2, float y2, float z2, float u2, float v2,
                                 float x3, float y3, float z3, float u3, float v3,
                                 float x4, float y4, float z4, float u4, float v4) {
        // The four vertex chains differ only in position and UV. Any change to the attribute order
        // or the set of attributes must be made on all four lines.
        buffer.m_252986_(pose.m_252922_(), x1, y1, z1).m_85950_(r, g, b, alpha).m_7421_(u1, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x2, y2, z2).m_85950_(r, g, b, alpha).m_7421_(u2, v2).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x3, y3, z3).m_85950_(r, g, b, alpha).m_7421_(u3, v3).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x4, y4, z4).m_85950_(r, g, b, alpha).m_7421_(u4, v4).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }
}
