/*
 * Draws textured boxes built from two block sprites onto a player model while the config flag is
 * on and the player has the effect keyed by MobEffects.f_19607_. The overriding method turns the
 * effect's remaining count into a fade alpha and a drift distance, and turns ageInTicks into two
 * sine values. It applies the body transform and then each arm transform on the shared PoseStack,
 * calling renderBoxSprite for each piece. renderBoxSprite splits a box into six faces through
 * drawQuad, which writes four vertices per face into the one VertexConsumer taken from
 * bufferSource.
 */
package com.example.fancypotionparticles.client.renderer;

import com.example.fancypotionparticles.config.FancyPotionParticlesConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Render layer for fire resistance: obsidian pieces with a pulsing magma glow
 * attached to the player's body and arms. During the last second of the
 * effect the pieces fade out and drift outward.
 */
public class FireResistanceObsidianLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public FireResistanceObsidianLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> pRenderer) {
        super(pRenderer);
    }

    /**
     * No state is kept between calls: the sprites, the consumer and every offset are recomputed
     * each time, from the player, the config values, partialTick and ageInTicks.
     */
    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
            AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
            float partialTick, float ageInTicks, float netHeadYaw, float netHeadPitch) {
        // The three exits here come before any PoseStack call, so returning early leaves the stack
        // untouched. They cover a disabled flag, a failed check at 40, or a null instance at 41.
        if (!FancyPotionParticlesConfig.ENABLE_FIRE_RESISTANCE.get()) return;
        if (!player.m_21023_(MobEffects.f_19607_)) return;
        MobEffectInstance effect = player.m_21124_(MobEffects.f_19607_);
        if (effect == null) return;

        int left = effect.m_19557_();
        float alpha = 1.0f;
        float drop = 0.0f;
        // Only a count from 0 to 20 inclusive starts the fade; any other count keeps alpha 1 and
        // drop 0, leaving the pieces at rest. Example: left = 10 and partialTick = 0.5 give
        // progress (10 + 0.5) / 20 = 0.525, alpha 0.475 and drop 0.063.
        if (left >= 0 && left <= 20) {
            // Fade out and drift over the last second (20 ticks)
            float progress = Math.min(1.0f, ((20.0f - left) + partialTick) / 20.0f);
            // At left = 0 with partialTick near 1 the raw progress would be about 1.05; Math.min
            // caps it at 1, so alpha ends at 0 rather than going negative.
            alpha = 1.0f - progress;
            drop = 0.12f * progress;
        }
        // The configured base alpha scales the fade, e.g. 0.475 × 0.8 = 0.38. A base of 0, or a
        // finished fade, leaves alpha at 0 and the check below skips all drawing.
        alpha *= FancyPotionParticlesConfig.BASE_MODEL_ALPHA.get().floatValue();
        if (alpha <= 0.0f) return;

        // magma swings between 0.1 and 1.0 over about 2π / 0.12 ≈ 52 ticks. It tints all three
        // color channels of every magma piece, so those pulse while obsidian pieces stay at white
        // 1.0.
        float magma = 0.55f + 0.45f * (float) Math.sin(ageInTicks * 0.12f);
        // breath has amplitude 0.003 and a period of about 105 ticks. Only the front group's Z
        // offset uses it, and unlike drop it runs for the whole effect, not just the fade.
        float breath = 0.003f * (float) Math.sin(ageInTicks * 0.06f);

        // Both sprites come from the same atlas that keys the render type at 62, which lets every
        // obsidian and magma box share one VertexConsumer.
        Function<ResourceLocation, TextureAtlasSprite> atlas = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_);
        TextureAtlasSprite obsidian = atlas.apply(new ResourceLocation("minecraft", "block/obsidian"));
        TextureAtlasSprite magmaSprite = atlas.apply(new ResourceLocation("minecraft", "block/magma"));
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_110470_(InventoryMenu.f_39692_));
        int fullBright = 0xF000F0; // emissive glow for magma pieces

        // This opening call is matched by the pop at 131. The upper, front and back groups share
        // the body transform and each wraps its own offset in a nested pair, so their drifts do
        // not add up.
        poseStack.m_85836_();
        // Follow the model's body part transform.
        m_117386_().f_102810_.m_104299_(poseStack);

        // ---- Upper pieces -------------------------
        poseStack.m_85836_();
        // At full fade drop is 0.12, so this lift reaches 0.036.
        poseStack.m_85837_(0.0, drop * 0.3, 0.0); // Rises while fading
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                -0.1705f, 0.1705f, 0.64f, 0.71f, -0.135f, 0.135f);
        // This piece and the magma one below also extend their front Z bound by drop * 0.5, so
        // they grow toward -Z while the group rises.
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                -0.05f, 0.05f, 0.62f, 0.73f, -0.150f - drop * 0.5f, -0.134f);
        // Magma pieces pass fullBright in place of packedLight and the pulsing magma value as
        // their tint; every group uses this same split between magma and obsidian calls.
        renderBoxSprite(poseStack, vc, fullBright, magma, magma, magma, alpha, magmaSprite,
                -0.02f, 0.02f, 0.65f, 0.70f, -0.153f - drop * 0.5f, -0.149f);
        poseStack.m_85849_();

        // ---- Front pieces (-Z)
        poseStack.m_85836_();
        // Moves forward while fading, plus a small breathing motion.
        poseStack.m_85837_(0.0, -drop * 0.1, -drop - breath);
        // Front pieces span Z from about -0.153 to -0.128, and at full fade the group sits 0.12 +
        // breath further toward -Z. The magma strips at 86 and 88 lie at -0.132 to -0.128, nearer
        // the body than the obsidian plates.
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                -0.16f, 0.16f, 0.060f, 0.100f, -0.142f, -0.132f);
        renderBoxSprite(poseStack, vc, fullBright, magma, magma, magma, alpha, magmaSprite,
                -0.02f, 0.02f, 0.200f, 0.260f, -0.132f, -0.128f);
        renderBoxSprite(poseStack, vc, fullBright, magma, magma, magma, alpha, magmaSprite,
                -0.01f, 0.01f, 0.260f, 0.320f, -0.132f, -0.128f);
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                0.120f, 0.180f, 0.060f, 0.200f, -0.142f, -0.132f);
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                -0.180f, -0.120f, 0.060f, 0.200f, -0.142f, -0.132f);
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                0.020f, 0.170f, 0.100f, 0.220f, -0.145f, -0.135f);
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                -0.170f, -0.020f, 0.100f, 0.220f, -0.145f, -0.135f);
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                0.020f, 0.160f, 0.220f, 0.340f, -0.149f, -0.139f);
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                -0.160f, -0.020f, 0.220f, 0.340f, -0.149f, -0.139f);
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                -0.080f, 0.080f, 0.340f, 0.440f, -0.153f, -0.143f);
        poseStack.m_85849_();

        // ---- Back pieces (+Z), moving backward while fading
        poseStack.m_85836_();
        // The back group moves by +drop in Z, mirroring the front group's -drop, but it has no
        // breath term.
        poseStack.m_85837_(0.0, -drop * 0.1, drop);
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                -0.040f, 0.040f, 0.080f, 0.160f, 0.140f, 0.155f);
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                -0.050f, 0.050f, 0.180f, 0.260f, 0.142f, 0.157f);
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                -0.050f, 0.050f, 0.280f, 0.360f, 0.144f, 0.159f);
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                -0.040f, 0.040f, 0.380f, 0.480f, 0.146f, 0.161f);
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                -0.150f, 0.150f, 0.130f, 0.180f, 0.135f, 0.145f);
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                -0.140f, 0.140f, 0.240f, 0.290f, 0.137f, 0.147f);
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                -0.120f, 0.120f, 0.350f, 0.400f, 0.139f, 0.149f);
        // These magma strips sit at Z 0.128 to 0.132, inside the obsidian plates that start at
        // 0.135, at heights between the obsidian bands.
        renderBoxSprite(poseStack, vc, fullBright, magma, magma, magma, alpha, magmaSprite,
                -0.020f, 0.020f, 0.160f, 0.180f, 0.128f, 0.132f);
        renderBoxSprite(poseStack, vc, fullBright, magma, magma, magma, alpha, magmaSprite,
                -0.020f, 0.020f, 0.260f, 0.280f, 0.128f, 0.132f);
        renderBoxSprite(poseStack, vc, fullBright, magma, magma, magma, alpha, magmaSprite,
                -0.020f, 0.020f, 0.360f, 0.380f, 0.128f, 0.132f);
        poseStack.m_85849_();

        poseStack.m_85849_(); // Pop body transform

        // ---- Left arm pieces, moving outward (+X) while fading
        poseStack.m_85836_();
        // The arm groups open after the body pop, so each starts from the entry pose and takes
        // only its own arm transform. The drop offset that follows is therefore along that arm's
        // local X.
        m_117386_().f_102812_.m_104299_(poseStack);
        poseStack.m_85837_(drop, 0.0, 0.0);
        renderBoxSprite(poseStack, vc, fullBright, magma, magma, magma, alpha, magmaSprite,
                -0.110f, 0.130f, 0.040f, 0.060f, -0.135f, 0.135f);
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                -0.120f, 0.150f, -0.080f, 0.040f, -0.140f, 0.140f);
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                -0.120f, 0.140f, 0.060f, 0.160f, -0.138f, 0.138f);
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                0.141f, 0.155f, -0.080f, 0.160f, -0.040f, 0.040f);
        renderBoxSprite(poseStack, vc, fullBright, magma, magma, magma, alpha, magmaSprite,
                0.141f, 0.151f, 0.020f, 0.080f, -0.030f, 0.030f);
        poseStack.m_85849_();

        // ---- Right arm pieces, moving outward (-X) while fading
        poseStack.m_85836_();
        // The right arm repeats the left arm's boxes with each X range negated and swapped,
        // keeping the lower bound first; 0.141 to 0.155 becomes -0.155 to -0.141. The group offset
        // is -drop instead of +drop.
        m_117386_().f_102811_.m_104299_(poseStack);
        poseStack.m_85837_(-drop, 0.0, 0.0);
        renderBoxSprite(poseStack, vc, fullBright, magma, magma, magma, alpha, magmaSprite,
                -0.130f, 0.110f, 0.040f, 0.060f, -0.135f, 0.135f);
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                -0.150f, 0.120f, -0.080f, 0.040f, -0.140f, 0.140f);
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                -0.140f, 0.120f, 0.060f, 0.160f, -0.138f, 0.138f);
        renderBoxSprite(poseStack, vc, packedLight, 1.0f, 1.0f, 1.0f, alpha, obsidian,
                -0.155f, -0.141f, -0.080f, 0.160f, -0.040f, 0.040f);
        renderBoxSprite(poseStack, vc, fullBright, magma, magma, magma, alpha, magmaSprite,
                -0.151f, -0.141f, 0.020f, 0.080f, -0.030f, 0.030f);
        // Closing this group returns the PoseStack to the depth it had on entry.
        poseStack.m_85849_();
    }

    /**
     * Renders an axis-aligned box from (x0, y0, z0) to (x1, y1, z1) in the
     * current pose, with the same color and light on every face. Each face
     * shows the whole sprite.
     */
    public static void renderBoxSprite(PoseStack poseStack, VertexConsumer vc, int light,
            float r, float g, float b, float alpha, TextureAtlasSprite sprite,
            float x0, float x1, float y0, float y1, float z0, float z1) {
        // renderBoxSprite assumes x0 < x1, y0 < y1 and z0 < z1. Faces at a low bound get the
        // negative normal and faces at a high bound the positive one, so swapped bounds would
        // point every normal into the box. Every caller here passes the lower bound first,
        // including the drop-extended Z bounds, since drop is never negative.
        PoseStack.Pose pose = poseStack.m_85850_();
        // The four sprite values are read once and reused for all six faces. On the four side
        // faces, corners on the y1 edge get v1 and corners on the y0 edge get v0, so the texture
        // keeps the same vertical sense around the box.
        float u0 = sprite.m_118409_();
        float u1 = sprite.m_118410_();
        float v0 = sprite.m_118411_();
        float v1 = sprite.m_118412_();

        // Front / Back Faces (Z-Axis)
        drawQuad(pose, vc, light, r, g, b, alpha,  0, 0, -1,  x0, y1, z0, u0, v1,  x1, y1, z0, u1, v1,  x1, y0, z0, u1, v0,  x0, y0, z0, u0, v0);
        // Both Z faces start at the top edge and run counter-clockwise as seen from outside along
        // their own normal, which is why x0 and x1 trade places between them.
        drawQuad(pose, vc, light, r, g, b, alpha,  0, 0,  1,  x1, y1, z1, u0, v1,  x0, y1, z1, u1, v1,  x0, y0, z1, u1, v0,  x1, y0, z1, u0, v0);

        // Left / Right Faces (X-Axis)
        drawQuad(pose, vc, light, r, g, b, alpha, -1, 0, 0,  x0, y1, z1, u0, v1,  x0, y1, z0, u1, v1,  x0, y0, z0, u1, v0,  x0, y0, z1, u0, v0);
        drawQuad(pose, vc, light, r, g, b, alpha,  1, 0, 0,  x1, y1, z0, u0, v1,  x1, y1, z1, u1, v1,  x1, y0, z1, u1, v0,  x1, y0, z0, u0, v0);

        // Bottom / Top Faces (Y-Axis)
        drawQuad(pose, vc, light, r, g, b, alpha,  0, -1, 0,  x0, y0, z0, u0, v1,  x1, y0, z0, u1, v1,  x1, y0, z1, u1, v0,  x0, y0, z1, u0, v0);
        drawQuad(pose, vc, light, r, g, b, alpha,  0,  1, 0,  x0, y1, z1, u0, v1,  x1, y1, z1, u1, v1,  x1, y1, z0, u1, v0,  x0, y1, z0, u0, v0);
    }

    /**
     * Emits a single quad of four vertices, each carrying its own (x, y, z)
     * and (u, v), all sharing the given color, light and face normal.
     */
    private static void drawQuad(PoseStack.Pose pose, VertexConsumer vc, int light,
            float r, float g, float b, float alpha, float nx, float ny, float nz,
            float x0, float y0, float z0, float u0, float v0,
            float x1, float y1, float z1, float u1, float v1,
            float x2, float y2, float z2, float u2, float v2,
            float x3, float y3, float z3, float u3, float v3) {
        // Each chain maps the position through the matrix from pose.m_252922_() and the normal
        // through pose.m_252943_(), so the box follows every transform already on the PoseStack.
        // All four vertices get the fixed OverlayTexture.f_118083_ and the same attribute order.
        vc.m_252986_(pose.m_252922_(), x0, y0, z0).m_85950_(r, g, b, alpha).m_7421_(u0, v0)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        vc.m_252986_(pose.m_252922_(), x1, y1, z1).m_85950_(r, g, b, alpha).m_7421_(u1, v1)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        vc.m_252986_(pose.m_252922_(), x2, y2, z2).m_85950_(r, g, b, alpha).m_7421_(u2, v2)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        vc.m_252986_(pose.m_252922_(), x3, y3, z3).m_85950_(r, g, b, alpha).m_7421_(u3, v3)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }
}
