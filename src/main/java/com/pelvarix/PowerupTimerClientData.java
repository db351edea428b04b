/*
 * Keeps client-side powerup state in two synchronized static stores measured against
 * System.nanoTime: expiry instants for timed powerups and start instants for instant-powerup
 * icons. apply walks an arbitrary snapshot object and its toString text, maps named numbers to a
 * TimerType through timerTypeForName, converts them to nanoseconds and replaces the whole expiry
 * table. isActive, getActiveTimers and getStatusLines read that table and drop expired entries as
 * they go. playInstantPowerup starts an icon pulse, and getActiveInstantIcons derives each icon's
 * opacity from its age and drops finished ones.
 */
package com.pelvarix;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Client-side store of powerup timer expirations and instant-powerup icon pulses.
 *
 * Timer values are found by walking the given object (maps, iterables, arrays and records)
 * and its text form, looking for numbers whose names mention a powerup such as
 * `instakill`, together with duration words like `ticks`, `duration`, or `seconds`.
 */
public final class PowerupTimerClientData {
    /**
     * Order matters here: getActiveTimers lists timers in declaration order, and
     * timerNameForOrdinal maps ordinals back to these constants; displayName is the label
     * getStatusLines prints.
     */
    public enum TimerType {
        INSTA_KILL("Insta-Kill"),
        FIRE_SALE("Fire Sale"),
        DOUBLE_POINTS("Double Points"),
        DEATH_MACHINE("Death Machine"),
        INFINITE_AMMO("Infinite Ammo");

        private final String displayName;
        TimerType(String displayName) { this.displayName = displayName; }
    }

    /**
     * powerupId is compared exactly, case included, with ids given to playInstantPowerup;
     * iconFileName equals it except for PACK_A_PUNCH.
     */
    public enum InstantType {
        NUKE("nuke", "nuke"),
        BONUS_POINTS("bonuspoints", "bonuspoints"),
        MAX_AMMO("maxammo", "maxammo"),
        FULL_POWER("fullpower", "fullpower"),
        FREE_PERK("freeperk", "freeperk"),
        PACK_A_PUNCH("packapunch", "pappowerup");

        private final String powerupId;
        private final String iconFileName;

        InstantType(String powerupId, String iconFileName) {
            this.powerupId = powerupId;
            this.iconFileName = iconFileName;
        }

        public String iconFileName() { return iconFileName; }

        private static InstantType forPowerupId(String id) {
            if (id == null) return null;
            for (InstantType type : values()) if (type.powerupId.equals(id)) return type;
            return null;
        }
    }

    /**
     * One visible icon with its opacity in the range 0 to 1 for the current moment.
     */
    public record ActiveInstant(InstantType type, float opacity) {}

    /**
     * Keyframe times from icon start, paired index by index with INSTANT_ICON_PULSE_OPACITIES:
     * fade in over 0.35 s, dip to 0.2 and back twice, then fade out from 1.75 s to 2.8 s.
     */
    private static final long[] INSTANT_ICON_PULSE_TIMES_NANOS = {
            0L, 350_000_000L, 700_000_000L, 1_050_000_000L,
            1_400_000_000L, 1_750_000_000L, 2_800_000_000L
    };
    private static final double[] INSTANT_ICON_PULSE_OPACITIES = { 0.0, 1.0, 0.2, 1.0, 0.2, 1.0, 0.0 };
    /**
     * The last keyframe, 2.8 s, is the full icon lifetime; any age at or past it counts as
     * finished.
     */
    private static final long INSTANT_ICON_DURATION_NANOS =
            INSTANT_ICON_PULSE_TIMES_NANOS[INSTANT_ICON_PULSE_TIMES_NANOS.length - 1];
    /**
     * Insertion order is display order; values are System.nanoTime at activation.
     */
    private static final Map<InstantType, Long> INSTANT_ICON_STARTS = new LinkedHashMap<>();

