/*
 * Simulates a tree crown: a fixed set of leaf cards scattered in a flattened shell around a
 * centre, plus three springs that give the whole crown a shared sway and bob. Each tickLod samples
 * wind and disturbance once at the centre, drives the springs, publishes the result as the bulk
 * sample, then ticks some or all leaves depending on the LOD level and the optional budget. The
 * cursor field carries round-robin progress from one tick to the next, so the slice or parity of
 * leaves ticked depends on the calls made before. Leaves that report expired are dropped from the
 * list by the hero and near paths.
 */
package en.antinimus.slib.api.physics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A crown of leaf cards sharing one bulk wind sample per tick, with LOD.
 *
 * <pre>{@code
 * Canopy tree = Foliage.tree(x, y + 2.6f, z, 24);
 * tree.tick(FRAME_DT, wind, disturbances);
 * tree.tickLod(FRAME_DT, wind, disturbances, lod, budget);
 * for (LeafCard leaf : tree.leaves()) { draw(leaf.x(), leaf.y(), leaf.z()); }
 * tree.shed(gust);   // detach some leaves so they start falling
 * }</pre>
 *
 * LOD reduces leaf ticks only; the bulk sway is updated on every non-frozen tick.
 */
public final class Canopy {

    private final float x, y, z;
    private final float radius;
    private final List<LeafCard> leaves;
    private final Spring1D swayX;
    private final Spring1D swayZ;
    private final Spring1D bobY;
    private float bulkTwist;
    private FoliageSample bulk = FoliageSample.idle();
    private int cursor;

