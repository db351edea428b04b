/*
 * Runs timed per-player challenges called trials during a Zombies game, together with a two-block
 * Trial Station that appears at spots saved in the map configuration. NeoForge event handlers feed
 * kills, hits, shots, damage and station clicks into the per-player Trial records in ACTIVE.
 * onTick expires accuracy shots, counts Don't Get Hit ticks, ends trials as finished or failed,
 * and tops up each player's summoned enemies. tickStation, driven from onTick every 10 ticks,
 * spawns the station on scheduled rounds and removes it after its unused timeout or after its loot
 * window. All state is static and keyed by player UUID, and the first player to start at a station
 * appearance fixes the kind, target and deadline that later starters share.
 */
package com.pelvarix;

import com.pelvarix.config.MapData;
import com.pelvarix.config.MapPositionData;
import com.pelvarix.config.ZombieMapConfig;
import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "pelvarix")
public final class TrialManager {
    /**
     * Entity tag carried by every enemy createTrialEnemy summons; isTrialEnemy tests for it, and
     * onTrialEntityLoaded discards any tagged entity whose owner no longer has a running trial.
     */
    public static final String TRIAL_ENEMY_TAG = "pelvarix_trial_enemy";
    /**
     * Purple dust of scale 0.65 that renderTrialEyes draws as a pair of eyes on each summoned
     * zombie every 8 ticks.
     */
    private static final DustParticleOptions EYES =
            new DustParticleOptions(new Vector3f(0.66F, 0.10F, 0.93F), 0.65F);

    /**
     * Trial types. The label is what chat and the HUD payload show; the start methods read
     * durations and target ranges from ZombiesConfig maps keyed by the lower-cased constant name.
     * For UNHIT the target is a count of ticks, which sync converts to seconds.
     */
    public enum Kind {
        HEADSHOTS("Headshot Kills", 110, 12, 19),
        MELEE("Melee Kills", 100, 14, 21),
        UNHIT("Don't Get Hit", 90, 650, 1000),
        TRAPS("Trap Kills", 130, 8, 14),
        ACCURACY("No Missing", 105, 11, 18),
        EQUIPMENT("Equipment Kills", 110, 8, 14),
        SLIDING("Sliding Kills", 110, 10, 16),
        STATIONARY("Stationary Kills", 110, 12, 20);
        final String label; final int seconds, minTarget, maxTarget;
        Kind(String label, int seconds, int minTarget, int maxTarget) { this.label = label; this.seconds = seconds; this.minTarget = minTarget; this.maxTarget = maxTarget; }
    }

    /**
     * Mutable state of one player's running trial. until and pauseUntil are absolute game-time
     * ticks; successfulShots is the ACCURACY kill credit; the stationary fields hold the last
     * horizontal sample used by updateStationaryMovement; pendingShots is the window of recent
     * ACCURACY shots. rewardsAllowed is false only for test trials given on a map without station
     * spots.
     */
    private static final class Trial {
        final Kind kind; final int target; int progress; final long until; int successfulShots; long pauseUntil; final boolean rewardsAllowed;
        boolean hasStationarySample; double lastStationaryX; double lastStationaryZ; ResourceKey<Level> lastStationaryDimension; long lastMovementTick;
        final ArrayDeque<Shot> pendingShots = new ArrayDeque<>();
        Trial(Kind kind, int target, long until, boolean rewardsAllowed) { this.kind=kind; this.target=target; this.until=until; this.rewardsAllowed=rewardsAllowed; }
        /**
         * Tier from the integer percent of the target, checked from Legendary down. Example with
         * thresholds 25/50/75/100: progress 9 of target 12 gives 900/12 = 75, so tier 3; progress
         * 2 gives 16, so tier 0. Math.max guards a zero target.
         */
        int tier() { int pct=progress*100/Math.max(1,target); ZombiesConfig c=ZombiesConfig.INSTANCE; return pct>=c.trialTierLegendaryPercent.get()?4:pct>=c.trialTierEpicPercent.get()?3:pct>=c.trialTierRarePercent.get()?2:pct>=c.trialTierCommonPercent.get()?1:0; }
    }
    /**
     * One fired shot for ACCURACY; recordHit sets hit when a hit lands within 9 ticks of firedAt,
     * and onTick drops the shot once it is older than that.
     */
    private static final class Shot { final long firedAt; boolean hit; Shot(long firedAt){this.firedAt=firedAt;} }

    /**
     * Running trials by player, at most one per player. Entries leave through advance, the end
     * check in onTick, the leave check in onTick, onLogout or clear.
     */
    private static final Map<UUID, Trial> ACTIVE = new HashMap<>();
    /**
     * Enemy entity UUIDs summoned for each trial owner. replenish prunes them and applies its caps
     * from these set sizes, and removeSummons deletes a player's set together with the entities.
     */
    private static final Map<UUID, Set<UUID>> SUMMONED = new HashMap<>();
    /**
     * Tier of each player's last finished trial, shown by sendStatus; removed on a new start and
     * on failure.
     */
    private static final Map<UUID, Integer> LAST_AWARDED_TIER = new HashMap<>();
    /**
     * Overworld tick after which onTick clears a player's result HUD with a blank payload; set 100
     * ticks ahead after a failure, or after a finish with no loot to claim.
     */
    private static final Map<UUID, Long> HIDE_RESULT_AFTER = new HashMap<>();
    /**
     * Tick of each player's last handled station click, so a second right-click event in the same
     * tick does nothing.
     */
    private static final Map<UUID, Long> LAST_STATION_CLICK = new HashMap<>();
    /**
     * Whether the previous tick saw a game running, so clear runs once on the transition to no
     * game.
     */
    private static boolean wasRunning;
    /**
     * Round the station was last scheduled for, so tickStation spawns it at most once per round;
     * stationMap is the map the station state belongs to, and a change of active map resets that
     * state.
     */
    private static int lastScheduledSpawnRound = -1; private static String stationMap = "";
    /**
     * activeStation is a copy of the spot where the station blocks currently stand and lastStation
     * the previous one, which spawnStation avoids repeating; stationShownUntil is the overworld
     * tick at which an unused station despawns.
     */
    private static MapPositionData activeStation; private static MapPositionData lastStation; private static long stationShownUntil = 0;
    /**
     * Shared challenge of the current station appearance: once a player starts, later starters get
     * the same kind, target and end tick.
     */
    private static boolean stationChallengeStarted; private static Kind stationChallengeKind; private static int stationChallengeTarget;
    /**
     * stationLootExpiryAt stays -1 until no participant has a running trial; the two warning flags
     * make each one-minute warning go out once.
     */
    private static long stationChallengeEnd; private static long stationLootExpiryAt = -1L; private static boolean stationLootWarningSent;
    private static boolean stationUnusedWarningSent;
    /**
     * Scoreboard team whose colour turns the glow outline of summoned enemies light purple.
     */
    private static final String TRIAL_GLOW_TEAM = "zm_trial_purple";
    /**
     * Players who started a trial at the current station appearance; each can start once per
     * appearance, and the set is cleared when the station is removed or its state reset.
     */
    private static final Set<UUID> STATION_PARTICIPANTS = new HashSet<>();
    private TrialManager() {}

    /**
     * Picks a random kind from those playable now: TRAPS only when the active map, or the selected
     * map if none is active, has both electric traps and trap switches, and SLIDING only when
     * sliding is enabled. The other six kinds are never filtered, so the list handed to nextInt is
     * never empty.
     */
    private static Kind chooseTrialKind(ServerPlayer player) {
        String activeMap = ZombieMapManager.getActiveMap();
        if (activeMap == null || activeMap.isBlank()) activeMap = ZombieMapManager.getSelectedMap();
        boolean trapsUsable = false;
        if (activeMap != null && !activeMap.isBlank()) {
            MapData mapData = ZombieMapConfig.loadMap(activeMap);
            trapsUsable = mapData.electricTraps != null && !mapData.electricTraps.isEmpty() && mapData.trapSwitches != null && !mapData.trapSwitches.isEmpty();
        }
        List<Kind> availableKinds = new ArrayList<>();
        for (Kind kind : Kind.values()) {
            if (kind == Kind.TRAPS && !trapsUsable) continue;
            if (kind == Kind.SLIDING && !ZombiesConfig.INSTANCE.slideDuringZombiesGamesEnabled.get()) continue;
            availableKinds.add(kind);
        }
        return availableKinds.get(player.getRandom().nextInt(availableKinds.size()));
    }
    /**
     * Lower-case names of every kind, the form giveTestTrial accepts after upper-casing it.
     */
    public static List<String> testKindNames() {
        List<String> names=new ArrayList<>(); for (Kind kind : Kind.values()) names.add(kind.name().toLowerCase(Locale.ROOT)); return names; }
    /**
     * Saved name when set, else block coordinates with the dimension id; a missing spot or
     * position gives a fixed placeholder text.
     */
    private static String stationLocation(MapPositionData data){ if(data==null||data.pos==null)return"no configured location"; return data.name==null||data.name.isBlank()?data.pos.toShortString()+" ("+data.dimension+")":data.name; }
    public static String getCurrentStationLocation(){ return stationLocation(activeStation); }

