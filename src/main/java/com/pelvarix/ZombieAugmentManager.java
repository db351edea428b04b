/*
 * Keeps each player's loadout in a JSON file under the config directory: a major and a minor
 * augment per perk and per alternate ammo type, a field upgrade with its own augments, and a
 * gobblegum list. loadStore caches the file in memory, and saveStore rewrites it whole after every
 * change. Other managers call static getters that return neutral values (1.0 or 0) unless
 * hasActiveAugment or hasActiveAatAugment finds a running game, the augment's config switch on,
 * and a matching stored selection. Live effects sit in static maps and lists keyed by player or
 * entity UUID; event handlers and callbacks such as onGunFired and onGunReload fill them, and
 * onServerTick advances them while a game runs. Some states are mirrored as zero-value luck
 * modifiers so the ForCurrentSide methods can answer for entities that are not ServerPlayer
 * instances, and onMatchEnded clears the timed state and those modifiers.
 */
package com.pelvarix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvarix.config.ZombiesConfig;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "pelvarix")
public final class ZombieAugmentManager {
    /**
     * Every owner offers one MAJOR and one MINOR slot; the tier decides whether the major or the
     * minor field of a PerkSelection is read or written.
     */
    public enum Tier {
        MAJOR,
        MINOR
    }

    /**
     * Each constant belongs to exactly one owner, either a perk or an alternate ammo type, and to
     * one tier. Loadouts store the constant's name(), so renaming or deleting a constant makes old
     * stored choices fail valueOf and read back as no selection.
     */
    public enum AugmentId {
        /**
         * Each owner lists three MAJOR constants followed by three MINOR ones, and the filters in
         * getAugments and getAatAugments keep declaration order. For JUGGERNOG MAJOR that gives
         * Iron Heart index 0, Überleben 1 and Determination 2; these indexes are what the menu
         * sends back and what the enabled masks use as bit positions.
         */
        JUGGERNOG_MAJOR_EXTRA_HEARTS(ZombiePerkManager.PerkType.JUGGERNOG, Tier.MAJOR, "Iron Heart",
                "Grants extra max health."),
        JUGGERNOG_MAJOR_HEAVY_REGEN(ZombiePerkManager.PerkType.JUGGERNOG, Tier.MAJOR, "Überleben",
                "Taking a lot of damage in a short time grants a short regeneration boost with a long cooldown."),
        JUGGERNOG_MAJOR_LAST_STAND(ZombiePerkManager.PerkType.JUGGERNOG, Tier.MAJOR, "Determination",
                "Taking damage that would kill you instead leaves you with extremely low health, granting another hit before going down."),
        JUGGERNOG_MINOR_LOW_HEALTH_DAMAGE(ZombiePerkManager.PerkType.JUGGERNOG, Tier.MINOR, "Hellbent",
                "Deal slightly increased damage while at low health."),
        JUGGERNOG_MINOR_DAMAGE_REDUCTION(ZombiePerkManager.PerkType.JUGGERNOG, Tier.MINOR, "Agility",
                "Incoming hits have a chance to do reduced damage."),
        JUGGERNOG_MINOR_LOW_HEALTH_RESISTANCE(ZombiePerkManager.PerkType.JUGGERNOG, Tier.MINOR, "Endure",
                "Take slightly less damage at low health."),
        SPEED_COLA_MAJOR_RELOAD_MOVE(ZombiePerkManager.PerkType.SPEED_COLA, Tier.MAJOR, "Speedy Cola",
                "Triggers a small movement speed bonus when starting a reload."),
        SPEED_COLA_MAJOR_FIELD_RECHARGE(ZombiePerkManager.PerkType.SPEED_COLA, Tier.MAJOR, "Speedy Research",
                "Field Upgrades recharge slightly faster."),
        SPEED_COLA_MAJOR_RELOAD_SPEED(ZombiePerkManager.PerkType.SPEED_COLA, Tier.MAJOR, "Sleight of Hand",
                "Increases Speed Cola's reload speed further."),
        SPEED_COLA_MINOR_BOX_SPEED(ZombiePerkManager.PerkType.SPEED_COLA, Tier.MINOR, "Jackpot",
                "The Mystery Box settles faster."),
        SPEED_COLA_MINOR_WEAPON_SWAP(ZombiePerkManager.PerkType.SPEED_COLA, Tier.MINOR, "The Hitman",
                "Weapons swap speed is increased."),
        SPEED_COLA_MINOR_RELOAD_REFUND(ZombiePerkManager.PerkType.SPEED_COLA, Tier.MINOR, "The Seer",
                "Reloading can refund ammo to a non-Wonder Weapon."),
        VULTURE_AID_MAJOR_EQUIPMENT_DROPS(ZombiePerkManager.PerkType.VULTURE_AID, Tier.MAJOR, "Parting Gift",
                "Zombies can now drop random equipment on death."),
        VULTURE_AID_MAJOR_CLOUD_FIELD_RECHARGE(ZombiePerkManager.PerkType.VULTURE_AID, Tier.MAJOR, "Smell of Death",
                "Your green clouds boost Field Upgrade recharge while you stand inside them."),
        VULTURE_AID_MAJOR_WONDER_AMMO(ZombiePerkManager.PerkType.VULTURE_AID, Tier.MAJOR, "Leftovers",
                "Wonder Weapons receive more ammo from Vulture Aid ammo drops."),
        VULTURE_AID_MINOR_PICKUP_REACH(ZombiePerkManager.PerkType.VULTURE_AID, Tier.MINOR, "Rostrum",
                "Pick up salvage and Vulture Aid drops from farther away."),
        VULTURE_AID_MINOR_CRITICAL_SALVAGE(ZombiePerkManager.PerkType.VULTURE_AID, Tier.MINOR, "Prey's Luck",
                "Critical kills have a higher salvage drop chance."),
        VULTURE_AID_MINOR_LARGE_POINTS(ZombiePerkManager.PerkType.VULTURE_AID, Tier.MINOR, "Bonus Cache",
                "Zombies can now drop a large points pickup worth more."),
        ELECTRIC_CHERRY_MAJOR_ARC(ZombiePerkManager.PerkType.ELECTRIC_CHERRY, Tier.MAJOR, "Chaos Reach",
                "Reloading marks the farthest zombie from you. That zombie generates a static lazer that will damage every enemy it pierces, scaling on how empty your magazine was."),
        ELECTRIC_CHERRY_MAJOR_CLIP_KILLS(ZombiePerkManager.PerkType.ELECTRIC_CHERRY, Tier.MAJOR, "Chidori",
                "Kills earned on a magazine increase the damage of the next Electric Cherry reload."),
        ELECTRIC_CHERRY_MAJOR_CONDUCTIVE(ZombiePerkManager.PerkType.ELECTRIC_CHERRY, Tier.MAJOR, "Conductive",
                "Electric Cherry electrocutes zombies hit by its reload AoE. Damaging these zombies will cause a chaining static effect that damages them all, scaling off of how empty the mag was."),
        ELECTRIC_CHERRY_MINOR_STUN_DURATION(ZombiePerkManager.PerkType.ELECTRIC_CHERRY, Tier.MINOR, "Zap!",
                "Increases Electric Cherry's maximum stun duration."),
        ELECTRIC_CHERRY_MINOR_RETALIATORY_STUN(ZombiePerkManager.PerkType.ELECTRIC_CHERRY, Tier.MINOR, "Discharge",
                "Zombies sometimes become stunned when they hit you."),
        /**
         * Display names are not unique: this name is also used by
         * DEAD_WIRE_MAJOR_LIGHTNING_STRIKE. Anything that must tell augments apart has to use the
         * constant, not displayName.
         */
        ELECTRIC_CHERRY_MINOR_STATIC_FIELD(ZombiePerkManager.PerkType.ELECTRIC_CHERRY, Tier.MINOR, "Gathering Storm",
                "Electric Cherry leaves a small damaging electrical field behind, scaling on how empty the mag was."),
        DOUBLE_TAP_MAJOR_EXECUTE(ZombiePerkManager.PerkType.DOUBLE_TAP, Tier.MAJOR, "Fatality",
                "Gun hits can instantly kill low health zombies."),
        DOUBLE_TAP_MAJOR_CONSECUTIVE(ZombiePerkManager.PerkType.DOUBLE_TAP, Tier.MAJOR, "Target Lock",
                "Consecutive hits on the same target deal increasingly more damage, resetting when hitting a different enemy."),
        DOUBLE_TAP_MAJOR_FOURTH_BULLET(ZombiePerkManager.PerkType.DOUBLE_TAP, Tier.MAJOR, "Fourth Time's the Charm",
                "Every 4th bullet in a magazine does bonus damage."),
        DOUBLE_TAP_MINOR_AMMO_CONSERVE(ZombiePerkManager.PerkType.DOUBLE_TAP, Tier.MINOR, "Resourceful",
                "Shots have a small chance to refund ammo to the magazine."),
        DOUBLE_TAP_MINOR_DOUBLE_KILL_REFILL(ZombiePerkManager.PerkType.DOUBLE_TAP, Tier.MINOR, "Onslaught",
                "Killing two enemies quickly returns ammo to the magazine."),
        DOUBLE_TAP_MINOR_FIRE_RATE(ZombiePerkManager.PerkType.DOUBLE_TAP, Tier.MINOR, "Trigger Happy",
                "Further increases Double Tap's fire-rate bonus."),
        PHD_MAJOR_SLIDE_EXPLOSION(ZombiePerkManager.PerkType.PHD, Tier.MAJOR, "PHD Slider",
                "Sliding into enemies triggers a PHD explosion."),
        PHD_MAJOR_DIVE_BOMB(ZombiePerkManager.PerkType.PHD, Tier.MAJOR, "Gravity MD",
                "Crouching while airborne triggers a PHD explosion when you land."),
        PHD_MAJOR_BULL_RUSH(ZombiePerkManager.PerkType.PHD, Tier.MAJOR, "Dr. Ram",
                "Sprinting into zombies damages, stuns, and pushes them away."),
        PHD_MINOR_EXPLOSION_POWER(ZombiePerkManager.PerkType.PHD, Tier.MINOR, "Explosive Temper",
                "PHD explosion damage is increased."),
        PHD_MINOR_SLIDE_BOOST(ZombiePerkManager.PerkType.PHD, Tier.MINOR, "Tribologist",
                "Increases sliding speed and distance."),
        PHD_MINOR_EXPLOSION_RADIUS(ZombiePerkManager.PerkType.PHD, Tier.MINOR, "Volatile",
                "PHD explosion radius is increased."),
        /**
         * onTeammateRevived reads the number of preserved perks from config, with a floor of 1,
         * and passes it to ZombiePerkManager.restoreLastDownedPerksUpTo.
         */
        QUICK_REVIVE_MAJOR_PERK_PRESERVE(ZombiePerkManager.PerkType.QUICK_REVIVE, Tier.MAJOR, "Sōten Kisshun",
                "Revived allies keep up to 5 perks."),
        QUICK_REVIVE_MAJOR_DOWNED_SUPPORT(ZombiePerkManager.PerkType.QUICK_REVIVE, Tier.MAJOR, "Ballad of Fallen Angels",
                "Gain Speed and Resistance while a downed ally is nearby."),
        QUICK_REVIVE_MAJOR_REVIVE_SLOW(ZombiePerkManager.PerkType.QUICK_REVIVE, Tier.MAJOR, "Duskfield",
                "Nearby zombies are slowed while you revive an ally."),
        QUICK_REVIVE_MINOR_POST_REVIVE_SPEED(ZombiePerkManager.PerkType.QUICK_REVIVE, Tier.MINOR, "Adrenaline",
                "Reviving an ally briefly speeds up both players."),
        QUICK_REVIVE_MINOR_EXTRA_SELF_REVIVE(ZombiePerkManager.PerkType.QUICK_REVIVE, Tier.MINOR, "1-Up",
                "Lets you craft an additional self revive kit."),
        QUICK_REVIVE_MINOR_HEAL_REVIVER(ZombiePerkManager.PerkType.QUICK_REVIVE, Tier.MINOR, "Max Potion",
                "Reviving an ally fully heals you."),
        ELEMENTAL_POP_MAJOR_RETALIATION_AAT(ZombiePerkManager.PerkType.ELEMENTAL_POP, Tier.MAJOR, "Counter Offensive",
                "Enemies that hit you can trigger a random AAT."),
        ELEMENTAL_POP_MAJOR_MATCH_WEAPON_AAT(ZombiePerkManager.PerkType.ELEMENTAL_POP, Tier.MAJOR, "Focused Element",
                "If your weapon has an AAT, Elemental Pop only uses that AAT."),
        ELEMENTAL_POP_MAJOR_DOUBLE_AAT(ZombiePerkManager.PerkType.ELEMENTAL_POP, Tier.MAJOR, "Prismatic",
                "After one AAT triggers, there is a chance for a second AAT to occur as well."),
        ELEMENTAL_POP_MINOR_COOLDOWNS(ZombiePerkManager.PerkType.ELEMENTAL_POP, Tier.MINOR, "Overclock",
                "Slightly reduces all AAT cooldowns."),
        ELEMENTAL_POP_MINOR_EQUIPMENT_KILLS(ZombiePerkManager.PerkType.ELEMENTAL_POP, Tier.MINOR, "Elemental Equipment",
                "Equipment kills have a very high chance to trigger an AAT."),
        ELEMENTAL_POP_MINOR_SLIDE_COOLDOWN(ZombiePerkManager.PerkType.ELEMENTAL_POP, Tier.MINOR, "Momentum",
                "Sliding kills reduce your next Elemental Pop cooldown."),
        WIDOWS_WINE_MAJOR_SPIDER(ZombiePerkManager.PerkType.WIDOWS_WINE, Tier.MAJOR, "Broodmother",
                "Using a Widow's Wine charge can summon a friendly spider."),
        WIDOWS_WINE_MAJOR_SLOW_FIELD(ZombiePerkManager.PerkType.WIDOWS_WINE, Tier.MAJOR, "Winter's Wail",
                "Defensive hits consume a charge to create a slowing aura. Charges regenerate over time."),
        WIDOWS_WINE_MAJOR_EQUIPMENT_SLOW(ZombiePerkManager.PerkType.WIDOWS_WINE, Tier.MAJOR, "Entangled",
                "Your other equipment also slows enemies it damages, allowing them to drop Widow's Wine powerups."),
        WIDOWS_WINE_MINOR_STUN_DURATION(ZombiePerkManager.PerkType.WIDOWS_WINE, Tier.MINOR, "Stickier Webs",
                "Increases WW's stun duration."),
        /**
         * Besides its drop-chance role, getWintersWailChargeCooldownTicks checks this constant to
         * shorten the Winter's Wail recharge. Its display name is also shared with
         * TURNED_MAJOR_SPREAD.
         */
        WIDOWS_WINE_MINOR_DROP_CHANCE(ZombiePerkManager.PerkType.WIDOWS_WINE, Tier.MINOR, "Infestation",
                "Slightly increases Widow's Wine grenade drop chance/reduces Winter's Wail's cooldown."),
        WIDOWS_WINE_MINOR_EXTRA_GRENADE(ZombiePerkManager.PerkType.WIDOWS_WINE, Tier.MINOR, "Extra Charge",
                "Allows one additional WW grenade."),
        BLOOD_WOLF_MAJOR_BLEED(ZombiePerkManager.PerkType.BLOOD_WOLF_BITE, Tier.MAJOR, "Scarlet Rot",
                "Luna applies a bleed damage-over-time effect."),
        BLOOD_WOLF_MAJOR_BABY_WOLVES(ZombiePerkManager.PerkType.BLOOD_WOLF_BITE, Tier.MAJOR, "Pack of Friends",
                "Luna kills can summon baby wolves to fight temporarily."),
        BLOOD_WOLF_MAJOR_LIFE_MEND(ZombiePerkManager.PerkType.BLOOD_WOLF_BITE, Tier.MAJOR, "Holy Bones",
                "Luna kills can spawn a tracking red healing orb."),
        BLOOD_WOLF_MINOR_ENRAGED(ZombiePerkManager.PerkType.BLOOD_WOLF_BITE, Tier.MINOR, "Luna's Rage",
                "If you go down while Luna is active, she becomes enraged, killing everything."),
        BLOOD_WOLF_MINOR_FEWER_KILLS(ZombiePerkManager.PerkType.BLOOD_WOLF_BITE, Tier.MINOR, "Scent of the Hunt",
                "Requires fewer kills to summon Luna."),
        BLOOD_WOLF_MINOR_PICKUPS(ZombiePerkManager.PerkType.BLOOD_WOLF_BITE, Tier.MINOR, "Scavenging Hound",
                "Luna collects Scrap and Vulture Aid drops for you."),
        DEADSHOT_MAJOR_HEADSHOT_DAMAGE(ZombiePerkManager.PerkType.DEADSHOT, Tier.MAJOR, "Deadlier Daiquiri",
                "Increases headshot damage."),
        DEADSHOT_MAJOR_FULL_HEALTH_CRIT(ZombiePerkManager.PerkType.DEADSHOT, Tier.MAJOR, "Truth Bullet",
                "Critical hits deal double damage to full health enemies."),
        DEADSHOT_MAJOR_POINT_BLANK(ZombiePerkManager.PerkType.DEADSHOT, Tier.MAJOR, "Close Quarters",
                "Bullets deal bonus damage at point-blank range."),
        DEADSHOT_MINOR_POINT_BLANK_SPEED(ZombiePerkManager.PerkType.DEADSHOT, Tier.MINOR, "Killing Wind",
                "Point-blank kills briefly increase movement speed."),
        DEADSHOT_MINOR_LONG_RANGE(ZombiePerkManager.PerkType.DEADSHOT, Tier.MINOR, "Dead Man's Tale",
                "Increases long-range bullet damage."),
        DEADSHOT_MINOR_RECOIL(ZombiePerkManager.PerkType.DEADSHOT, Tier.MINOR, "Steady Hands",
                "Heavily reduces weapon recoil."),
        MULE_KICK_MAJOR_EQUIPMENT_KEEP(ZombiePerkManager.PerkType.MULE_KICK, Tier.MAJOR, "Extra Serving",
                "Equipment has a chance not to be consumed on use."),
        MULE_KICK_MAJOR_EXTRA_MELEE(ZombiePerkManager.PerkType.MULE_KICK, Tier.MAJOR, "Seven Strike",
                "Allows holding one additional melee weapon."),
        MULE_KICK_MAJOR_PAP_CHAIN(ZombiePerkManager.PerkType.MULE_KICK, Tier.MAJOR, "Multi-Pack",
                "Pack-a-Punching a weapon can cause a random weapon to be PaPed to the same level. If unsuccessful, the chance of this activating raises slightly, resetting when it is successful."),
        MULE_KICK_MINOR_PERK_REFUND(ZombiePerkManager.PerkType.MULE_KICK, Tier.MINOR, "Kickback",
                "Buying a perk refunds some points."),
        MULE_KICK_MINOR_SWAP_SPEED(ZombiePerkManager.PerkType.MULE_KICK, Tier.MINOR, "Readied Arsenal",
                "Swap weapons faster."),
        MULE_KICK_MINOR_RESERVE_CLIP(ZombiePerkManager.PerkType.MULE_KICK, Tier.MINOR, "Pack Mule",
                "Carry one additional magazine of reserve ammo per weapon."),
        MELEE_MACCHIATO_MAJOR_HEAL(ZombiePerkManager.PerkType.MELEE_MACCHIATO, Tier.MAJOR, "Vampiric Swings",
                "Successful melee hits restore a flat amount of health."),
        MELEE_MACCHIATO_MAJOR_SWEEP(ZombiePerkManager.PerkType.MELEE_MACCHIATO, Tier.MAJOR, "Galestorm",
                "Greatly increases sweeping-edge damage."),
        MELEE_MACCHIATO_MAJOR_BLEED(ZombiePerkManager.PerkType.MELEE_MACCHIATO, Tier.MAJOR, "Decapitation",
                "Critical/headshot melee hits have a configurable chance to cause bleed damage over time."),
        MELEE_MACCHIATO_MINOR_KILL_POINTS(ZombiePerkManager.PerkType.MELEE_MACCHIATO, Tier.MINOR, "Blood Money",
                "Melee kills award extra points."),
        MELEE_MACCHIATO_MINOR_RELOAD(ZombiePerkManager.PerkType.MELEE_MACCHIATO, Tier.MINOR, "Express Ammo",
                "Melee hits reload part of one carried gun's magazine."),
        MELEE_MACCHIATO_MINOR_DAMAGE(ZombiePerkManager.PerkType.MELEE_MACCHIATO, Tier.MINOR, "Power Slash",
                "Melee attacks deal slightly more damage."),
        STAMIN_UP_MAJOR_SPRINT_FIRE(ZombiePerkManager.PerkType.STAMIN_UP, Tier.MAJOR, "Guns Up",
                "Allows firing while sprinting."),
        STAMIN_UP_MAJOR_CHARGED_SLIDE(ZombiePerkManager.PerkType.STAMIN_UP, Tier.MAJOR, "Trail Blazers",
                "Build up a charge when crouching. Upon letting go, fly forward dealing damage."),
        STAMIN_UP_MAJOR_DAMAGE_SPRINT(ZombiePerkManager.PerkType.STAMIN_UP, Tier.MAJOR, "Achtung",
                "Taking damage briefly increases movement speed further."),
        STAMIN_UP_MINOR_EQUIPMENT_SPEED(ZombiePerkManager.PerkType.STAMIN_UP, Tier.MINOR, "Hot Foot",
                "Equipment kills briefly grant a movement speed boost."),
        STAMIN_UP_MINOR_SLIDE_SPEED(ZombiePerkManager.PerkType.STAMIN_UP, Tier.MINOR, "Amplified",
                "Finishing a slide briefly grants a movement speed boost."),
        STAMIN_UP_MINOR_SPRINT_RESISTANCE(ZombiePerkManager.PerkType.STAMIN_UP, Tier.MINOR, "Unmoving Momentum",
                "Reduces damage and hit disruption while sprinting."),
        WISP_TEA_MAJOR_HEALING_ORB(ZombiePerkManager.PerkType.WISP_TEA, Tier.MAJOR, "Diarahan",
                "The wisp changes to a healing wisp, granting periodic heals while it's active."),
        WISP_TEA_MAJOR_DECOY_ORB(ZombiePerkManager.PerkType.WISP_TEA, Tier.MAJOR, "Puppet",
                "The wisp will now instead distract zombies shortly, damaging distracted zombies."),
        WISP_TEA_MAJOR_REVIVE_ORB(ZombiePerkManager.PerkType.WISP_TEA, Tier.MAJOR, "Guardian Angel",
                "The wisp is now capable of reviving you, up to 3 times per game."),
        WISP_TEA_MINOR_DURATION(ZombiePerkManager.PerkType.WISP_TEA, Tier.MINOR, "Echoes",
                "The wisp stays for longer."),
        WISP_TEA_MINOR_COOLDOWN(ZombiePerkManager.PerkType.WISP_TEA, Tier.MINOR, "Transcendence",
                "The wisp has a shorter cooldown."),
        WISP_TEA_MINOR_PICKUPS(ZombiePerkManager.PerkType.WISP_TEA, Tier.MINOR, "Treasure Hunter",
                "The wisp will go out of its way to pickup nearby drops for the player."),
        /**
         * From here on, constants use the alternate-ammo constructor, so perk() returns null.
         * hasActiveAugment rejects them for that reason, so they must be checked with
         * hasActiveAatAugment.
         */
        FIREWORKS_MAJOR_TURRET(TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, Tier.MAJOR, "Starburst",
                "A stationary ball repeatedly fires fireworks in all directions."),
        FIREWORKS_MAJOR_FLARES(TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, Tier.MAJOR, "Flares",
                "Replaces normal Fireworks with ground flares that explode after a short delay."),
        FIREWORKS_MAJOR_WHEELS(TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, Tier.MAJOR, "Firework Wheels",
                "Replaces normal Fireworks with a rotating three-color connected firework triangle that damages zombies on or inside it."),
        FIREWORKS_MINOR_DURATION(TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, Tier.MINOR, "Encore",
                "Fireworks lasts longer and gains one additional base activation."),
        FIREWORKS_MINOR_COOLDOWN(TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, Tier.MINOR, "Shorter Fuse",
                "Reduces Fireworks cooldown."),
        FIREWORKS_MINOR_DAMAGE(TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, Tier.MINOR, "Festival Show",
                "Fireworks deals more damage and can affect more zombies per burst."),
        TURNED_MAJOR_EXPLOSIVE(TwoByTwoModelBlock.AlternateAmmoType.TURNED, Tier.MAJOR, "Memento Mori",
                "Turned charges a crowd near the end of its life and explodes for heavy damage."),
        TURNED_MAJOR_TOXIC_CLOUD(TwoByTwoModelBlock.AlternateAmmoType.TURNED, Tier.MAJOR, "Toxic",
                "Turned periodically releases a damaging toxic cloud."),
        TURNED_MAJOR_SPREAD(TwoByTwoModelBlock.AlternateAmmoType.TURNED, Tier.MAJOR, "Infestation",
                "While alive, the main Turned can convert zombies it hits. Children die with the parent."),
        TURNED_MINOR_ROTTEN_FLESH(TwoByTwoModelBlock.AlternateAmmoType.TURNED, Tier.MINOR, "Rotten Rewards",
                "Base Turned hits can create a non-pickup health reward."),
        TURNED_MINOR_DAMAGE(TwoByTwoModelBlock.AlternateAmmoType.TURNED, Tier.MINOR, "Undead Rage",
                "Turned zombies deal more damage."),
        TURNED_MINOR_COOLDOWN(TwoByTwoModelBlock.AlternateAmmoType.TURNED, Tier.MINOR, "Evolving Disease",
                "Reduces Turned cooldown."),
        LIGHT_MEND_MAJOR_DAMAGE_TRAIL(TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND, Tier.MAJOR, "Salvation",
                "Healing orbs damage zombies they travel through."),
        LIGHT_MEND_MAJOR_BUFF(TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND, Tier.MAJOR, "Renewal",
                "Healing orbs briefly grant damage and movement speed to players they reach."),
        LIGHT_MEND_MAJOR_EMERGENCY_HEAL(TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND, Tier.MAJOR, "Emergency Resurgence",
                "Healing is increased when the recipient is below one-third health."),
        LIGHT_MEND_MINOR_HEAL(TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND, Tier.MINOR, "Increased Invigoration",
                "Light Mend heals more and grants more absorption."),
        LIGHT_MEND_MINOR_SPEED(TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND, Tier.MINOR, "Rapid Life",
                "Healing orbs travel faster."),
        LIGHT_MEND_MINOR_DOUBLE_ORB(TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND, Tier.MINOR, "Second Bloom",
                "Light Mend has a small chance to spawn a second healing orb."),
        BLAST_FURNACE_MAJOR_DEATH_EXPLOSION(TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE, Tier.MAJOR, "Flame Detonation",
                "Burning zombies create one large damage explosion on death."),
        BLAST_FURNACE_MAJOR_FIRE_POOL(TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE, Tier.MAJOR, "Lava Pools",
                "Creates a damaging fire pool from a burning zombie death."),
        BLAST_FURNACE_MAJOR_BURN_VULNERABILITY(TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE, Tier.MAJOR, "Kindling the Bonfire",
                "Enemies burning from Blast Furnace take increased damage."),
        BLAST_FURNACE_MINOR_DURATION(TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE, Tier.MINOR, "Endless Flame",
                "Increases Blast Furnace burn duration."),
        BLAST_FURNACE_MINOR_SPREAD(TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE, Tier.MINOR, "Falling Embers",
                "Slightly increases Blast Furnace fire spread."),
        BLAST_FURNACE_MINOR_DAMAGE(TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE, Tier.MINOR, "Profaned Flame",
                "Increases Blast Furnace burn damage."),
        CRYO_FREEZE_MAJOR_VULNERABILITY(TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE, Tier.MAJOR, "Brittle Ice",
                "Frozen zombies take increased damage."),
        CRYO_FREEZE_MAJOR_LINGERING_SLOW(TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE, Tier.MAJOR, "Deep Freeze",
                "After Cryo Freeze ends, zombies remained slowed for a short duration."),
        CRYO_FREEZE_MAJOR_SHATTER(TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE, Tier.MAJOR, "Shatter",
                "Direct player weapon hits can shatter a currently frozen zombie, killing it instantly."),
        CRYO_FREEZE_MINOR_THAW_DAMAGE(TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE, Tier.MINOR, "Thawing",
                "Zombies take damage when they thaw."),
        CRYO_FREEZE_MINOR_DURATION(TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE, Tier.MINOR, "Long Freeze",
                "Cryo Freeze lasts longer."),
        CRYO_FREEZE_MINOR_CHANCE(TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE, Tier.MINOR, "Cold Snap",
                "Increases Cryo Freeze activation chance."),
        DEAD_WIRE_MAJOR_LIGHTNING_STRIKE(TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE, Tier.MAJOR, "Gathering Storm",
                "Causes repeated lightning bolts to strike stunned zombies, doing damage."),
        DEAD_WIRE_MAJOR_ELECTRIC_ORB(TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE, Tier.MAJOR, "Ball Lightning",
                "Creates a roaming ball of lightning that damages and stuns zombies."),
        DEAD_WIRE_MAJOR_FIELD_RECHARGE(TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE, Tier.MAJOR, "Static Charge",
                "Kills on Dead Wire-stunned zombies grant Field Upgrade charge."),
        DEAD_WIRE_MINOR_STUN_DURATION(TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE, Tier.MINOR, "Higher Voltage",
                "Increases Dead Wire stun duration."),
        DEAD_WIRE_MINOR_DAMAGE(TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE, Tier.MINOR, "Extreme Lightning",
                "Increases Dead Wire damage."),
        DEAD_WIRE_MINOR_COOLDOWN(TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE, Tier.MINOR, "Eye of the Storm",
                "Reduces Dead Wire cooldown.");

