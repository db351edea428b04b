// Stand-in for Minecraft 1.21.1: frame timing handed to renderers.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DefaultValue(0.0F);
    DeltaTracker ONE = new DefaultValue(1.0F);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    class DefaultValue implements DeltaTracker {
        private final float value;

        DefaultValue(float value) {
            this.value = value;
        }

        public float getGameTimeDeltaTicks() { return value; }
        public float getGameTimeDeltaPartialTick(boolean runsNormally) { return value; }
        public float getRealtimeDeltaTicks() { return value; }
    }
}
