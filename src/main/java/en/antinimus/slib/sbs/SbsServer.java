package en.antinimus.slib.sbs;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Server-side bridge. Drives the {@link Failover}'s tick notifications when
 * running as a dedicated server (no client SBS bridge present).
 */
@Mod.EventBusSubscriber(modid = "slib", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.DEDICATED_SERVER)
public final class SbsServer {

    /**
     * Registered only on a dedicated server; elsewhere the client tick hook drives game time.
     */
    private SbsServer() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        // The overworld's game time drives cooldown expiry through updateGameTime: the clock the
        // client's level shows too, so in single player both sides feed the failover one clock.
        long gameTime = server.m_129880_(Level.f_46428_).m_46467_();
        Failover.get().updateGameTime(gameTime);
    }

    /** Best-effort overworld id used to populate {@link CrashReport#levelId()}. */
    public static String resolveLevelId() {
        // Any exception or missing server yields an empty id, so building a crash report never
        // fails here.
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                return "";
            }
            ServerLevel level = server.m_129880_(Level.f_46428_);
            if (level == null) {
                // Used when the overworld level is absent.
                return server.m_129910_().m_5462_();
            }
            return level.m_46472_().m_135782_().toString();
        } catch (Throwable t) {
            return "";
        }
    }
}
