// Stand-in for the host's net.minecraft.world.entity.Entity, not the real class: only what slib calls.
package net.minecraft.world.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private final Level level;
    private final int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.nameUUIDFromBytes(("entity:" + id).getBytes(StandardCharsets.UTF_8));
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private boolean onGround;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    /** hasImpulse */
    public boolean f_19812_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public enum RemovalReason {
        DISCARDED,
        UNLOADED_WITH_PLAYER
    }

    /** getId */
    public int m_19879_() {
        return id;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** getType */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    /** getServer: the level's server, null on a client. */
    public MinecraftServer m_20194_() {
        return level.m_7654_();
    }

    /** position */
    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    /** blockPosition */
    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** getX */
    public double m_20185_() {
        return x;
    }

    /** getY */
    public double m_20186_() {
        return y;
    }

    /** getZ */
    public double m_20189_() {
        return z;
    }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** distanceToSqr */
    public double m_20275_(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** setUUID: the host gives a client copy its server entity's id. */
    public void m_20084_(UUID id) {
        uuid = id;
    }

    /** setOnGround */
    public void m_6853_(boolean value) {
        onGround = value;
    }

    /** getDeltaMovement */
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    /** setDeltaMovement */
    public void m_20256_(Vec3 v) {
        deltaMovement = v;
    }

    /** setDeltaMovement */
    public void m_20334_(double vx, double vy, double vz) {
        deltaMovement = new Vec3(vx, vy, vz);
    }

    /** getYRot */
    public float m_146908_() {
        return yRot;
    }

    /** setYRot */
    public void m_146922_(float yaw) {
        yRot = yaw;
    }

    /** getBbWidth */
    public float m_20205_() {
        return type.width();
    }

    /** getBbHeight */
    public float m_20206_() {
        return type.height();
    }

    /** getBoundingBox: the type's size standing at the position. */
    public AABB m_20191_() {
        double r = m_20205_() / 2.0;
        return new AABB(x - r, y, z - r, x + r, y + m_20206_(), z + r);
    }

    /** onGround */
    public boolean m_20096_() {
        return onGround;
    }

    /** isInWaterOrBubble: the stand-in's levels hold no fluids. */
    public boolean m_20072_() {
        return false;
    }

    /** isPassenger: nothing rides in the stand-in. */
    public boolean m_20159_() {
        return false;
    }

    /** isAlive */
    public boolean m_6084_() {
        return removalReason == null;
    }

    /** isRemoved */
    public boolean m_213877_() {
        return removalReason != null;
    }

    /** remove: marks it removed and takes it out of its level. */
    public void m_142687_(RemovalReason reason) {
        removalReason = reason;
        level.removeEntity(this);
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    /** Downward speed gained per tick. */
    protected double gravity() {
        return 0.08;
    }

    /**
     * Host side: one tick of plain motion. Moves by the velocity with gravity and drag, and lands
     * on the highest motion-blocking block under it (on-ground then true, vertical speed 0).
     */
    public void tick() {
        Vec3 v = deltaMovement;
        double vy = v.f_82480_ - gravity();
        double nx = x + v.f_82479_;
        double ny = y + vy;
        double nz = z + v.f_82481_;
        Integer floor = level.floorAt((int) Math.floor(nx), (int) Math.floor(y), (int) Math.floor(nz));
        onGround = floor != null && ny <= floor;
        if (onGround) {
            ny = floor;
            vy = 0.0;
        }
        double h = onGround ? 0.6 * 0.98 : 0.98;
        m_6034_(nx, ny, nz);
        deltaMovement = new Vec3(v.f_82479_ * h, vy * 0.98, v.f_82481_ * h);
    }
}
