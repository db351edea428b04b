// Stand-in for TaCZ: a gun display's animation state machine; a trigger starts the state's animation on track 0.
package com.tacz.guns.api.client.animation.statemachine;

import java.util.Map;

public class AnimationStateMachine {
    private final Controller controller = new Controller();
    private final Context context = new Context();
    /** Seconds an animation plays before the machine goes back to "idle"; the others loop. */
    private final Map<String, Float> lengths;

    public AnimationStateMachine(Map<String, Float> lengths) {
        this.lengths = lengths;
    }

    public void trigger(String state) {
        controller.running = state;
        context.progress = 0.0F;
    }

    /** Plays the running animation on by the seconds passed; one that has played its length ends in "idle". */
    public void update(float seconds) {
        context.adjustAnimationProgress(0, seconds, false);
        Float length = controller.running == null ? null : lengths.get(controller.running);
        if (length != null && context.progress >= length) {
            trigger("idle");
        }
    }

    public Context getContext() {
        return context;
    }

    public Controller getAnimationController() {
        return controller;
    }

    public static class Context {
        private float progress;

        /** Moves the running animation on by the given seconds. */
        public void adjustAnimationProgress(int track, float seconds, boolean blend) {
            if (track == 0) {
                progress += seconds;
            }
        }

        public float getProgress() {
            return progress;
        }
    }

    public static class Controller {
        private String running;

        /** The animation running on the track, or null. */
        public String getAnimation(int track) {
            return track == 0 ? running : null;
        }
    }
}
