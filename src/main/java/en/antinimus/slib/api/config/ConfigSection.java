package en.antinimus.slib.api.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * A TOML-style namespace inside a {@link ConfigSpec}. Created by
 * {@link ConfigSpec#section(String)}, which pushes the named group; the
 * typed builders below then define entries inside it.
 */
public final class ConfigSection {

    private final String name;
    private final ForgeConfigSpec.Builder builder;
    /**
     * This list is not synchronized. Sections are meant to be filled from one thread during setup.
     */
    private final List<ConfigKey<?>> keys = new ArrayList<>();

    /**
     * The builder is shared with the owning ConfigSpec. Entries land in whatever group the builder
     * has pushed at call time, which is this section only until pop() or another section() call.
     */
    public ConfigSection(String name, ForgeConfigSpec.Builder builder) {
        this.name = name;
        this.builder = builder;
    }

    public String name() {
        return name;
    }

    /**
     * Every {@link ConfigKey} defined through this section's {@code bool}
     * / {@code integer} / {@code decimal} / {@code string} builders, in
     * declaration order. Read-only view.
     */
    public List<ConfigKey<?>> keys() {
        return Collections.unmodifiableList(keys);
    }

    /** Boolean entry. */
    public ConfigKey<Boolean> bool(String path, boolean defaultValue, String comment) {
        // A null comment becomes "", and the key records the same normalized text that went to the
        // builder.
        String c = comment == null ? "" : comment;
        // The builder's comment applies to the next defined value, so comment() must stay directly
        // before define().
        ForgeConfigSpec.ConfigValue<Boolean> defined = builder.comment(c).define(path, defaultValue);
        ConfigKey<Boolean> key = new ConfigKey<>(path, defaultValue, c, defined);
        keys.add(key);
        return key;
    }

    /** Bounded integer entry. */
    public ConfigKey<Integer> integer(String path, int defaultValue, int min, int max, String comment) {
        String c = comment == null ? "" : comment;
        // The spec validates stored values against min..max inclusive. For example, with min 1 and
        // max 10, a stored 0 is out of range.
        ForgeConfigSpec.ConfigValue<Integer> defined = builder.comment(c).defineInRange(path, defaultValue, min, max);
        ConfigKey<Integer> key = new ConfigKey<>(path, defaultValue, c, defined);
        keys.add(key);
        return key;
    }

    /** Bounded double entry. */
    public ConfigKey<Double> decimal(String path, double defaultValue, double min, double max, String comment) {
        String c = comment == null ? "" : comment;
        ForgeConfigSpec.ConfigValue<Double> defined = builder.comment(c).defineInRange(path, defaultValue, min, max);
        ConfigKey<Double> key = new ConfigKey<>(path, defaultValue, c, defined);
        keys.add(key);
        return key;
    }

    /** String entry. */
    public ConfigKey<String> string(String path, String defaultValue, String comment) {
        String c = comment == null ? "" : comment;
        // A null default becomes "", so the key's default and the spec default are the same
        // string.
        String d = defaultValue == null ? "" : defaultValue;
        ForgeConfigSpec.ConfigValue<String> defined = builder.comment(c).define(path, d);
        ConfigKey<String> key = new ConfigKey<>(path, d, c, defined);
        keys.add(key);
        return key;
    }
}
