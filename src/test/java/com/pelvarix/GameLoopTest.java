/*
 * Plays the game loop on one shared map at (300, 0, 300) with shortened config values, checking
 * messages, HUD text, health, inventory and points. Config changes go through set, which records
 * each value's first original in saved so endMatch can put every one back, even a value set twice.
 * The map is built by the first test to run and reused afterward, with one spawn point 10 blocks
 * east of the player. Most tests start with lobbyCountdown and then drive the fight with hitEnemy,
 * lethalHit or useFieldUpgrade, reading what each step showed.
 */
package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvarix.config.ZombiesConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Console;
import standin.Launcher;

/** The game loop: lobby countdown, rounds, hounds, points, downs, game over, powerups, perks, upgrades, gums, AATs. */
class GameLoopTest {
    private static final String MAP = "gl_loop";
    private static final int X = 300;
    private static final int Z = 300;
    /**
     * Static, so only the first test to run builds the map and later instances skip it.
     */
    private static boolean mapReady;
    /**
     * Original config values keyed by their entry, in the order first changed.
     */
    private final Map<ModConfigSpec.ConfigValue<Object>, Object> saved = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    private <T> void set(ModConfigSpec.ConfigValue<T> value, T to) {
        // putIfAbsent keeps the value from before the first change, so a test overriding a value
        // shortMatch already set still gets the real original back; the cast lets values of every
        // type share the map.
        saved.putIfAbsent((ModConfigSpec.ConfigValue<Object>) value, value.get());
        value.set(to);
    }

    @BeforeEach
    void shortMatch() {
        TestGame.reset();
        // A 5 s lobby, a 1 s break, one tenth of the enemies, their health and damage, no
        // knockback and no random powerup drops keep rounds short and predictable.
        ZombiesConfig c = ZombiesConfig.INSTANCE;
        set(c.lobbyDurationSeconds, 5);
        set(c.roundDelaySeconds, 1);
        set(c.zombieSpawnAmountMultiplier, 0.1);
        set(c.zombieHealthMultiplier, 0.1);
        set(c.zombieDamageMultiplier, 0.1);
        set(c.zombiePlayerKnockbackMultiplier, 0.0);
        set(c.powerupRandomDropChancePercent, 0.0);
        set(c.powerupMaxDropsPerRound, 0);
        if (!mapReady) {
            // The map's spawn is where it is made; its one zombie spawn point lies 10 blocks east.
            TestGame.play("tp " + X + " 0 " + Z, "/zombies map create " + MAP, "tp " + (X + 10) + " 0 " + Z, "/zombies spawns 0");
            mapReady = true;
        }
        // Every test begins at the map's spawn point.
        TestGame.play("tp " + X + " 0 " + Z);
    }

    @AfterEach
    void endMatch() {
        // The game is stopped before the config values are restored.
        TestGame.reset();
        // Each changed value gets its original back, and the map is emptied so the next test
        // starts from its own set calls; leftover powerups are then cleared.
        saved.forEach(ModConfigSpec.ConfigValue::set);
        saved.clear();
        TestGame.play("/zombies clear powerup", "tick 1");
    }

    /** Opens a lobby on this class's map by clicking its icon, joins, and lets the 5 s countdown run out. */
    private static String lobbyCountdown(String... beforeCountdown) {
        // The lobby must be open before the map's icon can be clicked; beforeCountdown runs after
        // the click so other players can join first.
        TestGame.play("/zombies start");
        TestGame.play("click " + TestGame.itemAt(MAP));
        TestGame.play(beforeCountdown);
        // 100 ticks is 5 s at 20 ticks per second, the lobby length set in shortMatch, so the
        // returned text covers the countdown and the start of round 1.
        return TestGame.shown("/zombies join", "tick 100");
    }

