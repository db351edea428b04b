/*
 * Registers the mod's blocks, their block items, plain and custom items and one creative tab
 * through deferred registers, then attaches those registers and a command listener to the event
 * buses. Every holder field is created when the class loads, but its supplier runs only once the
 * matching registry is populated after register(modEventBus), so calling get() on a holder is only
 * valid after that point. The set of gameplay-only paths feeds two checks. One is the creative tab
 * filter. The other is a regex that onCommand uses to cancel /give for those items.
 */
package com.pelvarix;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModRegistries {
    /**
     * Paths, without the pelvarix namespace, that are left out of the creative tab and refused
     * by /give. Each must equal the path passed to ITEMS.register for that item, or it is not
     * filtered.
     */
    private static final Set<String> GAMEPLAY_ONLY_ITEM_IDS = Set.of(
            "bonus_points",
            "widows_wine_drop",
            "deathmachine",
            "maxammo",
            "double_points",
            "fire_sale",
            "free_perk",
            "nuke",
            "instakill",
            "fullpower",
            "infiniteammo",
            "pappowerup",
            "scrap",
            "trial_aat_deadwire",
            "trial_aat_blastfurnace",
            "trial_aat_fireworks",
            "trial_aat_turned",
            "trial_aat_cryofreeze",
            "trial_aat_lightmend");
    private static final Pattern GAMEPLAY_ONLY_GIVE_PATTERN = Pattern.compile(
            "(?:^|\\s)pelvarix:(" + String.join("|", GAMEPLAY_ONLY_ITEM_IDS) + ")(?=$|\\s|\\[|\\{)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Every item below is registered under the pelvarix namespace with the given path, which is
     * also the path GAMEPLAY_ONLY_ITEM_IDS and the tab filter compare against.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "pelvarix");
    /**
     * The six trial items have no behaviour of their own; all six paths are in
     * GAMEPLAY_ONLY_ITEM_IDS, so they stay out of the creative tab and /give.
     */
    public static final DeferredHolder<Item, Item> TRIAL_AAT_DEADWIRE = ITEMS.register("trial_aat_deadwire", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> TRIAL_AAT_BLASTFURNACE = ITEMS.register("trial_aat_blastfurnace", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> TRIAL_AAT_FIREWORKS = ITEMS.register("trial_aat_fireworks", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> TRIAL_AAT_TURNED = ITEMS.register("trial_aat_turned", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> TRIAL_AAT_CRYOFREEZE = ITEMS.register("trial_aat_cryofreeze", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> TRIAL_AAT_LIGHTMEND = ITEMS.register("trial_aat_lightmend", () -> new Item(new Item.Properties()));
    /**
     * The id is lower-cased with the ROOT locale and stripped of underscores before matching, so
     * "Cryo_Freeze" becomes "cryofreeze" and returns the cryofreeze item. Null becomes "", which,
     * like any unknown id, falls through to the deadwire item.
     */
    public static Item trialAatIcon(String id) {
        return switch ((id == null ? "" : id.toLowerCase(java.util.Locale.ROOT).replace("_", ""))) {
            case "deadwire" -> TRIAL_AAT_DEADWIRE.get();
            case "blastfurnace" -> TRIAL_AAT_BLASTFURNACE.get();
            case "fireworks" -> TRIAL_AAT_FIREWORKS.get();
            case "turned" -> TRIAL_AAT_TURNED.get();
            case "cryofreeze" -> TRIAL_AAT_CRYOFREEZE.get();
            case "lightmend" -> TRIAL_AAT_LIGHTMEND.get();
            default -> TRIAL_AAT_DEADWIRE.get();
        };
    }
    /**
     * Holds at most one per stack; its path is not gameplay-only, so it shows in the creative tab.
     */
    public static final DeferredHolder<Item, ApothiconSwordItem> APOTHICON_SWORD = ITEMS.register(
            "apothicon_sword",
            () -> new ApothiconSwordItem(new Item.Properties().stacksTo(1)));
    /**
     * The Blocks variant returns DeferredBlock holders, which the block items below read through
     * get().
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("pelvarix");
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "pelvarix");

    /**
     * noOcclusion stops neighbouring faces being culled behind the non-full model,
     * PushReaction.BLOCK makes pistons unable to move it, and the single-argument strength sets
     * hardness and blast resistance both to 3.
     */
    public static final DeferredBlock<TrialStationBlock> TRIAL_STATION = BLOCKS.register(
            "trial_station",
            () -> new TrialStationBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(3.0F)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)));
    /**
     * The supplier calls TRIAL_STATION.get(), which works because the game fills the block
     * registry before the item registry.
     */
    public static final DeferredHolder<Item, BlockItem> TRIAL_STATION_ITEM = ITEMS.register(
            "trial_station",
            () -> new BlockItem(TRIAL_STATION.get(), new Item.Properties()));

    /**
     * The field is typed as plain Block, so callers get a Block rather than a
     * BarricadeBarrierBlock. Hardness 1.5 keeps it breakable, the 3,600,000 resistance makes
     * explosions unable to destroy it, and noLootTable means breaking it drops nothing. The two
     * false predicates stop entities standing inside it from taking suffocation damage and stop it
     * darkening the view.
     */
    public static final DeferredBlock<Block> BARRICADE_BARRIER = BLOCKS.register(
            "barricade_barrier",
            () -> new BarricadeBarrierBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.NONE)
                    .noOcclusion()
                    .isSuffocating((state, level, pos) -> false)
                    .isViewBlocking((state, level, pos) -> false)
                    .strength(1.5F, 3_600_000.0F)
                    .noLootTable()));
    public static final DeferredHolder<Item, BlockItem> BARRICADE_BARRIER_ITEM = ITEMS.register(
            "barricade_barrier",
            () -> new BlockItem(BARRICADE_BARRIER.get(), new Item.Properties()));

    /**
     * Same piston and culling settings as the trial station, with hardness and resistance of 2.
     */
    public static final DeferredBlock<MysteryBoxBlock> MYSTERY_BOX = BLOCKS.register(
            "mystery_box",
            () -> new MysteryBoxBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0F)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)));
    public static final DeferredHolder<Item, BlockItem> MYSTERY_BOX_ITEM = ITEMS.register(
            "mystery_box",
            () -> new BlockItem(MYSTERY_BOX.get(), new Item.Properties()));
    public static final DeferredBlock<MysteryBoxSpotBlock> MYSTERY_BOX_SPOT = BLOCKS.register(
            "mystery_box_spot",
            () -> new MysteryBoxSpotBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(1.5F)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)));
    public static final DeferredHolder<Item, BlockItem> MYSTERY_BOX_SPOT_ITEM = ITEMS.register(
            "mystery_box_spot",
            () -> new BlockItem(MYSTERY_BOX_SPOT.get(), new Item.Properties()));
    /**
     * PushReaction.DESTROY makes a piston break this block instead of pushing it; its item also
     * serves as the creative tab icon.
     */
    public static final DeferredBlock<TeddyBearBlock> TEDDY_BEAR = BLOCKS.register(
            "teddy_bear",
            () -> new TeddyBearBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BROWN)
                    .strength(0.8F)
                    .noOcclusion()
                    .pushReaction(PushReaction.DESTROY)));

    public static final DeferredHolder<Item, BlockItem> TEDDY_BEAR_ITEM = ITEMS.register(
            "teddy_bear",
            () -> new BlockItem(TEDDY_BEAR.get(), new Item.Properties()));
    /**
     * The two-argument strength gives hardness 2 and blast resistance 6. The registry path
     * "powerswitchoff" differs from the field name, and models, loot tables and language keys must
     * use the path.
     */
    public static final DeferredBlock<PowerSwitchOffBlock> POWER_SWITCH_OFF = BLOCKS.register(
            "powerswitchoff",
            () -> new PowerSwitchOffBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(2.0F, 6.0F)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)));
    public static final DeferredHolder<Item, BlockItem> POWER_SWITCH_OFF_ITEM = ITEMS.register(
            "powerswitchoff",
            () -> new BlockItem(POWER_SWITCH_OFF.get(), new Item.Properties()));

    /**
     * Registered under the bare path "trap", not a name matching the field.
     */
    public static final DeferredBlock<TrapSwitchBlock> TRAP_SWITCH = BLOCKS.register(
            "trap",
            () -> new TrapSwitchBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(2.0F, 6.0F)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)));
    public static final DeferredHolder<Item, BlockItem> TRAP_SWITCH_ITEM = ITEMS.register(
            "trap",
            () -> new BlockItem(TRAP_SWITCH.get(), new Item.Properties()));
    public static final DeferredBlock<ElectricTrapBlock> ELECTRIC_TRAP = BLOCKS.register(
            "electrictrap",
            () -> new ElectricTrapBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(2.0F, 6.0F)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)));
    public static final DeferredHolder<Item, BlockItem> ELECTRIC_TRAP_ITEM = ITEMS.register(
            "electrictrap",
            () -> new BlockItem(ELECTRIC_TRAP.get(), new Item.Properties()));
    public static final DeferredBlock<RampageInducerBlock> RAMPAGE_INDUCER = BLOCKS.register(
            "rampageinducer",
            () -> new RampageInducerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(2.0F, 6.0F)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)));
    /**
     * Unlike the other block items, this one stacks to only one.
     */
    public static final DeferredHolder<Item, BlockItem> RAMPAGE_INDUCER_ITEM = ITEMS.register(
            "rampageinducer",
            () -> new BlockItem(RAMPAGE_INDUCER.get(), new Item.Properties().stacksTo(1)));
    public static final DeferredBlock<BuildableBenchBlock> BUILDABLEBENCH = BLOCKS.register(
            "buildablebench",
            () -> new BuildableBenchBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(2.0F, 4.0F)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)));
    /**
     * Hardness -1 makes it unbreakable by mining. No item is registered for it, so it never
     * appears in the creative tab scan, which walks only the item registry.
     */
    public static final DeferredBlock<BuildableBenchBackboardBlock> BUILDABLEBENCH_BACKBOARD = BLOCKS.register(
            "buildablebench_backboard",
            () -> new BuildableBenchBackboardBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.NONE)
                    .strength(-1.0F, 3_600_000.0F)
                    .noOcclusion()
                    .noLootTable()
                    .pushReaction(PushReaction.BLOCK)
                    .isSuffocating((state, level, pos) -> false)
                    .isViewBlocking((state, level, pos) -> false)));
    public static final DeferredHolder<Item, BlockItem> BUILDABLEBENCH_ITEM = ITEMS.register(
            "buildablebench",
            () -> new BlockItem(BUILDABLEBENCH.get(), new Item.Properties()));
    public static final DeferredBlock<GobblegumMachineBlock> GOBBLEGUM_MACHINE = BLOCKS.register(
            "gobblegum_machine",
            () -> new GobblegumMachineBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(2.0F, 4.0F)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)));
    public static final DeferredHolder<Item, BlockItem> GOBBLEGUM_MACHINE_ITEM = ITEMS.register(
            "gobblegum_machine",
            () -> new BlockItem(GOBBLEGUM_MACHINE.get(), new Item.Properties()));
    /**
     * Power-up pickups are plain items; each of these paths is in GAMEPLAY_ONLY_ITEM_IDS, so they
     * are hidden from the tab and refused by /give.
     */
    public static final DeferredHolder<Item, Item> BONUS_POINTS_ITEM = ITEMS.register(
            "bonus_points",
            () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> DOUBLE_POINTS_ITEM = ITEMS.register(
            "double_points",
            () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> FIRE_SALE_ITEM = ITEMS.register(
            "fire_sale",
            () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> FREE_PERK_ITEM = ITEMS.register(
            "free_perk",
            () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> INFINITE_AMMO_ITEM = ITEMS.register(
            "infiniteammo",
            () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> PACK_A_PUNCH_POWERUP_ITEM = ITEMS.register(
            "pappowerup",
            () -> new Item(new Item.Properties()));
    /**
     * Setting durability also caps the stack size at one. The field is typed as Item, hiding the
     * ZombieShieldItem subclass from callers.
     */
    public static final DeferredHolder<Item, Item> ZOMBIE_SHIELD_ITEM = ITEMS.register(
            "zombieshield",
            () -> new ZombieShieldItem(new Item.Properties().durability(75)));

    /**
     * The shield is added first and then filtered out of the registry scan, so it leads the tab
     * and appears only once. Every other pelvarix item is listed in registry order unless its
     * path is in GAMEPLAY_ONLY_ITEM_IDS.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> ZOMBIES_CREATIVE_TAB = CREATIVE_MODE_TABS.register(
            "zombies",
            () -> CreativeModeTab.builder()
                    .title(Component.literal("Zombies Mod"))
                    .icon(() -> TEDDY_BEAR_ITEM.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // Added before the scan so the shield is the first entry in the tab.
                        output.accept(ZOMBIE_SHIELD_ITEM.get());
                        // The scan runs each time the tab's contents are built, not when this
                        // field is created, so items registered further down the class, such as
                        // the grenades, are still listed.
                        BuiltInRegistries.ITEM.stream()
                                .filter(item -> {
                                    // The null check skips any item the registry has no key for
                                    // before its namespace and path are read.
                                    ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                                    return item != ZOMBIE_SHIELD_ITEM.get()
                                            && id != null
                                            && "pelvarix".equals(id.getNamespace())
                                            && !GAMEPLAY_ONLY_ITEM_IDS.contains(id.getPath());
                                })
                                .forEach(output::accept);
                    })
                    .build());

    public static final DeferredHolder<Item, Item> BOUNCING_BETTY_ITEM = ITEMS.register(
            "bouncing_betty",
            () -> new Item(new Item.Properties().stacksTo(16)));
    public static final DeferredHolder<Item, Item> GRENADE_ITEM = ITEMS.register(
            "grenade",
            () -> new Item(new Item.Properties().stacksTo(16)));
    /**
     * NamedItem supplies a fixed display name instead of a name from language files.
     */
    public static final DeferredHolder<Item, Item> WIDOWS_WINE_GRENADE_ITEM = ITEMS.register(
            "widows_wine_grenade",
            () -> new NamedItem(new Item.Properties().stacksTo(16), "Widow's Wine Grenade"));
    /**
     * An alias for the same holder, not a second registration, so both fields return the same
     * item.
     */
    @Deprecated
    public static final DeferredHolder<Item, Item> STICKY_WEB_GRENADE_ITEM = WIDOWS_WINE_GRENADE_ITEM;
    /**
     * Gameplay-only like the power-ups, and held one per stack.
     */
    public static final DeferredHolder<Item, Item> WIDOWS_WINE_DROP_ITEM = ITEMS.register(
            "widows_wine_drop",
            () -> new NamedItem(new Item.Properties().stacksTo(1), "Widow's Wine Refill"));
    public static final DeferredHolder<Item, Item> DEATH_MACHINE_ITEM = ITEMS.register(
            "deathmachine",
            () -> new NamedItem(new Item.Properties().stacksTo(1), "Death Machine"));
    public static final DeferredHolder<Item, Item> MAX_AMMO_ITEM = ITEMS.register(
            "maxammo",
            () -> new NamedItem(new Item.Properties().stacksTo(1), "Max Ammo"));
    public static final DeferredHolder<Item, Item> FULL_POWER_ITEM = ITEMS.register(
            "fullpower",
            () -> new NamedItem(new Item.Properties().stacksTo(1), "Full Power"));
    public static final DeferredHolder<Item, Item> MONKEY_BOMB_ITEM = ITEMS.register(
            "monkeybomb",
            () -> new NamedItem(new Item.Properties().stacksTo(16), "Monkey Bomb"));
    public static final DeferredHolder<Item, Item> CLAYMORE_ITEM = ITEMS.register(
            "claymore",
            () -> new Item(new Item.Properties().stacksTo(16)));
    public static final DeferredHolder<Item, Item> GERSH_DEVICE_ITEM = ITEMS.register(
            "gersh_device",
            () -> new Item(new Item.Properties().stacksTo(16)));
    public static final DeferredHolder<Item, Item> STIM_ITEM = ITEMS.register(
            "stim",
            () -> new NamedItem(new Item.Properties().stacksTo(16), "Stim"));
    public static final DeferredHolder<Item, Item> SEMTEX_ITEM = ITEMS.register(
            "semtex",
            () -> new NamedItem(new Item.Properties().stacksTo(16), "Semtex"));
    public static final DeferredHolder<Item, Item> STUNS_ITEM = ITEMS.register(
            "flashbang",
            () -> new NamedItem(new Item.Properties().stacksTo(16), "Flashbang"));
    /**
     * A durability of 30 also limits the tomahawk to one per stack.
     */
    public static final DeferredHolder<Item, Item> TOMAHAWK_ITEM = ITEMS.register(
            "tomahawk",
            () -> new NamedItem(new Item.Properties().durability(30), "Tomahawk"));
    public static final DeferredHolder<Item, Item> DECOY_ITEM = ITEMS.register(
            "decoy",
            () -> new NamedItem(new Item.Properties().stacksTo(16), "Decoy"));
    public static final DeferredBlock<MeteorBlock> METEOR = BLOCKS.register(
            "meteor",
            () -> new MeteorBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(1.5F, 4.0F)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)));
    /**
     * Block item for the meteor, following the same pattern as the other block items.
     */
    public static final DeferredHolder<Item, BlockItem> METEOR_ITEM = ITEMS.register(
            "meteor",
            () -> new BlockItem(METEOR.get(), new Item.Properties()));

    /**
     * Only static members exist, so no instance is ever made.
     */
    private ModRegistries() {
    }

    /**
     * getName returns the stored literal, so the name is the same English text in every language
     * and no translation key is looked up.
     */
    private static final class NamedItem extends Item {
        private final String displayName;

        private NamedItem(Properties properties, String displayName) {
            super(properties);
            this.displayName = displayName;
        }

        @Override
        public Component getName(ItemStack stack) {
            return Component.literal(this.displayName);
        }
    }

    /**
     * Declaring the CHEST slot lets the shield be worn in the chest slot.
     */
    private static final class ZombieShieldItem extends Item implements Equipable {
        private ZombieShieldItem(Properties properties) {
            super(properties);
        }

        @Override
        public EquipmentSlot getEquipmentSlot() {
            return EquipmentSlot.CHEST;
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // swapWithEquipmentSlot puts the held shield into the chest slot and moves whatever
            // was there into the hand.
            return swapWithEquipmentSlot(this, level, player, hand);
        }
    }

    /**
     * Must run once during mod construction with the mod event bus. The three registers attach
     * there, while the command listener goes on the game bus, where command events are posted.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);
        // Listens on the game bus, where CommandEvent is posted after a command is parsed and
        // before it runs.
        NeoForge.EVENT_BUS.addListener(ModRegistries::onCommand);
    }

    // Cancels /give commands that target gameplay-only items.
    private static void onCommand(CommandEvent event) {
        // The raw command text is read and any leading slash removed, so "/give" typed in chat and
        // "give" from a command block reach the same check.
        String input = event.getParseResults().getReader().getString().trim();
        if (input.startsWith("/")) {
            input = input.substring(1).trim();
        }

        // The root is the text before the first space. For example, "give @p pelvarix:maxammo 1"
        // gives the root "give", while a command with no arguments uses the whole input as its
        // root.
        int firstSpace = input.indexOf(' ');
        String root = firstSpace < 0 ? input : input.substring(0, firstSpace);
        if (!"give".equalsIgnoreCase(root) && !"minecraft:give".equalsIgnoreCase(root)) {
            return;
        }

        // The pattern is searched across the whole input, so the item can sit anywhere after the
        // target selector.
        if (!GAMEPLAY_ONLY_GIVE_PATTERN.matcher(input).find()) {
            return;
        }

        // Cancelling stops the command from running, and sendFailure shows the red error text to
        // whoever issued it.
        event.setCanceled(true);
        event.getParseResults().getContext().getSource().sendFailure(
                Component.literal("That Zombies Mod item is gameplay-only and cannot be obtained with /give."));
    }
}
