/*
 * Draws two balloons on wavy strings in first person while the local player has a given mob
 * effect, once per frame after entities are drawn. The balloon positions come from a per-player
 * state in LevitationBalloonPhysics, which keeps previous and current positions that are blended
 * by the frame's partial tick. Fixed hand points are built from the camera's front, right and up
 * vectors. Each string is then posed from its hand point toward its balloon and drawn as five
 * short boxes, followed by a knot and a balloon. All boxes go to one buffer bound to a single
 * texture, and renderMapped3DBox passes each face to drawQuad.
 */
package com.example.fancypotionparticles.client.event;

import com.example.fancypotionparticles.client.renderer.LevitationBalloonsLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fancypotionparticles", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class LevitationFirstPersonRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages each frame; without this check the balloons would be
        // drawn more than once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;

        Minecraft mc = Minecraft.m_91087_();
        // Only render in first person
        if (mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) return;

        LocalPlayer player = mc.f_91074_;
        // There is no local player until a world is loaded.
        if (player == null) return;

        // The checked effect gates all drawing, so the balloons vanish as soon as the effect ends.
        if (!player.m_21023_(MobEffects.f_19620_)) return;

        // The state is looked up by the player's id and owned by the physics class; until it is
        // initialized its prev and current fields do not yet hold balloon positions.
        LevitationBalloonPhysics.PhysicsState state = LevitationBalloonPhysics.STATE_MAP.get(player.m_20148_());
        if (state == null || !state.initialized) return;

        // Fraction of the way from the last game tick to the next one, in the range 0 to 1, used
        // below to blend positions and to advance the wave time.
        float partialTick = event.getPartialTick();

        // Camera position
        Vec3 cameraPos = event.getCamera().m_90583_();
        // The camera position is the origin for everything drawn here: every translation below
        // subtracts it, so vertices are given relative to the camera.
        double cX = cameraPos.f_82479_;
        double cY = cameraPos.f_82480_;
        double cZ = cameraPos.f_82481_;

        float yaw = player.m_146908_();
        float pitch = player.m_146909_();
        
        // Basic forward and right vector calculation
        double yawRad = yaw * (Math.PI / 180.0);
        // Yaw and pitch come in degrees.
        double pitchRad = pitch * (Math.PI / 180.0);

        double cosYaw = Math.cos(yawRad);
        double sinYaw = Math.sin(yawRad);
        double cosPitch = Math.cos(pitchRad);
        double sinPitch = Math.sin(pitchRad);

        // Front vector (where the camera is looking)
        double fX = -sinYaw * cosPitch;
        // Positive pitch looks down, so the front vector's Y component is minus sin(pitch).
        double fY = -sinPitch;
        double fZ = cosYaw * cosPitch;

        // Right vector (+ means right, - means left)
        double rX = -cosYaw;
        // The right vector stays horizontal whatever the pitch.
        double rY = 0;
        double rZ = -sinYaw;

        // Up vector
        double uX = -sinYaw * sinPitch;
        // This up vector is at right angles to the front vector: their dot product sums to zero
        // for any yaw and pitch.
        double uY = cosPitch;
        double uZ = cosYaw * sinPitch;

        // = Right point (1st person) =
        double rFwd = 0.35;
        double rSide = 0.35;
        double rDown = -0.45;
        // Example at yaw 0 and pitch 0: front is (0,0,1), right is (-1,0,0) and up is (0,1,0), so
        // the right hand point is the camera plus (-0.35, -0.45, 0.35).
        double rightAttachX = cX + fX * rFwd + rX * rSide + uX * rDown;
        double rightAttachY = cY + fY * rFwd + rY * rSide + uY * rDown;
        double rightAttachZ = cZ + fZ * rFwd + rZ * rSide + uZ * rDown;

        // = Left point (1st person) =
        double lFwd = 0.35;
        // Only the sign of the side offset differs from the right point, which mirrors it across
        // the view direction.
        double lSide = -0.35;
        double lDown = -0.45;
        double leftAttachX = cX + fX * lFwd + rX * lSide + uX * lDown;
        double leftAttachY = cY + fY * lFwd + rY * lSide + uY * lDown;
        double leftAttachZ = cZ + fZ * lFwd + rZ * lSide + uZ * lDown;

        // Interpolate between previous and current physics tick for perfect smoothness
        double renderRbx = Mth.m_14139_(partialTick, state.prevRbx, state.rbx);
        double renderRby = Mth.m_14139_(partialTick, state.prevRby, state.rby);
        double renderRbz = Mth.m_14139_(partialTick, state.prevRbz, state.rbz);

        double renderLbx = Mth.m_14139_(partialTick, state.prevLbx, state.lbx);
        double renderLby = Mth.m_14139_(partialTick, state.prevLby, state.lby);
        double renderLbz = Mth.m_14139_(partialTick, state.prevLbz, state.lbz);

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        // Both strings, knots and balloons share one texture, so a single vertex consumer serves
        // every box below.
        VertexConsumer builder = bufferSource.m_6299_(RenderType.m_110473_(LevitationBalloonsLayer.LEVITATION_TEXTURE));

        // Elements brightness
        int packedLight = LightTexture.m_109885_(15, 15); // Full bright

        // ==========================================
        // RENDER RIGHT BALLOON / STRING
        // ==========================================
        float dx = (float) (renderRbx - rightAttachX);
        float dy = (float) (renderRby - rightAttachY);
        float dz = (float) (renderRbz - rightAttachZ);
        
        // This is the straight length from the hand point to the interpolated balloon.
        float distRight = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Clamping keeps the divisions by distRight finite when the balloon sits on the hand
        // point, and keeps dy/distRight inside the acos range.
        if (distRight < 0.01f) distRight = 0.01f;

        poseStack.m_85836_();
        // The push here is undone by the pop after the balloon, so the string frame does not leak
        // into the left balloon.
        poseStack.m_85837_(rightAttachX - cX, rightAttachY - cY, rightAttachZ - cZ);
        
        // Pitch and yaw to point the string from hand to balloon
        float dyNorm = dy / distRight;
        // Rotating by yaw about Y and then by pitch about X turns local +Y into (dx, dy,
        // dz)/distRight. After this step each string piece, the knot and the balloon only need
        // offsets along local Y.
        float pitchAngle = (float) Math.acos(dyNorm);
        float yawAngle = (float) Math.atan2(dx, dz);
        poseStack.m_252781_(Axis.f_252436_.m_252961_(yawAngle));
        poseStack.m_252781_(Axis.f_252529_.m_252961_(pitchAngle));

        // Tick count plus the partial tick gives a wave time that advances smoothly; the wave
        // phase moves 0.15 radians per tick.
        float time = player.f_19797_ + partialTick;
        int segs = 5;
        // Each of the five pieces covers an equal share of the straight length.
        float segLen = distRight / segs;

        // Draw modeled string (string with waves/flapping)
        float prevFlapX = 0, prevFlapZ = 0;
        for (int i = 0; i < segs; i++) {
            float iCur = i + 1.0f;
            // The envelope iCur/segs*(segs-iCur) gives 0.8, 1.2, 1.2, 0.8 and 0 for nodes 1 to 5.
            // Scaled by 0.015, this sideways offset peaks near 0.018 and is zero at the last node.
            // Node 0 also starts at zero offset, so both ends stay pinned to the straight axis.
            float pathWaveX = (float) Math.sin(time * 0.15f - iCur * 0.4f) * 0.015f * (iCur / segs * (segs - iCur));
            float pathWaveZ = (float) Math.cos((time * 0.15f - iCur * 0.4f) * 0.9f) * 0.015f * (iCur / segs * (segs - iCur));
            
            // Facing direction between current node and previous node
            float nx = pathWaveX - prevFlapX;
            // Each piece runs from the previous node to this node, one segment length higher along
            // local Y.
            float ny = segLen;
            float nz = pathWaveZ - prevFlapZ;
            // This is the piece's true length. The box is drawn 0.002 longer so that neighbouring
            // pieces overlap slightly.
            float nDist = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);

            poseStack.m_85836_();
            poseStack.m_252880_(prevFlapX, i * segLen, prevFlapZ);
            
            // The same yaw-then-pitch trick aims this piece's local +Y from the previous node to
            // the current node.
            float nPitch = (float) Math.acos(ny / nDist);
            float nYaw = (float) Math.atan2(nx, nz);
            poseStack.m_252781_(Axis.f_252436_.m_252961_(nYaw));
            poseStack.m_252781_(Axis.f_252529_.m_252961_(nPitch));

            // Draw a slim 3D narrow box (string piece)
            renderMapped3DBox(poseStack, builder, packedLight, 1.0f, 1.0f, 1.0f, 1.0f,
                    0, 48, 1, 2, 1, -0.0125f, 0.0125f, 0f, nDist + 0.002f, -0.0125f, 0.0125f, false, 64f, 64f);

            // Popping after each piece returns the pose to the string frame, so the next piece's
            // translation is measured from the hand point again.
            poseStack.m_85849_();
            prevFlapX = pathWaveX;
            prevFlapZ = pathWaveZ;
        }

        // Knot
        poseStack.m_252880_(0, distRight, 0);
        // After the loop the pose is back at the hand point. Moving distRight along the axis
        // reaches the balloon position, where the last node's zero offset puts the string's end.
        // The knot is 2 texels across, 0.125 blocks at 1/16 per texel.
        renderMapped3DBox(poseStack, builder, packedLight, 1.0f, 1.0f, 1.0f, 1.0f,
                0, 32, 2, 2, 2, -0.0625f, 0.0625f, 0f, 0.125f, -0.0625f, 0.0625f, false, 64f, 64f);

        // Balloon
        poseStack.m_252880_(0, 0.125f, 0);
        // Set on top of the 0.125-tall knot, the balloon box is 6x7x6 texels, or 0.375 by 0.4375
        // by 0.375 blocks.
        renderMapped3DBox(poseStack, builder, packedLight, 1.0f, 1.0f, 1.0f, 1.0f,
                0, 0, 6, 7, 6, -0.1875f, 0.1875f, 0f, 0.4375f, -0.1875f, 0.1875f, false, 64f, 64f);

        // Must match the push above; an unbalanced stack would corrupt later rendering in this
        // stage.
        poseStack.m_85849_();


        // ==========================================
        // RENDER LEFT BALLOON / STRING
        // ==========================================
        float ldx = (float) (renderLbx - leftAttachX);
        // The left string repeats the right-side steps with its own hand point and balloon. Only
        // the knot and balloon texture regions differ.
        float ldy = (float) (renderLby - leftAttachY);
        float ldz = (float) (renderLbz - leftAttachZ);

        float distLeft = (float) Math.sqrt(ldx * ldx + ldy * ldy + ldz * ldz);
        if (distLeft < 0.01f) distLeft = 0.01f;

        poseStack.m_85836_();
        // Again the translation is relative to the camera; it is matched by the pop after the left
        // balloon.
        poseStack.m_85837_(leftAttachX - cX, leftAttachY - cY, leftAttachZ - cZ);

        // Pitch and yaw for left string
        float ldyNorm = ldy / distLeft;
        float pitchAngleL = (float) Math.acos(ldyNorm);
        float yawAngleL = (float) Math.atan2(ldx, ldz);
        poseStack.m_252781_(Axis.f_252436_.m_252961_(yawAngleL));
        poseStack.m_252781_(Axis.f_252529_.m_252961_(pitchAngleL));

        // This uses the same wave time and envelope as the right string, so both strings sway in
        // step.
        float lTime = player.f_19797_ + partialTick;
        int lSegs = 5;
        float lSegLen = distLeft / lSegs;

        float lPrevFlapX = 0, lPrevFlapZ = 0;
        for (int i = 0; i < lSegs; i++) {
            float iCur = i + 1.0f;
            float pathWaveX = (float) Math.sin(lTime * 0.15f - iCur * 0.4f) * 0.015f * (iCur / lSegs * (lSegs - iCur));
            float pathWaveZ = (float) Math.cos((lTime * 0.15f - iCur * 0.4f) * 0.9f) * 0.015f * (iCur / lSegs * (lSegs - iCur));

            float nx = pathWaveX - lPrevFlapX;
            float ny = lSegLen;
            float nz = pathWaveZ - lPrevFlapZ;
            float nDist = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);

            poseStack.m_85836_();
            poseStack.m_252880_(lPrevFlapX, i * lSegLen, lPrevFlapZ);

            float nPitch = (float) Math.acos(ny / nDist);
            float nYaw = (float) Math.atan2(nx, nz);
            poseStack.m_252781_(Axis.f_252436_.m_252961_(nYaw));
            poseStack.m_252781_(Axis.f_252529_.m_252961_(nPitch));

            renderMapped3DBox(poseStack, builder, packedLight, 1.0f, 1.0f, 1.0f, 1.0f,
                    0, 48, 1, 2, 1, -0.0125f, 0.0125f, 0f, nDist + 0.002f, -0.0125f, 0.0125f, false, 64f, 64f);

            poseStack.m_85849_();
            lPrevFlapX = pathWaveX;
            lPrevFlapZ = pathWaveZ;
        }

        // Left knot (UV at X=8)
        poseStack.m_252880_(0, distLeft, 0);
        // The left knot uses the texture region 8 texels to the right of the right knot's.
        renderMapped3DBox(poseStack, builder, packedLight, 1.0f, 1.0f, 1.0f, 1.0f,
                8, 32, 2, 2, 2, -0.0625f, 0.0625f, 0f, 0.125f, -0.0625f, 0.0625f, false, 64f, 64f);

        // Left balloon
        poseStack.m_252880_(0, 0.125f, 0);
        // The left balloon uses the texture row at v 16; the right balloon's row is at v 0.
        renderMapped3DBox(poseStack, builder, packedLight, 1.0f, 1.0f, 1.0f, 1.0f,
                0, 16, 6, 7, 6, -0.1875f, 0.1875f, 0f, 0.4375f, -0.1875f, 0.1875f, false, 64f, 64f);

        // This leaves the pose stack as the event supplied it.
        poseStack.m_85849_();
    }

    /**
     * Renders a true 3D box with custom UV mapped textures
     */
    private static void renderMapped3DBox(PoseStack poseStack, VertexConsumer builder, int light,
                                          float r, float g, float b, float a,
                                          int u, int v, int sizeX, int sizeY, int sizeZ,
                                          float minX, float maxX, float minY, float maxY, float minZ, float maxZ,
                                          boolean mirror, float texWidth, float texHeight) {
        // This takes the top entry only: both drawing methods transform vertices by the pose but
        // never push or pop.
        PoseStack.Pose pose = poseStack.m_85850_();

        // Calculate UVs
        float uc = u;
        float vc = v;

        // Side faces lie in one row below a strip sizeZ tall, from left to right: +X face, +Z
        // face, -X face, -Z face. For the balloon (u 0, sizes 6,7,6) they cover u 0-6, 6-12, 12-18
        // and 18-24, over v 6 to 13.
        float uR_start = uc, uR_end = uc + sizeZ;
        float uF_start = uc + sizeZ, uF_end = uc + sizeZ + sizeX;
        float uL_start = uc + sizeZ + sizeX, uL_end = uc + sizeZ + sizeX + sizeZ;
        float uRear_start = uc + sizeZ + sizeX + sizeZ, uRear_end = uc + sizeZ + sizeX + sizeZ + sizeX;
        
        // The strip above the side row holds the two Y faces. For the balloon, the quad at minY
        // uses u 6-12 and the quad at maxY uses u 12-18, over v 0 to 6.
        float uT_start = uc + sizeZ, uT_end = uc + sizeZ + sizeX;
        float uB_start = uc + sizeZ + sizeX, uB_end = uc + sizeZ + 2 * sizeX;

        // Mirroring swaps the +X and -X regions and flips the u direction of every other face.
        // Every call in this class passes false.
        if (mirror) {
            float tmp;
            tmp = uR_start; uR_start = uL_end; uL_end = tmp;
            tmp = uR_end; uR_end = uL_start; uL_start = tmp;
            
            tmp = uF_start; uF_start = uF_end; uF_end = tmp;
            tmp = uRear_start; uRear_start = uRear_end; uRear_end = tmp;
            tmp = uT_start; uT_start = uT_end; uT_end = tmp;
            tmp = uB_start; uB_start = uB_end; uB_end = tmp;
        }

        // Top face
        drawQuad(pose, builder, light, r, g, b, a * 0.9f, 0, -1, 0,
                minX, minY, minZ, uT_start / texWidth, (vc + sizeZ) / texHeight,
                maxX, minY, minZ, uT_end / texWidth, (vc + sizeZ) / texHeight,
                maxX, minY, maxZ, uT_end / texWidth, vc / texHeight,
                minX, minY, maxZ, uT_start / texWidth, vc / texHeight);

        // Bottom face
        drawQuad(pose, builder, light, r, g, b, a * 0.9f, 0, 1, 0,
                minX, maxY, maxZ, uB_start / texWidth, (vc + sizeZ) / texHeight,
                maxX, maxY, maxZ, uB_end / texWidth, (vc + sizeZ) / texHeight,
                maxX, maxY, minZ, uB_end / texWidth, vc / texHeight,
                minX, maxY, minZ, uB_start / texWidth, vc / texHeight);

        // Right face
        drawQuad(pose, builder, light, r, g, b, a, 1, 0, 0,
                maxX, maxY, maxZ, uR_start / texWidth, (vc + sizeZ + sizeY) / texHeight,
                maxX, maxY, minZ, uR_end / texWidth, (vc + sizeZ + sizeY) / texHeight,
                maxX, minY, minZ, uR_end / texWidth, (vc + sizeZ) / texHeight,
                maxX, minY, maxZ, uR_start / texWidth, (vc + sizeZ) / texHeight);

        // Front face
        drawQuad(pose, builder, light, r, g, b, a, 0, 0, 1,
                minX, maxY, maxZ, uF_start / texWidth, (vc + sizeZ + sizeY) / texHeight,
                maxX, maxY, maxZ, uF_end / texWidth, (vc + sizeZ + sizeY) / texHeight,
                maxX, minY, maxZ, uF_end / texWidth, (vc + sizeZ) / texHeight,
                minX, minY, maxZ, uF_start / texWidth, (vc + sizeZ) / texHeight);

        // Left face
        drawQuad(pose, builder, light, r, g, b, a, -1, 0, 0,
                minX, maxY, minZ, uL_start / texWidth, (vc + sizeZ + sizeY) / texHeight,
                minX, maxY, maxZ, uL_end / texWidth, (vc + sizeZ + sizeY) / texHeight,
                minX, minY, maxZ, uL_end / texWidth, (vc + sizeZ) / texHeight,
                minX, minY, minZ, uL_start / texWidth, (vc + sizeZ) / texHeight);

        // Back face
        drawQuad(pose, builder, light, r, g, b, a, 0, 0, -1,
                maxX, maxY, minZ, uRear_start / texWidth, (vc + sizeZ + sizeY) / texHeight,
                minX, maxY, minZ, uRear_end / texWidth, (vc + sizeZ + sizeY) / texHeight,
                minX, minY, minZ, uRear_end / texWidth, (vc + sizeZ) / texHeight,
                maxX, minY, minZ, uRear_start / texWidth, (vc + sizeZ) / texHeight);
    }

    /**
     * Sends the four corners to the consumer in the order given, each with the same colour, normal
     * and light. Positions go through the pose matrix and the normal through its normal matrix.
     * The no-overlay constant is used for every vertex.
     */
    private static void drawQuad(PoseStack.Pose pose, VertexConsumer builder, int light, float r, float g, float b, float a,
                                 float nx, float ny, float nz,
                                 float x1, float y1, float z1, float u1, float v1,
                                 float x2, float y2, float z2, float u2, float v2,
                                 float x3, float y3, float z3, float u3, float v3,
                                 float x4, float y4, float z4, float u4, float v4) {
        Matrix4f matrix = pose.m_252922_();
        // The normal needs its own matrix so that face normals follow the pose's rotations.
        Matrix3f normalMatrix = pose.m_252943_();

        // The call order of position, colour, UV, overlay, light and normal is kept the same in
        // all four lines.
        builder.m_252986_(matrix, x1, y1, z1).m_85950_(r, g, b, a).m_7421_(u1, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normalMatrix, nx, ny, nz).m_5752_();
        builder.m_252986_(matrix, x2, y2, z2).m_85950_(r, g, b, a).m_7421_(u2, v2).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normalMatrix, nx, ny, nz).m_5752_();
        builder.m_252986_(matrix, x3, y3, z3).m_85950_(r, g, b, a).m_7421_(u3, v3).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normalMatrix, nx, ny, nz).m_5752_();
        builder.m_252986_(matrix, x4, y4, z4).m_85950_(r, g, b, a).m_7421_(u4, v4).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normalMatrix, nx, ny, nz).m_5752_();
    }
}
