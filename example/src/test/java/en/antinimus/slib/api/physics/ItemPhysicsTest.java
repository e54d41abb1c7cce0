/*
 * On a dedicated server in calm weather, the host's apple item is followed tick by tick to check
 * item physics: tracking on join with yaw 0, braking at tick END on the ground, settling to zero
 * speed, its yaw held at rest, and untracking when it leaves the level. A second case shows
 * tracked entries outlive 3600 sweeps and are dropped on the next one. The order is fixed because
 * the sweeps drop every tracked entry, which would break the first case if they ran first.
 */
package en.antinimus.slib.api.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import en.antinimus.slib.example.Host;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Calm weather on a dedicated server: the host's apple is thrown and lands. The sweeps run last: they drop every entry. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ItemPhysicsTest {
    static Host host;
    static ItemEntity apple;

    @BeforeAll
    static void load() {
        host = Host.load(Dist.DEDICATED_SERVER).world("clear");
        // The first item entity in the host level; orElseThrow fails setup if there is none.
        apple = (ItemEntity) host.level.entities().stream().filter(e -> e instanceof ItemEntity).findFirst().orElseThrow();
    }

    /**
     * The yaw expected from stableYaw for an entity that is not tracked; an id of 10 gives 470 %
     * 360 = 110.
     */
    static float untrackedYaw(ItemEntity item) {
        return (item.m_19879_() * 47) % 360;
    }

    @Test
    @Order(1)
    void droppedItemIsTrackedSlowsToRestKeepsItsYawAndIsUntrackedOnLeave() {
        // Tracked as it joined, with its yaw 0, before any tick could track it lazily.
        assertEquals(0f, ItemPhysics.stableYaw(apple));
        int braked = 0;
        for (int i = 0; i < 60; i++) {
            // START, the server tick and END are run by hand so the vector and grounded flag can
            // be read between the server tick and END.
            host.forgeBus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, host.server));
            host.server.tick();
            Vec3 v = apple.m_20184_();
            boolean grounded = apple.m_20096_();
            host.forgeBus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, host.server));
            Vec3 after = apple.m_20184_();
            // Braking applies only when the item is grounded and the server's m_129921_ value is
            // even; on every other tick END must leave the vector as it was.
            if (grounded && host.server.m_129921_() % 2 == 0) {
                // Each horizontal part is scaled by GROUND_FRICTION and snapped to 0 once it falls
                // below SETTLE_SPEED.
                double x = v.f_82479_ * ItemPhysics.GROUND_FRICTION;
                double z = v.f_82481_ * ItemPhysics.GROUND_FRICTION;
                assertEquals(Math.abs(x) < ItemPhysics.SETTLE_SPEED ? 0 : x, after.f_82479_, 1e-12);
                assertEquals(Math.abs(z) < ItemPhysics.SETTLE_SPEED ? 0 : z, after.f_82481_, 1e-12);
                assertTrue(after.f_82480_ <= 0);
                // Counts ticks where friction left a nonzero x, so the item is shown to slow down
                // and not just stop at once.
                braked += x != 0 && after.f_82479_ != 0 ? 1 : 0;
            } else {
                assertEquals(v, after);
            }
        }
        assertTrue(braked > 0);
        // After 60 ticks the apple is fully at rest.
        assertEquals(Vec3.f_82478_, apple.m_20184_());
        // At rest its yaw is held: a turn is put back on the next item tick.
        apple.m_146922_(123f);
        // Two ticks, so at least one item tick puts the yaw back to 0.
        host.tick();
        host.tick();
        assertEquals(0f, apple.m_146908_());
        host.forgeBus.post(new EntityLeaveLevelEvent(apple));
        // After leaving, the apple is untracked and falls back to the id-based yaw.
        assertEquals(untrackedYaw(apple), ItemPhysics.stableYaw(apple));
    }

    @Test
    @Order(2)
    void trackedEntriesAreCollectedAfter3600Sweeps() {
        // Never spawned; it is tracked directly, so only the sweeps can drop it.
        ItemEntity item = new ItemEntity(host.level, 100, 65, 100, new ItemStack(new Item("minecraft:stick"), 1));
        item.m_146922_(45.5f);
        ItemPhysics.track(item);
        // 3600 sweeps still keep the entry and the 3601st drops it.
        for (int i = 0; i < 3600; i++) {
            ItemPhysics.gcTracked();
        }
        assertEquals(45.5f, ItemPhysics.stableYaw(item));
        ItemPhysics.gcTracked();
        assertEquals(untrackedYaw(item), ItemPhysics.stableYaw(item));
    }
}
