// Stand-in for Minecraft 1.21.1: a set of enabled feature flags (everything is enabled here).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    static final FeatureFlagSet ALL = new FeatureFlagSet();

    private FeatureFlagSet() {
    }

    public static FeatureFlagSet of() {
        return ALL;
    }

    public boolean isSubsetOf(FeatureFlagSet other) {
        return true;
    }
}
