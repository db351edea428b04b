/*
 * Tracks server-side player slides. startSlide checks eligibility and ground contact, clamps the
 * requested speed and records the start position in ACTIVE_SLIDES. It then tells every online
 * player that the slide started. serverTick walks that map each tick: it caps horizontal speed,
 * spawns trail particles, and compares the position with the previous tick to detect walls and
 * slopes. A slide ends on disconnect, on lost eligibility, against a wall or at its tick limit,
 * and each end is broadcast as sliding=false. The map is an unsynchronized HashMap shared by all
 * the static methods, and the nested records define the network messages.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ZombieSlideManager {
    /**
     * Starting speed and slide tuning.
     */
    public static final double START_SPEED_FLOOR = 0.36;
    /**
     * sanitizeStartSpeed clamps a requested start speed between the floor and the maximum; when
     * the PHD slider is active, the PHD variants below replace these.
     */
    public static final double START_SPEED_MULTIPLIER = 1.22;
    public static final double MAX_START_SPEED = 0.44;

    public static final double PHD_START_SPEED_FLOOR = 0.42;
    public static final double PHD_START_SPEED_MULTIPLIER = 1.35;
    public static final double PHD_MAX_START_SPEED = 0.50;

    /**
     * startSlide rejects speeds below this, but sanitized speeds are at least the floor (0.36 or
     * 0.42), so the check only trips if a floor is set below 0.085.
     */
    public static final double STOP_SPEED = 0.085;
    /**
     * Per-tick friction factor returned by getSlideFriction, or 0.960 with the PHD slider.
     */
    public static final double FRICTION = 0.945;
    public static final double PHD_FRICTION = 0.960;
    /**
     * Base tick limit from getBaseMaximumSlideTicks; serverTick scales it by the PHD duration
     * multiplier, while ABSOLUTE_MAX_SLIDE_TICKS ends a slide even while downhill grace is still
     * extending it.
     */
    public static final int MAX_SLIDE_TICKS = 26;
    public static final int PHD_MAX_SLIDE_TICKS = 32;
    public static final int ABSOLUTE_MAX_SLIDE_TICKS = 120;
    public static final double DOWNHILL_ACCELERATION_PER_BLOCK = 0.045;
    public static final double MAX_DOWNHILL_BONUS_PER_TICK = 0.020;
    public static final double UPHILL_SLOWDOWN_PER_BLOCK = 0.120;
    public static final double MAX_UPHILL_PENALTY_PER_TICK = 0.120;
    public static final double MAX_DOWNHILL_SPEED_MULTIPLIER = 2.00;
    /**
     * Base of getMaximumDynamicSlideSpeed, which serverTick uses as the per-tick horizontal speed
     * cap; for example 0.44 times a speed multiplier of 1.0 gives a cap of 0.44.
     */
    public static final double MAX_DOWNHILL_ABSOLUTE_SPEED = 0.440;
    public static final double PHD_MAX_DOWNHILL_ABSOLUTE_SPEED = 0.500;
    public static final double MAX_DYNAMIC_SLIDE_SPEED = 0.440;
    public static final double MIN_DOWNHILL_SLIDE_SPEED = 0.180;
    /**
     * A tick that drops more than WALL_VERTICAL_EPSILON resets grace to 4, and while grace is
     * positive the per-player tick limit cannot end the slide.
     */
    public static final int DOWNHILL_COAST_GRACE_TICKS = 4;

    /**
     * A tick counts as a wall stop when horizontalCollision is set, the player rose at most 0.035
     * and moved less than 0.025 blocks sideways; the epsilon also separates downhill, uphill and
     * level ticks.
     */
    private static final double WALL_VERTICAL_EPSILON = 0.035D;
    private static final double WALL_MIN_HORIZONTAL_MOVEMENT = 0.025D;
    /**
     * Trail particles appear 0.42 blocks behind the direction of travel and 0.025 above the feet,
     * and only after at least 0.015 blocks of horizontal movement.
     */
    private static final double TRAIL_MIN_HORIZONTAL_MOVEMENT = 0.015D;
    private static final double TRAIL_BACK_OFFSET = 0.42D;
    private static final double TRAIL_Y_OFFSET = 0.025D;
    /**
     * A key is present exactly while that player is sliding; the value holds the previous tick's
     * position and the counters.
     */
    private static final Map<UUID, ServerSlideState> ACTIVE_SLIDES = new HashMap<>();

    private ZombieSlideManager() {
    }

    public static boolean isSliding(UUID playerId) {
        return playerId != null && ACTIVE_SLIDES.containsKey(playerId);
    }

    /**
     * Dead, spectating or riding players cannot slide. Participants in a running game need the
     * in-game config flag and combat eligibility; anyone else needs the outside-games flag.
     * serverTick rechecks this every tick, so a config change ends running slides.
     */
    public static boolean canPlayerSlide(ServerPlayer player) {
        if (player == null || !player.isAlive() || player.isSpectator() || player.isPassenger()) return false;

        boolean activeZombiesParticipant = ZombieLobbyManager.isGameInProgress() && ZombieLobbyManager.isPlayerInGame(player.getUUID());
        if (activeZombiesParticipant) {
            return ZombiesConfig.INSTANCE.slideDuringZombiesGamesEnabled.get() && ZombieSpectateHandler.isCombatEligible(player);
        }

        return ZombiesConfig.INSTANCE.slideOutsideZombiesGamesEnabled.get();
    }

    /**
     * A refusal answers only the requesting player with sliding=false, while a successful start is
     * broadcast to everyone. The sanitized speed is only validated here; velocity is not changed.
     */
    public static void startSlide(ServerPlayer player, double requestedStartSpeed) {
        if (player == null) return;

        if (!canPlayerSlide(player) || !player.onGround()) {
            sendSlideState(player, player.getUUID(), false);
            return;
        }

        double startSpeed = sanitizeStartSpeed(player, requestedStartSpeed);
        if (startSpeed < STOP_SPEED) {
            sendSlideState(player, player.getUUID(), false);
            return;
        }

        // put replaces any existing entry, so restarting resets the tick count and grace.
        ACTIVE_SLIDES.put(player.getUUID(), new ServerSlideState(player.getX(), player.getY(), player.getZ()));
        // Sprint and sneak are cleared before the crouching pose is set; serverTick repeats this
        // on every tick of the slide.
        player.setSprinting(false);
        player.setShiftKeyDown(false);
        broadcastSlideState(player.server, player.getUUID(), true);
        player.setPose(Pose.CROUCHING);
    }

    /**
     * Runs the normal start checks through startSlide and then drives the motion itself.
     * Re-sanitizing inside startSlide leaves the already clamped speed unchanged.
     */
    public static void startForcedSlide(ServerPlayer player, double requestedStartSpeed) {
        if (player == null) return;

        double startSpeed = sanitizeStartSpeed(player, requestedStartSpeed);
        startSlide(player, startSpeed);
        if (!isSliding(player.getUUID())) return;

        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        // Looking straight up or down leaves no horizontal direction, so the slide that just
        // started is cancelled.
        if (horizontal.lengthSqr() <= 1.0E-8D) {
            stopSlide(player);
            return;
        }

        horizontal = horizontal.normalize();
        // Facing +X with speed 0.40, motion becomes (0.40, y, 0); upward y is kept and downward y
        // is zeroed.
        player.setDeltaMovement(horizontal.x * startSpeed, Math.max(0.0D, player.getDeltaMovement().y), horizontal.z * startSpeed);
        // Both flags mark the changed velocity so the server pushes it to the client.
        player.hasImpulse = true;
        player.hurtMarked = true;

        // Gives the client the speed and the unit horizontal direction so it can apply the same
        // motion.
        PacketDistributor.sendToPlayer(player, new ForcedSlidePayload(startSpeed, horizontal.x, horizontal.z));
    }

    /**
     * finishSlide runs either way, so the pose resets; without a tracked slide, only this player
     * is told sliding=false.
     */
    public static void stopSlide(ServerPlayer player) {
        if (player == null) return;

        boolean removed = ACTIVE_SLIDES.remove(player.getUUID()) != null;
        finishSlide(player);
        if (removed) {
            broadcastSlideState(player.server, player.getUUID(), false);
        } else {
            sendSlideState(player, player.getUUID(), false);
        }
    }

    /**
     * Iterating explicitly lets entries be removed mid-loop without a
     * ConcurrentModificationException.
     */
    public static void serverTick(MinecraftServer server) {
        if (server == null || ACTIVE_SLIDES.isEmpty()) return;

        Iterator<Map.Entry<UUID, ServerSlideState>> iterator = ACTIVE_SLIDES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ServerSlideState> entry = iterator.next();
            UUID playerId = entry.getKey();
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            ServerSlideState state = entry.getValue();

            // An offline player has no entity to reset, so the slide is only broadcast as ended
            // and dropped.
            if (player == null) {
                broadcastSlideState(server, playerId, false);
                iterator.remove();
                continue;
            }

            if (!canPlayerSlide(player)) {
                finishSlide(player);
                broadcastSlideState(server, playerId, false);
                iterator.remove();
                continue;
            }

            // The cap is applied before measuring, so the deltas below reflect movement since the
            // previous tick.
            clampHorizontalSlideSpeed(player);

            double currentX = player.getX();
            double currentY = player.getY();
            double currentZ = player.getZ();
            // On the first tick the deltas are measured from the position recorded by startSlide.
            double verticalDelta = currentY - state.lastY;
            double horizontalDeltaX = currentX - state.lastX;
            double horizontalDeltaZ = currentZ - state.lastZ;
            double horizontalMoved = Math.sqrt((horizontalDeltaX * horizontalDeltaX) + (horizontalDeltaZ * horizontalDeltaZ));

            spawnSlideTrail(player, horizontalDeltaX, horizontalDeltaZ, horizontalMoved);

            // For example, pushing into a wall while moving 0.01 blocks with no rise ends the
            // slide; stepping up more than 0.035 does not count as a wall.
            if (player.horizontalCollision && verticalDelta <= WALL_VERTICAL_EPSILON && horizontalMoved < WALL_MIN_HORIZONTAL_MOVEMENT) {
                finishSlide(player);
                broadcastSlideState(server, playerId, false);
                iterator.remove();
                continue;
            }

            // Keep the player crouched and out of sprint for the whole slide.
            player.setSprinting(false);
            player.setShiftKeyDown(false);
            player.setPose(Pose.CROUCHING);

            // A drop refills grace, a rise clears it, and a level tick counts it down.
            if (verticalDelta < -WALL_VERTICAL_EPSILON) {
                state.downhillGraceTicks = DOWNHILL_COAST_GRACE_TICKS;
            } else if (verticalDelta > WALL_VERTICAL_EPSILON) {
                state.downhillGraceTicks = 0;
            } else if (state.downhillGraceTicks > 0) {
                state.downhillGraceTicks--;
            }

            state.lastX = currentX;
            state.lastY = currentY;
            state.lastZ = currentZ;
            state.ticks++;

            int baseSlideTicks = getBaseMaximumSlideTicks(player);
            // With base 26, a multiplier of 1.5 gives 39 ticks; a multiplier of 0.8 would give 21,
            // but max keeps it at 26.
            int maximumSlideTicks = Math.max(baseSlideTicks, (int) Math.round(baseSlideTicks * ZombieAugmentManager.getPhdSlideDurationMultiplier(player)));

            // ticks is incremented before this check, so on flat ground with base 26 the slide
            // ends on its 26th tick.
            if (state.ticks >= ABSOLUTE_MAX_SLIDE_TICKS || (state.downhillGraceTicks <= 0 && state.ticks >= maximumSlideTicks)) {
                finishSlide(player);
                broadcastSlideState(server, playerId, false);
                iterator.remove();
            }
        }
    }

    /**
     * Scales X and Z by the same factor, which keeps the direction and leaves Y untouched; a
     * non-finite speed is skipped. For example, (0.6, y, 0.8) has speed 1.0, and a cap of 0.44
     * turns it into (0.264, y, 0.352).
     */
    private static void clampHorizontalSlideSpeed(ServerPlayer player) {
        Vec3 motion = player.getDeltaMovement();
        double horizontalSpeed = Math.sqrt((motion.x * motion.x) + (motion.z * motion.z));
        double dynamicCap = getMaximumDynamicSlideSpeed(player);
        if (!Double.isFinite(horizontalSpeed) || horizontalSpeed <= dynamicCap) return;

        double scale = dynamicCap / horizontalSpeed;
        player.setDeltaMovement(motion.x * scale, motion.y, motion.z * scale);
        player.hasImpulse = true;
    }

    /**
     * Direction comes from the actual movement, not the velocity; the division is safe because
     * horizontalMoved is at least 0.015 here.
     */
    private static void spawnSlideTrail(ServerPlayer player, double movedX, double movedZ, double horizontalMoved) {
        if (player == null || horizontalMoved < TRAIL_MIN_HORIZONTAL_MOVEMENT) return;

        double directionX = movedX / horizontalMoved;
        double directionZ = movedZ / horizontalMoved;
        double trailX = player.getX() - (directionX * TRAIL_BACK_OFFSET);
        double trailY = player.getY() + TRAIL_Y_OFFSET;
        double trailZ = player.getZ() - (directionZ * TRAIL_BACK_OFFSET);

        // The particles show the block under the player, and there is no trail over air.
        BlockState groundState = player.level().getBlockState(player.getOnPos());
        if (groundState.isAir()) return;

        player.serverLevel().sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, groundState),
                trailX,
                trailY,
                trailZ,
                1,
                0.10D,
                0.015D,
                0.10D,
                0.035D
        );
    }

    /**
     * Sends both config flags, then sliding=true for every active slide, including this player's
     * own.
     */
    public static void sendSettings(ServerPlayer player) {
        if (player == null) return;
        PacketDistributor.sendToPlayer(player, new SlideSettingsPayload(
                ZombiesConfig.INSTANCE.slideDuringZombiesGamesEnabled.get(),
                ZombiesConfig.INSTANCE.slideOutsideZombiesGamesEnabled.get()
        ));
        for (UUID playerId : ACTIVE_SLIDES.keySet()) {
            sendSlideState(player, playerId, true);
        }
    }

    public static void broadcastSettings(MinecraftServer server) {
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendSettings(player);
        }
    }

    public static double getStartSpeedFloor(LivingEntity player) {
        return ZombieAugmentManager.isPhdSliderActiveForCurrentSide(player) ? PHD_START_SPEED_FLOOR : START_SPEED_FLOOR;
    }

    public static double getStartSpeedMultiplier(LivingEntity player) {
        return ZombieAugmentManager.isPhdSliderActiveForCurrentSide(player) ? PHD_START_SPEED_MULTIPLIER : START_SPEED_MULTIPLIER;
    }

    public static double getMaximumStartSpeed(LivingEntity player) {
        double base = ZombieAugmentManager.isPhdSliderActiveForCurrentSide(player) ? PHD_MAX_START_SPEED : MAX_START_SPEED;
        // The PHD speed multiplier also scales the start maximum; for example, 0.50 × 1.1 gives
        // 0.55.
        return base * ZombieAugmentManager.getPhdSlideSpeedMultiplierForCurrentSide(player);
    }

    public static double getSlideFriction(LivingEntity player) {
        return ZombieAugmentManager.isPhdSliderActiveForCurrentSide(player) ? PHD_FRICTION : FRICTION;
    }

    public static int getBaseMaximumSlideTicks(LivingEntity player) {
        return ZombieAugmentManager.isPhdSliderActiveForCurrentSide(player) ? PHD_MAX_SLIDE_TICKS : MAX_SLIDE_TICKS;
    }

    public static double getMaximumDynamicSlideSpeed(LivingEntity player) {
        double base = ZombieAugmentManager.isPhdSliderActiveForCurrentSide(player) ? PHD_MAX_DOWNHILL_ABSOLUTE_SPEED : MAX_DOWNHILL_ABSOLUTE_SPEED;
        return base * ZombieAugmentManager.getPhdSlideSpeedMultiplierForCurrentSide(player);
    }

    /**
     * A non-finite request falls back to the floor; otherwise it is clamped. Without PHD, 0.9
     * becomes 0.44 and 0.1 becomes 0.36. If the multiplier pushes the maximum below the floor, the
     * floor wins.
     */
    private static double sanitizeStartSpeed(ServerPlayer player, double requestedStartSpeed) {
        double floor = getStartSpeedFloor(player);
        double max = getMaximumStartSpeed(player);
        if (!Double.isFinite(requestedStartSpeed)) return floor;
        return Math.max(floor, Math.min(max, requestedStartSpeed));
    }

    /**
     * Only restores the player's pose; removing the map entry and sending packets are left to the
     * callers.
     */
    private static void finishSlide(ServerPlayer player) {
        if (player == null) return;
        player.setShiftKeyDown(false);
        player.setPose(Pose.STANDING);
    }

    private static void sendSlideState(ServerPlayer viewer, UUID playerId, boolean sliding) {
        if (viewer == null || playerId == null) return;
        PacketDistributor.sendToPlayer(viewer, new SlideStatePayload(playerId, sliding));
    }

    private static void broadcastSlideState(MinecraftServer server, UUID playerId, boolean sliding) {
        if (server == null || playerId == null) return;
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            sendSlideState(viewer, playerId, sliding);
        }
    }

    /**
     * ticks counts serverTick passes, and lastX, lastY and lastZ are overwritten after each pass.
     */
    private static final class ServerSlideState {
        private int ticks;
        private double lastX;
        private double lastY;
        private double lastZ;
        private int downhillGraceTicks;

        private ServerSlideState(double lastX, double lastY, double lastZ) {
            this.lastX = lastX;
            this.lastY = lastY;
            this.lastZ = lastZ;
        }
    }

    /**
     * Carries the client's requested start speed; startSlide clamps it through sanitizeStartSpeed.
     */
    public record SlideStartPayload(double startSpeed) implements CustomPacketPayload {
        public static final Type<SlideStartPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "slide_start"));
        public static final StreamCodec<FriendlyByteBuf, SlideStartPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> buffer.writeDouble(payload.startSpeed()),
                buffer -> new SlideStartPayload(buffer.readDouble())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries no data, so the encoder writes nothing.
     */
    public record SlideStopPayload() implements CustomPacketPayload {
        public static final Type<SlideStopPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "slide_stop"));
        public static final StreamCodec<FriendlyByteBuf, SlideStopPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                },
                buffer -> new SlideStopPayload()
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries no data, so the encoder writes nothing.
     */
    public record SlideSettingsRequestPayload() implements CustomPacketPayload {
        public static final Type<SlideSettingsRequestPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "slide_settings_request"));
        public static final StreamCodec<FriendlyByteBuf, SlideSettingsRequestPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                },
                buffer -> new SlideSettingsRequestPayload()
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Both booleans are read back in the order they were written.
     */
    public record SlideSettingsPayload(boolean duringZombiesGamesEnabled, boolean outsideZombiesGamesEnabled) implements CustomPacketPayload {
        public static final Type<SlideSettingsPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "slide_settings"));
        public static final StreamCodec<FriendlyByteBuf, SlideSettingsPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    buffer.writeBoolean(payload.duringZombiesGamesEnabled());
                    buffer.writeBoolean(payload.outsideZombiesGamesEnabled());
                },
                buffer -> new SlideSettingsPayload(buffer.readBoolean(), buffer.readBoolean())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The three doubles are written and read in the same order: speed, direction X, direction Z.
     */
    public record ForcedSlidePayload(double startSpeed, double directionX, double directionZ) implements CustomPacketPayload {
        public static final Type<ForcedSlidePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "forced_slide"));
        public static final StreamCodec<FriendlyByteBuf, ForcedSlidePayload> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    buffer.writeDouble(payload.startSpeed());
                    buffer.writeDouble(payload.directionX());
                    buffer.writeDouble(payload.directionZ());
                },
                buffer -> new ForcedSlidePayload(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The UUID comes first, then the flag; sliding=false announces any end of a slide.
     */
    public record SlideStatePayload(UUID playerId, boolean sliding) implements CustomPacketPayload {
        public static final Type<SlideStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "slide_state"));
        public static final StreamCodec<FriendlyByteBuf, SlideStatePayload> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    buffer.writeUUID(payload.playerId());
                    buffer.writeBoolean(payload.sliding());
                },
                buffer -> new SlideStatePayload(buffer.readUUID(), buffer.readBoolean())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
