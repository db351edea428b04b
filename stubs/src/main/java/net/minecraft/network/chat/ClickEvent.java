// Stand-in for Minecraft 1.21.1: what clicking a chat text does.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.util.StringRepresentable;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) { this.action = action; this.value = value; }

    public Action getAction() { return action; }
    public String getValue() { return value; }

    @Override public boolean equals(Object o) { return this == o || o instanceof ClickEvent c && c.action == action && c.value.equals(value); }
    @Override public int hashCode() { return Objects.hash(action, value); }
    @Override public String toString() { return "ClickEvent{action=" + action + ", value='" + value + "'}"; }

    public enum Action implements StringRepresentable {
        OPEN_URL("open_url", true), OPEN_FILE("open_file", false), RUN_COMMAND("run_command", true),
        SUGGEST_COMMAND("suggest_command", true), CHANGE_PAGE("change_page", true), COPY_TO_CLIPBOARD("copy_to_clipboard", true);

        private final String name;
        private final boolean allowFromServer;

        Action(String name, boolean allowFromServer) { this.name = name; this.allowFromServer = allowFromServer; }

        public boolean isAllowedFromServer() { return allowFromServer; }
        @Override public String getSerializedName() { return name; }
    }
}
