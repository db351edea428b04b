// Stand-in for Minecraft 1.21.1: what hovering a chat text shows.
package net.minecraft.network.chat;

import java.util.Objects;
import org.jetbrains.annotations.Nullable;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) { this.action = action; this.value = value; }

    public Action<?> getAction() { return action; }

    @Nullable @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> a) { return action == a ? (T) value : null; }

    @Override public boolean equals(Object o) { return this == o || o instanceof HoverEvent h && h.action == action && Objects.equals(h.value, value); }
    @Override public int hashCode() { return Objects.hash(action, value); }
    @Override public String toString() { return "HoverEvent{action=" + action + ", value=" + value + "}"; }

    public static class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");
        /**
         * SHOW_ITEM and SHOW_ENTITY are typed Action<Object> in this stub, whereas Minecraft gives
         * each action its own value type for item and entity tooltip data.
         */
        public static final Action<Object> SHOW_ITEM = new Action<>("show_item");
        public static final Action<Object> SHOW_ENTITY = new Action<>("show_entity");
        private final String name;

        private Action(String name) { this.name = name; }

        public String getName() { return name; }
        @Override public String toString() { return "<action " + name + ">"; }
    }
}
