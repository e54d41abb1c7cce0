// Stand-in for the host's net.minecraftforge.common.ForgeConfigSpec, not the real class: only what slib calls.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /** Host side: the defined values in declaration order. */
    public List<ConfigValue<?>> values() {
        return values;
    }

    public static class Builder {
        private final List<String> groups = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        /** Dotted paths push one group per part. */
        public Builder push(String path) {
            // A pending comment carries past push to the next value here; Forge attaches it to the
            // pushed group.
            groups.addAll(Arrays.asList(path.split("\\.")));
            return this;
        }

        public Builder pop() {
            if (groups.isEmpty()) {
                throw new IllegalArgumentException("pop() without a pushed group");
            }
            groups.remove(groups.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(path, defaultValue);
        }

        /**
         * min and max are ignored here; Forge returns an IntValue that keeps and checks the range.
         */
        public ConfigValue<Integer> defineInRange(String path, int defaultValue, int min, int max) {
            return add(path, defaultValue);
        }

        /**
         * The range is ignored here too; Forge returns a DoubleValue.
         */
        public ConfigValue<Double> defineInRange(String path, double defaultValue, double min, double max) {
            return add(path, defaultValue);
        }

        private <T> ConfigValue<T> add(String path, T defaultValue) {
            List<String> full = new ArrayList<>(groups);
            full.addAll(Arrays.asList(path.split("\\.")));
            ConfigValue<T> value = new ConfigValue<>(full, defaultValue, comment);
            // A comment belongs to the next value only.
            comment = null;
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final String comment;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, String comment) {
            this.path = List.copyOf(path);
            this.comment = comment;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        /** Host side: the comment given just before this value was defined (null if none). */
        public String getComment() {
            return comment;
        }
    }
}
