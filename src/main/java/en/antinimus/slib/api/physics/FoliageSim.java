/*
 * Keeps grass clumps and canopies in concurrent maps keyed by a position rounded to quarter units,
 * and advances them under a per-frame budget. tick accumulates the frame delta and runs up to two
 * fixed steps. Each step rebuilds a scratch list sorted by distance to the focus when needed, then
 * walks it from a saved cursor, so work the budget cuts short resumes there on the next pass. Adds
 * mark the scratch lists dirty and evict the entry farthest from the focus when a cap is reached.
 * Event methods feed the shared wind and disturbance state that ticking and the sampling methods
 * read.
 */
package en.antinimus.slib.api.physics;

import en.antinimus.slib.api.security.NumberSanitizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-instance foliage simulator: a managed collection of {@link GrassClump}s and
 * {@link Canopy}s that share one {@link WindField}, {@link FoliageDisturbance}
 * and {@link FoliageBudget}, and tick under LOD focus.
 *
 * <p>Each {@code FoliageSim} owns its own field and entity lists.
 * {@link Foliage#global()} returns the shared instance driven by the
 * {@link FoliageTicker}; other callers may construct their own instances.</p>
 *
 * <p>LOD: clumps/canopies are visited nearest-first from {@link FoliageFocus},
 * resuming from a round-robin cursor; those at LOD 3 or beyond are skipped and
 * updates stop once the {@link FoliageBudget} runs out. {@code maxClumps}/
 * {@code maxCanopies} caps bound memory by evicting the farthest entry.</p>
 */
public final class FoliageSim {

    /**
     * Only stored and returned here; a null tag becomes "default".
     */
    private final String ownerTag;
    private final WindField wind = new WindField();
    private final FoliageDisturbance disturbances = new FoliageDisturbance();
    private final FoliageFocus focus = new FoliageFocus();
    private final FoliageBudget budget = new FoliageBudget();

    /**
     * Clumps whose x and z round to the same quarter-unit cell share a key, so adding the second
     * replaces the first, even at a different height.
     */
    private final Map<Long, GrassClump> clumps = new ConcurrentHashMap<>();
    private final Map<Long, Canopy> canopies = new ConcurrentHashMap<>();

    // Reused scratch lists (single render thread) for tick + sort — no per-frame alloc.
    private final List<GrassClump> clumpScratch = new ArrayList<>(256);
    private final List<Canopy> canopyScratch = new ArrayList<>(64);

    public static final int DEFAULT_MAX_CLUMPS = 256;
    public static final int DEFAULT_MAX_CANOPIES = 64;

    private int maxClumps = DEFAULT_MAX_CLUMPS;
    private int maxCanopies = DEFAULT_MAX_CANOPIES;

    /**
     * Sum of every positive clamped delta since construction or clear(); the sampling methods pass
     * it on as the animation clock.
     */
    private float time;
    private long stepCount;
    private float quality = 1.0f;
    /**
     * Unspent time carried between ticks; after each tick it is at most one fixedDt.
     */
    private float accumulator;
    private float fixedDt = 1.0f / 60.0f;
    /**
     * Index where the next clump pass starts; it can exceed a rebuilt, shorter list, which
     * floorMod folds back into range.
     */
    private int clumpCursor;
    private int canopyCursor;

    // Tick / diagnostics.
    private long lastTickNs;
    private int skippedFar;
    private int updatedNear;
    /**
     * Only updateClumps increments this, so the canopy pass's every-eighth re-sort follows the
     * clump passes, and it stays put while there are no clumps.
     */
    private int sortCounter;
    /**
     * True at construction so the first pass builds the list; every add sets it, including a
     * replacement that leaves the count unchanged.
     */
    private boolean clumpsDirtySort = true;
    private boolean canopiesDirtySort = true;

    public FoliageSim() {
        this("default");
    }

    public FoliageSim(String ownerTag) {
        this.ownerTag = ownerTag == null ? "default" : ownerTag;
        // Applies the default quality 1.0 to the budget caps before the first tick.
        this.budget.scaleForQuality(this.quality);
    }

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    public String ownerTag() {
        return ownerTag;
    }

    public WindField wind() {
        return wind;
    }

    public FoliageDisturbance disturbances() {
        return disturbances;
    }

    public FoliageFocus focus() {
        return focus;
    }

    public FoliageBudget budget() {
        return budget;
    }

    public float time() {
        return time;
    }

    public long stepCount() {
        return stepCount;
    }

    public int skippedFar() {
        return skippedFar;
    }

    public int updatedNear() {
        return updatedNear;
    }

    public long lastTickNs() {
        return lastTickNs;
    }

    /** Clamped to 0.25..1; rescales the budget caps. */
    public FoliageSim quality(float quality) {
        // Example: 1.4 becomes 1.0 and 0.1 becomes 0.25.
        this.quality = Math.max(0.25f, Math.min(1.0f, quality));
        this.budget.scaleForQuality(this.quality);
        return this;
    }

    public float quality() {
        return quality;
    }

    public FoliageSim maxClumps(int max) {
        // Lowering a cap removes nothing at once; the next add under a new key evicts repeatedly
        // until the map is below the cap.
        this.maxClumps = Math.max(1, max);
        return this;
    }

    public FoliageSim maxCanopies(int max) {
        this.maxCanopies = Math.max(1, max);
        return this;
    }

    public FoliageSim fixedDt(float dt) {
        // Bounded to 1/120..1/20 s; with at most two fixed steps per tick, one call simulates at
        // most 2 * fixedDt of fixed time.
        this.fixedDt = (float) NumberSanitizer.clampFinite(dt, 1.0 / 120.0, 1.0 / 20.0);
        return this;
    }

    // -------------------------------------------------------------------------
    // Population
    // -------------------------------------------------------------------------

    /** Add a grass clump; evicts the farthest one (or an arbitrary one without focus) when at capacity. */
    public GrassClump addClump(GrassClump clump) {
        if (clump == null) return null;
        // Only x and z enter the key, so y plays no part in replacement.
        long id = key(clump.x(), clump.z(), 1);
        // Evict until there is room, unless the clump replaces one under its key; the isEmpty test
        // ends the loop once nothing is left to remove.
        while (!clumps.containsKey(id) && clumps.size() >= maxClumps && !clumps.isEmpty()) {
            evictFarthestClump();
        }
        clumps.put(id, clump);
        clumpsDirtySort = true;
        return clump;
    }

    /** Convenience: grass clump at y = 0 with a quality-scaled blade count. */
    public GrassClump addGrass(float x, float z, int blades) {
        return addGrass(x, 0f, z, blades);
    }

    public GrassClump addGrass(float x, float y, float z, int blades) {
        // The factor runs from 0.5875 at quality 0.25 to 1.0 at quality 1. Example: quality 0.25
        // and 10 blades give round(5.875) = 6, under the ceiling of 8; quality 1.0 and 30 blades
        // give 30, capped to 24.
        int effectiveBlades = Math.max(1, Math.round(blades * (0.45f + quality * 0.55f)));
        // Quality-scaled ceiling on the blade count.
        effectiveBlades = Math.min(effectiveBlades, quality > 0.75f ? 24 : (quality > 0.45f ? 14 : 8));
        return addClump(GrassClump.of(x, y, z, effectiveBlades));
    }

    public Canopy addCanopy(Canopy canopy) {
        if (canopy == null) return null;
        // The float bits of y times 31 are XORed into the grid key, so canopies over one cell at
        // different heights usually get distinct keys.
        long id = key(canopy.x(), canopy.z(), 2) ^ (Float.floatToIntBits(canopy.y()) * 31L);
        while (!canopies.containsKey(id) && canopies.size() >= maxCanopies && !canopies.isEmpty()) {
            evictFarthestCanopy();
        }
        canopies.put(id, canopy);
        canopiesDirtySort = true;
        return canopy;
    }

    public Canopy addTreeTop(float x, float y, float z, int leaves) {
        // Same scheme as grass, with a floor of 4 and ceilings 48/28/16. Example: quality 0.5
        // gives factor 0.7, so 40 leaves become 28, exactly the ceiling.
        int n = Math.max(4, Math.round(leaves * (0.4f + quality * 0.6f)));
        n = Math.min(n, quality > 0.75f ? 48 : (quality > 0.45f ? 28 : 16));
        return addCanopy(Canopy.of(x, y, z, n));
    }

    /**
     * Wind settings, quality, caps, focus, budget and sortCounter survive. Stale scratch entries
     * are never visited: the passes return early on an empty map, and the next add sets the dirty
     * flag.
     */
    public void clear() {
        clumps.clear();
        canopies.clear();
        disturbances.clear();
        time = 0f;
        stepCount = 0;
        accumulator = 0f;
        clumpCursor = 0;
        canopyCursor = 0;
    }

    public List<GrassClump> clumps() {
        // Returns a copy, so later adds or evictions do not change the returned list.
        return Collections.unmodifiableList(new ArrayList<>(clumps.values()));
    }

    public List<Canopy> canopies() {
        return Collections.unmodifiableList(new ArrayList<>(canopies.values()));
    }

    // -------------------------------------------------------------------------
    // Events
    // -------------------------------------------------------------------------

    /** Player movement: stomps nearby clumps and adds a disturbance. */
    public void playerStep(float x, float z, float speed) {
        float s = Math.max(0f, speed);
        if (s < 0.05f) {
            return;
        }
        // Above 0.35 a dash is recorded instead of a step, with larger arguments that grow faster
        // with speed.
        if (s > 0.35f) {
            disturbances.dash(x, z, 0.9f + s * 0.8f, 0.55f + s * 0.9f);
        } else {
            disturbances.step(x, z, 0.55f + s * 0.5f, 0.35f + s * 0.7f);
        }
        // The stomp radius grows with speed: speed 0.5 gives r = 1.9 and r2 = 3.61. The cheap
        // squared-distance test runs before the clump's own contains check.
        float r = 1.4f + s;
        float r2 = r * r;
        for (GrassClump c : clumps.values()) {
            float dx = c.x() - x;
            float dz = c.z() - z;
            if (dx * dx + dz * dz <= r2 && c.contains(x, z)) {
                // Stomp strength is 0.25 + 0.8 * s, for example 0.65 at speed 0.5.
                c.stomp(0.25f + s * 0.8f);
            }
        }
    }

    /** Wind gust centered at a point; also raises the global wind strength. */
    public void gustBurst(float x, float z, float power) {
        disturbances.burst(x, z, 2.0f + power, power);
        // Each burst adds a quarter of power to the global strength, limited by WindField.STORM;
        // power 2 adds 0.5.
        wind.strength(Math.min(WindField.STORM, wind.strength() + power * 0.25f));
    }

    public void storm(float intensity) {
        // Intensity is clamped to 0..1 first, so strength spans 0.4 to about 1.2 and wetness spans
        // 0 to 0.85.
        float i = (float) NumberSanitizer.clampFinite(intensity, 0.0, 1.0);
        wind.strength(0.4f + i * 0.8000001f);
        wind.gustiness(0.45f + i * 0.55f);
        wind.turbulence(0.4f + i * 0.6f);
        wind.wetness(i * 0.85f);
    }

    public void calm() {
        wind.strength(WindField.CALM);
        wind.gustiness(0.25f);
        wind.turbulence(0.2f);
        wind.wetness(0f);
    }

    /** Shed leaves from every canopy within {@code radius} of a point. */
    public void shedNearby(float x, float z, float radius, float power) {
        // Distance is measured in the XZ plane only; canopy height is ignored.
        float rSq = radius * radius;
        for (Canopy c : canopies.values()) {
            float dx = c.x() - x;
            float dz = c.z() - z;
            if (dx * dx + dz * dz <= rSq) {
                c.shed(power);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Tick
    // -------------------------------------------------------------------------

    /**
     * Advance the whole field. Runs at most two fixed internal steps per call; if
     * none fits, one step of the frame delta is run instead, and the leftover
     * accumulator is capped at one fixed step.
     */
    public void tick(float dtSeconds) {
        long t0 = System.nanoTime();
        // A long stall simulates at most 50 ms, and a non-positive delta ends the tick below.
        float dt = (float) NumberSanitizer.clampFinite(dtSeconds, 0.0, 0.05);
        // Returning before the budget reset leaves the previous tick's skippedFar and updatedNear
        // in place; only lastTickNs is zeroed.
        if (dt <= 0f) {
            lastTickNs = 0;
            return;
        }
        budget.resetFrame();
        skippedFar = 0;
        updatedNear = 0;

        time += dt;
        wind.tick(dt);
        disturbances.tick(dt);

        accumulator += dt;
        int steps = 0;
        // Example at fixedDt 1/60: a 0.02 s frame with nothing carried runs one step and carries
        // about 0.0033 s.
        while (accumulator >= fixedDt && steps < 2) {
            fixedStep(fixedDt);
            accumulator -= fixedDt;
            steps++;
        }
        // When no fixed step is due, the raw delta is simulated and the accumulator cleared. At
        // frames shorter than fixedDt, such as steady 0.01 s frames, every tick therefore runs one
        // variable step and nothing builds up.
        if (steps == 0) {
            fixedStep(dt);
            accumulator = 0f;
        } else if (accumulator > fixedDt) {
            accumulator = fixedDt;
        }
        // Counts ticks with a positive delta, not internal steps.
        stepCount++;
        lastTickNs = System.nanoTime() - t0;
    }

    private void fixedStep(float dt) {
        updateClumps(dt);
        // Canopies come after the clumps, with caps of their own; only the time limit stops them.
        if (!budget.overTime()) {
            updateCanopies(dt);
        }
    }

    private void updateClumps(float dt) {
        if (clumps.isEmpty()) {
            return;
        }
        // Re-sort near-first only when dirty, every 8th pass, or when the count changed.
        sortCounter++;
        if (clumpsDirtySort || (sortCounter & 7) == 0 || clumpScratch.size() != clumps.size()) {
            clumpScratch.clear();
            clumpScratch.addAll(clumps.values());
            // Without a valid focus the list keeps map iteration order and every entry gets LOD 0.
            if (focus.valid() && clumpScratch.size() > 1) {
                clumpScratch.sort(Comparator.comparingDouble(
                        c -> focus.distSqXZ(c.x(), c.z())));
            }
            clumpsDirtySort = false;
        }
        if (clumpScratch.isEmpty()) {
            return;
        }
        int n = clumpScratch.size();
        int start = Math.floorMod(clumpCursor, n);
        int visited = 0;
        int i = start;
        while (visited < n) {
            GrassClump c = clumpScratch.get(i);
            int lod = focus.valid() ? focus.lodXZ(c.x(), c.z()) : 0;
            // Far entries count as visited but use no budget.
            if (lod >= 3) {
                skippedFar++;
            } else if (budget.allowClump()) {
                c.tickLod(dt, wind, disturbances, lod, budget);
                updatedNear++;
            } else {
                // A refusal stops the pass before i advances, so this clump comes first next time.
                break;
            }
            visited++;
            i++;
            if (i >= n) {
                i = 0;
            }
            // Checked after advancing, so the saved cursor points just past the last clump
            // updated.
            if (budget.exhausted()) {
                break;
            }
        }
        clumpCursor = i;
    }

    private void updateCanopies(float dt) {
        if (canopies.isEmpty()) {
            return;
        }
        // Uses sortCounter as updateClumps left it in the same step.
        if (canopiesDirtySort || (sortCounter & 7) == 0 || canopyScratch.size() != canopies.size()) {
            canopyScratch.clear();
            canopyScratch.addAll(canopies.values());
            if (focus.valid() && canopyScratch.size() > 1) {
                canopyScratch.sort(Comparator.comparingDouble(
                        c -> focus.distSq(c.x(), c.y(), c.z())));
            }
            canopiesDirtySort = false;
        }
        if (canopyScratch.isEmpty()) {
            return;
        }
        int n = canopyScratch.size();
        int start = Math.floorMod(canopyCursor, n);
        int visited = 0;
        int i = start;
        while (visited < n) {
            Canopy c = canopyScratch.get(i);
            // Canopies use full 3D distance and LOD; clumps use XZ only.
            int lod = focus.valid() ? focus.lod(c.x(), c.y(), c.z()) : 0;
            if (lod >= 3) {
                skippedFar++;
            } else if (budget.allowCanopy()) {
                c.tickLod(dt, wind, disturbances, lod, budget);
                updatedNear++;
            } else {
                break;
            }
            visited++;
            i++;
            if (i >= n) {
                i = 0;
            }
            // Stops on canopyExhausted rather than exhausted, so the canopy pass ends on its own
            // cap.
            if (budget.canopyExhausted()) {
                break;
            }
        }
        canopyCursor = i;
    }

    private void evictFarthestClump() {
        if (!focus.valid() || clumps.isEmpty()) {
            // Without a focus, the first key the iterator yields is removed; ConcurrentHashMap
            // gives no order, so which entry goes is unspecified.
            clumps.remove(clumps.keySet().iterator().next());
            return;
        }
        // worst starts at -1, so any distance of 0 or more replaces it and worstKey becomes a real
        // key.
        long worstKey = 0;
        float worst = -1f;
        for (Map.Entry<Long, GrassClump> e : clumps.entrySet()) {
            float d = focus.distSqXZ(e.getValue().x(), e.getValue().z());
            if (d > worst) {
                worst = d;
                worstKey = e.getKey();
            }
        }
        clumps.remove(worstKey);
    }

    private void evictFarthestCanopy() {
        if (!focus.valid() || canopies.isEmpty()) {
            canopies.remove(canopies.keySet().iterator().next());
            return;
        }
        // Same search as for clumps, but with 3D distance.
        long worstKey = 0;
        float worst = -1f;
        for (Map.Entry<Long, Canopy> e : canopies.entrySet()) {
            Canopy c = e.getValue();
            float d = focus.distSq(c.x(), c.y(), c.z());
            if (d > worst) {
                worst = d;
                worstKey = e.getKey();
            }
        }
        canopies.remove(worstKey);
    }

    // -------------------------------------------------------------------------
    // Sampling — the render-side contract
    // -------------------------------------------------------------------------

    /** Sample grass motion at a world position for the renderer's own shader/matrices. */
    public FoliageSample sampleGrass(float x, float z) {
        // Passes the sim's accumulated time, so samples follow the same clock that tick advances.
        return WindUvToSample.grass(x, z, time, wind, disturbances);
    }

    public FoliageSample sampleLeaf(float x, float y, float z) {
        return WindUvToSample.leaf(x, y, z, time, wind);
    }

    private static long key(float x, float z, int salt) {
        // Positions round to quarter units: x = 1.1 gives round(4.4) = 4, the same as x = 1.0. ix
        // fills the high 32 bits and iz the low 32; the salt is XORed in at bit 16, overlapping
        // iz's bits.
        int ix = Math.round(x * 4f);
        int iz = Math.round(z * 4f);
        return (((long) ix) << 32) ^ (iz & 0xFFFFFFFFL) ^ (((long) salt) << 16);
    }

    // Converts WindUv wind output into FoliageSample values.
    private static final class WindUvToSample {
        static FoliageSample grass(float x, float z, float time, WindField wind,
                                   FoliageDisturbance disturbances) {
            // Only w[0] through w[4] are read. Bend is 45% of horizontal wind, plus half the
            // disturbance force, plus a small wave term.
            float[] w = WindUv.windAt(x, 0.4f, z, time, wind);
            // A null disturbance source falls back to FoliageDisturbance.NONE.
            FoliageDisturbance.Force f = disturbances == null ? FoliageDisturbance.NONE : disturbances.sample(x, z);
            // Phase hashes the position on 1/8-unit cells and scales the result by 6.28318,
            // roughly 2π.
            float phase = FoliageNoise.hash01((int) (x * 8f), 0, (int) (z * 8f), 21) * 6.28318f;
            float wave = WindUv.grassWave(x, z, 1.0f, time);
            float bx = w[0] * 0.45f + f.x * 0.5f + wave * 0.05f;
            float bz = w[2] * 0.45f + f.z * 0.5f + wave * 0.04f;
            float amount = (float) Math.sqrt(bx * bx + bz * bz);
            // Squash shrinks with crush but stays at or above 0.35; crush 1 gives 0.5.
            float squash = Math.max(0.35f, 1.0f - f.crush * 0.5f);
            return new FoliageSample(bx, bz, amount, w[4] * 0.2f, bx * 0.15f, bz * 0.15f,
                    w[3] * 0.08f, squash, phase, w[3]);
        }

        static FoliageSample leaf(float x, float y, float z, float time, WindField wind) {
            float[] w = WindUv.windAt(x, y, z, time, wind);
            // Flutter amplitude grows with w[3]. Unlike grass, leaves take no disturbance input,
            // and squash stays at 1.0.
            float flap = WindUv.leafFlutter(x, y, z, time) * (0.16f + w[3] * 0.2f);
            float bx = w[0] * 0.35f + flap * 0.4f;
            float bz = w[2] * 0.35f + flap * 0.35f;
            float amount = (float) Math.sqrt(bx * bx + bz * bz);
            float phase = FoliageNoise.hash01((int) (x * 10f), (int) (y * 10f), (int) (z * 10f), 33) * 6.28318f;
            return new FoliageSample(bx, bz, amount, flap + w[4] * 0.2f, 0f, 0f, flap, 1.0f, phase,
                    w[3]);
        }
    }
}
