package en.antinimus.slib.api.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Declarative config spec accumulator. Consumer mods build a
 * {@link ForgeConfigSpec} from their keys without touching Forge's
 * {@link ForgeConfigSpec.Builder} directly; the sections expose typed
 * helpers for every supported value kind.
 *
 * <p>Sections nest: call {@link #section(String)} to push a new TOML
 * namespace onto the file. {@link #build()} materialises the spec.
 */
public final class ConfigSpec {

    private final ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
    private final List<ConfigSection> sections = new ArrayList<>();
    private ForgeConfigSpec built;

    public ConfigSection section(String name) {
        ConfigSection section = new ConfigSection(name, builder);
        // push nests under the current group. section("a") followed by section("b") with no pop()
        // between them gives the path a.b.
        builder.push(name);
        sections.add(section);
        return section;
    }

    /** Pop one level, pairs with {@link #section(String)}. */
    public void pop() {
        builder.pop();
    }

    /** Build the underlying {@link ForgeConfigSpec}. Idempotent. */
    public ForgeConfigSpec build() {
        // The first built spec is cached and returned from then on. Entries defined after the
        // first build() are not in it.
        if (built == null) {
            built = builder.build();
        }
        return built;
    }

    public List<ConfigSection> sections() {
        return Collections.unmodifiableList(sections);
    }
}
