/*
 * Turns five text fields into a settings update JSON for the symbol in the current settings
 * object. Each field is parsed and range-checked by bounded, and leverage must also be whole. Any
 * bad input throws IllegalArgumentException with a Korean message, and the version read from
 * current is echoed as expected_version.
 */
package kr.velviro.mobile;

import org.json.JSONObject;

/// 수량 단위, 레버리지, 증거금 사용 한도, 손실 위험예산, 손절 산정 거리를
/// 검증해 설정 변경 요청을 만들며, 조회한 버전을 expected_version으로 함께 보냅니다.
final class RiskSettings {
    static JSONObject update(JSONObject current,
                             String quantityText,
                             String leverageText,
                             String fractionText,
                             String riskBudgetText,
                             String stopLossText) throws Exception {
        double quantity = bounded(quantityText, 0.00000001, 1000000.0,
                "수량 단위");
        double leverage = bounded(leverageText, 1.0, 125.0, "레버리지");
        // Math.rint gives the nearest whole number, so 10.5 is rejected while 10.0 passes.
        if (leverage != Math.rint(leverage)) {
            throw new IllegalArgumentException("레버리지는 정수로 입력하세요.");
        }
        double fraction = bounded(fractionText, 1.0, 100.0, "증거금 사용 한도");
        double riskBudget = bounded(riskBudgetText, 0.1, 20.0, "손실 위험예산");
        double stopLoss = bounded(stopLossText, 0.1, 50.0, "손절 산정 거리");
        // getInt throws when version is missing; a non-positive version asks the user to reload
        // settings.
        int version = current.getInt("version");
        if (version <= 0) throw new IllegalArgumentException("설정을 다시 조회하세요.");
        // Percent inputs are sent as fractions, so 50 becomes 0.5, and leverage is sent as an int.
        JSONObject next = new JSONObject()
                .put("symbol", current.getString("symbol"))
                .put("expected_version", version)
                .put("order_quantity", quantity)
                .put("leverage", (int) leverage)
                .put("maximum_margin_fraction", fraction / 100.0)
                .put("risk_budget_fraction", riskBudget / 100.0)
                .put("stop_loss_fraction", stopLoss / 100.0);
        if (current.has("start_policy")) {
            next.put("start_policy", current.getString("start_policy"));
        }
        return next;
    }

    private static double bounded(String value, double minimum, double maximum,
                                  String name) {
        final double number;
        try {
            // A null text fails inside the try and gets the same enter-a-number message; NaN and
            // Infinity parse but fail the finite check, and both bounds are inclusive.
            number = Double.parseDouble(value.trim());
        } catch (Exception error) {
            throw new IllegalArgumentException(name + "에 숫자를 입력하세요.");
        }
        if (!Double.isFinite(number) || number < minimum || number > maximum) {
            throw new IllegalArgumentException(name + " 범위: "
                    + minimum + "~" + maximum);
        }
        return number;
    }
}
