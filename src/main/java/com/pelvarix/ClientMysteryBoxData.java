/*
 * Client-side cache of mystery box costs, keyed by packed BlockPos longs. setBoxes replaces the
 * whole set with each payload. A second map stores per-box deadlines that hide the use prompt for
 * one second after the box is used locally; deadlines are pruned when boxes disappear or when they
 * are queried after expiry.
 */
package com.pelvarix;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

public final class ClientMysteryBoxData
{
    private static final Map<Long,Integer> COSTS = new HashMap<>();
    private static final Map<Long,Long> USE_PROMPT_SUPPRESSED_UNTIL = new HashMap<>();

    // How long the client hides the use prompt for a box after using it.
    private static final long LOCAL_USE_PROMPT_SUPPRESSION_MILLISECONDS = 1000L;

    private ClientMysteryBoxData()
    {
    }

    public static void setBoxes(List<MysteryBoxPayload.BoxInfo> boxes)
    {
        COSTS.clear();

        for (MysteryBoxPayload.BoxInfo box : boxes)
        {
            COSTS.put(box.ownerPos(), box.cost());
        }

        // Drops prompt suppression for boxes that are no longer listed.
        USE_PROMPT_SUPPRESSED_UNTIL.keySet().retainAll(COSTS.keySet());
    }

    public static void suppressUsePrompt(long ownerPos)
    {
        USE_PROMPT_SUPPRESSED_UNTIL.put(
            ownerPos,
            System.currentTimeMillis() + LOCAL_USE_PROMPT_SUPPRESSION_MILLISECONDS
        );
    }

    public static boolean isUsePromptSuppressed(long ownerPos)
    {
        Long suppressedUntil = USE_PROMPT_SUPPRESSED_UNTIL.get(ownerPos);

        if (suppressedUntil == null)
        {
            return false;
        }

        if (System.currentTimeMillis() < suppressedUntil)
        {
            return true;
        }

        // Expired entries are removed lazily when queried, so the map does not keep stale
        // deadlines.
        USE_PROMPT_SUPPRESSED_UNTIL.remove(ownerPos);
        return false;
    }

    public static Integer getCost(long ownerPos)
    {
        return COSTS.get(ownerPos);
    }

    public static Set<Long> getOwnerPositions()
    {
        // Returns an unmodifiable copy, so callers cannot change the cache.
        return Set.copyOf(COSTS.keySet());
    }

    public static Set<BlockPos> getOwnerBlockPositions()
    {
        Set<BlockPos> positions = new HashSet<>();

        for (long ownerPos : COSTS.keySet())
        {
            positions.add(BlockPos.of(ownerPos));
        }

        return Set.copyOf(positions);
    }

    public static void clear()
    {
        COSTS.clear();
        USE_PROMPT_SUPPRESSED_UNTIL.clear();
    }
}
