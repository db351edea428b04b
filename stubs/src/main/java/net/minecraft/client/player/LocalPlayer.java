// Stand-in for Minecraft 1.21.1: the client's own player; mirrors its server player (same UUID) every client tick, abilities too.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

public class LocalPlayer extends AbstractClientPlayer {
    public float xBob, yBob, xBobO, yBobO;

    /** Host-only constructor (the real one takes the connection, stats and recipe book). */
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    private boolean hostViewSet;

    /**
     * Host-only: as for every client player, but the player keeps its own view rotation unless the server teleported it
     * (or it has just joined); then the stack on the cursor and the abilities.
     */
    @Override
    public void hostSyncFromServer() {
        float yRot = getYRot(), xRot = getXRot(), yHeadRot = getYHeadRot();
        super.hostSyncFromServer();
        ServerPlayer sp = hostServerPlayer();
        if (sp == null) return;
        if (hostViewSet && (sp.connection == null || !sp.connection.hostTeleportPending)) {
            setYRot(yRot);
            setXRot(xRot);
            setYHeadRot(yHeadRot);
        }
        hostViewSet = true;
        if (sp.connection != null) sp.connection.hostTeleportPending = false;
        // The stack on the cursor of the player's own inventory menu (another menu is the server's own object here).
        inventoryMenu.setCarried(sp.inventoryMenu.getCarried().copy());
        getAbilities().instabuild = sp.getAbilities().instabuild;
        getAbilities().mayfly = sp.getAbilities().mayfly;
        getAbilities().flying = sp.getAbilities().flying;
        getAbilities().invulnerable = sp.getAbilities().invulnerable;
        getAbilities().mayBuild = sp.getAbilities().mayBuild;
    }

    /**
     * Host-only: the player's pose from its sneaking (as its tick sets it), then the movement and jump keys, read as the
     * game's input does; the client moves its player at once.
     */
    public void hostMoveInput(net.minecraft.client.Options options) {
        updatePlayerPose();
        int forward = (options.keyUp.isDown() ? 1 : 0) - (options.keyDown.isDown() ? 1 : 0);
        int strafe = (options.keyLeft.isDown() ? 1 : 0) - (options.keyRight.isDown() ? 1 : 0);
        moveRelative(onGround() ? (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED) : 0.02F,
                new net.minecraft.world.phys.Vec3(strafe, 0, forward));
        setJumping(options.keyJump.isDown());
        if (jumping && onGround()) jumpFromGround();
        if (forward != 0 || strafe != 0 || jumping) {
            // The server player moves by the same motion (a wall there takes its speed), so the client keeps it.
            net.minecraft.world.phys.Vec3 motion = getDeltaMovement();
            move(net.minecraft.world.entity.MoverType.SELF, motion);
            setDeltaMovement(motion);
        }
    }

    /** Host-only: hands the client's motion and view rotation to the server player, as the client's movement packets do. */
    public void hostSendMotion() {
        ServerPlayer sp = hostServerPlayer();
        if (sp == null) return;
        sp.setDeltaMovement(getDeltaMovement());
        // The server ignores a rotation sent before the client took its last teleport.
        if (sp.connection == null || !sp.connection.hostTeleportPending) {
            sp.setYRot(getYRot());
            sp.setXRot(getXRot());
            sp.setYHeadRot(getYHeadRot());
        }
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
