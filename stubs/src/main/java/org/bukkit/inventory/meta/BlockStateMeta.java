// Stand-in for the Paper server API: the meta of a block item that carries a block state (a shulker box's contents).
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public class BlockStateMeta extends ItemMeta {

    private BlockState state;

    public BlockStateMeta(BlockState state) {
        this.state = state;
    }

    public BlockState getBlockState() {
        return state.copy();
    }

    public void setBlockState(BlockState blockState) {
        state = blockState.copy();
    }

    @Override
    public BlockStateMeta clone() {
        BlockStateMeta copy = (BlockStateMeta) super.clone();
        copy.state = state.copy();
        return copy;
    }
}
