// Stand-in for FML: the physical side this game runs as.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** Host sets it before loading mods; the stand-in game is a client with an integrated server. */
    public static Dist dist = "server".equalsIgnoreCase(System.getProperty("standin.dist")) ? Dist.DEDICATED_SERVER : Dist.CLIENT;
    public static boolean production = false;
}
