/*
 * Exercises the consumer registry and its loaded-mod checks; both tests use Registry's shared
 * state, which nothing here resets.
 */
package en.antinimus.slib.api.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.Test;

class RegistryTest {

    @Test
    void consumersAndVersionsComeFromTheDeclarationElseModList() {
        ModList.get().add("loadedmod", "2.3.1");
        // The slib id, an empty id and a null id are not recorded as consumers, as the consumers
        // list checked below shows.
        Registry.registerConsumer("slib", "9");
        Registry.registerConsumer("");
        Registry.registerConsumer(null, "1");
        Registry.registerConsumer("loadedmod");
        Registry.registerConsumer("declared", "0.4");
        // A null version leaves the declared 0.4 in place; loadedmod, registered without a
        // version, is absent from consumerVersions and reads its version from ModList.
        Registry.registerConsumer("declared", null);

        assertEquals(List.of("loadedmod", "declared"), List.copyOf(Registry.consumers()));
        assertEquals(Map.of("declared", "0.4"), Registry.consumerVersions());
        assertEquals("0.4", Registry.consumerVersion("declared"));
        assertEquals("2.3.1", Registry.consumerVersion("loadedmod"));
        assertEquals("1.0.0", Registry.consumerVersion("slib"));
        assertEquals("absent", Registry.consumerVersion("missing"));
        // A later declaration replaces the ModList version for the same id.
        Registry.registerConsumer("loadedmod", "5");
        assertEquals("5", Registry.consumerVersion("loadedmod"));
    }

    @Test
    void requireLoadedThrowsNamingTheIdAndSoftRequirePicksTheFallback() {
        assertEquals("ok", Registry.requireLoaded("slib", () -> "ok"));
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> Registry.requireLoaded("nothere", () -> "x"));
        assertTrue(e.getMessage().contains("nothere"));
        // softRequireLoaded gives the first supplier's value when the id is loaded and the
        // second's otherwise.
        assertEquals("fallback", Registry.softRequireLoaded("nothere", () -> "present", () -> "fallback"));
        assertEquals("present", Registry.softRequireLoaded("slib", () -> "present", () -> "fallback"));
    }
}
