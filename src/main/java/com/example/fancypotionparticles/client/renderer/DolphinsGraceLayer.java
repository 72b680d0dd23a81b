/*
 * Draws an animated, tail-like chain of textured boxes onto a player model as a render layer.
 * Nothing is drawn unless a config toggle is on, two player checks pass and a MobEffects.f_19593_
 * instance is found. m_6494_ computes a fade from that instance's m_19557_ value and the config
 * alpha, blends idle and moving sine rotations by limb swing, then stacks five boxes as a hinged
 * chain under the transform of the parent model's f_102810_ part. renderMapped3DBox unwraps each
 * box into six UV-mapped faces, and drawQuad writes each face's four vertices into one shared
 * buffer.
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public class DolphinsGraceLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * UVs are scaled by 1/64 in renderMapped3DBox, so this image is read as a 64x64 pixel grid of
     * box unwraps.
     */
    public static final ResourceLocation DOLPHIN_TAIL_TEXTURE =
            new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_dolphin_grace.png");

    public DolphinsGraceLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> pRenderer) {
        super(pRenderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!FancyPotionParticlesConfig.ENABLE_DOLPHIN.get()) return;
        if (!player.m_21023_(MobEffects.f_19593_)) return;

        if (!player.m_20069_()) return;

        MobEffectInstance effect = player.m_21124_(MobEffects.f_19593_);
        // The instance is null-checked before m_19557_ is read, so a lookup that returns nothing
        // skips drawing instead of throwing.
        if (effect == null) return;
        int duration = effect.m_19557_();

        // Shrink and fade the tail out during the last 20 ticks of the effect
        float endScale = 1.0F;
        float endAlpha = 1.0F;
        // Example: duration 10 with partialTick 0.5 gives fade (20 - 10 + 0.5) / 20 = 0.525, so
        // scale and alpha are 0.475; at duration 0 with partialTick 1 the fade of 1.05 is clamped
        // to 1.
        if (duration >= 0 && duration <= 20) {
            float fade = (20.0F - duration + partialTick) / 20.0F;
            fade = Math.min(1.0F, Math.max(0.0F, fade));
            endScale = 1.0F - fade;
            endAlpha = 1.0F - fade;
        }
        // The config alpha is applied after the fade, so a config value of 0 also ends in the
        // early return below.
        endAlpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();

        if (endAlpha <= 0.0F) return;

        // One buffer for the tail texture is fetched once and shared by all five boxes.
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110473_(DOLPHIN_TAIL_TEXTURE));

        float idleSpeed = 0.08F;
        float movingSpeed = 0.45F;
        float animTime = ageInTicks * idleSpeed;
        float movementAnim = limbSwing * movingSpeed;
        // Clamping keeps the blend weights in 0..1 so the idle and moving weights always sum to
        // one.
        float speedFactor = Math.min(1.0F, Math.max(0.0F, limbSwingAmount));

        // Blend between the idle sway and the swimming stroke depending on movement speed
        float rotUpperIdle = (float) Math.sin(animTime) * 8.0F;
        float rotUpperMoving = (float) Math.sin(movementAnim) * 22.0F;
        // Example: speedFactor 0.5 gives half of the 8-degree idle sway plus half of the 22-degree
        // stroke.
        float rotUpper = rotUpperIdle * (1.0F - speedFactor) + rotUpperMoving * speedFactor;

        // The phase offsets of 0.75 and 1.5 make each later segment lag the one before, so the
        // motion travels down the tail as a wave.
        float rotLowerIdle = (float) Math.sin(animTime - 0.75F) * 12.0F;
        float rotLowerMoving = (float) Math.sin(movementAnim - 0.75F) * 30.0F;
        float rotLower = rotLowerIdle * (1.0F - speedFactor) + rotLowerMoving * speedFactor;

        float rotFinIdle = (float) Math.sin(animTime - 1.5F) * 8.0F;
        float rotFinMoving = (float) Math.sin(movementAnim - 1.5F) * 22.0F;
        float rotFin = rotFinIdle * (1.0F - speedFactor) + rotFinMoving * speedFactor;

        // The four m_85836_ calls are matched by four m_85849_ calls, the outermost pair closing
        // at the end of the method.
        poseStack.m_85836_();

        this.m_117386_().f_102810_.m_104299_(poseStack);

        // Scaling before the translations shrinks the offsets too, so a fading tail also draws in
        // toward the body pivot.
        poseStack.m_85841_(endScale, endScale, endScale);

        poseStack.m_252880_(0.0F, 0.65F, 0.0F);         poseStack.m_252781_(Axis.f_252529_.m_252977_(rotUpper));

        // Box extents are in sixteenths matching the texture sizes: 0.5625 is 9/16 and the z range
        // is 6/16 for an 8x9x6 box, which keeps texels square.
        float upY = 0.0F;
        float lwY = upY + 0.5625F;
        float hz1 = -3.0F / 16.0F;
        float hz2 = 3.0F / 16.0F;

        renderMapped3DBox(poseStack, buffer, packedLight, 1.0F, 1.0F, 1.0F, endAlpha, 0, 0, 8, 9, 6,
                -0.25F, 0.25F, upY, lwY,
                hz1, hz2, false);

        // The small 2x5x4 box gets its own pair so its offset and fixed 20-degree tilt stay out of
        // the lower segment's frame.
        poseStack.m_85836_();                 poseStack.m_252880_(0.0F, 0.125F, 0.15625F);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(20.0F));
        renderMapped3DBox(poseStack, buffer, packedLight, 1.0F, 1.0F, 1.0F, endAlpha, 28, 16, 2, 5, 4,
                -1.0F / 16.0F, 1.0F / 16.0F, 0.0F, 0.3125F,
                0.0F, 0.25F, false);
        // After the pair closes, the lower segment hinges at 0.5 inside the rotated frame of the
        // 0.5625-tall upper box, so the two overlap by 1/16 and the lower one swings on top of
        // rotUpper.
        poseStack.m_85849_();                 poseStack.m_252880_(0.0F, 0.5F, 0.0F);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(rotLower));
        renderMapped3DBox(poseStack, buffer, packedLight, 1.0F, 1.0F, 1.0F, endAlpha, 0, 16, 6, 8, 5,
                -3.0F / 16.0F, 3.0F / 16.0F, 0.0F, 0.5F,
                -2.5F / 16.0F, 2.5F / 16.0F, false);

        // The fin hinge sits 0.4375 down the 0.5-tall lower box, again overlapping by 1/16, and
        // inherits both earlier rotations.
        poseStack.m_252880_(0.0F, 0.4375F, 0.0F);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(rotFin));

        poseStack.m_85836_();
        // Each fin gets its own pair so the opposite yaws of -12 and 12 degrees do not stack; the
        // two boxes span -8/16..0 and 0..8/16 so they fan out from the centre line.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-12.0F));
        renderMapped3DBox(poseStack, buffer, packedLight, 1.0F, 1.0F, 1.0F, endAlpha, 0, 32, 8, 2, 5,
                -8.0F / 16.0F, 0.0F, 0.0F, 2.0F / 16.0F,
                -2.5F / 16.0F, 2.5F / 16.0F, false);
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(12.0F));
        renderMapped3DBox(poseStack, buffer, packedLight, 1.0F, 1.0F, 1.0F, endAlpha, 0, 32, 8, 2, 5,
                0.0F, 8.0F / 16.0F, 0.0F, 2.0F / 16.0F,
                -2.5F / 16.0F, 2.5F / 16.0F, false);
        poseStack.m_85849_();

        poseStack.m_85849_();         }

    // Draws a box using the standard box UV layout on a 64x64 texture
    private static void renderMapped3DBox(PoseStack poseStack, VertexConsumer buffer, int light,
                                          float r, float g, float b, float alpha,
                                          int texU, int texV, int sizeX, int sizeY, int sizeZ,
                                          float minX, float maxX, float minY, float maxY, float minZ, float maxZ, boolean mirror) {
        // All six faces share this one pose, so the caller must have its transforms applied before
        // calling.
        PoseStack.Pose pose = poseStack.m_85850_();

        float u = texU;
        float v = texV;
        float x = sizeX;
        float y = sizeY;
        float z = sizeZ;

        // Converts pixel positions on the 64x64 texture into 0..1 texture coordinates.
        float F = 1.0f / 64.0f;

        // Faces are laid out around the origin (u, v): example, origin (0, 0) with size 8x9x6 puts
        // the front at u 6..14, v 6..15, the back at u 20..28 and the side strips at u 0..6 and
        // 14..20.
        float uFrontMin = u + z;
        float uFrontMax = u + z + x;
        float vFrontMin = v + z;
        float vFrontMax = v + z + y;

        float uBackMin = u + z + x + z;
        float uBackMax = u + z + x + z + x;
        float vBackMin = v + z;
        float vBackMax = v + z + y;

        float uLeftMin = u + z + x;
        float uLeftMax = u + z + x + z;
        float vLeftMin = v + z;
        float vLeftMax = v + z + y;

        float uRightMin = u;
        float uRightMax = u + z;
        float vRightMin = v + z;
        float vRightMax = v + z + y;

        // The two y-facing faces use only a max v; their rows run from v to v + z, the depth strip
        // above the side faces.
        float uTopMin = u + z;
        float uTopMax = u + z + x;
        float vTopMax = v + z;

        float uBottomMin = u + z + x;
        float uBottomMax = u + z + x + x;
        float vBottomMax = v + z;

        // Mirroring swaps each horizontal min and max and exchanges the two side rectangles,
        // flipping the whole unwrap left to right.
        if (mirror) {
            float temp;

            temp = uLeftMin;
            uLeftMin = uRightMax;
            uRightMax = temp;

            temp = uLeftMax;
            uLeftMax = uRightMin;
            uRightMin = temp;

            temp = uTopMin;
            uTopMin = uTopMax;
            uTopMax = temp;

            temp = uBottomMin;
            uBottomMin = uBottomMax;
            uBottomMax = temp;

            temp = uFrontMin;
            uFrontMin = uFrontMax;
            uFrontMax = temp;

            temp = uBackMin;
            uBackMin = uBackMax;
            uBackMax = temp;
        }

        // The minY face takes the uTop rectangle, and its minZ edge samples row v + z; both
        // y-facing faces are drawn at 90 percent of the given alpha.
        drawQuad(pose, buffer, light, r, g, b, alpha * 0.9f,
                0.0f, -1.0f, 0.0f,
                minX, minY, minZ, uTopMin * F, (vTopMax - z + z) * F,
                maxX, minY, minZ, uTopMax * F, (vTopMax - z + z) * F,
                maxX, minY, maxZ, uTopMax * F, (vTopMax - z) * F,
                minX, minY, maxZ, uTopMin * F, (vTopMax - z) * F
        );

        drawQuad(pose, buffer, light, r, g, b, alpha * 0.9f,
                0.0f, 1.0f, 0.0f,
                minX, maxY, maxZ, uBottomMin * F, (vBottomMax - z + z) * F,
                maxX, maxY, maxZ, uBottomMax * F, (vBottomMax - z + z) * F,
                maxX, maxY, minZ, uBottomMax * F, (vBottomMax - z) * F,
                minX, maxY, minZ, uBottomMin * F, (vBottomMax - z) * F
        );

        // The four side faces use the full alpha and each passes its outward axis as the normal.
        drawQuad(pose, buffer, light, r, g, b, alpha,
                1.0f, 0.0f, 0.0f,
                maxX, maxY, maxZ, uRightMin * F, vRightMax * F,
                maxX, maxY, minZ, uRightMax * F, vRightMax * F,
                maxX, minY, minZ, uRightMax * F, vRightMin * F,
                maxX, minY, maxZ, uRightMin * F, vRightMin * F
        );

        drawQuad(pose, buffer, light, r, g, b, alpha,
                0.0f, 0.0f, 1.0f,
                minX, maxY, maxZ, uFrontMin * F, vFrontMax * F,
                maxX, maxY, maxZ, uFrontMax * F, vFrontMax * F,
                maxX, minY, maxZ, uFrontMax * F, vFrontMin * F,
                minX, minY, maxZ, uFrontMin * F, vFrontMin * F
        );

        drawQuad(pose, buffer, light, r, g, b, alpha,
                -1.0f, 0.0f, 0.0f,
                minX, maxY, minZ, uLeftMin * F, vLeftMax * F,
                minX, maxY, maxZ, uLeftMax * F, vLeftMax * F,
                minX, minY, maxZ, uLeftMax * F, vLeftMin * F,
                minX, minY, minZ, uLeftMin * F, vLeftMin * F
        );

        drawQuad(pose, buffer, light, r, g, b, alpha,
                0.0f, 0.0f, -1.0f,
                maxX, maxY, minZ, uBackMin * F, vBackMax * F,
                minX, maxY, minZ, uBackMax * F, vBackMax * F,
                minX, minY, minZ, uBackMax * F, vBackMin * F,
                maxX, minY, minZ, uBackMin * F, vBackMin * F
        );
    }

    /**
     * Writes the four corners in the given order with one shared colour, overlay, light and
     * normal; callers order corners so that each face keeps a consistent winding.
     */
    private static void drawQuad(PoseStack.Pose pose, VertexConsumer buffer, int light,
                                 float r, float g, float b, float alpha,
                                 float nx, float ny, float nz,
                                 float x1, float y1, float z1, float u1, float v1,
                                 float x2, float y2, float z2, float u2, float v2,
                                 float x3, float y3, float z3, float u3, float v3,
                                 float x4, float y4, float z4, float u4, float v4) {

        // Position and normal are passed through the pose's two matrices, so vertices arrive
        // already transformed and the coordinates given stay in local box space.
        buffer.m_252986_(pose.m_252922_(), x1, y1, z1).m_85950_(r, g, b, alpha).m_7421_(u1, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x2, y2, z2).m_85950_(r, g, b, alpha).m_7421_(u2, v2).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x3, y3, z3).m_85950_(r, g, b, alpha).m_7421_(u3, v3).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x4, y4, z4).m_85950_(r, g, b, alpha).m_7421_(u4, v4).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }
}
