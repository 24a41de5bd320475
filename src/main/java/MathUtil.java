/**
 * Fixed-point helpers for the actors' stepped movement. Values carry 16 fraction bits, so moving
 * 30 units over 10 frames gives toInt(divide(toFixed(30), toFixed(10))) == 3 per frame.
 */
public final class MathUtil {
    public static int toFixed(int value) {
        return value << 16;
    }

    public static int toInt(int fixed) {
        return fixed >> 16;
    }

    public static int add(int fixedA, int fixedB) {
        return fixedA + fixedB;
    }

    public static int divide(int fixedA, int fixedB) {
        // The long shift keeps the quotient's 16 fraction bits without overflowing an int, and a
        // zero divisor throws ArithmeticException.
        return (int) (((long) fixedA << 16) / fixedB);
    }

    // Length of (dx, dy) in pixels; the callers divide it by a speed to get a count of steps.
    public static int distance(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }
}
