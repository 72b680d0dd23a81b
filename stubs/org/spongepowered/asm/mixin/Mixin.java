// Stand-in for Mixin's @Mixin: compiles only; nothing weaves it here (the host plays the woven calls).
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Mixin {
    /**
     * Required here, while Mixin defaults it to an empty array.
     */
    Class<?>[] value();
}