        // Exactly one of perk and alternateAmmoType is set, depending on what the augment belongs to.
        private final ZombiePerkManager.PerkType perk;
        private final TwoByTwoModelBlock.AlternateAmmoType alternateAmmoType;
        private final Tier tier;
        private final String displayName;
        private final String description;

        /**
         * Perk-owned constructor. It leaves alternateAmmoType null, so a perk augment never
         * matches the aat() filter in getAatAugments for a non-null ammo type.
         */
        AugmentId(ZombiePerkManager.PerkType perk, Tier tier, String displayName, String description) {
            this.perk = perk;
            this.alternateAmmoType = null;
            this.tier = tier;
            this.displayName = displayName;
            this.description = description;
        }

        /**
         * Alternate-ammo constructor. It leaves perk null, so getAugments with a non-null perk
         * never returns these constants.
         */
        AugmentId(TwoByTwoModelBlock.AlternateAmmoType alternateAmmoType, Tier tier, String displayName,
                String description) {
            this.perk = null;
            this.alternateAmmoType = alternateAmmoType;
            this.tier = tier;
            this.displayName = displayName;
            this.description = description;
        }

        public ZombiePerkManager.PerkType perk() { return perk; }
        public TwoByTwoModelBlock.AlternateAmmoType aat() { return alternateAmmoType; }
        public Tier tier() { return tier; }
        public String displayName() { return displayName; }
        public String description() { return description; }
    }

    /**
     * Tracks one summoned spider or baby wolf: the entity to look up, the player it fights for,
     * the dimension it lives in, and the game tick at which tickCompanionMap discards it.
     */
    private record FriendlyCompanionState(UUID entityId, UUID ownerId,
            ResourceKey<Level> dimension, long expiresAtTick) {}

    /**
     * A damage-over-time entry stored in BLEEDS under the target's UUID. nextDamageTick is the
     * only field that changes: tickBleeds advances it by intervalTicks each time it deals damage.
     */
    private static final class BleedState {
        private final UUID targetId;
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final long expiresAtTick;
        private long nextDamageTick;
        private final int intervalTicks;
        private final float damage;

        private BleedState(UUID targetId, UUID ownerId, ResourceKey<Level> dimension,
                long expiresAtTick, long nextDamageTick, int intervalTicks, float damage) {
            this.targetId = targetId;
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.expiresAtTick = expiresAtTick;
            this.nextDamageTick = nextDamageTick;
            this.intervalTicks = intervalTicks;
            this.damage = damage;
        }
    }

    /**
     * Root object that Gson reads from and writes to augment_loadouts.json. players is keyed by
     * the player UUID as a string. midRoundAugmentEditingEnabled is the persisted copy of the
     * static volatile flag of the same name.
     */
    private static final class AugmentStore {
        private Map<String, PlayerLoadout> players = new LinkedHashMap<>();
        private boolean midRoundAugmentEditingEnabled;
    }

    /**
     * Per-player loadout. Every choice is stored as an enum name or definition id string, so a
     * name that no longer resolves is skipped on read instead of failing the whole load. Any of
     * these fields can be null after Gson reads a file that lacks them, which is why each accessor
     * checks for null before use.
     */
    private static final class PlayerLoadout {
        private Map<String, PerkSelection> perks = new LinkedHashMap<>();
        private Map<String, PerkSelection> aats = new LinkedHashMap<>();
        private Map<String, PerkSelection> fieldUpgradeAugments = new LinkedHashMap<>();
        private List<String> gobblegums = new ArrayList<>();
        /**
         * A freshly created loadout starts on AETHER_SHROUD, which is also the fallback used by
         * getSelectedFieldUpgrade.
         */
        private String fieldUpgrade = FieldUpgradeManager.FieldUpgradeType.AETHER_SHROUD.name();
    }

    /**
     * A pair of choices for one owner. An empty string means no augment in that tier, and readers
     * treat blank and null alike.
     */
    private static final class PerkSelection {
        private String major = "";
        private String minor = "";
    }

    /**
     * Per-player shot counter for the fourth-bullet augment. weaponReference is compared by object
     * identity, so firing a different ItemStack instance restarts the count. bonusShotArmed and
     * bonusShotExpiresAtTick let the first damage event within two ticks of the armed shot receive
     * the bonus.
     */
    private static final class GunShotState {
        private ItemStack weaponReference;
        private int shotsSinceReload;
        private boolean bonusShotArmed;
        private long bonusShotExpiresAtTick;
    }

    /**
     * Per-player airborne and cooldown tracking for the dive-bomb and slider augments. wasOnGround
     * starts true, so a player whose first tracked tick is already an upward jump still counts as
     * having left the ground.
     */
    private static final class PhdPlayerState {
        private boolean wasOnGround = true;
        private boolean jumpEligible;
        private boolean airCrouchArmed;
        private long nextDiveBombTick;
        private long nextSlideExplosionTick;
    }

    /**
     * Damage summed since windowStartTick for the heavy-regeneration augment; it is replaced whole
     * on every hit instead of being mutated.
     */
    private record DamageWindowState(long windowStartTick, double totalDamage) {}

    /**
     * A fixed line from the player's eye to the chosen target, captured at activation. The
     * endpoints do not follow either entity afterwards, and emptyScale keeps the
     * magazine-emptiness factor for damage and width.
     */
    private record ArcState(UUID ownerId, ResourceKey<Level> dimension, Vec3 start,
            Vec3 end, long expiresAtTick, double emptyScale) {}

    /**
     * Stored in CONDUCTIVE_ENEMIES under the marked enemy's UUID. Only hits by ownerId before
     * expiresAtTick start or continue a chain through this enemy.
     */
    private record ConductiveState(UUID ownerId, long expiresAtTick, double emptyScale) {
    }

    /**
     * A stationary damaging ring placed at the player's position when Electric Cherry fires. It
     * keeps its own emptyScale for radius and damage.
     */
    private record StaticFieldState(UUID ownerId, ResourceKey<Level> dimension, Vec3 center,
            long expiresAtTick, double emptyScale) {}

    /**
     * The last gun target and how many hits in a row it has taken. A different target or a gap
     * longer than the reset time starts the count again at 1.
     */
    private record ConsecutiveHitState(UUID targetId, int hitCount, long lastHitTick) {
    }

    /**
     * A one-off magazine refund to apply to a specific weapon stack once the game tick reaches
     * dueTick.
     */
    private record PendingAmmoRefund(UUID playerId, ItemStack weapon, int rounds, long dueTick) {}

    /**
     * Record equality on both ids lets one map entry hold a cooldown or immunity for a particular
     * player and enemy pair.
     */
    private record PlayerEnemyKey(UUID playerId, UUID enemyId) {}

    /**
     * Tracks a Turned rotten-flesh display entity: who may collect it, where it lives and when it
     * expires.
     */
    private record TurnedFleshDrop(UUID entityId, UUID ownerId,
            ResourceKey<Level> dimension, long expiresAtTick) {}

    /**
     * A red healing orb that moves toward its owner. position is the only mutable field and is
     * updated each tick by tickBloodMendOrbs.
     */
    private static final class BloodMendOrbState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private Vec3 position;
        private final float healAmount;
        private final long expiresAtTick;

