// Stand-in for the host's net.minecraftforge.network.PacketDistributor, not the real class: only what slib calls.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Resolves a target to the server players a message goes to. */
public class PacketDistributor<T> {
    /** Horizontal distance within which a player tracks an entity or chunk. */
    private static final double TRACKING_RANGE = 64.0;

    public static final PacketDistributor<ServerPlayer> PLAYER =
            new PacketDistributor<>(p -> p == null ? List.of() : List.of(p));
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(v -> {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : List.copyOf(server.m_6846_().m_11314_());
    });
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(e -> tracking(e, false));
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(e -> tracking(e, true));
    public static final PacketDistributor<LevelChunk> TRACKING_CHUNK = new PacketDistributor<>(c -> c == null
            ? List.of()
            : near(c.m_62953_(), c.m_7697_().f_45578_ * 16 + 8, c.m_7697_().f_45579_ * 16 + 8, null));

    private final Function<T, List<ServerPlayer>> resolver;

    private PacketDistributor(Function<T, List<ServerPlayer>> resolver) {
        this.resolver = resolver;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> resolver.apply(input.get()));
    }

    public PacketTarget noArg() {
        return with(() -> null);
    }

    private static List<ServerPlayer> tracking(Entity entity, boolean andSelf) {
        if (entity == null) {
            return List.of();
        }
        List<ServerPlayer> out = new ArrayList<>();
        if (andSelf && entity instanceof ServerPlayer self) {
            out.add(self);
        }
        out.addAll(near(entity.m_9236_(), entity.m_20185_(), entity.m_20189_(), entity));
        return out;
    }

    private static List<ServerPlayer> near(Level level, double x, double z, Entity except) {
        List<ServerPlayer> out = new ArrayList<>();
        if (level instanceof ServerLevel server) {
            for (ServerPlayer p : server.m_6907_()) {
                double dx = p.m_20185_() - x;
                double dz = p.m_20189_() - z;
                // Tracking in this stub is a fixed 64-block horizontal radius around the entity or
                // chunk centre, with height ignored. The host's distributor instead asks the
                // level's chunk map which players track the entity or hold the chunk, and that
                // depends on the entity type and the view distance.
                if (p != except && dx * dx + dz * dz <= TRACKING_RANGE * TRACKING_RANGE) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    public static final class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) {
            this.players = players;
        }

        /** Host side: the players this target resolves to now. */
        public List<ServerPlayer> players() {
            return players.get();
        }
    }
}
