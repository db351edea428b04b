// Stand-in host: where the stand-in game shows what a player would see (chat, action bar, titles, sounds, screens).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Console {
    /** Every line shown, in order; tests read it, the launcher prints it. */
    public static final List<String> LINES = new ArrayList<>();
    public static Consumer<String> sink = System.out::println;

    private Console() {
    }

    /** who: the player's name ("" for the world); kind: chat, actionbar, title, subtitle, sound, screen, particle, ... */
    public static synchronized void show(String who, String kind, String text) {
        // Colour and style codes are not read by a player.
        String line = (who == null || who.isEmpty() ? "" : who + " ") + "[" + kind + "] " + text.replaceAll("\u00a7.", "");
        LINES.add(line);
        sink.accept(line);
    }

    public static synchronized List<String> drain() {
        List<String> copy = new ArrayList<>(LINES);
        LINES.clear();
        return copy;
    }
}
