/*
 * Declares this mod's blocks, items and menu types through three deferred registers under the
 * "pelvarix" namespace, and fixes their properties, selection shapes and stack sizes. Each static
 * field holds a supplier that only runs once register(IEventBus) has attached the registers to the
 * mod bus and the registry events fire. Block-item suppliers call get() on block holders, so they
 * depend on blocks being registered before items. Separately, a game-event handler swaps certain
 * of the mod's items to a 3D model when they appear in item display entities on the server.
 */
package com.pelvarix;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "pelvarix")
public final class ZombieModelRegistries {
    /**
     * The block-specific register type, whose register() returns DeferredBlock handles. These are
     * what registerBlockItem takes.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("pelvarix");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "pelvarix");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "pelvarix");

    /**
     * Each menu type wraps a constructor reference the client uses to rebuild the screen's menu.
     * DEFAULT_FLAGS keeps the menu type enabled in every world.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ScrapBenchMenu>> SCRAP_BENCH_MENU =
            MENUS.register("scrap_bench", () -> new MenuType<>(ScrapBenchMenu::new, FeatureFlags.DEFAULT_FLAGS));

    public static final DeferredHolder<MenuType<?>, MenuType<WunderfizzMenu>> WUNDERFIZZ_MENU =
            MENUS.register("wunderfizz", () -> new MenuType<>(WunderfizzMenu::new, FeatureFlags.DEFAULT_FLAGS));

    public static final DeferredHolder<MenuType<?>, MenuType<ZombieAugmentMenu>> AUGMENT_LOADOUT_MENU =
            MENUS.register("augment_loadout", () -> new MenuType<>(ZombieAugmentMenu::new, FeatureFlags.DEFAULT_FLAGS));

    public static final DeferredHolder<MenuType<?>, MenuType<ZombieMapSelectMenu>> MAP_SELECT_MENU =
            MENUS.register("map_select", () -> new MenuType<>(ZombieMapSelectMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /**
     * Shares the ZombieMapSelectMenu class with MAP_SELECT_MENU but builds through the large
     * factory, so the two ids yield differently configured menus of one type.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ZombieMapSelectMenu>> MAP_SELECT_LARGE_MENU =
            MENUS.register("map_select_large", () -> new MenuType<>(ZombieMapSelectMenu::large, FeatureFlags.DEFAULT_FLAGS));

    /**
     * Shapes are in sixteenths of a block, as Block.box divides each bound by 16. A top of 24.0
     * reaches 1.5 blocks up, so the outline extends past the block's own cell.
     */
    private static final VoxelShape SHIELD_CELL_BARS_SHAPE = Block.box(2.25D, 0.0D, 10.25D, 14.63D, 24.0D, 12.13D);
    private static final VoxelShape SHIELD_TROLLEY_SHAPE = Block.box(4.0D, 0.0D, 7.75D, 13.0D, 19.5D, 16.0D);
    private static final VoxelShape SHIELD_CLAMP_SHAPE = Block.box(6.5D, 0.0D, 8.75D, 13.0D, 2.5D, 12.0D);
    private static final VoxelShape TRAMPLE_FLOOR_SHAPE = Block.box(1.25D, 0.0D, 0.0D, 14.25D, 1.75D, 13.5D);
    private static final VoxelShape TRAMPLE_ENGINE_SHAPE = Block.box(2.75D, 0.0D, 8.5D, 8.75D, 7.25D, 11.5D);
    private static final VoxelShape TRAMPLE_LAUNCHER_SHAPE = Block.box(1.5D, 0.0D, 0.0D, 14.0D, 2.0D, 8.75D);
    /**
     * Covers the full footprint and is 32 units tall, so the outline spans this block and the cell
     * above it.
     */
    private static final VoxelShape ELEMPTOP_SHAPE = Block.box(0.0D, 0.0D, 0.0D, 16.0D, 32.0D, 16.0D);

    /**
     * Stacks to 1, so each slot holds at most one of these.
     */
    public static final DeferredHolder<Item, Item> INSTA_KILL_ITEM = ITEMS.register(
            "instakill",
            () -> new Item(new Item.Properties().stacksTo(1))
    );

    public static final DeferredHolder<Item, Item> NUKE_ITEM = ITEMS.register(
            "nuke",
            () -> new Item(new Item.Properties().stacksTo(1))
    );

    /**
     * The only plain item here that stacks to the usual 64.
     */
    public static final DeferredHolder<Item, Item> SCRAP_ITEM = ITEMS.register(
            "scrap",
            () -> new Item(new Item.Properties().stacksTo(64))
    );

