/*
 * Registers three packets for othermod before the host loads, since loading freezes registration,
 * then sends them through a client world. The two tests share host and RECEIVED and run by @Order.
 * The first sends once through each helper and expects every payload in order. The second sends
 * packets the wrong way, without a sender, to a throwing handler and from a removed player, and
 * expects each problem logged once and a single delivery.
 */
package en.antinimus.slib.api.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import en.antinimus.slib.example.Host;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A mod registers its packets while it is constructed; the sends then run in the host's client world. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NetworkTest {

    record Ping(long v) implements ClientToServerPacket {
        static void write(Ping p, FriendlyByteBuf b) { b.m_130103_(p.v); }
        static Ping read(FriendlyByteBuf b) { return new Ping(b.m_130258_()); }
    }

    record Pong(long v) implements ServerToClientPacket {
        static void write(Pong p, FriendlyByteBuf b) { b.m_130103_(p.v); }
        static Pong read(FriendlyByteBuf b) { return new Pong(b.m_130258_()); }
    }

    record Boom() implements ClientToServerPacket {}

    static final List<Object> RECEIVED = new ArrayList<>();
    static Host host;

    @BeforeAll
    static void registerThenLoad() {
        // Set before the registrations, which run before Host.load sets the side itself.
        FMLEnvironment.dist = Dist.CLIENT;
        Network.Allocator mod = Network.namespace("othermod");
        mod.registerClientToServer(Ping.class, Ping::write, Ping::read,
                (Ping p, ServerPlayer sender) -> RECEIVED.add(p.v() + "@" + sender.m_20148_()));
        // The handler adds the long itself, so the expected list holds Long values such as 1L next
        // to Ping's string of value and sender id.
        mod.registerServerToClient(Pong.class, Pong::write, Pong::read, (Pong p) -> RECEIVED.add(p.v()));
        // Boom's handler takes no sender and always throws.
        mod.registerClientToServer(Boom.class, (m, b) -> { }, b -> new Boom(), (Boom m) -> { throw new IllegalStateException("boom"); });
        host = Host.load(Dist.CLIENT).world("clear");
    }

    @Test
    @Order(1)
    void everySendHelperReachesTheRegisteredHandler() {
        Entity chicken = host.level.entities().stream().filter(e -> e instanceof Chicken).findFirst().orElseThrow();
        Network.sendToServer(new Ping(7));
        Network.sendToPlayer(host.player, new Pong(1));
        Network.sendToAll(new Pong(2));
        Network.sendToAll(new Pong(3), p -> true, host.player);
        // A filter that rejects everyone delivers nothing, so -1 never reaches RECEIVED.
        Network.sendToAll(new Pong(-1), p -> false, host.player);
        Network.sendToAllTracking(() -> chicken, new Pong(4));
        Network.sendToAllTrackingAndSelf(() -> host.player, new Pong(5));
        Network.sendToChunk(host.level, new ChunkPos(0, 0), new Pong(6));
        assertEquals(List.of("7@" + host.player.m_20148_(), 1L, 2L, 3L, 4L, 5L, 6L), RECEIVED);
    }

    @Test
    @Order(2)
    void misdirectedSenderlessAndFailingPacketsAreDroppedAndLoggedOnceAndDeadSendersSkipped() {
        RECEIVED.clear();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        LocalPlayer local = host.mc.f_91074_;
        try {
            // Every bad send happens twice, so a count of one per message below shows each is
            // logged only the first time.
            for (int i = 0; i < 2; i++) {
                Network.sendToPlayer(host.player, new Ping(1));
                Network.sendToServer(new Pong(2));
                Network.sendToServer(new Boom());
                // Without a local player Ping(3) has no sender and is dropped; the player is
                // restored before the next round.
                host.mc.f_91074_ = null;
                Network.sendToServer(new Ping(3));
                host.mc.f_91074_ = local;
            }
            Network.sendToServer(new Ping(4));
            // Ping(4) was delivered before this; once the server player is removed, Ping(5) is
            // skipped.
            host.player.m_142687_(Entity.RemovalReason.DISCARDED);
            Network.sendToServer(new Ping(5));
        } finally {
            host.mc.f_91074_ = local;
            System.setErr(err);
        }
        String out = log.toString();
        for (String once : new String[] {"mismatch for id=" + Network.stablePacketId("othermod", "Ping[C2S]"),
                "mismatch for id=" + Network.stablePacketId("othermod", "Pong[S2C]"), "received without sender", "handler crashed"}) {
            // Counts matches by splitting on the quoted literal with limit -1, which keeps
            // trailing empty pieces: text with one match splits into two pieces, giving a count of
            // one.
            assertEquals(1, out.split(java.util.regex.Pattern.quote(once), -1).length - 1, out);
        }
        assertEquals(List.of("4@" + host.player.m_20148_()), RECEIVED);
    }
}
