/*
 * Collects the fifty-three keys exposed through ConfigItem.keys into one list, from first through
 * fiftyThird. The argument order is fixed and becomes the list order.
 */
package app.config;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class ConfigList {

    /**
     * Builds a new list on every call by reading each accessor once, so it reflects whatever the
     * accessors return at that moment. The result is a raw List, so callers must cast elements
     * themselves. Position matters: code that reads entries by index depends on this exact order,
     * and inserting a key anywhere but the end shifts every later index. A key that has an
     * accessor but no call here is simply missing from the list. listOf does not remove
     * duplicates, so an accessor returning an already listed value appears twice.
     */
    public static final List all() {
        // Kotlin's listOf takes the keys as varargs and returns them in argument order.
        return CollectionsKt.listOf(
                ConfigItem.keys.first(),
                ConfigItem.keys.second(),
                ConfigItem.keys.third(),
                ConfigItem.keys.fourth(),
                ConfigItem.keys.fifth(),
                ConfigItem.keys.sixth(),
                ConfigItem.keys.seventh(),
                ConfigItem.keys.eighth(),
                ConfigItem.keys.ninth(),
                ConfigItem.keys.tenth(),
                ConfigItem.keys.eleventh(),
                ConfigItem.keys.twelfth(),
                ConfigItem.keys.thirteenth(),
                ConfigItem.keys.fourteenth(),
                ConfigItem.keys.fifteenth(),
                ConfigItem.keys.sixteenth(),
                ConfigItem.keys.seventeenth(),
                ConfigItem.keys.eighteenth(),
                ConfigItem.keys.nineteenth(),
                ConfigItem.keys.twentieth(),
                ConfigItem.keys.twentyFirst(),
                ConfigItem.keys.twentySecond(),
                ConfigItem.keys.twentyThird(),
                ConfigItem.keys.twentyFourth(),
                ConfigItem.keys.twentyFifth(),
                ConfigItem.keys.twentySixth(),
                ConfigItem.keys.twentySeventh(),
                ConfigItem.keys.twentyEighth(),
                ConfigItem.keys.twentyNinth(),
                ConfigItem.keys.thirtieth(),
                ConfigItem.keys.thirtyFirst(),
                ConfigItem.keys.thirtySecond(),
                ConfigItem.keys.thirtyThird(),
                ConfigItem.keys.thirtyFourth(),
                ConfigItem.keys.thirtyFifth(),
                ConfigItem.keys.thirtySixth(),
                ConfigItem.keys.thirtySeventh(),
                ConfigItem.keys.thirtyEighth(),
                ConfigItem.keys.thirtyNinth(),
                ConfigItem.keys.fortieth(),
                ConfigItem.keys.fortyFirst(),
                ConfigItem.keys.fortySecond(),
                ConfigItem.keys.fortyThird(),
                ConfigItem.keys.fortyFourth(),
                ConfigItem.keys.fortyFifth(),
                ConfigItem.keys.fortySixth(),
                ConfigItem.keys.fortySeventh(),
                ConfigItem.keys.fortyEighth(),
                ConfigItem.keys.fortyNinth(),
                ConfigItem.keys.fiftieth(),
                ConfigItem.keys.fiftyFirst(),
                ConfigItem.keys.fiftySecond(),
                ConfigItem.keys.fiftyThird()
        );
    }

}
