// Stand-in for the host's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext, not the real class: only what slib calls.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();
    private static volatile IEventBus modEventBus;

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    /** Host side: the mod bus, set before the mod is constructed. */
    public static void setModEventBus(IEventBus bus) {
        modEventBus = bus;
    }
}
