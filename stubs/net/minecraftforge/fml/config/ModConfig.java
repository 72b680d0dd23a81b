// Stand-in for Forge 47's ModConfig: a registered config spec of a type.
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

public record ModConfig(Type type, ForgeConfigSpec spec) {
    public enum Type {
        COMMON, CLIENT, SERVER
    }
}