    public static final DeferredHolder<Item, Item> SELFRVIVE_ITEM = ITEMS.register(
            "selfrvive",
            () -> new Item(new Item.Properties().stacksTo(1))
    );

    /**
     * strength(2.0F, 4.0F) sets destroy time 2 and blast resistance 4. noOcclusion keeps
     * neighbouring faces rendered around the model. PushReaction.BLOCK stops pistons from moving
     * it.
     */
    public static final DeferredBlock<ScrapBenchBlock> SCRAP_BENCH = BLOCKS.register(
            "scrapbench",
            () -> new ScrapBenchBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(2.0F, 4.0F)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK))
    );

    /**
     * The one-argument strength sets both destroy time and blast resistance to 3.0.
     */
    public static final DeferredBlock<AmmoCrateBlock> AMMO_CRATE = BLOCKS.register(
            "ammocrate",
            () -> new AmmoCrateBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(3.0F)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK))
    );

    /**
     * Uses TwoByTwoModelBlock rather than DirectionalModelBlock, with the same properties as the
     * ammo crate.
     */
    public static final DeferredBlock<TwoByTwoModelBlock> PACK_A_PUNCH = BLOCKS.register(
            "packapunch",
            () -> new TwoByTwoModelBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(3.0F)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK))
    );

    /**
     * Perk machines go through registerMachineModelBlock, so they differ only in id, map colour
     * and the perk passed to the block. Colours may repeat, e.g. green for three machines.
     */
    public static final DeferredBlock<DirectionalModelBlock> QUICK_REVIVE_MACHINE = registerMachineModelBlock(
            "quickrevive",
            MapColor.COLOR_LIGHT_BLUE,
            ZombiePerkManager.PerkType.QUICK_REVIVE
    );

    public static final DeferredBlock<DirectionalModelBlock> JUGGERNOG_MACHINE = registerMachineModelBlock(
            "juggernog",
            MapColor.COLOR_RED,
            ZombiePerkManager.PerkType.JUGGERNOG
    );

    public static final DeferredBlock<DirectionalModelBlock> DOUBLE_TAP_MACHINE = registerMachineModelBlock(
            "doubletap",
            MapColor.COLOR_ORANGE,
            ZombiePerkManager.PerkType.DOUBLE_TAP
    );

    public static final DeferredBlock<DirectionalModelBlock> STAMIN_UP_MACHINE = registerMachineModelBlock(
            "staminup",
            MapColor.COLOR_YELLOW,
            ZombiePerkManager.PerkType.STAMIN_UP
    );

    public static final DeferredBlock<DirectionalModelBlock> VULTURE_AID_MACHINE = registerMachineModelBlock(
            "vultureaid",
            MapColor.COLOR_BROWN,
            ZombiePerkManager.PerkType.VULTURE_AID
    );

    public static final DeferredBlock<DirectionalModelBlock> ELECTRIC_CHERRY_MACHINE = registerMachineModelBlock(
            "electriccherry",
            MapColor.COLOR_PURPLE,
            ZombiePerkManager.PerkType.ELECTRIC_CHERRY
    );

    public static final DeferredBlock<DirectionalModelBlock> SPEED_COLA_MACHINE = registerMachineModelBlock(
            "speedcola",
            MapColor.COLOR_GREEN,
            ZombiePerkManager.PerkType.SPEED_COLA
    );

    public static final DeferredBlock<DirectionalModelBlock> DEADSHOT_DAIQUIRI_MACHINE = registerMachineModelBlock(
            "deadshotdaiquiri",
            MapColor.COLOR_GREEN,
            ZombiePerkManager.PerkType.DEADSHOT
    );

    public static final DeferredBlock<DirectionalModelBlock> BLOOD_WOLF_BITE_MACHINE = registerMachineModelBlock(
            "bloodwolfbite",
            MapColor.COLOR_RED,
            ZombiePerkManager.PerkType.BLOOD_WOLF_BITE
    );

    public static final DeferredBlock<DirectionalModelBlock> PHD_FLOPPER_MACHINE = registerMachineModelBlock(
            "phdflopper",
            MapColor.COLOR_PURPLE,
            ZombiePerkManager.PerkType.PHD
    );

    public static final DeferredBlock<DirectionalModelBlock> WIDOWS_WINE_MACHINE = registerMachineModelBlock(
            "widowswine",
            MapColor.COLOR_PURPLE,
            ZombiePerkManager.PerkType.WIDOWS_WINE
    );

    public static final DeferredBlock<DirectionalModelBlock> WISP_TEA_MACHINE = registerMachineModelBlock(
            "wisptea",
            MapColor.COLOR_PURPLE,
            ZombiePerkManager.PerkType.WISP_TEA
    );

    public static final DeferredBlock<DirectionalModelBlock> MULE_KICK_MACHINE = registerMachineModelBlock(
            "mulekick",
            MapColor.COLOR_GREEN,
            ZombiePerkManager.PerkType.MULE_KICK
    );

    /**
     * Gets its own block class and, like the other machine blocks, stacks to 1 as an item.
     */
    public static final DeferredBlock<ClassicWunderfizzBlock> CLASSIC_WUNDERFIZZ = BLOCKS.register(
            "wunderfizzclassic",
            () -> new ClassicWunderfizzBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(3.0F)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK))
    );

    /**
     * Buildable parts take their outline from the shape constants above and tag the block with the
     * bench part it stands for.
     */
    public static final DeferredBlock<DirectionalModelBlock> SHIELD_PART_1_CELL_BARS = registerBuildablePartBlock(
            "shieldpart1cellbars",
            SHIELD_CELL_BARS_SHAPE,
            BuildableBenchBlock.BuildablePart.SHIELD_CELL_BARS
    );

    public static final DeferredBlock<DirectionalModelBlock> SHIELD_PART_2_TROLLEY = registerBuildablePartBlock(
            "shieldpart2trolley",
            SHIELD_TROLLEY_SHAPE,
            BuildableBenchBlock.BuildablePart.SHIELD_TROLLEY
    );

    public static final DeferredBlock<DirectionalModelBlock> SHIELD_PART_3_CLAMP = registerBuildablePartBlock(
            "shieldpart3clamp",
            SHIELD_CLAMP_SHAPE,
            BuildableBenchBlock.BuildablePart.SHIELD_CLAMP
    );

    public static final DeferredBlock<DirectionalModelBlock> TRAMPLE_PART_1_FLOOR = registerBuildablePartBlock(
            "tramplepart1floor",
            TRAMPLE_FLOOR_SHAPE,
            BuildableBenchBlock.BuildablePart.TRAMPLE_FLOOR
    );
    public static final DeferredBlock<DirectionalModelBlock> TRAMPLE_PART_2_ENGINE = registerBuildablePartBlock(
            "tramplepart2engine",
            TRAMPLE_ENGINE_SHAPE,
            BuildableBenchBlock.BuildablePart.TRAMPLE_ENGINE
    );
    public static final DeferredBlock<DirectionalModelBlock> TRAMPLE_PART_3_LAUNCHER = registerBuildablePartBlock(
            "tramplepart3launcher",
            TRAMPLE_LAUNCHER_SHAPE,
            BuildableBenchBlock.BuildablePart.TRAMPLE_LAUNCHER
    );

    /**
     * Built inline with the one-argument DirectionalModelBlock constructor. No collision plus
     * PushReaction.DESTROY means entities pass through it and a piston push breaks it.
     */
    public static final DeferredBlock<DirectionalModelBlock> COMPLETED_TRAMPLE_STEAM = BLOCKS.register(
            "shittyliltramplesteam",
            () -> new DirectionalModelBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(1.0F)
                    .noOcclusion()
                    .noCollission()
                    .pushReaction(PushReaction.DESTROY))
    );

    /**
     * Unlike the other perk machines, this one gets its own 32-unit-tall shape and a magenta
     * colour. isSuffocating and isViewBlocking return false, so a player overlapping the tall
     * model is neither hurt nor given a blocked view.
     */
    public static final DeferredBlock<DirectionalModelBlock> ELEMPTOP = BLOCKS.register(
            "elemptop",
            () -> new DirectionalModelBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_MAGENTA)
                            .strength(3.0F)
                            .noOcclusion()
                            .isSuffocating((state, level, pos) -> false)
                            .isViewBlocking((state, level, pos) -> false)
                            .pushReaction(PushReaction.BLOCK),
                    ELEMPTOP_SHAPE,
                    ZombiePerkManager.PerkType.ELEMENTAL_POP
            )
    );

    /**
     * Machine block items stack to 1, while the buildable parts below stack to 16.
     */
    public static final DeferredHolder<Item, BlockItem> SCRAP_BENCH_ITEM = registerBlockItem("scrapbench", SCRAP_BENCH, 1);
    public static final DeferredHolder<Item, BlockItem> AMMO_CRATE_ITEM = registerBlockItem("ammocrate", AMMO_CRATE, 1);
    public static final DeferredHolder<Item, BlockItem> PACK_A_PUNCH_ITEM = registerBlockItem("packapunch", PACK_A_PUNCH, 1);
    public static final DeferredHolder<Item, BlockItem> QUICK_REVIVE_MACHINE_ITEM = registerBlockItem("quickrevive", QUICK_REVIVE_MACHINE, 1);
    public static final DeferredHolder<Item, BlockItem> JUGGERNOG_MACHINE_ITEM = registerBlockItem("juggernog", JUGGERNOG_MACHINE, 1);
    public static final DeferredHolder<Item, BlockItem> DOUBLE_TAP_MACHINE_ITEM = registerBlockItem("doubletap", DOUBLE_TAP_MACHINE, 1);
    public static final DeferredHolder<Item, BlockItem> STAMIN_UP_MACHINE_ITEM = registerBlockItem("staminup", STAMIN_UP_MACHINE, 1);
    public static final DeferredHolder<Item, BlockItem> VULTURE_AID_MACHINE_ITEM = registerBlockItem("vultureaid", VULTURE_AID_MACHINE, 1);
    public static final DeferredHolder<Item, BlockItem> ELECTRIC_CHERRY_MACHINE_ITEM = registerBlockItem("electriccherry", ELECTRIC_CHERRY_MACHINE, 1);
    public static final DeferredHolder<Item, BlockItem> SPEED_COLA_MACHINE_ITEM = registerBlockItem("speedcola", SPEED_COLA_MACHINE, 1);
    public static final DeferredHolder<Item, BlockItem> DEADSHOT_DAIQUIRI_MACHINE_ITEM = registerBlockItem("deadshotdaiquiri", DEADSHOT_DAIQUIRI_MACHINE, 1);
    public static final DeferredHolder<Item, BlockItem> BLOOD_WOLF_BITE_MACHINE_ITEM = registerBlockItem("bloodwolfbite", BLOOD_WOLF_BITE_MACHINE, 1);
    public static final DeferredHolder<Item, BlockItem> PHD_FLOPPER_MACHINE_ITEM = registerBlockItem("phdflopper", PHD_FLOPPER_MACHINE, 1);
    public static final DeferredHolder<Item, BlockItem> WIDOWS_WINE_MACHINE_ITEM = registerBlockItem("widowswine", WIDOWS_WINE_MACHINE, 1);
    public static final DeferredHolder<Item, BlockItem> MULE_KICK_MACHINE_ITEM = registerBlockItem("mulekick", MULE_KICK_MACHINE, 1);
    public static final DeferredHolder<Item, BlockItem> WISP_TEA_MACHINE_ITEM = registerBlockItem("wisptea", WISP_TEA_MACHINE, 1);
    public static final DeferredHolder<Item, BlockItem> CLASSIC_WUNDERFIZZ_ITEM = registerBlockItem("wunderfizzclassic", CLASSIC_WUNDERFIZZ, 1);
    public static final DeferredHolder<Item, BlockItem> SHIELD_PART_1_CELL_BARS_ITEM =
            registerBlockItem("shieldpart1cellbars", SHIELD_PART_1_CELL_BARS, 16);
    public static final DeferredHolder<Item, BlockItem> SHIELD_PART_2_TROLLEY_ITEM =
            registerBlockItem("shieldpart2trolley", SHIELD_PART_2_TROLLEY, 16);
    public static final DeferredHolder<Item, BlockItem> SHIELD_PART_3_CLAMP_ITEM =
            registerBlockItem("shieldpart3clamp", SHIELD_PART_3_CLAMP, 16);
    public static final DeferredHolder<Item, BlockItem> TRAMPLE_PART_1_FLOOR_ITEM =
            registerBlockItem("tramplepart1floor", TRAMPLE_PART_1_FLOOR, 16);
    public static final DeferredHolder<Item, BlockItem> TRAMPLE_PART_2_ENGINE_ITEM =
            registerBlockItem("tramplepart2engine", TRAMPLE_PART_2_ENGINE, 16);
    public static final DeferredHolder<Item, BlockItem> TRAMPLE_PART_3_LAUNCHER_ITEM =
            registerBlockItem("tramplepart3launcher", TRAMPLE_PART_3_LAUNCHER, 16);
    /**
     * Registered directly instead of through registerBlockItem so it can use the undroppable
     * subclass. It reuses the block's id and stacks to 1.
     */
    public static final DeferredHolder<Item, BlockItem> COMPLETED_TRAMPLE_STEAM_ITEM = ITEMS.register(
            "shittyliltramplesteam",
            () -> new LockedTrampleSteamItem(COMPLETED_TRAMPLE_STEAM.get(), new Item.Properties().stacksTo(1))
    );
    public static final DeferredHolder<Item, BlockItem> ELEMPTOP_ITEM = registerBlockItem("elemptop", ELEMPTOP, 1);

    // Block item that the player cannot drop.
    private static final class LockedTrampleSteamItem extends BlockItem {
        /**
         * Private, so instances come only from the COMPLETED_TRAMPLE_STEAM_ITEM supplier.
         */
        private LockedTrampleSteamItem(Block block, Item.Properties properties) {
            super(block, properties);
        }

        /**
         * NeoForge asks this before a player tosses the stack. Returning false cancels the toss
         * for every stack and player, so the item stays in the inventory.
         */
        @Override
        public boolean onDroppedByPlayer(ItemStack item, Player player) {
            return false;
        }
    }

    /**
     * Private and empty, since the class is only a holder of static registrations.
     */
    private ZombieModelRegistries() {
    }

    // Switches throwable items shown in item displays to their 3D model (custom model data 1).
    @SubscribeEvent
    public static void onExplosiveItemDisplayJoined(EntityJoinLevelEvent event) {
        // Runs only on the server, so the component is set once on the authoritative entity rather
        // than on each client copy. Non-display entities leave at once.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Display.ItemDisplay itemDisplay)) {
            return;
        }
        // Slot 0 is the single item shown by an item display.
        ItemStack current = itemDisplay.getSlot(0).get();
        // Skips empty displays. It also skips stacks that already carry custom model data, so a
        // value set elsewhere is kept and the same display is not rewritten each time it rejoins a
        // level.
        if (current.isEmpty() || current.get(DataComponents.CUSTOM_MODEL_DATA) != null) {
            return;
        }
        // Items from other namespaces leave early, because the path check below would otherwise
        // match their ids too, e.g. an item named "grenade" from another mod.
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(current.getItem());
        if (!"pelvarix".equals(itemId.getNamespace())) {
            return;
        }
        // Only these five paths qualify; any other item from this mod keeps its model unchanged.
        boolean useThreeDimensionalModel = switch (itemId.getPath()) {
            case "grenade", "widows_wine_grenade", "claymore", "gersh_device", "bouncing_betty" -> true;
            default -> false;
        };
        if (!useThreeDimensionalModel) {
            return;
        }
        // Value 1 selects the 3D model variant. Writing the modified stack back through the slot
        // makes the display store it, rather than relying on the earlier get() having returned a
        // live reference.
        current.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(1));
        itemDisplay.getSlot(0).set(current);
    }

    /**
     * Shared by every perk machine: destroy time and resistance 3, no occlusion, piston-proof, and
     * the two-block-tall shape. purchasedPerk is captured in the supplier and passed to the block
     * when it is built.
     */
    private static DeferredBlock<DirectionalModelBlock> registerMachineModelBlock(
            String id,
            MapColor mapColor,
            ZombiePerkManager.PerkType purchasedPerk
    ) {
        return BLOCKS.register(
                id,
                () -> new DirectionalModelBlock(BlockBehaviour.Properties.of()
                        .mapColor(mapColor)
                        .strength(3.0F)
                        .noOcclusion()
                        .pushReaction(PushReaction.BLOCK),
                        DirectionalModelBlock.TWO_BLOCK_TALL_SHAPE, purchasedPerk)
        );
    }

    /**
     * Parts are fragile (strength 0.5), walk-through, and broken by pistons. They do not suffocate
     * or block view, pass null for the perk, and carry their bench part. The given shape becomes
     * the selection outline only, since there is no collision.
     */
    private static DeferredBlock<DirectionalModelBlock> registerBuildablePartBlock(
            String id,
            VoxelShape selectionShape,
            BuildableBenchBlock.BuildablePart buildablePart
    ) {
        return BLOCKS.register(
                id,
                () -> new DirectionalModelBlock(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_GRAY)
                        .strength(0.5F)
                        .noOcclusion()
                        .noCollission()
                        .isSuffocating((state, level, pos) -> false)
                        .isViewBlocking((state, level, pos) -> false)
                        .pushReaction(PushReaction.DESTROY),
                        selectionShape,
                        null,
                        buildablePart)
        );
    }

    /**
     * block.get() sits inside the supplier, so the block is resolved only when the item registry
     * event runs, not when the field initialises. stackSize goes straight to stacksTo: 1 for
     * machines, 16 for parts.
     */
    private static DeferredHolder<Item, BlockItem> registerBlockItem(
            String id,
            DeferredBlock<? extends Block> block,
            int stackSize
    ) {
        return ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties().stacksTo(stackSize)));
    }

    /**
     * Must be given the mod event bus for these suppliers to run. Until then, every holder
     * declared above stays unbound.
     */
    public static void register(IEventBus eventBus) {
        BLOCKS.register(eventBus);
        ITEMS.register(eventBus);
        MENUS.register(eventBus);
    }
}
