/*
 * Every 20 client ticks, this scans a grid around the local position and registers grass clumps
 * and canopy heads in the shared Foliage.global() simulation, then may trigger leaf shedding from
 * the client WorldWind's wetness and strength. Two key sets record which cells have already
 * spawned, so later scans skip them. A dimension change clears the sets, the simulation and the
 * remote wind authority. Only onClientTick touches the cooldown, the dimension and the sets, while
 * the three flags are volatile so that setters called from elsewhere are seen on the next tick.
 */
package en.antinimus.slib.api.physics;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.TallGrassBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Client hook: registers foliage clumps / canopy heads / leaf drift around the player
 * so reactive foliage works without wiring sim calls.
 */
@Mod.EventBusSubscriber(modid = "slib", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class WorldFoliageBridge {

    private static volatile boolean enabled = true;
    private static volatile boolean autoSpawn = true;
    /** Client-simulated leaf shed; off when a falling-leaves mod is loaded. */
    private static volatile boolean autoShed = true;
    /**
     * Starts at 0, so the first eligible tick decrements to -1 and scans at once. After that the
     * 19 ticks that count down from 20 return early, giving one scan every 20 ticks. The cooldown
     * does not move during the early returns above it.
     */
    private static int scanCooldown;
    /**
     * Null forces the reset branch on the next tick, including the first tick after login.
     */
    private static ResourceKey<Level> lastDimension;

    /**
     * These hold cell keys from pack(). A cell is not spawned again until a dimension change, a
     * logout or the size caps below clear the sets.
     */
    private static final Set<Long> SPAWNED_TREES = new HashSet<>();
    private static final Set<Long> SPAWNED_GRASS = new HashSet<>();

    private WorldFoliageBridge() {}

    public static void setEnabled(boolean value) { enabled = value; }

    public static void setAutoSpawn(boolean value) { autoSpawn = value; }

    public static void setAutoShed(boolean value) { autoShed = value; }

    /**
     * True if any one of the listed mod ids is loaded; the mod list is queried again on every
     * call.
     */
    public static boolean hasFallingLeavesMod() {
        return ModList.get().isLoaded("fallingleaves")
                || ModList.get().isLoaded("fallingtrees")
                || ModList.get().isLoaded("leavestorm")
                || ModList.get().isLoaded("seasonalex")
                || ModList.get().isLoaded("betterleaves");
    }

    /**
     * Shedding needs both the autoShed flag and no known falling-leaves mod.
     */
    public static boolean shouldSlibShedLeaves() {
        if (!autoShed) return false;
        return !hasFallingLeavesMod();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Filtering to the END phase makes the work run once per tick rather than twice.
        if (!enabled || !autoSpawn || event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) {
            if (mc != null && mc.f_91073_ == null) {
                lastDimension = null; // logged out (foliage cleared): the next level starts afresh
            }
            return;
        }
        ClientLevel level = mc.f_91073_;
        // Any change of level key wipes foliage from the old dimension and empties both sets, so
        // cells in the new dimension can spawn.
        if (lastDimension == null || lastDimension != level.m_46472_()) {
            lastDimension = level.m_46472_();
            Foliage.global().clear();
            SPAWNED_TREES.clear();
            SPAWNED_GRASS.clear();
            WindSync.clearRemoteAuthority();
        }
        if (--scanCooldown > 0) {
            return;
        }
        scanCooldown = 20;

        BlockPos origin = mc.f_91074_.m_20183_();
        FoliageSim sim = Foliage.global();
        // The radius of 20 with a step of 2 samples 21×21 = 441 columns per scan.
        int radius = 20;
        int trees = 0;
        int grass = 0;

        for (int dx = -radius; dx <= radius; dx += 2) {
            for (int dz = -radius; dz <= radius; dz += 2) {
                int x = origin.m_123341_() + dx;
                int z = origin.m_123343_() + dz;
                // Ground ignores leaves while topY includes them; a gap of more than 3 blocks is
                // what lets the tree branch try this column.
                int groundY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                int topY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);

                // Grass cells are 2 blocks wide. Salt 1 keeps them apart from tree keys that share
                // the same x and z.
                long gKey = pack(x >> 1, z >> 1, 1);
                // At most 36 clumps per scan. The key is added even if addGrass returns null, so a
                // failed spot is not retried until the set is cleared.
                if (grass < 36 && !SPAWNED_GRASS.contains(gKey) && isGrassSpot(level, x, groundY, z)) {
                    // Blade count ranges from 6 to 13. For example, x=10 and z=5 give 315, and 315
                    // & 7 = 3, so the clump gets 9 blades.
                    int blades = 6 + (Math.abs(x * 31 + z) & 7);
                    GrassClump clump = sim.addGrass(x + 0.5f, groundY, z + 0.5f, blades);
                    if (clump != null) {
                        try {
                            // OR-ing 0xFF000000 forces full alpha. If the biome lookup throws, the
                            // clump keeps its untinted state.
                            int grassTint = 0xFF000000 | BiomeColors.m_108793_(level, new BlockPos(x, groundY, z));
                            clump.tintArgb(grassTint);
                        } catch (Throwable ignored) {}
                    }
                    SPAWNED_GRASS.add(gKey);
                    grass++;
                }

                // Tree cells are 8 blocks wide with salt 2. At most 14 canopies are added per
                // scan, and the key is recorded only when addTreeTop succeeds, so a failed cell is
                // tried again on the next scan.
                long tKey = pack(x >> 3, z >> 3, 2);
                if (trees < 14 && !SPAWNED_TREES.contains(tKey) && topY > groundY + 3) {
                    // Searches from one block above topY down to two blocks above ground.
                    BlockPos leafPos = findLeafNear(level, x, groundY + 2, z, topY + 1);
                    if (leafPos != null) {
                        float cy = leafPos.m_123342_() + 0.4f;
                        // Fallback colour, used when the biome colour lookup throws.
                        int color = 0xFF4CA050;
                        try {
                            color = 0xFF000000 | BiomeColors.m_108804_(level, leafPos);
                        } catch (Throwable ignored) {}
                        Canopy canopy = sim.addTreeTop(leafPos.m_123341_() + 0.5f, cy, leafPos.m_123343_() + 0.5f, 22);
                        if (canopy != null) {
                            canopy.groundY(groundY + 0.05f);
                            canopy.leafColor(color | 0xFF000000);
                            SPAWNED_TREES.add(tKey);
                            trees++;
                        }
                    }
                }
            }
        }

        // The size caps bound memory. Clearing lets already populated cells spawn again on a later
        // scan. The grass cap exceeds the 441 cells of one scan, so every cell is reached in turn.
        if (SPAWNED_TREES.size() > 80) SPAWNED_TREES.clear();
        if (SPAWNED_GRASS.size() > 480) SPAWNED_GRASS.clear();

        // Shedding is checked on every scan, independent of how many clumps or trees spawned.
        if (shouldSlibShedLeaves()) {
            float wet = WorldWind.client().wetness();
            float strength = WorldWind.client().strength();
            if (wet > 0.3f || strength > 0.85f) {
                // For wet=0.5 and strength=0.9: 0.12 + 0.2 + 0.15×0.45 ≈ 0.39.
                float power = 0.12f + wet * 0.4f + Math.max(0f, strength - 0.75f) * 0.45f;
                sim.shedNearby(origin.m_123341_() + 0.5f, origin.m_123343_() + 0.5f, 22f, power);
            }
        }
    }

    /**
     * Accepts a column when the block below passes one of four ground checks and the block at
     * groundY passes the first state check, is one of the listed plant blocks or classes, or
     * carries either tag. Failing that, three specific blocks at groundY still qualify whatever
     * lies beneath them.
     */
    private static boolean isGrassSpot(ClientLevel level, int x, int groundY, int z) {
        BlockPos ground = new BlockPos(x, groundY, z);
        BlockPos below = ground.m_7495_();
        BlockState at = level.m_8055_(ground);
        BlockState under = level.m_8055_(below);
        if ((under.m_60713_(Blocks.f_50440_) || under.m_204336_(BlockTags.f_144274_) || under.m_60713_(Blocks.f_50599_) || under.m_60713_(Blocks.f_152544_))
                && (at.m_60795_()
                    || at.m_60713_(Blocks.f_50034_)
                    || at.m_60713_(Blocks.f_50359_)
                    || at.m_60713_(Blocks.f_50035_)
                    || at.m_60713_(Blocks.f_50360_)
                    || at.m_60734_() instanceof TallGrassBlock
                    || at.m_60734_() instanceof DoublePlantBlock
                    || at.m_60734_() instanceof BushBlock
                    || at.m_204336_(BlockTags.f_13041_)
                    || at.m_204336_(BlockTags.f_278394_))) {
            return true;
        }
        return at.m_60713_(Blocks.f_50034_) || at.m_60713_(Blocks.f_50359_) || at.m_60713_(Blocks.f_50035_);
    }

    /**
     * Walks downward from y1 to y0. On each layer it checks the centre column first, then the
     * eight neighbours with ox in the outer loop, so the highest matching layer wins. It returns
     * null when nothing matches or when y0 > y1.
     */
    private static BlockPos findLeafNear(ClientLevel level, int x, int y0, int z, int y1) {
        for (int y = y1; y >= y0; y--) {
            BlockPos p = new BlockPos(x, y, z);
            if (level.m_8055_(p).m_204336_(BlockTags.f_13035_)) {
                return p;
            }
            for (int ox = -1; ox <= 1; ox++) {
                for (int oz = -1; oz <= 1; oz++) {
                    if (ox == 0 && oz == 0) continue;
                    BlockPos p2 = new BlockPos(x + ox, y, z + oz);
                    if (level.m_8055_(p2).m_204336_(BlockTags.f_13035_)) {
                        return p2;
                    }
                }
            }
        }
        return null;
    }

    private static long pack(int x, int z, int salt) {
        // x fills the high 32 bits, and z is masked so a negative z does not sign-extend into x.
        // The salt is XORed in at bit 17. For example, pack(3, 5, 1) = (3<<32) ^ 5 ^ 131072 =
        // (3<<32) + 131077.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL) ^ ((long) salt << 17);
    }
}
