package en.antinimus.slib.api.security;

/**
 * Guards against NaN and infinite values coming from packets, physics steps and node layout.
 */
public final class NumberSanitizer {

    private NumberSanitizer() {
    }

    public static boolean isFinite(double v) {
        return Double.isFinite(v);
    }

    public static boolean isFiniteTriple(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }

    /** NaN becomes 0 brought into [min, max]; anything else, infinities included, is clamped. */
    public static double clampFinite(double v, double min, double max) {
        if (Double.isNaN(v)) v = 0.0;
        return Math.max(min, Math.min(max, v));
    }

    public static float clampFinite(float v, float min, float max) {
        if (Float.isNaN(v)) v = 0.0F;
        return Math.max(min, Math.min(max, v));
    }
}
