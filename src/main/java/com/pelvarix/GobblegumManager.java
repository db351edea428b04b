/*
 * Runs the Gobblegum system for a Zombies game. A machine that can be used a limited number of
 * times per round rolls a weighted random gum for a player, and the player must claim it before a
 * timeout. A claimed gum either takes effect at once (automatic gums) or is held with a number of
 * charges that useHeld spends. Each player's effects live in a PlayerState kept in a static map
 * keyed by player UUID, and other game systems read and use them up through the public
 * is/has/get/consume methods and the event handlers. The server tick counts timers down, ends
 * round windows, drives Helping Hounds, Profit Sharing and Unbearable respins, freezes or
 * retargets enemies on every second tick, and wipes everything once no game is running. Every
 * state change is pushed to the client through syncPlayer, so the HUD follows the server.
 */
package com.pelvarix;

import com.pelvarix.config.MapData;
import com.pelvarix.config.MysteryBoxConfig;
import com.pelvarix.config.MysteryBoxData;
import com.pelvarix.config.MysteryBoxMapData;
import com.pelvarix.config.ZombieMapConfig;
import com.pelvarix.config.ZombiesConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "pelvarix")
public final class GobblegumManager {
    /**
     * Three claims a round; they cost the 1st, 2nd and 3rd spin costs of the options.
     */
    private static final int MAX_MACHINE_CLAIMS_PER_ROUND = 3;
    /**
     * Ten seconds at 20 ticks per second, which is 200 ticks. This is how long a rolled machine
     * gum waits to be claimed. After that, either tickPlayerStates or the next claim attempt drops
     * it.
     */
    private static final int MACHINE_REWARD_TIMEOUT_TICKS = 10 * 20;

    /**
     * Outcome returned to callers of the public grant, claim and clear methods. An empty message
     * on success means there is nothing to show, which is how duplicate or silent machine uses are
     * reported.
     */
    public record Result(boolean success, String message) {
    }

    /**
     * Declared from most common to rarest. rollMachineType and Flavor Hexed compare ordinals, so
     * the declaration order is the rarity order, and reordering the constants would change which
     * gums count as higher rarity.
     */
    public enum GobblegumRarity {
        CLASSIC,
        MEGA,
        RARE_MEGA,
        ULTRA_RARE_MEGA
    }

    /**
     * Each constant carries a display name, a rarity, whether it takes effect on grant (automatic)
     * rather than being held, its default activation count, a HUD icon file and two tooltip texts.
     * Sync payloads send the ordinals of these constants, so adding or moving a constant changes
     * the numbers the client receives.
     */
    public enum GobblegumType {
        ALWAYS_IN_PLAIN_SIGHT(
                "In Plain Sight",
                GobblegumRarity.CLASSIC,
                false,
                1,
                "inplainsight.png",
                "Press %s to activate.",
                "Zombies and Hellhounds ignore you for 30 seconds."
        ),
        ARMS_GRACE(
                "Arms Grace",
                GobblegumRarity.CLASSIC,
                true,
                0,
                "arms_grace.png",
                "Activates automatically.",
                "Keeps your weapons after a full death."
        ),
        COAGULANT(
                "Coagulant",
                GobblegumRarity.CLASSIC,
                true,
                0,
                "coagulant.png",
                "Activates automatically.",
                "Doubles bleedout time for 10 minutes."
        ),
        SWORD_FLAY(
                "Sword Flay",
                GobblegumRarity.CLASSIC,
                true,
                0,
                "sword_flay.png",
                "Activates automatically.",
                "Melee damage is multiplied for 2 minutes."
        ),
        SHIELDS_UP(
                "Shields Up",
                GobblegumRarity.CLASSIC,
                false,
                1,
                "shieldsup.png",
                "Press %s to activate.",
                "Repairs your Zombie Shield and makes it three times as durable for 3 minutes."
        ),
        LUCKY_CRIT(
                "Lucky Crit",
                GobblegumRarity.CLASSIC,
                true,
                0,
                "lucky_crit.png",
                "Activates automatically.",
                "Raises all AAT trigger chances to 60% for two rounds."
        ),
        ARSENAL_ACCELERATOR(
                "Arsenal Accelerator",
                GobblegumRarity.CLASSIC,
                false,
                1,
                "arsenalaccelerator.png",
                "Press %s to activate.",
                "Field Upgrade charge is gained faster for 5 minutes."
        ),
        STOCK_OPTION(
                "Stock Option",
                GobblegumRarity.CLASSIC,
                false,
                1,
                "stockoption.png",
                "Press %s to activate.",
                "Ammo is taken from your stockpile instead of the magazine for 60 seconds."
        ),
        TURNCOAT(
                "Turncoat",
                GobblegumRarity.CLASSIC,
                false,
                1,
                "turncoat.png",
                "Press %s to activate.",
                "Turns up to 5 nearby zombies friendly so they fight for you temporarily."
        ),
        /**
         * Automatic, yet it has an activation count of 1. activateAutomatic copies
         * configuredActivations into impatientUses, so this number is how many early respawns the
         * gum grants when the config has no entry for it.
         */
        IMPATIENT(
                "Impatient",
                GobblegumRarity.CLASSIC,
                true,
                1,
                "impatient.png",
                "Activates automatically when you bleed out near the end of a round.",
                "Respawns you near the end of the round instead of waiting for the round to end."
        ),
        NOW_YOU_SEE_ME(
                "Now You See Me",
                GobblegumRarity.MEGA,
                false,
                2,
                "now_you_see_me.png",
                "Press %s to activate. Two activations.",
                "All round enemies target you for 10 seconds."
        ),
        RESPIN_CYCLE(
                "Respin Cycle",
                GobblegumRarity.MEGA,
                false,
                1,
                "respin_cycle.png",
                "Press %s while a box reward is waiting.",
                "Respins the current Mystery Box reward."
        ),
        IMMOLATION_LIQUIDATION(
                "Immolation Liquidation",
                GobblegumRarity.MEGA,
                false,
                2,
                "immolation_liquidation.png",
                "Press %s to activate. Two activations.",
                "Spawns a Fire Sale Powerup."
        ),
        IM_FEELING_LUCKY(
                "I'm Feeling Lucky",
                GobblegumRarity.MEGA,
                false,
                2,
                "im_feeling_lucky.png",
                "Press %s to activate. Two activations.",
                "Spawns a random enabled Powerup."
        ),
        DEAD_OF_NUCLEAR_WINTER(
                "Dead of Nuclear Winter",
                GobblegumRarity.MEGA,
                false,
                2,
                "dead_of_nuclear_winter.png",
                "Press %s to activate. Two activations.",
                "Spawns a Nuke Powerup."
        ),
        IDLE_EYES(
                "Idle Eyes",
                GobblegumRarity.MEGA,
                false,
                2,
                "idle_eyes.png",
                "Press %s to activate. Two activations.",
                "Freezes all round enemies for 15 seconds."
        ),
        FLAVOR_HEXED(
                "Flavor Hexed",
                GobblegumRarity.MEGA,
                false,
                1,
                "flavor_hexed.png",
                "Press %s to activate.",
                "Replaces itself with a random higher-rarity Gobblegum."
        ),
        TACTICAL_DIFFUSION(
                "Tactical Diffusion",
                GobblegumRarity.MEGA,
                true,
                0,
                "tactical_diffusion.png",
                "Activates automatically.",
                "The next Nuke kills nothing and awards you 2,000 points."
        ),
        POP_SHOCKS(
                "Pop Shocks",
                GobblegumRarity.MEGA,
                true,
                0,
                "pop_shocks.png",
                "Activates automatically.",
                "The next five melee attacks trigger powerful chain lightning."
        ),
        UNBEARABLE(
                "Unbearable",
                GobblegumRarity.MEGA,
                true,
                0,
                "unbearable.png",
                "Activates automatically.",
                "The next Teddy Bear is replaced by a free respin and resets its counter."
        ),
        UNQUENCHABLE(
                "Unquenchable",
                GobblegumRarity.MEGA,
                true,
                0,
                "unquenchable.png",
                "Activates automatically.",
                "Allows one extra perk purchase while at the perk limit."
        ),
        BURNED_OUT(
                "Burned Out",
                GobblegumRarity.MEGA,
                true,
                0,
                "burnedout.png",
                "Activates automatically.",
                "Enemy hits trigger a fire explosion at your location. 3 charges with a 5 second cooldown."
        ),
        WALL_POWER(
                "Wall Power",
                GobblegumRarity.MEGA,
                true,
                0,
                "wallpower.png",
                "Activates automatically.",
                "The next wall gun you purchase is upgraded to Pack-a-Punch I."
        ),
        FATAL_CONTRAPTION(
                "Fatal Contraption",
                GobblegumRarity.MEGA,
                false,
                2,
                "fatalcontraption.png",
                "Press %s to activate. Two activations.",
                "Spawns a Death Machine Powerup."
        ),
        CRATE_POWER(
                "Crate Power",
                GobblegumRarity.MEGA,
                true,
                0,
                "cratepower.png",
                "Activates automatically.",
                "The next Mystery Box weapon you take is upgraded to Pack-a-Punch I."
        ),
        FREE_FIRE(
                "Free Fire",
                GobblegumRarity.MEGA,
                false,
                1,
                "freefire.png",
                "Press %s to activate.",
                "Firing non-Wonder Weapons consumes no ammo for 60 seconds."
        ),
        POWER_KEG(
                "Power Keg",
                GobblegumRarity.MEGA,
                false,
                1,
                "powerkeg.png",
                "Press %s to activate.",
                "Spawns a Full Power Powerup."
        ),
        EXPLOSIVE_FLOURISH(
                "Explosive Flourish",
                GobblegumRarity.MEGA,
                false,
                1,
                "explosiveflourish.png",
                "Press %s to activate.",
                "Reloading creates an explosion around you. The emptier the magazine, the stronger the explosion. Lasts 2 minutes."
        ),
        MODIFIED_CHAOS(
                "Modified Chaos",
                GobblegumRarity.MEGA,
                false,
                1,
                "modifiedchaos.png",
                "Press %s to activate.",
                "Greatly reduces Alternate Ammo Type cooldowns for 60 seconds."
        ),
        EPHEMERAL_ENHANCEMENT(
                "Ephemeral Enhancement",
                GobblegumRarity.MEGA,
                false,
                2,
                "ephemeralenhancement.png",
                "Press %s to activate. Two activations.",
                "Temporarily upgrades the held gun to Pack-a-Punch II for 60 seconds."
        ),
        DISORDERLY_COMBAT(
                "Disorderly Combat",
                GobblegumRarity.MEGA,
                false,
                1,
                "disorderlycombat.png",
                "Press %s to activate.",
                "Grants a bonus random weapon that changes every 10 seconds for 5 minutes and inherits your Pack-a-Punch/AAT upgrades."
        ),
        DEAD_DROP(
                "Dead Drop",
                GobblegumRarity.MEGA,
                false,
                1,
                "deaddrop.png",
                "Press %s to activate.",
                "Greatly increases Salvage drop rate for 5 minutes."
        ),
        KILL_JOY(
                "Kill Joy",
                GobblegumRarity.RARE_MEGA,
                false,
                2,
                "kill_joy.png",
                "Press %s to activate. Two activations.",
                "Spawns an Insta-Kill Powerup."
        ),
        TEMPORAL_GIFT(
                "Temporal Gift",
                GobblegumRarity.RARE_MEGA,
                true,
                0,
                "temporal_gift.png",
                "Activates automatically.",
                "Doubles timed Powerup durations for two round transitions."
        ),
        FEAR_IN_HEADLIGHTS(
                "Fear in Headlights",
                GobblegumRarity.RARE_MEGA,
                false,
                1,
                "fear_in_headlights.png",
                "Press %s to activate.",
                "Freezes round enemies in a wide forward cone for 30 seconds."
        ),
        HELPING_HOUND(
                "Helping Hound",
                GobblegumRarity.RARE_MEGA,
                false,
                1,
                "helping_hound.png",
                "Press %s to activate.",
                "Spawns a powerful friendly Hellhound for 60 seconds."
        ),
        SODA_FOUNTAIN(
                "Soda Fountain",
                GobblegumRarity.RARE_MEGA,
                true,
                0,
                "soda_fountain.png",
                "Activates automatically.",
                "Your next purchased perk also grants a random missing perk, even over the limit."
        ),
        NOWHERE_BUT_THERE(
                "Nowhere But There",
                GobblegumRarity.RARE_MEGA,
                false,
                1,
                "nowhere_but_there.png",
                "Press %s to activate.",
                "Teleports you to a random downed teammate, revives them, and restores their pre-down perks."
        ),
        BULLET_BOOST(
                "Bullet Boost",
                GobblegumRarity.RARE_MEGA,
                false,
                2,
                "bullet_boost.png",
                "Press %s to activate. Two activations.",
                "Applies a random Alternate Ammo Type to the held gun if it does not already have one."
        ),
        EXTRA_CREDIT(
                "Extra Credit",
                GobblegumRarity.RARE_MEGA,
                false,
                2,
                "extracredit.png",
                "Press %s to activate. Two activations.",
                "Spawns a personal Bonus Points Powerup worth 1,250 points. Double Points applies."
        ),
        CACHE_BACK(
                "Cache Back",
                GobblegumRarity.RARE_MEGA,
                false,
                1,
                "cacheback.png",
                "Press %s to activate.",
                "Spawns a Max Ammo Powerup."
        ),
        ON_THE_HOUSE(
                "On the House",
                GobblegumRarity.RARE_MEGA,
                false,
                1,
                "onthehouse.png",
                "Press %s to activate.",
                "Spawns a Free Perk Powerup."
        ),
        POWER_VACUUM(
                "Power Vacuum",
                GobblegumRarity.ULTRA_RARE_MEGA,
                true,
                0,
                "power_vacuum.png",
                "Activates automatically.",
                "Powerup drop chance is tripled for the current and following round."
        ),
        HEAD_DRAMA(
                "Head Drama",
                GobblegumRarity.ULTRA_RARE_MEGA,
                false,
                1,
                "head_drama.png",
                "Press %s to activate.",
                "All damage deals headshot-level damage for 3 minutes."
        ),
        PROFIT_SHARING(
                "Profit Sharing",
                GobblegumRarity.ULTRA_RARE_MEGA,
                false,
                1,
                "profit_sharing.png",
                "Press %s to activate.",
                "Points earned by anyone within 15 blocks are shared with everyone in the radius for 2 minutes."
        ),
        REIGN_DROPS(
                "Reign Drops",
                GobblegumRarity.ULTRA_RARE_MEGA,
                false,
                2,
                "reign_drops.png",
                "Press %s to activate. Two activations.",
                "Spawns one of every enabled Powerup."
        ),
        PERKAHOLIC(
                "Perkaholic",
                GobblegumRarity.ULTRA_RARE_MEGA,
                false,
                1,
                "perkaholic.png",
                "Press %s to activate.",
                "Grants every perk and ignores the perk limit."
        ),
        PHOENIX_UP(
                "Phoenix Up",
                GobblegumRarity.ULTRA_RARE_MEGA,
                false,
                1,
                "phoenix_up.png",
                "Press %s to activate.",
                "Revives all downed players and restores the perks they had when downed."
        ),
        AFTERTASTE(
                "Aftertaste",
                GobblegumRarity.ULTRA_RARE_MEGA,
                true,
                0,
                "aftertaste.png",
                "Activates automatically.",
                "Keeps perks when downed for three rounds. Solo Quick Revive is still lost."
        ),
        GIFT_CARD(
                "Gift Card",
                GobblegumRarity.ULTRA_RARE_MEGA,
                false,
                1,
                "giftcard.png",
                "Press %s to activate.",
                "Gives you 10,000 points. This award ignores Double Points, Profit Sharing, and other point modifiers."
        ),
        NEAR_DEATH_EXPERIENCE(
                "Near Death Experience",
                GobblegumRarity.ULTRA_RARE_MEGA,
                false,
                1,
                "neardeathexperience.png",
                "Press %s to activate.",
                "Revived teammates keep all of their perks for 3 minutes or 5 revives."
        ),
        WONDERBAR(
                "Wonderbar",
                GobblegumRarity.ULTRA_RARE_MEGA,
                true,
                0,
                "wonderbar.png",
                "Activates automatically.",
                "The next Mystery Box reward is a configured Wonder Weapon and cannot be a Teddy Bear."
        ),
        /**
         * Declared last even though it is a MEGA gum. Rolling groups gums by their rarity field,
         * not by their position, so its place here only affects its ordinal.
         */
        WHOS_KEEPING_SCORE(
                "Who's Keeping Score?",
                GobblegumRarity.MEGA,
                false,
                2,
                "whoskeepingscore.png",
                "Press %s to activate. Two activations.",
                "Spawns a Double Points Powerup."
        );

        private final String displayName;
        private final GobblegumRarity rarity;
        private final boolean automatic;
        /**
         * Default used only when the config has no activation entry for this constant.
         * configuredActivations then raises it to at least 1.
         */
        private final int activations;
        private final String iconFileName;
        private final String activationDescription;
        private final String effectDescription;

        GobblegumType(String displayName, GobblegumRarity rarity, boolean automatic, int activations, String iconFileName, String activationDescription, String effectDescription) {
            this.displayName = displayName;
            this.rarity = rarity;
            this.automatic = automatic;
            this.activations = activations;
            this.iconFileName = iconFileName;
            this.activationDescription = activationDescription;
            this.effectDescription = effectDescription;
        }

        public String displayName() {
            return displayName;
        }

        public GobblegumRarity rarity() {
            return rarity;
        }

        public boolean automatic() {
            return automatic;
        }

        public int activations() {
            return activations;
        }

        public String iconFileName() {
            return iconFileName;
        }

        /**
         * Fills the %s placeholder with the name of the key bound to gum use. Texts without a
         * placeholder, such as those of automatic gums, come back unchanged, and a null key name
         * falls back to F.
         */
        public String activationDescription(String keyName) {
            if (!this.activationDescription.contains("%s")) {
                return this.activationDescription;
            }
            return this.activationDescription.formatted(keyName == null ? "F" : keyName);
        }

        public String effectDescription() {
            return effectDescription;
        }

        public static GobblegumType fromName(String input) {
            if (input == null || input.isBlank()) {
                return null;
            }

            String normalized = normalize(input);
            for (GobblegumType type : values()) {
                if (normalize(type.displayName).equals(normalized) || normalize(type.name()).equals(normalized)) {
                    return type;
                }
            }

            return null;
        }

        /**
         * Lowercases with the root locale, so results do not depend on the server's language, then
         * strips everything except ASCII letters and digits. For example, "Who's Keeping Score?"
         * becomes whoskeepingscore.
         */
        private static String normalize(String input) {
            return input.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        }
    }

