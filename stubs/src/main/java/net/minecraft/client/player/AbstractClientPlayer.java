// Stand-in for Minecraft 1.21.1: a player as the client sees it; game mode read from its server player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The constructor places the player at BlockPos.ZERO with angle 0 in this stub, unlike Minecraft,
 * which starts a client player at the level's shared spawn position.
 */
public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;
    private net.minecraft.world.phys.Vec3 hostServerPos;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.clientLevel = level;
    }

    /** Host-only: the server player with the same UUID, or null. */
    public ServerPlayer hostServerPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.getPlayerList().getPlayer(getUUID());
    }

    /**
     * Host-only: copies position, motion, rotation, syncable attributes, health, sneaking/sprinting, invisibility, ground
     * contact, a sideways stop, steps and inventory from the server player. The client keeps the position it moved its player to until the server moves it.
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
        walkDistO = sp.walkDistO;
        walkDist = sp.walkDist;
        oBob = sp.oBob;
        bob = sp.bob;
        setYRot(sp.getYRot());
        setXRot(sp.getXRot());
        setYHeadRot(sp.getYHeadRot());
        setYBodyRot(sp.yBodyRot);
        for (net.minecraft.world.entity.ai.attributes.AttributeInstance theirs : sp.getAttributes().getSyncableAttributes()) {
            getAttributes().getInstance(theirs.getAttribute()).replaceFrom(theirs);
        }
        setHealth(sp.getHealth());
        setShiftKeyDown(sp.isShiftKeyDown());
        setSprinting(sp.isSprinting());
        setInvisible(sp.isInvisible());
        setOnGround(sp.onGround());
        horizontalCollision = sp.horizontalCollision;
        Inventory mine = getInventory();
        Inventory theirs = sp.getInventory();
        for (int i = 0; i < theirs.getContainerSize() && i < mine.getContainerSize(); i++) {
            mine.setItem(i, theirs.getItem(i).copy());
        }
        mine.selected = theirs.selected;
        if (sp.isDeadOrDying() && !isDeadOrDying()) setHealth(0.0F);
    }

    @Override
    public boolean isSpectator() {
        ServerPlayer sp = hostServerPlayer();
        return sp != null && sp.isSpectator();
    }

    @Override
    public boolean isCreative() {
        ServerPlayer sp = hostServerPlayer();
        return sp != null && sp.isCreative();
    }

    public PlayerSkin getSkin() {
        // This stub picks only Steve (wide) or Alex (slim) from the low bit of the UUID hash.
        // Minecraft takes the skin from the player's info, or else from its larger set of default
        // skins.
        boolean slim = (getUUID().hashCode() & 1) == 1;
        return new PlayerSkin(ResourceLocation.withDefaultNamespace(slim ? "textures/entity/player/slim/alex.png"
                : "textures/entity/player/wide/steve.png"), null, null, null,
                slim ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE, true);
    }
}
