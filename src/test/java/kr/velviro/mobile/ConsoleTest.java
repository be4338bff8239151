/*
 * Runs MainActivity under Robolectric through Screen to check what a member or admin sees after
 * sign-in and how the app returns to login. The server is the one Screen.standIn resets. Each test
 * signs in and waits for the texts the app shows as requests and stream events arrive. close ends
 * every opened activity so none of its requests spills into the next test.
 */
package kr.velviro.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Sign-in, console status, the live stream, logout and the session's end, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
    @After public void close() { Screen.closeAll(); }

    @Test public void memberSeesOwnAccountAndMembership() throws Exception {
        Screen screen = Screen.signedIn("member", "내 계정 거래");
        assertNotNull(screen.find("김회원 · 회원 계정"));
        screen.waitForText("라이브 중지됨 · 실행 모드 확인 중");
        assertTrue(screen.find("사용 만료: ").getText().toString().endsWith("\n남은 기간: 29일 23시간"));
        assertNotNull(screen.find("10,000.00"));
        assertNotNull(screen.find("0.002"));
    }

    @Test public void adminSeesLiveConsoleWithoutMembership() throws Exception {
        Screen screen = Screen.signedIn("admin", "관리자 라이브");
        assertNotNull(screen.find("운영 관리자 · 관리자 계정"));
        assertNull(screen.find("사용 만료"));
    }

    /**
     * With the member's role set to viewer, even the right password fails, with a message asking
     * for an admin or member account.
     */
    @Test public void wrongPasswordAndOtherRolesStayOnLogin() throws Exception {
        Screen.standIn("member.role", "viewer");
        Screen screen = new Screen();
        screen.signIn("member", "wrong", "요청 실패: 아이디 또는 비밀번호가 올바르지 않습니다.");
        screen.signIn("member", "member-pass", "요청 실패: 관리자 또는 회원 계정으로 로그인하세요.");
        assertNotNull(screen.find("거래 계정 로그인"));
    }

    /**
     * Waits for the live-stream label first, so the refresh visibly switches the label to the
     * status API.
     */
    @Test public void refreshAsksTheStatusApi() throws Exception {
        Screen screen = Screen.signedIn("member", "내 계정 거래");
        screen.waitForText("실시간 · ");
        screen.click("상태 새로고침");
        screen.waitForText("상태 API · ");
    }

    /**
     * The mode change comes from a second session, so the screen can only learn it from a stream
     * snapshot.
     */
    @Test public void streamSnapshotUpdatesTheConsole() throws Exception {
        Screen screen = Screen.signedIn("member", "내 계정 거래");
        screen.waitForText("라이브 중지됨 · 실행 모드 확인 중");
        Screen.session("member", "member-pass").post("/api/mobile/mode", new JSONObject().put("expected_version", 0).put("execution_mode", "test"));
        screen.waitForText("라이브 중지됨 · 환경 테스트");
        assertNotNull(screen.find("실시간 · "));
    }

    @Test public void sessionEndedEventReturnsToLogin() throws Exception {
        Screen screen = Screen.signedIn("member", "내 계정 거래", "member.expires_in_seconds", "5");
        screen.waitForText("세션이 만료됐거나 권한이 변경됐습니다. 다시 로그인하세요.");
        assertNotNull(screen.find("거래 계정 로그인"));
    }

    /**
     * The sleep lets five real seconds pass for the server while the activity is stopped.
     * advanceBy moves Robolectric's system clock the same way before resume.
     */
    @Test public void membershipEndingInBackgroundIsNamedOnReturn() throws Exception {
        Screen screen = Screen.signedIn("member", "내 계정 거래", "member.expires_in_seconds", "5");
        screen.waitForText("라이브 중지됨");
        screen.controller.pause().stop();
        Thread.sleep(5_000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        screen.controller.restart().resume();
        screen.waitForText("회원 사용기간이 만료됐습니다. 관리자에게 연장을 문의하세요.");
        assertNotNull(screen.find("거래 계정 로그인"));
    }

    /**
     * Resetting the server's accounts makes the screen's next request unauthorized, and the app
     * returns to login.
     */
    @Test public void unauthorizedRequestReturnsToLogin() throws Exception {
        Screen screen = Screen.signedIn("member", "내 계정 거래");
        screen.waitForText("실시간 · ");
        Screen.standIn();
        screen.waitForText("세션이 만료됐습니다. 다시 로그인하세요.");
        assertNotNull(screen.find("거래 계정 로그인"));
    }

    /**
     * Neither session message appears; both begin with 세션이.
     */
    @Test public void logoutReturnsToLogin() throws Exception {
        Screen screen = Screen.signedIn("admin", "관리자 라이브");
        screen.waitForText("실시간 · ");
        screen.click("로그아웃");
        screen.waitForText("거래 계정 로그인");
        assertNull(screen.find("세션이"));
    }
}
