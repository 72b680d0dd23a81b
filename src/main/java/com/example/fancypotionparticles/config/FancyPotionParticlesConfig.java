/*
 * Defines the mod's ForgeConfigSpec: a general section with a sound toggle, a sound volume and a
 * base model alpha, and a second section with 27 render toggles, all built in one static block.
 * The block pushes a section, defines its values, pops it, repeats this for the second section and
 * only then builds SPEC. As a result, every value field is assigned before SPEC exists. Other code
 * reads the values through get(), as the wither sword layer does with ENABLE_WITHER and
 * BASE_MODEL_ALPHA.
 */
package com.example.fancypotionparticles.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class FancyPotionParticlesConfig {
    /**
     * Used only in the static block; the order of its push, define and pop calls decides which
     * section each value lands in.
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    /**
     * Assigned once, last in the static block, from everything defined on BUILDER before it.
     */
    public static final ForgeConfigSpec SPEC;

    // General Settings
    public static final ForgeConfigSpec.BooleanValue ENABLE_CUSTOM_SOUNDS;
    /**
     * Held between 0.0 and 1.0 by its defineInRange bounds, with 0.8 as the default.
     */
    public static final ForgeConfigSpec.DoubleValue CUSTOM_SOUND_VOLUME;
    /**
     * Ranges from 0.1 to 1.0 with default 1.0; the wither sword layer multiplies its fading alpha
     * by this. The 0.1 floor means this setting alone cannot hide a layer completely.
     */
    public static final ForgeConfigSpec.DoubleValue BASE_MODEL_ALPHA;

    // Render Layer Toggles
    public static final ForgeConfigSpec.BooleanValue ENABLE_WATER_BREATHING;
    /**
     * Every toggle in this group is assigned in the second section with default true. The wither
     * sword layer checks its toggle with get() at the start of each render call.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_NIGHT_VISION;
    public static final ForgeConfigSpec.BooleanValue ENABLE_STRENGTH;
    public static final ForgeConfigSpec.BooleanValue ENABLE_REGENERATION;
    public static final ForgeConfigSpec.BooleanValue ENABLE_SLOWNESS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_BLINDFOLD;
    public static final ForgeConfigSpec.BooleanValue ENABLE_WITHER;
    public static final ForgeConfigSpec.BooleanValue ENABLE_HUNGER;
    public static final ForgeConfigSpec.BooleanValue ENABLE_POISON;
    public static final ForgeConfigSpec.BooleanValue ENABLE_NAUSEA;
    public static final ForgeConfigSpec.BooleanValue ENABLE_SPEED;
    public static final ForgeConfigSpec.BooleanValue ENABLE_HASTE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_FIRE_RESISTANCE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_DAMAGE_RESISTANCE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_JUMP_BOOST;
    public static final ForgeConfigSpec.BooleanValue ENABLE_SLOW_FALLING;
    public static final ForgeConfigSpec.BooleanValue ENABLE_WEAKNESS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_HERO;
    public static final ForgeConfigSpec.BooleanValue ENABLE_BAD_OMEN;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MINING_FATIGUE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_DOLPHIN;
    public static final ForgeConfigSpec.BooleanValue ENABLE_LEVITATION;
    public static final ForgeConfigSpec.BooleanValue ENABLE_BAD_LUCK;
    public static final ForgeConfigSpec.BooleanValue ENABLE_LUCK;
    public static final ForgeConfigSpec.BooleanValue ENABLE_ABSORPTION;
    public static final ForgeConfigSpec.BooleanValue ENABLE_CONDUIT;
    public static final ForgeConfigSpec.BooleanValue ENABLE_DARKNESS;

    static {
        // Values defined between this push and the matching pop are grouped under this section
        // name, which becomes part of their path in the config.
        BUILDER.push("General Settings");

        // define takes the stored key and the default; the key string, not the field name, is what
        // the config file holds.
        ENABLE_CUSTOM_SOUNDS = BUILDER
                .comment("Enable custom sound effects (e.g. Warden heartbeat on Darkness, shield shatter on Absorption, conduit pop, etc.)")
                .define("enableCustomSounds", true);

        // defineInRange fixes the default and bounds together, so changing the range here also
        // changes what values the spec accepts.
        CUSTOM_SOUND_VOLUME = BUILDER
                .comment("Volume multiplier for all custom mod sound effects (0.0 to 1.0)")
                .defineInRange("customSoundVolume", 0.8, 0.0, 1.0);

        BASE_MODEL_ALPHA = BUILDER
                .comment("Baseline maximum opacity for all 3D render layers (0.1 to 1.0)")
                .defineInRange("baseModelAlpha", 1.0, 0.1, 1.0);

        // Closes the general section; without this pop, the second section would nest inside it.
        BUILDER.pop();

        // Opens the section for the render toggles; it must be popped before SPEC is built.
        BUILDER.push("3D Render Layers Toggle");

        ENABLE_WATER_BREATHING = BUILDER
                .comment("Toggle Water Breathing diving helmet")
                .define("enableWaterBreathing", true);

        ENABLE_NIGHT_VISION = BUILDER
                .comment("Toggle Night Vision visor")
                .define("enableNightVision", true);

        ENABLE_STRENGTH = BUILDER
                .comment("Toggle Strength aura wraps")
                .define("enableStrength", true);

        ENABLE_REGENERATION = BUILDER
                .comment("Toggle Regeneration healing wings & halo")
                .define("enableRegeneration", true);

        ENABLE_SLOWNESS = BUILDER
                .comment("Toggle Slowness heavy leg shackle & ball")
                .define("enableSlowness", true);

        ENABLE_BLINDFOLD = BUILDER
                .comment("Toggle Blindness Kenshi-style blindfold")
                .define("enableBlindfold", true);

        // Read by the wither sword layer as its first check; turning it off skips the whole sword,
        // including its fade-out.
        ENABLE_WITHER = BUILDER
                .comment("Toggle Wither stone sword details")
                .define("enableWither", true);

        ENABLE_HUNGER = BUILDER
                .comment("Toggle Hunger devouring mouth")
                .define("enableHunger", true);

        ENABLE_POISON = BUILDER
                .comment("Toggle Poison spectral snake")
                .define("enablePoison", true);

        ENABLE_NAUSEA = BUILDER
                .comment("Toggle Nausea green face & puffed cheeks")
                .define("enableNausea", true);

        ENABLE_SPEED = BUILDER
                .comment("Toggle Speed Hermes wings")
                .define("enableSpeed", true);

        ENABLE_HASTE = BUILDER
                .comment("Toggle Haste steam drills")
                .define("enableHaste", true);

        ENABLE_FIRE_RESISTANCE = BUILDER
                .comment("Toggle Fire Resistance obsidian armor")
                .define("enableFireResistance", true);

        ENABLE_DAMAGE_RESISTANCE = BUILDER
                .comment("Toggle Resistance energy shield")
                .define("enableDamageResistance", true);

        ENABLE_JUMP_BOOST = BUILDER
                .comment("Toggle Jump Boost leg thrusters")
                .define("enableJumpBoost", true);

        ENABLE_SLOW_FALLING = BUILDER
                .comment("Toggle Slow Falling cloud cushion")
                .define("enableSlowFalling", true);

        ENABLE_WEAKNESS = BUILDER
                .comment("Toggle Weakness rusty handcuffs")
                .define("enableWeakness", true);

        // The field name and key differ here, as they do for ENABLE_DOLPHIN and ENABLE_CONDUIT, so
        // match config entries to code by key.
        ENABLE_HERO = BUILDER
                .comment("Toggle Hero of the Village laurel wreath")
                .define("enableHeroOfTheVillage", true);

        ENABLE_BAD_OMEN = BUILDER
                .comment("Toggle Bad Omen ominous back banner")
                .define("enableBadOmen", true);

        ENABLE_MINING_FATIGUE = BUILDER
                .comment("Toggle Mining Fatigue heavy arm rocks")
                .define("enableMiningFatigue", true);

        ENABLE_DOLPHIN = BUILDER
                .comment("Toggle Dolphin's Grace swim tail")
                .define("enableDolphinsGrace", true);

        ENABLE_LEVITATION = BUILDER
                .comment("Toggle Levitation balloons")
                .define("enableLevitation", true);

        ENABLE_BAD_LUCK = BUILDER
                .comment("Toggle Bad Luck storm cloud")
                .define("enableBadLuck", true);

        ENABLE_LUCK = BUILDER
                .comment("Toggle Luck Tarot Cards")
                .define("enableLuck", true);

        ENABLE_ABSORPTION = BUILDER
                .comment("Toggle Absorption Golden Hearts")
                .define("enableAbsorption", true);

        ENABLE_CONDUIT = BUILDER
                .comment("Toggle Conduit Power Nautilus Shell Backpack")
                .define("enableConduitPower", true);

        ENABLE_DARKNESS = BUILDER
                .comment("Toggle Darkness Sculk Wings & Horns")
                .define("enableDarkness", true);

        // Pops the second section so the push and pop calls are balanced before the build.
        BUILDER.pop();

        // Built after both sections are closed; a define placed after this line would not be part
        // of SPEC.
        SPEC = BUILDER.build();
    }
}
