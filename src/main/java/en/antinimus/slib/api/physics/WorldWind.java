/*
 * Keeps a WindField per side, with one shared client instance and one instance per server
 * dimension in a concurrent map. On each new game time, a tick derives strength, direction,
 * gustiness, turbulence and wetness from the level's two weather checks, the time of day, a seed
 * and FoliageNoise, then advances the field. The client path skips that derivation while WindSync
 * reports a remote authority and keeps the values from applyNetworkState instead. When
 * driveFoliage is set, the field is copied into Foliage.global().wind(). forceAt, rollingWave and
 * visibility turn the field into per-position push and dust values.
 */
package en.antinimus.slib.api.physics;

import en.antinimus.slib.api.security.NumberSanitizer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Slib-owned bridge to Minecraft weather state.
 * <p>
 * Gives one deterministic {@link WindField} source from vanilla thunder/rain intensity,
 * game time, and world seed. The client instance drives foliage; each server level has its own instance.
 */
public final class WorldWind {

    /**
     * isBlowingHard compares raw strength against this, while isVisibleGust compares a
     * gustiness-weighted strength against VISIBLE_GUST_THRESHOLD.
     */
    public static final float LIGHT_BLOW_THRESHOLD = 0.85f;
    public static final float ITEM_SLIDE_THRESHOLD = 0.75f;
    public static final float VISIBLE_GUST_THRESHOLD = 0.45f;

    /**
     * Its seed of 0 is replaced on each local client tick by a value derived from the dimension
     * id.
     */
    private static final WorldWind CLIENT = new WorldWind("client", 0L);
    /**
     * Keyed by dimension. clearServer drops an entry, and the next server() call rebuilds it with
     * fresh state.
     */
    private static final Map<ResourceKey<Level>, WorldWind> SERVERS = new ConcurrentHashMap<>();
    /**
     * Shared by every instance, so tickAllServersOnce ignores repeat calls carrying the same
     * server tick number.
     */
    private static long lastGlobalServerTick = Long.MIN_VALUE;

    private final String label;
    private final WindField field = new WindField();
    private long worldSeed;
    private float stormBlend;
    private float wavePhase;
    /**
     * Long.MIN_VALUE guarantees that the first tick differs and derives weather.
     */
    private long lastGameTime = Long.MIN_VALUE;
    private boolean enabled = true;
    private boolean driveFoliage;

    private WorldWind(String label, long worldSeed) {
        this.label = label;
        this.worldSeed = worldSeed;
        // Only the instance labelled "client" mirrors into foliage by default; server instances
        // are labelled with their dimension id.
        this.driveFoliage = "client".equals(label);
        field.snapStrength(0.4f);
        field.gustiness(0.55f).turbulence(0.4f);
    }

    public static WorldWind client() {
        return CLIENT;
    }

    public static WorldWind server(ServerLevel level) {
        if (level == null) {
            return CLIENT;
        }
        // The level seed is used only when the entry is created; tickServerLevel refreshes it on
        // every new game time.
        return SERVERS.computeIfAbsent(level.m_46472_(), k -> new WorldWind(
                k.m_135782_().toString(),
                level.m_7328_()));
    }

    /**
     * Returns CLIENT for null, when the m_5776_ check is true, or for any level that is not a
     * ServerLevel.
     */
    public static WorldWind of(Level level) {
        if (level == null) {
            return CLIENT;
        }
        if (level.m_5776_()) {
            return CLIENT;
        }
        if (level instanceof ServerLevel sl) {
            return server(sl);
        }
        return CLIENT;
    }

    public static void clearServer(ResourceKey<Level> key) {
        if (key != null) {
            SERVERS.remove(key);
        }
    }

    public WindField field() {
        return field;
    }

    public WorldWind enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean enabled() {
        return enabled;
    }

    /** When true, mirrors this wind into the global {@link Foliage} wind. */
    public WorldWind driveFoliage(boolean drive) {
        this.driveFoliage = drive;
        return this;
    }

    public float strength() {
        return field.strength();
    }

    public float dirX() {
        return field.dirX();
    }

    public float dirZ() {
        return field.dirZ();
    }

    public float wetness() {
        return field.wetness();
    }

    public float wavePhase() {
        return wavePhase;
    }

    public boolean isBlowingHard() {
        return enabled && field.strength() >= LIGHT_BLOW_THRESHOLD;
    }

