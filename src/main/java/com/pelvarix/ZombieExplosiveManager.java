/*
 * Runs the server-side life of the Zombies match equipment that players throw or place: each
 * device is an item display entity, tracked by a state record in a static map keyed by that
 * display's UUID. The right-click and quick-use handlers spawn the display, store its record and
 * use up one item. onServerTick then advances every record level by level, simulating flight and
 * bounces, counting fuses and setting off explosions, suction, zombie luring or player launches.
 * Placed claymores, bouncing betties and trample steams also get an invisible Interaction entity,
 * linked through RECOVERY_INTERACTIONS, so that a shift-click or an attack can pick them back up.
 * Incoming-damage handlers cancel fall damage after a trample launch, hits from behind while a
 * zombie shield is worn, and attacks by enemies that a Gersh device or monkey bomb controlled
 * during the last tick; once no game is active, all the records and tagged entities are cleared a
 * single time.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaternionf;

@EventBusSubscriber(modid = "pelvarix")
public final class ZombieExplosiveManager {
    /**
     * Holds true on a thread only while hurtWithNonWeaponExplosionDamage is inside target.hurt, so
     * code reached during that hurt call can ask isApplyingNonWeaponExplosionDamage whether the
     * hit is an equipment blast.
     */
    private static final ThreadLocal<Boolean> APPLYING_NON_WEAPON_EXPLOSION_DAMAGE =
            ThreadLocal.withInitial(() -> false);
    /**
     * Reports the flag for the current thread only; it is true just while a hurt call started by
     * hurtWithNonWeaponExplosionDamage is still on the stack.
     */
    public static boolean isApplyingNonWeaponExplosionDamage() {
        return APPLYING_NON_WEAPON_EXPLOSION_DAMAGE.get();
    }

    // Flags the damage as non-weapon explosion damage while it is applied, restoring the previous flag afterwards.
    public static boolean hurtWithNonWeaponExplosionDamage(
            LivingEntity target,
            DamageSource damageSource,
            float amount
    ) {
        // A null target or source, or an amount of zero or less, returns false without calling
        // hurt, the same result as a hit the target did not take.
        if (target == null || damageSource == null || amount <= 0.0F) {
            return false;
        }
        // The old value is saved and restored rather than reset to false. If hurt leads to another
        // flagged hit, the inner call's finally puts back true, so the rest of the outer hurt
        // still reads as flagged.
        boolean previous = APPLYING_NON_WEAPON_EXPLOSION_DAMAGE.get();
        APPLYING_NON_WEAPON_EXPLOSION_DAMAGE.set(true);
        try {
            return target.hurt(damageSource, amount);
        } finally {
            APPLYING_NON_WEAPON_EXPLOSION_DAMAGE.set(previous);
        }
    }



    /**
     * Fuse length for a thrown grenade, counted down once per server tick; 60 ticks is three
     * seconds at the standard 20 ticks per second.
     */
    private static final int GRENADE_FUSE_TICKS = 60;
    /**
     * Half-size of the cube that explode searches for targets, and the distance at which
     * damageExplosionTarget's linear falloff reaches zero.
     */
    private static final double EXPLOSION_RADIUS = 4.0;
    /**
     * Default maximum damage, used only by the four-argument explode overload; the other explode
     * paths take their maximum from ZombiesConfig.
     */
    private static final float MAX_EXPLOSION_DAMAGE = 32.0F;
    /**
     * Collision half-sizes of a plain grenade. They widen the swept entity search box, set how far
     * the grenade sits off a surface after a bounce, and act as the rolling radius in
     * updateGrenadeRoll.
     */
    private static final double GRENADE_COLLISION_RADIUS = 0.08;
    private static final double GRENADE_COLLISION_HALF_HEIGHT = 0.095;
    /**
     * Smaller collision half-sizes used when the grenade is a Widow's Wine (sticky) grenade.
     */
    private static final double WIDOWS_WINE_COLLISION_RADIUS = 0.066;
    private static final double WIDOWS_WINE_COLLISION_HALF_HEIGHT = 0.066;
    /**
     * Height above a surface at which a Widow's Wine grenade rests, whether it is dropped at a
     * player's feet or sticks to the top face of a block.
     */
    private static final double WIDOWS_WINE_SURFACE_VERTICAL_OFFSET = 0.34;
    /**
     * Number of ticks a Widow's Wine grenade flies without gravity; ageTicks is raised before
     * movement, so gravity first applies on the sixth tick.
     */
    private static final int WIDOWS_WINE_GRAVITY_DELAY_TICKS = 5;
    /**
     * Shared flight constants. Gravity is taken from the vertical speed every tick, and drag
     * scales only the horizontal speed, so 0.9 blocks per tick becomes 0.8865 after one tick.
     */
    private static final double GRENADE_GRAVITY = 0.055;
    private static final double GRENADE_AIR_DRAG = 0.985;
    /**
     * Ground friction, block and entity restitution, and the horizontal speed below which a
     * grounded grenade is stopped dead.
     */
    private static final double GRENADE_GROUND_FRICTION = 0.82;
    private static final double GRENADE_BLOCK_BOUNCE = 0.40;
    private static final double GRENADE_ENTITY_BOUNCE = 0.56;
    private static final double GRENADE_STOP_SPEED = 0.008;
    /**
     * The thrower is ignored as a collision target while ageTicks is below 6, so a grenade cannot
     * bounce or stick on its own owner just after leaving the hand.
     */
    private static final int GRENADE_OWNER_COLLISION_DELAY_TICKS = 6;
    /**
     * After bouncing off an entity, a grenade ignores that same entity for 3 ticks so it cannot
     * collide with it again straight away.
     */
    private static final int GRENADE_ENTITY_BOUNCE_COOLDOWN_TICKS = 3;

    /**
     * A Gersh device lives 200 ticks, starts pulling at age 12 and deals damage on ages that are
     * multiples of 5 within an 8-block radius.
     */
    private static final int GERSH_FUSE_TICKS = 200;
    private static final int GERSH_SUCTION_START_TICKS = 12;
    private static final double GERSH_SUCTION_RADIUS = 8.0;
    private static final double GERSH_SUCTION_STRENGTH = 0.18;
    private static final int GERSH_DAMAGE_INTERVAL_TICKS = 5;
    /**
     * Monkey bomb fuse, the speed passed to zombie navigation, and the offsets that keep the
     * display above the floor and off walls.
     */
    private static final int MONKEY_BOMB_FUSE_TICKS = 160;
    private static final double MONKEY_BOMB_PATH_SPEED = 1.35;
    private static final double MONKEY_BOMB_GROUND_OFFSET = 0.42;
    private static final double MONKEY_BOMB_SIDE_COLLISION_OFFSET = 0.20;
    /**
     * Claymore trigger zone, measured from the claymore's trigger origin: up to 0.95 blocks ahead
     * of it and 0.55 blocks to either side.
     */
    private static final double CLAYMORE_TRIGGER_DISTANCE = 0.95;
    private static final double CLAYMORE_TRIGGER_HALF_WIDTH = 0.55;
    /**
     * Claymores whose trigger origins are within 4 blocks of one another detonate together in
     * expandClaymoreChain.
     */
    private static final double CLAYMORE_CHAIN_RADIUS = 4.0;
    /**
     * Placement geometry for a claymore: the display sits 0.58 above the hit point, needs a 0.92
     * by 0.94 block space free of block collisions, and its recovery hitbox measures 1.05 by 1.10.
     */
    private static final double CLAYMORE_VISUAL_CENTER_HEIGHT = 0.58;
    private static final double CLAYMORE_PLACEMENT_HALF_WIDTH = 0.46;
    private static final double CLAYMORE_PLACEMENT_HEIGHT = 0.95;
    private static final float CLAYMORE_PLACED_SCALE = 1.35F;
    private static final float CLAYMORE_RECOVERY_WIDTH = 1.05F;
    private static final float CLAYMORE_RECOVERY_HEIGHT = 1.10F;
    /**
     * Bouncing betty recovery hitbox size, the grounded ticks needed before it arms, and its
     * trigger and blast radii.
     */
    private static final float BOUNCING_BETTY_RECOVERY_WIDTH = 0.90F;
    private static final float BOUNCING_BETTY_RECOVERY_HEIGHT = 0.60F;
    private static final int BOUNCING_BETTY_ARM_DELAY_TICKS = 10;
    private static final double BOUNCING_BETTY_TRIGGER_RADIUS = 1.35;
    private static final double BOUNCING_BETTY_EXPLOSION_RADIUS = 5.0;
    /**
     * Trample steam placement and trigger geometry. The model is shown at three times scale, and
     * the trigger box is 1.8 blocks wide and reaches 1.45 blocks above the trigger origin.
     */
    private static final double TRAMPLE_STEAM_VISUAL_CENTER_HEIGHT = 0.7825;
    private static final double TRAMPLE_STEAM_PLACEMENT_HALF_WIDTH = 1.44;
    private static final double TRAMPLE_STEAM_PLACEMENT_HEIGHT = 1.65;
    private static final float TRAMPLE_STEAM_PLACED_SCALE = 3.0F;
    private static final float TRAMPLE_STEAM_RECOVERY_WIDTH = 3.15F;
    private static final float TRAMPLE_STEAM_RECOVERY_HEIGHT = 2.10F;
    private static final double TRAMPLE_STEAM_TRIGGER_HALF_WIDTH = 0.90;
    private static final double TRAMPLE_STEAM_TRIGGER_HEIGHT = 1.45;
    /**
     * Launch speeds given to a player: 1.55 blocks per tick along the device's facing, and at
     * least 0.90 upward.
     */
    private static final double TRAMPLE_STEAM_HORIZONTAL_LAUNCH = 1.55;
    private static final double TRAMPLE_STEAM_VERTICAL_LAUNCH = 0.90;
    /**
     * A trample steam is ready again 100 ticks after a launch, and the launched player's fall
     * damage is cancelled for up to 300 ticks.
     */
    private static final long TRAMPLE_STEAM_COOLDOWN_TICKS = 100L;
    private static final long TRAMPLE_STEAM_FALL_IMMUNITY_TICKS = 300L;
    /**
     * Prefix of the entity tag that names a trample steam's owner; the player's UUID string is
     * appended to it, which lets ownership be read even without a map record.
     */
    private static final String TRAMPLE_STEAM_OWNER_TAG_PREFIX = "zombies_trample_owner_";


    private static final float BOUNCING_BETTY_MAX_EXPLOSION_DAMAGE = 40.0F;

    /**
     * Records for devices in flight or on the ground, keyed by the UUID of their item display. The
     * tick methods drop a record once its display is gone or it has gone off.
     */
    private static final Map<UUID, ThrownGrenade> GRENADES = new HashMap<>();
    private static final Map<UUID, ThrownGershDevice> GERSH_DEVICES = new HashMap<>();
    private static final Map<UUID, ThrownMonkeyBomb> MONKEY_BOMBS = new HashMap<>();
    private static final Map<UUID, PlacedClaymore> CLAYMORES = new HashMap<>();
    private static final Map<UUID, ThrownBouncingBetty> BOUNCING_BETTIES = new HashMap<>();
    /**
     * Placed trample steams keyed by display UUID; unlike the others, they stay until recovered,
     * cleared on the owner's death, or left without a sturdy support.
     */
    private static final Map<UUID, PlacedTrampleSteam> TRAMPLE_STEAMS = new HashMap<>();
    /**
     * Game-time deadline of each launched player's fall-damage immunity; an entry is used up by
     * the first fall damage the player takes.
     */
    private static final Map<UUID, Long> TRAMPLE_STEAM_FALL_IMMUNITY_UNTIL = new HashMap<>();
    /**
     * Maps each recovery Interaction entity's UUID to the UUID of the item display it stands for,
     * so a click on the hitbox can be traced back to the device.
     */
    private static final Map<UUID, UUID> RECOVERY_INTERACTIONS = new HashMap<>();
    /**
     * Enemies being pulled by a Gersh device or steered toward a monkey bomb;
     * onGershControlledEnemyDamage cancels their damage to players.
     */
    private static final Set<UUID> GERSH_CONTROLLED_ENEMIES = new HashSet<>();
    private static final Set<UUID> MONKEY_CONTROLLED_ZOMBIES = new HashSet<>();
    /**
     * False while a game is active; once play stops, onServerTick clears everything and sets this
     * to true, so the sweep over all entities runs once per idle stretch rather than every tick.
     */
    private static boolean placedExplosiveCleanupComplete;

    private ZombieExplosiveManager() {
    }

    /**
     * The immunity is single-use: the entry is removed on the first fall damage, expired or not.
     * Launched at game time 1000, the deadline is 1300; fall damage at 1050 is cancelled, but a
     * second fall at 1100 finds no entry and hurts.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTrampleSteamFallDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !event.getSource().is(DamageTypes.FALL)) {
            return;
        }
        UUID playerId = player.getUUID();
        Long immunityUntil = TRAMPLE_STEAM_FALL_IMMUNITY_UNTIL.get(playerId);
        if (immunityUntil == null) {
            return;
        }
        TRAMPLE_STEAM_FALL_IMMUNITY_UNTIL.remove(playerId);
        if (player.level().getGameTime() > immunityUntil) {
            return;
        }
        // Zeroing fallDistance drops the fall that has built up, so the next landing does not
        // count it a second time.
        player.fallDistance = 0.0F;
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onZombieShieldDamage(LivingIncomingDamageEvent event) {
        // Only players in a match that is in progress are covered, and events that carry no damage
        // are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getAmount() <= 0.0F
                || !ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return;
        }

        ItemStack shield = player.getItemBySlot(EquipmentSlot.CHEST);
        // The zombie shield counts only when it is worn in the chest slot and the hit comes from
        // the player's rear half-plane as worked out by isDamageFromBehind.
        if (!shield.is(ModRegistries.ZOMBIE_SHIELD_ITEM.get()) || !isDamageFromBehind(player, event.getSource())) {
            return;
        }

        // The hit is cancelled before any durability is decided, so when GobblegumManager says not
        // to use up durability the player is still fully protected.
        event.setCanceled(true);
        if (!GobblegumManager.shouldConsumeZombieShieldDurability(player)) {
            return;
        }
        // After taking one point of durability, the shield is reported broken if the stack emptied
        // or the chest slot no longer holds a zombie shield.
        shield.hurtAndBreak(1, player, EquipmentSlot.CHEST);
        if (shield.isEmpty() || !player.getItemBySlot(EquipmentSlot.CHEST).is(ModRegistries.ZOMBIE_SHIELD_ITEM.get())) {
            BuildableBenchBlock.markZombieShieldBroken(player);
        }
    }

    /**
     * Runs at HIGHEST priority for players who die during a match, and removes every trample steam
     * they hold or have placed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return;
        }
        clearPlayerTrampleSteamOnFullDeath(player);
    }

    /**
     * Order of steps: take away held completed trample steams, discard the placed ones and their
     * hitboxes, clear the bench claim, drop any fall immunity, then resync the HUD. A null player
     * does nothing.
     */
    public static void clearPlayerTrampleSteamOnFullDeath(ServerPlayer player) {
        if (player == null) {
            return;
        }

        removeCompletedTrampleSteamItems(player);
        discardOwnedTrampleSteams(player);
        BuildableBenchBlock.clearTrampleSteamClaim(player.getUUID());
        TRAMPLE_STEAM_FALL_IMMUNITY_UNTIL.remove(player.getUUID());
        ZombieRoundManager.syncHud(player.serverLevel());
    }

    private static void removeCompletedTrampleSteamItems(ServerPlayer player) {
        // Searches three places: the inventory, the stack on the cursor, and every slot of the
        // open menu, because the menu can also show slots from other containers.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(ZombieModelRegistries.COMPLETED_TRAMPLE_STEAM_ITEM.get())) {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
        }

        ItemStack carried = player.containerMenu.getCarried();
        if (carried.is(ZombieModelRegistries.COMPLETED_TRAMPLE_STEAM_ITEM.get())) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }

        for (Slot slot : player.containerMenu.slots) {
            if (slot.getItem().is(ZombieModelRegistries.COMPLETED_TRAMPLE_STEAM_ITEM.get())) {
                slot.set(ItemStack.EMPTY);
            }
        }

        // Sends the changed slots to the client so the removed items vanish from view at once.
        player.containerMenu.broadcastChanges();
    }

    /**
     * Two passes. The first discards tracked records owned by the player and their displays and
     * hitboxes; the second scans every loaded entity for displays with the trample tag and this
     * owner's tag, which also catches displays that have no map record.
     */
    private static void discardOwnedTrampleSteams(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        // With no server, nothing is removed, and the records stay in the map.
        if (server == null) {
            return;
        }

        UUID ownerId = player.getUUID();
        // Removal goes through the iterator because the map is being walked at the same time.
        Iterator<Map.Entry<UUID, PlacedTrampleSteam>> iterator = TRAMPLE_STEAMS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PlacedTrampleSteam> entry = iterator.next();
            PlacedTrampleSteam trample = entry.getValue();
            if (!trample.ownerId.equals(ownerId)) {
                continue;
            }

            // The display and its hitboxes are only discarded when their level is loaded; the
            // record itself is dropped in either case.
            ServerLevel level = server.getLevel(trample.dimension);
            if (level != null) {
                Entity display = level.getEntity(trample.entityId);
                if (display != null) {
                    display.discard();
                }
                discardRecoveryInteraction(level, trample.interactionId);
                discardRecoveryInteractionsForDisplay(level, trample.entityId);
            }
            iterator.remove();
        }

        String ownerTag = TRAMPLE_STEAM_OWNER_TAG_PREFIX + ownerId;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof Display.ItemDisplay display
                        && display.getTags().contains("zombies_trample_steam")
                        && display.getTags().contains(ownerTag)) {
                    UUID displayId = display.getUUID();
                    TRAMPLE_STEAMS.remove(displayId);
                    discardRecoveryInteractionsForDisplay(level, displayId);
                    display.discard();
                }
            }
        }
    }


    /**
     * Uses the damage's source position, or else the causing entity's position, or else the direct
     * entity's. Damage with none of these never counts as from behind.
     */
    private static boolean isDamageFromBehind(ServerPlayer player, DamageSource source) {
        Vec3 sourcePosition = source.getSourcePosition();
        if (sourcePosition == null) {
            Entity sourceEntity = source.getEntity();
            if (sourceEntity == null) {
                sourceEntity = source.getDirectEntity();
            }
            if (sourceEntity != null) {
                sourcePosition = sourceEntity.position();
            }
        }
        if (sourcePosition == null) {
            return false;
        }

        // Both vectors are flattened to the horizontal plane, so height makes no difference.
        // Looking toward +Z, a source at (0, 0, -2) gives a dot product of -1 and counts as
        // behind, while a source at (1, 0, 0) gives 0 and does not.
        Vec3 playerCenter = player.getBoundingBox().getCenter();
        Vec3 toSource = sourcePosition.subtract(playerCenter);
        Vec3 horizontalSource = new Vec3(toSource.x, 0.0D, toSource.z);
        Vec3 lookDirection = player.getLookAngle();
        Vec3 horizontalLook = new Vec3(lookDirection.x, 0.0D, lookDirection.z);
        // A source straight above or below the player's center, or a player looking straight up or
        // down, leaves a vector of almost zero length that cannot be normalized, so the hit is
        // treated as not from behind.
        if (horizontalSource.lengthSqr() < 0.000001D || horizontalLook.lengthSqr() < 0.000001D) {
            return false;
        }

        return horizontalLook.normalize().dot(horizontalSource.normalize()) < 0.0D;
    }

    /**
     * Cancels damage to a player when the attacker, either the causing or the direct entity, was
     * added to a controlled set during this tick. Since those sets are rebuilt each tick, the
     * protection lasts only while the control does.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onGershControlledEnemyDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        Entity attacker = event.getSource().getEntity();
        if (attacker == null) {
            attacker = event.getSource().getDirectEntity();
        }
        if (attacker != null
                && (GERSH_CONTROLLED_ENEMIES.contains(attacker.getUUID())
                || MONKEY_CONTROLLED_ZOMBIES.contains(attacker.getUUID()))) {
            event.setCanceled(true);
        }
    }

    /**
     * Counts both grenade kinds across the inventory and the stack on the cursor; a null player
     * counts as zero.
     */
    public static int countOwnedGrenades(ServerPlayer player) {
        if (player == null) {
            return 0;
        }

        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (isGrenadeEquipment(stack)) {
                count += stack.getCount();
            }
        }

        // The menu can be null, and the cursor stack is then treated as empty.
        ItemStack carried = player.containerMenu == null ? ItemStack.EMPTY : player.containerMenu.getCarried();
        if (isGrenadeEquipment(carried)) {
            count += carried.getCount();
        }
        return Math.max(0, count);
    }

    private static boolean isGrenadeEquipment(ItemStack stack) {
        return stack != null
                && !stack.isEmpty()
                && (stack.is(ModRegistries.GRENADE_ITEM.get())
                || stack.is(ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get()));
    }

    /**
     * Whether a click with this hand counts at the in-world machines: the main hand, or the off hand
     * that the Zombies interact key sends while match equipment is held. A right-click tries the off
     * hand only after the main hand's turn did nothing, so one click still counts once.
     */
    public static boolean isInteractionHand(Player player, InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND || isMatchEquipmentItem(player.getMainHandItem());
    }

    /**
     * Covers every item that counts as match equipment for isInteractionHand, including items that
     * tryQuickUseEquipment does not handle.
     */
    public static boolean isMatchEquipmentItem(ItemStack stack) {
        return stack != null
                && !stack.isEmpty()
                && (stack.is(ModRegistries.GRENADE_ITEM.get())
                || stack.is(ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get())
                || stack.is(ModRegistries.GERSH_DEVICE_ITEM.get())
                || stack.is(ModRegistries.BOUNCING_BETTY_ITEM.get())
                || stack.is(ModRegistries.MONKEY_BOMB_ITEM.get())
                || stack.is(ModRegistries.CLAYMORE_ITEM.get())
                || stack.is(ModRegistries.STIM_ITEM.get())
                || stack.is(ModRegistries.SEMTEX_ITEM.get())
                || stack.is(ModRegistries.STUNS_ITEM.get())
                || stack.is(ModRegistries.TOMAHAWK_ITEM.get())
                || stack.is(ModRegistries.DECOY_ITEM.get())
                || stack.is(ZombieModelRegistries.COMPLETED_TRAMPLE_STEAM_ITEM.get()));
    }

    /**
     * Returns false only when the stack is none of the six kinds this class can use, so the caller
     * can try something else. For those six it returns true even when nothing happened, such as a
     * client level, no top face in reach, or a sign.
     */
    public static boolean tryQuickUseEquipment(ServerPlayer player, ItemStack held) {
        if (held == null || held.isEmpty()) {
            return false;
        }
        boolean grenade = held.is(ModRegistries.GRENADE_ITEM.get())
                || held.is(ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get());
        boolean gersh = held.is(ModRegistries.GERSH_DEVICE_ITEM.get());
        boolean bouncingBetty = held.is(ModRegistries.BOUNCING_BETTY_ITEM.get());
        boolean monkeyBomb = held.is(ModRegistries.MONKEY_BOMB_ITEM.get());
        boolean claymore = held.is(ModRegistries.CLAYMORE_ITEM.get());
        boolean trampleSteam = held.is(ZombieModelRegistries.COMPLETED_TRAMPLE_STEAM_ITEM.get());
        if (!grenade && !gersh && !bouncingBetty && !monkeyBomb && !claymore && !trampleSteam) {
            return false;
        }
        // Even with no player or no server level, true is returned, so the input still counts as
        // used by equipment.
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return true;
        }
        // Throwables go off at once in the look direction; only claymores and trample steams need
        // a surface.
        if (grenade) {
            throwGrenade(player, level, held);
            return true;
        }
        if (gersh) {
            throwGershDevice(player, level, held);
            return true;
        }
        if (monkeyBomb) {
            throwMonkeyBomb(player, level, held);
            return true;
        }
        if (bouncingBetty) {
            throwBouncingBetty(player, level, held);
            return true;
        }
        // Casts a 5-block ray from the eyes that ignores fluids; placement needs it to hit the top
        // face of a block.
        HitResult hit = player.pick(5.0D, 0.0F, false);
        if (hit instanceof BlockHitResult blockHit
                && blockHit.getType() == HitResult.Type.BLOCK
                && blockHit.getDirection() == Direction.UP) {
            BlockState clickedState = level.getBlockState(blockHit.getBlockPos());
            // Signs are never used as supports, but the input still counts as used.
            if (clickedState.getBlock() instanceof SignBlock) {
                return true;
            }
            if (trampleSteam) {
                placeTrampleSteam(player, level, blockHit, held);
            } else {
                placeClaymore(player, level, blockHit, held);
            }
        }
        return true;
    }

    /**
     * Handles only the main hand. Claymores and trample steams are not handled here because they
     * need a clicked face, which onRightClickBlock and tryQuickUseEquipment supply.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        ItemStack held = event.getEntity().getItemInHand(event.getHand());
        boolean normalGrenade = held.is(ModRegistries.GRENADE_ITEM.get());
        boolean stickyWebGrenade = held.is(ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get());
        boolean grenade = normalGrenade || stickyWebGrenade;
        boolean gersh = held.is(ModRegistries.GERSH_DEVICE_ITEM.get());
        boolean bouncingBetty = held.is(ModRegistries.BOUNCING_BETTY_ITEM.get());
        boolean monkeyBomb = held.is(ModRegistries.MONKEY_BOMB_ITEM.get());
        if (!grenade && !gersh && !bouncingBetty && !monkeyBomb) {
            return;
        }

        // Cancelled with SUCCESS on both the client and the server, so the item's normal use does
        // not run; only the server actually throws.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (grenade) {
            throwGrenade(player, level, held);
        } else if (gersh) {
            throwGershDevice(player, level, held);
        } else if (monkeyBomb) {
            throwMonkeyBomb(player, level, held);
        } else {
            throwBouncingBetty(player, level, held);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        // A sign is checked before the held item, so clicking a sign always reaches the sign's own
        // handling, whatever the player holds.
        BlockState clickedState = event.getLevel().getBlockState(event.getPos());
        if (clickedState.getBlock() instanceof SignBlock) {
            return;
        }

        ItemStack held = event.getEntity().getItemInHand(event.getHand());
        boolean normalGrenade = held.is(ModRegistries.GRENADE_ITEM.get());
        boolean stickyWebGrenade = held.is(ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get());
        boolean grenade = normalGrenade || stickyWebGrenade;
        boolean gersh = held.is(ModRegistries.GERSH_DEVICE_ITEM.get());
        boolean bouncingBetty = held.is(ModRegistries.BOUNCING_BETTY_ITEM.get());
        boolean monkeyBomb = held.is(ModRegistries.MONKEY_BOMB_ITEM.get());
        // Claymores and trample steams are taken only when the clicked face is the top of a block;
        // any other face, or any other item, leaves the event to run as normal.
        if (!grenade && !gersh && !bouncingBetty && !monkeyBomb) {
            boolean claymore = held.is(ModRegistries.CLAYMORE_ITEM.get());
            boolean trampleSteam = held.is(ZombieModelRegistries.COMPLETED_TRAMPLE_STEAM_ITEM.get());
            if (!(claymore || trampleSteam) || event.getHitVec().getDirection() != Direction.UP) {
                return;
            }

            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer player)) {
                return;
            }
            if (trampleSteam) {
                placeTrampleSteam(player, level, event.getHitVec(), held);
            } else {
                placeClaymore(player, level, event.getHitVec(), held);
            }
            return;
        }

        // The throwables are thrown even when a block is clicked, so aiming at the ground still
        // throws instead of using the block.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (grenade) {
            throwGrenade(player, level, held);
        } else if (gersh) {
            throwGershDevice(player, level, held);
        } else if (monkeyBomb) {
            throwMonkeyBomb(player, level, held);
        } else {
            throwBouncingBetty(player, level, held);
        }
    }

    /**
     * Shift-right-clicking a device's hitbox or its display picks the device up. The event is
     * cancelled only when the target turns out to be a recoverable device, so other interaction
     * entities behave as normal.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onShiftRightClickExplosive(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND || !event.getEntity().isShiftKeyDown()) {
            return;
        }

        Entity target = event.getTarget();
        if (!(target instanceof Interaction) && !(target instanceof Display.ItemDisplay)) {
            return;
        }
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Display.ItemDisplay display = resolveRecoverablePlacedExplosive(level, target);
        if (display == null) {
            return;
        }

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        recoverPlacedExplosive(player, display);
    }

    /**
     * Handles the position-specific interact event with the same checks as
     * onShiftRightClickExplosive, so a device is picked up whichever of the two events reaches it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onShiftRightClickExplosiveSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getHand() != InteractionHand.MAIN_HAND || !event.getEntity().isShiftKeyDown()) {
            return;
        }

        Entity target = event.getTarget();
        if (!(target instanceof Interaction) && !(target instanceof Display.ItemDisplay)) {
            return;
        }
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        Display.ItemDisplay display = resolveRecoverablePlacedExplosive(level, target);
        if (display == null) {
            return;
        }

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        recoverPlacedExplosive(player, display);
    }

    /**
     * A left-click on a placed device cancels the attack, so the display or its hitbox takes no
     * hit. Claymores and bouncing betties are picked up this way; trample steams are not, and need
     * a shift-right-click.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttackExplosive(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }

        Display.ItemDisplay display = resolveRecoverablePlacedExplosive(level, event.getTarget());
        if (display == null) {
            return;
        }

        event.setCanceled(true);
        if (isPlacedTrampleSteam(display)) {
            return;
        }
        recoverPlacedExplosive(player, display);
    }

    /**
     * A trample steam is recognised by its map record or by its tag, so a display without a record
     * still counts.
     */
    private static boolean isPlacedTrampleSteam(Display.ItemDisplay display) {
        return TRAMPLE_STEAMS.containsKey(display.getUUID()) || display.getTags().contains("zombies_trample_steam");
    }

    /**
     * A clicked display is taken directly. A clicked Interaction is traced through
     * RECOVERY_INTERACTIONS; an unknown hitbox, or one whose display has gone, resolves to null.
     */
    private static Display.ItemDisplay resolveRecoverablePlacedExplosive(ServerLevel level, Entity target) {
        if (target instanceof Display.ItemDisplay display && isRecoverablePlacedExplosive(display)) {
            return display;
        }
        if (!(target instanceof Interaction)) {
            return null;
        }

        UUID displayId = RECOVERY_INTERACTIONS.get(target.getUUID());
        if (displayId == null) {
            return null;
        }
        Entity displayEntity = level.getEntity(displayId);
        return displayEntity instanceof Display.ItemDisplay display && isRecoverablePlacedExplosive(display)
                ? display
                : null;
    }

    /**
     * Tags count as well as map records, so a device display can be recovered even when it has no
     * record.
     */
    private static boolean isRecoverablePlacedExplosive(Display.ItemDisplay display) {
        UUID displayId = display.getUUID();
        return CLAYMORES.containsKey(displayId)
                || BOUNCING_BETTIES.containsKey(displayId)
                || TRAMPLE_STEAMS.containsKey(displayId)
                || display.getTags().contains("zombies_claymore")
                || display.getTags().contains("zombies_bouncing_betty")
                || display.getTags().contains("zombies_trample_steam");
    }

    /**
     * Returns false and changes nothing when the trample ownership or space checks fail or the
     * display is no device. Otherwise it removes the records, hitboxes and display and then gives
     * back the matching item.
     */
    private static boolean recoverPlacedExplosive(ServerPlayer player, Display.ItemDisplay display) {
        UUID displayId = display.getUUID();
        PlacedTrampleSteam knownTrample = TRAMPLE_STEAMS.get(displayId);
        boolean taggedTrample = display.getTags().contains("zombies_trample_steam");
        boolean trampleSteam = knownTrample != null || taggedTrample;
        // A trample steam can only be recovered by its owner, as decided by isTrampleSteamOwnedBy.
        if (trampleSteam && !isTrampleSteamOwnedBy(player, display, knownTrample)) {
            return false;
        }
        // Outside creative mode, a trample steam is refused when the player already carries one or
        // has no free slot. The item is therefore never dropped, and a player holds at most one at
        // a time.
        if (trampleSteam
                && !player.getAbilities().instabuild
                && (playerCarriesCompletedTrampleSteam(player) || player.getInventory().getFreeSlot() < 0)) {
            return false;
        }

        // A display is removed from all three maps, so whichever one holds it loses the record.
        PlacedClaymore claymoreData = CLAYMORES.remove(displayId);
        ThrownBouncingBetty bettyData = BOUNCING_BETTIES.remove(displayId);
        PlacedTrampleSteam trampleData = TRAMPLE_STEAMS.remove(displayId);
        // The kind is decided from the removed record or, failing that, from the tag.
        boolean claymore = claymoreData != null || display.getTags().contains("zombies_claymore");
        boolean bouncingBetty = bettyData != null || display.getTags().contains("zombies_bouncing_betty");
        trampleSteam = trampleData != null || taggedTrample;
        if (!claymore && !bouncingBetty && !trampleSteam) {
            return false;
        }

        // The cast relies on the display having been found in a server level, as all three callers
        // look it up there.
        ServerLevel level = (ServerLevel) display.level();
        if (claymoreData != null) {
            discardRecoveryInteraction(level, claymoreData.interactionId);
        }
        if (bettyData != null) {
            discardRecoveryInteraction(level, bettyData.interactionId);
        }
        if (trampleData != null) {
            discardRecoveryInteraction(level, trampleData.interactionId);
        }
        // Also sweeps every mapping that points at this display, which catches hitboxes that the
        // record's interactionId does not name.
        discardRecoveryInteractionsForDisplay(level, displayId);
        display.discard();

        ItemStack recoveredItem;
        // When several kinds match, trample steam is checked first, then claymore, then bouncing
        // betty.
        if (trampleSteam) {
            recoveredItem = new ItemStack(ZombieModelRegistries.COMPLETED_TRAMPLE_STEAM_ITEM.get());
        } else if (claymore) {
            recoveredItem = new ItemStack(ModRegistries.CLAYMORE_ITEM.get());
        } else {
            recoveredItem = new ItemStack(ModRegistries.BOUNCING_BETTY_ITEM.get());
        }
        // Creative players get no item back. Otherwise a claymore or bouncing betty that does not
        // fit is dropped at the player's feet; a trample steam is never dropped.
        if (!player.getAbilities().instabuild) {
            boolean added = player.getInventory().add(recoveredItem);
            if (!added && !trampleSteam) {
                player.drop(recoveredItem, false);
            }
        }
        // The bench is told the trample steam was taken even for creative players, who received no
        // item.
        if (trampleSteam) {
            BuildableBenchBlock.markTrampleSteamTaken(player);
        }
        player.swing(InteractionHand.MAIN_HAND, true);
        return true;
    }


    /**
     * A map record decides ownership by comparing UUIDs. Without one, a display that has no owner
     * tag may be taken by anyone, and a tagged display only by the player its tag names.
     */
    private static boolean isTrampleSteamOwnedBy(ServerPlayer player, Display.ItemDisplay display, PlacedTrampleSteam data) {
        if (data != null) {
            return data.ownerId.equals(player.getUUID());
        }
        String expectedTag = TRAMPLE_STEAM_OWNER_TAG_PREFIX + player.getUUID();
        boolean hasOwnerTag = display.getTags().stream().anyMatch(tag -> tag.startsWith(TRAMPLE_STEAM_OWNER_TAG_PREFIX));
        return !hasOwnerTag || display.getTags().contains(expectedTag);
    }

    /**
     * Checks the inventory and the stack on the cursor, but not the slots of an open menu.
     */
    private static boolean playerCarriesCompletedTrampleSteam(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(ZombieModelRegistries.COMPLETED_TRAMPLE_STEAM_ITEM.get())) {
                return true;
            }
        }
        return player.containerMenu.getCarried().is(ZombieModelRegistries.COMPLETED_TRAMPLE_STEAM_ITEM.get());
    }

    /**
     * Width, height and response are written through an NBT save, edit and reload, and the rest of
     * the entity's data is kept. The link is added only after the entity has spawned; if creation
     * or spawning fails, null is returned and no link is made.
     */
    private static UUID createRecoveryInteraction(ServerLevel level, UUID displayId, Vec3 position, float width, float height) {
        Interaction interaction = EntityType.INTERACTION.create(level);
        if (interaction == null) {
            return null;
        }

        CompoundTag tag = interaction.saveWithoutId(new CompoundTag());
        tag.putFloat("width", width);
        tag.putFloat("height", height);
        tag.putBoolean("response", false);
        interaction.load(tag);
        interaction.setNoGravity(true);
        interaction.setInvulnerable(true);
        interaction.setSilent(true);
        interaction.addTag("zombies_recoverable_device_interaction");
        // The position is the base of the hitbox, which grows upward from it; callers pass a point
        // 0.01 above the support, or just under a bouncing betty.
        interaction.setPos(position.x, position.y, position.z);
        if (!level.addFreshEntity(interaction)) {
            return null;
        }
        RECOVERY_INTERACTIONS.put(interaction.getUUID(), displayId);
        return interaction.getUUID();
    }

    /**
     * A null id is ignored. The link is removed even when the entity is not loaded, so the map
     * holds no stale keys.
     */
    private static void discardRecoveryInteraction(ServerLevel level, UUID interactionId) {
        if (interactionId == null) {
            return;
        }
        RECOVERY_INTERACTIONS.remove(interactionId);
        Entity interaction = level.getEntity(interactionId);
        if (interaction != null) {
            interaction.discard();
        }
    }

    /**
     * Removes every hitbox that points at the given display, whichever record created it.
     */
    private static void discardRecoveryInteractionsForDisplay(ServerLevel level, UUID displayId) {
        Iterator<Map.Entry<UUID, UUID>> iterator = RECOVERY_INTERACTIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, UUID> entry = iterator.next();
            if (!entry.getValue().equals(displayId)) {
                continue;
            }
            Entity interaction = level.getEntity(entry.getKey());
            if (interaction != null) {
                interaction.discard();
            }
            iterator.remove();
        }
    }

    private static void throwGrenade(ServerPlayer player, ServerLevel level, ItemStack held) {
        Display.ItemDisplay display = EntityType.ITEM_DISPLAY.create(level);
        if (display == null) {
            return;
        }

        // The spawn point is 0.32 blocks ahead of the eyes and 0.12 below them, the same offset
        // used by the Gersh device, the monkey bomb and the bouncing betty.
        Vec3 look = player.getLookAngle().normalize();
        Vec3 spawnPosition = player.getEyePosition().add(look.scale(0.32D)).add(0.0D, -0.12D, 0.0D);
        // A player with the Widow's Wine perk throws a sticky grenade even when holding a plain
        // one, and the display then shows the sticky grenade item.
        boolean stickyWebGrenade = held.is(ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get())
                || ZombiePerkManager.hasPerk(player, ZombiePerkManager.PerkType.WIDOWS_WINE);
        configureItemDisplay(
                display,
                new ItemStack(stickyWebGrenade ? ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get() : ModRegistries.GRENADE_ITEM.get()),
                "fixed"
        );
        display.setNoGravity(true);
        display.setInvulnerable(true);
        display.setSilent(true);
        display.addTag(stickyWebGrenade ? "zombies_widows_wine_grenade" : "zombies_grenade");
        display.setPos(spawnPosition.x, spawnPosition.y, spawnPosition.z);

        // A sticky grenade starts along the look direction at 1.10 per tick. A plain one has its
        // vertical speed cut and lifted: looking level along +X gives (0.9, 0.15, 0), and looking
        // 45 degrees up gives about (0.636, 0.419, 0).
        Vec3 initialVelocity = stickyWebGrenade
                ? look.scale(1.10D)
                : new Vec3(look.x * 0.90D, look.y * 0.38D + 0.15D, look.z * 0.90D);
        // The same quaternion object is kept in the record, so updateGrenadeRoll keeps adding
        // rotation to what the display first shows.
        Quaternionf orientation = new Quaternionf();
        applyDisplayTransformation(display, orientation, 1.0F);
        // When spawning fails, no record is stored and no item is used up.
        if (!level.addFreshEntity(display)) {
            return;
        }

        GRENADES.put(display.getUUID(), new ThrownGrenade(
                display.getUUID(),
                player.getUUID(),
                level.dimension(),
                GRENADE_FUSE_TICKS,
                initialVelocity,
                orientation,
                stickyWebGrenade
        ));
        consumeOne(player, held);
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    /**
     * Needs the Widow's Wine perk, uses up no item and shows no swing. Returns true only when a
     * sticky grenade display was spawned and recorded.
     */
    public static boolean dropWidowsWineGrenadeAtFeet(ServerPlayer player) {
        if (player == null || !ZombiePerkManager.hasPerk(player, ZombiePerkManager.PerkType.WIDOWS_WINE)) {
            return false;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }

        Display.ItemDisplay display = EntityType.ITEM_DISPLAY.create(level);
        if (display == null) {
            return false;
        }

        // Placed at the feet, raised by the same offset a sticky grenade uses when it rests on a
        // top face.
        Vec3 spawnPosition = new Vec3(player.getX(), player.getY() + WIDOWS_WINE_SURFACE_VERTICAL_OFFSET, player.getZ());
        configureItemDisplay(display, new ItemStack(ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get()), "fixed");
        display.setNoGravity(true);
        display.setInvulnerable(true);
        display.setSilent(true);
        display.addTag("zombies_widows_wine_grenade");
        display.setPos(spawnPosition.x, spawnPosition.y, spawnPosition.z);
        Quaternionf orientation = new Quaternionf();
        applyDisplayTransformation(display, orientation, 1.0F);
        if (!level.addFreshEntity(display)) {
            return false;
        }

        // The fuse is 8 ticks instead of 60, and there is no starting velocity.
        ThrownGrenade grenade = new ThrownGrenade(
                display.getUUID(),
                player.getUUID(),
                level.dimension(),
                8,
                Vec3.ZERO,
                orientation,
                true
        );
        // Starting as grounded means the first movement tick adds no gravity.
        grenade.grounded = true;
        GRENADES.put(display.getUUID(), grenade);
        return true;
    }

    private static void throwGershDevice(ServerPlayer player, ServerLevel level, ItemStack held) {
        Display.ItemDisplay display = EntityType.ITEM_DISPLAY.create(level);
        if (display == null) {
            return;
        }

        // Thrown like a grenade but a little slower: a level throw along +X starts at (0.82, 0.14,
        // 0).
        Vec3 look = player.getLookAngle().normalize();
        Vec3 spawnPosition = player.getEyePosition().add(look.scale(0.32D)).add(0.0D, -0.12D, 0.0D);
        configureItemDisplay(display, new ItemStack(ModRegistries.GERSH_DEVICE_ITEM.get()), "fixed");
        display.setNoGravity(true);
        display.setInvulnerable(true);
        display.setSilent(true);
        display.addTag("zombies_gersh_device");
        display.setPos(spawnPosition.x, spawnPosition.y, spawnPosition.z);
        // The device is turned to the thrower's yaw; it is never rotated after that.
        display.setYRot(player.getYRot());
        applyDisplayTransformation(display, new Quaternionf(), 1.0F);

        Vec3 initialVelocity = new Vec3(look.x * 0.82D, look.y * 0.34D + 0.14D, look.z * 0.82D);
        if (!level.addFreshEntity(display)) {
            return;
        }
        GERSH_DEVICES.put(display.getUUID(), new ThrownGershDevice(
                display.getUUID(),
                player.getUUID(),
                level.dimension(),
                GERSH_FUSE_TICKS,
                initialVelocity
        ));
        consumeOne(player, held);
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    private static void throwMonkeyBomb(ServerPlayer player, ServerLevel level, ItemStack held) {
        Display.ItemDisplay display = EntityType.ITEM_DISPLAY.create(level);
        if (display == null) {
            return;
        }

        Vec3 look = player.getLookAngle().normalize();
        Vec3 spawnPosition = player.getEyePosition().add(look.scale(0.32D)).add(0.0D, -0.12D, 0.0D);
        configureItemDisplay(display, new ItemStack(ModRegistries.MONKEY_BOMB_ITEM.get()), "fixed");
        display.setNoGravity(true);
        display.setInvulnerable(true);
        display.setSilent(true);
        display.addTag("zombies_monkey_bomb");
        display.setPos(spawnPosition.x, spawnPosition.y, spawnPosition.z);
        // Turned 180 degrees from the thrower's yaw, so the model faces back toward them.
        display.setYRot(player.getYRot() + 180.0F);
        applyDisplayTransformation(display, new Quaternionf(), 1.0F);

        // Uses the same throw speed as the Gersh device.
        Vec3 initialVelocity = new Vec3(look.x * 0.82D, look.y * 0.34D + 0.14D, look.z * 0.82D);
        if (!level.addFreshEntity(display)) {
            return;
        }
        MONKEY_BOMBS.put(display.getUUID(), new ThrownMonkeyBomb(
                display.getUUID(),
                player.getUUID(),
                level.dimension(),
                MONKEY_BOMB_FUSE_TICKS,
                initialVelocity
        ));
        consumeOne(player, held);
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    /**
     * A bouncing betty has no fuse; tickBouncingBetties creates its recovery hitbox and arms it
     * only after it lands.
     */
    private static void throwBouncingBetty(ServerPlayer player, ServerLevel level, ItemStack held) {
        Display.ItemDisplay display = EntityType.ITEM_DISPLAY.create(level);
        if (display == null) {
            return;
        }

        Vec3 look = player.getLookAngle().normalize();
        Vec3 spawnPosition = player.getEyePosition().add(look.scale(0.32D)).add(0.0D, -0.12D, 0.0D);
        configureItemDisplay(display, new ItemStack(ModRegistries.BOUNCING_BETTY_ITEM.get()), "fixed");
        display.setNoGravity(true);
        display.setInvulnerable(true);
        display.setSilent(true);
        display.addTag("zombies_bouncing_betty");
        display.setPos(spawnPosition.x, spawnPosition.y, spawnPosition.z);
        display.setYRot(player.getYRot());
        applyDisplayTransformation(display, new Quaternionf(), 1.0F);

        // The slowest throw: a level throw along +X starts at (0.78, 0.13, 0).
        Vec3 initialVelocity = new Vec3(look.x * 0.78D, look.y * 0.32D + 0.13D, look.z * 0.78D);
        if (!level.addFreshEntity(display)) {
            return;
        }
        BOUNCING_BETTIES.put(display.getUUID(), new ThrownBouncingBetty(
                display.getUUID(),
                player.getUUID(),
                level.dimension(),
                initialVelocity
        ));
        consumeOne(player, held);
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    private static void placeTrampleSteam(ServerPlayer player, ServerLevel level, BlockHitResult hitResult, ItemStack held) {
        BlockPos supportPosition = hitResult.getBlockPos();
        BlockState supportState = level.getBlockState(supportPosition);
        // The clicked block's top face must be sturdy; the same check in tickTrampleSteams removes
        // the device later if its support stops passing.
        if (!supportState.isFaceSturdy(level, supportPosition, Direction.UP)) {
            return;
        }

        Vec3 hitLocation = hitResult.getLocation();
        VoxelShape supportShape = supportState.getCollisionShape(level, supportPosition);
        // The device stands on the top of the support's collision shape, so on a bottom slab it
        // sits at y + 0.5. An empty shape falls back to the hit point's height.
        double supportTopY = supportShape.isEmpty()
                ? hitLocation.y
                : supportPosition.getY() + supportShape.max(Direction.Axis.Y);
        // Needs a 2.88-block-wide, roughly 1.64-block-tall space above the support, free of block
        // collisions; any collision stops placement without using the item.
        AABB placementBounds = new AABB(
                hitLocation.x - TRAMPLE_STEAM_PLACEMENT_HALF_WIDTH,
                supportTopY + 0.01D,
                hitLocation.z - TRAMPLE_STEAM_PLACEMENT_HALF_WIDTH,
                hitLocation.x + TRAMPLE_STEAM_PLACEMENT_HALF_WIDTH,
                supportTopY + TRAMPLE_STEAM_PLACEMENT_HEIGHT,
                hitLocation.z + TRAMPLE_STEAM_PLACEMENT_HALF_WIDTH
        );
        if (level.getBlockCollisions(null, placementBounds).iterator().hasNext()) {
            return;
        }

        Display.ItemDisplay display = EntityType.ITEM_DISPLAY.create(level);
        if (display == null) {
            return;
        }

        // The launch direction is the flattened look vector. When looking almost straight up or
        // down, the player's cardinal facing is used instead.
        Vec3 forward = new Vec3(player.getLookAngle().x, 0.0D, player.getLookAngle().z);
        if (forward.lengthSqr() < 0.0001D) {
            forward = new Vec3(player.getDirection().getStepX(), 0.0D, player.getDirection().getStepZ());
        } else {
            forward = forward.normalize();
        }

        Vec3 placementPosition = new Vec3(hitLocation.x, supportTopY + TRAMPLE_STEAM_VISUAL_CENTER_HEIGHT, hitLocation.z);
        configureItemDisplay(display, new ItemStack(ZombieModelRegistries.COMPLETED_TRAMPLE_STEAM_ITEM.get()), "fixed");
        applyDisplayTransformation(display, new Quaternionf(), TRAMPLE_STEAM_PLACED_SCALE);
        display.setNoGravity(true);
        display.setInvulnerable(true);
        display.setSilent(true);
        display.addTag("zombies_trample_steam");
        // The owner tag lets ownership be read again from the entity when there is no map record.
        display.addTag(TRAMPLE_STEAM_OWNER_TAG_PREFIX + player.getUUID());
        display.setPos(placementPosition.x, placementPosition.y, placementPosition.z);
        display.setYRot(player.getYRot() + 180.0F);
        if (!level.addFreshEntity(display)) {
            return;
        }
        UUID interactionId = createRecoveryInteraction(
                level,
                display.getUUID(),
                new Vec3(hitLocation.x, supportTopY + 0.01D, hitLocation.z),
                TRAMPLE_STEAM_RECOVERY_WIDTH,
                TRAMPLE_STEAM_RECOVERY_HEIGHT
        );
        // If the hitbox cannot be made, the display is discarded, and no record is stored and no
        // item is used.
        if (interactionId == null) {
            display.discard();
            return;
        }
        // The trigger origin sits 0.02 above the support top, at the hit point's x and z.
        TRAMPLE_STEAMS.put(display.getUUID(), new PlacedTrampleSteam(
                display.getUUID(),
                player.getUUID(),
                level.dimension(),
                forward,
                supportPosition,
                new Vec3(hitLocation.x, supportTopY + 0.02D, hitLocation.z),
                interactionId
        ));
        consumeOne(player, held);
        player.swing(InteractionHand.MAIN_HAND, true);
    }


    private static void placeClaymore(ServerPlayer player, ServerLevel level, BlockHitResult hitResult, ItemStack held) {
        BlockPos supportPosition = hitResult.getBlockPos();
        BlockState supportState = level.getBlockState(supportPosition);
        // The same sturdy top-face check as for a trample steam, re-checked every tick by
        // tickClaymores.
        if (!supportState.isFaceSturdy(level, supportPosition, Direction.UP)) {
            return;
        }

        Display.ItemDisplay display = EntityType.ITEM_DISPLAY.create(level);
        if (display == null) {
            return;
        }

        Vec3 hitLocation = hitResult.getLocation();
        // Measured from the hit point's height; the support's collision shape is not read here.
        AABB placementBounds = new AABB(
                hitLocation.x - CLAYMORE_PLACEMENT_HALF_WIDTH,
                hitLocation.y + 0.01D,
                hitLocation.z - CLAYMORE_PLACEMENT_HALF_WIDTH,
                hitLocation.x + CLAYMORE_PLACEMENT_HALF_WIDTH,
                hitLocation.y + CLAYMORE_PLACEMENT_HEIGHT,
                hitLocation.z + CLAYMORE_PLACEMENT_HALF_WIDTH
        );
        if (level.getBlockCollisions(null, placementBounds).iterator().hasNext()) {
            return;
        }
        // This visual center is also stored as the trigger origin, so the trigger zone and chain
        // distances are measured from 0.58 above the hit point.
        Vec3 placementPosition = new Vec3(hitLocation.x, hitLocation.y + CLAYMORE_VISUAL_CENTER_HEIGHT, hitLocation.z);

        Vec3 look = player.getLookAngle();
        Vec3 forward = new Vec3(look.x, 0.0D, look.z);
        // Facing comes from the flattened look vector, with the cardinal facing used when the look
        // is almost vertical, as for trample steam.
        if (forward.lengthSqr() < 0.0001D) {
            forward = new Vec3(player.getDirection().getStepX(), 0.0D, player.getDirection().getStepZ());
        } else {
            forward = forward.normalize();
        }

        configureItemDisplay(display, new ItemStack(ModRegistries.CLAYMORE_ITEM.get()), "fixed");
        applyDisplayTransformation(display, new Quaternionf(), CLAYMORE_PLACED_SCALE);
        display.setNoGravity(true);
        display.setInvulnerable(true);
        display.setSilent(true);
        display.addTag("zombies_claymore");
        display.setPos(placementPosition.x, placementPosition.y, placementPosition.z);
        // The model is turned to face away from the player's yaw, matching the stored forward
        // direction in which the claymore triggers.
        display.setYRot(player.getYRot() + 180.0F);
        if (!level.addFreshEntity(display)) {
            return;
        }
        UUID interactionId = createRecoveryInteraction(
                level,
                display.getUUID(),
                new Vec3(hitLocation.x, hitLocation.y + 0.01D, hitLocation.z),
                CLAYMORE_RECOVERY_WIDTH,
                CLAYMORE_RECOVERY_HEIGHT
        );

        // interactionId may be null here; discardRecoveryInteraction ignores a null id.
        CLAYMORES.put(display.getUUID(), new PlacedClaymore(display.getUUID(), player.getUUID(), level.dimension(), forward, supportPosition, placementPosition, interactionId));
        consumeOne(player, held);
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Both controlled-enemy sets are rebuilt every tick, here, before any level refills them.
        // Damage cancelling in onGershControlledEnemyDamage therefore covers only enemies steered
        // or pulled during the most recent tick.
        MONKEY_CONTROLLED_ZOMBIES.clear();
        GERSH_CONTROLLED_ENEMIES.clear();
        // Going back to an active game clears the flag, so the next time play stops the cleanup
        // runs again.
        if (ZombieLobbyManager.isGameActive()) {
            placedExplosiveCleanupComplete = false;
        } else if (!placedExplosiveCleanupComplete) {
            clearPlacedExplosives(event.getServer());
            placedExplosiveCleanupComplete = true;
        }
        // Each level ticks every kind of equipment. Both sets must be filled after the clears
        // above, so a later level keeps what an earlier one added.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            tickGrenades(level);
            tickGershDevices(level);
            tickMonkeyBombs(level);
            tickBouncingBetties(level);
            tickClaymores(level);
            tickTrampleSteams(level);
        }
    }

    /**
     * The count returned is the number of tracked records before clearing, not the number of
     * entities discarded. Entities are matched by tag, so tagged displays and hitboxes without
     * records are removed too.
     */
    private static int clearPlacedExplosives(MinecraftServer server) {
        int removedCount = CLAYMORES.size() + BOUNCING_BETTIES.size() + TRAMPLE_STEAMS.size()
                + MONKEY_BOMBS.size() + GERSH_DEVICES.size() + GRENADES.size();
        CLAYMORES.clear();
        BOUNCING_BETTIES.clear();
        TRAMPLE_STEAMS.clear();
        MONKEY_BOMBS.clear();
        GERSH_DEVICES.clear();
        GRENADES.clear();
        MONKEY_CONTROLLED_ZOMBIES.clear();
        TRAMPLE_STEAM_FALL_IMMUNITY_UNTIL.clear();
        RECOVERY_INTERACTIONS.clear();
        for (ServerLevel level : server.getAllLevels()) {
            // Matching entities are collected first and discarded after the scan, so the entity
            // collection is never changed while it is being walked.
            List<Entity> pieces = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (entity.getTags().contains("zombies_recoverable_device_interaction")) {
                    pieces.add(entity);
                    continue;
                }
                if (entity instanceof Display.ItemDisplay display
                        && (display.getTags().contains("zombies_claymore")
                        || display.getTags().contains("zombies_bouncing_betty")
                        || display.getTags().contains("zombies_trample_steam")
                        || display.getTags().contains("zombies_monkey_bomb")
                        || display.getTags().contains("zombies_gersh_device")
                        || display.getTags().contains("zombies_grenade")
                        || display.getTags().contains("zombies_widows_wine_grenade"))) {
                    pieces.add(display);
                }
            }
            pieces.forEach(Entity::discard);
        }
        return removedCount;
    }

    /**
     * Public entry point to the same cleanup, returning the same record count.
     */
    public static int clearAllPlacedEquipment(MinecraftServer server) {
        return clearPlacedExplosives(server);
    }

    /**
     * Records in other dimensions are left for that level's pass. A record whose display is gone
     * is dropped.
     */
    private static void tickGrenades(ServerLevel level) {
        Iterator<ThrownGrenade> iterator = GRENADES.values().iterator();
        while (iterator.hasNext()) {
            ThrownGrenade grenade = iterator.next();
            if (!grenade.dimension.equals(level.dimension())) {
                continue;
            }

            Entity entity = level.getEntity(grenade.entityId);
            if (!(entity instanceof Display.ItemDisplay display) || display.isRemoved()) {
                iterator.remove();
                continue;
            }

            // Age and the bounce cooldown are updated before movement, so the age checks in the
            // collision filters see the current tick.
            grenade.ageTicks++;
            if (grenade.entityBounceCooldown > 0) {
                grenade.entityBounceCooldown--;
            }
            simulateGrenadeMovement(level, display, grenade);
            // The fuse counts down after movement, so the blast happens where the grenade ends up
            // on its last tick; a 60-tick fuse goes off on the sixtieth tick the grenade is
            // processed.
            grenade.fuseTicks--;
            if (grenade.fuseTicks <= 0) {
                // A sticky grenade makes a web blast instead of an explosion. A plain one explodes
                // with radius 4 and the configured grenade damage, and can hurt its owner.
                if (grenade.stickyWebGrenade) {
                    ZombiePerkManager.createWidowsWineWebBlast(level, display.position(), grenade.ownerId);
                } else {
                    explode(level, display.position(), grenade.ownerId, true, EXPLOSION_RADIUS,
                            ZombiesConfig.INSTANCE.grenadeDamage.get().floatValue());
                }
                display.discard();
                iterator.remove();
            }
        }
    }

    /**
     * Order of steps: gravity and drag, a block ray along the step, then an entity search limited
     * to what is nearer than the block hit. Sticky grenades stick to the first thing they reach;
     * plain ones bounce off it, and they roll only when they move.
     */
    private static void simulateGrenadeMovement(ServerLevel level, Display.ItemDisplay display, ThrownGrenade grenade) {
        // A stuck grenade only follows its attached entity and does no physics of its own.
        if (grenade.stuck) {
            updateStuckGrenadePosition(level, display, grenade);
            return;
        }

        Vec3 velocity = grenade.velocity;
        // Widow's Wine grenades fly straight for a few ticks before gravity applies.
        if (!grenade.grounded && (!grenade.stickyWebGrenade || grenade.ageTicks > WIDOWS_WINE_GRAVITY_DELAY_TICKS)) {
            velocity = velocity.add(0.0D, -GRENADE_GRAVITY, 0.0D);
        }
        // Drag is applied only to the horizontal speed; the vertical speed changes only through
        // gravity and bounces.
        velocity = new Vec3(velocity.x * GRENADE_AIR_DRAG, velocity.y, velocity.z * GRENADE_AIR_DRAG);

        Vec3 start = display.position();
        Vec3 intendedEnd = start.add(velocity);
        BlockHitResult blockHit = level.clip(new ClipContext(
                start,
                intendedEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                display
        ));
        // The squared distance to the block hit becomes the limit for the entity search, so a mob
        // behind the wall that was hit is ignored.
        double blockDistanceSquared = blockHit.getType() == HitResult.Type.BLOCK
                ? start.distanceToSqr(blockHit.getLocation())
                : Double.MAX_VALUE;
        Entity stickyCollisionEntity = grenade.stickyWebGrenade
                ? findStickyGrenadeCollisionEntity(level, display, start, intendedEnd, grenade, blockDistanceSquared)
                : null;
        LivingEntity bounceCollisionEntity = grenade.stickyWebGrenade
                ? null
                : findGrenadeCollisionEntity(level, start, intendedEnd, grenade, blockDistanceSquared);

        // Kept so the actual displacement this tick, whether from a bounce, a clamp or free
        // flight, drives the rolling.
        Vec3 previousPosition = start;

        if (stickyCollisionEntity != null) {
            stickGrenadeToEntity(display, grenade, stickyCollisionEntity, velocity);
            return;
        }

        // A sticky grenade sticks to the first block face in its path, whether floor, wall or
        // ceiling.
        if (grenade.stickyWebGrenade && blockHit.getType() == HitResult.Type.BLOCK) {
            stickGrenadeToBlock(display, grenade, blockHit);
            return;
        }

        // An entity bounce moves the display itself, just off the entity, instead of to the end of
        // the intended step.
        if (bounceCollisionEntity != null) {
            velocity = bounceOffEntity(display, bounceCollisionEntity, velocity, grenadeCollisionRadius(grenade));
            grenade.grounded = false;
            grenade.lastBounceEntity = bounceCollisionEntity.getUUID();
            grenade.entityBounceCooldown = GRENADE_ENTITY_BOUNCE_COOLDOWN_TICKS;
        } else if (blockHit.getType() == HitResult.Type.BLOCK) {
            BlockBounceResult result = bounceOffBlock(blockHit, velocity, grenadeCollisionRadius(grenade));
            velocity = result.velocity;
            grenade.grounded = result.grounded;
            display.setPos(result.position.x, result.position.y, result.position.z);
        } else {
            display.setPos(intendedEnd.x, intendedEnd.y, intendedEnd.z);
            // A grounded grenade that has rolled off an edge loses its grounded state here, so
            // gravity applies again on the next tick.
            if (grenade.grounded && !hasSolidGroundImmediatelyBelow(level, display, grenade)) {
                grenade.grounded = false;
            }
        }

        // While grounded, the vertical speed is zeroed and the horizontal speed shrinks by 0.82
        // each tick; 0.1 falls below the 0.008 stop speed after 13 ticks and is then set to zero.
        if (grenade.grounded) {
            velocity = new Vec3(velocity.x * GRENADE_GROUND_FRICTION, 0.0D, velocity.z * GRENADE_GROUND_FRICTION);
            if (horizontalLengthSquared(velocity) < GRENADE_STOP_SPEED * GRENADE_STOP_SPEED) {
                velocity = Vec3.ZERO;
            }
        }

        Vec3 displacement = display.position().subtract(previousPosition);
        // Sticky grenades keep their starting orientation; only plain grenades roll.
        if (!grenade.stickyWebGrenade) {
            updateGrenadeRoll(display, grenade, displacement);
        }
        grenade.velocity = velocity;
    }

    /**
     * Searches a box around the whole step, widened by the grenade's size, and takes the bouncing
     * target whose center is nearest the start. Centers as far as or farther than the block hit
     * are skipped.
     */
    private static LivingEntity findGrenadeCollisionEntity(
            ServerLevel level,
            Vec3 start,
            Vec3 end,
            ThrownGrenade grenade,
            double blockDistanceSquared
    ) {
        double radius = grenadeCollisionRadius(grenade);
        double halfHeight = grenadeCollisionHalfHeight(grenade);
        AABB sweptBox = new AABB(
                Math.min(start.x, end.x) - radius,
                Math.min(start.y, end.y) - halfHeight,
                Math.min(start.z, end.z) - radius,
                Math.max(start.x, end.x) + radius,
                Math.max(start.y, end.y) + halfHeight,
                Math.max(start.z, end.z) + radius
        );

        LivingEntity nearest = null;
        double nearestDistanceSquared = blockDistanceSquared;
        for (LivingEntity candidate : level.getEntitiesOfClass(
                LivingEntity.class,
                sweptBox,
                entity -> isGrenadeBounceTarget(entity, grenade)
        )) {
            double distanceSquared = start.distanceToSqr(candidate.getBoundingBox().getCenter());
            if (distanceSquared >= nearestDistanceSquared) {
                continue;
            }
            nearestDistanceSquared = distanceSquared;
            nearest = candidate;
        }
        return nearest;
    }

    /**
     * Like findGrenadeCollisionEntity, but any entity type can be hit, apart from those
     * isStickyGrenadeTarget rules out and the grenade's own display.
     */
    private static Entity findStickyGrenadeCollisionEntity(
            ServerLevel level,
            Display.ItemDisplay display,
            Vec3 start,
            Vec3 end,
            ThrownGrenade grenade,
            double blockDistanceSquared
    ) {
        double radius = grenadeCollisionRadius(grenade);
        double halfHeight = grenadeCollisionHalfHeight(grenade);
        AABB sweptBox = new AABB(
                Math.min(start.x, end.x) - radius,
                Math.min(start.y, end.y) - halfHeight,
                Math.min(start.z, end.z) - radius,
                Math.max(start.x, end.x) + radius,
                Math.max(start.y, end.y) + halfHeight,
                Math.max(start.z, end.z) + radius
        );

        Entity nearest = null;
        double nearestDistanceSquared = blockDistanceSquared;
        for (Entity candidate : level.getEntities(display, sweptBox, entity -> isStickyGrenadeTarget(entity, grenade))) {
            double distanceSquared = start.distanceToSqr(candidate.getBoundingBox().getCenter());
            if (distanceSquared >= nearestDistanceSquared) {
                continue;
            }
            nearestDistanceSquared = distanceSquared;
            nearest = candidate;
        }
        return nearest;
    }

    /**
     * Dead entities, spectators, displays and interaction hitboxes are never stuck to. The thrower
     * is ignored only for the first six ticks; anyone else can be stuck to at once.
     */
    private static boolean isStickyGrenadeTarget(Entity entity, ThrownGrenade grenade) {
        if (!entity.isAlive()
                || entity.isSpectator()
                || entity instanceof Display
                || entity instanceof Interaction) {
            return false;
        }

        return !entity.getUUID().equals(grenade.ownerId)
                || grenade.ageTicks >= GRENADE_OWNER_COLLISION_DELAY_TICKS;
    }

    private static void stickGrenadeToEntity(
            Display.ItemDisplay display,
            ThrownGrenade grenade,
            Entity collisionEntity,
            Vec3 incomingVelocity
    ) {
        // The contact side is opposite the incoming velocity. With almost no velocity, the side
        // facing the grenade is used, and if that is also almost zero, +Z.
        Vec3 center = collisionEntity.getBoundingBox().getCenter();
        Vec3 normal = incomingVelocity.lengthSqr() > 0.0001D
                ? incomingVelocity.normalize().scale(-1.0D)
                : display.position().subtract(center);
        if (normal.lengthSqr() < 0.0001D) {
            normal = new Vec3(0.0D, 0.0D, 1.0D);
        }
        normal = normal.normalize();

        // Placed half the entity's width (at least 0.10) plus the grenade radius from the entity's
        // center; an entity 0.6 wide puts the grenade 0.366 from its center.
        double surfaceDistance = Math.max(collisionEntity.getBbWidth() * 0.5D, 0.10D)
                + grenadeCollisionRadius(grenade);
        Vec3 stuckPosition = center.add(normal.scale(surfaceDistance));
        display.setPos(stuckPosition.x, stuckPosition.y, stuckPosition.z);
        grenade.stuck = true;
        grenade.stuckEntityId = collisionEntity.getUUID();
        // The offset is measured from the entity's position, not its center, because
        // updateStuckGrenadePosition adds it back to position() each tick.
        grenade.stuckOffset = stuckPosition.subtract(collisionEntity.position());
        grenade.velocity = Vec3.ZERO;
        grenade.grounded = false;
    }

    private static void stickGrenadeToBlock(
            Display.ItemDisplay display,
            ThrownGrenade grenade,
            BlockHitResult blockHit
    ) {
        Direction direction = blockHit.getDirection();
        Vec3 normal = new Vec3(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        // On a top face, the grenade rests at the 0.34 surface height; on other faces it sits just
        // its radius plus 0.002 off the face.
        double surfaceOffset = grenade.stickyWebGrenade && direction == Direction.UP
                ? WIDOWS_WINE_SURFACE_VERTICAL_OFFSET
                : grenadeCollisionRadius(grenade) + 0.002D;
        Vec3 stuckPosition = blockHit.getLocation().add(normal.scale(surfaceOffset));
        display.setPos(stuckPosition.x, stuckPosition.y, stuckPosition.z);
        grenade.stuck = true;
        grenade.stuckEntityId = null;
        grenade.stuckOffset = Vec3.ZERO;
        grenade.velocity = Vec3.ZERO;
        // stuckEntityId stays null, so updateStuckGrenadePosition leaves a block-stuck grenade
        // where it is until it goes off.
        grenade.grounded = direction == Direction.UP;
    }

    private static void updateStuckGrenadePosition(ServerLevel level, Display.ItemDisplay display, ThrownGrenade grenade) {
        // Returns at once for grenades stuck to blocks.
        if (grenade.stuckEntityId == null) {
            return;
        }

        Entity attachedEntity = level.getEntity(grenade.stuckEntityId);
        // When the attached entity is gone, the grenade stays at its last position and stays
        // stuck; it only stops following.
        if (attachedEntity == null || attachedEntity.isRemoved()) {
            grenade.stuckEntityId = null;
            return;
        }

        Vec3 position = attachedEntity.position().add(grenade.stuckOffset);
        display.setPos(position.x, position.y, position.z);
    }

    private static double grenadeCollisionRadius(ThrownGrenade grenade) {
        return grenade.stickyWebGrenade ? WIDOWS_WINE_COLLISION_RADIUS : GRENADE_COLLISION_RADIUS;
    }

    private static double grenadeCollisionHalfHeight(ThrownGrenade grenade) {
        return grenade.stickyWebGrenade
                ? WIDOWS_WINE_COLLISION_HALF_HEIGHT
                : GRENADE_COLLISION_HALF_HEIGHT;
    }
    /**
     * Plain grenades bounce only off living round enemies and players, never off other mobs. The
     * entity bounced off last is skipped while the cooldown runs.
     */
    private static boolean isGrenadeBounceTarget(LivingEntity entity, ThrownGrenade grenade) {
        if (!entity.isAlive() || entity.isSpectator()) {
            return false;
        }
        if (grenade.entityBounceCooldown > 0
                && grenade.lastBounceEntity != null
                && grenade.lastBounceEntity.equals(entity.getUUID())) {
            return false;
        }

        if (entity instanceof ServerPlayer player) {
            // The thrower is ignored for the first few ticks after the throw.
            return !player.getUUID().equals(grenade.ownerId)
                    || grenade.ageTicks >= GRENADE_OWNER_COLLISION_DELAY_TICKS;
        }

        // Any other living entity bounces the grenade only when isRoundEnemy accepts it.
        return isRoundEnemy(entity);
    }

    /**
     * Reflects the velocity about the line from the entity's center to the grenade, with 0.56
     * restitution. Moving along +X into a mob directly ahead, (0.5, 0, 0) becomes (-0.28, 0, 0)
     * before the entity's motion and the minimum lift are added.
     */
    private static Vec3 bounceOffEntity(Display.ItemDisplay display, LivingEntity collisionEntity, Vec3 incomingVelocity, double collisionRadius) {
        Vec3 entityCenter = collisionEntity.getBoundingBox().getCenter();
        Vec3 normal = display.position().subtract(entityCenter);
        // The vertical part of the normal is capped at ±0.20 before normalizing, so a bounce off a
        // mob is mostly sideways even when the grenade hits high or low.
        normal = new Vec3(normal.x, Math.max(-0.20D, Math.min(0.20D, normal.y)), normal.z);
        // When the grenade is at the entity's center, the normal falls back to the reverse of the
        // incoming velocity, and then to a fixed forward and slightly upward direction.
        if (normal.lengthSqr() < 0.0001D) {
            normal = incomingVelocity.scale(-1.0D);
        }
        if (normal.lengthSqr() < 0.0001D) {
            normal = new Vec3(0.0D, 0.15D, 1.0D);
        }
        normal = normal.normalize();

        double normalSpeed = incomingVelocity.dot(normal);
        // A grenade already moving away from the entity is turned around and scaled by 0.56
        // instead of reflected.
        Vec3 reflected = normalSpeed < 0.0D
                ? incomingVelocity.subtract(normal.scale((1.0D + GRENADE_ENTITY_BOUNCE) * normalSpeed))
                : incomingVelocity.scale(-GRENADE_ENTITY_BOUNCE);
        // Twenty percent of the entity's own motion is passed on, and the upward speed is kept at
        // least 0.055, one tick of gravity.
        reflected = reflected.add(collisionEntity.getDeltaMovement().scale(0.20D));
        if (reflected.y < 0.055D) {
            reflected = new Vec3(reflected.x, 0.055D, reflected.z);
        }

        // The display is moved 0.025 beyond its radius along the normal, away from the entity, so
        // it does not begin the next tick inside the box.
        Vec3 backedOffPosition = display.position().add(normal.scale(collisionRadius + 0.025D));
        display.setPos(backedOffPosition.x, backedOffPosition.y, backedOffPosition.z);
        return reflected;
    }

    /**
     * Reflects the velocity about the hit face with 0.40 restitution and places the grenade just
     * off the face. A landing at -0.3 vertical rebounds at +0.12, while one slower than 0.17
     * settles as grounded.
     */
    private static BlockBounceResult bounceOffBlock(BlockHitResult hit, Vec3 incomingVelocity, double collisionRadius) {
        Direction direction = hit.getDirection();
        Vec3 normal = new Vec3(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        Vec3 position = hit.getLocation().add(normal.scale(collisionRadius + 0.002D));
        double normalSpeed = incomingVelocity.dot(normal);
        // Velocity already moving away from the face is left as it is.
        Vec3 reflected = normalSpeed < 0.0D
                ? incomingVelocity.subtract(normal.scale((1.0D + GRENADE_BLOCK_BOUNCE) * normalSpeed))
                : incomingVelocity;

        boolean grounded = false;
        // On a floor, horizontal speed also drops to 78 percent at each impact, so repeated
        // bounces slow the roll.
        if (direction == Direction.UP) {
            reflected = new Vec3(reflected.x * 0.78D, reflected.y, reflected.z * 0.78D);
            if (Math.abs(incomingVelocity.y) < 0.17D) {
                reflected = new Vec3(reflected.x, 0.0D, reflected.z);
                grounded = true;
            }
        } else if (direction == Direction.DOWN) {
            // After hitting a ceiling, the vertical speed is forced to -0.03 or lower, so the
            // grenade drops away instead of skimming along underneath.
            reflected = new Vec3(reflected.x, Math.min(reflected.y, -0.03D), reflected.z);
        }

        return new BlockBounceResult(position, reflected, grounded);
    }

    /**
     * A fixed 0.13-block probe straight down that only counts a block's top face; bouncing betties
     * use it.
     */
    private static boolean hasSolidGroundImmediatelyBelow(ServerLevel level, Display.ItemDisplay display) {
        Vec3 start = display.position();
        Vec3 end = start.add(0.0D, -0.13D, 0.0D);
        BlockHitResult hit = level.clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                display
        ));
        return hit.getType() == HitResult.Type.BLOCK && hit.getDirection() == Direction.UP;
    }

    /**
     * The probe length depends on the grenade kind: 0.13 for a plain grenade and 0.101 for a
     * sticky one.
     */
    private static boolean hasSolidGroundImmediatelyBelow(ServerLevel level, Display.ItemDisplay display, ThrownGrenade grenade) {
        Vec3 start = display.position();
        Vec3 end = start.add(0.0D, -(grenadeCollisionHalfHeight(grenade) + 0.035D), 0.0D);
        BlockHitResult hit = level.clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                display
        ));
        return hit.getType() == HitResult.Type.BLOCK && hit.getDirection() == Direction.UP;
    }

    private static void updateGrenadeRoll(Display.ItemDisplay display, ThrownGrenade grenade, Vec3 displacement) {
        double horizontalDistance = Math.sqrt(displacement.x * displacement.x + displacement.z * displacement.z);
        if (horizontalDistance < 0.0001D) {
            return;
        }

        // The roll axis is horizontal and at right angles to the motion, so the grenade turns like
        // a ball rolling in the direction it moved.
        float axisX = (float) (displacement.z / horizontalDistance);
        float axisZ = (float) (-displacement.x / horizontalDistance);
        // The angle is distance over radius, as in rolling without slipping; moving 0.08 blocks
        // turns a plain grenade by one radian.
        float angle = (float) (horizontalDistance / grenadeCollisionRadius(grenade));

        grenade.orientation.rotateAxis(angle, axisX, 0.0F, axisZ);
        // Normalizing after each step stops rounding error from building up and warping the
        // display.
        grenade.orientation.normalize();
        applyDisplayTransformation(display, grenade.orientation, 1.0F);
    }

    /**
     * All monkey bombs in the level move and count down first; zombies are then steered toward the
     * bombs that are left, so one that has just exploded no longer draws them.
     */
    private static void tickMonkeyBombs(ServerLevel level) {
        Iterator<ThrownMonkeyBomb> iterator = MONKEY_BOMBS.values().iterator();
        while (iterator.hasNext()) {
            ThrownMonkeyBomb monkeyBomb = iterator.next();
            if (!monkeyBomb.dimension.equals(level.dimension())) {
                continue;
            }

            Entity entity = level.getEntity(monkeyBomb.entityId);
            if (!(entity instanceof Display.ItemDisplay display) || display.isRemoved()) {
                iterator.remove();
                continue;
            }

            simulateUprightMonkeyBombMovement(level, display, monkeyBomb);
            monkeyBomb.fuseTicks--;
            if (monkeyBomb.fuseTicks <= 0) {
                // Explodes with radius 4 and the configured monkey bomb damage, and never hurts
                // its owner.
                explode(level, display.position(), monkeyBomb.ownerId, false, EXPLOSION_RADIUS,
                        ZombiesConfig.INSTANCE.monkeyBombDamage.get().floatValue());
                display.discard();
                iterator.remove();
            }
        }
        directRoundZombiesToNearestMonkeyBomb(level);
    }

    /**
     * Each tick, every living round-enemy mob in the level, except those flagged by
     * TaczCompatibility.isAlternateAmmoTurned, is sent toward the nearest loaded monkey bomb in
     * the same level. Navigation is therefore set again every tick for as long as a bomb remains.
     */
    private static void directRoundZombiesToNearestMonkeyBomb(ServerLevel level) {
        boolean hasBombInLevel = false;
        for (ThrownMonkeyBomb monkeyBomb : MONKEY_BOMBS.values()) {
            if (monkeyBomb.dimension.equals(level.dimension())) {
                hasBombInLevel = true;
                break;
            }
        }
        if (!hasBombInLevel) {
            return;
        }

        // Compares every enemy against every bomb in the level, so the cost grows with enemies
        // times bombs.
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof Mob zombie) || !zombie.isAlive()
                    || !RoundEnemySpawnManager.isAnyRoundEnemy(zombie)
                    || TaczCompatibility.isAlternateAmmoTurned(zombie)) {
                continue;
            }

            Display.ItemDisplay nearestDisplay = null;
            double nearestDistanceSquared = Double.MAX_VALUE;
            for (ThrownMonkeyBomb monkeyBomb : MONKEY_BOMBS.values()) {
                if (!monkeyBomb.dimension.equals(level.dimension())) {
                    continue;
                }
                Entity monkeyEntity = level.getEntity(monkeyBomb.entityId);
                if (!(monkeyEntity instanceof Display.ItemDisplay display) || display.isRemoved()) {
                    continue;
                }
                double distanceSquared = zombie.distanceToSqr(display);
                if (distanceSquared < nearestDistanceSquared) {
                    nearestDistanceSquared = distanceSquared;
                    nearestDisplay = display;
                }
            }
            if (nearestDisplay == null) {
                continue;
            }

            // Drop the current target and walk toward the nearest monkey bomb.
            MONKEY_CONTROLLED_ZOMBIES.add(zombie.getUUID());
            zombie.setTarget(null);
            zombie.setAggressive(false);
            // The mob walks to the bomb's position at 1.35 times its navigation speed while its
            // target is cleared.
            zombie.getNavigation().moveTo(
                    nearestDisplay.getX(),
                    nearestDisplay.getY(),
                    nearestDisplay.getZ(),
                    MONKEY_BOMB_PATH_SPEED
            );
            zombie.getLookControl().setLookAt(nearestDisplay, 30.0F, 30.0F);
        }
    }

    private static void simulateUprightMonkeyBombMovement(
            ServerLevel level,
            Display.ItemDisplay display,
            ThrownMonkeyBomb monkeyBomb
    ) {
        // Once grounded, a monkey bomb never moves again, even if the block below is removed.
        if (monkeyBomb.grounded) {
            monkeyBomb.velocity = Vec3.ZERO;
            return;
        }

        Vec3 velocity = monkeyBomb.velocity.add(0.0D, -GRENADE_GRAVITY, 0.0D);
        velocity = new Vec3(velocity.x * GRENADE_AIR_DRAG, velocity.y, velocity.z * GRENADE_AIR_DRAG);
        Vec3 start = display.position();
        Vec3 intendedEnd = start.add(velocity);
        BlockHitResult hit = level.clip(new ClipContext(
                start,
                intendedEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                display
        ));

        if (hit.getType() != HitResult.Type.BLOCK) {
            display.setPos(intendedEnd.x, intendedEnd.y, intendedEnd.z);
            monkeyBomb.velocity = velocity;
            return;
        }

        Direction face = hit.getDirection();
        Vec3 normal = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        // Landing on a top face stands the bomb 0.42 above the hit point and grounds it at once;
        // it never bounces off floors.
        if (face == Direction.UP) {
            Vec3 groundedPosition = new Vec3(
                    hit.getLocation().x,
                    hit.getLocation().y + MONKEY_BOMB_GROUND_OFFSET,
                    hit.getLocation().z
            );
            display.setPos(groundedPosition.x, groundedPosition.y, groundedPosition.z);
            monkeyBomb.grounded = true;
            monkeyBomb.velocity = Vec3.ZERO;
            return;
        }

        // Walls and ceilings push the bomb 0.20 off the face. The velocity is reflected with a
        // 1.25 factor and then scaled to 0.55, so a wall hit at 0.6 comes back at about 0.083.
        Vec3 safePosition = hit.getLocation().add(normal.scale(MONKEY_BOMB_SIDE_COLLISION_OFFSET));
        display.setPos(safePosition.x, safePosition.y, safePosition.z);
        double normalSpeed = velocity.dot(normal);
        monkeyBomb.velocity = normalSpeed < 0.0D
                ? velocity.subtract(normal.scale(1.25D * normalSpeed)).scale(0.55D)
                : velocity.scale(0.55D);
    }

    /**
     * Unlike the other devices, a Gersh device does no explosion at the end: after 200 ticks it
     * gives a larger portal burst and disappears.
     */
    private static void tickGershDevices(ServerLevel level) {
        Iterator<ThrownGershDevice> iterator = GERSH_DEVICES.values().iterator();
        while (iterator.hasNext()) {
            ThrownGershDevice gersh = iterator.next();
            if (!gersh.dimension.equals(level.dimension())) {
                continue;
            }

            Entity entity = level.getEntity(gersh.entityId);
            if (!(entity instanceof Display.ItemDisplay display) || display.isRemoved()) {
                iterator.remove();
                continue;
            }

            // Age is raised before the checks, so suction begins on the twelfth tick, and damage
            // falls on ages 15, 20 and so on up to 200, which makes 38 pulses.
            gersh.ageTicks++;
            simulateUprightThrownMovement(level, display, gersh);
            if (gersh.ageTicks >= GERSH_SUCTION_START_TICKS) {
                pullRoundEnemiesIntoGersh(level, display.position());
                if (gersh.ageTicks % GERSH_DAMAGE_INTERVAL_TICKS == 0) {
                    damageRoundEnemiesInsideGersh(level, display.position(), gersh.ownerId);
                }
                // Portal particles are sent every second tick once suction is running.
                if (gersh.ageTicks % 2 == 0) {
                    level.sendParticles(ParticleTypes.PORTAL, display.getX(), display.getY() + 0.3D, display.getZ(), 24, 0.65D, 0.35D, 0.65D, 0.18D);
                }
            }

            gersh.fuseTicks--;
            if (gersh.fuseTicks <= 0) {
                level.sendParticles(ParticleTypes.PORTAL, display.getX(), display.getY() + 0.3D, display.getZ(), 48, 0.9D, 0.5D, 0.9D, 0.22D);
                display.discard();
                iterator.remove();
            }
        }
    }

    private static void simulateUprightThrownMovement(ServerLevel level, Display.ItemDisplay display, ThrownGershDevice gersh) {
        if (gersh.grounded) {
            gersh.velocity = Vec3.ZERO;
            return;
        }

        Vec3 velocity = gersh.velocity.add(0.0D, -GRENADE_GRAVITY, 0.0D);
        velocity = new Vec3(velocity.x * GRENADE_AIR_DRAG, velocity.y, velocity.z * GRENADE_AIR_DRAG);
        Vec3 start = display.position();
        Vec3 intendedEnd = start.add(velocity);
        BlockHitResult hit = level.clip(new ClipContext(
                start,
                intendedEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                display
        ));

        if (hit.getType() != HitResult.Type.BLOCK) {
            display.setPos(intendedEnd.x, intendedEnd.y, intendedEnd.z);
            gersh.velocity = velocity;
            return;
        }

        Direction face = hit.getDirection();
        Vec3 normal = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        // Any hit face places the device 0.084 off the face; only a top face grounds it, and after
        // that it never moves.
        Vec3 safePosition = hit.getLocation().add(normal.scale(0.084D));
        display.setPos(safePosition.x, safePosition.y, safePosition.z);
        if (face == Direction.UP) {
            gersh.grounded = true;
            gersh.velocity = Vec3.ZERO;
            return;
        }

        // Bounces off walls and ceilings the same way as the monkey bomb, with a 1.25 reflection
        // factor and 0.55 damping.
        double normalSpeed = velocity.dot(normal);
        gersh.velocity = normalSpeed < 0.0D
                ? velocity.subtract(normal.scale(1.25D * normalSpeed)).scale(0.55D)
                : velocity.scale(0.55D);
    }

    /**
     * Enemies in the cube are pulled only when their center lies within the 8-block sphere and not
     * almost at its center. The pull aims 0.35 above the device.
     */
    private static void pullRoundEnemiesIntoGersh(ServerLevel level, Vec3 center) {
        AABB area = new AABB(
                center.x - GERSH_SUCTION_RADIUS,
                center.y - GERSH_SUCTION_RADIUS,
                center.z - GERSH_SUCTION_RADIUS,
                center.x + GERSH_SUCTION_RADIUS,
                center.y + GERSH_SUCTION_RADIUS,
                center.z + GERSH_SUCTION_RADIUS
        );
        Vec3 pullCenter = center.add(0.0D, 0.35D, 0.0D);
        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, area, ZombieExplosiveManager::isRoundEnemy)) {
            Vec3 delta = pullCenter.subtract(enemy.getBoundingBox().getCenter());
            double distance = delta.length();
            if (distance <= 0.001D || distance > GERSH_SUCTION_RADIUS) {
                continue;
            }

            // Pull strength is 0.18 plus up to 0.20 more the nearer the enemy is: 0.38 next to the
            // device, 0.28 at 4 blocks and 0.18 at 8.
            double distanceFactor = 1.0D - (distance / GERSH_SUCTION_RADIUS);
            Vec3 pull = delta.normalize().scale(GERSH_SUCTION_STRENGTH + (0.20D * distanceFactor));
            // Seventy percent of the enemy's current motion is removed before the pull is added,
            // so the pull takes over at once; hasImpulse marks the motion as changed.
            enemy.setDeltaMovement(enemy.getDeltaMovement().scale(0.30D).add(pull));
            enemy.hasImpulse = true;
            GERSH_CONTROLLED_ENEMIES.add(enemy.getUUID());
            // Mobs lose their target and stop their path, so their own steering does not work
            // against the pull while they are in the controlled set.
            if (enemy instanceof Mob mob) {
                mob.setTarget(null);
                mob.setAggressive(false);
                mob.getNavigation().stop();
            }
        }
    }

    private static void damageRoundEnemiesInsideGersh(ServerLevel level, Vec3 center, UUID ownerId) {
        // The owner is looked up again on every pulse; if they are offline, the damage source
        // becomes generic.
        ServerPlayer owner = ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
        AABB area = new AABB(
                center.x - GERSH_SUCTION_RADIUS,
                center.y - GERSH_SUCTION_RADIUS,
                center.z - GERSH_SUCTION_RADIUS,
                center.x + GERSH_SUCTION_RADIUS,
                center.y + GERSH_SUCTION_RADIUS,
                center.z + GERSH_SUCTION_RADIUS
        );
        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, area, ZombieExplosiveManager::isRoundEnemy)) {
            if (enemy.getBoundingBox().getCenter().distanceTo(center) <= GERSH_SUCTION_RADIUS) {
                double configuredDamage = (Double) ZombiesConfig.INSTANCE.gershDamage.get();
                // The configured value is clamped between 0 and the largest float before the cast,
                // so negative or huge settings cannot turn into negative or infinite damage.
                float damage = (float) Math.max(0.0D, Math.min(configuredDamage, Float.MAX_VALUE));
                // The damage is dealt as an attack by the owner player, without the non-weapon
                // explosion flag that explode's damage carries.
                enemy.hurt(owner == null ? level.damageSources().generic() : level.damageSources().playerAttack(owner), damage);
            }
        }
    }

    private static void tickBouncingBetties(ServerLevel level) {
        Iterator<ThrownBouncingBetty> iterator = BOUNCING_BETTIES.values().iterator();
        while (iterator.hasNext()) {
            ThrownBouncingBetty betty = iterator.next();
            if (!betty.dimension.equals(level.dimension())) {
                continue;
            }

            Entity entity = level.getEntity(betty.entityId);
            // A record whose display is gone also takes its hitbox, if any, with it.
            if (!(entity instanceof Display.ItemDisplay display) || display.isRemoved()) {
                discardRecoveryInteraction(level, betty.interactionId);
                iterator.remove();
                continue;
            }

            betty.ageTicks++;
            simulateBouncingBettyMovement(level, display, betty);
            // A bouncing betty can only be picked up while it lies still: leaving the ground
            // removes its hitbox and resets its armed count.
            if (!betty.grounded) {
                discardRecoveryInteraction(level, betty.interactionId);
                betty.interactionId = null;
                betty.groundedTicks = 0;
                continue;
            }

            // The hitbox is made on the first grounded tick, reaching 0.06 below the display; if
            // creation fails, it is tried again the next tick.
            if (betty.interactionId == null) {
                betty.interactionId = createRecoveryInteraction(
                        level,
                        display.getUUID(),
                        new Vec3(display.getX(), display.getY() - 0.06D, display.getZ()),
                        BOUNCING_BETTY_RECOVERY_WIDTH,
                        BOUNCING_BETTY_RECOVERY_HEIGHT
                );
            }

            betty.groundedTicks++;
            // Arms after 10 grounded ticks, then triggers on the first round enemy over it. The
            // blast has radius 5, uses the configured damage and can hurt the owner.
            if (betty.groundedTicks >= BOUNCING_BETTY_ARM_DELAY_TICKS
                    && hasEnemyOverBouncingBetty(level, display.position())) {
                explode(level, display.position(), betty.ownerId, true, BOUNCING_BETTY_EXPLOSION_RADIUS,
                        ZombiesConfig.INSTANCE.bouncingBettyDamage.get().floatValue());
                discardRecoveryInteraction(level, betty.interactionId);
                display.discard();
                iterator.remove();
            }
        }
    }

    private static void simulateBouncingBettyMovement(ServerLevel level, Display.ItemDisplay display, ThrownBouncingBetty betty) {
        // While grounded, the ground is probed every tick, so a bouncing betty whose floor is
        // broken starts falling again.
        if (betty.grounded) {
            if (hasSolidGroundImmediatelyBelow(level, display)) {
                betty.velocity = Vec3.ZERO;
                return;
            }
            betty.grounded = false;
        }

        Vec3 velocity = betty.velocity.add(0.0D, -GRENADE_GRAVITY, 0.0D);
        velocity = new Vec3(velocity.x * GRENADE_AIR_DRAG, velocity.y, velocity.z * GRENADE_AIR_DRAG);
        Vec3 start = display.position();
        Vec3 intendedEnd = start.add(velocity);
        BlockHitResult hit = level.clip(new ClipContext(
                start,
                intendedEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                display
        ));

        if (hit.getType() != HitResult.Type.BLOCK) {
            display.setPos(intendedEnd.x, intendedEnd.y, intendedEnd.z);
            betty.velocity = velocity;
            return;
        }

        Direction face = hit.getDirection();
        Vec3 normal = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        // Landing 0.084 off a top face leaves it inside the reach of the 0.13 ground probe on the
        // following ticks.
        Vec3 safePosition = hit.getLocation().add(normal.scale(0.084D));
        display.setPos(safePosition.x, safePosition.y, safePosition.z);
        if (face == Direction.UP) {
            betty.grounded = true;
            betty.velocity = Vec3.ZERO;
            return;
        }

        // Bounces off walls and ceilings like the Gersh device, with a 1.25 reflection factor and
        // 0.55 damping.
        double normalSpeed = velocity.dot(normal);
        betty.velocity = normalSpeed < 0.0D
                ? velocity.subtract(normal.scale(1.25D * normalSpeed)).scale(0.55D)
                : velocity.scale(0.55D);
    }

    private static boolean hasEnemyOverBouncingBetty(ServerLevel level, Vec3 center) {
        // The box covers 0.35 below to 2.25 above the device; inside it, only the horizontal
        // distance of an enemy's feet is checked against a 1.35-block circle.
        AABB triggerArea = new AABB(
                center.x - BOUNCING_BETTY_TRIGGER_RADIUS,
                center.y - 0.35D,
                center.z - BOUNCING_BETTY_TRIGGER_RADIUS,
                center.x + BOUNCING_BETTY_TRIGGER_RADIUS,
                center.y + 2.25D,
                center.z + BOUNCING_BETTY_TRIGGER_RADIUS
        );
        double radiusSquared = BOUNCING_BETTY_TRIGGER_RADIUS * BOUNCING_BETTY_TRIGGER_RADIUS;
        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, triggerArea, ZombieExplosiveManager::isRoundEnemy)) {
            double xDistance = enemy.getX() - center.x;
            double zDistance = enemy.getZ() - center.z;
            if ((xDistance * xDistance) + (zDistance * zDistance) <= radiusSquared) {
                return true;
            }
        }
        return false;
    }

    /**
     * A device whose display is gone loses its record and hitbox. One whose support is no longer
     * sturdy is destroyed without returning an item.
     */
    private static void tickTrampleSteams(ServerLevel level) {
        Iterator<PlacedTrampleSteam> iterator = TRAMPLE_STEAMS.values().iterator();
        while (iterator.hasNext()) {
            PlacedTrampleSteam trample = iterator.next();
            if (!trample.dimension.equals(level.dimension())) {
                continue;
            }

            Entity entity = level.getEntity(trample.entityId);
            if (!(entity instanceof Display.ItemDisplay display) || display.isRemoved()) {
                discardRecoveryInteraction(level, trample.interactionId);
                iterator.remove();
                continue;
            }

            BlockState supportState = level.getBlockState(trample.supportPosition);
            if (!supportState.isFaceSturdy(level, trample.supportPosition, Direction.UP)) {
                discardRecoveryInteraction(level, trample.interactionId);
                display.discard();
                iterator.remove();
                continue;
            }

            long gameTime = level.getGameTime();
            // nextReadyGameTime starts at zero, so a new trample steam is ready at once; after a
            // launch it waits 100 ticks.
            if (gameTime < trample.nextReadyGameTime) {
                continue;
            }
            AABB triggerArea = new AABB(
                    trample.triggerOrigin.x - TRAMPLE_STEAM_TRIGGER_HALF_WIDTH,
                    trample.triggerOrigin.y - 0.10D,
                    trample.triggerOrigin.z - TRAMPLE_STEAM_TRIGGER_HALF_WIDTH,
                    trample.triggerOrigin.x + TRAMPLE_STEAM_TRIGGER_HALF_WIDTH,
                    trample.triggerOrigin.y + TRAMPLE_STEAM_TRIGGER_HEIGHT,
                    trample.triggerOrigin.z + TRAMPLE_STEAM_TRIGGER_HALF_WIDTH
            );
            ServerPlayer launchedPlayer = null;
            // Any player can be launched, not only the owner, but spectators, dead players and
            // sneaking players are not. Only the first player found is launched on a given tick.
            for (ServerPlayer player : level.getEntitiesOfClass(
                    ServerPlayer.class,
                    triggerArea,
                    candidate -> !candidate.isSpectator() && candidate.isAlive() && !candidate.isShiftKeyDown()
            )) {
                launchedPlayer = player;
                break;
            }
            if (launchedPlayer == null) {
                continue;
            }

            Vec3 currentMotion = launchedPlayer.getDeltaMovement();
            // The player's motion is replaced: horizontally by 1.55 times the stored facing, and
            // vertically by 0.90 or the current vertical speed plus 0.70, whichever is higher.
            launchedPlayer.setDeltaMovement(
                    trample.forward.x * TRAMPLE_STEAM_HORIZONTAL_LAUNCH,
                    Math.max(TRAMPLE_STEAM_VERTICAL_LAUNCH, currentMotion.y + 0.70D),
                    trample.forward.z * TRAMPLE_STEAM_HORIZONTAL_LAUNCH
            );
            launchedPlayer.hasImpulse = true;
            // hurtMarked makes the server send the new motion to the player's client, since
            // players move on their own side.
            launchedPlayer.hurtMarked = true;
            launchedPlayer.fallDistance = 0.0F;
            // Fall damage is then cancelled once, if it comes within 300 ticks of the launch.
            TRAMPLE_STEAM_FALL_IMMUNITY_UNTIL.put(
                    launchedPlayer.getUUID(),
                    gameTime + TRAMPLE_STEAM_FALL_IMMUNITY_TICKS
            );
            trample.nextReadyGameTime = gameTime + TRAMPLE_STEAM_COOLDOWN_TICKS;
        }
    }


    private static void tickClaymores(ServerLevel level) {
        // First pass: drop records whose display is gone, destroy claymores that have lost their
        // support, and note the ones with an enemy in front of them.
        Set<UUID> primedByEnemy = new HashSet<>();
        Iterator<PlacedClaymore> validityIterator = CLAYMORES.values().iterator();
        while (validityIterator.hasNext()) {
            PlacedClaymore claymore = validityIterator.next();
            if (!claymore.dimension.equals(level.dimension())) {
                continue;
            }

            Entity entity = level.getEntity(claymore.entityId);
            if (!(entity instanceof Display.ItemDisplay display) || display.isRemoved()) {
                discardRecoveryInteraction(level, claymore.interactionId);
                validityIterator.remove();
                continue;
            }

            BlockState supportState = level.getBlockState(claymore.supportPosition);
            if (!supportState.isFaceSturdy(level, claymore.supportPosition, Direction.UP)) {
                discardRecoveryInteraction(level, claymore.interactionId);
                display.discard();
                validityIterator.remove();
                continue;
            }

            if (hasEnemyInFront(level, claymore.triggerOrigin, claymore.forward)) {
                primedByEnemy.add(claymore.entityId);
            }
        }
        if (primedByEnemy.isEmpty()) {
            return;
        }

        // Spreads the trigger to nearby claymores, and then detonates each claymore in the
        // resulting set, using its own owner and trigger origin.
        Set<UUID> detonating = expandClaymoreChain(primedByEnemy);
        Iterator<PlacedClaymore> detonationIterator = CLAYMORES.values().iterator();
        while (detonationIterator.hasNext()) {
            PlacedClaymore claymore = detonationIterator.next();
            if (!detonating.contains(claymore.entityId)) {
                continue;
            }
            // Each claymore explodes with radius 4 and the configured claymore damage, and can
            // hurt its owner.
            explode(level, claymore.triggerOrigin, claymore.ownerId, true, EXPLOSION_RADIUS,
                    ZombiesConfig.INSTANCE.claymoreDamage.get().floatValue());
            discardRecoveryInteraction(level, claymore.interactionId);
            Entity entity = level.getEntity(claymore.entityId);
            if (entity != null) {
                entity.discard();
            }
            detonationIterator.remove();
        }
    }

    /**
     * Breadth-first spread over trigger-origin distances within one dimension. If A is primed, B
     * is 3 blocks from A, and C is 3.5 blocks from B but 6 from A, all three go off.
     */
    private static Set<UUID> expandClaymoreChain(Set<UUID> initiallyTriggered) {
        Set<UUID> detonating = new HashSet<>(initiallyTriggered);
        Deque<UUID> pending = new ArrayDeque<>(initiallyTriggered);
        while (!pending.isEmpty()) {
            PlacedClaymore current = CLAYMORES.get(pending.poll());
            if (current == null) {
                continue;
            }

            for (PlacedClaymore candidate : CLAYMORES.values()) {
                // Claymores already in the set are skipped, so each is queued only once and the
                // loop ends even when claymores form a ring.
                if (detonating.contains(candidate.entityId) || !candidate.dimension.equals(current.dimension)) {
                    continue;
                }
                double distance = candidate.triggerOrigin.distanceTo(current.triggerOrigin);
                if (distance > CLAYMORE_CHAIN_RADIUS) {
                    continue;
                }
                detonating.add(candidate.entityId);
                pending.add(candidate.entityId);
            }
        }
        return detonating;
    }

    /**
     * Projects each round enemy's feet onto the claymore's facing. It triggers when the enemy is
     * from 0.20 behind to 0.95 ahead and within 0.55 to the side; an enemy 0.5 ahead and 0.3 to
     * the side triggers it, one 1.0 ahead does not.
     */
    private static boolean hasEnemyInFront(ServerLevel level, Vec3 origin, Vec3 forward) {
        AABB searchBox = new AABB(
                origin.x - CLAYMORE_TRIGGER_DISTANCE,
                origin.y - 1.0D,
                origin.z - CLAYMORE_TRIGGER_DISTANCE,
                origin.x + CLAYMORE_TRIGGER_DISTANCE,
                origin.y + 2.5D,
                origin.z + CLAYMORE_TRIGGER_DISTANCE
        );
        // The side vector is the facing turned 90 degrees about the vertical axis, so its dot
        // product gives the sideways offset.
        Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, searchBox, ZombieExplosiveManager::isRoundEnemy)) {
            Vec3 delta = enemy.position().subtract(origin);
            double forwardDistance = delta.dot(forward);
            double sideDistance = Math.abs(delta.dot(side));
            if (forwardDistance >= -0.20D
                    && forwardDistance <= CLAYMORE_TRIGGER_DISTANCE
                    && sideDistance <= CLAYMORE_TRIGGER_HALF_WIDTH) {
                return true;
            }
        }
        return false;
    }

    /**
     * Public entry point to the full explosion, for callers that supply their own radius and
     * maximum damage.
     */
    public static void explodeEquipment(
            ServerLevel level,
            Vec3 position,
            UUID ownerId,
            boolean damageOwner,
            double radius,
            float maximumDamage
    ) {
        explode(level, position, ownerId, damageOwner, radius, maximumDamage);
    }

    /**
     * Explodes with the default radius of 4 and the default maximum damage of 32.
     */
    private static void explode(ServerLevel level, Vec3 position, UUID ownerId, boolean damageOwner) {
        explode(level, position, ownerId, damageOwner, EXPLOSION_RADIUS, MAX_EXPLOSION_DAMAGE);
    }

    private static void explode(
            ServerLevel level,
            Vec3 position,
            UUID ownerId,
            boolean damageOwner,
            double radius,
            float maximumDamage
    ) {

        // The particle burst and the sound play even when nothing is in range.
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, position.x, position.y + 0.25D, position.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.playSound(null, BlockPos.containing(position), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 4.0F, 1.0F);

        ServerPlayer owner = ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
        AABB damageBox = new AABB(
                position.x - radius,
                position.y - radius,
                position.z - radius,
                position.x + radius,
                position.y + radius,
                position.z + radius
        );
        // Only entities that isRoundEnemy accepts are damaged here; other players in range are
        // never hurt by the blast.
        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, damageBox, ZombieExplosiveManager::isRoundEnemy)) {
            damageExplosionTarget(level, owner, enemy, position, radius, maximumDamage);
        }

        // The owner is hurt only when damageOwner is set and they are online, alive, not
        // spectating and in the same level.
        if (damageOwner && owner != null && owner.isAlive() && !owner.isSpectator() && owner.level() == level) {
            damageExplosionTarget(level, owner, owner, position, radius, maximumDamage);
        }
    }

    private static void damageExplosionTarget(
            ServerLevel level,
            ServerPlayer owner,
            LivingEntity target,
            Vec3 explosionPosition,
            double radius,
            float maximumDamage
    ) {
        // Players with the PHD perk take no damage from these explosions.
        if (target instanceof ServerPlayer player && ZombiePerkManager.hasPerk(player, ZombiePerkManager.PerkType.PHD)) {
            return;
        }

        double distance = target.getBoundingBox().getCenter().distanceTo(explosionPosition);
        if (distance > radius) {
            return;
        }

        // Damage falls off linearly from the blast to the radius, but never drops below 4 inside
        // it. With radius 4 and maximum 32, a center 1 block away takes 24, 3 blocks takes 8, and
        // 3.9 blocks takes 4 instead of 0.8.
        float damage = (float) Math.max(4.0D, maximumDamage * (1.0D - distance / radius));
        // With an online owner, the hit is an explosion credited to them and carries the
        // non-weapon explosion flag. Otherwise it is generic damage without the flag.
        if (owner != null) {
            hurtWithNonWeaponExplosionDamage(
                    target,
                    level.damageSources().explosion(owner, owner),
                    damage
            );
        } else {
            target.hurt(level.damageSources().generic(), damage);
        }
    }

    /**
     * An entity counts as a round enemy if any one of three sources accepts it: the
     * TaczCompatibility humanoid check, the test-dummy tag, or RoundEnemySpawnManager.
     */
    static boolean isRoundEnemy(LivingEntity entity) {
        if (TaczCompatibility.isHumanoidTarget(entity)) {
            return true;
        }
        if (entity.getTags().contains("zombies_test_dummy")) {
            return true;
        }
        return RoundEnemySpawnManager.isAnyRoundEnemy(entity);
    }

    static void configureItemDisplay(Display.ItemDisplay display, ItemStack stack, String displayContext) {
        // The display mode and a one-tick teleport duration, which smooths the position changes
        // made each tick, are written through an NBT save, edit and reload.
        CompoundTag tag = display.saveWithoutId(new CompoundTag());
        tag.putString("item_display", displayContext);
        tag.putInt("teleport_duration", 1);
        display.load(tag);
        // The item is set after the reload, so the reload cannot replace it with the stack that
        // was saved.
        display.getSlot(0).set(stack);
    }

    /**
     * Replaces the whole transformation: no translation, the given quaternion as the left rotation
     * in x, y, z, w order, a uniform scale, and no right rotation.
     */
    static void applyDisplayTransformation(Display.ItemDisplay display, Quaternionf rotation, float scale) {
        CompoundTag tag = display.saveWithoutId(new CompoundTag());
        CompoundTag transformation = new CompoundTag();
        transformation.put("translation", floatList(0.0F, 0.0F, 0.0F));
        transformation.put("left_rotation", floatList(rotation.x(), rotation.y(), rotation.z(), rotation.w()));
        transformation.put("scale", floatList(scale, scale, scale));
        transformation.put("right_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        tag.put("transformation", transformation);
        display.load(tag);
    }

    private static ListTag floatList(float... values) {
        ListTag list = new ListTag();
        for (float value : values) {
            list.add(FloatTag.valueOf(value));
        }
        return list;
    }

    /**
     * Squared length of the horizontal part, compared with the squared stop speed so no square
     * root is needed.
     */
    private static double horizontalLengthSquared(Vec3 vector) {
        return (vector.x * vector.x) + (vector.z * vector.z);
    }

    /**
     * Shrinks the given stack in place. Creative players, and players whom ZombieAugmentManager
     * lets keep their equipment, lose nothing.
     */
    static void consumeOne(ServerPlayer player, ItemStack held) {
        if (player.getAbilities().instabuild || ZombieAugmentManager.shouldKeepEquipmentAfterUse(player)) {
            return;
        }
        held.shrink(1);
    }

    /**
     * Result of a block bounce: the corrected position, the new velocity, and whether the grenade
     * settled on a floor.
     */
    private record BlockBounceResult(Vec3 position, Vec3 velocity, boolean grounded) {
    }

    /**
     * Mutable state of one grenade in flight; only the tick and movement methods of the enclosing
     * class change it.
     */
    private static final class ThrownGrenade {
        private final UUID entityId;
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        /**
         * Changed in place by updateGrenadeRoll and written back to the display after each rolling
         * step.
         */
        private final Quaternionf orientation;
        private final boolean stickyWebGrenade;
        private Vec3 velocity;
        private int fuseTicks;
        private int ageTicks;
        private boolean grounded;
        private boolean stuck;
        private UUID stuckEntityId;
        /**
         * Offset from the attached entity's position; it has meaning only while stuckEntityId is
         * set.
         */
        private Vec3 stuckOffset = Vec3.ZERO;
        /**
         * With entityBounceCooldown, stops the grenade hitting the entity it just bounced off
         * again.
         */
        private UUID lastBounceEntity;
        private int entityBounceCooldown;

        private ThrownGrenade(
                UUID entityId,
                UUID ownerId,
                ResourceKey<Level> dimension,
                int fuseTicks,
                Vec3 velocity,
                Quaternionf orientation,
                boolean stickyWebGrenade
        ) {
            this.entityId = entityId;
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.fuseTicks = fuseTicks;
            this.velocity = velocity;
            this.orientation = orientation;
            this.stickyWebGrenade = stickyWebGrenade;
        }

    }

    /**
     * State of a bouncing betty from the throw until it goes off or is picked up; groundedTicks
     * counts toward arming.
     */
    private static final class ThrownBouncingBetty {
        private final UUID entityId;
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private Vec3 velocity;
        private int ageTicks;
        private int groundedTicks;
        private boolean grounded;
        /**
         * Null while the betty is in the air, and set once it has lain on the ground long enough
         * to get a hitbox.
         */
        private UUID interactionId;

        private ThrownBouncingBetty(
                UUID entityId,
                UUID ownerId,
                ResourceKey<Level> dimension,
                Vec3 velocity
        ) {
            this.entityId = entityId;
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.velocity = velocity;
        }
    }

    /**
     * State of a Gersh device. ageTicks times the suction, damage and particles, while fuseTicks
     * alone ends its life.
     */
    private static final class ThrownGershDevice {
        private final UUID entityId;
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private Vec3 velocity;
        private int fuseTicks;
        private int ageTicks;
        private boolean grounded;

        private ThrownGershDevice(
                UUID entityId,
                UUID ownerId,
                ResourceKey<Level> dimension,
                int fuseTicks,
                Vec3 velocity
        ) {
            this.entityId = entityId;
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.fuseTicks = fuseTicks;
            this.velocity = velocity;
        }
    }

    /**
     * State of a monkey bomb; once grounded it stays put until the fuse runs out.
     */
    private static final class ThrownMonkeyBomb {
        private final UUID entityId;
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private Vec3 velocity;
        private int fuseTicks;
        private boolean grounded;

        private ThrownMonkeyBomb(
                UUID entityId,
                UUID ownerId,
                ResourceKey<Level> dimension,
                int fuseTicks,
                Vec3 velocity
        ) {
            this.entityId = entityId;
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.fuseTicks = fuseTicks;
            this.velocity = velocity;
        }
    }

    /**
     * State of a placed trample steam. It has no fuse: it stays until recovered, cleared, or left
     * without a sturdy support.
     */
    private static final class PlacedTrampleSteam {
        private final UUID entityId;
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final Vec3 forward;
        private final BlockPos supportPosition;
        private final Vec3 triggerOrigin;
        private final UUID interactionId;
        /**
         * Game time before which the device cannot launch anyone; its default of zero means it is
         * ready at once.
         */
        private long nextReadyGameTime;

        private PlacedTrampleSteam(
                UUID entityId,
                UUID ownerId,
                ResourceKey<Level> dimension,
                Vec3 forward,
                BlockPos supportPosition,
                Vec3 triggerOrigin,
                UUID interactionId
        ) {
            this.entityId = entityId;
            this.ownerId = ownerId;
            this.dimension = dimension;
            // The facing is normalized here, so the launch speed does not depend on the length of
            // the vector passed in.
            this.forward = forward.normalize();
            this.supportPosition = supportPosition.immutable();
            this.triggerOrigin = triggerOrigin;
            this.interactionId = interactionId;
        }
    }

    /**
     * State of a placed claymore. The trigger origin is its visual center, and the facing is
     * stored as the caller gave it.
     */
    private static final class PlacedClaymore {
        private final UUID entityId;
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final Vec3 forward;
        private final BlockPos supportPosition;
        private final Vec3 triggerOrigin;
        private final UUID interactionId;

        private PlacedClaymore(
                UUID entityId,
                UUID ownerId,
                ResourceKey<Level> dimension,
                Vec3 forward,
                BlockPos supportPosition,
                Vec3 triggerOrigin,
                UUID interactionId
        ) {
            this.entityId = entityId;
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.forward = forward;
            // A BlockPos can be mutable, so an immutable copy is kept, and the stored support
            // position cannot change later.
            this.supportPosition = supportPosition.immutable();
            this.triggerOrigin = triggerOrigin;
            this.interactionId = interactionId;
        }
    }

}