    /**
     * Live gum state for each player. stateFor creates entries lazily, clearPlayerState removes
     * them, tickPlayerStates prunes players who left the game, and clearAll wipes them all.
     * Read-only queries use get and never create entries.
     */
    private static final Map<UUID, PlayerState> PLAYER_STATES = new HashMap<>();
    /**
     * Machine claims for each player, recorded for one round only. A stored round that differs
     * from the current one reads as zero claims, so no reset step is needed when a round begins.
     */
    private static final Map<UUID, MachineClaimState> MACHINE_CLAIMS = new HashMap<>();
    /**
     * Inventories captured at a full death while Arms Grace was armed. Each one is held until
     * restoreArmsGraceInventory removes and restores it.
     */
    private static final Map<UUID, InventorySnapshot> ARMS_GRACE_RESPAWNS = new HashMap<>();
    /**
     * Live Helping Hounds keyed by the wolf's UUID, each with its owner and the absolute tick at
     * which it expires.
     */
    private static final Map<UUID, HelpingHoundState> HELPING_HOUNDS = new HashMap<>();
    /**
     * Mobs that applyEnemyControl froze with setNoAi, remembered so their AI can be switched back
     * on when the freeze ends or the game is cleared. onIncomingDamage also checks it to cancel
     * damage that frozen enemies deal to players.
     */
    private static final Set<UUID> CONTROLLED_ENEMIES = new HashSet<>();
    /**
     * Players whose Pop Shocks chain is dealing damage right now. Chain hits are player-attack
     * damage, so without this set each hit would look like a new melee hit and start another
     * chain.
     */
    private static final Set<UUID> POP_SHOCK_CHAIN_GUARD = new HashSet<>();
    /**
     * Players whose Burned Out blast is dealing damage right now. While a player is in the set,
     * onIncomingDamage skips the melee effects, so the blast's player-attack hits cannot trigger
     * Sword Flay or Pop Shocks.
     */
    private static final Set<UUID> BURNED_OUT_DAMAGE_GUARD = new HashSet<>();
    /**
     * Mystery Box positions whose current Teddy Bear roll has already been handled. This limits
     * each Teddy roll to at most one scheduled Unbearable respin.
     */
    private static final Set<BlockPos> HANDLED_TEDDY_BOXES = new HashSet<>();
    /**
     * Scheduled Unbearable respins keyed by box position, each with the purchaser and the absolute
     * tick at which it should run.
     */
    private static final Map<BlockPos, PendingUnbearableRespin> PENDING_UNBEARABLE_RESPINS = new HashMap<>();
    /**
     * Points each joined player had at the last Profit Sharing scan. A rise above this value is
     * treated as newly earned points to share.
     */
    private static final Map<UUID, Integer> PROFIT_SHARING_BASELINES = new HashMap<>();
    /**
     * Set while Profit Sharing hands out awards. tickProfitSharing returns at once while it is
     * set, and it is cleared in a finally block so an exception cannot leave Profit Sharing stuck.
     */
    private static boolean distributingProfitSharing;
    /**
     * Increases with each Now You See Me activation. The highest serial among running timers
     * decides which player enemies are forced to chase, so the newest activation overrides older
     * ones.
     */
    private static long activationSerial;
    /**
     * Counts server ticks so that applyEnemyControl runs on every second tick.
     */
    private static int enemyControlCounter;

    private GobblegumManager() {
    }

    /**
     * Display names in declaration order, returned as an unmodifiable copy so callers cannot
     * change the list.
     */
    public static List<String> getDisplayNames() {
        List<String> names = new ArrayList<>();
        for (GobblegumType type : GobblegumType.values()) {
            names.add(type.displayName());
        }
        return List.copyOf(names);
    }

    /**
     * Grants a named gum directly, skipping the machine cost, the claim limit and the roll. The
     * player must still be in a running game and not downed. The player's earlier gum state is
     * wiped first, which also reverts temporary weapons and removes their Helping Hounds.
     */
    public static Result grantForTesting(ServerPlayer player, String requestedName) {
        Result validation = validateCanReceiveGobblegum(player);
        if (!validation.success()) {
            return validation;
        }

        GobblegumType type = GobblegumType.fromName(requestedName);
        if (type == null) {
            return failure("Unknown Gobblegum '" + requestedName + "'.");
        }

        // Passing false skips the empty sync, because grantType sends the full new state right
        // afterwards and the client then gets one update instead of two.
        clearPlayerState(player, false);
        return grantType(player, type);
    }

    /**
     * Same path as interactWithMachine, so using the machine either rolls a new gum or claims the
     * one already rolled.
     */
    public static Result useMachine(ServerPlayer player) {
        return claimPendingMachineReward(player);
    }

    public static Result interactWithMachine(ServerPlayer player) {
        return claimPendingMachineReward(player);
    }

    /**
     * Two-step machine flow. The first use pays, rolls a gum and stores it as pendingMachineType
     * for MACHINE_REWARD_TIMEOUT_TICKS, and the next use inside that window claims it and replaces
     * whatever gum the player had. A second call in the same game tick is ignored, so one
     * interaction cannot roll a gum and claim it immediately.
     */
    public static Result claimPendingMachineReward(ServerPlayer player) {
        Result validation = validateCanReceiveGobblegum(player);
        if (!validation.success()) {
            return validation;
        }

        PlayerState state = stateFor(player);
        long gameTime = player.serverLevel().getGameTime();
        // A duplicate call in the same tick returns success with an empty message, so it is silent
        // rather than an error.
        if (state.lastMachineInteractionTick == gameTime) {
            return success("");
        }
        state.lastMachineInteractionTick = gameTime;

        // A round below 1 means the game has not reached its first round, so no machine use is
        // possible yet.
        int round = ZombieRoundManager.getCurrentRound();
        if (round < 1) {
            return failure("The Gobblegum Machine is unavailable before round 1.");
        }

        // A waiting reward is handled before the claim limit check, so the third roll of a round
        // can still be claimed after the limit is reached.
        if (state.pendingMachineType != null) {
            // Checked here as well, so from the expiry tick onward a claim is refused even if
            // tickPlayerStates has not yet cleared the reward. The reward is dropped and the
            // player is told to roll again.
            if (gameTime >= state.pendingMachineExpiresAt) {
                state.pendingMachineType = null;
                state.pendingMachineExpiresAt = 0L;
                syncPlayer(player);
                return failure("That Gobblegum expired. Use the machine again to roll another one.");
            }

            // The pending reward is taken out before clearGameplayState runs. That method keeps
            // the pending fields, so it now keeps null instead of carrying the claimed gum
            // forward.
            GobblegumType claimed = state.pendingMachineType;
            state.pendingMachineType = null;
            state.pendingMachineExpiresAt = 0L;
            // The held gum, timers and readied effects are cleared and temporary weapons are
            // reverted before the new gum is applied, so a claim replaces the earlier gum rather
            // than adding to it.
            clearGameplayState(player, state);
            Result granted = grantType(player, claimed);
            // A refusal from grantType is passed back unchanged. By this point the pending reward
            // has already been taken and the previous gum state cleared.
            if (!granted.success()) {
                return granted;
            }
            syncPlayer(player);
            return success("");
        }

        // This counts rolls paid for this round, not gums claimed, because the counter goes up at
        // roll time.
        int claims = getMachineClaimsThisRound(player.getUUID(), round);
        if (claims >= MAX_MACHINE_CLAIMS_PER_ROUND) {
            return failure("You already claimed all " + MAX_MACHINE_CLAIMS_PER_ROUND + " Gobblegums available to you this round.");
        }

        // Cost depends on claims already made this round: by default 0 claims costs 0, 1 costs 1500,
        // 2 costs 2500. A fourth claim is stopped by the limit check above.
        int machineCost = getMachineCostForClaims(claims);
        // Points are checked before rolling, so a roll only happens when the player can pay.
        if (ZombiePlayerStats.getPoints(player) < machineCost) {
            return failure("You need " + machineCost + " points to use the Gobblegum Machine.");
        }

        // A null minimum rarity leaves every rarity eligible.
        GobblegumType rolled = rollMachineType(player, null);
        if (rolled == null) {
            return failure("No enabled Gobblegum is currently eligible for this machine.");
        }

        // A free claim skips removePoints. A false return means the points could not be
        // taken, and it is reported like too few points.
        if (machineCost > 0 && !ZombiePlayerStats.removePoints(player, machineCost)) {
            return failure("You need " + machineCost + " points to use the Gobblegum Machine.");
        }

        // Example: a third roll in round 4 stores (4, 3), which blocks a fourth roll until the
        // round number changes and getMachineClaimsThisRound reads zero again.
        int updatedClaims = claims + 1;

        MACHINE_CLAIMS.put(player.getUUID(), new MachineClaimState(round, updatedClaims));
        state.pendingMachineType = rolled;
        // The reward can be claimed up to the tick before gameTime + 200. At that tick it counts
        // as expired in both this method and tickPlayerStates.
        state.pendingMachineExpiresAt = gameTime + MACHINE_REWARD_TIMEOUT_TICKS;
        syncPlayer(player);
        // Points were just spent, so the level-wide HUD is refreshed along with the gum state.
        ZombieRoundManager.syncHud(player.serverLevel());
        return success("");
    }

    /**
     * Returns the stored claims only when they were recorded for the given round. A missing record
     * or a different round gives zero.
     */
    private static int getMachineClaimsThisRound(UUID playerId, int round) {
        MachineClaimState state = MACHINE_CLAIMS.get(playerId);
        return state != null && state.round() == round ? state.claims() : 0;
    }

    /**
     * Maps the claims already made this round to the price of the next roll: 0 gives the first
     * spin cost, 1 the second, and any higher count the third. Negative counts are priced like
     * zero.
     */
    private static int getMachineCostForClaims(int claimsThisRound) {
        if (claimsThisRound <= 0) {
            return ZombiesConfig.INSTANCE.gobblegumFirstSpinCost.get();
        }
        if (claimsThisRound == 1) {
            return ZombiesConfig.INSTANCE.gobblegumSecondSpinCost.get();
        }
        return ZombiesConfig.INSTANCE.gobblegumThirdSpinCost.get();
    }

    /**
     * Shared gate for receiving a gum. It needs a non-null player, a running game the player takes
     * part in, and a player who is neither downed nor bled out. Success carries an empty message.
     */
    private static Result validateCanReceiveGobblegum(ServerPlayer player) {
        if (player == null) {
            return failure("This action must be used by a player.");
        }

        if (!ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return failure("Gobblegums can only be received during an active Zombies game.");
        }

        if (ZombieSpectateHandler.isDowned(player.getUUID()) || ZombieSpectateHandler.isBledOut(player.getUUID())) {
            return failure("You cannot receive a Gobblegum while downed or bled out.");
        }

        return success("");
    }

    /**
     * Two-stage weighted draw. First a rarity is picked by its configured rarity weight, counting
     * only rarities that still have an eligible gum; then a gum of that rarity is picked by its
     * own weight. A gum is left out if the loadout forbids it, the player already owns or is
     * running it, it is not above minimumExclusive, its map or config requirement fails, or its
     * weight is zero. Returns null when nothing qualifies.
     */
    private static GobblegumType rollMachineType(ServerPlayer player, GobblegumRarity minimumExclusive) {
        Map<GobblegumRarity, List<GobblegumType>> byRarity = new EnumMap<>(GobblegumRarity.class);
        for (GobblegumRarity rarity : GobblegumRarity.values()) {
            byRarity.put(rarity, new ArrayList<>());
        }

        for (GobblegumType type : GobblegumType.values()) {
            if (!ZombieAugmentManager.isGobblegumAllowedByLoadout(player, type)) {
                continue;
            }
            if (alreadyOwnsGobblegum(player, type)) {
                continue;
            }
            // Strictly above the minimum: with MEGA as the minimum, only RARE_MEGA and
            // ULTRA_RARE_MEGA gums remain.
            if (minimumExclusive != null && type.rarity().ordinal() <= minimumExclusive.ordinal()) {
                continue;
            }
            if (type == GobblegumType.UNQUENCHABLE && !ZombiesConfig.INSTANCE.perkLimitEnabled.get()) {
                continue;
            }
            if (type == GobblegumType.WONDERBAR && !MysteryBoxManager.hasConfiguredWonderWeapon(player)) {
                continue;
            }
            if (type == GobblegumType.WALL_POWER && !hasPackAPunchOnActiveMap(player)) {
                continue;
            }
            if (type == GobblegumType.SHIELDS_UP && !hasCompleteZombieShieldSetup(player)) {
                continue;
            }
            // Zero-weight gums are dropped here, so a rarity whose gums all have zero weight
            // counts as empty and cannot win the rarity draw.
            if (individualWeight(type) <= 0.0D) {
                continue;
            }
            byRarity.get(type.rarity()).add(type);
        }

        double rarityTotal = 0.0D;
        Map<GobblegumRarity, Double> rarityWeights = new EnumMap<>(GobblegumRarity.class);
        for (GobblegumRarity rarity : GobblegumRarity.values()) {
            // An empty rarity gets weight zero, so it cannot be chosen however high its configured
            // weight is.
            if (byRarity.get(rarity).isEmpty()) {
                rarityWeights.put(rarity, 0.0D);
                continue;
            }

            double weight = rarityWeight(rarity);
            rarityWeights.put(rarity, weight);
            rarityTotal += weight;
        }

        if (rarityTotal <= 0.0D) {
            return null;
        }

        // Weighted pick by subtraction. With weights CLASSIC 5, MEGA 3, RARE_MEGA 1.5 and
        // ULTRA_RARE_MEGA 0.5 (total 10) and a roll of 7.2, subtracting 5 leaves 2.2 and
        // subtracting 3 goes below zero, so MEGA wins. Zero-weight rarities subtract nothing and
        // are passed over.
        double rarityRoll = player.getRandom().nextDouble() * rarityTotal;
        GobblegumRarity selectedRarity = null;
        for (GobblegumRarity rarity : GobblegumRarity.values()) {
            rarityRoll -= rarityWeights.getOrDefault(rarity, 0.0D);
            if (rarityRoll <= 0.0D) {
                selectedRarity = rarity;
                break;
            }
        }

        // Covers floating-point rounding that leaves the roll just above zero after the last
        // subtraction.
        if (selectedRarity == null) {
            selectedRarity = GobblegumRarity.ULTRA_RARE_MEGA;
        }

        List<GobblegumType> candidates = byRarity.get(selectedRarity);
        double total = 0.0D;
        for (GobblegumType type : candidates) {
            total += individualWeight(type);
        }

        if (total <= 0.0D) {
            return null;
        }

        // Same subtraction pick within the chosen rarity. Each gum's chance is its weight divided
        // by the total of the candidates.
        double roll = player.getRandom().nextDouble() * total;
        for (GobblegumType type : candidates) {
            roll -= individualWeight(type);
            if (roll <= 0.0D) {
                return type;
            }
        }

        // Rounding fallback. total is above zero here, so the list is not empty and its last gum
        // can be returned.
        return candidates.get(candidates.size() - 1);
    }

    /**
     * A gum counts as owned if it is held, waiting as the machine reward, has a running timer, or
     * still has an armed counter or an unexpired round window. This keeps the machine and Flavor
     * Hexed from handing out a gum whose effect is already in place.
     */
    private static boolean alreadyOwnsGobblegum(ServerPlayer player, GobblegumType type) {
        if (player == null || type == null) {
            return false;
        }

        PlayerState state = PLAYER_STATES.get(player.getUUID());
        if (state == null) {
            return false;
        }

        if (state.heldType == type || state.pendingMachineType == type || state.hasTimer(type)) {
            return true;
        }

        // Round windows count only when the current round is positive and not past the stored last
        // round.
        int round = ZombieRoundManager.getCurrentRound();
        return switch (type) {
            case ARMS_GRACE -> state.armsGraceArmed;
            case LUCKY_CRIT -> state.luckyCritUntilRound >= round && round > 0;
            case IMPATIENT -> state.impatientUses > 0;
            case TACTICAL_DIFFUSION -> state.tacticalDiffusionReady;
            case POP_SHOCKS -> state.popShockUses > 0;
            case UNBEARABLE -> state.unbearableReady;
            case UNQUENCHABLE -> state.unquenchableReady;
            case BURNED_OUT -> state.burnedOutCharges > 0;
            case WALL_POWER -> state.wallPowerReady;
            case CRATE_POWER -> state.cratePowerReady;
            // Temporal Gift counts as owned both while it waits for its first timed powerup and
            // during its later round window.
            case TEMPORAL_GIFT -> state.temporalGiftPending || state.temporalGiftActiveUntilRound >= round && round > 0;
            case HELPING_HOUND -> hasHelpingHoundForOwner(player.getUUID());
            case SODA_FOUNTAIN -> state.sodaFountainReady;
            case POWER_VACUUM -> state.powerVacuumUntilRound >= round && round > 0;
            case AFTERTASTE -> state.aftertasteUntilRound >= round && round > 0;
            case WONDERBAR -> state.wonderbarReady;
            default -> false;
        };
    }