    public boolean isVisibleGust() {
        // For strength 0.6 and gustiness 0.55: 0.6 × (0.55 + 0.2475) ≈ 0.479, which is at least
        // 0.45, so the gust counts as visible.
        return enabled && field.strength() * (0.55f + field.gustiness() * 0.45f) >= VISIBLE_GUST_THRESHOLD;
    }

    /** Client tick — derives wind from the level's weather unless a remote authority is set. */
    public void tickClient(Level level, float dtSeconds) {
        if (!enabled || level == null) {
            return;
        }
        // Limits dt to 0–0.05 s, one 20 Hz tick, so a long frame cannot over-advance the field.
        float dt = (float) NumberSanitizer.clampFinite(dtSeconds, 0.0, 0.05);
        long gt = level.m_46467_();
        // Remote wind state overrides local weather.
        if (!WindSync.isRemoteAuthority()) {
            if (level instanceof ClientLevel cl) {
                // Built from the hash of the dimension id alone, so every client in the same
                // dimension derives the same seed.
                worldSeed = cl.m_46472_().m_135782_().hashCode() * 31L + -7046029254386353131L;
            }
            // Weather is derived at most once per game time, but field.tick below still runs on
            // every call.
            if (gt != lastGameTime) {
                lastGameTime = gt;
                syncFromWeather(level, gt, worldSeed);
            }
            wavePhase = gt * 0.045f;
        }
        field.tick(dt);
        if (driveFoliage) {
            // Under remote authority, strength is snapped into the foliage wind rather than eased.
            pushToFoliage(WindSync.isRemoteAuthority());
        }
    }

    /** Applies a received wind state. */
    public void applyNetworkState(float strength, float dirX, float dirZ,
                                  float gustiness, float turbulence, float wetness,
                                  float wavePhase, long gameTime) {
        field.snapStrength(strength);
        field.direction(dirX, dirZ);
        field.gustiness(gustiness).turbulence(turbulence).wetness(wetness);
        this.wavePhase = wavePhase;
        // Storing the game time stops a later local tick at the same time from re-deriving the
        // weather.
        this.lastGameTime = gameTime;
        if (driveFoliage) {
            pushToFoliage(true);
        }
    }

    /** Server level tick; advances at most once per game time step. */
    public void tickServerLevel(ServerLevel level) {
        if (!enabled || level == null) {
            return;
        }
        long gt = level.m_46467_();
        if (gt == lastGameTime) {
            return;
        }
        lastGameTime = gt;
        worldSeed = level.m_7328_();
        syncFromWeather(level, gt, worldSeed);
        // Uses the fixed Foliage.TICK_DT because the server has no frame delta.
        field.tick(Foliage.TICK_DT);
        wavePhase = gt * 0.045f;
    }

    /** Ticks all given levels at most once per server tick. */
    public static void tickAllServersOnce(long serverTick, Iterable<ServerLevel> levels) {
        if (serverTick == lastGlobalServerTick) {
            return;
        }
        // Recorded before the null check, so a call with null levels still uses up that tick
        // number.
        lastGlobalServerTick = serverTick;
        if (levels == null) {
            return;
        }
        for (ServerLevel level : levels) {
            if (level != null) {
                server(level).tickServerLevel(level);
            }
        }
    }

    private void pushToFoliage(boolean snap) {
        WindField fw = Foliage.global().wind();
        if (snap) {
            fw.snapStrength(field.strength());
        } else {
            fw.strength(field.strength());
        }
        fw.gustiness(field.gustiness())
                .turbulence(field.turbulence())
                .wetness(field.wetness())
                .direction(field.dirX(), field.dirZ());
    }

