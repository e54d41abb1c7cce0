// Stand-in for the host's net.minecraft.world.level.Level, not the real class: only what slib calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(
            ResourceKey.m_135788_(ResourceLocation.fromNamespaceAndPath("minecraft", "dimension")),
            ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    /** The lowest block height, as the overworld's; an empty column's heightmaps answer this. */
    private static final int MIN_Y = -64;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    /** The block map by column (x, z), each column by y; unset = air. */
    private final Map<Long, TreeMap<Integer, BlockState>> columns = new HashMap<>();
    private final Set<Long> chunks = new HashSet<>();
    private final List<Entity> entities = new ArrayList<>();
    private long gameTime;
    private boolean raining;
    private boolean thundering;
    private int grassColor = 0x91BD59;
    private int foliageColor = 0x77AB2F;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** isClientSide */
    public boolean m_5776_() {
        return clientSide;
    }

    /** getServer: none, except on a ServerLevel. */
    public MinecraftServer m_7654_() {
        return null;
    }

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    /** Host side: the game time a saved world goes on from. */
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** isRaining */
    public boolean m_46471_() {
        return raining;
    }

    /** isThundering */
    public boolean m_46470_() {
        return thundering;
    }

    /** Host side: sets the weather flags. */
    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    /** Host side: the biome's grass and foliage colours (RGB) that BiomeColors reads. */
    public void setBiomeColors(int grass, int foliage) {
        this.grassColor = grass;
        this.foliageColor = foliage;
    }

    public int grassColor() {
        return grassColor;
    }

    public int foliageColor() {
        return foliageColor;
    }

    private static long column(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** getBlockState */
    public BlockState m_8055_(BlockPos pos) {
        TreeMap<Integer, BlockState> col = columns.get(column(pos.m_123341_(), pos.m_123343_()));
        BlockState s = col == null ? null : col.get(pos.m_123342_());
        return s == null ? Blocks.f_50016_.m_49966_() : s;
    }

    /** setBlock: the flags are ignored. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        long key = column(pos.m_123341_(), pos.m_123343_());
        if (state == null || state.m_60795_()) {
            TreeMap<Integer, BlockState> col = columns.get(key);
            return col != null && col.remove(pos.m_123342_()) != null;
        }
        columns.computeIfAbsent(key, k -> new TreeMap<>()).put(pos.m_123342_(), state);
        chunks.add(column(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        return true;
    }

    /** Host side: whether any block was ever set in chunk (cx, cz). */
    public boolean hasChunk(int cx, int cz) {
        return chunks.contains(column(cx, cz));
    }

    /** getHeight: one above the highest block the type counts, MIN_Y for none. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        TreeMap<Integer, BlockState> col = columns.get(column(x, z));
        if (col != null) {
            for (Map.Entry<Integer, BlockState> e : col.descendingMap().entrySet()) {
                if (type.counts(e.getValue())) {
                    return e.getKey() + 1;
                }
            }
        }
        return MIN_Y;
    }

    /** Host side: the top of the highest motion-blocking block at or below y, or null for none. */
    public Integer floorAt(int x, int y, int z) {
        TreeMap<Integer, BlockState> col = columns.get(column(x, z));
        if (col != null) {
            NavigableMap<Integer, BlockState> below = col.headMap(y, true).descendingMap();
            for (Map.Entry<Integer, BlockState> e : below.entrySet()) {
                if (e.getValue().blocksMotion()) {
                    return e.getKey() + 1;
                }
            }
        }
        return null;
    }

    /** addFreshEntity */
    public boolean m_7967_(Entity entity) {
        if (entity.m_9236_() != this || entity.m_213877_() || entities.contains(entity)) {
            return false;
        }
        return entities.add(entity);
    }

    /** Host side: takes the entity out of this level (Entity.m_142687_ calls it). */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Host side: every entity in the level, in the order added. */
    public List<Entity> entities() {
        return List.copyOf(entities);
    }

    /** players */
    public List<? extends Player> m_6907_() {
        return m_45976_(Player.class, null);
    }

    /** getPlayerByUUID */
    public Player m_46003_(UUID id) {
        for (Player p : m_6907_()) {
            if (p.m_20148_().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** getEntities: those whose box meets the given one, except {@code except}, passing the filter. */
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e != except && e.m_20191_().m_82381_(box) && (filter == null || filter.test(e))) {
                out.add(e);
            }
        }
        return out;
    }

    /** getEntitiesOfClass: those of the class whose box meets the given one (null box: all). */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && (box == null || e.m_20191_().m_82381_(box))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    /** Host side: one game tick: the game time advances and every entity but players ticks. */
    public void tick() {
        gameTime++;
        for (Entity e : List.copyOf(entities)) {
            if (!(e instanceof Player) && !e.m_213877_()) {
                e.tick();
            }
        }
    }
}
