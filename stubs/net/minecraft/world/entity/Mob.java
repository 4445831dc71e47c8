// Stand-in for Minecraft's Mob: a living entity with an AI switch and a despawn guard (no AI runs here).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private boolean noAi;
    private boolean persistenceRequired;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    @Override
    public CompoundTag saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        // NoAI is written even when false, but Minecraft's Mob writes NoAI only when it is set.
        tag.putBoolean("NoAI", noAi);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        return tag;
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        noAi = tag.getBooleanOr("NoAI", false);
        persistenceRequired = tag.getBooleanOr("PersistenceRequired", false);
    }
}
