package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BlockJobsMoreTest {
    @Test
    void probe() {
        System.out.println(TestGame.shown("/zombies"));
    }
}
