// Stand-in for Minecraft 1.21.1: EquipmentSlotGroup, the slots an item's attribute modifier applies in.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    ANY("any"), MAINHAND("mainhand"), OFFHAND("offhand"), HAND("hand"), FEET("feet"), LEGS("legs"), CHEST("chest"),
    HEAD("head"), ARMOR("armor"), BODY("body");

    private final String name;

    EquipmentSlotGroup(String name) {
        this.name = name;
    }

    public boolean test(EquipmentSlot slot) {
        return switch (this) {
            case ANY -> true;
            case HAND -> slot.getType() == EquipmentSlot.Type.HAND;
            case ARMOR -> slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR;
            default -> slot.getName().equals(name);
        };
    }

    public String getSerializedName() {
        return name;
    }

    public static EquipmentSlotGroup bySlot(EquipmentSlot slot) {
        for (EquipmentSlotGroup group : values()) if (group.name.equals(slot.getName())) return group;
        return ANY;
    }
}