        private BloodMendOrbState(UUID ownerId, ResourceKey<Level> dimension,
                Vec3 position, float healAmount, long expiresAtTick) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.position = position;
            this.healAmount = healAmount;
            this.expiresAtTick = expiresAtTick;
        }

        UUID ownerId() {
            return ownerId;
        }

        ResourceKey<Level> dimension() {
            return dimension;
        }

        float healAmount() {
            return healAmount;
        }

        long expiresAtTick() {
            return expiresAtTick;
        }
    }

    /**
     * Pretty printing keeps the stored loadout file readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int GOBBLEGUM_LOADOUT_SLOTS = 5;
    /**
     * Fixed modifier ids let the tick code find, replace and remove exactly the modifiers this
     * class added, without touching modifiers added by other code.
     */
    private static final ResourceLocation JUGGERNOG_AUGMENT_HEALTH_MODIFIER_ID = PelvaRix.loc("augment_juggernog_extra_health");
    private static final ResourceLocation SPEED_COLA_RELOAD_MOVE_MODIFIER_ID =
            PelvaRix.loc("augment_speed_cola_reload_move");
    /**
     * Marker ids become zero-value luck modifiers through updateMarkerModifier; the ForCurrentSide
     * methods test only whether the marker is present, never its amount.
     */
    private static final ResourceLocation SPEED_COLA_RELOAD_SPEED_MARKER_ID = PelvaRix.loc("augment_speed_cola_reload_speed_marker");
    private static final ResourceLocation DEADSHOT_RECOIL_MARKER_ID =
            PelvaRix.loc("augment_deadshot_recoil_marker");
    private static final ResourceLocation STAMIN_UP_SPRINT_FIRE_MARKER_ID =
            PelvaRix.loc("augment_stamin_up_sprint_fire_marker");
    private static final ResourceLocation SPEED_COLA_WEAPON_SWAP_MARKER_ID =
            PelvaRix.loc("augment_speed_cola_weapon_swap_marker");
    private static final ResourceLocation PHD_SLIDER_MARKER_ID =
            PelvaRix.loc("augment_phd_slider_marker");
    private static final ResourceLocation PHD_LONG_SLIDE_MARKER_ID =
            PelvaRix.loc("augment_phd_long_slide_marker");
    private static final ResourceLocation STAMIN_UP_DAMAGE_SPRINT_MODIFIER_ID = PelvaRix.loc("augment_stamin_up_damage_sprint");
    /**
     * Read by canEditLoadout. It is loaded from the store in onServerStarted and written through
     * to the file by setMidRoundAugmentEditingEnabled.
     */
    private static volatile boolean midRoundAugmentEditingEnabled = false;
    /**
     * The runtime maps and sets below exist only in memory and are keyed by player UUID unless
     * noted otherwise. clearRuntimeState empties most of them, and cleanupPlayerAfterExit removes
     * one player's entries.
     */
    private static final Map<UUID, Long> JUGGERNOG_REGEN_COOLDOWN_UNTIL = new HashMap<>();
    private static final Map<UUID, DamageWindowState> JUGGERNOG_REGEN_DAMAGE_WINDOWS =
            new HashMap<>();
    private static final Map<UUID, Long> SPEED_RELOAD_MOVE_UNTIL = new HashMap<>();
    private static final Map<UUID, Integer> ELECTRIC_CLIP_KILLS = new HashMap<>();
    /**
     * Keyed by owner, so each player has at most one arc; a new activation replaces the previous
     * arc.
     */
    private static final Map<UUID, ArcState> ELECTRIC_ARCS = new HashMap<>();
    /**
     * Keyed by enemy UUID, so a later activation by another player overwrites who owns the mark on
     * a shared enemy.
     */
    private static final Map<UUID, ConductiveState> CONDUCTIVE_ENEMIES = new HashMap<>();
    /**
     * A plain list, because a single player can have several static fields active at the same
     * time.
     */
    private static final List<StaticFieldState> STATIC_FIELDS = new ArrayList<>();
    private static final Map<UUID, ConsecutiveHitState> CONSECUTIVE_HITS = new HashMap<>();
    private static final Map<UUID, GunShotState> GUN_SHOTS = new HashMap<>();
    private static final List<PendingAmmoRefund> PENDING_AMMO_REFUNDS = new ArrayList<>();
    private static final Map<UUID, Long> LAST_DOUBLE_TAP_KILL_TICK = new HashMap<>();
    private static final Map<UUID, Long> DOUBLE_TAP_EXECUTE_CHECK_COOLDOWN_UNTIL = new HashMap<>();
    private static final Map<UUID, PhdPlayerState> PHD_STATES = new HashMap<>();
    /**
     * Per player and enemy pair, so a bull rush can hit a new enemy immediately while the one just
     * hit stays on cooldown.
     */
    private static final Map<PlayerEnemyKey, Long> BULL_RUSH_COOLDOWN_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> BULL_RUSH_PLAYER_COOLDOWN_UNTIL = new HashMap<>();
    /**
     * Also written by the PHD slider in tickPhdAugments. While an entry is live,
     * onIncomingDamageHigh zeroes damage from that enemy to that player.
     */
    private static final Map<PlayerEnemyKey, Long> BULL_RUSH_IMMUNITY_UNTIL = new HashMap<>();
    /**
     * Holds a player's id only while hurtAsAugment is dealing damage. onIncomingDamageLow checks
     * it and skips every attacker-side augment for that damage, so augment damage does not trigger
     * further augment effects.
     */
    private static final Set<UUID> AUGMENT_DAMAGE_GUARD = new HashSet<>();
    /**
     * Prevents a nested conductive chain for the same attacker while triggerConductiveChain is
     * still dealing its hops.
     */
    private static final Set<UUID> CONDUCTIVE_CHAIN_GUARD = new HashSet<>();
    /**
     * Prevents re-entering the equipment-kill Elemental Pop trigger while it is already running
     * for this attacker.
     */
    private static final Set<UUID> ELEMENTAL_EQUIPMENT_GUARD = new HashSet<>();
    private static final Map<UUID, Long> WIDOW_SLOW_FIELD_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> WIDOW_WAIL_NEXT_CHARGE_TICK = new HashMap<>();
    /**
     * Both companion maps are keyed by the summoned entity's UUID; the owning player is kept
     * inside the state.
     */
    private static final Map<UUID, FriendlyCompanionState> FRIENDLY_SPIDERS = new HashMap<>();
    private static final Map<UUID, FriendlyCompanionState> BABY_WOLVES = new HashMap<>();
    private static final Map<UUID, Integer> BLOOD_WOLF_BABY_KILL_COUNTS = new HashMap<>();
    private static final List<BloodMendOrbState> BLOOD_MEND_ORBS = new ArrayList<>();
    /**
     * Keyed by target, so a target carries at most one bleed; applying a new bleed replaces the
     * old one, including its damage and timing.
     */
    private static final Map<UUID, BleedState> BLEEDS = new HashMap<>();
    private static final Set<UUID> ENRAGED_LUNA_OWNERS = new HashSet<>();
    /**
     * Consecutive Multi-Pack failures per player. Each failure raises the next chance, and a
     * success removes the entry.
     */
    private static final Map<UUID, Integer> MULE_PAP_FAILURES = new HashMap<>();
    private static final Map<UUID, Integer> STAMIN_CHARGE_TICKS = new HashMap<>();
    private static final Set<UUID> STAMIN_CHARGED = new HashSet<>();
    private static final Set<UUID> STAMIN_FIRE_SLIDES = new HashSet<>();
    private static final Set<UUID> STAMIN_WAS_SLIDING = new HashSet<>();
    private static final Map<UUID, Long> STAMIN_DAMAGE_SPEED_UNTIL = new HashMap<>();
    /**
     * Charge credit accumulated by other code until consumeFieldUpgradeChargeCredit takes the
     * whole sum at once.
     */
    private static final Map<UUID, Double> FIELD_UPGRADE_CHARGE_CREDITS = new HashMap<>();
    private static final Map<UUID, Long> LIGHT_MEND_GUN_DAMAGE_BUFF_UNTIL = new HashMap<>();
    /**
     * Keyed by the display entity's UUID, so tickTurnedFleshDrops can look each drop up directly.
     */
    private static final Map<UUID, TurnedFleshDrop> TURNED_FLESH_DROPS = new HashMap<>();
    /**
     * Lazily loaded cache of the loadout file. A null value makes the next loadStore call read the
     * file again.
     */
    private static AugmentStore store;

    private ZombieAugmentManager() {}

    /**
     * Sends a message instead of opening the menu when the player is in a running game and
     * mid-round editing is off. The menu is built with the captured player argument, not the
     * factory's menuPlayer.
     */
    public static void openLoadout(ServerPlayer player) {
        if (player == null) return;
        if (!canEditLoadout(player)) {
            player.sendSystemMessage(Component.literal("Changing augments mid-round is disabled"));
            return;
        }
        player.openMenu(new SimpleMenuProvider((containerId, inventory, menuPlayer) ->
                new ZombieAugmentMenu(containerId, inventory, player),
                Component.literal("Zombies Loadout")));
    }

    /**
     * Needs both a game in progress and this player's UUID registered in it; being online during
     * someone else's game is not enough.
     */
    public static boolean isPlayerInActiveGame(ServerPlayer player) {
        return player != null
                && ZombieLobbyManager.isGameInProgress()
                && ZombieLobbyManager.isPlayerInGame(player.getUUID());
    }

    /**
     * For any non-null player outside a running game this is true; inside a game it follows the
     * mid-round toggle. The augment and field-upgrade setters check it, while the gobblegum
     * setters use isPlayerInActiveGame instead.
     */
    public static boolean canEditLoadout(ServerPlayer player) {
        return player != null
                && (!isPlayerInActiveGame(player) || midRoundAugmentEditingEnabled);
    }

    /**
     * Drops the cached store so the file is read afresh for this server, then copies the persisted
     * mid-round toggle into the static flag.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        store = null;
        midRoundAugmentEditingEnabled = loadStore().midRoundAugmentEditingEnabled;
    }

    public static boolean isMidRoundAugmentEditingEnabled() {
        return midRoundAugmentEditingEnabled;
    }

    /**
     * Updates the in-memory flag first, so canEditLoadout sees the change at once even if the file
     * write fails and is only logged.
     */
    public static void setMidRoundAugmentEditingEnabled(boolean enabled) {
        midRoundAugmentEditingEnabled = enabled;
        AugmentStore currentStore = loadStore();
        currentStore.midRoundAugmentEditingEnabled = enabled;
        saveStore();
    }

    /**
     * Because this returns false, the first branch of isGobblegumAllowedByLoadout allows every gum
     * whatever the stored list holds.
     */
    public static boolean isGobblegumInventoryEnabled() {
        return false;
    }

    /**
     * Builds a new array on each call by scanning all constants. Null arguments give an empty
     * array rather than null, so callers can loop without checks.
     */
    public static AugmentId[] getAugments(ZombiePerkManager.PerkType perk, Tier tier) {
        if (perk == null || tier == null) return new AugmentId[0];
        return Arrays.stream(AugmentId.values())
                .filter(a -> a.perk() == perk && a.tier() == tier)
                .toArray(AugmentId[]::new);
    }

    public static AugmentId[] getAatAugments(
            TwoByTwoModelBlock.AlternateAmmoType aat, Tier tier) {
        if (aat == null || tier == null) return new AugmentId[0];
        return Arrays.stream(AugmentId.values())
                .filter(a -> a.aat() == aat && a.tier() == tier)
                .toArray(AugmentId[]::new);
    }

    /**
     * Position of the stored choice inside getAatAugments for the same owner and tier, or -1 when
     * nothing valid is stored. A stored FIREWORKS_MAJOR_WHEELS gives 2 for FIREWORKS MAJOR,
     * because Starburst and Flares come before it.
     */
    public static int getAatSelectedIndex(ServerPlayer player,
            TwoByTwoModelBlock.AlternateAmmoType aat, Tier tier) {
        AugmentId selected = getAatSelected(player, aat, tier);
        if (selected == null) return -1;
        AugmentId[] choices = getAatAugments(aat, tier);
        for (int i = 0; i < choices.length; i++) {
            if (choices[i] == selected) return i;
        }
        return -1;
    }

    /**
     * Returns null when the player has no entry or no aats map, when the value is blank, when
     * valueOf throws for an unknown name, and when the stored name belongs to another owner or
     * tier. A hand-edited file therefore cannot activate a mismatched augment.
     */
    public static AugmentId getAatSelected(ServerPlayer player,
            TwoByTwoModelBlock.AlternateAmmoType aat, Tier tier) {
        if (player == null || aat == null || tier == null) return null;
        PlayerLoadout loadout = loadStore().players.get(player.getUUID().toString());
        if (loadout == null || loadout.aats == null) return null;
        PerkSelection selection = loadout.aats.get(aat.name());
        if (selection == null) return null;
        String raw = tier == Tier.MAJOR ? selection.major : selection.minor;
        if (raw == null || raw.isBlank()) return null;
        try {
            AugmentId augment = AugmentId.valueOf(raw);
            return augment.aat() == aat && augment.tier() == tier ? augment : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Ignores the call while editing is locked, or when the augment does not belong to this owner
     * and tier. A null augment clears the tier by storing an empty string. Missing player and
     * owner entries are created before the whole file is rewritten.
     */
    public static void setAatSelected(ServerPlayer player,
            TwoByTwoModelBlock.AlternateAmmoType aat, Tier tier,
            AugmentId augment) {
        if (player == null || aat == null || tier == null) return;
        if (!canEditLoadout(player)) return;
        if (augment != null && (augment.aat() != aat || augment.tier() != tier)) return;
        AugmentStore currentStore = loadStore();
        PlayerLoadout loadout = currentStore.players.computeIfAbsent(player.getUUID().toString(),
                ignored -> new PlayerLoadout());
        // A file read from disk may lack the aats object, which leaves the field null after
        // loading.
        if (loadout.aats == null) loadout.aats = new LinkedHashMap<>();
        PerkSelection selection = loadout.aats.computeIfAbsent(aat.name(), ignored -> new PerkSelection());
        if (tier == Tier.MAJOR) selection.major = augment == null ? "" : augment.name();
        else selection.minor = augment == null ? "" : augment.name();
        saveStore();
    }

    /**
     * Works like getAatSelectedIndex but against the perk choices; -1 means no valid selection.
     */
    public static int getSelectedIndex(ServerPlayer player, ZombiePerkManager.PerkType perk, Tier tier) {
        AugmentId selected = getSelected(player, perk, tier);
        if (selected == null) return -1;
        AugmentId[] choices = getAugments(perk, tier);
        for (int i = 0; i < choices.length; i++) {
            if (choices[i] == selected) return i;
        }
        return -1;
    }

    /**
     * The same validation as getAatSelected, applied to the perks map and checked against perk()
     * instead of aat().
     */
    public static AugmentId getSelected(ServerPlayer player, ZombiePerkManager.PerkType perk, Tier tier) {
        if (player == null || perk == null || tier == null) return null;
        PlayerLoadout loadout = loadStore().players.get(player.getUUID().toString());
        if (loadout == null || loadout.perks == null) return null;
        PerkSelection selection = loadout.perks.get(perk.name());
        if (selection == null) return null;
        String raw = tier == Tier.MAJOR ? selection.major : selection.minor;
        if (raw == null || raw.isBlank()) return null;
        try {
            AugmentId augment = AugmentId.valueOf(raw);
            return augment.perk() == perk && augment.tier() == tier ? augment : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The same guards and storage rules as setAatSelected, writing into the perks map.
     */
    public static void setSelected(ServerPlayer player, ZombiePerkManager.PerkType perk, Tier tier,
            AugmentId augment) {
        if (player == null || perk == null || tier == null) return;
        if (!canEditLoadout(player)) return;
        if (augment != null && (augment.perk() != perk || augment.tier() != tier)) return;
        AugmentStore currentStore = loadStore();
        PlayerLoadout loadout = currentStore.players.computeIfAbsent(player.getUUID().toString(),
                ignored -> new PlayerLoadout());
        if (loadout.perks == null) loadout.perks = new LinkedHashMap<>();
        PerkSelection selection = loadout.perks.computeIfAbsent(perk.name(), ignored -> new PerkSelection());
        if (tier == Tier.MAJOR) selection.major = augment == null ? "" : augment.name();
        else selection.minor = augment == null ? "" : augment.name();
        saveStore();
    }

    /**
     * True only when a stored name parses as a FieldUpgradeType. A player with no entry returns
     * false even though getSelectedFieldUpgrade reports the default. Any saved setter creates the
     * entry with AETHER_SHROUD, so this turns true after the player's first saved loadout change.
     */
    public static boolean hasSelectedFieldUpgrade(ServerPlayer player) {
        if (player == null) return false;
        PlayerLoadout loadout = loadStore().players.get(player.getUUID().toString());
        if (loadout == null || loadout.fieldUpgrade == null || loadout.fieldUpgrade.isBlank()) return false;
        try {
            FieldUpgradeManager.FieldUpgradeType.valueOf(loadout.fieldUpgrade);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Falls back to AETHER_SHROUD for a null player, a missing or blank entry, and a name the enum
     * no longer has.
     */
    public static FieldUpgradeManager.FieldUpgradeType getSelectedFieldUpgrade(ServerPlayer player) {
        if (player == null) return FieldUpgradeManager.FieldUpgradeType.AETHER_SHROUD;
        PlayerLoadout loadout = loadStore().players.get(player.getUUID().toString());
        if (loadout == null || loadout.fieldUpgrade == null || loadout.fieldUpgrade.isBlank()) {
            return FieldUpgradeManager.FieldUpgradeType.AETHER_SHROUD;
        }
        try {
            return FieldUpgradeManager.FieldUpgradeType.valueOf(loadout.fieldUpgrade);
        } catch (IllegalArgumentException ignored) {
            return FieldUpgradeManager.FieldUpgradeType.AETHER_SHROUD;
        }
    }

    /**
     * Saves first, then tells FieldUpgradeManager, so that manager reads the new choice if it
     * looks the selection up again.
     */
    public static void setSelectedFieldUpgrade(ServerPlayer player, FieldUpgradeManager.FieldUpgradeType type) {
        if (player == null || type == null) return;
        if (!canEditLoadout(player)) return;
        AugmentStore currentStore = loadStore();
        PlayerLoadout loadout = currentStore.players.computeIfAbsent(player.getUUID().toString(),
                ignored -> new PlayerLoadout());
        loadout.fieldUpgrade = type.name();
        saveStore();
        FieldUpgradeManager.onLoadoutSelectionChanged(player);
    }

    /**
     * Resolves the stored id through FieldUpgradeAugmentDefinitions.findById and returns it only
     * when it belongs to this field upgrade and tier. It does not re-check isImplemented;
     * setSelectedFieldUpgradeAugment enforces that when choosing.
     */
    public static FieldUpgradeAugmentDefinitions.Definition getSelectedFieldUpgradeAugment(
            ServerPlayer player, FieldUpgradeManager.FieldUpgradeType type,
            FieldUpgradeAugmentDefinitions.Tier tier) {
        if (player == null || type == null || tier == null) return null;
        PlayerLoadout loadout = loadStore().players.get(player.getUUID().toString());
        if (loadout == null || loadout.fieldUpgradeAugments == null) return null;
        PerkSelection selection = loadout.fieldUpgradeAugments.get(type.name());
        if (selection == null) return null;
        String raw = tier == FieldUpgradeAugmentDefinitions.Tier.MAJOR ? selection.major : selection.minor;
        if (raw == null || raw.isBlank()) return null;
        FieldUpgradeAugmentDefinitions.Definition definition =
                FieldUpgradeAugmentDefinitions.findById(raw);
        return definition != null && definition.fieldUpgrade() == type
                && definition.tier() == tier ? definition : null;
    }

    /**
     * Matches by id string against the definitions for this field upgrade and tier, in the order
     * forTier returns them.
     */
    public static int getSelectedFieldUpgradeAugmentIndex(ServerPlayer player,
            FieldUpgradeManager.FieldUpgradeType type, FieldUpgradeAugmentDefinitions.Tier tier) {
        FieldUpgradeAugmentDefinitions.Definition selected =
                getSelectedFieldUpgradeAugment(player, type, tier);
        if (selected == null) return -1;
        List<FieldUpgradeAugmentDefinitions.Definition> choices =
                FieldUpgradeAugmentDefinitions.forTier(type, tier);
        for (int i = 0; i < choices.size(); i++) {
            if (choices.get(i).id().equals(selected.id())) return i;
        }
        return -1;
    }

    /**
     * Unlike the perk setters, this one also refuses definitions that
     * FieldUpgradeAugmentDefinitions reports as unimplemented. A null definition clears the tier.
     */
    public static void setSelectedFieldUpgradeAugment(ServerPlayer player,
            FieldUpgradeManager.FieldUpgradeType type, FieldUpgradeAugmentDefinitions.Tier tier,
            FieldUpgradeAugmentDefinitions.Definition definition) {
        if (player == null || type == null || tier == null) return;
        if (!canEditLoadout(player)) return;
        if (definition != null && (definition.fieldUpgrade() != type || definition.tier() != tier
                || !FieldUpgradeAugmentDefinitions.isImplemented(definition))) return;
        AugmentStore currentStore = loadStore();
        PlayerLoadout loadout = currentStore.players.computeIfAbsent(player.getUUID().toString(),
                ignored -> new PlayerLoadout());
        if (loadout.fieldUpgradeAugments == null) loadout.fieldUpgradeAugments = new LinkedHashMap<>();
        PerkSelection selection = loadout.fieldUpgradeAugments.computeIfAbsent(type.name(),
                ignored -> new PerkSelection());
        String value = definition == null ? "" : definition.id();
        if (tier == FieldUpgradeAugmentDefinitions.Tier.MAJOR) selection.major = value;
        else selection.minor = value;
        saveStore();
    }

	/**
	 * Bit i is set when the i-th definition for this field upgrade and tier is implemented; the
	 * result is 0 when augments are globally disabled. The loop stops before index 31 so the shift
	 * never reaches the sign bit. With implemented entries at positions 0 and 2 the mask is binary
	 * 101, which is 5.
	 */
	public static int getFieldUpgradeAugmentEnabledMask(FieldUpgradeManager.FieldUpgradeType type,
			FieldUpgradeAugmentDefinitions.Tier tier) {
		if (type == null || tier == null || !ZombiesConfig.INSTANCE.augmentsEnabled.get()) {
			return 0;
		}
		List<FieldUpgradeAugmentDefinitions.Definition> choices = FieldUpgradeAugmentDefinitions.forTier(type, tier);
		int mask = 0;
		for (int i = 0; i < choices.size() && i < 31; i++) {
			if (FieldUpgradeAugmentDefinitions.isImplemented(choices.get(i))) {
				mask |= 1 << i;
			}
		}
		return mask;
	}

	/**
	 * Requires the global augment switch, an implemented definition, the player's selected field
	 * upgrade being the one the definition belongs to, and the stored choice in that tier carrying
	 * this id. It does not check whether a game is running.
	 */
	public static boolean hasActiveFieldUpgradeAugment(ServerPlayer player, String augmentId) {
		if (player == null || augmentId == null || augmentId.isBlank()
				|| !ZombiesConfig.INSTANCE.augmentsEnabled.get()) {
			return false;
		}
		FieldUpgradeAugmentDefinitions.Definition definition = FieldUpgradeAugmentDefinitions.findById(augmentId);
		if (definition == null || !FieldUpgradeAugmentDefinitions.isImplemented(definition)) {
			return false;
		}
		if (getSelectedFieldUpgrade(player) != definition.fieldUpgrade()) {
			return false;
		}
		FieldUpgradeAugmentDefinitions.Definition selected = getSelectedFieldUpgradeAugment(player,
				definition.fieldUpgrade(), definition.tier());
		return selected != null && augmentId.equals(selected.id());
	}

	public static int getGobblegumLoadoutSlotCount() {
		return 5;
	}

	public static int getGobblegumCatalogSize() {
		return GobblegumManager.GobblegumType.values().length;
	}

	/**
	 * Returns null for an index outside the catalog instead of throwing.
	 */
	public static GobblegumManager.GobblegumType getGobblegumCatalogEntry(int index) {
		GobblegumManager.GobblegumType[] values = GobblegumManager.GobblegumType.values();
		return index >= 0 && index < values.length ? values[index] : null;
	}

	/**
	 * The slot indexes the parsed, deduplicated list from getGobblegumLoadout, not the raw stored
	 * strings, so blank or unknown entries do not take up slots.
	 */
	public static GobblegumManager.GobblegumType getGobblegumInSlot(ServerPlayer player, int slot) {
		if (player == null || slot < 0 || slot >= getGobblegumLoadoutSlotCount()) {
			return null;
		}

		List<GobblegumManager.GobblegumType> selected = getGobblegumLoadout(player);
		return slot < selected.size() ? selected.get(slot) : null;
	}

	/**
	 * Parses stored names in order, skipping blanks, unknown names and repeats, and stops adding
	 * after five. A stored list of X, blank, X, Y, with X and Y valid, yields X then Y.
	 */
	public static List<GobblegumManager.GobblegumType> getGobblegumLoadout(ServerPlayer player) {
		List<GobblegumManager.GobblegumType> result = new ArrayList<>();
		if (player == null) {
			return result;
		}
		PlayerLoadout loadout = loadStore().players.get(player.getUUID().toString());
		if (loadout == null || loadout.gobblegums == null) {
			return result;
		}
		for (String raw : loadout.gobblegums) {
			if (raw == null || raw.isBlank()) {
				continue;
			}
			try {
				GobblegumManager.GobblegumType type = GobblegumManager.GobblegumType.valueOf(raw);
				if (!result.contains(type) && result.size() < getGobblegumLoadoutSlotCount()) {
					result.add(type);
				}
			} catch (IllegalArgumentException ignored) {
			}
		}
		return result;
	}

	/**
	 * Means at least one stored entry resolves to a valid gum.
	 */
	public static boolean hasCustomGobblegumLoadout(ServerPlayer player) {
		return !getGobblegumLoadout(player).isEmpty();
	}

	/**
	 * Unreachable past the first check while isGobblegumInventoryEnabled returns false. Otherwise
	 * an empty loadout allows every gum and a non-empty one allows only its members.
	 */
	public static boolean isGobblegumAllowedByLoadout(ServerPlayer player, GobblegumManager.GobblegumType type) {
		if (!isGobblegumInventoryEnabled()) {
			return true;
		}
		if (player == null || type == null) {
			return false;
		}

		List<GobblegumManager.GobblegumType> selected = getGobblegumLoadout(player);
		return selected.isEmpty() || selected.contains(type);
	}

	/**
	 * Locked only while the player is in a running game; the mid-round toggle has no effect here.
	 * Removing a present gum always succeeds and saves. Adding is refused once the parsed loadout
	 * already holds five gums. The return value says whether the stored list changed.
	 */
	public static boolean toggleGobblegumLoadout(ServerPlayer player, GobblegumManager.GobblegumType type) {
		if (player == null || type == null || isPlayerInActiveGame(player)) {
			return false;
		}

		AugmentStore currentStore = loadStore();
		PlayerLoadout loadout = currentStore.players.computeIfAbsent(player.getUUID().toString(), ignored -> new PlayerLoadout());
		if (loadout.gobblegums == null) {
			loadout.gobblegums = new ArrayList<>();
		}

		String key = type.name();
		// removeIf deletes every stored copy of the name, so a duplicated entry in a hand-edited
		// file is cleared in one toggle.
		if (loadout.gobblegums.removeIf(key::equals)) {
			saveStore();
			return true;
		}

		// Counting the parsed list means invalid raw strings do not use up any of the five slots.
		List<GobblegumManager.GobblegumType> selected = getGobblegumLoadout(player);
		if (selected.size() >= getGobblegumLoadoutSlotCount()) {
			return false;
		}

		loadout.gobblegums.add(key);
		saveStore();
		return true;
	}

	/**
	 * Maps the visible slot to a gum name through the parsed list, then removes every raw entry
	 * with that name. It returns false without saving when nothing is removed.
	 */
	public static boolean clearGobblegumSlot(ServerPlayer player, int slot) {
		if (player == null || slot < 0 || slot >= getGobblegumLoadoutSlotCount() || isPlayerInActiveGame(player)) {
			return false;
		}

		AugmentStore currentStore = loadStore();
		PlayerLoadout loadout = currentStore.players.get(player.getUUID().toString());
		if (loadout == null || loadout.gobblegums == null) {
			return false;
		}

		List<GobblegumManager.GobblegumType> selected = getGobblegumLoadout(player);
		if (slot >= selected.size()) {
			return false;
		}

		String key = selected.get(slot).name();
		boolean removed = loadout.gobblegums.removeIf(key::equals);
		if (removed) {
			saveStore();
		}
		return removed;
	}

    /**
     * Checks the global augment switch first, then the per-augment config flag. The switch
     * expression has no default branch, so adding an AugmentId constant without a matching case
     * here stops the class from compiling.
     */
    public static boolean isEnabled(AugmentId augment) {
        if (augment == null || !ZombiesConfig.INSTANCE.augmentsEnabled.get()) {
            return false;
        }
        ZombiesConfig c = ZombiesConfig.INSTANCE;
        return switch (augment) {
            case JUGGERNOG_MAJOR_EXTRA_HEARTS -> c.augmentJuggernogMajorExtraHeartsEnabled.get();
            case JUGGERNOG_MAJOR_HEAVY_REGEN -> c.augmentJuggernogMajorHeavyRegenEnabled.get();
            case JUGGERNOG_MAJOR_LAST_STAND -> c.augmentJuggernogMajorLastStandEnabled.get();
            case JUGGERNOG_MINOR_LOW_HEALTH_DAMAGE -> c.augmentJuggernogMinorLowHealthDamageEnabled.get();
            case JUGGERNOG_MINOR_DAMAGE_REDUCTION -> c.augmentJuggernogMinorDamageReductionEnabled.get();
            case JUGGERNOG_MINOR_LOW_HEALTH_RESISTANCE -> c.augmentJuggernogMinorLowHealthResistanceEnabled.get();
            case SPEED_COLA_MAJOR_RELOAD_MOVE -> c.augmentSpeedColaMajorReloadMoveEnabled.get();
            case SPEED_COLA_MAJOR_FIELD_RECHARGE -> c.augmentSpeedColaMajorFieldRechargeEnabled.get();
            case SPEED_COLA_MAJOR_RELOAD_SPEED -> c.augmentSpeedColaMajorReloadSpeedEnabled.get();
            case SPEED_COLA_MINOR_BOX_SPEED -> c.augmentSpeedColaMinorMysteryBoxSpeedEnabled.get();
            case SPEED_COLA_MINOR_WEAPON_SWAP -> c.augmentSpeedColaMinorWeaponSwapEnabled.get();
            case SPEED_COLA_MINOR_RELOAD_REFUND -> c.augmentSpeedColaMinorReloadRefundEnabled.get();
            case VULTURE_AID_MAJOR_EQUIPMENT_DROPS -> c.augmentVultureAidMajorEquipmentDropsEnabled.get();
            case VULTURE_AID_MAJOR_CLOUD_FIELD_RECHARGE -> c.augmentVultureAidMajorCloudFieldRechargeEnabled.get();
            case VULTURE_AID_MAJOR_WONDER_AMMO -> c.augmentVultureAidMajorWonderAmmoEnabled.get();
            case VULTURE_AID_MINOR_PICKUP_REACH -> c.augmentVultureAidMinorPickupReachEnabled.get();
            case VULTURE_AID_MINOR_CRITICAL_SALVAGE -> c.augmentVultureAidMinorCriticalSalvageEnabled.get();
            case VULTURE_AID_MINOR_LARGE_POINTS -> c.augmentVultureAidMinorLargePointsEnabled.get();
            case ELECTRIC_CHERRY_MAJOR_ARC -> c.augmentElectricCherryMajorArcEnabled.get();
            case ELECTRIC_CHERRY_MAJOR_CLIP_KILLS -> c.augmentElectricCherryMajorClipKillsEnabled.get();
            case ELECTRIC_CHERRY_MAJOR_CONDUCTIVE -> c.augmentElectricCherryMajorConductiveEnabled.get();
            case ELECTRIC_CHERRY_MINOR_STUN_DURATION -> c.augmentElectricCherryMinorStunDurationEnabled.get();
            case ELECTRIC_CHERRY_MINOR_RETALIATORY_STUN -> c.augmentElectricCherryMinorRetaliatoryStunEnabled.get();
            case ELECTRIC_CHERRY_MINOR_STATIC_FIELD -> c.augmentElectricCherryMinorStaticFieldEnabled.get();
            case DOUBLE_TAP_MAJOR_EXECUTE -> c.augmentDoubleTapMajorExecuteEnabled.get();
            case DOUBLE_TAP_MAJOR_CONSECUTIVE -> c.augmentDoubleTapMajorConsecutiveHitsEnabled.get();
            case DOUBLE_TAP_MAJOR_FOURTH_BULLET -> c.augmentDoubleTapMajorFourthBulletEnabled.get();
            case DOUBLE_TAP_MINOR_AMMO_CONSERVE -> c.augmentDoubleTapMinorAmmoConserveEnabled.get();
            case DOUBLE_TAP_MINOR_DOUBLE_KILL_REFILL -> c.augmentDoubleTapMinorDoubleKillRefillEnabled.get();
            case DOUBLE_TAP_MINOR_FIRE_RATE -> c.augmentDoubleTapMinorFireRateEnabled.get();
            case PHD_MAJOR_SLIDE_EXPLOSION -> c.augmentPhdMajorSlideExplosionEnabled.get();
            case PHD_MAJOR_DIVE_BOMB -> c.augmentPhdMajorDiveBombEnabled.get();
            case PHD_MAJOR_BULL_RUSH -> c.augmentPhdMajorBullRushEnabled.get();
            case PHD_MINOR_EXPLOSION_POWER -> c.augmentPhdMinorExplosionPowerEnabled.get();
            case PHD_MINOR_SLIDE_BOOST -> c.augmentPhdMinorSlideBoostEnabled.get();
            case PHD_MINOR_EXPLOSION_RADIUS -> c.augmentPhdMinorExplosionRadiusEnabled.get();
            case QUICK_REVIVE_MAJOR_PERK_PRESERVE -> c.augmentQuickReviveMajorPerkPreserveEnabled.get();
            case QUICK_REVIVE_MAJOR_DOWNED_SUPPORT -> c.augmentQuickReviveMajorDownedSupportEnabled.get();
            case QUICK_REVIVE_MAJOR_REVIVE_SLOW -> c.augmentQuickReviveMajorReviveSlowEnabled.get();
            case QUICK_REVIVE_MINOR_POST_REVIVE_SPEED -> c.augmentQuickReviveMinorPostReviveSpeedEnabled.get();
            case QUICK_REVIVE_MINOR_EXTRA_SELF_REVIVE -> c.augmentQuickReviveMinorExtraSelfReviveEnabled.get();
            case QUICK_REVIVE_MINOR_HEAL_REVIVER -> c.augmentQuickReviveMinorHealReviverEnabled.get();
            case ELEMENTAL_POP_MAJOR_RETALIATION_AAT -> c.augmentElementalPopMajorRetaliationEnabled.get();
            case ELEMENTAL_POP_MAJOR_MATCH_WEAPON_AAT -> c.augmentElementalPopMajorMatchWeaponAatEnabled.get();
            case ELEMENTAL_POP_MAJOR_DOUBLE_AAT -> c.augmentElementalPopMajorDoubleAatEnabled.get();
            case ELEMENTAL_POP_MINOR_COOLDOWNS -> c.augmentElementalPopMinorCooldownsEnabled.get();
            case ELEMENTAL_POP_MINOR_EQUIPMENT_KILLS -> c.augmentElementalPopMinorEquipmentKillsEnabled.get();
            case ELEMENTAL_POP_MINOR_SLIDE_COOLDOWN -> c.augmentElementalPopMinorSlideCooldownEnabled.get();
            case WIDOWS_WINE_MAJOR_SPIDER -> c.augmentWidowsWineMajorSpiderEnabled.get();
            case WIDOWS_WINE_MAJOR_SLOW_FIELD -> c.augmentWidowsWineMajorSlowFieldEnabled.get();
            case WIDOWS_WINE_MAJOR_EQUIPMENT_SLOW -> c.augmentWidowsWineMajorEquipmentSlowEnabled.get();
            case WIDOWS_WINE_MINOR_STUN_DURATION -> c.augmentWidowsWineMinorStunDurationEnabled.get();
            case WIDOWS_WINE_MINOR_DROP_CHANCE -> c.augmentWidowsWineMinorDropChanceEnabled.get();
            case WIDOWS_WINE_MINOR_EXTRA_GRENADE -> c.augmentWidowsWineMinorExtraGrenadeEnabled.get();
            case BLOOD_WOLF_MAJOR_BLEED -> c.augmentBloodWolfMajorBleedEnabled.get();
            case BLOOD_WOLF_MAJOR_BABY_WOLVES -> c.augmentBloodWolfMajorBabyWolvesEnabled.get();
            case BLOOD_WOLF_MAJOR_LIFE_MEND -> c.augmentBloodWolfMajorLifeMendEnabled.get();
            case BLOOD_WOLF_MINOR_ENRAGED -> c.augmentBloodWolfMinorEnragedEnabled.get();
            case BLOOD_WOLF_MINOR_FEWER_KILLS -> c.augmentBloodWolfMinorFewerKillsEnabled.get();
            case BLOOD_WOLF_MINOR_PICKUPS -> c.augmentBloodWolfMinorPickupsEnabled.get();
            case DEADSHOT_MAJOR_HEADSHOT_DAMAGE -> c.augmentDeadshotMajorHeadshotDamageEnabled.get();
            case DEADSHOT_MAJOR_FULL_HEALTH_CRIT -> c.augmentDeadshotMajorFullHealthCritEnabled.get();
            case DEADSHOT_MAJOR_POINT_BLANK -> c.augmentDeadshotMajorPointBlankEnabled.get();
            case DEADSHOT_MINOR_POINT_BLANK_SPEED -> c.augmentDeadshotMinorPointBlankSpeedEnabled.get();
            case DEADSHOT_MINOR_LONG_RANGE -> c.augmentDeadshotMinorLongRangeEnabled.get();
            case DEADSHOT_MINOR_RECOIL -> c.augmentDeadshotMinorRecoilEnabled.get();
            case MULE_KICK_MAJOR_EQUIPMENT_KEEP -> c.augmentMuleKickMajorEquipmentKeepEnabled.get();
            case MULE_KICK_MAJOR_EXTRA_MELEE -> c.augmentMuleKickMajorExtraMeleeEnabled.get();
            case MULE_KICK_MAJOR_PAP_CHAIN -> c.augmentMuleKickMajorPapChainEnabled.get();
            case MULE_KICK_MINOR_PERK_REFUND -> c.augmentMuleKickMinorPerkRefundEnabled.get();
            case MULE_KICK_MINOR_SWAP_SPEED -> c.augmentMuleKickMinorSwapSpeedEnabled.get();
            case MULE_KICK_MINOR_RESERVE_CLIP -> c.augmentMuleKickMinorReserveClipEnabled.get();
            case MELEE_MACCHIATO_MAJOR_HEAL -> c.augmentMeleeMacchiatoMajorHealEnabled.get();
            case MELEE_MACCHIATO_MAJOR_SWEEP -> c.augmentMeleeMacchiatoMajorSweepEnabled.get();
            case MELEE_MACCHIATO_MAJOR_BLEED -> c.augmentMeleeMacchiatoMajorBleedEnabled.get();
            case MELEE_MACCHIATO_MINOR_KILL_POINTS -> c.augmentMeleeMacchiatoMinorKillPointsEnabled.get();
            case MELEE_MACCHIATO_MINOR_RELOAD -> c.augmentMeleeMacchiatoMinorReloadEnabled.get();
            case MELEE_MACCHIATO_MINOR_DAMAGE -> c.augmentMeleeMacchiatoMinorDamageEnabled.get();
            case STAMIN_UP_MAJOR_SPRINT_FIRE -> c.augmentStaminUpMajorSprintFireEnabled.get();
            case STAMIN_UP_MAJOR_CHARGED_SLIDE -> c.augmentStaminUpMajorChargedSlideEnabled.get();
            case STAMIN_UP_MAJOR_DAMAGE_SPRINT -> c.augmentStaminUpMajorDamageSprintEnabled.get();
            case STAMIN_UP_MINOR_EQUIPMENT_SPEED -> c.augmentStaminUpMinorEquipmentSpeedEnabled.get();
            case STAMIN_UP_MINOR_SLIDE_SPEED -> c.augmentStaminUpMinorSlideSpeedEnabled.get();
            case STAMIN_UP_MINOR_SPRINT_RESISTANCE -> c.augmentStaminUpMinorSprintResistanceEnabled.get();
            case WISP_TEA_MAJOR_HEALING_ORB -> c.augmentWispTeaMajorHealingOrbEnabled.get();
            case WISP_TEA_MAJOR_DECOY_ORB -> c.augmentWispTeaMajorDecoyOrbEnabled.get();
            case WISP_TEA_MAJOR_REVIVE_ORB -> c.augmentWispTeaMajorReviveOrbEnabled.get();
            case WISP_TEA_MINOR_DURATION -> c.augmentWispTeaMinorDurationEnabled.get();
            case WISP_TEA_MINOR_COOLDOWN -> c.augmentWispTeaMinorCooldownEnabled.get();
            case WISP_TEA_MINOR_PICKUPS -> c.augmentWispTeaMinorPickupsEnabled.get();
            case FIREWORKS_MAJOR_TURRET -> c.augmentFireworksMajorTurretEnabled.get();
            case FIREWORKS_MAJOR_FLARES -> c.augmentFireworksMajorFlaresEnabled.get();
            case FIREWORKS_MAJOR_WHEELS -> c.augmentFireworksMajorWheelsEnabled.get();
            case FIREWORKS_MINOR_DURATION -> c.augmentFireworksMinorDurationEnabled.get();
            case FIREWORKS_MINOR_COOLDOWN -> c.augmentFireworksMinorCooldownEnabled.get();
            case FIREWORKS_MINOR_DAMAGE -> c.augmentFireworksMinorDamageEnabled.get();
            case TURNED_MAJOR_EXPLOSIVE -> c.augmentTurnedMajorExplosiveEnabled.get();
            case TURNED_MAJOR_TOXIC_CLOUD -> c.augmentTurnedMajorToxicCloudEnabled.get();
            case TURNED_MAJOR_SPREAD -> c.augmentTurnedMajorSpreadEnabled.get();
            case TURNED_MINOR_ROTTEN_FLESH -> c.augmentTurnedMinorRottenFleshEnabled.get();
            case TURNED_MINOR_DAMAGE -> c.augmentTurnedMinorDamageEnabled.get();
            case TURNED_MINOR_COOLDOWN -> c.augmentTurnedMinorCooldownEnabled.get();
            case LIGHT_MEND_MAJOR_DAMAGE_TRAIL -> c.augmentLightMendMajorDamageTrailEnabled.get();
            case LIGHT_MEND_MAJOR_BUFF -> c.augmentLightMendMajorBuffEnabled.get();
            case LIGHT_MEND_MAJOR_EMERGENCY_HEAL -> c.augmentLightMendMajorEmergencyHealEnabled.get();
            case LIGHT_MEND_MINOR_HEAL -> c.augmentLightMendMinorHealEnabled.get();
            case LIGHT_MEND_MINOR_SPEED -> c.augmentLightMendMinorSpeedEnabled.get();
            case LIGHT_MEND_MINOR_DOUBLE_ORB -> c.augmentLightMendMinorDoubleOrbEnabled.get();
            case BLAST_FURNACE_MAJOR_DEATH_EXPLOSION -> c.augmentBlastFurnaceMajorDeathExplosionEnabled.get();
            case BLAST_FURNACE_MAJOR_FIRE_POOL -> c.augmentBlastFurnaceMajorFirePoolEnabled.get();
            case BLAST_FURNACE_MAJOR_BURN_VULNERABILITY -> c.augmentBlastFurnaceMajorBurnVulnerabilityEnabled.get();
            case BLAST_FURNACE_MINOR_DURATION -> c.augmentBlastFurnaceMinorDurationEnabled.get();
            case BLAST_FURNACE_MINOR_SPREAD -> c.augmentBlastFurnaceMinorSpreadEnabled.get();
            case BLAST_FURNACE_MINOR_DAMAGE -> c.augmentBlastFurnaceMinorDamageEnabled.get();
            case CRYO_FREEZE_MAJOR_VULNERABILITY -> c.augmentCryoFreezeMajorVulnerabilityEnabled.get();
            case CRYO_FREEZE_MAJOR_LINGERING_SLOW -> c.augmentCryoFreezeMajorLingeringSlowEnabled.get();
            case CRYO_FREEZE_MAJOR_SHATTER -> c.augmentCryoFreezeMajorShatterEnabled.get();
            case CRYO_FREEZE_MINOR_THAW_DAMAGE -> c.augmentCryoFreezeMinorThawDamageEnabled.get();
            case CRYO_FREEZE_MINOR_DURATION -> c.augmentCryoFreezeMinorDurationEnabled.get();
            case CRYO_FREEZE_MINOR_CHANCE -> c.augmentCryoFreezeMinorChanceEnabled.get();
            case DEAD_WIRE_MAJOR_LIGHTNING_STRIKE -> c.augmentDeadWireMajorLightningStrikeEnabled.get();
            case DEAD_WIRE_MAJOR_ELECTRIC_ORB -> c.augmentDeadWireMajorElectricOrbEnabled.get();
            case DEAD_WIRE_MAJOR_FIELD_RECHARGE -> c.augmentDeadWireMajorFieldRechargeEnabled.get();
            case DEAD_WIRE_MINOR_STUN_DURATION -> c.augmentDeadWireMinorStunDurationEnabled.get();
            case DEAD_WIRE_MINOR_DAMAGE -> c.augmentDeadWireMinorDamageEnabled.get();
            case DEAD_WIRE_MINOR_COOLDOWN -> c.augmentDeadWireMinorCooldownEnabled.get();
        };
    }

    /**
     * Central gate for perk augments: a running game, the augment enabled in config, the player
     * currently holding the owning perk, and the stored selection for that perk and tier equal to
     * this constant. Alternate-ammo constants have a null perk and always return false here.
     */
    public static boolean hasActiveAugment(ServerPlayer player, AugmentId augment) {
        if (player == null || augment == null || augment.perk() == null) {
            return false;
        }
        if (!isPlayerInActiveGame(player) || !isEnabled(augment) || !ZombiePerkManager.hasPerk(player, augment.perk())) {
            return false;
        }
        return getSelected(player, augment.perk(), augment.tier()) == augment;
    }

    /**
     * Gate for alternate-ammo augments. It checks the running game, the config flag and the stored
     * selection, but not whether the player has that ammo type, which is left to the calling code.
     */
    public static boolean hasActiveAatAugment(
            ServerPlayer player,
            TwoByTwoModelBlock.AlternateAmmoType aat,
            AugmentId augment
    ) {
        if (player == null || aat == null || augment == null || augment.aat() != aat) {
            return false;
        }
        if (!isPlayerInActiveGame(player) || !isEnabled(augment)) {
            return false;
        }
        return getAatSelected(player, aat, augment.tier()) == augment;
    }

    /**
     * Same bit layout as the field-upgrade mask. With three choices per tier the result lies
     * between 0 and binary 111, which is 7.
     */
    public static int getEnabledMask(ZombiePerkManager.PerkType perk, Tier tier) {
        AugmentId[] choices = getAugments(perk, tier);
        int mask = 0;
        for (int i = 0; i < choices.length && i < 31; i++) {
            if (isEnabled(choices[i])) {
                mask |= (1 << i);
            }
        }
        return mask;
    }

    public static int getAatEnabledMask(TwoByTwoModelBlock.AlternateAmmoType aat, Tier tier) {
        AugmentId[] choices = getAatAugments(aat, tier);
        int mask = 0;
        for (int i = 0; i < choices.length && i < 31; i++) {
            if (isEnabled(choices[i])) {
                mask |= (1 << i);
            }
        }
        return mask;
    }

    /**
     * Applies right away the max-health modifier and the sprint-fire marker, both of which
     * onServerTick otherwise maintains only while the player is in a running game.
     */
    public static void restoreAfterReconnect(ServerPlayer player) {
        updateExtraHealthModifier(player);
        updateMarkerModifier(
                player,
                STAMIN_UP_SPRINT_FIRE_MARKER_ID,
                hasActiveAugment(player, AugmentId.STAMIN_UP_MAJOR_SPRINT_FIRE)
        );
    }

    /**
     * On the server the augment is computed from the loadout; for other entities the answer comes
     * from the marker that onServerTick keeps in sync.
     */
    public static boolean canFireWhileSprintingForCurrentSide(LivingEntity player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return hasActiveAugment(serverPlayer, AugmentId.STAMIN_UP_MAJOR_SPRINT_FIRE);
        }
        if (player == null) {
            return false;
        }
        // Off the server, the augment is signalled by a marker modifier on the luck attribute.
        AttributeInstance luck = player.getAttribute(Attributes.LUCK);
        return luck != null && luck.getModifier(STAMIN_UP_SPRINT_FIRE_MARKER_ID) != null;
    }

    /**
     * Only TURNED and DEAD_WIRE have a cooldown-multiplier augment, and the value is clamped to
     * between 0.05 and 1. A config of 0.7 gives 0.7, while 0 gives 0.05, so the cooldown can
     * shrink but never reaches zero.
     */
    public static double getAatCooldownMultiplier(
            ServerPlayer player,
            TwoByTwoModelBlock.AlternateAmmoType aat
    ) {
        if (player == null || aat == null) {
            return 1.0D;
        }
        return switch (aat) {
            case TURNED -> hasActiveAatAugment(player, aat, AugmentId.TURNED_MINOR_COOLDOWN)
                    ? Math.max(0.05D, Math.min(1.0D, ZombiesConfig.INSTANCE.augmentTurnedMinorCooldownMultiplier.get()))
                    : 1.0D;
            case DEAD_WIRE -> hasActiveAatAugment(player, aat, AugmentId.DEAD_WIRE_MINOR_COOLDOWN)
                    ? Math.max(0.05D, Math.min(1.0D, ZombiesConfig.INSTANCE.augmentDeadWireMinorCooldownMultiplier.get()))
                    : 1.0D;
            default -> 1.0D;
        };
    }

    /**
     * Fireworks shortens its cooldown by a flat amount instead of a multiplier. Seconds are
     * converted at 20 ticks each and rounded, so 2.5 seconds becomes 50 ticks, and negative
     * configs give 0.
     */
    public static int getAatCooldownReductionTicks(
            ServerPlayer player,
            TwoByTwoModelBlock.AlternateAmmoType aat
    ) {
        if (player == null || aat == null) {
            return 0;
        }
        if (aat == TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS
                && hasActiveAatAugment(player, aat, AugmentId.FIREWORKS_MINOR_COOLDOWN)) {
            double seconds = Math.max(0.0D, ZombiesConfig.INSTANCE.augmentFireworksMinorCooldownReductionSeconds.get());
            return Math.max(0, (int) Math.round(seconds * 20.0D));
        }
        return 0;
    }

    /**
     * Clamps the base chance to 0..1, scales it up for Cold Snap, then clamps again. A base of 0.3
     * with a multiplier of 1.5 gives 0.45; a base of 0.8 gives 1.2, which is capped to 1.0.
     */
    public static float getAatTriggerChance(
            ServerPlayer player,
            TwoByTwoModelBlock.AlternateAmmoType aat,
            float baseChance
    ) {
        double chance = Math.max(0.0D, Math.min(1.0D, baseChance));
        if (aat == TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE
                && hasActiveAatAugment(player, aat, AugmentId.CRYO_FREEZE_MINOR_CHANCE)) {
            chance *= Math.max(1.0D, ZombiesConfig.INSTANCE.augmentCryoFreezeMinorChanceMultiplier.get());
        }
        return (float) Math.max(0.0D, Math.min(1.0D, chance));
    }

    /**
     * Each getter from here to getDeadWireDamageMultiplier returns the neutral value (0 or 1.0)
     * unless its augment is active, and floors the config value at that neutral value, so a
     * misconfigured augment never weakens the effect.
     */
    public static int getFireworksExtraWaves(ServerPlayer player) {
        if (!hasActiveAatAugment(player, TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, AugmentId.FIREWORKS_MINOR_DURATION)) {
            return 0;
        }
        return Math.max(0, ZombiesConfig.INSTANCE.augmentFireworksMinorExtraWaves.get());
    }

    public static int getFireworksExtraKillsPerWave(ServerPlayer player) {
        if (!hasActiveAatAugment(player, TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, AugmentId.FIREWORKS_MINOR_DAMAGE)) {
            return 0;
        }
        return Math.max(0, ZombiesConfig.INSTANCE.augmentFireworksMinorExtraKillsPerWave.get());
    }

    public static double getFireworksDurationMultiplier(ServerPlayer player) {
        if (!hasActiveAatAugment(player, TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, AugmentId.FIREWORKS_MINOR_DURATION)) {
            return 1.0D;
        }
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentFireworksMinorDurationMultiplier.get());
    }

    public static double getFireworksDamageMultiplier(ServerPlayer player) {
        if (!hasActiveAatAugment(player, TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, AugmentId.FIREWORKS_MINOR_DAMAGE)) {
            return 1.0D;
        }
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentFireworksMinorDamageMultiplier.get());
    }

    public static double getTurnedDamageMultiplier(ServerPlayer player) {
        if (!hasActiveAatAugment(player, TwoByTwoModelBlock.AlternateAmmoType.TURNED, AugmentId.TURNED_MINOR_DAMAGE)) {
            return 1.0D;
        }
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentTurnedMinorDamageMultiplier.get());
    }

    public static double getLightMendTravelSpeedMultiplier(ServerPlayer owner) {
        if (!hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND, AugmentId.LIGHT_MEND_MINOR_SPEED)) {
            return 1.0D;
        }
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentLightMendMinorSpeedMultiplier.get());
    }

    /**
     * The minor and emergency multipliers stack by multiplication. With a minor multiplier of
     * 1.25, an emergency multiplier of 1.5, a threshold of 33 percent, and a recipient at 6 of 20
     * health (0.3), the result is 1.875. A recipient exactly at the threshold counts as critical.
     */
    public static double getLightMendHealMultiplier(ServerPlayer owner, ServerPlayer recipient) {
        double multiplier = 1.0D;
        if (hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND, AugmentId.LIGHT_MEND_MINOR_HEAL)) {
            multiplier *= Math.max(1.0D, ZombiesConfig.INSTANCE.augmentLightMendMinorHealMultiplier.get());
        }
        if (recipient != null
                && recipient.getMaxHealth() > 0.0F
                && hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND, AugmentId.LIGHT_MEND_MAJOR_EMERGENCY_HEAL)) {
            double criticalFraction = ZombiesConfig.INSTANCE.augmentLightMendMajorEmergencyHealthPercent.get() / 100.0D;
            double currentFraction = recipient.getHealth() / recipient.getMaxHealth();
            if (currentFraction <= criticalFraction) {
                multiplier *= Math.max(
                        1.0D,
                        ZombiesConfig.INSTANCE.augmentLightMendMajorEmergencyHealMultiplier.get()
                );
            }
        }
        return multiplier;
    }

    public static double getLightMendAbsorptionMultiplier(ServerPlayer owner) {
        if (!hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND, AugmentId.LIGHT_MEND_MINOR_HEAL)) {
            return 1.0D;
        }
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentLightMendMinorAbsorptionMultiplier.get());
    }

    public static double getBlastFurnaceDurationMultiplier(ServerPlayer owner) {
        if (!hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE, AugmentId.BLAST_FURNACE_MINOR_DURATION)) {
            return 1.0D;
        }
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentBlastFurnaceMinorDurationMultiplier.get());
    }

    public static double getBlastFurnaceSpreadRadiusMultiplier(ServerPlayer owner) {
        if (!hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE, AugmentId.BLAST_FURNACE_MINOR_SPREAD)) {
            return 1.0D;
        }
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentBlastFurnaceMinorSpreadRadiusMultiplier.get());
    }

    public static int getBlastFurnaceExtraSpreadGenerations(ServerPlayer owner) {
        if (!hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE, AugmentId.BLAST_FURNACE_MINOR_SPREAD)) {
            return 0;
        }
        return Math.max(0, ZombiesConfig.INSTANCE.augmentBlastFurnaceMinorExtraSpreadGenerations.get());
    }

    public static double getBlastFurnaceDamageMultiplier(ServerPlayer owner) {
        if (!hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE, AugmentId.BLAST_FURNACE_MINOR_DAMAGE)) {
            return 1.0D;
        }
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentBlastFurnaceMinorDamageMultiplier.get());
    }

    public static double getCryoDurationMultiplier(ServerPlayer owner) {
        if (!hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE, AugmentId.CRYO_FREEZE_MINOR_DURATION)) {
            return 1.0D;
        }
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentCryoFreezeMinorDurationMultiplier.get());
    }

    public static double getDeadWireDurationMultiplier(ServerPlayer owner) {
        if (!hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE, AugmentId.DEAD_WIRE_MINOR_STUN_DURATION)) {
            return 1.0D;
        }
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentDeadWireMinorStunDurationMultiplier.get());
    }

    public static double getDeadWireDamageMultiplier(ServerPlayer owner) {
        if (!hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE, AugmentId.DEAD_WIRE_MINOR_DAMAGE)) {
            return 1.0D;
        }
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentDeadWireMinorDamageMultiplier.get());
    }

    /**
     * Non-positive amounts are ignored. Credits from several sources add up in the map until they
     * are consumed.
     */
    public static void addFieldUpgradeChargeCredit(ServerPlayer player, double amount) {
        if (player == null || amount <= 0.0D) {
            return;
        }
        FIELD_UPGRADE_CHARGE_CREDITS.merge(player.getUUID(), amount, Double::sum);
    }

    /**
     * Removes the whole accumulated amount, so a second call before new credit arrives returns 0.
     */
    public static double consumeFieldUpgradeChargeCredit(ServerPlayer player) {
        if (player == null) {
            return 0.0D;
        }
        Double amount = FIELD_UPGRADE_CHARGE_CREDITS.remove(player.getUUID());
        return amount == null ? 0.0D : amount;
    }

    /**
     * Spawns a glowing, gravity-free rotten-flesh item display 0.45 blocks above the hit position.
     * tickTurnedFleshDrops then spins it, lets the owner collect it, and discards it after 600
     * ticks.
     */
    public static void spawnTurnedRottenFlesh(ServerPlayer owner, Vec3 position) {
        if (owner == null
                || position == null
                || !hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.TURNED, AugmentId.TURNED_MINOR_ROTTEN_FLESH)) {
            return;
        }

        double chance = clampPercent(ZombiesConfig.INSTANCE.augmentTurnedMinorRottenFleshChancePercent.get());
        // nextDouble() times 100 falls in the range 0 to 100, and the roll passes only when it is
        // below the clamped percent, so 0 never triggers and 100 always does.
        if ((owner.getRandom().nextDouble() * 100.0D) >= chance) {
            return;
        }

        ServerLevel level = owner.serverLevel();
        Display.ItemDisplay display = EntityType.ITEM_DISPLAY.create(level);
        if (display == null) {
            return;
        }

        display.getSlot(0).set(new ItemStack(Items.ROTTEN_FLESH));
        display.setNoGravity(true);
        display.setInvulnerable(true);
        display.setSilent(true);
        display.setGlowingTag(true);
        display.addTag("pelvarix_turned_reward");
        display.setPos(position.x, position.y + 0.45D, position.z);

        // The drop is only tracked when the level accepts the entity; a rejected display is never
        // registered.
        if (level.addFreshEntity(display)) {
            TURNED_FLESH_DROPS.put(display.getUUID(), new TurnedFleshDrop(
                    display.getUUID(),
                    owner.getUUID(),
                    level.dimension(),
                    level.getGameTime() + 600L
            ));
        }
    }

    /**
     * Removes entries whose dimension is unavailable, and discards the display once it is removed,
     * replaced by another entity type, or past its expiry. A living owner in the same level who
     * comes within 1.5 blocks collects it for healing and points.
     */
    private static void tickTurnedFleshDrops(MinecraftServer server, long now) {
        Iterator<TurnedFleshDrop> it = TURNED_FLESH_DROPS.values().iterator();
        while (it.hasNext()) {
            TurnedFleshDrop drop = it.next();
            ServerLevel level = server.getLevel(drop.dimension());
            if (level == null) {
                it.remove();
                continue;
            }

            Entity raw = level.getEntity(drop.entityId());
            // When the id now resolves to something else, or the drop has expired, any entity
            // found under that id is discarded before the entry is removed.
            if (!(raw instanceof Display.ItemDisplay display) || display.isRemoved() || now >= drop.expiresAtTick()) {
                if (raw != null) {
                    raw.discard();
                }
                it.remove();
                continue;
            }

            // An owner who is offline, dead or in another dimension leaves the drop untouched, but
            // it still expires on schedule through the check above.
            ServerPlayer owner = server.getPlayerList().getPlayer(drop.ownerId());
            if (owner == null || owner.level() != level || !owner.isAlive()) {
                continue;
            }

            // Turns the display 5 degrees per tick, so a full spin takes 72 ticks.
            display.setYRot(display.getYRot() + 5.0F);
            level.sendParticles(
                    ParticleTypes.HAPPY_VILLAGER,
                    display.getX(),
                    display.getY() + 0.15D,
                    display.getZ(),
                    1,
                    0.08D,
                    0.08D,
                    0.08D,
                    0.0D
            );

            // Compares squared distances to avoid a square root: a 1.5-block reach is 2.25.
            if (owner.distanceToSqr(display) <= (1.5D * 1.5D)) {
                // Config hearts are doubled into health points, so 2 hearts heal 4.
                owner.heal(Math.max(0.0F, ZombiesConfig.INSTANCE.augmentTurnedMinorRottenFleshHealHearts.get().floatValue() * 2.0F));
                int points = Math.max(0, ZombiesConfig.INSTANCE.augmentTurnedMinorRottenFleshPoints.get());
                if (points > 0) {
                    ZombiePlayerStats.addPoints(owner, points);
                }
                level.sendParticles(
                        ParticleTypes.HAPPY_VILLAGER,
                        display.getX(),
                        display.getY() + 0.25D,
                        display.getZ(),
                        8,
                        0.2D,
                        0.2D,
                        0.2D,
                        0.03D
                );
                display.discard();
                it.remove();
            }
        }
    }

    /**
     * The server-side source for the reload-speed multiplier; onServerTick mirrors the same
     * condition into SPEED_COLA_RELOAD_SPEED_MARKER_ID.
     */
    public static double getSpeedColaReloadSpeedMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.SPEED_COLA_MAJOR_RELOAD_SPEED)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentSpeedColaMajorReloadSpeedMultiplier.get())
                : 1.0D;
    }

    /**
     * Off the server, the marker only says that the augment is active; the multiplier itself is
     * read from this side's copy of the config.
     */
    public static double getSpeedColaReloadSpeedMultiplierForCurrentSide(LivingEntity player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return getSpeedColaReloadSpeedMultiplier(serverPlayer);
        }
        if (player == null) {
            return 1.0D;
        }
        AttributeInstance luck = player.getAttribute(Attributes.LUCK);
        return luck != null && luck.getModifier(SPEED_COLA_RELOAD_SPEED_MARKER_ID) != null
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentSpeedColaMajorReloadSpeedMultiplier.get())
                : 1.0D;
    }

    /**
     * Both branches floor the multiplier at 0 but apply no upper bound, unlike
     * getDeadshotRecoilMultiplier, which also caps it at 1.
     */
    public static double getDeadshotRecoilMultiplierForCurrentSide(LivingEntity player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return hasActiveAugment(serverPlayer, AugmentId.DEADSHOT_MINOR_RECOIL)
                    ? Math.max(0.0D, ZombiesConfig.INSTANCE.augmentDeadshotMinorRecoilMultiplier.get())
                    : 1.0D;
        }
        if (player == null) {
            return 1.0D;
        }
        AttributeInstance luck = player.getAttribute(Attributes.LUCK);
        return luck != null && luck.getModifier(DEADSHOT_RECOIL_MARKER_ID) != null
                ? Math.max(0.0D, ZombiesConfig.INSTANCE.augmentDeadshotMinorRecoilMultiplier.get())
                : 1.0D;
    }

    /**
     * The Speed Cola and Mule Kick swap augments multiply together, so 1.2 and 1.15 give 1.38.
     */
    public static double getSpeedColaWeaponSwapMultiplier(ServerPlayer player) {
        double multiplier = 1.0D;
        if (hasActiveAugment(player, AugmentId.SPEED_COLA_MINOR_WEAPON_SWAP)) {
            multiplier *= Math.max(1.0D, ZombiesConfig.INSTANCE.augmentSpeedColaMinorWeaponSwapMultiplier.get());
        }
        if (hasActiveAugment(player, AugmentId.MULE_KICK_MINOR_SWAP_SPEED)) {
            multiplier *= Math.max(1.0D, ZombiesConfig.INSTANCE.augmentMuleKickMinorSwapSpeedMultiplier.get());
        }
        return multiplier;
    }

    public static double getMysteryBoxRollSpeedMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.SPEED_COLA_MINOR_BOX_SPEED)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentSpeedColaMinorMysteryBoxSpeedMultiplier.get())
                : 1.0D;
    }

    /**
     * The Vulture Aid factor applies only while ZombiePerkManager reports the player inside a
     * vulture cloud, and it stacks with Speed Cola by multiplication.
     */
    public static double getFieldUpgradeRechargeMultiplier(ServerPlayer player) {
        if (player == null) {
            return 1.0D;
        }
        double multiplier = 1.0D;
        if (hasActiveAugment(player, AugmentId.SPEED_COLA_MAJOR_FIELD_RECHARGE)) {
            multiplier *= Math.max(1.0D, ZombiesConfig.INSTANCE.augmentSpeedColaMajorFieldRechargeMultiplier.get());
        }
        if (hasActiveAugment(player, AugmentId.VULTURE_AID_MAJOR_CLOUD_FIELD_RECHARGE)
                && ZombiePerkManager.isProtectedByVultureCloud(player)) {
            multiplier *= Math.max(1.0D, ZombiesConfig.INSTANCE.augmentVultureAidMajorCloudFieldRechargeMultiplier.get());
        }
        return multiplier;
    }

    public static double getVulturePickupReachMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.VULTURE_AID_MINOR_PICKUP_REACH)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentVultureAidMinorPickupReachMultiplier.get())
                : 1.0D;
    }

    public static double getVultureCriticalSalvageMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.VULTURE_AID_MINOR_CRITICAL_SALVAGE)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentVultureAidMinorCriticalSalvageMultiplier.get())
                : 1.0D;
    }

    public static double getVultureWonderAmmoMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.VULTURE_AID_MAJOR_WONDER_AMMO)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentVultureAidMajorWonderAmmoMultiplier.get())
                : 1.0D;
    }

    public static double getPhdExplosionDamageMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.PHD_MINOR_EXPLOSION_POWER)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentPhdMinorExplosionDamageMultiplier.get())
                : 1.0D;
    }

    public static double getPhdExplosionRadiusMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.PHD_MINOR_EXPLOSION_RADIUS)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentPhdMinorExplosionRadiusMultiplier.get())
                : 1.0D;
    }

    public static double getPhdSlideSpeedMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.PHD_MINOR_SLIDE_BOOST)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentPhdMinorSlideSpeedMultiplier.get())
                : 1.0D;
    }

    public static double getPhdSlideDurationMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.PHD_MINOR_SLIDE_BOOST)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentPhdMinorSlideDurationMultiplier.get())
                : 1.0D;
    }

    /**
     * On the server this reads the loadout; elsewhere it reads the slider marker.
     */
    public static boolean isPhdSliderActiveForCurrentSide(LivingEntity player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return hasActiveAugment(serverPlayer, AugmentId.PHD_MAJOR_SLIDE_EXPLOSION);
        }
        return hasLuckMarker(player, PHD_SLIDER_MARKER_ID);
    }

    /**
     * The speed and duration variants share PHD_LONG_SLIDE_MARKER_ID, because onServerTick sets
     * that marker from the single PHD_MINOR_SLIDE_BOOST augment.
     */
    public static double getPhdSlideSpeedMultiplierForCurrentSide(LivingEntity player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return getPhdSlideSpeedMultiplier(serverPlayer);
        }
        return hasLuckMarker(player, PHD_LONG_SLIDE_MARKER_ID)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentPhdMinorSlideSpeedMultiplier.get())
                : 1.0D;
    }

    public static double getPhdSlideDurationMultiplierForCurrentSide(LivingEntity player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return getPhdSlideDurationMultiplier(serverPlayer);
        }
        return hasLuckMarker(player, PHD_LONG_SLIDE_MARKER_ID)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentPhdMinorSlideDurationMultiplier.get())
                : 1.0D;
    }

    /**
     * Both branches consider only SPEED_COLA_MINOR_WEAPON_SWAP; the Mule Kick swap bonus is
     * applied only by getSpeedColaWeaponSwapMultiplier.
     */
    public static double getSpeedColaWeaponSwapMultiplierForCurrentSide(LivingEntity player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return hasActiveAugment(serverPlayer, AugmentId.SPEED_COLA_MINOR_WEAPON_SWAP)
                    ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentSpeedColaMinorWeaponSwapMultiplier.get())
                    : 1.0D;
        }
        return hasLuckMarker(player, SPEED_COLA_WEAPON_SWAP_MARKER_ID)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentSpeedColaMinorWeaponSwapMultiplier.get())
                : 1.0D;
    }

    // Off the server, augment state is read from marker modifiers on the luck attribute.
    private static boolean hasLuckMarker(LivingEntity player, ResourceLocation markerId) {
        if (player == null) {
            return false;
        }
        AttributeInstance luck = player.getAttribute(Attributes.LUCK);
        return luck != null && luck.getModifier(markerId) != null;
    }

    public static double getElectricCherryStunDurationMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.ELECTRIC_CHERRY_MINOR_STUN_DURATION)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentElectricCherryMinorStunDurationMultiplier.get())
                : 1.0D;
    }

    /**
     * Returns the number of extra self-revive crafts, floored at 0.
     */
    public static int getExtraSelfReviveCraftAllowance(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.QUICK_REVIVE_MINOR_EXTRA_SELF_REVIVE)
                ? Math.max(0, ZombiesConfig.INSTANCE.augmentQuickReviveMinorExtraSelfReviveCrafts.get())
                : 0;
    }

    /**
     * Runs only when the reviver is in a running game and both players are on the same team. All
     * three augments are read from the reviver's loadout, while the perk restore and the speed
     * effect also reach the revived player.
     */
    public static void onTeammateRevived(ServerPlayer reviver, ServerPlayer revived) {
        if (reviver == null || revived == null || !isPlayerInActiveGame(reviver)
                || !ZombieLobbyManager.sameTeam(reviver.getUUID(), revived.getUUID())) {
            return;
        }

        if (hasActiveAugment(reviver, AugmentId.QUICK_REVIVE_MAJOR_PERK_PRESERVE)) {
            int count = Math.max(1, ZombiesConfig.INSTANCE.augmentQuickReviveMajorPerkPreserveMaxPerks.get());
            ZombiePerkManager.restoreLastDownedPerksUpTo(revived, count);
        }

        if (hasActiveAugment(reviver, AugmentId.QUICK_REVIVE_MINOR_POST_REVIVE_SPEED)) {
            int duration = Math.max(1, (int) Math.round(ZombiesConfig.INSTANCE.augmentQuickReviveMinorPostReviveSpeedDurationSeconds.get() * 20.0D));
            // Config levels are 1-based, and subtracting 1 gives the effect amplifier, so level 2
            // means Speed II (amplifier 1). Durations are in seconds times 20 ticks.
            int amplifier = Math.max(1, ZombiesConfig.INSTANCE.augmentQuickReviveMinorPostReviveSpeedLevel.get()) - 1;
            MobEffectInstance swiftness = new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, amplifier, false, true, true);
            reviver.addEffect(swiftness);
            revived.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, amplifier, false, true, true));
        }

        if (hasActiveAugment(reviver, AugmentId.QUICK_REVIVE_MINOR_HEAL_REVIVER)) {
            // Sets health straight to the current maximum rather than healing, so absorption is
            // left unchanged.
            reviver.setHealth(reviver.getMaxHealth());
        }
    }

    /**
     * Called every 5 ticks from onServerTick. Both effects last 12 ticks, so they overlap the next
     * refresh and lapse within 12 ticks after the condition ends.
     */
    private static void tickQuickReviveAugments(ServerPlayer player) {
        if (player == null || !isPlayerInActiveGame(player)) {
            return;
        }

        if (hasActiveAugment(player, AugmentId.QUICK_REVIVE_MAJOR_DOWNED_SUPPORT)) {
            double radius = Math.max(1.0D, ZombiesConfig.INSTANCE.augmentQuickReviveMajorDownedSupportRadius.get());
            boolean nearbyDowned = false;
            // Only teammates in the player's current level are considered; downed allies in other
            // dimensions are ignored.
            for (ServerPlayer other : player.serverLevel().players()) {
                if (other == player || !ZombieLobbyManager.sameTeam(player.getUUID(), other.getUUID()) || !ZombieSpectateHandler.isDowned(other.getUUID())) {
                    continue;
                }
                if (player.distanceToSqr(other) <= radius * radius) {
                    nearbyDowned = true;
                    break;
                }
            }
            if (nearbyDowned) {
                int speed = Math.max(1, ZombiesConfig.INSTANCE.augmentQuickReviveMajorDownedSupportSpeedLevel.get()) - 1;
                int resistance = Math.max(1, ZombiesConfig.INSTANCE.augmentQuickReviveMajorDownedSupportResistanceLevel.get()) - 1;
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 12, speed, false, false, true));
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 12, resistance, false, false, true));
            }
        }

        if (hasActiveAugment(player, AugmentId.QUICK_REVIVE_MAJOR_REVIVE_SLOW) && ZombieSpectateHandler.isActivelyReviving(player)) {
            double radius = Math.max(0.5D, ZombiesConfig.INSTANCE.augmentQuickReviveMajorReviveSlowRadius.get());
            int amplifier = Math.max(1, ZombiesConfig.INSTANCE.augmentQuickReviveMajorReviveSlowLevel.get()) - 1;
            // The area is the player's bounding box grown by the radius on every side, with no
            // further distance check, so the slow reaches the box corners as well.
            for (LivingEntity entity : player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(radius), TaczCompatibility::isZombiesDamageTarget)) {
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, amplifier, false, false));
            }
        }
    }

    public static boolean hasWintersWail(ServerPlayer player) {
        return player != null && hasActiveAugment(player, AugmentId.WIDOWS_WINE_MAJOR_SLOW_FIELD);
    }

    public static int getExtraWidowsWineGrenades(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.WIDOWS_WINE_MINOR_EXTRA_GRENADE)
                ? Math.max(0, ZombiesConfig.INSTANCE.augmentWidowsWineMinorExtraGrenades.get())
                : 0;
    }

    /**
     * Winter's Wail fixes the base maximum at 3; otherwise it comes from config. Extra grenades
     * are added, and the total is capped by the equipment carry limit. With Winter's Wail, one
     * extra grenade and a carry limit of 3, the result is min(4, 3) = 3.
     */
    public static int getWidowsWineMaximumGrenades(ServerPlayer player) {
        int baseMaximum = hasWintersWail(player)
                ? 3
                : Math.max(0, ZombiesConfig.INSTANCE.widowsWineMaxGrenades.get());
        int perkMaximum = Math.max(0, baseMaximum + getExtraWidowsWineGrenades(player));
        int equipmentMaximum = Math.max(0, ZombiesConfig.INSTANCE.widowsWineGrenadeMaxCarry.get());
        return Math.min(perkMaximum, equipmentMaximum);
    }

    /**
     * Using a charge under Winter's Wail starts the slow field and restarts the recharge timer.
     * The spider roll is independent and can happen with or without Winter's Wail.
     */
    public static void onWidowsWineChargeUsed(ServerPlayer player) {
        if (player == null || !isPlayerInActiveGame(player)) {
            return;
        }

        long now = player.serverLevel().getGameTime();
        if (hasWintersWail(player)) {
            double durationSeconds = ZombiesConfig.INSTANCE.augmentWidowsWineMajorSlowFieldDurationSeconds.get();
            if (hasActiveAugment(player, AugmentId.WIDOWS_WINE_MINOR_STUN_DURATION)) {
                durationSeconds *= Math.max(1.0D, ZombiesConfig.INSTANCE.augmentWidowsWineMinorStunDurationMultiplier.get());
            }
            // Stickier Webs lengthens the field, so 4 seconds times 1.5 gives 6 seconds, which is
            // 120 ticks.
            long duration = Math.max(1L, Math.round(durationSeconds * 20.0D));
            WIDOW_SLOW_FIELD_UNTIL.put(player.getUUID(), now + duration);
            WIDOW_WAIL_NEXT_CHARGE_TICK.put(player.getUUID(), now + getWintersWailChargeCooldownTicks(player));
        }

        if (hasActiveAugment(player, AugmentId.WIDOWS_WINE_MAJOR_SPIDER)
                && player.getRandom().nextDouble() * 100.0D < clampPercent(ZombiesConfig.INSTANCE.augmentWidowsWineMajorSpiderChancePercent.get())) {
            spawnFriendlySpider(player, now);
        }
    }

    /**
     * The base is at least 1 second, and Infestation's multiplier is clamped to between 0.05 and
     * 1. A 30-second base with a multiplier of 0.5 gives 15 seconds, which is 300 ticks.
     */
    private static long getWintersWailChargeCooldownTicks(ServerPlayer player) {
        double seconds = Math.max(1.0D, ZombiesConfig.INSTANCE.augmentWidowsWineMajorSlowFieldChargeCooldownSeconds.get());
        if (hasActiveAugment(player, AugmentId.WIDOWS_WINE_MINOR_DROP_CHANCE)) {
            seconds *= Math.max(0.05D, Math.min(1.0D, ZombiesConfig.INSTANCE.augmentWidowsWineMinorChargeCooldownMultiplier.get()));
        }
        return Math.max(1L, Math.round(seconds * 20.0D));
    }

    /**
     * Runs every tick for each player in a game. It renames every Widow's Wine grenade stack to
     * match the current mode and pushes inventory updates only when a name actually changed.
     */
    private static void syncWidowsWineChargeNames(ServerPlayer player) {
        if (player == null) {
            return;
        }

        String desiredName = hasWintersWail(player) ? "Winter's Wail Charge" : "Widow's Wine Grenade";
        boolean changed = false;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get())) {
                continue;
            }
            // Comparing the visible text first avoids rewriting the custom name on every tick.
            if (!desiredName.equals(stack.getHoverName().getString())) {
                stack.set(DataComponents.CUSTOM_NAME, Component.literal(desiredName));
                changed = true;
            }
        }

        if (changed) {
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            // An open container other than the player inventory is synced too, so the renamed
            // stacks also update in that view.
            if (player.containerMenu != null && player.containerMenu != player.inventoryMenu) {
                player.containerMenu.broadcastChanges();
            }
        }
    }

    /**
     * While the player is at or above the maximum, the deadline is pushed to now plus the cooldown
     * on every tick. A new charge therefore arrives one full cooldown after the count first drops
     * below the maximum.
     */
    private static void tickWintersWailCharges(ServerPlayer player, long now) {
        UUID id = player.getUUID();
        if (!hasWintersWail(player)) {
            WIDOW_WAIL_NEXT_CHARGE_TICK.remove(id);
            return;
        }

        int maximum = getWidowsWineMaximumGrenades(player);
        int current = ZombieExplosiveManager.countOwnedGrenades(player);
        long cooldown = getWintersWailChargeCooldownTicks(player);
        if (maximum <= 0 || current >= maximum) {
            WIDOW_WAIL_NEXT_CHARGE_TICK.put(id, now + cooldown);
            return;
        }

        // computeIfAbsent sets the first deadline when none exists, such as right after Winter's
        // Wail is selected.
        long next = WIDOW_WAIL_NEXT_CHARGE_TICK.computeIfAbsent(id, ignored -> now + cooldown);
        if (now < next) {
            return;
        }

        ItemStack charge = new ItemStack(ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get());
        if (player.getInventory().add(charge)) {
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            if (player.containerMenu != null && player.containerMenu != player.inventoryMenu) {
                player.containerMenu.broadcastChanges();
            }
            player.serverLevel().sendParticles(ParticleTypes.POOF, player.getX(), player.getY() + 1.0D, player.getZ(),
                    10, 0.3D, 0.45D, 0.3D, 0.01D);
            WIDOW_WAIL_NEXT_CHARGE_TICK.put(id, now + cooldown);
        } else {
            // Inventory full: retry in one second.
            WIDOW_WAIL_NEXT_CHARGE_TICK.put(id, now + 20L);
        }
    }

    /**
     * Slows any target hit by the owner's equipment, at the config level and duration, and puffs
     * particles around its body as a visual cue.
     */
    public static void applyWidowsEquipmentSlow(ServerPlayer owner, LivingEntity target) {
        if (owner == null || target == null || !hasActiveAugment(owner, AugmentId.WIDOWS_WINE_MAJOR_EQUIPMENT_SLOW)) {
            return;
        }

        int ticks = Math.max(1, (int) Math.round(ZombiesConfig.INSTANCE.augmentWidowsWineMajorEquipmentSlowDurationSeconds.get() * 20.0D));
        int amplifier = Math.max(1, ZombiesConfig.INSTANCE.augmentWidowsWineMajorEquipmentSlowLevel.get()) - 1;
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, amplifier, false, false));
        if (target.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.POOF, target.getX(), target.getY() + target.getBbHeight() * 0.55D,
                    target.getZ(), 12, target.getBbWidth() * 0.42D, target.getBbHeight() * 0.28D, target.getBbWidth() * 0.42D, 0.01D);
        }
    }

    /**
     * Marks the owner's Luna as enraged only if she is active when the player goes down;
     * onServerTick clears the mark once the player is no longer downed or Luna is gone.
     */
    public static void onPlayerDowned(ServerPlayer player) {
        if (player == null) {
            return;
        }
        if (hasActiveAugment(player, AugmentId.BLOOD_WOLF_MINOR_ENRAGED) && ZombiePerkManager.hasActiveLuna(player)) {
            ENRAGED_LUNA_OWNERS.add(player.getUUID());
        }
    }

    public static boolean isLunaEnraged(UUID ownerId) {
        return ownerId != null && ENRAGED_LUNA_OWNERS.contains(ownerId);
    }


    /**
     * The base is floored at 1 before the reduction and the result after it. A base of 10 with a
     * reduction of 3 gives 7; a base of 2 with a reduction of 5 gives 1.
     */
    public static int getBloodWolfKillsRequired(ServerPlayer player, int baseRequired) {
        int required = Math.max(1, baseRequired);
        if (hasActiveAugment(player, AugmentId.BLOOD_WOLF_MINOR_FEWER_KILLS)) {
            required -= Math.max(0, ZombiesConfig.INSTANCE.augmentBloodWolfMinorKillsReduction.get());
        }
        return Math.max(1, required);
    }

    /**
     * A new Luna starts her baby-wolf kill count from zero.
     */
    public static void onLunaSpawned(ServerPlayer owner) {
        if (owner == null) {
            return;
        }
        BLOOD_WOLF_BABY_KILL_COUNTS.remove(owner.getUUID());
    }

    public static void onLunaDamagedEnemy(ServerPlayer owner, LivingEntity target) {
        if (owner == null || target == null) {
            return;
        }
        if (hasActiveAugment(owner, AugmentId.BLOOD_WOLF_MAJOR_BLEED)) {
            applyBleed(owner, target, ZombiesConfig.INSTANCE.augmentBloodWolfMajorBleedDurationSeconds.get(),
                    ZombiesConfig.INSTANCE.augmentBloodWolfMajorBleedIntervalTicks.get(),
                    ZombiesConfig.INSTANCE.augmentBloodWolfMajorBleedDamage.get().floatValue());
        }
    }

    /**
     * With the baby-wolf augment, every killsPerSpawn-th Luna kill tries to spawn a pup, so with 3
     * that is kills 3, 6 and 9. A pup spawns only while the owner has fewer than the cap, which is
     * clamped to 1..5. Life Mend separately rolls to release a healing orb at 60 percent of the
     * victim's height.
     */
    public static void onLunaKill(ServerPlayer owner, LivingEntity killedEnemy) {
        if (owner == null || killedEnemy == null) {
            return;
        }
        if (hasActiveAugment(owner, AugmentId.BLOOD_WOLF_MAJOR_BABY_WOLVES)) {
            int kills = BLOOD_WOLF_BABY_KILL_COUNTS.merge(owner.getUUID(), 1, Integer::sum);
            int killsPerSpawn = Math.max(1, ZombiesConfig.INSTANCE.augmentBloodWolfMajorBabyWolfKillsPerSpawn.get());
            if (kills % killsPerSpawn == 0) {
                int cap = Math.max(1, Math.min(5, ZombiesConfig.INSTANCE.augmentBloodWolfMajorBabyWolfCount.get()));
                // Counts the owner's tracked pups by scanning the map; pups stay counted until
                // tickCompanionMap drops their entries.
                long active = BABY_WOLVES.values().stream().filter(state -> state.ownerId().equals(owner.getUUID())).count();
                if (active < cap) {
                    spawnBabyWolf(owner, killedEnemy.position());
                }
            }
        }
        if (hasActiveAugment(owner, AugmentId.BLOOD_WOLF_MAJOR_LIFE_MEND)
                && owner.getRandom().nextDouble() * 100.0D < clampPercent(ZombiesConfig.INSTANCE.augmentBloodWolfMajorLifeMendChancePercent.get())) {
            // The orb heals the base Light Mend amount times the augment multiplier, and a zero
            // result creates no orb. The orb lasts 160 ticks.
            float heal = (float) (ZombiesConfig.INSTANCE.lightMendHealAmount.get()
                    * Math.max(0.0D, ZombiesConfig.INSTANCE.augmentBloodWolfMajorLifeMendHealMultiplier.get()));
            if (heal > 0.0F) {
                BLOOD_MEND_ORBS.add(new BloodMendOrbState(owner.getUUID(), owner.serverLevel().dimension(),
                        killedEnemy.position().add(0.0D, killedEnemy.getBbHeight() * 0.6D, 0.0D),
                        heal, owner.serverLevel().getGameTime() + 160L));
            }
        }
    }

    /**
     * Multipliers apply in sequence with no floor, so 1.5 for headshots and 2.0 for full health
     * give three times the damage. Full health allows a 0.001 tolerance for float rounding.
     */
    public static float applyDeadshotCriticalAugments(ServerPlayer player, LivingEntity target, float amount) {
        if (player == null || target == null) return amount;
        float result = amount;
        if (hasActiveAugment(player, AugmentId.DEADSHOT_MAJOR_HEADSHOT_DAMAGE)) {
            result *= ZombiesConfig.INSTANCE.augmentDeadshotMajorHeadshotDamageMultiplier.get().floatValue();
        }
        if (hasActiveAugment(player, AugmentId.DEADSHOT_MAJOR_FULL_HEALTH_CRIT)
                && target.getMaxHealth() > 0.0F
                && target.getHealth() >= target.getMaxHealth() - 0.001F) {
            result *= ZombiesConfig.INSTANCE.augmentDeadshotMajorFullHealthCritMultiplier.get().floatValue();
        }
        return result;
    }

    /**
     * Uses straight-line distance from player to target. If the point-blank range and the
     * long-range threshold overlap in config, both multipliers apply.
     */
    public static float applyDeadshotDistanceAugments(ServerPlayer player, LivingEntity target, float amount) {
        if (player == null || target == null) return amount;
        double distance = Math.sqrt(player.distanceToSqr(target));
        float result = amount;
        if (hasActiveAugment(player, AugmentId.DEADSHOT_MAJOR_POINT_BLANK)
                && distance <= ZombiesConfig.INSTANCE.augmentDeadshotMajorPointBlankRange.get()) {
            result *= ZombiesConfig.INSTANCE.augmentDeadshotMajorPointBlankMultiplier.get().floatValue();
        }
        if (hasActiveAugment(player, AugmentId.DEADSHOT_MINOR_LONG_RANGE)
                && distance >= ZombiesConfig.INSTANCE.augmentDeadshotMinorLongRangeDistance.get()) {
            result *= ZombiesConfig.INSTANCE.augmentDeadshotMinorLongRangeMultiplier.get().floatValue();
        }
        return result;
    }

    /**
     * Clamps the multiplier to 0..1, so this augment can only reduce recoil.
     */
    public static double getDeadshotRecoilMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.DEADSHOT_MINOR_RECOIL)
                ? Math.max(0.0, Math.min(1.0, ZombiesConfig.INSTANCE.augmentDeadshotMinorRecoilMultiplier.get()))
                : 1.0;
    }

    /**
     * Each call makes a fresh random roll, so calling it twice for one use gives two independent
     * chances.
     */
    public static boolean shouldKeepEquipmentAfterUse(ServerPlayer player) {
        return player != null
                && hasActiveAugment(player, AugmentId.MULE_KICK_MAJOR_EQUIPMENT_KEEP)
                && player.getRandom().nextDouble() * 100.0
                < clampPercent(ZombiesConfig.INSTANCE.augmentMuleKickMajorEquipmentKeepChancePercent.get());
    }

    /**
     * Players hold one melee weapon by default; Seven Strike adds the configured number of slots.
     */
    public static int getMaximumMeleeWeapons(ServerPlayer player) {
        int maximum = 1;
        if (hasActiveAugment(player, AugmentId.MULE_KICK_MAJOR_EXTRA_MELEE)) {
            maximum += Math.max(0, ZombiesConfig.INSTANCE.augmentMuleKickMajorExtraMeleeSlots.get());
        }
        return maximum;
    }

    public static int getMuleKickReserveExtraClips(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.MULE_KICK_MINOR_RESERVE_CLIP)
                ? Math.max(0, ZombiesConfig.INSTANCE.augmentMuleKickMinorReserveExtraClips.get())
                : 0;
    }

    /**
     * A null player falls through, because hasActiveAugment returns false for it before addPoints
     * is reached.
     */
    public static void onPerkPurchased(ServerPlayer player) {
        if (hasActiveAugment(player, AugmentId.MULE_KICK_MINOR_PERK_REFUND)) {
            ZombiePlayerStats.addPoints(player, Math.max(0, ZombiesConfig.INSTANCE.augmentMuleKickMinorPerkRefundPoints.get()));
        }
    }

    /**
     * The chance grows with each failure: a 20 percent base with a 5 percent increase after three
     * failures gives 35, capped at 100. On success it picks a random other Pack-a-Punch-valid
     * stack below the purchased level, raises it to that level and refills its reserve. Having no
     * candidate counts as a failure.
     */
    public static void onPackAPunchPurchased(ServerPlayer player, ItemStack purchasedWeapon, int level) {
        if (player == null || purchasedWeapon == null || purchasedWeapon.isEmpty()) return;
        if (!hasActiveAugment(player, AugmentId.MULE_KICK_MAJOR_PAP_CHAIN)) return;
        int failures = MULE_PAP_FAILURES.getOrDefault(player.getUUID(), 0);
        double chance = Math.min(100.0,
                ZombiesConfig.INSTANCE.augmentMuleKickMajorPapChainBaseChancePercent.get()
                        + failures * ZombiesConfig.INSTANCE.augmentMuleKickMajorPapChainPityIncreasePercent.get());
        if (player.getRandom().nextDouble() * 100.0 >= chance) {
            MULE_PAP_FAILURES.put(player.getUUID(), failures + 1);
            return;
        }

        List<ItemStack> candidates = new ArrayList<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            // Identity comparison excludes the exact stack just upgraded while still allowing an
            // identical-looking copy elsewhere in the inventory.
            if (stack != purchasedWeapon
                    && !stack.isEmpty()
                    && TwoByTwoModelBlock.isValidPackAPunchWeapon(stack)
                    && TwoByTwoModelBlock.getPackAPunchLevel(stack) < level) {
                candidates.add(stack);
            }
        }
        if (candidates.isEmpty()) {
            MULE_PAP_FAILURES.put(player.getUUID(), failures + 1);
            return;
        }

        ItemStack bonus = candidates.get(player.getRandom().nextInt(candidates.size()));
        TwoByTwoModelBlock.setPackAPunchLevel(bonus, level);
        TaczCompatibility.applyPackAPunchMagazineUpgrade(bonus);
        // TaczCompatibility guns refill through their own reserve handling; all other weapons go
        // through ZombieWeaponAmmoManager.
        if (TaczCompatibility.isTaczGun(bonus)) {
            TaczCompatibility.refillMaxAmmoReserve(bonus);
        } else {
            ZombieWeaponAmmoManager.refillWeaponReserve(player, bonus);
        }
        MULE_PAP_FAILURES.remove(player.getUUID());
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    public static int getMeleeKillBonusPoints(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.MELEE_MACCHIATO_MINOR_KILL_POINTS)
                ? Math.max(0, ZombiesConfig.INSTANCE.augmentMeleeMacchiatoMinorKillBonusPoints.get())
                : 0;
    }

    public static double getMeleeSweepMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.MELEE_MACCHIATO_MAJOR_SWEEP)
                ? Math.max(1.0, ZombiesConfig.INSTANCE.augmentMeleeMacchiatoMajorSweepMultiplier.get())
                : 1.0;
    }

    /**
     * Heals by config hearts times two on every direct melee hit. Critical hits may roll a bleed.
     * Express Ammo tops up the first Tacz gun in inventory order that accepts rounds:
     * ceil(capacity times percent over 100), at least 1, so 25 percent of a 30-round magazine is
     * 8.
     */
    public static void onDirectMeleeHit(ServerPlayer player, LivingEntity target, boolean critical) {
        if (player == null || target == null) return;
        if (hasActiveAugment(player, AugmentId.MELEE_MACCHIATO_MAJOR_HEAL)) {
            player.heal((float) Math.max(0.0, ZombiesConfig.INSTANCE.augmentMeleeMacchiatoMajorHealHearts.get() * 2.0));
        }
        if (critical
                && hasActiveAugment(player, AugmentId.MELEE_MACCHIATO_MAJOR_BLEED)
                && player.getRandom().nextDouble() * 100.0
                < clampPercent(ZombiesConfig.INSTANCE.augmentMeleeMacchiatoMajorBleedChancePercent.get())) {
            applyBleed(player, target,
                    ZombiesConfig.INSTANCE.augmentMeleeMacchiatoMajorBleedDurationSeconds.get(),
                    ZombiesConfig.INSTANCE.augmentMeleeMacchiatoMajorBleedIntervalTicks.get(),
                    ZombiesConfig.INSTANCE.augmentMeleeMacchiatoMajorBleedDamage.get().floatValue());
        }
        if (hasActiveAugment(player, AugmentId.MELEE_MACCHIATO_MINOR_RELOAD)) {
            double percent = Math.max(0.0,
                    ZombiesConfig.INSTANCE.augmentMeleeMacchiatoMinorReloadMagazinePercent.get());
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (!TaczCompatibility.isTaczGun(stack)) continue;
                int cap = TaczCompatibility.getMagazineCapacity(stack);
                int rounds = Math.max(1, (int) Math.ceil(cap * percent / 100.0));
                // The loop stops at the first gun where TaczCompatibility.addLoadedAmmo reports a
                // positive result, so only one magazine is topped up per hit.
                if (TaczCompatibility.addLoadedAmmo(stack, rounds) > 0) break;
            }
        }
    }

    /**
     * Returns the raw config value with no floor when active.
     */
    public static float getMeleeDamageMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.MELEE_MACCHIATO_MINOR_DAMAGE)
                ? ZombiesConfig.INSTANCE.augmentMeleeMacchiatoMinorDamageMultiplier.get().floatValue()
                : 1.0F;
    }

    /**
     * Killing Wind uses the major augment's point-blank range config as its distance threshold.
     * Momentum cuts every AAT cooldown when the kill lands while the player is sliding.
     */
    public static void onRoundEnemyKilled(ServerPlayer player, LivingEntity enemy, DamageSource source, boolean meleeKill) {
        if (player == null || enemy == null) return;
        if (hasActiveAugment(player, AugmentId.DEADSHOT_MINOR_POINT_BLANK_SPEED)
                && Math.sqrt(player.distanceToSqr(enemy)) <= ZombiesConfig.INSTANCE.augmentDeadshotMajorPointBlankRange.get()) {
            int ticks = Math.max(1, (int) Math.round(
                    ZombiesConfig.INSTANCE.augmentDeadshotMinorPointBlankSpeedDurationSeconds.get() * 20.0));
            int amplifier = Math.max(1, ZombiesConfig.INSTANCE.augmentDeadshotMinorPointBlankSpeedLevel.get()) - 1;
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, ticks, amplifier, false, true, true));
        }
        if (hasActiveAugment(player, AugmentId.ELEMENTAL_POP_MINOR_SLIDE_COOLDOWN)
                && ZombieSlideManager.isSliding(player.getUUID())) {
            long reduction = Math.max(0L, Math.round(
                    ZombiesConfig.INSTANCE.augmentElementalPopMinorSlideCooldownReductionSeconds.get() * 20.0));
            TaczCompatibility.reduceAatCooldowns(player, reduction);
        }
    }

    /**
     * Resets the shot counter, the fourth-bullet arming and the Electric Cherry clip-kill count,
     * so a later takeElectricCherryReloadDamageMultiplier sees only kills recorded after this
     * call. The Seer's refund goes to reserve ammo: ceil(max(1, capacity) times percent over 100),
     * at least 1, so 10 percent of 30 gives 3.
     */
    public static void onGunReload(ServerPlayer player, ItemStack weapon, int loadedAmmo, int magazineCapacity) {
        if (player == null || weapon == null || weapon.isEmpty() || !isPlayerInActiveGame(player)) return;
        GunShotState gunShotState = GUN_SHOTS.computeIfAbsent(player.getUUID(), ignored -> new GunShotState());
        gunShotState.weaponReference = weapon;
        gunShotState.shotsSinceReload = 0;
        gunShotState.bonusShotArmed = false;
        ELECTRIC_CLIP_KILLS.remove(player.getUUID());

        if (hasActiveAugment(player, AugmentId.SPEED_COLA_MAJOR_RELOAD_MOVE)) {
            applyReloadMoveBonus(player);
        }
        if (hasActiveAugment(player, AugmentId.SPEED_COLA_MINOR_RELOAD_REFUND)
                && !MysteryBoxManager.isDefinedWonderWeapon(player, weapon)) {
            double chance = clampPercent(ZombiesConfig.INSTANCE.augmentSpeedColaMinorReloadRefundChancePercent.get());
            if (player.getRandom().nextDouble() * 100.0 < chance) {
                int rounds = Math.max(1, (int) Math.ceil(Math.max(1, magazineCapacity)
                        * ZombiesConfig.INSTANCE.augmentSpeedColaMinorReloadRefundMagazinePercent.get() / 100.0));
                ZombieWeaponAmmoManager.addReserveAmmo(player, weapon, rounds);
            }
        }
    }

    /**
     * Forwards every shot to FieldUpgradeManager, then counts shots for the fourth-bullet and
     * ammo-conserve augments, both of which ignore defined wonder weapons.
     */
    public static void onGunFired(ServerPlayer player, ItemStack weapon) {
        if (player == null || weapon == null || weapon.isEmpty() || !isPlayerInActiveGame(player)) return;
        FieldUpgradeManager.onGunFired(player);
        boolean wonderWeapon = MysteryBoxManager.isDefinedWonderWeapon(player, weapon);

        GunShotState shotState = GUN_SHOTS.computeIfAbsent(player.getUUID(), ignored -> new GunShotState());
        // Firing a different stack instance than the last reload or shot restarts the count, so
        // bonuses do not carry across weapons.
        if (shotState.weaponReference != weapon) {
            shotState.weaponReference = weapon;
            shotState.shotsSinceReload = 0;
            shotState.bonusShotArmed = false;
        }
        shotState.shotsSinceReload++;
        if (!wonderWeapon && hasActiveAugment(player, AugmentId.DOUBLE_TAP_MAJOR_FOURTH_BULLET)) {
            int interval = Math.max(1, ZombiesConfig.INSTANCE.augmentDoubleTapMajorFourthBulletInterval.get());
            // With an interval of 4, shots 4, 8 and 12 arm the bonus, which
            // applyDoubleTapGunAugments consumes if damage lands within two ticks.
            if (shotState.shotsSinceReload % interval == 0) {
                shotState.bonusShotArmed = true;
                shotState.bonusShotExpiresAtTick = player.serverLevel().getGameTime() + 2L;
            }
        }
        if (!wonderWeapon && hasActiveAugment(player, AugmentId.DOUBLE_TAP_MINOR_AMMO_CONSERVE)) {
            double chance = clampPercent(ZombiesConfig.INSTANCE.augmentDoubleTapMinorAmmoConserveChancePercent.get());
            if (player.getRandom().nextDouble() * 100.0 < chance) {
                // The refund is queued for the next tick, and tickPendingAmmoRefunds adds it to
                // the weapon then, not inside this call.
                PENDING_AMMO_REFUNDS.add(new PendingAmmoRefund(
                        player.getUUID(),
                        weapon,
                        Math.max(1, ZombiesConfig.INSTANCE.augmentDoubleTapMinorAmmoConserveRefundRounds.get()),
                        player.serverLevel().getGameTime() + 1L));
            }
        }
    }

    /**
     * Only kills with TaczCompatibility guns count. A second qualifying kill within the window
     * adds rounds and clears the timestamp, so a third kill starts a new pair. A 2-second window
     * is 40 ticks.
     */
    public static void onGunKill(ServerPlayer killer, ItemStack weapon, LivingEntity killedEnemy) {
        if (killer == null || weapon == null || weapon.isEmpty() || killedEnemy == null
                || !isPlayerInActiveGame(killer)
                || !TaczCompatibility.isTaczGun(weapon)) {
            return;
        }

        ServerLevel level = killer.serverLevel();
        if (hasActiveAugment(killer, AugmentId.ELECTRIC_CHERRY_MAJOR_CLIP_KILLS)) {
            ELECTRIC_CLIP_KILLS.merge(killer.getUUID(), 1, Integer::sum);
        }

        if (!MysteryBoxManager.isDefinedWonderWeapon(killer, weapon)
                && hasActiveAugment(killer, AugmentId.DOUBLE_TAP_MINOR_DOUBLE_KILL_REFILL)) {
            long now = level.getGameTime();
            long window = Math.max(1L, Math.round(
                    ZombiesConfig.INSTANCE.augmentDoubleTapMinorDoubleKillRefillWindowSeconds.get() * 20.0));
            Long previous = LAST_DOUBLE_TAP_KILL_TICK.get(killer.getUUID());
            if (previous != null && now - previous <= window) {
                TaczCompatibility.addLoadedAmmo(weapon,
                        Math.max(1, ZombiesConfig.INSTANCE.augmentDoubleTapMinorDoubleKillRefillRounds.get()));
                LAST_DOUBLE_TAP_KILL_TICK.remove(killer.getUUID());
            } else {
                LAST_DOUBLE_TAP_KILL_TICK.put(killer.getUUID(), now);
            }
        }
    }

    /**
     * emptyScale clamps the empty fraction to 0..1, and spatialScale maps it to 0.35..1.0: an
     * empty magazine gives 1.0, a half-empty one 0.675, a full one 0.35. The arc, the conductive
     * marks and the static field each apply when their augment is active.
     */
    public static void onElectricCherryActivated(ServerPlayer player, double emptyFraction) {
        if (player == null || !isPlayerInActiveGame(player)) return;
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        double emptyScale = Math.max(0.0, Math.min(1.0, emptyFraction));
        double spatialScale = 0.35 + 0.65 * emptyScale;

        if (hasActiveAugment(player, AugmentId.ELECTRIC_CHERRY_MAJOR_ARC)) {
            // The arc lasts at least as long as the Electric Cherry cooldown even if its own
            // configured duration is shorter.
            double durationSeconds = Math.max(
                    ZombiesConfig.INSTANCE.augmentElectricCherryMajorArcDurationSeconds.get(),
                    ZombiesConfig.INSTANCE.electricCherryCooldownSeconds.get());
            long duration = Math.max(1L, Math.round(durationSeconds * 20.0));
            double range = ZombiesConfig.INSTANCE.augmentElectricCherryMajorArcRange.get() * spatialScale;
            LivingEntity target = selectFarthestElectricArcTarget(player, range);
            if (target != null) {
                Vec3 start = player.getEyePosition();
                Vec3 end = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
                ELECTRIC_ARCS.put(player.getUUID(), new ArcState(
                        player.getUUID(), level.dimension(), start, end, now + duration, emptyScale));
            }
        }

        if (hasActiveAugment(player, AugmentId.ELECTRIC_CHERRY_MAJOR_CONDUCTIVE)) {
            double radius = ZombiesConfig.INSTANCE.augmentElectricCherryMajorConductiveActivationRadius.get()
                    * spatialScale;
            long duration = Math.max(1L, Math.round(
                    ZombiesConfig.INSTANCE.augmentElectricCherryMajorConductiveDurationSeconds.get() * 20.0));
            for (LivingEntity enemy : level.getEntitiesOfClass(
                    LivingEntity.class,
                    player.getBoundingBox().inflate(radius),
                    entity -> TaczCompatibility.isZombiesDamageTarget(entity)
                            && !TaczCompatibility.isAlternateAmmoTurned(entity))) {
                // The box query is narrowed to a true sphere of the scaled radius before an enemy
                // is marked.
                if (player.distanceToSqr(enemy) <= radius * radius) {
                    CONDUCTIVE_ENEMIES.put(enemy.getUUID(), new ConductiveState(player.getUUID(), now + duration, emptyScale));
                }
            }
        }

        if (hasActiveAugment(player, AugmentId.ELECTRIC_CHERRY_MINOR_STATIC_FIELD)) {
            long duration = Math.max(1L, Math.round(
                    ZombiesConfig.INSTANCE.augmentElectricCherryMinorStaticFieldDurationSeconds.get() * 20.0));
            STATIC_FIELDS.add(new StaticFieldState(
                    player.getUUID(), level.dimension(), player.position(), now + duration, emptyScale));
        }
    }

    /**
     * Picks the farthest valid enemy within range, excluding Turned allies. It returns null when
     * none qualifies or the range is not positive.
     */
    private static LivingEntity selectFarthestElectricArcTarget(ServerPlayer player, double range) {
        if (player == null || range <= 0.0) return null;
        double rangeSqr = range * range;
        return player.serverLevel()
                .getEntitiesOfClass(
                        LivingEntity.class,
                        player.getBoundingBox().inflate(range),
                        entity -> TaczCompatibility.isZombiesDamageTarget(entity)
                                && !TaczCompatibility.isAlternateAmmoTurned(entity)
                                && player.distanceToSqr(entity) <= rangeSqr)
                .stream()
                .max(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    /**
     * Always removes the stored count, even when the augment is inactive, so stale kills never
     * carry into a later reload. The result is 1 plus min(kills, cap) times the per-kill bonus: 7
     * kills, cap 5 and bonus 0.1 give 1.5.
     */
    public static double takeElectricCherryReloadDamageMultiplier(ServerPlayer player) {
        if (player == null) return 1.0;
        Integer rawKills = ELECTRIC_CLIP_KILLS.remove(player.getUUID());
        if (!hasActiveAugment(player, AugmentId.ELECTRIC_CHERRY_MAJOR_CLIP_KILLS)) return 1.0;
        int kills = rawKills == null ? 0 : rawKills;
        int cap = Math.max(0, ZombiesConfig.INSTANCE.augmentElectricCherryMajorClipKillDamageCapKills.get());
        int counted = Math.min(kills, cap);
        return 1.0 + counted
                * Math.max(0.0, ZombiesConfig.INSTANCE.augmentElectricCherryMajorClipKillDamageBonusPerKill.get());
    }

    /**
     * HIGH priority runs before onIncomingDamageLow and so sees the amount before lower-priority
     * changes. The charged-slide and bull-rush immunities return early, which also skips the
     * retaliation effects below.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamageHigh(LivingIncomingDamageEvent event) {
        if (event.getAmount() <= 0.0F) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player && isPlayerInActiveGame(player)) {
            if (STAMIN_FIRE_SLIDES.contains(player.getUUID()) && ZombieSlideManager.isSliding(player.getUUID())) {
                event.setAmount(0.0F);
                return;
            }
            if (player.isSprinting() && hasActiveAugment(player, AugmentId.STAMIN_UP_MINOR_SPRINT_RESISTANCE)) {
                // The sprint-resistance multiplier is applied without clamping, so the configured
                // value alone decides the reduction.
                event.setAmount(event.getAmount() * ZombiesConfig.INSTANCE.augmentStaminUpMinorSprintDamageMultiplier.get().floatValue());
            }
            LivingEntity attackingEnemy = resolveLivingAttacker(event.getSource());
            if (attackingEnemy != null) {
                // The pair key matches what tickPhdAugments and applyBullRush store, so immunity
                // covers only the enemies the player rammed or slid into.
                Long immuneUntil = BULL_RUSH_IMMUNITY_UNTIL.get(new PlayerEnemyKey(player.getUUID(), attackingEnemy.getUUID()));
                if (immuneUntil != null && player.serverLevel().getGameTime() <= immuneUntil) {
                    event.setAmount(0.0F);
                    return;
                }
            }
            if (ZombiePerkManager.hasPerk(player, ZombiePerkManager.PerkType.JUGGERNOG)) {
                if (hasActiveAugment(player, AugmentId.JUGGERNOG_MINOR_DAMAGE_REDUCTION)) {
                    double chance = clampPercent(ZombiesConfig.INSTANCE.augmentJuggernogMinorDamageReductionChancePercent.get());
                    if (player.getRandom().nextDouble() * 100.0D < chance) {
                        event.setAmount(event.getAmount() * ZombiesConfig.INSTANCE.augmentJuggernogMinorDamageReductionMultiplier.get().floatValue());
                    }
                }
                // The Last Stand check runs after Agility so it caps the already reduced amount.
                // With 6 health, no absorption and 1 survival heart (2 health), a 10-damage hit is
                // cut to 4 and leaves 2. A player already at or below the survival health gets no
                // protection.
                if (hasActiveAugment(player, AugmentId.JUGGERNOG_MAJOR_LAST_STAND)) {
                    float survivalHealth = Math.max(0.5F, ZombiesConfig.INSTANCE.augmentJuggernogMajorLastStandHealthHearts.get().floatValue() * 2.0F);
                    float effectiveHealth = player.getHealth() + player.getAbsorptionAmount();
                    // Cap a lethal hit so the player keeps the configured survival health.
                    if (effectiveHealth > survivalHealth && event.getAmount() >= effectiveHealth) {
                        event.setAmount(Math.max(0.0F, effectiveHealth - survivalHealth));
                    }
                }
            }

            // Retaliation needs a living attacker that is a zombies damage target, so damage from
            // the environment or from other players never triggers it.
            if (attackingEnemy != null && TaczCompatibility.isZombiesDamageTarget(attackingEnemy)
                    && hasActiveAugment(player, AugmentId.ELEMENTAL_POP_MAJOR_RETALIATION_AAT)) {
                TaczCompatibility.tryTriggerElementalPopFromRetaliation(player, attackingEnemy);
            }
            if (attackingEnemy != null && TaczCompatibility.isZombiesDamageTarget(attackingEnemy)
                    && hasActiveAugment(player, AugmentId.ELECTRIC_CHERRY_MINOR_RETALIATORY_STUN)) {
                double chance = clampPercent(ZombiesConfig.INSTANCE.augmentElectricCherryMinorRetaliatoryStunChancePercent.get());
                if (player.getRandom().nextDouble() * 100.0D < chance) {
                    int duration = Math.max(1, (int) Math.round(ZombiesConfig.INSTANCE.augmentElectricCherryMinorRetaliatoryStunDurationSeconds.get() * 20.0D));
                    ZombiePerkManager.applyElectricCherryStun(attackingEnemy, duration);
                }
            }
        }
    }

    /**
     * LOW priority sees the amount after higher-priority handlers, including onIncomingDamageHigh.
     * The first two blocks react to damage taken by players; the large block applies attacker-side
     * augments when a player damages a zombie target.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamageLow(LivingIncomingDamageEvent event) {
        if (event.getAmount() <= 0.0F) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player && hasActiveAugment(player, AugmentId.STAMIN_UP_MAJOR_DAMAGE_SPRINT)) {
            long duration = Math.max(1L, Math.round(ZombiesConfig.INSTANCE.augmentStaminUpMajorDamageSprintDurationSeconds.get() * 20.0D));
            STAMIN_DAMAGE_SPEED_UNTIL.put(player.getUUID(), player.serverLevel().getGameTime() + duration);
        }

        if (event.getEntity() instanceof ServerPlayer player && hasActiveAugment(player, AugmentId.JUGGERNOG_MAJOR_HEAVY_REGEN)) {
            // The amount recorded here is after every earlier reduction, including the Last Stand
            // cap.
            accumulateJuggernogHeavyDamage(player, event.getAmount());
        }

        if (event.getEntity() instanceof LivingEntity target && TaczCompatibility.isZombiesDamageTarget(target)) {
            ServerPlayer attacker = resolvePlayer(event.getSource());
            // Damage dealt through hurtAsAugment is skipped here, so augment damage does not
            // trigger further augment effects.
            if (attacker != null && !AUGMENT_DAMAGE_GUARD.contains(attacker.getUUID())) {
                // Counts only hits whose direct entity is the attacker, while holding a melee
                // weapon or a Tacz gun, and only outside alternate-ammo damage.
                boolean directWeaponForCryo = !TaczCompatibility.isApplyingAlternateAmmoDamage()
                        && event.getSource().getDirectEntity() == attacker
                        && (ZombieWeaponAmmoManager.isMeleeWeapon(attacker.getMainHandItem())
                        || TaczCompatibility.isTaczGun(attacker.getMainHandItem()));
                if (directWeaponForCryo) {
                    TaczCompatibility.tryShatterCryoFromDirectWeaponHit(attacker, target);
                }
                // The vulnerability from alternate ammo is applied before the attacker's
                // multipliers, which then scale the raised amount.
                event.setAmount(TaczCompatibility.applyAatVulnerability(target, event.getAmount()));

                if (hasActiveAugment(attacker, AugmentId.JUGGERNOG_MINOR_LOW_HEALTH_DAMAGE)
                        && isAtOrBelowHealthPercent(attacker, ZombiesConfig.INSTANCE.augmentJuggernogMinorLowHealthDamageThresholdPercent.get())) {
                    event.setAmount(event.getAmount() * ZombiesConfig.INSTANCE.augmentJuggernogMinorLowHealthDamageMultiplier.get().floatValue());
                }

                // Equipment kills are detected by comparing the damage at this point with the
                // target's current health.
                if (ZombieExplosiveManager.isApplyingNonWeaponExplosionDamage()) {
                    applyWidowsEquipmentSlow(attacker, target);
                    if (event.getAmount() >= target.getHealth() && hasActiveAugment(attacker, AugmentId.STAMIN_UP_MINOR_EQUIPMENT_SPEED)) {
                        int duration = Math.max(1, (int) Math.round(ZombiesConfig.INSTANCE.augmentStaminUpMinorEquipmentSpeedDurationSeconds.get() * 20.0D));
                        int level = Math.max(1, ZombiesConfig.INSTANCE.augmentStaminUpMinorEquipmentSpeedLevel.get()) - 1;
                        attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, level, false, false, true));
                    }
                    if (event.getAmount() >= target.getHealth()
                            && hasActiveAugment(attacker, AugmentId.ELEMENTAL_POP_MINOR_EQUIPMENT_KILLS)
                            && ELEMENTAL_EQUIPMENT_GUARD.add(attacker.getUUID())) {
                        try {
                            TaczCompatibility.tryTriggerElementalPopFromEquipmentKill(attacker, target);
                        } finally {
                            ELEMENTAL_EQUIPMENT_GUARD.remove(attacker.getUUID());
                        }
                    }
                }

                boolean directMelee = !TaczCompatibility.isApplyingAlternateAmmoDamage()
                        && event.getSource().getDirectEntity() == attacker
                        && ZombieWeaponAmmoManager.isMeleeWeapon(attacker.getMainHandItem());
                if (directMelee) {
                    event.setAmount(event.getAmount() * getMeleeDamageMultiplier(attacker));
                    // The && binds before the ||, so a hit is critical when the attacker is
                    // falling and airborne, or when isDirectMeleeHeadshot finds a headshot.
                    boolean critical = attacker.fallDistance > 0.0F && !attacker.onGround() || isDirectMeleeHeadshot(attacker, target);
                    onDirectMeleeHit(attacker, target, critical);
                }

                // Unlike directMelee, this does not require the attacker to be the direct entity,
                // so projectile hits count while the main hand holds a Tacz gun.
                boolean gunHit = !TaczCompatibility.isApplyingAlternateAmmoDamage()
                        && TaczCompatibility.isTaczGun(attacker.getMainHandItem());
                if (gunHit) {
                    // The buff window is inclusive of its end tick, and a missing entry defaults
                    // to Long.MIN_VALUE so it never matches.
                    if (LIGHT_MEND_GUN_DAMAGE_BUFF_UNTIL.getOrDefault(attacker.getUUID(), Long.MIN_VALUE) >= attacker.serverLevel().getGameTime()) {
                        event.setAmount(event.getAmount() * ZombiesConfig.INSTANCE.augmentLightMendMajorBuffGunDamageMultiplier.get().floatValue());
                    }
                    event.setAmount(applyDeadshotDistanceAugments(attacker, target, event.getAmount()));
                    applyDoubleTapGunAugments(event, attacker, target);
                    triggerConductiveChain(attacker, target);
                }
            }
        }
    }

    /**
     * Skips wonder-weapon damage entirely. Fatality sets its check cooldown before the roll, so
     * every eligible hit uses up the cooldown even when the roll fails, and a success raises the
     * damage past health plus absorption. Target Lock and the fourth bullet then scale what is
     * left.
     */
    private static void applyDoubleTapGunAugments(LivingIncomingDamageEvent event, ServerPlayer attacker, LivingEntity target) {
        if (TaczCompatibility.isWonderWeaponDamage(attacker, event.getSource())) {
            return;
        }
        long now = attacker.serverLevel().getGameTime();
        if (hasActiveAugment(attacker, AugmentId.DOUBLE_TAP_MAJOR_EXECUTE)
                && target.getMaxHealth() > 0.0F
                && (target.getHealth() / target.getMaxHealth()) <= ZombiesConfig.INSTANCE.augmentDoubleTapMajorExecuteHealthPercent.get() / 100.0D
                && now >= DOUBLE_TAP_EXECUTE_CHECK_COOLDOWN_UNTIL.getOrDefault(attacker.getUUID(), Long.MIN_VALUE)) {
            long cooldown = Math.max(0L, Math.round(ZombiesConfig.INSTANCE.augmentDoubleTapMajorExecuteCheckCooldownSeconds.get() * 20.0D));
            DOUBLE_TAP_EXECUTE_CHECK_COOLDOWN_UNTIL.put(attacker.getUUID(), now + cooldown);
            if (attacker.getRandom().nextDouble() * 100.0D < clampPercent(ZombiesConfig.INSTANCE.augmentDoubleTapMajorExecuteChancePercent.get())) {
                event.setAmount(Math.max(event.getAmount(), target.getHealth() + target.getAbsorptionAmount() + 1000.0F));
            }
        }

        if (hasActiveAugment(attacker, AugmentId.DOUBLE_TAP_MAJOR_CONSECUTIVE)) {
            ConsecutiveHitState state = CONSECUTIVE_HITS.get(attacker.getUUID());
            long resetTicks = Math.max(1L, Math.round(ZombiesConfig.INSTANCE.augmentDoubleTapMajorConsecutiveHitResetSeconds.get() * 20.0D));
            // A repeat hit on the same target within the reset time increments the count; any
            // other hit restarts at 1.
            int hitCount = state != null && state.targetId.equals(target.getUUID()) && now - state.lastHitTick <= resetTicks ? state.hitCount + 1 : 1;
            CONSECUTIVE_HITS.put(attacker.getUUID(), new ConsecutiveHitState(target.getUUID(), hitCount, now));
            // The bonus is (hits minus 1) times the per-hit bonus, capped at the maximum. With 0.1
            // and a cap of 0.5, the third hit gets +0.2 and the seventh and later get +0.5.
            double bonus = Math.min(Math.max(0.0D, ZombiesConfig.INSTANCE.augmentDoubleTapMajorConsecutiveHitMaxBonus.get()),
                    Math.max(0, hitCount - 1) * Math.max(0.0D, ZombiesConfig.INSTANCE.augmentDoubleTapMajorConsecutiveHitBonus.get()));
            event.setAmount((float) (event.getAmount() * (1.0D + bonus)));
        }

        GunShotState shotState = GUN_SHOTS.get(attacker.getUUID());
        if (hasActiveAugment(attacker, AugmentId.DOUBLE_TAP_MAJOR_FOURTH_BULLET)
                && shotState != null
                && shotState.bonusShotArmed
                && now <= shotState.bonusShotExpiresAtTick) {
            event.setAmount(event.getAmount() * ZombiesConfig.INSTANCE.augmentDoubleTapMajorFourthBulletDamageMultiplier.get().floatValue());
            // Disarming means only the first damage event after the armed shot gets the bonus.
            shotState.bonusShotArmed = false;
        }
    }

    /**
     * Only a primary target marked by this attacker and still unexpired starts a chain. Damage is
     * the configured chain damage times emptyScale, so a mark made with a full magazine
     * (emptyScale 0) deals nothing and returns early. Hops go to the nearest other marked enemies
     * first, up to maxTargets.
     */
    private static void triggerConductiveChain(ServerPlayer attacker, LivingEntity primary) {
        if (!hasActiveAugment(attacker, AugmentId.ELECTRIC_CHERRY_MAJOR_CONDUCTIVE)
                || CONDUCTIVE_CHAIN_GUARD.contains(attacker.getUUID())) {
            return;
        }
        long now = attacker.serverLevel().getGameTime();
        ConductiveState primaryState = CONDUCTIVE_ENEMIES.get(primary.getUUID());
        if (primaryState == null || !primaryState.ownerId.equals(attacker.getUUID()) || primaryState.expiresAtTick < now) {
            return;
        }

        // Chain radius and damage scale with the stored empty-magazine factor.
        double emptyScale = Math.max(0.0D, Math.min(1.0D, primaryState.emptyScale));
        double spatialScale = 0.35D + emptyScale * 0.65D;
        double radius = ZombiesConfig.INSTANCE.augmentElectricCherryMajorConductiveChainRadius.get() * spatialScale;
        int maxTargets = Math.max(1, ZombiesConfig.INSTANCE.augmentElectricCherryMajorConductiveMaxTargets.get());
        float damage = (float) (ZombiesConfig.INSTANCE.augmentElectricCherryMajorConductiveChainDamage.get() * emptyScale);
        if (damage <= 0.0F) {
            return;
        }

        // The box is not narrowed to a sphere, so enemies in its corners can also be hopped to.
        List<LivingEntity> candidates = attacker.serverLevel().getEntitiesOfClass(LivingEntity.class,
                primary.getBoundingBox().inflate(radius), entity -> entity != primary && TaczCompatibility.isZombiesDamageTarget(entity));
        candidates.sort(Comparator.comparingDouble(primary::distanceToSqr));
        // The guard is removed in finally, so a failing hurt call cannot leave the attacker
        // blocked from future chains.
        CONDUCTIVE_CHAIN_GUARD.add(attacker.getUUID());
        try {
            int hit = 0;
            Vec3 previous = primary.position().add(0.0D, primary.getBbHeight() * 0.5D, 0.0D);
            for (LivingEntity enemy : candidates) {
                ConductiveState state = CONDUCTIVE_ENEMIES.get(enemy.getUUID());
                // Unmarked, expired or differently owned candidates are passed over and do not
                // count toward maxTargets.
                if (state == null || !state.ownerId.equals(attacker.getUUID()) || state.expiresAtTick < now) {
                    continue;
                }
                hurtAsAugment(attacker, enemy, damage);
                Vec3 current = enemy.position().add(0.0D, enemy.getBbHeight() * 0.5D, 0.0D);
                spawnElectricParticleLine(attacker.serverLevel(), previous, current, 12);
                attacker.serverLevel().sendParticles(ParticleTypes.ELECTRIC_SPARK, enemy.getX(), enemy.getY() + enemy.getBbHeight() * 0.5D, enemy.getZ(), 8, 0.25D, 0.4D, 0.25D, 0.05D);
                previous = current;
                hit++;
                if (hit >= maxTargets) {
                    break;
                }
            }
        } finally {
            CONDUCTIVE_CHAIN_GUARD.remove(attacker.getUUID());
        }
    }

    /**
     * Draws count plus 1 sparks, including both endpoints, evenly spaced along the line; values
     * below 2 are raised to 2.
     */
    private static void spawnElectricParticleLine(ServerLevel level, Vec3 start, Vec3 end, int points) {
        if (level == null || start == null || end == null) {
            return;
        }
        int count = Math.max(2, points);
        Vec3 delta = end.subtract(start);
        for (int i = 0; i <= count; i++) {
            Vec3 point = start.add(delta.scale(i / (double) count));
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 1, 0.025D, 0.025D, 0.025D, 0.0D);
        }
    }

    /**
     * Game time comes from the overworld, so all dimensions share one clock for expiries and
     * intervals. Nothing runs while no game is in progress. The global tickers run before the
     * per-player work.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        long now = event.getServer().overworld().getGameTime();
        if (!ZombieLobbyManager.isGameInProgress()) {
            return;
        }
        tickPendingAmmoRefunds(event.getServer(), now);
        tickElectricEffects(event.getServer(), now);
        tickFriendlyCompanions(event.getServer(), now);
        tickBloodMendOrbs(event.getServer(), now);
        tickBleeds(event.getServer(), now);
        tickTurnedFleshDrops(event.getServer(), now);
        // Pruning runs after the tickers so entries they still need this tick are not removed
        // first.
        pruneTimedMaps(now);

        for (ServerLevel level : event.getServer().getAllLevels()) {
            for (ServerPlayer player : level.players()) {
                if (!isPlayerInActiveGame(player)) {
                    continue;
                }
                updateExtraHealthModifier(player);
                updateReloadMoveModifier(player, now);
                updateMarkerModifier(player, SPEED_COLA_RELOAD_SPEED_MARKER_ID, hasActiveAugment(player, AugmentId.SPEED_COLA_MAJOR_RELOAD_SPEED));
                updateMarkerModifier(player, DEADSHOT_RECOIL_MARKER_ID, hasActiveAugment(player, AugmentId.DEADSHOT_MINOR_RECOIL));
                updateMarkerModifier(player, STAMIN_UP_SPRINT_FIRE_MARKER_ID, hasActiveAugment(player, AugmentId.STAMIN_UP_MAJOR_SPRINT_FIRE));
                updateMarkerModifier(player, SPEED_COLA_WEAPON_SWAP_MARKER_ID, hasActiveAugment(player, AugmentId.SPEED_COLA_MINOR_WEAPON_SWAP));
                updateMarkerModifier(player, PHD_SLIDER_MARKER_ID, hasActiveAugment(player, AugmentId.PHD_MAJOR_SLIDE_EXPLOSION));
                updateMarkerModifier(player, PHD_LONG_SLIDE_MARKER_ID, hasActiveAugment(player, AugmentId.PHD_MINOR_SLIDE_BOOST));
                tickStaminUpAugments(player, now);
                syncWidowsWineChargeNames(player);
                tickWintersWailCharges(player, now);
                // The 5-tick and 20-tick groups use each player's own tickCount, so different
                // players run them on different ticks.
                if (player.tickCount % 5 == 0) {
                    refreshLowHealthResistance(player);
                    tickQuickReviveAugments(player);
                    tickWidowsSlowField(player, now);
                }
                if (player.tickCount % 20 == 0) {
                    TaczCompatibility.refreshMuleKickReserveCaps(player);
                    ZombieWeaponAmmoManager.refreshMuleKickReserveCaps(player);
                }
                // An enraged Luna lasts only while her owner stays downed and she is still active.
                if (ENRAGED_LUNA_OWNERS.contains(player.getUUID()) && (!ZombieSpectateHandler.isDowned(player.getUUID()) || !ZombiePerkManager.hasActiveLuna(player))) {
                    ENRAGED_LUNA_OWNERS.remove(player.getUUID());
                }
                tickPhdAugments(player, now);
            }
        }
    }

    /**
     * Applies each due refund if its player is online and still in a game; otherwise the refund is
     * dropped. Entries not yet due stay in the list.
     */
    private static void tickPendingAmmoRefunds(MinecraftServer server, long now) {
        Iterator<PendingAmmoRefund> iterator = PENDING_AMMO_REFUNDS.iterator();
        while (iterator.hasNext()) {
            PendingAmmoRefund pending = iterator.next();
            if (pending.dueTick() > now) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(pending.playerId());
            if (player != null && isPlayerInActiveGame(player)) {
                TaczCompatibility.addLoadedAmmo(pending.weapon(), pending.rounds());
            }
            iterator.remove();
        }
    }

    /**
     * Maintains three kinds of Electric Cherry state. Conductive marks and arcs are dropped when
     * the owner leaves, expires or loses the augment; static fields are also dropped at expiry.
     * Live entries draw particles and, for arcs and fields, deal periodic damage.
     */
    private static void tickElectricEffects(MinecraftServer server, long now) {
        Iterator<Map.Entry<UUID, ConductiveState>> conductiveIterator = CONDUCTIVE_ENEMIES.entrySet().iterator();
        while (conductiveIterator.hasNext()) {
            Map.Entry<UUID, ConductiveState> entry = conductiveIterator.next();
            ConductiveState state = entry.getValue();
            ServerPlayer owner = server.getPlayerList().getPlayer(state.ownerId());
            if (owner == null
                    || !isPlayerInActiveGame(owner)
                    || state.expiresAtTick() < now
                    || !hasActiveAugment(owner, AugmentId.ELECTRIC_CHERRY_MAJOR_CONDUCTIVE)) {
                conductiveIterator.remove();
                continue;
            }

            // The enemy is looked up in the owner's current level, so an owner who changes
            // dimension loses the mark on the next tick.
            Entity raw = owner.serverLevel().getEntity(entry.getKey());
            if (!(raw instanceof LivingEntity enemy) || !enemy.isAlive() || !TaczCompatibility.isZombiesDamageTarget(enemy)) {
                conductiveIterator.remove();
                continue;
            }

            // now & 3 is zero on every fourth tick, so the sparks are drawn at a quarter of the
            // tick rate.
            if ((now & 3L) == 0L) {
                owner.serverLevel().sendParticles(
                    ParticleTypes.ELECTRIC_SPARK,
                    enemy.getX(),
                    enemy.getY() + enemy.getBbHeight() * 0.55D,
                    enemy.getZ(),
                    4,
                    0.24D,
                    Math.max(0.15D, enemy.getBbHeight() * 0.35D),
                    0.24D,
                    0.02D
                );
            }
        }

        Iterator<Map.Entry<UUID, ArcState>> arcIterator = ELECTRIC_ARCS.entrySet().iterator();
        while (arcIterator.hasNext()) {
            Map.Entry<UUID, ArcState> entry = arcIterator.next();
            ArcState arc = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(arc.ownerId());
            ServerLevel level = server.getLevel(arc.dimension());
            if (player == null
                    || level == null
                    || !isPlayerInActiveGame(player)
                    || now > arc.expiresAtTick()
                    || !hasActiveAugment(player, AugmentId.ELECTRIC_CHERRY_MAJOR_ARC)) {
                arcIterator.remove();
                continue;
            }

            tickElectricArc(player, level, arc, now);
        }

        Iterator<StaticFieldState> fieldIterator = STATIC_FIELDS.iterator();
        while (fieldIterator.hasNext()) {
            StaticFieldState field = fieldIterator.next();
            if (now > field.expiresAtTick()) {
                fieldIterator.remove();
                continue;
            }

            ServerLevel level = server.getLevel(field.dimension());
            ServerPlayer owner = server.getPlayerList().getPlayer(field.ownerId());
            if (level == null
                    || owner == null
                    || !isPlayerInActiveGame(owner)
                    || !hasActiveAugment(owner, AugmentId.ELECTRIC_CHERRY_MINOR_STATIC_FIELD)) {
                fieldIterator.remove();
                continue;
            }

            double emptyScale = Math.max(0.0D, Math.min(1.0D, field.emptyScale()));
            double spatialScale = 0.35D + 0.65D * emptyScale;
            double radius = ZombiesConfig.INSTANCE.augmentElectricCherryMinorStaticFieldRadius.get() * spatialScale;
            int ringPoints = 24;
            for (int i = 0; i < ringPoints; i++) {
                double angle = Math.PI * 2.0D * i / ringPoints;
                double x = field.center().x + Math.cos(angle) * radius;
                double z = field.center().z + Math.sin(angle) * radius;
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, field.center().y + 0.12D, z, 1, 0.015D, 0.03D, 0.015D, 0.0D);
            }

            int interval = Math.max(1, ZombiesConfig.INSTANCE.augmentElectricCherryMinorStaticFieldDamageIntervalTicks.get());
            // Damage ticks are aligned to the global clock, not to when the field was placed. With
            // an interval of 10, a field placed at tick 1003 first deals damage at tick 1010.
            if (now % interval != 0L) {
                continue;
            }

            float damage = (float) (ZombiesConfig.INSTANCE.augmentElectricCherryMinorStaticFieldDamage.get() * emptyScale);
            if (damage <= 0.0F) {
                continue;
            }

            // The box query is narrowed to a circle of the scaled radius around the center,
            // measured in three dimensions.
            AABB area = new AABB(field.center(), field.center()).inflate(radius);
            for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, area, TaczCompatibility::isZombiesDamageTarget)) {
                if (enemy.position().distanceToSqr(field.center()) <= radius * radius) {
                    hurtAsAugment(owner, enemy, damage);
                }
            }
        }
    }

    /**
     * Draws sparks at evenly spaced points strictly between the endpoints: max(4, ceil(length
     * times 2)), so a 10-block arc gets 20 points. On damage ticks it hurts every zombie target
     * whose mid-body point lies within the scaled width plus half its own width of the segment.
     */
    private static void tickElectricArc(ServerPlayer player, ServerLevel level, ArcState arc, long now) {
        if (player == null || level == null || arc == null) {
            return;
        }

        Vec3 start = arc.start();
        Vec3 end = arc.end();
        Vec3 delta = end.subtract(start);
        int particleSteps = Math.max(4, (int) Math.ceil(delta.length() * 2.0D));
        for (int i = 1; i <= particleSteps; i++) {
            Vec3 point = start.add(delta.scale(i / (double) (particleSteps + 1)));
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 1, 0.04D, 0.04D, 0.04D, 0.0D);
        }

        int interval = Math.max(1, ZombiesConfig.INSTANCE.augmentElectricCherryMajorArcDamageIntervalTicks.get());
        if (now % interval != 0L) {
            return;
        }

        float damage = (float) (ZombiesConfig.INSTANCE.augmentElectricCherryMajorArcDamage.get() * arc.emptyScale());
        if (damage <= 0.0F) {
            return;
        }
        double spatialScale = 0.35D + 0.65D * Math.max(0.0D, Math.min(1.0D, arc.emptyScale()));
        double width = ZombiesConfig.INSTANCE.augmentElectricCherryMajorArcWidth.get() * spatialScale;
        // The box around the segment is grown by the width plus one block, so that enemies near
        // the ends or sides are among the candidates before the exact distance check.
        AABB segmentBox = new AABB(
            Math.min(start.x, end.x),
            Math.min(start.y, end.y),
            Math.min(start.z, end.z),
            Math.max(start.x, end.x),
            Math.max(start.y, end.y),
            Math.max(start.z, end.z)
        ).inflate(width + 1.0D);

        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, segmentBox, TaczCompatibility::isZombiesDamageTarget)) {
            Vec3 center = enemy.position().add(0.0D, enemy.getBbHeight() * 0.5D, 0.0D);
            if (distanceToSegmentSqr(center, start, end) <= Math.pow(width + enemy.getBbWidth() * 0.5D, 2.0D)) {
                hurtAsAugment(player, enemy, damage);
            }
        }
    }

    /**
     * Losing the game or the Stamin-Up perk clears every Stamin-Up entry and the sprint modifier.
     * Otherwise it handles the slide-end speed boost, the charged slide and the damage-sprint
     * modifier in that order.
     */
    private static void tickStaminUpAugments(ServerPlayer player, long now) {
        UUID id = player.getUUID();
        boolean active = isPlayerInActiveGame(player) && ZombiePerkManager.hasPerk(player, ZombiePerkManager.PerkType.STAMIN_UP);
        if (!active) {
            STAMIN_CHARGE_TICKS.remove(id);
            STAMIN_CHARGED.remove(id);
            STAMIN_FIRE_SLIDES.remove(id);
            STAMIN_WAS_SLIDING.remove(id);
            STAMIN_DAMAGE_SPEED_UNTIL.remove(id);
            removeModifier(player, Attributes.MOVEMENT_SPEED, STAMIN_UP_DAMAGE_SPRINT_MODIFIER_ID);
            return;
        }

        boolean sliding = ZombieSlideManager.isSliding(id);
        // STAMIN_WAS_SLIDING holds last tick's slide state, so this detects the tick on which a
        // slide ends.
        if (STAMIN_WAS_SLIDING.contains(id) && !sliding && hasActiveAugment(player, AugmentId.STAMIN_UP_MINOR_SLIDE_SPEED)) {
            int duration = Math.max(1, (int) Math.round(ZombiesConfig.INSTANCE.augmentStaminUpMinorSlideSpeedDurationSeconds.get() * 20.0D));
            int level = Math.max(1, ZombiesConfig.INSTANCE.augmentStaminUpMinorSlideSpeedLevel.get()) - 1;
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, level, false, false, true));
        }
        if (sliding) {
            STAMIN_WAS_SLIDING.add(id);
        } else {
            STAMIN_WAS_SLIDING.remove(id);
        }

        if (hasActiveAugment(player, AugmentId.STAMIN_UP_MAJOR_CHARGED_SLIDE)) {
            // The charge takes the configured seconds times 20 ticks, so 1.5 seconds means 30
            // consecutive qualifying ticks.
            int required = Math.max(1, (int) Math.round(ZombiesConfig.INSTANCE.augmentStaminUpMajorChargedSlideChargeSeconds.get() * 20.0D));
            boolean canCharge = player.onGround()
                    && player.isShiftKeyDown()
                    && !ZombieSpectateHandler.isActivelyReviving(player)
                    && !sliding;

            if (canCharge && !STAMIN_CHARGED.contains(id)) {
                int charge = STAMIN_CHARGE_TICKS.merge(id, 1, Integer::sum);
                if (charge >= required) {
                    STAMIN_CHARGED.add(id);
                    STAMIN_CHARGE_TICKS.put(id, required);
                }
            } else if (!canCharge && !STAMIN_CHARGED.contains(id)) {
                STAMIN_CHARGE_TICKS.remove(id);
            }

            if (STAMIN_CHARGED.contains(id)) {
                if ((now % 4L) == 0L) {
                    player.serverLevel().sendParticles(
                        ParticleTypes.FLAME,
                        player.getX(),
                        player.getY() + 0.15D,
                        player.getZ(),
                        8,
                        0.38D,
                        0.12D,
                        0.38D,
                        0.015D
                    );
                }

                Vec3 motion = player.getDeltaMovement();
                // The launch waits for horizontal movement whose squared speed exceeds 0.0015,
                // about 0.039 blocks per tick.
                if (!sliding && motion.x * motion.x + motion.z * motion.z > 0.0015D) {
                    ZombieSlideManager.startSlide(player, ZombiesConfig.INSTANCE.augmentStaminUpMajorChargedSlideStartSpeed.get());
                    // The charge is spent only if ZombieSlideManager actually started a slide;
                    // otherwise it stays ready for the next tick.
                    if (ZombieSlideManager.isSliding(id)) {
                        STAMIN_FIRE_SLIDES.add(id);
                        STAMIN_CHARGED.remove(id);
                        STAMIN_CHARGE_TICKS.remove(id);
                    }
                }
            }
        } else {
            STAMIN_CHARGE_TICKS.remove(id);
            STAMIN_CHARGED.remove(id);
        }

        // A fire slide ends when the slide does. While it lasts, every third tick ignites and
        // damages zombies within the radius, and onIncomingDamageHigh zeroes damage to the player.
        if (STAMIN_FIRE_SLIDES.contains(id)) {
            if (!ZombieSlideManager.isSliding(id)) {
                STAMIN_FIRE_SLIDES.remove(id);
            } else if ((now % 3L) == 0L) {
                double radius = Math.max(0.5D, ZombiesConfig.INSTANCE.augmentStaminUpMajorChargedSlideRadius.get());
                float damage = ZombiesConfig.INSTANCE.augmentStaminUpMajorChargedSlideDamage.get().floatValue();
                float burnSeconds = ZombiesConfig.INSTANCE.augmentStaminUpMajorChargedSlideBurnSeconds.get().floatValue();
                for (LivingEntity enemy : player.serverLevel().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(radius), TaczCompatibility::isZombiesDamageTarget)) {
                    if (burnSeconds > 0.0F) {
                        enemy.igniteForSeconds(burnSeconds);
                    }
                    if (damage > 0.0F) {
                        hurtAsAugment(player, enemy, damage);
                    }
                }
                player.serverLevel().sendParticles(
                    ParticleTypes.FLAME,
                    player.getX(),
                    player.getY() + 0.1D,
                    player.getZ(),
                    10,
                    0.35D,
                    0.08D,
                    0.35D,
                    0.02D
                );
            }
        }

        boolean adrenaline = now <= STAMIN_DAMAGE_SPEED_UNTIL.getOrDefault(id, Long.MIN_VALUE)
                && hasActiveAugment(player, AugmentId.STAMIN_UP_MAJOR_DAMAGE_SPRINT)
                && player.isSprinting();
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement != null) {
            // The modifier is removed and re-added every tick so that a changed config value takes
            // effect. A multiplier of 1.2 adds 0.2 as a total multiplier, which makes the player
            // 20 percent faster.
            movement.removeModifier(STAMIN_UP_DAMAGE_SPRINT_MODIFIER_ID);
            if (adrenaline) {
                double amount = Math.max(0.0D, ZombiesConfig.INSTANCE.augmentStaminUpMajorDamageSprintMultiplier.get() - 1.0D);
                if (amount > 0.0D) {
                    movement.addTransientModifier(new AttributeModifier(
                        STAMIN_UP_DAMAGE_SPRINT_MODIFIER_ID,
                        amount,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                    ));
                }
            } else if (now > STAMIN_DAMAGE_SPEED_UNTIL.getOrDefault(id, Long.MIN_VALUE)) {
                STAMIN_DAMAGE_SPEED_UNTIL.remove(id);
            }
        }
    }

    /**
     * Scales knockback strength by the config multiplier while the player sprints with Unmoving
     * Momentum.
     */
    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.isSprinting() && hasActiveAugment(player, AugmentId.STAMIN_UP_MINOR_SPRINT_RESISTANCE)) {
            event.setStrength(event.getStrength() * ZombiesConfig.INSTANCE.augmentStaminUpMinorSprintKnockbackMultiplier.get().floatValue());
        }
    }

    /**
     * Tracks jumps for Gravity MD, handles the slider explosion and the bull rush. Outside a game
     * or without the PHD perk only the dive-bomb arming is cleared; the other state is kept.
     */
    private static void tickPhdAugments(ServerPlayer player, long now) {
        PhdPlayerState state = PHD_STATES.computeIfAbsent(player.getUUID(), ignored -> new PhdPlayerState());
        if (!isPlayerInActiveGame(player) || !ZombiePerkManager.hasPerk(player, ZombiePerkManager.PerkType.PHD)) {
            state.airCrouchArmed = false;
            return;
        }

        boolean grounded = player.onGround();
        // Only leaving the ground with upward motion counts as a jump, so walking off a ledge does
        // not arm a dive bomb.
        if (state.wasOnGround && !grounded && player.getDeltaMovement().y > 0.0D) {
            state.jumpEligible = true;
        }

        if (hasActiveAugment(player, AugmentId.PHD_MAJOR_DIVE_BOMB)) {
            if (!grounded && state.jumpEligible && player.isShiftKeyDown()) {
                state.airCrouchArmed = true;
            }
            // Landing always disarms the dive bomb. The explosion fires only if its cooldown has
            // passed, scaled by getPhdDiveBombRoundDamageMultiplier.
            if (grounded && state.airCrouchArmed) {
                state.airCrouchArmed = false;
                if (now >= state.nextDiveBombTick) {
                    ZombiePerkManager.triggerPhdExplosion(player, getPhdDiveBombRoundDamageMultiplier());
                    state.nextDiveBombTick = now + Math.max(
                        0L,
                        Math.round(ZombiesConfig.INSTANCE.augmentPhdMajorDiveBombCooldownSeconds.get() * 20.0D)
                    );
                }
            }
        } else {
            state.airCrouchArmed = false;
        }

        // jumpEligible is cleared after the landing check, so the landing tick still sees the
        // arming from the jump.
        if (grounded) {
            state.jumpEligible = false;
        }
        state.wasOnGround = grounded;

        boolean phdSliding = hasActiveAugment(player, AugmentId.PHD_MAJOR_SLIDE_EXPLOSION) && ZombieSlideManager.isSliding(player.getUUID());
        if (phdSliding && (now % 2L) == 0L) {
            Vec3 backwards = player.getLookAngle().multiply(-0.55D, 0.0D, -0.55D);
            player.serverLevel().sendParticles(
                ParticleTypes.WITCH,
                player.getX() + backwards.x,
                player.getY() + 0.15D,
                player.getZ() + backwards.z,
                5,
                0.22D,
                0.08D,
                0.22D,
                0.01D
            );
        }

        if (phdSliding && now >= state.nextSlideExplosionTick) {
            List<LivingEntity> touching = player.serverLevel().getEntitiesOfClass(
                LivingEntity.class,
                player.getBoundingBox().inflate(0.55D, 0.2D, 0.55D),
                TaczCompatibility::isZombiesDamageTarget
            );
            // When the slider explosion fires, every enemy it touched is given a damage immunity
            // entry against this player, through the same map as the bull rush.
            if (!touching.isEmpty()) {
                ZombiePerkManager.triggerPhdSliderExplosion(player);
                long immunityTicks = Math.max(
                    0L,
                    Math.round(ZombiesConfig.INSTANCE.augmentPhdMajorSlideDamageImmunitySeconds.get() * 20.0D)
                );
                for (LivingEntity enemy : touching) {
                    BULL_RUSH_IMMUNITY_UNTIL.put(new PlayerEnemyKey(player.getUUID(), enemy.getUUID()), now + immunityTicks);
                }
                state.nextSlideExplosionTick = now + Math.max(
                    0L,
                    Math.round(ZombiesConfig.INSTANCE.augmentPhdMajorSlideExplosionCooldownSeconds.get() * 20.0D)
                );
            }
        }

        // At most one enemy is rammed per activation because of the break, and the player-wide
        // cooldown then blocks further rams until it expires.
        if (hasActiveAugment(player, AugmentId.PHD_MAJOR_BULL_RUSH)
                && player.isSprinting()
                && now >= BULL_RUSH_PLAYER_COOLDOWN_UNTIL.getOrDefault(player.getUUID(), Long.MIN_VALUE)) {
            AABB area = player.getBoundingBox().inflate(0.65D, 0.25D, 0.65D);
            for (LivingEntity enemy : player.serverLevel().getEntitiesOfClass(LivingEntity.class, area, TaczCompatibility::isZombiesDamageTarget)) {
                PlayerEnemyKey key = new PlayerEnemyKey(player.getUUID(), enemy.getUUID());
                if (now < BULL_RUSH_COOLDOWN_UNTIL.getOrDefault(key, Long.MIN_VALUE)) {
                    continue;
                }

                applyBullRush(player, enemy, now, key);
                long globalCooldown = Math.max(
                    0L,
                    Math.round(ZombiesConfig.INSTANCE.augmentPhdMajorBullRushCooldownSeconds.get() * 20.0D)
                );
                BULL_RUSH_PLAYER_COOLDOWN_UNTIL.put(player.getUUID(), now + globalCooldown);
                break;
            }
        }
    }

    /**
     * Damages the enemy, pushes it horizontally away from the player with a small 0.15 lift, and
     * applies Slowness II (amplifier 1, fixed). It then stores the pair cooldown and the
     * damage-immunity window.
     */
    private static void applyBullRush(ServerPlayer player, LivingEntity enemy, long now, PlayerEnemyKey key) {
        float damage = ZombiesConfig.INSTANCE.augmentPhdMajorBullRushDamage.get().floatValue();
        if (damage > 0.0F) {
            hurtAsAugment(player, enemy, damage);
        }

        Vec3 push = enemy.position().subtract(player.position());
        Vec3 horizontal = new Vec3(push.x, 0.0, push.z);
        // The push is skipped when the two positions coincide horizontally, since there is no
        // direction to push in.
        if (horizontal.lengthSqr() > 0.000001) {
            horizontal = horizontal.normalize().scale(ZombiesConfig.INSTANCE.augmentPhdMajorBullRushPushStrength.get());
            enemy.push(horizontal.x, 0.15, horizontal.z);
            // hurtMarked makes the server send the new velocity to clients.
            enemy.hurtMarked = true;
        }
        int slowTicks = Math.max(1, (int) Math.round(ZombiesConfig.INSTANCE.augmentPhdMajorBullRushSlownessSeconds.get() * 20.0));
        enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, slowTicks, 1, false, false));
        long cooldown = Math.max(0L, Math.round(ZombiesConfig.INSTANCE.augmentPhdMajorBullRushPerZombieCooldownSeconds.get() * 20.0));
        long immunity = Math.max(0L, Math.round(ZombiesConfig.INSTANCE.augmentPhdMajorBullRushDamageImmunitySeconds.get() * 20.0));
        BULL_RUSH_COOLDOWN_UNTIL.put(key, now + cooldown);
        BULL_RUSH_IMMUNITY_UNTIL.put(key, now + immunity);
    }

    /**
     * Drops entries whose end tick has passed. Heavy-regen windows are dropped after 600 ticks and
     * Target Lock states after 1200 ticks without a hit. Maps not listed here are cleared by their
     * own tickers or at match end.
     */
    private static void pruneTimedMaps(long now) {
        CONDUCTIVE_ENEMIES.entrySet().removeIf(entry -> entry.getValue().expiresAtTick < now);
        BULL_RUSH_COOLDOWN_UNTIL.entrySet().removeIf(entry -> entry.getValue() < now);
        BULL_RUSH_PLAYER_COOLDOWN_UNTIL.entrySet().removeIf(entry -> entry.getValue() < now);
        DOUBLE_TAP_EXECUTE_CHECK_COOLDOWN_UNTIL.entrySet().removeIf(entry -> entry.getValue() < now);
        JUGGERNOG_REGEN_DAMAGE_WINDOWS.entrySet().removeIf(entry -> now - entry.getValue().windowStartTick > 600L);
        BULL_RUSH_IMMUNITY_UNTIL.entrySet().removeIf(entry -> entry.getValue() < now);
        CONSECUTIVE_HITS.entrySet().removeIf(entry -> now - entry.getValue().lastHitTick > 1200L);
    }

    /**
     * Clears the match's runtime state and strips the added modifiers from every online player.
     */
    public static void onMatchEnded(MinecraftServer server) {
        if (server == null) {
            return;
        }
        clearRuntimeState(server);
    }

    /**
     * Drops every runtime entry this class keeps for the player's id, then removes the modifiers
     * and markers it added.
     */
    public static void cleanupPlayerAfterExit(ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID id = player.getUUID();
        JUGGERNOG_REGEN_COOLDOWN_UNTIL.remove(id);
        JUGGERNOG_REGEN_DAMAGE_WINDOWS.remove(id);
        SPEED_RELOAD_MOVE_UNTIL.remove(id);
        ELECTRIC_CLIP_KILLS.remove(id);
        ELECTRIC_ARCS.entrySet().removeIf(e -> e.getValue().ownerId().equals(id));
        CONDUCTIVE_ENEMIES.entrySet().removeIf(e -> e.getValue().ownerId().equals(id));
        STATIC_FIELDS.removeIf(e -> e.ownerId().equals(id));
        CONSECUTIVE_HITS.remove(id);
        GUN_SHOTS.remove(id);
        PENDING_AMMO_REFUNDS.removeIf(e -> e.playerId().equals(id));
        LAST_DOUBLE_TAP_KILL_TICK.remove(id);
        DOUBLE_TAP_EXECUTE_CHECK_COOLDOWN_UNTIL.remove(id);
        PHD_STATES.remove(id);
        BULL_RUSH_COOLDOWN_UNTIL.keySet().removeIf(e -> e.playerId().equals(id));
        BULL_RUSH_PLAYER_COOLDOWN_UNTIL.remove(id);
        BULL_RUSH_IMMUNITY_UNTIL.keySet().removeIf(e -> e.playerId().equals(id));
        AUGMENT_DAMAGE_GUARD.remove(id);
        CONDUCTIVE_CHAIN_GUARD.remove(id);
        ELEMENTAL_EQUIPMENT_GUARD.remove(id);
        WIDOW_SLOW_FIELD_UNTIL.remove(id);
        WIDOW_WAIL_NEXT_CHARGE_TICK.remove(id);
        FRIENDLY_SPIDERS.remove(id);
        BABY_WOLVES.remove(id);
        BLOOD_WOLF_BABY_KILL_COUNTS.remove(id);
        BLOOD_MEND_ORBS.removeIf(e -> e.ownerId().equals(id));
        BLEEDS.remove(id);
        ENRAGED_LUNA_OWNERS.remove(id);
        MULE_PAP_FAILURES.remove(id);
        STAMIN_CHARGE_TICKS.remove(id);
        STAMIN_CHARGED.remove(id);
        STAMIN_FIRE_SLIDES.remove(id);
        STAMIN_WAS_SLIDING.remove(id);
        STAMIN_DAMAGE_SPEED_UNTIL.remove(id);
        FIELD_UPGRADE_CHARGE_CREDITS.remove(id);
        LIGHT_MEND_GUN_DAMAGE_BUFF_UNTIL.remove(id);

        TURNED_FLESH_DROPS.entrySet().removeIf(e -> e.getValue().ownerId().equals(id));

        removeRuntimeModifiers(player);
    }

    /**
     * A player who logs in outside a running game has any leftover runtime state and modifiers
     * from this class removed.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!isPlayerInActiveGame(player)) {
            cleanupPlayerAfterExit(player);
        }
    }

    /**
     * After the Juggernog max-health bonus is removed, health is clamped so it does not stay above
     * the new maximum.
     */
    private static void removeRuntimeModifiers(ServerPlayer player) {
        removeModifier(player, Attributes.MAX_HEALTH, JUGGERNOG_AUGMENT_HEALTH_MODIFIER_ID);
        player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
        removeModifier(player, Attributes.MOVEMENT_SPEED, SPEED_COLA_RELOAD_MOVE_MODIFIER_ID);
        removeModifier(player, Attributes.LUCK, SPEED_COLA_RELOAD_SPEED_MARKER_ID);
        removeModifier(player, Attributes.LUCK, DEADSHOT_RECOIL_MARKER_ID);
        removeModifier(player, Attributes.LUCK, STAMIN_UP_SPRINT_FIRE_MARKER_ID);
        removeModifier(player, Attributes.LUCK, SPEED_COLA_WEAPON_SWAP_MARKER_ID);
        removeModifier(player, Attributes.LUCK, PHD_SLIDER_MARKER_ID);
        removeModifier(player, Attributes.LUCK, PHD_LONG_SLIDE_MARKER_ID);
        removeModifier(player, Attributes.MOVEMENT_SPEED, STAMIN_UP_DAMAGE_SPRINT_MODIFIER_ID);
    }

    private static void clearRuntimeState(MinecraftServer server) {
        JUGGERNOG_REGEN_COOLDOWN_UNTIL.clear();
        JUGGERNOG_REGEN_DAMAGE_WINDOWS.clear();
        SPEED_RELOAD_MOVE_UNTIL.clear();
        ELECTRIC_CLIP_KILLS.clear();
        ELECTRIC_ARCS.clear();
        CONDUCTIVE_ENEMIES.clear();
        STATIC_FIELDS.clear();
        CONSECUTIVE_HITS.clear();
        GUN_SHOTS.clear();
        PENDING_AMMO_REFUNDS.clear();
        LAST_DOUBLE_TAP_KILL_TICK.clear();
        DOUBLE_TAP_EXECUTE_CHECK_COOLDOWN_UNTIL.clear();
        PHD_STATES.clear();
        BULL_RUSH_COOLDOWN_UNTIL.clear();
        BULL_RUSH_PLAYER_COOLDOWN_UNTIL.clear();
        BULL_RUSH_IMMUNITY_UNTIL.clear();
        WIDOW_SLOW_FIELD_UNTIL.clear();
        WIDOW_WAIL_NEXT_CHARGE_TICK.clear();
        FRIENDLY_SPIDERS.clear();
        BABY_WOLVES.clear();
        BLOOD_WOLF_BABY_KILL_COUNTS.clear();
        BLOOD_MEND_ORBS.clear();
        BLEEDS.clear();
        ENRAGED_LUNA_OWNERS.clear();
        MULE_PAP_FAILURES.clear();
        LIGHT_MEND_GUN_DAMAGE_BUFF_UNTIL.clear();
        STAMIN_CHARGE_TICKS.clear();
        STAMIN_CHARGED.clear();
        STAMIN_FIRE_SLIDES.clear();
        STAMIN_WAS_SLIDING.clear();
        STAMIN_DAMAGE_SPEED_UNTIL.clear();
        FIELD_UPGRADE_CHARGE_CREDITS.clear();

        TURNED_FLESH_DROPS.clear();
        // Only players currently online get their modifiers removed here; others are handled by
        // onPlayerLoggedIn.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            removeRuntimeModifiers(player);
        }
    }

    /**
     * Sums damage over a window of configured seconds that starts at the first hit after the last
     * window expired. With a 60-tick window and a 12-health threshold (6 hearts), hits of 5, 4 and
     * 4 inside the window reach 13 and trigger the regen, which resets the window. A threshold of
     * 0 never triggers.
     */
    private static void accumulateJuggernogHeavyDamage(ServerPlayer player, float incomingDamage) {
        if (player == null || incomingDamage <= 0.0F) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        long windowTicks = Math.max(1, Math.round(ZombiesConfig.INSTANCE.augmentJuggernogMajorHeavyRegenWindowSeconds.get() * 20.0));
        DamageWindowState previous = JUGGERNOG_REGEN_DAMAGE_WINDOWS.get(player.getUUID());
        long windowStart = previous == null || now - previous.windowStartTick > windowTicks ? now : previous.windowStartTick;
        double totalDamage = (previous == null || now - previous.windowStartTick > windowTicks ? 0.0 : previous.totalDamage) + incomingDamage;
        double threshold = Math.max(0.0, ZombiesConfig.INSTANCE.augmentJuggernogMajorHeavyRegenDamageHearts.get() * 2.0);
        if (threshold > 0.0 && totalDamage >= threshold) {
            JUGGERNOG_REGEN_DAMAGE_WINDOWS.remove(player.getUUID());
            tryTriggerJuggernogRegen(player);
        } else {
            JUGGERNOG_REGEN_DAMAGE_WINDOWS.put(player.getUUID(), new DamageWindowState(windowStart, totalDamage));
        }
    }

    /**
     * Grows linearly from round 1: with a growth of 0.1, round 11 gives 1 + 10 times 0.1 = 2.0.
     */
    public static double getPhdDiveBombRoundDamageMultiplier() {
        int round = Math.max(1, ZombieRoundManager.getCurrentRound());
        double growth = Math.max(0.0, ZombiesConfig.INSTANCE.augmentPhdMajorDiveBombDamageGrowthPerRound.get());
        return 1.0 + Math.max(0, round - 1) * growth;
    }

    /**
     * Does nothing while the cooldown is running. Otherwise it grants regeneration at the 1-based
     * configured level and starts the cooldown.
     */
    private static void tryTriggerJuggernogRegen(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        long readyAt = JUGGERNOG_REGEN_COOLDOWN_UNTIL.getOrDefault(player.getUUID(), Long.MIN_VALUE);
        if (now < readyAt) {
            return;
        }
        int durationTicks = Math.max(1, (int) Math.round(ZombiesConfig.INSTANCE.augmentJuggernogMajorHeavyRegenDurationSeconds.get() * 20.0));
        int level = Math.max(1, ZombiesConfig.INSTANCE.augmentJuggernogMajorHeavyRegenLevel.get());
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, durationTicks, level - 1, false, true, true));
        long cooldownTicks = Math.max(0L, Math.round(ZombiesConfig.INSTANCE.augmentJuggernogMajorHeavyRegenCooldownSeconds.get() * 20.0));
        JUGGERNOG_REGEN_COOLDOWN_UNTIL.put(player.getUUID(), now + cooldownTicks);
    }

    /**
     * Called every 5 ticks with a 12-tick Resistance effect, so the effect holds continuously
     * while health stays at or below the threshold.
     */
    private static void refreshLowHealthResistance(ServerPlayer player) {
        if (!hasActiveAugment(player, AugmentId.JUGGERNOG_MINOR_LOW_HEALTH_RESISTANCE)) {
            return;
        }
        if (isAtOrBelowHealthPercent(player, ZombiesConfig.INSTANCE.augmentJuggernogMinorLowHealthResistanceThresholdPercent.get())) {
            int level = Math.max(1, ZombiesConfig.INSTANCE.augmentJuggernogMinorLowHealthResistanceLevel.get());
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 12, level - 1, false, false, true));
        }
    }

    /**
     * Runs every tick for players in a game. It leaves a modifier alone when its amount already
     * matches, replaces it when the config changes, and heals by any increase. Config hearts
     * double into health, so 4 hearts add 8 max health and the first application also heals 8.
     */
    private static void updateExtraHealthModifier(ServerPlayer player) {
        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null) {
            return;
        }

        boolean shouldHave = hasActiveAugment(player, AugmentId.JUGGERNOG_MAJOR_EXTRA_HEARTS);
        AttributeModifier existing = maxHealth.getModifier(JUGGERNOG_AUGMENT_HEALTH_MODIFIER_ID);
        if (!shouldHave) {
            if (existing != null) {
                maxHealth.removeModifier(JUGGERNOG_AUGMENT_HEALTH_MODIFIER_ID);
                player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
            }
            return;
        }

        double amount = Math.max(0.0, ZombiesConfig.INSTANCE.augmentJuggernogMajorExtraHeartsAmount.get() * 2.0);
        // A small tolerance avoids replacing the modifier over floating-point noise in the config
        // value.
        if (existing != null && Math.abs(existing.amount() - amount) < 0.0001) {
            return;
        }
        double previousAmount = existing == null ? 0.0 : existing.amount();
        if (existing != null) {
            maxHealth.removeModifier(JUGGERNOG_AUGMENT_HEALTH_MODIFIER_ID);
        }
        if (amount > 0.0) {
            maxHealth.addTransientModifier(new AttributeModifier(JUGGERNOG_AUGMENT_HEALTH_MODIFIER_ID, amount, AttributeModifier.Operation.ADD_VALUE));
            if (amount > previousAmount) {
                player.setHealth(Math.min(player.getMaxHealth(), player.getHealth() + (float) (amount - previousAmount)));
            }
        }
    }

    /**
     * Spawns an invulnerable, tagged spider at the owner's position with attack damage and speed
     * taken from config. It is tracked for tickCompanionMap only if the level accepts it.
     */
    private static void spawnFriendlySpider(ServerPlayer owner, long now) {
        ServerLevel level = owner.serverLevel();
        Spider spider = EntityType.SPIDER.create(level);
        if (spider == null) {
            return;
        }
        spider.moveTo(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), 0.0F);
        spider.addTag("zombies_friendly_widow_spider");
        spider.setInvulnerable(true);
        setAttributeBase(spider, Attributes.ATTACK_DAMAGE, ZombiesConfig.INSTANCE.augmentWidowsWineMajorSpiderDamage.get());
        setAttributeBase(spider, Attributes.MOVEMENT_SPEED, ZombiesConfig.INSTANCE.augmentWidowsWineMajorSpiderSpeed.get());
        if (!level.addFreshEntity(spider)) {
            return;
        }
        long expires = now + Math.max(1L, Math.round(ZombiesConfig.INSTANCE.augmentWidowsWineMajorSpiderDurationSeconds.get() * 20.0));
        FRIENDLY_SPIDERS.put(spider.getUUID(), new FriendlyCompanionState(spider.getUUID(), owner.getUUID(), level.dimension(), expires));
    }

    /**
     * The pup shares Luna's expiry if she is active with a future expiry; otherwise it lives for
     * the configured duration.
     */
    private static void spawnBabyWolf(ServerPlayer owner, Vec3 position) {
        ServerLevel level = owner.serverLevel();
        Wolf wolf = EntityType.WOLF.create(level);
        if (wolf == null) {
            return;
        }

        wolf.setBaby(true);
        wolf.moveTo(position.x, position.y, position.z, owner.getYRot(), 0F);
        wolf.addTag("zombies_friendly_blood_wolf_baby");
        wolf.setInvulnerable(true);
        wolf.setOrderedToSit(false);
        setAttributeBase(wolf, Attributes.ATTACK_DAMAGE, ZombiesConfig.INSTANCE.augmentBloodWolfMajorBabyWolfDamage.get());
        setAttributeBase(wolf, Attributes.MOVEMENT_SPEED, ZombiesConfig.INSTANCE.augmentBloodWolfMajorBabyWolfSpeed.get());
        if (!level.addFreshEntity(wolf)) {
            return;
        }

        long lunaExpires = ZombiePerkManager.getActiveLunaExpiresAtTick(owner);
        long expires = lunaExpires > level.getGameTime()
            ? lunaExpires
            : level.getGameTime() + Math.max(1L, Math.round(ZombiesConfig.INSTANCE.augmentBloodWolfMajorBabyWolfDurationSeconds.get() * 20.0D));
        BABY_WOLVES.put(wolf.getUUID(), new FriendlyCompanionState(wolf.getUUID(), owner.getUUID(), level.dimension(), expires));
    }

    private static void tickFriendlyCompanions(MinecraftServer server, long now) {
        tickCompanionMap(server, now, FRIENDLY_SPIDERS);
        tickCompanionMap(server, now, BABY_WOLVES);
    }

    /**
     * Dimensions or entities that are not loaded are skipped and kept. Dead or replaced entities
     * are dropped, and expired ones are discarded. Living companions stay invulnerable, are
     * dropped as a target by round enemies, chase the nearest zombie within 24 blocks, or follow
     * the owner.
     */
    private static void tickCompanionMap(MinecraftServer server, long now, Map<UUID, FriendlyCompanionState> companions) {
        Iterator<Map.Entry<UUID, FriendlyCompanionState>> iterator = companions.entrySet().iterator();
        while (iterator.hasNext()) {
            FriendlyCompanionState state = iterator.next().getValue();
            ServerLevel level = server.getLevel(state.dimension());
            if (level == null) {
                continue;
            }

            Entity raw = level.getEntity(state.entityId());
            // Companions that are not currently loaded are kept until they can be found again
            if (raw == null) {
                continue;
            }
            if (!(raw instanceof Mob mob) || mob.isRemoved() || !mob.isAlive()) {
                iterator.remove();
                continue;
            }

            if (now >= state.expiresAtTick()) {
                mob.discard();
                iterator.remove();
                continue;
            }

            mob.setInvulnerable(true);
            // Clearing the target of every round enemy that has chosen this companion keeps
            // zombies from focusing it.
            for (LivingEntity enemy : ZombieRoundManager.getActiveRoundEnemiesSnapshot(level)) {
                if (enemy instanceof Mob enemyMob && enemyMob.getTarget() == mob) {
                    enemyMob.setTarget(null);
                }
            }

            LivingEntity target = findNearestAugmentEnemy(mob, level, 24.0D);
            ServerPlayer owner = server.getPlayerList().getPlayer(state.ownerId());
            if (target != null) {
                mob.setTarget(target);
                mob.getNavigation().moveTo(target, 1.2D);
                // Within 2 blocks (4.0 squared) a companion attacks once per second, on game ticks
                // that are multiples of 20.
                if (mob.distanceToSqr(target) <= 4.0D && now % 20L == 0L) {
                    mob.doHurtTarget(target);
                    if (target instanceof Mob enemyMob && enemyMob.getTarget() == mob) {
                        enemyMob.setTarget(null);
                    }
                }
            } else if (owner != null && owner.level() == level && mob.distanceToSqr(owner) > 12.0D) {
                mob.getNavigation().moveTo(owner, 1.15D);
            }
        }
    }

    /**
     * Starting best at the squared radius narrows the box query to a sphere; it returns null when
     * no zombie target lies inside it.
     */
    private static LivingEntity findNearestAugmentEnemy(Mob mob, ServerLevel level, double radius) {
        LivingEntity nearest = null;
        double best = radius * radius;
        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, mob.getBoundingBox().inflate(radius), TaczCompatibility::isZombiesDamageTarget)) {
            double d = mob.distanceToSqr(enemy);
            if (d < best) {
                best = d;
                nearest = enemy;
            }
        }
        return nearest;
    }

    /**
     * Called every 5 ticks. Slowness lasts 12 ticks and grows toward the center: with a maximum
     * level of 3 and a radius of 6, distance 0 gives level 3, distance 3 gives 2, and only enemies
     * right at the edge get level 1. It ends when the timer passes or Winter's Wail is deselected.
     */
    private static void tickWidowsSlowField(ServerPlayer player, long now) {
        Long until = WIDOW_SLOW_FIELD_UNTIL.get(player.getUUID());
        if (until == null) {
            return;
        }
        if (now > until || !hasWintersWail(player)) {
            WIDOW_SLOW_FIELD_UNTIL.remove(player.getUUID());
            return;
        }

        double radius = Math.max(0.5D, ZombiesConfig.INSTANCE.augmentWidowsWineMajorSlowFieldRadius.get());
        int maximumLevel = Math.max(1, ZombiesConfig.INSTANCE.augmentWidowsWineMajorSlowFieldLevel.get());
        double radiusSqr = radius * radius;
        for (LivingEntity enemy : player.serverLevel().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(radius), TaczCompatibility::isZombiesDamageTarget)) {
            double distanceSqr = player.distanceToSqr(enemy);
            if (distanceSqr > radiusSqr) {
                continue;
            }
            double closeness = 1.0D - Math.min(1.0D, Math.sqrt(distanceSqr) / radius);
            // The ceiling rounds any closeness above zero up, which is why level 1 appears only at
            // the very edge.
            int effectiveLevel = Math.max(1, Math.min(maximumLevel, (int) Math.ceil(1.0D + closeness * Math.max(0, maximumLevel - 1))));
            enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, effectiveLevel - 1, false, false));
            ZombiePerkManager.markWidowsAuraVictim(player, enemy, until);
        }

        int ringPoints = 24;
        for (int i = 0; i < ringPoints; i++) {
            double angle = (Math.PI * 2.0D) * i / ringPoints;
            player.serverLevel().sendParticles(
                ParticleTypes.POOF,
                player.getX() + Math.cos(angle) * radius,
                player.getY() + 0.12D,
                player.getZ() + Math.sin(angle) * radius,
                1,
                0.02D,
                0.03D,
                0.02D,
                0.0D
            );
        }
    }

    /**
     * Replaces any existing bleed on the target. The duration is floored at 0.1 seconds and the
     * interval at 1 tick. With 3 seconds and a 10-tick interval, the bleed hits at 10, 20 and so
     * on up to 60 ticks after application: six hits.
     */
    private static void applyBleed(ServerPlayer owner, LivingEntity target, double durationSeconds, int intervalTicks, float damage) {
        if (owner == null || target == null || damage <= 0F) {
            return;
        }
        long now = owner.serverLevel().getGameTime();
        long expires = now + Math.max(1L, Math.round(Math.max(0.1D, durationSeconds) * 20.0D));
        BLEEDS.put(target.getUUID(), new BleedState(
            target.getUUID(),
            owner.getUUID(),
            owner.serverLevel().dimension(),
            expires,
            now + Math.max(1, intervalTicks),
            Math.max(1, intervalTicks),
            damage
        ));
    }

    /**
     * Entries in unloaded dimensions are kept untouched. A dead or missing target, an offline
     * owner or an expired bleed removes the entry. Due bleeds deal damage and schedule the next
     * hit.
     */
    private static void tickBleeds(MinecraftServer server, long now) {
        Iterator<Map.Entry<UUID, BleedState>> iterator = BLEEDS.entrySet().iterator();
        while (iterator.hasNext()) {
            BleedState state = iterator.next().getValue();
            ServerLevel level = server.getLevel(state.dimension);
            if (level == null) {
                continue;
            }

            Entity raw = level.getEntity(state.targetId);
            ServerPlayer owner = server.getPlayerList().getPlayer(state.ownerId);
            if (!(raw instanceof LivingEntity target) || !target.isAlive() || owner == null || now > state.expiresAtTick) {
                iterator.remove();
                continue;
            }
            if (now < state.nextDamageTick) {
                continue;
            }
            state.nextDamageTick = now + state.intervalTicks;
            // Bleed ticks should not knock the target back
            Vec3 previousVelocity = target.getDeltaMovement();
            hurtAsAugment(owner, target, state.damage);
            // Restoring the earlier velocity cancels knockback from the bleed damage, and
            // hurtMarked sends the restored velocity to clients.
            target.setDeltaMovement(previousVelocity);
            target.hurtMarked = true;
            level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, target.getX(), target.getY() + target.getBbHeight() * 0.6D, target.getZ(), 3, 0.18D, 0.25D, 0.18D, 0.01D);
        }
    }

    /**
     * Sets the attribute's base value when the entity has that attribute, and otherwise does
     * nothing.
     */
    private static void setAttributeBase(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * onIncomingDamageLow applies the gun-damage multiplier to this player until the stored tick,
     * inclusive.
     */
    public static void markLightMendRecipientBuff(ServerPlayer player, int durationTicks) {
        if (player == null || durationTicks <= 0) {
            return;
        }
        LIGHT_MEND_GUN_DAMAGE_BUFF_UNTIL.put(player.getUUID(), player.serverLevel().getGameTime() + durationTicks);
    }

    /**
     * Each orb flies toward a point one block above its owner's feet and heals on arrival within
     * 0.65 blocks. Its step is min(0.42, 0.12 plus distance times 0.035): 0.19 blocks from 2
     * blocks away, capped at 0.42 from 10 blocks. It disappears if the owner is offline,
     * elsewhere, dead, or the orb has expired.
     */
    private static void tickBloodMendOrbs(MinecraftServer server, long now) {
        Iterator<BloodMendOrbState> iterator = BLOOD_MEND_ORBS.iterator();
        var red = new DustParticleOptions(new Vector3f(0.95F, 0.05F, 0.05F), 1.2F);
        while (iterator.hasNext()) {
            BloodMendOrbState state = iterator.next();
            ServerLevel level = server.getLevel(state.dimension());
            ServerPlayer owner = server.getPlayerList().getPlayer(state.ownerId());
            if (level == null || owner == null || owner.level() != level || !owner.isAlive() || now >= state.expiresAtTick()) {
                iterator.remove();
                continue;
            }

            Vec3 target = owner.position().add(0.0D, 1.0D, 0.0D);
            Vec3 delta = target.subtract(state.position);
            if (delta.length() <= 0.65D) {
                owner.heal(state.healAmount());
                level.sendParticles(red, owner.getX(), owner.getY() + 1.0D, owner.getZ(), 16, 0.25D, 0.35D, 0.25D, 0.02D);
                iterator.remove();
                continue;
            }

            state.position = state.position.add(delta.normalize().scale(Math.min(0.42D, 0.12D + delta.length() * 0.035D)));
            level.sendParticles(red, state.position.x, state.position.y, state.position.z, 4, 0.05D, 0.05D, 0.05D, 0.005D);
        }
    }

    /**
     * Casts a ray from the eye along the view, at least 8 blocks or 4 beyond the target, and clips
     * it against the target's box. The hit must land in the top quarter, so a box from 0 to 2 high
     * needs a hit at 1.5 or above.
     */
    private static boolean isDirectMeleeHeadshot(ServerPlayer player, LivingEntity target) {
        if (player == null || target == null) {
            return false;
        }
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getViewVector(1.0F).scale(Math.max(8.0D, player.distanceTo(target) + 4.0D)));
        Optional<Vec3> hit = target.getBoundingBox().clip(start, end);
        if (hit.isEmpty()) {
            return false;
        }
        AABB box = target.getBoundingBox();
        return hit.get().y >= box.minY + (box.maxY - box.minY) * 0.75D;
    }

    /**
     * Replaces any previous reload-move modifier, adding the multiplier minus 1 as a total
     * multiplier, so 1.15 gives 15 percent, and records when it ends. updateReloadMoveModifier
     * removes it later.
     */
    private static void applyReloadMoveBonus(ServerPlayer player) {
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement == null) {
            return;
        }
        movement.removeModifier(SPEED_COLA_RELOAD_MOVE_MODIFIER_ID);
        double amount = Math.max(0.0D, ZombiesConfig.INSTANCE.augmentSpeedColaMajorReloadMoveMultiplier.get() - 1.0D);
        if (amount > 0.0D) {
            movement.addTransientModifier(new AttributeModifier(
                SPEED_COLA_RELOAD_MOVE_MODIFIER_ID,
                amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
        long duration = Math.max(1L, Math.round(ZombiesConfig.INSTANCE.augmentSpeedColaMajorReloadMoveDurationSeconds.get() * 20.0D));
        SPEED_RELOAD_MOVE_UNTIL.put(player.getUUID(), player.serverLevel().getGameTime() + duration);
    }

    /**
     * Keeps the modifier while its end tick has not passed (inclusive) and the augment is still
     * active; otherwise clears both the timer and the modifier.
     */
    private static void updateReloadMoveModifier(ServerPlayer player, long now) {
        long until = SPEED_RELOAD_MOVE_UNTIL.getOrDefault(player.getUUID(), Long.MIN_VALUE);
        if (until >= now && hasActiveAugment(player, AugmentId.SPEED_COLA_MAJOR_RELOAD_MOVE)) {
            return;
        }
        SPEED_RELOAD_MOVE_UNTIL.remove(player.getUUID());
        removeModifier(player, Attributes.MOVEMENT_SPEED, SPEED_COLA_RELOAD_MOVE_MODIFIER_ID);
    }

    /**
     * Deals the damage as a player attack from the owner so kill credit goes to that player. The
     * guard is held only for the duration of the hurt call and is removed in finally even if it
     * throws.
     */
    private static void hurtAsAugment(ServerPlayer owner, LivingEntity target, float damage) {
        if (owner == null || target == null || damage <= 0F || !target.isAlive()) {
            return;
        }
        AUGMENT_DAMAGE_GUARD.add(owner.getUUID());
        try {
            target.hurt(owner.serverLevel().damageSources().playerAttack(owner), damage);
        } finally {
            AUGMENT_DAMAGE_GUARD.remove(owner.getUUID());
        }
    }

    // A zero-value luck modifier that only marks the player as having the given state
    private static void updateMarkerModifier(ServerPlayer player, ResourceLocation id, boolean enabled) {
        // Adding only when absent and removing only when present means repeated per-tick calls
        // leave exactly one marker or none.
        AttributeInstance luck = player.getAttribute(Attributes.LUCK);
        if (luck == null) {
            return;
        }
        AttributeModifier existing = luck.getModifier(id);
        if (!enabled) {
            if (existing != null) {
                luck.removeModifier(id);
            }
            return;
        }
        if (existing == null) {
            luck.addTransientModifier(new AttributeModifier(id, 0.0D, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Removes the modifier only when the entity has the attribute and the modifier is present.
     */
    private static void removeModifier(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance != null && instance.getModifier(id) != null) {
            instance.removeModifier(id);
        }
    }

    /**
     * The percent is clamped to 0..100 before comparing. At 6 of 20 health (0.3), a 35 percent
     * threshold matches.
     */
    private static boolean isAtOrBelowHealthPercent(ServerPlayer player, double percent) {
        if (player == null || player.getMaxHealth() <= 0F) {
            return false;
        }
        return player.getHealth() / player.getMaxHealth() <= Math.max(0.0D, Math.min(100.0D, percent)) / 100.0D;
    }

    /**
     * Tries the causing entity first, then the direct entity, then the owner of a projectile. This
     * is how thrown or shot damage is credited to the player.
     */
    private static ServerPlayer resolvePlayer(DamageSource source) {
        if (source == null) {
            return null;
        }
        Entity sourceEntity = source.getEntity();
        if (sourceEntity instanceof ServerPlayer player) {
            return player;
        }
        Entity directEntity = source.getDirectEntity();
        if (directEntity instanceof ServerPlayer direct) {
            return direct;
        }
        if (directEntity instanceof Projectile projectile && projectile.getOwner() instanceof ServerPlayer owner) {
            return owner;
        }
        return null;
    }

    /**
     * Prefers the causing entity over the direct one, so a mob's projectile resolves to the mob
     * itself.
     */
    private static LivingEntity resolveLivingAttacker(DamageSource source) {
        if (source == null) {
            return null;
        }
        if (source.getEntity() instanceof LivingEntity living) {
            return living;
        }
        if (source.getDirectEntity() instanceof LivingEntity directLiving) {
            return directLiving;
        }
        return null;
    }

    /**
     * Keeps config percentages inside 0..100 so chance rolls stay meaningful.
     */
    private static double clampPercent(double value) {
        return Math.max(0.0D, Math.min(100.0D, value));
    }

    /**
     * Projects the point onto the segment and clamps the parameter to 0..1. From (0,0,0) to
     * (10,0,0), the point (12,1,0) projects past the end, so the nearest point is (10,0,0) and the
     * result is 5. Degenerate segments measure from the start.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lengthSqr = segment.lengthSqr();
        if (lengthSqr <= 1.0E-8D) {
            return point.distanceToSqr(start);
        }
        double t = point.subtract(start).dot(segment) / lengthSqr;
        t = Math.max(0.0D, Math.min(1.0D, t));
        return point.distanceToSqr(start.add(segment.scale(t)));
    }

    /**
     * Returns the cached store when present. A missing file gives an empty store without writing
     * anything. A read error is logged and also gives an empty store. A null Gson result or a
     * missing players map is replaced, so callers never see null there.
     */
    private static AugmentStore loadStore() {
        if (store != null) {
            return store;
        }
        File file = getStoreFile();
        if (!file.isFile()) {
            store = new AugmentStore();
            return store;
        }

        try {
            try (FileReader reader = new FileReader(file)) {
                store = GSON.fromJson(reader, AugmentStore.class);
            }
        } catch (Exception exception) {
            PelvaRix.LOGGER.error("Unable to load augment loadouts from {}.", file, exception);
            store = new AugmentStore();
        }

        if (store == null) {
            store = new AugmentStore();
        }
        if (store.players == null) {
            store.players = new LinkedHashMap<>();
        }
        return store;
    }

    /**
     * Writes the whole cached store, creating the pelvarix config folder when needed. Failures are
     * logged, not thrown, so the in-memory change stays in effect even when the file is not
     * updated.
     */
    private static void saveStore() {
        AugmentStore currentStore = loadStore();
        File file = getStoreFile();
        try {
            Path parent = file.toPath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (FileWriter writer = new FileWriter(file)) {
                GSON.toJson(currentStore, writer);
            }
        } catch (Exception exception) {
            PelvaRix.LOGGER.error("Unable to save augment loadouts to {}.", file, exception);
        }
    }

    /**
     * Resolves to augment_loadouts.json inside a pelvarix folder in the platform's config
     * directory.
     */
    private static File getStoreFile() {
        return FMLPaths.CONFIGDIR.get().resolve("pelvarix").resolve("augment_loadouts.json").toFile();
    }
}
