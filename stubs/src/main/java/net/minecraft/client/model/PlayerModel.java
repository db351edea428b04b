// Stand-in for Minecraft 1.21.1: player model: humanoid plus the outer skin layers (sleeves, pants, jacket).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    public final ModelPart jacket;
    /**
     * Only isSlim reads this here; Minecraft also shifts the hand half a pixel for slim arms when
     * placing a held item.
     */
    private final boolean slim;

    /**
     * Reads no ear or cloak parts, which Minecraft's player model also takes from the root.
     */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        this.leftSleeve = root.getChild("left_sleeve");
        this.rightSleeve = root.getChild("right_sleeve");
        this.leftPants = root.getChild("left_pants");
        this.rightPants = root.getChild("right_pants");
        this.jacket = root.getChild("jacket");
    }

    /** Host-only: a player model with freshly made parts. */
    public PlayerModel(boolean slim) {
        this(playerRoot(), slim);
    }

    private static ModelPart playerRoot() {
        ModelPart root = humanoidRoot();
        root.addChild("left_sleeve", ModelPart.at(5, 2, 0));
        root.addChild("right_sleeve", ModelPart.at(-5, 2, 0));
        root.addChild("left_pants", ModelPart.at(1.9F, 12, 0));
        root.addChild("right_pants", ModelPart.at(-1.9F, 12, 0));
        root.addChild("jacket", ModelPart.at(0, 0, 0));
        return root;
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        leftPants.copyFrom(leftLeg);
        rightPants.copyFrom(rightLeg);
        leftSleeve.copyFrom(leftArm);
        rightSleeve.copyFrom(rightArm);
        jacket.copyFrom(body);
    }

    @Override
    public void setAllVisible(boolean visible) {
        super.setAllVisible(visible);
        leftSleeve.visible = rightSleeve.visible = leftPants.visible = rightPants.visible = jacket.visible = visible;
    }

    public boolean isSlim() {
        return slim;
    }
}
