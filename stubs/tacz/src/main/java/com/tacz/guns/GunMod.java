// Stand-in for TaCZ: the mod "tacz": its items (the gun, an attachment, ammo), the bullet entity, its payloads, ticks and a give command.
package com.tacz.guns;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.entity.shooter.ShooterOperator;
import com.tacz.guns.item.AttachmentItem;
import com.tacz.guns.item.ModernKineticGunItem;
import com.tacz.guns.network.GunActionPayload;
import com.tacz.guns.network.ShooterSyncPayload;
import com.tacz.guns.resource.index.CommonIndexes;
import com.tacz.guns.util.AttachmentDataUtils;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(GunMod.MOD_ID)
public final class GunMod {
    public static final String MOD_ID = "tacz";
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, MOD_ID);
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);
    public static final DeferredHolder<Item, ModernKineticGunItem> GUN = ITEMS.register("modern_kinetic_gun", ModernKineticGunItem::new);
    public static final DeferredHolder<Item, AttachmentItem> ATTACHMENT = ITEMS.register("attachment", AttachmentItem::new);
    public static final DeferredHolder<Item, Item> AMMO = ITEMS.register("ammo", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<EntityType<?>, EntityType<EntityKineticBullet>> BULLET = ENTITY_TYPES.register("bullet",
            () -> EntityType.Builder.<EntityKineticBullet>of(EntityKineticBullet::new, MobCategory.MISC).sized(0.125F, 0.125F).build("bullet"));

    public GunMod(IEventBus modBus) {
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        modBus.addListener(RegisterPayloadHandlersEvent.class, event -> event.registrar("1")
                .playToServer(GunActionPayload.TYPE, GunActionPayload.STREAM_CODEC, GunActionPayload::handle)
                .playToClient(ShooterSyncPayload.TYPE, ShooterSyncPayload.STREAM_CODEC, ShooterSyncPayload::handle));
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, event -> {
            if (event.getEntity() instanceof Player player && !player.level().isClientSide()) {
                ShooterOperator.of(player).tick();
            }
        });
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> event.getDispatcher().register(
                Commands.literal("tacz").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("gun").then(Commands.argument("id", StringArgumentType.greedyString())
                                .executes(c -> giveGun(c.getSource(), StringArgumentType.getString(c, "id")))))));
    }

    /** "/tacz gun <id>": gives the player the gun of that index id with a full magazine. */
    private static int giveGun(CommandSourceStack source, String text) {
        ResourceLocation id = ResourceLocation.tryParse(text.trim());
        if (id == null || !CommonIndexes.GUNS.containsKey(id) || !(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("Unknown gun '" + text + "'. Guns: " + CommonIndexes.GUNS.keySet()));
            return 0;
        }
        ItemStack stack = new ItemStack(GUN.get());
        IGun gun = IGun.getIGunOrNull(stack);
        gun.setGunId(stack, id);
        gun.setCurrentAmmoCount(stack, AttachmentDataUtils.getAmmoCountWithAttachment(stack, gun.getGunData(stack)));
        Component name = stack.getHoverName();
        player.getInventory().add(stack);
        source.sendSuccess(() -> Component.literal("Gave ").append(name), false);
        return 1;
    }
}
