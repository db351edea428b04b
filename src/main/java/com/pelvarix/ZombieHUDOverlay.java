/*
 * Draws the zombies-mode heads-up display on the client as two GUI layers: perk icons below chat,
 * and everything else above all other layers. Each frame the main layer reads game state from
 * ClientZombiesData, PowerupTimerClientData, FieldUpgradeClientData and ZombieTargetHudResolver.
 * For each element it works out a nominal box at its default position and passes a drawing
 * callback to renderWithHudLayout, which applies that element's visibility, scale, placement and
 * opacity from ZombieHudLayout. A point popup and a timed full-screen image live in static fields,
 * are timed with wall-clock milliseconds, and are set or cleared through the public static
 * methods. Nothing draws until registerGuiLayers has been called with the layer registration
 * event.
 */
package com.pelvarix;

import com.mojang.blaze3d.systems.RenderSystem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Only static members; the private constructor below keeps the class from being instantiated.
 */
public final class ZombieHUDOverlay {

    // PLAYER POINTS CONSTANTS
    static final int PLAYER_POINTS_RIGHT_MARGIN = 10;
    static final int PLAYER_POINTS_LINE_HEIGHT = 12;
    static final int PLAYER_POINTS_PADDING = 3;
    static final int PLAYER_POINTS_COLUMN_GAP = 5;
    private static final int PLAYER_POINTS_MAX_PLAYERS = 16;

    // SCOREBOARD CONSTANTS
    static final int SCOREBOARD_WIDTH = 358;
    /**
     * These heights add up to the scoreboard box height as title + header + rows × row height +
     * bottom padding. With four players that is 16 + 12 + 56 + 3 = 87.
     */
    static final int SCOREBOARD_TITLE_HEIGHT = 16;
    static final int SCOREBOARD_HEADER_HEIGHT = 12;
    static final int SCOREBOARD_ROW_HEIGHT = 14;
    static final int SCOREBOARD_BOTTOM_PADDING = 3;
    static final int SCOREBOARD_SIDE_PADDING = 4;
    static final int SCOREBOARD_COLUMN_GAP = 2;
    // CLIENT-SIDE RENDER CAP
    // The client never renders more scoreboard rows than this.
    private static final int SCOREBOARD_MAX_PLAYERS = 16;

    // COLUMN WIDTHS
    private static final int[] SCOREBOARD_COLUMN_WIDTHS = {
            109,     // Name
            43,      // Score
            40,      // Kills
            42,      // Downs
            46,      // Revives
            50        // Headshots
    };

    // HEADERS
    static final String[] SCOREBOARD_HEADERS = {
            "Name",
            "Score",
            "Kills",
            "Downs",
            "Revives",
            "Headshots"
    };

    // HEADER SHARD COLORS, one per column
    static final int[] SCOREBOARD_SHARD_COLORS = {
            0xB214181D,
            0xB21B2228,
            0xB2151B21,
            0xB21E252B,
            0xB2171D23,
            0xB220272D
    };

    /**
     * Header text is drawn at this fraction of normal font size so the longer labels fit their
     * columns.
     */
    private static final float SCOREBOARD_HEADER_SCALE = 0.88F;

    /**
     * Returns a fresh copy of the base column widths, shrunk in proportion only when widths plus
     * gaps exceed the box width minus both side paddings. Cloning keeps the shared constant array
     * unchanged. At full width 358 the inner width is 350, and 330 + 5 × 2 = 340 fits, so the
     * widths come back unchanged. For a 200-wide box the inner width is 192 and the scale is 192 /
     * 340 ≈ 0.565, so Name goes from 109 to 62. Gaps are not scaled. Rounding, with a floor of 1,
     * can leave the sum a pixel or two off the inner width.
     */
    static int[] scoreboardColumnWidths(int boxWidth) {
        int[] widths = SCOREBOARD_COLUMN_WIDTHS.clone();

        int innerWidth = boxWidth - (SCOREBOARD_SIDE_PADDING * 2);

        int total = 0;
        for (int width : widths) {
            total += width;
        }

        // n columns have n - 1 gaps between them.
        total += (widths.length - 1) * SCOREBOARD_COLUMN_GAP;

        if (total > innerWidth) {
            float scale = (float) innerWidth / (float) total;

            for (int i = 0; i < widths.length; i++) {
                widths[i] = Math.max(1, Math.round(widths[i] * scale));
            }
        }

        return widths;
    }

    /**
     * Every column gets the same header scale.
     */
    static float scoreboardHeaderScale(int column) {
        return SCOREBOARD_HEADER_SCALE;
    }

    /**
     * Draws one italic header centered in its column at the header scale; null or empty text draws
     * nothing. The painted width is the font width less one, times the scale. A width of 31 gives
     * 26.4, so in a 43-wide column the text starts 8.3 pixels in. The pose is translated before it
     * is scaled, so the offset is in unscaled GUI pixels and the text itself is drawn at the
     * origin.
     */
    static void drawScoreboardHeader(GuiGraphics graphics, Font font, String header, int column, int columnX,
                                     int columnWidth, int shardY) {
        if (header == null || header.isEmpty()) {
            return;
        }

        Component styledHeader = Component.literal(header).withStyle(ChatFormatting.ITALIC);
        float headerScale = scoreboardHeaderScale(column);
        float paintedWidth = Math.max(0, font.width(header) - 1) * headerScale;
        float headerX = columnX + (columnWidth - paintedWidth) / 2.0F;

        // Push and pop keep the translate and scale from affecting whatever is drawn after this
        // header.
        graphics.pose().pushPose();
        graphics.pose().translate(headerX, shardY + 2.0F, 0.0F);
        graphics.pose().scale(headerScale, headerScale, 1.0F);
        graphics.drawString(font, styledHeader, 0, 0, 0xFFD0D4D8, true);
        graphics.pose().popPose();
    }

    /**
     * Fills a slanted band one pixel row at a time. The left inset shrinks from the cut to 0 from
     * top to bottom while the right inset grows from 0 to the cut, which gives both sides the same
     * slant. For width 60, height 11 and cut 3, row 0 spans x+3 to x+60, row 5 spans x+2 to x+58,
     * and row 10 spans x to x+57. Zero or negative sizes draw nothing.
     */
    static void drawScoreboardShard(GuiGraphics graphics, int x, int y, int width, int height, int cut, int color) {
        if (width <= 0 || height <= 0) {
            return;
        }

        // Clamps the cut to at least 1 and at most a third of the width and the height. This stops
        // the slant from swallowing narrow or short shards.
        int safeCut = Math.max(1, Math.min(cut, Math.min(Math.max(1, width / 3), Math.max(1, height))));

        for (int row = 0; row < height; row++) {
            // A one-row shard has no top-to-bottom progress, so it uses the midpoint and gets
            // equal insets on both sides.
            float t = height <= 1 ? 0.5F : row / (float) (height - 1);

            int leftCut = Math.round((1.0F - t) * safeCut);
            int rightCut = Math.round(t * safeCut);

            int left = x + leftCut;
            int right = x + width - rightCut;

            // Keeps each row at least one pixel wide even when rounding makes the insets meet.
            if (right <= left) {
                right = left + 1;
            }

            graphics.fill(left, y + row, right, y + row + 1, color);
        }
    }

    /**
     * Odd rows lower the red and green bytes of the column's base color by 2, with a floor of 0,
     * and keep alpha and blue, so neighbouring rows differ slightly. For example, 0xB214181D
     * becomes 0xB212161D on odd rows. Even rows use the base color as it is.
     */
    static int scoreboardRowShardColor(int rowIndex, int column) {
        int base = SCOREBOARD_SHARD_COLORS[column];

        if ((rowIndex & 1) == 1) {
            int r = Math.max(0, ((base >> 16) & 0xFF) - 2);
            int g = Math.max(0, ((base >> 8) & 0xFF) - 2);
            int b = Math.max(0, (base & 0xFF));
            return (base & 0xFF000000) | (r << 16) | (g << 8) | b;
        }

        return base;
    }

    private static final ResourceLocation FREAKTOFEN_TEXTURE =
            PelvaRix.loc("textures/gui/freaktofen.png");

    /**
     * The point popup fades out over 1.5 seconds, and the full-screen image stays for 5 seconds
     * after each call to showFreaktofenOverlay.
     */
    private static final long POPUP_DURATION_MS = 1500L;
    private static final long FREAKTOFEN_DURATION_MS = 5_000L;
    private static final int FREAKTOFEN_SOURCE_WIDTH = 180;
    private static final int FREAKTOFEN_SOURCE_HEIGHT = 268;
    /**
     * Zero-padded ammo fields: a loaded count of 7 prints as "007" and a reserve of 45 as "0045".
     * Larger values print all their digits.
     */
    private static final DecimalFormat BOW_CURRENT_AMMO_FORMAT = new DecimalFormat("000");
    private static final DecimalFormat BOW_RESERVE_AMMO_FORMAT = new DecimalFormat("0000");
    /**
     * Upper limit on any reserve figure the ammo HUD shows, so the reserve stays within its
     * four-digit field.
     */
    private static final int BOW_HUD_MAX_DISPLAY_AMMO = 9999;


