/*
 * Builds the interaction hint the HUD shows for whatever the local player is aiming at during a
 * zombies game, or null when there is nothing to show. resolve first picks an effective hit: the
 * vanilla crosshair result, replaced by a tomahawk item display when a 5-block ray clips an
 * enlarged box around one no farther away than the targeted block allows. Block hits then run
 * through an ordered chain of checks in which most matching branches return at once, so earlier
 * checks shadow later ones. Entity hits give tomahawk pickup or wall-buy prompts. Every value
 * shown is read from client-side synced stores and registries; the class keeps no state of its
 * own.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder; the private constructor below stops instances, and every entry point is a
 * static method.
 */
public final class ZombieTargetHudResolver {
    /**
     * One or two text lines plus a vertical offset. Block prompts in this class use 20 and
     * wall-buy prompts use 14. secondLine may be null.
     */
    public record TargetPrompt(Component firstLine, Component secondLine, int verticalOffset) {
        /**
         * Single-line form that passes null as the second line.
         */
        public TargetPrompt(Component firstLine, int verticalOffset) {
            this(firstLine, null, verticalOffset);
        }
    }

    private ZombieTargetHudResolver() {
    }

    /**
     * Returns null when the client, player or level is missing, and also when the effective hit is
     * neither a block nor an entity result.
     */
    public static TargetPrompt resolve(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null || minecraft.level == null) {
            return null;
        }

