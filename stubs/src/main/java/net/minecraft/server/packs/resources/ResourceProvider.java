// Stand-in for the host's net.minecraft.server.packs.resources.ResourceProvider, not the real class: only what slib calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    /** open: the resource's bytes; throws if there is none. */
    InputStream m_215595_(ResourceLocation location) throws IOException;

    /** Host-side: reads {@code assets/<namespace>/<path>} from a class loader. */
    static ResourceProvider fromClassLoader(ClassLoader loader) {
        return location -> {
            String name = "assets/" + location.m_135827_() + "/" + location.m_135815_();
            InputStream in = loader.getResourceAsStream(name);
            if (in == null) {
                throw new FileNotFoundException(name);
            }
            return in;
        };
    }
}
