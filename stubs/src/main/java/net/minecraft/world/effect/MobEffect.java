// Stand-in for Minecraft 1.21.1: MobEffect, a status effect type with its attribute changes and per-tick work.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Holder<Attribute>, AttributeModifier> modifiers = new LinkedHashMap<>();
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation op) {
        modifiers.put(attribute, new AttributeModifier(id, amount, op));
        return this;
    }
    public void addAttributeModifiers(AttributeMap map, int amplifier) {
        modifiers.forEach((a, m) -> {
            // The game skips an attribute the map lacks; this stub uses the looked-up instance
            // unchecked, as removeAttributeModifiers does.
            AttributeInstance inst = map.getInstance(a);
            inst.removeModifier(m.id());
            inst.addPermanentModifier(new AttributeModifier(m.id(), m.amount() * (amplifier + 1), m.operation()));
        });
    }
    public void removeAttributeModifiers(AttributeMap map) {
        modifiers.forEach((a, m) -> map.getInstance(a).removeModifier(m.id()));
    }

    /** Per-tick work of the effect; returns false to end the effect early. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }
    public void onEffectStarted(LivingEntity entity, int amplifier) { }
    public void onEffectAdded(LivingEntity entity, int amplifier) { }

    public MobEffectCategory getCategory() { return category; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }
    public int getColor() { return color; }
    public boolean isInstantenous() { return false; }
    public MobEffect setDescriptionId(String id) { descriptionId = id; return this; }
    /**
     * The game derives this id from the effect's registry name; here it is only what
     * setDescriptionId stored, or a fixed fallback.
     */
    public String getDescriptionId() { return descriptionId == null ? "effect.unregistered" : descriptionId; }
    public Component getDisplayName() { return Component.translatable(getDescriptionId()); }
}