    public Canopy(float x, float y, float z, float radius, int leafCount) {
        this.x = x;
        this.y = y;
        this.z = z;
        // Radius is clamped to at least 0.4 and the leaf count to 4–96, so a leafCount of 200
        // yields 96 leaves.
        this.radius = Math.max(0.4f, radius);
        int n = Math.max(4, Math.min(96, leafCount));
        this.leaves = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Placement depends only on the index, so two canopies with the same count and radius
            // get the same layout relative to their centres.
            float u = FoliageNoise.hash01(i, 1, 0, 11);
            float v = FoliageNoise.hash01(i, 2, 0, 13);
            float w = FoliageNoise.hash01(i, 3, 0, 17);
            float theta = u * 6.28318f;
            // theta is uniform around the vertical, and phi = acos(2v − 1) spreads directions
            // evenly over a sphere.
            float phi = (float) Math.acos(2f * v - 1f);
            // sqrt(w) pushes leaves toward the outer shell; with radius 1.6 the distance runs from
            // 0.56 (w = 0) to 1.6 (w = 1).
            float r = this.radius * (0.35f + 0.65f * (float) Math.sqrt(w));
            float lx = x + r * (float) (Math.sin(phi) * Math.cos(theta));
            // The vertical offset is scaled by 0.55, flattening the crown into an ellipsoid.
            float ly = y + r * (float) Math.cos(phi) * 0.55f;
            float lz = z + r * (float) (Math.sin(phi) * Math.sin(theta));
            // Card size falls between 0.12 and 0.30.
            float size = 0.12f + FoliageNoise.hash01(i, 4, 0, 19) * 0.18f;
            leaves.add(new LeafCard(lx, ly, lz, size, i * 97 + 13));
        }
        this.swayX = new Spring1D(10f, 5.5f);
        this.swayZ = new Spring1D(10f, 5.5f);
        this.bobY = new Spring1D(12f, 6f);
    }

    public static Canopy of(float x, float y, float z, int leaves) {
        return new Canopy(x, y, z, 1.6f, leaves);
    }

    public float x() { return x; }
    public float y() { return y; }
    public float z() { return z; }
    public float radius() { return radius; }
    /**
     * Read-only view of the live list, which shrinks when tickLod removes expired leaves.
     */
    public List<LeafCard> leaves() { return Collections.unmodifiableList(leaves); }
    public FoliageSample bulk() { return bulk; }

    public void tick(float dt, WindField wind, FoliageDisturbance disturbances) {
        tickLod(dt, wind, disturbances, 0, null);
    }

    /**
     * @param lod 0 = hero, 1 = near, 2 = far (keyframes), 3 = frozen
     */
    public void tickLod(float dt, WindField wind, FoliageDisturbance disturbances, int lod, FoliageBudget budget) {
        // Frozen: nothing updates, so bulk keeps its last value and the cursor stays put.
        if (lod >= 3) return;
        WindField.Sample w = wind == null ? WindField.Sample.ZERO : wind.sample(x, y, z);
        FoliageDisturbance.Force push = disturbances == null ? FoliageDisturbance.NONE : disturbances.sample(x, z);

        swayX.target(w.x * 0.35f + push.x * 0.2f).tick(dt);
        swayZ.target(w.z * 0.35f + push.z * 0.2f).tick(dt);
        bobY.target(w.y * 0.15f + w.gust * 0.05f + push.lift * 0.1f).tick(dt);
        bulkTwist = w.micro * 0.25f + (float) Math.sin((wind == null ? 0f : wind.time()) * 1.3f) * w.gust * 0.08f;

        float bx = swayX.value();
        float bz = swayZ.value();
        // Horizontal sway length, e.g. 0.3 and 0.4 give 0.5.
        float amount = (float) Math.sqrt(bx * bx + bz * bz);
        bulk = new FoliageSample(bx, bz, amount, bulkTwist, 0f, 0f, w.gust * 0.1f, 1f, 0f, w.gust);

        if (lod >= 2) {
            // keyframe: tick only a slice
            int sliceSize = Math.min(4, leaves.size());
            for (int k = 0; k < sliceSize; k++) {
                // A refusal returns before the cursor advances, so the same slice is retried next
                // tick; expired leaves are not removed on this path.
                if (budget != null && !budget.allowLeaf()) return;
                // With 24 leaves and cursor 22 this ticks leaves 22, 23, 0 and 1, and the cursor
                // becomes 2.
                int i = (cursor + k) % leaves.size();
                LeafCard leaf = leaves.get(i);
                if (leaf.state() != LeafCard.State.SETTLED) {
                    leaf.tick(dt, wind, push);
                }
            }
            // Math.max keeps the modulus at least 1 if the list has emptied.
            cursor = (cursor + sliceSize) % Math.max(1, leaves.size());
            return;
        }

        // Near LOD ticks only every other leaf: even indices on even cursors, odd ones on odd.
        int step = lod == 0 ? 1 : 2;
        boolean disturbed = !push.isQuiet();
        for (int i = lod == 0 ? 0 : cursor & 1; i < leaves.size(); i += step) {
            // A refusal only ends the loop; the cursor advance and the removal of expired leaves
            // below still run.
            if (budget != null && !budget.allowLeaf()) break;
            LeafCard leaf = leaves.get(i);
            if (leaf.state() == LeafCard.State.SETTLED && lod > 0) continue;
            if (leaf.state() == LeafCard.State.ATTACHED && lod > 0 && !disturbed && w.horizontal < 0.25f) {
                // near LOD: sleep most attached leaves in calm
                if (((i + cursor) & 3) != 0) continue;
            }
            // Only the hero level, when disturbed, samples the disturbance at each leaf; otherwise
            // every leaf shares the crown-centre push.
            FoliageDisturbance.Force local = disturbed && lod == 0 && disturbances != null
                    ? disturbances.sample(leaf.x(), leaf.z())
                    : push;
            leaf.tick(dt, wind, local);
        }
        // At near LOD the cursor cycles 0–3; the hero level never moves it.
        if (lod > 0) cursor = (cursor + 1) & 3;
        leaves.removeIf(LeafCard::isExpired);
    }

    public Canopy groundY(float groundY) {
        // Applies to the leaves currently in the list and returns this for chaining.
        leaves.forEach(leaf -> leaf.groundY(groundY));
        return this;
    }

    public Canopy leafColor(int argb) {
        leaves.forEach(l -> l.colorArgb(argb));
        return this;
    }

    /** Shed leaves under {@code power}. Returns how many started falling. */
    public int shed(float power) {
        int n = 0;
        float p = Math.max(0f, power);
        for (LeafCard leaf : leaves) {
            if (leaf.state() != LeafCard.State.ATTACHED) continue;
            // The test is deterministic: a hash of the leaf position in 1/20 steps, truncated to
            // int, is compared with 0.35 × power, so power 1 uses threshold 0.35 and repeating a
            // shed at unchanged positions gives the same outcome.
            if (FoliageNoise.hash01((int) (leaf.x() * 20f), (int) (leaf.y() * 20f), (int) (leaf.z() * 20f), 55) < p * 0.35f) {
                // The angle hashes the truncated whole-unit x and z, so leaves in the same unit
                // cell fly the same way; launch speed is p horizontally and 0.5p upward, e.g.
                // power 2 gives 2 and 1.
                float ang = FoliageNoise.hash01((int) leaf.x(), 1, (int) leaf.z(), 3) * 6.28318f;
                leaf.detach((float) Math.cos(ang) * p, 0.5f * p, (float) Math.sin(ang) * p);
                n++;
            } else if (p > 0.4f) {
                // Leaves that stay attached are loosened only when power exceeds 0.4.
                leaf.loosen();
            }
        }
        return n;
    }

    public int fallingCount() {
        int n = 0;
        for (LeafCard leaf : leaves) {
            if (leaf.state() == LeafCard.State.FALLING) n++;
        }
        return n;
    }
}
