package kr.velviro.mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, not a test: Robolectric starts MainActivity as Android does (create, start,
 * resume) and the texts on its screen are printed. Given -Dstart.user and -Dstart.password, it
 * signs in and prints the console once its status, price and limits have come.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        Screen screen = new Screen();
        print(screen);
        String user = System.getProperty("start.user", "");
        if (user.isEmpty()) return;
        screen.field("아이디").setText(user);
        screen.field("비밀번호").setText(System.getProperty("start.password", ""));
        screen.click("로그인");
        screen.waitFor(() -> screen.find("요청 실패") != null || screen.find("라이브 참여 중 · ") != null
                || screen.find("라이브 중지됨 · ") != null, "console or error");
        if (screen.find("요청 실패") == null) screen.waitFor(() -> screen.find("가격 확인 중") == null && screen.find("설정 확인 필요") == null, "price and limits");
        print(screen);
    }

    private static void print(Screen screen) {
        System.out.println("----");
        for (String text : screen.texts()) if (!text.isEmpty()) System.out.println(text);
    }
}
