/*
 * Formats long and short position quantities for display, treating negative or non-finite
 * quantities as unknown.
 */
package kr.velviro.mobile;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class PortfolioDisplay {
    static boolean known(double longQuantity, double shortQuantity) {
        return Double.isFinite(longQuantity) && Double.isFinite(shortQuantity)
                && longQuantity >= 0.0 && shortQuantity >= 0.0;
    }

    static String state(double longQuantity, double shortQuantity, boolean stale) {
        if (!known(longQuantity, shortQuantity)) return "포지션 확인 중";
        String state;
        // Quantities at or below 1e-12 count as zero, so tiny residues read as no holding.
        if (longQuantity > 1e-12 && shortQuantity > 1e-12) state = "양방향 보유";
        else if (longQuantity > 1e-12) state = "매수 보유";
        else if (shortQuantity > 1e-12) state = "매도 보유";
        else state = "보유 포지션 없음";
        return stale ? "최근 관측 · " + state : state;
    }

    static int longPercent(double longQuantity, double shortQuantity) {
        if (!known(longQuantity, shortQuantity)) return -1;
        double gross = longQuantity + shortQuantity;
        // Returns -1 when unknown or both sides are flat; long 3 and short 1 give 75.
        return gross > 1e-12 ? (int) Math.round(longQuantity / gross * 100.0) : -1;
    }

    static String quantity(double value) {
        if (!Double.isFinite(value)) return "—";
        // Rounds half up to 8 decimals and drops trailing zeros: 0.123456789 becomes 0.12345679
        // and 10.0 becomes 10, with toPlainString avoiding exponent form.
        return BigDecimal.valueOf(value).setScale(8, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }
}
