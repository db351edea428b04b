/*
 * Checks that the bare /zombies command prints help that lists both a player command and an admin
 * command.
 */
package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StartTest {

    /**
     * Resetting both before and after keeps the one shared game from carrying state into or out of
     * this test.
     */
    @BeforeEach
    @AfterEach
    void reset() {
        TestGame.reset();
    }

    @Test
    void helpListsPlayerAndAdminCommands() {
        String shown = TestGame.shown("/zombies");
        assertTrue(shown.contains("/zombies join - Join the open lobby"), shown);
        assertTrue(shown.contains("Admin: /zombies start"), shown);
    }
}