    private static Mob nearestEnemy() {
        ServerPlayer player = TestGame.game().player;
        Mob best = null;
        for (Entity e : player.serverLevel().getAllEntities()) {
            // Keeps the living mob closest to the player; returns null when there is none.
            if (e instanceof Mob mob && mob.isAlive() && (best == null || mob.distanceTo(player) < best.distanceTo(player))) {
                best = mob;
            }
        }
        return best;
    }

    /** Waits the ticks and until the nearest enemy is in reach, then hits it in the face. */
    private static String hitEnemy(int waitTicks) {
        TestGame.play("tick " + waitTicks);
        Mob enemy = nearestEnemy();
        // Up to 60 extra ticks are spent waiting for an enemy within 3 blocks; if none comes close
        // the nearest is hit anyway, and null means nothing spawned.
        for (int i = 0; i < 60 && (enemy == null || enemy.distanceTo(TestGame.game().player) > 3.0F); i++) {
            TestGame.play("tick 1");
            enemy = nearestEnemy();
        }
        assertNotNull(enemy, "no enemy spawned");
        return TestGame.shown("look " + enemy.getX() + " " + (enemy.getY() + enemy.getBbHeight() * 0.8) + " " + enemy.getZ(),
                "attack", "tick 1");
    }

    /** What the player sees when a lethal blow lands on them, and in the tick after. */
    private static String lethalHit(ServerPlayer victim) {
        Console.drain();
        // 100 damage is far beyond any health these tests give a player, including Juggernog's 30.
        victim.hurt(victim.damageSources().generic(), 100.0F);
        // The drained console holds what the hurt call itself printed; the following tick adds
        // what comes after, such as the bleedout timer.
        return String.join("\n", Console.drain()) + "\n" + TestGame.shown("tick 1");
    }

    /** Presses the (unbound by default) field upgrade key: the client sends its use payload. */
    private static String useFieldUpgrade() {
        Console.drain();
        PacketDistributor.sendToServer(new FieldUpgradeUsePayload());
        return String.join("\n", Console.drain()) + "\n" + TestGame.shown("tick 1");
    }

    @Test
    void lobbyCountsDownAndStartsTheGameOrClosesWhenEmpty() {
        String shown = lobbyCountdown();
        // The 5 s lobby counts down through 4 to 1 seconds, and Game starting! must follow the
        // last of them.
        assertTrue(shown.contains("[Zombies] 4 seconds remaining"), shown);
        assertTrue(shown.contains("[Zombies] 1 seconds remaining"), shown);
        assertTrue(shown.indexOf("Game starting!") > shown.indexOf("1 seconds remaining"), shown);
        assertTrue(shown.contains("--- ROUND 1 START ---"), shown);
        assertTrue(ZombieMapManager.getActiveMap().equals(MAP));

        // A new lobby is opened and its screen closed with no one joining, so after 5 s it closes
        // instead of starting.
        TestGame.play("/zombies stop");
        TestGame.play("/zombies start", "close");
        shown = TestGame.shown("tick 100");
        assertTrue(shown.contains("Lobby closed - no players joined."), shown);
        assertFalse(shown.contains("Game starting!"), shown);
    }

    @Test
    void clearingARoundStartsTheNextAfterTheRoundEndSound() {
        lobbyCountdown();
        // With the spawn multiplier at 0.1, round 1 holds a single zombie, so one kill ends it.
        assertTrue(TestGame.shown("hud").contains("Zombies Remaining: 1"));
        String shown = hitEnemy(45);
        // One second is asked for, but the break never ends before the 9.3 s round-end sound: 10 s.
        assertTrue(shown.contains("Round 1 Completed! Next round starting in 10 seconds..."), shown);
        // hitEnemy already ran one tick; 185 more make 186 of the 200 ticks in the 10 s break, so
        // round 2 has not begun.
        assertFalse(TestGame.shown("tick 185").contains("ROUND 2"));
        // One more tick plus 45 for the spawn: round 2 is on the HUD and its enemy has appeared.
        shown = TestGame.shown("tick 1", "tick 45", "hud");
        assertTrue(shown.contains("--- ROUND 2 START ---"), shown);
        assertTrue(shown.contains("Round 2"), shown);
        assertTrue(nearestEnemy() instanceof Zombie, () -> "round 2 spawns a zombie: " + nearestEnemy());
    }

