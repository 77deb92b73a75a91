public final class MathUtil {
    /**
     * Keeps value within 0 to max.
     */
    public static int clamp(int value, int max) {
        // With max below 0 the result is 0, because the lower bound is applied last.
        if (value > max) {
            value = max;
        }
        if (value < 0) {
            value = 0;
        }
        return value;
    }

    /**
     * The value at pos of range on the way from from to to; for example, lerp(0, 900, 50, 100) is
     * 450.
     */
    public static int lerp(int from, int to, int pos, int range) {
        // It multiplies before dividing so that small positions are not lost to rounding. The
        // product must fit in an int, and range 0 throws ArithmeticException.
        return from + (to - from) * pos / range;
    }
}
