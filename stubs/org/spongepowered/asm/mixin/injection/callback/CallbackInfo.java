// Stand-in for Mixin's CallbackInfo: compiles only.
package org.spongepowered.asm.mixin.injection.callback;

/**
 * This class is empty, while Mixin's CallbackInfo offers cancel() and isCancelled().
 */
public class CallbackInfo {
}