    @Test
    void aZombieShutInIsRecycledToTheSpawnPointWhileOneWithAClearLineWalksToThePlayer() {
        lobbyCountdown();
        TestGame.play("tick 45");
        Zombie shutIn = (Zombie) nearestEnemy();
        ServerPlayer player = TestGame.game().player;
        // A stone cell 6 blocks south of the player, roofed, with room for the zombie alone.
        for (BlockPos pos : BlockPos.betweenClosed(X - 1, 0, Z + 5, X + 1, 2, Z + 7)) {
            // Only (X, Z + 6) at y 0 and 1 is hollow; its sides and the roof at y 2 are stone.
            boolean inside = pos.getX() == X && pos.getZ() == Z + 6 && pos.getY() < 2;
            player.serverLevel().setBlockAndUpdate(pos, (inside ? Blocks.AIR : Blocks.STONE).defaultBlockState());
        }
        try {
            shutIn.teleportTo(X + 0.5, 0, Z + 6.5);
            // Halving its health lets the check below confirm the recycled zombie keeps that same
            // health.
            shutIn.setHealth(shutIn.getMaxHealth() / 2);
            int ticks = 0;
            // Stops as soon as the zombie is removed or after 165 ticks.
            while (!shutIn.isRemoved() && ticks++ < 165) {
                TestGame.play("tick");
            }
            // Up to 20 ticks to the first check, two stuck checks, six failures, then the relocation queue.
            assertTrue(shutIn.isRemoved(), "the shut-in zombie is recycled after " + ticks + " ticks");
            Mob recycled = nearestEnemy();
            // The replacement is the nearest mob and must stand within about 1.41 blocks (squared
            // distance under 2) of spawn point 0 at (X + 10.5, Z + 0.5).
            assertEquals(shutIn.getHealth(), recycled.getHealth(), "it keeps its health");
            assertTrue(recycled.distanceToSqr(X + 10.5, 0, Z + 0.5) < 2, "at the spawn point: " + recycled.position());
            TestGame.play("tick 60");
            // With nothing in between, 60 ticks are enough for it to reach the player.
            assertTrue(recycled.distanceTo(player) < 2, "it walks to the player: " + recycled.position());
        } finally {
            // The cell is cleared to air even on failure, since the map is shared by every test.
            for (BlockPos pos : BlockPos.betweenClosed(X - 1, 0, Z + 5, X + 1, 2, Z + 7)) {
                player.serverLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            }
        }
    }

    @Test
    void hellhoundRoundsFollowTheGlobalFirstRoundAndSwitch() {
        // Hounds from round 1 with weak stats and 70 points per melee kill; the first game runs
        // with hound rounds switched off.
        ZombiesConfig c = ZombiesConfig.INSTANCE;
        set(c.hellhoundFirstRound, 1);
        set(c.hellhoundRoundPopulationMultiplier, 0.0);
        set(c.hellhoundHealthHearts, 0.5);
        set(c.hellhoundDamage, 0.5);
        set(c.hellhoundPointsPerMeleeKill, 70);
        set(c.hellhoundRoundsEnabled, false);
        lobbyCountdown();
        TestGame.play("tick 45");
        assertTrue(nearestEnemy() instanceof Zombie, () -> "switched off: round 1 is a zombie round: " + nearestEnemy());

        // After stopping, hound rounds are switched on and a new game on the same settings makes
        // round 1 a hound round.
        TestGame.play("/zombies stop");
        set(c.hellhoundRoundsEnabled, true);
        lobbyCountdown();
        TestGame.play("tick 45");
        assertTrue(nearestEnemy() instanceof Wolf, () -> "round 1 is a hellhound round: " + nearestEnemy());
        String shown = hitEnemy(0);
        assertTrue(shown.contains("Round 1 Completed!"), shown);
        shown = TestGame.shown("hud");
        assertTrue(shown.contains("\"580\""), "500 + 10 per hit + 70 per hound melee kill: " + shown);
    }

