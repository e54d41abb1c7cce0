package en.antinimus.slib.api.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * One entry defined through a {@link ConfigSection}: its path, default and comment as given, and
 * the spec value that holds what is currently configured.
 */
public record ConfigKey<T>(String path, T defaultValue, String comment, ForgeConfigSpec.ConfigValue<T> configValue) {

    /** The current value; the default when the key has no spec value behind it. */
    public T get() {
        if (configValue == null) return defaultValue;
        T v = configValue.get();
        return v == null ? defaultValue : v;
    }
}
