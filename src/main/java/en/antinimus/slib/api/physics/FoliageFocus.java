/*
 * Holds one focus point and three distance thresholds, and sorts positions into detail bands 0 to
 * 3, either in full 3D or on the horizontal plane. Until set is called the focus is invalid and
 * every distance reads as zero, so every position lands in band 0.
 */
package en.antinimus.slib.api.physics;

/** Ponto de foco com faixas de distância para LOD. */
public final class FoliageFocus {
    public static final float NEAR = 18f;
    public static final float MID = 42f;
    public static final float FAR = 72f;

    private float x, y, z;
    private float near = NEAR, mid = MID, far = FAR;
    private boolean valid;

    public FoliageFocus set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.valid = true;
        return this;
    }

    /**
     * Keeps the thresholds in order and at least one unit apart; for example, ranges(2, 3, 3)
     * yields 4, 5 and 6.
     */
    public FoliageFocus ranges(float near, float mid, float far) {
        this.near = Math.max(4f, near);
        this.mid = Math.max(this.near + 1f, mid);
        this.far = Math.max(this.mid + 1f, far);
        return this;
    }

    public boolean valid() {
        return valid;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public float z() {
        return z;
    }

    public float distSq(float px, float py, float pz) {
        if (!valid) return 0f;
        float dx = px - x, dy = py - y, dz = pz - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float distSqXZ(float px, float pz) {
        if (!valid) return 0f;
        float dx = px - x, dz = pz - z;
        return dx * dx + dz * dz;
    }

    /** 0 perto … 3 longe. */
    public int lodXZ(float px, float pz) {
        // Compares squared distances with squared thresholds, which avoids a square root. A point
        // exactly on a threshold falls in the nearer band.
        float d2 = distSqXZ(px, pz);
        if (d2 <= near * near) return 0;
        if (d2 <= mid * mid) return 1;
        if (d2 <= far * far) return 2;
        return 3;
    }

    public int lod(float px, float py, float pz) {
        float d2 = distSq(px, py, pz);
        if (d2 <= near * near) return 0;
        if (d2 <= mid * mid) return 1;
        if (d2 <= far * far) return 2;
        return 3;
    }
}