    @Test
    void hitsAndKillsPayPointsAndDropNothingVanilla() {
        lobbyCountdown();
        // Either gain message may be the one shown; the HUD total must include both the hit and
        // the kill.
        String shown = hitEnemy(45);
        shown += TestGame.shown("hud");
        assertTrue(shown.contains("+10 pts") || shown.contains("+130 pts"), shown);
        assertTrue(shown.contains("\"640\""), "500 + 10 hit + 130 melee kill: " + shown);
        ServerPlayer player = TestGame.game().player;
        // No item entity may lie within 20 blocks after the kill.
        for (Entity e : player.serverLevel().getAllEntities()) {
            assertFalse(e instanceof ItemEntity && e.distanceTo(player) < 20, "vanilla drop " + e);
        }

        // The test points command sets the total rather than adding: 2000, not 2640.
        assertTrue(TestGame.shown("/zombies test points 2000", "hud").contains("\"2000\""));
    }

    @Test
    void aDownedTeammateIsRevivedByCrouchingOrBleedsOut() {
        // A half-second revive, a 5 s bleedout and no protection after reviving.
        ZombiesConfig c = ZombiesConfig.INSTANCE;
        set(c.reviveTimeSeconds, 0.5);
        set(c.bleedoutTimeSeconds, 5);
        set(c.reviveInvulnerabilitySeconds, 0.0);
        Launcher game = TestGame.game();
        // A second player logs in and joins the lobby by acting as them, then control returns to
        // the first player before the countdown.
        TestGame.play("login Bob");
        ServerPlayer bob = game.server.getPlayerList().getPlayerByName("Bob");
        lobbyCountdown("as Bob", "/zombies join", "as Dev");

        String shown = lethalHit(bob);
        assertTrue(shown.contains("Bob [chat] You are downed, wait for a teammate to revive you"), shown);
        assertTrue(shown.contains("Bleedout: "), shown);
        assertFalse(shown.contains("GAME OVER"), shown);

        // Standing one block from the downed player and sneaking revives them; 12 ticks cover the
        // 0.5 s, 10-tick revive time.
        TestGame.play("tp " + bob.getX() + " 0 " + (bob.getZ() + 1), "sneak");
        shown = TestGame.shown("tick 12");
        assertTrue(shown.contains("Dev [actionbar] Reviving"), shown);
        assertTrue(shown.contains("Bob [chat] [Zombies] You have been revived!"), shown);
        // Sneak is sent again and the player moves 8 blocks toward -z, out of reach, so the second
        // down gets no help.
        TestGame.play("sneak", "tp " + X + " 0 " + (Z - 8));

        // Again, with nobody helping: the bleedout runs out.
        TestGame.play("tick 5");
        // 100 ticks is the 5 s bleedout; the downed player bleeds out, but with one player still
        // standing the game goes on.
        shown = lethalHit(bob) + TestGame.shown("tick 100");
        assertTrue(shown.contains("You bled out. Wait for the round to end."), shown);
        assertFalse(shown.contains("GAME OVER"), shown);
    }

