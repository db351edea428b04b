/*
 * Runs the downed, revive and bleed-out flow for players in an active zombies game. A lethal hit
 * is cancelled in onIncomingDamage, and the player either goes down or, with no way back, ends the
 * game. The player is then tracked by a DownedState in DOWNED_PLAYERS. serverTick advances every
 * downed player each tick through one of four paths: a solo Quick Revive, a held self-revive kit,
 * a crouching teammate, or the bleed-out countdown, which moves the player to spectator and into
 * BLED_OUT_PLAYERS. All state lives in static maps and sets shared by the handlers;
 * highest-priority input handlers read it to block downed players and active revivers, and
 * resetAll empties it once no game is in progress.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ArrowLooseEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "pelvarix")
public final class ZombieSpectateHandler {
	private static final double REVIVE_RADIUS = 2.5D;
	/**
	 * Squared so it can be compared straight against distanceToSqr without a square root: 2.5 ×
	 * 2.5 = 6.25.
	 */
	private static final double REVIVE_RADIUS_SQUARED = REVIVE_RADIUS * REVIVE_RADIUS;
	/**
	 * One entry per downed player. Holding a key here is exactly what isDowned tests.
	 */
	private static final Map<UUID, DownedState> DOWNED_PLAYERS = new HashMap<>();
	/**
	 * Game-time tick until which all incoming damage to a revived player is cancelled. A stale
	 * entry is removed lazily, on the first damage event after it expires.
	 */
	private static final Map<UUID, Long> REVIVE_INVULNERABILITY_UNTIL = new HashMap<>();
	/**
	 * Height in blocks above the downed player's eyes where the overhead text stand is placed.
	 */
	private static final double OVERHEAD_INDICATOR_Y_OFFSET = 0.65D;
	/**
	 * Players who bled out and sit in spectator until they are respawned or the state is reset.
	 */
	private static final Set<UUID> BLED_OUT_PLAYERS = new HashSet<>();
	/**
	 * Rebuilt from empty on every tick of tickDownedPlayers. Because findReviver skips anyone
	 * already in it, one player can only count as the reviver for a single downed teammate per
	 * tick.
	 */
	private static final Set<UUID> ACTIVE_REVIVERS = new HashSet<>();
	/**
	 * Downed players currently holding the self-revive input, as reported through
	 * setSelfReviveHolding.
	 */
	private static final Set<UUID> SELF_REVIVE_HOLDING = new HashSet<>();
	/**
	 * Players whose lethal hit ended the game; their further damage is cancelled until the sets
	 * are reset.
	 */
	private static final Set<UUID> SOLO_GAME_OVER_PLAYERS = new HashSet<>();
	/**
	 * Number of characters in the text progress bar; filled plus empty always adds up to this.
	 */
	private static final int REVIVE_BAR_SEGMENTS = 16;
	/**
	 * Scoreboard tag that marks revive indicator stands, so onReviveIndicatorJoin and
	 * discardAllReviveIndicators can find them without a stored UUID.
	 */
	private static final String REVIVE_INDICATOR_TAG = "zombies_revive_indicator";

	private ZombieSpectateHandler() {
	}

	/**
	 * Stops tagged indicator stands from entering a level while no game is running, for example
	 * ones saved with a chunk and loaded again later. Cancelling the event keeps the entity from
	 * being added.
	 */
	@SubscribeEvent
	public static void onReviveIndicatorJoin(EntityJoinLevelEvent event) {
		if (event.getEntity() == null) {
			return;
		}

		if (!event.getEntity().getTags().contains(REVIVE_INDICATOR_TAG) || ZombieLobbyManager.isGameInProgress()) {
			return;
		}

		event.getEntity().discard();
		event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}

		UUID playerId = player.getUUID();
		if (!ZombieLobbyManager.isPlayerInGame(playerId) || !ZombieLobbyManager.isGameInProgress()) {
			return;
		}

		// The post-revive grace window is checked before anything else, so even a hit that would
		// otherwise be lethal does nothing during it.
		Long revivedInvulnerabilityUntil = REVIVE_INVULNERABILITY_UNTIL.get(playerId);
		if (revivedInvulnerabilityUntil != null) {
			if (player.serverLevel().getGameTime() < revivedInvulnerabilityUntil) {
				event.setCanceled(true);
				return;
			}

			REVIVE_INVULNERABILITY_UNTIL.remove(playerId);
		}

		// After game over, further hits are absorbed and health is pinned at 1 so the player does
		// not die while the game ends.
		if (SOLO_GAME_OVER_PLAYERS.contains(playerId)) {
			event.setCanceled(true);
			player.setHealth(1.0F);
			return;
		}

		// A downed player takes no damage; health is held at 1 here and again every tick in
		// maintainDownedState.
		if (isDowned(playerId)) {
			event.setCanceled(true);
			player.setHealth(1.0F);
			return;
		}

		// Bled-out players are spectators, and any damage reaching them is simply dropped.
		if (isBledOut(playerId)) {
			event.setCanceled(true);
			return;
		}

		// A hit is treated as lethal when, after armor and resistance, it would take health plus
		// absorption to zero or below. Such hits are cancelled and turned into a downed state or
		// game over, never a vanilla death.
		float amount = event.getAmount();
		// Armor and toughness are applied only when the damage type does not bypass armor,
		// mirroring how vanilla reduces damage.
		if (!event.getSource().is(DamageTypeTags.BYPASSES_ARMOR)) {
			amount = CombatRules.getDamageAfterAbsorb(player, amount, event.getSource(), player.getArmorValue(), (float) player.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
		}
		// Each Resistance level removes 5 of 25 parts. Amplifier 0 keeps 20/25 (80%) and amplifier
		// 1 keeps 60%, so 10 damage with Resistance II becomes 6.
		MobEffectInstance resistance = player.getEffect(MobEffects.DAMAGE_RESISTANCE);
		if (resistance != null && !event.getSource().is(DamageTypeTags.BYPASSES_RESISTANCE)) {
			amount = amount * (25 - (resistance.getAmplifier() + 1) * 5) / 25.0F;
		}
		// Absorption counts as health here. With health 4, absorption 2 and a final amount of 6,
		// the result is 0, which is treated as lethal.
		float remainingHealth = player.getHealth() + player.getAbsorptionAmount() - amount;
		if (remainingHealth > 0.0F) {
			return;
		}

		// The order of the checks below decides the outcome. A living teammate, grief mode, a solo
		// Quick Revive or a self-revive kit each lead to going down; only when none apply does the
		// game end.
		event.setCanceled(true);
		if (hasAnotherActiveTeammate(player)) {
			putPlayerDown(player);
			return;
		}

		// In grief mode the player goes down even when no teammate is left standing.
		if (ZombieLobbyManager.isGrief()) {
			putPlayerDown(player);
			return;
		}

		// beginSoloQuickRevive reports whether the perk took over. If it did, tickDownedPlayers
		// then follows the solo self-revive path for this player.
		if (ZombiePerkManager.beginSoloQuickRevive(player)) {
			putPlayerDown(player);
			player.sendSystemMessage(Component.literal("§bQuick Revive is reviving you."));
			return;
		}

		// Holding a kit only keeps the player downed; the revive itself happens later in
		// tickDownedPlayers while the player holds the self-revive input.
		if (hasSelfReviveKit(player)) {
			putPlayerDown(player);
			return;
		}

		// The player is added to the set before endGame is called, so any damage arriving while
		// the game winds down is absorbed by the check above.
		SOLO_GAME_OVER_PLAYERS.add(playerId);
		player.stopUsingItem();
		player.setHealth(1.0F);
		player.setAbsorptionAmount(0.0F);
		ZombiePerkManager.onPlayerFullDeath(player);
		GobblegumManager.onPlayerFullDeath(player);
		ZombieLobbyManager.endGame(player.serverLevel(), "§4[Zombies] All players have died. GAME OVER.");
	}

	/**
	 * Right-click with an item is cancelled with a FAIL result for anyone isActionBlocked reports,
	 * and any item use already under way is stopped. Running at highest priority puts this ahead
	 * of lower-priority listeners.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
		if (isActionBlocked(event.getEntity())) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.FAIL);
			event.getEntity().stopUsingItem();
		}
	}

	/**
	 * Same blocking as for item right-clicks, applied to right-clicks on blocks.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		if (isActionBlocked(event.getEntity())) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.FAIL);
			event.getEntity().stopUsingItem();
		}
	}

	/**
	 * Same blocking applied to right-clicking an entity.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
		if (isActionBlocked(event.getEntity())) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.FAIL);
			event.getEntity().stopUsingItem();
		}
	}

	/**
	 * Same blocking applied to the position-specific entity interaction event.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
		if (isActionBlocked(event.getEntity())) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.FAIL);
			event.getEntity().stopUsingItem();
		}
	}

	/**
	 * Left-click on a block has no cancellation result to set, so the event is only cancelled and
	 * item use stopped.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
		if (isActionBlocked(event.getEntity())) {
			event.setCanceled(true);
			event.getEntity().stopUsingItem();
		}
	}

	/**
	 * Stops blocked players from attacking entities.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onAttackEntity(AttackEntityEvent event) {
		if (isActionBlocked(event.getEntity())) {
			event.setCanceled(true);
			event.getEntity().stopUsingItem();
		}
	}

	/**
	 * Only server players are checked here, because this event fires for every living entity.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onStartUsingItem(LivingEntityUseItemEvent.Start event) {
		if (event.getEntity() instanceof ServerPlayer player && isActionBlocked(player)) {
			event.setCanceled(true);
			player.stopUsingItem();
		}
	}

	/**
	 * Setting the charge negative makes the bow release fire nothing, instead of cancelling the
	 * event.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onArrowLoose(ArrowLooseEvent event) {
		if (isActionBlocked(event.getEntity())) {
			event.setCharge(-1);
			event.getEntity().stopUsingItem();
		}
	}

	/**
	 * Undoes a jump the moment it starts by snapping the player back to the last ground height and
	 * giving a small downward velocity. maintainDownedState does the same each tick as a backstop.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !isDowned(player.getUUID())) {
			return;
		}

		DownedState state = DOWNED_PLAYERS.get(player.getUUID());
		if (state == null) {
			return;
		}

		Vec3 movement = player.getDeltaMovement();
		player.teleportTo(
			player.serverLevel(),
			player.getX(),
			state.lastGroundY,
			player.getZ(),
			player.getYRot(),
			player.getXRot()
		);
		player.setDeltaMovement(movement.x, -0.08D, movement.z);
		player.hasImpulse = true;
	}

	/**
	 * True for downed players and for players who are actively reviving someone. For server
	 * players, reviving is re-checked live, and a stale ACTIVE_REVIVERS entry is dropped right
	 * away instead of waiting for the next tick. Other Player instances fall back to membership in
	 * the set.
	 */
	public static boolean isActionBlocked(Player player) {
		if (player == null) {
			return false;
		}

		UUID playerId = player.getUUID();
		if (isDowned(playerId)) {
			return true;
		}

		if (player instanceof ServerPlayer serverPlayer) {
			boolean activelyReviving = isActuallyReviving(serverPlayer);
			if (!activelyReviving) {
				ACTIVE_REVIVERS.remove(playerId);
			}
			return activelyReviving;
		}

		return ACTIVE_REVIVERS.contains(playerId);
	}

	/**
	 * A player counts as reviving only if they are combat eligible and crouching, are the recorded
	 * activeReviver of some online downed player in the same level who is not themselves, and are
	 * within REVIVE_RADIUS of that player.
	 */
	private static boolean isActuallyReviving(ServerPlayer reviver) {
		if (reviver == null || !isCombatEligible(reviver) || !reviver.isShiftKeyDown()) {
			return false;
		}

		UUID reviverId = reviver.getUUID();
		for (Entry<UUID, DownedState> entry : DOWNED_PLAYERS.entrySet()) {
			DownedState state = entry.getValue();
			if (state == null || state.activeReviver == null || !state.activeReviver.equals(reviverId)) {
				continue;
			}

			ServerPlayer downedPlayer = reviver.serverLevel().getServer().getPlayerList().getPlayer(entry.getKey());
			if (downedPlayer == null || downedPlayer == reviver || downedPlayer.level() != reviver.level()) {
				continue;
			}

			if (!isDowned(downedPlayer.getUUID())) {
				continue;
			}

			if (reviver.distanceToSqr(downedPlayer) <= REVIVE_RADIUS_SQUARED) {
				return true;
			}
		}

		return false;
	}

	public static boolean isActivelyReviving(ServerPlayer reviver) {
		return isActuallyReviving(reviver);
	}

	/**
	 * Revives the player from their own downed state. If the state still names an activeReviver,
	 * revivePlayer credits that player.
	 */
	public static boolean reviveFromWisp(ServerPlayer player) {
		if (player == null) {
			return false;
		}

		DownedState state = DOWNED_PLAYERS.get(player.getUUID());
		if (state == null) {
			return false;
		}

		revivePlayer(player.serverLevel(), player, state);
		return true;
	}

	/**
	 * Outside a game, any leftover state triggers a single resetAll. Once every collection is
	 * empty, later calls return immediately.
	 */
	public static void serverTick(ServerLevel level) {
		if (!ZombieLobbyManager.isGameInProgress()) {
			if (!DOWNED_PLAYERS.isEmpty() || !BLED_OUT_PLAYERS.isEmpty() || !ACTIVE_REVIVERS.isEmpty()
				|| !SOLO_GAME_OVER_PLAYERS.isEmpty() || !REVIVE_INVULNERABILITY_UNTIL.isEmpty()) {
				resetAll(level);
			}
			return;
		}

		tickDownedPlayers(level);
		tickBledOutPlayers(level);
	}

	private static void tickDownedPlayers(ServerLevel level) {
		// Last tick's revivers are kept so syncActiveReviverClientState can send updates only to
		// players whose reviving status changed.
		Set<UUID> previousActiveRevivers = Set.copyOf(ACTIVE_REVIVERS);
		ACTIVE_REVIVERS.clear();
		// The entries are copied first because revivePlayer and bleedOutPlayer remove from
		// DOWNED_PLAYERS while the loop is running.
		for (Entry<UUID, DownedState> entry : new ArrayList<>(DOWNED_PLAYERS.entrySet())) {
			UUID playerId = entry.getKey();
			DownedState state = entry.getValue();
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
			// An offline player keeps their DownedState, and bleed-out does not count down while
			// they are away; only their indicator and revive progress are cleared.
			if (player == null) {
				discardReviveIndicator(level, state);
				state.reviveTicks = 0;
				state.activeReviver = null;
				continue;
			}

			// Players in another level are left untouched; their state advances when this is
			// called with their own level.
			if (player.level() != level) {
				continue;
			}

			maintainDownedState(player, state);
			// A solo Quick Revive takes priority over every other path and cannot be interrupted.
			// The player is listed as their own reviver, which also puts them in the indicator
			// text.
			if (ZombiePerkManager.isSoloSelfReviving(playerId)) {
				state.activeReviver = playerId;
				state.reviveTicks++;
				updateReviveIndicator(level, player, player, state, ZombiePerkManager.getSoloSelfReviveTicks());
				if (state.reviveTicks >= ZombiePerkManager.getSoloSelfReviveTicks()) {
					ZombiePerkManager.finishSoloSelfRevive(player);
					revivePlayer(level, player, state);
				}
				continue;
			}

			// The kit path resets teammate progress each tick. With a configured 5 seconds,
			// requiredTicks is 100, so after 50 held ticks the bar shows 50%.
			if (SELF_REVIVE_HOLDING.contains(playerId) && hasSelfReviveKit(player)) {
				state.activeReviver = null;
				state.reviveTicks = 0;
				state.selfReviveTicks++;
				int requiredTicks = getSelfReviveKitTicks();
				int percent = Math.min(100, (int)Math.round((state.selfReviveTicks * 100.0D) / requiredTicks));
				player.displayClientMessage(Component.literal("Self Revive Kit: " + percent + "%"), true);
				if (state.selfReviveTicks >= requiredTicks) {
					// If the kit is gone when the timer completes, the count starts again from
					// zero instead of reviving.
					if (consumeSelfReviveKit(player)) {
						SELF_REVIVE_HOLDING.remove(playerId);
						revivePlayer(level, player, state);
					} else {
						state.selfReviveTicks = 0;
					}
				}
				continue;
			}
			// Releasing the hold, or not having a kit, throws away any self-revive progress.
			state.selfReviveTicks = 0;

			ServerPlayer reviver = findReviver(level, player, state);
			if (reviver != null) {
				UUID reviverId = reviver.getUUID();
				// Revive progress belongs to one reviver: if someone else takes over, the count
				// restarts at 0.
				if (state.activeReviver != null && !state.activeReviver.equals(reviverId)) {
					state.reviveTicks = 0;
				}
				state.activeReviver = reviverId;
				ACTIVE_REVIVERS.add(reviverId);
				reviver.stopUsingItem();
				state.reviveTicks++;
				updateReviveIndicator(level, player, reviver, state, getRequiredReviveTicks(reviver));
				// The required time is recomputed from the current reviver's perk multiplier on
				// every tick. For example, 4 seconds × 0.5 = 40 ticks.
				if (state.reviveTicks >= getRequiredReviveTicks(reviver)) {
					revivePlayer(level, player, state);
				}
				continue;
			}

			// Bleed-out only counts down while nobody is reviving, so a revive pauses it but does
			// not restore the lost time.
			state.reviveTicks = 0;
			state.activeReviver = null;
			state.bleedoutTicksRemaining--;
			updateBleedoutIndicator(level, player, state);
			if (state.bleedoutTicksRemaining <= 0) {
				bleedOutPlayer(level, player, state);
			}
		}

		syncActiveReviverClientState(level, previousActiveRevivers);
	}

	private static void tickBledOutPlayers(ServerLevel level) {
		// Iterates a copy because entries may be removed inside the loop.
		for (UUID playerId : new HashSet<>(BLED_OUT_PLAYERS)) {
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
			if (player == null) {
				continue;
			}

			// A bled-out player who is no longer a spectator has been brought back some other way,
			// so their bled-out state and effects are cleared here.
			if (!player.isSpectator()) {
				BLED_OUT_PLAYERS.remove(playerId);
				removeDownedEffects(player);
				PacketDistributor.sendToPlayer(player, new ZombieDownedStatePayload(false));
				continue;
			}

			// Every 20 ticks, about once a second, the action bar reminder is re-sent.
			if (player.tickCount % 20 == 0) {
				player.displayClientMessage(Component.literal("§cYou bled out. Wait for the round to end."), true);
			}
		}
	}

	private static void putPlayerDown(ServerPlayer player) {
		UUID playerId = player.getUUID();
		// Bleed-out length is the configured ticks times the gobblegum multiplier. For example, 30
		// seconds gives 600 ticks, and a multiplier of 2 gives 1200. The current Y becomes the
		// first ground anchor.
		DownedState state = new DownedState(getConfiguredBleedoutTicks() * GobblegumManager.getBleedoutMultiplier(player), player.getY());
		DOWNED_PLAYERS.put(playerId, state);
		ZombiePlayerStats.recordPlayerDown(player);
		ZombieRoundManager.syncHud(player.serverLevel());
		// Going down clears any bled-out mark and any leftover post-revive grace window.
		BLED_OUT_PLAYERS.remove(playerId);
		REVIVE_INVULNERABILITY_UNTIL.remove(playerId);
		ZombiePerkManager.onPlayerDowned(player);
		player.stopUsingItem();
		player.setHealth(1.0F);
		player.setAbsorptionAmount(0.0F);
		player.setSprinting(false);
		player.setGlowingTag(true);
		player.fallDistance = 0.0F;
		applySlowness(player);
		PacketDistributor.sendToPlayer(player, new ZombieDownedStatePayload(true));
		player.sendSystemMessage(Component.literal("§cYou are downed, wait for a teammate to revive you"));
		String popup = player.getGameProfile().getName() + " is downed, go revive them";
		// The popup goes only to other online players on the same team who can still fight.
		for (ServerPlayer teammate : player.server.getPlayerList().getPlayers()) {
			if (teammate == player || !ZombieLobbyManager.sameTeam(teammate.getUUID(), playerId) || !isCombatEligible(teammate)) {
				continue;
			}
			PacketDistributor.sendToPlayer(teammate, new ZombiePointPopupPayload(popup));
		}
		// Enemies targeting the downed player drop that target, so they stop chasing someone who
		// cannot fight back.
		clearEnemyAggro(player.serverLevel(), player);

	}

	/**
	 * Re-applied every tick, because other code or the client may change health, sprinting,
	 * glowing or velocity in between.
	 */
	private static void maintainDownedState(ServerPlayer player, DownedState state) {
		player.stopUsingItem();
		player.setHealth(1.0F);
		player.setAbsorptionAmount(0.0F);
		player.setSprinting(false);
		player.setGlowingTag(true);
		player.fallDistance = 0.0F;
		// The anchor is only updated while the player stands on the ground, so falling lowers it
		// but jumping can never raise it.
		if (player.onGround()) {
			state.lastGroundY = player.getY();
		}
		Vec3 movement = player.getDeltaMovement();
		// The 0.02 margin allows for small vertical jitter; rising more than that while off the
		// ground triggers a snap back down.
		boolean movedAboveGroundAnchor = !player.onGround() && player.getY() > state.lastGroundY + 0.02D;
		if (movement.y > 0.0D || movedAboveGroundAnchor) {
			player.teleportTo(
				player.serverLevel(),
				player.getX(),
				state.lastGroundY,
				player.getZ(),
				player.getYRot(),
				player.getXRot()
			);
			player.setDeltaMovement(movement.x, -0.08D, movement.z);
			player.hasImpulse = true;
		}
		// A negative amplifier means slowness is turned off. Otherwise a 30-tick effect is renewed
		// every 10 ticks, or whenever it is missing, so it never runs out between renewals.
		int configuredAmplifier = getConfiguredSlownessAmplifier();
		if (configuredAmplifier < 0) {
			player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
		} else if (player.tickCount % 10 == 0 || !player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)) {
			player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, configuredAmplifier, false, false, true));
		}

	}

	/**
	 * Only players who entered or left ACTIVE_REVIVERS this tick are sent a payload. Its second
	 * flag is true while the player is downed or still reviving.
	 */
	private static void syncActiveReviverClientState(ServerLevel level, Set<UUID> previousActiveRevivers) {
		Set<UUID> changed = new HashSet<>(previousActiveRevivers);
		changed.addAll(ACTIVE_REVIVERS);
		for (UUID playerId : changed) {
			boolean wasBlocked = previousActiveRevivers.contains(playerId);
			boolean isBlocked = ACTIVE_REVIVERS.contains(playerId);
			if (wasBlocked == isBlocked) {
				continue;
			}

			ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
			if (player == null) {
				continue;
			}

			// Clears the revive progress bar left on the action bar of someone who stopped
			// reviving.
			if (wasBlocked && !isBlocked) {
				player.displayClientMessage(Component.empty(), true);
			}

			PacketDistributor.sendToPlayer(player, new ZombieDownedStatePayload(isDowned(playerId), isDowned(playerId) || isBlocked));
		}
	}

	/**
	 * The current reviver is kept while they still qualify, so a closer teammate cannot take over.
	 * Otherwise the nearest qualifying teammate within the radius is chosen. Because equal
	 * distances replace the current pick, a tie goes to the later player in the list, and a player
	 * exactly 2.5 blocks away is still accepted.
	 */
	private static ServerPlayer findReviver(ServerLevel level, ServerPlayer downedPlayer, DownedState state) {
		if (state.activeReviver != null) {
			ServerPlayer existing = level.getServer().getPlayerList().getPlayer(state.activeReviver);
			if (existing != null && existing != downedPlayer && existing.level() == level && isCombatEligible(existing)
				&& ZombieLobbyManager.sameTeam(existing.getUUID(), downedPlayer.getUUID()) && existing.isShiftKeyDown()
				&& !ACTIVE_REVIVERS.contains(existing.getUUID())
				&& existing.distanceToSqr(downedPlayer) <= REVIVE_RADIUS_SQUARED) {
				return existing;
			}
		}

		ServerPlayer nearest = null;
		double nearestDistance = REVIVE_RADIUS_SQUARED;
		for (ServerPlayer candidate : level.getServer().getPlayerList().getPlayers()) {
			if (candidate == downedPlayer || candidate.level() != level || !isCombatEligible(candidate)
				|| !ZombieLobbyManager.sameTeam(candidate.getUUID(), downedPlayer.getUUID())
				|| !candidate.isShiftKeyDown() || ACTIVE_REVIVERS.contains(candidate.getUUID())) {
				continue;
			}

			double distance = candidate.distanceToSqr(downedPlayer);
			if (distance > nearestDistance) {
				continue;
			}

			nearest = candidate;
			nearestDistance = distance;
		}

		return nearest;
	}

	private static void updateReviveIndicator(ServerLevel level, ServerPlayer downedPlayer, ServerPlayer reviver, DownedState state, int requiredTicks) {
		// Clamped to at least 1 so the countdown and bar never divide by zero. With 80 required
		// and 20 done, 60 ticks remain, shown as 3.0s, and the bar has 4 of 16 cells filled.
		requiredTicks = Math.max(1, requiredTicks);
		int remainingTicks = Math.max(0, requiredTicks - state.reviveTicks);
		double remainingSeconds = remainingTicks / 20.0D;
		String progressBar = createProgressBar(state.reviveTicks, requiredTicks);
		String countdown = String.format(Locale.ROOT, "%.1fs", remainingSeconds);
		String overheadText = "§aReviving " + progressBar + " §f" + countdown + " §e| Bleedout paused";

		ArmorStand indicator = getOrCreateReviveIndicator(level, state);
		if (indicator != null) {
			indicator.teleportTo(downedPlayer.getX(), downedPlayer.getEyeY() + OVERHEAD_INDICATOR_Y_OFFSET, downedPlayer.getZ());
			indicator.setCustomName(Component.literal(overheadText));
			indicator.setCustomNameVisible(true);
		}

		reviver.displayClientMessage(Component.literal("§aReviving " + progressBar + " §f" + countdown), true);

		downedPlayer.displayClientMessage(Component.literal("§eBeing revived " + progressBar + " §f" + countdown), true);
		// Particles are spawned only every fifth revive tick.
		if (state.reviveTicks % 5 == 0) {
			level.sendParticles(ParticleTypes.HAPPY_VILLAGER, downedPlayer.getX(), downedPlayer.getY() + 1.0D, downedPlayer.getZ(), 2, 0.35D, 0.45D, 0.35D, 0.01D);
		}
	}

	/**
	 * The countdown text is shown both over the player's head and on their own action bar; a
	 * negative tick count is shown as 0.0s.
	 */
	private static void updateBleedoutIndicator(ServerLevel level, ServerPlayer downedPlayer, DownedState state) {
		double remainingSeconds = Math.max(0, state.bleedoutTicksRemaining) / 20.0D;
		String countdown = String.format(Locale.ROOT, "%.1fs", remainingSeconds);
		ArmorStand indicator = getOrCreateReviveIndicator(level, state);
		if (indicator != null) {
			indicator.teleportTo(downedPlayer.getX(), downedPlayer.getEyeY() + OVERHEAD_INDICATOR_Y_OFFSET, downedPlayer.getZ());
			indicator.setCustomName(Component.literal("§cBleedout: §f" + countdown));
			indicator.setCustomNameVisible(true);
		}
		downedPlayer.displayClientMessage(Component.literal("§cBleedout: §f" + countdown), true);
	}

	private static String createProgressBar(int currentTicks, int requiredTicks) {
		// Progress is clamped to the range 0 to 1, and a non-positive required count is shown as
		// full. For example, 5 of 20 ticks is 0.25, times 16 gives 4 filled and 12 empty.
		double progress = requiredTicks <= 0 ? 1.0D : Math.max(0.0D, Math.min(1.0D, (double)currentTicks / (double)requiredTicks));
		int filled = (int)Math.round(progress * REVIVE_BAR_SEGMENTS);
		int empty = REVIVE_BAR_SEGMENTS - filled;
		return "§a[" + "█".repeat(filled) + "§8" + "░".repeat(empty) + "§a]";
	}

	/**
	 * Reuses the stand recorded in the state while it still exists and is alive. Otherwise a new
	 * one is created and its UUID stored. Null means no indicator could be placed this tick, and
	 * the next tick tries again.
	 */
	private static ArmorStand getOrCreateReviveIndicator(ServerLevel level, DownedState state) {
		if (state.indicatorEntityId != null) {
			Entity existing = level.getEntity(state.indicatorEntityId);
			if (existing instanceof ArmorStand armorStand && armorStand.isAlive()) {
				return armorStand;
			}
		}

		ArmorStand armorStand = EntityType.ARMOR_STAND.create(level);
		if (armorStand == null) {
			return null;
		}

		// The marker, invisible, small and no-gravity flags are set by writing them into the
		// stand's saved data and loading it back.
		CompoundTag tag = armorStand.saveWithoutId(new CompoundTag());
		tag.putBoolean("Invisible", true);
		tag.putBoolean("Marker", true);
		tag.putBoolean("Small", true);
		tag.putBoolean("NoGravity", true);
		armorStand.load(tag);
		armorStand.setInvulnerable(true);
		armorStand.setSilent(true);
		armorStand.setCustomNameVisible(true);
		armorStand.addTag(REVIVE_INDICATOR_TAG);
		// The spawn can fail, for example when onReviveIndicatorJoin cancels it because no game is
		// in progress. In that case no UUID is stored.
		if (!level.addFreshEntity(armorStand)) {
			return null;
		}

		state.indicatorEntityId = armorStand.getUUID();
		return armorStand;
	}

	/**
	 * Instant revive with no distance check and no timer. It replaces any current reviver, who is
	 * dropped from ACTIVE_REVIVERS, and the caller is recorded so revivePlayer credits them.
	 */
	public static boolean reviveFromFieldUpgrade(ServerPlayer reviver, ServerPlayer target) {
		if (reviver == null || target == null || !ZombieLobbyManager.sameTeam(reviver.getUUID(), target.getUUID())
			|| reviver.level() != target.level()) {
			return false;
		}

		DownedState state = DOWNED_PLAYERS.get(target.getUUID());
		if (state == null) {
			return false;
		}

		if (state.activeReviver != null && !state.activeReviver.equals(reviver.getUUID())) {
			ACTIVE_REVIVERS.remove(state.activeReviver);
		}
		state.activeReviver = reviver.getUUID();
		revivePlayer(target.serverLevel(), target, state);
		return true;
	}

	private static void revivePlayer(ServerLevel level, ServerPlayer player, DownedState state) {
		// Bookkeeping is cleared before the player is restored, so during the calls that follow
		// the player no longer counts as downed.
		discardReviveIndicator(level, state);
		DOWNED_PLAYERS.remove(player.getUUID());
		SELF_REVIVE_HOLDING.remove(player.getUUID());
		if (state.activeReviver != null) {
			ACTIVE_REVIVERS.remove(state.activeReviver);
		}
		player.setGameMode(GameType.SURVIVAL);
		player.setHealth(player.getMaxHealth());
		player.setAbsorptionAmount(0.0F);
		player.fallDistance = 0.0F;
		// The grace window is set as an absolute game time. For example, 2 seconds means the
		// current time plus 40 ticks; a value of 0 removes any window.
		int invulnerabilityTicks = getConfiguredReviveInvulnerabilityTicks();
		if (invulnerabilityTicks > 0) {
			REVIVE_INVULNERABILITY_UNTIL.put(player.getUUID(), level.getGameTime() + invulnerabilityTicks);
		} else {
			REVIVE_INVULNERABILITY_UNTIL.remove(player.getUUID());
		}
		removeDownedEffects(player);
		PacketDistributor.sendToPlayer(player, new ZombieDownedStatePayload(false));
		player.displayClientMessage(Component.empty(), true);
		player.sendSystemMessage(Component.literal("§a[Zombies] You have been revived!"));

		// The reviver is looked up after the revive, and stats and bonuses apply only if they are
		// still online.
		ServerPlayer reviver = state.activeReviver == null ? null : level.getServer().getPlayerList().getPlayer(state.activeReviver);
		if (reviver != null) {
			ZombiePlayerStats.recordPlayerRevive(reviver);
			ZombieAugmentManager.onTeammateRevived(reviver, player);
			GobblegumManager.onTeammateRevived(reviver, player);
			reviver.displayClientMessage(Component.literal("§aRevive complete"), true);
		}
		ZombieRoundManager.syncHud(level);
	}

	/**
	 * Bleeds out a downed player: the downed state ends, the player is marked in the lobby,
	 * inventory is handled and the player becomes a spectator.
	 */
	private static void bleedOutPlayer(ServerLevel level, ServerPlayer player, DownedState state) {
		discardReviveIndicator(level, state);
		DOWNED_PLAYERS.remove(player.getUUID());
		SELF_REVIVE_HOLDING.remove(player.getUUID());
		if (state.activeReviver != null) {
			ACTIVE_REVIVERS.remove(state.activeReviver);
		}
		BLED_OUT_PLAYERS.add(player.getUUID());
		REVIVE_INVULNERABILITY_UNTIL.remove(player.getUUID());
		ZombieLobbyManager.markDowned(player.getUUID());
		removeDownedEffects(player);
		player.stopUsingItem();
		player.setHealth(player.getMaxHealth());
		// The Healing Aura inventory is captured before any clearing below, so a later necromancy
		// revive can restore the pre-bleed-out items.
		FieldUpgradeManager.captureHealingAuraDeathInventory(player);
		// The return value reports whether Arms Grace kept the inventory; it only changes the
		// message sent below.
		boolean armsGracePreservedInventory = GobblegumManager.onPlayerFullDeath(player);
		ZombiePerkManager.onPlayerFullDeath(player);
		ZombieExplosiveManager.clearPlayerTrampleSteamOnFullDeath(player);
		// Without keep-inventory the items are cleared here, and respawnBledOutPlayer hands out a
		// starter kit later.
		if (!ZombiesConfig.INSTANCE.keepInventoryBetweenRounds.get()) {
			ZombieStarterKitManager.clearInventory(player);
		}
		if (armsGracePreservedInventory) {
			player.sendSystemMessage(Component.literal("§bArms Grace saved your weapons for the next round."));
		}
		player.setGameMode(GameType.SPECTATOR);
		PacketDistributor.sendToPlayer(player, new ZombieDownedStatePayload(false));
		player.displayClientMessage(Component.empty(), true);
		// If an impatient respawn triggers, the bled-out messages to the player and team are
		// skipped.
		if (GobblegumManager.tryTriggerImpatientRespawn(player)) {
			return;
		}
		player.sendSystemMessage(Component.literal("§4[Zombies] You bled out. Wait for the round to end."));

		String message = "§c[Zombies] " + player.getGameProfile().getName() + " bled out.";
		for (ServerPlayer teammate : level.getServer().getPlayerList().getPlayers()) {
			if (ZombieLobbyManager.isPlayerInGame(teammate.getUUID())) {
				teammate.sendSystemMessage(Component.literal(message));
			}
		}
	}

	public static void respawnBledOutEarly(ServerPlayer player) {
		respawnBledOutPlayer(player, false);
	}

	/**
	 * Respawns a bled-out player first and then, when a snapshot is given, replaces whatever the
	 * respawn handed out with the saved inventory. A partial restore is logged and the revive
	 * still counts as done.
	 */
	public static boolean reviveBledOutFromFieldUpgrade(ServerPlayer target, ZombieInventorySnapshot snapshot) {
		if (target == null || !isBledOut(target.getUUID())) {
			return false;
		}
		respawnBledOutPlayer(target, false);
		if (snapshot != null) {
			ZombieStarterKitManager.clearInventory(target);
			ZombieInventorySnapshot.OperationResult restored = snapshot.restoreAndVerify(target);
			if (!restored.success()) {
				PelvaRix.LOGGER.warn("Healing Aura Necromancy could not fully restore {}'s inventory: {}", target.getGameProfile().getName(), restored.message());
			}
			ZombieWeaponAmmoManager.scheduleHeldTaczGunRefresh(target);
		}
		target.displayClientMessage(Component.empty(), true);
		ZombieRoundManager.syncHud(target.serverLevel());
		return true;
	}

	public static void reviveBledOutAtRoundEnd(ServerPlayer player) {
		respawnBledOutPlayer(player, true);
	}

	/**
	 * Shared by the early, field-upgrade and round-end respawns; roundEndRespawn only decides
	 * whether the welcome-back message is sent.
	 */
	private static void respawnBledOutPlayer(ServerPlayer player, boolean roundEndRespawn) {
		if (player == null) {
			return;
		}

		UUID playerId = player.getUUID();
		BLED_OUT_PLAYERS.remove(playerId);
		DOWNED_PLAYERS.remove(playerId);
		REVIVE_INVULNERABILITY_UNTIL.remove(playerId);
		ZombieLobbyManager.unmarkDowned(playerId);

		player.setGameMode(GameType.SURVIVAL);
		player.setHealth(player.getMaxHealth());
		player.setAbsorptionAmount(0.0F);
		player.fallDistance = 0.0F;
		removeDownedEffects(player);

		String activeMap = ZombieMapManager.getActiveMap();
		// With no active map, no spawn is looked up and the player is left where they are.
		BlockPos spawnPos = activeMap.isEmpty() ? null : ZombieMapManager.getMapSpawn(activeMap);
		if (spawnPos != null) {
			// The target is the map spawn in the overworld, centred on the block by adding 0.5 to
			// X and Z.
			player.teleportTo(player.server.overworld(), spawnPos.getX() + 0.5D, spawnPos.getY(), spawnPos.getZ() + 0.5D, player.getYRot(), player.getXRot());
		}

		// Arms Grace restoration takes precedence. The starter kit is used only when it did not
		// apply and keep-inventory is off; with keep-inventory on, the inventory is left as it is.
		boolean restoredByArmsGrace = GobblegumManager.restoreArmsGraceInventory(player);
		if (!restoredByArmsGrace && !ZombiesConfig.INSTANCE.keepInventoryBetweenRounds.get()) {
			ZombieStarterKitManager.replaceInventoryWithStarterKit(player, activeMap);
		}
		ZombieWeaponAmmoManager.scheduleHeldTaczGunRefresh(player);
		PacketDistributor.sendToPlayer(player, new ZombieDownedStatePayload(false, false));
		player.displayClientMessage(Component.empty(), true);
		ZombieRoundManager.syncHud(player.serverLevel());
		if (roundEndRespawn) {
			player.sendSystemMessage(Component.literal("§a[Zombies] You are back for the next round!"));
		}
	}
	/**
	 * Drops every trace of this player from all collections. If they were downed, their indicator
	 * is removed and their reviver released.
	 */
	public static void removePlayerState(ServerLevel level, ServerPlayer player) {
		DownedState state = DOWNED_PLAYERS.remove(player.getUUID());
		if (state != null) {
			discardReviveIndicator(level, state);
			if (state.activeReviver != null) {
				ACTIVE_REVIVERS.remove(state.activeReviver);
			}
		}
		BLED_OUT_PLAYERS.remove(player.getUUID());
		ACTIVE_REVIVERS.remove(player.getUUID());
		SELF_REVIVE_HOLDING.remove(player.getUUID());
		SOLO_GAME_OVER_PLAYERS.remove(player.getUUID());
		REVIVE_INVULNERABILITY_UNTIL.remove(player.getUUID());
		removeDownedEffects(player);
		PacketDistributor.sendToPlayer(player, new ZombieDownedStatePayload(false));
	}

	/**
	 * Finds tagged stands in every loaded level, including ones no DownedState still points to.
	 * They are gathered first and discarded afterwards, so the entity collection is not changed
	 * while it is being walked.
	 */
	private static void discardAllReviveIndicators(ServerLevel sourceLevel) {
		if (sourceLevel == null || sourceLevel.getServer() == null) {
			return;
		}
		for (ServerLevel loadedLevel : sourceLevel.getServer().getAllLevels()) {
			ArrayList<Entity> indicators = new ArrayList<>();
			for (Entity entity : loadedLevel.getAllEntities()) {
				if (entity == null || !entity.getTags().contains(REVIVE_INDICATOR_TAG)) {
					continue;
				}
				indicators.add(entity);
			}
			for (Entity entity : indicators) {
				entity.discard();
			}
		}
	}

	/**
	 * Discards all indicators, puts affected spectators back into survival, sends the not-downed
	 * payload to every tracked online player, and then empties each collection. Offline players
	 * get no payload.
	 */
	public static void resetAll(ServerLevel level) {
		discardAllReviveIndicators(level);
		for (DownedState state : new ArrayList<>(DOWNED_PLAYERS.values())) {
			discardReviveIndicator(level, state);
		}
		for (UUID playerId : new HashSet<>(DOWNED_PLAYERS.keySet())) {
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
			if (player == null) {
				continue;
			}
			removeDownedEffects(player);
			// Only spectators are switched, so players already in survival keep their game mode.
			if (player.isSpectator()) {
				player.setGameMode(GameType.SURVIVAL);
			}
			PacketDistributor.sendToPlayer(player, new ZombieDownedStatePayload(false));
		}
		for (UUID playerId : new HashSet<>(BLED_OUT_PLAYERS)) {
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
			if (player == null) {
				continue;
			}
			removeDownedEffects(player);
			if (player.isSpectator()) {
				player.setGameMode(GameType.SURVIVAL);
			}
			PacketDistributor.sendToPlayer(player, new ZombieDownedStatePayload(false));
		}
		for (UUID playerId : new HashSet<>(ACTIVE_REVIVERS)) {
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
			if (player == null) {
				continue;
			}
			PacketDistributor.sendToPlayer(player, new ZombieDownedStatePayload(false, false));
		}
		DOWNED_PLAYERS.clear();
		BLED_OUT_PLAYERS.clear();
		ACTIVE_REVIVERS.clear();
		SELF_REVIVE_HOLDING.clear();
		SOLO_GAME_OVER_PLAYERS.clear();
		REVIVE_INVULNERABILITY_UNTIL.clear();
	}

	public static boolean isDowned(UUID playerId) {
		return DOWNED_PLAYERS.containsKey(playerId);
	}

	public static boolean isBledOut(UUID playerId) {
		return BLED_OUT_PLAYERS.contains(playerId);
	}

	/**
	 * Eligible means in the lobby's game while a game runs, alive, not a spectator, and neither
	 * downed nor bled out. Both revivers and the players who receive downed popups must pass this.
	 */
	public static boolean isCombatEligible(ServerPlayer player) {
		return ZombieLobbyManager.isPlayerInGame(player.getUUID())
			&& ZombieLobbyManager.isGameInProgress()
			&& player.isAlive()
			&& !player.isSpectator()
			&& !isDowned(player.getUUID())
			&& !isBledOut(player.getUUID());
	}
	/**
	 * Called when the self-revive input changes. Releasing the input, or failing any check, clears
	 * the hold and its progress. Holding is refused while a solo Quick Revive runs or when no kit
	 * is carried.
	 */
	public static void setSelfReviveHolding(ServerPlayer player, boolean holding) {
		if (player == null) {
			return;
		}
		UUID playerId = player.getUUID();
		DownedState state = DOWNED_PLAYERS.get(playerId);
		if (!holding || !ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(playerId) || state == null || !isDowned(playerId)) {
			SELF_REVIVE_HOLDING.remove(playerId);
			if (state != null) {
				state.selfReviveTicks = 0;
			}
			return;
		}
		if (ZombiePerkManager.isSoloSelfReviving(playerId) || !hasSelfReviveKit(player)) {
			SELF_REVIVE_HOLDING.remove(playerId);
			state.selfReviveTicks = 0;
			return;
		}
		// Starting to hold cancels any teammate revive in progress, so the two paths never run at
		// once.
		SELF_REVIVE_HOLDING.add(playerId);
		state.activeReviver = null;
		state.reviveTicks = 0;
	}

	/**
	 * Checks every slot of the player inventory container for the kit item.
	 */
	public static boolean hasSelfReviveKit(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			if (player.getInventory().getItem(slot).is(ZombieModelRegistries.SELFRVIVE_ITEM.get())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes one kit from the first slot that holds one and pushes the inventory change to the
	 * client. Returns false when no kit is found.
	 */
	private static boolean consumeSelfReviveKit(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (!stack.is(ZombieModelRegistries.SELFRVIVE_ITEM.get())) {
				continue;
			}
			stack.shrink(1);
			if (stack.isEmpty()) {
				player.getInventory().setItem(slot, ItemStack.EMPTY);
			}
			player.getInventory().setChanged();
			player.inventoryMenu.broadcastChanges();
			return true;
		}
		return false;
	}

	/**
	 * Configured seconds to ticks, with at least 1. For example, 3.5 seconds gives 70 ticks.
	 */
	private static int getSelfReviveKitTicks() {
		return Math.max(1, (int)Math.round(ZombiesConfig.INSTANCE.selfReviveKitUseSeconds.get() * 20.0D));
	}

	/**
	 * True if any other online player on the same team in this game is alive, not a spectator, and
	 * neither downed nor bled out.
	 */
	private static boolean hasAnotherActiveTeammate(ServerPlayer referencePlayer) {
		if (referencePlayer == null) {
			return false;
		}

		for (ServerPlayer candidate : referencePlayer.server.getPlayerList().getPlayers()) {
			UUID candidateId = candidate.getUUID();
			if (candidateId.equals(referencePlayer.getUUID()) || !ZombieLobbyManager.isPlayerInGame(candidateId)
				|| !ZombieLobbyManager.sameTeam(referencePlayer.getUUID(), candidateId)) {
				continue;
			}

			if (candidate.isSpectator() || !candidate.isAlive() || isDowned(candidateId) || isBledOut(candidateId)) {
				continue;
			}

			return true;
		}

		return false;
	}

	/**
	 * Counts online players the lobby lists as being in the game.
	 */
	private static int countConnectedPlayersInGame(ServerPlayer referencePlayer) {
		int count = 0;
		for (ServerPlayer player : referencePlayer.server.getPlayerList().getPlayers()) {
			if (ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Gives the first slowness when the player goes down; maintainDownedState keeps renewing it
	 * after that.
	 */
	private static void applySlowness(ServerPlayer player) {
		int amplifier = getConfiguredSlownessAmplifier();
		if (amplifier < 0) {
			return;
		}
		player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, amplifier, false, false, true));
	}

	/**
	 * The config holds a 1-based level and the effect uses a 0-based amplifier, so level 1 becomes
	 * amplifier 0. A level of 0 or less gives -1, which turns slowness off.
	 */
	private static int getConfiguredSlownessAmplifier() {
		int level = ZombiesConfig.INSTANCE.downedSlownessLevel.get();
		return level <= 0 ? -1 : level - 1;
	}

	/**
	 * Seconds × perk multiplier × 20, rounded, with at least 1. For example, 5 s × 0.5 gives 50
	 * ticks.
	 */
	private static int getRequiredReviveTicks(ServerPlayer reviver) {
		return Math.max(
			1,
			(int)Math.round(
				ZombiesConfig.INSTANCE.reviveTimeSeconds.get()
					* ZombiePerkManager.getReviveTimeMultiplier(reviver)
					* 20.0D
			)
		);
	}

	/**
	 * Configured seconds × 20 with no rounding; for example, 30 seconds gives 600 ticks. Never
	 * below 1.
	 */
	private static int getConfiguredBleedoutTicks() {
		return Math.max(1, ZombiesConfig.INSTANCE.bleedoutTimeSeconds.get() * 20);
	}

	/**
	 * Rounded to ticks and clamped at 0; 0 means no grace window after a revive.
	 */
	private static int getConfiguredReviveInvulnerabilityTicks() {
		return Math.max(0, (int) Math.round(ZombiesConfig.INSTANCE.reviveInvulnerabilitySeconds.get() * 20.0D));
	}

	private static void removeDownedEffects(ServerPlayer player) {
		player.setGlowingTag(false);
		player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
	}

	/**
	 * Only enemies in the round manager's snapshot are checked. Wolves also lose their persistent
	 * anger, so they do not pick the player again straight away.
	 */
	private static void clearEnemyAggro(ServerLevel level, ServerPlayer downedPlayer) {
		for (LivingEntity roundEnemy : ZombieRoundManager.getActiveRoundEnemiesSnapshot(level)) {
			if (roundEnemy instanceof Mob mob && mob.getTarget() == downedPlayer) {
				mob.setTarget(null);
				mob.getNavigation().stop();
				if (mob instanceof Wolf wolf) {
					wolf.setPersistentAngerTarget(null);
					wolf.setRemainingPersistentAngerTime(0);
				}
			}
		}
	}

	/**
	 * The stored UUID is cleared even when the entity can no longer be found, so the next
	 * indicator call creates a new stand.
	 */
	private static void discardReviveIndicator(ServerLevel level, DownedState state) {
		if (state.indicatorEntityId == null) {
			return;
		}
		Entity entity = level.getEntity(state.indicatorEntityId);
		if (entity != null) {
			entity.discard();
		}
		state.indicatorEntityId = null;
	}

	/**
	 * Per-player state while downed. Bleed-out, teammate revive and self-revive each have their
	 * own tick counter; activeReviver names who is being credited, and lastGroundY is the height
	 * the player is held at.
	 */
	private static final class DownedState {
		private int bleedoutTicksRemaining;
		private int reviveTicks;
		private int selfReviveTicks;
		private UUID activeReviver;
		private UUID indicatorEntityId;
		private double lastGroundY;

		private DownedState(int bleedoutTicksRemaining, double lastGroundY) {
			this.bleedoutTicksRemaining = bleedoutTicksRemaining;
			this.lastGroundY = lastGroundY;
		}
	}
}
