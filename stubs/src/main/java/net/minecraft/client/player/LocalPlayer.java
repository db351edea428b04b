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

    /** Host-only constructor (the real one takes the connection, stats and recipe book). */
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Host-only: copies position, rotation, health, sneaking/sprinting, ground contact, abilities and inventory from the server player. */
    public void hostSyncFromServer() {
        ServerPlayer sp = hostServerPlayer();
        if (sp == null) return;
        if (getId() != sp.getId()) setId(sp.getId());
        xo = getX();
        yo = getY();
        zo = getZ();
        setPos(sp.getX(), sp.getY(), sp.getZ());
        setYRot(sp.getYRot());
        setXRot(sp.getXRot());
        setYHeadRot(sp.getYHeadRot());
        setHealth(sp.getHealth());
        setShiftKeyDown(sp.isShiftKeyDown());
        setSprinting(sp.isSprinting());
        setOnGround(sp.onGround());
        Inventory mine = getInventory();
        Inventory theirs = sp.getInventory();
        for (int i = 0; i < theirs.getContainerSize() && i < mine.getContainerSize(); i++) {
            mine.setItem(i, theirs.getItem(i).copy());
        }
        mine.selected = theirs.selected;
        // The stack on the cursor of the player's own inventory menu (another menu is the server's own object here).
        inventoryMenu.setCarried(sp.inventoryMenu.getCarried().copy());
        getAbilities().instabuild = sp.getAbilities().instabuild;
        getAbilities().mayfly = sp.getAbilities().mayfly;
        getAbilities().flying = sp.getAbilities().flying;
        getAbilities().invulnerable = sp.getAbilities().invulnerable;
        getAbilities().mayBuild = sp.getAbilities().mayBuild;
        if (sp.isDeadOrDying() && !isDeadOrDying()) setHealth(0.0F);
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