    @Test
    void aSoloLethalHitEndsTheGameAndRestoresTheInventory() {
        set(ZombiesConfig.INSTANCE.zombieDamageMultiplier, 10.0);
        set(ZombiesConfig.INSTANCE.zombieSpeedMultiplier, 5.0);
        // Tenfold damage and fivefold speed let the zombie kill the lone player within 60 ticks;
        // the dirt shows the inventory is withheld until the return.
        TestGame.play("give minecraft:dirt 3");
        String shown = lobbyCountdown();
        assertTrue(shown.contains("Game starting!"), shown);
        shown = TestGame.shown("tick 60");
        assertTrue(shown.contains("[Zombies] All players have died. GAME OVER."), shown);
        assertTrue(shown.contains("[Click here] to replay."), shown);
        // The return countdown starts at 15 s; 300 ticks run it out, after which the dirt is back
        // and no game is in progress.
        assertTrue(TestGame.shown("hud").contains("Returning in 15s"));
        assertFalse(TestGame.game().player.getInventory().contains(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIRT)));

        TestGame.play("tick 300");
        assertEquals(3, TestGame.game().player.getInventory().countItem(net.minecraft.world.item.Items.DIRT));
        assertFalse(ZombieLobbyManager.isGameInProgress());
    }

    @Test
    void powerupsActivateWhenWalkedOver() {
        lobbyCountdown();
        // The player stands at the spawn facing +z; each powerup command is followed by a teleport
        // 2 blocks further along +z.
        TestGame.play("tick 45", "tp " + (X + 0.5) + " 0 " + (Z + 0.5) + " 0 0");
        String shown = TestGame.shown("/zombies test powerup nuke", "tp " + (X + 0.5) + " 0 " + (Z + 2.5), "tick 2");
        assertTrue(shown.contains("[Zombies] Nuke has been activated."), shown);
        // The nuke kills round 1's only zombie, so the round ends.
        assertTrue(shown.contains("Round 1 Completed!"), "the nuke kills the round's zombie: " + shown);
        assertTrue(TestGame.shown("hud").contains("\"900\""));

        shown = TestGame.shown("/zombies test powerup doublepoints", "tp " + (X + 0.5) + " 0 " + (Z + 4.5), "tick 2", "hud");
        assertTrue(shown.contains("Double Points has been activated."), shown);
        // Double points shows a 30 s timer on the HUD.
        assertTrue(shown.contains("\"30s\""), "double points timer on the HUD: " + shown);

        // Without the gun mod the Death Machine is used up with a notice.
        shown = TestGame.shown("/zombies test powerup deathmachine", "tp " + (X + 0.5) + " 0 " + (Z + 6.5), "tick 2");
        assertTrue(shown.contains("[actionbar] Death Machine requires TaCZ."), shown);
        // An unknown kind is refused with the given name quoted.
        assertTrue(TestGame.shown("/zombies test powerup foo").contains("Unknown Powerup 'foo'"));
    }

    @Test
    void perksChangeHealthAndQuickReviveSavesASoloPlayerOnce() {
        set(ZombiesConfig.INSTANCE.juggernogExtraHearts, 5.0);
        set(ZombiesConfig.INSTANCE.quickReviveSoloUses, 1);
        set(ZombiesConfig.INSTANCE.selfReviveKitUseSeconds, 1.0);
        set(ZombiesConfig.INSTANCE.reviveInvulnerabilitySeconds, 0.0);
        lobbyCountdown();
        ServerPlayer player = TestGame.game().player;
        TestGame.play("/zombies test perk Juggernog", "tick 1");
        // 5 extra hearts are 10 health: 20 + 10 = 30 maximum.
        assertEquals(30.0F, player.getMaxHealth(), 0.01F);

        // Another perk keeps the health that Juggernog's extra hearts hold.
        player.setHealth(28.0F);
        TestGame.play("/zombies test perk Quick Revive");
        // Taking a second perk leaves current health at 28 instead of resetting it.
        assertEquals(28.0F, player.getHealth(), 0.01F);

        // What armor and resistance leave of a hit is what counts: neither of these is lethal.
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.DIAMOND_CHESTPLATE));
        player.setHealth(3.0F);
        // A diamond chestplate lowers a 3-point mob hit below 3, leaving about 0.78 health, so the
        // hit is not lethal.
        player.hurt(player.damageSources().source(DamageTypes.MOB_ATTACK), 3.0F);
        assertEquals(0.78F, player.getHealth(), 0.01F);
        player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        // Resistance with amplifier 1 is level II and removes 40%: 4 × 0.6 = 2.4 damage, leaving 3
        // - 2.4 = 0.6.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 20, 1));
        player.setHealth(3.0F);
        // The previous hurt left invulnerability frames; zeroing them lets this hit land in full.
        player.invulnerableTime = 0;
        player.hurt(player.damageSources().generic(), 4.0F);
        assertEquals(0.6F, player.getHealth(), 0.01F);
        player.removeEffect(MobEffects.DAMAGE_RESISTANCE);

        String shown = lethalHit(player);
        // Quick Revive catches the first lethal hit instead of a game over.
        assertTrue(shown.contains("Quick Revive is reviving you."), shown);
        assertFalse(shown.contains("GAME OVER"), shown);
        // 25 ticks pass the 1 s, 20-tick self-revive.
        TestGame.play("tick 25");
        assertFalse(ZombieSpectateHandler.isDowned(player.getUUID()), "revived itself");
        assertEquals(20.0F, player.getMaxHealth(), 0.01F, "perks are lost on going down");

        // The perk was lost on going down, so the next lethal hit ends the solo game.
        assertTrue(lethalHit(player).contains("GAME OVER"), "no perk left, no second self-revive");
    }

    @Test
    void aFieldUpgradeActivatesOnlyWhenCharged() {
        lobbyCountdown();
        // Right after the start the upgrade has no charge and the payload does nothing.
        assertFalse(useFieldUpgrade().contains("Aether Shroud"), "no charge yet");

        assertTrue(TestGame.shown("/zombies test fieldupgrade").contains("Aether Shroud fully charged."));
        assertTrue(useFieldUpgrade().contains("[actionbar] Aether Shroud"));
        // One use spends the whole charge.
        assertFalse(useFieldUpgrade().contains("Aether Shroud"), "spent");
    }

    @Test
    void aGobblegumIsChewedWithItsKey() {
        // Outside a game no gum is given.
        assertTrue(TestGame.shown("/zombies test gobblegum Extra Credit")
                .contains("Gobblegums can only be received during an active Zombies game."));
        lobbyCountdown();
        // The test command gives two charges, shown as [O] x2; pressing o chews one, leaving [O]
        // with no count.
        assertTrue(TestGame.shown("/zombies test gobblegum Extra Credit", "hud").contains("\"[O] x2\""));
        String shown = TestGame.shown("key o", "tick 1", "hud");
        assertTrue(shown.contains("\"[O]\""), shown);
        assertFalse(shown.contains("\"[O] x2\""), shown);
    }

    @Test
    void aMeleeAatProcsOnHitThenCoolsDown() {
        set(ZombiesConfig.INSTANCE.zombieHealthMultiplier, 10.0);
        set(ZombiesConfig.INSTANCE.deadWireChancePercent, 100.0);
        // Health at ten times keeps the zombie alive through the first hit, and the 100% chance
        // makes Dead Wire proc on it.
        lobbyCountdown();
        // With nothing held the AAT is refused.
        assertTrue(TestGame.shown("/zombies test aat dead_wire").contains("Hold a compatible gun or melee weapon"));
        TestGame.play("give minecraft:diamond_sword", "slot 1");
        assertTrue(TestGame.shown("/zombies test aat dead_wire").contains("Applied Dead Wire to the held weapon."));
        assertTrue(hitEnemy(45).contains("entity.lightning_bolt.impact"), "dead wire strikes");
        // A second hit soon after the first falls within the cooldown, so no lightning strikes.
        assertFalse(hitEnemy(20).contains("entity.lightning_bolt.impact"), "cooling down");
    }
}
