// Stand-in for Minecraft 1.20.1's LevelReader: side and heightmap queries.
package net.minecraft.world.level;

import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    boolean m_5776_();

    int m_6924_(Heightmap.Types type, int x, int z);
}