    /**
     * Scans every hound because the map is keyed by wolf, not by owner.
     */
    private static boolean hasHelpingHoundForOwner(UUID ownerId) {
        if (ownerId == null) {
            return false;
        }

        for (HelpingHoundState state : HELPING_HOUNDS.values()) {
            if (ownerId.equals(state.ownerId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Activation count from the per-gum config entry when there is one, otherwise the enum
     * default. It is always at least 1, so automatic gums with a default of 0 report 1, and a null
     * type also gives 1.
     */
    private static int configuredActivations(GobblegumType type) {
        if (type == null) {
            return 1;
        }
        ModConfigSpec.IntValue value = ZombiesConfig.INSTANCE.gobblegumActivationCounts.get(type.name());
        return value == null ? Math.max(1, type.activations()) : Math.max(1, value.get());
    }

    /**
     * Converts seconds to ticks at 20 per second, rounded to the nearest tick and never below 1.
     * For example, 2.5 seconds gives 50 ticks, and 0 or a negative value gives 1.
     */
    private static int secondsToTicks(double seconds) {
        return Math.max(1, (int) Math.round(Math.max(0.0D, seconds) * 20.0D));
    }

    /**
     * Negative configured weights are clamped to zero, which takes that rarity out of the draw.
     */
    private static double rarityWeight(GobblegumRarity rarity) {
        ZombiesConfig config = ZombiesConfig.INSTANCE;
        return Math.max(0.0D, switch (rarity) {
            case CLASSIC -> config.gobblegumClassicRarityWeight.get();
            case MEGA -> config.gobblegumMegaRarityWeight.get();
            case RARE_MEGA -> config.gobblegumRareMegaRarityWeight.get();
            case ULTRA_RARE_MEGA -> config.gobblegumUltraRareMegaRarityWeight.get();
        });
    }

    /**
     * One config option per constant, clamped at zero. The switch expression has no default
     * branch, so a new constant will not compile until it is given a weight here.
     */
    private static double individualWeight(GobblegumType type) {
        ZombiesConfig config = ZombiesConfig.INSTANCE;
        return Math.max(0.0D, switch (type) {
            case ALWAYS_IN_PLAIN_SIGHT -> config.gobblegumAlwaysInPlainSightWeight.get();
            case ARMS_GRACE -> config.gobblegumArmsGraceWeight.get();
            case COAGULANT -> config.gobblegumCoagulantWeight.get();
            case SWORD_FLAY -> config.gobblegumSwordFlayWeight.get();
            case SHIELDS_UP -> config.gobblegumShieldsUpWeight.get();
            case LUCKY_CRIT -> config.gobblegumLuckyCritWeight.get();
            case ARSENAL_ACCELERATOR -> config.gobblegumArsenalAcceleratorWeight.get();
            case STOCK_OPTION -> config.gobblegumStockOptionWeight.get();
            case TURNCOAT -> config.gobblegumTurncoatWeight.get();
            case IMPATIENT -> config.gobblegumImpatientWeight.get();
            case NOW_YOU_SEE_ME -> config.gobblegumNowYouSeeMeWeight.get();
            case RESPIN_CYCLE -> config.gobblegumRespinCycleWeight.get();
            case IMMOLATION_LIQUIDATION -> config.gobblegumImmolationLiquidationWeight.get();
            case IM_FEELING_LUCKY -> config.gobblegumImFeelingLuckyWeight.get();
            case DEAD_OF_NUCLEAR_WINTER -> config.gobblegumDeadOfNuclearWinterWeight.get();
            case IDLE_EYES -> config.gobblegumIdleEyesWeight.get();
            case FLAVOR_HEXED -> config.gobblegumFlavorHexedWeight.get();
            case TACTICAL_DIFFUSION -> config.gobblegumTacticalDiffusionWeight.get();
            case POP_SHOCKS -> config.gobblegumPopShocksWeight.get();
            case UNBEARABLE -> config.gobblegumUnbearableWeight.get();
            case UNQUENCHABLE -> config.gobblegumUnquenchableWeight.get();
            case BURNED_OUT -> config.gobblegumBurnedOutWeight.get();
            case WALL_POWER -> config.gobblegumWallPowerWeight.get();
            case FATAL_CONTRAPTION -> config.gobblegumFatalContraptionWeight.get();
            case CRATE_POWER -> config.gobblegumCratePowerWeight.get();
            case FREE_FIRE -> config.gobblegumFreeFireWeight.get();
            case POWER_KEG -> config.gobblegumPowerKegWeight.get();
            case EXPLOSIVE_FLOURISH -> config.gobblegumExplosiveFlourishWeight.get();
            case MODIFIED_CHAOS -> config.gobblegumModifiedChaosWeight.get();
            case EPHEMERAL_ENHANCEMENT -> config.gobblegumEphemeralEnhancementWeight.get();
            case DISORDERLY_COMBAT -> config.gobblegumDisorderlyCombatWeight.get();
            case DEAD_DROP -> config.gobblegumDeadDropWeight.get();
            case KILL_JOY -> config.gobblegumKillJoyWeight.get();
            case TEMPORAL_GIFT -> config.gobblegumTemporalGiftWeight.get();
            case FEAR_IN_HEADLIGHTS -> config.gobblegumFearInHeadlightsWeight.get();
            case HELPING_HOUND -> config.gobblegumHelpingHoundWeight.get();
            case SODA_FOUNTAIN -> config.gobblegumSodaFountainWeight.get();
            case NOWHERE_BUT_THERE -> config.gobblegumNowhereButThereWeight.get();
            case BULLET_BOOST -> config.gobblegumBulletBoostWeight.get();
            case EXTRA_CREDIT -> config.gobblegumExtraCreditWeight.get();
            case CACHE_BACK -> config.gobblegumCacheBackWeight.get();
            case ON_THE_HOUSE -> config.gobblegumOnTheHouseWeight.get();
            case POWER_VACUUM -> config.gobblegumPowerVacuumWeight.get();
            case HEAD_DRAMA -> config.gobblegumHeadDramaWeight.get();
            case PROFIT_SHARING -> config.gobblegumProfitSharingWeight.get();
            case REIGN_DROPS -> config.gobblegumReignDropsWeight.get();
            case PERKAHOLIC -> config.gobblegumPerkaholicWeight.get();
            case PHOENIX_UP -> config.gobblegumPhoenixUpWeight.get();
            case AFTERTASTE -> config.gobblegumAftertasteWeight.get();
            case GIFT_CARD -> config.gobblegumGiftCardWeight.get();
            case NEAR_DEATH_EXPERIENCE -> config.gobblegumNearDeathExperienceWeight.get();
            case WONDERBAR -> config.gobblegumWonderbarWeight.get();
            case WHOS_KEEPING_SCORE -> config.gobblegumWhosKeepingScoreWeight.get();
        });
    }

    /**
     * Uses the active map and falls back to the selected map, so map requirements can still be
     * checked while the active map name is blank. With neither set, it returns null and every
     * map-based requirement fails.
     */
    private static MapData getCurrentMapData(ServerPlayer player) {
        if (player == null) {
            return null;
        }

        String mapName = ZombieMapManager.getActiveMap();
        if (mapName.isBlank()) {
            mapName = ZombieMapManager.getSelectedMap();
        }
        if (mapName.isBlank()) {
            return null;
        }

        return ZombieMapConfig.loadMap(mapName);
    }

    /**
     * At least one configured Pack-a-Punch position must actually hold the Pack-a-Punch block in
     * the player's level. A position that is only listed in the map data is not enough.
     */
    private static boolean hasPackAPunchOnActiveMap(ServerPlayer player) {
        MapData data = getCurrentMapData(player);
        if (data == null || data.packAPunchMachines == null || data.packAPunchMachines.isEmpty()) {
            return false;
        }

        ServerLevel level = player.serverLevel();
        for (BlockPos position : data.packAPunchMachines) {
            if (position != null && level.getBlockState(position).is(ZombieModelRegistries.PACK_A_PUNCH.get())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shields Up needs all three shield parts placed on the map, matched by part name ignoring
     * case, and at least one configured bench position that holds a Buildable Bench block. Null
     * entries in the part list are skipped.
     */
    private static boolean hasCompleteZombieShieldSetup(ServerPlayer player) {
        MapData data = getCurrentMapData(player);
        if (data == null || data.buildablePartLocations == null || data.buildableBenches == null || data.buildableBenches.isEmpty()) {
            return false;
        }

        boolean cellBars = false;
        boolean trolley = false;
        boolean clamp = false;
        for (MapData.BuildablePartLocation location : data.buildablePartLocations) {
            if (location == null || location.part == null) {
                continue;
            }
            if (location.part.equalsIgnoreCase(BuildableBenchBlock.BuildablePart.SHIELD_CELL_BARS.name())) {
                cellBars = true;
            } else if (location.part.equalsIgnoreCase(BuildableBenchBlock.BuildablePart.SHIELD_TROLLEY.name())) {
                trolley = true;
            } else if (location.part.equalsIgnoreCase(BuildableBenchBlock.BuildablePart.SHIELD_CLAMP.name())) {
                clamp = true;
            }
        }
        if (!(cellBars && trolley && clamp)) {
            return false;
        }

        ServerLevel level = player.serverLevel();
        for (BlockPos position : data.buildableBenches) {
            if (position != null && level.getBlockState(position).is(ModRegistries.BUILDABLEBENCH.get())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks the map-based requirements again here, because grantForTesting never goes through
     * rollMachineType, where they are otherwise filtered. Automatic gums take effect now. Any
     * other gum becomes the held gum with its configured charges and replaces the gum held before.
     */
    private static Result grantType(ServerPlayer player, GobblegumType type) {
        if (type == GobblegumType.WONDERBAR && !MysteryBoxManager.hasConfiguredWonderWeapon(player)) {
            return failure(MysteryBoxManager.getWonderbarUnavailableReason(player));
        }
        if (type == GobblegumType.WALL_POWER && !hasPackAPunchOnActiveMap(player)) {
            return failure("Wall Power requires a Pack-a-Punch machine on the active map.");
        }
        if (type == GobblegumType.SHIELDS_UP && !hasCompleteZombieShieldSetup(player)) {
            return failure("Shields Up requires all three Zombie Shield parts and a Buildable Bench on the active map.");
        }
        PlayerState state = stateFor(player);
        if (type.automatic()) {
            activateAutomatic(player, state, type);
        } else {
            state.heldType = type;
            state.heldActivations = configuredActivations(type);
        }
        syncPlayer(player);
        // The message ends in "activated." for automatic gums and "granted." for held ones.
        return success(type.displayName() + (type.automatic() ? " activated." : " granted."));
    }

    /**
     * Two-tick popup timers make the HUD show that an automatic gum was applied. Round windows end
     * at current + rounds - 1; by default two rounds for Lucky Crit and Power Vacuum and three for
     * Aftertaste. Unquenchable does nothing when the perk limit is off.
     */
    private static void activateAutomatic(ServerPlayer player, PlayerState state, GobblegumType type) {
        switch (type) {
            case ARMS_GRACE -> state.armsGraceArmed = true;
            // Timed gums set a countdown in ticks from their configured seconds. hasTimer stays
            // true until tickTimers runs it down to zero.
            case COAGULANT -> state.setTimer(type, secondsToTicks(ZombiesConfig.INSTANCE.gobblegumCoagulantDurationSeconds.get()));
            case SWORD_FLAY -> state.setTimer(type, secondsToTicks(ZombiesConfig.INSTANCE.gobblegumSwordFlayDurationSeconds.get()));
            case LUCKY_CRIT -> {
                // Example: granted in round 5 with 2 configured rounds, the last round is 5 + 2 -
                // 1 = 6, so the window covers rounds 5 and 6.
                state.luckyCritUntilRound = ZombieRoundManager.getCurrentRound() + ZombiesConfig.INSTANCE.gobblegumLuckyCritRounds.get() - 1;
                state.setPopupTimer(type);
            }
            case IMPATIENT -> {
                // Impatient stores uses instead of being held, so tryTriggerImpatientRespawn fires
                // it without a key press.
                state.impatientUses = configuredActivations(type);
                state.setPopupTimer(type);
            }
            case TACTICAL_DIFFUSION -> {
                state.tacticalDiffusionReady = true;
                state.setPopupTimer(type);
            }
            // Pop Shocks and Burned Out keep counters instead of timers. syncPlayer sends the
            // counts to the HUD, and alreadyOwnsGobblegum treats a positive count as owned.
            case POP_SHOCKS -> state.popShockUses = ZombiesConfig.INSTANCE.gobblegumPopShocksUses.get();
            case UNBEARABLE -> {
                state.unbearableReady = true;
                state.setPopupTimer(type);
            }
            case UNQUENCHABLE -> {
                if (ZombiesConfig.INSTANCE.perkLimitEnabled.get()) {
                    state.unquenchableReady = true;
                    state.setPopupTimer(type);
                }
            }
            case BURNED_OUT -> {
                state.burnedOutCharges = ZombiesConfig.INSTANCE.gobblegumBurnedOutCharges.get();
                // Resetting the cooldown lets the first enemy hit after the grant trigger a blast
                // at once.
                state.burnedOutCooldownTicks = 0;
            }
            case WALL_POWER -> state.wallPowerReady = true;
            case CRATE_POWER -> state.cratePowerReady = true;
            // Only marked as pending here. The round window starts when onTimedPowerupActivated
            // sees the first timed powerup.
            case TEMPORAL_GIFT -> state.temporalGiftPending = true;
            case SODA_FOUNTAIN -> {
                state.sodaFountainReady = true;
                state.setPopupTimer(type);
            }
            case POWER_VACUUM -> {
                state.powerVacuumUntilRound = ZombieRoundManager.getCurrentRound() + ZombiesConfig.INSTANCE.gobblegumPowerVacuumRounds.get() - 1;
                state.setPopupTimer(type);
            }
            case AFTERTASTE -> {
                state.aftertasteUntilRound = ZombieRoundManager.getCurrentRound() + ZombiesConfig.INSTANCE.gobblegumAftertasteRounds.get() - 1;
                state.setPopupTimer(type);
            }
            case WONDERBAR -> {
                state.wonderbarReady = true;
                state.setPopupTimer(type);
            }
            default -> {
            }
        }
    }

    /**
     * Wipes all of the player's gum state, drops any saved Arms Grace inventory and removes every
     * status effect on the player, not only those that came from gums.
     */
    public static Result clearForTesting(ServerPlayer player) {
        if (player == null) {
            return failure("This command must be used by a player.");
        }

        clearPlayerState(player, true);
        ARMS_GRACE_RESPAWNS.remove(player.getUUID());
        player.removeAllEffects();
        return success("Your Gobblegum, timers, and Gobblegum status effects were cleared.");
    }

    /**
     * Activates the held gum when its key is pressed. Players outside a game or without a held gum
     * are ignored silently, and downed players get a message. A timed gum cannot be used again
     * while its timer runs, and a charge is spent only when activateHeld reports success, so a
     * failed activation (no target, no space, wrong item) keeps the charge.
     */
    public static void useHeld(ServerPlayer player) {
        if (player == null || !ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return;
        }
        if (ZombieSpectateHandler.isDowned(player.getUUID()) || ZombieSpectateHandler.isBledOut(player.getUUID())) {
            player.displayClientMessage(Component.literal("§cYou cannot use a Gobblegum while downed."), true);
            return;
        }

        PlayerState state = PLAYER_STATES.get(player.getUUID());
        if (state == null || state.heldType == null || state.heldActivations <= 0) {
            return;
        }

        GobblegumType original = state.heldType;
        // Example: Now You See Me with two charges cannot be stacked; the second charge becomes
        // usable only after the first timer has ended.
        if (state.hasTimer(original)) {
            player.displayClientMessage(Component.literal("§c" + original.displayName() + " is still active. Wait for it to end before activating it again."), true);
            return;
        }

        if (!activateHeld(player, state, original)) {
            return;
        }

        // Some Gobblegums, such as Flavor Hexed, replace the held entry with a new Gobblegum.
        // Charges are only decremented while the original Gobblegum is still the held one.
        if (state.heldType == original) {
            // Example: a held gum with 2 activations drops to 1 after the first use and is cleared
            // after the second.
            state.heldActivations--;
            if (state.heldActivations <= 0) {
                state.heldType = null;
                state.heldActivations = 0;
            }
        }
        syncPlayer(player);
    }

    /**
     * Picks uniformly among the powerups currently allowed to spawn. When Free Perk comes up and
     * other types exist, half the time it picks again among the rest. With four enabled types,
     * Free Perk ends up at 1/4 × 1/2 = 1/8 and each other type at 1/4 + 1/8 × 1/3 = 7/24. Returns
     * false when nothing may spawn or the drop fails.
     */
    private static boolean spawnImFeelingLuckyPowerup(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        List<PowerupManager.PowerupType> enabledPowerups = new ArrayList<>();
        for (PowerupManager.PowerupType powerupType : PowerupManager.PowerupType.values()) {
            if (PowerupManager.isGameplayPowerupSpawnAllowed(player.serverLevel(), powerupType)) {
                enabledPowerups.add(powerupType);
            }
        }

        if (enabledPowerups.isEmpty()) {
            return false;
        }

        PowerupManager.PowerupType selectedPowerup = enabledPowerups.get(player.serverLevel().random.nextInt(enabledPowerups.size()));
        // The second pick uses a list without Free Perk, so it cannot return Free Perk again.
        if (selectedPowerup == PowerupManager.PowerupType.FREE_PERK && enabledPowerups.size() > 1 && player.serverLevel().random.nextBoolean()) {
            List<PowerupManager.PowerupType> nonFreePerkPowerups = new ArrayList<>(enabledPowerups);
            nonFreePerkPowerups.remove(PowerupManager.PowerupType.FREE_PERK);
            selectedPowerup = nonFreePerkPowerups.get(player.serverLevel().random.nextInt(nonFreePerkPowerups.size()));
        }

        return PowerupManager.spawnTestDrop(player, selectedPowerup);
    }

    /**
     * Applies one activation of a held gum. Returning false means nothing was spent: useHeld keeps
     * the charge, and most failure paths tell the player why. Cases that only start a timer always
     * succeed; cases that depend on the world (spawning powerups, finding targets, checking the
     * held item) report their own failure.
     */
    private static boolean activateHeld(ServerPlayer player, PlayerState state, GobblegumType type) {
        switch (type) {
            case ALWAYS_IN_PLAIN_SIGHT -> state.setTimer(type, secondsToTicks(ZombiesConfig.INSTANCE.gobblegumInPlainSightDurationSeconds.get()));
            case SHIELDS_UP -> {
                ItemStack shield = player.getItemBySlot(EquipmentSlot.CHEST);
                // The shield must be worn in the chest slot. It is fully repaired and the
                // blocked-hit counter is reset, so the reduced-wear cycle in
                // shouldConsumeZombieShieldDurability starts again from the first hit.
                if (!shield.is(ModRegistries.ZOMBIE_SHIELD_ITEM.get())) {
                    player.displayClientMessage(Component.literal("§cYou need an equipped Zombie Shield to use Shields Up."), true);
                    return false;
                }
                shield.setDamageValue(0);
                state.shieldsUpBlockedHits = 0;
                state.setTimer(type, secondsToTicks(ZombiesConfig.INSTANCE.gobblegumShieldsUpDurationSeconds.get()));
                // Sends the repaired durability to the player's open container view.
                player.containerMenu.broadcastChanges();
            }
            case ARSENAL_ACCELERATOR -> state.setTimer(type, secondsToTicks(ZombiesConfig.INSTANCE.gobblegumArsenalAcceleratorDurationSeconds.get()));
            case STOCK_OPTION -> state.setTimer(type, secondsToTicks(ZombiesConfig.INSTANCE.gobblegumStockOptionDurationSeconds.get()));
            case TURNCOAT -> {
                if (!activateTurncoat(player)) {
                    return false;
                }
            }
            case NOW_YOU_SEE_ME -> {
                state.setTimer(type, secondsToTicks(ZombiesConfig.INSTANCE.gobblegumNowYouSeeMeDurationSeconds.get()));
                // Tags this activation so that, when several players have Now You See Me running,
                // getForcedRoundEnemyTarget chooses the most recent one.
                state.nowYouSeeMeSerial = ++activationSerial;
            }
            case RESPIN_CYCLE -> {
                // Works only while the player has a Mystery Box reward waiting. Otherwise the box
                // manager's failure message is shown and the charge is kept.
                MysteryBoxManager.Result result = MysteryBoxManager.respinSelectedReward(player);
                if (!result.success()) {
                    player.displayClientMessage(Component.literal("§c" + result.message()), true);
                    return false;
                }
            }
            case IMMOLATION_LIQUIDATION -> {
                if (!PowerupManager.spawnTestDrop(player, PowerupManager.PowerupType.FIRE_SALE)) {
                    return false;
                }
            }
            case IM_FEELING_LUCKY -> {
                if (!spawnImFeelingLuckyPowerup(player)) {
                    return false;
                }
            }
            case DEAD_OF_NUCLEAR_WINTER -> {
                if (!PowerupManager.spawnTestDrop(player, PowerupManager.PowerupType.NUKE)) {
                    return false;
                }
            }
            case IDLE_EYES -> state.setTimer(type, secondsToTicks(ZombiesConfig.INSTANCE.gobblegumIdleEyesDurationSeconds.get()));
            case FLAVOR_HEXED -> {
                // Rolls only gums of a rarity strictly above Flavor Hexed's own, using the same
                // eligibility filters as the machine.
                GobblegumType replacement = rollMachineType(player, type.rarity());
                if (replacement == null) {
                    player.displayClientMessage(Component.literal("§cNo higher-rarity Gobblegum is enabled."), true);
                    return false;
                }
                // The held slot is cleared before the replacement is applied. Afterwards useHeld
                // sees a different held type and does not spend a charge of the new gum, which
                // arrives with full charges.
                state.heldType = null;
                state.heldActivations = 0;
                activateAutomaticOrHold(player, state, replacement);
                player.sendSystemMessage(Component.literal("§dFlavor Hexed became " + replacement.displayName() + "."));
            }
            case FATAL_CONTRAPTION -> {
                if (!PowerupManager.spawnTestDrop(player, PowerupManager.PowerupType.DEATH_MACHINE)) {
                    return false;
                }
            }
            case FREE_FIRE -> state.setTimer(type, secondsToTicks(ZombiesConfig.INSTANCE.gobblegumFreeFireDurationSeconds.get()));
            case POWER_KEG -> {
                if (!PowerupManager.spawnSharedPowerupNearPlayer(player, PowerupManager.PowerupType.FULL_POWER)) {
                    return false;
                }
            }
            case EXPLOSIVE_FLOURISH -> state.setTimer(type, secondsToTicks(ZombiesConfig.INSTANCE.gobblegumExplosiveFlourishDurationSeconds.get()));
            case MODIFIED_CHAOS -> {
                state.setTimer(type, secondsToTicks(ZombiesConfig.INSTANCE.gobblegumModifiedChaosDurationSeconds.get()));
                // The timer was set on the line above, so getAatCooldownMultiplier already returns
                // the reduced factor, and cooldowns that are already running are scaled straight
                // away.
                TaczCompatibility.scaleAatCooldowns(player, getAatCooldownMultiplier(player));
            }
            case EPHEMERAL_ENHANCEMENT -> {
                if (!activateEphemeralEnhancement(player, state)) {
                    return false;
                }
            }
            case DISORDERLY_COMBAT -> {
                if (!activateDisorderlyCombat(player, state)) {
                    return false;
                }
            }
            case DEAD_DROP -> state.setTimer(type, secondsToTicks(ZombiesConfig.INSTANCE.gobblegumDeadDropDurationSeconds.get()));
            case KILL_JOY -> {
                if (!PowerupManager.spawnTestDrop(player, PowerupManager.PowerupType.INSTA_KILL)) {
                    return false;
                }
            }
            case FEAR_IN_HEADLIGHTS -> state.setTimer(type, secondsToTicks(ZombiesConfig.INSTANCE.gobblegumFearInHeadlightsDurationSeconds.get()));
            // Always counts as used, even when the wolf could not be created or added to the
            // level.
            case HELPING_HOUND -> spawnHelpingHound(player.serverLevel(), player);
            case NOWHERE_BUT_THERE -> {
                if (!reviveRandomDownedPlayer(player)) {
                    return false;
                }
            }
            case BULLET_BOOST -> {
                ItemStack weapon = player.getMainHandItem();
                if (!TaczCompatibility.isTaczGun(weapon)) {
                    player.displayClientMessage(Component.literal("§cHold a TaCZ gun to use Bullet Boost."), true);
                    return false;
                }
                // Rolls again until the result differs from the current type, so a gun that
                // already has an ammo type gets a different one. With a single type the loop runs
                // once.
                TwoByTwoModelBlock.AlternateAmmoType current = TwoByTwoModelBlock.getAlternateAmmoType(weapon);
                TwoByTwoModelBlock.AlternateAmmoType[] types = TwoByTwoModelBlock.AlternateAmmoType.values();
                TwoByTwoModelBlock.AlternateAmmoType selected;
                do {
                    selected = types[player.serverLevel().random.nextInt(types.length)];
                } while (types.length > 1 && selected == current);
                if (!TwoByTwoModelBlock.applyAlternateAmmoType(player, weapon, selected)) {
                    return false;
                }
                player.displayClientMessage(Component.literal("§dBullet Boost " + (current == null ? "applied " : "rerolled to ") + selected.displayName() + "."), true);
            }
            case EXTRA_CREDIT -> {
                if (!PowerupManager.spawnPersonalBonusPoints(player, ZombiesConfig.INSTANCE.gobblegumExtraCreditPoints.get())) {
                    return false;
                }
            }
            case CACHE_BACK -> {
                if (!PowerupManager.spawnTestDrop(player, PowerupManager.PowerupType.MAX_AMMO)) {
                    return false;
                }
            }
            case ON_THE_HOUSE -> {
                if (!PowerupManager.spawnSharedPowerupNearPlayer(player, PowerupManager.PowerupType.FREE_PERK)) {
                    return false;
                }
            }
            case POWER_VACUUM -> state.powerVacuumUntilRound = ZombieRoundManager.getCurrentRound() + ZombiesConfig.INSTANCE.gobblegumPowerVacuumRounds.get() - 1;
            case HEAD_DRAMA -> state.setTimer(type, secondsToTicks(ZombiesConfig.INSTANCE.gobblegumHeadDramaDurationSeconds.get()));
            case PROFIT_SHARING -> {
                state.setTimer(type, secondsToTicks(ZombiesConfig.INSTANCE.gobblegumProfitSharingDurationSeconds.get()));
                // Baselines are reset on activation, so points gained before the gum are not
                // shared as new earnings on the first scan.
                rebuildProfitSharingBaselines(player.serverLevel());
            }
            case REIGN_DROPS -> {
                List<PowerupManager.PowerupType> enabledPowerups = new ArrayList<>();
                for (PowerupManager.PowerupType powerupType : PowerupManager.PowerupType.values()) {
                    if (PowerupManager.isGameplayPowerupSpawnAllowed(player.serverLevel(), powerupType)) {
                        enabledPowerups.add(powerupType);
                    }
                }
                boolean spawnedAnyPowerup = false;
                double spacingRadius = ZombiesConfig.INSTANCE.gobblegumReignDropsSpacingRadius.get();
                for (int index = 0; index < enabledPowerups.size(); index++) {
                    // Spreads the drops evenly on a circle around the player. For example, 6
                    // enabled powerups sit 60 degrees apart at the configured radius.
                    double angle = Math.PI * 2.0D * index / Math.max(1, enabledPowerups.size());
                    Vec3 requestedPosition = player.position().add(Math.cos(angle) * spacingRadius, 0.0D, Math.sin(angle) * spacingRadius);
                    if (PowerupManager.spawnTestDrop(player, enabledPowerups.get(index), requestedPosition)) {
                        spawnedAnyPowerup = true;
                    }
                }
                // Counts as used if at least one drop spawned.
                if (!spawnedAnyPowerup) {
                    return false;
                }
            }
            case PERKAHOLIC -> ZombiePerkManager.grantAllPerksIgnoringLimit(player);
            case PHOENIX_UP -> {
                if (!reviveAllDownedPlayers(player)) {
                    return false;
                }
            }
            case GIFT_CARD -> {
                int giftCardPoints = ZombiesConfig.INSTANCE.gobblegumGiftCardPoints.get();
                // Added silently, then the Double Points and Profit Sharing baselines are reset,
                // so those effects do not treat the gift as earned points. The popup and the HUD
                // sync then show the amount explicitly.
                ZombiePlayerStats.addPointsSilent(player, giftCardPoints);
                PowerupManager.resetDoublePointsBaseline(player);
                rebuildProfitSharingBaselines(player.serverLevel());
                PacketDistributor.sendToPlayer(player, new ZombiePointPopupPayload("+" + giftCardPoints + " Gift Card"));
                ZombieRoundManager.syncHud(player.serverLevel());
            }
            case NEAR_DEATH_EXPERIENCE -> {
                // At least one revive even if the config is lower. The timer and the revive count
                // both limit the effect, and whichever runs out first ends it.
                state.nearDeathRevivesRemaining = Math.max(1, ZombiesConfig.INSTANCE.gobblegumNearDeathExperienceMaxRevives.get());
                state.setTimer(type, secondsToTicks(ZombiesConfig.INSTANCE.gobblegumNearDeathExperienceDurationSeconds.get()));
            }
            case WHOS_KEEPING_SCORE -> {
                if (!PowerupManager.spawnTestDrop(player, PowerupManager.PowerupType.DOUBLE_POINTS)) {
                    return false;
                }
            }
            // Types with no held behavior, including automatic ones, fail here, so no charge is
            // spent.
            default -> {
                return false;
            }
        }

        return true;
    }

    /**
     * Used by Flavor Hexed so its replacement behaves as if newly granted: automatic gums take
     * effect now, and others become the held gum with fresh charges.
     */
    private static void activateAutomaticOrHold(ServerPlayer player, PlayerState state, GobblegumType type) {
        if (type.automatic()) {
            activateAutomatic(player, state, type);
            return;
        }
        state.heldType = type;
        state.heldActivations = configuredActivations(type);
    }

    public static boolean isAlwaysInPlainSight(UUID playerId) {
        return hasTimer(playerId, GobblegumType.ALWAYS_IN_PLAIN_SIGHT);
    }

    /**
     * Returns the configured multiplier while Coagulant runs, and 1 otherwise or for a null
     * player.
     */
    public static int getBleedoutMultiplier(ServerPlayer player) {
        return player != null && hasTimer(player.getUUID(), GobblegumType.COAGULANT)
                ? ZombiesConfig.INSTANCE.gobblegumCoagulantBleedoutMultiplier.get() : 1;
    }

    /**
     * Applies only to Insta-Kill, Fire Sale, Double Points and Infinite Ammo. While Temporal Gift
     * is pending or inside its round window it returns the configured multiplier (at least 1);
     * otherwise it returns 1.
     */
    public static int getTimedPowerupDurationMultiplier(ServerPlayer player, PowerupManager.PowerupType type) {
        if (player == null || !isTimedPowerup(type)) {
            return 1;
        }

        PlayerState state = PLAYER_STATES.get(player.getUUID());
        if (state == null) {
            return 1;
        }

        int round = ZombieRoundManager.getCurrentRound();
        // A pending Temporal Gift already counts, so the very powerup that starts the window
        // through onTimedPowerupActivated is lengthened too.
        boolean temporalGiftActive = state.temporalGiftPending || (round > 0 && state.temporalGiftActiveUntilRound >= round);
        if (!temporalGiftActive) {
            return 1;
        }

        return Math.max(1, ZombiesConfig.INSTANCE.gobblegumTemporalGiftDurationMultiplier.get());
    }

    public static boolean shouldDoublePowerupDuration(ServerPlayer player, PowerupManager.PowerupType type) {
        return getTimedPowerupDurationMultiplier(player, type) > 1;
    }

    /**
     * Called when a timed powerup starts, and turns a pending Temporal Gift into a round window.
     * Example: with 2 configured rounds and the first powerup in round 7, the gift stays active
     * through round 8.
     */
    public static void onTimedPowerupActivated(ServerPlayer player) {
        if (player == null) {
            return;
        }

        PlayerState state = PLAYER_STATES.get(player.getUUID());
        if (state == null || !state.temporalGiftPending) {
            return;
        }

        int activeRounds = Math.max(1, ZombiesConfig.INSTANCE.gobblegumTemporalGiftRounds.get());
        state.temporalGiftPending = false;
        state.temporalGiftActiveUntilRound = ZombieRoundManager.getCurrentRound() + activeRounds - 1;
        syncPlayer(player);
    }

    private static boolean isTimedPowerup(PowerupManager.PowerupType type) {
        return type == PowerupManager.PowerupType.INSTA_KILL
                || type == PowerupManager.PowerupType.FIRE_SALE
                || type == PowerupManager.PowerupType.DOUBLE_POINTS
                || type == PowerupManager.PowerupType.INFINITE_AMMO;
    }

    /**
     * While Lucky Crit's window covers the current round, the chance is replaced by its option's
     * (60% by default), even when the normal chance is higher.
     */
    public static float getAlternateAmmoTriggerChance(ServerPlayer player, float normalChance) {
        if (player == null) {
            return normalChance;
        }

        PlayerState state = PLAYER_STATES.get(player.getUUID());
        int currentRound = ZombieRoundManager.getCurrentRound();
        // Outside the window the caller's chance is returned unchanged. Inside it, the configured
        // percent is divided by 100, so 45 becomes 0.45.
        return state != null && currentRound > 0 && state.luckyCritUntilRound >= currentRound
                ? ZombiesConfig.INSTANCE.gobblegumLuckyCritChancePercent.get().floatValue() / 100.0F : normalChance;
    }

    public static boolean isWonderbarReady(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        PlayerState state = PLAYER_STATES.get(player.getUUID());
        return state != null && state.wonderbarReady;
    }

    /**
     * Clears the readied Wonderbar once a box reward has used it. If it was not ready, nothing
     * changes and nothing is synced.
     */
    public static void consumeWonderbar(ServerPlayer player) {
        if (player == null) {
            return;
        }

        PlayerState state = PLAYER_STATES.get(player.getUUID());
        if (state != null && state.wonderbarReady) {
            state.wonderbarReady = false;
            syncPlayer(player);
        }
    }

    /**
     * Global check: if any player's Power Vacuum window covers the current round, the answer is
     * true, so one player's gum affects drops for everyone.
     */
    public static boolean isPowerVacuumActive() {
        int round = ZombieRoundManager.getCurrentRound();
        for (PlayerState state : PLAYER_STATES.values()) {
            if (state.powerVacuumUntilRound >= round && round > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overload without a collector. ZombieLobbyManager.isTeamRecipient receives null as the
     * collector id and decides which players count.
     */
    public static ServerPlayer consumeTacticalDiffusion(ServerLevel level) {
        return consumeTacticalDiffusion(level, null);
    }

    /**
     * Finds the first joined player who is a team recipient for the collector, has Tactical
     * Diffusion ready and is online. It disarms that player's gum and returns them. null means no
     * Tactical Diffusion applies. At most one player's gum is used per call.
     */
    public static ServerPlayer consumeTacticalDiffusion(ServerLevel level, ServerPlayer collector) {
        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            if (!ZombieLobbyManager.isTeamRecipient(collector == null ? null : collector.getUUID(), playerId)) {
                continue;
            }
            PlayerState state = PLAYER_STATES.get(playerId);
            if (state == null || !state.tacticalDiffusionReady) {
                continue;
            }
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player == null) {
                continue;
            }
            state.tacticalDiffusionReady = false;
            syncPlayer(player);
            return player;
        }
        return null;
    }

    public static boolean hasWallPowerReady(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        PlayerState state = PLAYER_STATES.get(player.getUUID());
        return state != null && state.wallPowerReady;
    }

    /**
     * Clears Wall Power after the upgraded wall purchase has used it. It syncs only when the flag
     * was actually set.
     */
    public static void consumeWallPower(ServerPlayer player) {
        if (player == null) {
            return;
        }
        PlayerState state = PLAYER_STATES.get(player.getUUID());
        if (state != null && state.wallPowerReady) {
            state.wallPowerReady = false;
            syncPlayer(player);
        }
    }

    public static boolean hasCratePowerReady(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        PlayerState state = PLAYER_STATES.get(player.getUUID());
        return state != null && state.cratePowerReady;
    }

    /**
     * Clears Crate Power after the upgraded box weapon has been taken. It syncs only when the flag
     * was actually set.
     */
    public static void consumeCratePower(ServerPlayer player) {
        if (player == null) {
            return;
        }
        PlayerState state = PLAYER_STATES.get(player.getUUID());
        if (state != null && state.cratePowerReady) {
            state.cratePowerReady = false;
            syncPlayer(player);
        }
    }

    /**
     * While Shields Up runs, only every third (by default) blocked hit consumes durability (hits 3,
     * 6, 9, ...), which makes the shield three times as durable. Without a state or the timer, every hit
     * consumes durability.
     */
    public static boolean shouldConsumeZombieShieldDurability(ServerPlayer player) {
        if (player == null) {
            return true;
        }
        PlayerState state = PLAYER_STATES.get(player.getUUID());
        if (state == null || !state.hasTimer(GobblegumType.SHIELDS_UP)) {
            return true;
        }
        // The counter advances only while the timer runs, and it resets on each Shields Up
        // activation. A configured multiplier of 1 makes every hit consume durability.
        state.shieldsUpBlockedHits++;
        return state.shieldsUpBlockedHits % ZombiesConfig.INSTANCE.gobblegumShieldsUpDurabilityMultiplier.get() == 0;
    }

    /**
     * Unquenchable lets one purchase ignore the perk limit. The purchase code is expected to call
     * consumeUnquenchable afterwards, otherwise the allowance stays.
     */
    public static boolean canBuyPerkOverLimit(ServerPlayer player) {
        PlayerState state = player == null ? null : PLAYER_STATES.get(player.getUUID());
        return state != null && state.unquenchableReady;
    }

    public static void consumeUnquenchable(ServerPlayer player) {
        PlayerState state = player == null ? null : PLAYER_STATES.get(player.getUUID());
        if (state != null && state.unquenchableReady) {
            state.unquenchableReady = false;
            syncPlayer(player);
        }
    }

    /**
     * Any perk purchase consumes Soda Fountain and grants its bonus perks (one random missing perk by
     * default) past the limit.
     */
    public static void onPerkPurchased(ServerPlayer player, ZombiePerkManager.PerkType purchasedType) {
        PlayerState state = player == null ? null : PLAYER_STATES.get(player.getUUID());
        if (state != null && state.sodaFountainReady) {
            state.sodaFountainReady = false;
            // Each bonus perk is a separate random pick among missing perks. A configured count of
            // 0 grants none but still uses up the gum.
            for (int perk = 0; perk < ZombiesConfig.INSTANCE.gobblegumSodaFountainBonusPerks.get(); perk++) {
                ZombiePerkManager.grantRandomMissingPerkIgnoringLimit(player);
            }
            syncPlayer(player);
        }
    }

    /**
     * Aftertaste check. The window must reach the current round, and the round must be positive.
     */
    public static boolean shouldPreservePerksOnDown(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        PlayerState state = PLAYER_STATES.get(player.getUUID());
        int round = ZombieRoundManager.getCurrentRound();
        return state != null && state.aftertasteUntilRound >= round && round > 0;
    }

    public static boolean isHeadDramaActive(ServerPlayer player) {
        return player != null && hasTimer(player.getUUID(), GobblegumType.HEAD_DRAMA);
    }

    public static boolean isFreeFireActive(ServerPlayer player) {
        return player != null && hasTimer(player.getUUID(), GobblegumType.FREE_FIRE);
    }

    public static boolean isStockOptionActive(ServerPlayer player) {
        return player != null && hasTimer(player.getUUID(), GobblegumType.STOCK_OPTION);
    }

    /**
     * At least 1 while Arsenal Accelerator runs, so it can only speed up recharging.
     */
    public static double getFieldUpgradeRechargeMultiplier(ServerPlayer player) {
        return player != null && hasTimer(player.getUUID(), GobblegumType.ARSENAL_ACCELERATOR)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.gobblegumArsenalAcceleratorRechargeMultiplier.get())
                : 1.0D;
    }

    /**
     * Clamped between 0.01 and 1, so Modified Chaos can only shorten cooldowns and never cuts them
     * to zero.
     */
    public static double getAatCooldownMultiplier(ServerPlayer player) {
        return player != null && hasTimer(player.getUUID(), GobblegumType.MODIFIED_CHAOS)
                ? Math.max(0.01D, Math.min(1.0D, ZombiesConfig.INSTANCE.gobblegumModifiedChaosCooldownMultiplier.get()))
                : 1.0D;
    }

    /**
     * At least 1 while Dead Drop runs, so it can never lower the salvage chance.
     */
    public static double getSalvageDropChanceMultiplier(ServerPlayer player) {
        return player != null && hasTimer(player.getUUID(), GobblegumType.DEAD_DROP)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.gobblegumDeadDropSalvageMultiplier.get())
                : 1.0D;
    }

    /**
     * Explosive Flourish: on reload, damages round enemies within a sphere around the player,
     * scaled by how empty the magazine was. Example: base 10, max multiplier 3 and 6 of 30 rounds
     * loaded give an empty fraction of 0.8 and damage of 10 × (1 + 0.8 × 2) = 26. A second reload
     * event in the same tick is ignored.
     */
    public static void onWeaponReload(ServerPlayer player, ItemStack weapon, int loadedAmmo, int magazineCapacity) {
        if (player == null || !hasTimer(player.getUUID(), GobblegumType.EXPLOSIVE_FLOURISH)) {
            return;
        }
        PlayerState state = PLAYER_STATES.get(player.getUUID());
        if (state == null) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        if (state.lastExplosiveFlourishReloadTick == now) {
            return;
        }
        state.lastExplosiveFlourishReloadTick = now;

        // Capacity is at least 1 to avoid dividing by zero, and the fraction is clamped so an
        // overfilled magazine counts as full and gives base damage.
        int capacity = Math.max(1, magazineCapacity);
        double emptyFraction = 1.0D - Math.max(0.0D, Math.min(1.0D, loadedAmmo / (double) capacity));
        double maxMultiplier = Math.max(1.0D, ZombiesConfig.INSTANCE.gobblegumExplosiveFlourishMaxDamageMultiplier.get());
        float damage = (float) (Math.max(0.0D, ZombiesConfig.INSTANCE.gobblegumExplosiveFlourishBaseDamage.get())
                * (1.0D + emptyFraction * (maxMultiplier - 1.0D)));
        double radius = Math.max(0.5D, ZombiesConfig.INSTANCE.gobblegumExplosiveFlourishRadius.get());

        // The box query is widened by the radius, then the squared-distance check keeps only
        // enemies inside the sphere.
        AABB area = player.getBoundingBox().inflate(radius);
        for (LivingEntity enemy : player.serverLevel().getEntitiesOfClass(LivingEntity.class, area, GobblegumManager::isRoundEnemy)) {
            if (enemy.isAlive() && enemy.distanceToSqr(player) <= radius * radius) {
                enemy.hurt(player.serverLevel().damageSources().playerAttack(player), damage);
            }
        }
        player.serverLevel().sendParticles(ParticleTypes.EXPLOSION,
                player.getX(), player.getY() + 0.8D, player.getZ(), 8, radius * 0.35D, 0.6D, radius * 0.35D, 0.02D);
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Near Death Experience: each time the holder revives a teammate, the revived player's perks
     * from their last down are restored and one revive is used. When the count reaches zero the
     * timer is removed early and the gum ends.
     */
    public static void onTeammateRevived(ServerPlayer reviver, ServerPlayer revived) {
        if (reviver == null || revived == null || !ZombieLobbyManager.sameTeam(reviver.getUUID(), revived.getUUID())) {
            return;
        }
        PlayerState state = PLAYER_STATES.get(reviver.getUUID());
        if (state == null || !state.hasTimer(GobblegumType.NEAR_DEATH_EXPERIENCE) || state.nearDeathRevivesRemaining <= 0) {
            return;
        }
        ZombiePerkManager.restoreLastDownedPerks(revived);
        state.nearDeathRevivesRemaining--;
        if (state.nearDeathRevivesRemaining <= 0) {
            state.timers.remove(GobblegumType.NEAR_DEATH_EXPERIENCE);
        }
        syncPlayer(reviver);
    }

    /**
     * Turns the nearest eligible round enemies within the radius, up to the maximum, and skips
     * enemies already turned by an alternate ammo effect. It succeeds only if at least one enemy
     * was turned, so an empty area keeps the charge.
     */
    private static boolean activateTurncoat(ServerPlayer player) {
        double radius = Math.max(1.0D, ZombiesConfig.INSTANCE.gobblegumTurncoatRadius.get());
        int maximum = Math.max(1, ZombiesConfig.INSTANCE.gobblegumTurncoatMaxZombies.get());
        int duration = secondsToTicks(ZombiesConfig.INSTANCE.gobblegumTurncoatDurationSeconds.get());
        List<LivingEntity> candidates = new ArrayList<>();
        for (LivingEntity enemy : ZombieRoundManager.getActiveRoundEnemiesSnapshot(player.serverLevel())) {
            if (enemy == null || !enemy.isAlive() || TaczCompatibility.isAlternateAmmoTurned(enemy)) {
                continue;
            }
            if (enemy.distanceToSqr(player) > radius * radius) {
                continue;
            }
            candidates.add(enemy);
        }
        // Sorting by squared distance means that, with more candidates than the maximum, the
        // closest ones are turned. An enemy that refuses to turn does not use up a place.
        candidates.sort((first, second) -> Double.compare(first.distanceToSqr(player), second.distanceToSqr(player)));
        int turned = 0;
        for (LivingEntity enemy : candidates) {
            if (turned >= maximum) {
                break;
            }
            if (TaczCompatibility.triggerTurncoat(player, enemy, duration)) {
                turned++;
            }
        }
        if (turned <= 0) {
            player.displayClientMessage(Component.literal("§cNo nearby round zombies can be turned."), true);
            return false;
        }
        return true;
    }

    /**
     * Raises the held TaCZ gun to the configured Pack-a-Punch level, clamped to 1 to 3, for a
     * limited time. The weapon's id and old level are stored so restoreEphemeralEnhancement can
     * undo it. A gun already at or above the target level is refused.
     */
    private static boolean activateEphemeralEnhancement(ServerPlayer player, PlayerState state) {
        ItemStack weapon = player.getMainHandItem();
        if (!TaczCompatibility.isTaczGun(weapon)) {
            player.displayClientMessage(Component.literal("§cHold a TaCZ gun to use Ephemeral Enhancement."), true);
            return false;
        }
        int targetLevel = Math.max(1, Math.min(3, ZombiesConfig.INSTANCE.gobblegumEphemeralEnhancementPackLevel.get()));
        int currentLevel = TwoByTwoModelBlock.getPackAPunchLevel(weapon);
        if (currentLevel >= targetLevel) {
            player.displayClientMessage(Component.literal("§cThat gun is already Pack-a-Punch " + targetLevel + " or higher."), true);
            return false;
        }
        // A stable id is stored instead of a slot, so the gun can be found again after it moves
        // within the inventory.
        UUID id = TwoByTwoModelBlock.ensureAlternateAmmoWeaponId(weapon);
        state.ephemeralWeaponId = id;
        state.ephemeralOriginalPackLevel = currentLevel;
        TwoByTwoModelBlock.setPackAPunchLevel(weapon, targetLevel);
        TaczCompatibility.applyPackAPunchMagazineUpgrade(weapon);
        state.setTimer(GobblegumType.EPHEMERAL_ENHANCEMENT,
                secondsToTicks(ZombiesConfig.INSTANCE.gobblegumEphemeralEnhancementDurationSeconds.get()));
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        return true;
    }

    /**
     * Undoes Ephemeral Enhancement by finding the gun by id in the main inventory. If the gun is
     * gone, the stored data is still cleared, so the effect is not undone twice.
     */
    private static void restoreEphemeralEnhancement(ServerPlayer player, PlayerState state) {
        if (player == null || state == null || state.ephemeralWeaponId == null) {
            return;
        }
        ItemStack weapon = findWeaponByGobblegumId(player, state.ephemeralWeaponId);
        if (!weapon.isEmpty()) {
            // The magazine is refreshed after the level is restored, so its size follows the
            // restored level.
            TwoByTwoModelBlock.setPackAPunchLevel(weapon, Math.max(0, state.ephemeralOriginalPackLevel));
            TaczCompatibility.refreshPackAPunchMagazineForCurrentLevel(weapon);
        }
        state.ephemeralWeaponId = null;
        state.ephemeralOriginalPackLevel = -1;
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Searches only the first 36 slots, the hotbar and main storage, not armor or offhand.
     */
    private static ItemStack findWeaponByGobblegumId(ServerPlayer player, UUID weaponId) {
        if (player == null || weaponId == null) {
            return ItemStack.EMPTY;
        }
        int limit = Math.min(36, player.getInventory().getContainerSize());
        for (int slot = 0; slot < limit; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            UUID id = TwoByTwoModelBlock.getAlternateAmmoWeaponId(stack).orElse(null);
            if (weaponId.equals(id)) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Same search as findWeaponByGobblegumId, but it returns the slot index, or -1 when the weapon
     * is not there.
     */
    private static int findWeaponSlotByGobblegumId(ServerPlayer player, UUID weaponId) {
        if (player == null || weaponId == null) {
            return -1;
        }
        int limit = Math.min(36, player.getInventory().getContainerSize());
        for (int slot = 0; slot < limit; slot++) {
            UUID id = TwoByTwoModelBlock.getAlternateAmmoWeaponId(player.getInventory().getItem(slot)).orElse(null);
            if (weaponId.equals(id)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * First empty slot among the first 36, or -1 when all are full.
     */
    private static int findEmptyInventorySlot(ServerPlayer player) {
        int limit = Math.min(36, player.getInventory().getContainerSize());
        for (int slot = 0; slot < limit; slot++) {
            if (player.getInventory().getItem(slot).isEmpty()) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Highest Pack-a-Punch level in the main inventory, ignoring the stack with the given id so
     * the Disorderly Combat weapon does not inherit from itself.
     */
    private static int inheritedPackLevel(ServerPlayer player, UUID ignoreId) {
        int best = 0;
        int limit = Math.min(36, player.getInventory().getContainerSize());
        for (int slot = 0; slot < limit; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            UUID id = TwoByTwoModelBlock.getAlternateAmmoWeaponId(stack).orElse(null);
            if (ignoreId == null || !ignoreId.equals(id)) {
                best = Math.max(best, TwoByTwoModelBlock.getPackAPunchLevel(stack));
            }
        }
        return best;
    }

    /**
     * First alternate ammo type found in slot order, ignoring the given id. Lower slots, starting
     * with the hotbar, take precedence.
     */
    private static TwoByTwoModelBlock.AlternateAmmoType inheritedAat(ServerPlayer player, UUID ignoreId) {
        int limit = Math.min(36, player.getInventory().getContainerSize());
        for (int slot = 0; slot < limit; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            UUID id = TwoByTwoModelBlock.getAlternateAmmoWeaponId(stack).orElse(null);
            if (ignoreId != null && ignoreId.equals(id)) {
                continue;
            }
            TwoByTwoModelBlock.AlternateAmmoType type = TwoByTwoModelBlock.getAlternateAmmoType(stack);
            if (type != null) {
                return type;
            }
        }
        return null;
    }

    /**
     * Reserves an empty slot, starts the timer and places the first weapon. If no weapon can be
     * made, the timer and the slot are reset and false is returned, so useHeld keeps the charge.
     */
    private static boolean activateDisorderlyCombat(ServerPlayer player, PlayerState state) {
        int slot = findEmptyInventorySlot(player);
        if (slot < 0) {
            player.displayClientMessage(Component.literal("§cYou need one empty inventory slot for Disorderly Combat."), true);
            return false;
        }
        state.disorderlySlot = slot;
        state.setTimer(GobblegumType.DISORDERLY_COMBAT,
                secondsToTicks(ZombiesConfig.INSTANCE.gobblegumDisorderlyCombatDurationSeconds.get()));
        if (!swapDisorderlyWeapon(player, state)) {
            state.timers.remove(GobblegumType.DISORDERLY_COMBAT);
            state.disorderlySlot = -1;
            return false;
        }
        // Example: with a 10 second interval, the next swap is due 200 ticks from now.
        state.disorderlyNextSwapTick = player.serverLevel().getGameTime()
                + secondsToTicks(ZombiesConfig.INSTANCE.gobblegumDisorderlyCombatSwapIntervalSeconds.get());
        return true;
    }

    /**
     * Replaces the bonus weapon in place. It finds the slot by the stored id (or the reserved slot
     * on the first swap) and falls back to any empty slot. It then makes a random configured
     * weapon, trying up to 8 times for one different from the current one, applies inherited
     * upgrades, fills its ammo and stores its id.
     */
    private static boolean swapDisorderlyWeapon(ServerPlayer player, PlayerState state) {
        int slot = state.disorderlyWeaponId == null ? state.disorderlySlot : findWeaponSlotByGobblegumId(player, state.disorderlyWeaponId);
        if (slot < 0 || slot >= Math.min(36, player.getInventory().getContainerSize())) {
            slot = findEmptyInventorySlot(player);
        }
        if (slot < 0) {
            return false;
        }
        // A copy of what is in the slot now, used only to compare gun types with each candidate.
        ItemStack previous = player.getInventory().getItem(slot).copy();
        int inheritedPack = inheritedPackLevel(player, state.disorderlyWeaponId);
        TwoByTwoModelBlock.AlternateAmmoType inheritedAat = inheritedAat(player, state.disorderlyWeaponId);

        ItemStack weapon = ItemStack.EMPTY;
        // If all 8 tries give the same gun, the last one is used anyway. Only empty results leave
        // the weapon empty.
        for (int attempt = 0; attempt < 8; attempt++) {
            ItemStack candidate = MysteryBoxManager.createRandomConfiguredWeaponForGobblegum(player);
            if (candidate.isEmpty()) {
                continue;
            }
            boolean same = !previous.isEmpty()
                    && (TaczCompatibility.isSameGunType(previous, candidate)
                    || (!TaczCompatibility.isTaczGun(previous) && !TaczCompatibility.isTaczGun(candidate) && previous.is(candidate.getItem())));
            weapon = candidate;
            if (!same) {
                break;
            }
        }
        if (weapon.isEmpty()) {
            player.displayClientMessage(Component.literal("§cDisorderly Combat could not find a configured Mystery Box weapon."), true);
            return false;
        }

        // Inherited from the best other weapon in the inventory, so the bonus weapon matches, and
        // never exceeds, the player's own Pack-a-Punch level.
        if (inheritedPack > 0) {
            TwoByTwoModelBlock.setPackAPunchLevel(weapon, inheritedPack);
            if (TaczCompatibility.isTaczGun(weapon)) {
                TaczCompatibility.applyPackAPunchMagazineUpgrade(weapon);
            }
        }
        // Map-defined Wonder Weapons do not receive the inherited ammo type.
        if (inheritedAat != null && !MysteryBoxManager.isDefinedWonderWeapon(player, weapon)) {
            TwoByTwoModelBlock.applyAlternateAmmoType(player, weapon, inheritedAat);
        }
        ZombieWeaponAmmoManager.prepareGrantedWeaponWithMaxAmmo(player, weapon, true);
        state.disorderlyWeaponId = TwoByTwoModelBlock.ensureAlternateAmmoWeaponId(weapon);
        state.disorderlySlot = slot;
        player.getInventory().setItem(slot, weapon);
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        // A refresh is scheduled when the new gun lands in the selected hotbar slot, so the gun in
        // hand updates for the player.
        if (slot == player.getInventory().selected && TaczCompatibility.isTaczGun(weapon)) {
            ZombieWeaponAmmoManager.scheduleHeldTaczGunRefresh(player);
        }
        return true;
    }

    /**
     * Clears the slot that holds the bonus weapon, found by id, and resets all Disorderly Combat
     * fields. A weapon moved out of the main inventory is not found and stays where it is.
     */
    private static void removeDisorderlyWeapon(ServerPlayer player, PlayerState state) {
        if (player == null || state == null) {
            return;
        }
        int slot = findWeaponSlotByGobblegumId(player, state.disorderlyWeaponId);
        if (slot >= 0) {
            player.getInventory().setItem(slot, ItemStack.EMPTY);
        }
        state.disorderlyWeaponId = null;
        state.disorderlySlot = -1;
        state.disorderlyNextSwapTick = 0L;
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Handles bleeding out. If Arms Grace was armed, the whole inventory is saved for
     * restoreArmsGraceInventory. With Impatient uses left, every other effect is cleared but those
     * uses are kept, so tryTriggerImpatientRespawn can still fire; without them the whole state is
     * removed. Returns whether Arms Grace saved the inventory.
     */
    public static boolean onPlayerFullDeath(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        PlayerState state = PLAYER_STATES.get(player.getUUID());
        boolean armsGrace = state != null && state.armsGraceArmed;
        if (armsGrace) {
            // Taken before the temporary weapon handling below, so the snapshot records the
            // inventory exactly as it was at death.
            ARMS_GRACE_RESPAWNS.put(player.getUUID(), InventorySnapshot.capture(player));
        }

        int impatientUses = state == null ? 0 : state.impatientUses;
        if (state != null && impatientUses > 0) {
            restoreEphemeralEnhancement(player, state);
            removeDisorderlyWeapon(player, state);
            state.clearGameplay();
            state.impatientUses = impatientUses;
            syncPlayer(player);
        } else {
            clearPlayerState(player, true);
        }
        // Every status effect is removed on a full death in both branches.
        player.removeAllEffects();
        return armsGrace;
    }

    /**
     * Removes the saved snapshot while reading it, so it can be restored only once.
     */
    public static boolean restoreArmsGraceInventory(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        InventorySnapshot snapshot = ARMS_GRACE_RESPAWNS.remove(player.getUUID());
        if (snapshot == null) {
            return false;
        }
        snapshot.restore(player);
        return true;
    }

    /**
     * Respawns a bled-out player early once the round has at most the configured number of enemies
     * left, spending one Impatient use. Example: with a threshold of 3, it fires when 3 or fewer
     * remain. tickPlayerStates calls it every tick, so it fires as soon as the count drops low
     * enough.
     */
    public static boolean tryTriggerImpatientRespawn(ServerPlayer player) {
        if (player == null || !ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())
                || !ZombieSpectateHandler.isBledOut(player.getUUID())
                || ZombieRoundManager.getCurrentRound() <= 0) {
            return false;
        }
        PlayerState state = PLAYER_STATES.get(player.getUUID());
        if (state == null || state.impatientUses <= 0) {
            return false;
        }
        // A negative setting is clamped to 0, which means it fires only when no enemies remain.
        int threshold = Math.max(0, ZombiesConfig.INSTANCE.gobblegumImpatientRemainingEnemies.get());
        if (ZombieRoundManager.getZombiesRemaining() > threshold) {
            return false;
        }

        state.impatientUses--;
        ZombieSpectateHandler.respawnBledOutEarly(player);
        syncPlayer(player);
        return true;
    }

    /**
     * Runs at high priority, so damage is changed or cancelled before normal-priority handlers see
     * it. Helping Hounds take no damage. For a player hit by a round enemy, the hit is cancelled
     * under In Plain Sight or when the enemy is frozen, and otherwise may set off Burned Out. For
     * a round enemy hit by a player, directly or by projectile, Sword Flay multiplies melee damage
     * and Pop Shocks raises it and starts a chain.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Zero or negative amounts are ignored.
        if (event.getAmount() <= 0.0F) {
            return;
        }

        if (isFriendlyHelpingHound(event.getEntity())) {
            event.setCanceled(true);
            return;
        }

        if (event.getEntity() instanceof ServerPlayer player) {
            Entity attacker = event.getSource().getEntity();
            if (attacker instanceof LivingEntity living && isRoundEnemy(living)) {
                // Frozen enemies are those listed in CONTROLLED_ENEMIES, so a frozen zombie cannot
                // hurt players even if its attack lands.
                if (isAlwaysInPlainSight(player.getUUID()) || CONTROLLED_ENEMIES.contains(living.getUUID())) {
                    event.setCanceled(true);
                } else {
                    triggerBurnedOut(player);
                }
            }
            // Player victims stop here whatever the attacker was.
            return;
        }

        if (!(event.getEntity() instanceof LivingEntity victim) || !isRoundEnemy(victim)) {
            return;
        }

        ServerPlayer resolved = resolvePlayer(event.getSource());
        if (resolved == null) {
            return;
        }
        PlayerState state = PLAYER_STATES.get(resolved.getUUID());
        if (state == null) {
            return;
        }
        // Skipped while this player's Burned Out blast is dealing damage.
        if (BURNED_OUT_DAMAGE_GUARD.contains(resolved.getUUID())) {
            return;
        }

        // A hit counts as melee when its damage type is player attack, or when the player is both
        // the source and the direct entity. Projectile hits fail both tests. Burned Out and Pop
        // Shocks chain hits also use player-attack damage, which is why both guard sets are
        // checked.
        boolean directMelee = event.getSource().is(DamageTypes.PLAYER_ATTACK)
                || event.getSource().getEntity() == resolved && event.getSource().getDirectEntity() == resolved;
        if (directMelee && state.hasTimer(GobblegumType.SWORD_FLAY)) {
            // This multiplies by the option (5 by default), so a 7-damage swing deals 35.
            event.setAmount(event.getAmount() * ZombiesConfig.INSTANCE.gobblegumSwordFlayDamageMultiplier.get().floatValue());
        }

        if (directMelee && state.popShockUses > 0 && !POP_SHOCK_CHAIN_GUARD.contains(resolved.getUUID())) {
            state.popShockUses--;
            // The hit deals at least the Pop Shocks damage, and a stronger swing keeps its own
            // amount. One use is spent per melee hit, even if Sword Flay already raised the
            // damage.
            event.setAmount(Math.max(event.getAmount(), ZombiesConfig.INSTANCE.gobblegumPopShocksDamage.get().floatValue()));
            triggerPopShockChain(resolved, victim);
            syncPlayer(resolved);
        }
    }

    /**
     * Spends a charge when an enemy hits the player, then sets fire to and damages every round
     * enemy in a box around the player. Example: with 3 charges and a 5 second cooldown, the first
     * hit leaves 2 charges and a 100 tick cooldown, and spending the last charge sets no cooldown.
     * tickPlayerStates lowers the cooldown one tick at a time.
     */
    private static void triggerBurnedOut(ServerPlayer player) {
        PlayerState state = PLAYER_STATES.get(player.getUUID());
        if (state == null || state.burnedOutCharges <= 0 || state.burnedOutCooldownTicks > 0) {
            return;
        }
        state.burnedOutCharges--;
        state.burnedOutCooldownTicks = state.burnedOutCharges > 0 ? secondsToTicks(ZombiesConfig.INSTANCE.gobblegumBurnedOutCooldownSeconds.get()) : 0;

        ServerLevel level = player.serverLevel();
        // The area is an axis-aligned box, not a sphere, so its corners reach farther than the
        // radius.
        AABB blastArea = player.getBoundingBox().inflate(ZombiesConfig.INSTANCE.gobblegumBurnedOutRadius.get());
        List<LivingEntity> enemies = level.getEntitiesOfClass(
                LivingEntity.class,
                blastArea,
                GobblegumManager::isRoundEnemy
        );

        // The guard is set around the damage loop and removed in finally, so an exception in hurt
        // cannot leave the player's melee effects switched off.
        BURNED_OUT_DAMAGE_GUARD.add(player.getUUID());
        try {
            for (LivingEntity enemy : enemies) {
                enemy.igniteForSeconds(ZombiesConfig.INSTANCE.gobblegumBurnedOutFireSeconds.get().floatValue());
                enemy.hurt(level.damageSources().playerAttack(player), ZombiesConfig.INSTANCE.gobblegumBurnedOutDamage.get().floatValue());
            }
        } finally {
            BURNED_OUT_DAMAGE_GUARD.remove(player.getUUID());
        }

        level.sendParticles(
                ParticleTypes.FLAME,
                player.getX(),
                player.getY() + 0.9D,
                player.getZ(),
                70,
                1.7D,
                1.1D,
                1.7D,
                0.16D
        );
        level.sendParticles(
                ParticleTypes.LAVA,
                player.getX(),
                player.getY() + 0.7D,
                player.getZ(),
                16,
                1.2D,
                0.8D,
                1.2D,
                0.08D
        );
        level.playSound(
                null,
                player.blockPosition(),
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS,
                1.0F,
                1.1F
        );
        syncPlayer(player);
    }

    /**
     * Lets other damage code recognise hits from a running Pop Shocks chain.
     */
    public static boolean isPopShockChainDamage(ServerPlayer player) {
        return player != null && POP_SHOCK_CHAIN_GUARD.contains(player.getUUID());
    }

    /**
     * Chains from the struck enemy to the nearest unvisited living round enemy within the radius
     * of the previous link, one hop at a time. Example: with max chain targets 5, hops 1 to 4 hit
     * up to four more enemies after the primary. The primary only gets sparks here; its damage
     * comes from the event.
     */
    private static void triggerPopShockChain(ServerPlayer player, LivingEntity primary) {
        ServerLevel level = player.serverLevel();
        POP_SHOCK_CHAIN_GUARD.add(player.getUUID());

        try {
            Set<UUID> visited = new HashSet<>();
            visited.add(primary.getUUID());
            LivingEntity previous = primary;
            level.sendParticles(
                    ParticleTypes.ELECTRIC_SPARK,
                    primary.getX(),
                    primary.getY() + primary.getBbHeight() * 0.5D,
                    primary.getZ(),
                    18,
                    0.35D,
                    0.5D,
                    0.35D,
                    0.12D
            );

            double radius = ZombiesConfig.INSTANCE.gobblegumPopShocksRadius.get();
            for (int hop = 1; hop < ZombiesConfig.INSTANCE.gobblegumPopShocksMaxChainTargets.get(); hop++) {
                LivingEntity next = null;
                // Starting the best distance at the squared radius discards candidates in the box
                // corners that lie beyond the radius.
                double nearestDistance = radius * radius;
                AABB search = previous.getBoundingBox().inflate(radius);
                for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, search, GobblegumManager::isRoundEnemy)) {
                    if (!candidate.isAlive() || visited.contains(candidate.getUUID())) {
                        continue;
                    }
                    double distance = previous.distanceToSqr(candidate);
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        next = candidate;
                    }
                }
                if (next == null) {
                    break;
                }
                // The enemy is marked visited before it is hurt, so a chain never returns to an
                // enemy it already hit.
                spawnPopShockArc(level, previous, next);
                visited.add(next.getUUID());
                next.hurt(level.damageSources().playerAttack(player), ZombiesConfig.INSTANCE.gobblegumPopShocksDamage.get().floatValue());
                previous = next;
            }

            level.playSound(null, primary.blockPosition(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.2F, 1.2F);
        } finally {
            POP_SHOCK_CHAIN_GUARD.remove(player.getUUID());
        }
    }

    /**
     * Draws 9 evenly spaced spark points, both ends included, between the two entities at a little
     * over half their body height.
     */
    private static void spawnPopShockArc(ServerLevel level, LivingEntity from, LivingEntity to) {
        Vec3 start = from.position().add(0.0D, from.getBbHeight() * 0.55D, 0.0D);
        Vec3 end = to.position().add(0.0D, to.getBbHeight() * 0.55D, 0.0D);
        for (int step = 0; step <= 8; step++) {
            double progress = step / 8.0D;
            Vec3 point = start.lerp(end, progress);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 2, 0.05D, 0.05D, 0.05D, 0.02D);
        }
    }

    /**
     * Finds the responsible player: the source entity, then the direct entity, then the owner of a
     * projectile. Hits from any other entity give null and get no gum effects.
     */
    private static ServerPlayer resolvePlayer(DamageSource source) {
        Entity sourceEntity = source.getEntity();
        if (sourceEntity instanceof ServerPlayer player) {
            return player;
        }

        Entity directEntity = source.getDirectEntity();
        if (directEntity instanceof ServerPlayer player) {
            return player;
        }

        if (directEntity instanceof Projectile projectile && projectile.getOwner() instanceof ServerPlayer owner) {
            return owner;
        }

        return null;
    }

    /**
     * Sends the gum HUD state on login so a returning player sees their held gum and timers.
     * Without state, an empty sync is sent.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            syncPlayer(player);
        }
    }

    /**
     * All tick work runs against the overworld level only.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        serverTick(event.getServer().overworld());
    }

    /**
     * Outside a running game, leftover state is cleared, and the emptiness check stops clearAll
     * from running every tick. During a game, player timers, hounds, Profit Sharing and Unbearable
     * run every tick, and enemy control runs on every second tick.
     */
    private static void serverTick(ServerLevel level) {
        if (!ZombieLobbyManager.isGameInProgress()) {
            if (!PLAYER_STATES.isEmpty() || !MACHINE_CLAIMS.isEmpty() || !HELPING_HOUNDS.isEmpty() || !CONTROLLED_ENEMIES.isEmpty()) {
                clearAll(level);
            }
            return;
        }

        tickPlayerStates(level);
        tickHelpingHounds(level);
        tickProfitSharing(level);
        tickUnbearable(level);

        if (++enemyControlCounter >= 2) {
            enemyControlCounter = 0;
            applyEnemyControl(level);
        }
    }

    /**
     * Per-tick upkeep for each state. It drops states of players no longer in the game and sends
     * them an empty HUD, skips offline or disconnected players without ticking their timers,
     * counts timers down, undoes Ephemeral Enhancement and removes the Disorderly Combat weapon
     * when their timers end, swaps that weapon on schedule, checks Impatient, lowers the Burned
     * Out cooldown, expires the pending reward and round windows, and syncs once if anything
     * changed.
     */
    private static void tickPlayerStates(ServerLevel level) {
        int currentRound = ZombieRoundManager.getCurrentRound();
        Iterator<Map.Entry<UUID, PlayerState>> iterator = PLAYER_STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PlayerState> entry = iterator.next();
            UUID playerId = entry.getKey();
            PlayerState state = entry.getValue();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (!ZombieLobbyManager.isPlayerInGame(playerId)) {
                iterator.remove();
                if (player != null) {
                    sendEmptySync(player);
                }
                continue;
            }
            // Timers of offline or disconnected participants are frozen, not counted down, and
            // resume when the player is back.
            if (player == null || ZombieLobbyManager.isDisconnectedParticipant(playerId)) {
                continue;
            }

            // Timer presence is read before tickTimers, so an expiry during this tick can be
            // detected and its effect undone.
            boolean ephemeralWasActive = state.hasTimer(GobblegumType.EPHEMERAL_ENHANCEMENT);
            boolean disorderlyWasActive = state.hasTimer(GobblegumType.DISORDERLY_COMBAT);
            boolean changed = state.tickTimers();
            if (player != null && ephemeralWasActive && !state.hasTimer(GobblegumType.EPHEMERAL_ENHANCEMENT)) {
                restoreEphemeralEnhancement(player, state);
                changed = true;
            }
            if (player != null && disorderlyWasActive && !state.hasTimer(GobblegumType.DISORDERLY_COMBAT)) {
                removeDisorderlyWeapon(player, state);
                changed = true;
            }
            if (player != null && state.hasTimer(GobblegumType.DISORDERLY_COMBAT)
                    && level.getGameTime() >= state.disorderlyNextSwapTick) {
                swapDisorderlyWeapon(player, state);
                state.disorderlyNextSwapTick = level.getGameTime()
                        + secondsToTicks(ZombiesConfig.INSTANCE.gobblegumDisorderlyCombatSwapIntervalSeconds.get());
                changed = true;
            }
            if (player != null && tryTriggerImpatientRespawn(player)) {
                changed = true;
            }
            if (state.burnedOutCooldownTicks > 0) {
                state.burnedOutCooldownTicks--;
            }

            // A round change alone forces a sync, so HUD values that depend on the round, such as
            // rounds left and machine cost, are refreshed.
            if (state.lastSyncedRound != currentRound) {
                state.lastSyncedRound = currentRound;
                changed = true;
            }
            if (state.pendingMachineType != null && level.getGameTime() >= state.pendingMachineExpiresAt) {
                state.pendingMachineType = null;
                state.pendingMachineExpiresAt = 0L;
                changed = true;
            }
            // Round windows are zeroed once the current round passes their last round. Example: a
            // window ending at round 6 is cleared when round 7 starts.
            if (state.temporalGiftActiveUntilRound > 0 && currentRound > state.temporalGiftActiveUntilRound) {
                state.temporalGiftActiveUntilRound = 0;
                changed = true;
            }
            if (state.powerVacuumUntilRound > 0 && currentRound > state.powerVacuumUntilRound) {
                state.powerVacuumUntilRound = 0;
                changed = true;
            }
            if (state.aftertasteUntilRound > 0 && currentRound > state.aftertasteUntilRound) {
                state.aftertasteUntilRound = 0;
                changed = true;
            }
            if (state.luckyCritUntilRound > 0 && currentRound > state.luckyCritUntilRound) {
                state.luckyCritUntilRound = 0;
                changed = true;
            }

            if (changed && player != null) {
                syncPlayer(player);
            }
        }
    }

    /**
     * Runs every second tick while at least one combat-eligible owner has Profit Sharing. It
     * compares each joined player's points with their baseline to find new earnings. Each amount
     * is then given to every other teammate of an owner who is within the radius of that owner,
     * provided the earner is within the radius too. Baselines are rebuilt afterwards so awarded
     * points are not shared again.
     */
    private static void tickProfitSharing(ServerLevel level) {
        if (level.getGameTime() % 2L != 0L || distributingProfitSharing) {
            return;
        }

        List<ServerPlayer> activeOwners = new ArrayList<>();
        for (Map.Entry<UUID, PlayerState> entry : PLAYER_STATES.entrySet()) {
            if (!entry.getValue().hasTimer(GobblegumType.PROFIT_SHARING)) {
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (owner != null && owner.level() == level && ZombieSpectateHandler.isCombatEligible(owner)) {
                activeOwners.add(owner);
            }
        }

        if (activeOwners.isEmpty()) {
            // With no owner the baselines are dropped, so the next activation starts from fresh
            // values.
            PROFIT_SHARING_BASELINES.clear();
            return;
        }

        Map<ServerPlayer, Integer> earnedPoints = new HashMap<>();
        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player == null || player.level() != level) {
                continue;
            }

            int currentPoints = ZombiePlayerStats.getPoints(player);
            // The first scan after a reset only records a baseline. Earnings count from the next
            // scan.
            Integer previousPoints = PROFIT_SHARING_BASELINES.put(playerId, currentPoints);
            if (previousPoints != null && currentPoints > previousPoints.intValue()) {
                earnedPoints.put(player, currentPoints - previousPoints.intValue());
            }
        }

        if (earnedPoints.isEmpty()) {
            return;
        }

        Map<ServerPlayer, Integer> awards = new HashMap<>();
        double radiusSquared = ZombiesConfig.INSTANCE.gobblegumProfitSharingRadius.get() * ZombiesConfig.INSTANCE.gobblegumProfitSharingRadius.get();
        for (Map.Entry<ServerPlayer, Integer> earning : earnedPoints.entrySet()) {
            ServerPlayer earner = earning.getKey();
            int gained = earning.getValue().intValue();
            for (ServerPlayer owner : activeOwners) {
                if (!ZombieLobbyManager.sameTeam(owner.getUUID(), earner.getUUID())
                        || earner.distanceToSqr(owner) > radiusSquared) {
                    continue;
                }
                for (UUID recipientId : ZombieLobbyManager.getJoinedPlayerIds()) {
                    ServerPlayer recipient = level.getServer().getPlayerList().getPlayer(recipientId);
                    if (recipient == null || recipient == earner
                            || !ZombieLobbyManager.sameTeam(owner.getUUID(), recipient.getUUID())
                            || recipient.level() != level
                            || recipient.distanceToSqr(owner) > radiusSquared) {
                        continue;
                    }
                    // Example: an earner gains 100 points, and two other teammates near the owner
                    // each receive 100.
                    awards.merge(recipient, gained, Integer::sum);
                }
            }
        }

        if (awards.isEmpty()) {
            return;
        }

        distributingProfitSharing = true;
        try {
            for (Map.Entry<ServerPlayer, Integer> award : awards.entrySet()) {
                ZombiePlayerStats.addPoints(award.getKey(), award.getValue().intValue());
                PacketDistributor.sendToPlayer(award.getKey(), new ZombiePointPopupPayload("+" + award.getValue() + " Profit Sharing"));
            }
        } finally {
            distributingProfitSharing = false;
        }

        // Rebuilt after the awards so the points just added do not count as earnings on the next
        // scan.
        rebuildProfitSharingBaselines(level);
        ZombieRoundManager.syncHud(level);
    }

    /**
     * Records the current points of joined players in this level. Offline players and players in
     * other levels get no baseline.
     */
    private static void rebuildProfitSharingBaselines(ServerLevel level) {
        PROFIT_SHARING_BASELINES.clear();
        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player != null && player.level() == level) {
                PROFIT_SHARING_BASELINES.put(playerId, ZombiePlayerStats.getPoints(player));
            }
        }
    }

    /**
     * A player can be targeted only when combat eligible, not under In Plain Sight and not
     * reported as shrouded by FieldUpgradeManager.isAetherShrouded.
     */
    public static boolean canRoundEnemyTarget(ServerPlayer player) {
        return player != null
                && ZombieSpectateHandler.isCombatEligible(player)
                && !isAlwaysInPlainSight(player.getUUID())
                && !FieldUpgradeManager.isAetherShrouded(player);
    }

    /**
     * Returns the player with the newest Now You See Me activation who is in this level, combat
     * eligible and not shrouded, or null if there is none. While a newer activation runs, older
     * ones are overridden.
     */
    public static ServerPlayer getForcedRoundEnemyTarget(ServerLevel level) {
        if (level == null) {
            return null;
        }

        ServerPlayer forcedTarget = null;
        long newestSerial = Long.MIN_VALUE;
        for (Map.Entry<UUID, PlayerState> entry : PLAYER_STATES.entrySet()) {
            PlayerState state = entry.getValue();
            // Comparing with newestSerial skips states older than the best one found so far.
            if (!state.hasTimer(GobblegumType.NOW_YOU_SEE_ME) || state.nowYouSeeMeSerial <= newestSerial) {
                continue;
            }
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player != null && player.level() == level && ZombieSpectateHandler.isCombatEligible(player)
                    && !FieldUpgradeManager.isAetherShrouded(player)) {
                newestSerial = state.nowYouSeeMeSerial;
                forcedTarget = player;
            }
        }
        return forcedTarget;
    }

    /**
     * An enemy is frozen if any eligible player in the level has Idle Eyes running, which freezes
     * every enemy, or has Fear in Headlights running with the enemy inside that player's cone.
     */
    public static boolean shouldFreezeRoundEnemy(ServerLevel level, LivingEntity enemy) {
        if (level == null || enemy == null || !enemy.isAlive()) {
            return false;
        }
        for (Map.Entry<UUID, PlayerState> entry : PLAYER_STATES.entrySet()) {
            PlayerState state = entry.getValue();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null || player.level() != level || !ZombieSpectateHandler.isCombatEligible(player)) {
                continue;
            }
            if (state.hasTimer(GobblegumType.IDLE_EYES)) {
                return true;
            }
            if (state.hasTimer(GobblegumType.FEAR_IN_HEADLIGHTS) && isInsideFearCone(player, enemy)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs every second tick. Frozen enemies lose AI and movement and are recorded. Other enemies
     * get their AI back if they had been frozen, then are sent at the forced Now You See Me
     * target, lose a target that is under In Plain Sight, or get the nearest targetable player
     * when they have none. At the end, enemies frozen in the previous pass but not in this one are
     * released.
     */
    private static void applyEnemyControl(ServerLevel level) {
        Set<UUID> stillControlled = new HashSet<>();
        for (LivingEntity enemy : ZombieRoundManager.getActiveRoundEnemiesSnapshot(level)) {
            if (!(enemy instanceof Mob mob) || !enemy.isAlive() || !isRoundEnemy(enemy)) {
                continue;
            }
            boolean freeze = shouldFreezeRoundEnemy(level, enemy);
            ServerPlayer forcedTarget = getForcedRoundEnemyTarget(level);
            if (freeze) {
                // setNoAi stops pathing and attacks until a later pass or clearAll switches AI
                // back on.
                mob.setNoAi(true);
                mob.setTarget(null);
                mob.getNavigation().stop();
                mob.setDeltaMovement(Vec3.ZERO);
                stillControlled.add(mob.getUUID());
                continue;
            }

            if (CONTROLLED_ENEMIES.contains(mob.getUUID())) {
                mob.setNoAi(false);
            }

            if (forcedTarget != null) {
                mob.setTarget(forcedTarget);
                continue;
            }
            // An enemy locked onto a player under In Plain Sight drops that target and stops, then
            // may pick another target below.
            if (mob.getTarget() instanceof ServerPlayer currentTarget && isAlwaysInPlainSight(currentTarget.getUUID())) {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
            if (mob.getTarget() != null) {
                continue;
            }

            ServerPlayer replacementTarget = null;
            double replacementDistance = Double.MAX_VALUE;
            for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
                ServerPlayer candidate = level.getServer().getPlayerList().getPlayer(playerId);
                if (candidate == null || candidate.level() != level || !canRoundEnemyTarget(candidate)) {
                    continue;
                }
                double distance = mob.distanceToSqr(candidate);
                if (distance < replacementDistance) {
                    replacementDistance = distance;
                    replacementTarget = candidate;
                }
            }
            // Set to null when no player can be targeted, which leaves the enemy without a target.
            mob.setTarget(replacementTarget);
        }

        // Iterates over a copy because the set is replaced afterwards. Enemies missing from this
        // pass's snapshot are released here as well, as long as they are still loaded.
        for (UUID enemyId : new HashSet<>(CONTROLLED_ENEMIES)) {
            if (stillControlled.contains(enemyId)) {
                continue;
            }
            Entity entity = level.getEntity(enemyId);
            if (entity instanceof Mob mob) {
                mob.setNoAi(false);
            }
        }

        CONTROLLED_ENEMIES.clear();
        CONTROLLED_ENEMIES.addAll(stillControlled);
    }

    /**
     * The enemy must be within the configured distance and inside the cone set by the minimum dot
     * product. Example: a minimum of 0.5 allows up to 60 degrees either side of the look
     * direction. An enemy on top of the player is excluded so a zero vector is never normalized.
     */
    private static boolean isInsideFearCone(ServerPlayer player, LivingEntity enemy) {
        Vec3 offset = enemy.position().subtract(player.position());
        double lengthSquared = offset.lengthSqr();
        double distance = ZombiesConfig.INSTANCE.gobblegumFearInHeadlightsDistance.get();
        if (lengthSquared > distance * distance || lengthSquared < 0.0001D) {
            return false;
        }
        return player.getLookAngle().normalize().dot(offset.normalize()) >= ZombiesConfig.INSTANCE.gobblegumFearInHeadlightsMinimumDot.get();
    }

    /**
     * Gives the owner the configured points when their Helping Hound kills a round enemy, provided
     * the owner is online and still in the game.
     */
    @SubscribeEvent
    public static void onHelpingHoundKill(LivingDeathEvent event) {
        if (!isRoundEnemy(event.getEntity())) {
            return;
        }
        Entity sourceEntity = event.getSource().getEntity();
        if (!(sourceEntity instanceof Wolf wolf) || !isFriendlyHelpingHound(wolf)) {
            return;
        }
        HelpingHoundState state = HELPING_HOUNDS.get(wolf.getUUID());
        if (state == null || !(wolf.level() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
        if (owner == null || !ZombieLobbyManager.isPlayerInGame(owner.getUUID())) {
            return;
        }
        ZombiePlayerStats.addPoints(owner, ZombiesConfig.INSTANCE.gobblegumHelpingHoundKillPoints.get());
        ZombieRoundManager.syncHud(level);
    }

    /**
     * The hound spawns 1.5 blocks ahead along the look direction, with no vertical offset. The tag
     * marks it as friendly for the damage and kill handlers. Maximum health is set before health
     * so it starts full. It is tracked for its duration only if the spawn succeeds.
     */
    private static void spawnHelpingHound(ServerLevel level, ServerPlayer owner) {
        Wolf wolf = EntityType.WOLF.create(level);
        if (wolf == null) {
            return;
        }
        // Multiplying by (1.5, 0, 1.5) scales only the horizontal parts of the look vector.
        // Looking 45 degrees down places the hound about 1.06 blocks ahead instead of 1.5.
        Vec3 spawn = owner.position().add(owner.getLookAngle().multiply(1.5D, 0.0D, 1.5D));
        wolf.moveTo(spawn.x, spawn.y, spawn.z, owner.getYRot(), 0.0F);
        wolf.addTag("zombies_friendly_helping_hound");
        wolf.setPersistenceRequired();
        wolf.setCustomName(Component.literal(owner.getGameProfile().getName() + "'s Helping Hound"));
        wolf.setCustomNameVisible(true);
        // Base combat stats for the temporary hound.
        setAttribute(wolf, Attributes.MAX_HEALTH, ZombiesConfig.INSTANCE.gobblegumHelpingHoundHealth.get());
        setAttribute(wolf, Attributes.MOVEMENT_SPEED, ZombiesConfig.INSTANCE.gobblegumHelpingHoundSpeed.get());
        setAttribute(wolf, Attributes.ATTACK_DAMAGE, ZombiesConfig.INSTANCE.gobblegumHelpingHoundDamage.get());
        // A step height of 1.25 lets the hound climb full blocks without jumping.
        setAttribute(wolf, Attributes.STEP_HEIGHT, 1.25D);
        wolf.setNoAi(false);
        wolf.setOrderedToSit(false);
        // Made invulnerable in addition to onIncomingDamage cancelling any damage to tagged
        // hounds.
        wolf.setInvulnerable(true);
        wolf.setHealth(wolf.getMaxHealth());
        if (level.addFreshEntity(wolf)) {
            HELPING_HOUNDS.put(wolf.getUUID(), new HelpingHoundState(wolf.getUUID(), owner.getUUID(), level.getGameTime() + secondsToTicks(ZombiesConfig.INSTANCE.gobblegumHelpingHoundDurationSeconds.get())));
        }
    }

    /**
     * Entries whose wolf is gone are dropped, and expired hounds are discarded. Each tick
     * reasserts AI, invulnerability and full health, then targets the nearest round enemy within
     * its target radius (32 blocks by default). Otherwise the hound follows its owner when more than 4 blocks away.
     */
    private static void tickHelpingHounds(ServerLevel level) {
        Iterator<HelpingHoundState> iterator = HELPING_HOUNDS.values().iterator();
        while (iterator.hasNext()) {
            HelpingHoundState state = iterator.next();
            Entity entity = level.getEntity(state.entityId);
            if (!(entity instanceof Wolf wolf) || wolf.isRemoved()) {
                iterator.remove();
                // The owner is synced so the hound's timer disappears from the HUD.
                syncPlayerById(level, state.ownerId);
                continue;
            }
            if (level.getGameTime() >= state.expiresAtTick) {
                wolf.discard();
                iterator.remove();
                syncPlayerById(level, state.ownerId);
                continue;
            }

            LivingEntity target = null;
            // Starts at the squared target radius, so only enemies inside the radius can be
            // chosen, and the nearest one wins.
            double distance = ZombiesConfig.INSTANCE.gobblegumHelpingHoundTargetRadius.get() * ZombiesConfig.INSTANCE.gobblegumHelpingHoundTargetRadius.get();
            for (LivingEntity enemy : ZombieRoundManager.getActiveRoundEnemiesSnapshot(level)) {
                if (!enemy.isAlive() || !isRoundEnemy(enemy)) {
                    continue;
                }
                double candidate = wolf.distanceToSqr(enemy);
                if (candidate < distance) {
                    distance = candidate;
                    target = enemy;
                }
            }
            wolf.setNoAi(false);
            wolf.setOrderedToSit(false);
            wolf.setInvulnerable(true);
            wolf.setHealth(wolf.getMaxHealth());
            wolf.setTarget(target);
            wolf.setAggressive(target != null);
            if (target != null) {
                wolf.getLookControl().setLookAt(target, 30.0F, 30.0F);
                wolf.getNavigation().moveTo(target, 1.15D);
                // Within 2 blocks (4 squared) it strikes the target directly once per second, on
                // game ticks divisible by 20.
                if (wolf.distanceToSqr(target) <= 4.0D && level.getGameTime() % 20L == 0L) {
                    wolf.doHurtTarget(target);
                }
            } else {
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
                if (owner != null && owner.level() == level && wolf.distanceToSqr(owner) > 16.0D) {
                    wolf.getNavigation().moveTo(owner, 1.10D);
                }
            }
            // Refreshes the owner's HUD once per second to show the remaining time.
            if (level.getGameTime() % 20L == 0L) {
                syncPlayerById(level, state.ownerId);
            }
        }
    }

    private static void syncPlayerById(ServerLevel level, UUID playerId) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        if (player != null) {
            syncPlayer(player);
        }
    }

    /**
     * Hounds are recognised only by the tag set in spawnHelpingHound.
     */
    public static boolean isFriendlyHelpingHound(Entity entity) {
        return entity != null && entity.getTags().contains("zombies_friendly_helping_hound");
    }

    /**
     * Sets only the base value, and skips attributes the entity does not have.
     */
    private static void setAttribute(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Nowhere But There: picks a random downed teammate other than the user, teleports the user to
     * them and revives them with their perks from before going down. Fails with a message when no
     * teammate is downed.
     */
    private static boolean reviveRandomDownedPlayer(ServerPlayer user) {
        List<ServerPlayer> downed = findDownedPlayers(user.serverLevel());
        downed.removeIf(player -> !ZombieLobbyManager.sameTeam(user.getUUID(), player.getUUID()) || player.getUUID().equals(user.getUUID()));
        if (downed.isEmpty()) {
            user.displayClientMessage(Component.literal("§cNo teammate is currently downed."), true);
            return false;
        }
        ServerPlayer target = downed.get(user.getRandom().nextInt(downed.size()));
        user.teleportTo(target.serverLevel(), target.getX(), target.getY(), target.getZ(), target.getYRot(), target.getXRot());
        revivePlayer(target, true);
        return true;
    }

    /**
     * Phoenix Up: revives every downed teammate, each with their perks from before going down.
     * Fails with a message when no one on the team is downed.
     */
    private static boolean reviveAllDownedPlayers(ServerPlayer user) {
        List<ServerPlayer> downed = findDownedPlayers(user.serverLevel());
        downed.removeIf(player -> !ZombieLobbyManager.sameTeam(user.getUUID(), player.getUUID()));
        if (downed.isEmpty()) {
            user.displayClientMessage(Component.literal("§cNo player is currently downed."), true);
            return false;
        }
        for (ServerPlayer target : downed) {
            revivePlayer(target, true);
        }
        return true;
    }

    /**
     * Joined players who are downed and online.
     */
    private static List<ServerPlayer> findDownedPlayers(ServerLevel level) {
        List<ServerPlayer> result = new ArrayList<>();
        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            if (!ZombieSpectateHandler.isDowned(playerId)) {
                continue;
            }
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player != null) {
                result.add(player);
            }
        }
        return result;
    }

    /**
     * Clears the downed state, switches a spectator back to survival, fills health and, if asked,
     * restores the perks held before going down.
     */
    private static void revivePlayer(ServerPlayer target, boolean restorePerks) {
        ServerLevel level = target.serverLevel();
        ZombieSpectateHandler.removePlayerState(level, target);
        if (target.isSpectator()) {
            target.setGameMode(GameType.SURVIVAL);
        }
        target.setHealth(target.getMaxHealth());
        if (restorePerks) {
            ZombiePerkManager.restoreLastDownedPerks(target);
        }
        target.sendSystemMessage(Component.literal("§aYou were revived by a Gobblegum."));
    }

    /**
     * Two passes over the active map's Mystery Boxes, reading private box fields by reflection.
     * First, respins that are due run: if the box is still on a Teddy Bear roll and the purchaser
     * still has Unbearable, the roll is cancelled and restarted with one random non-Teddy item as
     * the reward, the box's spin count at this location is reset and the gum is used up. Second,
     * boxes that have been on a Teddy Bear roll for at least 90 ticks, with a purchaser holding
     * Unbearable, get a respin scheduled after the configured delay.
     */
    private static void tickUnbearable(ServerLevel level) {
        String mapName = ZombieMapManager.getActiveMap();
        if (mapName == null || mapName.isBlank()) {
            PENDING_UNBEARABLE_RESPINS.clear();
            HANDLED_TEDDY_BOXES.clear();
            return;
        }

        MysteryBoxMapData data = MysteryBoxConfig.load(mapName);
        boolean saved = false;
        Iterator<Map.Entry<BlockPos, PendingUnbearableRespin>> pendingIterator = PENDING_UNBEARABLE_RESPINS.entrySet().iterator();
        while (pendingIterator.hasNext()) {
            Map.Entry<BlockPos, PendingUnbearableRespin> entry = pendingIterator.next();
            PendingUnbearableRespin pending = entry.getValue();
            if (level.getGameTime() < pending.executeAtTick()) {
                continue;
            }

            // Removed before it is processed, so each pending respin runs at most once, even if it
            // fails.
            pendingIterator.remove();
            MysteryBoxData boxData = null;
            for (MysteryBoxData candidate : data.boxes) {
                // Boxes are matched to the pending entry by their owner position.
                if (candidate != null && entry.getKey().equals(candidate.ownerPos)) {
                    boxData = candidate;
                    break;
                }
            }
            if (boxData == null || !level.isLoaded(boxData.ownerPos)) {
                HANDLED_TEDDY_BOXES.remove(entry.getKey());
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(boxData.ownerPos);
            if (!(blockEntity instanceof MysteryBoxBlockEntity box)) {
                HANDLED_TEDDY_BOXES.remove(entry.getKey());
                continue;
            }

            PlayerState state = PLAYER_STATES.get(pending.purchaserId());
            ServerPlayer purchaser = level.getServer().getPlayerList().getPlayer(pending.purchaserId());
            if (state == null || !state.unbearableReady || purchaser == null) {
                HANDLED_TEDDY_BOXES.remove(entry.getKey());
                continue;
            }

            try {
                Field teddyField = MysteryBoxBlockEntity.class.getDeclaredField("teddyRoll");
                Field itemsField = MysteryBoxBlockEntity.class.getDeclaredField("mainItems");
                teddyField.setAccessible(true);
                itemsField.setAccessible(true);
                // If the Teddy Bear roll has already ended or been replaced, nothing is done and
                // the box is released.
                if (!teddyField.getBoolean(box)) {
                    HANDLED_TEDDY_BOXES.remove(entry.getKey());
                    continue;
                }
                @SuppressWarnings("unchecked")
                List<ItemStack> sourceItems = (List<ItemStack>) itemsField.get(box);
                List<ItemStack> visible = new ArrayList<>();
                for (ItemStack stack : sourceItems) {
                    // Teddy Bears are left out of the visible items, so the respin cannot land on
                    // another Teddy Bear.
                    if (stack != null && !stack.isEmpty() && !stack.is(ModRegistries.TEDDY_BEAR_ITEM.get())) {
                        visible.add(stack.copy());
                    }
                }
                if (visible.isEmpty()) {
                    HANDLED_TEDDY_BOXES.remove(entry.getKey());
                    continue;
                }
                int winner = level.random.nextInt(visible.size());
                ItemStack reward = visible.get(winner).copy();
                box.cancelRoll();
                // Resetting this location's spin counter, which is saved to config below, is the
                // part of Unbearable that resets the box's counter.
                boxData.spinsAtCurrentLocation = 0;
                saved = true;
                state.unbearableReady = false;
                box.startRoll(purchaser, visible, List.of(reward), winner, 0);
                syncPlayer(purchaser);
            } catch (ReflectiveOperationException ignored) {
                HANDLED_TEDDY_BOXES.remove(entry.getKey());
            }
        }

        for (MysteryBoxData boxData : data.boxes) {
            if (boxData == null || boxData.ownerPos == null || !level.isLoaded(boxData.ownerPos)) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(boxData.ownerPos);
            if (!(blockEntity instanceof MysteryBoxBlockEntity box)) {
                continue;
            }
            try {
                Field teddyField = MysteryBoxBlockEntity.class.getDeclaredField("teddyRoll");
                Field purchaserField = MysteryBoxBlockEntity.class.getDeclaredField("purchaserId");
                Field rollTicksField = MysteryBoxBlockEntity.class.getDeclaredField("rollTicks");
                teddyField.setAccessible(true);
                purchaserField.setAccessible(true);
                rollTicksField.setAccessible(true);
                // Once the box is no longer on a Teddy Bear roll, it may be handled again
                // unless a respin is still pending.
                if (!teddyField.getBoolean(box)) {
                    if (!PENDING_UNBEARABLE_RESPINS.containsKey(boxData.ownerPos)) {
                        HANDLED_TEDDY_BOXES.remove(boxData.ownerPos);
                    }
                    continue;
                }
                if (HANDLED_TEDDY_BOXES.contains(boxData.ownerPos) || PENDING_UNBEARABLE_RESPINS.containsKey(boxData.ownerPos)) {
                    continue;
                }
                // Schedule the replacement once the Teddy Bear roll has run for 90 ticks.
                if (rollTicksField.getInt(box) < 90) {
                    continue;
                }
                UUID purchaserId = (UUID) purchaserField.get(box);
                PlayerState state = purchaserId == null ? null : PLAYER_STATES.get(purchaserId);
                if (state != null && state.unbearableReady) {
                    PENDING_UNBEARABLE_RESPINS.put(boxData.ownerPos.immutable(), new PendingUnbearableRespin(
                            purchaserId,
                            level.getGameTime() + secondsToTicks(ZombiesConfig.INSTANCE.gobblegumUnbearableRespinDelaySeconds.get())));
                    // Marked as handled so the same Teddy Bear roll is not scheduled twice while
                    // it continues.
                    HANDLED_TEDDY_BOXES.add(boxData.ownerPos.immutable());
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        // The box config is written only when a respin reset a counter during this tick.
        if (saved) {
            MysteryBoxConfig.save(data);
        }
    }

    /**
     * Disarms Unbearable and returns true if it was ready. false means the state was left
     * untouched.
     */
    public static boolean consumeUnbearableForTeddy(ServerPlayer player) {
        PlayerState state = player == null ? null : PLAYER_STATES.get(player.getUUID());
        if (state == null || !state.unbearableReady) {
            return false;
        }
        state.unbearableReady = false;
        syncPlayer(player);
        return true;
    }

    /**
     * Ends every gum effect. Frozen enemies get their AI back, hounds are discarded, temporary
     * upgrades are reverted and bonus weapons removed for online players, then every collection is
     * emptied and each online player gets an empty HUD sync.
     */
    public static void clearAll(ServerLevel level) {
        for (UUID enemyId : new HashSet<>(CONTROLLED_ENEMIES)) {
            Entity entity = level.getEntity(enemyId);
            if (entity instanceof Mob mob) {
                mob.setNoAi(false);
            }
        }
        for (HelpingHoundState state : HELPING_HOUNDS.values()) {
            Entity entity = level.getEntity(state.entityId);
            if (entity != null) {
                entity.discard();
            }
        }
        // Iterates over a copy of the entries. Weapons of offline players are left as they are.
        for (Map.Entry<UUID, PlayerState> entry : new ArrayList<>(PLAYER_STATES.entrySet())) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player != null) {
                restoreEphemeralEnhancement(player, entry.getValue());
                removeDisorderlyWeapon(player, entry.getValue());
            }
        }

        PLAYER_STATES.clear();
        MACHINE_CLAIMS.clear();
        ARMS_GRACE_RESPAWNS.clear();
        HELPING_HOUNDS.clear();
        CONTROLLED_ENEMIES.clear();
        HANDLED_TEDDY_BOXES.clear();
        PENDING_UNBEARABLE_RESPINS.clear();
        PROFIT_SHARING_BASELINES.clear();
        distributingProfitSharing = false;
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            sendEmptySync(player);
        }
    }

    /**
     * Creates an empty state on first use. Code that only reads uses PLAYER_STATES.get, so it
     * never creates entries.
     */
    private static PlayerState stateFor(ServerPlayer player) {
        return PLAYER_STATES.computeIfAbsent(player.getUUID(), ignored -> new PlayerState());
    }

    private static boolean hasTimer(UUID playerId, GobblegumType type) {
        PlayerState state = PLAYER_STATES.get(playerId);
        return state != null && state.hasTimer(type);
    }

    /**
     * Removes the player's state and undoes its weapon effects, discards the player's hounds even
     * if there was no state, and sends an empty sync when asked.
     */
    private static void clearPlayerState(ServerPlayer player, boolean sync) {
        PlayerState removed = PLAYER_STATES.remove(player.getUUID());
        if (removed != null) {
            restoreEphemeralEnhancement(player, removed);
            removeDisorderlyWeapon(player, removed);
        }
        removeOwnedHelpingHounds(player.serverLevel(), player.getUUID());
        if (sync) {
            sendEmptySync(player);
        }
    }

    /**
     * Temporary weapons are reverted first, because clearGameplay wipes the ids and slots needed
     * to find them.
     */
    private static void clearGameplayState(ServerPlayer player, PlayerState state) {
        restoreEphemeralEnhancement(player, state);
        removeDisorderlyWeapon(player, state);
        GobblegumType pending = state.pendingMachineType;
        long pendingExpiry = state.pendingMachineExpiresAt;
        long interactionTick = state.lastMachineInteractionTick;
        state.clearGameplay();
        state.pendingMachineType = pending;
        state.pendingMachineExpiresAt = pendingExpiry;
        state.lastMachineInteractionTick = interactionTick;
    }

    /**
     * Discards and forgets every hound owned by the player. Hounds in unloaded chunks are only
     * forgotten.
     */
    private static void removeOwnedHelpingHounds(ServerLevel level, UUID ownerId) {
        Iterator<HelpingHoundState> iterator = HELPING_HOUNDS.values().iterator();
        while (iterator.hasNext()) {
            HelpingHoundState state = iterator.next();
            if (!state.ownerId.equals(ownerId)) {
                continue;
            }
            Entity entity = level.getEntity(state.entityId);
            if (entity != null) {
                entity.discard();
            }
            iterator.remove();
        }
    }

    /**
     * Builds the HUD payload. It holds timers with their remaining ticks, extra entries for gums
     * without timers (charges, ready flags as 1, rounds left for round windows), the longest
     * remaining hound time, the held gum with its charges, the pending machine reward with ticks
     * left, the claims made this round, and the next cost, or -1 once the limit is reached.
     */
    public static void syncPlayer(ServerPlayer player) {
        PlayerState state = PLAYER_STATES.get(player.getUUID());
        if (state == null) {
            sendEmptySync(player);
            return;
        }

        List<GobblegumSyncPayload.TimerState> timers = new ArrayList<>();
        for (Map.Entry<GobblegumType, Integer> timer : state.timers.entrySet()) {
            if (timer.getValue().intValue() <= 0) {
                continue;
            }
            timers.add(new GobblegumSyncPayload.TimerState(timer.getKey().ordinal(), timer.getValue().intValue()));
        }
        if (state.popShockUses > 0) {
            addHudState(timers, GobblegumType.POP_SHOCKS, state.popShockUses);
        }
        if (state.burnedOutCharges > 0) {
            addHudState(timers, GobblegumType.BURNED_OUT, state.burnedOutCharges);
        }
        if (state.wallPowerReady) {
            addHudState(timers, GobblegumType.WALL_POWER, 1);
        }
        if (state.cratePowerReady) {
            addHudState(timers, GobblegumType.CRATE_POWER, 1);
        }
        if (state.tacticalDiffusionReady) {
            addHudState(timers, GobblegumType.TACTICAL_DIFFUSION, 1);
        }
        if (state.unbearableReady) {
            addHudState(timers, GobblegumType.UNBEARABLE, 1);
        }
        if (state.unquenchableReady) {
            addHudState(timers, GobblegumType.UNQUENCHABLE, 1);
        }
        if (state.sodaFountainReady) {
            addHudState(timers, GobblegumType.SODA_FOUNTAIN, 1);
        }
        if (state.wonderbarReady) {
            addHudState(timers, GobblegumType.WONDERBAR, 1);
        }
        if (state.impatientUses > 0) {
            addHudState(timers, GobblegumType.IMPATIENT, state.impatientUses);
        }
        int currentRound = ZombieRoundManager.getCurrentRound();
        if (state.powerVacuumUntilRound >= currentRound && currentRound > 0) {
            // Rounds left include the current one: a window ending at round 6 shows 2 during round
            // 5.
            addHudState(timers, GobblegumType.POWER_VACUUM, state.powerVacuumUntilRound - currentRound + 1);
        }
        if (state.aftertasteUntilRound >= currentRound && currentRound > 0) {
            addHudState(timers, GobblegumType.AFTERTASTE, state.aftertasteUntilRound - currentRound + 1);
        }
        if (state.luckyCritUntilRound >= currentRound && currentRound > 0) {
            addHudState(timers, GobblegumType.LUCKY_CRIT, state.luckyCritUntilRound - currentRound + 1);
        }
        long gameTime = player.serverLevel().getGameTime();
        int helpingHoundTicks = 0;
        for (HelpingHoundState hound : HELPING_HOUNDS.values()) {
            if (!hound.ownerId.equals(player.getUUID())) {
                continue;
            }
            Entity entity = player.serverLevel().getEntity(hound.entityId);
            if (entity != null && !entity.isRemoved()) {
                // Ticks left are clamped to the range 0 to Integer.MAX_VALUE before the cast to
                // int.
                helpingHoundTicks = Math.max(helpingHoundTicks, (int) Math.min(Integer.MAX_VALUE, Math.max(0L, hound.expiresAtTick - gameTime)));
            }
        }
        if (helpingHoundTicks > 0) {
            addHudState(timers, GobblegumType.HELPING_HOUND, helpingHoundTicks);
        }
        PacketDistributor.sendToPlayer(player, new GobblegumSyncPayload(
                state.heldType == null ? "" : state.heldType.displayName(),
                state.heldActivations,
                List.copyOf(timers),
                state.armsGraceArmed,
                state.temporalGiftPending,
                state.temporalGiftActiveUntilRound,
                "", "", "", 0,
                state.pendingMachineType == null ? "" : state.pendingMachineType.displayName(),
                state.pendingMachineType == null ? 0 : (int) Math.min(Integer.MAX_VALUE, Math.max(0L, state.pendingMachineExpiresAt - gameTime)),
                getMachineClaimsThisRound(player.getUUID(), currentRound),
                getMachineClaimsThisRound(player.getUUID(), currentRound) >= MAX_MACHINE_CLAIMS_PER_ROUND
                        ? -1
                        : getMachineCostForClaims(getMachineClaimsThisRound(player.getUUID(), currentRound))
        ));
    }

    /**
     * Merges with an existing entry for the same gum by keeping the larger value. New entries get
     * at least 1, so a ready flag or count is never sent as zero.
     */
    private static void addHudState(List<GobblegumSyncPayload.TimerState> timers, GobblegumType type, int value) {
        for (int index = 0; index < timers.size(); index++) {
            GobblegumSyncPayload.TimerState existing = timers.get(index);
            if (existing.typeOrdinal() == type.ordinal()) {
                timers.set(index, new GobblegumSyncPayload.TimerState(type.ordinal(), Math.max(existing.ticksRemaining(), value)));
                return;
            }
        }
        timers.add(new GobblegumSyncPayload.TimerState(type.ordinal(), Math.max(1, value)));
    }

    /**
     * Sent when there is no state. It still carries the machine claim count and next cost, so the
     * HUD can show the machine price.
     */
    private static void sendEmptySync(ServerPlayer player) {
        int round = ZombieRoundManager.getCurrentRound();
        int claims = getMachineClaimsThisRound(player.getUUID(), round);
        PacketDistributor.sendToPlayer(player, new GobblegumSyncPayload(
                "", 0, List.of(), false, false, 0,
                "", "", "", 0, "", 0, claims,
                claims >= MAX_MACHINE_CLAIMS_PER_ROUND ? -1 : getMachineCostForClaims(claims)
        ));
    }

    /**
     * The one place that decides what counts as a round enemy for every gum effect.
     */
    private static boolean isRoundEnemy(Entity entity) {
        return RoundEnemySpawnManager.isAnyRoundEnemy(entity);
    }

    private static Result success(String message) {
        return new Result(true, message);
    }

    private static Result failure(String message) {
        return new Result(false, message);
    }

    /**
     * Mutable gum data for one player. Effects are stored in three ways: tick timers in the timers
     * map, counters and ready flags that other systems use up, and last-round numbers for round
     * windows.
     */
    private static final class PlayerState {
        private GobblegumType heldType;
        private int heldActivations;
        private GobblegumType pendingMachineType;
        private long pendingMachineExpiresAt;
        /**
         * Long.MIN_VALUE means there has been no interaction yet, so the first call never matches
         * a real game time.
         */
        private long lastMachineInteractionTick = Long.MIN_VALUE;
        private boolean armsGraceArmed;
        private boolean temporalGiftPending;
        private int temporalGiftActiveUntilRound;
        /**
         * Integer.MIN_VALUE differs from any real round, so a sync is forced on the first tick.
         */
        private int lastSyncedRound = Integer.MIN_VALUE;
        private long nowYouSeeMeSerial;
        private boolean tacticalDiffusionReady;
        private boolean unbearableReady;
        private boolean unquenchableReady;
        private boolean sodaFountainReady;
        private boolean wallPowerReady;
        private boolean cratePowerReady;
        private int burnedOutCharges;
        private int burnedOutCooldownTicks;
        /**
         * Counts blocked hits during Shields Up to decide which of them cost durability.
         */
        private int shieldsUpBlockedHits;
        private int popShockUses;
        private int powerVacuumUntilRound;
        private int aftertasteUntilRound;
        private int luckyCritUntilRound;
        private boolean wonderbarReady;
        private int profitSharingBaseline;
        private int impatientUses;
        private int nearDeathRevivesRemaining;
        private long lastExplosiveFlourishReloadTick = Long.MIN_VALUE;
        private UUID ephemeralWeaponId;
        /**
         * -1 means no Ephemeral Enhancement is in progress.
         */
        private int ephemeralOriginalPackLevel = -1;
        private UUID disorderlyWeaponId;
        /**
         * -1 means no slot is reserved.
         */
        private int disorderlySlot = -1;
        private long disorderlyNextSwapTick;
        /**
         * Remaining ticks for each timed gum. Entries are removed when they reach zero, so an
         * entry with a positive value means the gum is active.
         */
        private final Map<GobblegumType, Integer> timers = new EnumMap<>(GobblegumType.class);

        private void setTimer(GobblegumType type, int ticks) {
            // At least 1 tick, so a freshly set timer always counts as active.
            timers.put(type, Math.max(1, ticks));
        }

        private void setPopupTimer(GobblegumType type) {
            // Two ticks: the entry survives the first tickTimers call and disappears on the
            // second, long enough for the HUD sync to show it.
            timers.put(type, 2);
        }

        private boolean hasTimer(GobblegumType type) {
            return timers.getOrDefault(type, 0) > 0;
        }

        /**
         * Lowers every timer by one and removes those that reach zero. It returns true only when a
         * timer ended, because plain countdowns need no sync.
         */
        private boolean tickTimers() {
            boolean changed = false;
            Iterator<Map.Entry<GobblegumType, Integer>> iterator = timers.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<GobblegumType, Integer> entry = iterator.next();
                int remaining = entry.getValue() - 1;
                if (remaining <= 0) {
                    iterator.remove();
                    changed = true;
                } else {
                    entry.setValue(remaining);
                }
            }
            return changed;
        }

        private void clearGameplay() {
            // The pending machine reward and the last machine interaction tick are left untouched.
            heldType = null;
            heldActivations = 0;
            armsGraceArmed = false;
            temporalGiftPending = false;
            temporalGiftActiveUntilRound = 0;
            lastSyncedRound = Integer.MIN_VALUE;
            nowYouSeeMeSerial = 0L;
            tacticalDiffusionReady = false;
            unbearableReady = false;
            unquenchableReady = false;
            sodaFountainReady = false;
            wallPowerReady = false;
            cratePowerReady = false;
            burnedOutCharges = 0;
            burnedOutCooldownTicks = 0;
            shieldsUpBlockedHits = 0;
            popShockUses = 0;
            powerVacuumUntilRound = 0;
            aftertasteUntilRound = 0;
            luckyCritUntilRound = 0;
            wonderbarReady = false;
            profitSharingBaseline = 0;
            impatientUses = 0;
            nearDeathRevivesRemaining = 0;
            lastExplosiveFlourishReloadTick = Long.MIN_VALUE;
            ephemeralWeaponId = null;
            ephemeralOriginalPackLevel = -1;
            disorderlyWeaponId = null;
            disorderlySlot = -1;
            disorderlyNextSwapTick = 0L;
            timers.clear();
        }
    }

    /**
     * Claims are stored together with the round they belong to.
     */
    private record MachineClaimState(int round, int claims) {
    }

    /**
     * expiresAtTick is an absolute game tick.
     */
    private record HelpingHoundState(UUID entityId, UUID ownerId, long expiresAtTick) {
    }

    /**
     * executeAtTick is an absolute game tick.
     */
    private record PendingUnbearableRespin(UUID purchaserId, long executeAtTick) {
    }

    /**
     * A full copy of every inventory slot, including armor and offhand, kept for Arms Grace.
     */
    private static final class InventorySnapshot {
        private final List<ItemStack> items;

        private InventorySnapshot(List<ItemStack> items) {
            this.items = items;
        }

        /**
         * Copies each stack, so later changes to the inventory do not affect the snapshot.
         */
        private static InventorySnapshot capture(ServerPlayer player) {
            List<ItemStack> items = new ArrayList<>();
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                items.add(player.getInventory().getItem(slot).copy());
            }
            return new InventorySnapshot(items);
        }

        /**
         * Clears the inventory first, then writes back copies slot by slot, so items picked up
         * since death are replaced. Only slots that exist in both the snapshot and the current
         * inventory are filled.
         */
        private void restore(ServerPlayer player) {
            player.getInventory().clearContent();
            int count = Math.min(this.items.size(), player.getInventory().getContainerSize());
            for (int slot = 0; slot < count; slot++) {
                player.getInventory().setItem(slot, this.items.get(slot).copy());
            }
            player.inventoryMenu.broadcastChanges();
        }
    }
}
