/*
 * Runs a two-block mystery box: a purchase starts a roll that copies the offered items, builds a
 * shuffled tape of item indices ending on the winner, and spawns an item display entity that rises
 * out of the box and cycles through the tape with slowing changes. The static tick, called on both
 * sides, animates the lid from the synced opening flag. On the server it also advances an integer
 * phase: rolling, then holding for teddy rolls, closing for test rolls, or reward waiting, where
 * the purchaser can claim or respin until a configured timeout lowers the item. Phase, counters,
 * item copies, tape and display UUID are all saved to NBT and sent to clients through the update
 * tag. Every start method refuses while the box is not idle, and clearRuntimeData is the common
 * return to idle.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display.ItemDisplay;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Each state change below ends with setChanged and syncToClient, so the new phase is both
 * persisted and resent to clients. The lid follows the opening flag on both sides.
 */
public class MysteryBoxBlockEntity extends BlockEntity {
    /**
     * NBT keys read by loadAdditional and written by saveAdditional; a key that is renamed or
     * missing loads as 0, false or an empty value, so renaming one resets that field in existing
     * saved boxes.
     */
    private static final String TAG_LID_ANGLE = "LidAngle";
    private static final String TAG_OPENING = "Opening";
    private static final String TAG_PHASE = "RollPhase";
    private static final String TAG_ROLL_TICKS = "RollTicks";
    private static final String TAG_HOLD_TICKS = "HoldTicks";
    private static final String TAG_REWARD_WAIT_TOTAL_TICKS = "RewardWaitTotalTicks";
    private static final String TAG_CLOSE_TICKS = "CloseTicks";
    private static final String TAG_SEQUENCE = "Sequence";
    private static final String TAG_SEQUENCE_CURSOR = "SequenceCursor";
    private static final String TAG_CHANGE_DELAY = "ChangeDelay";
    private static final String TAG_WINNING_SLOT = "WinningSlot";
    private static final String TAG_REWARD_AWARDED = "RewardAwarded";
    private static final String TAG_PURCHASER = "Purchaser";
    private static final String TAG_DISPLAY_ENTITY = "DisplayEntity";
    private static final String TAG_MAIN_ITEMS = "MainItems";
    private static final String TAG_REWARD_ITEMS = "RewardItems";
    private static final String TAG_TEST_ROLL = "TestRoll";
    private static final String TAG_TEDDY_ROLL = "TeddyRoll";
    private static final String TAG_ROLL_MAP_NAME = "RollMapName";
    private static final String TAG_TEDDY_SOUND_PLAYED = "TeddySoundPlayed";

    /**
     * Phase codes are stored as raw ints under RollPhase and dispatched in tick; renumbering them
     * changes what already saved boxes resume as, and an unknown value does nothing each tick.
     */
    private static final int PHASE_IDLE = 0;
    private static final int PHASE_ROLLING = 1;
    private static final int PHASE_HOLDING = 2;
    private static final int PHASE_CLOSING = 3;
    private static final int PHASE_MANUAL_OPEN = 4;
    private static final int PHASE_REWARD_WAITING = 5;
    private static final int PHASE_REWARD_EXPIRING = 6;

    /**
     * At 7.5 degrees per tick the lid takes 90 / 7.5 = 12 ticks to open fully and 12 to close.
     */
    private static final float MAX_LID_ANGLE = 90.0F;
    private static final float LID_SPEED_PER_TICK = 7.5F;
    /**
     * A roll lasts 100 ticks; the item waits 12 ticks, then rises over 28, reaching the top at
     * tick 40. The teddy sound fires at combined tick 128, which is 28 ticks into the teddy hold.
     */
    private static final int TOTAL_ROLL_TICKS = 100;
    private static final int MYSTERY_BOX_SOUND_TICKS = 128;
    private static final int ITEM_RISE_DELAY_TICKS = 12;
    private static final int ITEM_RISE_TICKS = 28;
    /**
     * Heights above the block's bottom face between which the display is interpolated: 0.58 when
     * lowered, 1.30 when fully risen.
     */
    private static final double DISPLAY_START_Y_OFFSET = 0.58D;
    private static final double DISPLAY_TARGET_Y_OFFSET = 1.30D;
    /**
     * Display scales chosen in applyDisplayTransformation by item kind: teddy, then ranged weapon,
     * then anything else.
     */
    private static final float STANDARD_DISPLAY_SCALE = 0.72F;
    private static final float GUN_DISPLAY_SCALE = 0.50F;
    private static final float TEDDY_DISPLAY_SCALE = 2.20F;
    private static final float TEDDY_DISPLAY_TRANSLATION_Y = 0.12F;
    /**
     * Sine and cosine of 45 degrees, the half angle of a 90 degree quaternion rotation about the Y
     * axis.
     */
    private static final float QUARTER_TURN_SIN = 0.70710677F;
    private static final float QUARTER_TURN_COS = 0.70710677F;
    /**
     * The tape holds at least 64 entries, or three times the item count if larger; the delay
     * between item changes grows from 1 up to 8 ticks.
     */
    private static final int MINIMUM_ROULETTE_ENTRIES = 64;
    private static final int MAX_ROULETTE_CHANGE_DELAY = 8;
    private static final int WINNER_REVEAL_EARLY_TICKS = 10;
    /**
     * Roll tick 90: from here until tick 100 the display stays on the winner.
     */
    private static final int WINNER_REVEAL_TICK =
            TOTAL_ROLL_TICKS - WINNER_REVEAL_EARLY_TICKS;
    /**
     * The first 20 ticks of the reward wait keep the item at the top before it starts sinking.
     */
    private static final int REWARD_STILL_TICKS = 20;
    private static final int TEDDY_BEAR_SOUND_TICKS = 120;
    private static final int TEDDY_HOLD_TICKS = 148;

    /**
     * Lid angle of the previous tick and of this tick, interpolated by getLidAngle for rendering
     * between ticks.
     */
    private float previousLidAngle;
    private float lidAngle;
    private boolean opening;
    private int phase = PHASE_IDLE;
    /**
     * rollTicks counts up during a roll and may jump by more than one per tick; holdTicks counts
     * down during the teddy hold and the reward wait; closeTicks counts down the manual opening.
     */
    private int rollTicks;
    private int holdTicks;
    /**
     * Length of the current reward wait in ticks, kept so the descent fraction can be computed
     * against it; clearRuntimeData leaves it unchanged.
     */
    private int rewardWaitTotalTicks;
    private int closeTicks;
    /**
     * sequenceCursor is the tape position on show; changeDelay is the number of ticks left before
     * the next tape step.
     */
    private int sequenceCursor;
    private int changeDelay;
    private int winningSlotNumber;
    /**
     * Set once a claim succeeds or a test result is sent, which blocks a second claim or a
     * repeated test message.
     */
    private boolean rewardAwarded;
    private boolean testRoll;
    private boolean teddyRoll;
    private boolean teddySoundPlayed;
    /**
     * Map name handed to MysteryBoxManager when a teddy roll finishes; always non-null, since
     * nulls are stored as an empty string.
     */
    private String rollMapName = "";
    /**
     * Player who started the roll: the only one allowed to claim or respin, and the source of the
     * roll speed multiplier.
     */
    private UUID purchaserId;
    /**
     * UUID of the spawned display entity, resolved against the level on each use; it is null when
     * no display exists.
     */
    private UUID displayEntityId;

