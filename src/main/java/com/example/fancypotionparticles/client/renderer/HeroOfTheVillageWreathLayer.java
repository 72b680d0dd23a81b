/*
 * Draws a wreath with a ribbon on a player who has the MobEffects.f_19595_ effect, as a layer over
 * the player model. The main method checks the config and the effect, works out a fading alpha and
 * a tint from the amplifier, then takes a buffer for WREATH_TEXTURE and builds geometry in the
 * frame set up by the model's f_102808_. Frame bars, the knot and the streamers go through
 * renderSimpleBox, leaves go through renderLeaf, and both end in drawQuad, which emits four
 * vertices per face. Every m_85836_ on the shared pose stack is matched by an m_85849_ before the
 * method returns, so transforms from one piece never reach the next.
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

/**
 * Holds no per-player state: everything drawn is recomputed on each call from the player, the
 * effect instance and the config values.
 */
public class HeroOfTheVillageWreathLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * This one texture is shared by every piece, and each box or leaf picks its region only
     * through the UV values passed down.
     */
    public static final ResourceLocation WREATH_TEXTURE =
            new ResourceLocation("fancypotionparticles", "textures/particle/fancy_potion_hero_wreath.png");

    public HeroOfTheVillageWreathLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> pRenderer) {
        super(pRenderer);
    }

    /**
     * Returns before touching the pose stack when the hero option is off, the effect check fails,
     * or the final alpha is zero or less, so those paths draw nothing and leave the stack
     * unchanged.
     */
    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                        AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {

        if (!FancyPotionParticlesConfig.ENABLE_HERO.get()) return;
        if (!player.m_21023_(MobEffects.f_19595_)) return;

        float alpha = 1.0f;
        // A null instance is treated as amplifier 0, which gives the plain white tint below, and
        // it also skips the fade.
        MobEffectInstance instance = player.m_21124_(MobEffects.f_19595_);
        int amp = instance != null ? instance.m_19564_() : 0;

        // --- FADE OUT LOGIC ---
        if (instance != null && instance.m_19557_() >= 0 && instance.m_19557_() <= 20) {
            // In the last 20 ticks the value from m_19557_ counts down, so progress rises from 0
            // toward 1, and partialTick smooths it between ticks. Example: 10 remaining with
            // partialTick 0.5 gives (20 - 10 + 0.5) / 20 = 0.525, so alpha is 0.475.
            float progress = (20.0f - instance.m_19557_() + partialTick) / 20.0f;
            // The clamp keeps alpha within 0..1 even when partialTick pushes progress past 1 at 0
            // remaining: (20 + 0.5) / 20 = 1.025 becomes 1, so alpha is 0.
            progress = Math.min(1.0f, Math.max(0.0f, progress));
            alpha = 1.0f - progress;
        }
        // The config factor scales the alpha of every piece; with a factor of 0.5, the 0.475 above
        // becomes 0.2375.
        alpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();

        // Skips both the buffer request and the pose changes when nothing would be visible.
        if (alpha <= 0.0f) return;

        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110473_(WREATH_TEXTURE));

        poseStack.m_85836_();
        // All coordinates that follow are taken in whatever frame this call on the model's
        // f_102808_ leaves on the stack, so the wreath follows that part.
        this.m_117386_().f_102808_.m_104299_(poseStack);
        // Tilts the whole wreath, ribbon included, by -10 about Axis.f_252529_ before any geometry
        // is placed.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-10.0f));

        float r = 0.325f; // Radius around the head
        float y = -0.38f; // Y-level of the wreath
        // renderSimpleBox uses this to turn box extents into a UV span. For example, the 0.65-long
        // side bars cover about 0.254 of texture width.
        float scale = 25.0f / 64.0f; // 0.390625

        // --- Color calculation based on amp ---
        float lr = 1.0f, lg = 1.0f, lb = 1.0f; // Default: pure white
        // Amplifier 1 gives yellow, 2 or above gives green, and anything else (0 or negative)
        // stays white. The tint multiplies the frame's brown base and is used unchanged for
        // leaves, knot and streamers; for example, amp 1 makes the frame (0.3, 0.2125, 0).
        if (amp == 1) {
            lr = 1.0f; lg = 0.85f; lb = 0.0f; // Yellow
        } else if (amp >= 2) {
            lr = 0.0f; lg = 1.0f; lb = 0.4f; // Green
        }

        // --- 1. RENDER WREATH FRAME ---

        // -X Side
        renderSimpleBox(poseStack, buffer, packedLight, 0.3f * lr, 0.25f * lg, 0.15f * lb, alpha,
                -r, -r + 0.008f, y - 0.004f, y + 0.004f, -r, r,
                0.0f, 0.0f, scale);
        // +X Side
        renderSimpleBox(poseStack, buffer, packedLight, 0.3f * lr, 0.25f * lg, 0.15f * lb, alpha,
                r - 0.008f, r, y - 0.004f, y + 0.004f, -r, r,
                0.0f, 0.0f, scale);
        // -Z Side
        renderSimpleBox(poseStack, buffer, packedLight, 0.3f * lr, 0.25f * lg, 0.15f * lb, alpha,
                -r, r, y - 0.004f, y + 0.004f, -r, -r + 0.008f,
                0.0f, 0.0f, scale);
        // +Z Side (Leaves a gap)
        renderSimpleBox(poseStack, buffer, packedLight, 0.3f * lr, 0.25f * lg, 0.15f * lb, alpha,
                -r, -0.05f, y - 0.004f, y + 0.004f, r - 0.008f, r,
                0.0f, 0.0f, scale);
        // Second half of the +Z side: the two boxes stop at x = -0.05 and start at 0.05, leaving a
        // 0.1-wide gap. Every bar is 0.008 thick and 0.008 tall, centred on y.
        renderSimpleBox(poseStack, buffer, packedLight, 0.3f * lr, 0.25f * lg, 0.15f * lb, alpha,
                0.05f, r, y - 0.004f, y + 0.004f, r - 0.008f, r,
                0.0f, 0.0f, scale);

        // --- 2. RENDER LEAVES ---
        float age = player.f_19797_ + partialTick;

        // Left Cluster
        renderLeaf(poseStack, buffer, packedLight, -0.32f, y, -0.25f, 40, -15, 0, alpha, age, lr, lg, lb);
        // Left-cluster leaves sit just outside the -X bar, and their yaw falls from 40 toward 10
        // as they move toward +Z. The right cluster mirrors x, yaw and roll.
        renderLeaf(poseStack, buffer, packedLight, -0.33f, y, -0.1f, 30, -10, 0, alpha, age, lr, lg, lb);
        renderLeaf(poseStack, buffer, packedLight, -0.33f, y, 0.05f, 20, -10, 0, alpha, age, lr, lg, lb);
        renderLeaf(poseStack, buffer, packedLight, -0.3f, y, 0.2f, 10, -5, 0, alpha, age, lr, lg, lb);
        renderLeaf(poseStack, buffer, packedLight, -0.15f, y, 0.31f, -10, 0, 10, alpha, age, lr, lg, lb);

        // Right Cluster
        renderLeaf(poseStack, buffer, packedLight, 0.32f, y, -0.25f, -40, -15, 0, alpha, age, lr, lg, lb);
        renderLeaf(poseStack, buffer, packedLight, 0.33f, y, -0.1f, -30, -10, 0, alpha, age, lr, lg, lb);
        renderLeaf(poseStack, buffer, packedLight, 0.33f, y, 0.05f, -20, -10, 0, alpha, age, lr, lg, lb);
        renderLeaf(poseStack, buffer, packedLight, 0.3f, y, 0.2f, -10, -5, 0, alpha, age, lr, lg, lb);
        renderLeaf(poseStack, buffer, packedLight, 0.15f, y, 0.31f, 10, 0, -10, alpha, age, lr, lg, lb);

        // Front Twigs
        renderLeaf(poseStack, buffer, packedLight, -0.05f, y - 0.03f, -0.325f, 110, -30, 0, alpha, age, lr, lg, lb);
        // The twigs at x = ±0.05 sit 0.03 off the band at z = -0.325 with mirrored yaw of ±110.
        // The centre one, at yaw 180, sits slightly further out at -0.335.
        renderLeaf(poseStack, buffer, packedLight, 0.05f, y - 0.03f, -0.325f, -110, -30, 0, alpha, age, lr, lg, lb);
        renderLeaf(poseStack, buffer, packedLight, 0.0f, y, -0.335f, 180, -10, 0, alpha, age, lr, lg, lb);

        // --- 3. RENDER THE RIBBON & STREAMERS ---
        // The knot sits at the wreath's height just outside the -Z side, 0.01 beyond r.
        float rz = -r - 0.01f;

        // Main Ribbon Center Knot
        renderSimpleBox(poseStack, buffer, packedLight, lr, lg, lb, alpha,
                -0.03f, 0.03f, y - 0.03f, y + 0.03f, rz - 0.02f, rz,
                0.5f, 0.0f, scale);

        // Streamer sway calculation
        float speed = Math.min(1.0f, limbSwingAmount);
        // Sway grows with movement: limbSwingAmount, capped at 1, adds up to 0.25 on top of a
        // ±0.05 sine wobble. Standing still, the sway stays within ±0.05; at full speed with the
        // sine at 0, it is 0.25.
        float tailSwayX = (float) Math.sin(age * 0.12f) * 0.05f + (speed * 0.25f);
        // A slower frequency (0.1 against 0.12) lets the two sway motions drift out of phase.
        float tailSwayZ = (float) Math.cos(age * 0.1f) * 0.04f;

        // Left Streamer
        poseStack.m_85836_();
        // The left streamer starts 0.02 left of centre, 0.02 off the band in y, and 0.01 beyond
        // the knot's outer face at rz.
        poseStack.m_252880_(-0.02f, y + 0.02f, rz - 0.01f);
        poseStack.m_252781_(Axis.f_252529_.m_252961_(tailSwayX));
        // The -0.1 here and the +0.1 on the right streamer splay the pair apart by a fixed amount
        // on top of the shared sway.
        poseStack.m_252781_(Axis.f_252403_.m_252961_(tailSwayZ - 0.1f));

        // UV origin at U=0.5, V=0.25
        renderSimpleBox(poseStack, buffer, packedLight, lr, lg, lb, alpha,
                -0.015f, 0.0f, 0.0f, 0.18f, -0.005f, 0.005f,
                0.5f, 0.25f, scale);
        // Closes the left streamer's frame so its sway rotations don't carry into the right
        // streamer.
        poseStack.m_85849_();

        // Right Streamer
        poseStack.m_85836_();
        poseStack.m_252880_(0.02f, y + 0.02f, rz - 0.01f);
        poseStack.m_252781_(Axis.f_252529_.m_252961_(tailSwayX));
        poseStack.m_252781_(Axis.f_252403_.m_252961_(tailSwayZ + 0.1f));

        // UV origin at U=0.5, V=0.25
        renderSimpleBox(poseStack, buffer, packedLight, lr, lg, lb, alpha,
                0.0f, 0.015f, 0.0f, 0.18f, -0.005f, 0.005f,
                0.5f, 0.25f, scale);
        poseStack.m_85849_();

        // Matches the m_85836_ placed before the f_102808_ call, returning the stack to the state
        // the caller left it in.
        poseStack.m_85849_();
    }

    /**
     * Draws one leaf as a 0.12 × 0.03 × 0.20 box centred on (x, y, z), with every face sampling
     * the same texture rectangle. Each call wraps its transforms in its own m_85836_/m_85849_
     * pair, so leaves drawn one after another don't accumulate rotations.
     */
    private static void renderLeaf(PoseStack poseStack, VertexConsumer buffer, int light,
                                   float x, float y, float z, float yaw, float pitch, float roll,
                                   float alpha, float age, float lr, float lg, float lb) {
        poseStack.m_85836_();
        poseStack.m_252880_(x, y, z);

        // Zero angles are skipped. The order of yaw, pitch, then roll about Axis f_252436_,
        // f_252529_ and f_252403_ is fixed, and changing it changes the leaf's final orientation.
        if (yaw != 0) poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
        if (pitch != 0) poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));
        if (roll != 0) poseStack.m_252781_(Axis.f_252403_.m_252977_(roll));

        // The phase mixes in x and z so neighbouring leaves flutter out of step; for example, the
        // leaves at x = -0.32 and 0.32 differ in phase by 17.28. The amplitude is 0.06, and half
        // of it is also applied about the second axis.
        float flutter = (float) Math.sin(age * 0.22f + x * 27f + z * 31f) * 0.06f;
        poseStack.m_252781_(Axis.f_252403_.m_252961_(flutter));
        poseStack.m_252781_(Axis.f_252529_.m_252961_(flutter * 0.5f));

        float lx = 0.06f, ly = 0.015f, lz = 0.10f;
        float u1 = (5f / 64f), u2 = (13f / 64f);
        float v1 = (1f / 16f), v2 = (5f / 32f);

        // The pose is read only after every rotation has been applied, so all six quads share the
        // leaf's full transform.
        PoseStack.Pose pose = poseStack.m_85850_();
        drawQuad(pose, buffer, light, lr, lg, lb, alpha, 0, 0, 1, -lx, -ly, lz, u1, v2, lx, -ly, lz, u2, v2, lx, ly, lz, u2, v1, -lx, ly, lz, u1, v1);
        drawQuad(pose, buffer, light, lr, lg, lb, alpha, 0, 0, -1, lx, -ly, -lz, u1, v2, -lx, -ly, -lz, u2, v2, -lx, ly, -lz, u2, v1, lx, ly, -lz, u1, v1);
        drawQuad(pose, buffer, light, lr, lg, lb, alpha, 0, 1, 0, -lx, ly, -lz, u1, v1, lx, ly, -lz, u2, v1, lx, ly, lz, u2, v2, -lx, ly, lz, u1, v2);
        drawQuad(pose, buffer, light, lr, lg, lb, alpha, 0, -1, 0, -lx, -ly, lz, u1, v2, lx, -ly, lz, u2, v2, lx, -ly, -lz, u2, v1, -lx, -ly, -lz, u1, v1);
        drawQuad(pose, buffer, light, lr, lg, lb, alpha, -1, 0, 0, -lx, -ly, -lz, u1, v2, -lx, -ly, lz, u2, v2, -lx, ly, lz, u2, v1, -lx, ly, -lz, u1, v1);
        drawQuad(pose, buffer, light, lr, lg, lb, alpha, 1, 0, 0, lx, -ly, lz, u1, v2, lx, -ly, -lz, u2, v2, lx, ly, -lz, u2, v1, lx, ly, lz, u1, v1);

        poseStack.m_85849_();
    }

    /**
     * Draws an axis-aligned box from (x1, y1, z1) to (x2, y2, z2) as six faces, each with its own
     * outward normal. Every face's UV rectangle starts at (u1, v1) and spans the face's two edge
     * lengths times scale, so the faces overlap in the texture rather than being laid out
     * separately. Example: the knot's 0.06 × 0.06 front face spans about 0.0234 in both u and v
     * from (0.5, 0).
     */
    private static void renderSimpleBox(PoseStack poseStack, VertexConsumer buffer, int light,
                                        float r, float g, float b, float a,
                                        float x1, float x2, float y1, float y2, float z1, float z2,
                                        float u1, float v1, float scale) {
        PoseStack.Pose pose = poseStack.m_85850_();
        float dxScale = (x2 - x1) * scale;
        float dyScale = (y2 - y1) * scale;
        float dzScale = (z2 - z1) * scale;

        drawQuad(pose, buffer, light, r, g, b, a, 0, -1, 0, x1, y1, z1, u1, v1, x2, y1, z1, u1 + dxScale, v1, x2, y1, z2, u1 + dxScale, v1 + dzScale, x1, y1, z2, u1, v1 + dzScale);
        drawQuad(pose, buffer, light, r, g, b, a, 0, 1, 0, x1, y2, z2, u1, v1 + dzScale, x2, y2, z2, u1 + dxScale, v1 + dzScale, x2, y2, z1, u1 + dxScale, v1, x1, y2, z1, u1, v1);
        drawQuad(pose, buffer, light, r, g, b, a, 1, 0, 0, x2, y2, z2, u1, v1 + dyScale, x2, y2, z1, u1 + dzScale, v1 + dyScale, x2, y1, z1, u1 + dzScale, v1, x2, y1, z2, u1, v1);
        drawQuad(pose, buffer, light, r, g, b, a, 0, 0, 1, x1, y2, z2, u1, v1 + dyScale, x2, y2, z2, u1 + dxScale, v1 + dyScale, x2, y1, z2, u1 + dxScale, v1, x1, y1, z2, u1, v1);
        drawQuad(pose, buffer, light, r, g, b, a, -1, 0, 0, x1, y2, z1, u1, v1 + dyScale, x1, y2, z2, u1 + dzScale, v1 + dyScale, x1, y1, z2, u1 + dzScale, v1, x1, y1, z1, u1, v1);
        drawQuad(pose, buffer, light, r, g, b, a, 0, 0, -1, x2, y2, z1, u1, v1 + dyScale, x1, y2, z1, u1 + dxScale, v1 + dyScale, x1, y1, z1, u1 + dxScale, v1, x2, y1, z1, u1, v1);
    }

    /**
     * Emits the four corners in the order given, each with the same colour, overlay constant,
     * light and normal. The caller must supply the winding and a UV for each corner.
     */
    private static void drawQuad(PoseStack.Pose pose, VertexConsumer buffer, int light,
                                 float r, float g, float b, float a,
                                 float nx, float ny, float nz,
                                 float x1, float y1, float z1, float u1, float v1,
                                 float x2, float y2, float z2, float u2, float v2,
                                 float x3, float y3, float z3, float u3, float v3,
                                 float x4, float y4, float z4, float u4, float v4) {
        buffer.m_252986_(pose.m_252922_(), x1, y1, z1).m_85950_(r, g, b, a).m_7421_(u1, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x2, y2, z2).m_85950_(r, g, b, a).m_7421_(u2, v2).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x3, y3, z3).m_85950_(r, g, b, a).m_7421_(u3, v3).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        buffer.m_252986_(pose.m_252922_(), x4, y4, z4).m_85950_(r, g, b, a).m_7421_(u4, v4).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }
}
