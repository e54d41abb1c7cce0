/*
 * Sends each dimension's server wind state to clients over a Forge SimpleChannel and applies
 * received state on the client. sendDimension does nothing until bootstrap has set the flag and
 * the channel. It snapshots WorldWind.server into a State at most once per game tick per dimension
 * and sends that State to each player in the level. handle feeds the decoded State into
 * WorldWind.client and sets remoteAuthority. The static throttle map and flag are reset only
 * through the clear methods.
 */
package en.antinimus.slib.api.physics;

import en.antinimus.slib.Entry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class WindSync {
   public static final ResourceLocation CHANNEL_ID = ResourceLocation.fromNamespaceAndPath("slib", "wind");
   public static final String PROTOCOL = "1";
   private static SimpleChannel channel;
   private static volatile boolean bootstrapped;
   private static volatile boolean remoteAuthority;
   private static final Map<ResourceKey<Level>, Long> LAST_SEND = new ConcurrentHashMap<>();

   private WindSync() {
   }

   /**
    * Registers the channel once. Both predicates accept only PROTOCOL.
    */
   public static void bootstrap() {
      // bootstrapped is set only after registration finishes, so a failure during registration
      // leaves it false and a later call runs registration again.
      if (!bootstrapped) {
         channel = NetworkRegistry.newSimpleChannel(CHANNEL_ID, () -> PROTOCOL,
               PROTOCOL::equals, PROTOCOL::equals);
         // Message id 0, sent only to clients; consumerMainThread runs handle on the client's main
         // thread, so WorldWind.client is updated from that thread.
         channel.messageBuilder(WindSync.State.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder(WindSync.State::encode).decoder(WindSync.State::decode).consumerMainThread(WindSync::handle).add();
         bootstrapped = true;
         Entry.logger().info("Slib wind sync channel '{}' ready", CHANNEL_ID);
      }
   }

   /**
    * True once any State has been received, and it stays true until clearRemoteAuthority.
    */
   public static boolean isRemoteAuthority() {
      return remoteAuthority;
   }

   public static void clearRemoteAuthority() {
      remoteAuthority = false;
   }

   /**
    * Removing a dimension's entry lets the next sendDimension for it send, even within the same
    * game tick.
    */
   public static void clearDimension(ResourceKey<Level> dim) {
      if (dim != null) {
         LAST_SEND.remove(dim);
      }
   }

   public static void clearAllSendThrottle() {
      LAST_SEND.clear();
   }

   public static void sendDimension(ServerLevel level) {
      if (bootstrapped && channel != null && level != null) {
         // A level without players is skipped before its throttle entry is written, so a later
         // call in the same tick still sends once players are present.
         if (!level.m_6907_().isEmpty()) {
            long gt = level.m_46467_();
            ResourceKey<Level> dim = level.m_46472_();
            // send at most once per game tick per dimension
            Long last = LAST_SEND.get(dim);
            // The comparison unboxes the stored Long; any different tick number, including a lower
            // one, triggers a send.
            if (last == null || last != gt) {
               LAST_SEND.put(dim, gt);
               WorldWind wind = WorldWind.server(level);
               WindSync.State state = WindSync.State.from(wind, gt);

               // One State is built per send and reused for every player.
               for(ServerPlayer player : level.m_6907_()) {
                  channel.send(PacketDistributor.PLAYER.with(() -> player), state);
               }

            }
         }
      }
   }

   private static void handle(WindSync.State state, Supplier<NetworkEvent.Context> ctx) {
      // The packet is marked handled before the null check, so a null state is consumed without
      // effect.
      ctx.get().setPacketHandled(true);
      if (state != null) {
         remoteAuthority = true;
         WorldWind.client().applyNetworkState(state.strength, state.dirX, state.dirZ, state.gustiness, state.turbulence, state.wetness, state.wavePhase, state.gameTime);
      }
   }

   public static final class State {
      final float strength;
      final float dirX;
      final float dirZ;
      final float gustiness;
      final float turbulence;
      final float wetness;
      final float wavePhase;
      final long gameTime;

      State(float strength, float dirX, float dirZ, float gustiness, float turbulence, float wetness, float wavePhase, long gameTime) {
         this.strength = strength;
         this.dirX = dirX;
         this.dirZ = dirZ;
         this.gustiness = gustiness;
         this.turbulence = turbulence;
         this.wetness = wetness;
         this.wavePhase = wavePhase;
         this.gameTime = gameTime;
      }

      static WindSync.State from(WorldWind wind, long gameTime) {
         return new WindSync.State(wind.strength(), wind.dirX(), wind.dirZ(), wind.field().gustiness(), wind.field().turbulence(), wind.wetness(), wind.wavePhase(), gameTime);
      }

      /**
       * Field order must match the constructor order used by decode: seven floats, then the game
       * time through the paired long calls.
       */
      static void encode(WindSync.State s, FriendlyByteBuf buf) {
         buf.writeFloat(s.strength);
         buf.writeFloat(s.dirX);
         buf.writeFloat(s.dirZ);
         buf.writeFloat(s.gustiness);
         buf.writeFloat(s.turbulence);
         buf.writeFloat(s.wetness);
         buf.writeFloat(s.wavePhase);
         buf.m_130103_(s.gameTime);
      }

      static WindSync.State decode(FriendlyByteBuf buf) {
         return new WindSync.State(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.m_130258_());
      }
   }
}
