/*
 * Every 15 game ticks, while no Zombies game is running, checks the block each online player
 * targets within 5 blocks. For trial stations, perk machines, the classic Wunderfizz, electric
 * trap panels and trap switches, it shows an action-bar message naming the map configuration that
 * owns that block. Ownership is found by scanning the known map names in sorted order and taking
 * the first map whose stored entry matches both the block position and the dimension. Machine
 * blocks have an upper half moved down to the lower position before the lookup, but trap blocks
 * are looked up where they are hit.
 */
package com.pelvarix;

import com.pelvarix.config.MapData;
import com.pelvarix.config.MapPositionData;
import com.pelvarix.config.TrapChannelData;
import com.pelvarix.config.ZombieMapConfig;

import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class MachineConfigurationHover {
  private MachineConfigurationHover() {}

  /**
   * Returns the owning map's name, or "" when level or pos is null or no map matches, so callers
   * test isBlank. Trial stations are matched against each map's trialStationSpots list. Every
   * other machine is checked through hasPerkMachinePlacement with the same position and dimension
   * key.
   */
  public static String owningMap(Level level, BlockPos pos, boolean trialStation) {
    if (level == null || pos == null) {
      return "";
    }

    String dimension = level.dimension().location().toString();
    // The TreeSet sorts the names and drops duplicates, so if both "alpha" and "beta" list the
    // same block, "alpha" is reported.
    for (String name : new TreeSet<>(ZombieMapConfig.getKnownMapNames())) {
      if (trialStation) {
        // Map data is loaded again on every call, once per map name per hovered trial station.
        MapData data = ZombieMapConfig.loadMap(name);
        if (data.trialStationSpots == null) {
          continue;
        }

        // Trial Station configurations are stored as explicit map spots rather than machine
        // placements, so the hover must ask whether the targeted block was registered as a station.
        for (MapPositionData spot : data.trialStationSpots) {
          if (spot != null && pos.equals(spot.pos) && dimension.equals(spot.dimension)) {
            return name;
          }
        }
      } else if (ZombieMapConfig.hasPerkMachinePlacement(name, pos, dimension)) {
        return name;
      }
    }

    return "";
  }

  /**
   * Same first-match search for trap blocks. switchBlock selects the trapSwitches list, otherwise
   * electricTraps. Maps with a null list and null entries are skipped.
   */
  public static String owningTrapMap(Level level, BlockPos pos, boolean switchBlock) {
    if (level == null || pos == null) {
      return "";
    }

    String dimension = level.dimension().location().toString();
    for (String name : new TreeSet<>(ZombieMapConfig.getKnownMapNames())) {
      MapData data = ZombieMapConfig.loadMap(name);
      List<TrapChannelData> entries = switchBlock ? data.trapSwitches : data.electricTraps;
      if (entries == null) {
        continue;
      }
      for (TrapChannelData entry : entries) {
        if (entry != null && pos.equals(entry.pos) && dimension.equals(entry.dimension)) {
          return name;
        }
      }
    }
    return "";
  }

  /**
   * Blocks whose state has DirectionalModelBlock.HALF set to UPPER map to the block below. Lower
   * halves, and blocks without the property, keep pos unchanged.
   */
  public static BlockPos lowerPosition(BlockState state, BlockPos pos) {
    return state.hasProperty(DirectionalModelBlock.HALF)
        && state.getValue(DirectionalModelBlock.HALF) == DoubleBlockHalf.UPPER
            ? pos.below()
            : pos;
  }

  public static void show(ServerPlayer player, BlockPos pos, boolean trialStation) {
    String mapName = owningMap(player.level(), pos, trialStation);
    // The true flag sends the text to the action bar instead of chat.
    player.displayClientMessage(
        Component.literal(mapName.isBlank()
            ? "Not configured for a Zombies map."
            : "Configured for (" + mapName + ")."),
        true);
  }

  @SubscribeEvent
  public static void onServerTick(ServerTickEvent.Post event) {
    if (ZombieLobbyManager.isGameInProgress()) {
      return;
    }
    MinecraftServer server = event.getServer();
    // Overworld time gates players in every dimension. At 20 ticks per second, times 0, 15, 30 and
    // so on refresh the message about every 0.75 seconds.
    if (server.overworld().getGameTime() % 15L != 0L) {
      return;
    }

    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
      // Ray of 5 blocks at partial tick 0. False means fluids do not stop it.
      HitResult hit = player.pick(5.0D, 0.0F, false);
      // A miss still comes back as a BlockHitResult, so the type check is needed to skip hits on
      // air.
      if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
        continue;
      }

      BlockPos pos = blockHit.getBlockPos();
      BlockState state = player.level().getBlockState(pos);
      boolean trialStation = state.is(ModRegistries.TRIAL_STATION.get());
      boolean perkMachine =
          state.getBlock() instanceof DirectionalModelBlock machine
              && machine.isPerkMachine();
      boolean wunderfizz =
          state.is(ZombieModelRegistries.CLASSIC_WUNDERFIZZ.get());
      boolean trapPanel = state.is(ModRegistries.ELECTRIC_TRAP.get());
      boolean trapSwitch = state.is(ModRegistries.TRAP_SWITCH.get());
      // Trap blocks are tested first and use the trap lists without lowerPosition. If a state
      // somehow matched both groups, the trap lookup would win.
      if (trapPanel || trapSwitch) {
        String mapName = owningTrapMap(player.level(), pos, trapSwitch);
        player.displayClientMessage(
            Component.literal(mapName.isBlank()
                ? "Not configured for a Zombies map."
                : "Configured for (" + mapName + ")."),
            true);
      } else if (trialStation || perkMachine || wunderfizz) {
        show(player, lowerPosition(state, pos), trialStation);
      }
    }
  }
}
