// Stand-in for TaCZ: what the local player does with guns on the client; each action is checked here, then sent to the server.
package com.tacz.guns.api.client.gameplay;

import com.tacz.guns.client.gameplay.LocalPlayerGunOperator;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

public interface IClientPlayerGunOperator {
    static IClientPlayerGunOperator fromLocalPlayer(LocalPlayer player) {
        return LocalPlayerGunOperator.of(player);
    }

    LocalPlayerGunOperator.DataHolder getDataHolder();

    /** Draws the held gun after the given previous item (put away first). */
    void draw(ItemStack previousItem);

    boolean shoot();

    void reload();

    void melee();
}
