/*
 * Maps a source size and a destination size, each packed into a long, to a pair of horizontal and
 * vertical scale factors packed by ScalePair.pack. Defaults keeps the built-in strategies in
 * private static fields. They are reached through the single DEFAULTS instance, whose getters hand
 * out fit, inside and the constant unscaled one.
 */
package app.layout;

import geometry.PackedSize;

public interface ScaleStrategy {
    Defaults DEFAULTS = Defaults.INSTANCE;

    long computeScale(long srcSize, long dstSize);

    final class Defaults {
        static final Defaults INSTANCE = new Defaults();
        /**
         * Crop, fit, fillHeight and fillWidth each compute one factor with ScaleMath and apply it
         * to both axes, so the source keeps its aspect ratio.
         */
        private static final ScaleStrategy crop = new ScaleStrategy() {
            @Override
            public long computeScale(long srcSize, long dstSize) {
                float scale = ScaleMath.cropScale(srcSize, dstSize);
                return ScalePair.pack(scale, scale);
            }
        };
        private static final ScaleStrategy fit = new ScaleStrategy() {
            @Override
            public long computeScale(long srcSize, long dstSize) {
                float scale = ScaleMath.fitScale(srcSize, dstSize);
                return ScalePair.pack(scale, scale);
            }
        };
        private static final ScaleStrategy fillHeight = new ScaleStrategy() {
            @Override
            public long computeScale(long srcSize, long dstSize) {
                float scale = ScaleMath.heightScale(srcSize, dstSize);
                return ScalePair.pack(scale, scale);
            }
        };
        private static final ScaleStrategy fillWidth = new ScaleStrategy() {
            @Override
            public long computeScale(long srcSize, long dstSize) {
                float scale = ScaleMath.widthScale(srcSize, dstSize);
                return ScalePair.pack(scale, scale);
            }
        };
        // Keeps a source that already fits unscaled; otherwise scales it down to fit.
        private static final ScaleStrategy inside = new ScaleStrategy() {
            @Override
            public long computeScale(long srcSize, long dstSize) {
                long scale;
                // Example: a 100x50 source in a 200x100 destination fits on both axes and gets (1,
                // 1). A 300x50 source fails the width test and gets ScaleMath's fit factor on both
                // axes.
                if (PackedSize.width(srcSize) <= PackedSize.width(dstSize) && PackedSize.height(srcSize) <= PackedSize.height(dstSize)) {
                    scale = ScalePair.pack(1.0F, 1.0F);
                } else {
                    float fitScale = ScaleMath.fitScale(srcSize, dstSize);
                    scale = ScalePair.pack(fitScale, fitScale);
                }
                return scale;
            }
        };
        private static final ConstantScale unscaled = new ConstantScale(1.0F);
        private static final ScaleStrategy fillBounds = new ScaleStrategy() {
            @Override
            public long computeScale(long srcSize, long dstSize) {
                // Unlike the other anonymous strategies here, this one uses separate factors,
                // width from widthScale and height from heightScale, so the aspect ratio may
                // change.
                return ScalePair.pack(ScaleMath.widthScale(srcSize, dstSize), ScaleMath.heightScale(srcSize, dstSize));
            }
        };

        /**
         * Private, so INSTANCE stays the only Defaults object.
         */
        private Defaults() {}

        public final ScaleStrategy getFit() {
            return fit;
        }

        public final ScaleStrategy getInside() {
            return inside;
        }

        public final ConstantScale getUnscaled() {
            return unscaled;
        }
    }
}
