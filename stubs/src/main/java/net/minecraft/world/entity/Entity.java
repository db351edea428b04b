// Stand-in for Minecraft 1.21.1: Entity, the base of everything that lives in a level.
package net.minecraft.world.entity;

import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    public static final String PERSISTENT_DATA_TAG = "NeoForgeData";

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    public int tickCount;
    public double xo, yo, zo, xOld, yOld, zOld;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private boolean onGround;
    public boolean horizontalCollision, verticalCollision, hurtMarked, hasImpulse, noPhysics;
    public float fallDistance;
    public float walkDist, walkDistO, moveDist;
    private int nextStep = 1;
    private final Set<String> tags = new LinkedHashSet<>();
    private CompoundTag persistentData;
    private Component customName;
    private boolean customNameVisible, silent, invisible, invulnerable, glowing, noGravity, shiftKey, sprinting;
    private int remainingFireTicks;
    private Pose pose = Pose.STANDING;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    public int invulnerableTime;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        setPos(0, 0, 0);
    }

    // ---- identity
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RandomSource getRandom() { return random; }
    public DamageSources damageSources() { return level.damageSources(); }
    public String getScoreboardName() { return getStringUUID(); }
    public PlayerTeam getTeam() { return level == null ? null : level.getScoreboard().getPlayersTeam(getScoreboardName()); }
    public boolean isAlliedTo(Entity other) { PlayerTeam t = getTeam(); return t != null && t == other.getTeam(); }

    // ---- position and rotation
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getX(double scale) { return position.x + getBbWidth() * scale; }
    public double getZ(double scale) { return position.z + getBbWidth() * scale; }
    public double getY(double scale) { return position.y + getBbHeight() * scale; }
    public BlockPos blockPosition() { return blockPosition; }
    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2, position.z); }
    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockY() { return blockPosition.getY(); }
    public int getBlockZ() { return blockPosition.getZ(); }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
        this.bb = makeBoundingBox();
    }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public final void setPosRaw(double x, double y, double z) { setPos(x, y, z); }
    public void setOldPosAndRot() {
        xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ(); yRotO = yRot; xRotO = xRot;
    }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z); setYRot(yRot); setXRot(xRot); setOldPosAndRot();
    }
    public void moveTo(double x, double y, double z) { setPos(x, y, z); setOldPosAndRot(); }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }
    public void moveTo(Vec3 pos, float yRot, float xRot) { moveTo(pos.x, pos.y, pos.z, yRot, xRot); }
    public void moveTo(BlockPos pos, float yRot, float xRot) { moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot); }
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) { moveTo(x, y, z, yRot, xRot); }
    public void absMoveTo(double x, double y, double z) { setPos(x, y, z); }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }
    public void setPosOld(Vec3 v) { xo = xOld = v.x; yo = yOld = v.y; zo = zOld = v.z; }
    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float v) { if (Float.isFinite(v)) yRot = v; }
    public void setXRot(float v) { if (Float.isFinite(v)) xRot = Math.max(-90f, Math.min(90f, v)); }
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float v) { }
    public void setYBodyRot(float v) { }
    public float getViewYRot(float partialTick) { return yRot; }
    public float getViewXRot(float partialTick) { return xRot; }
    public Direction getDirection() { return Direction.fromYRot(getYRot()); }
    public Direction getMotionDirection() { return getDirection(); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public void addDeltaMovement(Vec3 v) { deltaMovement = deltaMovement.add(v); }
    public void push(double x, double y, double z) { deltaMovement = deltaMovement.add(x, y, z); hasImpulse = true; }

    // ---- size, eyes and looking
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public void refreshDimensions() { dimensions = getDimensions(pose); eyeHeight = dimensions.eyeHeight(); bb = makeBoundingBox(); }
    protected AABB makeBoundingBox() {
        EntityDimensions d = dimensions == null ? type.getDimensions() : dimensions;
        double w = d.width() / 2.0;
        return new AABB(position.x - w, position.y, position.z - w, position.x + w, position.y + d.height(), position.z + w);
    }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public float getEyeHeight() { return eyeHeight; }
    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }
    public double getEyeY() { return position.y + eyeHeight; }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public Vec3 getEyePosition(float partialTick) {
        Vec3 p = getPosition(partialTick);
        return new Vec3(p.x, p.y + eyeHeight, p.z);
    }
    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }
    public Vec3 getForward() { return Vec3.directionFromRotation(getXRot(), getYRot()); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double cp = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cp, -Math.sin(pitch), Math.cos(yaw) * cp);
    }
    public double distanceTo(Entity e) { return Math.sqrt(distanceToSqr(e)); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public boolean closerThan(Entity e, double d) { return distanceToSqr(e) < d * d; }

    /** What this entity looks at: the nearest block along the view ray, or a nearer entity. */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        // The game's pick returns only the block hit along the ray; this stub also tests pickable
        // entities in the swept box and returns a nearer one.
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        HitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
        double best = block == null || block.getType() == HitResult.Type.MISS ? distance * distance : from.distanceToSqr(block.getLocation());
        Entity hitEntity = null;
        Vec3 hitAt = null;
        AABB area = getBoundingBox().expandTowards(to.subtract(from)).inflate(1.0);
        for (Entity e : level.getEntities(this, area, e -> !e.isSpectator() && e.isPickable())) {
            AABB box = e.getBoundingBox().inflate(e.getPickRadius());
            Optional<Vec3> at = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            if (at.isPresent() && from.distanceToSqr(at.get()) < best) {
                best = from.distanceToSqr(at.get());
                hitEntity = e;
                hitAt = at.get();
            }
        }
        if (hitEntity != null) return new EntityHitResult(hitEntity, hitAt);
        if (block != null) return block;
        return BlockHitResult.miss(to, Direction.getNearest(to.x - from.x, to.y - from.y, to.z - from.z), BlockPos.containing(to));
    }
    public boolean isPickable() { return false; }
    public float getPickRadius() { return 0.0f; }
    public boolean isSpectator() { return false; }

    // ---- tags and data
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }

    // ---- names
    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return customName; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(Component name) { customName = name; }
    public void setCustomNameVisible(boolean v) { customNameVisible = v; }
    public boolean isCustomNameVisible() { return customNameVisible; }

    // ---- flags
    public boolean isSilent() { return silent; }
    public void setSilent(boolean v) { silent = v; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean v) { invisible = v; }
    public boolean isInvisibleTo(Player p) { return isInvisible(); }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean v) { invulnerable = v; }
    /**
     * The game also treats a fire-immune entity as invulnerable to fire damage and lets a creative
     * player's damage through the invulnerable flag; this stub checks only removal and that flag.
     */
    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }
    public boolean hasGlowingTag() { return glowing; }
    public void setGlowingTag(boolean v) { glowing = v; }
    public boolean isCurrentlyGlowing() { return glowing; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean v) { noGravity = v; }
    public boolean isShiftKeyDown() { return shiftKey; }
    public void setShiftKeyDown(boolean v) { shiftKey = v; }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean isDiscrete() { return isShiftKeyDown(); }
    public boolean isSteppingCarefully() { return isShiftKeyDown(); }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean v) { sprinting = v; }
    /**
     * Always false here, as are the four fluid checks below; the game works out water, lava and
     * rain contact from the world each tick.
     */
    public boolean isSwimming() { return false; }
    public boolean isInWater() { return false; }
    public boolean isInLava() { return false; }
    public boolean isUnderWater() { return false; }
    public boolean isInWaterOrRain() { return false; }
    public Pose getPose() { return pose; }
    public void setPose(Pose p) { pose = p; refreshDimensions(); }
    public boolean hasPose(Pose p) { return pose == p; }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean v) { onGround = v; }
    /**
     * The game never reports a fire-immune entity as on fire; this stub looks only at the
     * remaining fire ticks.
     */
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int t) { remainingFireTicks = t; }
    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20)); }
    public void igniteForTicks(int ticks) { remainingFireTicks = Math.max(remainingFireTicks, ticks); }
    public void clearFire() { remainingFireTicks = 0; }
    public boolean fireImmune() { return type.fireImmune(); }
    public boolean isAttackable() { return true; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean isControlledByLocalInstance() { return false; }
    /**
     * The game's base entity steps up nothing and living entities take their step height from an
     * attribute; here every entity can step up 0.6 blocks.
     */
    public float maxUpStep() { return 0.6f; }
    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }
    protected int getPermissionLevel() { return 0; }
    public boolean is(Entity other) { return this == other; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean isPassenger() { return vehicle != null; }
    public Entity getVehicle() { return vehicle; }
    public List<Entity> getPassengers() { return passengers; }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public Entity getControllingPassenger() { return null; }
    public boolean startRiding(Entity v) { return startRiding(v, false); }
    /**
     * The force argument is ignored and no check such as canRide or canAddPassenger runs, unlike
     * the game; the rider is placed on top of the vehicle's box at once.
     */
    public boolean startRiding(Entity v, boolean force) {
        if (v == this || vehicle == v) return false;
        stopRiding();
        vehicle = v;
        v.passengers.add(this);
        setPos(v.getX(), v.getY() + v.getBbHeight(), v.getZ());
        return true;
    }
    public void stopRiding() { if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; } }
    public void ejectPassengers() { for (Entity p : new ArrayList<>(passengers)) p.stopRiding(); }

    // ---- life
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void setRemoved(RemovalReason reason) {
        // The game leaves its vehicle only when the reason destroys the entity; here every reason,
        // unloading included, ejects passengers and stops riding.
        if (removalReason == null) removalReason = reason;
        ejectPassengers();
        stopRiding();
    }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    public void onClientRemoval() { }
    public void unsetRemoved() { removalReason = null; }
    public boolean hurt(DamageSource source, float amount) { return !isInvulnerableTo(source) && false; }
    public boolean skipAttackInteraction(Entity attacker) { return false; }
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!silent) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }
    public void playSound(SoundEvent sound) { playSound(sound, 1f, 1f); }
    public net.minecraft.sounds.SoundSource getSoundSource() { return net.minecraft.sounds.SoundSource.NEUTRAL; }
    public net.minecraft.world.item.ItemStack getPickResult() { return net.minecraft.world.item.ItemStack.EMPTY; }
    public net.minecraft.world.InteractionResult interact(Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }
    public net.minecraft.world.InteractionResult interactAt(Player player, Vec3 at, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    // ---- ticking
    /** One game tick: posts EntityTickEvent.Pre/Post around baseTick() and the type's own work. */
    public void tick() {
        // In NeoForge the level posts the tick events around tick(); this stub posts them inside
        // tick itself.
        if (isRemoved()) return;
        if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(this)).isCanceled()) return;
        baseTick();
        if (!isRemoved()) entityTick();
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(this));
    }

    /** The type's own per-tick work after baseTick (default: simple movement). */
    protected void entityTick() { applyPhysics(); }

    public void baseTick() {
        xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ();
        yRotO = yRot; xRotO = xRot;
        tickCount++;
        if (invulnerableTime > 0) invulnerableTime--;
        // Fire only counts down here; the game also burns a non-immune entity every 20 ticks,
        // counts faster for fire-immune ones and puts fire out in water.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (vehicle != null) {
            if (vehicle.isRemoved()) stopRiding();
            else setPos(vehicle.getX(), vehicle.getY() + vehicle.getBbHeight(), vehicle.getZ());
        }
    }

    /** Simple movement, as the game's: moves by the delta movement, then slows it and adds gravity; at rest it stays. */
    protected void applyPhysics() {
        // The game's base Entity tick does no movement, each subclass moves itself; here every
        // type keeping the default entityTick falls, slows and collides.
        if (vehicle != null) return;
        if (deltaMovement.lengthSqr() < 1.0E-7 && (noGravity || onGround && !level.noCollision(this, bb.move(0, -1.0E-6, 0)))) return;
        move(MoverType.SELF, deltaMovement);
        double drag = onGround ? 0.6 : 0.91;
        deltaMovement = new Vec3(deltaMovement.x * drag, onGround ? 0 : (deltaMovement.y - getGravity()) * 0.98, deltaMovement.z * drag);
        if (Math.abs(deltaMovement.x) < 0.003) deltaMovement = new Vec3(0, deltaMovement.y, deltaMovement.z);
        if (Math.abs(deltaMovement.z) < 0.003) deltaMovement = new Vec3(deltaMovement.x, deltaMovement.y, 0);
    }
    /**
     * The game's base entity has no gravity and living entities read theirs from an attribute;
     * here every entity defaults to 0.08.
     */
    protected double getDefaultGravity() { return 0.08; }
    public double getGravity() { return noGravity ? 0 : getDefaultGravity(); }

    /**
     * Moves as far as the collision shapes of the blocks in the way let the bounding box go (each block asked with this
     * entity's context), stepping up onto what is no higher than maxUpStep(); on the ground when resting on something.
     */
    public void move(MoverType mover, Vec3 motion) {
        if (noPhysics || level == null) { setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z); return; }
        List<VoxelShape> shapes = new ArrayList<>();
        // Only block shapes are gathered; the game also collides with the world border and with
        // entities that can be collided with.
        level.getBlockCollisions(this, bb.expandTowards(motion).expandTowards(0, maxUpStep(), 0)).forEach(shapes::add);
        Vec3 moved = collide(shapes, bb, motion);
        if ((moved.x != motion.x || moved.z != motion.z) && (onGround || motion.y < 0 && moved.y != motion.y)) {
            // A step up: rise by at most maxUpStep(), go on sideways, then settle onto what is there.
            Vec3 up = collide(shapes, bb, new Vec3(0, maxUpStep(), 0));
            Vec3 side = collide(shapes, bb.move(up), new Vec3(motion.x, 0, motion.z));
            Vec3 down = collide(shapes, bb.move(up).move(side), new Vec3(0, Math.min(motion.y, 0) - up.y, 0));
            if (side.horizontalDistanceSqr() > moved.horizontalDistanceSqr()) moved = up.add(side).add(down);
        }
        horizontalCollision = moved.x != motion.x || moved.z != motion.z;
        // As the game does: a wall takes the speed along the axis it stopped.
        if (horizontalCollision) setDeltaMovement(moved.x != motion.x ? 0 : deltaMovement.x, deltaMovement.y, moved.z != motion.z ? 0 : deltaMovement.z);
        verticalCollision = moved.y != motion.y;
        double before = getY();
        setPos(getX() + moved.x, getY() + moved.y, getZ() + moved.z);
        boolean landed = motion.y <= 0 && !level.noCollision(this, bb.move(0, -1.0E-6, 0));
        walkDistO = walkDist;
        if (landed && this instanceof LivingEntity && vehicle == null) {
            // Footsteps: one step sound per block walked on the ground.
            float walked = (float) moved.horizontalDistance();
            walkDist += walked * 0.6F;
            moveDist += walked * 0.6F;
            BlockPos on = getOnPos();
            if (moveDist > nextStep && !level.getBlockState(on).isAir()) {
                nextStep = (int) moveDist + 1;
                playStepSound(on, level.getBlockState(on));
            }
        }
        boolean wasOnGround = onGround;
        onGround = landed;
        if (landed) {
            // The game routes a landing through the block landed on, so blocks such as hay or
            // slime can lessen or cancel the damage; here each landing calls checkFall with the
            // full distance.
            if (!wasOnGround && fallDistance > 0) { checkFall(fallDistance); }
            fallDistance = 0;
        } else if (getY() < before) {
            fallDistance += (float) (before - getY());
        }
    }
    /** The motion cut short along Y, then X, then Z by the first shapes in the way. */
    private static Vec3 collide(List<VoxelShape> shapes, AABB box, Vec3 motion) {
        // The game collides Z before X whenever the Z motion is larger; this stub always resolves
        // Y, then X, then Z.
        double y = Shapes.collide(Direction.Axis.Y, box, shapes, motion.y);
        double x = Shapes.collide(Direction.Axis.X, box.move(0, y, 0), shapes, motion.x);
        return new Vec3(x, y, Shapes.collide(Direction.Axis.Z, box.move(x, y, 0), shapes, motion.z));
    }
    protected void playStepSound(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.world.level.block.SoundType sound = state.getSoundType();
        playSound(sound.getStepSound(), sound.getVolume() * 0.15F, sound.getPitch());
    }
    /** Adds the input (strafe, up, forward), turned to the entity's facing, to its motion. */
    public void moveRelative(float amount, Vec3 input) {
        if (input.lengthSqr() < 1.0E-7) return;
        Vec3 in = (input.lengthSqr() > 1.0 ? input.normalize() : input).scale(amount);
        double sin = Math.sin(getYRot() * Math.PI / 180.0), cos = Math.cos(getYRot() * Math.PI / 180.0);
        setDeltaMovement(getDeltaMovement().add(in.x * cos - in.z * sin, in.y, in.z * cos + in.x * sin));
    }
    protected void checkFall(float distance) { causeFallDamage(distance, 1.0f, damageSources().fall()); }
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    // ---- NBT
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // The game writes CustomName as a JSON component and also saves Air, PortalCooldown and
        // riders under Passengers; here the name is its plain string and riders are not saved.
        tag.put("Pos", doubles(getX(), getY(), getZ()));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(yRot));
        rot.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowing) tag.putBoolean("Glowing", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put(PERSISTENT_DATA_TAG, persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }
    private static ListTag doubles(double... v) {
        ListTag l = new ListTag();
        for (double d : v) l.add(DoubleTag.valueOf(d));
        return l;
    }
    public boolean save(CompoundTag tag) { return saveAsPassenger(tag); }
    /**
     * The game still saves an entity removed for a reason whose shouldSave is true, such as
     * UNLOADED_TO_CHUNK, and save refuses a passenger; here any removal refuses and save also
     * saves passengers.
     */
    public boolean saveAsPassenger(CompoundTag tag) {
        String id = getEncodeId();
        if (id == null || isRemoved()) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }
    public String getEncodeId() { return type.canSerialize() ? EntityType.getKey(type).toString() : null; }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rot = tag.getList("Rotation", Tag.TAG_FLOAT);
        // The game zeroes any loaded motion component above 10 in size, clamps the coordinates and
        // rejects non-finite values; this stub takes the lists as they are.
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        if (rot.size() == 2) { setYRot(rot.getFloat(0)); setXRot(rot.getFloat(1)); }
        setOldPosAndRot();
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        customName = tag.contains("CustomName", Tag.TAG_STRING) ? Component.literal(tag.getString("CustomName")) : null;
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        glowing = tag.getBoolean("Glowing");
        if (tag.contains("Tags", Tag.TAG_LIST)) {
            tags.clear();
            ListTag list = tag.getList("Tags", Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        }
        persistentData = tag.contains(PERSISTENT_DATA_TAG, Tag.TAG_COMPOUND) ? tag.getCompound(PERSISTENT_DATA_TAG).copy() : null;
        readAdditionalSaveData(tag);
    }
    protected void addAdditionalSaveData(CompoundTag tag) { }
    protected void readAdditionalSaveData(CompoundTag tag) { }

    // NeoForge: Entity is INBTSerializable<CompoundTag>
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        String id = getEncodeId();
        if (id != null) tag.putString("id", id);
        return saveWithoutId(tag);
    }
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) { load(tag); }

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + String.format(Locale.ROOT, "%.2f", getX())
                + ", y=" + String.format(Locale.ROOT, "%.2f", getY()) + ", z=" + String.format(Locale.ROOT, "%.2f", getZ()) + "]";
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
