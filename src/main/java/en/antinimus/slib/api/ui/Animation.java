package en.antinimus.slib.api.ui;

/**
 * A value moving from {@code from} to {@code to} over a duration, advanced by {@link #tick(long)}.
 * Once finished it holds {@code to}.
 */
public final class Animation {

    private final double from;
    private final double to;
    private final long durationMs;
    private final Easing easing;
    private volatile long elapsedMs;

    private Animation(double from, double to, long durationMs, Easing easing) {
        this.from = from;
        this.to = to;
        this.durationMs = Math.max(0L, durationMs);
        // A null easing moves linearly.
        this.easing = easing == null ? Easing.LINEAR : easing;
    }

    public static Animation of(double from, double to, long durationMs, Easing easing) {
        return new Animation(from, to, durationMs, easing);
    }

    public double to() { return to; }

    public boolean isFinished() { return elapsedMs >= durationMs; }

    public double value() {
        if (isFinished()) return to;
        double t = (double) elapsedMs / durationMs;
        return from + (to - from) * easing.apply(t);
    }

    /** Advances by {@code deltaMs} (negatives count as 0); returns true once finished. */
    public boolean tick(long deltaMs) {
        if (deltaMs > 0L && !isFinished()) {
            elapsedMs = Math.min(durationMs, elapsedMs + deltaMs);
        }
        return isFinished();
    }
}
