// Stand-in for Minecraft 1.21.1: which screen opens for which menu type.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static {
        // The game's own chest screens.
        for (MenuType<ChestMenu> type : java.util.List.of(MenuType.GENERIC_9x1, MenuType.GENERIC_9x2, MenuType.GENERIC_9x3,
                MenuType.GENERIC_9x4, MenuType.GENERIC_9x5, MenuType.GENERIC_9x6)) {
            // Registers only the six generic chest screens; Minecraft also registers screens for
            // its other menus, such as furnaces.
            register(type, ContainerScreen::new);
        }
    }

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.put(type, factory) != null) throw new IllegalStateException("Duplicate registration for " + type);
    }

    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> Optional<ScreenConstructor<T, ?>> getScreenFactory(MenuType<T> type) {
        return Optional.ofNullable((ScreenConstructor<T, ?>) SCREENS.get(type));
    }

    /** Host-only: opens the registered screen over a menu (as the open-screen packet does); false if none is registered. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean hostOpen(AbstractContainerMenu menu, Component title) {
        ScreenConstructor factory = SCREENS.get(menu.getType());
        Minecraft mc = Minecraft.getInstance();
        if (factory == null || mc.player == null) return false;
        mc.player.containerMenu = menu;
        mc.setScreen((Screen) factory.create(menu, mc.player.getInventory(), title));
        return true;
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        /**
         * Empty here; Minecraft creates the menu, sets it as the player's container and opens the
         * screen.
         */
        default void fromPacket(Component title, MenuType<T> type, Minecraft minecraft, int containerId) {
        }

        U create(T menu, Inventory inventory, Component title);
    }
}
