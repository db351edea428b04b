// Stand-in for NeoForge 21.1: a typed config specification backed by a TOML file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig loadedConfig;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        for (ConfigValue<?> value : values) {
            value.spec = this;
        }
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    public boolean isLoaded() {
        return loadedConfig != null;
    }

    /** Host-only (called through ModConfig.load): reads the file, corrects invalid or missing values to their defaults, writes it back if needed. */
    @Override
    public synchronized void load(Path path) {
        try {
            Path parent = path.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            boolean existed = Files.exists(path);
            CommentedFileConfig config = CommentedFileConfig.builder(path, TomlFormat.instance()).sync().preserveInsertionOrder().build();
            if (existed) {
                try {
                    config.load();
                } catch (RuntimeException parseError) {
                    System.err.println("[config] " + path + " could not be read (" + parseError.getMessage() + "); it is replaced with defaults");
                    Files.copy(path, path.resolveSibling(path.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
                    config.clear();
                }
            }
            boolean changed = !existed;
            for (Map.Entry<List<String>, String> comment : sectionComments.entrySet()) {
                config.setComment(comment.getKey(), comment.getValue());
            }
            for (ConfigValue<?> value : values) {
                Object raw = config.get(value.path);
                // When a number falls outside its range, NeoForge's correction clamps it to the
                // nearest bound. This stub resets any invalid value to its default, so with a
                // range of 1 ~ 10, a stored 15 becomes the default here, not 10.
                if (raw == null || !value.isValid(raw)) {
                    if (raw != null) {
                        System.err.println("[config] " + String.join(".", value.path) + " = " + raw + " is invalid; reset to " + value.getDefault());
                    }
                    config.set(value.path, value.toStored(value.getDefault()));
                    changed = true;
                }
                if (value.comment != null) {
                    config.setComment(value.path, value.comment);
                }
            }
            this.file = path;
            this.loadedConfig = config;
            for (ConfigValue<?> value : values) {
                value.clearCache();
            }
            if (changed) {
                config.save();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the current values to the config file. */
    public synchronized void save() {
        if (loadedConfig == null) {
            throw new IllegalStateException("Cannot save config value without assigned Config object present");
        }
        if (loadedConfig instanceof CommentedFileConfig fileConfig) {
            fileConfig.save();
        }
    }

    /** Host-only: the file this spec was loaded from (null before loading). */
    public Path getFile() {
        return file;
    }

    public List<ConfigValue<?>> getValues() {
        return Collections.unmodifiableList(values);
    }

    private static List<String> split(String path) {
        return Arrays.asList(path.split("\\."));
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = this.comment == null ? comment : this.comment + "\n" + comment;
            return this;
        }

        public Builder comment(String... comment) {
            for (String line : comment) {
                comment(line);
            }
            return this;
        }

        /**
         * The key is dropped here, while NeoForge keeps it as the translation key that its config
         * screen shows for the next defined value.
         */
        public Builder translation(String translationKey) {
            return this;
        }

        /**
         * Nothing is recorded here, while NeoForge marks the next defined value as needing a world
         * restart after it changes.
         */
        public Builder worldRestart() {
            return this;
        }

        /**
         * Nothing is recorded here, while NeoForge marks the next defined value as needing a game
         * restart after it changes.
         */
        public Builder gameRestart() {
            return this;
        }

        public Builder push(String path) {
            return push(split(path));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (comment != null) {
                sectionComments.put(List.copyOf(currentPath), " " + comment.replace("\n", "\n "));
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        private List<String> fullPath(List<String> path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(path);
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V add(V value, String extraComment) {
            String text = comment;
            if (extraComment != null) {
                text = text == null ? extraComment : text + "\n" + extraComment;
            }
            value.comment = text == null ? null : " " + text.replace("\n", "\n ");
            comment = null;
            for (ConfigValue<?> existing : values) {
                if (existing.path.equals(value.path)) {
                    throw new IllegalArgumentException("Config value " + String.join(".", value.path) + " is defined twice");
                }
            }
            values.add(value);
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(split(path), defaultValue);
        }

        public <T> ConfigValue<T> define(List<String> path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return define(path, () -> defaultValue, raw -> raw != null && type.isInstance(raw));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return define(split(path), () -> defaultValue, validator);
        }

        public <T> ConfigValue<T> define(String path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            return define(split(path), defaultSupplier, validator);
        }

        public <T> ConfigValue<T> define(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            return add(new ConfigValue<>(fullPath(path), defaultSupplier, validator, raw -> raw), null);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return define(split(path), defaultValue);
        }

        public BooleanValue define(List<String> path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), () -> defaultValue), null);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return defineInRange(split(path), defaultValue, min, max);
        }

        public IntValue defineInRange(List<String> path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), () -> defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return defineInRange(split(path), defaultValue, min, max);
        }

        public LongValue defineInRange(List<String> path, long defaultValue, long min, long max) {
            return add(new LongValue(fullPath(path), () -> defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return defineInRange(split(path), defaultValue, min, max);
        }

        public DoubleValue defineInRange(List<String> path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), () -> defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return defineEnum(split(path), defaultValue);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(List<String> path, V defaultValue) {
            List<String> names = new ArrayList<>();
            for (V constant : defaultValue.getDeclaringClass().getEnumConstants()) {
                names.add(constant.name());
            }
            return add(new EnumValue<>(fullPath(path), defaultValue), "Allowed Values: " + String.join(", ", names));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(split(path), () -> defaultValue, elementValidator, false);
        }

        /**
         * newElementSupplier is ignored in this stub, while NeoForge keeps it to build entries for
         * new list items in its config screen; the same holds for the other list overloads that
         * take it.
         */
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return defineList(split(path), () -> defaultValue, elementValidator, false);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, Supplier<List<? extends T>> defaultSupplier, Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return defineList(split(path), defaultSupplier, elementValidator, false);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(split(path), () -> defaultValue, elementValidator, true);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return defineList(split(path), () -> defaultValue, elementValidator, true);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, Supplier<List<? extends T>> defaultSupplier, Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return defineList(split(path), defaultSupplier, elementValidator, true);
        }

        private <T> ConfigValue<List<? extends T>> defineList(List<String> path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator, boolean allowEmpty) {
            Predicate<Object> validator = raw -> {
                if (!(raw instanceof List<?> list) || (!allowEmpty && list.isEmpty())) {
                    return false;
                }
                for (Object element : list) {
                    if (!elementValidator.test(element)) {
                        return false;
                    }
                }
                return true;
            };
            return add(new ConfigValue<>(fullPath(path), defaultSupplier, validator, raw -> raw), null);
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values), new LinkedHashMap<>(sectionComments));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        private final Function<Object, T> converter;
        String comment;
        ModConfigSpec spec;
        private T cachedValue;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator, Function<Object, ?> converter) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
            @SuppressWarnings("unchecked")
            Function<Object, T> typed = (Function<Object, T>) converter;
            this.converter = typed;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        public ModConfigSpec getSpec() {
            return spec;
        }

        boolean isValid(Object raw) {
            return validator.test(raw);
        }

        Object toStored(Object value) {
            return value instanceof Enum<?> e ? e.name() : value;
        }

        public T getRaw() {
            if (spec == null || spec.loadedConfig == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            Object raw = spec.loadedConfig.get(path);
            if (raw == null || !isValid(raw)) {
                return getDefault();
            }
            return converter.apply(raw);
        }

        @Override
        public T get() {
            T value = cachedValue;
            if (value == null) {
                value = getRaw();
                cachedValue = value;
            }
            return value;
        }

        public void set(T value) {
            if (spec == null || spec.loadedConfig == null) {
                throw new IllegalStateException("Cannot set config value before config is loaded.");
            }
            spec.loadedConfig.set(path, toStored(value));
            cachedValue = null;
        }

        public void save() {
            if (spec == null) {
                throw new IllegalStateException("Cannot save config value before the spec is built");
            }
            spec.save();
        }

        public void clearCache() {
            cachedValue = null;
        }

        @Override
        public String toString() {
            return String.join(".", path);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements java.util.function.BooleanSupplier {
        BooleanValue(List<String> path, Supplier<Boolean> defaultSupplier) {
            super(path, defaultSupplier, raw -> raw instanceof Boolean, raw -> (Boolean) raw);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }

        public boolean isTrue() {
            return get();
        }

        public boolean isFalse() {
            return !get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements java.util.function.IntSupplier {
        IntValue(List<String> path, Supplier<Integer> defaultSupplier, int min, int max) {
            super(path, defaultSupplier, raw -> isIntegral(raw) && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max,
                    raw -> ((Number) raw).intValue());
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }

    public static class LongValue extends ConfigValue<Long> implements java.util.function.LongSupplier {
        LongValue(List<String> path, Supplier<Long> defaultSupplier, long min, long max) {
            super(path, defaultSupplier, raw -> isIntegral(raw) && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max,
                    raw -> ((Number) raw).longValue());
        }

        @Override
        public long getAsLong() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> implements java.util.function.DoubleSupplier {
        DoubleValue(List<String> path, Supplier<Double> defaultSupplier, double min, double max) {
            super(path, defaultSupplier, raw -> raw instanceof Number n && !Double.isNaN(n.doubleValue()) && n.doubleValue() >= min && n.doubleValue() <= max,
                    raw -> ((Number) raw).doubleValue());
        }

        @Override
        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T defaultValue) {
            super(path, () -> defaultValue, raw -> parse(defaultValue.getDeclaringClass(), raw) != null,
                    raw -> parse(defaultValue.getDeclaringClass(), raw));
        }

        private static <E extends Enum<E>> E parse(Class<E> type, Object raw) {
            if (type.isInstance(raw)) {
                return type.cast(raw);
            }
            if (raw instanceof String name) {
                for (E constant : type.getEnumConstants()) {
                    if (constant.name().equalsIgnoreCase(name)) {
                        return constant;
                    }
                }
            }
            return null;
        }
    }

    private static boolean isIntegral(Object raw) {
        return raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte;
    }

}
