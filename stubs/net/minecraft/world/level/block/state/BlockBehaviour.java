// Stand-in for Minecraft 1.20.1's BlockBehaviour: its BlockStateBase with blocksMotion.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    public abstract static class BlockStateBase {
        private final boolean solid;

        protected BlockStateBase(boolean solid) {
            this.solid = solid;
        }

        public boolean m_280555_() {
            return solid;
        }
    }
}
