/*
 * Posts client tick START and END through the forge bus and checks what the world bridge spawns:
 * grass clumps standing on grass blocks and canopies at leaf blocks, colored from the level's
 * biome colors, with leaves shed in wet wind. Scans come on the first tick and then every
 * twentieth, each adding clumps; a dimension change clears the foliage and the remote wind
 * authority, and coming back spawns the same spots again. It also checks that a falling-leaves mod
 * stops shedding, that logging out and back in respawns, and that a still player's own cell is
 * reached. It is a single ordered test because the bridge keeps static state across ticks.
 */
package en.antinimus.slib.api.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import en.antinimus.slib.example.Host;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.Test;

/** WorldFoliageBridge at client tick END (one ordered test: the bridge keeps static state). */
class FoliageWorldBridgeTest {

    private static Host host;

    /**
     * Each client tick posts START and then END, so whatever runs at END sees a tick that has
     * already started.
     */
    private static void clientTicks(int n) {
        for (int i = 0; i < n; i++) {
            host.forgeBus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            host.forgeBus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    /**
     * Clumps become "x,z" strings so spot sets can be compared across clears and respawns; y is
     * dropped.
     */
    private static Set<String> clumpSpots() {
        return Foliage.global().clumps().stream().map(c -> c.x() + "," + c.z()).collect(Collectors.toSet());
    }

    /**
     * Counts every leaf that has left the ATTACHED state, whether loose, falling or settled.
     */
    private static long shed() {
        return Foliage.global().canopies().stream().flatMap(c -> c.leaves().stream())
                .filter(l -> l.state() != LeafCard.State.ATTACHED).count();
    }

    @Test
    void scansGrassAndTreesEvery20TicksShedsInRainAndResetsOnDimensionChange() {
        host = Host.load(Dist.CLIENT).world("rain");
        Foliage.setAutoTick(false);
        host.clientLevel.setBiomeColors(0x123456, 0x654321);
        // Applied before the first tick so that the very first scan already sheds.
        WorldWind.client().applyNetworkState(0.4f, 1, 0, 0.5f, 0.4f, 0.6f, 0, 0); // wet: sheds
        FoliageSim sim = Foliage.global();

        clientTicks(1);
        Set<String> first = clumpSpots();
        assertEquals(36, first.size());
        for (GrassClump c : sim.clumps()) {
            // Coordinates are floored to the block column; the clump must stand at 65, on the top
            // face of a grass block at y 64.
            BlockPos under = new BlockPos((int) Math.floor(c.x()), 64, (int) Math.floor(c.z()));
            assertTrue(host.clientLevel.m_8055_(under).m_60713_(Blocks.f_50440_) && c.y() == 65f);
            // The grass color 0x123456 comes back with a full alpha byte added.
            assertEquals(0xFF123456, c.tintArgb());
        }
        List<Canopy> canopies = sim.canopies();
        assertEquals(4, canopies.size());
        for (Canopy c : canopies) {
            // The leaf block is found at round(y − 0.4); for example a canopy at y 70.5 gives
            // round(70.1) = 70.
            BlockPos leaf = new BlockPos((int) Math.floor(c.x()), Math.round(c.y() - 0.4f), (int) Math.floor(c.z()));
            assertTrue(host.clientLevel.m_8055_(leaf).m_60713_(Blocks.f_50050_));
            assertEquals(0xFF654321, c.leaves().get(0).colorArgb());
            // Leaves settle at 65.05, just above the top face at 65 of the ground blocks.
            assertEquals(65.05f, c.leaves().get(0).groundY());
        }
        assertTrue(shed() > 0);

        // Nineteen more ticks bring no new scan; the twentieth after the first one does, doubling
        // 36 clumps to 72.
        clientTicks(19);
        assertEquals(36, sim.clumps().size());
        clientTicks(1);
        assertEquals(72, sim.clumps().size());

        // A change of dimension drops the foliage, the cell sets and the remote wind authority.
        WindSync.clearAllSendThrottle();
        // The throttle is cleared first so this send goes through and makes the client's wind
        // remotely authoritative.
        WindSync.sendDimension(host.level);
        assertTrue(WindSync.isRemoteAuthority());
        // A client level keyed to the_nether stands in for the new dimension the next tick sees.
        host.mc.f_91073_ = new ClientLevel(ResourceKey.m_135785_(ResourceKey.m_135788_(
                ResourceLocation.fromNamespaceAndPath("minecraft", "dimension")),
                ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether")));
        clientTicks(1);
        assertTrue(sim.clumps().isEmpty() && sim.canopies().isEmpty());
        assertFalse(WindSync.isRemoteAuthority());

        // Back home the same cells spawn again; a falling-leaves mod stops the shedding.
        ModList.get().add("fallingleaves", "1");
        assertTrue(Foliage.fallingLeavesModPresent());
        // Only the first value is raised, from 0.4 to 1.2, so zero shed leaves afterwards comes
        // from the mod, not from calmer weather.
        WorldWind.client().applyNetworkState(1.2f, 1, 0, 0.5f, 0.4f, 0.6f, 0, 0);
        host.mc.f_91073_ = host.clientLevel;
        clientTicks(20);
        // Spot sets match exactly, so a scan of the same cells spawns clumps at the same places.
        assertEquals(first, clumpSpots());
        assertEquals(4, sim.canopies().size());
        assertEquals(0, shed());

        // Logged out and back into the same dimension: the cleared foliage spawns again.
        host.forgeBus.post(new ClientPlayerNetworkEvent.LoggingOut());
        // One tick with no level lets the bridge see the logout before the level returns.
        host.mc.f_91073_ = null;
        clientTicks(1);
        host.mc.f_91073_ = host.clientLevel;
        clientTicks(20);
        assertEquals(4, sim.canopies().size());

        // Standing still, the scans reach every cell of the window, the player's own included.
        Foliage.focus().set(0.5f, 65f, 0.5f);
        // 240 ticks give twelve scans at the fixed focus, enough to reach the focus cell itself.
        clientTicks(20 * 12);
        assertTrue(clumpSpots().contains("0.5,0.5"));
    }
}
