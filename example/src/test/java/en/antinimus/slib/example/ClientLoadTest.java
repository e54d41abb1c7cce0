/*
 * Loads the host as a client and checks what load alone leaves behind: which classes sit on the
 * mod bus and on the Forge bus, that the registry, failover and network bootstraps have run, that
 * a rounded shader exists, and that the renderer stored under EntityType.f_20461_ is an
 * ItemEntityRenderer.
 */
package en.antinimus.slib.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import en.antinimus.slib.api.bootstrap.ClientBootstrap;
import en.antinimus.slib.api.bootstrap.Registry;
import en.antinimus.slib.api.bootstrap.ServerBootstrap;
import en.antinimus.slib.api.net.Network;
import en.antinimus.slib.api.physics.FoliageOverlayRenderer;
import en.antinimus.slib.api.physics.FoliageTicker;
import en.antinimus.slib.api.physics.LeafDebrisRenderer;
import en.antinimus.slib.api.physics.PhysicsHooks;
import en.antinimus.slib.api.physics.WorldFoliageBridge;
import en.antinimus.slib.api.ui.AnimationTicker;
import en.antinimus.slib.api.ui.Rounded;
import en.antinimus.slib.sbs.Failover;
import en.antinimus.slib.sbs.SbsClient;

import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

class ClientLoadTest {

    @Test
    void clientLoadRegistersClientAndCommonSubscribersAndRunsBootstraps() {
        Host host = Host.load(Dist.CLIENT);
        // The mod bus gets only the client bootstrap, network and client physics hooks. Comparing
        // as sets ignores registration order and folds duplicates together.
        assertEquals(Set.of(ClientBootstrap.class, Network.class, PhysicsHooks.Client.class),
                Set.copyOf(host.modBus.registeredTargets()));
        assertEquals(Set.of(ClientBootstrap.ForgeClient.class, ServerBootstrap.class, PhysicsHooks.class,
                SbsClient.class, AnimationTicker.class, FoliageTicker.class, WorldFoliageBridge.class,
                FoliageOverlayRenderer.class, LeafDebrisRenderer.class), Set.copyOf(host.forgeBus.registeredTargets()));
        // All three flags must already be set by Host.load, before any world is loaded or any tick
        // has run.
        assertTrue(Registry.isBootstrapped() && Failover.isBootstrapped() && Network.isRegistrationFrozen());
        assertTrue(Rounded.hasShader());
        assertTrue(host.mc.m_91290_().renderers().get(EntityType.f_20461_) instanceof ItemEntityRenderer);
    }
}