    /**
     * Powerup icon textures are 128 × 128 and are drawn scaled down to 22 pixels with 4 pixels
     * between icons.
     */
    private static final int POWERUP_SOURCE_WIDTH = 128;
    private static final int POWERUP_SOURCE_HEIGHT = 128;
    private static final int POWERUP_ICON_SIZE = 22;
    private static final int POWERUP_ICON_SPACING = 4;
    private static final int POWERUP_HUD_RIGHT_MARGIN = 8;
    private static final int POWERUP_HUD_TOP = 6;
    private static final int POWERUP_TIMER_GAP = 1;
    /**
     * The field upgrade box is 46 pixels square and its 34-pixel icon sits centered, (46 - 34) / 2
     * = 6 pixels in from each edge.
     */
    private static final int FIELD_UPGRADE_HUD_SIZE = 46;
    private static final int FIELD_UPGRADE_HUD_RIGHT_MARGIN = 18;
    private static final int FIELD_UPGRADE_HUD_BOTTOM_MARGIN = 62;
    /**
     * Number of dot positions around the field upgrade charge ring.
     */
    private static final int FIELD_UPGRADE_RING_SEGMENTS = 64;
    private static final int FIELD_UPGRADE_ICON_SIZE = 34;
    private static final int FIELD_UPGRADE_TEXTURE_SIZE = 64;
    private static final ResourceLocation NUKE_POWERUP_TEXTURE = PelvaRix.loc("textures/gui/powerups/nuke.png");
    private static final ResourceLocation BONUS_POINTS_POWERUP_TEXTURE = PelvaRix.loc("textures/gui/powerups/bonuspoints.png");
    private static final ResourceLocation MAX_AMMO_POWERUP_TEXTURE = PelvaRix.loc("textures/gui/powerups/maxammo.png");
    private static final ResourceLocation FULL_POWER_POWERUP_TEXTURE = PelvaRix.loc("textures/gui/powerups/fullpower.png");
    private static final ResourceLocation FREE_PERK_POWERUP_TEXTURE = PelvaRix.loc("textures/gui/powerups/freeperk.png");
    private static final ResourceLocation PACK_A_PUNCH_POWERUP_TEXTURE = PelvaRix.loc("textures/gui/powerups/pappowerup.png");
    private static final ResourceLocation INSTA_KILL_POWERUP_TEXTURE = PelvaRix.loc("textures/gui/powerups/instakill.png");
    private static final ResourceLocation FIRE_SALE_POWERUP_TEXTURE = PelvaRix.loc("textures/gui/powerups/firesale.png");
    private static final ResourceLocation DOUBLE_POINTS_POWERUP_TEXTURE = PelvaRix.loc("textures/gui/powerups/doublepoints.png");
    private static final ResourceLocation DEATH_MACHINE_POWERUP_TEXTURE = PelvaRix.loc("textures/gui/powerups/deathmachine.png");
    private static final ResourceLocation INFINITE_AMMO_POWERUP_TEXTURE = PelvaRix.loc("textures/gui/powerups/infiniteammo.png");
    /**
     * Geometry of the buildable recipe panel near the top right; its height is computed per frame
     * from how many recipes show.
     */
    private static final int RECIPE_HUD_RIGHT_MARGIN = 8;
    private static final int RECIPE_HUD_TOP = 44;
    private static final int RECIPE_PANEL_WIDTH = 104;
    private static final int RECIPE_PANEL_PADDING = 7;
    private static final int RECIPE_ICON_SIZE = 24;
    private static final int RECIPE_ICON_GAP = 8;
    private static final int RECIPE_ROW_GAP = 5;
    private static final ResourceLocation BLACK_CELL_BARS_ICON = PelvaRix.loc("textures/gui/buildables/blackcellbarsicon.png");
    private static final ResourceLocation CELL_BARS_ICON = PelvaRix.loc("textures/gui/buildables/cellbarsicon.png");
    private static final ResourceLocation BLACK_TROLLEY_ICON = PelvaRix.loc("textures/gui/buildables/blacktrolleyicon.png");
    private static final ResourceLocation TROLLEY_ICON = PelvaRix.loc("textures/gui/buildables/trolleyicon.png");
    private static final ResourceLocation BLACK_CLAMP_ICON = PelvaRix.loc("textures/gui/buildables/blackclampicon.png");
    private static final ResourceLocation CLAMP_ICON = PelvaRix.loc("textures/gui/buildables/clampicon.png");
    private static final ResourceLocation BLACK_TRAMPLE_FLOOR_ICON = PelvaRix.loc("textures/gui/buildables/blacktramplepart1floor.png");
    private static final ResourceLocation TRAMPLE_FLOOR_ICON = PelvaRix.loc("textures/gui/buildables/tramplepart1floor.png");
    private static final ResourceLocation BLACK_TRAMPLE_ENGINE_ICON = PelvaRix.loc("textures/gui/buildables/blacktramplepart2engine.png");
    private static final ResourceLocation TRAMPLE_ENGINE_ICON = PelvaRix.loc("textures/gui/buildables/tramplepart2engine.png");
    private static final ResourceLocation BLACK_TRAMPLE_LAUNCHER_ICON = PelvaRix.loc("textures/gui/buildables/blacktramplepart3launcher.png");
    private static final ResourceLocation TRAMPLE_LAUNCHER_ICON = PelvaRix.loc("textures/gui/buildables/tramplepart3launcher.png");
    /**
     * Perk textures are 64 × 64 and are drawn at 22 pixels in a grid with 2-pixel spacing.
     */
    private static final int PERK_TEXTURE_SIZE = 64;
    private static final int PERK_ICON_SIZE = 22;
    private static final int PERK_ICON_SPACING = 2;
    private static final int PERKS_PER_ROW = 5;
    private static final int PERK_HUD_LEFT = 4;
    private static final int PERK_HUD_BOTTOM_MARGIN = 4;
    private static final ResourceLocation BLOOD_WOLF_BITE_TEXTURE = PelvaRix.loc("textures/gui/perks/bloodwolfbite.png");
    private static final ResourceLocation DEADSHOT_TEXTURE = PelvaRix.loc("textures/gui/perks/deadshotdaiquiri.png");
    private static final ResourceLocation ELEMENTAL_POP_TEXTURE = PelvaRix.loc("textures/gui/perks/elementalpop.png");
    private static final ResourceLocation JUGGERNOG_TEXTURE = PelvaRix.loc("textures/gui/perks/juggernog.png");
    private static final ResourceLocation MELEE_MACCHIATO_TEXTURE = PelvaRix.loc("textures/gui/perks/meleemacchiato.png");
    private static final ResourceLocation MULE_KICK_TEXTURE = PelvaRix.loc("textures/gui/perks/mulekick.png");
    private static final ResourceLocation PHD_TEXTURE = PelvaRix.loc("textures/gui/perks/phdflopper.png");
    private static final ResourceLocation QUICK_REVIVE_TEXTURE = PelvaRix.loc("textures/gui/perks/quickrevive.png");
    private static final ResourceLocation SPEED_COLA_TEXTURE = PelvaRix.loc("textures/gui/perks/speedcola.png");
    private static final ResourceLocation STAMIN_UP_TEXTURE = PelvaRix.loc("textures/gui/perks/staminup.png");
    private static final ResourceLocation WIDOWS_WINE_TEXTURE = PelvaRix.loc("textures/gui/perks/widowswine.png");
    private static final ResourceLocation VULTURE_AID_TEXTURE = PelvaRix.loc("textures/gui/perks/vultureaid.png");
    private static final ResourceLocation DOUBLE_TAP_TEXTURE = PelvaRix.loc("textures/gui/perks/doubletap.png");
    private static final ResourceLocation ELECTRIC_CHERRY_TEXTURE = PelvaRix.loc("textures/gui/perks/electriccherry.png");
    private static final ResourceLocation WISP_TEA_TEXTURE = PelvaRix.loc("textures/gui/perks/wisptea.png");
    /**
     * Layer IDs used when the two render callbacks are registered.
     */
    private static final ResourceLocation PERK_LAYER_ID = PelvaRix.loc("perk_icons");
    private static final ResourceLocation HUD_LAYER_ID = PelvaRix.loc("zombies_hud");

    /**
     * State shared across frames. A null popupText means no popup is showing, and a
     * freaktofenUntilMs at or before the current time means the full-screen image is hidden.
     */
    private static String popupText;
    private static long popupStartTimeMs;
    private static long freaktofenUntilMs;

    private ZombieHUDOverlay() {
    }

    /**
     * Replaces any popup already showing and restarts its fade from full strength.
     */
    public static void showPointPopup(String text) {
        popupText = text;
        popupStartTimeMs = System.currentTimeMillis();
    }

    /**
     * Sets the deadline to 5 seconds from now; repeated calls restart the window rather than
     * adding time.
     */
    public static void showFreaktofenOverlay() {
        freaktofenUntilMs = System.currentTimeMillis() + FREAKTOFEN_DURATION_MS;
    }

    /**
     * Resets the popup and the full-screen image so neither shows on the next frame.
     */
    public static void clearTransientState() {
        popupText = null;
        popupStartTimeMs = 0L;
        freaktofenUntilMs = 0L;
    }