        HitResult hitResult = resolveEffectiveHitResult(minecraft);
        if (hitResult instanceof BlockHitResult blockHit) {
            return resolveBlockTarget(minecraft, blockHit);
        }
        if (hitResult instanceof EntityHitResult entityHit) {
            return resolveEntityTarget(minecraft, entityHit);
        }
        return null;
    }

    /**
     * Package-private. With no player or level it cannot cast its own ray, so it falls back to the
     * vanilla hit, or null when there is no client at all.
     */
    static HitResult resolveEffectiveHitResult(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null || minecraft.level == null) {
            return minecraft == null ? null : minecraft.hitResult;
        }
        HitResult vanillaHit = minecraft.hitResult;

        Vec3 eyePosition = minecraft.player.getEyePosition();
        Vec3 viewVector = minecraft.player.getViewVector(1.0F);
        // Reach is a fixed 5 blocks and does not read any reach attribute of the player.
        double maxDistance = 5.0D;
        Vec3 rayEnd = eyePosition.add(viewVector.scale(maxDistance));
        // The box spanning both ray ends, grown by 1, is only a coarse filter for the entity
        // query; the exact test is the clip against each pickup box below.
        AABB searchBounds = new AABB(eyePosition, rayEnd).inflate(1.0D);
        Entity closestTomahawk = null;
        Vec3 closestHitPosition = null;
        // Starting at the square of the reach means only clips within 5 blocks can win. The
        // comparisons that follow all use squared distances, so no square root is needed inside
        // the loop.
        double closestDistanceSqr = maxDistance * maxDistance;

        // With no block targeted, the only limit is the reach. With a block targeted, a tomahawk
        // may win up to 0.55 beyond the block hit point. Example: block hit at 3.0 gives min(5,
        // 3.55) = 3.55, so the limit is 12.6025 squared.
        double blockLimitSqr = Double.MAX_VALUE;
        if (vanillaHit instanceof BlockHitResult && vanillaHit.getType() == HitResult.Type.BLOCK) {
            double blockDistance = Math.sqrt(eyePosition.distanceToSqr(vanillaHit.getLocation()));
            double allowedDistance = Math.min(maxDistance, blockDistance + 0.55D);
            blockLimitSqr = allowedDistance * allowedDistance;
        }

        // The predicate keeps only displays that pass isRecoverableTomahawkDisplay, so plain item
        // displays never replace the vanilla hit.
        for (Display.ItemDisplay display : minecraft.level.getEntitiesOfClass(
                Display.ItemDisplay.class,
                searchBounds,
                candidate -> isRecoverableTomahawkDisplay(minecraft, candidate)
        )) {
            // The box is grown by 0.48 on every side, so the player can aim near the display
            // rather than exactly at it.
            AABB pickupBox = display.getBoundingBox().inflate(0.48D);
            // clip gives the point where the eye-to-end segment enters the box, or empty when the
            // ray misses it.
            Optional<Vec3> clipped = pickupBox.clip(eyePosition, rayEnd);
            if (clipped.isEmpty()) {
                continue;
            }
            double distanceSqr = eyePosition.distanceToSqr(clipped.get());
            // A candidate is skipped if it lies past the block limit or is not strictly closer
            // than the best so far. On a tie the display found first is kept.
            if (distanceSqr > blockLimitSqr || distanceSqr >= closestDistanceSqr) {
                continue;
            }
            closestDistanceSqr = distanceSqr;
            closestTomahawk = display;
            closestHitPosition = clipped.get();
        }

        // The synthetic EntityHitResult carries the clip point, so resolveEntityTarget can treat
        // it like any other entity hit.
        return closestTomahawk == null ? vanillaHit : new EntityHitResult(closestTomahawk, closestHitPosition);
    }

    /**
     * True only for an item display whose render state shows the tomahawk item and that has at
     * least one non-removed, silent Interaction entity inside its bounding box grown by 0.75. It
     * serves both as the ray filter above and as a pickup test in resolveEntityTarget.
     */
    private static boolean isRecoverableTomahawkDisplay(Minecraft minecraft, net.minecraft.world.entity.Entity entity) {
        if (minecraft == null || minecraft.level == null || !(entity instanceof Display.ItemDisplay display)) {
            return false;
        }
        Display.ItemDisplay.ItemRenderState renderState = display.itemRenderState();
        if (renderState == null || renderState.itemStack() == null || !renderState.itemStack().is(ModRegistries.TOMAHAWK_ITEM.get())) {
            return false;
        }
        AABB nearbyPickupHitbox = display.getBoundingBox().inflate(0.75D);
        return !minecraft.level.getEntitiesOfClass(
                Interaction.class,
                nearbyPickupHitbox,
                interaction -> !interaction.isRemoved() && interaction.isSilent()
        ).isEmpty();
    }

    /**
     * The order of the checks matters. A branch that matches usually returns, even with null, so a
     * later check never sees that block. The mystery box branch is the one block-type check here
     * that does not require a game in progress.
     */
    private static TargetPrompt resolveBlockTarget(Minecraft minecraft, BlockHitResult hit) {
        BlockPos hitPosition = hit.getBlockPos();
        BlockState state = minecraft.level.getBlockState(hitPosition);

        if (ClientZombiesData.isGameInProgress()
                && state.is(ModRegistries.TRIAL_STATION.get())) {
            int trialStage = TrialClientData.current().stage();
            // Stage 1 always shows in progress, stage 2 offers the claim and stage 3 reports
            // failure. Any other stage shows in progress only when the station flag is set, and
            // otherwise offers to start. Example: stage 0 with the flag set shows "Trial is in
            // progress"; stage 2 with the flag set still offers the claim, because stage 2 is
            // excluded from the flag test.
            if (trialStage == 1 || (trialStage != 2 && trialStage != 3 && TrialClientData.current().stationInProgress())) {
                return new TargetPrompt(Component.literal("Trial is in progress"), 20);
            }
            if (trialStage == 3) {
                return new TargetPrompt(Component.literal("Trial Failed - No rewards are available"), 20);
            }
            MutableComponent action = Component.literal("Press ");
            action.append(GobblegumClientHandler.getInteractKeyMessage());
            if (trialStage == 2) {
                action.append(Component.literal(" to claim Trial Rewards"));
            } else {
                // The start cost is read from the config each time, so a config change shows up on
                // the next frame.
                action.append(Component.literal(" to Start a Trial (" + ZombiesConfig.INSTANCE.trialStartCost.get() + ")"));
            }
            return new TargetPrompt(action, 20);
        }

        // Outside a game, both trap blocks show only their channel property. During a game,
        // electric trap blocks are not matched here and fall through to the later checks.
        if (!ClientZombiesData.isGameInProgress()) {
            if (state.is(ModRegistries.TRAP_SWITCH.get())) {
                return new TargetPrompt(Component.literal("Channel (" + state.getValue(TrapSwitchBlock.CHANNEL) + ")"), 20);
            }
            if (state.is(ModRegistries.ELECTRIC_TRAP.get())) {
                return new TargetPrompt(Component.literal("Channel (" + state.getValue(ElectricTrapBlock.CHANNEL) + ")"), 20);
            }
        }

        if (ClientZombiesData.isGameInProgress() && state.is(ModRegistries.TRAP_SWITCH.get())) {
            // The same power gate appears in several branches: the refusal shows only when the map
            // requires power and power is still off.
            if (ClientZombiesData.isPowerRequired() && !ClientZombiesData.isPowerOn()) {
                return new TargetPrompt(Component.literal("You must turn on the power first"), 20);
            }
            MutableComponent trapLine = Component.literal("Press ");
            trapLine.append(GobblegumClientHandler.getInteractKeyMessage());
            trapLine.append(Component.literal(" to activate trap [Cost: " + ElectricTrapManager.configuredCost() + "]"));
            return new TargetPrompt(trapLine, 20);
        }

        // The switch prompt shows only while power is required and off. In any other case the
        // result is null and the chain stops for this block.
        if (ClientZombiesData.isGameInProgress() && state.is(ModRegistries.POWER_SWITCH_OFF.get())) {
            if (ClientZombiesData.isPowerRequired() && !ClientZombiesData.isPowerOn()) {
                MutableComponent powerLine = Component.literal("Press ");
                powerLine.append(GobblegumClientHandler.getInteractKeyMessage());
                powerLine.append(Component.literal(" to turn on the power"));
                return new TargetPrompt(powerLine, 20);
            }
            return null;
        }

        // The Wunderfizz is matched by exact position, not by block type. A null synced position
        // never equals the hit, so the branch is skipped.
        if (ClientZombiesData.isGameInProgress()
                && hitPosition.equals(ClientZombiesData.getWunderfizzPosition())) {
            if (ClientZombiesData.isPowerRequired() && !ClientZombiesData.isPowerOn()) {
                return new TargetPrompt(Component.literal("You must turn on the power first"), 20);
            }
            MutableComponent wunderfizzLine = Component.literal("Press ");
            wunderfizzLine.append(GobblegumClientHandler.getInteractKeyMessage());
            wunderfizzLine.append(Component.literal(" to use Wunderfizz"));
            return new TargetPrompt(wunderfizzLine, 20);
        }

        if (ClientZombiesData.isGameInProgress() && state.is(ZombieModelRegistries.AMMO_CRATE.get())) {
            ItemStack weapon = minecraft.player.getMainHandItem();
            // An empty hand or an item without weapon reserve support gets the hint text instead
            // of a purchase line.
            if (weapon.isEmpty() || !ZombieWeaponAmmoManager.supportsWeaponReserve(weapon)) {
                return new TargetPrompt(Component.literal("Hold a gun in your main hand to use the Ammo Crate"), 20);
            }
            // Death-machine weapons show no ammo crate prompt at all.
            if (ZombieWeaponAmmoManager.isDeathMachineWeapon(weapon)) {
                return null;
            }
            MutableComponent ammoLine = Component.literal("Press ");
            ammoLine.append(GobblegumClientHandler.getInteractKeyMessage());
            ammoLine.append(Component.literal(
                    " to buy Max Ammo for " + TaczCompatibility.getWeaponDisplayName(weapon)
                            + " (Cost " + ZombieWeaponAmmoManager.getAmmoCrateCost(minecraft.player, weapon) + ")"
            ));
            return new TargetPrompt(ammoLine, 20);
        }

        // Once an owner position is found, every path inside this block returns, so no later check
        // runs for that target.
        BlockPos ownerPosition = MysteryBoxManager.resolveOwnerPos(minecraft.level, hitPosition, state);
        if (ownerPosition != null) {
            BlockEntity blockEntity = minecraft.level.getBlockEntity(ownerPosition);
            if (blockEntity instanceof MysteryBoxBlockEntity box) {
                // A claimable reward takes priority over the busy and use prompts. The preview is
                // looked up by the local player's UUID, and an empty preview gives no prompt.
                if (box.hasClaimableReward()) {
                    ItemStack reward = box.getClaimRewardPreview(minecraft.player.getUUID());
                    if (reward.isEmpty()) {
                        return null;
                    }
                    MutableComponent claimLine = Component.literal("Press ");
                    claimLine.append(GobblegumClientHandler.getInteractKeyMessage());
                    Component secondLine = null;
                    // With inventory rules on, melee rewards are capped at one carried melee
                    // weapon. If the player already has one, the prompt becomes a swap, and the
                    // wording depends on whether the held item is the melee weapon that would be
                    // replaced.
                    if (ZombieWeaponAmmoManager.areWeaponInventoryRulesEnabled() && ZombieWeaponAmmoManager.isMeleeWeapon(reward)) {
                        int currentMelee = ZombieWeaponAmmoManager.countMeleeWeapons(minecraft.player);
                        if (currentMelee >= 1) {
                            ItemStack held = minecraft.player.getMainHandItem();
                            if (ZombieWeaponAmmoManager.isMeleeWeapon(held)) {
                                claimLine.append(Component.literal(" to swap " + TaczCompatibility.getWeaponDisplayName(held) + " for "
                                        + TaczCompatibility.getWeaponDisplayName(reward)));
                            } else {
                                claimLine.append(Component.literal(" to swap for " + TaczCompatibility.getWeaponDisplayName(reward)));
                                secondLine = Component.literal("Hold the melee weapon you want to replace first.")
                                        .withStyle(ChatFormatting.YELLOW);
                            }
                        } else {
                            claimLine.append(Component.literal(" to take " + TaczCompatibility.getWeaponDisplayName(reward)));
                        }
                    } else if (ZombieWeaponAmmoManager.areWeaponInventoryRulesEnabled() && ZombieWeaponAmmoManager.supportsWeaponReserve(reward)) {
                        // The ranged cap is 2, or 3 when any synced perk name starts with "Mule
                        // Kick". Example: perks ["Juggernog", "Mule Kick"] with 3 ranged weapons
                        // gives current 3 >= maximum 3, so the prompt offers a swap.
                        int maximum = ClientZombiesData.getPerkNames().stream()
                                .anyMatch(name -> name != null && name.startsWith("Mule Kick"))
                                ? 3
                                : 2;
                        int current = ZombieWeaponAmmoManager.countRangedWeapons(minecraft.player);
                        if (current >= maximum) {
                            ItemStack held = minecraft.player.getMainHandItem();
                            // If the held item is not a ranged weapon, the prompt still offers a
                            // swap and adds a yellow second line asking the player to hold the gun
                            // to replace.
                            if (ZombieWeaponAmmoManager.supportsWeaponReserve(held)) {
                                claimLine.append(Component.literal(" to swap " + TaczCompatibility.getWeaponDisplayName(held) + " for "
                                        + TaczCompatibility.getWeaponDisplayName(reward)));
                            } else {
                                claimLine.append(Component.literal(" to swap for " + TaczCompatibility.getWeaponDisplayName(reward)));
                                secondLine = Component.literal("Hold the gun you want to replace first.")
                                        .withStyle(ChatFormatting.YELLOW);
                            }
                        } else {
                            claimLine.append(Component.literal(" to take " + TaczCompatibility.getWeaponDisplayName(reward)));
                        }
                    } else {
                        claimLine.append(Component.literal(" to take " + TaczCompatibility.getWeaponDisplayName(reward)));
                    }
                    return new TargetPrompt(claimLine, secondLine, 20);
                }
                // A busy box with no claimable reward shows nothing.
                if (box.isBusy()) {
                    return null;
                }
            }

            // Suppression and cost are keyed by the owner position packed into a long. A
            // suppressed box or a missing cost entry gives no prompt.
            if (ClientMysteryBoxData.isUsePromptSuppressed(ownerPosition.asLong())) {
                return null;
            }

            Integer cost = ClientMysteryBoxData.getCost(ownerPosition.asLong());
            if (cost == null) {
                return null;
            }
            MutableComponent useLine = Component.literal("Press ");
            useLine.append(GobblegumClientHandler.getInteractKeyMessage());
            useLine.append(Component.literal(" to use Mystery Box (" + cost + ")"));
            return new TargetPrompt(useLine, 20);
        }

        if (ClientZombiesData.isGameInProgress() && state.is(ZombieModelRegistries.PACK_A_PUNCH.get())) {
            if (ClientZombiesData.isPowerRequired() && !ClientZombiesData.isPowerOn()) {
                return new TargetPrompt(Component.literal("You must turn on the power first"), 20);
            }
            ItemStack weapon = minecraft.player.getMainHandItem();
            int currentLevel = TwoByTwoModelBlock.getPackAPunchLevel(weapon);
            int maximumLevel = ClientZombiesData.getPackAPunchMaxLevel();
            boolean validPackAPunchWeapon = TwoByTwoModelBlock.isValidPackAPunchWeapon(weapon);
            boolean validAlternateAmmoWeapon = TwoByTwoModelBlock.isValidAlternateAmmoWeapon(weapon);
            // Alternate ammo can be bought only for a valid weapon that is not marked as a wonder
            // weapon. This flag decides whether the gray sneak hint appears under the upgrade
            // line.
            boolean canBuyAlternateAmmo = validAlternateAmmoWeapon && !MysteryBoxManager.isMarkedWonderWeapon(weapon);

            if (!validPackAPunchWeapon && !validAlternateAmmoWeapon) {
                return null;
            }
            // Alternate ammo is chosen when the player sneaks or the weapon is already at the
            // maximum level. Example: maximum 3 and level 3 on a valid weapon gives the AAT prompt
            // without sneaking.
            boolean wantsAlternateAmmo = validAlternateAmmoWeapon
                    && (minecraft.player.isShiftKeyDown() || currentLevel >= maximumLevel);
            // A wonder weapon that would take the alternate ammo path gets a red refusal instead.
            if (wantsAlternateAmmo && MysteryBoxManager.isMarkedWonderWeapon(weapon)) {
                return new TargetPrompt(Component.literal("You can't put Alternate Ammo Types on Wonder Weapons.")
                        .withStyle(ChatFormatting.RED), 20);
            }
            if (wantsAlternateAmmo) {
                MutableComponent line = Component.literal("Press ");
                line.append(GobblegumClientHandler.getInteractKeyMessage());
                line.append(Component.literal(" to buy a random Alternate Ammo Type (" + TwoByTwoModelBlock.getAlternateAmmoCost() + ")"));
                // The second line shows the weapon's current type in that type's own colour, or
                // gray "None" when it has no type.
                TwoByTwoModelBlock.AlternateAmmoType currentType = TwoByTwoModelBlock.getAlternateAmmoType(weapon);
                Component secondLine = currentType == null
                        ? Component.literal("Current AAT: None").withStyle(ChatFormatting.GRAY)
                        : Component.literal("Current AAT: " + currentType.displayName()).withStyle(currentType.color());
                return new TargetPrompt(line, secondLine, 20);
            }
            if (validPackAPunchWeapon && currentLevel < maximumLevel) {
                int cost = TwoByTwoModelBlock.getCostForNextLevel(weapon);
                MutableComponent line = Component.literal("Press ");
                line.append(GobblegumClientHandler.getInteractKeyMessage());
                line.append(Component.literal(" to Pack-a-Punch your weapon (" + cost + ")"));
                Component secondLine = null;
                if (canBuyAlternateAmmo) {
                    MutableComponent alternateLine = Component.literal("Sneak + ").withStyle(ChatFormatting.GRAY);
                    alternateLine.append(GobblegumClientHandler.getInteractKeyMessage());
                    alternateLine.append(Component.literal(": Random AAT (" + TwoByTwoModelBlock.getAlternateAmmoCost() + ")")
                            .withStyle(ChatFormatting.GRAY));
                    secondLine = alternateLine;
                }
                return new TargetPrompt(line, secondLine, 20);
            }
            // Reached when a weapon valid only for upgrades is already at the maximum level, or
            // when a weapon valid only for alternate ammo is below the maximum and the player is
            // not sneaking.
            return null;
        }

        // Each of these helpers returns null both when the block does not match and when it
        // matches but has nothing to offer, so the chain goes on in either case.
        TargetPrompt gobblegumMachinePrompt = resolveGobblegumMachinePrompt(minecraft, state);
        if (gobblegumMachinePrompt != null) {
            return gobblegumMachinePrompt;
        }

        TargetPrompt classicWunderfizzPrompt = resolveClassicWunderfizzPrompt(minecraft, state);
        if (classicWunderfizzPrompt != null) {
            return classicWunderfizzPrompt;
        }

        TargetPrompt perkMachinePrompt = resolvePerkMachinePrompt(minecraft, state);
        if (perkMachinePrompt != null) {
            return perkMachinePrompt;
        }

        TargetPrompt buildablePartPrompt = resolveBuildablePartPrompt(minecraft, state);
        if (buildablePartPrompt != null) {
            return buildablePartPrompt;
        }

        BlockState benchTargetState = state;
        // A backboard is resolved to the block below it, so aiming at the backboard acts like
        // aiming at the bench.
        if (state.is(ModRegistries.BUILDABLEBENCH_BACKBOARD.get())) {
            benchTargetState = minecraft.level.getBlockState(hitPosition.below());
        }
        if (ClientZombiesData.isGameInProgress() && benchTargetState.is(ModRegistries.BUILDABLEBENCH.get())) {
            BuildableBenchBlock.BenchAvailability availability = BuildableBenchBlock.getAvailability(minecraft.player);
            BuildableBenchBlock.BuildableSelection selection =
                    BuildableBenchBlock.resolveCraftSelection(benchTargetState, availability);
            // A built bench offers to take the selected buildable, or to buy a replacement Zombie
            // Shield when that option is available. If the player cannot take it, there is no
            // prompt.
            if (BuildableBenchBlock.isBuilt(benchTargetState)) {
                if (!BuildableBenchBlock.canPlayerTakeBuiltBuildable(minecraft.player, selection)) {
                    return null;
                }
                MutableComponent takeLine = Component.literal("Press ");
                takeLine.append(GobblegumClientHandler.getInteractKeyMessage());
                if (selection == BuildableBenchBlock.BuildableSelection.ZOMBIE_SHIELD
                        && BuildableBenchBlock.isZombieShieldReplacementAvailable(minecraft.player)) {
                    takeLine.append(Component.literal(" to buy Zombie Shield (Cost "
                            + BuildableBenchBlock.getZombieShieldReplacementCost() + ")"));
                } else {
                    takeLine.append(Component.literal(" to take " + selection.displayName()));
                }
                return new TargetPrompt(takeLine, 20);
            }
            // An unbuilt bench needs at least one complete part set. With both sets complete, a
            // second line tells the player that the scroll wheel cycles the selection.
            if (!availability.hasAnyCompleteSet()) {
                return new TargetPrompt(Component.literal("Needs additional parts"), 20);
            }
            MutableComponent craftLine = Component.literal("Press ");
            craftLine.append(GobblegumClientHandler.getInteractKeyMessage());
            craftLine.append(Component.literal(" to craft " + selection.displayName()));
            if (availability.hasBothCompleteSets()) {
                MutableComponent cycleLine = Component.literal("Scroll wheel to cycle buildable");
                return new TargetPrompt(craftLine, cycleLine, 20);
            }
            return new TargetPrompt(craftLine, 20);
        }

        // Doors and jukeboxes are looked up by the packed hit position. An open door falls through
        // to the jukebox check.
        long packedPosition = hitPosition.asLong();
        ZombieDoorPayload.DoorInfo door = ClientZombiesData.getDoor(packedPosition);
        if (door != null && !door.open()) {
            // A negative door number marks a door that shows "Requires Power" instead of a cost.
            if (door.number() < 0) {
                return new TargetPrompt(Component.literal("Requires Power"), 20);
            }
            // Both the paid amount and the remainder are clamped at zero. Example: cost 1500 and
            // paid 750 give remaining 750.
            int paid = Math.max(0, door.paid());
            int remaining = Math.max(0, door.cost() - paid);
            // Split payment needs the option to be on, more than one entry in the synced score
            // list and a positive cost.
            boolean splitPayment = ClientZombiesData.isSplitDoorPurchaseEnabled()
                    && ClientZombiesData.getPlayerScores().size() > 1
                    && door.cost() > 0;
            MutableComponent doorLine = Component.literal("Press ");
            doorLine.append(GobblegumClientHandler.getInteractKeyMessage());
            if (splitPayment) {
                // Half the cost is rounded and is at least 1, and the contribution never exceeds
                // what remains. Example: cost 75 gives 37.5, rounded to 38. Cost 1500 with 1000
                // already paid gives half 750 but a contribution of 500.
                int halfCost = Math.max(1, (int) Math.round(door.cost() / 2.0));
                int contribution = Math.min(halfCost, remaining);
                doorLine.append(Component.literal(" to open door (" + remaining + ")"));
                MutableComponent halfLine = Component.literal("Hold ");
                halfLine.append(GobblegumClientHandler.getInteractKeyMessage());
                halfLine.append(Component.literal(" to pay half (" + contribution + ")"));
                return new TargetPrompt(doorLine, halfLine, 20);
            }
            doorLine.append(Component.literal(" to open door (" + remaining + ")"));
            return new TargetPrompt(doorLine, 20);
        }

        // The jukebox line shows only the cost, with no key hint.
        ZombieJukeboxPayload.JukeboxInfo jukebox = ClientZombiesData.getJukebox(packedPosition);
        if (jukebox != null) {
            return new TargetPrompt(Component.literal("Play a song (" + jukebox.cost() + ")"), 20);
        }

        return null;
    }

    /**
     * Returns null unless a game is running and the block is a gobblegum machine. A pending gum is
     * shown first; otherwise the round limit or the next price decides the prompt.
     */
    private static TargetPrompt resolveGobblegumMachinePrompt(Minecraft minecraft, BlockState state) {
        if (!ClientZombiesData.isGameInProgress() || !state.is(ModRegistries.GOBBLEGUM_MACHINE.get())) {
            return null;
        }
        String pendingName = GobblegumClientData.getPendingMachineName();
        MutableComponent text = Component.literal("Press ");
        text.append(GobblegumClientHandler.getInteractKeyMessage());
        if (!pendingName.isBlank()) {
            GobblegumManager.GobblegumType pendingType = GobblegumManager.GobblegumType.fromName(pendingName);
            text.append(Component.literal(" to take "));
            MutableComponent nameComponent = Component.literal(pendingName);
            if (pendingType != null) {
                // The switch covers each rarity constant, so the name colour always follows the
                // rarity. A name that fromName cannot resolve keeps the default style.
                ChatFormatting formatting = switch (pendingType.rarity()) {
                    case CLASSIC -> ChatFormatting.WHITE;
                    case MEGA -> ChatFormatting.BLUE;
                    case RARE_MEGA -> ChatFormatting.LIGHT_PURPLE;
                    case ULTRA_RARE_MEGA -> ChatFormatting.GOLD;
                };
                nameComponent.withStyle(formatting);
            }
            text.append(nameComponent);
            // Converts the remaining ticks to whole seconds, rounding up at 20 ticks per second,
            // and shows at least 1. Example: 25 ticks gives 44 / 20 = 2; 20 ticks gives 1; 0 ticks
            // gives 0, which is raised to 1.
            int seconds = Math.max(1, (GobblegumClientData.getPendingMachineTicks() + 19) / 20);
            text.append(Component.literal(" (" + seconds + "s)"));
            return new TargetPrompt(text, 20);
        }

        // Three claims this round, or a negative next cost, both give the sold-out message.
        if (GobblegumClientData.getMachineClaimsThisRound() >= 3 || GobblegumClientData.getNextMachineCost() < 0) {
            return new TargetPrompt(Component.literal("No Gobblegums remaining this round"), 20);
        }

        int cost = GobblegumClientData.getNextMachineCost();
        // A cost of zero is shown as "Free".
        text.append(Component.literal(cost <= 0 ? " to buy Gobblegum (Free)" : " to buy Gobblegum (Cost " + cost + ")"));
        return new TargetPrompt(text, 20);
    }

    /**
     * The power gate comes before the ACTIVE test, so an inactive machine still shows the power
     * message while power is off. An inactive machine with power on shows nothing.
     */
    private static TargetPrompt resolveClassicWunderfizzPrompt(Minecraft minecraft, BlockState state) {
        if (!ClientZombiesData.isGameInProgress() || !state.is(ZombieModelRegistries.CLASSIC_WUNDERFIZZ.get())) {
            return null;
        }
        if (ClientZombiesData.isPowerRequired() && !ClientZombiesData.isPowerOn()) {
            return new TargetPrompt(Component.literal("You must turn on the power first"), 20);
        }
        if (!state.hasProperty(ClassicWunderfizzBlock.ACTIVE) || !state.getValue(ClassicWunderfizzBlock.ACTIVE)) {
            return null;
        }
        if (state.hasProperty(ClassicWunderfizzBlock.ROLLING) && state.getValue(ClassicWunderfizzBlock.ROLLING)) {
            return new TargetPrompt(Component.literal("In Progress"), 20);
        }
        // REWARD is treated as a 1-based index into PerkType.values(), with 0 meaning no reward.
        // Example: 2 selects perks[1]. A value outside 1..length falls through to the purchase
        // prompt.
        if (state.hasProperty(ClassicWunderfizzBlock.REWARD)) {
            int reward = state.getValue(ClassicWunderfizzBlock.REWARD);
            ZombiePerkManager.PerkType[] perks = ZombiePerkManager.PerkType.values();
            if (reward > 0 && reward <= perks.length) {
                MutableComponent take = Component.literal("Press ");
                take.append(GobblegumClientHandler.getInteractKeyMessage());
                take.append(Component.literal(" to take " + perks[reward - 1].displayName()).withStyle(ChatFormatting.WHITE));
                return new TargetPrompt(take, 20);
            }
        }
        // The price depends only on how many perks are already synced for the player.
        int cost = ZombiePerkManager.getClassicWunderfizzCostForPerkCount(ClientZombiesData.getPerkNames().size());
        MutableComponent text = Component.literal("Press ");
        text.append(GobblegumClientHandler.getInteractKeyMessage());
        text.append(Component.literal(" to use Der Wunderfizz [Classic] (Cost: " + cost + ")").withStyle(ChatFormatting.WHITE));
        return new TargetPrompt(text, 20);
    }

    /**
     * Maps each perk machine block to its perk type; other blocks return null. A perk the player
     * already owns also gives null, and the chain then continues.
     */
    private static TargetPrompt resolvePerkMachinePrompt(Minecraft minecraft, BlockState state) {
        if (!ClientZombiesData.isGameInProgress()) {
            return null;
        }
        ZombiePerkManager.PerkType perkType;
        if (state.is(ZombieModelRegistries.QUICK_REVIVE_MACHINE.get())) {
            perkType = ZombiePerkManager.PerkType.QUICK_REVIVE;
        } else if (state.is(ZombieModelRegistries.JUGGERNOG_MACHINE.get())) {
            perkType = ZombiePerkManager.PerkType.JUGGERNOG;
        } else if (state.is(ZombieModelRegistries.DOUBLE_TAP_MACHINE.get())) {
            perkType = ZombiePerkManager.PerkType.DOUBLE_TAP;
        } else if (state.is(ZombieModelRegistries.STAMIN_UP_MACHINE.get())) {
            perkType = ZombiePerkManager.PerkType.STAMIN_UP;
        } else if (state.is(ZombieModelRegistries.VULTURE_AID_MACHINE.get())) {
            perkType = ZombiePerkManager.PerkType.VULTURE_AID;
        } else if (state.is(ZombieModelRegistries.SPEED_COLA_MACHINE.get())) {
            perkType = ZombiePerkManager.PerkType.SPEED_COLA;
        } else if (state.is(ZombieModelRegistries.DEADSHOT_DAIQUIRI_MACHINE.get())) {
            perkType = ZombiePerkManager.PerkType.DEADSHOT;
        } else if (state.is(ZombieModelRegistries.ELEMPTOP.get())) {
            perkType = ZombiePerkManager.PerkType.ELEMENTAL_POP;
        } else if (state.is(ZombieModelRegistries.BLOOD_WOLF_BITE_MACHINE.get())) {
            perkType = ZombiePerkManager.PerkType.BLOOD_WOLF_BITE;
        } else if (state.is(ZombieModelRegistries.PHD_FLOPPER_MACHINE.get())) {
            perkType = ZombiePerkManager.PerkType.PHD;
        } else if (state.is(ZombieModelRegistries.WIDOWS_WINE_MACHINE.get())) {
            perkType = ZombiePerkManager.PerkType.WIDOWS_WINE;
        } else if (state.is(ZombieModelRegistries.WISP_TEA_MACHINE.get())) {
            perkType = ZombiePerkManager.PerkType.WISP_TEA;
        } else if (state.is(ZombieModelRegistries.MULE_KICK_MACHINE.get())) {
            perkType = ZombiePerkManager.PerkType.MULE_KICK;
        } else if (state.is(ZombieModelRegistries.ELECTRIC_CHERRY_MACHINE.get())) {
            perkType = ZombiePerkManager.PerkType.ELECTRIC_CHERRY;
        } else {
            return null;
        }
        if (ClientZombiesData.isPowerRequired() && !ClientZombiesData.isPowerOn()) {
            return new TargetPrompt(Component.literal("You must turn on the power first"), 20);
        }
        String perkName = perkType.displayName();
        boolean alreadyOwned = ClientZombiesData.getPerkNames().stream().anyMatch(ownedName -> clientPerkNameMatches(ownedName, perkName));
        if (alreadyOwned) {
            return null;
        }
        // The cost depends on both the perk type and the number of perks already owned.
        int cost = ZombiePerkManager.getMachineCostForPerkCount(perkType, ClientZombiesData.getPerkNames().size());
        MutableComponent text = Component.literal("Press ");
        text.append(GobblegumClientHandler.getInteractKeyMessage());
        text.append(Component.literal(" to buy " + perkName + " (Cost " + cost + ")"));
        return new TargetPrompt(text, 20);
    }

    /**
     * True for a case-insensitive exact match, or when the synced name starts with the perk name
     * followed by a space. Example: "Juggernog II" matches "Juggernog", but "JuggernogX" does not.
     * A null on either side is false.
     */
    private static boolean clientPerkNameMatches(String syncedName, String perkName) {
        if (syncedName == null || perkName == null) {
            return false;
        }
        if (syncedName.equalsIgnoreCase(perkName)) {
            return true;
        }
        return syncedName.length() > perkName.length()
                && syncedName.regionMatches(true, 0, perkName, 0, perkName.length())
                && syncedName.charAt(perkName.length()) == ' ';
    }

    /**
     * Maps the six part blocks to their part. There is no prompt for other blocks or for a part
     * the player already has.
     */
    private static TargetPrompt resolveBuildablePartPrompt(Minecraft minecraft, BlockState state) {
        if (!ClientZombiesData.isGameInProgress()) {
            return null;
        }
        BuildableBenchBlock.BuildablePart part = null;
        if (state.is(ZombieModelRegistries.SHIELD_PART_1_CELL_BARS.get())) {
            part = BuildableBenchBlock.BuildablePart.SHIELD_CELL_BARS;
        } else if (state.is(ZombieModelRegistries.SHIELD_PART_2_TROLLEY.get())) {
            part = BuildableBenchBlock.BuildablePart.SHIELD_TROLLEY;
        } else if (state.is(ZombieModelRegistries.SHIELD_PART_3_CLAMP.get())) {
            part = BuildableBenchBlock.BuildablePart.SHIELD_CLAMP;
        } else if (state.is(ZombieModelRegistries.TRAMPLE_PART_1_FLOOR.get())) {
            part = BuildableBenchBlock.BuildablePart.TRAMPLE_FLOOR;
        } else if (state.is(ZombieModelRegistries.TRAMPLE_PART_2_ENGINE.get())) {
            part = BuildableBenchBlock.BuildablePart.TRAMPLE_ENGINE;
        } else if (state.is(ZombieModelRegistries.TRAMPLE_PART_3_LAUNCHER.get())) {
            part = BuildableBenchBlock.BuildablePart.TRAMPLE_LAUNCHER;
        }
        if (part == null || BuildableBenchBlock.hasPart(minecraft.player, part)) {
            return null;
        }
        MutableComponent line = Component.literal("Press ");
        line.append(GobblegumClientHandler.getInteractKeyMessage());
        line.append(Component.literal(" to pick up " + part.displayName()));
        return new TargetPrompt(line, 20);
    }

    /**
     * The wall's ammo cost is clamped at zero and used as the base. The first stack in the
     * inventory, in slot order, whose display name equals the wall's weapon name and that supports
     * reserve ammo and is not a death-machine weapon lets ZombieWeaponAmmoManager adjust that
     * base. With no such stack, the base is returned.
     */
    private static int resolveDisplayedWallBuyAmmoCost(Minecraft minecraft, ZombieWallBuyPayload.WallBuyInfo wallBuy) {
        int normalCost = Math.max(0, wallBuy.ammoCost());
        if (minecraft == null || minecraft.player == null || wallBuy.weaponItemName() == null || wallBuy.weaponItemName().isEmpty()) {
            return normalCost;
        }
        for (int slot = 0; slot < minecraft.player.getInventory().getContainerSize(); slot++) {
            ItemStack candidate = minecraft.player.getInventory().getItem(slot);
            if (candidate.isEmpty() || ZombieWeaponAmmoManager.isDeathMachineWeapon(candidate) || !ZombieWeaponAmmoManager.supportsWeaponReserve(candidate)) {
                continue;
            }
            if (TaczCompatibility.getWeaponDisplayName(candidate).equals(wallBuy.weaponItemName())) {
                return ZombieWeaponAmmoManager.getWallBuyAmmoCost(minecraft.player, candidate, normalCost);
            }
        }
        return normalCost;
    }

    /**
     * Tomahawk pickups are checked first. The second test also accepts the item display hit built
     * by resolveEffectiveHitResult. Apart from that, only item frames with wall-buy data, looked
     * up by frame UUID, give a prompt.
     */
    private static TargetPrompt resolveEntityTarget(Minecraft minecraft, EntityHitResult hit) {
        if (ZombieEquipmentManager.isTomahawkPickupInteractionEntity(hit.getEntity())
                || isRecoverableTomahawkDisplay(minecraft, hit.getEntity())) {
            MutableComponent pickupLine = Component.literal("Press ");
            pickupLine.append(GobblegumClientHandler.getInteractKeyMessage());
            pickupLine.append(Component.literal(" to pick up"));
            return new TargetPrompt(pickupLine, 20);
        }
        if (!(hit.getEntity() instanceof ItemFrame frame)) {
            return null;
        }
        ZombieWallBuyPayload.WallBuyInfo wallBuy = ClientZombiesData.getWallBuy(frame.getUUID());
        if (wallBuy == null) {
            return null;
        }

        boolean hasWeapon = wallBuy.weaponItemName() != null && !wallBuy.weaponItemName().isEmpty();
        // A wall buy with neither a weapon name nor ammo gives no prompt.
        if (!hasWeapon && !wallBuy.hasAmmo()) {
            return null;
        }

        MutableComponent weaponLine = null;
        MutableComponent ammoLine = null;
        if (hasWeapon) {
            weaponLine = Component.literal("Right click to buy ").withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(wallBuy.weaponItemName()).withStyle(ChatFormatting.GOLD))
                    .append(Component.literal(" [Cost: " + wallBuy.weaponCost() + "]").withStyle(ChatFormatting.GREEN));
        }

        if (wallBuy.hasAmmo()) {
            ammoLine = Component.literal("Left click to buy Ammo").withStyle(ChatFormatting.AQUA)
                    .append(Component.literal(" [Cost: " + resolveDisplayedWallBuyAmmoCost(minecraft, wallBuy) + "]")
                            .withStyle(ChatFormatting.AQUA));
        }

        // Wall-buy prompts use offset 14. When there is no weapon, the ammo line becomes the first
        // line.
        if (weaponLine != null) {
            return new TargetPrompt(weaponLine, ammoLine, 14);
        }
        return new TargetPrompt(ammoLine, 14);
    }
}
