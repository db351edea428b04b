// Stand-in for TaCZ: the gun operator of one living entity: draws the held gun, shoots, reloads from the reserve, strikes, aims.
package com.tacz.guns.entity.shooter;

import com.tacz.guns.GunMod;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ReloadState;
import com.tacz.guns.api.event.common.GunMeleeEvent;
import com.tacz.guns.api.event.common.GunReloadEvent;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.util.AttachmentDataUtils;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;
import com.tacz.guns.network.ShooterSyncPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ShooterOperator implements IGunOperator {
    private static final Map<LivingEntity, ShooterOperator> OPERATORS = new WeakHashMap<>();
    private final LivingEntity shooter;
    private final ShooterDataHolder data = new ShooterDataHolder();
    private final LivingEntityShoot shoot;
    private final LivingEntityAim aim;
    private final LivingEntitySprint sprint;
    private ItemStack lastHeld = ItemStack.EMPTY;

    private ShooterOperator(LivingEntity shooter) {
        this.shooter = shooter;
        this.shoot = new LivingEntityShoot(shooter, data);
        this.aim = new LivingEntityAim(shooter, data);
        this.sprint = new LivingEntitySprint(shooter, data);
    }

    public static synchronized ShooterOperator of(LivingEntity entity) {
        return entity == null ? null : OPERATORS.computeIfAbsent(entity, ShooterOperator::new);
    }

    /** Milliseconds on a clock that starts at the wall-clock time of the start (timestamps are never near 0) and runs with game time. */
    private static final long START_MILLIS = System.currentTimeMillis();

    public static long now(LivingEntity entity) {
        return START_MILLIS + entity.level().getGameTime() * 50L;
    }

    @Override
    public ShooterDataHolder getDataHolder() {
        return data;
    }

    @Override
    public void draw(Supplier<ItemStack> gunItemSupplier) {
        ItemStack stack = gunItemSupplier.get();
        IGun gun = IGun.getIGunOrNull(stack);
        data.currentGunItem = gun == null ? null : gunItemSupplier;
        data.cacheProperty = gun == null ? null : gun.getGunData(stack);
        data.drawTimestamp = now(shooter);
        data.reloadStateType = ReloadState.StateType.NOT_RELOADING;
        data.isAiming = false;
        lastHeld = shooter.getMainHandItem();
        sync();
    }

    @Override
    public Object getCacheProperty() {
        return data.cacheProperty;
    }

    @Override
    public ReloadState getSynReloadState() {
        return new ReloadState(data.reloadStateType);
    }

    /** A draw here takes no time, so nothing of it is ever left. */
    @Override
    public long getSynDrawCoolDown() {
        return 0L;
    }

    @Override
    public boolean getSynIsAiming() {
        return data.isAiming;
    }

    @Override
    public float getSynSprintTime() {
        return data.sprintTimeS;
    }

    @Override
    public ShootResult shoot() {
        return shoot.shoot();
    }

    @Override
    public void aim(boolean aiming) {
        aim.aim(aiming);
        sync();
    }

    /** Starts a reload of the held gun if its magazine is not full and it has rounds to load; GunReloadEvent comes first. */
    @Override
    public boolean reload() {
        ItemStack gunStack = shooter.getMainHandItem();
        IGun gun = IGun.getIGunOrNull(gunStack);
        if (gun == null || data.currentGunItem == null || data.reloadStateType.isReloading()) {
            return false;
        }
        int loaded = gun.getCurrentAmmoCount(gunStack);
        if (loaded >= AttachmentDataUtils.getAmmoCountWithAttachment(gunStack, gun.getGunData(gunStack))
                || availableRounds(gun, gunStack) <= 0
                || NeoForge.EVENT_BUS.post(new GunReloadEvent(shooter, gunStack, side())).isCanceled()) {
            return false;
        }
        data.reloadStateType = loaded > 0 ? ReloadState.StateType.TACTICAL_RELOAD_FEEDING : ReloadState.StateType.EMPTY_RELOAD_FEEDING;
        data.reloadTimestamp = now(shooter);
        sync();
        return true;
    }

    /** A strike with the gun at what the shooter looks at, within reach; GunMeleeEvent comes first. */
    @Override
    public boolean melee() {
        ItemStack gunStack = shooter.getMainHandItem();
        if (IGun.getIGunOrNull(gunStack) == null
                || NeoForge.EVENT_BUS.post(new GunMeleeEvent(shooter, gunStack, side())).isCanceled()) {
            return false;
        }
        if (shooter.pick(2.5D, 1.0F, false) instanceof EntityHitResult hit && hit.getEntity() instanceof LivingEntity target) {
            target.hurt(shooter instanceof Player player ? shooter.damageSources().playerAttack(player)
                    : shooter.damageSources().mobAttack(shooter), 2.0F);
        }
        return true;
    }

    /** Once a server tick: draws a newly held gun, lowers the gun while sprinting, and finishes a reload whose time is up. */
    public void tick() {
        ItemStack held = shooter.getMainHandItem();
        if (held != lastHeld) {
            draw(shooter::getMainHandItem);
        }
        aim.tickSprint();
        if (shooter.isSprinting() && !sprint.getProcessedSprintStatus(true)) {
            shooter.setSprinting(false);
        }
        IGun gun = IGun.getIGunOrNull(held);
        CommonGunIndex.GunData gunData = gun == null ? null : gun.getGunData(held);
        if (!data.reloadStateType.isReloading() || gunData == null
                || now(shooter) - data.reloadTimestamp < gunData.getReloadTime()) {
            return;
        }
        int loaded = gun.getCurrentAmmoCount(held);
        int wanted = Math.max(0, AttachmentDataUtils.getAmmoCountWithAttachment(held, gunData) - loaded);
        int moved = Math.min(wanted, availableRounds(gun, held));
        if (gun.useDummyAmmo(held)) {
            gun.setDummyAmmoAmount(held, gun.getDummyAmmoAmount(held) - moved);
        } else if (shooter instanceof Player player) {
            player.getInventory().clearOrCountMatchingItems(s -> s.is(GunMod.AMMO.get()), moved, new net.minecraft.world.SimpleContainer(0));
        }
        gun.setCurrentAmmoCount(held, loaded + moved);
        data.reloadStateType = ReloadState.StateType.NOT_RELOADING;
        sync();
    }

    /** A player's client learns its gun state from the server. */
    private void sync() {
        if (shooter instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, new ShooterSyncPayload(data.reloadStateType.ordinal(), data.reloadTimestamp, data.isAiming));
        }
    }

    /** Rounds a reload can take: the gun's dummy reserve, else the ammo items a player carries. */
    private int availableRounds(IGun gun, ItemStack gunStack) {
        if (gun.useDummyAmmo(gunStack)) {
            return gun.getDummyAmmoAmount(gunStack);
        }
        return shooter instanceof Player player ? player.getInventory().countItem(GunMod.AMMO.get()) : 0;
    }

    private LogicalSide side() {
        return shooter.level().isClientSide() ? LogicalSide.CLIENT : LogicalSide.SERVER;
    }
}
