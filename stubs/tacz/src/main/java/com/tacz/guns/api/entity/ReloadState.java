// Stand-in for TaCZ: where a shooter's reload is.
package com.tacz.guns.api.entity;

public class ReloadState {
    private final StateType stateType;

    public ReloadState(StateType stateType) {
        this.stateType = stateType;
    }

    public StateType getStateType() {
        return stateType;
    }

    public enum StateType {
        /**
         * TaCZ also has EMPTY_RELOAD_FINISHING and TACTICAL_RELOAD_FINISHING states, which this
         * stub lacks, so here every reloading state is a feeding one.
         */
        NOT_RELOADING, EMPTY_RELOAD_FEEDING, TACTICAL_RELOAD_FEEDING;

        public boolean isReloading() {
            return this != NOT_RELOADING;
        }
    }
}
