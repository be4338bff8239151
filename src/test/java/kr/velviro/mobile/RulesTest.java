/*
 * Unit checks of the rules the console computes with: margin capacity, request bodies built from
 * settings and mode input, role paths, membership text and portfolio formatting. MarginCapacity
 * marks bad input with NaN fields. The other rules throw IllegalArgumentException with a
 * user-facing message, which assertMessage compares exactly.
 */
package kr.velviro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The rules that the console's jobs rest on. */
public class RulesTest {
    /**
     * 10,000 × 0.25 = 2,500 margin, × 5 = 12,500 notional. 0.002 at 100,000 over 5 uses 40,
     * leaving 2,460 and 40 / 2,500 = 1.6 percent usage. 12,500 buys 0.125, or 125 steps of 0.001;
     * 2 are held and 123 (0.123) remain.
     */
    @Test public void marginCapacityFromSettingsPriceAndPosition() {
        MarginCapacity cap = new MarginCapacity(10_000, 0.25, 5, 100_000, 0.002, 0.001);
        assertEquals(2_500, cap.margin, 1e-9);
        assertEquals(12_500, cap.notional, 1e-9);
        assertEquals(40, cap.used, 1e-9);
        assertEquals(2_460, cap.remainingMargin, 1e-9);
        assertEquals(1.6, cap.usage, 1e-9);
        assertEquals(0.123, cap.quantity, 1e-12);
        assertEquals(125, cap.totalCount, 0);
        assertEquals(2, cap.usedCount, 0);
        assertEquals(123, cap.additionalCount, 0);
    }

    @Test public void marginCapacityRoundsStepsAndCapsUsage() {
        // 0.3 / 0.1 in doubles is just below 3, yet the count is 3, so counts are not a plain
        // floor; a held 0.25 also counts as 3 steps.
        MarginCapacity exact = new MarginCapacity(30, 1, 1, 100, 0.3, 0.1);
        assertEquals(3, exact.totalCount, 0);
        assertEquals(3, exact.usedCount, 0);
        assertEquals(0, exact.quantity, 0);
        assertEquals(3, new MarginCapacity(30, 1, 1, 100, 0, 0.1).totalCount, 0);
        assertEquals(0.3, new MarginCapacity(30, 1, 1, 100, 0, 0.1).quantity, 1e-12);
        assertEquals(3, new MarginCapacity(30, 1, 1, 100, 0.25, 0.1).usedCount, 0);
        // Using 100 against a margin of 10 caps usage at 100 and leaves nothing.
        MarginCapacity over = new MarginCapacity(100, 0.1, 1, 100, 1, 0.1);
        assertEquals(100, over.usage, 0);
        assertEquals(0, over.remainingMargin, 0);
        assertEquals(0, over.additionalCount, 0);
    }

    /**
     * A negative or NaN balance, a fraction above 1 or a leverage below 1 leaves margin, used and
     * usage NaN. A zero price still yields the 125 notional but no quantities.
     */
    @Test public void marginCapacityWithholdsWhatInvalidInputsFeed() {
        for (MarginCapacity cap : new MarginCapacity[]{new MarginCapacity(-1, 0.25, 5, 100, 0, 0.1),
                new MarginCapacity(100, 1.5, 5, 100, 0, 0.1), new MarginCapacity(100, 0.25, 0.5, 100, 0, 0.1),
                new MarginCapacity(Double.NaN, 0.25, 5, 100, 0, 0.1)}) {
            assertTrue(Double.isNaN(cap.margin) && Double.isNaN(cap.used) && Double.isNaN(cap.usage));
        }
        MarginCapacity noPrice = new MarginCapacity(100, 0.25, 5, 0, 0, 0.1);
        assertEquals(125, noPrice.notional, 1e-9);
        assertTrue(Double.isNaN(noPrice.used) && Double.isNaN(noPrice.quantity) && Double.isNaN(noPrice.totalCount));
        assertTrue(Double.isNaN(new MarginCapacity(100, 0.25, 5, 100, -1, 0.1).quantity));
        assertTrue(Double.isNaN(new MarginCapacity(100, 0.25, 5, 100, 0, 0).usedCount));
        assertTrue(Double.isNaN(new MarginCapacity(0, 0.25, 5, 100, 0, 0.1).usage));
    }