    /**
     * Null or unrecognised ids are ignored without changing any state.
     */
    public static synchronized void playInstantPowerup(String powerupId) {
        InstantType type = InstantType.forPowerupId(powerupId);
        if (type == null) return;
        INSTANT_ICON_STARTS.remove(type);              // A repeat restarts the icon and moves it to the end of the order.
        INSTANT_ICON_STARTS.put(type, System.nanoTime());
    }

    public static synchronized List<ActiveInstant> getActiveInstantIcons() {
        long now = System.nanoTime();
        List<ActiveInstant> active = new ArrayList<>();
        // An explicit iterator lets finished icons be removed during the same walk that collects
        // the live ones.
        for (var iterator = INSTANT_ICON_STARTS.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            // Clamped at 0 so an age that comes out negative still yields the start of the
            // fade-in.
            long age = Math.max(0L, now - entry.getValue());
            if (age >= INSTANT_ICON_DURATION_NANOS) { iterator.remove(); continue; }
            active.add(new ActiveInstant(entry.getKey(), instantPulseOpacity(age)));
        }
        return List.copyOf(active);
    }

    /**
     * Finds the keyframe segment containing the age and eases between its two opacities. Example:
     * 525 ms lies in 350 to 700 ms, t = 0.5, smoothstep keeps 0.5, so opacity is 1.0 + (0.2 − 1.0)
     * × 0.5 = 0.6.
     */
    static float instantPulseOpacity(long ageNanos) {
        if (ageNanos < 0 || ageNanos >= INSTANT_ICON_DURATION_NANOS) return 0f;
        for (int i = 1; i < INSTANT_ICON_PULSE_TIMES_NANOS.length; i++) {
            if (ageNanos > INSTANT_ICON_PULSE_TIMES_NANOS[i]) continue;
            long segmentStart = INSTANT_ICON_PULSE_TIMES_NANOS[i - 1];
            long segmentEnd = INSTANT_ICON_PULSE_TIMES_NANOS[i];
            double t = (double) (ageNanos - segmentStart) / (double) (segmentEnd - segmentStart);
            t = t * t * (3.0 - 2.0 * t);                 // Smooth each step instead of switching instantly.
            double opacity = INSTANT_ICON_PULSE_OPACITIES[i - 1]
                    + (INSTANT_ICON_PULSE_OPACITIES[i] - INSTANT_ICON_PULSE_OPACITIES[i - 1]) * t;
            return (float) Math.max(0.0, Math.min(1.0, opacity));
        }
        return 0f;
    }

    /**
     * Matches name=number or name: number in free text; for example "instaKill=200, fireSale: 40"
     * yields two pairs, and the number may carry a minus sign.
     */
    private static final Pattern NAMED_NUMBER_PATTERN = Pattern.compile(
            "([A-Za-z][A-Za-z0-9_]*)\\s*[=:]\\s*(-?\\d+)");
    /**
     * At 20 ticks per second one tick is 50 ms; ticks are the unit used when a name gives no
     * other.
     */
    private static final long NANOS_PER_TICK = 1_000_000_000L / 20L;
    private static final long NANOS_PER_SECOND = 1_000_000_000L;
    /**
     * No single timer may exceed 24 hours.
     */
    private static final long MAX_TIMER_NANOS = 24L * 60L * 60L * 1_000_000_000L;

    /**
     * Absolute expiry per timer in System.nanoTime units; a type is absent when inactive.
     */
    private static final EnumMap<TimerType, Long> EXPIRES_AT_NANOS = new EnumMap<>(TimerType.class);

    private PowerupTimerClientData() {}

