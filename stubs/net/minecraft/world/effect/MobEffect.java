// Stand-in for Minecraft 1.20.1's MobEffect: an effect type with its id and potion colour.
package net.minecraft.world.effect;

public class MobEffect {
    private final String id;
    private final int color;

    public MobEffect(String id, int color) {
        this.id = id;
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    @Override
    public String toString() {
        return id;
    }
}
