/*
 * Holds an immutable snapshot of how foliage bends at one point, with helpers for the tip offset
 * of a stalk of a given height and for a lean angle.
 */
package en.antinimus.slib.api.physics;

/** Estado de vergamento num ponto. */
public final class FoliageSample {
    public final float bendX, bendZ;
    public final float bendAmount;
    public final float twist;
    public final float tipLagX, tipLagZ;
    public final float flutter;
    public final float squash;
    public final float phase;
    public final float windGust;

    public FoliageSample(float bendX, float bendZ, float bendAmount, float twist,
            float tipLagX, float tipLagZ, float flutter, float squash,
            float phase, float windGust) {
        this.bendX = bendX;
        this.bendZ = bendZ;
        this.bendAmount = bendAmount;
        this.twist = twist;
        this.tipLagX = tipLagX;
        this.tipLagZ = tipLagZ;
        this.flutter = flutter;
        this.squash = squash;
        this.phase = phase;
        this.windGust = windGust;
    }

    /**
     * The rest state has no bend or motion and squash 1, so the overlay renderer draws stalks at
     * full height.
     */
    public static FoliageSample idle() {
        return new FoliageSample(0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f);
    }

    /**
     * The tip offset is bend plus lag, scaled by height; for example, bendX 0.2, tipLagX 0.05 and
     * height 2 give 0.5.
     */
    public float tipX(float height) {
        return (bendX + tipLagX) * height;
    }

    public float tipZ(float height) {
        return (bendZ + tipLagZ) * height;
    }

    /**
     * Maps bendAmount linearly, at 45 degrees per unit.
     */
    public float leanDegrees() {
        return bendAmount * 45f;
    }
}
