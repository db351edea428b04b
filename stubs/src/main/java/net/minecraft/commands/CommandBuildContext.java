// Stand-in for Minecraft 1.21.1: registry access handed to command builders (the host needs no lookups).
package net.minecraft.commands;

public interface CommandBuildContext {
    /** Host-only: a context with nothing to look up. */
    static CommandBuildContext empty() {
        return new CommandBuildContext() {
        };
    }
}
