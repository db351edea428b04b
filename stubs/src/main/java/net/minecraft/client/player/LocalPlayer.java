// Stand-in for Minecraft 1.21.1: the client's own player; mirrors its server player (same UUID) every client tick.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;

public class LocalPlayer extends AbstractClientPlayer {
    public float xBob, yBob, xBobO, yBobO;
    private net.minecraft.world.phys.Vec3 hostServerPos;

    /** Host-only constructor (the real one takes the connection, stats and recipe book). */
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /**
     * Host-only: copies position, motion, rotation, health, sneaking/sprinting, ground contact, abilities and inventory
     * from the server player. The client keeps the position it moved its player to until the server moves it.
     */
    public void hostSyncFromServer() {
        ServerPlayer sp = hostServerPlayer();
        if (sp == null) return;
        if (getId() != sp.getId()) setId(sp.getId());
        if (!sp.position().equals(hostServerPos)) {
            hostServerPos = sp.position();
            xo = getX();
            yo = getY();
            zo = getZ();
            setPos(sp.getX(), sp.getY(), sp.getZ());
        }
        setDeltaMovement(sp.getDeltaMovement());
        setYRot(sp.getYRot());
        setXRot(sp.getXRot());
        setYHeadRot(sp.getYHeadRot());
        setHealth(sp.getHealth());
        setShiftKeyDown(sp.isShiftKeyDown());
        setSprinting(sp.isSprinting());
        setOnGround(sp.onGround());
        walkDistO = sp.walkDistO;
        walkDist = sp.walkDist;
        oBob = sp.oBob;
        bob = sp.bob;
        Inventory mine = getInventory();
        Inventory theirs = sp.getInventory();
        for (int i = 0; i < theirs.getContainerSize() && i < mine.getContainerSize(); i++) {
            mine.setItem(i, theirs.getItem(i).copy());
        }
        mine.selected = theirs.selected;
        getAbilities().instabuild = sp.getAbilities().instabuild;
        getAbilities().mayfly = sp.getAbilities().mayfly;
        getAbilities().flying = sp.getAbilities().flying;
        getAbilities().invulnerable = sp.getAbilities().invulnerable;
        getAbilities().mayBuild = sp.getAbilities().mayBuild;
        if (sp.isDeadOrDying() && !isDeadOrDying()) setHealth(0.0F);
    }

    /** Host-only: the movement and jump keys, read as the game's input does; the client moves its player at once. */
    public void hostMoveInput(net.minecraft.client.Options options) {
        int forward = (options.keyUp.isDown() ? 1 : 0) - (options.keyDown.isDown() ? 1 : 0);
        int strafe = (options.keyLeft.isDown() ? 1 : 0) - (options.keyRight.isDown() ? 1 : 0);
        moveRelative(onGround() ? (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED) : 0.02F,
                new net.minecraft.world.phys.Vec3(strafe, 0, forward));
        setJumping(options.keyJump.isDown());
        if (jumping && onGround()) jumpFromGround();
        if (forward != 0 || strafe != 0 || jumping) move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
    }

    /** Host-only: hands the client's motion to the server player, as the client's movement packets do. */
    public void hostSendMotion() {
        ServerPlayer sp = hostServerPlayer();
        if (sp != null) sp.setDeltaMovement(getDeltaMovement());
    }

    @Override
    public void swing(InteractionHand hand) {
        super.swing(hand);
        ServerPlayer sp = hostServerPlayer();
        if (sp != null) sp.swing(hand);
    }

    @Override
    public void closeContainer() {
        ServerPlayer sp = hostServerPlayer();
        if (sp != null) sp.closeContainer();
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        containerMenu = inventoryMenu;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == this && mc.screen != null) {
            mc.screen = null;
        }
    }
}
