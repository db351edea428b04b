// Stand-in for Minecraft 1.21.1: the client settings a player joined with (language, view distance).
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance) {
    public static final int MAX_CHAT_LENGTH = 256;

    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2);
    }
}
