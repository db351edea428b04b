// Stand-in for TaCZ: a gun's fire modes.
package com.tacz.guns.api.item.gun;

public enum FireMode {
    SEMI, AUTO, BURST, UNKNOWN
}
