package en.antinimus.slib.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import en.antinimus.slib.api.bootstrap.Registry;
import en.antinimus.slib.api.bootstrap.ServerBootstrap;
import en.antinimus.slib.api.net.Network;
import en.antinimus.slib.api.physics.PhysicsHooks;
import en.antinimus.slib.sbs.Failover;
import en.antinimus.slib.sbs.SbsServer;

import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

class ServerLoadTest {

    @Test
    void dedicatedServerLoadRegistersNoClientSubscriber() {
        Host host = Host.load(Dist.DEDICATED_SERVER);
        assertEquals(Set.of(Network.class), Set.copyOf(host.modBus.registeredTargets()));
        assertEquals(Set.of(ServerBootstrap.class, PhysicsHooks.class, SbsServer.class),
                Set.copyOf(host.forgeBus.registeredTargets()));
        assertTrue(Registry.isBootstrapped() && Failover.isBootstrapped() && Network.isRegistrationFrozen());
    }
}
