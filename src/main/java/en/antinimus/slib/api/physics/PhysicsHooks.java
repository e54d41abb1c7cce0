/*
 * Drives the server-side wind and item physics from Forge events. At the end of each server tick,
 * every level's WorldWind is advanced and synced every 10 ticks. On even ticks it also pushes
 * nearby entities while blowing hard and is applied to up to 40 items near players. Tracked items
 * are pruned every 100 ticks. Join and leave events keep the ItemPhysics tracked set in step with
 * item entities, and level unload drops per-dimension wind and sync state. A nested client
 * subscriber registers a flat item renderer when item physics is enabled and lies items flat.
 */
package en.antinimus.slib.api.physics;

import en.antinimus.slib.Entry;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Wires {@link WorldWind} + {@link WindSync} into the server lifecycle.
 */
@Mod.EventBusSubscriber(modid = "slib", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PhysicsHooks {
    /**
     * Volatile, so the setters can be called from any thread and still be seen by the server tick.
     */
    private static volatile boolean windPushEnabled = true;
    private static volatile boolean itemPhysicsEnabled = true;

    private PhysicsHooks() {
    }

    public static void setWindPushEnabled(boolean enabled) {
        windPushEnabled = enabled;
    }

    /**
     * Forwards the flag to ItemPhysics as well as gating ticking and tracking here. Leave events
     * untrack items whatever the flag is.
     */
    public static void setItemPhysicsEnabled(boolean enabled) {
        itemPhysicsEnabled = enabled;
        ItemPhysics.setEnabled(enabled);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is used, so the work runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        // One server-wide counter drives the schedules, so every level syncs, pushes and ticks
        // items on the same ticks.
        long tick = server.m_129921_();
        for (ServerLevel level : server.m_129785_()) {
            WorldWind wind = WorldWind.server(level);
            wind.tickServerLevel(level);
            if (tick % 10L == 0L) {
                WindSync.sendDimension(level);
            }
            if (windPushEnabled && (tick & 1L) == 0L && wind.isBlowingHard()) {
                WindPush.blowNearby(level, wind, WindPush.DEFAULT_RANGE, WindPush.DEFAULT_MAX_ENTITIES);
            }
            if (itemPhysicsEnabled && (tick & 1L) == 0L) {
                tickItemsNearPlayers(level, wind);
            }
        }
        if (tick % 100L == 0L) {
            ItemPhysics.gcTracked();
        }
    }

    private static void tickItemsNearPlayers(ServerLevel level, WorldWind wind) {
        // seen stops an item that lies in several players' boxes from being ticked twice. The
        // budget of 40 is shared by all players in the level, so later players may get none.
        Set<Integer> seen = new HashSet<>();
        int budget = 40;
        for (ServerPlayer player : level.m_6907_()) {
            if (budget <= 0) {
                break;
            }
            // Items are searched within 32 blocks horizontally and 10 vertically of each player's
            // box.
            AABB box = player.m_20191_().m_82377_(32.0, 10.0, 32.0);
            for (ItemEntity item : level.m_45976_(ItemEntity.class, box)) {
                if (budget <= 0) {
                    break;
                }
                if (!seen.add(item.m_19879_())) {
                    continue;
                }
                ItemPhysics.tickItem(item, wind);
                budget--;
            }
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!itemPhysicsEnabled || event.getEntity() == null) {
            return;
        }
        if (event.getEntity() instanceof ItemEntity item && !item.m_9236_().m_5776_()) {
            ItemPhysics.track(item);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof ItemEntity item) {
            // Untracks by the entity's m_20148_() value even while item physics is off, so entries
            // tracked earlier are still removed.
            ItemPhysics.untrack(item.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Wind state and sync state are both keyed by dimension and cleared together, so a
            // reloaded level starts fresh.
            ResourceKey<Level> dim = level.m_46472_();
            WorldWind.clearServer(dim);
            WindSync.clearDimension(dim);
        }
    }

    @Mod.EventBusSubscriber(modid = "slib", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Client {
        private Client() {
        }

        @SubscribeEvent
        public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
            // Checked once when renderers are registered. Changing the settings later does not add
            // or remove this renderer.
            if (ItemPhysics.isEnabled() && ItemPhysics.isLieFlat()) {
                event.registerEntityRenderer(EntityType.f_20461_, FlatItemEntityRenderer::new);
                Entry.logger().info("Slib flat ItemEntity renderer registered");
            }
        }
    }
}