    /**
     * Percents become fractions (25 to 0.25) and the quantity text is trimmed. Leverage stays an
     * integer and version becomes expected_version. start_policy is copied only when present.
     */
    @Test public void riskSettingsBuildTheUpdateInFractions() throws Exception {
        JSONObject current = new JSONObject().put("symbol", "BTCUSDT").put("version", 3).put("start_policy", "next_signal");
        JSONObject body = RiskSettings.update(current, " 0.001 ", "10", "25", "2", "5");
        assertEquals("BTCUSDT", body.getString("symbol"));
        assertEquals(3, body.getInt("expected_version"));
        assertEquals(0.001, body.getDouble("order_quantity"), 0);
        assertEquals(10, body.get("leverage"));
        assertEquals(0.25, body.getDouble("maximum_margin_fraction"), 1e-12);
        assertEquals(0.02, body.getDouble("risk_budget_fraction"), 1e-12);
        assertEquals(0.05, body.getDouble("stop_loss_fraction"), 1e-12);
        assertEquals("next_signal", body.getString("start_policy"));
        current.remove("start_policy");
        assertFalse(RiskSettings.update(current, "0.001", "10", "25", "2", "5").has("start_policy"));
    }

    /**
     * Ranges are: quantity 1e-8 to 1e6, whole leverage 1 to 125, margin 1 to 100, risk 0.1 to 20
     * and stop 0.1 to 50. NaN and Infinity fail as out of range. A missing symbol throws
     * JSONException, not a message.
     */
    @Test public void riskSettingsRefuseWhatIsOutOfRange() throws Exception {
        JSONObject current = new JSONObject().put("symbol", "BTCUSDT").put("version", 3);
        assertMessage("수량 단위에 숫자를 입력하세요.", () -> RiskSettings.update(current, "abc", "10", "25", "2", "5"));
        assertMessage("수량 단위에 숫자를 입력하세요.", () -> RiskSettings.update(current, null, "10", "25", "2", "5"));
        assertMessage("수량 단위 범위: 1.0E-8~1000000.0", () -> RiskSettings.update(current, "0", "10", "25", "2", "5"));
        assertMessage("레버리지 범위: 1.0~125.0", () -> RiskSettings.update(current, "0.001", "126", "25", "2", "5"));
        assertMessage("레버리지 범위: 1.0~125.0", () -> RiskSettings.update(current, "0.001", "NaN", "25", "2", "5"));
        assertMessage("레버리지는 정수로 입력하세요.", () -> RiskSettings.update(current, "0.001", "2.5", "25", "2", "5"));
        assertMessage("증거금 사용 한도 범위: 1.0~100.0", () -> RiskSettings.update(current, "0.001", "10", "0.5", "2", "5"));
        assertMessage("손실 위험예산 범위: 0.1~20.0", () -> RiskSettings.update(current, "0.001", "10", "25", "21", "5"));
        assertMessage("손절 산정 거리 범위: 0.1~50.0", () -> RiskSettings.update(current, "0.001", "10", "25", "2", "Infinity"));
        assertMessage("설정을 다시 조회하세요.", () -> RiskSettings.update(current.put("version", 0), "0.001", "10", "25", "2", "5"));
        assertThrows(JSONException.class, () -> RiskSettings.update(new JSONObject().put("version", 1), "0.001", "10", "25", "2", "5"));
    }

    /**
     * Version 0 is accepted here, unlike in RiskSettings; negative versions, unknown roles and the
     * unselected mode are refused.
     */
    @Test public void executionModeEchoesTheVersion() throws Exception {
        JSONObject body = ExecutionMode.update("member", new JSONObject().put("version", 0), "real");
        assertEquals(0, body.getInt("expected_version"));
        assertEquals("real", body.getString("execution_mode"));
        assertEquals("test", ExecutionMode.update("admin", new JSONObject().put("version", 4), "test").getString("execution_mode"));
        assertMessage("지원하지 않는 권한입니다.", () -> ExecutionMode.update("viewer", new JSONObject().put("version", 0), "test"));
        assertMessage("실행 모드를 확인하세요.", () -> ExecutionMode.update("member", new JSONObject().put("version", 0), "unselected"));
        assertMessage("설정을 다시 조회하세요.", () -> ExecutionMode.update("member", new JSONObject().put("version", -1), "test"));
    }

