// Stand-in for NeoForge 21.1: the thread a payload handler is called on.
package net.neoforged.neoforge.network.registration;

public enum HandlerThread {
    MAIN,
    NETWORK
}
