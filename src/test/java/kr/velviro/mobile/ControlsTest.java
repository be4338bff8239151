/*
 * Drives the account controls through Screen while a second BotApi session of the same account
 * writes mode and settings, as another device would. Every write sends the version it was based
 * on. The tests check that a write from an outdated version is refused with the server's conflict
 * text. They also check that the screen follows changes made elsewhere.
 */
package kr.velviro.mobile;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account's controls, against the stand-in; a second session stands for another device. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    @After public void close() { Screen.closeAll(); }

    /**
     * Replaced by each signIn call; writes mode and settings and reads settings back for
     * assertions.
     */
    private BotApi other;

    /**
     * The server is reset and the mode set before the screen opens, so the screen's first status
     * already reflects that mode; a null mode leaves it unselected.
     */
    private Screen signIn(String user, String mode, String... settings) throws Exception {
        Screen.standIn(settings);
        other = Screen.session(user, user + "-pass");
        if (mode != null) setMode(0, mode);
        Screen screen = new Screen();
        screen.signIn(user, user + "-pass", "◈  AUTO BOT");
        screen.waitForText("라이브 중지됨 · ");
        return screen;
    }

    /**
     * Each accepted mode write advances the version by one, which is why the tests chain version
     * 0, then 1.
     */
    private void setMode(int version, String mode) throws Exception {
        other.post("/api/mobile/mode", new JSONObject().put("expected_version", version).put("execution_mode", mode));
    }

    /**
     * Start is refused while no mode is chosen. Later a confirmed start is beaten by a mode change
     * from version 1 and refused, and the next start succeeds under real.
     */
    @Test public void liveStartAndStop() throws Exception {
        Screen screen = signIn("member", null);
        screen.click("라이브 시작");
        screen.clickDialog(BUTTON_POSITIVE);
        screen.waitForText("요청이 처리되지 않았습니다: 테스트 / 실거래 모드를 먼저 선택하세요.");
        setMode(0, "test");
        screen.waitForText("라이브 중지됨 · 환경 테스트");
        screen.click("라이브 시작");
        screen.clickDialog(BUTTON_POSITIVE);
        setMode(1, "real"); // before the click's message runs, so the request carries the old version
        screen.waitForText("요청이 처리되지 않았습니다: 실행 모드가 변경됐습니다. 다시 확인하세요.");
        screen.waitForText("라이브 중지됨 · 실거래");
        screen.click("라이브 시작");
        screen.clickDialog(BUTTON_POSITIVE);
        screen.waitForText("라이브 참여 중 · 실거래");
        screen.click("라이브 중지");
        screen.clickDialog(BUTTON_POSITIVE);
        screen.waitForText("라이브 중지 완료");
        screen.click("잔여 포지션 확인");
        screen.waitForText("라이브 중지됨 · 실거래");
    }

    /**
     * The close-all button starts disabled. In test mode, the virtual close path runs through a
     * confirm dialog and a result dialog, and the portfolio then shows no positions.
     */
    @Test public void closeRemainingPositionsOnceStopped() throws Exception {
        Screen screen = signIn("member", null);
        assertFalse(screen.find("잔여 포지션 일괄 청산").isEnabled());
        setMode(0, "test");
        screen.click("가상 포지션 일괄 정리");
        screen.waitForText("가상 포지션을 정리하시겠습니까?");
        screen.click("가상 정리");
        screen.waitForText("정리 결과");
        assertNotNull(screen.find("BTCUSDT 가상 포지션을 정리했습니다."));
        screen.clickDialog(BUTTON_POSITIVE);
        screen.waitForText("보유 포지션 없음");
    }

    /**
     * The screen's save moves the mode version from 0 to 1, and the other session's rewrite of
     * real moves it to 2. The screen's next save, loaded at 1, is refused.
     */
    @Test public void executionModeIsChosenAndSaved() throws Exception {
        Screen screen = signIn("member", null);
        screen.click("테스트 / 실거래 선택");
        screen.click("실거래 · 본인 거래소 계정 주문");
        screen.click("모드 저장");
        screen.waitForText("본인 계정을 실거래로 전환하시겠습니까?");
        screen.click("모드 변경");
        screen.waitForText("본인 거래 모드 저장 완료 · 상태 확인 후 시작하세요.");
        screen.waitForText("라이브 중지됨 · 실거래");
        screen.click("테스트 / 실거래 선택");
        screen.waitForText("본인 계정의 거래 모드");
        setMode(1, "real");
        screen.click("환경 테스트 · 가상 자산 / 가상 체결");
        screen.click("모드 저장");
        screen.click("모드 변경");
        screen.waitForText("요청이 처리되지 않았습니다: 모드가 변경됐습니다. 다시 조회하세요.");
    }

    /**
     * Settings start at version 1, the other session's write makes 2 and the screen's save makes
     * 3. While trading is live, only the margin field is enabled; 0.29 shows as 29 and 40 saves as
     * 0.4.
     */
    @Test public void memberWhileLiveEditsOnlyTheMarginFraction() throws Exception {
        Screen screen = signIn("member", "test");
        other.post("/api/mobile/trading/start", new JSONObject().put("expected_execution_mode", "test").put("expected_mode_version", 1));
        screen.waitForText("라이브 참여 중");
        other.post("/api/mobile/settings", new JSONObject().put("expected_version", 1).put("maximum_margin_fraction", 0.29));
        screen.click("거래 자산·위험한도 설정");
        screen.waitForText("본인 계정 설정");
        assertEquals("29", screen.field("최대 증거금 사용률 (1~100%)").getText().toString());
        assertFalse(screen.field("최소 주문 단위 (BTC)").isEnabled() || screen.field("레버리지 안전 상한 (1~125배)").isEnabled());
        screen.field("최대 증거금 사용률 (1~100%)").setText("200");
        screen.click("변경 확인");
        // The out-of-range margin error is set on the order-unit field, not on the margin field.
        assertEquals("증거금 사용 한도 범위: 1.0~100.0", screen.field("최소 주문 단위 (BTC)").getError().toString());
        screen.field("최대 증거금 사용률 (1~100%)").setText("40");
        screen.click("변경 확인");
        screen.click("저장");
        screen.waitForText("위험한도 저장 완료");
        JSONObject saved = other.get("/api/mobile/settings").getJSONObject("settings");
        assertEquals(0.4, saved.getDouble("maximum_margin_fraction"), 1e-12);
        assertEquals(3, saved.getInt("version"));
    }

    /**
     * The admin's save moves settings from 1 to 2, and the form is reopened at 2. The other
     * session then writes from 2, so the form's save from the outdated version is refused.
     */
    @Test public void adminSavesCommonSettingsFromTheLatestVersion() throws Exception {
        Screen screen = signIn("admin", null);
        screen.click("거래 자산·위험한도 설정");
        screen.waitForText("공통 설정 · 모든 계정");
        screen.field("환경 테스트 지갑 자산 (USDT)").setText("5000");
        screen.field("레버리지 안전 상한 (1~125배)").setText("8");
        screen.click("변경 확인");
        screen.click("저장");
        screen.waitForText("위험한도 저장 완료");
        JSONObject saved = other.get("/api/mobile/settings").getJSONObject("settings");
        assertEquals(5000, saved.getDouble("test_wallet_balance"), 0);
        assertEquals(8, saved.getInt("leverage"));
        screen.clickDialog(BUTTON_POSITIVE);
        screen.click("거래 자산·위험한도 설정");
        screen.waitForText("공통 설정 · 모든 계정");
        other.post("/api/mobile/settings", saved.put("expected_version", 2));
        screen.click("변경 확인");
        screen.click("저장");
        screen.waitForText("요청이 처리되지 않았습니다: 설정이 변경됐습니다. 다시 조회하세요.");
    }

    /**
     * With the 0.002 BTC position and the 97,250.50 price seen in these tests, the 12,500 USDT
     * notional buys about 0.1285 BTC, or 128 steps of 0.001. Two are held, leaving 126 (0.126
     * BTC). The held position takes 0.002 × 97,250.50 / 5 ≈ 38.90 USDT.
     */
    @Test public void capacityCardFromSettingsPriceAndPosition() throws Exception {
        Screen screen = signIn("member", "test");
        screen.waitForText("0.126 BTC");
        for (String text : new String[]{"테스트 지갑 기준", "10,000.00 USDT", "12,500.00 USDT", "38.90 USDT", "128개", "126개"}) assertNotNull(text, screen.find(text));
        assertNull(screen.find("증거금 한도 2,500.00 USDT × 레버리지 5배"));
        screen.click("계산 기준 자세히 보기");
        assertNotNull(screen.find("증거금 한도 2,500.00 USDT × 레버리지 5배"));
        screen.click("계산 기준 접기");
        assertNull(screen.find("증거금 한도 2,500.00 USDT × 레버리지 5배"));
    }

    /**
     * Two separate screens; an empty ticker.price makes the app report a delayed price.
     */
    @Test public void futuresPriceOrDelay() throws Exception {
        signIn("member", null).waitForText("97,250.50 USDT");
        signIn("member", null, "ticker.price", "").waitForText("가격 갱신 지연 · 연결 재시도 중");
    }

    /**
     * Reading the first of two new alerts drops the count to one. The neutral button reloads the
     * inbox as a new dialog, so the wait compares it with the first one.
     */
    @Test public void avatarInboxIsReadAndAcknowledged() throws Exception {
        Screen screen = signIn("member", null);
        screen.click("AIAVATA 알림 · 새 알림 2");
        screen.waitFor(() -> screen.dialog() != null, "inbox");
        assertTrue(shadowOf(screen.dialog()).getItems()[0].toString().startsWith("[새 알림] 관측 알림 · BTCUSDT · "));
        shadowOf(screen.dialog()).clickOnItem(0);
        screen.waitForText("BTCUSDT 관측 알림 1: 변동성 확대 구간입니다.");
        screen.click("읽음");
        screen.waitForText("AIAVATA 알림 · 새 알림 1");
        screen.click("AIAVATA 알림");
        screen.waitFor(() -> screen.dialog() != null, "inbox");
        AlertDialog first = screen.dialog();
        screen.clickDialog(BUTTON_NEUTRAL);
        screen.waitFor(() -> screen.dialog() != null && screen.dialog() != first, "reloaded inbox");
        assertTrue(shadowOf(screen.dialog()).getItems()[0].toString().startsWith("관측 알림 · "));
        Screen empty = signIn("member", null, "avatar.count", "0");
        empty.click("AIAVATA 알림");
        empty.waitForText("수신된 알림이 없습니다.");
    }
}
