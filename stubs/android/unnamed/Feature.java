// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the feature flags of the
// server settings; bit n of the flags stands for the constant of ordinal n (package unnamed names
// none of them).
package unnamed;

import java.util.EnumSet;

enum Feature {
    ;

    static EnumSet<Feature> fromBits(long bits) {
        EnumSet<Feature> set = EnumSet.noneOf(Feature.class);
        for (Feature feature : values()) {
            if ((bits & (1L << feature.ordinal())) != 0) {
                set.add(feature);
            }
        }
        return set;
    }
}
