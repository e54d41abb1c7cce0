/*
 * Builds a two-section spec and checks several rules. Keys keep their registration order with
 * paths of section then key, a null comment becomes an empty string, and a null string default
 * becomes an empty value. A key reads a value set through its configValue, and building again
 * gives an equal spec.
 */
package en.antinimus.slib.api.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

import org.junit.jupiter.api.Test;

class ConfigSpecTest {

    @Test
    void sectionsBuildASpecWithPathsDefaultsAndCommentsInOrder() {
        ConfigSpec spec = new ConfigSpec();
        ConfigSection wind = spec.section("wind");
        ConfigKey<Boolean> on = wind.bool("enabled", true, "Wind on");
        ConfigKey<Double> strength = wind.decimal("strength", 0.5, 0.0, 1.0, null);
        // pop closes wind, so ui starts its own top-level path instead of nesting under wind.
        spec.pop();
        ConfigSection ui = spec.section("ui");
        ConfigKey<Integer> radius = ui.integer("radius", 10, 1, 20, "Corner radius");
        ConfigKey<String> pack = ui.string("pack", null, "Font pack");
        ForgeConfigSpec built = spec.build();

        assertEquals(List.of(List.of("wind", "enabled"), List.of("wind", "strength"), List.of("ui", "radius"),
                List.of("ui", "pack")), built.values().stream().map(ForgeConfigSpec.ConfigValue::getPath).toList());
        assertEquals(List.of("Wind on", "", "Corner radius", "Font pack"),
                built.values().stream().map(ForgeConfigSpec.ConfigValue::getComment).toList());
        assertEquals(List.of(true, 0.5, 10, ""), List.of(on.get(), strength.get(), radius.get(), pack.get()));
        radius.configValue().set(15);
        assertEquals(15, radius.get());
        assertEquals(built, spec.build());
    }
}
