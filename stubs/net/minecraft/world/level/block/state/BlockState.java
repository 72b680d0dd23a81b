// Stand-in for Minecraft 1.20.1's BlockState: air or a solid block.
package net.minecraft.world.level.block.state;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public static final BlockState AIR = new BlockState(false);
    public static final BlockState STONE = new BlockState(true);

    private BlockState(boolean solid) {
        super(solid);
    }
}
