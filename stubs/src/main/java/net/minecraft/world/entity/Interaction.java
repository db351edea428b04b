// Stand-in for Minecraft 1.21.1: Interaction, an invisible box that players can click.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class Interaction extends Entity {
    private float width = 1.0f, height = 1.0f;
    private boolean response;
    private UUID lastAttacker, lastInteracter;

    public Interaction(EntityType<?> type, Level level) { super(type, level); noPhysics = true; setPos(0, 0, 0); }

    public float getWidth() { return width; }
    public void setWidth(float w) { width = w; setBoundingBox(makeBoundingBox()); }
    public float getHeight() { return height; }
    public void setHeight(float h) { height = h; setBoundingBox(makeBoundingBox()); }
    public boolean getResponse() { return response; }
    public void setResponse(boolean r) { response = r; }
    @Override public EntityDimensions getDimensions(Pose pose) { return EntityDimensions.scalable(width, height); }
    @Override protected AABB makeBoundingBox() {
        double w = width / 2.0;
        return new AABB(getX() - w, getY(), getZ() - w, getX() + w, getY() + height, getZ() + w);
    }
    @Override public float getBbWidth() { return width; }
    @Override public float getBbHeight() { return height; }
    @Override public boolean isPickable() { return true; }
    @Override protected void entityTick() { }
    /**
     * Non-player attackers also get true here, where the game returns false for them and stamps
     * the player's attack with the game time.
     */
    @Override public boolean skipAttackInteraction(Entity attacker) {
        if (attacker instanceof Player p) lastAttacker = p.getUUID();
        return true;
    }
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        lastInteracter = player.getUUID();
        return response ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }
    /**
     * Unlike the game, the last attack and the last interaction are not saved.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("width", width);
        tag.putFloat("height", height);
        tag.putBoolean("response", response);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("width", Tag.TAG_ANY_NUMERIC)) width = tag.getFloat("width");
        if (tag.contains("height", Tag.TAG_ANY_NUMERIC)) height = tag.getFloat("height");
        if (tag.contains("response", Tag.TAG_BYTE)) response = tag.getBoolean("response");
        setBoundingBox(makeBoundingBox());
    }
}
