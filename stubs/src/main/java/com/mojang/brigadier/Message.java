// Stand-in for Brigadier: a message that can be shown to a command source.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
