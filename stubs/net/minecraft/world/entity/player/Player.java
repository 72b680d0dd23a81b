// Stand-in for Minecraft 1.20.1's Player: a living entity with a main arm.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private HumanoidArm mainArm = HumanoidArm.RIGHT;

    protected Player(Level level, UUID uuid) {
        super(level, uuid);
    }

    public void setMainArm(HumanoidArm mainArm) {
        this.mainArm = mainArm;
    }

    @Override
    public HumanoidArm m_5737_() {
        return mainArm;
    }
}
