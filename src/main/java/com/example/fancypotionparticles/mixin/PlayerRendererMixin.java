/*
 * Adds a strength-aura pass to first-person hand rendering. After PlayerRenderer finishes drawing
 * the right or left hand, each hook takes that arm's part from the player model and applies its
 * transform to the pose stack. It then calls StrengthAuraLayer.renderFirstPersonHand with a flag
 * that marks the left hand.
 */
package com.example.fancypotionparticles.mixin;

import com.example.fancypotionparticles.client.renderer.StrengthAuraLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerRenderer.class)
public class PlayerRendererMixin {
    /**
     * Injecting at TAIL runs this after the vanilla hand draw has completed, so the aura is
     * rendered on top of the finished hand pass.
     */
    @Inject(method = "renderRightHand", at = @At("TAIL"))
    private void onRenderRightHand(PoseStack poseStack, MultiBufferSource bufferSource, int combinedLight, AbstractClientPlayer player, CallbackInfo ci) {
        PlayerRenderer self = (PlayerRenderer) (Object) this;
        PlayerModel<AbstractClientPlayer> model = self.m_7200_();
        // The m_85836_/m_85849_ pair brackets the arm transform so that it stays local to this
        // aura draw and does not carry over to later rendering.
        poseStack.m_85836_();
        model.f_102811_.m_104299_(poseStack);
        StrengthAuraLayer.renderFirstPersonHand(poseStack, bufferSource, combinedLight, player, false);
        poseStack.m_85849_();
    }

    @Inject(method = "renderLeftHand", at = @At("TAIL"))
    private void onRenderLeftHand(PoseStack poseStack, MultiBufferSource bufferSource, int combinedLight, AbstractClientPlayer player, CallbackInfo ci) {
        PlayerRenderer self = (PlayerRenderer) (Object) this;
        PlayerModel<AbstractClientPlayer> model = self.m_7200_();
        poseStack.m_85836_();
        model.f_102812_.m_104299_(poseStack);
        // True marks the left hand; the right-hand hook passes false and uses f_102811_ instead of
        // f_102812_.
        StrengthAuraLayer.renderFirstPersonHand(poseStack, bufferSource, combinedLight, player, true);
        poseStack.m_85849_();
    }
}
