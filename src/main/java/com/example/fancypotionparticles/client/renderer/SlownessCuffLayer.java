/*
 * Draws a cuff fixed to the model part f_102813_, plus a chain of links and a spiked ball trailing
 * it, only while the config flag is on and player.m_21124_ yields an instance for
 * MobEffects.f_19597_. Each render call fetches or creates the player's CuffState from a static
 * UUID map and advances the ball's world position with tickPhysics. That step pulls toward a leg
 * anchor that ignores leg swing, while the chain is drawn from the swinging ankle. World points
 * are turned into the part's model space using body yaw. All boxes go through renderMapped3DBox,
 * which unwraps each box onto a 64-pixel texture and emits its faces through drawQuad.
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
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public class SlownessCuffLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * One texture serves the cuff, links, ball core and plates; each picks its own region through
     * the texU/texV arguments of renderMapped3DBox.
     */
    public static final ResourceLocation SLOWNESS_TEXTURE = new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_slowness.png");
    /**
     * Static, so one ball position per player UUID carries across frames and across every instance
     * of this layer.
     */
    private static final Map<UUID, CuffState> STATE_MAP = new HashMap<>();

    public static class CuffState {
        /**
         * NaN in wbx marks a ball that has not been placed yet; tickPhysics checks it to run the
         * first placement.
         */
        public double wbx = Double.NaN;
        public double wby = Double.NaN;
        public double wbz = Double.NaN;
        /**
         * Wall-clock milliseconds of the previous physics step; 0 means no step has run, so the
         * first step gets dt of 0.
         */
        public long lastTime = 0;
    }

    /**
     * Returns null for a player that has not been rendered yet, unlike getOrCreateState.
     */
    public static CuffState getState(UUID uuid) {
        return STATE_MAP.get(uuid);
    }

    public static CuffState getOrCreateState(UUID uuid) {
        return STATE_MAP.computeIfAbsent(uuid, k -> new CuffState());
    }

    public SlownessCuffLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Both checks return before any CuffState is created, so players that fail them get no map
        // entry.
        if (!FancyPotionParticlesConfig.ENABLE_SLOWNESS.get()) return;
        if (!player.m_21023_(MobEffects.f_19597_)) return;

        MobEffectInstance instance = player.m_21124_(MobEffects.f_19597_);
        if (instance == null) return;
        
        int duration = instance.m_19557_();
        float scale = 1.0f;
        float alpha = 1.0f;
        
        // In the last 20 ticks the whole rig swells and fades; e.g. duration 10 at partialTick 0.5
        // gives progress (20-10+0.5)/20 = 0.525, scale 1.07875 and alpha 0.475. The clamp keeps
        // progress inside 0..1, so alpha cannot go negative.
        if (duration >= 0 && duration <= 20) {
            float progress = (20.0f - duration + partialTick) / 20.0f;
            progress = Math.min(1.0f, Math.max(0.0f, progress));
            scale = 1.0f + (progress * 0.15f);
            alpha = 1.0f - progress;
        }
        // The config alpha multiplies the fade, so a config value of 0 hides everything through
        // the early return below.
        alpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();
        
        if (alpha <= 0.0f) return;

        // Static aesthetic properties based on effect amplifier
        int amplifier = instance.m_19564_();
        // Each amplifier step adds 0.05 to the core's half-size: amplifier 0 gives 0.12, so plates
        // sit from 0.12 to 0.14 out and span ±0.0804; amplifier 2 gives 0.22, 0.24 and ±0.1474.
        float ballScale = 0.12f + (amplifier * 0.05f);
        float plateInner = ballScale;
        float plateOuter = ballScale + 0.02f;
        float plateHalf = ballScale * 0.67f;

        // Tint starts at white for amplifier 0 and stops shifting at amplifier 5, where it reaches
        // (0.45, 0.15, 0.85).
        float tintLerp = Math.min(1.0f, amplifier / 5.0f);
        float ballR = 1.0f - (tintLerp * 0.55f);
        float ballG = 1.0f - (tintLerp * 0.85f);
        float ballB = 1.0f - (tintLerp * 0.15f);

        // Positions and yaw are blended by partialTick between the previous and current values, so
        // the anchor moves smoothly between ticks.
        double px = Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_());
        double py = Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_());
        double pz = Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_());

        float bodyYaw = Mth.m_14179_(partialTick, player.f_20884_, player.f_20883_);
        float rad = bodyYaw * (float)Math.PI / 180.0F;

        // The hip point sits 0.12 to the side of the body centre along the yaw's side axis and
        // 0.75 above the feet.
        double sideOffset = -0.12;
        double whx = px + sideOffset * Math.cos(rad);
        double why = py + 0.75;
        double whz = pz + sideOffset * Math.sin(rad);

        // The ankle is 0.6 down the part, rotated by its X rotation, so localY and localZ follow
        // the swing; the part offsets divide by 16 to turn model pixels into blocks.
        float legXRot = m_117386_().f_102813_.f_104203_;
        double localY = 0.6 * Math.cos(legXRot);
        double localZ = 0.6 * Math.sin(legXRot);
        
        double modelLegYShift = (m_117386_().f_102813_.f_104201_ - 12.0) / 16.0;
        double modelLegZShift = m_117386_().f_102813_.f_104202_ / 16.0;
        
        // The forward component of the swing is carried into world X/Z by the body yaw, giving the
        // animated ankle the chain starts from.
        double wax = whx + (localZ + modelLegZShift) * Math.sin(rad);
        double way = why - (localY + modelLegYShift);
        double waz = whz - (localZ + modelLegZShift) * Math.cos(rad);

        // The stable anchor drops the swing terms and uses a fixed height 0.15 above the feet, so
        // the ball's physics does not twitch with every step of the leg.
        double waxStable = whx + modelLegZShift * Math.sin(rad);
        double wayStable = py + 0.15 - modelLegYShift;
        double wazStable = whz - modelLegZShift * Math.cos(rad);

        UUID uuid = player.m_20148_();
        // Same lookup as getOrCreateState; the state must exist before tickPhysics, which writes
        // into it.
        CuffState state = STATE_MAP.computeIfAbsent(uuid, k -> new CuffState());
        
        tickPhysics(player, state, waxStable, wayStable, wazStable, rad);

        float cosYaw = (float)Math.cos(rad);
        float sinYaw = (float)Math.sin(rad);

        // Ankle in the part's model space, the point the first chain link is pinned to so it meets
        // the cuff exactly.
        float ax = m_117386_().f_102813_.f_104200_ / 16.0F;
        float ay = m_117386_().f_102813_.f_104201_ / 16.0F + 0.6F * (float)Math.cos(legXRot);
        float az = m_117386_().f_102813_.f_104202_ / 16.0F + 0.6F * (float)Math.sin(legXRot);

        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110473_(SLOWNESS_TEXTURE));

        poseStack.m_85836_();
        // The cuff takes the part's transform and is lowered 0.6 to the ankle, then scaled, all
        // inside its own m_85836_/m_85849_ bracket so none of it reaches the chain and ball
        // drawing.
        m_117386_().f_102813_.m_104299_(poseStack);
        poseStack.m_252880_(0.0f, 0.6f, 0.0f);
        poseStack.m_85841_(scale, scale, scale);
        
        // The cuff is 0.3 by 0.12 by 0.3 around the ankle and reads a 6x2x6 texture region at (0,
        // 0).
        renderMapped3DBox(poseStack, buffer, packedLight, 1.0f, 1.0f, 1.0f, alpha, 0, 0, 6, 2, 6, -0.15f, 0.15f, -0.06f, 0.06f, -0.15f, 0.15f, false);
        
        poseStack.m_85849_();

        poseStack.m_85836_();
        // The chain and ball get only the fade scale, not the part's transform, because their
        // coordinates are already converted to model space by hand.
        poseStack.m_85841_(scale, scale, scale);

        // Fixed world-space spacing for chain links (~1/10 block)
        final float LINK_WORLD_SIZE = 0.095f;
        final int MAX_LINKS = 24; // Enough to cover a full 2-block chain

        // Chain runs from the animated ankle to the ball; the ball was placed against the stable
        // anchor, so this length can differ slightly from the physics distance.
        double chainWdx = state.wbx - wax;
        double chainWdy = state.wby - way;
        double chainWdz = state.wbz - waz;
        
        // Slack sag: at 1 block apart the midpoint drops 0.55; at 2 or more the chain is straight.
        double chainWorldDist = Math.sqrt(chainWdx * chainWdx + chainWdy * chainWdy + chainWdz * chainWdz);
        
        // Chain sag grows with the remaining slack of the 2-block chain
        float sagAmount = (float) Math.max(0.0, 2.0 - chainWorldDist) * 0.55f;
        
        // Calculate the exact number of links required to cover the distance, so they don't squish when short.
        // Use a single link if the distance is essentially zero.
        int numLinks = chainWorldDist < LINK_WORLD_SIZE ? 1 : Math.min(MAX_LINKS, (int) Math.round(chainWorldDist / LINK_WORLD_SIZE));

        // Link count follows distance at 0.095 per link: 0.5 blocks gives round(5.26) = 5 links,
        // while 3 blocks would give 32 and is capped at 24, spreading those links further apart.
        for (int i = 0; i < numLinks; i++) {
            // With one link t stays 0, avoiding a division by zero in (numLinks - 1).
            float t = (numLinks == 1) ? 0.0f : (float)i / (numLinks - 1);

            // Linear interpolation in World coordinates
            double wlx = wax + chainWdx * t;
            double wly = way + chainWdy * t;
            double wlz = waz + chainWdz * t;

            // Parabolic sag weight: 0 at both ends, 1 at t = 0.5, 0.75 at t = 0.25.
            float sagFactor = 4.0f * t * (1.0f - t);
            wly -= sagAmount * sagFactor;

            // Prevent clipping into solid blocks by lifting the link on top of the block
            int lbX = (int)Math.floor(wlx);
            int lbY = (int)Math.floor(wly);
            int lbZ = (int)Math.floor(wlz);
            BlockPos linkBlockPos = new BlockPos(lbX, lbY, lbZ);
            // A link whose cell passes the m_280555_ test is lifted to 1.05 above that cell's
            // bottom, so it rests on top instead of inside.
            if (player.m_9236_().m_8055_(linkBlockPos).m_280555_()) {
                wly = lbY + 1.05;
            }

            double rdx = wlx - px;
            double rdy = wly - py;
            double rdz = wlz - pz;

            // World offsets from the player are rotated by body yaw into model X/Z, and Y is
            // negated and shifted by 1.5 into the model's downward Y.
            float cx = (float)(rdx * cosYaw + rdz * sinYaw);
            float cy = 1.5f - (float)rdy;
            float cz = (float)(rdx * sinYaw - rdz * cosYaw);

            // Pin the first link exactly to the ankle joint and the last link exactly to the ball
            if (i == 0) {
                // Pinning overrides the sag and block lift at the ends, so the chain always meets
                // the cuff and the ball.
                cx = ax;
                cy = ay;
                cz = az;
            } else if (i == numLinks - 1) {
                // The last link sits at the ball centre and uses the same yaw conversion as the
                // ball below, so the two cannot drift apart.
                double bdx2 = state.wbx - px;
                double bdy2 = state.wby - py;
                double bdz2 = state.wbz - pz;
                cx = (float)(bdx2 * cosYaw + bdz2 * sinYaw);
                cy = 1.5f - (float)bdy2;
                cz = (float)(bdx2 * sinYaw - bdz2 * cosYaw);
            }

            // Alternating vertical and horizontal links of fixed size
            if (i % 2 == 0) {
                // Vertical link (taller along Y)
                renderMapped3DBox(poseStack, buffer, packedLight, 1.0f, 1.0f, 1.0f, alpha, 0, 16, 2, 2, 2, 
                    cx - 0.04f, cx + 0.04f, cy - 0.06f, cy + 0.06f, cz - 0.04f, cz + 0.04f, false);
            } else {
                // Horizontal link (wider along X)
                renderMapped3DBox(poseStack, buffer, packedLight, 1.0f, 1.0f, 1.0f, alpha, 0, 16, 2, 2, 2, 
                    cx - 0.06f, cx + 0.06f, cy - 0.04f, cy + 0.04f, cz - 0.04f, cz + 0.04f, false);
            }
        }

        // Draw the ball
        double bdx = state.wbx - px;
        // The ball is converted with the same yaw and Y mapping as the chain links.
        double bdy = state.wby - py;
        double bdz = state.wbz - pz;
        float bx = (float)(bdx * cosYaw + bdz * sinYaw);
        float by = 1.5f - (float)bdy;
        float bz = (float)(bdx * sinYaw - bdz * cosYaw);

        // Draw the ball core using UV (0, 24)
        renderMapped3DBox(poseStack, buffer, packedLight, ballR, ballG, ballB, alpha, 0, 24, 6, 6, 6, bx - ballScale, bx + ballScale, by - ballScale, by + ballScale, bz - ballScale, bz + ballScale, false);
        
        // Draw the 6 plates, one on each face of the core
        renderMapped3DBox(poseStack, buffer, packedLight, ballR, ballG, ballB, alpha, 0, 48, 4, 1, 4, bx - plateHalf, bx + plateHalf, by - plateOuter, by - plateInner, bz - plateHalf, bz + plateHalf, false);
        // Each plate pair sits on opposite faces of the core, 0.02 thick along that face's axis
        // and 2*plateHalf square across the other two.
        renderMapped3DBox(poseStack, buffer, packedLight, ballR, ballG, ballB, alpha, 0, 48, 4, 1, 4, bx - plateHalf, bx + plateHalf, by + plateInner, by + plateOuter, bz - plateHalf, bz + plateHalf, false);

        // The X-face plates are drawn with the 4x4x1 region, so the texture is not laid out along
        // their thin axis.
        renderMapped3DBox(poseStack, buffer, packedLight, ballR, ballG, ballB, alpha, 0, 48, 4, 4, 1, bx - plateOuter, bx - plateInner, by - plateHalf, by + plateHalf, bz - plateHalf, bz + plateHalf, false);
        renderMapped3DBox(poseStack, buffer, packedLight, ballR, ballG, ballB, alpha, 0, 48, 4, 4, 1, bx + plateInner, bx + plateOuter, by - plateHalf, by + plateHalf, bz - plateHalf, bz + plateHalf, false);

        renderMapped3DBox(poseStack, buffer, packedLight, ballR, ballG, ballB, alpha, 0, 48, 4, 4, 1, bx - plateHalf, bx + plateHalf, by - plateHalf, by + plateHalf, bz - plateOuter, bz - plateInner, false);
        renderMapped3DBox(poseStack, buffer, packedLight, ballR, ballG, ballB, alpha, 0, 48, 4, 4, 1, bx - plateHalf, bx + plateHalf, by - plateHalf, by + plateHalf, bz + plateInner, bz + plateOuter, false);

        // Closes the bracket opened for the chain and ball, leaving the pose stack as it was on
        // entry.
        poseStack.m_85849_();
    }

    /**
     * Draws an axis-aligned box from x1..x2, y1..y2, z1..z2 in the current pose, unwrapping a
     * sizeX by sizeY by sizeZ pixel region at (texU, texV) on a 64x64 texture. Faces on the Y
     * planes get 0.9 of the alpha.
     */
    public static void renderMapped3DBox(PoseStack poseStack, VertexConsumer buffer, int light, float r, float g, float b, float alpha,
                                         int texU, int texV, int sizeX, int sizeY, int sizeZ,
                                         float x1, float x2, float y1, float y2, float z1, float z2, boolean mirror) {
        PoseStack.Pose pose = poseStack.m_85850_();

        float u = texU;
        float v = texV;
        float dx = sizeX;
        float dy = sizeY;
        float dz = sizeZ;

        // Side faces run across in a strip: for sizes 6,2,6 at u 0 this gives 0–6, 6–12, 12–18 and
        // 18–24, all in rows v+dz to v+dz+dy, which for (0, 0) is rows 6–8.
        float uRightMin = u, uRightMax = u + dz;
        float uFrontMin = u + dz, uFrontMax = u + dz + dx;
        float uLeftMin = u + dz + dx, uLeftMax = u + dz + dx + dz;
        float uBackMin = u + dz + dx + dz, uBackMax = u + dz + dx + dz + dx;

        // The two Y faces lie in the row above the strip, v to v+dz, next to each other starting
        // at u+dz.
        float uTopMin = u + dz, uTopMax = u + dz + dx;
        float uBottomMin = u + dz + dx, uBottomMax = u + dz + 2.0f * dx;

        // Mirroring swaps the two side regions and reverses each face's u range, flipping the
        // texture left to right.
        if (mirror) {
            float tempRightMin = uRightMin, tempRightMax = uRightMax;
            uRightMin = uLeftMax; uRightMax = uLeftMin; uLeftMin = tempRightMax; uLeftMax = tempRightMin;
            float temp;
            temp = uFrontMin; uFrontMin = uFrontMax; uFrontMax = temp;
            temp = uBackMin; uBackMin = uBackMax; uBackMax = temp;
            temp = uTopMin; uTopMin = uTopMax; uTopMax = temp;
            temp = uBottomMin; uBottomMin = uBottomMax; uBottomMax = temp;
        }

        // Every u and v is divided by 64, so regions are measured in pixels of a 64-pixel-wide,
        // 64-pixel-tall texture.
        drawQuad(pose, buffer, light, r, g, b, alpha * 0.9f, 0.0f, -1.0f, 0.0f,
                x1, y1, z1, uTopMin / 64.0f, (v + dz) / 64.0f,
                x2, y1, z1, uTopMax / 64.0f, (v + dz) / 64.0f,
                x2, y1, z2, uTopMax / 64.0f, v / 64.0f,
                x1, y1, z2, uTopMin / 64.0f, v / 64.0f);

        // The y2 face reads the uBottom region and the y1 face the uTop region, with v running
        // from v+dz down to v.
        drawQuad(pose, buffer, light, r, g, b, alpha * 0.9f, 0.0f, 1.0f, 0.0f,
                x1, y2, z2, uBottomMin / 64.0f, (v + dz) / 64.0f,
                x2, y2, z2, uBottomMax / 64.0f, (v + dz) / 64.0f,
                x2, y2, z1, uBottomMax / 64.0f, v / 64.0f,
                x1, y2, z1, uBottomMin / 64.0f, v / 64.0f);

        drawQuad(pose, buffer, light, r, g, b, alpha, 1.0f, 0.0f, 0.0f,
                x2, y2, z2, uRightMin / 64.0f, (v + dz + dy) / 64.0f,
                x2, y2, z1, uRightMax / 64.0f, (v + dz + dy) / 64.0f,
                x2, y1, z1, uRightMax / 64.0f, (v + dz) / 64.0f,
                x2, y1, z2, uRightMin / 64.0f, (v + dz) / 64.0f);

        drawQuad(pose, buffer, light, r, g, b, alpha, 0.0f, 0.0f, 1.0f,
                x1, y2, z2, uFrontMin / 64.0f, (v + dz + dy) / 64.0f,
                x2, y2, z2, uFrontMax / 64.0f, (v + dz + dy) / 64.0f,
                x2, y1, z2, uFrontMax / 64.0f, (v + dz) / 64.0f,
                x1, y1, z2, uFrontMin / 64.0f, (v + dz) / 64.0f);

        drawQuad(pose, buffer, light, r, g, b, alpha, -1.0f, 0.0f, 0.0f,
                x1, y2, z1, uLeftMin / 64.0f, (v + dz + dy) / 64.0f,
                x1, y2, z2, uLeftMax / 64.0f, (v + dz + dy) / 64.0f,
                x1, y1, z2, uLeftMax / 64.0f, (v + dz) / 64.0f,
                x1, y1, z1, uLeftMin / 64.0f, (v + dz) / 64.0f);

        drawQuad(pose, buffer, light, r, g, b, alpha, 0.0f, 0.0f, -1.0f,
                x2, y2, z1, uBackMin / 64.0f, (v + dz + dy) / 64.0f,
                x1, y2, z1, uBackMax / 64.0f, (v + dz + dy) / 64.0f,
                x1, y1, z1, uBackMax / 64.0f, (v + dz) / 64.0f,
                x2, y1, z1, uBackMin / 64.0f, (v + dz) / 64.0f);
    }

    /**
     * Writes four vertices in the given corner order, each with the same colour, overlay, light
     * and normal; the corner order fixes the face's winding.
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

    /**
     * The top of the highest block that stops motion in the column, searched from a step above the
     * anchor down to the chain's reach below it: the floor under the ball, not a roof over it.
     */
    private static double floorBelow(AbstractClientPlayer player, int x, int z, double wayStable, float chainLength) {
        // Example: wayStable 64.15 starts at y 65 and checks cells 64, 63 and 62 below; if none
        // pass, the loop stops at y 62, the first value at or below 62.15. The result is therefore
        // never below about chainLength under the anchor.
        int y = (int) Math.floor(wayStable + 1.0);
        while (y > wayStable - chainLength && !player.m_9236_().m_8055_(new BlockPos(x, y - 1, z)).m_280555_()) y--;
        return y;
    }

    /**
     * Moves the ball toward the anchor only when the chain is taut, lets it settle onto the
     * floor under it, and steps Y at limited speeds. dt comes from wall-clock time, so the motion
     * does not depend on the frame rate.
     */
    public static void tickPhysics(AbstractClientPlayer player, CuffState state, double waxStable, double wayStable, double wazStable, float rad) {
        // dt is wall-clock seconds since the last step, capped at 0.05 so a stall jumps the ball
        // at most 0.175 up or 0.45 down.
        long now = System.currentTimeMillis();
        if (state.lastTime == 0) state.lastTime = now;
        float dt = (now - state.lastTime) / 1000.0f;
        state.lastTime = now;
        if (dt > 0.05f) dt = 0.05f;

        float chainLength = 2.0f;

        // First placement: 0.4 behind the anchor along the body yaw, resting 0.12 above the
        // floor of that column.
        if (Double.isNaN(state.wbx)) {
            state.wbx = waxStable + 0.4 * Math.sin(rad);
            state.wbz = wazStable - 0.4 * Math.cos(rad);
            
            int blockX = (int)Math.floor(state.wbx);
            int blockZ = (int)Math.floor(state.wbz);
            // The first placement snaps straight to the floor with no speed limit.
            double floorY = floorBelow(player, blockX, blockZ, wayStable, chainLength);
            state.wby = floorY + 0.12;
        }

        // dt is 0 on the first step and when two calls share a millisecond, so no movement happens
        // then.
        if (dt > 0.0f) {
            double dx = state.wbx - waxStable;
            double dy = state.wby - wayStable;
            double dz = state.wbz - wazStable;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

            final double RISE_SPEED = 3.5;
            final double FALL_SPEED = 9.0;

            // Moves happen only when the ball is beyond 2 blocks of the stable anchor; within that
            // range it only settles vertically.
            if (dist > chainLength) {
                // The horizontal reach left once the height gap is used: a 1-block gap leaves
                // sqrt(4 - 1) ≈ 1.732.
                double hDistSq = (chainLength * chainLength) - (dy * dy);
                if (hDistSq > 0.0) {
                    double hDist = Math.sqrt(hDistSq);
                    double currentHDist = Math.sqrt(dx * dx + dz * dz);
                    // The ball is pulled horizontally back onto that reach along its current
                    // bearing; if it is already inside the reach but still too far in 3D, this
                    // step leaves it in place.
                    if (currentHDist > hDist) {
                        double nextX = waxStable + (dx / currentHDist) * hDist;
                        double nextZ = wazStable + (dz / currentHDist) * hDist;
                        
                        int nextBlockX = (int)Math.floor(nextX);
                        int nextBlockZ = (int)Math.floor(nextZ);
                        // The target height is the floor of the destination column plus 0.12, the
                        // same resting height as the first placement.
                        double nextFloorY = floorBelow(player, nextBlockX, nextBlockZ, wayStable, chainLength);
                        double nextBallY = nextFloorY + 0.12;

                        BlockPos ballPos = new BlockPos(nextBlockX, (int)Math.floor(nextBallY), nextBlockZ);
                        // The move is refused when the cell at the target height passes the
                        // m_280555_ test, and the two single-axis moves are tried instead.
                        boolean mainBlocked = player.m_9236_().m_8055_(ballPos).m_280555_();

                        if (!mainBlocked) {
                            state.wbx = nextX;
                            state.wbz = nextZ;
                            
                            double yDiff = nextBallY - state.wby;
                            // Y steps toward the target at 3.5 per second upward and 9 per second
                            // downward, never past it.
                            if (yDiff > 0.0) {
                                state.wby = Math.min(nextBallY, state.wby + RISE_SPEED * dt);
                            } else {
                                state.wby = Math.max(nextBallY, state.wby - FALL_SPEED * dt);
                            }
                        } else {
                            // Try sliding along separate axes to avoid getting entirely stuck
                            BlockPos slideXPos = new BlockPos(nextBlockX, (int)Math.floor(nextBallY), (int)Math.floor(state.wbz));
                            BlockPos slideZPos = new BlockPos((int)Math.floor(state.wbx), (int)Math.floor(nextBallY), nextBlockZ);

                            boolean xBlocked = player.m_9236_().m_8055_(slideXPos).m_280555_();
                            boolean zBlocked = player.m_9236_().m_8055_(slideZPos).m_280555_();

                            // X is tried before Z; if both cells pass the test, the ball stays put
                            // this step.
                            if (!xBlocked) {
                                state.wbx = nextX;
                                double fY = floorBelow(player, nextBlockX, (int)Math.floor(state.wbz), wayStable, chainLength);
                                double targetY2 = fY + 0.12;
                                double yDiff2 = targetY2 - state.wby;
                                state.wby = yDiff2 > 0.0 ? Math.min(targetY2, state.wby + RISE_SPEED * dt) : Math.max(targetY2, state.wby - FALL_SPEED * dt);
                            } else if (!zBlocked) {
                                state.wbz = nextZ;
                                double fY = floorBelow(player, (int)Math.floor(state.wbx), nextBlockZ, wayStable, chainLength);
                                double targetY2 = fY + 0.12;
                                double yDiff2 = targetY2 - state.wby;
                                state.wby = yDiff2 > 0.0 ? Math.min(targetY2, state.wby + RISE_SPEED * dt) : Math.max(targetY2, state.wby - FALL_SPEED * dt);
                            }
                        }
                    }
                } else {
                    // With a height gap of 2 or more no horizontal reach is left, so the ball
                    // hangs straight under the anchor at full length.
                    state.wbx = waxStable;
                    state.wbz = wazStable;
                    state.wby = wayStable - chainLength;
                }
            } else {
                int curBlockX = (int)Math.floor(state.wbx);
                int curBlockZ = (int)Math.floor(state.wbz);
                double curFloorY = floorBelow(player, curBlockX, curBlockZ, wayStable, chainLength);
                double targetY = curFloorY + 0.12;

                // The 0.001 band snaps the ball exactly onto the target once close, so it stops
                // creeping.
                if (state.wby > targetY + 0.001) {
                    state.wby = Math.max(targetY, state.wby - FALL_SPEED * dt);
                } else if (state.wby < targetY - 0.001) {
                    state.wby = Math.min(targetY, state.wby + RISE_SPEED * dt);
                } else {
                    state.wby = targetY;
                }
            }
        }
    }
}
