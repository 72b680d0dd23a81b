/*
 * Draws the chain and spiked iron ball for the slowness effect, but only in first-person view,
 * acting at the AFTER_ENTITIES stage of the client level-render event. Each frame it computes a
 * world-space anchor near the player's feet and advances the per-player physics state held by
 * SlownessCuffLayer, the same UUID-keyed state the third-person view uses. It then lays chain
 * links along a sagging line from the anchor to the simulated ball. All geometry is placed by
 * subtracting the camera position from world coordinates, sent through
 * SlownessCuffLayer.renderMapped3DBox into one buffer, and flushed at the end.
 */
package com.example.fancypotionparticles.client.event;

import com.example.fancypotionparticles.client.renderer.SlownessCuffLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 第一人称慢瓦渲染器——每帧驱动物理仿真，在第一人称视角绘制锁链和铁球。
 *
 * 【渲染逻辑】
 * 在 RenderLevelStageEvent 的 AFTER_ENTITIES 阶段渲染，世界坐标减去相机位置得到相机空间位移。
 * 这样只需要世界空间目标点，其他交给相机变换。
 */
@Mod.EventBusSubscriber(modid = "fancypotionparticles", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SlownessFirstPersonRenderer {

    /**
     * The event fires for every render stage, and the stage check limits the work to one stage per
     * frame, so the physics below is stepped at frame rate.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // 只在 AFTER_ENTITIES 阶段渲染
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;

        Minecraft mc = Minecraft.m_91087_();

        // 只在第一人称视角渲染
        if (mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) return;

        // 玩家空值检查
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;

        // 检查是否有慢瓦效果
        if (!player.m_21023_(MobEffects.f_19597_)) return;

        MobEffectInstance effInst = player.m_21124_(MobEffects.f_19597_);
        // 取不到效果实例时跳过渲染
        if (effInst == null) return;

        // ===== 残影消失淡出逻辑 =====
        // 效果剩余 <= 20 tick 时开始淡出，归零后不渲染
        int dur = effInst.m_19557_();
        final float FADE_LEN = 20f;
        float fadeAlpha;
        // Example: dur=10 gives progress (20-10)/20 = 0.5, so alpha is 0.5. dur=25 takes the else
        // branch and alpha stays 1.
        if (dur >= 0 && dur <= 20) {
            float progress = Math.min(1f, Math.max(0f, (FADE_LEN - dur) / FADE_LEN));
            fadeAlpha = 1f - progress;
        } else {
            fadeAlpha = 1f;
        }
        // Alpha only reaches 0 at dur=0, so nothing is drawn on the final tick of the effect; an
        // infinite effect reports -1 and never fades.
        if (fadeAlpha <= 0f) return;

        // 小球大小只跟 Slowness 等级挂钩
        // Lv1 = 0.12，每升一级 +0.05
        int slowness = effInst.m_19564_();
        float ballHalf = 0.12f + slowness * 0.05f;
        float plateHalf = ballHalf * 0.67f;
        final float SPIKE_OUT_OFFSET = ballHalf + 0.02f;
        final float SPIKE_IN_OFFSET = ballHalf;

        // ===== 颜色渐变：Slowness 0 → 5 时，从亮到暗 =====
        // f=0 为原色，f=1 为最暗
        float f = Math.min(1f, slowness / 5f);
        // 红色暗化 0.55，绿色暗化 0.85
        float redMult   = 1f - f * 0.55f;
        // With amplifier 2, f=0.4 gives multipliers 0.78, 0.66 and 0.94; amplifiers of 5 and above
        // clamp f to 1, giving 0.45, 0.15 and 0.85. Only the ball and spikes use these; chain
        // links are drawn white.
        float greenMult = 1f - f * 0.85f;
        // 蓝色几乎不暗化（0.15），保留青色调，不要变成黑色
        float blueMult  = 1f - f * 0.15f;

        float pt = event.getPartialTick();

        // 目标点：世界空间，考虑玩家朝向
        double px = Mth.m_14139_(pt, player.f_19854_, player.m_20185_());
        double py = Mth.m_14139_(pt, player.f_19855_, player.m_20186_());
        double pz = Mth.m_14139_(pt, player.f_19856_, player.m_20189_());
        float bodyYaw = Mth.m_14179_(pt, player.f_20884_, player.f_20883_);
        // Body yaw is in degrees. The side offset uses cos for x and sin for z, so yaw 0 shifts
        // the anchor 0.12 toward -x and yaw 90 shifts it 0.12 toward -z.
        float rad = bodyYaw * (float)Math.PI / 180f;
        float cosYaw = (float)Math.cos(rad);
        float sinYaw = (float)Math.sin(rad);
        // 目标点：按身体朝向做侧向偏移，并略高于脚底
        final double TARGET_SIDE = -0.12;
        final double FP_TARGET_OFFSET_Y = 0.15;
        double wax = px + TARGET_SIDE * cosYaw;
        double way = py + FP_TARGET_OFFSET_Y;
        double waz = pz + TARGET_SIDE * sinYaw;

        // 与第三人称共用按玩家 UUID 存储的物理状态
        SlownessCuffLayer.CuffState state = SlownessCuffLayer.getOrCreateState(player.m_20148_());
        // This call must come before state.wbx, wby and wbz are read, because it moves the ball
        // for this frame toward the new anchor.
        SlownessCuffLayer.tickPhysics(player, state, wax, way, waz, rad);
        // A NaN ball x means the state holds no usable position, and returning here keeps NaN out
        // of the vertex data.
        if (Double.isNaN(state.wbx)) return;

        // 相机位置，用于世界坐标 → 相机空间换算
        Vec3 camPos = event.getCamera().m_90583_();
        // The camera is subtracted in double before the cast to float, which keeps precision at
        // large world coordinates.
        double camX = camPos.f_82479_;
        double camY = camPos.f_82480_;
        double camZ = camPos.f_82481_;

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        // The same render type is flushed at the end, so everything sent to vc is drawn within
        // this stage.
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_110473_(SlownessCuffLayer.SLOWNESS_TEXTURE));

        // 亮度（第一人称用全亮，不跟世界光照走）
        int packedLight = LightTexture.m_109885_(15, 15);

        // ===== 锁链绳索渲染参数 =====
        // 单链节世界尺寸
        final float LINK_WORLD_SIZE = 0.095f;
        final int MAX_LINKS = 24;
        // 世界坐标几何形状
        double cWdx = state.wbx - wax, cWdy = state.wby - way, cWdz = state.wbz - waz;
        double cWorldDist = Math.sqrt(cWdx * cWdx + cWdy * cWdy + cWdz * cWdz);
        // 锁链越短于链长，下垂越明显
        final float FP_CHAIN_LENGTH = 2.0f;
        final float FP_SAG_FACTOR = 0.55f;
        // Example: a span of 1.0 gives (2.0-1.0)*0.55 = 0.55 of sag at the midpoint. Spans of 2.0
        // or more hang straight with no sag.
        float fpSag = (float) Math.max(0.0, FP_CHAIN_LENGTH - cWorldDist) * FP_SAG_FACTOR;

        // Example: 1.0/0.095 ≈ 10.5 rounds to 10 links, and 3.0 would give 32 but is capped at 24.
        // A span shorter than one link size draws a single link on the anchor.
        int fpNumLinks = cWorldDist < LINK_WORLD_SIZE ? 1 : Math.min(MAX_LINKS, (int)Math.round(cWorldDist / LINK_WORLD_SIZE));

        poseStack.m_85836_();

        for (int i = 0; i < fpNumLinks; i++) {
            // t runs from 0 to 1 inclusive, so the first link sits on the anchor and the last on
            // the ball centre. The single-link case avoids dividing by zero.
            float t = fpNumLinks == 1 ? 0.0f : (float) i / (fpNumLinks - 1);
            // 世界坐标线性插值 + 二次重力下垂
            double wlx = wax + cWdx * t;
            double wly = way + cWdy * t;
            double wlz = waz + cWdz * t;
            // 4t(1-t) is 0 at both ends and 1 at t=0.5, so both ends stay attached while the
            // middle takes the full sag.
            float sagT = 4.0f * t * (1.0f - t);
            wly -= fpSag * sagT;
            // 链节落在实心方块内时抬到方块顶面，避免插入世界
            int lbX = (int) Math.floor(wlx);
            int lbY = (int) Math.floor(wly);
            int lbZ = (int) Math.floor(wlz);
            // Example: a link at y=64.3 in a solid block whose floor is 64 moves to 65.05. Only
            // the block containing the link is tested.
            if (player.m_9236_().m_8055_(new BlockPos(lbX, lbY, lbZ)).m_280555_()) {
                wly = lbY + 1.05;
            }

            // 世界 → 相机空间
            float ox = (float)(wlx - camX);
            float oy = (float)(wly - camY);
            float oz = (float)(wlz - camZ);

            // Each link has its own m_85836_/m_85849_ pair, so one link's translation does not
            // carry into the next.
            poseStack.m_85836_();
            poseStack.m_252880_(ox, oy, oz);

            // Even links are tall in y and odd links are wide in x, so neighbours appear
            // interlocked; both are 0.08 deep in z.
            if (i % 2 == 0) {
                // 竖链链节
                SlownessCuffLayer.renderMapped3DBox(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, fadeAlpha,
                        0, 16, 2, 2, 2, -0.04f, 0.04f, -0.06f, 0.06f, -0.04f, 0.04f, false);
            } else {
                // 横链链节
                SlownessCuffLayer.renderMapped3DBox(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, fadeAlpha,
                        0, 16, 2, 2, 2, -0.06f, 0.06f, -0.04f, 0.04f, -0.04f, 0.04f, false);
            }

            poseStack.m_85849_();
        }

        // ===== 铁球渲染（球体 + 6 块尖刺板）=====
        float bdx = (float)(state.wbx - camX);
        float bdy = (float)(state.wby - camY);
        float bdz = (float)(state.wbz - camZ);

        poseStack.m_85836_();
        poseStack.m_252880_(bdx, bdy, bdz);

        // 球体：UV 起点 (0, 24)，6x6x6 像素
        SlownessCuffLayer.renderMapped3DBox(poseStack, vc, packedLight, redMult, greenMult, blueMult, fadeAlpha,
                0, 24, 6, 6, 6,
                -ballHalf, ballHalf, -ballHalf, ballHalf, -ballHalf, ballHalf, false);

        // -Y 方向尖刺（底部）
        SlownessCuffLayer.renderMapped3DBox(poseStack, vc, packedLight, redMult, greenMult, blueMult, fadeAlpha,
                0, 48, 4, 1, 4,
                -plateHalf, plateHalf, -SPIKE_OUT_OFFSET, -SPIKE_IN_OFFSET, -plateHalf, plateHalf, false);

        // +Y 方向尖刺（顶部）
        SlownessCuffLayer.renderMapped3DBox(poseStack, vc, packedLight, redMult, greenMult, blueMult, fadeAlpha,
                0, 48, 4, 1, 4,
                -plateHalf, plateHalf, SPIKE_IN_OFFSET, SPIKE_OUT_OFFSET, -plateHalf, plateHalf, false);

        // -X 方向尖刺
        SlownessCuffLayer.renderMapped3DBox(poseStack, vc, packedLight, redMult, greenMult, blueMult, fadeAlpha,
                0, 48, 4, 4, 1,
                -SPIKE_OUT_OFFSET, -SPIKE_IN_OFFSET, -plateHalf, plateHalf, -plateHalf, plateHalf, false);

        // +X 方向尖刺
        SlownessCuffLayer.renderMapped3DBox(poseStack, vc, packedLight, redMult, greenMult, blueMult, fadeAlpha,
                0, 48, 4, 4, 1,
                SPIKE_IN_OFFSET, SPIKE_OUT_OFFSET, -plateHalf, plateHalf, -plateHalf, plateHalf, false);

        // -Z 方向尖刺
        SlownessCuffLayer.renderMapped3DBox(poseStack, vc, packedLight, redMult, greenMult, blueMult, fadeAlpha,
                0, 48, 4, 4, 1,
                -plateHalf, plateHalf, -plateHalf, plateHalf, -SPIKE_OUT_OFFSET, -SPIKE_IN_OFFSET, false);

        // +Z 方向尖刺
        SlownessCuffLayer.renderMapped3DBox(poseStack, vc, packedLight, redMult, greenMult, blueMult, fadeAlpha,
                0, 48, 4, 4, 1,
                -plateHalf, plateHalf, -plateHalf, plateHalf, SPIKE_IN_OFFSET, SPIKE_OUT_OFFSET, false);

        poseStack.m_85849_();

        // This closes the outer m_85836_ opened before the link loop. The pairs must stay
        // balanced, or later drawing in this stage would inherit a shifted pose.
        poseStack.m_85849_();

        // 刷出第一人称缓冲区
        bufferSource.m_109912_(RenderType.m_110473_(SlownessCuffLayer.SLOWNESS_TEXTURE));
    }
}
