/*
 * Registers a HUD layer drawn above all others that shows the current trial from TrialClientData
 * while a zombies game runs and the stage is non-zero. It returns early when the GUI is hidden,
 * the layout element is hidden or its opacity is zero, then draws a scaled panel with a title,
 * objective, status line, progress bar with four milestone markers, progress count and reward
 * tier. Position, scale and opacity all come from ZombieHudLayout for the TRIAL_HUD element.
 */
package com.pelvarix;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

public final class TrialHudOverlay {
    private static final ResourceLocation LAYER_ID = PelvaRix.loc("trial_overlay");

    private TrialHudOverlay() {
    }

    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(LAYER_ID, TrialHudOverlay::render);
    }

    private static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (!ClientZombiesData.isGameInProgress()) {
            return;
        }
        TrialSyncPayload trial = TrialClientData.current();
        if (trial.stage() == 0) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.options.hideGui) {
            return;
        }

        ZombieHudLayout.Element element = ZombieHudLayout.Element.TRIAL_HUD;
        if (!ZombieHudLayout.isVisible(element)) {
            return;
        }
        float scale = ZombieHudLayout.getRenderedScale(element);
        float opacity = ZombieHudLayout.getOpacity(element);
        if (opacity <= 0.0F) {
            return;
        }

        // In local units the panel spans −6 to 155 across and −7 to 74 down, 161 by 81, which is
        // why those sizes are scaled before being passed to the layout.
        int x = ZombieHudLayout.resolveX(element, graphics.guiWidth(),
            Math.round(161.0F * scale), graphics.guiWidth() - 168);
        int y = ZombieHudLayout.resolveY(element, graphics.guiHeight(),
            Math.round(81.0F * scale), Math.max(20, graphics.guiHeight() / 3 - 50));
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);

        // Background alpha follows opacity: at 0.5 it is (int) 101.5 = 101; the accent strip uses
        // 255 as its full alpha.
        graphics.fill(-6, -7, 155, 74, ((int) (203.0F * opacity) << 24) | 0x090817);
        graphics.fill(-6, -7, 155, -5, ((int) (255.0F * opacity) << 24) | 0xB16BEF);
        graphics.drawString(client.font, "TRIALS", 0, 0, 0xFFDDBDFF, false);
        String description = client.font.plainSubstrByWidth(trial.objective(), 146);
        graphics.drawString(client.font, description, 0, 14, 0xFFFFFFFF, false);

        // Stage 1 shows the countdown, stage 3 the failure text, and any other non-zero stage the
        // finished text.
        String timer = trial.stage() == 1 ? trial.secondsLeft() + "s left"
            : trial.stage() == 3 ? "Trial Failed — no rewards"
            : "Trial finished — collect loot";
        graphics.drawString(client.font, timer, 0, 27, 0xFFD0C6E9, false);

        int bx = 0; int by = 42; int width = 143;
        graphics.fill(bx, by, bx + width, by + 9, 0xFF282033);
        // The target is floored at 1 to avoid dividing by zero and the ratio is clamped to 0..1;
        // 30 of 40 gives 0.75 and a fill of (int)(141 × 0.75) = 105 units.
        double ratio = Math.min(1.0D, Math.max(0.0D, trial.progress() / (double) Math.max(1, trial.target())));
        graphics.fill(bx + 1, by + 1, bx + 1 + (int) ((width - 2) * ratio), by + 8, 0xFFA75CFF);
        int[] milestones = {trial.commonPercent(), trial.rarePercent(), trial.epicPercent(), trial.legendaryPercent()};
        int[] markerColours = {0xFFFFFFFF, 0xFF4E95FF, 0xFFBC57FF, 0xFFFFB932};
        for (int i = 0; i < milestones.length; i++) {
            // Percentages are clamped to 0..100 and placed along the 143-unit bar, so 50% lands at
            // 71.
            int marker = bx + width * Math.max(0, Math.min(100, milestones[i])) / 100;
            graphics.fill(marker, by - 2, marker + 1, by + 11, markerColours[i]);
        }
        String[] tiers = {"Common", "Rare", "Epic", "Legendary"};
        // Tier 0 shows None in grey; tiers above 4 show as Legendary, and the text colour matches
        // that tier's marker.
        String tier = trial.rewardTier() == 0 ? "None" : tiers[Math.min(4, trial.rewardTier()) - 1];
        int rarityColour = trial.rewardTier() == 0 ? 0xFF999999
            : markerColours[Math.min(4, trial.rewardTier()) - 1];
        String unit = trial.objective().equals("Don't Get Hit") ? "seconds" : "kills";
        graphics.drawString(client.font, trial.progress() + "/" + trial.target() + " " + unit,
            0, 57, 0xFFFFFFFF, false);
        // Right-aligns the tier name against x = 143 but never starts it past 108.
        graphics.drawString(client.font, tier, Math.min(108, 143 - client.font.width(tier)), 57,
            rarityColour, false);
        if (trial.stage() == 1 && trial.pausedTicks() > 0) {
            graphics.drawString(client.font, "Hit! Progress paused", 0, 69, 0xFFFFA9BB, false);
        }
        graphics.pose().popPose();
    }
}
