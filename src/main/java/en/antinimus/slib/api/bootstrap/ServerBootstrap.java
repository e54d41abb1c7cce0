package en.antinimus.slib.api.bootstrap;

import en.antinimus.slib.Entry;
import en.antinimus.slib.api.boost.Boost;
import en.antinimus.slib.api.physics.WindSync;
import en.antinimus.slib.sbs.Failover;

import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side wiring: clears per-player state on logout, feeds the game
 * time to the failover at the end of each server tick, and clears the
 * wind send throttle and shuts down {@link Boost} when the server stops.
 */
@Mod.EventBusSubscriber(modid = "slib", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ServerBootstrap {

    private ServerBootstrap() {
    }

    public static void init(IEventBus forgeBus) {
        Entry.logger().debug("Slib ServerBootstrap init");
    }

    /**
     * Fires once per player disconnect. The player's UUID is the cleanup
     * key; a later re-login of the same UUID rebuilds its state.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event == null || event.getEntity() == null) {
            return;
        }
        // The id passed here is the key that guards and disconnect hooks were registered under.
        Registry.clearPlayerState(event.getEntity().m_20148_());
        Entry.logger().debug("Slib cleared player state on disconnect: {}", event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires in both START and END phases. Acting only on END updates the
        // failover once per tick, after the tick's work.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Before the failover is bootstrapped, ticks are ignored rather than calling
        // Failover.get().
        if (Failover.isBootstrapped()) {
            // The overworld's game time, as SbsServer and the client's level give it: one clock.
            Failover.get().updateGameTime(event.getServer().m_129880_(Level.f_46428_).m_46467_());
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The wind throttle is cleared before Boost shuts down.
        WindSync.clearAllSendThrottle();
        Boost.get().shutdown();
    }
}
