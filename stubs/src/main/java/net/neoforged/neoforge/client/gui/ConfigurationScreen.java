// Stand-in for NeoForge 21.1: the generic config screen built from a mod's registered configs.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

public class ConfigurationScreen extends Screen {
    protected final ModContainer mod;
    protected final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.literal(mod.getModId() + " configuration"));
        this.mod = mod;
        this.parent = parent;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // NeoForge's screen lists each config's sections and options for editing, but this stub
        // only draws one text line per config (its type and file name), starting at y 20 with 12
        // pixels between lines.
        int y = 20;
        for (ModConfig config : mod.getConfigs()) {
            graphics.drawString(font, config.getType() + ": " + config.getFileName(), 10, y, 0xFFFFFF);
            y += 12;
        }
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }
}