    /**
     * A null snapshot clears timers and instant icons alike. Otherwise the structural walk runs
     * before the text scan, so a text match overwrites a structural one for the same type. Every
     * type not found, or found with 0 or less, is removed, so each call replaces the whole timer
     * set rather than merging into it.
     */
    public static synchronized void apply(Object snapshot) {
        if (snapshot == null) {
            clear();
            return;
        }

        EnumMap<TimerType, TimerValue> extracted = new EnumMap<>(TimerType.class);
        IdentityHashMap<Object, Boolean> visited = new IdentityHashMap<>();
        // The root path is the class's simple name, and every nested name is appended to it.
        extractValue(snapshot, snapshot.getClass().getSimpleName(), extracted, visited, 0);
        extractFromText(snapshot.toString(), extracted);

        long now = System.nanoTime();
        for (TimerType type : TimerType.values()) {
            TimerValue value = extracted.get(type);
            if (value == null || value.amount <= 0L) {
                EXPIRES_AT_NANOS.remove(type);
                continue;
            }
            // Example: instaKillTicks of 200 gives now + 200 × 50 ms, ten seconds ahead; safeAdd
            // saturates instead of wrapping.
            EXPIRES_AT_NANOS.put(type, safeAdd(now, toDurationNanos(value.amount, value.sourceName)));
        }
    }

    /**
     * Expired entries are removed on read, so a query can change the table.
     */
    public static synchronized boolean isActive(TimerType type) {
        if (type == null) return false;
        Long expiresAt = EXPIRES_AT_NANOS.get(type);
        if (expiresAt == null) return false;
        if (expiresAt <= System.nanoTime()) {
            EXPIRES_AT_NANOS.remove(type);
            return false;
        }
        return true;
    }

    public static synchronized List<ActiveTimer> getActiveTimers() {
        long now = System.nanoTime();
        List<ActiveTimer> out = new ArrayList<>();
        for (TimerType type : TimerType.values()) {
            Long expiresAt = EXPIRES_AT_NANOS.get(type);
            if (expiresAt == null) continue;
            long remainingNanos = expiresAt - now;
            if (remainingNanos <= 0L) {
                EXPIRES_AT_NANOS.remove(type);
                continue;
            }
            out.add(new ActiveTimer(type, formatTime(remainingNanos)));
        }
        return List.copyOf(out);
    }

    /**
     * Each line reads like "Double Points: 1:05", in TimerType order.
     */
    public static synchronized List<String> getStatusLines() {
        List<String> lines = new ArrayList<>();
        for (ActiveTimer timer : getActiveTimers()) {
            lines.add(timer.type().displayName + ": " + timer.remainingText());
        }
        return List.copyOf(lines);
    }

    public static synchronized void clear() { EXPIRES_AT_NANOS.clear(); INSTANT_ICON_STARTS.clear(); }