    /**
     * Roles match case-sensitively, and every path lookup rejects unknown, empty and null roles
     * alike.
     */
    @Test public void accessPolicyGivesPathsToAdminAndMemberOnly() {
        assertTrue(AccessPolicy.admin("admin"));
        assertFalse(AccessPolicy.admin("member"));
        assertTrue(AccessPolicy.supported("member"));
        assertFalse(AccessPolicy.supported("Admin"));
        assertEquals("/api/mobile/status", AccessPolicy.statusPath("member"));
        assertEquals("/api/mobile/trading/start", AccessPolicy.controlPath("admin", true));
        assertEquals("/api/mobile/trading/stop", AccessPolicy.controlPath("member", false));
        assertEquals("/api/mobile/settings", AccessPolicy.settingsPath("admin"));
        assertMessage("이 버전에서 지원하지 않는 계정 권한입니다.", () -> AccessPolicy.statusPath("viewer"));
        assertMessage("이 버전에서 지원하지 않는 계정 권한입니다.", () -> AccessPolicy.controlPath("", true));
        assertMessage("이 버전에서 지원하지 않는 계정 권한입니다.", () -> AccessPolicy.settingsPath(null));
    }

    /**
     * 90,000 s left shows one day and one hour, 7,300 s shows two hours with the remainder
     * dropped, and 1,800 s shows less than an hour. A NaN expiry or a zero current time asks for a
     * check.
     */
    @Test public void membershipShowsExpiryInKoreanTimeAndWhatRemains() {
        double expires = 1_800_000_000;
        assertEquals("사용 만료: 2027.01.15 17:00 (한국시간)\n남은 기간: 1일 1시간", MembershipDisplay.text(expires, expires - 90_000));
        assertEquals("사용 만료: 2027.01.15 17:00 (한국시간)\n남은 기간: 2시간", MembershipDisplay.text(expires, expires - 7_300));
        assertEquals("사용 만료: 2027.01.15 17:00 (한국시간)\n남은 기간: 1시간 미만", MembershipDisplay.text(expires, expires - 1_800));
        assertEquals("사용 만료: 2027.01.15 17:00 (한국시간)\n사용기간 만료", MembershipDisplay.text(expires, expires));
        assertEquals("사용 만료일 확인 필요", MembershipDisplay.text(Double.NaN, expires));
        assertEquals("사용 만료일 확인 필요", MembershipDisplay.text(expires, 0));
    }

    /**
     * Amounts up to 1e-12 count as not held, and negative or NaN ones as still checking.
     * longPercent gives 3 of 4 as 75, or -1 for a zero or infinite total. quantity keeps eight
     * decimals without trailing zeros and rounds 5e-9 up.
     */
    @Test public void portfolioStateShareAndQuantities() {
        assertEquals("양방향 보유", PortfolioDisplay.state(1, 2, false));
        assertEquals("최근 관측 · 매수 보유", PortfolioDisplay.state(1, 1e-13, true));
        assertEquals("매도 보유", PortfolioDisplay.state(0, 2, false));
        assertEquals("보유 포지션 없음", PortfolioDisplay.state(1e-12, 0, false));
        assertEquals("포지션 확인 중", PortfolioDisplay.state(-1, 0, true));
        assertEquals("포지션 확인 중", PortfolioDisplay.state(Double.NaN, 0, false));
        assertEquals(75, PortfolioDisplay.longPercent(3, 1));
        assertEquals(-1, PortfolioDisplay.longPercent(0, 0));
        assertEquals(-1, PortfolioDisplay.longPercent(Double.POSITIVE_INFINITY, 1));
        assertEquals("0.00000015", PortfolioDisplay.quantity(1.5e-7));
        assertEquals("2.5", PortfolioDisplay.quantity(2.50));
        assertEquals("0.00000001", PortfolioDisplay.quantity(0.000000005));
        assertEquals("—", PortfolioDisplay.quantity(Double.NaN));
    }

    /**
     * Passes only when the call throws IllegalArgumentException with exactly this message.
     */
    private static void assertMessage(String message, org.junit.function.ThrowingRunnable call) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, call).getMessage());
    }
}
