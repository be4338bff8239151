/*
 * Computes, once in the constructor, margin, used margin, usage percent and how many step-sized
 * units still fit under leverage. Margin is equity times fraction, notional is margin times
 * leverage, and used margin is held quantity times price over leverage. Bad inputs never throw:
 * they make dependent fields NaN, which Math.max and Math.min pass on.
 */
package kr.velviro.mobile;

/// 사용자의 사용 가능 잔고, 보유 수량, 현재가, 설정 레버리지 및 증거금 비율로
/// 현재 단계 단위로 살 수 있는 수량을 계산합니다.
final class MarginCapacity {
    final double margin;
    final double notional;
    final double used;
    final double remainingMargin;
    final double usage;
    final double quantity;
    final double totalCount;
    final double usedCount;
    final double additionalCount;

    MarginCapacity(double availableEquity, double maxMarginFraction,
                   double leverage, double price, double currentQuantity,
                   double stepSize) {
        boolean valid = Double.isFinite(availableEquity) && availableEquity >= 0.0
                && Double.isFinite(maxMarginFraction) && maxMarginFraction > 0.0
                && maxMarginFraction <= 1.0 && Double.isFinite(leverage)
                && leverage >= 1.0;
        margin = valid ? availableEquity * maxMarginFraction : Double.NaN;
        notional = margin * leverage;
        boolean priceValid = Double.isFinite(price) && price > 0.0;
        boolean exposureValid = Double.isFinite(currentQuantity)
                && currentQuantity >= 0.0;
        boolean stepValid = Double.isFinite(stepSize) && stepSize > 0.0;
        used = priceValid && exposureValid && valid ? currentQuantity * price / leverage : Double.NaN;
        remainingMargin = Math.max(0.0, margin - used);
        usage = margin > 0.0 ? Math.min(100.0, used / margin * 100.0) : Double.NaN;
        double totalExposureLimit = priceValid ? notional / price : Double.NaN;
        // The 1e-10 nudge stops floating error from losing a step: margin 500 at leverage 10 and
        // price 50000 allows 0.1, so with 0.02 held and step 0.001, 80 more steps fit.
        quantity = stepValid && exposureValid ? Math.floor(
                Math.max(0.0, totalExposureLimit - currentQuantity) / stepSize + 1e-10) * stepSize
                : Double.NaN;
        totalCount = stepValid ? Math.floor(totalExposureLimit / stepSize + 1e-10) : Double.NaN;
        // Rounding up counts a partly used step as used, so 0.0205 held at step 0.001 gives 21.
        usedCount = stepValid && exposureValid ? Math.ceil(
                currentQuantity / stepSize - 1e-10) : Double.NaN;
        additionalCount = Math.max(0.0, totalCount - usedCount);
    }
}
