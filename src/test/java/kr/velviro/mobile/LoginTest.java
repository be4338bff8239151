/*
 * Opens MainActivity under Robolectric and checks that it starts on login and refuses a sign-in
 * with the password left empty.
 */
package kr.velviro.mobile;

import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @After public void close() { Screen.closeAll(); }

    @Test public void opensOnLoginAndAsksForBothFields() {
        Screen screen = new Screen();
        assertNotNull(screen.find("거래 계정 로그인"));
        screen.field("아이디").setText("member");
        screen.click("로그인");
        assertNotNull(screen.find("아이디와 비밀번호를 입력하세요."));
    }
}
