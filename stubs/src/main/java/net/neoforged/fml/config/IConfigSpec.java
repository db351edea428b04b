// Stand-in for FML: a config specification that a ModConfig loads from a file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    boolean isEmpty();

    /** Host-only: reads the file (creating or correcting it as needed) and binds the values to it. */
    void load(Path file);
}