    /**
     * Lists the station spots of the active map during a game, else of the selected map. Entries
     * with no position are skipped both in the header count and in the numbering, so the printed
     * numbers run 1, 2, 3 without gaps. Returns 0 only when no map is chosen.
     */
    public static int listStations(CommandSourceStack source){
        String map=ZombieLobbyManager.isGameInProgress()?ZombieMapManager.getActiveMap():ZombieMapManager.getSelectedMap();
        if(map==null||map.isBlank()){source.sendFailure(Component.literal("§cSelect a Zombies map before listing Trial Stations."));return 0;}
        MapData data=ZombieMapConfig.loadMap(map);
        List<MapPositionData>spots=data.trialStationSpots;
        if(spots==null||spots.isEmpty()){source.sendSuccess(()->Component.literal("§eNo Trial Stations are configured for map '"+map+"'."),false);return 1;}
        int valid=0;for(MapPositionData spot:spots)if(spot!=null&&spot.pos!=null)valid++;
        // valid is reassigned in the loop, so it is copied to a final local before the lambda
        // captures it.
        final int count=valid;
        source.sendSuccess(()->Component.literal("§dTrial Stations for '"+map+"' ("+count+"):"),false);
        int index=0;
        for(MapPositionData spot:spots){
            if(spot==null||spot.pos==null)continue;
            String display=spot.name==null||spot.name.isBlank()?"Unnamed":spot.name;++index;
            String line="§7"+index+". §f"+display+" §7- "+spot.pos.toShortString()+" §8("+spot.dimension+")";
            source.sendSuccess(()->Component.literal(line),false);
        }
        return 1;
    }
    /**
     * Names the saved spot under the station the player looks at, within 6 blocks. The name is
     * trimmed and limited to 64 characters. The selected map is searched first, then every other
     * known map, and only the first matching spot is renamed and saved.
     */
    public static int renameLookedAtStation(ServerPlayer player,String requestedName){
        if(player==null||requestedName==null||requestedName.isBlank())return 0;
        String name=requestedName.trim();
        if(name.length()>64){player.sendSystemMessage(Component.literal("§cTrial location name must be at most 64 characters."));return 0;}
        HitResult target=player.pick(6.0D,0.0F,false);
        if(!(target instanceof BlockHitResult hit)||target.getType()!=HitResult.Type.BLOCK){player.sendSystemMessage(Component.literal("§cLook directly at a Trial Station."));return 0;}
        BlockPos clicked=hit.getBlockPos();
        BlockState clickedState=player.level().getBlockState(clicked);
        if(!clickedState.is(ModRegistries.TRIAL_STATION.get())){player.sendSystemMessage(Component.literal("§cLook directly at a Trial Station."));return 0;}
        // Spots are stored at the lower half, so a look at the upper half is moved one block down
        // before matching.
        BlockPos base=stationBase(player.level(),clicked);
        String dimension=player.level().dimension().location().toString();
        String selected=ZombieMapManager.getSelectedMap();
        List<String>candidates=new ArrayList<>();
        if(selected!=null&&!selected.isBlank())candidates.add(selected);
        for(String name_:ZombieMapConfig.getKnownMapNames())if(!candidates.contains(name_))candidates.add(name_);
        for(String mapName:candidates){
            MapData data=ZombieMapConfig.loadMap(mapName);
            if(data.trialStationSpots==null)continue;
            for(MapPositionData spot:data.trialStationSpots){
                if(spot==null||!sameSpot(spot,base,dimension))continue;
                spot.name=name; ZombieMapConfig.saveMap(data);
                // activeStation and lastStation are separate copies made by spawnStation, so they
                // are renamed here too and getCurrentStationLocation reports the new name.
                if(sameSpot(activeStation,base,dimension))activeStation.name=name; if(sameSpot(lastStation,base,dimension))lastStation.name=name;
                player.sendSystemMessage(Component.literal("§aTrial Station named '"+name+"' for "+mapName+"."));
                return 1;
            }
        }
        player.sendSystemMessage(Component.literal("§cThat Trial Station is not saved to a map."));
        return 0;
    }
    public static boolean isTrialEnemy(Entity e){ return e!=null&&e.getTags().contains(TRIAL_ENEMY_TAG); }