    /**
     * Recursive walk carrying a dotted path of map keys, indexes and record component names;
     * numbers are matched against the whole path, so a number under a key like instakill counts
     * even if its own name does not. Depth stops 6 levels below the root, and the identity map
     * stops cycles and repeat visits of the same object.
     */
    private static void extractValue(Object value, String path,
            EnumMap<TimerType, TimerValue> extracted, IdentityHashMap<Object, Boolean> visited, int depth) {
        if (value == null || depth > 6) return;

        if (value instanceof Number || value instanceof CharSequence || value instanceof Enum<?>) {
            if (value instanceof Number number) captureNamedNumber(path, number.longValue(), extracted);
            else if (value instanceof Enum<?> enumValue) extractFromText(enumValue.name(), extracted);
            else extractFromText(value.toString(), extracted);
            return;
        }

        // Booleans, characters and Class objects carry no timer and are skipped before being
        // marked visited.
        if (isSimpleValue(value)) return;
        if (visited.put(value, Boolean.TRUE) != null) return;

        if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys become path segments through string concatenation, so a key instakill under
                // root gives root.instakill.
                String childPath = path + "." + entry.getKey();
                extractValue(entry.getValue(), childPath, extracted, visited, depth + 1);
            }
            return;
        }
        if (value instanceof Iterable<?> iterable) {
            int index = 0;
            for (Object child : iterable) {
                extractValue(child, path + "[" + index + "]", extracted, visited, depth + 1);
                index++;
            }
            return;
        }

        Class<?> type = value.getClass();
        if (type.isArray()) {
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                extractValue(Array.get(value, i), path + "[" + i + "]", extracted, visited, depth + 1);
            }
            return;
        }

        // Objects that are not maps, iterables, arrays or records are not descended into.
        if (type.isRecord()) extractRecord(value, path, extracted, visited, depth);
    }

    /**
     * Pairs a type with a duration inside one record: a record with type = FIRE_SALE and
     * remainingTicks = 300 yields the path root.FIRE_SALE.remainingTicks, whose normalized form
     * contains firesale and tick, so FIRE_SALE gets 300 ticks. When several components qualify,
     * the later one wins.
     */
    private static void extractRecord(Object record, String path,
            EnumMap<TimerType, TimerValue> extracted, IdentityHashMap<Object, Boolean> visited, int depth) {
        RecordComponent[] components = record.getClass().getRecordComponents();

        String nameFromEnum = "";
        Long remainingValue = null;
        String remainingName = "";
        Integer timerOrdinal = null;

        for (RecordComponent component : components) {
            Object child = invokeAccessor(record, component.getAccessor());
            if (child == null) continue;
            String componentName = component.getName();
            String normalized = normalize(componentName);

            if (child instanceof Enum<?> enumValue) {
                nameFromEnum = enumValue.name();
            } else if (child instanceof CharSequence text && containsTypeWord(normalized)) {
                nameFromEnum = text.toString();
            } else if (child instanceof Number number) {
                // A component whose name contains ordinal supplies a fallback type when no enum or
                // type-named text was found.
                if (normalized.contains("ordinal")) timerOrdinal = number.intValue();
                if (containsDurationWord(normalized)) {
                    remainingValue = number.longValue();
                    remainingName = componentName;
                }
            }
        }

        if (nameFromEnum.isBlank() && timerOrdinal != null) {
            nameFromEnum = timerNameForOrdinal(timerOrdinal);
        }
        if (!nameFromEnum.isBlank() && remainingValue != null) {
            captureNamedNumber(path + "." + nameFromEnum + "." + remainingName, remainingValue, extracted);
        }

        // The second pass recurses into every component as well, so directly named numbers such as
        // instaKillTicks are captured too; accessors are invoked a second time here.
        for (RecordComponent component : components) {
            Object child = invokeAccessor(record, component.getAccessor());
            extractValue(child, path + "." + component.getName(), extracted, visited, depth + 1);
        }
    }

    /**
     * Any reflection failure yields null, which both record passes treat as an absent component.
     */
    private static Object invokeAccessor(Object target, Method accessor) {
        try {
            if (!accessor.canAccess(target)) accessor.trySetAccessible();
            return accessor.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Digit runs too large for a long throw NumberFormatException, and only that pair is skipped.
     */
    private static void extractFromText(String text, EnumMap<TimerType, TimerValue> extracted) {
        if (text == null || text.isBlank()) return;
        Matcher matcher = NAMED_NUMBER_PATTERN.matcher(text);
        while (matcher.find()) {
            try {
                captureNamedNumber(matcher.group(1), Long.parseLong(matcher.group(2)), extracted);
            } catch (NumberFormatException ignored) {}
        }
    }

    /**
     * Negative values are stored as 0, which apply then treats as inactive; a later match for the
     * same type overwrites an earlier one.
     */
    private static void captureNamedNumber(String name, long value,
            EnumMap<TimerType, TimerValue> extracted) {
        TimerType type = timerTypeForName(name);
        if (type == null) return;
        extracted.put(type, new TimerValue(Math.max(0L, value), name == null ? "" : name));
    }

    /**
     * The first match in the order below wins, tested on the normalized name. The instan exclusion
     * keeps words such as instant from counting as insta-kill, while a name containing instakill
     * still matches through the first test.
     */
    private static TimerType timerTypeForName(String name) {
        String key = normalize(name);
        if (key.contains("instakill") || (key.contains("insta") && !key.contains("instan"))) return TimerType.INSTA_KILL;
        if (key.contains("firesale") || (key.contains("fire") && key.contains("sale"))) return TimerType.FIRE_SALE;
        if (key.contains("doublepoints") || (key.contains("double") && key.contains("point"))) {
            return TimerType.DOUBLE_POINTS;
        }
        if (key.contains("deathmachine") || (key.contains("death") && key.contains("machine"))) {
            return TimerType.DEATH_MACHINE;
        }
        if (key.contains("infiniteammo") || (key.contains("infinite") && key.contains("ammo"))) {
            return TimerType.INFINITE_AMMO;
        }
        return null;
    }

    /**
     * Tested against normalized names, so remainingTicks, durationSeconds and timeLeft all
     * qualify.
     */
    private static boolean containsDurationWord(String normalized) {
        return normalized.contains("remaining")
                || normalized.contains("duration")
                || normalized.contains("tick")
                || normalized.contains("second")
                || normalized.contains("time");
    }

    /**
     * Text components whose names contain these words are read as the powerup's name.
     */
    private static boolean containsTypeWord(String normalized) {
        return normalized.contains("type") || normalized.contains("name") || normalized.contains("powerup");
    }

    /**
     * The ordinals follow TimerType. Any other ordinal gives a blank name, so nothing is
     * captured.
     */
    private static String timerNameForOrdinal(int ordinal) {
        return switch (ordinal) {
            case 0 -> "instakill";
            case 1 -> "firesale";
            case 2 -> "doublepoints";
            case 3 -> "deathmachine";
            case 4 -> "infiniteammo";
            default -> "";
        };
    }

    /**
     * The unit comes from the source name: millis is tested before second because milliseconds
     * contains second, and anything else counts as ticks. Example: 30 from fireSaleSeconds gives
     * 30 s, 200 from instaKillTicks gives 10 s. The division check caps the result at 24 hours
     * before the multiply could overflow.
     */
    private static long toDurationNanos(long value, String sourceName) {
        String key = normalize(sourceName);
        long unitNanos = NANOS_PER_TICK;
        if (key.contains("millisecond") || key.contains("millis")) {
            unitNanos = 1_000_000L;
        } else if (key.contains("second")) {
            unitNanos = NANOS_PER_SECOND;
        }
        if (value <= 0) return 0L;
        if (value > MAX_TIMER_NANOS / unitNanos) return MAX_TIMER_NANOS;
        return Math.min(MAX_TIMER_NANOS, value * unitNanos);
    }

    /**
     * Saturates at Long.MAX_VALUE when the sum would overflow instead of wrapping to a negative
     * value.
     */
    private static long safeAdd(long left, long right) {
        if (right > 0 && left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
        return left + right;
    }

    private static String formatTime(long remainingNanos) {
        // Rounds up to whole seconds so an active timer never shows 0: 9.1 s shows 10s, and 61.2 s
        // becomes 62 s, shown as 1:02.
        long remainingSeconds = Math.max(0L, (remainingNanos + NANOS_PER_SECOND - 1L) / NANOS_PER_SECOND);
        long minutes = remainingSeconds / 60L;
        long seconds = remainingSeconds % 60L;
        if (minutes > 0) return String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
        return remainingSeconds + "s";
    }

    private static boolean isSimpleValue(Object value) {
        return value instanceof Boolean || value instanceof Character
                || value instanceof Class<?>;
    }

    /**
     * Lower-cases and drops everything but ASCII letters and digits, so Insta_Kill and insta-kill
     * both become instakill.
     */
    private static String normalize(String value) {
        if (value == null) return "";
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * amount is the raw count in the unit implied by sourceName, not nanoseconds.
     */
    private record TimerValue(long amount, String sourceName) {}

    /**
     * remainingText is already formatted by formatTime.
     */
    public record ActiveTimer(TimerType type, String remainingText) {}
}
