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

    /** Host-only: as for every client player, then the stack on the cursor and the abilities. */
    @Override
    public void hostSyncFromServer() {
        super.hostSyncFromServer();
        ServerPlayer sp = hostServerPlayer();
        if (sp == null) return;
        // The stack on the cursor of the player's own inventory menu (another menu is the server's own object here).
        inventoryMenu.setCarried(sp.inventoryMenu.getCarried().copy());
        getAbilities().instabuild = sp.getAbilities().instabuild;
        getAbilities().mayfly = sp.getAbilities().mayfly;
        getAbilities().flying = sp.getAbilities().flying;
        getAbilities().invulnerable = sp.getAbilities().invulnerable;
        getAbilities().mayBuild = sp.getAbilities().mayBuild;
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
