/*
 * Static facade whose methods forward to ComparisonsKt___ComparisonsJvmKt for maxOf and to
 * ComparisonsKt__ComparisonsKt for compareValues and the two comparators. The private constructor
 * blocks instances.
 */
package kotlin.comparisons;

import java.util.Comparator;

public final class ComparisonsKt extends ComparisonsKt___ComparisonsKt {
    /**
     * Takes a first int plus any number of further ints, so at least one value is always given.
     */
    public static int maxOf(int a, int... c) {
        return ComparisonsKt___ComparisonsJvmKt.maxOf(a, c);
    }

    public static Comparable maxOf(Comparable a, Comparable b) {
        return ComparisonsKt___ComparisonsJvmKt.maxOf(a, b);
    }

    private ComparisonsKt() {}

    public static int compareValues(Comparable a, Comparable b) {
        return ComparisonsKt__ComparisonsKt.compareValues(a, b);
    }

    public static Comparator naturalOrder() {
        return ComparisonsKt__ComparisonsKt.naturalOrder();
    }

    public static Comparator reverseOrder() {
        return ComparisonsKt__ComparisonsKt.reverseOrder();
    }
}
