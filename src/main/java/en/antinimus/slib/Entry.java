/*
 * Sets the mod up when the loader constructs it: it takes the mod and Forge event buses, runs the
 * registry, network, wind-sync and failover bootstraps, then attaches server hooks to the Forge
 * bus and, on a client only, client hooks to both buses. One static logger named after the mod id
 * is shared through logger().
 */
package en.antinimus.slib;

import en.antinimus.slib.api.bootstrap.ClientBootstrap;
import en.antinimus.slib.api.bootstrap.Registry;
import en.antinimus.slib.api.bootstrap.ServerBootstrap;
import en.antinimus.slib.api.net.Network;
import en.antinimus.slib.api.physics.WindSync;
import en.antinimus.slib.sbs.Failover;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod start. The {@link Mod.EventBusSubscriber} classes are registered by the loader; this only
 * sets up the shared state and hands the buses to the side bootstraps.
 */
@Mod("slib")
public final class Entry {

    private static final Logger LOGGER = LoggerFactory.getLogger("slib");

    public static Logger logger() {
        return LOGGER;
    }

    public Entry() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        IEventBus forgeBus = MinecraftForge.EVENT_BUS;

        Registry.bootstrap();
        Network.bootstrap();
        WindSync.bootstrap();
        Failover.bootstrap();
        // Server hooks are attached on both distributions, since a client also runs an integrated
        // server.
        ServerBootstrap.init(forgeBus);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientBootstrap.init(modBus, forgeBus);
        }
    }
}
