// Stand-in for the host's net.minecraftforge.network.simple.SimpleChannel, not the real class: only what slib calls.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Loopback channel: a sent message is encoded, decoded again and the copy handed to the consumer
 * registered for its class, in this process and on the sending thread.
 */
public class SimpleChannel {
    private record Registration<M>(BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                   BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Registration<?>> byClass = new ConcurrentHashMap<>();
    private final Map<Integer, Class<?>> byId = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    /** The direction is not enforced here; the consumer sees the actual one on its Context. */
    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(type, id);
    }

    /** To the server, from the local client's player. */
    public <M> void sendToServer(M message) {
        deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, localSender()));
    }

    /** To each player the target resolves to; nothing on a dedicated server, which has no local client. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        for (ServerPlayer player : target.players()) {
            deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null));
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkEvent.Context context) {
        Registration<M> reg = (Registration<M>) byClass.get(message.getClass());
        if (reg == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        reg.encoder().accept(message, buf);
        M copy = reg.decoder().apply(buf);
        reg.consumer().accept(copy, () -> context);
    }

    private static ServerPlayer localSender() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Minecraft mc = FMLEnvironment.dist == Dist.CLIENT ? Minecraft.m_91087_() : null;
        LocalPlayer local = mc == null ? null : mc.f_91074_;
        if (server == null || local == null) {
            return null;
        }
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_20148_().equals(local.m_20148_())) {
                return p;
            }
        }
        return null;
    }

    public class MessageBuilder<M> {
        private final Class<M> type;
        private final int id;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(Class<M> type, int id) {
            this.type = type;
            this.id = id;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        /** The loopback has one thread, so this is the same as {@link #consumerNetworkThread}. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            return consumerNetworkThread(consumer);
        }

        /** Registers the message; an id or class already on the channel is refused. */
        public void add() {
            synchronized (SimpleChannel.this) {
                if (byId.containsKey(id)) {
                    throw new IllegalArgumentException("Message id " + id + " already registered on " + name + " for " + byId.get(id).getName());
                }
                if (byClass.containsKey(type)) {
                    throw new IllegalArgumentException("Message class " + type.getName() + " already registered on " + name);
                }
                byId.put(id, type);
                byClass.put(type, new Registration<>(encoder, decoder, consumer));
            }
        }
    }
}