    /**
     * The perk layer sits below vanilla chat so chat draws over the icons, while the main HUD
     * layer draws above every other layer.
     */
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerBelow(VanillaGuiLayers.CHAT, PERK_LAYER_ID, ZombieHUDOverlay::renderPerkLayer);
        event.registerAboveAll(HUD_LAYER_ID, ZombieHUDOverlay::renderHudLayer);
    }

    /**
     * Draws nothing without a player or level, or while the GUI is hidden with F1.
     */
    private static void renderPerkLayer(GuiGraphics graphics, DeltaTracker partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.options.hideGui) {
            return;
        }

        renderPerkIcons(graphics, graphics.guiHeight());
    }

    /**
     * Draws the main HUD in a fixed order, so later elements paint over earlier ones and the
     * full-screen image at the end covers everything. Each box passed to renderWithHudLayout here
     * must match where the matching render method draws by default, because the layout transform
     * maps that default box to the configured spot.
     */
    private static void renderHudLayer(GuiGraphics graphics, DeltaTracker partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.options.hideGui) {
            return;
        }

        Font font = minecraft.font;
        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();

        List<ClientZombiesData.PlayerScore> scores = ClientZombiesData.getPlayerScores();

        // The scoreboard shows only during a game, while the player-list key is held, and when
        // there are scores. Its size is computed the same way renderScoreboard computes it, so the
        // layout box lines up with what gets drawn.
        if (ClientZombiesData.isGameInProgress()
                && minecraft.options.keyPlayerList.isDown()
                && !scores.isEmpty()) {
            int scoreboardRows = Math.min(SCOREBOARD_MAX_PLAYERS, scores.size());
            // The box is at most 358 wide and at least 24 pixels narrower than the screen. A
            // 300-wide screen gives 276, and the minimum is 1 on tiny screens.
            int scoreboardWidth = Math.min(SCOREBOARD_WIDTH, Math.max(1, screenWidth - 24));
            int scoreboardHeight = SCOREBOARD_TITLE_HEIGHT + SCOREBOARD_HEADER_HEIGHT + (scoreboardRows * SCOREBOARD_ROW_HEIGHT) + SCOREBOARD_BOTTOM_PADDING;
            int scoreboardX = (screenWidth - scoreboardWidth) / 2;
            int scoreboardY = (screenHeight - scoreboardHeight) / 2;
            renderWithHudLayout(graphics, ZombieHudLayout.Element.SCOREBOARD, screenWidth, screenHeight,
                    scoreboardX, scoreboardY, scoreboardWidth, scoreboardHeight,
                    () -> renderScoreboard(graphics, font, screenWidth, screenHeight));
        }

        renderGameState(graphics, font, screenWidth);

        renderPlayerPointsHud(graphics, font, screenWidth, screenHeight, scores);

        // The round box uses the same text and bottom-right position that renderRoundCounter draws
        // at.
        String roundText = "Round " + ClientZombiesData.getCurrentRound();
        int roundWidth = Math.max(1, font.width(roundText));
        int roundX = screenWidth - roundWidth - 10;
        int roundY = screenHeight - 25;
        renderWithHudLayout(graphics, ZombieHudLayout.Element.ROUND_COUNTER, screenWidth, screenHeight,
                roundX, roundY, roundWidth, font.lineHeight,
                () -> renderRoundCounter(graphics, font, screenWidth, screenHeight));

        // The counter's box is built even when renderZombieCounter draws nothing, so the layout
        // still has a size for it.
        String zombieCounterText = "Zombies Remaining: " + ClientZombiesData.getZombiesRemaining();
        renderWithHudLayout(graphics, ZombieHudLayout.Element.ZOMBIES_REMAINING, screenWidth, screenHeight,
                10, 10, Math.max(1, font.width(zombieCounterText)), font.lineHeight,
                () -> renderZombieCounter(graphics, font));

        List<PowerupTimerClientData.ActiveTimer> powerupTimers = PowerupTimerClientData.getActiveTimers();
        List<PowerupTimerClientData.ActiveInstant> instantPowerupIcons =
                PowerupTimerClientData.getActiveInstantIcons();
        // Counts at least one slot so the box is never empty. Three active icons give 3 × 22 + 2 ×
        // 4 = 74 pixels, right-aligned 8 pixels from the screen edge.
        int activePowerupCount = Math.max(1, powerupTimers.size() + instantPowerupIcons.size());
        int powerupWidth = activePowerupCount * POWERUP_ICON_SIZE
                + Math.max(0, activePowerupCount - 1) * POWERUP_ICON_SPACING;
        int powerupX = screenWidth - POWERUP_HUD_RIGHT_MARGIN - powerupWidth;
        renderWithHudLayout(graphics, ZombieHudLayout.Element.POWERUPS, screenWidth, screenHeight,
                powerupX, POWERUP_HUD_TOP, Math.max(1, powerupWidth),
                POWERUP_ICON_SIZE + POWERUP_TIMER_GAP + font.lineHeight,
                () -> renderPowerupTimers(graphics, font, screenWidth));

        // The field upgrade box is anchored from the bottom-right screen corner using its fixed
        // margins.
        int fieldUpgradeX = screenWidth - FIELD_UPGRADE_HUD_RIGHT_MARGIN - FIELD_UPGRADE_HUD_SIZE;
        int fieldUpgradeY = screenHeight - FIELD_UPGRADE_HUD_BOTTOM_MARGIN - FIELD_UPGRADE_HUD_SIZE;
        renderWithHudLayout(graphics, ZombieHudLayout.Element.FIELD_UPGRADE, screenWidth, screenHeight,
                fieldUpgradeX, fieldUpgradeY, FIELD_UPGRADE_HUD_SIZE, FIELD_UPGRADE_HUD_SIZE,
                () -> renderFieldUpgradeHud(graphics, fieldUpgradeX, fieldUpgradeY));

        // The recipe and scrap panels decide whether to show and make their own layout calls.
        renderBuildableRecipeHud(graphics, font, screenWidth);

        renderScrapTabHud(graphics, minecraft, font, screenHeight);

        // The fixed 112 × 26 box at (width - 117, height - 45) covers the offsets renderBowAmmoHud
        // draws at.
        renderWithHudLayout(graphics, ZombieHudLayout.Element.AMMO, screenWidth, screenHeight,
                screenWidth - 117, screenHeight - 45, 112, 26,
                () -> renderBowAmmoHud(graphics, minecraft, font, screenWidth, screenHeight));
        // Drawn at a fixed spot outside the layout system, so the layout scale, position and
        // opacity don't apply to it.
        renderMuleKickWeaponIndicator(graphics, minecraft, screenWidth, screenHeight);

        // With no popup the box is still given a width of 1 so the layout call has a valid size.
        int popupWidth = popupText == null ? 1 : Math.max(1, font.width(popupText));
        int popupX = (screenWidth - popupWidth) / 2;
        renderWithHudLayout(graphics, ZombieHudLayout.Element.POINT_POPUP, screenWidth, screenHeight,
                popupX, screenHeight - 60, popupWidth, font.lineHeight,
                () -> renderPointPopup(graphics, font, screenWidth, screenHeight));

        // The prompt box is one line tall, or line height + 12 when a second line exists. It is
        // centered horizontally and moved by the prompt's vertical offset from screen center.
        ZombieTargetHudResolver.TargetPrompt targetPrompt = ZombieTargetHudResolver.resolve(minecraft);
        int promptWidth = 1;
        int promptY = screenHeight / 2;
        int promptHeight = font.lineHeight;
        if (targetPrompt != null && targetPrompt.firstLine() != null) {
            promptWidth = Math.max(promptWidth, font.width(targetPrompt.firstLine()));
            if (targetPrompt.secondLine() != null) {
                promptWidth = Math.max(promptWidth, font.width(targetPrompt.secondLine()));
                promptHeight = font.lineHeight + 12;
            }
            promptY = (screenHeight / 2) + targetPrompt.verticalOffset();
        }
        int promptX = (screenWidth - promptWidth) / 2;
        renderWithHudLayout(graphics, ZombieHudLayout.Element.INTERACTION_PROMPT, screenWidth, screenHeight,
                promptX, promptY, promptWidth, promptHeight,
                () -> renderTargetPrompt(graphics, font, screenWidth, screenHeight, targetPrompt));
        renderFreaktofenOverlay(graphics, screenWidth, screenHeight);

        // Submits any batched geometry still pending at the end of the layer.
        graphics.flush();
    }


    /**
     * Draws one element at its configured spot. The renderer always draws at its default
     * coordinates, and the pose maps them: translate to the resolved corner, scale, then undo the
     * default corner. With legacyX 100, scale 1.5 and resolved x 40, a point at 100 lands on 40
     * and a point at 110 on 55. Hidden elements skip the renderer entirely. The resolved size, not
     * the nominal one, is what ZombieHudLayout uses to place the element.
     */
    private static void renderWithHudLayout(GuiGraphics graphics, ZombieHudLayout.Element element, int screenWidth,
                                            int screenHeight, int legacyX, int legacyY, int nominalWidth,
                                            int nominalHeight, Runnable renderer) {
        if (!ZombieHudLayout.isVisible(element)) {
            return;
        }

        float scale = ZombieHudLayout.getScale(element);
        // The size after scaling, used for placement: a nominal 112 at scale 0.75 becomes 84, with
        // a floor of 1.
        int renderedWidth = Math.max(1, Math.round(nominalWidth * scale));
        int renderedHeight = Math.max(1, Math.round(nominalHeight * scale));
        int x = ZombieHudLayout.usesCenterAnchor(element)
                ? ZombieHudLayout.resolveCenterAnchoredX(element, screenWidth, renderedWidth, legacyX)
                : ZombieHudLayout.resolveX(element, screenWidth, renderedWidth, legacyX);
        int y = ZombieHudLayout.usesCenterAnchor(element)
                ? ZombieHudLayout.resolveCenterAnchoredY(element, screenHeight, renderedHeight, legacyY)
                : ZombieHudLayout.resolveY(element, screenHeight, renderedHeight, legacyY);
        float opacity = ZombieHudLayout.getOpacity(element);

        // Flushing before changing the color keeps geometry batched by earlier elements from
        // taking on this element's opacity.
        graphics.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.setColor(1.0F, 1.0F, 1.0F, opacity);

        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.pose().translate(-legacyX, -legacyY, 0.0F);
        renderer.run();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Flushing before resetting the color makes the renderer's batched draws come out at this
        // element's opacity; resetting afterwards keeps that opacity from carrying into the next
        // element.
        graphics.flush();
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.pose().popPose();
        RenderSystem.disableBlend();
    }

    /**
     * Stretches the whole 180 × 268 image over the full screen, ignoring its aspect ratio, until
     * the deadline passes. A deadline of 0 never shows.
     */
    private static void renderFreaktofenOverlay(GuiGraphics graphics, int screenWidth, int screenHeight) {
        if (System.currentTimeMillis() >= freaktofenUntilMs) {
            return;
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.blit(
                FREAKTOFEN_TEXTURE,
                0,
                0,
                screenWidth,
                screenHeight,
                0.0F,
                0.0F,
                FREAKTOFEN_SOURCE_WIDTH,
                FREAKTOFEN_SOURCE_HEIGHT,
                FREAKTOFEN_SOURCE_WIDTH,
                FREAKTOFEN_SOURCE_HEIGHT
        );
        RenderSystem.disableBlend();
    }

    /**
     * Two paths share this method. During a running game that isn't over, and only if the local
     * player's profile name is on the scoreboard, bows, crossbows and melee weapons get a divider,
     * the item icon, ammo counters for ranged items, and upgrade markers. Outside that state only
     * the upgrade markers are drawn, and only when the weapon has a Pack-a-Punch level or an
     * alternate ammo type. Empty hands and items TaczCompatibility reports as guns draw nothing on
     * either path.
     */
    private static void renderBowAmmoHud(GuiGraphics graphics,
                                         Minecraft minecraft,
                                         Font font,
                                         int screenWidth,
                                         int screenHeight) {
        if (minecraft.player == null) {
            return;
        }

        ItemStack weapon = minecraft.player.getMainHandItem();

        if (ClientZombiesData.isGameInProgress() && !ClientZombiesData.isGameOver()) {
            String playerName = minecraft.player.getGameProfile().getName();
            // Null entries are skipped. Matching is by exact name, so a spectator not on the score
            // list sees no ammo HUD.
            boolean currentZombiesPlayer = ClientZombiesData.getPlayerScores().stream()
                    .anyMatch(score -> score != null && playerName.equals(score.playerName()));

            if (!currentZombiesPlayer) {
                return;
            }

            if (weapon.isEmpty() || TaczCompatibility.isTaczGun(weapon)) {
                return;
            }

            boolean ranged = weapon.getItem() instanceof ProjectileWeaponItem;
            boolean melee = ZombieWeaponAmmoManager.isMeleeWeapon(weapon);
            if (!ranged && !melee) {
                return;
            }

            graphics.fill(screenWidth - 75, screenHeight - 43, screenWidth - 74, screenHeight - 25, 0xFFFFFFFF);
            graphics.renderItem(weapon, screenWidth - 102, screenHeight - 45);

            if (ranged) {
                boolean creative = minecraft.player.getAbilities().instabuild;
                boolean crossbow = weapon.getItem() instanceof CrossbowItem;

                int current;
                int reserve;

                // Creative shows a loaded count of 1 (0 for an uncharged crossbow) and the maximum
                // reserve. A crossbow shows 1 when charged and its full ammo count as reserve. A
                // bow splits its ammo into 1 loaded plus the rest, so 20 arrows show "001" and
                // "0019", and 0 arrows show "000" in the out-of-ammo color.
                if (creative) {
                    current = crossbow && !CrossbowItem.isCharged(weapon) ? 0 : 1;
                    reserve = BOW_HUD_MAX_DISPLAY_AMMO;
                } else if (crossbow) {
                    current = CrossbowItem.isCharged(weapon) ? 1 : 0;
                    reserve = getVanillaRangedHudAmmo(minecraft, weapon);
                } else {
                    int totalAmmo = getVanillaRangedHudAmmo(minecraft, weapon);
                    current = totalAmmo > 0 ? 1 : 0;
                    reserve = Math.max(0, totalAmmo - current);
                }

                // While the infinite-ammo timer runs, both fields show ∞ and the loaded count uses
                // the normal color.
                boolean infiniteAmmo = PowerupTimerClientData.isActive(PowerupTimerClientData.TimerType.INFINITE_AMMO);
                String currentText = infiniteAmmo ? "∞" : BOW_CURRENT_AMMO_FORMAT.format(current);
                String reserveText = infiniteAmmo ? "∞" : BOW_RESERVE_AMMO_FORMAT.format(reserve);
                int currentColor = infiniteAmmo ? 0xFFFFFF : (current <= 0 ? 0xFF5555 : 0xFFFFFF);

                // Positions are divided by the scale factor so that after scaling they land back
                // near the unscaled spot; integer truncation can move them by about a pixel. The
                // reserve starts 2 pixels after the scaled width of the loaded text.
                graphics.pose().pushPose();
                graphics.pose().scale(1.5F, 1.5F, 1.0F);
                graphics.drawString(font, currentText, (int) ((screenWidth - 70) / 1.5F), (int) ((screenHeight - 43) / 1.5F), currentColor, false);
                graphics.pose().popPose();

                graphics.pose().pushPose();
                graphics.pose().scale(0.8F, 0.8F, 1.0F);
                graphics.drawString(font, reserveText, (int) ((screenWidth - 68 + font.width(currentText) * 1.5F) / 0.8F), (int) ((screenHeight - 43) / 0.8F), 0x55FFFF, false);
                graphics.pose().popPose();
            }

            renderVanillaWeaponUpgradeHud(graphics, font, weapon, screenWidth, screenHeight);
            return;
        }

        if (weapon.isEmpty() || TaczCompatibility.isTaczGun(weapon)) {
            return;
        }

        if (!(weapon.getItem() instanceof ProjectileWeaponItem) && !ZombieWeaponAmmoManager.isMeleeWeapon(weapon)) {
            return;
        }

        if (TwoByTwoModelBlock.getPackAPunchLevel(weapon) <= 0
                && TwoByTwoModelBlock.getAlternateAmmoType(weapon) == null) {
            return;
        }

        renderVanillaWeaponUpgradeHud(graphics, font, weapon, screenWidth, screenHeight);
    }

    /**
     * Uses the managed reserve, clamped to 0..9999, whenever ZombieWeaponAmmoManager reports a
     * positive maximum for the weapon. Otherwise it sums arrow stacks over every slot the
     * inventory reports and returns the display maximum as soon as the count reaches it. Without a
     * player it returns 0.
     */
    private static int getVanillaRangedHudAmmo(Minecraft minecraft, ItemStack weapon) {
        int maxManagedReserve = ZombieWeaponAmmoManager.getMaximumReserve(weapon);
        if (maxManagedReserve > 0) {
            return Math.min(BOW_HUD_MAX_DISPLAY_AMMO, Math.max(0, ZombieWeaponAmmoManager.getReserve(weapon)));
        }

        if (minecraft.player == null) {
            return 0;
        }

        int arrows = 0;
        for (int slot = 0; slot < minecraft.player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = minecraft.player.getInventory().getItem(slot);
            if (!stack.isEmpty() && stack.getItem() instanceof ArrowItem) {
                arrows += stack.getCount();
                if (arrows >= BOW_HUD_MAX_DISPLAY_AMMO) {
                    return BOW_HUD_MAX_DISPLAY_AMMO;
                }
            }
        }

        return Math.max(0, arrows);
    }

    /**
     * Levels 1 to 3 get a Roman numeral right-aligned 8 pixels from the screen edge; higher levels
     * get no label. An alternate ammo type adds a 12 × 12 icon drawn from a 100 × 100 texture.
     */
    private static void renderVanillaWeaponUpgradeHud(GuiGraphics graphics,
                                                      Font font,
                                                      ItemStack weapon,
                                                      int screenWidth,
                                                      int screenHeight) {
        int packLevel = TwoByTwoModelBlock.getPackAPunchLevel(weapon);
        if (packLevel > 0) {
            String label = switch (packLevel) {
                case 1 -> "I";
                case 2 -> "II";
                case 3 -> "III";
                default -> "";
            };
            if (!label.isEmpty()) {
                graphics.drawString(font, label, screenWidth - 8 - font.width(label), screenHeight - 44, 0xFFFFFFFF, true);
            }
        }

        ResourceLocation aatTexture = vanillaWeaponAatTexture(TwoByTwoModelBlock.getAlternateAmmoType(weapon));
        if (aatTexture != null) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            graphics.blit(aatTexture, screenWidth - 19, screenHeight - 33, 12, 12, 0.0F, 0.0F, 100, 100, 100, 100);
        }
    }

    /**
     * Builds the icon path from the ammo type; the switch covers every constant, and null means no
     * icon.
     */
    private static ResourceLocation vanillaWeaponAatTexture(TwoByTwoModelBlock.AlternateAmmoType aat) {
        if (aat == null) {
            return null;
        }
        String name = switch (aat) {
            case DEAD_WIRE -> "deadwire";
            case BLAST_FURNACE -> "blastfurnace";
            case FIREWORKS -> "fireworks";
            case TURNED -> "turned";
            case CRYO_FREEZE -> "cryofreeze";
            case LIGHT_MEND -> "lightmend";
        };
        return PelvaRix.loc("textures/gui/aat/" + name + ".png");
    }

    /**
     * Shows a 15-pixel Mule Kick icon above and to the left of the ammo area when the held item is
     * flagged as a Mule Kick weapon. It uses the same running-game and scoreboard-membership
     * checks as the ammo HUD.
     */
    private static void renderMuleKickWeaponIndicator(GuiGraphics graphics,
                                                      Minecraft minecraft,
                                                      int screenWidth,
                                                      int screenHeight) {
        if (!ClientZombiesData.isGameInProgress() || ClientZombiesData.isGameOver() || minecraft.player == null) {
            return;
        }

        String playerName = minecraft.player.getGameProfile().getName();
        boolean currentZombiesPlayer = ClientZombiesData.getPlayerScores().stream()
                .anyMatch(score -> score != null && playerName.equals(score.playerName()));
        if (!currentZombiesPlayer) {
            return;
        }

        ItemStack weapon = minecraft.player.getMainHandItem();
        if (weapon.isEmpty() || !ZombieWeaponAmmoManager.isMuleKickWeapon(weapon)) {
            return;
        }

        int iconSize = 15;
        int iconX = screenWidth - 123;
        int iconY = screenHeight - 57;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blit(MULE_KICK_TEXTURE, iconX, iconY, iconSize, iconSize, 0.0F, 0.0F, PERK_TEXTURE_SIZE, PERK_TEXTURE_SIZE, PERK_TEXTURE_SIZE, PERK_TEXTURE_SIZE);
        RenderSystem.disableBlend();
    }


    /**
     * Recomputes the same box as renderHudLayer, then draws the title shards with the map name,
     * one header shard per column, and one row per player up to the 16-row cap; players past the
     * cap are not drawn. A null score still uses its row slot, so it leaves a blank gap.
     */
    private static void renderScoreboard(GuiGraphics graphics, Font font, int screenWidth, int screenHeight) {
        List<ClientZombiesData.PlayerScore> scores = ClientZombiesData.getPlayerScores();
        if (scores.isEmpty()) {
            return;
        }

        int renderedScoreboardPlayers = Math.min(SCOREBOARD_MAX_PLAYERS, scores.size());
        int boxWidth = Math.min(SCOREBOARD_WIDTH, Math.max(1, screenWidth - 24));
        int boxHeight = SCOREBOARD_TITLE_HEIGHT + SCOREBOARD_HEADER_HEIGHT
                + (renderedScoreboardPlayers * SCOREBOARD_ROW_HEIGHT)
                + SCOREBOARD_BOTTOM_PADDING;

        int boxX = (screenWidth - boxWidth) / 2;
        int boxY = (screenHeight - boxHeight) / 2;

        int[] colWidths = scoreboardColumnWidths(boxWidth);
        int shardGap = SCOREBOARD_COLUMN_GAP;
        int contentX = boxX + SCOREBOARD_SIDE_PADDING;

        // TITLE SHARDS WITH MAP NAME
        drawScoreboardShard(graphics, boxX + 7, boxY, boxWidth - 18, 15, 7, 0xD20D5F35); // outer shard
        // An inner plate inset from the outer shard holds the map name text.
        drawScoreboardShard(graphics, boxX + 18, boxY + 1, Math.max(1, boxWidth - 42), 13, 5, 0xAA151B20); // name plate
        graphics.drawString(font, formatScoreboardMapName(ClientZombiesData.getMapName()), boxX + 22, boxY + 4, 0xFFF0F0F0, true);

        // HEADER SHARDS
        int headerY = boxY + SCOREBOARD_TITLE_HEIGHT + 2;
        String[] headers = SCOREBOARD_HEADERS;
        int[] headerColors = SCOREBOARD_SHARD_COLORS;
        int x = contentX;

        for (int col = 0; col < colWidths.length; col++) {
            int width = colWidths[col];
            int headerBoxY = headerY;
            int headerBoxHeight = SCOREBOARD_HEADER_HEIGHT - 1;
            // Even header columns use a cut of 3 and odd ones 4, so neighbouring shards slant by
            // different amounts.
            int headerCut = col % 2 == 0 ? 3 : 4;

            drawScoreboardShard(
                    graphics,
                    x,
                    headerBoxY,
                    width,
                    headerBoxHeight,
                    headerCut,
                    headerColors[col]
            );

            drawScoreboardHeader(graphics, font, headers[col], col, x, width, headerBoxY);

            x += width + shardGap;
        }

        // Rows start 2 pixels below the header row.
        int rowY = headerY + SCOREBOARD_HEADER_HEIGHT + 2;

        for (int i = 0; i < renderedScoreboardPlayers; i++) {
            ClientZombiesData.PlayerScore score = scores.get(i);
            if (score == null) {
                continue;
            }

            int y = rowY + (i * SCOREBOARD_ROW_HEIGHT);
            String name = score.playerName() == null ? "Unknown" : score.playerName();
            // Long names are trimmed to fit the Name column less 8 pixels. floorMod keeps negative
            // color indexes in range, so -1 uses the last color.
            name = font.plainSubstrByWidth(name, Math.max(1, colWidths[0] - 8));
            int nameColor = PLAYER_COLORS[Math.floorMod(score.colorIndex(), PLAYER_COLORS.length)];

            // Value order matches headers 1 to 5, so column col reads values[col - 1].
            String[] values = {
                    Long.toString(score.cumulativePoints()),
                    Integer.toString(score.kills()),
                    Integer.toString(score.downs()),
                    Integer.toString(score.revives()),
                    Integer.toString(score.headshots())
            };

            int rowX = contentX;

            for (int col = 0; col < colWidths.length; col++) {
                int width = colWidths[col];
                int rowBoxY = y;
                int rowBoxHeight = SCOREBOARD_ROW_HEIGHT - 2;
                // Cuts alternate like a checkerboard across row and column.
                int rowCut = (i + col) % 2 == 0 ? 3 : 4;
                int shardColor = scoreboardRowShardColor(i, col);

                drawScoreboardShard(
                        graphics,
                        rowX,
                        rowBoxY,
                        width,
                        rowBoxHeight,
                        rowCut,
                        shardColor
                );

                if (col == 0) {
                    graphics.drawString(font, name, rowX + 5, y + 2, nameColor, true);
                } else {
                    String value = values[col - 1];
                    int valueWidth = font.width(value);
                    // Values are centered in their column; the Score column uses its own color.
                    int centeredValueX = rowX + ((width - valueWidth) / 2);
                    int valueColor = col == 1 ? 0xFFFFD45A : 0xFFE7E9EA;
                    graphics.drawString(font, value, centeredValueX, y + 2, valueColor, true);
                }

                rowX += width + shardGap;
            }
        }
    }

    /**
     * Turns underscores and hyphens into spaces, splits on runs of whitespace, uppercases each
     * word and joins them with single spaces, so "dead_end-map" becomes "DEAD END MAP". Null,
     * blank, or input made only of separators such as "__" falls back to "ZOMBIES".
     */
    private static String formatScoreboardMapName(String rawMapName) {
        if (rawMapName == null || rawMapName.isBlank()) {
            return "ZOMBIES";
        }

        String normalized = rawMapName.replace('_', ' ').replace('-', ' ').trim();
        String[] parts = normalized.split("\\s+");
        StringBuilder builder = new StringBuilder();

        for (String part : parts) {
            if (part == null || part.isBlank()) {
                continue;
            }

            if (builder.length() > 0) {
                builder.append(' ');
            }

            builder.append(part.toUpperCase(Locale.ROOT));
        }

        return builder.length() == 0 ? "ZOMBIES" : builder.toString();
    }

    /**
     * Four ARGB player colors, picked by floorMod of a color index, so index 5 uses the second
     * entry.
     */
    private static final int[] PLAYER_COLORS = {
            0xFFFF5555,
            0xFF5555FF,
            0xFF55FF55,
            0xFFFFFFFF
    };

    /**
     * Looks for the self-revive item in every inventory slot first, then in the stack held on the
     * cursor of the open menu.
     */
    private static boolean hasLocalSelfReviveKit(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null) {
            return false;
        }

        for (int slot = 0; slot < minecraft.player.getInventory().getContainerSize(); slot++) {
            if (minecraft.player.getInventory().getItem(slot).is(ZombieModelRegistries.SELFRVIVE_ITEM.get())) {
                return true;
            }
        }

        ItemStack cursorItem = minecraft.player.containerMenu.getCarried();
        return cursorItem != null
                && !cursorItem.isEmpty()
                && cursorItem.is(ZombieModelRegistries.SELFRVIVE_ITEM.get());
    }

    /**
     * Measures the widest name and points text first, then draws a right-anchored box with names
     * left-aligned and points right-aligned through the layout. It shows each player's current
     * points, colored by ClientZombiesData.getPlayerColorIndex for that name. Null entries still
     * take a row, so they leave a gap, and a list of only nulls draws nothing.
     */
    private static void renderPlayerPointsHud(GuiGraphics graphics,
                                              Font font,
                                              int screenWidth,
                                              int screenHeight,
                                              List<ClientZombiesData.PlayerScore> scores) {
        if (scores == null || scores.isEmpty()) {
            return;
        }

        final int rightMargin = 10;
        final int lineHeight = 12;
        // Centers the list vertically: four players give a first row at screenHeight / 2 - 24.
        final int y0 = screenHeight / 2 - (scores.size() * lineHeight / 2);
        final int padding = 3;
        final int columnGap = 5;

        int maxNameWidth = 0;
        int maxPointsWidth = 0;

        for (ClientZombiesData.PlayerScore score : scores) {
            if (score == null) {
                continue;
            }

            String name = safePlayerName(score) + ":";
            String points = Integer.toString(score.points());
            maxNameWidth = Math.max(maxNameWidth, font.width(name));
            maxPointsWidth = Math.max(maxPointsWidth, font.width(points));
        }

        if (maxNameWidth <= 0 && maxPointsWidth <= 0) {
            return;
        }

        int contentWidth = maxNameWidth + columnGap + maxPointsWidth;

        // The box's right edge sits at the screen edge minus the margin, plus the padding.
        int right = screenWidth - rightMargin + padding;
        int left = right - contentWidth - (padding * 2);
        int top = y0 - padding;
        // Cuts the spare line spacing below the last row. With a 9-pixel font and four rows,
        // bottom is y0 + 48 + 3 - 3.
        int bottom = y0 + (scores.size() * lineHeight) + padding - (lineHeight - font.lineHeight);
        int nominalWidth = Math.max(1, right - left);
        int nominalHeight = Math.max(1, bottom - top);

        renderWithHudLayout(graphics, ZombieHudLayout.Element.PLAYER_POINTS, screenWidth, screenHeight,
                left, top, nominalWidth, nominalHeight, () -> {
                    graphics.fill(left, top, right, bottom, 0x99000000);

                    for (int i = 0; i < scores.size(); i++) {
                        ClientZombiesData.PlayerScore score = scores.get(i);
                        if (score == null) {
                            continue;
                        }

                        String name = safePlayerName(score) + ":";
                        String points = Integer.toString(score.points());
                        int colorIndex = ClientZombiesData.getPlayerColorIndex(score.playerName());
                        int color = PLAYER_COLORS[Math.floorMod(colorIndex, PLAYER_COLORS.length)];

                        int nameX = left + padding;
                        int pointsX = right - padding - font.width(points);
                        int rowY = y0 + (i * lineHeight);

                        graphics.drawString(font, name, nameX, rowY, color, true);
                        graphics.drawString(font, points, pointsX, rowY, color, true);
                    }
                });
    }

    /**
     * After game over, shows a countdown of whole seconds left, clamped at 0: a 10-second total
     * with 3.7 seconds elapsed shows 7s. While downed, the prompt to use the kit appears only if
     * the player holds a self-revive kit and is not solo with Quick Revive; otherwise the
     * wait-for-teammate message shows.
     */
    private static void renderGameState(GuiGraphics graphics, Font font, int screenWidth) {
        if (ClientZombiesData.isGameOver()) {
            String gameOver = "GAME OVER";
            graphics.drawString(font, gameOver, (screenWidth - font.width(gameOver)) / 2, 40, 0xFFFF5555, true);

            long elapsed = System.currentTimeMillis() - ClientZombiesData.getGameOverStartTimeMs();
            long remaining = Math.max(0L, ClientZombiesData.getGameOverTotalSeconds() - (elapsed / 1000L));

            String returning = "Returning in " + remaining + "s";
            graphics.drawString(font, returning, (screenWidth - font.width(returning)) / 2, 52, 0xFFFFFFFF, true);
            return;
        }

        if (ClientZombiesData.isDowned()) {
            Minecraft minecraft = Minecraft.getInstance();
            boolean selfReviveReady = minecraft.player != null && hasLocalSelfReviveKit(minecraft);
            // Solo means at most one scoreboard entry. Perk names are normalized like
            // textureForPerkName, so "Quick-Revive" matches.
            boolean soloQuickReviveReady = minecraft.player != null
                    && ClientZombiesData.getPlayerScores().size() <= 1
                    && ClientZombiesData.getPerkNames().stream().anyMatch(name -> {
                if (name == null) {
                    return false;
                }

                String normalized = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
                return normalized.startsWith("quickrevive");
            });
            String text = selfReviveReady && !soloQuickReviveReady
                    ? "Hold " + GobblegumClientHandler.getInteractKeyMessage().getString() + " to use Self Revive Kit"
                    : "you are downed, wait for a teammate to revive you";
            graphics.drawString(font, text, (screenWidth - font.width(text)) / 2, 40, selfReviveReady && !soloQuickReviveReady ? 0xFFFFFF55 : 0xFFFF5555, true);
        }
    }

    /**
     * Falls back to "Player" for a null entry or a null or blank name.
     */
    private static String safePlayerName(ClientZombiesData.PlayerScore score) {
        if (score == null || score.playerName() == null || score.playerName().isBlank()) {
            return "Player";
        }

        return score.playerName();
    }

    /**
     * Draws only during a game with a positive round number. Alpha comes from the time since the
     * round changed over a 2-second window and moves toward finalAlpha. It is floored at 4 because
     * the vanilla font renderer draws colors with very small alpha as fully opaque.
     */
    private static void renderRoundCounter(GuiGraphics graphics, Font font, int screenWidth, int screenHeight) {
        if (!ClientZombiesData.isGameInProgress() || ClientZombiesData.getCurrentRound() <= 0) {
            return;
        }

        long elapsed = System.currentTimeMillis() - ClientZombiesData.getRoundChangedAtMs();
        long fadeTime = 2_000L;

        int finalAlpha = 255;
        int alpha;
        if (elapsed >= fadeTime) {
            alpha = finalAlpha;
        } else {
            float progress = (float) elapsed / (float) fadeTime;
            alpha = Math.max(4, (int) (255.0F - ((255 - finalAlpha) * progress)));
        }

        String roundText = "Round " + ClientZombiesData.getCurrentRound();
        int color = (alpha << 24) | 0x00FFFFFF;

        graphics.drawString(font, roundText, screenWidth - font.width(roundText) - 10, screenHeight - 25, color, true);
    }

    /**
     * Shown while ZombieRoundManager reports an active round or while the remaining count is
     * positive.
     */
    private static void renderZombieCounter(GuiGraphics graphics, Font font) {
        if (!ZombieRoundManager.isRoundActive() && ClientZombiesData.getZombiesRemaining() <= 0) {
            return;
        }

        graphics.drawString(font, "Zombies Remaining: " + ClientZombiesData.getZombiesRemaining(), 10, 10, 0xFFFF3333, true);
    }

    /**
     * Shows the local player's scrap while the player-list key is held during a game with no
     * screen open. By default it sits just above the perk grid, sized with five icons per row.
     * Seven recognized perks make 2 rows of 22 + 22 + 2 = 46 pixels, so with a 9-pixel font the
     * text starts at screenHeight - 63, never above y = 4.
     */
    private static void renderScrapTabHud(GuiGraphics graphics,
                                          Minecraft minecraft,
                                          Font font,
                                          int screenHeight) {
        if (!ClientZombiesData.isGameInProgress()) {
            return;
        }

        if (minecraft.player == null || minecraft.screen != null) {
            return;
        }

        if (!minecraft.options.keyPlayerList.isDown()) {
            return;
        }

        String playerName = minecraft.player.getGameProfile().getName();
        ClientZombiesData.PlayerScore self = ClientZombiesData.getPlayerScores().stream()
                .filter(score -> score != null && playerName.equals(score.playerName()))
                .findFirst()
                .orElse(null);

        if (self == null) {
            return;
        }

        int scrap = self.scrap();

        int activePerkIcons = 0;
        for (String perkName : ClientZombiesData.getPerkNames()) {
            if (textureForPerkName(perkName) != null) {
                activePerkIcons++;
            }
        }

        int totalPerkRows = activePerkIcons <= 0
                ? 0
                : (activePerkIcons + PERKS_PER_ROW - 1) / PERKS_PER_ROW;
        int perkSlotsHeight = totalPerkRows * PERK_ICON_SIZE
                + Math.max(0, totalPerkRows - 1) * PERK_ICON_SPACING;

        int legacyX = PERK_HUD_LEFT;
        int legacyY = Math.max(PERK_HUD_LEFT, screenHeight - PERK_HUD_BOTTOM_MARGIN - perkSlotsHeight - font.lineHeight - 4);
        String scrapText = "Scrap: " + scrap;
        renderWithHudLayout(graphics, ZombieHudLayout.Element.TAB_SCRAP, graphics.guiWidth(), screenHeight,
                legacyX, legacyY, Math.max(1, font.width(scrapText)), font.lineHeight,
                () -> graphics.drawString(font, scrapText, legacyX, legacyY, 0xFFFFD36A, true));
    }

    /**
     * Lists up to two recipes, each as a title plus three part icons, in a panel near the top
     * right. Its height is 7 + rows × (line height + 3 + 24) + gaps × 5 + 7, which is 91 for two
     * rows with a 9-pixel font.
     */
    private static void renderBuildableRecipeHud(GuiGraphics graphics, Font font, int screenWidth) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!ClientZombiesData.isGameInProgress() || minecraft.screen != null || !minecraft.options.keyPlayerList.isDown()) {
            return;
        }

        boolean showZombieShield = ClientZombiesData.isZombieShieldRecipeAvailable();
        boolean showTrampleSteam = ClientZombiesData.isTrampleSteamRecipeAvailable();
        if (!showZombieShield && !showTrampleSteam) {
            return;
        }

        int rowCount = (showZombieShield ? 1 : 0) + (showTrampleSteam ? 1 : 0);
        int rowHeight = font.lineHeight + 3 + RECIPE_ICON_SIZE;
        int panelHeight = RECIPE_PANEL_PADDING + (rowCount * rowHeight) + Math.max(0, rowCount - 1) * RECIPE_ROW_GAP + RECIPE_PANEL_PADDING;
        int panelX = screenWidth - RECIPE_HUD_RIGHT_MARGIN - RECIPE_PANEL_WIDTH;
        int panelY = RECIPE_HUD_TOP;
        float opacity = ZombieHudLayout.getOpacity(ZombieHudLayout.Element.TAB_BUILDABLE_RECIPES);

        renderWithHudLayout(graphics, ZombieHudLayout.Element.TAB_BUILDABLE_RECIPES, screenWidth, graphics.guiHeight(),
                panelX, panelY, RECIPE_PANEL_WIDTH, panelHeight, () -> {
                    // The background is drawn at full tint with the opacity baked into its own
                    // alpha, so it isn't faded twice. The tint is then set to the element opacity
                    // for the text and icons that follow.
                    graphics.flush();
                    graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                    graphics.fill(panelX, panelY, panelX + RECIPE_PANEL_WIDTH, panelY + panelHeight,
                            colorWithOpacity(0x99707070, opacity));
                    graphics.flush();
                    RenderSystem.enableBlend();
                    RenderSystem.defaultBlendFunc();

                    graphics.setColor(1.0F, 1.0F, 1.0F, opacity);
                    int rowY = panelY + RECIPE_PANEL_PADDING;
                    if (showZombieShield) {
                        renderRecipeRow(graphics, font, panelX, rowY, "Zombie Shield", ClientZombiesData.isZombieShieldBuilt(),
                                "SHIELD_CELL_BARS", BLACK_CELL_BARS_ICON, CELL_BARS_ICON,
                                "SHIELD_TROLLEY", BLACK_TROLLEY_ICON, TROLLEY_ICON,
                                "SHIELD_CLAMP", BLACK_CLAMP_ICON, CLAMP_ICON, opacity);
                        rowY += rowHeight + RECIPE_ROW_GAP;
                    }
                    if (showTrampleSteam) {
                        renderTrampleSteamRecipeRow(graphics, font, panelX, rowY, opacity);
                    }
                    RenderSystem.disableBlend();
                });
    }

    /**
     * Same three-part row as the shield, keyed by the trample part names.
     */
    private static void renderTrampleSteamRecipeRow(GuiGraphics graphics, Font font, int panelX, int rowY, float opacity) {
        renderRecipeRow(graphics, font, panelX, rowY, "Trample Steam", ClientZombiesData.isTrampleSteamBuilt(),
                "TRAMPLE_FLOOR", BLACK_TRAMPLE_FLOOR_ICON, TRAMPLE_FLOOR_ICON,
                "TRAMPLE_ENGINE", BLACK_TRAMPLE_ENGINE_ICON, TRAMPLE_ENGINE_ICON,
                "TRAMPLE_LAUNCHER", BLACK_TRAMPLE_LAUNCHER_ICON, TRAMPLE_LAUNCHER_ICON, opacity);
    }

    /**
     * Centers the title, then three icons with two gaps: 3 × 24 + 2 × 8 = 88 pixels, starting (104
     * - 88) / 2 = 8 pixels into the panel. An icon shows in color once its part is collected or
     * the buildable is built.
     */
    private static void renderRecipeRow(GuiGraphics graphics,
                                        Font font,
                                        int panelX,
                                        int rowY,
                                        String title,
                                        boolean buildableBuilt,
                                        String part1,
                                        ResourceLocation black1,
                                        ResourceLocation color1,
                                        String part2,
                                        ResourceLocation black2,
                                        ResourceLocation color2,
                                        String part3,
                                        ResourceLocation black3,
                                        ResourceLocation color3,
                                        float opacity) {
        drawHudTextWithOpacity(graphics, font, title, panelX + (RECIPE_PANEL_WIDTH - font.width(title)) / 2, rowY, 0xFFFFFFFF, true, opacity);

        // Three icons with two gaps, centered in the panel.
        int iconsWidth = RECIPE_ICON_SIZE * 3 + RECIPE_ICON_GAP * 2;
        int iconX = panelX + (RECIPE_PANEL_WIDTH - iconsWidth) / 2;
        int iconY = rowY + font.lineHeight + 3;
        renderRecipeIcon(graphics, iconX, iconY, buildableBuilt || ClientZombiesData.hasBuildablePart(part1), black1, color1, opacity);
        iconX += RECIPE_ICON_SIZE + RECIPE_ICON_GAP;
        renderRecipeIcon(graphics, iconX, iconY, buildableBuilt || ClientZombiesData.hasBuildablePart(part2), black2, color2, opacity);
        iconX += RECIPE_ICON_SIZE + RECIPE_ICON_GAP;
        renderRecipeIcon(graphics, iconX, iconY, buildableBuilt || ClientZombiesData.hasBuildablePart(part3), black3, color3, opacity);
    }

    /**
     * The collected flag picks the color or the black texture; each is drawn from a 16 × 16 source
     * scaled to 24.
     */
    private static void renderRecipeIcon(GuiGraphics graphics,
                                         int x,
                                         int y,
                                         boolean collected,
                                         ResourceLocation blackTexture,
                                         ResourceLocation colorTexture,
                                         float opacity) {
        ResourceLocation texture = collected ? colorTexture : blackTexture;
        blitWithOpacity(graphics, texture, x, y, RECIPE_ICON_SIZE, RECIPE_ICON_SIZE, 16, 16, opacity);
    }

    /**
     * Returns false at the first texture the resource manager doesn't have, and true otherwise,
     * including when no textures are passed.
     */
    private static boolean hasAllRecipeTextures(Minecraft minecraft, ResourceLocation... textures) {
        for (ResourceLocation texture : textures) {
            if (minecraft.getResourceManager().getResource(texture).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Places the icons itself rather than going through renderWithHudLayout: it translates to the
     * resolved corner, scales, and draws from (0, 0). Unrecognized perk names are dropped before
     * layout, so they leave no gap. The column count is the configured one, capped by the icon
     * count. Seven icons with five columns take 2 rows, 5 × 22 + 4 × 2 = 118 wide and 46 tall; by
     * default the grid sits 4 pixels from the left and bottom.
     */
    private static void renderPerkIcons(GuiGraphics graphics, int screenHeight) {
        if (!ZombieHudLayout.isVisible(ZombieHudLayout.Element.PERKS)) {
            return;
        }

        List<String> perkNames = ClientZombiesData.getPerkNames();
        if (perkNames.isEmpty()) {
            return;
        }

        List<ResourceLocation> renderedPerkTextures = new ArrayList<>();
        for (String perkName : perkNames) {
            ResourceLocation texture = textureForPerkName(perkName);
            if (texture != null) {
                renderedPerkTextures.add(texture);
            }
        }

        int renderedCount = renderedPerkTextures.size();
        if (renderedCount <= 0) {
            return;
        }

        int columns = Math.max(1, Math.min(renderedCount, ZombieHudLayout.getPerkColumns()));
        int rows = (renderedCount + columns - 1) / columns;
        int nativeWidth = columns * PERK_ICON_SIZE + Math.max(0, columns - 1) * PERK_ICON_SPACING;
        int nativeHeight = rows * PERK_ICON_SIZE + Math.max(0, rows - 1) * PERK_ICON_SPACING;
        float scale = ZombieHudLayout.getScale(ZombieHudLayout.Element.PERKS);
        int scaledWidth = Math.max(1, Math.round(nativeWidth * scale));
        int scaledHeight = Math.max(1, Math.round(nativeHeight * scale));
        int screenWidth = graphics.guiWidth();
        int legacyPerkX = PERK_HUD_LEFT;
        int legacyPerkY = screenHeight - PERK_HUD_BOTTOM_MARGIN - nativeHeight;
        int perkX = ZombieHudLayout.resolveX(ZombieHudLayout.Element.PERKS, screenWidth, scaledWidth, legacyPerkX);
        int perkY = ZombieHudLayout.resolveY(ZombieHudLayout.Element.PERKS, screenHeight, scaledHeight, legacyPerkY);

        graphics.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        float opacity = ZombieHudLayout.getOpacity(ZombieHudLayout.Element.PERKS);
        graphics.pose().pushPose();
        graphics.pose().translate(perkX, perkY, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.setColor(1.0F, 1.0F, 1.0F, opacity);

        for (int i = 0; i < renderedPerkTextures.size(); i++) {
            int column = i % columns;
            int row = i / columns;
            int x = column * (PERK_ICON_SIZE + PERK_ICON_SPACING);
            int y = row * (PERK_ICON_SIZE + PERK_ICON_SPACING);

            graphics.blit(
                    renderedPerkTextures.get(i),
                    x,
                    y,
                    PERK_ICON_SIZE,
                    PERK_ICON_SIZE,
                    0.0F,
                    0.0F,
                    PERK_TEXTURE_SIZE,
                    PERK_TEXTURE_SIZE,
                    PERK_TEXTURE_SIZE,
                    PERK_TEXTURE_SIZE
            );
        }

        // Pop, flush, and reset the tint so the next layer is drawn without this grid's transform
        // or opacity.
        graphics.pose().popPose();
        graphics.flush();
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    /**
     * Lowercases the name and strips everything but letters and digits, so "Stamin-Up" becomes
     * "staminup" and "PhD Flopper" becomes "phdflopper". The first matching prefix wins. Widow's
     * Wine returns a texture only when the resource exists, so otherwise it gets no icon and no
     * slot.
     */
    private static ResourceLocation textureForPerkName(String perkName) {
        if (perkName == null || perkName.isBlank()) {
            return null;
        }

        String normalized = perkName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (normalized.startsWith("bloodwolfbite")) {
            return BLOOD_WOLF_BITE_TEXTURE;
        }
        if (normalized.startsWith("deadshot")) {
            return DEADSHOT_TEXTURE;
        }
        if (normalized.startsWith("elementalpop")) {
            return ELEMENTAL_POP_TEXTURE;
        }
        if (normalized.startsWith("juggernog")) {
            return JUGGERNOG_TEXTURE;
        }
        if (normalized.startsWith("meleemacchiato")) {
            return MELEE_MACCHIATO_TEXTURE;
        }
        if (normalized.startsWith("mulekick")) {
            return MULE_KICK_TEXTURE;
        }
        if (normalized.startsWith("phd")) {
            return PHD_TEXTURE;
        }
        if (normalized.startsWith("quickrevive")) {
            return QUICK_REVIVE_TEXTURE;
        }
        if (normalized.startsWith("speedcola")) {
            return SPEED_COLA_TEXTURE;
        }
        if (normalized.startsWith("staminup")) {
            return STAMIN_UP_TEXTURE;
        }
        if (normalized.startsWith("vultureaid")) {
            return VULTURE_AID_TEXTURE;
        }
        if (normalized.startsWith("doubletap")) {
            return DOUBLE_TAP_TEXTURE;
        }
        if (normalized.startsWith("electriccherry")) {
            return ELECTRIC_CHERRY_TEXTURE;
        }
        if (normalized.startsWith("wisptea")) {
            return WISP_TEA_TEXTURE;
        }
        if (normalized.startsWith("widowswine")) {
            return Minecraft.getInstance().getResourceManager().getResource(WIDOWS_WINE_TEXTURE).isPresent()
                    ? WIDOWS_WINE_TEXTURE
                    : null;
        }

        return null;
    }

    /**
     * Draws nothing outside a running game. Otherwise it draws the charge ring and then the
     * selected upgrade's icon centered inside it.
     */
    private static void renderFieldUpgradeHud(GuiGraphics graphics, int boxX, int boxY) {
        if (!ClientZombiesData.isGameInProgress() || ClientZombiesData.isGameOver()) {
            return;
        }

        drawFieldUpgradeChargeRing(graphics, boxX, boxY, FIELD_UPGRADE_HUD_SIZE,
                FieldUpgradeClientData.getRawChargeFraction(),
                FieldUpgradeClientData.getActiveDurationFraction(),
                FieldUpgradeClientData.getBankedCharges(),
                FieldUpgradeClientData.getMaxCharges());
        FieldUpgradeManager.FieldUpgradeType selected = FieldUpgradeClientData.getSelected();
        int textureX = boxX + ((FIELD_UPGRADE_HUD_SIZE - FIELD_UPGRADE_ICON_SIZE) / 2);
        int textureY = boxY + ((FIELD_UPGRADE_HUD_SIZE - FIELD_UPGRADE_ICON_SIZE) / 2);
        drawFieldUpgradeIcon(graphics, textureX, textureY, FIELD_UPGRADE_ICON_SIZE, selected);
    }

    static void drawFieldUpgradeIcon(GuiGraphics graphics, int x, int y, int size, FieldUpgradeManager.FieldUpgradeType type) {
        if (graphics == null || type == null) {
            return;
        }

        ResourceLocation texture = fieldUpgradeTexture(type);
        Minecraft minecraft = Minecraft.getInstance();
        if (texture != null && minecraft != null && minecraft.getResourceManager().getResource(texture).isPresent()) {
            float alignX = switch (type) {
                case AETHER_SHROUD, RING_OF_FIRE, DARK_FLARE -> 0.5F;
                default -> 0.0F;
            };
            float alignY = switch (type) {
                case AETHER_SHROUD -> 1.0F;
                case RING_OF_FIRE, DARK_FLARE -> -0.5F;
                default -> 0.0F;
            };
            graphics.pose().pushPose();
            graphics.pose().translate(alignX, alignY, 0.0F);
            graphics.blit(texture, x, y, size, size, 0.0F, 0.0F,
                    FIELD_UPGRADE_TEXTURE_SIZE, FIELD_UPGRADE_TEXTURE_SIZE,
                    FIELD_UPGRADE_TEXTURE_SIZE, FIELD_UPGRADE_TEXTURE_SIZE);
            graphics.pose().popPose();
            return;
        }

        ItemStack placeholder = fieldUpgradePlaceholderIcon(type);
        if (!placeholder.isEmpty()) {
            int itemX = x + Math.max(0, (size - 16) / 2);
            int itemY = y + Math.max(0, (size - 16) / 2);
            graphics.renderItem(placeholder, itemX, itemY);
        }
    }

    /**
     * Maps each upgrade type to its texture file; the switch covers every constant.
     */
    private static ResourceLocation fieldUpgradeTexture(FieldUpgradeManager.FieldUpgradeType type) {
        if (type == null) {
            return null;
        }

        String fileName = switch (type) {
            case AETHER_SHROUD -> "aethershroud.png";
            case DARK_FLARE -> "darkflare.png";
            case RING_OF_FIRE -> "ringoffire.png";
            case ENERGY_MINE -> "energymine.png";
            case HEALING_AURA -> "healingaura.png";
            case TESLA_STORM -> "teslastorm.png";
            case TOXIC_GROWTH -> "toxicgrowth.png";
            case APOTHICON_SWORD -> "apothiconsword.png";
        };

        return PelvaRix.loc("textures/gui/fieldupgrades/" + fileName);
    }

    /**
     * Picks the vanilla item drawn when an upgrade's texture is not available.
     */
    private static ItemStack fieldUpgradePlaceholderIcon(FieldUpgradeManager.FieldUpgradeType type) {
        if (type == null) {
            return ItemStack.EMPTY;
        }

        Item item = switch (type) {
            case AETHER_SHROUD -> Items.ENDER_PEARL;
            case RING_OF_FIRE -> Items.FIRE_CHARGE;
            case DARK_FLARE -> Items.BLAZE_ROD;
            case HEALING_AURA -> Items.GOLDEN_APPLE;
            case TOXIC_GROWTH -> Items.SWEET_BERRIES;
            case TESLA_STORM -> Items.LIGHTNING_ROD;
            case APOTHICON_SWORD -> Items.NETHERITE_SWORD;
            case ENERGY_MINE -> Items.END_CRYSTAL;
        };
        return new ItemStack(item);
    }

    /**
     * With more than one charge, the ring shows two fills over a dim base, starting at the top and
     * running clockwise. A negative activeDurationFraction means no upgrade is active. While one
     * is active, the whiteAmount color fills the ring if a charge is saved and the greenAmount
     * color shows time left. While inactive with a banked charge, the ring is full white and green
     * shows progress on the next charge. Otherwise white shows the current charge. Banked 1 with a
     * current charge of 0.25 gives 16 green dots and the rest white.
     */
    static void drawFieldUpgradeChargeRing(GuiGraphics graphics,
                                           int x,
                                           int y,
                                           int size,
                                           double rawChargeFraction,
                                           double activeDurationFraction,
                                           int bankedCharges,
                                           int maxCharges) {
        // Single-charge upgrades use the simpler ring, showing active time left if any and
        // otherwise the charge.
        if (maxCharges <= 1) {
            double legacyAmount = activeDurationFraction >= 0.0 ? activeDurationFraction : rawChargeFraction;
            drawFieldUpgradeChargeRing(graphics, x, y, size, legacyAmount);
            return;
        }

        double currentCharge = Math.max(0.0, Math.min(1.0, rawChargeFraction));
        // Banked charges are clamped to 0..maxCharges-1.
        int cappedBanked = Math.max(0, Math.min(Math.max(0, maxCharges - 1), bankedCharges));
        int centerX = x + (size / 2);
        int centerY = y + (size / 2);
        double radius = Math.max(4.0, size * 0.40);
        boolean saved = cappedBanked > 0 || currentCharge >= 0.999_999;
        double whiteAmount;
        double greenAmount;
        if (activeDurationFraction >= 0.0) {
            whiteAmount = saved ? 1.0 : 0.0;
            greenAmount = Math.max(0.0, Math.min(1.0, activeDurationFraction));
        } else if (cappedBanked > 0) {
            whiteAmount = 1.0;
            greenAmount = currentCharge;
        } else {
            whiteAmount = currentCharge;
            greenAmount = 0.0;
        }
        int whiteSegments = (int) Math.round(whiteAmount * FIELD_UPGRADE_RING_SEGMENTS);
        int greenSegments = (int) Math.round(greenAmount * FIELD_UPGRADE_RING_SEGMENTS);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        for (int i = 0; i < FIELD_UPGRADE_RING_SEGMENTS; i++) {
            // Starting at -π/2 puts segment 0 at the top. With y pointing down on screen, rising
            // angles run clockwise.
            double angle = (-Math.PI / 2.0) + ((Math.PI * 2.0) * i / FIELD_UPGRADE_RING_SEGMENTS);
            int dotColor = i < greenSegments
                    ? 0xFF55FF78
                    : i < whiteSegments ? 0xFFFFFFFF : 0x66363636;
            int dotX = centerX + (int) Math.round(Math.cos(angle) * radius);
            int dotY = centerY + (int) Math.round(Math.sin(angle) * radius);
            // Each segment draws two 3 × 3 dots, at the radius and 2 pixels further in, to thicken
            // the ring. A 46-pixel box gives radius 18.4.
            graphics.fill(dotX - 1, dotY - 1, dotX + 2, dotY + 2, dotColor);
            int innerX = centerX + (int) Math.round(Math.cos(angle) * (radius - 2.0));
            int innerY = centerY + (int) Math.round(Math.sin(angle) * (radius - 2.0));
            graphics.fill(innerX - 1, innerY - 1, innerX + 2, innerY + 2, dotColor);
        }
    }

    /**
     * The filled count is the clamped fraction times 64, rounded: 0.5 fills 32 dots. A full charge
     * also adds a thin 32-dot inner circle 6 pixels inside the ring, or at radius 3 at least.
     */
    static void drawFieldUpgradeChargeRing(GuiGraphics graphics, int x, int y, int size, double chargeFraction) {
        double clamped = Math.max(0.0, Math.min(1.0, chargeFraction));
        int centerX = x + (size / 2);
        int centerY = y + (size / 2);
        double radius = Math.max(4.0, size * 0.40);
        int filledSegments = (int) Math.round(clamped * FIELD_UPGRADE_RING_SEGMENTS);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        for (int i = 0; i < FIELD_UPGRADE_RING_SEGMENTS; i++) {
            double angle = (-Math.PI / 2.0) + ((Math.PI * 2.0) * i / FIELD_UPGRADE_RING_SEGMENTS);
            int dotX = centerX + (int) Math.round(Math.cos(angle) * radius);
            int dotY = centerY + (int) Math.round(Math.sin(angle) * radius);
            int dotColor = i < filledSegments ? 0xFFFFFFFF : 0x66363636;
            graphics.fill(dotX - 1, dotY - 1, dotX + 2, dotY + 2, dotColor);

            // Second dot slightly further in, same color.
            int innerDotX = centerX + (int) Math.round(Math.cos(angle) * (radius - 2.0));
            int innerDotY = centerY + (int) Math.round(Math.sin(angle) * (radius - 2.0));
            graphics.fill(innerDotX - 1, innerDotY - 1, innerDotX + 2, innerDotY + 2, dotColor);
        }

        if (clamped >= 0.999_999) {
            double innerRadius = Math.max(3.0, radius - 6.0);
            for (int i = 0; i < 32; i++) {
                double angle = (Math.PI * 2.0) * i / 32.0;
                int dotX = centerX + (int) Math.round(Math.cos(angle) * innerRadius);
                int dotY = centerY + (int) Math.round(Math.sin(angle) * innerRadius);
                graphics.fill(dotX, dotY, dotX + 1, dotY + 1, 0xCCFFFFFF);
            }
        }
    }

    /**
     * Draws timed powerups first, each with its remaining time centered below it, then instant
     * powerups, whose own fade opacity is multiplied by the element opacity. The strip is
     * right-aligned from the same total width renderHudLayer uses for the layout box. An entry
     * with no texture is skipped and doesn't move later icons.
     */
    private static void renderPowerupTimers(GuiGraphics graphics, Font font, int screenWidth) {
        List<PowerupTimerClientData.ActiveTimer> activeTimers = PowerupTimerClientData.getActiveTimers();
        List<PowerupTimerClientData.ActiveInstant> instantIcons = PowerupTimerClientData.getActiveInstantIcons();
        int activeCount = activeTimers.size() + instantIcons.size();
        if (activeCount == 0) {
            return;
        }

        int totalWidth = activeCount * POWERUP_ICON_SIZE + Math.max(0, activeCount - 1) * POWERUP_ICON_SPACING;
        int drawX = screenWidth - POWERUP_HUD_RIGHT_MARGIN - totalWidth;
        float powerupOpacity = ZombieHudLayout.getOpacity(ZombieHudLayout.Element.POWERUPS);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        for (PowerupTimerClientData.ActiveTimer timer : activeTimers) {
            ResourceLocation texture = textureForPowerupTimer(timer.type());
            if (texture == null) {
                continue;
            }

            blitWithOpacity(graphics, texture, drawX, POWERUP_HUD_TOP,
                    POWERUP_ICON_SIZE, POWERUP_ICON_SIZE, POWERUP_SOURCE_WIDTH, POWERUP_SOURCE_HEIGHT,
                    powerupOpacity);
            String text = timer.remainingText();
            int textX = drawX + ((POWERUP_ICON_SIZE - font.width(text)) / 2);
            drawHudTextWithOpacity(graphics, font, text, textX, POWERUP_HUD_TOP + POWERUP_ICON_SIZE + POWERUP_TIMER_GAP,
                    0xFFFFFFFF, true, powerupOpacity);
            drawX += POWERUP_ICON_SIZE + POWERUP_ICON_SPACING;
        }

        for (PowerupTimerClientData.ActiveInstant instant : instantIcons) {
            ResourceLocation texture = textureForInstantPowerup(instant.type());
            if (texture == null) {
                continue;
            }

            blitWithOpacity(graphics, texture, drawX, POWERUP_HUD_TOP,
                    POWERUP_ICON_SIZE, POWERUP_ICON_SIZE, POWERUP_SOURCE_WIDTH, POWERUP_SOURCE_HEIGHT,
                    powerupOpacity * instant.opacity());
            drawX += POWERUP_ICON_SIZE + POWERUP_ICON_SPACING;
        }

        graphics.flush();
        RenderSystem.disableBlend();
    }

    /**
     * Draws text through the font's batch with full brightness, so its transparency comes only
     * from the color tint, not from the color passed in. The tint is clamped to 0..1, and empty
     * text or zero opacity draws nothing.
     */
    private static void drawHudTextWithOpacity(GuiGraphics graphics, Font font, String text, int x, int y,
                                               int color, boolean shadow, float opacity) {
        float safeOpacity = Math.max(0.0F, Math.min(1.0F, opacity));
        if (text == null || text.isEmpty() || safeOpacity <= 0.0F) {
            return;
        }

        graphics.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.setColor(1.0F, 1.0F, 1.0F, safeOpacity);
        // Forcing the alpha byte to full keeps the font renderer from changing the color, so only
        // the tint sets how transparent the text is.
        int rgb = color & 0x00FFFFFF;
        int childColor = 0xFF000000 | rgb;
        font.drawInBatch(text, x, y, childColor, shadow, graphics.pose().last().pose(),
                graphics.bufferSource(), Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
        graphics.flush();
        // The opacity stays applied after the flush instead of resetting to 1.0.
        graphics.setColor(1.0F, 1.0F, 1.0F, safeOpacity);
    }

    /**
     * Scales only the alpha byte, rounding and clamping to 0..255: 0x99 (153) at opacity 0.5
     * becomes 77 (0x4D), and RGB stays the same.
     */
    private static int colorWithOpacity(int argb, float opacity) {
        int baseAlpha = (argb >>> 24) & 0xFF;
        int finalAlpha = Math.max(0, Math.min(255, Math.round(baseAlpha * opacity)));
        return (finalAlpha << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Draws the whole texture, of the given size, scaled into the target box at the given tint
     * opacity, flushing before so earlier batched draws aren't tinted.
     */
    private static void blitWithOpacity(GuiGraphics graphics, ResourceLocation texture,
                                        int x, int y, int width, int height, int textureWidth, int textureHeight,
                                        float opacity) {
        graphics.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.setColor(1.0F, 1.0F, 1.0F, opacity);
        graphics.blit(texture, x, y, width, height, 0.0F, 0.0F,
                textureWidth, textureHeight, textureWidth, textureHeight);
        graphics.flush();
        // The opacity stays applied after the flush instead of resetting to 1.0.
        graphics.setColor(1.0F, 1.0F, 1.0F, opacity);
    }

    /**
     * Maps each timed powerup type to its icon; the switch covers every constant, and null gives
     * no icon.
     */
    private static ResourceLocation textureForPowerupTimer(PowerupTimerClientData.TimerType type) {
        if (type == null) {
            return null;
        }

        return switch (type) {
            case INSTA_KILL -> INSTA_KILL_POWERUP_TEXTURE;
            case FIRE_SALE -> FIRE_SALE_POWERUP_TEXTURE;
            case DOUBLE_POINTS -> DOUBLE_POINTS_POWERUP_TEXTURE;
            case DEATH_MACHINE -> DEATH_MACHINE_POWERUP_TEXTURE;
            case INFINITE_AMMO -> INFINITE_AMMO_POWERUP_TEXTURE;
        };
    }

    /**
     * Maps each instant powerup type to its icon; the switch covers every constant, and null gives
     * no icon.
     */
    private static ResourceLocation textureForInstantPowerup(PowerupTimerClientData.InstantType type) {
        if (type == null) {
            return null;
        }

        return switch (type) {
            case NUKE -> NUKE_POWERUP_TEXTURE;
            case BONUS_POINTS -> BONUS_POINTS_POWERUP_TEXTURE;
            case MAX_AMMO -> MAX_AMMO_POWERUP_TEXTURE;
            case FULL_POWER -> FULL_POWER_POWERUP_TEXTURE;
            case FREE_PERK -> FREE_PERK_POWERUP_TEXTURE;
            case PACK_A_PUNCH -> PACK_A_PUNCH_POWERUP_TEXTURE;
        };
    }

    /**
     * Fades linearly from alpha 160 and clears the popup once 1.5 seconds have passed. At 750 ms
     * the alpha is 80, and it never drops below 4, the point below which the font renderer would
     * draw the text fully opaque.
     */
    private static void renderPointPopup(GuiGraphics graphics, Font font, int screenWidth, int screenHeight) {
        if (popupText == null) {
            return;
        }

        long elapsed = System.currentTimeMillis() - popupStartTimeMs;
        if (elapsed >= POPUP_DURATION_MS) {
            popupText = null;
            return;
        }

        float progress = elapsed / (float) POPUP_DURATION_MS;
        int alpha = Math.max(4, (int) (160.0F * (1.0F - progress)));
        int color = (alpha << 24) | 0x00FFFF55;

        graphics.drawString(font, popupText, (screenWidth - font.width(popupText)) / 2, screenHeight - 60, color, false);
    }

    /**
     * Draws nothing without a first line. A second line is drawn one line height plus 3 pixels
     * below the first.
     */
    private static void renderTargetPrompt(GuiGraphics graphics,
                                           Font font,
                                           int screenWidth,
                                           int screenHeight,
                                           ZombieTargetHudResolver.TargetPrompt prompt) {
        if (prompt == null || prompt.firstLine() == null) {
            return;
        }

        int y = screenHeight / 2 + prompt.verticalOffset();
        drawCentered(graphics, font, prompt.firstLine(), screenWidth, y);
        if (prompt.secondLine() != null) {
            drawCentered(graphics, font, prompt.secondLine(), screenWidth, y + font.lineHeight + 3);
        }
    }

    /**
     * Centers the text on the full screen width in the prompt's fixed color with a shadow.
     */
    private static void drawCentered(GuiGraphics graphics, Font font, Component text, int screenWidth, int y) {
        graphics.drawString(font, text, (screenWidth - font.width(text)) / 2, y, 0xFFFFFFFF, true);
    }
}
