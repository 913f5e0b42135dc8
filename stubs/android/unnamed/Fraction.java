// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: a pair of ints (used for
// sizes: numerator = width, denominator = height, and for ratios).
package unnamed;

class Fraction {
    int numerator;
    int denominator;

    Fraction() {
    }

    Fraction(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }
}