    /**
     * Indices into mainItems in display order, with the winner last; empty while idle.
     */
    private int[] sequence = new int[0];
    /**
     * mainItems holds count-one copies of the roulette items; rewardItems holds copies of what a
     * claim actually grants.
     */
    private final List<ItemStack> mainItems = new ArrayList<>();
    private final List<ItemStack> rewardItems = new ArrayList<>();

    public MysteryBoxBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MYSTERY_BOX.get(), pos, state);
    }

    /**
     * Opens the lid for a plain open with no roll; it does nothing while any other phase is
     * running.
     */
    public void startOpening() {
        if (isBusy()) {
            return;
        }

        this.phase = PHASE_MANUAL_OPEN;
        this.opening = true;
        // tickManualOpen counts this down, so the lid stays open for about 40 ticks (fully open
        // after 12) before closing.
        this.closeTicks = 40;
        setChanged();
        syncToClient();
    }

    /**
     * Every non-idle phase counts as busy, including reward waiting and closing, so no new roll
     * can start until the box is back to idle.
     */
    public boolean isBusy() {
        return this.phase != PHASE_IDLE;
    }

    /**
     * A reward is claimable only while waiting, on a normal roll (neither test nor teddy), before
     * it was awarded, and with at least one reward stack.
     */
    public boolean hasClaimableReward() {
        return this.phase == PHASE_REWARD_WAITING
                && !this.testRoll
                && !this.teddyRoll
                && !this.rewardAwarded
                && !this.rewardItems.isEmpty();
    }

    /**
     * Restricts claiming to the UUID stored at roll start; a null player ID or a missing purchaser
     * gives false.
     */
    public boolean canPlayerClaim(UUID playerId) {
        return playerId != null
                && hasClaimableReward()
                && this.purchaserId != null
                && this.purchaserId.equals(playerId);
    }

    /**
     * Returns an empty string when the player may not claim; otherwise names the first reward
     * stack, whichever kind it is.
     */
    public String getClaimPromptText(UUID playerId) {
        if (!canPlayerClaim(playerId)) {
            return "";
        }

        ItemStack shownReward = this.rewardItems.get(0);
        return "Take " + TaczCompatibility.getWeaponDisplayName(shownReward);
    }

    /**
     * Picks the first ranged or melee weapon among the rewards, the same stack claimReward treats
     * as primary, and falls back to the first reward; a copy is returned so callers cannot alter
     * the stored stack.
     */
    public ItemStack getClaimRewardPreview(UUID playerId) {
        if (!canPlayerClaim(playerId)) {
            return ItemStack.EMPTY;
        }

        for (ItemStack reward : this.rewardItems) {
            if (reward == null || reward.isEmpty()) {
                continue;
            }

            if (ZombieWeaponAmmoManager.supportsWeaponReserve(reward)
                    || ZombieWeaponAmmoManager.isMeleeWeapon(reward)) {
                return reward.copy();
            }
        }

        return this.rewardItems.isEmpty() ? ItemStack.EMPTY : this.rewardItems.get(0).copy();
    }

    /**
     * Respinning is allowed under exactly the same conditions as claiming.
     */
    public boolean canPlayerRespin(UUID playerId) {
        return canPlayerClaim(playerId);
    }

    /**
     * Replaces an unclaimed reward with a new roll. It has to bypass the busy check, which it does
     * by clearing back to idle before delegating.
     */
    public boolean beginFreeRespin(
            ServerPlayer purchaser,
            List<ItemStack> visibleMainItems,
            List<ItemStack> rewards,
            int winnerIndex,
            int selectedSlotNumber) {
        if (!(this.level instanceof ServerLevel serverLevel)) {
            return false;
        }
        if (purchaser == null
                || !canPlayerRespin(purchaser.getUUID())
                || visibleMainItems == null
                || visibleMainItems.isEmpty()
                || rewards == null
                || rewards.isEmpty()
                || winnerIndex < 0
                || winnerIndex >= visibleMainItems.size()) {
            return false;
        }

        // The argument checks above run first, so a rejected request with null or out-of-range
        // input leaves the pending reward and its display in place. Clearing to idle here is what
        // lets startRollInternal's isBusy check pass.
        discardDisplayEntity(serverLevel);
        clearRuntimeData();
        return startRollInternal(
                purchaser,
                visibleMainItems,
                rewards,
                winnerIndex,
                selectedSlotNumber,
                false,
                false,
                "");
    }

    /**
     * Grants the reward to the purchaser during the reward wait. One weapon is granted as the
     * primary, other non-weapon stacks go to the inventory or are dropped at the player, and the
     * box then closes.
     */
    public boolean claimReward(ServerPlayer player) {
        if (!(this.level instanceof ServerLevel serverLevel)) {
            return false;
        }
        if (player == null
                || !hasClaimableReward()
                || this.purchaserId == null
                || !this.purchaserId.equals(player.getUUID())) {
            return false;
        }

        // The primary is the first ranged or melee reward; it stays EMPTY when the rewards hold no
        // weapon, and then only the non-weapon items are given.
        ItemStack primaryWeapon = ItemStack.EMPTY;
        for (ItemStack configuredReward : this.rewardItems) {
            if (ZombieWeaponAmmoManager.supportsWeaponReserve(configuredReward)
                    || ZombieWeaponAmmoManager.isMeleeWeapon(configuredReward)) {
                primaryWeapon = configuredReward;
                break;
            }
        }

        // Validate the primary weapon before granting anything, so a refused
        // claim leaves the player's inventory untouched.
        if (!primaryWeapon.isEmpty()) {
            // Ranged and melee weapons use separate validators; a refusal shows its message on the
            // action bar and returns before any item is handed out.
            boolean rangedPrimary =
                    ZombieWeaponAmmoManager.supportsWeaponReserve(primaryWeapon);
            ZombieWeaponAmmoManager.WeaponGrantResult validation = rangedPrimary
                    ? ZombieWeaponAmmoManager.validateRangedWeaponGrant(
                            player,
                            primaryWeapon)
                    : ZombieWeaponAmmoManager.validateMeleeWeaponGrant(
                            player,
                            primaryWeapon);
            if (!validation.success()) {
                player.displayClientMessage(
                        Component.literal(validation.message()),
                        true);
                return false;
            }
        }

        // Non-weapon items are only collected here and added after the weapon loop, so a failed
        // weapon grant returns before any of them is given.
        List<ItemStack> pendingItems = new ArrayList<>();
        for (ItemStack configuredReward : this.rewardItems) {
            ItemStack reward = configuredReward.copy();
            boolean rangedReward =
                    ZombieWeaponAmmoManager.supportsWeaponReserve(reward);
            boolean meleeReward =
                    ZombieWeaponAmmoManager.isMeleeWeapon(reward);

            if (!rangedReward && !meleeReward) {
                pendingItems.add(reward);
                continue;
            }

            // Reference comparison with the chosen primary stack: only that exact reward is
            // granted, and any further weapon rewards are skipped.
            if (configuredReward != primaryWeapon) {
                continue;
            }

            // Crate power applies only to ranged weapons. Its level is the smaller of the block's
            // maximum and the configured gobblegum level; for example, a maximum of 3 and a config
            // of 5 give 3, which raises a weapon at level 1 to 3, while a weapon already at 3 is
            // left alone.
            boolean cratePowerReady = rangedReward
                    && GobblegumManager.hasCratePowerReady(player);
            int cratePowerLevel = Math.min(
                    TwoByTwoModelBlock.getConfiguredMaximumLevel(),
                    ZombiesConfig.INSTANCE.gobblegumCratePowerPackLevel
                            .get());
            if (cratePowerReady
                    && TwoByTwoModelBlock.isValidPackAPunchWeapon(reward)
                    && TwoByTwoModelBlock.getPackAPunchLevel(reward)
                    < cratePowerLevel) {
                TwoByTwoModelBlock.setPackAPunchLevel(reward, cratePowerLevel);
                if (cratePowerLevel >= 1) {
                    TaczCompatibility.applyPackAPunchMagazineUpgrade(reward);
                }
            }

            ZombieWeaponAmmoManager.WeaponGrantResult granted = rangedReward
                    ? ZombieWeaponAmmoManager.grantPreparedRangedWeapon(player, reward)
                    : ZombieWeaponAmmoManager.grantPreparedMeleeWeapon(player, reward);
            if (!granted.success()) {
                player.displayClientMessage(Component.literal(granted.message()), true);
                return false;
            }
            // The crate power is consumed only after the grant succeeds, so a failed grant keeps
            // it.
            if (cratePowerReady) {
                GobblegumManager.consumeCratePower(player);
            }
        }

        // Inventory add returns false when not everything fit; the leftover count remains in the
        // stack and is dropped at the player's feet.
        for (ItemStack reward : pendingItems) {
            boolean completelyAdded = player.getInventory().add(reward);
            if (!completelyAdded && !reward.isEmpty()) {
                player.drop(reward, false);
            }
        }

        // Skips the remaining wait: the display goes away and the box moves straight to closing,
        // where tickClosing returns it to idle once the lid is shut.
        this.rewardAwarded = true;
        discardDisplayEntity(serverLevel);
        this.phase = PHASE_CLOSING;
        this.opening = false;
        this.holdTicks = 0;
        this.rewardWaitTotalTicks = 0;
        this.closeTicks = 0;
        setChanged();
        syncToClient();
        return true;
    }

    /**
     * Normal paid roll: plays the box sound and ends in the reward wait.
     */
    public boolean startRoll(
            ServerPlayer purchaser,
            List<ItemStack> visibleMainItems,
            List<ItemStack> rewards,
            int winnerIndex,
            int selectedSlotNumber) {
        return startRollInternal(
                purchaser,
                visibleMainItems,
                rewards,
                winnerIndex,
                selectedSlotNumber,
                false,
                false,
                "");
    }

    /**
     * Same animation without the box sound; at the end the purchaser only receives a chat summary,
     * and nothing is awarded.
     */
    public boolean startTestRoll(
            ServerPlayer purchaser,
            List<ItemStack> visibleMainItems,
            List<ItemStack> rewards,
            int winnerIndex,
            int selectedSlotNumber) {
        return startRollInternal(
                purchaser,
                visibleMainItems,
                rewards,
                winnerIndex,
                selectedSlotNumber,
                true,
                false,
                "");
    }

    /**
     * Teddy roll: no rewards are required, the result is held for 148 ticks, and the map name is
     * passed to MysteryBoxManager afterwards.
     */
    public boolean startTeddyRoll(
            ServerPlayer purchaser,
            List<ItemStack> visibleMainItems,
            int winnerIndex,
            String mapName) {
        return startRollInternal(
                purchaser,
                visibleMainItems,
                List.of(),
                winnerIndex,
                0,
                false,
                true,
                mapName);
    }

    /**
     * Shared setup for every roll type. It returns false, leaving the box idle, on any bad input
     * or failed spawn, and true once the display exists and the roll phase is set.
     */
    private boolean startRollInternal(
            ServerPlayer purchaser,
            List<ItemStack> visibleMainItems,
            List<ItemStack> rewards,
            int winnerIndex,
            int selectedSlotNumber,
            boolean testMode,
            boolean teddyMode,
            String mapName) {
        if (!(this.level instanceof ServerLevel serverLevel)) {
            return false;
        }

        // Teddy mode is the only case where an empty reward list is accepted.
        if (isBusy()
                || visibleMainItems == null
                || visibleMainItems.isEmpty()
                || rewards == null
                || (!teddyMode && rewards.isEmpty())
                || winnerIndex < 0
                || winnerIndex >= visibleMainItems.size()) {
            return false;
        }

        // State is cleared before the copies are filled in; an empty visible stack aborts and
        // clears again, so no partial item list survives a failure.
        clearRuntimeData();
        for (ItemStack stack : visibleMainItems) {
            if (stack == null || stack.isEmpty()) {
                clearRuntimeData();
                return false;
            }

            // Roulette copies are reduced to count 1 because they are only shown, never given.
            ItemStack displayStack = stack.copy();
            displayStack.setCount(1);
            this.mainItems.add(displayStack);
        }

        // Null and empty reward stacks are silently skipped; if none remain, a non-teddy roll
        // fails.
        for (ItemStack stack : rewards) {
            if (stack != null && !stack.isEmpty()) {
                this.rewardItems.add(stack.copy());
            }
        }
        if (!teddyMode && this.rewardItems.isEmpty()) {
            clearRuntimeData();
            return false;
        }

        this.sequence = buildSequence(serverLevel, this.mainItems, winnerIndex);
        if (this.sequence.length == 0) {
            clearRuntimeData();
            return false;
        }
        this.purchaserId = purchaser.getUUID();
        this.winningSlotNumber = selectedSlotNumber;
        this.phase = PHASE_ROLLING;
        this.opening = true;
        this.rollTicks = 0;
        this.holdTicks = 0;
        this.closeTicks = 0;
        this.sequenceCursor = 0;
        this.changeDelay = 0;
        this.rewardAwarded = false;
        this.testRoll = testMode;
        this.teddyRoll = teddyMode;
        this.teddySoundPlayed = false;
        this.rollMapName = mapName == null ? "" : mapName;

        // The display first shows the first tape entry, at the lowered height, turned to the box's
        // front.
        ItemDisplay display = createDisplayEntity(
                serverLevel,
                this.mainItems.get(this.sequence[0]));
        if (display == null) {
            clearRuntimeData();
            this.opening = false;
            return false;
        }

        this.displayEntityId = display.getUUID();
        updateDisplayPosition(display, 0.0D);
        faceDisplayTowardPurchaser(serverLevel, display);
        // Test rolls run silently; all other rolls play the box sound at 1.5 volume.
        if (!testMode) {
            ZombieSoundPack.playAt(serverLevel, this.worldPosition,
                    "mysterybox", ZombieSoundCategories.MYSTERY_BOX, 1.5F);
        }
        setChanged();
        syncToClient();
        return true;
    }

    /** Discards the display entity and resets the box to idle with a closed lid. */
    public void cancelRoll() {
        if (this.level instanceof ServerLevel serverLevel) {
            discardDisplayEntity(serverLevel);
        }
        clearRuntimeData();
        this.opening = false;
        // The lid angles are zeroed directly so the lid shows closed at once instead of animating
        // shut.
        this.previousLidAngle = 0.0F;
        this.lidAngle = 0.0F;
        setChanged();
        syncToClient();
    }

    /**
     * Interpolates between the last two tick angles by the render partial tick; for example, 0.5
     * between 30 and 37.5 gives 33.75.
     */
    public float getLidAngle(float partialTick) {
        return Mth.lerp(partialTick, this.previousLidAngle, this.lidAngle);
    }

    /**
     * Runs on both sides. The lid is animated everywhere, so the client lid follows the synced
     * opening flag, while phase logic runs only on the server.
     */
    public static void tick(
            Level level,
            BlockPos pos,
            BlockState state,
            MysteryBoxBlockEntity box) {
        // The old angle is saved before animating so getLidAngle can interpolate across this tick.
        box.previousLidAngle = box.lidAngle;
        box.animateLid();

        if (level.isClientSide) {
            return;
        }

        ServerLevel serverLevel = (ServerLevel) level;
        switch (box.phase) {
            case PHASE_ROLLING -> box.tickRolling(serverLevel);
            case PHASE_HOLDING -> box.tickHolding(serverLevel);
            case PHASE_CLOSING -> box.tickClosing(serverLevel);
            case PHASE_MANUAL_OPEN -> box.tickManualOpen();
            case PHASE_REWARD_WAITING -> box.tickRewardWaiting(serverLevel);
            case PHASE_REWARD_EXPIRING -> box.tickRewardExpiring(serverLevel);
            default -> {
            }
        }
    }

    /**
     * Moves the lid 7.5 degrees per tick toward 90 while opening, and toward 0 otherwise.
     */
    private void animateLid() {
        if (this.opening) {
            this.lidAngle = Math.min(MAX_LID_ANGLE, this.lidAngle + LID_SPEED_PER_TICK);
        } else {
            this.lidAngle = Math.max(0.0F, this.lidAngle - LID_SPEED_PER_TICK);
        }
    }

    private void tickRolling(ServerLevel level) {
        // The purchaser's roll speed multiplier advances the roulette faster;
        // its fractional part adds one extra tick by chance.
        int rollAdvance = 1;
        // For example, a multiplier of 1.5 adds one extra tick half the time, and 2.3 gives 2
        // extra plus a third 30% of the time. Multipliers below 1 are treated as 1, so a roll is
        // never slowed.
        if (this.purchaserId != null) {
            ServerPlayer purchaser = level.getServer()
                    .getPlayerList()
                    .getPlayer(this.purchaserId);
            if (purchaser != null) {
                double multiplier = ZombieAugmentManager
                        .getMysteryBoxRollSpeedMultiplier(purchaser);
                double extra = Math.max(0.0D, multiplier - 1.0D);
                int guaranteedExtra = (int) Math.floor(extra);
                rollAdvance += guaranteedExtra;
                double fractionalExtra = extra - guaranteedExtra;
                if (fractionalExtra > 0.0D
                        && level.random.nextDouble() < fractionalExtra) {
                    rollAdvance++;
                }
            }
        }
        this.rollTicks += rollAdvance;
        // If the display vanished, a new one is spawned showing the current tape item; if that
        // fails too, the whole roll is cancelled.
        ItemDisplay display = getOrCreateDisplayEntity(level);
        if (display == null) {
            cancelRoll();
            return;
        }

        // Rise fraction from roll tick: 12 or less gives 0, 26 gives 0.5, and 40 or more gives 1.
        double riseProgress = Mth.clamp(
                (this.rollTicks - ITEM_RISE_DELAY_TICKS) / (double) ITEM_RISE_TICKS,
                0.0D,
                1.0D);
        updateDisplayPosition(display, riseProgress);
        faceDisplayTowardPurchaser(level, display);

        // Before tick 90, the tape advances one entry each time the change delay runs out.
        if (this.rollTicks < WINNER_REVEAL_TICK) {
            this.changeDelay--;
            // The cursor stops at the second-to-last entry, keeping the last entry, the winner,
            // for the reveal; a tape that runs out early simply holds there.
            if (this.changeDelay <= 0 && this.sequenceCursor < this.sequence.length - 2) {
                this.sequenceCursor++;
                // The clamp keeps a saved tape index inside mainItems even if the list came back
                // shorter on load.
                int mainIndex = Mth.clamp(
                        this.sequence[this.sequenceCursor],
                        0,
                        this.mainItems.size() - 1);
                setDisplayItem(display, this.mainItems.get(mainIndex));
                this.changeDelay = calculateNextChangeDelay();
            }
            return;
        }

        // From tick 90 the cursor jumps once to the winner, and the item is pinned at full height.
        if (this.sequenceCursor != this.sequence.length - 1) {
            this.sequenceCursor = this.sequence.length - 1;
            int winnerMainIndex = Mth.clamp(
                    this.sequence[this.sequenceCursor],
                    0,
                    this.mainItems.size() - 1);
            setDisplayItem(display, this.mainItems.get(winnerMainIndex));
        }
        updateDisplayPosition(display, 1.0D);
        faceDisplayTowardPurchaser(level, display);
        // Because rollTicks can jump past 100, the end of the roll is tested with >= rather than
        // an exact match.
        if (this.rollTicks < TOTAL_ROLL_TICKS) {
            return;
        }

        if (this.teddyRoll) {
            this.phase = PHASE_HOLDING;
            this.holdTicks = TEDDY_HOLD_TICKS;
        } else if (this.testRoll) {
            finishTestRoll(level);
            discardDisplayEntity(level);
            this.phase = PHASE_CLOSING;
            this.opening = false;
            this.closeTicks = 0;
        } else {
            // The configured seconds are converted at 20 ticks per second, with a floor of 1 tick;
            // for example, 30 seconds gives a 600-tick wait, and 0 or a negative value gives 1.
            int timeoutSeconds = ZombiesConfig.INSTANCE
                    .mysteryBoxRewardTimeoutSeconds.get();
            this.rewardWaitTotalTicks = Math.max(1, timeoutSeconds * 20);
            this.holdTicks = this.rewardWaitTotalTicks;
            this.phase = PHASE_REWARD_WAITING;
        }
        setChanged();
        syncToClient();
    }

    /**
     * Eases the roulette out quadratically: delay = 1 + floor(p² × 7) with p = rollTicks / 100.
     * Tick 20 gives 1, tick 50 gives 2, tick 80 gives 5 and tick 89 gives 6 ticks.
     */
    private int calculateNextChangeDelay() {
        double progress = Mth.clamp(
                this.rollTicks / (double) TOTAL_ROLL_TICKS,
                0.0D,
                1.0D);
        int additionalDelay = (int) Math.floor(
                progress * progress * (MAX_ROULETTE_CHANGE_DELAY - 1));
        return Mth.clamp(1 + additionalDelay, 1, MAX_ROULETTE_CHANGE_DELAY);
    }

    /**
     * Counts the claim window down. The item holds at the top for 20 ticks and then sinks linearly
     * until the window ends. With 600 ticks total it is still at the top at elapsed 20, halfway
     * down at elapsed 310 (290 / 580), and at the bottom at 600.
     */
    private void tickRewardWaiting(ServerLevel level) {
        ItemDisplay display = getOrCreateDisplayEntity(level);
        if (display == null) {
            cancelRoll();
            return;
        }

        this.holdTicks = Math.max(0, this.holdTicks - 1);
        int totalTicks = Math.max(1, this.rewardWaitTotalTicks);
        int elapsedTicks = Mth.clamp(
                totalTicks - this.holdTicks,
                0,
                totalTicks);
        // Capping the still period at the total means a short window, such as 10 ticks, skips the
        // descent entirely instead of dividing by zero or a negative span.
        int stillTicks = Math.min(REWARD_STILL_TICKS, totalTicks);
        double descentProgress = 0.0D;
        if (elapsedTicks > stillTicks && totalTicks > stillTicks) {
            descentProgress = Mth.clamp(
                    (elapsedTicks - stillTicks)
                            / (double) (totalTicks - stillTicks),
                    0.0D,
                    1.0D);
        }
        updateDisplayPosition(display, 1.0D - descentProgress);
        faceDisplayTowardPurchaser(level, display);
        if (this.holdTicks > 0) {
            return;
        }

        // When the window expires the item is snapped to the bottom and the lid starts closing;
        // the reward is not granted.
        updateDisplayPosition(display, 0.0D);
        this.phase = PHASE_REWARD_EXPIRING;
        this.opening = false;
        this.closeTicks = 0;
        setChanged();
        syncToClient();
    }

    /**
     * Keeps the unclaimed item at the bottom until the lid has fully closed (12 ticks from 90
     * degrees), then removes the display and returns to idle.
     */
    private void tickRewardExpiring(ServerLevel level) {
        ItemDisplay display = getOrCreateDisplayEntity(level);
        if (display != null) {
            updateDisplayPosition(display, 0.0D);
            faceDisplayTowardPurchaser(level, display);
        }
        if (this.lidAngle > 0.0F) {
            return;
        }

        discardDisplayEntity(level);
        clearRuntimeData();
        this.opening = false;
        setChanged();
        syncToClient();
    }

    /**
     * Holds the teddy result at full height for 148 ticks, triggering its sound part-way through,
     * then removes the display and either hands off to MysteryBoxManager or closes.
     */
    private void tickHolding(ServerLevel level) {
        ItemDisplay display = getOrCreateDisplayEntity(level);
        if (display == null) {
            cancelRoll();
            return;
        }

        updateDisplayPosition(display, 1.0D);
        faceDisplayTowardPurchaser(level, display);
        playTeddySoundIfReady(level);
        // The decrement comes after the sound check, so that check sees the hold count of this
        // tick.
        this.holdTicks--;
        if (this.holdTicks > 0) {
            return;
        }

        discardDisplayEntity(level);
        if (this.teddyRoll && !this.testRoll) {
            String mapName = this.rollMapName;
            BlockPos oldOwnerPos = this.worldPosition.immutable();
            // When the manager returns true, this method changes neither phase nor lid nor syncs.
            if (MysteryBoxManager.onTeddyRollFinished(level, mapName, oldOwnerPos)) {
                // The manager handled the finished teddy roll; skip the normal closing.
                return;
            }
        }
        this.phase = PHASE_CLOSING;
        this.opening = false;
        this.closeTicks = 0;
        setChanged();
        syncToClient();
    }

    /**
     * Fires once, when roll ticks plus elapsed hold ticks reach 128: elapsed = 148 - holdTicks, so
     * the sound plays when holdTicks falls to 120. The played flag is saved, so a reload does not
     * replay it.
     */
    private void playTeddySoundIfReady(ServerLevel level) {
        if (!this.teddyRoll || this.testRoll || this.teddySoundPlayed) {
            return;
        }

        int holdingTicksElapsed = TEDDY_HOLD_TICKS - this.holdTicks;
        int totalRollTicksElapsed = TOTAL_ROLL_TICKS + holdingTicksElapsed;
        if (totalRollTicksElapsed < MYSTERY_BOX_SOUND_TICKS) {
            return;
        }

        ZombieSoundPack.playAt(level, this.worldPosition,
                "teddybear", ZombieSoundCategories.MYSTERY_BOX, 1.0F);
        this.teddySoundPlayed = true;
        setChanged();
    }

    /**
     * The lid is already closing because opening is false; once it reaches 0 the box returns to
     * idle.
     */
    private void tickClosing(ServerLevel level) {
        if (this.lidAngle > 0.0F) {
            return;
        }

        clearRuntimeData();
        this.opening = false;
        setChanged();
        syncToClient();
    }

    /**
     * While open, counts closeTicks down and then turns the lid around; once the lid is back at 0
     * the box becomes idle again.
     */
    private void tickManualOpen() {
        if (this.opening) {
            this.closeTicks--;
            if (this.closeTicks <= 0) {
                this.opening = false;
                syncToClient();
            }
            return;
        }

        if (this.lidAngle <= 0.0F) {
            clearRuntimeData();
            setChanged();
        }
    }

    /**
     * Sends the result to the purchaser as chat if they are online, and grants nothing. The
     * rewardAwarded guard makes a repeated call a no-op.
     */
    private void finishTestRoll(ServerLevel level) {
        if (this.rewardAwarded) {
            return;
        }

        this.rewardAwarded = true;
        ServerPlayer purchaser = this.purchaserId == null
                ? null
                : level.getServer().getPlayerList().getPlayer(this.purchaserId);
        if (purchaser != null) {
            purchaser.sendSystemMessage(Component.literal(
                    "§e[Zombies] Mystery Box test result: "
                            + rewardSummary() + " (no item awarded)"));
        }
        setChanged();
    }

    /**
     * Joins reward names with ", " and appends " xN" for counts above one; for example "A, B x3".
     */
    private String rewardSummary() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < this.rewardItems.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            ItemStack stack = this.rewardItems.get(i);
            builder.append(TaczCompatibility.getWeaponDisplayName(stack));
            if (stack.getCount() > 1) {
                builder.append(" x").append(stack.getCount());
            }
        }
        return builder.toString();
    }

    /**
     * Spawns the item display at the box's centre and lowest height, showing the given item. It
     * returns null when the entity cannot be created or the level refuses to add it.
     */
    private ItemDisplay createDisplayEntity(ServerLevel level, ItemStack item) {
        ItemDisplay display = EntityType.ITEM_DISPLAY.create(level);
        if (display == null) {
            return null;
        }

        // The display mode is set by writing the entity's own NBT, setting item_display to fixed,
        // and loading it back.
        CompoundTag displayTag = display.saveWithoutId(new CompoundTag());
        displayTag.putString("item_display", "fixed");
        display.load(displayTag);
        display.setNoGravity(true);
        display.setInvulnerable(true);
        display.setSilent(true);
        // The scoreboard tag marks the entity as belonging to a mystery box.
        display.addTag("mystery_box_display");
        setDisplayItem(display, item);
        Vec3 center = getHorizontalCenter();
        display.setPos(
                center.x,
                this.worldPosition.getY() + DISPLAY_START_Y_OFFSET,
                center.z);
        return level.addFreshEntity(display) ? display : null;
    }

    // Builds a float list tag for the display's transformation NBT.
    private static net.minecraft.nbt.ListTag floatList(float... values) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (float value : values) {
            list.add(net.minecraft.nbt.FloatTag.valueOf(value));
        }
        return list;
    }

    /**
     * Reuses the live display if there is one; otherwise spawns a new one for the current cursor
     * item, clamping both indices against the tape and item list. Returns null while there are no
     * items or no tape.
     */
    private ItemDisplay getOrCreateDisplayEntity(ServerLevel level) {
        ItemDisplay display = getDisplayEntity(level);
        if (display != null) {
            return display;
        }
        if (this.mainItems.isEmpty() || this.sequence.length == 0) {
            return null;
        }

        int cursor = Mth.clamp(this.sequenceCursor, 0, this.sequence.length - 1);
        int itemIndex = Mth.clamp(this.sequence[cursor], 0, this.mainItems.size() - 1);
        display = createDisplayEntity(level, this.mainItems.get(itemIndex));
        if (display != null) {
            this.displayEntityId = display.getUUID();
            setChanged();
        }
        return display;
    }

    /**
     * Returns null when no UUID is stored, the entity is not found, is not an item display, or is
     * no longer alive.
     */
    private ItemDisplay getDisplayEntity(ServerLevel level) {
        if (this.displayEntityId == null) {
            return null;
        }
        Entity entity = level.getEntity(this.displayEntityId);
        return entity instanceof ItemDisplay itemDisplay && itemDisplay.isAlive()
                ? itemDisplay
                : null;
    }

    /**
     * Shows a count-one copy in slot 0 and re-applies the transform, since scale and rotation
     * depend on the item kind.
     */
    private void setDisplayItem(ItemDisplay display, ItemStack item) {
        ItemStack visible = item.copy();
        visible.setCount(1);
        display.getSlot(0).set(visible);
        applyDisplayTransformation(display, visible);
    }

    /**
     * Teddy items get a 2.2 scale, a 0.12 upward shift and a quarter turn; ranged weapons get 0.5;
     * anything else gets 0.72. The transform is written through the same NBT save-and-load round
     * trip, with (0, 0, 0, 1) as the identity rotation.
     */
    private void applyDisplayTransformation(ItemDisplay display, ItemStack item) {
        boolean teddy = isTeddyItem(item);
        boolean gun = !teddy && ZombieWeaponAmmoManager.supportsWeaponReserve(item);
        float scale = teddy
                ? TEDDY_DISPLAY_SCALE
                : gun ? GUN_DISPLAY_SCALE : STANDARD_DISPLAY_SCALE;

        CompoundTag displayTag = display.saveWithoutId(new CompoundTag());
        CompoundTag transformation = new CompoundTag();
        transformation.put("translation", floatList(
                0.0F, teddy ? TEDDY_DISPLAY_TRANSLATION_Y : 0.0F, 0.0F));
        transformation.put("left_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        transformation.put("scale", floatList(scale, scale, scale));
        // Teddy items get a quarter turn about the Y axis.
        transformation.put(
                "right_rotation",
                teddy
                        ? floatList(0.0F, QUARTER_TURN_SIN, 0.0F, QUARTER_TURN_COS)
                        : floatList(0.0F, 0.0F, 0.0F, 1.0F));
        displayTag.put("transformation", transformation);
        display.load(displayTag);
    }

    /**
     * Matches only by item type against the registered teddy bear item; null and empty stacks are
     * false.
     */
    private static boolean isTeddyItem(ItemStack stack) {
        return stack != null
                && !stack.isEmpty()
                && stack.getItem() == ModRegistries.TEDDY_BEAR_ITEM.get();
    }

    /**
     * Height is blockY + 0.58 + rise × 0.72 after clamping rise to 0..1; for example, 0.5 gives
     * blockY + 0.94. No-gravity and invulnerability are re-applied on each move.
     */
    private void updateDisplayPosition(ItemDisplay display, double rise) {
        Vec3 center = getHorizontalCenter();
        double clamped = Mth.clamp(rise, 0.0D, 1.0D);
        double y = this.worldPosition.getY()
                + Mth.lerp(clamped, DISPLAY_START_Y_OFFSET, DISPLAY_TARGET_Y_OFFSET);
        display.setNoGravity(true);
        display.setInvulnerable(true);
        display.setPos(center.x, y, center.z);
    }

    /**
     * Yaw comes from the opposite of the block's FACING value, and pitch is levelled; blocks
     * without FACING leave the rotation unchanged.
     */
    private void faceDisplayTowardPurchaser(
            ServerLevel level,
            ItemDisplay display) {
        BlockState state = getBlockState();
        if (!state.hasProperty(MysteryBoxBlock.FACING)) {
            return;
        }

        Direction boxFront = state.getValue(MysteryBoxBlock.FACING).getOpposite();
        display.setYRot(boxFront.toYRot());
        display.setXRot(0.0F);
    }

    /**
     * Finds a horizontally adjacent RIGHT half with the same facing and centres between the two
     * blocks. For example, owner x=10 and partner x=11 give x = 21 / 2 + 0.5 = 11.0, their shared
     * edge. The Y returned is the block's bottom; callers add their own offsets.
     */
    private Vec3 getHorizontalCenter() {
        BlockState ownerState = getBlockState();
        BlockPos partnerPos = null;

        if (this.level != null
                && ownerState.hasProperty(MysteryBoxBlock.FACING)) {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos candidate = this.worldPosition.relative(direction);
                BlockState candidateState = this.level.getBlockState(candidate);
                if (!(candidateState.getBlock() instanceof MysteryBoxBlock)
                        || !candidateState.hasProperty(MysteryBoxBlock.HALF)
                        || !candidateState.hasProperty(MysteryBoxBlock.FACING)
                        || candidateState.getValue(MysteryBoxBlock.HALF)
                        != MysteryBoxHalf.RIGHT
                        || candidateState.getValue(MysteryBoxBlock.FACING)
                        != ownerState.getValue(MysteryBoxBlock.FACING)) {
                    continue;
                }

                partnerPos = candidate;
                break;
            }
        }

        // Without a matching partner, the centre of this single block is used.
        double x = this.worldPosition.getX() + 0.5D;
        double z = this.worldPosition.getZ() + 0.5D;
        if (partnerPos != null) {
            x = (this.worldPosition.getX() + partnerPos.getX()) / 2.0D + 0.5D;
            z = (this.worldPosition.getZ() + partnerPos.getZ()) / 2.0D + 0.5D;
        }
        return new Vec3(x, this.worldPosition.getY(), z);
    }

    /**
     * Builds the roulette tape of item indices. A single item gives just [0]; otherwise whole
     * shuffled permutations are consumed until the minimum length is reached, the winner is
     * appended, and one extra entry goes before it when needed. For example, 30 items give 90
     * shuffled entries, possibly one alternative, then the winner.
     */
    private static int[] buildSequence(
            ServerLevel level,
            List<ItemStack> items,
            int winnerIndex) {
        int itemCount = items.size();
        if (itemCount == 1) {
            return new int[] {0};
        }

        // Build a shuffled roulette tape of at least 64 entries that avoids
        // showing the same item twice in a row, then ends on the winner.
        int minimumEntries = Math.max(MINIMUM_ROULETTE_ENTRIES, itemCount * 3);
        List<Integer> output = new ArrayList<>();
        List<Integer> pool = new ArrayList<>();
        // A fresh Random seeded from the level's random drives the shuffles.
        Random random = new Random(level.random.nextLong());
        int lastIndex = -1;

        while (output.size() < minimumEntries) {
            pool.clear();
            for (int i = 0; i < itemCount; i++) {
                pool.add(i);
            }
            Collections.shuffle(pool, random);

            // Each pass uses every index exactly once unless the minimum is reached mid-pass, so
            // items appear about equally often.
            while (!pool.isEmpty() && output.size() < minimumEntries) {
                int poolIndex = findNonRepeatingCandidate(
                        pool,
                        items,
                        lastIndex);
                int chosen = pool.remove(poolIndex);
                output.add(chosen);
                lastIndex = chosen;
            }
        }

        // If the entry just before the winner shows the same item, a different item is inserted so
        // the reveal visibly changes, whenever any different item exists.
        if (sameVisibleItem(items, lastIndex, winnerIndex)) {
            int alternative = findAlternativeIndex(items, winnerIndex);
            if (alternative >= 0) {
                output.add(alternative);
            }
        }
        output.add(winnerIndex);

        return output.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Returns the first pool position whose item differs from the previous one. Position 0 is
     * returned for the very first pick, or when every remaining candidate is the same item.
     */
    private static int findNonRepeatingCandidate(
            List<Integer> pool,
            List<ItemStack> items,
            int lastIndex) {
        if (lastIndex < 0) {
            return 0;
        }

        for (int i = 0; i < pool.size(); i++) {
            if (!sameVisibleItem(items, lastIndex, pool.get(i))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the first index whose item differs from the winner's, or -1 if every entry is the
     * same item.
     */
    private static int findAlternativeIndex(
            List<ItemStack> items,
            int winnerIndex) {
        for (int i = 0; i < items.size(); i++) {
            if (!sameVisibleItem(items, winnerIndex, i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares only registry item IDs, so two stacks of the same item with different data count as
     * the same. Out-of-range indices count as different.
     */
    private static boolean sameVisibleItem(
            List<ItemStack> items,
            int firstIndex,
            int secondIndex) {
        if (firstIndex < 0
                || secondIndex < 0
                || firstIndex >= items.size()
                || secondIndex >= items.size()) {
            return false;
        }

        ResourceLocation first = BuiltInRegistries.ITEM.getKey(
                items.get(firstIndex).getItem());
        ResourceLocation second = BuiltInRegistries.ITEM.getKey(
                items.get(secondIndex).getItem());
        return first.equals(second);
    }

    /**
     * Removes the display if it is still alive, and always forgets the UUID, even when the entity
     * was already gone.
     */
    private void discardDisplayEntity(ServerLevel level) {
        ItemDisplay display = getDisplayEntity(level);
        if (display != null) {
            display.discard();
        }
        this.displayEntityId = null;
    }

    /**
     * Returns all roll state to idle. It leaves the opening flag, the lid angles and
     * rewardWaitTotalTicks untouched, so callers set opening themselves.
     */
    private void clearRuntimeData() {
        this.phase = PHASE_IDLE;
        this.rollTicks = 0;
        this.holdTicks = 0;
        this.closeTicks = 0;
        this.sequenceCursor = 0;
        this.changeDelay = 0;
        this.winningSlotNumber = 0;
        this.rewardAwarded = false;
        this.testRoll = false;
        this.teddyRoll = false;
        this.teddySoundPlayed = false;
        this.rollMapName = "";
        this.purchaserId = null;
        this.displayEntityId = null;
        this.sequence = new int[0];
        this.mainItems.clear();
        this.rewardItems.clear();
    }

    /**
     * Schedules a block update to clients, which sends getUpdatePacket; on the client side it does
     * nothing.
     */
    private void syncToClient() {
        if (this.level != null && !this.level.isClientSide) {
            this.level.sendBlockUpdated(
                    this.worldPosition,
                    getBlockState(),
                    getBlockState(),
                    Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Removes the display entity with the block entity, so it does not keep floating over the box.
     */
    @Override
    public void setRemoved() {
        if (this.level instanceof ServerLevel serverLevel) {
            discardDisplayEntity(serverLevel);
        }
        super.setRemoved();
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // previousLidAngle is set equal to the loaded angle so the first rendered frame does not
        // interpolate from a stale value.
        this.lidAngle = tag.getFloat(TAG_LID_ANGLE);
        this.previousLidAngle = this.lidAngle;
        this.opening = tag.getBoolean(TAG_OPENING);
        this.phase = tag.getInt(TAG_PHASE);
        this.rollTicks = tag.getInt(TAG_ROLL_TICKS);
        this.holdTicks = tag.getInt(TAG_HOLD_TICKS);
        this.rewardWaitTotalTicks = tag.getInt(TAG_REWARD_WAIT_TOTAL_TICKS);
        this.closeTicks = tag.getInt(TAG_CLOSE_TICKS);
        this.sequence = tag.getIntArray(TAG_SEQUENCE);
        this.sequenceCursor = tag.getInt(TAG_SEQUENCE_CURSOR);
        this.changeDelay = tag.getInt(TAG_CHANGE_DELAY);
        this.winningSlotNumber = tag.getInt(TAG_WINNING_SLOT);
        this.rewardAwarded = tag.getBoolean(TAG_REWARD_AWARDED);
        this.testRoll = tag.getBoolean(TAG_TEST_ROLL);
        this.teddyRoll = tag.getBoolean(TAG_TEDDY_ROLL);
        this.teddySoundPlayed = tag.getBoolean(TAG_TEDDY_SOUND_PLAYED);
        this.rollMapName = tag.getString(TAG_ROLL_MAP_NAME);
        // The UUIDs are optional: absent keys load as null, matching saveAdditional, which omits
        // nulls.
        this.purchaserId = tag.hasUUID(TAG_PURCHASER)
                ? tag.getUUID(TAG_PURCHASER)
                : null;
        this.displayEntityId = tag.hasUUID(TAG_DISPLAY_ENTITY)
                ? tag.getUUID(TAG_DISPLAY_ENTITY)
                : null;

        this.mainItems.clear();
        this.mainItems.addAll(readItemList(
                tag.getList(TAG_MAIN_ITEMS, Tag.TAG_COMPOUND),
                registries));

        this.rewardItems.clear();
        this.rewardItems.addAll(readItemList(
                tag.getList(TAG_REWARD_ITEMS, Tag.TAG_COMPOUND),
                registries));

        // A box loaded as idle never keeps an opening lid.
        if (this.phase == PHASE_IDLE) {
            this.opening = false;
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putFloat(TAG_LID_ANGLE, this.lidAngle);
        tag.putBoolean(TAG_OPENING, this.opening);
        tag.putInt(TAG_PHASE, this.phase);
        tag.putInt(TAG_ROLL_TICKS, this.rollTicks);
        tag.putInt(TAG_HOLD_TICKS, this.holdTicks);
        tag.putInt(TAG_REWARD_WAIT_TOTAL_TICKS, this.rewardWaitTotalTicks);
        tag.putInt(TAG_CLOSE_TICKS, this.closeTicks);
        tag.putIntArray(TAG_SEQUENCE, this.sequence);
        tag.putInt(TAG_SEQUENCE_CURSOR, this.sequenceCursor);
        tag.putInt(TAG_CHANGE_DELAY, this.changeDelay);
        tag.putInt(TAG_WINNING_SLOT, this.winningSlotNumber);
        tag.putBoolean(TAG_REWARD_AWARDED, this.rewardAwarded);
        tag.putBoolean(TAG_TEST_ROLL, this.testRoll);
        tag.putBoolean(TAG_TEDDY_ROLL, this.teddyRoll);
        tag.putBoolean(TAG_TEDDY_SOUND_PLAYED, this.teddySoundPlayed);
        // A null map name is written as an empty string.
        tag.putString(
                TAG_ROLL_MAP_NAME,
                this.rollMapName == null ? "" : this.rollMapName);

        // Null UUIDs are simply left out, and loadAdditional reads their absence back as null.
        if (this.purchaserId != null) {
            tag.putUUID(TAG_PURCHASER, this.purchaserId);
        }
        if (this.displayEntityId != null) {
            tag.putUUID(TAG_DISPLAY_ENTITY, this.displayEntityId);
        }

        tag.put(TAG_MAIN_ITEMS, writeItemList(this.mainItems, registries));
        tag.put(TAG_REWARD_ITEMS, writeItemList(this.rewardItems, registries));
    }

    /**
     * Skips null and empty stacks, and keeps a saved stack only when it serialises to a compound
     * tag.
     */
    private static ListTag writeItemList(
            List<ItemStack> stacks,
            HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack stack : stacks) {
            if (stack == null || stack.isEmpty()) {
                continue;
            }

            Tag saved = stack.save(registries);
            if (saved instanceof CompoundTag compound) {
                list.add(compound);
            }
        }
        return list;
    }

    /**
     * Entries that parse to an empty stack are dropped, so the list can come back shorter than it
     * was saved; the index clamps in tickRolling and getOrCreateDisplayEntity keep tape lookups in
     * range.
     */
    private static List<ItemStack> readItemList(
            ListTag list,
            HolderLookup.Provider registries) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = ItemStack.parseOptional(
                    registries,
                    list.getCompound(i));
            if (!stack.isEmpty()) {
                stacks.add(stack);
            }
        }
        return stacks;
    }

    /**
     * Clients receive the full saved state, phase and lid included, rather than a reduced view.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    /**
     * This packet is what syncToClient's block update delivers, carrying the update tag above.
     */
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