    private void syncFromWeather(Level level, long gameTime, long seed) {
        float rain = 0f;
        if (level.m_46471_()) {
            rain = 0.45f;
        }
        if (level.m_46470_()) {
            // A positive second check overrides the first, so rain is 0, 0.45 or 0.9.
            rain = 0.9f;
        }
        stormBlend = Mth.m_14179_(0.1f, stormBlend, rain);

        float day = (gameTime % 24000L) / 24000f;
        // Over a 24000-tick day, the sine lets diurnal vary between 0.7 and 1.1. At day 0 it is
        // about 0.9 + 0.2×(-0.389) ≈ 0.82.
        float diurnal = 0.9f + 0.2f * (float) Math.sin(
                day * Math.PI * 2.0 - 0.4);
        // Scaling by 1e-13 turns the long seed into small float offsets for the noise inputs;
        // seedB uses the bits above bit 21.
        float seedA = (float) (seed * 0.0000000000001);
        float seedB = (float) ((seed >>> 21) * 0.0000000000001);
        float macro = FoliageNoise.fbm2(
                gameTime * 0.00035f + seedA, seedB, 3);
        float gustPlan = FoliageNoise.gustEnvelope(gameTime * 0.05f, 12f + seedA * 10f, 4f);
        // For macro 0.5, stormBlend 0 and gustPlan 0.4: 0.2 + 0.2 + 0.4×0.25×0.35 = 0.435. That is
        // then scaled by diurnal and kept within 0.2–1.35.
        float base = 0.20f + macro * 0.40f + stormBlend * 0.55f + gustPlan * 0.25f * (0.35f + stormBlend);
        base *= diurnal;
        base = NumberSanitizer.clampFinite(base, 0.2f, 1.35f);
        // The noise value is scaled by 2π into a yaw, giving a unit direction vector.
        float yaw = FoliageNoise.fbm2(
                gameTime * 0.00020f + 3.1f + seedA, 8.7f + seedB, 2) * 6.28318f;
        field.direction((float) Math.cos(yaw), (float) Math.sin(yaw));
        field.strength(base);
        field.gustiness(0.40f + stormBlend * 0.40f + gustPlan * 0.20f);
        field.turbulence(0.30f + stormBlend * 0.35f);
        field.wetness(stormBlend);
    }

    public Vec3 forceAt(double x, double y, double z) {
        return forceAt(x, y, z, false);
    }

    public Vec3 forceAt(double x, double y, double z, boolean entityPush) {
        if (!enabled) {
            return Vec3.f_82478_;
        }
        WindField.Sample s = field.sampleEntitySafe((float) x, (float) y, (float) z, entityPush);
        double wave = rollingWave(x, z);
        // Entity pushes use a smaller amplitude. At strength 1, the amplitude is 0.05 for entities
        // and 0.11 otherwise.
        double amp = entityPush
                ? (0.015 + field.strength() * 0.035)
                : (0.03 + field.strength() * 0.08);
        // The rolling wave scales horizontal force between 0.7 and 1.0, and the vertical component
        // keeps only 20% of the amplitude.
        double mod = 0.7 + wave * 0.3;
        return new Vec3(s.x * amp * mod, s.y * amp * 0.2, s.z * amp * mod);
    }

    public double rollingWave(double x, double z) {
        float dx = field.dirX();
        float dz = field.dirZ();
        // Projects the position onto axes along and across the wind, so wave bands move with the
        // wind direction.
        double along = x * dx + z * dz;
        double across = -x * dz + z * dx;
        double w1 = Math.sin(along * 0.085 - wavePhase * 1.7);
        double w2 = Math.sin(along * 0.045 + across * 0.030 - wavePhase * 0.9);
        double w3 = Math.sin(across * 0.110 + wavePhase * 0.55) * 0.35;
        // The weighted sum lies between -1.25 and 1.25, so raw lies between -0.125 and 1.125
        // before it is bounded to 0–1.
        double raw = 0.5 + 0.5 * (w1 * 0.55 + w2 * 0.35 + w3);
        return Mth.m_14008_(raw, 0.0, 1.0);
    }

    public float visibility(double x, double z) {
        if (!enabled) {
            return 0f;
        }
        float s = field.strength();
        float wave = (float) rollingWave(x, z);
        // Dust is zero at strength 0.55 or below. For strength 1, wave 1 and wetness 0, visibility
        // is 0.45 × 0.55 ≈ 0.25.
        float dust = Math.max(0f, s - 0.55f)
                * (0.35f + wave * 0.65f);
        return Mth.m_14036_(dust * (0.55f + field.wetness() * 0.2f), 0f, 1f);
    }

    /** Manual override of strength and direction without weather. */
    public void setManual(float strength, float dirX, float dirZ) {
        // These values last only until the next weather derivation overwrites strength and
        // direction. Client ticks under remote authority do not do that derivation, but server
        // ticks always do.
        field.snapStrength(strength);
        field.direction(dirX, dirZ);
    }
}
