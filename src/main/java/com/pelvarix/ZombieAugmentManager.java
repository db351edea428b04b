package com.pelvarix;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "pelvarix")
public final class ZombieAugmentManager {
    /**
     * Every perk and alternate ammo type in AugmentId has exactly three MAJOR entries and three
     * MINOR entries. Within each group of six, the majors are declared before the minors.
     */
    public enum Tier {
        MAJOR,
        MINOR
    }

    /**
     * This is the full catalogue of augments. Each constant belongs either to one perk or to one
     * alternate ammo type, and carries a tier, a display name and a player-facing description.
     * Constants are grouped in blocks of six by owner: 15 perk blocks followed by 6 ammo blocks,
     * 126 constants in all. values() and ordinal() follow declaration order, so inserting,
     * removing or reordering a constant shifts the ordinal of every later one. Use name() or the
     * constant itself when a key must stay stable.
     */
    public enum AugmentId {
        /**
         * This is ordinal 0. Ordinals 0 to 89 are the perk augments, six per perk.
         */
        JUGGERNOG_MAJOR_EXTRA_HEARTS(ZombiePerkManager.PerkType.JUGGERNOG, Tier.MAJOR, "Iron Heart",
                "Grants extra max health."),
        /**
         * The display name contains a non-ASCII letter. The source must be compiled as UTF-8, or
         * the name is read as different characters.
         */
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
         * The display name "Gathering Storm" is also used by DEAD_WIRE_MAJOR_LIGHTNING_STRIKE, so
         * a display name alone cannot identify an augment.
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
         * The display name contains a non-ASCII letter, so it also depends on UTF-8 source
         * encoding.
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
         * The display name "Infestation" is shared with TURNED_MAJOR_SPREAD. This description
         * covers two effects in one string.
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
         * The alternate ammo augments start here at ordinal 90 (15 perk blocks × 6). From this
         * point on, constants pass an AlternateAmmoType, so the second constructor is used and
         * perk stays null.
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
        /**
         * This shares the display name "Infestation" with WIDOWS_WINE_MINOR_DROP_CHANCE. Compare
         * constants, not display names.
         */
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
        /**
         * This shares the display name "Gathering Storm" with ELECTRIC_CHERRY_MINOR_STATIC_FIELD.
         */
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
        /**
         * This is the last constant, ordinal 125. The semicolon ends the constant list, and the
         * fields and constructors that follow apply to every constant.
         */
        DEAD_WIRE_MINOR_COOLDOWN(TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE, Tier.MINOR, "Eye of the Storm",
                "Reduces Dead Wire cooldown.");

        // Exactly one of perk and alternateAmmoType is set, depending on what the augment belongs to.
        private final ZombiePerkManager.PerkType perk;
        /**
         * This is null for every perk augment. Code reading it must handle null, or test perk
         * first.
         */
        private final TwoByTwoModelBlock.AlternateAmmoType alternateAmmoType;
        /**
         * This is set from the constructor argument and is non-null for every constant declared
         * here. Together with the owner, it places the constant in its block of three.
         */
        private final Tier tier;
        /**
         * This is the name shown to players. It is not unique across the enum, so it is not usable
         * as a lookup key.
         */
        private final String displayName;
        /**
         * This is a literal English string rather than a translation key.
         */
        private final String description;

        /**
         * This constructor is used by the perk augments. It leaves alternateAmmoType null, which
         * keeps the rule that exactly one owner is set. If a null perk were passed through a typed
         * variable, both owners would be null. A bare null literal would not compile, because it
         * matches both constructors equally well.
         */
        AugmentId(ZombiePerkManager.PerkType perk, Tier tier, String displayName, String description) {
            this.perk = perk;
            this.alternateAmmoType = null;
            this.tier = tier;
            this.displayName = displayName;
            this.description = description;
        }

        /**
         * This constructor is used by the alternate ammo augments. It nulls perk, so the owner is
         * always the ammo type. Java chooses between the two constructors by the static type of
         * the first argument.
         */
        AugmentId(TwoByTwoModelBlock.AlternateAmmoType alternateAmmoType, Tier tier, String displayName,
                String description) {
            this.perk = null;
            this.alternateAmmoType = alternateAmmoType;
            this.tier = tier;
            this.displayName = displayName;
            this.description = description;
        }
    }
}
