/*
 * Runs the local player's slide on the client and decides which players draw in the slide pose.
 * Each client tick, a fresh crouch press while sprinting on the ground starts a slide, and later
 * ticks drive horizontal velocity along a stored direction, applying friction, slope momentum and
 * speed caps until a stop condition fires. Starts and stops are sent to the server, which sends
 * back settings, per-player slide state and forced slides through the public apply methods. Two
 * UUID sets are shared with the render hooks: one picks who gets the lowered, leaning pose, and
 * one keeps that pose after a slide while the player still crouches. The camera eye height also
 * drops during a slide and eases back up over six ticks afterward.
 */
package com.pelvarix;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ZombieSlideClientHandler {
	private static final double DIRECTION_EPSILON = 0.000001d;
	private static final double TERRAIN_EPSILON = 0.035d;
	private static final double WALL_MIN_HORIZONTAL_MOVEMENT = 0.025d;
	private static final double STEER_BLEND = 0.08d;
	/**
	 * About 0.4226: a requested direction more than 65 degrees away from the slide's initial
	 * direction cancels the slide.
	 */
	private static final double CANCEL_DIRECTION_DOT = Math.cos(Math.toRadians(65.0d));
	private static final double SLIDE_RENDER_DROP = 0.50d;
	private static final double SLIDE_CAMERA_EYE_HEIGHT = 1.09d;
	private static final double STANDING_CAMERA_EYE_HEIGHT = 1.62d;
	private static final int CAMERA_EXIT_TRANSITION_TICKS = 6;
	/**
	 * Body pitch in radians, roughly -21.8 degrees.
	 */
	private static final float SLIDE_BODY_LEAN = -0.38f;
	/**
	 * While no settings have arrived, the request is resent every 20 ticks; once they arrive, it
	 * is refreshed every 100 ticks.
	 */
	private static final int SETTINGS_REQUEST_RETRY_TICKS = 20;
	private static final int SETTINGS_REFRESH_TICKS = 100;

	/**
	 * True only while the local player is in a slide; every per-tick slide step depends on it.
	 */
	private static boolean sliding;
	/**
	 * Crouch key state from the previous tick, so that a slide starts only on a fresh press and
	 * not while the key is held.
	 */
	private static boolean crouchWasDown;
	private static boolean slideDuringZombiesGamesEnabled = true;
	private static boolean slideOutsideZombiesGamesEnabled = false;
	private static boolean settingsReceived;
	private static int settingsRequestCooldown;
	/**
	 * Players shown as sliding: the local player is added when a slide starts, and other players
	 * are added through applySlideState.
	 */
	private static final Set<UUID> SLIDING_PLAYERS = new HashSet<>();
	/**
	 * Players whose slide has ended but who keep the slide pose until isSlideVisualPose first sees
	 * them out of the crouching pose.
	 */
	private static final Set<UUID> SLIDE_EXIT_VISUAL_GRACE = new HashSet<>();
	private static double slideDirectionX;
	private static double slideDirectionZ;
	/**
	 * Unit direction fixed at slide start; steering always blends from this, never from the
	 * already steered direction.
	 */
	private static double slideInitialDirectionX;
	private static double slideInitialDirectionZ;
	private static double slideSpeed;
	/**
	 * Speed at slide start; it is the basis for the per-slide speed cap and is zero when no slide
	 * is active.
	 */
	private static double slideStartSpeed;
	private static int slideTicks;
	/**
	 * Position at the end of the previous slide tick, used to measure vertical drop and horizontal
	 * progress.
	 */
	private static double lastSlideX;
	private static double lastSlideY;
	private static double lastSlideZ;
	private static int downhillGraceTicks;
	private static int cameraExitTicksRemaining;

	private ZombieSlideClientHandler()
	{
	}

	/**
	 * Order matters: settings polling and the camera countdown run before the input checks, and
	 * the crouch edge state is saved on every path that returns.
	 */
	public static void onClientTick(ClientTickEvent.Post event)
	{
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft.player;
		// Leaving a world clears all slide state and settings, so the next world starts from
		// defaults and sends a settings request at once.
		if (player == null || minecraft.level == null) {
			resetState();
			return;
		}

		requestSettingsIfNeeded();
		// The exit transition counts down only once the slide is over, so a new slide that sets
		// the counter to zero cuts it short.
		if (!sliding && cameraExitTicksRemaining > 0) {
			cameraExitTicksRemaining--;
		}

		boolean crouchDown = minecraft.options.keyShift.isDown();
		if (!canUseSlide(minecraft, player)) {
			// Ends the slide without clearing the crouch key but still tells the server, for
			// example when a screen opens.
			if (sliding) {
				stopSlide(minecraft, player, false, true);
			}
			crouchWasDown = crouchDown;
			return;
		}

		if (sliding) {
			boolean jumpDown = minecraft.options.keyJump.isDown();
			// Jumping cancels the slide before the slide tick can push the player forward again.
			if (jumpDown) {
				stopSlide(minecraft, player, true, true);
				crouchWasDown = minecraft.options.keyShift.isDown();
				return;
			}
			tickSlide(minecraft, player);
			crouchWasDown = minecraft.options.keyShift.isDown();
			return;
		}

		// Needs crouch to go from up to down this tick, so holding crouch through a sprint never
		// starts a slide.
		if (crouchDown && !crouchWasDown && player.isSprinting() && player.onGround() && !player.isPassenger()) {
			beginSlide(minecraft, player);
		}

		// Read after beginSlide, which may have cleared the key, so a slide that just started
		// stores false here.
		crouchWasDown = minecraft.options.keyShift.isDown();
	}

	public static void onRenderPlayerPre(RenderPlayerEvent.Pre event)
	{
		// Players in the exit grace period are lowered as well, so the render drop matches the
		// third-person pose.
		if (!(event.getEntity() instanceof AbstractClientPlayer player) || !isSlideVisualPose(player)) {
			return;
		}

		// Lower the whole rendered player while in the slide pose.
		event.getPoseStack().translate(0.0d, -SLIDE_RENDER_DROP, 0.0d);
	}

	/**
	 * Poses the model in model pixel units. The torso is 12 long and the shoulders sit 2 below the
	 * top of the body. Without a TaCZ gun, the hip is pinned at y 12, z 0 and the torso pivots
	 * about it: cos(-0.38) is about 0.929 and sin is about -0.371, giving a body top at y about
	 * 0.86 and z about 4.45. With a gun, the body is instead hung from the arms' current shoulder
	 * point so that the gun arms stay where the gun pose left them.
	 */
	public static void applyThirdPersonSlidePose(AbstractClientPlayer player, PlayerModel<?> model)
	{
		if (model == null || !isSlideVisualPose(player)) {
			return;
		}

		float lean = SLIDE_BODY_LEAN;
		boolean holdingTaczGun = TaczCompatibility.isTaczGun(player.getMainHandItem())
				|| TaczCompatibility.isTaczGun(player.getOffhandItem());

		float cosine = (float) Math.cos(lean);
		float sine = (float) Math.sin(lean);
		float torsoLength = 12.0f;
		float shoulderOffsetFromBodyTop = 2.0f;
		float hipY;
		float hipZ;

		if (holdingTaczGun) {
			// Anchor the leaning body to the current arm attachment points.
			float shoulderY = (model.rightArm.y + model.leftArm.y) * 0.5f;
			float shoulderZ = (model.rightArm.z + model.leftArm.z) * 0.5f;
			model.body.y = shoulderY - shoulderOffsetFromBodyTop * cosine;
			model.body.z = shoulderZ - shoulderOffsetFromBodyTop * sine;
			model.body.xRot = lean;
			hipY = model.body.y + torsoLength * cosine;
			hipZ = model.body.z + torsoLength * sine;
		} else {
			hipY = torsoLength;
			hipZ = 0.0f;
			model.body.y = hipY - torsoLength * cosine;
			model.body.z = hipZ - torsoLength * sine;
			model.body.xRot = lean;
		}

		// The head sits on the top of the leaned body; its pitch is nudged relative to whatever
		// pitch it already had.
		model.head.y = model.body.y;
		model.head.z = model.body.z;
		model.head.xRot += -0.057f;

		if (!holdingTaczGun) {
			// Vanilla support arms; left untouched while a TaCZ gun is held.
			float shoulderYOffset = shoulderOffsetFromBodyTop * cosine;
			float shoulderZOffset = shoulderOffsetFromBodyTop * sine;
			model.rightArm.y = model.body.y + shoulderYOffset;
			model.rightArm.z = model.body.z + shoulderZOffset;
			model.leftArm.y = model.body.y + shoulderYOffset;
			model.leftArm.z = model.body.z + shoulderZOffset;
			model.rightArm.xRot = 0.82f;
			model.rightArm.yRot = 0.18f;
			model.rightArm.zRot = 0.12f;
			model.leftArm.xRot = -1.08f;
			model.leftArm.yRot = -0.16f;
			model.leftArm.zRot = -0.08f;
		}

		// Legs trail flat from the hips.
		float flatLegRotation = (float) -Math.PI / 2.0f;
		model.rightLeg.y = hipY;
		model.rightLeg.z = hipZ;
		model.rightLeg.xRot = flatLegRotation;
		model.rightLeg.yRot = 0.1f;
		model.rightLeg.zRot = 0.0f;
		model.leftLeg.y = hipY;
		model.leftLeg.z = hipZ;
		model.leftLeg.xRot = flatLegRotation;
		model.leftLeg.yRot = -0.1f;
		model.leftLeg.zRot = 0.0f;

		// The outer skin layers copy their base parts so that they follow the new pose.
		model.hat.copyFrom(model.head);
		model.jacket.copyFrom(model.body);
		model.rightPants.copyFrom(model.rightLeg);
		model.leftPants.copyFrom(model.leftLeg);
		model.rightSleeve.copyFrom(model.rightArm);
		model.leftSleeve.copyFrom(model.leftArm);
	}

	/**
	 * Returns whether view bobbing should be suppressed for the local player
	 * because it is sliding.
	 */
	public static boolean shouldSuppressViewBobbing()
	{
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft.player;
		// Counts the local slide flag as well as the shared set, so suppression also applies
		// during a server-forced slide.
		return player != null && player.isAlive() && (sliding || SLIDING_PLAYERS.contains(player.getUUID()));
	}

	/**
	 * Returns whether TaCZ locomotion animation should be suppressed for the
	 * local player because it is sliding.
	 */
	public static boolean shouldSuppressTaczLocomotion()
	{
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft.player;
		return player != null && player.isAlive() && (sliding || SLIDING_PLAYERS.contains(player.getUUID()));
	}

	/**
	 * Returns the camera eye offset above the feet for sliding players.
	 * This is used to lower the camera during slides regardless of pose,
	 * and to ease it back up after a slide ends.
	 *
	 * @param player The player to check
	 * @param partialTick The partial tick used for the exit transition
	 * @return The eye height offset, or -1 if the player shouldn't have an override
	 */
	public static double getSlideCameraEyeHeight(AbstractClientPlayer player, float partialTick)
	{
		// Only the local player gets an override; -1 tells the caller to leave the normal eye
		// height.
		if (player == null || !player.isAlive()) {
			return -1.0d;
		}

		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || !minecraft.player.getUUID().equals(player.getUUID())) {
			return -1.0d;
		}

		if (sliding || SLIDING_PLAYERS.contains(player.getUUID())) {
			return SLIDE_CAMERA_EYE_HEIGHT;
		}

		if (cameraExitTicksRemaining <= 0) {
			return -1.0d;
		}

		// Smoothstep from 1.09 to 1.62. With 3 of 6 ticks left and partialTick 0, progress is 0.5,
		// which smoothstep keeps at 0.5, so the height is 1.355. Right after a stop, with 6 left
		// and partialTick 0.5, progress is about 0.083, which smoothstep turns into about 0.020,
		// so the height is about 1.100.
		double completedTicks = (CAMERA_EXIT_TRANSITION_TICKS - cameraExitTicksRemaining)
				+ Math.max(0.0f, Math.min(1.0f, partialTick));
		double progress = Math.max(0.0d, Math.min(1.0d,
				completedTicks / CAMERA_EXIT_TRANSITION_TICKS));
		progress = progress * progress * (3.0d - 2.0d * progress);
		return SLIDE_CAMERA_EYE_HEIGHT
				+ (STANDING_CAMERA_EYE_HEIGHT - SLIDE_CAMERA_EYE_HEIGHT) * progress;
	}

	/**
	 * Returns whether a player is currently in the visual sliding pose.
	 * After a slide ends, the pose is kept while the player is still crouching.
	 */
	public static boolean isSlideVisualPose(AbstractClientPlayer player)
	{
		// The grace entry is removed the first time the player is seen out of the crouching pose,
		// so the pose does not come back on a later crouch.
		if (player == null || !player.isAlive()) {
			return false;
		}

		UUID playerId = player.getUUID();
		if (SLIDING_PLAYERS.contains(playerId)) {
			return true;
		}

		if (!SLIDE_EXIT_VISUAL_GRACE.contains(playerId)) {
			return false;
		}

		if (player.getPose() == Pose.CROUCHING) {
			return true;
		}

		SLIDE_EXIT_VISUAL_GRACE.remove(playerId);
		return false;
	}

	/**
	 * Resets the cooldown so the next refresh request goes out 100 ticks after this reply.
	 */
	public static void applySettings(boolean duringZombiesGamesEnabled, boolean outsideZombiesGamesEnabled)
	{
		slideDuringZombiesGamesEnabled = duringZombiesGamesEnabled;
		slideOutsideZombiesGamesEnabled = outsideZombiesGamesEnabled;
		settingsReceived = true;
		settingsRequestCooldown = SETTINGS_REFRESH_TICKS;
	}

	public static void applySlideState(UUID playerId, boolean active)
	{
		if (playerId == null) {
			return;
		}

		if (active) {
			// A new slide state overrides any leftover grace, so the player is drawn sliding at
			// once.
			SLIDE_EXIT_VISUAL_GRACE.remove(playerId);
			SLIDING_PLAYERS.add(playerId);
		} else {
			SLIDING_PLAYERS.remove(playerId);
			SLIDE_EXIT_VISUAL_GRACE.add(playerId);
			Minecraft minecraft = Minecraft.getInstance();
			LocalPlayer localPlayer = minecraft.player;
			// The server ended the local slide, so it is stopped here without clearing the crouch
			// key and without sending a stop back.
			if (localPlayer != null && localPlayer.getUUID().equals(playerId) && sliding) {
				stopSlide(minecraft, localPlayer, false, false);
			}
		}
	}

	public static void applyForcedSlide(double requestedStartSpeed, double directionX, double directionZ)
	{
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft.player;
		if (player == null) {
			return;
		}

		double horizontalLength = Math.sqrt(directionX * directionX + directionZ * directionZ);
		// Rejects NaN, infinite or near-zero directions instead of dividing by them.
		if (!Double.isFinite(horizontalLength) || horizontalLength <= DIRECTION_EPSILON) {
			return;
		}

		slideDirectionX = directionX / horizontalLength;
		slideDirectionZ = directionZ / horizontalLength;
		slideInitialDirectionX = slideDirectionX;
		slideInitialDirectionZ = slideDirectionZ;
		// Clamped to at least 0.085, the same speed at which tickSlide ends a slide, and at most
		// the manager's maximum; if that maximum is below 0.085, 0.085 wins.
		slideSpeed = Math.max(0.085d, Math.min(ZombieSlideManager.getMaximumStartSpeed(player), requestedStartSpeed));
		slideStartSpeed = slideSpeed;
		sliding = true;
		slideTicks = 0;
		downhillGraceTicks = 0;
		cameraExitTicksRemaining = 0;
		// Clears the edge state so that the crouch key is read as a fresh press again once it is
		// next down.
		crouchWasDown = false;
		SLIDE_EXIT_VISUAL_GRACE.remove(player.getUUID());
		SLIDING_PLAYERS.add(player.getUUID());
		forceTaczLocomotionIdle(player);

		lastSlideX = player.getX();
		lastSlideY = player.getY();
		lastSlideZ = player.getZ();
		player.setSprinting(false);
		player.setShiftKeyDown(false);
		player.setPose(Pose.CROUCHING);
		applySlideVelocity(player);
	}

	/**
	 * The first call with a zero cooldown sends at once, and each later call only counts down.
	 */
	private static void requestSettingsIfNeeded()
	{
		if (settingsRequestCooldown > 0) {
			settingsRequestCooldown--;
			return;
		}

		PacketDistributor.sendToServer(new ZombieSlideManager.SlideSettingsRequestPayload());
		settingsRequestCooldown = settingsReceived
				? SETTINGS_REFRESH_TICKS
				: SETTINGS_REQUEST_RETRY_TICKS;
	}

	private static boolean canUseSlide(Minecraft minecraft, LocalPlayer player)
	{
		// Open screens, death, spectator mode and riding always block sliding, whatever the
		// settings say.
		if (minecraft.screen != null
				|| !player.isAlive()
				|| player.isSpectator()
				|| player.isPassenger()) {
			return false;
		}

		boolean activeZombiesParticipant = isLocalPlayerInActiveZombiesGame(player);
		if (activeZombiesParticipant) {
			return slideDuringZombiesGamesEnabled
					&& !ClientZombiesData.isGameOver()
					&& !ClientZombiesData.isDowned();
		}

		return slideOutsideZombiesGamesEnabled;
	}

	private static boolean isLocalPlayerInActiveZombiesGame(LocalPlayer player)
	{
		if (!ClientZombiesData.isGameInProgress()) {
			return false;
		}

		// Participation is matched by profile name, ignoring case, against the client's score
		// list.
		String localName = player.getGameProfile().getName();
		for (ClientZombiesData.PlayerScore score : ClientZombiesData.getPlayerScores()) {
			if (score != null
					&& score.playerName() != null
					&& score.playerName().equalsIgnoreCase(localName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Takes the direction from current horizontal motion, or from the look direction when the
	 * player is nearly still, and gives up if both are near zero.
	 */
	private static void beginSlide(Minecraft minecraft, LocalPlayer player)
	{
		Vec3 motion = player.getDeltaMovement();
		double horizontalSpeed = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
		double directionX = motion.x;
		double directionZ = motion.z;

		if (horizontalSpeed <= DIRECTION_EPSILON) {
			Vec3 look = player.getLookAngle();
			directionX = look.x;
			directionZ = look.z;
			horizontalSpeed = Math.sqrt(directionX * directionX + directionZ * directionZ);
		}

		if (horizontalSpeed <= DIRECTION_EPSILON) {
			return;
		}

		slideDirectionX = directionX / horizontalSpeed;
		slideDirectionZ = directionZ / horizontalSpeed;
		slideInitialDirectionX = slideDirectionX;
		slideInitialDirectionZ = slideDirectionZ;

		// Recomputed from motion because horizontalSpeed may now hold the look vector's length.
		double incomingSpeed = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
		double speedMultiplier = ZombieAugmentManager.getPhdSlideSpeedMultiplierForCurrentSide(player);
		// Start speed is incoming speed times both multipliers, capped by the maximum and then
		// raised to the floor, so the floor wins if it is above the maximum.
		slideSpeed = Math.max(
				ZombieSlideManager.getStartSpeedFloor(player),
				Math.min(
						ZombieSlideManager.getMaximumStartSpeed(player),
						incomingSpeed * ZombieSlideManager.getStartSpeedMultiplier(player) * speedMultiplier
				)
		);
		slideStartSpeed = slideSpeed;
		sliding = true;
		slideTicks = 0;
		downhillGraceTicks = 0;
		cameraExitTicksRemaining = 0;
		SLIDE_EXIT_VISUAL_GRACE.remove(player.getUUID());
		SLIDING_PLAYERS.add(player.getUUID());
		forceTaczLocomotionIdle(player);

		lastSlideX = player.getX();
		lastSlideY = player.getY();
		lastSlideZ = player.getZ();
		player.setSprinting(false);
		// Releases the crouch key so that holding it does not keep the player sneaking during the
		// slide.
		minecraft.options.keyShift.setDown(false);
		player.setShiftKeyDown(false);
		player.setPose(Pose.CROUCHING);
		applySlideVelocity(player);
		PacketDistributor.sendToServer(new ZombieSlideManager.SlideStartPayload(slideSpeed));
	}

	private static void tickSlide(Minecraft minecraft, LocalPlayer player)
	{
		// Runs first so that outside pushes beyond the dynamic cap are scaled down before this
		// tick's movement is measured.
		clampActualSlideVelocity(player);
		double currentX = player.getX();
		double currentY = player.getY();
		double currentZ = player.getZ();
		double verticalDelta = currentY - lastSlideY;
		double horizontalDeltaX = currentX - lastSlideX;
		double horizontalDeltaZ = currentZ - lastSlideZ;
		double horizontalMoved = Math.sqrt(horizontalDeltaX * horizontalDeltaX + horizontalDeltaZ * horizontalDeltaZ);

		// Steering back against the slide, by more than 65 degrees from its start, ends it.
		if (!updateSlideDirectionFromInput(minecraft, player)) {
			stopSlide(minecraft, player, true, true);
			return;
		}

		// A wall stop needs a collision, no rise beyond 0.035 and under 0.025 blocks of horizontal
		// progress, so stepping up a block does not count as hitting a wall.
		if (player.horizontalCollision && verticalDelta <= TERRAIN_EPSILON && horizontalMoved < WALL_MIN_HORIZONTAL_MOVEMENT) {
			stopSlide(minecraft, player, true, true);
			return;
		}

		// Friction is skipped while descending, and the speed is kept at least 0.18 so that slopes
		// carry the slide.
		updateDownhillProtection(verticalDelta);
		boolean protectedDownhill = downhillGraceTicks > 0;
		if (!protectedDownhill) {
			slideSpeed *= ZombieSlideManager.getSlideFriction(player);
		}
		applyTerrainMomentum(verticalDelta);
		slideSpeed = Math.max(0.0d, Math.min(getDownhillSpeedCap(), slideSpeed));
		if (protectedDownhill) {
			// Keep a minimum speed while descending.
			slideSpeed = Math.max(0.18d, slideSpeed);
		}

		player.setSprinting(false);
		player.setShiftKeyDown(false);
		player.setPose(Pose.CROUCHING);
		applySlideVelocity(player);
		// Positions are saved after the velocity is set, so the next tick measures the movement
		// this tick caused.
		slideTicks++;
		lastSlideX = currentX;
		lastSlideY = currentY;
		lastSlideZ = currentZ;

		// 120 ticks is an absolute limit. Apart from that, the speed floor and the duration limit
		// only apply off a slope, so a downhill run can last past the base duration. The duration
		// limit is the larger of the base ticks and the base ticks scaled by the Phd multiplier,
		// rounded.
		if (slideTicks >= 120
				|| (!protectedDownhill
				&& (slideSpeed <= 0.085d
				|| slideTicks >= Math.max(
				ZombieSlideManager.getBaseMaximumSlideTicks(player),
				(int) Math.round(ZombieSlideManager.getBaseMaximumSlideTicks(player)
						* ZombieAugmentManager.getPhdSlideDurationMultiplierForCurrentSide(player))
		)))) {
			stopSlide(minecraft, player, true, true);
		}
	}

	/**
	 * Returns false only to cancel the slide. With no movement keys, or opposite keys that cancel
	 * out, the direction is left unchanged.
	 */
	private static boolean updateSlideDirectionFromInput(Minecraft minecraft, LocalPlayer player)
	{
		double forward = (minecraft.options.keyUp.isDown() ? 1.0d : 0.0d)
				- (minecraft.options.keyDown.isDown() ? 1.0d : 0.0d);
		double strafe = (minecraft.options.keyLeft.isDown() ? 1.0d : 0.0d)
				- (minecraft.options.keyRight.isDown() ? 1.0d : 0.0d);
		double localLength = Math.sqrt(forward * forward + strafe * strafe);
		if (localLength <= DIRECTION_EPSILON) {
			return true;
		}

		forward /= localLength;
		strafe /= localLength;

		double yawRadians = Math.toRadians(player.getYRot());
		double sinYaw = Math.sin(yawRadians);
		double cosYaw = Math.cos(yawRadians);
		// Rotates the local input by yaw into world X and Z. At yaw 0, forward alone gives (0, 1),
		// which is +Z.
		double requestedX = strafe * cosYaw - forward * sinYaw;
		double requestedZ = forward * cosYaw + strafe * sinYaw;
		double requestedLength = Math.sqrt(requestedX * requestedX + requestedZ * requestedZ);
		if (requestedLength <= DIRECTION_EPSILON) {
			return true;
		}

		requestedX /= requestedLength;
		requestedZ /= requestedLength;

		double directionDot = slideInitialDirectionX * requestedX
				+ slideInitialDirectionZ * requestedZ;
		if (directionDot < CANCEL_DIRECTION_DOT) {
			return false;
		}

		// An 8% blend toward the request. A request at 60 degrees turns the slide by only about 4
		// degrees, and because it blends from the initial direction each tick, held input never
		// turns it further.
		double steeredX = slideInitialDirectionX * (1.0d - STEER_BLEND) + requestedX * STEER_BLEND;
		double steeredZ = slideInitialDirectionZ * (1.0d - STEER_BLEND) + requestedZ * STEER_BLEND;
		double steeredLength = Math.sqrt(steeredX * steeredX + steeredZ * steeredZ);
		if (steeredLength > DIRECTION_EPSILON) {
			slideDirectionX = steeredX / steeredLength;
			slideDirectionZ = steeredZ / steeredLength;
		}
		return true;
	}

	/**
	 * A drop of more than 0.035 gives 4 ticks of grace, a rise clears it, and level ground counts
	 * it down one tick at a time.
	 */
	private static void updateDownhillProtection(double verticalDelta)
	{
		if (verticalDelta < -TERRAIN_EPSILON) {
			downhillGraceTicks = 4;
			return;
		}

		if (verticalDelta > TERRAIN_EPSILON) {
			downhillGraceTicks = 0;
			return;
		}

		if (downhillGraceTicks > 0) {
			downhillGraceTicks--;
		}
	}

	private static void applyTerrainMomentum(double verticalDelta)
	{
		if (verticalDelta < -TERRAIN_EPSILON) {
			// The bonus is 0.045 per block dropped, up to 0.02, which is reached at a drop of
			// about 0.44 blocks.
			double downhillBonus = Math.min(0.020d, -verticalDelta * 0.045d);
			slideSpeed = Math.min(getDownhillSpeedCap(), slideSpeed + downhillBonus);
		} else if (verticalDelta > TERRAIN_EPSILON) {
			// The penalty is 0.12 per block climbed, up to 0.12; a rise of 0.5 blocks takes 0.06
			// off the speed.
			double uphillPenalty = Math.min(0.120d, verticalDelta * 0.120d);
			slideSpeed = Math.max(0.0d, slideSpeed - uphillPenalty);
		}
	}

	/**
	 * The cap is twice the start speed, limited by the dynamic maximum but never below the start
	 * speed. A start of 0.3 with a dynamic maximum of 0.5 gives min(0.6, 0.5) = 0.5. With no
	 * active start speed, the manager's floor is the base.
	 */
	private static double getDownhillSpeedCap()
	{
		double baseSpeed = slideStartSpeed > 0.0d
				? slideStartSpeed
				: ZombieSlideManager.getStartSpeedFloor(Minecraft.getInstance().player);
		double relativeCap = baseSpeed * 2.0d;
		double acceleratedCap = Math.min(
				relativeCap,
				ZombieSlideManager.getMaximumDynamicSlideSpeed(Minecraft.getInstance().player)
		);
		return Math.max(baseSpeed, acceleratedCap);
	}

	private static void clampActualSlideVelocity(LocalPlayer player)
	{
		Vec3 motion = player.getDeltaMovement();
		double horizontalSpeed = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
		double cap = ZombieSlideManager.getMaximumDynamicSlideSpeed(player);
		// Scales only the horizontal parts, keeping direction and vertical motion; the checks
		// prevent dividing by zero or NaN.
		if (Double.isFinite(horizontalSpeed) && horizontalSpeed > cap && horizontalSpeed > DIRECTION_EPSILON) {
			double scale = cap / horizontalSpeed;
			player.setDeltaMovement(motion.x * scale, motion.y, motion.z * scale);
			player.hasImpulse = true;
		}
		slideSpeed = Math.max(0.0d, Math.min(cap, slideSpeed));
	}

	private static void applySlideVelocity(LocalPlayer player)
	{
		Vec3 motion = player.getDeltaMovement();
		slideSpeed = Math.max(0.0d, Math.min(getDownhillSpeedCap(), slideSpeed));
		// Replaces horizontal motion with the slide vector and keeps the current vertical motion
		// so that gravity and falls still apply.
		player.setDeltaMovement(slideDirectionX * slideSpeed, motion.y, slideDirectionZ * slideSpeed);
		player.hasImpulse = true;
	}

	/**
	 * Uses reflection, so the gun mod is only needed at run time, and only the main-hand item's
	 * animation state machine is sent the idle trigger.
	 */
	private static void forceTaczLocomotionIdle(LocalPlayer player)
	{
		if (player == null) {
			return;
		}

		try {
			Class<?> timelessApi = Class.forName("com.tacz.guns.api.TimelessAPI");
			Method getGunDisplay = timelessApi.getMethod("getGunDisplay", ItemStack.class);
			Object result = getGunDisplay.invoke(null, player.getMainHandItem());
			if (!(result instanceof Optional<?> optional)) {
				return;
			}

			Object gunDisplay = optional.orElse(null);
			if (gunDisplay == null) {
				return;
			}

			Method getAnimationStateMachine = gunDisplay.getClass().getMethod("getAnimationStateMachine");
			Object stateMachine = getAnimationStateMachine.invoke(gunDisplay);
			if (stateMachine == null) {
				return;
			}

			Method trigger = stateMachine.getClass().getMethod("trigger", String.class);
			trigger.invoke(stateMachine, "idle");
		} catch (ClassNotFoundException exception) {
			// TaCZ is optional. Slide visual and movement handling still works without it.
		} catch (ReflectiveOperationException | RuntimeException exception) {
			PelvaRix.LOGGER.debug("Unable to reset TaCZ gun locomotion for tactical slide.", exception);
		}
	}

	private static void stopSlide(Minecraft minecraft, LocalPlayer player, boolean clearCrouchKey, boolean notifyServer)
	{
		// Whether a slide was active decides both the camera ease-out and the server notice, so
		// repeated stops do neither twice.
		boolean wasSliding = sliding;
		sliding = false;
		slideTicks = 0;
		slideSpeed = 0.0d;
		slideStartSpeed = 0.0d;
		slideDirectionX = 0.0d;
		slideDirectionZ = 0.0d;
		slideInitialDirectionX = 0.0d;
		slideInitialDirectionZ = 0.0d;
		lastSlideX = 0.0d;
		lastSlideY = 0.0d;
		lastSlideZ = 0.0d;
		downhillGraceTicks = 0;
		if (wasSliding) {
			cameraExitTicksRemaining = CAMERA_EXIT_TRANSITION_TICKS;
		}
		if (player != null) {
			UUID playerId = player.getUUID();
			SLIDING_PLAYERS.remove(playerId);
			// Grace is added first and removed below if crouch is no longer held; it stays only
			// when the key is still down and was not cleared.
			SLIDE_EXIT_VISUAL_GRACE.add(playerId);
		}

		if (clearCrouchKey) {
			minecraft.options.keyShift.setDown(false);
			crouchWasDown = false;
		}

		if (player != null) {
			player.setShiftKeyDown(false);
			// When clearCrouchKey is true, the key is down no longer, so the player always stands
			// up.
			if (!minecraft.options.keyShift.isDown()) {
				player.setPose(Pose.STANDING);
				SLIDE_EXIT_VISUAL_GRACE.remove(player.getUUID());
			}
		}

		if (wasSliding && notifyServer) {
			PacketDistributor.sendToServer(new ZombieSlideManager.SlideStopPayload());
		}
	}

	private static void resetState()
	{
		sliding = false;
		crouchWasDown = false;
		slideDirectionX = 0.0d;
		slideDirectionZ = 0.0d;
		slideInitialDirectionX = 0.0d;
		slideInitialDirectionZ = 0.0d;
		slideSpeed = 0.0d;
		slideStartSpeed = 0.0d;
		slideTicks = 0;
		lastSlideX = 0.0d;
		lastSlideY = 0.0d;
		lastSlideZ = 0.0d;
		downhillGraceTicks = 0;
		cameraExitTicksRemaining = 0;
		SLIDING_PLAYERS.clear();
		SLIDE_EXIT_VISUAL_GRACE.clear();
		// Settings go back to their defaults and the cooldown to zero, so the next world requests
		// fresh settings on its first tick.
		slideDuringZombiesGamesEnabled = true;
		slideOutsideZombiesGamesEnabled = false;
		settingsReceived = false;
		settingsRequestCooldown = 0;
	}
}
