/*
 * Holds an exact fraction, always reduced to lowest terms with a positive denominator, for history
 * aggregates. Add, multiply and divide each build a new instance through the constructor, so each
 * result passes the size budget and is normalised. Results become decimals only at the end,
 * through rounded or sqrtRounded.
 */
package com.rennerio.scadaops.history;

import com.rennerio.scadaops.sdk.Failure;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/** Exact rational arithmetic for history aggregates such as variance. */
final class HistoryFraction implements Comparable<HistoryFraction> {
    static final HistoryFraction ZERO = of(BigInteger.ZERO);
    static final HistoryFraction ONE = of(BigInteger.ONE);
    final BigInteger numerator;
    final BigInteger denominator;

    HistoryFraction(BigInteger numerator, BigInteger denominator) {
        if (denominator.signum() == 0) throw new ArithmeticException("Zero denominator");
        // Reject excessive numeric growth before a GCD; each component is limited to 32768 bits.
        if (numerator.bitLength() > 32_768 || denominator.bitLength() > 32_768)
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "History rational arithmetic budget exceeded");
        // The sign moves to the numerator before reducing, e.g. 6/-4 becomes -6/4 and then -3/2.
        if (denominator.signum() < 0) { numerator = numerator.negate(); denominator = denominator.negate(); }
        var gcd = numerator.gcd(denominator);
        this.numerator = numerator.divide(gcd);
        this.denominator = denominator.divide(gcd);
    }

    static HistoryFraction of(BigInteger value) { return new HistoryFraction(value, BigInteger.ONE); }
    /**
     * 1.25 (unscaled 125, scale 2) becomes 125/100, reduced to 5/4; 1E+2 (scale -2) becomes 100/1.
     */
    static HistoryFraction of(BigDecimal value) {
        return value.scale() < 0
                ? of(value.unscaledValue().multiply(BigInteger.TEN.pow(-value.scale())))
                : new HistoryFraction(value.unscaledValue(), BigInteger.TEN.pow(value.scale()));
    }

    HistoryFraction add(HistoryFraction value) {
        return new HistoryFraction(numerator.multiply(value.denominator)
                .add(value.numerator.multiply(denominator)), denominator.multiply(value.denominator));
    }
    HistoryFraction subtract(HistoryFraction value) { return add(new HistoryFraction(value.numerator.negate(), value.denominator)); }
    HistoryFraction multiply(HistoryFraction value) { return new HistoryFraction(numerator.multiply(value.numerator), denominator.multiply(value.denominator)); }
    /**
     * Dividing by a zero fraction gives a zero denominator, so the constructor throws
     * ArithmeticException.
     */
    HistoryFraction divide(HistoryFraction value) { return new HistoryFraction(numerator.multiply(value.denominator), denominator.multiply(value.numerator)); }

    BigDecimal rounded(int scale) {
        return new BigDecimal(numerator).divide(new BigDecimal(denominator), scale, RoundingMode.HALF_EVEN);
    }

    BigDecimal sqrtRounded(int scale) {
        if (numerator.signum() < 0) throw new ArithmeticException("Negative variance");
        var scaled = numerator.multiply(BigInteger.TEN.pow(2 * scale));
        // Integer floor of the square root of the value times 10^(2·scale). For 2/1 at scale 1,
        // scaled is 200 and floor is 14.
        var floor = scaled.divide(denominator).sqrt();
        // Compare against the midpoint (floor + 1/2)^2 and round half to even.
        var doubledDistance = scaled.shiftLeft(2)
                .compareTo(denominator.multiply(floor.shiftLeft(1).add(BigInteger.ONE).pow(2)));
        // 4·scaled is compared with denominator·(2·floor+1)², i.e. the value against (floor+½)².
        // For 2/1: 800 < 841, so floor stays 14 and the result is 1.4.
        if (doubledDistance > 0 || (doubledDistance == 0 && floor.testBit(0))) floor = floor.add(BigInteger.ONE);
        return new BigDecimal(floor, scale);
    }

    @Override
    public int compareTo(HistoryFraction value) {
        // Cross-multiplying keeps the order correct because both denominators are always positive.
        return numerator.multiply(value.denominator).compareTo(value.numerator.multiply(denominator));
    }
}
