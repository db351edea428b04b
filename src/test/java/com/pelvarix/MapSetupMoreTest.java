package com.pelvarix;

import org.junit.jupiter.api.Test;

class MapSetupMoreTest {
    static void p(String... lines) {
        for (String l : lines) {
            System.out.println(">> " + l);
            for (String s : TestGame.play(l)) System.out.println("   " + s);
        }
    }

    @Test
    void explore() throws Exception {
        p("/zombies map create box_a", "tp 0.5 0 0.5 0 30", "look 0.5 -0.5 3.5", "place pelvarix:mystery_box",
          "look 5.5 -0.5 3.5", "place pelvarix:mystery_box_spot", "/zombies mysterybox spotlist", "/zombies mysterybox list",
          "/zombies wonderweapon open", "screen", "close",
          "/zombies wunderfizz remove", "look 0.5 -0.5 -3.5", "place minecraft:chest", "look 0.5 0.5 -3.5", "/zombies wunderfizz set",
          "look 0.5 5 -20", "/zombies wunderfizz set", "/zombies jukebox add nosong", "/zombies musicparts list", "/zombies musicparts set",
          "/zombies spawnweapons", "screen", "close", "/zombies spawnweapons ammo 10 5",
          "/zombies weapon 5", "give minecraft:bow", "/zombies weapon 5", "/zombies trials list", "/zombies trials rename foo",
          "/zombies options", "screen", "close");
    }
}
