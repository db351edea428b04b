package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.neoforged.neoforge.common.ModConfigSpec;

public class ZombieConfigOptions {

    public interface Entry {
        String key();
        String label();
        String category();     // major bucket
        String group();        // sub-group within category
        double get();
        void set(double v);
        boolean isInteger();
        boolean isBoolean();
        double min();
        double max();
    }

    /**
     * Insertion order is kept and drives the order of categories and snapshot keys.
     */
    public static final List<Entry> ENTRIES = new ArrayList<>();

    // ===== helpers =====

    private static void addInt(String key, String label, String category, String group,
                               ModConfigSpec.IntValue value, int min, int max) {
        ENTRIES.add(new Entry() {
            @Override public String key() { return key; }
            @Override public String label() { return label; }
            @Override public String category() { return category; }
            @Override public String group() { return group; }
            @Override public double get() { return value.get(); }
            // Integer options accept any double and round half up: 2.5 stores 3, 2.4 stores 2.
            @Override public void set(double v) { value.set((int) Math.round(v)); }
            @Override public boolean isInteger() { return true; }
            @Override public boolean isBoolean() { return false; }
            @Override public double min() { return min; }
            @Override public double max() { return max; }
        });
    }

    private static void addDouble(String key, String label, String category, String group,
                                  ModConfigSpec.DoubleValue value, double min, double max) {
        ENTRIES.add(new Entry() {
            @Override public String key() { return key; }
            @Override public String label() { return label; }
            @Override public String category() { return category; }
            @Override public String group() { return group; }
            @Override public double get() { return value.get(); }
            @Override public void set(double v) { value.set(v); }
            @Override public boolean isInteger() { return false; }
            @Override public boolean isBoolean() { return false; }
            @Override public double min() { return min; }
            @Override public double max() { return max; }
        });
    }

    private static void addBoolean(String key, String label, String category, String group,
                                   ModConfigSpec.BooleanValue value) {
        addBooleanDynamic(
                key,
                label,
                category,
                group,
                value::get,
                value::set
        );
    }

    private static void addBooleanDynamic(String key, String label, String category, String group,
                                          BooleanSupplier getter, Consumer<Boolean> setter) {
        ENTRIES.add(new Entry() {
            @Override public String key() { return key; }
            @Override public String label() { return label; }
            @Override public String category() { return category; }
            @Override public String group() { return group; }
            // Reported as 1.0 or 0.0 to fit the numeric Entry interface, with min 0 and max 1.
            @Override public double get() { return getter.getAsBoolean() ? 1.0 : 0.0; }
            // Booleans travel as doubles, so anything at or above 0.5 counts as true; 0.4 gives
            // false, 0.5 gives true.
            @Override public void set(double v) { setter.accept(v >= 0.5); }
            @Override public boolean isInteger() { return true; }
            @Override public boolean isBoolean() { return true; }
            @Override public double min() { return 0; }
            @Override public double max() { return 1; }
        });
    }

    private static void addGumActivations(ZombiesConfig config, String typeName, String label, String group) {
        ModConfigSpec.IntValue value = config.gobblegumActivationCounts.get(typeName);
        // Gum types with no configured count are skipped, so they get no entry.
        if (value != null) {
            addInt("gobblegumActivations." + typeName, label, "Gobblegums", group, value, 1, 1000);
        }
    }

    // ===== Public queries =====

    public static List<String> categories() {
        Set<String> set = new LinkedHashSet<>();
        for (Entry e : ENTRIES) set.add(e.category());
        // Added after the entry categories, so HUD always comes last unless an entry already uses
        // it, and it is listed even with no entries of its own.
        set.add("HUD");
        return List.copyOf(set);
    }



    private static boolean isTaczOnlyOption(String key) {
        return key != null && key.startsWith("mysteryBoxTacz");
    }

    public static Map<String, Double> snapshot() {
        Map<String, Double> map = new LinkedHashMap<>();
        boolean taczAvailable = TaczCompatibility.isTaczAvailable();

        for (Entry e : ENTRIES) {
            if (isTaczOnlyOption(e.key()) && !taczAvailable) {
                continue;
            }

            map.put(e.key(), e.get());
        }

        return map;
    }

    public static void apply(Map<String, Double> values) {
        boolean taczAvailable = TaczCompatibility.isTaczAvailable();

        for (Entry e : ENTRIES) {
            // Without TACZ these keys are neither applied nor listed in the snapshot, so incoming
            // values for them are ignored.
            if (isTaczOnlyOption(e.key()) && !taczAvailable) {
                continue;
            }

            Double v = values.get(e.key());
            if (v != null) {
                // Clamp before set, so an out-of-range value is pinned to the edge rather than
                // dropped; for a gum count (1..1000), 1500 becomes 1000 and 0 becomes 1.
                e.set(Math.max(e.min(), Math.min(e.max(), v)));
            }
        }
    }
}
