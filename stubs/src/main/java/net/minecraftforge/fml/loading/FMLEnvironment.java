// Stand-in for the host's net.minecraftforge.fml.loading.FMLEnvironment, not the real class: only what slib calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The running side; the host sets it at start (null until then). */
    public static Dist dist;
}
