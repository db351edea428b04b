// Stand-in for Minecraft 1.21.1: DamageSource, one instance of damage with its type and entities.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 pos) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = pos;
    }
    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) { this(type, directEntity, causingEntity, null); }
    public DamageSource(Holder<DamageType> type, Vec3 pos) { this(type, null, null, pos); }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }

    public boolean isDirect() { return causingEntity == directEntity; }
    public Entity getDirectEntity() { return directEntity; }
    public Entity getEntity() { return causingEntity; }
    public Vec3 sourcePositionRaw() { return damageSourcePosition; }
    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.position() : null;
    }
    public float getFoodExhaustion() { return type().exhaustion(); }
    public String getMsgId() { return type().msgId(); }
    public DamageType type() { return type.value(); }
    public Holder<DamageType> typeHolder() { return type; }
    public ResourceKey<DamageType> typeKey() { return DamageSources.keyOf(type()); }
    public boolean is(ResourceKey<DamageType> key) { return key.equals(typeKey()); }
    public boolean is(TagKey<DamageType> tag) {
        Set<ResourceKey<DamageType>> members = DamageSources.tagMembers(tag);
        return members != null && members.contains(typeKey());
    }
    public boolean isCreativePlayer() { return causingEntity instanceof Player p && p.getAbilities().instabuild; }
    /**
     * Fixed to the living-non-player rule here; Minecraft follows each damage type's scaling
     * setting, and some types always or never scale.
     */
    public boolean scalesWithDifficulty() { return causingEntity instanceof LivingEntity && !(causingEntity instanceof Player); }
    public Component getLocalizedDeathMessage(LivingEntity killed) {
        String base = "death.attack." + getMsgId();
        Entity by = causingEntity == null ? directEntity : causingEntity;
        // With no entity this stub uses the plain message, where Minecraft falls back to the
        // victim's kill credit; it also lacks Minecraft's ".item" variant.
        return by == null ? Component.translatable(base, killed.getDisplayName())
                : Component.translatable(base + ".player", killed.getDisplayName(), by.getDisplayName());
    }
    @Override public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
