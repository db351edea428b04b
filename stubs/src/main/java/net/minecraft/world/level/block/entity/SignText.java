// Stand-in for Minecraft 1.21.1: the four lines on one side of a sign (immutable).
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class SignText {
    private static final int LINES = 4;
    private final Component[] messages;
    private final Component[] filteredMessages;
    private final boolean hasGlowingText;

    public SignText() {
        this(emptyMessages(), emptyMessages(), false);
    }

    public SignText(Component[] messages, Component[] filteredMessages, boolean hasGlowingText) {
        this.messages = messages;
        this.filteredMessages = filteredMessages;
        this.hasGlowingText = hasGlowingText;
    }

    private static Component[] emptyMessages() {
        Component[] c = new Component[LINES];
        Arrays.fill(c, Component.empty());
        return c;
    }

    public boolean hasGlowingText() { return hasGlowingText; }

    public SignText setHasGlowingText(boolean glowing) { return new SignText(messages, filteredMessages, glowing); }

    public Component getMessage(int index, boolean filtered) { return (filtered ? filteredMessages : messages)[index]; }

    public SignText setMessage(int index, Component text) { return setMessage(index, text, text); }

    public SignText setMessage(int index, Component text, Component filtered) {
        Component[] m = Arrays.copyOf(messages, LINES);
        Component[] f = Arrays.copyOf(filteredMessages, LINES);
        m[index] = text;
        f[index] = filtered;
        return new SignText(m, f, hasGlowingText);
    }

    public boolean hasMessage(Player player) {
        // The player is ignored and unfiltered lines are always checked; the game checks filtered
        // lines for players with text filtering on.
        for (Component c : messages) if (!c.getString().isEmpty()) return true;
        return false;
    }

    public Component[] getMessages(boolean filtered) { return Arrays.copyOf(filtered ? filteredMessages : messages, LINES); }
}
