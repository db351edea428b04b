package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MapSetupTest {

    @Test
    void placeholder() {
        assertTrue(true);
    }
}
