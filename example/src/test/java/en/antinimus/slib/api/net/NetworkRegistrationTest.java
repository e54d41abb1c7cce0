/*
 * Runs the registration rules in one sequence against the shared Network state. Invalid namespaces
 * are refused, and each namespace maps to one allocator. An id another namespace holds is refused
 * as a collision, and a refused registration is rolled back. mod_c takes four packets and no more,
 * and loading the host freezes everything. Each step relies on the state the earlier ones left.
 */
package en.antinimus.slib.api.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import en.antinimus.slib.example.Host;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

/** Another mod's registrations during its construction, then the host's load complete freezes them. */
class NetworkRegistrationTest {

    static class Clash implements ClientToServerPacket {}
    /** Hashes to Clash's id under another namespace ("mod_b\0Clash5646[C2S]" vs "mod_a\0Clash[C2S]"). */
    static class Clash5646 implements ClientToServerPacket {}
    static class P1 implements ServerToClientPacket {}
    static class P2 implements ServerToClientPacket {}
    static class P3 implements ServerToClientPacket {}
    static class P4 implements ServerToClientPacket {}
    static class P5 implements ServerToClientPacket {}

    /**
     * Both helpers register no-op encoders and handlers with a decoder returning the given
     * instance, and return the id the allocator assigns.
     */
    private static <T extends ClientToServerPacket> int c2s(Network.Allocator a, Class<T> type, T instance) {
        return a.registerClientToServer(type, (T m, FriendlyByteBuf b) -> { }, b -> instance, (T m, ServerPlayer p) -> { });
    }

    private static <T extends ServerToClientPacket> int s2c(Network.Allocator a, Class<T> type, T instance) {
        return a.registerServerToClient(type, (m, b) -> { }, b -> instance, m -> { });
    }

    @Test
    void namespacesAndRegistrationsFollowTheRulesUntilLoadCompleteFreezesThem() {
        // Refused names: the reserved slib, empty, null, one with upper-case letters and one with
        // a space.
        for (String bad : new String[] {"slib", "", null, "MyMod", "a b"}) {
            assertThrows(IllegalArgumentException.class, () -> Network.namespace(bad), String.valueOf(bad));
        }
        Network.Allocator a = Network.namespace("mod_a");
        assertSame(a, Network.namespace("mod_a"));
        // Pins the id assigned to Clash in mod_a, so a change to the id calculation shows here.
        assertEquals(25550, c2s(a, Clash.class, new Clash()));
        assertThrows(IllegalStateException.class, () -> c2s(a, Clash.class, new Clash()), "repeated name");
        Network.Allocator b = Network.namespace("mod_b");
        IllegalStateException collision = assertThrows(IllegalStateException.class, () -> c2s(b, Clash5646.class, new Clash5646()));
        assertTrue(collision.getMessage().contains("collision"));

        // The channel refuses a class it already carries: the reservation is rolled back and its slot is free again.
        Network.Allocator c = Network.namespace("mod_c");
        // mod_a already carries Clash.class, so mod_c's attempt fails, yet no id for it stays
        // registered and mod_c still has all 4 slots.
        assertThrows(IllegalArgumentException.class, () -> c2s(c, Clash.class, new Clash()));
        assertFalse(Network.isRegistered(Network.stablePacketId("mod_c", "Clash[C2S]")));
        assertEquals(4, ((Network.ModAllocator) c).remaining());
        int first = s2c(c, P1.class, new P1());
        s2c(c, P2.class, new P2());
        s2c(c, P3.class, new P3());
        s2c(c, P4.class, new P4());
        assertThrows(IllegalStateException.class, () -> s2c(c, P5.class, new P5()), "fifth packet");
        assertEquals("P1[S2C]", Network.nameOf(first));
        assertEquals("mod_c", Network.ownerOf(first));
        // Five is Clash plus P1 to P4; the refused registrations are neither counted nor logged.
        assertEquals(5, Network.registeredCount());
        assertEquals(5, Network.registrationLog().size());

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // Loading posts the load-complete event, which writes the freeze line with packet
            // count and fingerprint to the captured System.err.
            Host.load(Dist.DEDICATED_SERVER);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("frozen (5 packets, fingerprint=" + Network.registrationFingerprint() + ")"), log.toString());
        // After the freeze, registrations and new namespaces fail, but looking up an existing
        // namespace still returns its allocator.
        assertThrows(IllegalStateException.class, () -> s2c(b, P5.class, new P5()), "after the freeze");
        assertThrows(IllegalStateException.class, () -> Network.namespace("mod_late"));
        assertSame(a, Network.namespace("mod_a"));
    }
}