    /**
     * Player-facing start: requires a running game, membership, a living player standing within 6
     * blocks of a live station, then starts a trial that charges the configured points.
     */
    public static int tryStart(ServerPlayer player) {
        if (player == null || !ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID()) || !player.isAlive()) return 0;
        if (!isAtLiveStation(player)) {
            player.sendSystemMessage(Component.literal("§dTrials can only be started while the Trial Station is available."));
            return 0;
        }
        return startTrial(player, true);
    }
    /**
     * Forces a station into the world for testing. A remembered station whose block is gone or
     * whose chunk is unloaded is forgotten; then the normal spawn is tried, and if it fails each
     * saved spot's two chunks are loaded and spawnStation retried after each, stopping at the
     * first success. Because spawnStation shuffles all spots, a retry may place the station at any
     * loaded spot, not only the one just loaded.
     */
    public static boolean spawnTestStation(ServerPlayer player){
        if(player==null||!ZombieLobbyManager.isGameInProgress())return false;
        MinecraftServer server=player.serverLevel().getServer(); String map=ZombieMapManager.getActiveMap(); if(map==null||map.isBlank())return false; stationMap=map;
        if(activeStation!=null){ServerLevel level=stationLevel(server,activeStation); if(level==null||!level.hasChunkAt(activeStation.pos)||!level.getBlockState(activeStation.pos).is(ModRegistries.TRIAL_STATION.get()))activeStation=null;}
        // getChunkAt loads the chunk, so the hasChunkAt checks inside spawnStation can then pass.
        if(activeStation==null){hideSetupStations(server,map); spawnStation(server,map); if(activeStation==null){ MapData data=ZombieMapConfig.loadMap(map); if(data.trialStationSpots!=null)for(MapPositionData candidate:data.trialStationSpots){ if(candidate==null||candidate.pos==null)continue; ServerLevel level=stationLevel(server,candidate); if(level==null)continue; if(!level.hasChunkAt(candidate.pos))level.getChunkAt(candidate.pos); if(!level.hasChunkAt(candidate.pos.above()))level.getChunkAt(candidate.pos.above()); spawnStation(server,map); if(activeStation!=null)break; }}}
        if(activeStation==null)return false;
        // Starts a fresh unused appearance and marks the current round as scheduled, so
        // tickStation does not spawn a second station this round.
        long now=server.overworld().getGameTime(); stationShownUntil=now+ZombiesConfig.INSTANCE.trialStationDurationSeconds.get()*20L; stationUnusedWarningSent=false; stationChallengeStarted=false; stationChallengeKind=null; stationLootExpiryAt=-1L; stationLootWarningSent=false; STATION_PARTICIPANTS.clear(); lastScheduledSpawnRound=ZombieRoundManager.getCurrentRound(); return true;
    }

    public static int giveTestTrial(ServerPlayer requester){ return giveTestTrial(requester,""); }
    /**
     * Gives the same trial to every joined, living, non-spectator player and returns how many
     * received it. The kind is random unless named; an unknown name, or SLIDING while sliding is
     * disabled, returns 0. Rewards are allowed only when the map has at least one saved station
     * spot, in which case a test station is also spawned first.
     */
    public static int giveTestTrial(ServerPlayer requester,String rawKind){
        if(requester==null||!ZombieLobbyManager.isGameInProgress())return 0;
        MinecraftServer server=requester.serverLevel().getServer(); String map=ZombieMapManager.getActiveMap();
        boolean hasSetupStation=false;
        if(map!=null&&!map.isBlank()){ MapData data=ZombieMapConfig.loadMap(map); hasSetupStation=data.trialStationSpots!=null&&data.trialStationSpots.stream().anyMatch(spot->spot!=null&&spot.pos!=null);}
        if(hasSetupStation)spawnTestStation(requester);
        Kind kind=chooseTrialKind(requester);
        if(rawKind!=null&&!rawKind.isBlank()){ try{kind=Kind.valueOf(rawKind.toUpperCase(Locale.ROOT));}catch(IllegalArgumentException e){return 0;} if(kind==Kind.SLIDING&&!ZombiesConfig.INSTANCE.slideDuringZombiesGamesEnabled.get())return 0; }
        // min and max are ordered first, so a config with them swapped still works. Example:
        // minimum 12 and maximum 19 give 12 + nextInt(8), a target from 12 to 19.
        String key=kind.name().toLowerCase(Locale.ROOT); ZombiesConfig config=ZombiesConfig.INSTANCE; int min=config.trialTargetMinimums.get(key).get(), max=config.trialTargetMaximums.get(key).get();
        // For UNHIT the deadline is stretched to at least target + 20 ticks so the full target can
        // be counted: a 20-second duration (400 ticks) with target 650 becomes 670 ticks. With a
        // live station the trial also becomes that appearance's shared challenge.
        int low=Math.min(min,max), high=Math.max(min,max); int target=low+requester.getRandom().nextInt(high-low+1); int duration=config.trialDurations.get(key).get()*20; if(kind==Kind.UNHIT)duration=Math.max(duration,target+20); if(activeStation!=null){stationChallengeStarted=true;stationChallengeKind=kind;stationChallengeTarget=target;stationChallengeEnd=requester.serverLevel().getGameTime()+duration;STATION_PARTICIPANTS.clear();} int applied=0;
        // Any previous trial and its summons are replaced, and with a live station each player is
        // recorded as a participant so they cannot start again at this appearance.
        for(UUID id:ZombieLobbyManager.getJoinedPlayerIds()){ ServerPlayer target_=server.getPlayerList().getPlayer(id); if(target_==null||!target_.isAlive()||target_.isSpectator())continue; removeSummons(target_.serverLevel(),id); ACTIVE.put(id,new Trial(kind,target,target_.serverLevel().getGameTime()+duration,hasSetupStation)); if(activeStation!=null)STATION_PARTICIPANTS.add(id); LAST_AWARDED_TIER.remove(id); HIDE_RESULT_AFTER.remove(id);
            target_.sendSystemMessage(Component.literal("§dTrial started: "+kind.label)); if(kind==Kind.EQUIPMENT)supplyEquipment(target_);
            // Three replenish calls try to summon up to three enemies at once, each limited by the
            // per-player and global caps.
            for(int i=0;i<3;i++)replenish(target_); sync(target_,ACTIVE.get(id),1); applied++; }
        return applied;
    }
    /**
     * All checks run before points are charged, so a refused start costs nothing. The first start
     * of an appearance picks the kind, target and deadline and stores them as the shared
     * challenge; later starts copy them, so a late starter has less time left.
     */
    private static int startTrial(ServerPlayer player, boolean chargePoints) {
        if (player == null || !ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(player.getUUID()) || !player.isAlive()) return 0;
        if (ACTIVE.containsKey(player.getUUID())) { player.sendSystemMessage(Component.literal("§dYou already have an active trial.")); return 0; }
        if (STATION_PARTICIPANTS.contains(player.getUUID())) { player.sendSystemMessage(Component.literal("§dYou have already participated in this Trial Station appearance.")); return 0; }
        // Once the shared challenge's end tick has passed, nobody else can join this appearance;
        // no message is sent.
        if (stationChallengeStarted && player.serverLevel().getGameTime() >= stationChallengeEnd) return 0;
        if (chargePoints && !ZombiePlayerStats.removePoints(player, ZombiesConfig.INSTANCE.trialStartCost.get())) { player.sendSystemMessage(Component.literal("§cNot enough points to start a trial.")); return 0; }
        Kind kind = stationChallengeStarted ? stationChallengeKind : chooseTrialKind(player);
        String key=kind.name().toLowerCase(Locale.ROOT); ZombiesConfig config=ZombiesConfig.INSTANCE;
        int min=config.trialTargetMinimums.get(key).get(), max=config.trialTargetMaximums.get(key).get();
        int low=Math.min(min,max), high=Math.max(min,max); int target = stationChallengeStarted ? stationChallengeTarget : low + player.getRandom().nextInt(high - low + 1);
        long until = stationChallengeStarted ? stationChallengeEnd : player.serverLevel().getGameTime() + config.trialDurations.get(key).get() * 20L;
        // Only the first starter stretches an UNHIT deadline; later starters inherit it unchanged.
        if(!stationChallengeStarted&&kind==Kind.UNHIT)until=Math.max(until,player.serverLevel().getGameTime()+target+20L);
        stationChallengeStarted=true; stationChallengeKind=kind; stationChallengeTarget=target; stationChallengeEnd=until; STATION_PARTICIPANTS.add(player.getUUID());
        Trial trial = new Trial(kind, target, until, true);
        ACTIVE.put(player.getUUID(), trial); LAST_AWARDED_TIER.remove(player.getUUID()); HIDE_RESULT_AFTER.remove(player.getUUID());
        player.sendSystemMessage(Component.literal("§dTrial started: " + kind.label));
        if(kind==Kind.EQUIPMENT)supplyEquipment(player); for(int i=0;i<3;i++)replenish(player); sync(player, trial, 1); return 1;
    }
    /**
     * With a trial running, resends its HUD; otherwise reports the start cost, unclaimed reward
     * count and last tier in chat.
     */
    public static int sendStatus(ServerPlayer player) { Trial t=ACTIVE.get(player.getUUID()); if(t!=null)sync(player,t,1); else player.sendSystemMessage(Component.literal("No trial active. Start at the station for "+ZombiesConfig.INSTANCE.trialStartCost.get()+" points. Unclaimed rewards: "+TrialRewards.pendingCount(player)+". Last tier: "+tierName(LAST_AWARDED_TIER.getOrDefault(player.getUUID(),0)))); return 1; }

    /**
     * Handles every right-click on a station block on the server. Outside a game it shows the
     * configuration hover. In a game only the active station answers: pending rewards open first,
     * a participant without a running trial is told they failed, and anyone else tries to start.
     */
    @SubscribeEvent
    public static void onTrialStationUse(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getLevel().isClientSide()) return;
        if (!event.getLevel().getBlockState(event.getPos()).is(ModRegistries.TRIAL_STATION.get())) return;
        BlockPos pos = stationBase(event.getLevel(), event.getPos());
        // Cancelled before the later checks, so the block's own interaction never runs whether or
        // not the station responds.
        event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS);
        if(!ZombieLobbyManager.isGameInProgress()){MachineConfigurationHover.show(player,pos,true);return;}
        if (!isStationPos(player.serverLevel(), pos)) return;
        long tick=player.serverLevel().getGameTime();
        // The event can fire more than once in a tick, such as once per hand; only the first is
        // handled.
        if(LAST_STATION_CLICK.getOrDefault(player.getUUID(),-1L)==tick)return;
        LAST_STATION_CLICK.put(player.getUUID(),tick);
        if(!TrialRewards.open(player)){if(STATION_PARTICIPANTS.contains(player.getUUID())&&!ACTIVE.containsKey(player.getUUID()))player.sendSystemMessage(Component.literal("Trial Failed - No rewards are available."));else tryStart(player);}
    }

    /**
     * Records a player-placed station as a spot on the selected map, at the lowest priority so it
     * runs after other handlers and, by the bus default, not at all if one of them cancelled the
     * placement. Placement is cancelled during a game or with no valid map. The facing is saved so
     * placeStationBlocks restores the orientation; a spot already saved is not added twice, though
     * the message still reports the count.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTrialStationPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) return;
        if (!event.getPlacedBlock().is(ModRegistries.TRIAL_STATION.get())) return;
        if (ZombieLobbyManager.isGameInProgress()) { event.setCanceled(true); return; }
        String map = ZombieMapManager.getSelectedMap();
        if (map == null || map.isBlank() || !ZombieMapManager.mapExists(map)) {
            event.setCanceled(true); player.sendSystemMessage(Component.literal("§cSelect a Zombies map before placing a Trial Station.")); return;
        }
        MapData data = ZombieMapConfig.loadMap(map);
        if (data.trialStationSpots == null) data.trialStationSpots = new ArrayList<>();
        String dim = level.dimension().location().toString(); BlockPos position = stationBase(level, event.getPos());
        if (data.trialStationSpots.stream().noneMatch(spot -> sameSpot(spot, position, dim))) {
            MapPositionData spot=new MapPositionData(position,dim); spot.facing=event.getPlacedBlock().getValue(DirectionalModelBlock.FACING).getName(); data.trialStationSpots.add(spot);
            ZombieMapConfig.saveMap(data);
        }
        player.sendSystemMessage(Component.literal("§aTrial Station location saved for map '" + map + "' (" + data.trialStationSpots.size() + " locations)."));
    }

    /**
     * Removes a broken station's spot from every known map and the selected map, messaging once
     * per map it was removed from, and forgets the live and previous station if they were there.
     * Does nothing during a game.
     */
    public static void forgetBrokenStation(ServerLevel level, BlockPos position, BlockState state, ServerPlayer player) {
        if (ZombieLobbyManager.isGameInProgress() || !state.is(ModRegistries.TRIAL_STATION.get())) return;
        // Breaking the upper half still matches the spot saved at the lower half.
        BlockPos spotPos = state.getValue(DirectionalModelBlock.HALF) == DoubleBlockHalf.UPPER ? position.below() : position; String dim = level.dimension().location().toString();
        Set<String> candidates = new LinkedHashSet<>(ZombieMapConfig.getKnownMapNames()); String selected = ZombieMapManager.getSelectedMap(); if (selected != null && !selected.isBlank()) candidates.add(selected);
        for (String mapName : candidates) { MapData data = ZombieMapConfig.loadMap(mapName); if (data.trialStationSpots == null || !data.trialStationSpots.removeIf(spot -> sameSpot(spot, spotPos, dim))) continue; ZombieMapConfig.saveMap(data); player.sendSystemMessage(Component.literal("§aTrial Station location removed from map '" + mapName + "'.")); }
        if (sameSpot(lastStation, spotPos, dim)) lastStation = null;
        if (sameSpot(activeStation, spotPos, dim)) activeStation = null;
    }
    /**
     * Null-safe on the spot, so it accepts an empty activeStation or lastStation; dimensions
     * compare as id strings.
     */
    private static boolean sameSpot(MapPositionData spot, BlockPos pos, String dimension) { return spot != null && spot.pos != null && spot.pos.equals(pos) && dimension.equals(spot.dimension); }

    /**
     * Runs for each tagged enemy entering a level, including one loaded from disk. An enemy whose
     * owner still has a running trial gets its purple glow team back; any other is discarded and
     * its join cancelled, so leftover summons do not return after a trial ends or the server
     * restarts.
     */
    @SubscribeEvent public static void onTrialEntityLoaded(EntityJoinLevelEvent event){ if(!isTrialEnemy(event.getEntity())||event.getLevel().isClientSide())return;
        Entity entity=event.getEntity(); CompoundTag tag=entity.getPersistentData();
        if(tag.hasUUID("pelvarix_trial_owner")&&ACTIVE.containsKey(tag.getUUID("pelvarix_trial_owner")))applyTrialGlow(entity);
        else{removeTrialGlow(entity);entity.discard();event.setCanceled(true);} }
    /**
     * Only freshly spawned arrows owned by a player count as shots; arrows loaded from disk are
     * ignored.
     */
    @SubscribeEvent public static void onVanillaArrowFired(EntityJoinLevelEvent event){ if(!event.loadedFromDisk()&&event.getEntity() instanceof AbstractArrow arrow&&arrow.getOwner() instanceof ServerPlayer player)recordShotFired(player); }
    /**
     * Appends a shot for an ACCURACY trial and keeps only the newest 15; trials of other kinds
     * ignore shots.
     */
    public static void recordShotFired(ServerPlayer player){ Trial t=ACTIVE.get(player.getUUID()); if(t==null||t.kind!=Kind.ACCURACY)return; t.pendingShots.addLast(new Shot(player.serverLevel().getGameTime())); while(t.pendingShots.size()>15)t.pendingShots.removeFirst(); }
    /**
     * Marks the oldest unmatched shot fired 0 to 9 ticks ago as hit and grants one kill credit; a
     * hit on a dead target, or with no such shot, does nothing. Example: a shot at tick 100
     * matches hits up to tick 109 but not at 110.
     */
    public static void recordHit(ServerPlayer player, LivingEntity target){ Trial t=ACTIVE.get(player.getUUID()); if(t==null||t.kind!=Kind.ACCURACY||!target.isAlive())return; long now=player.serverLevel().getGameTime(); for(Shot shot:t.pendingShots) if(!shot.hit&&now-shot.firedAt>=0&&now-shot.firedAt<=9){shot.hit=true;t.successfulShots++;break;} }
    /**
     * Routes a trial-enemy kill to the running kind. A non-melee ACCURACY kill spends one
     * successful-shot credit and counts only if a credit exists; SLIDING counts only while the
     * slide manager reports the player sliding; STATIONARY counts when the player has not moved
     * for at least 6 ticks.
     */
    public static void recordRegularKill(ServerPlayer player, boolean headshot, boolean melee) { Trial t = ACTIVE.get(player.getUUID()); if (t == null) return; switch (t.kind) {
        case HEADSHOTS -> { if (headshot) advance(player, t, 1); }
        case MELEE -> { if (melee) advance(player, t, 1); }
        case ACCURACY -> { if (!melee) { if(t.successfulShots>0){t.successfulShots--;advance(player,t,1);} } }
        case SLIDING -> { if (ZombieSlideManager.isSliding(player.getUUID())) advance(player, t, 1); }
        // Movement is sampled first so a move in this very tick resets the still time before the
        // check.
        case STATIONARY -> { long now=player.serverLevel().getGameTime(); updateStationaryMovement(player,t,now); if(now-t.lastMovementTick>=6)advance(player,t,1); }
        default -> { }
    } }

    /**
     * Horizontal stillness tracker: the first sample, or one after a dimension change, starts the
     * still time from now. Otherwise a move of more than 0.005 blocks (0.000025 squared) or
     * forward or strafe input above 0.001 counts as movement. Vertical motion is ignored, so
     * jumping in place keeps the player still.
     */
    private static void updateStationaryMovement(ServerPlayer player, Trial trial, long now) {
        if(trial.kind!=Kind.STATIONARY)return; ResourceKey<Level>dimension=player.level().dimension(); double x=player.getX(),z=player.getZ();
        if(!trial.hasStationarySample||!trial.lastStationaryDimension.equals(dimension)){trial.hasStationarySample=true;trial.lastStationaryDimension=dimension;trial.lastMovementTick=now;}
        else{double dx=x-trial.lastStationaryX,dz=z-trial.lastStationaryZ;if(dx*dx+dz*dz>0.000025D||Math.abs(player.xxa)>0.001F||Math.abs(player.zza)>0.001F)trial.lastMovementTick=now;}
        trial.lastStationaryX=x;trial.lastStationaryZ=z;
    }

    /**
     * Counts an EQUIPMENT kill while a non-weapon explosion is being applied, or when the direct
     * entity's type string, or the damage message id if there is no direct entity, contains one of
     * the listed equipment words.
     */
    public static void recordEquipmentKill(ServerPlayer player, DamageSource source) { Trial t=ACTIVE.get(player.getUUID()); if(t==null||t.kind!=Kind.EQUIPMENT)return; Entity direct=source.getDirectEntity(); String token=(direct==null?source.getMsgId():direct.getType().toString()).toLowerCase(Locale.ROOT); if(ZombieExplosiveManager.isApplyingNonWeaponExplosionDamage()||token.contains("grenade")||token.contains("semtex")||token.contains("tomahawk")||token.contains("monkey")||token.contains("gersh")||token.contains("sticky")||token.contains("equipment"))advance(player,t,1); }
    /**
     * Drops three stacks of two, each a random pick of the four equipment items, within one block
     * horizontally of the player and pickable at once.
     */
    private static void supplyEquipment(ServerPlayer player) { Item[]options={ModRegistries.GRENADE_ITEM.get(),ModRegistries.SEMTEX_ITEM.get(),ModRegistries.TOMAHAWK_ITEM.get(),ModRegistries.STICKY_WEB_GRENADE_ITEM.get()}; for(int i=0;i<3;i++){ItemStack stack=new ItemStack(options[player.getRandom().nextInt(options.length)],2);ItemEntity item=new ItemEntity(player.serverLevel(),player.getX()+player.getRandom().nextDouble()*2-1,player.getY()+0.2D,player.getZ()+player.getRandom().nextDouble()*2-1,stack);item.setPickUpDelay(0);player.serverLevel().addFreshEntity(item);} }
    /**
     * Trap kill for the trap's owner: a trial enemy gives an in-game owner 10 points, and a TRAPS
     * trial advances for every reported trap kill.
     */
    public static void recordTrapKill(ServerLevel level, UUID owner, boolean trialEnemy) { if(owner==null)return; ServerPlayer player=level.getServer().getPlayerList().getPlayer(owner); if(player==null)return; if(trialEnemy&&ZombieLobbyManager.isPlayerInGame(player.getUUID()))ZombiePlayerStats.addPoints(player,10); Trial t=ACTIVE.get(player.getUUID()); if(t!=null&&t.kind==Kind.TRAPS) advance(player,t,1); }
    /**
     * On a trial enemy's death an in-game killer gets 10 points and the kill is offered to both
     * the equipment and the regular counters; only the one matching the trial kind advances. Melee
     * means player-attack damage dealt directly by the player outside a non-weapon explosion. The
     * headshot mark and glow team entry are cleared for every trial enemy, with or without a
     * killer.
     */
    @SubscribeEvent public static void onTrialEnemyDeath(LivingDeathEvent event){ LivingEntity killed=event.getEntity(); if(!isTrialEnemy(killed)||!(killed.level() instanceof ServerLevel level))return; ServerPlayer player=resolvePlayer(event.getSource());
        if(player!=null&&ZombieLobbyManager.isPlayerInGame(player.getUUID())){ ZombiePlayerStats.addPoints(player,10); boolean melee=event.getSource().is(DamageTypes.PLAYER_ATTACK)&&event.getSource().getDirectEntity()==player&&!ZombieExplosiveManager.isApplyingNonWeaponExplosionDamage(); recordEquipmentKill(player,event.getSource()); recordRegularKill(player,ZombiePointHandler.wasLastHitHeadshot(killed),melee); }
        ZombiePointHandler.clearTrialHeadshot(killed); removeTrialGlow(killed); }
    /**
     * Finds the credited player: the causing entity first, then the direct entity, then the owner
     * of a projectile.
     */
    private static ServerPlayer resolvePlayer(DamageSource source) { if(source.getEntity() instanceof ServerPlayer player)return player; if(source.getDirectEntity() instanceof ServerPlayer player)return player; if(source.getDirectEntity() instanceof Projectile projectile&&projectile.getOwner() instanceof ServerPlayer shooter)return shooter; return null; }
    /**
     * Positive damage to an UNHIT player whose source entity is a living round enemy pauses tick
     * counting for the configured seconds. The pause end takes the later value rather than adding:
     * with 3 seconds, a hit at tick 1000 pauses until 1060, and another at 1030 moves it to 1090.
     */
    @SubscribeEvent public static void onPlayerHit(LivingIncomingDamageEvent event){ if(!(event.getEntity() instanceof ServerPlayer player)||event.getAmount()<=0)return; Trial t=ACTIVE.get(player.getUUID()); if(t==null||t.kind!=Kind.UNHIT)return; Entity attacker=event.getSource().getEntity(); if(attacker instanceof LivingEntity&&RoundEnemySpawnManager.isAnyRoundEnemy(attacker)){t.pauseUntil=Math.max(t.pauseUntil,player.serverLevel().getGameTime()+ZombiesConfig.INSTANCE.trialUnhitPauseSeconds.get()*20L);sync(player,t,1);} }

    /**
     * With no game, a game that just ended triggers clear once, and otherwise setup stations of
     * the selected map are restored every 200 ticks. During a game the station lifecycle runs
     * every 10 ticks, sunlight fire is cleared every tick, eyes drawn every 8 ticks and observer
     * HUDs sent every 20, before the trial loop.
     */
    @SubscribeEvent public static void onTick(ServerTickEvent.Post event) { MinecraftServer server = event.getServer();
        boolean running=ZombieLobbyManager.isGameInProgress(); if(!running){if(wasRunning)clear(server);else if(server.overworld().getGameTime()%200==0)restoreSetupStations(server,ZombieMapManager.getSelectedMap());wasRunning=false;return;}wasRunning=true; long now=server.overworld().getGameTime();
        if(now%10==0)tickStation(server);extinguishTrialSunlight(server);
        // Due HUD hides are removed from the map; the blank payload goes only to a player still
        // online with no trial running, so a newly started trial's HUD stays.
        HIDE_RESULT_AFTER.entrySet().removeIf(entry->{ if(now<entry.getValue())return false; ServerPlayer p=server.getPlayerList().getPlayer(entry.getKey()); if(p!=null&&!ACTIVE.containsKey(entry.getKey()))PacketDistributor.sendToPlayer(p,new TrialSyncPayload("",0,1,0,0,0,0,25,50,75,100,activeStation!=null&&stationChallengeStarted)); return true; });
        if((now&7)==0)renderTrialEyes(server);if(now%20==0)syncStationObservers(server);
        boolean wasTrialPresent = !ACTIVE.isEmpty();
        // Each trial in turn: drop it if its player left, update the stationary sample, expire
        // shots older than 9 ticks, count UNHIT ticks, end it at the target or deadline, else sync
        // and top up enemies. A missed ACCURACY shot sets progress to the ceiling of target times
        // the tier's percent: target 12 at tier 2 with a 50 percent threshold gives (600 + 99) /
        // 100 = 6, and credits drop to zero.
        for (Iterator<Map.Entry<UUID, Trial>> it = ACTIVE.entrySet().iterator(); it.hasNext();) { Map.Entry<UUID, Trial> entry = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey()); Trial t=entry.getValue();
            // A player who left, died, quit the game or became a spectator loses the trial with no
            // result and their summons are removed; the overworld is passed so removeSummons can
            // reach the server's levels.
            if(player==null||!ZombieLobbyManager.isPlayerInGame(entry.getKey())||!player.isAlive()||player.isSpectator()){removeSummons(player==null?server.overworld():player.serverLevel(),entry.getKey());it.remove();continue;}
            // A missed shot drops progress back to the threshold of the current tier.
            long time=player.serverLevel().getGameTime(); updateStationaryMovement(player,t,time); while(!t.pendingShots.isEmpty()&&time-t.pendingShots.peekFirst().firedAt>9){Shot shot=t.pendingShots.removeFirst();if(!shot.hit&&t.kind==Kind.ACCURACY){int p=switch(t.tier()){case 1->ZombiesConfig.INSTANCE.trialTierCommonPercent.get();case 2->ZombiesConfig.INSTANCE.trialTierRarePercent.get();case 3->ZombiesConfig.INSTANCE.trialTierEpicPercent.get();case 4->ZombiesConfig.INSTANCE.trialTierLegendaryPercent.get();default->0;};t.progress=(t.target*p+99)/100;t.successfulShots=0;sync(player,t,1);}}
            // Don't Get Hit progress counts unpaused ticks.
            if(t.kind==Kind.UNHIT&&time>=t.pauseUntil&&time<=t.until)t.progress=Math.min(t.target,t.progress+1); if(t.kind==Kind.UNHIT&&time>=t.until&&time>=t.pauseUntil&&t.progress>=t.target-20)t.progress=t.target;
            // A trial ends when progress reaches the target or its deadline passes; a tier above 0
            // finishes, tier 0 fails. Just before this, an UNHIT trial at its deadline that is
            // unpaused and within 20 ticks of the target is raised to the full target: progress
            // 632 of 650 becomes 650.
            if(t.progress>=t.target||time>=t.until){int tier=t.tier();if(tier>0){finish(player,t);}else fail(player,t);it.remove();continue;}
            // The HUD resyncs each second, and enemies are topped up whenever game time is a
            // multiple of the configured spawn interval.
            if(time%20==0)sync(player,t,1);if(time%ZombiesConfig.INSTANCE.trialExtraZombieSpawnTicks.get()==0)replenish(player); }
        // When the last trial ended during this tick, every tagged enemy in all levels is removed.
        if (wasTrialPresent && ACTIVE.isEmpty()) removeAllTrialEnemies(server);
    }

    /**
     * Collects tagged entities across all levels first and discards them afterwards, so no level's
     * entity list changes while it is iterated; then forgets every summon set.
     */
    private static void removeAllTrialEnemies(MinecraftServer server) {
        List<Entity> summons = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels())
            for (Entity entity : level.getAllEntities()) if (isTrialEnemy(entity)) summons.add(entity);
        for (Entity summon : summons) { removeTrialGlow(summon); summon.discard(); }
        SUMMONED.clear();
    }
    /**
     * Adds progress unless the deadline has passed, capped at the target. Reaching the target
     * finishes at once and removes the trial here, so onTick never sees it; if that was the last
     * trial, all trial enemies are cleared.
     */
    private static void advance(ServerPlayer p,Trial t,int amount){ if(p.serverLevel().getGameTime()>=t.until)return; t.progress=Math.min(t.target,t.progress+amount); if(t.progress>=t.target){ACTIVE.remove(p.getUUID());finish(p,t);if(ACTIVE.isEmpty())removeAllTrialEnemies(p.serverLevel().getServer());}else sync(p,t,1); }
    /**
     * Result code 3 marks failure and forces the shown tier to 0; the HUD hides after 100 ticks
     * and the player's summons are removed.
     */
    private static void fail(ServerPlayer p,Trial t){LAST_AWARDED_TIER.remove(p.getUUID());p.sendSystemMessage(Component.literal("§cTrial Failed - No rewards are available."));sync(p,t,3);HIDE_RESULT_AFTER.put(p.getUUID(),p.serverLevel().getServer().overworld().getGameTime()+100);removeSummons(p.serverLevel(),p.getUUID());}
    /**
     * Stores the tier and queues rewards only for a tier above 0 on a trial that allows them. With
     * nothing pending the HUD hides after 100 ticks; with loot pending it stays until
     * onLootFullyClaimed.
     */
    private static void finish(ServerPlayer p,Trial t){int tier=t.tier(); LAST_AWARDED_TIER.put(p.getUUID(),tier); if(tier>0&&t.rewardsAllowed)TrialRewards.queueRewards(p,tier); p.sendSystemMessage(Component.literal("§dTrial completed: "+t.kind.label+" — "+tierName(tier)+" tier."+(t.rewardsAllowed?" Claim your personal loot at the Trial Station.":""))); sync(p,t,2);if(TrialRewards.pendingCount(p)==0)HIDE_RESULT_AFTER.put(p.getUUID(),p.serverLevel().getServer().overworld().getGameTime()+100);else HIDE_RESULT_AFTER.remove(p.getUUID());removeSummons(p.serverLevel(),p.getUUID());}
    /**
     * Clears the HUD with a blank payload once a player has taken all loot.
     */
    public static void onLootFullyClaimed(ServerPlayer p){PacketDistributor.sendToPlayer(p,new TrialSyncPayload("",0,1,0,0,0,0));HIDE_RESULT_AFTER.remove(p.getUUID());}
    /**
     * Builds the HUD payload. Seconds left round up: 21 ticks give (21 + 19) / 20 = 2. For UNHIT,
     * ticks become seconds with the target rounded up and progress rounded down unless complete:
     * target 650 shows 33, progress 640 shows 32. Pause time stays in ticks, the tier thresholds
     * come from config, and the last flag tells whether a shared challenge is running.
     */
    private static void sync(ServerPlayer p,Trial t,int result){ long now=p.serverLevel().getGameTime();int seconds=(int)Math.max(0,(t.until-now+19)/20); int progress=t.kind==Kind.UNHIT?(t.progress>=t.target?(t.target+19)/20:t.progress/20):t.progress; int target=t.kind==Kind.UNHIT?(t.target+19)/20:t.target; PacketDistributor.sendToPlayer(p,new TrialSyncPayload(t.kind.label,progress,target,seconds,result==3?0:t.tier(),result,(int)Math.max(0,t.pauseUntil-now),ZombiesConfig.INSTANCE.trialTierCommonPercent.get(),ZombiesConfig.INSTANCE.trialTierRarePercent.get(),ZombiesConfig.INSTANCE.trialTierEpicPercent.get(),ZombiesConfig.INSTANCE.trialTierLegendaryPercent.get(),stationChallengeStarted)); }
    private static String tierName(int tier){return switch(tier){case 1->"Common";case 2->"Rare";case 3->"Epic";case 4->"Legendary";default->"No reward";};}
    /**
     * Creates the team on first use, sets its colour each time and sets the glowing flag, so the
     * outline renders light purple.
     */
    private static void applyTrialGlow(Entity entity){Scoreboard scoreboard=entity.level().getScoreboard();PlayerTeam team=scoreboard.getPlayerTeam(TRIAL_GLOW_TEAM);if(team==null)team=scoreboard.addPlayerTeam(TRIAL_GLOW_TEAM);team.setColor(ChatFormatting.LIGHT_PURPLE);scoreboard.addPlayerToTeam(entity.getScoreboardName(),team);entity.setGlowingTag(true);}
    /**
     * Leaves the team only if the entity is in this team; the glowing flag is not touched.
     */
    private static void removeTrialGlow(Entity entity){if(entity==null)return;Scoreboard scoreboard=entity.level().getScoreboard();PlayerTeam team=scoreboard.getPlayerTeam(TRIAL_GLOW_TEAM);if(team!=null&&scoreboard.getPlayersTeam(entity.getScoreboardName())==team)scoreboard.removePlayerFromTeam(entity.getScoreboardName(),team);}
    /**
     * Prunes ids whose entity is dead, removed or found in no level, then stops at the per-player
     * or global cap. Up to four spawn attempts: a missing spawn position ends them, while a failed
     * creation or rejected add tries again. At most one enemy is added per call.
     */
    private static void replenish(ServerPlayer p){ ServerLevel level=p.serverLevel(); Set<UUID> mine=SUMMONED.computeIfAbsent(p.getUUID(),u->new HashSet<>());mine.removeIf(id->{for(ServerLevel l:level.getServer().getAllLevels()){Entity e=l.getEntity(id);if(e!=null)return !e.isAlive()||e.isRemoved();}return true;}); if(mine.size()>=ZombiesConfig.INSTANCE.trialMaxEnemiesPerPlayer.get())return; int global=SUMMONED.values().stream().mapToInt(Set::size).sum(); if(global>=ZombiesConfig.INSTANCE.trialMaxEnemiesGlobal.get())return;
        for(int attempt=0;attempt<4;attempt++){
            Vec3 chosen=ZombieRoundManager.chooseTrialSpawnPosition(level,p); if(chosen==null)break;
            LivingEntity e=createTrialEnemy(level,p,chosen.x,chosen.y,chosen.z); if(e==null)continue;
            if(!level.addFreshEntity(e)){e.discard();continue;} applyTrialGlow(e); mine.add(e.getUUID());
            break;
        }
    }
    /**
     * Creates one enemy of the type chosen for the current round, treated as at least round 1:
     * round zombies become vanilla zombies, hellhounds become wolves, and other ids resolve
     * through the spawn manager, with creation errors giving null. A position where the enemy
     * would collide is rejected.
     */
    private static LivingEntity createTrialEnemy(ServerLevel level,ServerPlayer player,double x,double y,double z){
        RoundEnemySpawnManager.SpawnSelection selection=RoundEnemySpawnManager.chooseSpawn(level,Math.max(1,ZombieRoundManager.getCurrentRound()));
        String id=selection.entityId();Entity entity=null;
        if("pelvarix:round_zombie".equals(id))entity=EntityType.ZOMBIE.create(level);
        else if("pelvarix:hellhound".equals(id))entity=EntityType.WOLF.create(level);
        else{EntityType<?>type=RoundEnemySpawnManager.resolveEntityType(id);if(type!=null)try{entity=type.create(level);}catch(Throwable error){entity=null;}}
        if(!(entity instanceof LivingEntity living)){if(entity!=null)entity.discard();return null;}
        living.moveTo(x,y,z,player.getRandom().nextFloat()*360F,0F);
        if(!level.noCollision(living,living.getBoundingBox())){living.discard();return null;}
        // Mobs are finalized as spawner spawns, made persistent so they do not despawn, and set to
        // target and path toward the owner; errors from finalizing are ignored.
        if(living instanceof Mob mob){try{mob.finalizeSpawn(level,level.getCurrentDifficultyAt(BlockPos.containing(x,y,z)),MobSpawnType.SPAWNER,null);}catch(Throwable ignored){}mob.setPersistenceRequired();mob.setTarget(player);mob.getNavigation().moveTo(player,1.0D);}
        ZombieRoundManager.configureTrialEnemy(living,level,selection);
        // Custom ids are stored so getCustomTrialEnemies can find these enemies.
        if(!"pelvarix:round_zombie".equals(id)&&!"pelvarix:hellhound".equals(id))living.getPersistentData().putString("pelvarix_round_enemy_id",id);
        // The tag and owner UUID let onTrialEntityLoaded decide whether a reloaded enemy stays.
        living.addTag(TRIAL_ENEMY_TAG);living.getPersistentData().putUUID("pelvarix_trial_owner",player.getUUID());
        living.getPersistentData().putBoolean("pelvarix_trial_sun_immune",true);
        return living;
    }
    /**
     * Empty while no trial runs; otherwise the living tagged summons in this level that carry a
     * custom round enemy id.
     */
    public static List<LivingEntity> getCustomTrialEnemies(ServerLevel level){List<LivingEntity>result=new ArrayList<>();if(level==null||ACTIVE.isEmpty())return result;for(Set<UUID>ids:SUMMONED.values())for(UUID id:ids){Entity entity=level.getEntity(id);if(entity instanceof LivingEntity living&&living.isAlive()&&isTrialEnemy(living)&&living.getPersistentData().contains("pelvarix_round_enemy_id"))result.add(living);}return result;}
    /**
     * Draws two eye particles on each living summoned zombie whose owner is online and alive,
     * looking the zombie up in the owner's level.
     */
    private static void renderTrialEyes(MinecraftServer server) { for (Map.Entry<UUID, Set<UUID>> owned : SUMMONED.entrySet()) { ServerPlayer owner = server.getPlayerList().getPlayer(owned.getKey()); if (owner == null || !owner.isAlive()) continue;
            ServerLevel level = owner.serverLevel(); for (UUID id : owned.getValue()) { Entity entity = level.getEntity(id); if (!(entity instanceof Zombie zombie) || !zombie.isAlive()) continue;
                // Yaw 0 faces +Z, so (-sin, cos) is forward and (cos, sin) is sideways; eyes sit
                // 0.23 ahead, 0.12 to each side and 0.12 below eye height.
                double yaw = zombie.getYRot() * Math.PI / 180.0; double rx = Math.cos(yaw), rz = Math.sin(yaw), fx = -Math.sin(yaw), fz = Math.cos(yaw);
                for (int side = -1; side <= 1; side += 2) level.sendParticles(EYES, zombie.getX() + fx * .23 + rx * side * .12, zombie.getY() + zombie.getEyeHeight() - .12, zombie.getZ() + fz * .23 + rz * side * .12, 1, 0, 0, 0, 0.0); } } }
    /**
     * Removes the owner's id set first, then discards each listed entity in whichever level holds
     * it; the given level only supplies the server.
     */
    private static void removeSummons(ServerLevel level, UUID playerId) { Set<UUID> ids = SUMMONED.remove(playerId); if (ids == null || level == null) return;
        for (ServerLevel targetLevel : level.getServer().getAllLevels()) for(UUID id:ids){Entity entity=targetLevel.getEntity(id);if(entity!=null){removeTrialGlow(entity);entity.discard();}} }
    /**
     * Copies the four pending-reward counters to the new player entity when it replaces the old
     * one, so unclaimed trial rewards carry over.
     */
    @SubscribeEvent public static void onPlayerClone(PlayerEvent.Clone event){CompoundTag oldData=event.getOriginal().getPersistentData(),newData=event.getEntity().getPersistentData();for(int tier=1;tier<=4;tier++){String key="pelvarix_trial_pending_tier_"+tier;if(oldData.contains(key))newData.putInt(key,oldData.getInt(key));}}
    /**
     * Logging out drops the trial with no result and removes its summons; the player stays in
     * STATION_PARTICIPANTS, so rejoining cannot start again at the same appearance.
     */
    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event){if(event.getEntity() instanceof ServerPlayer player){ACTIVE.remove(player.getUUID());HIDE_RESULT_AFTER.remove(player.getUUID());LAST_STATION_CLICK.remove(player.getUUID());removeSummons(player.serverLevel(),player.getUUID());}}
    public static boolean hasActiveTrials(){return !ACTIVE.isEmpty();}
    /**
     * Every joined player with no trial who has not taken part gets a blank payload whose final
     * flag shows whether a shared challenge is running at the live station.
     */
    private static void syncStationObservers(MinecraftServer server){for(UUID id:ZombieLobbyManager.getJoinedPlayerIds())if(!ACTIVE.containsKey(id)&&!STATION_PARTICIPANTS.contains(id)){ServerPlayer p=server.getPlayerList().getPlayer(id);if(p!=null)PacketDistributor.sendToPlayer(p,new TrialSyncPayload("",0,1,0,0,0,0,25,50,75,100,activeStation!=null&&stationChallengeStarted));}}
    private static void announceStation(MinecraftServer server,String text){for(UUID id:ZombieLobbyManager.getJoinedPlayerIds()){ServerPlayer p=server.getPlayerList().getPlayer(id);if(p!=null)p.sendSystemMessage(Component.literal(text));}}
    /**
     * Station lifecycle, called every 10 ticks. A changed active map removes the station, restores
     * setup blocks of the old map and resets all appearance state. Setup blocks other than the
     * live station are hidden on each call. A live station then waits out its challenge or its
     * unused timeout, and with no station one spawns on scheduled rounds.
     */
    private static void tickStation(MinecraftServer server){ long now=server.overworld().getGameTime(); String map=ZombieMapManager.getActiveMap(); if(map==null)map="";
        if (!map.equals(stationMap)) { removeStation(server); if(!stationMap.isBlank())restoreSetupStations(server,stationMap); stationMap = map; lastScheduledSpawnRound=-1; stationChallengeStarted=false; stationChallengeKind=null; stationLootExpiryAt=-1L; stationLootWarningSent=false; stationUnusedWarningSent=false; STATION_PARTICIPANTS.clear(); }
        hideSetupStations(server,map);
        // With a challenge started, nothing happens while any participant's trial runs. Then a
        // loot timer starts once; while someone still has rewards and it has not run out, a
        // warning goes out once 1200 ticks (one minute) before the end. At expiry the remaining
        // rewards are expired and their HUDs cleared, and the station is removed below.
        if (activeStation != null) { if(stationChallengeStarted){ for(UUID id:STATION_PARTICIPANTS)if(ACTIVE.containsKey(id))return; if(stationLootExpiryAt<0){stationLootExpiryAt=now+ZombiesConfig.INSTANCE.trialLootDurationSeconds.get()*20L;stationLootWarningSent=false;} boolean remaining=false; for(UUID id:STATION_PARTICIPANTS){ServerPlayer p=server.getPlayerList().getPlayer(id);if(p!=null&&TrialRewards.pendingCount(p)>0)remaining=true;} if(remaining&&now<stationLootExpiryAt){ if(!stationLootWarningSent&&now>=stationLootExpiryAt-1200){stationLootWarningSent=true;for(UUID id:STATION_PARTICIPANTS){ServerPlayer p=server.getPlayerList().getPlayer(id);if(p!=null&&TrialRewards.pendingCount(p)>0)p.sendSystemMessage(Component.literal("§eTrial Machine loot is expiring in 1 minute."));}}return;} if(remaining)for(UUID id:STATION_PARTICIPANTS){ServerPlayer p=server.getPlayerList().getPlayer(id);if(p!=null&&TrialRewards.pendingCount(p)>0){TrialRewards.expire(p);p.sendSystemMessage(Component.literal("§eTrial Machine loot has been abandoned."));PacketDistributor.sendToPlayer(p,new TrialSyncPayload("",0,1,0,0,0,0));}} }
            else {if(now<stationShownUntil){if(!stationUnusedWarningSent&&now>=stationShownUntil-1200){stationUnusedWarningSent=true;announceStation(server,"§eTrial Machine is despawning in 1 minute.");}return;} announceStation(server,"§eTrial Machine has despawned.");}
            // Removal resets the appearance so the next station starts with no participants and no
            // challenge, then refreshes observers' HUDs.
            removeStation(server);STATION_PARTICIPANTS.clear();stationChallengeStarted=false;stationChallengeKind=null;stationLootExpiryAt=-1L;stationLootWarningSent=false;syncStationObservers(server);return; }
        if(map.isBlank())return; int round=ZombieRoundManager.getCurrentRound();
        int first=ZombiesConfig.INSTANCE.trialFirstRound.get(), interval=Math.max(1,ZombiesConfig.INSTANCE.trialRoundInterval.get());
        // Spawns at the first station check of each scheduled round while it is active: with first
        // round 5 and interval 3, rounds 5, 8, 11 and so on. The round is marked even if no spot
        // could take the station, so it is not retried that round.
        if(ZombieRoundManager.isRoundActive()&&round>=first&&(round-first)%interval==0&&lastScheduledSpawnRound!=round){lastScheduledSpawnRound=round;spawnStation(server,map);if(activeStation!=null){stationShownUntil=now+ZombiesConfig.INSTANCE.trialStationDurationSeconds.get()*20L;stationUnusedWarningSent=false;}}
    }
    /**
     * During a game, removes station blocks standing at saved spots so only the live station is
     * visible; spots in unloaded chunks are skipped and picked up on a later call once loaded.
     */
    private static void hideSetupStations(MinecraftServer server,String map){ if(map==null||map.isBlank())return; MapData data=ZombieMapConfig.loadMap(map); if(data.trialStationSpots==null)return; for(MapPositionData spot:data.trialStationSpots){ if(spot==null||spot.pos==null||sameSpot(spot,activeStation==null?null:activeStation.pos,activeStation==null?"":activeStation.dimension))continue; ServerLevel level=stationLevel(server,spot); if(level!=null&&level.hasChunkAt(spot.pos)&&level.getBlockState(spot.pos).is(ModRegistries.TRIAL_STATION.get()))removeStationBlocks(level,spot.pos);} }
    /**
     * Puts station blocks back at saved spots whose chunk is loaded and whose lower block is air;
     * placeStationBlocks also requires air above.
     */
    private static void restoreSetupStations(MinecraftServer server,String map){ if(map==null||map.isBlank()||!ZombieMapManager.mapExists(map))return;
        MapData data=ZombieMapConfig.loadMap(map); if(data.trialStationSpots==null)return;
        for(MapPositionData spot:data.trialStationSpots){ if(spot==null||spot.pos==null)continue; ServerLevel level=stationLevel(server,spot); if(level==null||!level.hasChunkAt(spot.pos)||!level.getBlockState(spot.pos).isAir())continue; placeStationBlocks(level,spot); }
    }
    /**
     * Tries the spots in random order, skipping the previous spot when there is more than one. The
     * first spot with a loaded chunk and two free blocks gets the station; activeStation and
     * lastStation become a copy of it and every joined player is told where. If every other spot
     * fails, the previous spot is tried as a last resort.
     */
    private static void spawnStation(MinecraftServer server,String map){ if(map.isBlank())return; MapData data=ZombieMapConfig.loadMap(map); if(data.trialStationSpots==null||data.trialStationSpots.isEmpty())return; List<MapPositionData>choices=new ArrayList<>(data.trialStationSpots); Collections.shuffle(choices); for(MapPositionData candidate:choices){ if(candidate==null||candidate.pos==null||(lastStation!=null&&choices.size()>1&&candidate.pos.equals(lastStation.pos)&&candidate.dimension.equals(lastStation.dimension)))continue; ServerLevel level=stationLevel(server,candidate); if(level!=null&&level.hasChunkAt(candidate.pos)&&canSpawnStation(level,candidate.pos)){placeStationBlocks(level,candidate);activeStation=new MapPositionData(candidate.pos,candidate.dimension);activeStation.name=candidate.name;lastStation=activeStation;for(UUID id:ZombieLobbyManager.getJoinedPlayerIds()){ServerPlayer player=server.getPlayerList().getPlayer(id);if(player!=null)player.sendSystemMessage(Component.literal("§dTrial Station has appeared at "+stationLocation(candidate)+"."));}return;}}
        if(choices.size()>1&&lastStation!=null) for(MapPositionData candidate:choices)if(candidate!=null&&candidate.pos!=null&&lastStation.pos.equals(candidate.pos)&&lastStation.dimension.equals(candidate.dimension)){ServerLevel level=stationLevel(server,candidate);if(level!=null&&level.hasChunkAt(candidate.pos)&&canSpawnStation(level,candidate.pos)){placeStationBlocks(level,candidate);activeStation=new MapPositionData(candidate.pos,candidate.dimension);activeStation.name=candidate.name;for(UUID id:ZombieLobbyManager.getJoinedPlayerIds()){ServerPlayer player=server.getPlayerList().getPlayer(id);if(player!=null)player.sendSystemMessage(Component.literal("§dTrial Station has appeared at "+stationLocation(candidate)+"."));}}break;} }
    /**
     * Resolves a spot's dimension id; a missing or unparseable id, or a dimension the server
     * lacks, gives null.
     */
    private static ServerLevel stationLevel(MinecraftServer server,MapPositionData spot){if(spot==null||spot.dimension==null)return null;ResourceLocation id=ResourceLocation.tryParse(spot.dimension);return id==null?null:server.getLevel(ResourceKey.create(Registries.DIMENSION,id));}
    /**
     * Clears the blocks only if a station still stands there, but forgets activeStation either
     * way.
     */
    private static void removeStation(MinecraftServer server){if(activeStation==null)return;ServerLevel level=stationLevel(server,activeStation);if(level!=null&&level.hasChunkAt(activeStation.pos)&&level.getBlockState(activeStation.pos).is(ModRegistries.TRIAL_STATION.get()))removeStationBlocks(level,activeStation.pos);activeStation=null;}
    /**
     * Maps the upper half of a station to the lower block where spots are stored; any other
     * position is returned unchanged.
     */
    private static BlockPos stationBase(Level level,BlockPos pos){BlockState state=level.getBlockState(pos);return state.is(ModRegistries.TRIAL_STATION.get())&&state.hasProperty(DirectionalModelBlock.HALF)&&state.getValue(DirectionalModelBlock.HALF)==DoubleBlockHalf.UPPER?pos.below():pos;}
    /**
     * Needs both the spot and the block above it loaded and air.
     */
    private static boolean canSpawnStation(ServerLevel level,BlockPos pos){return level.hasChunkAt(pos)&&level.hasChunkAt(pos.above())&&level.getBlockState(pos).isAir()&&level.getBlockState(pos.above()).isAir();}
    /**
     * Uses the saved facing, or north when it is missing or not horizontal, and places the lower
     * then the upper half with flag 3, which updates neighbours and sends the change to clients.
     */
    private static void placeStationBlocks(ServerLevel level,MapPositionData spot){if(spot==null||spot.pos==null||!canSpawnStation(level,spot.pos))return;Direction facing=spot.facing==null?null:Direction.byName(spot.facing);if(facing==null||!facing.getAxis().isHorizontal())facing=Direction.NORTH;BlockState state=ModRegistries.TRIAL_STATION.get().defaultBlockState().setValue(DirectionalModelBlock.FACING,facing).setValue(DirectionalModelBlock.HALF,DoubleBlockHalf.LOWER);level.setBlock(spot.pos,state,3);level.setBlock(spot.pos.above(),state.setValue(DirectionalModelBlock.HALF,DoubleBlockHalf.UPPER),3);}
    /**
     * Clears the upper half only when it really is the station's upper half, then the lower one;
     * other blocks are left alone.
     */
    private static void removeStationBlocks(ServerLevel level,BlockPos origin){BlockState lower=level.getBlockState(origin),upper=level.getBlockState(origin.above());if(upper.is(ModRegistries.TRIAL_STATION.get())&&upper.hasProperty(DirectionalModelBlock.HALF)&&upper.getValue(DirectionalModelBlock.HALF)==DoubleBlockHalf.UPPER)level.setBlockAndUpdate(origin.above(),Blocks.AIR.defaultBlockState());if(lower.is(ModRegistries.TRIAL_STATION.get()))level.setBlockAndUpdate(origin,Blocks.AIR.defaultBlockState());}
    /**
     * Matches the live station's lower block in the same dimension.
     */
    private static boolean isStationPos(ServerLevel level,BlockPos pos){return activeStation!=null&&activeStation.pos.equals(pos)&&activeStation.dimension.equals(level.dimension().location().toString());}
    /**
     * A player may start only within 6 blocks (squared distance 36) of the live station in its
     * dimension, while a challenge is running or before the unused timeout.
     */
    private static boolean isAtLiveStation(ServerPlayer player){if(activeStation==null||!isStationPos(player.serverLevel(),activeStation.pos))return false; if(player.blockPosition().distSqr(activeStation.pos)>36.0D)return false;return stationChallengeStarted||player.serverLevel().getServer().overworld().getGameTime()<stationShownUntil;}
    /**
     * Each tick, puts out fire on summoned enemies standing under open sky in daytime, looked up
     * in the owner's level; fire elsewhere is left burning.
     */
    private static void extinguishTrialSunlight(MinecraftServer server){for(Map.Entry<UUID,Set<UUID>>entry:SUMMONED.entrySet()){ServerPlayer owner=server.getPlayerList().getPlayer(entry.getKey());if(owner==null)continue;ServerLevel level=owner.serverLevel();for(UUID id:entry.getValue()){Entity e=level.getEntity(id);if(!(e instanceof LivingEntity enemy)||!enemy.isAlive())continue;BlockPos pos=enemy.blockPosition();if(level.isDay()&&level.canSeeSky(pos)&&enemy.isOnFire())enemy.clearFire();}}}
    /**
     * Full reset when a game ends: the station is removed and setup blocks of its map restored,
     * all appearance state reset, summons, trials and tagged enemies removed, and a blank HUD sent
     * to every online player.
     */
    private static void clear(MinecraftServer server){ removeStation(server); restoreSetupStations(server,stationMap); lastScheduledSpawnRound=-1; stationMap=""; stationShownUntil=0; stationChallengeStarted=false; stationChallengeKind=null; stationLootExpiryAt=-1L; stationLootWarningSent=false; stationUnusedWarningSent=false; STATION_PARTICIPANTS.clear(); lastStation=null;
        // Keys are copied first because removeSummons deletes from SUMMONED while the loop runs.
        for(UUID id:Set.copyOf(SUMMONED.keySet())){ServerPlayer p=server.getPlayerList().getPlayer(id);removeSummons(p==null?server.overworld():p.serverLevel(),id);} ACTIVE.clear();removeAllTrialEnemies(server);HIDE_RESULT_AFTER.clear();LAST_STATION_CLICK.clear(); for(ServerPlayer p:server.getPlayerList().getPlayers())PacketDistributor.sendToPlayer(p,new TrialSyncPayload("",0,1,0,0,0,0)); }
}
