package en.antinimus.slib.api.ui;

/**
 * Maps linear progress t in 0..1 to eased progress; every curve gives 0 at 0 and 1 at 1.
 */
@FunctionalInterface
public interface Easing {

    Easing LINEAR = t -> t;

    /** Fast start, gentle stop: 1 - (1 - t)^3. */
    Easing EASE_OUT_CUBIC = t -> {
        double u = 1.0 - t;
        return 1.0 - u * u * u;
    };

    double apply(double t);
}
